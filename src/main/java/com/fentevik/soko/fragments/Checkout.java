/*
 * Checkout runs as a chain that onResume starts: reading the system payment settings gives the
 * currency, and only then are the cart items and the user's profile loaded. The cart callback
 * computes the total that both pay buttons send, and the wallet button also compares that total
 * with the profile's wallet balance. The delivery address comes back from PickDeliveryAddress
 * through onActivityResult, and placeOrder will not send until there is both an address and a
 * non-empty cart. A stored order returns to the glossary screen, while a failure re-enables the
 * buttons.
 */
package com.fentevik.soko.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solrino.modules.ClientOrder;
import com.solrino.modules.DeliveryAddress;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserBasketItemsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.PickDeliveryAddress;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ends the order the cart holds: the delivery address picked with PickDeliveryAddress, the total,
 * and the payment, from the wallet or on delivery. ClientOrder.AddClientOrder stores the order as
 * a GROCERY request and empties the cart.
 */
public class Checkout extends Fragment {
    private NavController navController;
    TextView deliveryAddressText, totalAmount;
    Button payWithWallet, payOnDelivery;
    /**
     * Request code matched in onActivityResult to recognise the address picker's result.
     */
    int REQUEST_DELIVERY_ADDRESS = 1;
    DeliveryAddress deliveryAddress;
    /**
     * Starts empty and is replaced only after the settings arrive, so a non-empty cart means
     * settings.currency can be read.
     */
    HashMap<String, Product> cartHashMap = new HashMap<>();
    /**
     * Recomputed from zero on each cart load, so repeated loads on resume do not add up.
     */
    double total;
    Settings settings;
    /**
     * Null until the profile loads; the wallet button treats that as insufficient funds.
     */
    Profile profile;
    PaymentsListener paymentsListener;
    UserBasketItemsListener userBasketItemsListener;
    UserProfileListener userProfileListener;
    OrdersRequestsListener ordersRequestsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout, container, false);

        deliveryAddressText = view.findViewById(R.id.deliveryAddress);
        totalAmount = view.findViewById(R.id.totalAmount);
        payWithWallet = view.findViewById(R.id.payWithWallet);
        payOnDelivery = view.findViewById(R.id.payOnDelivery);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        deliveryAddressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the picked address arrives in onActivityResult
                Intent pickAddress = new Intent(getActivity(), PickDeliveryAddress.class);
                startActivityForResult(pickAddress, REQUEST_DELIVERY_ADDRESS);
            }
        });

        payWithWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A total equal to the balance passes; for example, a balance of 50 allows a total
                // of 50 but not 50.5.
                if (profile == null || total > profile.walletBalance) {
                    Toast.makeText(getContext(), "Insufficient Funds!.", Toast.LENGTH_SHORT).show();
                } else {
                    // This string is stored as the order's paymentMethod.
                    placeOrder("WALLET");
                }
            }
        });

        payOnDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder("On Delivery");
            }
        });

        userBasketItemsListener = new UserBasketItemsListener() {
            @Override
            public void onUserBasketItemsReady(HashMap<String, Product> productHashMap, boolean isSuccess) {
                // This map replaces the previous one and is what placeOrder sends.
                cartHashMap = productHashMap;
                // The same total as the cart's: discountPrice for discounted items, else price,
                // times orderQuantity.
                total = 0;
                for (Product product : cartHashMap.values()) {
                    // For example, an item priced 10 with a discountPrice of 8 and a quantity of 3
                    // adds 24, and an undiscounted item at 5 with a quantity of 2 adds 10, giving
                    // 34, shown as the currency followed by "34.0".
                    total += (product.discount ? product.discountPrice : product.price) * product.orderQuantity;
                }
                totalAmount.setText(settings.currency + " " + total);
            }

            @Override
            public void onUserBasketItemsFail(String message, boolean isSuccess) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile myProfile, boolean isSuccess) {
                // In the shown code only the wallet check reads this profile.
                profile = myProfile;
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }

            @Override
            public void onContactDeleted(Profile contact, String message) {

            }

            @Override
            public void onProfileFail(String message, boolean isSuccess) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        ordersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> orderRequests, boolean isSuccessful) {

            }

            @Override
            public void onInsertionSuccess(String message, boolean isSuccessful) {
                Toast.makeText(getContext(), "Order placed", Toast.LENGTH_SHORT).show();
                // Pops back to the glossary destination and keeps it, dropping every screen above
                // it.
                navController.popBackStack(R.id.navigation_glossary, false);
            }

            @Override
            public void onFailure(String error, boolean isSuccessful) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                // Re-enabled only on failure; on success the fragment leaves the back stack
                // instead.
                payWithWallet.setEnabled(true);
                payOnDelivery.setEnabled(true);
            }
        };

        // The cart and the wallet balance load once the settings (the currency) arrive.
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings payments, boolean isSuccess) {
                // Settings is set before the two loads start, so their callbacks can read the
                // currency.
                settings = payments;
                Product.loadBasketItems(userBasketItemsListener);
                Profile.LoadUserProfile(userProfileListener);
            }

            @Override
            public void onPaymentsUpdated(String message) {

            }

            @Override
            public void onPaymentsFailed(String message, boolean isSuccess) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        return view;
    }

    /**
     * Sends the cart as one order. Both buttons stay disabled while it is stored, so a second tap
     * does not place it twice.
     */
    private void placeOrder(String paymentMethod) {
        // Both checks return before the buttons are disabled, so a refused order leaves the
        // buttons usable.
        if (deliveryAddress == null) {
            deliveryAddressText.setError("Pick a delivery address");
            return;
        }
        if (cartHashMap.isEmpty()) {
            Toast.makeText(getContext(), "Your cart is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        ClientOrder clientOrder = new ClientOrder();
        clientOrder.productHashMap = cartHashMap;
        clientOrder.totalAmount = total;
        clientOrder.currency = settings.currency;
        clientOrder.deliveryAddress = deliveryAddress;
        clientOrder.paymentMethod = paymentMethod;
        // Both methods are settled here (the wallet) or at the door, so the order goes ahead.
        clientOrder.success = true;
        payWithWallet.setEnabled(false);
        payOnDelivery.setEnabled(false);
        // Called with the buttons already disabled; ordersRequestsListener decides what happens
        // next.
        ClientOrder.AddClientOrder(clientOrder, ordersRequestsListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves any earlier address in place.
        if (requestCode == REQUEST_DELIVERY_ADDRESS && resultCode == Activity.RESULT_OK) {
            deliveryAddress = (DeliveryAddress) data.getSerializableExtra("deliveryAddress");
            // Clears the error mark that placeOrder set when no address had been picked.
            deliveryAddressText.setError(null);
            deliveryAddressText.setText(deliveryAddress.user_address);
            // Kept for the next order: PickDeliveryAddress starts from the stored address.
            DeliveryAddress.AddAddress(deliveryAddress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the address picker, so the settings,
        // cart, total and profile are reloaded each time.
        Settings.ReadSystemPayments(paymentsListener);
    }
}
