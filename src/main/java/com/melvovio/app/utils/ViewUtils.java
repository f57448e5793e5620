/*
 * Builds and themes the app's screens from static helpers: many of them append Cell, Separator or
 * checkbox rows to the vertical LinearLayout with id container inside a fragment view, and the
 * metavalue methods read rows from the local database through DatabaseHelper, choose a label, icon
 * and tap action from each row's type, and add one row per record. Colors come from
 * LocalizationUtil and ControlText settings, and icons are resource drawables with a color filter
 * or new BitmapDrawables wrapping their bitmap. Action bar setup shows a given title, an event or
 * app name, or a logo loaded off the main thread and drawn over the navbar template bitmap. Fonts
 * holds typefaces that applyFonts loads once and shares, and verifySignatures compares digests of
 * the app's signing certificates with expected values and ends the process when none match.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.profile.ProfileManager;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.NavbarImages;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.views.CheckBoxRow;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ColouredToolbar;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.TextLimiter;
import com.melvovio.mkusapp300000470.R;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no instance state apart from the typefaces cached in Fonts; the
 * add* methods cast the view with id container to LinearLayout, so that view must be a
 * LinearLayout or the cast throws.
 */
public class ViewUtils {

    /**
     * Typefaces shared by applyFonts, applyFont and setButtonTextColor; lightFont and boldFont
     * stay null until applyFonts first runs, while regularFont starts as Typeface.DEFAULT, so the
     * asset load for it in applyFonts is passed over as long as it keeps that value.
     */
    public static class Fonts {
        public static Typeface lightFont;
        public static Typeface boldFont;
        public static Typeface regularFont = Typeface.DEFAULT;
    }

    /**
     * A missing view makes findViewById return null and the call throw; the catch swallows that,
     * so an unknown id is silently ignored.
     */
    public static void showView(int id, View fragmentView) {
        try {
            fragmentView.findViewById(id).setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Returns without effect when the id matches no view in fragmentView.
     */
    public static void setTextViewColor(int id, int color, View fragmentView) {
        TextView view = fragmentView.findViewById(id);
        if (view == null) {
            return;
        }
        view.setTextColor(color);
    }

    /**
     * Creates a vertical child layout, appends it after whatever the container already holds and
     * returns it so the caller can fill it.
     */
    public static LinearLayout addContainerLayout(View fragmentView) {
        LinearLayout layout = new LinearLayout(fragmentView.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(layout);
        return layout;
    }

    /**
     * Only a textColor of 1 has any effect, and it acts as a flag: the color applied is the event
     * setting textcolor, not the argument; a missing view or a failed cast is swallowed.
     */
    public static void setThemeTextColor(int id, int textColor, View fragmentView) {
        if (textColor == 1) {
            try {
                ((TextView) fragmentView.findViewById(id)).setTextColor(LocalizationUtil.getEventInt("textcolor"));
            } catch (Exception e) {

            }
        }
    }

    /**
     * SRC_IN keeps the icon's alpha and replaces every visible pixel's color with tintColor. Only
     * a BitmapDrawable passes the cast; any other drawable type throws into the catch, which
     * returns the same resource untinted, and if that load fails too the result is null.
     */
    public static Drawable tintDrawable(Context context, int iconDrawableId, int tintColor) {
        try {
            Drawable d = context.getResources().getDrawable(iconDrawableId);
            Bitmap btmp = ((BitmapDrawable) d).getBitmap();
            d.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            // Bounds are set to the bitmap size so the drawable can be drawn directly, such as a
            // compound drawable, without the caller sizing it.
            d.setBounds(0, 0, btmp.getWidth(), btmp.getHeight());
            return d;
        } catch (Exception e) {
            try {
                return context.getResources().getDrawable(iconDrawableId);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the empty state set, which
     * matches everything, must be added last; added first, it would hide the pressed and focused
     * highlight.
     */
    public static StateListDrawable createStateDrawable(int deselectedColor) {
        StateListDrawable states = new StateListDrawable();
        ColorDrawable highlight = new ColorDrawable(LocalizationUtil.getEventInt("tableviewHighlight"));
        states.addState(new int[]{android.R.attr.state_pressed}, highlight);
        states.addState(new int[]{android.R.attr.state_focused}, highlight);
        ColorDrawable deselect = new ColorDrawable(deselectedColor);
        states.addState(new int[]{}, deselect);
        return states;
    }

    /**
     * The container view must exist in fragmentView; the view is added at the end of the
     * container.
     */
    public static void addToContainer(View fragmentView, View addThis) {
        ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(addThis);
    }

    /**
     * Shows plain text with no icon or click listener and returns the cell so the caller can
     * adjust it.
     */
    public static Cell addCell(View fragmentView, String text) {
        Cell c = new Cell(fragmentView.getContext(), text);
        ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(c);
        return c;
    }

    /**
     * For a text view that already shows the text: lets the links in it be followed with a tap.
     */
    public static void addCell(TextView textView, String text) {
        // Null or blank text leaves the view's movement method unchanged; the text argument is
        // only checked here, never set on the view.
        if (!StringUtil.isNullOrBlank(text))
            textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A null text still constructs the Cell but leaves it without a listener and out of the
     * container, so the returned cell is detached; a null listener adds the cell without forcing
     * it clickable.
     */
    public static Cell addClickableCell(View fragmentView, String text, View.OnClickListener listener, Drawable icon) {
        Cell c = new Cell(fragmentView.getContext(), text, icon);
        if (text != null) {
            c.setOnClickListener(listener);
            if (listener != null) {
                c.setClickable(true);
            }

            ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(c);
        }
        return c;
    }

    /**
     * From API 21 the background is the drawable from RippleFactory.rippleDrawable; older devices
     * get createStateDrawable, with colorControl as the color shown when the view is neither
     * pressed nor focused.
     */
    public static Drawable loadIconDrawable(int colorControl) {
        if (Build.VERSION.SDK_INT >= 21) {
            return RippleFactory.rippleDrawable(colorControl);
        }
        return createStateDrawable(colorControl);
    }

    /**
     * Accepts a BitmapDrawable or a StateListDrawable whose current state is a BitmapDrawable;
     * other drawable types leave btmp null and return null, and a state whose current drawable
     * isn't a bitmap fails the cast, which the catch turns into null as well.
     */
    public static Drawable tintBitmapDrawable(Context context, int iconDrawableId, int tintColor) {
        try {
            Drawable drawable = context.getResources().getDrawable(iconDrawableId);
            Bitmap btmp = null;
            if (drawable instanceof BitmapDrawable) {
                btmp = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof StateListDrawable) {
                StateListDrawable sld = (StateListDrawable) drawable;
                BitmapDrawable bmd = (BitmapDrawable) sld.getCurrent();
                btmp = bmd.getBitmap();
            }

            // check once more..
            if (btmp == null) {
                return null;
            }

            // Wraps the bitmap in a new BitmapDrawable so the color filter is set on that new
            // drawable rather than on the one loaded from resources.
            Drawable d = new BitmapDrawable(context.getResources(), btmp);
            // MULTIPLY multiplies each color channel by the tint, so white pixels take the tint
            // color and black pixels stay black.
            d.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            d.setBounds(0, 0, btmp.getWidth(), btmp.getHeight());
            return d;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Adds one tappable images cell only when the parent has at least one metavalues row of type
     * image; escapeSql doubles the quotes in both values so they stay inside the SQL string
     * literals.
     */
    public static void addSponsorImages(final Fragment fragment, String parentType, String parentId, View fragmentView) {
        String query = "SELECT value FROM metavalues WHERE type == 'image' AND  parentType == '" +
                escapeSql(parentType) + "' AND parentId == '" + escapeSql(parentId) + "'";
        final List<DataRecord> images = DatabaseHelper.rawQueryAll(query);
        if (images.size() > 0) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built at tap time from the rows read when the cell was created; every value
                    // gets a trailing comma, so values a and b give a, then b, each followed by a
                    // comma, passed as the urls extra to the Gallery activity.
                    String url = "";
                    for (DataRecord img : images) {
                        url += img.getText("value") + ",";
                    }
                    Intent intent = new Intent(fragment.getActivity(), Gallery.class);
                    intent.putExtra("urls", url);
                    fragment.getActivity().startActivity(intent);
                }
            };

            // The label comes from the localized string sponsor_action_images and the icon is
            // multiplied by the actionImageOverlayColor control value.
            addClickableCell(fragmentView, LocalizationUtil.getString("sponsor_action_images"), listener, tintDrawableMultiply(fragment.getActivity(), R.drawable.icon_images, ControlText.getControlInt("actionImageOverlayColor")));
        }
    }

    /**
     * Same rules as the fragment-view overload, but the cell goes straight into the given layout
     * instead of the container view.
     */
    public static Cell addClickableCell(ViewGroup layout, String text, View.OnClickListener listener, Drawable icon) {
        Cell c = new Cell(layout.getContext(), text, icon);
        if (text != null) {
            c.setOnClickListener(listener);
            if (listener != null) {
                c.setClickable(true);
            }

            layout.addView(c);
        }
        return c;
    }

    /**
     * Like addClickableCell, with the text limited to the given number of lines through
     * Cell.setMaxLines.
     */
    public static Cell addClickableCellWithLines(View fragmentView, String text, View.OnClickListener listener, int lines, Drawable icon) {
        Cell c = new Cell(fragmentView.getContext(), text, icon);
        if (text != null) {
            c.setOnClickListener(listener);
            if (listener != null) {
                c.setClickable(true);
            }
            c.setMaxLines(lines);
            ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(c);
        }

        return c;
    }

    /**
     * Does not touch the action bar title; it only recolors the spinner, bar and label found on
     * the activity through applyLoadingColors, which needs all three views present.
     */
    public static void resetTitle(Activity activity) {
        applyLoadingColors(activity, null);
    }

    /**
     * Composes the action bar background: the navbar template bitmap is scaled to the display
     * width and the action bar height, the logo is scaled to that height and drawn centred over
     * it, and the result replaces the bar's background with the title cleared. The pad array holds
     * one element that the legacy check below can overwrite.
     */
    private static void setActionBarBackground(TCActivity activity, int padding, Drawable backgroundDrawable, boolean showHomeAsUp) {
        final int[] pad = {padding};
        BitmapDrawable bgDrawable = (BitmapDrawable) backgroundDrawable;

        // The cast needs a BitmapDrawable; a null drawable or one without a bitmap leaves the
        // action bar unchanged.
        if (bgDrawable == null || bgDrawable.getBitmap() == null) return;
        // The title is cleared because the logo drawn into the background takes its place.
        activity.getSupportActionBar().setTitle(null);
        Bitmap navbarTemplate = new NavbarImages().createNavbarBitmap(activity);
        int actionBarHeight;

        TypedValue tv = new TypedValue();
        // The theme's actionBarSize is used when it resolves; a missing attribute or a resolved
        // size of 0 falls back to 48dp converted through DensityUtils.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        } else {
            actionBarHeight = 0;
        }
        if (actionBarHeight == 0) {
            actionBarHeight = DensityUtils.dpToPx(48.0F, activity);
        }

        // The composed bitmap spans the full default display width in pixels, so the logo is
        // centred on the screen rather than on any space left by action items.
        int x = activity.getWindowManager().getDefaultDisplay().getWidth();
        Bitmap newBitmap = Bitmap.createBitmap(x, actionBarHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(Bitmap.createScaledBitmap(navbarTemplate, x, actionBarHeight, true), 0f, 0f, null);

        Bitmap smallLogo = bgDrawable.getBitmap();

        // Keeps the logo's aspect ratio at the bar height: a 300 by 100 logo on a 168 px bar gives
        // 300 times 1.68, 504 px wide.
        double newLogoWidth = (smallLogo.getWidth() * (actionBarHeight / (double) smallLogo.getHeight()));
        // Subtracted, along with twice the padding, from the bar width to cap the logo width in
        // the branch for padding of 10 or less; a legacy logo sets it to 0.
        int offset = 250;
        // Is it legacy logo
        boolean isLegacy = smallLogo.getPixel(smallLogo.getWidth() - 34, smallLogo.getHeight() - 33) == 0;

        // A legacy logo always takes the branch for padding of 10 or less, with padding 10 and no
        // offset, whatever padding the caller passed.
        if (isLegacy) {
            pad[0] = 10;
            offset = 0;
        }

        // With padding above 10, the logo keeps its height-scaled size and is drawn into a
        // rectangle 5 px inside the top and bottom. Example: on a 1080 px display with a 504 px
        // wide logo and padding 20, left is 288, which exceeds 20, so right is 792 and the
        // rectangle is 288 to 792 by 5 to 163 on a 168 px bar. When left is 20 or less, right
        // becomes 1060 instead.
        if (pad[0] > 10) {
            Bitmap b3 = Bitmap.createScaledBitmap(smallLogo, (int) newLogoWidth, actionBarHeight, true);
            int left = (canvas.getWidth() - b3.getWidth()) / 2;
            int right = left > pad[0] ? left + b3.getWidth() : x - (pad[0]);
            Rect dest = new Rect(left, 5, right, actionBarHeight - 5);
            canvas.drawBitmap(b3, null, dest, null);
        } else {
            // With padding of 10 or less, the logo loses twice the padding in width, and it is no
            // wider than the bar less twice the padding and the offset; it loses (padding − 5) in
            // height. In the legacy case, 224 − 20 gives 204 wide and 56 − 5 gives 51 high, drawn
            // 5px from the top.
            Bitmap b3 = Bitmap.createScaledBitmap(smallLogo, Math.min((int) newLogoWidth - pad[0] * 2, x - ((pad[0] * 2) + offset)), actionBarHeight - (pad[0] - 5), true);
            // Centres the scaled logo horizontally and puts its top at half the padding, using
            // integer division: padding 10 gives 5, padding 7 gives 3.
            canvas.drawBitmap(b3, ((canvas.getWidth() - b3.getWidth()) / 2), pad[0] / 2, null);
        }

        // The composed bitmap becomes the background, the home icon is hidden and the up arrow
        // follows the flag the caller passed.
        activity.getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), newBitmap));
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Takes styled text, such as links or HTML turned into spans, otherwise following the same
     * null-text, listener and max-lines rules as addClickableCellWithLines.
     */
    public static Cell addSpannedCellWithLines(View fragmentView, Spanned text, View.OnClickListener listener, int lines, Drawable icon) {
        Cell c = new Cell(fragmentView.getContext(), text, icon);
        if (text != null) {
            c.setOnClickListener(listener);
            if (listener != null) {
                c.setClickable(true);
            }
            c.setMaxLines(lines);
            ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(c);
        }

        return c;
    }

    /**
     * Adds the styled text without a listener, icon or line limit.
     */
    public static Cell addSpannedCell(final View fragmentView, Spanned value) {
        Cell cell = new Cell(fragmentView.getContext(), value);
        ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(cell);
        return cell;
    }

    /**
     * GONE removes the view from layout as well as hiding it; a missing id throws inside the try
     * and only the stack trace is printed.
     */
    public static void hideView(int id, View fragmentView) {
        try {
            fragmentView.findViewById(id).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The textcolor event color is applied before the null check, so it is set even on a label
     * that is then hidden; an empty string is shown as empty text, and only null hides the label.
     */
    public static void setLabelOrHide(int id, String text, View fragmentView) {
        try {
            TextView label = fragmentView.findViewById(id);
            label.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            if (text != null) {
                label.setText(text);
            } else {
                label.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The separator is appended at the end of the container, after every row already added.
     */
    public static void addSeparator(String title, View fragmentView) {
        Separator separator = new Separator(fragmentView.getContext(), title);
        ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(separator);
    }

    /**
     * fragmentView only supplies the Context for the Separator; the separator goes into layout,
     * which may be any ViewGroup.
     */
    public static void addSeparatorTo(String title, ViewGroup layout, View fragmentView) {
        Separator separator = new Separator(fragmentView.getContext(), title);
        layout.addView(separator);
    }

    /**
     * Same fallbacks as tintDrawable with MULTIPLY instead of SRC_IN. A resource id of 0, which
     * the metavalue builders pass for rows without an icon, fails both loads with
     * Resources.NotFoundException and returns null, so those cells get no icon.
     */
    public static Drawable tintDrawableMultiply(Context context, int iconDrawableId, int tintColor) {
        try {
            Drawable d = context.getResources().getDrawable(iconDrawableId);
            Bitmap btmp = ((BitmapDrawable) d).getBitmap();
            d.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            d.setBounds(0, 0, btmp.getWidth(), btmp.getHeight());
            return d;
        } catch (Exception e) {
            try {
                return context.getResources().getDrawable(iconDrawableId);
            } catch (Exception e1) {

            }
        }

        return null;
    }

    /**
     * Changes the given drawable itself and returns that same object; a drawable that isn't a
     * BitmapDrawable makes the cast throw ClassCastException, which this method doesn't catch.
     */
    public static Drawable tintDrawableInPlace(Drawable drawable, int tintColor) {
        if (drawable == null) {
            return null;
        }

        Bitmap btmp = ((BitmapDrawable) drawable).getBitmap();
        if (btmp == null) {
            return null;
        }

        drawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        drawable.setBounds(0, 0, btmp.getWidth(), btmp.getHeight());
        return drawable;
    }

    /**
     * Passes -1, which as an ARGB int is 0xFFFFFFFF, opaque white, as the resting color of the
     * ripple or state drawable from loadIconDrawable.
     */
    public static Drawable transparentDrawable() {
        return loadIconDrawable(-1);
    }

    /**
     * Loads each typeface from assets only while its Fonts field is null, then walks the view tree
     * depth first; TextView is tested before ViewGroup, so every TextView subclass such as Button
     * gets a font, and the method recurses into nested groups.
     */
    public static void applyFonts(ViewGroup container) {
        if (Fonts.lightFont == null)
            Fonts.lightFont = Typeface.createFromAsset(container.getContext().getAssets(), "Lato-Light.otf");

        if (Fonts.boldFont == null)
            Fonts.boldFont = Typeface.createFromAsset(container.getContext().getAssets(), "Lato-Bold.otf");

        if (Fonts.regularFont == null)
            Fonts.regularFont = Typeface.createFromAsset(container.getContext().getAssets(), "Lato-regular.otf");


        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                applyFont((TextView) child);
            } else if (child instanceof ViewGroup) {
                applyFonts((ViewGroup) child);
            }
        }
    }

    /**
     * Marks the row by giving the cell's sep view a fixed background color and making the text
     * bold; a null or empty text returns a detached cell without a listener.
     */
    public static Cell addHighlightedCell(View fragmentView, String text, View.OnClickListener listener, Drawable icon) {
        Cell c = new Cell(fragmentView.getContext(), text, icon, true);
        // Cell builds its views only for a non-empty text (a missing launcher title is "").
        if (text != null && !text.equals("")) {
            // Needs the Cell built with a text so that R.id.sep and textView exist; the non-empty
            // check above guarantees that.
            c.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
            c.textView.setTypeface(null, Typeface.BOLD);

            c.setOnClickListener(listener);
            if (listener != null) {
                c.setClickable(true);
            }

            ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(c);
        }

        return c;
    }

    /**
     * Unlike addHighlightedCell, only null text is refused here; any non-null Spanned, even an
     * empty one, is styled and added. The view whose container receives the cell is found with
     * findViewById on fragmentView, which also matches fragmentView itself when its own id is
     * container.
     */
    public static Cell addHighlightedSpannedCell(View fragmentView, Spanned text, View.OnClickListener listener, int lines, Drawable icon) {
        Cell c = new Cell(fragmentView.getContext(), text, icon, true);
        if (text != null) {
            c.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
            c.textView.setTypeface(null, Typeface.BOLD);

            c.setOnClickListener(listener);
            if (listener != null) {
                c.setClickable(true);
            }

            c.setMaxLines(lines);

            ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(c);
        }

        return c;
    }

    /**
     * Typeface.DEFAULT_BOLD is compared by reference, so only that shared instance becomes
     * boldFont; a bold typeface from another source has style BOLD, fails both checks and gets
     * regularFont. BOLD_ITALIC has style 3, not ITALIC's 2, so it also gets regularFont.
     */
    public static void applyFont(TextView view) {
        if (view == null) {
            return;
        }

        Typeface typeface = view.getTypeface();

        if (typeface != null && typeface == Typeface.DEFAULT_BOLD) {
            view.setTypeface(Fonts.boldFont);
        } else if (typeface != null && typeface.getStyle() == Typeface.ITALIC) {
            // The italic typeface is loaded from assets on each call instead of being kept in
            // Fonts, so each italic TextView gets its own Typeface object.
            Typeface italic = Typeface.createFromAsset(view.getRootView().getContext().getAssets(), "Lato-Italic.ttf");
            view.setTypeface(italic);
        } else {
            view.setTypeface(Fonts.regularFont);
        }
    }

    /**
     * Appends a fixed four-character suffix to the value from AppConfig.getAppKey; a null app key
     * would produce the text null followed by the suffix, through string concatenation.
     */
    public static String getStoredKey() {
        return AppConfig.getAppKey() + "IQ==";
    }

    /**
     * Reads rows whose idColumnName equals id and adds one row per record in descending sortorder;
     * the +0 makes SQLite compare sortorder as a number, so 10 sorts before 9. The switch on type
     * throws NullPointerException for a row whose type is null, so every row needs a type.
     */
    public static void addMetaValueCells(final Fragment fragment, final String tblname, String idColumnName, final String id, View fragmentView, boolean highlight) {
        final List<DataRecord> list = DatabaseHelper.queryRowsOrdered(tblname, idColumnName, id, "sortorder +0 DESC");
        for (int i = 0; i < list.size(); i++) {
            final DataRecord r = list.get(i);
            View.OnClickListener l = null;
            int resId = 0;
            int lines = 0;

            Spanned text = null;

            switch (r.getText("type")) {
                case "header":
                    String val = r.getText("value");
                    ViewUtils.addSeparator(val, fragmentView);
                    // Headers become section separators and skip the cell building below.
                    continue;
                case "text":
                    text = r.getEscapedSpanned("value");
                    // Text rows show the escaped value on one line with no icon, since resource 0
                    // gives a null icon.
                    lines = 1;
                    resId = 0;
                    break;
                case "email":
                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentUtils.sendEmail((Context) fragment.getActivity(), r.getText("value"));
                            Analytics.EventTracker.track("mail", tblname, id, r.getText("value"));
                        }
                    };
                    resId = R.drawable.icon_email;
                    lines = 1;
                    break;
                case "phone":
                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragment instanceof BaseFragment) {
                                final BaseFragment baseFragment = (BaseFragment) fragment;
                                IntentUtils.dial(fragment.getActivity(), r.getText("value"), baseFragment);
                            } else {
                                IntentUtils.dial((Context) fragment.getActivity(), r.getText("value"));
                            }
                            Analytics.EventTracker.track("call", tblname, id, r.getText("value"));
                        }
                    };
                    resId = R.drawable.icon_tel;
                    // Phone rows keep lines at 0, which is passed on to Cell.setMaxLines
                    // unchanged.
                    break;
                case "fax":
                    // Fax numbers show their value with the fax icon but do nothing when tapped.
                    l = null;
                    resId = R.drawable.icon_fax;
                    break;
                case "url":

                    String url = r.getText("value");
                    // endsWith is case-sensitive and needs no dot: a value ending in pdf gets the
                    // attachment icon and document handling, while one ending in PDF is treated as
                    // a website.
                    if (url.endsWith("pdf")) {
                        text = r.getEscapedSpanned("name");
                        l = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String newUrl = r.getText("value");
                                if (StringUtil.isNullOrBlank(newUrl)) {
                                    return;
                                }

                                // Without write storage permission, a BaseFragment queues a
                                // PendingPermission with request code 80 and the URL and asks for
                                // the permission, so this tap opens nothing; another Fragment type
                                // opens the address as a web URL instead of a file.
                                if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    if (fragment instanceof BaseFragment) {
                                        ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PendingPermission(80, newUrl));
                                        ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
                                    } else {
                                        IntentUtils.openUrl(fragment, newUrl, "");
                                    }
                                } else {
                                    IntentUtils.openFile(fragment.getActivity(), newUrl);
                                }
                                // Tracked as website even when the address leads to a document.
                                Analytics.EventTracker.track("website", tblname, id, r.getText("value"));
                            }
                        };
                        lines = 1;
                        resId = R.drawable.icon_attachment;
                    } else {
                        text = r.getEscapedSpanned("name");
                        l = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IntentUtils.openUrl(fragment, r.getText("value"), "");
                                Analytics.EventTracker.track("website", tblname, id, r.getText("value"));
                            }
                        };
                        lines = 1;
                        resId = R.drawable.icon_website;
                    }
                    break;
                case "pdf":
                    text = r.getEscapedSpanned("name");
                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newUrl = r.getText("value");
                            if (StringUtil.isNullOrBlank(newUrl)) {
                                return;
                            }

                            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (fragment instanceof BaseFragment) {
                                    ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PendingPermission(80, newUrl));
                                    ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
                                } else {
                                    IntentUtils.openUrl(fragment, newUrl, "");
                                }
                            } else {
                                IntentUtils.openFile(fragment.getActivity(), newUrl);
                            }
                            // The pdf type tracks opendocument, unlike the url-with-pdf case
                            // above, which tracks website.
                            Analytics.EventTracker.track("opendocument", tblname, id, r.getText("value"));
                        }
                    };
                    resId = R.drawable.docu_pdf;
                    break;
                case "location":
                    resId = R.drawable.icon_navigate_white;
                    text = r.getEscapedSpanned("name");
                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The skip-next-logout flag is set before the external app opens.
                            SecurePrefs.FingerprintLogin.setSkipNextLogout(fragment.getContext(), true);
                            // The 0,0 coordinates with a q parameter make the map app search for
                            // the stored text, an address rather than coordinates.
                            Uri uri = Uri.parse("geo:0,0?q=" + r.getText("value"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            fragment.getActivity().startActivity(intent);
                            Analytics.EventTracker.track("address", tblname, id, r.getText("value"));
                        }
                    };
                    break;
                case "map":
                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurePrefs.FingerprintLogin.setSkipNextLogout(fragment.getContext(), true);
                            // The value fills both the coordinates and the query, so it has to be
                            // a latitude and longitude pair such as 52.1,4.3.
                            Uri uri = Uri.parse("geo:" + r.getText("value") + "?q=" + r.getText("value"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            fragment.getActivity().startActivity(intent);
                            Analytics.EventTracker.track("address", tblname, id, r.getText("value"));
                        }
                    };
                    resId = 0;
                    break;
            }


            // Types that set no label, such as email, phone, fax, map and unmatched ones, fall
            // back to the value, read with an empty-string default.
            if (text == null) {
                text = r.getSpanned("value", "");
            }

            // Rows whose resulting text is empty add no cell at all.
            if (text != null && !text.toString().equals("")) {
                Cell cell = null;

                if (highlight) {
                    // The icon is looked up by resId; rows that left it at 0 get a null icon
                    // through tintDrawableMultiply's fallbacks.
                    cell = ViewUtils.addHighlightedSpannedCell(fragmentView, text, l, lines, tintDrawableMultiply(fragment.getActivity(), resId, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                } else {
                    cell = ViewUtils.addSpannedCellWithLines(fragmentView, text, l, lines, tintDrawableMultiply(fragment.getActivity(), resId, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                }

                // Replaces the cell's background with the drawable from transparentDrawable.
                cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
            }
        }
    }

    /**
     * Adds one question-and-answer row per registrantmetavalue record for the registrant, in
     * descending numeric sortorder, with name as the question and value as the answer.
     */
    public static void addRegistrantDetails(Fragment fragment, String registrantId, View fragmentView) {

        List<DataRecord> list = DatabaseHelper.queryRowsOrdered("registrantmetavalue", "registrantid", registrantId, "sortorder +0 DESC");
        for (DataRecord r : list) {
            // Inflating with a null parent drops the layout parameters declared on the layout's
            // root, so the container's default parameters apply when it is added.
            View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.cell_question_answer, null);
            TextView question = view.findViewById(R.id.question);
            String qText = r.getText("name");
            question.setText(qText);
            TextView answer = view.findViewById(R.id.answer);
            answer.setText(r.getText("value"));
            ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(view);
        }
    }

    /**
     * Defaults to the non-highlighted cell style.
     */
    public static void addMetaValues(Fragment fragment, final String tblname, String id, View view) {
        addMetaValues(fragment, tblname, id, view, false);
    }

    /**
     * Passes the container as both the target layout and the view whose container later receives
     * cells; findViewById on a view also matches that view itself, so cells added through the
     * container lookup land in this same layout.
     */
    public static void addMetaValues(Fragment fragment, final String tblname, String id, View view, boolean highlight) {
        ViewGroup container = view.findViewById(R.id.container);

        addMetaValuesTo(fragment, container, tblname, id, view, highlight);
    }

    /**
     * Builds one row per metavalue of a parent record, filtered by the launcher's field settings
     * when a launcher id exists. getTableName returns the parent row's eventid, which
     * LauncherModules uses to resolve the launcher id.
     */
    public static void addMetaValuesTo(final Fragment fragment, ViewGroup layout, final String tblname, final String id, View fragmentView, boolean highlight) {

        String tableName = getTableName(tblname, id);
        String launcherId = LauncherModules.getLauncherIdFromLegacyName(tblname, tableName);

        String query;
        // Registrant answers live in their own table; any other type uses metavalues, and with a
        // launcher id the LEFT OUTER JOIN adds a show column from fieldsettings, left null for
        // metas that have no setting row.
        if (tblname.equals("registrant")) {
            query = "SELECT * FROM registrantmetavalue WHERE registrantid = '" + escapeSql(id) + "' ORDER BY sortorder +0 DESC";
        } else if (launcherId.equals("")) {
            query = "SELECT * FROM metavalues WHERE parentType = '" + escapeSql(tblname) + "' AND parentId = '" + escapeSql(id) + "' ORDER BY sortorder +0 DESC";
        } else {
            query = String.format("SELECT metavalues.*, fieldsettings.show FROM metavalues LEFT OUTER JOIN fieldsettings ON metavalues.metaId == fieldsettings.metaid AND fieldsettings.launcherid == '%3$s' WHERE metavalues.parentType = '%1$s' AND metavalues.parentId = '%2$s' ORDER BY metavalues.sortorder +0 DESC", escapeSql(tblname), escapeSql(id), escapeSql(launcherId));
        }

        final List<DataRecord> list = DatabaseHelper.rawQueryAll(query);

        for (int i = 0; i < list.size(); i++) {
            final DataRecord r = list.get(i);

            // If a settings table is available and the meta is explicitly not set to be visible, skip it.
            if (r.hasValue("show") && r.getText("show", "0").equals("0")) {
                // With show 1 the row stays; with show 0 it is skipped.
                continue;
            }

            // Headers become separators placed inside layout.
            if (r.getText("type", "").equals("header")) {
                String val = r.getText("value", "");
                ViewUtils.addSeparatorTo(val, layout, fragmentView);
                continue;
            }

            // Image, barcode and hidden metas are never shown in this list.
            if (r.getText("type", "").equals("image") || r.getText("type", "").equals("barcode") || r.getText("type", "").equals("hidden")) {
                continue;
            }

            if (r.getText("type", "").equals("checkbox")) {
                // Passes the value getTableName returns, the parent row's eventid, which
                // addCheckboxCell hands on to EmailSettings.resolveLanguage.
                addCheckboxCell(layout, r, getTableName(tblname, id));
                continue;
            }

            // Metas named keywords, markericon, kleur or color, in any letter case, are skipped
            // whatever their type.
            if (r.getText("name", "").equalsIgnoreCase("keywords") || r.getText("name", "").equalsIgnoreCase("markericon") || r.getText("name", "").equalsIgnoreCase("kleur")
                    || r.getText("name", "").equalsIgnoreCase("color")) {
                continue;
            }

            View.OnClickListener l = null;
            int resId = 0;
            Spanned text = null;
            int lines = 0;

            if (r.getText("type", "").equals("email")) {
                resId = R.drawable.icon_email;
                l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.sendEmail((Context) fragment.getActivity(), r.getText("value"));
                        Analytics.EventTracker.track("mail", tblname, id, r.getText("value"));
                    }
                };
                // Only email and url rows are limited to one line here; phone, fax, pdf, location
                // and map keep lines at 0.
                lines = 1;
            } else if (r.getText("type", "").equals("phone")) {
                resId = R.drawable.icon_tel;
                l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment instanceof BaseFragment) {
                            final BaseFragment baseFragment = (BaseFragment) fragment;
                            IntentUtils.dial(fragment.getActivity(), r.getText("value"), baseFragment);
                        } else {
                            IntentUtils.dial((Context) fragment.getActivity(), r.getText("value"));
                        }
                        Analytics.EventTracker.track("call", tblname, id, r.getText("value"));
                    }
                };
            } else if (r.getText("type", "").equals("fax")) {
                l = null;
                resId = R.drawable.icon_fax;
            } else if (r.getText("type", "").equals("url")) {
                // Same case-sensitive test as in addMetaValueCells, but here the document branch
                // is tracked as opendocument.
                if (r.getText("value", "").endsWith("pdf")) {
                    text = r.getEscapedSpanned("name");
                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = r.getText("value");
                            if (StringUtil.isNullOrBlank(url)) {
                                return;
                            }

                            // Needs write storage permission; without it a BaseFragment queues
                            // request code 80 with the URL and asks, and another Fragment type
                            // opens the address as a web URL.
                            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (fragment instanceof BaseFragment) {
                                    ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PendingPermission(80, url));
                                    ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
                                } else {
                                    IntentUtils.openUrl(fragment, url, "");
                                }
                            } else {
                                IntentUtils.openFile(fragment.getActivity(), url);
                            }
                            Analytics.EventTracker.track("opendocument", tblname, id, r.getText("value"));
                        }
                    };
                    resId = R.drawable.icon_attachment;
                } else {
                    text = r.getEscapedSpanned("name");
                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentUtils.openUrl(fragment, r.getText("value"), "");
                            Analytics.EventTracker.track("website", tblname, id, r.getText("value"));
                        }
                    };
                    resId = R.drawable.icon_website;
                }
                lines = 1;
            } else if (r.getText("type", "").equals("pdf")) {
                text = r.getEscapedSpanned("name");
                l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is tracked before the permission check, so it is recorded even
                        // when the file doesn't open.
                        Analytics.EventTracker.track("opendocument", tblname, id, r.getText("value"));

                        // Both read and write storage permissions are needed; when either is
                        // missing and the fragment isn't a BaseFragment, the tap does nothing
                        // beyond tracking.
                        if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            IntentUtils.openFile(v.getContext(), r.getText("value"));
                        } else if (fragment instanceof BaseFragment) {
                            ((BaseFragment) fragment).pendingPermissions.add(new BaseFragment.PendingPermission(80, r.getText("value")));
                            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
                        }
                    }
                };
                resId = R.drawable.docu_pdf;
            } else if (r.getText("type", "").equals("location")) {
                resId = R.drawable.icon_navigate_white;
                text = r.getEscapedSpanned("name");
                l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SecurePrefs.FingerprintLogin.setSkipNextLogout(fragment.getContext(), true);
                        Uri uri = Uri.parse("geo:0,0?q=" + r.getText("value"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        fragment.getActivity().startActivity(intent);
                        Analytics.EventTracker.track("address", tblname, id, r.getText("value"));
                    }
                };
            } else if (r.getText("type", "").equals("map")) {
                l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SecurePrefs.FingerprintLogin.setSkipNextLogout(fragment.getContext(), true);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + r.getText("value") + "?q=" + r.getText("value")));
                        fragment.getActivity().startActivity(intent);
                        Analytics.EventTracker.track("address", tblname, id, r.getText("value"));
                    }
                };
            }

            // Unlike addMetaValueCells, an empty text still adds a cell here.
            if (text == null) {
                text = r.getSpanned("value", "");
            }

            Cell cell = null;
            if (highlight) {
                // layout goes in as the view to search for the container, so it must be the
                // container itself, as addMetaValues passes it, or hold a view with that id.
                cell = ViewUtils.addHighlightedSpannedCell(layout, text, l, lines, tintDrawableMultiply(fragment.getActivity(), resId, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            } else {
                cell = ViewUtils.addSpannedCellWithLines(layout, text, l, lines, tintDrawableMultiply(fragment.getActivity(), resId, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            }

            cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
        }

    }

    /**
     * Shows a CheckBoxRow labelled with the meta name and checked when the stored value is 1. Each
     * change stores the answer under the signed-in account, by account id from SessionStore with
     * parentType attendees, rather than under the record the meta came from, then passes the JSON
     * form to ProfileManager.updateMetavalues.
     */
    public static void addCheckboxCell(ViewGroup layout, final DataRecord r, final String tblname) {
        CheckBoxRow row = new CheckBoxRow(layout.getContext(), r.getText("name"), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONArray arr = new JSONArray();
                JSONObject obj = new JSONObject();
                // A JSONException is only printed; arr stays empty if it is thrown before obj is
                // added, while the local database is still updated below.
                try {
                    obj.put("metaId", r.getText("id"));
                    obj.put("parentType", "attendees");
                    obj.put("name", r.getText("name"));
                    obj.put("type", r.getText("type"));
                    obj.put("parentId", SessionStore.getAccountId(layout.getContext()));
                    obj.put("value", isChecked ? "1" : "0");
                    obj.put("language", EmailSettings.resolveLanguage(layout.getContext(), tblname));
                    arr.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ContentValues values = new ContentValues();
                values.put("metaId", r.getText("id"));
                values.put("parentType", "attendees");
                values.put("parentId", SessionStore.getAccountId(layout.getContext()));
                values.put("type", r.getText("type"));
                values.put("name", r.getText("name"));
                values.put("value", isChecked ? "1" : "0");
                values.put("sortorder", r.getText("sortorder"));

                // Matches the stored row by name, parentType and parentId; when no row is updated,
                // a new one is inserted, so repeated taps keep one row per name for each account.
                if (DatabaseHelper.updateWhere("metavalues", values, String.format("name == '%1$s' AND parentType == '%2$s' AND parentId == '%3$s'",
                        escapeSql(values.getAsString("name")),
                        escapeSql(values.getAsString("parentType")),
                        escapeSql(values.getAsString("parentId")))) == 0) {
                    DatabaseHelper.insertRow("metavalues", values);
                }


                ProfileManager.updateMetavalues(layout.getContext(), arr);
            }
        }, r.getText("value", "0").equals("1"));

        layout.addView(row);
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal.
    private static String escapeSql(String value) {
        // Null stays null; the text it''s stays inside the quotes as it''''s, each quote doubled.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Maps a type name to its table, reads the row with that id and returns its eventid, or an
     * empty string when the column has no value. For the event type, the id itself is the event id
     * and is returned without a lookup. Example: session with id 42 reads the sessions row 42 and
     * returns its eventid.
     */
    private static String getTableName(String type, String id) {
        String tblName = null;
        if (type.equals("newsitem")) {
            tblName = "news";
        } else if (type.equals("exhibitor")) {
            tblName = "exhibitors";
        } else if (type.equals("session")) {
            tblName = "sessions";
        } else if (type.equals("attendees")) {
            tblName = "attendees";
        } else if (type.equals("catalog")) {
            tblName = "catalog";
        } else if (type.equals("sponsor")) {
            tblName = "sponsors";
        } else if (type.equals("event")) {
            return id;
        } else if (type.equals("speaker")) {
            tblName = "speakers";
        } else if (type.equals("place")) {
            tblName = "places";
        } else if (type.equals("registrant")) {
            tblName = "registrant";
        }

        DataRecord r = DatabaseHelper.getFirstRow(tblName, "id", id);
        return r.getText("eventid", "");
    }

    /**
     * Order matters: applyLoadingColors first gives the bar the navbarColor, then the bar's
     * background is replaced by color. The spinner is hidden, so only the bar and label text show;
     * a null activity does nothing.
     */
    public static void showLoading(Activity activity, String text, int color) {
        if (activity != null) {
            applyLoadingColors(activity, null);

            TextView loadingLabel = activity.findViewById(R.id.splashloading);
            if (loadingLabel != null) {
                loadingLabel.setText(text);
            }
            View loadingView = activity.findViewById(R.id.loading_bar);
            if (loadingView != null ) {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setBackgroundColor(color);
            }

            View progress = activity.findViewById(R.id.splashloadingprogress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Only the bar is hidden; the label and spinner keep their state.
     */
    public static void hideLoading(Activity activity) {
        if (activity != null) {
            View loadingView = activity.findViewById(R.id.loading_bar);
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /***
     * Apply the colors for the loading views on a new view.
     *
     * @param view If provided, the bar, progress and text sub views get resolved on this view.
     */
    public static void applyLoadingColors(Activity activity, View view) {
        // The spinner's indeterminate drawable and the label take navigationColor through SRC_IN
        // and setTextColor, while the bar takes navbarColor; none of the three views is
        // null-checked, so all must exist where they are looked up.
        int navigationColor = LocalizationUtil.getEventInt("navigationColor");
        ProgressBar progress;
        View loading;
        TextView loadingText;
        if (view == null) {
            progress = activity.findViewById(R.id.splashloadingprogress);
            loading = activity.findViewById(R.id.loading_bar);
            loadingText = activity.findViewById(R.id.splashloading);
        }else{
            progress = view.findViewById(R.id.splashloadingprogress);
            loading = view.findViewById(R.id.loading_bar);
            loadingText = view.findViewById(R.id.splashloading);
        }
        progress.getIndeterminateDrawable().setColorFilter(navigationColor, PorterDuff.Mode.SRC_IN);
        loading.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));
        loadingText.setTextColor(navigationColor);

    }

    /**
     * Returns true only when the text was set; blank text leaves the view as it was, and a
     * non-blank text needs a TextView with that id in view.
     */
    public static boolean setTextIfNotEmpty(int textViewId, View view, String text) {
        if (!StringUtil.isNullOrBlank(text)) {
            TextView textView = view.findViewById(textViewId);
            setLinkText(text, textView);
            return true;
        }

        return false;
    }

    /**
     * Limits the text to three lines through TextLimiter, applies the event textcolor and draws
     * links in blue.
     */
    private static void setLinkText(String text, TextView textView) {
        textView.setText(text);
        TextLimiter.limitLines(textView, 3);
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        textView.setLinkTextColor(Color.BLUE);
        textView.setLinksClickable(true);
    }

    /**
     * In future code make sure that you assign the value before doing this.
     *
     * @deprecated Do not use stuff like this but simply use the layout.
     */
    @Deprecated
    public static boolean setLinkTextIfValid(TextView textView, String text) {
        // Text of two characters or fewer is refused: ab returns false, abc is set and returns
        // true.
        if (text != null && text.length() > 2) {
            setLinkText(text, textView);
            return true;
        }

        return false;
    }

    /**
     * Styles an ImageView in the fragment's view as a round button filled with navbarColor. A
     * white navbar gets the icon multiplied by navigationColor, any other navbar color a white
     * icon, so the icon stands out against the circle.
     */
    public static void setupNavButton(Fragment fragment, int buttonId, int imageId, String description, View.OnClickListener listener) {
        if (fragment == null || fragment.getView() == null) {
            AppConfig.DebugLog.log("UI", "Failed to show tidy up button : View is null");
            return;
        }

        ImageView iv = fragment.getView().findViewById(buttonId);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(LocalizationUtil.getEventInt("navbarColor"));
        if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
            iv.setImageDrawable(ViewUtils.tintDrawableMultiply(fragment.getActivity(), imageId, LocalizationUtil.getEventInt("navigationColor")));
        } else {
            iv.setImageDrawable(ViewUtils.tintDrawableMultiply(fragment.getActivity(), imageId, Color.WHITE));
        }
        iv.setBackgroundDrawable(circle);
        iv.setContentDescription(description);

        // Set listener.
        iv.setOnClickListener(listener);
        if (listener != null) {
            iv.setClickable(true);
        }
    }

    public static void setButtonTextColor(int id, int color, View fragmentView) {
        Button button = fragmentView.findViewById(id);
        if (button == null) {
            return;
        }
        button.setTextColor(color);
        button.setTypeface(Fonts.boldFont);
    }

    /**
     * Uses a logo padding of 10.
     */
    public static void setupActionBar(TCActivity activity) {
        setupActionBar(activity, 10);
    }

    public static void setupActionBar(TCActivity activity, int padding) {
        Intent intent = activity.getIntent();
        // The up arrow shows unless the launching intent sets the extra to false; with no intent
        // it shows.
        boolean showHomeAsUp = intent != null ? intent.getBooleanExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, true) : true;
        setupActionBarInner(activity, null, showHomeAsUp, padding);
    }

    /**
     * A non-blank title makes setupActionBarInner show the text over the navbar image; a blank one
     * takes the logo or name path and ignores the padding.
     */
    public static void setupActionBar(TCActivity activity, String title, boolean showHomeAsUp) {
        setupActionBarInner(activity, title, showHomeAsUp, 10);
    }

    /**
     * No-op when the activity is null or has no support action bar.
     */
    public static void setActionBarTitle(TCActivity activity, String title) {
        if (activity == null) {
            return;
        }

        ActionBar ab = activity.getSupportActionBar();
        if (ab == null) {
            return;
        }

        ab.setTitle(title);
    }

    /**
     * The navbarColor background is set first so the bar is colored even while a logo loads or
     * when loading fails. A given title wins; otherwise a configured navbarTitleImage is loaded as
     * the logo, and without one the bar shows the current event's name, then the app row's name,
     * then the app_name string.
     */
    private static void setupActionBarInner(final TCActivity activity, String title, boolean showHomeAsUp,
                                            final int padding) {
        ActionBar ab = activity.getSupportActionBar();
        if (ab == null) {
            return;
        }

        ColorDrawable colorDrawable = new ColorDrawable(LocalizationUtil.getEventInt("navbarColor"));
        ab.setBackgroundDrawable(colorDrawable);

        if (!StringUtil.isNullOrBlank(title)) {
            ab.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), new NavbarImages().createNavbarBitmap(activity)));
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(title);
            ab.setDisplayHomeAsUpEnabled(showHomeAsUp);
            activity.setTitle(title);
            return;
        }

        String navbarTitleLogo = LocalizationUtil.getString("navbarTitleImage");
        if (StringUtil.isNullOrBlank(navbarTitleLogo)) {
            String eventTitle = null;
            // With no current event id, or an event row without a name, the app row named by
            // AppConfig.appId is tried next.
            String eventId = EventManager.getInstance().getEventId();
            if (eventId != null) {
                DataRecord r = DatabaseHelper.getFirstRow("events", "id", eventId);
                if (r.hasValue("name")) {
                    eventTitle = r.getText("name");
                }
            }
            // Try to fallback to app
            if (eventTitle == null) {
                DataRecord r = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
                if (r.hasValue("name")) {
                    eventTitle = r.getText("name");
                }
            }
            ab.setTitle(eventTitle == null ? activity.getResources().getString(R.string.app_name) : eventTitle);
        } else {

            // Launcher activities skip the resize listener; for the others, getToolbar must return
            // a ColouredToolbar or the cast throws.
            if (!(activity instanceof BaseLauncher)) {
                ((ColouredToolbar) activity.getToolbar()).setNavBarLogoResizeListener(activity);
            }

            // The drawable loads on the io scheduler and setActionBarBackground runs on the main
            // thread; the subscription goes into the activity's disposables.
            Single.fromCallable(() -> ImageUtil.loadDrawable(navbarTitleLogo))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Drawable>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            activity.getDisposables().add(d);
                        }

                        @Override
                        public void onSuccess(final Drawable bgDrawable) {

                            // A null drawable leaves the color background set above; in RxJava 2 a
                            // null result from the callable reaches onError rather than this
                            // method.
                            if (bgDrawable == null) {
                                return;
                            }

                            ViewUtils.setActionBarBackground(activity, padding, bgDrawable, showHomeAsUp);
                        }

                        // Errors are ignored, so a failed load keeps the navbarColor background
                        // and no title.
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
    }

    /**
     * Uses the system display density and truncates: 10 dp at density 2.75 is 27.5 and returns 27.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    /**
     * Styled like addHighlightedCell, with two icons passed to Cell; only null text is refused,
     * which returns a detached cell.
     */
    public static Cell addCellWithIcons(View fragmentView, String text, View.OnClickListener listener, Drawable one, Drawable two) {
        Cell c = new Cell(fragmentView.getContext(), text, one, two);
        if (text != null) {
            c.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
            c.textView.setTypeface(null, Typeface.BOLD);

            c.setOnClickListener(listener);
            if (listener != null) {
                c.setClickable(true);
            }

            ((LinearLayout) fragmentView.findViewById(R.id.container)).addView(c);
        }

        return c;
    }

    /**
     * Joins the parts with a comma and space, so Room and 10:00 read as Room, 10:00, and makes the
     * view focusable so accessibility services can reach it; a null view is ignored.
     */
    public static void setDescription(View view, String... components) {
        if (view != null) {
            view.setContentDescription(StringUtil.joinWith(", ", components));
            view.setFocusable(true);
        }
    }

    /**
     * Expects exactly five non-blank entries; fewer, more or a blank one ends the process. For
     * each entry every signing certificate's SHA-1 digest, Base64-encoded, is compared, and one
     * match with any entry is enough. Since System.exit does not return, the finally hook runs
     * only when the process keeps going.
     */
    public static void verifySignatures(String[] sigArr) {
        boolean matched = false;
        try {
            if (sigArr == null || sigArr.length != 5) {
                AppConfig.DebugLog.log("AT", "S ws");
                System.exit(0);
                return;
            }
            for (String sig : sigArr) {
                if (StringUtil.isNullOrBlank(sig)) {
                    AppConfig.DebugLog.log("FRD_AT", "S not found");
                    System.exit(0);
                    return;
                }

                // Decode signature from provided object.
                String decodedSig = new String(Base64.decode(sig.getBytes(), 0));

                // Get all signuatures from this app instance.
                Signature[] signatures = SyncHelper.getAppSignatures();

                // See if at least one signature matches.
                if (signatures == null || signatures.length == 0) {
                    AppConfig.DebugLog.log("FRD_AT", "Sig not found");
                    System.exit(0);
                    return;
                }

                for (Signature signature : signatures) {
                    try {
                        // Create a signuature object from the signuature info.
                        MessageDigest msgDigest = MessageDigest.getInstance("SHA");
                        msgDigest.update(signature.toByteArray());

                        // Encode the digest into a string.
                        String currentSignature = Base64.encodeToString(msgDigest.digest(), Base64.DEFAULT);

                        // And compare.
                        if (currentSignature.equals(decodedSig) || currentSignature.trim().equals(sig)) {
                            matched = true;
                        }
                    } catch (final Exception e) {
                        // A failure for one certificate is logged and the loop continues with the
                        // next.
                        AppConfig.DebugLog.log("FRD_AT", "Error : " + e.getMessage());
                    }
                }
            }

            // None of the signatures match.
            if (!matched) {
                AppConfig.DebugLog.log("FRD_AT", "T");
                System.exit(0);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // An exception after a match has been found doesn't end the process.
            if (!matched) {
                System.exit(0);
            }
        } finally {
            SignatureCheckHook.onCheckFinished();
        }
    }


    /**
     * Same bitmap extraction and MULTIPLY tint as tintBitmapDrawable but without a try block, so a
     * StateListDrawable whose current state isn't a BitmapDrawable throws ClassCastException to
     * the caller; other drawable types and null return null.
     */
    public static Drawable tintDrawableCopy(Context context, Drawable drawable, int tintColor) {
        if (drawable == null) {
            return null;
        }

        Bitmap btmp = null;
        if (drawable instanceof BitmapDrawable) {
            btmp = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof StateListDrawable) {
            StateListDrawable sld = (StateListDrawable) drawable;
            BitmapDrawable bmd = (BitmapDrawable) sld.getCurrent();
            btmp = bmd.getBitmap();
        }

        // check once more..
        if (btmp == null) {
            return null;
        }

        Drawable d = new BitmapDrawable(context.getResources(), btmp);
        d.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        d.setBounds(0, 0, btmp.getWidth(), btmp.getHeight());
        return d;
    }
}
