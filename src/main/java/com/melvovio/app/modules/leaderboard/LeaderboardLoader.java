package com.melvovio.app.modules.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches the event's leaderboard from the server. Runs on the calling thread, so it is called
 * from background tasks.
 */
class LeaderboardLoader {

    /**
     * One page of the ranking: the first three places, then the places after the offset (a
     * negative offset starts at the top). Each row holds "Position", "Points", "RegistrantId",
     * "FirstName", "Name" and "ImageUrl". Null when the call fails.
     */
    List<DataRecord> fetchLeaderboard(Context context, int offset) {
        JSONObject data = post(context, "leaderboard/get", "offset", String.valueOf(offset));
        if (data == null)
            return null;
        List<DataRecord> entries = new ArrayList<>();
        JSONArray rows = data.optJSONArray("leaderboard");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null)
                entries.add(record(row));
        }
        return entries;
    }

    /**
     * One attendee of the leaderboard with the registrant fields (id, firstname, name, function,
     * company, country, imageurl); a record without "id" when the server has none. Null when the
     * call fails.
     */
    DataRecord fetchRegistrant(Context context, String id) {
        JSONObject data = post(context, "leaderboard/registrant", "id", id);
        if (data == null)
            return null;
        JSONObject registrant = data.optJSONObject("registrant");
        return registrant == null ? new DataRecord() : record(registrant);
    }

    private JSONObject post(Context context, String path, String name, String value) {
        if (!DeviceUtils.isNetworkConnected())
            return null;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("registrantid", String.valueOf(SessionStore.getUserId(context))));
        params.add(new BasicNameValuePair(name, value));
        try {
            String response = ApiClient.postRequest(path, params);
            if (StringUtil.isNullOrBlank(response))
                return null;
            JSONObject json = new JSONObject(response);
            if (!"200".equals(json.optString("status")))
                return null;
            JSONObject data = json.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (Exception e) {
            AppConfig.DebugLog.log("TC : Leaderboard", "Loading " + path + " failed : " + e.getMessage());
            return null;
        }
    }

    private static DataRecord record(JSONObject object) {
        DataRecord record = new DataRecord();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.setValue(key, object.isNull(key) ? null : object.optString(key));
        }
        return record;
    }
}
