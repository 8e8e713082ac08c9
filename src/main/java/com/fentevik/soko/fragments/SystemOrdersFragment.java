/*
 * Shows the order requests that belong to the signed-in user's level and opens the right handler
 * when one is tapped. Each resume loads the user's profile; its callback stores the profile and
 * chooses which set of order requests to request. The requests callback stores the map and
 * installs a new adapter on it, and the tap handler later reads that same map together with the
 * stored profile's level.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.RequestDeliveryData;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.ClientOrder;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Profile;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.SystemOrdersRecyclerViewAdapter;
import com.fentevik.soko.utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the order requests of the user's level. The user's profile is loaded first, then those
 * requests. Tapping a row opens either the delivery view or the order details screen, depending
 * on the request type.
 */
public class SystemOrdersFragment extends Fragment {

    RecyclerView ordersRecyclerView;
    /**
     * Set by the profile callback before any requests load; the tap handler reads its level for
     * the delivery view.
     */
    Profile myProfile;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    ClientOrder clientOrder = new ClientOrder();
    /**
     * Replaced by each requests callback; the tap handler uses it to find the tapped row's
     * request.
     */
    HashMap<String, OrderRequest> orderRequestHashMap = new HashMap<>();
    OrdersRequestsListener ordersRequestsListener;
    UserProfileListener userProfileListener;
    private NavController navController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v1 = inflater.inflate(R.layout.fragment_orders, container, false);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        ordersRecyclerView = (RecyclerView) v1.findViewById(R.id.ordersRecyclerView);


        ordersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orderRequestHashMap, boolean isInitalQuery) {
                SystemOrdersFragment.this.orderRequestHashMap = orderRequestHashMap;
                // Each result installs a new layout manager and adapter, so the list is rebuilt
                // from scratch rather than updated in place.
                ordersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                SystemOrdersRecyclerViewAdapter adapter = new SystemOrdersRecyclerViewAdapter(getContext(), orderRequestHashMap);
                ordersRecyclerView.setAdapter(adapter);

            }

            @Override
            public void onInsertionSuccess(String message, boolean isInitalQuery) {

            }

            @Override
            public void onFailure(String message, boolean isInitalQuery) {


            }

        };

        ordersRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), ordersRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                try {
                    // Row position is mapped through the map's key-set order, so this lookup
                    // matches the screen only when the adapter lists entries in that same order.
                    String keys[] = orderRequestHashMap.keySet().toArray(new String[orderRequestHashMap.size()]);


                    // A "DELIVERY" request opens the delivery view and a "GROCERY" request opens
                    // the admin order details; any other key does nothing.
                    if (orderRequestHashMap.get(keys[position]).key.equals("DELIVERY")) {

                        RequestDeliveryData requestDeliveryData = new RequestDeliveryData(getActivity());
                        // Builds the delivery view in admin mode and passes the user's level, so
                        // it depends on the profile having loaded first.
                        requestDeliveryData.setDeliveryRequestData(orderRequestHashMap.get(keys[position])).setViewOption(Constants.VIEW_OPTION_ADMIN).setUserLevel(myProfile.level).initialize();
                    } else if (orderRequestHashMap.get(keys[position]).key.equals("GROCERY")) {
                        Bundle info = new Bundle();
                        info.putSerializable("product", orderRequestHashMap.get(keys[position]));
                        navController.navigate(R.id.admin_order_details, info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The same message is shown for any exception raised in this handler, not only
                    // for location problems.
                    Toast.makeText(getContext(), "Make sure you enable your device location", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile myProfile, boolean isInitalQuery) {
                // Stored before the load starts so the tap handler can read the level; a level
                // other than 2 or 3 loads nothing and leaves the list as it was.
                SystemOrdersFragment.this.myProfile = myProfile;
                // level 2 sees all order requests, level 3 only its assigned deliveries
                if (myProfile.level == 2.0) {
                    OrderRequest.loadAllOrderRequests(ordersRequestsListener);
                } else if (myProfile.level == 3.0) {
                    OrderRequest.loadMyAssignedDeliveryRequests(ordersRequestsListener);
                }

            }

            @Override
            public void onContactDeleted(Profile contactDeleted, String message) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> userProfileList) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> userProfileMap) {

            }

            @Override
            public void onProfileFail(String message, boolean isInitalQuery) {

            }
        };


        return v1;
    }



    /**
     * Every resume reloads the profile and then the order requests of its level.
     */
    @Override
    public void onResume() {
        super.onResume();
        Profile.LoadUserProfile(userProfileListener);
    }
}
