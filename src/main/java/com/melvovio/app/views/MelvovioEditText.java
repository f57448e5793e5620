/*
 * Subclasses the Spyglass mentions edit text without adding behaviour. Each constructor passes its
 * arguments unchanged to the matching superclass constructor, so the view can be built from code
 * or layout XML.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.linkedin.android.spyglass.ui.MentionsEditText;

public class MelvovioEditText extends MentionsEditText {

    public MelvovioEditText(Context context) {
        super(context);
    }

    public MelvovioEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MelvovioEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
