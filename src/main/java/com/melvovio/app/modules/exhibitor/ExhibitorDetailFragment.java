package com.melvovio.app.modules.exhibitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DocumentLinks;
import com.melvovio.app.utils.EntityFooterHelper;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen of one exhibitor or sponsor (the "exhibitors" row of the "id" argument): logo,
 * name and booth, the description, contact cells (e-mail, phone, website, address), the categories
 * it is filed in, its documents, the personal programme button, notes, meta values and sponsor
 * images, and a share action.
 */
public class ExhibitorDetailFragment extends BaseFragment {

	private static final int MENU_SHARE = 498;

	private String exhibitorId;
	private DataRecord exhibitor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", exhibitorId);
	}

	private Cell addActionCell(String text, View.OnClickListener listener, int icon) {
		Cell cell = ViewUtils.addClickableCell(rootView, text, listener,
				ViewUtils.tintDrawableMultiply(getActivity(), icon, LocalizationUtil.getEventInt("actionImageOverlayColor")));
		cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
		return cell;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);

		exhibitorId = getArguments() == null ? null : getArguments().getString("id");
		if (exhibitorId == null && savedInstanceState != null) {
			exhibitorId = savedInstanceState.getString("id");
		}
		if (exhibitorId == null) {
			exhibitorId = "";
		}
		exhibitor = DatabaseHelper.getFirstRow("exhibitors", "id", exhibitorId);
		final String eventId = exhibitor.getText("eventid");

		Tracker.trackScreen(this, Tracker.buildScreenName("2", "detail", exhibitorId));

		RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
		if (exhibitor.hasValue("imageurl")) {
			image.setIconType(3);
			ImageUtil.showImage(image, exhibitor.getText("imageurl", false));
		} else {
			image.setVisibility(View.GONE);
			TextView initial = (TextView) rootView.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			initial.setText(StringUtil.initials(exhibitor.getText("name")));
		}
		((TextView) rootView.findViewById(R.id.name)).setText(Html.fromHtml(exhibitor.getTextOrDefault("name", "")).toString());
		ViewUtils.setLabelOrHide(R.id.sub, exhibitor.getText("booth"), rootView);

		if (exhibitor.hasValue("description")) {
			Cell description = ViewUtils.addSpannedCell(rootView, Html.fromHtml(exhibitor.getText("description", false)));
			ViewUtils.setLinkTextIfValid(description.textView, exhibitor.getText("description", false));
		}

		if (exhibitor.hasValue("email")) {
			addActionCell(exhibitor.getText("email"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.sendEmail(getActivity(), exhibitor.getText("email"));
					EventTracker.track("mail", "exhibitors", exhibitorId, exhibitor.getText("email"));
				}
			}, R.drawable.icon_email);
		}

		if (exhibitor.hasValue("phonenr")) {
			addActionCell(exhibitor.getText("phonenr"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.dial(getActivity(), exhibitor.getText("phonenr"), ExhibitorDetailFragment.this);
					EventTracker.track("call", "exhibitors", exhibitorId, exhibitor.getText("phonenr"));
				}
			}, R.drawable.icon_tel);
		}

		if (exhibitor.hasValue("website")) {
			addActionCell(exhibitor.getText("website"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openUrl(ExhibitorDetailFragment.this, exhibitor.getText("website"), exhibitor.getText("name"));
					EventTracker.track("website", "exhibitors", exhibitorId, exhibitor.getText("website"));
				}
			}, R.drawable.icon_website);
		}

		if (exhibitor.hasValue("address")) {
			addActionCell(exhibitor.getText("address"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openMap(getActivity(), exhibitor.getText("address"));
				}
			}, R.drawable.icon_navigate_white);
		}

		// The categories the exhibitor is filed in, shown as one line.
		List<String> categories = new ArrayList<>();
		for (DataRecord group : DatabaseHelper.rawQueryRows("SELECT groups.name FROM groups INNER JOIN groupitems "
				+ "ON groupitems.groupid = groups.id WHERE groupitems.itemid = ? AND LOWER(groupitems.itemtable) = 'exhibitors' "
				+ "ORDER BY groups.name COLLATE NOCASE", new String[]{exhibitorId})) {
			if (group.hasValue("name")) {
				categories.add(group.getText("name"));
			}
		}
		if (!categories.isEmpty()) {
			addActionCell(StringUtil.joinWith(", ", categories.toArray(new String[0])), null, R.drawable.icon_categories);
		}

		// One cell per document of the conference bag linked to the exhibitor.
		for (final DataRecord row : DatabaseHelper.queryRowsArgs("confbag", "itemtable = 'exhibitors' AND tableid = ?", new String[]{exhibitorId})) {
			addActionCell(DocumentLinks.resolveLink(row.getText("documentlink")), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openDocument(getActivity(), row.getText("documentlink"));
				}
			}, R.drawable.icon_attachment);
		}

		new PersonalProgramManager(getActivity(), rootView, PersonalProgramManager.PersonalProgramItemType.exhibitors,
				exhibitorId, eventId).createButton();

		if (LauncherModules.hasLauncher("35", eventId)) {
			addActionCell(LauncherModules.getLauncherTitle("35", eventId), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!SessionStore.isLoggedIn()) {
						onLoaded();
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("type", "exhibitors");
					intent.putExtra("typeid", exhibitorId);
					intent.putExtra("eventid", eventId);
					intent.putExtra("displayTitle", exhibitor.getText("name"));
					Navigator.openActivity(getActivity(), intent, Navigator.notesClassName, exhibitor.getText("name"));
					EventTracker.track("notes", "exhibitors", exhibitorId);
				}
			}, R.drawable.icon_notes_agenda);
		}

		ViewUtils.addMetaValues(this, "exhibitor", exhibitorId, rootView);
		ViewUtils.addSponsorImages(this, "exhibitor", exhibitorId, rootView);
		EntityFooterHelper.addFooter(this, rootView, "exhibitors", exhibitorId);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventTracker.track("exhibitors", exhibitorId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (exhibitor != null && exhibitor.hasValue("name")) {
			MenuItem share = menu.add(0, MENU_SHARE, 0, LocalizationUtil.getStringFromDb("exhibitor_action_share"));
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_share, LocalizationUtil.getEventInt("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SHARE) {
			String text = StringUtil.joinWithSpace(exhibitor.getText("name"), exhibitor.getText("booth"));
			ShareHelper.share(getActivity(), text, exhibitor.getText("website"), LocalizationUtil.getStringFromDb("exhibitor_action_share"));
			EventTracker.track("share", "exhibitors", exhibitorId);
		}
		return super.onOptionsItemSelected(item);
	}
}
