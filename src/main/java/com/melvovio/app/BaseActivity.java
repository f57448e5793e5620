/*
 * Hosts one content fragment in contentbox1 and an optional launcher fragment in the ads
 * container, passing activity results, permission results and back presses on to the current
 * content fragment. When the intent carries "clazz", onCreate builds the content fragment through
 * Navigator, then showLauncher fills or hides the ads area according to Tracker. A result stored
 * by setPendingResult is handed to the fragment that the next back-stack pop brings back, under
 * the requestCode argument saved from it. onResume and onPause register and clear this activity in
 * TCApplication.
 */
package com.melvovio.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.modules.launcher.LauncherFragment;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Tracker;
import com.melvovio.mkusapp300000470.R;

public class BaseActivity extends TCActivity implements FragmentManager.OnBackStackChangedListener {

	/**
	 * Taken from the top fragment's "requestCode" argument, where getInt gives 0 if the key is
	 * absent.
	 */
	private int pendingRequestCode;
	private Intent pendingResultData;
	/**
	 * -1 means no pending result and is set after every pop.
	 */
	private int pendingResultCode;
	/**
	 * Count seen at the previous change, compared to tell a push from a pop.
	 */
	private int lastBackStackCount;

	protected LauncherFragment launcherFragment;
	protected boolean initialized = false;

	/**
	 * Also sets the activity result, so finishing now returns this code, while the stored copy
	 * waits for the next pop.
	 */
	public void setPendingResult(int currentRequestCode, Intent data) {
		setResult(currentRequestCode, data);
		this.pendingResultCode = currentRequestCode;
		this.pendingResultData = data;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}

		// These two codes are passed up to the caller unchanged and close this activity; only one
		// can match.
		if (resultCode == 245) {
			setResult(245, data);
			finish();
		}

		if (resultCode == 415) {
			setResult(415, data);
			finish();
		}
	}

	private void hideAds() {
		View v = findViewById(R.id.ads);
		if (v != null) v.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if (fragment instanceof BaseFragment) {
			Boolean executeBack = ((BaseFragment) fragment).canRefresh();
			// A true answer from the fragment uses up the back press.
			if (executeBack) return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the content view exists so the window uses it from the start.
		if (getIntent().hasExtra("adjustResize")) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		if (getIntent().hasExtra("clazz")) {
			FragmentManager fragmentManager = getSupportFragmentManager();

			if (fragmentManager != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (transaction != null) {
					View v = findViewById(R.id.contentbox1);
					if(v != null) {
						// Replaced without addToBackStack, so a back press on this first fragment
						// finishes the activity unless the fragment takes it.
						transaction.replace(R.id.contentbox1, Navigator.createFragment(this, getIntent()));
						transaction.commit();
					}
				}
			}
		}

		showLauncher();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		launcherFragment = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugLog.log("FRD_FROMURL", "BaseActivity ON NEW INtent");

	}

	@Override
	protected void onPause() {
		TCApplication.clearActivity();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if(fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCApplication.setCurrentActivity(this);
	}

	/**
	 * Empty body with no super call, so no view or fragment state is saved; the annotation
	 * silences the lint check.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    }

	public LauncherFragment getLauncherFragment() {
		return launcherFragment;
	}

	@Override
	public void onBackStackChanged() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentbox1);

		// Example: count 1→2 saves the new top fragment's requestCode; 2→1 delivers the pending
		// result to the fragment now shown, then rereads its code.
		if (getSupportFragmentManager().getBackStackEntryCount() > lastBackStackCount) {
			// Something is added on the stack, so save the requestcode
			if (fragment != null) {
				Bundle fragArgs = fragment.getArguments();
				if (fragArgs != null) pendingRequestCode = fragment.getArguments().getInt("requestCode");
			}
		} else {
			if ((pendingResultCode != -1) || (pendingResultData != null)) {
				if (fragment != null) {
					fragment.onActivityResult(pendingRequestCode, pendingResultCode, pendingResultData);
				}
			}
			// Cleared even when nothing was delivered, so a result reaches only one fragment.
			pendingResultCode = -1;
			pendingResultData = null;

			if (fragment != null) {
				Bundle fragArgs = fragment.getArguments();
				if (fragArgs != null) pendingRequestCode = fragment.getArguments().getInt("requestCode");
			}
		}
		lastBackStackCount = getSupportFragmentManager().getBackStackEntryCount();
	}

	public void showLauncher() {
		// Nothing happens once initialized is true.
		if (!initialized) {
			if (Tracker.adsEnabled()) {
				if (Tracker.adsHidden()) {
					hideAds();
				} else {
					// Recreate the fragment when it is missing or no longer usable
					if (launcherFragment == null || launcherFragment.isRemoving() || launcherFragment.isDetached())
						launcherFragment = LauncherFragment.newInstance();

					FragmentManager fragmentManager = getSupportFragmentManager();

					// The first beginTransaction serves only the null test; the second is the one
					// committed.
					if (fragmentManager != null && fragmentManager.beginTransaction() != null) {
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.ads, launcherFragment);
						// Allowing state loss keeps the commit from throwing if state was already
						// saved.
						transaction.commitAllowingStateLoss();
					}
				}
			} else {
				hideAds();
			}
		}
	}

}
