package com.melvovio.app.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.TestBackend;
import com.melvovio.mkusapp300000470.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The prompt for the device settings that the event's launchers need (issue 32, job E4). */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aLauncherNeedingLocationPromptsForItUntilLocationIsOn() throws Exception {
        backend.put("launchers", backend.rows("launchers", "id", "2103").get(0).put("locationservicesrequired", "1"));
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(settings, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        device.launch(Splash.class);
        device.runUntil("the location prompt", () -> device.top() instanceof BaseActivity
                && device.top().findViewById(R.id.button) != null);
        Activity prompt = device.top();

        device.tap(prompt.findViewById(R.id.button));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, device.openedOutside().get(0).getAction());

        // still off when the user comes back: the prompt stays
        device.returnFromOutside();
        assertTrue(device.top() == prompt && !prompt.isFinishing());
        Settings.Secure.putInt(settings, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        device.returnFromOutside();
        device.runUntil("the prompt closed", () -> prompt.isFinishing() || prompt.isDestroyed());
    }
}
