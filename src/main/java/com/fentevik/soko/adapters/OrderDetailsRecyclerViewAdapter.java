/*
 * Lists the products of one order as RecyclerView rows with image, name, quantity, price in the
 * order's currency, description and publish date. The constructor fixes the row order by
 * snapshotting the cart map's keys into mKeys. onBindViewHolder resolves each position through
 * that snapshot. The NavController is looked up in onCreateViewHolder and shared by all rows.
 * Tapping a row opens item_details with the product in a Bundle, except when isDeliveryGuy is set.
 */
package com.fentevik.soko.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class OrderDetailsRecyclerViewAdapter extends RecyclerView.Adapter<OrderDetailsRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private HashMap<String, Product> cartHashMap;
    private NavController navController;
    private String[] mKeys;
    boolean isDeliveryGuy = false;
    OrderRequest orderRequest;

    /**
     * cartHashMap must not be null. Its keys are captured once, while getItemCount reads its size
     * live, so the map must stay unchanged while this adapter is in use.
     */
    public OrderDetailsRecyclerViewAdapter(Context context, HashMap<String, Product> cartHashMap, boolean isDeliveryGuy, OrderRequest orderRequest) {
        this.context = context;
        this.cartHashMap = cartHashMap;
        this.isDeliveryGuy = isDeliveryGuy;
        this.orderRequest = orderRequest;
        mKeys = cartHashMap.keySet().toArray(new String[cartHashMap.size()]);


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.complete_order_list_item, parent, false);
        // The context must be an Activity that hosts nav_host_fragment, or the cast or the lookup
        // fails. The lookup runs when each row is created, so it is always set before any click
        // can happen.
        navController = Navigation.findNavController((Activity) context, R.id.nav_host_fragment);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cartHashMap.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The position picks a key from the snapshot, and the key picks the cart product.
        final Product product = cartHashMap.get(mKeys[position]);
        final String id = product.id;
        final String publisherID = product.publisherID;
        String image = product.imageURL;
        long publishTimeMillis = product.publishTimeMillis;
        String title = product.label;
        // The product description fills the row's description line.
        String status = product.description;


        Constants.DisplayImage(context,image, holder.item_image);
        holder.itemName.setText(title);

        // For example, an orderQuantity of 3 shows "3 Item(s)".
        holder.count.setText(product.orderQuantity+" Item(s)");

        // Only one price is shown: the discount price replaces the regular one. The currency comes
        // from the order, not from app settings.
        if (product.discount) {

            String productPrice = orderRequest.currency+" " + product.discountPrice;
            holder.itemPrice.setText(productPrice);

        } else {

            String productPrice = orderRequest.currency+" " + product.price;
            holder.itemPrice.setText(productPrice);
        }

        holder.itemDescription.setText(status);
        Date date = new Date(publishTimeMillis);
        // A new formatter is created per bind, using the default locale and time zone. The pattern
        // gives a four-digit year, then month and day, separated by slashes.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = formatter.format(date);
        holder.itemDate.setText(dateString);


        // The listener is replaced on every bind and captures this bind's product, so a reused row
        // opens the product it now shows.
        holder.contralBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isDeliveryGuy) {
                    Bundle bundle = new Bundle();
                    // The product is passed under the key "product". putSerializable requires
                    // Product to be Serializable.
                    bundle.putSerializable("product", product);
                    navController.navigate(R.id.item_details, bundle);
                }

            }
        });


    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        TextView itemName, itemDescription, itemDate, itemPrice, count;
        ImageView item_image, remove, subtractCount, addCount;
        LinearLayout contralBox;


        /**
         * Looks up each child view once for the whole life of the inflated row.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            item_image = (ImageView) view.findViewById(R.id.item_image);
            itemName = (TextView) view.findViewById(R.id.itemName);
            itemDescription = (TextView) view.findViewById(R.id.itemDescription);
            itemDate = (TextView) view.findViewById(R.id.itemDate);
            itemPrice = (TextView) view.findViewById(R.id.itemPrice);
            count = (TextView) view.findViewById(R.id.count);
            remove = (ImageView) view.findViewById(R.id.remove);
            subtractCount = (ImageView) view.findViewById(R.id.subtractCount);
            addCount = (ImageView) view.findViewById(R.id.addCount);
            contralBox = (LinearLayout) view.findViewById(R.id.contralBox);


        }

        @Override
        public String toString() {
            // Adds the item name so the holder can be told apart in logs.
            return super.toString() + " '" + itemName.getText() + "'";
        }
    }
}
