/*
 * Runs the shop's home screen: a toolbar with a basket-count badge, an auto-scrolling ads pager, a
 * tabbed pager of popular items grouped by category, profile and wallet labels, and a
 * delivery-time estimate from the device location. Each onResume starts three asynchronous loads
 * through listener objects built in onCreateView: ads, basket items and payment settings. When
 * settings arrive they are stored, and they start the profile, category and popular-item loads;
 * the popular items then build the tabs from whatever categories are held at that moment. Location
 * updates run between onStart and onStop, fill the address label and recompute the estimate
 * against the store location in the settings.
 */
package com.fentevik.soko.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.utils.Utils;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.ProductListener;
import com.solrino.modules.listeners.UserBasketItemsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.MainActivity;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.MyAddPagerAdapter;
import com.fentevik.soko.adapters.RestaurantListItemsAdapter;
import com.fentevik.soko.adapters.ViewPagerAdapterHome;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GlossaryHomeFragment extends Fragment implements LocationListener {

    private static final String TAG = GlossaryHomeFragment.class.getSimpleName();
    //Location setup
    private LocationManager locationManager;
    /**
     * Last fix from onLocationChanged; the payments callback reads it so a fix that came before
     * the settings still gets an estimate.
     */
    private Location mLocation;

    private Profile profile;

    private NavController navController;
    public TextView carTextView;


    //Listeners
    private UserProfileListener userProfileListener;
    private UserBasketItemsListener userBasketItemsListener;
    private ProductListener productCategoriesListener;
    private ProductListener popularItemsListener;
    private PaymentsListener paymentsListener;
    private ProductListener adsListener;

    /**
     * Replaced wholesale by the categories callback and read by initViewPager, which reverses it
     * in place.
     */
    private ArrayList<Product> categoryArrayList = new ArrayList<>();
    private ArrayList<Product> popularProductArrayList = new ArrayList<>();

    private MyAddPagerAdapter myAddPagerAdapter;


    /**
     * Static, so the basket contents and the badge count outlive this fragment instance and any
     * recreated one within the same process.
     */
    private static HashMap<String, Product> cartHashMap = new HashMap<>();

    //ViewPager
    //AutoScroll
    private ViewPager viewPager;
    private ViewPager mViewPager;
    private LinearLayout dotsLayout;
    private RelativeLayout slideBox;
    private Timer timer;
    /**
     * Next ad index and scroll direction for RemindTask; they are fields, so a new timer from
     * pageSwitcher carries on from where the old one stopped.
     */
    private int page = 0;
    private boolean minus = false;
    /**
     * A default instance until the payments callback replaces it; profile, adapters and estimates
     * read whichever instance is held when they run.
     */
    private Settings settings = new Settings();
    private TabLayout tlUserProfileTabs;
    // icons used in the tab navigation view
    private int[] tabIcons = {R.drawable.ic_message_black_24dp};


    private TextView tvUserName, tvUserEmail, tvUserLocation, tvUserLevel, tvWalletBalance,
            tvRestaurantDeliveryTime, tvMainDiscount;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_glossary_home, container, false);
        //Location
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        viewPager = root.findViewById(R.id.viewPager);
        dotsLayout = root.findViewById(R.id.layoutDots);
        slideBox = root.findViewById(R.id.slideBox);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        mViewPager = (ViewPager) root.findViewById(R.id.viewpagerPublicProfile);
        tlUserProfileTabs = (TabLayout) root.findViewById(R.id.tlUserProfileTabs);

        tvUserName = root.findViewById(R.id.tvUserName);
        tvUserEmail = root.findViewById(R.id.tvUserEmail);
        tvUserLocation = root.findViewById(R.id.tvUserLocation);
        tvUserLevel = root.findViewById(R.id.tvUserLevel);
        tvWalletBalance = root.findViewById(R.id.tvWalletBalance);
        tvRestaurantDeliveryTime = root.findViewById(R.id.tvRestaurantDeliveryTime);

        tvMainDiscount = root.findViewById(R.id.tvMainDiscount);

        //currentUser
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        FloatingActionButton fab = root.findViewById(R.id.fab);
        // Opens the search destination with a "title" argument of "children".
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString("title", "children");

                navController.navigate(R.id.search, bundle);

            }
        });


        //Toolbar
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }
        );
        toolbar.setTitle(R.string.app_name);

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        // Without this call the framework never invokes onCreateOptionsMenu, so the basket badge
        // would never be set up.
        setHasOptionsMenu(true);


        //User profile listener
        userProfileListener = new UserProfileListener() {

            @Override
            public void onContactDeleted(Profile profile, String message) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> contactArrayList) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> contactHashMap) {

            }

            @Override
            public void onProfileReady(Profile profile, boolean isSuccess) {
                try {
                    // Any exception here, such as from a null profile, is printed and leaves the
                    // labels as they were.
                    GlossaryHomeFragment.this.profile = profile;

                    tvUserName.setText(profile.getUsername());
                    tvUserEmail.setText(profile.getEmail());
                    // Appending to an empty string makes this a CharSequence; passing the bare int
                    // to setText would be read as a string resource ID.
                    tvUserLevel.setText(profile.getLevel() + "");

                    // The currency comes from the settings held at this moment, so a profile
                    // arriving before the payments callback shows the default currency.
                    tvWalletBalance.setText(settings.currency + " " + profile.getWalletBalance());


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onProfileFail(String message, boolean isSuccess) {

                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

            }
        };

        //Basket items listeners
        userBasketItemsListener = new UserBasketItemsListener() {
            @Override
            public void onUserBasketItemsReady(HashMap<String, Product> userBasketItemHashMap, boolean isSuccess) {
                // carTextView is only assigned in onCreateOptionsMenu, so it is null until the
                // menu has been created; the menu then shows the stored count itself.
                cartHashMap = userBasketItemHashMap;

                showBasketCount();
            }

            @Override
            public void onUserBasketItemsFail(String message, boolean isSuccess) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        //Product categories list listener
        productCategoriesListener = new ProductListener() {
            @Override
            public void onProductsReady(Product productsArrayList) {

            }

            @Override
            public void onProductsReady(ArrayList<Product> productArrayList) {

                categoryArrayList.clear();
                // The incoming list replaces the field, so initViewPager sees exactly what the
                // latest category load delivered.
                categoryArrayList = productArrayList;

            }

            @Override
            public void onProductDeleted(String message) {

            }

            @Override
            public void onProductEdited(String message) {

            }

            @Override
            public void onFailure(String message) {

            }
        };

        //Popular listener
        popularItemsListener = new ProductListener() {
            @Override
            public void onProductsReady(Product productsArrayList) {

            }

            @Override
            public void onProductsReady(ArrayList<Product> productArrayList) {

                popularProductArrayList.clear();
                popularProductArrayList = productArrayList;

                // Tabs are rebuilt on each popular-items delivery; categories not yet loaded
                // simply produce no tabs.
                initViewPager();
            }

            @Override
            public void onProductDeleted(String message) {

            }

            @Override
            public void onProductEdited(String message) {

            }

            @Override
            public void onFailure(String message) {

            }
        };

        //Ads listener
        adsListener = new ProductListener() {
            @Override
            public void onProductsReady(Product productsArrayList) {

            }

            @Override
            public void onProductsReady(ArrayList<Product> productArrayList) {

                // A fresh adapter for each ads delivery, given the dots row and slide box so it
                // can manage them alongside the pages.
                myAddPagerAdapter = new MyAddPagerAdapter(getContext(), productArrayList, dotsLayout, slideBox);
                viewPager.setAdapter(myAddPagerAdapter);
                // Five seconds between slides; the ad count bounds the bounce in RemindTask.
                pageSwitcher(5, productArrayList.size());

            }

            @Override
            public void onProductDeleted(String message) {

            }

            @Override
            public void onProductEdited(String message) {

            }

            @Override
            public void onFailure(String message) {

            }
        };

        //Payments settings listener
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings payments, boolean isSuccess) {

                try {
                    GlossaryHomeFragment.this.settings = payments;

                    // These three loads start only once settings are stored, so their callbacks
                    // can rely on the currency and discount values being current.
                    Profile.LoadUserProfile(userProfileListener);
                    Product.loadProductCategories(productCategoriesListener);
                    Product.loadPopularItems(popularItemsListener);

                    //Delivery time estimate, at least 5. Without a fix yet, onLocationChanged
                    // sets it later, and the discount below still shows.
                    if (mLocation != null) {
                        int deliveryTime = (int) Utils.CalculateTravelTime(getContext(),
                                mLocation.getLatitude(),
                                mLocation.getLongitude(),
                                settings.storeLocation.getLatitude(),
                                settings.storeLocation.getLongitude());

                        // Clamps to a floor of five: a computed 3 shows 5, a computed 12 shows 12.
                        int estimation = (deliveryTime < 5) ? 5 : deliveryTime;

                        tvRestaurantDeliveryTime.setText(estimation + "");
                    }

                    if (settings.isRunningDiscount) {
                        tvMainDiscount.setVisibility(View.VISIBLE);
                        // A badge of 15 shows as "-15%"; the label stays hidden when no discount
                        // runs.
                        tvMainDiscount.setText("-" + settings.discountBadge + "%");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onPaymentsUpdated(String message) {

            }

            @Override
            public void onPaymentsFailed(String message, boolean isSuccess) {
                Log.e(TAG, message);

            }


        };

        return root;
    }

    /**
     * Builds one tab page: an unattached inflated layout whose RecyclerView lists the given items
     * through RestaurantListItemsAdapter, with the nav controller and current settings for its
     * rows.
     */
    public View getMenuItemListViewPager(HashMap<String, Product> menu) {

        Log.e(TAG, menu.size() + "");

        View view;

        RestaurantListItemsAdapter afterAdapter = new RestaurantListItemsAdapter(getContext(), menu, navController, settings);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.restaurant_menu_list, null, false);

        RecyclerView rv = view.findViewById(R.id.parentsRecyclerView);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(afterAdapter);

        rv.invalidate();

        return view;
    }

    private void initViewPager() {

        //One tab per category that has popular items
        ViewPagerAdapterHome viewPagerAdapter = new ViewPagerAdapterHome(getContext(), tlUserProfileTabs);

        // Reverses the held list in place, so the tab order is the opposite of the loaded category
        // order.
        Collections.reverse(categoryArrayList);
        for (int i = 0; i < categoryArrayList.size(); i++) {

            Product category = categoryArrayList.get(i);

            HashMap<String, Product> hashMap = new HashMap<>();
            // Collects the popular items whose categoryID matches this category's id, keyed by
            // item id so a repeated id keeps only the last item; for category c1 and items A(c1),
            // B(c2), the map is {A}.
            for (int j = 0; j < popularProductArrayList.size(); j++) {
                Product item = popularProductArrayList.get(j);

                if (category.id.equals(item.categoryID)) {

                    hashMap.put(item.id, item);

                }

            }

            try {

                // Categories with no popular items get no tab, so the tab count can be below the
                // category count.
                if (hashMap.size() > 0) {

                    viewPagerAdapter.addView(getMenuItemListViewPager(hashMap), categoryArrayList.get(i).label,
                            tabIcons[0]);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {
            mViewPager.setAdapter(viewPagerAdapter);
            // Keeps every page alive, so swiping between tabs does not rebuild their lists.
            mViewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // The tab row takes its tabs and titles from the adapter's pages, so this must follow
            // setAdapter.
            tlUserProfileTabs.setupWithViewPager(mViewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void pageSwitcher(int seconds, int pageCount) {
        // The previous ads' timer stops; onPause stops the last one.
        if (timer != null) timer.cancel();
        timer = new Timer(); // At this line a new Thread will be created
        // The first run has no delay, so the current index is applied at once; later runs follow
        // every seconds×1000 ms, e.g. 5 gives 5000.
        timer.scheduleAtFixedRate(new RemindTask(pageCount), 0, seconds * 1000); // period
        // in
        // milliseconds
    }

    private void enableAvailableProviders() {

        // Callback method request permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 0 is the one onRequestPermissionsResult checks; on a grant it calls
                // this method again and passes the check.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                return;
            }
        }

        //Start
        locationManager.removeUpdates(this);

        List<String> providers = locationManager.getProviders(true);

        for (String provider : providers) {
            // Only enabled GPS and network providers are used; passive and other providers are
            // skipped.
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                // Zero minimum time and distance asks for every update the provider produces.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {

            // Only the first result is checked, matching the single permission requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                enableAvailableProviders();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //On Start
        enableAvailableProviders();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // Fills the address label before the fix is stored; the estimate below uses the new fix.
        getAddress(location.getLatitude(), location.getLongitude());

        mLocation = location;

        try {
            // Any exception from the estimate is printed and leaves the label unchanged; the
            // payments callback computes the same value when settings arrive after a fix.
            int deliveryTime = (int) Utils.CalculateTravelTime(getContext(),
                    mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    settings.storeLocation.getLatitude(),
                    settings.storeLocation.getLongitude());

            // Same floor of five as in the payments callback.
            int estimation = (deliveryTime < 5) ? 5 : deliveryTime;

            tvRestaurantDeliveryTime.setText(estimation + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void getAddress(double lat, double lng) {
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        try {
            // Asks for at most one result; a null or empty list leaves the location label
            // unchanged.
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
            if (addressList != null && addressList.size() > 0) {

                String address2 = addressList.get(0).getAddressLine(0);

                Log.v("IGA", "Address" + address2);

                tvUserLocation.setText(address2);

            }
        } catch (IOException e) {
            e.printStackTrace();
            // A geocoding I/O failure is shown to the user as a toast with its message.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three loads restart on each resume; the payments load in turn triggers the profile,
        // category and popular-item loads.
        Product.getAds(adsListener);
        Product.loadBasketItems(userBasketItemsListener);

        Settings.ReadSystemPayments(paymentsListener);
    }

    @Override
    public void onPause() {
        // The ads timer stops with the screen; the ads load in onResume starts it again.
        if (timer != null) timer.cancel();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pairs with the registration made in onStart, so no updates reach this fragment while it
        // is stopped.
        locationManager.removeUpdates(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.main, menu);

        final MenuItem mi = menu.findItem(R.id.menu_basket);

        // Custom action view showing the cart count
        MenuItemCompat.setActionView(mi, R.layout.cart_menu_item);
        // With a custom action view the item's own clicks go to that view, so the listener below
        // sets navigation to the cart directly.
        RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(mi);
        carTextView = (TextView) notifCount.findViewById(R.id.cartCountTextView);
        // Shows any count that arrived before the menu existed.
        showBasketCount();

        notifCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    navController.navigate(R.id.cart);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Hidden at zero items; with three items the badge reads "3". Concatenation keeps setText from
     * treating the count as a resource ID.
     */
    private void showBasketCount() {
        if (carTextView == null) return;

        if (cartHashMap.size() < 1) carTextView.setVisibility(View.GONE);
        else {
            carTextView.setText("" + cartHashMap.size());
            carTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles a basket selection that arrives through the normal menu dispatch rather than the
        // action view's click listener.
        if (item.getItemId() == R.id.menu_basket) {
            navController.navigate(R.id.cart);
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Moves the ads pager back and forth between the first and last page instead of wrapping
     * around.
     */
    class RemindTask extends TimerTask {
        int pageCount;

        RemindTask(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void run() {
            try {
                // TimerTask runs on the Timer's own thread, so paging has to be posted to the UI
                // thread. The timer is cancelled in onPause; a run already under way when the
                // fragment is detached finds getActivity() null, and the exception is swallowed
                // below.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With pageCount 3 from page 0: items 0,1,2 while counting up; at page 3
                        // it turns, sets index 3 (ViewPager clamps it to the last page), then 2,1;
                        // at page 0 it sets 0 and leaves page at -1, which clamps to 0 on the next
                        // run before counting up again.
                        if (page > pageCount - 1) {
                            minus = true;
                            viewPager.setCurrentItem(page--);
                        } else if (minus == true) {
                            if (page == 0) {
                                minus = false;
                                viewPager.setCurrentItem(page--);
                            } else
                                viewPager.setCurrentItem(page--);
                        } else
                            viewPager.setCurrentItem(page++);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

}
