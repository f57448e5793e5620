/*
 * Downloads one event's registrant list together with its metadata, categories and seating data. A
 * custom ParseTask replaces the default auto-store. ParseTask makes the HTTP call and finds the
 * payload under data or results.data. It writes registrants first, clearing their old related
 * rows, and then saves every other array whose key maps to a known table. The newest
 * timestampupdated among downloaded registrants becomes the next sync point.
 */
package com.melvovio.app.utils.event;

import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimedSyncTask;
import com.melvovio.app.utils.database.ColumnMap;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrantDownloader extends TimedSyncTask {
	
	/**
	 * Request task that fetches and stores the payload itself, then hands the raw response text
	 * back to the caller.
	 */
	private class ParseTask extends RequestBuilder.RequestTask {
		@Override
		protected String performRequest() {
			String response = "";
			// POST goes through getWithAuthContext with encodeValues; every other method goes
			// through getWithContext.
			if (method == HttpMethod.POST) {
				response = ApiClient.getWithAuthContext(url, buildNameValuePairs(), context, encodeValues);
			} else {
				response = ApiClient.getWithContext(url, buildNameValuePairs(), context);
			}
			
			// A blank response is marked as answered. The JSONObject constructor then throws, and
			// the outer catch lets the response be returned unchanged.
			if (StringUtil.isNullOrBlank(response)) {
				responded = true;
			}
			
			
			JSONObject root;
			try {
				root = new JSONObject(response);
				final boolean isSuccess = isSuccessResponse(root);
				// A non-success reply is returned as it is, and nothing is stored.
				if(!isSuccess) {
					return response;
				}
				
				Object data = null;
				if (root.has("data")) {
					data = root.get("data");
				} else if (root.has("results")) {
					JSONObject resultsObject = root.getJSONObject("results");
					if (resultsObject.has("data")) {
						data = resultsObject.get("data");
					}
				}
				
				JSONObject object;
				// Only an object payload is stored; an array payload or a missing payload returns
				// the response untouched.
				if(data instanceof JSONArray) {
					return response;
				} else if (data instanceof JSONObject) {
					JSONObject jsonData = (JSONObject) data;
					object = jsonData;
				} else {
					return response;
				}
				
				if(object.has("registrants")) {
					final JSONArray array = object.getJSONArray("registrants");
					JsonSyncParser.saveArrayWithValues("registrant", array, tableValues);
					
					// Clears the old related rows of each delivered registrant, so the arrays
					// stored below replace them instead of adding to them. A bad entry is printed
					// and skipped.
					for (int ii = 0; ii < array.length(); ii++) {
						try {
							JSONObject registrantObj = array.getJSONObject(ii);
							if (registrantObj != null && registrantObj.has("id")) {
								String id = registrantObj.getString("id");
								//Delete related values
								DatabaseHelper.deleteRows("registrantcategory", "registrantid", id);
								DatabaseHelper.deleteRows("registrantmetavalue", "registrantid", id);
								DatabaseHelper.deleteRows("registranteseatingdata", "registrantid", id);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					// storedCounts records how many rows each table received.
					storedCounts.put("registrant", array.length());
				}
				
				for (final Iterator<?> ii = object.keys(); ii.hasNext();) {
					final String key = (String) ii.next();
					try {
						// Registrants were already stored above, so their key is skipped here.
						if(key != null && key.equals("registrants")) {
							continue;
						}
						
						final Object nwObj = object.get(key);
						if (nwObj instanceof JSONArray) {
							String tableName = key;
							// Tries the alias first. If the name is not in ColumnMap, it then
							// tries the singular form from StringUtil.singularize. When both miss,
							// the array is only logged.
							if (aliases.containsKey(tableName)) {
								tableName = aliases.get(tableName);
							}
							
							boolean isTable = ColumnMap.map.containsKey(tableName);
							if (!isTable) {
								String table = StringUtil.singularize(tableName);
								isTable = ColumnMap.map.containsKey(table);
								tableName = table;
							}
							
							if (isTable) {
								final JSONArray array = (JSONArray) nwObj;
								
								if (array != null) {
									// When a table spec exists, the array is mapped through that
									// spec's table name and columns.
									if (tableSpecs.get(tableName) == null) {
										JsonSyncParser.saveArrayWithValues(tableName, array, tableValues);
									} else {
										JsonSyncParser.saveArrayWithMap(tableName, array, tableValues, tableSpecs.get(tableName).getTableName(), tableSpecs.get(tableName).getColumns());
									}
									
									storedCounts.put(tableName, array.length());
									
									// With copyToTempTables set, each table listed in
									// ColumnMap.tempTableNames is also written to a copy with a
									// "tmp_" prefix, e.g. X also fills tmp_X.
									if(copyToTempTables) {
										final String tableNameTmp = "tmp_" + tableName;
										if (Arrays.asList(ColumnMap.tempTableNames).contains(tableName)) {
											if (tableSpecs.get(tableName) == null) {
												JsonSyncParser.saveArrayWithValues(tableNameTmp, array, tableValues);
											} else {
												JsonSyncParser.saveArrayWithMap(tableNameTmp, array, tableValues, tableSpecs.get(tableName).getTableName(), tableSpecs.get(tableName).getColumns());
											}
											storedCounts.put(tableNameTmp, array.length());
										}
									}
								}
								
								// No logger instance is available here; the call on a null reference is caught below.
								AppConfig.DebugLog.log("FRD_PARSE", "Automatically stored " + array.length() + " items in the '" + tableName + "' table");
							} else {
								AppConfig.DebugLog.log("FRD_PARSE", "Unable to parse " + tableName);
							}
						}
					} catch (final Exception ex) {
						// An error on one key is printed, and the loop moves on to the next key.
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Every path returns the raw response text.
			return response;
		}
	}
	
	private String eventId;

	public RegistrantDownloader(Context ctx, String eventId) {
		super(ctx, "registrant/downloadlist", "registrant", 500);
		this.eventId = eventId;

		addParam("eventid", eventId);
		addParam("lang", EmailSettings.resolveLanguage(ctx, eventId));
		// Asks for the three related tables that ParseTask clears and refills for each registrant.
		addParam("fields[0]", "registrantmetavalue");
		addParam("fields[1]", "registrantcategory");
		addParam("fields[2]", "registranteseatingdata");
		addAlias("registrants", "registrant");
		addContentValue("registrant", "from_downloader", "1");
		
		// Turns off the base class's automatic storing and installs ParseTask, which stores the
		// data instead.
		autoStore = false;
		task = new ParseTask();
	}

	@Override
	protected void performSync() {
		
	}

	@Override
	protected String getSyncTimestamp() {
		String query = "SELECT timestampupdated FROM registrant WHERE from_downloader = '1' AND eventid = %1$s ORDER BY timestampupdated DESC LIMIT 1";
		// String.valueOf runs before escaping, so the id is always sent as a quoted literal.
		query = String.format(query, DatabaseUtils.sqlEscapeString(String.valueOf(eventId)));
		List<DataRecord> records = DatabaseHelper.rawQueryAll(query);
		if(records.size() == 0)
			return "0";
		
		String time = records.get(0).getTextOrDefault("timestampupdated", "0");
		return time;
	}
	
	@Override
	protected void onSyncDone() {
		// Stores the registrant sync time in the offline registrant preferences.
		SecurePrefs.RegistrantsOffline.updateSyncTimestamp(context);
	}
}
