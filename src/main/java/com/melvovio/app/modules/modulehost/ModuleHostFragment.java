package com.melvovio.app.modules.modulehost;

import android.os.Bundle;

import com.melvovio.app.modules.formsubmit.ModuleFragment;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The screen of a module type that has no screen of its own: the module's web page, built from
 * its launcher row ("launcherid") the way the launcher builds module addresses; a module without
 * a page shows its description, and one with neither the empty state.
 */
public class ModuleHostFragment extends ModuleFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String launcherId = args == null ? null : args.getString("launcherid");
        if (!StringUtil.isNullOrBlank(url) || StringUtil.isNullOrBlank(launcherId)) {
            return;
        }

        DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "id", launcherId);
        if (launcher.hasValue("mobileurl")) {
            url = ActionBarTitles.buildLauncherUrl(getActivity(), launcher, true);
        } else if (launcher.hasValue("description")) {
            html = launcher.getText("description");
        }
    }
}
