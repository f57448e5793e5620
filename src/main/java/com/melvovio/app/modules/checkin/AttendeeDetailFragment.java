/*
 * Shows one attendee's header and a list of that attendee's check-in and check-out records that
 * are not marked deleted, newest first. onCreateView inflates the root view once and reuses it
 * after that. onActivityCreated then reads the "attendeeid" argument, fills the header, and builds
 * the adapter from database rows. deleteCheckins, the Selectable callback, removes records through
 * CheckinManager and from that same adapter.
 */
package com.melvovio.app.modules.checkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ListTouchHandler;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttendeeDetailFragment extends AbstractListFragment implements ListTouchHandler.Selectable {

	private String attendeeId;
	private Attendee.AttendeeListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused root is detached from its old container
		// before it is returned.
		if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_checkin_attendee_detail, container, false);
        } else {
        	viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle extras = getArguments();
    	attendeeId = extras.getString("attendeeid");

		DataRecord rec = DatabaseHelper.getFirstRow("attendees", "id", attendeeId);

		RoundedImageView imageView = (RoundedImageView) rootView.findViewById(R.id.image);
		TextView name = (TextView) rootView.findViewById(R.id.name);
		TextView sub = (TextView) rootView.findViewById(R.id.sub);

		// With no image URL, the photo is hidden and the initials of first name plus name are
		// shown instead.
		if (rec.hasValue("imageurl"))
			ImageUtil.showImage(imageView, rec.getText("imageurl", false));
		else {
			imageView.setVisibility(View.GONE);
			TextView initialTV = (TextView) rootView.findViewById(R.id.initial);
			initialTV.setVisibility(View.VISIBLE);
			initialTV.setText(StringUtil.initials(rec.getText("firstname") + " " + rec.getText("name")));
		}
		name.setText(rec.getText("firstname") + " " + rec.getText("name"));
		String function = rec.getTextOrDefault("function", "");
		// With function "Manager" and company "Sales" the result is "Manager, Sales". With no
		// function it is " Sales", and with no company it is just the function.
		sub.setText(rec.hasValue("company") ? "" + function + (function.length() > 0 ? ", " : " ") + rec.getText("company") : function);
		
		// quotes are doubled so the id stays a single SQL string literal
		String escapedId = attendeeId == null ? null : attendeeId.replace("'", "''");
		List<DataRecord> rows = DatabaseHelper.rawQueryAll(String.format("SELECT * FROM checkins WHERE attendeeid == '%1$s' AND deleted != '1' ORDER BY time DESC", escapedId));
		List<Attendee> items = new ArrayList<Attendee>();
		for (DataRecord row : rows) {
			// The parent table name is parenttype plus "s", so parenttype "session" is looked up
			// in "sessions".
			DataRecord rec2 = DatabaseHelper.getFirstRow(row.getText("parenttype") + "s", "id", row.getText("parentid"));
			// Date takes milliseconds since the epoch, so the stored time must be milliseconds.
			// Long.valueOf throws on non-numeric text.
			long time = Long.valueOf(row.getText("time"));
			// Any action other than "checkin", including a missing one, gets the checked-out
			// label.
			String type = row.getTextOrDefault("action", "").equals("checkin") ? LocalizationUtil.getStringFromDb("checkin_label_checked_in_at_android") : LocalizationUtil.getStringFromDb("checkin_label_checked_out_at_android");
			Object[] fa = {TimeFormatter.formatDateTime(getContext(), new Date(time))};
			type = String.format(type, fa);
			// Each item carries the check-in row's id, not the attendee's, so deleteCheckins
			// removes that check-in.
			Attendee attendee = new Attendee(row.getText("id"), rec2.getText("name"), type, null, null);
			items.add(attendee);
		}
		adapter = new Attendee.AttendeeListAdapter(getContext(), items);
		setListAdapter(adapter);
		
		ListTouchHandler handler = new ListTouchHandler(getListView(), this);
	    getListView().setOnTouchListener(handler);
	    getListView().setOnScrollListener(handler.getScrollListener());
	}

	@Override
	public void deleteCheckins(ListView listview,   int[] reverseSortedPositions) {
		// The positions arrive in descending order, so removing an item never shifts a position
		// that is still to be read.
		for (int position : reverseSortedPositions) {
			Attendee attendee = (Attendee) listview.getItemAtPosition(position);
			CheckinManager.removeCheckin(getContext(), attendee.getId());
			adapter.remove(attendee);
		}
	}

	@Override
	public boolean isSelectable(int position) {
		// Every row accepts the delete gesture.
		return true;
	}
}
