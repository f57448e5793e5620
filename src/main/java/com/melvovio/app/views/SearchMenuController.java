/*
 * Adds a search action to an options menu and sends the typed query either to a caller's
 * SearchTextListener or to a fragment's list adapter. The constructor used decides which path
 * runs. With a listener, text changes and submissions go to it. With a ListFragment or an
 * AbstractListFragment, each text change filters that fragment's current adapter.
 * inflateSearchMenu must run before getSearchItem or getSearchView return anything but null.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.modules.attendeedetail.AttendeeListFragment.AttendeeAdapter;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.FilterableAdapter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class SearchMenuController {
    private MenuItem searchItem;
    private SearchView searchView;

    private ListFragment fragment;
    private AbstractListFragment host;

    private SearchTextListener textListener;

    public SearchMenuController(ListFragment fragment){
        Context context = null;
        if(fragment != null)
            context = fragment.getContext();
        this.fragment = fragment;
    }

    public SearchMenuController(AbstractListFragment host){
        Context context = null;
        if(host != null)
            context = host.getContext();
        this.host = host;
    }

    public SearchMenuController(Context context, SearchTextListener listener){
        this.textListener = listener;
    }

    public void inflateSearchMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_search, menu);

        searchItem = menu.findItem(R.id.search);
        searchItem.setTitle(LocalizationUtil.getStringFromDb("general_label_search"));
        searchItem.setIcon(ViewUtils.tintDrawableInPlace(searchItem.getIcon(), LocalizationUtil.getEventInt("navigationColor")));
        // Keeps the icon in the action bar and lets the item expand into the SearchView and
        // collapse back.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) searchItem.getActionView();
        // queryListener is a field initialiser, so it is already built before any constructor body
        // runs and is ready to attach here.
        searchView.setOnQueryTextListener(queryListener);
    }

    public interface SearchTextListener{
        public void onTextChanged(CharSequence value, int length);
        public void onQuerySubmit(String query);
    }

    public MenuItem getSearchItem(){
        return searchItem;
    }

    public SearchView getSearchView(){
        return searchView;
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            if(textListener != null)
                textListener.onQuerySubmit(query);
            // Returning false lets the SearchView carry out its default submit action as well.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // When a listener is set, the adapter path is skipped entirely.
            if (textListener != null) {
                textListener.onTextChanged(newText, newText.length());
                return true;
            }else {
                ListAdapter adapter = null;
                if (fragment != null)
                    adapter = fragment.getListAdapter();

                // The host's adapter would replace the fragment's if both were set, but each
                // constructor sets at most one of them.
                if (host != null)
                    adapter = host.getListAdapter();

                // With no adapter, the change is still reported as handled and nothing is
                // filtered.
                if (adapter == null)
                    return true;

                // The type checks are independent, so an adapter matching more than one of these
                // types is filtered once per match with the same text.
                if (adapter instanceof Attendee.AttendeeListAdapter)
                    ((Attendee.AttendeeListAdapter) adapter).getFilter().filter(newText);

                if (adapter instanceof FilterableAdapter)
                    ((FilterableAdapter) adapter).getFilter().filter(newText);

                if (adapter instanceof AttendeeAdapter)
                    ((AttendeeAdapter) adapter).getFilter().filter(newText);
            }
            return true;
        }
    };
}
