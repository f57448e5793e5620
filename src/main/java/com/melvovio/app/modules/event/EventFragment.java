package com.melvovio.app.modules.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

/**
 * One event of the app (the "id" or "eventid" argument) as the event list presents it: logo, name
 * and dates, description, address and contact cells, and a cell that opens the event's launcher
 * the way choosing the event does.
 */
public class EventFragment extends BaseFragment {

	private String eventId;

	private void addCell(String text, View.OnClickListener listener, int icon) {
		ViewUtils.addClickableCell(rootView, text, listener, ViewUtils.tintDrawableMultiply(getActivity(), icon,
				LocalizationUtil.getEventInt("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.transparentDrawable());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		eventId = args.getString("id", args.getString("eventid", EventManager.getInstance().getEventId()));
		final DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);

		Tracker.trackScreen(this, Tracker.buildScreenName("21", "event", eventId));

		RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
		String logo = event.hasValue("eventlogobig") ? event.getText("eventlogobig", false) : event.getText("imageurl", false);
		if (!StringUtil.isNullOrBlank(logo)) {
			image.setIconType(3);
			ImageUtil.showImage(image, logo);
		} else {
			image.setVisibility(View.GONE);
			TextView initial = (TextView) rootView.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			initial.setText(StringUtil.initials(event.getText("name")));
		}
		((TextView) rootView.findViewById(R.id.name)).setText(Html.fromHtml(event.getTextOrDefault("name", "")).toString());
		((TextView) rootView.findViewById(R.id.sub)).setText(StringUtil.formatDateRange(getActivity(),
				event.getValue("datefrom"), event.getValue("dateto")));

		if (event.hasValue("description")) {
			ViewUtils.addSpannedCell(rootView, Html.fromHtml(event.getText("description", false)));
		}
		if (event.hasValue("address")) {
			addCell(event.getText("address"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openMap(getActivity(), event.getText("address"));
				}
			}, R.drawable.icon_navigate_white);
		}
		if (event.hasValue("website")) {
			addCell(event.getText("website"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openUrl(EventFragment.this, event.getText("website"), event.getText("name"));
				}
			}, R.drawable.icon_website);
		}
		if (event.hasValue("email")) {
			addCell(event.getText("email"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.composeEmail(getActivity(), event.getText("email"));
				}
			}, R.drawable.icon_email);
		}
		if (event.hasValue("id")) {
			addCell(LocalizationUtil.getStringFromDb("events_action_open"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.EventTracker.track("openevent", "event", eventId);
					EventLaunchRouter.openEventWithDefaults(getActivity(), new Intent(), eventId);
				}
			}, R.drawable.icon_menu_forward);
		}
		return rootView;
	}
}
