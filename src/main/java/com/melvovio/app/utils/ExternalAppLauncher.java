/*
 * Launches other apps from the app: a wallet app by package name, or a URL fetched from a server.
 * openWallet shows a localized toast when the package has no launch intent. openRemoteLink reports
 * through a callback. It calls onSuccess at once, then fetches JSON on a background thread and
 * reads its "data" field. Back on the main thread, it calls onFinish and opens that value with a
 * VIEW intent, or calls onSuccessWithMessage("") if the fetch or parse fails.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ExternalAppLauncher {

    public static void openWallet(Context context) {
        if (context == null) return;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return;
        // Returns null when that package is not installed or has no launcher activity, which leads
        // to the toast branch.
        Intent walletLaunchIntent = packageManager.getLaunchIntentForPackage("com.google.android.apps.walletnfcrel");
        if (walletLaunchIntent != null)  {
            // Clears every flag the package manager put on the launch intent.
            walletLaunchIntent.setFlags(0);
            context.startActivity(walletLaunchIntent);
        }else {
            Toast.makeText(context, LocalizationUtil.getStringFromDb("general_alert_message_wallet_not_installed_android"), Toast.LENGTH_LONG).show();
        }
    }

    public static void openRemoteLink(final Context context, String url, CompletionCallback callback) {

        // Runs before any network work, so callers are told of success even if the fetch fails
        // later.
        callback.onSuccess();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so the posted callbacks and the startActivity call run on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                //Background work here

                String data = null;
                try{
                    String getData = ApiClient.get(url,(List)null);
                    // The response must be JSON with a string "data" field. Its value is used as
                    // the URI to open.
                    data = new JSONObject(getData).getString("data");

                }catch (Exception e){
                    // On any failure, data stays null, so the launch block below is skipped and
                    // only this callback reaches the caller.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccessWithMessage("");
                        }
                    });

                }

                // finalData is a separate local because variables used inside an anonymous class
                // must be effectively final.
                if (data != null) {
                    String finalData = data;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //UI Thread work here
                            callback.onFinish();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(finalData));
                            context.startActivity(intent);
                        }
                    });

                }
            }
        });
    }
}
