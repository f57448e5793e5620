/*
 * Shows a list of topics the user can subscribe to or unsubscribe from, with a search field for
 * longer lists. onActivityCreated starts TopicLoadTask, which builds the tinted check icon and
 * fetches topics in the background, then passes the result to showTopics, which switches between
 * the empty and data views and binds TopicAdapter. onStop cancels an unfinished load and flags it
 * so onStart runs it again. A tap on a row toggles the subscription on a new thread when the user
 * is logged in; the adapter's onResult flips the local "Subscribed" flag and, when notifyResult is
 * set, forwards the change to the ActivityFeedFragment in contentbox1, which also supplies the
 * loading indicator.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TopicSelectFragment extends BaseFragment {

	private TopicAdapter adapter;
	private RecyclerView topicList;
	/**
	 * Tinted icon built once on the load thread and shared by all subscribed rows; while it is
	 * null, rows tint their own copy.
	 */
	private Drawable checkIcon;
	/**
	 * Taken from the KEY_NOTIFY_RESULT argument; when true the Next menu item is left out and
	 * subscription changes are forwarded to ActivityFeedFragment.
	 */
	private boolean notifyResult;
	/**
	 * The load in progress, or null when none is running; onStop and onActivityCreated clear it.
	 */
	private TopicLoadTask loadTask;
	/**
	 * Set only when onStop cancels a load that had not finished.
	 */
	private boolean reloadOnStart;
	private EditText searchField;
	private View searchSeparator;
	private String launcherId;
	private int textColor;

	private static final int MENU_GROUP_ID = 0;

	private static final int MENU_ITEM_NEXT = 1;

	/**
	 * Holds the fragment weakly so a task still running does not keep a destroyed fragment alive;
	 * each step checks the reference again before using it.
	 */
	private static class TopicLoadTask extends AsyncTask<Void, Void, List<DataRecord>> {

		private WeakReference<TopicSelectFragment> fragmentRef;

		public TopicLoadTask(TopicSelectFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected void onPostExecute(List<DataRecord> dataRecords) {
			super.onPostExecute(dataRecords);
			if (fragmentRef.get() == null) {
				return;
			}
			fragmentRef.get().showTopics(dataRecords);
		}

		@Override
		protected List<DataRecord> doInBackground(Void... voids) {
			if (fragmentRef.get() != null) {
				// checkIcon is written here on the background thread, before the fetch, so it is
				// normally ready when rows are bound.
				fragmentRef.get().checkIcon = ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.ic_check, LocalizationUtil.getEventInt("actionImageOverlayColor"));
			}
			if (fragmentRef.get() == null || fragmentRef.get().getContext() == null) {
				// A null result reaches showTopics, which then shows the no-content view.
				return null;
			}
			ActivityFeedManager afm = new ActivityFeedManager();
			return afm.fetchTopics(fragmentRef.get().getContext().getApplicationContext(), false);
		}

		/**
		 * A cancelled task still hands whatever it fetched, possibly null, to showTopics, so the
		 * loading indicator is hidden either way.
		 */
		@Override
		protected void onCancelled(List<DataRecord> dataRecords) {
			super.onCancelled(dataRecords);
			if (fragmentRef.get() == null) {
				return;
			}
			fragmentRef.get().showTopics(dataRecords);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load cancelled in onStop is started again when the screen returns.
		if (reloadOnStart) {
			reloadOnStart = false;
			if (loadTask == null) {
				if (getView() != null) {
					getView().findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
				}
				loadTask = new TopicLoadTask(this);
				loadTask.execute();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (loadTask != null) {
			// Only unfinished loads are flagged for restart; a finished task is just dropped.
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				reloadOnStart = true;
			}
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroyView() {
		// The fragment is retained, so it outlives its view; clearing adapter makes bindTopics
		// build a new adapter for the next RecyclerView.
		super.onDestroyView();
		topicList = null;
		adapter = null;
		checkIcon = null;
		searchSeparator = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker.trackScreen(this, Tracker.createScreenInfo("103", "list", null));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		setRetainInstance(true);

		if (getArguments() != null) {
			notifyResult = getArguments().getBoolean("KEY_NOTIFY_RESULT", false);
		}

		// Cancels any earlier task so only one load runs at a time.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		loadTask = new TopicLoadTask(this);
		loadTask.execute();

		if (getArguments() != null) {
			launcherId = getArguments().getString("launcherid", null);
			Analytics.EventTracker.logEvent("launcher", launcherId, "followtopic");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_select_topic, container, false);

		topicList = view.findViewById(R.id.rv_topics);
		searchField = view.findViewById(R.id.et_search);
		searchSeparator = view.findViewById(R.id.view_search_separator);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_NEXT:
				// Animation is off only when the event's "launcherview" column is exactly
				// "slidein"; a missing value defaults to "" and animates.
				boolean animate = !DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId()).getTextOrDefault("launcherview", "").equals("slidein");
				Navigator.navigateTo(getActivity(), new Intent(), Navigator.activityFeedClassName, LocalizationUtil.getStringFromDb("activityfeed_label_activity_feed"),
						Navigator.NavigationType.ActivityChild, true, animate);
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (getActivity() instanceof TCActivity)
			((TCActivity) getActivity()).getSupportActionBar().setTitle(LocalizationUtil.getStringFromDb("activityfeed_title_selecttopics"));
		TextView message = view.findViewById(R.id.tv_message);
		message.setText(LocalizationUtil.getStringFromDb("activityfeed_label_topics_instruction_text"));

		searchField.setHint(LocalizationUtil.getStringFromDb("general_label_search"));
		searchField.setCompoundDrawablePadding(0);
		ViewUtils.applyFonts((ViewGroup) view);

		textColor = LocalizationUtil.getEventInt("textcolor");

		message.setTextColor(textColor);

		ViewUtils3.setLocalizedText(view, R.id.no_content_text, "ask_a_question_label_content_unavailable");
	}

	private void showTopics(List<DataRecord> dataRecords) {
		// The load result can arrive after the view is gone.
		if (getView() == null) {
			return;
		}

		getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

		if (dataRecords == null || dataRecords.isEmpty()) {
			getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.view_data).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
			getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);

			// The search field is only offered for longer topic lists
			if (10 < dataRecords.size()) {
				// Eleven records show the field; exactly ten keep it hidden.
				searchField.setVisibility(View.VISIBLE);
				searchSeparator.setVisibility(View.VISIBLE);
				searchField.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (adapter == null) {
							return;
						}
						// The query is lowercased here and again in filterTopics, which also
						// accepts it directly.
						String query = searchField.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filterTopics(query);

					}
				});
			} else {
				searchField.setVisibility(View.GONE);
				searchSeparator.setVisibility(View.GONE);
			}

			bindTopics(dataRecords);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!notifyResult) {
			menu.add(MENU_GROUP_ID, MENU_ITEM_NEXT, 0, LocalizationUtil.getStringFromDb("form_action_next")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void bindTopics(List<DataRecord> dataRecords) {
		// The adapter is null on the first result and after the view is recreated, so the layout
		// manager and divider are added once per RecyclerView.
		if (adapter == null) {
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			topicList.setLayoutManager(layoutManager);
			DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
			topicList.addItemDecoration(itemDecoration);
			adapter = new TopicAdapter(dataRecords, this, textColor);
			topicList.setAdapter(adapter);
		} else {
			// Only the displayed list is replaced; allTopics, the source for filtering, keeps the
			// records the adapter was built with.
			adapter.updateTopics(dataRecords);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fonts and text color are applied once when the holder is created, not on each bind.
	 */
	private static class TopicViewHolder extends RecyclerView.ViewHolder {
		private TextView topicName;
		private ImageView checkBox;

		public TopicViewHolder(View itemView, int textColor) {
			super(itemView);
			topicName = itemView.findViewById(R.id.tv_topic);
			checkBox = itemView.findViewById(R.id.cb_topic);
			ViewUtils.applyFonts((ViewGroup) itemView);
			topicName.setTextColor(textColor);
		}
	}

	private static class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements View.OnClickListener, ActivityFeedManager.ActivityFeedCallback {

		/**
		 * The list object handed in by the loader, not a copy; filtering clears and refills this
		 * same list.
		 */
		private List<DataRecord> displayedTopics;
		/**
		 * Copy taken at construction, used as the full set that every filter is matched against.
		 */
		private List<DataRecord> allTopics;
		private WeakReference<TopicSelectFragment> fragmentRef;
		private int textColor;

		@Override
		public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
			DataRecord item = displayedTopics.get(position);
			holder.topicName.setText(item.values.get("name"));
			holder.checkBox.setContentDescription(item.values.get("name"));
			// Only the exact string "1" counts as subscribed; null, blank, "0" or any other value
			// shows the unchecked box.
			if (StringUtil.isNullOrBlank(item.values.get("Subscribed")) || !"1".equals(item.values.get("Subscribed"))) {
				holder.checkBox.setImageDrawable(AppCompatResources.getDrawable(fragmentRef.get().getContext(), R.drawable.checkbox_unchecked));
			} else {
				if ("1".equals(item.values.get("Subscribed")) && fragmentRef.get() != null) {
					if (fragmentRef.get().checkIcon == null) {
						holder.checkBox.setImageDrawable(ViewUtils.tintDrawableMultiply(fragmentRef.get().getContext(), R.drawable.ic_check, LocalizationUtil.getEventInt("actionImageOverlayColor")));
					} else {
						holder.checkBox.setImageDrawable(fragmentRef.get().checkIcon);
					}

				}
			}
			// The tag carries the record to onClick, which ignores views whose tag is not a
			// DataRecord.
			holder.itemView.setTag(item);
			holder.itemView.setOnClickListener(this);
		}

		@Override
		public int getItemCount() {
			if (displayedTopics == null) {
				return 0;
			}
			return displayedTopics.size();
		}

		public TopicAdapter(List<DataRecord> dataRecords, TopicSelectFragment fragment, int textColor) {
			displayedTopics = dataRecords;
			allTopics = new ArrayList<>(dataRecords);
			fragmentRef = new WeakReference<>(fragment);
			this.textColor = textColor;
		}

		@NonNull
		@Override
		public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_topic_list_item, parent, false);
			return new TopicViewHolder(view, textColor);
		}

		/**
		 * The indicator belongs to the ActivityFeedFragment in contentbox1; if that container
		 * holds another fragment, or the activity is gone, nothing happens.
		 */
		private void setProgressVisible(boolean visible) {
			if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
				return;
			}
			Fragment fragment = fragmentRef.get().getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
			if (fragment instanceof ActivityFeedFragment) {
				ActivityFeedFragment feedFragment = (ActivityFeedFragment) fragment;
				if (visible) {
					feedFragment.showLoading();
				} else {
					feedFragment.hideLoading();
				}
			}
		}

		@Override
		public void onClick(View v) {
			if (fragmentRef.get() == null || !(v.getTag() instanceof DataRecord)) {
				return;
			}

			// A user who is not logged in gets the inherited onLoaded instead of a request.
			if (fragmentRef.get().isLoggedIn()) {
				final Context context = fragmentRef.get().getContext().getApplicationContext();
				setProgressVisible(true);
				// The adapter passes itself as the callback, so the outcome comes back through
				// onResult.
				subscribeTopic(context, (DataRecord) v.getTag(), this);
			} else {
				fragmentRef.get().onLoaded();
			}
		}

		private void subscribeTopic(final Context context, final DataRecord topicSubscription, final ActivityFeedManager.ActivityFeedCallback callback) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ActivityFeedManager activityFeedManager = new ActivityFeedManager();
					activityFeedManager.toggleTopicSubscription(context, topicSubscription, callback);
				}
			}).start();
		}

		@Override
		public void onResult(Object value, Object success) {
			// A null value or success only hides the progress indicator.
			if (value == null || success == null) {
				setProgressVisible(false);
			} else {
				DataRecord subscription = null;
				boolean subscribeFeed = false;
				if (value instanceof DataRecord) {
					subscription = (DataRecord) value;
				}
				if (success instanceof Boolean) {
					subscribeFeed = (boolean) success;
				}

				// Only a Boolean true success flips the state, and then the record itself is
				// changed in place: "1" becomes "0", while null, blank or "0" become "1".
				if (subscribeFeed) {
					// Flip the local subscription state after a successful request
					boolean subscribe = StringUtil.isNullOrBlank(subscription.values.get("Subscribed")) || !"1".equals(subscription.values.get("Subscribed"));
					if (subscribe) {
						subscription.values.put("Subscribed", "1");
					} else {
						subscription.values.put("Subscribed", "0");
					}
					notifyDataSetChanged();
					// The change is passed on only when the fragment was opened with notifyResult
					// set.
					if (fragmentRef.get() != null && fragmentRef.get().notifyResult && fragmentRef.get().getActivity() != null) {
						Fragment fragment = fragmentRef.get().getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
						if (fragment instanceof ActivityFeedFragment) {
							ActivityFeedFragment feedFragment = (ActivityFeedFragment) fragment;
							feedFragment.refreshTopic(subscription);
						}
					}
				}
				setProgressVisible(false);
			}
		}


		public void updateTopics(List<DataRecord> dataRecords) {
			displayedTopics = dataRecords;
		}

		/**
		 * Matches case-insensitively as a substring of each record's "name": the query "art" keeps
		 * "Smart Home" and "Arts". A blank query restores the full list.
		 */
		public void filterTopics(String query) {
			if (StringUtil.isNullOrBlank(query)) {
				displayedTopics.clear();
				displayedTopics.addAll(allTopics);
			} else {
				query = query.toLowerCase(Locale.getDefault());
				if (query.length() == 0) {
					displayedTopics.clear();
					displayedTopics.addAll(allTopics);
				} else {
					displayedTopics.clear();
					String text;
					for (DataRecord record : allTopics) {
						text = record.values.get("name").toLowerCase(Locale.getDefault());
						if (text.contains(query)) {
							displayedTopics.add(record);
						}
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	private boolean isLoggedIn() {
		// Reads the login state from SessionStore for the fragment's current context.
		return SessionStore.isLoggedIn(getContext());
	}

}
