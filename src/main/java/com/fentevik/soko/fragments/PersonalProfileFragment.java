/*
 * Shows the signed-in user's profile screen, lets the user edit single profile fields and the
 * photo, and lists the pages their access level opens. Loading is a chain of callbacks that
 * restarts on each resume. Payment settings arrive first, then the profile, and the profile starts
 * the basket count and the role lookup. The role lookup builds the role rows and, for levels 2 and
 * 3, starts the order-request count. One shared input dialog serves every editable row: the tapped
 * row sets editSubject, which ApplyProfileChanges uses as the database child to write under the
 * user's profile node. Each successful field write and each stored photo reloads the profile, so
 * the same callbacks redraw the screen.
 */
package com.fentevik.soko.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.solrino.delivery.activities.WalletActivity;
import com.solrino.modules.AccessLevels;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.AccessLevelsListener;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserBasketItemsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.MainActivity;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class PersonalProfileFragment extends Fragment {
    private static final String TAG = "PersonalProfileFragment";

    /**
     * Latest loaded profile. Its id picks the database node that ApplyProfileChanges writes, and
     * its level picks which order requests are counted.
     */
    Profile mProfile;
    /**
     * Payment settings kept by onPaymentsReady. Only their currency is read here, as the prefix of
     * the minimum delivery fee. They are stored before the profile is requested, so onProfileReady
     * finds them filled.
     */
    Settings settings;
    AlertDialog.Builder builder;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    TextView cartCountTextView;
    private RelativeLayout editName, editPhone, editEmail, editAddress, editDOB,editMinimumDeliveryFee, my_publications;
    private TextView username, userPhone, email, address, dateOfBirth,minimumDeliveryFee;
    LinearLayout publicationsBooks,deliveryFeeContainer;
    /**
     * Progress dialog for the photo upload. The upload callbacks dismiss it, and onDestroyView
     * dismisses it as well.
     */
    public ProgressDialog dialog;
    private ImageView profile_image;
    private TextView profile_name, profile_email;
    private NavController navController;
    /**
     * Basket badge inside the toolbar menu. It exists only after onCreateOptionsMenu has run, so a
     * basket count that arrives earlier meets null and is dropped in the listener's catch.
     */
    public TextView carTextView;
    private Uri filePath;
    /**
     * Request code that ties the image chooser result back to onActivityResult. It is static and
     * not final, so all instances share one value.
     */
    private static int PICK_COVER_IMAGE = 100;
    private DatabaseReference mDatabase;
    UserBasketItemsListener userBasketItemsListener;
    UserProfileListener userProfileListener;
    AccessLevelsListener accessLevelsListener;
    OrdersRequestsListener systemOrdersRequestsListener;
    /**
     * Badge of the system_orders or delivery_request role row, picked while DisplayUserRoles
     * builds the rows. The order-request count writes here as well as to the header badge.
     */
    TextView systemOrdersCartCountTextView;
    /**
     * Name of the profile child that the open edit dialog will write, set by the row that opened
     * it. A submit writes under whichever name was set last.
     */
    private String editSubject;
    /**
     * Static, so one bottom sheet behavior is shared by all instances, and each onCreateView
     * replaces it with the one from its own layout.
     */
    public static BottomSheetBehavior behavior;
    /**
     * Reused for every chooser launch; the photo tap sets its type and action again before each
     * use.
     */
    final Intent intent = new Intent();
    PaymentsListener paymentsListener;
    /**
     * Last picked photo, kept after it is shown and handed to the upload.
     */
    Bitmap converImageBitmap = null;

    /**
     * Finds the views and wires the toolbar, bottom sheet, edit dialog and row taps. It also
     * builds every listener of the load chain, but nothing is loaded here, because onResume starts
     * the chain. The listeners reach one another through fields, so all of them are assigned
     * before onResume can use them.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_personal_profile, container, false);
        editName = v.findViewById(R.id.editName);
        editPhone = v.findViewById(R.id.editPhone);
        editEmail = v.findViewById(R.id.editEmail);
        editAddress = v.findViewById(R.id.editAddress);
        editDOB = v.findViewById(R.id.editDOB);
        editMinimumDeliveryFee=v.findViewById(R.id.editMinimumDeliveryFee);
        my_publications = v.findViewById(R.id.my_publications);

        cartCountTextView = v.findViewById(R.id.cartCountTextView);
        username = v.findViewById(R.id.username);
        userPhone = v.findViewById(R.id.userPhone);
        email = v.findViewById(R.id.email);
        address = v.findViewById(R.id.address);
        dateOfBirth = v.findViewById(R.id.dateOfBirth);
        publicationsBooks = v.findViewById(R.id.publicationsBooks);
        minimumDeliveryFee = v.findViewById(R.id.minimumDeliveryFee);
        deliveryFeeContainer = v.findViewById(R.id.deliveryFeeContainer);

        profile_image = v.findViewById(R.id.profile_image);
        profile_name = v.findViewById(R.id.profile_name);
        profile_email = v.findViewById(R.id.profile_email);

        // Root reference of the realtime database; ApplyProfileChanges writes profile fields
        // relative to it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Find the toolbar view inside the fragment layout
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        // Taps on the toolbar's navigation icon are caught and do nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        // Sets the Toolbar to act as the ActionBar for the host activity.
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        // Lets the fragment add the basket item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Navigation setup.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        behavior = BottomSheetBehavior.from(v.findViewById(R.id.design_bottom_sheet));
        // The sheet of role rows starts collapsed and is opened from the publications row; its
        // callback ignores state changes and slides.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {}

            @Override
            public void onSlide(@NonNull View view, float v) {}
        });
        // Receives order requests for level 2 and 3 users. Only the ready callback acts, showing
        // the map's size on two badges: for example, three requests set both badges to 3.
        systemOrdersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onInsertionSuccess(String message, boolean status) {

            }

            @Override
            public void onFailure(String message, boolean status) {

            }

            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> systemOrders, boolean status) {
                try {
                    // An empty map hides both badges. If no row for system_orders or
                    // delivery_request was built, systemOrdersCartCountTextView is null. Then only
                    // the header badge is set before the catch.
                    if (systemOrders.size() > 0) {
                        cartCountTextView.setText(""+systemOrders.size());
                        cartCountTextView.setVisibility(View.VISIBLE);
                        systemOrdersCartCountTextView.setText(""+systemOrders.size());
                        systemOrdersCartCountTextView.setVisibility(View.VISIBLE);
                    } else {
                        cartCountTextView.setVisibility(View.GONE);
                        systemOrdersCartCountTextView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Not cancelable, so during an upload the user waits until a callback dismisses it.
        dialog = new ProgressDialog(this.getContext());
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        // One edit dialog, built once, serves all editable rows. Each row retitles it and refills
        // the field before showing it.
        final AlertDialog dialogBuilder = new AlertDialog.Builder(getContext()).create();
        LayoutInflater info = this.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = info.inflate(R.layout.input_dialog, null);
        final EditText editText = dialogView.findViewById(R.id.edt_comment);
        final TextView textView = dialogView.findViewById(R.id.textView);
        final Button buttonSubmit = dialogView.findViewById(R.id.buttonSubmit);
        Button buttonCancel = dialogView.findViewById(R.id.buttonCancel);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogBuilder.dismiss();
            }
        });
        // Empty input is refused with an error on the field, and the dialog stays open. Any other
        // text, including only spaces, is passed on, and the dialog closes without waiting for the
        // write.
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!editText.getText().toString().isEmpty()) {
                    ApplyProfileChanges(editText.getText().toString());
                    dialogBuilder.dismiss();
                } else {
                    editText.setError("Required");
                }
            }
        });

        dialogBuilder.setView(dialogView);
        // The row handlers need mProfile, which is set only in onProfileReady; until then a tap
        // does nothing.
        editName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mProfile == null) return;
                // The subject strings set in these handlers are the profile child names that
                // ApplyProfileChanges writes.
                editSubject = "username";
                textView.setText(R.string.edit_your_name);
                editText.setHint(R.string.edit_your_name_hint);
                editText.setText(mProfile.getUsername());
                dialogBuilder.show();
            }
        });
        editPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mProfile == null) return;
                editSubject = "userPhone";
                textView.setText(R.string.edit_your_phone);
                editText.setHint(R.string.edit_your_phone_hint);
                editText.setText(mProfile.getUserPhone());
                dialogBuilder.show();
            }
        });

        editEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mProfile == null) return;
                editSubject = "email";
                textView.setText(R.string.edit_your_email);
                editText.setHint(R.string.edit_your_email_hint);
                editText.setText(mProfile.getEmail());
                dialogBuilder.show();
            }
        });

        editAddress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is shown before its text is filled.
                if (mProfile == null) return;
                try {
                    editSubject = "address";
                    textView.setText(R.string.edit_your_address);
                    editText.setHint(R.string.edit_your_address_hint);
                    dialogBuilder.show();
                    editText.setText(mProfile.getAddress());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        editDOB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mProfile == null) return;
                try {
                    editSubject = "dateOfBirth";
                    textView.setText(R.string.edit_your_dob);
                    editText.setHint(R.string.edit_your_dob_hint);
                    dialogBuilder.show();
                    editText.setText(mProfile.getDateOfBirth());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        editMinimumDeliveryFee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mProfile == null) return;
                try {
                    // This subject makes ApplyProfileChanges parse the input as an integer; the
                    // current amount is shown as text by joining it with an empty string.
                    editSubject = "minimumDeliveryAmount";
                    textView.setText(R.string.edit_your_min_amount);
                    editText.setHint(R.string.edit_amount_hint);
                    dialogBuilder.show();
                    editText.setText(mProfile.minimumDeliveryAmount+"");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        my_publications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the sheet holding the role rows built by DisplayUserRoles.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        profile_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for any image type through a chooser; the result comes back to
                // onActivityResult under PICK_COVER_IMAGE.
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select an Image"), PICK_COVER_IMAGE);
            }
        });
        // Runs once the roles for the profile's level arrive. The level is compared as a double:
        // 2.0 counts all order requests, 3.0 counts only those assigned to this user, and any
        // other level starts no count. The rows are built after the count request is started.
        accessLevelsListener = new AccessLevelsListener() {
            @Override
            public void onAccessLevelsReady(ArrayList<AccessLevels> items) {
                try {
                    if(mProfile.level==2.0){
                        OrderRequest.loadAllOrderRequests(systemOrdersRequestsListener);
                    }
                    else if(mProfile.level==3.0){
                        OrderRequest.loadMyAssignedDeliveryRequests(systemOrdersRequestsListener);
                    }
                    DisplayUserRoles(items);
                } catch (Exception ex) {
                    Log.e("TAG", ex.getMessage());
                }
            }
            @Override
            public void onAccessLevelsFail(String messagr) { }
        };
        // Shows the basket size on the toolbar badge and hides the badge when the map is empty. A
        // failed load shows its message as a toast.
        userBasketItemsListener = new UserBasketItemsListener() {
            @Override
            public void onUserBasketItemsReady(HashMap<String, Product> items, boolean status) {
                try {
                    if (items.size() < 1) {
                        carTextView.setVisibility(View.GONE);
                    } else {
                        carTextView.setText("" + items.size());
                        carTextView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onUserBasketItemsFail(String message, boolean status) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        // Main step of the load chain. It stores the profile, starts the basket count, fills every
        // text and the photo, then asks for the roles of the profile's level cast to int. An
        // exception at any step is logged, and the later steps are skipped.
        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean isReady) {
                try {
                    mProfile = profile;
                    Product.loadBasketItems(userBasketItemsListener);
                    username.setText(profile.getUsername());
                    userPhone.setText(profile.getUserPhone());
                    email.setText(profile.getEmail());
                    address.setText(profile.getAddress());
                    dateOfBirth.setText(profile.getDateOfBirth());
                    // The delivery fee row is made visible only for level 3; other levels leave it
                    // as the layout set it.
                    if(profile.level==3.0)
                        deliveryFeeContainer.setVisibility(View.VISIBLE);
                    // Currency and amount are joined with no separator, so the text is the
                    // currency string followed directly by the amount.
                    minimumDeliveryFee.setText(settings.currency + profile.minimumDeliveryAmount);
                    Constants.DisplayImage(getContext(),profile.getPhotoUrl(),profile_image);
                    profile_name.setText(profile.getUsername());
                    profile_email.setText(profile.getEmail());
                    AccessLevels.GetUserRoles((int) profile.getLevel(), accessLevelsListener);
                } catch (Exception ex) {
                    Log.e("TAG", ex.getMessage());
                }
            }
            @Override
            public void onProfileFail(String status, boolean error) {}
            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {}
            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {
            }
            public void onContactDeleted(Profile profile, String message) {

            }
        };
        // First link of the load chain: when settings arrive they are kept for the currency, then
        // the profile is requested. A failure is only logged, and in that case the profile is not
        // requested.
        paymentsListener=new PaymentsListener() {
            @Override
            public void onPaymentsFailed(String message, boolean status) {
                Log.e(TAG,message);
            }
            @Override
            public void onPaymentsUpdated(String message) {

            }

            @Override
            public void onPaymentsReady(Settings results, boolean success) {
                try
                {
                    settings=results;
                    Profile.LoadUserProfile(userProfileListener);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
        return v;
    }

    /**
     * Accepts only a successful chooser result that carries a URI. It decodes the picked image,
     * shows it at once, then uploads it. If decoding fails, the error is printed and nothing is
     * uploaded.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_COVER_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                converImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                profile_image.setImageBitmap(converImageBitmap);
                UploadCoverImage(converImageBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the photo as a full-quality JPEG, then saves its download URL on the profile.
     */
    private void UploadCoverImage(Bitmap imageBitmap) {
        dialog.show();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        String imageId = UUID.randomUUID().toString();
        StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
        // The object name is a random UUID plus .jpeg under images/newsandevents, so each upload
        // goes to a new path.
        StorageReference filePath = mStorageRef.child("images/newsandevents/").child(imageId + ".jpeg");

        // The listeners are not bound to the activity, so an upload that ends while the app is
        // left still stores the photo and dismisses the dialog. One that ends after the screen
        // is gone shows no toast, and onDestroyView has dismissed the dialog.
        filePath.putBytes(data).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (getContext() != null) Toast.makeText(getContext(), "Try Again", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
                Task<Uri> urlTask = taskSnapshot.getStorage().getDownloadUrl();
                // Spins until the download-URL task finishes, so getResult below sees a finished
                // task.
                while (!urlTask.isComplete()) { }
                try {
                    // A failed address request throws here. Otherwise the new URL is stored, then
                    // the profile is reloaded so the screen shows it.
                    Uri downloadUrl = urlTask.getResult();
                    Profile.UploadProfilePhoto(downloadUrl.toString());
                    Profile.LoadUserProfile(userProfileListener);
                } catch (Exception ex) {
                    Log.e("TAG", ex.getMessage());
                    if (getContext() != null) Toast.makeText(getContext(), "Try Again", Toast.LENGTH_LONG).show();
                }
                // Runs after both the success path and the error path of the URL step, so the
                // dialog closes either way.
                dialog.dismiss();
            }
        });
    }

    /**
     * Writes the edited value under profiles, then the user's id, then the child named by
     * editSubject. On success it reloads the profile so the screen redraws; a failed write only
     * shows a toast.
     */
    private void ApplyProfileChanges(String value) {
        if(editSubject.equals("minimumDeliveryAmount")){
            try{
                // The minimum delivery amount is stored as an integer: input 250 is written as
                // 250, while 12.5 or letters make parseInt throw, which shows Invalid Value and
                // writes nothing.
                int amount=Integer.parseInt(value);
                mDatabase.child("profiles").child(mProfile.getId()).child(editSubject).setValue(amount).
                        addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) { Profile.LoadUserProfile(userProfileListener);}})
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(getContext(), "Try Again", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Toast.makeText(getContext(), "Invalid Value", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Every other subject is stored as the raw string from the dialog.
            mDatabase.child("profiles").child(mProfile.getId()).child(editSubject).setValue(value).
                    addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) { Profile.LoadUserProfile(userProfileListener);}})
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getContext(), "Try Again", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Rebuilds the role rows in the bottom sheet from the access levels. Each row shows its label
     * and opens the page named by its page field.
     */
    private void DisplayUserRoles(ArrayList<AccessLevels> items ) {
        try {
            Bundle bundle = new Bundle();
            // The same bundle, with admin set to true, is passed to every page a row navigates to.
            bundle.putBoolean("admin", true);
            // Cleared first because each profile reload, such as after an edit, calls this again;
            // without it the rows would pile up.
            publicationsBooks.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                final AccessLevels accessLevels = items.get(i);
                // The page string is looked up as an id resource in the app package; getIdentifier
                // returns 0 when no id has that name.
                final int target = getActivity().getResources().getIdentifier(accessLevels.page, "id", getActivity().getPackageName());
                View rowView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.publications_list_item, null);
                final TextView textView = rowView.findViewById(R.id.category_label);
                final TextView cartCountTextView = rowView.findViewById(R.id.cartCountTextView);

                textView.setText(accessLevels.label);
                RelativeLayout relativeLayout = rowView.findViewById(R.id.contralBox);
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The wallet page opens WalletActivity for a result instead of
                            // navigating, so target is not used for it.
                            if (accessLevels.page.equals("wallet")) {
                                Intent intent = new Intent(getContext(), WalletActivity.class);
                                startActivityForResult(intent, com.solrino.modules.constants.Constants.YB_REQUEST_TOPUP);
                            } else {
                                navController.navigate(target, bundle);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Both order pages hand their badge to the same field, so if both are present the
                // later row in the list keeps it.
                if (accessLevels.page.equals("system_orders")) {
                    systemOrdersCartCountTextView=cartCountTextView;
                }
                else if (accessLevels.page.equals("delivery_request")){
                    systemOrdersCartCountTextView=cartCountTextView;
                }
                // Each row is inserted at index 0, so the rows appear in reverse list order: items
                // A, B, C show as C, B, A.
                publicationsBooks.addView(rowView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every return to the screen, including after the image chooser or the wallet closes,
     * so the whole load chain restarts each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAuth = FirebaseAuth.getInstance();//get an instance of auth
        currentUser = mAuth.getCurrentUser();
        // With no signed-in user nothing loads. Instead, a dialog that back and outside taps
        // cannot dismiss asks whether to log in.
        if (currentUser == null) {
            builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.dialog_message).setTitle(R.string.dialog_title).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Declining moves to the glossary destination instead.
                    navController.navigate(R.id.navigation_glossary);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            // Starts the load chain through paymentsListener.
            Settings.ReadSystemPayments(paymentsListener);
        }
    }

    @Override
    public void onDestroyView() {
        // The upload dialog goes with the screen, so an upload that ends later finds it
        // dismissed and leaves the gone window alone.
        dialog.dismiss();
        super.onDestroyView();
    }
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        final MenuItem item = menu.findItem(R.id.menu_basket);
        // The basket item gets a custom action view with its own badge. Taps on an action view do
        // not reach onOptionsItemSelected, so the view gets its own click listener.
        MenuItemCompat.setActionView(item, R.layout.cart_menu_item);
        final RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(item);
        // Fills carTextView, which the basket listener writes to.
        carTextView = notifCount.findViewById(R.id.cartCountTextView);
        notifCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                navController.navigate(R.id.cart);
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Handles the basket when it is chosen through the menu item itself rather than through
        // its action view.
        if (id == R.id.menu_basket) {
            navController.navigate(R.id.cart);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
