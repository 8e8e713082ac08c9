/*
 * Hosts the app's bottom-navigation screens. When an intent carries openAdminOrders=true, at
 * launch or when it reaches the already running activity, it jumps to the system_orders
 * destination. AppService is started here only when a user is signed in.
 */
package com.fentevik.soko;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.fentevik.soko.services.AppService;

public class MainActivity extends AppCompatActivity {

    private NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        // This runs after navController is set, because it may navigate.
        openAdminOrders(getIntent());
        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavigationUI.setupWithNavController(navView, navController);
        // With no signed-in user the service is not started here.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            startService(new Intent(this, AppService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openAdminOrders(intent);
    }

    /** AppService's order notification asks for the admin order list. */
    private void openAdminOrders(Intent intent) {
        if (intent.getBooleanExtra("openAdminOrders", false)) navController.navigate(R.id.system_orders);
    }
}
