/*
 * Searches profiles by a name key and shows the matches through FriendListAdapter. After a
 * confirmation dialog it adds the picked user as a contact through Profile.AddContact. Once the
 * contact is added, a contact request carrying the user's name, email and uid is sent to the
 * friend and the activity finishes. The user's own profile is loaded at start only to name the
 * sender in that request.
 */
package com.fentevik.soko.activities.messaging;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.NotificationContactRequestAndMessage;
import com.solrino.modules.Profile;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.FriendListAdapter;
import com.fentevik.soko.services.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds users by name and adds the picked one to friends/&lt;myUid&gt;/&lt;friendUid&gt;, leaving
 * them a contact request under notifications/&lt;friendUid&gt;. Finishes once the contact is
 * added; PickUserContact reloads its list when it resumes.
 */
public class ActivityAddContact extends AppCompatActivity {

    private FirebaseUser currentUser;
    private Profile myProfile;
    /**
     * Starts empty and is replaced by each search's results.
     */
    private ArrayList<Profile> foundUsers = new ArrayList<>();
    private ListView lv_AddContactList;
    private EditText searchKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        // Read once at creation; the click handlers compare against this user and send from it.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        lv_AddContactList = (ListView) findViewById(R.id.lv_AddContactList);
        searchKey = (EditText) findViewById(R.id.et_SearchKey);
        Button searchButton = (Button) findViewById(R.id.btn_Search);

        // The signed-in user's own profile, for the name shown in the contact request.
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

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        searchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a search; returning false leaves other
                // editor actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        lv_AddContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes foundUsers, which is the same list the adapter shows.
                final Profile selectedUser = foundUsers.get(position);
                // Picking one's own row shows a toast instead of the dialog.
                if (selectedUser.getId().equals(currentUser.getUid())) {
                    Toast.makeText(ActivityAddContact.this, R.string.add_contact_own_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The contact is added only from the positive button; the negative button has no
                // listener, so it just closes the dialog.
                new AlertDialog.Builder(ActivityAddContact.this)
                        .setTitle(selectedUser.getUsername())
                        .setMessage(R.string.add_contact_confirm)
                        .setPositiveButton(R.string.add_contact, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                addContact(selectedUser);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    private void search() {
        String key = searchKey.getText().toString().trim();
        // An empty or blank key marks the field with an error and sends no query.
        if (key.isEmpty()) {
            searchKey.setError(getString(R.string.add_contact_enter_name));
            return;
        }
        // Without a network no query is sent, and a toast says so.
        if (!Tools.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.messaging_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Results come back through the list form of onUserProfilesReady; a failure shows its
        // message as a toast.
        Profile.SearchUsers(new UserProfileListener() {
            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {
                // The list the adapter shows, so a click position indexes the same rows.
                foundUsers = profiles;
                lv_AddContactList.setAdapter(new FriendListAdapter(ActivityAddContact.this, foundUsers));
                // An empty result still replaces the adapter, which clears the old rows, and also
                // shows a toast.
                if (foundUsers.isEmpty()) {
                    Toast.makeText(ActivityAddContact.this, R.string.add_contact_nobody_found, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProfileFail(String message, boolean status) {
                Toast.makeText(ActivityAddContact.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProfileReady(Profile profile, boolean status) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }

            @Override
            public void onContactDeleted(Profile profile, String message) {

            }
        }, key);
    }

    private void addContact(final Profile friend) {
        // Success arrives through onProfileReady, and only then are the request sent, the toast
        // shown and the activity finished. A failure leaves the activity open and shows the
        // message.
        Profile.AddContact(new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean status) {
                String myName = myProfile != null && myProfile.getUsername() != null ? myProfile.getUsername() : currentUser.getEmail();
                NotificationContactRequestAndMessage request = new NotificationContactRequestAndMessage();
                // The request text is the add_contact_request_message string formatted with the
                // sender's name.
                request.Message = getString(R.string.add_contact_request_message, myName);
                request.SenderEmail = currentUser.getEmail();
                request.UserID = currentUser.getUid();
                request.Username = myName;
                // Marked with the contact-request type, as opposed to the message type
                // ActivityChat uses.
                request.NotificationType = NotificationContactRequestAndMessage.NotificationTypeContactRequest;
                request.SentDate = Tools.messageSentDateNow();
                NotificationContactRequestAndMessage.SendNotification(friend.getId(), request);

                Toast.makeText(ActivityAddContact.this, R.string.add_contact_added, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onProfileFail(String message, boolean status) {
                Toast.makeText(ActivityAddContact.this, message, Toast.LENGTH_SHORT).show();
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
        }, friend);
    }
}
