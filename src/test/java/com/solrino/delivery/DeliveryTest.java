/*
 * Drives the delivery activities under Robolectric and checks what they show and what they write
 * to Firestore and the realtime database. The helpers reproduce the activity-result round trip: a
 * click starts an activity, the test builds that activity from the captured intent, acts on it,
 * and hands its result back to the caller. Users are created with signUp, and records are seeded
 * directly before a screen opens. idle() and until() let posted and asynchronous work settle
 * before any assertion. Calls to open must pair with back in the same order, or the pending intent
 * must be popped by hand, because open only peeks at the queue.
 */
package com.solrino.delivery;

import static com.fentevik.soko.TestSupport.db;
import static com.fentevik.soko.TestSupport.fix;
import static com.fentevik.soko.TestSupport.home;
import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.launch;
import static com.fentevik.soko.TestSupport.read;
import static com.fentevik.soko.TestSupport.signUp;
import static com.fentevik.soko.TestSupport.texts;
import static com.fentevik.soko.TestSupport.until;
import static com.fentevik.soko.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevik.soko.MainActivity;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrino.delivery.activities.ActivityDeliveryRequestDetails;
import com.solrino.delivery.activities.ActivityPickDeliveryGuy;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The parcel delivery screens, from the Home tab's parcel card to the trackers. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    @BeforeClass
    public static void webServices() throws Exception {
        // Runs once, before the first test of the class, so that every test can reach the web
        // services.
        standin.WebServices.start();
    }

    /** Starts the activity the view opens for a result, and returns it. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        // This only peeks, so the intent stays queued. back pops this same intent later to deliver
        // the child's result against it.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() creates, starts and resumes the activity with the captured intent. idle() then
        // runs the work the activity posted, so the caller sees it ready.
        T to = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return to;
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void back(Activity from, Activity to) {
        assertTrue(to.isFinishing());
        // Pops the next queued for-result intent. If an earlier open was never answered, the
        // result would be delivered against the wrong request.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Types the query into Places, picks the first suggestion and waits for its coordinates. */
    static void pickPlace(Activity from, int viewId, String query) throws InterruptedException {
        PlacesAutoCompleteActivity places = open(from, viewId, PlacesAutoCompleteActivity.class);
        ((TextView) places.findViewById(R.id.tvAutocompleteSearchPlace)).setText(query);
        RecyclerView list = places.findViewById(R.id.placesRecyclerView);
        // A non-empty list is not enough, because it could still hold rows from an earlier query,
        // so the first suggestion must also contain the query. Only the description is
        // lower-cased, so callers pass lower-case queries such as "owino".
        until(() -> list.getAdapter().getItemCount() > 0
                && ((GooglePlacesAutocompleteAdapter) list.getAdapter()).getItem(0).description.toLowerCase().contains(query));
        // Lets the list lay out. findViewHolderForAdapterPosition returns null for a row that is
        // not yet bound.
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.predictedRow).performClick();
        back(from, places);
        // The helper returns only once the latest dialog, still open while the picked place
        // resolves, has closed.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * setText replaces the whole text and fires the field's TextWatchers, as typing would.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown. INVISIBLE and GONE both count as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Position at(String label, double latitude, double longitude) {
        // Only label and coordinates are set. Key and update time keep their defaults.
        Position position = new Position();
        position.label = label;
        position.latitude = latitude;
        position.longitude = longitude;
        return position;
    }

    /** The user's delivery order in Firestore. */
    static OrderRequest order(String uid) {
        AtomicReference<OrderRequest> result = new AtomicReference<>();
        // The lambda writes into a holder, which is read only after idle() has let the query
        // complete; if it has not completed, null comes back. The first matching document is
        // taken, so a user with several orders gets whichever one the query lists first.
        FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).whereEqualTo("userID", uid).get()
                .addOnCompleteListener(t -> result.set(t.getResult().getDocuments().get(0).toObject(OrderRequest.class)));
        idle();
        return result.get();
    }

    /** The request screen the Home tab's parcel card starts. */
    static ClientRequestDeliveryActivity openRequest() {
        MainActivity main = home();
        // The card starts the form with a plain start, not for a result, so its intent comes from
        // getNextStartedActivity.
        main.findViewById(R.id.deliveryCard).performClick();
        ClientRequestDeliveryActivity client = Robolectric.buildActivity(ClientRequestDeliveryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return client;
    }

    /** Enters the contact on the contact screen the view opens. */
    static void contact(Activity client, int viewId, String name, String phone) {
        DeliveryContactActivity contact = open(client, viewId, DeliveryContactActivity.class);
        type(contact, R.id.contact_name, name);
        type(contact, R.id.user_phone, phone);
        // Publishing finishes the contact screen with its result, which back then delivers to the
        // form.
        contact.findViewById(R.id.publishContactButton).performClick();
        back(client, contact);
    }

    /** A vehicle; destination Owino Market with its contact and package; departure Ntinda with its contact. */
    static void fill(ClientRequestDeliveryActivity client, int vehicle) throws InterruptedException {
        // The vehicle is chosen first, so the fare can be priced once both places are known.
        client.findViewById(vehicle).performClick();
        pickPlace(client, R.id.layoutPickCountry, "owino");
        DeliveryContactActivity contact = open(client, R.id.layoutRequestDestinationContact, DeliveryContactActivity.class);
        type(contact, R.id.contact_name, "Dee Receiver");
        type(contact, R.id.user_phone, "0700111222");
        contact.findViewById(R.id.publishContactButton).performClick();
        back(client, contact);
        type(client, R.id.editTextPackageDetails, "Box of books");
        type(client, R.id.textViewDeliveryInstructionsDestination, "Leave at the gate");
        // Moves the form to its departure page. The departure place, contact and instructions can
        // be set only after this.
        client.findViewById(R.id.nextForm).performClick();
        pickPlace(client, R.id.textViewDepartureLocation, "ntinda");
        contact(client, R.id.layoutRequestDepatureContact, "Bob Sender", "0700444555");
        type(client, R.id.textViewDeliveryInstructions, "Ask for Bob");
    }

    @Test
    public void aRequestGoesThroughPlacesContactAndCheckoutIntoTheOrders() throws Exception {
        String uid = signUp("Cal Client", 1);
        // 10000 covers the 6342 fare; after the wallet pays, 3658 remains.
        db().child(Profile.KeyTable).child(uid).child("walletBalance").setValue(10000);
        ClientRequestDeliveryActivity client = openRequest();
        fill(client, R.id.bikeRadioButton);
        // 6.34 km by bike at 1000 a km
        assertEquals("UGX 6342", text(client, R.id.amountToPayTextView));
        // the destination picked is now a saved place
        PlacesAutoCompleteActivity places = open(client, R.id.textViewDepartureLocation, PlacesAutoCompleteActivity.class);
        // The saved place is found among the text of the rows listed in the window.
        assertTrue(texts(places.getWindow().getDecorView()).contains("Owino Market"));
        // a query no place matches leaves no row of the earlier ones
        ((TextView) places.findViewById(R.id.tvAutocompleteSearchPlace)).setText("zanzibar");
        RecyclerView list = places.findViewById(R.id.placesRecyclerView);
        // No child rows at all means the earlier rows were cleared, not just pushed down.
        until(() -> list.getChildCount() == 0);
        // This Places screen is never finished, so its intent is dropped here. Otherwise the next
        // open would peek it instead of the checkout's.
        shadowOf(client).getNextStartedActivityForResult();

        DeliveryCheckout checkout = open(client, R.id.requestButton, DeliveryCheckout.class);
        assertEquals("UGX 6342", text(checkout, R.id.amountShilling));
        checkout.findViewById(R.id.btnPayWithWallet).performClick();
        // The wallet payment finishes checkout, and the form receives that result and then sets
        // its own result status.
        back(client, checkout);
        idle();
        assertEquals("OK", shadowOf(client).getResultIntent().getStringExtra("status"));
        OrderRequest order = order(uid);
        assertEquals("WALLET", order.paymentMethod);
        // 10000 - 6342 = 3658 left in the wallet.
        assertEquals(10000 - 6342, ((Number) read(Profile.KeyTable + "/" + uid + "/walletBalance").getValue()).intValue());
        // This is the latitude of the ntinda pick, the same 0.3536 that storedOrder uses for
        // Ntinda.
        assertEquals(0.3536, order.departurePosition.latitude, 1e-9);
        assertEquals("Dee Receiver", order.destinationContact.name);
        assertEquals("Bob Sender", order.departureContact.name);
        assertEquals("Ask for Bob", order.deliveryInstructionsDeparture);
        assertEquals("Leave at the gate", order.deliveryInstructionsDestination);
    }

    @Test
    public void eachVehicleCostsItsRateAKilometreButNeverLessThanItsMinimum() throws Exception {
        signUp("Pat Pricer", 1);
        // The form is built directly rather than through the Home card.
        ClientRequestDeliveryActivity client = Robolectric.buildActivity(ClientRequestDeliveryActivity.class).setup().get();
        // 6.34 km: 25369 by truck is under its minimum
        fill(client, R.id.trackRadioButton);
        assertEquals("UGX 40000", text(client, R.id.amountToPayTextView));
        // Two back presses come before the form is filled again, this time with the mini truck and
        // the same places and contacts.
        client.onBackPressed();
        client.onBackPressed();
        fill(client, R.id.miniTrackRadioButton);
        // 15855 is two and a half times the bike's 6342 for the same trip, and it is shown as it
        // is.
        assertEquals("UGX 15855", text(client, R.id.amountToPayTextView));
    }

    @Test
    public void theCurrentLocationServesAsDestinationAndDepartureAndAPhotoIsUploaded() throws Exception {
        // Location is granted before the form opens, so the current-location buttons can use the
        // fix set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signUp("Lou Locator", 1);
        ClientRequestDeliveryActivity client = openRequest();
        // A single fix with time 1000; both ends of this order take their place from it.
        fix(0.3142, 32.5796, 1000);
        client.findViewById(R.id.bikeRadioButton).performClick();
        client.findViewById(R.id.useCurrentLocationDestination).performClick();
        DeliveryContactActivity contact = open(client, R.id.layoutRequestDestinationContact, DeliveryContactActivity.class);
        // This fills the name from the signed-in profile; only the phone still has to be typed.
        contact.findViewById(R.id.contactTextView).performClick();
        assertEquals("Lou Locator", text(contact, R.id.contact_name));
        type(contact, R.id.user_phone, "0700333444");
        contact.findViewById(R.id.publishContactButton).performClick();
        back(client, contact);
        type(client, R.id.editTextPackageDetails, "Keys");
        client.findViewById(R.id.nextForm).performClick();
        // Index 2 is the flipper's third page, reached after the first page's next button.
        assertEquals(2, ((ViewFlipper) client.findViewById(R.id.simpleViewFlipper)).getDisplayedChild());

        client.findViewById(R.id.packagePictureIV).performClick();
        // The picture click asks for a camera capture. Its intent is popped and answered with an
        // 8x8 bitmap in the data extra, the shape of a camera thumbnail result.
        Intent camera = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(client).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        client.findViewById(R.id.useCurrentLocationDeparture).performClick();
        // no checkout before the departure contact is given
        client.findViewById(R.id.requestButton).performClick();
        idle();
        assertEquals("Please Provide The Contact", ShadowToast.getTextOfLatestToast());
        // The refused request leaves the checkout's intent absent from the head of the for-result
        // queue.
        assertNotEquals(DeliveryCheckout.class.getName(), shadowOf(client).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        contact(client, R.id.layoutRequestDepatureContact, "Lou Locator", "0700333444");
        // a picture that can't be stored: the progress closes, the error shows, and the user can send again
        File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage/" + Constants.DELIVERY_STORAGE_REFERENCE_CHILD);
        assertTrue(blocked.getParentFile().mkdirs() && blocked.createNewFile());
        client.findViewById(R.id.requestButton).performClick();
        idle();
        // The failure path closes the progress dialog and shows the folder error as a toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Cannot make folder"));
        assertNotEquals(DeliveryCheckout.class.getName(), shadowOf(client).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Once the file is removed, the same request goes through without anything being entered
        // again.
        assertTrue(blocked.delete());
        client.findViewById(R.id.requestButton).performClick();
        idle();
        // The order travels to checkout as a Serializable extra, so its fields are read from the
        // intent without opening checkout.
        OrderRequest order = (OrderRequest) shadowOf(client).getNextStartedActivityForResult().intent
                .getSerializableExtra(Constants.ORDER_REQUEST);
        assertEquals(0.3142, order.destinationPosition.latitude, 1e-9);
        assertEquals(32.5796, order.departurePosition.longitude, 1e-9);
        // the address shown is the label, as a picked place's is
        assertEquals(order.destinationPosition.key, order.destinationPosition.label);
        assertEquals(order.departurePosition.key, order.departurePosition.label);
        // no distance: the bike's minimum
        assertEquals(3000, order.totalAmount);
        // The picture was stored locally, so its URL is a file: URL that ends with the stored
        // picture's name.
        assertTrue(order.packagePictureURL, order.packagePictureURL.startsWith("file:"));
        assertTrue(order.packagePictureURL.endsWith(order.packagePictureName));
    }

    /** The checkout of a 2.79 km bike order from Makerere to Owino: the bike's minimum, 3000. */
    static DeliveryCheckout checkout() {
        // Only vehicle, amount and the two ends are set; the order has no contacts. It reaches
        // checkout as a Serializable extra.
        OrderRequest order = new OrderRequest();
        order.transportationOption = "BIKE";
        order.totalAmount = 3000;
        order.departurePosition = at("Makerere", 0.3355, 32.5683);
        order.destinationPosition = at("Owino", 0.3117, 32.5763);
        DeliveryCheckout checkout = Robolectric.buildActivity(DeliveryCheckout.class,
                new Intent().putExtra(Constants.ORDER_REQUEST, order)).setup().get();
        idle();
        return checkout;
    }

    static String paidWith(DeliveryCheckout checkout) {
        // Valid only after a payment button has finished checkout. The method is read from the
        // order in the result intent.
        assertTrue(checkout.isFinishing());
        return ((OrderRequest) shadowOf(checkout).getResultIntent().getSerializableExtra(Constants.ORDER_REQUEST)).paymentMethod;
    }

    @Test
    public void theWalletPaysOnlyWhatItHoldsAndMobileMoneyIsUnpaid() throws Exception {
        String uid = signUp("Wim Wallet", 1);
        // 2999 is one short of the 3000 fare, so the wallet payment is refused.
        db().child(Profile.KeyTable).child(uid).child("walletBalance").setValue(2999);
        DeliveryCheckout checkout = checkout();
        checkout.findViewById(R.id.btnPayWithWallet).performClick();
        idle();
        View root = checkout.getWindow().getDecorView();
        assertNotNull(withText(root, "Insufficient Funds!."));
        withText(root, "Top-Up").performClick();
        // Top-Up starts the wallet screen for a result.
        Intent topUp = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals(WalletActivity.class.getName(), topUp.getComponent().getClassName());
        // topped up to exactly the price
        db().child(Profile.KeyTable).child(uid).child("walletBalance").setValue(3000);
        shadowOf(checkout).receiveResult(topUp, Activity.RESULT_OK, new Intent());
        idle();
        checkout.findViewById(R.id.btnPayWithWallet).performClick();
        assertEquals("WALLET", paidWith(checkout));

        DeliveryCheckout momo = checkout();
        momo.findViewById(R.id.payWithMomo).performClick();
        // An empty phone is refused on the field itself.
        assertEquals("Phone is required", ((EditText) momo.findViewById(R.id.phoneNumber)).getError().toString());
        type(momo, R.id.phoneNumber, "700123456");
        momo.findViewById(R.id.payWithMomo).performClick();
        // The gateway answers asynchronously, so the error text is polled for. Checkout stays
        // open, so another way to pay can still be chosen.
        until(() -> !text(momo, R.id.errMsg).isEmpty());
        assertTrue(text(momo, R.id.errMsg), text(momo, R.id.errMsg).contains("not completed"));
        assertFalse(momo.isFinishing());
        // the gateway out of reach: the progress closes and the failure shows
        String services = com.solrino.modules.constants.Constants.WEB_SERVICES;
        // Port 1 on loopback has no listener, so the request started by the click cannot connect.
        // The finally block restores the address right after the click, so later requests and
        // tests use the working one.
        com.solrino.modules.constants.Constants.WEB_SERVICES = "http://127.0.0.1:1";
        try {
            momo.findViewById(R.id.payWithMomo).performClick();
        } finally {
            com.solrino.modules.constants.Constants.WEB_SERVICES = services;
        }
        // The connection failure closes the progress dialog and sets the error text.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Transaction Failed", text(momo, R.id.errMsg));
        momo.findViewById(R.id.payOnDestination).performClick();
        // Paying on arrival finishes checkout with CASH_DESTINATION.
        assertEquals("CASH_DESTINATION", paidWith(momo));
    }

    /** A stored bike order of the client from Ntinda to Owino. */
    static OrderRequest storedOrder(String clientUid, String courierUid) {
        OrderRequest order = new OrderRequest();
        // The id is the client uid, the -@@- separator and a millisecond value. The Firestore
        // document is stored under this id, so the order can be read back by it or by userID.
        order.id = clientUid + "-@@-1700000000000";
        order.userID = clientUid;
        order.key = "DELIVERY";
        order.status = "DELIVERED";
        order.transportationOption = "BIKE";
        order.totalAmount = 6342;
        order.currency = "UGX";
        order.deliveryInstructionsDeparture = "Ask for Bob";
        order.deliveryInstructionsDestination = "Leave at the gate";
        order.deliveryGuy = courierUid;
        order.departurePosition = at("Ntinda", 0.3536, 32.615);
        order.destinationPosition = at("Owino", 0.3117, 32.5763);
        // The departure contact stays empty; only the destination contact has a name and a number.
        order.departureContact = new Contact();
        order.destinationContact = new Contact();
        order.destinationContact.name = "Dee Receiver";
        order.destinationContact.number = "0700111222";
        // idle() lets the Firestore write settle before any screen reads the order.
        FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).document(order.id).set(order);
        idle();
        return order;
    }

    /** The details screen, started from MainActivity as the order lists start it. */
    static ActivityDeliveryRequestDetails details(OrderRequest order, double level) {
        MainActivity main = launch();
        // The details screen is started through RequestDeliveryData, as the order lists start it.
        // The level passed here decides which controls show, as the tests check with 1.0, 2.0 and
        // 3.0.
        new RequestDeliveryData(main).setDeliveryRequestData(order).setViewOption(Constants.VIEW_OPTION_ADMIN)
                .setUserLevel(level).initialize();
        // initialize starts the details screen with a plain start, so its intent comes from
        // getNextStartedActivity.
        ActivityDeliveryRequestDetails details = Robolectric.buildActivity(ActivityDeliveryRequestDetails.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return details;
    }

    @Test
    public void theAdminSeesTheDetailsSwitchesTheCourierAndCompletesTheOrder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE);
        String courier = signUp("Kim Courier", 3);
        String client = signUp("Cid Client", 1);
        signUp("Ada Admin", 2);
        // With an empty deliveryGuy and level 2.0, complete and switch show but locate stays
        // hidden.
        ActivityDeliveryRequestDetails details = details(storedOrder(client, ""), 2.0);
        assertEquals("From Ntinda to Owino", text(details, R.id.requestDescriptionTextView));
        assertEquals("Ask for Bob", text(details, R.id.departureInstructions));
        assertEquals("Leave at the gate", text(details, R.id.destinationInstructions));
        assertEquals("Dee Receiver", text(details, R.id.destinationClientName));
        assertTrue(shown(details, R.id.completeRequest) && shown(details, R.id.switchDeliveryGuy));
        assertFalse(shown(details, R.id.locateDeliveryGuy));
        // A fix given after the screen is open updates both distance-from-here labels.
        fix(0.3142, 32.5796, 0);
        assertEquals("5.89km from Here", text(details, R.id.departureDistanceTextView));
        assertEquals("0.46km from Here", text(details, R.id.destinationDistanceTextView));
        details.findViewById(R.id.callDestinationContact).performClick();
        Intent call;
        // Other intents may be started before the call, so started intents are popped until the
        // ACTION_CALL one. Its tel: data carries the destination contact's number.
        do call = shadowOf(details).getNextStartedActivity(); while (!Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel:0700111222", call.getDataString());

        Activity picker = open(details, R.id.switchDeliveryGuy, ActivityPickDeliveryGuy.class);
        View row = withText(picker.getWindow().getDecorView(), "Kim Courier");
        while (row.getId() != R.id.user_item) row = (View) row.getParent();
        row.performClick();
        // Choosing a row finishes the picker. Once its result is back, the courier's name shows
        // and the stored order holds the courier's uid.
        back(details, picker);
        idle();
        assertEquals("Kim Courier", text(details, R.id.clientName));
        assertEquals(courier, order(client).deliveryGuy);

        details.findViewById(R.id.completeRequest).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("COMPLETE", order(client).status);
        assertTrue(details.isFinishing());
    }

    /** The route line a tracker draws once the directions service answers: two points. */
    static Polyline route(Activity tracker) throws InterruptedException {
        AtomicReference<Polyline> route = new AtomicReference<>();
        // Polls the map's layers until a polyline appears. If there are several, the last one in
        // layer order is kept.
        until(() -> {
            for (Layer layer : ((MapView) tracker.findViewById(R.id.mapView)).getLayerManager().getLayers())
                if (layer instanceof Polyline) route.set((Polyline) layer);
            return route.get() != null;
        });
        assertEquals(2, route.get().getLatLongs().size());
        return route.get();
    }

    /** Leaves the tracker and comes back: its map holds one route, the one drawn anew. */
    static void backToTracker(ActivityController<? extends Activity> tracking) throws InterruptedException {
        Polyline before = route(tracking.get());
        // Pausing and resuming makes the tracker draw its route again.
        tracking.pause().resume();
        List<Layer> routes = new ArrayList<>();
        until(() -> {
            routes.clear();
            for (Layer layer : ((MapView) tracking.get().findViewById(R.id.mapView)).getLayerManager().getLayers())
                if (layer instanceof Polyline) routes.add(layer);
            // Waits for the last polyline to be a new object. After that, only one may remain, so
            // the earlier line was removed and not left under the new one.
            return !routes.isEmpty() && routes.get(routes.size() - 1) != before;
        });
        assertEquals(1, routes.size());
    }

    @Test
    public void theCourierFixFromHomeIsWhatTheTrackerShowsWithTheRoute() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String courier = signUp("Cam Courier", 3);
        // With the courier on Home, the fix given next is the one the tracker later shows, time
        // included.
        home();
        long time = 1700000000000L;
        fix(0.3142, 32.5796, time);

        String client = signUp("Cy Client", 1);
        // The stored order has this courier as its deliveryGuy, so locate can find the courier's
        // position.
        OrderRequest order = storedOrder(client, courier);
        // Level 3.0 shows complete and locate; level 1.0 below shows neither complete nor switch.
        ActivityDeliveryRequestDetails mine = details(order, 3.0);
        assertTrue(shown(mine, R.id.completeRequest) && shown(mine, R.id.locateDeliveryGuy));
        ActivityDeliveryRequestDetails details = details(order, 1.0);
        // a client neither completes nor switches
        assertFalse(shown(details, R.id.completeRequest) || shown(details, R.id.switchDeliveryGuy));
        assertEquals("Cam Courier", text(details, R.id.clientName));
        details.findViewById(R.id.locateDeliveryGuy).performClick();
        ActivityController<DeliveryTrackerActivity> tracking = Robolectric.buildActivity(DeliveryTrackerActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup();
        DeliveryTrackerActivity tracker = tracking.get();
        // The route's second point is the order's departure, Ntinda at 0.3536.
        assertEquals(0.3536, route(tracker).getLatLongs().get(1).latitude, 1e-5);
        // The time label formats the fix time as HH:mm in the default time zone, so the expected
        // text is formatted the same way.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(time)), text(tracker, R.id.tvTimeTrip));
        assertEquals("5.89km apart", text(tracker, R.id.departureDistanceTextView));
        assertEquals("0.46km apart", text(tracker, R.id.destinationDistanceTextView));
        backToTracker(tracking);
    }

    @Test
    public void aShopOrderIsTrackedFromTheStoreToItsAddress() throws Exception {
        String courier = signUp("Gus Courier", 3);
        Position seen = at("Nakasero", 0.3142, 32.5796);
        seen.lastUpdateTimeMillis = 1700000000000L;
        // The courier's last-seen position is written straight into the profile, so no device fix
        // is needed for this order.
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
        // The order is passed as a Serializable under key product to the order-details destination
        // of the nav host.
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.order_details, args);
        idle();
        // The basket menu item's action view shows the courier's distance, and clicking it starts
        // the grocery tracker for a result.
        View courierMenu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_basket).getActionView();
        assertEquals("2.5KM", ((TextView) courierMenu.findViewById(R.id.deliveryDistanceTextView)).getText().toString());
        courierMenu.performClick();
        ActivityController<GroceryDeliveryActivity> tracking = Robolectric.buildActivity(GroceryDeliveryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        GroceryDeliveryActivity tracker = tracking.get();
        // from the store in the settings
        assertEquals(0.3476, route(tracker).getLatLongs().get(1).latitude, 1e-5);
        assertEquals("3.73km apart", text(tracker, R.id.departureDistanceTextView));
        assertEquals("2.51km apart", text(tracker, R.id.destinationDistanceTextView));
        // The tracker's time comes from lastUpdateTimeMillis of the stored position, formatted as
        // HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(seen.lastUpdateTimeMillis)), text(tracker, R.id.tvTimeTrip));
        backToTracker(tracking);
    }

    @Test
    public void geocodingPostsOneMessageWithThePlaceOrNoCoordinatesWhenItIsUnknown() throws Exception {
        AtomicReference<Message> got = new AtomicReference<>();
        // The message is copied with Message.obtain because the looper recycles the original once
        // handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.set(Message.obtain(msg));
            }
        };
        // The last argument comes back as the message's what: 2 here and 1 below.
        new GeocodingLocation().getAddressFromLocation("standin-kla-owino-market", "Owino", RuntimeEnvironment.getApplication(), handler, 2);
        until(() -> got.get() != null);
        Bundle data = got.get().getData();
        assertEquals(2, got.get().what);
        assertEquals("0.3117", data.getString("latitude"));
        assertEquals("32.5763", data.getString("longitude"));
        assertEquals("Kafumbe Mukasa Rd, Kampala, Uganda", data.getString("address"));

        // Cleared so that the second wait sees only the message of the second lookup.
        got.set(null);
        new GeocodingLocation().getAddressFromLocation("no-such-place", "Nowhere", RuntimeEnvironment.getApplication(), handler, 1);
        until(() -> got.get() != null);
        data = got.get().getData();
        assertEquals(1, got.get().what);
        // An unknown place yields no coordinates, and the first two arguments are echoed back as
        // place_id and address.
        assertNull(data.getString("latitude"));
        assertNull(data.getString("longitude"));
        assertEquals("no-such-place", data.getString("place_id"));
        assertEquals("Nowhere", data.getString("address"));
    }
}
