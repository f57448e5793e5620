package com.melvovio.app.modules.formsubmit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * A module shown as a web page: the "url" argument in a web view whose links go through
 * WebPageClient (path: links into native screens, phone, mail and store links, the login
 * cookies of the app's web address). Back walks the page history first. Unless "showCloseMenu" is
 * false, a close item ends the screen. Subclasses may give HTML instead of an address.
 */
public class ModuleFragment extends BaseFragment {

    private static final int MENU_CLOSE = 417;

    protected String url;
    protected String html;
    protected WebView webView;
    protected WebPageClient webClient;
    private View progress;
    private boolean showCloseMenu = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            showCloseMenu = args.getBoolean("showCloseMenu", true);
        }
        setHasOptionsMenu(showCloseMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_module, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (WebView) view.findViewById(R.id.webview);
        progress = view.findViewById(R.id.pb_loading);

        if (StringUtil.isNullOrBlank(url) && StringUtil.isNullOrBlank(html)) {
            showEmpty(view);
            return;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progress != null) {
                    progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });
        webClient = new WebPageClient(getActivity(), this, true);
        webView.setWebViewClient(webClient);

        if (StringUtil.isNullOrBlank(url)) {
            webView.loadDataWithBaseURL("", WebPageClient.wrapHtml(html), "text/html", "utf-8", "");
        } else {
            webClient.applyCookies(url);
            webView.loadUrl(url);
        }
    }

    /**
     * Nothing to show: the web view gives way to the empty state.
     */
    private void showEmpty(View view) {
        webView.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        TextView empty = (TextView) view.findViewById(R.id.no_content_text);
        empty.setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
        empty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        Bundle args = getArguments();
        if (args != null && args.getString("launcherid") != null) {
            // Opened from a launcher tile
            Analytics.EventTracker.track("launcher", args.getString("launcherid"));
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
        webClient = null;
        progress = null;
    }

    /**
     * Back goes to the previous page while there is one; only then does the screen close.
     */
    @Override
    public boolean canRefresh() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.canRefresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (showCloseMenu && menu.findItem(MENU_CLOSE) == null) {
            menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, LocalizationUtil.getStringFromDb("general_alert_button_close"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLOSE) {
            Navigator.closeFragment(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
