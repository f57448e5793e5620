package com.melvovio.app.modules.networking.helper;

import com.melvovio.app.utils.DataRecord;

/**
 * A discovered contacts screen as DiscoverViewModel drives it. Messages are localization keys.
 */
public interface ContactActionView {
    /** The request did not go through: the contact can be connected to again. */
    void acceptContact(DataRecord contact);

    /** A request went out to the contact. */
    void denyContact(DataRecord contact);

    /** The contact's request was accepted: the contact is connected now. */
    void showContact(DataRecord contact);

    void showAlert(String msgLocalization, boolean reloadOnOk);

    void showMessage(String msgLocalization);
}
