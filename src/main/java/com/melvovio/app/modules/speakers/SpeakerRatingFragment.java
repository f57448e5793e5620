package com.melvovio.app.modules.speakers;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.ratings.RatingReviewManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

/**
 * The event's speakers that take ratings or reviews, as the event's rating settings and each
 * speaker's own flags allow. A speaker not yet rated on this device opens the rating form; one
 * already rated opens the results, when the settings show them.
 */
public class SpeakerRatingFragment extends BaseFragment {

    private View rootView;
    private DataRecord settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trackScreen(this, Tracker.buildPath("106", "list", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_speaker_rating, container, false);
        String eventId = EventManager.getInstance().getEventId();
        settings = DatabaseHelper.getFirstRow("ratingsnreviewssettings", "eventid", eventId);

        List<DataRecord> speakers = DatabaseHelper.queryRowsWithArgsOrdered("speakers",
                "eventid = ? AND (allowspeakerrating = '1' OR allowspeakerreview = '1')", new String[]{eventId},
                "name COLLATE NOCASE, firstname COLLATE NOCASE");
        boolean ratingsOn = settings.getTextOrDefault("allowspeakerratings", "0").equals("1")
                || settings.getTextOrDefault("allowspeakerreviews", "0").equals("1");

        RecyclerView list = rootView.findViewById(R.id.recycle_view_speakers);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        TextView emptyView = rootView.findViewById(R.id.tv_content_not_available);
        emptyView.setText(LocalizationUtil.getStringFromDb("ask_a_question_label_content_unavailable"));
        ViewUtils.applyFont(emptyView);
        if (!ratingsOn || speakers.isEmpty()) {
            list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            list.setAdapter(new SpeakerAdapter(speakers));
            emptyView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /**
     * Opens the rating form of the speaker, or its results once this device rated the speaker.
     * Each feature needs the event's switch and the speaker's own flag, as on speaker detail.
     */
    private void openRating(DataRecord speaker) {
        String eventId = EventManager.getInstance().getEventId();
        boolean allowRating = settings.getTextOrDefault("allowspeakerratings", "0").equals("1") && speaker.getTextOrDefault("allowspeakerrating", "0").equals("1");
        boolean allowReview = settings.getTextOrDefault("allowspeakerreviews", "0").equals("1") && speaker.getTextOrDefault("allowspeakerreview", "0").equals("1");
        boolean showRatings = settings.getTextOrDefault("showratings", "0").equals("1");
        boolean showReviews = settings.getTextOrDefault("showreviews", "0").equals("1");
        String name = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
        RatingReviewManager manager = new RatingReviewManager();

        DataRecord rating = manager.queryRating(eventId, "1", speaker.getText("id"));
        boolean rated = rating != null && rating.hasValue("deviceid");
        if (!rated) {
            manager.openRatingReview(getActivity(), LauncherModules.getLauncherIdByModuleType("106", eventId),
                    "1", speaker.getText("id"), speaker.getText("imageurl"), name, speaker.getText("company"),
                    speaker.getText("function"), allowRating, allowReview,
                    allowReview && settings.getTextOrDefault("anonymous", "0").equals("1"),
                    settings.getTextOrDefault("speakermoderation", "0").equals("1"),
                    showRatings || showReviews, showReviews, showRatings);
        } else if (showRatings || showReviews) {
            manager.openRatingResults(getActivity(), "1", speaker.getText("id"), name, showRatings, showReviews,
                    speaker.getText("imageurl"), speaker.getText("company"), speaker.getText("function"), allowRating, allowReview);
        }
    }

    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

        private final List<DataRecord> speakers;

        SpeakerAdapter(List<DataRecord> speakers) {
            this.speakers = speakers;
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            DataRecord speaker = speakers.get(position);
            holder.itemView.setTag(speaker);
            holder.nameView.setText(StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name")));
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            SpeakerViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(nameView);
                ViewUtils.setTextViewColor(R.id.text_view_speaker_name, LocalizationUtil.getEventInt("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRating((DataRecord) v.getTag());
                    }
                });
            }
        }
    }
}
