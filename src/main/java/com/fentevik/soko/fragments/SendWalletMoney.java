/*
 * Form for asking to send wallet money to another user. The recipient is picked in PickUserContact
 * and comes back as a serialized Profile in onActivityResult. The send button checks recipient,
 * amount and notes together, then builds a TransactionRequest and hands it to
 * AddUserTransactionRequest. After that it resets the form and the recipient. On every resume, a
 * missing Firebase user brings up a non-cancelable dialog offering the login screen or the home
 * destination.
 */
package com.fentevik.soko.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Profile;
import com.solrino.modules.TransactionRequest;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.activities.PickUserContact;

public class SendWalletMoney extends Fragment {
    private NavController navController;
    TextView editContact;
    EditText amountToSend;
    EditText additionalNotes;
    Button requestToSendMoney;
    /**
     * Starts as a new Profile, is replaced by each picked contact and is set to null after each
     * send.
     */
    Profile profile = new Profile();
    /**
     * Matched in onActivityResult to recognise the contact picker's result.
     */
    int REQUEST_CONTACT = 1;
    private FirebaseUser currentUser;
    private FirebaseAuth mAuth;
    AlertDialog.Builder builder ;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_send_wallet_money, container, false);

        editContact = view.findViewById(R.id.editContact);
        amountToSend = view.findViewById(R.id.amountToSend);
        additionalNotes = view.findViewById(R.id.additionalNotes);
        requestToSendMoney = view.findViewById(R.id.requestToSendMoney);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        editContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pick the recipient contact; the result arrives in onActivityResult
                Intent pickContact = new Intent(getActivity(), PickUserContact.class);
                startActivityForResult(pickContact,REQUEST_CONTACT);
            }
        });

        requestToSendMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = null;
                // Every check runs even after one fails, so all invalid fields show their errors
                // at once.
                boolean pass = true;

                try{
                    // After a send, profile is null, so this throws. The catch turns that into a
                    // null address, and the user sees "Pick Contact" until a new contact is
                    // picked.
                    address = profile.getId();
                }catch (Exception e){
                    address = null;
                }
                if (address == null){
                    editContact.setError("Pick Contact");
                    pass =false;
                }
                if (amountToSend.getText().toString().isEmpty()){
                    amountToSend.setError("Amount Required");
                    pass =false;
                } else {
                    try {
                        // Parsed only to validate here. "12.5" passes and "abc" sets "Invalid
                        // Amount"; "1e3" also passes, as 1000.0.
                        Double.parseDouble(amountToSend.getText().toString());
                    } catch (NumberFormatException e) {
                        amountToSend.setError("Invalid Amount");
                        pass =false;
                    }
                }

                if (additionalNotes.getText().toString().isEmpty()){
                    additionalNotes.setError("Additional Notes Required");
                    pass =false;
                }

                if (pass){
                  TransactionRequest request = new TransactionRequest();
                  request.additionalText = additionalNotes.getText().toString();
                  request.profileTo = profile;
                  // The amount text goes through Double.parseDouble, so "250" becomes 250.0. Text
                  // it cannot parse, such as ".", was refused above.
                  request.amount = Double.parseDouble(amountToSend.getText().toString());

                  // The fields are cleared as soon as this call returns.
                  TransactionRequest.AddUserTransactionRequest(request, getContext());
                    // The recipient is cleared with the fields, so the next send needs a new pick.
                    profile = null;
                    editContact.setText("");
                    amountToSend.setText("");
                    additionalNotes.setText("");
                }

            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the contact request sets profile. It reads the "profile"
        // extra, and that profile's username labels the contact field. Every other reply goes to
        // the superclass.
        if(requestCode == REQUEST_CONTACT){
            if (resultCode == Activity.RESULT_OK){
                profile = (Profile) data.getSerializableExtra("profile");
                editContact.setText(profile.getUsername());
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }

        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume, so coming back from LoginActivity checks again. Without a
        // signed-in user, "Yes" opens LoginActivity and "No" navigates to navigation_home.
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        if (currentUser == null){
            builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.dialog_message)
                    .setTitle(R.string.dialog_title)
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                 startActivity(new Intent(getContext(), LoginActivity.class));
                                }
                            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                             navController.navigate(R.id.navigation_home);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
