package com.melvovio.app.modules.eventinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * The extra information of an event (the "id" or "eventid" argument, the current event by
 * default): its name, dates and venue over the event's extra fields (its meta values), the part
 * that the event info screen lists below its fixed sections. Without extra fields it says there is
 * nothing to show.
 */
public class EventExtraFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (!DeviceUtils.isNotInViewGroup(rootView)) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			return rootView;
		}
		rootView = inflater.inflate(R.layout.infoevent, container, false);

		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		String eventId = args.getString("id", args.getString("eventid", EventManager.getInstance().getEventId()));
		Tracker.trackScreen(this, Tracker.buildScreenKey("21", "extra", eventId));

		DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
		DataRecord venue = DatabaseHelper.getFirstRow("venues", "id", event.getText("venueid"));

		rootView.findViewById(R.id.icon).setVisibility(View.GONE);
		rootView.findViewById(R.id.header).setBackgroundColor(LocalizationUtil.getEventInt("titleBackgroundColor"));
		ViewUtils.setLabelOrHide(R.id.naamEvent, event.getText("name"), rootView);
		ViewUtils.setLabelOrHide(R.id.address, venue.getText("name"), rootView);

		// As on the event info screen, "1970-01-01" means no date and a one-day event shows one date.
		String dates = "";
		if (event.hasValue("datefrom") && !event.getText("datefrom", "").equals("1970-01-01")) {
			dates = TimeFormatter.reformatDate(getActivity(), event.getText("datefrom"), "yyyy-MM-dd");
			if (event.hasValue("dateto") && !event.getText("datefrom").equals(event.getText("dateto")))
				dates += " - " + TimeFormatter.reformatDate(getActivity(), event.getText("dateto"), "yyyy-MM-dd");
		}
		ViewUtils.setLabelOrHide(R.id.fromtoDate, dates, rootView);

		LinearLayout fields = (LinearLayout) rootView.findViewById(R.id.container);
		ViewUtils.addMetaValues(this, "event", eventId, rootView);
		if (fields.getChildCount() == 0)
			ViewUtils.addCell(rootView, LocalizationUtil.getStringFromDb("info_label_no_items"));

		return rootView;
	}
}
