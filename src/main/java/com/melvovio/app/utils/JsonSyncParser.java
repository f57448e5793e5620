/*
 * Stores JSON objects from sync responses in local tables. Each object becomes ContentValues:
 * first the preset values registered for its table, then every listed column the JSON carries. The
 * result is upserted as an update by id, or by a chosen key column, with an insert when no row
 * changed. The attendee, registrant, lead and conversation parsers build presets and route nested
 * objects and arrays through the same helpers. Where a child list is replaced, they delete the old
 * rows first. Most errors are printed per object rather than reaching callers.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.Pair;

import com.melvovio.app.utils.database.ColumnMap;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonSyncParser {
	
	public static void parseAttendee(final JSONObject obj, boolean isAttendee) {
		try {
			HashMap<String, ContentValues> columnValuesMap = new HashMap<String, ContentValues>();
			
			ContentValues cv2 = new ContentValues();
			// The presets map is keyed by table name, and the flag is merged only because the key
			// matches "attendees". When isAttendee is false, no flag is written, and an existing
			// row keeps its stored value.
			if(isAttendee) cv2.put("meetingAttendee", "1");
			// Save attendee to tableName
			columnValuesMap.put("attendees", cv2);
			
			saveObjectWithValues("attendees", obj, columnValuesMap); 
		}
		catch (Exception e) {
			AppConfig.DebugLog.log("Parser", "Error while parsing the attendee");
		}
	}
	
	public static void parseRegistrant(JSONObject registrant) {
		try {
			// The same object is written to both tables. tmp_registrant uses the registrant column
			// list because the "tmp_" prefix is stripped during the column lookup.
			saveObject("registrant", registrant);
			saveObject("tmp_registrant", registrant);
			// A missing id throws here, after both saves. In that case metavalues, mood and
			// interests are skipped for this registrant.
			String registrantId = registrant.getString("id");
			// metavalues
			if (registrant.has("metavalues")) {
				// Remove previous entries and add the newest ones
				DatabaseHelper.deleteRows("registrantmetavalue", "registrantid", registrantId);
				// Deleting first makes the list a full replacement. Metavalues absent from this
				// response disappear, which an upsert alone would not achieve.
				saveArray("registrantmetavalue", registrant.getJSONArray("metavalues"));
			}
			
			// moods
			if (registrant.has("mood") && registrant.get("mood") instanceof JSONObject) {
				saveObject("mood", registrant.getJSONObject("mood"));
			}
			if (registrant.has("interests")) {
				// Interests
				saveArray("interests", registrant.getJSONArray("interests"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void parseLead(JSONObject leadObject) {
		try {			
			// Save the lead locally
			HashMap<String, ContentValues> m = new HashMap<String, ContentValues>();
			ContentValues cv = new ContentValues();
			cv.put("deleted", "0");
			cv.put("synced", "1");
			// These presets go in first, so a lead whose JSON carries deleted or synced columns
			// overrides them.
			m.put("leads", cv);
			
			saveObjectWithValues("leads", leadObject, m);
			
			// scanner object
			if (leadObject.has("scanner")) {
				saveObject("scanner", leadObject.getJSONObject("scanner"));
			}
			
			// registrant
			if (leadObject.has("registrant")) {
				JSONObject registrantObject = leadObject.getJSONObject("registrant");
				// parseRegistrant catches its own errors, so a bad registrant does not stop the
				// lead from having been saved.
				parseRegistrant(registrantObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void parseConversation(JSONObject conversation, String registrantId) {
		try {
			// Save the conversation
			saveObjectWithValues("conversation", conversation, null);
			
			if (conversation.has("participants")) {
				JSONArray participants = conversation.getJSONArray("participants");
				
				// Remove previous conversationParticipants with the current conversationid
				DatabaseHelper.deleteRows("conversationparticipant", "conversationid", conversation.getString("id"));
				
				for (int i = 0; i < participants.length(); i++) {
					JSONObject participant = participants.getJSONObject(i);
					// Save the participant as registrant
					parseRegistrant(participant);
					
					// Save all participants with joined state
					if (participant.getString("status").equals("joined")) {
						ContentValues cv = new ContentValues();
						cv.put("eventid", conversation.getString("eventid"));
						cv.put("conversationid", conversation.getString("id"));
						cv.put("registrantid", participant.getString("id"));
						cv.put("status", participant.getString("status"));
						// A plain insert suffices because this conversation's participant rows
						// were just deleted.
						DatabaseHelper.insertRow("conversationparticipant", cv);
					}
				}
				
				// If the conversation is a one on one conversation 
				if ((participants.length() == 2) && ((conversation.isNull("name") || conversation.getString("name").equals("")))) {
					for (int i = 0; i < participants.length(); i++) {
						JSONObject participant = participants.getJSONObject(i);
						// The participant whose id differs from registrantId is recorded as the
						// conversation's counterpart.
						if (!participant.get("id").equals(registrantId)) {
							ContentValues cv = new ContentValues();
							cv.put("one_on_one_registrant_id", participant.getString("id"));
							DatabaseHelper.updateWhere("conversation", cv, idClause(conversation.getString("id")));
						}
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveArray(String tableName, JSONArray jsonArray) {
		saveArrayWithValues(tableName, jsonArray, (HashMap<String, ContentValues>) null);
	}
	
	public static void saveArrayByKey(String tableName, final JSONArray jsonArray, String keyColumn, final String[] jsonKeyColumns) {
		// With no presets, each object is upserted on keyColumn using the values read from
		// jsonKeyColumns.
		saveArrayWithMap(tableName, jsonArray, (HashMap<String, ContentValues>) null, keyColumn, jsonKeyColumns);
	}
	
	/**
	 * One ContentValues is reused across all objects and is cleared before each object, so no
	 * value carries over from the previous one.
	 */
	public static void saveArrayWithPairs(String tableName, final JSONArray jsonArray, ArrayList<Pair<String, String>> pairs) {
		if (jsonArray != null && jsonArray.length() > 0) {
			ContentValues cv = new ContentValues();
			String[] defaultColumns = { "id", "eventid", "appid", "loggingpath" };			
			for (int j = 0; j < jsonArray.length(); j++) {
				try {
					cv.clear();
					final JSONObject jsonObject = jsonArray.getJSONObject(j);
					// The ColumnMap entry is looked up without the "tmp_" prefix, and it is
					// rebuilt for every object.
					List<String> columns = new ArrayList<String>(Arrays.asList(ColumnMap.columns.get(tableName.replace("tmp_", "")))); // Doesn't need temporary tables values
					columns.addAll(Arrays.asList(defaultColumns));
					for (String column: columns) {							
						if (jsonObject.has(column) && !jsonObject.isNull(column)) {
							cv.put(column, jsonObject.getString(column));
						}
					}
					// save if the values are saved with other column names
					if (!pairs.isEmpty()) {
						for (Pair<String, String> p: pairs) {
							if (jsonObject.has(p.second)) {
								cv.put(p.first, jsonObject.getString(p.second));
							}
						}
					}
					
					int numberOfRowsAffected = DatabaseHelper.updateWhere(tableName, cv, idClause(cv.getAsString("id"))); 
						
					// No row with this id exists yet, so the object is inserted.
					if (numberOfRowsAffected == 0) {
						DatabaseHelper.insertRow(tableName, cv);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void saveArrayWithMap(String tableName, final JSONArray jsonArray, HashMap<String, ContentValues> columnValuesMap, String keyColumn, final String[] jsonKeyColumns) {
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int j = 0; j < jsonArray.length(); j++) {
				try {
					// Each element has its own try, so one malformed object does not stop the
					// rest.
					saveObjectWithMap(tableName, jsonArray.getJSONObject(j), columnValuesMap, keyColumn, jsonKeyColumns);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void saveObjectWithMap(String tableName, JSONObject jsonObject, HashMap<String, ContentValues> columnValuesMap, String keyColumn, final String[] jsonKeyColumns) {
		try {
			ContentValues cv = new ContentValues();
			if (columnValuesMap != null && columnValuesMap.containsKey(tableName)) {
				// key = column 
				// value = value
				for (Map.Entry<String, Object> columnValue : columnValuesMap.get(tableName).valueSet()) {
					// Presets are copied first, so JSON columns with the same name overwrite them.
					cv.put(columnValue.getKey().toString(), columnValue.getValue().toString());
				}
			}
			String[] defaultColumns = { "id", "eventid", "appid", "loggingpath" };			
			List<String> columns = new ArrayList<String>(Arrays.asList(ColumnMap.columns.get(tableName.replace("tmp_", "")))); // Doesn't need temporary tables values
			columns.addAll(Arrays.asList(defaultColumns));
			for (String column: columns) {							
				if (jsonObject.has(column) && !jsonObject.isNull(column)) {
					cv.put(column, jsonObject.getString(column));
				}
			}
			
			final String[] arrayValues;
			if(jsonKeyColumns != null && jsonKeyColumns.length > 0) {
				arrayValues = new String[jsonKeyColumns.length];
				for (int i = 0, l = jsonKeyColumns.length; i < l; i++) {
					// Values follow the order of jsonKeyColumns. A missing key throws, and that
					// object is then not saved at all.
					arrayValues[i] = jsonObject.getString(jsonKeyColumns[i]);
				}
			}
			else {
				arrayValues = null;
			}
			
			// Without a key column or key values the count is forced to 0, so the object is always
			// inserted, never updated.
			int numberOfRowsAffected = StringUtil.isNullOrBlank(keyColumn) || arrayValues == null || arrayValues.length <= 0 ? 0 : DatabaseHelper.updateWhereArgs(tableName, cv, keyColumn, arrayValues); 
			if (numberOfRowsAffected <= 0) {
				DatabaseHelper.insertRow(tableName, cv);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveArrayWithValues(String tableName, JSONArray jsonArray, HashMap<String, ContentValues> columnValuesMap) {		
		for (int j = 0; j < jsonArray.length(); j++) {
			try {
				// A malformed element is caught here and the loop moves on to the next one.
				saveObjectWithValues(tableName, jsonArray.getJSONObject(j), (HashMap<String, ContentValues>) columnValuesMap);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void saveNestedArray(String tableName, JSONArray jsonArray, ContentValues cv, String nestedArrayKey, String nestedArrayObjectKey) {
		for (int j = 0; j < jsonArray.length(); j++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(j);
				HashMap<String, ContentValues> columnValues = new HashMap<String, ContentValues>();
				if(!StringUtil.isNullOrBlank(nestedArrayKey) && !StringUtil.isNullOrBlank(nestedArrayObjectKey)) {
					if(cv == null)
						cv = new ContentValues();
					
					// The same cv, which is the caller's object when one is passed in, is changed
					// in place on every pass. Its nestedArrayKey is overwritten with this object's
					// value, or "" when the value is absent. For example, keys "sessionid" and
					// "id" store each object's id in the sessionid column.
					cv.put(nestedArrayKey, jsonObject.optString(nestedArrayObjectKey, ""));						
				}

				columnValues.put(tableName, cv);
				
				saveObjectWithValues(tableName, jsonObject, columnValues);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void saveObject(String tableName, final JSONObject jsonObject) {
		saveObjectWithValues(tableName, jsonObject, (HashMap<String, ContentValues>) null);
	}

	private static void saveObjectWithValues(String tableName, JSONObject jsonObject, HashMap<String, ContentValues> columnValuesMap) {		
		try {
			ContentValues cv = new ContentValues();
			if(columnValuesMap != null && columnValuesMap.containsKey(tableName)) {
				// key 		= column
				// value 	= value
				for (Map.Entry<String, Object> columnValue : columnValuesMap.get(tableName).valueSet()) {
					cv.put(columnValue.getKey().toString(), columnValue.getValue().toString());					
				}
			}
			
			String[] defaultColumns = { "id", "eventid", "appid", "loggingpath" };
			List<String> columns = new ArrayList<String>(Arrays.asList(ColumnMap.columns.get(tableName.replace("tmp_", "")))); // No need for tmp prefixes here
			columns.addAll(Arrays.asList(defaultColumns));
			for (String column: columns) {
				// The JSON autoincrement value becomes the id once the loop reaches
				// autoincrement_value. Because "id" is appended to the end of the column list, a
				// non-null JSON id checked later overwrites it.
				if (tableName.equalsIgnoreCase("personal_download") && column.equalsIgnoreCase("autoincrement_value") && jsonObject.has("autoincrement") && !jsonObject.isNull("autoincrement")) {
					cv.put("id", jsonObject.optString("autoincrement").trim());
				}
				else if (jsonObject.has(column) && !jsonObject.isNull(column)) {
					// Values are trimmed here, unlike in the other save paths.
					cv.put(column, jsonObject.optString(column).trim());
				}
			}
			// Update the row with this id, insert it when none exists
			int numberOfRowsAffected = DatabaseHelper.updateWhere(tableName, cv, idClause(cv.getAsString("id"))); 
			if (numberOfRowsAffected == 0) {
				DatabaseHelper.insertRow(tableName, cv);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String idClause(String id) {
		// sqlEscapeString wraps the value in quotes and doubles any single quotes, so "a'b" gives
		// id = 'a''b'. A null id becomes the text 'null', which normally matches no row, so the
		// object is inserted.
		return "id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id));
	}
}
