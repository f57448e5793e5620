/*
 * Marker that labels a point on the floor plan with a floor number, inflated from its own layout
 * and centred on the point instead of anchored by its bottom edge.
 */
package com.melvovio.app.modules.agenda.routing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.mkusapp300000470.R;

public class SubfloorplanMarker extends BaseMarker{
    private int floorNumber;

    public SubfloorplanMarker(BaseFragment fragment, float x, float y, float imageWidth, int floorNumber){
        super(fragment, x, y, imageWidth);
        this.floorNumber = floorNumber;
    }
    @Override
    public void addToGroup(ViewGroup group, final Bitmap mapImage, Matrix backgroundMatrix){
        View marker = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.marker_subfloorplan, group, false);
        markerView = marker;
        marker.setTag(this);

        TextView subFloorLabel = marker.findViewById(R.id.name);
        // Appending to an empty string turns the int into text, so the String overload of setText
        // is used and not the resource-id one.
        subFloorLabel.setText(floorNumber+"");

        positionOnMap(backgroundMatrix);

        // With a null group the view is built and positioned but never shown, and addView failures
        // are only printed.
        if(group != null){
            try{
                group.addView(marker);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Centres a 35 dp square on the point: at density 2 the size is 70 px, so both margins are the
     * point's screen position minus 35.
     */
    @Override
    public void positionOnMap(Matrix matrix){
        float zoom = getMatrixValue(matrix, 0);
        float transX = getMatrixValue(matrix,2);
        float transY = getMatrixValue(matrix,5);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int markerSize = DensityUtils.dpToPx(35f, fragment.getActivity());
        layoutParams.setMargins((int)(transX + (xRatio*zoom) - markerSize/2), (int)(transY + (yRatio*zoom) - markerSize/2), 0, 0);
        markerView.setLayoutParams(layoutParams);
    }
}
