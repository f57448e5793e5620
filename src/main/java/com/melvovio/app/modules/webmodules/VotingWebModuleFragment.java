/*
 * Lets the page's JavaScript in the web module screen report votes back to the app. The parent
 * builds the view and starts the page load, and then a bridge object is registered under the name
 * "androidJsInterface". Both of its page-callable methods parse the message and mark the matching
 * "votingpolls" row as submitted. One of them also shows an alert saying the user has already
 * voted.
 */
package com.melvovio.app.modules.webmodules;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;

public class VotingWebModuleFragment extends WebModuleFragment {

    private class JsBridge {

        /**
         * Expects JSON whose "obj" member has an "id". For example, {"obj":{"id":"7"}} sets
         * isvotesubmitted to "1" on the votingpolls row with id 7. Bad JSON or a missing key is
         * caught and printed, so no row changes.
         */
        private void saveVote(String message) {
            try {
                JSONObject msgObj = new JSONObject(message);
                JSONObject json = msgObj.getJSONObject("obj");

                ContentValues values = new ContentValues();
                values.put("isvotesubmitted", "1");
                DatabaseHelper.updateWhereArgs("votingpolls", values, "id = ?", new String[]{json.getString("id")});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void alreadyVoted(String message) {
            saveVote(message);
            // The alert appears even when saveVote failed, because saveVote swallows its
            // exceptions.
            DialogHelper.showAlert(VotingWebModuleFragment.this.getActivity(), false, "", LocalizationUtil.getStringFromDb("voting_label_poll_open_already_voted"));
        }

        @JavascriptInterface
        public void voteSubmitted(String message) {
            saveVote(message);
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final WebView webView = (WebView) rootView.findViewById(R.id.webview);
        // Without a WebView in the layout, the page gets no bridge and its vote callbacks have
        // nothing to reach.
        if (webView == null) {
            return rootView;
        }

        // Only the public @JavascriptInterface methods are callable from the page; the private
        // saveVote is not exposed.
        webView.addJavascriptInterface(new JsBridge(), "androidJsInterface");

        return rootView;
    }
}
