package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.Attendee;
import com.melvovio.mkusapp300000470.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the people screens for the attendee, speaker and exhibitor tests: starts the app from
 * Splash on the people seed, logs in where the app asks for it, opens a launcher tile, and reads
 * the rows a list screen shows.
 */
public final class PeopleApp {

    /** The seed event of the people tests: attendees, speakers, exhibitors, sponsors, catalog. */
    public static final String SEED = "src/test/resources/seed/people.json";

    private PeopleApp() {
    }

    /**
     * Android's "up" navigation, which Robolectric leaves out: the activities above the parent
     * close and the parent opens again with the up intent (a standard activity is recreated).
     */
    @Implements(Activity.class)
    public static class NavigateUp extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        }
    }

    /** Starts the app, logs in when the login screen comes, and waits for the event's tiles. */
    public static void start(Device device, String login) {
        device.launch(Splash.class);
        if (login != null) {
            device.runUntilOnTop(Login.class);
            List<EditText> fields = new ArrayList<>();
            collect(device.top().getWindow().getDecorView(), fields);
            fields.get(0).setText(login);
            fields.get(1).setText("secret");
            device.tap(device.top().findViewById(R.id.submit));
        }
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("Attendees") != null);
    }

    /** Taps a launcher tile (or a cell of a screen) and returns the screen it opens. */
    public static Fragment open(Device device, String text) {
        FragmentActivity before = (FragmentActivity) device.top();
        device.tap(device.findText(text));
        device.runUntil("the screen of " + text, () -> device.top() != before && device.top() instanceof BaseActivity);
        return content(device);
    }

    /** The fragment the activity on top shows. */
    public static Fragment content(Device device) {
        return ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    /** The titles of the rows (not the headers) of the list or grid the screen shows. */
    public static List<String> rows(Fragment screen) {
        List<String> titles = new ArrayList<>();
        AdapterView<?> list = screen.getView() == null ? null : find(screen.getView());
        Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Attendee && !((Attendee) adapter.getItem(i)).isHeader()) {
                titles.add(((Attendee) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static AdapterView<?> find(View view) {
        if (view instanceof AdapterView && view.getVisibility() == View.VISIBLE) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }
}
