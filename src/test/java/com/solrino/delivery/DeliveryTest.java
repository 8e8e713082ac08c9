package com.solrino.delivery;

import static com.fentevik.soko.TestSupport.db;
import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.launch;
import static com.fentevik.soko.TestSupport.read;
import static com.fentevik.soko.TestSupport.signUp;
import static com.fentevik.soko.TestSupport.texts;
import static com.fentevik.soko.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevik.soko.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrino.delivery.activities.ActivityDeliveryRequestDetails;
import com.solrino.delivery.activities.ClientRequestDeliveryActivity;
import com.solrino.delivery.activities.DeliveryCheckout;
import com.solrino.delivery.activities.DeliveryContactActivity;
import com.solrino.delivery.activities.DeliveryTrackerActivity;
import com.solrino.delivery.activities.GroceryDeliveryActivity;
import com.solrino.delivery.activities.PlacesAutoCompleteActivity;
import com.solrino.delivery.activities.WalletActivity;
import com.solrino.delivery.adapters.GooglePlacesAutocompleteAdapter;
import com.solrino.delivery.constants.Constants;
import com.solrino.delivery.utils.GeocodingLocation;
import com.solrino.modules.Contact;
import com.solrino.modules.DeliveryAddress;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Position;
import com.solrino.modules.Profile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The parcel delivery screens, from the Home tab's parcel card to the tracker. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    @BeforeClass
    public static void webServices() throws Exception {
        standin.WebServices.start();
    }

    /** Runs the main looper until the condition holds (web services answer on other threads); at most 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The request screen started by the Home tab's parcel card. */
    static ClientRequestDeliveryActivity openRequest() {
        MainActivity main = launch();
        ((BottomNavigationView) main.findViewById(com.fentevik.soko.R.id.nav_view)).setSelectedItemId(com.fentevik.soko.R.id.navigation_home);
        idle();
        main.findViewById(com.fentevik.soko.R.id.deliveryCard).performClick();
        ClientRequestDeliveryActivity client = Robolectric.buildActivity(ClientRequestDeliveryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return client;
    }

    /** Starts the screen the view opens for a result, and returns it. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T to = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return to;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity from, Activity to) {
        assertTrue(to.isFinishing());
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Types the query into Places, picks the first suggestion and hands it back. */
    static void pickPlace(Activity from, int viewId, String query) throws InterruptedException {
        PlacesAutoCompleteActivity places = open(from, viewId, PlacesAutoCompleteActivity.class);
        ((TextView) places.findViewById(R.id.tvAutocompleteSearchPlace)).setText(query);
        RecyclerView list = places.findViewById(R.id.placesRecyclerView);
        until(() -> list.getAdapter().getItemCount() > 0
                && ((GooglePlacesAutocompleteAdapter) list.getAdapter()).getItem(0).description.toLowerCase().contains(query));
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.predictedRow).performClick();
        back(from, places);
        // the place's coordinates are looked up while a dialog waits
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The Firestore document, read once. */
    static DocumentSnapshot doc(String collection, String id) {
        AtomicReference<DocumentSnapshot> result = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection(collection).document(id).get().addOnCompleteListener(t -> result.set(t.getResult()));
        idle();
        return result.get();
    }

    /** The user's one delivery order in Firestore. */
    static OrderRequest order(String uid) {
        AtomicReference<OrderRequest> result = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).whereEqualTo("userID", uid).get()
                .addOnCompleteListener(t -> result.set(t.getResult().getDocuments().get(0).toObject(OrderRequest.class)));
        idle();
        return result.get();
    }

    /** A vehicle, destination Owino Market with contact and package, departure Ntinda. */
    static ClientRequestDeliveryActivity fill(ClientRequestDeliveryActivity client, int vehicle) throws InterruptedException {
        client.findViewById(vehicle).performClick();
        pickPlace(client, R.id.layoutPickCountry, "owino");
        DeliveryContactActivity contact = open(client, R.id.layoutRequestDestinationContact, DeliveryContactActivity.class);
        type(contact, R.id.contact_name, "Dee Receiver");
        type(contact, R.id.user_phone, "0700111222");
        contact.findViewById(R.id.publishContactButton).performClick();
        back(client, contact);
        type(client, R.id.editTextPackageDetails, "Box of books");
        type(client, R.id.textViewDeliveryInstructionsDestination, "Leave at the gate");
        client.findViewById(R.id.nextForm).performClick();
        pickPlace(client, R.id.textViewDepartureLocation, "ntinda");
        type(client, R.id.textViewDeliveryInstructions, "Ask for Bob");
        return client;
    }

    @Test
    public void aRequestGoesThroughPlacesContactAndCheckoutIntoTheOrders() throws Exception {
        String uid = signUp("Cal Client", 1);
        db().child(Profile.KeyTable).child(uid).child("walletBalance").setValue(10000);
        ClientRequestDeliveryActivity client = fill(openRequest(), R.id.bikeRadioButton);
        // 6.34 km by bike at 1000 a km
        assertEquals("UGX 6342", text(client, R.id.amountToPayTextView));

        // the destination picked first is now one of the user's saved places
        PlacesAutoCompleteActivity places = open(client, R.id.textViewDepartureLocation, PlacesAutoCompleteActivity.class);
        assertTrue(texts(places.getWindow().getDecorView()).contains("Owino Market"));
        places.finish();
        shadowOf(client).getNextStartedActivityForResult();

        DeliveryCheckout checkout = open(client, R.id.requestButton, DeliveryCheckout.class);
        assertEquals("UGX 6342", text(checkout, R.id.amountShilling));
        assertEquals("Kafumbe Mukasa Rd, Kampala, Uganda", text(checkout, R.id.destinationLabel));
        checkout.findViewById(R.id.btnPayWithWallet).performClick();
        back(client, checkout);
        idle();

        assertTrue(client.isFinishing());
        assertEquals("OK", shadowOf(client).getResultIntent().getStringExtra("status"));
        OrderRequest order = order(uid);
        assertEquals("WALLET", order.paymentMethod);
        assertEquals(10000 - 6342, ((Number) read(Profile.KeyTable + "/" + uid + "/walletBalance").getValue()).intValue());
        assertEquals(6342, order.totalAmount);
        assertEquals("BIKE", order.transportationOption);
        assertEquals(0.3536, order.departurePosition.latitude, 1e-9);
        assertEquals("Owino Market", order.destinationPosition.label);
        assertEquals("Dee Receiver", order.destinationContact.name);
        assertEquals("Ask for Bob", order.deliveryInstructionsDeparture);
        assertEquals("Leave at the gate", order.deliveryInstructionsDestination);
    }

    @Test
    public void eachVehicleCostsItsRateAKilometreButNeverLessThanItsMinimum() throws Exception {
        signUp("Pat Pricer", 1);
        ClientRequestDeliveryActivity client = Robolectric.buildActivity(ClientRequestDeliveryActivity.class).setup().get();
        idle();
        // 6.34 km: 25369 by truck is under its minimum
        fill(client, R.id.trackRadioButton);
        assertEquals("UGX 40000", text(client, R.id.amountToPayTextView));
        client.onBackPressed();
        client.onBackPressed();
        fill(client, R.id.miniTrackRadioButton);
        assertEquals("UGX 15855", text(client, R.id.amountToPayTextView));
    }

    /** A GPS fix where the test says, at the given time. */
    static void fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    @Test
    public void theCurrentLocationServesAsDestinationAndDepartureAndAPhotoIsUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        signUp("Lou Locator", 1);
        ClientRequestDeliveryActivity client = openRequest();
        fix(0.3142, 32.5796, 1000);
        client.findViewById(R.id.bikeRadioButton).performClick();
        client.findViewById(R.id.useCurrentLocationDestination).performClick();
        DeliveryContactActivity contact = open(client, R.id.layoutRequestDestinationContact, DeliveryContactActivity.class);
        contact.findViewById(R.id.contactTextView).performClick();
        assertEquals("Lou Locator", text(contact, R.id.contact_name));
        type(contact, R.id.user_phone, "0700333444");
        contact.findViewById(R.id.publishContactButton).performClick();
        back(client, contact);
        type(client, R.id.editTextPackageDetails, "Keys");
        client.findViewById(R.id.nextForm).performClick();
        assertEquals(2, ((android.widget.ViewFlipper) client.findViewById(R.id.simpleViewFlipper)).getDisplayedChild());

        client.findViewById(R.id.packagePictureIV).performClick();
        Intent camera = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(client).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        client.findViewById(R.id.useCurrentLocationDeparture).performClick();
        client.findViewById(R.id.requestButton).performClick();
        idle();
        OrderRequest order = (OrderRequest) shadowOf(client).getNextStartedActivityForResult().intent
                .getSerializableExtra(Constants.ORDER_REQUEST);
        assertEquals(0.3142, order.destinationPosition.latitude, 1e-9);
        assertEquals(32.5796, order.departurePosition.longitude, 1e-9);
        // the distance is 0, so the bike's minimum
        assertEquals(3000, order.totalAmount);
        assertTrue(order.packagePictureURL, order.packagePictureURL.startsWith("file:"));
        assertTrue(order.packagePictureURL.endsWith(order.packagePictureName));
    }

    @Test
    public void theSwipeButtonOpensAndClosesTheForm() {
        signUp("Sam Swiper", 1);
        ClientRequestDeliveryActivity client = Robolectric.buildActivity(ClientRequestDeliveryActivity.class).setup().get();
        idle();
        View swipe = client.findViewById(R.id.swipe_btn);
        swipe(swipe, 0, swipe.getWidth());
        swipe(swipe, swipe.getWidth(), 0);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, ClientRequestDeliveryActivity.behavior.getState());
        swipe(swipe, 0, swipe.getWidth() / 2f);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, ClientRequestDeliveryActivity.behavior.getState());
        swipe(swipe, 0, swipe.getWidth());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, ClientRequestDeliveryActivity.behavior.getState());
    }

    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, fromX}, {MotionEvent.ACTION_MOVE, toX}, {MotionEvent.ACTION_UP, toX}})
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], step[1], view.getHeight() / 2f, 0));
        idle();
    }

    /** The checkout of a 2.79 km bike order (the bike's minimum, 3000) from Makerere to Owino. */
    static DeliveryCheckout checkout() {
        OrderRequest order = new OrderRequest();
        order.transportationOption = "BIKE";
        order.totalAmount = 3000;
        order.currency = "UGX";
        order.departurePosition = new Position();
        order.departurePosition.latitude = 0.3355;
        order.departurePosition.longitude = 32.5683;
        order.destinationPosition = new Position();
        order.destinationPosition.latitude = 0.3117;
        order.destinationPosition.longitude = 32.5763;
        DeliveryCheckout checkout = Robolectric.buildActivity(DeliveryCheckout.class,
                new Intent().putExtra(Constants.ORDER_REQUEST, order)).setup().get();
        idle();
        return checkout;
    }

    static String paidWith(DeliveryCheckout checkout) {
        assertTrue(checkout.isFinishing());
        return ((OrderRequest) shadowOf(checkout).getResultIntent().getSerializableExtra(Constants.ORDER_REQUEST)).paymentMethod;
    }

    @Test
    public void theWalletPaysOnlyWhatItHoldsAndMobileMoneyIsUnpaid() throws Exception {
        String uid = signUp("Wim Wallet", 1);
        db().child(Profile.KeyTable).child(uid).child("walletBalance").setValue(2999);
        DeliveryCheckout checkout = checkout();
        checkout.findViewById(R.id.btnPayWithWallet).performClick();
        idle();
        View root = checkout.getWindow().getDecorView();
        assertNotNull(withText(root, "Insufficient Funds!."));
        withText(root, "Top-Up").performClick();
        Intent topUp = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals(WalletActivity.class.getName(), topUp.getComponent().getClassName());
        assertFalse(checkout.isFinishing());
        // topped up to exactly the price
        db().child(Profile.KeyTable).child(uid).child("walletBalance").setValue(3000);
        shadowOf(checkout).receiveResult(topUp, Activity.RESULT_OK, new Intent());
        idle();
        checkout.findViewById(R.id.btnPayWithWallet).performClick();
        assertEquals("WALLET", paidWith(checkout));

        checkout = checkout();
        checkout.findViewById(R.id.payWithMomo).performClick();
        assertEquals("Phone is required", ((EditText) checkout.findViewById(R.id.phoneNumber)).getError().toString());
        type(checkout, R.id.phoneNumber, "700123456");
        checkout.findViewById(R.id.payWithMomo).performClick();
        DeliveryCheckout paying = checkout;
        until(() -> !text(paying, R.id.errMsg).isEmpty());
        assertTrue(text(checkout, R.id.errMsg), text(checkout, R.id.errMsg).contains("not completed"));
        assertFalse(checkout.isFinishing());
        checkout.findViewById(R.id.payOnDestination).performClick();
        assertEquals("CASH_DESTINATION", paidWith(checkout));
    }

    /** A stored BIKE order of the client from Ntinda to Owino Market. */
    static OrderRequest storedOrder(String clientUid, String courierUid) {
        OrderRequest order = new OrderRequest();
        order.id = clientUid + "-@@-1700000000000";
        order.userID = clientUid;
        order.key = "DELIVERY";
        order.status = "DELIVERED";
        order.transportationOption = "BIKE";
        order.paymentMethod = "WALLET";
        order.totalAmount = 6342;
        order.currency = "UGX";
        order.packageDetails = "Box of books";
        order.deliveryInstructionsDeparture = "Ask for Bob";
        order.deliveryInstructionsDestination = "Leave at the gate";
        order.deliveryGuy = courierUid;
        order.departurePosition = new Position();
        order.departurePosition.label = "Ntinda";
        order.departurePosition.latitude = 0.3536;
        order.departurePosition.longitude = 32.615;
        order.destinationPosition = new Position();
        order.destinationPosition.label = "Owino";
        order.destinationPosition.latitude = 0.3117;
        order.destinationPosition.longitude = 32.5763;
        order.departureContact = new Contact();
        order.destinationContact = new Contact();
        order.destinationContact.name = "Dee Receiver";
        order.destinationContact.number = "0700111222";
        FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).document(order.id).set(order);
        idle();
        return order;
    }

    /** The details screen, opened from MainActivity as the order lists open it. */
    static ActivityDeliveryRequestDetails details(OrderRequest order, double level) {
        MainActivity main = launch();
        new RequestDeliveryData(main).setDeliveryRequestData(order).setViewOption(Constants.VIEW_OPTION_ADMIN)
                .setUserLevel(level).initialize();
        ActivityDeliveryRequestDetails details = Robolectric.buildActivity(ActivityDeliveryRequestDetails.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return details;
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theAdminSeesTheDetailsSwitchesTheCourierAndCompletesTheOrder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CALL_PHONE);
        String courier = signUp("Kim Courier", 3);
        String client = signUp("Cid Client", 1);
        signUp("Ada Admin", 2);
        OrderRequest order = storedOrder(client, "");
        ActivityDeliveryRequestDetails details = details(order, 2.0);
        fix(0.3142, 32.5796, 0);
        assertEquals("Ntinda", text(details, R.id.departureLabelTextView));
        assertEquals("5.89km from Here", text(details, R.id.departureDistanceTextView));
        assertEquals("0.46km from Here", text(details, R.id.destinationDistanceTextView));
        details.findViewById(R.id.callDestinationContact).performClick();
        Intent call;
        do call = shadowOf(details).getNextStartedActivity(); while (!Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel:0700111222", call.getDataString());
        assertEquals("From Ntinda to Owino", text(details, R.id.requestDescriptionTextView));
        assertEquals("UGX 6342", text(details, R.id.amountToPayTextView));
        assertEquals("Ask for Bob", text(details, R.id.departureInstructions));
        assertEquals("Leave at the gate", text(details, R.id.destinationInstructions));
        assertEquals("Dee Receiver", text(details, R.id.destinationClientName));
        assertTrue(shown(details, R.id.completeRequest) && shown(details, R.id.switchDeliveryGuy));
        assertFalse(shown(details, R.id.locateDeliveryGuy));

        Activity picker = open(details, R.id.switchDeliveryGuy, com.solrino.delivery.activities.ActivityPickDeliveryGuy.class);
        View row = withText(picker.getWindow().getDecorView(), "Kim Courier");
        while (row.getId() != R.id.user_item) row = (View) row.getParent();
        row.performClick();
        back(details, picker);
        idle();
        assertEquals("Kim Courier", text(details, R.id.clientName));
        assertEquals(courier, doc(OrderRequest.KeyTable, order.id).getData().get("deliveryGuy"));

        details.findViewById(R.id.completeRequest).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("COMPLETE", doc(OrderRequest.KeyTable, order.id).getData().get("status"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void theCourierFixFromHomeIsWhatTheTrackerShowsWithTheRoute() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        String courier = signUp("Cam Courier", 3);
        MainActivity main = launch();
        ((BottomNavigationView) main.findViewById(com.fentevik.soko.R.id.nav_view)).setSelectedItemId(com.fentevik.soko.R.id.navigation_home);
        idle();
        long time = 1700000000000L;
        fix(0.3142, 32.5796, time);
        main.finish();
        assertEquals(0.3142, ((Number) read(Profile.KeyTable + "/" + courier + "/lastSeenPosition/latitude").getValue()).doubleValue(), 1e-9);

        String client = signUp("Cy Client", 1);
        ActivityDeliveryRequestDetails details = details(storedOrder(client, courier), 1.0);
        // a client neither completes nor switches
        assertFalse(shown(details, R.id.completeRequest) || shown(details, R.id.switchDeliveryGuy));
        assertEquals("Cam Courier", text(details, R.id.clientName));
        DeliveryTrackerActivity tracker = open(details, R.id.locateDeliveryGuy, DeliveryTrackerActivity.class);
        Polyline route = route(tracker);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(time)), text(tracker, R.id.tvTimeTrip));
        assertEquals("5.89km apart", text(tracker, R.id.departureDistanceTextView));
        assertEquals("0.46km apart", text(tracker, R.id.destinationDistanceTextView));
        assertEquals(0.3536, route.getLatLongs().get(1).latitude, 1e-5);
    }

    @Test
    public void aShopOrderIsTrackedFromTheStoreToItsAddress() throws Exception {
        String courier = signUp("Gus Courier", 3);
        Position seen = new Position();
        seen.latitude = 0.3142;
        seen.longitude = 32.5796;
        db().child(Profile.KeyTable).child(courier).child("lastSeenPosition").setValue(seen);
        signUp("Gia Buyer", 1);
        OrderRequest order = new OrderRequest();
        order.key = "GROCERY";
        order.status = "DELIVERED";
        order.deliveryGuy = courier;
        order.deliveryAddress = new DeliveryAddress();
        order.deliveryAddress.latitude = 0.3357;
        order.deliveryAddress.longitude = 32.5865;
        MainActivity main = launch();
        Bundle args = new Bundle();
        args.putSerializable("product", order);
        Navigation.findNavController(main, com.fentevik.soko.R.id.nav_host_fragment).navigate(com.fentevik.soko.R.id.order_details, args);
        idle();
        View courierMenu = ((Toolbar) main.findViewById(com.fentevik.soko.R.id.toolbar)).getMenu()
                .findItem(com.fentevik.soko.R.id.menu_basket).getActionView();
        assertEquals("2.5KM", ((TextView) courierMenu.findViewById(com.fentevik.soko.R.id.deliveryDistanceTextView)).getText().toString());
        courierMenu.performClick();
        GroceryDeliveryActivity tracker = Robolectric.buildActivity(GroceryDeliveryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Polyline route = route(tracker);
        assertEquals(0.3476, route.getLatLongs().get(1).latitude, 1e-5);
        assertEquals("3.73km apart", text(tracker, R.id.departureDistanceTextView));
        assertEquals("2.51km apart", text(tracker, R.id.destinationDistanceTextView));
    }

    /** The route line the tracker draws once the directions service answers. */
    static Polyline route(Activity tracker) throws InterruptedException {
        AtomicReference<Polyline> route = new AtomicReference<>();
        until(() -> {
            for (Layer layer : ((MapView) tracker.findViewById(R.id.mapView)).getLayerManager().getLayers())
                if (layer instanceof Polyline) route.set((Polyline) layer);
            return route.get() != null;
        });
        assertEquals(2, route.get().getLatLongs().size());
        return route.get();
    }

    @Test
    public void geocodingPostsOneMessageWithThePlaceOrZerosWhenItIsUnknown() throws Exception {
        AtomicReference<Message> got = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.set(Message.obtain(msg));
            }
        };
        new GeocodingLocation().getAddressFromLocation("standin-kla-owino-market", "Owino", RuntimeEnvironment.getApplication(), handler, 2);
        until(() -> got.get() != null);
        Bundle data = got.get().getData();
        assertEquals(2, got.get().what);
        assertEquals("0.3117", data.getString("latitude"));
        assertEquals("32.5763", data.getString("longitude"));
        assertEquals("Kafumbe Mukasa Rd, Kampala, Uganda", data.getString("address"));

        got.set(null);
        new GeocodingLocation().getAddressFromLocation("no-such-place", "Nowhere", RuntimeEnvironment.getApplication(), handler, 1);
        until(() -> got.get() != null);
        data = got.get().getData();
        assertEquals(1, got.get().what);
        assertEquals("0", data.getString("latitude"));
        assertEquals("0", data.getString("longitude"));
        assertEquals("no-such-place", data.getString("place_id"));
        assertEquals("Nowhere", data.getString("address"));
    }
}
