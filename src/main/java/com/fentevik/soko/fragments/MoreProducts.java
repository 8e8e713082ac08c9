/*
 * Shows the products that sit one level below a given category in the Firebase Realtime Database,
 * and lets the user drill further down or open a product. onCreateView reads the "productID" and
 * "category" arguments and wires search, toolbar and listeners. Each onResume then requests the
 * payment settings and the basket. When the settings arrive, the list is loaded and a visit is
 * recorded. LoadMoreProducts picks the child table from the category level, queries it once and
 * rebuilds the list, while the basket callback keeps the menu badge count up to date through the
 * static cartHashMap.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.Product;
import com.solrino.modules.Settings;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserBasketItemsListener;
import com.fentevik.soko.MainActivity;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.FeaturedItemsRecyclerViewAdapter;
import com.fentevik.soko.utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreProducts extends Fragment {
    private static final String TAG = "MoreProducts";
    private RecyclerView parentsRecyclerView;
    /**
     * Backs the adapter. The click handler reads this field at tap time, so it always indexes the
     * list from the most recent load.
     */
    private ArrayList<Product> FeaturedItemsArrayList = new ArrayList<>();
    private NavController navController;
    /**
     * productID is the node whose children are listed; category names the table level that
     * productID belongs to.
     */
    private String productID,category;
    private  DatabaseReference ref;
    UserBasketItemsListener userBasketItemsListener;
    /**
     * Static, so every instance of this fragment shares one basket map, and it is replaced
     * wholesale on each basket callback.
     */
    private static HashMap<String,Product> cartHashMap = new HashMap<>();
    /**
     * Set only in onCreateOptionsMenu, from the custom basket action view.
     */
    public TextView carTextView;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    PaymentsListener paymentsListener;
    /**
     * Filled by the payments callback before LoadMoreProducts runs, then handed to each new
     * adapter.
     */
    Settings settings;
    /**
     * Kept so the next load can detach the touch listener added by the previous one.
     */
    private RecyclerItemClickListener itemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more_products, container, false);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        ref = FirebaseDatabase.getInstance().getReference();
        parentsRecyclerView = root.findViewById(R.id.parentsRecyclerView);
        navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
        // Without arguments getArguments() returns null and the exception is swallowed, leaving
        // both fields null; the later load then fails inside the payments callback's own try, so
        // no list or visit follows.
        try {
            productID = getArguments().getString("productID");
            category = getArguments().getString("category");
        } catch (Exception e){
            e.printStackTrace();
        }
        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        final AutoCompleteTextView acTextView = root.findViewById(R.id.search);

        // On the keyboard search action with non-empty text, this opens the search destination
        // with the text under "index" and consumes the event. Empty text shows a toast and returns
        // false, so the event is not consumed.
        acTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(acTextView.getText().toString().length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "search");
                        bundle.putString("index", acTextView.getText().toString());
                        navController.navigate(R.id.search, bundle);
                        return true;
                    }else{
                        Toast.makeText(getContext(),"Enter a key word!.",Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        // Needed for onCreateOptionsMenu to be called, which creates the basket badge.
        setHasOptionsMenu(true);

        // Replaces the shared basket map and hides the badge when it is empty; for example, three
        // basket entries set the badge text to "3".
        userBasketItemsListener = new UserBasketItemsListener() {
            @Override
            public void onUserBasketItemsReady(HashMap<String, Product> productHashMap, boolean isCurrent) {
                cartHashMap = productHashMap;
                if (MoreProducts.cartHashMap.size() < 1){
                    carTextView.setVisibility(View.GONE);
                }else{
                    carTextView.setText(""+MoreProducts.cartHashMap.size());
                    carTextView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onUserBasketItemsFail(String error, boolean isCurrent) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        };

        // Loading waits for the settings so the adapter is built with the settings just received,
        // and the visit is recorded only after the load call returns without throwing.
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings result, boolean isCurrent) {
                try {
                    settings = result;
                    LoadMoreProducts(productID,category);
                    Product.AddProductVisit(productID,category);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onPaymentsUpdated(String error) {

            }

            @Override
            public void onPaymentsFailed(String error, boolean isCurrent) {
                Log.e(TAG,error);
            }

        };
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        final MenuItem menuItem = menu.findItem(R.id.menu_basket);
        MenuItemCompat.setActionView(menuItem, R.layout.cart_menu_item);
        RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
        carTextView = notifCount.findViewById(R.id.cartCountTextView);
        notifCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.cart);
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        Settings.ReadSystemPayments(paymentsListener);
        Product.loadBasketItems(userBasketItemsListener);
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

    /**
     * Maps the level in ancestorCategory to the next table down and to its parent key field:
     * categories to parents by categoryID, parents to children by parentID, children to
     * subchildren by childID. For example, level parents with id X queries KeyTable/children where
     * parentID equals X; any other level leaves the query null.
     */
    private void LoadMoreProducts(final String category, final String ancestorCategory){
        // This local variable shadows the field, which is why the branches reach the database root
        // through MoreProducts.this.ref.
        Query ref = null;
        if (ancestorCategory.equals(Product.KeyTableCategories)){
            ref = MoreProducts.this.ref
                    .child(Product.KeyTable).child(Product.KeyTableParents)
                    .orderByChild("categoryID")
                    .equalTo(category);
        } else if (ancestorCategory.equals(Product.KeyTableParents)){
            ref = MoreProducts.this.ref
                    .child(Product.KeyTable).child(Product.KeyTableChildren)
                    .orderByChild("parentID")
                    .equalTo(category);
        } else if (ancestorCategory.equals(Product.KeyTableChildren)){
            ref = MoreProducts.this.ref
                    .child(Product.KeyTable).child(Product.KeyTableSubChildren)
                    .orderByChild("childID")
                    .equalTo(category);
        };
        final Query finalRef = ref;
        if (finalRef != null) {
            // Delivers one snapshot holding every node that matches the query.
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        FeaturedItemsArrayList.clear();
                        FeaturedItemsArrayList =  FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                        finalRef.removeEventListener(this);
                        // Each load installs a new layout manager and adapter rather than updating
                        // the old ones, and replaces the previous load's touch listener.
                        parentsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        parentsRecyclerView.setAdapter(new FeaturedItemsRecyclerViewAdapter(getContext(), FeaturedItemsArrayList, settings));
                        // Without this removal, each reload on resume would stack another
                        // listener, and a single tap would fire several navigations.
                        if (itemClickListener != null) parentsRecyclerView.removeOnItemTouchListener(itemClickListener);
                        parentsRecyclerView.addOnItemTouchListener(
                                itemClickListener = new RecyclerItemClickListener(getContext(), parentsRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                                    // Overwritten on each tap with the product at the tapped
                                    // position.
                                    Product product = new Product();
                                    @Override public void onItemClick(View view, int position) {
                                        try {
                                            product = FeaturedItemsArrayList.get(position);
                                            Bundle bundle = new Bundle();
                                            // A product with finalPurpose set opens its details
                                            // screen. Otherwise this same screen is opened again
                                            // for the tapped id, with the category moved one level
                                            // down. From the children level neither branch
                                            // matches, and the bundle carries only productID.
                                            if (product.finalPurpose) {
                                                bundle.putSerializable("product",product);
                                                navController.navigate(R.id.item_details, bundle);
                                            } else {
                                                if (ancestorCategory.equals(Product.KeyTableCategories)){
                                                    bundle.putString("category",Product.KeyTableParents);
                                                } else if (ancestorCategory.equals(Product.KeyTableParents)){
                                                    bundle.putString("category",Product.KeyTableChildren);
                                                }
                                                bundle.putString("productID", product.id);
                                                navController.navigate(R.id.more_products, bundle);
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override public void onLongItemClick(View view, int position) {

                                    }
                                })
                        );
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }else {
            // Reached when ancestorCategory matches none of the three known levels.
            Toast.makeText(getContext(),"Null",Toast.LENGTH_SHORT).show();
        }
    }
}
