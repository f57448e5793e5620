/*
 * Shows a list of question records in a RecyclerView and lets a signed-in user vote on them,
 * moderate them or delete them. It also asks the listener for the next page as the user scrolls.
 * Work is split in two. The holder constructor fixes per-role visibility, accessibility labels,
 * tints, fonts and starting alphas once for each inflated row. onBindViewHolder then applies each
 * record's status, vote and answered state. Taps reach the single onClick through a QuestionItem
 * tag that holds the record and its bind-time position. Role and moderation mode live in static
 * fields shared by every instance, and list replacement goes through setQuestions, which posts the
 * refresh to run later.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for the ask-a-question list. Each row carries attendee, speaker and moderator controls,
 * and only the group for the current role is shown. Every click updates the DataRecord in place
 * first, rebinds the row, and then hands the record to the listener callback for that action. The
 * icon alpha (fullAlpha or dimAlpha) is both how state is shown and how some click handlers read
 * the current state back.
 */
public class AskQuestionAdapter extends RecyclerView.Adapter<AskQuestionAdapter.QuestionViewHolder> implements View.OnClickListener, QuestionListView {
    /**
     * Static, so every adapter instance shares it and the most recent constructor call wins. It
     * must match a QuestionRole constant name exactly, because the holder constructor passes it to
     * QuestionRole.valueOf, which is case-sensitive and throws IllegalArgumentException for any
     * other text. The other checks in this class compare it case-insensitively.
     */
    private static String registrantRole = AskQuestionStrings.attendeeRole;
    /**
     * Static moderation mode, read by onBindViewHolder and by the holder constructor. The
     * constructor overwrites it only when settings contain "moderation". A later adapter built
     * without that key therefore keeps the mode left by the previous one.
     */
    private static String moderation = "";
    private AskQuestionListener listener;
    /**
     * Backing list. The constructor and setQuestions store the caller's reference, not a copy.
     * Removals made here, by a confirmed delete or by page trimming, therefore also change the
     * caller's list.
     */
    private List<DataRecord> questions = new ArrayList<DataRecord>();
    private FragmentActivity activity;
    /**
     * Assigned in onAttachedToRecyclerView. The offline Snackbars and the scroll in setQuestions
     * use it, so those paths need the adapter to be attached first.
     */
    private RecyclerView recyclerView;
    private Context context;
    /**
     * While true, rows show the delete icon, onClick ignores every action except delete, and
     * openQuestionDetail returns without navigating.
     */
    private boolean editMode;
    /**
     * These boxed alphas mark state as well as drawing it. onClick compares a view's getAlpha()
     * with fullAlpha to tell whether approve, deny, send-to-speaker or send-to-screen is already
     * active. Changing either value therefore changes click behaviour, not just appearance.
     */
    private Float fullAlpha = 1.0f;
    private Float dimAlpha = 0.5f;
    private DataRecord settings;
    /**
     * Parses question_timestampcreated. The English locale keeps parsing independent of the device
     * language, and the GMT zone is set in the constructor.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * Index of the first item of the page to request next. It is set to the last bound position
     * plus one.
     */
    private int nextPage = 0;
    /**
     * Replaced by the constructor argument. It sets both how far ahead of the bound row the list
     * is trimmed and the minimum list size before a next-page request is sent.
     */
    private int pageSize = 10;
    /**
     * Starts at -1 and is set when a next page is requested. It is volatile because it is read
     * later, inside the Runnable posted by setQuestions, to choose where to scroll.
     */
    private volatile int scrollTarget = -1;
    /**
     * Both vote switches default to enabled. When settings carry the key, they are true only for
     * "1" (any case); for example "0" disables. Disabled votes hide their rows in the holder
     * constructor and make the matching clicks do nothing.
     */
    private boolean allowLike = true;
    private boolean allowDislike = true;

    /**
     * Copies role, moderation mode and vote switches into fields before any holder exists, since
     * the holder constructor reads them. A null questions list leaves the empty ArrayList in
     * place, and null settings keep every default. The activity doubles as the Context for dialogs
     * and connectivity checks.
     */
    public AskQuestionAdapter(List<DataRecord> questions, FragmentActivity activity, AskQuestionListener listener, String role, DataRecord settings, int pageSize) {
        if (questions != null) {
            this.questions = questions;
        }
        this.listener = listener;
        this.context = activity;
        registrantRole = role;
        this.settings = settings;
        this.activity = activity;
        // The pattern has a literal space between date and time. With the GMT zone, stored
        // timestamps are read as UTC before TimeFormatter.formatDaysAgo turns the millisecond
        // value into a relative label.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.pageSize = pageSize;

        if (settings != null) {
            if (settings.hasValue("moderation")) {
                moderation = settings.getText("moderation");
            }

            if (settings.hasValue("allowlike")) {
                // Any present value other than "1" turns likes off, and the same rule applies to
                // dislikes below.
                allowLike = settings.getText("allowlike").equalsIgnoreCase("1");
            }

            if (settings.hasValue("allowdislike")) {
                allowDislike = settings.getText("allowdislike").equalsIgnoreCase("1");
            }
        }
    }

    /**
     * Runs when a signed-out user taps a control. It only calls the listener's onLoaded, and the
     * tapped action is discarded rather than queued.
     */
    private void promptLogin() {
        listener.onLoaded();
    }

    /**
     * Central click handler for every tagged control. Each action updates the tapped record first,
     * calls notifyItemChanged (notifyDataSetChanged for send-to-screen) so the row's alphas match
     * the new state, and then passes the record to a listener callback chosen per action and per
     * direction of the toggle.
     */
    @Override
    public void onClick(View v) {
        // The login check comes before the tag is read, so a signed-out tap changes no record.
        if (!SessionStore.isLoggedIn()) {
            promptLogin();
            return;
        }

        // The tag was placed in onBindViewHolder. Position is the one captured at that bind, and
        // it is what notifyItemChanged and the delete dialog use.
        QuestionItem item = ((QuestionItem) v.getTag());
        DataRecord question = item.getQuestion();
        int position = item.getPosition();
        // Read once before any change. Most branches call equalsIgnoreCase on it, so the record
        // needs a non-null question_isanswered. The send-to-screen branch writes this snapshot
        // back unchanged.
        String isAnswered = question.getText("question_isanswered");
        // Delete is handled ahead of the editMode check because the delete icon is visible only in
        // edit mode. When offline it shows a Snackbar anchored to the attached RecyclerView
        // instead of the dialog.
        if (v.getId() == R.id.iv_delete_question) {
            if (DeviceUtils.isOnline(context)) {
                showDeleteDialog(position, question);
            } else {
                Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
            }
        } else {

            // In edit mode every action other than delete is ignored, including opening details.
            if (editMode)
                return;

            // Several ids per case cover both the icons and the moderator rows. Moderator rows
            // reach this switch as RelativeLayouts, because onBindViewHolder registers the
            // listener on the rows rather than on their icons.
            switch (v.getId()) {
                // Like. When offline a Snackbar is shown, and when likes are disabled nothing
                // happens. An answered question opens its details instead of changing votes. The
                // current vote lives in like_dislike, where Java null and the string "null" both
                // mean no vote.
                case R.id.iv_like_question_attendee:
                case R.id.iv_like_question_speaker:
                case R.id.iv_like_question_moderator:
                case R.id.rel_like_question_moderator:
                    if (DeviceUtils.isOnline(context)) {
                        if (allowLike) {
                            if (isAnswered.equalsIgnoreCase("0")) {
                                if (allowLike) {
                                    String likeDislike = question.getText("like_dislike");

                                    // No previous vote: like_count goes up by one, the state
                                    // becomes "like", the row rebinds and onUpdate is called.
                                    // Integer.parseInt throws NumberFormatException if like_count
                                    // is missing or not an integer.
                                    if (likeDislike == null) {
                                        int likeCount = Integer.parseInt(question.getText("like_count"));
                                        likeCount = likeCount +1;
                                        question.values.put("like_dislike", "like");
                                        question.values.put("like_count", likeCount + "");
                                        notifyItemChanged(position);
                                        listener.onUpdate(question);
                                        Analytics.EventTracker.logEvent("addlikequestion", "question", question.getText("id"));
                                    } else if (likeDislike.equalsIgnoreCase("dislike")) {
                                        // Switching from a dislike. Example: like_count "5" and
                                        // dislike_count "2" become "6" and "1", with state "like".
                                        // The dislike count is clamped at 0, and the change is
                                        // reported through onUpdate, the same as a fresh like.
                                        int likeCount = Integer.parseInt(question.getText("like_count"));
                                        likeCount = likeCount +1;
                                        question.values.put("like_dislike", "like");
                                        question.values.put("like_count", likeCount + "");
                                        if (likeDislike.equalsIgnoreCase("dislike")) {
                                            int dislikeCount = Integer.parseInt(question.getText("dislike_count"));
                                            dislikeCount = dislikeCount - 1;
                                            if (dislikeCount < 0) {
                                                dislikeCount = 0;
                                            }
                                            question.values.put("dislike_count", dislikeCount + "");
                                        }
                                        notifyItemChanged(position);
                                        listener.onUpdate(question);
                                        Analytics.EventTracker.logEvent("addlikequestion", "question", question.getText("id"));
                                    } else if (likeDislike.equalsIgnoreCase("like")) {
                                        // Tapping like again removes the vote. The variable named
                                        // dislikeCount holds the like count here, so like_count
                                        // "6" becomes "5", clamped at 0. like_dislike is stored as
                                        // Java null, and the listener gets onStart instead of
                                        // onUpdate.
                                        int dislikeCount = Integer.parseInt(question.getText("like_count"));
                                        dislikeCount = dislikeCount - 1;
                                        if (dislikeCount < 0) {
                                            dislikeCount = 0;
                                        }
                                        question.values.put("like_dislike", null);
                                        question.values.put("like_count", dislikeCount + "");
                                        notifyItemChanged(position);
                                        listener.onStart(question);
                                        Analytics.EventTracker.logEvent("removelikequestion", "question", question.getText("id"));
                                    } else if (likeDislike.equalsIgnoreCase("null")){
                                        // The stored string "null" counts as no vote, so this
                                        // gives the same result as the first branch: plus one
                                        // like, state "like", onUpdate.
                                        int likeCount = Integer.parseInt(question.getText("like_count"));
                                        likeCount = likeCount +1;
                                        question.values.put("like_dislike", "like");
                                        question.values.put("like_count", likeCount + "");
                                        notifyItemChanged(position);
                                        listener.onUpdate(question);
                                        Analytics.EventTracker.logEvent("addlikequestion", "question", question.getText("id"));

                                    }
                                }
                            } else {
                                // Answered questions take no votes. The tap opens the detail
                                // screen instead.
                                openQuestionDetail(question);
                            }

                        }

                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                // Dislike mirrors like with the two counts swapped. A new or switched dislike
                // reports onComplete, and withdrawing one reports onFinishData. The offline,
                // disabled and answered checks behave as for like.
                case R.id.iv_dislike_question_attendee:
                case R.id.iv_dislike_question_speaker:
                case R.id.iv_dislike_question_moderator:
                case R.id.rel_dislike_question_moderator:
                    if (DeviceUtils.isOnline(context)) {
                        if (allowDislike) {
                            if (isAnswered.equalsIgnoreCase("0")) {
                                if (allowDislike) {
                                    String likeDislike = question.getText("like_dislike");

                                    if (likeDislike == null) {
                                        int dislikeCount = Integer.parseInt(question.getText("dislike_count"));
                                        dislikeCount = dislikeCount + 1;
                                        question.values.put("like_dislike", "dislike");
                                        question.values.put("dislike_count", dislikeCount + "");
                                        notifyItemChanged(position);
                                        listener.onComplete(question);
                                        Analytics.EventTracker.logEvent("adddislikequestion", "question", question.getText("id"));
                                    } else if (likeDislike.equalsIgnoreCase("like")) {
                                        // Switching from a like. Example: like_count "6" and
                                        // dislike_count "1" become "5" and "2", with state
                                        // "dislike". The like count is clamped at 0.
                                        int dislikeCount = Integer.parseInt(question.getText("dislike_count"));
                                        dislikeCount = dislikeCount + 1;
                                        question.values.put("like_dislike", "dislike");
                                        question.values.put("dislike_count", dislikeCount + "");
                                        if (likeDislike.equalsIgnoreCase("like")) {
                                            int likeCount = Integer.parseInt(question.getText("like_count"));
                                            likeCount = likeCount - 1;
                                            if (likeCount < 0) {
                                                likeCount = 0;
                                            }
                                            question.values.put("like_count", likeCount + "");
                                        }
                                        notifyItemChanged(position);
                                        listener.onComplete(question);
                                        Analytics.EventTracker.logEvent("adddislikequestion", "question", question.getText("id"));
                                    } else if (likeDislike.equalsIgnoreCase("dislike")) {
                                        // Withdrawing a dislike. dislike_count drops by one,
                                        // floored at 0, and like_dislike becomes Java null.
                                        int dislikeCount = Integer.parseInt(question.getText("dislike_count"));
                                        dislikeCount = dislikeCount - 1;
                                        if (dislikeCount < 0) {
                                            dislikeCount = 0;
                                        }
                                        question.values.put("like_dislike", null);
                                        question.values.put("dislike_count", dislikeCount + "");
                                        notifyItemChanged(position);
                                        listener.onFinishData(question);
                                        Analytics.EventTracker.logEvent("removedislikequestion", "question", question.getText("id"));
                                    } else if (likeDislike.equalsIgnoreCase("null")){
                                        int dislikeCount = Integer.parseInt(question.getText("dislike_count"));
                                        dislikeCount = dislikeCount +1;
                                        question.values.put("like_dislike", "dislike");
                                        question.values.put("dislike_count", dislikeCount + "");
                                        notifyItemChanged(position);
                                        listener.onComplete(question);
                                        Analytics.EventTracker.logEvent("adddislikequestion", "question", question.getText("id"));

                                    }
                                }
                            } else {
                                openQuestionDetail(question);
                            }

                        }

                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                // Marking as answered toggles on question_isanswered, not on icon alpha. "0"
                // becomes "1" and calls onLoad. Any other value, "1" included, becomes "0" and
                // calls onAttach. This action still works on answered questions, which lets a
                // moderator or speaker reopen one.
                case R.id.iv_mark_as_answered_question_moderator:
                case R.id.iv_question_mark_as_answered_speaker:
                case R.id.rel_mark_as_question_moderator:
                    if (DeviceUtils.isOnline(context)) {
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (isAnswered.equalsIgnoreCase("0")) {
                                question.values.put("question_isanswered", "1");
                                notifyItemChanged(position);
                                listener.onLoad(question);
                            }

                        } else {
                            question.values.put("question_isanswered", "0");
                            notifyItemChanged(position);
                            listener.onAttach(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                    }

                    break;

                // Approve, deny and send-to-speaker take their current state from icon alpha set
                // during binding. They act only on unanswered questions; on answered ones the tap
                // opens details.
                case R.id.iv_approve_question_moderator:
                case R.id.rel_approve_question_moderator:
                    if (DeviceUtils.isOnline(context)) {
                        // A tap on a moderator row is redirected to the row's first child.
                        // getAlpha is then read from that child rather than from the row, whose
                        // own alpha binding never changes.
                        if (v instanceof RelativeLayout) {
                            v = ((RelativeLayout) v).getChildAt(0);
                        }
                        if (isAnswered.equalsIgnoreCase("0")) {
                            // Only a dimmed icon acts: status becomes "approved" and onResult
                            // fires. When the bound status is approved or senttospeaker, the
                            // approve icon is at full alpha and the tap does nothing.
                            if (v.getAlpha() != fullAlpha) {
                                question.values.put("question_questionstatus", "approved");
                                notifyItemChanged(position);
                                listener.onResult(question);
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                    }

                    break;

                // Deny follows the same alpha rule. A dimmed icon sets "denied" and calls onRetry,
                // while a full-alpha icon (status denied) ignores the tap.
                case R.id.iv_deny_question_moderator:
                case R.id.rel_deny_question_moderator:
                    if (DeviceUtils.isOnline(context)) {
                        if (v instanceof RelativeLayout) {
                            v = ((RelativeLayout) v).getChildAt(0);
                        }

                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (v.getAlpha() != fullAlpha) {
                                question.values.put("question_questionstatus", "denied");
                                notifyItemChanged(position);
                                listener.onRetry(question);
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                    }

                    break;

                // Send to speaker is a two-way toggle on the icon alpha. A dimmed icon sets
                // "senttospeaker" and calls onSubmit. A full icon returns the status to
                // pendingStatus and calls onDismiss.
                case R.id.iv_send_to_speaker_question_moderator:
                case R.id.rel_send_to_speaker_question_moderator:
                    if (DeviceUtils.isOnline(context)) {
                        if (v instanceof RelativeLayout) {
                            v = ((RelativeLayout) v).getChildAt(0);
                        }

                        if (isAnswered.equalsIgnoreCase("0")) {
                            // Example: an approved question binds sendToSpeakerIcon dim, so a tap
                            // sends it to the speaker. After the rebind under senttospeaker the
                            // icon is full, so a second tap puts it back to pending.
                            if (v.getAlpha() != fullAlpha) {
                                question.values.put("question_questionstatus", "senttospeaker");
                                notifyItemChanged(position);
                                listener.onSubmit(question);
                            } else {
                                question.values.put("question_questionstatus", AskQuestionStrings.pendingStatus);
                                notifyItemChanged(position);
                                listener.onDismiss(question);
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                // Send to screen toggles question_showonexternalscreen by icon alpha: a dimmed
                // icon sets "1" and calls onError, a full icon sets "0" and calls onPreview. It
                // does not check the answered flag. It also refreshes every row with
                // notifyDataSetChanged rather than just this one.
                case R.id.iv_send_to_screen_question_moderator:
                case R.id.rel_send_to_screen_question_moderator:
                    if (DeviceUtils.isOnline(context)) {
                        if (v instanceof RelativeLayout) {
                            v = ((RelativeLayout) v).getChildAt(0);
                        }
                        if (v.getAlpha() != fullAlpha) {
                            question.values.put("question_showonexternalscreen", "1");
                            question.values.put("question_isanswered", isAnswered);
                            notifyDataSetChanged();
                            listener.onError(question);

                        } else {
                            question.values.put("question_showonexternalscreen", "0");
                            question.values.put("question_isanswered", isAnswered);
                            notifyDataSetChanged();
                            listener.onPreview(question);

                        }
                    } else {
                        Snackbar.make(recyclerView, LocalizationUtil.getStringFromDb(LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet)), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                // The header area opens the detail screen for its tagged question. Edit mode has
                // already returned before this switch.
                case R.id.relative_layout_question_top:
                    openQuestionDetail(((QuestionItem) v.getTag()).getQuestion());
                    break;
            }

        }
    }

    /**
     * Counts the current list reference, which setQuestions swaps and which delete and page
     * trimming shrink.
     */
    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Keeps the host RecyclerView, which the Snackbars and setQuestions' scroll need. This is the
     * only place it is assigned.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Every row inflates the same layout whatever the view type. Role-specific groups are switched
     * on and off in the holder constructor, not here.
     */
    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.question_list_attendee_item, viewGroup, false);
        return new QuestionViewHolder(v);
    }

    /**
     * Binds one record into a recycled holder. Every alpha and visibility that onClick later reads
     * is reset here from the record, so the order of these blocks matters: later blocks override
     * earlier ones. Binding also trims the list and can trigger a next-page request.
     */
    @Override
    public void onBindViewHolder(final QuestionViewHolder holder, final int position) {

        // One QuestionItem carries the record and this bind's position. Every clickable view gets
        // the same tag, so onClick finds the record whichever control was tapped.
        final DataRecord question = questions.get(position);
        final QuestionItem item = new QuestionItem(question, holder, position);

        holder.likeAttendeeIcon.setTag(item);
        holder.dislikeAttendeeIcon.setTag(item);
        holder.likeSpeakerIcon.setTag(item);
        holder.dislikeSpeakerIcon.setTag(item);
        holder.likeModeratorIcon.setTag(item);
        holder.dislikeModeratorIcon.setTag(item);
        holder.likeModeratorRow.setTag(item);
        holder.dislikeModeratorRow.setTag(item);
        holder.markAnsweredSpeakerIcon.setTag(item);
        holder.approveIcon.setTag(item);
        holder.approveRow.setTag(item);
        holder.denyIcon.setTag(item);
        holder.denyRow.setTag(item);
        holder.sendToSpeakerIcon.setTag(item);
        holder.sendToSpeakerRow.setTag(item);
        holder.sendToScreenRow.setTag(item);
        holder.sendToScreenIcon.setTag(item);
        holder.markAnsweredRow.setTag(item);
        holder.markAnsweredIcon.setTag(item);
        holder.deleteIcon.setTag(item);

        // Attendee and speaker controls listen on their icons, but moderator controls listen on
        // their rows. The moderator icons are tagged but have no listener, and onClick unwraps a
        // tapped row to its first child.
        holder.likeAttendeeIcon.setOnClickListener(this);
        holder.dislikeAttendeeIcon.setOnClickListener(this);
        holder.likeSpeakerIcon.setOnClickListener(this);
        holder.dislikeSpeakerIcon.setOnClickListener(this);
        holder.markAnsweredSpeakerIcon.setOnClickListener(this);
        holder.likeModeratorRow.setOnClickListener(this);
        holder.dislikeModeratorRow.setOnClickListener(this);
        holder.approveRow.setOnClickListener(this);
        holder.denyRow.setOnClickListener(this);
        holder.sendToSpeakerRow.setOnClickListener(this);
        holder.sendToScreenRow.setOnClickListener(this);
        holder.markAnsweredRow.setOnClickListener(this);
        holder.deleteIcon.setOnClickListener(this);
        holder.deleteIcon.setContentDescription("general_action_delete");

        // A relative time is shown only when a creation timestamp exists. On a ParseException the
        // stack trace is printed and timeText is left unchanged.
        if (question.hasValue("question_timestampcreated")) {
            String date = question.getText("question_timestampcreated");
            try {
                Date d = dateFormat.parse(date);

                String result = TimeFormatter.formatDaysAgo(activity, d.getTime());

                holder.timeText.setText(result);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Looks up the asker in the local "registrant" table by question_registrantid. An empty
        // values map on the result is treated as no stored registrant.
        DataRecord registrant = DatabaseHelper.getFirstRow("registrant", "id", question.getText("question_registrantid"));
        // Anonymity takes priority: even when a registrant row exists, only the anonymous image
        // and the localized anonymous label are shown. question_anonymous must be non-null because
        // equalsIgnoreCase is called on it.
        boolean anonymous = question.getText("question_anonymous").equalsIgnoreCase("1");
        String askedbyname = question.getText("question_askedbyname");
        String askedbycompany = question.getText("question_askedbycompany");

        if (anonymous) {
            holder.profileImage.setVisibility(View.GONE);
            holder.anonymousImage.setVisibility(View.VISIBLE);
            holder.initialText.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.GONE);
            holder.companyText.setVisibility(View.GONE);
            holder.anonymousNameText.setVisibility(View.VISIBLE);
            holder.anonymousNameText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnonymous));
        } else if (registrant.values.size() == 0) {
            // No stored registrant: the anonymous image is shown, and the question's own
            // askedbyname and askedbycompany fill the text. companyText is written only when
            // askedbycompany is non-null. Without askedbyname the anonymous label is shown
            // instead.
            holder.profileImage.setVisibility(View.GONE);
            holder.anonymousImage.setVisibility(View.VISIBLE);
            holder.initialText.setVisibility(View.GONE);

            if (askedbyname != null) {


                holder.nameText.setText(askedbyname);
                if (askedbycompany != null) {
                    holder.companyText.setText(askedbycompany);
                }
                holder.nameText.setVisibility(View.VISIBLE);
                holder.companyText.setVisibility(View.VISIBLE);
                holder.anonymousNameText.setVisibility(View.GONE);
            } else {
                holder.nameText.setVisibility(View.GONE);
                holder.companyText.setVisibility(View.GONE);
                holder.anonymousNameText.setVisibility(View.VISIBLE);
                holder.anonymousNameText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnonymous));
            }

        } else {

            // With an image URL, the picture is loaded through ImageUtil with a callback. On a
            // load error the view switches to initials, built by joining DensityUtils.initial of
            // firstname and of name. Without a URL, the initials are shown straight away.
            if (registrant.hasValue("imageurl")) {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                ImageUtil.ImageLoadCallback callback = new ImageUtil.ImageLoadCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        holder.profileImage.setVisibility(View.GONE);
                        holder.initialText.setVisibility(View.VISIBLE);
                        holder.initialText.setText(DensityUtils.initial(registrant.getText("firstname")) + DensityUtils.initial(registrant.getText("name")));
                    }
                };
                ImageUtil.showLayoutSizedWithCallback(registrant.getText("imageurl"), holder.profileImage, callback);
            } else {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(DensityUtils.initial(registrant.getText("firstname")) + DensityUtils.initial(registrant.getText("name")));
            }

            // getTextOrDefault substitutes empty strings, so with both parts missing the result is
            // " ". That trims to nothing and falls to the anonymous label and image. A firstname
            // alone is shown followed by a trailing space.
            String name = null;
            name = registrant.getTextOrDefault("firstname", "") + " " + registrant.getTextOrDefault("name", "");
            if (name != null) {
                if (name.trim().length() > 0) {
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.companyText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(name);
                    holder.anonymousNameText.setVisibility(View.GONE);
                    // With a company, both the name and company lines show. Without one, the full
                    // name moves into anonymousNameText and both regular lines are hidden.
                    if (registrant.hasValue("company")) {
                        holder.companyText.setText(registrant.getText("company"));
                    } else {
                        holder.nameText.setVisibility(View.GONE);
                        holder.companyText.setVisibility(View.GONE);
                        holder.anonymousNameText.setVisibility(View.VISIBLE);
                        holder.anonymousNameText.setText(name);
                    }
                } else {
                    holder.nameText.setVisibility(View.GONE);
                    holder.companyText.setVisibility(View.GONE);
                    holder.anonymousNameText.setVisibility(View.VISIBLE);
                    holder.anonymousNameText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnonymous));
                    holder.profileImage.setVisibility(View.GONE);
                    holder.anonymousImage.setVisibility(View.VISIBLE);
                }
            }

        }

        // The raw status is shown first and replaced by a localized label for the four known
        // statuses. An unknown status keeps the raw text and leaves the moderation icons at the
        // alphas from the previous bind or the constructor. The alphas set here are what onClick
        // later reads: pending dims all three; senttospeaker lights approve and send; approved
        // lights approve; denied lights deny.
        holder.statusText.setText(question.getText("question_questionstatus"));
        String status = question.getText("question_questionstatus");
        if (status != null) {
            if (status.equalsIgnoreCase(AskQuestionStrings.pendingStatus)) {
                holder.statusText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelStatusPending));
                holder.approveIcon.setAlpha(dimAlpha);
                holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                holder.denyIcon.setAlpha(dimAlpha);
            } else if (status.equalsIgnoreCase(AskQuestionStrings.sentToSpeakerStatus)) {
                holder.statusText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelStatusSentToSpeaker));
                holder.approveIcon.setAlpha(fullAlpha);
                holder.sendToSpeakerIcon.setAlpha(fullAlpha);
                holder.denyIcon.setAlpha(dimAlpha);
            } else if (status.equalsIgnoreCase(AskQuestionStrings.approvedStatus)) {
                holder.statusText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelStatusApproved));
                holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                holder.approveIcon.setAlpha(fullAlpha);
                holder.denyIcon.setAlpha(dimAlpha);

            } else if (status.equalsIgnoreCase(AskQuestionStrings.deniedStatus)) {
                holder.statusText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelStatusDenied));
                holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                holder.approveIcon.setAlpha(dimAlpha);
                holder.denyIcon.setAlpha(fullAlpha);

            }

            // Moderators get these alphas applied again. Because this block runs after the one
            // above, its values decide the final moderator alphas if the two blocks ever differ,
            // so keep them in step.
            if (registrantRole.equalsIgnoreCase(AskQuestionStrings.moderatorRole)) {
                if (status.equalsIgnoreCase(AskQuestionStrings.approvedStatus)) {
                    holder.approveIcon.setAlpha(fullAlpha);
                    holder.denyIcon.setAlpha(dimAlpha);
                    holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                } else if (status.equalsIgnoreCase(AskQuestionStrings.sentToSpeakerStatus)) {
                    holder.approveIcon.setAlpha(fullAlpha);
                    holder.sendToSpeakerIcon.setAlpha(fullAlpha);
                    holder.denyIcon.setAlpha(dimAlpha);
                } else if (status.equalsIgnoreCase(AskQuestionStrings.deniedStatus)) {
                    holder.denyIcon.setAlpha(fullAlpha);
                    holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                    holder.approveIcon.setAlpha(dimAlpha);
                }
            }

            // Attendees see the status line for unanswered questions only under moderation modes
            // other than onestep and none. For answered questions, visibility is left as
            // previously set. Speakers have the line hidden in the holder constructor.
            if (registrantRole.equalsIgnoreCase(AskQuestionStrings.attendeeRole)) {
                String isAnswered = question.getText("question_isanswered");
                if (isAnswered.equalsIgnoreCase("0")) {
                    if (moderation != null) {
                        if (moderation.equalsIgnoreCase(AskQuestionStrings.onestepMode) || moderation.equalsIgnoreCase(AskQuestionStrings.noneMode)) {
                            holder.statusText.setVisibility(View.GONE);
                        } else {
                            holder.statusText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // An answered question fades the whole card to 0.4 and replaces the status with the
        // answered label, overriding the label chosen above. markAnsweredIcon's alpha is only for
        // display here, since its click handler reads question_isanswered.
        if (question.getText("question_isanswered").equalsIgnoreCase("1")) {
            holder.card.setAlpha(0.4f);
            holder.statusText.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelStatusAnswered));
            holder.markAnsweredIcon.setAlpha(fullAlpha);
        } else {
            holder.card.setAlpha(1.0f);
            holder.markAnsweredIcon.setAlpha(dimAlpha);
        }

        // sendToScreenIcon alpha is taken from this field only for moderators, and onClick uses
        // that alpha to choose between showing and hiding on the screen. For moderators the field
        // must be non-null, because equalsIgnoreCase is called on it.
        String showExternalScreen = question.getText("question_showonexternalscreen");
        if (registrantRole.equalsIgnoreCase(AskQuestionStrings.moderatorRole)) {
            if (showExternalScreen.equalsIgnoreCase("1")) {
                holder.sendToScreenIcon.setAlpha(fullAlpha);
            } else {
                holder.sendToScreenIcon.setAlpha(dimAlpha);
            }
        }

        // This runs on every bind, after the holder constructor, so it overrides the constructor's
        // onestep setting. A question with no speaker id does not show the send-to-speaker
        // control.
        if (question.getText("question_speakerid") == null) {
            holder.sendToSpeakerRow.setVisibility(View.GONE);
        } else {
            holder.sendToSpeakerRow.setVisibility(View.VISIBLE);
        }

        // The description is read with getText(..., false), its unicode escapes are turned back
        // into characters by StringUtil.unescapeUnicode, and the result is parsed as HTML so
        // markup renders as styled text.
        holder.questionText.setText(Html.fromHtml(StringUtil.unescapeUnicode(question.getText("question_description", false))));
        // The same count goes to all three role variants, since only one group is visible. The
        // accessibility text is built with String.format, putting the count string into a
        // localized template. For example, like_count "6" fills the template's placeholder with 6.
        String likeCount = question.getText("like_count");
        holder.likeCountAttendee.setText(likeCount);
        holder.likeCountSpeaker.setText(likeCount);
        holder.likeCountModerator.setText(likeCount);
        String likeLabel = String.format(LocalizationUtil.getStringFromDb("activityfeed_message_users_liked"), likeCount);
        holder.likeCountAttendee.setContentDescription(likeLabel);
        holder.likeCountSpeaker.setContentDescription(likeLabel);
        holder.likeCountModerator.setContentDescription(likeLabel);

        String dislikeCount = question.getText("dislike_count");
        holder.dislikeCountAttendee.setText(dislikeCount);
        holder.dislikeCountSpeaker.setText(dislikeCount);
        holder.dislikeCountModerator.setText(dislikeCount);
        String dislikeLabel = String.format(LocalizationUtil.getStringFromDb("askaquestion_users_disliked"), dislikeCount);
        holder.dislikeCountAttendee.setContentDescription(dislikeLabel);
        holder.dislikeCountSpeaker.setContentDescription(dislikeLabel);
        holder.dislikeCountModerator.setContentDescription(dislikeLabel);

        // "like" lights the like icons and counts and dims the dislike ones, and "dislike" does
        // the reverse. Java null and the string "null" dim everything, and any other value leaves
        // the previous alphas. These alphas are only for display, because vote clicks read
        // like_dislike from the record.
        String likeDislike = question.getText("like_dislike");

        if (likeDislike != null) {
            if (likeDislike.equalsIgnoreCase("like")) {
                holder.likeAttendeeIcon.setAlpha(fullAlpha);
                holder.likeSpeakerIcon.setAlpha(fullAlpha);
                holder.likeModeratorIcon.setAlpha(fullAlpha);
                holder.dislikeAttendeeIcon.setAlpha(dimAlpha);
                holder.dislikeSpeakerIcon.setAlpha(dimAlpha);
                holder.dislikeModeratorIcon.setAlpha(dimAlpha);
                holder.likeCountModerator.setAlpha(fullAlpha);
                holder.likeCountAttendee.setAlpha(fullAlpha);
                holder.likeCountSpeaker.setAlpha(fullAlpha);
                holder.dislikeCountAttendee.setAlpha(dimAlpha);
                holder.dislikeCountModerator.setAlpha(dimAlpha);
                holder.dislikeCountSpeaker.setAlpha(dimAlpha);
            } else if (likeDislike.equalsIgnoreCase("dislike")) {
                holder.dislikeAttendeeIcon.setAlpha(fullAlpha);
                holder.dislikeSpeakerIcon.setAlpha(fullAlpha);
                holder.dislikeModeratorIcon.setAlpha(fullAlpha);
                holder.likeAttendeeIcon.setAlpha(dimAlpha);
                holder.likeSpeakerIcon.setAlpha(dimAlpha);
                holder.likeModeratorIcon.setAlpha(dimAlpha);
                holder.likeCountModerator.setAlpha(dimAlpha);
                holder.likeCountAttendee.setAlpha(dimAlpha);
                holder.likeCountSpeaker.setAlpha(dimAlpha);
                holder.dislikeCountAttendee.setAlpha(fullAlpha);
                holder.dislikeCountModerator.setAlpha(fullAlpha);
                holder.dislikeCountSpeaker.setAlpha(fullAlpha);
            } else if (likeDislike.equalsIgnoreCase("null")) {
                holder.likeAttendeeIcon.setAlpha(dimAlpha);
                holder.likeSpeakerIcon.setAlpha(dimAlpha);
                holder.likeModeratorIcon.setAlpha(dimAlpha);
                holder.dislikeAttendeeIcon.setAlpha(dimAlpha);
                holder.dislikeSpeakerIcon.setAlpha(dimAlpha);
                holder.dislikeModeratorIcon.setAlpha(dimAlpha);
                holder.likeCountModerator.setAlpha(dimAlpha);
                holder.likeCountAttendee.setAlpha(dimAlpha);
                holder.likeCountSpeaker.setAlpha(dimAlpha);
                holder.dislikeCountAttendee.setAlpha(dimAlpha);
                holder.dislikeCountModerator.setAlpha(dimAlpha);
                holder.dislikeCountSpeaker.setAlpha(dimAlpha);
            }

        } else {

            holder.likeAttendeeIcon.setAlpha(dimAlpha);
            holder.likeSpeakerIcon.setAlpha(dimAlpha);
            holder.likeModeratorIcon.setAlpha(dimAlpha);
            holder.dislikeAttendeeIcon.setAlpha(dimAlpha);
            holder.dislikeSpeakerIcon.setAlpha(dimAlpha);
            holder.dislikeModeratorIcon.setAlpha(dimAlpha);
            holder.likeCountModerator.setAlpha(dimAlpha);
            holder.likeCountAttendee.setAlpha(dimAlpha);
            holder.likeCountSpeaker.setAlpha(dimAlpha);
            holder.dislikeCountAttendee.setAlpha(dimAlpha);
            holder.dislikeCountModerator.setAlpha(dimAlpha);
            holder.dislikeCountSpeaker.setAlpha(dimAlpha);
        }
        // Delete icon visibility follows edit mode. setEditMode rebinds every row so a change
        // shows at once.
        if (editMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }

        // drop items beyond one page past the bound position
        for (int i = position + 1 + pageSize; i < questions.size(); i++) {
            // Each pass removes the element at index i and calls setQuestions(questions, false),
            // which posts a refresh instead of notifying during the bind. The loop bound re-reads
            // questions.size() after every removal.
            if (questions.size() > position + 1 + pageSize)
                questions.remove(i);
            setQuestions(questions, false);
        }

        // last item bound: request the next page
        if (position == questions.size() - 1 && questions.size() > pageSize - 1) {
            // Example with pageSize 10: a 10-item list binding position 9 sets nextPage and
            // scrollTarget to 10 and calls onProgressChanged(10, 10). A list of 9 or fewer items
            // does not request another page.
            nextPage = position + 1;
            scrollTarget = nextPage;
            listener.onProgressChanged(nextPage, pageSize);
        }
    }

    /**
     * Switches delete mode and rebinds every row. A confirmed delete in showDeleteDialog sets it
     * back to false.
     */
    public void setEditMode(boolean b) {
        editMode = b;
        notifyDataSetChanged();
    }

    /**
     * Opens the question-detail screen unless in edit mode, passing eventid, questionid and the
     * shared role as extras. All three branches call Navigator.openActivity with the same
     * arguments, so a stored answer does not change the screen opened. When question_answer has a
     * value it must be non-null, since length() is called on it.
     */
    private void openQuestionDetail(DataRecord question) {
        if (editMode)
            return;
        Intent intent = new Intent();
        intent.putExtra("eventid", question.getText("eventid"));
        intent.putExtra("questionid", question.getText("id"));
        intent.putExtra("registrant_role", registrantRole);
        if (question.hasValue("question_answer")) {
            String answer = question.getText("question_answer");
            if (answer.length() > 0) {

                Navigator.openActivity(activity, intent, Navigator.questionDetailClassName, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelQuestions));
            } else {
                Navigator.openActivity(activity, intent, Navigator.questionDetailClassName, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelQuestions));
            }
        } else {
            Navigator.openActivity(activity, intent, Navigator.questionDetailClassName, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelQuestions));
        }
    }

    /**
     * Asks for confirmation before deleting. Only a positive answer acts: it dismisses the dialog,
     * removes the item at the position captured when the row was bound, leaves edit mode,
     * refreshes and reports the removed record through onCancel.
     */
    private void showDeleteDialog(final int position, final DataRecord question) {
        InfoDialog.PositiveClickListener listener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View button, InfoDialog dialog) {
                dialog.dismiss();
                questions.remove(position);
                setEditMode(false);
                notifyDataSetChanged();
                // The local PositiveClickListener is also named listener, so the outer-class
                // qualifier is needed to reach the adapter's AskQuestionListener.
                AskQuestionAdapter.this.listener.onCancel(question);
            }
        };

        DialogHelper.showConfirmDialog(context, false, LocalizationUtil.getStringFromDb(AskQuestionStrings.deleteQuestion), LocalizationUtil.getStringFromDb(AskQuestionStrings.areYouSure), LocalizationUtil.getStringFromDb(AskQuestionStrings.actionYes), LocalizationUtil.getStringFromDb(AskQuestionStrings.actionNo), listener, null);

    }

    /**
     * Swaps in the given list reference and moves notifyDataSetChanged into a Runnable posted on
     * the calling thread's Looper. That lets onBindViewHolder call it safely, because RecyclerView
     * throws IllegalStateException when notified while it is computing a layout. With
     * scrollToPosition true, it then scrolls to scrollTarget as it stands when the Runnable runs.
     * new Handler() needs a Looper on the calling thread.
     */
    @Override
    public void setQuestions(final List<DataRecord> questions, final boolean scrollToPosition) {
        this.questions = questions;
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (scrollToPosition) {
                    recyclerView.scrollToPosition(scrollTarget);
                }
            }
        });
    }

    /**
     * Looks up every row view once and applies the setup that does not depend on a single record:
     * vote row visibility, starting alphas, accessibility labels, icon tints, fonts, text colours
     * and the role's control group. These read the adapter's fields at inflation time, so later
     * changes to allowLike, allowDislike, role or moderation do not reach holders already created.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        private String logTag = "QuestionViewHolder";

        private RoundedImageView profileImage;
        private TextView nameText;
        private TextView companyText;
        private TextView statusText;
        private TextView questionText;
        private TextView likeCountAttendee;
        private TextView dislikeCountAttendee;
        private ImageView likeAttendeeIcon;
        private ImageView dislikeAttendeeIcon;
        private ImageView deleteIcon;
        private TextView initialText;
        private TextView anonymousNameText;
        private ImageView anonymousImage;
        private View lineDivider;
        private View approveLine;
        private View denyLine;
        private View sentToSpeakerLine;
        private TextView likeCountSpeaker;
        private TextView dislikeCountSpeaker;
        private ImageView likeSpeakerIcon;
        private ImageView dislikeSpeakerIcon;
        private ImageView markAnsweredSpeakerIcon;
        private RelativeLayout likeModeratorRow;
        private RelativeLayout dislikeModeratorRow;
        private TextView likeCountModerator;
        private TextView dislikeCountModerator;
        private ImageView likeModeratorIcon;
        private ImageView dislikeModeratorIcon;
        private RelativeLayout approveRow;
        private ImageView approveIcon;
        private RelativeLayout denyRow;
        private ImageView denyIcon;
        private RelativeLayout sendToSpeakerRow;
        private ImageView sendToSpeakerIcon;
        private RelativeLayout sendToScreenRow;
        private ImageView sendToScreenIcon;
        private RelativeLayout markAnsweredRow;
        private ImageView markAnsweredIcon;
        private LinearLayout attendeeOptions;
        private LinearLayout speakerOptions;
        private RelativeLayout moderatorOptions;

        private RelativeLayout likeAttendeeRow;
        private RelativeLayout dislikeAttendeeRow;
        private RelativeLayout likeSpeakerRow;
        private RelativeLayout dislikeSpeakerRow;
        private TextView timeText;
        private CardView card;

        /**
         * Holder-local copy of the dim value, used only for starting alphas. It matches the
         * adapter's dimAlpha, which is what the click handlers compare against fullAlpha.
         */
        private Float dimAlpha = 0.5f;

        public QuestionViewHolder(View view) {
            super(view);

            // Tapping elsewhere on the card opens details for the item at the holder's current
            // adapter position, read at tap time rather than bind time. getAdapterPosition returns
            // NO_POSITION while the row is being removed or is not yet laid out, hence the early
            // return.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    AppConfig.DebugLog.log(logTag, "Question at position " + getAdapterPosition() + " clicked.");
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    DataRecord question = questions.get(getAdapterPosition());


                    openQuestionDetail(question);
                }
            });

            profileImage = (RoundedImageView) view.findViewById(R.id.rounded_image_attendee_item);
            nameText = (TextView) view.findViewById(R.id.tv_questioner_name);
            companyText = (TextView) view.findViewById(R.id.tv_questioner_company_name);
            statusText = (TextView) view.findViewById(R.id.tv_question_status);
            questionText = (TextView) view.findViewById(R.id.tv_question);
            likeCountAttendee = (TextView) view.findViewById(R.id.tv_likeCount_question_attendee);
            dislikeCountAttendee = (TextView) view.findViewById(R.id.tv_DislikeCount_question_attendee);
            likeAttendeeIcon = (ImageView) view.findViewById(R.id.iv_like_question_attendee);
            dislikeAttendeeIcon = (ImageView) view.findViewById(R.id.iv_dislike_question_attendee);
            deleteIcon = (ImageView) view.findViewById(R.id.iv_delete_question);
            initialText = (TextView) view.findViewById(R.id.tv_profile_initial);
            anonymousNameText = (TextView) view.findViewById(R.id.tv_questioner_name_anonymous);
            RelativeLayout divider = (RelativeLayout) view.findViewById(R.id.relative_layout_question_top);

            anonymousImage = (ImageView) view.findViewById(R.id.image_view_anonymous);
            lineDivider = (View) view.findViewById(R.id.ln_line);
            approveLine = (View) view.findViewById(R.id.line_before_approve);
            denyLine = (View) view.findViewById(R.id.line_before_deny);
            sentToSpeakerLine = (View) view.findViewById(R.id.line_after_sent_to_speaker);
            likeCountSpeaker = (TextView) view.findViewById(R.id.tv_likeCount_question_speaker);
            dislikeCountSpeaker = (TextView) view.findViewById(R.id.tv_dislikeCount_question_speaker);
            likeSpeakerIcon = (ImageView) view.findViewById(R.id.iv_like_question_speaker);
            dislikeSpeakerIcon = (ImageView) view.findViewById(R.id.iv_dislike_question_speaker);
            markAnsweredSpeakerIcon = (ImageView) view.findViewById(R.id.iv_question_mark_as_answered_speaker);
            likeModeratorRow = (RelativeLayout) view.findViewById(R.id.rel_like_question_moderator);
            dislikeModeratorRow = (RelativeLayout) view.findViewById(R.id.rel_dislike_question_moderator);
            likeCountModerator = (TextView) view.findViewById(R.id.tv_likeCount_question_moderator);
            dislikeCountModerator = (TextView) view.findViewById(R.id.tv_dislikeCount_question_moderator);
            likeModeratorIcon = (ImageView) view.findViewById(R.id.iv_like_question_moderator);
            dislikeModeratorIcon = (ImageView) view.findViewById(R.id.iv_dislike_question_moderator);
            approveRow = (RelativeLayout) view.findViewById(R.id.rel_approve_question_moderator);
            approveIcon = (ImageView) view.findViewById(R.id.iv_approve_question_moderator);
            denyRow = (RelativeLayout) view.findViewById(R.id.rel_deny_question_moderator);
            denyIcon = (ImageView) view.findViewById(R.id.iv_deny_question_moderator);
            sendToSpeakerRow = (RelativeLayout) view.findViewById(R.id.rel_send_to_speaker_question_moderator);
            sendToSpeakerIcon = (ImageView) view.findViewById(R.id.iv_send_to_speaker_question_moderator);
            sendToScreenRow = (RelativeLayout) view.findViewById(R.id.rel_send_to_screen_question_moderator);
            sendToScreenIcon = (ImageView) view.findViewById(R.id.iv_send_to_screen_question_moderator);
            markAnsweredRow = (RelativeLayout) view.findViewById(R.id.rel_mark_as_question_moderator);
            markAnsweredIcon = (ImageView) view.findViewById(R.id.iv_mark_as_answered_question_moderator);
            attendeeOptions = (LinearLayout) view.findViewById(R.id.linear_layout_attendee_options);
            speakerOptions = (LinearLayout) view.findViewById(R.id.linear_layout_speaker_options);
            moderatorOptions = (RelativeLayout) view.findViewById(R.id.relative_layout_moderator_options);

            likeAttendeeRow = (RelativeLayout) view.findViewById(R.id.rel_like_attendee);
            dislikeAttendeeRow = (RelativeLayout) view.findViewById(R.id.rel_dislike_attendee);
            likeSpeakerRow = (RelativeLayout) view.findViewById(R.id.rel_like_speaker);
            dislikeSpeakerRow = (RelativeLayout) view.findViewById(R.id.rel_dislike_speaker);
            timeText = (TextView) view.findViewById(R.id.mTextViewTime);
            card = (CardView) view.findViewById(R.id.card_view);

            // Disabled vote controls are hidden once per holder. onClick also checks the same
            // switches, so a hidden control does nothing even if it is reached.
            if (!allowLike) {
                likeModeratorRow.setVisibility(View.GONE);
                likeAttendeeRow.setVisibility(View.GONE);
                likeSpeakerRow.setVisibility(View.GONE);
            }

            if (!allowDislike) {
                dislikeModeratorRow.setVisibility(View.GONE);
                dislikeAttendeeRow.setVisibility(View.GONE);
                dislikeSpeakerRow.setVisibility(View.GONE);
            }

            // For attendees with both likes and dislikes disabled, the divider is hidden as well.
            if (registrantRole.equalsIgnoreCase(AskQuestionStrings.attendeeRole)) {
                if (!allowDislike && !allowLike) {
                    lineDivider.setVisibility(View.GONE);
                }
            }

            // Starting alphas. onBindViewHolder overwrites most of them per record, but
            // markAnsweredSpeakerIcon is not touched there and stays dimmed.
            likeAttendeeIcon.setAlpha(dimAlpha);
            dislikeAttendeeIcon.setAlpha(dimAlpha);
            likeSpeakerIcon.setAlpha(dimAlpha);
            dislikeSpeakerIcon.setAlpha(dimAlpha);
            markAnsweredSpeakerIcon.setAlpha(dimAlpha);
            dislikeModeratorIcon.setAlpha(dimAlpha);
            markAnsweredIcon.setAlpha(dimAlpha);
            likeModeratorIcon.setAlpha(dimAlpha);
            approveIcon.setAlpha(dimAlpha);
            denyIcon.setAlpha(dimAlpha);
            sendToSpeakerIcon.setAlpha(dimAlpha);
            sendToScreenIcon.setAlpha(dimAlpha);

            // Accessibility labels come from the localized string table and are set once, since
            // they do not vary by record.
            String like = LocalizationUtil.getStringFromDb("general_action_like");
            String dislike = LocalizationUtil.getStringFromDb("general_action_dislike");
            String markAsAnswer = LocalizationUtil.getStringFromDb("ask_a_question_info_label_mark_as_answered");
            String approve = LocalizationUtil.getStringFromDb("ask_a_question_info_label_approve_question");
            String deny = LocalizationUtil.getStringFromDb("ask_a_question_info_label_deny_question");
            String sendToSpeaker = LocalizationUtil.getStringFromDb("ask_a_question_label_status_senttospeaker");
            String sendToScreen = LocalizationUtil.getStringFromDb("ask_a_question_info_label_send_to_monitor");

            likeAttendeeIcon.setContentDescription(like);
            dislikeAttendeeIcon.setContentDescription(dislike);
            likeSpeakerIcon.setContentDescription(like);
            dislikeSpeakerIcon.setContentDescription(dislike);
            markAnsweredSpeakerIcon.setContentDescription(markAsAnswer);
            dislikeModeratorIcon.setContentDescription(dislike);
            markAnsweredIcon.setContentDescription(markAsAnswer);
            likeModeratorIcon.setContentDescription(like);
            approveIcon.setContentDescription(approve);
            denyIcon.setContentDescription(deny);
            sendToSpeakerIcon.setContentDescription(sendToSpeaker);
            sendToScreenIcon.setContentDescription(sendToScreen);

            // Overlay colour from the event settings, used to tint the action drawables and to
            // colour the count texts below.
            int color = LocalizationUtil.getEventInt("actionImageOverlayColor");
            int fallback = LocalizationUtil.getEventInt("actionImageOverlayColor");
            if (fallback == -1) {
                color = fallback;
            }
            // Tinting is applied per drawable resource id and is repeated each time a holder is
            // created.
            ViewUtils.tintDrawableMultiply(activity, R.drawable.question_action_icon_like, color);
            ViewUtils.tintDrawableMultiply(activity, R.drawable.question_action_icon_dislike, color);
            ViewUtils.tintDrawableMultiply(activity, R.drawable.question_action_icon_approve, color);
            ViewUtils.tintDrawableMultiply(activity, R.drawable.question_action_icon_deny, color);
            ViewUtils.tintDrawableMultiply(activity, R.drawable.question_action_icon_send_to_speaker, color);
            ViewUtils.tintDrawableMultiply(activity, R.drawable.question_action_icon_send_to_screen, color);
            ViewUtils.tintDrawableMultiply(activity, R.drawable.question_action_icon_mark_as_answered, color);
            ViewUtils.applyFont(nameText);
            ViewUtils.applyFont(statusText);
            ViewUtils.applyFont(questionText);
            ViewUtils.applyFont(likeCountAttendee);
            ViewUtils.applyFont(dislikeCountAttendee);
            ViewUtils.applyFont(likeCountSpeaker);
            ViewUtils.applyFont(dislikeCountSpeaker);
            ViewUtils.applyFont(likeCountModerator);
            ViewUtils.applyFont(dislikeCountModerator);
            ViewUtils.applyFont(anonymousNameText);
            ViewUtils.applyFont(timeText);

            // statusText is permanently dimmed. The vote count texts are dimmed here and then
            // re-lit by the vote state during binding.
            statusText.setAlpha(dimAlpha);
            likeCountAttendee.setAlpha(dimAlpha);
            dislikeCountAttendee.setAlpha(dimAlpha);
            likeCountModerator.setAlpha(dimAlpha);
            dislikeCountModerator.setAlpha(dimAlpha);
            likeCountSpeaker.setAlpha(dimAlpha);
            dislikeCountSpeaker.setAlpha(dimAlpha);

            ViewUtils.setTextViewColor(R.id.tv_questioner_name, LocalizationUtil.getEventInt("textcolor"), view);
            ViewUtils.setTextViewColor(R.id.tv_questioner_company_name, LocalizationUtil.getEventInt("textcolor"), view);
            ViewUtils.setTextViewColor(R.id.tv_question_status, LocalizationUtil.getEventInt("textcolor"), view);
            ViewUtils.setTextViewColor(R.id.tv_question, LocalizationUtil.getEventInt("textcolor"), view);
            ViewUtils.setTextViewColor(R.id.tv_likeCount_question_attendee, LocalizationUtil.getEventInt("actionImageOverlayColor"), view);
            ViewUtils.setTextViewColor(R.id.tv_DislikeCount_question_attendee, LocalizationUtil.getEventInt("actionImageOverlayColor"), view);
            ViewUtils.setTextViewColor(R.id.tv_likeCount_question_speaker, LocalizationUtil.getEventInt("actionImageOverlayColor"), view);
            ViewUtils.setTextViewColor(R.id.tv_dislikeCount_question_speaker, LocalizationUtil.getEventInt("actionImageOverlayColor"), view);
            ViewUtils.setTextViewColor(R.id.tv_likeCount_question_moderator, LocalizationUtil.getEventInt("actionImageOverlayColor"), view);
            ViewUtils.setTextViewColor(R.id.tv_dislikeCount_question_moderator, LocalizationUtil.getEventInt("actionImageOverlayColor"), view);
            ViewUtils.setTextViewColor(R.id.mTextViewTime, LocalizationUtil.getEventInt("textcolor"), view);
            ViewUtils.setTextViewColor(R.id.tv_questioner_name_anonymous, LocalizationUtil.getEventInt("textcolor"), view);


            view.setBackgroundColor(Color.TRANSPARENT);

            // QuestionRole.valueOf needs registrantRole to match a constant name exactly. The
            // attendee group shows vote controls only, the speaker group also hides the status
            // line, and the moderator group depends on the moderation mode.
            switch (QuestionRole.valueOf(registrantRole)) {
                case attendee:

                    attendeeOptions.setVisibility(View.VISIBLE);
                    speakerOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.GONE);

                    break;

                case speaker:
                    attendeeOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    break;

                // For moderators, a null mode hides the approve, deny and send-to-speaker rows
                // with their separator lines. "none" swaps back to the attendee controls.
                // "onestep" hides approve and deny but keeps send-to-speaker, which
                // onBindViewHolder still hides when there is no speaker id. "twostep" or any other
                // value keeps every row as inflated.
                case moderator:
                    attendeeOptions.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.VISIBLE);
                    lineDivider.setVisibility(View.GONE);
                    if (moderation == null) {
                        approveRow.setVisibility(View.GONE);
                        denyRow.setVisibility(View.GONE);
                        sendToSpeakerRow.setVisibility(View.GONE);
                        approveLine.setVisibility(View.GONE);
                        denyLine.setVisibility(View.GONE);
                        sentToSpeakerLine.setVisibility(View.GONE);
                    } else {
                        if (moderation.equalsIgnoreCase(AskQuestionStrings.noneMode)) {
                            attendeeOptions.setVisibility(View.VISIBLE);
                            speakerOptions.setVisibility(View.GONE);
                            moderatorOptions.setVisibility(View.GONE);
                        } else {
                            if (moderation.equalsIgnoreCase(AskQuestionStrings.onestepMode)) {
                                approveRow.setVisibility(View.GONE);
                                denyRow.setVisibility(View.GONE);
                                approveLine.setVisibility(View.GONE);
                                denyLine.setVisibility(View.GONE);
                                sendToSpeakerRow.setVisibility(View.VISIBLE);

                            } else {

                                if (moderation.equalsIgnoreCase(AskQuestionStrings.twostepMode)) {

                                }
                            }
                        }

                    }


                    break;

            }

        }


    }

    /**
     * The constant names double as the accepted role strings, because the holder constructor
     * converts registrantRole with QuestionRole.valueOf.
     */
    private enum QuestionRole {
        attendee,
        moderator,
        speaker
    }

    /**
     * Tag payload pairing a record with the adapter position of the bind that created it. onClick
     * and the delete dialog rely on that position, and the holder argument is not stored.
     */
    class QuestionItem {

        private DataRecord question;
        private int position = 0;

        public QuestionItem(DataRecord question, QuestionViewHolder holder, int position) {
            this.question = question;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public DataRecord getQuestion() {
            return question;
        }


    }


}
