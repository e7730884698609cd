// Stand-in for the device's calendar provider (com.android.calendar), which the Android host here lacks.
package stubdevice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

/**
 * The device's calendar: authority com.android.calendar, backed by an in-memory SQLite database that
 * starts with one calendar, as a device with one account has. It serves calendars, calendars/#,
 * events, events/# and instances/when/begin/end (one instance per event that overlaps the window),
 * and notifies content://com.android.calendar/... on every insert, update and delete.
 */
public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Events last only as long as the process, unlike the device's stored calendar.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER DEFAULT 0,"
                + " calendar_access_level INTEGER DEFAULT 700, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
                + " sync_events INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0,"
                + " eventTimezone TEXT, eventStatus TEXT, customAppPackage TEXT, customAppUri TEXT,"
                + " hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW instances AS SELECT e._id AS _id, e._id AS event_id, e.calendar_id AS calendar_id,"
                + " e.title AS title, e.description AS description, e.eventLocation AS eventLocation,"
                + " e.dtstart AS begin, COALESCE(e.dtend, e.dtstart) AS end, e.allDay AS allDay,"
                + " e.eventStatus AS eventStatus, e.customAppPackage AS customAppPackage,"
                + " e.customAppUri AS customAppUri, e.dtstart AS dtstart, e.dtend AS dtend,"
                + " c.calendar_color AS calendar_color, c.calendar_displayName AS calendar_displayName"
                + " FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id WHERE e.deleted = 0");
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "owner@device");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.NAME, "Calendar");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Calendar");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF1E88E5);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "owner@device");
        db.insert("calendars", null, calendar);
        return true;
    }

    /** The table a URI names, and its row id or -1. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !(path.get(0).equals("calendars") || path.get(0).equals("events")
                || path.get(0).equals("instances"))) {
            throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
        return path.get(0);
    }

    /** The selection, narrowed to the row a URI's id names. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        Cursor cursor;
        if (table.equals("instances")) {
            List<String> path = uri.getPathSegments();
            String window = "begin < " + Long.parseLong(path.get(3)) + " AND end >= " + Long.parseLong(path.get(2));
            cursor = db.query("instances", projection, selection == null ? window : "(" + selection + ") AND " + window,
                    selectionArgs, null, null, sortOrder);
        } else {
            cursor = db.query(table, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // No column is required here; the platform provider rejects an event insert that lacks
        // calendar_id, dtstart or eventTimezone.
        long id = db.insertOrThrow(table, null, values);
        notifyChange(table);
        return ContentUris.withAppendedId(Uri.withAppendedPath(CalendarContract.CONTENT_URI, table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = db.update(table, values, where(uri, selection), selectionArgs);
        notifyChange(table);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = db.delete(table, where(uri, selection), selectionArgs);
        notifyChange(table);
        return count;
    }

    private void notifyChange(String table) {
        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(CalendarContract.CONTENT_URI, table), null);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, where the platform provider gives MIME types for its calendar, event
        // and instance URIs.
        return null;
    }
}
