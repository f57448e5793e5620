/*
 * Builds a ripple drawable whose content is a solid ColorDrawable of the given color and whose
 * ripple uses the event's "tableviewHighlight" color, with no mask layer; RippleDrawable needs API
 * 21.
 */
package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

import com.melvovio.app.utils.localization.LocalizationUtil;

public class RippleFactory {
	@SuppressLint("NewApi")
	public static Drawable rippleDrawable(int color){
		return new RippleDrawable(ColorStateList.valueOf(LocalizationUtil.getEventInt("tableviewHighlight")), new ColorDrawable(color), null);
	}
}
