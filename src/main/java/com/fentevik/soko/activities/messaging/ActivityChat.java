/*
 * Finds the friend's uid, either from the notification that opened the chat or by looking up the
 * friend's profile by email. It then listens to the conversation node and redraws the whole
 * message list on every change. Sending writes a Message under a new key, and only after that
 * write succeeds does it send the friend a notification. The user's own profile, loaded in
 * parallel, supplies the sender name and picture, and onDestroy removes the listener.
 */
package com.fentevik.soko.activities.messaging;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.Message;
import com.solrino.modules.NotificationContactRequestAndMessage;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.StaticInfo;
import com.fentevik.soko.services.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat with one friend: the Message records under messages/&lt;conversation&gt; (see
 * Message.Conversation), oldest first, and a field to send one. Each sent message also
 * leaves the friend a NotificationType "1" notification. While the chat is in front,
 * StaticInfo.UserCurrentChatFriendEmail holds the friend's email, so AppService shows no
 * notification for that friend.
 * Extras: "FriendEmail" (String), "FriendFullName" (String), and from AppService
 * "notificationContactRequestAndMessage" (the NotificationContactRequestAndMessage it was opened for).
 */
public class ActivityChat extends AppCompatActivity {

    private FirebaseUser currentUser;
    private Profile myProfile;
    private String friendEmail;
    private String friendFullName;
    /**
     * Null until openConversation runs, and sendMessage refuses to send before then.
     */
    private String friendUid;

    private TextView friendName;
    private ListView messagesList;
    private EditText messageField;

    /**
     * Both are set together in openConversation and kept so that onDestroy can remove the
     * listener.
     */
    private DatabaseReference conversationRef;
    private ValueEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        friendEmail = getIntent().getStringExtra("FriendEmail");
        friendFullName = getIntent().getStringExtra("FriendFullName");
        NotificationContactRequestAndMessage notification =
                (NotificationContactRequestAndMessage) getIntent().getSerializableExtra("notificationContactRequestAndMessage");

        // Without a signed-in user or a friend email the conversation cannot be keyed, so the
        // activity closes at once.
        if (currentUser == null || friendEmail == null) {
            Toast.makeText(this, R.string.chat_cannot_open, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        friendName = (TextView) findViewById(R.id.tv_ChatFriendName);
        messagesList = (ListView) findViewById(R.id.lv_ChatMessages);
        messageField = (EditText) findViewById(R.id.et_ChatMessage);
        Button sendButton = (Button) findViewById(R.id.btn_ChatSend);

        // Shows the email when no full name was passed; the profile lookup may set the name later.
        friendName.setText(friendFullName != null ? friendFullName : friendEmail);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // The signed-in user's profile gives the name and picture stored with each sent message.
        Profile.LoadUserProfile(new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean status) {
                myProfile = profile;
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

            }
        });

        // A message notification carries the sender's uid; otherwise the friend is found by email.
        if (notification != null && notification.UserID != null && friendEmail.equals(notification.SenderEmail)) {
            openConversation(notification.UserID);
        } else {
            Profile.LoadUserProfileByEmail(friendEmail, new UserProfileListener() {
                @Override
                public void onProfileReady(Profile profile, boolean status) {
                    // A name passed in the intent is kept, and only a missing one is filled from
                    // the profile.
                    if (friendFullName == null) {
                        friendFullName = profile.getUsername();
                        friendName.setText(friendFullName);
                    }
                    openConversation(profile.getId());
                }

                @Override
                public void onProfileFail(String message, boolean status) {
                    // If no profile is found the conversation is never opened, so any send attempt
                    // shows chat_not_ready.
                    Toast.makeText(ActivityChat.this, R.string.messaging_profile_not_found, Toast.LENGTH_SHORT).show();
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
            });
        }
    }

    private void openConversation(String uid) {
        // The profile lookup answers asynchronously; if the activity is already closing, no
        // listener is attached and none is left behind.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        friendUid = uid;
        conversationRef = Message.Conversation(currentUser.getUid(), friendUid);
        messagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Push keys sort by time, so the children come oldest first.
                showMessages(FireBaseHelper.readSnapShot(dataSnapshot, Message.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(ActivityChat.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
        // The listener fires once with the current messages and again on each change, and each
        // time the whole list is rebuilt.
        conversationRef.addValueEventListener(messagesListener);
    }

    private void showMessages(ArrayList<Message> messages) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Message message : messages) {
            // This user's messages show the chat_me label. Other messages show the FriendFullName
            // stored with them, which sendMessage fills with the sender's own name.
            String sender = currentUser.getUid().equals(message.FromUid) ? getString(R.string.chat_me) : message.FriendFullName;
            Map<String, String> row = new HashMap<>();
            // The sender label and the formatted sent date share the first line, and the message
            // text is the second.
            row.put("sender", sender + "  " + Tools.messageSentDateProper(message.SentDate));
            row.put("message", message.Message);
            rows.add(row);
        }
        messagesList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"sender", "message"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // Scrolls to the last row, the newest message.
        messagesList.setSelection(rows.size() - 1);
    }

    private void sendMessage() {
        final String text = messageField.getText().toString().trim();
        if (text.isEmpty()) {
            messageField.setError(getString(R.string.chat_empty_message));
            return;
        }
        if (friendUid == null) {
            Toast.makeText(this, R.string.chat_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        // Falls back to the account email while the profile has not loaded.
        final String myName = myProfile != null && myProfile.getUsername() != null ? myProfile.getUsername() : currentUser.getEmail();

        Message message = new Message();
        message.FromUid = currentUser.getUid();
        message.ToUid = friendUid;
        message.FriendFullName = myName;
        // No picture is stored if the profile has not loaded yet.
        message.FriendPicture = myProfile != null ? myProfile.getPhotoUrl() : null;
        message.Message = text;
        message.SentDate = Tools.messageSentDateNow();

        final NotificationContactRequestAndMessage notification = new NotificationContactRequestAndMessage();
        notification.Message = text;
        notification.SenderEmail = currentUser.getEmail();
        notification.UserID = currentUser.getUid();
        notification.Username = myName;
        notification.NotificationType = NotificationContactRequestAndMessage.NotificationTypeMessage;
        // The notification reuses the message's SentDate, so both carry the same time.
        notification.SentDate = message.SentDate;

        // The field is cleared before the write and refilled with the same text if the write
        // fails.
        messageField.setText("");
        // The notification waits for this write to succeed, so a failed send notifies no one.
        conversationRef.push().setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    NotificationContactRequestAndMessage.SendNotification(friendUid, notification);
                } else {
                    messageField.setText(text);
                    Toast.makeText(ActivityChat.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so coming back to the chat from another screen suppresses this
        // friend's notifications again.
        StaticInfo.UserCurrentChatFriendEmail = friendEmail;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared to an empty string rather than null.
        StaticInfo.UserCurrentChatFriendEmail = "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are null when the conversation was never opened, for example when the profile
        // lookup failed or the activity closed first.
        if (conversationRef != null && messagesListener != null) {
            conversationRef.removeEventListener(messagesListener);
        }
    }
}
