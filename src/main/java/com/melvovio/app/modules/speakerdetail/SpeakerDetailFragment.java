/*
 * Shows one speaker's detail screen built from local database rows. onCreateView loads the speaker
 * by the "id" argument, falling back to saved state, and fills the image or initials, name,
 * function/company line and description. It then adds action cells according to which launcher
 * module types and event settings exist: follow, rating or review, phone, email, sessions, notes
 * and questions. Rating data loads asynchronously through RatingLoader; updateRatingView renders
 * it and tags the record onto the cell, and a tap passes that record to openRatingScreen.
 * ratingType, set during view creation, picks which of the two flows is active, and an OK result
 * from the rating screen reloads the data.
 */
package com.melvovio.app.modules.speakerdetail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.ratings.RatingReviewManager;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.HtmlDescriptionView;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SpeakerDetailFragment extends BaseFragment implements OnClickListener {

	/**
	 * Root of the inflated layout; the action cells and the rating cell are added to it, and
	 * updateRatingView looks up its views here.
	 */
	View rootView14;
	/**
	 * Id of the shown speaker, taken from the "id" argument or saved state, stored again in
	 * onSaveInstanceState and used in every query and tracking call.
	 */
	String speakerId;
	/**
	 * Speaker row loaded in onCreateView; the click handlers read names, ids and permission flags
	 * from it at tap time.
	 */
	private DataRecord speaker;
	/**
	 * "1" when the rating cell was added, "2" for the review cell, otherwise null; it selects the
	 * branch in openRatingScreen and the loader type in loadRatingIfAllowed.
	 */
	private String ratingType;
	/**
	 * Event-level allowspeakerratings and allowspeakerreviews values, stored in onCreateView for
	 * loadRatingIfAllowed; they stay empty when there is no "106" launcher, so that check fails.
	 */
	private String ratingsAllowed = "";
	private String reviewsAllowed = "";
	/**
	 * Set from displayquestions; it decides between the ask-as-attendee cell and the plain
	 * ask-question cell.
	 */
	private boolean showQuestions;
	/**
	 * Question anonymity flag from allowanonymous, passed as the "anonymous" extra when the
	 * ask-question screen opens.
	 */
	private boolean allowAnonymous;
	/**
	 * The single running RatingLoader, if any; it is replaced in startLoadingRating and cancelled
	 * in onPause.
	 */
	private RatingLoader loadTask;
	/**
	 * First role of the signed-in registrant, compared with the speaker and moderator roles when
	 * the question controls are built.
	 */
	private String registrantRole = AskQuestionStrings.attendeeRole;


	/**
	 * Loads the rating ("1") or review ("2") record for one speaker id off the main thread and
	 * hands it to updateRatingView. The weak reference means the task does not keep a destroyed
	 * fragment reachable.
	 */
	private static final class RatingLoader extends AsyncTask<String, Void, DataRecord> {
		private WeakReference<SpeakerDetailFragment> fragmentRef;
		private String type;

		public RatingLoader(SpeakerDetailFragment ref, String type) {
			fragmentRef = new WeakReference<SpeakerDetailFragment>(ref);
			this.type = type;
		}

		@Override
		protected DataRecord doInBackground(String... params) {
			// Without a fragment or with a blank id, no query runs and null is delivered.
			if (fragmentRef.get() == null) {
				return null;
			}
			if (StringUtil.isNullOrBlank(params[0])) {
				return null;
			}
			// Any other type yields null, and updateRatingView ignores types other than "1" and
			// "2".
			switch (type) {
				case "1":
					return new RatingReviewManager().fetchRating(fragmentRef.get().getContext().getApplicationContext(),
							"1",
							params[0]);
				case "2":
					return new RatingReviewManager().fetchReview(fragmentRef.get().getContext().getApplicationContext(),
							"1",
							params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(DataRecord dataRecord) {
			super.onPostExecute(dataRecord);
			// When the fragment has been collected, nothing is updated. After cancel(true),
			// AsyncTask calls onCancelled instead of this method, so a cancelled load never
			// reaches the view.
			if (fragmentRef.get() == null) {
				return;
			}
			fragmentRef.get().updateRatingView(type, dataRecord);
		}

	}

	// Doubles single quotes so a value cannot break out of a quoted SQL literal
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Decides what a tap on the rating or review cell opens, using the record the loader tagged on
	 * it, which may be null. If this user has not yet rated (type "1") or reviewed (type "2"), it
	 * opens the input form with flags that combine event settings and per-speaker switches.
	 * Otherwise it opens the results when ratings or reviews are public, or shows an "already
	 * rated" toast.
	 */
	private void openRatingScreen(DataRecord ratingDr) {
		DataRecord dr = DatabaseHelper.getFirstRow("ratingsnreviewssettings",
				"eventid", EventManager.getInstance().getEventId());

		// Missing settings default to "0", which makes each related flag below false.
		String showRatings = dr.getText("showratings", "0");
		String allowSpeakerRatings = dr.getText("allowspeakerratings", "0");
		String allowSpeakerReviews = dr.getText("allowspeakerreviews", "0");
		String showReviews = dr.getText("showreviews", "0");
		String anonymousRatingsNreviews = dr.getText("anonymous", "0");
		String speakerModeration = dr.getText("speakermoderation", "0");

		String allowspeakerrating = "";
		String allowspeakerreview = "";
		boolean showResultScreen = false;
		String moduleInstanceId = LauncherModules.getLauncherIdByModuleType("106",
				EventManager.getInstance().getEventId());
		allowspeakerrating = speaker.getText("allowspeakerrating", "0");
		allowspeakerreview = speaker.getText("allowspeakerreview", "0");
		boolean isRatingAllowed = allowspeakerrating.equals("1");
		boolean isReviewAllowed = allowspeakerreview.equals("1");
		// Results are available when either ratings or reviews are public.
		showResultScreen = (showReviews.equals("1") || showRatings.equals("1")) ? true
				: false;

		if ("1".equals(ratingType)) {
			String deviceId = ratingDr == null ? "" : ratingDr.getText("deviceid", "");
			String ownRating = ratingDr == null ? "" : ratingDr.getText("ownrating", "");
			String ratingStatus = ratingDr == null ? "" : ratingDr.getText("ratingstatus", "");

			// Counts as rated when a device id or rating status is present, or when the own rating
			// is set and is not zero. For example, ownrating "4.0" alone counts as rated and falls
			// through to results, while ownrating "0.0" alone counts as not rated and opens the
			// form.
			boolean isRatingDone = (!StringUtil.isNullOrBlank(deviceId)) ||
					(!StringUtil.isNullOrBlank(ratingStatus)) ||
					((!StringUtil.isNullOrBlank(ownRating)) && !("0.0".equals(ownRating) || "0".equals(ownRating)));
			if (!isRatingDone) {
				String name = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
				RatingReviewManager manager = new RatingReviewManager();
				// Rating input is enabled only when both the speaker and the event allow it.
				// Anonymous input additionally needs reviews allowed on both levels and the
				// anonymous setting set to "1".
				manager.openRatingReview(getHostActivity(), moduleInstanceId,
						"1", speakerId, speaker.getText("imageurl"), name, speaker.getText("company"),
						speaker.getText("function"), isRatingAllowed && allowSpeakerRatings.equals("1"),
						isReviewAllowed && allowSpeakerReviews.equals("1"), (allowSpeakerReviews.equals("1") && isReviewAllowed)
								&& anonymousRatingsNreviews.equals("1"), speakerModeration.equals("1"),
						showResultScreen, showReviews.equals("1"), showRatings.equals("1"));
				return;
			}
		} else if ("2".equals(ratingType)) {
			// A review counts as written only when the loaded record carries a reviewid; a null
			// record always opens the form.
			boolean isReviewDone = ratingDr != null && ratingDr.hasValue("reviewid");
			if (!isReviewDone) {
				String name = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
				RatingReviewManager manager = new RatingReviewManager();
				manager.openRatingReview(getHostActivity(), moduleInstanceId,
						"1", speakerId, speaker.getText("imageurl"), name, speaker.getText("company"),
						speaker.getText("function"), isRatingAllowed && allowSpeakerRatings.equals("1"),
						isReviewAllowed && allowSpeakerReviews.equals("1"), (allowSpeakerReviews.equals("1") && isReviewAllowed)
								&& anonymousRatingsNreviews.equals("1"), speakerModeration.equals("1"),
						showResultScreen, showReviews.equals("1"), showRatings.equals("1"));
				return;
			}
		}

		// Reached when the user has already rated or reviewed, or when ratingType is neither "1"
		// nor "2".
		if (showResultScreen) {
			String name = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
			RatingReviewManager manager = new RatingReviewManager();
			manager.openRatingResults(getHostActivity(), "1",
					speakerId, name, showRatings.equals("1"), showReviews.equals("1"),
					speaker.getText("imageurl"), speaker.getText("company"), speaker.getText("function"), isRatingAllowed
							&& allowSpeakerRatings.equals("1"), isReviewAllowed
							&& allowSpeakerReviews.equals("1"));
		} else {
			Toast.makeText(
					getHostActivity(),
					LocalizationUtil
							.getStringFromDb("rating_alert_message_already_rated"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds a cell titled from the first launcher row with moduletypeid "102". A tap opens the
	 * ask-question screen for this speaker and passes allowAnonymous as it stands at tap time.
	 */
	private void addAskQuestionButton(final DataRecord speakerdr) {
		DataRecord actionItem = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "102");
		ViewUtils.addClickableCell(rootView14,
				actionItem.getText("title"),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.putExtra("speakerid", speakerId);
						i.putExtra("eventid", speakerdr.getText("eventid"));
						final String speakerTitle = StringUtil.joinWithSpace(speakerdr.getText("firstname"),
								speakerdr.getText("name"));
						i.putExtra("speakername", speakerTitle);
						i.putExtra("anonymous", allowAnonymous);
						Navigator.openActivity(getHostActivity(),
								i,
								Navigator.askQuestionClassName,
								speakerTitle);
						EventTracker.trackAction("askaquestion", "speaker", speakerId);
					}
				},
				ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_question,
						LocalizationUtil.getEventInt("actionImageOverlayColor"))
		).setBackgroundDrawable(ViewUtils.transparentDrawable());
	}

	/**
	 * Shares the speaker's first name and name joined by a space, using the localized share title,
	 * then records a share action.
	 */
	public void shareSpeaker() {
		String shareText = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(getHostActivity()));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		ShareHelper.share(getHostActivity(), shareText, null,
				LocalizationUtil.getStringFromDb("speaker_action_share"));
		EventTracker.trackAction("share", "speaker", speakerId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels any in-flight rating load so its result is dropped. A new load starts only from
		// onCreateView or after a rating result.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the view tree and id together with the view; onCreateView reads the id again
		// from the arguments.
		rootView14 = null;
		speakerId = null;
		loadingDialog = null;
	}

	@Override
	public void onClick(View view) {
		// Only the rating and review cells route here; their tag is the record from RatingLoader,
		// which may be null.
		int id = view.getId();
		switch (id) {
			case R.id.view_rating:
			case R.id.view_review: {
				DataRecord tag = (DataRecord) view.getTag();
				openRatingScreen(tag);
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EventTracker.trackScreen("speaker", speakerId);
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Saved so onCreateView can recover the id when the argument bundle has none.
		b.putString("id", speakerId);
	}

	@Override
	public void onCreate(Bundle b) {
		enableOptionsMenu(true);
		super.onCreate(b);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 498 matches the share item added in onCreateOptionsMenu.
		switch (item.getItemId()) {
			case 498:// share speaker
				shareSpeaker();
				break;
			case 5341:
				Intent intent = new Intent();
				intent.putExtra("type", "speakers");
				intent.putExtra("typeid", speakerId);
				// The event id for the notes screen comes from a fresh lookup of the speaker row.
				DataRecord speakers = DatabaseHelper.getFirstRow("speakers", "id", speakerId);
				intent.putExtra("eventid", speakers.getText("eventid"));
				String label = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
				intent.putExtra("displayTitle", label);
				Navigator.openActivity(getHostActivity(), intent,
						Navigator.speakerNotesClassName,
						label);
				break;
		}
		// Always defers to the base class, even after handling an item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the whole screen from database rows in one pass on the main thread and returns the
	 * root view. Only the rating data arrives later, through RatingLoader.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView14 = inflater.inflate(R.layout.speaker_detail,
				container, false);
		// The argument id takes priority; saved state is used only when the argument holds none.
		speakerId = getArgumentBundle().getString(
				"id");
		Tracker.trackFragment(this, Tracker.buildScreenName("40", "detail", speakerId));
		if (savedInstanceState != null && speakerId == null)
			speakerId = savedInstanceState.getString("id");
		speaker = DatabaseHelper.getFirstRow("speakers", "id", speakerId);

		RoundedImageView imageV = ((RoundedImageView) rootView14.findViewById(R.id.image));

		TextView name = (TextView) rootView14.findViewById(R.id.name);

		TextView sub = (TextView) rootView14.findViewById(R.id.sub);

		HtmlDescriptionView description = (HtmlDescriptionView) rootView14
				.findViewById(R.id.description);
		//get registrant data
		String id = SessionStore.getAccountRecord(getHostActivity()).getText("id");
		DataRecord registrant = DatabaseHelper.getFirstRow("registrant",
				"id", id);
		registrantRole = registrant.getText("reg_roles");
		// No roles means attendee; otherwise only the first comma-separated role is kept, e.g.
		// "speaker,moderator" becomes "speaker".
		if (registrantRole == null) {
			registrantRole = AskQuestionStrings.attendeeRole;
		} else {
			String[] split = registrantRole.split(",");
			if (split != null)
				registrantRole = split[0];
		}
		// Without an image URL the image is hidden and the initials of the full name are shown
		// instead.
		if (speaker.hasValue("imageurl")) {
			ImageUtil.showImage(imageV, speaker.getText("imageurl", false));
		} else {
			imageV.setVisibility(View.GONE);
			TextView intialTV = (TextView) rootView14.findViewById(R.id.initial);
			intialTV.setVisibility(View.VISIBLE);
			String initial = DensityUtils.getInitials(StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name")));
			intialTV.setText(initial);
		}
		name.setText(StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name")));

		// Builds "function, company". The comma appears only when a function exists; with no
		// function the company gets a leading space, e.g. " X".
		String sub_ = speaker.getText("function", "");

		if (speaker.hasValue("company"))
			sub_ += (sub_.length() > 0 ? ", " : " ")
					+ speaker
					.getText("company");

		// Html.fromHtml turns markup and entities in this line into plain text.
		sub.setText(Html.fromHtml(sub_).toString());

		// Gallery image URLs come from metavalues rows of type image whose parent is this speaker.
		List<DataRecord> metas = DatabaseHelper.rawQueryAll("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'speaker' AND parentId"
				+ " == '" + sqlEscape(speakerId)
				+ "'");

		List<String> galleryImages = new ArrayList<String>();

		if (metas.size() > 0)
			for (DataRecord meta_ : metas) {
				galleryImages.add(meta_.getText("value"));
			}

		// The pager gets the gallery images but stays hidden.
		ViewPager vp = (ViewPager) rootView14.findViewById(R.id.viewerpager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(getHostActivity(),
				galleryImages, (LinearLayout) rootView14
				.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER);
		vp.setAdapter(adapter);
		vp.setVisibility(View.GONE);

		// Without a description, both the view and its separator are hidden.
		if (speaker.hasValue("description"))
			description.setHtml(speaker.getValue("description"));
		else {
			description.setVisibility(View.GONE);
			rootView14.findViewById(R.id.descriptionsep).setVisibility(
					View.GONE);
		}
		// The follow control is considered only for a registered user when the current event has a
		// launcher of module type "103".
		if (SessionStore.isRegistered(getContext()) && DatabaseHelper.countRowsWhere(
				"launchers", "eventid== '" + sqlEscape(EventManager.getInstance().getEventId())
				+ "' AND moduletypeid", "103") > 0) {

			String registrantId = SessionStore.getRegistrantId(getContext());
			DataRecord dr;
			// With a registrant id, the query excludes a speaker row linked to that same
			// registrant, so a registrant linked to this speaker gets no follow control. Without
			// an id, any matching row qualifies.
			if (StringUtil.isNullOrBlank(registrantId)) {
				dr = DatabaseHelper.getFirstRowArgs("speakers",
						"eventid =? AND id =? ", new String[]{EventManager.getInstance().getEventId(), speakerId});
			} else {
				dr = DatabaseHelper.getFirstRowArgs("speakers",
						"eventid =? AND id =? AND (registrantid !=? OR registrantid IS null)", new String[]{EventManager.getInstance().getEventId(), speakerId, registrantId});
			}

			// The row found here, not the field speaker, is what FollowClickListener toggles, so
			// its Following value drives both the first styling and later updates.
			if (dr.hasValue("id")) {
				TextView tvFollow = (TextView) rootView14.findViewById(R.id.tv_status);
				tvFollow.setVisibility(View.VISIBLE);
				// The control is styled first, then hidden again unless allowspeakerfollowings is
				// "1"; only in that case is the tap listener attached.
				applyFollowState(tvFollow, dr);

				DataRecord settings = DatabaseHelper.getFirstRow("activityfeedsettings", "eventid",
						EventManager.getInstance().getEventId());
				String allowspeakerfollowings = settings.getText("allowspeakerfollowings", "0");
				if ("1".equals(allowspeakerfollowings)) {
					tvFollow.setVisibility(View.VISIBLE);
					tvFollow.setOnClickListener(new FollowClickListener(this, dr, tvFollow));
				} else {
					tvFollow.setVisibility(View.GONE);
				}
			}
		}

		// The rating/review cell is added only when the event has a "106" launcher. Each option
		// needs the speaker switch, the event switch, and either registration or anonymous set to
		// "1".
		if (EventLaunchRouter.hasLauncherOfType(
				EventManager.getInstance().getEventId(), "106")) {
			DataRecord dr = DatabaseHelper.getFirstRow(
					"ratingsnreviewssettings", "eventid",
					EventManager.getInstance().getEventId());
			// This local string is separate from the boolean field of the same name, which the
			// question block sets later.
			String allowAnonymous;
			ratingsAllowed = dr.getText("allowspeakerratings", "0");
			allowAnonymous = dr.getText("anonymous", "0");
			reviewsAllowed = dr.getText("allowspeakerreviews", "0");

			boolean isRatingAllowed = false;
			boolean isReviewAllowed = false;
			isRatingAllowed = speaker.hasValue("allowspeakerrating") && speaker.getText("allowspeakerrating").equals("1") ? true : false;
			isReviewAllowed = speaker.hasValue("allowspeakerreview") && speaker.getText("allowspeakerreview").equals("1") ? true : false;

			// Rating takes priority: the review cell is added only when the rating conditions
			// fail, so at most one of the two cells exists.
			if (isRatingAllowed && ratingsAllowed.equals("1") && (SessionStore.isRegistered(getContext()) || allowAnonymous.equals("1"))) {
				View ratingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
				ViewUtils.addToContainer(rootView14, ratingView);
				ViewUtils.applyFonts((ViewGroup) ratingView);
				// ratingType is assigned right after the load starts. The result is delivered on
				// the main thread after onCreateView returns, so the value is in place before any
				// tap reaches openRatingScreen.
				startLoadingRating("1", speakerId);
				ratingType = "1";
			} else if (isReviewAllowed && reviewsAllowed.equals("1") && (SessionStore.isRegistered(getContext()) || allowAnonymous.equals("1"))) {
				View ratingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
				ViewUtils.addToContainer(rootView14, ratingView);
				ViewUtils.applyFonts((ViewGroup) ratingView);
				startLoadingRating("2",
						speakerId);
				ratingType = "2";
			}
		}
		// The phone and email cells appear when the field is non-null, and their handlers read the
		// value again at tap time.
		if (speaker.getText("telephone") != null) {
			ViewUtils.addClickableCell(rootView14,
					speaker.getText("telephone"),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							IntentUtils.dialPhone(getHostActivity(),
									speaker.getText("telephone"), SpeakerDetailFragment.this);
						}
					},
					ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_tel,
							LocalizationUtil.getEventInt("actionImageOverlayColor"))
			).setBackgroundDrawable(ViewUtils.transparentDrawable());
		}
		if (speaker.getText("email") != null) {
			ViewUtils.addClickableCell(rootView14,
					speaker.getText("email"),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							IntentUtils.sendEmail(getHostActivity(),
									speaker.getText("email"));
						}
					},
					ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_email,
							LocalizationUtil.getEventInt("actionImageOverlayColor"))
			).setBackgroundDrawable(ViewUtils.transparentDrawable());

		}

		// Every session linked to the speaker, joined with its session row; the query runs once,
		// and the list is captured by the click handler.
		final List<DataRecord> sessions = DatabaseHelper.rawQueryAll("SELECT * FROM speaker_session INNER JOIN sessions ON "
				+ "sessions.id == speaker_session.sessionid WHERE "
				+ "speaker_session.speakerid == '" + sqlEscape(speakerId)
				+ "'");

		if (sessions.size() > 0)
			ViewUtils.addClickableCell(rootView14, LocalizationUtil.getStringFromDb("speaker_action_show_session"),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// More than one session opens a list: the speaker sessions screen when
							// a "107" launcher exists, otherwise the session list titled with the
							// speaker's name. Exactly one session opens its detail directly.
							if (sessions.size() > 1) {
								if (LauncherModules.hasLauncherInCurrentEvent("107")) {
									Intent intent = new Intent();
									intent.putExtra("eventid", speaker.getText("eventid"));
									intent.putExtra("speakerid", speakerId);
									intent.putExtra("isPreviousScreenSpeakerDetail", true);
									Navigator.openActivity(getHostActivity(), intent,
											Navigator.speakerSessionsClassName,
											LocalizationUtil.getStringFromDb("session_title_detail"));
								} else {
									Intent intent = new Intent();
									intent.putExtra("eventid", speaker.getText("eventid"));
									intent.putExtra("speakerid", speakerId);
									String label = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
									Navigator.openActivity(getHostActivity(), intent,
											Navigator.sessionListClassName,
											label);
								}
							} else {
								// With a "107" launcher the detail also gets isFromAgenda;
								// otherwise the same detail screen opens without it.
								if (LauncherModules.hasLauncherInCurrentEvent("107")) {
									Intent intent = new Intent();
									intent.putExtra("id", sessions.get(0).getText("id"));
									intent.putExtra("isFromAgenda", true);

									Navigator.openActivity(getHostActivity(), intent,
											Navigator.sessionDetailClassName,
											LocalizationUtil.getStringFromDb("session_title_detail"));
								} else {
									Intent intent = new Intent();
									intent.putExtra("id", sessions.get(0).getText("id"));
									Navigator.openActivity(getHostActivity(), intent,
											Navigator.sessionDetailClassName,
											LocalizationUtil.getStringFromDb("session_title_detail"));
								}
							}
							EventTracker.trackAction("sessionsfromspeaker", "speaker", speakerId);

						}
					},
					ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_session,
							LocalizationUtil.getEventInt("actionImageOverlayColor"))
			).setBackgroundDrawable(ViewUtils.transparentDrawable());

		// The notes cell is shown when a "40" launcher exists, and its title comes from the "35"
		// launcher.
		if (LauncherModules.hasLauncherInCurrentEvent("40")) {
			ViewUtils.addClickableCell(rootView14,
					LauncherModules.getLauncherTitle("35", speaker.getText("eventid")),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Without an active session, a tap calls onLoaded instead of opening
							// notes.
							if (SessionStore.isSessionActive()) {
								Intent intent = new Intent();
								intent.putExtra("type", "speakers");
								intent.putExtra("typeid", speakerId);
								intent.putExtra("eventid", speaker.getText("eventid"));
								String label = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
								intent.putExtra("displayTitle", label);
								Navigator.openActivity(getHostActivity(),
										intent,
										Navigator.notesClassName,
										label);
								EventTracker.trackAction("notes", "speaker",
										speakerId);
							} else {
								onLoaded();
							}
						}
					},
					ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_notes_agenda,
							LocalizationUtil.getEventInt("actionImageOverlayColor"))
			).setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		// Question controls appear only when some launcher has module type "102".
		if (DatabaseHelper.countRowsWhere("launchers",
				"moduletypeid", "102") > 0) {
			DataRecord questionSettings = DatabaseHelper.getFirstRow("questionsettings", "eventid", speaker.getText("eventid"));
			final String speakerdr = speaker.getText("allowQandA", "");
			// A missing disableaskaquestionforspeakers value counts as "1", which makes
			// showQuestionControls add no ask cell.
			boolean disableSpeakerAsk = questionSettings.getText("disableaskaquestionforspeakers", "1").equals("1");
			boolean isSpeaker = false;
			boolean isModerator = false;
			if (registrantRole.equalsIgnoreCase(AskQuestionStrings.speakerRole)) isSpeaker = true;
			if (registrantRole.equalsIgnoreCase(AskQuestionStrings.moderatorRole)) isModerator = true;

			// displayquestions is read only when present; otherwise showQuestions keeps its
			// earlier value, which is false on a new fragment.
			if (questionSettings.hasValue("displayquestions")) {
				showQuestions = questionSettings.getText("displayquestions").equalsIgnoreCase("1") ? true : false;
			}
			allowAnonymous = questionSettings.getTextOrDefault("allowanonymous", "0", false).equalsIgnoreCase("1");
			// When the signed-in registrant is this speaker (compared ignoring case), an
			// ask-as-attendee cell with the flag false replaces the normal controls. With no
			// registrant id, or a speaker without one, the normal controls are used.
			if (!StringUtil.isNullOrBlank(SessionStore.getRegistrantId(getHostActivity())) && speaker.hasValue("registrantid")) {
				if (!SessionStore.getRegistrantId(getHostActivity()).equalsIgnoreCase(speaker.getText("registrantid"))) {
					showQuestionControls(disableSpeakerAsk, isModerator, speakerdr.equals("1"));
				} else {
					addAskAsAttendeeButton(speaker, false);
				}
			} else {
				showQuestionControls(disableSpeakerAsk, isModerator, speakerdr.equals("1"));
			}
		}
		// Meta values for the speaker are added after all the action cells.
		ViewUtils.addMetaValues(this, "speaker", speakerId, rootView14);
		return rootView14;
	}

	/**
	 * Keeps at most one loader: any previous one is cancelled before a new RatingLoader of the
	 * given type runs on the speaker id.
	 */
	private void startLoadingRating(String type, String speakerId) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new RatingLoader(this, type);
		loadTask.execute(speakerId);
	}

	/**
	 * Starts a reload with the stored ratingType when the speaker and event still allow ratings or
	 * reviews, using the event flags kept from onCreateView.
	 */
	private void loadRatingIfAllowed(String speakerId) {
		boolean isRatingAllowed = speaker.hasValue("allowspeakerrating") && speaker.getText("allowspeakerrating").equals("1") ? true : false;
		boolean isReviewAllowed = speaker.hasValue("allowspeakerreview") && speaker.getText("allowspeakerreview").equals("1") ? true : false;
		if ((isRatingAllowed && ratingsAllowed.equals("1")) || (isReviewAllowed && reviewsAllowed.equals("1"))) {
			startLoadingRating(ratingType, speakerId);
		}
	}

	/**
	 * Adds nothing unless asking is enabled for speakers and the speaker's allowQandA is "1". In
	 * that case, showQuestions chooses between the ask-as-attendee cell with the flag true and the
	 * plain ask-question cell.
	 */
	private void showQuestionControls(boolean disableSpeakerAsk, boolean isModerator, boolean allowQandA) {
		if (!disableSpeakerAsk && allowQandA) {
			if (showQuestions) {
				addAskAsAttendeeButton(speaker, true);
			} else {
				addAskQuestionButton(speaker);
			}
		}
	}

	/**
	 * Restyles the follow view from the record's Following value. Anything but "1" shows the
	 * follow label on a white fill with a 2-pixel outline in the button color; "1" shows the
	 * unfollow label filled with the button color. Nothing changes unless the background is a
	 * GradientDrawable.
	 */
	void applyFollowState(TextView tvFollow, DataRecord dr) {
		Drawable drawable = tvFollow.getBackground();
		if (drawable instanceof GradientDrawable) {
			String s = dr.values.get("Following");
			if (StringUtil.isNullOrBlank(s) || !"1".equals(s)) {
				tvFollow.setText(LocalizationUtil.getStringFromDb("activityfeed_action_follow"));
				GradientDrawable shape = (GradientDrawable) drawable;
				shape.setColor(Color.WHITE);
				shape.setStroke(2, LocalizationUtil.getEventInt("buttonBackgroundColor"));
				tvFollow.setTextColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
			} else if ("1".equals(s)) {
				tvFollow.setText(LocalizationUtil.getStringFromDb("activityfeed_action_unfollow"));
				GradientDrawable shape = (GradientDrawable) drawable;
				shape.setColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
				shape.setStroke(2, LocalizationUtil.getEventInt("buttonBackgroundColor"));
				tvFollow.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
			}
		}
	}

	/**
	 * Adds a questions cell that opens the ask-as-attendee screen for dr, passing sendToSpeaker as
	 * speakerAsAttendee. The speaker name comes from the field and the screen title from dr.
	 */
	private void addAskAsAttendeeButton(final DataRecord dr,
										final boolean sendToSpeaker) {
		ViewUtils.addClickableCell(rootView14,
				LocalizationUtil
						.getStringFromDb(AskQuestionStrings.labelQuestions),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						final String speakerTitle = StringUtil.joinWithSpace(speaker.getText("firstname"), speaker.getText("name"));
						final String sessionTitle = StringUtil.joinWithSpace(dr.getText("firstname"), dr.getText("name"));
						Intent intent = new Intent();
						intent.putExtra("speakerid", dr.getText("id"));
						intent.putExtra("eventid", dr.getText("eventid"));
						intent.putExtra("speakername", speakerTitle);
						intent.putExtra("speakerAsAttendee", sendToSpeaker);
						Navigator.openActivity(getHostActivity(),
								intent, Navigator.askAsAttendeeClassName,
								sessionTitle);
					}
				},
				ViewUtils.tintDrawableMultiply(getHostActivity(), R.drawable.icon_question,
						LocalizationUtil.getEventInt("actionImageOverlayColor"))
		).setBackgroundDrawable(ViewUtils.transparentDrawable());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item (id 498, handled in onOptionsItemSelected) is added only when a "40"
		// launcher exists for the speaker's event.
		if (LauncherModules.hasLauncher("40", speaker.getText("eventid"))) {
			MenuItem item = menu.add(0, 498, 0,
					LocalizationUtil
							.getStringFromDb("speaker_action_share"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(ViewUtils.tintDrawableMultiply(
					getHostActivity(), R.drawable.icon_share,
					LocalizationUtil
							.getEventInt("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Fills the rating or review cell from the loader's record, which may be null, and tags the
	 * record on the cell so that a tap passes it to openRatingScreen.
	 */
	private void updateRatingView(String type, DataRecord dr) {
		if ("1".equals(type)) {
			rootView14.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
			rootView14.findViewById(R.id.view_review).setVisibility(View.GONE);
			rootView14.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
			rootView14.findViewById(R.id.view_rating).setOnClickListener(this);
			rootView14.findViewById(R.id.view_rating).setTag(dr);

			RatingBar rb = (RatingBar) rootView14.findViewById(R.id.rb_speaker);
			// Index 2 of the star drawable gets the accent color, index 1 becomes transparent, and
			// every other index gets the dimmed text color.
			LayerDrawable stars = (LayerDrawable) rb.getProgressDrawable();
			int totalPaint = stars.getNumberOfLayers();
			int defaultTextColor = LocalizationUtil.getEventInt("textcolor");
			// Replaces the alpha of the text color with 0x7F, about half opacity; e.g. 0xFF333333
			// gives "#7F333333".
			int disableTextColor = Color.parseColor("#7F" + Integer.toHexString(defaultTextColor).substring(2));
			for (int i = 0; i < totalPaint; i++) {
				if (i == 2) {
					// Set full rating color
					stars.getDrawable(i).setColorFilter(
							LocalizationUtil
									.getEventInt("actionImageOverlayColor"),
							PorterDuff.Mode.SRC_ATOP);
				} else if (i == 1) {
					// Set empty rating color
					stars.getDrawable(i).setColorFilter(Color.TRANSPARENT,
							PorterDuff.Mode.SRC_IN);
				} else {
					//Set secondary progress.
					stars.getDrawable(i).setColorFilter(disableTextColor,
							PorterDuff.Mode.SRC_ATOP);
				}
			}
			TextView tvRating = ((TextView) rootView14.findViewById(R.id.tv_rating_value));
			tvRating.setTextColor(defaultTextColor);

			TextView tvDescription = ((TextView) rootView14.findViewById(R.id.tv_rating_description));
			tvDescription.setTextColor(disableTextColor);

			// Here a missing showratings value counts as "1", so ratings are treated as public.
			DataRecord settingsDr = DatabaseHelper.getFirstRow(
					"ratingsnreviewssettings", "eventid",
					EventManager.getInstance().getEventId());
			boolean showRatings = settingsDr.getText("showratings", "1").equals(
					"1");
			String avgRating = dr == null ? "" : dr.getText("averagerating", "");
			// A blank or zero average means no ratings yet; the stars go to 0 with a "no rating"
			// or "not rated yet" text.
			if (!StringUtil.isNullOrBlank(avgRating) && !"0.0".equals(avgRating) && !"0".equals(avgRating)) {
				String ownRatedId = dr == null ? "" : dr.getText(
						"deviceid", "");
				String ownRating = dr == null ? "" : dr.getText("ownrating",
						"");
				String totalRates = dr == null ? "" : dr.getText(
						"numberofrates", "");
				String description = "";
				// Without an own rating or device id, the text invites the user to rate (with the
				// count when ratings are public). With a device id but no own rating, it shows the
				// count in parentheses, or nothing when ratings are hidden. With an own rating, it
				// shows the count and own rating, or the own rating alone.
				if (StringUtil.isNullOrBlank(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating)) {
					if (StringUtil.isNullOrBlank(ownRatedId)) {
						if (showRatings) {
							description = String
									.format(LocalizationUtil
													.getStringFromDb("speaker_action_label_rate_not_rated_yet_android"),
											totalRates);
						} else {
							description = LocalizationUtil
									.getStringFromDb("rating_lable_you_not_rated_yet");
						}
					} else {
						if (showRatings) {
							description = "("
									+ String.format(LocalizationUtil
													.getStringFromDb("rating_label_ratings_android"),
											totalRates) + ")";
						}
					}
				} else {
					if (showRatings) {
						description = String
								.format(LocalizationUtil
												.getStringFromDb("speaker_action_label_rate_you_rated_android"),
										totalRates, ownRating);
					} else {
						description = String
								.format(LocalizationUtil
												.getStringFromDb("rating_label_you_rated_android"),
										ownRating);
					}
				}
				// An unparsable average leaves the stars at 0, but its text is still shown when
				// ratings are public.
				float rate = 0;
				try {
					rate = Float.valueOf(avgRating);
				} catch (NumberFormatException e) {
				}

				// Public ratings show the average; otherwise the user's own rating fills the stars
				// and the label.
				if (showRatings) {
					rb.setRating(rate);
					tvRating.setVisibility(View.VISIBLE);
					tvRating.setText(avgRating);
				} else {
					// This branch can be reached when ownRating is blank or "0". A blank own
					// rating leaves the stars at 0.
					rb.setRating(StringUtil.isNullOrBlank(ownRating) ? 0 : Float.parseFloat(ownRating));
					tvRating.setVisibility(View.VISIBLE);
					tvRating.setText(ownRating);
				}

				tvDescription.setText(description);

			} else {
				rb.setRating(0);
				if (showRatings) {
					tvDescription.setText(LocalizationUtil.getStringFromDb("session_label_no_rating_yet"));
				} else {
					tvDescription.setText(LocalizationUtil.getStringFromDb("rating_lable_you_not_rated_yet"));
				}
			}
		} else if ("2".equals(type)) {
			// The review cell shows the review label and the tinted edit icon; its tag is checked
			// for a reviewid in openRatingScreen.
			rootView14.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
			rootView14.findViewById(R.id.view_rating).setVisibility(View.GONE);
			View review = rootView14.findViewById(R.id.view_review);
			review.setVisibility(View.VISIBLE);
			review.setOnClickListener(this);
			review.setTag(dr);

			int defaultTextColor = LocalizationUtil.getEventInt("textcolor");
			TextView tvReviewText = ((TextView) rootView14.findViewById(R.id.tv_review));
			tvReviewText.setTextColor(defaultTextColor);
			tvReviewText.setText(LocalizationUtil.getStringFromDb("rating_cell_label_review"));

			int iconOverlayColor = LocalizationUtil.getEventInt("actionImageOverlayColor");
			Drawable editIcon = ViewUtils.tintDrawableMultiply(getContext(), R.drawable.icon_notes_nav, iconOverlayColor);
			ImageView ivEdit = (ImageView) rootView14.findViewById(R.id.iv_edit);
			ivEdit.setImageDrawable(editIcon);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result carrying KEY_TYPE "1" reloads the rating, so the cell reflects a newly
		// submitted rating.
		if (Activity.RESULT_OK == resultCode) {
			if (data == null) {
				return;
			}
			String type = data.getStringExtra("KEY_TYPE");
			if (!StringUtil.isNullOrBlank(type) && "1".equals(type)) {
				loadRatingIfAllowed(speakerId);
			}
		}
	}

}
