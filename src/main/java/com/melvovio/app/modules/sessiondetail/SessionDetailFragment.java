package com.melvovio.app.modules.sessiondetail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.uropiwpdzxcmvxn_2;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.ConfbagHandler;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;
import core.data.load.callback.DataLoadCallback;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, DataLoadCallback<Object>, PollRefreshListener {
    private volatile String sessionId;
    private volatile String eventId;
    private String agendaJSON;
    private boolean isModuleAgenda;
    private boolean isInAgenda;
    private boolean isFull;
    private boolean fromAgenda;

    private TextView titleView;
    private TextView subtitleView;
    private int statusColor;
    private int textColor;
    private LinearLayout statusLayout;
    private ProgressBar progressBar;
    private DataRecord detailData;
    private String cachedId;
    LinearLayout contentLayout;
    private ProgressDialog progressDialog;
    private ConfbagHandler confbagHandler;
    private SessionLoadTask sessionLoadTask;
    private RecyclerView recyclerView;

    // Dismisses the loading dialog and restarts the hosting activity
    private Handler finishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            ProgressDialog dialog = loadingDialog;
            if (dialog != null && dialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                // Without an intent there is nothing to relaunch, so the activity is also left
                // running in that case.
                if (intent != null) {
                    activity.finish();
                    startActivity(intent);
                }
            }
            return true;
        }
    });
    /**
     * Expects the message text under the bundle key "registrationErrorMessage". Pressing OK
     * triggers finishHandler, so after a registration error the activity is always restarted.
     */
    private Handler registrationErrorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            InfoDialog.OnButtonClickListener okListener = new InfoDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(View view, InfoDialog dialog) {
                    dialog.dismiss();
                    finishHandler.sendEmptyMessage(0);
                }
            };
            DialogHelper.showInfoDialog(getContext(), false, "",
                    message.getData().getString("registrationErrorMessage"),
                    LocalizationUtil.getStringFromDb("general_alert_button_ok"),
                    okListener);
            return false;
        }
    });
    /**
     * Reloads the conversation row before reading unreadcount, so the badge shows the value stored
     * when the broadcast arrived. A missing unreadcount leaves the badge unchanged.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversation();
            if (detailData != null && detailData.hasValue("unreadcount")) {
                setUnreadCount(Integer.valueOf(Integer.parseInt(detailData.getTextOrDefault("unreadcount", "0"))));
            }
        }
    };
    private boolean needsRefresh;

    DataRecord session;
    private String allowSessionRatings = "";
    private String allowSessionReviews = "";
    private Cell ratingCell;
    View rootView9;


    private boolean checkinDisabled;

    private List<PollObject> pollObjects = new ArrayList<PollObject>();
    private PollsAdapter pollAdapter;
    private ImageView agendaStar;

    /**
     * Status colours as RGB: red (231, 76, 60) for full, orange (243, 156, 18) for available, and
     * green (46, 204, 113) as the accent.
     */
    private int fullColor = Color.rgb(231, 76, 60);
    private int availableColor = Color.rgb(243, 156, 18);
    private int accentColor = Color.rgb(46, 204, 113);

    private String cacheKey = AskQuestionStrings.attendeeRole;
    private String agendaIds;
    private boolean displayQuestions;
    private String pubnubChannel;
    CounterViewModel viewModel;
    private LinearLayout infoContainer;
    private boolean agendaDataRefreshed = false;

    /**
     * Builds a horizontal poll carousel below a 1 dp divider line inside a new container on
     * rootView9. The adapter is attached last, after the layout manager and scroll listener are in
     * place.
     */
    private void buildPollList() {
        pollObjects = loadVisiblePolls();

        recyclerView = new RecyclerView(getActivity());
        ViewGroup.MarginLayoutParams recyclerParams = new RecyclerView.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
        recyclerView.setLayoutParams(recyclerParams);
        // The margins are set on the same params object already assigned to the view, so they
        // still apply once the view is laid out.
        recyclerParams.setMargins(0, 0, 0, 12);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        layoutManager.begkelgelgbkewg(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPadding(8, 0, 8, 0);

        View spacerView = new View(getActivity());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
        spacerParams.setMargins(0, 0, 0, ViewUtils.dpToPx(2));
        spacerView.setLayoutParams(spacerParams);
        spacerView.setBackgroundColor(Color.parseColor("#F4F6F8"));

        final LinearLayout llParent = ViewUtils.addContainerLayout(rootView9);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(12, 6, 12, 6);
        llParent.setLayoutParams(layoutParams);
        llParent.addView(spacerView);
        llParent.addView(recyclerView);

        pollAdapter = new PollsAdapter(pollObjects, SessionDetailFragment.this, getActivity(), "10", true);

        new uropiwpdzxcmvxn_2().begkelgelgbkewg(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int centerPosition = linearLayoutManager.jklpoiuytrewqas();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int centerPosition = linearLayoutManager.jklpoiuytrewqas();

                // Polls are refreshed on every scroll callback, so refreshPolls runs many times
                // during a single swipe.
                pollAdapter.refreshPolls();
            }
        });
        recyclerView.setAdapter(pollAdapter);
    }

    /**
     * The attendee cell is built only for meeting sessions (meeting = "1") that have at least one
     * attendee; otherwise nothing is added.
     */
    private void bindAttendees() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        String id = sessionId;
        final List<DataRecord> result = queryAttendees(id);
        if (session.getTextOrDefault("meeting", "0").equals("1") && result.size() > 0) {
            Drawable d1 = getContext().getResources().getDrawable(R.drawable.meeting_accepted);
            d1.setBounds(0, 0, 48, 48);
            Drawable d2 = getContext().getResources().getDrawable(R.drawable.meeting_declined);
            d2.setBounds(0, 0, 48, 48);
            Drawable d3 = getContext().getResources().getDrawable(R.drawable.meeting_pending);
            d3.setBounds(0, 0, 48, 48);
            int ln = result.size();
            CharSequence txt = "";
            for (int i = 0; i < ln; i++) {
                DataRecord atndee = result.get(i);
                String name = StringUtil.joinWithSpace(atndee.getText("firstname"), atndee.getText("name"));
                // The two leading spaces give each line a first character for the status icon span
                // to replace, while the name keeps a gap after the icon.
                SpannableString ss = new SpannableString("  " + name);
                if (atndee.getText("meetingstatus").equals("confirmed")) {
                    ImageSpan span = new ImageSpan(d1, DynamicDrawableSpan.ALIGN_BOTTOM);
                    ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (atndee.getText("meetingstatus").equals("declined")) {
                    ImageSpan span = new ImageSpan(d2, DynamicDrawableSpan.ALIGN_BOTTOM);
                    ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    ImageSpan span = new ImageSpan(d3, DynamicDrawableSpan.ALIGN_BOTTOM);
                    ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if (txt.equals("")) {
                    txt = ss;
                } else {
                    txt = TextUtils.concat(txt, "\n", ss);
                }
            }
            // An earlier cell is emptied before a new one is added, so repeated calls do not show
            // the attendee list twice.
            if (ratingCell != null) {
                ratingCell.removeAllViews();
            }
            ratingCell = ViewUtils.addSpannedCellWithLines(rootView9, new SpannableString(txt), new View.OnClickListener() {
                public void onClick(View view) {
                    // A single attendee opens that attendee's detail directly. Two or more open a
                    // list filtered by this session and its event.
                    if (result.size() == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("id", result.get(0).getText("id"));
                        Navigator.openActivity(getActivity(), intent, Navigator.attendeesClassName, LocalizationUtil.getStringFromDb("attendee_title_detail"));
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.getText("eventid"));
                        Navigator.openActivity(getActivity(), intent, Navigator.speakersClassName, LocalizationUtil.getStringFromDb("attendee_title_detail"));
                    }
                }
            }, 0, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_contact, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            ratingCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
            ratingCell.setLayoutParams(params);
        }
    }

    /**
     * The conversation id comes from the hosting intent's "id" extra on first use and is cached
     * afterwards. This method always queries again, unlike getOrCreateConversation.
     */
    private DataRecord loadConversation() {
        if (cachedId == null) {
            cachedId = getActivity().getIntent().getStringExtra("id");
        }
        detailData = DatabaseHelper.getFirstRow("conversation", "id", cachedId);
        return detailData;
    }

    /**
     * Returns the cached row when one exists. Otherwise it reads the row by id and, when it has no
     * id value, inserts a session conversation built from the current session and pubnubChannel,
     * then reads it back so the returned record reflects what was stored.
     */
    private DataRecord getOrCreateConversation() {
        if (detailData != null) {
            return detailData;
        }
        if (cachedId == null) {
            cachedId = getActivity().getIntent().getStringExtra("id");
        }
        detailData = DatabaseHelper.getFirstRow("conversation", "id", cachedId);
        if (!detailData.hasValue("id")) {
            ContentValues values = new ContentValues();
            values.put("id", cachedId);
            values.put("pubnubchannelid", pubnubChannel);
            values.put("eventid", session.getText("eventid"));
            values.put("name", session.getText("name"));
            values.put("is_session_conversation", true);
            DatabaseHelper.insertRow("conversation", values);
            detailData = DatabaseHelper.getFirstRow("conversation", "id", cachedId);
        }
        return detailData;
    }


    /**
     * Only polls marked visible = 1 for this session and the current event are returned.
     * String.valueOf turns a null id into the text "null", so the query still runs and simply
     * matches no rows.
     */
    private List<PollObject> loadVisiblePolls() {
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?",
                new String[]{String.valueOf(sessionId), String.valueOf(EventManager.getInstance().getEventId())});
        final List<PollObject> records = new ArrayList<>();
        final List<PollObject> polls = new PollObject().loadFromCursor(cursor);
        // The cursor is closed here because the polls have already been copied out by
        // loadFromCursor.
        cursor.close();
        return polls;
    }

    /**
     * Also clears FLAG_NOT_TOUCHABLE so the window accepts touches again. getActivity must not be
     * null at this point.
     */
    private void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Adds the session to, or removes it from, the personal agenda, either in local storage or on
     * the server depending on AgendaSettings; removals and conflicting adds go through a
     * confirmation dialog first.
     */
    private void toggleAgendaEntry() {
        // The session row is re-read from the database before deciding, so isfull and the time
        // fields reflect the stored state rather than the copy loaded when the view was built.
        session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
        updateSessionState();
        final String date = session.getText("date");
        final String startTime = session.getText("starttime");
        final String endTime = session.getText("endtime");
        // Only the text "1", compared without regard to case, counts as full; a missing or any
        // other value lets the add go ahead.
        boolean full = session.getText("isfull").equalsIgnoreCase("1");

        // local store
        if (AgendaSettings.getInstance().isStoreLocally()) {


            // A read-only personal agenda blocks both adding and removing, which is why this check
            // comes before the isInAgenda test.
            if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                hideLoading();
                Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            }

            // remove from agenda locally
            else if (isInAgenda) {
                List<DataRecord> sessions = new ArrayList<>();
                sessions.add(session);
                confirmAgendaRemoval(sessions, true, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), false, null);
            }

            // add to agenda locally
            else {
                // With parallel sessions disallowed, an existing agenda entry overlapping this
                // date and time range is offered for replacement; the method returns so that
                // neither the full check nor the add runs until the user answers.
                if (!AgendaSettings.getInstance().isParallelSessionsAllowed() &&
                        AgendaSettings.getInstance().hasSessions(date, startTime, endTime)) {

                    // ask if the user wants to replace the session
                    List<DataRecord> sessions = AgendaSettings.getInstance().getSessions(date, startTime, endTime);
                    confirmAgendaChange(sessions, true, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                    return;
                }

                if (full) {
                    Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("session_label_full"), Toast.LENGTH_LONG).show();
                    hideLoading();
                    return;
                }

                // add session
                boolean delete = AgendaSettings.getInstance().hasSessions(date, startTime, endTime);
                addAgendaLocally(session, false);
            }
        }
        // local store disabled
        else {
            // The server path needs connectivity first and then an account with an id; without an
            // account the user is prompted to log in instead of sending a request.
            if (DeviceUtils.isOnline(getActivity())) {

                if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                    hideLoading();
                    Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
                } else if (SessionStore.getAccount(getActivity()) != null && SessionStore.getAccount(getActivity()).getText("id") != null) {
                    // remove from agenda (server)
                    if (isInAgenda) {
                        List<DataRecord> sessions = new ArrayList<>();
                        sessions.add(session);
                        confirmAgendaRemoval(sessions, false, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), false, null);
                    }

                    // add to agenda (server)
                    else {
                        if (!AgendaSettings.getInstance().isParallelSessionsAllowed() &&
                                AgendaSettings.getInstance().hasSessions(date, startTime, endTime)) {

                            // ask if the user wants to replace the session
                            List<DataRecord> sessions = AgendaSettings.getInstance().getSessions(date, startTime, endTime);
                            confirmAgendaChange(sessions, false, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                            return;
                        }

                        if (full) {
                            Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("session_label_full"), Toast.LENGTH_LONG).show();
                            hideLoading();
                        }

                        // add session
                        boolean delete = AgendaSettings.getInstance().hasSessions(date, startTime, endTime);
                        requestSessionInfo(session);
                    }
                } else {
                    promptLogin();
                    hideLoading();
                }
            } else {
                hideLoading();
                Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Toast.LENGTH_LONG).show();
            }
        }

        agendaDataRefreshed = true;
        // Reached after every branch that does not return early, including the read-only, offline
        // and login-prompt branches, so the flag is set and the result is reported even when
        // nothing was added or removed.
        finishWithResult(true);
    }

    @Override
    public boolean canRefresh() {
        // When toggleAgendaEntry has not completed in this fragment's lifetime, the result is
        // reported as false before the base class decides whether a refresh is allowed.
        if (!agendaDataRefreshed) {
            finishWithResult(false);
        }
        return super.canRefresh();
    }

}
