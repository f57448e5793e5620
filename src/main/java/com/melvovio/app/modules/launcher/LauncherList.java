package com.melvovio.app.modules.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "list" event launcher: the event's modules as a list of rows with icon, title and badge, in
 * launcher order. A tap opens the module; an event with a single module opens it at once.
 */
public class LauncherList extends BaseLauncher implements AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * Badges change when messages, notifications or leads arrive.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadLaunchers();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_list);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(LocalizationUtil.getEventInt("launcherBackgroundColor"));

        DataRecord event = DatabaseHelper.getFirstRow("events", "id", contextId);
        ViewUtils.setupActionBar(this, event.getText("name"),
                getIntent().getBooleanExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false));

        BroadcastHelper.registerReceiver(this, getPackageName() + "ACTION_UPDATE_LAUNCHER", refreshReceiver);

        List<DataRecord> visible = loadLaunchers();
        if (savedInstanceState == null && visible.size() == 1) {
            ActionBarTitles.openModule(this, visible.get(0).getText("id"));
        }
    }

    /**
     * Shows the visible launchers of the launcher context and returns them.
     */
    private List<DataRecord> loadLaunchers() {
        List<DataRecord> visible = new ArrayList<>();
        ArrayList<Object> items = new ArrayList<>();
        for (DataRecord launcher : DatabaseHelper.queryRowsOrdered("launchers", contextType, contextId, "order_value +0 DESC, id")) {
            if (!ActionBarTitles.isLauncherVisible(launcher)) {
                continue;
            }
            visible.add(launcher);
            items.add(new Attendee(
                    launcher.getText("id"),
                    launcher.getText("title"),
                    ActionBarTitles.getBadgeText(this, launcher.getText("moduletypeid")),
                    null,
                    launcher.getText("icon")));
        }
        if (listView != null) {
            listView.setAdapter(new Attendee.AttendeeListAdapter(this, items, R.drawable.icon));
        }
        return visible;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Attendee) {
            ActionBarTitles.openModule(this, ((Attendee) item).getKey());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.EventTracker.track("event", contextId);
        loadLaunchers();
        updateMenu(this);
        showUpdateDialog(this);
    }

    @Override
    protected void onDestroy() {
        BroadcastHelper.unregisterReceiver(this, refreshReceiver);
        super.onDestroy();
    }
}
