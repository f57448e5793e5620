package com.melvovio.app.modules.sessiondetail;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.ratings.RatingReviewManager;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.mkusapp300000470.R;
import kvnkasjvnaksdsj.wpoiwepowmovnwo.begkelgelgbkewg.begkelgelgbkewg.begkelgelgbkewg_2;

import java.lang.ref.WeakReference;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, begkelgelgbkewg_2<Object>, PollRefreshListener {

    CounterViewModel viewModel;
    View rootView9;
    private String embedId;
    private String embedMode = AppConstants.DEFAULT_MODE;

    /**
     * Static so the task holds no implicit reference to the fragment; the fragment is reached only
     * through a WeakReference, so a task still running on a background thread does not keep a
     * closed screen in memory.
     */
    private static final class SessionLoadTask extends AsyncTask<String, Void, DataRecord> {

        private WeakReference<SessionDetailFragment> fragmentRef;
        private String mode;

        public SessionLoadTask(SessionDetailFragment session, String mode) {
            fragmentRef = new WeakReference<>(session);
            this.mode = mode;
        }

        @Override
        protected DataRecord doInBackground(String... params) {
            // Returns null, with no fetch, when the fragment has already been collected or the
            // first parameter is null or blank; onPostExecute then still passes that null to
            // bindRow if the fragment is alive.
            if (fragmentRef.get() == null || StringUtil.isNullOrBlank(params[0])) {
                return null;
            }

            // The mode chosen at construction picks the fetch: "1" loads a rating, "2" loads a
            // review, and any other value falls through to a null result. Both calls pass "2" as
            // the second argument.
            switch (mode) {
                case "1":
                    // The fragment is read through the weak reference again here rather than held
                    // in a local, so it can be collected between the check above and this call,
                    // and getContext() can be null once the fragment is detached.
                    return new RatingReviewManager().fetchRating(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                case "2":
                    return new RatingReviewManager().fetchReview(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                default:
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(DataRecord result) {
            super.onPostExecute(result);

            // Runs on the main thread after the background work; if the fragment was collected
            // meanwhile, the result is dropped and nothing is bound.
            if (fragmentRef.get() == null) {
                return;
            }

            // The mode goes back with the result so bindRow can tell a rating result from a review
            // result.
            fragmentRef.get().bindRow(mode, result);
        }
    }

    /**
     * Inner (non-static) class, so each holder keeps a reference to its enclosing fragment. The
     * label strings are read from the localization store once, when the holder is built.
     */
    class SessionViewHolder {
        // Session status labels, each with its text colour and background colour
        String fullLabel = Localization.getStringFromDb("session_label_full");
        int fullLabelColor = Color.WHITE;
        /**
         * Full and closed share one red background, so the two states differ only by their label
         * text.
         */
        int fullColor = Color.rgb(231, 76, 60);
        String closedLabel = Localization.getStringFromDb("session_label_closed");
        int closedLabelColor = Color.WHITE;
        int closedColor = Color.rgb(231, 76, 60);
        String registrationRequiredLabel = Localization.getStringFromDb("session_label_registrationrequired");
        int registrationRequiredLabelColor = Color.WHITE;
        int registrationRequiredColor = Color.rgb(243, 156, 18);
        String registeredLabel = Localization.getStringFromDb("session_label_registered");
        int registeredLabelColor = Color.WHITE;
        int registeredColor = Color.rgb(46, 204, 113);
        private View rootView;
        private LinearLayout tagContainer;
        private TextView nameView;
        private TextView premiumExtraLineView;
        private TextView dateTimeView;
        private TextView locationView;
        private TextView speakersView;
        private ImageView starImage;
        private ImageView trackImage1;
        private ImageView trackImage2;
        private ImageView trackImage3;
        private ImageView trackImage4;
        private ImageView trackImage5;
        private LinearLayout agendaSessionLayout;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;
        private LinearLayout circleContainer;
        private View sideLine;
        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;
        private GradientDrawable track1Circle;
        private GradientDrawable track2Circle;
        private GradientDrawable track3Circle;
        private GradientDrawable track4Circle;
        private GradientDrawable track5Circle;

        public SessionViewHolder(View rootView) {
            this.rootView = rootView;
            nameView = (TextView) rootView.findViewById(R.id.tv_session_name);
            premiumExtraLineView = (TextView) rootView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeView = (TextView) rootView.findViewById(R.id.tv_session_date_and_time);
            locationView = (TextView) rootView.findViewById(R.id.tv_session_location);
            speakersView = (TextView) rootView.findViewById(R.id.tv_session_speakers);
            starImage = (ImageView) rootView.findViewById(R.id.image_view_star_my_agenda);
            trackImage1 = (ImageView) rootView.findViewById(R.id.track_color1);
            trackImage2 = (ImageView) rootView.findViewById(R.id.track_color2);
            trackImage3 = (ImageView) rootView.findViewById(R.id.track_color3);
            trackImage4 = (ImageView) rootView.findViewById(R.id.track_color4);
            trackImage5 = (ImageView) rootView.findViewById(R.id.track_color5);
            agendaSessionLayout = (LinearLayout) rootView.findViewById(R.id.linear_agenda_session);
            locationLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_location);
            speakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            circleContainer = (LinearLayout) rootView.findViewById(R.id.linear_circle);
            sideLine = rootView.findViewById(R.id.side_line);
            meetingImage = (ImageView) rootView.findViewById(R.id.meeting_image);
            speakerImage = (ImageView) rootView.findViewById(R.id.iv_session_speaker);
            locationImage = (ImageView) rootView.findViewById(R.id.iv_session_location);

            ViewUtils.applyFont(nameView);
            // Every text view gets the same event-wide "textcolor" value, looked up again for each
            // view.
            ViewUtils.setTextViewColor(R.id.tv_session_name, Localization.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(premiumExtraLineView);
            ViewUtils.setTextViewColor(R.id.tv_session_premium_extra_line, Localization.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(dateTimeView);
            ViewUtils.setTextViewColor(R.id.tv_session_date_and_time, Localization.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(locationView);
            ViewUtils.setTextViewColor(R.id.tv_session_location, Localization.getEventInt("textcolor"), rootView);
            ViewUtils.applyFont(speakersView);
            ViewUtils.setTextViewColor(R.id.tv_session_speakers, Localization.getEventInt("textcolor"), rootView);

            // The casts assume each track image's drawable is a LayerDrawable; any other drawable
            // type throws ClassCastException when the holder is built.
            LayerDrawable layerDrawable1 = (LayerDrawable) trackImage1.getDrawable();
            LayerDrawable layerDrawable2 = (LayerDrawable) trackImage2.getDrawable();
            LayerDrawable layerDrawable3 = (LayerDrawable) trackImage3.getDrawable();
            LayerDrawable layerDrawable4 = (LayerDrawable) trackImage4.getDrawable();
            LayerDrawable layerDrawable5 = (LayerDrawable) trackImage5.getDrawable();

            // Each track layer list must contain a layer with id track_circle that is a
            // GradientDrawable, or the cast fails. The circles are kept so their colour can be set
            // later without repeating the lookup.
            track1Circle = (GradientDrawable) layerDrawable1.findDrawableByLayerId(R.id.track_circle);
            track2Circle = (GradientDrawable) layerDrawable2.findDrawableByLayerId(R.id.track_circle);
            track3Circle = (GradientDrawable) layerDrawable3.findDrawableByLayerId(R.id.track_circle);
            track4Circle = (GradientDrawable) layerDrawable4.findDrawableByLayerId(R.id.track_circle);
            track5Circle = (GradientDrawable) layerDrawable5.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Makes the location row visible before setting its text, so a row hidden earlier by
         * hideLocation shows again on reuse.
         */
        public void showLocation(String location) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText(location);
        }

        /**
         * GONE rather than INVISIBLE, so the empty row takes no space in the layout.
         */
        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

    }

}
