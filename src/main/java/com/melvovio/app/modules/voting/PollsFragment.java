/*
 * Lists polls in a RecyclerView with pull-to-refresh and an empty-state view. Loads start through
 * VotingLoader.refresh(), and results come back to onLoadFinished, which handles only loader id
 * 200001. There the response is checked, hidden polls are filtered out, and the list goes to a
 * reused or new PollsAdapter. A load runs when the view is created (with the progress bar), on
 * every resume, and on swipe. onPause stops the adapter's timers and drops it, and onDestroyView
 * clears the view fields, which onLoadFinished checks before touching any view.
 */
package com.melvovio.app.modules.voting;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.network.AsyncInputLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class PollsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, PollRefreshListener {
    /**
     * This is null between onDestroyView and the next onCreateView, and onLoadFinished uses that
     * to drop late results.
     */
    private View rootView13;
    private RecyclerView recyclerView;
    /**
     * Replaced by each successful response's list and then filtered in place, so it holds only the
     * polls that are shown.
     */
    private List<PollObject> polls = new ArrayList<>();
    /**
     * Created on the first non-empty result and set back to null in onPause, so after a resume the
     * next result builds and attaches a new adapter.
     */
    private PollsAdapter pollsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private TextView emptyText;
    private LinearLayout noContentView;

    private void initViews() {
        recyclerView = (RecyclerView) rootView13.findViewById(R.id.recycle_view_polls);
        progressBar = (ProgressBar) rootView13.findViewById(R.id.pb_loading);
        emptyText = (TextView) rootView13.findViewById(R.id.tv_polls_not_available);
        refreshLayout = (SwipeRefreshLayout) rootView13.findViewById(R.id.swipeRefreshLayout);

        // Overrides smoothScrollToPosition so programmatic scrolls use the slower custom scroller
        // below.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager
                (getActivity()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView,
                                               RecyclerView.State state, final int position) {
                RecyclerView.SmoothScroller smoothScroller = new
                        LinearSmoothScroller(getActivity()) {
                            private static final float SPEED = 300f;

                            @Override
                            protected float calculateSpeedPerPixel
                                    (DisplayMetrics displayMetrics) {
                                // This returns milliseconds per pixel. At 480 dpi it gives 300/480
                                // = 0.625 ms, so a 1000 px scroll takes about 625 ms, and raising
                                // SPEED slows the scroll down.
                                return SPEED / displayMetrics.densityDpi;
                            }

                            @Override
                            public PointF computeScrollVectorForPosition(int targetPosition) {
                                return null;
                            }
                        };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

        };

        recyclerView.setLayoutManager(linearLayoutManager);

        noContentView = rootView13.findViewById(R.id.view_no_content);
        noContentView.setVisibility(View.GONE);
        emptyText.setText(LocalizationUtil.getStringFromDb("activityfeed_label_no_content_yet"));

        // Turns off nested scrolling so the list does not take part in nested scrolling with its
        // parents.
        recyclerView.setNestedScrollingEnabled(false);
    }

    private void setupRefreshListener() {
        // The first load shows the progress bar. Swipe loads skip it because the refresh spinner
        // is already showing.
        loadPolls(true);

        // set on refresh listener
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // When offline, no request is made: the spinner is stopped and a snackbar explains
                // why.
                if (DeviceUtils.isOnline(getActivity())) {
                    loadPolls(false);
                } else {
                    refreshLayout.setRefreshing(false);
                    Snackbar snackbar = Snackbar.make(rootView13,
                            LocalizationUtil.getStringFromDb(StringKeys.noInternetLabel), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }

            }
        });
    }

    private void loadPolls(boolean isShowProgressBar) {
        if (isShowProgressBar) progressBar.setVisibility(View.VISIBLE);
        // Each call builds a new VotingLoader bound to this fragment, and the result is delivered
        // later to onLoadFinished.
        new VotingLoader(this).refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pollsAdapter != null) {
            // The countdown and refresh timer are stopped before the adapter reference is dropped.
            pollsAdapter.stopCountdown();
            pollsAdapter.stopRefreshTimer();
        }
        pollsAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.recyclerView = null;
        this.rootView13 = null;
        this.progressBar = null;
        this.emptyText = null;
        this.refreshLayout = null;
        // loadingDialog is a field inherited from BaseFragment, cleared here along with this
        // class's own view references.
        loadingDialog = null;
        this.noContentView = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The analytics event is sent only when a launcher id was passed in.
        if (getArguments() != null && getArguments().containsKey("launcherid"))
            com.melvovio.app.utils.Analytics.EventTracker.track("launcher", getArguments().getString("launcherid", null));
        // This reloads on every resume. Together with the load in onCreateView, a first display
        // issues two requests.
        loadPolls(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getArguments().getString("eventid");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the same "105" id string that is later passed to PollsAdapter.
        Tracker.trackScreen(this, Tracker.createEvent("105", "list", null));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView13 = inflater.inflate(R.layout.fragment_polls, container, false);
        initViews();
        // poll refresh listener
        setupRefreshListener();
        return rootView13;
    }


    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations requestObject = null;
        if (args != null) {
            // With no args the request object stays null, and it is still passed on to
            // AsyncInputLoader.
            requestObject = args.getParcelable("votingRequestObject");
        }
        return new AsyncInputLoader<>(getActivity(), new VotingLoader(this), requestObject);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        // The view was destroyed while the load ran, so the result is ignored.
        if (rootView13 == null) {
            return;
        }

        // Results from any other loader id are ignored, and the spinners stay unchanged.
        if (loader.getId() == 200001) {
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            if (data == null) {
                Snackbar snackbar = Snackbar.make(rootView13, LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage), Snackbar.LENGTH_LONG);
                snackbar.show();
                return;
            }

            VotingResponseObject votingResponseObject = (VotingResponseObject) data;

            if (votingResponseObject == null) {
                Snackbar snackbar = Snackbar.make(rootView13, LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage), Snackbar.LENGTH_LONG);
                snackbar.show();
                return;
            }

            // Success needs a status and no message. A status of "200" or "dbsuccess" (any case)
            // updates the list, while any other status with no message leaves the screen as it is.
            // A null status or a message shows the error snackbar.
            if (votingResponseObject.getStatus() != null && votingResponseObject.getMessage()
                    == null) {
                if (votingResponseObject.getStatus().equalsIgnoreCase("200") || votingResponseObject.getStatus().equalsIgnoreCase("dbsuccess")) {
                    // This is an unchecked cast: getData() is assumed to hold a List of
                    // PollObject.
                    polls = (List<PollObject>) votingResponseObject.getData();
                    if (polls.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        noContentView.setVisibility(View.GONE);

                        // Remove the polls with visible = 0 or showInOverview = 0
                        List<PollObject> renderedPolls = new ArrayList<>();
                        // Looping over a copy lets polls be removed from the original list without
                        // a ConcurrentModificationException.
                        renderedPolls.addAll(polls);
                        for (PollObject poll : renderedPolls) {
                            // A poll is dropped if either flag is "0". For example, visible "1"
                            // with showInOverview "0" is removed.
                            if (poll.getShowInOverview().equalsIgnoreCase("0")
                                    || poll.getVisible().equalsIgnoreCase("0")) {
                                polls.remove(poll);
                            }
                        }

                        // An existing adapter gets the new list. Otherwise a new adapter is
                        // created and attached.
                        if (pollsAdapter != null) {
                            pollsAdapter.setPolls(polls);
                        } else {
                            pollsAdapter = new PollsAdapter(polls, this, getActivity(), "105",
                                    false);
                            recyclerView.setAdapter(pollsAdapter);
                        }

                    } else if (polls.size() == 0) {
                        // INVISIBLE keeps the list's layout space while the no-content view shows.
                        // Swipe refresh is turned off, so later loads here come only from
                        // onResume.
                        recyclerView.setVisibility(View.INVISIBLE);
                        noContentView.setVisibility(View.VISIBLE);
                        refreshLayout.setEnabled(false);
                    }

                }
            } else {
                Snackbar snackbar = Snackbar.make(rootView13, LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage), Snackbar.LENGTH_LONG);
                snackbar.show();
            }

        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

}
