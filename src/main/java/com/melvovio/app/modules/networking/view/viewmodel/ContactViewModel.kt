/*
 * Connects a contact-list view to the inherited repository, passing itself as the
 * ContactDataSource callback to every repository request. Results come back through the LiveData
 * fields and through events, where handleEvent turns each String code or ApiResult into a call on
 * the view. The view is held by a weak reference set in attach, so attach must run before any
 * method that reads it. saveOperations writes batched operations to the system contacts provider,
 * and fetchLocation stores the device location through the repository.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.ContentProviderOperation
import android.location.Location
import android.provider.ContactsContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.networking.helper.ApiResult
import com.melvovio.app.modules.networking.helper.ContactDataSource
import com.melvovio.app.modules.networking.helper.ContactListView
import com.melvovio.app.utils.LocationFinder
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.DataRecord
import java.io.File
import java.lang.ref.WeakReference

class ContactViewModel(application: Application)
    : BaseViewModel(application)
    , ContactDataSource {

    /**
     * Held weakly so this view model does not keep the view alive; each use goes through get()?.
     * so calls are skipped once the view is gone. As a lateinit property, reading it before attach
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var contactPresenter: WeakReference<ContactListView>

    /**
     * Observed in attach, which hands each posted value to handleEvent.
     */
    override val events: MutableLiveData<Any> = MutableLiveData()

    private val groupedContacts = MutableLiveData<Map<String, ArrayList<DataRecord>>>()

    /**
     * The public field refers to the same LiveData object as the private one, so a value set on
     * either reaches observers of both; the same holds for the pairs below.
     */
    override val contactsByGroup: MutableLiveData<Map<String, ArrayList<DataRecord>>> = groupedContacts
    private val sortedGroupedContacts = MutableLiveData<Map<String, ArrayList<DataRecord>>>()

    override val contactsByLetter: MutableLiveData<Map<String, ArrayList<DataRecord>>> =
            sortedGroupedContacts

    private val contactCount = MutableLiveData<Int>()

    override val contactCount2: MutableLiveData<Int> = contactCount

    private val contactList = MutableLiveData<List<DataRecord>>()

    override val contacts: MutableLiveData<List<DataRecord>> = contactList

    override fun clearPresenter() {

    }

    override fun exportFile(file: File) {
        // Does nothing if the view has been collected or detached.
        contactPresenter.get()?.showFile(file)
    }

    override fun saveOperations(providerOperation: ArrayList<ContentProviderOperation>) {
        // Applies all operations in one batch against the contacts authority; any exception is
        // caught and logged, so a failed write never reaches the caller.
        try {
            val app = TCApplication.getInstance().applicationContext
                    ?: return
            val results = app.contentResolver.applyBatch(ContactsContract.AUTHORITY,
                    providerOperation)
            for (result in results) {
                AppConfig.DebugLog.log("Add To Contact Book", "Result : " + result.count + " : " + result.uri)
            }
        } catch (e: Exception) {
            AppConfig.DebugLog.log("Networking", "Failed to write to contact book : " + e.message)
        }

    }

    fun attach(lifecycleOwner: LifecycleOwner, contactPresenter: ContactListView) {
        // The reference is set before observing, because LiveData may deliver its current value as
        // soon as the observer is added, and handleEvent needs the view.
        this.contactPresenter = WeakReference(contactPresenter)
        bindLifecycleOwner(lifecycleOwner)
        events.observe(lifecycleOwner, Observer<Any> { handleEvent(it) })
    }

    fun bindLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        registerLifecycleOwner(lifecycleOwner)
    }

    fun attachLifecycle(lifecycle: Lifecycle) {
        bindLifecycle(lifecycle)
    }

    fun bindLifecycle(lifecycle: Lifecycle) {
        registerLifecycle(lifecycle)
    }

    fun start() {
        // Starts the contact load, then registers for contact-request updates.
        loadContacts()
        registerForUpdates()
    }

    fun subscribe() {
        repository.loadConnectedContactsByCompany(this)
        repository.loadSentContactsByCompany(this)
    }

    fun unregisterListeners() {
        // Requests connected and sent contacts ordered by most recent; it removes no observer.
        repository
                .loadConnectedContactsByMostRecent(this)
        repository
                .loadSentContactsByMostRecent(this)
    }

    fun loadInitialContacts() {
        repository.loadConnectedContacts(this)
    }

    fun observeSortChanges() {
        repository
                .loadConnectedContactsByLastName(this)
        repository
                .loadSentContactsByLastName(this)
    }

    fun loadSortedContacts() {
        repository.loadConnectedContactsSorted(this)
        repository.loadSentContactsSorted(this)
    }

    fun detachPresenter() {
        // Clearing keeps the WeakReference object, so later get() calls return null and view calls
        // are skipped rather than failing.
        this.contactPresenter.clear()
    }

    fun refresh() {
        // Shown as a plain message, not an alert, and without finishing, before the export starts.
        showMessage(LOADING_MESSAGE, false, false)
        repository.exportContacts(this)
    }

    fun loadWithLocation() {
        // The location request is asynchronous, so discovery starts without waiting for a
        // location.
        fetchLocation()
        repository.startDiscoverContactForEvent(this)
    }

    /**
     * Loads contacts.
     */
    fun load(forceUpdate: Boolean) {
        // Exactly one branch runs: if isFirstLaunch() is true only the progress is hidden; else if
        // connected contacts exist they are shown with SORT_DEFAULT; otherwise the view gets
        // setLoading(hasContactsPermission()). Example: not first launch, no connected contacts,
        // both discoverable checks true gives setLoading(true).
        if (hasCachedContacts()) {
            contactPresenter.get()?.hideProgress()
        } else if (isUserRegistered()) {
            contactPresenter.get()?.hideProgress()
            contactPresenter.get()?.showContacts(SORT_DEFAULT, cachedContacts)
        } else {
            contactPresenter.get()?.setLoading(hasContactsPermission())
        }

        // A forced update registers for request updates; otherwise the progress is hidden and
        // contacts are loaded by first name.
        if (forceUpdate) {
            registerForUpdates()
        } else {
            contactPresenter.get()?.hideProgress()
            repository.loadConnectedContactsByFirstName(this)
        }
    }

    private fun loadContacts() {
        repository.startContactGet(this)
    }

    fun cancelRequest(contact: DataRecord) {
        repository.startCancelRequest(this, contact)
    }

    fun deleteContact(contact: DataRecord) {
        repository.startDeleteContact(this, contact)
    }

    private fun fetchLocation() {
        try {
            LocationFinder().requestLocation(getApplication<Application>(),
                    object : LocationFinder.LocationCallback() {
                        override fun onLocation(location: Location?) {
                            // Null locations are dropped, and a location is saved only while the
                            // view is still attached.
                            if (location != null) {
                                contactPresenter.get()?.let {
                                    repository.saveLocation(location)
                                }
                            }
                        }
                    })
        } catch (e: Exception) {
            AppConfig.DebugLog.log("Networking", "Error while getting location " + e.message)
        }

    }

    private fun registerForUpdates() {
        repository.requestContactRequests(this)
    }

    /**
     * Clears the view's list; load calls the view's own hideProgress instead of this helper.
     */
    private fun hideProgress() {
        contactPresenter.get()?.clearList()
    }

    private fun hasCachedContacts(): Boolean {
        return repository.isFirstLaunch()
    }

    private fun isUserRegistered(): Boolean {
        return repository.hasConnectedContacts()
    }

    /**
     * Read from the repository on every access; nothing is cached in this class.
     */
    private val cachedContacts: List<DataRecord>
        get() = repository.connectedContactList

    private fun onContactDeleted(dataRecord: DataRecord) {
        contactPresenter.get()?.removeContact(dataRecord)
    }

    private fun onContactCancelled(dataRecord: DataRecord) {
        contactPresenter.get()?.openContact(dataRecord)
    }

    private fun onRegistrantDownloaded() {
        // Clears the repository's first-launch flag before reloading with forceUpdate set, so the
        // reload registers for updates.
        setLoading(false)
        load(true)
    }

    val contacts2: ArrayList<DataRecord>
        get() = repository.connectedContacts

    val exportedContacts: ArrayList<DataRecord>
        get() = repository.sentContacts

    val displayMode: Int
        get() = repository.displayMode

    fun hasContactsPermission(): Boolean {
        // Both checks must pass; when the first is false, isDiscoverable is not called.
        return repository.isDefaultDiscoverable() && repository
                .isDiscoverable(TCApplication.getInstance().applicationContext)
    }

    val isEmpty: Boolean
        get() = repository.isDiscoverableSupported()

    // Maps repository events to presenter updates
    private fun handleEvent(any: Any?) {
        // Codes are matched exactly, and a string with no matching branch is ignored.
        if (any is String) {
            if (any == "DOWNLOAD_REGISTRANT_SUCCESS") {
                onRegistrantDownloaded()
            } else if (any == "ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE") {
                // Registrant download failures use alerts that finish when done; the later errors
                // use non-finishing alerts or messages.
                showConnectionError(true, true)
            } else if (any == "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", true, true)
            } else if (any == "ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE") {
                // Discovery failures clear the list before the message, so no partial results
                // remain shown.
                hideProgress()
                showConnectionError(false, false)
            } else if (any == "ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT") {
                hideProgress()
                showMessage("networking_msg_no_contact_discover", false, false)
            } else if (any == "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN") {
                hideProgress()
                showMessage("general_alert_message_something_wrong", false, false)
            } else if (any == "ERROR_CONTACT_DELETE_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", false, false)
            } else if (any == "ERROR_CONTACT_DELETE_INTERNET_UNAVAILABLE") {
                showConnectionError(true, false)
            } else if (any == "ERROR_CANCEL_REQUEST_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", false, false)
            } else if (any == "ERROR_CANCEL_REQUEST_INTERNET_UNAVAILABLE") {
                showConnectionError(true, false)
            } else if (any == "ERROR_EXPORT_TO_EMAIL") {
                showMessage("general_alert_message_something_wrong", false, false)
            } else if (any == "ERROR_EXPORT_TO_EMAIL") {
                showMessage("general_alert_message_something_wrong", false, false)
            } else if (any == "ERROR_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", false, false)
            }

        } else if (any is ApiResult<*>) {

            // Only these two responses are acted on. In both, output is cast to DataRecord, and the
            // cast throws ClassCastException if it holds anything else.
            val response = any.response
            // Any other response value is ignored.
            when (response) {
                "ERROR_CANCEL_REQUEST_SUCCESS" -> {
                    val dataRecord = any
                            .output as DataRecord
                    onContactCancelled(dataRecord)
                }
                "ERROR_CONTACT_DELETE_SUCCESS" -> {
                    val dataRecord = any
                            .output as DataRecord
                    onContactDeleted(dataRecord)
                }
            }
        }

    }

    private fun showMessage(message: String, isAlert: Boolean, finishOnComplete: Boolean) {
        // isAlert chooses showAlert, which takes finishOnComplete, or showMessage, which ignores
        // it.
        if (isAlert) {
            contactPresenter.get()?.showAlert(message, finishOnComplete)
        } else {
            contactPresenter.get()?.showMessage(message)
        }
    }

    /**
     * Same choice as showMessage, always with the connection key.
     */
    private fun showConnectionError(isAlert: Boolean, finishOnComplete: Boolean) {
        if (isAlert) {
            contactPresenter.get()?.showAlert(UNAVAILABLE_MESSAGE, finishOnComplete)
        } else {
            contactPresenter.get()?.showMessage(UNAVAILABLE_MESSAGE)
        }
    }

    private fun setLoading(active: Boolean) {
        // Only forwards the flag to the repository's first-launch setting, which hasCachedContacts
        // reads back.
        repository.setFirstLaunch(active)
    }

    companion object {
        /**
         * These keys are passed to the view as identifiers, not as display text.
         */
        private const val UNAVAILABLE_MESSAGE = "general_alert_message_please_check_your_connection"
        private const val LOADING_MESSAGE = "general_alert_message_loading"
        private const val SORT_DEFAULT = "SORT_DEFAULT"
    }

}
