/*
 * Reads, once, the access-level entries stored for one user level in the Realtime Database, then
 * hands them to a listener as AccessLevels objects or reports a failure message.
 */
package com.solrino.modules;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.AccessLevelsListener;

import java.io.Serializable;
import java.util.ArrayList;

public class AccessLevels implements Serializable {

    private static final String TAG = AccessLevels.class.getSimpleName();
    public  String id, page, label;

    /**
     * Realtime Database path that holds one child per user level.
     */
    public static  String KeyTable = "SYSTEM/accessLevels";

    public static void GetUserRoles(int userLevel, final AccessLevelsListener accessLevelsListener) {


      FirebaseDatabase database = FirebaseDatabase.getInstance();
      DatabaseReference myRef = database.getReference();

      // String concatenation turns the int level into the child key, so level 3 reads
      // SYSTEM/accessLevels/3. A single-value listener fetches once and does not keep watching.
      myRef.child(AccessLevels.KeyTable).child("" + userLevel).addListenerForSingleValueEvent(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
              ArrayList<AccessLevels> accessLevels = FireBaseHelper.readSnapShot(dataSnapshot, AccessLevels.class);
              // If onAccessLevelsReady throws, the same listener then receives onAccessLevelsFail
              // with the exception's message, so a listener can get both calls.
              try {
                  accessLevelsListener.onAccessLevelsReady(accessLevels);
              } catch (Exception exp) {
                  Log.e(TAG, null, exp);

                  accessLevelsListener.onAccessLevelsFail(exp.getMessage());


              }
          }

          @Override
          public void onCancelled(DatabaseError error) {
              // Failed to read value
              accessLevelsListener.onAccessLevelsFail(error.getMessage());

          }
      });

    }


}
