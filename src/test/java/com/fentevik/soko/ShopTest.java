/*
 * Runs the shop screens of MainActivity under Robolectric, end to end against the database, the
 * Firestore settings and the web services started once for the class. Each test writes its own
 * products, carts, discussions or settings under a fresh suffix, launches the activity, then acts
 * through clicks, synthesized touches, navigation and typed text. It checks both the views and the
 * stored values read back. The helpers at the top build a product one level below another, climb
 * from a view to its clickable parent or list row, and rebind rows. The checkout helpers must run
 * in order: fill the cart, reach checkout, open the address picker, submit it, then look up the
 * orders. Tests that change shared settings or constants put them back in finally blocks, and
 * every test ends signed out.
 */
package com.fentevik.soko;

import static com.fentevik.soko.TestSupport.db;
import static com.fentevik.soko.TestSupport.fix;
import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.launch;
import static com.fentevik.soko.TestSupport.read;
import static com.fentevik.soko.TestSupport.shown;
import static com.fentevik.soko.TestSupport.signUp;
import static com.fentevik.soko.TestSupport.texts;
import static com.fentevik.soko.TestSupport.until;
import static com.fentevik.soko.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.android.volley.NetworkDispatcher;

import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.adapters.ViewPagerAdapterHome;
import com.fentevik.soko.activities.PickDeliveryAddress;
import com.fentevik.soko.fragments.StaticItemDetails;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrino.delivery.activities.PlacesAutoCompleteActivity;
import com.solrino.modules.AutocompleteModule;
import com.solrino.modules.DeliveryAddress;
import com.solrino.modules.DiscussionModule;
import com.solrino.modules.DiscussionReplyModule;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Product;
import com.solrino.modules.constants.Constants;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.ProductListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The shop: browsing, search, product details, rating, discussions, the cart and checkout. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Runs once, before any test in the class, so every search, places lookup and checkout below
     * can reach the web services.
     */
    @BeforeClass
    public static void webServices() throws Exception {
        standin.WebServices.start();
    }

    /**
     * Signs out after each test, so the next test starts signed out unless it calls signUp itself.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    // ---- fixtures and gestures ----

    private static int serial;

    /** A suffix no other test uses, so each test sees only its own products. */
    private static String fresh() {
        // The nanosecond clock plus a per-class counter, for example "123456789x3", so two calls
        // in the same nanosecond still differ; the ids and labels built from it match no other
        // test's rows.
        return System.nanoTime() + "x" + (++serial);
    }

    /**
     * Builds an unsaved product whose productPurpose names the table it will be stored under.
     */
    private static Product product(String table, String id, String label, double price) {
        Product p = new Product();
        p.id = id;
        p.label = label;
        p.price = price;
        p.productPurpose = table;
        // Only a priced product is final: price 2500 gives true, while a price of 0 (a category or
        // other grouping level) gives false.
        p.finalPurpose = price > 0;
        return p;
    }

    /** A product one level down: its categoryID, parentID or childID is the one above. */
    private static Product child(String table, String name, String n, double price, String above) {
        // The id is name plus suffix with no space and the label has a space, so
        // child(KeyTableParents, "Mangoes", "7x1", 0, "fruit7x1") has id "Mangoes7x1" and label
        // "Mangoes 7x1".
        Product p = product(table, name + n, name + " " + n, price);
        // The link field depends on the level: Parents point to a category, Children to a parent,
        // and every other table, SubChildren included, to a child.
        if (table.equals(Product.KeyTableParents)) p.categoryID = above;
        else if (table.equals(Product.KeyTableChildren)) p.parentID = above;
        else p.childID = above;
        return p;
    }

    private static Product store(Product p) {
        // Stores at Products/<table>/<id>, the same path the tests later read viewCount and
        // ratings from.
        db().child(Product.KeyTable).child(p.productPurpose).child(p.id).setValue(p);
        // Waits before returning, so a screen launched afterwards already sees the product.
        idle();
        return p;
    }

    private static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    /**
     * The id of the current navigation destination, which the tests compare with R.id values to
     * learn which screen is showing.
     */
    private static int at(MainActivity activity) {
        return nav(activity).getCurrentDestination().getId();
    }

    private static void click(View root, String text) {
        // Finds the first view showing exactly this text under root; if none is found, the
        // assertion lists every text on screen.
        View view = withText(root, text);
        assertNotNull(text + " not in " + texts(root), view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View row(RecyclerView list, String text) {
        // Climbs from the matching text view until its parent is the list itself, so the result is
        // a direct child of the RecyclerView that getChildViewHolder accepts.
        View row = withText(list, text);
        while (row.getParent() != list) row = (View) row.getParent();
        return row;
    }

    /** A tap on the row at position, as RecyclerItemClickListener sees it. */
    private static void tapRow(RecyclerView list, int position) {
        // Only rows laid out on screen have a view, so the position must be visible.
        View row = list.getLayoutManager().findViewByPosition(position);
        // Five pixels inside the row's top-left corner, so the touch lands inside that row and in
        // no other.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 10 ms apart, short enough to count as a single tap
        // for a gesture-based item listener.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on the send drawable at the right end of an input. */
    private static void tapSend(EditText input) {
        // Two pixels inside the right edge, where an end drawable lies.
        float x = input.getRight() - 2;
        long down = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at y 5, so the send action depends only on the release
        // position.
        input.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    /** The row showing from, bound again to the item of the row showing to, as a scrolled list rebinds a row. */
    private static View rebound(RecyclerView list, String from, String to) {
        // Takes the holder now showing from and binds it to the position of to, so any view state
        // the first binding left behind would still be visible.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, from));
        list.getAdapter().bindViewHolder(holder, list.getChildAdapterPosition(row(list, to)));
        idle();
        // The same item view, now bound to the to item; the callers check it holds no trace of the
        // from item.
        return holder.itemView;
    }

    /** The index of the highlighted dot under dots, or -1. */
    private static int litDot(LinearLayout dots) {
        // The lit color is the first entry of the array_dot_active resource.
        int active = dots.getResources().getIntArray(R.array.array_dot_active)[0];
        // Returns the first dot whose text color equals that color, so when two dots are lit the
        // lower index wins.
        for (int i = 0; i < dots.getChildCount(); i++)
            if (((TextView) dots.getChildAt(i)).getCurrentTextColor() == active) return i;
        return -1;
    }

    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        // The adapter is checked on every pass, so a grid with no adapter gives an empty list and
        // not a crash.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
            labels.add(((Product) grid.getAdapter().getItem(i)).label);
        return labels;
    }

    private static MainActivity openDetails(Product product) {
        // Launches the activity, then goes straight to item_details, handing over the product as
        // the serializable "product" argument, the same argument the tests later read back from
        // the shown screen.
        MainActivity activity = launch();
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", product);
        nav(activity).navigate(R.id.item_details, bundle);
        idle();
        return activity;
    }

    // ---- the jobs, from MainActivity ----

    @Test
    public void shopHomeOpensSearchACategoryItemAndTheCart() {
        // Signs up a profile that the home screen greets by name.
        String uid = signUp("Home Walker", 1);
        String n = fresh();
        Product fruit = product(Product.KeyTableCategories, "fruit" + n, "Fruit " + n, 0);
        // Both levels get a large viewCount before they are stored.
        fruit.viewCount = 100000;
        store(fruit);
        Product mangoes = child(Product.KeyTableParents, "Mangoes", n, 0, fruit.id);
        mangoes.viewCount = 100000;
        store(mangoes);
        // One item in the cart, so the badge should read "1".
        db().child("Cart").child(uid).child(mangoes.id).setValue(mangoes);

        MainActivity activity = launch();
        assertEquals(R.id.navigation_glossary, at(activity));
        List<String> onScreen = texts(activity.getWindow().getDecorView());
        assertTrue(onScreen.toString(), onScreen.containsAll(List.of("Home Walker", "Fruit " + n, "Mangoes " + n)));
        assertEquals("1", ((TextView) activity.findViewById(R.id.cartCountTextView)).getText().toString());
        click(activity.getWindow().getDecorView(), "Mangoes " + n);
        assertEquals(R.id.more_products, at(activity));
        // A tap on a parents entry opens more_products with that product's id and its level as the
        // category.
        assertEquals(mangoes.id, shown(activity).getArguments().getString("productID"));
        assertEquals(Product.KeyTableParents, shown(activity).getArguments().getString("category"));

        // Returns to home before each button, so every button is tested from the same screen.
        nav(activity).popBackStack();
        idle();
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(R.id.search, at(activity));

        nav(activity).popBackStack();
        idle();
        ((View) activity.findViewById(R.id.cartCountTextView).getParent()).performClick();
        idle();
        assertEquals(R.id.cart, at(activity));
    }

    private static long adsTimers() {
        // Counts live threads whose names start with "Timer-", the name java.util.Timer gives its
        // background thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void shopHomeShowsTheDiscountBeforeAFixAndTheDeliveryTimeAfterAndKeepsOneAdsTimerOverReturns() throws Exception {
        // The discount settings are shared by every test, so the finally block below turns them
        // off again whatever fails.
        DocumentReference payments = FirebaseFirestore.getInstance().collection("SETTINGS").document("PAYMENTS");
        payments.update("isRunningDiscount", true, "discountBadge", 15);
        try {
            // Granted before setup, so the activity can read the location as soon as it is
            // created.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            MainActivity activity = controller.get();
            TextView discount = activity.findViewById(R.id.tvMainDiscount);
            // The badge is checked before any location fix arrives.
            assertTrue(discount.isShown());
            assertTrue(discount.getText().toString(), discount.getText().toString().startsWith("-15"));
            // a quarter degree north of the store: 27.8 km, 55 minutes at 30 km/h
            fix(0.3476 + 0.25, 32.5825, System.currentTimeMillis());
            // 27.8 km divided by 30 km/h is 0.927 hours, about 55.6 minutes, and the field shows
            // 55.
            assertEquals("55", ((TextView) activity.findViewById(R.id.tvRestaurantDeliveryTime)).getText().toString());

            // each return to the shop starts the ads timer again and the one before stops
            long timers = adsTimers();
            // Three pause and resume cycles: if each resume left its old timer running, the count
            // would end at least three above the baseline.
            for (int i = 0; i < 3; i++) controller.pause().resume();
            idle();
            // Waits until the timer count is back to the count from before the cycles.
            until(() -> adsTimers() <= timers);
        } finally {
            payments.update("isRunningDiscount", false, "discountBadge", 0);
        }
    }

    @Test
    public void productRowsReboundFromADiscountToAPlainItemShowOnlyItsPlainPrice() {
        signUp("Row Keeper", 1);
        String n = fresh();
        Product shelf = product(Product.KeyTableCategories, "shelf" + n, "Shelf " + n, 0);
        // Each of the three rows gets the same very large viewCount.
        shelf.viewCount = 1000000000;
        store(shelf);
        Product cut = child(Product.KeyTableParents, "Cut", n, 3000, shelf.id);
        // Cut is discounted from 3000 to 2500, so its first binding can set strike-through, bold
        // or a second price on the row.
        cut.discount = true;
        cut.discountPrice = 2500;
        cut.viewCount = 1000000000;
        store(cut);
        Product plain = child(Product.KeyTableParents, "Plain", n, 1000, shelf.id);
        plain.viewCount = 1000000000;
        store(plain);

        MainActivity activity = launch();
        // Climbs from the Cut label to the list holding it on the home screen.
        View tab = withText(activity.getWindow().getDecorView(), "Cut " + n);
        while (!(tab instanceof RecyclerView)) tab = (View) tab.getParent();
        Bundle bundle = new Bundle();
        bundle.putString("productID", shelf.id);
        bundle.putString("category", Product.KeyTableCategories);
        // Pass 0 checks the home list and pass 1 checks the parents list on more_products for the
        // same shelf.
        for (int screen = 0; screen < 2; screen++) {
            if (screen == 1) {
                nav(activity).navigate(R.id.more_products, bundle);
                idle();
                tab = shown(activity).getView().findViewById(R.id.parentsRecyclerView);
            }
            // The row first bound to Cut is bound again to Plain.
            View row = rebound((RecyclerView) tab, "Cut " + n, "Plain " + n);
            TextView price = row.findViewById(R.id.tvMenuPrice);
            // Only the plain price of 1000 should show; the 2500 from Cut must not carry over.
            assertTrue(texts(row).toString(), texts(row).containsAll(List.of("Plain " + n, "UGX 1000.0")));
            assertFalse(texts(row).contains("UGX 2500.0"));
            // The strike-through bit must be cleared and the typeface not bold, since these are
            // paint and typeface settings that a rebind has to reset.
            assertEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
            assertFalse(price.getTypeface() != null && price.getTypeface().isBold());
        }
    }

    @Test
    public void browsingWalksCategoryParentsChildrenAndSubChildrenToTheDetailsAndItsFieldSearches() {
        signUp("Browser", 1);
        String n = fresh();
        Product drinks = store(product(Product.KeyTableCategories, "drinks" + n, "Drinks " + n, 0));
        // Only sodas hangs under drinks; juices points elsewhere, and lime hangs under juices, so
        // each level below lists exactly one item.
        store(child(Product.KeyTableParents, "sodas", n, 0, drinks.id));
        store(child(Product.KeyTableParents, "juices", n, 0, "elsewhere" + n));
        store(child(Product.KeyTableChildren, "cola", n, 0, "sodas" + n));
        store(child(Product.KeyTableChildren, "lime", n, 0, "juices" + n));
        Product can = store(child(Product.KeyTableSubChildren, "can", n, 1500, "cola" + n));

        MainActivity activity = launch();
        Bundle bundle = new Bundle();
        bundle.putString("productID", drinks.id);
        bundle.putString("category", Product.KeyTableCategories);
        nav(activity).navigate(R.id.more_products, bundle);
        idle();
        // Opening the category listing counts one view on the category's stored viewCount.
        assertEquals(1L, read("Products/Categories/" + drinks.id + "/viewCount").getValue());
        // Three steps down: the parent sodas, the child cola, then the sub-child can; each list
        // must hold only the next level, and a tap on its single row goes one level deeper.
        for (String level : new String[]{"sodas", "cola", "can"}) {
            RecyclerView list = activity.findViewById(R.id.parentsRecyclerView);
            assertEquals(texts(list).toString(), 1, list.getAdapter().getItemCount());
            assertTrue(texts(list).contains(level + " " + n));
            tapRow(list, 0);
        }
        // Tapping the last level, a priced sub-child, opens the details and not another listing.
        assertEquals(R.id.item_details, at(activity));
        assertEquals(can.id, ((Product) shown(activity).getArguments().getSerializable("product")).id);

        nav(activity).popBackStack();
        idle();
        // Back from the details, the listing is the one for the cola level, whose category is
        // Children.
        assertEquals(Product.KeyTableChildren, shown(activity).getArguments().getString("category"));
        TextView field = activity.findViewById(R.id.search);
        field.setText("can");
        // The search action on the listing's field opens the search screen and passes the typed
        // text as "index".
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(R.id.search, at(activity));
        assertEquals("can", shown(activity).getArguments().getString("index"));
    }

    @Test
    public void searchFindsTwoTypedWordsThroughTheServiceAndTheChildrenListingShows() throws Exception {
        signUp("Searcher", 1);
        String n = fresh();
        Product juice = product(Product.KeyTableSubChildren, "juice" + n, "Mango Juice " + n, 4000);
        store(juice);
        // Mango holds one of the typed words but not juice, so it should not match.
        store(product(Product.KeyTableSubChildren, "mango" + n, "Mango " + n, 2000));
        store(product(Product.KeyTableChildren, "kids" + n, "Kids pack " + n, 0));

        MainActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        idle();
        GridView grid = activity.findViewById(R.id.itemsGrid);
        // With no query the grid lists the Children product and leaves out the SubChildren one.
        assertTrue(labels(grid).contains("Kids pack " + n));
        assertFalse(labels(grid).contains("Mango " + n));

        ((TextView) activity.findViewById(R.id.search)).setText("juice MANGO " + n);
        // The results come back from the service on another thread, so the check is retried until
        // the grid has them.
        until(() -> labels(grid).contains("Mango Juice " + n));
        // Mango alone is left out, so exactly one result remains.
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals(R.id.item_details, at(activity));
        assertEquals(juice.id, ((Product) shown(activity).getArguments().getSerializable("product")).id);
    }

    @Test
    public void aSearchTypedInThePopularListingOpensTheTappedResultAndOneFindingNothingLeavesNoCell() throws Exception {
        signUp("Popular Searcher", 1);
        String n = fresh();
        Product popular = product(Product.KeyTableParents, "popular" + n, "Popular " + n, 0);
        // Given a large viewCount before it is stored.
        popular.viewCount = 100000;
        store(popular);
        Product tea = store(product(Product.KeyTableSubChildren, "tea" + n, "Green Tea " + n, 3000));

        MainActivity activity = launch();
        Bundle bundle = new Bundle();
        // The title "parents" makes the search screen open on the parents listing.
        bundle.putString("title", "parents");
        nav(activity).navigate(R.id.search, bundle);
        idle();
        GridView grid = activity.findViewById(R.id.itemsGrid);
        assertTrue(labels(grid).contains("Popular " + n));
        TextView field = activity.findViewById(R.id.search);
        field.setText("green tea " + n);
        until(() -> labels(grid).equals(List.of("Green Tea " + n)));
        // A query that finds nothing must produce the "No Result Found" toast and clear the old
        // results from the grid.
        field.setText("nothing " + n);
        until(() -> "No Result Found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(texts(grid).toString(), texts(grid).contains("Green Tea " + n));

        // The same query again must fill the grid once more after the empty result.
        field.setText("green tea " + n);
        until(() -> labels(grid).equals(List.of("Green Tea " + n)));
        // Tapping the only cell opens that result's details.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals(R.id.item_details, at(activity));
        assertEquals(tea.id, ((Product) shown(activity).getArguments().getSerializable("product")).id);
    }

    @Test
    public void detailsOfAProductWithoutGalleryCountAddToCartAndBuyNow() {
        String uid = signUp("Details Buyer", 1);
        String n = fresh();
        Product peas = store(child(Product.KeyTableChildren, "Peas", n, 2500, "greens" + n));
        // Beans shares the parent of Peas and should show on the Peas details.
        store(child(Product.KeyTableChildren, "Beans", n, 1000, "greens" + n));
        DiscussionModule question = new DiscussionModule();
        question.message = "Fresh today?";
        question.publisherID = uid;
        // A discussion from the signed-up user, so the preview shows both the message and the
        // publisher's name.
        db().child("discussions").child(peas.id).child("d1").setValue(question);
        idle();

        MainActivity activity = openDetails(peas);
        View view = shown(activity).getView();
        List<String> onScreen = texts(view);
        assertTrue(onScreen.toString(), onScreen.contains("Peas " + n));
        assertTrue(onScreen.contains("UGX 2500.0"));
        assertTrue(onScreen.contains("Beans " + n));
        assertTrue(onScreen.contains("Fresh today?"));
        assertTrue(onScreen.contains("Details Buyer"));
        // Opening the details counts one view on the Children row.
        assertEquals(1L, read("Products/Children/" + peas.id + "/viewCount").getValue());

        // Count 2 at 2500 each gives 5000 as the total.
        view.findViewById(R.id.addCount).performClick();
        assertEquals("2", ((TextView) view.findViewById(R.id.count)).getText().toString());
        assertEquals("UGX 5000.0", ((TextView) view.findViewById(R.id.txtTotalItemAmount)).getText().toString());
        // After addToCart, the basket button stores the count in the cart and stays on the
        // details.
        view.findViewById(R.id.addToCart).performClick();
        view.findViewById(R.id.addToCartBasket).performClick();
        idle();
        assertEquals(R.id.item_details, at(activity));
        assertEquals(2L, read("Cart/" + uid + "/" + peas.id + "/orderQuantity").getValue());

        // After buyNow, the same basket button ends on the cart screen.
        view.findViewById(R.id.buyNow).performClick();
        view.findViewById(R.id.addToCartBasket).performClick();
        idle();
        assertEquals(R.id.cart, at(activity));
    }

    @Test
    public void pagerDotsFollowThePageShownAndTabsWaitForTheirPages() {
        signUp("Dot Watcher", 1);
        String n = fresh();
        for (int i = 0; i < 2; i++) {
            Product ad = product(Product.KeyTableADS, "ad" + i + n, "Ad " + i + n, 0);
            // Publish time now, under SYSTEM/ADS, which is where the home pager reads its ads.
            ad.publishTimeMillis = System.currentTimeMillis();
            db().child("SYSTEM").child(Product.KeyTableADS).child(ad.id).setValue(ad);
        }
        idle();
        MainActivity home = launch();
        View screen = shown(home).getView();
        ViewPager ads = screen.findViewById(R.id.viewPager);
        assertTrue(ads.getAdapter().getCount() > 1);
        // The lit dot must match the page the pager is on.
        assertEquals(ads.getCurrentItem(), litDot(screen.findViewById(R.id.layoutDots)));

        // a pager given to the tabs before any page is added
        ViewPager pages = screen.findViewById(R.id.viewpagerPublicProfile);
        TabLayout tabs = screen.findViewById(R.id.tlUserProfileTabs);
        // The adapter is given no pages, so the tabs linked to it must stay empty.
        pages.setAdapter(new ViewPagerAdapterHome(home, tabs));
        tabs.setupWithViewPager(pages);
        idle();
        assertEquals(0, tabs.getTabCount());

        Product pot = product(Product.KeyTableSubChildren, "pot" + n, "Pot " + n, 8000);
        pot.productGallery = new HashMap<>();
        // Five gallery entries should give five pages and five dots.
        for (int i = 0; i < 5; i++) pot.productGallery.put("g" + i, product(Product.KeyTableSubChildren, "g" + i, "Side " + i, 0));
        MainActivity activity = openDetails(store(pot));
        ViewPager gallery = shown(activity).getView().findViewById(R.id.viewPager);
        LinearLayout dots = shown(activity).getView().findViewById(R.id.layoutDots);
        assertEquals(5, dots.getChildCount());
        assertEquals(0, litDot(dots));
        // Moving to the last page must move the lit dot to index 4.
        gallery.setCurrentItem(4);
        idle();
        assertEquals(4, litDot(dots));
    }

    @Test
    public void signedOutAddToCartAsksToSignInAndOpensLogin() {
        String n = fresh();
        Product peas = store(product(Product.KeyTableChildren, "solo" + n, "Solo " + n, 2500));
        // Signed out after storing, so the details open with no user.
        FirebaseAuth.getInstance().signOut();

        MainActivity activity = openDetails(peas);
        shown(activity).getView().findViewById(R.id.addToCartBasket).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's positive button starts LoginActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingSummaryOpensTheRatingScreenWhoseStarsAndCommentReachTheCounts() {
        String uid = signUp("Rater", 1);
        String n = fresh();
        Product tea = store(product(Product.KeyTableSubChildren, "tea" + n, "Tea " + n, 1500));

        MainActivity activity = openDetails(tea);
        // a review counted after the details opened shows on the rating screen
        db().child("Products/SubChildren/" + tea.id + "/itemReviewsCount").setValue("3");
        shown(activity).getView().findViewById(R.id.ratingSummary).performClick();
        idle();
        assertEquals(R.id.static_item_details, at(activity));
        StaticItemDetails rating = (StaticItemDetails) shown(activity);
        assertEquals(tea.id, rating.product.id);
        // The rating screen shows the label and the count as "3 reviews".
        assertTrue(texts(rating.getView()).containsAll(List.of("Tea " + n, "3 reviews")));

        View view = rating.getView();
        view.findViewById(R.id.rateProduct).performClick();
        // Zero stars is refused with a toast, whatever the comment.
        rate(view, 0, "Too sweet");
        assertEquals("Minimum Ratting should be 1.", ShadowToast.getTextOfLatestToast());
        // Four stars with an empty comment must store no response.
        rate(view, 4, "");
        assertFalse(read("KeyTableProductResponses/" + tea.id).exists());

        // Four stars with a comment adds one to the "four" bucket and stores the comment under the
        // user's id.
        rate(view, 4, "Strong and fresh");
        assertEquals(1L, read("Products/SubChildren/" + tea.id + "/productRates/four").getValue());
        assertEquals("Strong and fresh", read("KeyTableProductResponses/" + tea.id + "/" + uid + "/userResponse").getValue());
        // After this rating the stored count reads "1" and the average "4.0", from the single
        // four-star rating.
        assertEquals("1", read("Products/SubChildren/" + tea.id + "/itemReviewsCount").getValue());
        assertEquals("4.0", read("Products/SubChildren/" + tea.id + "/itemAverageRatting").getValue());
    }

    @Test
    public void bothDetailsScreensPreviewTheNewestDiscussionAlsoFromAPublisherWithoutProfile() {
        signUp("Previewer", 1);
        String n = fresh();
        Product honey = store(product(Product.KeyTableSubChildren, "honey" + n, "Honey " + n, 8000));
        DiscussionModule question = new DiscussionModule();
        question.message = "Is it raw?";
        // A publisher id with no profile, so the preview must still show the message when no
        // profile can be loaded.
        question.publisherID = "no-profile" + n;
        db().child("discussions").child(honey.id).child("d1").setValue(question);
        idle();

        MainActivity activity = openDetails(honey);
        // The details preview shows the message, and the rating screen shows it again in its own
        // preview.
        assertTrue(texts(shown(activity).getView().findViewById(R.id.sampleMessageView)).contains("Is it raw?"));
        shown(activity).getView().findViewById(R.id.ratingSummary).performClick();
        idle();
        assertEquals(R.id.static_item_details, at(activity));
        View preview = shown(activity).getView().findViewById(R.id.sampleMessageView);
        assertNotNull(preview);
        assertTrue(texts(preview).contains("Is it raw?"));
    }

    /**
     * Sets the stars and the comment, then submits, so each call is one complete attempt.
     */
    private static void rate(View sheet, float stars, String comment) {
        ((RatingBar) sheet.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) sheet.findViewById(R.id.commentEditText)).setText(comment);
        sheet.findViewById(R.id.rattingButton).performClick();
        idle();
    }

    @Test
    public void discussionsListStartOpenAndReply() {
        signUp("Asker", 1);
        String n = fresh();
        Product rice = store(product(Product.KeyTableSubChildren, "rice" + n, "Rice " + n, 5000));

        MainActivity activity = openDetails(rice);
        shown(activity).getView().findViewById(R.id.btn_show_full_discussion).performClick();
        idle();
        assertEquals(R.id.openDiscussions, at(activity));
        // The same input serves new discussions here and replies on the reactions screen.
        EditText input = activity.findViewById(R.id.replyEditText);
        input.setText("Is it brown rice?");
        tapSend(input);
        // One send stores exactly one discussion under the product.
        assertEquals(1, ((Map<?, ?>) read("discussions/" + rice.id).getValue()).size());
        RecyclerView list = activity.findViewById(R.id.discussionsRecyclerView);
        assertTrue(texts(list).toString(), texts(list).contains("Is it brown rice?"));
        assertTrue(texts(list).contains("Asker"));

        // Tapping the discussion opens its reactions screen, where the same input sends a reply.
        click(list, "Is it brown rice?");
        assertEquals(R.id.main_reaction_responses, at(activity));
        input = activity.findViewById(R.id.replyEditText);
        input.setText("Yes, brown");
        tapSend(input);
        // The key of the only discussion, used to find the reply stored under it.
        String discussionId = read("discussions/" + rice.id).getChildren().iterator().next().getKey();
        // The reply goes into the discussion's own reply map, which must now hold exactly one
        // entry.
        assertEquals(1, ((Map<?, ?>) read("discussions/" + rice.id + "/" + discussionId + "/discussionReplyModuleHashMap").getValue()).size());
        List<String> onScreen = texts(shown(activity).getView());
        assertTrue(onScreen.toString(), onScreen.contains("Yes, brown"));
        assertTrue(onScreen.contains("Is it brown rice?"));
    }

    @Test
    public void aDiscussionRowReboundToOneWithoutRepliesShowsNoReply() {
        String uid = signUp("Bean Asker", 1);
        String n = fresh();
        Product beans = store(product(Product.KeyTableSubChildren, "beans" + n, "Beans " + n, 3000));
        DiscussionModule asked = new DiscussionModule();
        asked.message = "Dry beans?";
        asked.publisherID = uid;
        for (String key : new String[]{"r1", "r2"}) {
            DiscussionReplyModule reply = new DiscussionReplyModule();
            reply.publisherID = uid;
            reply.message = "Yes " + key;
            // d1 carries two replies and d2 none, so a stale binding would show "Yes r1" or "Yes
            // r2".
            asked.discussionReplyModuleHashMap.put(key, reply);
        }
        DiscussionModule other = new DiscussionModule();
        other.message = "Red ones too?";
        other.publisherID = uid;
        db().child("discussions").child(beans.id).child("d1").setValue(asked);
        db().child("discussions").child(beans.id).child("d2").setValue(other);
        idle();

        MainActivity activity = openDetails(beans);
        shown(activity).getView().findViewById(R.id.btn_show_full_discussion).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.discussionsRecyclerView);
        // The row bound to d1, which has replies, is bound again to d2, which has none.
        View row = rebound(list, "Dry beans?", "Red ones too?");
        assertTrue(texts(row).toString(), texts(row).contains("Red ones too?"));
        assertFalse(texts(row).toString(), texts(row).contains("Yes r1") || texts(row).contains("Yes r2"));
        // With no replies, the button to show them all must be gone.
        assertEquals(View.GONE, row.findViewById(R.id.show_all_button).getVisibility());
    }

    @Test
    public void cartTotalsWithDiscountsChangesAQuantityAndRemovesARow() {
        String uid = signUp("Cart Keeper", 1);
        String n = fresh();
        fillCart(uid, n);

        MainActivity activity = launch();
        ((View) activity.findViewById(R.id.cartCountTextView).getParent()).performClick();
        idle();
        assertEquals(R.id.cart, at(activity));
        TextView total = activity.findViewById(R.id.totalAmount);
        RecyclerView list = activity.findViewById(R.id.cart_items);
        // 2 x 1000 for soap plus 1 x 2500 for the discounted oil gives 4500.
        assertEquals("4500.0", total.getText().toString());
        // The oil row shows its discount price, 2500, not 3000.
        assertTrue(texts(list).contains("UGX 2500.0"));

        // Soap goes from 2 to 3, stored as 3, and the total becomes 3 x 1000 + 2500 = 5500.
        row(list, "Soap " + n).findViewById(R.id.addCount).performClick();
        idle();
        assertEquals(3L, read("Cart/" + uid + "/soap" + n + "/orderQuantity").getValue());
        assertEquals("5500.0", total.getText().toString());

        // Removing oil deletes its cart entry and its row, leaving only soap at 3 x 1000 = 3000.
        row(list, "Oil " + n).findViewById(R.id.delLayout).performClick();
        idle();
        assertFalse(read("Cart/" + uid + "/oil" + n).exists());
        assertFalse(texts(list).contains("Oil " + n));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("3000.0", total.getText().toString());
    }

    // ---- checkout ----

    /** Soap x2 at 1000 and oil x1 at 3000 discounted to 2500: 4500 in all. */
    private static void fillCart(String uid, String n) {
        Product soap = product(Product.KeyTableSubChildren, "soap" + n, "Soap " + n, 1000);
        soap.orderQuantity = 2;
        Product oil = product(Product.KeyTableSubChildren, "oil" + n, "Oil " + n, 3000);
        oil.discount = true;
        oil.discountPrice = 2500;
        oil.orderQuantity = 1;
        // Stored under Cart/<uid>/<id> with the order quantity already set, the way the cart
        // screen reads it.
        db().child("Cart").child(uid).child(soap.id).setValue(soap);
        db().child("Cart").child(uid).child(oil.id).setValue(oil);
        idle();
    }

    /** The checkout screen, reached through the cart. */
    private static MainActivity checkoutWithCart(String uid, String n) {
        fillCart(uid, n);
        MainActivity activity = launch();
        // Navigates straight to the cart instead of tapping the icon, then taps checkout from
        // there.
        nav(activity).navigate(R.id.cart);
        idle();
        activity.findViewById(R.id.checkout).performClick();
        idle();
        assertEquals(R.id.checkout, at(activity));
        // The checkout shows the same 4500 as the cart, now with the UGX prefix.
        assertEquals("UGX 4500.0", ((TextView) activity.findViewById(R.id.totalAmount)).getText().toString());
        return activity;
    }

    /** Taps the address, which starts PickDeliveryAddress for its result; returns that screen. */
    private static PickDeliveryAddress openAddressPicker(MainActivity activity) {
        activity.findViewById(R.id.deliveryAddress).performClick();
        // Peeks and does not remove, so submitAddress can later take the same intent to send the
        // result back.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(PickDeliveryAddress.class.getName(), intent.getComponent().getClassName());
        // Builds the picker from the very intent checkout started, extras included.
        PickDeliveryAddress picker = Robolectric.buildActivity(PickDeliveryAddress.class, intent).setup().get();
        idle();
        return picker;
    }

    /** Submits the address screen and hands its result back to the checkout. */
    private static void submitAddress(MainActivity activity, PickDeliveryAddress picker) {
        // Submits only if the picker is not already finishing, since a caller may already have
        // submitted it.
        if (!picker.isFinishing()) picker.findViewById(R.id.submitForm).performClick();
        idle();
        assertTrue(picker.isFinishing());
        // Takes the started-for-result intent the peek left behind and hands the picker's result
        // code and data to the checkout.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static List<OrderRequest> groceryOrdersOf(String uid) {
        AtomicReference<HashMap<String, OrderRequest>> found = new AtomicReference<>();
        OrderRequest.loadGroceryRequests(new OrdersRequestsListener() {
            // Keeps the orders handed to the ready callback; the other two callbacks are ignored.
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orders, boolean ok) { found.set(orders); }
            public void onInsertionSuccess(String message, boolean ok) { }
            public void onFailure(String error, boolean ok) { }
        });
        idle();
        List<OrderRequest> mine = new ArrayList<>();
        // Orders from all users come back, so only this user's are kept.
        for (OrderRequest order : found.get().values()) if (uid.equals(order.userID)) mine.add(order);
        return mine;
    }

    @Test
    public void checkoutPicksAPlaceAndPlacesAGroceryOrderPaidOnDeliveryThenTheCartIsEmpty() throws Exception {
        String uid = signUp("Door Payer", 1);
        MainActivity activity = checkoutWithCart(uid, fresh());

        PickDeliveryAddress picker = openAddressPicker(activity);
        // the current-location button takes the device's fix (the geocoder here knows no address)
        TestSupport.fix(0.3117, 32.5825, System.currentTimeMillis());
        picker.findViewById(R.id.useCurrentLocation).performClick();
        idle();
        assertNotEquals("Try Again", ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.fullname)).setText("Door Payer");
        ((EditText) picker.findViewById(R.id.your_phone_number)).setText("0700000002");
        ((EditText) picker.findViewById(R.id.unit_apt)).setText("House 4");
        picker.findViewById(R.id.pickDeliveryLocation).performClick();
        Intent placesIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(PlacesAutoCompleteActivity.class.getName(), placesIntent.getComponent().getClassName());
        AutocompleteModule place = new AutocompleteModule();
        place.place_id = "standin-kla-owino-market";
        place.description = "Owino Market, Kampala, Uganda";
        place.main_text = "Owino Market";
        // Returns a chosen place to the picker as if the places screen had finished with it.
        shadowOf(picker).receiveResult(placesIntent, Activity.RESULT_OK, new Intent().putExtra("autocompleteModule", place));
        // The place's details come from the Places service on a thread of their own.
        until(() -> {
            picker.findViewById(R.id.submitForm).performClick();
            return picker.isFinishing();
        });
        // The picker is already finishing, so this only hands its result back.
        submitAddress(activity, picker);
        assertEquals("Kafumbe Mukasa Rd, Kampala, Uganda", ((TextView) activity.findViewById(R.id.deliveryAddress)).getText().toString());

        activity.findViewById(R.id.payOnDelivery).performClick();
        idle();
        List<OrderRequest> orders = groceryOrdersOf(uid);
        assertEquals(1, orders.size());
        OrderRequest order = orders.get(0);
        // Paying on delivery places one grocery order holding both cart lines and the 4500 total.
        assertEquals("GROCERY", order.key);
        assertEquals("On Delivery", order.paymentMethod);
        assertEquals(4500, order.totalAmount);
        assertEquals(2, order.productHashMap.size());
        assertEquals("House 4", order.deliveryAddress.unit_apt);
        // The latitude comes from the device fix, 0.3117.
        assertEquals(0.3117, order.deliveryAddress.latitude, 1e-6);
        // Placing the order empties the cart and returns to home.
        assertFalse(read("Cart/" + uid).exists());
        assertEquals(R.id.navigation_glossary, at(activity));
    }

    @Test
    public void walletCheckoutNeedsAnAddressAndTheBalanceThenDebitsIt() {
        String uid = signUp("Wallet Payer", 1);
        DeliveryAddress home = new DeliveryAddress();
        home.fullname = "Wallet Payer";
        home.your_phone_number = "0700000001";
        home.unit_apt = "Flat 2";
        home.user_address = "Nakasero Market";
        home.locationAddress = "Market St, Kampala, Uganda";
        // A stored address the picker can fill itself from, so it can be submitted with no typing.
        db().child(DeliveryAddress.KeyTable).child(uid).setValue(home);
        // 4000 is below the 4500 total.
        db().child("profiles").child(uid).child("walletBalance").setValue(4000);
        idle();
        MainActivity activity = checkoutWithCart(uid, fresh());

        activity.findViewById(R.id.payOnDelivery).performClick();
        idle();
        // Payment with no address picked sets an error on the address field and places nothing.
        assertEquals("Pick a delivery address", ((TextView) activity.findViewById(R.id.deliveryAddress)).getError().toString());
        submitAddress(activity, openAddressPicker(activity));
        assertEquals("Nakasero Market", ((TextView) activity.findViewById(R.id.deliveryAddress)).getText().toString());

        activity.findViewById(R.id.payWithWallet).performClick();
        idle();
        // 4000 is less than 4500, so the wallet refuses and no order is placed.
        assertEquals("Insufficient Funds!.", ShadowToast.getTextOfLatestToast());
        assertTrue(groceryOrdersOf(uid).isEmpty());

        // 5000 is enough, so checkout starts again from the cart and the address is picked again.
        db().child("profiles").child(uid).child("walletBalance").setValue(5000);
        nav(activity).navigate(R.id.cart);
        idle();
        activity.findViewById(R.id.checkout).performClick();
        idle();
        submitAddress(activity, openAddressPicker(activity));
        activity.findViewById(R.id.payWithWallet).performClick();
        idle();
        // 5000 minus 4500 leaves 500 in the wallet.
        assertEquals(500.0, ((Number) read("profiles/" + uid + "/walletBalance").getValue()).doubleValue(), 0);
        List<OrderRequest> orders = groceryOrdersOf(uid);
        assertEquals(1, orders.size());
        assertEquals("WALLET", orders.get(0).paymentMethod);
        assertFalse(read("Cart/" + uid).exists());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void searchSendsSpecialCharactersAndReportsAFailedService() throws Exception {
        String n = fresh();
        // The ampersand in the label must reach the service intact within the query.
        store(product(Product.KeyTableSubChildren, "fish" + n, "Fish & chips " + n, 9000));
        AtomicReference<ArrayList<Product>> found = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>();
        ProductListener listener = new ProductListener() {
            public void onProductsReady(ArrayList<Product> products) { found.set(products); }
            public void onProductsReady(Product product) { }
            public void onProductEdited(String message) { }
            public void onProductDeleted(String message) { }
            public void onFailure(String error) { failure.set(error); }
        };

        Product.SearchProducts(listener, "fish & chips " + n, RuntimeEnvironment.getApplication());
        // Results come back on another thread, so the check waits for the listener.
        until(() -> found.get() != null);
        assertEquals(1, found.get().size());
        assertEquals(9000, found.get().get(0).price, 0);


        // The search address is a shared static, saved here and put back in the finally block so
        // later searches use the working one.
        String service = Constants.API_SEARCH;
        Constants.API_SEARCH = Constants.WEB_SERVICES + "/no-search?q=";
        try {
            Product.SearchProducts(listener, "fish", RuntimeEnvironment.getApplication());
            until(() -> failure.get() != null);
            // A path the service does not serve must reach onFailure as "Network Error".
            assertEquals("Network Error", failure.get());
        } finally {
            Constants.API_SEARCH = service;
        }
        // every search goes through one queue: its four network threads, however many searches ran
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count());
    }
}
