/*
 * Lists the ads stored under "SYSTEM" / Product.KeyTableADS in a RecyclerView, and its floating
 * button opens the add_new_ad screen. onCreateView starts one single-value read through loadAds.
 * Its callback sets the layout manager and a new AdsRecyclerViewAdapter, so the list stays empty
 * until the data arrives.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.Product;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.AdsRecyclerViewAdapter;

import java.util.ArrayList;

public class ManageAds extends Fragment {
    private NavController navController;
    private RecyclerView prayersList;
    private FloatingActionButton addPrayer;

    /**
     * Replaced by the list read in each loadAds call.
     */
    private ArrayList<Product> homeADsArrayList=new ArrayList<>();

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view=inflater.inflate(R.layout.fragment_manage_ads, container, false);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
    prayersList=(RecyclerView)view.findViewById(R.id.prayersList);
    addPrayer=(FloatingActionButton)view.findViewById(R.id.addPrayer);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // Called on every view creation, so coming back to this screen reads the ads again.
        loadAds();
        addPrayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.add_new_ad);
            }
        });
    Toolbar toolbar=(Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    return view;
}
    public void loadAds() {
        // Reads the whole ads node once, not as a continuous listener.
        Query Ref = FirebaseDatabase.getInstance().getReference().child("SYSTEM").child(Product.KeyTableADS);
        Ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                homeADsArrayList = FireBaseHelper.readSnapShot(dataSnapshot, Product.class);
                Ref.removeEventListener(this);
                // Layout manager and adapter are both set inside the callback, each time with a
                // fresh adapter over the new list.
                prayersList.setLayoutManager(new LinearLayoutManager(getContext()));
                AdsRecyclerViewAdapter recyclerViewAdapter=new AdsRecyclerViewAdapter(getContext(), homeADsArrayList);
                prayersList.setAdapter(recyclerViewAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed or denied read, only the database error message is shown, and the
                // list keeps no adapter.
                Toast.makeText(getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }

        });

    }
}
