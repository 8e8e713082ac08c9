/*
 * Tests the data layer's static helpers against Firebase under Robolectric: snapshot readers, key
 * formatting, the cart, wallet credit, and orders paid from the wallet. Tests that touch per-user
 * data sign a user up first and act through the helpers. idle() then lets the queued database work
 * finish, and the stored nodes are read back with read(). Listener results are captured in atomic
 * holders, because anonymous listeners can only write through effectively final locals.
 */
package com.solrino.modules;

import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.read;
import static com.fentevik.soko.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.CartListener;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.TransactionListener;
import com.solrino.modules.listeners.UserBasketItemsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The data layer's rules, through the stand-in database. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    static String signIn() {
        // Each per-user test signs up a fresh level-1 user, and the cart, wallet and order helpers
        // then act for that user.
        return signUp("Data User", 1);
    }

    @Test
    public void readsMapRecordsAndAbsentNodesGiveEmptyResults() {
        Product tea = new Product();
        tea.id = "tea";
        tea.label = "Tea";
        tea.price = 1500;
        // Tea goes under key b and milk under key a, so reading back in key order lists milk
        // first.
        FirebaseDatabase.getInstance().getReference().child("helperTest/b").setValue(tea);
        Product milk = new Product();
        milk.id = "milk";
        milk.label = "Milk";
        FirebaseDatabase.getInstance().getReference().child("helperTest/a").setValue(milk);
        idle();

        // readSnapShot returns the children's values in key order, not write order: index 0 is
        // milk from a, index 1 is tea from b.
        ArrayList<Product> list = FireBaseHelper.readSnapShot(read("helperTest"), Product.class);
        assertEquals(2, list.size());
        assertEquals("Milk", list.get(0).label);
        assertEquals(1500, list.get(1).price, 0);
        // The map form keys each value by its child key.
        HashMap<String, Product> map = FireBaseHelper.readSnapShotHashMap(read("helperTest"), Product.class);
        assertEquals("Tea", map.get("b").label);

        // An absent node gives an empty list, an empty map and a null single object.
        assertTrue(FireBaseHelper.readSnapShot(read("helperTest/none"), Product.class).isEmpty());
        assertTrue(FireBaseHelper.readSnapShotHashMap(read("helperTest/none"), Product.class).isEmpty());
        assertNull(FireBaseHelper.readSnapShotSingleObject(read("helperTest/none"), Product.class));
    }

    @Test
    public void keyFormatKeepsValidKeysAndIsStable() {
        // Keys without forbidden characters pass through unchanged, including spaces and the -@@-
        // separator used in order ids.
        assertEquals("uid-@@-1700000000000", FireBaseHelper.fireBaseKeyFormater("uid-@@-1700000000000"));
        assertEquals("Tea 1234", FireBaseHelper.fireBaseKeyFormater("Tea 1234"));
        // None of . # $ [ ] / is left, and formatting the result a second time changes nothing.
        String formatted = FireBaseHelper.fireBaseKeyFormater("a.b#c$d[e]f/g");
        assertFalse(formatted.matches(".*[.#$\\[\\]/].*"));
        assertEquals(formatted, FireBaseHelper.fireBaseKeyFormater(formatted));
    }

    @Test
    public void cartKeepsOneEntryPerProductWithItsQuantity() {
        signIn();
        CartListener cartListener = new CartListener() {
            public void onProductAdded(String message) { }
            public void onProductDeleted(String message) { }
            public void onQtyUpdateFail(String message) { }
            public void onQtyUpdated(String message) { }
        };
        Product tea = new Product();
        tea.id = "tea";
        tea.label = "Tea";
        tea.price = 1500;
        Product milk = new Product();
        milk.id = "milk";
        Product.AddProductToCart(tea, 2, cartListener);
        Product.AddProductToCart(milk, 1, cartListener);
        // Tea is added twice with no idle in between, yet the cart keeps a single tea entry.
        Product.AddProductToCart(tea, 3, cartListener);
        idle();
        // AddOrderQuantity sets milk's quantity to 4 rather than adding to 1, which would give 5.
        Product.AddOrderQuantity(milk, 4, cartListener);
        idle();
        // Deleting tea leaves milk as the only entry.
        Product.DeleteProductFromCart(tea, RuntimeEnvironment.getApplication(), cartListener);
        idle();

        AtomicReference<HashMap<String, Product>> basket = new AtomicReference<>();
        // The loaded basket is keyed by product id.
        Product.loadBasketItems(new UserBasketItemsListener() {
            public void onUserBasketItemsReady(HashMap<String, Product> items, boolean isSuccess) {
                basket.set(items);
            }

            public void onUserBasketItemsFail(String message, boolean isSuccess) { }
        });
        idle();
        assertEquals(1, basket.get().size());
        assertEquals(4, basket.get().get("milk").orderQuantity);
    }

    @Test
    public void walletCreditAddsToTheStoredBalance() {
        String uid = signIn();
        FirebaseDatabase.getInstance().getReference().child("profiles").child(uid).child("walletBalance").setValue(1000);
        idle();
        AtomicReference<Boolean> done = new AtomicReference<>();
        TransactionListener listener = new TransactionListener() {
            public void onTransactionsReady(ArrayList<Transaction> transactions) { }
            public void onTransactionComplete(String message, boolean isSuccess) { done.set(isSuccess); }
            public void onFail(String message, boolean isSuccess) { }
        };
        // 1000 + 250.5 - 50 = 1200.5; the negative amount is taken off the balance.
        Profile.AddCredit(250.5, RuntimeEnvironment.getApplication(), "top-up", listener);
        idle();
        Profile.AddCredit(-50, RuntimeEnvironment.getApplication(), "payment", listener);
        idle();
        // done holds the success flag of the latest completed credit.
        assertTrue(done.get());
        assertEquals(1200.5, ((Number) read("profiles/" + uid + "/walletBalance").getValue()).doubleValue(), 1e-9);
    }

    @Test
    public void walletOrdersEachChargeTheBalanceAndNeverTakeItBelowZero() {
        String uid = signIn();
        FirebaseDatabase.getInstance().getReference().child("profiles").child(uid).child("walletBalance").setValue(5000);
        idle();
        AtomicInteger placed = new AtomicInteger();
        AtomicReference<String> failure = new AtomicReference<>();
        OrdersRequestsListener listener = new OrdersRequestsListener() {
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orders, boolean isSuccessful) { }
            public void onInsertionSuccess(String message, boolean isSuccessful) { placed.incrementAndGet(); }
            public void onFailure(String error, boolean isSuccessful) { failure.set(error); }
        };
        // two orders paid from the wallet at about the same time
        ClientOrder first = walletOrder(2000), second = walletOrder(1000);
        // Both orders are sent before idle(), so each charge must apply to the balance the other
        // one left: 5000 - 2000 - 1000 = 2000.
        ClientOrder.AddClientOrder(first, listener);
        ClientOrder.AddClientOrder(second, listener);
        idle();
        assertEquals(2, placed.get());
        assertEquals(2000, ((Number) read("profiles/" + uid + "/walletBalance").getValue()).doubleValue(), 0);
        // kept out of the order lists that later tests scroll
        for (ClientOrder order : new ClientOrder[]{first, second})
            FirebaseFirestore.getInstance().collection(OrderRequest.KeyTable).document(order.id).update("isAccessible", false);

        // more than the balance holds: refused, and the balance and the cart stay
        Product.AddProductToCart(walletOrder(0).productHashMap.get("tea"), 1, new CartListener() {
            public void onProductAdded(String message) { }
            public void onProductDeleted(String message) { }
            public void onQtyUpdateFail(String message) { }
            public void onQtyUpdated(String message) { }
        });
        // 2500 is more than the 2000 left in the wallet.
        ClientOrder more = walletOrder(2500);
        ClientOrder.AddClientOrder(more, listener);
        idle();
        assertEquals("Insufficient Funds!.", failure.get());
        assertEquals(2, placed.get());
        assertEquals(2000, ((Number) read("profiles/" + uid + "/walletBalance").getValue()).doubleValue(), 0);
        // The refused order is not written to the ClientOrder table.
        assertFalse(read(ClientOrder.KeyTable + "/" + more.id).exists());
        assertTrue(read("Cart/" + uid + "/tea").exists());
    }

    private static ClientOrder walletOrder(double total) {
        // A single tea line priced at the total with quantity 1, so the line sum equals
        // totalAmount. The order is paid by wallet and flagged as a success.
        Product tea = new Product();
        tea.id = "tea";
        tea.label = "Tea";
        tea.price = total;
        tea.orderQuantity = 1;
        ClientOrder order = new ClientOrder();
        order.productHashMap = new HashMap<>();
        order.productHashMap.put(tea.id, tea);
        order.totalAmount = total;
        order.paymentMethod = "WALLET";
        order.success = true;
        return order;
    }
}
