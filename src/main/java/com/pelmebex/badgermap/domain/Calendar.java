/*
 * Describes one device calendar and the URI and projection used to list calendars from Android's
 * calendar provider.
 */
package com.pelmebex.badgermap.domain;

import android.provider.CalendarContract;

public class Calendar {

    public static final String CALENDAR_URL = "content://com.android.calendar/calendars";
    /**
     * Projection order fixes cursor columns: 0 id, 1 display name, 2 access level.
     */
    public static final String[] FIELDS = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL

    };

    public int calendarID = 0;
    public String calendarName = "";
    public int accessLevel = 0;
    public boolean isDefault = false;
}
