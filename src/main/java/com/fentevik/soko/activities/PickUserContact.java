package com.fentevik.soko.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Profile;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.messaging.ActivityAddContact;
import com.fentevik.soko.activities.messaging.ActivityFriendProfile;
import com.fentevik.soko.adapters.FriendListAdapter;
import com.fentevik.soko.constants.StaticInfo;
import com.fentevik.soko.services.DataContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists friends from the local database. Tapping one returns that Profile under the "profile"
 * extra with RESULT_OK. A long press offers viewing or deleting the contact.
 */
public class PickUserContact extends AppCompatActivity {
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DataContext db;
    private static final String TAG = "PickUserContact";

    private List<Profile> userFriendList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_user_contact);

        db = new DataContext(this, null, null,1);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        userFriendList = db.getUserFriendList();
        FriendListAdapter adapter = new FriendListAdapter(this, userFriendList);
        ListView listView = (ListView) findViewById(R.id.lv_FriendList);
        FloatingActionButton addContactFab = (FloatingActionButton) findViewById(R.id.add_contact);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Profile userProfile = new Profile();

                // position indexes userFriendList, so this list must be the one backing the
                // adapter. onContactDeleted replaces both together.
                userProfile = userFriendList.get(position);

                Intent intent = new Intent();
                intent.putExtra("profile",userProfile );
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
        });

        addContactFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(PickUserContact.this, ActivityAddContact.class);
                startActivity(searchIntent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Guards against a position past the end of the list, which returns false so the
                // press is not consumed.
                if (userFriendList.size() <= position) {
                    return false;
                }
                Profile userProfile = userFriendList.get(position);

                final Profile selectedUser = userProfile;
                final CharSequence[] options = {"Profile", "Delete Contact"};
                AlertDialog.Builder contextMenu = new AlertDialog.Builder(PickUserContact.this);
                contextMenu.setTitle(userProfile.getUsername());
                contextMenu.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 is "Profile" and anything else is "Delete Contact", following the
                        // order of options. Reordering that array changes which action runs.
                        if (which == 0) {
                            Intent intent = new Intent(PickUserContact.this, ActivityFriendProfile.class);
                            intent.putExtra("Email", selectedUser.getEmail());
                            startActivityForResult(intent, StaticInfo.ChatAciviityRequestCode);

                        } else {
                            new AlertDialog.Builder(PickUserContact.this)
                                    .setTitle(selectedUser.getUsername())
                                    .setMessage("Are you sure to delete this contact?")
                                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // The deletion is asynchronous. The local row and the
                                            // visible list are updated only in onContactDeleted.
                                            Profile.DeleteContact(userProfileListener, selectedUser);

                                        }})
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    }
                });

                contextMenu.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                contextMenu.show();
                return true;
            }
        });

        // Assigned at the end of onCreate. The dialog clicks and onResume use it only after
        // onCreate returns, so it is set by then.
        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean doLogin) {

            }

            @Override
            public void onContactDeleted(Profile userProfile, String message) {
                db.deleteFriendByEmailFromLocalDB(userProfile.getEmail());
                Toast.makeText(PickUserContact.this, "Contact deleted successfully",Toast.LENGTH_SHORT).show();
                // Rebuilds the list and adapter from the database so click positions match the
                // rows shown.
                userFriendList = db.getUserFriendList();
                FriendListAdapter adapter = new FriendListAdapter(PickUserContact.this, userFriendList);
                ListView listView = (ListView) findViewById(R.id.lv_FriendList);
                listView.setAdapter(adapter);
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> userFriendList) {
                // The local database is refreshed, then the list is shown from it, as after a deletion.
                db = new DataContext(PickUserContact.this, null, null,1);
                db.refreshUserFriendList(userFriendList);
                PickUserContact.this.userFriendList = db.getUserFriendList();
                ((ListView) findViewById(R.id.lv_FriendList)).setAdapter(new FriendListAdapter(PickUserContact.this, PickUserContact.this.userFriendList));
                Log.e(TAG,"Contact list is updated");
            }

            @Override
            public void onProfileFail(String message, boolean isOnline) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profileHashMap) {

            }
        };
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads friends on every resume, including the return from ActivityAddContact.
        Profile.LoadUserFriends(userProfileListener);
    }

    UserProfileListener userProfileListener;

}
