package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

/**
 * The launcher of an app with several events: the event list (LauncherFragment5), titled with
 * the app's name.
 */
public class EventsLauncher extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();
        bundle.putString("title", DatabaseHelper.getFirstRow("app", "id", AppConfig.appId)
                .getTextOrDefault("name", getString(R.string.app_name)));
        bundle.putBoolean(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false);

        LauncherFragment5 fragment = new LauncherFragment5();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUpdateDialog(this);
    }
}
