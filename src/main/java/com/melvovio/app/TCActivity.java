package com.melvovio.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.NavBarLogoResizeListener;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's activities. Every layout is shown below the app's {@link Toolbar}
 * (R.id.toolbar), which serves as the support action bar; the screen registers itself in
 * {@link #openActivities} while it exists, and receives the video-call events that
 * {@link com.melvovio.app.utils.CallNotifier} hands to the screen on top.
 */
public class TCActivity extends AppCompatActivity implements NavBarLogoResizeListener {

    /**
     * The activities in front, between onResume and onPause. TCApplication checks the session
     * timeouts when the app comes to the foreground and none is in front yet: the process
     * lifecycle reports the start of the app's first screen before that screen resumes.
     */
    public static final List<TCActivity> openActivities = Collections.synchronizedList(new ArrayList<TCActivity>());

    /**
     * Subscriptions that live as long as the screen, such as the navbar logo load; cleared in
     * onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private Toolbar toolbar;
    private boolean toolbarIsActionBar;
    private NavigationHelper navigationHelper;

    /**
     * Shows or hides the up arrow of the action bar; does nothing while the screen has no action
     * bar.
     */
    public class NavigationHelper {
        public void setUpEnabled(boolean enabled) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enabled);
                actionBar.setHomeButtonEnabled(enabled);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // TCApplication configures Calligraphy; the wrapper applies its fonts to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        openActivities.add(this);
    }

    @Override
    protected void onPause() {
        openActivities.remove(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        openActivities.remove(this);
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Subclasses set their layout before or after super.onCreate; either way it is put in the
     * content frame below the toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup content = installToolbarFrame();
        LayoutInflater.from(this).inflate(layoutResID, content, true);
    }

    @Override
    public void setContentView(View view) {
        ViewGroup content = installToolbarFrame();
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the frame layout (toolbar above an empty content frame) and makes its toolbar the
     * action bar. A theme that brings its own window action bar keeps that bar, and the toolbar is
     * hidden.
     */
    private ViewGroup installToolbarFrame() {
        super.setContentView(R.layout.activity_toolbar_frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout set again (after BaseActivity's) brings a new toolbar, which takes over.
        if (toolbarIsActionBar || getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            toolbarIsActionBar = true;
        } else {
            toolbar.setVisibility(View.GONE);
        }
        return (ViewGroup) findViewById(R.id.activity_content_frame);
    }

    /**
     * The toolbar that carries the action bar; null before a layout is set.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    public ActionBar getActionBarHelper() {
        return getSupportActionBar();
    }

    public NavigationHelper getNavigationHelper() {
        if (navigationHelper == null) {
            navigationHelper = new NavigationHelper();
        }
        return navigationHelper;
    }

    public CompositeDisposable getDisposables() {
        return disposables;
    }

    /**
     * The toolbar's menu changed width, so the navbar logo is drawn again with that width kept
     * free.
     */
    @Override
    public void onMenuWidthChanged(int menuWidth) {
        ViewUtils.setupActionBar(this, menuWidth);
    }

    /**
     * Called on the UI thread when launcher rows of the open event arrive while this screen is in
     * front. When the app's login mode asks for a login ("loginenabled" or "private") and nobody
     * is logged in, the login screen opens for the event, the way a module asks for it; its result
     * comes back to this screen.
     */
    public void runLogin() {
        if (isFinishing() || !TCApplication.isActivityResumed()) {
            return;
        }
        if (SessionStore.isLoggedIn(this)) {
            return;
        }
        String loginMode = SessionStore.getLoginMode(this);
        if (!"loginenabled".equals(loginMode) && !"private".equals(loginMode)) {
            return;
        }

        Intent intent = Login.createIntent(this);
        String eventId = EventManager.getInstance().getEventId();
        if (eventId != null) {
            intent.putExtra("eventid", eventId);
        }
        intent.putExtra("homebutton", false);
        intent.putExtra("loginFromModule", true);
        intent.putExtra("restart", false);
        startActivityForResult(intent, 0);
    }

    /**
     * An incoming video call rings: the screen is woken and kept on while it rings. CallNotifier
     * calls this from the web view's thread.
     */
    public void onCallReceived() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        });
    }

    /**
     * The user joins the call: the screen stays on for the call, but no longer shows over the lock
     * screen.
     */
    public void onCallJoining() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        });
    }

    /**
     * The call is over: the screen may turn off again.
     */
    public void onCallEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        });
    }
}
