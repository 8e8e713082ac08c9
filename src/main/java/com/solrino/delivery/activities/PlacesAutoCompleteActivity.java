/*
 * Lets the signed-in user search for places, with their saved places listed. onCreate wires the
 * views and a places listener, then calls LoadUserProfile, which reads the user's profile once
 * from Firebase. The profile goes to AutocompleteModule.ReadUserPlaces, whose onPlacesReady
 * callback builds an autocomplete adapter over the saved places for a country code. That callback
 * then feeds each non-empty text change in the search box to the adapter's filter. The code is the
 * fixed "ug" when the places are international and otherwise the profile's country.
 */
package com.solrino.delivery.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.delivery.R;
import com.solrino.delivery.adapters.GooglePlacesAutocompleteAdapter;
import com.solrino.modules.AutocompleteModule;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.UserPlacesListener;

import java.util.ArrayList;
import java.util.Locale;

public class PlacesAutoCompleteActivity extends AppCompatActivity {

    AutoCompleteTextView tvAutocompleteSearchPlace;
    RecyclerView recyclerView;
    FloatingActionButton btn_back_from_auto_complete;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    /**
     * Set by LoadUserProfile before ReadUserPlaces is called, so onPlacesReady can read it.
     */
    public Profile profile;
    UserPlacesListener userPlacesListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_auto_complete);
        tvAutocompleteSearchPlace = (AutoCompleteTextView) findViewById(R.id.tvAutocompleteSearchPlace);
        recyclerView = (RecyclerView) findViewById(R.id.placesRecyclerView);
        btn_back_from_auto_complete = (FloatingActionButton) findViewById(R.id.btn_back_from_auto_complete);
        recyclerView.setLayoutManager(new LinearLayoutManager(PlacesAutoCompleteActivity.this));

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        userPlacesListener = new UserPlacesListener() {

            @Override
            public void onPlacesReady(ArrayList<AutocompleteModule> savedPlaces, boolean isInternational) {
                // Computed before the branch, so it runs even for international places; Locale.US
                // keeps the lowercasing the same on every device locale, for example avoiding the
                // Turkish dotless i.
                final String countrySelected = Profile.getCountry(PlacesAutoCompleteActivity.this, profile).getCode().toLowerCase(Locale.US);

                if(isInternational) {

                    // International places use the fixed code "ug" instead of the profile's
                    // country.
                    final GooglePlacesAutocompleteAdapter googlePlacesAutocompleteAdapter = new GooglePlacesAutocompleteAdapter(PlacesAutoCompleteActivity.this, PlacesAutoCompleteActivity.this, savedPlaces, "ug");
                    recyclerView.setAdapter(googlePlacesAutocompleteAdapter);
                    tvAutocompleteSearchPlace.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {


                            // An empty box is not filtered, so clearing the text leaves the last
                            // results in the list.
                            if (!s.toString().equals("")) {
                                googlePlacesAutocompleteAdapter.getFilter().filter(s.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }else{
                    // The profile's lowercase country code limits the suggestions.
                    final GooglePlacesAutocompleteAdapter googlePlacesAutocompleteAdapter = new GooglePlacesAutocompleteAdapter(PlacesAutoCompleteActivity.this, PlacesAutoCompleteActivity.this, savedPlaces, countrySelected);
                    recyclerView.setAdapter(googlePlacesAutocompleteAdapter);
                    tvAutocompleteSearchPlace.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {


                            if (!s.toString().equals("")) {
                                googlePlacesAutocompleteAdapter.getFilter().filter(s.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                }
            }
        };
        this.btn_back_from_auto_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlacesAutoCompleteActivity.this.finish();
            }
        });
        // Needs currentUser, assigned above, because the profile path uses its uid.
        LoadUserProfile();
    }

    public void LoadUserProfile() {
        // The profile lives under Profile.KeyTable, keyed by the user's uid.
        DatabaseReference profileReference = FirebaseDatabase.getInstance().getReference().child(Profile.KeyTable).child(currentUser.getUid());
        // A single read: later profile changes do not update the list.
        profileReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                profile = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, Profile.class);
                // If reading places throws, the message is logged under "TAG", no adapter is set
                // and the list stays empty.
                try {
                    AutocompleteModule.ReadUserPlaces(profile, PlacesAutoCompleteActivity.this, userPlacesListener);
                }
                catch(Exception e){
                    Log.e("TAG", e.getMessage());
                }

            }

            // A cancelled read is ignored, so the list stays empty and typing does nothing.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

}
