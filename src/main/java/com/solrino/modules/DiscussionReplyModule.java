/*
 * Stores a reply to a discussion comment in the Realtime Database. AddComment stamps the signed-in
 * author and the time, derives the id from message plus publisherID, and writes the reply under
 * discussions/<postID>/<discussionID>/discussionReplyModuleHashMap/<id>, the node that matches
 * DiscussionModule's map field.
 */
package com.solrino.modules;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solrino.modules.database.helper.FireBaseHelper;

import java.io.Serializable;

public class DiscussionReplyModule implements Serializable {
    private static final String TAG = DiscussionModule.class.getSimpleName();
    public static String KeyTable = "discussions";
    public String publisherID;
    public long publishTimeMillis;
    public String message;
    public String id;
    public String postID;
    public String discussionID;

    public static void AddComment(DiscussionReplyModule discussion) {
        if (discussion != null) {

            FirebaseAuth auth = FirebaseAuth.getInstance();

            FirebaseUser user = auth.getCurrentUser();

            discussion.publishTimeMillis = System.currentTimeMillis();
            discussion.publisherID = user.getUid();

            // postID and discussionID must be set beforehand. The same author repeating a message
            // under one comment gets the same key and overwrites the earlier reply.
            discussion.id = FireBaseHelper.fireBaseKeyFormater(discussion.message + discussion.publisherID);
            FirebaseDatabase FirebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = FirebaseDatabase.getReference();

            databaseReference.child(KeyTable).child(discussion.postID).child(discussion.discussionID).child("discussionReplyModuleHashMap").child(discussion.id).setValue(discussion);
        }

    }

}
