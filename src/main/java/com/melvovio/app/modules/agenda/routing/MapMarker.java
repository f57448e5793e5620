/*
 * Marker for a linked map that opens the map screen for its map and event when selected; its
 * content description comes from the record's title column.
 */
package com.melvovio.app.modules.agenda.routing;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;

public class MapMarker extends BaseMarker{
    public String mapId;
    public String title;
    public String eventId;

    public MapMarker(BaseFragment fragment, DataRecord mapRecord, String col_x, String col_y, float imageWidth){
        super(fragment, mapRecord, col_x, col_y, "title", imageWidth);
        this.mapId = mapRecord.getText("id");
        this.eventId = mapRecord.getText("eventid");
        this.title = mapRecord.getText("title");
    }


    /**
     * The extras carry the map and event ids with doNotRemoveSelection set to true, and the record
     * title becomes the screen title.
     */
    @Override
    public void onSelected(){
        super.onSelected();
        Intent intent = new Intent();
        intent.putExtra("mapid", mapId);
        intent.putExtra("eventid", eventId);
        intent.putExtra("doNotRemoveSelection", true);
        Navigator.openActivity(fragment.getActivity(), intent, Navigator.mapClassName, title);

    }

    /**
     * Same navigation as onSelected, adding the group id list as groupid only when it is not null.
     */
    public void onGroupsSelected(ArrayList<String> groupIds){

        Intent intent = new Intent();
        intent.putExtra("mapid", mapId);
        intent.putExtra("eventid", eventId);
        intent.putExtra("doNotRemoveSelection", true);
        if(groupIds != null){
            intent.putExtra("groupid", groupIds);
        }
        Navigator.openActivity(fragment.getActivity(), intent, Navigator.mapClassName, title);
    }
}
