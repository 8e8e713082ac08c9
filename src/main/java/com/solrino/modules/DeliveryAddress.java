/*
 * Holds a user's delivery address as public fields that Firebase maps by name, and saves it to the
 * Realtime Database. AddAddress stamps the time and the signed-in user's uid, derives the id from
 * user_address, and writes the object under UsersAddresses/<uid>.
 */
package com.solrino.modules;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solrino.modules.database.helper.FireBaseHelper;

import java.io.Serializable;

public class DeliveryAddress implements Serializable {
    private static final String TAG = DeliveryAddress.class.getSimpleName();
    public static String KeyTable = "UsersAddresses";

    public String SubThoroughfare;
    public String locationAddress;
    public String userID;
    public String fullname;
    public long publishTimeMillis;
    public String AdminArea;
    public String PostalCode;
    public String country;
    public String id;
    public double latitude;
    public double longitude;
    public String place_id;
    public String user_address;
    public String CountryCode;
    public String SubAdminArea;
    public String phone_number;
    public String unit_apt;
    public String your_phone_number;
    public String city;

    /**
     * Needs a signed-in user, because the uid comes from getCurrentUser(). A null argument does
     * nothing. The write goes to one node per user, so each call replaces the address stored there
     * before.
     */
    public static void AddAddress(DeliveryAddress deliveryAddress) {
        if (deliveryAddress != null) {

            FirebaseAuth auth = FirebaseAuth.getInstance();

            FirebaseUser user = auth.getCurrentUser();

            deliveryAddress.publishTimeMillis = System.currentTimeMillis();
            deliveryAddress.userID = user.getUid();

            // The id is derived from user_address alone through fireBaseKeyFormater, so any id the
            // caller set is replaced.
            deliveryAddress.id = FireBaseHelper.fireBaseKeyFormater(deliveryAddress.user_address);
            FirebaseDatabase FirebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = FirebaseDatabase.getReference();

            databaseReference.child(KeyTable).child(user.getUid()).setValue(deliveryAddress);
            Log.e(TAG, "Added");
        }

    }
}
