/*
 * Shows swipeable pages under a tab strip, built from lists that TabViewModel publishes as triples
 * of type code, title and URL. onViewCreated links the strip to the pager, observes the view model
 * and asks it to load. Each emitted list goes to populateTabs, which installs a new
 * TabsPagerAdapter and gives every tab a styled TextView. The adapter picks a fragment class per
 * page from the triple's first value and forwards this fragment's launcherid and typeid arguments.
 */
package com.melvovio.app.modules.news

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.tabs.viewmodel.TabViewModel
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.mkusapp300000470.R

class TabsFragment : BaseFragment() {
	private lateinit var viewPager: androidx.viewpager.widget.ViewPager
	private lateinit var tabLayout: com.google.android.material.tabs.TabLayout
	/**
	 * Both are read from this fragment's arguments in onViewCreated and forwarded to page
	 * fragments; each is null when its argument is absent.
	 */
	private var launcherId: String? = null
	private var typeId: String? = null
	private var cache: java.util.HashMap<*, *>? = null

	override fun onCreateView(
		inflater: android.view.LayoutInflater,
		container: android.view.ViewGroup?,
		savedInstanceState: Bundle?
	): android.view.View? {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.layout_tab, container, false)
	}

	override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		launcherId = arguments?.getString("launcherid", null)
		typeId = arguments?.getString("typeid", null)

		viewPager = view.findViewById(R.id.viewPager)
		tabLayout = view.findViewById(R.id.viewTab)
		// Once linked, the tab strip rebuilds its tabs from the adapter's page titles whenever
		// populateTabs sets a new adapter, so getTabAt(index) later finds one tab per triple.
		tabLayout.setupWithViewPager(viewPager)

		val tabViewModel =
			ViewModelProviders.of(this).get(TabViewModel::class.java)

		// Bound to viewLifecycleOwner, so emissions stop once the view is destroyed; each emission
		// rebuilds the adapter and tabs.
		tabViewModel.items.observe(viewLifecycleOwner, Observer { strings ->
			populateTabs(
				strings
			)
		})

		tabViewModel.loadItems()

		tabLayout.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"))
	}

	/**
	 * Each triple is (type code, tab title, page URL), and list order is the order of both tabs
	 * and pages.
	 */
	private fun populateTabs(tabs: ArrayList<Triple<Int, String, String>>) {
		val pagerAdapter = TabsPagerAdapter(childFragmentManager, tabs)
		viewPager.adapter = pagerAdapter

		// The listener reacts only to later selection changes, so the loop below sets the starting
		// alpha itself.
		tabLayout.addOnTabSelectedListener(TabAlphaListener())
		val tabColor = LocalizationUtil.getEventInt("navigationColor")
		tabLayout.setSelectedTabIndicatorColor(tabColor)


		val ctx = context
		// Without an attached context, no custom views are made and the tabs keep the plain titles
		// from getPageTitle.
		ctx?.let { context ->

			tabs.forEachIndexed { index, tab ->
				val textView = android.widget.TextView(context.applicationContext)
				textView.gravity = android.view.Gravity.CENTER_VERTICAL
				textView.setTypeface(textView.typeface, Typeface.BOLD)
				textView.isAllCaps = true
				textView.setTextColor(tabColor)
				textView.text = tab.second

				// Types 2, 3 and 4 get a left icon placed 24 pixels from the text; any other type
				// shows text only.
				when (tab.first) {
					2 -> {
						textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_share_facebook,
							0,
							0,
							0
						)
						textView.compoundDrawablePadding = 24
					}
					3 -> {
						textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_share_twitter,
							0,
							0,
							0
						)
						textView.compoundDrawablePadding = 24
					}
					4 -> {
						textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_share_instagram,
							0,
							0,
							0
						)
						textView.compoundDrawablePadding = 24
					}
				}

				// Index 0 is the left drawable, which is null for types without an icon, so ?.
				// skips them; MULTIPLY tints the icon toward tabColor.
				textView.compoundDrawables[0]?.colorFilter =
					PorterDuffColorFilter(tabColor, PorterDuff.Mode.MULTIPLY)

				// Tab 0 stays opaque as the pager starts on page 0, and 0.6 matches
				// TabAlphaListener's unselected value.
				tabLayout.getTabAt(index)?.apply {
					setCustomView(textView)
					// Every tab but the first starts dimmed
					if (index != 0) {
						customView?.alpha = 0.6f
					}
				}
			}
		}
	}

	fun clearCache() {
		// Does nothing while cache is null.
		cache?.clear()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		clearCache()
	}

	/**
	 * Inner so that getItem reads launcherId and typeId from the enclosing fragment when each page
	 * is built.
	 */
	private inner class TabsPagerAdapter(
		fragmentManager: FragmentManager,
		private val tabs: ArrayList<Triple<Int, String, String>>
	) : FragmentPagerAdapter(fragmentManager) {

		override fun getCount(): Int {
			return tabs.size
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for a position; for
		 * example, the triple (2, title, url) yields a SocialNewsFragment with type 2, that url
		 * and showCloseMenu false.
		 */
		override fun getItem(position: Int): Fragment {


			when (tabs[position].first) {
				2 -> {
					val fragment = SocialNewsFragment()
					val args = Bundle()
					// typeid is forwarded only together with launcherid; with no launcherid, both
					// are left out.
					if (launcherId != null) {
						args.putString("launcherid", launcherId)
						args.putString("typeid", typeId)
					}
					args.putInt("type", tabs[position].first)
					args.putString("url", tabs[position].third)
					args.putBoolean("showCloseMenu", false)
					fragment.arguments = args
					fragment.disableTitle()

					return fragment
				}
				3 -> {
					val fragment = NewsFragment()
					val args = Bundle()
					if (launcherId != null) {
						args.putString("launcherid", launcherId)
						args.putString("typeid", typeId)
					}
					args.putString("url", tabs[position].third)
					fragment.arguments = args
					fragment.disableTitle()
					return fragment
				}
				4 -> {
					val fragment = SocialNewsFragment()
					val args = Bundle()
					if (launcherId != null) {
						args.putString("launcherid", launcherId)
						args.putString("typeid", typeId)
					}
					args.putString("url", tabs[position].third)
					args.putInt("type", tabs[position].first)
					args.putBoolean("showCloseMenu", false)
					fragment.arguments = args
					fragment.disableTitle()
					return fragment
				}
				else -> {
					// Any other type code gets NewsFragment2 with neither url nor type, so the
					// triple's third value goes unused.
					val fragment = NewsFragment2()
					val args = Bundle()
					if (launcherId != null) {
						args.putString("launcherid", launcherId)
						args.putString("typeid", typeId)
					}
					fragment.arguments = args
					fragment.disableTitle()
					return fragment
				}
			}
		}

		override fun getPageTitle(position: Int): CharSequence? {
			// These titles are what the linked TabLayout shows when no custom view is set.
			return tabs[position].second
		}
	}
}
