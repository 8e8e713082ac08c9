/*
 * Shows pages supplied from outside in a ViewPager, with titles and tab icons kept in parallel
 * lists whose indexes match page positions. addView registers a page under a title, ignoring null
 * views and titles already present. instantiateItem returns the stored view for a position.
 * destroyItem keeps views, so pages are never removed from the adapter. setupTabIcons puts each
 * page's icon on the TabLayout tab at the same index, so it should run after the tabs exist.
 */
package com.solrino.delivery.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPagerAdapterDeliveryContacts extends PagerAdapter {
    /**
     * Maps each title to its view. Used both to reject duplicate titles and by getView(String).
     */
    private final Map<String, View> mPageMap = new HashMap<>();
    private final List<View> mPageViewList = new ArrayList<>();
    private final List<String> mPageTitleList = new ArrayList<>();
    private final List<Integer> mTabIconList = new ArrayList<>();
    LayoutInflater mLayoutInflater;
    private Context mContext;
    private TabLayout tabLayout;
    private ImageView currentDot;
    private ImageView previousDot;
    private ImageView[] dots;

    public ViewPagerAdapterDeliveryContacts(Context mContext, TabLayout tabLayout) {
        this.mContext = mContext;
        this.tabLayout = tabLayout;
    }

    public void setCurrentDot(ImageView currentDot) {
        this.currentDot = currentDot;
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
        // Before any page is added the count is 5; once pages exist, it equals the number added.
        if (mPageMap.size() != 0) {
            return mPageMap.size();
        } else {
            return 5;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        mLayoutInflater = LayoutInflater.from(mContext);
        if (mPageViewList != null && mPageViewList.size() > position) {
            return mPageViewList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    }

    public View getView(String title) {
        return mPageMap.get(title);
    }

    public void addView(View view, String title, int tabIcon) {
        // The map and the three lists are only updated together, so index n in each list refers to
        // the same page.
        if (view != null && getView(title) == null) {
            mPageMap.put(title, view);
            mPageViewList.add(view);
            mPageTitleList.add(title);
            mTabIconList.add(tabIcon);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitleList.get(position);
    }

    public View getView(int position) {
        if (mPageViewList != null && position < mPageViewList.size())
            return mPageViewList.get(position);
        else
            return null;
    }

    public void setupTabIcons() {
        try {
            if (tabLayout != null) {
                // Bounded by getCount, which is 5 when no pages exist. A missing tab or icon
                // throws, which is logged and stops the loop at that index.
                for (int index = 0; index < getCount(); index++) {
                    //noinspection ConstantConditions
                    tabLayout.getTabAt(index).setIcon(mTabIconList.get(index));
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), null, e);
        }
    }

    /**
     * Same as setupTabIcons, but takes the icon for each index from the given array.
     */
    private void setupTabIcons(int[] icons) {
        try {
            if (tabLayout != null) {
                for (int index = 0; index < getCount(); index++) {
                    //noinspection ConstantConditions
                    tabLayout.getTabAt(index).setIcon(icons[index]);
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), null, e);
        }
    }
}
