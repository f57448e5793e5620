/*
 * Turns dates into display text for the current event, builds elapsed-time labels and does small
 * date arithmetic. Display patterns come from the event row's datetimeformat column, or from the
 * app row's when the event has none, and are rewritten from their stored tokens into
 * SimpleDateFormat syntax. The resulting formatters are cached in a static map keyed by event id,
 * a kind tag and the language from EmailSettings, so later calls skip the database. Most
 * parse-and-reformat helpers read input in the default locale and return an empty string on
 * failure, while elapsed-time labels append short unit strings from LocalizationUtil.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

	/**
	 * Shared by formatDateTime, formatDateWithPattern and formatTimeWithPattern under keys such as
	 * eventId + "todate" + lang; entries are added but never removed in this class, so a changed
	 * datetimeformat is not picked up for a key already cached.
	 */
	private static HashMap<String, SimpleDateFormat> formatCache = new HashMap<String, SimpleDateFormat>();

	@Deprecated
	public static String formatDefaultString(final Context context, String dateTimeString) {
		return reformatDate(context, dateTimeString, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Timestamps from today show only the time, and others show the full date and time, both from
	 * the event's configured pattern.
	 */
	public static String formatSmartDate(Context context, long timestamp) {
		if (android.text.format.DateUtils.isToday(timestamp)) {
			return formatTime(context, new Date(timestamp));
		}
		return formatDateTime(context, new Date(timestamp));
	}

	@Deprecated
	public static String formatTime(Context context, Date date) {
		String eventId = EventManager.getInstance().getEventId();
		return formatTimeWithPattern(context, date, EmailSettings.resolveLanguage(context, eventId));
	}
	
	public static String formatDateInLocale(Context context, Date date) {
		
		String eventId = EventManager.getInstance().getEventId();
		String loc = EmailSettings.resolveLanguage(context, eventId);
		
		DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);

		// fall back to the app-wide format when the event has none
		if (!event.hasValue("datetimeformat")) {
			event = DatabaseHelper.getFirstRow("app", "id",
					AppConfig.appId);
		}
		String returnValue = "";
		DataRecord r = event;
		SimpleDateFormat to;
		// YY becomes yyyy and i becomes m. MMM is parked as tempformat so that MM can become MMM
		// without MMM turning into MMMM, and FF becomes MMMM. The last step turns a month-first
		// result into ISO order: MM-dd-YY becomes MM-dd-yyyy, then MMM-dd-yyyy, then yyyy-MM-dd.
		String f = r.getTextOrDefault("datetimeformat", "yyyy-MM-dd HH:mm:ss").replace("YY", "yyyy")
				.replace("i", "m").replace("MMM", "tempformat").replace("MM", "MMM").replace("FF", "MMMM")
				.replace("tempformat", "MMM").replace("MMM-dd-yyyy", "yyyy-MM-dd");

		// A language such as de_AT or de-AT gives language de with country AT, one without a
		// separator gives a language-only locale, and any third part is ignored.
		Locale laf = loc.contains("_")? new Locale(loc.split("_")[0], loc.split("_")[1])
						: loc.contains("-")? new Locale(loc.split("-")[0], loc.split("-")[1]):new Locale(loc);

		to = new SimpleDateFormat(f, laf);
		returnValue = to.format(date);

		return returnValue;

	}

	@Deprecated
	public static String formatDateTime(Context context, Date date) {
		String eventId = EventManager.getInstance().getEventId();
		String lang = EmailSettings.resolveLanguage(context, eventId);
		// Uses the same token chain as formatDateInLocale without the ISO reordering, and caches
		// the whole translated pattern under the todatetime tag.
		if (!formatCache.containsKey(eventId + "todatetime" + lang)) {

			DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);

			if (!event.hasValue("datetimeformat")) {
				event = DatabaseHelper.getFirstRow("app", "id",
						AppConfig.appId);
			}
			DataRecord r = event;
			SimpleDateFormat to;
			String f = r.getTextOrDefault("datetimeformat", "yyyy-MM-dd HH:mm:ss").replace("YY", "yyyy")
					.replace("i", "m").replace("MMM", "tempformat").replace("MM", "MMM").replace("FF", "MMMM")
					.replace("tempformat", "MMM");

			Locale laf = lang.contains("_")? new Locale(lang.split("_")[0], lang.split("_")[1])
		
							: lang.contains("-")? new Locale(lang.split("-")[0], lang.split("-")[1])
									:new Locale(lang);
			
			to = new SimpleDateFormat(f, laf);
			formatCache.put(eventId + "todatetime" + lang, to);
		}
		return formatCache.get(eventId + "todatetime" + lang).format(date);
	}

	public static String formatMediumDate(Context context,Date date){
		// Uses a fixed pattern in the default locale, independent of the event's settings.
		SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
		return  df.format(date);
		
	}
	@Deprecated
	public static String reformatDate(Context context, String clientDate, String parsePattern) {

		// Without a context the input comes back unchanged rather than empty.
		if (context == null)
			return clientDate;

		try {
			Date date = new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(clientDate);
			// Only the date survives, because formatDate keeps just the part of the configured
			// pattern before its first space.
			String formattedString = TimeFormatter.formatDate(context, date);
			return formattedString;
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}
	}
	@Deprecated
	public static String formatTimeString(Context context, String clientTime,
			String parsePattern) {
		try {
			Date date = new SimpleDateFormat(parsePattern, Locale.getDefault()).parse(clientTime);
			return formatTime(context, date);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	@Deprecated
	public static String formatDate(Context context, Date date) {
		String eventId = EventManager.getInstance().getEventId();
		return formatDateWithPattern(context, date, EmailSettings.resolveLanguage(context, eventId));
	}
@Deprecated
	public static String formatDateWithPattern(Context context, Date date, String lang) {
		SimpleDateFormat f = null;
		String eventId = EventManager.getInstance().getEventId();
		if (!formatCache.containsKey(eventId + "todate" + lang)) {

			DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);

			if (!event.hasValue("datetimeformat")) {
				event = DatabaseHelper.getFirstRow("app", "id",
						AppConfig.appId);
			}
			
			DataRecord r = event;
			// Unlike the other chains this one also maps mm to MM after the MM step, so dd/mm/YY
			// H:i becomes dd/mm/yyyy H:m, then dd/MM/yyyy H:m, and the split leaves dd/MM/yyyy.
			String f1 = r.getTextOrDefault("datetimeformat", "yyyy-MM-dd HH:mm:ss");
			// keep only the date part of the configured pattern
			f1 = f1
					.replace("YY", "yyyy")
					.replace("i", "m")
					.replace("MMM", "tempformat")
					.replace("MM", "MMM")
					.replace("mm", "MM")
					.replace("FF", "MMMM")
					.replace("tempformat", "MMM")
					.split(" ")[0];
			
			Locale laf = lang.contains("_")? new Locale(lang.split("_")[0], lang.split("_")[1])
					
					: lang.contains("-")? new Locale(lang.split("-")[0], lang.split("-")[1])
							:new Locale(lang);
			
			f = new SimpleDateFormat(f1,laf);
			formatCache.put(eventId + "todate" + lang, f);
			
		}
		f = formatCache.get(eventId + "todate" + lang);
		if(f == null){
			return date.toString();
		} else {
			return f.format(date);
		}
	}
@Deprecated
	public static String formatTimeWithPattern(Context context, Date date, String lang) {
		SimpleDateFormat f;
		String eventId = EventManager.getInstance().getEventId();
		if (!formatCache.containsKey(eventId + "totime" + lang)) {

			DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);

			if (!event.hasValue("datetimeformat")) {
				event = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
			}
			DataRecord r = event;
			// There is no default pattern here: when neither row has datetimeformat,
			// date.toString() is returned and nothing is cached, so the lookup repeats on every
			// call.
			if(!r.hasValue("datetimeformat")) return date.toString();
			// Only YY and i are translated, so month tokens stay as stored. With dd.MM.YY HH:i a
			// the parts are dd.MM.yyyy, HH:m and a, giving HH:m a, and a pattern with no space
			// leaves the time pattern empty.
			String[] f1 = r.getText("datetimeformat").replace("YY", "yyyy")
					.replace("i", "m").split(" ");
			int l = f1.length;

			// everything after the first space-separated part is the time pattern
			String format = "";
			for (int i = 1; i < l; i++) {
				if(format.length() > 0) format += " ";
				format += f1[i];
			}

			Locale laf = lang.contains("_")? new Locale(lang.split("_")[0], lang.split("_")[1])

			: lang.contains("-")? new Locale(lang.split("-")[0], lang.split("-")[1])
		
					:new Locale(lang);
			
			f = new SimpleDateFormat(format, laf);
			formatCache.put(eventId + "totime" + lang, f);
			
		}
		f = formatCache.get(eventId + "totime" + lang);
		if(f == null){
			return date.toString();
		} else {
			return f.format(date);
		}
	}

	public static String formatWithPattern(Context context, Date date, String format) {

		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

		return sdf.format(date);
	}
	@Deprecated
	public static String reformatDateWithPattern(Context context, String clientDate, String parseFormat, String displayFormat) {
		try {

			Date date = new SimpleDateFormat(parseFormat, Locale.getDefault()).parse(clientDate);
			return formatTimeWithPattern(context, date, displayFormat);
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}
	}
	
	@Deprecated
	public static String formatDateString(Context context, String clientDate) {
		// Parses a full date-time but returns only its time part, through formatTimeString and
		// formatTime.
		return formatTimeString(context, clientDate,
				"yyyy-MM-dd HH:mm:ss");
	}
	@Deprecated
	public static String formatDateStringPattern(Context context, String dateTimeString, String fallbackParsePattern) {
		try {
			Date date = new SimpleDateFormat(fallbackParsePattern, Locale.getDefault()).parse(dateTimeString);
			return formatDateTime(context, date);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String formatTimeAgo(long pastTimeInMillis) {
		long nowInMillis = System.currentTimeMillis();
		long timePassedInMillis = nowInMillis - pastTimeInMillis;
		// A timestamp at or after now is treated as 1 ms old, so it reads as 0 seconds.
		if (timePassedInMillis <= 0)
			timePassedInMillis = 1;
		if(timePassedInMillis < DateUtils.MINUTE_IN_MILLIS) {
			// The long division already truncates, so 45999 ms gives 45 before the label is
			// appended.
			return Math.round(timePassedInMillis / DateUtils.SECOND_IN_MILLIS) + LocalizationUtil.getStringFromDb("general_label_seconds_short"); 
		} else {
			String timeAgo = (String) DateUtils.getRelativeTimeSpanString(pastTimeInMillis, nowInMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
			// Only these exact English unit words in the platform string are swapped for localized
			// short labels, and text without them passes through unchanged.
			timeAgo = timeAgo.replace(" days", LocalizationUtil.getStringFromDb("general_label_days_short")).replace(" min.", LocalizationUtil.getStringFromDb("general_label_minutes_short")).replace(" hours", LocalizationUtil.getStringFromDb("general_label_hours_short"));
			return timeAgo;
		}
	}
	
	public static String formatElapsedSince(long olderTimeInMs, Context context) {
		return formatRelativeDate(context, new Date(olderTimeInMs));
	}
	
	public static int minutesBetween(Date dateStart, Date dateStop) {
		
		int minutes = 0;
		long diff = dateStop.getTime() - dateStart.getTime();
		// Truncates toward zero and is negative when dateStop precedes dateStart, so 90 s gives 1.
		minutes = (int) (diff / (60 * 1000));  
		
		return minutes;
	}
	
	public static String parseToPattern(Context context, String dateTime, String currentFormat, String newFormat) {
		
		// If parsing fails, an empty string is returned.
		Date date = null;
		try {
			
			SimpleDateFormat sdf = new SimpleDateFormat(currentFormat, Locale.getDefault());
			date = sdf.parse(dateTime);
		
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		
		// Parsing uses the default locale, and because only ParseException is caught, other
		// failures propagate.
		return formatWithPattern(context, date, newFormat);
	}
	
	public static int secondsBetween(Date dateStart, Date dateStop) {
		
		int seconds = 0;
		long diff = dateStop.getTime() - dateStart.getTime();
		seconds = (int) (diff / (1000));  
		
		return seconds;
	}
	
	public static String formatTimeAgoShort(long pastTimeInMillis, Context context) {
		long nowInMillis = System.currentTimeMillis();
		long timePassedInMillis = nowInMillis - pastTimeInMillis;
		if (timePassedInMillis <= 0)
			timePassedInMillis = 1;
		if(timePassedInMillis < DateUtils.MINUTE_IN_MILLIS) {
			// Follows formatTimeAgo's clamping and seconds rule, but uses the seconds-ago label
			// and leaves the platform's relative string as it is.
			return Math.round(timePassedInMillis / DateUtils.SECOND_IN_MILLIS) + LocalizationUtil.getStringFromDb("general_label_seconds_ago"); 
		} else {
			String timeAgo = (String) DateUtils.getRelativeTimeSpanString(pastTimeInMillis, nowInMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
			return timeAgo;
		}
	}
	
	public static String formatRelativeDate(Context context, Date messageCreated) {
		long messageDate = messageCreated.getTime();
		
		Date messageCreatedDate = new Date(messageDate);
		StringBuffer stringBuffer = new StringBuffer();
	
		Calendar messageCal = Calendar.getInstance();
		messageCal.setTime(messageCreatedDate);
		Calendar currentCal = Calendar.getInstance();
		
		// All three counts are truncated elapsed spans, not calendar differences, so a message
		// from late yesterday that is under 24 h old counts as day 0.
		int daysBetween = daysBetween(messageCal.getTime(), currentCal.getTime());
		int weeks = daysBetween / 7;
		int minBetween = minutesBetween(messageCal.getTime(), currentCal.getTime());
		int hoursBetween = minBetween / 60;
		
		// IS A TODAY MESSAGE
		if (daysBetween == 0) {
			// Within a day, 61 minutes gives 1 h, exactly 60 minutes gives 60 min, and up to 60
			// seconds gives seconds; a time up to a day in the future yields a negative seconds
			// count.
			int secondesBetween = secondsBetween(messageCal.getTime(), currentCal.getTime());
			// Hours
			if (minBetween > 60) {
				// only show hours max is 24 hours
				if (hoursBetween >= 1 && hoursBetween <= 24) {
					stringBuffer.append(String.format("%s %s", hoursBetween, LocalizationUtil.getStringFromDb("general_label_hours_short")));
				}
				// Secondes
			} else {
				if (secondesBetween <= 60) {
					stringBuffer.append(String.format("%s %s", secondesBetween, LocalizationUtil.getStringFromDb("general_label_seconds_short")));
					// Minutes
				} else if (secondesBetween >= 60 && minBetween <= 60) {
					stringBuffer.append(String.format("%s %s", minBetween, LocalizationUtil.getStringFromDb("general_label_minutes_short")));
				}
			}
			
		} else {
			
			// only show days max it is within 1 week
			if (hoursBetween > 24 && daysBetween < 7) {

				// Between 24 and 25 hours hoursBetween is 24, not above it, so such a message gets
				// the long date; from 25 hours up to just under 7 days a day count is shown.
				stringBuffer.append(String.format("%s %s", daysBetween, LocalizationUtil.getStringFromDb("general_label_days_short")));
				
			} else {
				
				String lang = EmailSettings.resolveLanguage(context, EventManager.getInstance().getEventId());
				Locale laf = lang.contains("_")? new Locale(lang.split("_")[0], lang.split("_")[1])
						
						: lang.contains("-")? new Locale(lang.split("-")[0], lang.split("-")[1])
								:new Locale(lang);
				
				// Uses the locale's long date style, upper-cased, and returns it directly instead
				// of through the buffer.
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, laf);
				
				String formated = dateFormat.format(messageCreated).toUpperCase();
				return formated;
			}
		}
		return stringBuffer.toString();
	}
	
	public static int daysBetween(Date d1, Date d2) {
		// Counts whole 24-hour periods, truncated toward zero, so 47 hours gives 1.
		return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
	}
	
	@Deprecated
	public static String formatDaysAgo(Context c, long timeStamp) {
		return formatElapsedDuration(timeStamp);
	}
	
	public static String formatElapsedDuration(long timeStamp) {
		
		
		// calculate duration
		long createdAt = timeStamp;
		long dfDuration = System.currentTimeMillis() - createdAt;
		long duration = 0;
		// Spans under one second and times in the future are flattened to 0, which ends in the
		// 0-seconds label.
		if (0 != dfDuration) {
			if (1000 <= dfDuration) {
				duration = dfDuration;
			}
		}
		
		// 86400000 ms == 1 day
		long days = TimeUnit.MILLISECONDS.toDays(duration);
		if (0 < days) {
			return days + LocalizationUtil.getStringFromDb("general_label_days_short");
		}
		// 3600000 ms == 1 hour
		long hours = TimeUnit.MILLISECONDS.toHours(duration);
		if (0 < hours) {
			return hours + LocalizationUtil.getStringFromDb("general_label_hours_short");
		}
		// 60000 ms = 1 min
		long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
		if (0 < minutes) {
			return minutes + LocalizationUtil.getStringFromDb("general_label_minutes_short");
		}
		// 1000 ms == 1 sec
		long secondes = TimeUnit.MILLISECONDS.toSeconds(duration);
		if (0 < secondes) {
			return secondes + LocalizationUtil.getStringFromDb("general_label_seconds_short");
		} else {
			// LESS THEN 1 SEC
			return "0" + LocalizationUtil.getStringFromDb("general_label_seconds_short");
		}
	}
	
	public static String currentUnixTime() {

		String timestamp = String.valueOf((int) (System.currentTimeMillis() / 1000));
		return timestamp;
	}
	
	public static String convertToTimezone(String eventId,String dbDate){
		String timezone;
		
		DataRecord timeZoneRecord = DatabaseHelper.getFirstRow("events", "id",eventId);
		
		// A missing timezone value falls back to UTC, which makes the conversion a plain reformat.
		timezone = timeZoneRecord.getTextOrDefault("timezone","UTC");
		
		// The string is read in the event's time zone and written in UTC, the zone of the stored
		// timestamps. On a parse failure the input is returned unchanged.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		dateFormatter.setTimeZone(TimeZone.getTimeZone(timezone));
		
		try {
			Date value = dateFormatter.parse(dbDate);
			Date date = value;
			dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			dbDate = dateFormatter.format(date);
			AppConfig.DebugLog.log("FRD_TIME","UTC: "+dbDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dbDate;
	}
	public static boolean isTwentyFourHour(String dbDate) {
		DataRecord r = DatabaseHelper.getFirstRow("events", "id", EventManager
				.getInstance().getEventId());
		// dbDate is not used: the result depends only on whether the current event's pattern ends
		// with the AM/PM marker, and the app-level format is not consulted.
		if (r.getTextOrDefault("datetimeformat", "").endsWith(" a"))
			return false;
		else
			return true;

	}
}
