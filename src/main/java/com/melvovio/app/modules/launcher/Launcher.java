package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The default event launcher: the module icons in pages of a grid (LauncherFragment4), for an
 * event whose "launcherview" names no other form.
 */
public class Launcher extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();
        bundle.putString("type", contextType);
        bundle.putString("typeid", contextId);
        bundle.putString("eventid", contextId);

        DataRecord event = DatabaseHelper.getFirstRow("events", "id", contextId);
        if (event != null && !StringUtil.isNullOrBlank(event.getText("name"))) {
            bundle.putString("title", event.getText("name"));
        }
        bundle.putBoolean("notificationClicked", notificationClicked);
        bundle.putString("conversationId", conversationId);
        bundle.putBoolean(BaseFragment.SHOW_HOME_AS_UP_EXTRA,
                getIntent().getBooleanExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false));

        LauncherFragment4 fragment = new LauncherFragment4();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUpdateDialog(this);
    }
}
