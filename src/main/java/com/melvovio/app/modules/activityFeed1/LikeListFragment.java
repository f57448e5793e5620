/*
 * Shows the people who liked one post as a list that loads page by page. onActivityCreated reads
 * the post id from the arguments, shows a progress bar and starts a background load at offset
 * zero. Each finished load appends its records to the shared likes list, which the adapter reads
 * by position. When the user drags the list to its last row, the next page is requested with the
 * current list size as the offset. Tapping a row opens the attendee detail screen for that liker.
 * The load task and adapter hold the fragment weakly, and their callbacks return early once it is
 * gone.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LikeListFragment extends BaseFragment {

    /**
     * Read from the "KEY_EXTRA_DATA" argument in onActivityCreated and passed to each load task as
     * its only parameter.
     */
    private String postId;

    /**
     * Set in onCreateView, before any adapter exists, so every row created later uses this colour.
     */
    private int textColor;
    /**
     * Set when a drag starts and cleared when it triggers loadMore, so each drag can request at
     * most one new page.
     */
    private boolean userScrolling;
    private int firstVisibleItem;
    private int visibleCount;
    private int totalCount;

    /**
     * Start index of the page most recently requested by loadMore: 0 for the first load, then the
     * number of records already shown.
     */
    private int offset = 0;

    /**
     * Stays null until the first non-null result arrives. Results are only appended, never
     * cleared, and the adapter indexes this list directly.
     */
    private List<DataRecord> likes;

    private RecyclerView recyclerView;
    private LikeAdapter adapter;
    /**
     * The single load in flight. fetchLikes replaces it and onDestroy cancels it.
     */
    private LikesLoadTask loadTask;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // By this point the view is gone, so a result delivered after cancelling finds getView()
        // null in showLikes and is dropped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // postId is only assigned in onActivityCreated, so on a first creation the fallback passed
        // here is still null.
        Tracker.trackScreen(this, Tracker.screenEvent("103", "detail", getArguments() != null ? getArguments().getString("KEY_EXTRA_DATA") : postId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();

            if (bundle != null) {
                postId = bundle.getString("KEY_EXTRA_DATA");
            }
        }

        // Without a post id nothing can be fetched, so the host activity is closed before any load
        // starts.
        if (StringUtil.isNullOrBlank(postId)) {
            DebugLog.log("ActivityFeedFragment", "Like detail screen data not available");
            getActivity().finish();
            return;
        }

        // The view already exists here because onCreateView runs first, so the progress bar can be
        // shown.
        setLoading(true);
        // fetch likes
        fetchLikes(true, offset);

        // analytics event
        Analytics.EventTracker.logEvent("likedby", "post", postId);
    }

    private void fetchLikes(boolean reload, int newOffset) {
        if (loadTask != null) {
            // A load-more for the offset already in flight is ignored. For example, with 20
            // records shown and a task at offset 20 running, a second trigger returns here. A
            // reload or a different offset cancels the older task instead.
            if (!reload && newOffset == loadTask.getOffset()) {
                return;
            }
            // A cancelled task still passes whatever doInBackground returned to showLikes through
            // onCancelled.
            loadTask.cancel(true);
            loadTask = null;
        }
        // The task keeps its offset so later calls can compare against it with getOffset.
        loadTask = new LikesLoadTask(this, newOffset);
        loadTask.execute(postId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_data);

        textColor = LocalizationUtil.getEventInt("textcolor");
        return rootView;
    }

    /**
     * Shows the progress bar in place of the list while the likes load, or the list in its place.
     */
    private void setLoading(boolean loading) {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.pb_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * A null result changes nothing, so on the first load the progress bar stays visible. Results
     * that arrive while the fragment has no view are dropped.
     */
    private void showLikes(List<DataRecord> data) {
        if (data != null) {
            if (getView() != null) {
                if (likes == null) {
                    likes = new ArrayList<>();
                }
                // Pages are appended in the order they arrive.
                likes.addAll(data);

                getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // The first result sets up the layout manager, divider, adapter and scroll
                // listener, once only. Later results just refresh the adapter.
                if (this.adapter == null) {
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(layoutManager);
                    this.adapter = new LikeAdapter(this, textColor);

                    DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                    recyclerView.addItemDecoration(divider);

                    recyclerView.setAdapter(adapter);
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                userScrolling = true;
                            }
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // we are scrolling down
                            if (dy > 0) {
                                // Example: first visible row 12 with 8 rows on screen and 20 items
                                // in total gives 12 + 8 >= 20, so the next page is requested.
                                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                                totalCount = layoutManager.getItemCount();
                                visibleCount = layoutManager.getChildCount();

                                if (userScrolling && (firstVisibleItem + visibleCount >= totalCount)) {
                                    userScrolling = false;
                                    loadMore();
                                }
                            }
                        }
                    });
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadMore() {
        if (likes == null) {
            return;
        }
        // The next page starts at the count already shown. For example, 20 records leads to a
        // request with offset 20, which is also stored in the offset field.
        final int newOffset = this.offset = likes.size();
        fetchLikes(false, newOffset);
    }

    private void openAttendee(DataRecord like) {
        Intent intent = new Intent();
        // The detail screen receives the liker's user id under the "id" key.
        intent.putExtra("id", like.values.get("PostLikeUserId"));
        Navigator.openActivity(getActivity(),
                intent,
                Navigator.attendeeDetailClassName,
                LocalizationUtil.getStringFromDb("attendee_title_detail")
        );
    }

    /**
     * Fetches one page of likes for the post id given to execute, starting at its offset, on a
     * background thread. It delivers the page to the fragment on the main thread.
     */
    private static class LikesLoadTask extends AsyncTask<String, Void, List<DataRecord>> {
        private WeakReference<LikeListFragment> fragmentRef;
        private int offset;

        private LikesLoadTask(LikeListFragment fragment, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.offset = offset;
        }

        @Override
        protected List<DataRecord> doInBackground(String... strings) {
            ActivityFeedManager manager = new ActivityFeedManager();
            // The offset is sent to the manager as a string.
            return manager.fetchPostLikes(fragmentRef.get().getContext(), strings[0], String.valueOf(offset));
        }

        @Override
        protected void onCancelled(List<DataRecord> data) {
            super.onCancelled(data);
            // The fragment may already have been collected. In that case the result is discarded.
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().showLikes(data);
        }

        @Override
        protected void onPostExecute(List<DataRecord> data) {
            super.onPostExecute(data);
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().showLikes(data);
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Applies the shared text colour once, when the row is created, because it is the same for
     * every row.
     */
    private static class LikeViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private RoundedImageView profileImage;
        private TextView initialText;
        private TextView positionText;

        public LikeViewHolder(View itemView, int textColor) {
            super(itemView);
            this.profileImage = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            this.initialText = (TextView) itemView.findViewById(R.id.tv_initial);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_name);
            this.positionText = (TextView) itemView.findViewById(R.id.tv_position);

            this.initialText.setTextColor(textColor);
            this.nameText.setTextColor(textColor);
            this.positionText.setTextColor(textColor);
        }
    }

    /**
     * Also serves as the click listener for every row. Each row carries its record as the view
     * tag, so one listener can serve all rows.
     */
    private static class LikeAdapter extends RecyclerView.Adapter<LikeViewHolder> implements View.OnClickListener {
        private WeakReference<LikeListFragment> fragmentRef;
        private int textColor;

        private LikeAdapter(LikeListFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public LikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_text, parent, false);
            return new LikeViewHolder(itemView, textColor);
        }

        @Override
        public void onBindViewHolder(LikeViewHolder holder, int position) {

            // Without the fragment there is no likes list to read, so the row is left as it is.
            if (fragmentRef.get() == null) {
                return;
            }

            // The position is a direct index into likes. getItemCount reports the size of that
            // same list.
            DataRecord record = fragmentRef.get().likes.get(position);

            String firstName = record.values.get("FirstName");
            String lastName = record.values.get("name");
            String imageUrl = record.values.get("imageurl");
            // set picture or initials
            if (StringUtil.isNullOrBlank(imageUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                if (fragmentRef.get() != null)
                    ImageUtil.showPlaceholder(holder.profileImage, imageUrl, R.drawable.icon_exhibitors);
            }

            // Example: "Ann" and "Lee" give "Ann Lee", and "Ann" alone gives "Ann " with a
            // trailing space. When both are blank, the UserName field is used, and if that is also
            // blank the row shows an empty name.
            final StringBuilder builder = new StringBuilder();

            if (!StringUtil.isNullOrBlank(firstName)) {
                builder.append(firstName).append(" ");
            }

            if (!StringUtil.isNullOrBlank(lastName)) {
                builder.append(lastName);
            }

            if (StringUtil.isNullOrBlank(builder.toString())) {
                final String userName  = record.getTextOrDefault("UserName", "");

                if (!StringUtil.isNullOrBlank((userName))) {
                    builder.append(userName);
                }
            }

            holder.nameText.setText(builder);

            // set position
            String designation = record.values.get("Designation");
            // The position line is hidden when the record has no designation, so the row closes up
            // around the name.
            if (StringUtil.isNullOrBlank(designation)) {
                holder.positionText.setVisibility(View.GONE);
            } else {
                holder.positionText.setVisibility(View.VISIBLE);
                holder.positionText.setText(designation);
            }

            // click handler
            holder.itemView.setTag(record);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (fragmentRef.get() == null) {
                return;
            }
            // Only rows tagged with a record in onBindViewHolder open the detail screen.
            if (v.getTag() instanceof DataRecord) {
                DataRecord record = (DataRecord) v.getTag();
                fragmentRef.get().openAttendee(record);
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows both before the first page arrives and once the fragment is gone.
            return fragmentRef.get() != null && fragmentRef.get().likes != null ? fragmentRef.get().likes.size() : 0;
        }
    }
}
