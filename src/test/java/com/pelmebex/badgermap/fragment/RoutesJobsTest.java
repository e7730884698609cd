/*
 * Drives the app's Routes tab under Robolectric: adding stops, timing, reordering, optimizing,
 * saving, loading, emailing stats, route mode and pushing stops to a calendar. Most tests sign up
 * a fresh user and create accounts and saved routes on the stub server with form-encoded HTTP
 * calls. They then log in through LoginActivity, build MainActivity from the intent it starts and
 * switch to the Routes page. Screens the app opens are taken from the started-intent queue and
 * built by hand, and their results come back through returnToMain or receiveResult. Outcomes are
 * read from bound rows, dialogs and toasts, the route in BadgerPreferences, the server's JSON and
 * the calendar provider. The fields hold the current MainActivity and the user's credentials, so
 * onRoutesTab or signedUp has to run before account or savedOnServer, which send the token.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.TestApp;
import com.pelmebex.badgermap.activity.AddToRouteActivity;
import com.pelmebex.badgermap.activity.CreateCheckInActivity;
import com.pelmebex.badgermap.activity.LoginActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.PushToCalendarActivity;
import com.pelmebex.badgermap.activity.RouteModeActivity;
import com.pelmebex.badgermap.activity.RouteModeHelperActivity;
import com.pelmebex.badgermap.activity.SaveRouteActivity;
import com.pelmebex.badgermap.activity.StartEndLocationActivity;
import com.pelmebex.badgermap.adapter.CurrentRoutesAdapter;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.interfaces.SimpleItemTouchHelperCallback;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31 to 41: the Routes tab (current route, saved routes) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class RoutesJobsTest {

    /**
     * Kept so a test can pause, resume or recreate MainActivity; onRoutesTab replaces it with a
     * new controller on each login.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Null until signedUp runs; onRoutesTab signs up only while it is still null, so a test that
     * called signedUp first logs in as that same user.
     */
    private String email;
    /**
     * First the token from the direct login in signedUp, then replaced by the one the app stored
     * after its own login; each helper request sends whichever is current.
     */
    private String token;

    /**
     * JUnit builds a new instance for each test, so email starts null and every test that logs in
     * signs up a user of its own.
     */
    @Before
    public void setUp() {
        TestApp.server();
    }

    // ---- jobs ----

    @Test
    public void job31_accountsAddedOnAddToRouteShowAsStopsWithTimesAndBadge() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        account("Charlie", 43.10, -89.40);
        // The empty-route placeholder shows before any stop exists; addStops then waits until rows
        // replace it.
        assertEquals(View.VISIBLE, current().emptyRoute.getVisibility());

        // Ticking in this order fixes the stop order, so the rows are expected to read Alpha,
        // Bravo, Charlie and the tab badge to count three.
        addStops(R.id.btnAddLocation, "Alpha", "Bravo", "Charlie");

        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rowNames());
        assertEquals("3", main.badge.getText().toString());
        assertEquals(View.VISIBLE, main.badge.getVisibility());
        // No start time or start location has been set, so the first stop is expected at 09:00;
        // the second row must carry a travel time and the day total and distance labels must be
        // filled.
        assertTrue(rowText(0, R.id.text_time).startsWith("09:00"));
        assertFalse(rowText(1, R.id.text_travel_time).isEmpty());
        assertFalse(text(R.id.text_driving_meeting_total).isEmpty());
        assertFalse(text(R.id.text_distance).isEmpty());
        // The same three stops must also be in the route stored in BadgerPreferences, which later
        // tests edit directly.
        assertEquals(3, BadgerPreferences.getBadgerRoute(main).waypoints.size());
    }

    @Test
    public void job31_aStopWithAnAddressButNoLocationIsRoutedThrough() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        account("Charlie", 43.10, -89.40);
        // Built by hand so one stop can lack coordinates: i = 0 gives latitude "43.0", i = 2 gives
        // "43." + 10 = "43.10", and i = 1 (Bravo) keeps only its name and the address "Bravo
        // Street".
        BadgerRoute route = new BadgerRoute();
        String[] names = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < names.length; i++) {
            WayPoint point = new WayPoint();
            point.setName(names[i]);
            point.setAddress(names[i] + " Street");
            if (i != 1) {
                point.setLat("43." + i * 5);
                point.setLng("-89.40");
                point.setLocation("POINT (-89.40 43." + i * 5 + ")");
            }
            // modPostion records each stop's place in the route, 0 to 2 here.
            point.modPostion = i;
            route.waypoints.add(point);
        }
        // Writing the JSON straight into preferences and resuming MainActivity makes the Routes
        // tab show this route instead of one added through the screens.
        BadgerPreferences.setBadgerRoute(main, new Gson().toJson(route));
        returnToMain();

        // The wait also needs the third row's travel time, so the comparison below is made between
        // legs that have both been timed.
        assertTrue(TestApp.idleUntil(() -> rowNames().size() == 3 && !rowText(2, R.id.text_travel_time).isEmpty()));
        assertEquals(rowText(1, R.id.text_travel_time), rowText(2, R.id.text_travel_time));    // equal legs of 0.05 degrees
    }

    @Test
    public void job31_addToOnAccountDetailsAddsAStop() throws Exception {
        // The user and its account exist before login here, so onRoutesTab reuses this email and
        // the accounts list has a row to open.
        signedUp();
        account("Alpha", 43.00, -89.40);
        onRoutesTab();
        // This setting picks the route side of the Add To action on account details.
        BadgerPreferences.setAddToRouteOrAddToCalendar(main, "Add to Route by default");
        // Page 1 of MainActivity's pager holds the accounts list; page 2, used by onRoutesTab,
        // holds Routes.
        main.selectViewpagerTab(1);
        RecyclerView accounts = main.accountFragment.getView().findViewById(R.id.recyclerView);
        assertTrue(TestApp.idleUntil(() -> accounts.getChildCount() > 0));
        accounts.getChildAt(0).findViewById(R.id.layoutAccounts).performClick();
        // Half a second for the transaction that shows account details before the fragment is
        // looked up by its tag.
        TestApp.idleFor(500);
        Fragment details = main.getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromAccount");
        details.getView().findViewById(R.id.textAddTo).performClick();

        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        // The badge updates straight away, before the Routes page is shown again.
        assertEquals("1", main.badge.getText().toString());
        main.selectViewpagerTab(2);
        // Back on page 2 the added account must be the only row.
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Alpha"))));
    }

    @Test
    public void job31_theTwentyFourthStopIsRefusedAndNothingIsPicked() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        BadgerRoute full = new BadgerRoute();
        // Indices 0 to 22 make 23 stops, with latitudes from "43.00" up to "43.022"; the refusal
        // message names 23 as the limit.
        for (int i = 0; i < 23; i++) {
            WayPoint point = new WayPoint();
            point.setName("Stop " + i);
            point.setLat("43.0" + i);
            point.setLng("-89.5");
            point.setLocation("POINT (-89.5 43.0" + i + ")");
            point.modPostion = i;
            full.waypoints.add(point);
        }
        BadgerPreferences.setBadgerRoute(main, new Gson().toJson(full));

        AddToRouteActivity add = openAddToRoute(R.id.btnAddLocation);
        // Add with nothing ticked only shows a toast and leaves the screen open.
        add.findViewById(R.id.textAdd).performClick();
        assertEquals("No accounts selected", ShadowToast.getTextOfLatestToast());

        // One more stop would make 24, so the refusal dialog is expected, the screen stays open
        // and the stored route keeps 23.
        tick(add, "Alpha");
        add.findViewById(R.id.textAdd).performClick();
        assertEquals(main.getString(R.string.cantAddMoreThan23Route), dialogMessage());
        assertFalse(add.isFinishing());
        assertEquals(23, BadgerPreferences.getBadgerRoute(main).waypoints.size());
    }

    @Test
    public void job31_tickedAccountsStayTickedWhenTheListIsUpdated() throws Exception {
        onRoutesTab();
        String[] names = {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf"};
        for (int i = 0; i < names.length; i++) {
            // Seven accounts at latitudes 43.00 to 43.06, so a rebuild of the list rebinds several
            // rows.
            account(names[i], 43.00 + i * 0.01, -89.40);
        }
        AddToRouteActivity add = openAddToRoute(R.id.btnAddLocation);
        tick(add, "Alpha");
        // filter("") rebuilds the list with every account; Alpha's tick has to survive the rebind
        // onto new row views.
        AccountList list = (AccountList) add.getSupportFragmentManager().findFragmentById(R.id.frameLayoutAddToRoute);
        list.filter("");
        RecyclerView accounts = add.findViewById(R.id.recyclerView);
        layOut(accounts);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            View row = accounts.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            // The first argument names the row in a failure message; only Alpha's box may be
            // checked.
            assertEquals(name, "Alpha".equals(name), ((android.widget.CheckBox) row.findViewById(R.id.chkBoxAddToRoute)).isChecked());
        }
        // After the rebuild Add still counts exactly one ticked account.
        add.findViewById(R.id.textAdd).performClick();
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, BadgerPreferences.getBadgerRoute(main).waypoints.size());
    }

    @Test
    public void job31_anAccountTickedByItsRowAndUntickedByItsBoxIsNotAdded() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        AddToRouteActivity add = openAddToRoute(R.id.btnAddLocation);
        // tick clicks the row, not its box; the box then shows checked, and clicking it must clear
        // the same selection that Add reads.
        tick(add, "Alpha");
        RecyclerView accounts = add.findViewById(R.id.recyclerView);
        android.widget.CheckBox box = accounts.getChildAt(0).findViewById(R.id.chkBoxAddToRoute);
        assertTrue(box.isChecked());
        box.performClick();
        add.findViewById(R.id.textAdd).performClick();
        assertEquals("No accounts selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job31_aReloadOrRefreshThatFailsOfflineShowsTheStopsAgain() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");
        // The reload flag is set on the stored route so that the return to MainActivity asks for
        // the route again while no server can be reached.
        BadgerRoute route = BadgerPreferences.getBadgerRoute(main);
        route.reload = true;
        BadgerPreferences.setBadgerRoute(main, new Gson().toJson(route));
        // The app's server setting is read from this system property; pointed at port 1 on the
        // loopback address, the requests are expected to fail.
        String server = System.getProperty("badgermap.server");
        System.setProperty("badgermap.server", "http://127.0.0.1:1");
        try {
            returnToMain();
            // Once the failed reload is over the progress bar is gone and the list of stops has to
            // be visible again rather than left hidden.
            assertTrue(TestApp.idleUntil(() -> main.routeFragment.progressBar.getVisibility() == View.GONE));
            assertEquals(View.VISIBLE, current().getView().findViewById(R.id.recyclerViewCurrentRoute).getVisibility());

            android.support.v4.widget.SwipeRefreshLayout swipe = current().swipeToRefreshCurrentRoute;
            // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
            // reflection and called as a pull-down would; the spinner must start and then stop
            // once the request fails.
            ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            assertTrue(swipe.isRefreshing());
            assertTrue(TestApp.idleUntil(() -> !swipe.isRefreshing()));
        } finally {
            // Restored in finally so a failing assertion does not leave later tests pointed at the
            // closed port.
            System.setProperty("badgermap.server", server);
        }
    }

    @Test
    public void job32_startTimeAndStartEndLocationsRescheduleTheStops() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Bravo");
        // This label text means no start location is set yet.
        assertEquals("+ Add Start/End Location", text(R.id.text_start_location));

        // The start is typed 0.10 degrees south of Alpha and the end 0.15 north of Bravo, both as
        // "lat,lng" text.
        startEnd(R.id.text_start_location, "42.90,-89.40", "43.20,-89.40");
        // The first stop now comes after the drive from the start, so it must no longer read
        // 09:00.
        assertTrue(TestApp.idleUntil(() -> "42.90,-89.40".equals(text(R.id.text_start_location)) && rowNames().size() == 2
                && !rowText(0, R.id.text_time).startsWith("09:00")));
        assertEquals("43.20,-89.40", text(R.id.text_end_location));

        current().getView().findViewById(R.id.text_start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:05 in 24-hour time; rows show "hh:mm a", so the first stop is expected to begin "02:"
        // as long as the drive from the start takes under an hour.
        picker.updateTime(14, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> rowText(0, R.id.text_time).startsWith("02:")));
        BadgerRoute route = BadgerPreferences.getBadgerRoute(main);
        // The picked time is stored as "HH:mm:ss" and as epoch millis and shown on the label as
        // "02:05 PM"; changing it leaves the route unsaved.
        assertEquals("14:05:00", route.start_time);
        assertEquals("42.90,-89.40", route.start_address);
        assertEquals("43.20,-89.40", route.destination_address);
        assertFalse(route.isSaved);
        assertEquals("02:05 PM", text(R.id.text_start_time));
        java.util.Calendar picked = java.util.Calendar.getInstance();
        picked.setTimeInMillis(route.start_time_in_millis);
        assertEquals("14:05", new SimpleDateFormat("HH:mm").format(picked.getTime()));

        // The route ends after the last stop and the drive from it to the end location.
        WayPoint last = route.waypoints.get(1);
        // Example of the sum below: a last stop at 02:40 PM with layover "30" and endDurationValue
        // "600" ends at 02:40 + 30 min + 600 s = 03:20 PM. Both strings are parsed as doubles and
        // truncated to int before being added.
        SimpleDateFormat clock = new SimpleDateFormat("hh:mm a");
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.setTime(clock.parse(last.modStartTimeString));
        end.add(java.util.Calendar.MINUTE, (int) Double.parseDouble(last.layover_minutes));
        end.add(java.util.Calendar.SECOND, (int) Double.parseDouble(route.endDurationValue));
        assertEquals(clock.format(end.getTime()), text(R.id.textEndTime));
    }

    @Test
    public void job32_aStartAddressWithAnAmpersandIsRoutedFrom() throws Exception {
        onRoutesTab();
        // The account's address becomes "Oak & Ash Street", the same text then typed raw as the
        // start; enc keeps the ampersand from splitting the form.
        account("Oak & Ash", 42.90, -89.40);
        account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");

        startEnd(R.id.text_start_location, "Oak & Ash Street", "");
        assertTrue(TestApp.idleUntil(() -> "Oak & Ash Street".equals(text(R.id.text_start_location))
                && !rowText(0, R.id.text_time).isEmpty() && !rowText(0, R.id.text_time).startsWith("09:00")));
        // A non-empty duration to the first stop shows that a leg from that start was timed.
        assertFalse(BadgerPreferences.getBadgerRoute(main).waypoints.get(0).durationFromPreviousValue.isEmpty());
    }

    @Test
    public void job33_draggingAStopReordersTheRouteAndNeedsSavingAgain() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        account("Charlie", 43.10, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Bravo", "Charlie");

        RecyclerView list = current().getView().findViewById(R.id.recyclerViewCurrentRoute);
        // The touch-helper callback is driven directly instead of a gesture: moving holder 0 onto
        // position 1 and then 2 carries Alpha to the end, and clearView ends the drag as releasing
        // it would.
        SimpleItemTouchHelperCallback drag = new SimpleItemTouchHelperCallback((CurrentRoutesAdapter) list.getAdapter());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        drag.clearView(list, first);

        // The list follows at once; the stored route once directions and times are back.
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Bravo", "Charlie", "Alpha"))
                && "Alpha".equals(BadgerPreferences.getBadgerRoute(main).waypoints.get(2).name)));
        BadgerRoute route = BadgerPreferences.getBadgerRoute(main);
        // The moved stop's modPostion is renumbered to its new index, 2, and the change clears
        // isSaved.
        assertEquals(2, route.waypoints.get(2).modPostion);
        assertFalse(route.isSaved);
    }

    @Test
    public void job34_aStopsLengthIsChangedAndAnotherStopRemoved() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        account("Charlie", 43.10, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Bravo", "Charlie");

        RouteDetailsFragment details = openStop(0);
        assertEquals("Alpha", ((TextView) details.getView().findViewById(R.id.textTitle)).getText().toString());
        // SHOW MAP fetches the stop's map picture through the app's server setting.
        details.getView().findViewById(R.id.show_street_view_button).performClick();
        android.widget.ImageView picture = details.getView().findViewById(R.id.addressMapView);
        // Waits until the fetched picture is set on the ImageView.
        assertTrue(TestApp.idleUntil(() -> picture.getDrawable() != null));
        // The length dialog lists labels; "1 hour" is expected to store layover_minutes "60" and
        // show "1:00" on the row.
        details.getView().findViewById(R.id.textLength).performClick();
        chooseItem("1 hour");
        // The toolbar's navigation button leaves the details; the looper is advanced a second so
        // the route is retimed before the rows are read.
        navigationButton(details.getView().findViewById(R.id.toolbar)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestApp.idleUntil(() -> rowNames().size() == 3 && "1:00".equals(rowText(0, R.id.text_length))));
        assertEquals("60", BadgerPreferences.getBadgerRoute(main).waypoints.get(0).layover_minutes);

        details = openStop(1);
        // Removing the middle stop leaves Alpha and Charlie, drops the badge to 2 and cuts the
        // stored route to two waypoints.
        details.getView().findViewById(R.id.btnRemoveAppointment).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Alpha", "Charlie"))));
        assertEquals("2", main.badge.getText().toString());
        assertEquals(2, BadgerPreferences.getBadgerRoute(main).waypoints.size());
    }

    @Test
    public void job34_aFiveMinuteLengthShowsAsHoursAndMinutes() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");

        RouteDetailsFragment details = openStop(0);
        details.getView().findViewById(R.id.textLength).performClick();
        // "5 mins" stores "5", and the row is expected to show the length as "00:05".
        chooseItem("5 mins");
        navigationButton(details.getView().findViewById(R.id.toolbar)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestApp.idleUntil(() -> rowNames().size() == 1 && "5".equals(BadgerPreferences.getBadgerRoute(main).waypoints.get(0).layover_minutes)));
        assertEquals("00:05", rowText(0, R.id.text_length));
    }

    @Test
    public void job34_aFixedStopsMarksStayOnItsRowWhenTheListScrolls() throws Exception {
        onRoutesTab();
        String[] names = {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot"};
        for (int i = 0; i < names.length; i++) {
            account(names[i], 43.00 + i * 0.05, -89.40);
        }
        addStops(R.id.btnAddLocation, names);

        RouteDetailsFragment details = openStop(0);
        ((android.widget.CompoundButton) details.getView().findViewById(R.id.switchStartTime)).setChecked(true);
        details.getView().findViewById(R.id.textStartTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        navigationButton(details.getView().findViewById(R.id.toolbar)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Without the pin the first stop comes at 09:00, so the row's late-time label is expected
        // to end in "Early" and the textSet mark to show on row 0.
        assertTrue(TestApp.idleUntil(() -> rowNames().size() == 6 && rowText(0, R.id.textLateTime).endsWith("Early")));
        RecyclerView list = current().getView().findViewById(R.id.recyclerViewCurrentRoute);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textSet).getVisibility());

        // A short list scrolled down binds the later stops into rows that showed others.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
        // The list is 100 pixels tall, so scrolling four row heights rebinds row 0's view to later
        // stops; none of them is pinned, so both marks must be GONE on every row now shown.
        list.scrollBy(0, 4 * list.getChildAt(0).getHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(View.GONE, row.findViewById(R.id.textSet).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.textLateTime).getVisibility());
        }
    }

    @Test
    public void job34_aLastStopWithADecimalLengthEndsTheRouteAfterIt() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");
        BadgerRoute route = BadgerPreferences.getBadgerRoute(main);
        // A length of "45.0" rather than a whole number; with the default 09:00 start and no end
        // location the route is expected to end at 09:00 + 45 min = 09:45 AM.
        route.waypoints.get(0).layover_minutes = "45.0";
        // The reload flag makes the tab take the edited route when MainActivity resumes.
        route.reload = true;
        BadgerPreferences.setBadgerRoute(main, new Gson().toJson(route));

        returnToMain();
        assertTrue(TestApp.idleUntil(() -> "09:45 AM".equals(text(R.id.textEndTime))));
    }

    @Test
    public void job34_aStopsWholeAddressGoesToTheMapsApp() throws Exception {
        onRoutesTab();
        // Posted by hand so the address holds "#" and "&"; enc keeps both inside the address
        // field.
        send("POST", "/api/2/customers/", "last_name=Alpha&address=" + enc("12 Main St #5 & Annex") + "&lat=43.0&lng=-89.4");
        addStops(R.id.btnAddLocation, "Alpha");

        openStop(0).getView().findViewById(R.id.imgNavigate).performClick();
        Intent navigate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The scheme-specific part comes back decoded, so the whole address, "#5 & Annex"
        // included, has to follow "0,0?q=".
        assertEquals("0,0?q=12 Main St #5 & Annex", navigate.getData().getSchemeSpecificPart());
    }

    @Test
    public void job34_aPlaceStopsTitleOpensThePlaceEachTime() throws Exception {
        onRoutesTab();
        BadgerRoute route = new BadgerRoute();
        WayPoint cafe = new WayPoint();
        // Type 2 and a place_id make this a place stop, unlike the type 1 stops with a customer_id
        // that savedOnServer builds.
        cafe.type = 2;
        cafe.setPlace_id("place-2");
        cafe.setName("Capitol Square Cafe");
        cafe.setAddress("2 E Main St, Madison");
        cafe.setLat("43.0744");
        cafe.setLng("-89.3829");
        cafe.setLocation("POINT (-89.3829 43.0744)");
        route.waypoints.add(cafe);
        BadgerPreferences.setBadgerRoute(main, new Gson().toJson(route));
        returnToMain();
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Capitol Square Cafe"))));
        android.support.v4.app.FragmentManager manager = main.getSupportFragmentManager();

        // Leaving the stop before its place has come is fine.
        openStop(0).getView().findViewById(R.id.textTitle).performClick();
        // Backed out straight after the tap, before the place details arrive; the two later title
        // taps must still each open PlaceDetailsFragment.
        manager.popBackStackImmediate();
        TestApp.idleFor(500);

        View title = openStop(0).getView().findViewById(R.id.textTitle);
        title.performClick();
        // The fragment on top is found by the routes container id.
        assertTrue(TestApp.idleUntil(() -> manager.findFragmentById(R.id.frameLayoutRoutesFragment) instanceof PlaceDetailsFragment));
        manager.popBackStackImmediate();
        // Popping the place leaves the stop's details on top, so the same title view can be tapped
        // again.
        assertTrue(manager.findFragmentById(R.id.frameLayoutRoutesFragment) instanceof RouteDetailsFragment);
        title.performClick();
        assertTrue(TestApp.idleUntil(() -> manager.findFragmentById(R.id.frameLayoutRoutesFragment) instanceof PlaceDetailsFragment));
    }

    @Test
    public void job35_optimizeReordersStopsThatAreOutOfOrder() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        account("Charlie", 43.10, -89.40);
        account("Delta", 43.15, -89.40);
        // Added out of latitude order: 43.00, 43.10, 43.05, 43.15.
        addStops(R.id.btnAddLocation, "Alpha", "Charlie", "Bravo", "Delta");
        View optimize = current().getView().findViewById(R.id.textOptimize);
        // With four stops optimize is offered even without a start location.
        assertTrue(optimize.isEnabled());

        optimize.performClick();

        // Optimizing is expected to put the stops in latitude order, disable the button and mark
        // the stored route optimized.
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"))));
        assertFalse(optimize.isEnabled());
        BadgerRoute route = BadgerPreferences.getBadgerRoute(main);
        assertTrue(route.isOptimized);
        assertEquals("Bravo", route.waypoints.get(1).name);
    }

    @Test
    public void job35_optimizeWithOnlyAnEndLocationKeepsEachStopOnce() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        account("Charlie", 43.10, -89.40);
        account("Delta", 43.15, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Charlie", "Bravo", "Delta");
        // Only the end is given; the blank start must leave startLatitude empty.
        startEnd(R.id.text_start_location, "", "43.20,-89.40");
        View optimize = current().getView().findViewById(R.id.textOptimize);
        assertTrue(TestApp.idleUntil(() -> "43.20,-89.40".equals(text(R.id.text_end_location)) && optimize.isEnabled()));
        assertEquals("", BadgerPreferences.getBadgerRoute(main).startLatitude);

        optimize.performClick();

        // Optimizing with an end only must neither drop nor repeat a stop, so the count stays
        // four.
        assertTrue(TestApp.idleUntil(() -> BadgerPreferences.getBadgerRoute(main).isOptimized && !optimize.isEnabled()));
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"))));
        assertEquals(4, BadgerPreferences.getBadgerRoute(main).waypoints.size());
    }

    @Test
    public void job35_optimizeIsOfferedOnlyWithEnoughStops() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Charlie", 43.10, -89.40);
        account("Bravo", 43.05, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Charlie", "Bravo");
        View optimize = current().getView().findViewById(R.id.textOptimize);
        // Three stops without a start of their own leave optimize disabled.
        assertFalse(optimize.isEnabled());

        // Three stops and a start of their own are enough.
        startEnd(R.id.text_start_location, "42.90,-89.40", "");
        assertTrue(TestApp.idleUntil(() -> "42.90,-89.40".equals(text(R.id.text_start_location)) && optimize.isEnabled()));
        // Setting the start enables optimize but does not reorder; Charlie stays before Bravo
        // until the button is pressed.
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), rowNames());
        assertFalse(BadgerPreferences.getBadgerRoute(main).isOptimized);
    }

    @Test
    public void job36_theRouteIsSavedAsMondayAndListedUnderSaved() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Bravo");

        SaveRouteActivity save = openSave();
        ((EditText) save.findViewById(R.id.edtRouteName)).setText("Monday");
        // Saving posts the route; the test waits for the screen to finish before going back to
        // MainActivity.
        save.findViewById(R.id.textSaveRoute).performClick();
        assertTrue(TestApp.idleUntil(save::isFinishing));
        returnToMain();

        BadgerRoute route = BadgerPreferences.getBadgerRoute(main);
        assertTrue(route.isSaved);
        assertEquals("Monday", route.name);
        assertEquals("Monday", main.routeFragment.toolbar_title.getText().toString());
        // The server holds one route with both waypoints.
        JsonArray onServer = get("/api/2/routes/").getAsJsonArray();
        assertEquals(1, onServer.size());
        assertEquals(2, onServer.get(0).getAsJsonObject().getAsJsonArray("waypoints").size());

        // Page 1 of the routes pager lists saved routes.
        main.routeFragment.selectTab(1);
        assertTrue(TestApp.idleUntil(() -> savedNames().equals(Arrays.asList("Monday"))));
    }

    @Test
    public void job36_theRoutesPagesComeBackWhenTheScreenIsRecreated() throws Exception {
        onRoutesTab();
        String alpha = account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");
        savedOnServer("Monday", alpha);
        main.routeFragment.selectTab(1);
        assertTrue(TestApp.idleUntil(() -> savedNames().equals(Arrays.asList("Monday"))));

        // recreate destroys MainActivity and builds a new instance, so main has to be read again
        // from the controller before use.
        controller.recreate();
        main = controller.get();
        main.selectViewpagerTab(2);
        assertTrue(TestApp.idleUntil(() -> savedNames().equals(Arrays.asList("Monday"))));
        // Tapping NEW on the rebuilt fragment must show constraintToolbar, and tab 0 must still
        // list the current stop.
        main.routeFragment.imgMenuNew.performClick();
        assertEquals(View.VISIBLE, main.routeFragment.constraintToolbar.getVisibility());
        main.routeFragment.selectTab(0);
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Alpha"))));
    }

    @Test
    public void job36_savingNeedsAName() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");

        SaveRouteActivity save = openSave();
        ((EditText) save.findViewById(R.id.edtRouteName)).setText("  ");
        // A name of two spaces is refused with a dialog; the screen stays open and nothing reaches
        // the server.
        save.findViewById(R.id.textSaveRoute).performClick();
        assertEquals("Please enter a name for the route.", dialogMessage());
        assertFalse(save.isFinishing());
        assertEquals(0, get("/api/2/routes/").getAsJsonArray().size());

        // Leaving the screen unsaved keeps the route unsaved.
        save.onBackPressed();
        assertFalse(BadgerPreferences.getBadgerRoute(main).isSaved);
    }

    @Test
    public void job37_anUnsavedRouteAsksBeforeClearAndNewClearsASavedOne() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");

        // Clear on an unsaved route first offers to save; the positive button opens
        // SaveRouteActivity and keeps the route.
        current().getView().findViewById(R.id.textClear).performClick();
        assertEquals("You haven't saved your current route,\n do you want to save first?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(started(main, SaveRouteActivity.class));
        assertNotNull(BadgerPreferences.getBadgerRoute(main));

        current().getView().findViewById(R.id.textClear).performClick();
        // The negative button clears without saving: the stored route becomes null, the badge
        // hides and the title resets to "Unnamed Route".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(BadgerPreferences.getBadgerRoute(main));
        assertEquals(View.GONE, main.badge.getVisibility());
        assertEquals(View.VISIBLE, current().emptyRoute.getVisibility());
        assertEquals("Unnamed Route", main.routeFragment.toolbar_title.getText().toString());

        addStops(R.id.btnAddLocation, "Alpha");
        SaveRouteActivity save = openSave();
        ((EditText) save.findViewById(R.id.edtRouteName)).setText("Tuesday");
        save.findViewById(R.id.textSaveRoute).performClick();
        assertTrue(TestApp.idleUntil(save::isFinishing));
        returnToMain();
        // Once the route is saved the menu label reads "NEW", and tapping it clears the route as
        // Clear did.
        assertEquals("NEW", main.routeFragment.imgMenuNew.getText().toString());
        main.routeFragment.imgMenuNew.performClick();
        assertNull(BadgerPreferences.getBadgerRoute(main));
        assertEquals(View.GONE, main.badge.getVisibility());
    }

    @Test
    public void job38_aSavedRouteIsLoadedAndAnotherDeleted() throws Exception {
        onRoutesTab();
        String alpha = account("Alpha", 43.00, -89.40);
        String bravo = account("Bravo", 43.05, -89.40);
        // The name is sent with a plus sign; the saved list and title below expect "Weekly Loop".
        savedOnServer("Weekly+Loop", alpha, bravo);
        String friday = savedOnServer("Friday", bravo);

        main.routeFragment.selectTab(1);
        // The saved list is expected as Friday, then Weekly Loop.
        assertTrue(TestApp.idleUntil(() -> savedNames().equals(Arrays.asList("Friday", "Weekly Loop"))));
        // Tapping a saved row loads it as the current route; the looper then runs 2.1 seconds and
        // the pager is expected back on page 0 with its stops and name.
        savedRow(1).performClick();
        TestApp.idleUntil(() -> BadgerPreferences.getBadgerRoute(main) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, main.routeFragment.mViewPager.getCurrentItem());
        assertTrue(TestApp.idleUntil(() -> rowNames().equals(Arrays.asList("Alpha", "Bravo"))));
        assertEquals("Weekly Loop", main.routeFragment.toolbar_title.getText().toString());

        // Coming back to the page reloads the list into a new adapter; editing starts once it has come.
        RecyclerView saved = main.routeFragment.savedRouteFragment.getView().findViewById(R.id.recyclerViewSavedRoutes);
        // The adapter in place now is kept to check that returning to the saved page swaps in a
        // new one.
        RecyclerView.Adapter<?> before = saved.getAdapter();
        main.routeFragment.selectTab(1);
        assertTrue(TestApp.idleUntil(() -> saved.getAdapter() != before && savedNames().size() == 2));
        // Row 0, Friday, is ticked and deleted; it must leave both the list and the server, where
        // its id then answers 404.
        main.routeFragment.imgMenuNew.performClick();
        savedRow(0).performClick();
        main.routeFragment.getView().findViewById(R.id.imgDelete).performClick();
        assertTrue(TestApp.idleUntil(() -> savedNames().equals(Arrays.asList("Weekly Loop"))));
        assertEquals(1, get("/api/2/routes/").getAsJsonArray().size());
        assertEquals(404, status("/api/2/routes/" + friday));
    }

    @Test
    public void job38_aTickedRouteStaysTickedWhenEditIsClosedAndOpenedAgain() throws Exception {
        onRoutesTab();
        String alpha = account("Alpha", 43.00, -89.40);
        // Six saved routes, one per day name, all with the same single stop.
        for (String day : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}) {
            savedOnServer(day, alpha);
        }
        main.routeFragment.selectTab(1);
        assertTrue(TestApp.idleUntil(() -> savedNames().size() == 6));
        main.routeFragment.imgMenuNew.performClick();
        // Row 0 is ticked in edit mode, the edit bar closed, the list laid out again and edit
        // reopened; only row 0 may still be checked.
        savedRow(0).performClick();
        main.routeFragment.getView().findViewById(R.id.imgClose).performClick();
        layOut(main.routeFragment.savedRouteFragment.getView().findViewById(R.id.recyclerViewSavedRoutes));
        main.routeFragment.imgMenuNew.performClick();
        for (int i = 0; i < 6; i++) {
            android.widget.CheckBox box = savedRow(i).findViewById(R.id.chkBoxSavedRoutes);
            assertEquals("row " + i, i == 0, box.isChecked());
        }
    }

    @Test
    public void job38_loadingOverAnUnsavedRouteAsksFirst() throws Exception {
        onRoutesTab();
        String alpha = account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        savedOnServer("Friday", alpha);
        addStops(R.id.btnAddLocation, "Bravo");

        main.routeFragment.selectTab(1);
        assertTrue(TestApp.idleUntil(() -> savedNames().size() == 1));
        // Another route is current and unsaved, so loading Friday prompts first; the negative
        // button loads it without saving.
        savedRow(0).performClick();
        assertEquals("You haven't saved your current route,\n do you want to save first?", dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(TestApp.idleUntil(() -> BadgerPreferences.getBadgerRoute(main) != null
                && "Friday".equals(BadgerPreferences.getBadgerRoute(main).name)));
    }

    @Test
    public void job39_routeStatsAreEmailedForTheCurrentRouteAndForSavedRoutes() throws Exception {
        onRoutesTab();
        String alpha = account("Alpha", 43.00, -89.40);
        String bravo = account("Bravo", 43.05, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Bravo");
        // The subject carries today's date as dd/MM/yyyy.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

        current().getView().findViewById(R.id.text_email_route_stats).performClick();
        // chosen unwraps the email intent from the chooser MainActivity started.
        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Route Stats on " + today, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must repeat the day total shown on screen and give each stop with its travel
        // distance.
        assertTrue(body, body.contains("Day Total: " + text(R.id.text_driving_meeting_total)));
        assertTrue(body, body.contains("Bravo: ") && body.contains("- Travel Distance: "));

        savedOnServer("Weekly", alpha, bravo);
        savedOnServer("Friday", bravo);
        main.routeFragment.selectTab(1);
        assertTrue(TestApp.idleUntil(() -> savedNames().size() == 2));
        main.routeFragment.imgMenuNew.performClick();
        // Both saved routes are ticked in edit mode before Email is pressed.
        savedRow(0).performClick();
        savedRow(1).performClick();
        main.routeFragment.savedRouteFragment.getView().findViewById(R.id.textEmailStats).performClick();
        Intent[] chooser = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (chooser[0] = chosen(main)) != null));
        body = chooser[0].getStringExtra(Intent.EXTRA_TEXT);
        // Friday's section must come before Weekly's in the body.
        assertTrue(body, body.indexOf("Route Stats  for Friday on " + today) < body.indexOf("Route Stats  for Weekly on " + today));
        assertTrue(body, body.contains("Distance: "));

        // A second send holds only the routes picked for it.
        main.routeFragment.savedRouteFragment.getView().findViewById(R.id.textEmailStats).performClick();
        // A second press with the same two routes ticked must produce the same body, with nothing
        // carried over from the first send.
        assertTrue(TestApp.idleUntil(() -> (chooser[0] = chosen(main)) != null));
        String again = chooser[0].getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(body, again);
    }

    @Test
    public void job40_routeModeStepsThroughStopsAndChecksInFromTheAccount() throws Exception {
        // Location permissions are granted before route mode starts, so no request is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        onRoutesTab();
        String alpha = account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Bravo");

        current().getView().findViewById(R.id.imgGo).performClick();
        // imgGo starts RouteModeActivity; its intent is taken from MainActivity's queue and the
        // activity built from it.
        Intent go = started(main, RouteModeActivity.class);
        RouteModeActivity mode = Robolectric.buildActivity(RouteModeActivity.class, go).setup().get();
        TextView stop = mode.findViewById(R.id.txtWayPointName);
        assertTrue(TestApp.idleUntil(() -> "Alpha".equals(stop.getText().toString())));
        // Next steps from Alpha to Bravo and, after the last stop, back to Alpha.
        mode.findViewById(R.id.textNext).performClick();
        assertEquals("Bravo", stop.getText().toString());
        mode.findViewById(R.id.textNext).performClick();
        assertEquals("Alpha", stop.getText().toString());

        // Check-in for the current stop opens CreateCheckInActivity with the stop's account id as
        // "Customer ID".
        mode.findViewById(R.id.textCheckIn).performClick();
        Intent checkIn = shadowOf(mode).getNextStartedActivity();
        assertEquals(CreateCheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        assertEquals(alpha, checkIn.getStringExtra("Customer ID"));

        // The route list shown from route mode has both stops but hides the add-location button.
        mode.findViewById(R.id.viewRouteButton).performClick();
        Intent view = shadowOf(mode).getNextStartedActivity();
        RouteModeHelperActivity list = Robolectric.buildActivity(RouteModeHelperActivity.class, view).setup().get();
        RecyclerView stops = list.findViewById(R.id.recyclerViewCurrentRoute);
        assertTrue(TestApp.idleUntil(() -> stops.getAdapter() != null && stops.getAdapter().getItemCount() == 2));
        assertEquals(View.GONE, list.findViewById(R.id.text_button_add_location).getVisibility());

        // Tapping the stop name opens the helper screen tagged "Customer", whose own check-in must
        // also carry Alpha's id.
        stop.performClick();
        Intent customer = shadowOf(mode).getNextStartedActivity();
        assertEquals("Customer", customer.getStringExtra("tag"));
        RouteModeHelperActivity account = Robolectric.buildActivity(RouteModeHelperActivity.class, customer).setup().get();
        TestApp.idleFor(500);
        account.findViewById(R.id.textCheckIn).performClick();
        Intent fromAccount = shadowOf(account).getNextStartedActivity();
        assertEquals(CreateCheckInActivity.class.getName(), fromAccount.getComponent().getClassName());
        assertEquals(alpha, fromAccount.getStringExtra("Customer ID"));
    }

    @Test
    public void job40_routeModeWithoutStopsOpensAndIgnoresTapsOnStartAndEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With no stored route, route mode still opens and its map has no markers.
        RouteModeActivity none = Robolectric.buildActivity(RouteModeActivity.class).setup().get();
        assertTrue(TestApp.idleUntil(() -> none.googleMaps != null));
        assertTrue(none.googleMaps.getMarkers().isEmpty());

        // A route holding only a start and an end, each as lat,lng text and as separate
        // coordinates, is expected to give two markers, and each marker tap is consumed, so
        // clickMarker returns true.
        BadgerRoute ends = new BadgerRoute();
        ends.start_address = "42.90,-89.40";
        ends.startLatitude = "42.90";
        ends.startLongitude = "-89.40";
        ends.destination_address = "43.20,-89.40";
        ends.destinationLatitude = "43.20";
        ends.destinationLongitude = "-89.40";
        BadgerPreferences.setBadgerRoute(RuntimeEnvironment.getApplication(), new Gson().toJson(ends));
        RouteModeActivity mode = Robolectric.buildActivity(RouteModeActivity.class).setup().get();
        assertTrue(TestApp.idleUntil(() -> mode.googleMaps != null && mode.googleMaps.getMarkers().size() == 2));
        assertTrue(mode.googleMaps.clickMarker(mode.googleMaps.getMarkers().get(0)));
        assertTrue(mode.googleMaps.clickMarker(mode.googleMaps.getMarkers().get(1)));
    }

    @Test
    public void job40_routeModeDrawsTheRouteOnceLocationIsGranted() throws Exception {
        BadgerRoute route = new BadgerRoute();
        for (int i = 0; i < 2; i++) {
            WayPoint point = new WayPoint();
            point.setName("Stop " + i);
            point.setLat("43.0" + i);
            point.setLng("-89.4");
            point.setLocation("POINT (-89.4 43.0" + i + ")");
            route.waypoints.add(point);
        }
        // The route carries this polyline string; before permission neither it nor any marker is
        // drawn.
        route.polyline = "_p~iF~ps|U_ulLnnqC";
        BadgerPreferences.setBadgerRoute(RuntimeEnvironment.getApplication(), new Gson().toJson(route));
        RouteModeActivity mode = Robolectric.buildActivity(RouteModeActivity.class).setup().get();
        assertTrue(TestApp.idleUntil(() -> mode.googleMaps != null));
        assertTrue(mode.googleMaps.getMarkers().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Request code 10 with grant results 0, the value of PackageManager.PERMISSION_GRANTED,
        // for both location permissions.
        mode.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0, 0});
        assertEquals(1, mode.googleMaps.getPolylines().size());
        assertEquals(3, mode.googleMaps.getMarkers().size());    // two stops and the selection
    }

    @Test
    public void job41_theRouteIsPushedAsEventsToTheDefaultCalendar() throws Exception {
        TestApp.grantCalendar();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "user@test.example");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        // A calendar row is inserted through the content resolver; its id becomes both the only
        // active calendar and the default.
        long work = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
        Calendar calendar = new Calendar();
        calendar.calendarID = (int) work;
        calendar.calendarName = "Work";
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(), Arrays.asList(String.valueOf(work)));
        BadgerPreferences.setDefaultCalendar(RuntimeEnvironment.getApplication(), calendar);
        onRoutesTab();
        String alpha = account("Alpha", 43.00, -89.40);
        account("Bravo", 43.05, -89.40);
        addStops(R.id.btnAddLocation, "Alpha", "Bravo");

        current().getView().findViewById(R.id.textCalendar).performClick();
        PushToCalendarActivity push = Robolectric.buildActivity(PushToCalendarActivity.class,
                started(main, PushToCalendarActivity.class)).setup().get();
        // The date shown on the push screen is read before Done so the success message can be
        // built from it.
        String date = ((TextView) push.findViewById(R.id.edtRouteDateCalendar)).getText().toString();
        shadowOf(push).clickMenuItem(R.id.action_done);
        // Done's work gets 2.1 seconds of main-looper time before the dialog and events are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // The date text is split on "/" and rejoined with "-", so "a/b/c" is expected to read
        // "a-b-c".
        String[] mdy = date.split("/");
        assertEquals("Successfully pushed to " + mdy[0] + "-" + mdy[1] + "-" + mdy[2], dialogMessage());
        // The first stop is expected at today's 09:00:00.000, the default start of a route.
        java.util.Calendar nine = java.util.Calendar.getInstance();
        nine.set(java.util.Calendar.HOUR_OF_DAY, 9);
        nine.set(java.util.Calendar.MINUTE, 0);
        nine.set(java.util.Calendar.SECOND, 0);
        nine.set(java.util.Calendar.MILLISECOND, 0);
        // Columns come back by index in projection order and rows in dtstart order, so Alpha
        // precedes Bravo; the eventStatus column is expected to hold Alpha's account id.
        try (Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "calendar_id", "eventStatus", "dtstart",
                "customAppPackage"}, null, null, "dtstart")) {
            assertEquals(2, events.getCount());
            events.moveToFirst();
            assertEquals("Alpha", events.getString(0));
            assertEquals(work, events.getLong(1));
            assertEquals(alpha, events.getString(2));
            assertEquals(nine.getTimeInMillis(), events.getLong(3));
            assertEquals("43.0,-89.4", events.getString(4));        // the device's geocoder placed the stop
            events.moveToNext();
            assertEquals("Bravo", events.getString(0));
        }
    }

    @Test
    public void job41_aCancelledPickerKeepsThePickedDayAndAStopWithoutTimesGetsNoEvent() throws Exception {
        TestApp.grantCalendar();
        BadgerRoute route = new BadgerRoute();
        for (String name : new String[]{"Alpha", "Bravo"}) {
            WayPoint point = new WayPoint();
            point.setName(name);
            route.waypoints.add(point);
        }
        // Only the first stop has start and end times; the second has none and must get no event.
        route.waypoints.get(0).modStartTimeString = "10:00 AM";
        route.waypoints.get(0).modEndTimeString = "10:30 AM";
        route.waypoints.get(1).modStartTimeString = null;
        route.waypoints.get(1).modEndTimeString = null;
        BadgerPreferences.setBadgerRoute(RuntimeEnvironment.getApplication(), new Gson().toJson(route));
        PushToCalendarActivity push = Robolectric.buildActivity(PushToCalendarActivity.class).setup().get();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);

        // OK on the date picker picks three days from now; reopening and cancelling must keep that
        // day.
        push.findViewById(R.id.edtRouteDateCalendar).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        push.findViewById(R.id.edtRouteDateCalendar).performClick();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(push).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // The expected start is the picked day at 10:00:00.000, matching Alpha's "10:00 AM".
        day.set(java.util.Calendar.HOUR_OF_DAY, 10);
        day.set(java.util.Calendar.MINUTE, 0);
        day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        try (Cursor events = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"title", "dtstart"}, null, null, "dtstart")) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals("Alpha", events.getString(0));
            assertEquals(day.getTimeInMillis(), events.getLong(1));
        }
    }

    @Test
    public void job41_closingTheScreenRightAfterDoneStillPushesWithoutADialog() throws Exception {
        TestApp.grantCalendar();
        BadgerRoute route = new BadgerRoute();
        WayPoint point = new WayPoint();
        point.setName("Alpha");
        point.modStartTimeString = "10:00 AM";
        point.modEndTimeString = "10:30 AM";
        route.waypoints.add(point);
        BadgerPreferences.setBadgerRoute(RuntimeEnvironment.getApplication(), new Gson().toJson(route));
        PushToCalendarActivity push = Robolectric.buildActivity(PushToCalendarActivity.class).setup().get();

        // finish is called straight after Done, before the looper runs; the push must still write
        // its event and show no dialog on the closed screen.
        shadowOf(push).clickMenuItem(R.id.action_done);
        push.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertNull(ShadowDialog.getLatestDialog());
        try (Cursor events = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"title"}, null, null, null)) {
            assertEquals(1, events.getCount());
        }
    }

    @Test
    public void job41_pushingAsksForCalendarPermissionAndForACalendar() throws Exception {
        onRoutesTab();
        account("Alpha", 43.00, -89.40);
        addStops(R.id.btnAddLocation, "Alpha");

        current().getView().findViewById(R.id.textCalendar).performClick();
        // The first tap without calendar permission requests it, with WRITE_CALENDAR as the second
        // name in the request.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);

        // With the permission but no active calendar the user is sent to the Calendar tab to choose one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // With permission but no active calendar a prompt appears; its positive button moves the
        // main pager to page 3.
        current().getView().findViewById(R.id.textCalendar).performClick();
        assertEquals("Please choose the calendar you would like to allow", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPagerMain)).getCurrentItem());
        Intent next;
        // Drains every started intent; none may be PushToCalendarActivity.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(next.getComponent() != null && PushToCalendarActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    // ---- helpers ----

    /** Logs a new user in as LoginActivity does, keeping MainActivity's controller, and opens the Routes tab. */
    private void onRoutesTab() throws Exception {
        // Signs up only when no user exists yet, so a user made by an earlier signedUp keeps its
        // accounts.
        if (email == null) {
            signedUp();
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(TestApp.PASSWORD);
        // Login runs against the server; the test waits for LoginActivity to start its next screen
        // and builds MainActivity from that intent under its own controller.
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null));
        controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = controller.get();
        // From here the helper requests use the token the app stored.
        token = BadgerPreferences.getToken(main);
        // Page 2 is Routes; the wait covers the nested current-route fragment getting its view.
        main.selectViewpagerTab(2);
        assertTrue(TestApp.idleUntil(() -> main.routeFragment != null && main.routeFragment.currentRouteFragment != null
                && main.routeFragment.currentRouteFragment.getView() != null));
    }

    /** A new user on the stub server, with a token for setting up its data before it logs in. */
    private void signedUp() throws Exception {
        // The user logs in once over HTTP here so accounts and routes can be made before the app
        // itself logs in.
        email = TestApp.signUp();
        token = send("POST", "/api/2/login/", "username=" + enc(email) + "&password=" + TestApp.PASSWORD)
                .getAsJsonObject().get("token").getAsString();
    }

    /** Back on MainActivity after another screen closed. */
    private void returnToMain() {
        // Pausing and resuming stands in for coming back from another activity; 100 ms lets posted
        // work run.
        controller.pause().resume();
        TestApp.idleFor(100);
    }

    private CurrentRouteFragment current() {
        return main.routeFragment.currentRouteFragment;
    }

    private String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the button, takes AddToRouteActivity's intent, builds it and waits for the account
     * rows to be bound.
     */
    private AddToRouteActivity openAddToRoute(int button) {
        current().getView().findViewById(button).performClick();
        Intent intent = started(main, AddToRouteActivity.class);
        AddToRouteActivity add = Robolectric.buildActivity(AddToRouteActivity.class, intent).setup().get();
        RecyclerView accounts = add.findViewById(R.id.recyclerView);
        assertTrue(TestApp.idleUntil(() -> accounts.getAdapter() != null && accounts.getChildCount() > 0));
        return add;
    }

    private void tick(AddToRouteActivity add, String name) {
        RecyclerView accounts = add.findViewById(R.id.recyclerView);
        // Only bound views can be matched, so the list is laid out tall first; the row layout, not
        // its checkbox, is clicked, and a missing name fails the test.
        layOut(accounts);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            View row = accounts.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(R.id.layoutAccounts).performClick();
                return;
            }
        }
        throw new AssertionError("no account row " + name);
    }

    /** Ticks the accounts on AddToRouteActivity in this order, adds them and waits for the route to show them. */
    private void addStops(int button, String... names) {
        // Counting the rows first lets stops be appended to a non-empty route; the wait needs the
        // newest row's time, at index before + names.length - 1, which is 2 when three stops go
        // onto an empty route.
        int before = rowNames().size();
        AddToRouteActivity add = openAddToRoute(button);
        for (String name : names) {
            tick(add, name);
        }
        add.findViewById(R.id.textAdd).performClick();
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        // Add closes the screen once the stops are taken; returnToMain then brings MainActivity
        // back to show them.
        assertTrue(add.isFinishing());
        returnToMain();
        assertTrue(TestApp.idleUntil(() -> rowNames().size() == before + names.length
                && !rowText(names.length - 1 + before, R.id.text_time).isEmpty()));
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        // Returns an empty list while the fragment, its view, the adapter or the list is not
        // showing, so idleUntil predicates can call it at any time; the filledRoute container must
        // be visible too.
        if (current() == null || current().getView() == null) {
            return names;
        }
        RecyclerView list = current().getView().findViewById(R.id.recyclerViewCurrentRoute);
        if (list.getAdapter() == null || list.getVisibility() != View.VISIBLE || current().filledRoute.getVisibility() != View.VISIBLE) {
            return names;
        }
        layOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A position with no bound holder gives null, so a comparison with a list of names
            // fails instead of throwing.
            names.add(holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    private String rowText(int position, int id) {
        RecyclerView list = current().getView().findViewById(R.id.recyclerViewCurrentRoute);
        // An unbound position gives "".
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Times read "hh:mm a"; newer locale data puts a narrow no-break space before AM/PM.
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString().replaceAll("[\\u00a0\\u202f]", " ");
    }

    /**
     * An exact 480 by 4000 pixel size makes the list tall enough to bind the handful of rows these
     * tests create; calling it again after data changes rebinds them.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** Opens the start/end screen from the given label, types both addresses and hands them back. */
    private void startEnd(int label, String start, String end) {
        // The label starts StartEndLocationActivity; after Done its result code and intent are
        // handed to MainActivity by receiveResult, because the screen is built separately rather
        // than launched by MainActivity.
        current().getView().findViewById(label).performClick();
        Intent request = started(main, StartEndLocationActivity.class);
        StartEndLocationActivity screen = Robolectric.buildActivity(StartEndLocationActivity.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.edtStartLocation)).setText(start);
        ((EditText) screen.findViewById(R.id.edtEndLocation)).setText(end);
        screen.findViewById(R.id.textDone).performClick();
        // Done must close the screen; a blank start or end is typed as "" to set only one side.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        returnToMain();
    }

    private RouteDetailsFragment openStop(int position) {
        RecyclerView list = current().getView().findViewById(R.id.recyclerViewCurrentRoute);
        // Clicking the row opens RouteDetailsFragment under the tag "RouteDetailsFragment"; 200 ms
        // lets the transaction run.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.constraintCurrentRoute).performClick();
        TestApp.idleFor(200);
        RouteDetailsFragment details = (RouteDetailsFragment) main.getSupportFragmentManager().findFragmentByTag("RouteDetailsFragment");
        assertNotNull(details);
        return details;
    }

    /**
     * Returns the first ImageButton child of the toolbar, taken as its navigation button; fails if
     * there is none.
     */
    private static View navigationButton(android.support.v7.widget.Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** The next screen of this class that the activity started (others started meanwhile are passed over). */
    private static Intent started(android.app.Activity activity, Class<?> screen) {
        // Intents of other classes met on the way are consumed, so a later call cannot find them.
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** The next started screen that is a chooser, and the Intent it offers. */
    private static Intent chosen(android.app.Activity activity) {
        // Returns null when the queue runs out, so idleUntil can retry until the chooser appears;
        // like started, it consumes the intents it skips.
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                return next.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        return null;
    }

    private SaveRouteActivity openSave() {
        // textSave starts SaveRouteActivity, built from the intent MainActivity queued.
        current().getView().findViewById(R.id.textSave).performClick();
        Intent intent = started(main, SaveRouteActivity.class);
        return Robolectric.buildActivity(SaveRouteActivity.class, intent).setup().get();
    }

    private List<String> savedNames() {
        List<String> names = new ArrayList<>();
        SavedRouteFragment saved = main.routeFragment.savedRouteFragment;
        // Same empty-list rules as rowNames, for the saved-routes page.
        if (saved == null || saved.getView() == null) {
            return names;
        }
        RecyclerView list = saved.getView().findViewById(R.id.recyclerViewSavedRoutes);
        if (list.getAdapter() == null || list.getVisibility() != View.VISIBLE) {
            return names;
        }
        layOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            names.add(holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the row's constraintSavedRoutes view, which takes the tap; an unbound position
     * throws.
     */
    private View savedRow(int position) {
        RecyclerView list = main.routeFragment.savedRouteFragment.getView().findViewById(R.id.recyclerViewSavedRoutes);
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.constraintSavedRoutes);
    }

    private static String dialogMessage() {
        // Reads the message view of the latest dialog, of either AlertDialog class; with no dialog
        // shown this throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog; its click is handled on the main looper. */
    private static void press(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Only a support AlertDialog can be pressed this way; 100 ms lets the click's handler run.
        TestApp.idleFor(100);
    }

    private static void chooseItem(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list comes from whichever AlertDialog class was shown; items match on toString, and
        // performItemClick gets a newly made row view.
        ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    // ---- set-up on the stub server ----

    /** An account with one location, created on the stub server; returns its id. */
    private String account(String name, double lat, double lng) throws Exception {
        // Name and "<name> Street" are URL-encoded; lat and lng go in as Java prints doubles, so
        // 43.00 is sent as "43.0".
        JsonObject reply = send("POST", "/api/2/customers/", "last_name=" + enc(name) + "&address=" + enc(name + " Street")
                + "&lat=" + lat + "&lng=" + lng).getAsJsonObject();
        // The reply nests the new account under "customer".
        return reply.getAsJsonObject("customer").get("id").getAsString();
    }

    /** A route saved on the stub server with one stop per account id; returns its id. */
    private String savedOnServer(String name, String... accountIds) throws Exception {
        JsonArray points = new JsonArray();
        for (int i = 0; i < accountIds.length; i++) {
            // Each account is read back so its stop takes the server's full_name and first
            // location.
            JsonObject customer = get("/api/2/customers/" + accountIds[i]).getAsJsonObject();
            JsonObject location = customer.getAsJsonArray("locations").get(0).getAsJsonObject();
            JsonObject point = new JsonObject();
            // Ids are "wp-" + route name + index, as in "wp-Friday0"; each stop gets a 30-minute
            // layover and a position equal to its index.
            point.addProperty("id", "wp-" + name + i);
            point.addProperty("type", 1);
            point.addProperty("name", customer.get("full_name").getAsString());
            point.addProperty("lat", location.get("lat").getAsString());
            point.addProperty("lng", location.get("lng").getAsString());
            // Longitude comes first: lat "43.0" and lng "-89.4" give "POINT (-89.4 43.0)".
            point.addProperty("location", "POINT (" + location.get("lng").getAsString() + " " + location.get("lat").getAsString() + ")");
            point.addProperty("customer_id", accountIds[i]);
            point.addProperty("layover_minutes", "30");
            point.addProperty("position", i);
            point.addProperty("modPostion", i);
            points.add(point);
        }
        // The waypoint array goes as one encoded JSON string in the form field.
        JsonObject reply = send("POST", "/api/2/routes/", "name=" + enc(name) + "&waypoints=" + enc(points.toString())).getAsJsonObject();
        return reply.get("id").getAsString();
    }

    private JsonElement get(String path) throws Exception {
        // Sends no form, so like send it still requires a 200.
        return send("GET", path, null);
    }

    private int status(String path) throws Exception {
        // Does not assert the code, so a 404 can be checked.
        return connect("GET", path, null).getResponseCode();
    }

    private JsonElement send(String method, String path, String form) throws Exception {
        HttpURLConnection connection = connect(method, path, form);
        // Any code other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        // "\\A" matches only at the start of input, so next() returns the whole body; an empty
        // body yields "null", which parses to JsonNull.
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.hasNext() ? s.next() : "null");
        }
    }

    private HttpURLConnection connect(String method, String path, String form) throws Exception {
        // Every request carries the current token.
        return TestApp.connect(method, path, token, form);
    }

    private static String enc(String value) throws Exception {
        // Form encoding turns spaces into "+" and escapes "&", "#" and "+".
        return URLEncoder.encode(value, "UTF-8");
    }
}
