/*
 * Fills category cards from a list of Product objects, one per position. Each card comes from the
 * categories_recycler_item layout; its ViewHolder looks up the image, title, description and date
 * views once, and onBindViewHolder copies imageURL, label, description and publishTimeMillis into
 * them. The adapter keeps a reference to the passed list, and the item count follows that list's
 * current size.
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

public class CategoriesRecyclerViewAdapter extends RecyclerView.Adapter<CategoriesRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Product> categoryArrayList;




    public CategoriesRecyclerViewAdapter(Context context, ArrayList<Product> cats) {
        this.context = context;
           // Callers must pass a list, possibly empty, because getItemCount calls size on it.
           this.categoryArrayList = cats;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.categories_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return categoryArrayList.size();

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Product product = categoryArrayList.get(position);
        String $imageURL = product.imageURL;
        long $publishTimeMillis = product.publishTimeMillis;
        String $title = product.label;
        String $description = product.description;

        Constants.DisplayImage(context,$imageURL,holder.category_avatar );

        holder.category_title.setText($title);

        holder.category_description.setText($description);

        // A new formatter is built on each bind; the pattern gives a zero-padded year, month and
        // day in the default time zone, e.g. millis 0 shows as 1970/01/01 under UTC.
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
         * Resolves the card's child views once, so binding does not search the view tree again.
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
            // Used in debugging output; includes the title currently shown.
            return super.toString() + " '" + category_title.getText() + "'";
        }
    }

}
