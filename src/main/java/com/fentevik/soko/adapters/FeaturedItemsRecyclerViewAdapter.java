/*
 * Shows a list of products as RecyclerView rows with image, name, price, description and category.
 * onCreateViewHolder inflates a row, and MyViewHolder looks up its child views once.
 * onBindViewHolder then fills those views from the product that getItem returns, taking the
 * currency prefix from the shared Settings. The price text, its typeface and strike-through, and
 * the visibility of the discount row are all set on every bind, so no styling from an earlier
 * product stays on a reused row.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrino.modules.Product;
import com.solrino.modules.Settings;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.util.ArrayList;

public class FeaturedItemsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list is kept as passed, not copied. Item count and positions are read from it live, so
     * any change to it must be followed by a notify call on this adapter before the rows show it.
     */
    ArrayList<Product> popularProductArrayList;
    Settings settings;


    public FeaturedItemsRecyclerViewAdapter(Context mContext, ArrayList<Product> popularProductArrayList, Settings settings) {
        this.context = mContext;
        this.settings = settings;
        this.popularProductArrayList = popularProductArrayList;
    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is still passed so the layout params of the row root are resolved.
        View view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.restaurant_menu_item_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Any exception in a bind is printed, and the steps after it are skipped for that row
        // only.
        try {
            final MyViewHolder viewHolder = (MyViewHolder) holder;
            final Product product=(Product) getItem(position);
            Constants.DisplayImage(context, product.imageURL, viewHolder.ivMenuIcon);
            // Together these four calls give a one-line label that scrolls sideways without end (a
            // limit of -1). TextView only runs a marquee while the view is selected.
            viewHolder.tvMenuLabel.setHorizontallyScrolling(true);
            viewHolder.tvMenuLabel.setLines(1);
            viewHolder.tvMenuLabel.setMarqueeRepeatLimit(-1);
            viewHolder.tvMenuLabel.setSelected(true);

            // The placeholder stays unless the product has finalPurpose set and a price above
            // zero. For example, a price of 0 keeps ". . .", and a price of 250 gives the
            // currency, a space, then 250.
            String price = ". . .";

            if (product.finalPurpose) {
                if (product.price > 0) {
                    price = settings.currency +" " +product.price;
                }
            }
            viewHolder.tvMenuPrice.setText(price);

            // For discounted products the regular price is bolded and struck through, and the
            // discountPrice row is made visible beside it. Other products get a plain price and no
            // discount row, whatever the recycled row showed.
            if (product.discount) {
                viewHolder.tvMenuPrice.setTypeface(null, Typeface.BOLD);
                // The OR adds the strike-through flag and keeps every other paint flag. The else
                // branch masks out only that same flag.
                viewHolder.tvMenuPrice.setPaintFlags(viewHolder.tvMenuPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // The discount price is shown as it is, without the finalPurpose or positive-price
                // check that the regular price gets.
                String discountPrice = settings.currency+" " + product.discountPrice;
                viewHolder.discountedPriceLinearLayout.setVisibility(View.VISIBLE);
                viewHolder.discountedPrice.setText(discountPrice);
            } else {
                viewHolder.tvMenuPrice.setTypeface(null, Typeface.NORMAL);
                viewHolder.tvMenuPrice.setPaintFlags(viewHolder.tvMenuPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.discountedPriceLinearLayout.setVisibility(View.GONE);
            }

            viewHolder.tvMenuLabel.setText(product.label);

            viewHolder.tvMenuDescription.setText(product.description);

            // The category ID is written into the view that the holder looks up as tvMenuCalories.
            viewHolder.category.setText(product.categoryID);




        } catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Returns Object, so callers cast it back to Product. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return popularProductArrayList.get(position);
    }

    @Override
    public int getItemCount() {
        return popularProductArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so an item's ID changes when it moves in the list.
        return position;
    }




    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        ImageView ivMenuIcon;
        TextView tvMenuPrice, tvMenuDescription, tvMenuLabel, category, discountedPrice;
        RelativeLayout gridItem;



        LinearLayout discountedPriceLinearLayout;


        public MyViewHolder(View view) {
            super(view);

            this.mView = view;

            this.ivMenuIcon = (ImageView) view.findViewById(R.id.ivMenuIcon);
            this.tvMenuPrice = (TextView) view.findViewById(R.id.tvMenuPrice);
            this.gridItem =  (RelativeLayout)view.findViewById(R.id.gridItem);
            this.discountedPriceLinearLayout =  (LinearLayout)view.findViewById(R.id.discountedPriceLinearLayout);
            this.discountedPrice = (TextView) view.findViewById(R.id.discountedPrice);

            this.tvMenuDescription = (TextView) view.findViewById(R.id.tvMenuDescription);

            this.tvMenuLabel = (TextView) view.findViewById(R.id.tvMenuLabel);
            // The category field is bound to the layout view tvMenuCalories.
            this.category = (TextView) view.findViewById(R.id.tvMenuCalories);

        }



        @Override
        public String toString() {
            // Adds the label text so the holder can be told apart in logs.
            return super.toString() + " '" + this.tvMenuLabel.getText() + "'";
        }
    }
}
