package com.melvovio.app.modules.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * An information page in a web view: the HTML handed in under "html" (the venue's travel
 * information), else the page at "url", else the description of the event of the "id" or
 * "eventid" argument (the current event by default), else that of the launcher "launcherid".
 * Without any, it says there is nothing to show.
 */
public class InfoFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_module, container, false);
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		Tracker.trackScreen(this, Tracker.buildScreenName("21", "info", args.getString("id")));

		WebView webView = (WebView) rootView.findViewById(R.id.webview);
		final View progress = rootView.findViewById(R.id.pb_loading);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});

		String html = args.getString("html");
		String url = args.getString("url");
		if (StringUtil.isNullOrBlank(html) && StringUtil.isNullOrBlank(url)) {
			String eventId = args.getString("id", args.getString("eventid", EventManager.getInstance().getEventId()));
			DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
			html = event.getText("description", false);
			if (StringUtil.isNullOrBlank(html) && args.getString("launcherid") != null) {
				html = DatabaseHelper.getFirstRow("launchers", "id", args.getString("launcherid")).getText("description", false);
			}
		}

		if (!StringUtil.isNullOrBlank(url)) {
			webView.loadUrl(url);
		} else if (!StringUtil.isNullOrBlank(html)) {
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else {
			webView.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			TextView empty = (TextView) rootView.findViewById(R.id.no_content_text);
			empty.setVisibility(View.VISIBLE);
			empty.setText(LocalizationUtil.getStringFromDb("info_label_no_items"));
		}
		return rootView;
	}
}
