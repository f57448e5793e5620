/*
 * Connects the scan screen to ContactManager by forwarding first-launch, discoverable and
 * show-interest settings and reading the interest flags. As an ErrorSource, it passes itself to
 * startUpdateDiscoverable, so an error reported through showError ends up in errorLiveData.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.modules.contacts.ContactManager
import com.melvovio.app.modules.networking.helper.ErrorSource

class ScanViewModel(application: Application) : AndroidViewModel(application), ErrorSource {

    private val contactManager = ContactManager(application)

    private val errorLiveData = MutableLiveData<String>()

    fun setFirstLaunch(b: Boolean) {
        contactManager.setFirstLaunch(b)
    }

    fun updateDiscoverableFlag(discoverable: Boolean) {
        contactManager.startUpdateDiscoverable(this, discoverable)
    }

    fun setShowInterest(showInterest: Boolean) {
        contactManager.setShowInterestPreference(showInterest)
    }

    fun isInterestShownOnDetail(): Boolean {
        return contactManager.isInterestShownOnDetail
    }

    fun isShowInterestPreference(): Boolean {
        return contactManager.isShowInterestPreference
    }

    /**
     * LiveData.setValue must run on the main thread, so showError has to be called there. Each
     * call replaces the previous message.
     */
    override fun showError(result: String) {
        errorLiveData.setValue(result)
    }

}
