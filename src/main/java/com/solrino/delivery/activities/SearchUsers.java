/*
 * Lets the signed-in user search user profiles by key word, pick one from the result list, and
 * switch it to level 3 or back to level 1. A search starts from the keyboard's search action or a
 * tap on the field's right-hand drawable. btn_SearchClick checks the text and the network, then
 * calls Profile.SearchUsers, and the results come back through userProfileListener into the list.
 * Tapping a row stores selectedProfile and opens either the confirm dialog or a deactivate
 * snackbar; both call Profile.UpdateUserLevel. The reply arrives on that same listener, which on
 * success returns the profile to the caller and closes the activity.
 */
package com.solrino.delivery.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.R;
import com.solrino.delivery.adapters.FriendListAdapter;
import com.solrino.modules.Profile;
import com.solrino.modules.constants.Constants;
import com.solrino.modules.listeners.UserProfileListener;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUsers extends AppCompatActivity {
    private static final String TAG = "SearchUsers";

    ProgressDialog pd;
    /**
     * Replaced by each search's result list. Row positions from the click listener index straight
     * into it, so it must stay the adapter's data.
     */
    ArrayList<Profile> friendList = new ArrayList<>();
    ListView lv_SerachList;
    EditText searchKey;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);

        // The one progress dialog shared by all paths and not cancelable by the user. It is shown
        // before each level update, dismissed by onProfileReady or onProfileFail, and hidden when
        // search results arrive.
        pd = new ProgressDialog(this);
        pd.setMessage(Constants.makeString(this, R.string.progress_please_wait));
        pd.setCancelable(false);
        lv_SerachList = findViewById(R.id.lv_AddContactList);
        searchKey = findViewById(R.id.et_SearchKey);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile data, boolean status) {
                pd.dismiss();
                // The caller gets selectedProfile, the row last tapped, rather than the data
                // argument, under the "profile" extra with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("profile", selectedProfile);
                SearchUsers.this.setResult(RESULT_OK, intent);
                SearchUsers.this.finish();
            }

            @Override
            public void onProfileFail(String data, boolean status) {
                pd.dismiss();
                // The failure text from the listener is shown as is, and the activity stays open
                // so the user can try again.
                Toast.makeText(SearchUsers.this, data, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> mList) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> mList) {
                friendList.clear();
                // After clearing the old list the field points at mList itself, so the new adapter
                // and friendList share one list.
                friendList = mList;
                FriendListAdapter adapter = new FriendListAdapter(SearchUsers.this, friendList);
                lv_SerachList.setAdapter(adapter);
                // hide rather than dismiss keeps the dialog object reusable for the next level
                // update.
                pd.hide();
            }

            @Override
            public void onContactDeleted(Profile profile, String status) {

            }
        };

        //Build a dialog for making the selected user a delivery account
        final AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
        // The dialog is built once here and reused; the row click fills its text and image views
        // before each show.
        View dialogView = getLayoutInflater().inflate(R.layout.add_delivery_guy_dialog, null);
        TextView textView = dialogView.findViewById(R.id.textView);
        final TextView tv_FriendFullName = dialogView.findViewById(R.id.tv_FriendFullName);
        final TextView tv_HiddenEmail = dialogView.findViewById(R.id.tv_HiddenEmail);
        final TextView tv_HiddenPhone = dialogView.findViewById(R.id.tv_HiddenPhone);
        final TextView tv_HiddenLevel = dialogView.findViewById(R.id.tv_HiddenLevel);
        final ImageView profile_image = dialogView.findViewById(R.id.profile_image);
        Button button = dialogView.findViewById(R.id.buttonSubmit);
        Button buttonCancel = dialogView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogBuilder.dismiss();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            // Level 3 is the value the row click treats as a delivery account.
            int level = 3;

            @Override
            public void onClick(View view) {
                Profile.UpdateUserLevel(userProfileListener, selectedProfile, level);
                // The dialog closes first, and the progress dialog covers the screen until the
                // listener answers.
                dialogBuilder.dismiss();
                pd.show();
            }
        });
        dialogBuilder.setView(dialogView);


        //Show the dialog or a notice for the selected user
        lv_SerachList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                // From here on selectedProfile is what both level-update paths and onProfileReady
                // act on.
                selectedProfile = friendList.get(i);
                // Three-way choice. Another user at level 1 opens the dialog, your own id shows
                // "This is your account", and another user at level 3 offers DEACTIVATE. Your own
                // account at level 3 fails this test and takes the own-account branch, because
                // that branch is checked before the level branch.
                if (!selectedProfile.getId().equals(currentUser.getUid()) && selectedProfile.level != 3) {
                    try {
                        tv_FriendFullName.setText(selectedProfile.username);
                        tv_HiddenEmail.setText(selectedProfile.email);
                        tv_HiddenPhone.setText(selectedProfile.userPhone);
                        // Appending "" turns the int level into text for the view.
                        tv_HiddenLevel.setText(selectedProfile.level+"");
                        // Any exception while filling or showing the dialog is printed and the tap
                        // is otherwise ignored.
                        com.solrino.delivery.constants.Constants.DisplayImage(SearchUsers.this, selectedProfile.photoUrl, profile_image);
                        dialogBuilder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (selectedProfile.getId().equals(currentUser.getUid())) {
                    Snackbar.make(view, "This is your account", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if (selectedProfile.level == 3) {
                    Snackbar.make(view, "This is a delivery account" , Snackbar.LENGTH_LONG)
                            .setAction("DEACTIVATE", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Setting level 1 takes the account out of delivery status.
                                    // The result comes back through the same listener, so success
                                    // also finishes the activity.
                                    int level = 1;
                                    Profile.UpdateUserLevel(userProfileListener, selectedProfile, level);
                                    pd.show();
                                }
                            }).show();
                }
            }
        });

        //Run the search from the keyboard's search action
        searchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the search action is handled. For empty text it shows a toast and returns
                // false, leaving the event unconsumed.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchKey.getText().toString().length() > 0) {
                        btn_SearchClick();
                        return true;
                    }
                    Toast.makeText(SearchUsers.this, "Enter a key word!.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        //Run the search when the compound drawable is tapped
        searchKey.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // right-hand drawable.
                final int DRAWABLE_RIGHT = 2;
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Only a finger lift counts, so one tap runs one search. It must land in the
                    // rightmost strip of the field, as wide as the right compound drawable.
                    // Returning true consumes that lift.
                    if (motionEvent.getRawX() >= (searchKey.getRight() - searchKey.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        btn_SearchClick();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    Profile selectedProfile;
    UserProfileListener userProfileListener;

    //Search users by the entered key word
    public void btn_SearchClick () {
        // The text must be non-blank after trimming and longer than two characters untrimmed. "ab"
        // fails and the field is cleared. "  a " passes, because it has length 4 and trims to "a",
        // and is searched as typed, spaces included.
        if (!(searchKey.getText().toString().trim().equals("")) && searchKey.getText().toString().length() > 2) {
            if (com.solrino.delivery.constants.Constants.isNetworkAvailable(SearchUsers.this)) {
                // Results arrive asynchronously in onUserProfilesReady(ArrayList), which rebuilds
                // the list.
                Profile.SearchUsers(userProfileListener, searchKey.getText().toString());
            } else {
                Toast.makeText(SearchUsers.this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A too-short or blank key word is wiped from the field before the hint toast appears.
            searchKey.setText("");
            Toast.makeText(SearchUsers.this, "Input at least 3 characters", Toast.LENGTH_SHORT).show();
        }
    }
}
