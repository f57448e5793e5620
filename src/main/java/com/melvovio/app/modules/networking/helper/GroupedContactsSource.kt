package com.melvovio.app.modules.networking.helper

import androidx.lifecycle.MutableLiveData
import com.melvovio.app.utils.DataRecord

/**
 * The source of the discovered and nearby contact lists. Each list is posted under the sort order
 * that arranged it.
 */
interface GroupedContactsSource : DataSource {
    /** Response keys and ApiResults of the calls. */
    val result: MutableLiveData<Any>

    /** The number of contacts nearby. */
    val count: MutableLiveData<Int>

    /** The discovered contacts. */
    val filteredGroups: MutableLiveData<Map<String, List<DataRecord>>>

    /** The contacts nearby. */
    val groupedContacts: MutableLiveData<Map<String, List<DataRecord>>>

    fun clearPresenter()
}
