/*
 * Draws a pin for one point on a zoomable floor plan image. Positions are stored as ratios of the
 * image width. addToGroup builds the view, tags it with its marker, places it with positionOnMap
 * using the background image matrix and adds it to the overlay group. positionOnMap can run again
 * when the matrix changes, and removeView2 detaches the view.
 */
package com.melvovio.app.modules.agenda.routing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class BaseMarker {
    /**
     * Both ratios divide by the image width, so a point at (250, 500) on a 1000-wide image gives
     * 0.25 and 0.5.
     */
    public float xRatio;
    public float yRatio;
    public View markerView;
    public BaseFragment fragment;
    public String contentDescription;

    public BaseMarker(BaseFragment fragment, DataRecord rec, String colX, String colY, String labelText, float imageWidth){
        this.fragment = fragment;
        // Column text that is not a number throws NumberFormatException.
        xRatio = Float.parseFloat(rec.getText(colX)) / imageWidth;
        yRatio = Float.parseFloat(rec.getText(colY)) / imageWidth;
        contentDescription = rec.getTextOrDefault(labelText, "");
    }

    public BaseMarker(BaseFragment fragment, float x, float y, float imageWidth){
        this.fragment = fragment;
        xRatio = x / imageWidth;
        yRatio = y / imageWidth;
        contentDescription = "marker";
    }

    /**
     * Euclidean distance, so the given point must already be in the same width-based ratio units.
     */
    public Float distanceTo(float x, float y){
        x = (x-xRatio);
        y = (y-yRatio);
        Double result = Math.sqrt(x*x + y*y);
        return result.floatValue();
    }

    /**
     * markerView is cleared even when the view has no parent, so positionOnMap needs a new
     * addToGroup afterwards.
     */
    public void removeView2(){
        if (markerView != null && markerView.getParent() != null) {

            ((ViewGroup)markerView.getParent()).removeView(markerView);

        }
        markerView = null;

    }

    /**
     * Puts the bottom centre of a 20x30 dp box on the point. With zoom 1000, transX 20 and a 40 px
     * width, xRatio 0.5 gives a left margin of 20 + 500 - 20 = 500.
     */
    public void positionOnMap(Matrix matrix){
        float zoom = getMatrixValue(matrix, 0);
        float transX = getMatrixValue(matrix,2);
        float transY = getMatrixValue(matrix,5);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int currentHeight = DensityUtils.dpToPx(30f, fragment.getActivity());
        int currentWidth = DensityUtils.dpToPx(20f, fragment.getActivity());
        layoutParams.setMargins((int)((transX + (xRatio*zoom) - (currentWidth/2))), (int)(transY + (yRatio*zoom) - currentHeight), 0, 0);
        markerView.setLayoutParams(layoutParams);
    }

    /**
     * Index 0 is the x scale, and 2 and 5 are the x and y translation; a null matrix gives 1 for
     * each index.
     */
    public float getMatrixValue(Matrix matrix, int index){
        if(matrix == null){
            return 1f;
        }
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }

    public void onSelected() {

    }

    public void addToGroup(ViewGroup group, final Bitmap mapImage, Matrix backgroundMatrix){
        // Without an activity no view is created and markerView keeps its old value.
        if(fragment == null || fragment.getActivity() == null) return;
        try{
            ImageView marker = new ImageView(fragment.getActivity());
            String urlImage = LocalizationUtil.getString("navigationMarker");
            if(StringUtil.isNullOrBlank(urlImage)){
                marker.setImageDrawable(ViewUtils.tintDrawableInPlace(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), LocalizationUtil.getEventInt("actionbarBackgroundColor")));
            }
            else{
                // The marker is added at once; the loaded bitmap or the tinted fallback replaces
                // its drawable later.
                ImageUtil.loadBitmapAsync(urlImage, bitmap -> {
                    // fall back to the tinted default marker when the image could not be loaded
                    if(bitmap == null){
                        marker.setImageDrawable(ViewUtils.tintDrawableInPlace(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), LocalizationUtil.getEventInt("actionbarBackgroundColor")));
                    }
                    else{
                        marker.setImageBitmap(bitmap);
                    }
                });
            }
            marker.setScaleType(ImageView.ScaleType.MATRIX);
            markerView = marker;
            marker.setTag(this);

            marker.setContentDescription(contentDescription);

            positionOnMap(backgroundMatrix);

            // Only the group itself is excluded from accessibility; the markers added to it stay
            // reachable by their content description.
            group.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            group.addView(marker);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
