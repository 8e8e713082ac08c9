/*
 * Collects a contact name and phone and returns them to the caller as a Contact. A shortcut fills
 * both fields from the signed-in user's own profile. The profile is loaded on each resume through
 * Profile.LoadUserProfile and stored by the listener, and the shortcut reads that stored copy.
 * Publishing checks both fields and finishes with the Contact in the result, while the exit icon
 * finishes without a result.
 */
package com.solrino.delivery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.R;
import com.solrino.modules.Contact;
import com.solrino.modules.Profile;
import com.solrino.modules.listeners.UserProfileListener;

import java.util.ArrayList;
import java.util.HashMap;

public class DeliveryContactActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    Button publishContactButton;
    private FirebaseUser currentUser;
    /**
     * One instance per screen, filled and returned only when publishing succeeds.
     */
    Contact contact = new Contact();
    EditText user_phone, contact_name;
    TextView contactTextView;
    /**
     * Null until the first profile load reports back; the profile shortcut depends on it.
     */
    Profile profile;
    ImageView exitContactPick;


    UserProfileListener userProfileListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_contact);

        publishContactButton = findViewById(R.id.publishContactButton);
        user_phone = findViewById(R.id.user_phone);
        contact_name = findViewById(R.id.contact_name);
        contactTextView = findViewById(R.id.contactTextView);
        exitContactPick = findViewById(R.id.exitContactPick);

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile_obj, boolean needs_location) {
                try{
                    profile = profile_obj;
                }catch (Exception e){
                    Log.e("TAG", e.getMessage());
                }
            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> userProfiles) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> userProfiles) {

            }

            // Failures are ignored, so profile stays null or keeps the value from the previous
            // load.
            @Override
            public void onProfileFail(String reason, boolean needs_location) {

            }

            @Override
            public void onContactDeleted(Profile deletedContact, String errMsg) {

            }
        };

        contactTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping before the profile has loaded throws on the null profile, and the catch
                // turns that into a Try Again message instead of a crash.
                try {
                    contact_name.setText(profile.username);
                    user_phone.setText(profile.userPhone);
                }catch (Exception e){
                    Log.e("TAG", e.getMessage());
                    Toast.makeText(DeliveryContactActivity.this, "Try Again", Toast.LENGTH_SHORT).show();
                }
            }
        });


        publishContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run even when the first one fails, so an empty name and an empty
                // phone are flagged together.
                boolean setup_fine = true;
                if (contact_name.getText().toString().isEmpty()) {
                    contact_name.setError("Name is required");
                    setup_fine = false;
                }

                if (user_phone.getText().toString().isEmpty()) {
                    user_phone.setError("Phone is required");
                    setup_fine = false;
                }

                if (setup_fine){
                    contact.name = contact_name.getText().toString();
                    contact.number = user_phone.getText().toString();
                    Intent returnIntent = new Intent();
                    // Stored under the key "contact", where the caller reads it. putExtra accepts
                    // the object only because Contact is Serializable or Parcelable.
                    returnIntent.putExtra("contact",contact);
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            }
        });

        exitContactPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // Reloading on each resume refreshes the stored profile when the user comes back to this
        // screen. It also does the first load, since onResume follows onCreate.
        Profile.LoadUserProfile(userProfileListener);
    }
}
