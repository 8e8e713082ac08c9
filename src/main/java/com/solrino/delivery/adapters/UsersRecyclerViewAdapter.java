/*
 * Lists delivery people from a map of Profile objects keyed by string. Each row shows the person's
 * name, email and picture, their minimum delivery amount in the settings currency, and the label,
 * date, time and weekday of their last seen position. The constructor copies the map's keys into
 * mKeys once, and each position is looked up through that array, so row order follows the map's
 * iteration order at that moment. Tapping a row returns that profile to the calling activity as
 * its result and finishes the activity.
 */
package com.solrino.delivery.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrino.delivery.R;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class UsersRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Activity activity;
    /**
     * Keys of profileHashMap in the order the map gave at construction; position n shows
     * profileHashMap.get(mKeys[n]).
     */
    private String[] mKeys;
    private HashMap<String, Profile> profileHashMap;
    /**
     * Supplies the currency prefix for the minimum amount. For example, currency "USD" and amount
     * 20 give "USD 20".
     */
    private Settings settings;

    public UsersRecyclerViewAdapter(Context context,
                                    Activity activity,
                                    HashMap<String, Profile> profileHashMap, Settings settings) {
        this.context = context;
        this.activity = activity;
        this.settings = settings;
        this.profileHashMap = profileHashMap;
        this.mKeys = profileHashMap.keySet().toArray(new String[profileHashMap.size()]);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.ui_delivery_guy_recycler_item, parent, false);
        return new MyViewHolder(mView);
    }


    @Override
    public int getItemCount() {
        return profileHashMap.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Any failure while binding is printed and leaves the rest of the row unset. The last
        // seen fields are cleared first, so a profile without a last seen position shows none
        // rather than what a recycled holder showed before.
        try {
            // position indexes mKeys, so it must be below the key count taken at construction. A
            // key with no entry yields a null profile, whose first use throws into the catch.
            Profile profile = profileHashMap.get(mKeys[position]);
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            myViewHolder.clientLastLocation.setText(null);
            myViewHolder.tvDateTrip.setText(null);
            myViewHolder.tvTimeTrip.setText(null);
            myViewHolder.tvDayOfWeek.setText(null);
            myViewHolder.user_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile travels back under the "profile" extra with RESULT_OK, so
                    // Profile must be a type that Intent.putExtra accepts.
                    Intent intent = new Intent();
                    intent.putExtra("profile", profile);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            });
            myViewHolder.clientEmail.setText(profile.email);
            myViewHolder.tvMinAmount.setText(settings.currency + " " + profile.minimumDeliveryAmount);

            Constants.DisplayImage(context, profile.photoUrl, myViewHolder.ivClientPicture);
            myViewHolder.tvClientName.setText(profile.username);

            // Treated as milliseconds since the epoch by the Date built below.
            long lastSeen = profile.lastSeenPosition.lastUpdateTimeMillis;
            myViewHolder.clientLastLocation.setText(profile.lastSeenPosition.label);

            // Both formats use the default time zone and locale. HH:mm gives a 24-hour time such
            // as 14:05, and "dd MMM, yyyy" gives a two-digit day, a short month name and the year.
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");
            DateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");

            Date date = new Date(lastSeen);
            String currentDate = dateFormat.format(date);
            String currentTime = timeFormat.format(date);

            myViewHolder.tvDateTrip.setText(currentDate);
            myViewHolder.tvTimeTrip.setText(currentTime);
            // getDay reads the weekday in the default time zone, matching the formats above.
            myViewHolder.tvDayOfWeek.setText(dayString(date.getDay()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Maps Date.getDay() (0 = Sunday ... 6 = Saturday) to a short day name
    private String dayString(int dayNumber) {
        // Any value outside 0 to 6 falls through the switch and returns null, which setText shows
        // as empty text.
        String dayName = null;
        switch (dayNumber) {
            case 1:
                dayName = "MON";
                break;
            case 2:
                dayName = "TUE";
                break;
            case 3:
                dayName = "WED";
                break;
            case 4:
                dayName = "THU";
                break;
            case 5:
                dayName = "FRI";
                break;
            case 6:
                dayName = "SAT";
                break;
            case 0:
                dayName = "SUN";
                break;
        }
        return dayName;
    }


    /**
     * Holds the row's views, looked up once when the holder is created, so binding only sets their
     * content.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        ImageView ivClientPicture;
        TextView tvClientName, clientLastLocation, clientEmail, tvMinAmount, tvDayOfWeek, tvDateTrip, tvTimeTrip;
        LinearLayout user_item;

        public MyViewHolder(View mView) {
            super(mView);
            this.mView = mView;

            ivClientPicture = mView.findViewById(R.id.ivClientPicture);
            tvClientName = mView.findViewById(R.id.tvClientName);
            clientLastLocation = mView.findViewById(R.id.clientLastLocation);
            clientEmail = mView.findViewById(R.id.clientEmail);
            tvMinAmount = mView.findViewById(R.id.tvMinAmount);
            tvDayOfWeek = mView.findViewById(R.id.tvDayOfWeek);
            tvDateTrip = mView.findViewById(R.id.tvDateTrip);
            tvTimeTrip = mView.findViewById(R.id.tvTimeTrip);
            user_item = mView.findViewById(R.id.user_item);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvClientName.getText() + "'";
        }
    }
}
