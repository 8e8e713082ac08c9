/*
 * Builds ListView rows over a list of profiles. Each row shows the username, the email in
 * tv_HiddenEmail and a profile photo loaded through Constants.DisplayImage. ArrayAdapter supplies
 * the backing list, the count and getItem.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrino.modules.Profile;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.util.List;

public class FriendListAdapter  extends ArrayAdapter<Profile>  {
    Context context;
    public FriendListAdapter(Context context, List<Profile> userProfiles) {
        super(context, R.layout.custom_friend_list_row, userProfiles);
        this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call. convertView is never reused, so scrolling creates a
        // fresh view each time.
        View customView = layoutInflater.inflate(R.layout.custom_friend_list_row, parent, false);

        Profile profile= getItem(position);

        TextView hidden_email = (TextView)customView.findViewById(R.id.tv_HiddenEmail);
        TextView full_name = (TextView)customView.findViewById(R.id.tv_FriendFullName);
        ImageView profileImage = (ImageView) customView.findViewById(R.id.profile_image);
        hidden_email.setText(profile.getEmail());
        // The full-name view is filled from the username, not from any separate name field.
        full_name.setText(profile.getUsername());

        Constants.DisplayImage(context, profile.getPhotoUrl(), profileImage);

        return customView;
    }

}
