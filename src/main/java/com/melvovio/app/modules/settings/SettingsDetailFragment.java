package com.melvovio.app.modules.settings;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.settings.PermissionFragment.PermissionType;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * One device setting of the list PermissionFragment pages through, on its own screen: the page of
 * the setting named by the "type" argument (a PermissionType name, location services when none is
 * given), whose button opens the system settings. Coming back with the setting on closes the
 * hosting activity.
 */
public class SettingsDetailFragment extends BaseFragment {

	private PermissionType type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		String name = args == null ? null : args.getString("type");
		type = name == null ? PermissionType.LocationServices : PermissionType.valueOf(name);

		rootView = inflater.inflate(type == PermissionType.Internet ? R.layout.view_permission_internet
				: R.layout.view_permission_location, container, false);

		TextView button = (TextView) rootView.findViewById(R.id.button);
		button.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
		button.setBackgroundDrawable(ViewUtils.loadIconDrawable(LocalizationUtil.getEventInt("buttonBackgroundColor")));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchIntent(new Intent(type == PermissionType.Internet ? Settings.ACTION_WIFI_SETTINGS
						: Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		return rootView;
	}

	/**
	 * The setting is checked again on every resume, so returning from the system settings with it
	 * switched on closes this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		boolean enabled = type == PermissionType.Internet ? PermissionFragment.isNetworkConnected(getActivity())
				: PermissionFragment.isLocationEnabled(getActivity());
		if (enabled) {
			getActivity().finish();
		}
	}
}
