/*
 * Binds a list of polls to RecyclerView rows, deciding for each poll whether it is not started,
 * open or closed from its schedule and flags, and showing a countdown, status text, participant
 * avatars and vote or results buttons to match. buildPollState turns a poll into a PollState that
 * both onBindViewHolder and the countdown task read, and createDateFormat supplies the parser both
 * use. A Timer thread posts countdownTask to the handler every second; the task refreshes the
 * countdown rows in countdownHolders and redraws the whole list once one of their polls has
 * started. Button taps go through onClick, which routes by button text to openVoteNow or
 * openResults, and each of these opens either a web module (when a launcher of type "110" exists)
 * or a native screen. recyclerView is only set in onAttachedToRecyclerView, so onClick depends on
 * the adapter being attached first.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.modules.webmodules.VotingWebModuleFragment;
import com.melvovio.app.modules.webmodules.WebModuleFragment;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollViewHolder> implements View.OnClickListener {

    /**
     * Backing list, held as given rather than copied; positions in it are the adapter positions,
     * and setPolls empties it before swapping in a new list.
     */
    private List<PollObject> polls;
    /**
     * Held weakly so the adapter does not keep the listener alive; onClick checks both the
     * reference and its referent before calling onLoaded.
     */
    private WeakReference<PollRefreshListener> listenerRef;
    /**
     * Both fields hold the same activity passed to the constructor; activity is used for
     * navigation and intents, context for resources, views and the online check.
     */
    private FragmentActivity activity;
    private Context context;
    /**
     * True when the current event has a launcher of module type "110"; it routes both results and
     * voting to the web module and hides participant info on bound rows.
     */
    private boolean webMode;
    /**
     * "103" and "10" select full-size rows with page dots; "103" also centres the text, uses a
     * white card and starts no refresh timer.
     */
    private String displayMode;
    /**
     * Chooses which button id each holder binds as voteOrResultButton.
     */
    private boolean agendaMode;
    /**
     * onClick uses this as the Snackbar anchor and for its layout manager, so a tap before
     * attachment would find it null.
     */
    private RecyclerView recyclerView;

    /**
     * Construct a new PollsAdapter
     */
    public PollsAdapter(List<PollObject> polls, PollRefreshListener pollRefreshListener, FragmentActivity context, String displayMode, boolean agendaMode) {
        this.polls = polls;
        this.context = context;
        this.activity = context;
        this.displayMode = displayMode;

        // In "103" mode no timer runs, so countdowns there only advance when refreshPolls posts
        // the task.
        if(!displayMode.equalsIgnoreCase("103")) {
            startRefreshTimer();//starting autorefresh time
        }
        this.agendaMode = agendaMode;
        this.listenerRef = new WeakReference<>(pollRefreshListener);
        // Evaluated once here; the adapter keeps this routing for its whole life.
        webMode = LauncherModules.hasLauncherInCurrentEvent("110");
    }

    /*
     * Holders showing a countdown; the timer posts the countdown task to the main thread every second
     */
    private volatile List<PollViewHolder> countdownHolders = new ArrayList<>();
    /**
     * Null until startRefreshTimer runs, and again after stopRefreshTimer.
     */
    private Timer refreshTimer;
    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructs the
     * adapter; countdownTask touches views, which needs that to be the main thread.
     */
    private Handler handler = new Handler();
    /**
     * For each tracked holder, recomputes the state from the poll stored on itemView's tag: a poll
     * still not started just gets new countdown text, while any other status triggers a full
     * rebind.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {

            for(PollViewHolder holder: countdownHolders) {
                // Locks on the holder object itself while its tag and text are read and updated.
                synchronized (holder) {
                    PollObject pm = (PollObject) holder.itemView.getTag();
                    PollsAdapter.PollState pollState = buildPollState(pm);
                    if (pollState.getStatus().equalsIgnoreCase("notStarted")) {

                        holder.updateCountdown(holder, true);

                    } else {
                        //once poll is live , refresh view with new information
                        notifyDataSetChanged();

                        // stop updating the countdown timer,  data in the view will be refreshed by notify call
                        stopCountdown();
                    }
                }
            }
        }
    };

    /*
     * Start a timer that posts the countdown task every second
     */
    private void startRefreshTimer() {
        // The first run waits 1000 ms and then repeats every 1000 ms; the TimerTask runs on the
        // timer's own thread, so it only posts to the handler and never touches views.
        refreshTimer = new Timer();//initialize the refresh timer
                /* Timer task with 1 second delay, repeated every second */
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(countdownTask);//post the countdown task to the main thread
            }
        }, 1000, 1000);
    }


    /*
     * Build a DateFormat object to parse strings which are in this form:"yyyy-MM-dd' 'HH:mm:ss", in UTC when the event has a timezone set.
     */
    private DateFormat createDateFormat() {
        // Locale.ENGLISH makes the digits and separators parse the same whatever the device locale
        // is.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);

        // Reads the current event row on every call, so each countdown tick queries the database
        // once per countdown row.
        DataRecord eventRow = DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId());
        String timeZoneName = eventRow.getValue("timezone");

        // Any non-blank timezone value makes schedule strings be read as UTC; a blank or null
        // value leaves the format on the device's default time zone. Only whether the value is
        // blank matters here.
        if (!StringUtil.isNullOrBlank(timeZoneName)) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return dateFormat;
    }

    /*
     * Handle button press for multiple buttons
     */
    @Override
    public void onClick(View view) {

        // The connectivity check runs before anything else, so even a results tap only shows the
        // no-internet Snackbar when offline.
        if(!DeviceUtils.isOnline(context)) {
            Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(StringKeys.noInternetLabel), Snackbar.LENGTH_LONG).show();
            return;
        }

        // Rows for polls that have not started clear this button's tag and listener, so a null tag
        // means there is no poll to open.
        if (view.getTag() == null) {
            return;
        }

        PollObject pollObject = (PollObject) view.getTag();
        // The listener is only attached to the three buttons bound in onBindViewHolder, all of
        // which are Buttons.
        Button button = (Button) view;

        switch (view.getId()) {

            case R.id.button_view_result:
                ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                openResults(pollObject);
                break;

            // The three ids share one path because the action is chosen by the button's text, not
            // its id: voteNowButton always reads voteAgainLabel (set in the holder constructor),
            // while voteOrResultButton carries whatever label PollState chose.
            case R.id.button_vote_now:
            case R.id.button_vote_now_or_view_result:
            case R.id.button_vote_now_or_view_result_agenda:
                ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Compared ignoring case against the localized labels, so routing relies on
                // voteNowLabel and voteAgainLabel differing from viewResultsLabel; any other text
                // opens results.
                if (button.getText().toString().equalsIgnoreCase(LocalizationUtil.getStringFromDb(StringKeys.voteNowLabel)) ||
                    button.getText().toString().equalsIgnoreCase(LocalizationUtil.getStringFromDb(StringKeys.voteAgainLabel))) {
                    //its vote now button OR Vote Again
                    // - notify the listener if not signed in
                    if (SessionStore.isLoggedIn()) {
                        // Only a signed-in session reaches the vote screen; otherwise the
                        // listener's onLoaded is the only thing that happens.
                        openVoteNow(pollObject);

                    } else {
                        if (listenerRef != null && listenerRef.get() != null) {
                            listenerRef.get().onLoaded();
                        }
                    }
                } else {
                    //its view result button
                    openResults(pollObject);
                }

                break;
        }
    }

    /*
     * Stop autorefresh timer
     */
    public void stopRefreshTimer(){
        // Requires the timer to have started, i.e. displayMode was not "103", and not to have been
        // stopped already, since refreshTimer is null in both cases. Cancelling stops new posts
        // but not ones already queued on the handler.
        refreshTimer.cancel();
        refreshTimer = null;
    }

    /*
     * Remove the runnable from the message queue.
     */
    public void stopCountdown() {
        // Removes only posts of countdownTask still waiting in the handler queue.
        handler.removeCallbacks(countdownTask);
    }

    /*
     * Open results screen
     */
    private void openResults(PollObject pollObject) {
        // webMode chooses between the web voting module and the native results screen.
        if (webMode) {
            //Opens web module voting
            DataRecord launcherRow = DatabaseHelper.getFirstRowArgs("launchers", "eventid = ? AND moduletypeid = ?", new String[]{EventManager.getInstance().getEventId(), "110"});

            String webModuleURL = launcherRow.getTextOrDefault("mobileurl", "", false);
            // String.replace swaps every "?" for the path segment plus "?": with poll id 42,
            // "base?x=1" becomes "base/votingpollresults/42?x=1". A URL without "?" stays
            // unchanged.
            webModuleURL = webModuleURL.replace("?", "/votingpollresults/" + pollObject.getPollId() + "?");
            WebModuleFragment.WebModuleIntentBuilder webModuleIntentBuilder = new WebModuleFragment.WebModuleIntentBuilder(activity, VotingWebModuleFragment.class, webModuleURL);
            webModuleIntentBuilder.showCloseButton();
            webModuleIntentBuilder.hideNavigation();
            Intent intent = webModuleIntentBuilder.build();

            // Opened through Navigator with the poll name as the screen title.
            Navigator.openActivity(activity, intent, Navigator.pollResultsClassName, pollObject.getPollName());
        } else {
            //opens default native module voting
            Intent intent = new Intent();
            // The native screen receives both the poll id and the whole poll object as extras.
            intent.putExtra("pollid", pollObject.getPollId());
            intent.putExtra("poll", pollObject);

            Navigator.openActivity(activity, intent, Navigator.pollResultsNativeClassName, LocalizationUtil.getStringFromDb(StringKeys.votingResultsTitle));
        }
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base class, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onClick can anchor its Snackbar and reach the layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //inflate layout
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemRow = layoutInflater.inflate(R.layout.polls_item, parent, false);

        ViewUtils.setTextViewColor(R.id.tv_poll_time, LocalizationUtil.getEventInt("buttonBackgroundColor"), itemRow);

        PollViewHolder pollViewHolder = new PollViewHolder(itemRow);

        return pollViewHolder;
    }

    /**
     * ViewHolder to store some views that could be used frequently
     */
    public class PollViewHolder extends RecyclerView.ViewHolder {

        /**
         * One dot per poll, rebuilt by setupDots on every bind in the paged display modes.
         */
        private TextView[] dots;
        /**
         * Set only when a not-started poll is bound.
         */
        private PollObject poll;
        private LinearLayout pollItemLayout;
        private LinearLayout dotsLayout;
        private TextView livePollingText;
        private CardView cardView;
        private TextView titleText;
        private TextView timeText;
        private TextView statusText;
        private TextView participantCountText;
        private Button voteOrResultButton;
        private Button voteNowButton;
        private Button viewResultButton;
        private LinearLayout voteNowAndResultLayout;
        private LinearLayout participantImagesLayout;

        private View personOneView;
        private RoundedImageView personOneImage;
        private TextView personOneInitial;

        private View personTwoView;
        private RoundedImageView personTwoImage;
        private TextView personTwoInitial;

        private View personThreeView;
        private RoundedImageView personThreeImage;
        private TextView personThreeInitial;

        private View personFourView;
        private RoundedImageView personFourImage;
        private TextView personFourInitial;

        private View personFiveView;
        private RoundedImageView personFiveImage;
        private TextView personFiveInitial;

        private TextView moreDotsText;

        /**
         * Looks up child views once and applies the event's colours, fonts and labels; the display
         * mode then adjusts layout and visibility for every row this holder will show.
         */
        public PollViewHolder(View itemView) {
            super(itemView);

            pollItemLayout = (LinearLayout) itemView.findViewById(R.id.linear_poll_item);
            dotsLayout = (LinearLayout) itemView.findViewById(R.id.ll_dots_inside);
            livePollingText = (TextView) itemView.findViewById(R.id.tv_live_polling);
            cardView = (CardView) itemView.findViewById(R.id.card_view_polls);
            cardView.setBackgroundResource(R.drawable.poll_top_background);
            titleText = (TextView) itemView.findViewById(R.id.tv_poll_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_poll_time);
            statusText = (TextView) itemView.findViewById(R.id.tv_poll_status);
            participantCountText = (TextView) itemView.findViewById(R.id.tv_poll_participant_count);

            // Both button ids are looked up, but only the one matching agendaMode is used as
            // voteOrResultButton.
            if(agendaMode) {
                voteOrResultButton = (Button) itemView.findViewById(R.id.button_vote_now_or_view_result_agenda);
            } else {
                voteOrResultButton = (Button) itemView.findViewById(R.id.button_vote_now_or_view_result);
            }
            voteNowButton = (Button) itemView.findViewById(R.id.button_vote_now);
            viewResultButton = (Button) itemView.findViewById(R.id.button_view_result);
            voteNowAndResultLayout = (LinearLayout) itemView.findViewById(R.id.linear_vote_now_and_view_result);

            participantImagesLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_participant_images);

            // Each of the five avatar slots includes the same sub-layout, so the image and
            // initials are found inside the slot view rather than in itemView.
            personOneView = itemView.findViewById(R.id.people_pic_one);
            personOneImage = (RoundedImageView) personOneView.findViewById(R.id.rounded_image_participant);
            personOneInitial = (TextView) personOneView.findViewById(R.id.tv_profile_initial);

            personTwoView = itemView.findViewById(R.id.people_pic_two);
            personTwoImage = (RoundedImageView) personTwoView.findViewById(R.id.rounded_image_participant);
            personTwoInitial = (TextView) personTwoView.findViewById(R.id.tv_profile_initial);

            personThreeView = itemView.findViewById(R.id.people_pic_three);
            personThreeImage = (RoundedImageView) personThreeView.findViewById(R.id.rounded_image_participant);
            personThreeInitial = (TextView) personThreeView.findViewById(R.id.tv_profile_initial);

            personFourView = itemView.findViewById(R.id.people_pic_four);
            personFourImage = (RoundedImageView) personFourView.findViewById(R.id.rounded_image_participant);
            personFourInitial = (TextView) personFourView.findViewById(R.id.tv_profile_initial);

            personFiveView = itemView.findViewById(R.id.people_pic_five);
            personFiveImage = (RoundedImageView) personFiveView.findViewById(R.id.rounded_image_participant);
            personFiveInitial = (TextView) personFiveView.findViewById(R.id.tv_profile_initial);

            moreDotsText = (TextView) itemView.findViewById(R.id.tv_dots);

            itemView.findViewById(R.id.separator);

            // "103" rows fill the parent, show the page dots and a centred live-voting label,
            // centre the texts, dim the status and use a white card.
            if(displayMode.equalsIgnoreCase("103")){
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                dotsLayout.setVisibility(View.VISIBLE);
                livePollingText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) livePollingText.getLayoutParams();
                // -1 is RelativeLayout.TRUE, turning the centre-horizontal rule on.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                livePollingText.setLayoutParams(params);
                livePollingText.setGravity(Gravity.CENTER_HORIZONTAL);
                titleText.setGravity(Gravity.CENTER_HORIZONTAL);
                statusText.setAlpha(0.5f);
                statusText.setGravity(Gravity.CENTER_HORIZONTAL);
                participantCountText.setGravity(Gravity.CENTER_HORIZONTAL);
                cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }else if(displayMode.equalsIgnoreCase("10")){
                // "10" rows fill the parent and show dots but keep the default gravity and card
                // background.
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                dotsLayout.setVisibility(View.VISIBLE);

                cardView.setBackgroundResource(R.drawable.poll_top_background);
            } else {
                cardView.setBackgroundResource(R.drawable.poll_top_background);
            }
            // The casts require each button background to be a GradientDrawable shape; any other
            // drawable type throws ClassCastException here.
            GradientDrawable bgShape1 = (GradientDrawable) voteOrResultButton.getBackground();
            GradientDrawable bgShape2 = (GradientDrawable) voteNowButton.getBackground();
            GradientDrawable bgShape3 = (GradientDrawable) viewResultButton.getBackground();
            int bgColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
            bgShape1.setColor(bgColor);
            // A stroke width of 0 removes the border, so only the fill colour shows.
            bgShape1.setStroke(0,bgColor);
            bgShape2.setColor(bgColor);
            bgShape2.setStroke(0,bgColor);
            bgShape3.setColor(bgColor);
            bgShape3.setStroke(0,bgColor);

            // voteNowButton keeps this label permanently; it only appears in the two-button
            // layout, which PollState selects for open multi-submission polls the user has already
            // voted on.
            voteNowButton.setText(LocalizationUtil.getStringFromDb(StringKeys.voteAgainLabel));
            viewResultButton.setText(LocalizationUtil.getStringFromDb(StringKeys.viewResultsLabel));

            ViewUtils.applyFont(titleText);
            ViewUtils.applyFont(timeText);
            ViewUtils.applyFont(statusText);
            ViewUtils.applyFont(participantCountText);
            ViewUtils.applyFont(moreDotsText);
            ViewUtils.applyFont(livePollingText);


            livePollingText.setText(LocalizationUtil.getStringFromDb(StringKeys.liveVotingLabel));
            livePollingText.setAlpha(0.5f);

            // Title, status, count, dots and live label take the event's text colour; the time
            // text takes the button colour so the countdown stands out.
            ViewUtils.setTextViewColor(R.id.tv_poll_title, LocalizationUtil.getEventInt("textcolor"), itemView);
            ViewUtils.setTextViewColor(R.id.tv_poll_time, LocalizationUtil.getEventInt("buttonBackgroundColor"), itemView);
            ViewUtils.setTextViewColor(R.id.tv_poll_status, LocalizationUtil.getEventInt("textcolor"), itemView);
            ViewUtils.setTextViewColor(R.id.tv_poll_participant_count, LocalizationUtil.getEventInt("textcolor"), itemView);
            ViewUtils.setTextViewColor(R.id.tv_dots, LocalizationUtil.getEventInt("textcolor"), itemView);
            ViewUtils.setTextViewColor(R.id.tv_live_polling, LocalizationUtil.getEventInt("textcolor"), itemView);
            ViewUtils.setThemeTextColor(R.id.separator, LocalizationUtil.getEventInt("cellSeparator"), itemView);

            // All three buttons take the event's button text colour.
            ViewUtils.setButtonTextColor(R.id.button_vote_now, LocalizationUtil.getEventInt("textcolorButtons"), voteNowButton);
            ViewUtils.setButtonTextColor(R.id.button_view_result, LocalizationUtil.getEventInt("textcolorButtons"), viewResultButton);
            ViewUtils.setButtonTextColor(R.id.button_vote_now_or_view_result, LocalizationUtil.getEventInt("textcolorButtons"), voteOrResultButton);
            ViewUtils.setButtonTextColor(R.id.button_vote_now_or_view_result_agenda, LocalizationUtil.getEventInt("textcolorButtons"), voteOrResultButton);

        }

        /**
         * Records the poll bound to this holder; only the not-started path in onBindViewHolder
         * calls it.
         */
        public void setPoll(PollObject poll) {
            this.poll = poll;
        }

        /**
         * Updated the countdown in the view
         */
        public void updateCountdown(PollViewHolder holder, boolean countToOpen) {
            // Reads the poll from the row tag, which onBindViewHolder sets for not-started polls;
            // callers pass this same holder.
            PollObject pm = (PollObject) holder.itemView.getTag();
            String scheduledFrom = "";
            String scheduledTo;

            // When counting to the opening only the start is parsed; the end string is left empty.
            if(countToOpen) {
                scheduledFrom = pm.getScheduledFrom();
                scheduledTo = "";
            } else {
                scheduledTo = pm.getScheduledTo();
                timeText.setVisibility(View.GONE); //hiding time text
            }

            DateFormat dateFormat = createDateFormat();

            long startCountdown = 0;
            long timeToShow;

            try {
                // For a start one hour ahead, startCountdown is about 3,600,000 ms. With
                // countToOpen true the parse of the empty end string throws, but startCountdown is
                // already assigned and the next block copies it into timeToShow.
                startCountdown = dateFormat.parse(scheduledFrom).getTime() - System.currentTimeMillis();
                timeToShow = dateFormat.parse(scheduledTo).getTime() - System.currentTimeMillis();
            } catch (ParseException e) {
                timeToShow = 0;
            }

            if (countToOpen) {
                timeToShow = startCountdown;
            }

            // Once the start has passed the text is left as is; countdownTask notices the status
            // change through buildPollState and rebinds.
            if (startCountdown > 0) {

                showCountdown(timeToShow);
            }
        }

        private void showCountdown(long time) {

            if (time > 0) {

                // Splits the milliseconds into parts: 90,061,000 ms gives days 1, toHours 25 so
                // hours 25 - 24 = 1, toMinutes 1501 so minutes 1501 - 1500 = 1, toSeconds 90061 so
                // seconds 1, shown as "01:01:01".
                int days = (int) TimeUnit.MILLISECONDS.toDays(time);
                long hours = TimeUnit.MILLISECONDS.toHours(time) - (days * 24);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(time) - (TimeUnit.MILLISECONDS.toHours(time) * 60);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - (TimeUnit.MILLISECONDS.toMinutes(time) * 60);

                // Each part is zero-padded to two digits; hours stay below 24 because whole days
                // are subtracted.
                String timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                if (days > 0) {

                    String dayString = "";

                    // Plural label for two or more days, singular for exactly one.
                    if (days > 1) {

                        dayString = LocalizationUtil.getStringFromDb(StringKeys.daysAndLabel);

                    } else if (days == 1) {
                        dayString = LocalizationUtil.getStringFromDb(StringKeys.dayAndLabel);

                    }
                    // Html.fromHtml decodes any markup or entities in the localized label;
                    // toString keeps the plain text, which passes through DensityUtils.cleanText
                    // before it is shown.
                    CharSequence countdownText = Html.fromHtml(LocalizationUtil.getStringFromDb(StringKeys.pollOpenInLabel) + " " + days + " " + dayString + " " + timeStr);

                    timeStr = DensityUtils.cleanText(countdownText.toString());

                    timeText.setText(timeStr);
                } else {
                    // Under a day only the label and the hh:mm:ss part are shown.
                    CharSequence countdownText = Html.fromHtml(LocalizationUtil.getStringFromDb(StringKeys.pollOpenInLabel) + " " + timeStr);
                    timeStr = DensityUtils.cleanText(countdownText.toString());

                    timeText.setText(timeStr);
                }
            }
        }
    }

    /*
     * Start the voting system
     */
    private void openVoteNow(PollObject pollObject) {

        // Same routing as openResults, but the web path uses the "/votenow/" segment and the
        // native path opens the vote screen.
        if (webMode) {
            //Opens web module vote now
            DataRecord launcherRow = DatabaseHelper.getFirstRowArgs("launchers", "eventid = ? AND moduletypeid = ?", new String[]{EventManager.getInstance().getEventId(), "110"});
            String webModuleURL = launcherRow.getTextOrDefault("mobileurl", "", false);
            // With poll id 42, "base?x=1" becomes "base/votenow/42?x=1"; every "?" is replaced and
            // a URL without one stays unchanged.
            webModuleURL = webModuleURL.replace("?", "/votenow/" + pollObject.getPollId() + "?");
            WebModuleFragment.WebModuleIntentBuilder webModuleIntentBuilder = new WebModuleFragment.WebModuleIntentBuilder(activity, VotingWebModuleFragment.class, webModuleURL);
            webModuleIntentBuilder.showCloseButton();
            webModuleIntentBuilder.hideNavigation();
            Intent intent = webModuleIntentBuilder.build();

            // Opened by fragment class rather than by a named activity, with the poll name as
            // title.
            Navigator.openClass(activity, intent, VotingWebModuleFragment.class, pollObject.getPollName());

        } else {
            //opens default native module voting poll
            Intent intent = new Intent();
            intent.putExtra("pollid", pollObject.getPollId());
            intent.putExtra("poll", pollObject);

            Navigator.openActivity(activity, intent, Navigator.pollVoteClassName, pollObject.getPollName());
        }

    }

    /*
     * Create dots in view showing each poll
     */
    private void setupDots(PollViewHolder holder, int position) {

        // A new array sized to the whole poll list; the layout is cleared first so rebinding a
        // recycled row does not append a second set of dots.
        holder.dots = new TextView[polls.size()];
        //removes previous dots before creating new ones
        holder.dotsLayout.removeAllViews();

        for (int i = 0; i < holder.dots.length; i++) {
            holder.dots[i] = new TextView(context);
            // The HTML entity renders a bullet character as the dot.
            holder.dots[i].setText(Html.fromHtml("&#8226;"));
            // TextView.setTextSize(float) takes scaled pixels, so the dots follow the user's font
            // scale.
            holder.dots[i].setTextSize(35);
            holder.dots[i].setTextColor(Color.parseColor("#EEEEEE"));

            // Adds the dot to the dots layout
            holder.dotsLayout.addView(holder.dots[i]);
        }
        // The only caller passes more than one poll, so this holds whenever it runs; position
        // picks the dot, e.g. position 2 of 4 polls highlights the third dot in the navbar colour.
        if (holder.dots.length > 0) {
            // Highlights the dot of the current poll
            holder.dots[position].setTextColor(LocalizationUtil.getEventInt("navbarColor"));
        }

    }

    /**
     * Load the participant profile image if available, and display the initials when not available
     */
    private void loadParticipantImage(final Participant participant, final RoundedImageView imageView, final TextView initialsView) {
        // load image if present, otherwise show the default with the initials matching the participant

        if (participant.getImageUrl() != null && participant.getImageUrl().trim().length() > 0) {

            // The image is shown straight away with the initials hidden; if loading fails the
            // callback swaps back to the initials.
            imageView.setVisibility(View.VISIBLE);
            initialsView.setVisibility(View.GONE);
            ImageUtil.ImageLoadCallback callback = new ImageUtil.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {

                    imageView.setVisibility(View.GONE);
                    initialsView.setVisibility(View.VISIBLE);

                    // The fallback builds initials from the participant's first and last name.
                    initialsView.setText(StringUtil.initials(participant.getFirstName(), participant.getLastName()));
                }
            };
            // ImageUtil loads the URL sized to the view's layout and reports failure through the
            // callback above.
            ImageUtil.showLayoutSizedWithCallback(participant.getImageUrl(), imageView, callback);
        } else {
            // A null or blank URL skips loading and shows the initials directly.
            imageView.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);

            initialsView.setText(StringUtil.initials(participant.getFirstName(), participant.getLastName()));
        }
    }

    @Override
    public void onBindViewHolder(PollViewHolder holder, int position) {


        // Every bind resets the visibility of each section it touches, since holders are recycled
        // between polls in different states.
        PollObject pm = polls.get(position);
        List<Participant> participantList = pm.getParticipants();

        holder.titleText.setText(pm.getPollName());
        PollState pollState = buildPollState(pm);

        // Hidden sections use INVISIBLE in "103" so the row keeps its height and GONE elsewhere to
        // collapse; the next block also makes "10" use INVISIBLE.
        int countdownVisibility = displayMode.equalsIgnoreCase("103") ? View.INVISIBLE : View.GONE;

        if(displayMode.equalsIgnoreCase("103") || displayMode.equalsIgnoreCase("10")) {

            // Dots only appear when there are at least two polls to page between.
            if (polls.size() > 1) {
                setupDots(holder, position);
            }
            countdownVisibility = View.INVISIBLE;
        }

        // Not-started rows show only the countdown and a greyed, inactive vote button.
        if (pollState.getStatus().equalsIgnoreCase("notStarted")) {
            holder.statusText.setVisibility(countdownVisibility);    //Sets the visibility for the status
            holder.timeText.setVisibility(View.VISIBLE); //Sets the visibility for the time(number of days left for this vote)
            holder.participantCountText.setVisibility(countdownVisibility);//Sets the visibility for the participant count
            holder.participantImagesLayout.setVisibility(countdownVisibility);//Sets the visibility for the Profile Photos
            holder.voteNowAndResultLayout.setVisibility(View.GONE);//Sets the visibility for the Vote Now and View Result Buttons
            holder.voteOrResultButton.setVisibility(View.VISIBLE);

            // mutate() gives this button its own drawable state so the grey fill does not change
            // other buttons sharing the same background resource.
            holder.voteOrResultButton.setText(LocalizationUtil.getStringFromDb(StringKeys.voteNowLabel));
            GradientDrawable shape = (GradientDrawable) holder.voteOrResultButton.getBackground().mutate();
            shape .setColor(ContextCompat.getColor(context, R.color.disable_button));
            shape.setStroke(1, ContextCompat.getColor(context, R.color.disable_button));

            // The row tag is what updateCountdown and countdownTask read to find the poll; the
            // button tag and listener are cleared so onClick ignores taps.
            holder.itemView.setTag(pm);
            holder.voteOrResultButton.setTag(null);
            holder.voteOrResultButton.setOnClickListener(null);

            holder.setPoll(pm);
            // true means count down to the opening time, not the closing time.
            holder.updateCountdown(holder, true);//We pass true to count to when we want the time for that poll to start not to end
            // The contains check stops a rebound holder from being tracked twice.
            if (!countdownHolders.contains(holder)) {
                countdownHolders.add(holder);
            }


        } else {
            // Open and closed rows show the status text and hide the countdown.
            holder.timeText.setVisibility(countdownVisibility);//Sets the visibility for the time(number of days left for this vote)
            holder.statusText.setVisibility(View.VISIBLE);//Sets the visibility for the status
            holder.statusText.setText(pollState.getStatusText());//Sets the text for the status

            // This displays the participant count
            if (Integer.parseInt(pm.getPollCount()) > 0) {
                // The check above requires getPollCount to be a decimal integer string;
                // Integer.parseInt throws NumberFormatException otherwise.
                holder.participantCountText.setVisibility(View.VISIBLE);
                holder.participantCountText.setText(pm.getPollCount() + " " + LocalizationUtil.getStringFromDb(StringKeys.peopleTookPollLabel));
            } else {
                holder.participantCountText.setVisibility(countdownVisibility);
            }

            //This display the profile Photos of those who participated
            if (pm.getDisplayParticipants().equalsIgnoreCase("1") && participantList.size() > 0) {
                // Avatars appear only when the poll allows showing participants ("1") and the list
                // has entries.
                int participantSize = participantList.size();
                holder.participantImagesLayout.setVisibility(View.VISIBLE);
                // Shows exactly as many of the five slots as there are participants and hides the
                // rest, filling slots in list order.
                switch (participantSize) {

                    case 1:
                        holder.personOneView.setVisibility(View.VISIBLE);
                        loadParticipantImage(participantList.get(0), holder.personOneImage, holder.personOneInitial);
                        holder.personTwoView.setVisibility(View.GONE);
                        holder.personThreeView.setVisibility(View.GONE);
                        holder.personFourView.setVisibility(View.GONE);
                        holder.personFiveView.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.personOneView.setVisibility(View.VISIBLE);
                        loadParticipantImage(participantList.get(0), holder.personOneImage, holder.personOneInitial);
                        loadParticipantImage(participantList.get(1), holder.personTwoImage, holder.personTwoInitial);

                        holder.personTwoView.setVisibility(View.VISIBLE);
                        holder.personThreeView.setVisibility(View.GONE);
                        holder.personFourView.setVisibility(View.GONE);
                        holder.personFiveView.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.personOneView.setVisibility(View.VISIBLE);
                        holder.personTwoView.setVisibility(View.VISIBLE);
                        holder.personThreeView.setVisibility(View.VISIBLE);
                        loadParticipantImage(participantList.get(0), holder.personOneImage, holder.personOneInitial);
                        loadParticipantImage(participantList.get(1), holder.personTwoImage, holder.personTwoInitial);
                        loadParticipantImage(participantList.get(2), holder.personThreeImage, holder.personThreeInitial);
                        holder.personFourView.setVisibility(View.GONE);
                        holder.personFiveView.setVisibility(View.GONE);
                        break;
                    case 4:
                        holder.personOneView.setVisibility(View.VISIBLE);
                        holder.personTwoView.setVisibility(View.VISIBLE);
                        holder.personThreeView.setVisibility(View.VISIBLE);
                        holder.personFourView.setVisibility(View.VISIBLE);

                        loadParticipantImage(participantList.get(0), holder.personOneImage, holder.personOneInitial);
                        loadParticipantImage(participantList.get(1), holder.personTwoImage, holder.personTwoInitial);
                        loadParticipantImage(participantList.get(2), holder.personThreeImage, holder.personThreeInitial);
                        loadParticipantImage(participantList.get(3), holder.personFourImage, holder.personFourInitial);

                        holder.personFiveView.setVisibility(View.GONE);
                        break;
                    case 5:
                        holder.personOneView.setVisibility(View.VISIBLE);
                        holder.personTwoView.setVisibility(View.VISIBLE);
                        holder.personThreeView.setVisibility(View.VISIBLE);
                        holder.personFourView.setVisibility(View.VISIBLE);
                        holder.personFiveView.setVisibility(View.VISIBLE);

                        loadParticipantImage(participantList.get(0), holder.personOneImage, holder.personOneInitial);
                        loadParticipantImage(participantList.get(1), holder.personTwoImage, holder.personTwoInitial);
                        loadParticipantImage(participantList.get(2), holder.personThreeImage, holder.personThreeInitial);
                        loadParticipantImage(participantList.get(3), holder.personFourImage, holder.personFourInitial);
                        loadParticipantImage(participantList.get(4), holder.personFiveImage, holder.personFiveInitial);
                        break;
                }
                // With six or more participants all five slots are shown with the first five
                // people.
                if(participantSize > 5) { //here, only the first 5 images are shown
                    holder.personOneView.setVisibility(View.VISIBLE);
                    holder.personTwoView.setVisibility(View.VISIBLE);
                    holder.personThreeView.setVisibility(View.VISIBLE);
                    holder.personFourView.setVisibility(View.VISIBLE);
                    holder.personFiveView.setVisibility(View.VISIBLE);

                    loadParticipantImage(participantList.get(0), holder.personOneImage, holder.personOneInitial);
                    loadParticipantImage(participantList.get(1), holder.personTwoImage, holder.personTwoInitial);
                    loadParticipantImage(participantList.get(2), holder.personThreeImage, holder.personThreeInitial);
                    loadParticipantImage(participantList.get(3), holder.personFourImage, holder.personFourInitial);
                    loadParticipantImage(participantList.get(4), holder.personFiveImage, holder.personFiveInitial);
                }

                /**
                 * If the poll count is more than 5 and the participant list holds 5 entries,
                 * show 3 dots at the right of the image at 5th place
                 **/
                if (Integer.parseInt(pm.getPollCount()) > 5 && participantSize == 5 ) {
                    // For example, pollCount "12" with five participants in the list shows the
                    // ellipsis after the fifth avatar.
                    holder.moreDotsText.setVisibility(View.VISIBLE);
                } else {
                    holder.moreDotsText.setVisibility(View.GONE);
                }
            } else {
                // Without avatars the layout follows the mode's hidden visibility.
                holder.participantImagesLayout.setVisibility(countdownVisibility);
            }

            // hidden suppresses both button areas, leaving only the status text.
            if(!pollState.hidden) {
                if (pollState.showActionButton) {

                    holder.voteOrResultButton.setVisibility(View.VISIBLE);
                    holder.voteOrResultButton.setText(pollState.getButtonText());
                    // The adapter handles the tap; the poll is attached through the tags set
                    // below.
                    holder.voteOrResultButton.setOnClickListener(this);
                    // mutate() keeps the restored button colour to this button and undoes the grey
                    // a recycled not-started row may have left.
                    GradientDrawable bgShape = (GradientDrawable) holder.voteOrResultButton.getBackground().mutate();
                    int bgColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
                    bgShape.setColor(bgColor);
                    bgShape.setStroke(0, bgColor);

                } else {
                    holder.voteOrResultButton.setVisibility(View.GONE);
                }

                if(pollState.showBothButtons) {
                    // The two-button layout lets a user who already voted either vote again or
                    // view results.
                    holder.voteNowAndResultLayout.setVisibility(View.VISIBLE);

                    holder.voteNowButton.setOnClickListener(this);
                    holder.viewResultButton.setOnClickListener(this);
                }
                else {
                    holder.voteNowAndResultLayout.setVisibility(View.GONE);
                }

            }else {
                holder.voteNowAndResultLayout.setVisibility(View.GONE);
                holder.voteOrResultButton.setVisibility(View.GONE);

            }


            // onClick reads these tags to know which poll a tap belongs to, whichever button
            // layout is visible.
            holder.voteOrResultButton.setTag(pm);
            holder.voteNowButton.setTag(pm);
            holder.viewResultButton.setTag(pm);

            // Applied last so it overrides the participant visibility chosen above.
            if(webMode) {
                // No participants in web mode
                holder.participantCountText.setVisibility(View.GONE);
                holder.participantImagesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Derives status, button label, status text and button visibility from the poll's schedule and
     * its active, showResults, allowMultipleSubmission and voteSubmitted flags.
     */
    private PollState buildPollState(PollObject pollMinusResult) {
        // first get the poll start and end date in milliseconds since 1/1/1970
        Date startDate = null;

        String scheduledFrom = pollMinusResult.getScheduledFrom();
        String scheduledTo = pollMinusResult.getScheduledTo();

        Date endDate = null;

        long startMillis = 0;
        long endtMillis = 0;
        boolean pollOpen = false;
        boolean pollClosed = false;

        // Status should be determined by dateTime
        DateFormat dateFormat = createDateFormat();

        // A zero or unreadable date on either side means no schedule. Then the active flag alone
        // decides: "0" means closed, anything else means open.
        if (scheduledFrom.equalsIgnoreCase("0000-00-00 00:00:00")
                || scheduledTo.equalsIgnoreCase("0000-00-00 00:00:00")
                || dateFormat.parse(scheduledFrom, new ParsePosition(0)) == null
                || dateFormat.parse(scheduledTo, new ParsePosition(0)) == null
                ) {
            if (pollMinusResult.getActive().equalsIgnoreCase("0")) {
                pollClosed = true;
            } else {
                pollOpen = true;
            }
        } else {
            // Both strings already parsed successfully in the condition above, so this second
            // parse yields the same dates.
            try {
                startDate = dateFormat.parse(scheduledFrom);
                endDate = dateFormat.parse(scheduledTo);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            startMillis = startDate.getTime();
            endtMillis = endDate.getTime();

            long currentTime = System.currentTimeMillis();

            long startCountdown = startMillis - currentTime;

            // An inactive flag of "0" closes the poll whatever the dates say.
            if (pollMinusResult.getActive().equalsIgnoreCase("0")) {
                pollClosed = true;

            } else if (startMillis == currentTime || (currentTime - startMillis > 0 && endtMillis - currentTime > 0)) {

                // With start 10:00 and end 11:00, now 10:30 is open, now 09:00 sets neither flag
                // and becomes notStarted, and now 11:30 is closed.
                pollOpen = true;
            } else if (currentTime - endtMillis > 0) {

                pollClosed = true;
            }

        }

        // Each flag counts as true only when its string equals "1".
        boolean showResult = pollMinusResult.getShowResults().equalsIgnoreCase("1");
        boolean allowMultipleSubmission = pollMinusResult.getAllowMultipleSubmission().equalsIgnoreCase("1");
        boolean pollVoteSubmitted = pollMinusResult.getVoteSubmitted().equalsIgnoreCase("1");

        PollState pollState = new PollState();

        // Open takes precedence over closed; with neither flag set the status is "notStarted",
        // which onBindViewHolder and countdownTask check for.
        pollState.setStatus(pollOpen ? "open" : pollClosed ? "close" : "notStarted");

        if (pollOpen) {
            // Single submission: a voter sees view results when results are shown, or nothing at
            // all when they are not; a non-voter always sees vote now.
            if (!allowMultipleSubmission) {
                if (showResult) {
                    if (pollVoteSubmitted) {
                        // Already voted with results visible: the single button switches to view
                        // results.
                        pollState.setShowActionButton(true);

                        pollState.setButtonText(LocalizationUtil.getStringFromDb(StringKeys.viewResultsLabel));
                        pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenAlreadyVotedLabel));

                    } else {

                        pollState.setShowActionButton(true);

                        pollState.setButtonText(LocalizationUtil.getStringFromDb(StringKeys.voteNowLabel));
                        pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenLabel));

                    }
                } else {
                    if (showResult) {

                    } else {
                        if (pollVoteSubmitted) {
                            // Already voted with results hidden: no button; the row shows only the
                            // already-voted status.
                            pollState.setShowActionButton(false);
                            pollState.setHidden(true);
                            pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenAlreadyVotedLabel));

                        } else {

                            pollState.setShowActionButton(true);
                            pollState.setButtonText(LocalizationUtil.getStringFromDb(StringKeys.voteNowLabel));
                            pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenLabel));

                        }
                    }
                }
            } else {
                //Allow multiple submission = YES
                if (showResult) {
                    // Multiple submissions with results visible: a voter gets the two-button
                    // layout (vote again and view results) instead of the single button.
                    if (pollVoteSubmitted) {
                        pollState.setShowActionButton(false);
                        pollState.setShowBothButtons(true);
                        pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenAlreadyVotedLabel));

                    } else {

                        pollState.setShowActionButton(true);

                        pollState.setButtonText(LocalizationUtil.getStringFromDb(StringKeys.voteNowLabel));
                        pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenLabel));

                    }
                } else {
                    if (showResult) {

                    } else {
                        // Multiple submissions without results: a button always shows, labelled
                        // vote again after voting and vote now before.
                        pollState.setShowActionButton(true);

                        if (pollVoteSubmitted) {
                            pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenAlreadyVotedLabel));

                            pollState.setButtonText(LocalizationUtil.getStringFromDb(StringKeys.voteAgainLabel));

                        } else {
                            pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollOpenLabel));

                            pollState.setButtonText(LocalizationUtil.getStringFromDb(StringKeys.voteNowLabel));

                        }
                    }
                }

            }
        } else if (pollClosed) {
            if (showResult) {
                // Closed with results visible: the button always offers results, and only the
                // status text reflects whether the user voted.
                pollState.setShowActionButton(true);

                pollState.setButtonText(LocalizationUtil.getStringFromDb(StringKeys.viewResultsLabel));

                if (pollVoteSubmitted) {
                    pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollClosedAlreadyVotedLabel));

                } else {
                    pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollClosedLabel));

                }

            } else {
                if (showResult) {

                } else {
                    // Closed without results: no buttons, just the closed status.
                    pollState.setShowActionButton(false);
                    pollState.setHidden(true);
                    if (pollVoteSubmitted) {
                        pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollClosedAlreadyVotedLabel));

                    } else {
                        pollState.setStatusText(LocalizationUtil.getStringFromDb(StringKeys.pollClosedLabel));

                    }
                }
            }
        }

        // A notStarted state keeps its defaults, false flags and null texts; onBindViewHolder's
        // not-started branch reads none of them.
        return pollState;
    }

    /**
     * Plain holder for buildPollState's decisions; fields not set keep their defaults of null and
     * false.
     */
    private class PollState {
        private String buttonText;
        private String statusText;
        private String status;
        private boolean showActionButton;
        /**
         * When set, onBindViewHolder hides both the single button and the two-button layout.
         */
        private boolean hidden;
        /**
         * Selects the vote-again plus view-results layout alongside or instead of the single
         * button.
         */
        private boolean showBothButtons;

        protected PollState() {

        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public String getButtonText() {

            return buttonText;
        }

        public void setShowActionButton(boolean showActionButton) {
            this.showActionButton = showActionButton;
        }


        public String getStatus() {
            return status;
        }


        public String getStatusText() {
            return statusText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public void setShowBothButtons(boolean showBothButtons) {
            this.showBothButtons = showBothButtons;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Brings the rows up to date at once instead of on the next timer tick: countdown rows show
     * the time left, and a row whose poll has started is redrawn live.
     */
    public void refreshPolls() {
        // Posts the task straight away instead of waiting for the next tick, and works in "103"
        // mode where no timer runs.
        handler.post(countdownTask);
    }

    public void setPolls(List<PollObject> pollObjects){
        // The old list object is emptied before the reference is replaced; the new list is held as
        // given, and notifyDataSetChanged rebinds every row from it.
        this.polls.clear();
        this.polls = pollObjects;
        notifyDataSetChanged();
    }
}
