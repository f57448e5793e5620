/*
 * Handles codes from a barcode scanner, either checking registrants in or checking them out of a
 * session or event parent. newInstance stores the parent and mode both in fields and in the
 * arguments bundle, and onActivityCreated restores them, builds a CheckinManager, finds the popup
 * container in the parent fragment's view and adds an info menu item. Each scanned code goes to
 * checkIn or checkInIfAllowed depending on the mode, and scanCallback receives the outcome. On
 * success it looks up the registrant by scan code, shows an upper-cased colored popup with name,
 * status and categories, and in "scanwithdetailpages" mode opens the detail screen. Errors go to
 * the parent fragment's error view, or to the detail screen for invalid registrants in detail
 * mode.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BarcodeBitmaps;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

import com.google.zxing.Result;

public class CheckinScanFragment extends BaseFragment {

	private String parentType;
	private String parentId;
	private boolean isCheckIn;

	private CheckinManager scanner;
	private ViewGroup popupContainer;

	/**
	 * The fields are set directly for immediate use, but only the arguments bundle survives when
	 * the system recreates the fragment. onActivityCreated therefore reads the values back from
	 * it.
	 */
	public static CheckinScanFragment newInstance(String parentType, String parentId, boolean isCheckIn) {
		CheckinScanFragment f = new CheckinScanFragment();

		f.parentType = parentType;
		f.parentId = parentId;
		f.isCheckIn = isCheckIn;
		Bundle args = new Bundle();
		args.putString("parenttype", parentType);
		args.putString("parentid", parentId);
		args.putBoolean("ischeckin", isCheckIn);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	private int colorCheckIn = Color.parseColor("#997ED321");
	/**
	 * currentColor colors check-out popups and tints the error icon. After one check-out in
	 * "fastscan" mode it becomes colorFastScan and stays that way.
	 */
	private int currentColor = Color.parseColor("#99EC1C19");
	private int colorAlreadyCheckedIn = Color.parseColor("#99F5A623");
	private int colorFastScan =Color.parseColor("#997ED321");

	// Doubles single quotes so a scanned code can be embedded in a SQL string literal
	private static String escapeSql(String value) {
		return value.replace("'", "''");
	}

	private CheckinManager.CheckinCallback scanCallback = new CheckinManager.CheckinCallback() {
		@Override
		public void onResult(String code, boolean alreadyCheckedIn) {
			// Results can arrive after the fragment has detached, and then nothing is shown.
			if (getActivity() == null) {
				return;
			}

			String scannedId = code;
			String newScannedId = scannedId;

			// replace removes every occurrence, not just the prefix. For example, "usr123" gives
			// newScannedId "123", lowerCase "usr123" and upperCase "USR123", while a plain "123"
			// gives the same three values.
			if (scannedId.indexOf("usr") == 0) {
				newScannedId = newScannedId.replace("usr", "");
			}

			if (scannedId.indexOf("USR") == 0) {
				newScannedId = newScannedId.replace("USR", "");
			}

			String lowerCase = "usr" + newScannedId;
			String upperCase = "USR" + newScannedId;

			String query = "scancode == '" + escapeSql(scannedId) + "' OR scancode == '" + escapeSql(newScannedId) + "' OR scancode == '" + escapeSql(lowerCase) + "' OR scancode";

			// The lookup tries registrant first and falls back to tmp_registrant when the first
			// row has no id.
			DataRecord r = DatabaseHelper.getFirstRow("registrant", query, upperCase);
			if (!r.hasValue("id")) {
				r = DatabaseHelper.getFirstRow("tmp_registrant", query, upperCase);
			}

			String name;

			// When neither name part is stored, the raw scanned code is shown in place of a name.
			if (r.hasValue("name") || r.hasValue("firstname")) {
				name = StringUtil.joinWithSpace(r.getText("firstname"), r.getText("name"));
			}
			else {
				name = code;
			}
			String resultText = name;
			if (isCheckIn) {
				if (alreadyCheckedIn) {
					resultText += " " + LocalizationUtil.getStringFromDb("checkin_label_alreadychecked_in");
				}
				else {
					resultText += " " + LocalizationUtil.getStringFromDb("checkin_label_checked_in");
				}
			}
			else {
				resultText += " " + LocalizationUtil.getStringFromDb("checkin_label_checked_out");
			}

			String registrantId = r.getText("id");

			// Category names are joined with ", ". For example, VIP and Press become "VIP, Press"
			// on a second line, and the whole text is then upper-cased.
			List<DataRecord> categories = DatabaseHelper.queryRows("registrantcategory", "registrantid", registrantId);
			String categoriesStr = "";
			for (int i = 0; i < categories.size(); i++) {
				if (!categoriesStr.equals("")) {
					categoriesStr += ", ";
				}
				categoriesStr += categories.get(i).getText("name");
			}

			if (!categoriesStr.equals("")) {
				resultText += "\n" + categoriesStr;
			}

			resultText = resultText.toUpperCase();

			Intent intent = new Intent();
			intent.putExtra("id", registrantId);
			intent.putExtra("parenttype", parentType);
			intent.putExtra("parentid", parentId);



			// A check-in shows the already-checked-in color or the check-in color and sets the
			// matching result code. A check-out always reports success.
			if (isCheckIn) {
				if (alreadyCheckedIn) {
					showScanResult(resultText, colorAlreadyCheckedIn);
					intent.putExtra("result", "RESULT_ALREADY_CHECK_IN");
				}
				else {
					showScanResult(resultText, colorCheckIn);
					intent.putExtra("result", "RESULT_CHECK_IN_SUCCESS");
				}
			}
			else {
				if("fastscan".equals(scanMode)){
					currentColor = colorFastScan;
				}

				showScanResult(resultText, currentColor);
				intent.putExtra("result", "RESULT_CHECK_OUT_SUCCESS");
			}

			// The prepared intent is only used in "scanwithdetailpages" mode; any other mode,
			// including null, only logs.
			if ("scanwithdetailpages".equals(scanMode)) {
				Navigator.openActivity(getActivity(), intent, Navigator.CHECKIN_DETAIL, LocalizationUtil.getStringFromDb("checkin_title_detail"));
			} else {
				AppConfig.DebugLog.log("CheckIn Scan", "Skipping checkIn Type as its not with detail");
			}
		}

		@Override
		public void onError(String code, String registrantId, String errorMessage) {
			if (getActivity() == null) {
				return;
			}

			// Without a parent fragment, the error is not shown at all.
			Fragment parentFragment = getParentFragment();

			if (parentFragment != null) {
				// Both "Invalid registrant" and "RESULT_INVALID_REGISTRANT" count as an invalid
				// code. Every other message is shown as access denied.
				if ("scanwithdetailpages".equals(scanMode) && ("Invalid registrant".equals(errorMessage) || "RESULT_INVALID_REGISTRANT".equals(errorMessage))) {
					Intent intent = new Intent();
					intent.putExtra("id", registrantId);
					intent.putExtra("result", "RESULT_INVALID_REGISTRANT");
					intent.putExtra("error", errorMessage);
					Navigator.openActivity(getActivity(), intent, Navigator.CHECKIN_DETAIL, LocalizationUtil.getStringFromDb("checkin_title_detail"));
				} else {
					String message;
					if ("Invalid registrant".equals(errorMessage) || "RESULT_INVALID_REGISTRANT".equals(errorMessage)) {
						message = LocalizationUtil.getStringFromDb("checkin_label_invalid_code");
					}
					else {
						message = LocalizationUtil.getStringFromDb("checkin_label_access_denied");
					}

					View view = parentFragment.getView();

					if (view != null) {
						// The error view lives in the parent fragment's layout. Its icon is tinted
						// with currentColor and its close button is hidden.
						final View viewError = view.findViewById(R.id.view_error);

						if (viewError != null) {
							((TextView) viewError.findViewById(R.id.error_msg)).setText(errorMessage);
							((ImageView) viewError.findViewById(R.id.error_icon)).setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_acces_denied, currentColor));
							viewError.setVisibility(View.VISIBLE);
							((TextView) viewError.findViewById(R.id.error_msg)).setText(message);
							viewError.findViewById(R.id.bt_close_error).setVisibility(View.GONE);
						}
					}
				}


			}
		}

		@Override
		public void onFinished() {
			// Shows the localized connection message with an empty title.
			DialogHelper.showMessageDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"));
		}

		// The popup is added to the container and removed by a background thread after 4 seconds,
		// with the removal posted back to the UI thread. When popupContainer is null the inflated
		// view is never shown.
		private void showScanResult(final String text, int color) {
			final TextView resultView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, popupContainer, false);

			resultView.setText(text);
			resultView.setBackgroundColor(color);

			if (popupContainer != null) {
				popupContainer.addView(resultView);

				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(4000);
						}
						catch (InterruptedException e) {
							// ignored
						}

						final Activity activity = getActivity();

						// The activity check covers a fragment that detached during the delay. A
						// popup already evicted below is no longer a child, so removing it again
						// changes nothing.
						if (activity != null && popupContainer != null && resultView != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									popupContainer.removeView(resultView);
								}
							});
						}
					}
				}.start();

				// Once a fifth popup is added, the oldest child is dropped at once, so at most
				// four results stay visible.
				if (popupContainer.getChildCount() > 4) {
					popupContainer.removeViewAt(0);
				}
			}
		}
	};


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == infoMenuId) {
			Intent intent = new Intent();

			intent.putExtra("screen", "checkin");
			Navigator.openActivity(getActivity(), intent, Navigator.EXPLAIN, LocalizationUtil.getStringFromDb("leadtracking_label_explain_navbar_title"));
		}

		return super.onOptionsItemSelected(item);
	}

	private int infoMenuId = 65;

	private String scanMode;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The item id 65 is matched in onOptionsItemSelected, which opens the explain screen for
		// "checkin".
		MenuItem item = menu.add(0, infoMenuId, 0, "info");
		item.setIcon(R.drawable.icon_question_nav);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			parentType = getArguments().getString("parenttype");
			parentId = getArguments().getString("parentid");
			isCheckIn = getArguments().getBoolean("ischeckin");
		}

		scanner = new CheckinManager(getActivity(), parentType, parentId);
		// This requires the fragment to be hosted in a parent fragment whose view already exists
		// and contains popupcontainer.
		popupContainer = (ViewGroup) getParentFragment().getView().findViewById(R.id.popupcontainer);

		scanner.release();
		Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("scanner_label_tap_to_focus"), Toast.LENGTH_SHORT).show();
		setHasOptionsMenu(true);
	}

	public void onScanResult(Result scanResult) {
		// The ZXing Result is reduced to its text and handled like a typed code.
		onCodeScanned(BarcodeBitmaps.getResultText(scanResult));
	}

	/**
	 * Check-in mode calls checkIn, and check-out mode calls checkInIfAllowed; both report through
	 * scanCallback.
	 */
	public void onCodeScanned(String dataString) {
		if (isCheckIn) {
			scanner.checkIn(dataString, scanCallback);
		}
		else {
			scanner.checkInIfAllowed(dataString, scanCallback);
		}
	}

	/**
	 * The host sets the mode. A null or unrecognized mode means neither fast-scan coloring nor
	 * detail pages.
	 */
	public void setScanMode(String scanMode) {
		this.scanMode = scanMode;
	}
}
