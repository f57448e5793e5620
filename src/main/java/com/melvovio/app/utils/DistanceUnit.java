/*
 * Maps a locale to a metric or imperial distance preference and turns that preference into
 * localized labels. fromLocale picks the default from the country code, and allUnits lists both
 * choices. getName and getShortName look up display text by key, while toString returns the raw
 * "metric" or "imperial" value.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.ArrayList;
import java.util.Locale;

public class DistanceUnit {
	public static String METRIC = "metric";
	public static String IMPERIAL = "imperial";
	
	private String unit;
	
	public DistanceUnit(String unit){
		this.unit = unit;
	}	
	
	/**
	 * A null locale or null country keeps imperial. A country code that matches none of the listed
	 * ones gives metric, such as "DEU" for Germany or "" for a locale with no country.
	 */
	public static DistanceUnit fromLocale(Locale loc){
		String defaultUnit = IMPERIAL;
		if(loc != null){
			String country = loc.getISO3Country();
			if (country != null){				
				if(country.equalsIgnoreCase("usa") || country.equalsIgnoreCase("mmr") || country.equalsIgnoreCase("uk")) {
					defaultUnit = IMPERIAL;
				}else{
					defaultUnit = METRIC;
				}
			}
		}
		return new DistanceUnit(defaultUnit);
	}
	
	/**
	 * Context is only checked for null. Any unit other than imperial falls through to the
	 * kilometers label.
	 */
	public String getName(Context context){
		if(context == null) 
			return "";
		
		
		if(unit.equals(IMPERIAL)){
			return (LocalizationUtil.getStringFromDb("settings_metric_miles"));
		}
		return LocalizationUtil.getStringFromDb("settings_metric_kilometers");
	}
	
	@Override
	public String toString(){
		return unit;
	}
	
	public String getShortName(Context context){
		if(context == null) 
			return "";
		
		if(unit.equals(IMPERIAL)){
			return LocalizationUtil.getStringFromDb("settings_metric_miles_short");
		}
		return LocalizationUtil.getStringFromDb("settings_metric_kilometers_short");
	}
	
	public static ArrayList<DistanceUnit> allUnits(){
		ArrayList<DistanceUnit> units = new ArrayList<DistanceUnit>();
		units.add(new DistanceUnit(IMPERIAL));
		units.add(new DistanceUnit(METRIC));
		
		return units;
	}
}
