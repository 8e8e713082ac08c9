/*
 * Displays one delivery order received through the intent extras: it fills text, images and two
 * contact tabs, and wires call, map, tracking, reassignment and completion buttons. The user level
 * from the extras decides which action buttons appear. Each onStart reads payment settings, and
 * their arrival starts location updates, places the departure and destination markers from
 * createLayers, and draws a GraphHopper route between them. Every location fix then moves the
 * device marker and refreshes the kilometre distance to each point. Picking a new delivery person
 * updates the order and reloads that person's profile, and confirming completion changes the
 * status and leaves the screen.
 */
package com.solrino.delivery.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.PointList;
import com.solrino.delivery.R;
import com.solrino.delivery.adapters.ViewPagerAdapterDeliveryContacts;
import com.solrino.delivery.constants.Constants;
import com.solrino.delivery.utils.Utils;
import com.solrino.modules.ClientOrder;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Profile;
import com.solrino.modules.Report;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.ReportListener;
import com.solrino.modules.listeners.UserProfileListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.core.model.LatLong;

/**
 * Implements LocationListener so the activity itself receives the updates registered in
 * enableAvailableProviders and removed in onStop.
 */
public class ActivityDeliveryRequestDetails extends DownloadLayerViewerDetails implements LocationListener {
	/**
	 * The device, departure and destination overlays are built in createLayers and only get
	 * positions later, from location fixes and from PositionDepartureAndDestination.
	 */
	private MyLocationOverlay myLocationOverlay, departureLocationOverlay, destinationLocationOverlay;
	/**
	 * This placeholder is replaced in onCreate by the serialized order from the extras, and every
	 * listener and button below reads this field.
	 */
	private OrderRequest orderRequest = new OrderRequest();
	private LocationManager locationManager;
	private FirebaseAuth mAuth;
	private FirebaseUser currentUser;
	private ViewPagerAdapterDeliveryContacts viewPagerAdapterDeliveryContacts;
	private TabLayout contactsTabLayout;
	/**
	 * Holds a single icon that both contact tabs reuse through index 0.
	 */
	private int[] tabIcons = {
			R.drawable.ic_account_balance_black_24dp
	};
	private ViewPager contactsViewPager;
	private TextView amountToPayTextView, requestDescriptionTextView, tvDayOfWeek, tvDateTrip, tvTimeTrip, paymentMethod, departureInstructions, destinationInstructions, deliveryInfo, departureClientContact, departureClientName, departureDistanceTextView ,departureLabelTextView, destinationClientContact,destinationClientName, destinationDistanceTextView, destinationLabelTextView, clientName, clientContact;
	private com.google.android.material.floatingactionbutton.FloatingActionButton completeRequest,switchDeliveryGuy, locateDeliveryGuy,destinationLocationRadio, navigateToDestination, callDeliveryGuy, departureLocationRadioContact, navigateToDeparture, deliveryGuyImage;
	private Button callDepatureContact, callDestinationContact;
	private ImageView clientProfileImage, packagePictureURL, transportationOption;
	private PaymentsListener paymentsListener;
	/**
	 * Read from the extras and compared only against 2.0 and 3.0 to choose which buttons are
	 * visible.
	 */
	private double userLevel;
	/**
	 * Replaced by the loaded settings in onPaymentsReady before the markers are positioned.
	 */
	private Settings settingsModule = new Settings();
	private UserProfileListener deliveryGuyProfileListener, userProfileListener;
	private OrdersRequestsListener deliveryGuyRequestsListener, ordersRequestsListener;
	/**
	 * Holds the delivery person picked in onActivityResult so that deliveryGuyRequestsListener can
	 * read the id after the update succeeds.
	 */
	private Profile profile;
	ReportListener reportListener;
	/**
	 * Builds a mapsforge paint with the given colour, stroke width in pixels and fill or stroke
	 * style, for the location circles.
	 */
	private static Paint getPaint(int color, int strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Both extras are required: with no extras b is null, and a missing user level makes the
		// cast below throw.
		Bundle b = getIntent().getExtras();
		orderRequest = (OrderRequest) b.getSerializable(Constants.ADMIN_PARAMS);
		// The cast unboxes the Serializable, so the extra must be a Double, or a
		// ClassCastException is thrown.
		userLevel = (double) b.getSerializable(Constants.USER_LEVEL);

		mAuth = FirebaseAuth.getInstance();
		currentUser = mAuth.getCurrentUser();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		amountToPayTextView = findViewById(R.id.amountToPayTextView);
		requestDescriptionTextView = findViewById(R.id.requestDescriptionTextView);
		tvDayOfWeek = findViewById(R.id.tvDayOfWeek);
		tvDateTrip = findViewById(R.id.tvDateTrip);
		tvTimeTrip = findViewById(R.id.tvTimeTrip);
		clientProfileImage = findViewById(R.id.clientProfileImage);
		transportationOption = findViewById(R.id.transportationOption);
		switchDeliveryGuy = findViewById(R.id.switchDeliveryGuy);
		locateDeliveryGuy = findViewById(R.id.locateDeliveryGuy);
		callDeliveryGuy = findViewById(R.id.callDeliveryGuy);
		deliveryGuyImage = findViewById(R.id.deliveryGuyImage);
		completeRequest = findViewById(R.id.completeRequest);
		deliveryInfo = findViewById(R.id.deliveryInfo);
		paymentMethod = findViewById(R.id.paymentMethod);
		destinationInstructions = findViewById(R.id.destinationInstructions);
		departureInstructions = findViewById(R.id.departureInstructions);

		// For example, level 3 with an open order shows the complete button and hides the image
		// and switch buttons, while level 2 shows complete only if no delivery person is assigned.
		// A null status or delivery id throws, and any rules after it are skipped.
		try {
			if (userLevel == 2.0 && orderRequest.deliveryGuy.isEmpty()) {
				completeRequest.setVisibility(View.VISIBLE);
			}
			if (userLevel != 2.0) {
				deliveryGuyImage.setVisibility(View.GONE);
				switchDeliveryGuy.setVisibility(View.GONE);
				locateDeliveryGuy.setVisibility(View.VISIBLE);
				callDeliveryGuy.setVisibility(View.VISIBLE);
			}
			if (userLevel == 3.0 && !orderRequest.status.equals("COMPLETE")) {
				completeRequest.setVisibility(View.VISIBLE);
			}

			if (orderRequest.status.equals("COMPLETE")) {
				locateDeliveryGuy.setVisibility(View.GONE);
			}
		}catch (Exception o) {
			o.printStackTrace();
		}

		departureLabelTextView = findViewById(R.id.departureLabelTextView);
		departureDistanceTextView = findViewById(R.id.departureDistanceTextView);
		clientName = findViewById(R.id.clientName);
		clientContact = findViewById(R.id.clientContact);
		destinationLabelTextView = findViewById(R.id.destinationLabelTextView);
		destinationDistanceTextView = findViewById(R.id.destinationDistanceTextView);
		packagePictureURL = findViewById(R.id.packagePictureURL);
		destinationClientName = findViewById(R.id.destinationClientName);
		destinationClientContact = findViewById(R.id.destinationClientContact);
		departureClientName = findViewById(R.id.departureClientName);
		departureClientContact = findViewById(R.id.departureClientContact);
		callDepatureContact = findViewById(R.id.callDepatureContact);
		callDestinationContact = findViewById(R.id.callDestinationContact);
		departureLocationRadioContact = findViewById(R.id.departureLocationRadioContact);
		destinationLocationRadio = findViewById(R.id.destinationLocationRadio);
		navigateToDeparture = findViewById(R.id.navigateToDeparture);
		navigateToDestination = findViewById(R.id.navigateToDestination);

		contactsViewPager = findViewById(R.id.contactsViewPager);
		contactsTabLayout = findViewById(R.id.contactsTabLayout);
		// The adapter pages views that already exist in this layout, so the two pages are the
		// departure and destination sections rather than newly inflated views.
		viewPagerAdapterDeliveryContacts = new ViewPagerAdapterDeliveryContacts(ActivityDeliveryRequestDetails.this, contactsTabLayout);

		viewPagerAdapterDeliveryContacts.addView(findViewById(R.id.depatureLayout), getString(R.string.departureInfo), tabIcons[0]);
		viewPagerAdapterDeliveryContacts.addView(findViewById(R.id.destinationLayout), getString(R.string.destinationInfo), tabIcons[0]);

		contactsViewPager.setAdapter(viewPagerAdapterDeliveryContacts);
		// A limit equal to the page count keeps both contact pages alive when switching tabs.
		contactsViewPager.setOffscreenPageLimit(viewPagerAdapterDeliveryContacts.getCount());
		contactsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		// The tab titles come from the strings given to addView.
		contactsTabLayout.setupWithViewPager(contactsViewPager);
		// Only reports the outcome of a contact report as a short toast.
		reportListener = new ReportListener() {
			@Override
			public void onReportSubmitted(String message) {
				Toast.makeText(ActivityDeliveryRequestDetails.this, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReportFailed(String message) {
				Toast.makeText(ActivityDeliveryRequestDetails.this, message, Toast.LENGTH_SHORT).show();
			}
		};

		// Fills the delivery person's name and contact and binds the call and locate buttons to
		// that profile. It is reused after a reassignment, so the buttons then act on the new
		// person.
		deliveryGuyProfileListener = new UserProfileListener() {
			@Override
			public void onUserProfilesReady(HashMap<String, Profile> profiles) {

			}

			@Override
			public void onUserProfilesReady(ArrayList<Profile> profiles) {

			}

			@Override
			public void onProfileFail(String message, boolean isLoadedFirstTime) {
				Log.e("Mapsforge Samples", message);
			}

			@Override
			public void onProfileReady(final Profile profile, boolean isLoadedFirstTime) {
				try {
					// A profile without a phone shows its email in the contact field instead.
					String userPhone = (profile.getUserPhone() != null) ? profile.getUserPhone() : profile.getEmail();
					clientContact.setText(userPhone);
					clientName.setText(profile.getUsername());

					callDeliveryGuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// A call needs both a phone number and the CALL_PHONE permission;
							// without the permission the click does nothing. Without a phone, a
							// snackbar offers to file a report.
							if (profile.getUserPhone() != null) {
								try {
									Intent intent = new Intent(Intent.ACTION_CALL); //use ACTION_CALL class
									intent.setData(Uri.parse("tel:" + profile.getUserPhone()));    //this is the phone number calling
									if (ActivityCompat.checkSelfPermission(ActivityDeliveryRequestDetails.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
										//check permission
										startActivity(intent);
									}
								} catch (Exception exception) {
									exception.printStackTrace();
								}
							} else {
								Snackbar.make(view, "User has no phone number", Snackbar.LENGTH_LONG)
										.setAction("Report", new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												Report report = new Report();
												// The report id joins the reporter's uid and the
												// current milliseconds with "-@-", so repeated
												// reports by the same user get distinct ids.
												report.id = currentUser.getUid() + "-@-" + System.currentTimeMillis();
												report.accusedID = profile.id;
												report.accuserID = currentUser.getUid();
												report.message = Constants.PHONE_NUMBER_MISSING;
												Report.AddContactReport(report, reportListener);
											}
										}).show();
							}
						}
					});

					// Opens the tracker with the order and direction "deliveryGuy".
					// onActivityResult acts only on PICK_DELIVERY_GUY, so this request's result is
					// not used.
					locateDeliveryGuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(ActivityDeliveryRequestDetails.this, DeliveryTrackerActivity.class);
							intent.putExtra(Constants.ADMIN_PARAMS, orderRequest);
							intent.putExtra("direction", "deliveryGuy");
							startActivityForResult(intent, Constants.DELIVERY_GUY_REQUEST_CODE);
						}
					});
				} catch (Exception o) {
					o.printStackTrace();
				}
			}

			@Override
			public void onContactDeleted(Profile profile, String message) {

			}
		};
		// Loads the assigned delivery person; the listener fills the contact fields when the
		// profile arrives.
		Profile.LoadUserProfile(orderRequest.deliveryGuy, deliveryGuyProfileListener);

		// Receives the outcome of OrderRequest.UpdateDeliveryGuy started in onActivityResult.
		deliveryGuyRequestsListener = new OrdersRequestsListener() {
			@Override
			public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orderRequests, boolean isLoadedFirstTime) {
			}

			// The order takes the picked delivery guy's id before the reload reads it.
			@Override
			public void onInsertionSuccess(String message, boolean isUpdate) {
				// reload the newly assigned delivery guy's profile
				orderRequest.deliveryGuy = profile.id;
				// Reusing deliveryGuyProfileListener rebinds the contact text and both buttons to
				// the newly assigned person.
				Profile.LoadUserProfile(orderRequest.deliveryGuy, deliveryGuyProfileListener);
				Log.e("Mapsforge Samples", message);
			}

			@Override
			public void onFailure(String message, boolean isUpdate) {
				Log.e("Mapsforge Samples", message);
			}
		};

		// When settings arrive they are stored, location updates start, and then the markers are
		// placed. Positioning runs even if enableAvailableProviders returned early to ask for
		// permission.
		paymentsListener = new PaymentsListener() {
			@Override
			public void onPaymentsReady(Settings settings, boolean isLoadedFirstTime) {
				settingsModule = settings;
				enableAvailableProviders();
				PositionDepartureAndDestination();
			}

			@Override
			public void onPaymentsFailed(String message, boolean isLoadedFirstTime) {
				Toast.makeText(ActivityDeliveryRequestDetails.this, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPaymentsUpdated(String message) {

			}
		};
		// Both labels appear verbatim, e.g. "From Market to Harbour".
		String requestDescription = "From " + orderRequest.departurePosition.label + " to " + orderRequest.destinationPosition.label;

		requestDescriptionTextView.setText(requestDescription);
		deliveryInfo.setText(orderRequest.packageDetails);
		departureInstructions.setText(orderRequest.deliveryInstructionsDeparture);
		destinationInstructions.setText(orderRequest.deliveryInstructionsDestination);
		try {
			// A failure while setting the payment method is logged so that the rest of onCreate
			// still runs.
			paymentMethod.setText(orderRequest.paymentMethod);
		}catch (Exception uu){
			uu.printStackTrace();
		}
		try {
			// An empty URL leaves the image view untouched, and a null URL throws and is logged.
			if (!orderRequest.packagePictureURL.isEmpty()) {
				Constants.DisplayImage(ActivityDeliveryRequestDetails.this, orderRequest.packagePictureURL, packagePictureURL);
			}
		}catch (Exception ee){
			ee.printStackTrace();
		}
		// Used only to show the ordering client's photo once their profile loads.
		userProfileListener = new UserProfileListener() {
			@Override
			public void onUserProfilesReady(HashMap<String, Profile> profiles) {

			}

			@Override
			public void onUserProfilesReady(ArrayList<Profile> profiles) {

			}

			@Override
			public void onProfileFail(String message, boolean isLoadedFirstTime) {

			}

			@Override
			public void onProfileReady(final Profile profile, boolean isLoadedFirstTime) {
				Constants.DisplayImage(ActivityDeliveryRequestDetails.this, profile.photoUrl, clientProfileImage);
			}

			@Override
			public void onContactDeleted(Profile profile, String message) {

			}
		};
		Profile.LoadUserProfile(orderRequest.userID, userProfileListener);
		destinationClientName.setText(orderRequest.destinationContact.name);
		// The contact lines show each position's key, while the call buttons below dial the
		// contact's number.
		destinationClientContact.setText(orderRequest.destinationPosition.key);
		departureClientName.setText(orderRequest.departureContact.name);
		departureClientContact.setText(orderRequest.departurePosition.key);

		try {
			// Unknown values leave the image unchanged, and a null option throws and is logged.
			switch (orderRequest.transportationOption) {
				case "MINI_TRACK":
					transportationOption.setImageResource(R.mipmap.mini_track);
					break;
				case "TRACK":
					transportationOption.setImageResource(R.mipmap.track);
					break;
				case "BIKE":
					transportationOption.setImageResource(R.mipmap.bike);
					break;
				default:
					break;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Request code 1 is handled in onRequestPermissionsResult, which checks only the first
		// result, the storage permission.
		ActivityCompat.requestPermissions(ActivityDeliveryRequestDetails.this,
				new String[]{
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
						android.Manifest.permission.CALL_PHONE
				},
				1);

		// Dials the departure contact's number directly, and only if CALL_PHONE is granted.
		callDepatureContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent(Intent.ACTION_CALL); //use ACTION_CALL class
					intent.setData(Uri.parse("tel:" + orderRequest.departureContact.number));    //this is the phone number calling
					if (ActivityCompat.checkSelfPermission(ActivityDeliveryRequestDetails.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						//check permission
						startActivity(intent);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Same as the departure button, but with the destination contact's number.
		callDestinationContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent(Intent.ACTION_CALL); //use ACTION_CALL class
					intent.setData(Uri.parse("tel:" + orderRequest.destinationContact.number));    //this is the phone number calling
					if (ActivityCompat.checkSelfPermission(ActivityDeliveryRequestDetails.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						//check permission
						startActivity(intent);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// The geo URI with 0,0 and a query puts a labelled pin in a map app. For example, latitude
		// 28.1, longitude -16.5 and label Port give "geo:0,0?q=28.1,-16.5 (Port)".
		departureLocationRadioContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:0,0?q=" + orderRequest.departurePosition.latitude +
								"," + orderRequest.departurePosition.longitude + " (" + orderRequest.departurePosition.label+")"));
				startActivity(intent);
			}
		});
		destinationLocationRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:0,0?q=" + orderRequest.destinationPosition.latitude +
								"," + orderRequest.destinationPosition.longitude + " (" + orderRequest.destinationPosition.label+")"));
				startActivity(intent);
			}
		});
		// Builds the same URI as the departure location button, so both open the same view.
		navigateToDeparture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:0,0?q=" + orderRequest.departurePosition.latitude +
								"," + orderRequest.departurePosition.longitude + " (" + orderRequest.departurePosition.label+")"));

				startActivity(intent);
			}
		});
		navigateToDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:0,0?q=" + orderRequest.destinationPosition.latitude +
								"," + orderRequest.destinationPosition.longitude + " (" + orderRequest.destinationPosition.label+")"));

				startActivity(intent);
			}
		});

		// Both formats use the device's default locale and time zone, and the shown date and time
		// are the order's creation moment.
		DateFormat timeFormat = new SimpleDateFormat("HH:mm");
		DateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");
		Date netDate = (new Date(orderRequest.creationDateTimeMillis));

		String arrivalDate = dateFormat.format(netDate);
		String arrivalTime = timeFormat.format(netDate);

		tvDateTrip.setText(arrivalDate);
		tvTimeTrip.setText(arrivalTime);
		// Date.getDay returns 0 for Sunday through 6 for Saturday, and that number is passed to
		// Utils.dayString.
		tvDayOfWeek.setText(Utils.dayString(netDate.getDay()));

		// The picked person comes back through onActivityResult with PICK_DELIVERY_GUY.
		switchDeliveryGuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActivityDeliveryRequestDetails.this, ActivityPickDeliveryGuy.class);
				startActivityForResult(intent, Constants.PICK_DELIVERY_GUY);
			}
		});
		// Shows a toast on any successful update and leaves the screen only when the message is
		// "DELETED" or "COMPLETE".
		ordersRequestsListener = new OrdersRequestsListener() {
			@Override
			public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orderRequests, boolean isLoadedFirstTime) {

			}

			@Override
			public void onInsertionSuccess(String message, boolean isUpdate) {
				Toast.makeText(ActivityDeliveryRequestDetails.this, "Order updated successfully", Toast.LENGTH_SHORT).show();
				if (message.equals("DELETED") || message.equals("COMPLETE")) {
					onBackPressed();
				}

			}

			@Override
			public void onFailure(String message, boolean isUpdate) {

			}
		};
		// The dialog cannot be dismissed by tapping outside it, so the user must choose Yes or No.
		// Only Yes sends the COMPLETE status.
		completeRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeliveryRequestDetails.this);
				builder.setMessage(R.string.dialog_message_complete)
						.setTitle(R.string.dialog_title_complet)
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										ClientOrder.ChangeOrderStatus(orderRequest, "COMPLETE", ordersRequestsListener);
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult
			(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 from onCreate is handled. A grant for code 0, from enableAvailableProviders,
		// does nothing here, and updates start only when that method runs again.
		switch(requestCode) {
			case 1:
				// if request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					Toast.makeText(ActivityDeliveryRequestDetails.this, "You may encounter errors in future.",Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	protected void createLayers() {
		super.createLayers();

		// Blue marks the departure, red the destination, and the current-position icon the device.
		AndroidBitmap markerDeparture = new AndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_context_marker_blue));
		AndroidBitmap markerDestination = new AndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_context_marker_red));
		AndroidBitmap markerMyLocation = new AndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_indicator_current_position));

		// Each overlay has its own circle, with the same paints. Both colours are blue in ARGB, with
		// alpha 48 for the fill and 160 for the 2 px stroke. The null position and radius 0 stay
		// until setPosition is called.
		Circle circle = new Circle(null, 0,
				getPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL),
				getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE));
		// The null position keeps the marker hidden until setPosition gives it a place, and the
		// zero offsets anchor the bitmap at its centre.
		Marker marker = new Marker(null, markerDestination, 0, 0);


		// Layers draw in the order they are added, so the device overlay added last is drawn above
		// both order points.
		destinationLocationOverlay = new MyLocationOverlay(marker, circle);
		mapView.getLayerManager().getLayers().add(destinationLocationOverlay);


		marker = new Marker(null, markerDeparture, 0, 0);
		departureLocationOverlay = new MyLocationOverlay(marker, new Circle(null, 0, circle.getPaintFill(), circle.getPaintStroke()));
		mapView.getLayerManager().getLayers().add(departureLocationOverlay);

		marker = new Marker(null, markerMyLocation, 0, 0);
		myLocationOverlay = new MyLocationOverlay(marker, new Circle(null, 0, circle.getPaintFill(), circle.getPaintStroke()));
		mapView.getLayerManager().getLayers().add(myLocationOverlay);

		// Zoom 18 is reapplied when providers are enabled and on every location fix.
		mapView.setZoomLevel((byte) 18);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Each start reloads settings, and their arrival repositions the markers and builds a
		// route again.
		Settings.ReadSystemPayments(paymentsListener);
	}


	//Set position of Destination and Departure
	private void PositionDepartureAndDestination() {
		// The fixed accuracy of 9 sets both points' circle radius.
		destinationLocationOverlay.setPosition(orderRequest.destinationPosition.latitude,
				orderRequest.destinationPosition.longitude, (float) 9);
		// The departure gets the same fixed radius as the destination.
		departureLocationOverlay.setPosition(orderRequest.departurePosition.latitude,
				orderRequest.departurePosition.longitude, (float) 9);

		double totalKms = Utils.distance(
				orderRequest.destinationPosition.latitude,
				orderRequest.destinationPosition.longitude,
				orderRequest.departurePosition.latitude,
				orderRequest.departurePosition.longitude,
				"K");
		double pricePerKm = settingsModule.costPerKilometreBike;
		// The amount comes from the order's stored currency and total, e.g. currency X and total
		// 12.5 show "X 12.5".
		amountToPayTextView.setText(orderRequest.currency + " " + orderRequest.totalAmount);

		getDirections();
	}

	@Override
	public void onStop() {
		// Stops the updates registered in enableAvailableProviders before the superclass stops the
		// activity.
		locationManager.removeUpdates(this);
		super.onStop();
	}

	private void enableAvailableProviders() {
		// From API 23 on, a missing fine-location grant triggers a request with code 0 and returns
		// without registering. Below 23, permissions are granted at install time.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 0);
			return;
		}

		// Clears any earlier registration before providers are added again.
		locationManager.removeUpdates(this);
		// Only enabled providers are listed, and of those only GPS and network are used. A minimum
		// time and distance of 0 deliver every fix.
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider)
					|| LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		}

		mapView.setZoomLevel((byte) 18);
	}

	private void getDirections() {
		try {
			// Builds a mobile-configured router whose graph is read from a folder on external
			// storage.
			GraphHopper hopp = new GraphHopper().forMobile();
			hopp.setDataReaderFile(Environment.getExternalStorageDirectory() + File.separator + "Downloads/tenerife.osm");

			String folder = Environment.getExternalStorageDirectory() + "/grasshopper";

			File graphFolder = new File(folder);
			// mkdir creates only the last folder level and its result is ignored. If the folder
			// stays missing, load or route throws and the exception is logged.
			if (!graphFolder.exists()) {
				graphFolder = new File(folder);
				graphFolder.mkdir();
			}
			hopp.setGraphHopperLocation(folder);
			// The prepared graph is loaded from the same folder that was just set as the location.
			hopp.load(folder);

			// Routes from departure to destination with bidirectional Dijkstra.
			GHResponse response = hopp.route(new GHRequest(orderRequest.departurePosition.latitude, orderRequest.departurePosition.longitude,
					orderRequest.destinationPosition.latitude, orderRequest.destinationPosition.longitude).setAlgorithm("dijkstrabi"));

			// If routing fails, the map simply shows no route.
			if (response.hasErrors()) {
				return;
			}

			Polyline polyline = createPolyline(response);
			mapView.getLayerManager().getLayers().add(polyline);
		} catch (Exception e) {
			Log.e("Mapsforge Samples", e.getMessage());
		}
	}

	/**
	 * Draws the route as a black stroke 8 px wide, dashed 25 px on and 15 px off.
	 */
	private Polyline createPolyline(GHResponse response) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK));
		paint.setStyle(Style.STROKE); /* <- Polyline style is STROKE*/
		paint.setDashPathEffect(new float[]{25, 15});
		paint.setStrokeWidth(8);

		Polyline line = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
		// Points are added straight to the polyline's own list, so the line holds them without a
		// separate set call.
		List<LatLong> geoPoints = line.getLatLongs();

		PointList pointList = response.getBest().getPoints();
		// Copies the best path's points in order, so the line runs from departure to destination.
		for (int i = 0; i < (response.getBest().getPoints()).getSize(); ++i) {
			geoPoints.add(new LatLong(pointList.getLatitude(i), pointList.getLongitude(i)));
		}
		return line;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The reported accuracy becomes the circle radius around the device marker.
		myLocationOverlay.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
		// Recentring and zooming on every fix undoes any manual panning at the next update.
		mapView.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
		mapView.setZoomLevel((byte) 18);

		double distanceForDeparture = Utils.distance(
				location.getLatitude(),
				location.getLongitude(),
				orderRequest.departurePosition.latitude,
				orderRequest.departurePosition.longitude,
				"K");
		double distanceForDestination = Utils.distance(
				orderRequest.destinationPosition.latitude,
				orderRequest.destinationPosition.longitude,
				location.getLatitude(),
				location.getLongitude(),
				"K");
		departureLabelTextView.setText(orderRequest.departurePosition.label);
		// Rounds to two decimals: 3.14159 km gives round(314.159) = 314, then 314 / 100.0 = 3.14,
		// shown as "3.14km from Here".
		departureDistanceTextView.setText(((double) Math.round(distanceForDeparture * 100) / 100) + "km from Here");
		destinationLabelTextView.setText(orderRequest.destinationPosition.label);
		destinationDistanceTextView.setText(((double) Math.round(distanceForDestination * 100) / 100) + "km from Here");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing data intent throws inside the try below and is logged.
		super.onActivityResult(requestCode, resultCode, data);
		// a delivery guy was picked: assign him to the order
		if(requestCode == Constants.PICK_DELIVERY_GUY && resultCode == RESULT_OK )
		{
			try {
				// The picked profile is kept in a field because deliveryGuyRequestsListener reads
				// its id once the update succeeds.
				profile = (Profile) data.getSerializableExtra("profile");
				OrderRequest.UpdateDeliveryGuy(orderRequest, profile, deliveryGuyRequestsListener);
			}catch (Exception bb){
				bb.printStackTrace();
			}
		}
	}

	/**
	 * The three provider callbacks are required by LocationListener and deliberately do nothing.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
