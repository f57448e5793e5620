/*
 * Converts and formats dates in UTC. It also checks whether an event's time zone, read from its
 * stored events row, currently has the same GMT offset as the device. Only when the offsets differ
 * does getTimeZoneLabel return the event zone's name key.
 */
package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.ZoneId;

@SuppressWarnings("all")
public class DateUtils2 {
	
	public static String parseDateToUtc(String date, String inputFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(inputFormat, Locale.getDefault());
		// The formatter has no zone set yet, so the text is parsed in the device's default zone.
		// It is then formatted with the same pattern in UTC. A parse failure yields "".
		try {
			// parse to date
			Date d = formatter.parse(date);
			
			// change timezone to UTC
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formatter.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static boolean isSameTimeZone(String eventId) {
		ZoneId eventTimeZone  = getEventTimeZone(eventId);
		ZoneId deviceTimeZone = getDeviceTimeZone();
		if (eventTimeZone == null || deviceTimeZone == null) return false;
		
		// Only the current offsets are compared, not the zone ids. Two different zones that share
		// an offset right now count as the same.
		return getGmtOffsetLabel(eventTimeZone).equals(getGmtOffsetLabel(deviceTimeZone));
	}
	
	public static String getTimeZoneLabel(String eventId) {
		String zoneName = "";
		if (StringUtil.isNullOrBlank(eventId)) return zoneName;
		if (!isSameTimeZone(eventId)) return getTimeZoneDisplayName(eventId);
		return zoneName;
	}
	
	public static ZoneId getEventTimeZone(String eventId) {
		// The stored timezone id is read with "UTC" passed as the default. ZoneId.of throws for an
		// id it does not recognise.
		return ZoneId.of(DatabaseHelper.getFirstRow("events", "id", eventId).getTextOrDefault("timezone", "UTC"));
	}
	
	public static String formatUtc(Date date, String formatter) {
		SimpleDateFormat format = new SimpleDateFormat(formatter, Locale.getDefault());
		
		TimeZone tz = TimeZone.getTimeZone("UTC");
		format.setTimeZone(tz);
		
		return format.format(date);
	}
	
	
	
	public static String getGmtOffsetLabel(ZoneId timeZone) {
		// A zone at +2 hours gives "GMT+02:00". A zero offset prints as "Z", giving "GMTZ".
		return "GMT" + ZonedDateTime.now(timeZone).getOffset();
	}
	
	public static ZoneId getDeviceTimeZone() {
		return ZoneId.systemDefault();
	}
	
	public static String getTimeZoneDisplayName(String eventId) {
		if(StringUtil.isNullOrBlank(eventId)) return "";
		try {
			// The name key is taken for the current instant, so it follows daylight saving changes
			// in the event's zone.
			String dtzone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(getEventTimeZone(eventId).toString())).getNameKey(DateTimeUtils.currentTimeMillis());
			return  dtzone != null ? dtzone : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
