package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions asked in one session (argument "sessionid") or to one speaker ("speakerid"), page
 * by page from question/get, with the like, dislike and moderation controls of the viewer's role.
 * Each control's change is sent through QuestionRequestHandler under the operation id of its
 * AskQuestionListener callback. Offline, the questions stored by the last fetch are shown.
 */
public class QuestionListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, AskQuestionListener {

    private static final int PAGE_SIZE = 10;
    private static final int MENU_ASK = 9101;
    private static final int MENU_EDIT = 9102;
    private static final int MENU_RECENT = 9103;
    private static final int MENU_POPULAR = 9104;
    private static final int MENU_INFO = 9105;

    private View rootView;
    private RecyclerView questionsList;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private ProgressBar progressBar;
    private AskQuestionAdapter adapter;
    private List<DataRecord> questions = new ArrayList<>();
    private String eventId;
    private String sessionId;
    private String speakerId;
    private String title;
    private String registrantRole = AskQuestionStrings.attendeeRole;
    private DataRecord settings;
    private String viewType = AskQuestionStrings.recentSort;
    private boolean editMode;
    /**
     * Offset of the page being fetched, or -1 when no fetch runs; a page request for the same
     * offset while it runs is ignored.
     */
    private int loadingOffset = -1;
    /** False once a page came back with fewer than PAGE_SIZE questions. */
    private boolean hasMorePages = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        speakerId = args.getString("speakerid");
        title = sessionId != null ? args.getString("sessionname") : args.getString("speakername");
        settings = DatabaseHelper.getFirstRow("questionsettings", "eventid", eventId);
        registrantRole = findRole(args);
        setHasOptionsMenu(true);
        Tracker.trackScreen(this, Tracker.buildPath("102", "list", sessionId != null ? sessionId : speakerId));
    }

    /**
     * The first entry of the signed-in registrant's reg_roles, as the session list reads it. A
     * speaker counts as one only for the questions to themself; opened by that speaker from their
     * own page ("speakerAsAttendee" false) they answer as the speaker.
     */
    private String findRole(Bundle args) {
        String role = AskQuestionStrings.attendeeRole;
        String registrantId = SessionStore.getRegistrantId(getActivity());
        if (!StringUtil.isNullOrBlank(registrantId)) {
            String roles = DatabaseHelper.getFirstRow("registrant", "id", registrantId).getText("reg_roles");
            if (!StringUtil.isNullOrBlank(roles) && !StringUtil.isNullOrBlank(roles.split(",")[0])) {
                role = roles.split(",")[0];
            }
        }
        if (speakerId != null) {
            if (args.containsKey("speakerAsAttendee") && !args.getBoolean("speakerAsAttendee")) {
                role = AskQuestionStrings.speakerRole;
            } else if (role.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
                DataRecord speaker = DatabaseHelper.getFirstRow("speakers", "id", speakerId);
                if (!speaker.hasValue("registrantid") || !speaker.getText("registrantid").equalsIgnoreCase(registrantId)) {
                    role = AskQuestionStrings.attendeeRole;
                }
            }
        }
        return role;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_question_list, container, false);
        questionsList = rootView.findViewById(R.id.recycle_view_questions);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        emptyView = rootView.findViewById(R.id.tv_question_not_available);
        progressBar = rootView.findViewById(R.id.pb_loading);

        questionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AskQuestionAdapter(questions, getActivity(), this, registrantRole, settings, PAGE_SIZE);
        questionsList.setAdapter(adapter);

        emptyView.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelContentUnavailable));
        emptyView.setVisibility(View.GONE);
        ViewUtils.applyFont(emptyView);
        ViewUtils.setTextViewColor(R.id.tv_question_not_available, LocalizationUtil.getEventInt("textcolor"), rootView);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadQuestions(0);
            }
        });
        return rootView;
    }

    /**
     * Reloads the first page on every resume, so a question asked or answered on another screen
     * shows when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(questions.isEmpty() ? View.VISIBLE : View.GONE);
        loadQuestions(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        questionsList = null;
        refreshLayout = null;
        emptyView = null;
        progressBar = null;
        rootView = null;
    }

    /**
     * Fetches the page that starts at offset. The offset pair goes last, as fetchQuestions stops
     * reading the pairs at it. Offline, the first page shows the stored questions instead.
     */
    private void loadQuestions(int offset) {
        if (!DeviceUtils.isOnline(getActivity())) {
            refreshLayout.setRefreshing(false);
            if (offset == 0) {
                showStoredQuestions();
            }
            return;
        }
        if (loadingOffset == offset || (offset > 0 && !hasMorePages)) {
            return;
        }
        loadingOffset = offset;
        List<ParcelableNameValuePair> pairs = new ArrayList<>();
        pairs.add(new ParcelableNameValuePair("eventid", eventId));
        if (sessionId != null) {
            pairs.add(new ParcelableNameValuePair("sessionid", sessionId));
        } else {
            pairs.add(new ParcelableNameValuePair("speakerid", speakerId));
        }
        addRegistrant(pairs);
        pairs.add(new ParcelableNameValuePair("udid", EmailSettings.getDeviceId(getContext())));
        pairs.add(new ParcelableNameValuePair("viewtype", viewType));
        pairs.add(new ParcelableNameValuePair("limit", String.valueOf(PAGE_SIZE)));
        pairs.add(new ParcelableNameValuePair("offset", String.valueOf(offset)));
        runOperation(10003, new QuestionRequestObject(pairs, false));
    }

    private void addRegistrant(List<ParcelableNameValuePair> pairs) {
        String registrantId = SessionStore.getRegistrantId(getActivity());
        if (!StringUtil.isNullOrBlank(registrantId)) {
            pairs.add(new ParcelableNameValuePair("registrant", registrantId));
        }
    }

    /**
     * The questions the last fetch stored for this session or speaker, newest first, or the most
     * liked first in the popular view.
     */
    private void showStoredQuestions() {
        String column = sessionId != null ? "question_sessionid" : "question_speakerid";
        String orderBy = viewType.equals(AskQuestionStrings.popularSort)
                ? "CAST(like_count AS INTEGER) DESC, question_timestampcreated DESC"
                : "question_timestampcreated DESC";
        List<DataRecord> stored = DatabaseHelper.queryRowsWithArgsOrdered("question",
                column + " = ? AND eventid = ?", new String[]{sessionId != null ? sessionId : speakerId, eventId}, orderBy);
        showQuestions(stored, 0);
    }

    /**
     * Replaces the list with the first page (offset 0) or adds a later page to it.
     */
    private void showQuestions(List<DataRecord> page, int offset) {
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        if (offset == 0) {
            questions.clear();
        }
        questions.addAll(page);
        hasMorePages = page.size() >= PAGE_SIZE;
        adapter.setQuestions(questions, offset > 0);
        emptyView.setVisibility(questions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends one action on a question: the event, the question and the registrant, plus the login
     * that ApiClient adds.
     */
    private void sendAction(int operationId, Object obj) {
        DataRecord question = (DataRecord) obj;
        List<ParcelableNameValuePair> pairs = new ArrayList<>();
        pairs.add(new ParcelableNameValuePair("eventid", eventId));
        pairs.add(new ParcelableNameValuePair("questionid", question.getText("id")));
        addRegistrant(pairs);
        pairs.add(new ParcelableNameValuePair("udid", EmailSettings.getDeviceId(getContext())));
        runOperation(operationId, new QuestionRequestObject(pairs, false));
    }

    private void runOperation(int operationId, QuestionRequestObject request) {
        Bundle args = new Bundle();
        args.putParcelable("questionRequestObject", new AsyncInputOperations(operationId, request));
        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // Restarted when it exists, so each action runs with its own question.
        if (loaderManager.getLoader(operationId) != null) {
            loaderManager.restartLoader(operationId, args, this).forceLoad();
        } else {
            loaderManager.initLoader(operationId, args, this).forceLoad();
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations data = null;
        if (args != null) {
            data = args.getParcelable("questionRequestObject");
        }
        return new DataLoader<>(getActivity(), new QuestionRequestHandler(getActivity()), data);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (rootView == null) {
            if (loader.getId() == 10003) {
                loadingOffset = -1;
            }
            return;
        }
        if (loader.getId() == 10003) {
            int offset = loadingOffset < 0 ? 0 : loadingOffset;
            loadingOffset = -1;
            if (data instanceof QuestionRequestObject) {
                showQuestions((List<DataRecord>) ((QuestionRequestObject) data).getAttachment(), offset);
            } else {
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                showError(data);
            }
            return;
        }
        if (data instanceof DataRecord) {
            // The answer holds the fields the server changed; they replace those of the row.
            DataRecord changed = (DataRecord) data;
            for (DataRecord question : questions) {
                if (question.getText("id") != null && question.getText("id").equals(changed.getText("id"))) {
                    question.values.putAll(changed.values);
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            // The control already shows the change; a refused one is undone by reloading.
            showError(data);
            loadQuestions(0);
        }
    }

    private void showError(Object data) {
        String message = data instanceof String && !StringUtil.isNullOrBlank((String) data)
                ? (String) data : LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage);
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Speakers answer questions but ask none; the others get the ask action.
        if (!registrantRole.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
            menu.add(Menu.NONE, MENU_ASK, 0, LocalizationUtil.getStringFromDb(AskQuestionStrings.askQuestionTitleKey))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (SessionStore.isLoggedIn()) {
            menu.add(Menu.NONE, MENU_EDIT, 1, LocalizationUtil.getStringFromDb(editMode ? AskQuestionStrings.actionDoneEditing : AskQuestionStrings.actionEdit))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, MENU_RECENT, 2, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelMostRecent));
        menu.add(Menu.NONE, MENU_POPULAR, 3, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelMostPopular));
        MenuItem info = menu.add(Menu.NONE, MENU_INFO, 4, "info");
        info.setIcon(R.drawable.icon_question_nav);
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ASK:
                openAddQuestion();
                return true;
            case MENU_EDIT:
                editMode = !editMode;
                adapter.setEditMode(editMode);
                item.setTitle(LocalizationUtil.getStringFromDb(editMode ? AskQuestionStrings.actionDoneEditing : AskQuestionStrings.actionEdit));
                return true;
            case MENU_RECENT:
            case MENU_POPULAR:
                viewType = item.getItemId() == MENU_POPULAR ? AskQuestionStrings.popularSort : AskQuestionStrings.recentSort;
                loadQuestions(0);
                return true;
            case MENU_INFO:
                openHelp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the help of the viewer's role, with the like and dislike entries as the event's
     * settings allow them.
     */
    private void openHelp() {
        Intent intent = new Intent();
        intent.putExtra("screen", registrantRole);
        intent.putExtra("showlike", settings.getTextOrDefault("allowlike", "1").equalsIgnoreCase("1"));
        intent.putExtra("dislike", settings.getTextOrDefault("allowdislike", "1").equalsIgnoreCase("1"));
        Navigator.openActivity(getActivity(), intent, Navigator.helpScreen, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelInfo));
    }

    /**
     * Opens the question form for this session or speaker, with anonymous questions offered as the
     * event's settings allow.
     */
    private void openAddQuestion() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        if (sessionId != null) {
            intent.putExtra("sessionid", sessionId);
        } else {
            intent.putExtra("speakerid", speakerId);
        }
        intent.putExtra("anonymous", settings.getTextOrDefault("allowanonymous", "0").equals("1"));
        Navigator.openActivity(getActivity(), intent, Navigator.addQuestionClassName, title);
    }

    // AskQuestionListener: the adapter has already changed the row; each callback sends the change.
    // onLoaded, called when a control is used while signed out, is BaseFragment's: it opens Login.

    @Override
    public void onProgressChanged(int progress, int max) {
        loadQuestions(progress);
    }

    @Override
    public void onUpdate(Object obj) {
        sendAction(10004, obj);
    }

    @Override
    public void onStart(Object obj) {
        sendAction(10005, obj);
    }

    @Override
    public void onComplete(Object obj) {
        sendAction(10006, obj);
    }

    @Override
    public void onFinishData(Object obj) {
        sendAction(10007, obj);
    }

    @Override
    public void onLoad(Object obj) {
        sendAction(10008, obj);
    }

    @Override
    public void onAttach(Object obj) {
        sendAction(100017, obj);
    }

    @Override
    public void onResult(Object obj) {
        sendAction(10009, obj);
    }

    @Override
    public void onRetry(Object obj) {
        sendAction(10010, obj);
    }

    @Override
    public void onSubmit(Object obj) {
        sendAction(10011, obj);
    }

    @Override
    public void onDismiss(Object obj) {
        sendAction(100018, obj);
    }

    @Override
    public void onError(Object obj) {
        sendAction(10012, obj);
    }

    @Override
    public void onPreview(Object obj) {
        sendAction(10016, obj);
    }

    @Override
    public void onCancel(Object obj) {
        sendAction(10013, obj);
    }
}
