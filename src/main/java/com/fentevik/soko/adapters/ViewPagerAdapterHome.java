package com.fentevik.soko.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages are views kept in insertion order. The title and icon lists run parallel to the view list,
 * sharing each index.
 */
public class ViewPagerAdapterHome extends PagerAdapter {

    private final Map<String,View> mPageMap = new HashMap<>();
    private final List<View> mPageViewList = new ArrayList<>();
    private final List<String> mPageTitleList = new ArrayList<>();
    private final List<Integer> mTabIconList = new ArrayList<>();
    private ImageView[] dots;
    private TabLayout tabLayout;
    private Context mContext;
    LayoutInflater mLayoutInflater;
    private ImageView previousDot;
    private ImageView currentDot;


    public ViewPagerAdapterHome(Context context, TabLayout tabLayout) {
        mContext = context;
        this.tabLayout = tabLayout;
    }


    public void setCurrentDot(ImageView mCurrentDot) {
        this.currentDot = mCurrentDot;
    }

    public void setPreviousDot(ImageView previousDot) {
        this.previousDot = previousDot;
    }

    public void setDots(ImageView[] dots) {
        this.dots = dots;
    }

    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    @Override
    public int getCount() {
        /*** No pages until views have been added, so no page lacks its view or title*/
        if (mPageMap != null && mPageMap.size() != 0)
            return mPageMap.size();
        else
            return 0;
    }

    // The instantiateItem() method should create the page for the given position
    // It may create TextViews or other objects to display onto the given page
    // Return an object representing that page

    // The instantiateItem() method return an Object, that represents our page.
    // This could be anything, but frequently it is the created View itself
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mLayoutInflater = LayoutInflater.from(mContext);
        View itemView = null;
        if (mPageViewList != null && mPageViewList.size() > position) {
            itemView = mPageViewList.get(position);
            try {
                // A view that already has a parent makes addView throw. That can happen when a
                // page is instantiated again, since destroyItem never removes it, and the error is
                // caught and logged.
                container.addView(itemView, 0 /* index */, new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Exception ex) {
                Log.e("container.addView(", "" + ex.getMessage());
            }
        }
        return itemView;
    }

    public View getView(String viewTitle) {
        return mPageMap.get(viewTitle);
    }

    public void addView(View view, String viewTitle, int drawable) {

        /*
          If there's already a view with the title viewTitle, the call will not be executed
         */

        if (view != null && this.getView(viewTitle) == null) {
            // All four collections are appended together so their indexes stay in step. A null
            // view or a title already in use is ignored.
            mPageMap.put(viewTitle, view);
            mPageViewList.add(view);
            mPageTitleList.add(viewTitle);
            mTabIconList.add(drawable);
        }
    }

    /***
     * Pages are kept in the container; nothing is removed here
     ***/
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    /***
     * The isViewFromObject() method tests whether a page View is associated with
     * a specific key Object. Returns true if the view and object are associated,
     * false otherwise.
     ***/
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    /**
     * Return the title of the page at position
     ***/
    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be below the number of added pages, or this throws.
        return mPageTitleList.get(position);
    }

    /**
     * get a view from the list of pages
     */
    public View getView(int position) {
        if (position < mPageViewList.size()) {
            return mPageViewList.get(position);
        }
        return null;
    }

    /**
     * Setup Tab icons
     ***/
    public void setupTabIcons() {
        try {
            if (tabLayout != null) {
                // The tabs must already exist. getTabAt returns null past the last tab, and the
                // resulting exception ends the loop, so only the earlier tabs get their icons.
                for (int x = 0; x < this.getCount(); x++) {
                    tabLayout.getTabAt(x).setIcon(mTabIconList.get(x));
                }
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), null, ex);
        }
    }

    /**
     * Setup Tab icons
     ***/
    private void setupTabIcons(int[] icons) {
        try {
            if (tabLayout != null) {
                for (int x = 0; x < this.getCount(); x++) {
                    tabLayout.getTabAt(x).setIcon(icons[x]);
                }
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), null, ex);
        }
    }
}
