package com.fentevik.soko;

import static com.fentevik.soko.AccountTest.accountTab;
import static com.fentevik.soko.AccountTest.destination;
import static com.fentevik.soko.AccountTest.dialog;
import static com.fentevik.soko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevik.soko.activities.PickUserContact;
import com.google.firebase.auth.FirebaseAuth;
import com.solrino.delivery.activities.WalletActivity;
import com.solrino.modules.Profile;
import com.solrino.modules.Transaction;
import com.solrino.modules.TransactionRequest;
import com.solrino.modules.database.helper.FireBaseHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.WebServices;

/** The wallet and its top-ups, sending money to a picked contact, and the transactions. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Expected whenever no test has registered a paid handler for the gateway path, shown in
     * errMsg for mobile money and as a toast for PayPal.
     */
    static final String UNPAID = "The payment was not completed: no payment service is connected";

    @BeforeClass
    public static void startWebServices() throws Exception {
        WebServices.start();
    }

    /**
     * Every test signs up a new account, so signing out keeps the previous user from leaking into
     * the next test's getCurrentUser.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Makes the stand-in answer path as a paid gateway would; gives back the request body. */
    static AtomicReference<String> paid(String path, int status, String body) {
        AtomicReference<String> request = new AtomicReference<>();
        // Stays registered until the caller removes it, which is why each caller wraps its use in
        // try and finally.
        WebServices.server().createContext(path, exchange -> {
            request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent ahead of the body; the status is the test's choice,
            // here 200, 201 or 500.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return request;
    }

    /** The wallet opened from the account tab's row, for a user holding 1500, with an amount entered. */
    static WalletActivity wallet(String amount) {
        String uid = signUp("Wally Payer", 1);
        // Set straight in the database, so the wallet shows "UGX 1500.0" and a credited top-up of
        // 5000 should read back as 6500.
        db().child("profiles/" + uid + "/walletBalance").setValue(1500);
        idle();
        MainActivity activity = accountTab();
        tap(activity.getWindow().getDecorView(), R.id.account_wallet);
        // The account row starts the wallet for a result; Robolectric only records that start, so
        // the wallet is built from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, started).setup().get();
        idle();
        // Clears what the wallet started while setting up, so later getNextStartedActivity checks
        // see only what a payment starts.
        shadowOf(wallet).clearNextStartedActivities();
        // Opens the amount dialog; dialog() gives back the dialog now showing, whose submit puts
        // the amount on the wallet.
        tap(wallet.getWindow().getDecorView(), R.id.pickAddress);
        ((EditText) dialog().findViewById(R.id.edt_comment)).setText(amount);
        dialog().findViewById(R.id.buttonSubmit).performClick();
        idle();
        return wallet;
    }

    static void payWithMomo(WalletActivity wallet) {
        ((EditText) wallet.findViewById(R.id.phonetxt)).setText("700123456");
        tap(wallet.getWindow().getDecorView(), R.id.payWithMomo);
    }

    static double balance() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The database hands back whole numbers as Long and fractions as Double, so the value is
        // read through Number.
        return ((Number) read("profiles/" + uid + "/walletBalance").getValue()).doubleValue();
    }

    @Test
    public void mobileMoneyTopUpShowsTheGatewaysUnpaidAnswerAndKeepsTheBalance() throws Exception {
        WalletActivity wallet = wallet("5000");
        List<String> onScreen = texts(wallet.getWindow().getDecorView());
        // The user's name, the seeded balance and the entered amount must all be on screen before
        // paying.
        assertTrue(onScreen.toString(), onScreen.containsAll(List.of("Wally Payer", "UGX 1500.0", "5000")));

        payWithMomo(wallet);
        TextView errMsg = wallet.findViewById(R.id.errMsg);
        // The gateway call runs off the main thread, so the test polls until an error text
        // appears.
        until(() -> errMsg.getText().length() > 0);
        assertEquals(UNPAID, errMsg.getText().toString());
        // The unpaid answer leaves the seeded 1500 untouched and keeps the wallet open.
        assertEquals(1500, balance(), 0);
        assertFalse(wallet.isFinishing());
    }

    @Test
    public void aMomoTopUpWaitsForTheSettingsAndAFailedCallClosesItsProgress() throws Exception {
        signUp("Sal Slowsettings", 1);
        // started, not yet resumed: the settings are read at resume
        ActivityController<WalletActivity> started = Robolectric.buildActivity(WalletActivity.class).create().start();
        WalletActivity wallet = started.get();
        tap(wallet.getWindow().getDecorView(), R.id.pickAddress);
        ((EditText) dialog().findViewById(R.id.edt_comment)).setText("5000");
        dialog().findViewById(R.id.buttonSubmit).performClick();
        idle();
        // The dialog's amount reaches the screen even before resume.
        assertEquals("5000", ((TextView) wallet.findViewById(R.id.amount)).getText().toString());
        // This tap comes before the settings are read; only the answer to the tap after resume is
        // awaited.
        payWithMomo(wallet);
        started.resume();
        idle();
        payWithMomo(wallet);
        TextView errMsg = wallet.findViewById(R.id.errMsg);
        until(() -> UNPAID.equals(errMsg.getText().toString()));

        // A server error with an empty JSON object must end as "Transaction Failed".
        paid("/payments/mobile-money", 500, "{}");
        try {
            payWithMomo(wallet);
            until(() -> "Transaction Failed".equals(errMsg.getText().toString()));
            // The latest dialog is the one shown during the call, and it must be dismissed once
            // the failure arrives.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            WebServices.server().removeContext("/payments/mobile-money");
        }
    }

    @Test
    public void payPalTopUpOfItsMinimumShowsTheGatewaysUnpaidAnswerAndKeepsTheBalance() throws Exception {
        // 500 is the PayPal minimum, as the test of amounts below it shows.
        WalletActivity wallet = wallet("500");
        // 500 at 3700 a dollar, to the cent
        assertEquals("$0.14", ((TextView) wallet.findViewById(R.id.paypal_button)).getText().toString());

        tap(wallet.getWindow().getDecorView(), R.id.paypal_button);
        // For PayPal the unpaid answer comes as a toast, not in errMsg.
        until(() -> UNPAID.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1500, balance(), 0);
        // Nothing is opened when the gateway gives no order.
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    @Test
    public void aPaidMobileMoneyTopUpCreditsTheWalletAndReturnsOk() throws Exception {
        // A success flag of 1 counts as a received deposit.
        paid("/payments/mobile-money", 200, "{\"success\":1,\"data\":\"Deposit received\"}");
        try {
            WalletActivity wallet = wallet("5000");
            payWithMomo(wallet);
            // A credited top-up finishes the wallet, so finishing is the signal that the round
            // trip is done.
            until(wallet::isFinishing);
            // 1500 seeded plus 5000 topped up.
            assertEquals(6500, balance(), 0);
            assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
        } finally {
            WebServices.server().removeContext("/payments/mobile-money");
        }
    }

    @Test
    public void aCreatedPayPalOrderOpensItsApprovalLink() throws Exception {
        String link = "https://paypal.example/checkoutnow?token=ORDER1";
        // Status 201 with two links; only the one marked "approve" must be opened, not "self".
        AtomicReference<String> request = paid("/payments/paypal", 201, "{\"id\":\"ORDER1\",\"status\":\"CREATED\",\"links\":["
                + "{\"href\":\"https://paypal.example/v2/orders/ORDER1\",\"rel\":\"self\"},{\"href\":\"" + link + "\",\"rel\":\"approve\"}]}");
        // No browser offering custom tabs is installed here, so binding to one fails as on such a phone.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        try {
            WalletActivity wallet = wallet("5000");
            tap(wallet.getWindow().getDecorView(), R.id.paypal_button);
            AtomicReference<Intent> opened = new AtomicReference<>();
            // getNextStartedActivity consumes the intent it returns, so updateAndGet keeps the
            // first one found instead of polling it away.
            until(() -> opened.updateAndGet(i -> i != null ? i : shadowOf(wallet).getNextStartedActivity()) != null);

            assertEquals(Intent.ACTION_VIEW, opened.get().getAction());
            assertEquals(link, opened.get().getDataString());
            // 5000 at 3700 a dollar is 1.3513…, sent as the string "1.35" in USD.
            assertTrue(request.get(), request.get().contains("\"value\":\"1.35\"") && request.get().contains("\"currency_code\":\"USD\""));
            // Creating an order credits nothing; the balance stays at 1500 until a payment is
            // confirmed.
            assertEquals(1500, balance(), 0);
        } finally {
            WebServices.server().removeContext("/payments/paypal");
        }
    }

    @Test
    public void topUpsBelowTheirMinimumsAskNothingOfTheGateways() {
        // 40 is below both gateways' 500 minimum.
        WalletActivity wallet = wallet("40");
        payWithMomo(wallet);
        // Each gateway has its own minimum message, and the two spellings differ.
        assertEquals("Please Add Atleast 500", ShadowToast.getTextOfLatestToast());
        tap(wallet.getWindow().getDecorView(), R.id.paypal_button);
        assertEquals("Please Add At-Least 500", ShadowToast.getTextOfLatestToast());
        // An empty errMsg shows neither gateway was called.
        assertEquals("", ((TextView) wallet.findViewById(R.id.errMsg)).getText().toString());
    }

    /** A signed-in user with the given friends (id, name); returns the uid. */
    static String userWithFriends(String... friends) {
        String uid = signUp("Sid Sender", 1);
        // Arguments come in id, name pairs; an odd count would run past the array at friends[i +
        // 1].
        for (int i = 0; i < friends.length; i += 2) {
            Profile friend = new Profile();
            friend.id = friends[i];
            friend.username = friends[i + 1];
            friend.email = friends[i] + "@example.com";
            // Each friend is stored under the signed-in user's friends node, keyed by the friend's
            // id.
            db().child("friends/" + uid + "/" + friend.id).setValue(friend);
        }
        idle();
        return uid;
    }

    /** The Home tab. */
    static MainActivity homeTab() {
        MainActivity activity = launch();
        // Reaches Home by tapping the bottom-bar item, as a user would.
        tap(activity.getWindow().getDecorView(), R.id.navigation_home);
        return activity;
    }

    @Test
    public void sendingMoneyPicksAContactShownOnTheFirstVisitAndFilesTheRequest() {
        String uid = userWithFriends("ruth1", "Ruth Receiver");
        MainActivity activity = homeTab();
        View screen = activity.getWindow().getDecorView();
        tap(screen, R.id.sendMoney);
        assertEquals(R.id.send_wallet_money, destination(activity));

        tap(screen, R.id.editContact);
        // The picker is started for a result; its recorded intent builds the picker, and its
        // request code routes the answer back.
        ShadowActivity.IntentForResult pickIntent = shadowOf(activity).getNextStartedActivityForResult();
        PickUserContact pick = Robolectric.buildActivity(PickUserContact.class, pickIntent.intent).setup().get();
        idle();
        ListView list = pick.findViewById(R.id.lv_FriendList);
        // One seeded friend gives one row, which the test then taps.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(pick.isFinishing());
        // Delivers the picker's result to the waiting launcher, as the system would after the
        // picker finishes.
        activity.getActivityResultRegistry().dispatchResult(pickIntent.requestCode, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        idle();
        assertEquals("Ruth Receiver", ((TextView) screen.findViewById(R.id.editContact)).getText().toString());

        // an amount that is no number is refused on its field
        ((EditText) screen.findViewById(R.id.amountToSend)).setText(".");
        ((EditText) screen.findViewById(R.id.additionalNotes)).setText("For lunch");
        tap(screen, R.id.requestToSendMoney);
        // "." parses as no number, so the amount field carries the error.
        assertEquals("Invalid Amount", ((TextView) screen.findViewById(R.id.amountToSend)).getError().toString());

        ((EditText) screen.findViewById(R.id.amountToSend)).setText("2500");
        ((EditText) screen.findViewById(R.id.additionalNotes)).setText("For lunch");
        // Files the 2500 request; the contact pick is spent by this send.
        tap(screen, R.id.requestToSendMoney);
        // the next send needs a new pick
        ((EditText) screen.findViewById(R.id.amountToSend)).setText("100");
        ((EditText) screen.findViewById(R.id.additionalNotes)).setText("Again");
        tap(screen, R.id.requestToSendMoney);
        // The second send fails for lack of a contact, so only one request is stored.
        assertEquals("Pick Contact", ((TextView) screen.findViewById(R.id.editContact)).getError().toString());

        // Exactly one request, the 2500 one addressed to ruth1.
        List<TransactionRequest> requests = FireBaseHelper.readSnapShot(read(TransactionRequest.KeyTable + "/" + uid), TransactionRequest.class);
        assertEquals(1, requests.size());
        assertEquals(2500, requests.get(0).amount, 0);
        assertEquals("For lunch", requests.get(0).additionalText);
        assertEquals("ruth1", requests.get(0).profileTo.id);
        // This toast comes from the first send, the only one that went through.
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendingMoneyWithoutContactAmountOrNoteFilesNothing() {
        String uid = userWithFriends();
        View screen = homeTab().getWindow().getDecorView();
        tap(screen, R.id.sendMoney);
        // Sends with every field empty.
        tap(screen, R.id.requestToSendMoney);

        for (int field : new int[]{R.id.editContact, R.id.amountToSend, R.id.additionalNotes})
            assertNotNull(((TextView) screen.findViewById(field)).getError());
        // the note is required, and its hint does not call it optional
        assertEquals("Notes", ((TextView) screen.findViewById(R.id.additionalNotes)).getHint().toString());
        // Nothing is written under the user's requests when validation fails.
        assertFalse(read(TransactionRequest.KeyTable + "/" + uid).exists());
    }

    @Test
    public void aLongPressDeletesTheContactHereAndInTheFriendsList() {
        String uid = userWithFriends("gone1", "Gone Friend", "kept1", "Kept Friend");
        PickUserContact pick = Robolectric.buildActivity(PickUserContact.class).setup().get();
        idle();
        ListView list = pick.findViewById(R.id.lv_FriendList);
        assertEquals(2, list.getAdapter().getCount());

        // Long-presses the first row by calling its listener directly.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Chooses the second entry of the dialog's list, then the positive button confirms it.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The deleted friend is gone from the database and the other remains.
        assertFalse(read("friends/" + uid + "/gone1").exists());
        assertTrue(read("friends/" + uid + "/kept1").exists());
        // The adapter drops the deleted row at once, leaving only the kept friend.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kept Friend", ((Profile) list.getAdapter().getItem(0)).getUsername());
    }

    @Test
    public void transactionsListTheUsersTransactionsNewestFirst() {
        String uid = signUp("Tia Ledger", 1);
        // Each row is id, amount, status, purpose and publish time in milliseconds.
        for (String[] row : new String[][]{{"a", "5000", "complete", "Top-up", "1000"}, {"b", "2000", "failed", "Send money", "2000"}}) {
            Transaction t = new Transaction();
            t.id = row[0];
            t.amount = Double.parseDouble(row[1]);
            t.status = row[2];
            t.purpose = row[3];
            t.paymentMethod = "Wallet";
            // "b" at 2000 ms is newer than "a" at 1000 ms, so "b" must be listed first.
            t.publishTimeMillis = Long.parseLong(row[4]);
            db().child(Transaction.KeyTable + "/" + uid + "/" + t.id).setValue(t);
        }
        idle();
        MainActivity activity = homeTab();
        tap(activity.getWindow().getDecorView(), R.id.transactions);
        assertEquals(R.id.my_transactions, destination(activity));

        RecyclerView list = activity.findViewById(R.id.transactionsRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> onScreen = texts(list);
        // Amounts here have no space after UGX, unlike the wallet's balance text.
        assertTrue(onScreen.toString(), onScreen.indexOf("UGX2000.0") >= 0 && onScreen.indexOf("UGX2000.0") < onScreen.indexOf("UGX5000.0"));
        // The purpose is shown with the payment method in parentheses.
        assertTrue(onScreen.toString(), onScreen.contains("Top-up (Wallet)"));
    }
}
