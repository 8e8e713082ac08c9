/*
 * Shows one delivery order passed in the "product" argument, lists its items and lets the client
 * confirm receipt through ClientOrder.AddClientCompleteOrder. It then loads the delivery person's
 * profile. Only when that arrives for an order whose status is not "COMPLETE" does it install the
 * toolbar and options menu. The menu needs both the order and the profile, because its basket item
 * shows the kilometre distance between the delivery address and the courier's last seen position,
 * and opens GroceryDeliveryActivity for tracking.
 */
package com.fentevik.soko.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.activities.GroceryDeliveryActivity;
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

public class OrderDetails extends Fragment {
    private static final String TAG = "OrderDetails";
    RecyclerView cart_items;
    /**
     * Replaced by the order's own productHashMap once the argument is read.
     */
    HashMap<String,Product> cartHashMap = new HashMap<>();
    OrderRequest clientOrder;
    private NavController navController;
    Button orderRecieved;
    OrdersRequestsListener ordersRequestsListener;
    private FirebaseAuth mAuth ;
    private FirebaseUser currentUser ;
    Settings settings;
    /**
     * Filled by the profile callback, and read by onCreateOptionsMenu for the courier's last seen
     * position.
     */
    Profile deliveryGuyProfile;
    private UserProfileListener deliveryGuyProfileListener;
    private PaymentsListener paymentsListener;
    LinearLayout orderRecievedLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_details, container, false);
        navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
        cart_items = root.findViewById(R.id.cart_items);
        orderRecieved = root.findViewById(R.id.orderRecieved);
        orderRecievedLayout = root.findViewById(R.id.orderRecievedLayout);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        // Reports the outcome of marking the order complete as a toast. The delivery-requests
        // callback is not used by this screen.
        ordersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orderRequestHashMap, boolean isCurrent) {

            }

            @Override
            public void onInsertionSuccess(String msg, boolean isCurrent) {
                Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String error, boolean isCurrent) {
                Toast.makeText(getContext(),error,Toast.LENGTH_SHORT).show();
            }
        };

        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings result, boolean isCurrent) {
            }

            @Override
            public void onPaymentsUpdated(String error) {

            }

            @Override
            public void onPaymentsFailed(String error, boolean isCurrent) {

            }

        };

        // If the argument is missing or of another type, the exception is caught and clientOrder
        // stays null; the profile load below then throws and is caught too, so no menu appears.
        try {
            clientOrder = (OrderRequest) getArguments().getSerializable("product");
            cartHashMap = clientOrder.productHashMap;
            cart_items.setLayoutManager(new LinearLayoutManager(getContext()));
            OrderDetailsRecyclerViewAdapter orderDetailsRecyclerViewAdapter = new OrderDetailsRecyclerViewAdapter(getContext(),cartHashMap,false,clientOrder);
            cart_items.setAdapter(orderDetailsRecyclerViewAdapter);
            // An order already marked COMPLETE hides the confirm-receipt section.
            if (clientOrder.status.equals("COMPLETE")){
                orderRecievedLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        orderRecieved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the order to be recorded as complete; the success message or error comes
                // back through ordersRequestsListener.
                ClientOrder.AddClientCompleteOrder(clientOrder,ordersRequestsListener);
            }
        });

        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // setHasOptionsMenu is called from here rather than from onCreateView, so the menu is
        // built only after deliveryGuyProfile is set.
        deliveryGuyProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean isCurrent) {
                try {
                    deliveryGuyProfile = profile;
                    // Completed orders get no toolbar menu, so no distance or tracking entry is
                    // shown for them.
                    if (!clientOrder.status.equals("COMPLETE")) {
                        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
                        setHasOptionsMenu(true);
                        Settings.ReadSystemPayments(paymentsListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProfileFail(String error, boolean isCurrent) {
                Log.e(TAG,error);
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }

            @Override
            public void onContactDeleted(Profile profile, String error) {

            }
        };

        try {
            Profile.LoadUserProfile(clientOrder.deliveryGuy,deliveryGuyProfileListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A null order, profile or position throws inside this try and is caught, which skips the
        // remaining steps, the super call included.
        try {
            inflater.inflate(R.menu.main, menu);
            final MenuItem menuItem = menu.findItem(R.id.menu_basket);
            MenuItemCompat.setActionView(menuItem, R.layout.delivery_menu_item);
            final RelativeLayout deliveryLayout = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
            final TextView deliveryDistanceTextView = deliveryLayout.findViewById(R.id.deliveryDistanceTextView);
            // The "K" unit argument goes to Utils.distance, and the result is displayed with a KM
            // suffix.
            double dis = Utils.distance(clientOrder.deliveryAddress.latitude, clientOrder.deliveryAddress.longitude, deliveryGuyProfile.lastSeenPosition.latitude, deliveryGuyProfile.lastSeenPosition.longitude, "K");
            // Round the distance to one decimal place
            dis = Math.round(dis * 10);
            // For example, 3.46 becomes Math.round(34.6) = 35, and then 3.5.
            dis = dis / 10;

            deliveryDistanceTextView.setText(dis + "KM");
            deliveryDistanceTextView.setVisibility(View.VISIBLE);

            // A tap opens the delivery tracking activity with the order as the ADMIN_PARAMS extra
            // and the direction "deliveryGuy". It is started for a result under
            // DELIVERY_GUY_REQUEST_CODE.
            deliveryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), GroceryDeliveryActivity.class);
                    intent.putExtra(Constants.ADMIN_PARAMS, clientOrder);
                    intent.putExtra("direction", "deliveryGuy");
                    startActivityForResult(intent, Constants.DELIVERY_GUY_REQUEST_CODE);
                }
            });
            super.onCreateOptionsMenu(menu, inflater);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_basket) {
            navController.navigate(R.id.cart);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
