package com.melvovio.app.modules.agenda;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.LocalizationKeys;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Every loader this fragment starts names itself as the callback, so onCreateLoader builds each
 * one from the bundled AsyncInputOperations and onLoadFinished tells results apart by loader id
 * alone. The AgendaActionListener methods are also called directly from inside the class, for
 * example from the star button and from the confirm dialogs.
 */
@SuppressLint("ValidFragment")
public class AgendaFragment extends BaseFragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<Object>, AgendaActionListener {
    /**
     * Compared with endMinute in setupTimeline: an end time on the full hour leaves endMinute at
     * 0, and then every drawn hour, the last one included, gets all three quarter ticks.
     */
    private static final int NOT_DEFINED = 0;
    private AgendaAdapter sessionAdapter;
    /**
     * isSearch comes from the "issearch" argument in onCreate, while myAgendaMode is only set
     * through newInstance; together they choose between the search queries, listQuery and
     * extendedQuery.
     */
    private boolean isSearch, myAgendaMode;
    private ProgressBar loadingBar, addRemoveLoadingBar;
    private MenuItem searchItem;
    /**
     * A null mode outside search is resolved in onCreateView and switchMode: my-agenda with the
     * launcher visible falls back to MEETINGS, and anything else shows the empty state.
     */
    private AgendaFragment2.FilterType mode;
    /**
     * filterId and filterName change meaning with mode. In TimeLine, filterId is the "yyyy-MM-dd"
     * day used as a LIKE prefix and filterName is the session group list for IN (...). In Topic,
     * filterId is that list. In Track and Location, filterId is the track or location id.
     * searchQuery holds a template whose "word" text is replaced by the escaped search text.
     */
    private String filterName, filterId, eventId, searchIdsQuery, searchQuery, viewType, searchText;
    /**
     * Query over the top-level sessions for the current filter, run under loader ids 100019 and
     * 100028 and, for chat and check-in views, 100031.
     */
    private String listQuery = null;
    /**
     * My-agenda counterpart of listQuery, optionally joined with personal meetings through UNION,
     * and run under loader ids 100026 and 100029.
     */
    private String extendedQuery = null;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView sessionsList;
    private AgendaViewListener callback;
    private RelativeLayout agendaListLayout, meetingOval, nowOval;
    private LinearLayout timeLineContainer, locationContainer, emptyLayout, currentTimeLayout;
    private RelativeLayout pendingMeetingsLayout;
    /**
     * Written only when the count query returns a row; without a row the previous count is kept.
     */
    private int pendingMeetingCount;
    private ImageView addMeetingButton;
    private HorizontalScrollView timelineScroll;
    private TextView nowText, pendingMeetingsText;
    private String speakerId;
    private View fragmentView;
    private int premiumBgColor, premiumTextColor, textColor, navbarColor, timelineColor;
    private String fullLabel, closedLabel, registrationRequiredLabel, registeredLabel;
    private Drawable starDrawable, starFilledDrawable, starFilledPremiumDrawable, speakerIconPremium, locationIconPremium, locationIcon, speakerIcon, meetingTimelineIcon, speakerIconAlt, locationIconAlt;
    private int greyColor, navbarTintValue;
    /**
     * Filled in onLoadFinished by buildListItems. The add and remove replies (loader ids 100020
     * and 100021) search it for the changed session, so it has to be loaded before those replies
     * arrive.
     */
    private List<AgendaItem> listItems;
    private List<AlphaSection> alphaSections;
    private TopicSelectionListener updateListener;
    private RecyclerViewFastScroller fastScroller;
    /**
     * Passed on to the AgendaAdapter and replaced by switchMode with the record that carries
     * filtername, filterid, posx and posy.
     */
    private volatile DataRecord viewState;
    private String timeSuffix;
    /**
     * Location label mapped to its sessions for the timeline. groupSessions returns a
     * LinkedHashMap, so iteration follows the sorted order set there.
     */
    HashMap<String, List<DataRecord>> timelineGroups = new HashMap<>();

    /**
     * All three use "HH.mm" with a dot: timelineStart comes from getFirstStartHour (minutes always
     * "00"), timelineEnd from setupTimeline and currentTime from getEventCurrentTime.
     * onLoadFinished splits them on "\\." to get minutes of the day.
     */
    String timelineStart = "", timelineEnd = "", currentTime = "";
    /**
     * Pixel x of the now line and the scroll target derived from it. Both are set once in
     * positionNowLine while they are still 0, and switchMode clears them when the mode being left
     * is TimeLine. An offset of 0 keeps the scroll listeners from toggling the now button.
     */
    private int timelineStartOffset = 0;
    private int timelineScrollLimit = 0;

    /**
     * Horizontal scale of the timeline: one minute is dpToPx(5) and each quarter hour adds one
     * dpToPx(1) separator, so a full hour is about 60 * 5 + 4 * 1 = 304dp.
     */
    int minuteWidth = AgendaManager.dpToPx(5);
    int separatorWidth = AgendaManager.dpToPx(1);
    /**
     * Kept as strings because they travel as DataRecord text ("posx", "posy") and through
     * callback.onFilterSelected; they are parsed with Integer.parseInt when the timeline scrolls
     * back.
     */
    private String savedScrollX = "5", savedScrollY = "1";

    private int fullBgColor = Color.rgb(231, 76, 60);
    /**
     * -1 is 0xFFFFFFFF, opaque white, used as the text color on the colored tag labels.
     */
    private int closedTextColor = -1;
    private int closedBgColor = Color.rgb(231, 76, 60);
    private int registrationRequiredTextColor = -1;
    private int registrationRequiredBgColor = Color.rgb(243, 156, 18);
    private int registeredTextColor = -1;
    private int registeredBgColor = Color.rgb(46, 204, 113);
    /**
     * Used by formatDate to turn a value starting with "yyyy-MM-dd" into "MMM-d-yyyy", so start
     * and end dates compare without their time part. Both formats use the default locale and are
     * shared instance fields.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM-d-yyyy");
    /**
     * Fixed height given to each session container, and to the meeting side line, in bindSession.
     */
    private int timeLineRowHeight;
    /**
     * Item index the Day list scrolls to; -1 means buildListItems found none.
     */
    private int nowPosition;
    /**
     * Makes the Day list jump to nowPosition only once per mode; switchMode clears it when the
     * mode changes.
     */
    private boolean scrolledToNow;

    public AgendaFragment() {
        new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        timeLineRowHeight = AgendaManager.dpToPx(125);
        nowPosition = -1;
        scrolledToNow = false;
    }

    /**
     * Holds the views of one agenda_recycle_view row for bindSession; the timeline creates one
     * holder per session block. Its constructor applies the outer textColor, so onCreate must have
     * loaded the colors before any holder is built.
     */
    class SessionViewHolder {
        private View root;
        private TextView nameText;
        private TextView extraLineText;
        private TextView dateTimeText;
        private TextView locationText;
        private TextView speakersText;
        private ImageView starButton;
        private ImageView trackColor1View;
        private ImageView trackColor2View;
        private ImageView trackColor3View;
        private ImageView trackColor4View;
        private ImageView trackColor5View;
        private LinearLayout sessionContainer;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;
        private LinearLayout tagContainer;
        private LinearLayout circleContainer;
        private View sideLine;
        private ImageView meetingImage;
        private ImageView speakerIcon;
        private ImageView locationIcon;
        private GradientDrawable track1Circle;
        private GradientDrawable track2Circle;
        private GradientDrawable track3Circle;
        private GradientDrawable track4Circle;
        private GradientDrawable track5Circle;

        /**
         * Shows the location row and sets its text. hideLocation uses GONE, so the hidden row
         * takes no space.
         */
        public void setLocation(String location) {
            locationLayout.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

        public SessionViewHolder(View convertView) {

            root = convertView;
            nameText = (TextView) convertView.findViewById(R.id.tv_session_name);
            extraLineText = (TextView) convertView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeText = (TextView) convertView.findViewById(R.id.tv_session_date_and_time);
            locationText = (TextView) convertView.findViewById(R.id.tv_session_location);
            speakersText = (TextView) convertView.findViewById(R.id.tv_session_speakers);
            starButton = (ImageView) convertView.findViewById(R.id.image_view_star_my_agenda_timeline);
            trackColor1View = (ImageView) convertView.findViewById(R.id.track_color1);
            trackColor2View = (ImageView) convertView.findViewById(R.id.track_color2);
            trackColor3View = (ImageView) convertView.findViewById(R.id.track_color3);
            trackColor4View = (ImageView) convertView.findViewById(R.id.track_color4);
            trackColor5View = (ImageView) convertView.findViewById(R.id.track_color5);
            sessionContainer = (LinearLayout) convertView.findViewById(R.id.linear_agenda_session);
            locationLayout = (RelativeLayout) convertView.findViewById(R.id.rel_session_location);
            speakerLayout = (RelativeLayout) convertView.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) convertView.findViewById(R.id.tag_container);
            circleContainer = (LinearLayout) convertView.findViewById(R.id.linear_circle);
            sideLine = convertView.findViewById(R.id.side_line);
            meetingImage = (ImageView) convertView.findViewById(R.id.meeting_image);
            speakerIcon = (ImageView) convertView.findViewById(R.id.iv_session_speaker);
            locationIcon = (ImageView) convertView.findViewById(R.id.iv_session_location);

            ViewUtils.applyFont(nameText);
            ViewUtils.setTextViewColor(R.id.tv_session_name, textColor, convertView);
            ViewUtils.applyFont(extraLineText);
            ViewUtils.setTextViewColor(R.id.tv_session_premium_extra_line, textColor, convertView);
            ViewUtils.applyFont(dateTimeText);
            ViewUtils.setTextViewColor(R.id.tv_session_date_and_time, textColor, convertView);
            ViewUtils.applyFont(locationText);
            ViewUtils.setTextViewColor(R.id.tv_session_location, textColor, convertView);
            ViewUtils.applyFont(speakersText);
            ViewUtils.setTextViewColor(R.id.tv_session_speakers, textColor, convertView);

            // The track images must hold LayerDrawables with a layer whose id is
            // R.id.track_circle, or these casts throw ClassCastException. bindSession recolors the
            // GradientDrawable layers kept here to show track colors.
            LayerDrawable layerDrawable1 = (LayerDrawable) trackColor1View.getDrawable();
            LayerDrawable layerDrawable2 = (LayerDrawable) trackColor2View.getDrawable();
            LayerDrawable layerDrawable3 = (LayerDrawable) trackColor3View.getDrawable();
            LayerDrawable layerDrawable4 = (LayerDrawable) trackColor4View.getDrawable();
            LayerDrawable layerDrawable5 = (LayerDrawable) trackColor5View.getDrawable();

            track1Circle = (GradientDrawable) layerDrawable1.findDrawableByLayerId(R.id.track_circle);
            track2Circle = (GradientDrawable) layerDrawable2.findDrawableByLayerId(R.id.track_circle);
            track3Circle = (GradientDrawable) layerDrawable3.findDrawableByLayerId(R.id.track_circle);
            track4Circle = (GradientDrawable) layerDrawable4.findDrawableByLayerId(R.id.track_circle);
            track5Circle = (GradientDrawable) layerDrawable5.findDrawableByLayerId(R.id.track_circle);
        }

    }

    /**
     * Formats the device clock in the timezone stored on the current event's row in the events
     * table, falling back to the default zone when that value is blank. For 14:07 it returns
     * "14.07". Locale.ENGLISH keeps the digits readable by Integer.parseInt in hasSessionNow and
     * onLoadFinished.
     */
    private String getEventCurrentTime() {
        String timeZone;
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId());
        timeZone = event.getText("timezone");

        SimpleDateFormat currentTimeFormat = new SimpleDateFormat("HH.mm", Locale.ENGLISH);
        if (!StringUtil.isNullOrBlank(timeZone)) {
            currentTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        Date now = Calendar.getInstance().getTime();
        return currentTimeFormat.format(now);
    }

    /**
     * Captures the timeline's scroll position before a star change and hands it to the callback,
     * which can pass it back through switchMode as "posx" and "posy". callback must be set
     * whenever timelineScroll exists.
     */
    private void saveScrollPosition() {
        if (timelineScroll != null) {
            savedScrollX = "" + timelineScroll.getScrollX();
            savedScrollY = "" + timelineScroll.getScrollY();
            callback.onFilterSelected(savedScrollX, savedScrollY);
        }
    }

    private void hideNowButton() {
        nowOval.setVisibility(View.GONE);
        nowText.setVisibility(View.GONE);
    }

    /**
     * Undoes showProgress: showProgress sets FLAG_NOT_TOUCHABLE on the window, and skipping this
     * call leaves the screen ignoring touches.
     */
    private void hideLoading() {

        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Draws the hour ruler above the timeline and clears the location and session containers for a
     * new layout. Each hour is a 28dp marker, a label 15 minutes wide and up to three ticks, each
     * with a 15-minute right margin. That makes an hour 4 separators plus 4 * 75dp, the same width
     * positionNowLine uses for one hour. Hours run from the first start hour up to, but not
     * including, endHour.
     */
    private void setupTimeline() {
        emptyLayout.setVisibility(View.GONE);
        timelineScroll.setVisibility(View.VISIBLE);
        agendaListLayout.setVisibility(View.GONE);
        pendingMeetingsLayout.setVisibility(View.GONE);
        currentTimeLayout.setVisibility(View.GONE);

        int start = getFirstStartHour(myAgendaMode);
        String lastTime = getLastEndTime(myAgendaMode);
        currentTime = getEventCurrentTime();
        LinearLayout timelineRoot = (LinearLayout) fragmentView.findViewById(R.id.ll_time);
        // Integer.toHexString gives "aarrggbb" for any color with alpha of at least 0x10. Dropping
        // the first two characters and prefixing "4D" gives the same RGB at about 30% opacity:
        // 0xFF3366CC becomes "#4D3366CC".
        timelineRoot.setBackgroundColor(Color.parseColor("#4D" + Integer.toHexString(navbarColor).substring(2)));
        TextView nowLineText = (TextView) fragmentView.findViewById(R.id.text_view_now_with_line);
        nowLineText.setText(LocalizationUtil.getStringFromDb("sessions_label_now").toUpperCase());
        currentTimeLayout.findViewById(R.id.view_now_line).setBackgroundColor(textColor);
        nowLineText.setTextColor(textColor);
        GradientDrawable gd = (GradientDrawable) currentTimeLayout.findViewById(R.id.view_now_point).getBackground();
        gd.setColor(textColor);
        gd.setStroke(0, 0);
        if (timelineRoot != null) {
            timelineRoot.removeAllViews();
            timelineRoot.setPadding(0, 0, 0, 0);
        }

        if (timeLineContainer != null) {
            timeLineContainer.removeAllViews();
        }

        if (locationContainer != null) {
            locationContainer.removeAllViews();
        }

        timelineRoot.setPadding(AgendaManager.dpToPx(8), 0, 0, 0);
        int endHour = 0;
        int endMinute = 0;

        int startHour = Math.round(start);
        LinearLayout.LayoutParams divideTimeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        divideTimeParams.gravity = Gravity.BOTTOM;
        divideTimeParams.width = separatorWidth;
        divideTimeParams.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams divideTimeParamsQuick = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        divideTimeParamsQuick.gravity = Gravity.BOTTOM;
        divideTimeParamsQuick.width = separatorWidth;

        LinearLayout.LayoutParams emmptyPlaceParams = new LinearLayout.LayoutParams(separatorWidth, AgendaManager.dpToPx(28));
        emmptyPlaceParams.gravity = Gravity.BOTTOM;

        LinearLayout.LayoutParams timeStampSeparatorParams15 = new LinearLayout.LayoutParams(separatorWidth, AgendaManager.dpToPx(14));
        timeStampSeparatorParams15.gravity = Gravity.BOTTOM;
        timeStampSeparatorParams15.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams timeStampSeparatorParams = new LinearLayout.LayoutParams(separatorWidth, AgendaManager.dpToPx(7));
        timeStampSeparatorParams.gravity = Gravity.BOTTOM;
        timeStampSeparatorParams.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.CENTER_VERTICAL;

        String lastEndHour = lastTime;

        // lastTime is "HHhMM". "17h30" gives endHour 18, endMinute 30 and timelineEnd "17.30", so
        // hour 17 is still drawn. "17h00" gives endHour 17 with endMinute left at 0, so the ruler
        // stops after hour 16. getLastEndTime can return "24h00", which gives endHour 24.
        if (!StringUtil.isNullOrBlank(lastEndHour)) {
            String[] splitTime = lastEndHour.split("h");

            if (!splitTime[1].equalsIgnoreCase("00")) {
                endHour = Integer.parseInt(splitTime[0]) + 1;
                endMinute = Integer.parseInt(splitTime[1]);
                timelineEnd = splitTime[0] + "." + splitTime[1];
            } else {
                endHour = Integer.parseInt(splitTime[0]);
                timelineEnd = splitTime[0] + "." + splitTime[1];
            }

        }

        // Without an end time endHour stays 0 and the ruler is left empty.
        if (endHour <= 0) {
            return;
        }
        for (int hour = startHour; hour < endHour; hour++) {

            View emptyPlaceView = new View(getActivity());
            emptyPlaceView.setBackgroundColor(navbarColor);
            emptyPlaceView.setLayoutParams(emmptyPlaceParams);
            timelineRoot.addView(emptyPlaceView);

            TextView timeText = new TextView(getActivity());
            timeText.setWidth(minuteWidth * 15);
            timeText.setText(TimeFormatter.formatTimeString(getActivity(), hour + ":00", "HH:mm"));
            timeText.setTextColor(navbarColor);
            timeText.setPadding(AgendaManager.dpToPx(4), 0, 0, 0);


            timeText.setLayoutParams(timeParams);
            timeText.setTextSize(12);
            timelineRoot.addView(timeText);


            // Ticks sit at 15, 30 and 45 minutes; on the last drawn hour a tick is drawn only if
            // endMinute reaches it. With endMinute 30, hour 17 of a "17h30" end gets the 15 and 30
            // ticks but not the 45 tick.
            if (endMinute == NOT_DEFINED || (hour + 1) < endHour || ((hour + 1) == endHour && 15 <= endMinute)) {

                View timeStampSeparator = new View(getActivity());
                timeStampSeparator.setBackgroundColor(navbarColor);
                timeStampSeparator.setLayoutParams(timeStampSeparatorParams);
                timelineRoot.addView(timeStampSeparator);
            }

            if (endMinute == NOT_DEFINED || (hour + 1) < endHour || ((hour + 1) == endHour && 30 <= endMinute)) {

                // The half-hour tick is 14dp tall, against 7dp for the quarter ticks.
                View timeStampSeparator15 = new View(getActivity());
                timeStampSeparator15.setBackgroundColor(navbarColor);
                timeStampSeparator15.setLayoutParams(timeStampSeparatorParams15);
                timelineRoot.addView(timeStampSeparator15);
            }

            if (endMinute == NOT_DEFINED || (hour + 1) < endHour || ((hour + 1) == endHour && 45 <= endMinute)) {

                View timeStampSeparator = new View(getActivity());
                timeStampSeparator.setBackgroundColor(navbarColor);
                timeStampSeparator.setLayoutParams(timeStampSeparatorParams);
                timelineRoot.addView(timeStampSeparator);
            }

        }

    }

    /**
     * Decides whether the "now" button is offered. It returns true when a session, or in my-agenda
     * with the launcher visible a confirmed meeting, is dated today and starts strictly before and
     * ends strictly after the event's current time. With the clock at "10.15" (615), a 09h30 to
     * 11h00 session (570 to 660) counts; at exactly 09h30 it does not.
     */
    private boolean hasSessionNow() {

        int min;
        boolean hasSessionNow = false;

        // DateFormat.parse reads only the leading date, so formatDate drops the time part of this
        // stamp, and the result compares with each row's formatted startdate.
        String curerntServerDate = formatDate(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));

        String sql = "";

        if (myAgendaMode) {
            if (AgendaSettings.isLauncherVisible()) {
                // Session rows from the user's my-agenda are joined through UNION with meetings
                // whose persprog status ends in "onfirmed".
                sql = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions JOIN myagenda ON sessions.id=myagenda.sessionid " +
                        " where  myagenda.registrantid='" + AgendaManager.getRegistrantId() + "' AND sessions.meeting='0' AND sessions.eventid= '" + eventId + "' " +
                        "AND sessions.startdate NOT like '0000-00-00%' AND sessions.enddate NOT like '0000-00-00%' " +
                        "  UNION Select distinct date(startdate) as startdate,starttime,endtime,enddate from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='"
                        + SessionStore.getAttendeeId(getActivity()) + "' ORDER BY startdate,starttime " + "\n";
            } else {
                sql = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions JOIN myagenda ON sessions.id=myagenda.sessionid " +
                        " where  myagenda.registrantid='" + AgendaManager.getRegistrantId() + "' AND sessions.meeting='0' " +
                        "AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  ";
            }
        } else {
            sql = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions where meeting='0' AND eventid= '" + eventId + "'" +
                    " AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  ORDER BY startdate,starttime ";
        }

        if (StringUtil.isNullOrBlank(sql)) {
            return false;
        }
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        if (cursor != null) {

            String time = getEventCurrentTime();

            // Hours and minutes come from "HH.mm". Every minute part in this loop is cut with
            // substring(0, 2), so each needs at least two characters.
            String[] currentNeedtimeArray = time.split("\\.");
            if (cursor.moveToNext()) {
                do {
                    DataRecord rec = new DataRecord(cursor);
                    String stdate = rec.getText("startdate");
                    String styme = rec.getText("starttime");
                    String edtime = rec.getText("endtime");
                    String enddate = rec.getText("enddate");

                    if (!StringUtil.isNullOrBlank(stdate)) {
                        stdate = formatDate(stdate);
                    }

                    if (!StringUtil.isNullOrBlank(enddate)) {
                        enddate = formatDate(enddate);
                    }

                    if (curerntServerDate.equals(stdate)) {

                        String[] stime = styme.split("h");
                        String[] etime = edtime.split("h");

                        // times are compared in minutes of the day
                        int currenTimeCon = (Integer.parseInt(currentNeedtimeArray[0]) * 60) + (Integer.parseInt(currentNeedtimeArray[1].substring(0, 2)));

                        // a session ending on another day runs until midnight
                        if (!stdate.equalsIgnoreCase(enddate)) {
                            etime[0] = "24";
                            etime[1] = ("00");
                        }

                        // Start and end converted to minutes of the day.
                        min = ((Integer.parseInt(stime[0]) * 60) + (Integer.parseInt(stime[1].substring(0, 2))));
                        int stimeCon = min;

                        min = ((Integer.parseInt(etime[0]) * 60) + (Integer.parseInt(etime[1].substring(0, 2))));
                        int etimeCon = min;

                        if (currenTimeCon > stimeCon && currenTimeCon < etimeCon) {
                            hasSessionNow = true;
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return hasSessionNow;
    }

    /**
     * Reports whether SessionStore has a logged-in user, not network state. The add-meeting button
     * uses it to choose between opening meeting creation and ensureLoggedIn.
     */
    private boolean isOnline() {
        return SessionStore.isLoggedIn(getContext());
    }

    /**
     * Only assembles SQL strings in the query fields; nothing runs here, because loadSessions and
     * the loader chain do that. syncMeetings runs first and may start loader 100032. In search,
     * searchIdsQuery lists the stored recent sessions and searchQuery is a template; otherwise the
     * mode picks listQuery and extendedQuery.
     */
    private void buildQuery() {
        emptyLayout.setVisibility(View.GONE);
        syncMeetings();
        if (isSearch) {
            String query = AgendaManager.getRecentAgenda();

            // Quotes each recent id for IN (...): "12,15" becomes "'12','15'".
            if (query.contains(",")) {
                query = "'" + query.replaceAll(",", "','") + "'";
            } else {
                query = "'" + query + "'";
            }
            // Query for the recent sessions shown before anything is typed
            searchIdsQuery = AgendaManager.buildTopLevelSessionsQuery();
            searchIdsQuery += " AND sessions.id IN (" + query + ")";
            searchIdsQuery += " ORDER BY  sessions.name COLLATE NOCASE";

            // Drops the parentid condition so rows with any parentid qualify. It only takes effect
            // when the built query contains this exact text.
            searchIdsQuery = searchIdsQuery.replace("AND (sessions.parentid = 0 OR sessions.parentid IS NULL)", "");

            // Meetings are searched as well only when the display type is "both" and the launcher
            // is visible.
            if (AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("both")) {
                if (AgendaSettings.isLauncherVisible()) {

                    searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;
                    searchQuery = searchQuery + " UNION " + AgendaManager.buildPersonalMeetingsQuery() + AgendaManager.meetingSearchFilter;
                } else {
                    searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;
                }
            } else {
                searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;
            }

        } else {
            // Get the right Agenda query
            switch (mode) {
                case Day:

                    // For chat, check-in and speaker views the parentid condition is removed too,
                    // and a pending search text is re-run instead of building listQuery.
                    if (AgendaManager.chatType.equalsIgnoreCase(viewType) || AgendaManager.checkinType.equalsIgnoreCase(viewType) || AgendaManager.speakerType.equalsIgnoreCase(viewType)) {
                        if (searchText != null) {
                            setSearchText(searchText);
                        } else {
                            listQuery = AgendaManager.buildTopLevelSessionsQuery();
                            listQuery = listQuery.replace("AND (sessions.parentid = 0 OR sessions.parentid IS NULL)", "");

                            if (speakerId != null) {
                                // Wrapping both sides in commas matches whole ids only: speakerId
                                // 7 matches "3,7,9" through ",3,7,9," but not "17".
                                listQuery = listQuery + "  AND (',' || speakerids || ',') LIKE '%," + speakerId + ",%'";
                                listQuery += " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                            } else {
                                listQuery += " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                            }

                        }
                    } else {
                        listQuery = AgendaManager.buildTopLevelSessionsQuery();
                        listQuery += " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                    }
                    // Personal meetings join through UNION only when the launcher is visible. The
                    // ORDER BY then names result columns such as stdate, as a UNION's ORDER BY
                    // must.
                    if (AgendaSettings.isLauncherVisible()) {

                        extendedQuery = AgendaManager.buildMyAgendaQuery() + " UNION " + AgendaManager.buildPersonalMeetingsQuery() + "ORDER BY  stdate asc, starttime, endtime, name COLLATE NOCASE";
                    } else {
                        extendedQuery = AgendaManager.buildMyAgendaQuery() + " ORDER BY  stdate asc, starttime, endtime, name COLLATE NOCASE";
                    }
                    break;
                case Alpha:
                    listQuery = AgendaManager.buildTopLevelSessionsQuery();
                    // GROUP BY sessions.id keeps a single row per session id.
                    listQuery += " GROUP BY sessions.id ORDER BY sessions.name COLLATE NOCASE";

                    if (AgendaSettings.isLauncherVisible()) {
                        extendedQuery = AgendaManager.buildMyAgendaQuery() + " GROUP BY sessions.id UNION " + AgendaManager.buildPersonalMeetingsQuery() + " ORDER BY name COLLATE NOCASE";
                    } else {
                        extendedQuery = AgendaManager.buildMyAgendaQuery() + " ORDER BY name COLLATE NOCASE";
                    }

                    break;
                case Topic:
                    listQuery = AgendaManager.buildTopLevelSessionsQuery();
                    // filterId is a comma list of session group ids, placed unquoted inside IN
                    // (...).
                    listQuery = listQuery + " AND sessions.sessiongroupid IN (" + filterId + ") \n";
                    listQuery += "ORDER BY date(sessions.startdate), sessions.starttime, sessions.name COLLATE NOCASE";

                    // Meetings are joined only for the "not defined" topic entry, whose name
                    // contains that localized label.
                    if (filterName.contains(LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"))) {
                        if (AgendaSettings.isLauncherVisible()) {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND sessions.sessiongroupid IN (" + filterId + ")"
                                    + " UNION " + AgendaManager.buildPersonalMeetingsQuery()
                                    + " \nORDER BY  stdate , starttime, name COLLATE NOCASE";
                        } else {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND sessions.sessiongroupid IN (" + filterId + ")"
                                    + " ORDER BY  stdate , starttime, name COLLATE NOCASE";
                        }
                    } else {
                        extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND sessions.sessiongroupid IN (" + filterId + ")"
                                + " \nORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                    }


                    break;
                case Track:
                    // A null filterId selects rows where sessiontracks.sessionid is NULL, that is,
                    // sessions without a track row.
                    if (filterId != null) {
                        listQuery = AgendaManager.buildTopLevelSessionsQuery() + " AND sessiontracks.trackid='" + filterId + "'\n";
                        listQuery += "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";

                        extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND sessiontracks.trackid='" + filterId + "'\n";
                        extendedQuery += "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";

                    } else {
                        listQuery = AgendaManager.buildTopLevelSessionsQuery() + " AND sessiontracks.sessionid is NULL \n";
                        listQuery += "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";

                        if (AgendaSettings.isLauncherVisible()) {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND sessiontracks.sessionid is NULL " + " UNION " + AgendaManager.buildPersonalMeetingsQuery() + "\n";
                            extendedQuery += "ORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                        } else {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND sessiontracks.sessionid is NULL";
                            extendedQuery = extendedQuery + " ORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                        }
                    }

                    break;
                case Location:
                    if (filterId != null) {
                        // The "not defined" location entry is recognised by an id equal to the
                        // localized label plus "id". It selects sessions whose locationid is
                        // empty, NULL or '0' and, with the launcher, meetings with neither
                        // location text nor location id.
                        if (filterId.equalsIgnoreCase(LocalizationUtil.getStringFromDb("session_label_location_not_defined") + "id")) {
                            listQuery = AgendaManager.buildTopLevelSessionsQuery();
                            listQuery = listQuery + " AND  (NULLIF(sessions.locationid, '') " + " IS NULL OR sessions.locationid='0') \n";
                            listQuery += "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";

                            if (AgendaSettings.isLauncherVisible()) {
                                extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND " +
                                        "(NULLIF(sessions.locationid, '') " + " IS NULL OR sessions.locationid='0')" + " UNION " + AgendaManager.buildPersonalMeetingsQuery()
                                        + "\nAND NULLIF(meetings.location, '') " + " IS NULL AND NULLIF(meetings.locationid, '') " + " IS NULL ORDER BY stdate , " +
                                        "starttime, endtime, name COLLATE NOCASE";
                            } else {
                                extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND " +
                                        "(NULLIF(sessions.locationid, '') " + " IS NULL OR sessions.locationid='0')" + " ORDER BY stdate , " +
                                        "starttime, endtime, name COLLATE NOCASE";
                            }
                        } else {
                            // Quotes in both values are replaced with the HTML references &#39;
                            // and &#34; before they go inside quoted SQL literals, and the fields
                            // keep the replaced text afterwards. If the replacement throws, the
                            // values stay as they were.
                            if (!StringUtil.isNullOrBlank(filterId) && !StringUtil.isNullOrBlank(filterName)) {
                                try {
                                    filterName = filterName.replaceAll("'", "&#39;");
                                    filterId = filterId.replaceAll("'", "&#39;");

                                    filterName = filterName.replaceAll("\"", "&#34;");
                                    filterId = filterId.replaceAll("\"", "&#34;");
                                } catch (Exception e) {

                                }

                            }
                            listQuery = AgendaManager.buildTopLevelSessionsQuery() + " AND (locationid" + " ='" + filterId + "' )\n";
                            listQuery += "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime," +
                                    " sessions.name COLLATE NOCASE";

                            if (AgendaSettings.isLauncherVisible()) {
                                // An id equal to the name selects only personal meetings, matched
                                // by locationid or by free-text location compared without case.
                                if (filterId.equalsIgnoreCase(filterName)) {
                                    // sometimes locationid is NULL
                                    extendedQuery = AgendaManager.buildPersonalMeetingsQuery() +
                                            "\nAND (locationid" + " ='" + filterId + "' OR location =='" + filterName + "'" + "COLLATE NOCASE)" + " ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                                } else {
                                    extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND (locationid" + " ='" + filterId + "') ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                                }
                            } else {
                                extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND (locationid" + " ='" + filterId +
                                        "')" +
                                        " ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                            }

                        }

                    } else {
                        listQuery = AgendaManager.buildTopLevelSessionsQuery() + " AND  (NULLIF(sessions.locationid, '') " + " IS NULL OR sessions.locationid='0') \n";
                        listQuery += "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";

                        if (AgendaSettings.isLauncherVisible()) {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND " +
                                    "(NULLIF(sessions.locationid, '') " + " IS NULL OR sessions.locationid='0')" + " UNION " + AgendaManager.buildPersonalMeetingsQuery() + "\nAND NULLIF(meetings.location, '') " + " IS NULL AND NULLIF(meetings.locationid, '') " + " IS NULL ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        } else {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " AND " +
                                    "(NULLIF(sessions.locationid, '') " + " IS NULL OR sessions.locationid='0')" + " ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        }
                    }
                    break;
                case TimeLine:
                    // Without filterName no timeline query is built, and the previous listQuery
                    // and extendedQuery stay in place.
                    if (filterName == null)
                        break;
                    // The "not defined" label is removed from filterName so only the group id list
                    // remains for IN (...). Whether it was present also decides whether that day's
                    // meetings join through UNION.
                    boolean isTopicNotDefined = false;
                    if (filterName.contains(LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"))) {
                        isTopicNotDefined = true;
                        filterName = filterName.replace(LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"), "");
                    }
                    // filterId is the selected day; LIKE 'day%' matches start dates that begin
                    // with it, whatever time follows.
                    listQuery = AgendaManager.buildTopLevelSessionsQuery() + " AND sessions.startdate LIKE '" + filterId + "%' " +
                            " AND sessions.sessiongroupid IN (" + filterName + ")";
                    listQuery += " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";

                    if (isTopicNotDefined) {
                        if (AgendaSettings.isLauncherVisible()) {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " " +
                                    " AND sessions.startdate LIKE '" + filterId + "%' AND sessions.sessiongroupid IN (" + filterName + ") " +
                                    " UNION " + AgendaManager.buildPersonalMeetingsQuery()
                                    + " AND meetings.startdate LIKE '" + filterId + "%'"
                                    + "\n  ORDER BY  stdate , starttime, endtime, name  COLLATE NOCASE";
                        } else {
                            extendedQuery = AgendaManager.buildMyAgendaQuery() + " " +
                                    " AND sessions.startdate LIKE '" + filterId + "%' AND sessions.sessiongroupid IN (" + filterName + ")" +
                                    " ORDER BY  stdate , starttime, endtime, name  COLLATE NOCASE";
                        }
                    } else {
                        extendedQuery = AgendaManager.buildMyAgendaQuery() +
                                " AND sessions.startdate LIKE '" + filterId + "%' " +
                                " AND sessions.sessiongroupid IN (" + filterName + ")";
                        extendedQuery += " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                    }
                    break;
                case MEETINGS:
                    // MEETINGS only sets extendedQuery; loadSessions shows the empty state for it
                    // outside my-agenda.
                    extendedQuery = AgendaManager.buildPersonalMeetingsQuery() + "ORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                    break;
                default:
                    break;
            }

            // The fast scroller is only shown for the letter sections that Alpha mode builds.
            if (mode != AgendaFragment2.FilterType.Alpha) {

                fastScroller.setVisibility(View.GONE);
            } else {

                fastScroller.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Runs the queries made by buildQuery through sendRequest, so buildQuery must have run first.
     * The loader id selects the handling in onLoadFinished: 100030 and 100031 for search, 100028
     * and 100029 for the timeline, and 100019 and 100026 for the lists.
     */
    private void loadSessions() {
        if (isSearch && searchText != null) {
            searchText = searchText.trim();
        }

        if (isSearch) {
            if (!StringUtil.isNullOrBlank(searchText)) {
                // Single quotes are doubled for the SQL literal, and Matcher.quoteReplacement
                // keeps "$" and "\" literal, so "O'Neil" goes in as "O''Neil". Each replaceAll
                // consumes the "word" placeholder in searchQuery, which therefore has to be
                // rebuilt before the next search.
                searchQuery = searchQuery.replaceAll("word", Matcher.quoteReplacement(searchText.replace("'", "''")));
                sendRequest(searchQuery, 100031);
            } else {
                sendRequest(searchIdsQuery, 100030);
            }
        } else {
            // Chat and check-in views only re-run a non-blank search here; onCreateView requests
            // their first list under 100031.
            if (AgendaManager.chatType.equalsIgnoreCase(viewType) || AgendaManager.checkinType.equalsIgnoreCase(viewType)) {
                if (!StringUtil.isNullOrBlank(searchText)) {
                    setSearchText(searchText);
                }
            } else {
                // Online, the timeline is drawn when loader 100024 or 100025 finishes and chains
                // to 100028 or 100029, so only the offline path queries local data here.
                // showProgress blocks touch until onLoadFinished calls hideLoading.
                if (mode == AgendaFragment2.FilterType.TimeLine) {
                    showProgress();
                    emptyLayout.setVisibility(View.GONE);
                    timelineScroll.setVisibility(View.VISIBLE);
                    agendaListLayout.setVisibility(View.GONE);
                    pendingMeetingsLayout.setVisibility(View.GONE);
                    currentTimeLayout.setVisibility(View.GONE);
                    if (!DeviceUtils.isOnline(getActivity())) {
                        setupTimeline();
                        if (!myAgendaMode) {
                            sendRequest(listQuery, 100028);
                        } else {
                            sendRequest(extendedQuery, 100029);
                        }
                    }
                } else {
                    timelineScroll.setVisibility(View.GONE);
                    agendaListLayout.setVisibility(View.VISIBLE);

                    nowOval.setVisibility(View.GONE);
                    nowText.setVisibility(View.GONE);
                    if (!myAgendaMode) {
                        // Outside my-agenda the MEETINGS mode has no query, so the empty state is
                        // shown.
                        if (mode == AgendaFragment2.FilterType.MEETINGS) {

                            showEmptyState();
                        } else {

                            sendRequest(listQuery, 100019);
                        }

                    } else {
                        sendRequest(extendedQuery, 100026);
                        // Pending meeting requests are counted only when the launcher is visible
                        // and data is not kept only on the device.
                        if (AgendaSettings.isLauncherVisible() &&
                                !AgendaSettings.getForCurrentEvent().isStoreLocally()) {
                            loadPendingMeetings();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the list, timeline, fast scroller and now button and shows the no-content layout. The
     * add-meeting oval stays visible only in my-agenda with the launcher visible.
     */
    private void showEmptyState() {
        if (callback != null)
            callback.onVisibilityChanged(true);
        if (myAgendaMode) {
            if (AgendaSettings.isLauncherVisible()) {
                meetingOval.setVisibility(View.VISIBLE);
                addMeetingButton.setVisibility(View.VISIBLE);
            } else {
                meetingOval.setVisibility(View.GONE);
                addMeetingButton.setVisibility(View.GONE);
            }
            emptyLayout.setVisibility(View.VISIBLE);
            nowOval.setVisibility(View.GONE);
            nowText.setVisibility(View.GONE);
            timelineScroll.setVisibility(View.GONE);
            agendaListLayout.setVisibility(View.GONE);
            fastScroller.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            timelineScroll.setVisibility(View.GONE);
            meetingOval.setVisibility(View.GONE);
            addMeetingButton.setVisibility(View.GONE);
            nowOval.setVisibility(View.GONE);
            nowText.setVisibility(View.GONE);
            agendaListLayout.setVisibility(View.GONE);
            fastScroller.setVisibility(View.GONE);
        }
    }

    private void loadPendingMeetings() {
        String attendeeId = SessionStore.getAttendeeId(getContext());
        // The inner query groups persprog rows awaiting response by sessionid and attendeeid, so
        // duplicate rows for one meeting count once; the outer Count(*) counts those groups. Three
        // rows for two meetings give 2.
        String sql = "select Count(*) as count from (select count(*) cnt from persprog " +
                " Where attendeeid == '" + attendeeId + "' AND eventid=='" + eventId + "' " +
                " AND meetingstatus=='awaiting response' group by sessionid, attendeeid) ";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRecord record = new DataRecord(cursor);
                    pendingMeetingCount = Integer.parseInt(record.getText("count"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The banner appears only in my-agenda list modes, never on the timeline. Tapping it opens
        // AgendaPendingMeetingsFragment as an activity.
        if (pendingMeetingCount > 0 && myAgendaMode && mode != AgendaFragment2.FilterType.TimeLine) {
            pendingMeetingsLayout.setVisibility(View.VISIBLE);
            String pendingMeetingText = LocalizationUtil.getStringFromDb("Pending meeting requests") + " [" + pendingMeetingCount + "]";
            pendingMeetingsText.setText(pendingMeetingText);
            pendingMeetingsLayout.setContentDescription(pendingMeetingText);
            pendingMeetingsLayout.setBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
            pendingMeetingsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Navigator.openWithType(getActivity(), intent, AgendaPendingMeetingsFragment.class.getCanonicalName(),
                            "Meetings", Navigator.NavigationType.Activity, false);
                }
            });
        } else {
            pendingMeetingsLayout.setVisibility(View.GONE);
        }
    }

    private void showNowButton() {
        nowOval.setVisibility(View.VISIBLE);
        nowText.setVisibility(View.VISIBLE);
    }

    public boolean isMyAgendaMode() {
        return myAgendaMode;
    }

    /**
     * Starts loader 100032 with eventid and appid only when all of these hold: the device is
     * online, data is not kept only locally, some session requires registration, and registration
     * is enabled.
     */
    public void syncMeetings() {

        if (DeviceUtils.isOnline(getActivity())) {
            if (!AgendaSettings.getForCurrentEvent().isStoreLocally()) {
                if (AgendaManager.hasRegistrationRequiredSessions() && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled()) {
                    List<ParcelableNameValuePair> params = new ArrayList<>();
                    params.add(new ParcelableNameValuePair("eventid", eventId));
                    params.add(new ParcelableNameValuePair("appid", AppConfig.appId));
                    AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
                    AsyncInputOperations operations = new AsyncInputOperations(100032, requestObject);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("agendaRequestObject", operations);
                    // restartLoader replaces an existing loader of this id so the new bundle is
                    // used, while initLoader creates it the first time; forceLoad starts the load
                    // at once in both cases.
                    if (getActivity().getSupportLoaderManager().getLoader(100032) != null) {
                        getActivity().getSupportLoaderManager().restartLoader(100032, bundle, this).forceLoad();
                    } else {
                        getActivity().getSupportLoaderManager().initLoader(100032, bundle, this).forceLoad();
                    }
                }
            }
        }
    }

    /**
     * Opens the search screen through launchActivity with request code 1 and AGENDA_KEY_SEARCH set
     * to true.
     */
    public void openSearch() {
        Intent intent = new Intent();
        intent.putExtra("AGENDA_KEY_SEARCH", true);
        launchActivity(1, intent);
    }

    /**
     * Search re-runs its query on return; my-agenda with meetings refreshes the pending count;
     * chat and check-in views re-run a non-blank search.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isSearch) {
            buildQuery();
            loadSessions();
        } else if (myAgendaMode && AgendaSettings.isLauncherVisible() &&
                !AgendaSettings.getForCurrentEvent().isStoreLocally()) {
            loadPendingMeetings();
        } else if ((AgendaManager.chatType.equalsIgnoreCase(viewType) || AgendaManager.checkinType.equalsIgnoreCase(viewType))) {
            if (!StringUtil.isNullOrBlank(searchText))
                setSearchText(searchText);
        }

    }

    /**
     * Returns the hour of the earliest start on the selected day and sets timelineStart to that
     * hour with ".00". min() compares text, so "HHhMM" times must be zero-padded for the earliest
     * to win: "08h45" gives 8 and "08.00". With no start time it returns 0 and leaves
     * timelineStart unchanged.
     */
    private int getFirstStartHour(boolean withMyAgenda) {

        String query;
        if (withMyAgenda) {
            query = "Select min(starttime) as starttime from sessions JOIN myagenda ON sessions.id = myagenda.sessionid where startdate LIKE '" + filterId + "%'  AND sessions.eventid= '" + eventId + "' " + " AND meeting=='0'";

            String sessionMeetingQuery = "Select min(starttime) as starttime from meetings where startdate LIKE '" + filterId + "%'  AND eventid= '" + eventId + "'";

            if (AgendaSettings.isLauncherVisible()) {
                query = "Select min(starttime) as starttime from(" + query + " Union " + sessionMeetingQuery + " )";
            }
        } else {
            query = "Select min(starttime) as starttime from sessions where startdate LIKE '" + filterId + "%'  AND eventid= '" + eventId + "' " + " AND meeting=='0'";
        }

        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
        int startHour = 0;
        String startTime = "";

        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRecord record = new DataRecord(cursor);
                    startTime = record.getText("starttime");
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!StringUtil.isNullOrBlank(startTime)) {
            String[] strTime = startTime.split("h");
            timelineStart = strTime[0] + "." + "00";
            startHour = Integer.parseInt(strTime[0]);
        }
        return startHour;
    }

    /**
     * Finds where the timeline ends on the selected day, as "HHhMM". Sessions ending at "00h00"
     * run to midnight and are looked for first; only when none exist is the latest endtime used.
     * Start and end on different dates also give "24h00".
     */
    private String getLastEndTime(boolean withMyAgenda) {

        String query;
        if (withMyAgenda) {
            query = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from sessions JOIN myagenda ON sessions.id=myagenda.sessionid where startdate LIKE '" + filterId +
                    "%'  AND sessions.eventid= '" + eventId + "' " + "AND meeting=='0' " + "AND endtime=='00h00'";
            String sessionMeetingQuery = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from meetings where startdate LIKE '" + filterId + "%'  AND eventid= '" + eventId + "'";

            sessionMeetingQuery += "AND endtime=='00h00'";
            if (AgendaSettings.isLauncherVisible()) {
                query = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from(" + query + " Union " + sessionMeetingQuery + " )";
            }
        } else {

            query = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from sessions where startdate LIKE '" +
                    filterId + "%'  AND eventid= '" + eventId + "' " + "AND meeting=='0' " + "AND endtime=='00h00'";
        }

        String endTime = "";
        String date = "";
        String enddate = "";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
        boolean includesOnly2400 = false;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRecord record = new DataRecord(cursor);
                    endTime = record.getText("endtime");
                    date = record.getText("startdate");
                    enddate = record.getText("enddate");
                } while (cursor.moveToNext());
                // An aggregate without GROUP BY returns one row even when nothing matches, with
                // NULL columns, so this flag is true whenever the query ran. The blank-date test
                // below decides whether a midnight end really exists.
                includesOnly2400 = true;
            }
            cursor.close();
        }

        // sessions ending at 00h00 run until the end of the day
        if (includesOnly2400 && !StringUtil.isNullOrBlank(date)) {
            endTime = "24h00";
        } else {
            // replaceAll removes every copy of the clause, from the session query and from the
            // meeting subquery of the UNION alike.
            query = query.replaceAll("AND endtime=='00h00'", "");
            cursor = DatabaseHelper.getDatabase().rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    do {
                        DataRecord record = new DataRecord(cursor);
                        endTime = record.getText("endtime");
                        date = record.getText("startdate");
                        enddate = record.getText("enddate");
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // A NULL endtime is returned as null, which setupTimeline treats as blank and then draws
        // no hours.
        if (endTime == null) {
            return endTime;
        }

        String stdate = date;
        String eddate = enddate;

        if (!StringUtil.isNullOrBlank(date)) {
            stdate = formatDate(stdate);
        }

        if (!StringUtil.isNullOrBlank(enddate)) {
            eddate = formatDate(eddate);
        }

        // Different start and end dates on the last row mean it runs past midnight, so the
        // timeline is drawn to 24h00.
        if (stdate.equalsIgnoreCase(eddate)) {

            return endTime;
        } else {

            return "24h00";
        }
    }

    @Override
    public void onLoaded() {
        if (callback != null) {
            callback.onLoaded();
        }
    }

    /**
     * Sends the session to the online my-agenda add through loader 100020; onLoadFinished copies
     * ismyagenda from the reply into listItems.
     */
    @Override
    public void onItemAdded(Object item) {

        DataRecord session = (DataRecord) item;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("sessionid", session.getText("id")));
        AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
        AsyncInputOperations operations = new AsyncInputOperations(100020, requestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", operations);
        // An existing loader of this id is restarted with the new bundle, the same pattern as
        // sendRequest.
        if (getActivity().getSupportLoaderManager().getLoader(100020) != null) {
            getActivity().getSupportLoaderManager().restartLoader(100020, bundle, this).forceLoad();
            return;
        }
        getActivity().getSupportLoaderManager().initLoader(100020, bundle, this).forceLoad();
    }

    /**
     * Returns the "yyyy-MM-dd" date at the start of the string in "MMM-d-yyyy" form, or "" when it
     * cannot be parsed. Trailing time text is ignored, because DateFormat.parse reads only what it
     * needs from the start.
     */
    public String formatDate(String date) {

        Date parse = null;

        try {
            parse = isoDateFormat.parse(date);
        } catch (ParseException pe) {
            return "";
        }

        return displayDateFormat.format(parse);
    }

    @Override
    public void onCancel() {

        if (callback != null) {
            callback.onDismiss();
        }
    }

    /**
     * Arguments give eventid and issearch, and the options menu with the search view is used only
     * in search. Theme colors and tinted drawables are loaded here, before onCreateView, because
     * initViews, SessionViewHolder and bindSession read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            eventId = getArguments().getString("eventid");
            isSearch = args.getBoolean("issearch");
        }

        if (isSearch) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }

        this.premiumBgColor = LocalizationUtil.getEventInt("premiumCellBgColor");
        this.premiumTextColor = LocalizationUtil.getEventInt("premiumCellTextColor");
        this.textColor = LocalizationUtil.getEventInt("textcolor");
        int actionOverlayColor = LocalizationUtil.getEventInt("actionImageOverlayColor");

        // -- Load drawables --//

        starDrawable = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey));
        starFilledDrawable = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda_filled, LocalizationUtil.getEventInt("actionImageOverlayColor"));
        starFilledPremiumDrawable = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda_filled1, LocalizationUtil.getEventInt("premiumCellTextColor"));
        speakerIconPremium = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker1, premiumTextColor);
        locationIconPremium = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda1, premiumTextColor);
        navbarColor = LocalizationUtil.getEventInt("navbarColor");
        timelineColor = LocalizationUtil.getEventInt("timelineColor");

        fullLabel = LocalizationUtil.getStringFromDb("session_label_full");
        closedLabel = LocalizationUtil.getStringFromDb("session_label_closed");
        registrationRequiredLabel = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
        registeredLabel = LocalizationUtil.getStringFromDb("session_label_registered");
        locationIcon = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda, textColor);
        speakerIcon = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker, textColor);
        speakerIconAlt = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker2, textColor);
        locationIconAlt = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda2, textColor);
        meetingTimelineIcon = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_timeline_meeting, actionOverlayColor);

        greyColor = ContextCompat.getColor(getActivity(), R.color.grey);
        // Same 30% navbar tint as the timeline ruler, used as the background of ordinary session
        // rows.
        navbarTintValue = Color.parseColor("#4D" + Integer.toHexString(navbarColor).substring(2));

        // Timezone name shown after each session's time range.
        timeSuffix = DateUtils2.getTimeZoneDisplayName(EventManager.getInstance().getEventId());

    }

    /**
     * Acts only for chat and check-in views. Non-blank text rebuilds searchQuery and runs it,
     * while blank text runs listQuery; both go through loader 100031, so their results are handled
     * alike.
     */
    public void setSearchText(String text) {
        if (AgendaManager.chatType.equalsIgnoreCase(viewType) || AgendaManager.checkinType.equalsIgnoreCase(viewType)) {

            emptyLayout.setVisibility(View.GONE);
            agendaListLayout.setVisibility(View.VISIBLE);
            searchText = text;

            if (text != null) {
                text = text.trim();
            }
            if (!StringUtil.isNullOrBlank(text)) {
                searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;


                if (text.contains("'")) {
                    // single quotes are doubled so the text stays valid inside the SQL literal
                    text = text.replaceAll("'", "''");
                }

                searchQuery = searchQuery.replaceAll("word", Matcher.quoteReplacement(text));

                if (!StringUtil.isNullOrBlank(text.trim())) {
                    sendRequest(searchQuery, 100031);
                }

            } else {
                sendRequest(listQuery, 100031);
            }

        }
    }

    /**
     * Like requestSessionsWithProgress but never shows the progress bar; it is only used to chain
     * loader 100027 from the 100025 result. Nothing starts when offline.
     */
    private void requestSessions(boolean showProgress, int RequestType) {

        if (DeviceUtils.isOnline(getActivity())) {

            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", eventId));

            AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
            AsyncInputOperations operations = new AsyncInputOperations(RequestType, requestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject", operations);
            if (getActivity().getSupportLoaderManager().getLoader(RequestType) != null) {
                getActivity().getSupportLoaderManager().restartLoader(RequestType, bundle, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(RequestType, bundle, this).forceLoad();
            }

        }

    }

    /**
     * Builds a separate fragment and writes the values straight into its fields; the fragment this
     * is called on is not changed. onCreate later replaces eventId if the new fragment has
     * arguments, and isSearch is read only from those arguments.
     */
    public AgendaFragment newInstance(AgendaFragment2.FilterType mode, String filterName,
                                      String filterId, String eventId, boolean myAgendaMode, AgendaViewListener listener, DataRecord viewState, String speakerId, boolean isSearch, String viewType) {
        AgendaFragment fragment = new AgendaFragment();
        fragment.viewState = viewState;
        fragment.eventId = (eventId);
        fragment.mode = mode;
        fragment.filterName = (filterName);
        fragment.filterId = (filterId);
        fragment.myAgendaMode = myAgendaMode;
        fragment.callback = listener;
        fragment.speakerId = speakerId;
        fragment.viewType = viewType;
        return fragment;
    }

    /**
     * fragmentView must already be assigned, because several lookups here use it instead of v.
     */
    private void initViews(View v) {
        sessionsList = (RecyclerView) v.findViewById(R.id.recycle_view_agenda_sessions);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        sessionsList.setLayoutManager(lm);
        fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.fast_scroller);
        loadingBar = (ProgressBar) v.findViewById(R.id.pb_loading);
        addRemoveLoadingBar = (ProgressBar) v.findViewById(R.id.pb_loading_add_remove);
        agendaListLayout = (RelativeLayout) v.findViewById(R.id.rel_agenda_list);
        timeLineContainer = (LinearLayout) fragmentView.findViewById(R.id.ll_time_layout);
        locationContainer = (LinearLayout) fragmentView.findViewById(R.id.ll_location);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        pendingMeetingsText = (TextView) v.findViewById(R.id.text_view_pending_meeting_count);
        pendingMeetingsLayout = (RelativeLayout) v.findViewById(R.id.rel_pending_meetings);
        addMeetingButton = (ImageView) v.findViewById(R.id.image_view_add_meetings);
        nowText = (TextView) v.findViewById(R.id.text_view_now);
        ImageView emptyImageView = (ImageView) v.findViewById(R.id.image_view_empty_content);
        emptyLayout = (LinearLayout) v.findViewById(R.id.linear_layout_no_content);
        TextView oopsTitle = (TextView) v.findViewById(R.id.text_view_oops);
        TextView noContentAvailable = (TextView) v.findViewById(R.id.text_view_no_content_available);
        timelineScroll = (HorizontalScrollView) fragmentView.findViewById(R.id.hsv_timeline);
        currentTimeLayout = (LinearLayout) fragmentView.findViewById(R.id.view_current_time);

        ViewUtils.applyFont(pendingMeetingsText);
        ViewUtils.setTextViewColor(R.id.text_view_pending_meeting_count, textColor, v);
        ViewUtils.setTextViewColor(R.id.text_view_now, LocalizationUtil.getEventInt("navigationColor"), v);
        ViewUtils.applyFont(oopsTitle);
        ViewUtils.applyFont(noContentAvailable);
        ViewUtils.setTextViewColor(R.id.text_view_oops, textColor, v);
        ViewUtils.setTextViewColor(R.id.text_view_no_content_available, textColor, v);

        pendingMeetingsLayout.setVisibility(View.GONE);
        noContentAvailable.setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
        oopsTitle.setText(LocalizationUtil.getStringFromDb("empty_label_oops"));

        meetingOval = (RelativeLayout) v.findViewById(R.id.rel_oval_meeting);
        addMeetingButton.setContentDescription(LocalizationUtil.getStringFromDb("meetingrequest_action_create"));
        nowOval = (RelativeLayout) v.findViewById(R.id.rel_oval_now);
        nowOval.setContentDescription(LocalizationUtil.getStringFromDb("sessions_label_now"));

        // One oval drawable is shared by meetingOval and nowOval; the add button gets its own.
        ShapeDrawable shapeDrawableNow = new ShapeDrawable(new OvalShape());
        shapeDrawableNow.getPaint().setColor(navbarColor);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(navbarColor);

        // On a white navbar the create icon is tinted with navigationColor; otherwise the plain
        // resource is drawn on the navbar-colored oval.
        if (navbarColor == Color.WHITE) {
            addMeetingButton.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_create_meeting, LocalizationUtil.getEventInt("navigationColor")));
        } else {
            addMeetingButton.setImageResource(R.drawable.icon_create_meeting);
        }

        addMeetingButton.setBackground(shapeDrawable);
        meetingOval.setBackground(shapeDrawableNow);
        nowOval.setBackground(shapeDrawableNow);

        // The localized value of "sessions_label_now" is itself used as the lookup key for the
        // text shown.
        nowText.setText(LocalizationUtil.getStringFromDb(LocalizationUtil.getStringFromDb
                ("sessions_label_now")));
        nowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onClear();
            }
        });

        // Pull to refresh is enabled only in my-agenda.
        if (!myAgendaMode) {
            meetingOval.setVisibility(View.GONE);
            addMeetingButton.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        } else {
            if (AgendaSettings.isLauncherVisible()) {
                meetingOval.setVisibility(View.VISIBLE);
                addMeetingButton.setVisibility(View.VISIBLE);
            } else {
                meetingOval.setVisibility(View.GONE);
                addMeetingButton.setVisibility(View.GONE);

            }
            refreshLayout.setEnabled(true);

        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Refresh restarts loader 100024 or 100025 without blocking progress, and the
                // local query follows when that loader finishes. Offline, the spinner stops at
                // once and a message is shown.
                if (DeviceUtils.isOnline(getActivity())) {
                    if (!myAgendaMode) {
                        requestSessionsWithProgress(false, 100024);
                    } else {
                        requestSessionsWithProgress(false, 100025);
                    }
                } else {
                    refreshLayout.setRefreshing(false);
                    Snackbar snackbar = Snackbar.make(fragmentView, LocalizationUtil.getStringFromDb(LocalizationKeys.CHECK_IN_LABEL_NO_INTERNET), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        });

        addMeetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOnline()) {
                    Intent intent = new Intent();
                    intent.putExtra("eventid", eventId);
                    Navigator.openWithType(getActivity(), intent, Navigator.meetingCreateTarget,
                            LauncherModules.getLauncherTitle("95", eventId), Navigator.NavigationType.Activity, false);
                } else {
                    ensureLoggedIn();
                }
            }
        });
    }


    /**
     * Blocks touches on the whole window while the loading bar is shown, so every path that calls
     * this has to reach hideLoading. Without a loading bar the flag is cleared instead.
     */
    private void showProgress() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    // Stores the session in the local my agenda table
    @Override
    public void onItemRemoved(Object item) {
        // The device's ANDROID_ID is stored as registrantid for rows kept only on the device.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        DataRecord rec = (DataRecord) item;
        String sessionID = rec.getText("id");

        ContentValues values = new ContentValues();
        values.put("sessionid", rec.getText("id"));
        values.put("eventid", eventId);
        values.put("registrantid", android_id);

        Analytics.EventTracker.track("addpersprog", "session", rec.getText("id"));

        try {

            // When getFirstRow finds a row with an id, its values are updated; otherwise a new row
            // is inserted, so repeating an add does not create a second row for that session.
            DataRecord agendaRecord = DatabaseHelper.getFirstRow("myagenda", "sessionid", sessionID);
            if (agendaRecord.hasValue("id")) {
                DatabaseHelper.updateWhereArgs("myagenda", values, "sessionid=?", new String[]{sessionID});
            } else {
                DatabaseHelper.insertRow("myagenda", values);
            }
            if (callback != null) {
                // Location and Track views report the change through onEnabledChanged(true); other
                // modes through onVisibilityChanged(false).
                if (mode == AgendaFragment2.FilterType.Location || mode == AgendaFragment2.FilterType.Track) {
                    callback.onEnabledChanged(true);
                } else {
                    callback.onVisibilityChanged(false);
                }
            }
        } catch (Exception e) {
            AppConfig.DebugLog.log("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {

            // onCancel runs on success and failure alike and tells the callback to dismiss.
            onCancel();
        }
    }

    /**
     * Only search mode inflates the menu, and the search item is expanded at once so the field is
     * ready for typing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        if (isSearch) {
            inflater.inflate(R.menu.menu_search, menu);
            searchItem = menu.findItem(R.id.search);
            searchItem.setIcon(ViewUtils.tintDrawableInPlace(searchItem.getIcon(), LocalizationUtil.getEventInt("navigationColor")));
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView s = (SearchView) searchItem.getActionView();
            searchItem.setVisible(true);
            searchItem.expandActionView();

            s.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String text) {
                    searchText = text;
                    if (!StringUtil.isNullOrBlank(text.trim())) {

                        if (AgendaSettings.isLauncherVisible()) {

                            // The template is rebuilt on every submit because the previous
                            // replaceAll overwrote the "word" placeholder in searchQuery.
                            searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;
                            searchQuery = searchQuery + " UNION " + AgendaManager.buildPersonalMeetingsQuery() + AgendaManager.meetingSearchFilter;

                        } else {
                            searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;
                        }

                        if (text.contains("'")) {
                            // single quotes are doubled so the text stays valid inside the SQL literal
                            text = text.replaceAll("'", "''");
                        }
                        searchQuery = searchQuery.replaceAll("word", Matcher.quoteReplacement(text));
                        sendRequest(searchQuery, 100031);
                    } else {
                        // A blank submission shows the recent sessions again.
                        sendRequest(searchIdsQuery, 100030);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    // Every keystroke restarts loader 100031 with a newly built query, so the
                    // result for the latest text replaces the earlier load.
                    emptyLayout.setVisibility(View.GONE);
                    agendaListLayout.setVisibility(View.VISIBLE);
                    searchText = text;

                    if (!StringUtil.isNullOrBlank(text.trim())) {
                        if (AgendaSettings.isLauncherVisible()) {
                            searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;
                            searchQuery = searchQuery + " UNION " + AgendaManager.buildPersonalMeetingsQuery() + AgendaManager.meetingSearchFilter;
                        } else {
                            searchQuery = AgendaManager.buildAllSessionsQuery() + AgendaManager.sessionSearchFilter;
                        }

                        if (text.contains("'")) {
                            // single quotes are doubled so the text stays valid inside the SQL literal
                            text = text.replaceAll("'", "''");
                        }

                        searchQuery = searchQuery.replaceAll("word", Matcher.quoteReplacement(text));

                        if (!StringUtil.isNullOrBlank(text.trim())) {

                            sendRequest(searchQuery, 100031);

                        } else {

                            sendRequest(searchIdsQuery, 100030);

                        }
                    } else {
                        // Empty text returns to the recent sessions list.
                        sendRequest(searchIdsQuery, 100030);
                    }

                    return true;
                }
            });
        } else {
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        }
    }

    /**
     * Order matters: views first, then the mode fallback, then buildQuery, and only then any
     * request. Online, data arrive through loader 100024 or 100025, whose Boolean result chains to
     * the local query; offline, loadSessions reads local data directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_agenda_session, container, false);
        initViews(fragmentView);

        if (mode == null && !isSearch) {

            if (myAgendaMode && AgendaSettings.isLauncherVisible()) {
                mode = AgendaFragment2.FilterType.MEETINGS;
            } else {
                showEmptyState();
                return fragmentView;
            }

        }

        buildQuery(); // setup search queries etc

        if (isSearch) {
            loadSessions();
            return fragmentView;
        }
        // Chat and check-in views skip the online loaders and run listQuery at once under 100031.
        if (AgendaManager.chatType.equalsIgnoreCase(viewType) || AgendaManager.checkinType.equalsIgnoreCase(viewType)) {
            showProgress();
            sendRequest(listQuery, 100031);
        } else {
            if (DeviceUtils.isOnline(getActivity())) {

                if (!myAgendaMode) {
                    requestSessionsWithProgress(true, 100024);
                } else {
                    requestSessionsWithProgress(true, 100025);
                }
            } else {
                loadSessions();
            }
        }

        return fragmentView;
    }

    /**
     * Called for a new filter or view. It reads filtername, filterid, posx and posy from view,
     * rebuilds the queries and shows local data through loadSessions. When online, and for modes
     * other than Location and Track, it also restarts the online loaders, with progress only on
     * the timeline. Offsets are cleared when the old mode was TimeLine, and scrolledToNow only
     * when the mode changes.
     */
    public void switchMode(AgendaFragment2.FilterType mode, DataRecord view) {
        if (AgendaFragment2.FilterType.TimeLine == this.mode) {
            timelineStartOffset = 0;
            timelineScrollLimit = 0;
        }

        if (this.mode != mode) {
            scrolledToNow = false;
        }

        this.viewState = view;
        this.mode = mode;
        if (mode == AgendaFragment2.FilterType.Location) {
            // Location mode reads the name with getValueOrNull, the other modes with getText.
            filterName = view.getValueOrNull("filtername");
        } else {
            filterName = view.getText("filtername");
        }
        filterId = view.getText("filterid");
        savedScrollX = view.getText("posx");
        savedScrollY = view.getText("posy");

        // Blank positions fall back to the same defaults as the field initialisers.
        if (StringUtil.isNullOrBlank(savedScrollX)) {

            savedScrollX = "5";
        }

        if (StringUtil.isNullOrBlank(savedScrollY)) {

            savedScrollY = "1";
        }

        if (this.mode == null && !isSearch) {

            if (myAgendaMode && AgendaSettings.isLauncherVisible()) {
                this.mode = AgendaFragment2.FilterType.MEETINGS;
            } else {

                showEmptyState();
                return;
            }

        }

        buildQuery();
        loadSessions();

        if (DeviceUtils.isOnline(getActivity()) && mode != AgendaFragment2.FilterType.Location && mode != AgendaFragment2.FilterType.Track) {
            if (!myAgendaMode) {
                requestSessionsWithProgress(mode == AgendaFragment2.FilterType.TimeLine, 100024);
            } else {
                requestSessionsWithProgress(mode == AgendaFragment2.FilterType.TimeLine, 100025);
            }
        }
    }

    // Removes the session from my agenda online; another session may be added afterwards
    @Override
    public void onItemUpdated(Object item, Object another) {

        // Sends the removal through loader 100021. When another session is given, its id goes into
        // the request through setQuery, and onLoadFinished adds it once the reply names it in
        // sessionIdToAdd; only that replacement case shows progress.
        DataRecord session = (DataRecord) item;
        DataRecord anotherSession = (DataRecord) another;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("sessionid", session.getText("id")));
        AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
        if (anotherSession != null) {

            requestObject.setQuery(anotherSession.getText("id"));
            showProgress();
        }

        AsyncInputOperations operations = new AsyncInputOperations(100021, requestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", operations);
        if (getActivity().getSupportLoaderManager().getLoader(100021) != null) {
            getActivity().getSupportLoaderManager().restartLoader(100021, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100021, bundle, this).forceLoad();
        }
    }

    /**
     * The progress bar is shown when asked, before the online check; the loader itself starts only
     * when online, with the event id as its only parameter.
     */
    private void requestSessionsWithProgress(boolean showProgress, int requestType) {

        if (showProgress) {
            showProgress();
        }

        if (DeviceUtils.isOnline(getActivity())) {

            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", eventId));

            AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
            AsyncInputOperations operations = new AsyncInputOperations(requestType, requestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject", operations);
            if (getActivity().getSupportLoaderManager().getLoader(requestType) != null) {
                getActivity().getSupportLoaderManager().restartLoader(requestType, bundle, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(requestType, bundle, this).forceLoad();
            }
        }
    }

    /**
     * Fills a row for a session or a meeting; rows with a meetingstatus are meetings. Session rows
     * must carry non-null ismyagenda and registrationrequired (plus isfull and isclosed when
     * registration applies), since those are compared directly. Premium rows use the premium
     * colors and icons and may show extraline. The star listener captures ismyagenda at bind time,
     * so a row has to be bound again after its state changes.
     */
    private void bindSession(final SessionViewHolder holder, final DataRecord session) {

        if (session.getText("meetingstatus") == null) {
            holder.nameText.setText(session.getText("name"));

            if (session.getText("premium") != null) {

                holder.sessionContainer.setBackgroundColor(premiumBgColor);
                holder.nameText.setTextColor(premiumTextColor);
                holder.dateTimeText.setTextColor(premiumTextColor);
                holder.locationText.setTextColor(premiumTextColor);
                holder.speakersText.setTextColor(premiumTextColor);
                holder.speakerIcon.setImageDrawable(speakerIconPremium);
                holder.locationIcon.setImageDrawable(locationIconPremium);
                if (session.getText("extraline") != null) {
                    holder.extraLineText.setVisibility(View.VISIBLE);
                    holder.extraLineText.setText(session.getText("extraline"));
                    holder.extraLineText.setTextColor(premiumTextColor);
                } else {
                    holder.extraLineText.setVisibility(View.GONE);
                }
                if (session.getText("ismyagenda").equalsIgnoreCase("1")) {
                    holder.starButton.setImageDrawable(starFilledPremiumDrawable);
                    // The content descriptions are set to these key names, not their localized
                    // text.
                    holder.starButton.setContentDescription("general_label_remove_agenda");
                } else {
                    holder.starButton.setImageDrawable(starDrawable);
                    holder.starButton.setContentDescription("general_label_add_agenda");
                }

            } else {

                holder.extraLineText.setVisibility(View.GONE);

                holder.sessionContainer.setBackgroundColor(navbarTintValue);
                holder.nameText.setTextColor(textColor);
                holder.extraLineText.setTextColor(textColor);
                holder.dateTimeText.setTextColor(textColor);
                holder.locationText.setTextColor(textColor);
                holder.speakersText.setTextColor(textColor);
                holder.speakerIcon.setImageDrawable(speakerIcon);
                holder.locationIcon.setImageDrawable(locationIcon);

                if (session.getText("ismyagenda").equalsIgnoreCase("1")) {
                    holder.starButton.setImageDrawable(starFilledDrawable);
                    holder.starButton.setContentDescription("general_label_remove_agenda");
                } else {
                    holder.starButton.setImageDrawable(starDrawable);
                    holder.starButton.setContentDescription("general_label_add_agenda");
                }
            }

            // Registration-required sessions get status tags only when registration is enabled,
            // data is not kept only locally and my-agenda is writable. Full comes first, with a
            // registered tag added if the user is in; then closed; then registered; otherwise
            // "registration required".
            if (session.getText("registrationrequired").equalsIgnoreCase("1") && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled() && !AgendaSettings.getForCurrentEvent().isStoreLocally()) { // reg required session

                if (!AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);

                    final boolean addFullFlag = session.getText("isfull").equalsIgnoreCase("1");
                    final boolean addClosedFlag = session.getText("isclosed").equalsIgnoreCase("1");
                    boolean addRegisteredFlag = session.getText("ismyagenda").equalsIgnoreCase("1");

                    holder.tagContainer.removeAllViews();
                    if (addFullFlag) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), fullLabel, Color.WHITE, fullBgColor));
                        if (addRegisteredFlag) {
                            holder.tagContainer.addView(new RoundedLabelView(getActivity(), registeredLabel, registeredTextColor, registeredBgColor));
                        }
                    } else if (addClosedFlag) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), closedLabel, closedTextColor, closedBgColor));
                    } else if (addRegisteredFlag) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), registeredLabel, registeredTextColor, registeredBgColor));
                    } else if (!addClosedFlag && !addFullFlag && !addRegisteredFlag) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), registrationRequiredLabel, registrationRequiredTextColor, registrationRequiredBgColor));
                    } else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                    // registration required sessions are not added through the star
                    holder.starButton.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }

            } else { // not a reg-required/paid session
                holder.tagContainer.setVisibility(View.GONE);

                if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {

                    holder.starButton.setVisibility(View.GONE);
                } else {
                    holder.starButton.setVisibility(View.VISIBLE);
                }
            }
            // The star listener decides between add and remove from this value; the change then
            // goes local or online.
            final boolean isMyAgenda = session.getText("ismyagenda").equalsIgnoreCase("1");
            holder.starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String date = session.getText("date");
                    String startTime = session.getText("starttime");
                    String endtime = session.getText("endtime");

                    // Times may be stored with ":" or "h". Both become "h" before the minutes are
                    // split off for AgendaManager.formatTime, and the formatted values feed the
                    // conflict lookup.
                    startTime = startTime.replace(":", "h");
                    String minutes = startTime.split("h")[1];
                    endtime = endtime.replace(":", "h");
                    String minutes2 = endtime.split("h")[1];
                    final String startTime2 = AgendaManager.formatTime(startTime, minutes);
                    final String endTime2 = AgendaManager.formatTime(endtime, minutes2);
                    final boolean isSessionFull = session.getText("isfull").equalsIgnoreCase("1");
                    // Local storage: an add writes the row through onItemRemoved, and a removal
                    // asks for confirmation and then deletes through onItemChanged; no network is
                    // used.
                    if (AgendaSettings.getForCurrentEvent().isStoreLocally()) {
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            Snackbar snackbar = Snackbar.make(view, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"),
                                    Snackbar.LENGTH_LONG);
                            snackbar.show();
                        } else {

                            if (!isMyAgenda) { // add
                                // When parallel sessions are not allowed and hasSessions reports a
                                // session at this date and time, the user is asked to replace it
                                // instead of adding directly.
                                if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed() // parallel not allowed !
                                        && AgendaSettings.getForCurrentEvent().hasSessions(date, startTime2, endTime2)) { // can conflict, prev agenda item exist at this timing
                                    final List<DataRecord> existingSessions =
                                            AgendaSettings.getForCurrentEvent().getSessions(date, startTime2, endTime2);

                                    showReplaceAgendaDialog(holder, existingSessions, true,
                                            LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    return;
                                }
                                // A full session is not added; only the message is shown.
                                if (isSessionFull) {
                                    Snackbar snackbar = Snackbar.make(view, LocalizationUtil.getStringFromDb("session_label_full"),
                                            Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    return;
                                }
                                // The record is marked before it is stored, so later binding shows
                                // the filled star.
                                session.values.put("ismyagenda", "1");
                                // stores the session locally
                                onItemRemoved(session);
                                saveScrollPosition();
                            } else {
                                final List<DataRecord> existingSessions = new ArrayList<DataRecord>();
                                existingSessions.add(session);
                                showRemoveAgendaDialog(holder, existingSessions, true,
                                        LocalizationUtil.getStringFromDb("agenda_remove_alert_message"));

                                saveScrollPosition();
                            }
                        }
                    } else {
                        // Online storage needs a network connection and a current user with an id;
                        // otherwise the user is told there is no connection or asked to log in.
                        if (DeviceUtils.isOnline(getActivity())) {
                            if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                                Snackbar snackbar = Snackbar.make(view, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"),
                                        Snackbar.LENGTH_LONG);
                                snackbar.show();
                            } else {

                                if (SessionStore.getCurrentUser(getActivity()) != null &&
                                        SessionStore.getCurrentUser(getActivity()).getText("id") != null) {
                                    if (!isMyAgenda) { // add
                                        if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed() // parallel not allowed !
                                                && AgendaSettings.getForCurrentEvent().hasSessions(date, startTime2, endTime2)) { // can conflict, prev agenda item exist at this timing
                                            final List<DataRecord> existingSessions =
                                                    AgendaSettings.getForCurrentEvent().getSessions(date, startTime2, endTime2);

                                            showReplaceAgendaDialog(holder, existingSessions, false,
                                                    LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                            return;
                                        }
                                        if (isSessionFull) {
                                            Snackbar snackbar = Snackbar.make(view, LocalizationUtil.getStringFromDb("session_label_full"),
                                                    Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                            return;
                                        }
                                        // Marked locally first, then sent through loader 100020
                                        // with blocking progress.
                                        session.values.put("ismyagenda", "1");
                                        showProgress();
                                        onItemAdded(session);
                                        saveScrollPosition();
                                    } else {
                                        final List<DataRecord> existingSessions = new ArrayList<DataRecord>();
                                        existingSessions.add(session);
                                        String agendaReomveAlertMessage = LocalizationUtil.getStringFromDb("agenda_remove_alert_message");
                                        showRemoveAgendaDialog(holder, existingSessions, false,
                                                agendaReomveAlertMessage);

                                        saveScrollPosition();
                                    }
                                } else {
                                    ensureLoggedIn();
                                }

                            }
                        } else {
                            Snackbar snackbar = Snackbar.make(view, LocalizationUtil.getStringFromDb(LocalizationKeys.CHECK_IN_LABEL_NO_INTERNET),
                                    Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    }
                }
            });
            holder.meetingImage.setVisibility(View.GONE);
            holder.circleContainer.setVisibility(View.VISIBLE);
        } else { // meeting row

            // Meeting rows get a "meeting" prefix, a lighter 10% navbar tint ("1A" alpha), the
            // alternate icons and no star or tags; the side line is stretched to the full row
            // height.
            holder.nameText.setText(LocalizationUtil.getStringFromDb("meeting_label_meeting") + ": " + session.getText("name"));
            holder.extraLineText.setVisibility(View.GONE);
            holder.sessionContainer.setBackgroundColor(Color.parseColor("#1A" + Integer.toHexString(LocalizationUtil.getEventInt("navbarColor")).substring(2)));
            holder.nameText.setTextColor(navbarColor);
            holder.extraLineText.setTextColor(textColor);
            holder.dateTimeText.setTextColor(textColor);
            holder.locationText.setTextColor(textColor);
            holder.speakersText.setTextColor(textColor);
            holder.speakerIcon.setImageDrawable(speakerIconAlt);
            holder.locationIcon.setImageDrawable(locationIconAlt);
            holder.starButton.setVisibility(View.GONE);
            holder.tagContainer.setVisibility(View.GONE);
            holder.starButton.setVisibility(View.GONE);
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(meetingTimelineIcon);
            holder.circleContainer.setVisibility(View.GONE);
            holder.sideLine.getLayoutParams().height = timeLineRowHeight;
            holder.sideLine.setBackground(ViewUtils.loadIconDrawable(1724697804));
            holder.sideLine.requestLayout();
        }

        // Start, "-", end and the timezone suffix are joined with spaces; missing times become
        // empty strings before formatting.
        holder.dateTimeText.setText(
                StringUtil.joinWithSpace(new String[]{
                        TimeFormatter.formatTimeString(getActivity(), session.getTextOrDefault("starttime", ""), "HH'h'mm"),
                        "-",
                        TimeFormatter.formatTimeString(getActivity(), session.getTextOrDefault("endtime", ""), "HH'h'mm"),
                        timeSuffix
                })
        );

        // Sessions and meetings keep the location in different columns: locationname for sessions,
        // location for meetings.
        if (session.getTextOrDefault("meeting", "0").equals("0")) {
            if (session.hasValue("locationname")) {
                holder.setLocation(session.getText("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (session.hasValue("location")) {
                holder.setLocation(session.getText("location"));
            } else {
                holder.hideLocation();
            }
        }

        if (session.getText("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            String speakerName = session.getText("speakernames");
            holder.speakersText.setText(speakerName);
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }

        // Both kinds open the detail screen. Meetings are flagged with isFromAgendaMeeting;
        // sessions pass their ismyagenda value together with isFromAgenda and isModuleAgenda.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                if (session.getText("meetingstatus") != null) {
                    intent.putExtra("id", session.getText("id"));
                    intent.putExtra("isFromAgendaMeeting", true);

                    Navigator.openWithType(getActivity(), intent, Navigator.sessionDetailTarget, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, true);
                } else {
                    intent.putExtra("id", session.getText("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("myagenda", session.getText("ismyagenda"));
                    intent.putExtra("isModuleAgenda", true);

                    Navigator.openWithType(getActivity(), intent, Navigator.sessionDetailTarget, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, true);
                }
            }
        });

        // measure(0, 0) passes UNSPECIFIED specs, which yields the content's natural height before
        // the fixed row height is applied below.
        holder.sessionContainer.measure(0, 0);
        int s2height = holder.sessionContainer.getMeasuredHeight();
        // trackscolor is a comma list of color strings. Up to five dots are filled in order, blank
        // entries become black and each entry is trimmed, so "#FF0000, #00FF00" shows a red and a
        // green dot. Color.parseColor throws IllegalArgumentException on text it cannot read.
        String trackColors = session.getText("trackscolor");
        String[] trackColorArray = null;

        if (trackColors != null) {
            trackColorArray = trackColors.split(",");
        }

        List<String> trackList = new LinkedList<>();

        if (trackColorArray != null && trackColorArray.length > 0) { // if array exists

            trackList = new LinkedList<String>(Arrays.asList(trackColorArray));
        }

        int trackSize = trackList.size(); // getting trackSize from trackList
        if (trackSize > 0) {

            int blackColor = ContextCompat.getColor(getActivity(), R.color.black);

            if (trackSize >= 5) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank(trackList.get(0)) ? blackColor : Color.parseColor(trackList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isNullOrBlank(trackList.get(1)) ? blackColor : Color.parseColor(trackList.get(1).trim()));
                holder.track3Circle.setColor(StringUtil.isNullOrBlank(trackList.get(2)) ? blackColor : Color.parseColor(trackList.get(2).trim()));
                holder.track4Circle.setColor(StringUtil.isNullOrBlank(trackList.get(3)) ? blackColor : Color.parseColor(trackList.get(3).trim()));
                holder.track5Circle.setColor(StringUtil.isNullOrBlank(trackList.get(4)) ? blackColor : Color.parseColor(trackList.get(4).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.VISIBLE);
                holder.trackColor5View.setVisibility(View.VISIBLE);
            } else if (trackSize == 4) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank(trackList.get(0)) ? blackColor : Color.parseColor(trackList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isNullOrBlank(trackList.get(1)) ? blackColor : Color.parseColor(trackList.get(1).trim()));
                holder.track3Circle.setColor(StringUtil.isNullOrBlank(trackList.get(2)) ? blackColor : Color.parseColor(trackList.get(2).trim()));
                holder.track4Circle.setColor(StringUtil.isNullOrBlank(trackList.get(3)) ? blackColor : Color.parseColor(trackList.get(3).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.VISIBLE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (trackSize == 3) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank(trackList.get(0)) ? blackColor : Color.parseColor(trackList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isNullOrBlank(trackList.get(1)) ? blackColor : Color.parseColor(trackList.get(1).trim()));
                holder.track3Circle.setColor(StringUtil.isNullOrBlank(trackList.get(2)) ? blackColor : Color.parseColor(trackList.get(2).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (trackSize == 2) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank(trackList.get(0)) ? blackColor : Color.parseColor(trackList.get(0).trim()));
                holder.track2Circle.setColor(StringUtil.isNullOrBlank(trackList.get(1)) ? blackColor : Color.parseColor(trackList.get(1).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (trackSize == 1) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank(trackList.get(0)) ? blackColor : Color.parseColor(trackList.get(0).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.GONE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else {

                holder.track1Circle.setColor(greyColor);
                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.GONE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
            }

        } else {

            // Sessions without tracks show one grey dot.
            holder.track1Circle.setColor(greyColor);

            holder.trackColor1View.setVisibility(View.VISIBLE);
            holder.trackColor2View.setVisibility(View.GONE);
            holder.trackColor3View.setVisibility(View.GONE);
            holder.trackColor4View.setVisibility(View.GONE);
            holder.trackColor5View.setVisibility(View.GONE);
        }

        // The border layer of the first dot is painted white.
        LayerDrawable pressedTrack1ImageDrawable = (LayerDrawable) holder.trackColor1View.getDrawable();
        GradientDrawable gd = (GradientDrawable) pressedTrack1ImageDrawable.findDrawableByLayerId(R.id.track_border_circle);
        gd.setColor(ContextCompat.getColor(getActivity(), R.color.white));

        holder.circleContainer.measure(0, 0);
        int h2height = holder.circleContainer.getMeasuredHeight();

        // The side line follows the taller of the text block and the dot column, plus 30px; the
        // text block itself is then fixed to timeLineRowHeight.
        s2height = Math.max(s2height, h2height);
        holder.sessionContainer.getLayoutParams().height = timeLineRowHeight;
        holder.sideLine.getLayoutParams().height = s2height + 30;
        holder.sideLine.requestLayout();
    }

    /**
     * On yes, each listed record is marked out of my-agenda, removed locally through onItemChanged
     * or online through onItemUpdated, and the row is bound again so its star updates. On no, the
     * dialog closes and loading is cleared, since the star path may have blocked touch.
     */
    private void showRemoveAgendaDialog(final SessionViewHolder holder, final List<DataRecord> existingSessions, final boolean isStoreLocally, String alterMessage) {

        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog dialog) {

                for (DataRecord rec : existingSessions) {
                    rec.values.put("ismyagenda", "0");
                    if (isStoreLocally) {
                        onItemChanged(rec, null);
                    } else {
                        onItemUpdated(rec, null);
                    }

                    bindSession(holder, rec);
                    dialog.dismiss();
                }
            }
        };

        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog dialog) {

                if (dialog != null) {
                    dialog.dismiss();
                    hideLoading();
                }
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false, alterMessage,
                "", LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"),
                positiveClickListener,
                negativeClickListener
        );

    }

    /**
     * Confirms replacing conflicting sessions. Each existing one is removed with selectedSession
     * passed along, so the new session is stored locally by onItemChanged, or added online after
     * the removal reply. The row is bound to selectedSession last, so it ends up showing the new
     * session.
     */
    private void showReplaceAgendaDialog(final SessionViewHolder holder, final List<DataRecord> existingSessions, final boolean isStoreLocally, String alterMessage, final DataRecord selectedSession) {

        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog dialog) {

                for (DataRecord rec : existingSessions) {
                    rec.values.put("ismyagenda", "0");
                    if (isStoreLocally) {
                        onItemChanged(rec, selectedSession);
                    } else {
                        onItemUpdated(rec, selectedSession);
                    }

                    bindSession(holder, rec);
                    dialog.dismiss();
                }

                bindSession(holder, selectedSession);
            }
        };

        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog dialog) {

                if (dialog != null) {
                    dialog.dismiss();
                    hideLoading();
                }
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false,
                alterMessage,
                "", LocalizationUtil.getStringFromDb("general_alert_button_yes"),
                LocalizationUtil.getStringFromDb("general_alert_button_no"), positiveClickListener,
                negativeClickListener
        );
    }

    /**
     * Wraps the SQL in an AgendaRequestObject and runs it under the given loader id, so the result
     * reaches onLoadFinished with that id. Exceptions while scheduling are caught and the request
     * is dropped.
     */
    private void sendRequest(String sqlQueryForRequest, int requestType) {
        try {
            AgendaRequestObject requestObject = new AgendaRequestObject(sqlQueryForRequest);
            AsyncInputOperations operations = new AsyncInputOperations(requestType, requestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject", operations);

            if (getActivity().getSupportLoaderManager().getLoader(requestType) != null) {
                getActivity().getSupportLoaderManager().restartLoader(requestType, bundle, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(requestType, bundle, this).forceLoad();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Every loader is an AsyncInputLoader around a new AgendaManager and the operations from the
     * bundle; without arguments the operations are null.
     */
    @Override
    public androidx.loader.content.Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations operations = null;
        if (args != null) {
            operations = (AsyncInputOperations) args.getParcelable("agendaRequestObject");
        }
        return new AsyncInputLoader<>(getActivity(),
                new AgendaManager(getActivity()),
                operations
        );
    }

    /**
     * Packs timeline blocks into rows within one location. Each row's tag lists its sessions, and
     * rec joins the first row in which no session is still running at rec's start. The timeline
     * queries order rows by start time, so this check keeps rows free of overlaps. Example: with A
     * from 09h00 to 10h00 in row 0, B at 09h30 (570, while A runs 540 to 600) opens row 1. C at
     * 10h00 fits row 0 again, because A's end of 600 is not after 600.
     */
    private RelativeLayout findOrCreateColumn(DataRecord rec, LinearLayout parent, int margin) {
        int childCount = parent.getChildCount();

        if (childCount <= 0) {
            RelativeLayout newCol = createSessionBlock(rec, margin);
            parent.addView(newCol);
            return newCol;
        }

        int startMin, endMin;
        int recStartMin;

        for (int i = 0; i < childCount; i++) {
            boolean can = true;
            RelativeLayout col = (RelativeLayout) parent.getChildAt(i);
            Object tag = col.getTag();
            if (tag != null && tag instanceof ArrayList) {
                ArrayList<DataRecord> sessions = (ArrayList<DataRecord>) tag;
                for (DataRecord session : sessions) {
                    String sTime = session.getText("starttime");
                    String eTime = session.getText("endtime");
                    String[] split = sTime.split("h");
                    String[] endSplit = eTime.split("h");

                    String sessionStartDate = session.getTextOrDefault("formattedStartDate", "");
                    String sessionEndDate = session.getTextOrDefault("formattedEndDate", "");

                    // onLoadFinished writes formattedStartDate and formattedEndDate before calling
                    // this, and sessions crossing midnight count as ending at 24h00.
                    if (!StringUtil.isNullOrBlank(sessionStartDate)
                            && !StringUtil.isNullOrBlank(sessionEndDate)
                            && !sessionStartDate.equalsIgnoreCase(sessionEndDate)) {
                        endSplit[0] = "24";
                        endSplit[1] = ("00");
                    }

                    // An end hour of "00" counts as 24, so a session ending at midnight covers the
                    // rest of the day.
                    endSplit[0] = endSplit[0].equalsIgnoreCase("00") ? "24" : endSplit[0];

                    startMin = (Integer.parseInt(split[0]) * 60) + (Integer.parseInt(split[1].substring(0, 2)));
                    endMin = (Integer.parseInt(endSplit[0]) * 60) + (Integer.parseInt(endSplit[1].substring(0, 2)));

                    sTime = rec.getText("starttime");
                    split = sTime.split("h");

                    recStartMin = (Integer.parseInt(split[0]) * 60) + (Integer.parseInt(split[1].substring(0, 2)));
                    // the column is taken when an existing session is still running at the new start
                    if (startMin <= recStartMin && endMin > recStartMin) {
                        can = false;
                        break;
                    }
                }
                if (can) {
                    sessions.add(rec);
                    return col;
                }
            }
        }

        RelativeLayout newCol = createSessionBlock(rec, margin);
        parent.addView(newCol);
        return newCol;
    }

    /**
     * Starts a new row with rec as its only session. The ArrayList tag is what findOrCreateColumn
     * reads, and margin is in dp.
     */
    private RelativeLayout createSessionBlock(DataRecord rec, int margin) {
        List<DataRecord> list = new ArrayList<>();
        list.add(rec);
        RelativeLayout sessionBlock = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                AgendaManager.dpToPx(margin),
                AgendaManager.dpToPx(margin),
                AgendaManager.dpToPx(margin),
                AgendaManager.dpToPx(margin)
        );
        sessionBlock.setLayoutParams(params);
        sessionBlock.setTag(list);
        return sessionBlock;
    }

    /**
     * Dispatches on loader id. The list and timeline ids draw results, and 100020 and 100021 apply
     * add and remove replies. 100024 and 100025 chain to a local query when they return a Boolean,
     * and 100027 chains every time.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 100019:
            case 100026:
            case 100028:
            case 100029:
            case 100030:
            case 100031: {
                // Full screen width, used to tell when the now line lies beyond the right edge.
                final int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                final int paddingSpacing = AgendaManager.dpToPx(8);
                // The pull-to-refresh spinner stops for every result of these ids.
                refreshLayout.setRefreshing(false);

                if (mode == AgendaFragment2.FilterType.TimeLine) {
                    // listItems is built on the timeline too, so add and remove replies can find
                    // the sessions shown as blocks.
                    timelineGroups = groupSessions((ArrayList<DataRecord>) data, mode, loader.getId());
                    listItems = buildListItems(timelineGroups);
                    final Set<String> timeLabels = timelineGroups.keySet();
                    if (timeLabels != null && timeLabels.size() != 0) {
                        setupTimeline();

                        // View.setOnScrollChangeListener exists only from API 23, so older
                        // versions listen through the ViewTreeObserver and read scrollX
                        // themselves.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            timelineScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                                @Override
                                public void onScrollChanged() {

                                    // Location labels are padded by scrollX so they stay at the
                                    // left edge while the blocks scroll. When the limit is 0, or
                                    // one hour (lineWidth) less than the offset from the same
                                    // positionNowLine call, the second test reduces to
                                    // timelineStartOffset - displayWidth > scrollX -
                                    // paddingSpacing, meaning the now line is beyond the right
                                    // edge. The first test covers the line being to the left of
                                    // the view.
                                    int rightMargin = displayWidth - (timelineStartOffset - timelineScrollLimit);
                                    int scrollX = timelineScroll.getScrollX();
                                    locationContainer.setPadding(scrollX + 8, 0, 0, 0);

                                    // An offset of 0 means no now line was placed, and the button
                                    // is left as it is.
                                    if (timelineStartOffset <= 0) {
                                        return;
                                    }
                                    // the now button is shown while the now line is scrolled out of view
                                    if (scrollX - paddingSpacing > timelineStartOffset) {
                                        showNowButton();
                                    } else if (timelineScrollLimit - rightMargin > scrollX - paddingSpacing) {
                                        showNowButton();
                                    } else {
                                        hideNowButton();
                                    }
                                }

                            });

                        } else {
                            timelineScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                @Override
                                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                                    // Same test as the listener used on older versions.
                                    locationContainer.setPadding(scrollX + 8, 0, 0, 0);
                                    int rightMargin = displayWidth - (timelineStartOffset - timelineScrollLimit);
                                    if (timelineStartOffset <= 0) {
                                        return;
                                    }
                                    if (scrollX - paddingSpacing > timelineStartOffset) {
                                        showNowButton();
                                    } else if (timelineScrollLimit - rightMargin > scrollX - paddingSpacing) {
                                        showNowButton();
                                    } else {
                                        hideNowButton();
                                    }

                                }
                            });


                        }

                        // Top margin for the next location label, taken from the previous session
                        // row's measured height.
                        int currentY = 0;

                        for (String label : timeLabels) {

                            LinearLayout locationItem = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_time_line_location_item, null);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, currentY, 0, AgendaManager.dpToPx(4));

                            locationItem.setLayoutParams(layoutParams);

                            List<DataRecord> sessions = timelineGroups.get(label);
                            LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_time_line_item, null);
                            item.setPadding(AgendaManager.dpToPx(8), 0, 0, 0);

                            LinearLayout llTimeLine = (LinearLayout) item.findViewById(R.id.ll_time_line);
                            TextView timelinetextView = (TextView) locationItem.findViewById(R.id.tv_location);
                            // Keys look like "NAME,id" or "NAME,meet", and only the part before
                            // the first comma is shown.
                            String[] split1 = label.split(",");

                            if (split1 != null && split1.length > 0) {

                                timelinetextView.setText(split1[0].toUpperCase());

                            } else {
                                timelinetextView.setText(label.toUpperCase());
                            }

                            timelinetextView.setTextColor(timelineColor);
                            locationContainer.addView(locationItem);

                            // Measured without constraints to get the label's height, which pushes
                            // its session row below it.
                            locationItem.measure(0, 0);
                            int h = locationItem.getMeasuredHeight();

                            for (DataRecord session : sessions) {

                                String[] split = session.getText("starttime").split("h");
                                String[] startTimes = timelineStart.split("\\.");
                                String[] endTimes = timelineEnd.split("\\.");

                                // Left margin from the ruler start: minutes times minuteWidth plus
                                // one separator per full quarter. Start "08.00" (480) and a
                                // session at 09h40 (580) give 100 minutes and 100 / 15 = 6
                                // quarters (integer division, so Math.round gets a whole number),
                                // so about 500dp + 6dp = 506dp.
                                int sessionStartMin = (Integer.parseInt(split[0]) * 60) + (Integer.parseInt(split[1].substring(0, 2)));
                                int timelineStartMin = (Integer.parseInt(startTimes[0]) * 60) + (Integer.parseInt(startTimes[1].substring(0, 2)));
                                Integer.parseInt(endTimes[0]);
                                Integer.parseInt(endTimes[1].substring(0, 2));

                                // each minute takes minuteWidth pixels, each quarter adds a separator
                                int diff = sessionStartMin - timelineStartMin;
                                int quarters = Math.round(diff / 15);
                                int minToPixelOfMargin = diff * minuteWidth + quarters * separatorWidth;

                                String sDate;
                                // The formatted dates are stored on the record for
                                // findOrCreateColumn.
                                if (!StringUtil.isNullOrBlank(session.getText("startdate"))) {
                                    sDate = formatDate(session.getText("startdate"));
                                    session.values.put("formattedStartDate", sDate);
                                } else {
                                    sDate = "";
                                }

                                String eDate;
                                if (!StringUtil.isNullOrBlank(session.getText("enddate"))) {
                                    eDate = formatDate(session.getText("enddate"));
                                    session.values.put("formattedEndDate", eDate);
                                } else {
                                    eDate = "";
                                }

                                String[] split2;
                                // A session ending on another day, or with exactly one of its
                                // dates missing, is drawn to 24h00.
                                if (!sDate.equalsIgnoreCase(eDate)) {
                                    split2 = "24h00".split("h");
                                } else {
                                    split2 = session.getText("endtime").split("h");
                                }

                                // Width is the duration on the same scale, minus a 4dp gap: 09h40
                                // to 10h30 is 50 minutes and 3 quarters, so about 250dp + 3dp -
                                // 4dp = 249dp. A zero duration becomes one minute and a
                                // non-positive width becomes 1px, so the block still has a size.
                                int duration = (Integer.parseInt(split2[0]) * 60) + (Integer.parseInt(split2[1].substring(0, 2))) - sessionStartMin;
                                if (duration == 0) {
                                    duration = 1;
                                }
                                int durationQuarters = Math.round(duration / 15);
                                int locationWidth = duration * minuteWidth + durationQuarters * separatorWidth - AgendaManager.dpToPx(4);

                                if (locationWidth <= 0) {
                                    locationWidth = 1;
                                }
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(locationWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params2.setMargins(minToPixelOfMargin, 0, 0, 0);

                                View agendaRecycleView = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);

                                agendaRecycleView.setLayoutParams(params2);

                                // Timeline blocks have no side line; bindSession still sizes it,
                                // but it stays hidden.
                                agendaRecycleView.findViewById(R.id.side_line).setVisibility(View.GONE);
                                agendaRecycleView.setTag(session);

                                bindSession(new SessionViewHolder(agendaRecycleView), session);

                                // The block goes into the first clash-free row of this location,
                                // or into a new row.
                                findOrCreateColumn(session, llTimeLine, 4).addView(agendaRecycleView);
                            }

                            // The session row sits 2dp below the label's height, and the next
                            // label is raised 2dp against the row's height.
                            int llHeight = (h + AgendaManager.dpToPx(2));
                            LinearLayout.LayoutParams timelineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            timelineParams.setMargins(0, llHeight, 0, 0);
                            item.setLayoutParams(timelineParams);
                            timeLineContainer.addView(item);
                            item.measure(0, 0);
                            currentY = item.getMeasuredHeight() - AgendaManager.dpToPx(2);
                        }

                        String[] timeInArray = currentTime.split("\\.");
                        String[] timelineStartArray = timelineStart.split("\\.");
                        String[] timelineEndArray = timelineEnd.split("\\.");
                        // Minutes of the day for the clock and for both ends of the ruler. left is
                        // the now offset from the ruler start: "11.20" with start "08.00" gives
                        // 680 - 480 = 200.
                        int currentMin = (Integer.parseInt(timeInArray[0]) * 60) + (Integer.parseInt(timeInArray[1].substring(0, 2)));
                        int startMin = (Integer.parseInt(timelineStartArray[0]) * 60) + (Integer.parseInt(timelineStartArray[1].substring(0, 2)));
                        int endMin = (Integer.parseInt(timelineEndArray[0]) * 60) + (Integer.parseInt(timelineEndArray[1].substring(0, 2)));
                        int left = currentMin - startMin;
                        Date currentTimeDate;
                        Date selectedDate;

                        try {
                            // Formatting and then parsing drops the time, leaving today's midnight
                            // to compare with the selected day.
                            currentTimeDate = isoDateFormat.parse(isoDateFormat.format(new Date()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            currentTimeDate = null;
                        }

                        try {
                            selectedDate = isoDateFormat.parse(filterId);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            selectedDate = null;
                        }

                        // On a day other than today there is no now line, but the now button is
                        // offered if a session is running today. The saved scroll position is
                        // restored by a posted runnable after layout.
                        if (!currentTimeDate.equals(selectedDate)) {

                            currentTimeLayout.setVisibility(View.GONE);

                            if (hasSessionNow()) {
                                nowOval.setVisibility(View.VISIBLE);
                                nowText.setVisibility(View.VISIBLE);
                            } else {
                                nowOval.setVisibility(View.GONE);
                                nowText.setVisibility(View.GONE);
                            }

                            timelineScroll.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    timelineScroll.scrollTo(Integer.parseInt(savedScrollX), Integer.parseInt(savedScrollY));

                                    hideLoading();
                                    callback.onDismiss();
                                }
                            }, 0);

                            return;
                        }

                        // Today, with the clock inside the drawn hours: the line is placed, and
                        // positionNowLine scrolls to it.
                        if (currentMin >= startMin && currentMin <= endMin) {

                            if (currentMin <= startMin && currentMin >= endMin) {

                                hideLoading();
                                callback.onDismiss();
                            } else {
                                currentTimeLayout.setVisibility(View.VISIBLE);
                                positionNowLine(left, currentTimeLayout);
                            }
                            return;
                        }

                        // Today but outside the drawn hours: the line is hidden and only the
                        // button may appear.
                        currentTimeLayout.setVisibility(View.GONE);

                        if (hasSessionNow()) {
                            nowOval.setVisibility(View.VISIBLE);
                            nowText.setVisibility(View.VISIBLE);
                        } else {
                            nowOval.setVisibility(View.GONE);
                            nowText.setVisibility(View.GONE);
                        }

                        hideLoading();
                        callback.onDismiss();
                        return;

                    }
                    // No groups means there is nothing to draw for the day.
                    callback.onVisibilityChanged(true);
                    showEmptyState();
                    hideLoading();
                    callback.onDismiss();
                    return;
                }
                // List modes: the rows become header and session items.
                hideLoading();

                if (data != null) {
                    listItems = buildListItems(groupSessions((ArrayList<DataRecord>) data, mode, loader.getId()));
                    if (listItems.size() == 0) {

                        showEmptyState();
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        agendaListLayout.setVisibility(View.VISIBLE);
                    }
                    // With no recent agenda stored yet, the first five session ids shown are saved
                    // as the recent list that buildQuery uses for search before anything is typed.
                    if (StringUtil.isNullOrBlank(AgendaManager.getRecentAgenda())) {
                        LinkedList<String> recentAgendaList = new LinkedList<>();
                        for (AgendaItem item : listItems) {
                            if (!(item instanceof SessionAgendaItem)) {
                                continue;
                            }
                            recentAgendaList.add(((SessionAgendaItem) item).getSession().getText("id"));

                            if (recentAgendaList.size() == 5) {
                                break;
                            }
                        }

                        AgendaManager.saveRecentAgenda(recentAgendaList);
                    }
                    // The adapter, view cache, drawing cache and sticky header decoration are set
                    // up once. Later results only replace the adapter's data, so the decoration is
                    // not added twice.
                    if (sessionAdapter != null) {
                        sessionAdapter.setData(listItems, mode, viewState, myAgendaMode);
                    } else {
                        sessionAdapter = new AgendaAdapter(listItems, getActivity(), this, mode, viewState, myAgendaMode, false, viewType);
                        updateListener = sessionAdapter;
                        sessionsList.setItemViewCacheSize(20);
                        sessionsList.setDrawingCacheEnabled(true);
                        sessionsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                        sessionsList.setAdapter(sessionAdapter);
                        sessionsList.addItemDecoration(new StickyHeaderDecoration(sessionsList, sessionAdapter));
                    }

                    // Day mode jumps to the running or next session once per mode, using the
                    // position found by buildListItems.
                    if (AgendaFragment2.FilterType.Day == mode) {
                        if (-1 != nowPosition && !scrolledToNow) {
                            sessionsList.scrollToPosition(nowPosition);
                            scrolledToNow = true;
                        }
                    }

                    // groupSessions rebuilt alphaSections for this same data.
                    if (mode == AgendaFragment2.FilterType.Alpha) {
                        fastScroller.setVisibility(View.VISIBLE);
                        fastScroller.setRecyclerView(sessionsList, listItems);
                        fastScroller.setSections(alphaSections, true);
                    }
                    break;
                }
                // without data this falls through to the add/remove handling, which dismisses the loading state
            }
            case 100020:
            case 100021: {
                // The reply is a DataRecord with the session id and its new ismyagenda, and
                // possibly sessionIdToAdd and errormessage.
                DataRecord receivingData = (DataRecord) data;

                if (receivingData == null) {
                    onCancel();
                    return;
                }

                // Only items whose type is 1 are cast to SessionAgendaItem and matched by id; the
                // first match gets ismyagenda from the reply.
                for (AgendaItem item : listItems) {
                    if (item.getType() != 1) {
                        continue;
                    }
                    DataRecord rec = ((SessionAgendaItem) item).getSession();

                    if (receivingData.getText("id") == null || !receivingData.getText("id").equalsIgnoreCase(rec.getText("id"))) {
                        continue;
                    }
                    String myAgendaState = receivingData.getText("ismyagenda");
                    rec.values.put("ismyagenda", myAgendaState);
                    // a replaced session is added once the previous one is removed
                    if (receivingData.getText("sessionIdToAdd") != null && loader.getId() == 100021) {
                        DataRecord toAdd = new DataRecord();
                        toAdd.values.put("id", receivingData.getText("sessionIdToAdd"));
                        // The record carries only the id, which is all onItemAdded sends.
                        onItemAdded(toAdd);
                        addRemoveLoadingBar.setVisibility(View.VISIBLE);
                        AppConfig.DebugLog.log("AGENDA", "mProgressBarAddRemove  Vissible");
                    }
                    break;
                }

                // The message is shown after local state has already taken ismyagenda from the
                // reply.
                if (receivingData.hasValue("errormessage")) {
                    Snackbar snackbar = Snackbar.make(fragmentView, receivingData.getText("errormessage"), Snackbar.LENGTH_LONG);
                    snackbar.show();

                }

                // The adapter is told to redraw from the updated listItems.
                if (updateListener != null) {
                    updateListener.onSelectionChanged(listItems, false);
                }

                // During a replacement, the rest of the handling waits for the 100020 reply of the
                // add started above.
                if (receivingData.getText("sessionIdToAdd") != null && loader.getId() == 100021) {
                    onCancel();
                } else {

                    // Location and Track views get onEnabledChanged, true after an add and false
                    // after a removal; other modes get onVisibilityChanged(false). Without a
                    // callback, search reopens its screen.
                    if (callback != null) {
                        if (mode != AgendaFragment2.FilterType.Location && mode != AgendaFragment2.FilterType.Track) {
                            callback.onVisibilityChanged(false);
                        } else if (loader.getId() == 100020) {
                            callback.onEnabledChanged(true);
                        } else {
                            callback.onEnabledChanged(false);
                        }
                    } else if (isSearch) {
                        openSearch();
                    }
                    if (isSearch) {
                        loadSessions();
                    }

                    if (loader.getId() == 100020) {

                        addRemoveLoadingBar.setVisibility(View.GONE);
                        AppConfig.DebugLog.log("AGENDA", "mProgressBarAddRemove  GONE");
                    }
                    AppConfig.DebugLog.log("AGENDA", "mProgressBarAddRemove  GONE");
                    onCancel();

                    // syncMeetings runs after each change and may restart loader 100032.
                    syncMeetings();
                }
                break;
            }
            // After 100024 returns a Boolean, the timeline runs listQuery under 100028 and lists
            // run it under 100019. Chat and check-in views are excluded, since their list comes
            // from 100031.
            case 100024:
                if (data != null && data instanceof Boolean) {
                    if (mode == AgendaFragment2.FilterType.TimeLine) {
                        sendRequest(listQuery, 100028);
                        break;
                    }
                    if (!AgendaManager.chatType.equalsIgnoreCase(viewType) && !AgendaManager.checkinType.equalsIgnoreCase(viewType)) {

                        if (callback != null) {
                            callback.onReset();
                        }
                        sendRequest(listQuery, 100019);
                    }
                }
                break;
            // Without the launcher, the my-agenda query runs next. With the launcher and online
            // storage, loader 100027 runs first and the query follows its result. With local
            // storage, the query runs directly.
            case 100025:
                if (data != null && data instanceof Boolean) {

                    if (!AgendaSettings.isLauncherVisible()) {
                        if (mode == AgendaFragment2.FilterType.TimeLine) {
                            sendRequest(extendedQuery, 100029);
                            break;
                        }
                        if (callback != null) {
                            callback.onReset();
                        }
                        sendRequest(extendedQuery, 100026);
                        break;
                    }
                    if (!AgendaSettings.getForCurrentEvent().isStoreLocally()) {
                        requestSessions(false, 100027);
                        break;
                    }
                    if (mode == AgendaFragment2.FilterType.TimeLine) {
                        sendRequest(extendedQuery, 100029);
                        break;
                    }
                    sendRequest(extendedQuery, 100026);
                }
                break;
            // After 100027 the my-agenda query runs and the pending meeting count is refreshed.
            case 100027:
                if (mode == AgendaFragment2.FilterType.TimeLine) {
                    sendRequest(extendedQuery, 100029);
                    break;
                }
                if (callback != null) {
                    callback.onReset();
                }
                sendRequest(extendedQuery, 100026);
                loadPendingMeetings();
                break;
            default:
                break;
        }
    }

    /**
     * Places the now line left minutes from the ruler start, on the same scale as the session
     * blocks, then scrolls toward it. For left 200: 200 * 5dp = 1000dp plus 13 quarters gives
     * about 1013dp; the scroll target is one hour (about 304dp) less, 709dp, so an hour before now
     * stays in view. The offsets are kept from the first call.
     */
    private void positionNowLine(int left, LinearLayout currentLine) {

        int lineWidth = (minuteWidth * 60 + (4 * separatorWidth));
        currentLine.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentLine.getLayoutParams();
        int totalDuration = (left * minuteWidth);
        int quarters = left / 15;
        int width = (totalDuration + (separatorWidth * quarters));
        if (timelineStartOffset == 0) {
            timelineStartOffset = width;
        }

        params.setMargins(width, AgendaManager.dpToPx(20), 0, 0);
        currentLine.setLayoutParams(params);
        if (left >= 60) {
            if (0 == timelineScrollLimit) {
                timelineScrollLimit = ((left * minuteWidth) + (separatorWidth * quarters)) - lineWidth;
            }

            final int scrollTarget = timelineScrollLimit;

            // A scroll position already past the target is reset to 0 before the smooth scroll.
            if (timelineScroll.getScrollX() > scrollTarget) {
                timelineScroll.setScrollX(0);
            }

            // The scroll is posted so it runs after layout; scrollTo(5, 0) and then smoothScrollBy
            // move right by the target, ending near scrollTarget + 5.
            timelineScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timelineScroll.scrollTo(5, 0);
                    timelineScroll.smoothScrollBy(scrollTarget, 0);
                    hideLoading();
                    callback.onDismiss();
                }
            }, 10);

        } else {
            // Less than an hour into the ruler, the saved position is restored instead; loading is
            // cleared, but onDismiss is not called on this path.
            hideLoading();
            timelineScroll.scrollTo(Integer.parseInt(savedScrollX), Integer.parseInt(savedScrollY));

        }
    }

    /**
     * Groups rows under a header key, keeping first-seen order in a LinkedHashMap. TimeLine keys
     * by location, the dated modes by the "date" column (or "00/00/0000"), and Alpha by first
     * letter. Other cases, such as search, use one group named "" or, for recent sessions, the
     * popular-sessions label. Alpha also records in alphaSections the index in data where each
     * letter starts.
     */
    private HashMap<String, List<DataRecord>> groupSessions(List<DataRecord> data, AgendaFragment2.FilterType mode, int loaderId) {
        alphaSections = new ArrayList<>();
        LinkedHashMap<String, List<DataRecord>> groups = new LinkedHashMap<>();

        for (int i = 0; i < data.size(); i++) {
            final DataRecord rec = data.get(i);
            String name;

            if (mode == AgendaFragment2.FilterType.Day || mode == AgendaFragment2.FilterType.Location || mode == AgendaFragment2.FilterType.Topic || mode == AgendaFragment2.FilterType.Track ||
                    mode == AgendaFragment2.FilterType.TimeLine || mode == AgendaFragment2.FilterType.MEETINGS) {

                if (mode == AgendaFragment2.FilterType.TimeLine) {

                    // Meetings are keyed "LOCATION,meet", or "" without a location, so they never
                    // share a group with sessions at the same place; sessions use
                    // "LOCATIONNAME,locationid".
                    if (rec.getTextOrDefault("meeting", "0").equals("1")) {
                        if (rec.hasValue("location")) {
                            name = rec.getText("location").toUpperCase() + ",meet";
                        } else {
                            name = "";
                        }
                    } else {

                        if (rec.hasValue("locationname") && rec.hasValue("locationid")) {

                            name = rec.getTextOrDefault("locationname", "").toUpperCase() + "," + rec.getTextOrDefault("locationid", "");
                        } else if (rec.hasValue("location")) {


                            // A session with location text but locationid "0" goes to the "not
                            // defined" group.
                            if (rec.hasValue("locationid") && rec.getTextOrDefault("locationid", "1").equalsIgnoreCase("0")) {

                                name = LocalizationUtil.getStringFromDb("session_label_location_not_defined");
                            } else {
                                name = rec.getText("location").toUpperCase();
                            }

                        } else {
                            name = LocalizationUtil.getStringFromDb("session_label_location_not_defined");
                        }
                    }


                } else {
                    name = rec.getTextOrDefault("date", "00/00/0000");
                }

                if (groups.containsKey(name)) {
                    groups.get(name).add(rec);
                } else {
                    List<DataRecord> newList = new ArrayList<>();
                    newList.add(rec);
                    groups.put(name, newList);
                }
            } else if (mode == AgendaFragment2.FilterType.Alpha) {
                name = rec.getText("name");

                // Rows without a name are left out of the alphabetic list.
                if (name == null || name.trim().isEmpty()) {
                    continue;
                }

                String firstChar = name.substring(0, 1).toUpperCase();

                // On a single character this matches digits only, so "2nd Panel" goes under "#".
                if (firstChar.matches(".*\\d+.*")) {
                    firstChar = "#";
                }

                if (groups.containsKey(firstChar)) {
                    groups.get(firstChar).add(rec);
                } else {
                    List<DataRecord> newList = new ArrayList<>();
                    newList.add(rec);
                    groups.put(firstChar, newList);
                    AlphaSection section = new AlphaSection(i, firstChar, false);
                    alphaSections.add(section);
                }
            } else {
                name = "";
                if (loaderId == 100030) {
                    name = LocalizationUtil.getStringFromDb("agenda_label_popular_sessions");
                }
                if (groups.containsKey(name)) {
                    groups.get(name).add(rec);
                } else {
                    List<DataRecord> newList = new ArrayList<>();
                    newList.add(rec);
                    groups.put(name, newList);
                }
            }
        }

        if (mode == AgendaFragment2.FilterType.TimeLine) {
            // locations sorted by name, the undefined location last
            TreeMap<String, List<DataRecord>> map = new TreeMap<String, List<DataRecord>>(groups);
            groups.clear();
            String mLocalizedDoesNotHaveLocationLabel = LocalizationUtil.getStringFromDb("session_label_location_not_defined");

            for (String key : map.keySet()) {
                if (key != null && !key.equals(mLocalizedDoesNotHaveLocationLabel)) {
                    groups.put(key, map.get(key));
                }
            }

            if (map.containsKey(mLocalizedDoesNotHaveLocationLabel)) {
                groups.put(mLocalizedDoesNotHaveLocationLabel, map.get(mLocalizedDoesNotHaveLocationLabel));
            }

        }
        return groups;
    }

    /**
     * Flattens the groups into a header item followed by its session items, in group order. In Day
     * mode before the first jump, it also finds nowPosition: the item just before the first
     * session that is running or still to come, otherwise the first session starting today. For
     * [header 0, session 1] with session 1 running, nowPosition is 0, the header.
     */
    private List<AgendaItem> buildListItems(HashMap<String, List<DataRecord>> groupedData) {
        boolean saveNowPosition = AgendaFragment2.FilterType.Day == mode && !scrolledToNow;
        long NOW;
        SimpleDateFormat simpleDateFormat = null;
        SimpleDateFormat curerntTimeFormat = null;

        Date currentTimeForOnlyDate = null;
        if (saveNowPosition) {
            nowPosition = -1;
            NOW = System.currentTimeMillis();
            // Full "yyyy-MM-dd HH:mm:ss" stamps are parsed in the default timezone; rows whose
            // stamps cannot be parsed are skipped with a printed stack trace.
            curerntTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                currentTimeForOnlyDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
            } catch (ParseException e) {
                currentTimeForOnlyDate = new Date();
            }
        } else {
            NOW = -1;
        }

        int LAST_DAY = -1;
        List<AgendaItem> items = new ArrayList<>();

        for (String key : groupedData.keySet()) {
            TextAgendaItem textItem = new TextAgendaItem();
            textItem.setText(key);

            items.add(textItem);

            for (DataRecord rec : groupedData.get(key)) {
                SessionAgendaItem sessionItem = new SessionAgendaItem();
                sessionItem.setSession(rec);
                items.add(sessionItem);

                // Once nowPosition is found, or outside Day mode, the remaining rows are only
                // appended.
                if (!saveNowPosition || -1 != nowPosition) {
                    continue;
                }

                try {
                    long start = curerntTimeFormat.parse(rec.getTextOrDefault("startdate", "0000-00-00 00:00:00")).getTime();
                    long end = curerntTimeFormat.parse(rec.getTextOrDefault("enddate", "0000-00-00 00:00:00")).getTime();
                    // Both times must be after the epoch, and a session counts if NOW lies
                    // strictly inside it or it starts later. With rows in start order, the first
                    // hit is the running or next session.
                    if (0 < start && 0 < end && (start < NOW && NOW < end || NOW < start)) {
                        // running or next session
                        if (1 < items.size()) {
                            nowPosition = items.size() - 2;
                        }
                    } else { // save TODAY's

                        // LAST_DAY is set only once, to the index of the first session dated
                        // today.
                        if (-1 == LAST_DAY && 0 == currentTimeForOnlyDate.compareTo(simpleDateFormat.parse(rec.getTextOrDefault("startdate", "0000-00-00 00:00:00")))) {
                            LAST_DAY = items.size() - 1;

                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saveNowPosition && -1 == nowPosition && -1 != LAST_DAY) {
            // last day as today
            nowPosition = LAST_DAY;
        }

        return items;
    }

    // Removes the session from the local my agenda table; another session may be stored instead
    @Override
    public void onItemChanged(Object before, Object after) {

        // The replacement session, if any, is stored first through onItemRemoved, which also calls
        // onCancel. Then the old session's myagenda rows are deleted, and onCancel runs again in
        // finally whatever happens.
        DataRecord anotherSession = (DataRecord) after;
        DataRecord session = (DataRecord) before;

        String sessionID = session.getText("id");

        ContentValues values = new ContentValues();
        values.put("sessionid", session.getText("id"));
        values.put("eventid", eventId);

        Analytics.EventTracker.track("removepersprog", "session", session.getText("id"));
        if (anotherSession != null) {
            anotherSession.values.put("ismyagenda", "1");
            onItemRemoved(anotherSession);
        }

        try {
            DatabaseHelper.deleteRows("myagenda", "sessionid", sessionID);

            if (callback != null) {
                // Location and Track views get onEnabledChanged(false); other modes get
                // onVisibilityChanged(false).
                if (mode == AgendaFragment2.FilterType.Location || mode == AgendaFragment2.FilterType.Track) {
                    callback.onEnabledChanged(false);
                } else {
                    callback.onVisibilityChanged(false);
                }
            }

        } catch (Exception e) {
            AppConfig.DebugLog.log("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        } finally {
            onCancel();
        }

    }

    /**
     * Results live in listItems, timelineGroups and the views built from them, and nothing is
     * cleared when a loader resets.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Object> loader) {
    }
}
