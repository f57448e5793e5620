package com.melvovio.app.modules.sessiondetail;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.chat.ChatManager;
import com.melvovio.app.modules.checkin.flow.CheckinHelper;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.ConfbagHandler;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Database;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DocumentLinks;
import com.melvovio.app.utils.EntityFooterHelper;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Logging.DebugLog;
import com.melvovio.app.utils.NavigationTargets;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.HtmlDescriptionView;
import com.melvovio.mkusapp300000470.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Detail screen for one session or meeting. It builds a vertical list of action cells (speakers,
 * website, location, notes, Q&A, rating, calendar, documents, check-in, linked forms, subsessions)
 * from local database rows. When opened from the agenda module, it uses the agenda layout and its
 * highlighted cell style.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        kvnkasjvnaksdsj.wpoiwepowmovnwo.begkelgelgbkewg.begkelgelgbkewg.begkelgelgbkewg_2<Object>, PollRefreshListener {

    private volatile String sessionId;
    DataRecord session;
    private volatile String agendaUrl;
    private boolean fromAgenda;
    private ImageView agendaStar;
    View rootView9;
    private boolean isInAgenda;
    private boolean isModuleAgenda;
    private String agendaIds;
    private String allowSessionRatings = "";
    private String allowSessionReviews = "";
    private String cacheKey = AppConstants.attendeeRole;
    private LinearLayout actionsLayout;
    private ProgressBar progressBar;
    private boolean needsRefresh;
    private List<PollObject> pollObjects = new ArrayList<>();
    private String pendingStatus;
    private boolean checkinDisabled;
    private DataRecord detailData;
    private String cachedId;
    private String pubnubChannel;
    CounterViewModel counterViewModel;
    LinearLayout sessionListLayout;
    private ConfbagHandler confbagHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated content is built only once and kept in rootView9. On later calls the else
        // branch detaches it from the ScrollView it was last wrapped in, because a View can have
        // only one parent and addView below would otherwise throw.
        if (rootView9 == null) {
            sessionId = getArguments().getString("id");
            if (session == null) {
                session = Database.DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                // A session row with meeting = "1" is a meeting, and meetings always use the plain
                // layout, even when the fragment was asked to show the agenda style.
                if (session.getText("meeting", "0").equals("1")) {
                    fromAgenda = false;
                }
            }

            // The counter view model is scoped to this fragment, so it lives as long as the
            // fragment and not the hosting activity.
            counterViewModel = ViewModelProviders.of(this).get(CounterViewModel.class);

            if (fromAgenda) {
                rootView9 = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                agendaStar = rootView9.findViewById(R.id.iv_agenda);
                agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                actionsLayout = rootView9.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView9.findViewById(R.id.pb_loading);
                // Agenda data is requested only when online, and not when this screen belongs to
                // the agenda module itself.
                if (DeviceUtils.isNetworkConnected() && !isModuleAgenda) {
                    requestAgendaData(true, 100034);
                }
            } else
                rootView9 = inflater.inflate(R.layout.sessiondetailrealty, null, false);

            // The top-level sessions query is reused to load this one session with its agenda
            // columns, such as ismyagenda.
            agendaIds = AgendaManager.buildTopLevelSessionsQuery();

            // The top-level filter is swapped for an exact id match, so the query also finds child
            // sessions. For id 42, "(sessions.parentid = 0 OR sessions.parentid IS NULL)" becomes
            // "sessions.id='42'". If the query lacks that exact text, it runs unchanged and the
            // first row it returns is used.
            if (agendaIds.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)"))
                agendaIds = agendaIds.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id='" + sessionId + "'");

            if (fromAgenda) {

                if (!StringUtil.isNullOrBlank(sessionId) && !StringUtil.isNullOrBlank(agendaIds)) {

                    List<DataRecord> listSession = Database.DatabaseHelper.rawQueryAll(agendaIds);
                    if (listSession.size() > 0) {
                        session = listSession.get(0);

                        // Only "0" and "1" change the star state. A null or any other value leaves
                        // isInAgenda as it already was.
                        if (session.getText("ismyagenda") != null) {
                            if (session.getText("ismyagenda").equalsIgnoreCase("0"))
                                isInAgenda = false;
                            else if (session.getText("ismyagenda").equalsIgnoreCase("1")) {
                                isInAgenda = true;

                            }
                        }

                    }
                }

                // In a read-only personal agenda the user can't add or remove sessions, so both
                // the star and the add-to-agenda row are hidden.
                if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                    agendaStar.setVisibility(View.GONE);
                    actionsLayout.setVisibility(View.GONE);
                }

            } else {
                session = Database.DatabaseHelper.getFirstRow("sessions", "id", sessionId);
            }

            // The star icon and its accessibility label must agree. The filled star means "remove
            // from agenda", and the grey empty star means "add".
            if (fromAgenda) {
                agendaUrl = LauncherModules.getModuleUrl("107", EventManager.getInstance().getEventId());
                if (isInAgenda) {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                } else {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                    agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                }
            } else {
                // Outside the agenda, the launcher URL of the session module for the session's own
                // event is used, and it is later handed to the confbag handler.
                agendaUrl = LauncherModules.getLauncherUrl(LauncherModules.SESSION_MODULE,
                        session.getText("eventid"));
            }

            // The tracking path is built from "10", "detail" and the session id.
            Tracker.attach(this, Tracker.buildPath("10", "detail",
                    sessionId));

            // The id from the saved state is used only when the arguments gave no id. The agenda
            // row lookup is then repeated with that id, the same way as above.
            if (savedInstanceState != null && sessionId == null) {
                sessionId = savedInstanceState.getString("id");
                if (fromAgenda) {
                    if (!StringUtil.isNullOrBlank(sessionId)) {

                        agendaIds = AgendaManager.buildTopLevelSessionsQuery();

                        if (agendaIds.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)"))
                            agendaIds = agendaIds.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id='" + sessionId + "'");

                        List<DataRecord> listSession = Database.DatabaseHelper.rawQueryAll(agendaIds);
                        if (listSession.size() > 0) {
                            session = listSession.get(0);

                            if (session.getText("ismyagenda") != null) {
                                if (session.getText("ismyagenda").equalsIgnoreCase("0"))
                                    isInAgenda = false;
                                else if (session.getText("ismyagenda").equalsIgnoreCase("1")) {
                                    isInAgenda = true;

                                }
                            }

                        }
                    }
                } else {
                    session = Database.DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                }

            }

            // An unknown id yields an empty View instead of a crash. By this point rootView9 is
            // already set, so later calls take the reattach branch.
            if (!session.hasValue("id")) {
                DebugLog.log("Session", "Session not found : " + sessionId);
                return new View(getContext());
            }

            // The current user's registrant row supplies the role that is kept in cacheKey.
            DataRecord user = Database.DatabaseHelper.getFirstRow("registrant", "id",
                    Account.SessionStore.getUserId(getActivity()).getText("id"));
            cacheKey = user.getText("reg_roles");

            // Only the first listed role is kept. "speaker,attendee" gives "speaker". With no
            // roles, the attendee role is the default.
            if (cacheKey == null)
                cacheKey = AppConstants.attendeeRole;
            else {
                String[] roles = cacheKey.split(",");
                if (roles != null)
                    cacheKey = roles[0];
            }

            ViewUtils.setLabelOrHide(R.id.name, session.getText("name", ""), rootView9);

            PersonalProgramManager ppm = new PersonalProgramManager(getActivity(), rootView9, PersonalProgramManager.PersonalProgramItemType.session, sessionId, session.getText("eventid"));

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            List<String> imageUrls = new ArrayList<>();
            bindDetails(imageUrls);

            LinearLayout container = (LinearLayout) rootView9.findViewById(R.id.container);
            if (session.hasValue("description")) {
                container.addView(new HtmlDescriptionView(getContext(),
                        session.getValue("description")));
            }

            // Rating and review cells appear only when the event has a launcher of type "106" and
            // the session is not a meeting.
            if (com.melvovio.app.utils.EventLaunchRouter.hasLauncherOfType(EventManager
                    .getInstance().getEventId(), "106") &&
                    session.getText("meeting", "0").equals("0")) {

                DataRecord event = Database.DatabaseHelper.getFirstRow("ratingsnreviewssettings",
                        "eventid", EventManager.getInstance().getEventId());
                // Each setting defaults to "0" (off) when the event has no settings row or the
                // column is empty.
                allowSessionRatings = event.getText("allowsessionratings", "0");
                String allowAnonymousAccess = event.getText("anonymous", "0");
                allowSessionReviews = event.getText("allowsessionreviews", "0");
                boolean showRating = session.hasValue("allowSessionRating") && session.getText("allowSessionRating").equals("1");
                boolean showReviews = session.hasValue("allowsessionreview") && session.getText("allowsessionreview").equals("1");


                // Both the event setting and the session flag must be "1". Ratings take
                // precedence: the review cell is added only when the rating cell is not. Anonymous
                // users see the cell only when the event allows anonymous access.
                if (showRating && allowSessionRatings.equals("1")) {
                    if (Account.SessionStore.isLoggedIn(getContext()) || allowAnonymousAccess.equals("1")) {

                        View ratingDynamicView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                        ViewUtils.addToContainer(rootView9, ratingDynamicView);
                        ViewUtils.applyFonts((ViewGroup) ratingDynamicView);
                        fetchStatus("1", sessionId);
                        // pendingStatus records which kind was fetched: "1" for rating, "2" for
                        // review.
                        pendingStatus = "1";
                    }
                } else if (showReviews && allowSessionReviews.equals("1")) {
                    if (Account.SessionStore.isLoggedIn(getContext()) || allowAnonymousAccess.equals("1")) {
                        View reviewDynamicView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                        ViewUtils.addToContainer(rootView9, reviewDynamicView);
                        ViewUtils.applyFonts((ViewGroup) reviewDynamicView);
                        fetchStatus("2", sessionId);
                        pendingStatus = "2";
                    }
                }
            }

            // needsRefresh can be set before the view exists, so polls requested earlier are
            // loaded once the view is built.
            if (needsRefresh) {
                refreshPolls();
            }


            // Speakers are sorted by last name and then first name, ignoring case, so the joined
            // label reads in a stable order.
            String query2 = "SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == " +
                    "speaker_session.speakerid WHERE speaker_session.sessionid == '" + sessionId +
                    "' ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE";
            final List<DataRecord> speakers = Database.DatabaseHelper.rawQueryAll(query2);
            if (speakers.size() > 0) {

                String speakerNames = "";
                int s = speakers.size();
                // The names are joined with ", " and no trailing separator. Two speakers give "Ann
                // Lee, Bo Kim".
                for (int x = 0; x < s; x++) {
                    speakerNames += StringUtil.joinWithSpace(speakers.get(x).getText("firstname"),
                            speakers.get(x).getText("name"));
                    if (x != s - 1)
                        speakerNames += ", ";
                }

                View.OnClickListener speakerListClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if there is only one speaker, immediately open it.
                        if (speakers.size() == 1) {
                            Intent intent = new Intent();
                            // The speaker id comes from speakerid in the join, not from id.
                            intent.putExtra("id", speakers.get(0).getText("speakerid"));
                            if (fromAgenda)
                                intent.putExtra("isFromAgenda", true);
                            NavigationTargets.openActivity(getActivity(), intent,
                                    NavigationTargets.speakerDetailClassName,
                                    LocalizationUtil.getStringFromDb("speaker_title_detail"));
                        } else {
                            // With several speakers, the list screen takes its title from the
                            // event's launcher of module type "40".
                            String title = Database.DatabaseHelper.getFirstRowArgs("launchers",
                                    "moduletypeid =? AND eventid =?", new String[]{"40",
                                            EventManager.getInstance().getEventId()})
                                    .getText("title");
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.getText("eventid"));
                            if (fromAgenda)
                                intent.putExtra("isFromAgenda", true);
                            NavigationTargets.openActivity(getActivity(), intent,
                                    NavigationTargets.speakerListClassName, title);
                        }
                        EventTracker.logEvent("speakersfromsession", "session", sessionId);
                    }
                };
                LinearLayout sp;
                if (fromAgenda) {
                    sp = ViewUtils.addHighlightedCell(rootView9, speakerNames, speakerListClick,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_speaker_agenda_detail, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                } else {
                    sp = ViewUtils.addClickableCell(rootView9, speakerNames, speakerListClick,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_contact, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                }
                // Action cells are drawn on a transparent background so the container's background
                // shows through.
                sp.setBackgroundDrawable(ViewUtils.transparentDrawable());

                sp.setLayoutParams(labelParams);
                // The content description prefixes the localized speaker label, so screen readers
                // announce what the names are.
                sp.setContentDescription(LocalizationUtil.getStringFromDb(AppConstants.labelSpeaker) + " " + speakerNames);
            }
            if (session.hasValue("url")) {
                View.OnClickListener clic = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.putExtra("url", session.getText("url"));
                        NavigationTargets.openActivity(getActivity(), intent,
                                NavigationTargets.webViewClassName,
                                session.getText("name"));
                        EventTracker.logEvent("website", "session", sessionId, session.getText("url"));
                    }
                };
                LinearLayout sp;
                if (fromAgenda) {
                    sp = ViewUtils.addHighlightedCell(rootView9, LocalizationUtil.getStringFromDb("session_action_website"),
                            clic, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_website, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                } else {
                    sp = ViewUtils.addClickableCell(rootView9, LocalizationUtil.getStringFromDb("session_action_website"),
                            clic, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_website, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                }
                sp.setBackgroundDrawable(ViewUtils.transparentDrawable());
                sp.setLayoutParams(labelParams);
            }

            // Meetings keep their place in "location" and other sessions in "locationname".
            // Outside the agenda, a session without locationname falls back to "location".
            String locationValue = session.getText(session.getText("meeting", "0").equals("1") ? "location" : "locationname");

            String location = locationValue == null && !fromAgenda ? session.getText("location") : locationValue;

            if (location != null) {
                View.OnClickListener clic = null;
                // The cell links to the floor plan only when xpos is set and nonzero. Otherwise
                // clic stays null and the cell shows plain text. A non-numeric xpos makes
                // parseFloat throw.
                if (session.hasValue("xpos") && Float.parseFloat(session.getText("xpos")) != 0) {
                    clic = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("eventid", session.getText("eventid"));
                            intent.putExtra("mapid", session.getText("mapid"));
                            intent.putExtra("sessionid", session.getText("id"));
                            // The location text becomes the floor plan screen's title.
                            NavigationTargets.openActivity(getActivity(), intent,
                                    NavigationTargets.floorPlanClassName,
                                    location);
                            EventTracker.logEvent("showonfloorplan", "session",
                                    sessionId);
                        }
                    };
                }


                LinearLayout labelview;
                if (fromAgenda) {
                    labelview = ViewUtils.addHighlightedCell(rootView9, location, clic,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_floorplan, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                } else {
                    labelview = ViewUtils.addClickableCell(rootView9, location, clic,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_floorplan, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                }
                labelview.setBackgroundDrawable(ViewUtils.transparentDrawable());
                labelview.setContentDescription(LocalizationUtil.getStringFromDb("meetingrequest_label_location") + " " + location);

            }

            // Confbag
            ViewUtils.hideView(R.id.confbag, rootView9);

            // Notes need a signed-in user. Without one, the tap calls onLoaded instead of opening
            // the notes screen.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Account.SessionStore.isLoggedIn()) {
                        Intent intent = new Intent();
                        intent.putExtra("type", "sessions");
                        intent.putExtra("typeid", sessionId);
                        intent.putExtra("eventid", session.getText("eventid"));
                        intent.putExtra("displayTitle", session.getText("name"));
                        NavigationTargets.openActivity(getActivity(), intent,
                                NavigationTargets.notesClassName,
                                session.getText("name", ""));
                        EventTracker.logEvent("notes", "session",
                                sessionId);
                    } else {
                        onLoaded();
                    }
                }
            };

            // The notes cell depends on the hosting module being enabled: "107" in the agenda and
            // "10" elsewhere. Its title always comes from launcher "35".
            if (fromAgenda) {
                if (LauncherModules.isEnabled("107")) {

                    LinearLayout notesSession = ViewUtils.addHighlightedCell(rootView9,
                            LauncherModules.getLauncherTitle("35",
                                    session.getText("eventid")),
                            onClickListener, ViewUtils.tintDrawableMultiply(getActivity(),
                                    R.drawable.icon_notes_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    notesSession.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            } else {
                if (LauncherModules.isEnabled("10")) {

                    LinearLayout notesSession = ViewUtils.addClickableCell(rootView9, LauncherModules.getLauncherTitle("35",
                            session.getText("eventid")), onClickListener,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_notes_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    notesSession.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            }

            // The confbag handler is created only when the session allows it, and it gets the URL
            // that matches the layout in use.
            if (session.getText("allowAddToConfbag", "0").equals("1")) {
                confbagHandler = new ConfbagHandler(this, rootView9,
                        ConfbagHandler.ItemType.session,
                        session.getText("id"),
                        session.getText("eventid"), null);
                if (fromAgenda)
                    confbagHandler.bindAgendaUrl(agendaUrl);
                else
                    confbagHandler.bindUrl(agendaUrl);
            }


            // The personal program button appears only for sessions with no capacity limit ("0" or
            // missing) and only outside the agenda. A non-numeric value makes parseInt throw.
            if (Integer.parseInt(session.getText("maximumcapacity", "0")) == 0) {
                if (!fromAgenda)
                    ppm.createButton();
            }

            if (session.getText("enablesessionchat", "0").equals("1")) {

                // Session chat is offered only for real sessions, never for meetings, even when
                // the chat flag is set.
                if (session.getText("meeting", "0").equals("0")) {

                    // The click handler reads cachedId when tapped, not when built. It does
                    // nothing until a conversation id is known, and it clears the unread badge
                    // before opening the chat.
                    Cell chatCell = ViewUtils.addCellWithIcons(rootView9, "Session Chat", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            if (!TextUtils.isEmpty(cachedId)) {
                                intent.putExtra("id", cachedId);
                                intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                                setUnreadCount(0);
                                NavigationTargets.openActivity(getActivity(), intent,
                                        NavigationTargets.chatClassName,
                                        session.getText("name"));
                            }
                        }
                    },
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_chat_contact_detail, LocalizationUtil.getEventInt("actionImageOverlayColor")),
                            null);

                    // The conversation id and the channel are filled in after the cell exists. The
                    // listener above sees them because it reads the fields when clicked.
                    if (session.hasValue("sessionChatConversationId")) {
                        cachedId = session.getText("sessionChatConversationId", null);
                    }
                    if (session.hasValue("pubnubchannelid")) {
                        pubnubChannel = session.getText("pubnubchannelid", null);
                    }
                    // The unread badge is shown only when a conversation id exists and detailData
                    // holds an unreadcount.
                    if (!TextUtils.isEmpty(cachedId)) {
                        getChatConversation();
                        if (detailData != null && detailData.hasValue("unreadcount")) {
                            setUnreadCount(Integer.parseInt(detailData.getText("unreadcount", "0")));
                            bindBadge(chatCell);
                        }
                    }
                    // Subscribing to the channel lets new messages reach the app while this screen
                    // is open.
                    if (!TextUtils.isEmpty(pubnubChannel)) {
                        ChatManager.subscribeToChannel(getActivity(), pubnubChannel);
                    }
                    chatCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            }

            // countRowsWhere and getFirstRow take a where clause ending in a column name, with the
            // value passed separately. Here that selects the event's launcher whose moduletypeid
            // is "61" (Q&A).
            if (session.getText("meeting", "0").equals("0") && Database.DatabaseHelper.countRowsWhere("launchers",
                    "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                    "61") > 0) {
                // The session must also opt in through allowQandA = "1".
                if (session.hasValue("allowQandA") && session.getText("allowQandA").equals("1")) {

                    final DataRecord qandalauncher = Database.DatabaseHelper.getFirstRow("launchers",
                            "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                            "61");
                    View.OnClickListener qandalocal = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A "native" launcher opens the in-app form and passes a query for
                            // this session's speakers. Any other display type opens the launcher's
                            // web URL.
                            if (qandalauncher.getText("displaytype", "").equals("native")) {

                                Intent intent = new Intent();
                                String query = String.format("SELECT speakers.name FROM speakers INNER " +
                                        "JOIN speaker_session ON speaker_session.speakerid == " +
                                        "speakers.id WHERE speaker_session.sessionid == " +
                                        "'%1$s'", sessionId);

                                intent.putExtra("launcherid", qandalauncher.getText("id"));
                                intent.putExtra("query", query);
                                NavigationTargets.openActivity(getActivity(), intent,
                                        NavigationTargets.launcherFormClassName,
                                        qandalauncher.getText("title"));
                            } else {
                                // The data source parameters are appended with "&", so mobileurl
                                // is expected to already carry a query string.
                                String url = qandalauncher.getText("mobileurl", "") + "&datasource=speaker&datasourceparent=session&datasourceparentid=" + sessionId;

                                IntentUtils.openUrl(SessionDetailFragment.this, url);

                            }

                        }
                    };

                    LinearLayout qnaSession;
                    if (fromAgenda) {
                        qnaSession = ViewUtils.addHighlightedCell(rootView9, qandalauncher.getText("title", ""), qandalocal,
                                ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_question, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    } else {
                        qnaSession = ViewUtils.addClickableCell(rootView9, qandalauncher.getText("title", ""), qandalocal,
                                ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_question, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    }
                    qnaSession.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            }
            // A question launcher of module type "102" adds the question action, styled to match
            // the current layout.
            if (session.getText("meeting", "0").equals("0") && Database.DatabaseHelper.countRowsWhere("launchers",
                    "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                    "102") > 0) {

                setupQuestionAction(fromAgenda);
            }

            if (session.getText("meeting", "0").equals("0") && Database.DatabaseHelper.countRowsWhere("launchers",
                    "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                    "60") > 0) {
                // The rating cell needs both an event launcher of type "60" and allowSessionRating
                // = "1" on the session.
                if (session.hasValue("allowSessionRating") && session.getText("allowSessionRating").equals("1")) {

                    final DataRecord launcher = Database.DatabaseHelper.getFirstRow("launchers",
                            "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                            "60");
                    View.OnClickListener local = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (launcher.getText("displaytype", "").equals("native")) {
                                String query = String.format("SELECT name FROM " +
                                        "sessions WHERE id == '%1$s'", sessionId);
                                Intent intent = new Intent();
                                intent.putExtra("launcherid", launcher.getText("id"));
                                intent.putExtra("query", query);
                                NavigationTargets.openActivity(getActivity(), intent,
                                        NavigationTargets.launcherFormClassName,
                                        launcher.getText("title"));
                            } else {

                                Database.DatabaseHelper.getFirstRowByName("app");
                                // The web rating URL names the rated object, for example
                                // "...&rateobject=session&rateobjectid=42".
                                String url = launcher.getText("mobileurl", "")
                                        + "&rateobject=session&rateobjectid" + "=" + sessionId;

                                IntentUtils.openUrl(SessionDetailFragment.this, url);

                            }
                            EventTracker.logEvent("sessionrating", "session", session.getText("id"));
                        }
                    };
                    LinearLayout sessionrating;
                    if (fromAgenda) {
                        sessionrating = ViewUtils.addHighlightedCell(rootView9, launcher.getText("title", ""), local,
                                ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_rating, LocalizationUtil.getEventInt("actionImageOverlayColor")));

                    } else {
                        sessionrating = ViewUtils.addClickableCell(rootView9, launcher.getText("title", ""), local,
                                ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_rating, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    }
                    sessionrating.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            }
            // The calendar cell is controlled by a resource flag, so builds can turn it off.
            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {

                // The location is copied into a final local so the click handler can capture it.
                final String s = location;
                View.OnClickListener addtocalendarclick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String participants = "";
                        // For meetings, each attendee's first and last name goes on its own line
                        // in the calendar entry's participant text.
                        if (session.getText("meeting", "0").equals("1")) {
                            List<DataRecord> att = queryAttendees(sessionId);
                            for (DataRecord a : att) {
                                participants += a.getText("firstname") + " " + a.getText("name") + "\n";
                            }
                        }
                        SimpleDateFormat inFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                        EventTracker.logEvent("addtocalendar", "session", session.getText("id", ""));

                        IntentUtils.addToCalendar(getActivity(),
                                session.getText("startdate"),
                                session.getText("enddate"),
                                session.getText("name", ""),
                                participants, s, false);
                    }
                };
                LinearLayout addtocalenderSession;
                if (fromAgenda) {
                    addtocalenderSession = ViewUtils.addHighlightedCell(rootView9, LocalizationUtil.getStringFromDb("session_action_add_to_calendar"), addtocalendarclick,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")));

                } else {
                    addtocalenderSession = ViewUtils.addClickableCell(rootView9, LocalizationUtil.getStringFromDb("session_action_add_to_calendar"), addtocalendarclick,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                }
                addtocalenderSession.setBackgroundDrawable(ViewUtils.transparentDrawable());
            }

            // Documents
            ArrayList<DataRecord> documents = Database.DatabaseHelper.queryRows("confbag",
                    "itemtable == 'session' AND tableid", sessionId);

            // Each confbag row linked to this session becomes a document cell labelled with the
            // file name from its link.
            for (final DataRecord d : documents) {
                String name = DocumentLinks.getFileName(d.getText("documentlink"));
                View.OnClickListener onclickList = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EventTracker.logEvent("opendocument", "session", sessionId);
                        // Documents open directly only when both storage permissions are granted.
                        // Otherwise the link is queued under request code 80 and the permission
                        // dialog is shown. The queued entry and the request must use the same code
                        // so the result can be matched.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                        PackageManager.PERMISSION_GRANTED) {
                            IntentUtils.openDocument(getActivity(), d.getText("documentlink"));

                        } else {
                            pendingPermissions.add(new PendingPermission(80, d.getText
                                    ("documentlink")));
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
                        }
                    }
                };
                LinearLayout ll;
                if (fromAgenda) {
                    ll = ViewUtils.addHighlightedCell(rootView9, name, onclickList,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_attachment, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                } else {
                    ll = ViewUtils.addClickableCell(rootView9, name, onclickList,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_attachment, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                }
                ll.setBackgroundDrawable(ViewUtils.transparentDrawable());
                ll.setContentDescription(LocalizationUtil.getStringFromDb("general_label_document") + " " + name);
            }

            // checkinDisabled must be set before the view is built, because it is read only here.
            if (!checkinDisabled) {
                CheckinHelper
                        .addCheckinCell((ViewGroup) rootView9.findViewById(R.id.container), session.getText("eventid"), sessionId, getActivity(), fromAgenda, false, fromAgenda);
            }

            ViewUtils.addMetaValues(this, "session", sessionId, rootView9, fromAgenda);

            EntityFooterHelper.addFooter(this, rootView9, "session",
                    session.getText("id"));

            // Active, non-deleted forms count when they are linked to the session itself, its
            // session group, or any of its tracks. Grouping by destinationitemid lists a form
            // reached through several of these only once.
            String query = "select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject" +
                    ".destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where " +
                    "linkedobject.originitemid = '" + session.getText("id") + "'";

            if (session.hasValue("sessiongroupid"))
                query += " OR linkedobject.originitemid = '" + session.getText("sessiongroupid") + "'";
            query += " OR linkedobject.originitemid IN (select sessiontracks.trackid from " +
                    "sessiontracks where sessiontracks.sessionid = '" + session.getText("id") + "')";
            query += " group by linkedobject.destinationitemid";
            List<DataRecord> linkedItems = Database.DatabaseHelper.rawQueryAll(query);

            if (linkedItems != null && !linkedItems.isEmpty()) {
                EntityFooterHelper.addLinkedItems(this, rootView9, linkedItems, fromAgenda);
            }
            if (fromAgenda) {

                // In the agenda layout, a session image is shown in the header and also opens a
                // gallery.
                if (session.hasValue("imageurl")) {
                    ImageUtil.showImage((ImageView) rootView9.findViewById(R.id.iv_session), session.getText("imageurl"));
                    imageUrls.add(session.getText("imageurl"));
                    String sGalary = "";

                    // The gallery receives a comma-joined list with a trailing comma. One image
                    // "a.jpg" gives "a.jpg,".
                    for (String str : imageUrls) {
                        sGalary += str + ",";
                    }
                    String finalsGalary = sGalary;
                    View.OnClickListener onclickList = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            EventTracker.logEvent("photos", "session", session.getText("id"));

                            Intent i = new Intent(getActivity(), Gallery.class);
                            i.putExtra("local", false);
                            i.putExtra("urls", finalsGalary);
                            i.putExtra("index", 0);
                            getActivity().startActivity(i);
                        }
                    };
                    ViewUtils.addHighlightedCell(rootView9, LocalizationUtil.getStringFromDb("info_action_images"), onclickList,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_camera, LocalizationUtil.getEventInt("actionImageOverlayColor")));

                } else {
                    // Without an image, the detail block and the action row get new margins, and
                    // the empty header area takes the navbar color, so the top doesn't stay blank.
                    CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams
                            .MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
                    lp.setMargins(AgendaManager.dpToPx(20), AgendaManager.dpToPx(40), AgendaManager.dpToPx(20), AgendaManager.dpToPx(20));
                    LinearLayout detaiLLayout = rootView9.findViewById(R.id.ll_detail);
                    detaiLLayout.setLayoutParams(lp);

                    CoordinatorLayout.LayoutParams lpLlActions = (CoordinatorLayout.LayoutParams) actionsLayout.getLayoutParams();
                    lpLlActions.setMargins(AgendaManager.dpToPx(50), AgendaManager.dpToPx(0), AgendaManager.dpToPx(50), AgendaManager.dpToPx(50));

                    View emptyView = rootView9.findViewById(R.id.empty_view);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));
                }
            }

            // Subsessions
            List<DataRecord> subsessions = Database.DatabaseHelper.queryRowsOrdered("sessions", "meeting == " +
                            "'0' AND parentid",
                    sessionId, "starttime, name COLLATE NOCASE");

            // The header and container are added only when subsessions exist, so sessionListLayout
            // stays null otherwise.
            if (subsessions.size() > 0) {
                String for_container = LocalizationUtil.getStringFromDb("session_header_subsessions");

                ViewUtils.addSeparator(for_container, rootView9);
                sessionListLayout = ViewUtils.addContainerLayout(rootView9);
            }

            // Meeting actions
            DataRecord rec = Database.DatabaseHelper.getFirstRow("persprog", "meetingstatus == " +
                    "'awaiting response' AND " +
                    "sessionid == '" + sessionId + "' AND attendeeid", Account.SessionStore
                    .getCurrentUserId(getActivity()));
            // Accept and decline are shown only for such an invitation. This fragment handles both
            // clicks through its onClick.
            if (rec.hasValue("sessionid")) {
                rootView9.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView9.findViewById(R.id.accept).setOnClickListener(this);
                rootView9.findViewById(R.id.decline).setOnClickListener(this);
            }
        } else {
            ((ViewGroup) rootView9.getParent()).removeView(rootView9);
        }

        // A new ScrollView wraps the cached content on every call. This is why the content is
        // detached from its old wrapper first.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(rootView9);
        // In the agenda, the content fills the viewport, and the session is recorded as a recent
        // search.
        if (fromAgenda) {
            scrollView.setFillViewport(true);
            AgendaManager.addRecentSearch(session.getText("id"));
        }
        EventTracker.logEvent("session", sessionId);
        return scrollView;
    }

}
