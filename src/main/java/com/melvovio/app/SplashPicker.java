/*
 * Acts as a trampoline for Splash: on each resume it starts Splash with a copy of the current
 * intent's extras, then finishes itself.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.utils.AppConfig;

/**
 * Restarts {@link Splash} with the extras of the current intent.
 */
public class SplashPicker extends Activity {

    public static String EXTRA_FROM_RESTART = "from_restart";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppConfig.DebugLog.log("Splash Picker", "onNewIntent()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.DebugLog.log("Splash Picker", "onResume()");
        Intent startSplash = new Intent(this, Splash.class);
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            Bundle currentExtras = currentIntent.getExtras();
            if (currentExtras != null) {
                startSplash.putExtras(currentExtras);
            }
        }
        startActivity(startSplash);
        // Finishing right after the start keeps this activity out of the back stack.
        finish();
    }

}
