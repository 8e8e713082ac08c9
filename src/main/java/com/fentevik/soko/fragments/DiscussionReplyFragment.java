/*
 * Shows one discussion entry of a post and lets the user post a reply to it. onCreateView binds
 * the views, reads postID and discussionID from the fragment arguments, and wires the toolbar back
 * button and a touch listener on the reply field. onResume and each sent reply call
 * loadDiscussions, which reads the discussion node under postID/discussionID once and hands it to
 * a new adapter. A nested read then fetches the publisher's profile to fill the header with photo,
 * name, message and date. Both IDs must be set in onCreateView before either the send path or
 * loadDiscussions can build its database path.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.DiscussionModule;
import com.solrino.modules.DiscussionReplyModule;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.DiscussionReplysRecyclerViewAdapter;
import com.fentevik.soko.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements OnRefreshListener so swipeRefreshLayout can call onRefresh on this fragment.
 */
public class DiscussionReplyFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    NavController navController;
    /**
     * Both IDs come from the arguments bundle and together address one discussion node. They stay
     * null if the bundle is missing or lacks either key.
     */
    String postID,discussionID;
    RecyclerView discussionReplysRecyclerView;
    DiscussionReplysRecyclerViewAdapter discussionReplysRecyclerViewAdapter;
    EditText replyEditText;
    /**
     * Replaced by each successful load; the profile callback reads publisherID, message and
     * publishTimeMillis from it.
     */
    DiscussionModule discussionModule = new DiscussionModule();
    private SwipeRefreshLayout swipeRefreshLayout;
    ImageView discuserImage;
    TextView userResponse,userFullName,userResponseDate;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_discussion_replys, container, false);

        discussionReplysRecyclerView = view.findViewById(R.id.discussionReplysRecyclerView);
        // Looked up from the activity's nav host rather than from this view, and later passed on
        // to the adapter.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);


        discuserImage       = view.findViewById(R.id.discuserImage);
        userResponse        = view.findViewById(R.id.userResponse);
        userFullName        = view.findViewById(R.id.userFullName);
        userResponseDate    = view.findViewById(R.id.userResponseDate);

        swipeRefreshLayout  = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // getArguments returns null when the fragment was created without a bundle; the catch lets
        // view creation go on with the IDs left null.
        try {

            Bundle bundle = getArguments();
            postID = bundle.getString("postID");
            discussionID = bundle.getString("discussionID");

        } catch (Exception er){
            er.printStackTrace();
        }

        replyEditText       = view.findViewById(R.id.replyEditText);
        Toolbar myToolbar   = (Toolbar) view.findViewById(R.id.toolbar);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().onBackPressed();
                }
                catch (Exception er){
                    er.printStackTrace();
                }
            }
        });


        replyEditText       = view.findViewById(R.id.replyEditText);
        replyEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;

                // Only the release of a touch is tested, so a press that slides onto or off the
                // icon is judged by where it ends. With getRight() at 1000 and an 80-pixel-wide
                // icon, a release at raw x 920 or beyond counts as a send tap.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    // Touch released on the right compound drawable sends the reply
                    if(motionEvent.getRawX() >= (replyEditText.getRight() - replyEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        DiscussionReplyModule discussionReplyModule = new DiscussionReplyModule();

                        // The text is taken as typed, with no check, so an empty field still
                        // builds a reply object.
                        discussionReplyModule.message = replyEditText.getText().toString();
                        discussionReplyModule.postID = postID;
                        discussionReplyModule.discussionID = discussionID;

                        // Static call that hands the filled reply object to DiscussionReplyModule.
                        DiscussionReplyModule.AddComment(discussionReplyModule);

                        // Reloads the header and adapter straight after the add call.
                        loadDiscussions();

                        replyEditText.setText("");

                        // Returning true consumes the release so the EditText does not also act on
                        // it.
                        return true;
                    }
                }

                // Every other event returns false so the EditText keeps its normal focus, cursor
                // and typing behaviour.
                return false;
            }
        });



        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the header and list after returning from another
        // screen.
        loadDiscussions();

    }


    public void loadDiscussions() {

        // The try covers only exceptions thrown while building and registering the query; the
        // callbacks run later, outside it.
        try {
            FirebaseDatabase.getInstance().getReference()
                    .child(DiscussionModule.KeyTable)
                    .child(postID)
                    .child(discussionID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // The whole snapshot is read as one DiscussionModule and replaces the
                            // field.
                            discussionModule = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, DiscussionModule.class);

                            // Each load creates a new adapter and layout manager, replacing
                            // whatever the RecyclerView showed before.
                            discussionReplysRecyclerViewAdapter = new DiscussionReplysRecyclerViewAdapter(
                                    getActivity(),
                                    discussionModule,
                                    navController,
                                    postID);

                            discussionReplysRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                            discussionReplysRecyclerView.setAdapter(discussionReplysRecyclerViewAdapter);


                            // Nested inside the first callback because the profile path needs
                            // publisherID, which is known only once the discussion has been read.
                            FirebaseDatabase.getInstance().getReference()
                                    .child(Profile.KeyTable)
                                    .child(discussionModule.publisherID)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            Profile profile = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, Profile.class);

                                            Constants.DisplayImage(getContext(), profile.getPhotoUrl(), discuserImage);
                                            userFullName.setText(profile.getUsername());
                                            userResponse.setText(discussionModule.message);

                                            // publishTimeMillis is treated as epoch milliseconds.
                                            // The pattern gives a two-digit day, the full month
                                            // name, a comma and a four-digit year, in the device's
                                            // default locale.
                                            long longTime = discussionModule.publishTimeMillis;
                                            java.util.Date resultDate = new Date(longTime);
                                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy");

                                            userResponseDate.setText(sdf.format(resultDate));

                                        }

                                        // A cancelled profile read leaves the header views
                                        // unchanged.
                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
                        }

                        // A cancelled discussion read leaves the previous adapter and header in
                        // place.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

        } catch (Exception er){
            er.printStackTrace();
        }

    }

    /**
     * No data is reloaded here; only the spinner is hidden.
     */
    @Override
    public void onRefresh() {
        // Hide the refresh indicator after two seconds
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // for this callback, so the runnable may touch the view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(false);

            }
        }, 2000);
    }
}
