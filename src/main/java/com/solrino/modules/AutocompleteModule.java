/*
 * Stores place suggestions a user picked in the Firestore GOOGLE_PLACES collection, tagged with
 * the user's id and lower-case country code, and reads back that user's places for their current
 * country. SavePlace and ReadUserPlaces derive the country code the same way, so a saved place is
 * found again only while the profile resolves to the same country.
 */
package com.solrino.modules;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.UserPlacesListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class AutocompleteModule implements Serializable {
    private static final String TAG = AutocompleteModule.class.getSimpleName();

    public String userID;
    public double distance_meters;
    public String place_id;
    public String description;
    public String countryID;
    public String main_text;


    /**
     * Requires a signed-in user and a non-null place_id; fills in userID and countryID on the
     * passed object itself before writing it.
     */
    public static void SavePlace(AutocompleteModule autocompleteModule, Profile profile, Context context) {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        autocompleteModule.userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Locale.US keeps lower-casing independent of the device language; Turkish rules, for
        // instance, would turn 'I' into a dotless i.
        autocompleteModule.countryID = Profile.getCountry(context, profile).getCode().toLowerCase(Locale.US);

        // The place id is the document id, so saving the same place again replaces the earlier
        // document, including its userID. The result of the write is only logged.
        db.collection("GOOGLE_PLACES").document(autocompleteModule.place_id)
                .set(autocompleteModule)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully written!");

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error writing document", e);
                    }
                });

    }


    public static void ReadUserPlaces(Profile profile, Context context, final UserPlacesListener userPlacesListener) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        String countryCode = Profile.getCountry(context, profile).getCode().toLowerCase(Locale.US);

        // Both filters must match, so places saved under a different country stay hidden.
        db.collection("GOOGLE_PLACES")
                .whereEqualTo("userID", firebaseUser.getUid()).whereEqualTo("countryID", countryCode)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        ArrayList<AutocompleteModule> autocompleteModules = new ArrayList<>();

                        // On failure the listener is still called, with an empty list and false,
                        // so only that flag tells an error apart from having no places.
                        if (task.isSuccessful()) {

                            ArrayList<AutocompleteModule> places = FireBaseHelper.readSnapShot(task, AutocompleteModule.class);
                            userPlacesListener.onPlacesReady(places, true);

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                            userPlacesListener.onPlacesReady(autocompleteModules, false);
                        }
                    }
                });


    }
}
