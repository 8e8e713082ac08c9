/*
 * Binds a map of order requests, keyed by string, to RecyclerView rows. Each row holds both a
 * delivery layout and a grocery layout, and bind shows one of them according to the order's key.
 * The constructor fixes row order by copying the map's keys into an array, and every bind looks up
 * its order through that array by position. Delivery rows show route labels, date, time, a vehicle
 * icon and the total. Grocery rows show joined product names, one image, status, payment text,
 * date and time. Each bind also starts an asynchronous profile load that may later fill a delivery
 * row's client name.
 */
package com.fentevik.soko.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class OrdersRecyclerViewAdapter extends RecyclerView.Adapter<OrdersRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "OrdersRecyclerViewAdapter";
    /**
     * Source of the rows: read by position through mKeys, and read again for the item count.
     */
    private HashMap<String,OrderRequest> deliveryRequestHashMap;
    private Context context;
    /**
     * Assigned in onCreateViewHolder each time a holder is inflated, not in the constructor.
     */
    private NavController navController;
    /**
     * Key snapshot taken at construction, where index i is row i. getItemCount reads the live
     * map's size, so positions and count agree only while the map keeps the key set it had when
     * the adapter was built.
     */
    private String mKeys[];

    /**
     * Row order follows the map's key iteration order at this moment; for a HashMap that order is
     * neither sorted nor insertion order.
     */
    public OrdersRecyclerViewAdapter(Context context, HashMap<String,OrderRequest> deliveryRequestHashMap) {
        this.context = context;
        this.deliveryRequestHashMap=deliveryRequestHashMap;
        this.mKeys = deliveryRequestHashMap.keySet().toArray(new String[deliveryRequestHashMap.size()]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.order_recycler_item, parent, false);
       // Needs context to be an Activity whose layout holds nav_host_fragment; with any other
       // Context the cast throws at the first inflated row.
       navController = Navigation.findNavController((Activity) context, R.id.nav_host_fragment);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return deliveryRequestHashMap.size();
    }

    /**
     * Holds the views of both row layouts at once: deliveryLayout with its trip fields and
     * orderItem with the grocery fields. There are two separate day/date/time sets, the tv* views
     * for deliveries and the textView* views for groceries.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public final View mView;
        ImageView itemImage;
        View deliveryLayout;
        TextView itemName, paymentData, time,status,paymentMethod,tripDeparture,tvTripDestination,tvTotalAmount,tvDayOfWeek,tvTimeTrip,tvDateTrip;
        TextView textViewDayOfWeek,textViewDateTrip,textViewTimeTrip,tvClientName;
        ImageView ivDeliverySystem;
        LinearLayout orderItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            itemImage=(ImageView)mView.findViewById(R.id.itemImage);
            itemName=(TextView)mView.findViewById(R.id.itemName);
            paymentData=(TextView)mView.findViewById(R.id.paymentData);
            time=(TextView)mView.findViewById(R.id.time);
            status=(TextView)mView.findViewById(R.id.status);

            paymentMethod=(TextView)mView.findViewById(R.id.paymentMethod);
            orderItem=(LinearLayout)mView.findViewById(R.id.orderItem);

            deliveryLayout= mView.findViewById(R.id.deliveryLayout);

            ivDeliverySystem=(ImageView)mView.findViewById(R.id.ivDeliverySystem);
            tvClientName=(TextView)mView.findViewById(R.id.tvClientName);

            tripDeparture=(TextView)mView.findViewById(R.id.tripDeparture);
            tvTripDestination=(TextView)mView.findViewById(R.id.tvTripDestination);
            tvTotalAmount=(TextView)mView.findViewById(R.id.tvTotalAmount);

            tvDayOfWeek=(TextView)mView.findViewById(R.id.tvDayOfWeek);
            tvDateTrip=(TextView)mView.findViewById(R.id.tvDateTrip);
            tvTimeTrip=(TextView)mView.findViewById(R.id.tvTimeTrip);

            textViewDayOfWeek=(TextView)mView.findViewById(R.id.textViewDayOfWeek);
            textViewDateTrip=(TextView)mView.findViewById(R.id.textViewDateTrip);
            textViewTimeTrip=(TextView)mView.findViewById(R.id.textViewTimeTrip);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + itemName.getText() + "'";
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position indexes the key snapshot, not the map, so a key removed from the map since
        // construction yields null here and the next line throws.
        final OrderRequest orderRequest=deliveryRequestHashMap.get(mKeys[position]);
        final String id=orderRequest.id;
        String userID=orderRequest.userID;
        long creationDateTimeMillis=orderRequest.creationDateTimeMillis;

        // Profile loading is asynchronous and answers later. Only the client name of a DELIVERY
        // row depends on it. Failures leave the name unchanged, and so does an answer that comes
        // when the row shows another order (its tag).
        holder.mView.setTag(orderRequest);
        Profile.LoadUserProfile( userID , new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean fromCache) {
                // The check compares references, so only the very OrderRequest instance bound here
                // counts; username is the only profile field used.
                if(orderRequest.key.equals("DELIVERY") && holder.mView.getTag() == orderRequest)
                    holder.tvClientName.setText(profile.username);
            }

            @Override
            public void onProfileFail(String error, boolean fromCache) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> transactions) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> transactions) {

            }

            @Override
            public void onContactDeleted(Profile profileID, String error) {

            }
        });

        // Keys other than DELIVERY and GROCERY match neither branch, so this bind sets neither
        // layout's visibility nor any field.
        if(orderRequest.key.equals("DELIVERY")){
            holder.deliveryLayout.setVisibility(View.VISIBLE);
            holder.orderItem.setVisibility(View.GONE);

            holder.tripDeparture.setText(orderRequest.departurePosition.label);
            holder.tvTripDestination.setText(orderRequest.destinationPosition.label);

            // Both formatters use the default locale and time zone; HH is the 24-hour clock, so a
            // quarter past two in the afternoon shows as 14:15.
            @SuppressLint("SimpleDateFormat") DateFormat time=new SimpleDateFormat("HH:mm");
            @SuppressLint("SimpleDateFormat") DateFormat date=new SimpleDateFormat("dd MMM, yyyy");
            Date d= new Date(creationDateTimeMillis);

            String dateText=date.format(d);
            String timeText=time.format(d);

            holder.tvDateTrip.setText(dateText);
            holder.tvTimeTrip.setText(timeText);
            // getDay gives the weekday in local time, the same zone the formatters use, so day,
            // date and time agree with each other.
            holder.tvDayOfWeek.setText(dayString(d.getDay()));

            // The try catches a null transportationOption; a value other than the three listed
            // leaves the icon the recycled row had before.
            try{
                if(orderRequest.transportationOption.equals("BIKE"))
                    holder.ivDeliverySystem.setImageResource(R.mipmap.bike);
                else
                if(orderRequest.transportationOption.equals("TRACK"))
                    holder.ivDeliverySystem.setImageResource(R.mipmap.track);
                else
                if( orderRequest.transportationOption.equals("MINI_TRACK"))
                    holder.ivDeliverySystem.setImageResource(R.mipmap.mini_track);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Currency and amount are joined with a space, e.g. USD and 250 give USD 250.
            holder.tvTotalAmount.setText(orderRequest.currency+" "+orderRequest.totalAmount);

        }
        else
        if(orderRequest.key.equals("GROCERY")) {
            holder.deliveryLayout.setVisibility(View.GONE);
            holder.orderItem.setVisibility(View.VISIBLE);
            try{
                StringBuilder names=new StringBuilder();
                String imageUrl="";
                int count=0;
                // Joins labels in the map's iteration order: every label but the last gets a
                // trailing comma and space, and the last is prefixed by " and ". Three products A,
                // B, C give "A, B,  and C" (two spaces before "and"), two give "A,  and B", one
                // gives "A", and an empty map gives an empty name.
                for (String productID:orderRequest.productHashMap.keySet()) {
                    ++count;
                    Product product=orderRequest.productHashMap.get(productID);
                    if(orderRequest.productHashMap.size() == count && orderRequest.productHashMap.size()>1){
                        names.append(" and ").append(product.label);
                    }
                    else
                    if(orderRequest.productHashMap.size()>1){
                        names.append(product.label).append(", ");
                    }
                    else
                        names.append(product.label);

                    // Overwritten on each pass, so the image shown is the last iterated product's;
                    // with no products it stays empty.
                    imageUrl=product.imageURL;
                }

                String paymentData;

                String productName=names.toString();

                // A failure in here, such as a null paymentMethod, skips the remaining text
                // setters but not the date fields below. A failure in the loop above skips
                // everything down to the outer catch.
                try{
                    if(orderRequest.paymentMethod.equals("On Delivery")){
                        // Both arms build the same text: currency directly followed by amount with
                        // no space, e.g. USD and 250 give USD250.
                        paymentData=orderRequest.currency+orderRequest.totalAmount;
                    }
                    else{
                        paymentData=orderRequest.currency+orderRequest.totalAmount;
                    }

                    Constants.DisplayImage(context,imageUrl,holder.itemImage);
                    holder.itemName.setText(productName);
                    holder.status.setText(orderRequest.status);
                    holder.paymentMethod.setText("Payment "+ orderRequest.paymentMethod );
                    holder.paymentData.setText(paymentData);
                }catch (Exception e){
                    e.printStackTrace();
                }

                DateFormat time=new SimpleDateFormat("HH:mm");
                DateFormat date=new SimpleDateFormat("dd MMM, yyyy");
                Date d= new Date(creationDateTimeMillis);

                String dateText=date.format(d);
                String timeText=time.format(d);

                holder.textViewTimeTrip.setText(timeText);
                holder.textViewDateTrip.setText(dateText);
                holder.textViewDayOfWeek.setText(dayString(d.getDay()));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Date.getDay() returns 0 for Sunday through 6 for Saturday
    private String dayString(int dayWeek){
        // Stays null for any input outside 0 to 7, and the row then receives that null; 7 maps to
        // SUN alongside 0.
        String day=null;
        switch (dayWeek){
            case 1:
                day="MON";
                break;
            case 2:
                day="TUE";
                break;
            case 3:
                day="WED";
                break;
            case 4:
                day="THU";
                break;
            case 5:
                day="FRI";
                break;
            case 6:
                day="SAT";
                break;
            case 0:
            case 7:
                day="SUN";
                break;
        }
        return day;
    }
}
