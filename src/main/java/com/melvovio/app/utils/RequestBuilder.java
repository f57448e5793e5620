/*
 * Builds one HTTP request through ApiClient, sends the JSON reply to a RequestCallback, and can
 * store arrays from the reply in local database tables. Callers chain the add, enable and set
 * methods to fill parameters, aliases, table specs and per-table content values. They then call
 * either execute, which runs the request in an AsyncTask background step and handles the reply in
 * onPostExecute, or runSync, which does both on the calling thread. performRequest makes the
 * network call and does any auto-store writes. handleResponse sorts the reply by its status
 * fields, picks one callback path and then calls onEnd.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.database.ColumnMap;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.DialogHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder
{

	protected Context context;
	protected HashMap<String, String> params;
	protected String url;
	/**
	 * Filled only by auto-store. It maps each stored table key, and the "tmp_"-prefixed key of
	 * each temp copy, to the length of the array saved there. getStoredCounts returns this same
	 * map, not a copy.
	 */
	protected HashMap<String, Integer> storedCounts;
	/**
	 * Set to true by performRequest only when the raw reply is null or blank; nothing in this
	 * class sets it back.
	 */
	public boolean responded;
	protected boolean autoStore = false, copyToTempTables = false, showErrorDialog = true, encodeValues = true;
	protected RequestCallback callback;
	/**
	 * Renames data keys from the reply before the table lookup in auto-store. An alias from "a" to
	 * "b" makes the array under "a" be saved as table "b".
	 */
	protected HashMap<String, String> aliases;
	/**
	 * Extra column values per table, passed whole to every JsonSyncParser save call during
	 * auto-store.
	 */
	protected HashMap<String, ContentValues> tableValues;
	/**
	 * Keyed by the resolved table key, after alias and singular lookup, not by the raw reply key.
	 * Having a spec sends the save through saveArrayWithMap with the spec's table name and
	 * columns.
	 */
	protected HashMap<String, TableSpec> tableSpecs;
	/**
	 * Created once in the constructor. An AsyncTask instance can be executed only once, so execute
	 * can be called once per builder.
	 */
	protected RequestTask task;
	protected HttpMethod method = HttpMethod.POST;
	private ProgressDialog progressDialog;

	public enum HttpMethod
	{
		POST, GET
	}

	public static final class TableSpec
	{

		private String tableName;
		private String[] columns;

		public TableSpec(String name, String[] columns)
		{
			this.tableName = name;
			this.columns = columns;
		}

		public String getTableName()
		{
			return tableName;
		}

		public String[] getColumns()
		{
			return columns;
		}

	}

	/**
	 * Every default handler only logs, so subclasses override just the events they need. onEnd
	 * runs after every handled reply.
	 */
	public static abstract class RequestCallback
	{

		protected void onJsonObjectReceived(JSONObject json) throws JSONException
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.receivedJsonObject() : " + getClass().getCanonicalName());
		}

		public void onStart()
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.start() : " + getClass().getCanonicalName());
		}

		public void onRequestError(String error)
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.error() : " + getClass().getCanonicalName() + " : " + error);
		}

		protected void onStringReceived(String received)
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.receivedString() : " + getClass().getCanonicalName());
		}

		public void onEnd()
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.end() : " + getClass().getCanonicalName());
		}

		protected void onJsonArrayReceived(JSONArray jsonArray)
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.receivedJsonArray() : " + getClass().getCanonicalName());
		}

		protected void onNoContentChange()
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.noContentChange() : " + getClass().getCanonicalName());
		}

		protected boolean onInternetNotAvailable(String error)
		{
			DebugLog.log("FRD_RequestCallback", "RequestCallback.onInternetNotAvailable() : " + getClass().getCanonicalName());
			return true;
		}

		public void onBuilderAttached(RequestBuilder requestBuilder)
		{
			// sub-classes can override this method to get a reference to the
			// builder
		}

	}

	public RequestBuilder(Context context, String url)
	{
		this(context, url, HttpMethod.POST);
	}

	public RequestBuilder(Context context, String url, HttpMethod method)
	{
		this.context = context;
		this.url = url;
		this.method = method;
		this.params = new HashMap<String, String>();
		this.storedCounts = new HashMap<String, Integer>();
		this.aliases = new HashMap<String, String>();
		this.tableValues = new HashMap<String, ContentValues>();
		this.tableSpecs = new HashMap<String, TableSpec>();
		this.task = new RequestTask();
	}

	public RequestBuilder addParam(String key, String value)
	{
		params.put(key, value);
		return this;
	}

	public RequestBuilder disableEncoding()
	{
		encodeValues = false;
		return this;
	}

	/**
	 * Parameters are held in a map, so a later pair with the same name overwrites an earlier one.
	 */
	public RequestBuilder addParams(List<BasicNameValuePair> nameValuePairs)
	{
		for (BasicNameValuePair nameValuePair : nameValuePairs)
			params.put(nameValuePair.getName(), nameValuePair.getValue());
		return this;
	}

	/**
	 * Merges into the table's existing ContentValues, so several calls for one table build up
	 * columns and a repeated column keeps the last value. A null entry stored for the table is
	 * replaced with a new set.
	 */
	public RequestBuilder addContentValue(String tableName, String columnName, String shortValue)
	{
		ContentValues values;
		if (tableValues.containsKey(tableName))
		{
			values = tableValues.get(tableName);
			if (values == null)
			{
				values = new ContentValues();
			}
		}
		else
		{
			values = new ContentValues();
		}
		values.put(columnName, shortValue);
		tableValues.put(tableName, values);
		return this;
	}

	public RequestBuilder addTableSpec(String dataName, String tableName, String[] columns)
	{
		tableSpecs.put(dataName, new TableSpec(tableName, columns));
		return this;
	}

	public RequestBuilder enableAutoStore()
	{
		autoStore = true;
		return this;
	}

	/**
	 * onBuilderAttached runs at once, before any request starts, so the callback can keep the
	 * builder for later use.
	 */
	public RequestBuilder setCallback(RequestCallback callback)
	{
		this.callback = callback;
		if (callback != null)
		{
			callback.onBuilderAttached(this);
		}
		return this;
	}

	public RequestBuilder disableErrorDialog()
	{
		showErrorDialog = false;
		return this;
	}

	public Map<String, Integer> getStoredCounts()
	{
		return storedCounts;
	}

	public RequestBuilder addAlias(String from, String to)
	{
		aliases.put(from, to);
		return this;
	}

	public RequestBuilder enableTempTables()
	{
		copyToTempTables = true;
		return this;
	}

	/**
	 * Skips entries whose key or value is null. The order follows HashMap iteration, not the order
	 * of the addParam calls.
	 */
	public List<NameValuePair> buildNameValuePairs()
	{

		List<NameValuePair> result = new ArrayList<NameValuePair>();

		for (Map.Entry<String, String> param : params.entrySet())
		{
			if (param != null)
			{
				Object key = param.getKey();
				Object value = param.getValue();
				if (key != null && value != null)
				{
					result.add(new BasicNameValuePair(key.toString(), value.toString()));
				}
			}
		}

		return result;

	}

	/**
	 * Sets the progress dialog that will be displayed when the request is performed.
	 * Must be called Before executing or running the request.
	 */
	public RequestBuilder setProgressDialog(ProgressDialog progressDialog)
	{
		this.progressDialog = progressDialog;

		return this;
	}

	/**
	 * onPreExecute is not called here, so the progress dialog is not shown and onStart is not
	 * called. handleResponse still dismisses a dialog that is already showing and still calls
	 * onEnd.
	 */
	public void runSync()
	{
		// Runs the request and handles the response on the calling thread
		String jsonString = task.performRequest();
		task.handleResponse(jsonString);
	}

	/**
	 * performRequest, including any database writes, runs on the background thread. handleResponse
	 * runs on the main thread through onPostExecute, after onPreExecute has shown the dialog and
	 * called onStart.
	 */
	public void execute()
	{
		// We're running an async task
		task.execute();
	}

	public class RequestTask extends AsyncTask<Void, String, String>
	{

		protected String url;

		public RequestTask()
		{
			this(RequestBuilder.this.url);
		}

		public RequestTask(String url)
		{
			this.url = url;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return performRequest();
		}

		/**
		 * Dismisses the dialog first, then handles one of three reply kinds: blank, the offline
		 * marker from performRequest, or JSON. Error paths show an error only when a callback is
		 * set.
		 */
		protected void handleResponse(String jsonString)
		{

			if (progressDialog != null && progressDialog.isShowing())
			{
				try
				{
					progressDialog.dismiss();
				}
				catch (Exception e)
				{
					DebugLog.log("RequestBuilder", "Error while performing dismiss on progress dialog : " + e.getLocalizedMessage());
				}
			}

			if (StringUtil.isNullOrBlank(jsonString))
			{
				if (RequestBuilder.this.callback != null)
				{
					showError(LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"));
				}
				// else do nothing
			}
			else if ("RESPONSE_INTERNET_NOT_AVAILABLE".equals(jsonString))
			{
				if (RequestBuilder.this.callback == null)
				{
					DebugLog.log("RequestBuilder", "Internet not available");
				}
				else
				{
					String message = LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection");
					// The callback returns false to suppress the standard dialog and onRequestError call.
					if (RequestBuilder.this.callback.onInternetNotAvailable(message))
					{
						showError(message);
					}
				}
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(jsonString);
					boolean success = true;
					boolean contentIsOld = false;
					// The first field present decides success. For example {"status":"500"} fails
					// even if "results" exists, {"httpstatus":"304"} succeeds and marks the
					// content as old, and a reply with none of the three fields fails.
					if (json.has("status"))
					{
						success = json.getString("status").equals("200");
					}
					else if (json.has("httpstatus"))
					{
						
						success = json.getString("httpstatus").equals("200") || json.getString("httpstatus").equals("304");
						contentIsOld = json.getString("httpstatus").equals("304");
					}
					else if (json.has("results"))
					{
						success = true;
					}
					else
					{
						success = false;
					}
					if (success)
					{
						// We're dealing with a successful response here.

						Object resultObject = null;
						// A top-level "data" wins over "results". "results" must be an object and
						// its "data" must be an array; otherwise the getter throws and the catch
						// below shows the general error.
						if (json.has("data"))
						{
							resultObject = json.get("data");
						}
						else if (json.has("results"))
						{
							JSONObject resultsJson = json.getJSONObject("results");
							if (resultsJson.has("data"))
							{
								resultObject = resultsJson.getJSONArray("data");
							}
						}

						// A 304 reply goes to onNoContentChange even when it carries data, so the
						// data is not delivered.
						if (contentIsOld)
						{
							if (RequestBuilder.this.callback != null)
							{
								RequestBuilder.this.callback.onNoContentChange();
							}
						}
						else if (resultObject instanceof JSONObject)
						{
							JSONObject resultJSON = (JSONObject) resultObject;
							if (RequestBuilder.this.callback != null)
							{
								RequestBuilder.this.callback.onJsonObjectReceived(resultJSON);
							}
						}
						else if (resultObject instanceof JSONArray)
						{
							if (RequestBuilder.this.callback != null)
							{
								RequestBuilder.this.callback.onJsonArrayReceived((JSONArray) resultObject);
							}
						}
						else
						{
							// When the success reply has neither "data" nor "results.data",
							// resultObject stays null and the callback receives "null".
							if (RequestBuilder.this.callback != null)
							{
								RequestBuilder.this.callback.onStringReceived(String.valueOf(resultObject));
							}
							// else do nothing
						}
					}
					else
					{

						// Even on failure, settings found under data.checklogin are saved before
						// the error is reported.
						if (json.has("data"))
						{
							Object data = json.get("data");
							if (data instanceof JSONObject)
							{
								JSONObject jObject = (JSONObject) data;
								if (jObject.has("checklogin"))
								{
									JSONObject checkLoginJSON = jObject.getJSONObject("checklogin");
									if (checkLoginJSON.has("settings"))
									{
										DebugLog.log("FRD_USERMODULE", "Saved settings after incorrect login");
										JsonSyncParser.saveObject("usermodulesettings", checkLoginJSON.getJSONObject("settings"));
									}
								}
							}
						}

						// The server reported an error
						if (RequestBuilder.this.callback != null)
						{
							// If the failed reply has no "error" field, getString throws. The
							// catch then shows the general "something wrong" message instead.
							showError(json.getString("error"));
						}
						// else do nothing
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (RequestBuilder.this.callback != null)
					{
						showError(LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"));
					}
				}
			}

			// Reached after every branch, including errors, so onEnd always follows the other
			// callback events.
			if (RequestBuilder.this.callback != null)
			{
				RequestBuilder.this.callback.onEnd();
			}
		}

		/**
		 * Uses the same status rules as handleResponse, without the 304 flag. It returns false for
		 * null input, for a reply with none of the fields, or when reading a field throws.
		 */
		protected boolean isSuccessResponse(JSONObject jObject)
		{

			if (jObject == null)
			{
				return false;
			}

			try
			{
				if (jObject.has("status"))
				{
					return jObject.getString("status").equals("200");
				}
				else if (jObject.has("httpstatus"))
				{
					return (jObject.getString("httpstatus").equals("200") || jObject.getString("httpstatus").equals("304"));
				}
				else if (jObject.has("results"))
				{
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return false;

		}

		/**
		 * Returns the raw reply text, or the offline marker without any network call. When
		 * auto-store is on, it writes matching arrays to the database before the reply is handled.
		 */
		protected String performRequest()
		{

			if (!DeviceUtils.isNetworkConnected())
			{
				return "RESPONSE_INTERNET_NOT_AVAILABLE";
			}

			String jsonString;

			if (RequestBuilder.this.method == HttpMethod.POST)
			{
				// Only POST passes encodeValues, so disableEncoding has no effect on GET requests.
				jsonString = ApiClient.getWithAuthContext(this.url, buildNameValuePairs(), RequestBuilder.this.context, encodeValues);
			}
			else
			{
				jsonString = ApiClient.getWithContext(this.url, buildNameValuePairs(), RequestBuilder.this.context);
			}

			if (StringUtil.isNullOrBlank(jsonString))
			{
				responded = true;
			}

			// Any parse or store failure here is only printed. The reply string is still returned
			// and handled as usual.
			if (autoStore)
			{

				try
				{
					JSONObject json = new JSONObject(jsonString);
					if (isSuccessResponse(json))
					{

						Object resultObject = null;
						if (json.has("data"))
						{
							resultObject = json.get("data");
						}
						else if (json.has("results"))
						{
							JSONObject resultsJson = json.getJSONObject("results");
							if (resultsJson.has("data"))
							{
								resultObject = resultsJson.getJSONArray("data");
							}
						}

						if (resultObject instanceof JSONObject)
						{

							// We're dealing with a multiple data parse here

							JSONObject multiObject = (JSONObject) resultObject;

							// Each key of the data object is tried on its own. The catch inside
							// the loop lets an error on one key leave the remaining keys to be
							// stored.
							Iterator<String> iKey = multiObject.keys();

							while (iKey.hasNext())
							{

								String key = iKey.next();

								DebugLog.log("FRD_PARSE", "Parsing " + key);

								try
								{

									boolean ret;

									Object foo = multiObject.get(key);

									// Only array values are stored; keys holding objects or plain
									// values are skipped without a log entry.
									if (foo instanceof JSONArray)
									{

										JSONArray arr = (JSONArray) foo;

										// Order of resolution: alias first, then an exact
										// known-table match, then the result of
										// StringUtil.singularize. The resolved key is also the key
										// used for tableSpecs and storedCounts.
										if (aliases.containsKey(key))
										{
											key = aliases.get(key);
										}

										ret = ColumnMap.knownTables.containsKey(key);

										if (!ret)
										{
											key = StringUtil.singularize(key);
											ret = ColumnMap.knownTables.containsKey(key);
										}
										if (ret)
										{

											// Each key gets its own transaction. If a save throws,
											// setTransactionSuccessful is skipped, the finally
											// block ends the transaction, and that key's writes
											// are not committed.
											DatabaseHelper.beginTransaction();

											try
											{

												if (arr != null)
												{
													if (tableSpecs.get(key) == null)
													{
														JsonSyncParser.saveArrayWithValues(key, arr, tableValues);
													}
													else
													{
														JsonSyncParser.saveArrayWithMap(key, arr, tableValues, tableSpecs.get(key).getTableName(), tableSpecs.get(key).getColumns());
													}
													storedCounts.put(key, arr.length());

													// Copies go to a "tmp_" table only when
													// enableTempTables was called and the resolved key
													// is listed in ColumnMap.copyTables.
													if (copyToTempTables)
													{
														String tempKey = "tmp_" + key;
														ret = Arrays.asList(ColumnMap.copyTables).contains(key);

														if (ret)
														{
															if (tableSpecs.get(key) == null)
															{
																JsonSyncParser.saveArrayWithValues(tempKey, arr, tableValues);
															}
															else
															{
																JsonSyncParser.saveArrayWithMap(tempKey, arr, tableValues, tableSpecs.get(key).getTableName(), tableSpecs.get(key).getColumns());
															}
															storedCounts.put(tempKey, arr.length());
														}
													}
												}

												DatabaseHelper.setTransactionSuccessful();

												DebugLog.log("FRD_PARSE", "Automatically stored " + arr.length() + " items in the '" + key + "' table");

											}
											finally
											{
												DatabaseHelper.endTransaction();
											}
										}
										else
										{
											DebugLog.log("FRD_PARSE", "Unable to parse " + key);
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

							}

						}
						else if (resultObject instanceof JSONArray)
						{

							// A single data array is not stored automatically

						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return jsonString;
		}

		/**
		 * Runs on the main thread before doInBackground. Exceptions from showing the dialog are
		 * only logged, so onStart is still called.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (progressDialog != null && !progressDialog.isShowing())
			{
				try
				{
					progressDialog.show();
				}
				catch (Exception e)
				{
					DebugLog.log("RequestBuilder", "Error while performing show on progress dialog : " + e.getLocalizedMessage());
				}
			}

			if (RequestBuilder.this.callback != null)
			{
				RequestBuilder.this.callback.onStart();
			}

		}

		/**
		 * The result is the string from performRequest, so the offline marker and blank replies
		 * reach handleResponse unchanged.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			handleResponse(result);
		}

	}

	/**
	 * The dialog is optional and any failure while showing it is only logged; the callback's
	 * onRequestError is still called.
	 */
	protected void showError(String error)
	{

		// Only the dialog depends on this flag, so disableErrorDialog still leaves the callback's
		// onRequestError being called.
		if (showErrorDialog)
		{
			try
			{
				DialogHelper.showDialog(context, false, "", error);
			}
			catch (Exception e)
			{
				DebugLog.log("RequestBuilder", "Error while showing the error dialog : " + e.getLocalizedMessage());
			}
		}

		if (callback != null)
		{
			callback.onRequestError(error);
		}

	}

}
