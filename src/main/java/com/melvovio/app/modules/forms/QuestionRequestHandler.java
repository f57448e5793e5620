/*
 * Shows a confirmation screen after a form is submitted. It records a tracking event when created
 * and fills the success text from the fragment arguments or a localized default. It styles the
 * Done button with configured colors and closes itself when that button is tapped.
 */
package com.melvovio.app.modules.forms;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class QuestionRequestHandler extends BaseFragment implements View.OnClickListener {

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_form_success, container, false);
        return v;

    }

    /**
     * Logs the submit event as soon as the fragment is created, before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker.track(this, Tracker.buildEvent(
                "44",
                "Submit", null));

    }

    @Override
    public void onClick(View v) {
        // Only the Done button is wired to this listener below, so every click it receives closes
        // the fragment.
        Navigator.closeFragment(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView text = (TextView) view.findViewById(R.id.tv_form_success);
        // set the text color
        text.setTextColor(LocalizationUtil.getEventInt("textcolor"));

        Bundle args = getArgs();
        // Starts empty so that missing arguments fall through to the localized default chosen
        // below.
        String confirmText = "";
        if(args != null){
            // Bundle.getString returns null when the key is absent, and that null is passed to the
            // same check as an empty value.
            confirmText = args.getString("ConfirmationText");
        }

        text.setText(StringUtil.isNullOrBlank(confirmText) ? LocalizationUtil.getStringFromDb("form_label_submission_successful") : confirmText);
        final View imageView = view.findViewById(R.id.iv_success);
        imageView.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));


        final Button done = (Button) view.findViewById(R.id.bt_done);
        done.setText(LocalizationUtil.getStringFromDb("general_action_done"));
        int textColor = LocalizationUtil.getEventInt("textcolorButtons");
        int backgroundColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
        done.setTextColor(textColor);
        // The cast requires the button's layout background to be a GradientDrawable; any other
        // drawable type throws ClassCastException here, and the radius set below is in pixels.
        final GradientDrawable background = (GradientDrawable) done.getBackground();
        background.setColor(backgroundColor);
        background.setCornerRadius(10);
        done.setTypeface(null, Typeface.BOLD);
        done.setOnClickListener(this);

        // Fonts are applied last, across the whole view tree, after every text has been set.
        ViewUtils.applyFonts((ViewGroup) view);
    }
}
