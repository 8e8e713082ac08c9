/*
 * Shows a list of Profile objects as rows, each holding the profile's email in a hidden text
 * field, its username, and its picture loaded through Constants.DisplayImage. The base
 * ArrayAdapter keeps the list and supplies getItem, and getView fills one row per position.
 */
package com.solrino.delivery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrino.delivery.R;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.Profile;

import java.util.List;

public class FriendListAdapter extends ArrayAdapter<Profile> {

    Context context;

    public FriendListAdapter(@NonNull Context context, List<Profile> profileList) {
        super(context, R.layout.custom_friend_list_row, profileList);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and filled from the profile at that position.
        // convertView is not reused, so each bound row is a fresh view.
        View rowView = LayoutInflater.from(getContext())
                .inflate(R.layout.custom_friend_list_row, parent, false);
        Profile profile = getItem(position);
        TextView the_hidden_id_email = rowView.findViewById(R.id.tv_HiddenEmail);
        TextView full_name = rowView.findViewById(R.id.tv_FriendFullName);
        ImageView profile_picture = rowView.findViewById(R.id.profile_image);

        the_hidden_id_email.setText(profile.getEmail());
        full_name.setText(profile.getUsername());
        Constants.DisplayImage(context, profile.getPhotoUrl(), profile_picture);
        return rowView;
    }
}
