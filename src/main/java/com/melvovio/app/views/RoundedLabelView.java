/*
 * Makes a text label with a filled, outlined background that has slightly rounded or pill-shaped
 * corners. Its layout params give spacing to the next label in a LinearLayout row.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.ViewUtils;

public class RoundedLabelView extends AppCompatTextView {

  public enum CornerStyle {
    ROUND,
    ROUNDED_CORNERS
  }

  private void applyStyle(Context context, String text, int textColor, int backgroundColor, CornerStyle cornerStyle) {
    setText(text);
    // Padding, margin, corner radius and stroke width here are raw pixels, not scaled for screen
    // density.
    setPadding(20, 8, 20, 8);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Leaves a 10 px gap before the next label when the parent is a LinearLayout.
    params.rightMargin = 10;
    setLayoutParams(params);

    setTextColor(textColor);

    ViewUtils.applyFont(this);

    GradientDrawable gd = new GradientDrawable();
    gd.setColor(backgroundColor);
    if (cornerStyle == CornerStyle.ROUNDED_CORNERS) {
      gd.setCornerRadius(10);
    } else {
      // ROUND uses a 100 px radius. GradientDrawable limits this to half the shorter side, so
      // short labels get fully round ends.
      gd.setCornerRadius(100);
    }
    // The 2 px outline takes the text color.
    gd.setStroke(2, textColor);
    this.setBackgroundDrawable(gd);
  }

  public RoundedLabelView(Context context, String text, int textColor, int backgroundColor) {
    super(context);
    applyStyle(context, text, textColor, backgroundColor, CornerStyle.ROUNDED_CORNERS);
  }

  public RoundedLabelView(Context context, String text, int textColor, int backgroundColor, CornerStyle cornerStyle) {
    super(context);

    applyStyle(context, text, textColor, backgroundColor, cornerStyle);
  }

  public RoundedLabelView(Context context, String text, int textColor, int backgroundColor, boolean smallStyle) {
    super(context);
    applyStyle(context, text, textColor, backgroundColor, CornerStyle.ROUNDED_CORNERS);
    applySmallStyle();
  }

  public void applySmallStyle() {
    // This relies on the background being the GradientDrawable from applyStyle. An alpha of 85 out
    // of 255 leaves it about one third opaque, and the size 12 is in sp.
    getBackground().setAlpha(85);
    setTextSize(12.0f);
  }
}
