package com.melvovio.app.modules.sessiondetail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Database;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.mkusapp300000470.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Session detail screen. It reacts to results from the screens it opens, shows the rating and
 * review rows, and reloads agenda data through a loader.
 */
public class SessionDetailFragment extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollRefreshListener {

    View rootView9 = null;
    DataRecord session = null;

    private boolean fromAgenda;
    private volatile String sessionId;
    private volatile String agendaUrl;
    /**
     * The cache key starts out as the attendee role value from AskQuestionStrings.
     */
    private String cacheKey = AskQuestionStrings.attendeeRole;
    private boolean agendaDataRefreshed = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 415 is passed up to this fragment's activity, which then finishes. When no intent
        // came back, one is built here that links back to this session, and this needs session to
        // be loaded.
        if (resultCode == 415) {
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.getText("eventid"));
                data.putExtra("linktomodule", "/launcherId:"
                        + agendaUrl + "/detailId:" + sessionId);
                getActivity()
                        .setResult(415, data);
                getActivity().finish();
            }
        } else {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) {
                    return;
                }
                String keyType = data.getStringExtra("KEY_TYPE");
                // Only a result of type "2" leads to the rating prompt. A missing or other type
                // ends here, before super is called.
                if (StringUtils.isNullOrBlank(keyType) || !"2".equals(keyType)) {
                    return;
                }
                maybeShowRatingDialog(sessionId);
            } else if (6989 == resultCode) {
                if (data == null || !data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                    return;
                }
                agendaDataRefreshed = true;
                finishWithResult(true);
            }
        }
        // Reached by every path except the early returns above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the shared rating/review section. keyType "1" shows the rating row and keyType "2"
     * shows a review row. Any other value leaves the views unchanged. params becomes the clicked
     * view's tag, so the click handler gets the same record.
     */
    private void bindRow(String keyType, DataRecord params) {
        if ("1".equals(keyType)) { // rating
            rootView9.findViewById(R.id.view_review_rating).setVisibility(
                    View.VISIBLE);
            rootView9.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView9.findViewById(R.id.view_review_agenda).setVisibility(
                    View.GONE);
            rootView9.findViewById(R.id.view_rating).setVisibility(
                    View.VISIBLE);
            rootView9.findViewById(R.id.view_rating).setOnClickListener(this);
            rootView9.findViewById(R.id.view_rating).setTag(params);
            rootView9.findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));

            RatingBar ratingBar = ((RatingBar) rootView9
                    .findViewById(R.id.rb_speaker));
            LayerDrawable ratingDrawable = (LayerDrawable) ratingBar
                    .getProgressDrawable();
            int count = ratingDrawable.getNumberOfLayers();
            // set layer overlays based on actionImage overlay color
            int layerColor = Localization
                    .getEventInt("actionImageOverlayColor");
            int eventEnabledColor = Localization.getEventInt("textcolor");
            // Halves the opacity of the event text colour by swapping its alpha byte for 0x7F. For
            // example, 0xFF336699 gives "ff336699", then "336699", then "#7F336699". This expects
            // an opaque colour, so the hex string has eight digits and substring(2) removes only
            // the alpha.
            int adabtedColor = Color.parseColor("#7F"
                    + Integer.toHexString(eventEnabledColor).substring(2));

            // RatingBar's progress drawable holds the layers background (0), secondary progress
            // (1) and progress (2). The filled stars get the action colour, and the secondary
            // layer is made fully transparent.
            for (int i = 0; i < count; i++) {
                if (i == 2) {
                    ratingDrawable.getDrawable(i).setColorFilter(layerColor,
                            PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    ratingDrawable.getDrawable(i).setColorFilter(0x00000000,
                            PorterDuff.Mode.SRC_IN);
                } else {
                    ratingDrawable.getDrawable(i).setColorFilter(adabtedColor,
                            PorterDuff.Mode.SRC_ATOP);
                }
            }

            TextView ratingValue = ((TextView) rootView9
                    .findViewById(R.id.tv_rating_value));
            // set color of the rating value text view
            ratingValue.setTextColor(eventEnabledColor);

            TextView ratingDescription = ((TextView) rootView9
                    .findViewById(R.id.tv_rating_description));
            // set color of the rating description text view
            ratingDescription.setTextColor(adabtedColor);

            rootView9.findViewById(R.id.image_view_arrow).setVisibility(
                    View.GONE);
            DataRecord keyRecord = Database
                    .getFirstRowFiltered("ratingsnreviewssettings", "eventid",
                            EventManager.getInstance().getEventId());
            // A missing showratings setting counts as "1", which means public averages are shown.
            // When ratings are hidden, the row shows only the user's own rating.
            boolean showRatings = keyRecord.getTextOrDefault("showratings", "1")
                    .equals("1");

            // A null params gives "", and this takes the no-rating branch below, the same as "0"
            // or "0.0".
            String averageRating = params == null ? "" : params
                    .getTextOrDefault("averagerating", "0.0");
            if (StringUtils.isNullOrBlank(averageRating)
                    || "0.0".equals(averageRating) || "0".equals(averageRating)) {
                ratingBar.setRating(0);
                if (showRatings) {
                    ratingDescription.setText(Localization.getStringFromDb(
                            "session_label_no_rating_yet"));
                } else {
                    ratingDescription.setText(Localization.getStringFromDb(
                            "rating_lable_you_not_rated_yet"));
                }
            } else {
                // If averageRating cannot be parsed, rating stays at 0, so the bar is empty while
                // the text still shows averageRating.
                Float rating = 0F;
                try {
                    rating = Float.valueOf(averageRating);
                } catch (NumberFormatException nfe) {
                }
                String deviceId = params == null ? "" : params
                        .getTextOrDefault("deviceid", "");
                String ownRating = params == null ? "" : params
                        .getTextOrDefault("ownrating", "");
                String numberOfRates = params == null ? "" : params
                        .getTextOrDefault("numberofrates", "");

                // No own rating means the user has not rated. A blank deviceid picks the "not
                // rated yet" text, and otherwise only the count of ratings is shown.
                if (StringUtils.isNullOrBlank(ownRating)
                        || "0.0".equals(ownRating) || "0".equals(ownRating)) {
                    if (StringUtils.isNullOrBlank(deviceId)) {
                        if (showRatings) {
                            ratingDescription
                                    .setText(String
                                            .format(Localization
                                                    .getStringFromDb("session_action_label_rate_not_rated_yet_android"),
                                                    numberOfRates));
                        } else {
                            ratingDescription.setText(Localization
                                    .getStringFromDb("rating_lable_you_not_rated_yet"));
                        }
                    } else if (showRatings) {
                        ratingDescription
                                .setText(String.format(
                                        Localization
                                                .getStringFromDb("rating_label_ratings_android"),
                                        numberOfRates));
                    } else {
                        ratingDescription.setText("");
                    }
                } else {
                    // The user has rated. With ratings public, the text gets both the count and
                    // the own rating. Otherwise it gets only the own rating.
                    if (showRatings) {
                        ratingDescription
                                .setText(String
                                        .format(Localization
                                                        .getStringFromDb("session_action_label_rate_you_rated_android"),
                                                numberOfRates, ownRating));
                    } else {
                        ratingDescription
                                .setText(String
                                        .format(Localization
                                                .getStringFromDb("rating_label_you_rated_android"), ownRating));
                    }
                }
                if (showRatings) {
                    ratingBar.setRating(rating);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(averageRating);
                } else {
                    // With public ratings hidden, the bar and value show the user's own rating
                    // instead of the average.
                    float ownRatingValue = 0F;
                    try {
                        ownRatingValue = Float.parseFloat(ownRating);
                    } catch (NumberFormatException nfe) {
                        // not rated yet: leave the bar empty
                    }
                    ratingBar.setRating(ownRatingValue);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(ownRating);
                }
            }
        } else if ("2".equals(keyType)) { // review
            rootView9.findViewById(R.id.view_review_rating).setVisibility(
                    View.VISIBLE);
            rootView9
                    .findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(
                            Color.parseColor("#f4f6f8"));
            rootView9.findViewById(R.id.view_rating).setVisibility(View.GONE);
            int layerButtonColor = Localization
                    .getEventInt("actionImageOverlayColor");
            // Opened from the agenda, the row uses the agenda layout and icon. Otherwise it uses
            // the navigation variant. Only one of the two review views is visible at a time.
            if (fromAgenda) {
                rootView9.findViewById(R.id.view_review).setVisibility(
                        View.GONE);
                View reviewView = rootView9
                        .findViewById(R.id.view_review_agenda);
                reviewView.setVisibility(View.VISIBLE);
                reviewView.setTag(params);
                reviewView.setOnClickListener(this);

                ((TextView) rootView9.findViewById(R.id.tv_review_agenda))
                        .setTextColor(Localization
                                .getEventInt("textcolor"));
                ((TextView) rootView9.findViewById(R.id.tv_review_agenda))
                        .setText(Localization
                                .getStringFromDb("rating_cell_label_review"));
                Drawable drawableCustom = ViewUtils.tintDrawableMultiply(getContext(),
                        R.drawable.icon_notes_agenda, layerButtonColor);
                ImageView editChatImage = ((ImageView) rootView9
                        .findViewById(R.id.iv_edit_agenda));
                editChatImage.setImageDrawable(drawableCustom);
            } else {
                rootView9.findViewById(R.id.view_review_agenda).setVisibility(
                        View.GONE);
                View reviewView = rootView9.findViewById(R.id.view_review);
                reviewView.setVisibility(View.VISIBLE);
                reviewView.setTag(params);
                reviewView.setOnClickListener(this);
                ((TextView) rootView9.findViewById(R.id.tv_review))
                        .setTextColor(Localization
                                .getEventInt("textcolor"));
                ((TextView) rootView9.findViewById(R.id.tv_review))
                        .setText(Localization
                                .getStringFromDb("rating_cell_label_review"));
                Drawable drawableCustom = ViewUtils.tintDrawableMultiply(getContext(),
                        R.drawable.icon_notes_nav, layerButtonColor);
                ImageView editChatImage = ((ImageView) rootView9
                        .findViewById(R.id.iv_edit));
                editChatImage.setImageDrawable(drawableCustom);
            }
        }
    }

    /**
     * When shouldExecute is true, the agenda cache is cleared first. This happens even if the
     * device is offline, in which case no request is made.
     */
    private void requestAgendaData(boolean shouldExecute, int loaderId) {
        if (shouldExecute) {
            clearAgendaCache();
        }

        if (DeviceUtils.isOnline(getActivity())) {

            List<ParcelableNameValuePair> requestDataList = new ArrayList<ParcelableNameValuePair>();
            String eventId = EventManager.getInstance().getEventId();
            requestDataList.add(new ParcelableNameValuePair("eventid",
                    eventId));
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(
                    requestDataList, false);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(
                    loaderId, agendaRequestObject);

            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject",
                    asyncInputOperations);
            // If a loader with this id already exists, it is restarted so it picks up the new
            // bundle. Calling initLoader would reuse the old arguments.
            Loader<Object> loader = getActivity()
                    .getSupportLoaderManager().getLoader(loaderId);

            if (loader != null) {
                getActivity().getSupportLoaderManager()
                        .restartLoader(loaderId, bundle, this)
                        .forceLoad();
                return;
            }
            getActivity().getSupportLoaderManager()
                    .initLoader(loaderId, bundle, this)
                    .forceLoad();
        }
    }

}
