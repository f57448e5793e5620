package com.melvovio.app.modules.agenda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiResponseParser;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.TimeFormatter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The agenda's seed event (seed/event.json with seed/agenda.json) and the steps the app takes
 * before a module opens: the attendee's login and the event download from the backend stand-in,
 * and a tap on a launcher tile.
 */
public final class AgendaSeed {

    public static final String EVENT = "1001";
    public static final String LOGIN = "anna@example.com";

    private AgendaSeed() {
    }

    public static BackendServer start() throws Exception {
        return TestBackend.start(TestBackend.SEED).seedFile("src/test/resources/seed/agenda.json");
    }

    /** Logs the seed attendee in to the event and downloads it, as LoadEventFragment does. */
    public static void loadEvent() {
        Context app = RuntimeEnvironment.getApplication();
        EventManager.getInstance().setEventId(app, EVENT);
        SessionStore.storeLogin(app, LOGIN, SessionStore.hashPassword(app, "summit-2031"), true, true);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", AppConfig.appId));
        params.add(new BasicNameValuePair("eventid", EVENT));
        String now = TimeFormatter.currentUnixTime();
        params.add(new BasicNameValuePair("currenttimestamp", now));
        params.addAll(SessionStore.getSessionParams(app, AppConfig.appId, EVENT, now));
        ApiResponseParser.LoginResult result = new ApiResponseParser(app).parseEventData(ApiClient.postStream("getEvent", params, true), EVENT);
        if (result != ApiResponseParser.LoginResult.Continue) {
            throw new AssertionError("The event download answered " + result);
        }
    }

    /** Opens the module of a launcher tile the way a tap on the tile does. */
    public static Activity openTile(Device device, String launcherId) {
        ActionBarTitles.openModule(home(), launcherId);
        device.settle();
        return device.top();
    }

    /** Opens a screen through the Navigator, as a link of the app does. */
    public static Activity open(Device device, Intent intent, String clazz) {
        Navigator.openActivity(home(), intent, clazz, "");
        device.settle();
        return device.top();
    }

    /** Opens a screen the same way and returns it once created, also when it closes at once. */
    public static Activity open(Intent intent, String clazz) {
        Navigator.openActivity(home(), intent, clazz, "");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static FragmentActivity home() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }
}
