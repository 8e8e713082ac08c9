/*
 * Shows delivery order requests held in a map from key to OrderRequest, one row per entry. The
 * constructor fixes the row order by copying the map's keys into an array, and each bind finds its
 * order through that array. Each bind fills the route, date, weekday and vehicle icon at once,
 * then starts two callbacks. One loads the client's profile for the avatar and name, and the other
 * reads payment settings to price the trip. Both callbacks check the row's tag, so a recycled row
 * only takes answers for the order it still shows.
 */
package com.fentevik.soko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.solrino.delivery.utils.Utils;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class DeliveryRequestsRecyclerViewAdapter extends RecyclerView.Adapter<DeliveryRequestsRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private NavController navController;
    /**
     * Keys in the map's own iteration order, taken once at construction; row n shows the order
     * stored under mKeys[n]. getItemCount reads the map's size, so the map must keep the same keys
     * while this adapter uses it, or positions and count disagree.
     */
    private String[] mKeys;
    private HashMap<String, OrderRequest> stringDeliveryRequestHashMap;

    public DeliveryRequestsRecyclerViewAdapter(Context context, HashMap<String, OrderRequest> stringDeliveryRequestHashMap) {
        this.context = context;
        this.stringDeliveryRequestHashMap = stringDeliveryRequestHashMap;
        this.mKeys = stringDeliveryRequestHashMap.keySet().toArray(new String[stringDeliveryRequestHashMap.size()]);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ui_delivery_requests_recycler_item, parent, false);
        // The context must be an Activity whose layout holds nav_host_fragment, or the cast or
        // lookup fails; this runs again for each new row holder.
        navController = Navigation.findNavController((Activity) context, R.id.nav_host_fragment);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return stringDeliveryRequestHashMap.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final OrderRequest orderRequest = stringDeliveryRequestHashMap.get(mKeys[position]);
        String orderRequestID = orderRequest.id;
        String userID = orderRequest.userID;
        long creationDateTimeMillis = orderRequest.creationDateTimeMillis;

        // The profile arrives through a callback and only then fills the avatar and name. The
        // route, date and icon below are set during the bind itself. The tag names the order the
        // row shows: an answer for an order the row no longer shows is dropped.
        holder.mView.setTag(orderRequest);
        UserProfileListener userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean isNew) {
                // The check compares references, so a different OrderRequest object for the same
                // order also counts as stale and is ignored.
                if (holder.mView.getTag() != orderRequest) return;
                Constants.DisplayImage(context, profile.photoUrl, holder.ivClientPicture);
                holder.tvClientName.setText(profile.username);
            }

            // Failures and the two list callbacks do nothing, so when loading fails the avatar and
            // name keep whatever the holder showed before.
            @Override
            public void onProfileFail(String message, boolean reTry) {

            }

            @Override
            public void onContactDeleted(Profile oldProfile, String message) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profileHashMap) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profileArrayList) {

            }
        };

        holder.tripDeparture.setText(orderRequest.departurePosition.label);
        holder.tvTripDestination.setText(orderRequest.destinationPosition.label);

        Profile.LoadUserProfile(userID, userProfileListener);

        // Both formatters use the device's default locale and time zone; HH is a 24-hour clock, so
        // a creation time of quarter past two in the afternoon shows as 14:15.
        DateFormat hourFormatter = new SimpleDateFormat("HH:mm");
        DateFormat dateFormatter = new SimpleDateFormat("dd MMM, yyyy");

        Date date = new Date(creationDateTimeMillis);
        String tripDate = dateFormatter.format(date);
        String tripHour = hourFormatter.format(date);

        holder.tvDateTrip.setText(tripDate);
        holder.tvTimeTrip.setText(tripHour);

        // getDay() also counts in the default time zone, so the weekday label matches the date
        // printed above.
        holder.tvDayOfWeek.setText(dayString(date.getDay()));

        // Only the three option strings set an icon, and any other value leaves the icon the
        // holder already had; a null option throws inside equals and is caught here.
        try {
            if (orderRequest.transportationOption.equals("BIKE")) {
                holder.ivDeliverySystem.setImageResource(R.mipmap.bike);
            } else if (orderRequest.transportationOption.equals("TRACK")) {
                holder.ivDeliverySystem.setImageResource(R.mipmap.track);
            } else if (orderRequest.transportationOption.equals("MINI_TRACK")) {
                holder.ivDeliverySystem.setImageResource(R.mipmap.mini_track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PaymentsListener paymentsListener = new PaymentsListener() {

            @Override
            public void onPaymentsReady(Settings settings, boolean isNew) {
                if (holder.mView.getTag() != orderRequest) return;

                // Distance between the two stored positions as Utils.distance computes it, with
                // "K" passed as its last argument; it is multiplied by a per-kilometre rate below.
                double distance = Utils.distance(orderRequest.destinationPosition.latitude, orderRequest.destinationPosition.longitude,
                        orderRequest.departurePosition.latitude, orderRequest.departurePosition.longitude, "K");

                // The rate is the chosen vehicle's, the bike's for any other option. The cast
                // truncates toward zero. For example, 3.7 at a rate of 1000 gives 3700, and 0.25 at
                // a rate of 10 gives 2.
                double rate = "TRACK".equals(orderRequest.transportationOption) ? settings.costPerKilometreTrack
                        : "MINI_TRACK".equals(orderRequest.transportationOption) ? settings.costPerKilometreMiniTrack
                        : settings.costPerKilometreBike;
                int totalAmount = (int) (rate * distance);

                // The currency string and the whole amount are joined by one space, so 3700
                // appears after the currency text, as in "<currency> 3700".
                holder.tvTotalAmount.setText(settings.currency + " " + totalAmount);
            }

            @Override
            public void onPaymentsFailed(String message, boolean isYourTrip) {

            }

            @Override
            public void onPaymentsUpdated(String message) {

            }
        };
        Settings.ReadSystemPayments(paymentsListener);
    }

    /**
     * Turns a Date.getDay() value into a three-letter English label; any value outside 0 to 7
     * returns null, which setText shows as empty text.
     */
    private String dayString(int d) {
        String myDay = null;
        switch (d) {
            case 1:
                myDay = "MON";
                break;
            case 2:
                myDay = "TUE";
                break;
            case 3:
                myDay = "WED";
                break;
            case 4:
                myDay = "THU";
                break;
            case 5:
                myDay = "FRI";
                break;
            case 6:
                myDay = "SAT";
                break;
            // Date.getDay() reports Sunday as 0
            case 0:
            case 7:
                myDay = "SUN";
                break;
        }
        return myDay;
    }

    /**
     * Holds the row's child views, found once when the holder is created, so each bind only sets
     * their contents; mView is the row root and carries the tag the callbacks check.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        ImageView ivClientPicture;
        ImageView ivDeliverySystem;
        TextView tvClientName;
        TextView tripDeparture;
        TextView tvTripDestination;
        TextView tvDayOfWeek;
        TextView tvDateTrip;
        TextView tvTimeTrip;
        TextView tvTotalAmount;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivDeliverySystem = (ImageView) view.findViewById(R.id.ivDeliverySystem);
            ivClientPicture = (ImageView) view.findViewById(R.id.ivClientPicture);
            tvClientName = (TextView) view.findViewById(R.id.tvClientName);
            tripDeparture = (TextView) view.findViewById(R.id.tripDeparture);
            tvTripDestination = (TextView) view.findViewById(R.id.tvTripDestination);
            tvTotalAmount = (TextView) view.findViewById(R.id.tvTotalAmount);
            tvDayOfWeek = (TextView) view.findViewById(R.id.tvDayOfWeek);
            tvDateTrip = (TextView) view.findViewById(R.id.tvDateTrip);
            tvTimeTrip = (TextView) view.findViewById(R.id.tvTimeTrip);
        }

        /**
         * Appends the client name currently shown, in quotes, to the default description.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + tvClientName.getText() + "'";
        }
    }

}
