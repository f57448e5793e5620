package com.melvovio.app.modules.networking.helper;

import com.melvovio.app.utils.DataRecord;

import java.io.File;
import java.util.List;

/**
 * The contact list screen as ContactViewModel drives it. Messages are localization keys.
 */
public interface ContactListView {
    void showContacts(String sort, List<DataRecord> contacts);

    /** Shows the download state while the contacts are fetched. */
    void hideProgress();

    /** Closes the discover panel. */
    void clearList();

    /** Shows the discover info instead of the list; the flag tells whether the user is discoverable. */
    void setLoading(boolean discoverable);

    void removeContact(DataRecord contact);

    /** A sent request was cancelled; the contact leaves the sent requests. */
    void openContact(DataRecord contact);

    /** Hands the exported contacts file on to be shared. */
    void showFile(File file);

    void showAlert(String msgLocalization, boolean closeOnOk);

    void showMessage(String msgLocalization);
}
