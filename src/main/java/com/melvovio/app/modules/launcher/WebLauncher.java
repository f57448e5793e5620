package com.melvovio.app.modules.launcher;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.formsubmit.ModuleFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The "web" event launcher: the event's home is the app's web page (the app's "mobileurl",
 * resolved against its web address, for the event), whose path: links open the native modules.
 * An app without a web page gets the module grid instead.
 */
public class WebLauncher extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();
        bundle.putString("type", contextType);
        bundle.putString("typeid", contextId);
        bundle.putString("eventid", contextId);
        bundle.putBoolean("notificationClicked", notificationClicked);
        bundle.putString("conversationId", conversationId);
        bundle.putBoolean(BaseFragment.SHOW_HOME_AS_UP_EXTRA,
                getIntent().getBooleanExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false));
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", contextId);
        if (!StringUtil.isNullOrBlank(event.getText("name"))) {
            bundle.putString("title", event.getText("name"));
        }

        String page = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId).getTextOrDefault("mobileurl", "");
        Fragment fragment;
        if (StringUtil.isNullOrBlank(page)) {
            fragment = new LauncherFragment4();
        } else {
            String url = UrlUtil.resolveUrl(this, page);
            if (!StringUtil.isNullOrBlank(contextId)) {
                url += (url.contains("?") ? "&" : "?") + "eventid=" + Uri.encode(contextId);
            }
            bundle.putString("url", url);
            // The launcher itself cannot be closed.
            bundle.putBoolean("showCloseMenu", false);
            fragment = new ModuleFragment();
        }
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUpdateDialog(this);
    }
}
