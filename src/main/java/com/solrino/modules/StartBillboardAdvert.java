/*
 * Holds the home-screen billboard advert and reads it once from the Realtime Database.
 * ReadStartBillboardAdvert attaches a single-value listener, maps the snapshot onto this class and
 * hands the result to MainBillboardAdvertListener; a missing node or a mapping error becomes
 * onMainBillboardFail.
 */
package com.solrino.modules;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.MainBillboardAdvertListener;

import java.io.Serializable;

/**
 * The advert shown on the home screen billboard, stored at SYSTEM/BILLBOARD.
 */
public class StartBillboardAdvert implements Serializable {

    public static String KeyTable = "SYSTEM";
    public static String KeyTableBillboard = "BILLBOARD";
    private static final String TAG = StartBillboardAdvert.class.getSimpleName();

    public String imageURL;
    public String title;
    public String content;

    public StartBillboardAdvert() {
    }

    public static void ReadStartBillboardAdvert(Profile profile, Context context, final MainBillboardAdvertListener mainBillboardAdvertListener) {
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(KeyTableBillboard)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            StartBillboardAdvert advert = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, StartBillboardAdvert.class);
                            // readSnapShotSingleObject gives null when nothing is stored at the
                            // path, so an absent node ends here in the failure callback rather
                            // than as an empty advert.
                            if (advert != null) {
                                mainBillboardAdvertListener.onMainBillboardReady(advert, true);
                            } else {
                                mainBillboardAdvertListener.onMainBillboardFail("No billboard advert", false);
                            }
                        } catch (Exception e) {
                            // A snapshot whose fields cannot be mapped onto this class throws; the
                            // error is logged and its message passed on, so a bad snapshot still
                            // reaches the listener.
                            Log.e(TAG, null, e);
                            mainBillboardAdvertListener.onMainBillboardFail(e.getMessage(), false);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Cancellation, for example a denied read, is the only failure call that
                        // passes true as the second argument.
                        mainBillboardAdvertListener.onMainBillboardFail(databaseError.getMessage(), true);
                    }
                });
    }
}
