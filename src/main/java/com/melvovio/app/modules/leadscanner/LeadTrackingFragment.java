/*
 * Builds the tabbed lead views. A "your leads" tab is always added, and an "all leads" tab is
 * added only when the stored user role is "exhibitor admin". Tabs are added after the base class's
 * onActivityCreated and before initTabs builds the adapter. A launcher analytics event is sent on
 * each resume.
 */
package com.melvovio.app.modules.leadscanner;

import android.os.Bundle;

import com.melvovio.app.TabsFragment;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.pager.PagerItem;
import com.melvovio.app.utils.SessionStore;

public class LeadTrackingFragment extends TabsFragment{

	private boolean isAdmin = false;

	/**
	 * Calls onResume directly on every tab's fragment, not through the fragment lifecycle.
	 */
	protected void refreshTabs(){
		for (PagerItem t : tabs) {
			t.fragment.onResume();
		}
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

        String role = SessionStore.getUserRole(getContext());
        // The comparison is exact and case-sensitive, and a null role leaves the user as a
        // non-admin.
        if(role != null && role.equals("exhibitor admin")){
            isAdmin = true;
        }

		// Both tabs use the same event id and differ only in the boolean flag. The tab list must
		// be complete before initTabs runs.
		tabs.add(new PagerItem(LeadTrackingFragment2.newInstance(eventId, false), LocalizationUtil.getStringFromDb("leadtracking_label_your_leads")));
        if(isAdmin) {
            tabs.add(new PagerItem(LeadTrackingFragment2.newInstance(eventId, true), LocalizationUtil.getStringFromDb("leadtracking_label_all_leads")));
        }
		//inits tab adapter
		initTabs();
	}

	@Override
	protected void onPageSelected(int position) {
	}

	@Override
	public void onResume(){
		super.onResume();
		// Unlike PollsFragment, arguments are not null-checked here, so this needs the fragment to
		// have an arguments bundle.
		EventTracker.track("launcher", getArguments().getString("launcherid", null));
	}
}
