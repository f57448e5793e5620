/*
 * Shows a bundled splash image chosen by device type and orientation, then finishes as soon as
 * onCreate ends, because onCreate calls closeSplash last.
 */
package com.melvovio.app.loopdcontainer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.mkusapp300000470.R;

public class LoopdContainerSplashActivity extends TCActivity {

  /**
   * The image is chosen again, so a rotation while shown gets the matching tablet drawable.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    setSplashImage();
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle arg0) {
    // The layout and image are set before super.onCreate runs.
    setContentView(R.layout.splash);
    setSplashImage();
    super.onCreate(arg0);
    ViewUtils.resetTitle(this);
    closeSplash();

  }

  /**
   * Tablets get a landscape or portrait drawable by the current orientation; other devices always
   * get the single splash drawable.
   */
  public void setSplashImage() {
    ImageView splash = (ImageView) findViewById(R.id.splash);
    if(DeviceUtils.isTablet(getApplicationContext())) {
      if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        splash.setImageResource(R.drawable.splash_tablet_landscape);
      } else {
        splash.setImageResource(R.drawable.splash_tablet_portrait);
      }
    } else {
      splash.setImageResource(R.drawable.splash);
    }
  }

  public void closeSplash() {
    finish();
  }

}
