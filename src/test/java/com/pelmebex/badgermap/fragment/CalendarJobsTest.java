/*
 * Drives the Calendar tab, appointment form, calendar settings and calendar route through
 * Robolectric, with the device calendar provider as the data source. Each test seeds calendars and
 * events with ContentResolver inserts and stores active calendar ids in BadgerPreferences before
 * logging in. It then reads back the laid-out views and the stored preferences. The helpers
 * measure and lay out each RecyclerView at 1080 by 1920 before reading children, since an unlaid
 * RecyclerView has no child rows. Steps that post work are followed by TestApp.idleFor, so that
 * assertions see the finished work.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.CalendarsDBAdapter;
import com.pelmebex.badgermap.adapter.DefaultCalendarsAdapter;
import com.pelmebex.badgermap.TestApp;
import com.pelmebex.badgermap.activity.AddAppointment;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.calendarViewUi.UnderDotSpan;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 42 to 45: the Calendar tab, appointments, active and default calendars, the calendar route. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * One hour in milliseconds. Offsets such as today + 10 * HOUR place events at fixed hours of
     * the day from CalendarUtils.today, and event() uses it as each event's length.
     */
    private static final long HOUR = 3600000L;

    /**
     * Fetched per test in setUp and used both to seed calendar rows and to read back what the app
     * wrote.
     */
    private ContentResolver resolver;
    /**
     * Row ids of the two calendars inserted by deviceCalendars. Tests that skip that call never
     * read them.
     */
    private long work, home;

    @Before
    public void setUp() {
        TestApp.server();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The device's calendar with two calendars, as a phone with an account has. */
    private void deviceCalendars() {
        // Permission is granted before the calendars are inserted, so the seeded rows are visible
        // to the app from the start.
        TestApp.grantCalendar();
        // Work is inserted first and passed first in ids(work, home). Several assertions expect
        // that first active calendar to become the default.
        work = calendar("Work");
        home = calendar("Home");
    }

    @Test
    public void calendarTabShowsTheDaysAgendaWithADotAndOpensTheLinkedAccount() throws Exception {
        deviceCalendars();
        String email = TestApp.signUp();
        String token = MapJobsTest.token(email);
        String customerId = MapJobsTest.account(token, "Capitol Books", MapJobsTest.CAPITOL);
        long today = CalendarUtils.today();
        // Only this event carries a customer id, so its row opens account details while the others
        // stay plain appointments. Its 10 hour start puts it ahead of the 15 hour Dentist event in
        // the agenda.
        event(work, "Visit Capitol Books", today + 10 * HOUR, customerId);
        event(home, "Dentist", today + 15 * HOUR, null);
        // Falls on the next day, so its absence from the agenda shows the list is limited to the
        // selected day.
        event(work, "Tomorrow's call", CalendarUtils.add(today, java.util.Calendar.DAY_OF_MONTH, 1) + 9 * HOUR, null);
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(), ids(work, home));

        MainActivity main = calendarTab(email);

        assertEquals(Arrays.asList("Visit Capitol Books", "Dentist"), agendaTitles(main));
        Spanned day = (Spanned) dayCell(main, today).getText();
        // Exactly one dot span on today's cell although two events fall on it, so the dot marks
        // the day rather than each event.
        assertEquals(1, day.getSpans(0, day.length(), UnderDotSpan.class).length);
        // With no date picked, the selected date stored in preferences is today.
        assertEquals(today, BadgerPreferences.getSelectedDate(main));

        // Tapping the customer's appointment opens that account's details over the calendar.
        agendaRow(main, "Visit Capitol Books").performClick();
        // Lets the fragment transaction commit before the details fragment is looked up by its
        // tag.
        TestApp.idleFor(300);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromAppointment"));
    }

    @Test
    public void plusAddsAnAppointmentAndTappingItEditsIt() throws Exception {
        deviceCalendars();
        String email = TestApp.signUp();
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(), ids(work, home));
        MainActivity main = calendarTab(email);

        // Robolectric records the started intent instead of launching it, so the test takes that
        // intent and builds AddAppointment from it.
        main.calendarFragment.getView().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddAppointment.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddAppointment> form = Robolectric.buildActivity(AddAppointment.class, intent).setup();
        AddAppointment add = form.get();
        ((EditText) add.findViewById(R.id.edtTitle)).setText("Lunch with Ann");
        // The time is set through the picker dialog, as a user would, rather than by writing the
        // field.
        setStartTime(add, 12);
        add.findViewById(R.id.textSave).performClick();
        // A finishing form is how an accepted save shows. A refused save leaves it open, as in the
        // title check further down.
        assertTrue(add.isFinishing());

        long today = CalendarUtils.today();
        try (Cursor row = resolver.query(CalendarContract.Events.CONTENT_URI,
                new String[]{"calendar_id", "dtstart", "dtend"}, "title = ?", new String[]{"Lunch with Ann"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(work, row.getLong(0));                    // the first active calendar is the default
            // Rebuilds noon of today in the default time zone. For example, midnight of today with
            // HOUR_OF_DAY set to 12 must equal the stored dtstart exactly.
            java.util.Calendar noon = java.util.Calendar.getInstance();
            noon.setTimeInMillis(today);
            noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
            assertEquals(noon.getTimeInMillis(), row.getLong(1));
            assertEquals(30 * 60000L, row.getLong(2) - row.getLong(1)); // the default length, 30 minutes
        }
        // onResume is called by hand because the form was built apart from MainActivity, so no
        // lifecycle return reloads the agenda.
        main.calendarFragment.onResume();
        TestApp.idleFor(300);
        assertEquals(Collections.singletonList("Lunch with Ann"), agendaTitles(main));

        // An appointment with no account opens in the form again, for editing.
        agendaRow(main, "Lunch with Ann").performClick();
        // Tapping a row without a customer id starts AddAppointment again, and the intent carries
        // the event so the form opens filled in.
        intent = shadowOf(main).getNextStartedActivity();
        AddAppointment edit = Robolectric.buildActivity(AddAppointment.class, intent).setup().get();
        assertEquals("Lunch with Ann", ((EditText) edit.findViewById(R.id.edtTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Lunch with Ann and Bo");
        // No finishing check here. The refreshed agenda showing the new title is the proof that
        // the edit updated the row rather than adding a second one.
        edit.findViewById(R.id.textSave).performClick();
        main.calendarFragment.onResume();
        TestApp.idleFor(300);
        assertEquals(Collections.singletonList("Lunch with Ann and Bo"), agendaTitles(main));
    }

    @Test
    public void settingsChoosesActiveAndDefaultCalendarsAndUntickingHidesTheirEvents() throws Exception {
        deviceCalendars();
        String email = TestApp.signUp();
        long today = CalendarUtils.today();
        event(work, "Team meeting", today + 9 * HOUR, null);
        event(home, "Dentist", today + 15 * HOUR, null);
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(), ids(work, home));
        MainActivity main = calendarTab(email);
        assertEquals(Arrays.asList("Team meeting", "Dentist"), agendaTitles(main));

        // Pager index 4 is the settings page, and index 3, used by calendarTab, is the calendar
        // page.
        main.selectViewpagerTab(4);
        TestApp.idleFor(200);
        SettingsFragment settings = main.settingsFragment;
        settings.getView().findViewById(R.id.constraint_layout_active_calendars).performClick();
        TestApp.idleFor(300);
        Fragment active = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSettings);
        assertTrue(active instanceof ActiveCalendarsFragment);
        // Rows bound again, as when scrolled off and back on, still count each calendar once.
        RecyclerView calendars = active.getView().findViewById(R.id.recyclerViewCalendars);
        // Rebinding every row, as scrolling does, must not add a calendar twice. Otherwise
        // unticking Work would leave more than the "1 Selected" asserted below.
        calendars.getAdapter().notifyDataSetChanged();
        checkbox(active, "Work").setChecked(false);
        // The unticked Work row's view reused for Home leaves the choice as it is.
        RecyclerView.ViewHolder workRow = calendars.findContainingViewHolder(checkbox(active, "Work"));
        ((CalendarsDBAdapter) calendars.getAdapter()).onBindViewHolder((CalendarsDBAdapter.ViewHolder) workRow,
                calendars.findContainingViewHolder(checkbox(active, "Home")).getAdapterPosition());
        // Leaving through the back arrow is the step that stores the choice. Every assertion after
        // it reads preferences or the settings summary.
        clickBack(active.getView().findViewById(R.id.toolbar_calendar));
        TestApp.idleFor(300);
        assertEquals(ids(home), BadgerPreferences.getActiveCalendarIds(main));
        assertEquals("1 Selected", settings.text_view_active_calendars.getText().toString());
        // With Work no longer active, the default moves to Home, the only active calendar left.
        assertEquals("Home", settings.text_view_default_calendars.getText().toString());
        assertEquals(home, BadgerPreferences.getDefaultCalendar(main).calendarID);

        // Back on the calendar page, Work's Team meeting has dropped out of the agenda.
        main.selectViewpagerTab(3);
        TestApp.idleFor(300);
        assertEquals(Collections.singletonList("Dentist"), agendaTitles(main));
    }

    @Test
    public void grantingFromSettingsExcludesOnlyTheInactiveCalendars() throws Exception {
        deviceCalendars();
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(), ids(work));
        MainActivity main = calendarTab(TestApp.signUp());
        main.selectViewpagerTab(4);
        TestApp.idleFor(200);
        // The permission result is delivered straight to the settings fragment, with both calendar
        // permissions granted, instead of through a system prompt.
        main.settingsFragment.onRequestPermissionsResult(2,
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestApp.idleFor(300);
        // Excluded ids are stored as strings, so each calendar id is compared through
        // String.valueOf. Work was active, so it is not excluded, and Home was not, so it is.
        assertFalse(BadgerPreferences.getExcludedCalendarIds(main).contains(String.valueOf(work)));
        assertTrue(BadgerPreferences.getExcludedCalendarIds(main).contains(String.valueOf(home)));
    }

    @Test
    public void calendarRouteSwitchDrawsTheDaysAppointmentsOnTheMap() throws Exception {
        deviceCalendars();
        String email = TestApp.signUp();
        // The events' locations are the accounts' addresses, which the device's geocoder places.
        MapJobsTest.account(MapJobsTest.token(email), "Capitol Books", MapJobsTest.CAPITOL);
        MapJobsTest.account(MapJobsTest.token(email), "Lake Tools", MapJobsTest.LAKE);
        long today = CalendarUtils.today();
        // Event titles match the account names, so the route markers asserted below carry those
        // names as titles.
        event(work, "Capitol Books", today + 9 * HOUR, null);
        event(work, "Lake Tools", today + 11 * HOUR, null);
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(), ids(work, home));
        MainActivity main = calendarTab(email);

        main.selectViewpagerTab(4);
        TestApp.idleFor(200);
        ((android.widget.CompoundButton) main.settingsFragment.getView()
                .findViewById(R.id.switch_compact_show_calendar_route)).setChecked(true);
        // The route switch is stored as the string "true", not as a boolean.
        assertEquals("true", BadgerPreferences.getShowCalendarRouteOnMap(main));

        main.selectViewpagerTab(0);
        GoogleMap map = MapJobsTest.mapOf(main);
        // Drawing is triggered directly. idleUntil then keeps running queued work until at least
        // one polyline exists, since the route comes back asynchronously.
        main.mapFragment.showPolylineOnMap();
        assertTrue(TestApp.idleUntil(() -> !map.getPolylines().isEmpty()));
        // The day's appointments are the lettered stops of the drawn route, in time order.
        List<String> stops = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker marker : map.getMarkers()) {
            // Only markers whose snippet is a stop letter count, so other markers on the map are
            // ignored. The letters follow start times: the 9 hour event gets "a" and the 11 hour
            // one gets "b".
            if ("a".equals(marker.getSnippet()) || "b".equals(marker.getSnippet())) {
                stops.add(marker.getSnippet() + " " + marker.getTitle());
            }
        }
        assertEquals(Arrays.asList("a Capitol Books", "b Lake Tools"), stops);
    }

    @Test
    public void calendarChecksPermissionActiveCalendarsAndTitle() throws Exception {
        // Without calendar permission the tab shows the grant view, whose button asks for it.
        MainActivity main = TestApp.logIn(TestApp.signUp());
        // No permission was granted in this test, so the calendar page shows its grant view.
        main.selectViewpagerTab(3);
        TestApp.idleFor(200);
        View grant = main.calendarFragment.getView().findViewById(R.id.empty);
        assertEquals(View.VISIBLE, grant.getVisibility());
        grant.findViewById(R.id.button_permission).performClick();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CALENDAR));

        // Once granted, with no active calendars yet, the tab asks for them; saving none is refused.
        TestApp.grantCalendar();
        // The grant reaches the calendar fragment directly, as in the other tests, instead of
        // through a system prompt.
        main.calendarFragment.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestApp.idleFor(300);
        assertEquals(View.GONE, grant.getVisibility());
        Fragment active = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutCalendar);
        assertTrue(active instanceof ActiveCalendarsFragment);
        active.getView().findViewById(R.id.textSave).performClick();
        assertEquals("Please select some calendars", alertMessage());
        // A refused save leaves the active ids unset (null), not an empty list.
        assertNull(BadgerPreferences.getActiveCalendarIds(main));

        // Ticking the device's calendar and saving goes on to the default calendar, which Save keeps.
        checkbox(active, "Calendar").setChecked(true);
        active.getView().findViewById(R.id.textSave).performClick();
        TestApp.idleFor(300);
        Fragment chooser = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutCalendar);
        assertTrue(chooser instanceof DefaultCalendarFragment);
        chooser.getView().findViewById(R.id.textSave).performClick();
        TestApp.idleFor(300);
        long device;
        try (Cursor row = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"},
                "calendar_displayName = ?", new String[]{"Calendar"}, null)) {
            assertTrue(row.moveToFirst());
            device = row.getLong(0);
        }
        assertEquals(ids(device), BadgerPreferences.getActiveCalendarIds(main));
        assertEquals(device, BadgerPreferences.getDefaultCalendar(main).calendarID);

        // An appointment needs a title.
        AddAppointment add = Robolectric.buildActivity(AddAppointment.class).setup().get();
        add.findViewById(R.id.textSave).performClick();
        assertEquals("Please enter a title", alertMessage());
        assertFalse(add.isFinishing());
    }

    @Test
    public void aDeviceWithoutCalendarsGetsOneLocalCalendar() throws Exception {
        // Clears every calendar so the app finds none once permission is granted.
        resolver.delete(CalendarContract.Calendars.CONTENT_URI, null, null);
        MainActivity main = calendarTab(TestApp.signUp());
        TestApp.grantCalendar();
        main.calendarFragment.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A longer wait than elsewhere, leaving time for the app to create its calendar before the
        // provider is queried.
        TestApp.idleFor(1000);
        try (Cursor rows = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"},
                "calendar_displayName = ?", new String[]{main.getString(R.string.default_calendar_name)}, null)) {
            // Exactly one row with the default name shows a single local calendar was created, not
            // one per permission callback.
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void theDefaultCalendarChooserShownAgainListsEachCalendarOnceAndKeepsTheDefaultInReusedRows() throws Exception {
        deviceCalendars();
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(), ids(work, home));
        MainActivity main = calendarTab(TestApp.signUp());
        main.selectViewpagerTab(4);
        TestApp.idleFor(200);
        main.settingsFragment.getView().findViewById(R.id.constraint_layout_default_calendars).performClick();
        TestApp.idleFor(300);
        Fragment chooser = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSettings);
        assertTrue(chooser instanceof DefaultCalendarFragment);

        // Its view is built again while the fragment is kept.
        main.getSupportFragmentManager().beginTransaction().detach(chooser).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(chooser).commitNow();
        RecyclerView rows = chooser.getView().findViewById(R.id.recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());

        // Layout creates the row holders that findViewHolderForAdapterPosition returns below.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("Work", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewCalendarName)).getText().toString());

        // The Home row's view shows Work, the first and so the default calendar.
        ((DefaultCalendarsAdapter) rows.getAdapter()).onBindViewHolder((DefaultCalendarsAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(1), 0);
        TestApp.idleFor(100);
        chooser.getView().findViewById(R.id.textSave).performClick();
        TestApp.idleFor(300);
        assertEquals(work, BadgerPreferences.getDefaultCalendar(main).calendarID);
    }

    // ---- helpers ----

    private MainActivity calendarTab(String email) {
        // Logs in, switches to pager index 3 and waits, so the calendar page's views are in place
        // for the caller.
        MainActivity main = TestApp.logIn(email);
        main.selectViewpagerTab(3);
        TestApp.idleFor(300);
        return main;
    }

    /**
     * Inserts a calendar with owner access and returns the new row's id, parsed from the URI the
     * insert returns.
     */
    private long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "user@test.example");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    /**
     * Each event lasts one hour, and its location is built from the title. For example, "Dentist"
     * gets "Dentist St, Madison".
     */
    private void event(long calendarId, String title, long start, String customerId) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.EVENT_LOCATION, title + " St, Madison");
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + HOUR);
        // A non-null customer id is written into the STATUS column. That is what makes the first
        // test's row open account details instead of the form.
        if (customerId != null) {
            values.put(CalendarContract.Events.STATUS, customerId);
        }
        resolver.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Builds the string ids the preferences store and compare. For example, ids(5, 7) gives ["5",
     * "7"].
     */
    private static List<String> ids(long... calendarIds) {
        List<String> ids = new ArrayList<>();
        for (long id : calendarIds) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    private static RecyclerView agenda(MainActivity main) {
        // Measured and laid out at 1080 by 1920 on each call, so rows added since the last call
        // become children that can be read.
        RecyclerView agenda = main.calendarFragment.getView().findViewById(R.id.agenda_view);
        agenda.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        agenda.layout(0, 0, 1080, 1920);
        return agenda;
    }

    private static List<String> agendaTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView agenda = agenda(main);
        // Only laid-out children are read, so titles for rows beyond the 1920 pixel height would
        // not be collected. Children without a title view are skipped.
        for (int i = 0; i < agenda.getChildCount(); i++) {
            TextView title = agenda.getChildAt(i).findViewById(R.id.textEventTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static View agendaRow(MainActivity main, String title) {
        RecyclerView agenda = agenda(main);
        for (int i = 0; i < agenda.getChildCount(); i++) {
            TextView text = agenda.getChildAt(i).findViewById(R.id.textEventTitle);
            // Returns the first row whose title matches. A missing title fails the test with the
            // title named.
            if (text != null && text.getText().toString().equals(title)) {
                return agenda.getChildAt(i);
            }
        }
        throw new AssertionError("no agenda row " + title);
    }

    private static TextView dayCell(MainActivity main, long day) {
        // Day cells are found by their tag, which holds the day's milliseconds.
        ViewGroup grid = main.calendarFragment.getView().findViewById(R.id.calendar_view);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // The day is boxed as a Long so equals matches a Long tag. Cells with no tag or
                // another type never match.
                if (Long.valueOf(day).equals(row.getChildAt(c).getTag())) {
                    return (TextView) row.getChildAt(c);
                }
            }
        }
        throw new AssertionError("no day cell");
    }

    private static CheckBox checkbox(Fragment list, String calendarName) {
        // Used for both calendar list fragments that share this RecyclerView id. Rows are matched
        // by their shown display name.
        RecyclerView rows = list.getView().findViewById(R.id.recyclerViewCalendars);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewCalendarName)).getText().toString().equals(calendarName)) {
                return row.findViewById(R.id.checkboxCalendar);
            }
        }
        throw new AssertionError("no calendar row " + calendarName);
    }

    /** Clicks a toolbar's back arrow. */
    private static void clickBack(View toolbar) {
        // The first ImageButton among the toolbar's direct children is taken as the back arrow. A
        // toolbar without one fails the test.
        ViewGroup bar = (ViewGroup) toolbar;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                bar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no back arrow");
    }

    /** Picks the start hour in the form's time picker, as a user does. */
    private static void setStartTime(AddAppointment add, int hour) {
        add.findViewById(R.id.edtStartTime).performClick();
        // The click on the start time field opens this picker as the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the given hour with zero minutes. The positive button then hands the time back to
        // the form.
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String alertMessage() {
        // Reads the text of the most recent dialog's standard message view. This is how the
        // refusal alerts are checked.
        Dialog alert = ShadowDialog.getLatestDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }
}
