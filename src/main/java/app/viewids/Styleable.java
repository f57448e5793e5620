package app.viewids;

import com.melvovio.mkusapp300000470.R;

/**
 * The attribute sets of the app's own views, one int[] of attribute ids per set, for
 * obtainStyledAttributes. The views read the values by their index in the set, so each array lists
 * the attributes of res/values/attrs.xml in the order declared there: UI holds 46 (0 to 45) and
 * NoContentView 3. aapt numbers the attributes in that same order, so each array also rises, as
 * obtainStyledAttributes expects.
 */
public final class Styleable {
  /**
   * Read by LoopdEditText, LoopdImageView, LoopdLinearLayout, LoopdSeparator and LoopdTextView.
   * Indices 2, 4 and 40 are read by no view; their attributes keep the places of the others.
   */
  public static final int[] UI = {
      R.attr.backgroundColorRes,
      R.attr.shapeColorRes,
      R.attr.uiUnused2,
      R.attr.selectedBackgroundColorRes,
      R.attr.uiUnused4,
      R.attr.backgroundColorHex,
      R.attr.defaultColorHex,
      R.attr.textColorHex,
      R.attr.shapeColorHex,
      R.attr.selectedTextColorHex,
      R.attr.backgroundColorKey,
      R.attr.backgroundAlpha,
      R.attr.drawableBottomRes,
      R.attr.imageRes,
      R.attr.shadowWidth,
      R.attr.shadowColorKey,
      R.attr.shapeColorKey,
      R.attr.shapeAlpha,
      R.attr.shapeStrokeWidth,
      R.attr.shapeType,
      R.attr.hintKey,
      R.attr.hintAlpha,
      R.attr.tintColorKey,
      R.attr.imageUrlKey,
      R.attr.clipShape,
      R.attr.clipCornerRadius,
      R.attr.drawableLeftRes,
      R.attr.layoutColorKey,
      R.attr.textExtraColorKey,
      R.attr.drawableRightRes,
      R.attr.tintColorAltKey,
      R.attr.tintColorMatchHex,
      R.attr.textColorAltKey,
      R.attr.textColorMatchHex,
      R.attr.selectedBackgroundColorKey,
      R.attr.selectedStrokeColorKey,
      R.attr.selectedShapeColorKey,
      R.attr.pressedTintColorKey,
      R.attr.pressedImageRes,
      R.attr.selectedTextColorKey,
      R.attr.uiUnused40,
      R.attr.hideIfNotTranslated,
      R.attr.textKey,
      R.attr.textColorKey,
      R.attr.textAlpha,
      R.attr.drawableTopRes
  };

  /** Read by NoContentView: 0 the subtitle, 1 the title, 2 the image. */
  public static final int[] NoContentView = {
      R.attr.noContentBody,
      R.attr.noContentTitle,
      R.attr.noContentImage
  };

  private Styleable() {
  }
}
