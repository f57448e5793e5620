package com.melvovio.app.modules.networking.helper;

/**
 * A source that is told when a contact call fails. The message is a localization key.
 */
public interface ErrorSource extends DataSource {
    void showError(String result);
}
