/*
 * Builds the detail screen for one event. It loads the event row by id from the local database,
 * then its venue row and its image metavalues. It fills a header and a date line, then a stack of
 * optional cells: description, tickets, schedule, calendar, contact, travel, navigation and
 * gallery. Each cell appears only when its column has a value, and its click handler opens an
 * intent or activity and logs an analytics event keyed by the event id. The inflated view is
 * cached in a field and reused on later onCreateView calls instead of being rebuilt. The event id
 * comes from the fragment arguments, falls back to saved instance state, and is saved again so the
 * screen can be restored.
 */
package com.melvovio.app.modules.event;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.Separator;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoFragment extends BaseFragment {

	/**
	 * Row from the "events" table whose id equals eventId. Every click handler and the share
	 * action read it, so onCreateView must load it before any of them can run.
	 */
	DataRecord event;
	/**
	 * Row from "venues" matched by the event's venueid; it supplies the venue name, address and
	 * travel info.
	 */
	DataRecord venue;
	/**
	 * Taken from the "id" argument in onCreateView, from saved state when that argument is
	 * missing, and written back in onSaveInstanceState.
	 */
	String eventId;
	/**
	 * Cached root view, kept across onCreateView calls so content that is already built is reused.
	 */
	View rootView10;

	/**
	 * Shares the event name as plain text through ShareHelper with the localized share title, then
	 * logs a "share" analytics event for this event id.
	 */
	public void shareEvent() {
		String body = event.getText("name");

		Intent sendIntent;
		sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(getActivity()));
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		ShareHelper.share(getActivity(), body, null, LocalizationUtil.getStringFromDb("attendee_action_share"));

		Analytics.EventTracker.track("share", "event", eventId);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The share item is added only when LauncherModules.hasLauncher accepts "21" with this
		// event's eventid. Its id 112 must match the case in onOptionsItemSelected, and its icon
		// is tinted with the navigationColor value.
		if (LauncherModules.hasLauncher("21", event.getText("eventid"))) {
			MenuItem share = menu.add(0, 112, 0, LocalizationUtil.getStringFromDb("attendee_action_share"));
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_share, LocalizationUtil.getEventInt("navigationColor")));
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 112 is the share item added in onCreateOptionsMenu. Every selection, 112 included,
		// still returns the superclass result.
		switch (item.getItemId()) {
		case 112:
			shareEvent();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume logs a "launcher" event with the launcherid argument, or null when that key
		// is absent. getArguments is dereferenced here, so the fragment must have been given
		// arguments.
		Analytics.EventTracker.track("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "id", the same key onCreateView reads back when the arguments carry no id.
		outState.putString("id", eventId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the host includes this fragment when building the options
		// menu and calls onCreateOptionsMenu.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Passes the event's start and end dates, name, description and the venue address to
	 * IntentUtils. Name, description and address default to empty strings, and the dates are
	 * passed as stored. The view argument is never read, which is why the calendar cell passes
	 * null.
	 */
	public void addToCalendar(View view) {
		IntentUtils.openMapsCalendar(getActivity(), event.getText("datefrom"), event.getText("dateto"), event.getText("name", ""), event.getText("description", ""),
				venue.getText("address", ""), true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		Tracker.trackScreen(this, Tracker.buildScreenKey("21", "detail", eventId));
		// Read on every call and overwrites the field; when the argument is absent eventId becomes
		// null and the saved-state fallback below supplies it.
		eventId = getArguments().getString("id");

		// Content is built only when DeviceUtils.isNotInViewGroup accepts the cached root.
		// Otherwise the else branch removes the cached root from its current parent and returns it
		// unchanged.
		if (DeviceUtils.isNotInViewGroup(rootView10)) {
			rootView10 = inflater.inflate(R.layout.infoevent, container, false);

			// Saved state is consulted only inside the build branch, and only when the arguments
			// gave no id.
			if (savedInstanceState != null) {
				if (eventId == null) {
					eventId = savedInstanceState.getString("id");
				}
			}

			event = DatabaseHelper.getFirstRow("events", "id", eventId);
			// The venue lookup uses the event's venueid, so the event row has to be loaded first.
			venue = DatabaseHelper.getFirstRow("venues", "id", event.getText("venueid"));

			((TextView) rootView10.findViewById(R.id.naamEvent)).setTextColor(LocalizationUtil.getEventInt("textcolor"));
			((TextView) rootView10.findViewById(R.id.fromtoDate)).setTextColor(LocalizationUtil.getEventInt("textcolor"));

			// Collects the value column of each image metavalue attached to this event. The first
			// image can feed the blurred header, and the remaining ones feed the gallery cell.
			List<String> images = new ArrayList<String>();
			String query = "SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'event' AND parentId == '" + event.getText("id") + "'";
			List<DataRecord> recs = DatabaseHelper.rawQueryAll(query);
			for (DataRecord dataRecord : recs) {
				images.add(dataRecord.getText("value"));
			}

			ViewUtils.setDescription(rootView10.findViewById(R.id.header), event.getText("name"), event.getText("datefrom"), event.getText("dateto"),
					venue.getText("name"), venue.getText("address"));

			// The address label shows the name on its own line above the address when a name
			// exists, otherwise just the address. For example, name "Hall A" and address "Main St
			// 1" give two lines.
			if (venue.hasValue("address") || venue.hasValue("name")) {
				String name = venue.hasValue("name") ? venue.getText("name") + "\n" : "";
				((TextView) rootView10.findViewById(R.id.address)).setText(name + venue.getText("address", ""));

				((TextView) rootView10.findViewById(R.id.address)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
			}

			ViewUtils.setLabelOrHide(R.id.naamEvent, event.getText("name"), rootView10);
			((TextView) rootView10.findViewById(R.id.naamEvent)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));

			// A start date equal to "1970-01-01" is handled like a missing one, and an empty label
			// is passed to setLabelOrHide.
			if (event.hasValue("datefrom") && !event.getText("datefrom", "").equals("1970-01-01")) {

				// Equal start and end dates show one reformatted date. Otherwise the label shows
				// both, joined by " - ", each parsed with the yyyy-MM-dd pattern.
				if (event.getText("datefrom").equals(event.getText("dateto"))) {
					ViewUtils.setLabelOrHide(R.id.fromtoDate, TimeFormatter.reformatDate(getActivity(), event.getText("datefrom"), "yyyy-MM-dd"), rootView10);
				} else {

					ViewUtils.setLabelOrHide(
							R.id.fromtoDate,
							TimeFormatter.reformatDate(getActivity(), event.getText("datefrom"), "yyyy-MM-dd") + " - "
									+ TimeFormatter.reformatDate(getActivity(), event.getText("dateto"), "yyyy-MM-dd"), rootView10);
				}

			} else {
				ViewUtils.setLabelOrHide(R.id.fromtoDate, "", rootView10);
			}

			((TextView) rootView10.findViewById(R.id.fromtoDate)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));

			// The description is rendered from HTML into a spanned cell, and the same raw text is
			// also handed to addCell.
			if (event.hasValue("description")) {
				ViewUtils.addSeparator(LocalizationUtil.getStringFromDb("info_header_description"), rootView10);
				ViewUtils.addCell(ViewUtils.addSpannedCell(rootView10, Html.fromHtml(event.getText("description", false))).textView, event.getText("description", false));
			}

			// The ticket cell opens the ticketlink URL and logs that link together with the event
			// id. The transparent drawable replaces the cell's default background.
			if (event.hasValue("ticketlink")) {
				ViewUtils.addSeparator(LocalizationUtil.getStringFromDb("info_action_buy_tickets"), rootView10);

				View tickets = ViewUtils.addClickableCell(rootView10, LocalizationUtil.getStringFromDb("info_action_buy_tickets"),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								IntentUtils.openUrl(EventInfoFragment.this, event.getText("ticketlink"), "");
								Analytics.EventTracker.track("tickets", "event", eventId, event.getText("ticketlink"));
							}
						}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_ticket_black, LocalizationUtil.getEventInt("actionImageOverlayColor")));

				tickets.setBackgroundDrawable(ViewUtils.transparentDrawable());
			}

			// Fetches this event's schedule rows sorted by sortorder in descending order. The "+0"
			// makes SQLite compare the values as numbers, so "10" sorts above "9".
			List<DataRecord> schedule = DatabaseHelper.queryRowsOrdered("schedules", "eventid", event.getText("id"), "sortorder +0 DESC");

			LinearLayout schedules = (LinearLayout) rootView10.findViewById(R.id.container);

			// The schedule header is added only when at least one row exists, so an empty schedule
			// leaves the container untouched.
			if (schedule.size() > 0) {
				Separator s = new Separator(getActivity());
				s.setText(LocalizationUtil.getStringFromDb("info_header_schedule"));
				schedules.addView(s);
			}

			for (int i = 0; i < schedule.size(); i++) {

				DataRecord scheduleItem = schedule.get(i);

				String date = scheduleItem.getText("date");
				// The key column becomes the caption and the caption column becomes the
				// description. The description line is added above the caption in smaller 11sp
				// text.
				String caption = scheduleItem.getText("key");
				String description = scheduleItem.getText("caption");

				// 12 dp converted to pixels for the current screen density, used as padding on
				// every side of the row.
				int twelveDp = DensityUtils.dpToPx(12, getActivity());

				LinearLayout tll = new LinearLayout(getActivity());
				ViewUtils.setDescription(tll, caption, description);
				tll.setOrientation(LinearLayout.VERTICAL);
				tll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tll.setPadding(twelveDp, twelveDp, twelveDp, twelveDp);

				TextView td = new TextView(getActivity());
				td.setTextColor(LocalizationUtil.getEventInt("textcolor"));
				td.setText(description);
				td.setTextSize(11);
				td.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				td.setPadding(0, 0, 0, 5);
				tll.addView(td);

				TextView tt = new TextView(getActivity());
				tt.setTextColor(LocalizationUtil.getEventInt("textcolor"));
				tt.setText(caption);
				tt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tll.addView(tt);

				// A 1 dp translucent grey divider is added just before each row, so every row, the
				// first included, sits below a line.
				View v = new View(getActivity());
				v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(1, getActivity())));
				v.setBackgroundColor(Color.parseColor("#22222222"));

				// Fonts are applied to the finished row before it is added to the container.
				ViewUtils.applyFonts(tll);
				schedules.addView(v);
				schedules.addView(tll);
			}

			// The calendar cell is gated by a build-time boolean resource. It also needs both
			// dates, with a start date other than "1970-01-01".
			if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {

				if (event.hasValue("datefrom") && event.hasValue("dateto") && !event.getText("datefrom").equals("1970-01-01")) {
					ViewUtils.addSeparator(LocalizationUtil.getStringFromDb("info_header_calendar"), rootView10);
					View v = ViewUtils.addClickableCell(rootView10, LocalizationUtil.getStringFromDb("info_action_add_to_calendar"),
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									addToCalendar(null);
									Analytics.EventTracker.track("addtocalendar", "event", eventId);
								}
							}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_agenda, LocalizationUtil.getEventInt("actionImageOverlayColor")));
					v.setBackgroundDrawable(ViewUtils.transparentDrawable());
				}
			}

			// One contact header covers phone, email and website. The cells follow in phone,
			// website, email order, each only when its column has a value.
			if (event.hasValue("phonenr") || event.hasValue("email") || event.hasValue("website")) {
				ViewUtils.addSeparator(LocalizationUtil.getStringFromDb("info_header_contact"), rootView10);
			}

			if (event.hasValue("phonenr")) {
				View c = ViewUtils.addClickableCell(rootView10, event.getText("phonenr"), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IntentUtils.dialNumber(getActivity(), event.getText("phonenr"), EventInfoFragment.this);
						Analytics.EventTracker.track("call", "event", eventId, event.getText("phonenr"));
					}
				}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_tel, LocalizationUtil.getEventInt("actionImageOverlayColor")));
				c.setBackgroundDrawable(ViewUtils.transparentDrawable());

			}

			if (event.hasValue("website")) {
				View c = ViewUtils.addClickableCell(rootView10, event.getText("website"), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String url = event.getText("website");
						IntentUtils.openUrl(EventInfoFragment.this, url, "");
						Analytics.EventTracker.track("website", "event", eventId, event.getText("website"));
					}
				}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_website, LocalizationUtil.getEventInt("actionImageOverlayColor")));
				c.setBackgroundDrawable(ViewUtils.transparentDrawable());
			}

			if (event.hasValue("email")) {
				View c = ViewUtils.addClickableCell(rootView10, event.getText("email"), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IntentUtils.composeEmail(getActivity(), event.getText("email"));
						Analytics.EventTracker.track("mail", "event", eventId, event.getText("email"));
					}
				}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_email, LocalizationUtil.getEventInt("actionImageOverlayColor")));
				c.setBackgroundDrawable(ViewUtils.transparentDrawable());
			}

			// The travel header appears for either an address or travel info. Travel info opens an
			// HTML view through the "html" extra, and navigation passes the address to a map
			// intent.
			if (venue.hasValue("address") || venue.hasValue("travelinfo")) {
				ViewUtils.addSeparator(LocalizationUtil.getStringFromDb("info_header_travel_info"), rootView10);
			}

			if (venue.hasValue("travelinfo")) {
				View t = ViewUtils.addClickableCell(rootView10, LocalizationUtil.getStringFromDb("info_action_info"), new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						String html = venue.getText("travelinfo", false);
						Intent i = new Intent();
						i.putExtra("html", html);
						Navigator.openActivity(getActivity(), i, Navigator.htmlViewClassName, LocalizationUtil.getStringFromDb("info_action_info"));
						Analytics.EventTracker.track("travelinfo", "event", eventId);
					}
				}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_floorplan, LocalizationUtil.getEventInt("actionImageOverlayColor")));
				t.setBackgroundDrawable(ViewUtils.transparentDrawable());

			}

			if (venue.hasValue("address")) {
				View nav = ViewUtils.addClickableCell(rootView10, LocalizationUtil.getStringFromDb("info_action_navigate"), new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						IntentUtils.openMap(getActivity(), venue.getText("address"));
						Analytics.EventTracker.track("navigate", "event", eventId);
					}
				}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_navigate_white, LocalizationUtil.getEventInt("actionImageOverlayColor")));
				nav.setBackgroundDrawable(ViewUtils.transparentDrawable());
			}

			// The gallery cell needs at least two images because the gallery receives every image
			// after the first. For example, images [a, b, c] give urls "b,c,".
			if (images.size() > 1) {
				View images_ = ViewUtils.addClickableCell(rootView10, LocalizationUtil.getStringFromDb("info_action_images"), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String s = "";
						for (int i = 1; i < images.size(); i++) {
							s += images.get(i) + ",";
						}

						Intent i = new Intent(getActivity(), Gallery.class);
						i.putExtra("urls", s);
						startActivity(i);
					}
				}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_images, LocalizationUtil.getEventInt("actionImageOverlayColor")));
				images_.setBackgroundDrawable(ViewUtils.transparentDrawable());
			}

			// The round icon gets a titleFontColor border 2 dp wide and a white inner colour.
			RoundedImageView icon = (RoundedImageView) rootView10.findViewById(R.id.icon);

			icon.setColor(LocalizationUtil.getEventInt("titleFontColor"));
			icon.setInnerColor(Color.WHITE);
			icon.setBorderWidth(DensityUtils.dpToPx(2, getActivity()));

			// With a big logo, the icon shows it and the inner header gets a translucent black
			// overlay. Without one, the icon is hidden and the header takes titleBackgroundColor.
			if (event.hasValue("eventlogobig")) {
				ImageUtil.showImage(icon, event.getText("eventlogobig"));

				rootView10.findViewById(R.id.innerheader).setBackgroundColor(Color.parseColor("#99000000"));

				if (event.hasValue("eventcoverphoto")) {
					// Posted so it runs after layout, when innerheader has a measured height. The
					// background image is resized to that height before the cover photo loads.
					rootView10.findViewById(R.id.innerheader).post(new Runnable() {
						@Override
						public void run() {
							final int height = rootView10.findViewById(R.id.innerheader).getMeasuredHeight();
							final int width = rootView10.findViewById(R.id.innerheader).getMeasuredWidth();

							final ImageView headerImage = ((ImageView) rootView10.findViewById(R.id.header_bgimg));
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerImage.getLayoutParams();
							params.height = height;
							headerImage.setLayoutParams(params);
							ImageUtil.showImage(headerImage, event.getText("eventcoverphoto"));
						}
					});
				} else {
					rootView10.findViewById(R.id.innerheader).post(new Runnable() {
						@Override
						public void run() {
							final int height = rootView10.findViewById(R.id.innerheader).getMeasuredHeight();
							final int width = rootView10.findViewById(R.id.innerheader).getMeasuredWidth();

							final ImageView headerImage = ((ImageView) rootView10.findViewById(R.id.header_bgimg));
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerImage.getLayoutParams();
							params.height = height;
							headerImage.setLayoutParams(params);

							// Without a cover photo, the background uses the first event image, or
							// the big logo when there are no images. It is loaded at the header's
							// measured height and width and then blurred.
							ImageUtil.loadSizedAsync(images.size() == 0 ? event.getText("eventlogobig") : images.get(0), height, width,
									new ImageUtil.BitmapCallback() {
										
										@Override
										public void onLoaded(Bitmap bitmap) {
											// The callback can arrive after the fragment has lost
											// its activity. A null activity or null bitmap skips
											// the blur, and a null blur result leaves the image as
											// it was.
											if (bitmap != null && getActivity() != null) {
												Bitmap rounded = DensityUtils.blurBitmap(getActivity(), bitmap);
												if (rounded != null) {
													headerImage.setImageBitmap(rounded);
												}
											}
											
										}
									});
						}
					});
				}

			} else {
				icon.setVisibility(View.GONE);
				rootView10.findViewById(R.id.header).setBackgroundColor(LocalizationUtil.getEventInt("titleBackgroundColor"));
			}

			// Called after all built-in cells have been added, passing this event's id.
			ViewUtils.addMetaValues(this, "event", eventId, rootView10);
		} else {
			((ViewGroup) rootView10.getParent()).removeView(rootView10);
		}

		// Returns the cached view object, whether it was just built or reused from an earlier
		// call.
		return rootView10;
	}

}
