package com.melvovio.app.utils.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Backs each page directly with the fragment held in its PagerItem; the list is kept by reference,
 * so changes to it show through getCount and getItem.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter
{
    private List<PagerItem> items;

    public TabsPagerAdapter(List<PagerItem> fragments, FragmentManager fm) {
        super(fm);
        items = fragments;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getTag(int position)
    {
        return items.get(position).tag;
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position).fragment;
    }

    public boolean isSelected(int position) {
        return items.get(position).selected;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return items.get(position).title;

    }

    /**
     * Writes through to the shared PagerItem, so the caller's list sees the new state too.
     */
    public void setSelected(int position, boolean set)
    {
        items.get(position).setSelected(set);
    }

    public void setTag(int position, String tag){
        items.get(position).setTag(tag);
    }
}
