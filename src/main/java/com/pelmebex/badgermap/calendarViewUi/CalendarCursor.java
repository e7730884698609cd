package com.pelmebex.badgermap.calendarViewUi;

import android.provider.CalendarContract;

/**
 * The columns read from the calendar provider's calendars table.
 */
public class CalendarCursor {

    public static final String[] PROJECTION = new String[]{
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
    };
}
