/*
 * Shows a mixed list in a RecyclerView, where String items become coloured time separators and
 * Attendee items become session rows with a title, a time range and speakers. getItemViewType
 * sorts each item by its exact class, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it in. Tapping a session row opens the session detail screen for that
 * item's id, and adds an agenda flag when the current event has launcher "107". The time-zone
 * label is read once in the constructor and placed under every end time.
 */
package com.melvovio.app.modules.agenda.routing;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

public class SessionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for String items.
     */
    private static final int SEPARATOR_VIEW_TYPE = 1;

    /**
     * View type for Attendee items, which are drawn as session rows.
     */
    private static final int ATTENDEE_VIEW_TYPE = 2;

    /**
     * Holds only Strings and Attendees, in display order, and is kept by reference, so changes
     * made by the owner appear once the adapter is notified.
     */
    private List<Object> items;

    private String timeZoneLabel;

    private FragmentActivity activity;

    public SessionListAdapter(List<Object> items, FragmentActivity activity) {
        this.items = items;
        this.activity = activity;

        // Computed once for the event that is current at construction, so rows bound later reuse
        // it even if the current event changes.
        timeZoneLabel = DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each case builds the holder that matches an id returned by getItemViewType.
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType) {
            case SEPARATOR_VIEW_TYPE:
                view = inflater.inflate(R.layout.separator, parent, false);
                holder = new SeparatorViewHolder(view);
                break;
            case ATTENDEE_VIEW_TYPE:
                view = inflater.inflate(R.layout.session_list_ask_a_question_item, parent, false);
                holder = new SessionViewHolder(view);
                break;
        }
        return holder;
    }

    //Tells the RecyclerView which ViewHolder to use.
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // The comparison uses the exact class, so a subclass of Attendee does not match and falls
        // to the default type, which onBindViewHolder leaves unbound.
        if (item.getClass() == String.class) {
            return SEPARATOR_VIEW_TYPE;
        }
        if (item.getClass() == Attendee.class) {
            return ATTENDEE_VIEW_TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is read from the holder rather than the item, so the casts below match the
        // layout that was actually inflated.
        final int itemViewType = holder.getItemViewType();

        switch (itemViewType) {
            case SEPARATOR_VIEW_TYPE:
                String time = (String)items.get(position);
                ((SeparatorViewHolder)holder).textView.setText(time);
                break;
            case ATTENDEE_VIEW_TYPE:
                Attendee item = (Attendee)items.get(position);
                SessionViewHolder attendeeHolder = ((SessionViewHolder)holder);
                // HTML in the title is turned into plain text before cleanText runs.
                attendeeHolder.titleView.setText(DensityUtils.cleanText(Html.fromHtml(item.getTitle()).toString()));
                String timeString = item.getTime();
                if (!StringUtil.isNullOrBlank(timeString)) {
                    // Expects "start-end": for example, "10:00 - 11:00" gives the start "10:00"
                    // and the end "11:00", followed by a line break and the time-zone label. Only
                    // the first two pieces are used.
                    String[] parts = timeString.split("-");
                    String startTime = parts[0].trim();
                    String endTime = StringUtil.joinWith("\n", new String[]{parts[1].trim(), timeZoneLabel});
                    attendeeHolder.startTimeView.setText(startTime);
                    attendeeHolder.endTimeView.setText(endTime);
                }
                // Visibility is set in both branches because a recycled holder may still carry the
                // state of an earlier row.
                if (item.getSpeakers() == null) {
                    attendeeHolder.speakersView.setVisibility(View.GONE);
                } else {
                    attendeeHolder.speakersView.setVisibility(View.VISIBLE);
                    attendeeHolder.speakersView.setText(DensityUtils.cleanText(Html.fromHtml(item.getSpeakers()).toString()));
                }
                // The listener reads the Attendee back from this tag when the row is clicked.
                attendeeHolder.itemView.setTag(item);
                attendeeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        // Returns before the cast when the tag holds anything other than an
                        // Attendee.
                        if (tag.getClass() != Attendee.class) {
                            return;
                        }
                        Attendee attendee = (Attendee)tag;
                        // Both branches pass the same id and title and differ only in the
                        // isFromAgenda extra.
                        if (LauncherModules.hasLauncherInCurrentEvent("107")){
                            Intent intent2 = new Intent();
                            intent2.putExtra("id", attendee.getId());
                            intent2.putExtra("isFromAgenda", true);
                            Navigator.openActivity(activity, intent2, Navigator.SESSION_DETAIL, LocalizationUtil.getStringFromDb("session_title_detail"));
                        } else{
                            Intent intent = new Intent();
                            intent.putExtra("id", attendee.getId());
                            Navigator.openActivity(activity, intent, Navigator.SESSION_DETAIL, LocalizationUtil.getStringFromDb("session_title_detail"));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Caches the row's text views and applies the app font once for each inflated view.
     */
    public class SessionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView speakersView;

        public SessionViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.tv_session_title);
            startTimeView = (TextView)itemView.findViewById(R.id.tv_session_start_time);
            endTimeView = (TextView)itemView.findViewById(R.id.tv_session_end_time);
            speakersView = (TextView)itemView.findViewById(R.id.tv_session_speakers);

            ViewUtils.applyFont(titleView);
            ViewUtils.applyFont(startTimeView);
            ViewUtils.applyFont(endTimeView);
            ViewUtils.applyFont(speakersView);

            // The layout's date and location fields are hidden, so this list shows only the title,
            // the times and the speakers.
            itemView.findViewById(R.id.tv_session_date).setVisibility(View.GONE);
            itemView.findViewById(R.id.tv_session_location).setVisibility(View.GONE);
        }
    }

    /**
     * Header row whose text and background colours come from the event settings.
     */
    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(com.melvovio.mkusapp300000470.R.id.text);
            ViewUtils.applyFont(textView);
            // Runs before the setTextColor call below, which therefore sets the header's final
            // text colour.
            ViewUtils.setTextViewColor(com.melvovio.mkusapp300000470.R.id.text, LocalizationUtil.getEventInt("navbarColor"), itemView);
            textView.setBackgroundColor(LocalizationUtil.getEventInt("seperatorBackgroundColor"));
            textView.setTextColor(LocalizationUtil.getEventInt("separatorTextColor"));
        }
    }
}
