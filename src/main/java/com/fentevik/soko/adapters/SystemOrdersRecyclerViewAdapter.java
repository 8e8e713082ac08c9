/*
 * Shows a list of orders in a RecyclerView, each row built from one OrderRequest held in a map
 * keyed by string. The constructor captures the map's keys into an array, and each bind turns a
 * row position into a key and then into an order. A bind picks one of two blocks in the same row
 * by the order's key. DELIVERY shows departure, destination, date, transport icon and total;
 * GROCERY shows product titles, image, status, payment and date. For delivery rows the client name
 * comes later from an asynchronous profile load and is applied only if the row still holds that
 * order.
 */
package com.fentevik.soko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.solrino.modules.OrderRequest;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SystemOrdersRecyclerViewAdapter extends RecyclerView.Adapter<SystemOrdersRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "SystemOrdersRecyclerViewAdapter";
    /**
     * The map instance passed in is kept, so getItemCount follows its current size.
     */
    private HashMap<String, OrderRequest> deliveryRequestHashMap = new HashMap<>();
    /**
     * Keys in the map's iteration order at construction; position n binds the order under
     * mKeys[n], so this array and the map must hold the same keys.
     */
    private String[] mKeys;
    private Context context;
    private NavController navController;


    public SystemOrdersRecyclerViewAdapter(Context context, HashMap<String, OrderRequest> deliveryRequestHashMap) {
        this.context = context;
        this.deliveryRequestHashMap = deliveryRequestHashMap;
        // Captured once, so keys added to or removed from the map afterwards are not in this
        // array.
        mKeys = deliveryRequestHashMap.keySet().toArray(new String[deliveryRequestHashMap.size()]);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.order_recycler_item, parent, false);
        // The cast requires the context to be an Activity, and the controller is looked up from
        // its nav_host_fragment each time a new holder is created.
        navController = Navigation.findNavController((Activity) context, R.id.nav_host_fragment);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return deliveryRequestHashMap.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The position selects a key from the captured array, and that key selects the order in
        // the map.
        final OrderRequest orderRequest = deliveryRequestHashMap.get(mKeys[position]);
        final String deliveryId = orderRequest.id;
        final String deliveryUserID = orderRequest.userID;
        final long deliveryDate = orderRequest.creationDateTimeMillis;


        // The profile arrives asynchronously on each bind. Only DELIVERY orders show the client
        // name, and a failed load leaves the name field untouched, as does an answer that comes
        // when the row shows another order (its tag).
        holder.mView.setTag(orderRequest);
        Profile.LoadUserProfile(deliveryUserID, new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean isThisUser) {
                // Identity check against the tag set just before the load, so a recycled row that
                // now shows another order ignores this answer.
                if (orderRequest.key.equals("DELIVERY") && holder.mView.getTag() == orderRequest) {
                    holder.tvClientName.setText(profile.username);
                }
            }

            @Override
            public void onProfileFail(String msg, boolean isThisUser) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profileList) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profileHashMap) {

            }

            @Override
            public void onContactDeleted(Profile profile, String myUserID) {

            }
        });

        // A key other than DELIVERY or GROCERY matches neither branch, so the row keeps whatever
        // visibility and text an earlier bind left on it.
        if (orderRequest.key.equals("DELIVERY")) {
            holder.deliveryLayout.setVisibility(View.VISIBLE);
            holder.orderItem.setVisibility(View.GONE);


            holder.tripDeparture.setText(orderRequest.departurePosition.label);
            holder.tvTripDestination.setText(orderRequest.destinationPosition.label);

            // Both formats use the device's default locale and time zone; HH gives a 24-hour clock
            // and MMM an abbreviated month name.
            DateFormat local_time_format = new SimpleDateFormat("HH:mm");
            DateFormat dateStandardFormat = new SimpleDateFormat("dd MMM, yyyy");

            Date date = new Date(deliveryDate);
            String dateText = dateStandardFormat.format(date);
            String timeText = local_time_format.format(date);

            holder.tvDateTrip.setText(dateText);
            holder.tvTimeTrip.setText(timeText);

            // date.getDay is deprecated
            holder.tvDayOfWeek.setText(dayString(date.getDay()));

            // An unrecognised option leaves the icon from the previous bind in place; a null
            // option throws inside the try and is only printed.
            try {
                if (orderRequest.transportationOption.equals("BIKE"))
                    holder.ivDeliverySystem.setImageResource(R.mipmap.bike);
                else if (orderRequest.transportationOption.equals("TRACK"))
                    holder.ivDeliverySystem.setImageResource(R.mipmap.track);
                else if (orderRequest.transportationOption.equals("MINI_TRACK"))
                    holder.ivDeliverySystem.setImageResource(R.mipmap.mini_track);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Currency and total are joined with a space here, unlike the grocery price below.
            holder.tvTotalAmount.setText(orderRequest.currency + " " + orderRequest.totalAmount);

        } else if (orderRequest.key.equals("GROCERY")) {
            // GROCERY shows the item block and hides the trip layout.
            holder.deliveryLayout.setVisibility(View.GONE);
            holder.orderItem.setVisibility(View.VISIBLE);
            // Any exception in this block ends the grocery bind, so the date fields below keep
            // what an earlier bind left.
            try {
                StringBuilder textBuilder = new StringBuilder();
                int productCount = 0;
                String imageUrl = "";
                // Joins labels in the map's iteration order: the last of several gets a leading "
                // and ", the others a trailing ", ". Labels A, B, C give "A, B,  and C"; a single
                // product gives just its label; an empty map leaves the title empty.
                for (String id : orderRequest.productHashMap.keySet()) {
                    productCount++;
                    Product product = orderRequest.productHashMap.get(id);
                    if (orderRequest.productHashMap.size() == productCount && orderRequest.productHashMap.size() > 1) {
                        textBuilder.append(" and ").append(product.label);
                    } else if (orderRequest.productHashMap.size() > 1) {
                        textBuilder.append(product.label).append(", ");
                    } else {
                        textBuilder.append(product.label);
                    }
                    // Overwritten on each pass, so the row image is the last iterated product's.
                    imageUrl = product.imageURL;
                }


                String orderTitle = textBuilder.toString();
                // A failure here skips the remaining text updates, but the date lines after this
                // try still run.
                try {
                    // Currency and amount are concatenated with no space between them.
                    String orderPrice = (orderRequest.paymentMethod.equals("On Delivery") ? orderRequest.currency + orderRequest.totalAmount : orderRequest.currency + orderRequest.totalAmount);

                    Constants.DisplayImage(context, imageUrl, holder.itemImage);
                    holder.itemName.setText(orderTitle);
                    holder.status.setText(orderRequest.status);
                    holder.paymentMethod.setText("Payment " + orderRequest.paymentMethod);
                    holder.paymentData.setText(orderPrice);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                DateFormat local_time_format = new SimpleDateFormat("HH:mm");
                DateFormat dateStandardFormat = new SimpleDateFormat("dd MMM, yyyy");

                Date date = new Date(deliveryDate);
                String dateText = dateStandardFormat.format(date);
                String timeText = local_time_format.format(date);

                holder.textViewTimeTrip.setText(timeText);
                holder.textViewDateTrip.setText(dateText);

                // date.getDay is crudely deprecated
                holder.textViewDayOfWeek.setText(dayString(date.getDay()));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // Date.getDay() counts from 0 (Sunday) to 6 (Saturday)
    private String dayString(int day) {
        // Stays null for any value outside 0 to 6, a range Date.getDay always stays within.
        String date = null;
        switch (day) {
            case 1:
                date = "MON";
                break;
            case 2:
                date = "TUE";
                break;
            case 3:
                date = "WED";
                break;
            case 4:
                date = "THU";
                break;
            case 5:
                date = "FRI";
                break;
            case 6:
                date = "SAT";
                break;
            case 0:
                date = "SUN";
                break;
        }
        return date;
    }

    /**
     * Holds the views of both the delivery and the grocery block of one row layout, each looked up
     * once here; the bind decides which block is visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        TextView time;
        View deliveryLayout;
        TextView tripDeparture;
        TextView tvDateTrip;
        TextView tvTripDestination;
        TextView tvClientName;
        TextView tvDayOfWeek;
        TextView tvTimeTrip;
        ImageView ivDeliverySystem;
        TextView tvTotalAmount;

        ImageView itemImage;
        TextView itemName;
        TextView status;
        TextView paymentMethod;
        TextView paymentData;
        TextView textViewDayOfWeek;
        TextView textViewDateTrip;
        TextView textViewTimeTrip;
        LinearLayout orderItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            this.itemName = (TextView) view.findViewById(R.id.itemName);
            this.paymentData = (TextView) view.findViewById(R.id.paymentData);
            this.time = (TextView) view.findViewById(R.id.time);
            this.status = (TextView) view.findViewById(R.id.status);
            this.paymentMethod = (TextView) view.findViewById(R.id.paymentMethod);
            this.orderItem = (LinearLayout) view.findViewById(R.id.orderItem);

            this.deliveryLayout = view.findViewById(R.id.deliveryLayout);
            this.ivDeliverySystem = (ImageView) view.findViewById(R.id.ivDeliverySystem);
            this.tvClientName = (TextView) view.findViewById(R.id.tvClientName);
            this.tripDeparture = (TextView) view.findViewById(R.id.tripDeparture);
            this.tvTripDestination = (TextView) view.findViewById(R.id.tvTripDestination);
            this.tvTotalAmount = (TextView) view.findViewById(R.id.tvTotalAmount);

            this.tvDayOfWeek = (TextView) view.findViewById(R.id.tvDayOfWeek);
            this.tvDateTrip = (TextView) view.findViewById(R.id.tvDateTrip);
            this.tvTimeTrip = (TextView) view.findViewById(R.id.tvTimeTrip);

            this.textViewDayOfWeek = (TextView) view.findViewById(R.id.textViewDayOfWeek);
            this.textViewDateTrip = (TextView) view.findViewById(R.id.textViewDateTrip);
            this.textViewTimeTrip = (TextView) view.findViewById(R.id.textViewTimeTrip);

        }

        @Override
        public String toString() {
            // Appends the grocery title text to the default holder description.
            return super.toString() + " '" + itemName.getText() + "'";
        }
    }
}
