/*
 * Stores discussion comments on a post in the Realtime Database at discussions/<postID>/<id> and
 * counts their views. AddComment stamps the author and time and writes the whole object,
 * DeleteComment clears the node, and AddCommentVisit raises viewCount in a transaction. Replies
 * sit as children of the same node under discussionReplyModuleHashMap, the name of this class's
 * map field.
 */
package com.solrino.modules;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.solrino.modules.database.helper.FireBaseHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DiscussionModule implements Serializable {
    /**
     * Because AddComment writes the whole object, this map is written over whatever replies are
     * already stored under the comment.
     */
    public Map<String, DiscussionReplyModule> discussionReplyModuleHashMap = new HashMap<>();
    public String publisherID;
    public String postID;
    public long publishTimeMillis;
    public String message;
    public String id;
    public int viewCount;
    private static final String TAG = DiscussionModule.class.getSimpleName();
    public static String KeyTable = "discussions";

    /**
     * Needs postID and message set and a signed-in user. The id comes from message plus
     * publisherID, so the same user posting the same text on one post lands on the same key and
     * overwrites the earlier comment.
     */
    public static void AddComment(DiscussionModule discussion) {
        if (discussion != null) {

            FirebaseAuth auth = FirebaseAuth.getInstance();

            FirebaseUser user = auth.getCurrentUser();

            discussion.publishTimeMillis = System.currentTimeMillis();
            discussion.publisherID = user.getUid();

            discussion.id = FireBaseHelper.fireBaseKeyFormater(discussion.message + discussion.publisherID);
            FirebaseDatabase FirebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = FirebaseDatabase.getReference();

            databaseReference.child(KeyTable).child(discussion.postID).child(discussion.id).setValue(discussion);
        }

    }

    public static void DeleteComment(DiscussionModule discussion) {
        if (discussion != null) {


            FirebaseDatabase FirebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = FirebaseDatabase.getReference();

            // Writing null removes the comment node, and its replies with it, since they are
            // stored beneath it.
            databaseReference.child(KeyTable).child(discussion.postID).child(discussion.id).setValue(null);
        }

    }

    public static void AddCommentVisit(DiscussionModule discussion) {
        FirebaseDatabase FirebaseDatabase = null;
        try {
            FirebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance();
            DatabaseReference ref = FirebaseDatabase.getReference();
            // One transaction reads and writes the count, so views at the same time all count.
            ref.child(KeyTable).child(discussion.postID).child(discussion.id).child("viewCount").runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData snapshot) {
                    // A missing count starts at 0, so the first visit stores 1. Firebase may rerun
                    // this handler when the value changed in the meantime, so it only reads and
                    // sets the snapshot.
                    long viewCount = 0;
                    if (snapshot.getValue() != null) {
                        viewCount = (long) snapshot.getValue();
                    }

                    viewCount++;

                    snapshot.setValue(viewCount);
                    return Transaction.success(snapshot);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                }
            });
        } catch (Exception e) {
            Log.e(DiscussionModule.KeyTable, null, e);
        }
    }


}
