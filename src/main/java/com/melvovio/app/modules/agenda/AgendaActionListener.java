/*
 * Callbacks for loading, cancelling, and adding, changing, updating or removing agenda items; only
 * onBeforeChange has a default, which does nothing.
 */
package com.melvovio.app.modules.agenda;

public interface AgendaActionListener {
    default void onBeforeChange() {
    }

    void onLoaded();

    void onItemChanged(Object oldItem, Object newItem);

    void onItemUpdated(Object oldItem, Object newItem);

    void onItemAdded(Object item);

    void onCancel();

    void onItemRemoved(Object item);
}
