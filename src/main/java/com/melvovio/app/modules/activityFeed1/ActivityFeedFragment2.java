/*
 * Shows an event's activity feed: a header with the signed-in registrant's avatar, a vertically
 * stacked list of posts, and, when enabled, a horizontal pager of active polls. Posts load on an
 * AsyncTask that reads feed settings, tints the post-type icons, fetches a page either by filter
 * set or by hashtag, and formats each record; onPostsLoaded then merges the page into the shared
 * posts list and the adapter redraws from it. Scrolling to the bottom of the outer
 * NestedScrollView pages forward using the offset that the first returned record reports.
 * Composer, comment and detail screens report back through onActivityResult, which patches the
 * cached records in place instead of reloading.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.modules.voting.VotingLoader;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Navigator.NavigationType;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.ItemViewModel;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedFragment2 extends BaseFragment 
		implements SwipeRefreshLayout.OnRefreshListener, PollRefreshListener {

	private RecyclerView postList;
	private RoundedImageView profileImage;
	private TextView initialsText;
	private TextView postPrompt;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView pollList;
	private ImageView postTypeIcon;
	private RelativeLayout pollContainer;
	private View sideLine;

	private SimpleDateFormat dateFormat;

	private PostsLoadTask loadTask;
	private RegistrantLoadTask feedTask;
	private ShareHelper.ShareTask shareTask;

	private PostAdapter feedAdapter;
	private PollsAdapter pollAdapter;

	/**
	 * Single list shared with PostAdapter, which reads it on every bind and count. Several paths
	 * replace it outright (refresh, onDestroyView) with plain lists, so code must re-read the
	 * field rather than keep a reference to it.
	 */
	private volatile List<DataRecord> posts = Collections.synchronizedList(new ArrayList<DataRecord>());
	private List<PollObject> polls;

	private ItemViewModel viewModel;

	private Drawable messageIcon;
	private Drawable twitterIcon;
	private Drawable facebookIcon;
	private Drawable newsIcon;
	private Drawable speakerIcon;
	private Drawable attendeeIcon;
	private Drawable instagramIcon;

	private int textColor;
	/**
	 * Holds one of two literals, "mostrecent" or "mostpopular"; it decides where addNewPost
	 * inserts a post and is passed to every fetch.
	 */
	private String sortOrder = "mostrecent";
	/**
	 * Page start sent to the server; 0 means the first page, later pages use postOffset.
	 */
	private int pageStart = 0;
	private String userId = null;
	private String hashtag = null;
	/**
	 * Set from the fragment arguments in onCreate; when true, posts come from the hashtag fetch,
	 * the sort and filter menu is hidden and pull-to-refresh is disabled.
	 */
	private boolean hashtagMode = false;

	/**
	 * Source filters passed to each non-hashtag fetch; hashtag mode forces organizer, speaker and
	 * attendee on and the two social sources off.
	 */
	private boolean organizerFilter = true;
	private boolean speakerFilter = true;
	private boolean attendeeFilter= true;
	private boolean twitterFilter = true;
	private boolean facebookFilter = true;
	/**
	 * Written by PostsLoadTask from the activityfeedsettings row ("1" means disabled) and read by
	 * PostAdapter when binding like and reply containers.
	 */
	private boolean likesDisabled = false;
	private boolean commentsDisabled = false;
	/**
	 * Set at the end of onCreate from the launcher check, so it is already known when onCreateView
	 * decides whether to show the poll container.
	 */
	private boolean pollEnabled;
	private boolean shareEnabled = false;

	private final String imageLabel = LocalizationUtil.getStringFromDb("general_label_image");
	/**
	 * Post whose comment composer is open; onActivityResult bumps its ReplyCount on success and
	 * then clears it.
	 */
	private DataRecord commentPost;
	/**
	 * Post and view waiting on the storage permission request; replayed in
	 * onRequestPermissionsResult and then cleared whatever the outcome.
	 */
	private DataRecord pendingSharePost;
	private View pendingShareView;

	/**
	 * Post whose detail screen is open; updateLocalPostFields writes returned counts into it, then
	 * onActivityResult clears it.
	 */
	private DataRecord detailPost;

	/**
	 * Running count of posts fetched so far, taken from the metadata record of each page; loadMore
	 * uses it as the next pageStart.
	 */
	private int postOffset;
	/**
	 * Count of social posts reported by the latest page; loadMore treats 25 or more as a reason to
	 * cancel any in-flight load.
	 */
	private int socialCount;

	private boolean isLoggedIn() {
		return Account.SessionStore.isSignedIn();
	}

	/**
	 * Adds one to the comment post's ReplyCount string, e.g. "4" becomes "5", then redraws. A
	 * blank or non-numeric count is left unchanged, since the parse failure is caught and nothing
	 * is written.
	 */
	private void incrementReplyCount() {
		if (commentPost == null) {
			return;
		}

		String replyText           = commentPost.values.get("ReplyCount");
		if (StringUtil.isNullOrBlank(replyText)) {
			return;
		}
		try {
			int replyCount = Integer.parseInt(replyText);
			replyCount++;//increment
			commentPost.values.put("ReplyCount", String.valueOf(replyCount));
			if (feedAdapter != null) {
				feedAdapter.notifyDataSetChanged();
			}
		} catch (NumberFormatException e) {
			// ignore
		}

	}

	/**
	 * Filtering is delegated to whatever fragment sits in the contentbox1 container; if it is not
	 * an ActivityFeedFragment the click does nothing.
	 */
	private void onFilterClicked() {
		Fragment fragment = getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.contentbox1);

		if (fragment instanceof ActivityFeedFragment) {
			((ActivityFeedFragment) fragment).toggleFilter();
		}
	}

	private void onSortClicked() {
		// The sort dialog needs a context and a live view, so the click is ignored after the view
		// or activity is gone.
		if (getView() == null || getActivity() == null) {
			return;
		}
		showSortDialog();
	}

	/**
	 * Builds the horizontal poll pager from the polls that pass loadActivePolls; with none it just
	 * hides the pager. It runs after every posts load, so it must tolerate being called again on
	 * the same RecyclerView.
	 */
	private void setupPolls() {
		polls = new ArrayList<>();

		pollList.setHasFixedSize(true);

		// Horizontal, non-reversed layout so polls sit side by side and the snap helper can page
		// between them.
		final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		layoutManager.setAutoMeasureEnabled(true);
		pollList.setLayoutManager(layoutManager);
		pollList.setPadding(0, 0, 0, 5);

		polls = loadActivePolls();

		// Only a non-empty poll list gets an adapter; pollAdapter stays null otherwise, which
		// makes refreshPolls a no-op.
		if (polls.size() > 0) {
			pollAdapter = new PollsAdapter(polls, this, getActivity(), "103",false);

			// PagerSnapHelper settles the scroll on one poll at a time.
			SnapHelper snapHelper = new PagerSnapHelper();
				// SnapHelper.attachToRecyclerView throws IllegalStateException when the
				// RecyclerView already has a fling listener, and a previous setupPolls call may
				// have left one; clearing it first lets the helper attach again.
				pollList.setOnFlingListener(null);
				snapHelper.attachToRecyclerView(pollList);

				pollList.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {

						} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
							LinearLayoutManager manager = ((LinearLayoutManager)recyclerView.getLayoutManager());
							manager.findFirstVisibleItemPosition();
						}
					}

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);
						pollAdapter.notifyDataSetChanged();
					}
				});


			// Having polls counts as content, so the empty placeholder is hidden even if there are
			// no posts.
			getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
			getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);

			sideLine.setVisibility(View.VISIBLE);
			postTypeIcon.setVisibility(View.VISIBLE);
			pollList.setAdapter(pollAdapter);

		} else {
			pollList.setVisibility(View.GONE);
		}
	}

	private void showSortDialog() {
		// Identifiers 3 and 4 are the values onSortOptionSelected switches on, for most recent and
		// most popular respectively.
		List<LauncherItem> items = new ArrayList<>(2);
		items.add(new LauncherItem(3
				, LocalizationUtil.getStringFromDb("activityfeed_action_most_recent")));
		items.add(new LauncherItem(4
				, LocalizationUtil.getStringFromDb("activityfeed_action_most_popular")));

		DialogHelper.showOptions(getContext(), items, new DialogHelper.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(final int identifier, final String name) {
				onSortOptionSelected(identifier);
			}
		});
	}

	/**
	 * Re-reads active polls and hands them to the existing adapter; an empty result keeps the
	 * polls already shown rather than clearing them.
	 */
	public void refreshPolls() {
		if (pollAdapter == null) {
			return;
		}
		polls = loadActivePolls();
		if (polls.size() > 0) {
			pollAdapter.setPolls(polls);
		}
	}

	/**
	 * Cancels both background tasks so neither delivers results to a destroyed fragment; they hold
	 * only weak references, but cancelling also stops onPostExecute from running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (feedTask != null) {
			feedTask.cancel(true);
			feedTask = null;
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pollAdapter = null;
		loadingDialog = null;
		postTypeIcon = null;
		pollContainer = null;
		sideLine = null;
		pollList = null;
		posts = null;
		polls = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshPoll();
	}

	/**
	 * Polls are only shown on the general feed: a non-blank userId other than "TOPIC_ID_GENERAL_"
	 * hides the container, otherwise the loader refreshes and the container is shown. Offline or
	 * with polls disabled, nothing changes.
	 */
	private void refreshPoll() {
		if (pollEnabled && DeviceUtils.isOnline(getActivity())){
			if (!StringUtil.isNullOrBlank(userId) && !"TOPIC_ID_GENERAL_".equals(userId)) {
				pollContainer.setVisibility(View.GONE);
			} else {
				new VotingLoader(this).refresh(); //refresh polls
				pollContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reads active, feed-visible polls for the current event, then drops any with a schedule
	 * window that does not include the current time.
	 */
	private List<PollObject> loadActivePolls() {
		//get polls
		Cursor cur = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE votingpolls.showinactivityfeed==1 and votingpolls.isactive==1 and votingpolls.eventid == " + EventManager.getInstance().getEventId(),null);
		List<PollObject> polls=new ArrayList<>();
		polls = new PollObject().loadFromCursor(cur);
		cur.close();

		// Iterates over a copy so polls.remove can run during the loop without a
		// ConcurrentModificationException on the list being walked.
		ArrayList<PollObject> tmppollList = new ArrayList<PollObject>();
		tmppollList.addAll(polls);
		//filter polls if they are in a scheduled time range

		for (PollObject t : tmppollList) {
			String scheduledFrom = t.getScheduledFrom();
			String scheduledTo   = t.getScheduledTo();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
			// The event row is looked up once per poll; it only decides whether the parser works
			// in UTC or in the device's default zone.
			DataRecord event = DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId());
			String eventTimeZone = event.getText("timezone");
			if(!StringUtil.isNullOrBlank(eventTimeZone)) {
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			}

			Date from = null;
			Date to = null;
			// An all-zero timestamp in either bound means the poll has no schedule, so it skips
			// the check and is kept.
			if (!(scheduledFrom.equalsIgnoreCase("0000-00-00 00:00:00") || scheduledTo.equalsIgnoreCase("0000-00-00 00:00:00"))) {

				try {
					from = sdf.parse(scheduledFrom);
					to = sdf.parse(scheduledTo);
				} catch (ParseException e) {
					e.printStackTrace();
					// A bound that fails to parse skips the time check, so that poll stays in the
					// list.
					continue;
				}


				long fromTime = from.getTime();
				long toTime = to.getTime();
				long now = System.currentTimeMillis();

				// Keeps the poll only when now is strictly between the bounds. Example: from
				// 10:00, to 12:00 keeps it at 11:00 but removes it at 12:30 or exactly at 10:00.
				if (!((now - fromTime > 0) && (toTime - now > 0))) {
					polls.remove(t); //remove if not valid
				}
			}
		}


		return polls;
	}

	/**
	 * Inserts a post just created in the composer without reloading the feed: it is read by id,
	 * formatted like fetched posts, and placed by sort order.
	 */
	private void addNewPost(String postId) {
		ActivityFeedManager manager = new ActivityFeedManager();
		DataRecord newPost = manager.loadPostById(postId);

		//format
		formatPostFields(newPost);

		if (posts == null) {
			posts = new ArrayList<>();
		}

		// With most recent sort the new post goes first; with most popular it goes last, since it
		// has no likes yet.
		if (sortOrder == "mostrecent") {//new post added at top
			posts.add(0, newPost);
		} else { //add new post at bottom
			posts.add(posts.size() , newPost);
		}

		// The list is updated even without a view so it is current when the view returns; only the
		// UI steps need the view.
		if (getView() == null) {
			return;
		}

        //hide no-content
		getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
		getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);

		sideLine.setVisibility(View.VISIBLE);
		postTypeIcon.setVisibility(View.VISIBLE);

        setupPostAdapter(false);
	}

	/**
	 * Mutates a fetched record for display: adds FULL_NAME, replaces TimeStampCreated with a
	 * relative "days ago" text, and URL-decodes PostText. After this the timestamp no longer
	 * parses, so a second pass leaves it as is because the ParseException is swallowed.
	 */
	private void formatPostFields(DataRecord dr) {
		String fullName = StringUtil.joinWith(" ", dr.values.get("FirstName"),  dr.values.get("name"));
		dr.setValue("FULL_NAME", fullName);
		String timeText = dr.values.get("TimeStampCreated");
		if (!StringUtil.isNullOrBlank(timeText)) {
			try {
				// dateFormat is UTC-based and set in onCreate before the first load starts,
				// because PostsLoadTask calls this from its background thread.
				Date date = dateFormat.parse(timeText);
				dr.setValue("TimeStampCreated",TimeFormatter.formatDaysAgo(getContext(), date.getTime()));
			} catch (ParseException e) {
				//no-op
			}
		}

		String contentText = dr.values.get("PostText");
		if (!StringUtil.isNullOrBlank(contentText)) {
			try {
				dr.setValue("PostText", URLDecoder.decode(contentText, "UTF-8"));
			} catch (Exception e) {
				//ignore
			}
		}
	}

	/**
	 * Opens the picture screen for a post, passing the author's names, profile image and, for
	 * picture posts only, the post image.
	 */
	private void openProfile(DataRecord record) {
		Analytics.EventTracker.trackEvent("showpicture", "post", record.values.get("PostId"));
		String firstName = record.values.get("FirstName");
		String lastName = record.values.get("name");

		boolean isFirstAndLastNameBlank = (StringUtil.isNullOrBlank(firstName)
				&& StringUtil.isNullOrBlank(lastName));

		// With both name parts blank the UserName stands in as the first name, so the screen still
		// has something to show.
		if (isFirstAndLastNameBlank) {
			firstName = record.getTextOrDefault("UserName", "");
		}

		String imageUrl = "";
		String type= record.values.get("Type");
		if (!StringUtil.isNullOrBlank(type) && "picture".equals(type)) {
			imageUrl = record.values.get("PostImage");
		}

		Intent intent = new Intent();
		intent.putExtra("KEY_FIRST_NAME", firstName);
		intent.putExtra("KEY_LAST_NAME", lastName);
		intent.putExtra("KEY_PROFILE_URL", record.values.get("imageurl"));

		if (!StringUtil.isNullOrBlank(imageUrl)) {
			intent.putExtra("KEY_IMAGE_URL", imageUrl);
		}

		Navigator.openWithType(getActivity()
				, intent
				, Navigator.activityFeedPictureClassName
				, " "
				, NavigationType.Activity
				, true);
	}

	/**
	 * Loads one page of posts off the main thread. It holds the fragment weakly so a running task
	 * does not keep it alive, and each callback checks the reference before use.
	 */
	private static class PostsLoadTask extends AsyncTask<String, Void, List<DataRecord>> {

		private WeakReference<ActivityFeedFragment2> fragmentRef;
		/**
		 * Kept so loadPosts and loadHashtagPosts can skip a request for the page this task already
		 * covers.
		 */
		private int page = 0;
		private String sort;
		private boolean refresh;
		private ProgressDialog progressDialog;
		private boolean organizer;
		private boolean speaker;
		private boolean attendee;
		private boolean facebook;
		private boolean twitter;
		private boolean showProgress;
		private String hashtag;
		private boolean forceLoad;

		/**
		 * Filter-based load; showProgress decides whether a blocking progress dialog is shown
		 * while it runs.
		 */
		private PostsLoadTask(ActivityFeedFragment2 fragment
				, int page
				, String sort
				, boolean organizer
				, boolean speaker
				, boolean attendee
				, boolean facebook
				, boolean twitter
				, boolean refresh
				, boolean showProgress
				, boolean forceLoad) {

			this.fragmentRef = new WeakReference<>(fragment);
			this.page = page;
			this.sort = sort;
			this.organizer = organizer;
			this.speaker = speaker;
			this.attendee = attendee;
			this.facebook = facebook;
			this.twitter = twitter;
			this.refresh = refresh;
			this.showProgress = showProgress;
			this.forceLoad = forceLoad;
		}

		/**
		 * Hashtag load; filters and showProgress stay false. Callers run it with execute() and no
		 * arguments, which works only because a non-blank channel sends doInBackground down the
		 * branch that does not read strings[0].
		 */
		public PostsLoadTask(ActivityFeedFragment2 fragment
				, int page
				, String sort
				, String channel
				, boolean refresh
				, boolean forceLoad
						 ) {
			this.fragmentRef = new WeakReference<>(fragment);
			this.page = page;
			this.sort = sort;
			this.refresh = refresh;
			this.hashtag = channel;
			this.forceLoad = forceLoad;
		}

		@Override
		protected List<DataRecord> doInBackground(String... strings) {
			// Fragment may be gone by the time the worker thread starts, in which case there is
			// nothing to fill.
			if (fragmentRef.get() == null) {
				return null;
			}

			// Feed settings are reread on each load so like and comment visibility follow the
			// latest stored values; a missing column counts as "0", i.e. enabled.
			DataRecord setting = DatabaseHelper.getFirstRow("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());
			String likesDisabled = setting.getTextOrDefault("disable_likes", "0");
			fragmentRef.get().likesDisabled = "1".equals(likesDisabled);

			String commentsDisabled = setting.getTextOrDefault("disable_comments", "0");
			fragmentRef.get().commentsDisabled = "1".equals(commentsDisabled);

			//unify icon colors
			int navColor = LocalizationUtil.getEventInt("actionImageOverlayColor");
			fragmentRef.get().messageIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.icon_activity_message, navColor);
			fragmentRef.get().twitterIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.icon_activity_twitter, navColor);
			fragmentRef.get().facebookIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.icon_activity_facebook, navColor);
			fragmentRef.get().instagramIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.icon_activity_instagram, navColor);
			fragmentRef.get().speakerIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.ic_post_speaker, navColor);
			fragmentRef.get().attendeeIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.ic_post_attendee, navColor);
			fragmentRef.get().newsIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.icon_activity_news, navColor);

			List<DataRecord> recordList;
			// A blank hashtag means the filter fetch, which takes strings[0], the userId passed to
			// execute by loadPosts; otherwise the channel fetch.
			if (StringUtil.isNullOrBlank(hashtag)) {
				recordList = new ActivityFeedManager().fetchPosts(fragmentRef.get().getContext()
						, strings[0]
						, sort
						, String.valueOf(page)
						, organizer
						, speaker
						, attendee
						, twitter
						, facebook
						, forceLoad
				);
			} else {
				recordList = new ActivityFeedManager().fetchPostsByChannel(fragmentRef.get().getContext()
						, sort
						, String.valueOf(page)
						, hashtag
						, forceLoad
				);
			}

			// Formatting runs here, off the main thread, so records reach onPostsLoaded ready to
			// bind.
			if (recordList != null && !recordList.isEmpty()) {
				for (DataRecord dr : recordList) {
					fragmentRef.get().formatPostFields(dr);
				}
			}
			return recordList;
		}

		@Override
		protected void onPostExecute(List<DataRecord> records) {
			super.onPostExecute(records);
			if (fragmentRef.get() == null) {
				return;
			}
			// The dialog is closed before results are applied, and on cancel as well, so it never
			// outlives the task.
			if (showProgress && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			fragmentRef.get().onPostsLoaded(records, refresh);
		}

		@Override
		protected void onCancelled(List<DataRecord> record) {
			super.onCancelled(record);
			if (showProgress && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!showProgress) {
				return;
			}

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(fragmentRef.get().getContext());
				progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		public int getPage() {
			return page;
		}
	}

	/**
	 * Creates the adapter on first use and otherwise just redraws it. The list's own vertical
	 * scrolling is turned off because the outer NestedScrollView scrolls the whole page and drives
	 * paging.
	 */
	private void setupPostAdapter(boolean isRefresh) {
		if (feedAdapter == null) {
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){
	            @Override
	            public boolean canScrollVertically() {
	                return false;
	            }
			};
			// textColor and shareEnabled are read once here, so both must already be set by
			// onCreateView before the first posts arrive.
			feedAdapter = new PostAdapter(ActivityFeedFragment2.this, textColor, shareEnabled, imageLabel);
			postList.setLayoutManager(layoutManager);
			postList.setAdapter(feedAdapter);
		} else {
			feedAdapter.notifyDataSetChanged();
			// After a refresh the list jumps back to the top, but only when there is at least one
			// item to scroll to.
			if (isRefresh && feedAdapter.getItemCount() > 0) {
				postList.scrollToPosition(0);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 1 and 2 are the ones onCreateOptionsMenu assigns to sort and filter.
		switch (item.getItemId()) {
			case 2:
				onFilterClicked();
				break;
			case 1:
				onSortClicked();
				break;
			default:
				// no-op
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts sharing a post; any earlier share task is cancelled first so only one runs. The share
	 * link is built from the event id and the post id.
	 */
	private void sharePost(DataRecord post, View postView) {
		String postId = post.values.get("PostId");
		Analytics.EventTracker.trackEvent("sharepost", "post", postId);
		String imageUrl = "";
		String type= post.values.get("Type");
		// Only picture posts hand an image URL to the share task; others pass an empty string.
		if (!StringUtil.isNullOrBlank(type) && "picture".equals(type)) {
			imageUrl = post.values.get("PostImage");
		}
		if (shareTask != null) {
			shareTask.cancel(true);
			shareTask = null;
		}
		String url = String.format(UrlUtil.resolveUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), EventManager.getInstance().getEventId(), post.getText("PostId"),"");
		shareTask = new ShareHelper.ShareTask(ActivityFeedFragment2.this, url, postView, post);
		shareTask.execute(imageUrl);
	}

	/**
	 * Fetches the current registrant off the main thread and binds it to the header avatar; a null
	 * result is logged by bindRegistrant and leaves the header untouched.
	 */
	private class RegistrantLoadTask extends AsyncTask<Void, Void, DataRecord> {

		private WeakReference<ActivityFeedFragment2> fragmentRef;

		public RegistrantLoadTask(ActivityFeedFragment2 fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}
		@Override
		protected DataRecord doInBackground(Void... voids) {
			if (fragmentRef.get() == null) {
				return null;
			}
			if (fragmentRef.get().getContext() == null) {
				return null;
			}
			// The application context is used so the manager call does not depend on the
			// fragment's context surviving.
			return new ActivityFeedManager().getCurrentRegistrant(fragmentRef.get().getContext().getApplicationContext());
		}

		@Override
		protected void onPostExecute(DataRecord record) {
			super.onPostExecute(record);
			if (fragmentRef.get() == null) {
				return;
			}
			fragmentRef.get().bindRegistrant(record);
		}

		@Override
		protected void onCancelled(DataRecord dataRecord) {
			super.onCancelled(dataRecord);
		}
	}

	/**
	 * Applies filter choices and reloads from the first page with the progress dialog. The last
	 * argument is not read.
	 */
	public void setFilters(boolean organizer, boolean attendee, boolean speaker,boolean twitter, boolean facebook, boolean activityFeed) {
		//set filters
		this.organizerFilter = organizer;
		this.attendeeFilter= attendee;
		this.speakerFilter= speaker ;
		this.twitterFilter= twitter;
		this.facebookFilter = facebook;

		//reset
		pageStart = 0;

		loadPosts(true,pageStart, sortOrder, organizer, attendee, speaker, facebook, twitter,true,false, false);
	}

	/**
	 * Most popular requires a connection and only shows a toast when offline, keeping the current
	 * sort; most recent is set without that check.
	 */
	private void onSortOptionSelected(final int identifier) {
		switch (identifier) {
			case 4:
				if (!DeviceUtils.isNetworkConnected()) {
					Toast.makeText(
							getContext()
							, LocalizationUtil.getStringFromDb("checkin_label_no_internet")
							, Toast.LENGTH_LONG)
							.show();
					return;
				}
				sortOrder = "mostpopular";

				//on sort change posts should start from index _0
				pageStart = 0;

				loadPosts(true, pageStart, "mostpopular", organizerFilter, attendeeFilter, speakerFilter, facebookFilter, twitterFilter,true,false, false);

				break;
			case 3:
				sortOrder = "mostrecent";

				//on sort change posts should start from index _0
				pageStart = 0;

				loadPosts(true, pageStart, "mostrecent", organizerFilter, attendeeFilter, speakerFilter, facebookFilter, twitterFilter,true,false, false);

				break;

		}
	}

	/**
	 * Reads launch arguments, prepares the date parser, starts the registrant and first posts
	 * loads, and finally works out pollEnabled. Loads start before the view exists, so their
	 * results must cope with a missing view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		setOptionsMenuEnabled(true);

		viewModel = ViewModelProviders.of(getActivity()).get(ItemViewModel.class);

		if (getArguments() != null) {
			// The type argument "KEY_SOURCE_HASHTAG" switches to hashtag mode, with the tag taken
			// from KEY_EXTRA_DATA; otherwise the filter flags come from arguments and social
			// sources default to off.
			hashtagMode = getArguments().getString("type", "").equals("KEY_SOURCE_HASHTAG");
			if (hashtagMode) {
				hashtag = getArguments().getString("KEY_EXTRA_DATA", "");
				organizerFilter = true;
				speakerFilter = true;
				attendeeFilter = true;
				facebookFilter = false;
				twitterFilter = false;
			} else {
				userId = getArguments().getString("id");
				organizerFilter = getArguments().getBoolean("organizer", true);
				speakerFilter = getArguments().getBoolean("speaker", true);
				attendeeFilter = getArguments().getBoolean("attendee", true);
				facebookFilter = getArguments().getBoolean("facebook", false);
				twitterFilter = getArguments().getBoolean("twitter", false);
			}

			String launcherid = getArguments().getString("launcherid", null);
			Analytics.EventTracker.trackContext("launcher", launcherid, "feed");
		}

		// Server timestamps are parsed as UTC; formatPostFields relies on this parser, so it has
		// to exist before the first load is executed below.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (!DeviceUtils.isNetworkConnected()) {
				Toast.makeText(getContext()
						, LocalizationUtil.getStringFromDb("checkin_label_no_internet")
						, Toast.LENGTH_LONG)
						.show();
			}

		// A previous registrant task, if any, is cancelled so only one binds the header.
		if (feedTask != null) {
			feedTask.cancel(true);
			feedTask = null;
		}

		feedTask = new RegistrantLoadTask(this);
		feedTask.execute();

		//load post
		if (hashtagMode) {
			loadHashtagPosts(true, pageStart, sortOrder, hashtag, true);
		} else {
			loadPosts(true, pageStart, sortOrder, organizerFilter, attendeeFilter, speakerFilter, facebookFilter, twitterFilter, false, false, false);
		}

		// Polls are on if either of the two launcher modules exists in the current event.
		pollEnabled = LauncherModules.hasLauncherInCurrentEvent("105") || LauncherModules.hasLauncherInCurrentEvent("110");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Tracker.trackScreen(this, Tracker.buildScreenName("103", "list", null));
	}

	/**
	 * Binds fragment posts into cards and routes every click through a single listener that
	 * dispatches on view id, with the DataRecord carried in the view's tag.
	 */
	private static class PostAdapter extends RecyclerView.Adapter<PostViewHolder>
			implements View.OnClickListener {

		private WeakReference<ActivityFeedFragment2> feedRef;
		private String likedByText;
		private String commentedByText;
		private String shareLabel;
		private String likeLabel;
		private String commentLabel;
		private int textColor;
		private boolean showShare;
		/**
		 * Post images are fitted to the screen width minus 40dp, e.g. 1080px wide at 2.625 density
		 * gives 1080 − 105 = 975px.
		 */
		private int imageWidth;
		private String imageLabel;

		private PostAdapter(ActivityFeedFragment2 feed, int textColor, boolean showShare, String imageText) {
			this.feedRef = new WeakReference<>(feed);
			likedByText = LocalizationUtil.getStringFromDb("activityfeed_message_users_liked");
			commentedByText = LocalizationUtil.getStringFromDb("activityfeed_message_users_commented");
			shareLabel = LocalizationUtil.getStringFromDb("general_action_share");
			likeLabel = LocalizationUtil.getStringFromDb("general_action_like");
			commentLabel = LocalizationUtil.getStringFromDb(("activityfeed_action_comment"));
			this.textColor = textColor;
			this.showShare = showShare;
			this.imageWidth = feed.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);
			this.imageLabel = imageText;
		}

		@Override
		public PostViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.layout_activity_feed_post, parent, false);
			return new PostViewHolder(view, textColor, imageLabel, shareLabel);
		}

		@Override
		public void onBindViewHolder(final PostViewHolder holder, final int position) {
			if (feedRef.get() == null) {
				return;
			}
			// Reads straight from the fragment's current list, so replacing or mutating posts
			// followed by notifyDataSetChanged is enough to update cards.
			DataRecord record = feedRef.get().posts.get(position);

			holder.postText.setModeType(2);
			holder.postText.setModeType(0);
			holder.postText.setModeType(4);

			// set custom text pattern
			String mentions = record.values.get("Mentions");

			// Mentions is a JSON array of users; each becomes an "@First_Last" pattern with spaces
			// replaced by underscores, e.g. FirstName "Ann Marie" and name "Lee" give
			// "@Ann_Marie_Lee", and a user with only "Lee" gives "@Lee". Malformed JSON leaves the
			// text without custom patterns.
			if (!StringUtil.isNullOrBlank(mentions)) {
				try {
					JSONArray jsonArray = new JSONArray(mentions);
					int count = jsonArray.length();

					if (count > 0) {
										// set list of all mentioned pattern in post
					ArrayList<String> patternList = new ArrayList<>(count);

					// Generate pattern for each mentioned user
					for (int index = 0; index < count; index++) {
						JSONObject userRecord = jsonArray.getJSONObject(index);
						StringBuilder value = new StringBuilder();
						String fName = userRecord.optString("FirstName");

						if (!StringUtil.isNullOrBlank(fName)) {
							value.append("@");
							value.append(fName);
						}

						String lName = userRecord.optString("name");
						if (!StringUtil.isNullOrBlank(lName)) {
							if (StringUtil.isNullOrBlank(value.toString())) {
								value.append("@");
							} else {
								value.append("_");
							}
							value.append(lName);
						}

						patternList.add(value.toString().replaceAll(" ", "_"));
					}

					if (!patternList.isEmpty()) {
						holder.postText.setModeType(5);
						holder.postText.setCustomPattern(patternList);
						}
					}
				} catch (JSONException e) {
					//no-op
				}
			}

			// Set profile image or initials
			String firstName = record.values.get("FirstName");
			String lastName  = record.values.get("name");
			String imageUrl  = record.values.get("imageurl");
			// No profile image URL means the author's initials are shown in its place.
			if (StringUtil.isNullOrBlank(imageUrl)) {
				holder.profileImage.setVisibility(View.GONE);
				holder.initialsText.setVisibility(View.VISIBLE);
				holder.initialsText.setText(StringUtil.initials(firstName, lastName));
			} else {
				holder.profileImage.setVisibility(View.VISIBLE);
				holder.initialsText.setVisibility(View.GONE);
				if (feedRef.get() != null) {
					ImageUtil.showScaled(holder.profileImage, imageUrl, R.drawable.icon_exhibitors);
				}
			}

			// Set display name
			holder.nameText.setText(record.values.get("FULL_NAME"));

			// Set post text
			String postText          = record.values.get("PostText");
			if (StringUtil.isNullOrBlank(postText)) {
				holder.postText.setVisibility(View.GONE);
			} else {
				holder.postText.setVisibility(View.VISIBLE);
				String decodePostText = StringUtil.urlDecode(postText);
				// The apostrophe entity is replaced after decoding so it appears as a literal
				// quote.
				if (decodePostText.contains("&#39;")) {
					decodePostText = decodePostText.replace("&#39;", "'");
				}
				holder.postText.setText(decodePostText);
				holder.postText.setTag(record);
				holder.postText.setOnClickListener(this);
			}

			String imageUrl1 = "";
			String type           = record.values.get("Type");
			// Only picture posts show an image; any other type hides it even if PostImage is set.
			if (!StringUtil.isNullOrBlank(type) && "picture".equals(type)) {
				imageUrl1 = record.values.get("PostImage");
			}
			if (StringUtil.isNullOrBlank(imageUrl1)) {
				holder.postImage.setVisibility(View.GONE);
			} else {
				if (feedRef.get() != null) {
					String width   = record.values.get("width");
					String height  = record.values.get("height");

					holder.postImage.setVisibility(View.VISIBLE);
					int imageW = 0;
					int imageH= 0;
					// Sizing picks the loader: no usable size (both 0) or landscape loads as is,
					// while portrait or square is fitted to an imageWidth-by-imageWidth box. A
					// failed parse keeps whichever value was parsed before it, e.g. width parsed
					// and height not gives width > 0 and the landscape path.
					if (!StringUtil.isNullOrBlank(width) && !StringUtil.isNullOrBlank(height)) {
						try {
							imageW = Integer.parseInt(width);
							imageH= Integer.parseInt(height);
						} catch (NumberFormatException e) {
							// no-op
						}
						if (imageH == 0 && imageW == 0) {
							ImageUtil.showImage(holder.postImage, imageUrl1);

						} else if (imageW > imageH) {
							ImageUtil.showImage(holder.postImage, imageUrl1);
						} else {
							ImageUtil.showFitted(holder.postImage, imageUrl1, imageWidth, imageWidth);
						}
					} else {
						ImageUtil.showImage(holder.postImage, imageUrl1);
					}

				}
				holder.postImage.setTag(record);
				holder.postImage.setOnClickListener(this);
			}

			String locationText = record.getTextOrDefault("Location", "");
			if (StringUtil.isNullOrBlank(locationText)) {
				holder.locationText.setVisibility(View.GONE);
			} else {
				try {
					locationText = URLDecoder.decode(locationText, "UTF-8");
				} catch (Exception e) {
					//ignore
				}
				holder.locationText.setVisibility(View.VISIBLE);
				holder.locationText.setText(locationText);
			}

			// Missing SourceType becomes "" so the string switches below never see null.
			String postType= StringUtil.isNullOrBlank(record.values.get("SourceType")) ? "" : record.values.get("SourceType");

			//if like disabled from activity feed settings
			if (feedRef.get().likesDisabled) {
				holder.likeContainer.setVisibility(View.GONE);
			} else {
				String likeCount = record.values.get("LikeCount");
				if (StringUtil.isNullOrBlank(likeCount)) {
					holder.likeContainer.setVisibility(View.GONE);
				} else {
					holder.likeContainer.setVisibility(View.VISIBLE);
					// Posts from social sources show their counts but cannot be liked or commented
					// on here, so the container is disabled and its click removed.
					switch (postType) {
						case "facebook":
						case "instagram":
						case "twitter":
							holder.likeContainer.setEnabled(false);
							holder.likeContainer.setOnClickListener(null);
							break;
						default:
							holder.likeContainer.setEnabled(true);
							holder.likeContainer.setOnClickListener(this);
							break;
					}
					holder.likeContainer.setTag(record);
					holder.likeCount.setText(likeCount);
					holder.likeIcon.setContentDescription(likeLabel);
					// likedByText is a format string filled with the like count for accessibility.
					holder.likeContainer.setContentDescription(String.format(likedByText, likeCount));
				}

				String like = record.values.get("Like");
				holder.likeContainer.setVisibility(View.VISIBLE);

				// The icon is dimmed when there is no count or the user has not liked the post,
				// and fully opaque when Like is "1"; any other value keeps whatever alpha the
				// recycled holder had.
				if (StringUtil.isNullOrBlank(likeCount) || "0".equals(like)) {
					holder.likeIcon.setAlpha(0.2f);
				} else if ("1".equals(like)) {
					holder.likeIcon.setAlpha(1.0f);
				}
			}

			// Hide reply container if disabled from feed settings
			if (feedRef.get().commentsDisabled) {
				holder.replyContainer.setVisibility(View.GONE);
			} else {
				// enable comment action
				String replyCount = record.values.get("ReplyCount");
				if (StringUtil.isNullOrBlank(replyCount)) {
					holder.replyContainer.setVisibility(View.GONE);
				} else {
					holder.replyContainer.setVisibility(View.VISIBLE);
					switch (postType) {
						case "facebook":
						case "instagram":
						case "twitter":
							holder.replyContainer.setEnabled(false);
							holder.replyContainer.setOnClickListener(null);
							break;
						default:
							holder.replyContainer.setEnabled(true);
							holder.replyContainer.setOnClickListener(this);
							break;
					}
					holder.replyContainer.setTag(record);
					holder.replyContainer.setContentDescription(String.format(commentedByText, replyCount));
					holder.replyIcon.setContentDescription(commentLabel);
					holder.replyIcon.setAlpha(0.2f);
					holder.replyCount.setText(replyCount);
				}
			}

			if (showShare) {
				holder.shareContainer.setVisibility(View.VISIBLE);
				// The share container carries two tags: the record as its default tag and the
				// image-text view under the view_post_image_text key, which onClick hands to
				// checkSharePermission.
				holder.shareContainer.setTag(record);
				holder.shareContainer.setTag(R.id.view_post_image_text, holder.postImageText);
				holder.shareContainer.setOnClickListener(this);
			} else {
				holder.shareContainer.setVisibility(View.GONE);
			}

			String timeText                = record.values.get("TimeStampCreated");
			// The timestamp was already converted to relative text by formatPostFields; a null
			// dateFormat hides it.
			if (StringUtil.isNullOrBlank(timeText) || feedRef.get().dateFormat == null) {
				holder.timeText.setVisibility(View.GONE);
			} else {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.timeText.setText(timeText);
			}

			// Configure post type icons
			GradientDrawable postContainerDrawable = null;
			// The card border is reset to white on each bind so a recycled holder does not keep a
			// speaker's colored border.
			Drawable background = holder.postDetailLayout.getBackground();
			if (background instanceof GradientDrawable) {
				postContainerDrawable = (GradientDrawable) background;
				postContainerDrawable.setStroke(2, Color.WHITE);
			}

			holder.profilePostTypeIcon.setVisibility(View.GONE);

			if (StringUtil.isNullOrBlank(postType)) {
				holder.postTypeIcon.setImageDrawable(feedRef.get().messageIcon);
			} else {
				switch(postType) {
					case "facebook":
						holder.postTypeIcon.setImageDrawable(feedRef.get().facebookIcon);
						break;
					case "twitter":
						holder.postTypeIcon.setImageDrawable(feedRef.get().twitterIcon);
						break;
					case "organizer":
						holder.postTypeIcon.setImageDrawable(feedRef.get().newsIcon);
						break;
					// Speaker posts also get a badge on the avatar and a border in the overlay
					// color.
					case "speaker":
						// Speaker icon handling
						holder.postTypeIcon.setImageDrawable(feedRef.get().speakerIcon);

						holder.profilePostTypeIcon.setVisibility(View.VISIBLE);
						holder.profilePostTypeIcon.setImageDrawable(feedRef.get().speakerIcon);
						if (postContainerDrawable != null) {
							int color =LocalizationUtil.getEventInt("actionImageOverlayColor");
							postContainerDrawable.setStroke(2, color);
						}
						break;
					case "attendee":
						holder.postTypeIcon.setImageDrawable(feedRef.get().attendeeIcon);
						break;
					case "instagram":
						holder.postTypeIcon.setImageDrawable(feedRef.get().instagramIcon);
						break;
					default:
						// Use message icon as default
						holder.postTypeIcon.setImageDrawable(feedRef.get().messageIcon);
						break;
				}
			}

			holder.itemView.setTag(record);
			holder.itemView.setOnClickListener(this);

			holder.reportIcon.setTag(record);
			holder.reportIcon.setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {
			// All clickable views store a DataRecord tag, so a view without one is ignored.
			if (feedRef.get() == null) {
				return;
			}
			if (!(v.getTag() instanceof DataRecord)) {
				return;
			}
			DataRecord record = (DataRecord) v.getTag();
			switch (v.getId()) {
				case R.id.iv_post_image:
					feedRef.get().openProfile(record);
					break;
				// Sharing, replying and liking need a signed-in user; otherwise the fragment's
				// onLoaded is called instead.
				case R.id.ll_share:
					if (feedRef.get().isLoggedIn()) {
						feedRef.get().checkSharePermission(record, (View) v.getTag(R.id.view_post_image_text));
					} else {
						feedRef.get().onLoaded();
					}
					break;
				case R.id.view_reply:
					if (feedRef.get().isLoggedIn()) {
						feedRef.get().startComment(record);
					} else {
						feedRef.get().onLoaded();
					}
					break;
				case R.id.view_like:
					if (!DeviceUtils.isNetworkConnected()) {
						Toast.makeText(
								feedRef.get().getContext()
								, LocalizationUtil.getStringFromDb("checkin_label_no_internet")
								, Toast.LENGTH_LONG)
								.show();
						return;
					}
					// The like request runs on a separate thread in likePost; the callback copies
					// the returned Like and LikeCount onto the record passed as first, then
					// redraws.
					if (feedRef.get().isLoggedIn()) {
						//like from backend and update from local
						feedRef.get().likePost(v.getContext().getApplicationContext()
								, record
								, new ActivityFeedManager.ActivityFeedCallback() {
									@Override
									public void onResult(Object first, Object second) {
										if (first == null || second == null) {
											return;
										}
										DataRecord newPost  = null;
										DataRecord likePost = null;

										if (first instanceof DataRecord) {
											newPost = (DataRecord) first;
										}

										if (second instanceof DataRecord) {
											likePost = (DataRecord) second;
										}

										if (newPost != null && likePost != null) {
											newPost.values.put("Like", likePost.values.get("Like"));
											newPost.values.put("LikeCount", likePost.values.get("LikeCount"));
											notifyDataSetChanged();
										}
									}
								});
					} else {
						feedRef.get().onLoaded();
					}
					break;
				// The record is placed in the activity-scoped view model and read back from there
				// for the report dialog.
				case R.id.iv_report_abuse_post:
					feedRef.get().viewModel.setItems(record);

					ReportHelper abuseHelper = new ReportHelper(feedRef.get().getActivity(), feedRef.get().viewModel.getItems(), feedRef.get().loadingDialog);
					abuseHelper.showReportDialog();
					break;
				case R.id.tv_post_text:
					feedRef.get().openPostDetail(record, showShare);
					break;
				default:
					feedRef.get().openPostDetail(record, showShare);
					break;
			}
		}

		@Override
		public int getItemCount() {
			// The list can be null after onDestroyView, and the fragment may be gone; both report
			// no rows.
			if (feedRef.get() == null || feedRef.get().posts == null) {
				return 0;
			}
			return feedRef.get().posts.size();
		}
	}

	/**
	 * Caches the card's child views and applies fonts, text color and content descriptions once
	 * per created view rather than per bind.
	 */
	private static class PostViewHolder extends RecyclerView.ViewHolder {

		private RoundedImageView profileImage;
		private TextView initialsText;
		private TextView nameText;
		private MelvovioTextView postText;
		private ImageView postImage;
		private View likeContainer;
		private ImageView likeIcon;
		private TextView likeCount;
		private View replyContainer;
		private ImageView replyIcon;
		private TextView replyCount;
		private ImageView shareIcon;
		private ImageView postTypeIcon;
		private TextView timeText;
		private ImageView profilePostTypeIcon;
		private TextView locationText;
		private View postImageText;
		private View shareContainer;
		private LinearLayout postDetailLayout;
		private ImageView reportIcon;

		private PostViewHolder(View itemView
				, int textColor
				, String imageLabel
				, String shareLabel) {

			super(itemView);
			postDetailLayout = (LinearLayout) itemView.findViewById(R.id.view_post_detail);
			profileImage = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
			initialsText = (TextView) itemView.findViewById(R.id.tv_initial);
			nameText = (TextView) itemView.findViewById(R.id.tv_name);
			postText = (MelvovioTextView) itemView.findViewById(R.id.tv_post_text);
			postImage = (ImageView) itemView.findViewById(R.id.iv_post_image);
			likeContainer = itemView.findViewById(R.id.view_like);
			likeIcon = (ImageView) itemView.findViewById(R.id.iv_like);
			likeCount = (TextView) itemView.findViewById(R.id.tv_like);
			replyContainer = itemView.findViewById(R.id.view_reply);
			replyIcon = (ImageView) itemView.findViewById(R.id.iv_reply);
			replyCount = (TextView) itemView.findViewById(R.id.tv_reply);
			shareIcon = (ImageView) itemView.findViewById(R.id.iv_share);
			postTypeIcon = (ImageView) itemView.findViewById(R.id.iv_post_type);
			timeText = (TextView) itemView.findViewById(R.id.tv_post_time);
			profilePostTypeIcon = (ImageView) itemView.findViewById(R.id.iv_profile_post_type);
			locationText = (TextView) itemView.findViewById(R.id.tv_location);
			postImageText = itemView.findViewById(R.id.view_post_image_text);
			shareContainer = itemView.findViewById(R.id.ll_share);
			reportIcon = (ImageView) itemView.findViewById(R.id.iv_report_abuse_post);

			ViewUtils.applyFonts((ViewGroup) itemView);
			initialsText.setTextColor(textColor);
			nameText.setTextColor(textColor);
			postText.setTextColor(textColor);
			likeCount.setTextColor(textColor);
			replyCount.setTextColor(textColor);
			timeText.setTextColor(textColor);
			locationText.setTextColor(textColor);

			profileImage.setContentDescription(imageLabel);
			postImage.setContentDescription(imageLabel);
			postTypeIcon.setContentDescription(imageLabel);
			shareIcon.setContentDescription(shareLabel);
			reportIcon.setContentDescription(imageLabel);
		}
	}

	/**
	 * Hashtag mode gets no sort or filter actions; otherwise two always-visible items, ids 1 and
	 * 2, tinted with the navigation color.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		if (hashtagMode) {
			super.onCreateOptionsMenu(menu, inflater);
			return;
		}
		MenuItem mItem = menu.add(0, 1, 0, LocalizationUtil.getStringFromDb("general_action_sort"));
		mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		int actionColor = LocalizationUtil.getEventInt("navigationColor");
		mItem.setIcon(ViewUtils.tintDrawableMultiply(getActivity(),R.drawable.icon_sessionfilter, actionColor));

		mItem = menu.add(0, 2, 1, LocalizationUtil.getStringFromDb("general_action_filter"));
		mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mItem.setIcon(ViewUtils.tintDrawableMultiply(getActivity(),R.drawable.ic_filter, actionColor));

		super.onCreateOptionsMenu(menu, inflater);

	}

	/**
	 * Inflates the feed layout and wires the outer scroll view that triggers paging. textColor and
	 * shareEnabled are set here, before the adapter reads them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.layout_activity_feed, container, false);
		profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
		initialsText = (TextView) view.findViewById(R.id.tv_initial);
		postList = (RecyclerView) view.findViewById(R.id.rv_posts);
		postPrompt = (TextView) view.findViewById(R.id.tv_post);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
		pollList = (RecyclerView) view.findViewById(R.id.recycle_view_poll);

		// The post list does not scroll on its own; the outer NestedScrollView moves the page and
		// the paging check below depends on it.
		postList.setNestedScrollingEnabled(false);
		postTypeIcon = (ImageView) view.findViewById(R.id.iv_post_type);
		pollContainer = (RelativeLayout) view.findViewById(R.id.rel_poll_vote);
		ViewUtils3.setText(view, R.id.no_content_text, "activityfeed_label_no_content_yet");
		int overlyColor =LocalizationUtil.getEventInt("actionImageOverlayColor");
		// pollEnabled was computed in onCreate, which runs before this method.
		if (pollEnabled) {
			pollContainer.setVisibility(View.VISIBLE);
			postTypeIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(),R.drawable.poll_icon_live, overlyColor));
		}

		ViewUtils.applyFonts((ViewGroup) view);

		textColor =LocalizationUtil.getEventInt("textcolor");
		initialsText.setTextColor(textColor);
		sideLine = view.findViewById(R.id.side_line);
		shareEnabled = LauncherModules.hasLauncher("103", EventManager.getInstance().getEventId());
		NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.scroller);
		scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// Paging fires at the bottom of the content while scrolling down, e.g. content
				// 3000px tall in a 1000px viewport triggers once scrollY reaches 2000 and rises.
				if(scrollY >= v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()){
					if(scrollY > oldScrollY) {
						loadMore();
					}
				}
			}
		});

		return view;
	}

	/**
	 * Requests the next page starting at postOffset. Non-hashtag loads force the fetch and pass
	 * socialCount >= 25, which lets loadPosts cancel an in-flight task instead of skipping.
	 */
	private void loadMore() {
		if (posts == null) {
			return;
		}
		pageStart = postOffset;
		if (hashtagMode) {
			loadHashtagPosts(false, pageStart, sortOrder, hashtag, true);
		} else {
			loadPosts(false, pageStart, sortOrder, organizerFilter, attendeeFilter, speakerFilter, facebookFilter, twitterFilter, false, true, socialCount >= 25);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hashtag mode has no composer and no pull-to-refresh; the normal feed shows the add-post
		// view and listens for refresh.
		if (hashtagMode) {
			swipeRefresh.setEnabled(false);
			swipeRefresh.setRefreshing(false);
		} else {
			view.findViewById(R.id.view_add_post).setVisibility(View.VISIBLE);
			// Setup swipe to refresh
			swipeRefresh.setOnRefreshListener(this);

		}

		view.setBackgroundColor(Color.parseColor("#eeeeee"));
		postPrompt.setText(LocalizationUtil.getStringFromDb("activityfeed_label_on_your_mind"));
		postPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(isLoggedIn()) {
					// Screen type 2 opens the composer for a new post, with userId passed as its
					// extra data.
					openComposer(2, LocalizationUtil.getStringFromDb("activityfeed_action_post"), userId);
				} else {
					onLoaded();
				}
			}
		});
	}

	/**
	 * Opens the composer screen; screenType distinguishes posting (2, from the prompt) from
	 * commenting (1, from startComment).
	 */
	private void openComposer(final int screenType, final String title, final String extraData) {
		Intent intent = new Intent();
		intent.putExtra("KEY_SCREEN_TYPE", screenType);
		intent.putExtra("shareEnabled", shareEnabled);
		intent.putExtra("KEY_EXTRA_DATA", extraData);
		Navigator.openWithType(getActivity()
				, intent
				, Navigator.activityFeedComposerClassName
				, title
				, NavigationType.Activity
				, true);
	}

	/**
	 * The view must be the post's image-text view taken from the share tag; any other view shows a
	 * generic error toast and stops.
	 */
	private void checkSharePermission(DataRecord record, View view) {
		if (R.id.view_post_image_text != view.getId()) {
			Toast.makeText(getContext()
					, LocalizationUtil.getStringFromDb("general_alert_message_something_wrong")
					, Toast.LENGTH_SHORT).show();
			return;
		}

		// From API 23 storage permissions are checked at runtime; if either is missing, the post
		// and view are held and request code 77 is used, and onRequestPermissionsResult resumes
		// the share.
		if(23 <= Build.VERSION.SDK_INT) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
					) {
				pendingSharePost = record;
				pendingShareView = view;
				requestPermissions(new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
								, Manifest.permission.READ_EXTERNAL_STORAGE
				}, 77);
			} else {
				// Permissions already granted
				sharePost(record, view);
			}
		} else {
			// Runtime permissions are not needed before API 23
			sharePost(record, view);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with request code 0 update cached posts according to the returned type.
		// commentPost and detailPost are cleared afterwards whatever the result code, so each
		// result applies to one screen only.
		if (requestCode == 0) {
			if (Activity.RESULT_OK == resultCode) {
				if (data == null) {
					return;
				}

				String type = data.getStringExtra("type");

				if (StringUtil.isNullOrBlank(type)) {
					return;
				}

				if ("KEY_COMMENT_SUCCESS".equals(type)) {
					//increment
					incrementReplyCount();
				} else if ("KEY_POST_SUCCESS".equals(type)) {
					addNewPost(data.getStringExtra("KEY_EXTRA_DATA"));
				} else if ("KEY_UPDATE_POST".equals(type)) {
					updateLocalPostFields(data.getStringExtra("KEY_LIKE_COUNT")
							, data.getStringExtra("KEY_COMMENT_COUNT")
							, data.getStringExtra("KEY_POST_LIKED_BY_USER"));
				}
			}

			//reset comment post
			commentPost = null;
			//reset detail post
			detailPost = null;
		}
	}

	/**
	 * Copies counts returned from the detail screen into the post that opened it; blank values are
	 * skipped field by field, and all blank means nothing to change.
	 */
	private void updateLocalPostFields(final String likeCount
			, final String commentCount
			, final String liked) {
		if (detailPost == null) {
			return;
		}

		if (StringUtil.isNullOrBlank(likeCount)
				&& StringUtil.isNullOrBlank(commentCount)
				&& StringUtil.isNullOrBlank(liked)) {
			return;
		}

		if (!StringUtil.isNullOrBlank(likeCount)) {
			detailPost.values.put("LikeCount", likeCount);
		}

		if (!StringUtil.isNullOrBlank(commentCount)) {
			detailPost.values.put("ReplyCount", commentCount);
		}

		if (!StringUtil.isNullOrBlank(liked)) {
			detailPost.values.put("Like", liked);
		}

		if (feedAdapter != null) {
			feedAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Merges one loaded page into posts and switches between the list and the empty placeholder.
	 * Content counts as present if this page has records, or, when paging, if posts already
	 * existed.
	 */
	private void onPostsLoaded(List<DataRecord> records, boolean isRefresh) {
		if (getView() == null) {
			return;
		}
		getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

		boolean hasPosts = (!isRefresh && posts != null && !posts.isEmpty())
				|| (records != null && !records.isEmpty());
		if (hasPosts) {
			//hide no-content
			getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
			getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);

			sideLine.setVisibility(View.VISIBLE);
			if (posts == null) {
				posts = new ArrayList<>();
			}


            // Update post socialCount value
            if (records != null && !records.isEmpty()
                    && records.get(0).hasValue("KEY_POST_COUNT")
                    && records.get(0).hasValue("KEY_POST_SOCIAL_COUNT")) {
                int postCount = Integer.valueOf(records.get(0).getTextOrDefault("KEY_POST_COUNT", "0"));
                socialCount = Integer.valueOf(records.get(0).getTextOrDefault("KEY_POST_SOCIAL_COUNT", "0"));
				// A first page sets the offset; later pages add to it, e.g. 20 on page one then 15
				// more gives postOffset 35, the start of the next request.
				if (pageStart == 0) {
					postOffset = postCount;
				} else {
					postOffset += postCount;
				}
                records.remove(0);
            }

			if (isRefresh) {
				// A refresh replaces the list with the new page, metadata record already removed.
				posts = records;
			} else if (records != null) {
				// A single record is appended only if its PostId is not already shown; larger
				// pages are appended without a duplicate check.
				if (records.size() == 1) {
					if (!containsPost(posts, records.get(0).getText("PostId"))) {
						posts.addAll(records);
					}
				} else if (records.size() > 1){
					//pagination
                    posts.addAll(records);
				}
			}

			setupPostAdapter(isRefresh);
			if (hashtagMode) {
				postTypeIcon.setVisibility(View.GONE);//no need for hashtag
			} else {
				postTypeIcon.setVisibility(View.VISIBLE);
			}
		} else {
			// With no content, a refresh empties the list and any records are still appended when
			// paging, so the adapter reflects the empty state before the placeholder is shown.
			if (posts != null) {
				if (isRefresh) {
					if (records == null) {
						posts.clear();
					} else {
						posts = records;
					}
				} else {
					if (records != null){
						posts.addAll(records);
					}
				}
				setupPostAdapter(isRefresh);
			}

			//show no-content
			getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);

			sideLine.setVisibility(View.GONE);
			postTypeIcon.setVisibility(View.GONE);
		}

		// Polls are set up after every load, but only on the general feed and outside hashtag
		// mode.
		if (!hashtagMode && pollEnabled && (StringUtil.isNullOrBlank(userId) || "TOPIC_ID_GENERAL_".equals(userId))) {
			setupPolls();
		}
	}

	/**
	 * Linear search by PostId; null records and records without a PostId are skipped, and a null
	 * newId never matches.
	 */
	public static boolean containsPost(List<DataRecord> posts, String newId) {
		for (DataRecord record : posts) {
			if (record == null) {
				continue;
			}
			if (!record.hasValue("PostId")) {
				continue;
			}
			String oldId = record.getText("PostId");
			if (oldId.equals(newId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pull-to-refresh reloads from page one without the progress dialog and hides the spinner
	 * right away, not when the load ends.
	 */
	@Override
	public void onRefresh() {
			//reset
			pageStart = 0;
			//refresh polls
			refreshPoll();

		loadPosts(true, pageStart, sortOrder, organizerFilter, attendeeFilter, speakerFilter, facebookFilter, twitterFilter,false,false, false);
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Stores the post so a successful comment result can increment its reply count.
	 */
	private void startComment(final DataRecord post) {
		commentPost = post;
		openComposer(1
				, LocalizationUtil.getStringFromDb("activityfeed_action_comment")
				, post.values.get("PostId"));
	}

	/**
	 * Stores the post so returned like and comment counts can be written back to it.
	 */
	private void openPostDetail(DataRecord record, boolean showShare) {
		detailPost = record;
		Intent intent = new Intent();
		intent.putExtra("KEY_EXTRA_DATA", record.values.get("PostId"));
		intent.putExtra("shareEnabled", showShare);
		Navigator.openWithType(getActivity()
				, intent
				, Navigator.activityFeedPostDetailClassName
				, LocalizationUtil.getStringFromDb("attendee_title_detail")
				, NavigationType.Activity
				, true);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode
			, final String[] permissions
			, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result, the write permission, decides whether the held share is
		// retried; the pending fields are cleared either way.
		if (77 == requestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Call again.
				sharePost(pendingSharePost, pendingShareView);
			}
			pendingSharePost = null;
			pendingShareView = null;
		}
	}

	/**
	 * Offline, only a toast is shown; otherwise the request runs on a new plain thread and the
	 * callback is invoked by the manager.
	 */
	private void likePost(final Context context, final DataRecord post, final ActivityFeedManager.ActivityFeedCallback callback) {
		if(!DeviceUtils.isNetworkConnected()) {
			Toast.makeText(getContext()
					, LocalizationUtil.getStringFromDb("checkin_label_no_internet")
					, Toast.LENGTH_LONG)
					.show();
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				new ActivityFeedManager().likePost(context, post, callback);
			}
		}).start();
	}

	/**
	 * Fills the header avatar with the registrant's image or, without one, their initials.
	 */
	private void bindRegistrant(final DataRecord record) {
		if (record == null) {
			DebugLog.log("ActivityFeedFragment","Activity Feed UI : Registrant details not found");
			return;
		}

		String firstName = record.getText("firstname");
		String lastName  = record.getText("name");
		String imageUrl  = record.getTextOrDefault("imageurl", "");

		if (StringUtil.isNullOrBlank(imageUrl)) {
			profileImage.setVisibility(View.GONE);
			initialsText.setVisibility(View.VISIBLE);
			initialsText.setText(StringUtil.initials(firstName, lastName));
		} else {
			initialsText.setVisibility(View.GONE);
			profileImage.setVisibility(View.VISIBLE);
			ImageUtil.showScaled(profileImage, imageUrl, R.drawable.icon_exhibitors);
			profileImage.setContentDescription(imageLabel);
		}
	}

	/**
	 * Starts a posts load for the given page, reusing or replacing any current task. A task for
	 * the same page is kept unless this is a refresh or hasSocialPosts is set; loadTask is cleared
	 * only here and in onDestroy, so a finished task still counts.
	 */
	private void loadPosts(boolean isRefresh, int page, String sortBy
			, boolean organiser
			, boolean attendee
			, boolean speaker
			, boolean facebook
			, boolean twitter
			, boolean showProgress
			, boolean forceLoad
			, boolean hasSocialPosts) {

		if (loadTask != null) {
			if (isRefresh || hasSocialPosts || page != loadTask.getPage()) {
				loadTask.cancel(true);
				loadTask = null;
			} else {
				DebugLog.log("TC : ActivityFeedFragment", "loading post skip : Already loading");
				return;
			}

		}
		loadTask = new PostsLoadTask(ActivityFeedFragment2.this, page, sortBy, organiser, speaker, attendee, facebook, twitter, isRefresh, showProgress, forceLoad);
		// userId becomes strings[0] in doInBackground, the id handed to the filter fetch.
		loadTask.execute(userId);
	}

	/**
	 * Hashtag counterpart of loadPosts; the same-page skip rule applies, without the social-posts
	 * override.
	 */
	private void loadHashtagPosts(boolean isRefresh, int page, String sort,String hashTag, boolean forceLoad) {

		if (loadTask != null) {
			if (isRefresh || page != loadTask.getPage()) {
				loadTask.cancel(true);
				loadTask = null;
			} else {
				DebugLog.log("TC : ActivityFeedFragment", "loading post skip : Already loading");
				return;
			}

		}
		loadTask = new PostsLoadTask(ActivityFeedFragment2.this, page, sort, hashTag, isRefresh, forceLoad);
		// No arguments are passed; doInBackground takes the channel branch because hashTag is
		// non-blank in hashtag mode.
		loadTask.execute();
	}
}
