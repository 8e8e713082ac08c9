/*
 * Pages through the products of a HashMap gallery in a ViewPager, one image per page, with a dot
 * indicator kept in step. The constructor turns a null map into an empty one and snapshots its
 * keys into mKeys, which maps each page position to a product. Page order is therefore the map's
 * iteration order, not the order in which entries were inserted. Dots are redrawn through
 * setPrimaryItem only when the current page changes.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.solrino.modules.Product;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.util.HashMap;

public class MyProductGalleryPagerAdapter extends PagerAdapter {

    Context context;
    private TextView[] dots;
    private LinearLayout dotsLayout;
    private int shownPage = -1;
    RelativeLayout slideBox;

    /**
     * The keys are captured once in the constructor, while getCount reads the map's size live. The
     * map must therefore not change after construction.
     */
    private String[] mKeys;
    LayoutInflater layoutInflater;

    HashMap<String, Product> productGallery;


    public MyProductGalleryPagerAdapter(Context context, HashMap<String, Product> productGallery,LinearLayout dotsLayout, RelativeLayout slideBox) {
        this.context = context;
        this.dotsLayout = dotsLayout;
        this.slideBox = slideBox;
        // A null gallery gives zero pages instead of failing in keySet below.
        if (productGallery == null) productGallery = new HashMap<>();
        mKeys = productGallery.keySet().toArray(new String[productGallery.size()]);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.productGallery = productGallery;
    }

    @Override
    public int getCount() {
        return productGallery.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Keys are the page views, and each must be a LinearLayout for this cast and the one in
        // destroyItem.
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = layoutInflater.inflate(R.layout.gallery_item, container, false);

        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        // The position picks a key from the snapshot, and the key picks the product.
        Product product = productGallery.get(mKeys[position]);
        Constants.DisplayImage(context, product.imageURL, imageView);

        // PagerAdapter requires the page to be added to the container before it is returned.
        container.addView(view);

        final LinearLayout imgContainer = (LinearLayout) view.findViewById(R.id.imgContainer);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The dots follow the page shown, not the pages created offscreen beside it.
        if (position != shownPage) {
            shownPage = position;
            addBottomDots(position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    private void addBottomDots(int currentPage) {
        // There is one dot per map entry, rebuilt from scratch on each page change.
        dots = new TextView[productGallery.size()];

        int[] colorsActive = context.getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = context.getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        // There is no exception guard here. The colour arrays are indexed by page, starting again
        // from their first entry past their end.
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(context);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage % colorsInactive.length]);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            // For example, with 5 pages, 2 active colours and currentPage 3, the colour index is 3
            // % 2 = 1. A page at or past the dot count throws here.
            dots[currentPage].setTextColor(colorsActive[currentPage % colorsActive.length]);
        }

    }
}
