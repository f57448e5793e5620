/*
 * Renders map cluster icons: the constructor loads the cluster drawable once and sets up a white,
 * bold, centered 18dp text paint. Each getClusterOptions call copies that bitmap, writes the
 * cluster's marker count on it, and returns options that anchor the icon at its center.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.androidmapsextensions.ClusterOptions;
import com.melvovio.mkusapp300000470.R;

import com.androidmapsextensions.ClusterOptionsProvider;

public class ClusterIconRenderer implements ClusterOptionsProvider{
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Bitmap clusterBitmap;

	public ClusterIconRenderer(Context whatever){
		clusterBitmap=((BitmapDrawable)whatever.getResources().getDrawable(R.drawable.cluster)).getBitmap();
		int minRes = 5;
		int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, whatever.getResources().getDisplayMetrics());
		int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minRes, whatever.getResources().getDisplayMetrics());

		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(255,255, 255, 255);
	}

	@Override
	public ClusterOptions getClusterOptions(java.util.List<com.androidmapsextensions.Marker> markers) {

		// The mutable ARGB_8888 copy keeps the shared base bitmap untouched, so each cluster gets
		// its own icon with its own count.
		Bitmap bm = clusterBitmap.copy(Bitmap.Config.ARGB_8888, true);

		Canvas myCanvas = new Canvas(bm);
		float xPos = myCanvas.getWidth() / 2;
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// and centers the digits vertically. For example, height 60, ascent -20 and descent 5 give
		// 30 + 7.5, which truncates to 37.
		float yPos = ((int) ((myCanvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)));

		myCanvas.drawText(String.valueOf(markers.size()), xPos, yPos, textPaint);

		ClusterOptions markerOptions = new ClusterOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(bm));

		return markerOptions;
	}
}
