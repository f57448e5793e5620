/*
 * Shows attendees matching the "query" argument and returns the chosen attendee's id to the
 * caller. The root view is kept on the instance. When it already exists, it is detached from its
 * old parent and viewReused is set, and onCreate then skips re-running the query. Picking an
 * Attendee row sends a RESULT_OK intent with extra "id" through launchActivity, then performs a
 * back press.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;

public class ListResultsFragment extends AbstractListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // A view can have only one parent, so it must be removed before the framework attaches
            // it to the new container.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // viewReused is only set by an earlier onCreateView on this same instance. When it is set,
        // the existing adapter is kept and the database is not queried again.
        if (viewReused) {
            return;
        }

        // Requires arguments containing "query". Fragments created without arguments throw here.
        String query = getArguments().getString("query");
        ArrayList<Object> items = Database2.queryList(query, new Database2.QueryParams("name", null, null));
        setListAdapter(new Attendee.AttendeeListAdapter(getActivity(), items));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must be called for onCreateOptionsMenu below to run at all. This is where the search
        // menu gets added.
        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        SearchMenuController searchMenuController = new SearchMenuController(this);
        searchMenuController.inflateSearchMenu(menu, inflater);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object item = l.getItemAtPosition(position);
        // Rows that are not Attendee objects are ignored, and the screen stays open.
        if (item instanceof Attendee) {
            Attendee attendee = (Attendee) item;

            Intent intent = new Intent();
            intent.putExtra("id", attendee.getId());

            launchActivity(Activity.RESULT_OK, intent);
            getActivity().onBackPressed();
        }


    }

}
