/*
 * Displays one product with its gallery, price, ratings, featured siblings and latest discussion
 * message, and lets the user rate it from a bottom sheet. onCreateView wires the views and builds
 * the listeners, then starts two independent requests: payment settings and the product's ratings.
 * When settings arrive they are stored in the shared settings field, and only then is the
 * product's information fetched, because its callback formats prices with settings.currency. That
 * callback in turn requests featured items by the fetched product's parentID. loadDiscussions runs
 * on every resume, separately from that chain, and fills the message preview through a second
 * lookup of the publisher's profile.
 */
package com.fentevik.soko.fragments;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.DiscussionModule;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.UserProductRatting;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.ProductListener;
import com.solrino.modules.listeners.UserProductRattingListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.FeaturedItemsGridAdapter;
import com.fentevik.soko.adapters.MyProductGalleryPagerAdapter;
import com.fentevik.soko.constants.Constants;
import com.fentevik.soko.helpers.ExpandableHeightGridView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows one product passed in the arguments under "product". Loading runs as a chain: payment
 * settings, then the product's details, then featured items under the same parent. Rating and
 * ratings-count fields come from the fetched product. The latest discussion message, if any, is
 * shown as a preview.
 */
public class StaticItemDetails extends Fragment {
    public Button addToCartBasket,cancelAdd;

    public TextView itemName, itemAmount, description, count;

    private  TextView userResponse,userFullName,userResponseDate;

    private ImageView  discuserImage;

    private RelativeLayout sampleMessageView;

    private ExpandableHeightGridView grid;
    /**
     * Null until onPaymentsReady stores it; the product-details callback and the featured grid
     * adapter both read it, and neither is started before that point.
     */
    Settings settings;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    private  DatabaseReference ref;

    private  ArrayList<DiscussionModule> discussionModuleArrayList;

    private  Button btn_show_full_discussion;

    public LinearLayout dotsLayout;

    public  RelativeLayout slideBox;

    public ProgressDialog dialog;

    /**
     * Static, so it is shared by every instance of this fragment; each onCreateView replaces it
     * with the behavior of its own bottom sheet.
     */
    public static BottomSheetBehavior behavior;
    public  Button rateProduct;
    LinearLayout discountedPriceLinearLayout;
    TextView discountedPrice,itemAverageRatting,itemReviewsCount,itemAverageCount;
    public ViewPager viewPager;

    private RelativeLayout layout_request_message_box;

    /**
     * Replaced by the list from each featured-items callback; the grid's click handler indexes
     * this field by position, so it must hold the same list the adapter shows.
     */
    private  ArrayList<Product> FeaturedItemsArrayList = new ArrayList<Product>();
    /**
     * The empty default is overwritten in onCreateView by the "product" argument; the gallery,
     * ratings fetch, discussion lookup and rating submission all use that argument object.
     */
    public Product product = new Product();
    private  boolean goToCart = false;
    HashMap<String, UserProductRatting> userProductRattingHashMap = new HashMap<>();
    UserProductRattingListener userProductRattingListener;
    PaymentsListener paymentsListener;
    ProductListener productInformationListener;
    ProductListener productListener;
    private NavController navController;
    private static final String TAG = "StaticItemDetails";

    UserProfileListener userProfileListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v1 = inflater.inflate(R.layout.fragment_static_item_details, container, false);
        itemName = (TextView)v1.findViewById(R.id.itemName);
        itemAmount = (TextView)v1.findViewById(R.id.itemAmount);
        description = (TextView)v1.findViewById(R.id.description);
        rateProduct = (Button)v1.findViewById(R.id.rateProduct);
        itemAverageRatting = (TextView)v1.findViewById(R.id.itemAverageRatting);
        itemReviewsCount = (TextView)v1.findViewById(R.id.itemReviewsCount);
        itemAverageCount = (TextView)v1.findViewById(R.id.itemAverageCount);
        grid = (ExpandableHeightGridView) v1.findViewById(R.id.itemsGrid);

        // Resolves the controller of the activity's nav host, so this fragment only works inside
        // an activity whose layout has R.id.nav_host_fragment; otherwise this call throws.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);



        grid.setExpanded(true);

        cancelAdd = (Button)v1.findViewById(R.id.cancelAdd);
        addToCartBasket = (Button)v1.findViewById(R.id.addToCartBasket);

        viewPager = (ViewPager)v1.findViewById(R.id.viewPager);

        dotsLayout = (LinearLayout)v1.findViewById(R.id.layoutDots);
        slideBox = (RelativeLayout) v1.findViewById(R.id.slideBox);

        layout_request_message_box = (RelativeLayout) v1.findViewById(R.id.layout_request_message_box);
        sampleMessageView = (RelativeLayout) v1.findViewById(R.id.sampleMessageView);

        btn_show_full_discussion = (Button) v1.findViewById(R.id.btn_show_full_discussion);


        discuserImage= (ImageView)v1. findViewById(R.id.discuserImage);
        userResponse = (TextView) v1. findViewById(R.id.userResponse);
        userFullName = (TextView) v1. findViewById(R.id.userFullName);
        userResponseDate = (TextView) v1. findViewById(R.id.userResponseDate);


        ref = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();



        discountedPriceLinearLayout=(LinearLayout) v1.findViewById(R.id.discountedPriceLinearLayout);
        discountedPrice=(TextView) v1.findViewById(R.id.discountedPrice);



        // Last step of the loading chain, started from the product-details callback with the
        // product's parentID; each result builds a fresh adapter and click handler for the grid.
        productListener = new ProductListener() {
            @Override
            public void onProductsReady(final ArrayList<Product> productArrayList) {
                // clear() empties the previous list object before the field is pointed at the new
                // list from the callback.
                FeaturedItemsArrayList.clear();
                FeaturedItemsArrayList = productArrayList;
                FeaturedItemsGridAdapter featuredItemsGridAdapter = new FeaturedItemsGridAdapter(getContext(), FeaturedItemsArrayList,settings);
                grid.setAdapter(featuredItemsGridAdapter);

                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            Product procduct  = new Product();
                            procduct = FeaturedItemsArrayList.get(position);
                            Bundle info = new Bundle();
                            // A product with finalPurpose opens the item-details screen with the
                            // whole product; any other opens the more-products screen with only
                            // its id and the children category, so it is browsed as a group. Any
                            // failure here is only printed.
                            if (procduct.finalPurpose){
                                info.putSerializable("product",procduct);
                                navController.navigate(R.id.item_details,info);
                            }else {
                                info.putString("productID",procduct.id);
                                info.putString("category",Product.KeyTableChildren);
                                navController.navigate(R.id.more_products,info);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onProductsReady(Product thisBranchProduct) {

            }

            @Override
            public void onProductEdited(String message) {

            }

            @Override
            public void onProductDeleted(String message) {

            }

            @Override
            public void onFailure(String message) {

            }
        };

        // Only the single-product callback is used. Label, price, ratings and description come
        // from the fetched product. The discount is read from this fragment's argument product.
        productInformationListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> productArrayList) {

            }

            @Override
            public void onProductsReady(Product product) {
                try {
                    itemName.setText(product.label);
                    // Shows the currency, a space and the price, e.g. currency "USD" and price 12
                    // give "USD 12"; settings is set here because this listener is only started
                    // from onPaymentsReady.
                    itemAmount.setText(""+settings.currency+" "+product.price);
                    // Nested so that a failure while filling the rating fields does not stop the
                    // discount, description and featured-items steps below.
                    try {
                        String Reviews = product.itemReviewsCount+" reviews";
                        itemAverageRatting.setText(product.itemAverageRatting);
                        itemReviewsCount.setText(""+Reviews);
                        itemAverageCount.setText(product.itemAverageCount);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    if (StaticItemDetails.this.product.discount){
                        discountedPrice.setTypeface(null, Typeface.BOLD);
                        // OR keeps the view's existing paint flags and adds strike-through, so the
                        // full price stays visible but crossed out next to the discounted price.
                        itemAmount.setPaintFlags(itemAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        String discPrice = settings.currency+" "+StaticItemDetails.this.product.discountPrice;
                        discountedPriceLinearLayout.setVisibility(View.VISIBLE);
                        discountedPrice.setText(discPrice);

                    }
                    description.setText(product.description);
                    // Featured items are requested only after the details arrive, using the
                    // fetched product's parentID rather than the argument's.
                    Product.getFeaturedItems(productListener,product.parentID);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProductEdited(String message) {

            }

            @Override
            public void onProductDeleted(String message) {

            }

            @Override
            public void onFailure(String message) {

            }
        };

        userProductRattingListener = new UserProductRattingListener() {
            @Override
            public void onProductRattingReady(HashMap<String, UserProductRatting> userProductRattingHashMap) {
                // Keeps the ratings map returned for this product; the callback replaces the whole
                // map rather than merging into it.
                StaticItemDetails.this.userProductRattingHashMap = userProductRattingHashMap;
            }

            @Override
            public void onProductRattingAdded(String message) {

            }

            @Override
            public void onFailure(String message) {

            }
        };

        // First step of the loading chain: the settings are stored before the product fetch
        // starts, so the price formatting that follows has a currency.
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings systemPayments, boolean isInitalQuery) {
                settings = systemPayments;
                Product.FetchProductInformation(productInformationListener, product);
            }

            @Override
            public void onPaymentsUpdated(String message) {

            }

            @Override
            public void onPaymentsFailed(String message, boolean isInitalQuery) {

            }
        };

        // A missing argument bundle or "product" entry throws here and is only printed, so no
        // gallery, settings or ratings load; the bottom sheet, buttons and discussion setup below
        // still run.
        try {
            product = (Product) getArguments().getSerializable("product");
            // The gallery adapter is given the dots layout and slide box so it can draw its own
            // page indicators.
            MyProductGalleryPagerAdapter adapter = new MyProductGalleryPagerAdapter(getContext(), product.productGallery,dotsLayout,slideBox);
            viewPager.setAdapter(adapter);
            Settings.ReadSystemPayments(paymentsListener);
            UserProductRatting.FetchClientsReactions(userProductRattingListener,product);
        } catch (Exception e) {
            e.printStackTrace();
        }

        behavior = BottomSheetBehavior.from(v1.findViewById(R.id.design_bottom_sheet));

        // Starts collapsed; rateProduct expands the sheet and a valid submission collapses it
        // again.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {





            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);


        rateProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                goToCart = false;
            }
        });

        Button submitRatingButton = v1.findViewById(R.id.rattingButton);
        RatingBar ratingBar = v1.findViewById(R.id.ratingBar);
        EditText commentEditText = v1.findViewById(R.id.commentEditText);


        submitRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast truncates, so 2.5 stars becomes 2 and 0.5 stars becomes 0, which the
                // check below rejects.
                int rate = (int) ratingBar.getRating();

                boolean ready = true;

                // Both checks run before deciding, so a missing rating and a missing comment are
                // reported together.
                if (rate<1){
                    ready = false;
                    Toast.makeText(getActivity(), "Minimum Ratting should be 1.", Toast.LENGTH_SHORT).show();
                }


                if (commentEditText.getText().toString().isEmpty()) {
                    commentEditText.setError("Comment Is Required");
                    ready = false;
                }

                if (ready){
                    // Submission has no callback here, so the sheet collapses and the comment
                    // clears as soon as the request is issued, whatever its outcome.
                    Product.AddProductRatting(product, rate, commentEditText.getText().toString());
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    commentEditText.setText("");

                }


            }
        });




        userProfileListener = new UserProfileListener() {

            @Override
            public void onProfileReady(Profile myProfile, boolean isInitalQuery) {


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
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

            }
        };



        // Both this box and the full-discussion button open the same discussions screen keyed by
        // the product's id.
        layout_request_message_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle info = new Bundle();
                info.putString("postID",product.id);
                navController.navigate(R.id.openDiscussions,info);


            }
        });


        btn_show_full_discussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Bundle info = new Bundle();
                info.putString("postID",product.id);
                navController.navigate(R.id.openDiscussions,info);


            }
        });


        return v1;
    }




    /**
     * Loads only the newest message for the product: children are ordered by publishTimeMillis and
     * limitToLast(1) keeps the one with the largest value. A single-value listener reads once, so
     * later messages appear only after the next resume.
     */
    public void loadDiscussions() {
        try {

            FirebaseDatabase.getInstance().getReference().child(DiscussionModule.KeyTable).child(product.id).orderByChild("publishTimeMillis").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        discussionModuleArrayList = FireBaseHelper.readSnapShot(dataSnapshot, DiscussionModule.class);


                        try {
                            // The preview is made visible only when a message exists; nothing in
                            // this method hides it again.
                            if (!discussionModuleArrayList.isEmpty()) {
                                sampleMessageView.setVisibility(View.VISIBLE);


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // With no messages this get(0) throws, which the outer catch prints, so
                        // the text and profile lookup are skipped.
                        DiscussionModule discussionModule = discussionModuleArrayList.get(0);

                        userResponse.setText(discussionModule.message);

                        // A second one-time read fetches the publisher's profile by publisherID to
                        // fill the name and photo.
                        FirebaseDatabase.getInstance().getReference().child(Profile.KeyTable).child(discussionModule.publisherID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Profile profile = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, Profile.class);

                                // A publisher without a profile record leaves the photo and name
                                // out; the message and its date still show.
                                if (profile != null) {
                                    Constants.DisplayImage(getContext(),profile.getPhotoUrl(),discuserImage);
                                    userFullName.setText(profile.getUsername());
                                }


                                long timeInMillis = discussionModule.publishTimeMillis;
                                Date date = new Date(timeInMillis);
                                // Formats with a two-digit day, the full month name, a comma and a
                                // four-digit year, using the device's default time zone and
                                // locale.
                                DateFormat format = new SimpleDateFormat("dd MMMM, yyyy");
                                String finalDate = format.format(date);
                                userResponseDate.setText(finalDate);

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here on each resume, not in onCreateView, refreshes the preview after the user
        // returns from the discussions screen.
        loadDiscussions();

    }
}
