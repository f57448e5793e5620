package com.melvovio.app.modules.networking.helper

import android.content.ContentProviderOperation
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.utils.DataRecord
import java.io.File

/**
 * The contact list's source: ContactManager posts the user's contacts and the outcome of each call
 * (a response key, or an ApiResult) here.
 */
interface ContactDataSource : DataSource {
    /** Response keys and ApiResults of the calls. */
    val events: MutableLiveData<Any>

    /** The connected contacts under the sort order that arranged them. */
    val contactsByGroup: MutableLiveData<Map<String, ArrayList<DataRecord>>>

    /** The sent requests under the sort order that arranged them. */
    val contactsByLetter: MutableLiveData<Map<String, ArrayList<DataRecord>>>

    /** The number of contact requests waiting for the user. */
    val contactCount2: MutableLiveData<Int>

    /** The contacts a discover call found. */
    val contacts: MutableLiveData<List<DataRecord>>

    fun clearPresenter()

    fun exportFile(file: File)

    fun saveOperations(providerOperation: ArrayList<ContentProviderOperation>)
}
