package com.melvovio.app.modules.attendeeview;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A person's profile to look at, without the contact actions of the attendee detail: picture,
 * name, function and company, description, country, tags and meta values. The person is the
 * attendee of the "id" argument, else the attendee or, failing that, the registrant of the
 * "registrantid" argument.
 */
public class AttendeeViewFragment extends BaseFragment {

	private String attendeeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);

		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		String registrantId = args.getString("registrantid");
		DataRecord person = DatabaseHelper.getFirstRow("attendees", "id", args.getString("id"));
		if (!person.hasValue("id") && registrantId != null) {
			person = DatabaseHelper.getFirstRow("attendees", "registrantid", registrantId);
		}
		boolean isAttendee = person.hasValue("id");
		if (!isAttendee && registrantId != null) {
			person = DatabaseHelper.getFirstRow("registrant", "id", registrantId);
		}
		attendeeId = person.getText("id");

		Tracker.trackScreen(this, Tracker.buildScreenName("14", "view", attendeeId));

		String fullName = StringUtil.joinWithSpace(person.getText("firstname"), person.getText("name"));
		RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
		if (person.hasValue("imageurl")) {
			ImageUtil.showImage(image, person.getText("imageurl", false));
		} else {
			image.setVisibility(View.GONE);
			TextView initial = (TextView) rootView.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			initial.setText(StringUtil.initials(person.getText("firstname"), person.getText("name")));
		}
		((TextView) rootView.findViewById(R.id.name)).setText(fullName);
		((TextView) rootView.findViewById(R.id.sub)).setText(StringUtil.joinWith(", ", person.getText("function"), person.getText("company")));

		if (person.hasValue("description")) {
			ViewUtils.addSpannedCell(rootView, Html.fromHtml(person.getText("description", false)));
		}
		if (person.hasValue("country")) {
			ViewUtils.addClickableCell(rootView, person.getText("country"), null, ViewUtils.tintDrawableMultiply(getActivity(),
					R.drawable.icon_flag, LocalizationUtil.getEventInt("actionImageOverlayColor")));
		}

		if (isAttendee) {
			List<String> tags = new ArrayList<>();
			for (DataRecord tag : DatabaseHelper.rawQueryRows("SELECT tag FROM tagsv2 WHERE itemtype = 'attendees' AND itemid = ? "
					+ "ORDER BY tag COLLATE NOCASE", new String[]{attendeeId})) {
				if (tag.hasValue("tag")) {
					tags.add(tag.getText("tag"));
				}
			}
			if (!tags.isEmpty()) {
				ViewUtils.addClickableCell(rootView, StringUtil.joinWith(", ", tags.toArray(new String[0])), null,
						ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_categories, LocalizationUtil.getEventInt("actionImageOverlayColor")));
			}
			ViewUtils.addMetaValues(this, "attendees", attendeeId, rootView);
		} else {
			ViewUtils.addMetaValueCells(this, "registrantmetavalue", "registrantid", attendeeId, rootView, false);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventTracker.track("attendees", attendeeId);
	}
}
