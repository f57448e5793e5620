/*
 * Finds related events and opens the screen for a chosen event. getEventsWithSameAccessCode reads
 * the events table through a self-join. openEvent first stores the event's app and event ids in
 * shared state (AppConfig, EventManager, the localization store), then starts either the timeline
 * activity or the splash activity.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.loopdcontainer.LoopdEventTimelineActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.List;

public class EventOpener {

    /**
     * Put on the splash intent, as true, only when openEvent's caller passed skipEventList.
     */
    public static String SKIP_EVENT_LIST_EXTRA = "extra_skip_event_list";

    public static List<DataRecord> getEventsWithSameAccessCode(String eventId, boolean includeSelf) {
        // %1$s is eventId and %2$s is "events". The query goes from the given event to every event
        // with the same accessCode, then to every event sharing an appid with those. For example,
        // A and B share code X and B is in app 7, so C in app 7 also matches. With includeSelf
        // false, the given id is dropped.
        String sql = String.format(
                "SELECT resultEvents.* FROM %2$s as currentEvent \n" +
                        "JOIN %2$s as eventsWithSameAccessCode ON currentEvent.accessCode = eventsWithSameAccessCode.accessCode\n" +
                        "JOIN %2$s as resultEvents ON eventsWithSameAccessCode.appid = resultEvents.appid\n" +
                        "WHERE currentEvent.id = '%1$s' " +
                        (includeSelf ? "" : " AND resultEvents.id != '%1$s' ") +
                        "ORDER BY datefrom ASC, name ASC;",
                eventId,
                "events");
        return DatabaseHelper.rawQueryAll(sql);
    }

    public static void openEvent(Context context, String eventId, boolean skipEventList)
    {

        // The inner lookup gives the event's appid, and record is that app's row, not the event's
        // row.
        DataRecord record = DatabaseHelper.getFirstRow("app", "id", DatabaseHelper.getFirstRow("events", "id", eventId).getText("appid"));
        // A missing initialbrandscreen counts as "", so only skipEventList can then pick the
        // splash path.
        boolean showEventList = skipEventList || record.getTextOrDefault("initialbrandscreen", "").equals("eventdetail");

    	// The ids are stored before either activity starts.
    	AppConfig.appId = record.getText("id");
        EventManager.getInstance().setEventId(context, eventId);
        if (context != null && record.getText("id") != null){
            LocalizationUtil.storeEventString(record.getText("id"), eventId);
        }

        if (!showEventList)
        {
            Intent actEventList = new Intent(context, LoopdEventTimelineActivity.class);
            context.startActivity(actEventList);
        }
        else
        {
            Intent goHome = new Intent(context, LoopdSplashActivity.class);
            goHome.putExtra("eventid", eventId);
            if(skipEventList)
                goHome.putExtra(SKIP_EVENT_LIST_EXTRA, true);

            context.startActivity(goHome);
        }
    }
}
