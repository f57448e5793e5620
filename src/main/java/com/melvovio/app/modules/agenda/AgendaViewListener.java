/*
 * Callbacks for a view's visibility and enabled changes, filter picks, and clear, apply, dismiss,
 * reset and load events.
 */
package com.melvovio.app.modules.agenda;

public interface AgendaViewListener {
    void onVisibilityChanged(boolean visible);
    void onEnabledChanged(boolean enabled);

    void onFilterSelected(String filterType, String filterValue);

    void onClear();

    void onApply();

    void onDismiss();

    void onReset();

    void onLoaded();

}
