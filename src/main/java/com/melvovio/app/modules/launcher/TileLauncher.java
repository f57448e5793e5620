/*
 * Builds the arguments for a LauncherFragment2, including context type and id, an optional event
 * id and that event's name as the title, notification state and any "linktomodule" extra, and
 * shows the fragment. Every resume then shows the update dialog.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

public class  TileLauncher extends BaseLauncher {

    String eventId;

    private void loadTileContent() {
        Bundle bundle = new Bundle();
        bundle.putString("type", contextType);
        bundle.putString("typeid", contextId);
        if (eventId != null) {
            bundle.putString("eventid", eventId);

            DataRecord eventRecord = DatabaseHelper.getFirstRow("events", "id", eventId);
            String eventName = eventRecord.getText("name");

            // The title is only added for a non-blank event name, so the fragment falls back to
            // its own default otherwise.
            if(!StringUtil.isNullOrBlank(eventName))
                bundle.putString("title", eventName);
        }

        bundle.putBoolean("notificationClicked", notificationClicked);
        bundle.putString("conversationId", conversationId);

        if (getIntent().hasExtra("linktomodule")) {
            bundle.putString("linktomodule", getIntent().getStringExtra("linktomodule"));
        }
        bundle.putBoolean(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false);
        LauncherFragment2 fragment = new LauncherFragment2();

        fragment.setArguments(bundle);

        showFragment(fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("eventid")) {
            eventId = getIntent().getStringExtra("eventid");
            // Removed after it is read, so later reads of this intent no longer see the event id.
            getIntent().removeExtra("eventid");
        }

        loadTileContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUpdateDialog(this);
    }
}
