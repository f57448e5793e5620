package com.melvovio.app.utils;

import android.view.View;

/**
 * Localized text for a text view found in a layout, as {@link ViewUtils3} sets it.
 */
public class TextViewUtil {

    public static void setLocalizedText(View root, int viewId, String key) {
        ViewUtils3.setLocalizedText(root, viewId, key);
    }
}
