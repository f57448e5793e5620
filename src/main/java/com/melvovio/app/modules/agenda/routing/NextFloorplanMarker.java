/*
 * Marker that leads from one floor plan to another. It shows that map's title from the database
 * and, when tapped, opens the map screen for it with the start and end ids passed on. The view is
 * inflated from a layout and placed with a wider box than the base pin, and the marker is its own
 * click listener.
 */
package com.melvovio.app.modules.agenda.routing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

public class NextFloorplanMarker extends BaseMarker implements View.OnClickListener {
    private String mapId;
    private String eventId;
    private String startId;
    private String endId;


    public NextFloorplanMarker(BaseFragment fragment, float x, float y, float imageWidth, String mapId, String eventId, String startId, String endId){
        super(fragment, x, y, imageWidth);
        this.mapId = mapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
    }
    @Override
    public void addToGroup(ViewGroup group, final Bitmap mapImage, Matrix backgroundMatrix){
        View marker = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.marker_nextfloorplan, group, false);
        markerView = marker;
        marker.setTag(this);
        // The title is read from the map table row whose id is mapId; the same lookup runs again
        // on each click.
        DataRecord mapRecord = DatabaseHelper.getFirstRow("map", "id", this.mapId);
        //init views in layout
        TextView mapTitleTextView = marker.findViewById(R.id.name);
        mapTitleTextView.setText(mapRecord.getText("title"));

        positionOnMap(backgroundMatrix);

        group.addView(marker);

        // The listener is set after the view is added; each tap builds a fresh intent in onClick.
        marker.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", mapId);
        intent.putExtra("startId", startId);
        intent.putExtra("endId", endId);
        DataRecord mapRecord = DatabaseHelper.getFirstRow("map", "id", this.mapId);
        Navigator.openActivity(fragment.getActivity(), intent,Navigator.mapClassName, mapRecord.getText("title"));

    }

    /**
     * Anchors the bottom centre of a 100x40 dp box. At density 1 a point at screen x 300 gives a
     * left margin of 300 - 50 = 250, and the top margin sits 40 px above the point's y.
     */
    @Override
    public void positionOnMap(Matrix matrix){
        float zoom = getMatrixValue(matrix, 0);
        float transX = getMatrixValue(matrix,2);
        float transY = getMatrixValue(matrix,5);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int currentHeight = DensityUtils.dpToPx(40f, fragment.getActivity());
        int currentWidth = DensityUtils.dpToPx(100f, fragment.getActivity());
        layoutParams.setMargins((int)((transX + (xRatio*zoom) - (currentWidth/2))), (int)(transY + (yRatio*zoom) - currentHeight), 0, 0);
        markerView.setLayoutParams(layoutParams);
    }
}
