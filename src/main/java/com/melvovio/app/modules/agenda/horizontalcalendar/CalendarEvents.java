package com.melvovio.app.modules.agenda.horizontalcalendar;

import java.util.Calendar;

/**
 * Callbacks of the horizontal date strip.
 */
public class CalendarEvents {

    /**
     * onDateSelected runs when the user taps an enabled day, with that day and its position in the
     * strip; onScrolled runs while the strip scrolls.
     */
    public interface DateSelectionListener {
        void onDateSelected(Calendar date, int position);

        void onScrolled();
    }
}
