/*
 * Wraps a list view (android.R.id.list) and a grid view (R.id.grid) from the fragment's layout.
 * Each gets an adapter setter that also sends item clicks to an overridable callback. The views
 * are looked up again on every call, so every getter returns null, and every setter does nothing,
 * while the fragment has no view. Once the view exists, a search box in the layout, if there is
 * one, gets a localized hint.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.mkusapp300000470.R;

public abstract class AbstractListFragment extends BaseFragment {

    /**
     * Looks the grid up by id on each call; null before onCreateView and after onDestroyView.
     */
    private GridView getGridView() {
        if(getView() == null) return null;

        return (GridView) getView().findViewById(R.id.grid);
    }

    public ListAdapter getListAdapter() {
        if(getListView() == null) return null;
        return getListView().getAdapter();
    }

    public  ListView getListView() {
        if(getView() == null) return null;

        return (ListView) getView().findViewById(android.R.id.list);
    }

    /**
     * The listener fetches the list view again at click time and passes it to onListItemClick with
     * the clicked position and row id.
     */
    public void setListAdapter(ListAdapter adapter) {
        if(getListView() == null) return;

        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                onListItemClick(getListView(), view, i, id);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener set in setListAdapter, but only when the view can still be reached
        // at this point.
        if(getListView() != null) {
            getListView().setOnItemClickListener(null);
        }
    }

    /**
     * Both click hooks do nothing by default; subclasses override the one matching the view they
     * fill.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {}
    public void onGridItemClick(GridView gv, View v, int position, long id) {}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search box is optional: layouts without R.id.search_box are left alone.
        EditText searchBox = (EditText) view.findViewById(R.id.search_box);
        if(searchBox != null) {
            ViewUtils3.setHintFromKey(searchBox, "general_label_search");
        }
    }

    /**
     * Grid counterpart of setListAdapter; clicks reach onGridItemClick with the freshly looked-up
     * grid.
     */
    public void setGridAdapter(ListAdapter adapter) {
        if(getGridView() == null) return;
        getGridView().setAdapter(adapter);
        getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                onGridItemClick(getGridView(), view, i, id);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
