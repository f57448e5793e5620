/*
 * Display-only form field that shows an image instead of taking input. The label view is hidden,
 * and the field's label value is handed to the image helper. The field is always valid, never
 * highlights, and contributes no JSON.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.mkusapp300000470.R;

public class PictureField extends FormField {

    private DataRecord fieldData;

    public PictureField(Fragment fragment, DataRecord fieldData, Bundle args) {
        super(fragment, fieldData, args);

        this.fieldData = fieldData;

        initView();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input, this);

        // The label text feeds the image below, so it is not shown as text.
        findViewById(R.id.label).setVisibility(View.GONE);
        ImageView picture = (ImageView) findViewById(R.id.picture);
        // The label value is what ImageUtil.showImage receives to display.
        ImageUtil.showImage(picture, fieldData.getText("label", false));
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getJSONString() {
        // Any caller that collects answers gets null here, not a JSON object string.
        return null;
    }

    @Override
    public void highlightError() {
        // Pictures are always valid
    }
}
