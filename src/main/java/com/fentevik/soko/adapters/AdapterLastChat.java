/*
 * Fills each row of a last-chat list from a Message: the friend's picture, name, formatted sent
 * date, the sender's FromUid in a hidden text view, and a preview of the message text.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrino.modules.Message;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;
import com.fentevik.soko.services.Tools;

import java.util.List;

public class AdapterLastChat extends ArrayAdapter<Message> {

    Context context ;
    public AdapterLastChat(Context context, List<Message> chats) {


        super(context, R.layout.custom_lastchat_row, chats);
        this.context = context;        }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // A new row is inflated on every call and convertView is not reused; attachToRoot is false
        // so the parent list attaches the row itself.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.custom_lastchat_row, parent,false);

        Message chat = getItem(position);
        TextView HiddenEmail = (TextView) rowView.findViewById(R.id.tv_lastChat_HiddenEmail);
        TextView Name = (TextView) rowView.findViewById(R.id.tv_lastChat_FriendFullName);
        TextView MessageDate = (TextView) rowView.findViewById(R.id.tv_lastChat_MessageDate);
        TextView MessageText = (TextView) rowView.findViewById(R.id.tv_lastChat_Message);


        ImageView imageView = (ImageView) rowView.findViewById(R.id.profile_image);
        // Image loading errors are only printed, so the text fields below are still filled.
        try {
            Constants.DisplayImage(context,chat.FriendPicture,imageView);
        }catch (Exception e){
            e.printStackTrace();
        }
            HiddenEmail.setText(String.valueOf(chat.FromUid));
            Name.setText(chat.FriendFullName);
            MessageDate.setText(Tools.messageSentDateProper(chat.SentDate));

            // Only a short preview of the last message is shown
            if(chat.Message.length() > 20){
                // The cut is written back into the Message object, so that list item keeps only
                // its first 20 characters from then on; e.g. a 25-character message becomes
                // characters 0 to 19.
                chat.Message = chat.Message.substring(0,20);
            }
            MessageText.setText(chat.Message);





        return  rowView;

    }



}
