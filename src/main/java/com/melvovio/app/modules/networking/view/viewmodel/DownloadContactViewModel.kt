/*
 * Exposes result as LiveData holding values of any type, and clearPresenter drops the weakly held
 * presenter reference without affecting the presenter object itself.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.modules.networking.helper.ResultSource
import java.lang.ref.WeakReference

class DownloadContactViewModel(application: Application) : BaseViewModel(application), ResultSource {
    override val result: MutableLiveData<Any> = MutableLiveData()

    override fun clearPresenter() {
        contactPresenter.clear()
    }

    private lateinit var contactPresenter: WeakReference<Any>
}
