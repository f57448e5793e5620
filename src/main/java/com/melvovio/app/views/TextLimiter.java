package com.melvovio.app.views;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Caps how many lines a text view shows.
 */
public class TextLimiter {

    /**
     * Shows at most maxLines lines; longer text is cut at the end of the last line with an
     * ellipsis.
     */
    public static void limitLines(TextView textView, int maxLines) {
        textView.setMaxLines(maxLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }
}
