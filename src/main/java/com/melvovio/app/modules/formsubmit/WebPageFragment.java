/*
 * Opens a page URL passed in the fragment arguments when it names a PDF document. The fragment
 * closes itself when the URL is missing, when the document is ready, or when storage permission is
 * refused. Its own view is an empty placeholder, and a URL that is not a PDF leaves it open with
 * nothing shown.
 */
package com.melvovio.app.modules.formsubmit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DocumentLinks;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;

import java.util.Iterator;

public class WebPageFragment extends BaseFragment implements DocumentLinks.Callback {

	private String pageUrl;
	private String launcherId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept only so onResume can tell whether the fragment was opened from a launcher.
		launcherId = getArguments().getString("launcherid");

		View view = new View(getContext());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (launcherId != null) {
			// track click if sent from launcher
			Analytics.tracker.trackEvent("launcher", getArguments().getString("launcherid", null));
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getArguments();
		if (extras != null) {
			this.pageUrl = extras.getString("url");
		}
		
		// Without a URL the fragment closes at once; onViewCreated repeats the check and returns
		// early.
		if(StringUtil.isNullOrEmpty(this.pageUrl)) {
			Navigator.closeFragment(this);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (StringUtil.isNullOrEmpty(pageUrl)) {
			return;
		}
		
		// to support pdf files
		// strip parameters off
		int idxQuestionMark = pageUrl.indexOf("?");
		String urlToCheck = pageUrl;
		
		if (-1 != idxQuestionMark) {
			urlToCheck = urlToCheck.substring(0, idxQuestionMark);
		}
		
		if (!StringUtil.isNullOrEmpty(urlToCheck) && (urlToCheck.endsWith(".pdf") || urlToCheck.endsWith(".PDF"))) {
			
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				
				// The pending entry with request code 80 is recorded before asking, and
				// onRequestPermissionsResult clears it when the answer arrives.
				pendingPermissions.add(new BaseFragment.PendingPermission(80, pageUrl));
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						80);
			} else {
				IntentUtils.openDocument(getActivity(), pageUrl, this);
			}
		}
	}

	@Override
	public void onDocumentReady() {
		Navigator.closeFragment(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Every pending entry with the answered code is removed, even if several share it.
		Iterator<BaseFragment.PendingPermission> pendingPermissionIterator = pendingPermissions.iterator();
		BaseFragment.PendingPermission next;
		while (pendingPermissionIterator.hasNext()) {
			next = pendingPermissionIterator.next();
			if (next.getRequestCode() == requestCode)
				pendingPermissionIterator.remove();
		}

		if (80 == requestCode) {
			// An empty grantResults array, as when the request is cancelled, counts as a refusal
			// and closes the fragment.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				IntentUtils.openDocument(getActivity(), pageUrl, this);

			} else {
				Navigator.closeFragment(this);
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
