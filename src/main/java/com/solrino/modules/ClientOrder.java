/*
 * Models a customer order and writes it to Firebase. A new order gets an id, an owner and
 * PROCESSING status; a wallet payment is debited through a Realtime Database transaction on the
 * user's walletBalance before the order is stored, and the cart is cleared once the order write is
 * started. The listener-based variant also files each order as a Firestore document, and that
 * write decides what the listener hears. Later calls change an order's status, mark it notified,
 * hide it through isAccessible, or copy a completed order under the user's entry in ClientOrders.
 */
package com.solrino.modules;

import android.util.Log;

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
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.OrdersRequestsListener;

import java.io.Serializable;
import java.util.HashMap;

public class ClientOrder implements Serializable {

    private static final String TAG = ClientOrder.class.getSimpleName();
    public String id;
    public String currency;
    /**
     * Amount debited from the wallet when paymentMethod is WALLET.
     */
    public double totalAmount;
    public long creationDateTimeMillis;
    public String status;
    public boolean notified;
    public String clientID;
    public HashMap<String, Product> productHashMap;
    public DeliveryAddress deliveryAddress;
    public String paymentMethod;
    public double transportationFee;
    public String message;
    public double calculatedFee;
    /**
     * Set by the caller before adding: true stores the order as placed, while false files it among
     * failed orders and charges nothing.
     */
    public boolean success;
    /**
     * Set to true on creation; DeleteOrder clears it in Firestore instead of removing the
     * document.
     */
    public boolean isAccessible;
    public String key, publisherID, userID;

    /**
     * Realtime Database node of open orders keyed by order id. ClientOrders holds copies under the
     * user's uid, and ClientFailedOrders keeps orders whose success flag was false.
     */
    public static String KeyTable = "Orders";
    public static String KeyTableClientOrders = "ClientOrders";
    public static String KeyTableClientFailedOrders = "ClientFailedOrders";

    /**
     * Requires a signed-in user, because getCurrentUser is dereferenced without a check. Every
     * write is started asynchronously, so the 'Added' log line appears before any of them
     * finishes.
     */
    public static void AddClientOrder(final ClientOrder clientOrder) {
        if (clientOrder != null) {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            clientOrder.publisherID = firebaseUser.getUid();
            clientOrder.creationDateTimeMillis = System.currentTimeMillis();
            // The id is the uid plus the creation time in milliseconds, passed through
            // fireBaseKeyFormater; uid u1 at 5000 ms gives the input 'u1 5000'. It is unique per
            // user only to the millisecond, so two orders in the same millisecond share an id and
            // the later write replaces the earlier one.
            clientOrder.id = FireBaseHelper.fireBaseKeyFormater(firebaseUser.getUid() + " " + clientOrder.creationDateTimeMillis);
            clientOrder.clientID = firebaseUser.getUid();
            clientOrder.status = "PROCESSING";
            clientOrder.notified = false;
            clientOrder.isAccessible = true;
            if (clientOrder.success) {

                // paymentMethod must be non-null whenever success is true, since equals is called
                // on it here.
                if (clientOrder.paymentMethod.equals("WALLET")) {
                    try {
                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                        final DatabaseReference ref = firebaseDatabase.getReference();
                        // The transaction handler receives totalAmount; Firebase may rerun it if
                        // the balance changes concurrently, and onComplete reports the final
                        // result once.
                        ref.child(Profile.KeyTable).child(firebaseUser.getUid()).child("walletBalance").runTransaction(new Profile.WalletCharge(clientOrder.totalAmount) {
                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                // The order is stored and the cart emptied only after the debit
                                // has committed, so a failed or aborted charge leaves no order and
                                // an untouched cart.
                                if (databaseError == null && committed && dataSnapshot.exists()) {
                                    FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTable).child(clientOrder.id).setValue(clientOrder);
                                    Product.DeleteAllProductsFromCart();
                                } else {
                                    // A null error without a commit means the handler aborted the
                                    // transaction, which is logged here as insufficient funds.
                                    Log.e(TAG, databaseError != null ? databaseError.getMessage() : "Insufficient Funds!.");
                                }
                            }
                        });
                    } catch (Exception exp) {
                        Log.e(KeyTable, null, exp);

                    }
                } else {
                    // For other payment methods the order is stored and the cart cleared at once,
                    // without waiting for the write.
                    FirebaseDatabase.getInstance().getReference().child(KeyTable).child(clientOrder.id).setValue(clientOrder);
                    Product.DeleteAllProductsFromCart();
                }
            } else {
                // Unsuccessful orders go only to the failed-orders node, and the cart is left as
                // it is.
                FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTableClientFailedOrders).child(clientOrder.id).setValue(clientOrder);

            }
            Log.e(TAG, "Added");
        }
    }

    /**
     * Sets up the id and status the same way as the other AddClientOrder, but sets userID instead
     * of publisherID and clientID, tags the order GROCERY and also writes a Firestore copy whose
     * result goes to the listener. If the try block throws, only a log entry results and the
     * listener is not called.
     */
    public static void AddClientOrder(final ClientOrder deliveryRequest, final OrdersRequestsListener ordersRequestsListener) {

        final FirebaseFirestore db = FirebaseFirestore.getInstance();


        if (deliveryRequest != null) {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            deliveryRequest.userID = firebaseUser.getUid();
            deliveryRequest.creationDateTimeMillis = System.currentTimeMillis();
            deliveryRequest.id = FireBaseHelper.fireBaseKeyFormater(firebaseUser.getUid() + " " + deliveryRequest.creationDateTimeMillis);
            deliveryRequest.status = "PROCESSING";
            deliveryRequest.key = "GROCERY";
            deliveryRequest.notified = false;
            deliveryRequest.isAccessible = true;
            if (deliveryRequest.success) {

                if (deliveryRequest.paymentMethod.equals("WALLET")) {
                    try {
                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                        final DatabaseReference ref = firebaseDatabase.getReference();
                        ref.child(Profile.KeyTable).child(firebaseUser.getUid()).child("walletBalance").runTransaction(new Profile.WalletCharge(deliveryRequest.totalAmount) {
                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                // An error, an abort or a missing snapshot is reported to the
                                // listener and stops here, before anything is stored or the cart
                                // is cleared.
                                if (!(databaseError == null && committed && dataSnapshot.exists())) {
                                    ordersRequestsListener.onFailure(databaseError != null ? databaseError.getMessage() : "Insufficient Funds!.", false);
                                    return;
                                }
                                // AppService notifies admins of the orders under KeyTable and marks them notified there.
                                FirebaseDatabase.getInstance().getReference().child(KeyTable).child(deliveryRequest.id).setValue(deliveryRequest);
                                Product.DeleteAllProductsFromCart();
                                // The id has already been through fireBaseKeyFormater and is
                                // formatted again for the document name.
                                db.collection(OrderRequest.KeyTable).document(FireBaseHelper.fireBaseKeyFormater(deliveryRequest.id))
                                        .set(deliveryRequest)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log.d(TAG, "DocumentSnapshot successfully written!");

                                                // Success is reported only after the Firestore
                                                // write, which runs after the Realtime Database
                                                // write has been started.
                                                ordersRequestsListener.onInsertionSuccess("DocumentSnapshot successfully written!", true);

                                            }
                                        })

                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                ordersRequestsListener.onFailure("Error writing document", false);
                                                Log.w(TAG, "Error writing document", e);
                                            }
                                        });
                            }
                        });
                    } catch (Exception exp) {
                        Log.e(KeyTable, null, exp);

                    }
                } else {



                    // Without a wallet charge, the Firestore write and the Realtime Database write
                    // start together, and the listener reflects only the Firestore result.
                    db.collection(OrderRequest.KeyTable).document(FireBaseHelper.fireBaseKeyFormater(deliveryRequest.id))
                            .set(deliveryRequest)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d(TAG, "DocumentSnapshot successfully written!");

                                    ordersRequestsListener.onInsertionSuccess("DocumentSnapshot successfully written!", true);

                                }
                            })

                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    ordersRequestsListener.onFailure("Error writing document", false);
                                    Log.w(TAG, "Error writing document", e);
                                }
                            });
                    // AppService notifies admins of the orders under KeyTable and marks them notified there.
                    FirebaseDatabase.getInstance().getReference().child(KeyTable).child(deliveryRequest.id).setValue(deliveryRequest);
                    Product.DeleteAllProductsFromCart();
                }
            } else {


                // Failed orders go only to Firestore's failed-orders collection, and a successful
                // write still reports success to the listener.
                db.collection(OrderRequest.KeyTableClientFailedOrders).document(FireBaseHelper.fireBaseKeyFormater(deliveryRequest.id))
                        .set(deliveryRequest)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DocumentSnapshot successfully written!");

                                ordersRequestsListener.onInsertionSuccess("DocumentSnapshot successfully written!", true);

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                ordersRequestsListener.onFailure("Error writing document", false);
                                Log.w(TAG, "Error writing document", e);
                            }
                        });
            }
            Log.e(TAG, "Added");
        }
    }

    /**
     * Sets only the notified flag of the order under Orders; the result of the write is not
     * checked.
     */
    public static void UpdateNotification(ClientOrder clientOrder) {
        if (clientOrder != null) {

            FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTable).child(clientOrder.id).child("notified").setValue(true);

            Log.e(TAG, "UpdateNotification");
        }
    }

    /**
     * A Firestore update fails when the document does not exist, and the listener then receives
     * the error message.
     */
    public static void AddClientCompleteOrder(final OrderRequest orderRequest, final OrdersRequestsListener ordersRequestsListener) {

        if (orderRequest != null) {

            try {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.collection(OrderRequest.KeyTable).document(orderRequest.id).update("status", "COMPLETE").addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully updated!");
                        ordersRequestsListener.onInsertionSuccess("Order successfully updated!", true);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ordersRequestsListener.onFailure(e.getMessage(), true);
                    }
                });
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


    /**
     * Copies the order under ClientOrders, keyed by the signed-in user's uid, and sets status
     * COMPLETE on its Orders entry. Both writes start without waiting, and the copy keeps whatever
     * status the object held.
     */
    public static void AddClientCompleteOrder(final ClientOrder clientOrder) {
        if (clientOrder != null) {


            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();


            FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTableClientOrders).child(firebaseUser.getUid()).child(clientOrder.id).setValue(clientOrder);
            FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTable).child(clientOrder.id).child("status").setValue("COMPLETE");


            Log.e(TAG, "Added");
        }
    }


    /**
     * Writes any status string to the Firestore order document and passes that status back to the
     * listener on success.
     */
    public static void ChangeOrderStatus(final OrderRequest orderRequest, final String status, final OrdersRequestsListener ordersRequestsListener) {

        if (orderRequest != null) {

            try {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.collection(OrderRequest.KeyTable).document(orderRequest.id).update("status", status).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully updated!");
                        ordersRequestsListener.onInsertionSuccess(status, true);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ordersRequestsListener.onFailure(e.getMessage(), true);
                    }
                });
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


    /**
     * A soft delete: the document stays, and only isAccessible becomes false.
     */
    public static void DeleteOrder(final OrderRequest orderRequest, final OrdersRequestsListener ordersRequestsListener) {

        if (orderRequest != null) {

            try {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.collection(OrderRequest.KeyTable).document(orderRequest.id).update("isAccessible", false).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully updated!");
                        ordersRequestsListener.onInsertionSuccess("DELETED", true);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ordersRequestsListener.onFailure(e.getMessage(), true);
                    }
                });
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


    /**
     * Writes the new status under Orders. Only COMPLETE triggers the move to ClientOrders, and
     * other statuses leave the order in place; a failed write is only logged.
     */
    public static void ChangeOrderStatus(final ClientOrder clientOrder, final String status) {
        if (clientOrder != null) {

            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();


            FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTable).child(clientOrder.id).child("status").setValue(status).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (status.equals("COMPLETE")) {
                            // The local object is updated so that the copy stored in ClientOrders
                            // carries COMPLETE.
                            clientOrder.status = "COMPLETE";

                            // The order leaves KeyTable only once its copy is stored.
                            FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTableClientOrders).child(firebaseUser.getUid()).child(clientOrder.id).setValue(clientOrder).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Writing null removes the entry from Orders.
                                    FirebaseDatabase.getInstance().getReference().child(ClientOrder.KeyTable).child(clientOrder.id).setValue(null);
                                }
                            });

                        }
                    } else {
                        Log.e(TAG, "Failed to update");
                    }
                }
            });

            Log.e(TAG, "Added");
        }
    }

}
