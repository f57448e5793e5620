package com.melvovio.app.modules.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.GridView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.SearchMenuController;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of one group ("type" parentid, "typeid" the group id): its sub-groups first, then the
 * exhibitors, catalog items and attendees filed in it, each with its image. Subclasses show the
 * items as a list or a grid. A sub-group opens in the same form; an item opens its detail screen.
 * Item keys are "group:id" or "table:id".
 */
public abstract class ListBaseFragment extends AbstractListFragment {

    private static final String ITEMS_QUERY =
            "SELECT * FROM ("
                    + "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, groups.imageurl AS img, "
                    + "groups.order_value AS order_value, 0 AS kind FROM groups WHERE groups.parentid = ? "
                    + "UNION ALL "
                    + "SELECT 'exhibitors:' || exhibitors.id, exhibitors.name, exhibitors.booth, exhibitors.imageurl, "
                    + "'0', 1 FROM exhibitors INNER JOIN groupitems ON groupitems.itemid = exhibitors.id "
                    + "AND LOWER(groupitems.itemtable) = 'exhibitors' WHERE groupitems.groupid = ? "
                    + "UNION ALL "
                    + "SELECT 'catalog:' || catalog.id, catalog.name, catalog.title, catalog.imageurl, "
                    + "catalog.order_value, 1 FROM catalog INNER JOIN groupitems ON groupitems.itemid = catalog.id "
                    + "AND LOWER(groupitems.itemtable) = 'catalog' WHERE groupitems.groupid = ? "
                    + "UNION ALL "
                    + "SELECT 'attendees:' || attendees.id, attendees.firstname || ' ' || attendees.name, attendees.company, "
                    + "attendees.imageurl, '0', 1 FROM attendees INNER JOIN groupitems ON groupitems.itemid = attendees.id "
                    + "AND LOWER(groupitems.itemtable) = 'attendees' WHERE groupitems.groupid = ?"
                    + ") ORDER BY kind, order_value +0 DESC, text COLLATE NOCASE";

    /**
     * Shows the loaded items in the subclass's list or grid.
     */
    abstract void showItems(List<Object> items);

    /**
     * True for the list form, false for the grid; a sub-group opens in the same form.
     */
    abstract boolean isListMode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A reused view keeps the adapter it was given.
        if (!viewReused) {
            showItems(loadItems());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        if (args != null) {
            Analytics.EventTracker.track("launcher", args.getString("launcherid", null));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new SearchMenuController(this).inflateSearchMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private List<Object> loadItems() {
        Bundle args = getArguments();
        String groupId = args == null ? "0" : args.getString("typeid", "0");

        List<Object> items = new ArrayList<>();
        String[] queryArgs = new String[]{groupId, groupId, groupId, groupId};
        for (DataRecord row : DatabaseHelper.rawQueryRows(ITEMS_QUERY, queryArgs)) {
            items.add(new Attendee(row.getText("id"), row.getText("text"), row.getText("sub1"), null, row.getText("img")));
        }
        return items;
    }

    /**
     * Grid taps arrive here; GridViewFragment answers them with openDetail.
     */
    @Override
    public void onGridItemClick(GridView gv, View v, int position, long id) {
        onItemClick(gv, v, position, id);
    }

    public void onItemClick(GridView parent, View view, int position, long id) {
        openDetail(parent.getItemAtPosition(position));
    }

    /**
     * Opens what a tapped item stands for. Keys of other kinds are ignored.
     */
    protected void openDetail(Object item) {
        if (!(item instanceof Attendee) || getActivity() == null) {
            return;
        }
        Attendee attendee = (Attendee) item;
        String key = attendee.getKey();
        int separator = key == null ? -1 : key.indexOf(':');
        if (separator < 0) {
            return;
        }
        String type = key.substring(0, separator);
        String id = key.substring(separator + 1);

        Intent intent = new Intent();
        Bundle args = getArguments();
        if (args != null && args.getString("eventid") != null) {
            intent.putExtra("eventid", args.getString("eventid"));
        }

        if (type.equals("group")) {
            intent.putExtra("type", "parentid");
            intent.putExtra("typeid", id);
            DataRecord group = DatabaseHelper.getFirstRow("groups", "id", id);
            if (group.hasValue("loggingpath")) {
                intent.putExtra("loggingpath", group.getText("loggingpath"));
            }
            Navigator.openActivity(getActivity(), intent,
                    isListMode() ? Navigator.listViewClassName : Navigator.gridViewClassName, attendee.getTitle());
            return;
        }

        intent.putExtra("id", id);
        if (type.equals("exhibitors")) {
            Navigator.openActivity(getActivity(), intent, Navigator.exhibitorDetailClassName, LocalizationUtil.getStringFromDb("exhibitor_title_detail"));
        } else if (type.equals("catalog")) {
            Navigator.openActivity(getActivity(), intent, Navigator.catalogDetailClassName, LocalizationUtil.getStringFromDb("catalog_title_detail"));
        } else if (type.equals("attendees")) {
            Navigator.openActivity(getActivity(), intent, Navigator.attendeesClassName, LocalizationUtil.getStringFromDb("attendee_title_detail"));
        }
    }
}
