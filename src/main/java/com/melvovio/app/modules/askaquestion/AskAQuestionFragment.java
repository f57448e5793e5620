/*
 * Shows an event's sessions and speakers so the user can pick one to ask a question about or, when
 * the module type is "106", to rate or review. onCreate reads the event and module type from the
 * arguments and, for a preset speaker, hands off to that speaker's question screen at once.
 * onCreateView binds the views, builds the session SQL into `query` and loads the rating settings,
 * then setupTabs decides which tabs show or whether only the unavailable message appears.
 * updateSelectedTab then either embeds a SpeakerDetailFragment in the frame or runs `query` into
 * the list adapter, which the search menu filters. `speakerTabSelected`, `query`, `adapter` and
 * `searchItem` are the state shared across these steps.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.speakerdetail.SpeakerDetailFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener itself so the two tab labels can share one handler that switches on
 * the view id.
 */
public class AskAQuestionFragment extends BaseFragment implements View.OnClickListener {

    private TextView contentNotAvailableView, sessionLabel, speakerLabel;
    private RecyclerView sessionsList;
    private FeatureFlags adapter;
    /**
     * Rows from `query`, rebuilt on each switch to the session tab; date and time columns are
     * replaced with display strings before they are stored.
     */
    private List<DataRecord> sessions = new ArrayList<>();
    private String query, moduleTypeId, eventId, speakerId, allowSessionRatings, speakerName, allowSessionReviews, allowSpeakerRatings, allowSpeakerReviews;
    /**
     * Set in setupTabs only in "106" mode when both rating and review are off for that kind; if
     * both are set, only the unavailable message is shown.
     */
    private boolean sessionsDisabled, speakersDisabled;
    private DataRecord questionSettings, ratingSettings;
    private MenuItem searchItem;
    private FrameLayout sessionListFrame;
    private LinearLayout tabsLayout;
    private View dividerLine;
    private boolean speakerTabSelected;
    private SpeakerDetailFragment speakerFragment;

    public AskAQuestionFragment() {

    }

    /**
     * Runs the current `query` and is true only if it returns at least one row and a session
     * launcher exists; `query` must already be built, so this is only valid after onCreateView has
     * set it. Each call hits the database again.
     */
    private boolean hasSessions() {
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
        if (cursor != null) {
            try {
                // The cursor is closed in finally, so it is released on both the true and false
                // return.
                return cursor.moveToNext() && hasSessionAccess();
            } finally {
                cursor.close();
            }
        } else {
            return false;
        }
    }

    /**
     * True only when speaker questions are not switched off in the event's question settings, at
     * least one speaker in the event allows Q&A, and the launcher "40" exists.
     */
    private boolean hasSpeakers() {
        DataRecord questionSetting = DatabaseHelper.getFirstRow("questionsettings", "eventid", eventId);
        // A missing flag defaults to "0", which counts as enabled.
        if (questionSetting.getTextOrDefault("disableaskaquestionforspeakers", "0").equals("1")) {
            // Questions for speakers are disabled in the settings
            return false;
        } else {
            String firstSpeakerQuery = "SELECT * FROM speakers where eventid = " + eventId + " AND allowQandA = 1";
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(firstSpeakerQuery, null);
            if (cursor != null) {
                try {
                    return cursor.moveToNext() && hasSpeakerAccess();
                } finally {
                    cursor.close();
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Hides the tab row, divider, speaker frame and session list together so the message is the
     * only visible content; the label is looked up through LocalizationUtil.
     */
    private void showUnavailable() {

        tabsLayout.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
        sessionListFrame.setVisibility(View.GONE);
        sessionsList.setVisibility(View.GONE);
        contentNotAvailableView.setVisibility(View.VISIBLE);
        contentNotAvailableView.setText(LocalizationUtil.getStringFromDb(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelContentUnavailable)));


    }

    /**
     * True if either the launcher "107" or "10" is present in the current event; "107" is checked
     * first and short-circuits.
     */
    private boolean hasSessionAccess() {
        boolean selfScan = LauncherModules.hasLauncherInCurrentEvent("107");

        if (selfScan)
            return true;

        return LauncherModules.hasLauncherInCurrentEvent("10");
    }

    private boolean hasSpeakerAccess() {
        return LauncherModules.hasLauncherInCurrentEvent("40");
    }

    /**
     * Sets both tab titles, then reduces to one tab when only sessions or only speakers have
     * content, applies the "106" rating and review switches, and finally shows the chosen tab.
     * When both kinds have content no select method runs, so `speakerTabSelected` stays false and
     * the session tab opens first.
     */
    private void setupTabs() {

        String sessionModuleId = "";

        // Same preference order as hasSessionAccess: the "107" launcher's title wins over "10",
        // and with neither present a localized fallback title is used.
        if (LauncherModules.hasLauncherInCurrentEvent("107")) {
            sessionModuleId = "107";
        } else if (LauncherModules.hasLauncherInCurrentEvent("10")) {
            sessionModuleId = "10";
        }

        String sessionTitle = StringUtil.isNullOrEmpty(sessionModuleId) ? LocalizationUtil.getStringFromDb(LocalizationUtil.getStringFromDb("agenda_title_sessions"))
                : DatabaseHelper.getFirstRowArgs("launchers", "moduletypeid =? AND eventid =?",
                new String[]{sessionModuleId, eventId}).getText("title");

        sessionLabel.setText(sessionTitle);

        // Takes the first launcher row with module type "40" without filtering by event.
        DataRecord speakerLauncher = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "40");
        String speakerTitle = speakerLauncher.getText("title");
        speakerLabel.setText(speakerTitle);

        // Each hasSpeakers/hasSessions call below runs its query again; neither result is cached.
        if (!hasSpeakers() && !hasSessions()) {
            showUnavailable();
            return;
        } else if (!hasSessions()) {
            if (hasSpeakers()) {
                selectSpeakerTab();
            }
        } else if (!hasSpeakers()) {
            selectSessionTab();

        }

        // Rating settings are only loaded in "106" mode, so these string fields are non-null only
        // on this path. Example: session ratings "0" and reviews "0" switches to the speaker tab
        // and marks sessions disabled.
        if ("106".equals(moduleTypeId)) {
            if (allowSessionRatings.equalsIgnoreCase("0")) {
                if (allowSessionReviews.equalsIgnoreCase("0")) {
                    selectSpeakerTab();
                    sessionsDisabled = true;
                }
            }
            if (allowSpeakerRatings.equalsIgnoreCase("0")) {
                if (allowSpeakerReviews.equalsIgnoreCase("0")) {
                    selectSessionTab();
                    speakersDisabled = true;
                }
            }
            if (sessionsDisabled && speakersDisabled) {
                showUnavailable();
                return;
            }
        }

        // Only reached when the unavailable message was not shown, so a tab's content is built
        // exactly once here.
        if (hasSpeakers() || hasSessions()) {
            updateSelectedTab();
        }
    }

    /**
     * Single-tab mode for sessions: the speaker label is hidden, the session label takes the tab
     * background with weight 1, and the tab row is hidden.
     */
    private void selectSessionTab() {
        speakerTabSelected = false;
        speakerLabel.setVisibility(View.GONE);
        sessionLabel.setBackgroundResource(R.drawable.tab_background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sessionLabel.setLayoutParams(params);
        tabsLayout.setVisibility(View.GONE);
    }

    /**
     * Both label backgrounds are cast to GradientDrawable, so the layout and the tab_background
     * drawable must supply that type or this throws ClassCastException. Both get a 2px stroke in
     * the highlight colour; the selected tab is filled with it and uses the button text colour,
     * the other is white with highlight-coloured text.
     */
    private void updateSelectedTab() {
        Drawable session = sessionLabel.getBackground();
        Drawable speaker = speakerLabel.getBackground();

        GradientDrawable sessionBackground = (GradientDrawable) session;
        GradientDrawable speakerBackground = (GradientDrawable) speaker;

        int bgHigh = LocalizationUtil.getEventInt("topTabBackgroundcolorHigh");

        sessionBackground.setStroke(2, bgHigh);
        speakerBackground.setStroke(2, bgHigh);

        // Arguments for the embedded speaker view: the event, a flag marking the Ask-a-Question
        // host, and the module type so it can run in rating mode for "106".
        Bundle data = new Bundle();
        data.putString("eventid", eventId);
        data.putBoolean("coming_from_askAQuestion", true);
        data.putString("moduletypeid", moduleTypeId);

        speakerFragment = new SpeakerDetailFragment();


        // Speaker tab: the frame is shown in place of the list and a new SpeakerDetailFragment is
        // placed into it under the tag "speaker", which the session branch uses to find and remove
        // it.
        if (speakerTabSelected) {
            sessionListFrame.setVisibility(View.VISIBLE);
            sessionsList.setVisibility(View.GONE);

            speakerBackground.setColor(bgHigh);
            speakerLabel.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));

            sessionLabel.setTextColor(bgHigh);
            sessionBackground.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));


            speakerFragment.disableTitle();
            speakerFragment.setArguments(data);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace is used, so a "speaker" fragment restored into the frame is swapped out
            // rather than stacked.
            transaction.replace(R.id.frame_layout_session_list, speakerFragment, "speaker");
            transaction.commit();
            // Search only filters the session adapter, so it is hidden while the speaker view is
            // showing; searchItem is null until the options menu has been created.
            if (searchItem != null)
                searchItem.setVisible(false);

        } else {
            sessionListFrame.setVisibility(View.GONE);
            sessionsList.setVisibility(View.VISIBLE);

            sessionBackground.setColor(bgHigh);
            sessionLabel.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));

            speakerLabel.setTextColor(bgHigh);
            speakerBackground.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Looks up the embedded speaker view by tag so it is detached when the user returns to
            // sessions; on first display none exists and nothing is removed.
            Fragment speakerFragment = fragmentManager
                    .findFragmentByTag("speaker");

            if (speakerFragment != null) {
                transaction.remove(speakerFragment);
                transaction.commit();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }

            if (searchItem != null)
                searchItem.setVisible(true);

            // Re-runs `query` on each switch to sessions, so the list reflects the current
            // database contents.
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
            sessions.clear();
            if (cursor != null && cursor.moveToNext()) {
                do {
                    DataRecord dataRecord = new DataRecord(cursor);
                    String date = dataRecord.getText("startdate");
                    // Date and time columns are replaced in each record's values map with display
                    // strings, e.g. a starttime of "14h30" becomes "02:30 PM"; null columns are
                    // left untouched.
                    if (date != null) {
                        String dateStr = formatDate(date);
                        dataRecord.values.put("startdate", dateStr);
                    }
                    String str = dataRecord.getText("starttime");
                    String strEnd = dataRecord.getText("endtime");
                    if (str != null) {
                        String timeStr = formatTime(str);
                        dataRecord.values.put("starttime", timeStr);
                    }
                    if (strEnd != null) {
                        String timeStrEnd = formatTime(strEnd);
                        dataRecord.values.put("endtime", timeStrEnd);
                    }
                    sessions.add(dataRecord);
                } while (cursor.moveToNext());
                // The adapter is recreated only when at least one row came back, with the session
                // type so the rows can act per module type; `questionSettings` stays null in "106"
                // mode.
                sessionsList.setAdapter(null);
                adapter = new FeatureFlags(sessions, this, questionSettings);
                adapter.setSessionType(moduleTypeId);
                sessionsList.setAdapter(adapter);
            }
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Mirror of selectSessionTab for speakers: hides the session label, gives the speaker label
     * the tab background and sets `speakerTabSelected` so updateSelectedTab embeds the speaker
     * view.
     */
    private void selectSpeakerTab() {
        speakerTabSelected = true;
        sessionLabel.setVisibility(View.GONE);
        speakerLabel.setBackgroundResource(R.drawable.tab_background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        speakerLabel.setLayoutParams(params);
        tabsLayout.setVisibility(View.GONE);
    }


    /**
     * Must run before setupTabs, since every tab method dereferences the views bound here.
     */
    private void bindViews(View view) {

        sessionLabel = view.findViewById(R.id.tv_session_label);
        speakerLabel = view.findViewById(R.id.tv_speaker_label);
        sessionsList = view.findViewById(R.id.recycle_view_sessions_speaker);
        sessionListFrame = view.findViewById(R.id.frame_layout_session_list);
        tabsLayout = view.findViewById(R.id.linear_layout_tabs_ask_question);
        dividerLine = view.findViewById(R.id.line);


        // set layout and separator
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        sessionsList.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(sessionsList.getContext(), linearLayoutManager.getOrientation());

        GradientDrawable dividerShape = new GradientDrawable();
        dividerShape.setSize(2, 2);
        dividerShape.setShape(GradientDrawable.RECTANGLE);
        dividerShape.setColor(LocalizationUtil.getEventInt("cellSeparator"));

        dividerItemDecoration.setDrawable(dividerShape);
        sessionsList.addItemDecoration(dividerItemDecoration);

        // Both labels route to onClick, which ignores taps on the tab already selected.
        sessionLabel.setOnClickListener(this);
        speakerLabel.setOnClickListener(this);

        View divider = view.findViewById(R.id.line);
        divider.setBackgroundColor(LocalizationUtil.getEventInt("cellSeparator"));

        // not available view initialisation
        contentNotAvailableView = view.findViewById(R.id.tv_content_not_available);
        ViewUtils.applyFont(contentNotAvailableView);
        // apply text color for the not available view
        ViewUtils.setTextViewColor(R.id.tv_content_not_available, LocalizationUtil.getEventInt("textcolor"), view);
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" value into an uppercased month abbreviation and day via the
     * "MMM d" pattern; the all-zero placeholder timestamp yields an empty string instead of being
     * parsed.
     */
    private String formatDate(String date) {
        if (date.equalsIgnoreCase("0000-00-00 00:00:00")) {
            return "";
        }
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        date = TimeFormatter.parseToPattern(getContext(), date, dateFormat, "MMM d").toUpperCase();
        return date;
    }

    /**
     * Expects an hour and minutes separated by "h" and returns a zero-padded 12-hour time.
     * Examples: "14h30" gives "02:30 PM", "12h00" gives "12:00 PM", "9h05" gives "09:05 AM" and
     * "24h00" gives "00:00 AM". A non-numeric hour returns the input unchanged.
     */
    private String formatTime(String time) {
        String[] format = time.split("h");
        int cnv = 0;
        String formattedTime = time;
        try {
            cnv = Integer.parseInt(format[0]);
        } catch (NumberFormatException e) {
            String result = time;
            return result;
        }
        // Hour 24 is excluded here and mapped to midnight in the AM branch; hour 12 maps to 12
        // rather than 0.
        if (cnv >= 12 && cnv != 24) {
            cnv = (cnv - 12) == 0 ? 12 : cnv - 12;
            if (10 > cnv) {
                formattedTime = "0" + cnv + ":" + format[1] + " PM";
            } else {
                formattedTime = cnv + ":" + format[1] + " PM";
            }
        } else {
            cnv = cnv == 24 ? 0 : cnv;
            if (10 > cnv) {
                formattedTime = "0" + cnv + ":" + format[1] + " AM";
            } else {
                formattedTime = cnv + ":" + format[1] + " AM";
            }
        }
        return formattedTime;
    }

    /**
     * Rebuilds only when the selection actually changes, so tapping the active tab does not
     * replace the speaker fragment or reload the session list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_session_label:
                if (speakerTabSelected) {
                    speakerTabSelected = false;
                    updateSelectedTab();
                }
                break;
            case R.id.tv_speaker_label:
                if (!speakerTabSelected) {
                    speakerTabSelected = true;
                    updateSelectedTab();
                }
                break;
        }
    }

    /**
     * Sets the analytics launcher property on each resume, so it is current again after the user
     * comes back from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("launcherid"))
            Analytics.Properties.setProperty("launcher",
                    getArguments().getString("launcherid", null));
    }

    /**
     * Arguments are required: `bundle` is dereferenced without a null check. `eventId` is needed
     * before onCreateView splices it into the SQL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        eventId = bundle.getString("eventid");
        moduleTypeId = bundle.getString("moduletypeid", "");

        if ("106".equals(moduleTypeId)) {
            Analytics.Properties.setProperty("launcher",
                    getArguments().getString("launcherid", null));
        } else {
            // Outside "106" mode the question settings are loaded here for the session adapter.
            questionSettings = DatabaseHelper.getFirstRow("questionsettings", "eventid", eventId);
            // With a non-null speaker id, the speaker questions screen opens and the hosting
            // activity is finished, so this fragment is never shown in that case.
            if (bundle.containsKey("speakerid")) {
                if (bundle.getString("speakerid") != null) {
                    speakerId = bundle.getString("speakerid");
                    speakerName = bundle.getString("speakername");
                    Intent intent = new Intent();
                    intent.putExtra("speakerid", speakerId);
                    intent.putExtra("eventid", eventId);
                    intent.putExtra("speakername", speakerName);
                    Navigator.openWithType(getActivity(), intent, Navigator.SPEAKER_QUESTIONS, speakerName, Navigator.NavigationType.Activity, false);
                    getActivity().finish();
                }
            }
        }
        // Without this, onCreateOptionsMenu is not called for this fragment and no search item
        // appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search item is only inflated while the session tab is selected; otherwise an earlier
        // item is just hidden.
        if (!speakerTabSelected) {

            inflater.inflate(R.menu.menu_search, menu);
            searchItem = menu.findItem(R.id.search);
            searchItem.setTitle(LocalizationUtil.getStringFromDb("general_label_search"));
            searchItem.setIcon(ViewUtils.tintDrawableInPlace(searchItem.getIcon(),
                    LocalizationUtil.getEventInt("navigationColor")));
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView search = (SearchView) searchItem.getActionView();
            searchItem.setVisible(true);
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Submit and every text change both filter the adapter with the current text;
                // `adapter` is null until sessions have loaded, hence the checks. Returning true
                // marks the event as handled.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (adapter != null) {
                        adapter.filter(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapter != null)
                        adapter.filter(newText);
                    return true;
                }
            });
        } else {
            if (searchItem != null)
                searchItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so it is not attached here; the framework
        // attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_ask_a_question, null, false);
        bindViews(view);

        // Four query variants: "106" keeps only sessions that allow rating or review and
        // left-joins persprog with DISTINCT, otherwise only sessions with Q&A enabled. With the
        // launcher "10" the location columns are read from sessions; otherwise they come from a
        // join on locations and are aliased to the same names, so the rows look the same.
        if ("106".equals(moduleTypeId)) {
            if (LauncherModules.hasLauncherInCurrentEvent("10")) {
                query = "SELECT distinct sessions.name,sessions.id, sessions.location, sessions.locationid,sessions.allowsessionreview, sessions.allowSessionRating, sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n"
                        + " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n"
                        + "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n"
                        + " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM (sessions LEFT JOIN persprog ON sessions.id = persprog.sessionid) \n"
                        + " Where sessions.meeting = 0 AND sessions.eventid=" + eventId
                        + " and (allowSessionRating = 1 OR allowsessionreview = 1 )  ORDER BY\n"
                        + " sessions.startdate COLLATE NOCASE, sessions.starttime, name\n ";
            } else {
                query = "SELECT distinct sessions.name,sessions.id, sessions.allowsessionreview, sessions.allowSessionRating, sessions.starttime, sessions.endtime, sessions.startdate, sessions.eventid, "
                        + "locations.name as location, locations.id as locationid, "
                        + "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') "
                        + "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid "
                        + "WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames "
                        + "FROM sessions LEFT OUTER JOIN persprog ON sessions.id = persprog.sessionid "
                        + "LEFT OUTER  JOIN locations ON sessions.locationid=locations.id "
                        + "Where sessions.meeting = 0 AND sessions.eventid = " + eventId
                        + " and (allowSessionRating = 1 OR allowsessionreview = 1 ) "
                        + "ORDER BY sessions.startdate COLLATE NOCASE, sessions.starttime, sessions.name";
            }

            // Each setting missing from the row defaults to "0", which setupTabs treats as
            // disabled.
            ratingSettings = DatabaseHelper.getFirstRowByName("ratingsnreviewssettings");
            allowSessionRatings = ratingSettings.getTextOrDefault("allowsessionratings", "0");
            allowSessionReviews = ratingSettings.getTextOrDefault("allowsessionreviews", "0");

            allowSpeakerRatings = ratingSettings.getTextOrDefault("allowspeakerratings", "0");
            allowSpeakerReviews = ratingSettings.getTextOrDefault("allowspeakerreviews", "0");


        } else {
            if (LauncherModules.hasLauncherInCurrentEvent("10")) {
                query = "SELECT  sessions.name,sessions.id, sessions.location, sessions.locationid,sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n"
                        + " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n"
                        + "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n"
                        + " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames FROM sessions \n"
                        + " Where sessions.eventid=" + eventId
                        + " and sessions.meeting = 0 and sessions.allowQandA = 1  ORDER BY\n"
                        + " sessions.startdate COLLATE NOCASE,sessions.starttime,name\n ";

            } else {
                query = " SELECT  sessions.name,sessions.id,sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid, "
                        + "locations.name as location, locations.id as locationid, "
                        + "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') "
                        + "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid "
                        + "WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames "
                        + "FROM sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id "
                        + "Where sessions.eventid = " + eventId
                        + " and sessions.meeting = 0 and sessions.allowQandA = 1  "
                        + "ORDER BY sessions.startdate COLLATE NOCASE,sessions.starttime, sessions.name";

            }
        }


        // Runs last because it needs both `query` and the rating settings set above.
        setupTabs();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // tracking
        Tracker.trackScreen(this,
                Tracker.getScreenName(moduleTypeId, "list", null));
    }
}
