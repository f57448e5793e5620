package com.melvovio.app.modules.catalog;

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
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

/**
 * Detail screen of one catalog item (the "catalog" row of the "id" argument), also the content
 * item of the scavenger hunt and of the content modules: image, name and title, the description,
 * its documents, the personal programme button, meta values and a share action.
 */
public class CatalogDetailFragment extends BaseFragment {

	private static final int MENU_SHARE = 498;

	protected String itemId;
	protected DataRecord item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", itemId);
	}

	/**
	 * The module type the screen is tracked under.
	 */
	protected String getModuleTypeId() {
		return "15";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);

		itemId = getArguments() == null ? null : getArguments().getString("id");
		if (itemId == null && savedInstanceState != null) {
			itemId = savedInstanceState.getString("id");
		}
		if (itemId == null) {
			itemId = "";
		}
		item = DatabaseHelper.getFirstRow("catalog", "id", itemId);

		Tracker.trackScreen(this, Tracker.buildScreenName(getModuleTypeId(), "detail", itemId));

		RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
		if (item.hasValue("imageurl")) {
			image.setIconType(3);
			ImageUtil.showImage(image, item.getText("imageurl", false));
		} else {
			image.setVisibility(View.GONE);
			TextView initial = (TextView) rootView.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			initial.setText(StringUtil.initials(item.getText("name")));
		}
		((TextView) rootView.findViewById(R.id.name)).setText(Html.fromHtml(item.getTextOrDefault("name", "")).toString());
		ViewUtils.setLabelOrHide(R.id.sub, item.hasValue("title") ? Html.fromHtml(item.getText("title")).toString() : null, rootView);

		if (item.hasValue("description")) {
			Cell description = ViewUtils.addSpannedCell(rootView, Html.fromHtml(item.getText("description", false)));
			ViewUtils.setLinkTextIfValid(description.textView, item.getText("description", false));
		}

		// One cell per document of the conference bag linked to the item.
		for (final DataRecord row : DatabaseHelper.queryRowsArgs("confbag", "itemtable = 'catalog' AND tableid = ?", new String[]{itemId})) {
			ViewUtils.addClickableCell(rootView, DocumentLinks.resolveLink(row.getText("documentlink")), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openDocument(getActivity(), row.getText("documentlink"));
				}
			}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_attachment,
					LocalizationUtil.getEventInt("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		new PersonalProgramManager(getActivity(), rootView, PersonalProgramManager.PersonalProgramItemType.catalog,
				itemId, item.getText("eventid")).createButton();

		ViewUtils.addMetaValues(this, "catalog", itemId, rootView);
		EntityFooterHelper.addFooter(this, rootView, "catalog", itemId);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventTracker.track("catalog", itemId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (item != null && item.hasValue("name")) {
			MenuItem share = menu.add(0, MENU_SHARE, 0, LocalizationUtil.getStringFromDb("catalog_action_share"));
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_share, LocalizationUtil.getEventInt("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == MENU_SHARE) {
			ShareHelper.share(getActivity(), StringUtil.joinWithSpace(item.getText("name"), item.getText("title")),
					item.getText("imageurl", false), LocalizationUtil.getStringFromDb("catalog_action_share"));
			EventTracker.track("share", "catalog", itemId);
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
