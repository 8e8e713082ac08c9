/*
 * Holds settings read from the single Firestore document SETTINGS/PAYMENTS: the pricing, version,
 * contact, key and store-location fields declared here. ReadSystemPayments maps that document onto
 * a Settings object for a PaymentsListener. Each of the three UpdatePayments overloads writes one
 * field, and the argument's Java type decides whether it is stored as a number, a boolean or a
 * string. All results arrive asynchronously through the same listener.
 */
package com.solrino.modules;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.PaymentsListener;

import java.io.Serializable;

public class Settings implements Serializable {

    private static final String TAG = Settings.class.getSimpleName();

    /**
     * These fields map by exact name onto the document's keys, so renaming one stops it being
     * filled.
     */
    public double costPerKilometreBike,costPerMinuteMiniTrack,costPerMinuteTrack,costPerMinuteBike,
            costPerKilometreMiniTrack,costPerKilometreTrack,dollarCost,discountBadge;
    public int currentVersionCode,minimumBikePrice,minRequiredVersionCode,minimumMiniTruckPrice,minimumTruckPrice;

    public String currentAppVersion,companyEmail,companyPhone,currency,companyAddress,whatsappNumber
            ,publicKey,secret,encryptionKey,groceryDeliveryMethod;

    /**
     * Because of the underscore, the document key has to be client_id as well.
     */
    public String client_id;

    /**
     * Filled straight from a geopoint value in the document.
     */
    public GeoPoint storeLocation;

    public boolean isRunningDiscount;


    /**
     * Three outcomes: a found document goes to onPaymentsReady as the mapped object; a successful
     * read with no document gives onPaymentsFailed("No such document"); a failed read gives
     * onPaymentsFailed with fixed text, and the cause goes only to the log.
     */
    public static void ReadSystemPayments(final PaymentsListener paymentsListener){

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("SETTINGS").document("PAYMENTS")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            Settings settings = new Settings();
                            if (document.exists()) {

                                settings=FireBaseHelper.readSnapShotSingleObject(document,Settings.class);
                                paymentsListener.onPaymentsReady(settings,true);

                                Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                            } else {
                                Log.d(TAG, "No such document");
                                paymentsListener.onPaymentsFailed("No such document",false);

                            }
                        } else {
                            Log.d(TAG, "get failed with ", task.getException());
                            paymentsListener.onPaymentsFailed("get failed with",false);

                        }
                    }
                });
    }

    /**
     * Writes one field of SETTINGS/PAYMENTS as a number; key may be a dot-separated path into a
     * nested map. Firestore's update fails when the document does not exist, and that failure
     * arrives through onPaymentsFailed.
     */
    public static void UpdatePayments(String key,int integer,final PaymentsListener paymentsListener){
        try {
            FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference userDocRef = db.collection("SETTINGS").document("PAYMENTS");
            userDocRef.update(key, integer)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "DocumentSnapshot successfully updated!");
                            paymentsListener.onPaymentsUpdated("DocumentSnapshot successfully updated!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            paymentsListener.onPaymentsFailed(e.getMessage(), false);
                        }
                    });

        }catch (Exception e){
            // Catches what is thrown before the write starts, such as a key the library rejects as
            // a field path. It reports toString, which names the exception class, unlike the
            // getMessage text used for a failed write.
            e.printStackTrace();
            paymentsListener.onPaymentsFailed(e.toString(), false);
        }
    }

    /**
     * Same flow as the int overload, storing the value as a boolean.
     */
    public static void UpdatePayments(String key,boolean bool,final PaymentsListener paymentsListener){
        try {
            FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference userDocRef = db.collection("SETTINGS").document("PAYMENTS");
            userDocRef.update(key, bool)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "DocumentSnapshot successfully updated!");
                            paymentsListener.onPaymentsUpdated("DocumentSnapshot successfully updated!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            paymentsListener.onPaymentsFailed(e.getMessage(), false);
                        }
                    });

        }catch (Exception e){
            e.printStackTrace();
            paymentsListener.onPaymentsFailed(e.toString(), false);
        }
    }

    /**
     * Same flow, storing a string, so a number passed as text is stored as a string, not as a
     * number.
     */
    public static void UpdatePayments(String key,String value,final PaymentsListener paymentsListener){
        try {
            FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference userDocRef = db.collection("SETTINGS").document("PAYMENTS");
            userDocRef.update(key, value)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "DocumentSnapshot successfully updated!");
                            paymentsListener.onPaymentsUpdated("DocumentSnapshot successfully updated!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            paymentsListener.onPaymentsFailed(e.getMessage(), false);
                        }
                    });

        }catch (Exception e){
            e.printStackTrace();
            paymentsListener.onPaymentsFailed(e.toString(), false);
        }
    }

}
