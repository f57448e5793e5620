/*
 * Shows a horizontal strip of topics loaded in the background, a filter panel of six source
 * toggles, and a child feed fragment hosted in the fl_view container. When the view is created it
 * reads per-event settings, starts TopicsLoadTask and at once shows the unfiltered feed through
 * openFeedFor(null). Tapping a topic marks it selected and replaces the child with either a
 * topic-selection screen or a feed fragment, passing it the title, the filter flags and the topic
 * id. The filter toggles flip shared boolean fields and push them straight into the current feed
 * child. Activity results and permission results are forwarded to that child.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityFeedFragment extends BaseFragment{
    /**
     * Filter flags shared by the toggle listener, saveFilterState and openFeedFor. All start true,
     * so the first feed includes every source.
     */
    private boolean organizerEnabled = true;
    private boolean speakerEnabled = true;
    private boolean attendeeEnabled = true;
    private boolean twitterEnabled = true;
    private boolean facebookEnabled = true;
    private boolean instagramEnabled = true;
    /**
     * Set from the activityfeedsettings row in onViewCreated. When it is true, openFeedFor keeps
     * Twitter and Facebook hidden and switched off for every topic.
     */
    private boolean socialFeedsDisabled = false;

    private ImageView newsToggle;
    private ImageView speakerToggle;
    private ImageView attendeeToggle;
    private ImageView twitterToggle;
    private ImageView facebookToggle;
    private ImageView instagramToggle;

    private View filterView;
    private ProgressBar loadingBar;
    private RecyclerView topicList;

    /**
     * Null until setTopics finds topics, and reset to null in onDestroy, so every caller checks it
     * before use.
     */
    private TopicAdapter adapter;

    private String title;
    private View postsView;

    /**
     * Removes the child fragment in fl_view. It returns quietly when the activity, the view, the
     * container or the child is missing, and it swallows any exception. onDestroyView calls it, so
     * the child is removed whenever this fragment's view goes away.
     */
    private void refreshFragment(){
        try {
            if(getActivity() == null) return;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if(fragmentManager == null || getView() == null) return;
            if(getView().findViewById(R.id.fl_view) == null) return;
            Fragment fragment = fragmentManager.findFragmentById(R.id.fl_view);
            if(fragment == null) return;

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        } catch (Exception e) {}
    }

    /**
     * Writes the six source flags under fixed keys into the bundle that becomes the intent extras
     * for Navigator.createFragment. socialFeedsDisabled is not written.
     */
    private void saveFilterState(Bundle args){
        args.putBoolean("organizer",organizerEnabled);
        args.putBoolean("speaker",speakerEnabled);
        args.putBoolean("attendee",attendeeEnabled);
        args.putBoolean("facebook",facebookEnabled);
        args.putBoolean("twitter",twitterEnabled);
        args.putBoolean("instagram",instagramEnabled);
    }

    /**
     * Hides the progress bar and lets topic taps through again after showLoading blocked them.
     */
    public void hideLoading(){
        loadingBar.setVisibility(View.GONE);
        if(adapter != null)
            adapter.clickable = true;
    }

    /**
     * Closing the panel makes the posts important for accessibility again. Opening it hides the
     * posts from accessibility, resets every icon and wires up the toggles.
     */
    public void toggleFilter(){
        if(filterView.getVisibility() == View.VISIBLE){
            filterView.setVisibility(View.GONE);
            postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }else{
            // IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS exists only from API 19. Older
            // releases therefore mark the topic list and the feed container individually.
            if(Build.VERSION.SDK_INT < 19) {
                postsView.findViewById(R.id.rv_topic).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                postsView.findViewById(R.id.fl_view).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }else{
                postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            filterView.setVisibility(View.VISIBLE);
            speakerToggle.setVisibility(View.VISIBLE);
            attendeeToggle.setVisibility(View.VISIBLE);

            // Each opening resets the icons and takes each alpha from its flag: 1.0 for on, 0.2
            // for off. The panel then matches the current flags, even after openFeedFor has
            // changed the social ones.
            newsToggle.setImageResource(R.drawable.feed_news_on);
            speakerToggle.setImageResource(R.drawable.ic_filter_speaker);
            attendeeToggle.setImageResource(R.drawable.ic_filter_attendee);
            twitterToggle.setImageResource(R.drawable.feed_twitter_on);
            facebookToggle.setImageResource(R.drawable.feed_facebook_on);
            instagramToggle.setImageResource(R.drawable.feed_instagram_on);

            if(organizerEnabled)newsToggle.setAlpha(1.0f); else newsToggle.setAlpha(0.2f);
            if(speakerEnabled)speakerToggle.setAlpha(1.0f); else speakerToggle.setAlpha(0.2f);
            if(attendeeEnabled)attendeeToggle.setAlpha(1.0f); else attendeeToggle.setAlpha(0.2f);
            if(twitterEnabled)twitterToggle.setAlpha(1.0f); else twitterToggle.setAlpha(0.2f);
            if(facebookEnabled)facebookToggle.setAlpha(1.0f); else facebookToggle.setAlpha(0.2f);
            if(instagramEnabled)instagramToggle.setAlpha(1.0f); else instagramToggle.setAlpha(0.2f);

            // One listener serves all six toggles and dispatches on the view id. For example,
            // tapping the speaker icon while speakerEnabled is true sets it to false and the
            // icon's alpha to 0.2.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()){
                        case R.id.toggle_news:
                            organizerEnabled = !organizerEnabled;
                            if(organizerEnabled){newsToggle.setAlpha(1.0f);} else{newsToggle.setAlpha(0.2f);};
                            break;
                        case R.id.iv_speaker:
                            speakerEnabled = !speakerEnabled;
                            if(speakerEnabled){speakerToggle.setAlpha(1.0f);} else{speakerToggle.setAlpha(0.2f);};
                            break;
                        case R.id.iv_attendee:
                            attendeeEnabled = !attendeeEnabled;
                            if(attendeeEnabled){attendeeToggle.setAlpha(1.0f);} else{attendeeToggle.setAlpha(0.2f);};
                            break;
                        case R.id.toggle_twitter:
                            twitterEnabled = !twitterEnabled;
                            if(twitterEnabled){twitterToggle.setAlpha(1.0f);} else{twitterToggle.setAlpha(0.2f);};
                            break;
                        case R.id.toggle_facebook:
                            facebookEnabled = !facebookEnabled;
                            if(facebookEnabled){facebookToggle.setAlpha(1.0f);} else{facebookToggle.setAlpha(0.2f);};
                            break;
                        case R.id.toggle_instagram:
                            instagramEnabled = !instagramEnabled;
                            if(instagramEnabled){instagramToggle.setAlpha(1.0f);} else{instagramToggle.setAlpha(0.2f);};
                            break;
                    }

                    // The flags go live only to a child that is an ActivityFeedFragment2; a
                    // TopicSelectFragment child gets nothing. This call passes attendee before
                    // speaker, unlike the field order. Feeds opened later get the flags through
                    // saveFilterState.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
                    if(fragment instanceof ActivityFeedFragment2)
                        ((ActivityFeedFragment2) fragment).setFilters(organizerEnabled,attendeeEnabled,
                                speakerEnabled,twitterEnabled,facebookEnabled,instagramEnabled);
                }
            };

            // The same listener is attached again on every opening and replaces the one set
            // before.
            newsToggle.setOnClickListener(listener);
            speakerToggle.setOnClickListener(listener);
            attendeeToggle.setOnClickListener(listener);
            twitterToggle.setOnClickListener(listener);
            facebookToggle.setOnClickListener(listener);
            instagramToggle.setOnClickListener(listener);
        }
    }

    /**
     * Cancelling the pending load means AsyncTask will not run onPostExecute, so setTopics never
     * runs on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        refreshFragment();
    }

    /**
     * Builds an intent that describes the child and places the fragment made by
     * Navigator.createFragment into fl_view. A null item or a blank id opens the unfiltered feed
     * with the title and flags. "TOPIC_ID_SUBSCRIBE" opens the topic-selection screen with
     * KEY_NOTIFY_RESULT and only the title. Any other id opens that topic's feed.
     */
    private void openFeedFor(DataRecord item){
        Intent intent = new Intent();

        if(item == null){
            intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());
            Bundle args = new Bundle();
            args.putString("title", title);
            saveFilterState(args);
            intent.putExtras(args);
        }else{
            String uniqueId = item.values.get("id");

            if (StringUtil.isNullOrBlank(uniqueId)) {
                intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());
                Bundle args = new Bundle();
                args.putString("title", title);
                saveFilterState(args);
                intent.putExtras(args);
            } else if("TOPIC_ID_SUBSCRIBE".equals(uniqueId)){
                intent.putExtra("clazz", TopicSelectFragment.class.getCanonicalName());
                intent.putExtra("KEY_NOTIFY_RESULT", true);
                Bundle args = new Bundle();
                args.putString("title", title);
                intent.putExtras(args);
            } else {
                // Picking a topic overrides the user's Twitter and Facebook choices before they
                // are saved. The general topic shows both and turns them back on, unless social
                // feeds are disabled. Any other topic hides both and turns them off. Instagram is
                // untouched.
                if("TOPIC_ID_GENERAL_".equals(uniqueId) && !socialFeedsDisabled){
                    facebookToggle.setVisibility(View.VISIBLE);
                    twitterToggle.setVisibility(View.VISIBLE);

                    twitterEnabled = true;
                    facebookEnabled = true;
                }else{
                    facebookToggle.setVisibility(View.GONE);
                    twitterToggle.setVisibility(View.GONE);

                    twitterEnabled = false;
                    facebookEnabled = false;
                }

                intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());
                Bundle args = new Bundle();
                args.putString("title", title);
                saveFilterState(args);
                intent.putExtras(args);
                intent.putExtra("id", item.values.get("id"));
            }
        }

        // Reads the current event's row. Only a launcherview value of "slidein" sets
        // SHOW_HOME_AS_UP_EXTRA to false for the child.
        DataRecord defaultEvent = DatabaseHelper.getFirstRow("events","id", EventManager.getInstance().getEventId());

        String launchMode = defaultEvent.getTextOrDefault("launcherview", "");

        if(launchMode.equals("slidein")){
            intent.putExtra(SHOW_HOME_AS_UP_EXTRA, false);
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();

        if(fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            // The replace happens only while this fragment's view still contains the fl_view
            // container.
            if (transaction != null && getView()
                    .findViewById(R.id.fl_view) != null) {
                transaction.replace(R.id.fl_view, Navigator.createFragment(getActivity(), intent));
                transaction.commit();
            }
        }
    }

    /**
     * Passes a changed topic to the adapter. It is ignored until topics have loaded and after
     * onDestroy.
     */
    public void refreshTopic(DataRecord topic){
        if(adapter == null) return;
        adapter.updateTopic(topic);
    }

    /**
     * Handle on the running topic load. onViewCreated replaces it and onDestroy cancels it.
     */
    private TopicsLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title from the arguments is used both as the activity title and as the "title" extra
        // of every child that openFeedFor creates.
        Bundle args = getArguments();
        if(args != null){
            title = getArguments().getString("title");
            getActivity().setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_activity_activity_feed,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicList = (RecyclerView) view.findViewById(R.id.rv_topic);
        filterView = view.findViewById(R.id.view_filter);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter();
            }
        });
        view.findViewById(R.id.filter).setBackgroundColor(Color.WHITE);
        postsView = view.findViewById(R.id.viewPosts);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);

        newsToggle = (ImageView) view.findViewById(R.id.toggle_news);
        speakerToggle = (ImageView) view.findViewById(R.id.iv_speaker);
        attendeeToggle = (ImageView) view.findViewById(R.id.iv_attendee);
        facebookToggle = (ImageView) view.findViewById(R.id.toggle_facebook);
        twitterToggle = (ImageView) view.findViewById(R.id.toggle_twitter);
        instagramToggle = (ImageView) view.findViewById(R.id.toggle_instagram);

        facebookToggle.setVisibility(View.GONE);
        instagramToggle.setVisibility(View.GONE);

        newsToggle.setContentDescription(LocalizationUtil.getStringFromDb("activityfeed_label_organiser_post"));
        speakerToggle.setContentDescription(LocalizationUtil.getStringFromDb("activityfeed_label_speaker_post"));
        attendeeToggle.setContentDescription(LocalizationUtil.getStringFromDb("activityfeed_label_attendee_post"));
        facebookToggle.setContentDescription(LocalizationUtil.getStringFromDb("activityfeed_label_facebook_post"));
        twitterToggle.setContentDescription(LocalizationUtil.getStringFromDb("activityfeed_label_twitter_post"));

        // Per-event settings row. A missing disable_socialfeeds value defaults to "0", and only
        // "1" disables the social feeds.
        DataRecord settings = DatabaseHelper.getFirstRow("activityfeedsettings","eventid", EventManager.getInstance().getEventId());

        String socialMediaEnabled = settings.getTextOrDefault("disable_socialfeeds","0");
        socialFeedsDisabled = "1".equals(socialMediaEnabled);
        if(socialFeedsDisabled){
            facebookEnabled = false;
            twitterEnabled = false;

            facebookToggle.setVisibility(View.GONE);
            twitterToggle.setVisibility(View.GONE);
        }

        // Any earlier load is cancelled first, so a recreated view has a single load delivering to
        // setTopics.
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new TopicsLoadTask(this);
        loadTask.execute();

        // Shows the unfiltered feed straight away, without waiting for the topics.
        openFeedFor(null);
    }

    public void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        if(adapter != null)
            adapter.clickable = false;
    }

    /**
     * Hides the strip when the list is null or empty, or when ActivityFeedManager counts zero
     * topics. Otherwise it builds a new adapter that keeps this same list, which updateTopic later
     * edits in place. The layout manager and adapter are set only in the visible case.
     */
    private void setTopics(List<DataRecord> topics) {
        if (topics == null || topics.isEmpty() || new ActivityFeedManager().countTopics() <= 0) {
            topicList.setVisibility(View.GONE);
            return;
        } else {
            topicList.setVisibility(View.VISIBLE);
            adapter = new TopicAdapter(topics);
        }

        topicList.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false));
        topicList.setAdapter(adapter);
    }

    /**
     * Forwards the result to the child in fl_view without calling super. The cast requires that
     * child to be a BaseFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment fragment = (BaseFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
        if(fragment != null)
            fragment.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the default handling, the permission result is also forwarded to the child in
        // fl_view, which must likewise be a BaseFragment.
        BaseFragment fragment = (BaseFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
        if(fragment != null)
            fragment.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    private class TopicViewHolder extends RecyclerView.ViewHolder{
        private TextView titleText;

        public TopicViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Binds one text row per topic record and serves as the click listener for every row.
     * Selection is stored in each record's own values map as "KEY_TOPIC_SELECTED" equal to "1". A
     * selected row shows dark grey text, the others light grey.
     */
    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements View.OnClickListener {

        public boolean clickable = true;

        private List<DataRecord> topics;
        private DataRecord selectedTopic;
        
        public TopicAdapter(List<DataRecord> topicList){
            topics = topicList;
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            DataRecord topic = topics.get(position);

            holder.titleText.setText(topic.values.get("name"));

            // Binding also records selectedTopic, so the most recently bound selected row is the
            // one cleared on the next tap.
            if("1".equals(topic.values.get("KEY_TOPIC_SELECTED"))){
                holder.titleText.setTextColor(Color.parseColor("#4a4a4a"));
                selectedTopic = topic;
            } else {
                holder.titleText.setTextColor(Color.parseColor("#bcbcbc"));
            }

            // The record is stored as the row's tag, which is how onClick finds the tapped topic.
            holder.itemView.setTag(topic);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while clickable is false, which is between showLoading and
            // hideLoading, or when the tag is not a record.
            if(!(v.getTag() instanceof DataRecord) || !clickable)
                return;

            DataRecord topic = (DataRecord) v.getTag();

            topic.values.put("KEY_TOPIC_SELECTED","1");
            
            if(selectedTopic != null){
                selectedTopic.values.put("KEY_TOPIC_SELECTED","0");
            }
            
            selectedTopic = topic;

            // Redraws every row so both the old and the new selection colours change, then opens
            // the tapped topic.
            notifyDataSetChanged();

            openFeedFor(topic);
        }

        @Override
        public int getItemCount() {
            if(topics == null){
                return 0;
            }else{
                return topics.size();
            }
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_text_item,parent,false);

            return new TopicViewHolder(view);
        }

        /**
         * Matches on "id". A matching topic is removed from the list unless "Subscribed" is "1". A
         * new topic with "Subscribed" set to "1" goes before the last entry: in a list of 4 it is
         * inserted at index 3, pushing the old last entry to fifth place. A new topic that is not
         * subscribed is ignored.
         */
        public synchronized void updateTopic(DataRecord topic){
            if(topic == null)
                return;

            boolean isNew = true;

            String subscribed = topic.values.get("Subscribed");

            for(DataRecord t : topics){
                if(t.values.get("id").equals(topic.values.get("id"))){
                    isNew = false;
                    if(!"1".equals(subscribed))
                        topics.remove(t);

                    // Leaving the loop right after the removal means the iterator is never
                    // advanced over the changed list.
                    break;
                }
            }

            if(isNew){
                if("1".equals(subscribed)){
                    // Newly subscribed topics go before the last entry
                    topics.add(topics.size() - 1,topic);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Loads the topic list off the main thread. It holds the fragment only through a
     * WeakReference, so a pending load does not keep the fragment alive.
     */
    private class TopicsLoadTask extends AsyncTask<Void,Void,List<DataRecord>>{

        private WeakReference<ActivityFeedFragment> activityRef;

        private TopicsLoadTask(ActivityFeedFragment activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<DataRecord> doInBackground(Void... voids) {
            // If the fragment has already been collected, there is nothing to load for; the task
            // returns null and onPostExecute then does nothing.
            if(activityRef.get() == null) return null;

            // The application context is passed rather than the fragment's own context.
            return new ActivityFeedManager().getTopicList(activityRef.get().getContext().getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<DataRecord> dataRecords) {
            super.onPostExecute(dataRecords);

            // Delivers the list to setTopics on the main thread only while the fragment is still
            // reachable.
            if(activityRef.get() == null) return;

            activityRef.get().setTopics(dataRecords);
        }
    }
}
