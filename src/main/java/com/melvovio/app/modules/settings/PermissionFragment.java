/*
 * Checks whether an event's launchers need internet or location services that are switched off,
 * and if so shows pages that send the user to the matching system settings screen. The static
 * showPermissionsIfNeeded reads the event's launcher rows and opens the settings list activity
 * only when a required service is unavailable. The fragment's onResume repeats the same check each
 * time it becomes visible. It finishes its activity once nothing is missing, and otherwise builds
 * one pager page and one indicator dot per missing service. onPageSelected keeps the dots in step
 * with the current page.
 */
package com.melvovio.app.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView outlives the fragment's view, so it is inflated only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_device_settings, container, false);
		} else {
			// Reuse the existing view; detach it from its previous parent first
			viewReused = true;
			// A view can have only one parent, and adding it to a new container while still
			// attached to the old one throws IllegalStateException.
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Shows one page per PermissionType, in list order; each page's button opens the system
	 * settings screen for that service.
	 */
	private class PermissionPagerAdapter extends PagerAdapter {

		private List<PermissionType> permissions;
		private LayoutInflater inflater;
		private View.OnClickListener onLocationClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				launchIntent(intent);
			}

		};
		private View.OnClickListener onWifiClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				launchIntent(intent);
			}
		};

		public PermissionPagerAdapter(List<PermissionType> permissions) {
			this.permissions = permissions;
			// getActivity() must be non-null here, so the adapter can only be built while the
			// fragment is attached, as onResume does.
			this.inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return permissions.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PermissionType type = permissions.get(position);
			View view = null;
			// Both enum values have a case, so view is set; a new PermissionType without a case
			// here would leave view null and fail at findViewById below.
			switch (type) {
			case LocationServices:
				view = inflater.inflate(R.layout.view_permission_location, container, false);
				break;
			case Internet:
				view = inflater.inflate(R.layout.view_permission_internet, container, false);
				break;
			}

			// Both page layouts must contain a view with the id button.
			TextView button = (TextView) view.findViewById(R.id.button);
			button.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
			button.setBackgroundDrawable(ViewUtils.loadIconDrawable(LocalizationUtil.getEventInt("buttonBackgroundColor")));
			
			switch (type) {
			case LocationServices:
				button.setOnClickListener(onLocationClick);
				break;
			case Internet:
				button.setOnClickListener(onWifiClick);
				break;
			}

			// PagerAdapter requires instantiateItem to add the page itself; returning the view as
			// its key lets isViewFromObject match by identity.
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader classloader) {
		}

		@Override
		public void startUpdate(View view) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		/**
		 * Nothing is saved because onResume rebuilds the page list from the current device state.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * From KitKat on, a LOCATION_MODE of 0 means off, and a missing setting leaves locationMode at
	 * 0, so it also counts as off. Before KitKat, any non-empty list of allowed providers counts
	 * as enabled.
	 */
	static boolean isLocationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = 0;

			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			return locationMode != 0;
		} else {
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * One launcher with a flag of "1" is enough to require a service, and a missing column reads
	 * as "0". For example, with two launchers where only one has internetrequired=1 and the device
	 * is offline, externalIntent becomes true and the settings list activity opens.
	 */
	public static void showPermissionsIfNeeded(FragmentActivity activity, String eventId) {
		boolean externalIntent = false;

		boolean needsInternet = false;
		boolean needsLocationServices = false;

		// The order does not affect the result, since the flags are only OR-ed together; "+0"
		// makes SQLite sort order_value numerically.
		final List<DataRecord> launchers = DatabaseHelper.queryRowsOrdered("launchers", "eventid", eventId,
				"order_value +0 DESC, id");

		for (DataRecord launcher : launchers) {
			if (launcher.getTextOrDefault("internetrequired", "0").equals("1")) {
				needsInternet = true;
			}
			if (launcher.getTextOrDefault("locationservicesrequired", "0").equals("1")) {
				needsLocationServices = true;
			}

		}

		if (needsInternet && !isNetworkConnected(activity)) {
			externalIntent = true;
		}
		if (needsLocationServices && !isLocationEnabled(activity)) {
			externalIntent = true;
		}

		Intent intentListFragment = new Intent();
		intentListFragment.putExtra("eventid", eventId);

		if (externalIntent) {
			Navigator.openActivity(activity, intentListFragment, Navigator.settingsListClassName,
					LocalizationUtil.getStringFromDb("settings_title_page"));
		}

	}

	/**
	 * A null active network, as when no network is available, counts as not connected.
	 */
	static boolean isNetworkConnected(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int newPage, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int newPage) {
		// Only the dot whose index equals newPage is marked active; this relies on onResume
		// creating the dots in the same order as the pages.
		LinearLayout pager = (LinearLayout) getView().findViewById(R.id.pager);
		int count = pager.getChildCount();
		for (int i = 0; i < count; i++) {
			((ImageView) pager.getChildAt(i)).setBackgroundDrawable(
					getResources().getDrawable(
							i == newPage ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
		}

	}

	public enum PermissionType {
		LocationServices, Internet;
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean needsInternet = false;
		boolean needsLocationServices = false;

		// The fragment's arguments must carry an eventid, or getString returns null and no
		// launchers match it.
		final List<DataRecord> launchers = DatabaseHelper.queryRowsOrdered("launchers", "eventid", getArguments()
				.getString("eventid"), "order_value +0 DESC, id");

		for (DataRecord launcher : launchers) {
			if (launcher.getTextOrDefault("internetrequired", "0").equals("1")) {
				needsInternet = true;
			}
			if (launcher.getTextOrDefault("locationservicesrequired", "0").equals("1")) {
				needsLocationServices = true;
			}
		}

		// Internet is added before LocationServices, so when both are missing, the internet page
		// comes first and matches the dot that starts out active.
		List<PermissionType> permissions = new ArrayList<PermissionType>();
		if (needsInternet && !isNetworkConnected(getActivity())) {
			permissions.add(PermissionType.Internet);
		}
		if (needsLocationServices && !isLocationEnabled(getActivity())) {
			permissions.add(PermissionType.LocationServices);
		}

		// Nothing is missing any more, for example after the user has come back from enabling the
		// services, so the screen closes itself.
		if (permissions.size() == 0) {
			getActivity().finish();
			return;
		}

		ViewPager vp = (ViewPager) getView().findViewById(R.id.viewerpager);
		ViewGroup pager = (ViewGroup) getView().findViewById(R.id.pager);
		// Clears the dots left by an earlier onResume so they do not pile up.
		pager.removeAllViews();
		if (permissions.size() <= 1) {
			pager.setVisibility(View.GONE);
		}

		// Both marker drawables are tinted with the launcher text color before the dots below use
		// them.
		ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.viewpager_marker_active, LocalizationUtil.getEventInt("launcherTextColor"));
		ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.viewpager_marker_inactive, LocalizationUtil.getEventInt("launcherTextColor"));

		for (int i = 0; i < permissions.size(); i++) {
			ImageView iv = new ImageView(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not dp.
			lp.leftMargin = 4;
			lp.rightMargin = 4;
			iv.setLayoutParams(lp);
			iv.setBackgroundDrawable(getResources().getDrawable(
					i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
			pager.addView(iv);
		}

		// A fresh adapter on each resume makes the pages reflect the services that are missing
		// now.
		vp.setAdapter(new PermissionPagerAdapter(permissions));

		vp.setOnPageChangeListener(this);
	}
}
