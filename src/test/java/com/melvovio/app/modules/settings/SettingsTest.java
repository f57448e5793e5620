package com.melvovio.app.modules.settings;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import backend.BackendServer;

/** Settings and push settings (issue 32): language, push toggle, per-event push. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void openEvent() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        backend.put("pushtoken", new JSONObject().put("id", "9").put("appid", "300000470").put("eventid", "1001")
                .put("token", "device-token-1").put("enabled", "1"));
        backend.put("eventlanguages", new JSONObject().put("id", "61").put("eventid", "1001").put("language", "en"));
        backend.put("eventlanguages", new JSONObject().put("id", "62").put("eventid", "1001").put("language", "de"));
        device = new Device(System.out);
        device.launch(Splash.class);
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("Agenda") != null);
        ContentValues token = new ContentValues();
        token.put("id", "9");
        token.put("appid", "300000470");
        token.put("eventid", "1001");
        token.put("token", "device-token-1");
        token.put("enabled", "1");
        DatabaseHelper.replaceRow("pushtoken", token);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static CompoundButton firstSwitch(View view) {
        if (view instanceof CompoundButton && view.getVisibility() == View.VISIBLE) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = firstSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void thePushToggleSendsDisableAndEnable() {
        device.tapMenu(BaseLauncher.MENU_SETTINGS);
        device.runUntil("the settings page", () -> device.top() instanceof BaseActivity
                && device.top().findViewById(R.id.switchView) != null);
        CompoundButton push = device.top().findViewById(R.id.switchView);
        device.tap(push);
        device.runUntil("push/disable", () -> !backend.received("push/disable").isEmpty());
        assertEquals("0", backend.rows("pushtoken").get(0).optString("enabled"));

        device.tap(push);
        device.runUntil("push/enable", () -> !backend.received("push/enable").isEmpty());
        assertEquals("9", backend.received("push/enable").get(0).param("id"));
    }

    @Test
    public void changingTheLanguageAppliesTheLocale() {
        device.tapMenu(BaseLauncher.MENU_SETTINGS);
        device.runUntil("the settings page", () -> device.top() instanceof BaseActivity
                && device.top().findViewById(R.id.lang) != null);
        device.tap(device.top().findViewById(R.id.lang));
        String german = LocalizationUtil.getStringFromDb("lang_de");
        device.runUntil("the languages", () -> device.findText(german) != null);
        device.tap(device.findText(german));

        device.runUntil("the German locale", () -> "de".equals(Locale.getDefault().getLanguage())
                && "de".equals(RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage()));
        assertEquals("de", EmailSettings.getPreference(RuntimeEnvironment.getApplication(), "language"));
        device.runUntil("the event again", () -> device.top() instanceof TileLauncher && device.findText("Agenda") != null);
    }

    @Test
    public void theEventPushSettingSwitchesTheEventsPushes() {
        Navigator.openActivity((androidx.fragment.app.FragmentActivity) device.top(), new Intent(), Navigator.pushSettingsClassName, "Push");
        device.runUntil("the event list", () -> device.findText("Future of Work Summit") != null
                && firstSwitch(device.top().getWindow().getDecorView()) != null);
        device.tap(firstSwitch(device.top().getWindow().getDecorView()));

        device.runUntil("push/disable", () -> !backend.received("push/disable").isEmpty());
        device.runUntil("the stored switch", () -> "0".equals(DatabaseHelper.getFirstRow("pushtoken", "id", "9").getText("enabled")));
    }
}
