/*
 * Lists the replies of one discussion, taken from the DiscussionModule's reply map. The
 * constructor copies the map's keys into an array to fix row order. Each bind reads the reply
 * publisher's profile from Firebase once and fills the whole row only when that read returns and
 * the row still shows the same reply.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.DiscussionModule;
import com.solrino.modules.DiscussionReplyModule;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DiscussionReplysRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DiscussionModule discussionModule;
    private String postID;
    /**
     * Starts as an empty map, so getItemCount returns 0 when the discussion has no reply map;
     * mKeys then stays null, and with a count of 0 no bind reads it.
     */
    private Map<String, DiscussionReplyModule> discussionReplyModuleHashMap = new HashMap<>();

    /**
     * Reply keys in the map's iteration order; row n shows the reply under mKeys[n]. The map is
     * the same object the DiscussionModule holds, so it must keep the same keys while this adapter
     * uses it.
     */
    private String[] mKeys;

    private Context mContext;
    private NavController navController;


    public DiscussionReplysRecyclerViewAdapter(Context mContext, DiscussionModule discussionModule, NavController navController,String postID) {
        this.postID = postID;
        this.mContext = mContext;
        this.navController = navController;
        this.discussionModule = discussionModule;
        if (null != this.discussionModule.discussionReplyModuleHashMap) {
            discussionReplyModuleHashMap = discussionModule.discussionReplyModuleHashMap;
            mKeys = discussionModule.discussionReplyModuleHashMap.keySet().toArray(new String[discussionModule.discussionReplyModuleHashMap.size()]);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ui_discussion_replys_recycler_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Exceptions thrown while starting the read are printed and leave the row as the holder
        // had it; the callback body runs later and is outside this try.
        try {

            final MyViewHolder myViewHolder = (MyViewHolder) holder;

            final DiscussionReplyModule discussionReplyModule = discussionReplyModuleHashMap.get(mKeys[position]);

            // Each bind makes a one-shot read of the publisher's profile. All row content,
            // including the reply text and date, is set only when that read returns, so nothing is
            // written if it is cancelled, nor if the row shows another reply by then (its tag).
            myViewHolder.mView.setTag(discussionReplyModule);
            FirebaseDatabase.getInstance().getReference()
                    .child(Profile.KeyTable)
                    .child(discussionReplyModule.publisherID)
                    .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (myViewHolder.mView.getTag() != discussionReplyModule) return;
                            Profile profile = (Profile) FireBaseHelper.readSnapShotSingleObject(snapshot, Profile.class);
                            Constants.DisplayImage(mContext, profile.getPhotoUrl(), myViewHolder.discuserImage);
                            myViewHolder.userFullName.setText(profile.getUsername());
                            myViewHolder.userResponse.setText(discussionReplyModule.message);
                            long publishTimeMillis = discussionReplyModule.publishTimeMillis;
                            Date date = new Date(publishTimeMillis);
                            // MMMM gives the full month name in the default locale, and the year
                            // follows a comma.
                            String modifiedDate = new SimpleDateFormat("dd MMMM, yyyy").format(date);
                            myViewHolder.userResponseDate.setText(modifiedDate);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return discussionReplyModuleHashMap.size();
    }

    /**
     * Holds the reply row's views, found once per holder; mView is the root that carries the reply
     * tag the callback checks.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        ImageView discuserImage;
        TextView userResponse;
        TextView userFullName;
        TextView userResponseDate;

        ImageView replierImage;


        public MyViewHolder(View view) {
            super(view);
            mView = view;

            discuserImage = (ImageView) view.findViewById(R.id.discuserImage);
            replierImage = (ImageView) view.findViewById(R.id.replierImage);
            userResponse = (TextView) view.findViewById(R.id.userResponse);
            userFullName = (TextView) view.findViewById(R.id.userFullName);
            userResponseDate = (TextView) view.findViewById(R.id.userResponseDate);
        }

        /**
         * Appends the reply text currently shown, in quotes, to the default description.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + userResponse.getText() + "'";
        }
    }


}
