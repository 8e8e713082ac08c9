/*
 * Fills the friend screen in two steps: the email from the intent is shown at once, while the name
 * and photo arrive later from the profile lookup by that email. The send button hands the email,
 * and whatever name has arrived by then, to ActivityChat as its "FriendEmail" and "FriendFullName"
 * extras.
 */
package com.fentevik.soko.activities.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrino.modules.Profile;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the name, email and photo of the profile whose email comes in the "Email" extra, with a
 * button that opens the chat with that friend.
 */
public class ActivityFriendProfile extends AppCompatActivity {

    /**
     * Set once from the intent in onCreate and read by the send button's click handler.
     */
    private String friendEmail;
    /**
     * Stays null until onProfileReady runs, and stays null if the lookup fails.
     */
    private String friendFullName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_profile);

        friendEmail = getIntent().getStringExtra("Email");

        final TextView fullName = (TextView) findViewById(R.id.tv_FriendFullName);
        final TextView email = (TextView) findViewById(R.id.tv_FriendEmail);
        final ImageView profileImage = (ImageView) findViewById(R.id.profile_image);
        Button sendMessage = (Button) findViewById(R.id.btn_SendMessage);

        // Shown before the lookup, so the email is visible even if the profile is never found.
        email.setText(friendEmail);

        Profile.LoadUserProfileByEmail(friendEmail, new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean status) {
                friendFullName = profile.getUsername();
                fullName.setText(friendFullName);
                Constants.DisplayImage(ActivityFriendProfile.this, profile.getPhotoUrl(), profileImage);
            }

            @Override
            public void onProfileFail(String message, boolean status) {
                // Leaves friendFullName null, so the chat still opens with the email but without a
                // name.
                fullName.setText(R.string.messaging_profile_not_found);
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

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads both fields at tap time rather than capturing them in onCreate, so a name
                // that arrived after the screen opened is passed on.
                Intent intent = new Intent(ActivityFriendProfile.this, ActivityChat.class);
                intent.putExtra("FriendEmail", friendEmail);
                intent.putExtra("FriendFullName", friendFullName);
                startActivity(intent);
            }
        });
    }
}
