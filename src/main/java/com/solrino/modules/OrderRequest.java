/*
 * Models an order stored in the Firestore collection DELIVERY_REQUESTS and offers static calls
 * that write, query and assign orders. Submission stamps the signed-in user, the times, the
 * country and the id. For wallet payments it first charges the user's Realtime Database
 * walletBalance, then writes the document. Each loader runs one Firestore query and hands the
 * resulting map to an OrdersRequestsListener through onDeliveryRequestsReady or onFailure. Every
 * call is asynchronous, returning before the listener fires, and exceptions thrown while a request
 * is being built are only logged.
 */
package com.solrino.modules;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.OrdersRequestsListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class OrderRequest implements Serializable {

    public static String KeyTableClientFailedOrders = "CLIENT_FAILED_ORDERS";
    /**
     * Firestore collection holding the orders; the submit method's catch blocks also use it as a
     * log tag.
     */
    public static String KeyTable = "DELIVERY_REQUESTS";
    private static final String TAG = OrderRequest.class.getSimpleName();

    /**
     * The kind of the order, e.g. DELIVERY or GROCERY
     */
    public String key;

    /**
     * The Firebase UserID of the delivery ORDER CREATOR/SENDER
     */
    public String userID;
    /**
     * Set by SubmitDeliveryRequest to <userID>-@@-<creation millis>; for example, uid "u1" at 1000
     * ms gives "u1-@@-1000". The document key is this value passed through fireBaseKeyFormater.
     */
    public String id;

    /**
     * Written into the document as a nested object when the order is saved.
     */
    public DeliveryAddress deliveryAddress;

    /**
     * the country of the delivery operation
     */
    public String countryID;

    /**
     * Loaders split orders on whether this equals "COMPLETE"; SubmitDeliveryRequest sets it to
     * "DELIVERED".
     */
    public String status;

    /***
     * tRUE if the product was delivered in good condition, false otherwise
     */
    public boolean success;

    /**
     * The last change of the ORDER item
     */
    public long lastUpdateDateTimeMillis;

    /**
     * The order creation time in milliseconds
     */
    public long creationDateTimeMillis;

    /**
     * The details about the "to be delivered" product
     */
    public String packageDetails;

    /**
     * The image of the "to be delivered" product
     */
    public String packagePictureName;

    /**
     * The image URL of the "to be delivered" product
     */
    public String packagePictureURL;


    /**
     * Like deliveryGuy, starts as an empty string rather than null. UpdateDeliveryGuy sets it to
     * the uid of the user who made the assignment.
     */
    public String deliveryGuyAssigner = "";

    /**
     * The Firebase UserID of the delivery guy who agreed to deliver the product
     */
    public String deliveryGuy = "";

    /**
     * The transportation fee of the delivery
     */
    public double transportationFee;

    /**
     * The Departure Contact Information
     */
    public Contact departureContact;

    /**
     * The Destination Contact Information
     */
    public Contact destinationContact;

    /**
     * The delivery instructions at the departure
     */
    public String deliveryInstructionsDeparture;

    /**
     * The delivery instructions at the destination
     */
    public String deliveryInstructionsDestination;


    /**
     * The geographical position of the delivery departure
     */
    public Position departurePosition;

    /**
     * The geographical position of the delivery destination
     */
    public Position destinationPosition;

    public String message;

    /**
     * True if the order is notified to be tranported, false otherwise
     */
    public boolean notified;

    /**
     * True if it is accessible, false otherwise
     */
    public boolean isAccessible;

    /**
     * The value "WALLET" makes SubmitDeliveryRequest charge the wallet before writing. It must not
     * be null there, since equals is called on it.
     */
    public String paymentMethod;
    public String mobileMoneyPhone;
    /**
     * Amount passed to Profile.WalletCharge when paying by wallet.
     */
    public long totalAmount;
    public HashMap<String, Product> productHashMap;
    public String currency;

    public double calculatedFee;
    public String transportationOption;

    /**
     * Firestore's object mapping needs a public no-argument constructor to build instances from
     * documents.
     */
    public OrderRequest() {
    }

    /**
     * Requires a signed-in user and a non-null paymentMethod. Fills userID, both timestamps,
     * countryID, key, id, status and isAccessible, overwriting whatever the caller set. Results
     * reach the listener asynchronously: onInsertionSuccess after the write, or onFailure after a
     * failed charge or write.
     */
    public static void SubmitDeliveryRequest(OrderRequest deliveryRequest, Profile profile, Context context,
                                             OrdersRequestsListener ordersRequestsListener) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();

        deliveryRequest.userID = user.getUid();
        deliveryRequest.creationDateTimeMillis = System.currentTimeMillis();
        deliveryRequest.lastUpdateDateTimeMillis = deliveryRequest.creationDateTimeMillis;

        // Locale.US keeps the lowercasing independent of the device locale, so a code maps the
        // same way everywhere; under a Turkish locale, for instance, "I" would become a dotless i.
        deliveryRequest.countryID = Profile.getCountry(context, profile).getCode().toLowerCase(Locale.US);

        // This method never writes "GROCERY", only "DELIVERY".
        deliveryRequest.key = "DELIVERY";
        deliveryRequest.id = deliveryRequest.userID + "-@@-" + deliveryRequest.creationDateTimeMillis;
        deliveryRequest.status = "DELIVERED";
        // Loaders filter on isAccessible being true, so this makes a new order visible to them.
        deliveryRequest.isAccessible = true;

        // Wallet payments charge the balance first and write the order only after the charge
        // commits; other payment methods write directly.
        if (deliveryRequest.paymentMethod.equals("WALLET")) {

            try {
                FirebaseDatabase FirebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance();
                DatabaseReference ref = FirebaseDatabase.getReference();
                // The charge runs as a Realtime Database transaction on
                // Profile.KeyTable/<uid>/walletBalance, so concurrent charges see each other's
                // results.
                ref.child(Profile.KeyTable).child(user.getUid()).child("walletBalance").runTransaction(new Profile.WalletCharge(deliveryRequest.totalAmount) {
                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                        // Fails unless there was no error, the transaction committed and the
                        // balance node exists. Whenever no DatabaseError is present, the reported
                        // text is "Insufficient Funds!.".
                        if (!(error == null && committed && snapshot.exists())) {
                            ordersRequestsListener.onFailure(error != null ? error.getMessage() : "Insufficient Funds!.", false);
                            return;
                        }
                        // Runs only after a committed charge; set replaces any document already at
                        // that key.
                        db.collection(KeyTable).document(FireBaseHelper.fireBaseKeyFormater(deliveryRequest.id)).set(deliveryRequest).
                                addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(TAG, "DocumentSnapshot successfully written!");
                                        // Success is reported only after Firestore acknowledges
                                        // the write.
                                        ordersRequestsListener.onInsertionSuccess("DocumentSnapshot successfully written!", true);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // The exception goes only to the log; the listener
                                        // receives a fixed message with success false.
                                        ordersRequestsListener.onFailure("Error writing document", false);
                                        Log.w(TAG, "Error writing document", e);
                                    }
                                });
                    }
                });
            } catch (Exception e) {
                // Only exceptions thrown while the transaction is being started land here, and the
                // listener is not told.
                Log.e(KeyTable, null, e);
            }

        } else {
            try {

                // Non-wallet path: the same write as after a committed charge, with the same
                // listener calls.
                db.collection(KeyTable).document(FireBaseHelper.fireBaseKeyFormater(deliveryRequest.id)).set(deliveryRequest).
                        addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DocumentSnapshot successfully written!");
                                ordersRequestsListener.onInsertionSuccess("DocumentSnapshot successfully written!", true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                ordersRequestsListener.onFailure("Error writing document", false);
                                Log.w(TAG, "Error writing document", e);
                            }
                        });
            } catch (Exception e) {
                Log.e(KeyTable, null, e);
            }
        }
    }


    public static void loadDeliveryRequests(OrdersRequestsListener ordersRequestsListener) {
        try {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // Returns accessible DELIVERY orders, oldest first. Combining equality filters with an
            // orderBy on another field needs a composite Firestore index.
            FirebaseFirestore.getInstance().collection(KeyTable).orderBy("creationDateTimeMillis", Query.Direction.ASCENDING).whereEqualTo("key", "DELIVERY").whereEqualTo("isAccessible", true).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // The empty map is replaced on success and unused on failure, so the
                            // listener never receives it.
                            HashMap<String, OrderRequest> resultList = new HashMap<>();
                            if (task.isSuccessful()) {
                                resultList = FireBaseHelper.readSnapShotHashMap(task, OrderRequest.class);
                                ordersRequestsListener.onDeliveryRequestsReady(resultList, true);
                            } else {
                                Log.d(TAG, "Error getting documents: ", task.getException());
                                // The Firestore exception goes only to the log; the listener gets
                                // a fixed text with success false.
                                ordersRequestsListener.onFailure("Error getting documents: ", false);
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions while the query is being built are only printed; the listener gets no
            // callback.
            e.printStackTrace();
        }
    }

    public static void loadGroceryRequests(OrdersRequestsListener ordersRequestsListener) {
        try {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // Same as loadDeliveryRequests but for key "GROCERY"; results still go to
            // onDeliveryRequestsReady.
            FirebaseFirestore.getInstance().collection(KeyTable).orderBy("creationDateTimeMillis", Query.Direction.ASCENDING).whereEqualTo("key", "GROCERY").whereEqualTo("isAccessible", true).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            HashMap<String, OrderRequest> resultList = new HashMap<>();
                            if (task.isSuccessful()) {
                                resultList = FireBaseHelper.readSnapShotHashMap(task, OrderRequest.class);
                                ordersRequestsListener.onDeliveryRequestsReady(resultList, true);
                            } else {
                                Log.d(TAG, "Error getting documents: ", task.getException());
                                ordersRequestsListener.onFailure("Error getting documents: ", false);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAllOrderRequests(OrdersRequestsListener ordersRequestsListener) {
        try {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // Firestore requires the first orderBy to be on the field used in a not-equal filter,
            // hence status before creationDateTimeMillis. Results come grouped by status, then
            // oldest first. whereNotEqualTo also leaves out documents that have no status field.
            FirebaseFirestore.getInstance().collection(KeyTable).
                    whereNotEqualTo("status", "COMPLETE")
                    .whereEqualTo("isAccessible", true)
                    .orderBy("status", Query.Direction.ASCENDING)
                    .orderBy("creationDateTimeMillis", Query.Direction.ASCENDING).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            HashMap<String, OrderRequest> resultList = new HashMap<>();
                            if (task.isSuccessful()) {
                                resultList = FireBaseHelper.readSnapShotHashMap(task, OrderRequest.class);
                                // Each loader calls onDeliveryRequestsReady with success true
                                // whatever the query returned, an empty map included.
                                ordersRequestsListener.onDeliveryRequestsReady(resultList, true);
                            } else {
                                Log.d(TAG, "Error getting documents: ", task.getException());
                                ordersRequestsListener.onFailure("Error getting documents: ", false);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a signed-in user. Returns the unfinished, accessible orders whose deliveryGuy
     * equals that uid, ordered like loadAllOrderRequests.
     */
    public static void loadMyAssignedDeliveryRequests(OrdersRequestsListener ordersRequestsListener) {
        try {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser user = firebaseAuth.getCurrentUser();
            FirebaseFirestore.getInstance().collection(KeyTable).
                    whereNotEqualTo("status", "COMPLETE")
                    .whereEqualTo("isAccessible", true)
                    .whereEqualTo("deliveryGuy", user.getUid())
                    .orderBy("status", Query.Direction.ASCENDING)
                    .orderBy("creationDateTimeMillis", Query.Direction.ASCENDING).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            HashMap<String, OrderRequest> resultList = new HashMap<>();
                            if (task.isSuccessful()) {
                                resultList = FireBaseHelper.readSnapShotHashMap(task, OrderRequest.class);
                                ordersRequestsListener.onDeliveryRequestsReady(resultList, true);
                            } else {
                                Log.d(TAG, "Error getting documents: ", task.getException());
                                ordersRequestsListener.onFailure("Error getting documents: ", false);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes deliveryGuy as the given profile's id and deliveryGuyAssigner as the current user's
     * uid, in a single update of the document named deliveryRequest.id. Only success reaches the
     * listener; a failed update gets no callback.
     */
    public static void UpdateDeliveryGuy(OrderRequest deliveryRequest, Profile deliveryGuy, OrdersRequestsListener ordersRequestsListener) {
        try {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

            FirebaseFirestore.getInstance().collection(KeyTable).document(deliveryRequest.id).update("deliveryGuy",
                    deliveryGuy.id, "deliveryGuyAssigner", firebaseUser.getUid()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "DocumentSnapshot successfully updated!");
                    ordersRequestsListener.onInsertionSuccess("DocumentSnapshot successfully written!", true);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a signed-in user. Returns at most 25 of that user's unfinished orders, sorted by
     * status first and newest first within each status, so the 25 are the first in that combined
     * order.
     */
    public static void LoadUserOrderRequests(OrdersRequestsListener ordersRequestsListener) {
        try {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser user = firebaseAuth.getCurrentUser();

            FirebaseFirestore.getInstance().collection(KeyTable)
                    .whereNotEqualTo("status", "COMPLETE")
                    .whereEqualTo("userID", user.getUid())
                    .whereEqualTo("isAccessible", true)
                    .orderBy("status", Query.Direction.ASCENDING)
                    .orderBy("creationDateTimeMillis", Query.Direction.DESCENDING)
                    .limit(25).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            HashMap<String, OrderRequest> resultList = new HashMap<>();
                            if (task.isSuccessful()) {
                                resultList = FireBaseHelper.readSnapShotHashMap(task, OrderRequest.class);
                                ordersRequestsListener.onDeliveryRequestsReady(resultList, true);
                            } else {
                                Log.d(TAG, "Error getting documents: ", task.getException());
                                ordersRequestsListener.onFailure("Error getting documents: ", false);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void LoadUserCompleteOrderRequests(OrdersRequestsListener ordersRequestsListener) {
        try {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser user = firebaseAuth.getCurrentUser();
            // An equality filter on status needs no orderBy on it, so sorting is by creation time
            // alone, newest first, capped at 25.
            FirebaseFirestore.getInstance().collection(KeyTable).
                    whereEqualTo("userID", user.getUid())
                    .whereEqualTo("isAccessible", true)
                    .whereEqualTo("status", "COMPLETE")
                    .orderBy("creationDateTimeMillis", Query.Direction.DESCENDING)
                    .limit(25).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            HashMap<String, OrderRequest> resultList = new HashMap<>();
                            if (task.isSuccessful()) {
                                resultList = FireBaseHelper.readSnapShotHashMap(task, OrderRequest.class);
                                ordersRequestsListener.onDeliveryRequestsReady(resultList, true);
                            } else {
                                Log.d(TAG, "Error getting documents: ", task.getException());
                                ordersRequestsListener.onFailure("Error getting documents: ", false);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
