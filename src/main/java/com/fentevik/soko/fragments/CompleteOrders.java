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

import com.solrino.delivery.RequestDeliveryData;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.OrdersRecyclerViewAdapter;
import com.fentevik.soko.utils.RecyclerItemClickListener;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The signed-in user's orders: the open ones first, then the completed ones. A GROCERY row opens
 * the client's order screen, a DELIVERY row the parcel delivery screen as its client.
 */
public class CompleteOrders extends Fragment {

    RecyclerView ordersRecyclerView;
    HashMap<String, OrderRequest> orderRequestHashMap;
    OrdersRequestsListener ordersRequestsListener;
    private NavController navController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v1 = inflater.inflate(R.layout.fragment_orders, container, false);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        ordersRecyclerView = (RecyclerView) v1.findViewById(R.id.ordersRecyclerView);
        ordersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        orderRequestHashMap = new LinkedHashMap<>();

        // Both loads report here; each adds its orders and the list is rebuilt from the whole map.
        ordersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orders, boolean isInitalQuery) {
                orderRequestHashMap.putAll(orders);
                ordersRecyclerView.setAdapter(new OrdersRecyclerViewAdapter(getContext(), orderRequestHashMap));
            }

            @Override
            public void onInsertionSuccess(String message, boolean isInitalQuery) {

            }

            @Override
            public void onFailure(String message, boolean isInitalQuery) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        ordersRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), ordersRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter lists the same map in its key-set order.
                String keys[] = orderRequestHashMap.keySet().toArray(new String[orderRequestHashMap.size()]);
                OrderRequest orderRequest = orderRequestHashMap.get(keys[position]);
                if (orderRequest.key.equals("DELIVERY")) {
                    // Level 1 is a client's level: the request is shown to the user who sent it.
                    new RequestDeliveryData(getActivity()).setDeliveryRequestData(orderRequest).setViewOption(Constants.VIEW_OPTION_ADMIN).setUserLevel(1).initialize();
                } else if (orderRequest.key.equals("GROCERY")) {
                    Bundle info = new Bundle();
                    info.putSerializable("product", orderRequest);
                    navController.navigate(R.id.order_details, info);
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        OrderRequest.LoadUserOrderRequests(ordersRequestsListener);
        OrderRequest.LoadUserCompleteOrderRequests(ordersRequestsListener);
        return v1;
    }
}
