/*
 * Robolectric UI tests that drive MainActivity and the delivery activities through the admin,
 * courier and buyer flows, with data in the Firebase Realtime Database (db() and read()) and in
 * Firestore. Each test signs up users at numbered access levels, seeds orders or products with the
 * static helpers, and then navigates, taps and types. It then asserts on stored fields, the
 * current navigation destination, started intents, dialogs and toasts. Helpers call idle() after
 * each action so that queued main-looper work and data listeners run before anything is checked.
 */
package com.fentevik.soko;

import static com.fentevik.soko.TestSupport.db;
import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.launch;
import static com.fentevik.soko.TestSupport.read;
import static com.fentevik.soko.TestSupport.shown;
import static com.fentevik.soko.TestSupport.signUp;
import static com.fentevik.soko.TestSupport.tap;
import static com.fentevik.soko.TestSupport.texts;
import static com.fentevik.soko.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevik.soko.adapters.DeliveryRequestsRecyclerViewAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrino.delivery.activities.ActivityDeliveryRequestDetails;
import com.solrino.delivery.activities.ActivityPickDeliveryGuy;
import com.solrino.delivery.activities.GroceryDeliveryActivity;
import com.solrino.delivery.activities.SearchUsers;
import com.solrino.delivery.activities.WalletActivity;
import com.solrino.delivery.constants.Constants;
import com.solrino.delivery.utils.Utils;
import com.solrino.modules.AccessLevels;
import com.solrino.modules.DeliveryAddress;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Position;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The role pages, the order screens, the catalogue, the ads, the settings and the couriers. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Runs after every test so that the next test does not start signed in as the last user this
     * one signed up.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Account tab, then the profile with its role rows. */
    static MainActivity profile() {
        MainActivity activity = launch();
        activity.findViewById(R.id.navigation_account).performClick();
        // The account fragment must be shown before screen() is asked for its action_profile
        // button.
        idle();
        screen(activity).findViewById(R.id.action_profile).performClick();
        idle();
        return activity;
    }

    /** The profile, then the role row with this label. */
    static MainActivity openPage(String label) {
        MainActivity activity = profile();
        // withText searches the whole window, and the click goes to the label's parent, which is
        // the clickable role row.
        View row = withText(activity.getWindow().getDecorView(), label);
        // On failure the message lists every text on screen, which shows which role labels the
        // signed-in level really got.
        assertNotNull(texts(activity.getWindow().getDecorView()).toString(), row);
        ((View) row.getParent()).performClick();
        idle();
        return activity;
    }

    /**
     * Tests compare this id against R.id destinations to tell which screen the NavController is
     * on.
     */
    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /**
     * Returns the root view of the fragment that shown() reports, so lookups stay inside the
     * current page.
     */
    static View screen(MainActivity activity) {
        return shown(activity).getView();
    }

    /** Scrolls the list to the row showing text and returns it, or null. */
    static View row(RecyclerView list, String text) {
        // A RecyclerView only binds the positions it lays out, so each position is scrolled to and
        // the looper idled before its holder is fetched. An empty adapter gives null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // texts() yields a list, so contains needs a whole text equal to the argument, not a
            // substring.
            if (holder != null && texts(holder.itemView).contains(text)) return holder.itemView;
        }
        return null;
    }

    /** A finger on the row showing text, lifted after holdMillis. */
    static void touchRow(RecyclerView list, String text, long holdMillis) {
        View row = row(list, text);
        assertNotNull(text, row);
        // Row coordinates are relative to the list, which is the frame that
        // list.dispatchTouchEvent expects, so the touch lands in the middle of the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the paused main looper by holdMillis runs delayed callbacks. A 700 ms hold
        // passes Android's default long-press timeout of 500 ms, while 0 gives a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // The UP event reuses the DOWN time t, so the two events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * getResult is read at once, with no wait on the get task, and yields the raw stored value: a
     * String for status, a Boolean for isAccessible.
     */
    static Object field(OrderRequest order, String name) {
        return FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).document(order.id).get().getResult().getData().get(name);
    }

    /**
     * The latest dialog is the one the previous click opened, and its positive button stands for
     * the user's confirmation.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A stored order of one item; label names the item and the parcel's destination. */
    static OrderRequest order(String key, String userID, String status, String label, String courier) {
        // key chooses the kind of order: "GROCERY" opens in-app details and "DELIVERY" opens the
        // separate request activity. An empty courier means that no courier is set yet.
        OrderRequest order = new OrderRequest();
        // For example, "Mango juice A" becomes "Mango-juice-A" followed by the nano clock, so
        // repeated runs never reuse a document id.
        order.id = label.replace(' ', '-') + System.nanoTime();
        order.key = key;
        order.userID = userID;
        order.status = status;
        order.deliveryGuy = courier;
        order.isAccessible = true;
        order.creationDateTimeMillis = System.currentTimeMillis();
        // The currency and fee set here give the text "Delivery Fee: UGX3000.0" that the admin
        // details screen is expected to show.
        order.currency = "UGX";
        order.transportationFee = 3000;
        order.paymentMethod = "On Delivery";
        order.transportationOption = "BIKE";
        Product item = new Product();
        item.label = label;
        order.productHashMap = new HashMap<>();
        order.productHashMap.put("item", item);
        order.deliveryAddress = new DeliveryAddress();
        order.deliveryAddress.fullname = "Ann Buyer";
        order.deliveryAddress.latitude = 0.35;
        order.deliveryAddress.longitude = 32.6;
        order.departurePosition = new Position();
        order.destinationPosition = new Position();
        order.destinationPosition.label = label;
        // The whole object is written under its id, and tests then find its row by label, because
        // the label sits both on the item and on the destination.
        FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).document(order.id).set(order);
        return order;
    }

    static RecyclerView orderList(MainActivity activity) {
        return screen(activity).findViewById(R.id.ordersRecyclerView);
    }

    /**
     * For each admin (2) and courier (3) page entry, the page name is resolved as an id resource.
     * getIdentifier returns 0 for an unknown name, findNode(0) then yields null, and the assertion
     * fails with that page name.
     */
    @Test
    public void eachLevelListsItsPagesAndEachPageIsADestination() {
        signUp("Ada Admin", 2);
        MainActivity activity = openPage("Orders");
        assertEquals(R.id.system_orders, destination(activity));
        for (int level : new int[]{2, 3}) {
            for (DataSnapshot entry : read("SYSTEM/accessLevels/" + level).getChildren()) {
                String page = entry.getValue(AccessLevels.class).page;
                int id = activity.getResources().getIdentifier(page, "id", activity.getPackageName());
                // "wallet" is the one page that is not a graph node; it starts WalletActivity,
                // which the end of this test checks.
                assertTrue(page, page.equals("wallet")
                        || Navigation.findNavController(activity, R.id.nav_host_fragment).getGraph().findNode(id) != null);
            }
        }
        // Signing up the courier makes him the current user, and his profile must show neither the
        // admin-only Settings row nor the Orders row.
        signUp("Cory Courier", 3);
        List<String> rows = texts(profile().getWindow().getDecorView());
        assertFalse(rows.toString(), rows.contains("Settings") || rows.contains("Orders"));
        assertEquals(R.id.system_orders, destination(openPage("Delivery orders")));
        // Instead of navigating, the Wallet row starts WalletActivity for a result.
        MainActivity wallet = openPage("Wallet");
        assertEquals(WalletActivity.class.getName(),
                shadowOf(wallet).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Of the four seeded orders, the COMPLETE one and the one later marked inaccessible must stay
     * out of the admin list. The parcel and the grocery order open on different screens.
     */
    @Test
    public void adminListOpensDeliveryAndGroceryOrders() {
        String buyer = signUp("Bea Buyer", 1);
        order("GROCERY", buyer, "PROCESSING", "Mango juice A", "");
        OrderRequest parcel = order("DELIVERY", buyer, "PROCESSING", "Parcel to Entebbe A", "");
        order("GROCERY", buyer, "COMPLETE", "Done juice A", "");
        OrderRequest deleted = order("GROCERY", buyer, "PROCESSING", "Gone juice A", "");
        // The order is stored accessible and then flipped, the same state a deleted order reaches.
        FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).document(deleted.id).update("isAccessible", false);
        signUp("Ada Admin", 2);

        MainActivity activity = openPage("Orders");
        RecyclerView list = orderList(activity);
        assertNull(row(list, "Done juice A"));
        assertNull(row(list, "Gone juice A"));
        touchRow(list, "Parcel to Entebbe A", 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDeliveryRequestDetails.class.getName(), started.getComponent().getClassName());
        // The cast unboxes the Serializable extra, so USER_LEVEL must arrive as a Double; level 2
        // reads as 2.0.
        assertEquals(2.0, (double) started.getSerializableExtra(Constants.USER_LEVEL), 0);
        assertEquals(parcel.id, ((OrderRequest) started.getSerializableExtra(Constants.ADMIN_PARAMS)).id);

        // A grocery order opens inside the nav graph, and its screen shows the buyer name, the fee
        // and the item.
        touchRow(list, "Mango juice A", 0);
        assertEquals(R.id.admin_order_details, destination(activity));
        List<String> onScreen = texts(screen(activity));
        assertTrue(onScreen.toString(), onScreen.containsAll(List.of("Ann Buyer", "Delivery Fee: UGX3000.0", "Mango juice A")));
    }

    @Test
    public void orderNotificationOpensTheAdminList() {
        signUp("Ada Admin", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("openAdminOrders", true);
        MainActivity started = launch(intent);
        assertEquals(R.id.system_orders, destination(started));

        // This second activity is started without the extra, so only the new intent below can move
        // it to system_orders.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        running.newIntent(intent);
        idle();
        assertEquals(R.id.system_orders, destination(running.get()));
    }

    /**
     * Going to TRANSIT without a courier makes the admin pick one first. Once a courier is set,
     * TRANSIT applies at once, and COMPLETE asks for confirmation and then returns to the list.
     */
    @Test
    public void adminMovesAnOrderThroughItsStatusesWithACourier() {
        String courier = signUp("Cory Courier", 3);
        OrderRequest order = order("GROCERY", signUp("Bea Buyer", 1), "PROCESSING", "Mango juice B", "");
        signUp("Ada Admin", 2);
        MainActivity activity = openPage("Orders");
        touchRow(orderList(activity), "Mango juice B", 0);
        View screen = screen(activity);

        // TRANSIT needs a courier: the dialog offers the picker and the status stays.
        screen.findViewById(R.id.transit).performClick();
        // Confirming here only starts the courier picker, which the status check just below
        // proves.
        confirm();
        assertEquals("PROCESSING", field(order, "status"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPickDeliveryGuy.class.getName(), picker.getComponent().getClassName());
        // The profile carries only the courier's id, so the name asserted in the courier container
        // cannot come from this object.
        Profile picked = new Profile();
        picked.id = courier;
        // The test answers the picker as ActivityPickDeliveryGuy would, with RESULT_OK and the
        // profile under "profile".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("profile", picked));
        idle();
        assertEquals(courier, field(order, "deliveryGuy"));
        assertTrue(texts(screen.findViewById(R.id.activeDeliveryGuyContainer)).toString().contains("Cory Courier"));

        // With a courier now set, no dialog follows, and idling alone stores TRANSIT.
        screen.findViewById(R.id.transit).performClick();
        idle();
        assertEquals("TRANSIT", field(order, "status"));
        // Completing asks for confirmation and then goes back to the order list.
        screen.findViewById(R.id.complete).performClick();
        confirm();
        assertEquals("COMPLETE", field(order, "status"));
        assertEquals(R.id.system_orders, destination(activity));
    }

    /**
     * Deleting keeps the document and only clears isAccessible, and that alone drops the row from
     * the list.
     */
    @Test
    public void adminDeletesAnOrder() {
        String buyer = signUp("Bea Buyer", 1);
        OrderRequest gone = order("GROCERY", buyer, "PROCESSING", "Mango juice C", "");
        signUp("Ada Admin", 2);
        MainActivity activity = openPage("Orders");
        touchRow(orderList(activity), "Mango juice C", 0);
        // The dialog is checked for its "Delete order" text before confirm() presses its positive
        // button.
        screen(activity).findViewById(R.id.deleteOrder).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Delete order"));
        confirm();
        assertEquals(false, field(gone, "isAccessible"));
        assertNull(row(orderList(activity), "Mango juice C"));
    }

    /**
     * Each courier signs up inline as the order is stored. Cory signs up last, so he is the
     * current user, and he must not see Carl's order.
     */
    @Test
    public void theCourierListsOnlyHisOrdersAndSeesOnlyComplete() {
        String buyer = signUp("Bea Buyer", 1);
        order("GROCERY", buyer, "TRANSIT", "Other courier's juice E", signUp("Carl Courier", 3));
        order("GROCERY", buyer, "TRANSIT", "Mango juice E", signUp("Cory Courier", 3));
        MainActivity activity = openPage("Delivery orders");
        assertNull(row(orderList(activity), "Other courier's juice E"));
        touchRow(orderList(activity), "Mango juice E", 0);
        View screen = screen(activity);
        // On a courier's details screen the status, transit and delete controls are gone, and only
        // complete remains.
        for (int hidden : new int[]{R.id.processing, R.id.transit, R.id.deleteOrder}) {
            assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.complete).getVisibility());
    }

    /**
     * A buyer's account orders list shows her own orders, including COMPLETE ones, and leaves out
     * other buyers' orders. Parcels open the request activity at level 1, and a grocery order in
     * TRANSIT can be marked received.
     */
    @Test
    public void userSeesOwnOrdersAndConfirmsReceipt() {
        String courier = signUp("Cory Courier", 3);
        // The courier gets a last-seen position before the order naming him is stored. The
        // toolbar's distance item is then expected to end in "KM".
        db().child(Profile.KeyTable).child(courier).child("lastSeenPosition").setValue(Map.of("latitude", 0.3476, "longitude", 32.5825));
        order("GROCERY", signUp("Olga Other", 1), "PROCESSING", "Not mine F", "");
        String buyer = signUp("Bea Buyer", 1);
        OrderRequest open = order("GROCERY", buyer, "TRANSIT", "Mango juice F", courier);
        order("GROCERY", buyer, "COMPLETE", "Old juice F", "");
        OrderRequest parcel = order("DELIVERY", buyer, "PROCESSING", "Parcel to Jinja F", "");

        MainActivity activity = launch();
        activity.findViewById(R.id.navigation_account).performClick();
        idle();
        // This path goes through account_orders, not the profile role rows, and reaches
        // complete_orders.
        screen(activity).findViewById(R.id.account_orders).performClick();
        idle();
        assertEquals(R.id.complete_orders, destination(activity));
        RecyclerView list = orderList(activity);
        assertNotNull(row(list, "Old juice F"));
        assertNull(row(list, "Not mine F"));
        // The parcel row starts the same request activity as for an admin, but with USER_LEVEL
        // 1.0.
        touchRow(list, "Parcel to Jinja F", 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDeliveryRequestDetails.class.getName(), started.getComponent().getClassName());
        assertEquals(1.0, (double) started.getSerializableExtra(Constants.USER_LEVEL), 0);
        assertEquals(parcel.id, ((OrderRequest) started.getSerializableExtra(Constants.ADMIN_PARAMS)).id);

        touchRow(list, "Mango juice F", 0);
        assertEquals(R.id.order_details, destination(activity));
        // The distance sits in the action view of the toolbar's menu_basket item, and the first
        // text in that view is the figure.
        View distance = ((Toolbar) screen(activity).findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_basket).getActionView();
        assertTrue(texts(distance).toString(), texts(distance).get(0).endsWith("KM"));
        distance.performClick();
        assertEquals(GroceryDeliveryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The receipt button stores COMPLETE for the order without a confirmation dialog.
        screen(activity).findViewById(R.id.orderRecieved).performClick();
        idle();
        assertEquals("COMPLETE", field(open, "status"));
    }

    /** The row showing from, bound again to the order of the row showing to, as a scrolled list rebinds a row. */
    static View rebound(RecyclerView list, String from, String to) {
        // The target position is read before the source holder is fetched. Both rows must be
        // found, or the lookups fail with an exception.
        int position = list.getChildAdapterPosition(row(list, to));
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, from));
        // Binding a holder that last showed the parcel to the grocery order tests that the adapter
        // resets every view a parcel bind changes.
        list.getAdapter().bindViewHolder(holder, position);
        idle();
        return holder.itemView;
    }

    /**
     * HH:mm uses the default time zone and locale of the JVM, so it matches what the rows format
     * on the same machine.
     */
    static String clock(OrderRequest order) {
        return new SimpleDateFormat("HH:mm").format(new Date(order.creationDateTimeMillis));
    }

    /**
     * The same checks run on the buyer's list and on the admin list. The parcel row shows its time
     * in tvTimeTrip, and the rebound grocery row shows its own time in textViewTimeTrip.
     */
    @Test
    public void orderRowsReboundFromAParcelShowTheGroceryOrderAndBothTheirClockTimes() {
        String buyer = signUp("Bea Buyer", 1);
        OrderRequest juice = order("GROCERY", buyer, "PROCESSING", "Mango juice G", "");
        OrderRequest parcel = order("DELIVERY", buyer, "PROCESSING", "Parcel to Mbale G", "");
        // This activity opens its list while the buyer is still signed in, before the admin signs
        // up for the second list.
        MainActivity mine = launch();
        mine.findViewById(R.id.navigation_account).performClick();
        idle();
        screen(mine).findViewById(R.id.account_orders).performClick();
        idle();
        signUp("Ada Admin", 2);
        for (MainActivity activity : new MainActivity[]{mine, openPage("Orders")}) {
            RecyclerView list = orderList(activity);
            // The time check runs before rebinding, so it sees the parcel row as first bound.
            assertEquals(clock(parcel), ((TextView) row(list, "Parcel to Mbale G").findViewById(R.id.tvTimeTrip)).getText().toString());
            View row = rebound(list, "Parcel to Mbale G", "Mango juice G");
            assertEquals(View.GONE, row.findViewById(R.id.deliveryLayout).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.orderItem).getVisibility());
            assertTrue(texts(row).toString(), texts(row).contains("Mango juice G"));
            assertEquals(clock(juice), ((TextView) row.findViewById(R.id.textViewTimeTrip)).getText().toString());
        }
    }

    /**
     * Each vehicle type must be priced with its own per-kilometre rate from the PAYMENTS settings,
     * times the trip's distance.
     */
    @Test
    public void aDeliveryRequestRowPricesTheTripAtItsVehiclesRate() {
        String buyer = signUp("Bea Buyer", 1);
        MainActivity activity = launch();
        // The rates and the currency come from Firestore, so the expected text is not written out
        // in the test.
        Map<String, Object> settings = FirebaseFirestore.getInstance().collection("SETTINGS").document("PAYMENTS").get().getResult().getData();
        // A detached RecyclerView with a layout manager gives createViewHolder a parent to inflate
        // rows into.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        for (String[] vehicle : new String[][]{{"TRACK", "costPerKilometreTrack"}, {"MINI_TRACK", "costPerKilometreMiniTrack"}}) {
            // The vehicle and the coordinates are set on the in-memory order after order() has
            // passed it to set. The adapter receives this object through the map.
            OrderRequest trip = order("DELIVERY", buyer, "PROCESSING", "Parcel to Gulu H", "");
            trip.transportationOption = vehicle[0];
            trip.departurePosition.latitude = 0.3476;
            trip.departurePosition.longitude = 32.5825;
            trip.destinationPosition.latitude = 2.7724;
            trip.destinationPosition.longitude = 32.2881;
            HashMap<String, OrderRequest> orders = new HashMap<>();
            orders.put(trip.id, trip);
            DeliveryRequestsRecyclerViewAdapter adapter = new DeliveryRequestsRecyclerViewAdapter(activity, orders);
            // The holder is built and bound directly, so no activity layout or Firebase query
            // takes part.
            DeliveryRequestsRecyclerViewAdapter.ViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, 0);
            idle();
            // Utils.distance is given the destination first, then the departure, with unit "K".
            // The test uses the same call, so its figure matches the adapter's.
            double km = Utils.distance(2.7724, 32.2881, 0.3476, 32.5825, "K");
            // The product is truncated toward zero. For example, a rate of 1000 and 2.3456 km give
            // 2345.6, which is expected to show as the currency, a space, and 2345.
            int amount = (int) (((Number) settings.get(vehicle[1])).doubleValue() * km);
            assertEquals(settings.get("currency") + " " + amount, ((TextView) holder.itemView.findViewById(R.id.tvTotalAmount)).getText().toString());
        }
    }

    /** Taps the image view and answers the picker with a small PNG file. */
    static void pickImage(Activity activity, View imageView) throws Exception {
        // The image view starts its chooser for a result, and that intent is captured to be
        // answered below.
        imageView.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Each call writes a new file in the cache dir, so pictures picked one after another never
        // share a path.
        File png = new File(activity.getCacheDir(), "picked" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The reply carries only a file Uri as data, the form a gallery pick returns.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * A URL counts as stored only if it starts with "file:" and its path is an existing regular
     * file.
     */
    static boolean stored(String url) {
        return url.startsWith("file:") && new File(Uri.parse(url).getPath()).isFile();
    }

    /** The product under path whose label is label, or null. */
    static Product withLabel(String path, String label) {
        // The first child whose label equals label wins. A child without a label never matches,
        // because equals with null is false.
        for (DataSnapshot child : read(path).getChildren()) {
            Product product = child.getValue(Product.class);
            if (label.equals(product.label)) return product;
        }
        return null;
    }

    static Product product(String table, String label, String publisher) {
        Product product = new Product();
        // The id is the label with dashes plus the nano clock, so seeded products never clash
        // across runs.
        product.id = label.replace(' ', '-') + System.nanoTime();
        product.label = label;
        product.description = "About " + label;
        // The cover URL is a file: URL built from the id, so a later cover pick can be told apart
        // by comparing URLs.
        product.imageURL = "file:/covers/" + product.id;
        product.productPurpose = table;
        product.publisherID = publisher;
        // The record goes under Products/<table>/<id>. With Product.KeyTableChildren it sits at
        // Products/Children/<id>, the path the edit test reads back.
        db().child("Products").child(table).child(product.id).setValue(product);
        idle();
        return product;
    }

    /** Chooses the spinner entry showing text. */
    static void choose(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // The loop keeps going after a match, so with duplicate entries the last one is
            // selected, and with no match the selection is left unchanged.
            if (spinner.getItemAtPosition(i).equals(text)) spinner.setSelection(i);
        }
        idle();
    }

    /**
     * The admin's own category is listed and another publisher's is not. A new category stores the
     * picked image as both its cover and gallery image1, and records the admin as publisher. A
     * parent product then links to that category and keeps its price, unit and final flag.
     */
    @Test
    public void adminAddsACategoryAndAParentUnderIt() throws Exception {
        product(Product.KeyTableCategories, "Someone else's tea", "other-admin");
        String admin = signUp("Ada Admin", 2);
        product(Product.KeyTableCategories, "Coffees A", admin);
        MainActivity activity = openPage("My categories");
        assertTrue(texts(screen(activity)).contains("Coffees A"));
        assertFalse(texts(screen(activity)).contains("Someone else's tea"));

        tap(screen(activity), R.id.addPrayer);
        assertEquals(R.id.add_new_category, destination(activity));
        View form = screen(activity);
        // For a category the parent spinner is hidden, and it is only offered once a lower table
        // is chosen.
        assertEquals(View.GONE, form.findViewById(R.id.productParent).getVisibility());
        pickImage(activity, form.findViewById(R.id.imageView));
        type(form, R.id.itemLabel, "Teas A");
        type(form, R.id.descriptionEditText, "Leaves");
        tap(form, R.id.submitForm);
        assertTrue(texts(screen(activity)).contains("Teas A"));
        // The new category's id is looked up from the stored record so the parent product can be
        // checked against it.
        Product teas = withLabel("Products/Categories", "Teas A");
        assertTrue(teas.imageURL, stored(teas.imageURL));
        assertEquals(teas.imageURL, teas.productGallery.get("image1").imageURL);
        assertEquals(admin, teas.publisherID);

        tap(screen(activity), R.id.addPrayer);
        form = screen(activity);
        // The table is chosen before the parent, because the parent spinner's entries depend on
        // the chosen table.
        choose(form.findViewById(R.id.productTable), "Parent product");
        choose(form.findViewById(R.id.productParent), "Teas A");
        pickImage(activity, form.findViewById(R.id.imageView));
        type(form, R.id.itemLabel, "Green tea A");
        type(form, R.id.descriptionEditText, "A box of green tea");
        type(form, R.id.product_price, "4500");
        type(form, R.id.product_unit, "box");
        ((CheckBox) form.findViewById(R.id.isFinal)).setChecked(true);
        tap(form, R.id.submitForm);
        Product greenTea = withLabel("Products/Parents", "Green tea A");
        assertEquals(teas.id, greenTea.categoryID);
        assertEquals(4500.0, greenTea.price, 0);
        assertEquals("box", greenTea.unit);
        assertTrue(greenTea.finalPurpose);
    }

    /**
     * For a child product only entries from the table above, the parents, are offered, never
     * categories. Submitting without a description, price or image shows a field error or toast
     * for each and stays on the form.
     */
    @Test
    public void newProductFormRefusesMissingFieldsAndOffersTheTableAbove() throws Exception {
        String admin = signUp("Ada Admin", 2);
        product(Product.KeyTableCategories, "Category B", admin);
        product(Product.KeyTableParents, "Parent B", admin);
        MainActivity activity = openPage("My categories");
        tap(screen(activity), R.id.addPrayer);
        View form = screen(activity);
        choose(form.findViewById(R.id.productTable), "Child product");
        Spinner above = form.findViewById(R.id.productParent);
        // Every entry is checked, so a category appearing at any position fails the test.
        for (int i = 0; i < above.getCount(); i++) assertFalse(above.getItemAtPosition(i).equals("Category B"));
        choose(above, "Parent B");

        type(form, R.id.itemLabel, "Child B");
        ((CheckBox) form.findViewById(R.id.isFinal)).setChecked(true);
        // The label is filled and the final box is checked; the description, price and image are
        // left empty.
        tap(form, R.id.submitForm);
        assertEquals("Required", ((EditText) form.findViewById(R.id.descriptionEditText)).getError().toString());
        assertEquals("Price is required", ((EditText) form.findViewById(R.id.product_price)).getError().toString());
        assertEquals("Please pick image", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.add_new_category, destination(activity));
    }

    /**
     * The child page lists only the Children table. Editing stores a gallery image as soon as it
     * is picked and saves label changes without touching the cover. A new cover replaces it, and a
     * long press offers delete.
     */
    @Test
    public void adminEditsAndDeletesInOneTable() throws Exception {
        String admin = signUp("Ada Admin", 2);
        Product child = product(Product.KeyTableChildren, "Child tea C", admin);
        product(Product.KeyTableParents, "Parent tea C", admin);
        MainActivity activity = openPage("Child products");
        RecyclerView list = screen(activity).findViewById(R.id.prayersList);
        // The parent seeded by the same admin must not leak into the children list.
        assertNull(row(list, "Parent tea C"));

        touchRow(list, "Child tea C", 0);
        assertEquals(R.id.edit_product, destination(activity));
        View form = screen(activity);
        // editImage2 is a gallery slot, so this pick must leave the cover URL alone.
        pickImage(activity, form.findViewById(R.id.editImage2));
        // The gallery URL is read before submitting, which shows that the pick alone already wrote
        // image2.
        String gallery = read("Products/Children/" + child.id).getValue(Product.class).productGallery.get("image2").imageURL;
        assertTrue(gallery, stored(gallery));
        type(form, R.id.itemLabel, "Child tea C2");
        ((RadioButton) form.findViewById(R.id.notFinal)).setChecked(true);
        tap(form, R.id.submitForm);
        assertEquals("Product Edited", ShadowToast.getTextOfLatestToast());
        Product edited = read("Products/Children/" + child.id).getValue(Product.class);
        assertEquals("Child tea C2", edited.label);
        // The cover seeded by product() must survive an edit that changed only a gallery image.
        assertEquals("the gallery image leaves the cover", child.imageURL, edited.imageURL);
        assertEquals(gallery, edited.productGallery.get("image2").imageURL);

        // Picking on the main image view and submitting must replace the cover with a stored local
        // file.
        pickImage(activity, form.findViewById(R.id.imageView));
        tap(form, R.id.submitForm);
        assertTrue(stored(read("Products/Children/" + child.id).getValue(Product.class).imageURL));

        // Back returns from the edit form to the list, which is looked up again because the
        // fragment view is new.
        activity.onBackPressed();
        idle();
        // The 700 ms hold triggers the row's long press, which opens a popup menu.
        touchRow(screen(activity).findViewById(R.id.prayersList), "Child tea C2", 700);
        // Robolectric records the popup window, and its content view is the ListView of the menu's
        // MenuItems.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // The item is matched by id, not position, so the order of menu items does not matter.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.menu_delete) menu.performItemClick(null, i, i);
        }
        idle();
        assertEquals("Product Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(read("Products/Children/" + child.id).exists());
    }

    /**
     * An ad without an image is refused and nothing is stored under SYSTEM/ADS. With an image, the
     * form returns to manage_ads, and the new ad is listed with a stored image.
     */
    @Test
    public void adminAddsAnAdAndTheListShowsIt() throws Exception {
        signUp("Ada Admin", 2);
        MainActivity activity = openPage("Adverts");
        tap(screen(activity), R.id.addPrayer);
        assertEquals(R.id.add_new_ad, destination(activity));
        View form = screen(activity);
        type(form, R.id.itemLabel, "Ad D2");
        type(form, R.id.descriptionEditText, "Half price");
        tap(form, R.id.submitForm);
        // Label and description alone are not enough, and the image toast shows.
        assertEquals("Please pick image", ShadowToast.getTextOfLatestToast());
        assertNull(withLabel("SYSTEM/ADS", "Ad D2"));

        // The same form is reused, so the typed label and description are still in place for the
        // second submit.
        pickImage(activity, form.findViewById(R.id.imageView));
        tap(form, R.id.submitForm);
        assertEquals(R.id.manage_ads, destination(activity));
        assertTrue(texts(screen(activity)).contains("Ad D2"));
        assertTrue(stored(withLabel("SYSTEM/ADS", "Ad D2").imageURL));
    }

    /**
     * Reads one field of the shared SETTINGS/PAYMENTS document, with getResult taken at once as in
     * field().
     */
    static Object settings(String field) {
        return FirebaseFirestore.getInstance().collection("SETTINGS").document("PAYMENTS").get().getResult().getData().get(field);
    }

    /** Opens the setting's row and submits text in its dialog. */
    static void edit(View screen, int row, String text) {
        // Each setting row opens a dialog with one text field and a submit button.
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_comment)).setText(text);
        dialog.findViewById(R.id.buttonSubmit).performClick();
        idle();
    }

    /**
     * The page shows the bike rate formatted as "UGX 1000.0". A text setting is saved and shown
     * again, and a non-numeric rate is refused with a toast, leaving the stored value as it was.
     */
    @Test
    public void adminEditsSettingsAndBadNumbersAreRefused() {
        signUp("Ada Admin", 2);
        View screen = screen(openPage("Settings"));
        assertTrue(texts(screen).contains("UGX 1000.0"));
        // The address is kept so the finally block can put back the shared settings document for
        // the other tests.
        String address = (String) settings("companyAddress");
        try {
            edit(screen, R.id.editCompanyAddress, "Plot 9, Jinja Road");
            assertEquals("Plot 9, Jinja Road", settings("companyAddress"));
            assertTrue(texts(screen).contains("Plot 9, Jinja Road"));
            // "cheap" is not a number, so the rate must keep its stored value.
            edit(screen, R.id.editCostPerKilometreBike, "cheap");
            assertEquals("Invalid Input", ShadowToast.getTextOfLatestToast());
            // Firestore returns whole numbers as Long, hence 1000L rather than 1000.0.
            assertEquals(1000L, settings("costPerKilometreBike"));
        } finally {
            // The old address is restored even when an assertion fails.
            FirebaseFirestore.getInstance().collection("SETTINGS").document("PAYMENTS").update("companyAddress", address);
        }
    }

    /**
     * The courier picker lists level-3 users only and returns the chosen profile. From it, a
     * search finds a level-1 user by name, and submitting the dialog raises that user to level 3.
     */
    @Test
    public void adminPicksACourierAndMakesAUserOne() {
        // The nano clock makes both names unique, so the search below can match exactly one user.
        String courierName = "Cory " + System.nanoTime(), newcomer = "Zuri " + System.nanoTime();
        String courier = signUp(courierName, 3);
        String user = signUp(newcomer, 1);
        // sorts between "ZURI" and "zuri" but does not start with the searched name
        signUp("Zoe " + System.nanoTime(), 1);
        order("GROCERY", user, "PROCESSING", "Mango juice G", "");
        signUp("Ada Admin", 2);
        MainActivity activity = openPage("Orders");
        touchRow(orderList(activity), "Mango juice G", 0);
        screen(activity).findViewById(R.id.switchDeliveryGuy).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPickDeliveryGuy.class.getName(), pick.getComponent().getClassName());

        // The picker is built from the captured intent, so it sees the same extras that
        // MainActivity sent.
        ActivityPickDeliveryGuy picker = Robolectric.buildActivity(ActivityPickDeliveryGuy.class, pick).setup().get();
        idle();
        RecyclerView couriers = picker.findViewById(R.id.deliveryGuysRecyclerView);
        // The newcomer is still level 1 here, so he must not be offered as a courier.
        assertNull(row(couriers, newcomer));
        // The click lands on the row's user_item view, which ends the picker with the chosen
        // profile.
        row(couriers, courierName).findViewById(R.id.user_item).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(courier, ((Profile) shadowOf(picker).getResultIntent().getSerializableExtra("profile")).id);

        picker.findViewById(R.id.addDeliveryGuy).performClick();
        // addDeliveryGuy starts SearchUsers for a result, and that intent is used to build the
        // search screen.
        Intent search = shadowOf(picker).getNextStartedActivityForResult().intent;
        SearchUsers searchUsers = Robolectric.buildActivity(SearchUsers.class, search).setup().get();
        idle();
        EditText key = searchUsers.findViewById(R.id.et_SearchKey);
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertNotNull("the search icon sits at the right end", key.getCompoundDrawables()[2]);
        key.setText(newcomer);
        ListView found = searchUsers.findViewById(R.id.lv_AddContactList);
        // A tap at the left edge is not on the icon, so no search runs and the list keeps no
        // adapter.
        lift(key, 2);
        assertNull(found.getAdapter());
        // A tap two pixels inside the right edge hits the icon. Only the newcomer matches, not the
        // Zoe user whose name shares the first letter.
        lift(key, key.getRight() - 2);
        assertEquals(1, found.getAdapter().getCount());
        // The row view is built from the adapter so performItemClick passes a real view, which
        // opens the confirmation dialog.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSubmit).performClick();
        idle();
        // The level is stored in the Realtime Database as a number and read back as 3.0.
        assertEquals(3.0, read("profiles/" + user + "/level").getValue(Double.class), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(searchUsers).getResultCode());
    }

    /** A finger put down and lifted on the field at x. */
    static void lift(View field, float x) {
        // The y of 10 is in the field's own coordinates, inside its height, so only x decides
        // whether the icon is hit.
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The UP event follows 50 ms after DOWN, well short of a long press, so the gesture reads
        // as a tap.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
    }
}
