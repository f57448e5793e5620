/*
 * Shows a splash screen while an event is fetched from the server in the background, then sends
 * the user to account activation, password recovery, login or into the event, depending on the
 * parsed result. onActivityCreated picks a splash image by device type and orientation, reads an
 * optional forwarding intent from the arguments and starts EventLoadTask. The task posts the
 * request, refreshes the event's localized strings and images, and pads its run to at least three
 * seconds. onPostExecute then routes on the status the task saved. Login screens are started with
 * request code 0, so onActivityResult finishes the host activity when they return.
 */
package com.melvovio.app.modules.eventloading;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiResponseParser;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment {

    /**
     * Taken from the "forwardIntent" argument; it is opened at most once after a successful load,
     * and only when the event has launcher rows.
     */
    private Intent forwardIntent;

    /**
     * Opens login in password recovery mode for this event, with no home button; request code 0
     * makes onActivityResult finish the host activity afterwards.
     */
    private void openPasswordRecovery(String id) {
        Intent login = Login.createIntent(getActivity());
        login.putExtra("homebutton", false);
        login.putExtra("eventid", id);
        login.putExtra("passwordRecovery", true);
        launchActivityForResult(login, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused root view already had its splash and load started, so returning here avoids a
        // second request.
        if (viewReused) {
            return;
        }

        Activity a = getActivity();
        // The fragment's arguments must be set, or this line throws before anything loads.
        final String eventId = getArguments().getString("eventid");
        if (a != null) {
            WindowManager wm = a.getWindowManager();
            if (wm != null) {
                View toolbar = a.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    // Tablets choose a landscape or portrait control string by the current
                    // orientation. Phones use one key scoped to the app and event, and fall back
                    // to the bundled drawable when it is blank.
                    if (DeviceUtils.isTablet(getContext())) {
                        int orientation = this.getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // The display height is passed before the width; setSplashImage falls
                            // back to the given drawable when the callback's bitmap is null.
                            ImageUtil.loadSizedAsync(
                                    ControlText.getCurrentControlString("splashscreenipadlandscape"),
                                    display.getHeight(), display.getWidth(), new ImageUtil.BitmapCallback() {
                                        @Override
                                        public void onLoaded(Bitmap bitmap) {
                                            setSplashImage(bitmap, R.drawable.splash_tablet_landscape);
                                        }
                                    });
                        } else {
                            ImageUtil.loadSizedAsync(
                                    ControlText.getCurrentControlString("splashscreenipadportrait"),
                                    display.getHeight(), display.getWidth(), new ImageUtil.BitmapCallback() {
                                        @Override
                                        public void onLoaded(Bitmap bitmap) {
                                            setSplashImage(bitmap, R.drawable.splash_tablet_portrait);
                                        }
                                    });
                        }
                    } else {
                        String url = ControlText.getControlString("splashscreeniPhone5", AppConfig.appId, eventId);
                        // A blank URL skips the network load entirely and shows the bundled splash
                        // at once.
                        if (StringUtil.isNullOrBlank(url)) {
                            ((ImageView) rootView.findViewById(R.id.splash)).setImageResource(R.drawable.splash);
                        } else {
                            ImageUtil.loadSizedAsync(url, display.getHeight(), display.getWidth(), new ImageUtil.BitmapCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    setSplashImage(bitmap, R.drawable.splash);
                                }
                            });
                        }
                    }
                }
            }

            // The forward intent is read and the task started only while an activity is attached.
            forwardIntent = getArguments().getParcelable("forwardIntent");

            new EventLoadTask(eventId).execute();
        }
    }

    @Override
    public void onPause() {
        // Clears the splash drawable so the view holds no loaded bitmap while paused; this assumes
        // the view still exists.
        super.onPause();
        ((ImageView) getView().findViewById(R.id.splash)).setImageResource(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.resetTitle(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // an existing root view is reused and detached from its previous parent
        if (rootView == null) {
            // Inflated without attaching; the container only supplies layout parameters.
            rootView = inflater.inflate(
                    R.layout.fragment_load_event, container,
                    false);
        } else {
            // A view can have only one parent, so a kept root view is detached before being
            // returned again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            viewReused = true;
        }

        return rootView;
    }

    /**
     * Does nothing if the fragment's view or the splash view is gone, for example when an async
     * image arrives after the view was destroyed.
     */
    private void setSplashImage(Bitmap bitmap, int resId) {
        View v = getView();
        if (v != null) {
            ImageView splash = (ImageView) v.findViewById(R.id.splash);
            if (splash != null) {
                if (bitmap != null) {
                    splash.setImageBitmap(bitmap);
                } else {
                    splash.setImageResource(resId);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to launchActivity; only request code 0, used by the login screens
        // here, also finishes the host activity.
        launchActivity(resultCode, data);
        Activity a = getActivity();
        if (a != null && requestCode == 0) {
            a.finish();
        }
    }

    /**
     * Finishes the host activity after starting activation, so Back does not return to the splash.
     */
    private void openActivateAccount(String id, boolean recoverPassword) {
        Activity activity = getActivity();

        if (activity == null)
            return;
        startActivity(ActivateAccountActivity.createIntent(getActivity(), id, false, recoverPassword, false));
        activity.finish();
    }

    /**
     * The Boolean result is always true; the real outcome is carried in status, which
     * doInBackground sets and onPostExecute reads on the UI thread.
     */
    public class EventLoadTask extends AsyncTask<Void, Void, Boolean> {
        ApiResponseParser.LoginResult status;
        String eventId;

        public EventLoadTask(String eventId) {
            this.eventId = eventId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Activity activity = getActivity();
            // Start time used later to keep the splash up for a minimum duration.
            long time1 = System.currentTimeMillis();

            String currentTime = TimeFormatter.currentUnixTime();

            String lang = EmailSettings.resolveLanguage(activity, eventId);

            // Maps Android Chinese locale codes to script-tagged forms, for example zh_CN becomes
            // zh-Hans; other values are sent unchanged.
            if (lang.equals("zh_CN")) {
                lang = "zh-Hans";
            } else if (lang.equals("zh_TW")) {
                lang = "zh-Hant";
            }

            List<NameValuePair> p = new ArrayList<>();
            p.add(new BasicNameValuePair("appid", AppConfig.appId));
            p.add(new BasicNameValuePair("eventid", eventId));
            p.add(new BasicNameValuePair("lang", lang));
            p.add(new BasicNameValuePair("currenttimestamp", currentTime));
            p.add(new BasicNameValuePair("os", "Android"));

            // Sends the locally stored timestamp from this event's database row.
            String timestamp = DatabaseHelper.getFirstRow("events", "id", eventId).getValue("timestamp");
            p.add(new BasicNameValuePair("timestamp", timestamp));
            // The bundle and device ids are added only while the fragment is still attached.
            if (activity != null) {
                p.add(new BasicNameValuePair("bundleid", activity.getPackageName()));
                p.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(activity)));
            }

            p.addAll(SessionStore.getSessionParams(getContext(), AppConfig.appId, eventId, currentTime));

            p.add(new BasicNameValuePair("os", "Android"));
            ApiResponseParser parser = new ApiResponseParser(activity);

            // Old event strings are removed right after parsing, before the status is checked, so
            // they are cleared on every outcome.
            status = parser.parseEventData(ApiClient.postStream("getEvent", p, true), eventId);
            LocalizationUtil.removeEventStrings(AppConfig.appId, eventId);
            // On NoAccess or Suspended the strings are not stored again and no images are
            // downloaded; onPostExecute then opens login with data deletion.
            if (status == ApiResponseParser.LoginResult.NoAccess || status == ApiResponseParser.LoginResult.Suspended) {
                return true;
            }

            // New strings are stored and images downloaded before the minimum-duration wait, so
            // that time counts toward the three seconds.
            LocalizationUtil.storeEventString(AppConfig.appId, eventId);


            ImageUtil.downloadEventImages(eventId);

            // keep the splash screen up for at least three seconds in total
            long time = System.currentTimeMillis() - time1;

            // For example, a load that took 1200 ms sleeps 1800 ms, while one that took 3500 ms
            // returns at once.
            if (time > 3000) {
                return true;
            }

            try {
                Thread.sleep(3000 - time);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Activity activity = getActivity();

            // With no activity the fragment is detached, and no screen is opened.
            if (activity == null) {
                return;
            }

            // A status not matched below, including null, opens nothing, and the splash stays on
            // screen.
            if (status == ApiResponseParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY) {
                openActivateAccount(eventId, true);
            } else if (status == ApiResponseParser.LoginResult.ACTIVATION) {
                openActivateAccount(eventId, false);
            } else if (status == ApiResponseParser.LoginResult.PASSWORD_RECOVERY) {
                openPasswordRecovery(eventId);
            } else if (status == ApiResponseParser.LoginResult.Continue) {
                openEventContinue(eventId);
            } else if (status == ApiResponseParser.LoginResult.LoginText) {
                openLogin();
            } else if (status == ApiResponseParser.LoginResult.NoAccess || status == ApiResponseParser.LoginResult.Suspended) {
                openLoginAndDeleteData();
            }
        }

        /**
         * Opens login with the home button shown and a flag asking for all of this event's data to
         * be deleted.
         */
        private void openLoginAndDeleteData() {
            Intent login = Login.createIntent(getActivity());
            login.putExtra("homebutton", true);
            login.putExtra("deleteAllEventData", true);
            login.putExtra("eventid", eventId);
            launchActivityForResult(login, 0);
        }

        private void openEventContinue(String id) {
            // Sets the current event and its language before any routing, so the next screens use
            // this event.
            EventManager.getInstance().setEventId(getContext(), id);
            EmailSettings.resolveLanguage(getActivity(), id);

            TCApplication.updateLanguage(getActivity(), id);

            Activity a = getActivity();

            if (EventLaunchRouter.hasRegistrationModule(id)) {
            }

            // When a data capture screen is opened, the host activity finishes and no further
            // routing runs.
            if(EventLaunchRouter.openDataCaptureIfNeeded(getActivity(), id)) {
                if (a != null) {
                    a.finish();
                }
                return;
            }

            // Launcher rows for the event keep this activity open to show it; with none, the
            // activity finishes.
            if (DatabaseHelper.countRowsWhere("launchers", "eventid", id) > 0) {
                // The last argument is true only when there is no screen to forward to.
                ActionBarTitles.configure(LoadEventFragment.this, id, forwardIntent == null);

                ImageView splashView = ((ImageView) getView().findViewById(R.id.splash));
                splashView.setImageDrawable(null);

                if(forwardIntent != null) {
                    // Opens the forwarded screen using its "clazz" and "title" extras, then clears
                    // the field so it is not opened again.
                    Navigator.openActivity(getActivity(), forwardIntent, forwardIntent.getStringExtra("clazz"), forwardIntent.getStringExtra("title"));
                    forwardIntent = null;
                }
            } else {
                if (a != null) {
                    a.finish();
                }
            }
        }

        /**
         * Plain login for this event with no home button; request code 0 finishes the host
         * activity on return.
         */
        private void openLogin() {
            Intent login = Login.createIntent(getActivity());
            login.putExtra("homebutton", false);
            login.putExtra("eventid", eventId);
            launchActivityForResult(login, 0);
        }
    }
}
