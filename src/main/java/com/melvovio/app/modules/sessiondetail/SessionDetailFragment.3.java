package com.melvovio.app.modules.sessiondetail;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.Observer;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.meetings.MeetingRequests;
import com.melvovio.app.modules.ratings.RatingReviewManager;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.Database;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;
import java.util.List;

/**
 * Keeps UI state for one session detail screen; sessionId is volatile because meeting callbacks
 * read it off the click path.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, kvnkasjvnaksdsj.wpoiwepowmovnwo.begkelgelgbkewg.begkelgelgbkewg.begkelgelgbkewg_2<Object>, PollRefreshListener {
	private volatile String sessionId;

	private DataRecord detailData;
    private boolean isInAgenda;
	private boolean fromAgenda;
	View rootView;
	DataRecord session;
	private boolean displayQuestions;
	CounterViewModel counterViewModel;

	private String cacheKey = AskQuestionStrings.attendeeRole;
	private boolean isModuleAgenda;
	private boolean checkinDisabled;
	private String pendingStatus;
	private String currentValue;
	private ProgressDialog progressDialog;
    private boolean needsRefresh;
    private int statusColor = Color.rgb(46, 204, 113);

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "id", the same key the cell click passes to the detail screen, so a
		// restored fragment reads it the same way.
		outState.putString("id", sessionId);
	}

	/**
	 * Builds one session row: title, time range with zone label, speaker list and, when launcher
	 * type "43" exists, registration tags.
	 */
	public View createSessionCell(final DataRecord session) {
		LayoutInflater l = LayoutInflater.from(getActivity());
		View cell = l.inflate(R.layout.cell_session, null);

		int textcolor = LocalizationUtil.getEventInt("textcolor");

		cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
		cell.findViewById(R.id.sep).setVisibility(View.VISIBLE);

		TextView tview = (TextView) cell.findViewById(R.id.text);
		TextView sub1 = (TextView) cell.findViewById(R.id.sub1);
		TextView sub2 = (TextView) cell.findViewById(R.id.sub2);

		tview.setTextColor(textcolor);
		sub1.setTextColor(textcolor);
		sub2.setTextColor(textcolor);
        String sub = "";

        // single quotes are doubled so the id stays inside its SQL string literal
        List<DataRecord> speakerRecords = Database.rawQueryAll("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '" + String.valueOf(session.getText("id")).replace("'", "''") + "' ORDER BY name;");
        if (speakerRecords.size() > 0) {
            // Joins speakers as "First Last, First Last"; no comma after the last entry, so one
            // speaker gives no separator.
            for (int i = 0, l2 = speakerRecords.size(); i < l2; i++) {
                sub += StringUtil.joinWithSpace(new String[]{speakerRecords.get(i).getText("firstname"), speakerRecords.get(i).getText("name")});
                if (i != l2 - 1) sub += ", ";
            }
        }
        if (sub.equals("")) sub = "";

        // Times may be stored as "14h30"; swapping "h" for ":" gives "14:30" before it is
        // formatted as HH:mm.
        String timeCell = StringUtil.joinWithSpace(new String[]{TimeFormatter.formatTimeString(getActivity(), session.getText("starttime", "").replace("h", ":"), "HH:mm"), "-", TimeFormatter.formatTimeString(getActivity(), session.getText("endtime", "").replace("h",":"), "HH:mm"), DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId())});

        tview.setText(session.getText("name"));
        sub1.setText(timeCell);

        sub2.setText(sub);
        // With no speakers the second subtitle is hidden so the row does not keep an empty line.
        sub2.setVisibility(sub.length() == 0 ? View.GONE : View.VISIBLE);

        boolean multipleRegistration = (EventLaunchRouter.hasLauncherOfType(EventManager.getInstance().getEventId(), "43"));

        if (multipleRegistration) {
			// Tags apply only when the session itself requires registration and the agenda
			// settings turn registration on.
			boolean regIsRequired = session.getText("registrationrequired", "").equals("1") && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled();

			LinearLayout tagContainer = (LinearLayout) cell.findViewById(R.id.tag_container);
			Context context = getContext();

			String labelFull = LocalizationUtil.getStringFromDb("session_label_full");
			int colorFull = Color.rgb(231,76,60);
			String labelClosed = LocalizationUtil.getStringFromDb("session_label_closed");
			int colorClosed = Color.rgb(231,76,60);

			String labelRegistrationRequired = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
			int colorRegistrationRequired = Color.rgb(243,156,18);

			String labelRegistered = LocalizationUtil.getStringFromDb("session_label_registered");
			int colorRegistered = Color.rgb(46,204,113);

			if (regIsRequired) {
				tagContainer.setVisibility(View.VISIBLE);

				// Any persprog row for this session counts as registered, whichever attendee it
				// belongs to.
				boolean isRegistered = Database.countRowsWhere("persprog","sessionid", session.getText("id","")) > 0;
				boolean isClosed = session.getText("isclosed").equals("1");
				boolean isFull = session.getText("isfull").equals("1");

				// Full and closed tags can both show; "registration required" is added only when
				// neither applies and the user is not registered.
				if (isFull)
					tagContainer.addView(new RoundedLabelView(context, labelFull, Color.WHITE, colorFull));

				if (isClosed)
					tagContainer.addView(new RoundedLabelView(context, labelClosed, Color.WHITE, colorClosed));

				if (isRegistered)
					tagContainer.addView(new RoundedLabelView(context, labelRegistered, Color.WHITE, colorRegistered));
				else if (!isFull && !isClosed)
					tagContainer.addView(new RoundedLabelView(context, labelRegistrationRequired, Color.WHITE, colorRegistrationRequired));
			}
			else {
				// A session that does not require registration still gets the tag if a child
				// session (parentid equals this id) does, unless agenda data is kept locally.
				boolean isChild = Database.countRowsWhere("sessions", "registrationrequired = 1 AND parentid", session.getText("id", "")) > 0;

				if (isChild && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled() && !AgendaSettings.getForCurrentEvent().isStoreLocally()) {
					tagContainer.setVisibility(View.VISIBLE);
					tagContainer.addView(new RoundedLabelView(context, labelRegistrationRequired, Color.WHITE, colorRegistrationRequired));
				}

			}
		}

		cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				Intent intent = new Intent();
				intent.putExtra("id", session.getText("id"));
				Navigator.openActivity(getActivity(), intent, Navigator.sessionDetail, LocalizationUtil.getStringFromDb("session_title_detail"));
			}
		});

		// Any non-null premium value, even "0", colours the row with the premium background, and
		// this replaces the transparent drawable set above.
		String cellPremiumRec = session.getText("premium");
		if (cellPremiumRec != null) {
			int premiumCellBgColor = LocalizationUtil.getEventInt("premiumCellBgColor");
			cell.setBackgroundColor(premiumCellBgColor);
		}

		return cell;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A refresh is needed only when launcher module "105" or "110" is enabled.
        needsRefresh = LauncherModules.isEnabled("105") || LauncherModules.isEnabled("110");

        Bundle arguments = getArguments();

        if (arguments != null) {
            if(arguments.containsKey("isFromAgenda"))
                fromAgenda = arguments.getBoolean("isFromAgenda");

            if(arguments.containsKey("isFromAgendaMeeting"))
                checkinDisabled = arguments.getBoolean("isFromAgendaMeeting");

            if (arguments.containsKey("isModuleAgenda"))
                isModuleAgenda = arguments.getBoolean("isModuleAgenda");

            // Only "1" or "0" change isInAgenda; any other value leaves it false.
            if (arguments.containsKey("myagenda")) {
                String myagenda = getArguments().getString("myagenda");
                if (myagenda != null) {
                    if (myagenda.equalsIgnoreCase("1")) {
                        isInAgenda = true;
                    } else if (myagenda.equalsIgnoreCase("0")) {
                        isInAgenda = false;
                    }
                }
            }

            if (arguments.containsKey("isChildAgenda"))
                getArguments().getBoolean("isChildAgenda");
        }

   		setHasOptionsMenu(true);
		// Registered in onCreate, so the receiver lives with the fragment rather than with its
		// view.
		BroadcastHelper.register(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", launcherUpdateReceiver);
    }

	/**
	 * Sends accept or decline for the meeting; the action is the clicked view id, and anything but
	 * R.id.accept counts as decline.
	 */
	private void respondToMeeting(final int action) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
        // Not cancelable, so the user cannot act again before the callback dismisses it.
        progressDialog.setCancelable(false);

        progressDialog.show();

        MeetingRequests.MeetingCallback callback = new MeetingRequests.MeetingCallback() {
            @Override
            public void onSuccess() {
                String meetingstatus = action == R.id.accept ? "confirmed" : "declined";

                ContentValues values = new ContentValues();
                values.put("meetingstatus", meetingstatus);

                // Both values go through sqlEscapeString so they stay quoted SQL literals; only
                // this attendee's row for the session is changed.
                Database.updateWhere("persprog",values, "sessionid = " + DatabaseUtils.sqlEscapeString(String.valueOf(sessionId)) + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(String.valueOf(SessionStore.getAttendeeId(getContext()))));

                // Reloads before dismissing the dialog so the screen shows the new meeting status.
                reloadSession();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (meetingstatus.equalsIgnoreCase("confirmed")) {
                    EventTracker.track("acceptmeeting", "session", sessionId);
                } else {
                    EventTracker.track("declinemeeting", "session", sessionId);
                }

                // Buttons are hidden only on success; after an error they stay so the user can try
                // again.
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                DialogHelper.showAlert(getActivity(), false, "", message);
            }
        };

        MeetingRequests.respondToMeeting(getActivity(), callback, sessionId, action == R.id.accept);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids 498 and 5344 are share and notes; both still fall through to the superclass.
		switch (item.getItemId()) {

			case 498:
				shareSession();
				break;

			case 5344:
				// Notes need a logged-in user; otherwise the login prompt is shown instead.
				if (SessionStore.isLoggedIn()) {

					Intent intent = new Intent();
					intent.putExtra("type", "sessions");
					intent.putExtra("typeid", sessionId);
					intent.putExtra("eventid", session.getText("eventid"));
					intent.putExtra("displayTitle", session.getText("name"));
					Navigator.openActivity(getActivity(), intent, Navigator.notes, session.getText("name", ""));
					EventTracker.track("notes", "session", sessionId);
				}
				else
					promptLogin();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Chooses among opening the rating form, showing results or a toast, from event settings, the
	 * session's own toggles and pendingStatus.
	 */
	private void openRatingDialog(DataRecord ratingData) {
		EventTracker.track("sessionrating", "session", session.getText("id"));

		// Each setting defaults to "0", so a missing value counts as off.
		DataRecord ratingsnReviews = Database.getFirstRow("ratingsnreviewssettings", "eventid", EventManager.getInstance().getEventId());

		String allowRatings = ratingsnReviews.getText("showratings","0");
		String allowSessionRatings = ratingsnReviews.getText("allowsessionratings", "0");
		String allowSessionReviews = ratingsnReviews.getText("allowsessionreviews", "0");
		String allowReviews = ratingsnReviews.getText("showreviews","0");
		String allowAnonymousReviews = ratingsnReviews.getText("anonymous","0");
		String needsModeration = ratingsnReviews.getText("sessionmoderation","0");
		String ratingsModuleId = LauncherModules.getModuleValue("106", EventManager.getInstance().getEventId());

		// The session key is "allowSessionRating" with a capital R, unlike "allowsessionreview".
		boolean sessionRatingToggle =  session.getText("allowSessionRating", "0").equals("1");
		boolean sessionReviewToggle =  session.getText("allowsessionreview", "0").equals("1");

		boolean ratingsAllowed = allowReviews.equals("1") || allowRatings.equals("1");

		// With pending status "1" the form opens only if the user has no device id, no rating
		// status and a rating that is empty, "0" or "0.0".
		if ("1".equals(pendingStatus)) {
			String sourceDeviceId = ratingData == null ? "" : ratingData.getText("deviceid", "");
			String ownRating = ratingData == null ? "" : ratingData.getText("ownrating", "");
			String ownRatingStatus = ratingData == null ? "" : ratingData.getText("ratingstatus", "");

			if (StringUtil.isNullOrBlank(sourceDeviceId) && StringUtil.isNullOrBlank(ownRatingStatus)
					&& (StringUtil.isNullOrBlank(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating))) {
				new RatingReviewManager().openRatingReview
						(getActivity(), ratingsModuleId, "2", sessionId,"", session.getText("name"), "", "",
								sessionRatingToggle && allowSessionRatings.equals("1"),
								sessionReviewToggle && allowSessionReviews.equals("1"),
								allowSessionReviews.equals("1") && sessionReviewToggle &&  allowAnonymousReviews.equals("1"),
								needsModeration.equals("1"), ratingsAllowed, allowReviews.equals("1"), allowRatings.equals("1"));
				return;
			}

		} else if ("2".equals(pendingStatus)) {
			// With pending status "2" the form opens while there is no data or no review id yet.
			if (ratingData == null || !ratingData.hasValue("reviewid")) {
				new RatingReviewManager().openRatingReview
						(getActivity(), ratingsModuleId, "2", sessionId,"", session.getText("name"), "", "",
								sessionRatingToggle && allowSessionRatings.equals("1"), sessionReviewToggle && allowSessionReviews.equals("1"),
								allowSessionReviews.equals("1") && sessionReviewToggle &&  allowAnonymousReviews.equals("1"),
								needsModeration.equals("1"), ratingsAllowed, allowReviews.equals("1"), allowRatings.equals("1"));
				return;
			}
		}

		// Reached when no form opened; with neither ratings nor reviews shown the user only gets
		// the "already rated" message.
		if (!ratingsAllowed) {
			Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
		} else {
			new RatingReviewManager().openRatingResults(getActivity(), "2", sessionId, session.getText("name"),
					allowRatings.equals("1"), allowReviews.equals("1"), "", "", "",
					sessionRatingToggle && allowSessionRatings.equals("1"),
					sessionReviewToggle && allowSessionReviews.equals("1"));
		}
	}

    public void setUnreadCount(Integer unreadCount) {
        // Null and negative counts are ignored, so zero still clears the badge.
        if (unreadCount != null && unreadCount > -1) {
            counterViewModel.getCount().setValue(unreadCount);
        }
    }

    public void bindBadge(final Cell cell) {
		counterViewModel.getCount().observe(vftytuyjnbhvfcs(), new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				if (detailData != null) {
					// Above nine the badge shows "9+" to keep it short; nothing changes until
					// detailData has loaded.
					if (integer > 0) {
						cell.badge.setVisibility(View.VISIBLE);
						cell.badge.setText(integer > 9 ? "9+" : integer.toString());
					} else {
						cell.badge.setVisibility(View.GONE);
					}
				}
			}
		});
    }

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		super.onViewCreated(v, savedInstanceState);

		// Without a session id there is nothing to show, so the fragment closes itself.
		if (!session.hasValue("id"))
			Navigator.closeFragment(this);
	}
}
