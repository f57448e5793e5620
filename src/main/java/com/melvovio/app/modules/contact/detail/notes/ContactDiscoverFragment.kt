/*
 * Shows a contact list built from two view-model streams and adds a sliding panel for a discover
 * flow on top of it. In onCreate the ContactViewModel is obtained and observed: contactsByGroup
 * goes to populateContacts and contactsByLetter goes to populateSentRequests, and both fill one
 * ContactAdapter that is created the first time either runs. contactCount2 drives the
 * contact-request banner, and contacts drives scheduleDiscoverAvatars. Opening the panel adds an
 * AvatarLoadingFragment under the tag DiscoverPanelFragment and calls loadWithLocation. After a
 * delay the fragment reports, the panel collapses and a DiscoverContactsFragment opens. Layout
 * switches are followed by invalidateOptionsMenu, so the menu is rebuilt for the current state.
 */
package com.melvovio.app.modules.contact.detail.notes

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.viewids.ViewIds
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.BaseActivity
import com.melvovio.app.modules.contacts.ContactDetailFragment
import com.melvovio.app.modules.contacts.ContactManager
import com.melvovio.app.modules.networking.helper.ContactListView
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.DebouncedClickListener
import com.melvovio.app.utils.DeviceTimeZone
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.SessionStore
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.Tracker
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewUtils2
import com.melvovio.app.views.DialogHelper
import com.melvovio.app.views.InfoDialog
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView
import com.melvovio.mkusapp300000470.R
import java.io.File

/**
 * Acts as the ContactListView the view model reports to, and as the refresh listener for both
 * swipe layouts. Most callbacks read the fragment's view and return early when it is gone, so late
 * view-model calls after onDestroyView do nothing.
 */
class ContactDiscoverFragment : ContactListFragment(), ContactListView, SwipeRefreshLayout.OnRefreshListener {
    private lateinit var viewModel: ContactViewModel
    /**
     * Holds the Handler that posts the delayed discover result. onDestroyView clears its callbacks
     * so that showDiscoverContacts does not run after the view is torn down.
     */
    private var handler: Handler? = null
    /**
     * Kept so that onDestroyView can unregister the same listener instance that onActivityCreated
     * added to the activity's fragment manager.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * All observers use the fragment as lifecycle owner, so they stay registered from onCreate to
     * onDestroy, not just for one view's lifetime. Each callback therefore has to cope with a null
     * view, which the populate methods check.
     */
    private fun observeViewModel() {
        viewModel.contactsByGroup.observe(this@ContactDiscoverFragment, object : Observer<Map<String, ArrayList<DataRecord>>> {
            override fun onChanged(sortedMap: Map<String, ArrayList<DataRecord>>?) {
                // Only the first key of the map is used as the current sort label, and its list is
                // the data shown. For example, a map of {"A" -> [r1, r2]} calls
                // populateContacts("A", [r1, r2]). A null or empty map is ignored, so the screen
                // keeps whatever it showed before.
                val vals: Collection<String> = sortedMap?.keys ?: emptySet()
                if (!vals.isNullOrEmpty()) {
                    val currentSort = vals.elementAt(0)
                    // The unchecked cast passes the LiveData's own list object on.
                    // populateContacts later inserts a header at index 0 of that same list.
                    val list = sortedMap?.get(currentSort) as ArrayList<Any>
                    populateContacts(currentSort, list)
                }
            }
        })
        viewModel.contactsByLetter.observe(this@ContactDiscoverFragment, object : Observer<Map<String, ArrayList<DataRecord>>> {
            override fun onChanged(sortedMap: Map<String, ArrayList<DataRecord>>?) {
                // Works the same way as the grouped observer, with the first key as the sort
                // label, but the list is routed into the sent-requests section of the adapter.
                val vals: Collection<String> = sortedMap?.keys ?: emptySet()
                if (!vals.isNullOrEmpty()) {
                    val currentSort = vals.elementAt(0)
                    val list = sortedMap?.get(currentSort) as ArrayList<Any>
                    populateSentRequests(currentSort, list)
                }
            }
        })
        viewModel.contactCount2.observe(this@ContactDiscoverFragment, object : Observer<Int> {
            override fun onChanged(count: Int?) {
                // A null count is passed through, and showContactRequestCount then leaves the
                // banner untouched.
                showContactRequestCount(count)
            }
        })
        viewModel.contacts.observe(this@ContactDiscoverFragment, object : Observer<List<DataRecord>> {
            override fun onChanged(list: List<DataRecord>?) {
                // This stream feeds the discover panel flow; null and empty lists are handled
                // inside scheduleDiscoverAvatars by collapsing the panel.
                scheduleDiscoverAvatars(list)
            }
        })
    }

    /**
     * Wires the discover panel. It gives both discover buttons a background drawn in the event's
     * button colour, fades the discover content and the two buttons while the panel is dragged,
     * and starts or tears down the discover flow as the panel settles.
     */
    private fun setupSlidingPanel(view: View) {

        val button: Drawable = DialogHelper.createDrawable(
                1, LocalizationUtil.getEventInt("buttonBackgroundColor"),
                0, 0, Color.WHITE)
        // The same Drawable instance is set as the background of both buttons.
        view.findViewById<ImageView>(ViewIds.dragedDiscoverButton)!!.background = button
        view.findViewById<ImageView>(ViewIds.discoverButton)!!.background = button
        val layout = view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)
        layout!!.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(slideView: View, slideOffset: Float) {
                // For the first 15% of travel the discover layout fades in along a curve, alpha =
                // (offset / 0.15)^0.3. At offset 0.075 that gives 0.5^0.3 ≈ 0.81, so most of the
                // fade happens early. Past 0.15 the alpha is held at 1.
                if (slideOffset <= 0.15) {
                    val discoverLayout = slideView.findViewById<LinearLayout>(ViewIds.discoverLayout)
                    if (discoverLayout != null) {
                        discoverLayout.alpha = Math.pow(slideOffset / 0.15, 0.3).toFloat()
                    }
                } else {
                    val discoverLayout = slideView.findViewById<LinearLayout>(ViewIds.discoverLayout)
                    if (discoverLayout != null) {
                        discoverLayout.alpha = 1.0f
                    }
                }
                val dragDiscoverImage: ImageView? = slideView.findViewById<ImageView>(ViewIds.dragedDiscoverButton)
                // The two buttons cross-fade: at offset 0.3 the dragged button has alpha 0.3 and
                // the discover button 0.7. Both lookups are null-checked because they search
                // inside the slid view, not the root.
                if (dragDiscoverImage != null) dragDiscoverImage.alpha = slideOffset
                val discoverImage: ImageView? = slideView.findViewById<ImageView>(ViewIds.discoverButton)
                if (discoverImage != null) discoverImage.alpha = 1 - slideOffset
            }

            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState,
                                             newState: SlidingUpPanelLayout.PanelState) {
                // EXPANDED and ANCHORED are handled the same way. Dragging is locked so that the
                // panel stays open, the avatar-loading fragment is added, and loadWithLocation
                // starts the load that later reaches the contacts observer. Other states, such as
                // DRAGGING, are ignored.
                when (newState) {
                    SlidingUpPanelLayout.PanelState.EXPANDED -> {
                        DeviceTimeZone.Units.adjustLayout(view)
                        disableSlidingTouch(view)
                        showDiscoverPanel()
                        viewModel.loadWithLocation()
                    }
                    SlidingUpPanelLayout.PanelState.ANCHORED -> {
                        DeviceTimeZone.Units.adjustLayout(view)
                        disableSlidingTouch(view)
                        showDiscoverPanel()
                        viewModel.loadWithLocation()
                    }
                    SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                        // The isAdded check guards against collapse events that arrive while the
                        // fragment is detached. In that state activity-scoped fragment
                        // transactions must not be issued.
                        if (isAdded) {
                            removeDiscoverPanel()
                        }
                        enableSlidingTouch(view)
                        // Once collapsed, the panel can be dragged again. If no list adapter
                        // exists yet, hideDiscoverInfo switches back to the info screen.
                        hideDiscoverInfo(view)
                    }
                    else -> {
                    }
                }


            }
        })

        val button2 = view.findViewById<ImageView>(ViewIds.discoverButton)
        button2.setContentDescription(LocalizationUtil.getStringFromDb("networking_action_discover"))
    }

    /**
     * Removes the panel fragment that showDiscoverPanel added. The lookup must use the same tag
     * string, "DiscoverPanelFragment", and does nothing if the fragment is not found.
     */
    private fun removeDiscoverPanel() {
        val activity = activity ?: return
        val manager = activity!!.supportFragmentManager
        val fragmentByTag = manager.findFragmentByTag("DiscoverPanelFragment")
        if (fragmentByTag != null) {
            val tran1 = manager.beginTransaction()
            tran1.remove(fragmentByTag)
            tran1.commit()
        }
    }

    private fun closeScreen() {
        Navigator.closeFragment(this)

    }

    /**
     * Returns the panel fragment by its shared tag, or null when there is no activity or no panel
     * has been added.
     */
    private fun getDiscoverPanelFragment(): Fragment? {
        val activity = activity ?: return null
        val manager = activity!!.supportFragmentManager
        return manager.findFragmentByTag("DiscoverPanelFragment")
    }

    /**
     * Treats both EXPANDED and ANCHORED as open, matching the two states that start the discover
     * flow. With no view it reports closed.
     */
    private fun isSlidingPanelOpen(): Boolean {
        var view = view ?: return false
        return view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).getPanelState() === SlidingUpPanelLayout.PanelState.EXPANDED || view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).getPanelState() === SlidingUpPanelLayout.PanelState.ANCHORED
    }

    /**
     * Returns true when either the grouped contacts or the letter-keyed map currently holds at
     * least one entry. updateTopView uses this to decide whether the top banner can be hidden.
     */
    private fun hasDiscoverContacts(): Boolean {
        val byGroup = viewModel.contactsByGroup.value
        if (byGroup != null && !byGroup.isEmpty()) return true
        val byLetter = viewModel.contactsByLetter.value
        return !(byLetter == null || byLetter.isEmpty())
    }

    private fun openContactRequests() {
        val activity = activity ?: return
        val s = Intent()
        Navigator.openClass(activity, s, ContactRequestsFragment::class.java, LocalizationUtil.getStringFromDb("networking_title_contact_requests"))
    }

    private fun openSettings() {
        val activity = activity ?: return
        val str = LocalizationUtil.getStringFromDb("networking_label_settings")
        val b = Intent()
        Navigator.openClass(activity, b, NetworkingSettingFragment::class.java, str)
    }

    /**
     * Only sets EXPANDED when the panel is not already open, so an open panel does not get a
     * second state-change callback that would add another panel fragment. Touch is locked in every
     * case.
     */
    private fun expandDiscoverPanel() {
        var view = view ?: return
        if (!isSlidingPanelOpen()) {
            view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)?.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
        }
        disableSlidingTouch(view)
    }

    /**
     * Runs only while no list adapter exists. It hides the sliding layout, shows the discover info
     * screen and rebuilds the menu, which then offers just the settings item.
     */
    private fun hideDiscoverInfo(view: View?) {
        if (getAdapter() == null) {
            ViewUtils2.hide(view!!.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
            ViewUtils2.show(view!!.findViewById<View>(ViewIds.contactsDiscoverInfo))
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Handles the Up/Home action by back-stack depth. With an empty back stack and an adapter in
     * edit mode, edit mode is toggled off and false is returned. With an empty stack and no
     * adapter, or no activity, the superclass decides. With one or more back-stack entries it
     * returns false. An empty stack with an adapter that is not in edit mode falls through to the
     * superclass.
     */
    private fun handleHomeSelected(item: MenuItem): Boolean {
        val activity = activity ?: return super.onOptionsItemSelected(item)
        val manager = activity!!.supportFragmentManager
        val backStackCount = manager.getBackStackEntryCount()
        if (backStackCount <= 0) {
            val mAdapter = getAdapter()
            if (mAdapter != null) {
                if (mAdapter.isEditMode) {
                    mAdapter.toggleEditMode()
                    return false
                }
            } else {
                return super.onOptionsItemSelected(item)
            }
        } else if (1 <= backStackCount) {
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the top banner only when the request count is null or at most 0 and neither discover
     * map has data. Otherwise it restyles the banner background and shows it.
     */
    private fun updateTopView(view: View) {
        val num = viewModel?.contactCount2?.value
        if ((num ?: 0) as Int <= 0 && !hasDiscoverContacts()) {
            ViewUtils2.hide(view!!.findViewById<LinearLayout>(ViewIds.topView))
        } else {
            setTopViewBackground(view)
            ViewUtils2.show(view!!.findViewById<LinearLayout>(ViewIds.topView))
        }
    }

    /**
     * Called after a contact is removed. When the adapter is missing or empty, the top view is
     * hidden unless the contact-request row is still visible, and setLoading switches the screen
     * to the discover info layout, passing whether contacts permission is held.
     */
    private fun refreshContactRequestView() {
        var view = view ?: return
        val mAdapter = getAdapter()
        if ((mAdapter?.itemCount ?: 0) <= 0) {
            val vCR = view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest)
            if (vCR.visibility != View.VISIBLE) {
                val topView = view.findViewById<LinearLayout>(ViewIds.topView)
                ViewUtils2.hide(topView)
            }
            setLoading(viewModel.hasContactsPermission())
        }
    }

    /**
     * Without an adapter, this only updates the info text to match the contacts permission. With
     * an adapter, it expands the adapter's extra section when online and collapses it when
     * offline, logging when it is already in the wanted state.
     */
    private fun updateDiscoverInfo() {
        if (getAdapter() == null) {
            val view = view ?: return
            if (viewModel.hasContactsPermission()) {
                view.findViewById<LoopdTextView>(ViewIds.tvDiscoverInfo).text = LocalizationUtil.getStringFromDb("networking_label_settings_discoverable")
            } else {
                view.findViewById<LoopdTextView>(ViewIds.tvDiscoverInfo).text = LocalizationUtil.getStringFromDb("networking_label_settings_not_discoverable")
            }
        } else {
            if (viewModel.isOnline()) {
                val mAdapter = getAdapter() ?: return
                if (mAdapter!!.isExpanded()) {
                    AppConfig.DebugLog.log("Discover", "Already showing interest")
                } else {
                    AppConfig.DebugLog.log("Discover", "Showing interest")
                    getAdapter()?.expand()
                }
            } else {
                val mAdapter = getAdapter()
                if (mAdapter != null) {
                    if (mAdapter.isExpanded()) {
                        AppConfig.DebugLog.log("Discover", "Hiding interest")
                        getAdapter()?.collapse()
                    } else {
                        AppConfig.DebugLog.log("Discover", "Already hide the interest")
                    }
                }
            }
        }
    }

    /**
     * The banner background depends on whether the list has rows: white while the adapter is null
     * or empty, and the fixed colour "#f4f6f8" once it has items.
     */
    private fun setTopViewBackground(view: View?) {
        if ((getAdapter()?.itemCount ?: 0) <= 0) {
            view!!.findViewById<LinearLayout>(ViewIds.topView).setBackgroundColor(Color.WHITE)
        } else {
            view!!.findViewById<LinearLayout>(ViewIds.topView).setBackgroundColor(Color.parseColor("#f4f6f8"))
        }
    }

    /**
     * Re-enables dragging and makes the discover panel visible. Both populate methods call this
     * before checking their list, so the panel appears even for empty data.
     */
    private fun showDiscoverPanelView(view: View?) {
        enableSlidingTouch(view!!)
        ViewUtils2.show(view!!.findViewById<View>(ViewIds.discoverPanel))
    }

    /**
     * Locks user dragging of the sliding layout. Programmatic state changes, as in clearList and
     * expandDiscoverPanel, still work.
     */
    fun disableSlidingTouch(view: View) {
        val layout = view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)
        layout.isTouchEnabled = false
    }

    fun enableSlidingTouch(view: View) {
        val layout = view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)
        layout.isTouchEnabled = true
    }

    /**
     * The view model is scoped to this fragment, so it survives configuration changes along with
     * it. Observers are registered here, before any view exists, which is why every UI callback
     * checks for a view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.viewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        viewModel.attach(this, this)
        observeViewModel()
        setDiscoverEnabled(true)
        val bundle = arguments
        if (bundle != null) {
            // Arguments are optional. When present, the launcher id (default "") is recorded as an
            // analytics property and the last saved sort order is reapplied. Without arguments the
            // sort order is not restored.
            val launcherID = bundle.getString("launcherid", "")
            Analytics.setProperty("launcher", launcherID)

            ContactManager.setSortOrder(ContactManager.getLastSortOrder())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = activity
        if (context != null) {
            val sAct = context!!.intent
            // Flags the host activity's intent as a child activity. Because it changes the
            // activity's own Intent, any code that reads the intent later also sees the flag.
            sAct.putExtra("isChildActivity", true)
            backStackListener = object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    val backStackEntryCount = context!!.supportFragmentManager.backStackEntryCount
                    // Fires when the activity's back stack becomes empty, which means any child
                    // screen opened over this one has been popped. Accessibility focus is returned
                    // to this view and the data is refreshed.
                    if (backStackEntryCount == 0) {
                        if (this@ContactDiscoverFragment.view != null)
                            this@ContactDiscoverFragment.view!!.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
                        onRefresh()
                    }
                }
            }
            context!!.supportFragmentManager.addOnBackStackChangedListener(backStackListener!!)
            val parameter = Tracker.createTrackable("19", "list", null)
            Tracker.trackScreen(this, parameter)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A logged-out user is sent to ensureLoggedIn, and the whole view setup is skipped,
        // including listeners, the panel and the initial load.
        if (!SessionStore.isLoggedIn()) {
            ensureLoggedIn()
            return
        }
        ViewUtils.applyFonts(view as ViewGroup)
        setupSlidingPanel(view)
        // Both the list's swipe layout and the empty-state swipe layout route to onRefresh, so
        // pulling on either screen reloads.
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(ViewIds.emptyRefreshLayout).setOnRefreshListener(this)
        // The fragment itself is registered as the search box's text watcher. onCreateOptionsMenu
        // reads this text to decide whether to offer sorting.
        view.findViewById<LoopdEditText>(ViewIds.searchView).addTextChangedListener(this)
        viewModel.load(false)
    }

    /**
     * Inflates the shared contact layout. All view lookups in this class go through ViewIds rather
     * than R.id.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_contact_fragment, container, false)
        return view
    }

    /**
     * Builds the menu from the current screen state. When the info screen is hidden and the
     * adapter has contacts, it adds order-by (only while the search box is blank), export and
     * settings, all as text actions. Otherwise it adds a single settings item shown as an
     * always-visible icon. Both branches use getMyContactsAction, which onOptionsItemSelected maps
     * to openSettings.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val context = context ?: return
        if (context.applicationContext == null) return
        val view = view ?: return
        var adapter = getAdapter()
        if (view.findViewById<View>(ViewIds.contactsDiscoverInfo).visibility != View.VISIBLE && adapter != null && adapter.getContactCount() > 0) {
            if (StringUtil.isNullOrBlank(view.findViewById<LoopdEditText>(ViewIds.searchView).text.toString())) {
                val item = menu.add(Menu.NONE, getDiscoveredAction(), Menu.NONE, LocalizationUtil.getStringFromDb("networking_label_order_by"))
                item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
            val item = menu.add(Menu.NONE, getExportAction(), Menu.NONE, LocalizationUtil.getStringFromDb("networking_label_export"))
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)

            val item1 = menu.add(Menu.NONE, getMyContactsAction(), Menu.NONE, LocalizationUtil.getStringFromDb("networking_action_settings"))
            item1?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        } else {
            val item = menu.add(Menu.NONE, getMyContactsAction(), Menu.NONE, LocalizationUtil.getStringFromDb("networking_label_settings"))
            item?.setIcon(R.drawable.ic_more)
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Settings, sort and export run their action and then still return the superclass result.
        // Only Home returns handleHomeSelected's value directly.
        if (id == getMyContactsAction()) {
            openSettings()
        } else if (id == getDiscoveredAction()) {
            showSortMenu()
        } else if (id == getExportAction()) {
            exportContacts()
        } else if (id == android.R.id.home) {
            return handleHomeSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A refresh request first leaves edit mode if the adapter is in it, and returns true without
     * asking the superclass. Otherwise the superclass decides.
     */
    public override fun canRefresh(): Boolean {
        val mAdapter = getAdapter()
        if (mAdapter != null) {
            if (mAdapter!!.isEditMode) {
                mAdapter!!.toggleEditMode()
                return true
            }
            return super.canRefresh()
        }
        return super.canRefresh()
    }

    /**
     * Builds the flat export list in a fixed order: the contacts header, contacts2, the
     * sent-request header, then exportedContacts. Index 0 is always the contacts header.
     */
    override fun fetchContacts(): ArrayList<Any> {
        val list = ArrayList<Any>()
        list.add(0, myContactHeader)
        list.addAll(viewModel.contacts2)
        list.add(sentRequestHeader)
        list.addAll(viewModel.exportedContacts)
        return list
    }

    /**
     * The view-model call runs before the guards. Missing arguments or context therefore only skip
     * the analytics event, which is sent with the launcher id (default "") and a session id
     * (default "").
     */
    override fun addToAddressBook() {
        viewModel.loadInitialContacts()
        val bundle = arguments ?: return
        val context = context ?: return
        val launcherID = bundle.getString("launcherid", "")
        val sessionID = SessionStore.getSessionId(context.getApplicationContext()) ?: ""
        Analytics.trackEvent("exporttoaddressbook", "launcher", launcherID, sessionID)
    }

    /**
     * Same pattern as addToAddressBook. refresh always runs, and the "exporttoemail" event is
     * tracked only when both arguments and context are available.
     */
    override fun sendEmail() {
        viewModel.refresh()

        val bundle = arguments ?: return
        val context = context ?: return
        val launcherID = bundle.getString("launcherid", "")
        val sessionID = SessionStore.getSessionId(context.getApplicationContext()) ?: ""
        Analytics.trackEvent("exporttoemail", "launcher", launcherID, sessionID)

    }

    /**
     * Hides the info screen and the sliding list and shows the download view, then rebuilds the
     * menu. With the info screen hidden, the menu depends on the adapter's contact count.
     */
    override fun hideProgress() {
        val view = view ?: return
        ViewUtils2.hide(view.findViewById<View>(ViewIds.contactsDiscoverInfo))
        ViewUtils2.hide(view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
        ViewUtils2.show(view.findViewById<RelativeLayout>(ViewIds.downloadView))
        activity?.invalidateOptionsMenu()
    }

    /**
     * Swaps the contact layout for the empty-search view. showContent reverses this exact pair.
     */
    override fun showEmptyState() {
        val view = view ?: return
        ViewUtils2.hide(view.findViewById<FrameLayout>(ViewIds.contactLayout))
        ViewUtils2.show(view.findViewById<LinearLayout>(ViewIds.emptySearchView))
    }

    override fun showContent() {
        val view = view ?: return
        ViewUtils2.hide(view.findViewById<LinearLayout>(ViewIds.emptySearchView))
        ViewUtils2.show(view.findViewById<FrameLayout>(ViewIds.contactLayout))
    }

    /**
     * Each sort option first empties the search box, so the re-sorted list is not filtered by an
     * earlier query, and then calls its own view-model method.
     */
    override fun sortByCompany() {
        clearSearchText()
        viewModel.subscribe()
    }

    override fun sortByFirstName() {
        this.clearSearchText()
        this.viewModel.loadSortedContacts()
    }

    override fun sortByLastName() {
        clearSearchText()
        viewModel.observeSortChanges()
    }

    override fun sortByMostRecent() {
        clearSearchText()
        viewModel.unregisterListeners()
    }

    /**
     * Adds a fresh AvatarLoadingFragment into discoverContainer under the tag that
     * getDiscoverPanelFragment and removeDiscoverPanel look up. The tag string has to match in all
     * three places.
     */
    fun showDiscoverPanel() {
        if (!isAdded)
            return
        val activity = activity ?: return
        val manager = activity!!.supportFragmentManager
        val tran1 = manager.beginTransaction()
        tran1.add(R.id.discoverContainer, AvatarLoadingFragment.create(), "DiscoverPanelFragment")
        tran1.commit()
    }

    /**
     * Collapses the discover panel through clearList before showContactActions presents the export
     * choices.
     */
    fun exportContacts() {
        DeviceTimeZone.Units.adjustLayout(view)
        clearList()
        showContactActions()
    }

    override fun onStart() {
        super.onStart()
        viewModel.attachLifecycle(lifecycle)
    }

    /**
     * Tears down what was tied to this view: the presenter link, the activity-level back-stack
     * listener (nulled so it cannot be removed twice), and any pending delayed discover result.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.detachPresenter()
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
    }

    override fun onRemoveClicked(contact: DataRecord) {
        viewModel.deleteContact(contact)
    }

    /**
     * Passes the contact's "id" text under the extra key "id" to the detail screen, with a
     * localized title.
     */
    override fun onItemClicked(contact: DataRecord) {
        val activity = activity ?: return
        val s = Intent()
        s.putExtra("id", contact.getText("id"))
        Navigator.openClass(activity, s, ContactDetailFragment::class.java, LocalizationUtil.getStringFromDb("networking_title_detail"))
    }

    /**
     * Shared by both swipe layouts and by the back-stack listener. The search is cleared before
     * viewModel.start so the reloaded list is not filtered by an earlier query.
     */
    override fun onRefresh() {
        this.clearSearchText()
        viewModel.start()
    }

    /**
     * Collapses an open panel, and the panel listener then removes the avatar fragment. Dragging
     * is re-enabled afterwards. scheduleDiscoverAvatars calls this on every path, so the panel
     * always ends the discover flow closed.
     */
    override fun clearList() {
        val view = view ?: return
        if (isSlidingPanelOpen()) {
            view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
        }
        enableSlidingTouch(view)
    }

    /**
     * A null count changes nothing. A count above 0 shows the banner and the request row with the
     * number, a click target and a spoken description such as "3 " followed by the
     * pending-requests label. A count of 0 or less hides the row and lets updateTopView decide
     * about the banner.
     */
    private fun showContactRequestCount(count: Int?) {
        val view = view ?: return
        if (count != null) {
            if (count > 0) {
                ViewUtils2.show(view!!.findViewById<LinearLayout>(ViewIds.topView))
                ViewUtils2.show(view!!.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest))
                view!!.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        openContactRequests()
                    }
                })
                view!!.findViewById<LoopdTextView>(ViewIds.tvContactRequestCount).text = count.toString()
                setTopViewBackground(view)
                view!!.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest).setContentDescription(count.toString() + " " + LocalizationUtil.getStringFromDb("networking_label_pending_requests"))
            } else {
                ViewUtils2.hide(view!!.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest))
                updateTopView(view)
            }
        }
    }

    /**
     * Despite its name, this switches the screen to the discover info layout: it hides the
     * download view and the list and shows the info view. When z is false the text is set to the
     * not-discoverable message; when true the existing text is kept.
     */
    override fun setLoading(z: Boolean) {
        var view = view ?: return
        ViewUtils2.hide(view.findViewById<RelativeLayout>(ViewIds.downloadView))
        ViewUtils2.hide(view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
        ViewUtils2.show(view.findViewById<View>(ViewIds.contactsDiscoverInfo))
        val stuff: Drawable = DialogHelper.createDrawable(
                1, LocalizationUtil.getEventInt("buttonBackgroundColor"),
                0, 0, Color.WHITE)
        val infoButton: ImageView? = view.findViewById<ImageView>(ViewIds.discoverInfoButton)
        infoButton?.background = stuff
        if (!z) {
            view.findViewById<LoopdTextView>(ViewIds.tvDiscoverInfo).text = LocalizationUtil.getStringFromDb("networking_label_settings_not_discoverable")
        }
        // The info button is debounced at 300 ms. It swaps back to the sliding layout, forces the
        // discover layout fully opaque (its alpha may have been faded by a slide), and expands the
        // panel.
        infoButton!!.setOnClickListener(object : DebouncedClickListener(300) {
            override fun onSingleClick(v: View?) {
                ViewUtils2.hide(view.findViewById<View>(ViewIds.contactsDiscoverInfo))
                ViewUtils2.show(view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
                val discoverLayout: LinearLayout? = view.findViewById<LinearLayout>(ViewIds.discoverLayout)
                if (discoverLayout != null) {
                    discoverLayout.alpha = 1f
                }
                expandDiscoverPanel()
            }
        })
        activity?.invalidateOptionsMenu()
        infoButton?.setContentDescription(LocalizationUtil.getStringFromDb("networking_action_discover"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 0 with RESULT_OK and a KEY_RESULT of "RESULT_REFRESH" triggers a
        // banner update and a refresh. OK with a null intent or a blank or different result does
        // nothing. A non-OK result, or any other request code, re-evaluates the discover info
        // instead.
        if (requestCode == 0) {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) {
                    return
                }

                val result = data.getStringExtra("KEY_RESULT")
                if (StringUtil.isNullOrBlank(result)) {
                    return
                }

                if ("RESULT_REFRESH" == result) {
                    showContactRequestCount(viewModel.contactCount2.value)
                    onRefresh()
                }
            } else {
                updateDiscoverInfo()
            }

        } else {
            updateDiscoverInfo()
        }
    }

    override fun showFile(file: File) {
        val context = context ?: return
        val uri: Uri
        // From API 24 a content Uri is built through a FileProvider whose authority must be the
        // package name plus ".fileprovider". Older versions share a plain file Uri.
        if (24 <= Build.VERSION.SDK_INT) {
            uri = FileProvider.getUriForFile(
                    context, context!!.applicationContext.packageName + ".fileprovider", file)
        } else {
            uri = Uri.fromFile(file)
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Mobile app contacts export")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "text/csv"
        // The read-permission flag lets the receiving app open the content Uri. The intent is
        // started directly, without a chooser.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(intent)
    }

    /**
     * Shows a localized single-button alert. OK dismisses the dialog and, when closeOnOk is set,
     * closes this screen through Navigator.
     */
    override fun showAlert(msgLocalization: String, closeOnOk: Boolean) {
        var view = view ?: return
        val conf = object : InfoDialog.PositiveClickListener {
            override fun onPositiveClick(view: View?, dialog: InfoDialog) {
                dialog.dismiss()
                if (closeOnOk)
                    closeScreen()
            }
        }
        DialogHelper.showDialog(view.context, false, "", LocalizationUtil.getStringFromDb(msgLocalization), LocalizationUtil.getStringFromDb("general_alert_button_ok"), conf)
    }

    /**
     * The list is cast to ArrayList<Any> and handed to populateContacts, which inserts the header
     * into it.
     */
    override fun showContacts(sort: String, contacts: List<DataRecord>) {
        val view = view ?: return
        ViewUtils2.hide(view.findViewById<View>(ViewIds.contactsDiscoverInfo))
        ViewUtils2.hide(view.findViewById<RelativeLayout>(ViewIds.downloadView))
        ViewUtils2.show(view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
        populateContacts(sort, contacts as ArrayList<Any>)
        activity?.invalidateOptionsMenu()
    }

    /**
     * Shows the localized text for the given key as a short toast. A null view is used as a sign
     * the fragment is gone, and then nothing is shown.
     */
    override fun showMessage(msgLocalization: String) {
        if (view == null) {
            return
        }

        Toast.makeText(context, LocalizationUtil.getStringFromDb(msgLocalization), Toast.LENGTH_SHORT).show()


    }

    /**
     * Removes the contact from the adapter's sent-request section only.
     */
    override fun openContact(contact: DataRecord) {
        if (getAdapter() != null) {
            getAdapter()!!.removeSentRequest(contact)
        }
    }

    /**
     * After removal, refreshContactRequestView may switch to the info screen if the list has
     * become empty.
     */
    override fun removeContact(contact: DataRecord) {
        if (getAdapter() != null) {
            getAdapter()!!.removeContact(contact)
        }
        refreshContactRequestView()
    }

    override fun onConnectRequested(contact: DataRecord) {

    }

    override fun onStatusClicked(contact: DataRecord) {
        viewModel.cancelRequest(contact)
    }

    /**
     * Drives the end of the discover flow. If the panel fragment is present, it schedules avatar
     * loads and returns a delay in milliseconds. After that delay the panel collapses and the
     * results screen opens. Without the panel fragment, or with a null list, it only collapses. An
     * empty list collapses and shows a no-contacts toast.
     */
    private fun scheduleDiscoverAvatars(contacts: List<DataRecord>?) {
        var view = view ?: return
        if (contacts != null) {
            if (contacts.size > 0) {
                val fragment = getDiscoverPanelFragment()
                if (fragment != null && fragment is AvatarLoadingFragment) {
                    val time = fragment.scheduleAvatarLoads(contacts)
                    // A new Handler replaces the field on each non-empty result. The delayed
                    // runnable keeps the contacts list it was given.
                    handler = Handler()
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            clearList()
                            showDiscoverContacts(contacts)
                        }
                    }, time)
                } else {
                    clearList()
                }
            } else {
                clearList()
                // The string resource's text is used as a lookup key into the localization
                // database, and the toast shows the localized result.
                Toast.makeText(view.context.applicationContext, LocalizationUtil.getStringFromDb(getString(R.string.networking_msg_no_contact_discover)), Toast.LENGTH_SHORT).show()
            }

        } else {
            clearList()
        }
    }

    /**
     * Only a BaseActivity host can show the results. With any other activity, the discovered
     * contacts are not displayed.
     */
    private fun showDiscoverContacts(contacts: List<DataRecord>) {
        val activity = activity ?: return
        if (activity is BaseActivity) {
            val fragment = DiscoverContactsFragment.newInstance(contacts, LocalizationUtil.getStringFromDb("networking_title_discovered_contacts"), 1)
            val baseActivity = activity as BaseActivity
            openChildFragment(baseActivity, fragment)
        }
    }

    /**
     * Runs under the fragment's monitor, shared with populateSentRequests, because both update the
     * one adapter. It returns when there is no view, activity or sort label. A null list returns
     * after the panel is shown. A non-empty list gets the contacts header at index 0, so [a, b, c]
     * becomes [header, a, b, c]. The list views are then shown, any refresh spinners are stopped,
     * and the adapter is created once and given the list.
     */
    private fun populateContacts(sort: String?, list: ArrayList<Any>?) {
        synchronized(this) {
            val view = view ?: return
            val activity = activity ?: return
            if (sort == null) return
            showDiscoverPanelView(view)
            if (list == null) return
            if (list!!.size > 0) {
                list!!.add(0, myContactHeader)
                ViewUtils2.hide(view.findViewById<View>(ViewIds.contactsDiscoverInfo))
                ViewUtils2.hide(view.findViewById<RelativeLayout>(ViewIds.downloadView))
                ViewUtils2.show(view.findViewById<LinearLayout>(ViewIds.topView))
                ViewUtils2.show(view.findViewById<LoopdEditText>(ViewIds.searchView))
                ViewUtils2.show(view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
                ViewUtils2.show(view.findViewById<FrameLayout>(ViewIds.contactLayout))
                val swipe = view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false)
                }

                val swipeInfo = view.findViewById<SwipeRefreshLayout>(ViewIds.emptyRefreshLayout)
                if (swipeInfo.isRefreshing()) {
                    swipeInfo.setRefreshing(false)
                }
                if (getAdapter() == null) {
                    // Whichever populate method runs first creates the adapter with an empty list
                    // and attaches it to the RecyclerView. Later calls only replace that adapter's
                    // sections.
                    setAdapter(ContactAdapter(viewModel.isOnline(), ArrayList<Any>(), 1, viewModel.isEmpty))
                    val view1 = view.findViewById<RecyclerView>(ViewIds.recyclerViewMyContact)
                    val context1 = view.context.applicationContext
                    view1.setLayoutManager(createLayoutManager(context1))
                    view1.setAdapter(getAdapter())
                }
                getAdapter()?.setContacts(sort, list)
                activity?.invalidateOptionsMenu()
                setTopViewBackground(view)
            } else {
                // Empty data hides the contact layout only before any adapter exists, so a list
                // already on screen is kept.
                if (getAdapter() == null) {
                    ViewUtils2.hide(view.findViewById<FrameLayout>(ViewIds.contactLayout))
                }
                updateTopView(view)
            }
        }
    }

    /**
     * Mirrors populateContacts, but puts sentRequestHeader first and fills the adapter's
     * sent-request section. Unlike populateContacts, it has no null check on sort because the
     * parameter is non-null.
     */
    private fun populateSentRequests(sort: String, list: ArrayList<Any>?) {
        synchronized(this) {
            val view = view ?: return
            val activity = activity ?: return
            showDiscoverPanelView(view)
            if (list == null) return
            if (list!!.size > 0) {
                list!!.add(0, sentRequestHeader)
                ViewUtils2.hide(view.findViewById<View>(ViewIds.contactsDiscoverInfo))
                ViewUtils2.hide(view.findViewById<RelativeLayout>(ViewIds.downloadView))
                ViewUtils2.show(view.findViewById<LinearLayout>(ViewIds.topView))
                ViewUtils2.show(view.findViewById<LoopdEditText>(ViewIds.searchView))
                ViewUtils2.show(view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
                ViewUtils2.show(view.findViewById<FrameLayout>(ViewIds.contactLayout))
                val swipe = view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false)
                }

                val swipeInfo = view.findViewById<SwipeRefreshLayout>(ViewIds.emptyRefreshLayout)
                if (swipeInfo.isRefreshing()) {
                    swipeInfo.setRefreshing(false)
                }
                if (getAdapter() == null) {
                    setAdapter(ContactAdapter(viewModel.isOnline(), ArrayList<Any>(), 1, viewModel.isEmpty))
                    val view1 = view.findViewById<RecyclerView>(ViewIds.recyclerViewMyContact)
                    val context1 = view.context.applicationContext
                    view1.setLayoutManager(createLayoutManager(context1))
                    view1.setAdapter(getAdapter())
                }
                getAdapter()?.setSentRequests(sort, list)
                activity?.invalidateOptionsMenu()
                setTopViewBackground(view)
            } else {
                if (getAdapter() == null) {
                    ViewUtils2.hide(view.findViewById<FrameLayout>(ViewIds.contactLayout))
                }
                updateTopView(view)
            }
        }
    }

    /**
     * Enabling shows both discover buttons and makes discoverButton the panel's drag handle.
     * Disabling only hides the buttons and leaves the drag view as it was.
     */
    override fun updateDiscoverButtons(enabled: Boolean) {
        val view = view ?: return
        if (enabled) {
            ViewUtils2.show(view!!.findViewById<ImageView>(ViewIds.discoverButton))
            ViewUtils2.show(view!!.findViewById<ImageView>(ViewIds.dragedDiscoverButton))
            view!!.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).setDragView(view!!.findViewById<ImageView>(ViewIds.discoverButton))
        } else {
            ViewUtils2.hide(view!!.findViewById<ImageView>(ViewIds.discoverButton))
            ViewUtils2.hide(view!!.findViewById<ImageView>(ViewIds.dragedDiscoverButton))
        }
    }

    companion object
}
