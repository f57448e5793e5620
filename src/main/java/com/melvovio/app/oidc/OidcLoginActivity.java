package com.melvovio.app.oidc;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * Entry for a user who is already signed in through OpenID Connect with an unchanged
 * configuration: no login is asked. The token refresh starts and the app continues into the
 * event (the event list when there are several), behind the splash image.
 */
public class OidcLoginActivity extends TCActivity {

    /**
     * The route is taken once; coming back to this screen does not start it again.
     */
    private boolean routed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        View loadingBar = findViewById(R.id.loading_bar);
        loadingBar.setVisibility(View.VISIBLE);
        ((TextView) loadingBar.findViewById(R.id.splashloading)).setText(
                LocalizationUtil.getStringFromDb("general_alert_message_loading"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (routed) {
            return;
        }
        routed = true;
        // The stored auth state is used as it is; the sync keeps its tokens fresh from here on.
        TCApplication.getInstance().startSync();
        EventLaunchRouter.openEventEntry(this, getIntent());
        // Without synced app data (no app type yet) nothing opens, and the splash says so.
        if (!isFinishing()) {
            findViewById(R.id.loading_bar).setVisibility(View.GONE);
            findViewById(R.id.unable).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.unable_to_connect_label)).setText(
                    LocalizationUtil.getStringFromDb("splash_label_unable_to_connect"));
        }
    }
}
