package com.melvovio.app.modules.ratings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The results of a speaker's (KEY_TYPE "1") or a session's ("2") ratings and reviews, opened by
 * RatingReviewManager.openRatingResults: the average, the count and share of each star value and
 * the user's own rating when KEY_SHOW_RATING is set, and every approved review when KEY_SHOW_REVIEW
 * is set. Both come from RatingReviewManager, which reads the stored rows when offline.
 */
public class RatingReviewDetailFragment extends BaseFragment {

	private static final int[] LABEL_IDS = {R.id.tv_rating_1, R.id.tv_rating_2, R.id.tv_rating_3, R.id.tv_rating_4, R.id.tv_rating_5};
	private static final int[] BAR_IDS = {R.id.pb_rating_1, R.id.pb_rating_2, R.id.pb_rating_3, R.id.pb_rating_4, R.id.pb_rating_5};
	private static final int[] COUNT_IDS = {R.id.tv_total_rating_1, R.id.tv_total_rating_2, R.id.tv_total_rating_3, R.id.tv_total_rating_4, R.id.tv_total_rating_5};

	private View rootView;
	private String contentType, contentId;
	private boolean showRating, showReview;
	private ResultsTask resultsTask;

	/**
	 * Loads the rating and the reviews off the main thread. The fragment is held weakly, and a
	 * result for a destroyed view is dropped.
	 */
	private static class ResultsTask extends AsyncTask<Void, Void, Object[]> {

		private WeakReference<RatingReviewDetailFragment> fragmentRef;

		ResultsTask(RatingReviewDetailFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			RatingReviewDetailFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.getContext() == null)
				return null;
			RatingReviewManager manager = new RatingReviewManager();
			DataRecord rating = fragment.showRating ? manager.fetchRating(fragment.getContext().getApplicationContext(), fragment.contentType, fragment.contentId) : null;
			List<DataRecord> reviews = fragment.showReview ? manager.fetchReviews(fragment.getContext().getApplicationContext(), fragment.contentType, fragment.contentId) : null;
			return new Object[]{rating, reviews};
		}

		@Override
		protected void onPostExecute(Object[] result) {
			RatingReviewDetailFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.rootView == null || result == null)
				return;
			fragment.showResults((DataRecord) result[0], (List<DataRecord>) result[1]);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		contentType = arguments.getString("KEY_TYPE", "");
		contentId = arguments.getString("KEY_ID", "");
		showRating = arguments.getBoolean("KEY_SHOW_RATING", false);
		showReview = arguments.getBoolean("KEY_SHOW_REVIEW", false);
		Tracker.trackScreen(this, Tracker.buildPath("106", "results", contentId));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_rating_review_detail, container, false);

		TextView title = rootView.findViewById(R.id.tv_rating_title);
		title.setText(getArguments().getString("KEY_NAME", ""));
		StringBuilder description = new StringBuilder(getArguments().getString("KEY_FUNCTION", ""));
		String company = getArguments().getString("KEY_COMPANY", "");
		if (!StringUtil.isNullOrBlank(company)) {
			description.append(description.length() > 0 ? ", " : "").append(company);
		}
		TextView descriptionView = rootView.findViewById(R.id.tv_rating_description);
		descriptionView.setText(description);
		descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

		rootView.findViewById(R.id.view_rating_details).setVisibility(View.GONE);
		TextView reviewLabel = rootView.findViewById(R.id.tv_label_review);
		reviewLabel.setText(LocalizationUtil.getStringFromDb("rating_label_review"));
		reviewLabel.setBackgroundColor(LocalizationUtil.getColor("seperatorBackgroundColor"));
		reviewLabel.setTextColor(LocalizationUtil.getColor("separatorTextColor"));
		reviewLabel.setVisibility(View.GONE);

		RecyclerView reviewsList = rootView.findViewById(R.id.rv_reviews);
		reviewsList.setLayoutManager(new LinearLayoutManager(getActivity()));
		reviewsList.setNestedScrollingEnabled(false);

		ViewUtils.applyFonts((ViewGroup) rootView);

		resultsTask = new ResultsTask(this);
		resultsTask.execute();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (resultsTask != null) {
			resultsTask.cancel(true);
			resultsTask = null;
		}
		rootView = null;
	}

	private void showResults(DataRecord rating, List<DataRecord> reviews) {
		if (showRating && rating != null) {
			rootView.findViewById(R.id.view_rating_details).setVisibility(View.VISIBLE);
			float average = parse(rating.getTextOrDefault("averagerating", "0"));
			((RatingBar) rootView.findViewById(R.id.rb_rating)).setRating(average);
			((TextView) rootView.findViewById(R.id.tv_max_rating)).setText(String.format("%.1f / 5", average));
			String total = rating.getTextOrDefault("numberofrates", "0");
			((TextView) rootView.findViewById(R.id.tv_total_rating)).setText(String.format(LocalizationUtil.getStringFromDb("rating_label_ratings_android"), total));

			String ownRating = rating.getTextOrDefault("ownrating", "");
			TextView userRating = rootView.findViewById(R.id.tv_user_rating);
			if (StringUtil.isNullOrBlank(ownRating) || parse(ownRating) <= 0) {
				userRating.setText(LocalizationUtil.getStringFromDb("rating_lable_you_not_rated_yet"));
			} else {
				userRating.setText(String.format(LocalizationUtil.getStringFromDb("rating_label_you_rated_android"), ownRating));
			}

			// Each star value shows its count, and its bar the share of all ratings it holds.
			float count = parse(total);
			for (int i = 0; i < 5; i++) {
				String rated = rating.getTextOrDefault("rated_" + (i + 1), "0");
				((TextView) rootView.findViewById(LABEL_IDS[i])).setText(String.valueOf(i + 1));
				((TextView) rootView.findViewById(COUNT_IDS[i])).setText(rated);
				ProgressBar bar = rootView.findViewById(BAR_IDS[i]);
				bar.setMax(100);
				bar.setProgress(count > 0 ? Math.round(parse(rated) * 100 / count) : 0);
			}
		}
		if (showReview && reviews != null) {
			rootView.findViewById(R.id.tv_label_review).setVisibility(View.VISIBLE);
			((RecyclerView) rootView.findViewById(R.id.rv_reviews)).setAdapter(new ReviewsAdapter(reviews));
		}
	}

	private static float parse(String number) {
		try {
			return Float.parseFloat(number);
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	/**
	 * One approved review a row: the reviewer's name (none for an anonymous review), when it was
	 * written, its stars and its text.
	 */
	private class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder> {

		private final List<DataRecord> reviews;

		ReviewsAdapter(List<DataRecord> reviews) {
			this.reviews = new ArrayList<>(reviews);
		}

		@Override
		public int getItemCount() {
			return reviews.size();
		}

		@Override
		public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_review_item, parent, false);
			return new ReviewViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ReviewViewHolder holder, int position) {
			DataRecord review = reviews.get(position);
			String name = StringUtil.joinWithSpace(review.getText("registrantfirstname"), review.getText("registrantname"));
			holder.nameView.setText(name);
			holder.nameView.setVisibility(StringUtil.isNullOrBlank(name) ? View.GONE : View.VISIBLE);

			String created = review.getText("rr_timestampcreated");
			holder.timeView.setText(StringUtil.isNullOrBlank(created) ? ""
					: TimeFormatter.parseToPattern(getContext(), created, "yyyy-MM-dd HH:mm:ss", "MMM d, yyyy"));

			float score = parse(review.getTextOrDefault("score", "0"));
			holder.ratingBar.setRating(score);
			holder.ratingBar.setVisibility(score > 0 ? View.VISIBLE : View.GONE);

			// Reviews are sent URL-encoded by addRatingReview.
			String text = review.getTextOrDefault("review", "");
			holder.reviewView.setText(StringUtil.urlDecode(text));
		}

		class ReviewViewHolder extends RecyclerView.ViewHolder {
			private TextView nameView, timeView, reviewView;
			private RatingBar ratingBar;

			ReviewViewHolder(View itemView) {
				super(itemView);
				nameView = itemView.findViewById(R.id.tv_name);
				timeView = itemView.findViewById(R.id.tv_review_time);
				reviewView = itemView.findViewById(R.id.tv_review);
				ratingBar = itemView.findViewById(R.id.rb_rating);
				ViewUtils.applyFonts((ViewGroup) itemView);
			}
		}
	}
}
