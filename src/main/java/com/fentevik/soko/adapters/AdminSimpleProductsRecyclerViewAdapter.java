/*
 * Shows a list of products as cards in the categories_recycler_item layout, each with an image,
 * label, description and publish date. RecyclerView calls onCreateViewHolder to inflate a card
 * whose ViewHolder looks up its views once, then onBindViewHolder for each position to copy one
 * Product's fields into those cached views. The adapter keeps the list passed in rather than a
 * copy, so changes to it appear only after the RecyclerView is notified.
 */
package com.fentevik.soko.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrino.modules.Product;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdminSimpleProductsRecyclerViewAdapter extends RecyclerView.Adapter<AdminSimpleProductsRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Product> productArrayList;




    public AdminSimpleProductsRecyclerViewAdapter(Context context, ArrayList<Product> cats) {
        this.context = context;
        // The list must be non-null, since getItemCount reads its size directly.
        this.productArrayList = cats;

    }

    @Override
    public AdminSimpleProductsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.categories_recycler_item, parent, false);
        return new AdminSimpleProductsRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return productArrayList.size();

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final AdminSimpleProductsRecyclerViewAdapter.ViewHolder holder, int position) {

        final Product product = productArrayList.get(position);
        String $imageURL = product.imageURL;
        long $publishTimeMillis = product.publishTimeMillis;
        String $title = product.label;
        String $description = product.description;

        Constants.DisplayImage(context,$imageURL,holder.category_avatar );

        holder.category_title.setText($title);

        holder.category_description.setText($description);

        // The date is formatted in the device's default time zone and locale; e.g. a
        // publishTimeMillis of 0 shows as 1970/01/01 on a device set to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date($publishTimeMillis);
        String publishedDate = sdf.format(date);
        holder.date_added.setText(publishedDate);








    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        ImageView category_avatar;
        TextView category_title,category_description,date_added;

        /**
         * Looks up the four child views once per inflated card, so each bind only sets their
         * content.
         */
        public ViewHolder(View view) {
            super(view);

            mView = view;
            category_avatar = view.findViewById(R.id.category_avatar);
            category_title = view.findViewById(R.id.category_title);
            category_description = view.findViewById(R.id.category_description);
            date_added = view.findViewById(R.id.date_added);




        }

        @Override
        public String toString() {
            // Appends the current title to the default description, for logging and debugging.
            return super.toString() + " '" + category_title.getText() + "'";
        }
    }

}
