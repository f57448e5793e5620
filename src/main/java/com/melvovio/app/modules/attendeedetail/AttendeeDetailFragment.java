/*
 * Shows the detail screen for one attendee row read from the local "attendees" table, building a
 * column of cells for photo or initials, name, function and company, description, contact and
 * social actions, module-dependent actions, attachments, meta values and a footer. Most cells
 * appear only when the row has the matching field or when a launcher of a given module type exists
 * for the attendee's event. Clicks start intents or other screens and log through EventTracker.
 * The id comes from the arguments, with saved state as a fallback, and is saved again in
 * onSaveInstanceState. onCreateOptionsMenu reloads the row to add a share item, and onResume logs
 * the view and refreshes the attachment section built in onCreateView.
 */
package com.melvovio.app.modules.attendeedetail;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.chat.ChatManager;
import com.melvovio.app.utils.ConfbagHandler;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DocumentLinks;
import com.melvovio.app.utils.EntityFooterHelper;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

public class AttendeeDetailFragment extends BaseFragment {

	/**
	 * Key of the shown row in "attendees"; saved under "id", used in every tracking call, and
	 * compared with the user id in isOwnAttendee, so it must be non-null once onCreateView has
	 * run.
	 */
	private String attendeeId;
	/**
	 * Set only when attachments are enabled for attendees in the event; it stays null otherwise,
	 * which onResume checks before refreshing.
	 */
	private ConfbagHandler attachmentSection;

	/**
	 * Row loaded in onCreateView and loaded again in onCreateOptionsMenu; click listeners read it
	 * when clicked, so they see whichever load ran last.
	 */
	DataRecord attendee;
	/**
	 * Id of the attendees launcher for the attendee's event, used to load attachments and to build
	 * the module link in onActivityResult.
	 */
	private String launcherId;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "id" key as the arguments, so onCreateView can restore the id when the
		// arguments lack one.
		outState.putString("id", attendeeId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the share item cannot appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);

		// The argument id wins; saved state is read only when the argument is null.
		attendeeId = getArguments().getString("id");

		if (attendeeId != null) {
			attendee = DatabaseHelper.getFirstRow("attendees", "id",
					attendeeId);
		}
		// Example: arguments without "id" but saved state holding "42" give attendeeId "42" and
		// load that row here; if both are present, the argument id is kept and this block does
		// nothing.
		if (savedInstanceState != null) {
			if (attendeeId == null) {
				attendeeId = savedInstanceState.getString("id");
				attendee = DatabaseHelper.getFirstRow("attendees",
						"id", attendeeId);
			}
		}

		// Screen name combines the code "14", "detail" and the id; "14" is the same code checked
		// in onCreateOptionsMenu and the notes block.
		String screenName = Tracker.buildScreenName("14", "detail", attendeeId);
		Tracker.trackScreen(this, screenName);

		RoundedImageView imageview = (RoundedImageView) rootView
				.findViewById(R.id.image);
		TextView txt = (TextView) rootView.findViewById(R.id.name);
		TextView sub = (TextView) rootView.findViewById(R.id.sub);

		// Looks up the launcher whose module type is the id mapped for ATTENDEES, within the
		// attendee's own event.
		launcherId = LauncherModules.getLauncherIdByModuleType(
				LauncherModules.moduleTypeIds.get(LauncherModules.ATTENDEES), attendee.getText("eventid"));

		// With an image URL the photo is shown; otherwise the image view is removed and a text
		// view shows the initials made from first name and last name.
		if (attendee.hasValue("imageurl")) {
			ImageUtil.showImage(imageview,
					attendee.getText("imageurl", false));
		} else {
			imageview.setVisibility(View.GONE);
			TextView tv = (TextView) rootView.findViewById(R.id.initial);
			tv.setVisibility(View.VISIBLE);
			tv.setText(StringUtil.initials(attendee.getText("firstname"),
					attendee.getText("name")));
		}

		txt.setText(attendee.getText("firstname") + " "
				+ attendee.getText("name"));

		// Example: function "CEO" and company "Acme" give "CEO, Acme"; an empty function with
		// company "Acme" gives " Acme"; no company leaves just the function.
		String function = attendee.getTextOrDefault("function", "");
		function += attendee.hasValue("company") ? (function.length() > 0 ? ", "
				: " ") + attendee.getText("company") : "";
		sub.setText(function);

		if (attendee.hasValue("description")) {
			// The description is parsed as HTML for the cell text, then the raw value is passed
			// again so link text can be set on the same text view.
			Spanned spanned = Html
					.fromHtml(attendee.getText("description", false).toString());
			Cell descriptionCell = ViewUtils.addSpannedCell(
					rootView, spanned);
			ViewUtils.setLinkTextIfValid(descriptionCell.textView,
					attendee.getText("description", false));
		}

		// Email
		Cell emailCell = ViewUtils.addClickableCell(
				rootView, attendee.getText("email"),
				new OnClickListener() {
					public void onClick(View v) {
						IntentUtils.sendEmail(getActivity(), attendee.getText("email"));

						EventTracker.track("mail",
								"attendees", attendeeId, attendee.getText("email"));
					}
				},
				ViewUtils.tintDrawableMultiply(
						getActivity(),
						R.drawable.icon_email,
						LocalizationUtil
								.getEventInt("actionImageOverlayColor")));
		// The email cell is added with no hasValue check, unlike the cells below, so it is built
		// even when the row has no email.
		emailCell.setBackgroundDrawable(ViewUtils.transparentDrawable());

		if (attendee.hasValue("phonenr")) {
			Cell phoneCell = ViewUtils
					.addClickableCell(
							rootView,
							attendee.getText("phonenr"),
							new OnClickListener() {
								public void onClick(View v) {
									// Unlike the other actions, the dial call also receives the
									// fragment itself next to the activity.
									IntentUtils.dial(getActivity(),
											attendee.getText("phonenr"),
											AttendeeDetailFragment.this);
									EventTracker.track("call",
											"attendees", attendeeId, attendee.getText("phonenr"));
								}
							},
							ViewUtils.tintDrawableMultiply(
									getActivity(),
									R.drawable.icon_tel,
									LocalizationUtil
											.getEventInt("actionImageOverlayColor")));
			phoneCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		// The LinkedIn, Twitter and Facebook cells follow one pattern: shown only when the field
		// has a value, opening that stored value as a URL on click and tracking it under the
		// network's name.
		if (attendee.hasValue("linkedin")) {
			Cell cell = ViewUtils.addClickableCell(
					rootView,
					LocalizationUtil
							.getStringFromDb("attendee_action_show_linkedin"),
					new OnClickListener() {
						public void onClick(View v) {
							IntentUtils.openUrl(AttendeeDetailFragment.this, attendee.getText("linkedin"), "");
							EventTracker.track("linkedin",
									"attendees", attendeeId, attendee.getText("linkedin"));
						}
					},
					ViewUtils.tintDrawableMultiply(
							getActivity(),
							R.drawable.icon_linkedin,
							LocalizationUtil
									.getEventInt("actionImageOverlayColor")));
			cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		if (attendee.hasValue("twitter")) {
			Cell cell = ViewUtils
					.addClickableCell(
							rootView,
							"Twitter",
							new OnClickListener() {
								public void onClick(View v) {
									IntentUtils.openUrl(AttendeeDetailFragment.this, attendee
											.getText("twitter"), "");
									EventTracker.track("twitter",
											"attendees", attendeeId, attendee.getText("twitter"));
								}
							},
							ViewUtils.tintDrawableMultiply(
									getActivity(),
									R.drawable.sestwit,
									LocalizationUtil.getEventInt(
											"actionImageOverlayColor")));
			cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		if (attendee.hasValue("facebook")) {
			Cell cell = ViewUtils
					.addClickableCell(
							rootView,
							"Facebook",
							new OnClickListener() {
								public void onClick(View v) {
									IntentUtils.openUrl(AttendeeDetailFragment.this, attendee
											.getText("facebook"), "");
									EventTracker.track("facebook",
											"attendees", attendeeId, attendee.getText("facebook"));
								}
							},
							ViewUtils.tintDrawableMultiply(
									getActivity(),
									R.drawable.sesfb,
									LocalizationUtil.getEventInt(
											"actionImageOverlayColor")));
			cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		if (attendee.hasValue("country")) {
			// Passing a null listener makes the country cell display-only, and unlike the others
			// its background is left unchanged.
			ViewUtils.addClickableCell(
					rootView,
					attendee.getText("country"),
					null,
					ViewUtils.tintDrawableMultiply(
							getActivity(),
							R.drawable.icon_flag,
							LocalizationUtil
									.getEventInt("actionImageOverlayColor")));
		}

		// Offered only on someone else's profile and only when there is a phone number or email to
		// save.
		if (!isOwnAttendee()
				&& (attendee.hasValue("phonenr") || attendee
						.hasValue("email"))) {
			Cell contactCell = ViewUtils.addClickableCell(
					rootView,
					LocalizationUtil
							.getStringFromDb("attendee_action_add_to_contacts"),
					new OnClickListener() {
						public void onClick(View v) {
							String fullname = attendee
									.getText("firstname")
									+ " "
									+ attendee.getText("name");

							// Email and address fall back to empty strings; the phone number is
							// passed as read.
							IntentUtils.addToContacts(getActivity(), fullname,
									attendee.getText("phonenr"), attendee.getTextOrDefault("email", ""),
									attendee.getTextOrDefault("address", ""));
							EventTracker.track("addcontact",
									"attendees", attendeeId);
						}
					},
					ViewUtils.tintDrawableMultiply(
							getActivity(),
							R.drawable.icon_contact,
							LocalizationUtil
									.getEventInt("actionImageOverlayColor")));
			contactCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		if (attendee.hasValue("address")) {
			Cell navigateCell = ViewUtils
					.addClickableCell(
							rootView,
							attendee.getText("address"),
							new OnClickListener() {
								public void onClick(View v) {
									IntentUtils.openMap(getActivity(),
											attendee
													.getText("address"));
								}
							},
							ViewUtils.tintDrawableMultiply(
									getActivity(),
									R.drawable.icon_navigate_white,
									LocalizationUtil
											.getEventInt("actionImageOverlayColor")));
			navigateCell.setBackgroundDrawable(ViewUtils
					.transparentDrawable());
		}

		// Each where clause here ends in a column name with the value passed separately; this one
		// requires a module type "95" launcher in the attendee's event, and the matching row then
		// gives the cell title.
		if (!isOwnAttendee()
				&& DatabaseHelper
						.countRowsWhere("launchers", "eventid == '"
								+ attendee.getText("eventid") + "' AND moduletypeid", "95") > 0) {
			final DataRecord launcher = DatabaseHelper
					.getFirstRow("launchers",
							"eventid == '" + attendee.getText("eventid") + "' AND moduletypeid",
									"95");
			ViewUtils.addClickableCell(
					rootView,
					launcher.getText("title"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Logged-out users get onLoaded() instead of navigation, and tracking
							// happens only when the screen is actually opened.
							if (SessionStore.isLoggedIn()) {
								Intent intent = new Intent();

								intent.putExtra("eventid",
										launcher.getText("eventid"));
								intent.putExtra("attendeeid",
										attendee.getText("id"));

								Navigator
										.openActivity(
												getActivity(),
												intent,
												Navigator.meetingRequestClassName,
												LauncherModules.getLauncherTitle("95", launcher.getText("eventid")));

								EventTracker.track("meetingrequest", "attendees", attendeeId);

							} else {
								onLoaded();
							}
						}
					},
					ViewUtils.tintDrawableInPlace(getActivity().getResources()
							.getDrawable(R.drawable.icon_meeting_request),
							LocalizationUtil
									.getEventInt("actionImageOverlayColor")));
		}

		// Needs another user's profile and a module type "64" launcher in the event;
		// allowmessaging must then be exactly "1", so a missing value counts as "0" and hides the
		// cell.
		boolean showChat = !isOwnAttendee()
				&& DatabaseHelper.countRowsWhere("launchers",
						"eventid == '" + attendee
								.getText("eventid") + "' AND moduletypeid", "64") > 0;
		showChat &= attendee.getTextOrDefault("allowmessaging", "0").equals("1");

		if(showChat) {
			final String title = LocalizationUtil.getStringFromDb("attendee_action_send_message");
			Cell messageCell = ViewUtils.addClickableCell(
					rootView,
					title,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (SessionStore.isLoggedIn()) {
								Intent intent = new Intent();

								intent.putExtra("attendeeid",
										attendee.getText("id"));

								Navigator
										.openActivity(
												getActivity(),
												intent,
												Navigator.sendMessageClassName,
												title);
								EventTracker.track("sendmessage", "attendees", attendeeId);
							} else {
								onLoaded();
							}
						}
					},
					ViewUtils.tintDrawableMultiply(
							getActivity(),
							R.drawable.icon_chat,
							LocalizationUtil
									.getEventInt("actionImageOverlayColor")));
			messageCell.setBackgroundDrawable(ViewUtils
					.transparentDrawable());
		}

		// The conditions short-circuit in order, so the two database counts are skipped on the
		// user's own profile or when there is no registrantid; the event must also have a "101"
		// launcher and a messagingsettings row with enablechat '1'.
		boolean allowChat = !isOwnAttendee()
				&& attendee.hasValue("registrantid")
						&& DatabaseHelper.countRowsWhere(
								"launchers", "eventid == '"+attendee.getText("eventid")+"' AND moduletypeid",
										"101") > 0
								&& DatabaseHelper.countRowsWhere(
										"messagingsettings", "enablechat = '1' AND eventid",
										attendee.getText("eventid")) > 0;

		// As with allowmessaging, a missing visibleinchat defaults to "0" and hides the chat cell.
		// This cell shares its title with the message cell above, so both can appear with the same
		// label.
		allowChat &= attendee.getTextOrDefault("visibleinchat", "0").equals("1");

		if (allowChat) {
			final String title = LocalizationUtil.getStringFromDb("attendee_action_send_message");
			Cell messageCell = ViewUtils.addClickableCell(
					rootView,
					title,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (SessionStore.isLoggedIn()) {
								// Opens a direct chat by registrant id rather than attendee id,
								// passing the loadingDialog inherited from the base fragment.
								ChatManager.openDirectChat(getActivity(),
										attendee.getText("registrantid"),loadingDialog, null);
							} else {
								onLoaded();
							}
						}
					},
					ViewUtils.tintDrawableMultiply(
							getActivity(),
							R.drawable.icon_chat,
							LocalizationUtil
									.getEventInt("actionImageOverlayColor")));
			messageCell.setBackgroundDrawable(ViewUtils
					.transparentDrawable());
		}

		if(LauncherModules.isAttachmentEnabled(LauncherModules.ATTENDEES,
				attendee.getText("eventid"))) {
			// The handler is kept in the field so onResume can refresh it, and it is loaded with
			// the attendees launcher found earlier.
			attachmentSection = new ConfbagHandler(this, rootView,
					ConfbagHandler.Kind.attendee, attendee.getText("id"),
					attendee.getText("eventid"), null);
			attachmentSection.load(launcherId);
		}

		// The personal program button is created for every attendee, with no launcher or login
		// check here.
		new PersonalProgramManager(getActivity(), rootView,
				PersonalProgramManager.PersonalProgramItemType.attendee,
				attendeeId, attendee.getText("eventid")).createButton();


		// Visibility depends on launcher "14" in the current event, but the label comes from the
		// "35" launcher title in the attendee's event.
		if(LauncherModules.hasLauncherInCurrentEvent("14")) {
			final String notesName = LauncherModules.getLauncherTitle("35", attendee.getText("eventid"));
			Cell notescell = ViewUtils.addClickableCell(rootView, notesName, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SessionStore.isLoggedIn()) {
						Intent intent = new Intent();
						// The extras match those of the action_notes menu case, except that typeid
						// here is attendeeId rather than the row's id field.
						intent.putExtra("type", "attendees");
						intent.putExtra("typeid", attendeeId);
						intent.putExtra("eventid", attendee.getText("eventid"));
						String displayTitle = StringUtil.joinWithSpace(attendee
								.getText("firstname"), attendee.getText("name"));

						intent.putExtra("displayTitle", displayTitle);
						Navigator.openActivity(getActivity(), intent,
								Navigator.notesClassName, displayTitle);

						EventTracker.track("notes",
								"attendees", attendeeId);
					}else{
						onLoaded();
					}
				}
			}, ViewUtils.tintDrawableMultiply(
					getActivity(),
					R.drawable.icon_notes_agenda,
					LocalizationUtil
							.getEventInt("actionImageOverlayColor")));
			notescell.setBackgroundDrawable(
					ViewUtils.transparentDrawable());
		}

		// This count has no event filter, so a "78" launcher in any event qualifies, together with
		// the messaging permission check.
		if (DatabaseHelper.countRowsWhere("launchers", "moduletypeid",
				"78") > 0 && SessionStore.canUseMessaging(getActivity())) {
			if (attendee.getTextOrDefault("allowmessaging", "0").equals("1")) {
				final DataRecord launcher = DatabaseHelper
						.getFirstRow("launchers", "moduletypeid", "78");
				// The first "78" launcher supplies the title, falling back to "Messages"; the
				// click opens the screen with no login check.
				final String title = launcher.getTextOrDefault("title", "Messages");
				ViewUtils.addClickableCell(
						rootView,
						title,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();

								intent.putExtra("attendeeid",
										attendee.getText("id"));

								Navigator
										.openActivity(
												getActivity(),
												intent,
												Navigator.messagesClassName,
												title);
							}
						},
						ViewUtils.tintDrawableMultiply(
								getActivity(),
								R.drawable.icon_meet_request,
								LocalizationUtil
								.getEventInt("actionImageOverlayColor")))
				.setBackgroundDrawable(ViewUtils.transparentDrawable());
			}
		}

		// One attachment cell is added for each confbag row linked to this attendee, labelled by
		// the resolved document link.
		for (final DataRecord row : DatabaseHelper.queryRows("confbag",
				"itemtable == 'attendees' AND tableid", attendeeId)) {
			String linkTitle = DocumentLinks.resolveLink(row
					.getText("documentlink"));
			ViewUtils.addClickableCell(
					rootView,
					linkTitle,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The document opens straight away only when both read and write
							// storage permissions are granted.
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
									ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
								IntentUtils.openDocument(getActivity(), row.getText("documentlink"));
							} else {
								// Remember the document so it can be opened once the permission is granted
								pendingPermissions.add(new PendingPermission(80, row.getText("documentlink")));
								// Request code 80 matches the code stored in the pending entry
								// above, so the result can be matched to this document.
								ActivityCompat.requestPermissions(getActivity(),
										new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
										80);
							}
						}
					},
					ViewUtils.tintDrawableMultiply(
							getActivity(),
							R.drawable.icon_attachment,
							LocalizationUtil
							.getEventInt("actionImageOverlayColor")))
			.setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		// Meta values and the footer come after all action cells.
		ViewUtils.addMetaValues(this, "attendees", attendeeId, rootView);

		EntityFooterHelper.addFooter(this, rootView, "attendees",
				attendee.getText("id"));

		return rootView;
	}

	private boolean isOwnAttendee() {
		// True when the shown attendee is the logged-in user; the chat, contact and meeting cells
		// are hidden in that case.
		return attendeeId.equals(SessionStore.getUserId(getContext()));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so returning from any screen opened here logs another view.
		EventTracker.track("attendees", attendeeId);

		if (attachmentSection != null) {
			attachmentSection.refresh();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Unlike onCreateView, this reads only the arguments, with no fallback to saved state.
		attendeeId = getArguments().getString("id");

		attendee = DatabaseHelper.getFirstRow("attendees", "id",
				attendeeId);

		// The share item is added only when launcher "14" exists for the attendee's event, and it
		// is shown in the action bar if there is room.
		if (LauncherModules.hasLauncher("14",
				attendee.getText("eventid"))) {

			MenuItem action_show = menu.add(0, R.id.action_share, 0,
					LocalizationUtil
							.getStringFromDb("attendee_action_share"));
			action_show.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			action_show.setIcon(ViewUtils.tintDrawableMultiply(getActivity(),
					R.drawable.icon_share, LocalizationUtil
							.getEventInt("navigationColor")));

		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both cases still fall through to the superclass, whose return value is passed back.
		switch (item.getItemId()) {

		case R.id.action_share:

			shareAttendee();

			break;

		case R.id.action_notes:

			Intent intent = new Intent();
			intent.putExtra("type", "attendees");
			intent.putExtra("typeid", attendee.getText("id"));
			intent.putExtra("eventid", attendee.getText("eventid"));
			String displayTitle = StringUtil.joinWithSpace(attendee.getText("firstname"), attendee.getText("name"));
			intent.putExtra("displayTitle", displayTitle);
			Navigator.openActivity(getActivity(), intent,
					Navigator.notesActionClassName, displayTitle);

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void shareAttendee() {
		// The share text is first name, a space, then last name, the same form as the header.
		String share = attendee
				.getText("firstname") + " " + attendee
				.getText("name");
		Intent shareIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				EventManager.getInstance()
						.getAppName(getActivity()));
		shareIntent
				.putExtra(android.content.Intent.EXTRA_TEXT, share);

		// ShareHelper receives the name text with the localized share label as its title.
		ShareHelper.share(getActivity(), share, null, LocalizationUtil.getStringFromDb("attendee_action_share"));
		EventTracker.track("share", "attendees", attendeeId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hand a link to this detail back to the calling activity
		if (resultCode == 415 && data == null) {
			// Example: launcherId "7" and attendeeId "42" give linktomodule
			// "/launcherId:7/detailId:42"; the activity then returns code 415 with this data and
			// finishes.
			data = new Intent();
			data.putExtra("eventid", attendee.getText("eventid"));
			data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + attendeeId);
			getActivity().setResult(415, data);
			getActivity().finish();
		}
		// The superclass still runs, receiving the newly built data when it was created above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
