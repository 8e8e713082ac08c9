/*
 * Feeds a grid with featured products from a list, inflating a new cell for each position and
 * filling its image, scrolling label and price. Prices use the currency of the Settings given at
 * construction. A discounted product shows its normal price struck through beside the discount
 * price.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrino.modules.Product;
import com.solrino.modules.Settings;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.util.ArrayList;

public class FeaturedItemsGridAdapter extends BaseAdapter {
    private Context context;
    Settings mSettings;
    ArrayList<Product> popularProductArrayList;

    public FeaturedItemsGridAdapter(Context context, ArrayList<Product> popularProductArrayList,Settings settings) {
        this.context = context;
        this.mSettings = settings;
        this.popularProductArrayList =  popularProductArrayList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh cell, so the strike-through flag and discount visibility set
        // below never carry over from another product.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View meView = inflater.inflate(R.layout.custom_gridview, parent, false);
        Product product = (Product) getItem(position);
        ImageView imageView = (ImageView) meView.findViewById(R.id.item_image);
        Constants.DisplayImage(context, product.imageURL, imageView);
        TextView priceText = (TextView) meView.findViewById(R.id.price_text);
        TextView discountPriceText = (TextView) meView.findViewById(R.id.discount_price_text);
        RelativeLayout gridItem = (RelativeLayout) meView.findViewById(R.id.gridItem);
        TextView textView = (TextView) meView.findViewById(R.id.item_text);
        // Single-line, horizontally scrolling label; selecting it lets a marquee run without
        // focus, and a repeat limit of -1 repeats it without end.
        textView.setHorizontallyScrolling(true);
        textView.setLines(1);
        textView.setMarqueeRepeatLimit(-1);
        textView.setSelected(true);
        // Without finalPurpose the price reads "..."; a discount still strikes through that
        // placeholder and shows the discount price beside it.
        String totalAmountValue = product.finalPurpose ? mSettings.currency + " " + product.price : "...";
        priceText.setText(totalAmountValue);


        textView.setText(product.label);
        if (product.discount) {
            priceText.setTypeface(null, Typeface.BOLD);
            // OR-ing keeps the existing paint flags and adds strike-through.
            priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            String dicTotalAmountValue = mSettings.currency + " " + product.discountPrice;
            discountPriceText.setVisibility(View.VISIBLE);
            discountPriceText.setText(dicTotalAmountValue);
        }

        return meView;
    }

    @Override
    public int getCount() {
        return popularProductArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return popularProductArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item keeps its id only while the list order stays the same.
        return position;
    }
}
