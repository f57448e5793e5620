package com.melvovio.app.utils;

import android.widget.Filterable;

/**
 * A list adapter whose rows the search field can narrow down: SearchMenuController passes each
 * change of the query text to its filter.
 */
public interface FilterableAdapter extends Filterable {
}
