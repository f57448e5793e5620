/*
 * Drives a contacts list that works in one of two modes: mode 2 sends loading, paging, subscribing
 * and listing to the repository's pending-contact calls, and any other value sends them to the
 * discover calls. attach must run before any event is handled. It stores the view weakly and
 * observes result, whose String and ApiResult values handleEvent turns into alerts, messages and
 * per-contact callbacks. detach forwards the lifecycle and clears pending handler callbacks. Every
 * view call goes through the weak reference, so it is skipped once the view is cleared or
 * collected.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.melvovio.app.modules.networking.helper.ApiResult
import com.melvovio.app.modules.networking.helper.ContactActionView
import com.melvovio.app.modules.networking.helper.DataSource
import com.melvovio.app.modules.networking.helper.GroupedContactsSource
import com.melvovio.app.utils.DataRecord
import java.lang.ref.WeakReference

class DiscoverViewModel(application: Application) : BaseViewModel(application), GroupedContactsSource {
    private var handler: Handler? = null

    /**
     * lateinit, so handleEvent, showError or releasePresenter called before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var discoverPresenter: WeakReference<ContactActionView>
    /**
     * 2 selects the pending calls and lists; the default 1, like any other value, selects the
     * discover ones.
     */
    private var mode: Int = 1
    override val result = MutableLiveData<Any>()
    override val count = MutableLiveData<Int>()
    override val filteredGroups: MutableLiveData<Map<String, List<DataRecord>>> = MutableLiveData()
    override val groupedContacts: MutableLiveData<Map<String, List<DataRecord>>> = MutableLiveData()

    @Synchronized
    private fun release() {
    }

    /**
     * The two badge errors reach the view only in mode 2, while ERROR_UNKNOWN is shown in every
     * mode; other strings and other event types are ignored.
     */
    private fun handleEvent(event: Any?) {
        if (event is String) {
            if (event == "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE") {
                if (mode == 2)
                    showConnectionError(true, false)
            } else if (event == "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN") {
                if (mode == 2)
                    showError("general_alert_message_something_wrong", false, false)
            } else if (event == "ERROR_UNKNOWN") {
                showError("general_alert_message_something_wrong", false, false)
            }
        } else if (event is ApiResult<*>) {
            // Each contact branch casts output to DataRecord, so a result with other output throws
            // ClassCastException.
            val res = event
            // No else branch, so an ApiResult whose response matches none of these strings does
            // nothing.
            when (res.response) {
                "ERROR_SENT_REQUEST_SUCCESS" -> onRequestSent(res.output as DataRecord)

                "ERROR_ACCEPT_REQUEST_SUCCESS" -> onRequestAccepted(res.output as DataRecord)

                "ERROR_SENT_REQUEST_UNKNOWN" -> {
                    showError("general_alert_message_something_wrong", false, false)
                    onSentRequestFailed(res.output as DataRecord)
                }
                "ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE" -> {
                    showConnectionError(true, false)
                    onAcceptRequestFailed(res.output as DataRecord)
                }
                "ERROR_ACCEPT_REQUEST_UNKNOWN" -> {
                    showError("general_alert_message_something_wrong", false, false)
                    onAcceptRequestFailed(res.output as DataRecord)
                }
                "ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE" -> {
                    showConnectionError(true, false)
                    onSentRequestFailed(res.output as DataRecord)
                }
            }
        }
    }

    private fun onRequestSent(contact: DataRecord) {
        discoverPresenter.get()?.denyContact(contact)
    }

    private fun onSentRequestFailed(contact: DataRecord) {
        // A failed send hands the contact to acceptContact, the same view call used when accepting
        // fails.
        discoverPresenter.get()?.acceptContact(contact)
    }

    private fun onRequestAccepted(contact: DataRecord) {
        discoverPresenter.get()?.showContact(contact)
    }

    /**
     * The mode is read at call time, so setMode must come first; for example, mode 2 returns
     * pendingList.
     */
    fun getContactList(): ArrayList<DataRecord> {
        return if (mode == 2) {
            repository.pendingList
        } else {
            repository.discoverList
        }
    }

    fun refreshContacts() {
        if (mode == 2) {
            repository.loadPendingContacts(this)
        } else {
            repository.loadDiscoverContacts(this)
        }
    }

    fun loadMoreContacts() {
        if (mode == 2) {
            repository.loadMorePending(this)
        } else {
            repository.loadMoreDiscover(this)
        }
    }

    fun releasePresenter() {
        discoverPresenter.clear()
    }

    fun canLoadMore(): Boolean {
        return repository.canLoadMore()
    }

    fun fetchBadgeCount() {
        repository.fetchBadge(this)
    }

    fun subscribeContacts() {
        if (mode == 2) {
            repository.subscribePending(this)
        } else {
            repository.subscribeDiscover(this)
        }
    }

    /**
     * Mode 2 fetches via fetchOwnPending and any other mode via fetchPending.
     */
    fun fetchPendingContacts() {
        if (mode == 2) {
            repository.fetchOwnPending(this)
        } else {
            repository.fetchPending(this)
        }
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun observe(lifecycleOwner: LifecycleOwner) {
        registerLifecycleOwner(lifecycleOwner)
    }

    /**
     * Runs the lifecycle step and then release before dropping every callback and message queued
     * on the handler, if one was set.
     */
    fun detach(lifecycle: Lifecycle) {
        onLifecycleDestroy(lifecycle)
        release()
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
    }

    /**
     * A second attach adds a new Observer, so each later result value would be handled once per
     * attach. LiveData delivers values only while lifecycleOwner is at least started.
     */
    fun attach(lifecycleOwner: LifecycleOwner, discoverPresenter: ContactActionView) {
        this.discoverPresenter = WeakReference(discoverPresenter)
        observe(lifecycleOwner)
        result.observe(lifecycleOwner, Observer { event ->
            handleEvent(event)
        })
    }

    /**
     * With isAlert false the text goes to showMessage and isDismissable is unused; every call in
     * this class passes false.
     */
    private fun showError(errorMessage: String, isAlert: Boolean, isDismissable: Boolean) {
        if (isAlert) {
            discoverPresenter.get()?.showAlert(errorMessage, isDismissable)
        } else {
            discoverPresenter.get()?.showMessage(errorMessage)
        }
    }

    override fun clearPresenter() {

    }

    /**
     * Every caller here passes true, so the connection text always appears as an alert that cannot
     * be dismissed.
     */
    private fun showConnectionError(isOffline: Boolean, isDismissable: Boolean) {
        if (isOffline)
            discoverPresenter.get()?.showAlert("general_alert_message_please_check_your_connection", isDismissable)
        else
            discoverPresenter.get()?.showMessage("general_alert_message_please_check_your_connection")
    }

    fun onContactSelected(contact: DataRecord) {
        val status = contact.getTextOrDefault("status", "")
        // The match is exact, so only "pending" opens the pending contact; any other status, or
        // the "" default when none is read, goes to openContact.
        if ("pending" == status) {
            repository.openPendingContact(this as DataSource, contact)
        } else {
            repository.openContact(this, contact)
        }
    }

    /**
     * Only forwards the lifecycle to registerLifecycle.
     */
    fun onLifecycleDestroy(lifecycle: Lifecycle) {
        registerLifecycle(lifecycle)
    }

    private fun onAcceptRequestFailed(contact: DataRecord) {
        discoverPresenter.get()?.acceptContact(contact)
    }


}
