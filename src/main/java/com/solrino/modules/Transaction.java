/*
 * Models a wallet transaction and serves the wallet screens in two ways. It reads the signed-in
 * user's transaction history from the Realtime Database, and it asks a PayPal payment service for
 * an approval link for a top-up. LoadUserTransactions queries the user's node sorted by
 * publishTimeMillis and hands a newest-first list to TransactionListener. TopUpWithPayPal posts a
 * JSON order on a background thread and returns to the main thread before calling PayPalListener,
 * so callers may touch views from either callback.
 */
package com.solrino.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.constants.Constants;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.PayPalListener;
import com.solrino.modules.listeners.TransactionListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * One wallet transaction of a user, stored at Transactions/<uid>/<id>.
 */
public class Transaction implements Serializable {

    /**
     * Top-level node holding one child per user id; LoadUserTransactions reads the child of the
     * signed-in user.
     */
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
            // getCurrentUser() is null when nobody is signed in; getUid() then throws, and the
            // catch below reports it through onFail.
            FirebaseDatabase.getInstance().getReference().child(KeyTable).child(firebaseUser.getUid())
                    .orderByChild("publishTimeMillis")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            ArrayList<Transaction> transactions = FireBaseHelper.readSnapShot(dataSnapshot, Transaction.class);
                            // The query sorts ascending by publishTimeMillis and readSnapShot
                            // keeps that order, so reversing puts the newest first; a user with no
                            // transactions gets an empty list.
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
     * Asks the PayPal service (<WEB_SERVICES>/payments/paypal) for an order of the amount in US
     * dollars. A created order ends in onLinkReady with its approval link, on the main thread; any
     * other answer is shown and ends in onFail with the service's message.
     */
    public static void TopUpWithPayPal(final Context context, final double amount, final PayPalListener payPalListener) {
        // Android does not allow network calls on the main thread, so the request runs on a new
        // thread and only the outcome is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String link = null;
                String message;
                try {
                    JSONObject value = new JSONObject();
                    value.put("currency_code", "USD");
                    // Locale.US keeps a decimal point on devices whose locale writes a comma; 5
                    // becomes "5.00" and 12.5 becomes "12.50".
                    value.put("value", String.format(Locale.US, "%.2f", amount));
                    JSONObject body = new JSONObject();
                    body.put("intent", "CAPTURE");
                    body.put("purchase_units", new JSONArray().put(new JSONObject().put("amount", value)));

                    // For 5 dollars the body sent is
                    // {"intent":"CAPTURE","purchase_units":[{"amount":{"currency_code":"USD","value":"5.00"}}]}.
                    HttpURLConnection con = (HttpURLConnection) new URL(Constants.WEB_SERVICES + "/payments/paypal").openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setDoOutput(true);
                    OutputStream out = con.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();

                    int code = con.getResponseCode();
                    // HttpURLConnection throws from getInputStream for codes of 400 and above, so
                    // their body, which carries the service's message, is read from the error
                    // stream.
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            code < 400 ? con.getInputStream() : con.getErrorStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null)
                        response.append(line);
                    in.close();
                    // The whole body must be one JSON object; anything else throws and ends in the
                    // catch with the could-not-be-reached message.
                    JSONObject json = new JSONObject(response.toString());

                    // Links are looked at only for 2xx answers; if several entries have rel
                    // "approve", the last one wins.
                    JSONArray links = code < 300 ? json.optJSONArray("links") : null;
                    for (int i = 0; links != null && i < links.length(); i++) {
                        if ("approve".equals(links.getJSONObject(i).optString("rel")))
                            link = links.getJSONObject(i).getString("href");
                    }
                    // Computed even when a link was found but used only when none was; a body
                    // without an error field falls back to the fixed text.
                    message = json.optString("error", "PayPal gave no approval link");
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                    message = "PayPal could not be reached: " + e.getMessage();
                }

                // Copied into final locals because the posted Runnable may capture only
                // effectively final variables, and link and message are assigned in more than one
                // place.
                final String approvalLink = link;
                final String error = message;
                // The toast and the listener run on the main looper, so UI code in onLinkReady or
                // onFail need not switch threads.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (approvalLink != null) {
                            payPalListener.onLinkReady(approvalLink);
                        } else {
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            payPalListener.onFail(error);
                        }
                    }
                });
            }
        }).start();
    }
}
