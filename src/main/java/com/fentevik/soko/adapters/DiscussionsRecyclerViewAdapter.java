/*
 * Lists the discussions of a post, one row per DiscussionModule in list order. Each bind reads the
 * discussion publisher's profile from Firebase once and fills the row only when it returns. It
 * sets the name, avatar, message and date, a preview of one reply, and three click targets that
 * all open the responses screen for this post and discussion. The reply preview starts a second
 * one-shot read for the replier's profile. Both callbacks compare the row's tag with the
 * discussion captured at bind time, so answers for a row that now shows another discussion are
 * dropped.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.DiscussionModule;
import com.solrino.modules.DiscussionReplyModule;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiscussionsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by position on each bind and by size for the count; the list is kept as passed, not
     * copied.
     */
    ArrayList<DiscussionModule> discussionModuleArrayList;
    /**
     * The post whose discussions are listed; it goes into every navigation bundle together with
     * the discussion's id.
     */
    String postID;

    Context mContext;
    NavController navController;


    public DiscussionsRecyclerViewAdapter(Context mContext, ArrayList<DiscussionModule> discussionModuleArrayList, NavController navController,String postID) {
        this.postID = postID;
        this.mContext = mContext;
        this.navController = navController;
        this.discussionModuleArrayList = discussionModuleArrayList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ui_discussion_recycler_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Exceptions thrown while starting the read are printed; both callbacks run later, outside
        // this try.
        try {

            final MyViewHolder myViewHolder = (MyViewHolder) holder;
            final DiscussionModule discussionModule = discussionModuleArrayList.get(position);

            // The message, date and all three click handlers are set inside this profile callback.
            // Until the read returns, or if it is cancelled, the row keeps its previous contents
            // and has no handlers. The tag names the discussion the row shows: an answer for one
            // the row no longer shows is dropped.
            myViewHolder.mView.setTag(discussionModule);
            FirebaseDatabase.getInstance().getReference()
                    .child(Profile.KeyTable)
                    .child(discussionModule.publisherID)
                    .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (myViewHolder.mView.getTag() != discussionModule) return;
                            Profile profile = (Profile) FireBaseHelper.readSnapShotSingleObject(snapshot, Profile.class);
                            Constants.DisplayImage(mContext, profile.getPhotoUrl(), myViewHolder.discuserImage);
                            myViewHolder.userFullName.setText(profile.getUsername());

                            // This inner try covers only the reply preview. If the reply map is
                            // null, size() throws, the box and button stay hidden, and the
                            // message, handlers and date below are still set.
                            try {

                                // replyBox and show_all_button are hidden first, so a recycled row
                                // shows them only for a discussion that has replies.
                                myViewHolder.replyBox.setVisibility(View.GONE);
                                myViewHolder.show_all_button.setVisibility(View.GONE);
                                if (discussionModule.discussionReplyModuleHashMap.size() > 0) {
                                    myViewHolder.replyBox.setVisibility(View.VISIBLE);
                                    // One reply shows the box but not the button; two or more show
                                    // both.
                                    if (discussionModule.discussionReplyModuleHashMap.size() > 1) {
                                        myViewHolder.show_all_button.setVisibility(View.VISIBLE);
                                    }
                                    // The previewed reply is the first key in the map's iteration
                                    // order, which need not be the earliest or latest by publish
                                    // time.
                                    String[] mKeys = discussionModule.discussionReplyModuleHashMap.keySet().toArray(new String[discussionModule.discussionReplyModuleHashMap.size()]);
                                    DiscussionReplyModule discussionReplyModule = discussionModule.discussionReplyModuleHashMap.get(mKeys[0]);
                                    // The replier's name and avatar wait for this second read,
                                    // while the preview's date and text below are set at once. The
                                    // read checks the same tag, so it is dropped if the row has
                                    // moved to another discussion.
                                    FirebaseDatabase.getInstance().getReference()
                                            .child(Profile.KeyTable)
                                            .child(discussionReplyModule.publisherID)
                                            .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    if (myViewHolder.mView.getTag() != discussionModule) return;
                                                    Profile profile = (Profile) FireBaseHelper.readSnapShotSingleObject(snapshot, Profile.class);
                                                    Constants.DisplayImage(mContext, profile.getPhotoUrl(), myViewHolder.replierImage);
                                                    myViewHolder.replierFullName.setText(profile.getUsername());
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {

                                                }
                                            });
                                    long publishTimeMillis = discussionReplyModule.publishTimeMillis;
                                    Date date = new Date(publishTimeMillis);
                                    // The preview date shows day and full month name with no year,
                                    // unlike the discussion's own date below.
                                    String modifiedDate = new SimpleDateFormat("dd MMMM").format(date);
                                    myViewHolder.replierResponseDate.setText(modifiedDate);
                                    myViewHolder.replierResponse.setText(discussionReplyModule.message);


                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            myViewHolder.userResponse.setText(discussionModule.message);

                            // All three listeners navigate to main_reaction_responses with the
                            // same postID and discussionID arguments, bound to the discussion
                            // captured in this bind.
                            myViewHolder.layout_request_message_box.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("postID", postID);
                                    bundle.putString("discussionID", discussionModule.id);
                                    navController.navigate(R.id.main_reaction_responses, bundle);
                                }
                            });

                            myViewHolder.show_all_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("postID", postID);
                                    bundle.putString("discussionID", discussionModule.id);
                                    navController.navigate(R.id.main_reaction_responses, bundle);
                                }
                            });

                            myViewHolder.replyText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("postID", postID);
                                    bundle.putString("discussionID", discussionModule.id);
                                    navController.navigate(R.id.main_reaction_responses, bundle);
                                }
                            });


                            // The discussion's own date includes the year, in the default locale
                            // and time zone.
                            long publishTimeMillis = discussionModule.publishTimeMillis;
                            Date date = new Date(publishTimeMillis);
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
        return discussionModuleArrayList.size();
    }

    /**
     * Holds the discussion row's views and those of its single-reply preview, found once per
     * holder; mView carries the tag both callbacks check.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        ImageView discuserImage;
        TextView userResponse;
        TextView userFullName;
        TextView userResponseDate;
        TextView replyText;

        LinearLayout replyBox;
        ImageView replierImage;
        TextView replierResponse;
        TextView replierFullName;
        TextView replierResponseDate;
        TextView show_all_button;

        RelativeLayout layout_request_message_box;


        public MyViewHolder(View view) {
            super(view);
            mView = view;

            discuserImage = (ImageView) view.findViewById(R.id.discuserImage);
            replierImage = (ImageView) view.findViewById(R.id.replierImage);
            userResponse = (TextView) view.findViewById(R.id.userResponse);
            userFullName = (TextView) view.findViewById(R.id.userFullName);
            replyBox = (LinearLayout) view.findViewById(R.id.replyBox);
            userResponseDate = (TextView) view.findViewById(R.id.userResponseDate);
            replyText = (TextView) view.findViewById(R.id.replyText);
            show_all_button = (TextView) view.findViewById(R.id.show_all_button);
            replierResponse = (TextView) view.findViewById(R.id.replierResponse);
            replierFullName = (TextView) view.findViewById(R.id.replierFullName);
            replierResponseDate = (TextView) view.findViewById(R.id.replierResponseDate);

            layout_request_message_box = (RelativeLayout) view.findViewById(R.id.layout_request_message_box);
        }

        /**
         * Appends the text of replyText, in quotes, to the default description.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + replyText.getText() + "'";
        }
    }


}
