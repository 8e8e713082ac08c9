/*
 * Shows one product handed in as the "product" argument and lets the user pick a quantity and add
 * it to the cart or buy it. onCreateView binds the views, builds the listener objects, reads the
 * argument and wires the buttons. Each onResume asks Settings.ReadSystemPayments for settings, and
 * its callback fills prices (prefixed by the settings currency), ratings, description and gallery.
 * That callback also starts the related-products and ratings fetches and records a visit, while
 * loadDiscussions shows the newest discussion message. The product, the settings, the quantity
 * held as text in count and the goToCart flag are shared by these callbacks and click handlers.
 */
package com.fentevik.soko.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.solrino.modules.listeners.CartListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.ProductListener;
import com.solrino.modules.listeners.UserProductRattingListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.adapters.FeaturedItemsGridAdapter;
import com.fentevik.soko.adapters.MyProductGalleryPagerAdapter;
import com.fentevik.soko.constants.Constants;
import com.fentevik.soko.helpers.ExpandableHeightGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ItemDetails extends Fragment {
    private static final String TAG = "ItemDetails";
    /**
     * Related products for the grid; each onProductsReady list replaces it, and the grid click
     * handler looks items up in it by position.
     */
    private ArrayList<Product> FeaturedItemsArrayList = new ArrayList<>();
    /**
     * Set only in onPaymentsReady; every price string uses its currency, so prices and the
     * featured grid depend on that callback having run first.
     */
    Settings settings;
    public TextView count, itemName, txtItemName, itemAmount, txtItemAmount, txtTotalItemAmount, description;
    TextView discountedPrice, itemReviewsCount, itemAverageRatting, itemAverageCount;
    private NavController navController;
    Button addToCart, addToCartBasket, cancelAdd, buyNow;
    /**
     * Replaced in onCreateView by the "product" argument; if reading the argument throws, this
     * empty default stays.
     */
    public Product product = new Product();
    /**
     * Decides what addToCartBasket does after adding: true (set by buyNow) goes to the cart
     * screen, false (set by addToCart) just collapses the sheet.
     */
    private boolean goToCart = false;
    /**
     * Replaced as a whole by each map delivered to onProductRattingReady.
     */
    HashMap<String, UserProductRatting> userProductRattingHashMap = new HashMap<>();
    AlertDialog.Builder builder;
    private DatabaseReference ref;
    public LinearLayout dotsLayout;
    public ViewPager viewPager;
    public RelativeLayout slideBox;
    LinearLayout discountedPriceLinearLayout;
    private ExpandableHeightGridView grid;
    private Button btn_show_full_discussion;

    private RelativeLayout layout_request_message_box, sampleMessageView;
    private ImageView discuserImage;
    private TextView userResponse, userFullName, userResponseDate;
    private ArrayList<DiscussionModule> discussionModuleArrayList;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;


    public ProgressDialog dialog;
    /**
     * Static, so each onCreateView rebinds it to the bottom sheet of the newest view.
     */
    public static BottomSheetBehavior behavior;
    ProductListener productListener;
    UserProductRattingListener userProductRattingListener;
    UserProfileListener userProfileListener;
    CartListener cartListener;
    PaymentsListener paymentsListener;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_details, container, false);

        itemName = (TextView) view.findViewById(R.id.itemName);
        txtItemName = (TextView) view.findViewById(R.id.txtItemName);
        itemAmount = (TextView) view.findViewById(R.id.itemAmount);
        txtItemAmount = (TextView) view.findViewById(R.id.txtItemAmount);
        txtTotalItemAmount = (TextView) view.findViewById(R.id.txtTotalItemAmount);
        description = (TextView) view.findViewById(R.id.description);
        addToCart = (Button) view.findViewById(R.id.addToCart);
        buyNow = (Button) view.findViewById(R.id.buyNow);
        grid = (ExpandableHeightGridView) view.findViewById(R.id.itemsGrid);
        // Looked up from the activity's nav host, so every navigate call here goes through that
        // one host.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        grid.setExpanded(true);
        cancelAdd = (Button) view.findViewById(R.id.cancelAdd);
        addToCartBasket = (Button) view.findViewById(R.id.addToCartBasket);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        dotsLayout = (LinearLayout) view.findViewById(R.id.layoutDots);
        slideBox = (RelativeLayout) view.findViewById(R.id.slideBox);
        discountedPriceLinearLayout = (LinearLayout) view.findViewById(R.id.discountedPriceLinearLayout);
        discountedPrice = (TextView) view.findViewById(R.id.discountedPrice);
        layout_request_message_box = (RelativeLayout) view.findViewById(R.id.layout_request_message_box);
        btn_show_full_discussion = (Button) view.findViewById(R.id.btn_show_full_discussion);
        discuserImage = (ImageView) view.findViewById(R.id.discuserImage);
        userResponse = (TextView) view.findViewById(R.id.userResponse);
        userFullName = (TextView) view.findViewById(R.id.userFullName);
        userResponseDate = (TextView) view.findViewById(R.id.userResponseDate);
        sampleMessageView = (RelativeLayout) view.findViewById(R.id.sampleMessageView);
        ref = FirebaseDatabase.getInstance().getReference();

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        ImageView addCount = (ImageView) view.findViewById(R.id.addCount);
        ImageView subtractCount = (ImageView) view.findViewById(R.id.subtractCount);
        count = (TextView) view.findViewById(R.id.count);
        itemAverageRatting = (TextView) view.findViewById(R.id.itemAverageRatting);
        itemReviewsCount = (TextView) view.findViewById(R.id.itemReviewsCount);
        itemAverageCount = (TextView) view.findViewById(R.id.itemAverageCount);

        // Only the list overload does work: it fills the related-products grid and makes each cell
        // open that product.
        productListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> productArrayList) {
                // The old list object is emptied before the field is pointed at the newly
                // delivered list.
                FeaturedItemsArrayList.clear();
                FeaturedItemsArrayList = productArrayList;

                // settings is read when this runs; the fetch that triggers it starts inside
                // onPaymentsReady after settings is stored.
                grid.setAdapter(new FeaturedItemsGridAdapter(getContext(), FeaturedItemsArrayList, settings));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            Product product = new Product();
                            product = FeaturedItemsArrayList.get(position);

                            Bundle bundle = new Bundle();
                            // A product with finalPurpose reopens this detail screen with the
                            // whole product; any other opens more_products with its id and the
                            // Product.KeyTableChildren category.
                            if (product.finalPurpose) {
                                bundle.putSerializable("product", product);
                                navController.navigate(R.id.item_details, bundle);
                            } else {
                                bundle.putString("productID", product.id);
                                bundle.putString("category", Product.KeyTableChildren);
                                navController.navigate(R.id.more_products, bundle);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onProductsReady(Product productArrayList) {
            }

            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onProductEdited(String productID) {

            }

            @Override
            public void onProductDeleted(String productID) {

            }
        };
        userProductRattingListener = new UserProductRattingListener() {
            @Override
            public void onProductRattingAdded(String s) {

            }

            @Override
            public void onProductRattingReady(HashMap<String, UserProductRatting> userProductRattingHashMap) {
                // Qualified with ItemDetails.this because the parameter shadows the field of the
                // same name.
                ItemDetails.this.userProductRattingHashMap = userProductRattingHashMap;
            }

            @Override
            public void onFailure(String error) {

            }
        };
        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean onlyOne) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profileArrayList) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> userProfileHashMap) {

            }

            @Override
            public void onContactDeleted(Profile profile, String clientID) {

            }

            @Override
            public void onProfileFail(String s, boolean myProfile) {
            }
        };
        cartListener = new CartListener() {

            @Override
            public void onProductAdded(String message) {
                // Any exception while showing the confirmation toast is printed and dropped.
                try {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onProductDeleted(String product) {

            }

            @Override
            public void onQtyUpdateFail(String updateMessage) {

            }

            @Override
            public void onQtyUpdated(String updateMessage) {

            }
        };
        // Main rendering path: runs when Settings.ReadSystemPayments, called from onResume,
        // delivers settings.
        paymentsListener = new PaymentsListener() {

            @Override
            public void onPaymentsReady(Settings settings, boolean buy_only) {
                // Stored before anything else so the price strings below and the featured grid
                // adapter can use its currency.
                ItemDetails.this.settings = settings;

                try {
                    itemName.setText(product.label);
                    txtItemName.setText(product.label);
                    itemAmount.setText(ItemDetails.this.settings.currency + " " + product.price);

                    // Rating fields are wrapped on their own so a failure here does not stop the
                    // prices, description and gallery from being filled.
                    try {
                        String numberOfReviews = product.itemReviewsCount + " reviews";
                        itemAverageRatting.setText(product.itemAverageRatting);
                        itemReviewsCount.setText(numberOfReviews);
                        itemAverageCount.setText(product.itemAverageCount);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }



                    // With a discount the list price is struck through, the discount line is
                    // shown, and both unit and total show discountPrice. Example: currency C,
                    // price 10, discountPrice 8 gives itemAmount "C 10" struck through and "C 8"
                    // in the other three fields.
                    if (product.discount) {
                        discountedPrice.setTypeface(null, Typeface.BOLD);
                        itemAmount.setPaintFlags(itemAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        String discPrice = ItemDetails.this.settings.currency + " " + product.discountPrice;
                        discountedPriceLinearLayout.setVisibility(View.VISIBLE);
                        discountedPrice.setText(discPrice);
                        txtItemAmount.setText(discPrice);
                        txtTotalItemAmount.setText(discPrice);
                    } else {
                        txtItemAmount.setText(ItemDetails.this.settings.currency + " " + product.price);
                        txtTotalItemAmount.setText(ItemDetails.this.settings.currency + " " + product.price);
                    }

                    description.setText(product.description);
                    // Three server calls start here: related items under the same parentID
                    // (answered by productListener), user reactions (userProductRattingListener)
                    // and a visit record, which is made each time this callback fires.
                    Product.getFeaturedItems(productListener, product.parentID);
                    UserProductRatting.FetchClientsReactions(userProductRattingListener, product);
                    Product.AddProductVisit(product.id, product.productPurpose);

                    // The gallery adapter also receives the dots layout and slide box.
                    viewPager.setAdapter(new MyProductGalleryPagerAdapter(getContext(), product.productGallery, dotsLayout, slideBox));

                    // The quantity lives only in the count text; both handlers parse it, change it
                    // and recompute the total. They are set again each time this callback runs,
                    // replacing the earlier handlers.
                    addCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (product.discount) {
                                // Total equals unit price times the new count, rounded to two
                                // decimals. Example: discountPrice 2.5 and count "2" give cnt 3, d
                                // 7.5, round(750) 750, back to 7.5, shown as "C 7.5" (no trailing
                                // zero, since it is double-to-string).
                                int cnt = Integer.parseInt(count.getText().toString()) + 1;
                                double price = product.discountPrice;
                                double d = (price * cnt);
                                count.setText(String.valueOf(cnt));
                                // The scale number help us determine how many decimal places the round function works upto.
                                int scaleOfRounding = 100;
                                // Scaling by 100, rounding to a long and dividing back keeps at
                                // most two decimal places.
                                d = Math.round(d * scaleOfRounding);
                                d = d / scaleOfRounding;

                                String priceStr = ItemDetails.this.settings.currency + " " + d;
                                txtTotalItemAmount.setText(priceStr);

                            } else {
                                // Same calculation as the discounted branch, but with the list
                                // price.
                                int cnt = Integer.parseInt(count.getText().toString()) + 1;
                                double price = product.price;
                                double d = (price * cnt);
                                count.setText(String.valueOf(cnt));
                                // The scale number help us determine how many decimal places the round function works upto.
                                int scaleOfRounding = 100;
                                d = Math.round(d * scaleOfRounding);
                                d = d / scaleOfRounding;

                                String priceStr = ItemDetails.this.settings.currency + " " + d;
                                txtTotalItemAmount.setText(priceStr);
                            }
                        }
                    });
                    subtractCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (product.discount) {

                                int cnt = Integer.parseInt(count.getText().toString());
                                // The quantity never drops below 1; at 1 the click changes
                                // nothing.
                                if (cnt > 1) {
                                    cnt = cnt - 1;
                                    double price = product.discountPrice;
                                    double d = (price * cnt);
                                    count.setText(String.valueOf(cnt));
                                    // The scale number help us determine how many decimal places the round function works upto.
                                    int scaleOfRounding = 100;
                                    d = Math.round(d * scaleOfRounding);
                                    d = d / scaleOfRounding;
                                    String priceStr = ItemDetails.this.settings.currency + " " + d;
                                    txtTotalItemAmount.setText(priceStr);
                                }
                            } else {
                                int cnt = Integer.parseInt(count.getText().toString());
                                if (cnt > 1) {
                                    cnt = cnt - 1;
                                    double price = product.price;
                                    double d = (price * cnt);
                                    count.setText(String.valueOf(cnt));
                                    // The scale number help us determine how many decimal places the round function works upto.
                                    int scaleOfRounding = 100;
                                    d = Math.round(d * scaleOfRounding);
                                    d = d / scaleOfRounding;
                                    String priceStr = ItemDetails.this.settings.currency + " " + d;
                                    txtTotalItemAmount.setText(priceStr);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure above stops the rest of the rendering and is only printed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onPaymentsFailed(String error, boolean buy_only) {

            }

            @Override
            public void onPaymentsUpdated(String Message) {

            }
        };


        try {
            // A missing argument bundle or a value that is not a Product throws here; it is caught
            // and the default product stays.
            product = (Product) getArguments().getSerializable("product");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final View bottomSheet = view.findViewById(R.id.design_bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet holding the quantity controls starts collapsed; addToCart and buyNow expand
        // it.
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
        // Not cancelable, so back and outside touches do not dismiss it.
        dialog.setCancelable(false);
        addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                goToCart = false;
            }
        });
        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                goToCart = true;
            }
        });
        cancelAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        addToCartBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read again at click time, so a login done through the dialog below
                // is seen on the next tap.
                mAuth = FirebaseAuth.getInstance();
                currentUser = mAuth.getCurrentUser();
                // Without a signed-in user nothing is added; the dialog's Yes starts LoginActivity
                // and No closes it.
                if (currentUser == null) {
                    builder = new AlertDialog.Builder(getContext());
                    builder
                            .setMessage(R.string.dialog_message)
                            .setTitle(R.string.dialog_title)
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            startActivity(new Intent(getContext(), LoginActivity.class));
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // The quantity comes from the count text; the add result is reported through
                    // cartListener, while navigation or collapsing happens at once without waiting
                    // for it.
                    int cnt = Integer.parseInt(count.getText().toString());
                    Product.AddProductToCart(ItemDetails.this.product, cnt, cartListener);
                    if (goToCart) {
                        navController.navigate(R.id.cart);
                    } else {
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });
        // The rating summary opens the rating screen with the same "product" argument.
        view.findViewById(R.id.ratingSummary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.static_item_details, getArguments());
            }
        });
        // Both the message box and the full-discussion button open the discussions screen with the
        // product id as "postID".
        layout_request_message_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("postID",product.id);
                navController.navigate(R.id.openDiscussions, bundle);
            }
        });
        btn_show_full_discussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("postID",product.id);
                navController.navigate(R.id.openDiscussions, bundle);
            }
        });

        return view;
    }
    /**
     * Reads the discussion entry under this product's id with the highest publishTimeMillis
     * (orderByChild plus limitToLast(1)). It shows its text, then does a second single read for
     * the publisher's profile to fill photo, name and date.
     */
    public void loadDiscussions(){
        try{
            FirebaseDatabase.getInstance().getReference().child(DiscussionModule.KeyTable).child(product.id).orderByChild("publishTimeMillis").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    try {
                        discussionModuleArrayList = FireBaseHelper.readSnapShot(dataSnapshot, DiscussionModule.class);
                        try {
                            // The sample message view is made visible only when an entry exists; a
                            // null list is caught here.
                            if (!discussionModuleArrayList.isEmpty()){
                                sampleMessageView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With no entries, get(0) throws; the outer catch prints it and the text,
                        // name and date are left unchanged.
                        DiscussionModule discussionModule = discussionModuleArrayList.get(0);
                        userResponse.setText(discussionModule.message);
                        FirebaseDatabase.getInstance().getReference().child(Profile.KeyTable).child(discussionModule.publisherID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                Profile profile=FireBaseHelper.readSnapShotSingleObject(dataSnapshot,Profile.class);
                                // A publisher without a profile record leaves the photo and name
                                // out; the message and its date still show.
                                if (profile != null) {
                                    Constants.DisplayImage(getContext(),profile.getPhotoUrl(),discuserImage);
                                    userFullName.setText(profile.getUsername());
                                }
                                long timeStamp=discussionModule.publishTimeMillis;
                                Date date=new Date(timeStamp);
                                // Formats as two-digit day, full month name and four-digit year in
                                // the device's default locale and time zone.
                                String postDate=new SimpleDateFormat("dd MMMM, yyyy").format(date);
                                userResponseDate.setText(postDate);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                        } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from login, the cart or another screen re-renders the
        // product and refetches the latest discussion.
        Settings.ReadSystemPayments(paymentsListener);
        loadDiscussions();
    }
}
