/*
 * Lists speakers in a two-column grid, each with a follow or unfollow button, and moves on to
 * topic selection or the activity feed from a Next menu item. onCreate starts a background task
 * that loads the localized button labels and the speaker records. Its result goes to showSpeakers,
 * which caches it and fills the list if a view exists; onViewCreated replays that cache because
 * the retained instance can outlive its view. Tapping a button hands the tagged record to a new
 * thread that calls ActivityFeedManager.setSpeakerFollow. On a true result the adapter flips the
 * record's Following value and rebinds all rows.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.GridSpacingItemDecoration;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SpeakerSelectFragment extends BaseFragment {

    private RecyclerView speakerList;
    /**
     * Held so that onDestroy and a repeated onCreate can cancel it. The task itself keeps only a
     * weak reference back to this fragment.
     */
    private SpeakerLoadTask loadTask;
    private int textColor;
    /**
     * Written by the load task on its background thread and read when rows are bound. Until the
     * task sets them they are null, and binding then looks the labels up itself.
     */
    private String followLabel;
    private String unfollowLabel;
    private String launcherId;
    /**
     * Result cache. showSpeakers sets both fields even when no view exists, so onViewCreated can
     * show the list once a view is created.
     */
    private List<DataRecord> loadedSpeakers;
    private boolean speakersLoaded;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background work. AsyncTask then calls onCancelled instead
        // of onPostExecute, and onCancelled still passes its records to showSpeakers.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained fragment outlives its view, so the list reference is dropped with the view
        // and found again in onCreateView.
        speakerList = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Because the instance is retained, onCreate is not repeated on a configuration change.
        // The load therefore runs once per instance while the views are rebuilt.
        setRetainInstance(true);

        // Cancels any earlier task so that only one load can deliver results.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new SpeakerLoadTask(this);
        loadTask.execute();

        if (getArguments() != null) {
            launcherId = getArguments().getString("launcherid", null);
            // launcherId is null when the argument is missing, and it is logged as it is.
            Analytics.tracker.logEvent("launcher", launcherId, "followspeaker");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tracker.trackScreen(this, Tracker.buildKey("103", "list", null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Item id 111 is the only id onOptionsItemSelected acts on; its title comes from the
        // localized strings.
        MenuItem nextItem = menu.add(Menu.NONE, 111, Menu.NONE, LocalizationUtil.getStringFromDb("form_action_next"));
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 111:
                openNextPage();
                break;

        }
        // The super call runs for every item, including 111 after navigation has started.
        return super.onOptionsItemSelected(item);

    }

    private void openNextPage() {
        ActivityFeedManager activityFeedManager = new ActivityFeedManager();
        // Topic selection comes next only when at least one topic exists; with zero topics the
        // user goes straight to the activity feed.
        boolean showSelectTopics = activityFeedManager.countTopics() > 0;
        String navigationGuid;
        String titleKey;
        if (showSelectTopics) {
            navigationGuid = Navigator.SELECT_TOPICS;
            titleKey = "activityfeed_title_selecttopics";
        } else {
            navigationGuid = Navigator.ACTIVITY_FEED;
            titleKey = "activityfeed_label_activity_feed";
        }
        String launcherView = DatabaseHelper.getFirstRow("events","id", EventManager.getInstance().getEventId()).getTextOrDefault("launcherview","");
        // isSlideIn is true for every launcher view except "slidein", including the "" default
        // used when the event row has no launcherview value.
        boolean isSlideIn = !launcherView.equals("slidein");
        Navigator.navigateTo(getActivity(), new Intent(), navigationGuid, LocalizationUtil.getStringFromDb(titleKey), Navigator.NavigationType.ActivityChild, true, isSlideIn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_speaker, container, false);
        speakerList = (RecyclerView) view.findViewById(R.id.rv_speaker);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only when the host is a TCActivity.
        if (getActivity() instanceof TCActivity) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(LocalizationUtil.getStringFromDb("activityfeed_title_selectspeakers"));
        }
        TextView instructionText = (TextView) view.findViewById(R.id.tv_message);
        instructionText.setText(LocalizationUtil.getStringFromDb("activityfeed_label_speakers_instruction_text"));

        ViewUtils.applyFonts((ViewGroup) view);
        // Stored so that showSpeakers can pass it to the adapter, which means it must be set
        // before the replay below.
        textColor = LocalizationUtil.getEventInt("textcolor");
        instructionText.setTextColor(textColor);

        ViewUtils3.setTextById(view, R.id.no_content_text, "ask_a_question_label_content_unavailable");
        // Covers a view recreated after the load has already finished. If the load is still
        // running, its callback fills the list instead.
        if (speakersLoaded) {
            showSpeakers(loadedSpeakers);
        }

    }

    private void showSpeakers(List<DataRecord> speakers) {
        // Caching happens before the view check so that a result arriving while there is no view
        // is not lost.
        loadedSpeakers = speakers;
        speakersLoaded = true;
        if (getView() == null) return;

        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // A null list is treated the same as an empty one.
        if (speakers == null || speakers.isEmpty()) {
            //Show the no-content view instead of the list
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            // Two columns with spacing 24, and a new adapter built from the whole list on each
            // call.
            speakerList.setLayoutManager(new GridLayoutManager(getContext(), 2));
            SpeakerAdapter adapter = new SpeakerAdapter(this, speakers, textColor);
            speakerList.addItemDecoration(new GridSpacingItemDecoration(2, 24));
            speakerList.setAdapter(adapter);
        }
    }

    /**
     * Holds the fragment weakly so that a pending load does not keep it alive, and each callback
     * returns early once the fragment has been collected.
     */
    private static class SpeakerLoadTask extends AsyncTask<Void, Void, List<DataRecord>> {

        private WeakReference<SpeakerSelectFragment> activityRef;

        public SpeakerLoadTask(SpeakerSelectFragment parent) {
            activityRef = new WeakReference<>(parent);
        }

        @Override
        protected List<DataRecord> doInBackground(Void... voids) {
            if (activityRef.get() == null) return null;
            // The labels are fetched off the main thread and stored on the fragment before the
            // speakers load, so that binding can use them.
            activityRef.get().unfollowLabel = LocalizationUtil.getStringFromDb("activityfeed_action_unfollow");
            activityRef.get().followLabel = LocalizationUtil.getStringFromDb("activityfeed_action_follow");
            ActivityFeedManager activityFeedManager = new ActivityFeedManager();
            return activityFeedManager.getFollowedSpeakers(activityRef.get().getContext());
        }

        @Override
        protected void onPostExecute(List<DataRecord> records) {
            super.onPostExecute(records);
            if (activityRef.get() == null) return;
            activityRef.get().showSpeakers(records);
        }

        @Override
        protected void onCancelled(List<DataRecord> records) {
            super.onCancelled(records);
            if (activityRef.get() == null) return;
            activityRef.get().showSpeakers(records);
        }
    }

    /**
     * Keeps the list it was given and edits those same records when a follow change is confirmed.
     * It also serves as the click listener for every status button and as the ActivityFeedManager
     * callback.
     */
    private static class SpeakerAdapter extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener, ActivityFeedManager.ActivityFeedCallback {

        private List<DataRecord> speakers;
        private WeakReference<SpeakerSelectFragment> activityRef;
        /**
         * Looked up once per adapter and used as the avatar's content description.
         */
        private String imageDescription = LocalizationUtil.getStringFromDb("general_label_image");
        private int textColor;

        public SpeakerAdapter(SpeakerSelectFragment fragment, List<DataRecord> speakers, int textColor) {

            this.speakers = speakers;
            activityRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(@NonNull final SpeakerViewHolder holder, int position) {
            final DataRecord speaker = speakers.get(position);
            final String firstName = speaker.getText("firstname");
            final String lastName = speaker.getText("name");
            final String name = StringUtil.joinWithSpace(firstName, lastName);
            final String picUrl = speaker.values.get("imageurl");
            // Rows without an image URL show initials taken from the joined name. Both
            // visibilities are set in each branch because row views are recycled.
            if (StringUtil.isNullOrBlank(picUrl)) {
                holder.avatar.setVisibility(View.GONE);
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(StringUtil.initials(name));
            } else {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.initialsText.setVisibility(View.GONE);
                // Loading is skipped once the fragment is gone, leaving whatever image the
                // recycled avatar already showed.
                if (activityRef.get() != null) {
                    ImageUtil.showScaled(holder.avatar, picUrl, R.drawable.icon_exhibitors);
                }
                holder.avatar.setContentDescription(imageDescription);
            }

            final StringBuilder nameAsHtml = new StringBuilder();
            if (!StringUtil.isNullOrBlank(name)) {
                nameAsHtml.append(name);
            }

            // fromHtml(String) is deprecated from API 24 (N), where the mode argument was added.
            // In both branches the name is parsed as HTML, so any tags in it render as formatting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                holder.nameText.setText(Html.fromHtml(nameAsHtml.toString()));
            } else {
                holder.nameText.setText(Html.fromHtml(nameAsHtml.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            final StringBuilder positionAsHtml = new StringBuilder();
            // Position line example: Function "Chair" with Company "Board" gives "Chair, Board".
            // With only one of the two there is no comma, and with neither the line is hidden.
            final String position_ = speaker.values.get("Function");
            if (!StringUtil.isNullOrBlank(position_)) {
                positionAsHtml.append(position_);
            }

            final String company = speaker.values.get("Company");
            if (!StringUtil.isNullOrBlank(company)) {
                if (!StringUtil.isNullOrBlank(positionAsHtml.toString())) {
                    positionAsHtml.append(", ");
                }
                positionAsHtml.append(company);
            }

            if (StringUtil.isNullOrBlank(positionAsHtml.toString())) {
                holder.positionText.setVisibility(View.GONE);
            } else {
                holder.positionText.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.positionText.setText(Html.fromHtml(positionAsHtml.toString()));
                } else {
                    holder.positionText.setText(Html.fromHtml(positionAsHtml.toString(), Html.FROM_HTML_MODE_LEGACY));
                }
            }


            // Styling happens only when the background is a GradientDrawable. Otherwise the label
            // and colors stay as the layout or an earlier bind left them.
            Drawable background = holder.statusButton.getBackground();
            if (background instanceof GradientDrawable) {
                final String isFollowing = speaker.values.get("Following");
                // Any value other than "1", including null or blank, counts as not following. That
                // state gets a white fill, a 2-pixel stroke and text in the event's button color.
                if (StringUtil.isNullOrBlank(isFollowing) || !"1".equals(isFollowing)) {
                    if (activityRef.get() != null) {
                        // Prefers the labels preloaded by the load task and falls back to a
                        // database lookup while they are still null.
                        if (activityRef.get().followLabel != null) {
                            holder.statusButton.setText(activityRef.get().followLabel);
                        } else {
                            holder.statusButton.setText(LocalizationUtil.getStringFromDb("activityfeed_action_follow"));
                        }
                    }
                    ((GradientDrawable) background).setColor(Color.WHITE);
                    ((GradientDrawable) background).setStroke(2, LocalizationUtil.getEventInt("buttonBackgroundColor"));
                    holder.statusButton.setTextColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
                } else if ("1".equals(isFollowing)) {
                    if (activityRef.get() != null) {
                        if (activityRef.get().unfollowLabel != null) {
                            holder.statusButton.setText(activityRef.get().unfollowLabel);
                        } else {
                            holder.statusButton.setText(LocalizationUtil.getStringFromDb("activityfeed_action_unfollow"));
                        }
                    }
                    ((GradientDrawable) background).setColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
                    ((GradientDrawable) background).setStroke(2, LocalizationUtil.getEventInt("buttonBackgroundColor"));
                    holder.statusButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
                }
            }

            // The record travels as the view's tag so that the one shared listener knows which
            // speaker was tapped.
            holder.statusButton.setOnClickListener(this);
            holder.statusButton.setTag(speaker);
        }

        @Override
        public void onClick(View v) {
            // Only status buttons get this listener, and the tag check skips any view without a
            // bound record.
            if (v.getId() == R.id.tv_status) {
                if (activityRef.get() != null && (v.getTag() instanceof DataRecord)) {
                    // The application context is passed so that the background work does not hold
                    // on to the activity.
                    toggleFollowInBackground(activityRef.get().getContext().getApplicationContext(), (DataRecord) v.getTag(), this);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            if (speakers == null) return 0;
            return speakers.size();
        }

        @NonNull
        @Override
        public SpeakerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_speaker_list_item, parent, false);
            // Each holder gets the text color captured when the adapter was built.
            return new SpeakerViewHolder(view, textColor);
        }

        private void toggleFollowInBackground(final Context context, final DataRecord speaker, final ActivityFeedManager.ActivityFeedCallback activityFeedCallback) {
            // Each tap starts a new thread, which runs setSpeakerFollow with this adapter as the
            // callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityFeedManager activityFeedManager = new ActivityFeedManager();
                    activityFeedManager.setSpeakerFollow(context, speaker, activityFeedCallback);
                }
            }).start();

        }

        @Override
        public void onResult(Object data, Object param) {
            // Both values must be present. data must be a DataRecord and param a Boolean that is
            // true for any change to apply.
            if (data == null || param == null) {
                return;
            }

            DataRecord speaker = null;
            if (data instanceof DataRecord) {
                speaker = (DataRecord) data;
            }
            boolean confirmedApi = false;
            if (param instanceof Boolean) {
                confirmedApi = (Boolean)param;
            }

            if (confirmedApi) {
                //Flip the follow state locally and refresh the list
                final String isFollowing = speaker.values.get("Following");
                // Example: Following "1" becomes "0", while null, blank or any other value becomes
                // "1".
                boolean previousStateWasUnfollowing = false;
                if (StringUtil.isNullOrBlank(isFollowing) || !"1".equals(isFollowing)) {
                    previousStateWasUnfollowing = true;
                } else {
                    previousStateWasUnfollowing = false;
                }
                if (previousStateWasUnfollowing) {
                    speaker.values.put("Following", "1");
                } else {
                    speaker.values.put("Following", "0");
                }
                // Rebinds every row, so the tapped button picks up its new label and colors from
                // the same record object the list holds.
                notifyDataSetChanged();
            }
        }
    }

    private static class SpeakerViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView avatar;
        private TextView initialsText;
        private TextView nameText;
        private TextView positionText;
        private TextView statusButton;

        /**
         * Fonts and the given text color are applied once per created row view. Binding later
         * overrides the status button's text color whenever it can style the background.
         */
        public SpeakerViewHolder(View itemView, int textColor) {
            super(itemView);
            this.avatar = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            this.initialsText = (TextView) itemView.findViewById(R.id.tv_initial);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_name);
            this.positionText = (TextView) itemView.findViewById(R.id.tv_position);
            this.statusButton = (TextView) itemView.findViewById(R.id.tv_status);
            ViewUtils.applyFonts((ViewGroup) itemView);
            initialsText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            positionText.setTextColor(textColor);
            statusButton.setTextColor(textColor);
        }
    }
}
