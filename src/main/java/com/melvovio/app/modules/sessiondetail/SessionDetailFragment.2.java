package com.melvovio.app.modules.sessiondetail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.modules.voting.VotingLoader;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.ConfbagHandler;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationTargets;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.Cell;
import com.melvovio.mkusapp300000470.R;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, PollRefreshListener {

    private PollsAdapter pollAdapter;
    private ProgressBar progressBar;

    private boolean displayQuestions;
    private boolean isModuleAgenda;
    private String cachedId;
    private boolean fromAgenda;
    private String cacheKey = AskQuestionStrings.attendeeRole;
    private String pendingStatus;
    private ProgressDialog progressDialog;
    private String allowSessionRatings = "";
    private String allowSessionReviews = "";
    private List<PollObject> pollObjects = new ArrayList<>();

    private RecyclerView recyclerView;
    private int fullColor = Color.rgb(231, 76, 60); // Red
    private int availableColor = Color.rgb(243, 156, 18); // Orange
    private int accentColor = Color.rgb(46, 204, 113); // Green
    View rootView9;
    private volatile String sessionId;
    private ConfbagHandler confbagHandler;
    DataRecord session;
    private boolean needsRefresh;
    private boolean isInAgenda;

    private Cell ratingCell;
    private SessionLoadTask loadTask;
    CounterViewModel counterViewModel;
    LinearLayout sessionListLayout;

    private void showLoadingBar() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE); // Show
            getHostActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void requestAgendaData() {
        if (DeviceUtils.isOnline(getHostActivity())
                && !AgendaSettings.getForCurrentEvent().isStoreLocally()
                && AgendaManager.hasRegistrationRequiredSessions()
                && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled()) {

            // Request the required session data
            List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
            params.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
            params.add(new ParcelableNameValuePair("appid", AppConfig.appId));
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);
            AsyncInputOperations data = new AsyncInputOperations(100032, agendaRequestObject);
            Bundle args = new Bundle();
            args.putParcelable("agendaRequestObject", data);
            if (getHostActivity().getSupportLoaderManager().getLoader(100032) != null) {
                getHostActivity().getSupportLoaderManager().restartLoader(100032, args, this).forceLoad();
            } else {
                getHostActivity().getSupportLoaderManager().initLoader(100032, args, this).forceLoad();
            }
        }
    }

    private List<DataRecord> queryAttendees(String sessionId) {
        return DatabaseHelper.rawQueryAll(String.format(
                "SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id"
                    + " == persprog.attendeeid WHERE persprog.sessionid == %1$s ORDER BY firstname, name", DatabaseUtils.sqlEscapeString(sessionId)));
    }

    public void shareSession() {
        // Produce share text
        String text = session.getText("name");

        // Produce share intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(getHostActivity()));
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // Apply share
        ShareHelper.share(getHostActivity(), text, null, LocalizationUtil.getStringFromDb("session_action_share"));
        Analytics.EventTracker.trackEvent("share", "session", session.getTextOrDefault("id", ""));
    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.accept:
                respondToMeeting(view.getId());
                break;
            case R.id.decline:
                Intent intent = new Intent();
                intent.putExtra("id", session.getText("id"));
                NavigationTargets.navigate(getHostActivity(), intent, NavigationTargets.DECLINE_MEETING, session.getText("name"));
                break;
            case R.id.iv_agenda:
                toggleAgenda();
                break;
            case R.id.view_rating:
            case R.id.view_review:
            case R.id.view_review_agenda:
                openRatingDialog((DataRecord) view.getTag());
                break;
            default:
                break;
        }
    }

    private void finishWithResult(boolean status) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AGENDA_KEY_REFRESH_DATA", status);
        returnIntent.putExtra("AGENDA_KEY_STATUS", isInAgenda);
        getHostActivity().setResult(6989, returnIntent);
        launchActivity(6989, returnIntent);
    }

    private void maybeShowRatingDialog(String status) {
        boolean isReviewHasAnswerEnabled = session.hasValue("allowSessionRating") && session.getText("allowSessionRating").equals("1");
        boolean isRatingHasAnswerEnabled = session.hasValue("allowsessionreview") && session.getText("allowsessionreview").equals("1");
        if ((isReviewHasAnswerEnabled && allowSessionRatings.equals("1") || isRatingHasAnswerEnabled && allowSessionReviews.equals("1"))) {
            fetchStatus(pendingStatus, status);
        }
    }

    public void updatePollList() {
        if (pollAdapter != null) {
            pollObjects = loadPolls();
            pollAdapter.setPolls(pollObjects);
        }
    }


    @Override
    public void releaseResources() {
        super.releaseResources();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (pollAdapter != null) {
            pollAdapter.stopCountdown();
            pollAdapter.stopRefreshTimer();
        }
        pollAdapter = null;

        BroadcastHelper.unregister(getContext(), receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshContent();

        // Recall meeting request
        DataRecord meeting = DatabaseHelper.getFirstRow("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + DatabaseUtils.sqlEscapeString(sessionId) + " AND " +
                "attendeeid", SessionStore.getAttendeeId(getHostActivity()));
        if (meeting.hasValue("sessionid")) {
            rootView9.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView tvAccept = (TextView)rootView9.findViewById(R.id.accept);
            ViewUtils3.setLocalizedText(tvAccept, "inbox_action_accept");
            tvAccept.setOnClickListener(this);

            TextView tvDecline = (TextView)rootView9.findViewById(R.id.decline);
            ViewUtils3.setLocalizedText(tvDecline, "inbox_action_decline");
            tvDecline.setOnClickListener(this);

        } else {
            rootView9.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }
        new ArrayList<>();
        String query = AgendaManager.buildTopLevelSessionsQuery();
        String newQuery = query+" "+ " ORDER BY sessions.startdate ASC"+", "+" sessions.starttime"+", "+"sessions.name COLLATE NOCASE";
        if (newQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
            newQuery = newQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid=" + DatabaseUtils.sqlEscapeString(sessionId));
        }
        List<DataRecord> sessionQuery = fromAgenda ? DatabaseHelper.rawQueryAll(newQuery) : DatabaseHelper.rawQueryAll("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid="+DatabaseUtils.sqlEscapeString(sessionId)+ " ORDER BY "+" starttime"+", "+"name COLLATE NOCASE");
        if (sessionListLayout != null) {
            sessionListLayout.removeAllViews();
            for (DataRecord dr : sessionQuery) {
                if(!fromAgenda){
                    sessionListLayout.addView(createSessionCell(dr));
                } else {
                    View view = getInflater().inflate(R.layout.agenda_recycle_view, null);
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    view.findViewById(R.id.side_line).setVisibility(View.GONE);
                    sessionListLayout.addView(view);
                    AgendaCellHolder holder = new AgendaCellHolder(view);
                    bindAgendaCell(holder, dr);
                }

            }
        }
        if (confbagHandler != null)
            confbagHandler.update();

        if (needsRefresh) {
            if (DeviceUtils.isOnline(getHostActivity())) {
                VotingLoader loader = new VotingLoader(this);
                loader.refresh();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        recyclerView = null;
        rootView9 = null;
        sessionListLayout = null;
        confbagHandler = null;
        progressDialog = null;
        ratingCell = null;
        loadingDialog = null;
    }


    private void setupQuestionAction(boolean isAgendaQnA) {
        if (session.hasValue("allowQandA") && session.getText("allowQandA").equals("1")) {
            // Determine the user's role
            String userId = SessionStore.getCurrentUser(getHostActivity()).getText("id");
            DataRecord registrantObj = DatabaseHelper.getFirstRow("registrant", "id", userId);
            cacheKey = registrantObj.getTextOrDefault("reg_roles", "");
            if (StringUtils.isNullOrBlank(cacheKey)) {
                cacheKey = AskQuestionStrings.attendeeRole;
            } else {
                String[] roles = cacheKey.split(",");
                if (roles != null) {
                    cacheKey = roles[0];
                }
            }
            // A speaker who is not linked to this session is treated as an attendee
            if (cacheKey.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
                userId = SessionStore.getRegistrantId(getHostActivity());
                List<DataRecord> list = DatabaseHelper.rawQueryAll("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON "
                        + "speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + session.getText("id")
                        + " AND speakers.registrantid= " + userId);
                if (list == null || list.isEmpty()) {
                    cacheKey = AskQuestionStrings.attendeeRole;
                }
            }

            DataRecord questionSettings = DatabaseHelper.getFirstRow("questionsettings", "eventid", session.getText("eventid"));
            final boolean anonymous = questionSettings.getTextOrDefault("allowanonymous", "0", false).equalsIgnoreCase("1");

            boolean hasRole = false;
            if(AskQuestionStrings.attendeeRole.equals(cacheKey) ) {
                if (questionSettings.hasValue("displayquestions"))
                    displayQuestions = questionSettings.getText("displayquestions").equalsIgnoreCase("1");
            } else {
                hasRole = true;
            }
            if (!displayQuestions && !hasRole) {
                DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "102");

                View.OnClickListener onAskQuestionClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.EventTracker.trackEvent("askaquestion", "session", sessionId);

                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.getText("eventid"));
                        intent.putExtra("anonymous", anonymous);
                        NavigationTargets.navigate(getHostActivity(), intent, NavigationTargets.ASK_QUESTION, session.getText("name"));
                    }
                };

                if (isAgendaQnA) {
                    ViewUtils.addAgendaActionButton(rootView9, launcher.getText("title"), onAskQuestionClick, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_question_agenda, LocalizationUtil.getColorFromDb("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.getActionBackground());
                } else {
                    ViewUtils.addActionButton(rootView9, launcher.getText("title"), onAskQuestionClick, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_question, LocalizationUtil.getColorFromDb("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.getActionBackground());
                }
            } else {
                View.OnClickListener onAskQuestionClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.EventTracker.trackEvent("askaquestion", "session", sessionId);

                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.getText("eventid"));
                        intent.putExtra("sessionname", session.getText("name"));

                        NavigationTargets.navigate(getHostActivity(), intent, NavigationTargets.SESSION_QUESTIONS, session.getText("name"));
                    }
                };

                if (isAgendaQnA) {
                    ViewUtils.addAgendaActionButton(rootView9, LocalizationUtil.getStringFromDb(AskQuestionStrings.askQuestionTitleKey),
                            onAskQuestionClick, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_question_agenda, LocalizationUtil.getColorFromDb("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.getActionBackground());
                } else {
                    ViewUtils.addActionButton(rootView9, LocalizationUtil.getStringFromDb(AskQuestionStrings.askQuestionTitleKey),
                            onAskQuestionClick, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_question, LocalizationUtil.getColorFromDb("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.getActionBackground());
                }
            }
        }
    }

    public void requestSessionInfo(Object sessionObject) {
        DataRecord session = (DataRecord)sessionObject;
        List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
        params.add(new ParcelableNameValuePair("eventid", this.session.getText("eventid")));
        params.add(new ParcelableNameValuePair("sessionid", session.getText("id")));
        AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);
        AsyncInputOperations data = new AsyncInputOperations(100020, agendaRequestObject);
        Bundle args = new Bundle();
        args.putParcelable("agendaRequestObject", data);
        if (getHostActivity().getSupportLoaderManager().getLoader(100020) != null) {
            getHostActivity().getSupportLoaderManager().restartLoader(100020, args, this).forceLoad();
        } else {
            getHostActivity().getSupportLoaderManager().initLoader(100020, args, this).forceLoad();
        }
    }
}
