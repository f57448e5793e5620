package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;

/**
 * Tappable row made from a caller-chosen layout, typically a label with a hint text under or next
 * to it (cell_info_data_hint). The texts are set by view id, so any layout with text views works.
 */
public class HintCell extends LinearLayout {

    /**
     * @param layoutRes layout inflated into this cell
     */
    public HintCell(Context context, int layoutRes) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(layoutRes, this);
        ViewUtils.applyFonts(this);
    }

    /**
     * Sets the text of the text view with the given id. A blank text hides that view, so an empty
     * hint leaves only the label; an id the layout lacks is ignored.
     */
    public void setFieldText(int viewId, String text) {
        View view = findViewById(viewId);
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        textView.setText(text);
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        textView.setVisibility(text == null || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The whole cell reacts to the tap.
     */
    public void setCellClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
        setClickable(listener != null);
    }
}
