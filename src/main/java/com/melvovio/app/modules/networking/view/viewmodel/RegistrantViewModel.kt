/*
 * Connects a registrant detail screen to ContactManager. It hands back note and registrant records
 * as LiveData, passes through display flags, and looks up moods and interests for the event id
 * held by EventManager. A note is saved in two steps: saveNote picks a local id and stores the
 * note through ContactManager, then queues addNote with the same values on ContactManager's
 * background executor. deleteNote also runs its removal through that executor.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.contacts.ContactManager
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.database.DatabaseHelper
import com.melvovio.app.utils.SessionStore

class RegistrantViewModel(application: Application) : AndroidViewModel(application) {

    protected val contactManager = ContactManager(application)

    /**
     * Only the matching getter assigns these fields, and each call replaces the stored LiveData.
     * Reading a field before its getter has run throws UninitializedPropertyAccessException.
     */
    lateinit var noteLiveData: LiveData<DataRecord>
    lateinit var registrantLiveData: LiveData<DataRecord>
    private val context: Context = TCApplication.getInstance()

    fun getNoteLiveData(typId: String, noteGuid: String?): LiveData<DataRecord> {
        noteLiveData = contactManager.getNoteLiveData(typId, noteGuid)
        return noteLiveData
    }

    fun getRegistrantLiveData(eventId: String, id: String): LiveData<DataRecord> {
        registrantLiveData = contactManager.getRegistrantLiveData(eventId, id)
        return registrantLiveData
    }

    fun isDiscoverableSupported(): Boolean {
        return contactManager.isDiscoverableSupported
    }

    fun isEmailShownOnDetail(): Boolean {
        return contactManager.isEmailShownOnDetail
    }

    fun isChatEnabled(): Boolean {
        return contactManager.isChatEnabled
    }

    /**
     * Returns null when contactManager.getNote finds no note for typId.
     */
    fun getGuid(typId: String): String? {
        return contactManager.getNote(typId)?.getText("guid")
    }

    /**
     * The !! throws NullPointerException when EventManager holds no event id.
     * getRegistrantInterests has the same precondition.
     */
    fun getRegistrantMoods(registrantId: String): DataRecord {
        return contactManager.getRegistrantMoods(
            EventManager.getInstance().getEventId()!!,
            registrantId
        )
    }

    fun getRegistrantInterests(registrantId: String): DataRecord {
        return contactManager.getRegistrantInterests(
            EventManager.getInstance().getEventId()!!,
            registrantId
        )
    }

    fun deleteNote(guid: String) {
        contactManager.executeInBackground { contactManager.removeNote(guid) }
    }

    /**
     * Save the note locally, then add it on a background thread.
     * @return The id of the saved note.
     */
    fun saveNote(typeId: String, text: String, guid: String): String {
        // Passes a null noteIdToEdit, so a new local id is always allocated.
        return saveNote(typeId, null, text, guid)
    }

    fun saveNote(typeId: String, noteIdToEdit: String?, text: String, guid: String): String {
        // Throws when no session token is stored for the context.
        val userToken: String = SessionStore.getSessionToken(context)!!
        val registrantRecord = DatabaseHelper.getFirstRow("registrant", "id", typeId)

        // Joins first name and name with one space, so "Ana" and "Lee" give "Ana Lee".
        val fullName = "${registrantRecord.getText("firstname")} ${registrantRecord.getText("name")}"

        // Get a new local id, unless this is an existing note.
        var noteId: String =
            if (StringUtil.isNullOrBlank(noteIdToEdit)) {
                // "id +0" forces numeric ordering, so "10" ranks above "9". With a highest id of 9
                // the new id is "10". Integer.valueOf throws NumberFormatException if that top id
                // is not numeric.
                if (DatabaseHelper.countRows("note") == 0) {
                    "1" // First note; start at 1.
                } else {
                    val notesLastRecord =
                        DatabaseHelper.getFirstRowOrdered("note", "id +0 DESC")

                    val lastId = Integer.valueOf(notesLastRecord.getText("id"))
                    (lastId + 1).toString()
                }
            } else {
                // A non-blank noteIdToEdit is reused, so the edit is stored under its existing id.
                noteIdToEdit!!
            }

        contactManager.saveNote(
            noteId,
            fullName,
            text,
            "registrants",
            typeId,
            userToken,
            guid,
            "100"
        )

        // Add note on a background thread.
        contactManager.executeInBackground {
            // The lambda captures the noteId, fullName and userToken computed above, so the
            // background add uses the same values as the local save.
            contactManager.addNote(
                noteId, fullName, text, "registrant",
                typeId, userToken, guid, "100"
            )
        }
        // Returns at once, before the background add has finished.
        return noteId
    }

}
