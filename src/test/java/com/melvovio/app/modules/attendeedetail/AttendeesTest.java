package com.melvovio.app.modules.attendeedetail;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.launcher.TileLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AttendeesTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void start() throws Exception {
        backend = TestBackend.start("src/test/resources/seed/people.json");
        final long t00 = System.currentTimeMillis();
        device = new Device(new java.io.PrintStream(System.out, true) {
            @Override public void println(String x) { super.println((System.currentTimeMillis() - t00) + " " + x); }
        });
    }

    @After
    public void stop() {
        backend.stop();
    }

    private void back() { device.top().onBackPressed(); device.settle(); }
    private void rows(String tag) {
        androidx.fragment.app.Fragment f = ((BaseActivity) device.top()).getSupportFragmentManager().findFragmentById(com.melvovio.mkusapp300000470.R.id.contentbox1);
        if (f instanceof androidx.fragment.app.ListFragment && ((androidx.fragment.app.ListFragment) f).getListAdapter() != null) {
            android.widget.ListAdapter a = ((androidx.fragment.app.ListFragment) f).getListAdapter();
            for (int i = 0; i < a.getCount(); i++) System.out.println(tag + " " + a.getItem(i) + " " + (a.getItem(i) instanceof com.melvovio.app.utils.Attendee ? ((com.melvovio.app.utils.Attendee) a.getItem(i)).getTitle() : ""));
        } else System.out.println(tag + " fragment " + f);
    }

    @Test
    public void explore() throws Exception {
        backend.put("app", new org.json.JSONObject().put("id", "300000470").put("name", "Melvovio Events").put("permissions", "private"));
        backend.put("accounts", new org.json.JSONObject().put("login", "anna@example.com").put("userid", "3101").put("userregistrantid", "3101"));
        backend.put("registrant", new org.json.JSONObject().put("id", "3101").put("eventid", "1001").put("firstname", "Anna").put("name", "Berg"));
        backend.put("launchers", new org.json.JSONObject().put("id", "2110").put("eventid", "1001").put("moduletypeid", "103").put("title", "Feed").put("icon", "f.png"));
        backend.put("activityfeedsettings", new org.json.JSONObject().put("id", "2301").put("eventid", "1001").put("allowspeakerfollowings", "1"));
        device.launch(Splash.class);
        device.runUntil("login", () -> device.top() != null && device.top().getClass().getSimpleName().equals("Login"));
        device.settle();
        System.out.println(device.screen());
        java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
        collect(device.top().getWindow().getDecorView(), fields);
        fields.get(0).setText("anna@example.com");
        fields.get(1).setText("pw");
        device.tap(device.top().findViewById(com.melvovio.mkusapp300000470.R.id.submit));
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("tiles", () -> device.findText("Speakers") != null);
        device.tap(device.findText("Speakers"));
        device.runUntilOnTop(BaseActivity.class);
        device.tap(device.findText("Lena Fischer"));
        device.settle();
        android.view.View follow = device.top().findViewById(com.melvovio.mkusapp300000470.R.id.tv_status);
        System.out.println("follow " + follow.getVisibility() + " " + ((android.widget.TextView) follow).getText());
        device.tap(follow);
        device.runUntil("follow sent", () -> !backend.received("speaker/follow").isEmpty());
        device.runUntil("flip", () -> !"activityfeed_action_follow".equals(((android.widget.TextView) follow).getText().toString()));
        System.out.println("follow " + ((android.widget.TextView) follow).getText() + " " + backend.received("speaker/follow").get(0).params);
    }

    private static void collect(android.view.View v, java.util.List<android.widget.EditText> out) {
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }
}
