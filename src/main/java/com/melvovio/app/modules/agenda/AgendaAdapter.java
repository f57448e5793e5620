/*
 * Renders an event agenda as a flat list where view type 0 is a date or text header and view type
 * 1 is a session or meeting row, and lets the user add or remove sessions from a personal agenda
 * with a star button. The constructor loads localized labels, event colors, track colors and
 * time-zone data once through init(); setData and onSelectionChanged later replace the list and
 * trigger a rebind. A star tap goes through onClick, which checks agenda settings, connectivity,
 * login and time-slot overlaps. It then either edits the record's "ismyagenda" flag and reports to
 * the AgendaActionListener, or first asks for confirmation in a dialog. Sticky-header and
 * fast-scroll text come from the interface methods at the end, which read the same item list.
 */
package com.melvovio.app.modules.agenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;

import app.viewids.ViewIds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RecyclerViewFastScroller.BubbleTextProvider,
        View.OnClickListener,
        TopicSelectionListener,
        StickyHeaderDecoration.HeaderProvider {

    /**
     * Shared list that drives every callback; each entry's getType() picks the view type and its
     * position is what the holders and ItemTag refer to. It is replaced wholesale, never edited in
     * place, by setData and onSelectionChanged.
     */
    private List<AgendaItem> items = new ArrayList<>();
    /**
     * Current grouping of the list. Track grouping makes updateTrackColor look up a per-track
     * color and makes onBindViewHolder move the matching track color to the first circle.
     */
    private AgendaFragment2.FilterType groupType;

    /**
     * Assigned in onAttachedToRecyclerView and used only as the anchor view for Snackbars in
     * onClick, so it is null until the adapter is attached.
     */
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Describes the active filter; updateTrackColor reads its "filtername" and "filterid" keys.
     */
    private DataRecord filterParams;
    private AgendaActionListener actions;
    /**
     * Color string built as "#" plus the hex of an ARGB int (for example "#ff336699").
     * onBindViewHolder parses it for the side line and compares it with each session's track
     * colors.
     */
    private String trackColor;
    private boolean readOnly;
    /**
     * Compared with AgendaManager.chatType and AgendaManager.checkinType. A match hides the star
     * and changes what tapping a row does.
     */
    private String originMode;
    /**
     * True when DateUtils2 reports the device and event time zones differ; only then is
     * timeZoneLabel loaded and appended to row times.
     */
    private boolean showTimeZone;
    private String timeZoneLabel;
    /**
     * Whatever EmailSettings.resolveLanguage returns for the event; it is passed as the last
     * argument to every TimeFormatter call in this adapter.
     */
    private String eventTimeZone;

    private String meetingLabel;
    private String removeLabel;
    private String addLabel;
    private String fullLabel;
    private String closedLabel;
    private String registrationRequiredLabel;
    private String registeredLabel;
    /**
     * Maps track id to the track's color text for the current event, filled by loadTrackColors
     * before updateTrackColor reads it.
     */
    private HashMap<String, String> trackColors;
    private final FragmentActivity activity;

    /**
     * Event-configured color ints, read once in loadColors. Premium colors style premium rows,
     * textColor styles ordinary text, navbarColor tints meeting rows, imageOverlayColor tints
     * filled stars and meeting icons, and buttonBgColor colors header text.
     */
    private int premiumTextColor;
    private int premiumBgColor;
    private int textColor;
    private int navbarColor;
    private int imageOverlayColor;
    private int buttonBgColor;

    /**
     * init() runs before originMode is assigned; none of the loaders it calls read originMode, so
     * the order has no effect on the loaded state.
     */
    public AgendaAdapter(List<AgendaItem> items, FragmentActivity activity, AgendaActionListener actions, AgendaFragment2.FilterType groupType, DataRecord filterParams, boolean flag, boolean readOnly, String origin) {
        this.items = items;
        this.activity = activity;
        this.context = activity;
        this.filterParams = filterParams;
        this.actions = actions;
        this.groupType = groupType;
        this.readOnly = readOnly;
        init();
        this.originMode = origin;
    }
    @SuppressLint("SimpleDateFormat")
    private void loadTimeZone(){
        // timeZoneLabel is only set here when zones differ, so it stays null otherwise.
        // onBindViewHolder reads it only when showTimeZone is true.
        showTimeZone = !DateUtils2.isSameTimeZone(EventManager.getInstance().getEventId());
        if (showTimeZone) {
            timeZoneLabel = DateUtils2.getTimeZoneDisplayName(EventManager.getInstance().getEventId());
        }
    }

    private void loadLabels() {
        meetingLabel = LocalizationUtil.getStringFromDb("meeting_label_meeting");
        String myAgendaLabel = LocalizationUtil.getStringFromDb("agenda_title_myagenda");
        // The add and remove labels are localized format strings with the "my agenda" title
        // substituted. updateStarDescription uses them as the star's accessibility description.
        removeLabel = String.format(LocalizationUtil.getStringFromDb("persprog_label_remove_android"), myAgendaLabel);
        addLabel = String.format(LocalizationUtil.getStringFromDb("persprog_label_add_android"), myAgendaLabel);
        fullLabel = LocalizationUtil.getStringFromDb("session_label_full");
        closedLabel = LocalizationUtil.getStringFromDb("session_label_closed");
        registrationRequiredLabel = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
        registeredLabel = LocalizationUtil.getStringFromDb("session_label_registered");
    }

    /**
     * Chooses the side-line color. Outside Track grouping it is always the sideline resource
     * color. In Track grouping, a filter named exactly " No Track" (leading space, case ignored)
     * gets the sideline color. Otherwise the track's own color from trackColors is used; if that
     * is missing or blank, the color is grey when the name equals the localized "track not
     * defined" text, and black otherwise.
     */
    private void updateTrackColor() {
        if (groupType == AgendaFragment2.FilterType.Track) {
            if (filterParams.getTextOrDefault("filtername", "").equalsIgnoreCase(" No Track")) {
                // Integer.toHexString on an opaque color such as 0xFF112233 gives "ff112233", so
                // the result is "#ff112233", an #AARRGGBB string that Color.parseColor accepts.
                trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.sideline_color));
            } else {
                // The value comes straight from the tracks table, so its format is whatever the
                // table stores. If it is not a color string Color.parseColor can read, parsing it
                // during binding throws and is caught there.
                String indexTrack = trackColors.get(filterParams.getText("filterid"));
                if (!StringUtil.isNullOrBlank(indexTrack)) {
                    trackColor = indexTrack;
                } else {
                    if (filterParams.getTextOrDefault("filtername", "").equalsIgnoreCase(LocalizationUtil.getStringFromDb("session_action_track_not_defined"))) {
                        trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.grey));
                    } else {
                        trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.black));
                    }
                }
            }
        } else {
            trackColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.sideline_color));
        }
        String myagendaLabel = LocalizationUtil.getStringFromDb("agenda_title_myagenda");
    }

    /**
     * Used when no logged-in session record with an id exists; it only tells the listener
     * onLoaded.
     */
    private void refreshActions() {
        actions.onLoaded();
    }

    private void loadEventTimeZone() {
        // Needs a Context and the current event id; the result is kept for all later time and date
        // formatting.
        eventTimeZone = EmailSettings.resolveLanguage(context, EventManager.getInstance().getEventId());
        HashMap<String, String> langmap = new HashMap<>();
    }

    private void loadColors() {
        // All six values come from the event configuration through LocalizationUtil.getEventInt
        // and are read only here, so later configuration changes need a new adapter.
        premiumBgColor = LocalizationUtil.getEventInt("premiumCellBgColor");
        premiumTextColor = LocalizationUtil.getEventInt("premiumCellTextColor");
        textColor = LocalizationUtil.getEventInt("textcolor");
        navbarColor = LocalizationUtil.getEventInt("navbarColor");
        imageOverlayColor = LocalizationUtil.getEventInt("actionImageOverlayColor");
        buttonBgColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
    }

    /**
     * loadTrackColors must run before updateTrackColor, which reads the trackColors map; in the
     * reverse order that map would still be null when a Track filter is active.
     */
    private void init() {
        loadLabels();
        loadColors();
        loadTrackColors();
        updateTrackColor();
        loadTimeZone();
        loadEventTimeZone();
    }

    private void loadTrackColors() {
        trackColors = new HashMap<>();
        // Every track row of the current event is loaded; if two rows share an id, the later row's
        // color overwrites the earlier one.
        List<DataRecord> tracks = DatabaseHelper.queryRows("tracks", "eventid", EventManager.getInstance().getEventId());
        for (DataRecord track : tracks) {
            trackColors.put(track.getText("id"), track.getText("color"));
        }
    }

    @Override
    public void onClick(View view) {
        // Only the star button registers this adapter as its click listener (see
        // onBindViewHolder), so the single case covers every click that reaches here.
        switch (view.getId()) {
            case ViewIds.image_view_star_my_agenda:
                // The ItemTag was attached to this same star when the row was bound, so the record
                // and position belong to the row as last bound.
                ItemTag tag = (ItemTag) view.getTag();
                int position = tag.getPosition();
                DataRecord item = tag.getItem();

                // A missing start or end time defaults to "0", which stops the toggle with only a
                // log line and no message to the user.
                String startTime = item.getTextOrDefault("starttime", "0");
                String endTime = item.getTextOrDefault("endtime", "0");

                if ("0".equals(startTime) || "0".equals(endTime)) {
                    AppConfig.DebugLog.log("AgendaAdapter", "Start or End Time unavailable");
                    return;
                }
                // Both ":" and "h" separators are normalized to "h" before splitting, so "09:30"
                // and "09h30" both give startHour "30". A time with neither separator has no
                // second part, and the [1] index throws.
                startTime = startTime.replace(":", "h");
                String startHour = startTime.split("h")[1];
                endTime = endTime.replace(":", "h");
                boolean isMyAgenda = item.getTextOrDefault("ismyagenda", "0").equalsIgnoreCase("1");
                String date = item.getText("date");
                String endHour = endTime.split("h")[1];
                // The formatted slots feed the overlap checks below, where hasSessions and
                // getSessions look for agenda sessions in the same date and slot.
                String startSlot = AgendaManager.formatTime(startTime, startHour);
                String endSlot = AgendaManager.formatTime(endTime, endHour);
                boolean isFull = item.getTextOrDefault("isfull", "0").equalsIgnoreCase("1");

                // Two modes follow. When the agenda is stored locally, changes need no network or
                // login. Otherwise the device must be online and a user session must exist.
                if (AgendaSettings.getForCurrentEvent().isStoreLocally()) {
                    if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                    } else if (!isMyAgenda) {

                        // When parallel sessions are not allowed and the slot already holds agenda
                        // sessions, the user is asked to drop those first. The tapped item is
                        // handed on as the new session, and the flag is not set here.
                        if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed() && AgendaSettings.getForCurrentEvent().hasSessions(date, startSlot, endSlot)) {

                            List<DataRecord> sessions = AgendaSettings.getForCurrentEvent().getSessions(date, startSlot, endSlot);
                            confirmToggleSession(position, sessions, true, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), item);
                            return;
                        }
                        // A full session cannot be added; the Snackbar shows the same localized
                        // "full" text used for the row label.
                        if (isFull) {
                            Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb("session_label_full"), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // Local add path: the record is marked in place and then reported through
                        // the listener's onItemRemoved callback. notifyItemChanged rebinds the row
                        // so the star shows the new state.
                        item.values.put("ismyagenda", "1");
                        actions.onItemRemoved(item);
                        notifyItemChanged(position);
                    } else {
                        // Removal always asks for confirmation; the single record is wrapped in a
                        // list because confirmToggleSessions works on lists.
                        List<DataRecord> sessions = new ArrayList<>();
                        sessions.add(item);
                        confirmToggleSessions(position, sessions, true, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"));
                    }

                } else {
                    // Server mode needs connectivity before any settings check, so an offline tap
                    // only shows the no-internet Snackbar.
                    if (DeviceUtils.isOnline(context)) {
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else {
                            // A current session record with a non-null "id" is required. Without
                            // one, the tap only calls refreshActions, which triggers
                            // actions.onLoaded.
                            if (SessionStore.getCurrentSession(context) != null && SessionStore.getCurrentSession(context).getText("id") != null) {
                                if (!isMyAgenda) {

                                    if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed() && AgendaSettings.getForCurrentEvent().hasSessions(date, startSlot, endSlot)) {

                                        List<DataRecord> sessions = AgendaSettings.getForCurrentEvent().getSessions(date, startSlot, endSlot);
                                        confirmToggleSession(position, sessions, false, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), item);
                                        return;
                                    }
                                    if (isFull) {
                                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb("session_label_full"), Snackbar.LENGTH_LONG).show();
                                        return;
                                    }
                                    // onBeforeChange is called before the record is changed, so
                                    // the listener sees the state from before the add.
                                    actions.onBeforeChange();
                                    item.values.put("ismyagenda", "1");
                                    actions.onItemAdded(item);
                                    notifyItemChanged(position);
                                } else {
                                    // In the remove path onBeforeChange fires before the dialog
                                    // opens. If the user then declines, the listener receives
                                    // onCancel from the dialog.
                                    actions.onBeforeChange();
                                    List<DataRecord> sessions = new ArrayList<>();
                                    sessions.add(item);
                                    confirmToggleSessions(position, sessions, false, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"));
                                }
                            } else {
                                refreshActions();

                            }
                        }
                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        // AgendaItem.getType() returns the view type directly; onCreateViewHolder maps 0 to a
        // header layout and 1 to a session layout.
        return items.get(position).getType();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onClick has a view for Snackbar.make.
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        View currentView;

        // Only types 0 and 1 are mapped; any other type leaves the holder null.
        switch (viewType) {
            case 0:
                currentView = inflater.inflate(R.layout.agenda_recycle_header_layout, parent, false);
                holder = new HeaderViewHolder(currentView);
                break;
            case 1:
                currentView = inflater.inflate(R.layout.agenda_recycle_view, parent, false);
                holder = new SessionViewHolder(currentView);
                break;
        }

        return holder;
    }

    @Override
    public int getHeaderType(int position) {
        // Walks back from position to index 1 and returns the first header index found. Index 0 is
        // never tested, so 0 is returned when nothing earlier matches. Example: types [0,1,1,0,1]
        // give 3 for position 4 and 0 for position 2.
        int headerPosition = 0;
        for (int i = position; i > 0; i--) {
            if (isHeader(i))
                return i;
        }
        return headerPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Recomputes trackColor because the group type or filter may have changed; labels, colors and
     * time-zone data are not reloaded. The full notifyDataSetChanged rebinds every visible row.
     */
    public void setData(List<AgendaItem> data, AgendaFragment2.FilterType type, DataRecord filterParams, boolean readOnly) {
        this.items = data;
        this.groupType = type;
        this.filterParams = filterParams;
        updateTrackColor();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Every binding step is inside this try, so an exception such as a bad cast or unparsable
        // color is logged and the row keeps whatever state it had reached.
        try {
            // A session row counts as last when it ends the list or is followed by a header or a
            // null entry. Headers are never last. The flag only changes the row and side-line
            // heights further down.
            boolean isLastItem = items.get(position) instanceof SessionAgendaItem;
            if (isLastItem) {
                if (items.size() == position + 1) {
                    isLastItem = true;
                } else {
                    AgendaItem nextItem = items.get(position + 1);
                    if (nextItem == null || nextItem instanceof TextAgendaItem) {
                        isLastItem = true;
                    } else {
                        isLastItem = false;
                    }
                }
            }
            // The switch uses the holder's view type, which matches the item type at this position
            // because both come from getItemViewType.
            switch (holder.getItemViewType()) {
                case 1:
                    SessionAgendaItem sessionItem = (SessionAgendaItem) items.get(position);
                    SessionViewHolder sessionViewHolder = (SessionViewHolder) holder;
                    final DataRecord session = sessionItem.getSession();
                    // A non-null "meetingstatus" marks a meeting. Meetings get a label prefix, a
                    // tinted background, no star and no tags, and open the detail screen
                    // differently.
                    if (session.getText("meetingstatus") != null) {
                        sessionViewHolder.nameText.setText(meetingLabel + ": " + session.getText("name"));
                    } else {
                        sessionViewHolder.nameText.setText(session.getText("name"));
                    }
                    // Captures the record and the current position for the star; onClick relies on
                    // both.
                    ItemTag tag = new ItemTag(session, position);
                    if (session.getText("meetingstatus") == null) {
                        // Alpha is reset because holders are recycled between rows.
                        sessionViewHolder.sessionContainer.setAlpha(1);
                        // A non-null "premium" value switches text, icons and background to the
                        // premium colors and shows the "extraline" text when present. Ordinary
                        // rows always hide the extra line.
                        if (session.getText("premium") != null) {
                            sessionViewHolder.sessionContainer.setBackgroundColor(premiumBgColor);
                            sessionViewHolder.nameText.setTextColor(premiumTextColor);
                            sessionViewHolder.dateTimeText.setTextColor(premiumTextColor);
                            sessionViewHolder.locationText.setTextColor(premiumTextColor);
                            sessionViewHolder.speakersText.setTextColor(premiumTextColor);
                            sessionViewHolder.speakerIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_inline_speaker1, premiumTextColor));
                            sessionViewHolder.locationIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_location_agenda1, premiumTextColor));
                            if (session.getText("extraline") != null) {
                                sessionViewHolder.extraLineText.setVisibility(View.VISIBLE);
                                sessionViewHolder.extraLineText.setText(session.getText("extraline"));
                                sessionViewHolder.extraLineText.setTextColor(premiumTextColor);
                            } else {
                                sessionViewHolder.extraLineText.setVisibility(View.GONE);
                            }
                        } else {
                            sessionViewHolder.extraLineText.setVisibility(View.GONE);
                            sessionViewHolder.sessionContainer.setBackgroundColor(Color.WHITE);
                            sessionViewHolder.nameText.setTextColor(textColor);
                            sessionViewHolder.extraLineText.setTextColor(textColor);
                            sessionViewHolder.dateTimeText.setTextColor(textColor);
                            sessionViewHolder.locationText.setTextColor(textColor);
                            sessionViewHolder.speakersText.setTextColor(textColor);
                            sessionViewHolder.speakerIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_inline_speaker, textColor));
                            sessionViewHolder.locationIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_location_agenda, textColor));
                        }
                    } else {
                        sessionViewHolder.extraLineText.setVisibility(View.GONE);
                        // Drops the two alpha hex digits and prefixes "1A". For example
                        // navbarColor 0xFF2255AA becomes "ff2255aa", then "2255aa", then
                        // "#1A2255aa", the same hue at alpha 26 of 255, about 10 percent. This
                        // relies on the hex string having all eight digits.
                        String alpher = Integer.toHexString(navbarColor).substring(2);
                        sessionViewHolder.sessionContainer.setBackgroundColor(Color.parseColor("#1A" + alpher));
                        sessionViewHolder.nameText.setTextColor(navbarColor);
                        sessionViewHolder.extraLineText.setTextColor(textColor);
                        sessionViewHolder.dateTimeText.setTextColor(textColor);
                        sessionViewHolder.locationText.setTextColor(textColor);
                        sessionViewHolder.speakersText.setTextColor(textColor);
                        sessionViewHolder.speakerIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_inline_speaker2, textColor));
                        sessionViewHolder.locationIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_location_agenda2, textColor));
                    }

                    // Date and Time
                    String starttime = session.getTextOrDefault("starttime", "");
                    // Normalizes "09h30" to "09:30" so the value matches the "HH:mm" pattern given
                    // to TimeFormatter.
                    starttime = starttime.replace("h", ":");
                    String endtime = session.getTextOrDefault("endtime", "");
                    endtime = endtime.replace("h", ":");

                    String timeFormat = "HH:mm";
                    String reformatStartTime = TimeFormatter.reformatDateWithPattern(context, starttime, timeFormat, eventTimeZone);
                    String dateAndTime = reformatStartTime + " - ";
                    String reformatEndTime = TimeFormatter.reformatDateWithPattern(context, endtime, timeFormat, eventTimeZone);
                    dateAndTime += reformatEndTime;
                    // The zone label is appended only when the event zone differs from the device
                    // zone.
                    if (showTimeZone) {
                        dateAndTime += " " + timeZoneLabel;
                    }
                    sessionViewHolder.dateTimeText.setText(dateAndTime);

                    // location
                    if (session.getTextOrDefault("meeting", "0").equals("0")) {
                        if (session.hasValue("locationname")) {
                            sessionViewHolder.showLocation(session.getText("locationname"));
                        } else {
                            sessionViewHolder.hideLocation();
                        }
                    } else {
                        if (session.hasValue("location")) {
                            sessionViewHolder.showLocation(session.getText("location"));
                        } else {
                            sessionViewHolder.hideLocation();
                        }
                    }

                    // speakers
                    if (session.getText("speakernames") != null) {
                        sessionViewHolder.speakerContainer.setVisibility(View.VISIBLE);
                        sessionViewHolder.speakersText.setText(session.getText("speakernames"));
                    } else {
                        sessionViewHolder.speakerContainer.setVisibility(View.GONE);
                    }

                    // Star
                    if (session.getText("meetingstatus") == null) {
                        sessionViewHolder.starButton.setVisibility(View.VISIBLE);
                        if (session.getText("premium") == null || !session.getTextOrDefault("ismyagenda", "0").equalsIgnoreCase("1")) {
                            if (session.getText("premium") != null && session.getTextOrDefault("ismyagenda", "0").equalsIgnoreCase("0")) {
                                sessionViewHolder.starButton.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_star_agenda1, ContextCompat.getColor(activity, R.color.dark_grey)));
                            } else if (session.getText("premium") == null && session.getTextOrDefault("ismyagenda", "0").equalsIgnoreCase("1")) {
                                sessionViewHolder.starButton.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_star_agenda_filled, imageOverlayColor));
                            } else if (session.getText("premium") == null && session.getTextOrDefault("ismyagenda", "0").equalsIgnoreCase("0")) {
                                sessionViewHolder.starButton.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_star_agenda, ContextCompat.getColor(activity, R.color.dark_grey)));
                            } else {
                                sessionViewHolder.starButton.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_star_agenda, ContextCompat.getColor(activity, R.color.dark_grey)));
                            }
                        } else {
                            sessionViewHolder.starButton.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_star_agenda_filled1, premiumTextColor));

                        }
                    } else {
                        sessionViewHolder.starButton.setVisibility(View.GONE);
                    }
                    // Tag
                    if (session.getText("meetingstatus") == null) {
                        sessionViewHolder.tagContainer.setVisibility(View.VISIBLE);
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            sessionViewHolder.starButton.setVisibility(View.GONE);
                        } else {
                            sessionViewHolder.starButton.setVisibility(View.VISIBLE);
                        }

                        // This repeats the read-only check and adds the chat and check-in origins,
                        // overriding the visibility just set above.
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()
                                || AgendaManager.chatType.equalsIgnoreCase(originMode)
                                || AgendaManager.checkinType.equalsIgnoreCase(originMode)) {
                            sessionViewHolder.starButton.setVisibility(View.GONE);
                        } else {
                            sessionViewHolder.starButton.setVisibility(View.VISIBLE);
                        }

                        // Tags appear only when the session has "registrationrequired" "1" and
                        // registration is enabled for the event; otherwise the tag row is hidden
                        // and the star keeps its earlier visibility.
                        if (!session.getTextOrDefault("registrationrequired", "0").equalsIgnoreCase("1") || !AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled()) {
                            sessionViewHolder.tagContainer.setVisibility(View.GONE);
                        } else if (!AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            sessionViewHolder.tagContainer.setVisibility(View.VISIBLE);

                            boolean isFull = session.getTextOrDefault("isfull", "0").equalsIgnoreCase("1");
                            boolean isClosed = session.getTextOrDefault("isclosed", "0").equalsIgnoreCase("1");
                            boolean isMyAgenda = session.getTextOrDefault("ismyagenda", "0").equalsIgnoreCase("1");
                            // Labels are cleared first because a recycled holder may still hold
                            // the previous row's labels.
                            sessionViewHolder.tagContainer.removeAllViews();
                            // Label rules: a full session shows "full", plus "registered" when it
                            // is in the agenda. A closed session shows "closed". An open session
                            // already in the agenda shows "registered". Any other open session
                            // shows "registration required".
                            if (isFull) {
                                sessionViewHolder.tagContainer.addView(new RoundedLabelView(activity, fullLabel, sessionViewHolder.fullColor, sessionViewHolder.fullColor, true));
                                if (isMyAgenda) {
                                    sessionViewHolder.tagContainer.addView(new RoundedLabelView(activity, registeredLabel, sessionViewHolder.registeredColor, sessionViewHolder.registeredColor, true));
                                }
                            } else {
                                if (isClosed) {
                                    sessionViewHolder.tagContainer.addView(new RoundedLabelView(activity, closedLabel, sessionViewHolder.closedColor, sessionViewHolder.closedColor, true));
                                } else {
                                    if (isMyAgenda) {
                                        sessionViewHolder.starButton.setVisibility(View.GONE);
                                        sessionViewHolder.tagContainer.addView(new RoundedLabelView(activity, registeredLabel, sessionViewHolder.registeredColor, sessionViewHolder.registeredColor, true));
                                    } else {
                                        if (isClosed || isFull || isMyAgenda) {
                                            sessionViewHolder.tagContainer.setVisibility(View.GONE);
                                            sessionViewHolder.starButton.setVisibility(View.GONE);
                                        } else {
                                            // This branch is reached when the session is open, not
                                            // full and not in the agenda.
                                            sessionViewHolder.tagContainer.setVisibility(View.VISIBLE);
                                            sessionViewHolder.starButton.setVisibility(View.GONE);
                                            sessionViewHolder.tagContainer.addView(new RoundedLabelView(activity, registrationRequiredLabel, sessionViewHolder.registrationColor, sessionViewHolder.registrationColor, true));
                                        }
                                    }
                                }
                            }
                            // In every registration-tag case the star ends up hidden, so such
                            // sessions cannot be toggled from this list.
                            sessionViewHolder.starButton.setVisibility(View.GONE);
                        } else {
                            sessionViewHolder.tagContainer.setVisibility(View.GONE);
                        }
                    } else {
                        // Meetings show neither tags nor star.
                        sessionViewHolder.tagContainer.setVisibility(View.GONE);
                        sessionViewHolder.starButton.setVisibility(View.GONE);
                    }
                    // Click action
                    if (session.getText("meetingstatus") == null) {
                        // The listener captures the final session record, so each click uses the
                        // record bound to this row at the time of binding.
                        sessionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In chat origin the tap returns a result instead of navigating:
                                // the intent carries a "path" built as "path:launcherId:<sessions
                                // launcher id>/detailId:<session id>" and the session name as
                                // "messagebody", then the activity finishes with RESULT_OK.
                                if (AgendaManager.chatType.equalsIgnoreCase(originMode)) {
                                    Intent i = new Intent();
                                    i.putExtra("path", "path:" + "launcherId:" + LauncherModules.getLauncherIdByModuleType(LauncherModules.moduleTypeIds.get(LauncherModules.SESSIONS), EventManager.getInstance().getEventId()) + "/" + "detailId:" + session.getText("id"));
                                    i.putExtra("messagebody", session.getText("name"));
                                    activity.setResult(Activity.RESULT_OK, i);
                                    activity.finish();
                                } else if (AgendaManager.checkinType.equalsIgnoreCase(originMode)) {
                                    // In check-in origin the tap opens the check-in screen for
                                    // this session, passing parent type "session", the session id
                                    // and the event id.
                                    Intent i = new Intent();
                                    i.putExtra("parenttype", "session");
                                    i.putExtra("parentid", session.getText("id"));
                                    i.putExtra("eventid", EventManager.getInstance().getEventId());
                                    Navigator.openActivity(activity, i, Navigator.checkinClassName, session.getText("name"));
                                } else {
                                    // In the default case the tap opens the session detail screen;
                                    // the "myagenda" extra passes the raw flag text, which may be
                                    // null.
                                    Intent intent = new Intent();
                                    intent.putExtra("id", session.getText("id"));
                                    intent.putExtra("isFromAgenda", true);
                                    intent.putExtra("myagenda", session.getText("ismyagenda"));
                                    intent.putExtra("isModuleAgenda", true);
                                    Navigator.openWithType(activity, intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, false);
                                }
                            }
                        });
                    } else {
                        // Meetings always open the detail screen with the meeting flag, whatever
                        // the origin.
                        sessionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.putExtra("id", session.getText("id"));
                                intent.putExtra("isFromAgendaMeeting", true);
                                Navigator.openWithType(activity, intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, false);
                            }
                        });
                    }
                    // Click Listener
                    sessionViewHolder.starButton.setOnClickListener(this);
                    // onClick reads this tag back from the view, so the listener and the tag must
                    // be set on the same view.
                    sessionViewHolder.starButton.setTag(tag);
                    // Keeps the accessibility description in step with the agenda flag shown by
                    // the star.
                    updateStarDescription(sessionViewHolder.starButton, session);

                    //TRACK COLOR SIDELINE
                    sessionViewHolder.sessionContainer.measure(0, 0);
                    int topRightHeight = sessionViewHolder.sessionContainer.getMeasuredHeight();
                    // Every row in this adapter gets the same side-line color, which depends on
                    // the filter and not on the session.
                    sessionViewHolder.sideLine.setBackgroundColor(Color.parseColor(trackColor));
                    String[] trackColors = null;
                    // "trackscolor" is a comma-separated list, for example "#ff0000, #00ff00".
                    // Entries are trimmed only when compared or parsed.
                    String trackColorsResult = session.getText("trackscolor");

                    if (trackColorsResult != null) {
                        trackColors = trackColorsResult.split(",");
                    }
                    // A LinkedList copy is needed because the list from Arrays.asList has a fixed
                    // size, and the reordering below removes and inserts items.
                    List<String> trackColorsList = new LinkedList<>();
                    if (trackColors != null && trackColors.length > 0) {
                        trackColorsList = new LinkedList<>(Arrays.asList(trackColors));
                    }

                    // Move the selected track's color to the front
                    int indexTrack = 0;

                    // indexTrack counts the entries before the first one equal to trackColor
                    // (trimmed, case ignored). Example: trackColor "#ff336699" and list
                    // ["#ff0000", " #FF336699"] give 1, so the second entry moves to the front.
                    // With no match the count equals the list size.
                    if (groupType == AgendaFragment2.FilterType.Track) {
                        if (trackColorsList.size() > 0) {
                            for (String color : trackColorsList) {
                                if (!color.trim().equalsIgnoreCase(trackColor)) {
                                    indexTrack++;
                                } else {
                                    break;
                                }
                            }
                        }

                        if (trackColorsList.size() >= (indexTrack - 1)) {
                            if (indexTrack == 0) {
                                indexTrack = 0;
                            } else if (indexTrack > 0) {
                                // With no match the index equals the size, and it is reduced by
                                // one so the last color moves to the front. For three unmatched
                                // colors the index goes from 3 to 2.
                                if (trackColorsList.size() == indexTrack) {
                                    indexTrack = indexTrack - 1;
                                }
                            }
                            // An empty list is skipped, because get(0) would throw.
                            if (trackColorsList.size() > 0) {
                                String toChange = trackColorsList.get(indexTrack);
                                trackColorsList.remove(indexTrack);
                                trackColorsList.add(0, toChange);
                            }
                        }
                    }

                    // Track color circles
                    if (trackColorsList.size() > 0) {
                        int blackDefault = ContextCompat.getColor(activity, R.color.black);
                        if (trackColorsList.size() >= 5) {
                            // five or more
                            sessionViewHolder.circleDrawable1.setColor(StringUtil.isNullOrBlank(trackColorsList.get(0)) ? blackDefault : Color.parseColor(trackColorsList.get(0).trim()));
                            sessionViewHolder.circleDrawable2.setColor(StringUtil.isNullOrBlank(trackColorsList.get(1)) ? blackDefault : Color.parseColor(trackColorsList.get(1).trim()));
                            sessionViewHolder.circleDrawable3.setColor(StringUtil.isNullOrBlank(trackColorsList.get(2)) ? blackDefault : Color.parseColor(trackColorsList.get(2).trim()));
                            sessionViewHolder.circleDrawable4.setColor(StringUtil.isNullOrBlank(trackColorsList.get(3)) ? blackDefault : Color.parseColor(trackColorsList.get(3).trim()));
                            sessionViewHolder.circleDrawable5.setColor(StringUtil.isNullOrBlank(trackColorsList.get(4)) ? blackDefault : Color.parseColor(trackColorsList.get(4).trim()));
                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor4.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor5.setVisibility(View.VISIBLE);
                        } else if (trackColorsList.size() == 4) {
                            // Four track color
                            sessionViewHolder.circleDrawable1.setColor(StringUtil.isNullOrBlank(trackColorsList.get(0)) ? blackDefault : Color.parseColor(trackColorsList.get(0).trim()));
                            sessionViewHolder.circleDrawable2.setColor(StringUtil.isNullOrBlank(trackColorsList.get(1)) ? blackDefault : Color.parseColor(trackColorsList.get(1).trim()));
                            sessionViewHolder.circleDrawable3.setColor(StringUtil.isNullOrBlank(trackColorsList.get(2)) ? blackDefault : Color.parseColor(trackColorsList.get(2).trim()));
                            sessionViewHolder.circleDrawable4.setColor(StringUtil.isNullOrBlank(trackColorsList.get(3)) ? blackDefault : Color.parseColor(trackColorsList.get(3).trim()));
                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor4.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);
                        } else if (trackColorsList.size() == 3) {
                            // Three track color
                            sessionViewHolder.circleDrawable1.setColor(StringUtil.isNullOrBlank(trackColorsList.get(0)) ? blackDefault : Color.parseColor(trackColorsList.get(0).trim()));
                            sessionViewHolder.circleDrawable2.setColor(StringUtil.isNullOrBlank(trackColorsList.get(1)) ? blackDefault : Color.parseColor(trackColorsList.get(1).trim()));
                            sessionViewHolder.circleDrawable3.setColor(StringUtil.isNullOrBlank(trackColorsList.get(2)) ? blackDefault : Color.parseColor(trackColorsList.get(2).trim()));
                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);
                        } else if (trackColorsList.size() == 2) {
                            // Two track color
                            sessionViewHolder.circleDrawable1.setColor(StringUtil.isNullOrBlank(trackColorsList.get(0)) ? blackDefault : Color.parseColor(trackColorsList.get(0).trim()));
                            sessionViewHolder.circleDrawable2.setColor(StringUtil.isNullOrBlank(trackColorsList.get(1)) ? blackDefault : Color.parseColor(trackColorsList.get(1).trim()));
                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor3.setVisibility(View.GONE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);
                        } else if (trackColorsList.size() == 1) {
                            // One track color
                            sessionViewHolder.circleDrawable1.setColor(StringUtil.isNullOrBlank(trackColorsList.get(0)) ? blackDefault : Color.parseColor(trackColorsList.get(0).trim()));
                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.GONE);
                            sessionViewHolder.trackColor3.setVisibility(View.GONE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                            sessionViewHolder.trackColor5.setVisibility(View.GONE);
                        } else {
                            sessionViewHolder.circleDrawable1.setColor(ContextCompat.getColor(activity, R.color.dark_grey));
                            sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                            sessionViewHolder.trackColor2.setVisibility(View.GONE);
                            sessionViewHolder.trackColor3.setVisibility(View.GONE);
                            sessionViewHolder.trackColor4.setVisibility(View.GONE);
                        }
                    } else {
                        sessionViewHolder.circleDrawable1.setColor(ContextCompat.getColor(activity, R.color.dark_grey));
                        sessionViewHolder.trackColor1.setVisibility(View.VISIBLE);
                        sessionViewHolder.trackColor2.setVisibility(View.GONE);
                        sessionViewHolder.trackColor3.setVisibility(View.GONE);
                        sessionViewHolder.trackColor4.setVisibility(View.GONE);
                        sessionViewHolder.trackColor5.setVisibility(View.GONE);
                    }

                    // The first circle's border layer is set to white on every bind.
                    LayerDrawable ld = (LayerDrawable) sessionViewHolder.trackColor1.getDrawable();
                    GradientDrawable gdMeeting = (GradientDrawable) ld.findDrawableByLayerId(R.id.track_border_circle);
                    gdMeeting.setColor(ContextCompat.getColor(activity, R.color.white));

                    // The circle column is measured like the text container, and the taller of the
                    // two becomes the row height.
                    sessionViewHolder.circleContainer.measure(0, 0);
                    int bottomRightHeight = sessionViewHolder.circleContainer.getMeasuredHeight();
                    int totalHeight = topRightHeight > bottomRightHeight ? topRightHeight : bottomRightHeight;
                    // LayoutParams heights are in pixels. Rows that are not last get 5 extra
                    // pixels on the container and 25 on the side line, so the line runs past the
                    // row's bottom edge. The last row of a group stops flush.
                    if (isLastItem) {
                        sessionViewHolder.sessionContainer.getLayoutParams().height = totalHeight;
                        sessionViewHolder.sideLine.getLayoutParams().height = totalHeight;
                    } else {
                        sessionViewHolder.sessionContainer.getLayoutParams().height = totalHeight + 5;
                        sessionViewHolder.sideLine.getLayoutParams().height = totalHeight + 25;
                    }
                    sessionViewHolder.sideLine.requestLayout();

                    // meeting
                    if (session.getText("meetingstatus") != null) {
                        sessionViewHolder.meetingIcon.setVisibility(View.VISIBLE);
                        sessionViewHolder.meetingIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, R.drawable.icon_timeline_meeting, imageOverlayColor));
                        sessionViewHolder.circleContainer.setVisibility(View.GONE);
                        sessionViewHolder.meetingIcon.measure(0, 0);
                        int mettingIconHeight = sessionViewHolder.meetingIcon.getMeasuredHeight();
                        int totalMeetingHeight = topRightHeight > mettingIconHeight ? topRightHeight : mettingIconHeight;
                        if (isLastItem) {
                            sessionViewHolder.sessionContainer.getLayoutParams().height = totalMeetingHeight;
                            sessionViewHolder.sideLine.getLayoutParams().height = totalHeight;
                        } else {
                            sessionViewHolder.sessionContainer.getLayoutParams().height = totalMeetingHeight + 5;
                            sessionViewHolder.sideLine.getLayoutParams().height = totalMeetingHeight + 10;
                        }
                        // This replaces the track-colored background set earlier in this bind. A
                        // recycled holder reused for an ordinary session gets its color back from
                        // the setBackgroundColor call above.
                        sessionViewHolder.sideLine.setBackground(ViewUtils.loadIconDrawable(1724697804));
                        sessionViewHolder.sideLine.requestLayout();
                    } else {
                        // Undoes the meeting layout for recycled holders.
                        sessionViewHolder.meetingIcon.setVisibility(View.GONE);
                        sessionViewHolder.circleContainer.setVisibility(View.VISIBLE);
                    }
                    break;
                case 0:
                    TextAgendaItem item = (TextAgendaItem) items.get(position);
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    // Text containing "/" is treated as a dd/MM/yyyy date. "00/00/0000" shows an
                    // empty header. A parse failure falls back to the current date, so the header
                    // then shows today.
                    if (item.getText().contains("/")) {
                        if (item.getText().equals("00/00/0000"))
                            headerViewHolder.setHeaderText("");
                        else {
                            Date date;
                            try {
                                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(item.getText());
                            } catch (ParseException e) {
                                date = new Date();
                                e.printStackTrace();
                            }
                            // The date is formatted with the same eventTimeZone value used for
                            // session times. A blank result leaves the TextView's earlier text in
                            // place.
                            String customStartDate = TimeFormatter.formatDateWithPattern(activity, date, eventTimeZone);
                            if (!StringUtil.isNullOrBlank(customStartDate)) {
                                headerViewHolder.setHeaderText(customStartDate.toUpperCase());
                            }
                        }
                    } else {
                        // Non-date headers are shown upper-cased as given.
                        if (item.getText() != null) {
                            headerViewHolder.setHeaderText(item.getText().toUpperCase());
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            AppConfig.DebugLog.log("Agenda Adapter", "Error code  agenda List " + ex);
        }
    }

    /**
     * Any flag other than "1", including a missing one, gets the "add" description.
     */
    private void updateStarDescription(ImageView starButton, DataRecord session) {
        if (session.getTextOrDefault("ismyagenda", "0").equalsIgnoreCase("1")) {
            starButton.setContentDescription(removeLabel);
        } else {
            starButton.setContentDescription(addLabel);
        }
    }

    @Override
    public void onSelectionChanged(List<AgendaItem> items, boolean sort) {
        // The list is swapped at once, but the refresh is posted to the Looper of the calling
        // thread, so it runs after the current message finishes. A Handler created on a thread
        // without a Looper throws.
        this.items = items;
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Caches the views of one session row. Each track ImageView holds a LayerDrawable whose
     * "track_circle" layer is the GradientDrawable recolored during binding.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView extraLineText;
        private TextView dateTimeText;
        private TextView locationText;
        private TextView speakersText;
        private ImageView speakerIcon;
        private ImageView locationIcon;

        private ImageView starButton;

        private ImageView trackColor1;
        private ImageView trackColor2;
        private ImageView trackColor3;
        private ImageView trackColor4;
        private ImageView trackColor5;

        private LinearLayout sessionContainer;
        private RelativeLayout locationContainer;
        private RelativeLayout speakerContainer;
        private LinearLayout tagContainer;
        private LinearLayout circleContainer;
        private ImageView meetingIcon;

        private View sideLine;

        private GradientDrawable circleDrawable1;
        private GradientDrawable circleDrawable2;
        private GradientDrawable circleDrawable3;
        private GradientDrawable circleDrawable4;
        private GradientDrawable circleDrawable5;

        /**
         * Fixed RGB colors for the registration labels; full and closed share the same value.
         */
        int fullColor = Color.rgb(231, 76, 60);
        int closedColor = Color.rgb(231, 76, 60);
        int registrationColor = Color.rgb(243, 156, 18);
        int registeredColor = Color.rgb(46, 204, 113);

        public SessionViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.tv_session_name);
            extraLineText = (TextView) itemView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeText = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
            locationText = (TextView) itemView.findViewById(R.id.tv_session_location);
            speakersText = (TextView) itemView.findViewById(R.id.tv_session_speakers);
            speakerIcon = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
            locationIcon = (ImageView) itemView.findViewById(R.id.iv_session_location);
            starButton = (ImageView) itemView.findViewById(R.id.image_view_star_my_agenda);
            trackColor1 = (ImageView) itemView.findViewById(R.id.track_color1);
            trackColor2 = (ImageView) itemView.findViewById(R.id.track_color2);
            trackColor3 = (ImageView) itemView.findViewById(R.id.track_color3);
            trackColor4 = (ImageView) itemView.findViewById(R.id.track_color4);
            trackColor5 = (ImageView) itemView.findViewById(R.id.track_color5);

            sessionContainer = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
            locationContainer = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
            speakerContainer = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
            circleContainer = (LinearLayout) itemView.findViewById(R.id.linear_circle);
            meetingIcon = (ImageView) itemView.findViewById(R.id.meeting_image);
            sideLine = itemView.findViewById(R.id.side_line);

            ViewUtils.applyFont(nameText);
            // textColor is read from the enclosing adapter, which init() has already filled by the
            // time any holder is created.
            ViewUtils.setTextViewColor(R.id.tv_session_name, textColor, itemView);
            ViewUtils.applyFont(extraLineText);
            ViewUtils.setTextViewColor(R.id.tv_session_premium_extra_line, textColor, itemView);
            ViewUtils.applyFont(dateTimeText);
            ViewUtils.setTextViewColor(R.id.tv_session_date_and_time, textColor, itemView);
            ViewUtils.applyFont(locationText);
            ViewUtils.setTextViewColor(R.id.tv_session_location, textColor, itemView);
            ViewUtils.applyFont(speakersText);
            ViewUtils.setTextViewColor(R.id.tv_session_speakers, textColor, itemView);

            // The casts require each track image to be a LayerDrawable with a GradientDrawable
            // layer named track_circle; otherwise construction throws ClassCastException.
            LayerDrawable ld1 = (LayerDrawable) trackColor1.getDrawable();
            LayerDrawable ld2 = (LayerDrawable) trackColor2.getDrawable();
            LayerDrawable ld3 = (LayerDrawable) trackColor3.getDrawable();
            LayerDrawable ld4 = (LayerDrawable) trackColor4.getDrawable();
            LayerDrawable ld5 = (LayerDrawable) trackColor5.getDrawable();

            circleDrawable1 = (GradientDrawable) ld1.findDrawableByLayerId(R.id.track_circle);
            circleDrawable2 = (GradientDrawable) ld2.findDrawableByLayerId(R.id.track_circle);
            circleDrawable3 = (GradientDrawable) ld3.findDrawableByLayerId(R.id.track_circle);
            circleDrawable4 = (GradientDrawable) ld4.findDrawableByLayerId(R.id.track_circle);
            circleDrawable5 = (GradientDrawable) ld5.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Hides the whole location block, icon included, not just the text.
         */
        public void hideLocation() {
            locationContainer.setVisibility(View.GONE);
        }

        public void showLocation(String location) {
            locationContainer.setVisibility(View.VISIBLE);
            locationText.setText(location);

        }
    }

    /**
     * Header rows use the event's button background color for their text, set once when the holder
     * is created.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
            ViewUtils.applyFont(headerText);
            ViewUtils.setTextViewColor(R.id.header_text, buttonBgColor, itemView);
        }
        public void setHeaderText(String headerText) {
            this.headerText.setText(headerText);
        }
    }

    /**
     * Pairs a session record with the adapter position it was bound at. onClick uses the position
     * for notifyItemChanged and for the confirmation dialogs.
     */
    class ItemTag {
        private DataRecord item;
        private int position;

        public ItemTag(DataRecord item, int position) {
            this.item = item;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public DataRecord getItem() {
            return item;
        }
    }

    @Override
    public void bindHeader(View headerView, int position) {
        // The cast requires position to point at a header item, as returned by getHeaderType. When
        // no header precedes, that method returns 0, so item 0 must then be a header.
        TextAgendaItem item = (TextAgendaItem) items.get(position);
        TextView headerText = (TextView) headerView.findViewById(R.id.header_text);
        ViewUtils.applyFont(headerText);
        ViewUtils.setTextViewColor(R.id.header_text, buttonBgColor, headerView);

        // Same date logic as the header case of onBindViewHolder, applied to the sticky header
        // view the decoration supplies.
        if (item.getText().contains("/")) {
            if (item.getText().equals("00/00/0000"))
                headerText.setText("");
            else {
                Date date;
                try {
                    date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(item.getText());
                } catch (ParseException e) {
                    date = new Date();
                    e.printStackTrace();
                }
                String customStartDate = TimeFormatter.formatDateWithPattern(activity, date, eventTimeZone);
                if (!StringUtil.isNullOrBlank(customStartDate)) {
                    headerText.setText(customStartDate.toUpperCase());
                }
            }
        } else {
            if (item.getText() != null) {
                headerText.setText(item.getText().toUpperCase());
            }
        }
    }

    @Override
    public boolean isHeader(int itemPosition) {

        // A header is any item whose type is 0.
        return getItemViewType(itemPosition) == 0;
    }

    /**
     * On Yes, the "ismyagenda" flag is cleared on each record and reported to onItemChanged when
     * newItem is true (local storage) or onItemUpdated when false (server mode). Each record also
     * triggers a rebind of the tapped position and a dialog dismiss. On No, the dialog closes and
     * the listener gets onCancel.
     */
    private void confirmToggleSessions(final int position, final List<DataRecord> items, final boolean newItem, String msg) {
        final boolean[] removeItem = new boolean[1];
        InfoDialog.PositiveClickListener onPositiveButtonClicked = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog infoDialog) {
                for (DataRecord item : items) {
                    item.values.put("ismyagenda", "0");
                    if (newItem) {
                        actions.onItemChanged(item, null);
                    } else {
                        actions.onItemUpdated(item, null);
                    }
                    notifyItemChanged(position);
                    infoDialog.dismiss();
                }
            }
        };

        InfoDialog.NegativeClickListener onNegativeButton = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View view, InfoDialog infoDialog) {
                if (infoDialog != null) {
                    infoDialog.dismiss();
                    removeItem[0] = false;
                    actions.onCancel();
                }
            }
        };
        DialogHelper.showConfirmDialog(activity, false, msg, "", LocalizationUtil.getStringFromDb("general_alert_button_yes"),
                LocalizationUtil.getStringFromDb("general_alert_button_no"), onPositiveButtonClicked, onNegativeButton);
    }

    /**
     * Used for slot conflicts: on Yes each conflicting session's flag is cleared and reported
     * together with newSession, so the listener can add it. The new session's flag is not set
     * here. No negative listener is given, so declining sends nothing to the listener.
     */
    private void confirmToggleSession(final int position, final List<DataRecord> items, final boolean newItem, String msg, final DataRecord newSession) {
        InfoDialog.PositiveClickListener onPositiveButtonClicked = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog infoDialog) {
                for (DataRecord item : items) {
                    item.values.put("ismyagenda", "0");
                    if (newItem) {
                        actions.onItemChanged(item, newSession);
                    } else {
                        actions.onItemUpdated(item, newSession);
                    }
                    // The rebind targets the tapped row's position, not the positions of the
                    // conflicting sessions that were cleared.
                    notifyItemChanged(position);
                    infoDialog.dismiss();
                }
                notifyItemChanged(position);
            }
        };

        DialogHelper.showConfirmDialog(activity, false, msg, "", LocalizationUtil.getStringFromDb("general_alert_button_yes"),
                LocalizationUtil.getStringFromDb("general_alert_button_no"), onPositiveButtonClicked, null);
    }

    @Override
    public String getHeaderText(int position) {
        String headerName;
        // Positions outside the list give null. A session gives its name, a header gives its text,
        // and any other item type gives an empty string.
        if ((position >= 0 && position < items.size())) {
            AgendaItem item = items.get(position);
            if (item != null && items.size() >= 1) {
                if (item instanceof SessionAgendaItem) {
                    DataRecord session2 = ((SessionAgendaItem) item).getSession();
                    headerName = session2.getText("name");
                } else if (item instanceof TextAgendaItem) {
                    TextAgendaItem item2 = (TextAgendaItem) item;
                    headerName = item2.getText();
                } else {
                    headerName = "";
                }
                return headerName;
            }
        }
        return null;
    }

    @Override
    public int getHeaderLayoutRes(int i) {
        // Every sticky header uses one layout, whatever the position.
        return R.layout.agenda_recycle_header_layout_sticky;
    }
}
