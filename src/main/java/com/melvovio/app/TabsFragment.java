/*
 * Base for screens that show child fragments as tabs in a ViewPager under a tab strip. The root
 * view is inflated once and kept, so when the view is created again the same view is returned
 * after being detached from its old parent. The event id comes from the "eventid" argument, or
 * from the current event when that is missing. Subclasses fill tabs and then call initTabs or
 * setupPager once the view exists, and receive page changes through onPageSelected. A 415 result
 * with no data is passed up as the activity's result before the activity finishes.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.pager.PagerItem;
import com.melvovio.app.utils.pager.TabsPagerAdapter;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TabsFragment extends BaseFragment {
    /**
     * Filled by subclasses before setupPager. Each item's fragment gets disableTitle there.
     */
    public List<PagerItem> tabs = new ArrayList<PagerItem>();
    protected TabsPagerAdapter pagerAdapter;
    protected PagerSlidingTabStrip tabStrip;

    public String eventId;


    protected void initTabs() { setupPager(0); }
    protected abstract void onPageSelected(int position);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The first inflation hides the add button and the fab. Later calls detach the kept view
        // from its old parent, since a view added while it still has a parent throws.
        if(rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
            rootView.findViewById(R.id.add_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.fab).setVisibility(View.GONE);
        }
        else{
            if(rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            viewReused = true;
        }
        return rootView;

    }
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "eventid" argument takes precedence over the current event.
        eventId = getArguments().getString("eventid");
        if(eventId == null) {
            eventId = EventManager.getInstance().getEventId();
        }
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sends a result to the host with the event id and a link built from the "launcherid"
        // argument: launcherid "7" gives "/launcherId:7".
        if(415 == resultCode && data == null) {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            intent.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));

            getActivity().setResult(415, intent);
            getActivity().finish();
        }
    }

    /**
     * Requires getView() to be non-null, so it must run after onCreateView. The adapter is rebuilt
     * from the current tabs on each call.
     */
    protected void setupPager(final int selected) {
        pagerAdapter = new TabsPagerAdapter(tabs, getChildFragmentManager());

        final ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(pager);

        final View tabsView = getView().findViewById(R.id.tabscontainer);

        // 0 is already the pager's first page, so only other positions are applied.
        if(selected != 0) {
            tabStrip.scrollToTab(selected, 0);
            pager.setCurrentItem(selected);
        }

        // With fewer than two tabs, the strip container is hidden.
        if(tabs.size() < 2) {
            tabsView.setVisibility(View.GONE);
        }


        // Disabling the title has an effect only if it happens before each tab fragment's
        // onViewCreated.
        for (PagerItem tab : tabs) {
            tab.fragment.disableTitle();
        }

        tabStrip.attachTo(getActivity(), tabsView);

        // After 500 ms the tab container is marked as important for accessibility.
        tabsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }, 500);

        // The listener is added after setCurrentItem, so the page selected at start is not
        // reported to onPageSelected.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                TabsFragment.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
