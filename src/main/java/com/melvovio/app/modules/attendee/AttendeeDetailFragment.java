/*
 * Shows one attendee's detail screen. The registrant row is loaded from the local database by the
 * id in the fragment arguments. From it the header (photo or initials, full name, function and
 * company) is filled, and optional description, contact, country and meta-value cells are appended
 * to the root view. The id is also kept in the saved instance state as a fallback. A 415 result
 * from a child activity is turned into a deep link back to this attendee.
 */
package com.melvovio.app.modules.attendee;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

public class AttendeeDetailFragment extends BaseFragment {

	/**
	 * Database row for the attendee; the click listeners read it after onCreateView returns, so it
	 * must stay assigned for the fragment's lifetime.
	 */
	DataRecord registrant;
	private String attendeeId;
	/**
	 * Launcher id of the module of type "91" for this attendee's event, reused in onActivityResult
	 * to build the deep link.
	 */
	private String launcherId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);
		// getArguments() must be non-null here; the saved-state id below is consulted only when
		// the arguments carry no id.
		attendeeId = getArguments().getString("id");

		if (attendeeId != null) {
			registrant = DatabaseHelper.getFirstRow("registrant", "id", attendeeId);
		}

		// At least one of the two sources must supply an id, since registrant is dereferenced
		// unconditionally from here on.
		if (savedInstanceState != null && attendeeId == null) {
			attendeeId = savedInstanceState.getString("id");
			registrant = DatabaseHelper.getFirstRow("registrant", "id", attendeeId);
		}

		Tracker.trackScreen(this, Tracker.buildPath("91", "detail", attendeeId));

		ImageView imageview = (RoundedImageView) rootView.findViewById(R.id.image);
		TextView name = (TextView) rootView.findViewById(R.id.name);
		TextView sub = (TextView) rootView.findViewById(R.id.sub);

		launcherId = LauncherModules.getLauncherIdByModuleType("91", registrant.getText("eventid"));

		if (registrant.hasValue("imageurl")) {
			ImageUtil.showImage(imageview, registrant.getText("imageurl", false));
		} else {
			imageview.setVisibility(View.GONE);
			TextView img = (TextView) rootView.findViewById(R.id.initial);
			img.setVisibility(View.VISIBLE);
			// Initials come from the first two whitespace-separated words of first name plus last
			// name: "anna" and "de vries" give ["anna","de","vries"], shown as "AD"; a single word
			// yields one letter.
			String[] split = (registrant.getText("firstname") + " " + registrant.getText("name")).trim().split("\\s+");
			img.setText(((split[0].isEmpty() ? "" : split[0].substring(0, 1)) + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
		}
		// A space is inserted only when both parts are non-blank, so either may be missing; when
		// both are blank the name view is hidden.
		StringBuilder fullName = new StringBuilder();
		if (!StringUtil.isNullOrBlank(registrant.getText("firstname"))) {
			fullName.append(registrant.getText("firstname"));
		}
		if (!StringUtil.isNullOrBlank(registrant.getText("name"))) {
			if (StringUtil.isNullOrBlank(fullName.toString())) {
				fullName.append(registrant.getText("name"));
			} else {
				fullName.append(" ").append(registrant.getText("name"));
			}
		}

		if (StringUtil.isNullOrBlank(fullName.toString())) {
			name.setVisibility(View.GONE);
		} else {
			name.setText(fullName);
		}

		String function = registrant.getTextOrDefault("function", "");
		// With function "CEO" and company "Acme" the subtitle reads "CEO, Acme"; without a company
		// only the function is shown.
		sub.setText(registrant.hasValue("company") ? function + (function.length() > 0 ? ", " : " ") + registrant.getText("company") : function);

		if (registrant.hasValue("description")) {
			// The description is stored as HTML and rendered as styled text in its own full-width
			// cell.
			LinearLayout ll = ViewUtils.addSpannedCell(rootView, Html.fromHtml(registrant.getText("description")));
			ll.setBackgroundDrawable(ViewUtils.transparentDrawable());
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// Unlike the other contact cells, the email cell is added without first checking that an
		// email value exists.
		ViewUtils.addClickableCell(rootView, registrant.getText("email"), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.sendEmail(getActivity(), registrant.getText("email"));
			}
		}, ViewUtils.tintDrawable(getActivity(), R.drawable.icon_email, LocalizationUtil.getEventInt("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.transparentDrawable());

		if (registrant.hasValue("phonenr")) {
			ViewUtils.addClickableCell(rootView, registrant.getText("phonenr"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					IntentUtils.dialPhone(getActivity(), registrant.getText("phonenr"), AttendeeDetailFragment.this);
				}
			}, ViewUtils.tintDrawable(getActivity(), R.drawable.icon_tel, LocalizationUtil.getEventInt("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		if (registrant.hasValue("country")) {
			// Country gets a null listener, so this cell is display-only.
			ViewUtils.addClickableCell(rootView, registrant.getText("country"), null, ViewUtils.tintDrawable(getActivity(), R.drawable.icon_flag, LocalizationUtil.getEventInt("actionImageOverlayColor")));
		}

		if (registrant.hasValue("address")) {
			ViewUtils.addClickableCell(rootView, registrant.getText("address"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					IntentUtils.openMap(getActivity(), registrant.getText("address"));
				}
			}, ViewUtils.tintDrawable(getActivity(), R.drawable.icon_navigate_white, LocalizationUtil.getEventInt("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.transparentDrawable());

		}

		// Appends extra cells from the registrantmetavalue table for rows whose registrantid
		// equals this attendee's id.
		ViewUtils.addMetaValueCells(this, "registrantmetavalue", "registrantid", attendeeId, rootView, false);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView when the arguments carry no id.
		outState.putString("id", attendeeId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A 415 result without data is answered by returning 415 to the hosting activity with the
		// event id and a link "/launcherId:<launcherId>/detailId:<attendeeId>", then finishing it;
		// other results pass through unchanged.
		if (resultCode == 415 && data == null) {
			data = new Intent();
			data.putExtra("eventid", registrant.getText("eventid"));

			data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + attendeeId);
			getActivity().setResult(415, data);
			getActivity().finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
