/*
 * Empty-state placeholder that inflates a layout with an image, a title and a subtitle into
 * itself. The XML constructors read image, title and body from the NoContentView styleable, while
 * the code constructors take them as arguments; both paths end in bindContent, which runs title
 * and body through LocalizationUtil.getStringFromDb.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melvovio.mkusapp300000470.R;
import com.melvovio.app.utils.localization.LocalizationUtil;

import app.viewids.Styleable;

public class NoContentView extends ConstraintLayout {

    public NoContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleable.NoContentView);
        // Index 2 is a drawable resource defaulting to the placeholder image, 1 the title and 0
        // the body; a missing body comes back null and hides the subtitle.
        bindContent(context, styledAttributes.getResourceId(2, R.drawable.placeholder_image), styledAttributes.getString(1), styledAttributes.getString(0));
        styledAttributes.recycle();
    }

    /**
     * Sets the text as given, without the localization lookup bindContent uses, and needs the
     * layout already inflated.
     */
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public NoContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public NoContentView(Context context, int drawableResId, String title) {
        this(context, drawableResId, title, null);
    }

    public NoContentView(Context context, int drawableResId, String title, String body) {
        super(context);
        bindContent(context, drawableResId, title, body);
    }

    private void bindContent(Context context, int drawableResId, String title, String body) {
        // Inflating with this view as root attaches the layout's children here, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_no_content, this);
        ImageView placeholderIcon = findViewById(R.id.placeholder);
        placeholderIcon.setImageResource(drawableResId);
        ((TextView) findViewById(R.id.title)).setText(LocalizationUtil.getStringFromDb(title));
        // Only null hides the subtitle; an empty string still leaves it visible.
        if (null == body) {
            findViewById(R.id.subtitle).setVisibility(GONE);
        } else {
            ((TextView) findViewById(R.id.subtitle)).setText(LocalizationUtil.getStringFromDb(body));
        }
    }


}
