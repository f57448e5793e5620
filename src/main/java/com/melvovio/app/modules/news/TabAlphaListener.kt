/*
 * Sets a tab's custom view fully opaque when it is selected and dims it to 0.6 alpha when
 * deselected.
 */
package com.melvovio.app.modules.news

import com.google.android.material.tabs.TabLayout

class TabAlphaListener : TabLayout.OnTabSelectedListener {

	override fun onTabSelected(tab: TabLayout.Tab?) {
		tab?.customView?.alpha = 1.0f
	}

	override fun onTabUnselected(tab: TabLayout.Tab?) {
		tab?.customView?.alpha = 0.6f
	}

	override fun onTabReselected(tab: TabLayout.Tab?) {
	}
}
