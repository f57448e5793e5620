/*
 * Runs a registrant search off the UI thread. The request carries the current event id, the search
 * term from the first execute argument and any extra parameters, and goes to the given endpoint or
 * "registrant/search". Registrants and their categories, meta values and seating rows from the
 * response are saved locally. Before the request, onPreExecute calls the listener's onSuccess and
 * runs deleteRows on tmp_registrant. Afterwards, onPostExecute calls onFinish when the result is
 * null and onSuccessWithMessage with the error text otherwise.
 */
package com.melvovio.app.utils.registrantsearch;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrantSearchTask extends AsyncTask<String, Void, String> {
    CompletionCallback listener;
    Activity activity;
    /**
     * Appended after eventid and search; null adds nothing.
     */
    private List<BasicNameValuePair> params;
    /**
     * A blank value is replaced with "registrant/search" when the task runs.
     */
    private String endpoint;

    public RegistrantSearchTask(CompletionCallback listener, Activity activity,String endpoint, List<BasicNameValuePair> params) {
        this.listener = listener;
        this.activity = activity;
        this.endpoint = endpoint;
        this.params = params;

    }

    @Override
    protected String doInBackground(String... strings) {
        // This local list shadows the field; strings[0] is read before the try block, so calling
        // execute with no arguments throws instead of returning a message.
        List<NameValuePair> params = new ArrayList<>();
        String eventid = EventManager.getInstance().getEventId();
        params.add(new BasicNameValuePair("eventid", eventid));
        params.add(new BasicNameValuePair("search", strings[0]));

        if (this.params != null){
            for (BasicNameValuePair basicNameValuePair : this.params){
                params.add(basicNameValuePair);
            }
        }


        try {
            // With no activity no request is made and the generic error text is returned.
            if(activity == null){
                return "Something went wrong";
            }

            if(StringUtil.isNullOrBlank(endpoint)){
                endpoint = "registrant/search";
            }

            String response = ApiClient.requestWithContext(endpoint, params,activity);

            JSONObject jsonObject = new JSONObject(response);

            // Status is compared as a string: "200" ends with null (success), "400" returns the
            // server's error text, and any other status falls through to the generic message.
            if (jsonObject.getString("status").equals("200")) {

                Object data = jsonObject.get("data");
                // Data is either an object holding registrants plus related tables, or a plain
                // array of registrants.
                if (data instanceof JSONObject) {

                    JSONObject streamobj = jsonObject.getJSONObject("data");

                    if (streamobj.has("registrants") && streamobj.get("registrants") instanceof JSONArray) {
                        JSONArray registrants = streamobj.getJSONArray("registrants");
                        for (int i = 0; i < registrants.length(); i++) {
                            JSONObject registrant = registrants.getJSONObject(i);
                            JsonSyncParser.parseRegistrant(registrant);
                        }
                    }


                    if(streamobj.has("registrantcategories")){
                        // Category and seating rows are upserted by their composite keys, e.g.
                        // registrantid and categoryid; meta values go through saveArray with no
                        // key fields.
                        String[] whereFields = {"registrantid", "categoryid"};
                        JSONArray jsonArray = streamobj.getJSONArray("registrantcategories");
                        JsonSyncParser.saveArrayByKey("registrantcategory", jsonArray, "registrantid =? AND categoryid =?", whereFields);

                    }

                    if (streamobj.has("registrantmetavalues")) {
                        JsonSyncParser.saveArray("registrantmetavalue", streamobj.getJSONArray("registrantmetavalues"));
                    }


                    if(streamobj.has("registranteseatingdata")){
                        JSONArray jsonArray = streamobj.getJSONArray("registranteseatingdata");
                        String[] whereFields = {"registrantid", "tableid", "seatnumber"};
                        JsonSyncParser.saveArrayByKey("registranteseatingdata", jsonArray, "registrantid =? AND tableid =? AND seatnumber=?", whereFields);
                    }
                } else if (data instanceof JSONArray) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for(int index=0; index<jsonArray.length(); index++){
                        JSONObject registrantObj = jsonArray.getJSONObject(index);
                        JsonSyncParser.parseRegistrant(registrantObj);
                    }
                }
                return null;
            } else if (jsonObject.getString("status").equals("400")) {
                return jsonObject.getString("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message becomes the text shown to the listener, with the generic
            // text when it has none.
            return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Something went wrong";
        }

        return "Something went wrong";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onSuccess fires on the UI thread before the search starts; completion is reported only
        // in onPostExecute.
        listener.onSuccess();
        DatabaseHelper.deleteRows("tmp_registrant",(String) null,(String) null);
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
        // Null means the search succeeded; any string is an error text for the listener.
        if(message == null){
            listener.onFinish();
        }else{
            listener.onSuccessWithMessage(message);
        }
    }
}
