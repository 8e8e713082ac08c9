package com.solrino.modules;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.Serializable;

public class Message implements Serializable {
    public int rowid;                    //The Identifier of the Inbox
    public String FriendFullName;        //The full name of the person who has sent the message
    public String FromUid;
    public String ToUid;
    public String Message;
    public String SentDate;
    public String FriendPicture;
    public static String KeyTable = "messages";

    /**
     * messages/&lt;the two uids in sorted order, joined by "_"&gt;: both users compute the same key.
     */
    public static DatabaseReference Conversation(String uid, String otherUid) {
        String key = uid.compareTo(otherUid) < 0 ? uid + "_" + otherUid : otherUid + "_" + uid;
        return FirebaseDatabase.getInstance().getReference().child(KeyTable).child(key);
    }

}
