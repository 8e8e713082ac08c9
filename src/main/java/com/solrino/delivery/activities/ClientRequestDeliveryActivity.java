/*
 * Collects a delivery request (vehicle type, destination and departure places with their contacts,
 * package details and an optional photo), shows the two ends on a mapsforge map, prices the trip
 * and hands an OrderRequest to a checkout screen. A ViewFlipper steps through the form: a vehicle
 * button resets the places and advances, nextForm checks the destination data, and requestButton
 * checks the departure data and calls PickPaymentOption. Places come either from
 * PlacesAutoCompleteActivity, resolved asynchronously by GeocodingLocation into GeocoderHandler,
 * or from the first location update through the synchronous getAddress. Pricing uses the Settings
 * that paymentsListener delivers; with a photo, the bitmap is uploaded first and the upload
 * listener continues to checkout. The checkout result returns through onActivityResult, which
 * submits the order and finishes with RESULT_OK once ordersRequestsListener reports success.
 */
package com.solrino.delivery.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.R;
import com.solrino.delivery.constants.Constants;
import com.solrino.delivery.utils.GeocodingLocation;
import com.solrino.delivery.utils.Utils;
import com.solrino.delivery.views.ProgressDialogCustom;
import com.solrino.modules.AutocompleteModule;
import com.solrino.modules.Contact;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Position;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.FirebaseFileUploadListener;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserProfileListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.core.model.LatLong;
import mobi.yellowbird.swipebtn.OnStateChangeListener;
import mobi.yellowbird.swipebtn.SwipeButton;

/**
 * Subclasses DownloadLayerViewerClient, whose createLayers hook and mapView this class uses. It
 * registers itself as the LocationListener for GPS and network updates between onStart and onStop.
 */
public class ClientRequestDeliveryActivity extends DownloadLayerViewerClient implements LocationListener{
    /**
     * Last place returned by PlacesAutoCompleteActivity for each end. ClearFormData replaces both
     * with empty modules rather than null.
     */
    private AutocompleteModule destinationAutocompleteModule = null;
    private AutocompleteModule departureAutocompleteModule = null;
    /**
     * One Position per end of the trip. A non-null key is what nextForm and requestButton treat as
     * a picked place. The coordinates feed pricing and the map markers, and ClearFormData swaps in
     * new objects.
     */
    private Position departurePosition = new Position();
    private Position destinationPosition = new Position();
    /**
     * Removed from the map each time a departure result arrives. The removal sits in its own try
     * block so that a failed removal does not stop the recentering.
     */
    Layer polylineLayer;
    /**
     * Contacts returned by DeliveryContactActivity. nextForm requires the destination contact and
     * requestButton requires the departure contact.
     */
    private Contact departureContact = null;
    private Contact destinationContact = null;
    /**
     * One of "BIKE", "MINI_TRACK" or "TRACK", set by the vehicle radio buttons. Both pricing
     * switches branch on it and leave amountToPay unchanged for any other value.
     */
    private String transportationOption = null;
    /**
     * Holds the pricing rates, minimums and currency. It starts as a default Settings and is
     * replaced when onPaymentsReady delivers the stored values, so any price computed before that
     * uses the defaults.
     */
    private Settings settingsModule = new Settings();

    /**
     * Position codes passed to getAddress and GeocodingLocation. They are also the case labels in
     * GeocoderHandler.handleMessage.
     */
    private static final int POSITION_CODE_DESTINATION = 2;
    private static final int POSITION_CODE_DEPARTURE = 1;

    /**
     * Only the first location update is stored here (see onLocationChanged). The
     * use-current-location buttons read it and show "Try Again" while it is null.
     */
    Location userCurrentLocation = null;
    /**
     * Static and public, and assigned in onCreate. The swipe button listener expands or collapses
     * the bottom sheet through it.
     */
    public static BottomSheetBehavior behavior;

    FloatingActionButton packagePictureIV;
    private FloatingActionButton useCurrentLocationDestination, useCurrentLocationDeparture;

    private TextView textViewDepartureLocation, eventVenue;
    private RelativeLayout layoutRequestDepartureContact, layoutRequestDestinationContact;
    private LinearLayout layoutDestinationView, layoutDepartureView, layoutOtherFields, layoutPickCountry;

    private CircleImageView applicationIcon;
    ImageView packagePicture;
    /**
     * Request code for the camera intent. Its value 1 equals POSITION_CODE_DEPARTURE, but request
     * codes and position codes are compared in different methods.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private ViewFlipper simpleViewFlipper;
    private TextView textViewUserContactDeparture, textViewUserContactDestination,
    textViewDeliveryInstructions, editTextPackageDetails, textViewDeliveryInstructionsDestination;
    private RadioButton bikeRadioButton, miniTrackRadioButton, trackRadioButton;
    protected String locationAddress;
    private RadioGroup transporters_radio_group;
    private Button requestButton, nextForm;
    private TextView amountToPayTextView;

    /**
     * Request codes for startActivityForResult. Each one is matched by a branch of
     * onActivityResult.
     */
    private static int REQUEST_DESTINATION_LOCATION = 12;
    private static int REQUEST_DEP_LOCATION = 13;
    private static int REQUEST_DEP_CONTACT = 14;
    private static int REQUEST_DESTINATION_CONTACT = 15;
    private static int PICK_PACKAGE_IMAGE = 100;
    private static int WALLET_CHECKOUT = 17;
    private Intent intent = new Intent();
    private Uri filePath;
    /**
     * Package photo from the camera or the gallery. When it is non-null, PickPaymentOption uploads
     * it before checkout; otherwise the form goes straight to checkout.
     */
    private Bitmap packageImageBitmap = null;
    private FirebaseUser currentUser;

    private FirebaseAuth mAuth;

    private OrdersRequestsListener ordersRequestsListener;
    private LocationManager locationManager;
    /**
     * Shown while the photo uploads and while the checked-out order is submitted. The upload
     * failure, the photo-path submit and both order-listener callbacks dismiss it.
     */
    private ProgressDialogCustom requestProgressDialog;
    /**
     * Non-cancelable dialog shown after a place is picked. GeocoderHandler dismisses it once the
     * coordinates arrive.
     */
    private ProgressDialog dialog;
    private PaymentsListener paymentsListener;
    /**
     * Loaded by Profile.LoadUserProfile and passed to SavePlace and SubmitDeliveryRequest. It
     * stays null until onProfileReady runs.
     */
    private Profile profile;
    UserProfileListener userProfileListener;
    /**
     * Integer price after truncation and the vehicle minimum. PickPaymentOption and the departure
     * geocoding result both set it.
     */
    private int amountToPay;
    public String currency;
    FirebaseFileUploadListener firebaseFileUploadListener;
    TextView tvWalletBalance;
    /**
     * Map markers for the two trip ends. createLayers creates them, and they are moved whenever a
     * position is set.
     */
    private MyLocationOverlay destinationLocationOverlay;
    private MyLocationOverlay departureLocationOverlay;
    /**
     * Builds a mapsforge paint from a color, a stroke width and a style. createLayers and
     * createPolyline use it for fills and strokes.
     */
    private static Paint getPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }
    /**
     * Runs the superclass layer setup first, then appends the two marker overlays after those
     * layers so that they are drawn above them.
     */
    @Override
    protected void createLayers() {
        super.createLayers();
        // Any failure while building the overlays is only printed, and the map keeps just the
        // superclass layers.
        try {

            // One marker bitmap is shared by the destination and departure markers
            final AndroidBitmap markerBitmap1 = new AndroidBitmap(BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.ic_maps_indicator_current_position));

            // Accuracy circle with no center and zero radius. createColor takes alpha first, so
            // the fill is blue at alpha 48 of 255 and the outline is blue at alpha 160 with width
            // 2. Both overlays share this one instance.
            Circle circle = new Circle(null, 0f, getPaint(
                    AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255),
                    0, Style.FILL),
                    getPaint(
                    AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255),
                    2, Style.STROKE));
            // Each overlay gets its own Marker built on the shared bitmap, so the two ends can be
            // placed at different points.
            Marker myMarker = new Marker(null, markerBitmap1, 0, 0);

            destinationLocationOverlay = new MyLocationOverlay(myMarker,circle);
            mapView.getLayerManager().getLayers().add(destinationLocationOverlay);

            Marker myMarker1 = new Marker(null, markerBitmap1,0,0);

            // Added after the destination overlay, so the departure marker is drawn over it where
            // they overlap.
            departureLocationOverlay = new MyLocationOverlay(myMarker1,circle);
            mapView.getLayerManager().getLayers().add(departureLocationOverlay);

            // Zoom 16, the same level used when location updates start and on the first fix.
            mapView.setZoomLevel((byte) 16);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
    /**
     * Wires up the form. It reads the signed-in user, binds the views and registers click handlers
     * for each page. It then creates the listeners for request, payment, profile and upload
     * results, and starts loading the payment settings and the user profile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The listener reads behavior only when the swipe fires, which happens after the
        // assignment below.
        SwipeButton swipeButton = findViewById(R.id.swipe_btn);
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if(active){
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }else{
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        // The sheet starts expanded. Its callback methods are empty, so state changes come only
        // from the swipe button or from the user dragging the sheet.
        behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
        // Not cancelable, so the user waits for the geocoding result, which dismisses it in
        // GeocoderHandler.
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        eventVenue = findViewById(R.id.eventVenue);
        layoutRequestDepartureContact = findViewById(R.id.layoutRequestDepatureContact);
        layoutRequestDestinationContact = findViewById(R.id.layoutRequestDestinationContact);
        applicationIcon = findViewById(R.id.applicationIcon);
        packagePicture = findViewById(R.id.packagePicture);
        transporters_radio_group = findViewById(R.id.transporters_radio_group);
        bikeRadioButton = findViewById(R.id.bikeRadioButton);
        miniTrackRadioButton = findViewById(R.id.miniTrackRadioButton);
        trackRadioButton = findViewById(R.id.trackRadioButton);
        packagePictureIV = findViewById(R.id.packagePictureIV);
        textViewDepartureLocation = findViewById(R.id.textViewDepartureLocation);
        layoutDestinationView = findViewById(R.id.layoutDestinationView);
        layoutDepartureView = findViewById(R.id.layoutDepartureView);
        simpleViewFlipper = findViewById(R.id.simpleViewFlipper);
        nextForm = findViewById(R.id.nextForm);
        layoutOtherFields = findViewById(R.id.layoutOtherFields);
        layoutPickCountry = findViewById(R.id.layoutPickCountry);
        textViewUserContactDeparture = findViewById(R.id.textViewUserContactDepature);
        textViewUserContactDestination = findViewById(R.id.textViewUserContactDestination);
        editTextPackageDetails = findViewById(R.id.editTextPackageDetails);
        textViewDeliveryInstructions = findViewById(R.id.textViewDeliveryInstructions);
        textViewDeliveryInstructionsDestination = findViewById(R.id.textViewDeliveryInstructionsDestination);
        requestButton = findViewById(R.id.requestButton);
        amountToPayTextView = findViewById(R.id.amountToPayTextView);
        useCurrentLocationDestination = findViewById(R.id.useCurrentLocationDestination);
        useCurrentLocationDeparture = findViewById(R.id.useCurrentLocationDeparture);
        requestProgressDialog = new ProgressDialogCustom(ClientRequestDeliveryActivity.this, "Sending Request", getString(R.string.progress_please_wait));
        requestProgressDialog.setCancelable(false);

        // The country row opens the place search for the destination. Its result returns under
        // REQUEST_DESTINATION_LOCATION.
        layoutPickCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClientRequestDeliveryActivity.this, PlacesAutoCompleteActivity.class);
                startActivityForResult(intent, REQUEST_DESTINATION_LOCATION);
            }
        });
        textViewDepartureLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClientRequestDeliveryActivity.this, PlacesAutoCompleteActivity.class);
                startActivityForResult(intent, REQUEST_DEP_LOCATION);
            }
        });
        // Both contact rows open DeliveryContactActivity. The request code decides which contact
        // field onActivityResult fills.
        layoutRequestDepartureContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent departureContactIntent = new Intent(ClientRequestDeliveryActivity.this, DeliveryContactActivity.class);
                startActivityForResult(departureContactIntent, REQUEST_DEP_CONTACT);
            }
        });
        layoutRequestDestinationContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent destinationContactIntent = new Intent(ClientRequestDeliveryActivity.this, DeliveryContactActivity.class);
                startActivityForResult(destinationContactIntent, REQUEST_DESTINATION_CONTACT);
            }
        });

        // This sets the destination's coordinates, address and destinationPosition.key and label
        // (the address shown), so nextForm takes the current location as the picked destination.
        useCurrentLocationDestination.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    if(userCurrentLocation != null) {
                        // POSITION_CODE_DESTINATION makes the looked-up address land in
                        // destinationPosition.locationAddress.
                        getAddress(userCurrentLocation.getLatitude(), userCurrentLocation.getLongitude(), eventVenue, POSITION_CODE_DESTINATION);
                        // getAddress runs synchronously and has already written the address into
                        // eventVenue, so the key read here is the looked-up address. If no address
                        // was found, the view keeps its previous text and the key takes that.
                        destinationPosition.key = eventVenue.getText().toString();
                        destinationPosition.label = destinationPosition.key;
                        destinationPosition.latitude = userCurrentLocation.getLatitude();
                        destinationPosition.longitude = userCurrentLocation.getLongitude();
                        destinationLocationOverlay.setPosition(destinationPosition.latitude,
                                destinationPosition.longitude, 0);
                        mapView.setCenter(new LatLong(destinationPosition.latitude, destinationPosition.longitude));
                    }else{
                        Toast.makeText(ClientRequestDeliveryActivity.this,"Try Again", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        // As with the destination button, this sets departurePosition.key, which requestButton
        // checks.
        useCurrentLocationDeparture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userCurrentLocation == null) {
                    Toast.makeText(ClientRequestDeliveryActivity.this,"Try Again", Toast.LENGTH_SHORT).show();
                    return;
                }
                getAddress(userCurrentLocation.getLatitude(), userCurrentLocation.getLongitude(), textViewDepartureLocation, POSITION_CODE_DEPARTURE);
                // Read after getAddress has filled the view, in the same order as the destination
                // button.
                departurePosition.key = textViewDepartureLocation.getText().toString();
                departurePosition.label = departurePosition.key;
                departurePosition.latitude = userCurrentLocation.getLatitude();
                departurePosition.longitude = userCurrentLocation.getLongitude();
                departureLocationOverlay.setPosition(departurePosition.latitude,
                        departurePosition.longitude, 0);
                mapView.setCenter(new LatLong(departurePosition.latitude, departurePosition.longitude));
            }
        });
        // Gate for the destination page. The place, its contact and the package details are each
        // checked without stopping at the first failure, so every missing item is reported before
        // the flipper advances.
        nextForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean validated = true;
                if(destinationPosition.key == null){
                    validated = false;
                    Toast.makeText(ClientRequestDeliveryActivity.this, "Please Pick The Destination", Toast.LENGTH_SHORT).show();
                }
                if(destinationContact == null){
                    validated = false;
                    Toast.makeText(ClientRequestDeliveryActivity.this, "Please Provide The Contact", Toast.LENGTH_SHORT).show();
                }
                if(editTextPackageDetails.getText().toString().isEmpty()) {
                    validated = false;
                    editTextPackageDetails.setError("Package details required");
                }
                if(validated) {
                    simpleViewFlipper.showNext();
                }
            }
        });
        // Gate for the departure page. When the place and the contact are both present, it prices
        // the trip and moves on to upload or checkout.
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean validation = true;
                if(departurePosition.key == null){
                    validation = false;
                    Toast.makeText(ClientRequestDeliveryActivity.this, "Please Pick The departure", Toast.LENGTH_SHORT).show();
                }
                if(departureContact == null){
                    validation = false;
                    Toast.makeText(ClientRequestDeliveryActivity.this, "Please Provide The Contact", Toast.LENGTH_SHORT).show();
                }
                if(validation){
                    PickPaymentOption();
                }
            }
        });
    // Outcome of the delivery request submission
        ordersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onInsertionSuccess(String message, boolean success){
                // On success, the caller receives RESULT_OK with a "status" extra of "OK" and this
                // screen closes. On failure the form stays open with its data, so the request can
                // be sent again.
                requestProgressDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("status", "OK");
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override
            public void onFailure(String message, boolean success) {
                requestProgressDialog.dismiss();
                Toast.makeText(ClientRequestDeliveryActivity.this, message, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orderRequests, boolean success) {

            }
        };

        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings settings, boolean exist){
                // Replaces the default settings, so later prices and the currency label use the
                // stored rates.
                settingsModule = settings;
            }
            @Override
            public void onPaymentsFailed(String message, boolean success){
                Toast.makeText(ClientRequestDeliveryActivity.this, message, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onPaymentsUpdated(String message){

            }
        };
        // The load starts here, well before the departure page is reached. Until it reports,
        // pricing uses the defaults.
        Settings.ReadSystemPayments(paymentsListener);
        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile model, boolean found) {
                profile = model;
            }
            @Override
            public void onProfileFail(String reason, boolean success) {
                Toast.makeText(ClientRequestDeliveryActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {

            }
            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }
            @Override
            public void onContactDeleted(Profile contactProfile,String key) {

            }
        };
        // The profile is needed for saving picked places and for submitting the order.
        Profile.LoadUserProfile(userProfileListener);

        // Each vehicle button records its option, clears any places from an earlier choice and
        // advances the flipper. The three handlers differ only in the option string.
        bikeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Mapsforge Samples", "bike");
                transportationOption = "BIKE";
                ClearFormData();
                simpleViewFlipper.showNext();
            }
        });
        miniTrackRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Mapsforge Samples", "miniTrack");
                transportationOption = "MINI_TRACK";
                ClearFormData();
                simpleViewFlipper.showNext();
            }
        });
        trackRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Mapsforge Samples", "track");
                transportationOption = "TRACK";
                ClearFormData();
                simpleViewFlipper.showNext();
            }
        });
        // Launches the camera, and the image comes back under REQUEST_IMAGE_CAPTURE. If no camera
        // app exists, the exception is only printed.
        packagePictureIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // A successful upload continues to checkout with the image URL and name. A failed upload
        // closes the progress dialog and shows the error, so the request can be sent again.
        firebaseFileUploadListener = new FirebaseFileUploadListener() {
            @Override
            public void onFileUploaded(String downloadImageUri, String fileName) {
                SubmitDeliveryRequestForm(downloadImageUri,fileName);
            }
            @Override
            public void onFileUploadFailed(String error) {
                Log.e("Mapsforge Samples", error);
                requestProgressDialog.dismiss();
                Toast.makeText(ClientRequestDeliveryActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        };
    }
    /**
     * Resets only the places. New Position objects replace the old ones, the autocomplete modules
     * become empty instances rather than null, and both place labels are cleared. Contacts,
     * package details, instructions and the photo are kept.
     */
    private void ClearFormData() {
        locationAddress = "";
        departurePosition = new Position();
        destinationPosition = new Position();
        destinationAutocompleteModule = new AutocompleteModule();
        departureAutocompleteModule = new AutocompleteModule();
        eventVenue.setText("");
        textViewDepartureLocation.setText("");
    }
    /**
     * Prices the trip from Utils.distance between the two positions, then either goes straight to
     * checkout or uploads the photo first. For example, a distance of 3.4 with
     * costPerKilometreBike 50 gives (int)170.0 = 170; with minimumBikePrice 200 the bike price
     * becomes 200. The cast truncates, so 3.49 × 50 = 174.5 becomes 174.
     */
    public void PickPaymentOption(){
        double distance = Utils.distance(destinationPosition.latitude, destinationPosition.longitude, departurePosition.latitude, departurePosition.longitude, "K");
        switch (transportationOption){
            case "BIKE":
                amountToPay = (int)(settingsModule.costPerKilometreBike * distance);
                if(amountToPay < settingsModule.minimumBikePrice)
                    amountToPay = settingsModule.minimumBikePrice;
                break;
            case "MINI_TRACK":
                amountToPay = (int)(settingsModule.costPerKilometreMiniTrack * distance);
                if(amountToPay < settingsModule.minimumMiniTruckPrice)
                    amountToPay = settingsModule.minimumMiniTruckPrice;
                break;
            case "TRACK":
                amountToPay = (int)(settingsModule.costPerKilometreTrack * distance);
                if(amountToPay < settingsModule.minimumTruckPrice)
                    amountToPay = settingsModule.minimumTruckPrice;
                break;
        }
        // With a photo, the chain continues in firebaseFileUploadListener, which calls the
        // two-argument SubmitDeliveryRequestForm. The progress dialog shown here is dismissed
        // there or on upload failure.
        if(packageImageBitmap == null)
            SubmitDeliveryRequestForm();
        else {
            requestProgressDialog.show();
            Utils.UploadImageToFirebase(ClientRequestDeliveryActivity.this, packageImageBitmap,
                    com.solrino.delivery.constants.Constants.DELIVERY_STORAGE_REFERENCE_CHILD, firebaseFileUploadListener);
        }
    }
    // Receives geocoding results; what is the position code (1 = departure, 2 = destination)
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The position code travels in msg.what. Any other code only clears locationAddress.
            switch (msg.what) {
                case POSITION_CODE_DEPARTURE:
                    try {
                        Bundle bundle = msg.getData();
                        // The bundle carries coordinates as strings. A missing or malformed value
                        // throws, and the catch below logs it and skips the rest of this case.
                        departurePosition.latitude = Double.parseDouble(bundle.getString("latitude"));
                        departurePosition.longitude = Double.parseDouble(bundle.getString("longitude"));
                        departurePosition.place_id = bundle.getString("place_id");
                        departurePosition.locationAddress = bundle.getString("address");
                        // Reprices with the new departure and the current destination, using the
                        // same formula as PickPaymentOption, so the amount label updates as soon
                        // as the departure resolves.
                        double distance = Utils.distance(destinationPosition.latitude,
                                destinationPosition.longitude, departurePosition.latitude,
                                departurePosition.longitude, "K");
                        switch (transportationOption){
                            case "BIKE":
                                amountToPay = (int)(settingsModule.costPerKilometreBike * distance);
                                if(amountToPay < settingsModule.minimumBikePrice)
                                    amountToPay = settingsModule.minimumBikePrice;
                                break;
                            case "MINI_TRACK":
                                amountToPay = (int)(settingsModule.costPerKilometreMiniTrack * distance);
                                if(amountToPay < settingsModule.minimumMiniTruckPrice)
                                    amountToPay = settingsModule.minimumMiniTruckPrice;
                                break;
                            case "TRACK":
                                amountToPay = (int)(settingsModule.costPerKilometreTrack * distance);
                                if(amountToPay < settingsModule.minimumTruckPrice)
                                    amountToPay = settingsModule.minimumTruckPrice;
                                break;
                        }
                        // The label is the currency from settingsModule, a space, then the integer
                        // amount.
                        amountToPayTextView.setText(settingsModule.currency + " " + amountToPay);
                        dialog.dismiss();

                        departureLocationOverlay.setPosition(departurePosition.latitude,
                                departurePosition.longitude, 0);
                        mapView.setCenter(new LatLong(departurePosition.latitude, departurePosition.longitude));
                        // The bounds of the two ends give their midpoint. The map is centered
                        // there at zoom 13, which replaces the center set just above and is wider
                        // than the zoom of 16 used for a single point.
                        LatLngBounds bounds = new LatLngBounds.Builder()
                                .include(new LatLng(departurePosition.latitude, departurePosition.longitude))
                                .include(new LatLng(destinationPosition.latitude, destinationPosition.longitude))
                                .build();
                        LatLong latLong = new LatLong(bounds.getCenter().latitude, bounds.getCenter().longitude);
                        try {
                            mapView.getLayerManager().getLayers().remove(polylineLayer);
                        }catch (Exception ignored){
                            ignored.printStackTrace();
                        }
                        mapView.setCenter(latLong);
                        mapView.setZoomLevel((byte) 13);
                    }catch (Exception x){
                        Log.e("Mapsforge Samples", x.getMessage());
                    }
                    break;
                // Destination results do not reprice. Only the departure case computes the price,
                // against whatever destinationPosition holds then, so the destination should be
                // resolved before the departure, as the page order has it.
                case POSITION_CODE_DESTINATION:
                    try {
                        Bundle bundle = msg.getData();
                        // Stores the coordinates and moves the destination marker only; no price
                        // is computed here.
                        destinationPosition.latitude = Double.parseDouble(bundle.getString("latitude"));
                        destinationPosition.longitude = Double.parseDouble(bundle.getString("longitude"));
                        destinationPosition.place_id = bundle.getString("place_id");
                        destinationPosition.locationAddress = bundle.getString("address");
                        destinationLocationOverlay.setPosition(destinationPosition.latitude,
                                destinationPosition.longitude, 0);
                        mapView.setCenter(new LatLong(destinationPosition.latitude, destinationPosition.longitude));
                        dialog.dismiss();

                    }catch (Exception x){
                        Log.e("Mapsforge Samples", x.getMessage());
                    }
                    break;
                default:
                    locationAddress = null;
            }

        }
    }
    /**
     * Reverse-geocodes synchronously on the calling thread and takes the first address line of the
     * first result. It writes the text into the given view and, for position codes 1 and 2, into
     * the matching position's locationAddress; other codes update only the view. An empty result
     * leaves everything unchanged, and an IOException shows its message in a toast.
     */
    public void getAddress(double latitude, double longitude, TextView locationTextView, int positionCode)
    {
        // Addresses are requested in the device's default locale.
        Geocoder geocoder = new Geocoder(ClientRequestDeliveryActivity.this, Locale.getDefault());
        try {
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
            if(addressList == null || addressList.isEmpty())
                return;
            String str = addressList.get(0).getAddressLine(0);
            Log.v("IGA", "Address" + str);
            locationTextView.setText(str);
            if(positionCode == POSITION_CODE_DEPARTURE)
                departurePosition.locationAddress = str;
            else if(positionCode == POSITION_CODE_DESTINATION)
                destinationPosition.locationAddress = str;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ClientRequestDeliveryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 0 is the one that enableAvailableProviders uses, and a grant retries
     * registration. A denial leaves location updates off, so the current-location buttons keep
     * showing "Try Again".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableAvailableProviders();
            }
        }
    }
    /**
     * Registration starts on every start and is removed in onStop, so updates arrive only while
     * the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        enableAvailableProviders();
    }
    @Override
    public void onStop() {
        locationManager.removeUpdates(this);
        super.onStop();
    }
    @Override
    public void onResume() {
        super.onResume();
        if(destinationAutocompleteModule == null && destinationPosition.latitude == 0.0D){
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    /**
     * Only the first update is stored, and it centers the map at zoom 16. Later updates are
     * ignored, and onStop does not clear the stored value, so the current-location buttons use
     * that first position for the life of this activity.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(userCurrentLocation == null) {
            userCurrentLocation = location;
            mapView.setCenter(new LatLong(userCurrentLocation.getLatitude(), userCurrentLocation.getLongitude()));
            mapView.setZoomLevel((byte) 16);
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    /**
     * On Android 6.0 and later, if fine location permission is missing, it requests it and
     * returns; onRequestPermissionsResult calls back in once the permission is granted.
     */
    private void enableAvailableProviders() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
                return;
            }
        }
        // Clears earlier registrations, so each call starts from the providers that are enabled
        // now.
        locationManager.removeUpdates(this);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            // Only enabled GPS and network providers are used. A minimum time and distance of zero
            // ask for updates as often as the provider supplies them.
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
        mapView.setZoomLevel((byte) 16);
    }
    /**
     * Builds a dashed line from p2 to p1, with 25 units drawn and 15 skipped. The paint starts
     * green with width 1 but is then set to black with width 10, so the line is drawn black and 10
     * wide. The polyline is returned without being added to the map.
     */
    private Polyline createPolyline(Position p1, Position p2) {
        Paint paintStroke = getPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), 1, Style.STROKE);
        paintStroke.setDashPathEffect(new float[] { 25, 15 });
        paintStroke.setStrokeWidth(10);
        paintStroke.setColor(Color.BLACK);

        Polyline pl = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);

        // Points go into the polyline's own list, p2 first.
        List<LatLong> pointList = pl.getLatLongs();
        pointList.add(new LatLong(p2.latitude, p2.longitude));
        pointList.add(new LatLong(p1.latitude, p1.longitude));

        return pl;
    }
    /**
     * Dispatches on the request code. Every branch also requires RESULT_OK, so a cancelled picker
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DESTINATION_LOCATION && resultCode == RESULT_OK) {
            try {
                // The description becomes both the shown text and the key, and the main text
                // becomes the label. The coordinates arrive later through GeocoderHandler with
                // code 2, which also dismisses the dialog shown at the end of this branch.
                destinationAutocompleteModule =
                        (AutocompleteModule) data.getSerializableExtra("autocompleteModule");
                eventVenue.setText(destinationAutocompleteModule.description);
                destinationPosition.label = destinationAutocompleteModule.main_text;
                destinationPosition.key = destinationAutocompleteModule.description;
                GeocodingLocation locationAddress = new GeocodingLocation();
                locationAddress.getAddressFromLocation(destinationAutocompleteModule.place_id,
                        destinationAutocompleteModule.description, ClientRequestDeliveryActivity.this,
                        new GeocoderHandler(), POSITION_CODE_DESTINATION);

                // Also stores the picked place with the profile, which is still null if the
                // profile has not loaded yet.
                AutocompleteModule.SavePlace(destinationAutocompleteModule, profile, ClientRequestDeliveryActivity.this);
                dialog.show();

            }catch (Exception x){
                x.printStackTrace();
                Toast.makeText(ClientRequestDeliveryActivity.this,x.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUEST_DEP_LOCATION && resultCode == RESULT_OK) {
            try {
                // Mirrors the destination branch with code 1; that result also reprices the trip.
                departureAutocompleteModule =
                        (AutocompleteModule) data.getSerializableExtra("autocompleteModule");
                textViewDepartureLocation.setText(departureAutocompleteModule.description);
                departurePosition.label = departureAutocompleteModule.main_text;
                departurePosition.key = departureAutocompleteModule.description;
                GeocodingLocation locationAddress = new GeocodingLocation();
                locationAddress.getAddressFromLocation(departureAutocompleteModule.place_id,
                        departureAutocompleteModule.description, ClientRequestDeliveryActivity.this,
                        new GeocoderHandler(), POSITION_CODE_DEPARTURE);

                AutocompleteModule.SavePlace(departureAutocompleteModule, profile, ClientRequestDeliveryActivity.this);
                dialog.show();

            }catch (Exception x){
                x.printStackTrace();
                Toast.makeText(ClientRequestDeliveryActivity.this,x.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUEST_DEP_CONTACT && resultCode == RESULT_OK) {
            try {
                // The contact is shown as its number, a comma and its name. A missing extra throws
                // and is only printed, leaving the previous contact in place.
                departureContact = (Contact) data.getSerializableExtra("contact");
                textViewUserContactDeparture.setText(departureContact.number + ", "+ departureContact.name);
            }catch (Exception x){
                x.printStackTrace();
            }
        }else if (requestCode == REQUEST_DESTINATION_CONTACT && resultCode == RESULT_OK) {
            try {
                destinationContact = (Contact) data.getSerializableExtra("contact");
                textViewUserContactDestination.setText(destinationContact.number + ", "+ destinationContact.name);
            }catch (Exception x){
                x.printStackTrace();
            }
        }else if (requestCode == com.solrino.modules.constants.Constants.YB_REQUEST_TOPUP && resultCode == RESULT_OK) {
            try {
                // After a wallet top-up, the profile is loaded again through the same listener.
                Profile.LoadUserProfile(userProfileListener);
            }catch (Exception x){
                x.printStackTrace();
            }
        }else if (requestCode == PICK_PACKAGE_IMAGE && resultCode == RESULT_OK
                && data != null && data.getData() != null ) {
            // Gallery pick. The full-size image is decoded from the returned content URI and
            // becomes the package photo.
            filePath = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                packageImageBitmap = bitmap;
                packagePicture.setImageBitmap(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if (requestCode == WALLET_CHECKOUT && resultCode == RESULT_OK) {
            Log.e("Mapsforge Samples", "WALLET_CHECKOUT");
            // The order submitted here is the one the checkout screen returns in its result, not
            // the one this activity sent. The progress dialog stays up until
            // ordersRequestsListener reports.
            requestProgressDialog.show();
            OrderRequest.SubmitDeliveryRequest((OrderRequest)data.getSerializableExtra(com.solrino.delivery.constants.Constants.ORDER_REQUEST),
                    profile, ClientRequestDeliveryActivity.this, ordersRequestsListener);

        }else if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // When no output URI is given, the camera returns only a small preview bitmap in the
            // "data" extra, and that bitmap is what gets uploaded.
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
            packageImageBitmap = imageBitmap;
            packagePicture.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Photo path, reached from the upload listener. It closes the upload progress dialog, builds
     * the order with the photo URL and name, and opens DeliveryCheckout under WALLET_CHECKOUT.
     */
    private void SubmitDeliveryRequestForm(String packagePictureURL, String packagePictureName){
        requestProgressDialog.dismiss();
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.packagePictureURL = packagePictureURL;
        orderRequest.packagePictureName = packagePictureName;
        orderRequest.departurePosition = departurePosition;
        orderRequest.transportationOption = transportationOption;
        orderRequest.destinationPosition = destinationPosition;
        orderRequest.destinationContact = destinationContact;
        orderRequest.departureContact = departureContact;
        orderRequest.packageDetails = editTextPackageDetails.getText().toString();
        orderRequest.deliveryInstructionsDeparture = textViewDeliveryInstructions.getText().toString();
        orderRequest.deliveryInstructionsDestination = textViewDeliveryInstructionsDestination.getText().toString();
        // amountToPay holds the last computed price, from PickPaymentOption or from the latest
        // departure result.
        orderRequest.totalAmount = amountToPay;
        orderRequest.currency = settingsModule.currency;

        Intent intent = new Intent(ClientRequestDeliveryActivity.this, DeliveryCheckout.class);
        intent.putExtra(com.solrino.delivery.constants.Constants.ORDER_REQUEST, orderRequest);
        startActivityForResult(intent, WALLET_CHECKOUT);
    }
    /**
     * No-photo path. It sets the same fields as the photo version except the picture URL and name,
     * and it dismisses no dialog because none was shown.
     */
    private void SubmitDeliveryRequestForm(){
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.departurePosition = departurePosition;
        orderRequest.transportationOption = transportationOption;
        orderRequest.destinationPosition = destinationPosition;
        orderRequest.destinationContact = destinationContact;
        orderRequest.departureContact = departureContact;
        orderRequest.packageDetails = editTextPackageDetails.getText().toString();
        orderRequest.deliveryInstructionsDeparture = textViewDeliveryInstructions.getText().toString();
        orderRequest.deliveryInstructionsDestination = textViewDeliveryInstructionsDestination.getText().toString();
        orderRequest.totalAmount = amountToPay;
        orderRequest.currency = settingsModule.currency;
        Intent intent = new Intent(ClientRequestDeliveryActivity.this, DeliveryCheckout.class);
        intent.putExtra(com.solrino.delivery.constants.Constants.ORDER_REQUEST, orderRequest);
        startActivityForResult(intent, WALLET_CHECKOUT);
    }

    /**
     * Back moves the flipper one page toward the first page. Only on the first page does it leave
     * the activity.
     */
    @Override
    public void onBackPressed() {
        int index = simpleViewFlipper.getDisplayedChild();
        if (index > 0) {
            simpleViewFlipper.setDisplayedChild(--index);
        }else {
            super.onBackPressed();
        }
    }
}
