package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.ItemViewModel;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One post of the activity feed with its comments. The post id comes in "KEY_EXTRA_DATA". Like,
 * comment (through the composer), the like list, report and share act on the post, and the
 * changed counts go back to the feed as a "KEY_UPDATE_POST" result.
 */
public class ActivityFeedDetailFragment extends BaseFragment implements View.OnClickListener {

	private String postId;
	private boolean shareEnabled;
	private boolean likesDisabled;
	private boolean commentsDisabled;

	private DataRecord post;
	private List<DataRecord> comments = new ArrayList<>();
	private RecyclerView commentList;
	private int textColor;
	private boolean commentAdded;

	private DetailLoadTask loadTask;
	private ShareHelper.ShareTask shareTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			postId = getArguments().getString("KEY_EXTRA_DATA");
			shareEnabled = getArguments().getBoolean("shareEnabled", false);
		}
		DataRecord setting = DatabaseHelper.getFirstRow("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());
		likesDisabled = "1".equals(setting.getTextOrDefault("disable_likes", "0"));
		commentsDisabled = "1".equals(setting.getTextOrDefault("disable_comments", "0"));
		Tracker.trackScreen(this, Tracker.screenEvent("103", "detail", postId));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_activity_feed_detail, container, false);
		commentList = (RecyclerView) view.findViewById(R.id.rv_data);
		commentList.setLayoutManager(new LinearLayoutManager(getContext()));
		textColor = LocalizationUtil.getEventInt("textcolor");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a post id there is nothing to show, so the host activity is closed.
		if (StringUtil.isNullOrBlank(postId)) {
			getActivity().finish();
			return;
		}
		view.findViewById(R.id.view_post_detail).setVisibility(View.GONE);
		loadPost();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (shareTask != null) {
			shareTask.cancel(true);
			shareTask = null;
		}
	}

	private void loadPost() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new DetailLoadTask(this);
		loadTask.execute(postId);
	}

	/**
	 * Loads the post and its first page of comments from the server, falling back to the cached
	 * rows offline.
	 */
	private static class DetailLoadTask extends AsyncTask<String, Void, List<DataRecord>> {
		private WeakReference<ActivityFeedDetailFragment> fragmentRef;
		private DataRecord loadedPost;

		private DetailLoadTask(ActivityFeedDetailFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected List<DataRecord> doInBackground(String... ids) {
			if (fragmentRef.get() == null || fragmentRef.get().getContext() == null) {
				return null;
			}
			Context context = fragmentRef.get().getContext().getApplicationContext();
			ActivityFeedManager manager = new ActivityFeedManager();
			loadedPost = manager.fetchPost(context, ids[0]);
			return manager.fetchPostComments(context, ids[0], "0");
		}

		@Override
		protected void onPostExecute(List<DataRecord> records) {
			if (fragmentRef.get() == null) {
				return;
			}
			fragmentRef.get().showPost(loadedPost, records);
		}
	}

	private void showPost(DataRecord loadedPost, List<DataRecord> records) {
		if (getView() == null) {
			return;
		}
		getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
		if (loadedPost == null) {
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
			return;
		}
		post = loadedPost;
		comments = records == null ? new ArrayList<DataRecord>() : records;
		bindPost(getView());
		commentList.setAdapter(new CommentAdapter());
		if (commentAdded) {
			returnCounts();
		}
	}

	private void bindPost(View view) {
		view.findViewById(R.id.view_post_detail).setVisibility(View.VISIBLE);
		bindAuthor(view, post);

		TextView timeText = (TextView) view.findViewById(R.id.tv_post_time);
		timeText.setText(formatTime(post.values.get("TimeStampCreated")));
		view.findViewById(R.id.tv_location).setVisibility(View.GONE);
		view.findViewById(R.id.iv_post_type).setVisibility(View.GONE);

		TextView postText = (TextView) view.findViewById(R.id.tv_post_text);
		String text = post.values.get("PostText");
		postText.setVisibility(StringUtil.isNullOrBlank(text) ? View.GONE : View.VISIBLE);
		postText.setText(StringUtil.isNullOrBlank(text) ? "" : StringUtil.urlDecode(text));
		postText.setTextColor(textColor);

		ImageView postImage = (ImageView) view.findViewById(R.id.iv_post_image);
		String imageUrl = "picture".equals(post.values.get("Type")) ? post.values.get("PostImage") : null;
		if (StringUtil.isNullOrBlank(imageUrl)) {
			postImage.setVisibility(View.GONE);
		} else {
			postImage.setVisibility(View.VISIBLE);
			ImageUtil.showImage(postImage, imageUrl);
		}

		// Social posts show their counts, but only the app's own posts can be liked or answered.
		String sourceType = post.getTextOrDefault("SourceType", "");
		boolean ownPost = !"facebook".equals(sourceType) && !"twitter".equals(sourceType) && !"instagram".equals(sourceType);

		view.findViewById(R.id.view_like).setVisibility(likesDisabled ? View.GONE : View.VISIBLE);
		ImageView likeIcon = (ImageView) view.findViewById(R.id.iv_like);
		likeIcon.setAlpha("1".equals(post.values.get("Like")) ? 1.0f : 0.2f);
		likeIcon.setOnClickListener(ownPost ? this : null);
		TextView likeCount = (TextView) view.findViewById(R.id.tv_like);
		likeCount.setText(post.getTextOrDefault("LikeCount", "0"));
		likeCount.setOnClickListener(this);

		view.findViewById(R.id.view_reply).setVisibility(commentsDisabled ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.view_reply).setOnClickListener(ownPost ? this : null);
		((TextView) view.findViewById(R.id.tv_reply)).setText(post.getTextOrDefault("ReplyCount", "0"));

		view.findViewById(R.id.ll_share).setVisibility(shareEnabled ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.ll_share).setOnClickListener(this);
		view.findViewById(R.id.iv_report_abuse_post).setOnClickListener(this);
		ViewUtils.applyFonts((ViewGroup) view);
	}

	/**
	 * Shows the avatar, or the initials when there is no picture, and the full name (the user
	 * name when both names are blank).
	 */
	private void bindAuthor(View view, DataRecord record) {
		String firstName = record.values.get("FirstName");
		String lastName = record.values.get("name");
		String imageUrl = record.values.get("imageurl");
		RoundedImageView profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
		TextView initialsText = (TextView) view.findViewById(R.id.tv_initial);
		if (StringUtil.isNullOrBlank(imageUrl)) {
			profileImage.setVisibility(View.GONE);
			initialsText.setVisibility(View.VISIBLE);
			initialsText.setText(StringUtil.initials(firstName, lastName));
		} else {
			profileImage.setVisibility(View.VISIBLE);
			initialsText.setVisibility(View.GONE);
			ImageUtil.showScaled(profileImage, imageUrl, R.drawable.icon_exhibitors);
		}
		String name = StringUtil.joinWith(" ", firstName, lastName);
		if (StringUtil.isNullOrBlank(name)) {
			name = record.getTextOrDefault("UserName", "");
		}
		TextView nameText = (TextView) view.findViewById(R.id.tv_name);
		nameText.setText(name);
		nameText.setTextColor(textColor);
	}

	/**
	 * Server times are UTC "yyyy-MM-dd HH:mm:ss"; they are shown as "days ago" text, and a time
	 * that does not parse is shown as it came.
	 */
	private String formatTime(String timeText) {
		if (StringUtil.isNullOrBlank(timeText)) {
			return "";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = dateFormat.parse(timeText);
			return TimeFormatter.formatDaysAgo(getContext(), date.getTime());
		} catch (Exception e) {
			return timeText;
		}
	}

	@Override
	public void onClick(View v) {
		if (post == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.iv_like) {
			likePost();
		} else if (id == R.id.tv_like) {
			Intent likes = new Intent();
			likes.putExtra("KEY_EXTRA_DATA", postId);
			Navigator.openWithType(getActivity(), likes, Navigator.likeListClassName,
					LocalizationUtil.getStringFromDb("general_action_like"), Navigator.NavigationType.Activity, true);
		} else if (id == R.id.view_reply) {
			Intent comment = new Intent();
			comment.putExtra("KEY_SCREEN_TYPE", 1);
			comment.putExtra("KEY_EXTRA_DATA", postId);
			Navigator.openWithType(getActivity(), comment, Navigator.activityFeedComposerClassName,
					LocalizationUtil.getStringFromDb("activityfeed_action_comment"), Navigator.NavigationType.Activity, true);
		} else if (id == R.id.ll_share) {
			sharePost();
		} else if (id == R.id.iv_report_abuse_post) {
			ItemViewModel viewModel = ViewModelProviders.of(getActivity()).get(ItemViewModel.class);
			viewModel.setItems(post);
			new ReportHelper(getActivity(), viewModel.getItems(), loadingDialog).showReportDialog();
		}
	}

	private void likePost() {
		if (!DeviceUtils.isNetworkConnected()) {
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
			return;
		}
		final Context context = getContext().getApplicationContext();
		final DataRecord likedPost = post;
		final ActivityFeedManager.ActivityFeedCallback callback = new ActivityFeedManager.ActivityFeedCallback() {
			@Override
			public void onResult(Object first, Object second) {
				// The second value is the changed like state, or false when the like failed.
				if (!(second instanceof DataRecord)) {
					return;
				}
				DataRecord result = (DataRecord) second;
				likedPost.values.put("Like", result.values.get("Like"));
				likedPost.values.put("LikeCount", result.values.get("LikeCount"));
				if (getView() != null && likedPost == post) {
					bindPost(getView());
				}
				returnCounts();
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				new ActivityFeedManager().likePost(context, likedPost, callback);
			}
		}).start();
	}

	private void sharePost() {
		if (shareTask != null) {
			shareTask.cancel(true);
		}
		String imageUrl = "picture".equals(post.values.get("Type")) ? post.values.get("PostImage") : "";
		String url = String.format(UrlUtil.resolveUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), EventManager.getInstance().getEventId(), postId);
		shareTask = new ShareHelper.ShareTask(this, url, getView().findViewById(R.id.view_post_image_text), post);
		shareTask.execute(imageUrl);
	}

	/**
	 * Hands the post's current counts and like state back to the feed, which copies them onto its
	 * row when this screen closes.
	 */
	private void returnCounts() {
		if (getActivity() == null || post == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("type", "KEY_UPDATE_POST");
		data.putExtra("KEY_LIKE_COUNT", post.values.get("LikeCount"));
		data.putExtra("KEY_COMMENT_COUNT", post.values.get("ReplyCount"));
		data.putExtra("KEY_POST_LIKED_BY_USER", post.values.get("Like"));
		getActivity().setResult(Activity.RESULT_OK, data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A stored comment reloads the post, whose reply count then goes back to the feed.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null
				&& "KEY_COMMENT_SUCCESS".equals(data.getStringExtra("type"))) {
			commentAdded = true;
			loadPost();
		}
	}

	private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_text, parent, false);
			return new RecyclerView.ViewHolder(itemView) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			DataRecord comment = comments.get(position);
			bindAuthor(holder.itemView, comment);
			TextView commentText = (TextView) holder.itemView.findViewById(R.id.tv_position);
			String text = comment.values.get("PostText");
			commentText.setText(StringUtil.isNullOrBlank(text) ? "" : StringUtil.urlDecode(text));
			commentText.setTextColor(textColor);
		}

		@Override
		public int getItemCount() {
			return comments.size();
		}
	}
}
