/*
 * Receives the agenda items left after filtering and whether the user caused the change.
 */
package com.melvovio.app.modules.agenda;

import java.util.List;

public interface TopicSelectionListener {
    void onSelectionChanged(List<AgendaItem> filteredItems, boolean fromUser);
}
