/*
 * Shows a list of contacts from a DiscoverViewModel in one of two modes: mode 2 shows the view
 * model's groupedContacts, while any other value shows filteredGroups together with a count badge.
 * onCreate gets the view model, passes it the mode and this fragment, then registers LiveData
 * observers in requestContactsPermission. Each emission takes the map's first key as the sort name
 * and its list as the rows for showContacts. showContacts adds a header row, creates the adapter
 * once and switches between the list and the empty views. Tapping the badge opens a new mode-2
 * instance as a child fragment, holding a copy of the first group.
 */
package com.melvovio.app.modules.contact.detail.notes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.viewids.ViewIds
import com.melvovio.app.BaseActivity
import com.melvovio.app.TCActivity
import com.melvovio.app.modules.contacts.ContactManager
import com.melvovio.app.modules.launcher.LauncherDrawer
import com.melvovio.app.modules.networking.helper.ContactActionView
import com.melvovio.app.modules.networking.view.viewmodel.DiscoverViewModel
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.LauncherModules
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.show
import com.melvovio.app.views.DialogHelper
import com.melvovio.app.views.InfoDialog
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdTextView
import com.melvovio.mkusapp300000470.R

/**
 * Acts as the view model's ContactActionView, as the badge's click listener and as the refresh
 * listener of all three refresh layouts.
 */
class DiscoverContactsFragment : ContactListFragment(), ContactActionView, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    // 1 = nearby contacts, 2 = discovered contacts
    private var mode: Int = 1

    /**
     * Only clearCache touches this map, emptying it when it is not null.
     */
    private var cache: HashMap<Any, Any>? = null

    /**
     * Edit mode changes need no handling here; onCreate switches edit mode on with
     * setEditMode(true).
     */
    override fun onEditModeChanged(editMode: Boolean) {}

    /**
     * Assigned in onCreate, so any access before onCreate throws because the property is lateinit.
     */
    private lateinit var viewModel: DiscoverViewModel
    // Empty in a fragment that the system recreated, as newInstance sets it and no Bundle keeps it.
    private var discoveredContacts: List<DataRecord> = ArrayList()

    /**
     * Sets the action bar title as a side effect. Mode 2 gets the localized discovered-contacts
     * title, and any other mode gets LauncherModules' title for "100" and the current event id.
     * Every path, including a missing activity or action bar, returns the base class result
     * unchanged.
     */
    override fun canRefresh(): Boolean {
        val context = activity ?: return super.canRefresh()
        val eventId = EventManager.getInstance().eventId
        if (context is TCActivity) {
            val actionBar = context.supportActionBar ?: return super.canRefresh()
            if (2 == mode) {
                actionBar.title = LocalizationUtil.getStringFromDb("networking_title_discovered_contacts")
            } else {
                actionBar.title = LauncherModules.getLauncherTitle("100", eventId)
            }
        }
        return super.canRefresh()
    }

    /**
     * Reverses showEmptyState by hiding both empty views and showing the list's refresh layout;
     * does nothing once the view is gone.
     */
    override fun showContent() {
        val view = getView() ?: return
        view.findViewById<View>(ViewIds.emptySearchView).hide()
        view.findViewById<View>(ViewIds.emptyNearByView).hide()
        view.findViewById<View>(ViewIds.swipeRefreshLayout).show()
    }

    /**
     * Mode 2 shows emptyNearByView and other modes show emptySearchView, hiding the other empty
     * view. The list's refresh layout is hidden in both cases.
     */
    override fun showEmptyState() {
        val localView = this.view ?: return
        if (2 == mode) {
            localView.findViewById<View>(ViewIds.emptyNearByView).show()
            localView.findViewById<View>(ViewIds.emptySearchView).hide()
        } else {
            localView.findViewById<View>(ViewIds.emptySearchView).show()
            localView.findViewById<View>(ViewIds.emptyNearByView).hide()
        }
        localView.findViewById<View>(ViewIds.swipeRefreshLayout).hide()
    }

    /**
     * Builds a new list with the mode's header at index 0, followed by the view model's current
     * contacts. Unlike showContacts, it adds the header even when there are no contacts, so an
     * empty result has size 1.
     */
    override fun fetchContacts(): ArrayList<Any> {
        val contacts = ArrayList<Any>()
        if (2 == mode) {
            contacts.add(0, discoveredContactHeader)
        } else {
            contacts.add(0, nearbyContactHeader)
        }
        contacts.addAll(viewModel.getContactList())
        return contacts
    }

    /**
     * Returns early without a view, so a late view-model callback shows no toast for a fragment
     * that is off screen.
     */
    override fun showMessage(msgLocalization: String) {
        if (view == null) return
        Toast.makeText(context, LocalizationUtil.getStringFromDb(msgLocalization), Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the localized message with a localized OK button. If reloadOnOk is true, OK also calls
     * requestStoragePermission, which closes this fragment through Navigator. After the dialog is
     * shown, the spinners that fit the message key are stopped.
     */
    override fun showAlert(msgLocalization: String, reloadOnOk: Boolean) {
        val view = this.view ?: return
        val contactsFragment = this@DiscoverContactsFragment
        DialogHelper.showDialog(view.context,
                false,
                "",
                LocalizationUtil.getStringFromDb(msgLocalization),
                LocalizationUtil.getStringFromDb("general_alert_button_ok"),
                object : InfoDialog.PositiveClickListener {
                    override fun onPositiveClick(v: View?, dialog: InfoDialog) {
                        dialog.dismiss()
                        if (reloadOnOk) {
                            contactsFragment.requestStoragePermission()
                        }
                    }
                })
        // The connection error stops all three spinners. The location error leaves
        // emptySearchRefreshLayout as it is, and any other key leaves emptyNearByViewRefreshLayout
        // as it is.
        if ("general_alert_message_please_check_your_connection" == msgLocalization) {
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing = false
            }
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
            }
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing = false
            }
        } else if ("networking_error_enable_location" == msgLocalization) {
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
            }
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing = false
            }
        } else {
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
            }
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing = false
            }
        }
    }

    /**
     * Every sort callback clears the search text first, then asks the view model for data. Each
     * sort maps to its own view-model call, as the code shows.
     */
    override fun sortByMostRecent() {
        clearSearchText()
        viewModel.fetchPendingContacts()
    }

    override fun sortByCompany() {
        clearSearchText()
        viewModel.loadMoreContacts()
    }

    /**
     * Order matters here. The view model must exist and know the mode before
     * requestContactsPermission chooses which LiveData to observe. ContactManager's sort order is
     * reset to "SORT_FIRST_NAME" each time a fragment is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders
                .of(this)
                .get(DiscoverViewModel::class.java)
        viewModel.setMode(mode)
        viewModel.attach(this, this)
        // Registers the LiveData observers for the current mode, with this fragment as lifecycle
        // owner.
        requestContactsPermission()
        setEditMode(true)
        ContactManager.setSortOrder("SORT_FIRST_NAME")
    }

    /**
     * Calls clearPresenter when the view goes, while the view model stays scoped to the fragment.
     * The UI callbacks also return early when view is null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.clearPresenter()
        clearCache()
    }

    /**
     * The null check is needed because the map is nullable; onDestroyView calls this after
     * clearPresenter.
     */
    override fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }

    /**
     * Only modes other than 2 show a badge, so only they refresh the badge count.
     */
    override fun onSortChanged() {
        clearSearchText()
        if (2 != mode) {
            viewModel.fetchBadgeCount()
        }
    }

    override fun sortByLastName() {
        clearSearchText()
        viewModel.refreshContacts()
    }

    override fun sortByFirstName() {
        clearSearchText()
        viewModel.subscribeContacts()
    }

    /**
     * Inflates without attaching, because the fragment's container adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.layout_discovered_fragment, container, false)
        return rootView
    }

    /**
     * Passes the fragment's lifecycle to the view model's detach on every start.
     */
    override fun onStart() {
        super.onStart()
        viewModel.detach(lifecycle)
    }

    /**
     * Connection requests go to the view model. onRemoveClicked, onItemClicked and the other empty
     * callbacks below do nothing in this fragment.
     */
    override fun onConnectRequested(contact: DataRecord) {
        viewModel.onContactSelected(contact)
    }

    override fun onRemoveClicked(contact: DataRecord) {
    }

    override fun onItemClicked(contact: DataRecord) {
    }

    /**
     * The same fragment listens to all three refresh layouts, so the inherited onRefresh gets no
     * sign of which one was pulled. The search field also reports its text changes to this
     * fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.applyFonts(view as ViewGroup)
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).setOnRefreshListener(this)
        view.findViewById<LoopdEditText>(ViewIds.searchView).addTextChangedListener(this)
        if (activity != null) {
            // Rebuilds the options menu now that a view exists, because onCreateOptionsMenu
            // returns early without one and reads the search text.
            activity!!.invalidateOptionsMenu()
        }
        // The cast needs the list passed to newInstance to really be an ArrayList (reapplySort
        // wraps its list in one). showContacts adds its header to a copy, so the list stays as
        // passed when the view is created again.
        showContacts("SORT_DEFAULT", discoveredContacts as ArrayList<Any>)
    }

    /**
     * Only the current mode's order-by item opens the sort menu. Every item, that one included, is
     * still passed on to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (2 == mode) {
            if (item.itemId == getContactsAction()) {
                showSortMenu()
            }
        } else {
            if (item.itemId == getNearbyAction()) {
                showSortMenu()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the my-contacts, sent-requests and discovered items, then leaves one order-by item
     * visible. Mode 2 uses the getContactsAction id and hides the getNearbyAction item; other
     * modes do the reverse. A missing item is added with an always-shown, tinted filter icon. In
     * every case the item is enabled only while the search field is blank.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (context == null || requireContext().applicationContext == null) return
        val localActivity = activity ?: return
        val localView = this.view ?: return
        val myContactsItem = menu.findItem(getMyContactsAction())
        if (myContactsItem != null) myContactsItem.isVisible = false
        val sentRequestsItem = menu.findItem(getSentRequestAction())
        if (sentRequestsItem != null) sentRequestsItem.isVisible = false
        val discoverContactItem = menu.findItem(getDiscoveredAction())
        if (discoverContactItem != null) discoverContactItem.isVisible = false
        var nearMeContact = menu.findItem(getNearbyAction())
        val discoveredContactItem = menu.findItem(getContactsAction())
        if (2 == mode) {
            if (nearMeContact != null) nearMeContact.isVisible = false
            if (discoveredContactItem == null) {
                // nearMeContact is reused for the added item, which in this branch carries the
                // getContactsAction id.
                nearMeContact = menu.add(Menu.NONE, getContactsAction(),
                        Menu.NONE, LocalizationUtil.getStringFromDb("networking_label_order_by"))
                nearMeContact?.setIcon((ViewUtils.tintDrawableMultiply(localActivity, R.drawable.icon_sessionfilter, LocalizationUtil.getEventInt("navigationColor"))))
                nearMeContact?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                nearMeContact?.setEnabled(StringUtil.isNullOrBlank(localView.findViewById<LoopdEditText>(ViewIds.searchView)
                        .text.toString()))
            } else {
                discoveredContactItem.setEnabled(StringUtil.isNullOrBlank(localView.findViewById<LoopdEditText>(ViewIds.searchView).text.toString()))
            }
        } else {
            if (discoveredContactItem != null) discoveredContactItem.isVisible = false
            if (nearMeContact == null) {
                nearMeContact = menu.add(Menu.NONE, getNearbyAction(),
                        Menu.NONE, LocalizationUtil.getStringFromDb("networking_label_order_by"))
                nearMeContact?.setIcon((ViewUtils.tintDrawableMultiply(localActivity, R.drawable.icon_sessionfilter, LocalizationUtil.getEventInt("navigationColor"))))
                nearMeContact?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                nearMeContact?.setEnabled(StringUtil.isNullOrBlank(localView.findViewById<LoopdEditText>(ViewIds.searchView).text.toString()))
            } else {
                nearMeContact.setEnabled(StringUtil.isNullOrBlank(localView.findViewById<LoopdEditText>(ViewIds.searchView).text.toString()))
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only a LauncherDrawer host shows the back arrow; other activities are left as they are.
        if (activity is LauncherDrawer) {
            (activity as LauncherDrawer).showBackArrow()
        }
    }

    /**
     * Accept and deny only change the adapter row's state. With no adapter, which is the case
     * before the first non-empty list, they do nothing.
     */
    override fun acceptContact(contact: DataRecord) {
        adapter?.markConnected(contact)
    }

    override fun denyContact(contact: DataRecord) {
        adapter?.markRequestSent(contact)
    }

    override fun addToAddressBook() {
    }

    override fun sendEmail() {
    }

    override fun onStatusClicked(contact: DataRecord) {
    }

    /**
     * A null count changes nothing, and zero or less hides the badge. A positive count shows the
     * badge, sets its text and accessibility description, and makes it clickable. Example: 3 gives
     * the text "3" and a description of "3 " followed by the localized nearby label.
     */
    private fun updateNearbyCount(integer: Int?) {
        val localView = view ?: return
        if (integer != null) {
            if (integer > 0) {
                localView.findViewById<View>(ViewIds.viewNearByContact).show()
                val badgeCountTextView = localView.findViewById<LoopdTextView>(ViewIds.tvNearByContactCount)
                badgeCountTextView.text = integer.toString()
                localView.findViewById<View>(ViewIds.viewNearByContact).setOnClickListener(this)
                localView.findViewById<View>(ViewIds.viewNearByContact).contentDescription = (integer.toString() + " " +
                        LocalizationUtil.getStringFromDb("networking_label_contacts_nearby"))
            } else {
                localView.findViewById<View>(ViewIds.viewNearByContact).hide()
            }
        }
    }

    private fun requestContactsPermission() {
        if (2 == mode) {
            // Only the map's first key and its list are used. A null or empty map leaves the
            // screen unchanged, and the cast requires that key's list to be a non-null ArrayList.
            viewModel.groupedContacts.observe(this, Observer { stringListMap ->
                val keys = stringListMap?.keys
                if (keys != null && keys.isNotEmpty()) {
                    val dataRecords: List<DataRecord>? = stringListMap?.get(keys.elementAt(0))
                    val orderBy = keys.elementAt(0)
                    showContacts(orderBy, dataRecords as ArrayList<Any>)
                }
            })
        } else {
            // Other modes also observe the count, which drives the badge, and read filteredGroups
            // instead of groupedContacts.
            viewModel.count.observe(this, Observer { count -> updateNearbyCount(count) })
            viewModel.filteredGroups.observe(this, Observer { stringListMap ->
                val keys = stringListMap?.keys
                if (keys != null && keys.isNotEmpty()) {
                    val dataRecords: List<DataRecord>? = stringListMap?.get(keys.elementAt(0))
                    val orderBy = keys.elementAt(0)
                    showContacts(orderBy, dataRecords as ArrayList<Any>)
                }
            })
        }
    }

    /**
     * The badge is the only view with this fragment as its click listener, set in
     * updateNearbyCount.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.viewNearByContact -> reapplySort()
        }
    }

    /**
     * Closes this fragment through Navigator; showAlert calls it when its dialog was asked to
     * reload on OK.
     */
    private fun requestStoragePermission() {
        Navigator.closeFragment(this)
    }

    /**
     * Opens a mode-2 child fragment holding a copy of the first group from groupedContacts, titled
     * with the nearby label. It needs a BaseActivity host and a loaded, non-empty map, otherwise
     * nothing happens. The !! requires the first key to map to a list.
     */
    private fun reapplySort() {
        val context = activity ?: return
        if (context is BaseActivity) {
            val stringListMap = viewModel.groupedContacts.value ?: return
            val keys = stringListMap.keys
            if (keys.isNotEmpty()) {
                val dataRecords = stringListMap[keys.elementAt(0)]
                val contactsFragment = newInstance(ArrayList(dataRecords!!),
                        LocalizationUtil.getStringFromDb("networking_label_contacts_nearby"),
                        2)
                openChildFragment(context, contactsFragment)
            }
        }
    }

    /**
     * Lists with at least one element are shown with a header row at index 0, added to a copy so
     * the list passed in stays as it is. An empty list shows the empty state instead and gets no
     * header.
     */
    private fun showContacts(sorter: String, contacts: ArrayList<Any>) {
        val discoveredContacts = ArrayList<Any>(contacts)
        val localView = view ?: return
        val context = activity ?: return
        if (discoveredContacts.size > 0) {
            // The header row goes first
            if (2 == mode) {
                discoveredContacts.add(0, discoveredContactHeader)
            } else {
                discoveredContacts.add(0, nearbyContactHeader)
            }
            localView.findViewById<View>(ViewIds.swipeRefreshLayout).show()
            // All three spinners are stopped on both paths, so a pull on any refresh layout ends
            // once a list arrives.
            if (localView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
                localView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
            }
            if (localView.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing) {
                localView.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing = false
            }
            if (localView.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing) {
                localView.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing = false
            }
            // The adapter and layout manager are created once, on the first non-empty list, and
            // start empty; later calls only replace the rows. Example: two records in mode 2 reach
            // setContacts as three rows, with the header first.
            if (null == adapter) {
                adapter = ContactListFragment.ContactAdapter(viewModel.isOnline, ArrayList(), 2, viewModel.canLoadMore())
                localView.findViewById<RecyclerView>(ViewIds.recyclerViewDiscoveredContact).layoutManager = createLayoutManager(localView.context.getApplicationContext())
                localView.findViewById<RecyclerView>(ViewIds.recyclerViewDiscoveredContact).adapter = adapter
            }
            adapter?.setContacts(sorter, discoveredContacts)
            showContent()
        } else {
            if (localView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
                localView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
            }
            if (localView.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing) {
                localView.findViewById<SwipeRefreshLayout>(ViewIds.emptySearchRefreshLayout).isRefreshing = false
            }
            if (localView.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing) {
                localView.findViewById<SwipeRefreshLayout>(ViewIds.emptyNearByViewRefreshLayout).isRefreshing = false
            }
            // Without an adapter the list layout is just hidden. With one, the empty list is
            // passed so that old rows are removed.
            if (null == adapter) {
                localView.findViewById<View>(ViewIds.swipeRefreshLayout).hide()
            } else {
                adapter?.setContacts(sorter, discoveredContacts)
            }
            showEmptyState()
        }
    }

    /**
     * Adds one contact to the shown rows; the call has no effect until an adapter exists.
     */
    override fun showContact(contact: DataRecord) {
        adapter?.addContact(contact)
    }

    companion object {
        /**
         * The title is stored in the arguments under "title". The mode decides the header row, the
         * observed LiveData, the empty view and the menu items.
         */
        fun newInstance(discoveredContacts: List<DataRecord>, title: String, mode: Int): DiscoverContactsFragment {
            val fragment = DiscoverContactsFragment()
            val args = Bundle()
            args.putString("title", title)
            // discoveredContacts and mode are set as plain fields, not through the Bundle, so they
            // are lost if the system recreates the fragment, which then shows an empty list; only
            // "title" survives in the arguments.
            fragment.discoveredContacts = discoveredContacts
            fragment.mode = mode
            fragment.arguments = args
            return fragment
        }
    }
}
