/*
 * Shows one order passed in under the argument key "product" and lets the viewer change its
 * status, delete it or assign a delivery person from a bottom sheet. onCreateView reads the
 * OrderRequest and fills the address and item views. It then starts three asynchronous loads: the
 * customer's profile, the assigned delivery person's profile, and the payment settings. Listener
 * objects built there write results into shared fields such as deliveryGuyProfile and settings,
 * which later click handlers and onCreateOptionsMenu read. The options menu is requested only
 * after settings arrive, because its distance badge needs the store location. Picking a delivery
 * person goes out to ActivityPickDeliveryGuy and comes back through onActivityResult, which stores
 * the choice and reloads that person's profile.
 */
package com.fentevik.soko.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.activities.ActivityPickDeliveryGuy;
import com.solrino.delivery.constants.Constants;
import com.solrino.delivery.utils.Utils;
import com.solrino.modules.ClientOrder;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.MainActivity;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.OrderDetailsRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Status changes and deletion go through ClientOrder with ordersRequestsListener, whose success
 * callback decides whether the screen stays open.
 */
public class AdminOrderDetails extends Fragment {

    private static final String TAG = "AdminOrderDetails";

    RecyclerView cart_items;
    TextView manage_order;
    ImageView profile_image;
    TextView contactName;
    TextView client_phone;
    TextView contactPhone;
    TextView user_country;
    TextView user_city;
    TextView user_village;
    TextView user_house;
    RadioButton processing;
    RadioButton transit;
    RadioButton complete;
    RadioButton deleteOrder;
    OrderRequest orderRequest;
    /**
     * Static, so it refers to the sheet from the most recently created view of this fragment. The
     * dialogs' No buttons collapse the sheet through this field.
     */
    public static BottomSheetBehavior behavior;
    HashMap<String, Product> cartHashMap = new HashMap<>();
    UserProfileListener userProfileListener;
    OrdersRequestsListener ordersRequestsListener;
    /**
     * profile first holds the customer, and onActivityResult overwrites it with the picked
     * delivery person. deliveryGuyProfile stays null until a delivery profile with an email
     * arrives. The transit handler uses that null to decide whether to ask for an assignment
     * first.
     */
    Profile profile, deliveryGuyProfile = null;
    Settings settings;
    LinearLayout nonActiveDeliveryGuyContainer,
            activeDeliveryGuyContainer;
    FloatingActionButton switchDeliveryGuy;
    ImageView deliveryGuyPicture;
    TextView deliveryGuyName;
    /**
     * Kept apart from ordersRequestsListener so that storing a delivery person reloads that
     * person's profile instead of showing the status toast and possibly leaving the screen.
     */
    private OrdersRequestsListener deliveryGuyRequestsListener;
    private UserProfileListener deliveryGuyProfileListener;
    private PaymentsListener paymentsListener;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    private NavController navController;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_admin_order_details, container, false);

        // Looked up from the activity's nav host rather than from this fragment;
        // onOptionsItemSelected uses it to reach the cart.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        cart_items = root.findViewById(R.id.cart_items);
        manage_order = root.findViewById(R.id.manage_order);
        profile_image = root.findViewById(R.id.profile_image);
        contactName = root.findViewById(R.id.contactName);
        client_phone = root.findViewById(R.id.client_phone);
        contactPhone = root.findViewById(R.id.contactPhone);
        user_country = root.findViewById(R.id.user_country);
        user_city = root.findViewById(R.id.user_city);
        user_village = root.findViewById(R.id.user_village);
        user_house = root.findViewById(R.id.user_house);
        processing = root.findViewById(R.id.processing);
        transit = root.findViewById(R.id.transit);
        complete = root.findViewById(R.id.complete);
        deleteOrder = root.findViewById(R.id.deleteOrder);

        nonActiveDeliveryGuyContainer = root.findViewById(R.id.nonActiveDeliveryGuyContainer);
        activeDeliveryGuyContainer = root.findViewById(R.id.activeDeliveryGuyContainer);

        switchDeliveryGuy = root.findViewById(R.id.switchDeliveryGuy);
        deliveryGuyPicture = root.findViewById(R.id.deliveryGuyPicture);
        deliveryGuyName = root.findViewById(R.id.deliveryGuyName);

        // Read once here. Comparing its uid with orderRequest.deliveryGuy decides whether the
        // viewer is the assigned delivery person.
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        // Launches the same picker as the Yes button in the transit dialog. The chosen person
        // comes back in onActivityResult under PICK_DELIVERY_GUY.
        switchDeliveryGuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getPhoneIntent = new Intent(getContext(), ActivityPickDeliveryGuy.class);
                startActivityForResult(getPhoneIntent, Constants.PICK_DELIVERY_GUY);
            }
        });

        deliveryGuyRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> hashMapRequests, boolean isAdmin) {

            }

            @Override
            public void onInsertionSuccess(String message, boolean newEntry) {
                // Runs after the assignment is stored. onActivityResult already set
                // orderRequest.deliveryGuy to the picked id, so this loads that person and
                // refreshes the delivery card through deliveryGuyProfileListener.
                Profile.LoadUserProfile(orderRequest.deliveryGuy, deliveryGuyProfileListener);
                Log.e(TAG, message);
            }

            @Override
            public void onFailure(String message, boolean isAdmin) {
                Log.e(TAG, message);

            }
        };

        // Fills the delivery card. A profile without an email is ignored, so deliveryGuyProfile
        // stays null and the empty-state container stays visible.
        deliveryGuyProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean admin) {

                try {
                    if (profile.getEmail() != null) {
                        deliveryGuyProfile = profile;
                        String deliveryGuyContact;
                        // Prefers the phone number as the contact line and falls back to the
                        // email. For example, a profile with both shows the username, a line
                        // break, then the phone.
                        if (profile.getUserPhone() != null) {
                            deliveryGuyContact = profile.getUserPhone();
                        } else {
                            deliveryGuyContact = profile.getEmail();
                        }

                        deliveryGuyName.setText(profile.getUsername() + "\n" + deliveryGuyContact);
                        com.fentevik.soko.constants.Constants.DisplayImage(getContext(), profile.photoUrl, deliveryGuyPicture);

                        // Swaps the empty-state container for the filled card; no code in this
                        // class swaps them back.
                        activeDeliveryGuyContainer.setVisibility(View.VISIBLE);
                        nonActiveDeliveryGuyContainer.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onProfileFail(String message, boolean admin) {
                Log.e(TAG, message);

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {

            }

            @Override
            public void onContactDeleted(Profile profile, String message) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }
        };

        // Only the customer's photo is used from this profile, and the other callbacks are empty.
        // A failure to show the image is logged and not shown to the user.
        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean admin) {
                AdminOrderDetails.this.profile = profile;
                try {
                    com.fentevik.soko.constants.Constants.DisplayImage(
                            getContext(),
                            AdminOrderDetails.this.profile.getPhotoUrl(),
                            profile_image
                    );
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                }
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }

            @Override
            public void onContactDeleted(Profile profile, String message) {

            }

            @Override
            public void onProfileFail(String message, boolean admin) {

            }
        };

        // Shared by the processing, transit, complete and delete actions.
        ordersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> hashMapRequests, boolean isAdmin) {

            }

            @Override
            public void onInsertionSuccess(String message, boolean newEntry) {
                Toast.makeText(getContext(), "Order updated successfully", Toast.LENGTH_SHORT).show();
                // Only the messages "DELETED" and "COMPLETE" close the screen. After any other
                // success message the user stays on it with the toast shown.
                if (message.equals("DELETED") || message.equals("COMPLETE")) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure(String message, boolean isAdmin) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        // The sheet holding the status radios starts collapsed, and the manage_order text expands
        // it. Both callback methods are empty.
        behavior = BottomSheetBehavior.from(root.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        try {
            Bundle b = getArguments();
            // If the arguments or this entry are missing, the exception is printed and every
            // remaining view fill in this try is skipped.
            orderRequest = (OrderRequest) b.getSerializable("product");

            cartHashMap = orderRequest.productHashMap;
            // True only when the signed-in user is the order's assigned delivery person. The flag
            // is handed to the adapter together with the order.
            boolean showDeliveryControls = false;

            try {
                if (orderRequest.deliveryGuy != null) {
                    if (orderRequest.deliveryGuy.equals(currentUser.getUid())) {
                        showDeliveryControls = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            cart_items.setLayoutManager(new LinearLayoutManager(getContext()));

            OrderDetailsRecyclerViewAdapter cartRecyclerViewAdapter = new OrderDetailsRecyclerViewAdapter(
                    getContext(),
                    cartHashMap,
                    showDeliveryControls,
                    orderRequest
            );

            cart_items.setAdapter(cartRecyclerViewAdapter);

            contactName.setText(orderRequest.deliveryAddress.fullname);
            client_phone.setText("Delivery Fee: " + orderRequest.currency + orderRequest.transportationFee);

            try {
                contactPhone.setText("Contact Phone: " + orderRequest.deliveryAddress.your_phone_number);
            } catch (Exception e) {
                e.printStackTrace();
            }

            user_country.setText("Country: " + orderRequest.deliveryAddress.country);
            user_city.setText("City: " + orderRequest.deliveryAddress.city);
            user_village.setText(orderRequest.deliveryAddress.user_address);
            user_house.setText(orderRequest.deliveryAddress.unit_apt);

            // The processing option is offered only while the order is still processing, so an
            // order in a later status cannot be moved back to it from here.
            if (!orderRequest.status.equals("PROCESSING")) {
                processing.setVisibility(View.GONE);
            }

            // Mirrors the stored status in the radios. A status other than these three checks none
            // of them.
            if (orderRequest.status.equals("PROCESSING")) {
                processing.setChecked(true);
            } else if (orderRequest.status.equals("TRANSIT")) {
                transit.setChecked(true);
            } else if (orderRequest.status.equals("COMPLETE")) {
                complete.setChecked(true);
            }

            // Asynchronous; the customer photo appears when userProfileListener fires.
            Profile.LoadUserProfile(orderRequest.userID, userProfileListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (orderRequest.deliveryGuy != null) {
                if (orderRequest.deliveryGuy.equals(currentUser.getUid())) {
                    // When the viewer is the assigned delivery person, only the complete option is
                    // left in the sheet.
                    processing.setVisibility(View.GONE);
                    transit.setVisibility(View.GONE);
                    deleteOrder.setVisibility(View.GONE);
                }

                // Loaded for any assigned delivery person, whether or not that person is the
                // viewer.
                Profile.LoadUserProfile(orderRequest.deliveryGuy, deliveryGuyProfileListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        manage_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        processing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent without a confirmation dialog, unlike complete and delete.
                ClientOrder.ChangeOrderStatus(orderRequest, "PROCESSING", ordersRequestsListener);
            }
        });

        transit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transit needs a delivery person. With none loaded, the dialog offers to pick
                // one. On this path the status change is never sent, because the picker result
                // only assigns the person.
                if (deliveryGuyProfile == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setMessage(R.string.dialog_message_transit)
                            .setTitle(R.string.dialog_title_complet)
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent getPhoneIntent = new Intent(getContext(), ActivityPickDeliveryGuy.class);
                                    startActivityForResult(getPhoneIntent, Constants.PICK_DELIVERY_GUY);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    dialog.cancel();

                                    // Tapping the radio already checked it, so declining re-checks
                                    // the button that matches orderRequest.status. The complete
                                    // and delete dialogs below do the same.
                                    if (orderRequest.status.equals("PROCESSING")) {
                                        processing.setChecked(true);
                                    } else if (orderRequest.status.equals("TRANSIT")) {
                                        transit.setChecked(true);
                                    } else if (orderRequest.status.equals("COMPLETE")) {
                                        complete.setChecked(true);
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else {
                    ClientOrder.ChangeOrderStatus(orderRequest, "TRANSIT", ordersRequestsListener);
                }
            }
        });

        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage(R.string.dialog_message_complete)
                        .setTitle(R.string.dialog_title_complet)
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The result goes to ordersRequestsListener, which returns to the
                                // previous screen when the message is "COMPLETE".
                                ClientOrder.ChangeOrderStatus(orderRequest, "COMPLETE", ordersRequestsListener);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                dialog.cancel();

                                if (orderRequest.status.equals("PROCESSING")) {
                                    processing.setChecked(true);
                                } else if (orderRequest.status.equals("TRANSIT")) {
                                    transit.setChecked(true);
                                } else if (orderRequest.status.equals("COMPLETE")) {
                                    complete.setChecked(true);
                                }
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });

        deleteOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // Titled with the option's own label, so the confirmation names the deletion.
                builder.setMessage(R.string.dialog_message_complete)
                        .setTitle(R.string.soko_delete_order)
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On success, ordersRequestsListener goes back when the message is
                                // "DELETED".
                                ClientOrder.DeleteOrder(orderRequest, ordersRequestsListener);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                dialog.cancel();

                                if (orderRequest.status.equals("PROCESSING")) {
                                    processing.setChecked(true);
                                } else if (orderRequest.status.equals("TRANSIT")) {
                                    transit.setChecked(true);
                                } else if (orderRequest.status.equals("COMPLETE")) {
                                    complete.setChecked(true);
                                }
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
        Toolbar toolbar = root.findViewById(R.id.toolbar);

        // The navigation icon acts as back. The same toolbar becomes the action bar once settings
        // load.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().onBackPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Settings are needed only for the store location used by the menu's distance. For that
        // reason the toolbar and options menu are set up here rather than directly in
        // onCreateView.
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings settings, boolean admin) {
                try {
                    AdminOrderDetails.this.settings = settings;
                    ((MainActivity) getActivity()).setSupportActionBar(toolbar);

                    // Must come after settings is assigned, because it leads to
                    // onCreateOptionsMenu, which reads settings.storeLocation. If the host
                    // activity is not MainActivity, the cast above throws and no menu is
                    // requested.
                    setHasOptionsMenu(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPaymentsUpdated(String message) {

            }

            @Override
            public void onPaymentsFailed(String message, boolean admin) {
                Log.e(TAG, message);
            }
        };


        // Starts the asynchronous settings read; until it returns, the toolbar has no options
        // menu.
        Settings.ReadSystemPayments(paymentsListener);
        return root;
    }

    /**
     * Replaces the basket item's look with a badge showing the distance between the delivery
     * address and the store. Tapping the badge opens a map at the delivery point.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_basket);
        MenuItemCompat.setActionView(menuItem, R.layout.delivery_menu_item);
        RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(menuItem);

        TextView textDeliveryDistance = (TextView) notifCount.findViewById(R.id.deliveryDistanceTextView);

        // Delivery coordinates come first and store coordinates second, with "K" as the last
        // argument. The result is shown with a "KM" suffix.
        double distance = Utils.distance(
                orderRequest.deliveryAddress.latitude,
                orderRequest.deliveryAddress.longitude,
                settings.storeLocation.getLatitude(),
                settings.storeLocation.getLongitude()
        , "K");

        // Round to one decimal place
        distance = Math.round(distance * 10);
        // Example: 12.345 times 10 is 123.45, and Math.round gives 123 as a long, widened back
        // into the double. Dividing by 10 then gives 12.3; the division stays in double, which
        // keeps the decimal.
        distance = distance / 10;

        textDeliveryDistance.setText(distance + "KM");
        textDeliveryDistance.setVisibility(View.VISIBLE);

        notifCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a geo URI whose query is "lat,lng (label)". Map apps read this as a pin
                // at those coordinates, labelled with locationAddress.
                Intent mapIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" + orderRequest.deliveryAddress.latitude +
                                "," + orderRequest.deliveryAddress.longitude +
                                " (" + orderRequest.deliveryAddress.locationAddress + ")"
                        )
                );

                startActivity(mapIntent);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Acts only on a RESULT_OK from the delivery picker. Cancellations and other request codes
     * leave the order unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        if (requestCode == Constants.PICK_DELIVERY_GUY && resultCode == Activity.RESULT_OK) {
            try {
                profile = (Profile) intent.getSerializableExtra("profile");
                // The id is set on the local order before the update call so that
                // deliveryGuyRequestsListener can load this person once the update succeeds.
                orderRequest.deliveryGuy = profile.id;

                OrderRequest.UpdateDeliveryGuy(orderRequest, profile, deliveryGuyRequestsListener);

                // Re-checks the radio for the unchanged status, because picking a person here
                // never moves the order to transit.
                if (orderRequest.status.equals("PROCESSING")) {
                    processing.setChecked(true);
                } else if (orderRequest.status.equals("TRANSIT")) {
                    transit.setChecked(true);
                } else if (orderRequest.status.equals("COMPLETE")) {
                    complete.setChecked(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The basket item leads to the cart destination; every other item falls through to the
        // default handling.
        if (item.getItemId() == R.id.menu_basket) {
            navController.navigate(R.id.cart);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
