/*
 * Puts one exhibitor on a floor-plan view as a tappable label with a pin icon, and a tap opens
 * that exhibitor's detail screen. The constructor keeps the record's id and name. addToGroup
 * inflates the marker, colours it from the event's action-bar settings, picks the icon, sets the
 * marker's position through positionOnMap and adds it to the group. positionOnMap writes to
 * markerView, so it works only after addToGroup has created that view; it can then be called again
 * with each new zoom matrix.
 */
package com.melvovio.app.modules.agenda.routing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class ExhibitorMarker extends BaseMarker implements View.OnClickListener {

    private String exhibitorId, exhibitorName;

    public ExhibitorMarker(BaseFragment fragment, DataRecord exhibitor, String xField, String yField, float zoom) {
        super(fragment, exhibitor, xField, yField, "name", zoom);
        // The id and name are cached here because onClick and the accessibility label need them
        // after the record is gone.
        exhibitorId = exhibitor.getText("id");
        exhibitorName = exhibitor.getText("name");
    }

    @Override
    public void addToGroup(ViewGroup viewGroup, Bitmap bitmap, Matrix zoomMatrix) {
        // With no fragment or no activity, nothing is inflated and markerView keeps its earlier
        // value.
        if (fragment == null)
            return;

        FragmentActivity activity = fragment.getActivity();

        if (activity == null)
            return;

        markerView = LayoutInflater.from(activity).inflate(R.layout.marker_exhibitor, viewGroup, false);
        // Tagging the view with this marker lets code holding only the view get back to the
        // marker.
        markerView.setTag(this);

        TextView name = (TextView) markerView.findViewById(R.id.name);
        name.setText(exhibitorName);
        name.setTextColor(LocalizationUtil.eventInt("actionbarContentColor"));

        // The cast requires the label's background to be a GradientDrawable, and it is filled with
        // the action-bar background so the text colour set above reads against it.
        Drawable bg = name.getBackground();
        if (bg != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) bg;
            if (gradientDrawable != null)
                gradientDrawable.setColor(LocalizationUtil.eventInt("actionbarBackgroundColor"));
        }

        final ImageView image = (ImageView) markerView.findViewById(R.id.image);

        // With no custom marker URL the bundled white pin is tinted to the action-bar colour.
        // Otherwise the image is loaded asynchronously, and the same tinted pin is used if the
        // load yields null, so the marker is never left without an icon.
        String url = LocalizationUtil.getString("navigationMarker");
        if (StringUtil.isNullOrBlank(url)) {
            image.setImageDrawable(ViewUtils.tintDrawableInPlace(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), LocalizationUtil.eventInt("actionbarBackgroundColor")));
        } else {
            ImageUtil.loadBitmapAsync(url, bitmap1 -> {
                if (bitmap1 == null) {
                    image.setImageDrawable(ViewUtils.tintDrawableInPlace(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), LocalizationUtil.eventInt("actionbarBackgroundColor")));
                } else {
                    image.setImageBitmap(bitmap1);
                }
            });
        }

        positionOnMap(zoomMatrix);

        // The group itself is excluded from accessibility, and each marker carries the exhibitor
        // name as its spoken label.
        viewGroup.addView(markerView);
        viewGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        markerView.setContentDescription(exhibitorName);

        markerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The exhibitor id is the only extra the detail screen receives, and the tap is logged as
        // an analytics event.
        Intent intent = new Intent();
        intent.putExtra("id", exhibitorId);
        Navigator.openActivity(fragment.getActivity(), intent, Navigator.exhibitorDetailClassName, LocalizationUtil.getStringFromDb("exhibitor_title_detail"));
        Analytics.instance.track("exhibitorfromfloorplan", "exhibitor", exhibitorId);
    }

    @Override
    public void positionOnMap(Matrix matrix) {
        // The X scale is used for both axes, so the map is assumed to scale uniformly.
        float actualscaleX = getMatrixValue(matrix, Matrix.MSCALE_X);
        float transX = getMatrixValue(matrix, Matrix.MTRANS_X);
        float transY = getMatrixValue(matrix, Matrix.MTRANS_Y);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //offset by the marker size
        int paddingtop = DensityUtils.dpToPx(70, fragment.getActivity());
        int paddingright = DensityUtils.dpToPx(100, fragment.getActivity());
        // xRatio and yRatio are unscaled map coordinates, which are scaled and then shifted by the
        // matrix's translation. The box is shifted left by half its 100dp width so it is centred,
        // and up by 70dp so it sits above the point. At density 1 with xRatio 200, scale 1.5 and
        // transX 10, left is 300+10-50=260. With yRatio 100 and transY 20, top is 150+20-70=100.
        int leftMargin = (int) ((xRatio * actualscaleX) + transX - (paddingright / 2));
        int topMargin = (int) ((yRatio * actualscaleX) + transY - paddingtop);

        relativeParams.setMargins(leftMargin, topMargin, 0, 0);

        markerView.setLayoutParams(relativeParams);
    }
}
