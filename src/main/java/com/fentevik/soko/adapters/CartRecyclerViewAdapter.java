/*
 * Lists the cart's products with image, name, quantity, price, description and date, and lets the
 * user open a product, delete it or change its quantity. Cart entries come from a HashMap keyed by
 * String; the constructor snapshots its keys into mKeys so each adapter position maps to one
 * entry, in the map's iteration order. Clicks call static Product methods with the shared
 * CartListener, and the image click navigates to item details through a NavController found when
 * holders are created. When the quantity changes, the current count is read back from its
 * TextView.
 */
package com.fentevik.soko.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.solrino.modules.Product;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.CartListener;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CartRecyclerViewAdapter extends RecyclerView.Adapter<CartRecyclerViewAdapter.ViewHolder> {

    private Context context;

    private HashMap<String, Product> cartHashMap;

    private CartListener cartListener;



    private NavController navController;



    private String[] mKeys;

    Settings settings;




    /**
     * The key snapshot is taken once here while getItemCount reads the live map size, so entries
     * must not be added to or removed from the map while this adapter shows it.
     */
    public CartRecyclerViewAdapter(Context context, HashMap<String, Product> cats,CartListener cartListener,Settings settings) {
        this.context = context;
        this.cartHashMap = cats;
        this.cartListener = cartListener;
        this.settings = settings;

        // Snapshot of the keys so positions map to cart entries
        mKeys = cats.keySet().toArray(new String[cartHashMap.size()]);

    }

    @Override
    public CartRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cart_list_item, parent, false);
        // The context must be an Activity hosting nav_host_fragment, since it is cast and searched
        // here; the controller is stored on the adapter for the image click handler.
        navController = Navigation.findNavController((Activity) context,R.id.nav_host_fragment);
        return new CartRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return cartHashMap.size();

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final CartRecyclerViewAdapter.ViewHolder holder, int position) {

        final Product product = cartHashMap.get(mKeys[position]);
        String $imageURL = product.imageURL;
        long $publishTimeMillis = product.publishTimeMillis;
        String $title = product.label;
        String $description = product.description;

        Constants.DisplayImage(context,$imageURL,holder.item_image );

        holder.itemName.setText($title);
        holder.count.setText(product.orderQuantity+"");

        // Shows discountPrice when the discount flag is set and price otherwise, each after the
        // currency from settings and a space; e.g. currency USD and price 12 give USD 12.
        if (product.discount){
            holder.itemPrice.setText(settings.currency +" "+ product.discountPrice);
        }else {
            holder.itemPrice.setText(settings.currency +" "+ product.price);
        }

        holder.itemDescription.setText($description);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date($publishTimeMillis);
        String publishedDate = sdf.format(date);
        holder.itemDate.setText(publishedDate);
        // Listeners are set anew on every bind, so each one captures the product at the current
        // position.
        holder.delLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Product.DeleteProductFromCart(product,context,cartListener);


            }
        });

        holder.item_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("product",product);

                navController.navigate(R.id.item_details,bundle);

            }
        });
        holder.subtractCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The quantity is taken from the shown text, not from product.orderQuantity, and
                // cannot go below 1; e.g. 3 becomes 2 and is passed to AddOrderQuantity, while 1
                // is left unchanged.
                int newCount = Integer.parseInt(holder.count.getText().toString());
                if(newCount > 1){
                    newCount -= 1;
                    holder.count.setText(String.valueOf(newCount));
                    Product.AddOrderQuantity(product,newCount,cartListener);
                }
            }
        });

        holder.addCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int newCount = Integer.parseInt(holder.count.getText().toString());
                // No upper bound is applied here; e.g. a shown 4 becomes 5 before AddOrderQuantity
                // is called with it.
                newCount += 1;
                holder.count.setText(String.valueOf(newCount));
                Product.AddOrderQuantity(product,newCount,cartListener);


            }
        });










    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        ImageView item_image,subtractCount,addCount;
        TextView itemName,itemDescription,itemDate,itemPrice,count;

        /**
         * Tapping this layout deletes the row's product from the cart.
         */
        RelativeLayout delLayout;



        public ViewHolder(View view) {
            super(view);

            mView = view;
            item_image = view.findViewById(R.id.item_image);
            itemName = view.findViewById(R.id.itemName);
            itemDescription = view.findViewById(R.id.itemDescription);
            itemDate = view.findViewById(R.id.itemDate);
            itemPrice = view.findViewById(R.id.itemPrice);
            delLayout = view.findViewById(R.id.delLayout);
            subtractCount = view.findViewById(R.id.subtractCount);
            addCount = view.findViewById(R.id.addCount);
            count = view.findViewById(R.id.count);
            














        }

        @Override
        public String toString() {
            return super.toString() + " '" + itemName.getText() + "'";
        }
    }

}
