package com.melvovio.app;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.AppPreferences;
import com.melvovio.app.utils.localization.cache.Localization;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The application the tests run the app with (Robolectric takes "Test" + the manifest's
 * application class from the same package). It is TCApplication itself: the security timer and
 * the signing-certificate check run as in the app, and the check refuses this build, whose
 * signature is Robolectric's. Where the app then ends its process (System.exit), this test-only
 * class refuses the exit for the time of TCApplication.onCreate and goes on behind the check with
 * the rest of the start-up; nothing in the app's code skips or passes the check.
 */
public class TestTCApplication extends TCApplication implements TestLifecycleApplication {

    /** Whether the signing-certificate check asked to end the process during this start. */
    public static boolean exitRefused;

    /** Thrown where System.exit would end the process. */
    static class ExitRefused extends SecurityException {
        ExitRefused(int status) {
            super("System.exit(" + status + ") refused by the test (start-up signature check)");
        }
    }

    /**
     * Robolectric creates the manifest's receivers before the application's onCreate; the
     * instance ActionReceiver's constructor asks for is set before they come.
     */
    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(base);
        setStatic(TCApplication.class, "instance", this);
    }

    @Override
    @SuppressWarnings("removal")
    public void onCreate() {
        createContentProviders();
        exitRefused = false;
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitRefused = true;
                throw new ExitRefused(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            super.onCreate();
        } catch (ExitRefused refused) {
            // TCApplication.onCreate stopped at the check (initStorage); what follows it there
            DatabaseHelper.verify(this);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * Android creates the content providers of the manifest when the process starts, before the
     * application's onCreate (Robolectric leaves that to the test): among them the one that
     * starts the process lifecycle TCApplication observes.
     */
    private void createContentProviders() {
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Each test is a new process for the app: after a test, the singletons that a new process
     * starts without are cleared (the test JVM keeps the app's classes loaded between tests).
     */
    @Override
    public void afterTest(Method method) {
        // the test's background tasks end in its own process, not in the next test's
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long start = System.currentTimeMillis();
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() - start < 10000) {
            Thread.yield();
        }
        if (DatabaseHelper.getDatabase() != null) {
            DatabaseHelper.getDatabase().close();
        }
        setStatic(DatabaseHelper.class, "db", null);
        setStatic(DatabaseHelper.class, "dbh", null);
        setStatic(EventManager.class, "instance", null);
        setStatic(AppPreferences.class, "prefs", null);
        setStatic(com.melvovio.app.utils.EmailSettings.class, "preferences", null);
        setStatic(com.melvovio.app.utils.TimeFormatter.class, "formatCache", new java.util.HashMap<>());
        setStatic(com.melvovio.app.cache.InstanceCache.class, "instances", new java.util.HashMap<>());
        for (String list : new String[] {"connectedContacts", "sentRequests", "receivedRequests", "discoveredContacts", "nearbyContacts"}) {
            ((java.util.List<?>) getStatic(com.melvovio.app.modules.contacts.ContactManager.class, list)).clear();
        }
        setStatic(Localization.class, "currentCache", null);
        setStatic(com.melvovio.app.oidc.SessionManager.class, "instance", null);
        setStatic(com.melvovio.app.oidc.AuthConfig.class, "instance", new java.lang.ref.WeakReference<>(null));
        setStatic(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        TCActivity.openActivities.clear();
        setStatic(com.melvovio.app.modules.chat.ChatManager.class, "currentConversationId", null);
        setStatic(com.melvovio.app.modules.messages.MessageSync.class, "waitingId", null);
        setStatic(com.melvovio.app.utils.BackgroundTaskUtil.class, "tasks", null);
        setStatic(TCApplication.class, "currentActivity", null);
        setStatic(TCApplication.class, "hasActivity", false);
        setStatic(TCApplication.class, "pubNub", null);
        setStatic(TCApplication.class, "pubNubEventId", "");
        setStatic(TCApplication.class, "instance", null);

        // the process lifecycle of lifecycle-process starts anew with the next process, and no
        // snack bar of this test's screens stays current
        try {
            setStatic(Class.forName("androidx.lifecycle.LifecycleDispatcher"), "sInitialized", new AtomicBoolean(false));
            setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        LifecycleOwner process = ProcessLifecycleOwner.get();
        setField(process, "mStartedCounter", 0);
        setField(process, "mResumedCounter", 0);
        setField(process, "mPauseSent", true);
        setField(process, "mStopSent", true);
        setField(process, "mRegistry", new LifecycleRegistry(process));
    }

    private static void setField(Object object, String name, Object value) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
