/*
 * Collects a delivery address (contact name, phone, unit and a located address) and returns it to
 * the caller as the "deliveryAddress" extra with RESULT_OK. The location comes from one of two
 * paths. An autocomplete pick is geocoded through GeocodingLocation into GeocoderHandler and then
 * refined by the two-argument getAddress. Otherwise the latest fix pushed to onLocationChanged
 * while the screen is started is resolved by the three-argument getAddress. Both paths, the
 * stored-address load and the submit button all read or write the one shared deliveryAddress
 * object. On creation the user's profile is read from Firebase, then their stored delivery
 * address, to fill in the form.
 */
package com.fentevik.soko.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.delivery.activities.PlacesAutoCompleteActivity;
import com.solrino.delivery.utils.GeocodingLocation;
import com.solrino.modules.AutocompleteModule;
import com.solrino.modules.DeliveryAddress;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PickDeliveryAddress  extends AppCompatActivity implements LocationListener {

    RelativeLayout submitForm;
    EditText your_phone_number,fullname,unit_apt;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    /**
     * Shared by the geocoding paths, the stored-address load and submit; whichever writes a field
     * last decides what is returned.
     */
    DeliveryAddress deliveryAddress = new DeliveryAddress();
    /**
     * Request code for the autocomplete screen; onActivityResult handles only results carrying
     * this code.
     */
    private static int REQUEST_LOCATION = 121;
    /**
     * Holds the last autocomplete pick; its main_text becomes user_address when the pick's
     * coordinates are reverse geocoded.
     */
    AutocompleteModule autocompleteModule = new AutocompleteModule();
    /**
     * Null until the first update reaches onLocationChanged; while null, the current-location
     * button shows only its retry toast.
     */
    Location userCurrentLocation = null;
    com.google.android.material.floatingactionbutton.FloatingActionButton useCurrentLocation;
    /**
     * Filled by LoadUserProfile and passed to AutocompleteModule.SavePlace; it stays null until
     * that read returns with a profile.
     */
    Profile profile;
    TextView pickDeliveryLocation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_delivery_address);

        submitForm = findViewById(R.id.submitForm);
        your_phone_number = findViewById(R.id.your_phone_number);
        fullname = findViewById(R.id.fullname);
        unit_apt = findViewById(R.id.unit_apt);

        pickDeliveryLocation = findViewById(R.id.pickDeliveryLocation);

         useCurrentLocation = findViewById(R.id.useCurrentLocation);


        pickDeliveryLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picked place comes back to onActivityResult under REQUEST_LOCATION.
                Intent newAdd = new Intent(PickDeliveryAddress.this, PlacesAutoCompleteActivity.class);
               startActivityForResult(newAdd, REQUEST_LOCATION);

            }
        });

        useCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(userCurrentLocation == null)
                {

                    Toast.makeText(PickDeliveryAddress.this,"Try Again",Toast.LENGTH_SHORT).show();
                }

                else {
                    // Turns the stored fix into an address, shows it in pickDeliveryLocation and
                    // fills deliveryAddress from it.
                    getAddress(userCurrentLocation.getLatitude(), userCurrentLocation.getLongitude(), pickDeliveryLocation);
                }
            }
        });


        submitForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every check runs instead of stopping at the first failure, so all problems are
                // marked at once. For example, with name and unit filled, phone empty and no
                // location chosen, the phone field gets its error, the toast appears, isValid ends
                // false and the screen stays open.
                boolean isValid = true;

                if( fullname.getText().toString().isEmpty()){
                    fullname.setError("Required");
                     isValid = false;
                }

                if( your_phone_number.getText().toString().isEmpty()){
                    your_phone_number.setError("Required");
                    isValid = false;
                }

                // locationAddress is set only by a geocoding path or by a loaded stored address,
                // so this checks that a location was chosen.
                if(deliveryAddress.locationAddress == null)
                {
                    Toast.makeText(PickDeliveryAddress.this,"Your Location is required",Toast.LENGTH_SHORT).show();
                    isValid = false;
                }

                if( unit_apt.getText().toString().isEmpty()){
                    unit_apt.setError("Required");
                    isValid = false;
                }


                if(isValid)
                {

                    // Typed values are copied in only at submit, so they replace whatever a stored
                    // address held in these fields.
                    deliveryAddress.fullname = fullname.getText().toString();
                    deliveryAddress.your_phone_number= your_phone_number.getText().toString();
                    deliveryAddress.unit_apt = unit_apt.getText().toString();
                    Intent intent = new Intent();
                    intent.putExtra("deliveryAddress", deliveryAddress);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });


        // currentUser supplies the uid that both Firebase reads use as their key.
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        // Starts the chained reads: the profile first, then the stored delivery address, whose
        // fields are written into the same inputs afterwards.
        LoadUserProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LOCATION) {
            if (resultCode == RESULT_OK) {
                // A null data intent or a missing extra throws inside this block and is only
                // printed, so no address is geocoded.
                try {


                    autocompleteModule = (AutocompleteModule)data.getSerializableExtra("autocompleteModule");
                    pickDeliveryLocation.setText(autocompleteModule.description);

                    GeocodingLocation locationAddress = new  GeocodingLocation();

                 // When a message is delivered to GeocoderHandler, the handler fills
                 // deliveryAddress and then calls the two-argument getAddress.
                 locationAddress.getAddressFromLocation(autocompleteModule.place_id, autocompleteModule.description,
                            this, new GeocoderHandler(),0);


                    // Runs right after the geocode request is made and does not wait for the
                    // handler's result.
                    AutocompleteModule.SavePlace(autocompleteModule, profile, PickDeliveryAddress.this);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }




    @Override
    public void onLocationChanged(Location location) {

        // Only the newest fix is kept; it is read when the current-location button is pressed.
        userCurrentLocation = location;

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {


    }


    /**
     * Reverse geocode used after an autocomplete pick. It asks for at most one match and keeps the
     * place's main_text as user_address. An IOException or no match keeps the address the place
     * gave.
     */
    public void getAddress(double latitude, double longitude) {
        // Called from GeocoderHandler with the place's coordinates; it adds country, region,
        // postal code, city and similar parts that the handler's bundle does not carry, and leaves
        // place_id as the handler set it.
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        try {

            List<Address> address = geoCoder.getFromLocation(latitude, longitude, 1);


            Address returnedAddress = address.get(0);

            String locationAddress = returnedAddress.getAddressLine(0);

            Log.v("IGA", "Address" + locationAddress);



            deliveryAddress.latitude = latitude;
            deliveryAddress.longitude= longitude;
            // The geocoder's first line replaces the address text GeocoderHandler stored just
            // before this call.
            deliveryAddress.locationAddress = locationAddress;
            deliveryAddress.user_address = autocompleteModule.main_text;
            deliveryAddress.country = returnedAddress.getCountryName();
            deliveryAddress.CountryCode = returnedAddress.getCountryCode();
            deliveryAddress.AdminArea = returnedAddress.getAdminArea();
            deliveryAddress.PostalCode = returnedAddress.getPostalCode();
            deliveryAddress.SubAdminArea = returnedAddress.getSubAdminArea();
            deliveryAddress.city = returnedAddress.getLocality();
            deliveryAddress.SubThoroughfare = returnedAddress.getSubThoroughfare();
        }
        catch (IOException | IndexOutOfBoundsException e)
        {
            e.printStackTrace();

            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reverse geocode used by the current-location button. The geocoder's first address line
     * becomes both the displayed text and user_address. An IOException or no match leaves the
     * address as it was.
     */
    public void getAddress(double latitude, double longitude, TextView setter) {
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        try {

            List<Address> address = geoCoder.getFromLocation(latitude, longitude, 1);


            Address returnedAddress = address.get(0);

            String locationAddress = returnedAddress.getAddressLine(0);

            Log.v("IGA", "Address" + locationAddress);


            setter.setText(locationAddress);

            deliveryAddress.latitude = latitude;
            deliveryAddress.longitude= longitude;
            // Clearing place_id keeps an id from an earlier autocomplete pick from being returned
            // with an address that came from a raw fix.
            deliveryAddress.place_id = "";
            deliveryAddress.locationAddress = locationAddress;
            deliveryAddress.user_address = locationAddress;
            deliveryAddress.country = returnedAddress.getCountryName();
            deliveryAddress.CountryCode = returnedAddress.getCountryCode();
            deliveryAddress.AdminArea = returnedAddress.getAdminArea();
            deliveryAddress.PostalCode = returnedAddress.getPostalCode();
            deliveryAddress.SubAdminArea = returnedAddress.getSubAdminArea();
            deliveryAddress.city = returnedAddress.getLocality();
            deliveryAddress.SubThoroughfare = returnedAddress.getSubThoroughfare();
        }
        catch (IOException | IndexOutOfBoundsException e)
        {
            e.printStackTrace();

            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    public void LoadUserProfile()
    {

        // Reads the node once under Profile.KeyTable keyed by the user's uid; a single-value
        // listener is not called again on later changes.
        DatabaseReference profileRef = FirebaseDatabase.getInstance().getReference().child(Profile.KeyTable).child(currentUser.getUid());
        profileRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // If this yields null, the first setText below throws, the catch logs it
                        // and LoadUserDeliveryAddress is never started.
                        profile = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, Profile.class);


                        try {

                            your_phone_number.setText(profile.getUserPhone());
                            fullname.setText(profile.getUsername());
                            // phone_number is kept apart from your_phone_number, which submit
                            // takes from the input.
                            deliveryAddress.phone_number = profile.getUserPhone();


                            // Chained here so the stored address loads only after the profile, and
                            // its values go into the form after the profile's.
                            LoadUserDeliveryAddress();
                        }
                        catch (Exception e)
                        {
                            Log.e("TAG", e.getMessage());


                        }



                    }




        // A cancelled read leaves the form unfilled and skips the stored-address load.
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    }

        );
    }

    public void LoadUserDeliveryAddress()
    {

        DatabaseReference profileRef = FirebaseDatabase.getInstance().getReference().child(DeliveryAddress.KeyTable).child(currentUser.getUid());
        profileRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // This local profile shadows the field of the same name; the field is not
                        // changed here.
                        DeliveryAddress profile = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, DeliveryAddress.class);

                        try {

                            if(profile != null)
                            {
                                // A stored address replaces the shared object outright, including
                                // any location chosen before this read returned.
                                deliveryAddress = profile;
                            }

                            // These run whether or not a stored address exists; without one they
                            // show whatever the current object holds.
                            fullname.setText(deliveryAddress.fullname);
                            your_phone_number.setText(deliveryAddress.your_phone_number);
                            pickDeliveryLocation.setText(deliveryAddress.user_address);
                            unit_apt.setText(deliveryAddress.unit_apt);



                        }
                        catch (Exception e)
                        {

                            Log.e("TAG", e.getMessage());


                        }



                    }




                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                }

        );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * While the screen is started, the enabled GPS and network providers send their fixes to
     * onLocationChanged, once the location permission is granted.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    // Zero minimum time and distance ask for every update the provider sends.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            }
        }
    }

    /**
     * Removes every registration made in onStart, so no fixes arrive while the screen is stopped.
     */
    @Override
    protected void onStop() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onStop();
    }


    // Receives the geocoded place and fills in the delivery address from it
    private class GeocoderHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Coordinates arrive as strings; a missing key gives null, and Double.parseDouble then
            // throws NullPointerException.
            deliveryAddress.latitude = Double.parseDouble(bundle.getString("latitude"));
            deliveryAddress.longitude = Double.parseDouble(bundle.getString("longitude"));
            deliveryAddress.place_id  = bundle.getString("place_id");
            deliveryAddress.locationAddress = bundle.getString("address");
            deliveryAddress.user_address = bundle.getString("address");

            // The coordinates just parsed feed the reverse geocode, which adds the finer address
            // parts.
            getAddress(deliveryAddress.latitude, deliveryAddress.longitude);

        }
    }


}
