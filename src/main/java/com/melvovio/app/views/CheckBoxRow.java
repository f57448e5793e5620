/*
 * Makes a row that inflates a checkbox and a label into itself and styles the label with the app
 * font and the localized text color. A tap anywhere on the row toggles the checkbox. Callers hear
 * of changes only through the inner CheckBox's listener.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class CheckBoxRow extends LinearLayout implements View.OnClickListener {

  private CheckBox checkBox;
  private TextView label;

  public CheckBoxRow(Context context, String text, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
    super(context);

    // initViews must run first, because setText, setChecked and the listener setter all use the
    // label and checkBox fields that it assigns.
    initViews();

    setText(text);
    setChecked(checked);
    // The listener is attached after setChecked, so setting the initial state doesn't notify it.
    setOnCheckChangeListener(listener);
  }

  @SuppressWarnings("deprecation")
  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.cell_checkbox, this);

    ViewUtils.applyFonts(this);

    setOnClickListener(this);

    checkBox = findViewById(R.id.checkbox);

    label = findViewById(R.id.text);
    label.setTextSize(15);
    label.setTextColor(LocalizationUtil.getEventInt("textcolor"));
    findViewById(R.id.innerwrapper).setBackgroundDrawable(ViewUtils.transparentDrawable());
  }

  @Override
  public void onClick(View v) {
    // Toggling the box sends the row tap through the CheckBox's own checked-change listener.
    checkBox.toggle();
  }

  public void setChecked(boolean checked) {
    checkBox.setChecked(checked);
  }

  public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    checkBox.setOnCheckedChangeListener(listener);
  }

  public void setText(String text) {
    label.setText(text);
  }
}
