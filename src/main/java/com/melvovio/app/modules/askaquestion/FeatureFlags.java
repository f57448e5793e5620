/*
 * Shows session records as RecyclerView rows and routes a tap on a row either to a rating and
 * review flow or to a question list or question form. The constructor stores the given list as
 * both the shown list and the searchable list. filter builds a matching subset, and setSessions
 * attaches a brand-new adapter to the stored RecyclerView, so onAttachedToRecyclerView must have
 * run first. Each row's click handler reads the tapped record from its adapter and checks
 * sessionType, local database rows and settings. It then opens a screen through
 * RatingReviewManager or Navigator, shows a toast, or calls the fragment's onLoaded.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.modules.ratings.RatingReviewManager;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeatureFlags extends RecyclerView.Adapter<FeatureFlags.SessionViewHolder> {

    /**
     * Rows currently displayed; getItemCount, onBindViewHolder and the click handler all index
     * into this list.
     */
    private List<DataRecord> sessions;
    /**
     * List that filter searches; in an adapter created by setSessions this is the list passed in,
     * such as a filtered subset.
     */
    private List<DataRecord> allSessions;
    /**
     * Held weakly so the adapter does not keep the fragment alive; get() can return null, which
     * notifyListener checks.
     */
    private WeakReference<AskAQuestionFragment> callbackRef;
    /**
     * Taken from the fragment once at construction; used for toasts, the device id, the registrant
     * id and navigation.
     */
    private FragmentActivity activity;
    /**
     * Null until onAttachedToRecyclerView runs; setSessions dereferences it.
     */
    private RecyclerView recyclerView;
    /**
     * Defaults to empty; only the value "106" sends a tap down the rating path, and setSessions
     * copies it to the replacement adapter.
     */
    private String sessionType = "";
    /**
     * Computed once from the current event id and shown on the line below every end time.
     */
    private String eventId;
    /**
     * Source of displayquestions and allowanonymous for the question path; may be null, which the
     * click handler checks before use.
     */
    private DataRecord settings;


    /**
     * Both fields point to the same caller-owned list with no copy, and the fragment must be
     * non-null because getHostActivity is called on it.
     */
    public FeatureFlags(List<DataRecord> results, AskAQuestionFragment askAQuestionFragment, DataRecord settings)
    {
        this.sessions = results;
        this.allSessions = results;
        this.callbackRef = new WeakReference<>(askAQuestionFragment);
        this.activity = askAQuestionFragment.getHostActivity();
        this.settings = settings;
        eventId = DateUtils2.getTimeZoneDisplayName(EventManager.getInstance().getEventId());
    }

    /**
     * Used when rating requires login: the fragment is notified instead of a screen opening, and
     * nothing happens if the fragment is gone.
     */
    private void notifyListener()
    {
        if(callbackRef != null && callbackRef.get() != null)
        {
            callbackRef.get().onLoaded();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so setSessions can swap the adapter on this view.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return(sessions.size());
    }

    /**
     * Does not change this adapter's data; it detaches this adapter and attaches a new one built
     * from the given list, the same fragment and settings. Any later filter call on this old
     * instance still searches its own allSessions and replaces whatever adapter is attached.
     */
    public void setSessions(List<DataRecord> sessions){
        recyclerView.setAdapter(null);
        FeatureFlags sessionAdapter = new FeatureFlags(sessions, callbackRef.get(), settings);
        // sessionType is not a constructor argument, so without this copy the new adapter would
        // fall back to "" and taps would take the question path.
        sessionAdapter.setSessionType(sessionType);
        recyclerView.setAdapter(sessionAdapter);
    }

    public void setSessionType( String sessionType){
        this.sessionType = sessionType;
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the parent's layout params without adding
        // the view; RecyclerView adds it itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.session_list_ask_a_question_item, parent, false);
        SessionViewHolder pvh = new SessionViewHolder(v);
        return pvh;
    }

    /**
     * s must be non-null. An empty query restores allSessions; otherwise a session matches when
     * its name, location or speakernames contains the query, ignoring case. For example, "hall"
     * matches location "Main Hall". Either way the result goes through setSessions, so a new
     * adapter is attached.
     */
    public void filter(String s) {
        if (s.isEmpty()) {
            setSessions(allSessions);
        } else {
            s = s.toLowerCase();
            List<DataRecord> newSSessions = new ArrayList<DataRecord>();
            for (DataRecord session : allSessions) {
                // && binds tighter than ||, so each null check guards only its own contains call,
                // and a missing field just fails that one test.
                if (session.getText("name") != null && session.getText("name").toLowerCase().contains(s) ||
                        session.getText("location") != null && session.getText("location").toLowerCase().contains(s) ||
                        session.getText("speakernames") != null && session.getText("speakernames").toLowerCase().contains(s)) {
                    // Keeps a record that appears more than once in allSessions from being listed
                    // twice, judged by DataRecord equality.
                    if (!newSSessions.contains(session)) {
                        newSSessions.add(session);
                    }
                }
            }
            setSessions(newSSessions);
        }
    }

    /**
     * Holders are recycled, so the date, location and speakers views set their visibility in both
     * branches and a reused row does not keep a previous session's state.
     */
    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        com.melvovio.app.utils.AppConfig.DebugLog.log("SessionAdapter","Session position " + position+ " clicked ");
        holder.locationView.setVisibility(View.VISIBLE);

        if(sessions.get(position).getText("startdate") != null) {
            holder.dateView.setVisibility(View.VISIBLE);
            // Html.fromHtml turns markup and entities into text, and toString drops the styling
            // spans before cleanText is applied.
            holder.dateView.setText(DensityUtils.cleanText(Html.fromHtml(sessions.get(position).getText("startdate")).toString()));
        }
        else{
            // INVISIBLE keeps the date's space in the layout, while GONE, used for location and
            // speakers, removes it.
            holder.dateView.setVisibility(View.INVISIBLE);
        }

        if(sessions.get(position).getText("starttime") != null) {
            holder.startTimeView.setText(DensityUtils.cleanText(Html.fromHtml(sessions.get(position).getText("starttime")).toString()));
        }

        if(sessions.get(position).getText("endtime") != null) {
            String endTime= DensityUtils.cleanText(Html.fromHtml(sessions.get(position).getText("endtime")).toString()) ;
            // End time and eventId are joined with a newline, so they appear on two lines, for
            // example "10:30" above the eventId text.
            holder.endTimeView.setText(StringUtil.joinWith("\n", new String[]{endTime, eventId}));
        }

        if(sessions.get(position).getText("name") != null) {
            holder.titleView.setText(DensityUtils.cleanText(Html.fromHtml(sessions.get(position).getText("name")).toString()));
        }

        // A missing locationid counts as "0". Location shows only with a non-"0" id and non-blank
        // text, so locationid "12" with "Room A" shows, while locationid "0" hides it even when
        // text is present.
        if(!sessions.get(position).getTextOrDefault("locationid","0").equals("0") && !StringUtil.isNullOrBlank(sessions.get(position).getText("location")))
        {
            holder.locationView.setVisibility(View.VISIBLE);
            holder.locationView.setText(DensityUtils.cleanText(Html.fromHtml(
                    sessions.get(position).getText("location")).toString()));
        }
        else
        {
            holder.locationView.setVisibility(View.GONE);
        }

        if(sessions.get(position).getText("speakernames") != null) {
            holder.speakersView.setVisibility(View.VISIBLE);
            holder.speakersView.setText(DensityUtils.cleanText(Html.fromHtml(sessions.get(position).getText("speakernames")).toString()));
        } else { holder.speakersView.setVisibility(View.GONE); }
    }

    /**
     * Non-static inner class, so the click listener reads the owning adapter's sessions,
     * sessionType, activity and settings at tap time.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView titleView;
        private TextView locationView;
        private TextView speakersView;
        private View lineView;

        public SessionViewHolder(View v) {
            super(v);
            // Registered once per holder; the position is read when tapped because the holder is
            // rebound to different rows over time.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.melvovio.app.utils.AppConfig.DebugLog.log("SessionAdapter","Session position " + getAdapterPosition()+ " clicked.");
                    // Reads from the list of the adapter that created this holder.
                    // getAdapterPosition() can be NO_POSITION (-1) during a layout change; the
                    // tap is then ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    DataRecord optionsRecord=sessions.get(getAdapterPosition());
                    // Per-session switches; a missing value defaults to "0", so only an exact "1"
                    // enables rating or review for this session.
                    boolean sr = optionsRecord.getTextOrDefault("allowSessionRating","0").equals("1");
                    boolean sre = optionsRecord.getTextOrDefault("allowsessionreview","0").equals("1");
                    // Comparing with the literal first means a null sessionType falls to the
                    // question path instead of throwing.
                    if("106".equals(sessionType)) {
                        // Event-wide rating settings for the current event; the code reads from
                        // this row without a null check, so it must exist.
                        DataRecord ratingsnreviewSettings = DatabaseHelper.getFirstRow("ratingsnreviewssettings", "eventid", EventManager.getInstance().getEventId());
                        String anonymous = ratingsnreviewSettings.getTextOrDefault("anonymous", "0");
                        // With anonymous rating off, a logged-out user gets no screen; the
                        // fragment's onLoaded is called and the tap ends here.
                        if (anonymous.equals("0") && !Account.SessionStore.isLoggedIn()) {
                            notifyListener();
                            return;
                        }
                        String id = optionsRecord.getText("id");
                        String name = optionsRecord.getText("name");
                        String allowSessionRatings = ratingsnreviewSettings.getTextOrDefault("allowsessionratings", "0");
                        String allowSessionReviews = ratingsnreviewSettings.getTextOrDefault("allowsessionreviews", "0");
                        String showReviews = ratingsnreviewSettings.getTextOrDefault("showreviews", "0");
                        String showRatings = ratingsnreviewSettings.getTextOrDefault("showratings", "0");

                        // The results screen is available when either showing reviews or showing
                        // ratings is enabled for the event.
                        boolean showRatingsOrReview = showReviews.equals("1") || showRatings.equals("1");
                        String deviceId = EmailSettings.getDeviceId(activity.getApplicationContext());

                        // First looks for a rating this device made for the session; if there is
                        // none, the second query looks wider.
                        DataRecord ratingRec = DatabaseHelper.getFirstRowArgs("ratings", "ratingid=? AND deviceid=?", new String[]{id, deviceId});
                        if (ratingRec == null || !ratingRec.hasValue("ratingid")) {
                            // Fallback matches any rating row for the session with a non-empty,
                            // non-zero ownrating or with ratingstatus "pending", whatever the
                            // device. For example, ownrating "4.0" matches, while "0.0" matches
                            // only if the status is pending.
                            ratingRec = DatabaseHelper.getFirstRowArgs("ratings", "ratingid=? AND ((ownrating IS NOT NULL AND ownrating !=? AND ownrating !=? AND ownrating !=? ) OR ratingstatus =?)", new String[]{id, "", "0.0", "0", "pending"});
                        }
                        // An existing rating means no new form: results open when showing is
                        // enabled, otherwise an already-rated toast appears, and the return stops
                        // further checks.
                        if (ratingRec != null && !ratingRec.getTextOrDefault("ratingid", "0").equals("0")) {
                            if (showRatingsOrReview) {
                                RatingReviewManager ratingReviewManager = new RatingReviewManager();
                                // Each submission permission passed on is the event-wide flag
                                // ANDed with this session's own flag.
                                ratingReviewManager.openRatingResults(activity, "2", id, name, showRatings.equals("1"), showReviews.equals("1"), "", "", "", allowSessionRatings.equals("1") && sr, allowSessionReviews.equals("1") && sre);
                            } else {
                                Toast.makeText(activity, LocalizationUtil.getStringFromDb("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // A logged-in registrant's reviews are matched by registrant id; without
                        // one, the device id is used instead.
                        String registrantId = Account.SessionStore.getRegistrantId(activity);
                        String where = "";
                        String[] args;
                        if (StringUtil.isNullOrBlank(registrantId)) {
                            where = "reviewid=? AND deviceid=?";
                            args = new String[]{id, deviceId};
                        }
                        else{
                            where = "reviewid=? AND registrantid=?";
                            args = new String[]{id, registrantId};
                        }

                        DataRecord reviewRec = DatabaseHelper.getFirstRowArgs("reviews", where, args);
                        // An existing review is handled exactly like an existing rating: results
                        // or toast, then stop.
                        if (reviewRec != null && reviewRec.hasValue("reviewid")) {
                            if (showRatingsOrReview) {
                                RatingReviewManager ratingReviewManager = new RatingReviewManager();
                                ratingReviewManager.openRatingResults(activity, "2", id, name, showRatings.equals("1"), showReviews.equals("1"), "", "", "", allowSessionRatings.equals("1") && sr, allowSessionReviews.equals("1") && sre);
                            } else {
                                Toast.makeText(activity, LocalizationUtil.getStringFromDb("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        String sessionModeration = ratingsnreviewSettings.getTextOrDefault("sessionmoderation", "0");
                        String moduleId = LauncherModules.getLauncherIdByModuleType("106", EventManager.getInstance().getEventId());
                        // The form opens when rating or review is allowed at both the event and
                        // the session level. For example, if the event allows ratings but the
                        // session's allowSessionRating is "0" and reviews are off, only the
                        // results can open, and only when showing is enabled; otherwise nothing
                        // happens.
                        if ((allowSessionRatings.equals("1") && sr) || (allowSessionReviews.equals("1") && sre)) {
                            RatingReviewManager ratingReviewManager = new RatingReviewManager();
                            // Anonymous review is offered only when reviews are permitted and the
                            // event's anonymous setting is "1".
                            ratingReviewManager.openRatingReview(activity, moduleId,
                                    "2", id, "",
                                    name, "", "",
                                    allowSessionRatings.equals("1") && sr, allowSessionReviews.equals("1") && sre, allowSessionReviews.equals("1") && sre && anonymous.equals("1"),
                                    sessionModeration.equals("1"), showRatingsOrReview, showReviews.equals("1"), showRatings.equals("1"));
                        } else if (showRatingsOrReview) {
                            RatingReviewManager ratingReviewManager = new RatingReviewManager();
                            ratingReviewManager.openRatingResults(activity, "2", id, name, showRatings.equals("1"), showReviews.equals("1"), "", "", "", allowSessionRatings.equals("1") && sr, allowSessionReviews.equals("1") && sre);
                        }
                    }
                    else {
                        String role = com.melvovio.app.utils.AskQuestionStrings.attendeeRole;
                        // Role lookup: the current user's id finds the registrant row. Only the
                        // first comma-separated entry of reg_roles is used, so "A,B" becomes "A",
                        // and a missing reg_roles counts as the attendee role.
                        String regId = Account.SessionStore.getCurrentUser(activity).getText("id");
                        DataRecord regRec = DatabaseHelper.getFirstRow("registrant", "id", regId);
                        String reg_roles = regRec.getText("reg_roles");
                        if (reg_roles == null) {
                            reg_roles = com.melvovio.app.utils.AskQuestionStrings.attendeeRole;
                        } else {
                            String[] rolesArr = reg_roles.split(",");
                            if (rolesArr != null) {
                                reg_roles = rolesArr[0];
                            }
                        }

                        // When settings is null or has no displayquestions value, a tap on the
                        // question path does nothing.
                        if (settings != null && settings.hasValue("displayquestions")) {

                            // Only the attendee role, compared ignoring case, depends on
                            // displayquestions; any other role always gets the question list.
                            if (reg_roles.equalsIgnoreCase(com.melvovio.app.utils.AskQuestionStrings.attendeeRole)) {

                                // displayquestions "1" sends attendees to the question list; any
                                // other value sends them straight to the question form.
                                if (settings.getText("displayquestions").equalsIgnoreCase("1")) {
                                    Intent questionListIntent = new Intent();
                                    questionListIntent.putExtra("sessionid", optionsRecord.getText("id"));
                                    questionListIntent.putExtra("eventid", optionsRecord.getText("eventid"));
                                    questionListIntent.putExtra("sessionname", optionsRecord.getText("name"));
                                    com.melvovio.app.utils.Navigator.openActivity(activity, questionListIntent, com.melvovio.app.utils.Navigator.questionListClassName, optionsRecord.getText("name"));
                                } else {
                                    //allow anonymous questions..
                                    String allowAnonymous = settings.getTextOrDefault("allowanonymous", "0",false);
                                    // True only when allowanonymous is "1", ignoring case; a
                                    // missing value defaults to "0", so the form gets false.
                                    boolean allowAnonymousVal=false;
                                    if(allowAnonymous.equalsIgnoreCase("1"))
                                    {
                                        allowAnonymousVal=true;
                                    }

                                    Intent openQuestion = new Intent();
                                    openQuestion.putExtra("sessionid", optionsRecord.getText("id"));
                                    openQuestion.putExtra("anonymous", allowAnonymousVal);
                                    openQuestion.putExtra("eventid", optionsRecord.getText("eventid"));
                                    openQuestion.putExtra("sessionname", optionsRecord.getText("name"));
                                    // The form receives the same session id, event id and name
                                    // extras as the list, plus the anonymous flag.
                                    com.melvovio.app.utils.Navigator.openActivity(activity, openQuestion, com.melvovio.app.utils.Navigator.questionFormClassName, optionsRecord.getText("name"));
                                }
                            } else {

                                // Non-attendee roles see the question list whatever
                                // displayquestions says.
                                Intent questionListIntent = new Intent();
                                questionListIntent.putExtra("sessionid", optionsRecord.getText("id"));
                                questionListIntent.putExtra("eventid", optionsRecord.getText("eventid"));
                                questionListIntent.putExtra("sessionname", optionsRecord.getText("name"));
                                com.melvovio.app.utils.Navigator.openActivity(activity, questionListIntent, com.melvovio.app.utils.Navigator.questionListClassName, optionsRecord.getText("name"));
                            }
                        }
                    }
                }
            });
            // Views are looked up once per holder and cached in fields, so binding does not search
            // the layout again.
            dateView = (TextView) v.findViewById(R.id.tv_session_date);
            startTimeView = (TextView) v.findViewById(R.id.tv_session_start_time);
            endTimeView = (TextView) v.findViewById(R.id.tv_session_end_time);
            titleView = (TextView) v.findViewById(R.id.tv_session_title);
            locationView = (TextView) v.findViewById(R.id.tv_session_location);
            speakersView = (TextView) v.findViewById(R.id.tv_session_speakers);
            lineView = v.findViewById(R.id.line);

            // Separator color comes from the event's cellSeparator setting.
            lineView.setBackgroundColor(LocalizationUtil.getEventInt("cellSeparator"));

            com.melvovio.app.utils.ViewUtils.applyFont(dateView);
            com.melvovio.app.utils.ViewUtils.applyFont(startTimeView);
            com.melvovio.app.utils.ViewUtils.applyFont(endTimeView);
            com.melvovio.app.utils.ViewUtils.applyFont(titleView);
            com.melvovio.app.utils.ViewUtils.applyFont(locationView);
            com.melvovio.app.utils.ViewUtils.applyFont(speakersView);


                // All six text views take the event's textcolor, and the row background is made
                // transparent so the list's own background shows through.
                ViewUtils.setTextViewColor(R.id.tv_session_date, LocalizationUtil.getEventInt("textcolor"), v);
                ViewUtils.setTextViewColor(R.id.tv_session_start_time, LocalizationUtil.getEventInt("textcolor"), v);
                ViewUtils.setTextViewColor(R.id.tv_session_end_time, LocalizationUtil.getEventInt("textcolor"), v);
                ViewUtils.setTextViewColor(R.id.tv_session_title, LocalizationUtil.getEventInt("textcolor"), v);
                ViewUtils.setTextViewColor(R.id.tv_session_location, LocalizationUtil.getEventInt("textcolor"), v);
                ViewUtils.setTextViewColor(R.id.tv_session_speakers, LocalizationUtil.getEventInt("textcolor"), v);
                v.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
