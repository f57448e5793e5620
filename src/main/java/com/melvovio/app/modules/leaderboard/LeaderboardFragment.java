/*
 * Shows a ranked list of records: the first three fill a fixed podium section, and the rest go
 * into a RecyclerView whose adapter reads the fragment's own entries list shifted by three. Each
 * fetch runs in LoadEntriesTask, which calls LeaderboardLoader with an offset and hands the page
 * to showEntries on the main thread; only one task is kept, and starting a new one cancels the
 * old. Pull-to-refresh and scrolling to the bottom both go through loadData, which derives the
 * next offset from the "Position" value of a loaded record. The views must exist before a page
 * arrives, so the first load starts in onActivityCreated, after onCreateView has bound every view.
 */
package com.melvovio.app.modules.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Podium views for ranks one to three, bound in onCreateView and filled by showEntries. Their
     * pictures and initials also carry the DataRecord as a tag so that onClick can open details.
     */
    private View profilePicFrame1;
    private View profilePicFrame2;
    private View profilePicFrame3;
    private RoundedImageView profilePicture1;
    private TextView profileInitial1;
    private TextView nameView1;
    private TextView pointsView1;
    private RoundedImageView profilePicture2;
    private TextView nameView2;
    private TextView profileInitial2;
    private TextView pointsView2;
    private RoundedImageView profilePicture3;
    private TextView profileInitial3;
    private TextView nameView3;
    private TextView pointsView3;

    /**
     * The last page delivered by LoadEntriesTask. Each new page replaces it rather than being
     * appended to it; index 0 to 2 feed the podium and index 3 onward feed the adapter.
     */
    private List<DataRecord> entries;
    private RecyclerView recyclerView;

    /**
     * The single load in flight. loadData and computeOffset check its status so they don't start a
     * duplicate, and onDestroy cancels it.
     */
    private LoadEntriesTask loadTask;
    private LeaderboardAdapter adapter;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private String currentUserId;
    private int textColor;
    /**
     * -1 until computeOffset first runs, so the first load in onActivityCreated asks for offset
     * -1, and showEntries treats a negative offset as the first load, when it looks for the
     * current user.
     */
    private int offset = -1;

    /**
     * Set true when a drag starts and false once a load-more fires, so each drag gesture can
     * trigger at most one load-more.
     */
    private boolean scrollIdle;
    /**
     * Scroll snapshot taken in onScrolled: visible child count, total item count and first visible
     * adapter position, compared to detect the end of the list.
     */
    private int visibleCount;
    private int totalCount;
    private int firstVisible;

    /**
     * Index into the list (entries index minus 2) where the current user was found on the first
     * load; it is not reset between loads.
     */
    private int userPosition;
    /**
     * Keeps the offline toast to one showing for the life of this fragment instance, because
     * nothing in this class sets it back to false.
     */
    private boolean connectionAlerted = false;

    /**
     * Shows the instruction message and hides the list and loading views. It does nothing if the
     * reused root view is null.
     */
    private void showEmptyState() {
        View rootView = viewReused();
        if (rootView != null) {
            rootView.findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_loading).setVisibility(View.GONE);

            final TextView message = rootView.findViewById(R.id.tv_message);
            message.setText(LocalizationUtil.getStringFromDb("leaderboard_label_instruction_text"));

        }
    }

    private void openInfo() {
      Navigator.openWithType(getActivity(), new Intent(), Navigator.INFO_SCREEN, LocalizationUtil.getStringFromDb("aroundme_label_info"), Navigator.NavigationType.Activity, true);
    }

    /**
     * Picks a reference record, reads its "Position", and derives the offset for the next fetch;
     * an empty or null list yields offset 0. It is synchronized on the fragment, so two calls
     * cannot update offset at the same time.
     */
    private synchronized void computeOffset(boolean addMore) {
        int newOffset = 0;
        if (entries != null && !entries.isEmpty()) {
            // Which record is the reference: with 1 entry the only one, with 2 or 3 the last, on
            // load-more the last, and on refresh the fourth (index 3), which is the first row of
            // the list below the podium.
            int i = entries.size();
            DataRecord last;
            if (1 == i) {
                last = entries.get(0);
            } else if (3 >= i) {
                last = entries.get(i - 1);
            } else if (addMore) {
                last = entries.get(i - 1);
            } else {
                last = entries.get(3);
            }
            int pos;
            try {
                // Integer.valueOf throws NumberFormatException for a missing (null) or non-numeric
                // Position. The catch then ends the refresh spinner and returns, so no load
                // starts.
                pos = Integer.valueOf(last.values.get("Position"));
            } catch (NumberFormatException e) {
                if (!addMore) swipeRefresh.setRefreshing(false);
                return;
            }

            // A refresh reloads from 25 before the reference position, clamped at 0. For example,
            // Position 40 gives offset 15, and Position 10 gives -15, which is clamped to 0.
            if (!addMore) {
                pos  = pos - 25;
                if (pos >= 0) newOffset = pos;
            } else {
                newOffset = pos;
            }
        }
        AppConfig.DebugLog.log("TC : Leaderboard", "Offsets : " + offset + " : " + newOffset);
        // Skips the fetch only if the same offset is already loading. A different offset goes on
        // to loadFromOffset, which cancels the running task.
        if (offset == newOffset && loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            AppConfig.DebugLog.log("TC : Leaderboard","Already loading data so skip");
            return;
        }
        offset = newOffset;
        loadFromOffset(newOffset, addMore);
    }

    /**
     * Ends whichever indicator this kind of load uses: the bottom progress bar for load-more, or
     * the swipe spinner for refresh.
     */
    private void hideLoading(boolean addMore) {
        if (addMore) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // The progressBar check guards the swipeRefresh call as well; both views are assigned
            // together in onCreateView.
            if (progressBar != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only a task that is still running. A finished task's onPostExecute has already
        // run, so there is nothing to stop.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with a DataRecord react: the podium pictures and initials, and the
        // list rows tagged in onBindViewHolder.
        if (v.getTag() instanceof DataRecord) {
            openDetails((DataRecord) v.getTag());
        }
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    private void openDetails(DataRecord record) {
        // If the user is not logged in and the login mode is "loginenabled", the tap is only
        // logged and no screen opens. In every other case the attendee detail screen opens.
        if (!SessionStore.isLoggedIn(getContext()) && SessionStore.getLoginMode(getContext()).equals("loginenabled")) {
            AppConfig.DebugLog.log("TC: Leaderboard", "No permission for details");
        } else {
            Intent intent = new Intent();
            // The detail screen receives the record's RegistrantId under the "id" extra.
            intent.putExtra("id", record.values.get("RegistrantId"));

            Navigator.openActivity(getActivity(), intent, Navigator.ATTENDEE_DETAIL, LocalizationUtil.getStringFromDb("attendee_title_detail"));
        }
    }

    /**
     * Shared entry point for refresh (addMore false) and load-more (addMore true).
     */
    private void loadData(boolean addMore) {
        // If a load is already running, this request is dropped. Its indicator is hidden at once,
        // so neither the spinner nor the progress bar stays stuck waiting for it.
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            AppConfig.DebugLog.log("Leaderboard","Skip Loading already loading : " + addMore);
            hideLoading(addMore);
            return;
        }
        // The fetch starts before the connectivity check, so a load is still attempted while
        // offline; the toast only informs the user.
        computeOffset(addMore);

        if (!connectionAlerted && !DeviceUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            connectionAlerted = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance keeps entries, offset, adapter and loadTask across configuration
        // changes. After a rotation, the reload below therefore uses the last computed offset
        // instead of -1.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // Starts loading before currentUserId is read. This is fine because onPostExecute is
        // posted to the main thread and cannot run until this method returns, so the ID is set
        // before showEntries compares it.
        loadFromOffset(offset, false);

        // The logged-in user's ID, used to highlight that user's row and to scroll to it on the
        // first load.
        currentUserId = SessionStore.getPrefs(getContext().getApplicationContext()).getString("id");

        if (getArguments() != null) {
            Analytics.EventTracker.track("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.track(this, Tracker.createEvent("104", "list", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_leader_board, container, false);

        recyclerView = view.findViewById(R.id.rv_leader);
        textColor = LocalizationUtil.getEventInt("textcolor");

        View top3Wrapper = view.findViewById(R.id.rl_top_leader);
        top3Wrapper.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));

        // Frame 1 gets a 4dp white ring and frames 2 and 3 get a 2dp ring. The stroke is applied
        // only when the layout's background is a GradientDrawable.
        int thickStrokeWidth = DensityUtils.dpToPx(4.0F, getContext());
        int strokeWidth = DensityUtils.dpToPx(2.0F, getContext());

        profilePicFrame1 = view.findViewById(R.id.view_profile_pic1);
        Drawable background = profilePicFrame1.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setStroke(thickStrokeWidth, Color.WHITE);
        }

        profilePicFrame2 = view.findViewById(R.id.view_profile_pic2);
        background = profilePicFrame2.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setStroke(strokeWidth, Color.WHITE);
        }

        profilePicFrame3 = view.findViewById(R.id.view_profile_pic3);
        background = profilePicFrame3.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setStroke(strokeWidth, Color.WHITE);
        }

        // Top 3
        profilePicture1 = view.findViewById(R.id.iv_profile_picture1);
        profilePicture2 = view.findViewById(R.id.iv_profile_picture2);
        profilePicture3 = view.findViewById(R.id.iv_profile_picture3);

        profilePicture1.setOnClickListener(this);
        profilePicture2.setOnClickListener(this);
        profilePicture3.setOnClickListener(this);

        nameView1 = view.findViewById(R.id.tv_name1);
        nameView2 = view.findViewById(R.id.tv_name2);
        nameView3 = view.findViewById(R.id.tv_name3);

        pointsView1 = view.findViewById(R.id.tv_point1);
        pointsView2 = view.findViewById(R.id.tv_point2);
        pointsView3 = view.findViewById(R.id.tv_point3);

        // Placeholder point labels shown until a page arrives and bindEntry overwrites them.
        pointsView1.setText("0 " + LocalizationUtil.getStringOrDefault("general_label_points_short", "pt"));
        pointsView2.setText("0 " + LocalizationUtil.getStringOrDefault("general_label_points_short", "pt"));
        pointsView3.setText("0 " + LocalizationUtil.getStringOrDefault("general_label_points_short", "pt"));

        profileInitial1 = view.findViewById(R.id.tv_profile_initial1);
        profileInitial2 = view.findViewById(R.id.tv_profile_initial2);
        profileInitial3 = view.findViewById(R.id.tv_profile_initial3);

        profileInitial1.setOnClickListener(this);
        profileInitial2.setOnClickListener(this);
        profileInitial3.setOnClickListener(this);

        progressBar = view.findViewById(R.id.pb_loading);
        swipeRefresh = view.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        ViewUtils.applyFonts((ViewGroup) view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 77 is the ID that onCreateOptionsMenu gives the info item; any other item goes straight
        // to the superclass.
        if (item.getItemId() == 77) {
            openInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Adds an always-visible info action whose icon is tinted with the event's
        // navigationColor.
        MenuItem item = menu.add(Menu.NONE, 77, 0, LocalizationUtil.getStringFromDb("aroundme_label_info"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final Drawable drawable = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_info, LocalizationUtil.getEventInt("navigationColor"));
        item.setIcon(drawable);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Replaces the current task with a new one for this offset. The old one is cancelled with
     * interruption, and its onCancelled still delivers whatever records it returned.
     */
    private void loadFromOffset(int offset, boolean addMore) {
        AppConfig.DebugLog.log("TC : Leaderboard", "Loading data from offset : " + offset);
        // Cancelling a task that has already finished has no effect on it, so this is harmless
        // after a completed load.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadEntriesTask(this, addMore, offset);
        loadTask.execute();
    }

    /**
     * The offset parameter shadows the field; both checks of offset below use the value the task
     * was started with.
     */
    private void showEntries(List<DataRecord> records, boolean addMore, int offset) {
        // An empty or failed page leaves an already shown list in place. The empty state appears
        // only when nothing has been loaded yet.
        if (records == null || records.isEmpty()) {
            if (entries == null || entries.isEmpty()) {
                showEmptyState();
            }
            return;
        }

        // Each page replaces the data the adapter reads, so a load-more shows the new page instead
        // of extending the list.
        entries = records;
        int actualTotalSize = records.size();
       AppConfig.DebugLog.log("TC : Leaderboard", "Got size of record : " + actualTotalSize);
        // With three or fewer records, only the matching podium slots are filled and the list area
        // is swapped for the instruction message, because the adapter would have no rows.
        if (3 >= actualTotalSize) {
            switch (actualTotalSize) {
                case 3:
                    profilePicture1.setTag(records.get(0));
                    profileInitial1.setTag(records.get(0));
                    bindEntry(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"), records.get(0).values.get("Points"), profilePicture1, nameView1, pointsView1, profileInitial1);
                    String s1 = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}), 1, records.get(0).values.get("Points"));
                    profilePicFrame1.setContentDescription(s1);
                    nameView1.setContentDescription(s1);
                    pointsView1.setContentDescription(s1);

                    profilePicture2.setTag(records.get(1));
                    profileInitial2.setTag(records.get(1));
                    bindEntry(records.get(1).values.get("ImageUrl"), records.get(1).values.get("FirstName"), records.get(1).values.get("Name"), records.get(1).values.get("Points"), profilePicture2, nameView2, pointsView2, profileInitial2);
                    String s2 = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(1).values.get("FirstName"), records.get(1).values.get("Name")}), 2, records.get(1).values.get("Points"));
                    profilePicFrame2.setContentDescription(s2);
                    nameView2.setContentDescription(s2);
                    pointsView2.setContentDescription(s2);

                    profilePicture3.setTag(records.get(2));
                    profileInitial3.setTag(records.get(2));
                    bindEntry(records.get(2).values.get("ImageUrl"), records.get(2).values.get("FirstName"), records.get(2).values.get("Name"), records.get(2).values.get("Points"), profilePicture3, nameView3, pointsView3, profileInitial3);
                    String s3 = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(2).values.get("FirstName"), records.get(2).values.get("Name")}), 3, records.get(2).values.get("Points"));
                    profilePicFrame3.setContentDescription(s3);
                    nameView3.setContentDescription(s3);
                    pointsView3.setContentDescription(s3);
                    break;
                case 2:
                    profilePicture1.setTag(records.get(0));
                    profileInitial1.setTag(records.get(0));
                    bindEntry(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"), records.get(0).values.get("Points"), profilePicture1, nameView1, pointsView1, profileInitial1);
                    String s4 = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}), 1, records.get(0).values.get("Points"));
                    profilePicFrame1.setContentDescription(s4);
                    nameView1.setContentDescription(s4);
                    pointsView1.setContentDescription(s4);

                    profilePicture2.setTag(records.get(1));
                    profileInitial2.setTag(records.get(1));
                    bindEntry(records.get(1).values.get("ImageUrl"), records.get(1).values.get("FirstName"), records.get(1).values.get("Name"), records.get(1).values.get("Points"), profilePicture2, nameView2, pointsView2, profileInitial2);
                    String s5 = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(1).values.get("FirstName"), records.get(1).values.get("Name")}), 2, records.get(1).values.get("Points"));
                    profilePicFrame2.setContentDescription(s5);
                    nameView2.setContentDescription(s5);
                    pointsView2.setContentDescription(s5);
                    break;
                case 1:
                    profilePicture1.setTag(records.get(0));
                    profileInitial1.setTag(records.get(0));
                    bindEntry(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"), records.get(0).values.get("Points"), profilePicture1, nameView1, pointsView1, profileInitial1);
                    String s6 = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}), 1, records.get(0).values.get("Points"));
                    profilePicFrame1.setContentDescription(s6);
                    nameView1.setContentDescription(s6);
                    pointsView1.setContentDescription(s6);
                    break;
            }
            // Slots beyond the record count keep whatever they showed before, since the switch
            // only touches filled ranks.
            showEmptyState();
            return;
        }

        // More than three records: the first three of this page fill the podium, whichever offset
        // the page started at.
        profilePicture1.setTag(records.get(0));
        profileInitial1.setTag(records.get(0));
        bindEntry(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"), records.get(0).values.get("Points"), profilePicture1, nameView1, pointsView1, profileInitial1);
        // The accessibility text uses the localized format with the joined name, the podium rank
        // (1, 2 or 3) and the points. It is set on the frame, name and points so each reads the
        // same.
        String sa = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}), 1, records.get(0).values.get("Points"));
        profilePicFrame1.setContentDescription(sa);
        nameView1.setContentDescription(sa);
        pointsView1.setContentDescription(sa);

        profilePicture2.setTag(records.get(1));
        profileInitial2.setTag(records.get(1));
        bindEntry(records.get(1).values.get("ImageUrl"), records.get(1).values.get("FirstName"), records.get(1).values.get("Name"), records.get(1).values.get("Points"), profilePicture2, nameView2, pointsView2, profileInitial2);
        String sb = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(1).values.get("FirstName"), records.get(1).values.get("Name")}), 2, records.get(1).values.get("Points"));
        profilePicFrame2.setContentDescription(sb);
        nameView2.setContentDescription(sb);
        pointsView2.setContentDescription(sb);

        profilePicture3.setTag(records.get(2));
        profileInitial3.setTag(records.get(2));
        bindEntry(records.get(2).values.get("ImageUrl"), records.get(2).values.get("FirstName"), records.get(2).values.get("Name"), records.get(2).values.get("Points"), profilePicture3, nameView3, pointsView3, profileInitial3);
        String sc = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(new String[]{records.get(2).values.get("FirstName"), records.get(2).values.get("Name")}), 3, records.get(2).values.get("Points"));
        profilePicFrame3.setContentDescription(sc);
        nameView3.setContentDescription(sc);
        pointsView3.setContentDescription(sc);

        // Switches from the loading or empty views to the list now that rows exist.
        if (viewReused() != null) {
            viewReused().findViewById(R.id.view_empty).setVisibility(View.GONE);
            viewReused().findViewById(R.id.view_loading).setVisibility(View.GONE);
            viewReused().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);

        }

        // A new layout manager is set on every page. The scroll listener and the scroll code below
        // use this instance.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Triggers load-more when a downward scroll reaches the end of the list during a drag.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) can reach the bottom; upward scrolls are ignored.
                if (dy > 0) {
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    totalCount = layoutManager.getItemCount();
                    visibleCount = layoutManager.getChildCount();
                    // The end is reached when the first visible row plus the visible count covers
                    // all items. For example, first 40 with 10 visible and 50 items gives 50 ≥ 50,
                    // so a load fires. Clearing scrollIdle stops repeat firing until the next drag
                    // starts.
                    if (scrollIdle && firstVisible + visibleCount >= totalCount) {
                        scrollIdle = false;
                        //Reached the end of the list.
                        loadData(true);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the start of a drag re-arms load-more; idle and settling states change
                // nothing.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //Dragging has stopped
                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        //User is dragging the list
                        scrollIdle = true;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });


        // The adapter is created once, and the divider is added once per list view. Later loads
        // only notify it, because it reads entries from the fragment.
        if (adapter == null) {
            adapter = new LeaderboardAdapter(this, textColor);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation() );
            recyclerView.addItemDecoration(dividerItemDecoration);

            recyclerView.setAdapter(adapter);
        } else {
            if (recyclerView.getAdapter() != adapter) {
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }

        // Only on the first load (offset -1) does the list scroll to the current user. The search
        // starts at index 3 because the podium holds the first three records.
        if (offset < 0) {
            for (int i = 3; i < actualTotalSize; i++) {
                DataRecord record = records.get(i);
                if (!StringUtil.isNullOrBlank(currentUserId) && record.values.get("RegistrantId").equals(currentUserId)) {
                    // Entries index i sits at adapter position i - 3; storing i - 2 and later
                    // scrolling to userPosition - 2 brings position i - 4 to the top, one row
                    // above the user. For example, i = 10 gives userPosition 8 and a scroll to
                    // position 6, while the user's row is position 7.
                    userPosition = i - 2;
                    break;
                }
            }

            // Scrolls only when userPosition is above 4 (entries index above 6), so a user near
            // the top leaves the list at its start.
            if (userPosition > 0 && 4 < userPosition)
                layoutManager.scrollToPosition(userPosition - 2);
        }

        // A refresh from an offset above 3 lays the list out from its bottom edge instead of from
        // its first row.
        if (!addMore && 3 < offset) {
            layoutManager.setStackFromEnd(true);
        }
    }


    /**
     * Fills one podium slot: the name is the non-blank parts of first and last name, and the
     * points get the localized short suffix with no space, for example "120pt".
     */
    private void bindEntry(String imageUrl, String firstName, String lastName, String points, RoundedImageView profilePicture, TextView name, TextView pointView, TextView initialView) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!StringUtil.isNullOrBlank(firstName)) {
            stringBuilder.append(firstName);
            stringBuilder.append(" ");
        }

        if (!StringUtil.isNullOrBlank(lastName)) {
            stringBuilder.append(lastName);
        }

        name.setText(stringBuilder);
        pointView.setText(points + LocalizationUtil.getStringOrDefault("general_label_points_short", "pt"));

        // With no image URL, the picture is hidden and the initials from StringUtil.initials are
        // shown; otherwise ImageUtil loads the URL and the initials are hidden.
        if (StringUtil.isNullOrBlank(imageUrl)) {
            profilePicture.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
            initialView.setText(StringUtil.initials(firstName, lastName));
        } else {
            profilePicture.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);
            ImageUtil.showImage(profilePicture, imageUrl);
        }
    }

    /**
     * Holds the views of one list row. It sets the text colors once at creation, after fonts are
     * applied, so binding only changes content.
     */
    private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        private TextView rankView;
        private TextView pointView;
        private TextView nameView;
        private RoundedImageView pictureView;
        private TextView initialView;

        private LeaderboardViewHolder(View itemView, int textColor) {
            super(itemView);
            rankView = itemView.findViewById(R.id.tv_rank);
            pointView = itemView.findViewById(R.id.tv_points);
            nameView = itemView.findViewById(R.id.tv_name);
            initialView = itemView.findViewById(R.id.tv_profile_initial);
            pictureView = itemView.findViewById(R.id.iv_profile_picture);
            pictureView.setIconType(1);

            ViewUtils.applyFonts((ViewGroup) itemView);

            rankView.setTextColor(textColor);
            pointView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            initialView.setTextColor(textColor);
        }
    }

    /**
     * Serves the rows below the podium by reading the fragment's entries at bind time, so
     * notifyDataSetChanged is enough after a new page. The weak reference means that once the
     * fragment has been collected, binds do nothing and the count is zero.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {
        private WeakReference<LeaderboardFragment> fragmentRef;

        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);

            return new LeaderboardViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
            // Without a fragment there is no data to read, so the recycled row keeps its old
            // content.
            if (null == fragmentRef.get()) return;

            // The first three entries are shown in the top section, the list starts after them
            final DataRecord record = fragmentRef.get().entries.get(position + 3);
            // Unlike the podium, the rank shown here is the record's own Position string, not a
            // slot number.
            holder.rankView.setText(record.values.get("Position"));

            holder.pointView.setText(record.values.get("Points"));

            final String firstName = record.values.get("FirstName");
            final String lastName = record.values.get("Name");

            StringBuilder stringBuilder = new StringBuilder();
            if (!StringUtil.isNullOrBlank(firstName)) {
                stringBuilder.append(firstName);
                stringBuilder.append(" ");
            }

            if (!StringUtil.isNullOrBlank(lastName)) {
                stringBuilder.append(lastName);
            }

            holder.nameView.setText(stringBuilder.toString());

            String url = record.values.get("ImageUrl");
            // The literal text "null" is treated like a missing URL, so that row shows initials
            // instead of trying to load an image.
            if (null == url || url.isEmpty() || "null".equals(url)) {
                holder.pictureView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                ImageUtil.showImage(holder.pictureView, record.values.get("ImageUrl"));
            }

            // The current user's row gets the event's premiumCellBgColor, and every other row is
            // set back to white. This reset matters because rows are recycled, and a reused view
            // would otherwise keep the highlight.
            if (!StringUtil.isNullOrBlank(fragmentRef.get().currentUserId) && record.values.get("RegistrantId").equals(fragmentRef.get().currentUserId)) {
                holder.itemView.setBackgroundColor(LocalizationUtil.getEventInt("premiumCellBgColor"));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // Row taps go to the fragment's onClick, which reads the DataRecord tag set next.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(record);

            String s = String.format(LocalizationUtil.getStringFromDb("leaderboard_label_user_info_android"), stringBuilder.toString(), record.values.get("Position"), record.values.get("Points"));
            holder.itemView.setContentDescription(s);
        }

        @Override
        public int getItemCount() {
            // Row count is the page size minus the three podium records. For example, 28 entries
            // give 25 rows.
            if (null == fragmentRef.get() || fragmentRef.get().entries == null) return 0;

            return fragmentRef.get().entries.size() - 3;
        }
    }

    /**
     * Fetches one page from the offset given at construction; the execute() arguments are not
     * read. The weak reference lets a finished fragment be collected, and the main-thread
     * callbacks return early if it is gone.
     */
    private static class LoadEntriesTask extends AsyncTask<Integer, Void, List<DataRecord>> {
        private WeakReference<LeaderboardFragment> fragmentRef;

        private boolean addMore;
        private int offset;

        private LoadEntriesTask(LeaderboardFragment fragment, boolean addMore, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.addMore = addMore;
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Refresh already shows the swipe spinner, so the bottom progress bar appears only for
            // load-more and is hidden otherwise.
            if (null == fragmentRef.get() || fragmentRef.get().progressBar == null) return;

            if (addMore) {
                fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
            } else {
                fragmentRef.get().progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected List<DataRecord> doInBackground(Integer... integers) {
            LeaderboardLoader loader = new LeaderboardLoader();
            return loader.fetchLeaderboard(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        @Override
        protected void onPostExecute(List<DataRecord> records) {
            super.onPostExecute(records);

            // The page is applied first, and then the indicator for this kind of load is cleared,
            // the same way as in hideLoading.
            if (null == fragmentRef.get()) return;

            fragmentRef.get().showEntries(records, addMore, offset);

            if (addMore) {
                if (fragmentRef.get().progressBar != null) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                }
            } else {
                if (fragmentRef.get().progressBar != null) {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        @Override
        protected void onCancelled(List<DataRecord> records) {
            super.onCancelled(records);

            if (null == fragmentRef.get()) return;

            fragmentRef.get().showEntries(records, addMore, offset);

            if (fragmentRef.get().progressBar != null) {
                if (addMore) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                } else {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }
    }
}
