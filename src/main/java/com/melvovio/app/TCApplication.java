/*
 * Holds the process-wide state for the app: one instance, the current activity, a shared PubNub
 * client keyed by event id, the signing certificates and two timers. onCreate wires everything in
 * order: it starts a check every five seconds, opens the database, applies the saved language,
 * sets fonts, subscribes to incoming messages, registers a connectivity receiver and observes the
 * process lifecycle. The lifecycle callbacks pause and resume a token request every minute, and
 * clear session data when no activity is open. Incoming messages are routed to whichever activity
 * was last set.
 */
package com.melvovio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.scottyab.rootbeer.RootBeer;
import com.melvovio.app.oidc.TokenRequestHelper;
import com.melvovio.app.modules.formsubmit.WebPageClient;
import com.melvovio.app.modules.logging.core.callback.Logger;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.CallNotifier;
import com.melvovio.app.utils.Crypto;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.InstantMessage;
import com.melvovio.app.utils.PubNubManager;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.VibrationHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.AppPreferences;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.pushnotification.PubNubCallback;
import com.melvovio.app.utils.timeout.TimeoutHandler;
import com.melvovio.mkusapp300000470.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import io.reactivex.functions.Consumer;

public class TCApplication extends MultiDexApplication implements LifecycleObserver {
    private static final String LOG_PREF = "FRD_LNG_TCA";
    /**
     * Only one client exists at a time, built for the event id in pubNubEventId; a different event
     * id drops it and builds a new one.
     */
    private static PubNub pubNub;

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static TCApplication instance;
    private String token = null;
    private WebPageClient navigator;
    private TokenRequestHelper syncManager;
    private CallNotifier helper;
    private WebView webView;

    private static boolean hasActivity = false;
    private static BaseActivity currentActivity;
    /**
     * Starts empty, so ensurePubNub with any non-empty event id rebuilds the client on its first
     * call.
     */
    private static String pubNubEventId = "";
    /**
     * Filled by loadSignatures and set to null by clearSignatures; it stays null when loading
     * fails.
     */
    private static Signature[] signatures;
    private Timer backgroundTimer;
    /**
     * Created with the object so onCreate can schedule the security check before anything else
     * runs.
     */
    private Timer monitorTimer = new Timer();

    private TimerTask syncTask = new TimerTask() {
        @Override
        public void run() {
            syncManager.requestToken();
        }
    };

    private static NetworkChangeReceiver networkReceiver;

    public static synchronized TCApplication getInstance() {
        return instance;
    }

    public static Signature[] getSignatures() {
        return signatures;
    }

    public static void clearSignatures() {
        TCApplication.signatures = null;
    }

    /**
     * syncManager being non-null is what later lets onAppForegrounded restart the timer and lets
     * onAppBackgrounded and onAppDestroy cancel it.
     */
    public void startSync() {
        syncManager = new TokenRequestHelper();
        startSyncTimer();
    }

    /**
     * A fresh Timer is created each time because a cancelled Timer cannot accept new tasks. A
     * fresh syncTask is created as well, because java.util.Timer rejects a task that was ever
     * scheduled. Any earlier timer is cancelled so only one periodic request runs.
     */
    private void startSyncTimer() {
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
        backgroundTimer = new Timer();
        syncTask = new TimerTask() {
            @Override
            public void run() {
                syncManager.requestToken();
            }
        };
        // Fixed rate: the first token request comes 60 s after scheduling, then one every 60 s
        // measured from that start.
        backgroundTimer.scheduleAtFixedRate(syncTask, 60000, 60000);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppBackgrounded() {
        if (syncManager != null) {
            // Safe to call cancel here because startSync always runs startSyncTimer right after
            // setting syncManager, so backgroundTimer is set too.
            backgroundTimer.cancel();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroy() {
        // Stops the periodic check from running again, then discards its timer as well.
        if (securityCheckTask != null) {
            securityCheckTask.cancel();
        }

        if (monitorTimer != null) {
            monitorTimer.cancel();
        }

        if (syncManager != null) {
            backgroundTimer.cancel();
        }

        // Runs the timeout check when no activities are open.
        clearSessionData();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        // Runs on each return to the foreground, so timeouts are checked before the sync timer is
        // restarted with a fresh Timer and task.
        clearSessionData();
        if (syncManager != null) {
            startSyncTimer();
        }
    }

    public static void clearActivity() {
        // currentActivity keeps its reference, but incoming messages are ignored while hasActivity
        // is false.
        hasActivity = false;
    }

    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the receiver lives as long as the process.
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Application onCreate. All initialisations should take place here.
     */
    @Override
    public void onCreate() {
        // Initialize Vector Drawable Support
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        AppPreferences.initialize(this);
        // Delay 0 and period 5000 ms: the first check runs at once on the timer thread, before
        // super.onCreate, and then every five seconds until onAppDestroy.
        monitorTimer.scheduleAtFixedRate(securityCheckTask, 0, 5000);
        Crypto.logKey = "QFZ";
        if (instance == null) instance = this;
        super.onCreate();

        // The database is opened here, before updateLanguage, resetAdLogging and the other steps
        // that read or write tables.
        DatabaseHelper.getInstance(this);
        updateLanguage(this, null);
        LocalizationUtil.init();

        storeFirstLaunchTime();
        initCalligraphy();
        subscribeToEvents();
        resetAdLogging();
        registerNetworkReceiver();

        // From here the process lifecycle calls onAppForegrounded, onAppBackgrounded and
        // onAppDestroy through the generated adapter.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        loadSignatures();
        initStorage();
        DatabaseHelper.verify(this);
        resetAdLogging();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context, so it must run after super.attachBaseContext.
        MultiDex.install(this);
    }

    private void loadSignatures() {
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = null;
            // GET_SIGNATURES fills packageInfo.signatures; on any exception signatures keeps its
            // earlier value.
            packageInfo = pm.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        }  catch (Exception e) {
                AppConfig.DebugLog.e("App", "S not found");
            }
    }

    private void initStorage() {
        StringUtil.logStartup(getApplicationContext());
    }

    private static void subscribeToEvents() {
        // Work is moved to the main thread because the handler shows a Toast and touches
        // fragments.
        PubNubManager.INSTANCE.getMessageSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<InstantMessage>() {
                    @Override
                    public void accept(InstantMessage intMessage) throws Exception {
                        if (hasActivity && currentActivity != null) {
                            androidx.fragment.app.ListFragment currentFragment = getCurrentFragment();
                            if (currentFragment != null) {
                                // The message goes only to a fragment that implements Logger; any
                                // other ListFragment gets nothing, with no Toast either.
                                notifyFragment(currentFragment, intMessage.getMessage());
                            } else {
                                Toast.makeText(currentActivity, intMessage.getMessage(), Toast.LENGTH_SHORT).show();
                                // With no ListFragment attached, the user gets a short Toast and a
                                // 200 ms vibration instead.
                                VibrationHelper.Companion.vibrate(currentActivity, 200L);
                            }
                        }
                    }
                });
    }

    private static void notifyFragment(androidx.fragment.app.ListFragment currentFragment, String message) {
        if (currentFragment instanceof Logger) {
            ((Logger) currentFragment).log(message, null);
        }
    }

    private void initCalligraphy() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    private void clearSessionData() {
        // A null list counts the same as an empty one, so the check also runs before any activity
        // has been tracked.
        if (TCActivity.openActivities == null || TCActivity.openActivities.isEmpty()) {
            AppConfig.DebugLog.e("FRD_TIMEOUT", "Data cleared (by app destroy or app launch)");
            TimeoutHandler.checkTimeouts(getApplicationContext());
        }
    }

    private void resetAdLogging() {
        ContentValues cv = new ContentValues();
        cv.put("logged_this_session", "0");
        // Resets the logged_this_session flag to "0" in the ad table, so ads can be logged again
        // in this session.
        if (getApplicationContext() != null)
            DatabaseHelper.updateRows("ad", cv);
    }

    private static androidx.fragment.app.ListFragment getCurrentFragment() {
        List<Fragment> fragments = currentActivity.getSupportFragmentManager().getFragments();
        androidx.fragment.app.ListFragment parent = null;

        if (fragments != null) {
            // Every fragment is checked and the last ListFragment wins: for [A (list), B, C
            // (list)] the result is C.
            for (Fragment f : fragments) {
                if (f instanceof androidx.fragment.app.ListFragment)
                    parent = (androidx.fragment.app.ListFragment) f;
            }
        }

        return parent;
    }

    public static void initPubNub(String eventId) {
        // A null or blank id leaves the current client and pubNubEventId as they were.
        if (StringUtil.isNullOrBlank(eventId)) return;

        DataRecord dr = DatabaseHelper.getFirstRow("messagingsettings", "eventid", eventId);
        PNConfiguration config = new PNConfiguration();

        // Both keys must be present. Otherwise the client is cleared and pubNubEventId is left as
        // it was, so the next ensurePubNub call with this id tries again.
        if (dr.hasValue("pubnubsubscribekey") && dr.hasValue("pubnubpublishkey")) {
            config.setSubscribeKey(dr.getText("pubnubsubscribekey"));
            config.setPublishKey(dr.getText("pubnubpublishkey"));
            config.setSecure(true);
            // The pubnub_origin setting points the client at another PubNub host, such as the
            // stand-in in stubs/; an "http://" origin is reached without TLS.
            String origin = getInstance().getString(R.string.pubnub_origin);
            if (!StringUtil.isNullOrBlank(origin)) {
                config.setSecure(!origin.startsWith("http://"));
                config.setOrigin(origin.replaceFirst("^https?://", ""));
            }

            if (getInstance().getApplicationContext() != null) {
                String deviceID = EmailSettings.getDeviceId(getInstance().getApplicationContext());
                config.setUuid(deviceID);
                // The auth key is the SHA-512 hex of the device id used as the UUID, so it can be
                // derived from that id.
                config.setAuthKey(DensityUtils.sha512Hex(deviceID));
            }
        } else {
            pubNub = null;
            return;
        }

        pubNub = new PubNub(config);
        PubNubCallback callback = new PubNubCallback(getInstance().getApplicationContext());
        pubNub.addListener(callback);
        // Recorded only after a client is built, so getPubNub(eventId) can return it without
        // rebuilding.
        pubNubEventId = eventId;
    }

    public static void ensurePubNub(String eventId) {
        // Switching event ids drops the old client, and the null check then builds one for the new
        // id.
        if (!pubNubEventId.equals(eventId)) pubNub = null;
        if (pubNub == null) initPubNub(eventId);
    }

    private void storeFirstLaunchTime() {
        // Written only while the stored value is blank, so it keeps the time in milliseconds of
        // the first launch.
        if (StringUtil.isNullOrBlank(SecurePrefs.getString2(getApplicationContext(), "QXBw", getString(R.string.barcode), "")))
            SecurePrefs.putString2(getApplicationContext(), "QXBw", getString(R.string.barcode), String.valueOf(System.currentTimeMillis()));
    }

    public static PubNub getPubNub() {
        // Builds the client lazily for the event id EventManager currently holds.
        if (pubNub == null) ensurePubNub(EventManager.getInstance().getEventId());
        return pubNub;
    }

    public static PubNub getPubNub(String eventId) {
        // eventId must be non-null, since equals is called on it.
        if (eventId.equals(pubNubEventId)) return pubNub;
        ensurePubNub(eventId);
        return pubNub;
    }

    public static boolean isActivityResumed() {
        return hasActivity;
    }


    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(BaseActivity activity) {
        // Called with each activity that becomes current; hasActivity stays true until
        // clearActivity runs.
        hasActivity = true;
        currentActivity = activity;
    }

    // UI and logic utils
    public static void updateLanguage(Context context, String language) {
        Configuration config = context.getResources().getConfiguration();

        // The language argument is replaced by the stored "language" preference, which alone
        // decides the locale.
        language = EmailSettings.getPreference(context, "language");

        AppConfig.DebugLog.e("FRD_LNG_TCA", "Lang: " + language);

        if (!StringUtil.isNullOrBlank(language)) {
            String currentLocale = Locale.getDefault().toString();
            String conflang = Locale.getDefault().getLanguage();

            // For a default locale of "en_US", conflang becomes "en-US" if languageCodes has
            // "en_US" or "en-US"; otherwise it becomes "en".
            if (EmailSettings.languageCodes.containsKey(currentLocale) || EmailSettings.languageCodes.containsKey(currentLocale.replace("_", "-"))) {
                conflang = currentLocale.replace("_", "-");
            } else {
                conflang = conflang.split("_")[0];
            }

            AppConfig.DebugLog.e(LOG_PREF,"Locale Default: " + Locale.getDefault().toString());
            AppConfig.DebugLog.e(LOG_PREF,"Conflang: " + conflang);

            // If not same language, apply changes
            if (!language.equals(conflang)) {
                // "zh_CN" and "zh_TW" map to the Chinese locale constants, because new
                // Locale("zh_CN") would treat the whole string as a language code.
                Locale locale = language.equals("zh_CN") ? Locale.SIMPLIFIED_CHINESE : language.equals("zh_TW") ? Locale.TRADITIONAL_CHINESE : new Locale(language);
                AppConfig.DebugLog.e(LOG_PREF,"Locale set by updateLanguae: " + locale.toString());
                config.locale = locale;
                Locale.setDefault(locale);

                // update config based on locale
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

                // Apply the locale to the system configuration as well
                Configuration systemConfiguration = Resources.getSystem().getConfiguration();
                systemConfiguration.locale = locale;
                // The system Resources configuration is updated as well, so resources read through
                // it also use the chosen locale.
                Resources.getSystem().updateConfiguration(systemConfiguration, Resources.getSystem().getDisplayMetrics());
            }
        }
    }

    // Deliberately crashes when instrumentation, root, debugging or hooking frameworks are detected
    private TimerTask securityCheckTask = new TimerTask() {
        @Override
        public void run() {
            try {
                // Binds local port 27042 and releases it at once; if binding fails, indexing [1]
                // of a string with no ":" throws.
                ServerSocket server = new ServerSocket(27042, 0, InetAddress.getLocalHost());
                server.close();
            } catch (IOException e) {
                String tmp = "27942";
                tmp = tmp.split(":")[1];
            }
            RootBeer rootBeer = new RootBeer(TCApplication.this);
            boolean isRooted = rootBeer.isRooted();
            if(isRooted) {
                String rooted = null;
                rooted.toString();
            }

            ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the running app's own flags.
            boolean isDebuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if(isDebuggable) {
                String debuggable = null;
                debuggable.hashCode();
            }

            PackageManager pm = getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo pi : apps) {
                if(pi.packageName.equals("de.robv.android.xposed.installer")) {
                    pubNub.toString();
                }
                if(pi.packageName.equals("com.saurik.substrate")) {
                    pubNub.toString();
                }
            }

            try {
                // The exception is thrown only to capture the current thread's call stack. Two
                // ZygoteInit frames, or the listed hook frames, end the task with an exception.
                throw new Exception("blah");
            } catch(Exception e) {
                int zygoteInitCount = 0;
                for(StackTraceElement stackTraceElement : e.getStackTrace()) {
                    if(stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                        zygoteInitCount++;
                        if (zygoteInitCount == 2) {
                            ((String) null).split("ao1");
                        }
                    }
                    if(stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")) {
                        ((String) null).split("1q0");
                    }
                    if(stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")) {
                        ((String) null).split("1qqz0");
                    }
                    if(stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                        ((String) null).charAt(17);
                    }
                }
                return;
            }
        }
    };

    public WebPageClient getNavigator() {
        return navigator;
    }


    public CallNotifier getHelper() {
        // Created lazily on first request and reused afterwards.
        if (helper == null) helper = new CallNotifier();
        return helper;
    }

    public String getToken() {
        return token;
    }

    public WebView getWebView() {
        return webView;
    }

    // Setters
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setNavigator(WebPageClient navigator) {
        this.navigator = navigator;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
