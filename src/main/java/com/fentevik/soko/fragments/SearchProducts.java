/*
 * Shows a grid of products filled by one of three loads, which start only once
 * Settings.ReadSystemPayments delivers the system settings. onCreateView builds three product
 * listeners and a payments listener. The payments listener stores the settings, then uses the
 * "title" and "index" arguments to start a search, a popular-items load or a featured-items load.
 * Each product listener puts its list in the grid through a FeaturedItemsGridAdapter built with
 * those settings. Typing in the search box also runs searches into the same search listener. A
 * click opens item details for a finalPurpose product and the more_products list for any other
 * product.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solrino.modules.Product;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.ProductListener;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.FeaturedItemsGridAdapter;

import java.util.ArrayList;

public class SearchProducts extends Fragment {
    private static final String TAG = "SearchProducts";
    private NavController navController;
    private GridView grid;
    /**
     * Set by the payments callback and passed to every grid adapter; the argument-driven loads are
     * started only after it is set.
     */
    Settings settings;
    /**
     * The "index" argument, used as the search text when title is "search".
     */
    private String index;
    private String title;
    /**
     * Each list field is pointed at the list its callback delivers, so after a callback it holds
     * that callback's list and not the one created here.
     */
    private ArrayList<Product> productArrayList = new ArrayList<Product>();
    private ArrayList<Product> popularProductArrayList = new ArrayList<Product>();
    private ArrayList<Product> FeaturedItemsArrayList = new ArrayList<Product>();
    ProductListener popularItemsListener;
    ProductListener productListener;
    ProductListener searchProductListener;
    PaymentsListener paymentsListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_products, container, false);
        // Looked up through the activity's nav_host_fragment, so navigation from the callbacks
        // below does not need this fragment's view.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        grid =  view.findViewById(R.id.itemsGrid);

        searchProductListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {

                // Any exception in this callback is printed and swallowed, leaving the grid as the
                // earlier steps left it.
                try {
                    productArrayList.clear();
                    // The grid is told, as the list just emptied may be the one it shows.
                    if (grid.getAdapter() != null) ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                    // The field now refers to the delivered list, which the new adapter and the
                    // settings callback's click listener both read.
                    productArrayList = products;
                    // An empty result only shows a toast. Whatever adapter the grid already had
                    // stays in place, empty if it showed the previous results.
                    if(productArrayList.size() > 0)
                        grid.setAdapter(new FeaturedItemsGridAdapter(getContext(),productArrayList, settings));
                    else
                        Toast.makeText(getContext(),"No Result Found",Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The remaining callbacks are empty, so a failed search shows nothing to the user.
            @Override
            public void onProductsReady(Product product) {

            }
            @Override
            public void onProductEdited(String message) {

            }
            @Override
            public void onProductDeleted(String message){

            }
            @Override
            public void onFailure(String e) {
            }
        };

        // Used when the title argument is "parents"; it fills the grid with popular items.
        popularItemsListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {
                popularProductArrayList.clear();
                popularProductArrayList = products;
                grid.setAdapter(new FeaturedItemsGridAdapter(getContext(),popularProductArrayList,  settings));
                // Clicks read the product the grid shows, which is a search result once one has
                // arrived.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        try{
                            Product product = new Product();
                            // getItemAtPosition returns the adapter's item for that position; the
                            // cast expects a Product, and anything else throws and is caught
                            // below.
                            product = (Product) adapterView.getItemAtPosition(position);
                            Bundle bundle = new Bundle();
                            // A finalPurpose product opens item_details with the whole product
                            // serialized; any other product opens more_products with its id as
                            // "productID".
                            if(product.finalPurpose){
                                bundle.putSerializable("product", product);
                                navController.navigate(R.id.item_details,bundle);

                            }else{
                                bundle.putString("productID", product.id);
                                bundle.putString("category", Product.KeyTableChildren);
                                navController.navigate(R.id.more_products,bundle);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onProductsReady(Product product) {

            }

            @Override
            public void onProductEdited(String message) {

            }
            @Override
            public void onProductDeleted(String message){

            }

            @Override
            public void onFailure(String e) {
            }
        };

        // Used when the title argument is "children"; it fills the grid with featured items.
        productListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {
                FeaturedItemsArrayList.clear();
                FeaturedItemsArrayList = products;
                grid.setAdapter(new FeaturedItemsGridAdapter(getContext(),FeaturedItemsArrayList,  settings));
                // This replaces the listener that the settings callback installs, so clicks now
                // read the product the grid shows, search results included.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                        try{
                            Product product = new Product();
                            product = (Product) adapterView.getItemAtPosition(position);
                            Bundle bundle = new Bundle();
                            if(product.finalPurpose){
                                bundle.putSerializable("product", product);
                                navController.navigate(R.id.item_details,bundle);

                            }else{
                                bundle.putString("productID", product.id);
                                // This listener passes KeyTableChildren, while the settings
                                // callback's listener passes KeyTableParents for the same kind of
                                // product.
                                bundle.putString("category", Product.KeyTableChildren);
                                navController.navigate(R.id.more_products,bundle);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onProductsReady(Product product) {

            }

            @Override
            public void onProductEdited(String message) {

            }

            @Override
            public void onProductDeleted(String message){

            }

            @Override
            public void onFailure(String e) {
            }
        };
        // The same box feeds live searches on each edit and, once the settings arrive, a
        // search-key navigation.
        AutoCompleteTextView acTextView = (AutoCompleteTextView)view.findViewById(R.id.search);


        acTextView.addTextChangedListener(new TextWatcher()
        {

            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each edit that leaves text in the box starts a new search, so typing "abc" starts
            // searches for "a", "ab" and "abc". Each result replaces the grid when it arrives.
            // Clearing the box starts no search and leaves the last results shown.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try{
                        if(s.length()!=0){
                            // Reads the box itself rather than s, which holds the same text at
                            // this point.
                            Product.SearchProducts(searchProductListener, acTextView.getText().toString(), getActivity());

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
        });

        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings setting, boolean doNothing) {
                settings = setting;
                try {

                    // If there are no arguments, or title is missing, the NullPointerException is
                    // caught and nothing loads. A title other than the three values also loads
                    // nothing. The click listener below is still installed in every case.
                    index = getArguments().getString("index");
                    // "title" selects which product list to load
                    title = getArguments().getString("title");

                    if (title.equals("search")){
                        Product.SearchProducts(searchProductListener, index, getActivity());
                    }else if (title.equals("parents")){
                        Product.loadPopularItems(popularItemsListener);
                    }else if (title.equals("children")){
                        Product.getFeaturedItems(productListener);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }



                // Search results rely on this listener, which reads productArrayList and uses
                // KeyTableParents, until the popular or featured callback installs its own
                // listener when its data arrives; that one reads whatever the grid shows.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        try{
                            Product product = new Product();
                            // Indexes productArrayList by grid position; a position past its end
                            // throws and is caught below.
                            product = productArrayList.get(position);
                            Bundle bundle = new Bundle();
                            if(product.finalPurpose){
                                bundle.putSerializable("product", product);
                                navController.navigate(R.id.item_details,bundle);

                            }else{
                                bundle.putString("productID", product.id);
                                bundle.putString("category", Product.KeyTableParents);
                                navController.navigate(R.id.more_products,bundle);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // Installed only inside the settings callback, so before the settings arrive the
                // search key is not handled here.
                acTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the search action is handled; returning false for other actions
                        // leaves them to default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if(acTextView.getText().toString().length() > 0){
                                Bundle bundle = new Bundle();
                                bundle.putString("title", "search");
                                bundle.putString("index",acTextView.getText().toString());
                                // The arguments match the "search" branch above, with index
                                // carrying the typed text.
                                navController.navigate(R.id.search,bundle);
                                return true;
                            } else {
                                Toast.makeText(getContext(),"Enter a key word!.",Toast.LENGTH_SHORT).show();
                               return  false;
                            }
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onPaymentsUpdated(String paymentID) {

            }
            @Override
            public void onPaymentsFailed(String error, boolean doNothing) {

            }
        };

        // Everything argument-driven waits on this callback. onPaymentsFailed is empty, so after a
        // failure the grid stays empty while live typing still searches.
        Settings.ReadSystemPayments(paymentsListener);

        return view;
    }


}
