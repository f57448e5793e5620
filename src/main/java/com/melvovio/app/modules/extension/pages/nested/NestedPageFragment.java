package com.melvovio.app.modules.extension.pages.nested;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

/**
 * A page that holds other pages: the launcher of the "launcherid" (or "id") argument with its icon,
 * title and description, a cell for its web page when it has one, and a cell per visible child
 * launcher, which opens as a tile tap does.
 */
public class NestedPageFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		String launcherId = args.getString("launcherid", args.getString("id"));
		final DataRecord page = DatabaseHelper.getFirstRow("launchers", "id", launcherId);

		Tracker.trackScreen(this, Tracker.buildScreenName(page.getTextOrDefault("moduletypeid", ""), "page", launcherId));

		RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
		if (page.hasValue("icon")) {
			image.setIconType(3);
			ImageUtil.showImage(image, page.getText("icon", false));
		} else {
			image.setVisibility(View.GONE);
			rootView.findViewById(R.id.initial).setVisibility(View.GONE);
		}
		((TextView) rootView.findViewById(R.id.name)).setText(page.getTextOrDefault("title", ""));
		rootView.findViewById(R.id.sub).setVisibility(View.GONE);

		if (page.hasValue("description")) {
			ViewUtils.setLinkTextIfValid(ViewUtils.addSpannedCell(rootView, Html.fromHtml(page.getText("description", false))).textView,
					page.getText("description", false));
		}

		int iconColor = LocalizationUtil.getEventInt("actionImageOverlayColor");
		if (page.hasValue("mobileurl") || page.hasValue("url")) {
			ViewUtils.addClickableCell(rootView, LocalizationUtil.getStringFromDb("general_action_open_website"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("url", ActionBarTitles.buildLauncherUrl(getActivity(), page, true));
					Navigator.openActivity(getActivity(), intent, Navigator.webPageClassName, page.getText("title"));
				}
			}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_website, iconColor)).setBackgroundDrawable(ViewUtils.transparentDrawable());
		}

		if (!StringUtil.isNullOrBlank(launcherId)) {
			for (final DataRecord child : DatabaseHelper.queryRowsOrdered("launchers", "parentid", launcherId, "order_value +0 DESC, id")) {
				if (!ActionBarTitles.isLauncherVisible(child)) {
					continue;
				}
				ViewUtils.addClickableCell(rootView, child.getText("title"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionBarTitles.openModule(getActivity(), child.getText("id"));
					}
				}, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_menu_forward, iconColor)).setBackgroundDrawable(ViewUtils.transparentDrawable());
			}
		}
		return rootView;
	}
}
