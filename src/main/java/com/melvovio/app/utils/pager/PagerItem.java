/*
 * Holds one pager page as public, mutable fields: its fragment, title, selection flag and tag.
 * They are set by a constructor or a setter.
 */
package com.melvovio.app.utils.pager;

import com.melvovio.app.BaseFragment;

public class PagerItem {
    public BaseFragment fragment;
    public String title;
    public boolean selected;
    public String tag;

    /**
     * This constructor leaves selected false and tag null.
     */
    public PagerItem (BaseFragment fragment, String title){
        this.fragment = fragment;
        this.title = title;
    }
    public PagerItem (BaseFragment fragment, String title, boolean selected, String tag){
        this.fragment = fragment;
        this.title = title;
        this.selected = selected;
        this.tag = tag;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }
}
