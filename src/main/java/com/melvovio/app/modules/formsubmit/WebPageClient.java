/*
 * Decides how a WebView handles each page load and link for the form-submit screens, using the app
 * resource flag webviewHttpsOnly to block non-https loads and an optional login check.
 * shouldOverrideUrlLoading routes each link by scheme: store links, phone, mail, tweet and in-app
 * "path:" links go to intents or in-app navigation, and http(s) links get session cookies from
 * applyCookies before loading in the same view. An attendee deep link whose row is not stored
 * locally is first fetched on a worker thread. The result then returns through the Handler, which
 * opens the target saved in pendingRequest.
 */
package com.melvovio.app.modules.formsubmit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Navigator.NavigationTarget;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebPageClient extends WebViewClient {
	/**
	 * When true, shouldOverrideUrlLoading adds the login-name parameter and lets
	 * "opennativelauncher" and "submitted=1" links load without further routing.
	 */
	private boolean checkLogin;
	private boolean firstPage;

	BaseFragment f;
	
	FragmentActivity activity;

	public WebPageClient(FragmentActivity activity, BaseFragment f,
			boolean checkLogin) {
		super();
		this.firstPage = true;
		this.hasError = false;
		this.loadFailed = false;
		this.activity = activity;
		this.f = f;
		this.checkLogin = checkLogin;
	}

	/**
	 * Leaves checkLogin at its default false, so the login branch of shouldOverrideUrlLoading is
	 * skipped.
	 */
	public WebPageClient(FragmentActivity activity2, BaseFragment fragment) {
		super();
		this.firstPage = true;
		this.hasError = false;
		this.loadFailed = false;
		this.activity = activity2;
		this.f = fragment;
	}

	/**
	 * Wraps text in a minimal HTML page with a device-width viewport, so the message scales on
	 * phones; wrapHtml("Hi") yields the header, then "<body>Hi</body></html>".
	 */
	public static String wrapHtml(String content) {
		String result = "";
		result += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
		result += "<html><head>";
		result += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />";
		result += "</head>";
		result += "<body>";
		result += content;
		result += "</body></html>";
		return result;
	}

	/**
	 * Puts the app's cookies for url into the shared CookieManager, on the domain stored in the
	 * "app" row for AppConfig.appId; does nothing without an activity.
	 */
	public void applyCookies(String url) {
		if (activity == null)
			return;

		DataRecord d = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);

		// createInstance must run before CookieSyncManager.getInstance() below, which throws if no
		// instance exists.
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();

		String cookieDomain = d.getText("cookiedomain");
		
		String cookie_path = "path=/; domain=" + cookieDomain;
		String cookie_os = "os=android; " + cookie_path;
		String cookie_udid = "udid=" + EmailSettings.getDeviceId(activity) + "; " + cookie_path;

		String cookie_userid = null;
		String cookie_time = null;
		String cookie_hash = null;

		// Session cookies are sent only while logged in; time is in seconds, so 1234567 ms gives
		// 1234, and the hash is the MD5 hex of user id, the fixed string and that same time.
		if (SessionStore.isLoggedIn(activity)) {
			long time = System.currentTimeMillis() / 1000L;
			cookie_userid = "tc_myuser_id=" + SessionStore.getUserId(activity) + "; "
					+ cookie_path;
			cookie_time = "tc_myuser_time=" + time + "; " + cookie_path;
			cookie_hash = "tc_myuser_hash=" + DensityUtils.md5Hex(SessionStore.getUserId(activity) + "YOUR_HASH_SALT" + time)
					+ "; " + cookie_path;

			cookieManager.setCookie(url, cookie_userid);
			cookieManager.setCookie(url, cookie_time);
			cookieManager.setCookie(url, cookie_hash);
		}

		cookieManager.setCookie(url, cookie_os);
		cookieManager.setCookie(url, cookie_path);
		cookieManager.setCookie(url, cookie_udid);

		// Flushes the cookies just set so the next load of url carries them.
		CookieSyncManager.getInstance().sync();

	}

	@Override
	public void onLoadResource(final WebView view, final String url) {
		// The same HTTPS-only check runs here, in onPageFinished and in shouldOverrideUrlLoading,
		// each with its own exemption.
		super.onLoadResource(view, url);

		// Force SSL-only
		boolean ssl_only = false;

		Resources res = activity.getApplicationContext().getResources();
		ssl_only = res.getBoolean(R.bool.webviewHttpsOnly);

		if (ssl_only) {
			// check if load is not main page... force SSL connection
			if (!url.startsWith("https://") && !url.equals("data:text/html;charset=utf-8;base64,")) {
				String message = "";
				message = LocalizationUtil.getStringFromDb("security_label_https_required");

				view.loadDataWithBaseURL("", wrapHtml(message), "text/html", "utf-8", "");
				WebSettings ws = view.getSettings();
				ws.setBuiltInZoomControls(false);
				ws.setDisplayZoomControls(false);
			}
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);

		// Force SSL only connection && not the initial page
		boolean ssl_only = false;

		Resources res = activity.getApplicationContext().getResources();
		ssl_only = res.getBoolean(R.bool.webviewHttpsOnly);

		if (ssl_only) {
			// check if load is not main page... force SSL connection
			if (!url.startsWith("https://") && !url.equals("about:blank")) {
				String message = "";
				message = LocalizationUtil.getStringFromDb("security_label_https_required");

				view.loadDataWithBaseURL("", wrapHtml(message), "text/html", "utf-8", "");
				WebSettings ws = view.getSettings();
				ws.setBuiltInZoomControls(false);
				ws.setDisplayZoomControls(false);
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Shows the bundled error page and raises both public flags; nothing in this class clears
		// them after the constructors.
		view.loadUrl("file:///android_asset/errorpage.html");
		hasError = true;
		loadFailed = true;
	}

	// Certificate errors are handled by the platform's default behaviour
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		super.onReceivedSslError(view, handler, error);
	}

	public void syncCookies(String url) {
		applyCookies(url);
	}

	/**
	 * Compares only hosts, ignoring case; false if either URL or either host is null, so links
	 * from a page with no URL never get the login parameter.
	 */
	private static boolean isSameHost(String url, String pageUrl) {
		if (url == null || pageUrl == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
	}

	public boolean hasError;
	public boolean loadFailed;

	/**
	 * The no-argument Handler posts to the looper of the thread that builds this client. The
	 * worker thread in shouldOverrideUrlLoading sends it a message after syncing, and it then
	 * hides the fragment's loading dialog and opens pendingRequest.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (f.loadingDialog != null && f.loadingDialog.isShowing()) {
				f.loadingDialog.dismiss();
			}
			Navigator.openActivity(activity, pendingRequest.intent, pendingRequest.clazz, pendingRequest.title);
		}
	};

	/**
	 * Target activity that can be displayed after attendee synchronization
	 */
	NavigationTarget pendingRequest;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Force SSL only connection
		boolean ssl_only = false;

		Resources res = activity.getApplicationContext().getResources();
		ssl_only = res.getBoolean(R.bool.webviewHttpsOnly);

		// Cleared on every call, so a stale target from an earlier link is never reused.
		pendingRequest = null;

		if (ssl_only) {

			// check if is https
			if (!url.startsWith("https://")) {
				String message = "";
				message = LocalizationUtil.getStringFromDb("security_label_https_required");

				view.loadDataWithBaseURL("", wrapHtml(message), "text/html", "utf-8", "");
				WebSettings ws = view.getSettings();
				ws.setBuiltInZoomControls(false);
				ws.setDisplayZoomControls(false);

				return true;
			}
		}

		if(checkLogin) {
			if (SessionStore.isLoggedIn(activity) && isSameHost(url, view.getUrl())) {
				String loginname = SessionStore.getUserName(activity);

				try {
					url += (url.contains("?") ? "&" : "?") + "set_userloginname=" + URLEncoder.encode(loginname, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			}

			if(url.contains("opennativelauncher")){
				return false;
			}

			if(url.contains("submitted=1")){
				return false;
			}

			firstPage = false;
		} 
		
		// If the scheme contains "market", open google play
		if (url.contains("market://") || url.contains("//play.google.com/store/apps")) {

			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (android.content.ActivityNotFoundException anfe) {
				activity.finish();
				return true;
			}
			catch(Throwable tr) {
				activity.finish();
				return true;
			}

			activity.finish();
			return true;

		} else if (url.contains("tel:")) {
			
			String sPhoneNumber = url.replaceFirst("tel:", "");
			IntentUtils.callPhone(activity, sPhoneNumber, f);
			return true;

		} else if (url.startsWith("mailto:")) {
			String recipientAddress = url.replaceFirst("mailto:", "");

			IntentUtils.composeEmail(activity, recipientAddress);

			return true;

		} else if (url.startsWith("path:") || url.startsWith("http://path:")) {
			url = url.replace("http://path:", "").replace("path:", "");

			NavigationTarget navigationTarget = DeepLinkRouter.resolveDeepLink(activity, url);
			pendingRequest = navigationTarget;
			if (navigationTarget == null) {
				return true;
			}
			// For attendee targets, an id missing from the local attendees table, with offline
			// attendees enabled, is fetched before opening. Otherwise the target opens right away.
			if (navigationTarget.clazz.equals(Navigator.attendeesClassName)) {
				long itemExists = DatabaseHelper.countRowsWhere("attendees", "id",
						navigationTarget.intent.getStringExtra("id"));
				if (itemExists == 0 && LauncherModules.isOfflineAttendeesEnabled(EventManager.getInstance().getEventId())) {
					f.loadingDialog.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Asks the "attendees/get" endpoint for the one id. Each returned
							// attendee is parsed on its own, so one bad entry does not stop the
							// rest, and the Handler message is sent even when the request or
							// parsing fails.
							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance()
									.getEventId()));
							nvps.add(new BasicNameValuePair("attendeeid", pendingRequest.intent.getStringExtra("id")));

							String result = ApiClient.requestWithContext("attendees/get", nvps, activity);
							try {
								if (!result.isEmpty()) {
									JSONObject json = new JSONObject(result);
									JSONObject data = json.getJSONObject("data");
									JSONArray attendess = data.getJSONArray("attendees");

									for (int i = 0; i < attendess.length(); i++) {
										try {
											JSONObject attendee = attendess.getJSONObject(i);
											JsonSyncParser.parseAttendee(attendee, false);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							handler.sendEmptyMessage(0);
						}
					}).start();
					return true;
				} else {
					Navigator.openActivity(activity, navigationTarget.intent, navigationTarget.clazz, navigationTarget.title);
				}
			} else {
				Navigator.openActivity(activity, navigationTarget.intent, navigationTarget.clazz, navigationTarget.title);
			}
			// After navigating, a launcher link also opens its launcher if SessionStore allows
			// that id.
			if(DeepLinkRouter.isLauncherLink(url)) {
				String openableID = DeepLinkRouter.extractLauncherId(url);
				if(SessionStore.canOpenLauncher(activity, openableID)){
					SessionStore.openLauncher(activity, f, openableID, f.getTitle());
				}
			}
			return true;
		} else if (url.startsWith("tweet:")) {
			String message = url.replace("tweet:", "");
			IntentUtils.shareTweet(activity, message);
			return true;
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			// Web links are loaded by this view itself after cookies are applied; returning true
			// stops the WebView loading the URL again.
			applyCookies(url);
			view.loadUrl(url);

			return true;
		} else {
			// Any other scheme is handed to the system; if no app can open it, the link is just
			// dropped.
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
			return true;
		}
	}
}
