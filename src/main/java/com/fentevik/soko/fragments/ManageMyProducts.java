/*
 * Shows the products of the category passed in the fragment arguments and lets the user open one
 * for editing or delete it. Product.loadProducts delivers its results to the ProductListener built
 * in onCreateView. The list callback replaces categoryArrayList and installs a new adapter, while
 * the edit, delete and failure callbacks only show a toast. Tap and long-press handlers look up
 * products in categoryArrayList by adapter position. The toolbar becomes the activity's action
 * bar, and its basket item opens the cart.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Product;
import com.solrino.modules.listeners.ProductListener;
import com.fentevik.soko.MainActivity;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.CategoriesRecyclerViewAdapter;
import com.fentevik.soko.utils.RecyclerItemClickListener;

import java.util.ArrayList;

public class ManageMyProducts extends Fragment {
    private FirebaseAuth mAuth;
    private RecyclerView prayersList;
    private FirebaseUser currentUser;
    private NavController navController;
    private String category;
    ProductListener productListener;
    /**
     * Holds the last list from onProductsReady; RecyclerView positions index into it, so it must
     * stay the list the adapter shows.
     */
    private ArrayList<Product> categoryArrayList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_manage_my_products, container, false);
        // Looked up from the activity's nav host so the tap, popup and basket handlers can all
        // navigate with it.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        prayersList = (RecyclerView) mView.findViewById(R.id.prayersList);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        productListener= new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {
                // Each delivery rebuilds the layout manager and adapter from this list, keeping
                // the displayed rows and categoryArrayList in step.
                categoryArrayList = products;
                prayersList.setLayoutManager(new LinearLayoutManager(getContext()));
                CategoriesRecyclerViewAdapter adapter = new CategoriesRecyclerViewAdapter(getContext(), categoryArrayList);
                prayersList.setAdapter(adapter);
            }

            @Override
            public void onProductsReady(Product product) {

            }

            @Override
            public void onProductEdited(String response) {

                // The edit, delete and failure callbacks only pass the response text to a short
                // toast; they do not reload the list.
                Toast.makeText(getContext(), response, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProductDeleted(String response) {
                Toast.makeText(getContext(), response, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String toString) {
                Toast.makeText(getContext(), toString, Toast.LENGTH_SHORT).show();
            }
        };

        Toolbar toolbar = mView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // If the fragment has no arguments, getArguments() returns null and the exception is
        // caught here. The screen is still built, but with no title and no products.
        try {
            category = getArguments().getString("category");
            toolbar.setTitle(category);
            Product.loadProducts(productListener, category);
        }catch (Exception e){
            e.printStackTrace();
        }
        prayersList.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), prayersList ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, final int position) {
              Bundle mBundle = new Bundle();
              // The edit screen receives both the selected product and the category name, so
              // Product must be serializable to go into the bundle.
              mBundle.putSerializable("product", categoryArrayList.get(position));
              mBundle.putString("category", category);
              navController.navigate(R.id.edit_product, mBundle);
            }

            // A long press opens a centred popup offering delete and update for the pressed row.
            @Override public void onLongItemClick(View view, final int position) {
              PopupMenu popupMenu = new PopupMenu(getContext(), view, Gravity.CENTER, 0, R.style.PopupMenuMoreCentralized);
              popupMenu.getMenuInflater().inflate(R.menu.products_popup_menu, popupMenu.getMenu());
              popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                  @Override
                  public boolean onMenuItemClick(MenuItem item) {
                      int itemId = item.getItemId();
                      if (itemId == R.id.menu_delete) {
                          // productListener is passed along so the outcome can reach its toast
                          // callbacks.
                          Product.DeleteProduct(categoryArrayList.get(position), productListener);
                          return true;
                      }
                      if (itemId == R.id.menu_update) {
                          Bundle mBundle = new Bundle();
                          mBundle.putSerializable("product", categoryArrayList.get(position));
                          mBundle.putString("category", category);
                          navController.navigate(R.id.edit_product, mBundle);
                          return true;
                      }
                      // Returning false for any other item lets the default menu handling take it.
                      return false;
                  }
              });
              popupMenu.show();
            }
        }));

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        // Without this flag, onCreateOptionsMenu is never called and the basket item does not
        // appear on the toolbar.
        setHasOptionsMenu(true);

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated into the toolbar that was set as the support action bar above.
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_basket) {

            navController.navigate(R.id.cart);
            return true;
        }

        // Items other than the basket fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
