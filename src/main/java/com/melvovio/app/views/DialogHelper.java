package com.melvovio.app.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;

import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Shows the app's dialogs, built on {@link InfoDialog}: a title and message, an optional input
 * field, and up to two buttons whose listeners get the dialog (with no listener a button just
 * closes it). The boolean after the context says whether back or a tap outside may close the
 * dialog. A dialog with only a message gets an OK button. Also the option list and time picker
 * dialogs, and the shape and colour helpers of the Loopd views.
 */
public class DialogHelper {

    /**
     * Told which row of an option dialog was picked: its id and its title.
     */
    public interface OnOptionSelectedListener {
        void onOptionSelected(int id, String title);
    }

    public interface DialogListener {
        void onItemSelected(int id, String title);
    }

    /*-- Message only, with an OK button --*/

    public static void showDialog(Context context, boolean cancelable, String message) {
        showDialog(context, cancelable, "", message);
    }

    public static void showDialog(Context context, boolean cancelable, String title, String message) {
        showDialog(context, cancelable, title, message, LocalizationUtil.getStringFromDb("general_alert_button_ok"), null);
    }

    public static void showMessage(Context context, boolean cancelable, String message) {
        showDialog(context, cancelable, "", message);
    }

    public static void showMessage(Context context, boolean cancelable, String title, String message) {
        showDialog(context, cancelable, title, message);
    }

    public static void showMessageDialog(Context context, boolean cancelable, String title, String message) {
        showDialog(context, cancelable, title, message);
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        showDialog(context, cancelable, title, message);
    }

    /*-- One button --*/

    public static void showDialog(Context context, boolean cancelable, String title, String message,
                                  String positiveText, InfoDialog.PositiveClickListener positiveListener) {
        show(context, cancelable, false, title, message, null, -1, null, positiveText, null, positiveListener, null);
    }

    public static void showInfoDialog(Context context, boolean cancelable, String title, String message,
                                      String positiveText, InfoDialog.PositiveClickListener positiveListener) {
        showDialog(context, cancelable, title, message, positiveText, positiveListener);
    }

    public static void showDialogWithButton(Context context, boolean cancelable, String title, String message,
                                            String positiveText, InfoDialog.PositiveClickListener positiveListener) {
        showDialog(context, cancelable, title, message, positiveText, positiveListener);
    }

    public static void showConfirmDialog(Context context, boolean cancelable, String title, String message,
                                         String positiveText, InfoDialog.PositiveClickListener positiveListener) {
        showDialog(context, cancelable, title, message, positiveText, positiveListener);
    }

    /*-- Two buttons --*/

    public static void showDialog(Context context, boolean cancelable, String title, String message,
                                  String positiveText, String negativeText,
                                  InfoDialog.PositiveClickListener positiveListener,
                                  InfoDialog.NegativeClickListener negativeListener) {
        show(context, cancelable, false, title, message, null, -1, null, positiveText, negativeText, positiveListener, negativeListener);
    }

    public static void showConfirmDialog(Context context, boolean cancelable, String title, String message,
                                         String positiveText, String negativeText,
                                         InfoDialog.PositiveClickListener positiveListener,
                                         InfoDialog.NegativeClickListener negativeListener) {
        showDialog(context, cancelable, title, message, positiveText, negativeText, positiveListener, negativeListener);
    }

    /*-- Input field; the listeners read it with dialog.getInputText() --*/

    public static void showDialog(Context context, boolean cancelable, String title, String message,
                                  String inputText, int inputType, String hint,
                                  String positiveText, String negativeText,
                                  InfoDialog.PositiveClickListener positiveListener,
                                  InfoDialog.NegativeClickListener negativeListener) {
        show(context, cancelable, true, title, message, inputText, inputType, hint, positiveText, negativeText, positiveListener, negativeListener);
    }

    public static void showInputDialog(Context context, boolean cancelable, String title, String message,
                                       String inputText, int inputType, String hint,
                                       String positiveText, String negativeText,
                                       InfoDialog.PositiveClickListener positiveListener,
                                       InfoDialog.NegativeClickListener negativeListener) {
        showDialog(context, cancelable, title, message, inputText, inputType, hint, positiveText, negativeText, positiveListener, negativeListener);
    }

    private static void show(Context context, boolean cancelable, boolean hasInput, String title, String message,
                             String inputText, int inputType, String hint, String positiveText, String negativeText,
                             InfoDialog.PositiveClickListener positiveListener,
                             InfoDialog.NegativeClickListener negativeListener) {
        if (!canShow(context)) {
            return;
        }
        InfoDialog dialog = new InfoDialog(context, hasInput);
        dialog.setCancelable(cancelable);
        dialog.setTitleText(title);
        dialog.setMessageText(message);
        if (hasInput) {
            dialog.setInputText(inputText);
            dialog.setInputType(inputType);
            dialog.setHintText(hint);
        }
        dialog.setPositiveText(positiveText);
        dialog.setNegativeText(negativeText);
        dialog.setPositiveListener(positiveListener);
        dialog.setNegativeListener(negativeListener);
        dialog.show();
    }

    /*-- Option lists: the listener gets the picked row's id and title --*/

    public static void showOptions(Context context, List<LauncherItem> items, final OnOptionSelectedListener listener) {
        showOptionDialog(context, null, items, listener);
    }

    public static void showOptions(Context context, List<LauncherItem> items, final DialogListener listener) {
        showOptionDialog(context, null, items, new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int id, String title) {
                listener.onItemSelected(id, title);
            }
        });
    }

    public static void showOptionsDialog(Context context, List<LauncherItem> items, OnOptionSelectedListener listener) {
        showOptionDialog(context, null, items, listener);
    }

    public static void showOptionDialog(Context context, String title, final List<LauncherItem> items,
                                        final OnOptionSelectedListener listener) {
        if (!canShow(context) || items == null) {
            return;
        }
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    LauncherItem item = items.get(which);
                    listener.onOptionSelected(item.getId(), item.getTitle());
                }
            }
        });
        builder.show();
    }

    /*-- Time picker, in the device's 12 or 24 hour format --*/

    public static void showTimePicker(Context context, TimePickerDialog.OnTimeSetListener listener) {
        Calendar now = Calendar.getInstance();
        showTimePicker(context, listener, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    public static void showTimePicker(Context context, TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minute) {
        if (!canShow(context)) {
            return;
        }
        new TimePickerDialog(context, listener, hourOfDay, minute, DateFormat.is24HourFormat(context)).show();
    }

    /**
     * A dialog needs a window: none is shown without a context or for an activity that is closing.
     */
    private static boolean canShow(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /*-- Colours: alpha is given in percent, 0 to 100 --*/

    public static int applyAlpha(int color, int alphaPercent) {
        int percent = Math.max(0, Math.min(100, alphaPercent));
        return Color.argb(Math.round(percent * 255 / 100f), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int withAlpha(int color, int alphaPercent) {
        return applyAlpha(color, alphaPercent);
    }

    /**
     * A pale tint of the colour: percent of it mixed into white, opaque.
     */
    public static int adjustColor(int color, int percent) {
        float share = Math.max(0, Math.min(100, percent)) / 100f;
        return Color.rgb(mix(Color.red(color), share), mix(Color.green(color), share), mix(Color.blue(color), share));
    }

    private static int mix(int channel, float share) {
        return Math.round(channel * share + 255 * (1 - share));
    }

    /*-- Shapes: type is a GradientDrawable shape (RECTANGLE 0, OVAL 1, LINE 2, RING 3) --*/

    /**
     * A shape filled with the colour, with rounded corners (radius in pixels) and an outline when
     * the stroke width is above 0.
     */
    public static Drawable createBackground(int shape, int color, int cornerRadius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        if (cornerRadius > 0) {
            drawable.setCornerRadius(cornerRadius);
        }
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    public static Drawable createShapeDrawable(int shape, int color, int cornerRadius, int strokeWidth, int strokeColor) {
        return createBackground(shape, color, cornerRadius, strokeWidth, strokeColor);
    }

    public static Drawable createDrawable(int shape, int color, int cornerRadius, int strokeWidth, int strokeColor) {
        return createBackground(shape, color, cornerRadius, strokeWidth, strokeColor);
    }

    /**
     * The same shape with a fixed size in pixels, such as a page indicator dot.
     */
    public static Drawable createDotDrawable(int shape, int color, int cornerRadius, int strokeWidth, int strokeColor,
                                             int width, int height) {
        GradientDrawable drawable = (GradientDrawable) createBackground(shape, color, cornerRadius, strokeWidth, strokeColor);
        drawable.setSize(width, height);
        return drawable;
    }
}
