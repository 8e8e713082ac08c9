/*
 * Shows the product categories as a vertical list and offers a button that opens the screen for
 * adding a new category. The categories are requested once in onCreateView, and the list is filled
 * only when the loader calls back with them. A failed load leaves the list empty and shows the
 * error as a toast.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Product;
import com.solrino.modules.listeners.ProductListener;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.CategoriesRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class ItemCategories extends Fragment {

    private FloatingActionButton addPrayer;
    private RecyclerView prayersList;
    private NavController navController;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    ProductListener productListener;
    /**
     * Starts empty and is replaced, not appended to, by the list the loader returns.
     */
    private ArrayList<Product> categoryArrayList = new ArrayList<>();
    public ItemCategories() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_item_categories, container, false);
        // Found through the host activity, so the navigation host must already be in the activity
        // layout when this view is created.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        prayersList = (RecyclerView)view.findViewById(R.id.prayersList);
        addPrayer = (FloatingActionButton)view.findViewById(R.id.addPrayer);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        productListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {
                // Keeps the loader's own list object rather than a copy, so the adapter below
                // works on that same list.
                categoryArrayList = products;

                // The layout manager and a new adapter are set on every callback, so a second
                // delivery replaces the list shown instead of adding to it.
                prayersList.setLayoutManager(new LinearLayoutManager(getContext()));
                CategoriesRecyclerViewAdapter adapter = new CategoriesRecyclerViewAdapter(getContext(),categoryArrayList);
                prayersList.setAdapter(adapter);
            }

            @Override
            public void onProductsReady(Product product) {

            }

            @Override
            public void onProductEdited(String product) {

            }

            @Override
            public void onProductDeleted(String product) {

            }

            // On failure the list stays empty and the error is shown.
            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        };
        // The request starts with each new view, so coming back to this screen loads the
        // categories again.
        Product.loadCategories(productListener);
        addPrayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the add-category screen without a sign-in check, unlike the shortcuts on
                // the home screen.
                navController.navigate(R.id.add_new_category);
            }
        });
        // The toolbar navigation tap is caught but does nothing, so it does not go back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return view;
    }

}
