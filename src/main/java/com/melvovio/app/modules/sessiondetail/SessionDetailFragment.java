/*
 * Builds a session or meeting detail screen from local database rows and keeps its agenda and
 * registration state in step with the server. onCreateView builds the view once into rootView9 and
 * appends cells in display order; bindDetails draws the header and register block; onResume
 * refreshes attendees, the meeting bar and subsessions. Agenda changes start at toggleAgendaEntry
 * or a subsession star. They either write the myagenda table or run loaders, and onLoadFinished
 * applies the replies to session, isInAgenda, the star and the labels. SessionLoadTask fetches
 * rating or review data for bindRow, and outcomes reach the host activity as result 6989. onCreate
 * must read the launch arguments before onCreateView runs.
 */
package com.melvovio.app.modules.sessiondetail;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.chat.ChatManager;
import com.melvovio.app.modules.checkin.flow.CheckinHelper;
import com.melvovio.app.modules.meetings.MeetingRequests;
import com.melvovio.app.modules.ratings.RatingReviewManager;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.modules.voting.VotingLoader;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.ConfbagHandler;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DocumentLinks;
import com.melvovio.app.utils.EntityFooterHelper;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.network.AsyncInputLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.HtmlDescriptionView;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Detail screen for one session or meeting. It builds a vertical list of action cells (speakers,
 * website, location, notes, Q&A, rating, calendar, documents, check-in, linked forms, subsessions)
 * from local database rows. When opened from the agenda module, it uses the agenda layout and its
 * highlighted cell style.
 *
 * Session detail screen. It reacts to results from the screens it opens, shows the rating and
 * review rows, and reloads agenda data through a loader.
 *
 * Keeps UI state for one session detail screen; sessionId is volatile because meeting callbacks
 * read it off the click path.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, PollRefreshListener {
    /**
     * Key for almost every query here. It is read from the "id" argument in onCreateView, restored
     * from saved state only when that argument is missing, and saved again in onSaveInstanceState.
     */
    private volatile String sessionId;
    private volatile String eventId;
    private String agendaJSON;
    /**
     * Set from the "isModuleAgenda" argument. When true, onCreateView skips the initial agenda
     * sync it would otherwise start on loader 100034.
     */
    private boolean isModuleAgenda;
    /**
     * Whether this session is in the user's agenda. It is seeded from the "myagenda" argument,
     * then overwritten from the ismyagenda column of the agenda query and by the add, remove and
     * loader handlers. It picks the star icon and is reported as AGENDA_KEY_STATUS.
     */
    private boolean isInAgenda;
    private boolean isFull;
    /**
     * True when the "isFromAgenda" argument is set; onCreateView forces it back to false for
     * meetings. It selects layout_agenda_detail with highlighted cells instead of
     * sessiondetailrealty with clickable cells, and changes many branches below.
     */
    private boolean fromAgenda;

    private TextView titleView;
    private TextView subtitleView;
    private int statusColor = Color.rgb(46, 204, 113);
    private int textColor;
    private LinearLayout statusLayout;
    /**
     * Present only in the agenda layout. When it is null, showLoadingBar only clears the
     * not-touchable window flag and never blocks touches.
     */
    private ProgressBar progressBar;
    /**
     * Conversation row of the session chat, filled by loadConversation or getOrCreateConversation.
     * The badge observer in bindBadge does nothing while it is null.
     */
    private DataRecord detailData;
    /**
     * Conversation id. It comes from the session's sessionChatConversationId when present;
     * otherwise the first conversation load takes it from the host intent's "id" extra.
     */
    private String cachedId;
    LinearLayout contentLayout;
    /**
     * Non-cancelable dialog shown while a meeting reply is sent. Both callbacks of
     * respondToMeeting dismiss it, and onDestroyView clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created only when the session allows adding to the confbag, and updated on every onResume so
     * its state follows changes made on other screens.
     */
    private ConfbagHandler confbagHandler;
    private SessionLoadTask sessionLoadTask;
    /**
     * Horizontal poll carousel built by buildPollList and released in onDestroyView.
     */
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
                // The activity is finished and restarted with its own intent, so the whole screen
                // is rebuilt from the database after a registration change instead of patching
                // views in place.
                Intent intent = activity.getIntent();
                if (intent != null) {
                    activity.finish();
                    startActivity(intent);
                }
            }
            return true;
        }
    });
    /**
     * Passed as the error handler to PersonalProgramManager register and toggleAndRefresh. It
     * shows the text under the "registrationErrorMessage" bundle key, and its OK button still
     * triggers finishHandler, so the activity restarts even after an error.
     */
    private Handler registrationErrorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            InfoDialog.PositiveClickListener okListener = new InfoDialog.PositiveClickListener() {
                @Override
                public void onPositiveClick(View view, InfoDialog dialog) {
                    dialog.dismiss();
                    finishHandler.sendEmptyMessage(0);
                }
            };
            DialogHelper.showInfoDialog(getContext(), false, "",
                    message.getData().getString("registrationErrorMessage"),
                    LocalizationUtil.getStringFromDb("general_alert_button_ok"),
                    okListener);
            // Returning false lets the Handler go on to its own handleMessage after this callback.
            return false;
        }
    });
    /**
     * Registered in onCreate and unregistered in onDestroy. Each broadcast reloads the
     * conversation row and pushes its unreadcount through setUnreadCount, which moves the chat
     * badge by way of the view model.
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
    /**
     * True when the current event has a launcher of module type "105" or "110". It turns on the
     * poll carousel in onCreateView and the VotingLoader refresh in onResume.
     */
    private boolean needsRefresh;

    /**
     * The row shown on screen. Several paths reload it (onCreateView, onCreateOptionsMenu,
     * toggleAgendaEntry and loader replies), and click handlers read it at tap time, so they see
     * the latest copy.
     */
    DataRecord session;
    /**
     * Event-wide switch from ratingsnreviewssettings, stored in onCreateView.
     * maybeShowRatingDialog needs it at "1" together with the session's own flag before it fetches
     * again.
     */
    private String allowSessionRatings = "";
    private String allowSessionReviews = "";
    /**
     * Holds the last attendee cell so bindAttendees can empty it before it adds a new one on each
     * resume or meeting reply.
     */
    private Cell ratingCell;
    /**
     * The inflated detail layout that every cell is appended to. It is built only when null; a
     * later onCreateView reuses it after detaching it from its previous parent.
     */
    View rootView9;


    /**
     * Set from the "isFromAgendaMeeting" argument; when true, no check-in cell is added.
     */
    private boolean checkinDisabled;

    private List<PollObject> pollObjects = new ArrayList<PollObject>();
    private PollsAdapter pollAdapter;
    /**
     * Star image of the agenda layout. onCreateView assigns the same view to starImg, so both
     * names refer to one view.
     */
    private ImageView agendaStar;

    /**
     * Background of the "full" label in agenda mode.
     */
    private int fullColor = Color.rgb(231, 76, 60);
    /**
     * Background of the "registration required" label drawn by showRegistrationRequired.
     */
    private int availableColor = Color.rgb(243, 156, 18);
    /**
     * Background of the "registered" label drawn by showFullState.
     */
    private int accentColor = Color.rgb(46, 204, 113);

    /**
     * The user's first role, taken from the comma list in reg_roles and defaulting to the attendee
     * role. setupQuestionAction recomputes it and uses it to pick the Q&A destination.
     */
    private String cacheKey = AskQuestionStrings.attendeeRole;
    /**
     * The agenda module's top-level sessions query with its parent filter replaced by this
     * session's id, so it returns this session's agenda row including ismyagenda. For example
     * "(sessions.parentid = 0 OR sessions.parentid IS NULL)" becomes "sessions.id='42'". If that
     * text is absent, the query is left unchanged and only its first row is used.
     */
    private String agendaIds;
    private boolean displayQuestions;
    /**
     * Chat channel id copied from the session row. It is subscribed to when present and stored on
     * a newly inserted conversation row.
     */
    private String pubnubChannel;
    CounterViewModel viewModel;
    private LinearLayout infoContainer;
    /**
     * Set once an agenda action has run or a child screen reported one. While it stays false,
     * canRefresh posts a result telling the host no refresh is needed.
     */
    private boolean agendaDataRefreshed = false;
    /**
     * "1" when the rating row was set up, "2" for the review row. openRatingDialog and
     * maybeShowRatingDialog branch on it.
     */
    private String pendingStatus;
    /**
     * The running rating or review fetch. fetchStatus and onDestroy cancel it, so at most one of
     * these tasks is kept.
     */
    private SessionLoadTask loadTask;
    /**
     * Scoped to this fragment; holds the unread chat count that bindBadge observes.
     */
    CounterViewModel counterViewModel;
    /**
     * Holds the subsession rows. onCreateView creates it only when subsessions exist; otherwise it
     * stays null and onResume draws none.
     */
    LinearLayout sessionListLayout;
	View rootView;
	private String currentValue;
    /**
     * Launcher id used for the confbag handler and for the deep link built in onActivityResult. It
     * comes from the launcher of module type "107" in agenda mode, or from the sessions module key
     * otherwise.
     */
    private volatile String agendaUrl;
    /**
     * Agenda-layout row around the star. It is hidden when the agenda is read-only or when
     * register buttons replace the star.
     */
    private LinearLayout actionsLayout;
	View roomButton;
    /**
     * Whether the session needs registration and the event enables it. Computed in bindDetails;
     * when true, agenda changes redraw the labels instead of the star.
     */
    private boolean canRegister;
    /**
     * Register button picked by bindDetails for the current layout.
     */
    private TextView registerBtn;
    /**
     * Holds the unregister button assigned in bindDetails, despite its name.
     */
    private TextView statusTextView;
    /**
     * Label row for the session status. bindDetails assigns the same view to infoContainer.
     */
    private LinearLayout statusContainer;
    private String sessionTitle;
    /**
     * Same view as agendaStar; it is null outside agenda mode, and the agenda handlers update it.
     */
    private ImageView starImg;
    private int warningColor = Color.rgb(243, 156, 18);
    private TextView unregisterView;
    private int titleBackgroundColor;
    private TextView registerView;
    private int titleFontColor;
    private String selectedMode = AskQuestionStrings.DEFAULT_MODE;
    private String embedId;
    private String embedMode = AskQuestionStrings.DEFAULT_MODE;

    /**
     * Appends a 1dp separator and a horizontal carousel of this session's visible polls to
     * rootView9. It is called only from onCreateView when needsRefresh is set, and updatePollList
     * later reuses the adapter it creates.
     */
    private void buildPollList() {
        pollObjects = loadVisiblePolls();

        recyclerView = new RecyclerView(getActivity());
        ViewGroup.MarginLayoutParams recyclerParams = new RecyclerView.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
        recyclerView.setLayoutParams(recyclerParams);
        // These margins change the params object the view already holds, so they take effect at
        // its next layout.
        recyclerParams.setMargins(0, 0, 0, 12);
        recyclerView.setHasFixedSize(true);
        // Horizontal and not reversed, so polls run left to right in query order.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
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

        // The snap helper settles each fling on a single poll, which makes the list behave like a
        // pager.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int centerPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int centerPosition = linearLayoutManager.findFirstVisibleItemPosition();

                // Every scroll callback asks the adapter to refresh its polls, so the data can be
                // refreshed many times during one swipe.
                pollAdapter.refreshPolls();
            }
        });
        recyclerView.setAdapter(pollAdapter);
    }

    /**
     * For a meeting that has attendees, adds one cell listing each attendee with a status icon;
     * sessions and meetings without attendees add nothing. It runs on every resume and after a
     * meeting reply, so the icons follow the persprog meetingstatus.
     */
    private void bindAttendees() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        String id = sessionId;
        final List<DataRecord> result = queryAttendees(id);
        if (session.getTextOrDefault("meeting", "0").equals("1") && result.size() > 0) {
            // ImageSpan draws a drawable at its bounds, so each icon gets fixed 48x48 pixel bounds
            // before it is used.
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
                // The span covers only the first of the two leading spaces, so the icon replaces
                // that space and the name follows after the second one.
                SpannableString ss = new SpannableString("  " + name);
                // "confirmed" gets the accepted icon, "declined" the declined icon, and any other
                // status, including an empty one, the pending icon.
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
                // Lines are joined with newlines. Ann confirmed and Bo pending give "[accepted]
                // Ann" then "[pending] Bo" on a second line.
                if (txt.equals("")) {
                    txt = ss;
                } else {
                    txt = TextUtils.concat(txt, "\n", ss);
                }
            }
            // Empties the previous cell's children so a repeated call does not show the list
            // twice.
            if (ratingCell != null) {
                ratingCell.removeAllViews();
            }
            ratingCell = ViewUtils.addSpannedCellWithLines(rootView9, new SpannableString(txt), new View.OnClickListener() {
                public void onClick(View view) {
                    // With a single attendee the tap opens that attendee's detail; with more it
                    // opens the list for this session and event.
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
     * Reloads the conversation row into detailData on every call and never inserts one. cachedId
     * falls back to the host intent's "id" extra only while it is still null.
     */
    private DataRecord loadConversation() {
        if (cachedId == null) {
            cachedId = getActivity().getIntent().getStringExtra("id");
        }
        detailData = DatabaseHelper.getFirstRow("conversation", "id", cachedId);
        return detailData;
    }

    /**
     * Returns the cached row when there is one. Otherwise it loads it, and if no row has that id
     * it inserts one flagged as a session conversation with the channel, event and session name,
     * then reads it back so detailData reflects what was stored.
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
     * Loads the polls with visible = 1 for this session in the current event. String.valueOf turns
     * a null id into the text "null" before binding. The cursor is closed once loadFromCursor has
     * read it.
     */
    private List<PollObject> loadVisiblePolls() {
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?",
                new String[]{String.valueOf(sessionId), String.valueOf(EventManager.getInstance().getEventId())});
        final List<PollObject> records = new ArrayList<>();
        final List<PollObject> polls = new PollObject().loadFromCursor(cursor);
        cursor.close();
        return polls;
    }

    /**
     * Counterpart of showLoadingBar. It hides the spinner and always clears FLAG_NOT_TOUCHABLE, so
     * every path that ends an agenda action without a further request must call it or the window
     * keeps ignoring touches.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Agenda action for the screen's own session, from the star or the agenda-layout register
     * buttons. It reloads the row and blocks input, then takes one of two branches: with local
     * storage it removes after confirmation or adds directly; with server storage and a user id it
     * removes after confirmation or adds through requestSessionInfo. Read-only agendas, clashing
     * time slots, full sessions, missing users and no network each get their own exit.
     */
    private void toggleAgendaEntry() {
        session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
        showLoadingBar();
        final String date = session.getText("date");
        final String startTime = session.getText("starttime");
        final String endTime = session.getText("endtime");
        // The comparison with "1" ignores case, and any other value counts as not full.
        boolean full = session.getText("isfull").equalsIgnoreCase("1");

        // local store
        if (AgendaSettings.getForCurrentEvent().isStoreLocally()) {


            // A read-only agenda only shows a message; no local write happens.
            if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                hideProgress();
                Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            }

            // remove from agenda locally
            else if (isInAgenda) {
                List<DataRecord> sessions = new ArrayList<>();
                sessions.add(session);
                // The row is deleted only if the user confirms; removeAgendaLocally hides the
                // spinner afterwards.
                confirmAgendaRemoval(sessions, true, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), false, null);
            }

            // add to agenda locally
            else {
                // When parallel sessions are off and the slot already holds sessions, the user
                // must first agree to drop them. confirmAgendaChange then removes them and adds
                // this one in the same step.
                if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed() &&
                        AgendaSettings.getForCurrentEvent().hasSessions(date, startTime, endTime)) {

                    // ask if the user wants to replace the session
                    List<DataRecord> sessions = AgendaSettings.getForCurrentEvent().getSessions(date, startTime, endTime);
                    confirmAgendaChange(sessions, true, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                    // Returning here skips finishWithResult; the spinner stays until a dialog
                    // button is pressed, and the negative button clears it.
                    return;
                }

                if (full) {
                    Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("session_label_full"), Toast.LENGTH_LONG).show();
                    hideProgress();
                    // A full session is not added; this exit also skips the result posted at the
                    // end.
                    return;
                }

                // add session
                boolean delete = AgendaSettings.getForCurrentEvent().hasSessions(date, startTime, endTime);
                // Writes the myagenda row, updates the star or labels, and hides the spinner in
                // its finally block.
                addAgendaLocally(session, false);
            }
        }
        // local store disabled
        else {
            // Server mode needs a network connection before anything else; offline it only shows
            // the no-internet message.
            if (DeviceUtils.isOnline(getActivity())) {

                if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                    hideProgress();
                    Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
                } else if (SessionStore.getAccount(getActivity()) != null && SessionStore.getAccount(getActivity()).getText("id") != null) {
                    // remove from agenda (server)
                    if (isInAgenda) {
                        // Only reached when the stored account has an id; the removal is sent
                        // through loadSession after confirmation.
                        List<DataRecord> sessions = new ArrayList<>();
                        sessions.add(session);
                        confirmAgendaRemoval(sessions, false, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), false, null);
                    }

                    // add to agenda (server)
                    else {
                        if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed() &&
                                AgendaSettings.getForCurrentEvent().hasSessions(date, startTime, endTime)) {

                            // ask if the user wants to replace the session
                            List<DataRecord> sessions = AgendaSettings.getForCurrentEvent().getSessions(date, startTime, endTime);
                            // Same clash rule as the local branch, but the removal of the old
                            // sessions goes to the server with this session as the follow-up add.
                            confirmAgendaChange(sessions, false, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                            return;
                        }

                        if (full) {
                            Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("session_label_full"), Toast.LENGTH_LONG).show();
                            hideProgress();
                        }

                        // add session
                        boolean delete = AgendaSettings.getForCurrentEvent().hasSessions(date, startTime, endTime);
                        // Starts loader 100020; onLoadFinished applies the reply to the star,
                        // labels and isfull.
                        requestSessionInfo(session);
                    }
                } else {
                    // With no account id, control passes to onLoaded and input is unblocked.
                    onLoaded();
                    hideProgress();
                }
            } else {
                hideProgress();
                Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Toast.LENGTH_LONG).show();
            }
        }

        // Reached after every branch except the early returns, including ones that only showed a
        // message; the host gets result 6989 with refresh set to true.
        agendaDataRefreshed = true;
        finishWithResult(true);
    }

    /**
     * The first time the base class is asked whether it can refresh and no agenda change has
     * happened yet, a result with refresh false is posted before the base answer is returned.
     */
    @Override
    public boolean canRefresh() {
        if (!agendaDataRefreshed) {
            finishWithResult(false);
        }
        return super.canRefresh();
    }


    /**
     * With a spinner it shows it and makes the whole window ignore touches, so a second tap cannot
     * start another request while one runs. Without a spinner it only clears that flag.
     */
    private void showLoadingBar() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE); // Show
            getHostActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Reloads the agenda from the server on loader 100032, but only when online, server-stored,
     * registration is enabled, and some session needs registration. The loader is restarted if it
     * exists so the new bundle is used, and forceLoad starts it at once. onLoadFinished runs it
     * after each add or remove reply.
     */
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

    /**
     * Attendees of the session joined with their persprog meetingstatus, sorted by first name then
     * name. sqlEscapeString quotes the id, so a'b becomes 'a''b' inside the query.
     */
    private List<DataRecord> queryAttendees(String sessionId) {
        return DatabaseHelper.rawQueryAll(String.format(
                "SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id"
                    + " == persprog.attendeeid WHERE persprog.sessionid == %1$s ORDER BY firstname, name", DatabaseUtils.sqlEscapeString(sessionId)));
    }

    /**
     * Shares the session name with the app name as subject through ShareHelper, using the
     * localized share label, and logs a share event for the session id.
     */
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

    /**
     * Accept sends the reply at once; decline opens the decline screen for this session instead.
     * The agenda star runs toggleAgendaEntry, and the rating and review rows pass the record
     * bindRow stored as their tag.
     */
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
                Navigator.openActivity(getHostActivity(), intent, Navigator.DECLINE_MEETING, session.getText("name"));
                break;
            case R.id.iv_agenda:
                toggleAgendaEntry();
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

    /**
     * The host activity gets result 6989 with AGENDA_KEY_REFRESH_DATA set to status and
     * AGENDA_KEY_STATUS set to the current isInAgenda. The same code and intent also go to
     * launchActivity.
     */
    private void finishWithResult(boolean status) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AGENDA_KEY_REFRESH_DATA", status);
        returnIntent.putExtra("AGENDA_KEY_STATUS", isInAgenda);
        getHostActivity().setResult(6989, returnIntent);
        launchActivity(6989, returnIntent);
    }

    /**
     * Runs when a rating screen returns OK. If either the session rating flag and event rating
     * switch, or the review flag and review switch, are both "1", the row is fetched again with
     * the current pendingStatus mode. The status argument is the id passed to the fetch;
     * onActivityResult passes sessionId.
     */
    private void maybeShowRatingDialog(String status) {
        boolean isReviewHasAnswerEnabled = session.hasValue("allowSessionRating") && session.getText("allowSessionRating").equals("1");
        boolean isRatingHasAnswerEnabled = session.hasValue("allowsessionreview") && session.getText("allowsessionreview").equals("1");
        if ((isReviewHasAnswerEnabled && allowSessionRatings.equals("1") || isRatingHasAnswerEnabled && allowSessionReviews.equals("1"))) {
            fetchStatus(pendingStatus, status);
        }
    }

    /**
     * Before buildPollList has run the adapter is null and this does nothing; afterwards it
     * reloads the visible polls into the same adapter.
     */
    public void updatePollList() {
        if (pollAdapter != null) {
            pollObjects = loadVisiblePolls();
            pollAdapter.setPolls(pollObjects);
        }
    }


    /**
     * Cancels the rating fetch, stops both poll adapter timers and unregisters the receiver added
     * in onCreate. A cancelled AsyncTask skips onPostExecute, so bindRow is not called after
     * destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (pollAdapter != null) {
            pollAdapter.stopCountdown();
            pollAdapter.stopRefreshTimer();
        }
        pollAdapter = null;

        BroadcastHelper.unregisterReceiver(getContext(), unreadReceiver);
    }

    /**
     * Refreshes what may change while another screen is on top: attendee icons, the accept and
     * decline bar for a pending meeting request, subsession rows, confbag state and, when enabled
     * and online, the polls.
     */
    @Override
    public void onResume() {
        super.onResume();

        bindAttendees();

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
        // Reuses the agenda module's top-level query but swaps its parent filter for parentid
        // equal to this session, then sorts by start date, start time and name. For example the
        // filter becomes " sessions.parentid='42'".
        String query = AgendaManager.buildTopLevelSessionsQuery();
        String newQuery = query+" "+ " ORDER BY sessions.startdate ASC"+", "+" sessions.starttime"+", "+"sessions.name COLLATE NOCASE";
        if (newQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
            newQuery = newQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid=" + DatabaseUtils.sqlEscapeString(sessionId));
        }
        // Outside agenda mode a simpler query lists the non-meeting child sessions with a premium
        // column, which createSessionCell uses to colour premium rows.
        List<DataRecord> sessionQuery = fromAgenda ? DatabaseHelper.rawQueryAll(newQuery) : DatabaseHelper.rawQueryAll("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid="+DatabaseUtils.sqlEscapeString(sessionId)+ " ORDER BY "+" starttime"+", "+"name COLLATE NOCASE");
        // The container exists only if subsessions were found at build time; removeAllViews stops
        // repeated resumes from stacking duplicate rows.
        if (sessionListLayout != null) {
            sessionListLayout.removeAllViews();
            for (DataRecord dr : sessionQuery) {
                if(!fromAgenda){
                    sessionListLayout.addView(createSessionCell(dr));
                } else {
                    View view = getInflater().inflate(R.layout.agenda_recycle_view, null);
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // The timeline side line is hidden for these embedded rows.
                    view.findViewById(R.id.side_line).setVisibility(View.GONE);
                    sessionListLayout.addView(view);
                    SessionViewHolder holder = new SessionViewHolder(view);
                    bindAgendaCell(holder, dr);
                }

            }
        }
        // The handler only exists when the session allows the confbag.
        if (confbagHandler != null)
            confbagHandler.update();

        if (needsRefresh) {
            // The poll refresh needs a network connection and only runs when the event has the
            // poll launchers.
            if (DeviceUtils.isOnline(getHostActivity())) {
                VotingLoader loader = new VotingLoader(this);
                loader.refresh();
            }
        }
    }

    /**
     * Drops view references so the next onCreateView inflates again, because a null rootView9 is
     * its trigger, and so late callbacks find null instead of detached views.
     */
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


    /**
     * Adds one Q&A cell when the session's allowQandA is "1". Attendees get the ask-question form
     * unless the event's question settings display questions; then they, like every other role,
     * get the session questions list. A speaker role counts only if the registrant is linked to
     * this session as a speaker, otherwise it falls back to attendee.
     */
    private void setupQuestionAction(boolean isAgendaQnA) {
        if (session.hasValue("allowQandA") && session.getText("allowQandA").equals("1")) {
            // Determine the user's role
            String userId = SessionStore.getCurrentUser(getHostActivity()).getText("id");
            DataRecord registrantObj = DatabaseHelper.getFirstRow("registrant", "id", userId);
            cacheKey = registrantObj.getTextOrDefault("reg_roles", "");
            if (StringUtil.isNullOrBlank(cacheKey)) {
                cacheKey = AskQuestionStrings.attendeeRole;
            } else {
                // Only the first role is kept; "a,b" gives "a".
                String[] roles = cacheKey.split(",");
                if (roles != null) {
                    cacheKey = roles[0];
                }
            }
            // A speaker who is not linked to this session is treated as an attendee
            if (cacheKey.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
                userId = SessionStore.getRegistrantId(getHostActivity());
                // Looks for a speakers row of this registrant joined to this session through
                // speaker_session; an empty result turns the role back into attendee.
                List<DataRecord> list = DatabaseHelper.rawQueryAll("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON "
                        + "speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + session.getText("id")
                        + " AND speakers.registrantid= " + userId);
                if (list == null || list.isEmpty()) {
                    cacheKey = AskQuestionStrings.attendeeRole;
                }
            }

            DataRecord questionSettings = DatabaseHelper.getFirstRow("questionsettings", "eventid", session.getText("eventid"));
            // The event's anonymous-question setting is passed on to the ask form.
            final boolean anonymous = questionSettings.getTextOrDefault("allowanonymous", "0", false).equalsIgnoreCase("1");

            boolean hasRole = false;
            if(AskQuestionStrings.attendeeRole.equals(cacheKey) ) {
                if (questionSettings.hasValue("displayquestions"))
                    displayQuestions = questionSettings.getText("displayquestions").equalsIgnoreCase("1");
            } else {
                hasRole = true;
            }
            if (!displayQuestions && !hasRole) {
                // The title of the launcher with module type "102" labels the ask-question cell.
                DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "102");

                View.OnClickListener onAskQuestionClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.EventTracker.trackEvent("askaquestion", "session", sessionId);

                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.getText("eventid"));
                        intent.putExtra("anonymous", anonymous);
                        Navigator.openActivity(getHostActivity(), intent, Navigator.ASK_QUESTION, session.getText("name"));
                    }
                };

                // In agenda mode the highlighted style and agenda icon are used; the target is the
                // same.
                if (isAgendaQnA) {
                    ViewUtils.addHighlightedCell(rootView9, launcher.getText("title"), onAskQuestionClick, ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_question_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.transparentDrawable());
                } else {
                    ViewUtils.addClickableCell(rootView9, launcher.getText("title"), onAskQuestionClick, ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_question, LocalizationUtil.getEventInt("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.transparentDrawable());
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

                        Navigator.openActivity(getHostActivity(), intent, Navigator.SESSION_QUESTIONS, session.getText("name"));
                    }
                };

                if (isAgendaQnA) {
                    ViewUtils.addHighlightedCell(rootView9, LocalizationUtil.getStringFromDb(AskQuestionStrings.askQuestionTitleKey),
                            onAskQuestionClick, ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_question_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.transparentDrawable());
                } else {
                    ViewUtils.addClickableCell(rootView9, LocalizationUtil.getStringFromDb(AskQuestionStrings.askQuestionTitleKey),
                            onAskQuestionClick, ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_question, LocalizationUtil.getEventInt("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            }
        }
    }

    /**
     * Sends the add or register request for the given record on loader 100020. The local parameter
     * hides the field of the same name, so the event id comes from this screen's session through
     * this.session and the session id from the argument. An existing loader is restarted so the
     * new bundle applies.
     */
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

    /**
     * onCreateView reads this "id" back only when the arguments gave no id.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", sessionId);
	}

	/**
	 * Builds a plain subsession row with name, time range and time-zone label, and speaker names.
	 * Status tags are added when the event has a launcher of type "43". Tapping opens another
	 * detail screen for that session, and a non-null premium column colours the background.
	 */
	public View createSessionCell(final DataRecord session) {
		LayoutInflater l = LayoutInflater.from(getActivity());
		View cell = l.inflate(R.layout.cell_session, null);

		int textcolor = LocalizationUtil.getEventInt("textcolor");

		cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
		cell.findViewById(R.id.sep).setVisibility(View.VISIBLE);

		TextView tview = (TextView) cell.findViewById(R.id.text);
		TextView sub1 = (TextView) cell.findViewById(R.id.sub1);
		TextView sub2 = (TextView) cell.findViewById(R.id.sub2);

		tview.setTextColor(textcolor);
		sub1.setTextColor(textcolor);
		sub2.setTextColor(textcolor);
        String sub = "";

        // single quotes are doubled so the id stays inside its SQL string literal
        List<DataRecord> speakerRecords = DatabaseHelper.rawQueryAll("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '" + String.valueOf(session.getText("id")).replace("'", "''") + "' ORDER BY name;");
        if (speakerRecords.size() > 0) {
            // Names are joined with ", ", so two speakers give "Ann Lee, Bo Kim"; with none the
            // speaker line is hidden.
            for (int i = 0, l2 = speakerRecords.size(); i < l2; i++) {
                sub += StringUtil.joinWithSpace(new String[]{speakerRecords.get(i).getText("firstname"), speakerRecords.get(i).getText("name")});
                if (i != l2 - 1) sub += ", ";
            }
        }
        if (sub.equals("")) sub = "";

        // Times can be stored with "h" between hour and minute; turning it into ":" lets
        // formatTimeString parse them, e.g. "09h30" becomes "09:30".
        String timeCell = StringUtil.joinWithSpace(new String[]{TimeFormatter.formatTimeString(getActivity(), session.getText("starttime", "").replace("h", ":"), "HH:mm"), "-", TimeFormatter.formatTimeString(getActivity(), session.getText("endtime", "").replace("h",":"), "HH:mm"), DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId())});

        tview.setText(session.getText("name"));
        sub1.setText(timeCell);

        sub2.setText(sub);
        sub2.setVisibility(sub.length() == 0 ? View.GONE : View.VISIBLE);

        boolean multipleRegistration = (EventLaunchRouter.hasLauncherOfType(EventManager.getInstance().getEventId(), "43"));

        if (multipleRegistration) {
			// Tags only show here when the session needs registration and the event enables
			// session registration.
			boolean regIsRequired = session.getText("registrationrequired", "").equals("1") && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled();

			LinearLayout tagContainer = (LinearLayout) cell.findViewById(R.id.tag_container);
			Context context = getContext();

			String labelFull = LocalizationUtil.getStringFromDb("session_label_full");
			int colorFull = Color.rgb(231,76,60);
			String labelClosed = LocalizationUtil.getStringFromDb("session_label_closed");
			int colorClosed = Color.rgb(231,76,60);

			String labelRegistrationRequired = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
			int colorRegistrationRequired = Color.rgb(243,156,18);

			String labelRegistered = LocalizationUtil.getStringFromDb("session_label_registered");
			int colorRegistered = Color.rgb(46,204,113);

			if (regIsRequired) {
				tagContainer.setVisibility(View.VISIBLE);

				// Any persprog row for this session counts as registered.
				boolean isRegistered = DatabaseHelper.countRowsWhere("persprog","sessionid", session.getText("id","")) > 0;
				boolean isClosed = session.getText("isclosed").equals("1");
				boolean isFull = session.getText("isfull").equals("1");

				// Full and closed add their own tags, and the registered or registration-required
				// tag follows. A full, unregistered session shows only "full"; an open,
				// unregistered one shows only "registration required".
				if (isFull)
					tagContainer.addView(new RoundedLabelView(context, labelFull, Color.WHITE, colorFull));

				if (isClosed)
					tagContainer.addView(new RoundedLabelView(context, labelClosed, Color.WHITE, colorClosed));

				if (isRegistered)
					tagContainer.addView(new RoundedLabelView(context, labelRegistered, Color.WHITE, colorRegistered));
				else if (!isFull && !isClosed)
					tagContainer.addView(new RoundedLabelView(context, labelRegistrationRequired, Color.WHITE, colorRegistrationRequired));
			}
			else {
				// A parent that needs no registration still gets the required tag when one of its
				// children does, but only with server-stored registration.
				boolean isChild = DatabaseHelper.countRowsWhere("sessions", "registrationrequired = 1 AND parentid", session.getText("id", "")) > 0;

				if (isChild && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled() && !AgendaSettings.getForCurrentEvent().isStoreLocally()) {
					tagContainer.setVisibility(View.VISIBLE);
					tagContainer.addView(new RoundedLabelView(context, labelRegistrationRequired, Color.WHITE, colorRegistrationRequired));
				}

			}
		}

		cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				Intent intent = new Intent();
				intent.putExtra("id", session.getText("id"));
				Navigator.openActivity(getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"));
			}
		});

		String cellPremiumRec = session.getText("premium");
		if (cellPremiumRec != null) {
			int premiumCellBgColor = LocalizationUtil.getEventInt("premiumCellBgColor");
			cell.setBackgroundColor(premiumCellBgColor);
		}

		return cell;
	}

    /**
     * Reads the launch flags before any view exists, since onCreateView relies on fromAgenda,
     * checkinDisabled, isModuleAgenda and isInAgenda. It also turns on the options menu and
     * registers the unread receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Computed once per fragment; later launcher changes are not picked up.
        needsRefresh = LauncherModules.hasLauncherInCurrentEvent("105") || LauncherModules.hasLauncherInCurrentEvent("110");

        Bundle arguments = getArguments();

        if (arguments != null) {
            if(arguments.containsKey("isFromAgenda"))
                fromAgenda = arguments.getBoolean("isFromAgenda");

            if(arguments.containsKey("isFromAgendaMeeting"))
                checkinDisabled = arguments.getBoolean("isFromAgendaMeeting");

            if (arguments.containsKey("isModuleAgenda"))
                isModuleAgenda = arguments.getBoolean("isModuleAgenda");

            if (arguments.containsKey("myagenda")) {
                String myagenda = getArguments().getString("myagenda");
                // Only "1" or "0", in any case, change isInAgenda; other values leave it false.
                if (myagenda != null) {
                    if (myagenda.equalsIgnoreCase("1")) {
                        isInAgenda = true;
                    } else if (myagenda.equalsIgnoreCase("0")) {
                        isInAgenda = false;
                    }
                }
            }

            if (arguments.containsKey("isChildAgenda"))
                getArguments().getBoolean("isChildAgenda");
        }

   		setHasOptionsMenu(true);
		// The action name is the package name with "ACTION_UPDATE_LAUNCHER" appended directly,
		// with no separator.
		BroadcastHelper.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", unreadReceiver);
    }

	/**
	 * Sends the meeting reply behind a non-cancelable dialog; action equal to R.id.accept means
	 * accept. On success it writes "confirmed" or "declined" into this attendee's persprog row,
	 * redraws attendees, logs the choice and hides the reply bar. On error it shows the server
	 * message.
	 */
	private void respondToMeeting(final int action) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
        progressDialog.setCancelable(false);

        progressDialog.show();

        MeetingRequests.MeetingCallback callback = new MeetingRequests.MeetingCallback() {
            @Override
            public void onSuccess() {
                String meetingstatus = action == R.id.accept ? "confirmed" : "declined";

                ContentValues values = new ContentValues();
                values.put("meetingstatus", meetingstatus);

                // Both values go through sqlEscapeString, and String.valueOf first turns a null id
                // into the text "null".
                DatabaseHelper.updateWhere("persprog",values, "sessionid = " + DatabaseUtils.sqlEscapeString(String.valueOf(sessionId)) + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(String.valueOf(SessionStore.getAttendeeId(getContext()))));

                bindAttendees();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (meetingstatus.equalsIgnoreCase("confirmed")) {
                    EventTracker.track("acceptmeeting", "session", sessionId);
                } else {
                    EventTracker.track("declinemeeting", "session", sessionId);
                }

                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                DialogHelper.showAlert(getActivity(), false, "", message);
            }
        };

        MeetingRequests.respondToMeeting(getActivity(), callback, sessionId, action == R.id.accept);
    }

	/**
	 * Item 498 is the share item added in onCreateOptionsMenu. Item 5344 opens session notes for
	 * logged-in users and passes to onLoaded otherwise. The base class still handles every item
	 * afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case 498:
				shareSession();
				break;

			case 5344:
				if (SessionStore.isLoggedIn()) {

					Intent intent = new Intent();
					intent.putExtra("type", "sessions");
					intent.putExtra("typeid", sessionId);
					intent.putExtra("eventid", session.getText("eventid"));
					intent.putExtra("displayTitle", session.getText("name"));
					Navigator.openActivity(getActivity(), intent, Navigator.notesClassName, session.getText("name", ""));
					EventTracker.track("notes", "session", sessionId);
				}
				else
					onLoaded();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Decides between the rating editor and the results view. With pendingStatus "1" the editor
	 * opens only when the tapped data shows no device id, no rating status and a blank or zero own
	 * rating; with "2" it opens when there is no review id. Otherwise results open if ratings or
	 * reviews are shown, else a toast appears. These locals hide the fields of the same name with
	 * fresh settings values.
	 */
	private void openRatingDialog(DataRecord ratingData) {
		EventTracker.track("sessionrating", "session", session.getText("id"));

		DataRecord ratingsnReviews = DatabaseHelper.getFirstRow("ratingsnreviewssettings", "eventid", EventManager.getInstance().getEventId());

		String allowRatings = ratingsnReviews.getText("showratings","0");
		String allowSessionRatings = ratingsnReviews.getText("allowsessionratings", "0");
		String allowSessionReviews = ratingsnReviews.getText("allowsessionreviews", "0");
		String allowReviews = ratingsnReviews.getText("showreviews","0");
		String allowAnonymousReviews = ratingsnReviews.getText("anonymous","0");
		String needsModeration = ratingsnReviews.getText("sessionmoderation","0");
		String ratingsModuleId = LauncherModules.getLauncherIdByModuleType("106", EventManager.getInstance().getEventId());

		// Per-session switches; each is combined with its event-wide switch before it is passed
		// on.
		boolean sessionRatingToggle =  session.getText("allowSessionRating", "0").equals("1");
		boolean sessionReviewToggle =  session.getText("allowsessionreview", "0").equals("1");

		boolean ratingsAllowed = allowReviews.equals("1") || allowRatings.equals("1");

		// A null ratingData, as happens when the fetch failed, is treated as not yet rated, so the
		// editor opens.
		if ("1".equals(pendingStatus)) {
			String sourceDeviceId = ratingData == null ? "" : ratingData.getText("deviceid", "");
			String ownRating = ratingData == null ? "" : ratingData.getText("ownrating", "");
			String ownRatingStatus = ratingData == null ? "" : ratingData.getText("ratingstatus", "");

			if (StringUtil.isNullOrBlank(sourceDeviceId) && StringUtil.isNullOrBlank(ownRatingStatus)
					&& (StringUtil.isNullOrBlank(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating))) {
				new RatingReviewManager().openRatingReview
						(getActivity(), ratingsModuleId, "2", sessionId,"", session.getText("name"), "", "",
								sessionRatingToggle && allowSessionRatings.equals("1"),
								sessionReviewToggle && allowSessionReviews.equals("1"),
								allowSessionReviews.equals("1") && sessionReviewToggle &&  allowAnonymousReviews.equals("1"),
								needsModeration.equals("1"), ratingsAllowed, allowReviews.equals("1"), allowRatings.equals("1"));
				return;
			}

		} else if ("2".equals(pendingStatus)) {
			if (ratingData == null || !ratingData.hasValue("reviewid")) {
				new RatingReviewManager().openRatingReview
						(getActivity(), ratingsModuleId, "2", sessionId,"", session.getText("name"), "", "",
								sessionRatingToggle && allowSessionRatings.equals("1"), sessionReviewToggle && allowSessionReviews.equals("1"),
								allowSessionReviews.equals("1") && sessionReviewToggle &&  allowAnonymousReviews.equals("1"),
								needsModeration.equals("1"), ratingsAllowed, allowReviews.equals("1"), allowRatings.equals("1"));
				return;
			}
		}

		if (!ratingsAllowed) {
			Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
		} else {
			new RatingReviewManager().openRatingResults(getActivity(), "2", sessionId, session.getText("name"),
					allowRatings.equals("1"), allowReviews.equals("1"), "", "", "",
					sessionRatingToggle && allowSessionRatings.equals("1"),
					sessionReviewToggle && allowSessionReviews.equals("1"));
		}
	}

    /**
     * Null and negative counts are ignored; 0 hides the badge through the observer.
     */
    public void setUnreadCount(Integer unreadCount) {
        if (unreadCount != null && unreadCount > -1) {
            counterViewModel.getCount().setValue(unreadCount);
        }
    }

    /**
     * Observes the count for the life of the view. Counts above 9 show as "9+", so 12 gives "9+";
     * 0 hides the badge. Nothing is shown while detailData is null.
     */
    public void bindBadge(final Cell cell) {
		counterViewModel.getCount().observe(getViewLifecycleOwner(), new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				if (detailData != null) {
					if (integer > 0) {
						cell.unreadCountView.setVisibility(View.VISIBLE);
						cell.unreadCountView.setText(integer > 9 ? "9+" : integer.toString());
					} else {
						cell.unreadCountView.setVisibility(View.GONE);
					}
				}
			}
		});
    }

	/**
	 * When no session row was found, onCreateView returned a blank view and this closes the
	 * fragment.
	 */
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		super.onViewCreated(v, savedInstanceState);

		if (!session.hasValue("id"))
			Navigator.closeFragment(this);
	}

    /**
     * Builds the screen once into rootView9 and later only rewraps it. Cells are appended in
     * display order: header and registration, description, rating row, polls, speakers, website,
     * location, notes, chat, Q&A, rating launcher, calendar, documents, check-in, meta values,
     * footer, linked forms, images, subsessions and the meeting bar. Moving a block therefore
     * moves it on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        if (rootView9 == null) {
            // Read before anything else because every query below depends on it.
            sessionId = getArguments().getString("id");
            if (session == null) {
                session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                // Meetings never use the agenda layout, whatever the arguments said.
                if (session.getText("meeting", "0").equals("1")) {
                    fromAgenda = false;
                }
            }

            counterViewModel = ViewModelProviders.of(this).get(CounterViewModel.class);

            if (fromAgenda) {
                rootView = rootView9 = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                starImg = agendaStar = rootView9.findViewById(R.id.iv_agenda);
                agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                actionsLayout = rootView9.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView9.findViewById(R.id.pb_loading);
                // Starts a fresh agenda sync on loader 100034 that first drops the cached agenda
                // settings. Its reply reloads the row, the star and the details; module-agenda
                // launches skip it.
                if (DeviceUtils.isNetworkConnected() && !isModuleAgenda) {
                    requestAgendaData(true, 100034);
                }
            } else
                rootView = rootView9 = inflater.inflate(R.layout.sessiondetailrealty, null, false);

            agendaIds = AgendaManager.buildTopLevelSessionsQuery();

            // Points the agenda query at this session only.
            if (agendaIds.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)"))
                agendaIds = agendaIds.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id='" + sessionId + "'");

            if (fromAgenda) {

                if (!StringUtil.isNullOrBlank(sessionId) && !StringUtil.isNullOrBlank(agendaIds)) {

                    // The agenda query's row replaces the plain row, and its ismyagenda, when it
                    // is "0" or "1", sets isInAgenda.
                    List<DataRecord> listSession = DatabaseHelper.rawQueryAll(agendaIds);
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

                // A read-only agenda hides the star and its row.
                if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                    agendaStar.setVisibility(View.GONE);
                    actionsLayout.setVisibility(View.GONE);
                }

            } else {
                session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
            }

            if (fromAgenda) {
                agendaUrl = LauncherModules.getLauncherIdByModuleType("107", EventManager.getInstance().getEventId());
                // Filled star in the overlay colour when in the agenda, empty grey star otherwise,
                // each with the matching accessibility text.
                if (isInAgenda) {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                } else {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                    agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                }
            } else {
                agendaUrl = LauncherModules.getLauncherIdFromModuleKey(LauncherModules.SESSIONS,
                        session.getText("eventid"));
            }

            Tracker.attach(this, Tracker.buildPath("10", "detail",
                    sessionId));

            // Restore path: only used when the arguments held no id, and it repeats the row lookup
            // for the restored id.
            if (savedInstanceState != null && sessionId == null) {
                sessionId = savedInstanceState.getString("id");
                if (fromAgenda) {
                    if (!StringUtil.isNullOrBlank(sessionId)) {

                        agendaIds = AgendaManager.buildTopLevelSessionsQuery();

                        if (agendaIds.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)"))
                            agendaIds = agendaIds.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id='" + sessionId + "'");

                        List<DataRecord> listSession = DatabaseHelper.rawQueryAll(agendaIds);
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
                    session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                }

            }

            // A missing row returns a blank view; onViewCreated then closes the fragment.
            if (!session.hasValue("id")) {
                DebugLog.log("Session", "Session not found : " + sessionId);
                return new View(getContext());
            }

            DataRecord user = DatabaseHelper.getFirstRow("registrant", "id",
                    Account.SessionStore.getCurrentUser(getActivity()).getText("id"));
            // A null role list becomes the attendee role; otherwise only the first entry is kept.
            cacheKey = user.getText("reg_roles");

            if (cacheKey == null)
                cacheKey = AskQuestionStrings.attendeeRole;
            else {
                String[] roles = cacheKey.split(",");
                if (roles != null)
                    cacheKey = roles[0];
            }

            ViewUtils.setLabelOrHide(R.id.name, session.getText("name", ""), rootView9);

            // Only used further down to add its button for sessions with no capacity limit.
            PersonalProgramManager ppm = new PersonalProgramManager(getActivity(), rootView9, PersonalProgramManager.PersonalProgramItemType.session, sessionId, session.getText("eventid"));

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // bindDetails fills this with pager images outside agenda mode; in agenda mode the
            // gallery cell below adds to it.
            List<String> imageUrls = new ArrayList<>();
            bindDetails(imageUrls);

            LinearLayout container = (LinearLayout) rootView9.findViewById(R.id.container);
            if (session.hasValue("description")) {
                container.addView(new HtmlDescriptionView(getContext(),
                        session.getValue("description")));
            }

            // Only one row is added: the rating row wins over the review row when both are
            // enabled. Either one also needs a logged-in user or anonymous access allowed.
            if (com.melvovio.app.utils.EventLaunchRouter.hasLauncherOfType(EventManager
                    .getInstance().getEventId(), "106") &&
                    session.getText("meeting", "0").equals("0")) {

                DataRecord event = DatabaseHelper.getFirstRow("ratingsnreviewssettings",
                        "eventid", EventManager.getInstance().getEventId());
                allowSessionRatings = event.getText("allowsessionratings", "0");
                String allowAnonymousAccess = event.getText("anonymous", "0");
                allowSessionReviews = event.getText("allowsessionreviews", "0");
                boolean showRating = session.hasValue("allowSessionRating") && session.getText("allowSessionRating").equals("1");
                boolean showReviews = session.hasValue("allowsessionreview") && session.getText("allowsessionreview").equals("1");


                if (showRating && allowSessionRatings.equals("1")) {
                    if (Account.SessionStore.isLoggedIn(getContext()) || allowAnonymousAccess.equals("1")) {

                        View ratingDynamicView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                        ViewUtils.addToContainer(rootView9, ratingDynamicView);
                        ViewUtils.applyFonts((ViewGroup) ratingDynamicView);
                        // The fetch runs in the background; pendingStatus is set right after it
                        // starts, and bindRow uses the task's own mode, so the order does not
                        // affect drawing.
                        fetchStatus("1", sessionId);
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

            if (needsRefresh) {
                buildPollList();
            }


            // Speakers sorted case-insensitively by last then first name.
            String query2 = "SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == " +
                    "speaker_session.speakerid WHERE speaker_session.sessionid == '" + sessionId +
                    "' ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE";
            final List<DataRecord> speakers = DatabaseHelper.rawQueryAll(query2);
            if (speakers.size() > 0) {

                String speakerNames = "";
                int s = speakers.size();
                // Names are joined with ", " into one cell label, which also feeds its
                // accessibility text.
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
                            intent.putExtra("id", speakers.get(0).getText("speakerid"));
                            if (fromAgenda)
                                intent.putExtra("isFromAgenda", true);
                            Navigator.openActivity(getActivity(), intent,
                                    Navigator.speakerDetailClassName,
                                    LocalizationUtil.getStringFromDb("speaker_title_detail"));
                        } else {
                            // The list title comes from the event's launcher of module type "40".
                            String title = DatabaseHelper.getFirstRowArgs("launchers",
                                    "moduletypeid =? AND eventid =?", new String[]{"40",
                                            EventManager.getInstance().getEventId()})
                                    .getText("title");
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.getText("eventid"));
                            if (fromAgenda)
                                intent.putExtra("isFromAgenda", true);
                            Navigator.openActivity(getActivity(), intent,
                                    Navigator.speakerListClassName, title);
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
                sp.setBackgroundDrawable(ViewUtils.transparentDrawable());

                sp.setLayoutParams(labelParams);
                sp.setContentDescription(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelSpeaker) + " " + speakerNames);
            }
            if (session.hasValue("url")) {
                View.OnClickListener clic = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.putExtra("url", session.getText("url"));
                        Navigator.openActivity(getActivity(), intent,
                                Navigator.webViewClassName,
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

            // Meetings read "location", sessions "locationname". Outside agenda mode a missing
            // locationname falls back to "location"; in agenda mode it stays null and no location
            // cell is added.
            String locationValue = session.getText(session.getText("meeting", "0").equals("1") ? "location" : "locationname");

            String location = locationValue == null && !fromAgenda ? session.getText("location") : locationValue;

            if (location != null) {
                View.OnClickListener clic = null;
                // Only a nonzero xpos makes the cell open the floor plan; otherwise the cell gets
                // a null listener.
                if (session.hasValue("xpos") && Float.parseFloat(session.getText("xpos")) != 0) {
                    clic = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("eventid", session.getText("eventid"));
                            intent.putExtra("mapid", session.getText("mapid"));
                            intent.putExtra("sessionid", session.getText("id"));
                            Navigator.openActivity(getActivity(), intent,
                                    Navigator.floorPlanClassName,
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

            // Notes need a login; without one the tap goes to onLoaded.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Account.SessionStore.isLoggedIn()) {
                        Intent intent = new Intent();
                        intent.putExtra("type", "sessions");
                        intent.putExtra("typeid", sessionId);
                        intent.putExtra("eventid", session.getText("eventid"));
                        intent.putExtra("displayTitle", session.getText("name"));
                        Navigator.openActivity(getActivity(), intent,
                                Navigator.notesClassName,
                                session.getText("name", ""));
                        EventTracker.logEvent("notes", "session",
                                sessionId);
                    } else {
                        onLoaded();
                    }
                }
            };

            // In agenda mode the notes cell needs a launcher of type "107", otherwise of type
            // "10"; both take their title from the launcher of type "35".
            if (fromAgenda) {
                if (LauncherModules.hasLauncherInCurrentEvent("107")) {

                    LinearLayout notesSession = ViewUtils.addHighlightedCell(rootView9,
                            LauncherModules.getLauncherTitle("35",
                                    session.getText("eventid")),
                            onClickListener, ViewUtils.tintDrawableMultiply(getActivity(),
                                    R.drawable.icon_notes_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    notesSession.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            } else {
                if (LauncherModules.hasLauncherInCurrentEvent("10")) {

                    LinearLayout notesSession = ViewUtils.addClickableCell(rootView9, LauncherModules.getLauncherTitle("35",
                            session.getText("eventid")), onClickListener,
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_notes_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    notesSession.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            }

            // The confbag handler gets a different URL binding in agenda mode.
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


            // A zero or missing maximumcapacity adds the personal program button, but only outside
            // agenda mode.
            if (Integer.parseInt(session.getText("maximumcapacity", "0")) == 0) {
                if (!fromAgenda)
                    ppm.createButton();
            }

            // Chat is offered only for non-meeting sessions that enable it.
            if (session.getText("enablesessionchat", "0").equals("1")) {

                if (session.getText("meeting", "0").equals("0")) {

                    Cell chatCell = ViewUtils.addCellWithIcons(rootView9, "Session Chat", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            // A tap does nothing until a conversation id is known; it resets the
                            // badge to 0 before the chat opens.
                            if (!TextUtils.isEmpty(cachedId)) {
                                intent.putExtra("id", cachedId);
                                intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                                setUnreadCount(0);
                                Navigator.openActivity(getActivity(), intent,
                                        Navigator.chatClassName,
                                        session.getText("name"));
                            }
                        }
                    },
                            ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_chat_contact_detail, LocalizationUtil.getEventInt("actionImageOverlayColor")),
                            null);

                    // The click handler reads cachedId at tap time, so setting it after the cell
                    // was created still applies.
                    if (session.hasValue("sessionChatConversationId")) {
                        cachedId = session.getText("sessionChatConversationId", null);
                    }
                    if (session.hasValue("pubnubchannelid")) {
                        pubnubChannel = session.getText("pubnubchannelid", null);
                    }
                    // May insert a conversation row; the badge is bound only when that row carries
                    // unreadcount.
                    if (!TextUtils.isEmpty(cachedId)) {
                        getOrCreateConversation();
                        if (detailData != null && detailData.hasValue("unreadcount")) {
                            setUnreadCount(Integer.parseInt(detailData.getText("unreadcount", "0")));
                            bindBadge(chatCell);
                        }
                    }
                    if (!TextUtils.isEmpty(pubnubChannel)) {
                        ChatManager.subscribeToChannel(getActivity(), pubnubChannel);
                    }
                    chatCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
                }
            }

            // Q&A form cell: needs a launcher of module type "61" for this event and allowQandA
            // set to "1".
            if (session.getText("meeting", "0").equals("0") && DatabaseHelper.countRowsWhere("launchers",
                    "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                    "61") > 0) {
                if (session.hasValue("allowQandA") && session.getText("allowQandA").equals("1")) {

                    final DataRecord qandalauncher = DatabaseHelper.getFirstRow("launchers",
                            "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                            "61");
                    View.OnClickListener qandalocal = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // "native" opens the form screen with a speaker query for this
                            // session; any other display type opens the launcher's mobile URL with
                            // data-source parameters appended.
                            if (qandalauncher.getText("displaytype", "").equals("native")) {

                                Intent intent = new Intent();
                                String query = String.format("SELECT speakers.name FROM speakers INNER " +
                                        "JOIN speaker_session ON speaker_session.speakerid == " +
                                        "speakers.id WHERE speaker_session.sessionid == " +
                                        "'%1$s'", sessionId);

                                intent.putExtra("launcherid", qandalauncher.getText("id"));
                                intent.putExtra("query", query);
                                Navigator.openActivity(getActivity(), intent,
                                        Navigator.launcherFormClassName,
                                        qandalauncher.getText("title"));
                            } else {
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
            // A launcher of module type "102" hands the question cell over to setupQuestionAction.
            if (session.getText("meeting", "0").equals("0") && DatabaseHelper.countRowsWhere("launchers",
                    "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                    "102") > 0) {

                setupQuestionAction(fromAgenda);
            }

            // Rating cell from a launcher of module type "60", shown only when the session allows
            // rating.
            if (session.getText("meeting", "0").equals("0") && DatabaseHelper.countRowsWhere("launchers",
                    "eventid == '" + session.getText("eventid") + "' AND moduletypeid",
                    "60") > 0) {
                if (session.hasValue("allowSessionRating") && session.getText("allowSessionRating").equals("1")) {

                    final DataRecord launcher = DatabaseHelper.getFirstRow("launchers",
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
                                Navigator.openActivity(getActivity(), intent,
                                        Navigator.launcherFormClassName,
                                        launcher.getText("title"));
                            } else {

                                DatabaseHelper.getFirstRowByName("app");
                                // For a non-native launcher the rated object is passed in the URL,
                                // e.g. "...&rateobject=session&rateobjectid=42".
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
            // Controlled by a resource flag rather than by data.
            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {

                // Copied into a final local so the click handler can use the location text.
                final String s = location;
                View.OnClickListener addtocalendarclick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String participants = "";
                        // Meetings put each attendee on their own "First Last" line into the
                        // calendar entry.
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
            List<DataRecord> documents = DatabaseHelper.queryRows("confbag",
                    "itemtable == 'session' AND tableid", sessionId);

            for (final DataRecord d : documents) {
                String name = DocumentLinks.getFileName(d.getText("documentlink"));
                View.OnClickListener onclickList = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EventTracker.logEvent("opendocument", "session", sessionId);
                        // With both storage permissions granted the document opens at once;
                        // otherwise its link is queued under request code 80 and both permissions
                        // are requested.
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

            // Skipped when the screen was opened from an agenda meeting.
            if (!checkinDisabled) {
                CheckinHelper
                        .addCheckinCell((ViewGroup) rootView9.findViewById(R.id.container), session.getText("eventid"), sessionId, getActivity(), fromAgenda, false, fromAgenda);
            }

            ViewUtils.addMetaValues(this, "session", sessionId, rootView9, fromAgenda);

            EntityFooterHelper.addFooter(this, rootView9, "session",
                    session.getText("id"));

            // Active, non-deleted forms linked to the session, to its session group or to any of
            // its tracks. Grouping by destination lists a form linked in several ways only once.
            String query = "select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject" +
                    ".destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where " +
                    "linkedobject.originitemid = '" + session.getText("id") + "'";

            if (session.hasValue("sessiongroupid"))
                query += " OR linkedobject.originitemid = '" + session.getText("sessiongroupid") + "'";
            query += " OR linkedobject.originitemid IN (select sessiontracks.trackid from " +
                    "sessiontracks where sessiontracks.sessionid = '" + session.getText("id") + "')";
            query += " group by linkedobject.destinationitemid";
            List<DataRecord> linkedItems = DatabaseHelper.rawQueryAll(query);

            if (linkedItems != null && !linkedItems.isEmpty()) {
                EntityFooterHelper.addLinkedItems(this, rootView9, linkedItems, fromAgenda);
            }
            if (fromAgenda) {

                // In agenda mode the session image goes into the header and a gallery cell opens
                // it. The URLs are joined with a trailing comma, so one image gives "u,".
                if (session.hasValue("imageurl")) {
                    ImageUtil.showImage((ImageView) rootView9.findViewById(R.id.iv_session), session.getText("imageurl"));
                    imageUrls.add(session.getText("imageurl"));
                    String sGalary = "";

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
                    // Without an image, the detail and action blocks get fixed margins and an
                    // empty view coloured like the nav bar fills the header area.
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
            List<DataRecord> subsessions = DatabaseHelper.queryRowsOrdered("sessions", "meeting == " +
                            "'0' AND parentid",
                    sessionId, "starttime, name COLLATE NOCASE");

            // The container and its separator exist only when subsessions exist; onResume fills
            // it.
            if (subsessions.size() > 0) {
                String for_container = LocalizationUtil.getStringFromDb("session_header_subsessions");

                ViewUtils.addSeparator(for_container, rootView9);
                sessionListLayout = ViewUtils.addContainerLayout(rootView9);
            }

            // Meeting actions
            DataRecord rec = DatabaseHelper.getFirstRow("persprog", "meetingstatus == " +
                    "'awaiting response' AND " +
                    "sessionid == '" + sessionId + "' AND attendeeid", Account.SessionStore
                    .getCurrentUserId(getActivity()));
            // A pending meeting request for the current user shows the accept and decline bar.
            if (rec.hasValue("sessionid")) {
                rootView9.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView9.findViewById(R.id.accept).setOnClickListener(this);
                rootView9.findViewById(R.id.decline).setOnClickListener(this);
            }
        } else {
            ((ViewGroup) rootView9.getParent()).removeView(rootView9);
        }

        // A new ScrollView wraps rootView9 on every call; the else branch above first detaches it
        // from the old one, because a view can have only one parent.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(rootView9);
        if (fromAgenda) {
            scrollView.setFillViewport(true);
            // Opening in agenda mode records the session as a recent search.
            AgendaManager.addRecentSearch(session.getText("id"));
        }
        EventTracker.logEvent("session", sessionId);
        return scrollView;
    }

	/**
	 * Sends the remove request for the first record on loader 100021. With a second record, its id
	 * is set as the request's query; onLoadFinished follows a 100021 reply that carries
	 * sessionIdToAdd with requestSessionInfo.
	 */
	public void loadSession(Object object, Object object2){

		DataRecord session1 = (DataRecord) object;
		DataRecord agendaSession = (DataRecord) object2;
		
		List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
		params.add(new ParcelableNameValuePair("eventid", session.getText("eventid")));
		params.add(new ParcelableNameValuePair("sessionid", session1.getText("id")));

		AgendaRequestObject reqobj = new AgendaRequestObject(params, false);
		
		if(agendaSession != null)
			reqobj.setQuery(agendaSession.getText("id"));

		AsyncInputOperations data = new AsyncInputOperations(100021, reqobj);
		Bundle bundle = new Bundle();
		bundle.putParcelable("agendaRequestObject", data);
		// Reuse the existing loader if there is one, otherwise create it
		if (getActivity().getSupportLoaderManager().getLoader(100021) != null) {
			getActivity().getSupportLoaderManager().restartLoader(100021, bundle, this).forceLoad();
		} else {
			getActivity().getSupportLoaderManager().initLoader(100021, bundle, this).forceLoad();
		}
	}

	// Cancels a running load task before starting a new one
	private void fetchStatus(String key, String param) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// key selects the rating ("1") or review ("2") fetch, and param is the session id given to
		// doInBackground.
		loadTask = new SessionLoadTask(this, key);
		loadTask.execute(param);
	}

	/**
	 * Puts the block in the unregistered state: register visible, unregister hidden. The labels
	 * are cleared first, and then the orange "registration required" tag is added.
	 */
	private void showRegistrationRequired(TextView addButton, TextView removeButton, LinearLayout labels) {
		addButton.setVisibility(View.VISIBLE);
		removeButton.setVisibility(View.GONE);
		labels.removeAllViews();
		TextView firstLabel = (TextView) labels.getChildAt(0);
		if (firstLabel == null) {
			FragmentActivity activity = getActivity();
			String text = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
			labels.addView(new RoundedLabelView(activity, text, availableColor, availableColor, true));
			return;
		}
		if (LocalizationUtil.getStringFromDb("session_label_registered")
				.equalsIgnoreCase(firstLabel.getText().toString())) {
			firstLabel.setText(LocalizationUtil.getStringFromDb("session_label_registrationrequired"));
		} else {
			if (LocalizationUtil.getStringFromDb("session_label_registrationrequired")
					.equalsIgnoreCase(firstLabel.getText().toString())) {
				return;
			}
			FragmentActivity activity = getActivity();
			String text = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
			labels.addView(new RoundedLabelView(activity, text, availableColor, availableColor, true));
		}
	}

	/**
	 * Mirrors showRegistrationRequired for the registered state. When the session is full, the red "full"
	 * label is added first, so it becomes the first child checked below.
	 */
	private void showFullState(TextView addButton, TextView removeButton, LinearLayout labels, boolean full) {
		// Registered state: register hidden, unregister visible, labels cleared.
		addButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.VISIBLE);
		labels.removeAllViews();
		if (full) {
			FragmentActivity activity = getActivity();
			String text = LocalizationUtil.getStringFromDb("session_label_full");
			labels.addView(new RoundedLabelView(activity, text, fullColor, fullColor, true));
		}
		// With full set, the first child is the full tag, which matches neither text, so the green
		// tag is appended after it: [full][registered]. Without it the row is empty and only
		// [registered] is added.
		TextView firstLabel = (TextView) labels.getChildAt(0);
		if (firstLabel == null) {
			FragmentActivity activity = getActivity();
			String text = LocalizationUtil.getStringFromDb("session_label_registered");
			labels.addView(new RoundedLabelView(activity, text, accentColor, accentColor, true));
			return;
		}
		if (firstLabel.getText().toString()
				.equalsIgnoreCase(LocalizationUtil.getStringFromDb("session_label_registrationrequired"))) {
			firstLabel.setText(LocalizationUtil.getStringFromDb("session_label_registered"));
		} else {
			if (firstLabel.getText().toString()
					.equalsIgnoreCase(LocalizationUtil.getStringFromDb("session_label_registered"))) {
				return;
			}
			FragmentActivity activity = getActivity();
			String text = LocalizationUtil.getStringFromDb("session_label_registered");
			labels.addView(new RoundedLabelView(activity, text, accentColor, accentColor, true));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Reloads the row as onCreateView did, so the menu reflects the stored state each time the
		// menu is built.
		if (fromAgenda) {
				if((!StringUtil.isNullOrBlank(sessionId) && !StringUtil.isNullOrBlank(agendaIds))){
					List<DataRecord> list = DatabaseHelper
							.rawQueryAll(agendaIds);
					if (list.size() > 0) {
						session = list.get(0);

						if (session.getText("ismyagenda") != null) {
							if (session.getText("ismyagenda").equalsIgnoreCase("0"))
								isInAgenda = false;
							else if (session.getText("ismyagenda")
									.equalsIgnoreCase("1"))
								isInAgenda = true;
						}
					}
				}
				

		} else {
			session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
		}
		
		// The share action is only offered when sharing is set up for the sessions launcher ("10" or "107"), and only when the session's
		// meeting field is missing or "0".
		if (LauncherModules.isSocialShareEnabled("10", session.getText("eventid")) || LauncherModules.isSocialShareEnabled("107", session.getText("eventid"))) {
			if(session.getTextOrDefault("meeting", "0").equals("0")){
				MenuItem item = menu.add(0, 498, 0, LocalizationUtil.getStringFromDb("session_action_share"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_share, LocalizationUtil.getEventInt("navigationColor")));
			}
		}
	}

    /**
     * Fills one agenda-style subsession row: colours, time, location, speakers, star, registration
     * tags, track dots, row height and tap handlers. Its star handler mirrors toggleAgendaEntry
     * for that row and redraws it at once by changing ismyagenda on the record and calling this
     * method again.
     */
    private void bindAgendaCell(SessionViewHolder holder, DataRecord record) {
        holder.nameView.setText(record.getText("name"));

        //Opacity 100
        holder.agendaSessionLayout.setAlpha(1.0f);

        // Premium rows take the premium background; premium text colours and tinted icons apply
        // only when an extra line exists. Other rows are white with the normal text colour.
        if (record.getText("premium") != null) {

            holder.agendaSessionLayout.setBackgroundColor(LocalizationUtil.getEventInt("premiumCellBgColor"));
            if (record.getText("extraline") != null) {
                holder.premiumExtraLineView.setVisibility(View.VISIBLE);
                holder.premiumExtraLineView.setText(record.getText("extraline"));
                holder.nameView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.premiumExtraLineView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.dateTimeView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.locationView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.speakersView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker1, LocalizationUtil.getEventInt("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda1, LocalizationUtil.getEventInt("premiumCellTextColor")));
            } else {
                holder.premiumExtraLineView.setVisibility(View.GONE);
                holder.nameView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.premiumExtraLineView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.dateTimeView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.locationView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.speakersView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker, LocalizationUtil.getEventInt("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda, LocalizationUtil.getEventInt("textcolor")));
            }

        } else {
            holder.premiumExtraLineView.setVisibility(View.GONE);
            holder.agendaSessionLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            holder.nameView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.premiumExtraLineView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.dateTimeView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.locationView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.speakersView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker2, LocalizationUtil.getEventInt("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda2, LocalizationUtil.getEventInt("textcolor")));
        }

        String startTime = record.getTextOrDefault("starttime", "");
//Build time for agenda cell
        String time = StringUtil.joinWithSpace(
                TimeFormatter.formatTimeString(getActivity(), startTime.replace("h", ":"), "HH:mm"),
                "-",
                TimeFormatter.formatTimeString(getActivity(), record.getTextOrDefault("endtime", "").replace("h", ":"), "HH:mm"),
                DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId())
        );
        //Setting Time
        holder.dateTimeView.setText(time);

        // Sessions use locationname and meetings use location; a missing value hides the location
        // line.
        if (record.getTextOrDefault("meeting", "0").equals("0")) {
            if (record.hasValue("locationname")) {
                holder.showLocation(record.getText("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (record.hasValue("location")) {
                holder.showLocation(record.getText("location"));
            } else {
                holder.hideLocation();
            }
        }

        if (record.getText("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(record.getText("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }

        //Agenda Star Changes
        if (record.getText("meetingstatus") == null) {
            // Premium and in agenda gives a filled star in the premium text colour; not premium
            // and in agenda gives a filled star in the overlay colour. Any row not in the agenda
            // gets a grey empty star.
            if (record.getText("premium") != null && record.getText("ismyagenda").equalsIgnoreCase("1")) {

                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda_filled1,
                        LocalizationUtil.getEventInt("premiumCellTextColor")));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));

            } else if (record.getText("premium") != null && record.getText("ismyagenda").equalsIgnoreCase("0")) {

                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda,
                        ContextCompat.getColor(getActivity(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));

            } else if (record.getText("premium") == null && record.getText("ismyagenda").equalsIgnoreCase("1")) {
                //Star in the theme's overlay color for non premium sessions when myagenda is 1
                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
            } else if (record.getText("premium") == null && record.getText("ismyagenda").equalsIgnoreCase("0")) {
                //Star Icon when myagenda is 0
                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
            } else {
                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
            }
        } else {
            // Meeting rows get no star.
            holder.starImage.setVisibility(View.GONE);
        }

        if (record.getText("meetingstatus") == null) {

            // A read-only agenda hides the star.
            if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }

            //handle tag for agenda
            if (record.getText("registrationrequired").equalsIgnoreCase("1")
                    && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled()) {
                // When registration is needed and the agenda is editable, one tag replaces the
                // star, in priority full, closed, registered, required. A full session already in
                // the agenda shows only "full".
                if (!AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFull = record.getText("isfull").equalsIgnoreCase("1");
                    boolean isClosed = record.getText("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = record.getText("ismyagenda").equalsIgnoreCase("1");
                    holder.tagContainer.removeAllViews();
                    if (isFull) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.fullLabel, holder.fullLabelColor, holder.fullColor));
                    }
                    else if (isClosed) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.closedLabel, holder.closedLabelColor, holder.closedColor));
                    }
                    else if (isMyAgenda) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.registeredLabel, holder.registeredLabelColor, holder.registeredColor));
                    }
                    else if ((!isClosed) && (!isFull) && (!isMyAgenda)) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.registrationRequiredLabel, holder.registrationRequiredLabelColor, holder.registrationRequiredColor));
                    }
                    else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                    holder.starImage.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }

        } else {
            holder.tagContainer.setVisibility(View.GONE);
            holder.starImage.setVisibility(View.GONE);
        }

        //onClick for agenda items
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Meeting rows open as meeting detail, which hides check-in; session rows open in
                // agenda mode with the row's ismyagenda.
                if (record.getText("meetingstatus") != null) {
                    Intent intent = new Intent();
                    intent.putExtra("id", record.getText("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    Navigator.openWithType(getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, false);
                } else {

                    Intent intent = new Intent();
                    intent.putExtra("id", record.getText("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", record.getText("ismyagenda"));
                    Navigator.openWithType(getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, false);

                }
            }
        });

        if (record.getText("meetingstatus") == null) {

            // Captured when the row is bound; each rebind attaches a new listener with the new
            // value.
            final boolean isMyAgenda = record.getText("ismyagenda").equalsIgnoreCase("1");

            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showLoadingBar();
                    DataRecord agendaRecord = record;

                    String startDate = agendaRecord.getText("date");
                    String startTime = agendaRecord.getText("starttime");
                    String endTime = agendaRecord.getText("endtime");

                    // "09:30" becomes "09h30", and the part after "h", "30", is passed to
                    // formatTime with it.
                    String convertStartTime = startTime.replace(":", "h");
                    String convertStartTimeparseForMeridiem = convertStartTime.split("h")[1];
                    String convertEndTime = endTime.replace(":", "h");
                    String convertEndTimeparseForMeridiem = convertEndTime.split("h")[1];

                    startTime = AgendaManager.formatTime(convertStartTime, convertStartTimeparseForMeridiem);
                    endTime = AgendaManager.formatTime(convertEndTime, convertEndTimeparseForMeridiem);

                    boolean isFullSession = agendaRecord.getText("isfull").equalsIgnoreCase("1");

                    //Store Agenda Local
                    if (AgendaSettings.getForCurrentEvent().isStoreLocally()) {
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            Snackbar.make(view, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            hideProgress();
                        } else if (!isMyAgenda) {
                            if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed()
                                    && AgendaSettings.getForCurrentEvent().hasSessions(startDate, startTime, endTime)) {
                                List<DataRecord> agenda = AgendaSettings.getForCurrentEvent().getSessions(startDate, startTime, endTime);
                                confirmAgendaChange(agenda, true, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), agendaRecord);
                                return;
                            }
                            if (isFullSession) {
                                Snackbar.make(view, LocalizationUtil.getStringFromDb("session_label_full"), Snackbar.LENGTH_LONG).show();
                                hideProgress();
                                return;
                            }
                            // The record is changed first so the rebind below already shows the
                            // filled star.
                            agendaRecord.values.put("ismyagenda", "1");
                            addAgendaLocally(agendaRecord, false);
                            bindAgendaCell(holder, agendaRecord);

                        } else {
                            List<DataRecord> sessionList = new ArrayList<>();
                            sessionList.add(agendaRecord);
                            confirmAgendaRemoval(sessionList, true, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), true, holder);
                        }
                    }
                    //Store Agenda Cloud
                    else if (DeviceUtils.isOnline(getActivity())) {
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            Snackbar.make(view, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            hideProgress();
                        } else if (Account.SessionStore.getUser(getActivity()) != null && Account.SessionStore.getUser(getActivity()).getText("id") != null) {
                            if (!isMyAgenda) {
                                if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed()
                                        && AgendaSettings.getForCurrentEvent().hasSessions(startDate, startTime, endTime)) {
                                    List<DataRecord> agenda = AgendaSettings.getForCurrentEvent().getSessions(startDate, startTime, endTime);
                                    confirmAgendaChange(agenda, false, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), agendaRecord);
                                    // The loading state from showLoadingBar is cleared on
                                    // every cloud branch that ends without a request, so a later
                                    // tap is not blocked.
                                    hideProgress();
                                    return;
                                }
                                if (isFullSession) {
                                    Snackbar.make(view, LocalizationUtil.getStringFromDb("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    hideProgress();
                                    return;
                                }
                                // The row is redrawn as added before the server replies;
                                // onLoadFinished later reports any error.
                                agendaRecord.values.put("ismyagenda", "1");
                                requestSessionInfo(agendaRecord);
                                bindAgendaCell(holder, agendaRecord);
                            } else {
                                List<DataRecord> sessionList = new ArrayList<>();
                                sessionList.add(agendaRecord);
                                confirmAgendaRemoval(sessionList, false, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), true, holder);
                            }
                        } else {
                            onLoaded();
                            hideProgress();
                        }
                    } else {
                        // Offline shows the localized info text and unblocks input.
                        Snackbar.make(view, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelInfo), Snackbar.LENGTH_LONG).show();
                        hideProgress();
                    }
                    // As in toggleAgendaEntry, the host gets a refresh result even when only a
                    // message was shown.
                    agendaDataRefreshed = true;
                    finishWithResult(true);
                }
            });
        }


        // Measured without limits to get the natural height of the content.
        holder.agendaSessionLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = holder.agendaSessionLayout.getMeasuredHeight();

        //Setting Tracks Color Image
        String trackArray[] = null;
        // The "trackscolor" column is a comma list; "#FF0000, #00FF00" gives two dots after
        // trimming. Blank entries are drawn black, and only the first five colours are used.
        if (record.getText("trackscolor") != null) {
            String trackColor = record.getText("trackscolor");
            trackArray = trackColor.split(",");
        }
        List trackColorList = new LinkedList();
        if (trackArray != null && trackArray.length > 0) {
            trackColorList = new LinkedList(Arrays.asList(trackArray));
        }

        if (trackColorList.size() > 0) {
            int colorCode = ContextCompat.getColor(getActivity(), R.color.black);
            if (trackColorList.size() >= 5) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.track3Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(2)) ? colorCode : Color.parseColor(((String) trackColorList.get(2)).trim())); //Track 3 Color
                holder.track4Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(3)) ? colorCode : Color.parseColor(((String) trackColorList.get(3)).trim())); //Track 4 Color
                holder.track5Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(4)) ? colorCode : Color.parseColor(((String) trackColorList.get(4)).trim())); //Track 5 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.VISIBLE);
                holder.trackImage4.setVisibility(View.VISIBLE);
                holder.trackImage5.setVisibility(View.VISIBLE);
            } else if (trackColorList.size() == 4) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.track3Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(2)) ? colorCode : Color.parseColor(((String) trackColorList.get(2)).trim())); //Track 3 Color
                holder.track4Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(3)) ? colorCode : Color.parseColor(((String) trackColorList.get(3)).trim())); //Track 4 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.VISIBLE);
                holder.trackImage4.setVisibility(View.VISIBLE);
                holder.trackImage5.setVisibility(View.GONE);
            } else if (trackColorList.size() == 3) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.track3Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(2)) ? colorCode : Color.parseColor(((String) trackColorList.get(2)).trim())); //Track 3 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.VISIBLE);
                holder.trackImage4.setVisibility(View.GONE);
                holder.trackImage5.setVisibility(View.GONE);
            } else if (trackColorList.size() == 2) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.GONE);
                holder.trackImage4.setVisibility(View.GONE);
                holder.trackImage5.setVisibility(View.GONE);
            } else if (trackColorList.size() == 1) {
                holder.track1Circle.setColor(StringUtil.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.GONE);
                holder.trackImage3.setVisibility(View.GONE);
                holder.trackImage4.setVisibility(View.GONE);
                holder.trackImage5.setVisibility(View.GONE);
            } else {
                holder.track1Circle.setColor(ContextCompat.getColor(getActivity(), R.color.grey));   //if no color array
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.GONE);
                holder.trackImage3.setVisibility(View.GONE);
                holder.trackImage4.setVisibility(View.GONE);
            }

        } else {
            // Without colours a single grey dot is shown.
            holder.track1Circle.setColor(ContextCompat.getColor(getActivity(), R.color.grey));   //if no color array
            holder.trackImage1.setVisibility(View.VISIBLE);
            holder.trackImage2.setVisibility(View.GONE);
            holder.trackImage3.setVisibility(View.GONE);
            holder.trackImage4.setVisibility(View.GONE);
            holder.trackImage5.setVisibility(View.GONE);
        }

        // The border layer of the first dot is set to white.
        GradientDrawable drawable1 = (GradientDrawable) ((LayerDrawable) holder.trackImage1.getDrawable()).findDrawableByLayerId(R.id.track_border_circle);
        drawable1.setColor(ContextCompat.getColor(getActivity(), R.color.white));

        holder.statusContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height1 = holder.statusContainer.getMeasuredHeight();

        if (height > height1) {
            height1 = height;
        }

        holder.agendaSessionLayout.getLayoutParams().height = height1 + 45; // Total row height
        holder.sideLine.getLayoutParams().height = height1 + 30;    // housing line
        holder.sideLine.setBackground(ViewUtils.loadIconDrawable(1724697804)); // ARGB 0x66CCCCCC
        holder.sideLine.requestLayout();

        // Meetings show a meeting icon instead of the status column, and the side line follows the
        // larger of content and icon height.
        if (record.getText("meetingstatus") != null) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_timeline_meeting, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            holder.statusContainer.setVisibility(View.GONE);
            holder.meetingImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height2 = holder.meetingImage.getMeasuredHeight();

            if (height > height2) {
                height2 = height;
            }
            ViewGroup.LayoutParams param = holder.sideLine.getLayoutParams();
            param.height = height2 + 30;
            holder.sideLine.requestLayout();

        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.statusContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the session into the local myagenda table, updating an existing row for it or
     * inserting one. The device's ANDROID_ID is stored as registrantid. For this screen's own
     * session in agenda mode it switches to the registered state or fills the star and sets
     * isInAgenda. Errors are logged, and the finally block always unblocks input.
     */
    public void addAgendaLocally(Object result, boolean isAdding) {
        String registrantId = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        DataRecord detail = (DataRecord) result;
        String sessId = detail.getText("id");
        ContentValues cv = new ContentValues();
        cv.put("sessionid", detail.getText("id"));
        cv.put("eventid", EventManager.getInstance().getEventId());
        cv.put("registrantid", registrantId);
        try {
            DataRecord myAgenda = DatabaseHelper.getFirstRow("myagenda", "sessionid", sessId);
            if (myAgenda.hasValue("id")) {
                DatabaseHelper.updateWhereArgs("myagenda", cv, "sessionid=?", new String[]{sessId});
            } else {
                DatabaseHelper.insertRow("myagenda", cv);
            }
            if (this.fromAgenda && sessId.equalsIgnoreCase(sessionId)) {
                if (canRegister) {
                    showFullState(registerBtn, statusTextView, statusContainer, false);
                } else {
                    starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                }
                this.isInAgenda = true;
            }
        } catch (Exception e) {
            DebugLog.log("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {
            this.hideProgress();
        }
    }

    /**
     * Deletes the session's myagenda rows and, for this screen's own session in agenda mode,
     * switches back to the required state or an empty star. A second record is then added in the
     * same step. So with A in 09:00-10:00 and a tap on B in that slot, confirming deletes A and
     * adds B.
     */
    public void removeAgendaLocally(Object dataRecord, Object dataRecord2) {
        DataRecord detail = (DataRecord) dataRecord;
        DataRecord detail2 = (DataRecord) dataRecord2;
        String id = detail.getText("id");
        ContentValues cv = new ContentValues();
        cv.put("sessionid", detail.getText("id"));
        cv.put("eventid", EventManager.getInstance().getEventId());
        try {
            DatabaseHelper.deleteRows("myagenda", "sessionid", id);
        } catch (Exception e) {
            DebugLog.log("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }
        if (this.fromAgenda && id.equalsIgnoreCase(sessionId)) {
            if (canRegister) {
                showRegistrationRequired(registerBtn, statusTextView, statusContainer);
            } else {
                starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
            }
            this.isInAgenda = false;
        }
        if (detail2 != null) {
            // Marked as in the agenda before the local add.
            detail2.values.put("ismyagenda", "1");
            addAgendaLocally(detail2, true);

        }
        hideProgress();
    }

    /**
     * Asks whether to drop the sessions already in the slot. On yes each one is marked ismyagenda
     * "0" and removed, either locally, where the new record is added in the same call, or on the
     * server through loadSession with the new record as follow-up. On no only the dialog closes
     * and input is unblocked.
     */
    private void confirmAgendaChange(final List<DataRecord> timeslots, final boolean isAdding, String message, final DataRecord optionalObject) {
        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog fragment) {
                starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                for (DataRecord timeslot : timeslots) {
                    timeslot.values.put("ismyagenda", "0");
                    if (isAdding) {
                        removeAgendaLocally(timeslot, optionalObject);
                    } else {
                        loadSession(timeslot, optionalObject);
                    }
                    fragment.dismiss();
                }
            }
        };

        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog fragment) {
                if (fragment != null) {
                    fragment.dismiss();
                    hideProgress();
                }
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false, message, "", LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), positiveClickListener, negativeClickListener);
    }

    /**
     * A refresh of true means the call came from a subsession row: the main star image is kept and
     * that row is redrawn with ismyagenda "0". isAdding of true removes locally; false removes on
     * the server through loadSession.
     */
    private void confirmAgendaRemoval(final List<DataRecord> agendaList, final boolean isAdding, String message, final boolean refresh, final SessionViewHolder optionalObject) {
        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog fragment) {
                if (fromAgenda && canRegister && !refresh) {
                    showRegistrationRequired(registerBtn, statusTextView, statusContainer);
                }
                if (!refresh) {
                    starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }
                starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                for (DataRecord dt : agendaList) {
                    if (isAdding) {
                        removeAgendaLocally(dt, null);
                    } else {
                        loadSession(dt, null);
                    }
                    if (refresh) {
                        dt.values.put("ismyagenda", "0");
                        bindAgendaCell(optionalObject, dt);
                    }
                }
                fragment.dismiss();
            }
        };

        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog fragment) {
                if (fragment != null) {
                    fragment.dismiss();
                    hideProgress();
                }
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false, message, "", LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), positiveClickListener, negativeClickListener);
    }

    /**
     * One factory serves every loader id: the request, with its id and parameters, comes from the
     * bundle under "agendaRequestObject" and runs through an AgendaManager.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations operations = null;
        if (args != null) {
            operations = args.getParcelable("agendaRequestObject");
        }
        return new AsyncInputLoader<>(getActivity(), new AgendaManager(getActivity()), operations);
    }

    /**
     * Handles replies by loader id: 100020 and 100021 are add and remove replies, 100032 the
     * refresh started by requestAgendaData, and 100034 the initial sync from onCreateView.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {

            case 100020:
            case 100021:
                DataRecord successObject = (DataRecord) data;
                hideProgress();
                // Both message and errormessage present means failure. A message containing
                // "maximum capacity" marks the row full locally, shows only the full label and
                // hides both buttons before the toast.
                if (successObject.getText("message") != null && successObject.getText("errormessage") != null) {
                    if (successObject.getText("message").contains("maximum capacity")) {
                        ContentValues cv = new ContentValues();
                        cv.put("isfull", "1");
                        DatabaseHelper.updateWhereArgs("sessions", cv, "id = ? AND eventid = ?", new String[]{String.valueOf(sessionId), String.valueOf(EventManager.getInstance().getEventId())});
                        session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                        statusContainer.removeAllViews();
                        statusContainer.addView(new RoundedLabelView(getActivity(), LocalizationUtil.getStringFromDb("session_label_full"), fullColor, fullColor, true));
                        registerBtn.setVisibility(View.GONE);
                        statusTextView.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), successObject.getText("message"), Toast.LENGTH_SHORT).show();
                    break;
                }
                // An id means success; ismyagenda "1" switches this screen to registered or a
                // filled star, and "0" to the required state or an empty star.
                if (successObject.getText("id") != null) {
                    String inAgenda = successObject.getText("ismyagenda");

                    if (inAgenda.equalsIgnoreCase("1")) {
                        if (fromAgenda && canRegister) {
                            if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                                showFullState(registerBtn, statusTextView, statusContainer, false);
                            }
                        }
                        if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                            starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                            isInAgenda = true;
                            starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                        }
                    } else if (inAgenda.equalsIgnoreCase("0")) {
                        if (fromAgenda && canRegister) {
                            if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                                showRegistrationRequired(registerBtn, statusTextView, statusContainer);
                                // Unregistering clears a stored full flag so the session can be
                                // registered again.
                                if (session.getText("isfull").equalsIgnoreCase("1")) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("isfull", "0");
                                    DatabaseHelper.updateWhereArgs("sessions", cv, "id = ? AND eventid = ?", new String[]{String.valueOf(sessionId), String.valueOf(EventManager.getInstance().getEventId())});
                                    session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                                }
                            }
                        }
                        if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                            starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            isInAgenda = false;
                            starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                        }
                        // After a swap removal on loader 100021, the session named in
                        // sessionIdToAdd is added next.
                        if (successObject.getText("sessionIdToAdd") != null && loader.getId() == 100021) {
                            DataRecord dtt = new DataRecord();
                            dtt.values.put("id", successObject.getText("sessionIdToAdd"));
                            requestSessionInfo(dtt);
                        }

                    }
                    // Every successful reply triggers the agenda refresh on loader 100032.
                    requestAgendaData();
                } else {
                    hideProgress();
                    if (successObject.hasValue("errormessage"))
                        Snackbar.make(rootView, successObject.getText("errormessage"), Snackbar.LENGTH_LONG).show();
                }
                break;
            case 100032:
                // If the session became full and the first label still reads "registered", the
                // block is redrawn with the full label in front.
                session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                if (session.getText("isfull").equalsIgnoreCase("1")) {
                    TextView statusText = (TextView) statusContainer.getChildAt(0);
                    if (statusText != null) {
                        if (statusText.getText() != null) {
                            if (statusText.getText().toString().equalsIgnoreCase(LocalizationUtil.getStringFromDb("session_label_registered"))) {
                                showFullState(registerBtn, statusTextView, statusContainer, true);
                            }
                        }
                    }
                }
                break;
            // Reloads the agenda row and star after the sync, then runs bindDetails again with a
            // fresh image list.
            case 100034:
                if (progressBar != null) {
                    hideProgress();
                }
                // Sync the agenda state with the stored session row
                if (!StringUtil.isNullOrBlank(agendaIds)) {
                    List<DataRecord> filledList = DatabaseHelper.rawQueryAll(agendaIds);
                    if (filledList.size() > 0) {
                        session = filledList.get(0);
                        if (session.getText("ismyagenda") != null) {
                            if (session.getText("ismyagenda").equalsIgnoreCase("0")) {
                                isInAgenda = false;
                            } else if (session.getText("ismyagenda").equalsIgnoreCase("1")) {
                                isInAgenda = true;
                            }
                        }
                    }
                }
                if (fromAgenda) {
                    agendaUrl = LauncherModules.getLauncherIdByModuleType("107", EventManager.getInstance().getEventId());
                    if (isInAgenda) {
                        starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                        starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                    } else {
                        starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                        starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                    }
                }
                bindDetails(new ArrayList<>());
                break;

        }
    }

    /**
     * A result of 415 without data finishes the host with 415 and a link like
     * "/launcherId:7/detailId:42". RESULT_OK with KEY_TYPE "2" refreshes the rating row, and 6989
     * with the refresh extra is passed on upward. The early returns skip the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 415) {
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.getText("eventid"));
                data.putExtra("linktomodule", "/launcherId:"
                        + agendaUrl + "/detailId:" + sessionId);
                getActivity()
                        .setResult(415, data);
                getActivity().finish();
            }
        } else {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) {
                    return;
                }
                String keyType = data.getStringExtra("KEY_TYPE");
                if (StringUtil.isNullOrBlank(keyType) || !"2".equals(keyType)) {
                    return;
                }
                maybeShowRatingDialog(sessionId);
            } else if (6989 == resultCode) {
                if (data == null || !data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                    return;
                }
                agendaDataRefreshed = true;
                finishWithResult(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws the rating row for "1" or the review row for "2" from the fetched record, which is
     * null when the fetch failed or was skipped. The record becomes the row's tag, so
     * openRatingDialog receives it on tap.
     */
    private void bindRow(String keyType, DataRecord params) {
        if ("1".equals(keyType)) { // rating
            rootView9.findViewById(R.id.view_review_rating).setVisibility(
                    View.VISIBLE);
            rootView9.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView9.findViewById(R.id.view_review_agenda).setVisibility(
                    View.GONE);
            rootView9.findViewById(R.id.view_rating).setVisibility(
                    View.VISIBLE);
            rootView9.findViewById(R.id.view_rating).setOnClickListener(this);
            rootView9.findViewById(R.id.view_rating).setTag(params);
            rootView9.findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));

            RatingBar ratingBar = ((RatingBar) rootView9
                    .findViewById(R.id.rb_speaker));
            LayerDrawable ratingDrawable = (LayerDrawable) ratingBar
                    .getProgressDrawable();
            int count = ratingDrawable.getNumberOfLayers();
            // set layer overlays based on actionImage overlay color
            int layerColor = LocalizationUtil
                    .getEventInt("actionImageOverlayColor");
            int eventEnabledColor = LocalizationUtil.getEventInt("textcolor");
            // Half-transparent text colour: textcolor 0xFF333333 gives hex "ff333333", its last
            // six digits "333333", and "#7F333333".
            int adabtedColor = Color.parseColor("#7F"
                    + Integer.toHexString(eventEnabledColor).substring(2));

            // Layer 2 gets the overlay colour, layer 1 is made fully transparent, and all other
            // layers get the half-transparent text colour.
            for (int i = 0; i < count; i++) {
                if (i == 2) {
                    ratingDrawable.getDrawable(i).setColorFilter(layerColor,
                            PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    ratingDrawable.getDrawable(i).setColorFilter(0x00000000,
                            PorterDuff.Mode.SRC_IN);
                } else {
                    ratingDrawable.getDrawable(i).setColorFilter(adabtedColor,
                            PorterDuff.Mode.SRC_ATOP);
                }
            }

            TextView ratingValue = ((TextView) rootView9
                    .findViewById(R.id.tv_rating_value));
            // set color of the rating value text view
            ratingValue.setTextColor(eventEnabledColor);

            TextView ratingDescription = ((TextView) rootView9
                    .findViewById(R.id.tv_rating_description));
            // set color of the rating description text view
            ratingDescription.setTextColor(adabtedColor);

            rootView9.findViewById(R.id.image_view_arrow).setVisibility(
                    View.GONE);
            DataRecord keyRecord = DatabaseHelper
                    .getFirstRow("ratingsnreviewssettings", "eventid",
                            EventManager.getInstance().getEventId());
            // A missing setting counts as showing ratings.
            boolean showRatings = keyRecord.getTextOrDefault("showratings", "1")
                    .equals("1");

            String averageRating = params == null ? "" : params
                    .getTextOrDefault("averagerating", "0.0");
            // A blank or zero average leaves the bar empty and only a "not rated yet" text.
            if (StringUtil.isNullOrBlank(averageRating)
                    || "0.0".equals(averageRating) || "0".equals(averageRating)) {
                ratingBar.setRating(0);
                if (showRatings) {
                    ratingDescription.setText(LocalizationUtil.getStringFromDb(
                            "session_label_no_rating_yet"));
                } else {
                    ratingDescription.setText(LocalizationUtil.getStringFromDb(
                            "rating_lable_you_not_rated_yet"));
                }
            } else {
                Float rating = 0F;
                try {
                    // Text that is not a number keeps the rating at 0.
                    rating = Float.valueOf(averageRating);
                } catch (NumberFormatException nfe) {
                }
                String deviceId = params == null ? "" : params
                        .getTextOrDefault("deviceid", "");
                String ownRating = params == null ? "" : params
                        .getTextOrDefault("ownrating", "");
                String numberOfRates = params == null ? "" : params
                        .getTextOrDefault("numberofrates", "");

                // With no own rating, the text depends on whether this device has rated and
                // whether ratings are shown; with one, the "you rated" text includes the number of
                // ratings and the own rating.
                if (StringUtil.isNullOrBlank(ownRating)
                        || "0.0".equals(ownRating) || "0".equals(ownRating)) {
                    if (StringUtil.isNullOrBlank(deviceId)) {
                        if (showRatings) {
                            ratingDescription
                                    .setText(String
                                            .format(LocalizationUtil
                                                    .getStringFromDb("session_action_label_rate_not_rated_yet_android"),
                                                    numberOfRates));
                        } else {
                            ratingDescription.setText(LocalizationUtil
                                    .getStringFromDb("rating_lable_you_not_rated_yet"));
                        }
                    } else if (showRatings) {
                        ratingDescription
                                .setText(String.format(
                                        LocalizationUtil
                                                .getStringFromDb("rating_label_ratings_android"),
                                        numberOfRates));
                    } else {
                        ratingDescription.setText("");
                    }
                } else {
                    if (showRatings) {
                        ratingDescription
                                .setText(String
                                        .format(LocalizationUtil
                                                        .getStringFromDb("session_action_label_rate_you_rated_android"),
                                                numberOfRates, ownRating));
                    } else {
                        ratingDescription
                                .setText(String
                                        .format(LocalizationUtil
                                                .getStringFromDb("rating_label_you_rated_android"), ownRating));
                    }
                }
                // Shown ratings display the average; otherwise the bar and value show only the
                // user's own rating.
                if (showRatings) {
                    ratingBar.setRating(rating);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(averageRating);
                } else {
                    float ownRatingValue = 0F;
                    try {
                        ownRatingValue = Float.parseFloat(ownRating);
                    } catch (NumberFormatException nfe) {
                        // not rated yet: leave the bar empty
                    }
                    ratingBar.setRating(ownRatingValue);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(ownRating);
                }
            }
        } else if ("2".equals(keyType)) { // review
            rootView9.findViewById(R.id.view_review_rating).setVisibility(
                    View.VISIBLE);
            rootView9
                    .findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(
                            Color.parseColor("#f4f6f8"));
            rootView9.findViewById(R.id.view_rating).setVisibility(View.GONE);
            int layerButtonColor = LocalizationUtil
                    .getEventInt("actionImageOverlayColor");
            // Agenda mode uses the agenda review view and notes icon; otherwise the standard
            // review view and nav notes icon are used. Both are tinted with the overlay colour.
            if (fromAgenda) {
                rootView9.findViewById(R.id.view_review).setVisibility(
                        View.GONE);
                View reviewView = rootView9
                        .findViewById(R.id.view_review_agenda);
                reviewView.setVisibility(View.VISIBLE);
                reviewView.setTag(params);
                reviewView.setOnClickListener(this);

                ((TextView) rootView9.findViewById(R.id.tv_review_agenda))
                        .setTextColor(LocalizationUtil
                                .getEventInt("textcolor"));
                ((TextView) rootView9.findViewById(R.id.tv_review_agenda))
                        .setText(LocalizationUtil
                                .getStringFromDb("rating_cell_label_review"));
                Drawable drawableCustom = ViewUtils.tintDrawableMultiply(getContext(),
                        R.drawable.icon_notes_agenda, layerButtonColor);
                ImageView editChatImage = ((ImageView) rootView9
                        .findViewById(R.id.iv_edit_agenda));
                editChatImage.setImageDrawable(drawableCustom);
            } else {
                rootView9.findViewById(R.id.view_review_agenda).setVisibility(
                        View.GONE);
                View reviewView = rootView9.findViewById(R.id.view_review);
                reviewView.setVisibility(View.VISIBLE);
                reviewView.setTag(params);
                reviewView.setOnClickListener(this);
                ((TextView) rootView9.findViewById(R.id.tv_review))
                        .setTextColor(LocalizationUtil
                                .getEventInt("textcolor"));
                ((TextView) rootView9.findViewById(R.id.tv_review))
                        .setText(LocalizationUtil
                                .getStringFromDb("rating_cell_label_review"));
                Drawable drawableCustom = ViewUtils.tintDrawableMultiply(getContext(),
                        R.drawable.icon_notes_nav, layerButtonColor);
                ImageView editChatImage = ((ImageView) rootView9
                        .findViewById(R.id.iv_edit));
                editChatImage.setImageDrawable(drawableCustom);
            }
        }
    }

    /**
     * Fetches the event's agenda on the given loader id when online; shouldExecute first clears
     * the cached agenda settings. Offline no loader starts and its reply never arrives.
     */
    private void requestAgendaData(boolean shouldExecute, int loaderId) {
        if (shouldExecute) {
            clearAgendaCache();
        }

        if (DeviceUtils.isOnline(getActivity())) {

            List<ParcelableNameValuePair> requestDataList = new ArrayList<ParcelableNameValuePair>();
            String eventId = EventManager.getInstance().getEventId();
            requestDataList.add(new ParcelableNameValuePair("eventid",
                    eventId));
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(
                    requestDataList, false);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(
                    loaderId, agendaRequestObject);

            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject",
                    asyncInputOperations);
            Loader<Object> loader = getActivity()
                    .getSupportLoaderManager().getLoader(loaderId);

            if (loader != null) {
                getActivity().getSupportLoaderManager()
                        .restartLoader(loaderId, bundle, this)
                        .forceLoad();
                return;
            }
            getActivity().getSupportLoaderManager()
                    .initLoader(loaderId, bundle, this)
                    .forceLoad();
        }
    }
    /**
     * Drops the cached agenda settings of the current event, so the next read takes them from the
     * database again, as the agenda sync has just stored them.
     */
    private void clearAgendaCache() {
        AgendaSettings.removeInstance(EventManager.getInstance().getEventId());
    }

    /**
     * Draws the registration block, the image pager, date and time, and header colours. The block
     * appears only when registration is needed and enabled, and either the personal program is
     * editable or the screen is in agenda mode. It sets the button and label fields later state
     * changes use. Called from onCreateView and again after loader 100034.
     */
    private void bindDetails(List<String> imagesLinks) {

        TextView registerLabel;
        final TextView unregisterLabel;
        Button registerButton;
        Button unregisterButton;
        final Button registerClickButton;
        final Button unregisterClickButton;
        RelativeLayout infoRelativeContainer;
        final PersonalProgramManager personalProgramManager = new PersonalProgramManager(getActivity(), rootView,
                PersonalProgramManager.PersonalProgramItemType.session, sessionId, session.getText("eventid"));

        // Is it possible to register for this session?
        canRegister = session.getTextOrDefault("registrationrequired", "").equals("1") &&
                AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled();

        // If it isn't possible, the column containing the register button should be hidden.
        if ((personalProgramManager.isEditable() && canRegister) || (fromAgenda && canRegister)) {
            final Context context = getContext();

            if (fromAgenda) {
                infoRelativeContainer = rootView.findViewById(R.id.session_registration_container);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            } else {
                infoRelativeContainer = rootView.findViewById(R.id.session_registration_container_prev);
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);

            }

            infoRelativeContainer.setVisibility(View.VISIBLE);
            // infoContainer and statusContainer refer to the same view.
            infoContainer = statusContainer = rootView.findViewById(R.id.tag_container);

            if (fromAgenda) {
                registerLabel = registerButton = rootView.findViewById(R.id.session_register_button);
            } else {
                registerLabel = registerButton = rootView.findViewById(R.id.session_register_button_prev);
            }

            if (fromAgenda) {
                unregisterLabel = unregisterButton = rootView.findViewById(R.id.session_unregister_button);
            } else {
                unregisterLabel = unregisterButton = rootView.findViewById(R.id.session_unregister_button_prev);
            }

            registerView = registerBtn = registerButton;
            unregisterView = statusTextView = unregisterButton;

            if (fromAgenda) {
                infoRelativeContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                infoContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            titleFontColor = LocalizationUtil.getEventInt("titleFontColor");
            titleBackgroundColor = LocalizationUtil.getEventInt("titleBackgroundColor");

            if (fromAgenda) {
                // These casts assume the agenda buttons use a GradientDrawable background.
                GradientDrawable registerActionButtonDrawable = (GradientDrawable) registerButton.getBackground();
                GradientDrawable unregisterActionButtonDrawable = (GradientDrawable) unregisterButton.getBackground();

                registerButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
                registerActionButtonDrawable.setColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
                unregisterButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
                unregisterActionButtonDrawable.setColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
                registerButton.setTypeface(null, Typeface.BOLD);
                unregisterButton.setTypeface(null, Typeface.BOLD);

            } else {
                registerLabel.setTextColor(titleBackgroundColor);
                unregisterLabel.setTextColor(titleBackgroundColor);

                registerButton.setBackgroundColor(titleFontColor);
                unregisterButton.setBackgroundColor(titleFontColor);
            }

            // Any persprog row for this session counts as registered.
            int count = DatabaseHelper.countRowsWhere("persprog", "sessionid", sessionId);
            boolean isRegistered = count > 0;


            DataRecord sessionM = session;

            // Alter the button if the session is full or closed
            boolean isClosed = sessionM.getTextOrDefault("isclosed", "").equals("1");
            boolean isFull = sessionM.getTextOrDefault("isfull", "").equals("1");

            registerButton.setText(LocalizationUtil.getStringFromDb("session_action_register"));
            unregisterButton.setText(LocalizationUtil.getStringFromDb("session_action_unregister"));

            // Implement on click listener for register button
            registerClickButton = registerButton;
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agenda mode goes through toggleAgendaEntry; otherwise an online tap shows
                    // the loading dialog, and PersonalProgramManager later signals finishHandler
                    // or registrationErrorHandler.
                    if (fromAgenda) {
                        toggleAgendaEntry();
                    } else {
                        if (DeviceUtils.isOnline(getContext())) {
                            loadingDialog.show();
                            personalProgramManager.register(registerClickButton, finishHandler,
                                    registrationErrorHandler, loadingDialog);
                        } else {
                            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Implement on click listener for unregister button
            unregisterClickButton = unregisterButton;
            unregisterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fromAgenda) {
                        toggleAgendaEntry();
                    } else {
                        if (DeviceUtils.isOnline(getContext())) {
                            loadingDialog.show();
                            personalProgramManager.toggleAndRefresh(unregisterClickButton, finishHandler,
                                    registrationErrorHandler, loadingDialog);
                        } else {
                            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }

                    }
                }
            });


            // The buttons replace the star in agenda mode. A full session gets the full label
            // first; in the agenda it gets the registered state, full or closed sessions lose the
            // register button, and any other session gets the required state.
            if (fromAgenda) {
                agendaStar.setVisibility(View.GONE);
                actionsLayout.setVisibility(View.GONE);
                if (isFull) {
                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_full");
                    infoContainer.addView(new RoundedLabelView(context, text, fullColor, fullColor, true));

                }
                if (isInAgenda) {
                    showFullState(registerButton, unregisterButton, infoContainer, isFull);

                } else if (isFull || isClosed) {
                    if (isFull && isClosed) {
                        unregisterButton.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                    }
                    if (isFull || isClosed) {

                        if (isFull) {
                            if (isInAgenda) {
                                unregisterButton.setVisibility(View.VISIBLE);
                            } else {
                                unregisterButton.setVisibility(View.GONE);
                            }
                        }
                        registerButton.setVisibility(View.GONE);
                    }

                } else {
                    showRegistrationRequired(registerButton, unregisterButton, infoContainer);
                }

                // A read-only agenda hides both buttons and the labels.
                if (((AgendaSettings.getForCurrentEvent()).isMyAgendaReadOnly())) {
                    unregisterButton.setVisibility(View.GONE);
                    registerButton.setVisibility(View.GONE);
                    infoContainer.setVisibility(View.GONE);
                }


            } else {
                // Show labels on top of the register button
                if (isFull) {

                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_full");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));
                }

                if (isClosed) {
                    String text = LocalizationUtil.getStringFromDb("session_label_closed");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));

                }

                // Set visibility to right button and add a label based on status
                if (isRegistered) {

                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.VISIBLE);

                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_registered");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));

                } else if (!isFull && !isClosed) {

                    registerButton.setVisibility(View.VISIBLE);
                    unregisterButton.setVisibility(View.GONE);

                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_registrationrequired");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));

                } else {
                    // Full or closed, cannot register
                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.GONE);

                }
            }


        } else {
            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);

        }

        final ViewPager mPager = rootView.findViewById(R.id.viewerpager);
        if (session.hasValue("imageurl") && !fromAgenda) {
            // The session image comes first, then every image metavalue of this session.
            imagesLinks.add(session.getText("imageurl"));
            // Quotes in the id are doubled so they cannot break out of the SQL literal
            String query = "SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '"
                    + String.valueOf(sessionId).replace("'", "''") + "'";

            List<DataRecord> imageLinkData = DatabaseHelper.rawQueryAll(query);

            for (DataRecord data : imageLinkData) {
                imagesLinks.add(data.getText("value"));
            }

            if (!fromAgenda) {
                FragmentActivity activity = getActivity();
                ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(activity, imagesLinks, ((LinearLayout) rootView.findViewById(R.id.pager)), ImageView.ScaleType.FIT_CENTER);
                mPager.setAdapter(imagePagerAdapter);

            }
        }

        // The pager is hidden when there are no images or in agenda mode.
        if (imagesLinks.size() == 0 || fromAgenda) {
            mPager.setVisibility(View.GONE);

        }

        // "00/00/0000" marks a missing date; a date that does not parse as dd/MM/yyyy falls back
        // to today.
        if (session.hasValue("date") && !session.getTextOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            Date date;
            try {
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getText("date"));

            } catch (ParseException e) {
                date = new Date();
                e.printStackTrace();
            }

            ViewUtils.setLabelOrHide(R.id.date, TimeFormatter.formatDate(getActivity(), date), rootView);
        }

        // A missing date, or a start or end equal to "1970-01-01 01:00:00", hides both date and
        // time.
        if (session.getTextOrDefault("startdate", "").equals("1970-01-01 01:00:00")
                || session.getTextOrDefault("enddate", "").equals("1970-01-01 01:00:00")
                || session.getTextOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hideView(R.id.time, rootView);
            ViewUtils.hideView(R.id.date, rootView);

        } else {


            // Gives "<start> - <end> <zone label>", with "h" turned into ":" before each time is
            // formatted.
            String timeString = session.getTextOrDefault("starttime", "").replace("h", ":");
            timeString = TimeFormatter.formatTimeString(getActivity(), timeString, "HH:mm");
            timeString += " - ";
            timeString += TimeFormatter.formatTimeString(getActivity(), session.getTextOrDefault("endtime", "").replace("h", ":"), "HH:mm");
            timeString += " ";
            timeString += DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId());
            ViewUtils.setLabelOrHide(R.id.time, timeString, rootView);

        }
        LinearLayout header = rootView.findViewById(R.id.header);
        // Agenda mode centres the title, splits date and time around the middle and uses dark text
        // on white; otherwise the event's title colours apply.
        if (fromAgenda) {
            TextView nameText = rootView.findViewById(R.id.name);
            nameText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            TextView dateText = rootView.findViewById(R.id.date);
            dateText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            TextView timeText = rootView.findViewById(R.id.time);
            timeText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            header.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            nameText.setTextSize(18);
            nameText.setGravity(Gravity.CENTER);
            dateText.setPadding(0, 0, 16, 0);
            timeText.setPadding(16, 0, 0, 0);
            dateText.setGravity(8388613); // Gravity.END
            timeText.setGravity(8388611); // Gravity.START
            dateText.setTextSize(13);
            timeText.setTextSize(13);

            if (isInAgenda) {
                agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(),
                        R.drawable.ic_star_filled,
                        LocalizationUtil.getEventInt("actionImageOverlayColor")));
                agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));


            } else {

                agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(),
                        R.drawable.ic_star_empty,
                        Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));


            }
            agendaStar.setOnClickListener(this);

        } else {
            ((TextView) rootView.findViewById(R.id.name)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.date)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.time)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            header.setBackgroundColor(LocalizationUtil.getEventInt("titleBackgroundColor"));

        }

    }
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Fetches the session's rating ("1") or review ("2") off the main thread and passes it, even
     * when null, to bindRow. The fragment is held through a weak reference so a pending task does
     * not keep it alive.
     */
    private static final class SessionLoadTask extends AsyncTask<String, Void, DataRecord> {

        private WeakReference<SessionDetailFragment> fragmentRef;
        private String mode;

        public SessionLoadTask(SessionDetailFragment session, String mode) {
            fragmentRef = new WeakReference<>(session);
            this.mode = mode;
        }

        @Override
        protected DataRecord doInBackground(String... params) {
            // A collected fragment or blank id yields null.
            if (fragmentRef.get() == null || StringUtil.isNullOrBlank(params[0])) {
                return null;
            }

            switch (mode) {
                case "1":
                    return new RatingReviewManager().fetchRating(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                case "2":
                    return new RatingReviewManager().fetchReview(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                default:
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(DataRecord result) {
            super.onPostExecute(result);

            // A fragment collected during the fetch ends the task without drawing.
            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().bindRow(mode, result);
        }
    }

    /**
     * Looks up the views of one agenda_recycle_view row once and keeps the label texts and colours
     * for its status tags, so bindAgendaCell can fill the same row again.
     */
    class SessionViewHolder {
        // Session status labels, each with its text colour and background colour
        String fullLabel = LocalizationUtil.getStringFromDb("session_label_full");
        int fullLabelColor = Color.WHITE;
        int fullColor = Color.rgb(231, 76, 60);
        String closedLabel = LocalizationUtil.getStringFromDb("session_label_closed");
        int closedLabelColor = Color.WHITE;
        int closedColor = Color.rgb(231, 76, 60);
        String registrationRequiredLabel = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
        int registrationRequiredLabelColor = Color.WHITE;
        int registrationRequiredColor = Color.rgb(243, 156, 18);
        String registeredLabel = LocalizationUtil.getStringFromDb("session_label_registered");
        int registeredLabelColor = Color.WHITE;
        int registeredColor = Color.rgb(46, 204, 113);
        private View rootView;
        private LinearLayout tagContainer;
        private TextView nameView;
        private TextView premiumExtraLineView;
        private TextView dateTimeView;
        private TextView locationView;
        private TextView speakersView;
        private ImageView starImage;
        private ImageView trackImage1;
        private ImageView trackImage2;
        private ImageView trackImage3;
        private ImageView trackImage4;
        private ImageView trackImage5;
        private LinearLayout agendaSessionLayout;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;
        private LinearLayout statusContainer;
        private View sideLine;
        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;
        private GradientDrawable track1Circle;
        private GradientDrawable track2Circle;
        private GradientDrawable track3Circle;
        private GradientDrawable track4Circle;
        private GradientDrawable track5Circle;

        /**
         * Applies the app font and event text colour to the text views. It keeps the track_circle
         * layer of each dot's LayerDrawable so bindAgendaCell can recolour the dots later.
         */
        public SessionViewHolder(View rootView) {
            this.rootView = rootView;
            nameView = (TextView) rootView.findViewById(R.id.tv_session_name);
            premiumExtraLineView = (TextView) rootView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeView = (TextView) rootView.findViewById(R.id.tv_session_date_and_time);
            locationView = (TextView) rootView.findViewById(R.id.tv_session_location);
            speakersView = (TextView) rootView.findViewById(R.id.tv_session_speakers);
            starImage = (ImageView) rootView.findViewById(R.id.image_view_star_my_agenda);
            trackImage1 = (ImageView) rootView.findViewById(R.id.track_color1);
            trackImage2 = (ImageView) rootView.findViewById(R.id.track_color2);
            trackImage3 = (ImageView) rootView.findViewById(R.id.track_color3);
            trackImage4 = (ImageView) rootView.findViewById(R.id.track_color4);
            trackImage5 = (ImageView) rootView.findViewById(R.id.track_color5);
            agendaSessionLayout = (LinearLayout) rootView.findViewById(R.id.linear_agenda_session);
            locationLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_location);
            speakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            statusContainer = (LinearLayout) rootView.findViewById(R.id.linear_circle);
            sideLine = rootView.findViewById(R.id.side_line);
            meetingImage = (ImageView) rootView.findViewById(R.id.meeting_image);
            speakerImage = (ImageView) rootView.findViewById(R.id.iv_session_speaker);
            locationImage = (ImageView) rootView.findViewById(R.id.iv_session_location);

            ViewUtils.applyFont(nameView);
            ViewUtils.setTextViewColor(R.id.tv_session_name, LocalizationUtil.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(premiumExtraLineView);
            ViewUtils.setTextViewColor(R.id.tv_session_premium_extra_line, LocalizationUtil.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(dateTimeView);
            ViewUtils.setTextViewColor(R.id.tv_session_date_and_time, LocalizationUtil.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(locationView);
            ViewUtils.setTextViewColor(R.id.tv_session_location, LocalizationUtil.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(speakersView);
            ViewUtils.setTextViewColor(R.id.tv_session_speakers, LocalizationUtil.getEventInt("textcolor"), rootView);

            LayerDrawable layerDrawable1 = (LayerDrawable) trackImage1.getDrawable();
            LayerDrawable layerDrawable2 = (LayerDrawable) trackImage2.getDrawable();
            LayerDrawable layerDrawable3 = (LayerDrawable) trackImage3.getDrawable();
            LayerDrawable layerDrawable4 = (LayerDrawable) trackImage4.getDrawable();
            LayerDrawable layerDrawable5 = (LayerDrawable) trackImage5.getDrawable();

            track1Circle = (GradientDrawable) layerDrawable1.findDrawableByLayerId(R.id.track_circle);
            track2Circle = (GradientDrawable) layerDrawable2.findDrawableByLayerId(R.id.track_circle);
            track3Circle = (GradientDrawable) layerDrawable3.findDrawableByLayerId(R.id.track_circle);
            track4Circle = (GradientDrawable) layerDrawable4.findDrawableByLayerId(R.id.track_circle);
            track5Circle = (GradientDrawable) layerDrawable5.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Shows the location line with the given text; hideLocation hides the whole line.
         */
        public void showLocation(String location) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText(location);
        }

        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

    }

}
