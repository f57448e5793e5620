/*
 * Handles codes from the camera or from manual input on a lead-scanning screen. Each code is first
 * matched against the local "leads" table, with or without a "usr"/"USR" prefix. A match shows an
 * "already scanned" banner. Otherwise a progress dialog is shown and a background task saves the
 * lead through LeadManager, whose callback dismisses the dialog, shows a banner with the resolved
 * name and, when the session holds a form id, opens that form with the barcode. onActivityCreated
 * must run before any scan, since it sets eventId, container and progressDialog.
 */
package com.melvovio.app.modules.leadscanner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.modules.leadscanner.sync.LeadManager;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.ManualInputScannerFragment;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.BarcodeBitmaps;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.mkusapp300000470.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.SimpleProperty;

import com.google.zxing.Result;

public class LeadScanFragment extends ManualInputScannerFragment implements BackgroundTaskUtil.TaskCallback {
    private String eventId;
    private ProgressDialog progressDialog;
    /**
     * Ids of the menu items, compared against the selected item in onOptionsItemSelected.
     */
    private int closeMenuId = 64;
    private int infoMenuId = 65;

    /**
     * Holds the result banners, newest at index 0; package-private so ViewRemovalThread can remove
     * its banner.
     */
    ViewGroup container;

    /**
     * Notified with the scanned code once the lead has been processed.
     */
    private LeadManager.LeadCallback lookupListener = new LeadManager.LeadCallback() {

        // Called by LeadManager once the lead has been saved. It can run off the main thread
        // because performTask calls saveLead.
        @Override
        public void onResult(String resultname) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            showScanResult(resultname);

            String formid = SessionStore.getFormId(getHostActivity());
            // The form is skipped both when no id is stored and when the stored id is the text
            // "null".
            if (formid != null && !formid.equals("null")) {
                DataRecord form = DatabaseHelper.getFirstRow("forms", "id", formid);
                // A returned record without an "id" value means no form with that id exists
                // locally, so nothing opens.
                if (form.hasValue("id")) {
                    Intent intent = new Intent();
                    intent.putExtra("formid", formid);
                    intent.putExtra("barcode", resultname);
                    Navigator.openActivity(getHostActivity(), intent, Navigator.formClassName, form.getText("title"));
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The arguments must hold "eventid"; it is stored with every new lead and used for the
        // analytics launcher lookup.
        eventId = args.getString("eventid");

        // onCreateView has returned by now, so the view holds the banner container.
        View v = getView();

        container = (ViewGroup) v.findViewById(R.id.container);

        // Created once and reused for every scan; it cannot be cancelled by the user, so only the
        // lead callback closes it.
        progressDialog = new ProgressDialog(getHostActivity());
        progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
        progressDialog.setCancelable(false);

        // Without this, onCreateOptionsMenu is not called and the info item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem infoItem = menu.add(Menu.NONE, infoMenuId, Menu.NONE, "info");
        infoItem.setIcon(R.drawable.icon_question_nav);
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    // Shows the "already scanned" message for a few seconds.
    private void initScanner() {

        // Inflated with container for its layout params but not attached, then inserted at index 0
        // so the newest banner is on top.
        final TextView tv = (TextView) LayoutInflater.from(getHostActivity()).inflate(R.layout.view_scan_result,
                container, false);
        tv.setText(LocalizationUtil.getStringFromDb("leadtracking_label_already_scanned"));
        // ARGB colour string; the 0x99 alpha makes the banner translucent.
        tv.setBackgroundColor(Color.parseColor("#99F44336"));
        container.addView(tv, 0);

        // Waits 4 s off the main thread, then removes the banner on the UI thread; a null activity
        // means the fragment has been detached, so nothing is posted.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }
                Activity a = getHostActivity();

                if (a == null) return;
                if (container == null) return;
                if (tv == null) return;

                a.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        container.removeView(tv);
                    }
                });

            }
        }.start();

        // Keeps the banner stack short: with five children, the one at index 4, the oldest shown,
        // is removed.
        if (container.getChildCount() > 4)
            container.removeViewAt(4);

    }

    private void processScannedCode(String code) {

        // The camera restarts 250 ms later, whatever the outcome. This skips the restart if the
        // fragment has lost its activity or scanner, or is paused (onResume restarts the camera).
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getHostActivity() == null) return;
                if (scannerView == null || !isResumed()) return;

                scannerView.startCamera();
            }
        }, 250);
        // See if the code was scanned before, with or without its prefix.
        String codePrefixless = code;
        if (code.startsWith("usr"))
            codePrefixless = code.replaceFirst("usr", "");
        if (code.startsWith("USR"))
            codePrefixless = code.replaceFirst("USR", "");

        // Only leads with deleted equal to '0' count, so a deleted lead can be scanned again.
        if (DatabaseHelper.countRowsWhere("leads", "deleted == '0' AND scannedcode", codePrefixless) > 0
                || DatabaseHelper.countRowsWhere("leads", "deleted == '0' AND scannedcode", "usr" + codePrefixless) > 0
                || DatabaseHelper.countRowsWhere("leads", "deleted == '0' AND scannedcode", "USR" + codePrefixless) > 0) {
            initScanner();

        } else {
            progressDialog.show();

            // The record keeps the code as scanned, prefix included, together with the event id.
            DataRecord record = new DataRecord();
            record.values.put("scannedcode", code);
            record.values.put("eventid", eventId);

            // Only one save task runs at a time; a code scanned while one is running starts no new
            // task.
            if (!BackgroundTaskUtil.isTaskRunning("TASK_ID_LEAD_ADD"))
                BackgroundTaskUtil.runTaskNoProgress(this, "TASK_ID_LEAD_ADD", record);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == closeMenuId) {
            getHostActivity().finish();
        } else if (item.getItemId() == infoMenuId) {
            Intent intent = new Intent();
            intent.putExtra("screen", "lead");
            Navigator.openActivity(getHostActivity(), intent, Navigator.explanationClassName, LocalizationUtil.getStringFromDb("leadtracking_label_explain_navbar_title"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(Result rawResult) {

        // Turns the raw ZXing result into the text that is tracked and processed.
        String result = BarcodeBitmaps.getResultText(rawResult);
        // The launcher id for module type "91" of this event is sent along with the tracking
        // event.
        String modId = LauncherModules.getLauncherIdByModuleType("91", eventId);

        Analytics.tracker.track("scannedlead", "launcher", modId, result);

        processScannedCode(result);
    }

    // TaskCallback Stuff.

    @Override
    public void preTask(String taskId) {
    }

    /**
     * Runs on the background task; the save result reaches the screen through lookupListener, not
     * through the return value, so postTask gets null.
     */
    @Override
    public Object performTask(String taskId, Object o) {
        DataRecord record = (DataRecord) o;
        LeadManager.saveLead(getHostActivity(), lookupListener, record);
        return null;
    }

    @Override
    public void postTask(String taskId, Object result) {

    }

    @Override
    public void cancelTask(String taskId, Object result) {
    }

    private void showScanResult(String resultName) {
        // A null result becomes "" so the startsWith checks below cannot throw.
        if (resultName == null) resultName = "";
        String codePrefixless = resultName;

        if (resultName.startsWith("usr"))
            codePrefixless = resultName.replaceFirst("usr", "");
        if (resultName.startsWith("USR"))
            codePrefixless = resultName.replaceFirst("USR", "");

        // Tries the same three prefix variants as processScannedCode, moving on while the found
        // lead has no registrant id.
        DataRecord lead = DatabaseHelper.getFirstRow("leads", "scannedcode", codePrefixless);
        if (!lead.hasValue("scannedregistrantid")) lead = DatabaseHelper.getFirstRow("leads", "scannedcode", "usr" + codePrefixless);
        if (!lead.hasValue("scannedregistrantid")) lead = DatabaseHelper.getFirstRow("leads", "scannedcode", "USR" + codePrefixless);

        // Looks up the registrant linked to the lead, falling back to an attendee whose scancode
        // equals the raw code.
        DataRecord reg = DatabaseHelper.getFirstRow("registrant", "id", lead.getText("scannedregistrantid"));
        if (!reg.hasValue("id")) reg = DatabaseHelper.getFirstRow("attendees", "scancode", resultName);

        String resultString = "";
        if (reg.hasValue("id")) {
            // Joins firstname and name with a space, or uses whichever is not blank: "Ana" and
            // "Lopez" give "Ana Lopez", a blank firstname gives "Lopez"; if both are blank the
            // name stays "".
            StringBuilder sb = new StringBuilder();
            if (!StringUtil.isNullOrBlank(reg.getText("firstname")))
                sb.append(reg.getText("firstname"));
            if (!StringUtil.isNullOrBlank(reg.getText("name"))) {
                if (StringUtil.isNullOrBlank(sb.toString()))
                    sb.append(reg.getText("name"));
                else {
                    sb.append(" ");
                    sb.append(reg.getText("name"));
                }
            }
            if (!StringUtil.isNullOrBlank(sb.toString()))
                resultString = sb.toString();
        } else {
            // resulttitel
            if (resultName.toLowerCase().startsWith("mailto:"))
                resultName = resultName.toLowerCase().replace("mailto:", "");
            // For vCard text the formatted name replaces the raw text; without one, the full vCard
            // text is shown.
            if (resultName.startsWith("BEGIN:VCARD")) {
                VCard vcard = Ezvcard.parse(resultName).first();
                SimpleProperty fn = vcard.getFormattedName();
                if (fn != null)
                    resultName = (String) fn.getValue();
            }

            resultString = resultName;
        }

        Activity a = getHostActivity();
        if (a != null) {
            LayoutInflater c = LayoutInflater.from(a);
            if (c != null) {

                TextView tv = (TextView) c.inflate(R.layout.view_scan_result, container, false);
                if (tv != null) {
                    // The localized template takes resultString as its format argument.
                    tv.setText(String.format(LocalizationUtil.getStringFromDb("leadtracking_label_has_been_scanned_android"), resultString));
                    tv.setBackgroundColor(Color.parseColor("#994CAF50"));
                    container.addView(tv, 0);

                    // Removes this banner after 4 s, as initScanner does for its banner.
                    ViewRemovalThread vrt = new ViewRemovalThread(this, tv);
                    vrt.start();
                }
            }
        }
        if (container.getChildCount() > 4)
            container.removeViewAt(4);

    }

    /**
     * Codes typed by hand go through the same duplicate check and save as camera scans.
     */
    @Override
    public void returnScanResult(String content) {
        processScannedCode(content);
    }

}
