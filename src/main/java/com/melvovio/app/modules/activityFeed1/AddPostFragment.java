/*
 * Builds the screen for writing an activity-feed post or a comment, with the mode taken from the
 * screen type argument. When the view is created, a background task loads the current registrant
 * so the header can show an avatar or initials and a name. Post mode also sets up a camera picker,
 * an optional social-share toggle and "@" mentions: matching registrants are searched on a worker
 * thread and listed in a RecyclerView, and mentionedIds and mentionNames track who has been
 * mentioned. The menu item with id 0 submits the text: comments go through submitComment and
 * sendComment, posts through uploadPost and sendPost. Each path shows a progress dialog, and its
 * callback dismisses the dialog and finishes the activity with a result intent.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImagePicker;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioEditText;
import com.melvovio.mkusapp300000470.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddPostFragment extends ImagePicker implements View.OnClickListener {

	/**
	 * -1 means the argument was missing. onViewCreated treats 2 as post mode and any other value
	 * as comment mode, while submitPost treats 1 as a comment and any other value as a post.
	 */
	private int screenType = -1;
	private RoundedImageView profileImage;
	private TextView initialsView, nameView;
	private MelvovioEditText postText;

    /**
     * Taken from the event's "textcolor" in onCreateView and reused later for views that don't
     * exist yet at that point, such as the share label and suggestion rows.
     */
    private int textColor;

	// show user thumbnail, if its null then show initials
	// in all cases show the name

	private File imageFile;
	/**
	 * Set together with imageFile in onImageReady and handed to uploadPost; cleared only in
	 * onDestroy.
	 */
	private Bitmap imageBitmap;
	private ImageView postImage;
	private View postImageContainer;
	/**
	 * At most one load runs at a time: onViewCreated cancels any earlier task before starting a
	 * new one, and onStop cancels it.
	 */
	private RegistrantLoadTask registrantTask;
	/**
	 * In comment mode this is the feed id that addComment receives; in post mode it is passed to
	 * addImagePost unchanged.
	 */
	private String extraData;
	/**
	 * Built only in post mode and shown when the share toggle is selected.
	 */
	private Drawable checkDrawable;
	private ImageView shareToggle;
	private boolean shareEnabled = false;
    private RecyclerView suggestionList;
    /**
     * Replaced by each non-null search result and cleared when a search returns null.
     */
    private List<DataRecord> suggestions = new ArrayList<>();
    /**
     * Created on the first addMention. It is passed to the search so mentioned people are left
     * out, and it is checked again in appendSuggestions. uploadPost joins its entries with commas.
     */
    private Set<String> mentionedIds;
    private HashMap<String, String> mentionNames;
    private SuggestionAdapter suggestionAdapter;
    /**
     * Set to null after each dismiss, so the next showProgress builds a new dialog for the current
     * activity.
     */
    private ProgressDialog progressDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps mentions, the picked image and the running task across
		// configuration changes; onViewCreated still runs again for the new view.
		setHasOptionsMenu(true);
		setRetainInstance(true);

		// A missing type closes the activity, since nothing else can be set up.
		if (-1 == screenType) {
			DebugLog.log("Activity Feed", "Screen type not set");
			getActivity().finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments decide the mode: 2 shows the post layout with camera and mentions, 1 is a
		// comment. They are read here, as onViewCreated runs before onActivityCreated.
		if (getArguments() != null) {
			screenType = getArguments().getInt(
					"KEY_SCREEN_TYPE", -1);
            extraData = getArguments().getString("KEY_EXTRA_DATA");
			shareEnabled = getArguments().getBoolean("shareEnabled", false);
		}
		Tracker.trackFragment(this, Tracker.buildEvent("103",
                "list", null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only finds and styles the views here; mode-specific setup is left to onViewCreated, once
		// screenType is known.
		View layout = inflater.inflate(R.layout.layout_add_post, container,
				false);

		profileImage = (RoundedImageView) layout
				.findViewById(R.id.iv_profile_picture);

		initialsView = (TextView) layout.findViewById(R.id.tv_initial);
		nameView = (TextView) layout.findViewById(R.id.tv_name);
		postText = (MelvovioEditText) layout.findViewById(R.id.et_post_text);
		postImage = (ImageView) layout.findViewById(R.id.iv_post_image);
        suggestionList = (RecyclerView) layout.findViewById(R.id.rv_suggestion);

		postImageContainer = layout.findViewById(R.id.rl_post_image);

		ViewUtils.applyFonts((ViewGroup) layout);

        // The colour is applied to the header and text field now and kept in textColor for rows
        // and labels created later.
        int color = LocalizationUtil.getEventInt("textcolor");
        textColor = color;
		initialsView.setTextColor(color);
		nameView.setTextColor(color);

        postText.setTextColor(color);

		return layout;
	}

	/**
	 * The task holds the fragment through a WeakReference so a pending load doesn't keep a
	 * destroyed fragment alive. The background step returns null when the fragment or its context
	 * is gone, and bindRegistrant ignores a null result.
	 */
	private class RegistrantLoadTask extends
			AsyncTask<Void, Void, DataRecord> {

		private WeakReference<AddPostFragment> fragmentRef;

		public RegistrantLoadTask(AddPostFragment fragment) {
			fragmentRef = new WeakReference<>(
                    fragment);
		}

		@Override
		protected DataRecord doInBackground(Void... params) {
			// Checked before touching the context, because the fragment may have been detached
			// while the task waited to run.
			if (fragmentRef.get() == null || fragmentRef.get().getContext() == null) {
				return null;
			}
			ActivityFeedManager manager = new ActivityFeedManager();
			// The application context is passed so the lookup holds no reference to the activity.
			DataRecord registrant = manager.getCurrentRegistrant(fragmentRef.get().getContext().getApplicationContext());
			return registrant;
		}

		@Override
		protected void onPostExecute(DataRecord result) {
			super.onPostExecute(result);
			// A cancelled AsyncTask skips onPostExecute, so this check only covers a fragment that
			// was collected without the task being cancelled.
			if (fragmentRef.get() == null) {
				return;
			}
			fragmentRef.get().bindRegistrant(result);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Post mode: shows the picture bar, tints the camera icon, sets the post hint and title,
		// and wires sharing and mentions. Comment mode only sets its hint and title.
		if (2 == screenType) {
			view.findViewById(R.id.view_add_picture_location).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.view_add_picture_location).setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));

			view.findViewById(R.id.iv_picture).setOnClickListener(this);

			ImageView pictureIcon = (ImageView) view
					.findViewById(R.id.iv_picture);
			pictureIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_camera, LocalizationUtil.getEventInt("navigationColor")));

			postText.setHint(LocalizationUtil
					.getStringFromDb("activityfeed_label_on_your_mind"));

			getActivity().setTitle(
					LocalizationUtil
							.getStringFromDb("activityfeed_action_post"));

			checkDrawable = ViewUtils.tintDrawableMultiply(getContext(), R.drawable.ic_check, LocalizationUtil.getEventInt("actionImageOverlayColor"));
			pictureIcon.setContentDescription(LocalizationUtil.getStringFromDb("general_action_add_picture"));

			// The share row is shown only when the launching arguments set "shareEnabled";
			// otherwise shareToggle stays null.
			if (shareEnabled) {
				view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.VISIBLE);
				TextView shareText = (TextView) view.findViewById(R.id.tv_share_post_on_social_media);
                shareText.setTextColor(textColor);
				String strShare = LocalizationUtil.getStringFromDb("activityfeed_label_share_post_social_media");
				shareText.setText(strShare);
				shareToggle = (ImageView) view.findViewById(R.id.iv_share_post_on_social_media);

				// The toggle starts unselected. Its selected state is the flag that the upload
				// callback reads to decide whether to open the share screen.
				shareToggle.setSelected(false);

				shareToggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each tap flips the selected state and swaps between the unchecked box
						// and the tinted check.
						if (view.isSelected()) {
							view.setSelected(false);
							shareToggle.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.checkbox_unchecked));
						}
						else {
							view.setSelected(true);
							shareToggle.setImageDrawable(checkDrawable);
						}
					}
				});

				shareToggle.setContentDescription(strShare);
			}
			else {
				view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.GONE);
			}

            // With "@" as the explicit character, a query token begins at an "@". Setting the
            // keyword limit to Integer.MAX_VALUE means a name with spaces is still treated as one
            // query.
            WordTokenizerConfig.Builder tokenizerBuilder = new WordTokenizerConfig.Builder();
            tokenizerBuilder.setExplicitChars("@");
            tokenizerBuilder.setMaxNumKeywords(Integer.MAX_VALUE);
            WordTokenizerConfig tokenizerConfig = tokenizerBuilder.build();
            postText.setTokenizer(new WordTokenizer(tokenizerConfig));
            MentionSpanConfig.Builder mentionBuilder = new MentionSpanConfig.Builder();
            mentionBuilder.setMentionTextColor(Color.BLUE);
            postText.setMentionSpanConfig(mentionBuilder.build());

            // Only deletion matters here. A mention whose span is removed must release its id, so
            // that it is uploaded no more and can be suggested again.
            postText.addMentionWatcher(new MentionsEditText.MentionWatcher() {
                @Override
                public void onMentionAdded(Mentionable mentionable, String text, int start, int end) {

                }

                @Override
                public void onMentionDeleted(Mentionable mentionable, String text, int start, int end) {
                    String removedItem = mentionable.getSuggestiblePrimaryText();
                    removeMention(removedItem);
                }

                @Override
                public void onMentionPartiallyDeleted(Mentionable mentionable, String text, int start, int end) {

                }
            });

            // Each query starts an asynchronous search through loadSuggestions. The results are
            // shown later by showSuggestions through this fragment's own list, not returned from
            // this method.
            postText.setQueryTokenReceiver(new QueryTokenReceiver() {
                @Override
                public List<String> onQueryReceived(QueryToken queryToken) {
                    loadSuggestions(queryToken.getKeywords());
                    return Arrays.asList("Registrant");
                }
            });
		} else {
			postText.setHint(LocalizationUtil
					.getStringFromDb("activityfeed_label_your_comment"));
			getActivity()
					.setTitle(
							LocalizationUtil
									.getStringFromDb("activityfeed_action_comment"));
		}

        // Applied again after the hint changes, in both modes.
        postText.setTextColor(textColor);

		// With the instance retained, a new view can appear while an earlier load is pending, so
		// the old task is cancelled before a fresh one binds the new header views.
		if (registrantTask != null) {
			registrantTask.cancel(true);
			registrantTask = null;
		}
		registrantTask = new RegistrantLoadTask(this);
		registrantTask.execute();

	}

	/**
	 * A blank query hides the list and empties the adapter straight away, with no search. Any
	 * other query runs searchRegistrants on a new thread, with mentionedIds excluded, and posts
	 * the results to the main looper for showSuggestions.
	 */
	private void loadSuggestions(final String keywords) {
        DebugLog.log("AF", "Getting suggestion for : "+keywords);
        if (StringUtil.isNullOrBlank(keywords)) {
            suggestionList.setVisibility(View.GONE);
            if (suggestionAdapter != null) {
                suggestionAdapter.clearItems();
                suggestionAdapter.notifyDataSetChanged();
            }
            return;
        }

        // Every call starts its own thread, so fast typing can have several searches running at
        // once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedManager manager = new ActivityFeedManager();
                final List<DataRecord> results = manager.searchRegistrants(getContext().getApplicationContext(), keywords, mentionedIds);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showSuggestions(results);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * The adapter and layout manager are created on the first results. Each call then replaces the
     * rows and decides visibility: the list shows only when rows remain after filtering and the
     * current query token is valid and is more than a bare "@".
     */
    private void showSuggestions(List<DataRecord> results) {
        if (suggestionAdapter == null) {
            suggestionAdapter = new SuggestionAdapter(this, textColor);
            suggestionList.setLayoutManager(new LinearLayoutManager(getContext()));
            suggestionList.setAdapter(suggestionAdapter);
        }

        suggestionAdapter.clearItems();

        // A null result leaves the adapter empty, so the count check below hides the list.
        if (results == null) {
            suggestions.clear();
        }
        else {
            suggestions = results;
            suggestionAdapter.appendSuggestions(results);
        }

        if (suggestionAdapter.getItemCount() > 0) {
            suggestionList.setVisibility(View.VISIBLE);
        }
        else {
            suggestionList.setVisibility(View.GONE);
        }

        // Rechecked here because the text may have changed while the search ran. For example, if
        // the user deleted back to just "@", results for the old query are hidden.
        if (postText.getQueryTokenIfValid() == null) {
            suggestionList.setVisibility(View.GONE);
        }
        else {
            String token = postText.getQueryTokenIfValid().getTokenString();
            if (StringUtil.isNullOrBlank(token) || "@".equalsIgnoreCase(token)) {
                suggestionList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A static adapter with a WeakReference to the fragment, so a posted update can't keep a
     * closed screen alive. It is also the click listener for every row and turns a tapped row into
     * a mention.
     */
    private static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> implements View.OnClickListener {

        private List<DataRecord> items;
        private WeakReference<AddPostFragment> fragmentRef;
        private int textColor;


        public SuggestionAdapter(AddPostFragment fragment, int textColor) {
            this.textColor = textColor;
            fragmentRef = new WeakReference<AddPostFragment>(fragment);
            items = new ArrayList<>();
        }

        /**
         * Appends to the current rows and skips any record whose "id" is already in the fragment's
         * mentionedIds. Nothing is added once the fragment is gone. The list must not be null;
         * showSuggestions only calls this with results it has checked.
         */
        public void appendSuggestions(List<DataRecord> items) {
            if (fragmentRef.get() == null) return;
            for (DataRecord item : items) {
                if (fragmentRef.get().mentionedIds != null && fragmentRef.get().mentionedIds.contains(item.values.get("id"))) {
                    continue;
                }
                this.items.add(item);
            }

            notifyDataSetChanged();
        }


        @Override
        public void onClick(View v) {
            if (fragmentRef.get() == null) return;
            // The tag is the DataRecord stored on the row in onBindViewHolder.
            DataRecord item = (DataRecord) v.getTag();
            fragmentRef.get().addMention(item);
        }

        /**
         * Called before every append, so the rows always match the latest search only.
         */
        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup container, int pos) {
            View layout = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_suggestion_item, container, false);
            SuggestionViewHolder holder = new SuggestionViewHolder(layout, this.textColor);
            return holder;
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // Binds a blank row if the fragment is gone, instead of reading records.
            if (fragmentRef.get() == null) return;
            DataRecord registrant = items.get(position);
            String firstName = registrant.values.get("firstname");
            String lastName = registrant.values.get("name");

            String profileUrl = registrant.values.get("imageurl");
            // A blank "imageurl" shows initials in place of the avatar.
            if (StringUtil.isNullOrBlank(profileUrl)) {

                holder.avatarView.setVisibility(View.GONE);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(StringUtil.initials(firstName,
                        lastName));
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.initialsView.setVisibility(View.GONE);
                ImageUtil.showScaled(holder.avatarView, profileUrl,
                        R.drawable.icon_exhibitors);
            }

            // A space is added only when both parts are present: "Ana" and "Lee" give "Ana Lee",
            // "Ana" alone gives "Ana", and "Lee" alone gives "Lee".
            StringBuilder fullName = new StringBuilder();
            if (!StringUtil.isNullOrBlank(firstName)) {
                fullName.append(firstName);
            }

            if (!StringUtil.isNullOrBlank(lastName)) {
                if (!StringUtil.isNullOrBlank(fullName.toString())) {
                    fullName.append(" ");
                }
                fullName.append(lastName);
            }

            holder.nameView.setText(fullName.toString());

            holder.itemView.setTag(registrant);
            holder.itemView.setOnClickListener(this);

        }
    }

    private static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView avatarView;
        private TextView initialsView;
        private TextView nameView;

        /**
         * The name colour is set once when the holder is created, since every row uses the same
         * textColor.
         */
        public SuggestionViewHolder(View itemView, int textColor) {
            super(itemView);
            avatarView = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            initialsView = (TextView) itemView.findViewById(R.id.tv_initial);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            nameView.setTextColor(textColor);
        }
    }

    /**
     * Hides the list, then records the registrant and inserts a mention span. A blank id shows an
     * error toast, and an id that is already mentioned is ignored, so one person is never uploaded
     * twice.
     */
    private void addMention(DataRecord registrant) {
		suggestionList.setVisibility(View.GONE);
        String id = registrant.values.get("id");
        if (StringUtil.isNullOrBlank(id)) {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mentionedIds == null) {
            mentionedIds = new HashSet<>();
        }

        if (mentionedIds.contains(id)) return;

        mentionedIds.add(id);

        if (mentionNames == null) {
            mentionNames = new HashMap<>();
        }

        StringBuilder strBuilder = new StringBuilder();

        if (!StringUtil.isNullOrBlank(registrant.values.get("firstname"))) {
            strBuilder.append(registrant.values.get("firstname"));
        }

        if (!StringUtil.isNullOrBlank(registrant.values.get("name"))) {
            if (!StringUtil.isNullOrBlank(strBuilder.toString())) {
                strBuilder.append(" ");
            }
            strBuilder.append(registrant.values.get("name"));
        }

		// Spaces become underscores so the mention reads as one word: "Mary Ann" and "Lee" give
		// "@Mary_Ann_Lee".
		final String mentionText = "@" + strBuilder.toString().replaceAll(" ", "_");
		// Two registrants with the same display text share one key, and the later id replaces the
		// earlier one here.
		mentionNames.put(mentionText, id);
        // FULL_DELETE makes backspace remove the whole span, which fires onMentionDeleted and then
        // removeMention. Display text and primary text are the same string so that removeMention
        // can look up the id by it.
        postText.insertMention(new Mentionable() {
            @Override
            public String getTextForDisplayMode(Mentionable.MentionDisplayMode displayMode) {
				return mentionText;
            }

            @Override
            public String getSuggestiblePrimaryText() {
				return mentionText;
            }

            @Override
            public int getSuggestibleId() {
                // The id is a String here, so its hash code serves as the numeric id.
                return id.hashCode();
            }

            @Override
            public Mentionable.MentionDeleteStyle getDeleteStyle() {
                return Mentionable.MentionDeleteStyle.FULL_DELETE;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {

            }
        });
		// Focus goes back to the text field so typing can continue after a suggestion is tapped.
		postText.requestFocus();
    }

    /**
     * Finds the id through the deleted mention's text and removes it from mentionedIds. Unknown or
     * blank text is ignored. When mentionNames exists, mentionedIds exists too, because addMention
     * creates the set first.
     */
    private void removeMention(String mention) {
        if (mentionNames == null) {
            return;
        }

        if (StringUtil.isNullOrBlank(mention)) return;
        String id = mentionNames.get(mention);
        if (StringUtil.isNullOrBlank(id)) return;
        mentionedIds.remove(id);
    }

	/**
	 * Fills the header with the registrant's avatar or initials and name. A null record is only
	 * logged, which leaves the header unchanged.
	 */
	private void bindRegistrant(DataRecord registrant) {
		if (registrant == null) {
			DebugLog.log("ActivityFeedFragment",
					"Add Post : Registrant details not found");
			return;
		}

		String firstName = registrant.getText("firstname");
		String lastName = registrant.getText("name");
		String profilePicUrl = registrant.getTextOrDefault("imageurl", "");

		if (StringUtil.isNullOrBlank(profilePicUrl)) {

			profileImage.setVisibility(View.GONE);
			initialsView.setVisibility(View.VISIBLE);
			initialsView.setText(StringUtil.initials(firstName,
					lastName));
		} else {
			profileImage.setVisibility(View.VISIBLE);
			initialsView.setVisibility(View.GONE);
			ImageUtil.showScaled(profileImage, profilePicUrl,
					R.drawable.icon_exhibitors);

			profileImage.setContentDescription(LocalizationUtil
					.getStringFromDb("general_label_image"));
		}

		// Unlike the suggestion rows, the space always follows a present first name, so "Ana"
		// alone shows as "Ana ".
		StringBuilder fullName = new StringBuilder();
		if (!StringUtil.isNullOrBlank(firstName)) {
			fullName.append(firstName).append(" ");
		}

		if (!StringUtil.isNullOrBlank(lastName)) {
			fullName.append(lastName);
		}

		nameView.setText(fullName);

	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelling here means a load left pending when the screen stops never binds.
		if (registrantTask != null) {
			registrantTask.cancel(true);
			registrantTask = null;
		}

		// Closes any open dialog so it isn't left attached to a stopped activity.
		dismissProgress();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The picked image is released only when the fragment is destroyed.
		imageBitmap = null;
		imageFile = null;
	}

	@Override
	public void onClick(View v) {

		// The camera icon in post mode is the only view registered with this listener.
		switch (v.getId()) {
		case R.id.iv_picture: {
			showImageSourceChooser();
		}
			break;
		}

	}

	/**
	 * Called by ImagePicker with the chosen image. The file and bitmap are stored for upload, and
	 * a loading dialog opens that handleImage closes.
	 */
	@Override
	public void onImageReady(File file, Bitmap bitmap) {
		imageFile = file;
		imageBitmap = bitmap;
		showProgress(LocalizationUtil
				.getStringFromDb("general_alert_message_loading"));
		handleImage(file);
	}

	private void handleImage(final File file) {

		if (getView() == null) {
			return;
		}

		// A picked file that no longer exists closes the dialog and shows no preview.
		if (!file.exists()) {
			dismissProgress();
			return;
		}

		// Rotated images are first loaded asynchronously; the preview is only shown if that load
		// yields a bitmap, otherwise the progress dialog is dismissed.
		if (ImageUtil.isRotated(file.getPath())) {
			ImageUtil.loadFileBitmapAsync(file.getPath(),
					new ImageUtil.BitmapCallback() {

						@Override
						public void onLoaded(Bitmap bitmap) {
							if (bitmap == null) {
								dismissProgress();
								return;
							}

							showImagePreview(file);
							dismissProgressDelayed();

						}
					});
		} else {
			// A non-rotated image is previewed at once; the dialog then closes after the delay.
			showImagePreview(file);
			dismissProgressDelayed();
		}
	}

	/**
	 * Shows the picked image with a remove button. Removing deletes the file but keeps imageFile,
	 * so submitPost's exists() check treats the post as having no image.
	 */
	private void showImagePreview(final File file) {
		postImageContainer.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.iv_remove).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (file.exists()) {
							file.delete();
						}
						postImageContainer.setVisibility(View.GONE);
					}
				});
		postImage.setVisibility(View.VISIBLE);
		ImageUtil.showResizedListener(postImage, file.getPath(), 1000, 1000);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// A single item with id 0, always shown in the bar. It uses the post label in both modes
		// and is matched in onOptionsItemSelected.
		MenuItem submitItem = menu.add(0, 0, 0,
				LocalizationUtil
						.getStringFromDb("activityfeed_action_post"));
		submitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			submitPost();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void submitPost() {

		// Order of checks: connectivity first, then the keyboard is hidden, then empty content is
		// rejected, then the mode picks comment or post.
		if (!DeviceUtils.isOnline(getContext())) {
			Toast.makeText(
					getContext(),
					LocalizationUtil
							.getStringFromDb("checkin_label_no_internet"),
					Toast.LENGTH_LONG).show();
			return;
		}

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(postText.getWindowToken(), 0);

		// The post is empty only when the text is blank and there is no existing image file. Blank
		// text with a picked image passes.
		if (StringUtil.isNullOrBlank(postText.getText().toString())
				&& (imageFile == null || !imageFile.exists())) {
			Toast.makeText(
					getContext(),
					LocalizationUtil
							.getStringFromDb("activityfeed_alert_message_empty_post"),
					Toast.LENGTH_SHORT).show();
			return;
		}

		/**
		 * If it is a comment no need to upload image
		 */
		if (1 == screenType) {
			submitComment();
		} else {
			uploadPost(imageFile, imageBitmap);
		}

	}

	/**
	 * Runs addComment on a new thread with the application context, so the activity isn't held
	 * while the request runs.
	 */
	private void sendComment(final Context appContext, final String comment,
			final String feedId, final ActivityFeedManager.ActivityFeedCallback callback) {
		Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ActivityFeedManager manager = new ActivityFeedManager();
                manager.addComment(appContext, comment, feedId, callback);

            }
        });
		thread.start();
	}

	private void submitComment() {

		// A comment needs both a feed id from the arguments and non-blank text. An image alone is
		// not enough here, even though submitPost accepts one.
		if (StringUtil.isNullOrBlank(extraData)
				|| StringUtil.isNullOrBlank(postText.getText().toString())) {
			Toast.makeText(getContext(), LocalizationUtil
					.getStringFromDb("general_alert_message_something_wrong"),
					Toast.LENGTH_SHORT).show();
			return;
		}

		showProgress(LocalizationUtil
				.getStringFromDb("photosharer_alert_message_uploading"));
		sendComment(getContext().getApplicationContext(), postText.getText().toString(), extraData,
				new ActivityFeedManager.ActivityFeedCallback() {

					@Override
					public void onResult(Object task, Object result) {

						// A String result is taken as the feed id. A blank or non-string result
						// shows an error toast and keeps the screen open. On success the activity
						// finishes with type "KEY_COMMENT_SUCCESS" and the id under
						// "KEY_EXTRA_DATA". Exceptions from this block are caught and dropped.
						try {
							dismissProgress();
							String feedId = null;
							if (result instanceof String) {
								feedId = (String) result;
							}

							if (StringUtil.isNullOrBlank(feedId)) {
								Toast.makeText(
										getActivity(),
										LocalizationUtil
												.getStringFromDb("general_alert_message_something_wrong"),
										Toast.LENGTH_SHORT).show();

							} else {

								if (getActivity() == null) {
									return;
								}
								Intent returnIntent = new Intent();
								returnIntent
										.putExtra(
												"type",
												"KEY_COMMENT_SUCCESS");
								returnIntent
										.putExtra(
                                                "KEY_EXTRA_DATA",
                                                feedId);

								getActivity().setResult(Activity.RESULT_OK,
										returnIntent);
								getActivity().finish();
							}
						} catch (Exception e) {
						}

					}
				});
	}

	/**
	 * If a dialog is already showing, only its message changes. For example, the loading dialog
	 * from a picked image becomes the uploading dialog. Otherwise the dialog is created if needed,
	 * made non-cancellable and shown.
	 */
	private void showProgress(String message) {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
		} else if (progressDialog.isShowing()) {
			progressDialog.setMessage(message);
			return;
		}

		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);

		progressDialog.show();

	}

	/**
	 * Setting the field to null is part of the contract with showProgress: the next call builds a
	 * new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void dismissProgressDelayed() {
		// Dismiss the progress dialog after a short delay
		if (progressDialog != null && progressDialog.isShowing()
				&& getView() != null) {
			// The runnable checks the view and the dialog again, because after 2000 ms the
			// fragment may have lost its view or the dialog may already be closed and nulled.
			getView().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (getView() == null || progressDialog == null) {
						return;
					}
					progressDialog.dismiss();
					progressDialog = null;
				}
			}, 2000);

		}
	}

	/**
	 * Shows the uploading dialog, builds the mention list and hands everything to sendPost. For
	 * example, mentioned ids "12" and "40" become "12,40", in HashSet iteration order; no mentions
	 * gives an empty string.
	 */
	private void uploadPost(final File file, final Bitmap bitmap) {
		showProgress(LocalizationUtil
				.getStringFromDb("photosharer_alert_message_uploading"));


        StringBuilder mentions = new StringBuilder();
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            for (String id : mentionedIds) {
                if (mentions.toString().isEmpty()) {
                    mentions.append(id);
                }
                else {
                    mentions.append(",");
                    mentions.append(id);
                }
            }
        }

		final ActivityFeedManager.ActivityFeedCallback callback = new ActivityFeedManager.ActivityFeedCallback() {

			@Override
			public void onResult(Object task, Object result) {

				try {
					dismissProgress();
					String feedId = null;
					// As with comments, only a non-blank String result counts as success.
					if (result instanceof String) {
						feedId = (String) result;
					}

					if (StringUtil.isNullOrBlank(feedId)) {
						Toast.makeText(
								getActivity(),
								LocalizationUtil
										.getStringFromDb("general_alert_message_something_wrong"),
								Toast.LENGTH_SHORT).show();
					} else {

						if (getActivity() == null) {
							return;
						}

						// Reads the event's activity-feed settings row. A missing "moderation"
						// value counts as "0".
						DataRecord row = DatabaseHelper.getFirstRow("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());
						String moderation = row.getTextOrDefault("moderation", "0");

						// Show moderation alert if enabled
						if (moderation.equals("1")) {


							// When moderation is on, the activity finishes only after the user
							// confirms, and no result intent is set.
							InfoDialog.PositiveClickListener okClickListener = new InfoDialog.PositiveClickListener() {

								@Override
								public void onPositiveClick(View view, InfoDialog dialog) {
									dialog.dismiss();
									if (getActivity() != null) {
										getActivity().finish();
									}
								}
							};

							DialogHelper.showConfirmDialog(getActivity(), false, LocalizationUtil.getStringFromDb("actvityfeed_alert_title_moderation"),
									LocalizationUtil
											.getStringFromDb("actvityfeed_alert_message_moderation"),
									LocalizationUtil
											.getStringFromDb("general_alert_button_ok"), okClickListener);
						} else {

							// Without moderation, a success toast shows and the activity finishes
							// with type "KEY_POST_SUCCESS" and the new feed id.
							Toast.makeText(
									getActivity(),
									LocalizationUtil
											.getStringFromDb("activityfeed_label_post_success_msg_text"),
									Toast.LENGTH_SHORT).show();

							Intent returnIntent = new Intent();
							returnIntent
									.putExtra(
                                            "type",
                                            "KEY_POST_SUCCESS");
							returnIntent
									.putExtra(
                                            "KEY_EXTRA_DATA",
                                            feedId);
							getActivity().setResult(Activity.RESULT_OK,
									returnIntent);
							getActivity().finish();

							// When sharing is selected, the stored feed row for this event and the
							// new id supplies "PostImage", or an empty string if there is no row.
							// The text, that URL, the local image path (null without a file) and
							// the id are passed to the share screen.
							if (shareToggle.isSelected()) {
								DataRecord dr = DatabaseHelper.getFirstRow("ActivityFeed", "eventid == " + EventManager.getInstance().getEventId() + " AND id", feedId);
								String shareImageUrl = "";
								if (dr != null) {
									shareImageUrl = dr.getText("PostImage");
								}

								Intent intentSharePost = new Intent();
								intentSharePost.putExtra("KEY_TEXT", postText.getText().toString());
								intentSharePost.putExtra("KEY_IMAGE_URL", shareImageUrl);
								intentSharePost.putExtra("KEY_IMAGE_PATH", imageFile != null ? imageFile.getPath() : null);
								intentSharePost.putExtra("id", feedId);
								Navigator.openWithType(getActivity(), intentSharePost, Navigator.activityFeedShareClassName, LocalizationUtil.getStringFromDb("activityfeed_title_share_post"), Navigator.NavigationType.Activity, true);
							}
						}

					}
				} catch (Exception e) {
				}

			}
		};

        // Uses the application context so the worker thread doesn't hold the activity.
        sendPost(getContext().getApplicationContext(), extraData, postText.getText().toString(), file, bitmap,
                mentions.toString(), callback);
    }

    /**
     * Runs addImagePost on a new thread; the callback receives the outcome.
     */
    private void sendPost(final Context appContext, final String extraData, final String text, final File file,
            final Bitmap bitmap, final String mentionIds, final ActivityFeedManager.ActivityFeedCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedManager manager = new ActivityFeedManager();
                manager.addImagePost(appContext, extraData, text, file, bitmap, mentionIds,
                        callback);
            }
        });
        thread.start();
    }

}
