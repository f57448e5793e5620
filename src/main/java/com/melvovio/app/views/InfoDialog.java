/*
 * Shows a dialog with an optional title, message, text field and up to two buttons, all configured
 * through setters before it is shown. The setters only store values in fields. onCreate reads
 * those fields into the inflated views once, so values set after creation do not reach the views.
 * Each text can come from a String or a resource id, and a non-blank String takes precedence over
 * the id. Button clicks go to the matching listener, or dismiss the dialog when no listener is
 * set.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class InfoDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private EditText inputField;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Fixed at construction. It decides whether onCreate looks up and shows the input field, and
     * getInputText uses it to tell whether inputField was ever assigned.
     */
    private boolean hasInput;

    /**
     * -1 marks a resource id as unset; onCreate then skips that view and leaves it as the layout
     * declares it.
     */
    private int titleResId   = -1;
    private int positiveResId   = -1;
    private int negativeResId = -1;
    private int messageResId = -1;
    private int hintResId   = -1;
    private int inputTextResId = -1;

    /**
     * Each String overrides the matching resource id whenever it is neither null nor blank.
     */
    private String titleText;
    private String positiveText;
    private String negativeText;
    private String messageText;
    private String hintText;
    private String inputText;

    /**
     * Both buttons default to the event's localized colours, which are read once when the dialog
     * object is constructed.
     */
    private int positiveTextColor     = LocalizationUtil.getEventInt("textcolorButtons");
    private int negativeTextColor     = LocalizationUtil.getEventInt("textcolorButtons");
    private int positiveBackgroundColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
    private int negativeBackgroundColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
    /**
     * -1 means keep the layout's background. As an ARGB int, -1 is opaque white, so that colour
     * cannot be selected through this field or the button background fields.
     */
    private int parentBackgroundColor = -1;
    /**
     * -1 leaves the EditText's input type as the layout defines it; any other value is passed to
     * setInputType as is.
     */
    private int inputType = -1;

    protected Context context;

    private PositiveClickListener positiveListener;
    private NegativeClickListener negativeListener;

    public InfoDialog (Context context, boolean hasInput) {
        super(context);
        this.context = context;
        this.hasInput = hasInput;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view lookups below only work after setContentView; until onCreate runs, these view
        // fields are null.
        setContentView(R.layout.layout_info_dialog);

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_message);
        positiveButton = (Button) findViewById(R.id.bt_positive);
        negativeButton = (Button) findViewById(R.id.bt_negative);

        if (-1 != parentBackgroundColor) {
            findViewById(R.id.parent).setBackgroundColor(parentBackgroundColor);
        }

        // The title and message are made visible only when some text is supplied; otherwise their
        // visibility stays as the layout declares it.
        if (!(StringUtil.isNullOrBlank(titleText))) {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        } else if (-1 != titleResId) {
            titleView.setText(titleResId);
            titleView.setVisibility(View.VISIBLE);
        }

        if (!(StringUtil.isNullOrBlank(messageText))) {
            messageView.setText(messageText);
            messageView.setVisibility(View.VISIBLE);
        } else  if (-1 != messageResId) {
            messageView.setText(messageResId);
            messageView.setVisibility(View.VISIBLE);
        }

        // The input field is looked up only here, so inputField stays null whenever hasInput is
        // false.
        if (hasInput) {
            inputField = (EditText) findViewById(R.id.et_input);
            inputField.setVisibility(View.VISIBLE);

            if (!(StringUtil.isNullOrBlank(hintText))) {
                inputField.setHint(hintText);
            } else if (-1 != hintResId) {
                inputField.setHint(hintResId);
            }

            if (-1 != inputType) {
                inputField.setInputType(inputType);
            }

            if (!(StringUtil.isNullOrBlank(inputText))) {
                inputField.setText(inputText);
            } else if (-1 != inputTextResId) {
                inputField.setText(inputTextResId);
            }
        }

        if (!(StringUtil.isNullOrBlank(positiveText))) {
            positiveButton.setText(positiveText);
            positiveButton.setVisibility(View.VISIBLE);
        } else if (-1 != positiveResId) {
            positiveButton.setText(positiveResId);
            positiveButton.setVisibility(View.VISIBLE);
        }
        // The text colour is always applied, while a background colour of -1 keeps the layout's
        // own background.
        positiveButton.setTextColor(positiveTextColor);
        if (-1 != positiveBackgroundColor) {
            positiveButton.setBackgroundColor(positiveBackgroundColor);
        }
        positiveButton.setOnClickListener(this);

        if (!(StringUtil.isNullOrBlank(negativeText))) {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
        } else if (-1 != negativeResId) {
            negativeButton.setText(negativeResId);
            negativeButton.setVisibility(View.VISIBLE);
        }
        negativeButton.setTextColor(negativeTextColor);
        if (-1 != negativeBackgroundColor) {
            negativeButton.setBackgroundColor(negativeBackgroundColor);
        }
        negativeButton.setOnClickListener(this);

        // The separator is hidden when either button is GONE; a button that is merely INVISIBLE
        // keeps it shown.
        if (View.GONE  == positiveButton.getVisibility() || View.GONE == negativeButton.getVisibility()) {
            findViewById(R.id.viewSeparator).setVisibility(View.GONE);
        }

        if (View.GONE  == positiveButton.getVisibility() || View.GONE == negativeButton.getVisibility()) {
            findViewById(R.id.viewSeparator).setVisibility(View.GONE);
        }

    }

    /**
     * Only records the id, which onCreate later shows in tv_title instead of passing it to
     * Dialog's own title handling.
     */
    @Override
    public void setTitle (int titleId) {
        titleResId = titleId;
    }

    public void setPositiveText (String text) {
        positiveText = text;
    }

    public void setNegativeText (String text) {
        negativeText = text;
    }

    public void setMessageText (String text) {
        messageText = text;
    }

    public void setTitleText (String text) {
        this.titleText = text;
    }

    public void setNegativeListener(NegativeClickListener listener) {
        this.negativeListener = listener;
    }

    public void setPositiveListener(PositiveClickListener listener) {
        this.positiveListener = listener;
    }

    public void setPositiveBackgroundColor(int color) {
        this.positiveBackgroundColor = color;
    }

    public void setPositiveTextColor(int color) {
        this.positiveTextColor = color;
    }

    public void setHintText(String text) {
        this.hintText = text;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /**
     * Reads the live EditText content. With hasInput true it must be called after onCreate,
     * because inputField is assigned there; with hasInput false it returns an empty string.
     */
    public String getInputText() {
        if (hasInput) {
            return inputField.getText().toString();
        } else {
            return "";
        }
    }

    public interface PositiveClickListener {
        void onPositiveClick(View view, InfoDialog dialog);
    }

    public interface NegativeClickListener {
        void onNegativeClick(View view, InfoDialog dialog);
    }

    /**
     * Both buttons share this handler and are told apart by view id. A listener that is set
     * receives the dialog and must dismiss it itself if that is wanted.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_positive:
                if (null == positiveListener) {
                    dismiss();
                } else {
                    positiveListener.onPositiveClick(v, this);
                }
                break;

            case R.id.bt_negative:
                if (null == negativeListener) {
                    dismiss();
                } else {
                    negativeListener.onNegativeClick(v, this);
                }
                break;

            default:
                break;
        }
    }
}
