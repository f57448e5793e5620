/*
 * Turns one form-field row from the local database into an on-screen input and gives the rest of
 * the form one interface to it. The constructor reads the row's field type id, and createField
 * builds one of the inner BaseField subclasses; that subclass inflates its layout into this
 * FrameLayout and keeps its own widget state. The public methods forward to that controller and
 * return fixed defaults when none was built. Fields that take a fragment hold it weakly and report
 * validity and value changes to it as a FormScreenFragment. Option-based fields read the
 * formfieldoptions table to find a next-screen id, and on the last screen they lock or unlock the
 * form. The picture field gets its permission and activity results back through this view's
 * forwarding methods.
 */
package com.melvovio.app.modules.forms;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One instance wraps exactly one field controller, chosen once in the constructor and never
 * replaced. The inner field classes are non-static, so they call this view's findViewById,
 * getContext and helper methods directly, which is why their widgets are looked up without naming
 * a parent view.
 */
public class FormFieldView extends FrameLayout {
    /**
     * Null when the record has a blank or unrecognised type id. Every public method checks for
     * that and falls back to an empty, false or "0" result instead of throwing.
     */
    private BaseField fieldController;
    /**
     * Item texts of the picture field's options dialog. It is rebuilt in showPictureOptions just
     * before the dialog is shown and read back by index when an item is tapped, so the array and
     * the displayed list stay in step.
     */
    private CharSequence[] dialogOptions;

    /**
     * The fragment must already be attached, since its context becomes this view's context. The
     * field is built and its layout inflated inside the constructor, so the view is fully
     * populated as soon as it exists.
     */
    public FormFieldView(Fragment screenFragment, DataRecord fiedRecord) {
        super(screenFragment.getContext());

        initField(fiedRecord, screenFragment);
    }

    /**
     * Returns the field's JSON form: a JSONObject for single-value fields, a JSONArray for the
     * multi-choice field, and null when there is no field or nothing was entered. Title and image
     * fields always return null.
     */
    public Object getData() {
        return fieldController == null ? null : fieldController.toJsonValue();
    }

    /**
     * Empty string when no field was built; otherwise the record's id column.
     */
    public String getFieldId() {
        return fieldController == null ? "" : fieldController.getFieldId2();
    }

    /**
     * The "0" fallback matches the default the option lookups use for a missing next-screen id.
     * Field types that do not override getNextScreenId2 return an empty string instead.
     */
    public String getNextScreenId() {
        return fieldController == null ? "0" : fieldController.getNextScreenId2();
    }

    /**
     * Only the single-line, email and multi-line text fields return their raw text here. Every
     * other type returns the empty default, so stickiness carries over text values only.
     */
    public String getStickyValue() {
        return fieldController == null ? "" : fieldController.getTextValue();
    }

    public void showError() {
        if (fieldController != null) {
            fieldController.showError();
        }
    }

    /**
     * A null object is ignored. Each field type reads its own keys from the object, mainly value
     * and optionid, plus TimeInMillis for date fields.
     */
    public void setData(JSONObject data) {
        if (fieldController != null && data != null) {
            fieldController.setValue(data);
        }
    }

    /**
     * Tells the field whether its screen is the last one. Only the check box, radio and drop-down
     * fields use the flag, to choose between lockForm and unlockForm.
     */
    public void setLastFormScreen(boolean lastScreen) {
        if (fieldController != null) {
            fieldController.setLastFormScreen2(lastScreen);
        }
    }

    /**
     * Uses the String overload, which only the text-based fields implement; for other types the
     * call has no effect.
     */
    public void setStickyValue(String stickyValue) {
        if (fieldController == null) return;
        fieldController.setValue(stickyValue);
    }

    public boolean hasField() {
        return fieldController != null;
    }

    public boolean isSticky() {
        return fieldController != null
                && fieldController.isSticky();
    }

    /**
     * For the email, radio and multi-check fields this also returns true while the current input
     * is incomplete or malformed, because those classes override isRequired with checks that
     * depend on the input.
     */
    public boolean isRequired() {
        return fieldController != null
                && fieldController.isRequired();
    }

    /**
     * A missing field counts as invalid, so a record that produced no controller cannot pass
     * validation.
     */
    public boolean isValid() {
        return fieldController != null && fieldController.isValid();
    }

    /**
     * The controller's constructor inflates the layout, so this runs before anything else touches
     * the view's children.
     */
    private void initField(DataRecord fieldRecord, Fragment screenFragment) {
        fieldController = createField(fieldRecord, screenFragment);
    }

    /**
     * True as soon as any option row of the field has a next-screen id other than "0". A missing
     * column reads as "0", and a field with no option rows gives false. The answer does not depend
     * on which option is selected.
     */
    private boolean hasNextScreenOption(String fieldId) {
        boolean hasNextScreenOption = false;

        List<DataRecord> options =
                DatabaseHelper.queryRows("formfieldoptions",
                        "formfieldid", fieldId);

        for (DataRecord option : options) {
            String nextScreenId =
                    option.getTextOrDefault("formflow_nextscreenid", "0", false);

            if (!nextScreenId.equals("0")) {
                hasNextScreenOption = true;

                // Stops at the first match, since later rows cannot change the result.
                break;
            }
        }

        return hasNextScreenOption;
    }

    /**
     * Forwarded unchanged. Only the picture field reacts, and only to its own request codes.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (fieldController == null) return;
        fieldController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Also forwarded unchanged. The picture field handles its camera and gallery result codes and
     * ignores everything else, including results that are not OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fieldController == null) return;
        fieldController.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports whether any option of the field leads to another screen, not whether the current
     * choice does. Field types without options always give false here.
     */
    public boolean hasNextScreen() {
        return fieldController != null && fieldController.checkNextScreen();
    }

    /**
     * Maps the formfieldtypeid text to a field class. Title ids map to TitleField with a style
     * number, and three ids share DateTimeField with modes 2, 1 and 3. Example: a record with type
     * id "9" produces DateTimeField in mode 1, which opens only the date picker.
     */
    private BaseField createField(DataRecord fieldRecord, Fragment screenFragment) {
        BaseField field;

        String fieldTypeId =
                fieldRecord.getTextOrDefault("formfieldtypeid", "", false);

        // A blank type returns null before the switch, so the view stays empty and hasField
        // reports false.
        if (StringUtil.isNullOrBlank(fieldTypeId)) {
            return null;
        }

        switch (fieldTypeId) {
            case "TYPE_FIELD_SCREEN_TITLE":
                // This type id is a word rather than a number and maps to title style 0.
                field = new TitleField(this, fieldRecord, 0);
                break;
            case "3":
                field = new RadioButtonField(this, fieldRecord, screenFragment);
                break;
            case "23":
                field = new CheckBoxField(this, fieldRecord, screenFragment);
                break;
            case "4":
                field = new MultiCheckBoxField(this, fieldRecord, screenFragment);
                break;
            case "1":
                field = new TextInputField(this, fieldRecord, screenFragment);
                break;
            case "5":
                field = new MultiLineTextField(this, fieldRecord, screenFragment);
                break;
            case "8":
                field = new EmailField(this, fieldRecord, screenFragment);
                break;
            case "15":
                field = new PictureInputField(this, fieldRecord, screenFragment);
                break;
            case "20":
                field = new ImageField(this, fieldRecord);
                break;
            case "10":
                // Style 3 matches no case in TitleField.buildView, so this title keeps the
                // TextView's default size, gravity and typeface. It only gets the colour, padding
                // and text.
                field = new TitleField(this, fieldRecord, 3);
                break;
            case "21":
                field = new TitleField(this, fieldRecord, 1);
                break;
            case "22":
                field = new TitleField(this, fieldRecord, 2);
                break;
            case "6":
                field = new DropDownField(this, fieldRecord, screenFragment);
                break;
            case "12":
                field = new DateTimeField(2, this, fieldRecord, screenFragment);
                break;
            case "9":
                field = new DateTimeField(1, this, fieldRecord, screenFragment);
                break;
            case "24":
                field = new DateTimeField(3, this, fieldRecord, screenFragment);
                break;
            // Unknown ids also leave the controller null; the view then has no children and all
            // public methods return their defaults.
            default:
                field = null;
                break;
        }

        return field;
    }

    /**
     * Looks up the next-screen id of one option by its stored value. With a blank option it takes
     * the first option row of the field, whatever its value. A missing column reads as "0".
     */
    private String getOptionNextScreenId(String fieldId, String option) {
        String whereClause;
        String[] whereArgs;

        // A blank option comes from the check box field, which has no per-option value to match.
        if (StringUtil.isNullOrBlank(option)) {
            whereClause = "formfieldid=?";
            whereArgs = new String[]{fieldId};
        } else {
            whereClause = "formfieldid=? AND value=?";
            whereArgs = new String[]{fieldId, option};
        }

        // The value comparison is exact text, so a drop-down answer must equal an option's value
        // column for its screen id to be found.
        return DatabaseHelper.getFirstRowArgs("formfieldoptions", whereClause, whereArgs)
                .getTextOrDefault("formflow_nextscreenid", "0", false);
    }

    /**
     * Appends an asterisk to the label and colours only that character. Example: "Name" becomes
     * "Name*" with the span over indexes 4 to 5, so the label keeps the text colour set on its
     * TextView.
     */
    private SpannableStringBuilder withRequiredMarker(String label) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(label);

        final int start = ssb.length();

        ssb.append("*");

        final int end = ssb.length();

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text later inserted right
        // before or after the asterisk.
        ssb.setSpan(new ForegroundColorSpan(0xFFFF0000),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * State shared by every field controller. Subclasses set formField in their constructors
     * before building the view, because the label, the required flag and the id are all read from
     * it during the build.
     */
    private abstract class BaseField {
        /**
         * A weak reference, so the field does not keep its fragment alive. Subclasses cast the
         * referent to FormScreenFragment when reporting validity and changes.
         */
        protected WeakReference<Fragment> fragmentRef;
        protected DataRecord formField;
        /**
         * Set from outside through setLastFormScreen2. The lock and unlock logic only runs while
         * it is true.
         */
        protected boolean lastFormScreen = false;

        abstract boolean isValid();

        abstract void showError();

        /**
         * Returns null when there is nothing to submit, so callers can tell an empty answer from
         * an empty string.
         */
        abstract Object toJsonValue();

        /**
         * Private to BaseField yet callable from FormFieldView, because nested classes share
         * private access inside the outer class.
         */
        private String getFieldId2() {
            return formField.getText("id", false);
        }

        /**
         * Default for fields without options; the option-based fields override it.
         */
        protected String getNextScreenId2() {
            return "";
        }

        protected boolean checkNextScreen() {
            return false;
        }

        protected String getTextValue() {
            return "";
        }

        /**
         * Sticky is set only by the exact text "1". A missing column gives the empty default and
         * so false.
         */
        protected boolean isSticky() {
            return formField.getTextOrDefault("sticky", "", false).equals("1");
        }

        /**
         * Unlike sticky, required is keyed on the text "yes". Any other value, including "1",
         * counts as optional.
         */
        protected boolean isRequired() {
            return formField.getTextOrDefault("required", "", false).equals("yes");
        }

        /**
         * No-op default. Only the text fields override it, so setStickyValue has no effect on
         * other types.
         */
        protected void setValue(String newValue) {
        }

        protected void setValue(JSONObject objectValue) {
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        /**
         * Stores the flag only. Fields read it the next time they recompute their lock state, not
         * at once.
         */
        protected void setLastFormScreen2(boolean lastScreen) {
            lastFormScreen = lastScreen;
        }
    }

    /**
     * A read-only heading whose text comes from the record's defaultvalue column. It takes no
     * fragment, submits nothing and is always valid, so it never blocks a screen.
     */
    private class TitleField extends BaseField {
        private TitleField(ViewGroup fieldContainer, DataRecord fieldRecord, int fieldType) {
            formField = fieldRecord;

            buildView(fieldContainer, fieldType);
        }

        /**
         * Builds the TextView in code rather than inflating a layout, then styles it by the
         * fieldType number.
         */
        private void buildView(ViewGroup fieldContainer, int fieldType) {
            Context context = fieldContainer.getContext();
            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView textView = new TextView(context);

            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            textView.setLayoutParams(titleParams);

            // 0 gives a left-aligned bold heading at 20sp, 1 a centred bold one at 19sp, and 2 a
            // centred regular one at 18sp.
            switch (fieldType) {
                case 0:
                    textView.setGravity(Gravity.LEFT);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                    textView.setTypeface(null, Typeface.BOLD);
                    break;
                case 1:
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
                    textView.setTypeface(null, Typeface.BOLD);
                    break;
                case 2:
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    break;
            }

            // 12dp on all four sides, converted to pixels for the current density.
            final int padding = 12;

            textView.setPadding(ViewUtils.dpToPx(padding), ViewUtils.dpToPx(padding),
                    ViewUtils.dpToPx(padding), ViewUtils.dpToPx(padding));

            textView.setText(formField.values.get("defaultvalue"));

            ViewUtils.addCell(textView, formField.values.get("defaultvalue"));

            // Index 0 puts the title before anything else already in the container.
            fieldContainer.addView(textView, 0);
        }

        @Override
        JSONObject toJsonValue() {
            return null;
        }

        @Override
        void showError() {

        }

        @Override
        boolean isValid() {
            return true;
        }
    }

    /**
     * Single-line free-text input. Its value is URL-encoded when turned into JSON and decoded when
     * restored. A TextWatcher tells the fragment about validity and every change.
     */
    private class TextInputField extends BaseField {
        private EditText inputField;

        /**
         * buildView must run first, because bindFragment reads inputField to report the initial
         * validity.
         */
        private TextInputField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;

            buildView(fieldContainer);

            bindFragment(screenFragment);
        }

        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);

            // The default text was set before the watcher existed, so this explicit call is the
            // only report of the initial state. Without it a pre-filled required field would not
            // be marked valid.
            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                        formField.getText("id", false),
                        !StringUtil.isNullOrBlank(inputField.getText().toString())
                );
            }
            // TextWatcher fires for setText in code as well as for typing, so setValue and
            // setStickyValue also update validity and notify the fragment.
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Validity is only pushed for required fields; optional ones are never marked
                    // invalid here.
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                formField.getText("id", false),
                                !StringUtil.isNullOrBlank(s.toString())
                        );
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                            formField, toJsonValue());
                }
            });
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.layout_form_text_input_field, fieldContainer);

            TextView textView = findViewById(R.id.tv_label);
            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

            String label =
                    formField.getTextOrDefault("label", "", false);

            if (isRequired()) {
                textView.setText(withRequiredMarker(label));
            } else {
                textView.setText(label);
            }

            inputField = findViewById(R.id.et_input);
            inputField.setContentDescription(label);
            // Caps input at 250 characters; longer pastes are cut by the filter.
            inputField.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(250)
            });

            if (formField.hasValue("placeholder")) {
                inputField.setHint(formField.getText("placeholder", false));
            }

            // The default value is applied before bindFragment attaches the watcher, so it
            // triggers no onFieldChanged.
            if (formField.hasValue("defaultvalue")) {
                inputField.setText(formField.getText("defaultvalue", false));
            }

            inputField.setMaxLines(1);
        }

        /**
         * Raw text, without URL decoding, matching the raw text that getTextValue hands out for
         * sticky values.
         */
        @Override
        protected void setValue(String newValue) {
            inputField.setText(newValue);
        }

        /**
         * Null for blank input, including whitespace only, as decided by isNullOrBlank.
         */
        @Override
        JSONObject toJsonValue() {
            JSONObject json = null;

            String inputValue = inputField.getText().toString();

            if (!StringUtil.isNullOrBlank(inputValue)) {
                try {
                    json = new JSONObject();

                    json.put("formfieldid", formField.getText("id", false));
                    // Stored encoded; setValue(JSONObject) reverses this with urlDecode, so the
                    // two must stay paired.
                    json.put("value", StringUtil.urlEncode(inputValue));
                } catch (JSONException e) {
                    json = null;

                    DebugLog.log("Form : Text Input Field",
                            "Error while getting JSON : " + e.getMessage());
                }
            }

            return json;
        }

        /**
         * A blank stored value leaves the current text unchanged rather than clearing it.
         */
        @Override
        protected void setValue(JSONObject objectValue) {
            String value = objectValue.optString("value", "");

            if (!StringUtil.isNullOrBlank(value)) {
                value.replace("%20", "+");

                inputField.setText(StringUtil.urlDecode(value));
            }
        }

        /**
         * Shows the error bar and message. Unlike the email field's watcher, this class's watcher
         * does not hide them again on editing.
         */
        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            // The background uses the same colour code with an added alpha byte, which makes it a
            // translucent tint of the error colour.
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }

        /**
         * Optional fields are always valid; required ones need non-blank text.
         */
        @Override
        boolean isValid() {
            return !isRequired() ||
                    !StringUtil.isNullOrBlank(inputField.getText().toString());
        }

        @Override
        protected String getTextValue() {
            return inputField.getText().toString();
        }
    }

    /**
     * Email input that shares the text-field layout. It sends its value without encoding. A
     * non-blank address that fails the platform email pattern counts as invalid and, through
     * isRequired, as required.
     */
    private class EmailField extends BaseField {
        private EditText inputField;

        private EmailField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;

            buildView(fieldContainer);

            bindFragment(screenFragment);
        }

        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);

            // super.isRequired is used so the initial report depends only on the record's flag,
            // not on the pattern check in the override below.
            if (super.isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                        formField.getText("id", false),
                        !StringUtil.isNullOrBlank(inputField.getText().toString())
                );
            }
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The qualified super call reaches BaseField's version from inside the
                    // anonymous watcher. A plain isRequired call here would apply the email
                    // pattern check instead.
                    if (EmailField.super.isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                formField.getText("id", false),
                                !StringUtil.isNullOrBlank(s.toString())
                        );
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                            formField, toJsonValue());

                    // Any edit hides the error bar and message, so an error shown for a bad
                    // address disappears as soon as the user starts correcting it.
                    findViewById(R.id.view_error).setVisibility(View.GONE);

                    TextView errorTv = findViewById(R.id.tv_error);
                    errorTv.setVisibility(View.GONE);
                }
            });
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            inflater.inflate(R.layout.layout_form_text_input_field, fieldContainer);

            TextView textView = findViewById(R.id.tv_label);
            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

            String label =
                    formField.getTextOrDefault("label", "", false);

            if (super.isRequired()) {
                textView.setText(withRequiredMarker(label));
            } else {
                textView.setText(label);
            }

            inputField = findViewById(R.id.et_input);
            inputField.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(250)
            });
            inputField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            if (formField.hasValue("placeholder")) {
                inputField.setHint(formField.getText("placeholder", false));
            }

            if (formField.hasValue("defaultvalue")) {
                inputField.setText(formField.getText("defaultvalue", false));
            }

            inputField.setContentDescription(label);

        }

        @Override
        protected void setValue(String newValue) {
            inputField.setText(newValue);
        }

        @Override
        JSONObject toJsonValue() {
            JSONObject json = null;
            String inputValue = inputField.getText().toString();

            if (!StringUtil.isNullOrBlank(inputValue)) {
                try {
                    json = new JSONObject();

                    json.put("formfieldid", formField.getText("id", false));
                    // Sent as typed, without the URL encoding the other text fields use; setValue
                    // restores it unchanged as well.
                    json.put("value", inputValue);
                } catch (JSONException e) {
                    json = null;

                    DebugLog.log("Form : Email Field",
                            "Error while getting JSON : " + e.getMessage());
                }
            }

            return json;
        }

        @Override
        protected void setValue(JSONObject objectValue) {
            inputField.setText(objectValue.optString("value", ""));
        }

        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_invalid_email").toUpperCase());
        }

        @Override
        protected boolean isRequired() {
            if (inputField != null) {
                String value = inputField.getText().toString();

                if (!StringUtil.isNullOrBlank(value)) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        return true;
                    }
                }
            }
            return super.isRequired();
        }

        /**
         * Example: "abc" returns false at the pattern check; an empty optional field returns true;
         * an empty required field returns false in the last line.
         */
        @Override
        boolean isValid() {
            String value = inputField.getText().toString();

            if (!StringUtil.isNullOrBlank(value)) {
                if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    return false;
                }
            }
            return !super.isRequired() || !StringUtil.isNullOrBlank(value);
        }

        @Override
        protected String getTextValue() {
            return inputField.getText().toString();
        }
    }

    /**
     * Single tick box whose value is "1" or "0". A click anywhere on the inflated row toggles it,
     * reports validity and the value again, and recomputes whether the form must be locked on the
     * last screen.
     */
    private class CheckBoxField extends BaseField implements View.OnClickListener {
        private ImageView checkIcon;
        private TextView labelTv;
        /**
         * Tinted tick image, built once and reused on every selection.
         */
        private Drawable checkIconFilled;

        private CheckBoxField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;

            buildView(fieldContainer);
            bindFragment(screenFragment);
        }

        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            View checkBoxFieldView =
                    inflater.inflate(R.layout.layout_form_checkbox_field, fieldContainer);

            final int textColor = LocalizationUtil.getEventInt("textcolor");
            final int actionIconFillColor = LocalizationUtil.getEventInt("actionImageOverlayColor");

            // The tick drawable is tinted with the configured overlay colour; the unchecked state
            // uses a plain resource instead.
            checkIconFilled = ViewUtils.tintDrawableMultiply(fieldContainer.getContext(), R.drawable.ic_check, actionIconFillColor);

            labelTv = findViewById(R.id.tv_check_box_value);

            checkIcon = findViewById(R.id.cb_field);

            String label =
                    formField.getTextOrDefault("label", "", false);

            // A blank label leaves the text view as inflated, without the required marker.
            if (!StringUtil.isNullOrBlank(label)) {
                if (isRequired()) {
                    labelTv.setText(withRequiredMarker(label));
                } else {
                    labelTv.setText(label);
                }
            }

            labelTv.setTextColor(textColor);

            checkIcon.setSelected(false);

            checkIcon.setContentDescription(formField.getTextOrDefault("label", ""));

            // The listener is on the whole inflated row, so a tap on the label toggles the box
            // too.
            checkBoxFieldView.setOnClickListener(this);
        }

        /**
         * The selection state lives in the ImageView itself; the typeface and image are switched
         * to match the new state.
         */
        @Override
        public void onClick(View v) {
            checkIcon.setSelected(!checkIcon.isSelected());

            if (checkIcon.isSelected()) {
                labelTv.setTypeface(null, Typeface.BOLD);
                checkIcon.setImageDrawable(checkIconFilled);
            } else {
                labelTv.setTypeface(null, Typeface.NORMAL);
                checkIcon.setImageResource(R.drawable.checkbox_unchecked);
            }

            // Without a live fragment the box still toggles on screen, but nothing is reported and
            // the lock state is left as it was.
            if (fragmentRef != null && fragmentRef.get() != null) {

                if (isRequired()) {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                            formField.getText("id", false), checkIcon.isSelected()
                    );
                }
                ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                        formField, toJsonValue());

                updateNextButton();
                ViewUtils.applyFont(labelTv);
            }
        }

        /**
         * On the last screen, locks the form when the box is ticked and the field has an option
         * with a next screen, and unlocks it otherwise. Example: last screen, box ticked, an
         * option row with next-screen id "5" gives lockForm; unticking the same box gives
         * unlockForm. Off the last screen neither is called.
         */
        private void updateNextButton() {
            if (!checkIcon.isSelected() || !lastFormScreen || !checkNextScreen()) {
                if (lastFormScreen) {
                    ((FormScreenFragment) fragmentRef.get()).unlockForm();
                }
            } else {
                ((FormScreenFragment) fragmentRef.get()).lockForm();
            }
        }

        @Override
        JSONObject toJsonValue() {
            JSONObject json;

            try {
                json = new JSONObject();

                json.put("formfieldid", formField.getText("id", false));
                // The value is always present, so an unticked box still submits "0" rather than
                // null.
                json.put("value", checkIcon.isSelected() ? "1" : "0");
            } catch (JSONException e) {
                json = null;

                DebugLog.log("Form : Check Box Field",
                        "Error while getting JSON : " + e.getMessage());
            }

            return json;
        }

        /**
         * Restores by simulating a click, so a stored "1" selects the box only from the unselected
         * state it has after building; "0" or a missing value leaves it alone.
         */
        @Override
        protected void setValue(JSONObject objectValue) {
            String value = objectValue.optString("value", "0");

            if (value.equals("1")) {
                // onClick also reports the value to the fragment, so restoring a ticked box counts
                // as a change.
                onClick(checkIcon);
            }
        }

        @Override
        void showError() {
            findViewById(R.id.view_error_cb).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error_cb).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error_cb);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }

        /**
         * Valid only while ticked; the record's required flag is not consulted here.
         */
        @Override
        boolean isValid() {
            return checkIcon.isSelected();
        }

        @Override
        protected boolean checkNextScreen() {
            return hasNextScreenOption(formField.getText("id", false));
        }

        @Override
        protected String getNextScreenId2() {
            // Passes an empty option, so the field's first option row decides the next screen
            // whether or not the box is ticked.
            return getOptionNextScreenId(formField.getText("id", false), "");
        }
    }

    /**
     * Single choice among option rows from the database, with an optional other row that has a
     * free-text input. Each choice's ImageView carries its option record as its tag, plus a
     * Boolean under its own id that says whether clicks are reported. onClick keeps one selection,
     * recomputes validity and notifies the fragment.
     */
    private class RadioButtonField extends BaseField implements View.OnClickListener {
        /**
         * Every choice's image, including the other row's, in build order; setValue searches it by
         * option id.
         */
        private List<ImageView> radioButtonList = new ArrayList<>();
        /**
         * The selected image, or null before any choice. selectedLabelTv is the label found next
         * to it; it can be null and is checked before use.
         */
        private ImageView selectedRadioButton;
        private TextView labelTv;
        private TextView selectedLabelTv;
        private Drawable checkIconFilled;
        /**
         * Both stay null when no option row has isotheroption "1"; every use checks
         * otherOptionRadioButton first.
         */
        private EditText otherOptionInput;
        private ImageView otherOptionRadioButton;

        private RadioButtonField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;

            final int actionIconFillColor = LocalizationUtil.getEventInt("actionImageOverlayColor");

            this.checkIconFilled = ViewUtils.tintDrawableMultiply(fieldContainer.getContext(), R.drawable.ic_radio_check, actionIconFillColor);

            // Here bindFragment comes before buildView, unlike the text fields, because buildView
            // reports the initial validity of a default choice through fragmentRef.
            bindFragment(screenFragment);
            buildView(fieldContainer);
        }

        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            inflater.inflate(R.layout.layout_form_radio_button_field, fieldContainer);

            labelTv = findViewById(R.id.tv_label);

            final int textColor = LocalizationUtil.getEventInt("textcolor");


            labelTv.setTextColor(textColor);

            String label =
                    formField.getTextOrDefault("label", "", false);

            if (super.isRequired()) {
                labelTv.setText(withRequiredMarker(label));
            } else {
                labelTv.setText(label);
            }
            // The +0 in the order clause makes SQLite compare sortorder as a number. Example: "9"
            // and "10" sort as 10 then 9 with DESC, whereas a text comparison would put "9" first.
            List<DataRecord> options =
                    DatabaseHelper.queryRowsOrdered("formfieldoptions",
                            "formfieldid", formField.getText("id", false),
                            "sortorder +0 DESC");
            if (!options.isEmpty()) {
                LinearLayout radioFieldContainer =
                        findViewById(R.id.ll_radio_field);

                for (DataRecord option : options) {
                    String otherOption =
                            option.getTextOrDefault("isotheroption", "0", false);

                    // The other option is not added to the list container but to the layout's own
                    // other row, so its sort position has no effect.
                    if (otherOption.equals("1")) {
                        buildOtherOption(option);
                    } else {
                        // Each choice reuses the check-box row layout, inflated without a parent
                        // and added to the container below.
                        View radioButtonFieldView =
                                LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);

                        String value = option.getText("value", false);

                        TextView valueTv = radioButtonFieldView.findViewById(R.id.tv_check_box_value);
                        valueTv.setText(value);
                        valueTv.setTextColor(textColor);

                        ImageView radioButtonIv = radioButtonFieldView.findViewById(R.id.cb_field);
                        radioButtonIv.setContentDescription(value);
                        // The plain tag holds the option record; the tag keyed by the image's own
                        // id holds the report flag, which starts as true.
                        radioButtonIv.setTag(option);
                        radioButtonIv.setTag(radioButtonIv.getId(), true);
                        radioButtonList.add(radioButtonIv);

                        // A default is selected only on an exact text match with the option's
                        // value. If several options match, each is selected and the last becomes
                        // selectedRadioButton.
                        if (!formField.hasValue("defaultvalue") ||
                                !value.equals(formField.getText("defaultvalue", false))) {
                            radioButtonIv.setSelected(false);
                        } else {
                            valueTv.setTypeface(null, Typeface.BOLD);
                            ViewUtils.applyFont(valueTv);

                            radioButtonIv.setSelected(true);
                            radioButtonIv.setImageDrawable(checkIconFilled);

                            selectedRadioButton = radioButtonIv;
                            selectedLabelTv = valueTv;
                        }

                        radioButtonFieldView.setOnClickListener(this);

                        radioFieldContainer.addView(radioButtonFieldView);
                    }
                }

                // Only a default choice is reported here. With no default, a required field tells
                // the fragment nothing until the first click.
                if (fragmentRef != null && fragmentRef.get() != null) {
                    if (selectedRadioButton != null && super.isRequired()) {
                        String selectedValue =
                                ((DataRecord) selectedRadioButton.getTag()).getText("value", false);

                        ((FormScreenFragment) fragmentRef.get())
                                .setFieldValid(formField.getText("id", false),
                                        !StringUtil.isNullOrBlank(selectedValue));
                    }
                }
            }

        }

        /**
         * Shows the layout's other row and keeps its text input disabled until the option is
         * chosen. Its image goes into radioButtonList like any other choice.
         */
        private void buildOtherOption(DataRecord option) {
            View otherContainer = findViewById(R.id.ll_other);
            otherContainer.setVisibility(View.VISIBLE);

            otherOptionRadioButton =
                    otherContainer.findViewById(R.id.iv_other);
            otherOptionInput = otherContainer.findViewById(R.id.et_other);

            String text = LocalizationUtil.getStringFromDb("form_place_holder_other");

            otherOptionInput.setHint(text);
            otherOptionInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(250)
            });

            otherOptionInput.setEnabled(false);

            otherOptionRadioButton.setTag(option);
            otherOptionRadioButton.setTag(otherOptionRadioButton.getId(), true);

            radioButtonList.add(otherOptionRadioButton);

            // The listener sits on the whole other container, so onClick receives that container
            // as v.
            otherContainer.setOnClickListener(this);

            otherOptionRadioButton.setContentDescription(text);
            otherOptionInput.setContentDescription(text);

        }

        /**
         * v is a choice row or the other container. Clicking the selected choice keeps it selected
         * and returns before any reporting. Clicking another choice deselects the previous one,
         * selects this one and enables or disables the other input; then validity is recomputed,
         * the fragment notified and the lock state updated.
         */
        @Override
        public void onClick(View v) {
            // Regular rows contain cb_field. When v has none, the lookup falls back to iv_other
            // inside v.
            ImageView radioButton =
                    v.findViewById(R.id.cb_field);

            if (radioButton == null) {
                radioButton = v.findViewById(R.id.iv_other);
            }
            if (radioButton != null) {
                // A radio choice cannot be cleared by clicking it again. This branch only adopts
                // the image as the selection when none is recorded, then returns.
                if (radioButton.isSelected()) {
                    if (selectedRadioButton == null) {
                        selectedRadioButton = radioButton;

                        selectedLabelTv = ((ViewGroup) selectedRadioButton.getParent())
                                .findViewById(R.id.tv_check_box_value);

                        if (selectedLabelTv != null) {
                            selectedLabelTv.setTypeface(null, Typeface.BOLD);
                        }
                        ViewUtils.applyFont(selectedLabelTv);

                    }
                    return;
                } else {
                    // The previous choice is cleared first, so at most one image is selected
                    // afterwards.
                    if (selectedRadioButton != null) {
                        selectedRadioButton.setSelected(false);
                        selectedRadioButton.setImageResource(R.drawable.checkbox_unchecked);

                        if (selectedLabelTv != null) {
                            selectedLabelTv.setTypeface(null, Typeface.NORMAL);
                        }
                        ViewUtils.applyFont(selectedLabelTv);
                    }

                    // The image was unselected on this path, so the toggle selects it.
                    radioButton.setSelected(!radioButton.isSelected());

                    if (radioButton.isSelected()) {
                        radioButton.setImageDrawable(checkIconFilled);

                        selectedRadioButton = radioButton;

                        selectedLabelTv = v.findViewById(R.id.tv_check_box_value);

                        if (selectedLabelTv != null) {
                            selectedLabelTv.setTypeface(null, Typeface.BOLD);
                        }
                        ViewUtils.applyFont(selectedLabelTv);
                    } else {
                        radioButton.setImageResource(R.drawable.checkbox_unchecked);
                    }

                    // Choosing the other row enables its input; choosing a regular row disables it
                    // and hides the error views.
                    if (R.id.iv_other == radioButton.getId()) {
                        if (radioButton.isSelected()) {
                            otherOptionInput.setEnabled(true);

                            // The flag is false during setValue, so restoring a saved other answer
                            // does not bring up the keyboard.
                            if ((boolean) radioButton.getTag(radioButton.getId())) {
                                otherOptionInput.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(otherOptionInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                            final ImageView clickedView = radioButton;

                            // The watcher marks the field valid only while the other text is
                            // non-blank, and hides the error views on each edit.
                            otherOptionInput.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                            formField.getText("id", false), !StringUtil.isNullOrBlank(s.toString())
                                    );
                                    // Changes are reported only while the image's flag is true.
                                    // setValue's restore of the other text therefore stays silent,
                                    // because the flag is turned back on only after that text is
                                    // set.
                                    if ((boolean) clickedView.getTag(clickedView.getId())) {
                                        ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                                                formField, toJsonValue());
                                    }

                                    findViewById(R.id.view_error).setVisibility(View.GONE);

                                    TextView errorTv = findViewById(R.id.tv_error);
                                    errorTv.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            otherOptionInput.setEnabled(false);

                            findViewById(R.id.view_error).setVisibility(View.GONE);

                            TextView errorTv = findViewById(R.id.tv_error);
                            errorTv.setVisibility(View.GONE);
                        }

                    } else {
                        // Only fields with an other row have an input to disable here.
                        if (otherOptionInput != null) {
                            otherOptionInput.setEnabled(false);

                            findViewById(R.id.view_error).setVisibility(View.GONE);

                            TextView errorTv = findViewById(R.id.tv_error);
                            errorTv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Validity is recomputed after every click that does not return early, but only while
            // the fragment is alive.
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (super.isRequired()) {

                    // Required field: choosing other needs non-blank text; any other choice is
                    // valid as long as something is selected.
                    if (selectedRadioButton != null && R.id.iv_other == selectedRadioButton.getId()) {

                        if (StringUtil.isNullOrBlank(otherOptionInput.getText().toString())) {
                            ((FormScreenFragment) fragmentRef.get())
                                    .setFieldValid(formField.getText("id", false),
                                            false);
                        } else {
                            ((FormScreenFragment) fragmentRef.get())
                                    .setFieldValid(formField.getText("id", false), true);
                        }

                    } else {
                        ((FormScreenFragment) fragmentRef.get())
                                .setFieldValid(formField.getText("id", false),
                                        selectedRadioButton != null);
                    }
                } else {
                    // Optional field with an other row: choosing other makes the field required
                    // for now, shown by the asterisk on the label, until text is entered. Choosing
                    // a regular row restores the plain label and marks the field valid. Without an
                    // other row nothing is reported here.
                    if (otherOptionRadioButton != null) {
                        String label = formField.getTextOrDefault("label", "", false);

                        if (otherOptionRadioButton.isSelected()) {
                            labelTv.setText(withRequiredMarker(label));

                            if (StringUtil.isNullOrBlank(otherOptionInput.getText().toString())) {
                                ((FormScreenFragment) fragmentRef.get())
                                        .setFieldValid(formField.getText("id", false), false);
                            } else {
                                ((FormScreenFragment) fragmentRef.get())
                                        .setFieldValid(formField.getText("id", false), true);
                            }

                        } else {
                            labelTv.setText(label);

                            ((FormScreenFragment) fragmentRef.get())
                                    .setFieldValid(formField.getText("id", false), true);
                        }
                    }

                }
                // The instanceof check also rejects a missing keyed tag, so only images built by
                // this class with the flag on trigger a report.
                if (radioButton != null && radioButton.getTag(radioButton.getId()) instanceof Boolean && (boolean) radioButton.getTag(radioButton.getId())) {
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                            formField, toJsonValue());
                }

                updateNextButton();

            }
        }

        /**
         * Same rule as the check box: on the last screen, lock when the choice is selected and
         * some option leads to a next screen, and unlock otherwise.
         */
        private void updateNextButton() {
            if (!selectedRadioButton.isSelected() || !lastFormScreen || !checkNextScreen()) {
                if (lastFormScreen) {
                    ((FormScreenFragment) fragmentRef.get()).unlockForm();
                }
            } else {
                ((FormScreenFragment) fragmentRef.get()).lockForm();
            }
        }

        /**
         * Returns true while the other row is chosen with blank text, whatever the record says, so
         * FormFieldView.isRequired shows that incomplete state.
         */
        @Override
        protected boolean isRequired() {
            if (otherOptionRadioButton != null) {
                if (otherOptionRadioButton.isSelected() && StringUtil.isNullOrBlank(otherOptionInput.getText().toString())) {
                    return true;
                }
            }
            return super.isRequired();
        }


        /**
         * With other chosen, the typed text is sent, possibly empty, with the other option's id.
         * Otherwise the selected option's value and id are sent. Null means nothing is selected or
         * the selected value is blank.
         */
        @Override
        JSONObject toJsonValue() {
            JSONObject json;

            String value;
            String optionId = "";

            if (otherOptionRadioButton != null && otherOptionRadioButton.isSelected()) {
                value = otherOptionInput.getText().toString();
                optionId = ((DataRecord) otherOptionRadioButton.getTag()).getText("id", false);
            } else {
                if (selectedRadioButton == null) {
                    return null;
                }

                DataRecord record = (DataRecord) selectedRadioButton.getTag();
                value = record.getText("value", false);

                if (StringUtil.isNullOrBlank(value)) {
                    return null;
                }
                optionId = record.getText("id", false);
            }

            try {
                json = new JSONObject();

                json.put("formfieldid", formField.getText("id", false));
                json.put("value", value);
                json.put("optionid", optionId);
            } catch (JSONException e) {
                json = null;

                DebugLog.log("Form : Radio Button Field",
                        "Error while getting JSON : " + e.getMessage());
            }

            return json;
        }

        /**
         * Finds the choice whose option id matches optionid and clicks its parent row with
         * reporting off. For the other row, the saved text is written into the input the click has
         * just enabled, and focus is cleared.
         */
        @Override
        protected void setValue(JSONObject objectValue) {
            String optionId =
                    objectValue.optString("optionid", "");
            if (!StringUtil.isNullOrBlank(optionId)) {
                for (ImageView radioButton : radioButtonList) {
                    DataRecord option = (DataRecord) radioButton.getTag();
                    String id = option.getText("id", false);

                    if (optionId.equals(id)) {
                        // the flag is off while restoring so the click reports no change
                        radioButton.setTag(radioButton.getId(), false);

                        // The image's parent is passed so onClick finds the image inside it, the
                        // same way a real tap on the row would.
                        onClick((View) radioButton.getParent());

                        String otherOption = option.getTextOrDefault("isotheroption", "0", false);

                        if (otherOption.equals("1")) {
                            otherOptionInput.setText(objectValue.optString("value", ""));

                            otherOptionInput.clearFocus();
                        }
                        // Reporting is switched back on only after the text has been set.
                        radioButton.setTag(radioButton.getId(), true);
                    }
                }
            }
        }

        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }

        /**
         * An other choice with blank text is invalid even for an optional field; otherwise only
         * required fields need a selection.
         */
        @Override
        boolean isValid() {
            if (otherOptionRadioButton != null && otherOptionRadioButton.isSelected()) {
                if (StringUtil.isNullOrBlank(otherOptionInput.getText().toString())) {
                    return false;
                }
            }

            if (super.isRequired()) {
                if (otherOptionRadioButton != null && otherOptionRadioButton.isSelected()) {
                    return !StringUtil.isNullOrBlank(otherOptionInput.getText().toString());
                } else {
                    return selectedRadioButton != null;
                }
            }
            return true;
        }

        @Override
        protected boolean checkNextScreen() {
            return hasNextScreenOption(formField.getText("id", false));
        }

        /**
         * Looks up the next screen by the selected option's stored value. For the other row that
         * is its database value, not the typed text. No selection gives an empty string.
         */
        @Override
        protected String getNextScreenId2() {
            return selectedRadioButton != null
                    ? getOptionNextScreenId(formField.getText("id", false),
                    ((DataRecord) selectedRadioButton.getTag()).getText("value", false))
                    : "";
        }
    }

    /**
     * Multiple choice over option rows, with an optional other row. Ticked regular options are
     * kept in selectedValues in click order, and the other row is tracked by its own image.
     * toJsonValue returns one JSON object per ticked entry.
     */
    private class MultiCheckBoxField extends BaseField
            implements View.OnClickListener {
        private List<ImageView> checkBoxList = new ArrayList<>();
        /**
         * The option records of ticked regular boxes, in the order they were ticked; the other
         * option is never added.
         */
        private List<DataRecord> selectedValues = new ArrayList<>();
        private TextView labelTv;
        private Drawable checkIconFilled;
        private EditText otherFieldInput;
        private ImageView otherCheckBox;
        private int actionIconFillColor;

        private MultiCheckBoxField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;
            actionIconFillColor = LocalizationUtil.getEventInt("actionImageOverlayColor");
            this.checkIconFilled = ViewUtils.tintDrawableMultiply(fieldContainer.getContext(), R.drawable.ic_check, actionIconFillColor);

            // The fragment is bound first, because buildView reports the initial validity through
            // fragmentRef.
            bindFragment(screenFragment);
            buildView(fieldContainer);
        }

        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            inflater.inflate(R.layout.layout_form_multi_checkbox_field, fieldContainer);

            final int textColor = LocalizationUtil.getEventInt("textcolor");

            labelTv = findViewById(R.id.tv_label);

            labelTv.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            String label =
                    formField.getTextOrDefault("label", "", false);
            if (super.isRequired()) {
                labelTv.setText(withRequiredMarker(label));
            } else {
                labelTv.setText(label);
            }
            LinearLayout cbFieldContainer =
                    findViewById(R.id.ll_checkbox_field);

            // Same numeric sort as the radio field: "+0" puts "10" above "9" with DESC.
            List<DataRecord> options =
                    DatabaseHelper.queryRowsOrdered("formfieldoptions",
                            "formfieldid", formField.getText("id", false),
                            "sortorder +0 DESC");

            if (!options.isEmpty()) {

                for (DataRecord option : options) {
                    String otherOption =
                            option.getTextOrDefault("isotheroption", "0", false);

                    if (otherOption.equals("1")) {
                        buildOtherOption(option);
                    } else {
                        View cbFieldView =
                                LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);

                        String value = option.getText("value", false);
                        TextView valueTv = cbFieldView.findViewById(R.id.tv_check_box_value);
                        valueTv.setText(value);
                        valueTv.setTextColor(textColor);

                        ImageView checkBoxIv = cbFieldView.findViewById(R.id.cb_field);
                        checkBoxIv.setTag(option);
                        checkBoxIv.setTag(checkBoxIv.getId(), true);
                        checkBoxIv.setContentDescription(value);
                        checkBoxList.add(checkBoxIv);

                        // Every option whose value equals the default text is ticked and added to
                        // selectedValues, so the default can tick several boxes only when option
                        // values repeat.
                        if (formField.hasValue("defaultvalue") &&
                                value.equals(formField.getText("defaultvalue", false))) {
                            checkBoxIv.setSelected(true);

                            checkBoxIv.setImageDrawable(checkIconFilled);
                            valueTv.setTypeface(null, Typeface.BOLD);
                            ViewUtils.applyFont(valueTv);
                            selectedValues.add(option);
                        } else {
                            checkBoxIv.setSelected(false);
                        }

                        cbFieldView.setOnClickListener(this);

                        cbFieldContainer.addView(cbFieldView);
                    }
                }
                // Reports the initial validity of a required field: valid only if the default
                // ticked something.
                if (fragmentRef != null && fragmentRef.get() != null) {

                    if (super.isRequired()) {
                        ((FormScreenFragment) fragmentRef.get())
                                .setFieldValid(formField.getText("id", false),
                                        !selectedValues.isEmpty());
                    }
                }
            }

        }

        /**
         * Same setup as the radio field's other row: the input stays disabled until ticked, and
         * the image goes into checkBoxList with its record and report flag.
         */
        private void buildOtherOption(DataRecord option) {
            View otherContainer = findViewById(R.id.ll_other);
            otherContainer.setVisibility(View.VISIBLE);

            otherCheckBox =
                    otherContainer.findViewById(R.id.iv_other);
            otherFieldInput = otherContainer.findViewById(R.id.et_other);
            String text = LocalizationUtil.getStringFromDb("form_place_holder_other");
            otherFieldInput.setHint(text);
            otherFieldInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(250)
            });

            otherFieldInput.setEnabled(false);

            otherCheckBox.setTag(option);
            otherCheckBox.setTag(otherCheckBox.getId(), true);

            checkBoxList.add(otherCheckBox);

            otherContainer.setOnClickListener(this);

            otherCheckBox.setContentDescription(text);
            otherFieldInput.setContentDescription(text);
        }

        /**
         * Toggles the clicked box, updates its label style, keeps selectedValues or the other
         * input in step, then recomputes validity and reports the new array.
         */
        @Override
        public void onClick(View v) {
            ImageView checkBoxField = v.findViewById(R.id.cb_field);
            if (checkBoxField == null) {
                // When v has no cb_field, the field's iv_other is used, found in the whole view
                // rather than inside v.
                checkBoxField = findViewById(R.id.iv_other);
            }
            if (checkBoxField != null) {
                TextView valueTV = v.findViewById(R.id.tv_check_box_value);
                // Unlike a radio row, a second click unticks the box.
                checkBoxField.setSelected(!checkBoxField.isSelected());
                if (checkBoxField.isSelected()) {
                    checkBoxField.setImageDrawable(checkIconFilled);
                    if (valueTV != null) {
                        valueTV.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    checkBoxField.setImageResource(R.drawable.checkbox_unchecked);
                    if (valueTV != null) {
                        valueTV.setTypeface(null, Typeface.NORMAL);
                    }
                }
                ViewUtils.applyFont(valueTV);
                // The other box changes only the input's enabled state. It never enters
                // selectedValues; its text is read directly when validating or building JSON.
                if (R.id.iv_other == checkBoxField.getId()) {
                    if (checkBoxField.isSelected()) {
                        otherFieldInput.setEnabled(true);

                        // As in the radio field, the flag keeps a restore from bringing up the
                        // keyboard.
                        if ((boolean) checkBoxField.getTag(checkBoxField.getId())) {
                            otherFieldInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.showSoftInput(otherFieldInput, InputMethodManager.SHOW_IMPLICIT);
                        }

                        final ImageView clickedView = checkBoxField;

                        otherFieldInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Required field: blank other text falls back to whether any
                                // regular box is ticked, and non-blank other text makes the field
                                // valid. Optional field: validity follows the other text alone.
                                if (MultiCheckBoxField.super.isRequired()) {
                                    boolean isBlank = StringUtil.isNullOrBlank(s.toString());
                                    if (isBlank) {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                                formField.getText("id", false), !selectedValues.isEmpty()
                                        );
                                    } else {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                                formField.getText("id", false), !isBlank
                                        );
                                    }
                                } else {
                                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                            formField.getText("id", false), !StringUtil.isNullOrBlank(s.toString())
                                    );
                                }

                                // Reporting is skipped while setValue is restoring the other text.
                                if ((boolean) clickedView.getTag(clickedView.getId())) {
                                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                                            formField, toJsonValue());
                                }

                                findViewById(R.id.view_error).setVisibility(View.GONE);

                                TextView errorTv = findViewById(R.id.tv_error);
                                errorTv.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        otherFieldInput.setEnabled(false);

                        findViewById(R.id.view_error).setVisibility(View.GONE);

                        TextView errorTv = findViewById(R.id.tv_error);
                        errorTv.setVisibility(View.GONE);
                    }
                } else {
                    // Adding on tick and removing on untick keeps selectedValues equal to the
                    // ticked regular boxes, in tick order.
                    if (checkBoxField.isSelected()) {
                        selectedValues.add((DataRecord) checkBoxField.getTag());
                    } else {
                        // remove relies on reference equality of the same DataRecord instance
                        // stored in the tag. The tag and the list entry are the same object, so it
                        // matches.
                        selectedValues.remove(checkBoxField.getTag());
                    }
                }
            }

            // Required field: valid when the other box is ticked with text, otherwise when at
            // least one regular box is ticked. Example: only other ticked, blank text, no regular
            // boxes gives false.
            if (super.isRequired()) {
                if (otherCheckBox != null && otherCheckBox.isSelected()
                        && !StringUtil.isNullOrBlank(otherFieldInput.getText().toString())) {
                    ((FormScreenFragment) fragmentRef.get())
                            .setFieldValid(formField.getText("id", false), true);
                } else {
                    ((FormScreenFragment) fragmentRef.get())
                            .setFieldValid(formField.getText("id", false),
                                    !selectedValues.isEmpty());
                }
            } else {
                // Optional field with an other row follows the radio rule: ticking other adds the
                // asterisk and requires text; unticking it restores the label and marks the field
                // valid.
                if (otherCheckBox != null) {
                    String label = formField.getTextOrDefault("label", "");

                    if (otherCheckBox.isSelected()) {
                        labelTv.setText(withRequiredMarker(label));

                        if (StringUtil.isNullOrBlank(otherFieldInput.getText().toString())) {
                            ((FormScreenFragment) fragmentRef.get())
                                    .setFieldValid(formField.getText("id", false), false);
                        } else {
                            ((FormScreenFragment) fragmentRef.get())
                                    .setFieldValid(formField.getText("id", false), true);
                        }
                    } else {
                        labelTv.setText(label);
                        ((FormScreenFragment) fragmentRef.get())
                                .setFieldValid(formField.getText("id", false), true);
                    }
                }

            }

            // The fragment is notified only when the clicked box's flag is on, and the flag is off
            // during setValue.
            if (checkBoxField != null && checkBoxField.getTag(checkBoxField.getId()) instanceof Boolean && (boolean) checkBoxField.getTag(checkBoxField.getId())) {
                ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                        formField, toJsonValue());
            }

        }

        /**
         * Returns a JSONArray rather than an object; FormFieldView.getData passes it on as an
         * Object.
         */
        @Override
        JSONArray toJsonValue() {
            JSONArray array = new JSONArray();

            try {
                // Example: ticking options A then C gives two objects in that order, each with
                // formfieldid, value and optionid. A ticked other box with text "x" adds a third
                // object whose value is "x".
                if (!selectedValues.isEmpty()) {
                    for (DataRecord option : selectedValues) {
                        String value = option.getText("value", false);
                        JSONObject json = new JSONObject();

                        json.put("formfieldid", formField.getText("id", false));
                        json.put("value", value);
                        json.put("optionid", option.getText("id", false));
                        array.put(json);
                    }
                }
                // A ticked other box with blank text adds nothing.
                if (otherCheckBox != null && otherCheckBox.isSelected()) {
                    String otherValue = otherFieldInput.getText().toString();
                    if (!StringUtil.isNullOrBlank(otherValue)) {
                        DataRecord option = (DataRecord) otherCheckBox.getTag();
                        JSONObject json = new JSONObject();

                        json.put("formfieldid", formField.getText("id", false));
                        json.put("value", otherFieldInput.getText().toString());
                        json.put("optionid", option.getText("id", false));
                        array.put(json);
                    }
                }
            } catch (JSONException e) {
                // On a JSONException the entries already added stay in the array, so a partial
                // array can still be returned.
                DebugLog.log("Form : Multi Check Box Field",
                        "Error while getting JSON : " + e.getMessage());
            }

            // An empty array becomes null, matching the single-value fields' null for no answer.
            return array.length() > 0 ? array : null;
        }

        /**
         * Takes one saved object and ticks at most one box, the one whose option id matches, so
         * restoring several choices needs one call per saved entry.
         */
        @Override
        protected void setValue(JSONObject objectValue) {
            String selectedOptionsId = objectValue.optString("optionid", "");
            if (!StringUtil.isNullOrBlank(selectedOptionsId)) {
                for (ImageView checkBox : checkBoxList) {
                    DataRecord option = (DataRecord) checkBox.getTag();
                    String id = option.getText("id", false);

                    if (selectedOptionsId.equals(id)) {
                        // the flag is off while restoring so the click reports no change
                        checkBox.setTag(checkBox.getId(), false);
                        onClick((View) checkBox.getParent());

                        String otherOption = option.getTextOrDefault("isotheroption", "0", false);

                        // For the other box, the saved text is restored after the click has
                        // enabled the input.
                        if (otherOption.equals("1")) {
                            otherFieldInput.setText(objectValue.optString("value", ""));
                            otherFieldInput.clearFocus();
                        }
                        checkBox.setTag(checkBox.getId(), true);
                    }
                }
            }
        }

        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }

        /**
         * A ticked other box with blank text is invalid even when the field is optional. For a
         * required field the result then depends on the other box if it is ticked, and otherwise
         * on whether any regular box is ticked.
         */
        @Override
        boolean isValid() {
            if (otherCheckBox != null && otherCheckBox.isSelected()) {
                String otherValue = otherFieldInput.getText().toString();

                if (StringUtil.isNullOrBlank(otherValue)) {
                    return false;
                }
            }

            if (super.isRequired()) {
                if (otherCheckBox == null) {
                    return !selectedValues.isEmpty();
                }
                if (otherCheckBox.isSelected()) {
                    return !StringUtil.isNullOrBlank(otherFieldInput.getText().toString());
                }
                return !selectedValues.isEmpty();
            }
            return true;
        }

        /**
         * Returns true while the other box is ticked with blank text, so FormFieldView.isRequired
         * shows that incomplete state.
         */
        @Override
        protected boolean isRequired() {
            if (otherCheckBox != null) {
                if (otherCheckBox.isSelected() && StringUtil.isNullOrBlank(otherFieldInput.getText().toString())) {
                    return true;
                }
            }
            return super.isRequired();
        }
    }

    /**
     * Single choice shown as a read-only text box that opens a list dialog of the field's options.
     * Choosing an item writes its value into the box, and the watcher reports validity, the value
     * and the lock state.
     */
    private class DropDownField extends BaseField {
        private EditText inputField;

        private DropDownField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;

            buildView(fieldContainer);

            bindFragment(screenFragment);
        }

        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);
            // isRequired here is the record's flag; this class does not override it.
            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                        formField.getText("id", false),
                        !StringUtil.isNullOrBlank(inputField.getText().toString())
                );
            }
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                formField.getText("id", false),
                                !StringUtil.isNullOrBlank(s.toString())
                        );
                    }

                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                            formField, toJsonValue());

                    // On the last screen, locks the form when a value is chosen and any option has
                    // a next screen. The early return skips the unlock below.
                    if (!StringUtil.isNullOrBlank(s.toString())) {
                        if (lastFormScreen && checkNextScreen()) {
                            ((FormScreenFragment) fragmentRef.get()).lockForm();
                            return;
                        }
                    }
                    // In every other case on the last screen, including a blank value or a field
                    // without next screens, the form is unlocked.
                    if (lastFormScreen) {
                        ((FormScreenFragment) fragmentRef.get()).unlockForm();
                    }
                }
            });
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            inflater.inflate(R.layout.layout_form_text_input_field, fieldContainer);

            TextView textView = findViewById(R.id.tv_label);
            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

            String label =
                    formField.getTextOrDefault("label", "", false);

            if (isRequired()) {
                textView.setText(withRequiredMarker(label));
            } else {
                textView.setText(label);
            }

            inputField = findViewById(R.id.et_input);
            // The hidden cursor, and the lack of focus set below, make the box act like a button;
            // text only arrives through the dialog, setValue or the default.
            inputField.setCursorVisible(false);

            if (formField.hasValue("placeholder")) {
                inputField.setHint(formField.getText("placeholder", false));
            }

            if (formField.hasValue("defaultvalue")) {
                inputField.setText(formField.getText("defaultvalue", false));
            }

            inputField.setFocusable(false);
            // Allows up to five lines so long option values wrap inside the box.
            inputField.setMaxLines(5);
            inputField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog();
                }
            });

            inputField.setContentDescription(label);
        }

        /**
         * Queries the options each time the dialog opens, so the list shows the database as it is
         * then, in numeric sort order.
         */
        private void showOptionsDialog() {
            List<DataRecord> options =
                    DatabaseHelper.queryRowsOrdered("formfieldoptions",
                            "formfieldid", formField.getText("id", false),
                            "sortorder +0 DESC");

            // With no options, no dialog is shown.
            if (options.isEmpty()) {
                return;
            }
            List<String> values = new ArrayList<>(options.size());

            for (DataRecord option : options) {
                values.add(option.getText("value", false));
            }
            AlertDialog.Builder optionsDialogBuilder = new AlertDialog.Builder(getContext());
            ListView listView = new ListView(getContext());
            optionsDialogBuilder.setView(listView);

            // The dialog is created before the click listener so the listener can dismiss it after
            // writing the choice.
            final AlertDialog optionsDialog = optionsDialogBuilder.create();
            final OptionAdapter adapter =
                    new OptionAdapter(getContext(), android.R.layout.simple_spinner_item, values);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // setText triggers the watcher, which handles validity, reporting and locking;
                    // the dialog only writes the text.
                    inputField.setText(adapter.getItem(position));
                    optionsDialog.dismiss();
                }
            });

            optionsDialog.show();
        }

        @Override
        JSONObject toJsonValue() {
            JSONObject json = null;

            String inputValue = inputField.getText().toString();

            if (!StringUtil.isNullOrBlank(inputValue)) {
                try {
                    json = new JSONObject();

                    json.put("formfieldid", formField.getText("id", false));
                    json.put("value", inputValue);
                } catch (JSONException e) {
                    json = null;

                    DebugLog.log("Form : Radio Button Field",
                            "Error while getting JSON : " + e.getMessage());
                }
            }

            return json;
        }

        @Override
        protected void setValue(JSONObject objectValue) {
            inputField.setText(objectValue.optString("value", ""));
        }

        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }

        /**
         * Requires a non-blank choice whether or not the record marks the field required.
         */
        @Override
        boolean isValid() {
            return !StringUtil.isNullOrBlank(inputField.getText().toString());
        }

        @Override
        protected boolean checkNextScreen() {
            return hasNextScreenOption(formField.getText("id", false));
        }

        /**
         * Uses the displayed text as the option value to look up, which matches because the text
         * was copied from an option's value column.
         */
        @Override
        protected String getNextScreenId2() {
            return getOptionNextScreenId(formField.getText("id", false),
                    inputField.getText().toString());
        }

        /**
         * List adapter that builds a plain TextView for each row in the configured text colour.
         */
        private class OptionAdapter extends ArrayAdapter<String> {
            private LinearLayout.LayoutParams rowParams;
            private int textColor;

            private OptionAdapter(Context context, int layoutId, List<String> values) {
                super(context, layoutId, values);

                rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                textColor = LocalizationUtil.getEventInt("textcolor");
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new TextView is made for every row; convertView is not reused.
                TextView textView = new TextView(getContext());

                textView.setLayoutParams(rowParams);
                textView.setText(getItem(position));
                // The minimum height of 200 and the padding of 60 are raw pixel values, not dp, so
                // rows look smaller on denser screens.
                textView.setMinHeight(200);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(60, 0, 60, 0);
                textView.setTextColor(textColor);
                ViewUtils.applyFont(textView);
                return textView;
            }
        }
    }

    /**
     * Date, time or date-and-time input shown in a read-only text box. A tap opens the matching
     * picker. The picked moment is kept in calendar and sent as TimeInMillis next to the formatted
     * text.
     */
    private class DateTimeField extends BaseField {
        private EditText inputField;
        /**
         * Null until a picker is used or setValue runs; toJsonValue returns null while it is null.
         */
        private Calendar calendar;
        // 1: date, 2: time, 3: date and time
        private int mode;

        private DateTimeField(int fieldMode, ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            mode = fieldMode;
            formField = fieldRecord;

            buildView(fieldContainer);

            bindFragment(screenFragment);
        }

        /**
         * Same wiring as the text field; the watcher fires when a picker writes the formatted
         * text.
         */
        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);
            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                        formField.getText("id", false),
                        !StringUtil.isNullOrBlank(inputField.getText().toString())
                );
            }
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                formField.getText("id", false),
                                !StringUtil.isNullOrBlank(s.toString())
                        );
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                            formField, toJsonValue());

                }
            });
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            inflater.inflate(R.layout.layout_form_text_input_field, fieldContainer);

            TextView textView = findViewById(R.id.tv_label);
            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            String label =
                    formField.getTextOrDefault("label", "", false);
            if (isRequired()) {
                textView.setText(withRequiredMarker(label));
            } else {
                textView.setText(label);
            }

            inputField = findViewById(R.id.et_input);
            inputField.setCursorVisible(false);

            if (formField.hasValue("placeholder")) {
                inputField.setHint(formField.getText("placeholder", false));
            }

            if (formField.hasValue("defaultvalue")) {
                inputField.setText(formField.getText("defaultvalue", false));
            }

            inputField.setFocusable(false);
            inputField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode 3 starts with the date picker, whose callback then opens the time
                    // picker.
                    switch (mode) {
                        case 1:
                            showDatePicker();
                            break;
                        case 2:
                            showTimePicker();
                            break;
                        case 3:
                            showDatePicker();
                            break;
                    }
                }
            });
            inputField.setContentDescription(label);
        }

        private void showDatePicker() {
            // Each opening resets calendar to now, so the picker starts on today rather than on an
            // earlier choice.
            calendar = Calendar.getInstance();

            DatePickerDialog datePicker =
                    new DatePickerDialog(getContext(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // DatePicker months are zero-based, as Calendar expects, so
                                    // they pass straight through. Example: 5 March arrives as
                                    // month 2.
                                    calendar.set(year, month, dayOfMonth);

                                    // Example: in mode 3, picking 5 March and then 14:30 leaves
                                    // calendar at 5 March 14:30 and writes the date-time text; in
                                    // mode 1 the date text is written at once.
                                    if (3 == mode) {
                                        showTimePicker();
                                    } else {
                                        Date date = new Date(calendar.getTimeInMillis());
                                        String dateStr = TimeFormatter.formatDate(getContext(), date);
                                        inputField.setText(dateStr);
                                    }
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

            datePicker.show();
        }


        /**
         * Time-only mode reaches here with a null calendar on first use, so today's date is taken.
         * In mode 3 the date from the previous step is kept.
         */
        private void showTimePicker() {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            DialogHelper.showTimePicker(getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Only hour and minute are set; seconds and milliseconds stay those of
                            // the moment calendar was created.
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);

                            Date date = new Date(calendar.getTimeInMillis());

                            if (3 == mode) {
                                String dateStr = TimeFormatter.formatDateTime(getContext(), date);
                                inputField.setText(dateStr);
                            } else {
                                String timeStr = TimeFormatter.formatTime(getContext(), date);
                                inputField.setText(timeStr);
                            }
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }

        @Override
        boolean isValid() {
            return !isRequired() ||
                    !StringUtil.isNullOrBlank(inputField.getText().toString());
        }

        /**
         * Both a calendar and non-blank text are needed. A default value shown from the record
         * without using a picker therefore gives null.
         */
        @Override
        JSONObject toJsonValue() {
            JSONObject json = null;

            if (calendar == null) {
                return null;
            }

            String inputValue = inputField.getText().toString();

            if (!StringUtil.isNullOrBlank(inputValue)) {
                try {
                    json = new JSONObject();

                    json.put("formfieldid", formField.getText("id", false));
                    // Epoch milliseconds of the picked moment; setValue reads this key back to
                    // rebuild calendar.
                    json.put("TimeInMillis", calendar.getTimeInMillis());
                    json.put("value", inputValue);
                } catch (JSONException e) {
                    json = null;

                    DebugLog.log("Form : Text Input Field",
                            "Error while getting JSON : " + e.getMessage());
                }
            }

            return json;
        }

        @Override
        protected void setValue(JSONObject objectValue) {
            calendar = Calendar.getInstance();

            // Falls back to the current time when the key is absent.
            calendar.setTimeInMillis(objectValue.optLong("TimeInMillis", Calendar.getInstance().getTimeInMillis()));

            // Removes the key from the caller's own object, so that object no longer carries
            // TimeInMillis after this call.
            objectValue.remove("TimeInMillis");

            // The watcher then reports new JSON that includes TimeInMillis again, taken from the
            // restored calendar.
            inputField.setText(objectValue.optString("value", ""));
        }

        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }
    }

    /**
     * Five-line free-text input. Otherwise it behaves like the single-line text field, including
     * URL encoding of the submitted value.
     */
    private class MultiLineTextField extends BaseField {
        private EditText inputField;

        private MultiLineTextField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;

            buildView(fieldContainer);

            bindFragment(screenFragment);
        }

        private void bindFragment(Fragment screenFragment) {
            fragmentRef = new WeakReference<>(screenFragment);
            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                        formField.getText("id", false),
                        !StringUtil.isNullOrBlank(inputField.getText().toString())
                );
            }
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                formField.getText("id", false),
                                !StringUtil.isNullOrBlank(s.toString())
                        );
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                            formField, toJsonValue());
                }
            });
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            inflater.inflate(R.layout.layout_form_text_input_field, fieldContainer);

            TextView textView = findViewById(R.id.tv_label);
            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

            String label =
                    formField.getTextOrDefault("label", "", false);

            if (isRequired()) {
                textView.setText(withRequiredMarker(label));
            } else {
                textView.setText(label);
            }

            inputField = findViewById(R.id.et_input);
            inputField.setMaxLines(5);
            inputField.setLines(5);
            inputField.setGravity(Gravity.TOP | Gravity.LEFT);
            // Allows 500 characters, twice the single-line limit.
            inputField.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(500)
            });

            if (formField.hasValue("placeholder")) {
                inputField.setHint(formField.getText("placeholder", false));
            }

            if (formField.hasValue("defaultvalue")) {
                inputField.setText(formField.getText("defaultvalue", false));
            }

            inputField.setContentDescription(label);
        }

        @Override
        protected void setValue(String newValue) {
            inputField.setText(newValue);
        }

        @Override
        JSONObject toJsonValue() {
            JSONObject json = null;

            String inputValue = inputField.getText().toString();

            if (!StringUtil.isNullOrBlank(inputValue)) {
                try {
                    json = new JSONObject();

                    json.put("formfieldid", formField.getText("id", false));
                    // Encoded like the single-line field; setValue(JSONObject) decodes it.
                    json.put("value", StringUtil.urlEncode(inputValue));
                } catch (JSONException e) {
                    json = null;

                    DebugLog.log("Form : Text Input Multi Line Field",
                            "Error while getting JSON : " + e.getMessage());
                }
            }

            return json;
        }

        /**
         * A blank saved value leaves the current text in place.
         */
        @Override
        protected void setValue(JSONObject objectValue) {
            String value = objectValue.optString("value", "");

            if (!StringUtil.isNullOrBlank(value)) {
                value.replace("%20", "+");

                inputField.setText(StringUtil.urlDecode(value));
            }
        }

        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));


            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }

        @Override
        boolean isValid() {
            return !isRequired() ||
                    !StringUtil.isNullOrBlank(inputField.getText().toString());
        }

        @Override
        protected String getTextValue() {
            return inputField.getText().toString();
        }
    }

    /**
     * Displays an image whose URL is stored in the record's label column. The bitmap is fetched
     * through BackgroundTaskUtil, and postTask chooses how to show it from its size and the screen
     * width. It submits nothing and is always valid.
     */
    private class ImageField extends BaseField implements BackgroundTaskUtil.TaskCallback {
        private ImageView image;

        private ImageField(ViewGroup fieldContainer, DataRecord fieldRecord) {
            formField = fieldRecord;

            buildView(fieldContainer);
        }

        private void buildView(ViewGroup fieldContainer) {
            String imageUrl =
                    formField.getText("label", false);

            // Without a URL nothing is inflated and image stays null, so the field takes no space.
            if (StringUtil.isNullOrBlank(imageUrl)) {
                return;
            }

            LayoutInflater inflater =
                    LayoutInflater.from(getContext().getApplicationContext());

            inflater.inflate(R.layout.layout_form_image_field, fieldContainer);

            image = findViewById(R.id.iv_image_field);
            image.setVisibility(View.VISIBLE);
            image.setPadding(0, 0, 0, 0);

            image.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));

            // The bitmap is downloaded off the UI thread. Its size decides the scaling in
            // postTask, and ImageLoader then loads the same URL again for display.
            BackgroundTaskUtil.runTaskNoProgress(this,
                    "DownloadImageTask", imageUrl);
        }

        @Override
        public void preTask(String tag) {

        }

        @Override
        public Object performTask(String tag, Object payload) {
            // Runs off the UI thread with the URL as payload; postTask ignores a null or
            // non-Bitmap result.
            return ImageUtil.loadBitmap(((String) payload));
        }

        /**
         * Does nothing unless the payload is a Bitmap, so a failed load leaves the image view
         * empty.
         */
        @Override
        public void postTask(String tag, Object payload) {
            if (payload != null && payload instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) payload;

                int newHeight;

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics met = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(met);

                // Screen width in dp. Example: 1080 px at density 3 gives 360.
                float dpWidth = (met.widthPixels / met.density);

                if (0 < dpWidth) {
                    if (dpWidth <= bitmapWidth) {
                        // Keeps the aspect ratio when the image is at least as wide as the screen
                        // in dp. Example: a 720x480 bitmap on that screen gives 720/360 = 2.0,
                        // then 480/2.0 = 240, times 3 = 720 px high at 1080 px wide, the same 3:2
                        // ratio.
                        newHeight = Math.round(bitmapHeight / (bitmapWidth / dpWidth) * met.density);

                        ImageUtil.showCornered(image,
                                formField.getText("label", false),
                                newHeight, met.widthPixels, R.drawable.form_picture);
                    } else {
                        // Narrower images are shown scaled by ImageUtil, with the placeholder
                        // drawable.
                        ImageUtil.showScaled(image,
                                formField.getText("label", false), R.drawable.form_picture);
                    }
                } else {
                    // With a zero screen width the image is shown without any sizing.
                    ImageUtil.showImage(image, formField.getText("label", false));
                }
            }
        }

        @Override
        public void cancelTask(String tag, Object payload) {

        }

        /**
         * Required by TaskCallback; returns the outer view's context.
         */
        @Override
        public Context getContext() {
            return FormFieldView.this.getContext();
        }

        @Override
        JSONObject toJsonValue() {
            return null;
        }

        @Override
        void showError() {

        }

        @Override
        boolean isValid() {
            return true;
        }
    }

    /**
     * Lets the user attach a photo from the camera or the gallery. The chosen file's path is kept
     * in picturePath, shrunk on a background thread while it is 2 MB or larger, and shown scaled
     * to the screen width. Permission and activity results arrive through FormFieldView's
     * forwarding methods, told apart by request codes 777 to 780.
     */
    private class PictureInputField extends BaseField implements View.OnClickListener {
        private ImageView image;
        /**
         * Path of the file handed to the camera app. It is set before the camera starts, so the
         * result handler knows where the photo went.
         */
        private String cameraPhotoPath;
        /**
         * Path of the accepted picture; a non-blank value means the field is filled and valid.
         */
        private String picturePath;
        private View infoContainer;
        private ProgressBar progressBar;

        private PictureInputField(ViewGroup fieldContainer, DataRecord fieldRecord, Fragment screenFragment) {
            formField = fieldRecord;
            // Set directly; unlike the other input fields, no validity is reported at build time.
            fragmentRef = new WeakReference<>(screenFragment);

            buildView(fieldContainer);
        }

        private void buildView(ViewGroup fieldContainer) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            inflater.inflate(R.layout.layout_form_image_field, fieldContainer);

            TextView textView = findViewById(R.id.tv_label);
            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            textView.setVisibility(View.VISIBLE);

            String label =
                    formField.getTextOrDefault("label", "", false);

            if (isRequired()) {
                textView.setText(withRequiredMarker(label));
            } else {
                textView.setText(label);
            }

            image = findViewById(R.id.iv_image_field);

            // The info box is the tap target while no picture is set; showPicture hides it and
            // clearPicture shows it again.
            infoContainer = findViewById(R.id.ll_picture_field_info);
            infoContainer.setBackgroundColor(Color.parseColor("#F4F6F8"));
            infoContainer.setVisibility(View.VISIBLE);


            TextView infoText = findViewById(R.id.tv_picture_field_info);

            String pictureFieldContentDescription = LocalizationUtil.getStringFromDb("form_label_select_picture");

            infoText.setText(pictureFieldContentDescription);
            infoContainer.setOnClickListener(this);

            image.setOnClickListener(this);

            infoContainer.setContentDescription(pictureFieldContentDescription);
            image.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));

            progressBar = findViewById(R.id.pb_loading);
        }

        @Override
        public void onClick(View v) {
            showPictureOptions();
        }

        /**
         * Depending on whether a picture exists and which sources are available, this either
         * starts a source directly or shows a dialog listing the choices.
         */
        private void showPictureOptions() {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            String takePictureText = LocalizationUtil.getStringFromDb("form_action_take_picture");
            String selectPictureText = LocalizationUtil.getStringFromDb("form_action_open_gallery");
            String deletePictureText = LocalizationUtil.getStringFromDb("form_action_delete");

            // Registers this view with the fragment as its input delegate before any request is
            // started.
            if (fragmentRef.get() instanceof FormScreenFragment) {
                ((FormScreenFragment) fragmentRef.get()).setInputDelegate(FormFieldView.this);
            }
            boolean hasCameraFeature = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean showFromCameraRoll = isCameraRollAllowed();

            // With neither a camera nor gallery import allowed, the tap does nothing.
            if (!hasCameraFeature && !showFromCameraRoll) {
                return;
            }

            // Example: no picture, camera present and gallery allowed gives a two-item dialog;
            // camera only starts the camera at once; gallery only goes straight to the permission
            // check.
            if (StringUtil.isNullOrBlank(picturePath)) {
                if (hasCameraFeature && showFromCameraRoll) {
                    dialogOptions = new CharSequence[]{
                            takePictureText, selectPictureText
                    };
                } else if (hasCameraFeature) {
                    startCamera();

                    return;
                } else if (showFromCameraRoll) {
                    checkGalleryPermission();
                    return;
                }
            } else {

                // With a picture, each available source is offered along with a delete item.
                if (hasCameraFeature && showFromCameraRoll) {
                    dialogOptions = new CharSequence[]{
                            takePictureText, selectPictureText, deletePictureText
                    };
                } else if (!hasCameraFeature && !showFromCameraRoll) {
                    dialogOptions = new CharSequence[]{
                            deletePictureText
                    };
                } else if (hasCameraFeature) {
                    dialogOptions = new CharSequence[]{
                            takePictureText, deletePictureText
                    };
                } else {
                    dialogOptions = new CharSequence[]{
                            selectPictureText, deletePictureText
                    };
                }
            }

            AlertDialog.Builder optionsDialogBuilder = new AlertDialog.Builder(getContext());

            optionsDialogBuilder.setItems(dialogOptions,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The tapped text is matched against the localized labels, so the
                            // action follows the text at that index.
                            String key = (String) dialogOptions[item];

                            if (key.equals(takePictureText)) {
                                startCamera();
                            } else if (key.equals(selectPictureText)) {
                                checkGalleryPermission();
                            } else if (key.equals(deletePictureText)) {
                                clearPicture();
                            }
                        }
                    });

            optionsDialogBuilder.show();
        }

        /**
         * Both read and write storage permissions must be granted before the gallery opens.
         * Otherwise they are requested with code 778, and the gallery opens from
         * onRequestPermissionsResult.
         */
        private void checkGalleryPermission() {

            if (ContextCompat.checkSelfPermission(FormFieldView.this.getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(FormFieldView.this.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickFromGallery();
            } else {
                // requireActivity needs the fragment to be attached when the request is made.
                ActivityCompat.requestPermissions(fragmentRef.get().requireActivity(),
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        778
                );
            }
        }

        /**
         * Creates an empty file for the photo, records its path, and starts the camera app through
         * the fragment so the result comes back under code 779.
         */
        private void launchCamera() {
            Uri capturedImageUri;

            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                // A day-month-year-hour-minute-second prefix; createTempFile appends its own
                // unique part and the .png suffix.
                DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");

                String imageFileName = dateFormat.format(new Date());

                File outputImage = File.createTempFile(imageFileName, ".png", pictureDirectory);

                cameraPhotoPath = outputImage.getAbsolutePath();

                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    String authority = getContext().getPackageName() + ".fileprovider";

                    capturedImageUri = FileProvider.getUriForFile(getContext(),
                            authority, outputImage);
                } else {
                    capturedImageUri = Uri.fromFile(outputImage);
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                // Grants the camera app read and write access to the provider URI.
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                fragmentRef.get().startActivityForResult(cameraIntent, 779);
            } catch (Exception e) {
                // ignored: no picture is taken
            }
        }

        /**
         * When DeviceUtils.hasPermission reports no CAMERA permission, the platform checks for
         * camera and write storage run. If both pass the camera starts; otherwise three
         * permissions are requested with code 777.
         */
        private void startCamera() {
            if (!DeviceUtils.hasPermission(FormFieldView.this.getContext(), "CAMERA")) {

                if (ContextCompat.checkSelfPermission(FormFieldView.this.getContext(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(FormFieldView.this.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    ActivityCompat.requestPermissions(fragmentRef.get().requireActivity(),
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            },
                            777
                    );
                }
            } else {
                launchCamera();
            }
        }

        /**
         * Starts the system picker for images; the result arrives under code 780.
         */
        private void pickFromGallery() {
            Intent photoPickIntent =
                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);

            photoPickIntent.setType("image/*");

            fragmentRef.get().startActivityForResult(photoPickIntent, 780);
        }

        /**
         * Resets the UI to the info box, drops the path, and reports the field invalid with a null
         * value; the file on disk is not deleted.
         */
        private void clearPicture() {
            infoContainer.setVisibility(View.VISIBLE);

            image.setVisibility(View.GONE);

            image.setImageDrawable(null);

            picturePath = null;

            ((FormScreenFragment) fragmentRef.get())
                    .setFieldValid(formField.getText("id", false), false);

            ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                    formField, toJsonValue());
        }

        /**
         * A boolean resource switches gallery import on or off.
         */
        private boolean isCameraRollAllowed() {
            return getResources().getBoolean(R.bool.allow_import_from_camera_roll);
        }

        @Override
        void showError() {
            findViewById(R.id.view_error).setVisibility(View.VISIBLE);
            findViewById(R.id.view_error).setBackgroundColor(Color.parseColor("#D0021B"));

            TextView errorTv = findViewById(R.id.tv_error);
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setTextColor(Color.parseColor("#D0021B"));
            errorTv.setBackgroundColor(Color.parseColor("#1AD0021B"));
            errorTv.setText(LocalizationUtil.getStringFromDb("form_error_required").toUpperCase());
        }

        /**
         * Valid only with a chosen picture, whatever the record's required flag says.
         */
        @Override
        boolean isValid() {
            return !StringUtil.isNullOrBlank(picturePath);
        }

        @Override
        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // 777: camera permissions, 778: gallery permissions
            if (777 == requestCode
                    ||
                    778 == requestCode
            ) {

                boolean granted;

                // Example: results [GRANTED, DENIED] give false and nothing starts. A null array
                // or an empty one leaves granted true.
                if (grantResults == null) {
                    granted = true;
                } else {
                    granted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }
                // Code 777 goes on to the camera, 778 to the gallery.
                if (granted) {
                    if (777 == requestCode) {
                        launchCamera();
                    } else {
                        pickFromGallery();
                    }
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Cancelled or failed results are ignored, leaving the previous picture and paths as
            // they were.
            if (Activity.RESULT_OK == resultCode) {
                if (779 == requestCode) {

                    if (StringUtil.isNullOrBlank(cameraPhotoPath)) {
                        return;
                    }
                    File imageFile = new File(cameraPhotoPath);

                    // A missing or zero-length file means no photo was written; the path is
                    // cleared and no picture is taken.
                    if (!imageFile.exists() || 0 >= imageFile.length()) {
                        cameraPhotoPath = null;

                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);

                    // The bitmap loaded asynchronously only confirms that the file can be read;
                    // the path then goes to loadPicture.
                    ImageUtil.loadRotatedFromFileAsync(cameraPhotoPath, new ImageUtil.BitmapCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            if (bitmap == null) {
                                return;
                            }
                            picturePath = cameraPhotoPath;

                            loadPicture(picturePath);
                        }
                    });

                } else if (780 == requestCode) {
                    // Gallery result: the URI is turned into a file path. When that fails, the
                    // image is copied into the media store and the path is taken from the copy.
                    Uri imageUri = data.getData();

                    String imagePath = ImageUtil.getRealPath(getContext(), imageUri);

                    if (StringUtil.isNullOrBlank(imagePath)) {
                        Uri convertedUri =
                                ImageUtil.copyToMediaStore(getContext().getApplicationContext(),
                                        imageUri);

                        imagePath = ImageUtil.getRealPath(getContext(), convertedUri);

                        // If no path can be found, a localized error toast is shown and the field
                        // keeps its earlier state.
                        if (StringUtil.isNullOrBlank(imagePath)) {
                            Toast.makeText(FormFieldView.this.getContext(),
                                    LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    progressBar.setVisibility(View.VISIBLE);

                    File imageFile = new File(imagePath);

                    // picturePath is set before loadPicture because loadPicture reads the field,
                    // not only its argument.
                    if (imageFile.exists()) {
                        picturePath = imagePath;
                        loadPicture(imagePath);
                    }
                }

            }
        }

        /**
         * The file is resized on an io thread, then shown on the main thread. doOnError
         * only hides the spinner, and no picture is shown.
         */
        private void loadPicture(String path) {
            // The callable reads picturePath and cameraPhotoPath from the fields, so picturePath
            // must already equal path when this is called, as both callers ensure.
            Observable.fromCallable(() -> {
                File imageFile = new File(path);

                long fileSize = imageFile.length();

                // Integer division rounds down, so 1 < fileSizeInMb means 2 MB or more. Example:
                // 3.5 MB gives 3 and a resize; 1.9 MB gives 1 and no resize.
                long fileSizeInMb = fileSize / (1024 * 1024);

                // halve the picture's size until the file is below 2 MB
                if (1 < fileSizeInMb) {
                    // Each pass decodes the current file and rewrites it as a PNG at half the
                    // width and height. A 4000x3000 file becomes 2000x1500, then 1000x750, until
                    // the file is under 2 MB. A camera file is overwritten, while a gallery file
                    // is kept and the scaled picture is written to a new file.
                    String sourcePath = picturePath;
                    // For a gallery file, the scaled copy goes to a new timestamped PNG in the
                    // public pictures directory.
                    String targetPath = picturePath.equals(cameraPhotoPath) ? picturePath
                            : File.createTempFile(new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date()), ".png",
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)).getAbsolutePath();
                    do {
                        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);

                        ImageUtil.scaleAndSave(sourcePath,
                                targetPath, Bitmap.CompressFormat.PNG, 100,
                                bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        sourcePath = targetPath;
                    } while (1 < new File(targetPath).length() / (1024 * 1024));
                    return targetPath;
                }
                // Files under 2 MB are shown as they are.
                return picturePath;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnError(error -> progressBar.setVisibility(View.GONE))
                    .subscribe(resultPath -> {
                        // The resized path replaces picturePath, so the JSON and any later resize
                        // use the smaller file.
                        if (!StringUtil.isNullOrBlank(resultPath)) {
                            picturePath = resultPath;
                            showPicture(new File(resultPath));
                        }
                        progressBar.setVisibility(View.GONE);
                    }, error -> DebugLog.log("Form : Picture Input Field",
                            "Error while resizing picture : " + error.getMessage()));
        }

        /**
         * Sends the local file path as the value, with KEY_FORM_ENCODE_FIELD_VALUE set to true;
         * null when no picture is chosen.
         */
        @Override
        JSONObject toJsonValue() {
            JSONObject json;

            if (StringUtil.isNullOrBlank(picturePath)) {
                return null;
            }

            try {
                json = new JSONObject();

                json.put("formfieldid", formField.getText("id", false));
                json.put("KEY_FORM_ENCODE_FIELD_VALUE", true);
                json.put("value", picturePath);
            } catch (JSONException e) {
                json = null;

                DebugLog.log("Form : Picture Input Field",
                        "Error while getting JSON : " + e.getMessage());
            }

            return json;
        }

        /**
         * Restores the saved path and shows the file; showPicture then reports the field valid.
         */
        @Override
        protected void setValue(JSONObject objectValue) {
            picturePath = objectValue.optString("value", "");
            showPicture(new File(picturePath));
        }

        /**
         * Shows a file scaled to the screen width, hides the info box, and reports the field valid
         * along with its value.
         */
        private void showPicture(File imageFile) {
            Uri imageUri;
            String authority = getContext().getPackageName() + ".fileprovider";

            // Same provider rule as launchCamera for building the image URI.
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                imageUri =
                        FileProvider.getUriForFile(FormFieldView.this.getContext(),
                                authority, imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }

            int newHeight;

            int bitmapHeight;
            int bitmapWidth;

            // inJustDecodeBounds reads only the width and height, without allocating the pixels.
            // If the file can't be decoded the width is -1, so the resized branch is skipped.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            bitmapHeight = options.outHeight;
            bitmapWidth = options.outWidth;

            infoContainer.setVisibility(View.GONE);

            image.setVisibility(View.VISIBLE);
            image.setPadding(0, 0, 0, 0);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics met = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(met);

            float dpWidth = (met.widthPixels / met.density);

            // Same height formula as ImageField. Example: a 2000x1500 photo on a 360dp, density-3
            // screen gives 2000/360 ≈ 5.56, then 1500/5.56 = 270, times 3 = 810 px high at 1080 px
            // wide.
            if (0 < dpWidth && dpWidth <= bitmapWidth) {
                newHeight = Math.round(bitmapHeight / (bitmapWidth / dpWidth) * met.density);

                ImageUtil.showUriResized(image, imageUri, newHeight, met.widthPixels);
            } else {
                ImageUtil.showUri(image, imageUri);
            }

            ((FormScreenFragment) fragmentRef.get())
                    .setFieldValid(formField.getText("id", false), true);

            ((FormScreenFragment) fragmentRef.get()).onFieldChanged(
                    formField, toJsonValue());
        }
    }
}
