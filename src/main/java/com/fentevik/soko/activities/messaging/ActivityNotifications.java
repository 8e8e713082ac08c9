/*
 * Loads the requesting user's profile by the email from the intent, then shows their name, their
 * photo and a request message built from their username. The add button starts disabled, and only
 * a successful lookup enables it, so the sender field is set whenever Profile.AddContact is
 * called. A successful add closes the screen; a failed one re-enables the button and shows the
 * error.
 */
package com.fentevik.soko.activities.messaging;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Profile;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The contact request AppService opened it for: the sender, whose email comes in the
 * "FriendEmail" extra, and a button that adds the sender to friends/&lt;myUid&gt;/&lt;senderUid&gt;
 * in turn.
 */
public class ActivityNotifications extends AppCompatActivity {

    /**
     * Read once in onCreate; without a signed-in user the screen stops before any lookup or click
     * handler is set up.
     */
    private FirebaseUser currentUser;
    /**
     * Null until onProfileReady runs; the button that reads it is not enabled before then.
     */
    private Profile sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        String senderEmail = getIntent().getStringExtra("FriendEmail");

        final TextView requestText = (TextView) findViewById(R.id.tv_NotificationText);
        final TextView fullName = (TextView) findViewById(R.id.tv_FriendFullName);
        final TextView email = (TextView) findViewById(R.id.tv_FriendEmail);
        final ImageView profileImage = (ImageView) findViewById(R.id.profile_image);
        final Button addContact = (Button) findViewById(R.id.btn_AddContact);

        email.setText(senderEmail);
        // Enabled once the sender's profile is found.
        addContact.setEnabled(false);

        // Returning here skips both the lookup and the button listener, so the disabled button
        // stays inert and only the sign-in message is shown.
        if (currentUser == null) {
            requestText.setText(R.string.notifications_sign_in);
            return;
        }

        Profile.LoadUserProfileByEmail(senderEmail, new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean status) {
                sender = profile;
                // Formats the username into the placeholder of the request string resource.
                requestText.setText(getString(R.string.add_contact_request_message, profile.getUsername()));
                fullName.setText(profile.getUsername());
                Constants.DisplayImage(ActivityNotifications.this, profile.getPhotoUrl(), profileImage);
                addContact.setEnabled(true);
            }

            @Override
            public void onProfileFail(String message, boolean status) {
                // The button is left disabled, so a request from an email with no profile cannot
                // be accepted.
                requestText.setText(R.string.messaging_profile_not_found);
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

        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the call, so repeated taps cannot send several adds while one is
                // pending.
                addContact.setEnabled(false);
                // Passes the sender loaded earlier; a new listener is built on each tap.
                Profile.AddContact(new UserProfileListener() {
                    @Override
                    public void onProfileReady(Profile profile, boolean status) {
                        Toast.makeText(ActivityNotifications.this, R.string.add_contact_added, Toast.LENGTH_SHORT).show();
                        // The screen closes only after the add succeeds, so the request stays
                        // visible for a retry after a failure.
                        finish();
                    }

                    @Override
                    public void onProfileFail(String message, boolean status) {
                        // Re-enabled so the user can try again; the toast shows the message the
                        // failure reported.
                        addContact.setEnabled(true);
                        Toast.makeText(ActivityNotifications.this, message, Toast.LENGTH_SHORT).show();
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
                }, sender);
            }
        });
    }
}
