package com.fentevik.soko.activities.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.Message;
import com.solrino.modules.NotificationContactRequestAndMessage;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.UserProfileListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Realtime Database nodes the messaging screens share:
 * profiles/&lt;uid&gt; (looked up by email), friends/&lt;uid&gt;/&lt;friendUid&gt; (a Profile, read by
 * Profile.LoadUserFriends), notifications/&lt;uid&gt;/&lt;pushKey&gt; (read by AppService) and
 * messages/&lt;conversation&gt;/&lt;pushKey&gt; (Message records).
 */
final class MessagingStore {

    static final String KeyTableFriends = "friends";
    static final String KeyTableNotifications = "notifications";

    /** NotificationType of a chat message: AppService opens ActivityChat for it. */
    static final String NotificationTypeMessage = "1";
    /** NotificationType of a contact request: AppService opens ActivityNotifications for it. */
    static final String NotificationTypeContactRequest = "2";

    interface ProfileFoundListener {
        /** The profile, or null when none was found or the read failed. */
        void onProfileFound(Profile profile);
    }

    private MessagingStore() {
    }

    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Reads the profile whose email is the given one, once. A null email finds nothing.
     */
    static void findProfileByEmail(String email, final ProfileFoundListener listener) {
        if (email == null) {
            listener.onProfileFound(null);
            return;
        }
        root().child(Profile.KeyTable).orderByChild("email").equalTo(email).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<Profile> profiles = FireBaseHelper.readSnapShot(dataSnapshot, Profile.class);
                        listener.onProfileFound(profiles.isEmpty() ? null : profiles.get(0));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onProfileFound(null);
                    }
                });
    }

    /**
     * Reads the signed-in user's own profile, once (Profile.LoadUserProfile).
     */
    static void loadMyProfile(final ProfileFoundListener listener) {
        Profile.LoadUserProfile(new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean status) {
                listener.onProfileFound(profile);
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }

            @Override
            public void onContactDeleted(Profile profile, String message) {

            }

            @Override
            public void onProfileFail(String message, boolean status) {
                listener.onProfileFound(null);
            }
        });
    }

    /**
     * Stores the friend under friends/&lt;myUid&gt;/&lt;friend id&gt;, keeping the fields the friend
     * list shows: id, email, username and photoUrl.
     */
    static Task<Void> addFriend(String myUid, Profile friend) {
        // Only these Profile fields: a whole Profile would also store zeros or stale copies of
        // the friend's level, wallet balance and the like.
        HashMap<String, Object> contact = new HashMap<>();
        contact.put("id", friend.getId());
        contact.put("email", friend.getEmail());
        contact.put("username", friend.getUsername());
        contact.put("photoUrl", friend.getPhotoUrl());
        return root().child(KeyTableFriends).child(myUid).child(friend.getId()).setValue(contact);
    }

    /**
     * Leaves a notification for the user: a new child of notifications/&lt;uid&gt;.
     */
    static Task<Void> leaveNotification(String toUid, NotificationContactRequestAndMessage notification) {
        return root().child(KeyTableNotifications).child(toUid).push().setValue(notification);
    }

    /**
     * messages/&lt;the two uids in sorted order, joined by "_"&gt;: both users compute the same key.
     */
    static DatabaseReference conversation(String uid, String otherUid) {
        String key = uid.compareTo(otherUid) < 0 ? uid + "_" + otherUid : otherUid + "_" + uid;
        return root().child(Message.KeyTable).child(key);
    }
}
