/*
 * Lists the discussions under one post and lets the user start a new one. onCreateView reads
 * postID from the arguments and wires the toolbar back button and a touch listener on the input
 * field. onResume and each sent comment call loadDiscussions, which queries that post's
 * discussions once, ordered by publishTimeMillis and capped at the last 100. It then puts them in
 * a new adapter. Swipe-to-refresh only hides its indicator after a delay.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.R;
import com.fentevik.soko.adapters.DiscussionsRecyclerViewAdapter;

import java.util.ArrayList;

public class DiscussionsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    NavController navController;
    /**
     * Taken from the arguments; it is used as the query path and stamped on every new comment.
     */
    String postID;
    RecyclerView discussionsRecyclerView;
    DiscussionsRecyclerViewAdapter discussionsRecyclerViewAdapter;
    /**
     * Replaced, not refilled, on each load; the adapter receives whichever list the field holds at
     * that moment.
     */
    ArrayList<DiscussionModule> discussionModuleArrayList = new ArrayList<>();
    EditText replyEditText;
    private SwipeRefreshLayout swipeRefreshLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_discussions, container, false);

        // Looked up from the activity's nav host and passed on to each new adapter.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        swipeRefreshLayout  = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // A missing bundle throws here and is caught, leaving postID null.
        try {
            Bundle bundle = getArguments();
            postID = bundle.getString("postID");

        } catch (Exception er){
            er.printStackTrace();
        }

        discussionsRecyclerView = view.findViewById(R.id.discussionsRecyclerView);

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
                // getCompoundDrawables orders left, top, right, bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;

                // Only a release counts as a tap. With getRight() at 600 and a 60-pixel icon, a
                // release at raw x 540 or more sends the comment.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    // Touch released on the right compound drawable sends the comment
                    if(motionEvent.getRawX() >= (replyEditText.getRight() - replyEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        // Only message and postID are set on the new object; its other fields keep
                        // their defaults here.
                        DiscussionModule discussionModule = new DiscussionModule();

                        discussionModule.message = replyEditText.getText().toString();
                        discussionModule.postID = postID;

                        // Static call that hands the new discussion object to DiscussionModule.
                        DiscussionModule.AddComment(discussionModule);

                        // Reloads the list straight after the add call.
                        loadDiscussions();

                        replyEditText.setText("");

                        // Consuming the release keeps the EditText from also handling it.
                        return true;
                    }
                }

                // Other events fall through so normal typing and focus still work.
                return false;
            }
        });



        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadDiscussions();

    }


    public void loadDiscussions() {

        try {
            // Ordering by publishTimeMillis and then taking limitToLast(100) keeps the 100 entries
            // with the largest timestamps. With 150 discussions, the 50 earliest are left out.
            FirebaseDatabase.getInstance().getReference()
                    .child(DiscussionModule.KeyTable)
                    .child(postID)
                    .orderByChild("publishTimeMillis")
                .limitToLast(100)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                            // Empties the old list just before the field is pointed at the list
                            // returned by readSnapShot.
                            discussionModuleArrayList.clear();

                            discussionModuleArrayList = FireBaseHelper.readSnapShot(dataSnapshot, DiscussionModule.class);

                            discussionsRecyclerViewAdapter = new DiscussionsRecyclerViewAdapter(
                                    getActivity(),
                                    discussionModuleArrayList,
                                    navController,
                                    postID);

                            // Each load installs a fresh layout manager and adapter.
                            discussionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                            discussionsRecyclerView.setAdapter(discussionsRecyclerViewAdapter);

                        }

                        // A cancelled read leaves the current list on screen.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

        } catch (Exception er){
            er.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
        // Hide the refresh indicator after two seconds
        Handler handler = new Handler();
        // The no-argument Handler posts to the calling thread's looper, the main thread here, so
        // after 2000 ms the runnable can safely update swipeRefreshLayout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(false);

            }
        }, 2000);
    }
}
