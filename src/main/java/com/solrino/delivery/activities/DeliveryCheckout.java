/*
 * Lets the user choose how to pay for a delivery order received in the starting intent, then
 * returns the order with its payment method set. Cash choices return at once. The wallet and
 * mobile money buttons are wired only after Settings.ReadSystemPayments delivers the settings and
 * Profile.LoadUserProfile delivers the user's profile, because the fee and the balance check need
 * both. Mobile money runs CallAPI in the background to post a deposit request and finishes only
 * when the service reports success. Every successful path ends in finishActivity, which hands the
 * order back with RESULT_OK.
 */
package com.solrino.delivery.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.solrino.delivery.R;
import com.solrino.delivery.constants.Constants;
import com.solrino.delivery.utils.Utils;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.PaymentsListener;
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

public class DeliveryCheckout extends AppCompatActivity {

    private static final String TAG = DeliveryCheckout.class.getSimpleName();

    private RelativeLayout select_country_code;
    private TextView countrycodetxt;
    private EditText phoneNumber;
    private TextView amountShilling;
    private TextView departureLabel;
    private TextView destinationLabel;
    private OrderRequest orderRequest;
    private Button payOnDeparture;
    private Button payOnDestination;
    private Button payWithMomo;
    private Button btnPayWithWallet;
    private TextView errMsg;
    private Profile profile;
    /**
     * Fee computed in onProfileReady from the distance and the per-vehicle settings; only the
     * wallet button reads it.
     */
    private int amountToPay;
    private ProgressDialog dialog;
    private PaymentsListener paymentsListener;
    /**
     * Starts as a fresh Settings so the field is never null, and is replaced by the loaded
     * settings before the profile is requested.
     */
    private Settings settingsModule = new Settings();
    private UserProfileListener userProfileListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_checkout);

        // The caller must put the order under ORDER_REQUEST, because its currency, amount and both
        // addresses are read straight away.
        orderRequest = (OrderRequest) getIntent().getExtras().getSerializable(Constants.ORDER_REQUEST);

        dialog = new ProgressDialog(DeliveryCheckout.this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);

        amountShilling = findViewById(R.id.amountShilling);
        departureLabel = findViewById(R.id.departureLabel);
        destinationLabel = findViewById(R.id.destinationLabel);
        btnPayWithWallet = findViewById(R.id.btnPayWithWallet);
        select_country_code = findViewById(R.id.select_country_code);
        countrycodetxt = findViewById(R.id.countrycodetxt);
        phoneNumber = findViewById(R.id.phoneNumber);
        payWithMomo = findViewById(R.id.payWithMomo);
        payOnDeparture = findViewById(R.id.payOnDeparture);
        payOnDestination = findViewById(R.id.payOnDestination);
        errMsg =  findViewById(R.id.errMsg);

        //Load Data

        amountShilling.setText(orderRequest.currency + " " + orderRequest.totalAmount);
        departureLabel.setText(orderRequest.departurePosition.locationAddress);
        destinationLabel.setText(orderRequest.destinationPosition.locationAddress);

        // Cash choices need neither the settings nor the profile, so they work before any load
        // finishes.
        payOnDeparture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderRequest.paymentMethod = "CASH_DEPARTURE";
                finishActivity();
            }
        });

        payOnDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderRequest.paymentMethod = "CASH_DESTINATION";
                finishActivity();
            }
        });

        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings settings, boolean needs_location) {

                settingsModule = settings;
                Profile.LoadUserProfile(userProfileListener);
            }

            @Override
            public void onPaymentsFailed(String reason, boolean needs_location) {
                Toast.makeText(DeliveryCheckout.this, reason, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaymentsUpdated(String errMsg) {

            }
        };

        // Settings are read first because the profile callback below uses their per-kilometre
        // costs and minimum prices.
        Settings.ReadSystemPayments(paymentsListener);

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile p, boolean needs_location) {
                profile = p;

                // Distance between the two stored positions, with "K" passed as the unit argument
                // to Utils.distance.
                double distance = Utils.distance(orderRequest.destinationPosition.latitude, orderRequest.destinationPosition.longitude,
                        orderRequest.departurePosition.latitude, orderRequest.departurePosition.longitude, "K");

                // The per-kilometre cost times the distance is cut to an int, then raised to the
                // vehicle's minimum if it falls below it. For example, a cost of 500 over 3.7
                // gives 1850, and a minimum of 2000 lifts it to 2000. Any option other than these
                // three leaves amountToPay at its earlier value, which is 0 on the first load.
                switch (orderRequest.transportationOption){
                    case "BIKE":
                        amountToPay = (int) (settingsModule.costPerKilometreBike * distance);
                        if(amountToPay < settingsModule.minimumBikePrice){
                            amountToPay = settingsModule.minimumBikePrice;
                        }
                        break;
                    case "TRACK":
                        amountToPay = (int) (settingsModule.costPerKilometreTrack * distance);
                        if(amountToPay < settingsModule.minimumTruckPrice){
                            amountToPay = settingsModule.minimumTruckPrice;
                        }
                        break;
                    case "MINI_TRACK":
                        amountToPay = (int) (settingsModule.costPerKilometreMiniTrack * distance);
                        if(amountToPay < settingsModule.minimumMiniTruckPrice){
                            amountToPay = settingsModule.minimumMiniTruckPrice;
                        }
                        break;
                }

                // These listeners are set inside the profile callback, so the two buttons do
                // nothing until both loads succeed. A reload after a top-up sets them again with
                // the new balance and fee.
                btnPayWithWallet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fee above the balance offers a top-up; a balance equal to the fee is
                        // enough to pay.
                        if (amountToPay > profile.walletBalance) {
                            Snackbar.make(view, "Insufficient Funds!.", Snackbar.LENGTH_LONG).setAction("Top-Up", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(DeliveryCheckout.this, WalletActivity.class);
                                    // The top-up result comes back through onActivityResult, which
                                    // reloads the profile.
                                    startActivityForResult(intent, com.solrino.modules.constants.Constants.YB_REQUEST_TOPUP);
                                }
                            }).show();
                        } else {
                            orderRequest.paymentMethod = "WALLET";
                            finishActivity();
                        }
                    }
                });

                payWithMomo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The country code text is put in front of the typed number to form the
                        // payer's phone. An empty number only flags the field.
                        if (!phoneNumber.getText().toString().isEmpty()){
                            String code = countrycodetxt.getText().toString();
                            String phone = phoneNumber.getText().toString();
                            orderRequest.mobileMoneyPhone = code + phone;
                            orderRequest.paymentMethod = "Mobile Money";
                            errMsg.setText(null);
                            dialog.show();
                            // The amount sent is orderRequest.totalAmount as text, not
                            // amountToPay. The dialog stays open until the task dismisses it.
                            new CallAPI(orderRequest.totalAmount + "", orderRequest.mobileMoneyPhone, DeliveryCheckout.this, errMsg).execute();
                        }
                        else {
                            phoneNumber.setError("Phone is required");
                        }
                    }
                });
            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> userProfiles) {
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> userProfiles) {

            }

            @Override
            public void onProfileFail(String reason, boolean needs_location) {
                Toast.makeText(DeliveryCheckout.this, reason, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onContactDeleted(Profile deletedContact, String errMsg) {

            }
        };
    }

    /**
     * Shared end point of every payment choice: the caller gets the same order object, with
     * paymentMethod set, under ORDER_REQUEST.
     */
    private void finishActivity(){
        Intent intent = new Intent();
        intent.putExtra(Constants.ORDER_REQUEST, orderRequest);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful top-up triggers a reload. The fresh profile reruns onProfileReady,
        // which recomputes the fee and rebinds the wallet and mobile money buttons.
        if(requestCode == com.solrino.modules.constants.Constants.YB_REQUEST_TOPUP && resultCode == RESULT_OK){
            try {
                Profile.LoadUserProfile(userProfileListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * An inner class, so it can reach the enclosing screen's dialog, runOnUiThread and
     * finishActivity. It takes no execute arguments, and its String result is not used.
     */
    public class CallAPI extends AsyncTask<String, String, String> {

        private String post_url = com.solrino.modules.constants.Constants.WEB_SERVICES + "/payments/mobile-money";
        /**
         * Field initializers run when the task is created, so the credentials come from the
         * settings loaded at that moment. The mobile money button that creates the task is wired
         * only after the settings load.
         */
        private String client_id = settingsModule.client_id;
        private String secret = settingsModule.secret;
        private String transaction_action = "mmdeposit";
        private String transaction_amount = "";
        private String transaction_phone = "";
        private String currency = "UGX";
        /**
         * A fixed prefix followed by the current time in milliseconds, so each task gets its own
         * reference.
         */
        private String reference = "256"+System.currentTimeMillis();
        private TextView errMsg;
        Context context;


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
        protected String doInBackground(String... args) {
            try {
                // The phone number is user input, so it is quoted as a JSON string
                String urlParameters = "{\"username\": \""+client_id+"\",\"password\": \""+secret+"\",\"action\": \""+ transaction_action +"\",\"amount\": \""+transaction_amount+"\",\"currency\": \""+currency+"\",\"phone\": "+JSONObject.quote(transaction_phone)+",\"reference\": \""+ reference +"\",\"reason\": \"Payment\"}";

                URL url = new URL (post_url);
                // The connection is wrapped by Firebase Performance so that library records the
                // request.
                HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");

                // Send post request
                con.setDoOutput(true);
                OutputStream wr = con.getOutputStream();
                wr.write(urlParameters.getBytes());
                wr.flush();
                wr.close();

                // getResponseCode sends the body and waits for the reply. For an HTTP error
                // status, getInputStream below throws, which ends in the catch and shows
                // Transaction Failed.
                int responseCode = con.getResponseCode();
                System.out.println("POST Response Code : " + responseCode);
                System.out.println("POST Response Message : " + con.getResponseMessage());


                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = rd.readLine()) != null) {
                    response.append(inputLine);
                }
                rd.close();

                JSONObject js = new JSONObject(String.valueOf(response));

                // The success field is compared as text: "0" shows the service's errormsg, and "1"
                // completes the payment. Any other value returns without touching the screen.
                if (js.get("success").toString().equals("0")){
                    Log.e("FAILED: ", js.get("errormsg").toString());

                    // Views may be changed only on the UI thread, so the message and the dialog
                    // are handled inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                errMsg.setText(js.get("errormsg").toString());
                                dialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialog.dismiss();
                            }
                        }
                    });

                    return "";
                }else if (js.get("success").toString().equals("1")){
                    Log.e("WORKED: ", response.toString());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            errMsg.setText("Transaction Complete");
                            // Returns the order, with paymentMethod "Mobile Money", to the caller.
                            finishActivity();

                        }
                    });

                    dialog.dismiss();
                }


            } catch (Exception e) {
                Log.e(TAG, "Error: "+e);
                runOnUiThread(new Runnable() {
                    public void run() {
                        errMsg.setText("Transaction Failed");
                        dialog.dismiss();
                    }
                });
            }
            return "";
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
        }
    }
}
