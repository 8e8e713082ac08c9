/*
 * Shows the system pricing, currency and contact settings and lets a signed-in user edit each one
 * through a single shared input dialog. onCreateView binds the rows and value labels, builds the
 * dialog and creates one PaymentsListener; onResume then checks the Firebase user and either
 * prompts for login or asks Settings.ReadSystemPayments to load data into that listener. Each
 * onPaymentsReady call fills the labels and wires every row so that a click records the setting
 * key in editSubject and opens the dialog prefilled. Submitting passes the text to
 * ApplySettingsChanges, which sends it to Settings.UpdatePayments as a string, boolean or int;
 * onPaymentsUpdated then reads the settings again so the screen shows the stored values.
 */
package com.fentevik.soko.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.PaymentsListener;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.LoginActivity;

/**
 * Needs a host activity whose layout has a view with id nav_host_fragment, because onCreateView
 * looks up the NavController there before anything else is bound.
 */
public class AdvancedSettings extends Fragment {
    private static final String TAG = "AdvancedSettings";
    /**
     * Clickable rows, one per setting. They get click listeners only inside onPaymentsReady, so
     * tapping a row before the first successful read does nothing.
     */
    private RelativeLayout editCostPerKilometreBike, editCostPerKilometreMiniTrack,
            editCostPerKilometreTrack,
            editMinimumBikePrice, editMinimumMiniTruckPrice, editMinimumTruckPrice,
            editCostPerMinuteBike, editCostPerMinuteMiniTrack, editCostPerMinuteTrack,
            editCurrency, editDollarCost, editGroceryDeliveryMethod,
            editCompanyPhone, editCompanyEmail, editCompanyAddress, editWhatsappNumber,
            editDiscountBadge, editIsRunningDiscount;
    /**
     * Value labels, refilled on every onPaymentsReady call. Monetary values are shown with the
     * currency and a space in front, so a currency of "USD" and a price of 50 display as "USD 50".
     */
    private TextView costPerKilometreBike, costPerKilometreMiniTrack,
            costPerKilometreTrack,
            minimumBikePrice, minimumMiniTruckPrice, minimumTruckPrice,
            costPerMinuteBike, costPerMinuteMiniTrack, costPerMinuteTrack,
            currency, dollarCost, groceryDeliveryMethod,
            companyPhone, companyEmail, companyAddress, whatsappNumber,
            discountBadge, isRunningDiscount;
    /**
     * Both auth fields are fetched again on every onResume rather than once, so a user who signs
     * in from the login prompt is seen when the fragment resumes.
     */
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private NavController navController;
    /**
     * Used only to build the login prompt in onResume; the settings dialog is built separately in
     * onCreateView.
     */
    private AlertDialog.Builder builder;

    /**
     * One listener serves both the initial read and every update. It is created in onCreateView,
     * which the fragment lifecycle runs before onResume passes it to ReadSystemPayments.
     */
    private PaymentsListener paymentsListener;
    /**
     * Holds the latest snapshot from onPaymentsReady. The row click handlers read the mSettings
     * parameter captured in their own closure, not this field.
     */
    private Settings settings;
    /**
     * Which setting the shared dialog is editing. Each row click sets it before showing the
     * dialog, and ApplySettingsChanges branches on it. It stays null until a row is clicked.
     */
    private String editSubject;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
        // Resolved from the activity rather than from this fragment's view. It is used only by the
        // No button of the login prompt.
        navController = Navigation.findNavController(this.getActivity(), R.id.nav_host_fragment);

        // Initialise the views
        editCostPerKilometreBike = root.findViewById(R.id.editCostPerKilometreBike);
        editCostPerKilometreMiniTrack = root.findViewById(R.id.editCostPerKilometreMiniTrack);
        editCostPerKilometreTrack = root.findViewById(R.id.editCostPerKilometreTrack);
        editCostPerMinuteBike = root.findViewById(R.id.editCostPerMinuteBike);
        editCostPerMinuteMiniTrack = root.findViewById(R.id.editCostPerMinuteMiniTrack);
        editCostPerMinuteTrack = root.findViewById(R.id.editCostPerMinuteTrack);
        editCurrency = root.findViewById(R.id.editCurrency);
        editDollarCost = root.findViewById(R.id.editDollarCost);
        editGroceryDeliveryMethod = root.findViewById(R.id.editGroceryDeliveryMethod);
        editCompanyPhone = root.findViewById(R.id.editCompanyPhone);
        editCompanyEmail = root.findViewById(R.id.editCompanyEmail);
        editCompanyAddress = root.findViewById(R.id.editCompanyAddress);
        editWhatsappNumber = root.findViewById(R.id.editWhatsappNumber);
        editDiscountBadge = root.findViewById(R.id.editDiscountBadge);
        editIsRunningDiscount = root.findViewById(R.id.editIsRunningDiscount);
        editMinimumBikePrice = root.findViewById(R.id.editMinimumBikePrice);
        editMinimumMiniTruckPrice = root.findViewById(R.id.editMinimumMiniTruckPrice);
        editMinimumTruckPrice = root.findViewById(R.id.editMinimumTruckPrice);

        costPerMinuteBike = root.findViewById(R.id.costPerMinuteBike);
        costPerKilometreBike = root.findViewById(R.id.costPerKilometreBike);
        costPerMinuteMiniTrack = root.findViewById(R.id.costPerMinuteMiniTrack);
        costPerKilometreMiniTrack = root.findViewById(R.id.costPerKilometreMiniTrack);
        costPerMinuteTrack = root.findViewById(R.id.costPerMinuteTrack);
        costPerKilometreTrack = root.findViewById(R.id.costPerKilometreTrack);
        currency = root.findViewById(R.id.currency);
        dollarCost = root.findViewById(R.id.dollarCost);
        groceryDeliveryMethod = root.findViewById(R.id.groceryDeliveryMethod);
        discountBadge = root.findViewById(R.id.discountBadge);
        isRunningDiscount = root.findViewById(R.id.isRunningDiscount);
        companyPhone = root.findViewById(R.id.companyPhone);
        companyEmail = root.findViewById(R.id.companyEmail);
        companyAddress = root.findViewById(R.id.companyAddress);
        whatsappNumber = root.findViewById(R.id.whatsappNumber);
        minimumBikePrice = root.findViewById(R.id.minimumBikePrice);
        minimumMiniTruckPrice = root.findViewById(R.id.minimumMiniTruckPrice);
        minimumTruckPrice = root.findViewById(R.id.minimumTruckPrice);

        // A single dialog is reused for all eighteen settings. Each row click overwrites its
        // label, hint and text before showing it, so nothing from a previous edit carries over.
        final AlertDialog dialogBuilder = new AlertDialog.Builder(getContext()).create();
        // The shared views below are captured as finals by the submit handler and by every row
        // listener, so all of them write into the same EditText and label.
        final View dialogView = getLayoutInflater().inflate(R.layout.input_dialog, null);
        final EditText editText = dialogView.findViewById(R.id.edt_comment);
        final TextView textView = dialogView.findViewById(R.id.textView);
        final Button buttonSubmit = dialogView.findViewById(R.id.buttonSubmit);
        Button buttonCancel = dialogView.findViewById(R.id.buttonCancel);
        //Set OnClickListeners
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogBuilder.dismiss();
            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the empty string is rejected here. Whitespace-only or non-numeric text
                // still reaches ApplySettingsChanges, which decides by editSubject how to parse
                // it.
                if (!editText.getText().toString().isEmpty()) {
                    ApplySettingsChanges(editText.getText().toString());
                    // The dialog closes even when ApplySettingsChanges rejected the input, so the
                    // user must reopen the row to retry.
                    dialogBuilder.dismiss();
                } else {
                    // The dialog stays open with the error shown, so the user can type a value and
                    // submit again.
                    editText.setError("Required");
                }
            }
        });
        dialogBuilder.setView(dialogView);

        // The callbacks arrive from Settings. Updates lead to a fresh read, and every read ends in
        // onPaymentsReady or onPaymentsFailed.
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsUpdated(String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // Rereading after a successful update makes onPaymentsReady run again. The labels
                // then show the stored value, and the row listeners are replaced with ones that
                // capture the new snapshot.
                Settings.ReadSystemPayments(paymentsListener);
            }

            @Override
            public void onPaymentsReady(final Settings mSettings, boolean isReady) {
                // Any exception while filling labels or wiring rows is printed and swallowed.
                // Labels and listeners set before the failing line keep their new state, and later
                // ones keep their old state.
                try {
                    settings = mSettings;

                    costPerMinuteBike.setText(mSettings.currency + " " + mSettings.costPerMinuteBike);
                    costPerKilometreBike.setText(mSettings.currency + " " + mSettings.costPerKilometreBike);
                    costPerMinuteMiniTrack.setText(mSettings.currency + " " + mSettings.costPerMinuteMiniTrack);
                    costPerKilometreMiniTrack.setText(mSettings.currency + " " + mSettings.costPerKilometreMiniTrack);
                    costPerMinuteTrack.setText(mSettings.currency + " " + mSettings.costPerMinuteTrack);
                    costPerKilometreTrack.setText(mSettings.currency + " " + mSettings.costPerKilometreTrack);
                    minimumBikePrice.setText(mSettings.currency + " " + mSettings.minimumBikePrice);
                    minimumMiniTruckPrice.setText(mSettings.currency + " " + mSettings.minimumMiniTruckPrice);
                    minimumTruckPrice.setText(mSettings.currency + " " + mSettings.minimumTruckPrice);
                    // Concatenating with "" turns the field into a string; a null field shows as
                    // the text "null".
                    currency.setText("" + mSettings.currency);
                    dollarCost.setText(mSettings.currency + " " + mSettings.dollarCost);
                    groceryDeliveryMethod.setText("" + mSettings.groceryDeliveryMethod);
                    discountBadge.setText(mSettings.currency + " " + mSettings.discountBadge);
                    isRunningDiscount.setText("" + mSettings.isRunningDiscount);
                    companyPhone.setText("" + mSettings.companyPhone);
                    companyEmail.setText(mSettings.companyEmail + " ");
                    companyAddress.setText("" + mSettings.companyAddress);
                    whatsappNumber.setText("" + mSettings.whatsappNumber);

                    // Every row listener follows this pattern. The editSubject string is the key
                    // later passed to UpdatePayments, so it must match the field name the settings
                    // store uses and the names ApplySettingsChanges tests.
                    editMinimumBikePrice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "minimumBikePrice";
                            textView.setText(R.string.minimumBikePrice);
                            editText.setHint(R.string.edit_amount_hint);
                            // Prefills the value from the snapshot captured when this listener was
                            // wired. Because each read rewires the rows, this is the value from
                            // the most recent successful read.
                            editText.setText("" + mSettings.minimumBikePrice);
                            dialogBuilder.show();
                        }
                    });

                    editMinimumMiniTruckPrice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "minimumMiniTruckPrice";
                            textView.setText(R.string.minimumMiniTruckPrice);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.minimumMiniTruckPrice);
                            dialogBuilder.show();
                        }
                    });

                    editMinimumTruckPrice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "minimumTruckPrice";
                            textView.setText(R.string.minimumTruckPrice);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.minimumTruckPrice);
                            dialogBuilder.show();
                        }
                    });

                    // The cost-per-kilometre and cost-per-minute rows for each vehicle fall
                    // through to the integer branch of ApplySettingsChanges, so decimal prices
                    // such as 12.5 are rejected there.
                    editCostPerKilometreBike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "costPerKilometreBike";
                            textView.setText(R.string.costPerKilometreBike);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.costPerKilometreBike);
                            dialogBuilder.show();
                        }
                    });

                    editCostPerKilometreMiniTrack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "costPerKilometreMiniTrack";
                            textView.setText(R.string.costPerKilometreMiniTrack);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.costPerKilometreMiniTrack);
                            dialogBuilder.show();
                        }
                    });

                    editCostPerKilometreTrack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "costPerKilometreTrack";
                            textView.setText(R.string.costPerKilometreTrack);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.costPerKilometreTrack);
                            dialogBuilder.show();
                        }
                    });

                    editCostPerMinuteBike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "costPerMinuteBike";
                            textView.setText(R.string.costPerMinuteBike);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.costPerMinuteBike);
                            dialogBuilder.show();
                        }
                    });

                    editCostPerMinuteMiniTrack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "costPerMinuteMiniTrack";
                            textView.setText(R.string.costPerMinuteMiniTrack);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.costPerMinuteMiniTrack);
                            dialogBuilder.show();
                        }
                    });

                    editCostPerMinuteTrack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "costPerMinuteTrack";
                            textView.setText(R.string.costPerMinuteTrack);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.costPerMinuteTrack);
                            dialogBuilder.show();
                        }
                    });

                    // Currency is one of the six keys stored as plain text, and it also prefixes
                    // most monetary labels after the next read.
                    editCurrency.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "currency";
                            textView.setText(R.string.currency);
                            editText.setHint(R.string.currency_hint);
                            editText.setText("" + mSettings.currency);
                            dialogBuilder.show();
                        }
                    });

                    editDollarCost.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stored as an integer like the prices, even though it is shown with
                            // the currency prefix.
                            editSubject = "dollarCost";
                            textView.setText(R.string.dollarCost);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.dollarCost);
                            dialogBuilder.show();
                        }
                    });

                    editGroceryDeliveryMethod.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Free text: ApplySettingsChanges passes it through unchanged, and the
                            // hint is the only guidance on accepted values.
                            editSubject = "groceryDeliveryMethod";
                            textView.setText(R.string.groceryDeliveryMethod);
                            editText.setHint(R.string.groceryDeliveryMethod_hint);
                            editText.setText("" + mSettings.groceryDeliveryMethod);
                            dialogBuilder.show();
                        }
                    });

                    editCompanyPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "companyPhone";
                            textView.setText(R.string.companyPhone);
                            editText.setHint(R.string.edit_your_phone_hint);
                            editText.setText("" + mSettings.companyPhone);
                            dialogBuilder.show();
                        }
                    });

                    // Stored as text with no format check, so any non-empty string is sent to
                    // UpdatePayments.
                    editCompanyEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "companyEmail";
                            textView.setText(R.string.companyEmail);
                            editText.setHint(R.string.edit_your_email_hint);
                            editText.setText("" + mSettings.companyEmail);
                            dialogBuilder.show();
                        }
                    });

                    editCompanyAddress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "companyAddress";
                            textView.setText(R.string.companyAddress);
                            editText.setHint(R.string.edit_your_church_hint);
                            editText.setText("" + mSettings.companyAddress);
                            dialogBuilder.show();
                        }
                    });

                    editWhatsappNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSubject = "whatsappNumber";
                            textView.setText(R.string.whatsappNumber);
                            editText.setHint(R.string.edit_your_phone_hint);
                            editText.setText("" + mSettings.whatsappNumber);
                            dialogBuilder.show();
                        }
                    });

                    editDiscountBadge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The badge value goes through the integer branch, so it must be a
                            // whole number.
                            editSubject = "discountBadge";
                            textView.setText(R.string.discountBadge);
                            editText.setHint(R.string.edit_amount_hint);
                            editText.setText("" + mSettings.discountBadge);
                            dialogBuilder.show();
                        }
                    });

                    editIsRunningDiscount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This key is the only one parsed as a boolean, and its prefill is the
                            // text "true" or "false".
                            editSubject = "isRunningDiscount";
                            textView.setText(R.string.isRunningDiscount);
                            editText.setHint(R.string.isRunningDiscount_hint);
                            editText.setText("" + mSettings.isRunningDiscount);
                            dialogBuilder.show();
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onPaymentsFailed(String message, boolean isReady) {
                // A failed read or update is only logged. The labels keep their last values, and
                // the user sees no message.
                Log.e(TAG, message);
            }
        };

        return root;
    }

    /**
     * Requires editSubject to have been set by a row click; every path to the submit button goes
     * through one. It picks one of three UpdatePayments overloads by key and turns any parse or
     * call exception into an "Invalid Input" toast.
     */
    private void ApplySettingsChanges(String value) {
        try {
            // Text settings are stored as-is, the discount flag as a boolean, the rest as integers
            int intValue;
            // These six keys are sent as the raw text, so, for example, a trailing space in an
            // email is kept.
            if (editSubject.equals("currency") ||
                    editSubject.equals("groceryDeliveryMethod") ||
                    editSubject.equals("companyPhone") ||
                    editSubject.equals("companyEmail") ||
                    editSubject.equals("companyAddress") ||
                    editSubject.equals("whatsappNumber")) {
                Settings.UpdatePayments(editSubject, value, paymentsListener);
            } else if(editSubject.equals("isRunningDiscount")){
                // parseBoolean never throws: "TRUE" or "true" gives true, while "yes", "1" or any
                // other text gives false and is saved as false.
                boolean bool = Boolean.parseBoolean(value);
                Settings.UpdatePayments(editSubject, bool, paymentsListener);
            } else{
                // Throws NumberFormatException for "12.5", "abc", " 40" with a space, or any value
                // above 2147483647, which sends control to the catch block below instead of
                // UpdatePayments.
                intValue = Integer.parseInt(value);
                Settings.UpdatePayments(editSubject, intValue, paymentsListener);
            }
        } catch (Exception err) {
            err.printStackTrace();
            // Logs which key failed, so a rejected value can be traced to its row.
            Log.e(TAG, editSubject);
            // A value that doesn't parse ends here with a toast; a failed update reaches
            // onPaymentsFailed. The stored setting is left unchanged either way.
            Toast.makeText(getContext(), "Invalid Input", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            // Built fresh each time no user is found. It is made non-cancelable below, so the user
            // must choose Yes or No.
            builder = new AlertDialog.Builder(getContext());
            //Setting message manually and performing action on button click
            builder.setMessage(R.string.dialog_message).setTitle(R.string.dialog_title)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //  Action for 'Yes' Button
                            startActivity(new Intent(getContext(), LoginActivity.class));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //  Action for 'NO' Button
                            dialog.cancel();
                            // Leaves this screen for the glossary destination, so an unsigned user
                            // never reaches the settings load.
                            navController.navigate(R.id.navigation_glossary);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Only signed-in users trigger the read. Its result reaches the screen through
            // onPaymentsReady, which also enables the rows for editing.
            Settings.ReadSystemPayments(paymentsListener);

        }
    }
}
