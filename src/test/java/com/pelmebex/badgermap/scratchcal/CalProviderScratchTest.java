package com.pelmebex.badgermap.scratchcal;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import com.pelmebex.badgermap.TestCalendarProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalProviderScratchTest {
    @Test
    public void works() {
        TestCalendarProvider.register();
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor cal = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id", "calendar_displayName"}, null, null, null);
        final int[] changes = {0};
        cal.registerContentObserver(new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean self) { changes[0]++; }
        });
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        Uri c = cr.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "1").build(), v);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes[0] > 0);
        ContentValues e = new ContentValues();
        e.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(c));
        e.put(CalendarContract.Events.TITLE, "Meet");
        e.put(CalendarContract.Events.DTSTART, 1000L);
        e.put(CalendarContract.Events.DTEND, 2000L);
        e.put(CalendarContract.Events.STATUS, "42");
        Uri ev = cr.insert(CalendarContract.Events.CONTENT_URI, e);
        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(b, 0); ContentUris.appendId(b, 1500);
        Cursor in = cr.query(b.build(), new String[]{"event_id", "calendar_id", "title", "begin", "end", "eventStatus"}, "calendar_id NOT IN (?)", new String[]{"99"}, "begin ASC");
        assertEquals(1, in.getCount());
        in.moveToFirst();
        assertEquals("Meet", in.getString(2));
        assertEquals("42", in.getString(5));
        assertEquals(1, cr.update(ev, e, null, null));
        assertEquals(1, cr.delete(ev, null, null));
        assertEquals(0, cr.query(b.build(), null, null, null, null).getCount());
    }
}
