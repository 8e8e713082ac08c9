/*
 * Shows the signed-in user's cart as a list, with the order total beside it. On each resume it
 * asks Settings for the payment settings. Once they arrive, the user's cart node is read once to
 * build the list adapter and read again to sum the total. Edits made in the adapter report back
 * through the cart listener, which re-reads the total and, after a delete, also rebuilds the list.
 * The total view sits in a static field so the static total loader can reach it.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.Product;
import com.solrino.modules.Settings;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.CartListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.CartRecyclerViewAdapter;

import java.util.HashMap;

public class Cart extends Fragment {

    /**
     * Replaced wholesale on each list load, never merged, so it always mirrors the latest
     * snapshot.
     */
    HashMap<String,Product> cartHashMap = new HashMap<>();

    /**
     * Static so the static LoadTotalAmount can write to it; each onCreateView repoints it at the
     * newest inflated view.
     */
    static private TextView totalAmount;
    Button checkout;
    private NavController navController;
    RecyclerView cart_items;
    TextView Star1;

    /**
     * Stays null until onPaymentsReady runs; it is then handed to the adapter and read for the
     * currency label.
     */
    Settings settings;
    CartListener cartListener;
    PaymentsListener paymentsListener;
    UserProfileListener userProfileListener;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_cart, container, false);

        // Looked up through the activity's nav host, because this fragment's own view is not
        // attached yet at this point.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        cart_items = (RecyclerView) v.findViewById(R.id.cart_items);
        totalAmount = (TextView) v.findViewById(R.id.totalAmount);
        checkout = (Button) v.findViewById(R.id.checkout);
        Star1 = (TextView) v.findViewById(R.id.Star1);

        mAuth = FirebaseAuth.getInstance();
        // loadBasketItems takes the uid from this user captured at view creation, not a fresh
        // lookup.
        currentUser = mAuth.getCurrentUser();

        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.checkout);
            }
        });

        // Handed to each adapter built in loadBasketItems, so row actions come back here;
        // additions need no reaction on this screen.
        cartListener = new CartListener() {
            @Override
            public void onProductAdded(String message) {

            }

            @Override
            public void onProductDeleted(String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // The list is rebuilt without the removed row, and the total re-read.
                loadBasketItems();
                LoadTotalAmount();
            }

            @Override
            public void onQtyUpdateFail(String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onQtyUpdated(String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // A quantity change moves only the total, so the list is left as it is.
                LoadTotalAmount();
            }
        };

        // Drives all loading: nothing is read until settings arrive. Failures and updates are
        // ignored, leaving the screen empty.
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings paymentsObject, boolean force) {
                settings = paymentsObject;

                // Runs only after settings is assigned, so the adapter receives non-null settings.
                loadBasketItems();
                LoadTotalAmount();
                Star1.setText("Total "+settings.currency+": ");
            }

            @Override
            public void onPaymentsFailed(String message, boolean force) {

            }

            @Override
            public void onPaymentsUpdated(String message) {

            }
        };

        return v;
    }

    public void loadBasketItems(){
        // Cart entries live under the cart table, keyed by the user's uid.
        Query cartRef = FirebaseDatabase.getInstance().getReference().child(Product.KeyTableCart).child(currentUser.getUid());
        cartRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                cartHashMap = FireBaseHelper.readSnapShotHashMap(dataSnapshot, Product.class);
                // Detaches the listener once the single read has delivered its data.
                cartRef.removeEventListener(this);

                // A fresh layout manager and adapter are set on every load rather than updating
                // the old adapter in place.
                cart_items.setLayoutManager(new LinearLayoutManager(getContext()));
                CartRecyclerViewAdapter mAdapter = new CartRecyclerViewAdapter(getContext(), cartHashMap, cartListener, settings);
                cart_items.setAdapter(mAdapter);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static, so it needs no fragment instance; it looks the user up again on every call.
     */
    public static void LoadTotalAmount() {

        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        Query cartRef = FirebaseDatabase.getInstance().getReference().child(Product.KeyTableCart).child(currentUser.getUid());
        cartRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                HashMap<String,Product> cartHashMap = new HashMap<>();

                cartHashMap = FireBaseHelper.readSnapShotHashMap(dataSnapshot, Product.class);

                double total_amount=0;

                // Each line adds its unit price times its quantity, using the discount price when
                // discount is set. For example, price 50 with quantity 2, plus a discounted item
                // at 25 with quantity 1, gives 125.0.
                for(String key: cartHashMap.keySet()){
                    if(cartHashMap.get(key).discount){
                        total_amount += cartHashMap.get(key).discountPrice*cartHashMap.get(key).orderQuantity;
                    }else{
                        total_amount += cartHashMap.get(key).price*cartHashMap.get(key).orderQuantity;
                    }
                }

                // Concatenating the double yields text like "125.0", with no currency formatting.
                totalAmount.setText(total_amount+"");

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Static, so the toast takes the shared total view's context.
                Toast.makeText(totalAmount.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the list and total are re-read each time.
        Settings.ReadSystemPayments(paymentsListener);
    }
}
