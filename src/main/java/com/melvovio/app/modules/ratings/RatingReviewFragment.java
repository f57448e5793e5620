/*
 * Shows a screen where a user gives one item a star rating, a written review or both, optionally
 * anonymously, and submits it. onViewCreated reads the item and its permissions from the fragment
 * arguments and closes the screen when they are unusable. It then shows only the enabled inputs
 * and a header for the item. The Submit menu action validates the input and starts ReviewTask,
 * which runs sendRating in the background behind a progress dialog and hands the resulting record
 * to handleResponse. Success or an already-rated reply returns RESULT_OK with the content type and
 * closes the screen.
 */
package com.melvovio.app.modules.ratings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Acts as its own click listener, used only for the anonymous toggle, and as its own rating
 * listener, which keeps the star-count label in step with the bar.
 */
public class RatingReviewFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

	private ProgressDialog progressDialog;
	/**
	 * Filled from the fragment arguments in onViewCreated; imageUrl, userName, jobTitle and
	 * company are passed on again when publishToFeed opens the results.
	 */
	private String contentType,contentId,imageUrl,userName,jobTitle,company;
	private boolean allowRating;
	/**
	 * When true, a finished submission opens the results through publishToFeed; when false, the
	 * success alert saves the rating and review through saveReview instead.
	 */
	private boolean showDetail;
	private boolean allowReview;
	/**
	 * Chooses which success alert handleResponse shows: the moderation notice or the thank-you
	 * message.
	 */
	private boolean moderated;
	private boolean allowAnonymous;
	private boolean showReview;
	private boolean showRating;
	private ImageView anonymousToggle;
	private RatingBar ratingBar;
	private EditText reviewInput;
	private TextView ratingLabel;
	/**
	 * The one submission in flight, if any. A new submit cancels it, and onDestroy cancels it too.
	 */
	private ReviewTask reviewTask;
	private final int SUBMIT_RESULT_FRAGMENT_ID = 777;

	/**
	 * Holds the fragment only weakly, so a pending request does not keep a closed screen in
	 * memory. Every callback returns early once the fragment is gone.
	 */
	private static class ReviewTask extends AsyncTask<Void, Void, DataRecord> {

		private WeakReference<RatingReviewFragment> fragmentRef;

		public ReviewTask(RatingReviewFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected DataRecord doInBackground(Void... params) {
			if (fragmentRef.get() == null)
				return null;

			// Returns null when the fragment has already been collected, so no request is sent.
			return fragmentRef.get().sendRating();
		}

		@Override
		protected void onPostExecute(DataRecord response) {

			super.onPostExecute(response);
			if (fragmentRef.get() == null)
				return;


			// Closes the progress dialog before the result toast or alert is shown.
			fragmentRef.get().dismissProgress();
			fragmentRef.get().handleResponse(response);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fragmentRef.get() == null)
				return;

			fragmentRef.get().showProgress();
		}

		/**
		 * onPostExecute does not run for a cancelled task, so this is where the dialog is closed;
		 * the response is dropped.
		 */
		@Override
		protected void onCancelled(DataRecord dataRecord) {
			super.onCancelled(dataRecord);
			if (fragmentRef.get() == null)
				return;

			fragmentRef.get().dismissProgress();
		}
	}

	/**
	 * Clears the field after dismissing, so the next showProgress builds a new dialog. A dialog
	 * that exists but is not showing is left as it is.
	 */
	private void dismissProgress() {
		if (progressDialog != null)
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
	}

	private void closeScreen() {
		Navigator.closeFragment(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.dismissProgress();
		// cancel(true) leads to onCancelled, which only closes the progress dialog.
		if (reviewTask != null) {
			reviewTask.cancel(true);
			reviewTask = null;
		}
	}

	@Override
	public void onClick(View view) {
		// The toggle's selected state is what sendRating sends as the anonymous flag. The icon is
		// swapped so it shows that state.
		if (R.id.iv_post_anonymously == view.getId()) {
			if (view.isSelected()) {
				view.setSelected(false);
				anonymousToggle.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(view.getContext(), R.drawable.checkbox_unchecked));
			} else {
				view.setSelected(true);
				anonymousToggle.setImageDrawable(ViewUtils.tintDrawableMultiply(view.getContext(), R.drawable.ic_check, LocalizationUtil.getColor("actionImageOverlayColor")));
			}
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Any rating below 1 gives the invalid-rating toast, but the label is reset only at
		// exactly 0. Otherwise the label shows the rounded value, for example 3.5 becomes 4.
		if (1 > rating) {
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
			if (ratingLabel != null && rating == 0.0) {
				ratingLabel.setText(String.format(LocalizationUtil.getStringFromDb("rating_label_stars_android"), Math.round(rating)));
			}
		} else {
			if (ratingLabel != null) {
				ratingLabel.setText(String.format(LocalizationUtil.getStringFromDb("rating_label_stars_android"), Math.round(rating)));
			}
		}
	}

	/**
	 * A null record, a record without a status, or any other status all show the generic error
	 * toast. Only success and the already-rated failure leave the screen.
	 */
	private void handleResponse(DataRecord response) {
		if (response == null)
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
		else if (response.hasValue("KEY_STATUS"))
			if ("STATUS_SUCCESS".equals(response.getText("KEY_STATUS"))) {
				if (moderated) {
					showAlert(LocalizationUtil.getStringFromDb("rating_alert_title_moderation"),
							LocalizationUtil.getStringFromDb("rating_alert_message_moderation"));
				} else {
					showAlert(LocalizationUtil.getStringFromDb("rating_alert_title_thanks"),
							LocalizationUtil.getStringFromDb("rating_alert_message_thanks"));
				}
			} else if ("STATUS_FAILED".equals(response.getText("KEY_STATUS")) && "ERROR_ALREADY_RATED".equals(response.getTextOrDefault("KEY_ERROR", ""))) {
				Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
				if (showDetail) {
					publishToFeed();
				}

				Intent ratingResult = new Intent();
				ratingResult.putExtra("KEY_TYPE", contentType);
				launchActivity(Activity.RESULT_OK, ratingResult);
				closeScreen();


			} else
				Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs from ReviewTask.doInBackground. The bar's rating and the review text are always read
	 * and sent, together with both permission flags, even when one of those inputs was hidden.
	 */
	private DataRecord sendRating() {
		RatingReviewManager manager = new RatingReviewManager();

		return manager.addRatingReview(getContext().getApplicationContext(),
				contentType,
				contentId,
				allowRating,
				allowReview,
				allowAnonymous,
				ratingBar.getRating(),
				reviewInput.getText().toString(),
				anonymousToggle.isSelected());
	}

	/**
	 * The parameters shadow the fields of the same name. The entry is stored under the current
	 * event id.
	 */
	private void saveReview(String contentType, String contentId, float rating, String review) {

		RatingReviewManager manager = new RatingReviewManager();

		manager.saveRatingAndReview(getContext().getApplicationContext(),
				contentType,
				contentId,
				EventManager.getInstance().getEventId(),
				rating,
				review);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reports a screen view for module type "106" with the item's id, the same type that
		// onCreate uses to look up the launcher.
		HashMap<String, String> item = Tracker.buildParams("106", "detail", contentId);
		Tracker.trackScreen(this, item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the launcher id of module type "106" in the current event and logs that this
		// module was opened.
		String key = LauncherModules.getLauncherIdByModuleType("106", EventManager.getInstance().getEventId());
		EventTracker.logEvent("launcher", key, "RatingReview");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.layout_rating_review, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case SUBMIT_RESULT_FRAGMENT_ID:
				submitRating();

				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle arguments = getArguments();
		// Without arguments the screen closes at once, and the views and fields stay unset.
		if (arguments == null) {
			closeScreen();
			return;
		}

		setHasOptionsMenu(true);

		contentType = getArguments().getString("KEY_TYPE", "");
		contentId = getArguments().getString("KEY_ID", "");

		allowRating = getArguments().getBoolean("KEY_ALLOW_RATING", false);
		allowReview = getArguments().getBoolean("KEY_ALLOW_REVIEW", false);
		showReview = getArguments().getBoolean("KEY_SHOW_REVIEW", false);
		showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
		allowAnonymous = getArguments().getBoolean("KEY_ALLOW_ANONYMOUS", false);

		// The screen needs a type, an id and at least one of rating or review; for example, both
		// flags false closes it.
		if (StringUtil.isNullOrBlank(contentType) || StringUtil.isNullOrBlank(contentId) || !(allowRating || allowReview)) {
			closeScreen();
			return;
		}

		moderated = getArguments().getBoolean("KEY_MODERATION", false);
		showDetail = getArguments().getBoolean("KEY_SHOW_DETAIL", false);

		int textColor = LocalizationUtil.getColor("textcolor");

		ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		reviewInput = (EditText) view.findViewById(R.id.et_review);
		anonymousToggle = (ImageView) view.findViewById(R.id.iv_post_anonymously);

		// Drops the first two hex digits, the alpha, from the text colour. For example 0xFF336699
		// gives "ff336699" and then "336699", so a new alpha can be put in front.
		String color = Integer.toHexString(textColor).substring(2);

		if (allowRating) {
			ratingBar.setVisibility(View.VISIBLE);
			ratingLabel = (TextView) view.findViewById(R.id.tv_rating);


			// 0x1A is 26 of 255, which gives the text colour at roughly 10% opacity. It is used
			// for the label background and the unfilled stars.
			int stripingColor = Color.parseColor("#1A" + color);

			ratingLabel.setBackgroundColor(stripingColor);
			ratingLabel.setTextColor(textColor);
			ratingLabel.setVisibility(View.VISIBLE);
			ratingLabel.setText(String.format(LocalizationUtil.getStringFromDb("rating_label_stars_android"), "0"));

			ratingBar.setOnRatingBarChangeListener(this);


			// The layer at index 2 gets the action overlay colour and every other layer the faint
			// striping colour.
			LayerDrawable ratingStars = (LayerDrawable) ratingBar.getProgressDrawable();
			int max = ratingStars.getNumberOfLayers();
			for (int i = 0; i < max; i++) {
				if (i == 2) {
					ratingStars.getDrawable(i).setColorFilter(LocalizationUtil.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
				} else {
					ratingStars.getDrawable(i).setColorFilter(stripingColor, PorterDuff.Mode.SRC_IN);
				}
			}

			if (android.os.Build.VERSION.SDK_INT > 23) {

				// Adjusts the hidden touch offset of the rating bar through reflection
				Field mTouchProgressOffset;
				// If the field is missing or can't be set, only the stack trace is printed; setup
				// goes on with the bar's default touch behaviour.
				try {
					mTouchProgressOffset = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");

					mTouchProgressOffset.setAccessible(true);

					mTouchProgressOffset.set(ratingBar, 0.3f);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		if (allowReview) {
			TextView reviewLabel = (TextView) view.findViewById(R.id.tv_label_review);
			reviewLabel.setVisibility(View.VISIBLE);
			reviewLabel.setBackgroundColor(LocalizationUtil.getColor("seperatorBackgroundColor"));
			reviewLabel.setText(LocalizationUtil.getStringFromDb("rating_label_review"));
			reviewLabel.setTextColor(LocalizationUtil.getColor("separatorTextColor"));
			reviewInput.setVisibility(View.VISIBLE);
			reviewInput.setHint(LocalizationUtil.getStringFromDb("rating_placeholder_review"));
		}

		if (allowAnonymous) {

			// 0xB2 is 178 of 255, which gives the text colour at roughly 70% opacity for the
			// anonymous caption.
			int stripingColor = Color.parseColor("#B2" + color);

			view.findViewById(R.id.view_separator).setVisibility(View.VISIBLE);
			TextView postanon = (TextView) view.findViewById(R.id.tv_post_anonymously);
			postanon.setVisibility(View.VISIBLE);
			postanon.setTextColor(stripingColor);
			String desc = LocalizationUtil.getStringFromDb("rating_checkbox_anonymous");
			postanon.setText(desc);
			anonymousToggle.setVisibility(View.VISIBLE);
			anonymousToggle.setContentDescription(desc);
			anonymousToggle.setOnClickListener(this);
		}

		// Content type "2" shows only the name as a title and hides the profile block. Every other
		// type shows a picture or initials, the name and a job line.
		if ("2".equals(contentType)) {

			View v = view.findViewById(R.id.view_user_profile);
			v.setVisibility(View.GONE);

			TextView tv = (TextView) view.findViewById(R.id.tv_rating_title);
			tv.setVisibility(View.VISIBLE);

			userName = getArguments().getString("KEY_NAME", "");

			tv.setText(userName);

		} else {

			view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
			view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);

			imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
			userName = getArguments().getString("KEY_NAME", "");

			// Without an image URL, initials from the name are shown instead. If the name is blank
			// too, the initials view is shown but no text is set on it.
			if (StringUtil.isNullOrBlank(imageUrl)) {
				view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
				view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);
				if (!StringUtil.isNullOrBlank(userName)) {
					TextView tv = (TextView) view.findViewById(R.id.tv_initial);
					tv.setText(DensityUtils.getInitials(userName));
				}
			} else {
				view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
				view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
				ImageView img = (ImageView) view.findViewById(R.id.iv_profile_picture);
				ImageUtil.showImage(img, imageUrl);
			}

			if (StringUtil.isNullOrBlank(userName)) {
				view.findViewById(R.id.tv_name).setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) view.findViewById(R.id.tv_name);
				tv.setText(userName);
			}

			// Joins job title and company with a comma only when both are present, so "Engineer"
			// and "Sales" give "Engineer, Sales". The line is hidden when both are blank.
			StringBuilder sb = new StringBuilder();
			jobTitle = getArguments().getString("KEY_FUNCTION", "");
			if (!StringUtil.isNullOrBlank(jobTitle)) {
				sb.append(jobTitle);
			}

			company = getArguments().getString("KEY_COMPANY", "");
			if (!StringUtil.isNullOrBlank(company)) {
				if (!StringUtil.isNullOrBlank(sb.toString())) {
					sb.append(", ");
				}
				sb.append(company);
			}
			if (StringUtil.isNullOrBlank(sb.toString())) {
				view.findViewById(R.id.tv_description).setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) view.findViewById(R.id.tv_description);
				tv.setText(sb);
			}
		}

		// The toggle starts unselected, so a submission is not anonymous unless the user taps it.
		anonymousToggle.setSelected(false);

		ViewUtils.applyFonts((ViewGroup) view);

		Activity a = getActivity();
		// Keeps the soft keyboard hidden when the screen opens, even though a review field may be
		// visible.
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	/**
	 * Checks run in order: connectivity first, then a rating above 0 when rating is allowed.
	 * Review text is required only in review-only mode, so a rating of 2 with an empty review
	 * passes.
	 */
	private void submitRating() {
		if (!DeviceUtils.isOnline(getContext())) {
			showConnectionError();
		} else if (allowRating && 0 >= ratingBar.getRating()) {
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
		} else if (!allowRating && allowReview && StringUtil.isNullOrBlank(reviewInput.getText().toString())) {
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("rating_error_please_enter_review"), Toast.LENGTH_SHORT).show();
		} else {
			// Cancels any earlier task first, so only the newest submission's result is handled.
			if (reviewTask != null) {
				reviewTask.cancel(true);
				reviewTask = null;
			}
			reviewTask = new ReviewTask(this);
			reviewTask.execute();
		}
	}

	private void publishToFeed() {

		RatingReviewManager manager = new RatingReviewManager();
		// Passes every stored header field and permission flag to the manager to open the results
		// for this item.
		manager.openRatingResults(getActivity(), contentType, contentId, userName, showRating, showReview, imageUrl, company, jobTitle, allowRating, allowReview);
	}

	/**
	 * The OK button closes the dialog, then either opens the results or saves the input locally.
	 * Both ways end by returning RESULT_OK with the content type and closing the screen.
	 */
	private void showAlert(String title, String message) {

		InfoDialog.PositiveClickListener onClickListener = new InfoDialog.PositiveClickListener() {
			@Override
			public void onPositiveClick(View view, InfoDialog infoDialog) {
				infoDialog.dismiss();

				if (showDetail) {
					publishToFeed();
				} else {
					saveReview(contentType, contentId, ratingBar.getRating(), reviewInput.getText().toString());
				}

				Intent ratingResult = new Intent();
				ratingResult.putExtra("KEY_TYPE", contentType);
				launchActivity(Activity.RESULT_OK, ratingResult);
				closeScreen();
			}
		};

		DialogHelper.showDialogWithButton(getActivity(), false, title, message, LocalizationUtil.getStringFromDb("general_alert_button_ok"), onClickListener);
	}

	private void showProgress() {
		// Reuses an existing dialog and returns at once if it is already showing. It is not
		// cancelable, so it stays until the task finishes or is cancelled.
		if (progressDialog == null)
			progressDialog = new ProgressDialog(getActivity());
		else if (progressDialog.isShowing())
			return;
		progressDialog.setMessage(LocalizationUtil.getStringFromDb("photosharer_alert_message_uploading"));
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

	private void showConnectionError() {
		DialogHelper.showDialog(getContext(), false, LocalizationUtil.getStringFromDb("general_alert_title_error"), LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Adds Submit with the id that onOptionsItemSelected matches, and always shows it in the
		// action bar.
		MenuItem item = menu.add(0, SUBMIT_RESULT_FRAGMENT_ID, 0, LocalizationUtil.getStringFromDb("rating_action_submit"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
}
