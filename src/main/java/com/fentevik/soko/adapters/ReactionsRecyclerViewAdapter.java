/*
 * Lists product ratings, one row per rating, in the key order captured when the adapter is built.
 * Binding a row starts a one-time read of the rater's profile from Firebase Realtime Database
 * under Profile.KeyTable and the rating's userID. Only when that read returns does the row get its
 * date, rater name, response text and photo, all set inside the callback.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.Profile;
import com.solrino.modules.UserProductRatting;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ReactionsRecyclerViewAdapter extends RecyclerView.Adapter<ReactionsRecyclerViewAdapter.ViewHolder> {

    /**
     * The empty map is replaced by the constructor's argument, so it is only in place until
     * construction finishes.
     */
    HashMap<String, UserProductRatting> userProductRattingHashMap=new HashMap<>();
    private Context context;
    String[] mKeys;

    public  ReactionsRecyclerViewAdapter(Context context,HashMap<String, UserProductRatting> userProductRattingHashMap) {
        this.context = context;
        this.userProductRattingHashMap=userProductRattingHashMap;
        // Row i shows the rating under mKeys[i]. getItemCount uses the live map's size, so both
        // agree only while the map keeps the keys it had here.
        this.mKeys = userProductRattingHashMap.keySet().toArray(new String[userProductRattingHashMap.size()]);
    }

    @Override
    public ReactionsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.clients_reactions_list_item, parent, false);
        return new ReactionsRecyclerViewAdapter.ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return userProductRattingHashMap.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView tv_lastChat_MessageDate;
        public ImageView client_profile_image;
        public TextView tv_lastChat_FriendFullName,userResponse;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tv_lastChat_MessageDate = (TextView) mView.findViewById(R.id.tv_lastChat_MessageDate);
            tv_lastChat_FriendFullName = (TextView) mView.findViewById(R.id.tv_lastChat_FriendFullName);
            client_profile_image = (ImageView) mView.findViewById(R.id.client_profile_image);
            userResponse = (TextView) mView.findViewById(R.id.userResponse);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_lastChat_FriendFullName.getText() + "'";
        }
    }

    @Override
    public void onBindViewHolder(final ReactionsRecyclerViewAdapter.ViewHolder holder, int position) {
        final UserProductRatting userProductRatting = userProductRattingHashMap.get(mKeys[position]);


        // Each bind issues its own one-shot query from the database root, so a row that is bound
        // again reads the profile again.
        final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        // Reads the reviewer's profile once, with no live listener. Every field of the row is set
        // only in the callback, so the row keeps what it showed until data arrives. The tag names
        // the review the row shows: an answer for a review it no longer shows is dropped.
        holder.mView.setTag(userProductRatting);
        myRef.child(Profile.KeyTable).child(userProductRatting.userID).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (holder.mView.getTag() != userProductRatting) return;
                Profile profile=(Profile) FireBaseHelper.readSnapShotSingleObject(dataSnapshot, Profile.class);
                // The date comes from the rating's publish time, not from the profile. It is
                // formatted as a four-digit year, two-digit month and two-digit day separated by
                // slashes, in the default time zone.
                long lastMessageTimeMillis = userProductRatting.publishTimeMillis;
                // Setters run in order, so if one throws (say, profile is null) the date is
                // already updated while name, response and photo keep what the recycled row
                // showed; the exception is only logged.
                try {
                    Date date = new Date(lastMessageTimeMillis);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    String formattedDate = sdf.format(date);
                    holder.tv_lastChat_MessageDate.setText(formattedDate);
                    holder.tv_lastChat_FriendFullName.setText(profile.getUsername());
                    holder.userResponse.setText(userProductRatting.userResponse);
                    Constants.DisplayImage(context,profile.photoUrl,holder.client_profile_image);
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
