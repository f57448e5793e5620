package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.mkusapp300000470.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android around the app under Robolectric: it starts the activities and
 * services the app asks for, keeps the back stack, hands results back to the screen that asked,
 * lets time pass on the main thread while background work runs, and prints what each new screen
 * shows (the activity and fragment on top, and its texts).
 */
public class Device {

    /** One activity of the back stack. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        int requestCode = -1;
        boolean stopped;
        /** Results for this screen, handed over when it comes back to the front. */
        final List<Object[]> results = new ArrayList<>();

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final PrintStream out;
    private String lastScreen = "";
    private final List<Intent> outside = new ArrayList<>();

    public Device(PrintStream out) {
        this.out = out;
    }

    /** Starts an activity the way the home screen's launcher icon does. */
    public Activity launch(Class<? extends Activity> activity) {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, activity.getName()));
    }

    /** Starts an activity from outside the app, e.g. a link; the intent names the activity. */
    public Activity open(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    /** The activity on top, or null when none is open. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** What the app opened outside itself (a browser page, a system screen...), in order. */
    public List<Intent> openedOutside() {
        return outside;
    }

    /** Lets the app run until the condition holds; fails with the screen log after 30 s. */
    public void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; the screen shows:\n" + screen());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(10);
        }
    }

    /** Runs until the activity on top is of the class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntilOnTop(Class<T> activity) {
        runUntil(activity.getSimpleName() + " on top", () -> activity.isInstance(top()));
        return (T) top();
    }

    /**
     * Taps a view of the screen on top (or the tile, button or list row it is part of) and lets
     * the app react. As on Android, a view with its own click listener takes the tap before the
     * list it is a row of. Fails on a view that is not shown or not enabled, which a user can't tap.
     */
    public void tap(View view) {
        if (!view.isShown()) {
            throw new AssertionError("A tap can't reach " + view + ": it is not shown");
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            boolean handles = v.hasOnClickListeners() || v instanceof CompoundButton;
            if ((v.getParent() instanceof AdapterView || handles) && !v.isEnabled()) {
                throw new AssertionError("Nothing happens on a tap of " + v + ": it is not enabled");
            }
            if (handles) {
                v.performClick();
                settle();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        throw new AssertionError("Nothing happens on a tap of " + view);
    }

    /** Leaves the app with the back key, screen after screen, until none is left. */
    public void backOutOfApp() {
        for (int i = 0; i < 20 && !stack.isEmpty(); i++) {
            top().onBackPressed();
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        settle();
    }

    /** Another app (a system settings page, say) covers the screen on top, then the user comes back. */
    public void returnFromOutside() {
        Entry entry = stack.get(stack.size() - 1);
        entry.controller.pause().stop();
        entry.controller.restart().start().resume();
        settle();
    }

    /** The first view that shows the text, in the dialog in front or else on the screen on top. */
    public View findText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View found = findText(dialog.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
        }
        Activity activity = top();
        return activity == null ? null : findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Chooses an item of the options menu of the screen on top, as a tap does: once the menu shows
     * the item, the activity hands it on to its fragments, whose handler may act and still answer
     * false.
     */
    public void tapMenu(int itemId) {
        runUntil("menu item " + itemId + " on " + top(), () -> {
            Menu menu = top() == null ? null : shadowOf(top()).getOptionsMenu();
            MenuItem item = menu == null ? null : menu.findItem(itemId);
            return item != null && item.isVisible();
        });
        shadowOf(top()).clickMenuItem(itemId);
        settle();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the screen on top shows, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity activity = top();
        if (activity != null) {
            collectTexts(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The texts of the dialog in front, or an empty list. */
    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean secret = (field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            CharSequence shown = secret ? field.getText().toString().replaceAll(".", "*") : field.getText();
            texts.add("[" + (field.getText().length() > 0 ? shown : field.getHint()) + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The activity and fragment on top and the texts shown, as printed. */
    public String screen() {
        Activity activity = top();
        if (activity == null) {
            return "(no screen)";
        }
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        Fragment fragment = topFragment(activity);
        if (fragment != null) {
            screen.append(" > ").append(fragment.getClass().getSimpleName());
        }
        screen.append("\n    ").append(String.join(" | ", texts()));
        List<String> dialog = dialogTexts();
        if (!dialog.isEmpty()) {
            screen.append("\n    dialog: ").append(String.join(" | ", dialog));
        }
        return screen.toString();
    }

    private static Fragment topFragment(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        Fragment content = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (content != null) {
            return content;
        }
        Fragment last = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                last = fragment;
            }
        }
        return last;
    }

    /**
     * Runs the main thread and hands on what the app started, until nothing more happens now.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = startServices() | startActivities() | closeFinished();
            if (!changed) {
                break;
            }
        }
        printScreen();
    }

    private void printScreen() {
        String screen = screen();
        if (!screen.equals(lastScreen)) {
            out.println("== " + screen);
            lastScreen = screen;
        }
    }

    private boolean startServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = classOf(intent).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            started = true;
        }
        return started;
    }

    private boolean startActivities() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult request = nextStartedForResult();
            started = true;
            if (intent.getComponent() == null) {
                // a page in the browser or the store: not part of the app
                out.println("   (opens outside the app: " + intent + ")");
                outside.add(intent);
                continue;
            }
            Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    close(stack.get(stack.size() - 1), false);
                }
                caller = null;
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = 0; i < stack.size(); i++) {
                    if (stack.get(i).activity().getClass().getName().equals(intent.getComponent().getClassName())) {
                        while (stack.size() > i) {
                            close(stack.get(stack.size() - 1), false);
                        }
                        break;
                    }
                }
                caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            }
            if (caller != null && !caller.activity().isFinishing() && !caller.stopped) {
                caller.controller.pause();
            }
            Entry entry = new Entry();
            entry.caller = caller;
            entry.requestCode = request == null ? -1 : request.requestCode;
            entry.controller = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent);
            stack.add(entry);
            entry.controller.setup();
            if (caller != null && !caller.activity().isFinishing() && !caller.stopped) {
                caller.controller.stop();
                caller.stopped = true;
            }
        }
        return started;
    }

    private boolean closeFinished() {
        boolean closed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.activity().isFinishing() || entry.activity().isDestroyed()) {
                close(entry, true);
                closed = true;
            }
        }
        return closed;
    }

    /**
     * Takes an activity off the stack. A finished one gives its result to the screen that asked
     * for it (under the request code it asked with), and the screen below comes back in Android's
     * order: restart and start, the results, resume. Screens closed to clear a task
     * (finished = false) bring none back.
     */
    private void close(Entry entry, boolean finished) {
        boolean wasTop = top() == entry.activity();
        stack.remove(entry);
        Activity activity = entry.activity();
        if (!activity.isDestroyed()) {
            if (!entry.stopped) {
                entry.controller.pause();
            }
            if (finished && entry.requestCode >= 0 && stack.contains(entry.caller)) {
                ShadowActivity shadow = shadowOf(activity);
                entry.caller.results.add(new Object[] {entry.requestCode, shadow.getResultCode(), shadow.getResultIntent()});
            }
            Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (finished && wasTop && below != null && !below.activity().isFinishing()) {
                if (below.stopped) {
                    below.controller.restart().start();
                    below.stopped = false;
                }
                for (Object[] result : below.results) {
                    shadowOf(below.activity()).internalCallDispatchActivityResult(null, (int) result[0], (int) result[1], (Intent) result[2]);
                }
                below.results.clear();
                below.controller.resume();
            }
            if (!entry.stopped) {
                entry.controller.stop();
            }
            entry.controller.destroy();
        }
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("No class for " + intent, e);
        }
    }

    /** The request code the last started activity was asked for with (-1: none). */
    private static ShadowActivity.IntentForResult nextStartedForResult() {
        try {
            ShadowInstrumentation instrumentation = Shadow.extract(
                    ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            next.setAccessible(true);
            return (ShadowActivity.IntentForResult) next.invoke(instrumentation);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
