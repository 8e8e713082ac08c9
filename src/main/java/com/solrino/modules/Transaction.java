package com.solrino.modules;

import android.content.Context;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.PayPalListener;
import com.solrino.modules.listeners.TransactionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One wallet transaction of a user, stored at Transactions/<uid>/<id>.
 */
public class Transaction implements Serializable {

    public static String KeyTable = "Transactions";
    private static final String TAG = Transaction.class.getSimpleName();

    public String id;
    public String userID;
    public String gatewayMessage;
    public long publishTimeMillis;
    public String key;
    public String paymentMethod;
    public String purpose;
    /**
     * "complete" when the transaction went through.
     */
    public String status;
    public double amount;

    public Transaction() {
    }

    /**
     * Reads the signed-in user's transactions, newest first.
     */
    public static void LoadUserTransactions(final TransactionListener transactionListener) {
        try {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseDatabase.getInstance().getReference().child(KeyTable).child(firebaseUser.getUid())
                    .orderByChild("publishTimeMillis")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            ArrayList<Transaction> transactions = FireBaseHelper.readSnapShot(dataSnapshot, Transaction.class);
                            Collections.reverse(transactions);
                            transactionListener.onTransactionsReady(transactions);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            transactionListener.onFail(databaseError.getMessage(), false);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, null, e);
            transactionListener.onFail(e.getMessage(), false);
        }
    }

    /**
     * No PayPal billing service is reachable from this app, so every top-up ends in onFail.
     */
    public static void TopUpWithPayPal(Context context, double amount, PayPalListener payPalListener) {
        payPalListener.onFail("PayPal payments are not available");
    }
}
