/*
 * Binds a list of Product ads to cards built from the categories_recycler_item layout.
 * onCreateViewHolder inflates a card and its ViewHolder finds the image and three text views once;
 * onBindViewHolder then fills them from the Product at the given position: imageURL through
 * Constants.DisplayImage, then label, description and the publish date. The list given to the
 * constructor is held by reference, so the RecyclerView must be notified after it changes.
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

public class AdsRecyclerViewAdapter extends RecyclerView.Adapter<AdsRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Product> homeADsArrayList;




    public AdsRecyclerViewAdapter(Context context, ArrayList<Product> cats) {
        this.context = context;
        // getItemCount reads this list's size, so it must not be null.
        this.homeADsArrayList = cats;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.categories_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return homeADsArrayList.size();

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Product product = homeADsArrayList.get(position);
        String $imageURL = product.imageURL;
        long $publishTimeMillis = product.publishTimeMillis;
        String $title = product.label;
        String $description = product.description;

        Constants.DisplayImage(context,$imageURL,holder.category_avatar );

        holder.category_title.setText($title);

        holder.category_description.setText($description);

        // The yyyy/MM/dd pattern uses the default time zone, so the same millis can show a
        // different day in different zones; e.g. 0 gives 1970/01/01 in UTC.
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
         * Caches the child views of the inflated card; each id must exist in the layout, or its
         * field is left null.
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
            // Adds the card's title to the default text to tell holders apart in logs.
            return super.toString() + " '" + category_title.getText() + "'";
        }
    }

}
