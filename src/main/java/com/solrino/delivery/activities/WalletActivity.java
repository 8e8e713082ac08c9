/*
 * Lets the signed-in user top up a wallet balance by mobile money or PayPal, and shows their
 * profile and current balance. Each onResume reads the payment settings; that callback stores them
 * and then loads the profile, whose callback fills the header views, so settings are set before
 * any profile view is written. The amount dialog stores the typed figure in UGX and in the amount
 * view, and both pay buttons read that figure and need settings to be present. Mobile money posts
 * to the web service from a CallAPI task and credits the wallet on success, while PayPal asks
 * Transaction for a link that onLinkReady opens in a Custom Tab. A completed credit reported to
 * transactionListener ends the activity with RESULT_OK.
 */
package com.solrino.delivery.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.flutterwave.raveandroid.RaveConstants;
import com.flutterwave.raveandroid.RavePayActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.solrino.delivery.R;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.Transaction;
import com.solrino.modules.listeners.PayPalListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.TransactionListener;
import com.solrino.modules.listeners.UserProfileListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PayPalListener handed to Transaction.TopUpWithPayPal, so onLinkReady and onFail
 * below are the replies to that call.
 */
public class WalletActivity extends AppCompatActivity implements PayPalListener {

    private static final String TAG = WalletActivity.class.getSimpleName();
    /**
     * The header views, context and profile are static, so the anonymous profile listener reads
     * whatever the latest onCreate assigned; each onCreate overwrites them.
     */
    private static ImageView ivPersonProfilePic;
    private static TextView tvPersonName;
    private static TextView tvPersonEmail;
    private static TextView walletBalance;
    private Button paypal_button, payWithMomo;

    private EditText phonetxt;
    private TextView countrycodetxt;
    private TextView errMsg;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private static Context context;
    private static Profile profile;

    private RelativeLayout pickAddress;
    private AlertDialog.Builder builder;


    PaymentsListener paymentsListener;
    UserProfileListener userProfileListener;
    Settings settings;
    /**
     * Top-up amount in shillings as typed. It stays 0.0 until the amount dialog parses a value, so
     * both pay buttons refuse to start a payment before then.
     */
    double UGX;

    CustomTabsClient mCustomTabsClient;
    CustomTabsSession mCustomTabsSession;

    /**
     * PayPal amount in dollars: UGX divided by settings.dollarCost, rounded to cents.
     */
    double roundOff;
    private TextView amount;
    private ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        // Not cancelable, so the user waits for a reply. It is shown before each payment request
        // and dismissed by the reply callbacks.
        dialog = new ProgressDialog(WalletActivity.this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);

        // Kept for the profile listener, which needs a context to load the profile image.
        context = this;

        ivPersonProfilePic = (ImageView) findViewById(R.id.profile_image);
        tvPersonName = (TextView) findViewById(R.id.profile_name);
        walletBalance = (TextView) findViewById(R.id.walletBalance);
        tvPersonEmail = (TextView) findViewById(R.id.profile_email);
        paypal_button = (Button) findViewById(R.id.paypal_button);
        payWithMomo = (Button) findViewById(R.id.payWithMomo);
        amount = (TextView) findViewById(R.id.amount);
        errMsg = (TextView) findViewById(R.id.errMsg);
        phonetxt = (EditText) findViewById(R.id.phonetxt);
        countrycodetxt = (TextView) findViewById(R.id.countrycodetxt);


        pickAddress = (RelativeLayout) findViewById(R.id.pickAddress);

        //Creating the amount input dialog
        AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.input_dialog, null);

        final EditText editText = (EditText) dialogView.findViewById(R.id.edt_comment);
        final TextView textView = (TextView) dialogView.findViewById(R.id.textView);

        //Dialog buttons
        Button submitButton = (Button) dialogView.findViewById(R.id.buttonSubmit);
        Button cancelButton = (Button) dialogView.findViewById(R.id.buttonCancel);

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile userProfiles, boolean b) {

                try {

                    // Runs only after onPaymentsReady has stored settings, which makes
                    // settings.currency readable here. Any exception is only logged, so views
                    // already updated keep their new text.
                    profile = userProfiles;
                    tvPersonName.setText(profile.getUsername());
                    tvPersonEmail.setText(profile.getEmail());
                    walletBalance.setText(settings.currency + " " + profile.getWalletBalance());
                    Constants.DisplayImage(context, profile.getPhotoUrl(), ivPersonProfilePic);


                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                }
            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> userProfiles) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> userProfiles) {

            }

            @Override
            public void onProfileFail(String error, boolean b) {

            }

            @Override
            public void onContactDeleted(Profile profile, String error) {

            }
        };

        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings settings, boolean b) {

                // Settings are stored before the profile is requested because the profile callback
                // reads settings.currency.
                WalletActivity.this.settings = settings;
                Profile.LoadUserProfile(userProfileListener);

            }

            @Override
            public void onPaymentsUpdated(String s) {

            }

            @Override
            public void onPaymentsFailed(String s, boolean b) {

            }
        };


        //On Cancel Button tapped
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialogBuilder.dismiss();

            }

        });

        //On Submit Button tapped
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Empty input keeps the dialog open and marks the field as required.
                if (!editText.getText().toString().isEmpty()) {

                    try {
                        // Text that is not a number throws before the amount view changes. The
                        // exception is caught, UGX keeps its previous value, and the dialog still
                        // closes.
                        UGX = Double.parseDouble(editText.getText().toString());
                        // Shown whether or not the settings are read yet: momo reads the amount from here
                        amount.setText(editText.getText().toString());

                        if (settings != null) {

                            double cost = settings.dollarCost;

                            double converted = UGX / cost;
                            // Rounds to cents. For example, 10000 / 3750 = 2.6666…, times 100 is
                            // 266.67, which rounds to 267, giving 2.67 and the label "$2.67".
                            roundOff = Math.round(converted * 100.0) / 100.0;
                            paypal_button.setText("$" + roundOff);


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialogBuilder.dismiss();
                } else {

                    editText.setError("Required");
                }

            }

        });

        //Attaching the input view to the dialog
        dialogBuilder.setView(dialogView);

        pickAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                textView.setText(R.string.edit_amount);
                editText.setHint(R.string.edit_amount_hint);
                // Number class only, so the field accepts digits and no decimal point or sign.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                dialogBuilder.show();
            }
        });

        payWithMomo.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view) {



                // Checks the UGX value set by the amount dialog. With no amount entered it is 0.0
                // and this branch shows the toast.
                if (UGX >= 50) {

                    if (!phonetxt.getText().toString().isEmpty()) {
                        // The gateway's account comes with the settings, as PayPal's rate does
                        if (settings == null) {
                            return;
                        }
                        dialog.show();

                        // The dial code from the country code view is prefixed to the typed number
                        // with no separator.
                        String phone1 = countrycodetxt.getText().toString() + phonetxt.getText().toString();
                        errMsg.setText(null);


                        // Parsed again from the amount view, which the submit handler set to the
                        // same text that produced UGX.
                        UGX = Double.parseDouble(amount.getText().toString());

                       // The amount is sent as the double's string form, so 5000 is sent as
                       // "5000.0". The task runs on a background thread and reports back through
                       // runOnUiThread.
                       new CallAPI(UGX +"",phone1,WalletActivity.this,errMsg).execute();

                    } else {

                        phonetxt.setError("Phone is required");
                    }
                } else {

                    Toast.makeText(WalletActivity.this, "Please Add Atleast 500", Toast.LENGTH_SHORT).show();
                }
            }

        });

        paypal_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // PayPal needs at least 500 in UGX before any conversion.
                if (UGX >= 500) {


                    try {

                        if (settings != null) {

                            double cost = settings.dollarCost;
                            // The conversion is repeated here because the submit handler skips it
                            // when settings had not arrived yet. This keeps roundOff matched to
                            // the current UGX.
                            double converted = UGX / cost;
                            roundOff = Math.round(converted * 100.0) / 100.0;
                            paypal_button.setText("$" + roundOff);


                        }
                        else {
                            return;
                        }
                        dialog.show();
                        // This activity is passed both as the context and as the listener. The
                        // reply arrives at onLinkReady or onFail, and both dismiss the progress
                        // dialog.
                        Transaction.TopUpWithPayPal(WalletActivity.this,roundOff,WalletActivity.this);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    Toast.makeText(WalletActivity.this, "Please Add At-Least 500", Toast.LENGTH_SHORT).show();
                }
            }

        });

        transactionListener = new TransactionListener() {
            @Override
            public void onTransactionsReady(ArrayList<Transaction> transactions) {

            }

            @Override
            public void onTransactionComplete(String message, boolean complete) {


                // On completion the caller receives RESULT_OK with a "status" extra and this
                // screen closes. Otherwise only the message is toasted.
                if (complete) {

                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra("status", "OK");

                    setResult(RESULT_OK, intent);
                    WalletActivity.this.finish();


                } else {
                    Toast.makeText(WalletActivity.this, message, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFail(String error, boolean fail) {

            }
        };


    }

    /**
     * Assigned at the end of onCreate and used later by CallAPI and onActivityResult, which run
     * only after onCreate has finished.
     */
    private TransactionListener transactionListener;

    /**
     * Declared as an inner class so it can reach the activity's settings, dialog,
     * transactionListener and runOnUiThread.
     */
    public class CallAPI extends AsyncTask<String, String, String> {

        private String post_url = com.solrino.modules.constants.Constants.WEB_SERVICES + "/payments/mobile-money";

        /**
         * Field initializers run when the task is constructed, so settings must already be
         * non-null. The mobile-money click returns early when it is null.
         */
        private String client_id = settings.client_id;
        private String secret = settings.secret;
        private String transaction_action = "mmdeposit";
        private String transaction_amount = "";
        private String transaction_phone = "";
        private String currency = "UGX";
        /**
         * One reference is made per task, from the construction time in milliseconds with a fixed
         * prefix, so each new CallAPI gets a new reference.
         */
        private String reference = "256" +System.currentTimeMillis();
        Context context;
        private TextView errMsg;

        public CallAPI(String transaction_amount, String transaction_phone, Context context, TextView errMsg){

            this.transaction_amount = transaction_amount;
            this.transaction_phone = transaction_phone;

            this.context = context;
            this.errMsg = errMsg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
         }

        @Override
        protected String doInBackground(String... params) {


            try{

                // The request body carries the account fields from settings, the deposit action,
                // the amount, the currency, the full phone number and the reference.
                JSONObject body = new JSONObject();
                body.put("username", client_id);
                body.put("password", secret);
                body.put("action", transaction_action);
                body.put("amount", transaction_amount);
                body.put("currency", currency);
                body.put("phone", transaction_phone);
                body.put("reference", reference);
                body.put("reason", "Payment");
                String postData = body.toString();

                URL obj = new URL(post_url);
                HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());

                //add request header
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");

                // Send post request
                con.setDoOutput(true);
                OutputStream wr = con.getOutputStream();
                wr.write(postData.getBytes());
                wr.flush();
                wr.close();


                // Reading the code sends the request. For an HTTP error status, getInputStream
                // below throws an IOException, which lands in the catch and shows "Transaction
                // Failed".
                int responseCode = con.getResponseCode();
                System.out.println("POST Response Code : " + responseCode);
                System.out.println("POST Response Message : " + con.getResponseMessage());

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {

                    response.append(inputLine);
                }
                in.close();

                // Lines are joined without newlines and parsed as a single JSON object. A missing
                // "success" key throws JSONException and also lands in the catch.
                final JSONObject json = new JSONObject(String.valueOf(response));

                if (json.get("success").toString().equals("0")){

                    Log.e("FAILED: ", json.get("errormsg").toString());

                    // Views may only be touched on the UI thread, so the error text and dismissal
                    // are posted there from this worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {


                                errMsg.setText(json.get("errormsg").toString());
                                dialog.dismiss();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialog.dismiss();
                            }
                        }
                    });

                  } else if (json.get("success").toString().equals("1")){

                    Log.e("WORKED: ", response.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            errMsg.setText("Transaction Complete");
                            // Credits the amount parsed back from the sent string and passes the
                            // raw response along. transactionListener then finishes the activity
                            // once the credit completes.
                            Profile.AddCredit(Double.parseDouble(transaction_amount), WalletActivity.this, response.toString(), transactionListener);
                         }
                    });

                    dialog.dismiss();
                }




            }

            catch (Exception e) {
                Log.e("WORKED: ", "Error: " +  e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errMsg.setText("Transaction Failed");
                        dialog.dismiss();
                    }
                });
            }


            // The result is not used, because onPostExecute does nothing beyond the superclass
            // call.
            return "";
        }


        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);


        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only Rave results that carry data. Any other result is passed to the superclass.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                Toast.makeText(this, "SUCCESS " + message, Toast.LENGTH_SHORT).show();
                // Credits the UGX value currently held, meaning the last amount the user entered.
                Profile.AddCredit(UGX, WalletActivity.this, message, transactionListener);


            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                Toast.makeText(this, "ERROR " + message, Toast.LENGTH_SHORT).show();
            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                Toast.makeText(this, "CANCELLED " + message, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onLinkReady(String link) {
        // Binding is asynchronous. The client and session are assigned later in this callback, and
        // the session callback only logs navigation events.
        CustomTabsClient.bindCustomTabsService(WalletActivity.this, "com.android.chrome", new CustomTabsServiceConnection() {

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient customTabsClient) {

                mCustomTabsClient = customTabsClient;
                // Passes 0L as warmup flags so the browser starts loading before a tab is needed.
                mCustomTabsClient.warmup(0L);
                mCustomTabsSession = mCustomTabsClient.newSession(new CustomTabsCallback() {

                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        switch (navigationEvent) {
                            case TAB_SHOWN:
                                Log.e(TAG, "TAB_SHOWN");
                                break;
                            case TAB_HIDDEN:
                                Log.e(TAG, "TAB_HIDDEN");
                                break;
                            case NAVIGATION_STARTED:
                                Log.e(TAG, "NAVIGATION_STARTED");
                                break;
                            case NAVIGATION_FAILED:
                                Log.e(TAG, "NAVIGATION_FAILED");
                                break;
                            case NAVIGATION_FINISHED:
                                Log.e(TAG, "NAVIGATION_FINISHED");
                                break;
                            case NAVIGATION_ABORTED:
                                Log.e(TAG, "NAVIGATION_ABORTED");
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mCustomTabsClient = null;
            }

        });

        int colorInt = Color.parseColor("#ffad1457");
        CustomTabColorSchemeParams schemeParams = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(colorInt)
                .build();

        // Builds a Custom Tab with the tinted toolbar and the page title shown, from whatever
        // session the field holds at this moment.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setDefaultColorSchemeParams(schemeParams)
                .setShowTitle(true)
                .build();

        customTabsIntent.launchUrl(WalletActivity.this, Uri.parse(link));
        // Closes the progress dialog that the PayPal click showed while the link was being
        // prepared.
        dialog.dismiss();

    }

    @Override
    public void onFail(String error) {
        // A failed PayPal link only closes the progress dialog and shows the user no message.
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // Runs on every resume, including a return from the browser tab. It restarts the
        // settings-then-profile chain, so the displayed balance is refreshed.
        Settings.ReadSystemPayments(paymentsListener);

    }
}
