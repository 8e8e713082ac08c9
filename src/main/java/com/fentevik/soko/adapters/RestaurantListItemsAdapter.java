/*
 * Shows a restaurant's menu products from a map, one row per product, in the key order captured at
 * construction. Each row shows label, description, price, category ID, an image and an optional
 * discount price, with prices prefixed by the currency from the Settings passed in. Tapping a row
 * navigates through the caller's NavController to more_products, passing the product ID and
 * Product.KeyTableParents. All rows share one view type, so bind casts each holder to
 * MyViewHolder.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solrino.modules.Product;
import com.solrino.modules.Settings;
import com.fentevik.soko.R;

import java.util.HashMap;

public class RestaurantListItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Public and replaced by the constructor's map. getItemCount reads its size live, while mKeys
     * is fixed at construction, so keys added later get no row position of their own.
     */
    public HashMap<String, Product> productMenusHashMap = new HashMap<>();
    NavController navController;
    Settings settings;
    private String[] mKeys;

    public RestaurantListItemsAdapter(Context context, HashMap<String,Product> productMenusHashMap, NavController navController, Settings settings) {
        this.context=context;
        this.settings=settings;
        this.productMenusHashMap =productMenusHashMap;
        this.navController =navController;
        this.mKeys = productMenusHashMap.keySet().toArray(new String[this.productMenusHashMap.size()]);
    }
    /**
     * Returns null when the key at location has been removed from the map since construction;
     * callers cast the result to Product.
     */
    public Object getItem(int location) {
        return productMenusHashMap.get(mKeys[location]);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvMenuLabel,tvMenuDescription,tvMenuPrice,tvMenuCalories,tvSoldOut,discountedPrice;
        LinearLayout discountedPriceLinearLayout;
        ImageView ivMenuIcon;
        CoordinatorLayout layoutRestaurantMenuItem;

        public final View mView;
        public MyViewHolder(View itemView) {
            super(itemView);
            this.mView=itemView;
            tvMenuLabel=(TextView)mView.findViewById(R.id.tvMenuLabel);
            tvMenuDescription=(TextView)mView.findViewById(R.id.tvMenuDescription);
            tvMenuPrice=(TextView)mView.findViewById(R.id.tvMenuPrice);
            tvSoldOut=(TextView)mView.findViewById(R.id.tvSoldOut);

            discountedPriceLinearLayout=(LinearLayout)mView.findViewById(R.id.discountedPriceLinearLayout);
            discountedPrice =(TextView)mView.findViewById(R.id.discountedPrice);

            tvMenuCalories=(TextView)mView.findViewById(R.id.tvMenuCalories);
            ivMenuIcon=(ImageView)mView.findViewById(R.id.ivMenuIcon);
            layoutRestaurantMenuItem=(CoordinatorLayout)mView.findViewById(R.id.layoutRestaurantMenuItem);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvMenuLabel.getText() + "'";
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.restaurant_menu_item_list_item, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
         // The cast cannot fail as long as onCreateViewHolder creates nothing but MyViewHolder.
         MyViewHolder menuHolder = (MyViewHolder) holder;
        final Product menuItem = (Product) getItem(position);

        menuHolder.tvMenuLabel.setText(menuItem.label);
        menuHolder.tvMenuDescription.setText(menuItem.description);

        // A price is shown only for a product with finalPurpose set and a price above zero, e.g.
        // USD and 12 give USD 12. Anything else, including a zero price, shows ". . .".
        String price="";
        if(menuItem.finalPurpose && menuItem.price > 0 )
            price=settings.currency +" "+menuItem.price;

        else
            price=". . .";


        menuHolder.tvMenuPrice.setText(price);
        // The calories view receives the product's categoryID, turned into a string by
        // concatenation with an empty string.
        menuHolder.tvMenuCalories.setText(""+menuItem.categoryID);

        // With a discount, the regular price is bolded and struck through, and the discount price
        // appears beside it with the same currency prefix. Without one, a recycled row goes back to
        // a plain price and no discount price.
        if(menuItem.discount){
            // This branch does not check finalPurpose or price, so a discounted product with price
            // 0 shows a bold, struck-through ". . ." next to its discount price.
            menuHolder.tvMenuPrice.setTypeface(null, Typeface.BOLD);
            // OR adds only the strike-through bit, and the else branch clears only that bit with
            // AND NOT, keeping the view's other paint flags as they were.
            menuHolder.tvMenuPrice.setPaintFlags(menuHolder.tvMenuPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            String discountedPrice=settings.currency +" "+menuItem.discountPrice;
            menuHolder.discountedPriceLinearLayout.setVisibility(View.VISIBLE);
            menuHolder.discountedPrice.setText(discountedPrice);
       }
        else{
            menuHolder.tvMenuPrice.setTypeface(null, Typeface.NORMAL);
            menuHolder.tvMenuPrice.setPaintFlags(menuHolder.tvMenuPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            menuHolder.discountedPriceLinearLayout.setVisibility(View.GONE);
        }
        // Glide shows the no_image placeholder until the image loads. Loading into the same
        // ImageView replaces any request a recycled row still had pending.
        Glide.with(context).load(menuItem.imageURL).apply(new RequestOptions().placeholder(R.mipmap.no_image).centerCrop().dontAnimate().dontTransform()).into(menuHolder.ivMenuIcon);
        // A new listener is attached on every bind and captures this row's product, so a recycled
        // row navigates with its current product, not the one it showed before.
        menuHolder.layoutRestaurantMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putString("productID", menuItem.id);
                bundle.putString("category", Product.KeyTableParents);
                navController.navigate(R.id.more_products,bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return productMenusHashMap.size();
    }
}
