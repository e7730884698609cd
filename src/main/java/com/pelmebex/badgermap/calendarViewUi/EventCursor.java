/*
 * Wraps a cursor queried with PROJECTION and reads each column by its fixed position, so the order
 * of PROJECTION and the INDEX constants must match. Each getter reads the current row, so the
 * cursor has to be moved onto a row first.
 */
package com.pelmebex.badgermap.calendarViewUi;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.CalendarContract;
import android.text.TextUtils;

/**
 * An event instance cursor with typed getters. Events written by the app keep the customer id in
 * STATUS and "lat,lng" in CUSTOM_APP_PACKAGE, as PushToCalendarActivity writes them.
 */
public class EventCursor extends CursorWrapper {

    /**
     * The INDEX constants below count on this column order, so adding or moving a column means
     * renumbering them.
     */
    public static final String[] PROJECTION = new String[]{
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.STATUS,
            CalendarContract.Instances.CUSTOM_APP_PACKAGE,
            CalendarContract.Instances.CUSTOM_APP_URI
    };
    private static final int INDEX_ID = 0;
    private static final int INDEX_CALENDAR_ID = 1;
    private static final int INDEX_TITLE = 2;
    private static final int INDEX_BEGIN = 3;
    private static final int INDEX_END = 4;
    private static final int INDEX_ALL_DAY = 5;
    private static final int INDEX_LOCATION = 6;
    private static final int INDEX_DESCRIPTION = 7;
    private static final int INDEX_STATUS = 8;
    private static final int INDEX_LAT_LNG = 9;
    private static final int INDEX_URL = 10;

    public EventCursor(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        return getLong(INDEX_ID);
    }

    public String getCalendarId() {
        // The id is read as text; EventCalendarView collects these strings per day and compares
        // them with ids already gathered.
        return getString(INDEX_CALENDAR_ID);
    }

    public String getTitle() {
        return getString(INDEX_TITLE);
    }

    public long getDateTimeStart() {
        return getLong(INDEX_BEGIN);
    }

    public long getDateTimeEnd() {
        return getLong(INDEX_END);
    }

    public boolean getAllDay() {
        // Any stored value other than 1 counts as not all-day.
        return getInt(INDEX_ALL_DAY) == 1;
    }

    public String getLocation() {
        return getString(INDEX_LOCATION);
    }

    public String getDescription() {
        return getString(INDEX_DESCRIPTION);
    }

    /**
     * The linked customer's id, or null. Other apps leave STATUS at the provider's own values
     * (tentative 0, confirmed 1, canceled 2), which are no customer id.
     */
    public String getCustomerId() {
        String status = getString(INDEX_STATUS);
        // The check compares text forms, so a STATUS of "1" is treated as confirmed and yields
        // null, as does an empty value. Any other text, e.g. "57", is returned as the customer id.
        if (TextUtils.isEmpty(status) || status.equals(String.valueOf(CalendarContract.Events.STATUS_TENTATIVE))
                || status.equals(String.valueOf(CalendarContract.Events.STATUS_CONFIRMED))
                || status.equals(String.valueOf(CalendarContract.Events.STATUS_CANCELED))) {
            return null;
        }
        return status;
    }

    public String getLatLng() {
        return getString(INDEX_LAT_LNG);
    }

    public String getUrl() {
        return getString(INDEX_URL);
    }
}
