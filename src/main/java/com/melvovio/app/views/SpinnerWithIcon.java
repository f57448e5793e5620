/*
 * Pairs a spinner with its icon so that one setVisibility call shows or hides both; only the
 * spinner is exposed.
 */
package com.melvovio.app.views;

import android.widget.ImageView;
import android.widget.Spinner;

public class SpinnerWithIcon {
	Spinner spinner;
	ImageView icon;
	
	public SpinnerWithIcon(Spinner spinner, ImageView icon) {
		this.spinner = spinner;
		this.icon = icon;
	}

	public Spinner getSpinner() {
		return spinner;
	}
	
	public void setVisibility(int visibility) {
		spinner.setVisibility(visibility);
		icon.setVisibility(visibility);
	}
}
