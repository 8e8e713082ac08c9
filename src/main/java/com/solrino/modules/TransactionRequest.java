/*
 * Models a money-transfer request and writes it under the signed-in user's node in the Realtime
 * Database. AddUserTransactionRequest does the write asynchronously and reports the outcome only
 * as a short toast; nothing is returned to the caller.
 */
package com.solrino.modules;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.io.Serializable;

/**
 * A user's request to send wallet money to another user, stored at
 * TransactionRequests/<uid>/<millis>.
 */
public class TransactionRequest implements Serializable {

    public static String KeyTable = "TransactionRequests";
    private static final String TAG = TransactionRequest.class.getSimpleName();

    public String additionalText;
    public Profile profileTo;
    public double amount;

    public TransactionRequest() {
    }

    public static void AddUserTransactionRequest(TransactionRequest transactionRequest, final Context context) {
        // A null request is dropped with no toast and no log.
        if (transactionRequest == null)
            return;

        try {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            // The child key is the send time in milliseconds, written as text; the whole request,
            // including the nested profileTo, is stored as its value.
            FirebaseDatabase.getInstance().getReference().child(KeyTable).child(firebaseUser.getUid())
                    .child("" + System.currentTimeMillis()).setValue(transactionRequest)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Runs once the server has accepted or rejected the write, for example
                            // when database rules deny it.
                            if (task.isSuccessful()) {
                                Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.e(TAG, "Request failed", task.getException());
                                Toast.makeText(context, "Request failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            // Reached, for example, when no user is signed in, because getUid() on a null user
            // throws; the user sees the same toast as for a rejected write.
            Log.e(TAG, null, e);
            Toast.makeText(context, "Request failed", Toast.LENGTH_SHORT).show();
        }
    }
}
