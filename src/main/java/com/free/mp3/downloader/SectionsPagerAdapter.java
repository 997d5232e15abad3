/*
 * Feeds the ViewPager its pages and tab titles from a fragment list set through addFragments.
 * Titles come from a fixed array by position while the page count comes from the list, so they
 * pair by index: the three-fragment list gets the first three titles, and the single shared
 * fragment gets the first title. The list is static, so every adapter instance sees the same
 * contents until the next addFragments replaces them.
 */
package com.free.mp3.downloader;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * getPageTitle indexes this array directly, so a fragment list longer than four entries would
     * throw ArrayIndexOutOfBoundsException for the extra pages.
     */
    private static final String[] TAB_TITLES = new String[]{"Kuwo Music", "ВКонтакте", "Kugou Music","Engine 4"};
    private static List<Fragment> TAB_FRAGMENT = new ArrayList<>();
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * Replaces rather than appends, so repeating a call does not duplicate pages;
     * notifyDataSetChanged makes the pager read the new count.
     */
    public void addFragments (List<Fragment> fragments) {
        TAB_FRAGMENT.clear();
        TAB_FRAGMENT.addAll(fragments);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return TAB_FRAGMENT.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return TAB_TITLES[position];
    }

    @Override
    public int getCount() {

        return TAB_FRAGMENT.size();
    }
}
