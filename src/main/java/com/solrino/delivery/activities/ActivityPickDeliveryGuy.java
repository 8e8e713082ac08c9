/*
 * Shows a refreshable list of delivery profiles and lets the user open a user search to add one.
 * Each load runs in two stages: Settings.ReadSystemPayments reports the settings to
 * paymentsListener, which stores them and asks Profile.LoadDeliveryGuys for the profiles. Those
 * profiles go to userProfileListener, which builds the list adapter with the stored settings. A
 * load starts on every resume and on each swipe, and each failure path stops the refresh
 * indicator.
 */
package com.solrino.delivery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrino.delivery.R;
import com.solrino.delivery.adapters.UsersRecyclerViewAdapter;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.constants.Constants;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserProfileListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityPickDeliveryGuy extends AppCompatActivity {

    PaymentsListener paymentsListener;
    /**
     * Set only in onPaymentsReady, before the profiles are requested, so the adapter built
     * afterwards gets the settings from the same load.
     */
    Settings settingsModule;
    UserProfileListener userProfileListener;

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView deliveryGuysRecyclerView;
    FloatingActionButton addDeliveryGuy;
    UsersRecyclerViewAdapter usersRecyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_delivery_guy);

        deliveryGuysRecyclerView = findViewById(R.id.deliveryGuysRecyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        addDeliveryGuy = findViewById(R.id.addDeliveryGuy);

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean needs_location) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> userProfiles) {
                deliveryGuysRecyclerView.setLayoutManager(new LinearLayoutManager(ActivityPickDeliveryGuy.this));
                usersRecyclerViewAdapter = new UsersRecyclerViewAdapter(ActivityPickDeliveryGuy.this, ActivityPickDeliveryGuy.this, userProfiles, settingsModule);
                deliveryGuysRecyclerView.setAdapter(usersRecyclerViewAdapter);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> userProfiles) {

            }

            @Override
            public void onProfileFail(String reason, boolean needs_location) {
                // Clears the spinner but leaves the previous list on screen.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onContactDeleted(Profile contact, String errMsg) {

            }
        };

        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings settings, boolean needs_location) {
                settingsModule = settings;
                Profile.LoadDeliveryGuys(userProfileListener);
            }

            @Override
            public void onPaymentsFailed(String reason, boolean needs_location) {
                // A failure here stops the load, so delivery profiles are never requested.
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(ActivityPickDeliveryGuy.this, reason, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaymentsUpdated(String errMsg) {

            }
        };

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Settings.ReadSystemPayments(paymentsListener);
            }
        });

        // Results from SearchUsers are not read here, but the list still reloads because onResume
        // runs again when this screen returns to the foreground.
        addDeliveryGuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityPickDeliveryGuy.this, SearchUsers.class);
                startActivityForResult(intent, Constants.DELIVERY_REQUEST);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on first display, since onResume follows onCreate, so no separate initial load
        // is needed.
        Settings.ReadSystemPayments(paymentsListener);
    }

}
