/*
 * Shows one image page per product in a ViewPager and keeps a row of bullet dots in dotsLayout in
 * step with the current page. instantiateItem inflates a page, adds it to the container and
 * returns that page view as its key. isViewFromObject and destroyItem both cast that key to
 * LinearLayout. setPrimaryItem is called by the pager as pages settle, and it calls addBottomDots
 * only when the position differs from shownPage.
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

import java.util.ArrayList;

/**
 * Image pager over a product list that also redraws the dot indicator in dotsLayout whenever the
 * page shown changes.
 */
public class MyAddPagerAdapter extends PagerAdapter {

    Context context;
    private TextView[] dots;
    private LinearLayout dotsLayout;
    /**
     * Starting at -1 means the first setPrimaryItem call draws the dots for any position,
     * including 0.
     */
    private int shownPage = -1;
    RelativeLayout slideBox;

    LayoutInflater layoutInflater;

    ArrayList<Product> homeADsArrayList;


    public MyAddPagerAdapter(Context context, ArrayList<Product> homeADsArrayList,LinearLayout dotsLayout, RelativeLayout slideBox) {
        this.context = context;
        this.dotsLayout = dotsLayout;
        this.slideBox = slideBox;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.homeADsArrayList = homeADsArrayList;
    }

    @Override
    public int getCount() {
        return homeADsArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key is the page view itself. A page layout whose root is not a LinearLayout
        // throws ClassCastException here and in destroyItem.
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The view is inflated unattached and then added explicitly, because PagerAdapter requires
        // instantiateItem to add the page to the container.
        View view = layoutInflater.inflate(R.layout.item, container, false);

        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        final Product product = homeADsArrayList.get(position);
        Constants.DisplayImage(context, product.imageURL, imageView);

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
        // Rebuilds the whole dot row when the page shown changes, highlighting that page's
        // position; pages created offscreen beside it move no dot.
        if (position != shownPage) {
            shownPage = position;
            addBottomDots(position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem returned as this page's key.
        container.removeView((LinearLayout) object);
    }

    /**
     * Both colour arrays are indexed by currentPage, not by dot, so every dot takes the same
     * inactive colour. Past an array's end the index starts again from its first entry.
     */
    private void addBottomDots(int currentPage) {
        // A new array and new TextViews are built on each call. removeAllViews clears the old dots
        // first, so the row only ever holds one set.
        dots = new TextView[homeADsArrayList.size()];

        int[] colorsActive = context.getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = context.getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            try {
                dots[i] = new TextView(context);
                // The HTML bullet entity draws each dot.
                dots[i].setText(Html.fromHtml("&#8226;"));
                dots[i].setTextSize(35);
                // For example, with 3 inactive colours and currentPage 4, the index is 4 % 3 = 1.
                // An empty colour array throws ArithmeticException here, which the try prints.
                dots[i].setTextColor(colorsInactive[currentPage % colorsInactive.length]);
                dotsLayout.addView(dots[i]);
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        // The length check skips the highlight when there are no products. A currentPage at or
        // past the dot count throws, and the catch prints it.
        if (dots.length > 0) {
            try {
                dots[currentPage].setTextColor(colorsActive[currentPage % colorsActive.length]);
            } catch (Exception e){
                e.printStackTrace();
            }

        }

    }
}
