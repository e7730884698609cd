package com.pelmebex.badgermap.calendarViewUi;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Queries, off the main thread, the event instances that overlap a time window, leaving out the
 * excluded calendars. The result comes back on the main thread as an EventCursor.
 */
public abstract class EventsQueryHandler extends AsyncQueryHandler {

    /**
     * The caller's own collection, read at each query, so changes made to it later apply to the
     * next query.
     */
    private final Collection<String> mExcludedCalendarIds;

    public EventsQueryHandler(ContentResolver cr, @NonNull Collection<String> excludedCalendarIds) {
        super(cr);
        mExcludedCalendarIds = excludedCalendarIds;
    }

    /**
     * The cookie comes back boxed as a Long in handleQueryComplete.
     */
    public void startQuery(long cookie, long startMillis, long endMillis) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        String selection = null;
        String[] selectionArgs = null;
        if (!mExcludedCalendarIds.isEmpty()) {
            List<String> placeholders = new ArrayList<>();
            for (int i = 0; i < mExcludedCalendarIds.size(); i++) {
                placeholders.add("?");
            }
            selection = CalendarContract.Instances.CALENDAR_ID + " NOT IN ("
                    + TextUtils.join(",", placeholders) + ")";
            selectionArgs = mExcludedCalendarIds.toArray(new String[0]);
        }
        startQuery(0, Long.valueOf(cookie), builder.build(), EventCursor.PROJECTION, selection,
                selectionArgs, CalendarContract.Instances.BEGIN + " ASC");
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A provider that is missing answers null, which is handed on as an empty result.
        handleQueryComplete(token, cookie,
                new EventCursor(cursor != null ? cursor : new MatrixCursor(EventCursor.PROJECTION)));
    }

    protected abstract void handleQueryComplete(int token, Object cookie, EventCursor cursor);
}
