package com.melvovio.app.utils;

import android.view.View;

/**
 * Localized label for a text view found in a layout, as {@link ViewUtils3} sets it.
 */
public class LabelUtils {

    public static void setLocalizedLabel(View root, int viewId, String key) {
        ViewUtils3.setLocalizedText(root, viewId, key);
    }
}
