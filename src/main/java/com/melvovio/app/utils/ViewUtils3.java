package com.melvovio.app.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;

/**
 * Puts localized texts on views: each key is looked up with LocalizationUtil.getStringFromDb. The
 * (root, id, key) forms find the view in root first and do nothing when it is not there.
 */
public class ViewUtils3 {

    /**
     * An input field gets the text as its hint, since its own text is what the user types; any
     * other text view shows it.
     */
    public static void setLocalizedText(TextView view, String key) {
        if (view == null) {
            return;
        }
        String text = LocalizationUtil.getStringFromDb(key);
        if (view instanceof EditText) {
            view.setHint(text);
        } else {
            view.setText(text);
        }
    }

    public static void setLocalizedText(LoopdContainerButton button, String key) {
        if (button != null) {
            button.setText(LocalizationUtil.getStringFromDb(key));
        }
    }

    public static void setLocalizedText(View root, int viewId, String key) {
        setLocalizedText(findTextView(root, viewId), key);
    }

    /*-- Other names the screens use for setLocalizedText --*/

    public static void setLocalizedTextAlt(View root, int viewId, String key) { setLocalizedText(root, viewId, key); }
    public static void setLocalizedLabel(View root, int viewId, String key) { setLocalizedText(root, viewId, key); }
    public static void setLabelText(View root, int viewId, String key) { setLocalizedText(root, viewId, key); }
    public static void setText(View root, int viewId, String key) { setLocalizedText(root, viewId, key); }
    public static void setTextById(View root, int viewId, String key) { setLocalizedText(root, viewId, key); }
    public static void setTextForId(View root, int viewId, String key) { setLocalizedText(root, viewId, key); }
    public static void setTextForView(LoopdContainerButton button, String key) { setLocalizedText(button, key); }
    public static void setLocalizedButtonText(LoopdContainerButton button, String key) { setLocalizedText(button, key); }

    /**
     * Sets the text and makes the view visible.
     */
    public static void showLocalizedText(View root, int viewId, String key) {
        TextView view = findTextView(root, viewId);
        if (view != null) {
            setLocalizedText(view, key);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void setLocalizedHint(TextView view, String key) {
        if (view != null) {
            view.setHint(LocalizationUtil.getStringFromDb(key));
        }
    }

    public static void setLocalizedHint(View root, int viewId, String key) {
        setLocalizedHint(findTextView(root, viewId), key);
    }

    public static void setHintById(View root, int viewId, String key) {
        setLocalizedHint(root, viewId, key);
    }

    public static void setHintFromKey(TextView view, String key) {
        setLocalizedHint(view, key);
    }

    private static TextView findTextView(View root, int viewId) {
        if (root == null) {
            return null;
        }
        View view = root.findViewById(viewId);
        return view instanceof TextView ? (TextView) view : null;
    }
}
