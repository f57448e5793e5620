/*
 * Shows the questions of one voting poll with their results, one question at a time, and reloads
 * them on a repeating 30-second countdown. onCreateView reads the "pollid" and "poll" arguments
 * and binds the views. setupButtons then starts the first load through the activity's loader
 * manager under id 200004 and starts the timer. onLoadFinished stores the returned question list
 * and draws the current index with showOption, and the next/previous clicks move that index and
 * redraw. Each time the countdown ends it restarts itself and reloads quietly, so the shown
 * question survives refreshes.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.network.AsyncInputLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class PollAnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener{

    /**
     * Root of the inflated layout. Every findViewById lookup and the error snackbar go through it,
     * and onDestroyView clears it.
     */
    private View rootView11;

    private TextView questionNumberView;
    private TextView questionView;
    /**
     * Questions from the latest successful load. Each successful response replaces the whole list,
     * and paging reads from it.
     */
    private List<PollQuestion> options = new ArrayList<>();
    private Button nextButton;
    private Button previousButton;
    private RecyclerView optionsList;
    /**
     * Zero-based position of the question on screen. It is kept across reloads and only clamped
     * when a reload returns fewer questions.
     */
    private int index;
    /**
     * Size of the question list after the last non-empty load. It starts at 0, so the next button
     * redraws nothing before the first load.
     */
    private int total;
    private ProgressBar loadingBar;
    private RelativeLayout  answerLayout;
    private TextView votesView;
    private String pollId;
    /**
     * Holds the delayed reload posted when the countdown ends. onDestroyView drops its pending
     * callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Length in milliseconds for the next CountDownTimer. Only startCountdown sets it.
     */
    private long millisRemaining;
    private TextView timeCountView;
    private ProgressBar timerProgressBar;
    /**
     * The running timer. startCountdown cancels it before creating a new one, so only one ticks at
     * a time.
     */
    private CountDownTimer countDownTimer;
    /**
     * Seconds per refresh cycle. It is also used as the circular progress bar's maximum.
     */
    private int durationSeconds = 30;
    private RecyclerView colorOptionsList;
    private PieChartView pieChart;
    private TextView autoRefreshView;
    /**
     * Poll passed in the arguments. Only its chart type is read, in showOption.
     */
    private PollObject poll;

    /**
     * Must run after rootView11 is inflated and before setupButtons, which uses these views. The
     * not-available label is hidden and given localized text here, but no field keeps it.
     */
    private void bindViews(){
        questionView = rootView11.findViewById(R.id.tv_poll_question);
        questionNumberView = rootView11.findViewById(R.id.tv_question_number);
        nextButton = rootView11.findViewById(R.id.button_next);
        previousButton = rootView11.findViewById(R.id.button_previous);
        loadingBar = rootView11.findViewById(R.id.pb_loading);
        TextView unAvailableView = rootView11.findViewById(R.id.tv_polls_not_available);
        answerLayout = rootView11.findViewById(R.id.rel_poll_answer);
        optionsList = rootView11.findViewById(R.id.recycler_view_options);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        optionsList.setLayoutManager(manager);
        votesView = rootView11.findViewById(R.id.tv_poll_question_votes);
        timerProgressBar = rootView11.findViewById(R.id.progressbarCircle);
        timeCountView = rootView11.findViewById(R.id.tvTimeCount);
        unAvailableView.setVisibility(View.GONE);
        unAvailableView.setText(LocalizationUtil.getStringFromDb(StringKeys.noPollAvailableLabel));
        nextButton.setText(LocalizationUtil.getStringFromDb(StringKeys.nextAction));
        previousButton.setText(LocalizationUtil.getStringFromDb(StringKeys.resultsPrevLabel));
        colorOptionsList = rootView11.findViewById(R.id.recycler_view_option_with_color);
        LinearLayoutManager colorManager = new LinearLayoutManager(getActivity());
        colorOptionsList.setLayoutManager(colorManager);
        pieChart = rootView11.findViewById(R.id.pie_chart_view);
        autoRefreshView = rootView11.findViewById(R.id.tv_auto_refresh);

    }

    /**
     * Besides styling both buttons with the event's colours, this starts the first load with the
     * spinner showing and starts the refresh countdown. That is why bindViews must come first.
     */
    private void setupButtons(){
        loadPoll(pollId, true);
        ViewUtils.applyFont(questionView);
        ViewUtils.applyFont(questionNumberView);
        ViewUtils.applyFont(votesView);
        // The vote count is coloured with the event's button background colour, not a text colour.
        ViewUtils.setTextViewColor(R.id.tv_poll_question_votes, LocalizationUtil.getEventInt("buttonBackgroundColor"),rootView11);
        ViewUtils.setButtonTextColor(R.id.button_next,LocalizationUtil.getEventInt("textcolorButtons"),nextButton);
        tintDrawable(nextButton.getBackground(), LocalizationUtil.getEventInt("buttonBackgroundColor"));
        nextButton.setOnClickListener(this);
        ViewUtils.setButtonTextColor(R.id.button_previous,LocalizationUtil.getEventInt("textcolorButtons"),previousButton);
        tintDrawable(previousButton.getBackground(), LocalizationUtil.getEventInt("buttonBackgroundColor"));
        previousButton.setOnClickListener(this);
        startCountdown(durationSeconds);
        autoRefreshView.setText(LocalizationUtil.getStringFromDb(StringKeys.autoRefreshLabel));
    }

    /**
     * Ticks every 1000 ms counting down from millisRemaining. The field must be set first, which
     * startCountdown does.
     */
    private void startTimer() {
         countDownTimer =  new CountDownTimer(millisRemaining, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left drive both the bar and the mm:ss label. For example, 75000 ms
                // gives 75 s and "01:15", and 30000 ms gives "00:30".
                long secondsRemaining = millisUntilFinished / 1000;
                timerProgressBar.setProgress((int) secondsRemaining);
                timeCountView.setText(String.format("%02d", secondsRemaining / 60) + ":"
                        + String.format("%02d", secondsRemaining % 60));
            }

            // The countdown is restarted before the reload, so the refresh cycle continues
            // whatever the load returns. The reload is posted 100 ms later with showLoader false,
            // so the current question stays visible while it runs.
            public void onFinish() {
               startCountdown(durationSeconds);
                Runnable task = new Runnable() {
                    public void run() {
                        loadPoll(pollId,false);

                    }
                };
                handler.postDelayed(task, 100);
            }
        }.start();
    }

    /**
     * Takes in the total number of seconds and then
     * starts the countdown.
     *
     * @param secondsTotal Total seconds (Time in Seconds)
     */
    private void startCountdown(int secondsTotal) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Multiplied as int, then widened to long. For example, 30 gives 30000.
        millisRemaining = secondsTotal * 1000;
        // The maximum is in seconds, matching the second counts that onTick writes.
        timerProgressBar.setMax(secondsTotal);
        startTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer and the posted reload are stopped, and loader 200004 destroyed, before the
        // views are cleared. This keeps their callbacks from touching views that no longer exist.
        countDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        getActivity().getSupportLoaderManager().destroyLoader(200004);
        nextButton=null;
        previousButton=null;
        timerProgressBar=null;
        questionView = null;
        questionNumberView = null;
        loadingBar = null;
        votesView = null;
        timeCountView = null;
        timerProgressBar = null;
        optionsList = null;
        colorOptionsList = null;
        pieChart = null;
        autoRefreshView = null;
        answerLayout = null;
        rootView11 = null;
        loadingDialog = null;

    }

    @Override
    public void onClick(View v) {
        // Both buttons use the same pattern: move index, redraw, re-enable and re-tint the
        // opposite button, and grey and disable the current one at the edge. Because disabled
        // buttons are unclickable, index normally stays within 0..total-1.
        switch (v.getId()){
            case R.id.button_next:
                // Incremented before the bounds check. For example, with total 3 and index 1, it
                // becomes 2, that question is shown, and next is greyed because 2 == total-1.
                index++;
                if(index < total){
                    nextButton.setClickable(true);
                    showOption(options,index,total);
                    previousButton.setClickable(true);
                    tintDrawable(previousButton.getBackground(), LocalizationUtil.getEventInt("buttonBackgroundColor"));
                    if(index == total-1){
                        tintDrawable(nextButton.getBackground(),ContextCompat.getColor(getActivity(),R.color.grey));
                        nextButton.setClickable(false);
                    }
                }
                break;
            case R.id.button_previous:
                // Never goes below 0. Reaching 0 greys and disables previous.
                if(index > 0){
                    index--;
                }
                if(index >= 0){
                    previousButton.setClickable(true);
                    showOption(options, index, total);
                    nextButton.setClickable(true);
                    tintDrawable(nextButton.getBackground(), LocalizationUtil.getEventInt("buttonBackgroundColor"));
                    if(index == 0){
                        tintDrawable(previousButton.getBackground(),ContextCompat.getColor(getActivity(),R.color.grey));
                        previousButton.setClickable(false);
                    }
                }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trackEvent(this, Tracker.buildEvent("105", "detail", pollId));
    }

    /**
     * Sends the event id, poll id and resolved language as request parameters, with caching turned
     * on. The request is wrapped in an AsyncInputOperations for loader id 200004 and handed over
     * in a bundle under "votingRequestObject", the key onCreateLoader reads. With showLoader true,
     * the answers are hidden and the spinner is shown until onLoadFinished reverses that.
     */
    private void loadPoll(String votingPollId,boolean showLoader){
        if(showLoader) {
            answerLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);

        }
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new ParcelableNameValuePair("votingpollid",votingPollId));
        params.add(new ParcelableNameValuePair("lang", EmailSettings.resolveLanguage(getActivity(), EventManager.getInstance().getEventId())));
        VotingRequestObject requestObject = new VotingRequestObject(params, true);
        AsyncInputOperations myAsyncInputOperations = new AsyncInputOperations(200004, requestObject);
        myAsyncInputOperations.setLabel("Select * from votingpollquestions where votingpollid = "+ votingPollId);
        Bundle bundle = new Bundle();
        bundle.putParcelable("votingRequestObject", myAsyncInputOperations);

        // An existing loader is restarted with the new bundle so the fresh request is used.
        // Otherwise it is created. forceLoad starts the load at once in both cases.
        if (getActivity().getSupportLoaderManager().getLoader(200004) != null) {
            Loader loader = getActivity().getSupportLoaderManager().restartLoader(200004, bundle, this); // Force a new load
            loader.forceLoad();
        } else {
            Loader loader =  getActivity().getSupportLoaderManager().initLoader(200004, bundle, this);
            loader.forceLoad();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        rootView11 = inflater.inflate(R.layout.fragment_poll_answer, container, false);
        // Requires arguments containing "pollid" and a parcelable "poll".
        pollId = getArguments().getString("pollid");
        poll = getArguments().getParcelable("poll");
        bindViews();
        setupButtons();
        return rootView11;
    }

    /**
     * SRC_ATOP paints the colour over the drawable's opaque pixels and keeps its shape. The
     * buttons are greyed and restored this way.
     */
    private void tintDrawable(Drawable drawable,int color){
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * The header is 1-based. For example, index 0 with total 4 shows "1 <of> 4". Both adapters are
     * rebuilt from the selected question's options on every call.
     */
    private void showOption(List<PollQuestion> options,int index,int total){
        questionNumberView.setText((index+1) + " " +LocalizationUtil.getStringFromDb(StringKeys.ofLabel) + " " + total);
        List<Option> optionList = new ArrayList<>();
        optionList = options.get(index).getOptions();
        questionView.setText(options.get(index).getQuestionText());
        votesView.setText(options.get(index).getTotalVotes() + " " + LocalizationUtil.getStringFromDb(StringKeys.votesLabel));
        OptionsAdapter adapter = new OptionsAdapter(optionList,getActivity(),getActivity());
        OptionColorAdapter colorAdapter = new OptionColorAdapter(optionList,getActivity());
        // A chart type of "pie", in any case, shows the pie and its colour legend and hides the
        // plain list. Any other type does the reverse.
        if (poll.getChartType().equalsIgnoreCase("pie")) {
                pieChart.setVisibility(View.VISIBLE);
                pieChart.setContentDescription("Pie Chart");
                colorOptionsList.setVisibility(View.VISIBLE);
                optionsList.setVisibility(View.GONE);
                colorOptionsList.setAdapter(colorAdapter);
                colorOptionsList.setNestedScrollingEnabled(false);
                List<PieSlice> pieSlices = new ArrayList<>();
                // Each percentage has "%" removed. It is parsed as a float if it has a decimal
                // point, otherwise as an int that is copied into the float. For example, "12.5%"
                // gives 12.5 and "40%" gives 40.0. Only values above zero become slices, so a 0%
                // option is still listed in the legend but draws no slice.
                for(Option option : optionList){
                    int percentage = 0;
                    Float percentageFloatValue = 0f;
                    String percentRawValue = option.getPercentage().replace("%","");
                    if(percentRawValue.contains(".")){
                        percentageFloatValue = Float.parseFloat(percentRawValue);
                    }else{
                         percentage = Integer.parseInt(percentRawValue);
                    }

                    if(percentageFloatValue ==0f && percentage > 0)
                    {
                        percentageFloatValue = percentage * 1f;
                    }
                    if(percentageFloatValue > 0) {
                        // The option's colour string is parsed the same way as in the legend, so
                        // each slice matches its legend dot.
                        PieSlice slice = new PieSlice(percentageFloatValue, Color.parseColor(option.getColor()));
                        pieSlices.add(slice);
                    }
                }
                pieChart.setData(pieSlices);
                pieChart.animate(true);
        } else {
                pieChart.setVisibility(View.GONE);
                colorOptionsList.setVisibility(View.GONE);
                optionsList.setVisibility(View.VISIBLE);
                optionsList.setAdapter(adapter);
                optionsList.setNestedScrollingEnabled(false);
        }
    }
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations myAsyncInputOperations = null;
        if(args != null){
            myAsyncInputOperations = args.getParcelable("votingRequestObject");
        }
        return new AsyncInputLoader<>(getActivity(), new VotingLoader(this), myAsyncInputOperations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The spinner is hidden and the answers shown before any checks, so error paths also leave
        // the spinner off.
        if(loader.getId() == 200004){
            loadingBar.setVisibility(View.GONE);
            answerLayout.setVisibility(View.VISIBLE);
            if(data != null) {
                VotingResponseObject responseObject = (VotingResponseObject) data;
                // A missing status or any message counts as failure. A snackbar is shown and the
                // previously loaded questions stay on screen.
                if(responseObject.getStatus() == null || responseObject.getMessage() != null){
                    Snackbar.make(rootView11, LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage), Snackbar.LENGTH_LONG).show();
                    return;
                }
                String status = responseObject.getStatus();
                // Only the statuses "200" and "dbsuccess", in any case, are accepted. Other
                // statuses change nothing.
                if(status.equalsIgnoreCase("200") || status.equalsIgnoreCase("dbsuccess") ){
                    options = (List<PollQuestion>) responseObject.getData();
                    if(options.size() >0){
                        total = options.size();
                        // Keeps index inside a shorter list after a refresh. For example, index 4
                        // with 3 questions becomes 2.
                        if(index >= total){
                            index = total - 1;
                        }
                        showOption(options, index, total);
                        // Only previous is re-evaluated here. The next button keeps whatever state
                        // the clicks left it in.
                        if(index ==0 ){
                            tintDrawable(previousButton.getBackground(),ContextCompat.getColor(getActivity(),R.color.grey));
                            previousButton.setClickable(false);
                        }
                    }
                    // A single question hides both navigation buttons. Nothing here shows them
                    // again if a later load returns more questions.
                    if(options.size() == 1){
                        nextButton.setVisibility(View.GONE);
                        previousButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
    /**
     * Legend rows, each a coloured dot plus the option's text or image. It keeps a reference to
     * the list it is given.
     */
    private class OptionColorAdapter extends RecyclerView.Adapter<OptionColorAdapter.OptionViewHolder>{
        private List<Option> options = new ArrayList<>();

        public OptionColorAdapter(List<Option> options, Context context) {
            this.options = options;
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position ) {
            Option option = options.get(position);
            // The cast requires the background set in the holder constructor to be a
            // GradientDrawable. mutate lets this row's colour change without altering other views
            // that share the drawable.
            GradientDrawable bgDrawable = (GradientDrawable) holder.colorView.getBackground().mutate();
            String color = option.getColor();
            bgDrawable.setColor(Color.parseColor(color));
            bgDrawable.setStroke(2, Color.parseColor(color));
            // The type "text", in any case, shows the text. Any other type shows the image, which
            // is loaded only when its URL is not blank.
            if(option.getType().equalsIgnoreCase("text")){
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(option.getText());
            }else{
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setContentDescription("general_label_image");
                holder.textView.setVisibility(View.GONE);
                if(!StringUtil.isNullOrBlank(option.getImageUrl())) {
                    ImageUtil.showFill(option.getImageUrl(), holder.imageView);
                }
            }
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_option_with_color, parent,false);
            return new OptionViewHolder(view);
        }

        class OptionViewHolder extends RecyclerView.ViewHolder{
            private View colorView;
            private TextView textView;
            private ImageView imageView;
            public OptionViewHolder(View itemView) {
                super(itemView);
                colorView = itemView.findViewById(R.id.image_view_option_color);
                // Set here so onBindViewHolder can rely on the circle background when it casts and
                // recolours it.
                colorView.setBackgroundResource(R.drawable.circle_option_color);
                textView = itemView.findViewById(R.id.text_view_option);
                imageView = itemView.findViewById(R.id.image_view_option);
            }
        }

    }

}
