/*
 * Drives the Home tab under Robolectric against the database and auth used by TestSupport: each
 * test seeds data or auth state, opens MainActivity through home(), then reads the view tree or
 * the intents the activity starts. The opens helper turns a tap into one comparable string, which
 * is either the started activity's class name or the navigation destination's resource entry name,
 * and it selects Home again so the next tap in the same test starts from the Home screen.
 * FirebaseAuth.getInstance() is one process-wide instance, so the first two tests sign out to
 * control who is current.
 */
package com.fentevik.soko;

import static com.fentevik.soko.TestSupport.db;
import static com.fentevik.soko.TestSupport.fix;
import static com.fentevik.soko.TestSupport.home;
import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.read;
import static com.fentevik.soko.TestSupport.signUp;
import static com.fentevik.soko.TestSupport.tap;
import static com.fentevik.soko.TestSupport.texts;
import static com.fentevik.soko.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.navigation.Navigation;

import com.fentevik.soko.activities.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.solrino.delivery.activities.ClientRequestDeliveryActivity;
import com.solrino.delivery.activities.WalletActivity;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.StartBillboardAdvert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The Home tab: the wallet, the shop and parcel cards, the billboard and the basket. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Taps the view; returns the activity it starts, or else the destination shown (then back to Home). */
    static String opens(MainActivity main, int id) {
        tap(main.getWindow().getDecorView(), id);
        // getNextStartedActivity removes the intent it returns, so this sees only what this tap
        // started and leaves nothing for a later call.
        Intent started = shadowOf(main).getNextStartedActivity();
        // An intent with no component does not count as a started screen; the method falls through
        // to the nav controller instead.
        if (started != null && started.getComponent() != null) return started.getComponent().getClassName();
        // The destination is read before Home is reselected, because selecting the tab replaces
        // it.
        int shown = Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        // Idles so the tab switch is processed before the caller's next tap.
        idle();
        // Returns the id's entry name, so R.id.navigation_glossary gives "navigation_glossary",
        // the form the test compares against.
        return main.getResources().getResourceEntryName(shown);
    }

    @Test
    public void homeShowsTheWalletBasketAndBillboardAndItsCardsOpenTheirScreens() {
        // The balance, one basket entry and the billboard are all written before home(), so they
        // are in place when the Home tab first loads; idle lets the writes finish.
        String uid = signUp("Hal Home", 1);
        db().child(Profile.KeyTable).child(uid).child("walletBalance").setValue(5000);
        Product soap = new Product();
        soap.id = "soap";
        db().child("Cart").child(uid).child("soap").setValue(soap);
        StartBillboardAdvert advert = new StartBillboardAdvert();
        advert.title = "Fresh mangoes";
        advert.content = "Half price this week";
        db().child(StartBillboardAdvert.KeyTable).child(StartBillboardAdvert.KeyTableBillboard).setValue(advert);
        idle();

        MainActivity main = home();
        List<String> onScreen = texts(main.getWindow().getDecorView());
        // The balance 5000, written as an integer, must appear as "UGX 5000.0". Passing onScreen
        // as the message prints every visible text if the check fails.
        assertTrue(onScreen.toString(), onScreen.contains("UGX 5000.0"));
        assertTrue(onScreen.toString(), onScreen.contains("Fresh mangoes") && onScreen.contains("Half price this week"));
        // One product under Cart/<uid> must give a basket badge of "1".
        assertEquals("1", ((android.widget.TextView) main.findViewById(R.id.cartCountTextView)).getText().toString());

        // The first two cards start separate activities. The other three change the destination
        // inside the nav host, and opens returns to Home after each one.
        assertEquals(ClientRequestDeliveryActivity.class.getName(), opens(main, R.id.deliveryCard));
        assertEquals(WalletActivity.class.getName(), opens(main, R.id.topUpCredit));
        assertEquals("navigation_glossary", opens(main, R.id.glossaryCard));
        assertEquals("send_wallet_money", opens(main, R.id.sendMoney));
        assertEquals("my_transactions", opens(main, R.id.transactions));
        // Removes the advert and signs out so neither the billboard nor this user carries into
        // tests that run after this one.
        db().child(StartBillboardAdvert.KeyTable).child(StartBillboardAdvert.KeyTableBillboard).removeValue();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signedOutTheCardsAskForALogin() {
        FirebaseAuth.getInstance().signOut();
        MainActivity main = home();
        // All three cards must show the same "Login to continue" prompt, whose Login button starts
        // LoginActivity.
        for (int card : new int[]{R.id.deliveryCard, R.id.topUpCredit, R.id.glossaryCard}) {
            main.findViewById(card).performClick();
            idle();
            View root = main.getWindow().getDecorView();
            assertTrue(texts(root).contains("Login to continue"));
            withText(root, "Login").performClick();
            // Reading the next started activity also clears it, so each loop pass checks only the
            // login started by its own card.
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aClientsLocationFixIsNotKeptAsALastSeenPosition() {
        // Fine location is granted so the fix below is not held back by a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        String client = signUp("Cora Client", 1);
        home();
        fix(0.31, 32.58, 1000);
        // No lastSeenPosition is written in setup, so a null here means the fix was not stored for
        // this account, which was signed up with 1 as its second argument.
        assertNull(read(Profile.KeyTable + "/" + client + "/lastSeenPosition").getValue());
    }
}
