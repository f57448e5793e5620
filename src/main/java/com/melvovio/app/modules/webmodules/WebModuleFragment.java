/*
 * Shows one web page inside a fragment, set up from arguments that WebModuleIntentBuilder writes
 * as Intent extras. onCreateView reads those arguments, builds a ModuleWebViewClient, configures
 * the WebView and loads the URL. When a page finishes, the client hides the loading item, restores
 * the saved scroll and sets the title. Clicked links either open a new overlay screen or go to the
 * parent client. onPause, onResume and the client share scrollY and paused to hide, reload and
 * restore the page. canRefresh handles back navigation through the WebView history.
 */
package com.melvovio.app.modules.webmodules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.formsubmit.WebPageClient;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class WebModuleFragment<T extends WebModuleFragment> extends BaseFragment {
    private String url;
    private String launcherId;
    /**
     * When true, clicked http(s) links open in a new WebModuleFragment screen instead of in this
     * WebView.
     */
    private boolean linksOpenOverlay;
    private boolean showCloseButton;
    private boolean showBackButton;
    private boolean closeOnBack;
    /**
     * Passed on to overlays; when false, the overlay hides its navigation.
     */
    private boolean overlayBackButton;
    /**
     * When true, the page is hidden on pause, reloaded on resume, and shown again by
     * onPageFinished.
     */
    private boolean refreshWhenBack;
    private int backgroundColor;
    private MenuItem loadingMenuItem;
    private ModuleWebViewClient webClient;
    /**
     * Set in onPause and reset only in onCreate. After the first pause, every page finish makes
     * the view visible, and every resume with refreshWhenBack reloads the page.
     */
    private boolean paused;
    /**
     * Saved on pause, applied once by the next onPageFinished, then reset to 0.
     */
    private int scrollY = 0;
    private WebView webView;
    /**
     * URL reached by the previous back step, used to spot a back step that lands on the same page
     * again.
     */
    private String lastUrl;

    /**
     * Back handling. It returns true after closing in the history special cases, returns
     * !loadFailed after stepping back, and returns false after a plain close or when there is
     * nothing to act on.
     */
    @Override
    public boolean canRefresh() {
        if(webClient == null || webView == null) {
            return false;
        }

        // After a load error, the first back only clears the flag and defers to the base class; it
        // does not step through history.
        if (webClient.hasError) {
            webClient.hasError = false;
            return super.canRefresh();
        }
        // closeOnBack skips history entirely and closes the whole fragment.
        if (closeOnBack) {
            Navigator.closeFragment(this);
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();

            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            if (webBackForwardList.getCurrentIndex() > 0) {
                // Special case: exactly three entries, the current one at index 1, and entries 0
                // and 2 both equal to that exact data URL. The fragment closes instead of staying
                // on that history.
                if (3 == webBackForwardList.getSize() && 1 == webBackForwardList.getCurrentIndex()
                        && "data:text/html;charset=utf-8;base64,".equals(webBackForwardList.getItemAtIndex(0).getUrl())
                        && "data:text/html;charset=utf-8;base64,".equals(webBackForwardList.getItemAtIndex(2).getUrl())) {
                    Navigator.closeFragment(this);
                    return true;
                }
                String url = webBackForwardList.getCurrentItem().getUrl();
                if (!StringUtil.isNullOrBlank(url)) {
                    if (StringUtil.isNullOrBlank(lastUrl)) {
                        lastUrl = url;
                    } else {
                        // Example: history [A, B], where a back step lands on A and lastUrl is
                        // already A. With a size of 2 or less, back did not reach a new page, so
                        // the fragment closes.
                        if (url.equals(lastUrl) && 2 >= webBackForwardList.getSize()) {
                            Navigator.closeFragment(this);
                            return true;
                        }
                        lastUrl = url;
                    }
                }
            }
            return !webClient.loadFailed;
        } else {
            // No history left, so back closes the fragment and returns false.
            Navigator.closeFragment(this);
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView != null) {
            // Scroll position is kept so onPageFinished can restore it after a reload or rebuild.
            scrollY = webView.getScrollY();
            if (refreshWhenBack) {
                // Hiding keeps the old content off screen until the reload finishes;
                // onPageFinished shows it again because paused is now true.
                webView.setVisibility(View.INVISIBLE);
            }
        }
        paused = true;
    }

    @Override
    public void onResume() {
        if (paused && refreshWhenBack) {
            webView.reload();
        }

        super.onResume();
        if (launcherId != null) {
            // The tracked value is read again from arguments under the same key as launcherId.
            Analytics.Tracker.trackEvent("launcher", getArguments().getString("launcherid", null));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment container attaches it.
        rootView = inflater.inflate(R.layout.fragment_web_module, null, false);
        if (rootView == null) {
            return null;
        }

        final Bundle arguments = getArguments();
        if (arguments == null) {
            // Without arguments, nothing is loaded, webView stays null and every flag keeps its
            // default.
            return rootView;
        }

        url = arguments.getString("url");
        launcherId = arguments.getString("launcherid");
        linksOpenOverlay = arguments.getBoolean("links_open_overlay");
        showCloseButton = arguments.getBoolean("show_close_button");
        showBackButton = arguments.getBoolean("show_back_button");
        refreshWhenBack = arguments.getBoolean("refresh_when_back_from_overlay");
        backgroundColor = arguments.getInt("backgroundcolor");

        // closeOnBack holds only when a close button is shown without a back button.
        if (showCloseButton && !showBackButton) {
            closeOnBack = true;
        } else {
            closeOnBack = false;
        }

        overlayBackButton = arguments.getBoolean("overlay_back_button");

        webClient = new ModuleWebViewClient(getActivity(), this);
        // Cookies for the target URL are set before the WebView first loads it.
        webClient.applyCookies(url);

        // Get webview handler
        webView = (WebView) rootView.findViewById(R.id.webview);
        if (webView == null) {
            return rootView;
        }

        webView.setBackgroundColor(backgroundColor);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Guards against a download callback arriving after onDestroyView cleared the field.
            if (webView == null) {
                return;
            }

            // The match is on the literal text "pdf".
            if (mimetype.contains("pdf")) {
                IntentUtils.openPdf(getContext(), url);
                // After handing off the PDF, back handling runs, so the fragment steps back or
                // closes by canRefresh's rules.
                canRefresh();
            } else {
                // dont logout the user
                SecurePrefs.FingerprintLogin.setSkipNextLogoutFromApp(true);
                // It is not a known response format to open, just fallback on regular browser
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // The chrome client only shows the loading item while progress is below 100; hiding it is
        // left to onPageFinished.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (loadingMenuItem == null) {
                    return;
                }

                if (newProgress < 100) {
                    loadingMenuItem.setVisible(true);
                }
            }
        });

        webView.setWebViewClient(webClient);

        // Loads the "url" argument read above.
        webView.loadUrl(url);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // Id 1 is the close item added in onCreateOptionsMenu; id 2, the loading item, is
            // disabled and never reaches here.
            case 1:
                Navigator.closeFragment(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained, so fields such as scrollY and paused outlive a configuration
        // change.
        setRetainInstance(true);
        paused = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Loading indicator with id 2: a progress bar tinted with navigationColor, always in the
        // action bar and disabled so taps do nothing. It starts visible until the first
        // onPageFinished.
        loadingMenuItem = menu.add(0, 2, 0, LocalizationUtil.getStringFromDb("general_alert_message_loading"));
        final ProgressBar myProgressBar = new ProgressBar(getContext());
        myProgressBar.setLayoutParams(new ViewGroup.LayoutParams(100, 100));

        myProgressBar.setPadding(24, 0, 24, 0);

        myProgressBar.getIndeterminateDrawable().setColorFilter(LocalizationUtil.getEventInt("navigationColor"), PorterDuff.Mode.SRC_IN);
        loadingMenuItem.setActionView(myProgressBar);
        loadingMenuItem.setEnabled(false);

        loadingMenuItem.setVisible(true);
        loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The close item uses id 1, which onOptionsItemSelected maps to closing the fragment.
        if (showCloseButton) {
            MenuItem closeOption = menu.add(0, 1, 0, LocalizationUtil.getStringFromDb("general_alert_button_close"));
            closeOption.setIcon(R.drawable.ad_close_x);
            closeOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inner class, so it reads and writes the fragment's paused, scrollY, loadingMenuItem and link
     * flags directly.
     */
    class ModuleWebViewClient extends WebPageClient {

        public ModuleWebViewClient(FragmentActivity activity, BaseFragment fragment) {
            super(activity, fragment);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Reverses the INVISIBLE set in onPause when refreshWhenBack is on.
            if (paused) {
                webView.setVisibility(View.VISIBLE);
            }
            if (loadingMenuItem != null) {
                loadingMenuItem.setVisible(false);
            }
            // Scroll is restored once and then zeroed, so later navigations start at the top.
            if (scrollY > 0) {
                webView.setScrollY(scrollY);
                scrollY = 0;
            }

            ViewUtils.setActionBarTitle((TCActivity) WebModuleFragment.this.getActivity(), webView.getTitle());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return false;
            }

            // Links on the cookie domain get a nonavbar marker: "…/page" becomes
            // "…/page?nonavbar", and "…/p?a=1" becomes "…/p?a=1&nonavbar". A URL that already has
            // the marker is left unchanged.
            if (url.contains(UrlUtil.getCookieDomain(WebModuleFragment.this.getContext()))) {
                String nonavbarParam = "?nonavbar";
                if (!url.contains(nonavbarParam) && !url.contains("&nonavbar")) {
                    url += url.contains("?") ? "&nonavbar" : nonavbarParam;
                }
            }

            // Only http(s) links become overlays, and they always show a close button. Returning
            // true keeps this WebView from loading the link. Other schemes fall through with the
            // possibly modified url.
            if (linksOpenOverlay && (url.startsWith("http://") || url.startsWith("https://"))) {
                WebModuleIntentBuilder builder = new WebModuleIntentBuilder(WebModuleFragment.this.getContext(), WebModuleFragment.class, url);

                if (!overlayBackButton) {
                    builder.hideNavigation();
                }

                builder.showCloseButton();
                Navigator.openWithType(WebModuleFragment.this.getActivity(), builder.build(), WebModuleFragment.class.getCanonicalName(), "", Navigator.NavigationType.Activity, true);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Defaults: links stay in place, no close button, back button shown, overlay back shown, no
     * refresh on return, white background. Setters return this for chaining, and build returns the
     * same Intent each time, so calling a setter after build still changes it.
     */
    public static class WebModuleIntentBuilder {
        private Intent intent;

        public WebModuleIntentBuilder(Context context, Class webModuleActivityClass, String url) {
            intent = new Intent(context, webModuleActivityClass);
            intent.putExtra("url", url);
            intent.putExtra("links_open_overlay", false);
            intent.putExtra("show_close_button", false);
            intent.putExtra("show_back_button", true);
            intent.putExtra("overlay_back_button", true);
            intent.putExtra("refresh_when_back_from_overlay", false);
            intent.putExtra("backgroundcolor", Color.WHITE);
        }

        public WebModuleIntentBuilder setLauncherId(String launcherId) {
            intent.putExtra("launcherid", launcherId);
            return this;
        }

        /**
         * Also clears the home-as-up and "homebutton" extras, so the screen shows no back
         * navigation in the action bar.
         */
        public WebModuleIntentBuilder hideNavigation() {
            intent.putExtra("show_back_button", false);
            intent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false);
            intent.putExtra("homebutton", false);
            return this;
        }

        public WebModuleIntentBuilder showCloseButton() {
            intent.putExtra("show_close_button", true);
            return this;
        }

        public WebModuleIntentBuilder refreshWhenBackFromOverlay() {
            intent.putExtra("refresh_when_back_from_overlay", true);
            return this;
        }

        public WebModuleIntentBuilder linksOpenOverlay() {
            intent.putExtra("links_open_overlay", true);
            return this;
        }

        public WebModuleIntentBuilder disableOverlayBackButton() {
            intent.putExtra("overlay_back_button", false);
            return this;
        }

        public WebModuleIntentBuilder setBackgroundColor(int color) {
            intent.putExtra("backgroundcolor", color);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
