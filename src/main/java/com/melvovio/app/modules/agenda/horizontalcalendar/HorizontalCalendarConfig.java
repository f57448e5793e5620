package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.graphics.Color;

/**
 * Look of the day cells, set through HorizontalCalendar.Builder.configure(); done() returns to the
 * builder. Each cell shows a header line (headerFormat, when headerVisible) above the day line
 * (dayFormat); weekdayFormat gives the weekday that is read out with the day.
 */
public class HorizontalCalendarConfig {
    String weekdayFormat = "EEE";
    String dayFormat = "d";
    String headerFormat = "EEE";
    boolean headerVisible = true;
    boolean dividersVisible = false;
    int textColor = Color.DKGRAY;
    int selectedBackgroundColor = Color.LTGRAY;
    int selectedTextColor = Color.WHITE;
    int todayTextColor = Color.BLACK;

    private final HorizontalCalendar.Builder builder;

    HorizontalCalendarConfig(HorizontalCalendar.Builder builder) {
        this.builder = builder;
    }

    public HorizontalCalendarConfig setWeekdayFormat(String format) {
        weekdayFormat = format;
        return this;
    }

    public HorizontalCalendarConfig setDayFormat(String format) {
        dayFormat = format;
        return this;
    }

    public HorizontalCalendarConfig setHeaderFormat(String format) {
        headerFormat = format;
        return this;
    }

    public HorizontalCalendarConfig setHeaderVisible(boolean visible) {
        headerVisible = visible;
        return this;
    }

    /**
     * Thin lines between the day cells.
     */
    public HorizontalCalendarConfig setDividersVisible(boolean visible) {
        dividersVisible = visible;
        return this;
    }

    /**
     * The text colour of the days and the background colour of the selected day.
     */
    public HorizontalCalendarConfig setColors(int textColor, int selectedBackgroundColor) {
        this.textColor = textColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
        return this;
    }

    public HorizontalCalendarConfig setTodayTextColor(int color) {
        todayTextColor = color;
        return this;
    }

    public HorizontalCalendarConfig setSelectedTextColor(int color) {
        selectedTextColor = color;
        return this;
    }

    public HorizontalCalendar.Builder done() {
        return builder;
    }
}
