/*
 * Robolectric tests that drive the real activities and fragments through sign-in, the account tab,
 * its info pages and the profile page. They check both what is on screen and what reaches Firebase
 * Auth, the Realtime Database and Firestore. Small static helpers open the account tab, log in
 * through LoginActivity, edit a profile row through its dialog, and hand a picked photo back as a
 * chooser result. Tests call idle() before asserting on asynchronous results. All tests share one
 * auth instance and its stores, so each test signs out afterwards and uses a fresh nanoTime-based
 * email or its own user.
 */
package com.fentevik.soko;

import static com.fentevik.soko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.activities.PickUserContact;
import com.fentevik.soko.fragments.InfoPageFragment;
import com.fentevik.soko.fragments.PersonalProfileFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrino.delivery.activities.WalletActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Sign-in, the account page and its pages, and the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * FirebaseAuth is a process-wide singleton, so without this a user signed in by one test would
     * still be signed in for the next.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    static AlertDialog dialog() {
        // The dialog shown most recently, cast to the androidx AlertDialog the app uses; it is
        // null when no dialog has been shown yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static int destination(MainActivity activity) {
        // The id of the navigation destination now showing, to compare against destination ids
        // such as R.id.profile.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    static MainActivity accountTab() {
        MainActivity activity = launch();
        tap(activity.getWindow().getDecorView(), R.id.navigation_account);
        return activity;
    }

    static LoginActivity login(String email, String password, String name, int button) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_LoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.et_LoginPassword)).setText(password);
        ((EditText) login.findViewById(R.id.et_LoginName)).setText(name);
        // The returned activity is finishing when the chosen button succeeded; callers use that as
        // the success signal.
        tap(login.getWindow().getDecorView(), button);
        return login;
    }

    @Test
    public void signedOutAccountTabOpensLoginWhichCreatesTheAccountAndItsProfile() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        tap(activity.getWindow().getDecorView(), R.id.navigation_account);
        // A signed-out user who taps the account tab gets a dialog, and its positive button starts
        // LoginActivity.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // nanoTime gives an address not yet used in the shared auth store, so creation does not
        // take the already-exists path.
        String email = "new" + System.nanoTime() + "@example.com";
        assertTrue(login(email, "secret1", "Nia Okello", R.id.btn_CreateAccount).isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Nia Okello", read("profiles/" + uid + "/username").getValue());
        assertEquals(email, read("profiles/" + uid + "/email").getValue());
        // New accounts start at level 1.
        assertEquals(1, ((Number) read("profiles/" + uid + "/level").getValue()).intValue());

        // Back on the account page, which reads the user again as it resumes.
        controller.pause().resume();
        idle();
        assertNotNull(withText(activity.getWindow().getDecorView(), "Nia Okello"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsTheServicesFailures() {
        // With every field empty, sign-in marks both email and password with an error; nothing
        // finishes and nobody is signed in.
        LoginActivity empty = login("", "", "", R.id.btn_SignIn);
        assertNotNull(((EditText) empty.findViewById(R.id.et_LoginEmail)).getError());
        assertNotNull(((EditText) empty.findViewById(R.id.et_LoginPassword)).getError());
        // The name field is required only when creating an account.
        LoginActivity noName = login("x" + System.nanoTime() + "@example.com", "secret1", "", R.id.btn_CreateAccount);
        assertNotNull(((EditText) noName.findViewById(R.id.et_LoginName)).getError());
        assertFalse(empty.isFinishing() || noName.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        String email = "known" + System.nanoTime() + "@example.com";
        // Creating a user also signs it in, so it is signed out again before the wrong-password
        // attempt.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity wrong = login(email, "secret2", "", R.id.btn_SignIn);
        assertEquals("The password is wrong for this email address.", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        // After the failure the sign-in button is enabled again, so the user can retry.
        assertTrue(wrong.findViewById(R.id.btn_SignIn).isEnabled());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Creating an account for an existing email fails with the toast checked below and leaves
        // the screen open.
        assertFalse(login(email, "secret1", "Again", R.id.btn_CreateAccount).isFinishing());
        assertEquals("An account with this email address already exists.", ShadowToast.getTextOfLatestToast());

        assertTrue(login(email, "secret1", "", R.id.btn_SignIn).isFinishing());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void accountTabShowsTheUserBalanceAndOpenDeliveriesOfALevel3User() {
        // The level appears on screen as "3.0" and the balance of 1500 as "UGX 1500.0", both with
        // one decimal.
        String uid = signUp("Sam Rider", 3);
        db().child("profiles/" + uid + "/userPhone").setValue("+256 701 111111");
        db().child("profiles/" + uid + "/walletBalance").setValue(1500);
        // One PENDING, accessible request assigned to this user through deliveryGuy, so the tab's
        // count of open deliveries should read "1". The document id carries the uid, so tests do
        // not share it.
        FirebaseFirestore.getInstance().collection("DELIVERY_REQUESTS").document("req" + uid).set(Map.of(
                "id", "req" + uid, "deliveryGuy", uid, "status", "PENDING", "isAccessible", true, "creationDateTimeMillis", 1L));
        // Lets the writes settle before the tab is launched and reads them.
        idle();

        List<String> onScreen = texts(accountTab().getWindow().getDecorView());
        assertTrue(onScreen.toString(), onScreen.containsAll(List.of(
                "Sam Rider", "+256 701 111111", FirebaseAuth.getInstance().getCurrentUser().getEmail(), "3.0", "UGX 1500.0", "1")));
    }

    @Test
    public void accountPagesShowTheirTextAndTheCompanyContacts() {
        signUp("Page Reader", 1);
        MainActivity activity = accountTab();
        View screen = activity.getWindow().getDecorView();
        // The company contacts text: the terms page must not show it, and the contact page must.
        String contacts = "Email: support@soko.example\nPhone: +256 700 000000";

        tap(screen, R.id.account_terms);
        assertEquals(R.id.terms_and_conditions, destination(activity));
        // The terms page is an InfoPageFragment whose body text comes from a string resource.
        assertTrue(shown(activity) instanceof InfoPageFragment);
        List<String> onScreen = texts(screen);
        assertTrue(onScreen.toString(), onScreen.containsAll(List.of("Terms and conditions", activity.getString(R.string.account_page_terms_text))));
        assertFalse(onScreen.toString(), onScreen.contains(contacts));

        // Back returns to the account page so the next row can be tapped.
        activity.onBackPressed();
        idle();
        tap(screen, R.id.account_contact);
        assertEquals(R.id.contact_u_s, destination(activity));
        onScreen = texts(screen);
        assertTrue(onScreen.toString(), onScreen.containsAll(List.of("Contact us", contacts)));

        // Each pair is a row id and the destination it must open; pressing back first leaves the
        // page opened before.
        for (int[] row : new int[][]{{R.id.account_privacy_policy, R.id.privacy_policy}, {R.id.account_about, R.id.about}}) {
            activity.onBackPressed();
            idle();
            tap(screen, row[0]);
            assertEquals(row[1], destination(activity));
        }
    }

    @Test
    public void accountRowsOpenMessagesWalletShareRateAndSignOutReturnsToTheShop() {
        signUp("Row Tapper", 1);
        MainActivity activity = accountTab();
        View screen = activity.getWindow().getDecorView();

        tap(screen, R.id.account_messages);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each assertion sees
        // only what its own tap started.
        assertEquals(PickUserContact.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(screen, R.id.account_wallet);
        // The wallet is started for a result, so its intent is taken from the for-result queue.
        assertEquals(WalletActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(screen, R.id.nav_share);
        // Share goes through a chooser; its EXTRA_INTENT carries share text that ends with the
        // app's package id.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.fentevik.soko"));
        tap(screen, R.id.nav_rate_app);
        assertEquals("market://details?id=com.fentevik.soko", shadowOf(activity).getNextStartedActivity().getDataString());

        // Signing out clears the user and moves the app to the glossary destination.
        tap(screen, R.id.signOut);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(R.id.navigation_glossary, destination(activity));
    }

    static MainActivity profilePage() {
        MainActivity activity = accountTab();
        // The profile page opens from an action on the account tab.
        tap(activity.getWindow().getDecorView(), R.id.action_profile);
        assertEquals(R.id.profile, destination(activity));
        return activity;
    }

    static void editRow(View screen, int row, String value) {
        tap(screen, row);
        ((EditText) dialog().findViewById(R.id.edt_comment)).setText(value);
        dialog().findViewById(R.id.buttonSubmit).performClick();
        idle();
    }

    @Test
    public void profileShowsAndEditsTheUsersDetailsAndALevel3sWholeNumberMinimumFee() {
        String uid = signUp("Eve Editor", 3);
        db().child("profiles/" + uid + "/address").setValue("Kampala Road 1");
        idle();
        View screen = profilePage().getWindow().getDecorView();
        assertNotNull(withText(screen, "Kampala Road 1"));

        // The dialog opens filled with the current value.
        tap(screen, R.id.editName);
        assertEquals("Eve Editor", ((EditText) dialog().findViewById(R.id.edt_comment)).getText().toString());
        editRow(screen, R.id.editName, "Eve Writer");
        assertEquals("Eve Writer", read("profiles/" + uid + "/username").getValue());
        assertNotNull(withText(screen, "Eve Writer"));

        assertTrue(screen.findViewById(R.id.deliveryFeeContainer).isShown());
        // 12.5 is refused because the fee must be a whole number; the stored value stays 0.
        editRow(screen, R.id.editMinimumDeliveryFee, "12.5");
        assertEquals("Invalid Value", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((Number) read("profiles/" + uid + "/minimumDeliveryAmount").getValue()).intValue());
        editRow(screen, R.id.editMinimumDeliveryFee, "2500");
        assertEquals(2500, ((Number) read("profiles/" + uid + "/minimumDeliveryAmount").getValue()).intValue());
        // Shown with no space after the currency, unlike the balance on the account tab.
        assertNotNull(withText(screen, "UGX2500"));
    }

    /** Taps the photo and hands a picked image back; its upload is then under way. */
    static void pickPhoto(MainActivity activity) throws Exception {
        tap(activity.getWindow().getDecorView(), R.id.profile_image);
        // The photo tap starts a chooser for a result; its request code is needed to send the
        // result back.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 8x8 PNG file, so the picked URI points to readable image data.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result comes back as the system hands it on, through the activity's result registry.
        activity.getActivityResultRegistry().dispatchResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void profilePhotoIsUploadedAndItsAddressStored() throws Exception {
        String uid = signUp("Pia Photo", 1);
        MainActivity activity = profilePage();
        pickPhoto(activity);
        idle();

        String photoUrl = (String) read("profiles/" + uid + "/photoUrl").getValue();
        // The upload is stored as a local file with a .jpeg name, so photoUrl is a file: URL and
        // the file must have content.
        assertTrue(photoUrl, photoUrl.startsWith("file:") && photoUrl.endsWith(".jpeg"));
        assertTrue(new File(Uri.parse(photoUrl).getPath()).length() > 0);
    }

    @Test
    public void profileRowsWaitForTheProfileAndAPhotoUploadEndsItsWaitWhenItsAddressFailsOrTheAppIsLeft() throws Exception {
        String uid = signUp("Lea Later", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        tap(screen, R.id.navigation_account);
        // the rows are tapped as the screen shows, before its profile is read
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.profile);
        // Runs main-looper tasks one at a time, at most 100, until the profile fragment is
        // resumed; stopping there, short of idle(), leaves its profile read still pending.
        for (int i = 0; i < 100 && !(shown(activity) instanceof PersonalProfileFragment && shown(activity).isResumed()); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        for (int row : new int[]{R.id.editName, R.id.editPhone, R.id.editEmail, R.id.editAddress})
            screen.findViewById(row).performClick();
        // Taps made before the profile has arrived must open no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        idle();
        assertNotNull(withText(screen, "Lea Later"));

        // the uploaded image is gone before its address is asked for
        ProgressDialog wait = ((PersonalProfileFragment) shown(activity)).dialog;
        pickPhoto(activity);
        assertTrue(wait.isShowing());
        // Deleting the stored files before idle() makes asking for the uploaded image's address
        // fail, which must hide the wait, show "Try Again" and store no photoUrl.
        for (File stored : new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage/images/newsandevents").listFiles()) stored.delete();
        idle();
        assertEquals("Try Again", ShadowToast.getTextOfLatestToast());
        assertFalse(wait.isShowing());
        assertNull(read("profiles/" + uid + "/photoUrl").getValue());

        // the app is left while the upload runs
        pickPhoto(activity);
        // Leaves the app while the upload runs, lets the work finish, then comes back.
        controller.pause().stop();
        idle();
        controller.start().resume();
        idle();
        // After returning, the wait is gone and the upload has still stored its address.
        assertFalse(wait.isShowing());
        assertNotNull(read("profiles/" + uid + "/photoUrl").getValue());
    }
}
