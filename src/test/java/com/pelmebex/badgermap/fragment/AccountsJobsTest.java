/*
 * Exercises the Accounts tab of MainActivity and everything it opens: the alphabetical and recent
 * lists, search, the four-tab account details, the create and edit form, deletion, and check-ins
 * with their history, all against the stub server. setUp resets AppData flags, signs up a fresh
 * user and fetches its API token. With that token each test seeds accounts and appointments
 * through the server's REST API before the app loads them. openAccountsTab then logs in through
 * LoginActivity and keeps the MainActivity controller, which tests use to recreate, pause or
 * resume the screen. Afterwards tests read the server's state back through call to check what the
 * app sent. TestApp.idleUntil waits in real time for answers, while advance only moves the
 * looper's clock.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.TestApp;
import com.pelmebex.badgermap.activity.AddAppointment;
import com.pelmebex.badgermap.activity.AddToRouteActivity;
import com.pelmebex.badgermap.activity.CreateAccountActivity;
import com.pelmebex.badgermap.activity.CreateCheckInActivity;
import com.pelmebex.badgermap.activity.HistoryDetailActivity;
import com.pelmebex.badgermap.activity.LoginActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.adapter.CreateCheckinAdapter;
import com.pelmebex.badgermap.adapter.CreateNewCheckinsAdapter;
import com.pelmebex.badgermap.adapter.HistoryOnClickDetailAdapter;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.Customer_Contacts;
import com.pelmebex.badgermap.utils.AppData;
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

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.pelmebex.badgermap.TestApp.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 to 29: the Accounts tab, account details, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {

    /**
     * The e-mail of the user signed up for this test, typed into the login form by
     * openAccountsTab.
     */
    private String email;
    /**
     * That user's API token, sent as the Authorization header when a test seeds or reads server
     * data behind the app's back.
     */
    private String token;
    /**
     * The controller is kept so tests can recreate, pause and resume MainActivity. After recreate,
     * main must be read from it again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestApp.server();
        // AppData lives as long as the JVM: the flags these screens read start as after a fresh start.
        AppData.setSearchEditValue(false);
        AppData.setNewCheckInAdded(false);
        AppData.setDetailsOpenedFromMultipleAccounts(false);
        AppData.setNewlyCreatedId(null);
        // Each test gets its own new user, so its account list on the server starts empty;
        // createRefuses relies on this when it expects zero customers.
        email = TestApp.signUp();
        // Logs in through the API with a form body, not through the screen, and keeps the token
        // field of the JSON answer for the seeding calls.
        token = JsonParser.parseString(call("POST", "/api/2/login/", null, "username=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + TestApp.PASSWORD)).getAsJsonObject().get("token").getAsString();
    }

    // ---- 18 to 20: the list, recent accounts, search ----

    @Test
    public void accountListIsAlphabeticalWithSectionLettersAndTheIndexScrollsToALetter() throws Exception {
        // Seeds twelve names starting "Acme" and twelve starting with a lower-case "cypress",
        // lettered A to L, then Birch Supply: 25 accounts in all.
        for (int i = 0; i < 12; i++) {
            account("Acme " + (char) ('A' + i), "");
            account("cypress " + (char) ('A' + i), "");
        }
        account("Birch Supply", "");
        openAccountsTab();

        RecyclerView list = accountRecycler();
        // Sorting ignores case. So the order is Acme A to L at positions 0 to 11, Birch Supply at
        // 12, then cypress A to L at 13 to 24.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 25));
        assertEquals("Acme A", rowName(list, 0));
        assertEquals("A", sectionOf(list, 0));
        // The second Acme row shares the letter A, so its section title is hidden and sectionOf
        // gives null.
        assertNull(sectionOf(list, 1));
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // Touching the "B" of the index brings Birch Supply, the first B, to the top.
        View index = main.accountFragment.accountList.index_layout;
        // The index is taken as 26 equal bands, one per letter. For a 520-pixel index each band is
        // 20 pixels, and 1.5 bands, y=30, falls in the middle of B.
        float letterHeight = index.getHeight() / 26f;
        index.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, letterHeight * 1.5f, 0));
        TestApp.idleFor(100);
        // Birch Supply comes after the twelve Acme rows, so it sits at position 12 and must now be
        // the first visible row.
        assertEquals(12, layout.findFirstVisibleItemPosition());
        assertEquals("Birch Supply", rowName(list, 12));
        assertEquals("B", sectionOf(list, 12));
    }

    @Test
    public void theListComesBackWhenTheScreenIsRecreated() throws Exception {
        account("Oak Dental", "");
        openAccountsTab();
        assertTrue(TestApp.idleUntil(() -> accountRecycler().getAdapter() != null && accountRecycler().getAdapter().getItemCount() == 1));

        // recreate destroys the activity and builds a new one, so main is read again from the
        // controller and the old reference is dropped.
        controller.recreate();
        main = controller.get();
        // Leaving the Accounts tab and coming back selects it on the new instance as a user would.
        main.selectViewpagerTab(0);
        main.selectViewpagerTab(1);
        TestApp.idleFor(300);
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        assertEquals("Oak Dental", rowName(list, 0));
    }

    @Test
    public void offlineTheListSaysSoAndAPullToRefreshStops() throws Exception {
        openAccountsTab();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow models having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowToast.reset();
        // Building AddToRouteActivity while offline must show the offline toast from its own
        // setup.
        Robolectric.buildActivity(AddToRouteActivity.class).setup();
        assertTrue(ShadowToast.showedToast("No Internet Connection"));

        ShadowToast.reset();
        SwipeRefreshLayout swipe = main.accountFragment.accountList.swipeRefreshLayout;
        // Reflection reads SwipeRefreshLayout's private listener so onRefresh can be called
        // directly, as a finished pull would, without simulating the drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(ShadowToast.showedToast("No Internet Connection"));
        // The spinner must be stopped, otherwise an offline pull would leave it spinning.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void openedAccountsShowUnderRecentNewestFirstAndTheBoxFiltersThem() throws Exception {
        account("Oak Dental", "");
        account("Pine Hardware", "");
        openAccountsTab();
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        // Opens Oak Dental first and Pine Hardware second, so Pine Hardware is the newer entry and
        // must come first under Recent.
        for (int position : new int[]{0, 1}) {
            openDetailsFromList(position);
            main.onBackPressed();
            // Runs the looper's clock on so the closing details screen finishes its delayed work
            // before the next open.
            advance(1000);
            // The recent table keeps the time to the second.
            TestApp.idleFor(1100);
        }

        selectAccountsPage(1);
        RecyclerView recent = main.accountFragment.recentFragment.getView().findViewById(R.id.recyclerView);
        assertTrue(TestApp.idleUntil(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 2));
        assertEquals("Pine Hardware", recentName(recent, 0));
        assertEquals("Oak Dental", recentName(recent, 1));

        // Lower-case "oak" still matches Oak Dental, so the Recent filter ignores case.
        main.accountFragment.edt_search_account.setText("oak");
        assertTrue(TestApp.idleUntil(() -> recent.getAdapter().getItemCount() == 1));
        assertEquals("Oak Dental", recentName(recent, 0));
    }

    @Test
    public void searchAsksTheServerForTypedOrSpokenTextAndAnEmptyBoxBringsBackTheList() throws Exception {
        account("Maple Cafe", "");
        account("Cedar Bakery", "");
        account("Maple Garage", "");
        openAccountsTab();
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));

        main.accountFragment.edt_search_account.setText("maple");
        // Of the three accounts, only the two Maple ones contain "maple", so the server's answer
        // holds two rows.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 2));
        // The count changes before the rows are rebound; the extra idle lets the names be read.
        TestApp.idleFor(100);
        assertEquals("Maple Cafe", rowName(list, 0));
        assertEquals("Maple Garage", rowName(list, 1));

        // The microphone asks a recognizer for speech; its best result goes into the box.
        main.accountFragment.getView().findViewById(R.id.imgMic).performClick();
        // The microphone uses startActivityForResult, so its intent is taken from the shadow's
        // for-result list.
        Intent speech = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("cedar");
        heard.add("seder");
        // The recognizer's answer lists "cedar" before "seder", and only the first result may end
        // up in the box.
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("cedar", main.accountFragment.edt_search_account.getText().toString());
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 1));
        TestApp.idleFor(100);
        assertEquals("Cedar Bakery", rowName(list, 0));

        main.accountFragment.edt_search_account.setText("nothing like it");
        // A search without matches keeps the list and says so in a toast, so the wait is on the
        // toast text.
        assertTrue(TestApp.idleUntil(() -> "No Records found".equals(ShadowToast.getTextOfLatestToast())));

        main.accountFragment.edt_search_account.setText("");
        // Emptying the box returns to the full list of all three accounts.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 3));
    }

    // ---- 21 to 23: details, notes, contact ----

    @Test
    public void detailsShowTheAccountOnItsFourTabs() throws Exception {
        // The address is given as "lat, lng" text, so both the Location tab's address and its
        // coordinates come from it.
        account("Willow Books", "&phone_number=608-555-0100&email=" + URLEncoder.encode("shop@willow.test", "UTF-8")
                + "&custom_text2=Partner", "43.0731, -89.4012");
        openAccountsTab();
        openDetailsFromList(0);
        View tab = tabView(0);
        assertEquals("Willow Books", ((TextView) tab.findViewById(R.id.text_name)).getText().toString());
        // detailRows maps each shown label to its value. The "Last Check-in " label ends in a
        // space, which the lookup must match.
        Map<String, String> rows = detailRows();
        assertEquals("608-555-0100", rows.get("Phone"));
        assertEquals("shop@willow.test", rows.get("Email"));
        assertEquals("No check-ins", rows.get("Last Check-in "));
        // custom_text2 is shown under the Account Type label; the link test relies on the same
        // row.
        assertEquals("Partner", rows.get("Account Type"));

        View location = tabView(1);
        assertEquals("43.0731, -89.4012", ((TextView) location.findViewById(R.id.textLocationAddress)).getText().toString());
        assertTrue(((TextView) location.findViewById(R.id.textLocationCoordinates)).getText().toString().startsWith("43.0731"));

        // Tab 3 is History. Its empty view shows once the server has answered that the new account
        // has no check-ins.
        assertTrue(TestApp.idleUntil(() -> tabView(3).findViewById(R.id.textEmpty).getVisibility() == View.VISIBLE));
    }

    @Test
    public void navigateOnTheDetailsSearchesTheWholeAddress() throws Exception {
        // The lat and lng extras give the account a place, while the address text holds a "#",
        // which the navigation link has to keep.
        account("Suite Shop", "&lat=43.07&lng=-89.39", "100 State St #5, Madison");
        openAccountsTab();
        openDetailsFromList(0);
        // The details' other tabs start activities on opening. They are drained here so the next
        // intent read is the one from Navigate.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drops what the other tabs started.
        }
        details().getView().findViewById(R.id.textNavigate).performClick();
        Intent navigate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // In a URI a raw "#" starts the fragment, which would cut the query at "St ". The whole
        // address must survive in the scheme-specific part.
        assertEquals("0,0?q=100 State St #5, Madison", navigate.getData().getSchemeSpecificPart());
    }

    @Test
    public void anAccountWithoutALocationIsCheckedInAndAddedToTheCalendarWithoutCoordinates() throws Exception {
        account("Nowhere Nursery", "");
        openAccountsTab();
        openDetailsFromList(0);
        DetailsFragment details = details();
        // Clears the locations of the customer held in memory by the details fragment; the server
        // copy keeps its place.
        details.customer.getLocations().clear();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drops what the other tabs started.
        }

        details.getView().findViewById(R.id.textCheckIn).performClick();
        Intent checkIn = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateCheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        // Without a location the form gets no Latitude extra at all, rather than a zero.
        assertFalse(checkIn.hasExtra("Latitude"));

        // Add to Route leaves out an account it cannot place.
        BadgerPreferences.setAddToRouteOrAddToCalendar(main, "Add to Route by default");
        // Moves the looper clock over a second before the tap on Add To.
        advance(1100);
        details.getView().findViewById(R.id.textAddTo).performClick();
        // With Add to Route as the default and no place to route to, nothing is stored as the
        // route.
        assertNull(BadgerPreferences.getBadgerRoute(main));

        // The calendar path needs the permissions granted, an active calendar id, and a default
        // calendar with the same id 1.
        TestApp.grantCalendar();
        BadgerPreferences.setActiveCalendarIds(main, Collections.singletonList("1"));
        Calendar calendar = new Calendar();
        calendar.calendarID = 1;
        BadgerPreferences.setDefaultCalendar(main, calendar);
        // The preference is set to the exact string resource the app compares against to choose
        // the calendar path.
        BadgerPreferences.setAddToRouteOrAddToCalendar(main, main.getString(R.string.addToCalendarByDefault));
        advance(1100);
        details.getView().findViewById(R.id.textAddTo).performClick();
        Intent appointment = shadowOf(main).getNextStartedActivity();
        assertEquals(AddAppointment.class.getName(), appointment.getComponent().getClassName());
        // No coordinates are passed to the appointment form for an account without a location.
        assertNull(appointment.getStringExtra("latitude_Longitude"));
    }

    @Test
    public void grantingCalendarOnTheDetailsExcludesOnlyTheInactiveCalendars() throws Exception {
        account("Cedar Cafe", "");
        openAccountsTab();
        openDetailsFromList(0);
        TestApp.grantCalendar();
        ContentValues work = new ContentValues();
        work.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        // Adds a calendar to the device's calendar provider; parseId takes the new row id from the
        // returned URI.
        String workId = String.valueOf(ContentUris.parseId(main.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, work)));
        BadgerPreferences.setActiveCalendarIds(main, Collections.singletonList(workId));
        // Calls the fragment's permission callback directly with the request code 1111 and both
        // calendar permissions granted, as the system would after the user's answer.
        details().onRequestPermissionsResult(1111,
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The device's own calendar is not active, so it alone is excluded.
        assertFalse(BadgerPreferences.getExcludedCalendarIds(main).contains(workId));
        // Exactly one id is excluded: the provider holds Work and one other calendar.
        assertEquals(1, BadgerPreferences.getExcludedCalendarIds(main).size());
    }

    @Test
    public void anAccountRemovedMeanwhileShowsCouldNotFindAccount() throws Exception {
        String id = account("Gone Goods", "");
        openAccountsTab();
        RecyclerView list = accountRecycler();
        // Waits until the first row has a view to tap, since the list loads after the tab opens.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null));
        // The account is removed on the server while the list still shows it, so the tap asks for
        // an account that no longer exists.
        call("DELETE", "/api/2/customers/" + id + "/", token, null);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutAccounts).performClick();
        // dialogMessage gives "" while no dialog is open, so the wait keeps polling until the
        // removed-account message appears.
        assertTrue(TestApp.idleUntil(() -> main.getString(R.string.removedFromSystem).equals(dialogMessage(ShadowDialog.getLatestDialog()))));
    }

    @Test
    public void notesAreSavedToTheAccountWithTheirDate() throws Exception {
        // In form encoding "+" stands for a space, so the stored note is "Old note".
        String id = account("Aspen Florist", "&notes=Old+note");
        openAccountsTab();
        openDetailsFromList(0);
        // Tab 2 holds the notes, prefilled from the account.
        View notes = tabView(2);
        EditText box = notes.findViewById(R.id.editNotes);
        assertEquals("Old note", box.getText().toString());

        box.setText("Ask for the spring order");
        notes.findViewById(R.id.buttonSaveNotes).performClick();
        // The last-saved label is filled only after the save is answered, so its text marks the
        // end of the request.
        assertTrue(TestApp.idleUntil(() -> !((TextView) notes.findViewById(R.id.textNotesLastSaved)).getText().toString().isEmpty()));
        assertEquals("Ask for the spring order", customer(id).get("notes").getAsString());
    }

    @Test
    public void phoneEmailAndLinkRowsCallMailAndBrowse() throws Exception {
        account("Elm Studio", "&phone_number=608-555-0199&email=" + URLEncoder.encode("hi@elm.test", "UTF-8")
                + "&custom_text2=" + URLEncoder.encode("https://elm.test/shop", "UTF-8"));
        // Location is granted, so the Map tab has no permission request of its own pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        openAccountsTab();
        openDetailsFromList(0);
        // All three rows are looked up by their label in the Info tab's list.
        RecyclerView rows = tabView(0).findViewById(R.id.accountDetailsRecycler);

        // Phone: the number in a dialog; Call places the call once CALL_PHONE is granted.
        valueView(rows, "Phone").performClick();
        // The phone row opens a support-library AlertDialog, not a framework one, hence this cast.
        android.support.v7.app.AlertDialog phone = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("608-555-0199", dialogMessage(phone));
        // Drains the intents the other tabs started, so the next intent read comes from the Call
        // button.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drops what the other tabs started.
        }
        phone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
        // Without the permission it only asks for it.
        Intent ask = shadowOf(main).getNextStartedActivity();
        // Without CALL_PHONE the tap only requests the permission; Robolectric records that
        // request as a started intent with this action and the permission names.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Manifest.permission.CALL_PHONE, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // With the permission granted, the same button now places the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is put into the tel: URI exactly as stored, dashes included.
        assertEquals("tel:608-555-0199", call.getDataString());

        valueView(rows, "Email").performClick();
        // E-mail goes through a chooser, whose EXTRA_INTENT holds the real SENDTO intent with the
        // mailto address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("hi@elm.test", mail.getData().getSchemeSpecificPart());

        // The Account Type row holds a URL here, and tapping it opens that URL with ACTION_VIEW.
        valueView(rows, "Account Type").performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://elm.test/shop", link.getDataString());
    }

    // ---- 24 to 26: create, edit, delete ----

    @Test
    public void createdAccountIsOnTheServerAndShowsInTheListAsNew() throws Exception {
        // One existing account is needed so the new one can be told apart by position and badge.
        account("Acorn Labs", "");
        openAccountsTab();
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));

        main.accountFragment.accountList.getView().findViewById(R.id.fab_accounts).performClick();
        // startedForm checks that the floating button started CreateAccountActivity and builds the
        // form from that intent.
        CreateAccountActivity form = startedForm();
        fill(form, "last_name", "Zinnia Garden");
        fill(form, "phone_number", "608-555-0142");
        // The address is "lat, lng" text, which the server turns into the location's coordinates.
        fill(form, "address", "43.0800, -89.3900");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The form finishes only after a successful save, so isFinishing is the sign of success.
        assertTrue(TestApp.idleUntil(form::isFinishing));

        JsonObject created = onlyCustomerNamed("Zinnia Garden");
        assertEquals("608-555-0142", created.get("phone_number").getAsString());
        // The first location's latitude comes from the address text, 43.0800, checked to six
        // decimals.
        assertEquals(43.08, created.getAsJsonArray("locations").get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-6);

        // Back on the list, it reloads with the new account marked new.
        controller.pause().resume();
        // Pausing and resuming reloads the list. Zinnia Garden sorts after Acorn Labs, at position
        // 1, whose row must be bound before its badge is read.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null));
        assertEquals("Zinnia Garden", rowName(list, 1));
        // Only the account created in the app carries the new badge; the seeded one does not.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageNewAccount).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageNewAccount).getVisibility());
    }

    @Test
    public void theNewBadgeStaysOnTheNewAccountWhenTheListIsUpdated() throws Exception {
        // Seeds Acme A to F, so the created account sorts last, at position 6 of 7.
        for (char c = 'A'; c <= 'F'; c++) {
            account("Acme " + c, "");
        }
        openAccountsTab();
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6));
        main.accountFragment.accountList.getView().findViewById(R.id.fab_accounts).performClick();
        CreateAccountActivity form = startedForm();
        fill(form, "last_name", "Zinnia Garden");
        fill(form, "address", "43.0800, -89.3900");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(TestApp.idleUntil(form::isFinishing));
        controller.pause().resume();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 7));
        // A 480 by 4000 pixel layout is tall enough to bind all seven rows;
        // findViewHolderForAdapterPosition gives null for rows not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        // An empty filter rebuilds the shown list from the full one. The badge must follow the
        // account, not stay at a position.
        main.accountFragment.accountList.filter("");
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < 7; i++) {
            int badge = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageNewAccount).getVisibility();
            // Only position 6, Zinnia Garden, may show the badge; the row's name is the failure
            // message.
            assertEquals(rowName(list, i), i == 6 ? View.VISIBLE : View.GONE, badge);
        }
    }

    @Test
    public void createRefusesMissingOrWrongFieldsAndShowsTheServersError() throws Exception {
        openAccountsTab();
        // With no accounts the blank state offers the create button.
        assertTrue(TestApp.idleUntil(() -> main.accountFragment.layoutAccountsBlank.getVisibility() == View.VISIBLE));
        main.accountFragment.fab_accounts_blank.performClick();
        CreateAccountActivity form = startedForm();

        // An empty form is refused first with the required-fields message.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.FillCumpolsaryFeilds), dialogMessage(ShadowDialog.getLatestDialog()));

        // With a name but no address, the address message comes next.
        fill(form, "last_name", "Nowhere Shop");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.AddressRequired), dialogMessage(ShadowDialog.getLatestDialog()));

        // An address and a bad e-mail give the e-mail message, still before anything is sent.
        fill(form, "address", "1 Unknown Lane");
        fill(form, "email", "not-an-email");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.EnterValidEmail), dialogMessage(ShadowDialog.getLatestDialog()));

        // The server cannot place the address and says so.
        fill(form, "email", "");
        // Saving with an address the server cannot place sends the request and gets the server's
        // own error back.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(TestApp.idleUntil(() -> dialogMessage(ShadowDialog.getLatestDialog()).startsWith("Could not geocode address: 1 Unknown Lane")));
        assertFalse(form.isFinishing());
        // The refused save must leave no account on the server.
        assertEquals(0, customers().size());
    }

    @Test
    public void withoutPermissionsTheCreateEditAndDeleteControlsAreHidden() throws Exception {
        account("Hazel Print", "");
        openAccountsTab();
        // All three account-level rights are switched off.
        Map<String, Object> none = new HashMap<>();
        none.put("create", false);
        none.put("edit", false);
        none.put("delete", false);
        BadgerPreferences.setAccountPermissions(main, none);
        // Leaving the Accounts tab and coming back lets it read the new permissions.
        main.selectViewpagerTab(0);
        main.selectViewpagerTab(1);
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        // Runs the looper's clock on by half a second before the button's visibility is read.
        advance(500);
        assertFalse(main.accountFragment.accountList.getView().findViewById(R.id.fab_accounts).isShown());

        openDetailsFromList(0);
        // The Info tab's delete button is GONE, not just disabled, without the delete right.
        assertEquals(View.GONE, tabView(0).findViewById(R.id.button_delete_account_detail).getVisibility());
        // The details menu that opens the edit form is hidden without the edit right.
        assertFalse(details().getView().findViewById(R.id.textViewMenuDetails).isShown());
    }

    @Test
    public void editChangesTheAccountOnTheServer() throws Exception {
        String id = account("Cobalt Tools", "&phone_number=608-555-0111");
        openAccountsTab();
        openDetailsFromList(0);
        // The details menu opens the same form as create, in edit mode, with the account's values
        // filled in.
        details().getView().findViewById(R.id.textViewMenuDetails).performClick();
        CreateAccountActivity form = startedForm();
        assertEquals(form.getString(R.string.toolbar_edit_account), form.getTitle().toString());
        assertEquals("Cobalt Tools", primaryBox(form, "last_name").getText().toString());

        // The "&" in the new name must survive encoding on the way to the server.
        fill(form, "last_name", "Cobalt Tools & Dies");
        fill(form, "phone_number", "");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(TestApp.idleUntil(form::isFinishing));
        assertEquals("Account Updated Successfully", ShadowToast.getTextOfLatestToast());
        JsonObject saved = customer(id);
        assertEquals("Cobalt Tools & Dies", saved.get("last_name").getAsString());
        assertEquals("", saved.get("phone_number").getAsString());    // an emptied field is emptied
    }

    @Test
    public void editWithNoEditablePrimaryFieldStillSaves() throws Exception {
        String id = account("Ochre Mills", "");
        openAccountsTab();
        Map<String, Object> readOnly = new HashMap<>();
        // Makes each of the four primary fields read-only at field level; account-level rights are
        // left as they are.
        for (String key : new String[]{"last_name", "phone_number", "email", "address"}) {
            Map<String, Object> field = new HashMap<>();
            field.put("edit", false);
            readOnly.put(key, field);
        }
        BadgerPreferences.setFieldLevelAccountPermissions(main, readOnly);
        openDetailsFromList(0);
        details().getView().findViewById(R.id.textViewMenuDetails).performClick();
        CreateAccountActivity form = startedForm();
        // With every primary field read-only, the form has no adapter for them at all.
        assertNull(((RecyclerView) form.findViewById(R.id.recyclerViewPrimaryField)).getAdapter());
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(TestApp.idleUntil(form::isFinishing));
        assertEquals("Account Updated Successfully", ShadowToast.getTextOfLatestToast());
        // The save still goes through and leaves the name as it was.
        assertEquals("Ochre Mills", customer(id).get("last_name").getAsString());
    }

    @Test
    public void aNameOnlyEditorGetsEditButOnlyTheNameField() throws Exception {
        String id = account("Indigo Paints", "&phone_number=608-555-0333");
        openAccountsTab();
        // The account-level edit right is switched off, while create and delete stay on.
        Map<String, Object> noEdit = new HashMap<>();
        noEdit.put("create", true);
        noEdit.put("delete", true);
        noEdit.put("edit", false);
        BadgerPreferences.setAccountPermissions(main, noEdit);
        // The user's name-only flag is set on the stored user, so the edit menu comes back,
        // limited to the name.
        BadgerUser user = BadgerPreferences.getBadgerUser(main);
        user.is_user_can_edit_account_name_only = true;
        BadgerPreferences.setBadgerUser(main, user);

        openDetailsFromList(0);
        details().getView().findViewById(R.id.textViewMenuDetails).performClick();
        CreateAccountActivity form = startedForm();
        RecyclerView primary = form.findViewById(R.id.recyclerViewPrimaryField);
        // Only one primary field row, the name, is offered.
        assertEquals(1, primary.getAdapter().getItemCount());
        fill(form, "last_name", "Indigo Paint Co");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(TestApp.idleUntil(form::isFinishing));
        JsonObject saved = customer(id);
        assertEquals("Indigo Paint Co", saved.get("last_name").getAsString());
        // The phone number that could not be edited stays as it was on the server.
        assertEquals("608-555-0333", saved.get("phone_number").getAsString());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheAccountFromServerListAndRecent() throws Exception {
        account("Keep Co", "");
        account("Drop Co", "");
        openAccountsTab();
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        // "Drop Co" sorts before "Keep Co", so position 0 opens the account to delete.
        openDetailsFromList(0);
        View delete = tabView(0).findViewById(R.id.button_delete_account_detail);

        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this account?", dialogMessage(confirm));
        // The negative button cancels, and the server must still hold both accounts.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idleFor(200);
        assertEquals(2, customers().size());

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 1));
        advance(1000);
        assertEquals("Keep Co", rowName(list, 0));
        assertEquals("Keep Co", customers().get(0).getAsJsonObject().get("last_name").getAsString());
        assertEquals(1, customers().size());
        // The details fragment is removed once its account is gone.
        assertNull(details());
        selectAccountsPage(1);
        RecyclerView recent = main.accountFragment.recentFragment.getView().findViewById(R.id.recyclerView);
        // Drop Co was opened, so it was in Recent, and deleting it must remove it there too.
        assertEquals(0, recent.getAdapter().getItemCount());
    }

    // ---- 27 to 29: check-ins ----

    @Test
    public void checkInIsPostedAndShowsInTheHistory() throws Exception {
        String id = account("Birch Bikes", "");
        openAccountsTab();
        openDetailsFromList(0);
        DetailsFragment details = details();
        // Leaving a form with notes keeps them as a draft, which the next form loads.
        CreateCheckInActivity draft = checkInForm(details);
        notes(draft).setText("Call back in May");
        // Up asks what to do with the typed notes. The second choice followed by the positive
        // button is the path that keeps the draft.
        shadowOf(draft).clickMenuItem(android.R.id.home);
        android.support.v7.app.AlertDialog keep = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(keep.getListView()).performItemClick(1);
        keep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(draft::isFinishing));
        // No notes are passed, so the notes sent are the ones loaded from the draft.
        CreateCheckInActivity checkIn = checkIn(details, "Phone Call", null);
        assertTrue(TestApp.idleUntil(checkIn::isFinishing));

        // The server's appointment list for this account shows what the app sent.
        JsonArray logs = JsonParser.parseString(call("GET", "/api/2/appointments/?customer_id=" + id, token, null)).getAsJsonArray();
        assertEquals(1, logs.size());
        assertEquals("Phone Call", logs.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("Call back in May", logs.get(0).getAsJsonObject().get("comments").getAsString());

        // Back on the details, the History tab opens with the new entry.
        controller.pause().resume();
        // Resuming after the check-in switches the details to the History tab, index 3.
        assertTrue(TestApp.idleUntil(() -> details.mViewPager.getCurrentItem() == 3));
        assertTrue(TestApp.idleUntil(() -> historyRow(0) != null));
        View row = historyRow(0);
        assertEquals("Call back in May", ((TextView) row.findViewById(R.id.text_note_history)).getText().toString());
        // The author's name comes from the first and last name TestApp.signUp sends.
        assertEquals("Test User", ((TextView) row.findViewById(R.id.text_name_history_details)).getText().toString());
        // The saved draft is used up: the next form starts empty.
        assertEquals("", notes(checkInForm(details)).getText().toString());
    }

    @Test
    public void aDraftKeepsTheFieldsOfEveryGroupAndTheFormStopsListeningForLocation() throws Exception {
        // With location granted, the check-in form registers itself for location updates, which
        // this test follows to destroy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        account("Maple Rentals", "");
        openAccountsTab();
        openDetailsFromList(0);
        // The layout has two groups: an unlabelled one with Outcome, and "Later" with Next step
        // and a contact field.
        BadgerPreferences.setBadgerProfileExtraFields(main, "[{\"label\":\"\",\"fields\":[{\"label\":\"Outcome\",\"name\":\"outcome\","
                + "\"type\":\"TextType\",\"position\":0,\"value\":\"\"}]},{\"label\":\"Later\",\"fields\":[{\"label\":\"Next step\","
                + "\"name\":\"next\",\"type\":\"TextType\",\"position\":0,\"value\":\"\"},{\"label\":\"Who\",\"name\":\"who\","
                + "\"type\":\"ContactType\",\"position\":1,\"value\":\"\"}]}]");
        details().getView().findViewById(R.id.textCheckIn).performClick();
        ActivityController<CreateCheckInActivity> form = Robolectric.buildActivity(CreateCheckInActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        CreateCheckInActivity draft = form.get();
        TestApp.idleFor(100);
        android.location.LocationManager locations = (android.location.LocationManager) draft.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The form itself is the listener registered with the LocationManager.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(draft));
        RecyclerView fields = draft.findViewById(R.id.recyclerViewExtraFields);
        ((EditText) fields.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textViewValue)).setText("Send a quote");
        shadowOf(draft).clickMenuItem(android.R.id.home);
        android.support.v7.app.AlertDialog keep = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(keep.getListView()).performItemClick(1);
        keep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(draft::isFinishing));
        // Runs the form through the rest of its lifecycle, so the listener check sees it
        // destroyed, not just finishing.
        form.pause().stop().destroy();
        // After destroy the form must no longer receive location updates.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(draft));

        // A new form opened from the same details loads the kept draft, value included.
        fields = checkInForm(details()).findViewById(R.id.recyclerViewExtraFields);
        assertEquals("Send a quote", ((EditText) fields.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textViewValue)).getText().toString());
    }

    @Test
    public void checkInRefusesAnEmptyRequiredFieldAndReportsAFailedSave() throws Exception {
        String id = account("Larch Supply", "");
        openAccountsTab();
        openDetailsFromList(0);
        // Only Outcome is required, so the first save may complain about Outcome alone.
        BadgerPreferences.setBadgerProfileExtraFields(main, "[{\"label\":\"\",\"fields\":[{\"label\":\"Outcome\",\"name\":\"outcome\","
                + "\"type\":\"TextType\",\"isrequired\":true,\"position\":0,\"value\":\"\"},{\"label\":\"Next step\",\"name\":\"next\","
                + "\"type\":\"TextType\",\"isrequired\":false,\"position\":1,\"value\":\"\"},{\"label\":\"Mood\",\"name\":\"mood\","
                + "\"type\":\"TextType\",\"isrequired\":false,\"position\":2,\"value\":\"\"}]}]");
        details().getView().findViewById(R.id.textCheckIn).performClick();
        CreateCheckInActivity checkIn = Robolectric.buildActivity(CreateCheckInActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.idleFor(100);
        // Moves the clock on a second before each save.
        SystemClock.sleep(1100);
        shadowOf(checkIn).clickMenuItem(R.id.action_save);
        // The refusal names the missing field by its label.
        assertTrue(dialogMessage(ShadowDialog.getLatestDialog()).startsWith("Outcome"));
        assertFalse(checkIn.isFinishing());

        // The account is gone when the check-in is saved: the server refuses it and says why.
        call("DELETE", "/api/2/customers/" + id + "/", token, null);
        RecyclerView fields = checkIn.findViewById(R.id.recyclerViewExtraFields);
        ((EditText) fields.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewValue)).setText("Signed");
        SystemClock.sleep(1100);
        shadowOf(checkIn).clickMenuItem(R.id.action_save);
        // The server's refusal text is shown as the toast.
        assertTrue(TestApp.idleUntil(() -> ("Account " + id + " does not exist.").equals(ShadowToast.getTextOfLatestToast())));
        // After the failed save the progress bar is hidden again and the form stays open for
        // another try.
        assertEquals(View.GONE, checkIn.progressBar.getVisibility());
        assertFalse(checkIn.isFinishing());
    }

    @Test
    public void aCustomLayoutOfTwoFieldsIsSentAsExtraFields() throws Exception {
        String id = account("Cedar Cabins", "");
        openAccountsTab();
        openDetailsFromList(0);
        // A layout of two plain text fields in one unlabelled group.
        BadgerPreferences.setBadgerProfileExtraFields(main, "[{\"label\":\"\",\"fields\":[{\"label\":\"Outcome\",\"name\":\"outcome\","
                + "\"type\":\"TextType\",\"position\":0,\"value\":\"\"},{\"label\":\"Next step\",\"name\":\"next\","
                + "\"type\":\"TextType\",\"position\":1,\"value\":\"\"}]}]");
        CreateCheckInActivity checkIn = checkInForm(details());
        RecyclerView fields = checkIn.findViewById(R.id.recyclerViewExtraFields);
        ((EditText) fields.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewValue)).setText("Signed");
        SystemClock.sleep(1100);
        shadowOf(checkIn).clickMenuItem(R.id.action_save);
        assertTrue(TestApp.idleUntil(checkIn::isFinishing));
        JsonArray logs = JsonParser.parseString(call("GET", "/api/2/appointments/?customer_id=" + id, token, null)).getAsJsonArray();
        // The typed Outcome is sent under its field name inside the appointment's extra_fields
        // object.
        assertEquals("Signed", logs.get(0).getAsJsonObject().getAsJsonObject("extra_fields").get("outcome").getAsString());
    }

    @Test
    public void aKeptDraftKeepsItsContactsAndReusedRowsKeepTheirOwnValues() throws Exception {
        account("Cedar Cafe", "");
        openAccountsTab();
        openDetailsFromList(0);
        DetailsFragment details = details();
        // Two known contacts, with ids 12 and 40, for the contact field's chooser.
        AppData.setCustomers_contacts(Arrays.asList(contact("12", "Ann"), contact("40", "Bo")));
        String contacts = "{\"label\":\"Contacts\",\"name\":\"contacts\",\"type\":\"ContactType\",\"value\":\"\"}";
        String outcome = "{\"label\":\"Outcome\",\"name\":\"outcome\",\"type\":\"TextType\",\"value\":\"\"}";
        String notes = "{\"label\":\"Notes\",\"name\":\"notes\",\"type\":\"MemoType\",\"value\":\"\"}";
        // The layout puts contacts at position 0, outcome at 1 and notes at 2; the reordered
        // layout later swaps the first two.
        BadgerPreferences.setBadgerProfileExtraFields(main, "[{\"label\":\"\",\"fields\":[" + contacts + "," + outcome + "," + notes + "]}]");
        CreateCheckInActivity draft = checkInForm(details);
        ((RecyclerView) draft.findViewById(R.id.recyclerViewExtraFields)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.textViewValue).performClick();
        // The contact chooser lists the contacts in the order given, so item 1 is the one with id
        // 40.
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choose.getListView()).performItemClick(1);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
        shadowOf(draft).clickMenuItem(android.R.id.home);
        android.support.v7.app.AlertDialog keep = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(keep.getListView()).performItemClick(1);
        keep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(draft::isFinishing));

        // After a restart the draft's contact is named, and OK in its chooser keeps it.
        CreateCheckinAdapter.customers_contacts = new ArrayList<>();
        // The adapter's static contact list was emptied before this form, so the draft's contact
        // is named from the draft itself.
        RecyclerView rows = checkInForm(details).findViewById(R.id.recyclerViewExtraFields);
        CreateCheckinAdapter adapter = (CreateCheckinAdapter) rows.getAdapter();
        EditText chosen = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewValue);
        // The draft's contact shows by name, Bo.
        assertEquals("Bo", chosen.getText().toString());
        chosen.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
        assertEquals("Bo", chosen.getText().toString());
        // The field's value holds the chosen contact ids as an int array; after OK it still holds
        // 40.
        assertEquals(40, ((int[]) adapter.fields.get(0).value)[0]);

        // The Outcome row's view shows the notes, then the outcome again; the contacts' view shows the outcome.
        CreateCheckinAdapter.ViewHolder reused = (CreateCheckinAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(1);
        EditText value = reused.itemView.findViewById(R.id.textViewValue);
        value.setText("Signed");
        // Binding the notes field to the Outcome row's view must not move the typed "Signed" from
        // field 1 into field 2.
        adapter.onBindViewHolder(reused, 2);
        assertEquals("Signed", adapter.fields.get(1).value);
        adapter.onBindViewHolder(reused, 1);
        assertEquals(View.VISIBLE, value.getVisibility());
        // After binding back to position 1, typing changes field 1 only, and the notes field stays
        // empty.
        value.setText("Lost");
        assertEquals("Lost", adapter.fields.get(1).value);
        assertEquals("", adapter.fields.get(2).value);
        CreateCheckinAdapter.ViewHolder picker = (CreateCheckinAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(0);
        // The contact row's view bound to the text field must accept typing again.
        adapter.onBindViewHolder(picker, 1);
        assertTrue(picker.itemView.findViewById(R.id.textViewValue).isFocusableInTouchMode());

        // With the fields reordered, the contacts take the outcome's empty draft value as no contacts.
        BadgerPreferences.setBadgerProfileExtraFields(main, "[{\"label\":\"\",\"fields\":[" + outcome + "," + contacts + "," + notes + "]}]");
        // With outcome first, position 1 is now the contacts. The outcome's empty draft value
        // means no contact is chosen, so its box is empty.
        RecyclerView reordered = checkInForm(details).findViewById(R.id.recyclerViewExtraFields);
        assertEquals("", ((EditText) reordered.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textViewValue)).getText().toString());
    }

    @Test
    public void checkInNamesKeepOneCheckedRowAsTheirViewsAreReused() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Two check-in names, each with its own radio button.
        CreateNewCheckinsAdapter names = new CreateNewCheckinsAdapter(RuntimeEnvironment.getApplication(), Arrays.asList("Visit", "Call"));
        View visit = names.getView(0, null, list);
        RadioButton call = names.getView(1, null, list).findViewById(R.id.radioBtn);
        // Ticking Visit must not leave Call ticked.
        visit.findViewById(R.id.radioBtn).performClick();
        assertTrue(((RadioButton) visit.findViewById(R.id.radioBtn)).isChecked());
        assertFalse(call.isChecked());
        // Visit's view reused for position 1 must show Call unticked, not carry over Visit's tick.
        assertFalse(((RadioButton) names.getView(1, visit, list).findViewById(R.id.radioBtn)).isChecked());
    }

    @Test
    public void aHistoryEntryOpensItsDetails() throws Exception {
        String id = account("Spruce Salon", "");
        // Seeds a Meeting check-in through the API; %7B%7D is an encoded empty JSON object for
        // extra_fields.
        call("POST", "/api/2/appointments/", token, "customer=" + id + "&type=Meeting&comments=Met+the+owner&extra_fields=%7B%7D");
        openAccountsTab();
        openDetailsFromList(0);
        selectHistoryTab();
        assertTrue(TestApp.idleUntil(() -> historyRow(0) != null));
        // Tapping a history row opens HistoryDetailActivity, built here from the started intent.
        historyRow(0).findViewById(R.id.historyLayout).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), next.getComponent().getClassName());
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, next).setup().get();
        TestApp.idleFor(100);
        // The created-by text ends with the author's name on a new line.
        assertTrue(((TextView) detail.findViewById(R.id.textCreatedBy)).getText().toString().endsWith("\nby Test User"));
        RecyclerView rows = detail.findViewById(R.id.frameLayoutHistoryDetail).findViewById(R.id.recyclerView);
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            shown.put(((TextView) row.findViewById(R.id.txtLabel)).getText().toString(),
                    ((TextView) row.findViewById(R.id.txtLabelValue)).getText().toString());
        }
        assertEquals("Meeting", shown.get("Log Type"));
        assertEquals("Met the owner", shown.get("Meeting Notes"));
    }

    @Test
    public void aHistoryEntrysDetailsNameItsNumberedOptionsAndContacts() throws Exception {
        String id = account("Alder Arts", "");
        // The stored numbers are compared with the option values of the layout below.
        String extra = "{\"activity\":5,\"kkg_stage\":100000000,\"kkg_size\":2,\"kkg_fit\":7,\"contacts\":16777217}";
        call("POST", "/api/2/appointments/", token, "customer=" + id + "&type=Meeting&comments=Met&extra_fields=" + URLEncoder.encode(extra, "UTF-8"));
        openAccountsTab();
        openDetailsFromList(0);
        // Activity's only option is "3", so 5 matches none. Stage and Size match Won and Small.
        // Fit's only option is "1", so 7 matches none.
        BadgerPreferences.setBadgerProfileExtraFields(main, "[{\"label\":\"\",\"fields\":["
                + "{\"label\":\"Activity Type\",\"name\":\"activity\",\"type\":\"PicklistType\",\"options\":[{\"label\":\"Visit\",\"value\":\"3\"}]},"
                + "{\"label\":\"Stage\",\"name\":\"kkg_stage\",\"type\":\"PicklistType\",\"options\":[{\"label\":\"Won\",\"value\":\"100000000\"}]},"
                + "{\"label\":\"Size\",\"name\":\"kkg_size\",\"type\":\"PicklistType\",\"options\":[{\"label\":\"Small\",\"value\":\"2\"}]},"
                + "{\"label\":\"Fit\",\"name\":\"kkg_fit\",\"type\":\"PicklistType\",\"options\":[{\"label\":\"Good\",\"value\":\"1\"}]},"
                + "{\"label\":\"Contacts\",\"name\":\"contacts\",\"type\":\"ContactType\"}]}]");
        // A contact whose id equals the stored contacts number, so the row can show its name.
        AppData.setCustomers_contacts(Arrays.asList(contact("16777217", "Ann")));
        selectHistoryTab();
        assertTrue(TestApp.idleUntil(() -> historyRow(0) != null));
        historyRow(0).findViewById(R.id.historyLayout).performClick();
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.idleFor(100);
        RecyclerView rows = detail.findViewById(R.id.frameLayoutHistoryDetail).findViewById(R.id.recyclerView);
        // Lays out a full screen so all five rows are bound before their text is read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("Won", valueShown(rows, 1));
        assertEquals("Small", valueShown(rows, 2));
        // Fit's 7 matches no option and is shown as the number itself.
        assertEquals("7", valueShown(rows, 3));
        assertEquals("Ann", valueShown(rows, 4));
        // The contacts row's view reused for the activity type, whose 5 is no option, shows no name.
        RecyclerView.ViewHolder reused = rows.findViewHolderForAdapterPosition(4);
        ((HistoryOnClickDetailAdapter) rows.getAdapter()).onBindViewHolder((HistoryOnClickDetailAdapter.ViewHolder) reused, 0);
        // The reused view shows a single space, not the contact name left from its last binding.
        assertEquals(" ", ((TextView) reused.itemView.findViewById(R.id.txtLabelValue)).getText().toString());
    }

    @Test
    public void editOnTheHistoryTabDeletesTheTickedCheckIns() throws Exception {
        String id = account("Poplar Pets", "");
        for (String note : new String[]{"First", "Second", "Third"}) {
            // Three check-ins, so History lists Third, Second, First, newest first.
            call("POST", "/api/2/appointments/", token, "customer=" + id + "&type=Meeting&comments=" + note + "&extra_fields=%7B%7D");
        }
        openAccountsTab();
        openDetailsFromList(0);
        DetailsFragment details = details();
        selectHistoryTab();
        assertTrue(TestApp.idleUntil(() -> historyRow(1) != null));
        TextView edit = details.getView().findViewById(R.id.textViewMenuDetails);
        // The edit menu shows only once the History tab has loaded.
        assertTrue(TestApp.idleUntil(edit::isShown));
        edit.performClick();
        TestApp.idleFor(100);
        // Edit mode shows the bar with the delete and close buttons.
        assertTrue(details.getView().findViewById(R.id.constraintHistoryDetails).isShown());

        // Nothing ticked: nothing is sent.
        details.getView().findViewById(R.id.imgDelete).performClick();
        // Delete with nothing ticked only shows a toast.
        assertEquals("Select atleast one appointment", ShadowToast.getTextOfLatestToast());

        // A box ticked when edit mode is left, which lets its id go, starts unticked the next time.
        historyRow(1).findViewById(R.id.checkBoxHistory).performClick();
        details.getView().findViewById(R.id.imgClose).performClick();
        edit.performClick();
        TestApp.idleFor(100);
        // Closing edit mode let go of the ticked id, so the box starts unticked.
        assertFalse(((CheckBox) historyRow(1).findViewById(R.id.checkBoxHistory)).isChecked());

        // Newest first: tick "Third" by its row and "Second" by its box; each goes once into the requests.
        historyRow(0).findViewById(R.id.historyLayout).performClick();
        historyRow(1).findViewById(R.id.checkBoxHistory).performClick();
        // Ticking by the row and by the box adds each id once: two ids, no duplicates.
        assertEquals(2, ((HistoryTabFragment) tab(3)).adapter.logIds.size());
        details.getView().findViewById(R.id.imgDelete).performClick();
        // Only First remains once both deletions have been answered and the list has reloaded.
        assertTrue(TestApp.idleUntil(() -> historyList().getAdapter().getItemCount() == 1 && historyRow(0) != null
                && "First".equals(((TextView) historyRow(0).findViewById(R.id.text_note_history)).getText().toString())));
        JsonArray logs = JsonParser.parseString(call("GET", "/api/2/appointments/?customer_id=" + id, token, null)).getAsJsonArray();
        assertEquals(1, logs.size());
        // On the server, only First is left.
        assertEquals("First", logs.get(0).getAsJsonObject().get("comments").getAsString());
    }

    // ---- helpers ----

    /** Logs in as a user does and opens the Accounts tab. */
    private void openAccountsTab() {
        // Mirrors TestApp.logIn but keeps the MainActivity controller, which recreate and pause or
        // resume need.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(TestApp.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null));
        controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = controller.get();
        TestApp.idleFor(300);
        // Tab 1 is Accounts; the idle lets its list request be answered.
        main.selectViewpagerTab(1);
        TestApp.idleFor(300);
    }

    /** Selects a page of the Accounts tab (0 Accounts, 1 Recent) by its tab, as a user taps it. */
    private void selectAccountsPage(int position) {
        ((TabLayout) main.accountFragment.getView().findViewById(R.id.tabs_account)).getTabAt(position).select();
        TestApp.idleFor(300);
    }

    /** Runs the main looper with its clock moved on, for animations and delayed posts. */
    private static void advance(long millis) {
        // Unlike TestApp.idleFor, which waits in real time, this moves the shadow looper's clock
        // at once and runs every post due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView accountRecycler() {
        return main.accountFragment.accountList.getView().findViewById(R.id.recyclerView);
    }

    private void openDetailsFromList(int position) {
        RecyclerView list = accountRecycler();
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null));
        // The name is read before the tap, so the wait can tell the new details from tabs left by
        // earlier details.
        String name = rowName(list, position);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layoutAccounts).performClick();
        // Waits until the details show this account's name and the History tab is attached, so the
        // tests can use both tab 0 and tab 3.
        assertTrue(TestApp.idleUntil(() -> details() != null && tabView(0) != null && tabView(0).isAttachedToWindow()
                && name.equals(((TextView) tabView(0).findViewById(R.id.text_name)).getText().toString())
                && tabView(3) != null && tabView(3).isAttachedToWindow()));
        TestApp.idleFor(300);
    }

    /**
     * The view of a tab of the open details. The pager keeps its tabs in the activity's fragment
     * manager under their pager tags, and a later details screen takes them up again from there.
     */
    private Fragment tab(int position) {
        // The tag follows the pager's "android:switcher:" scheme; for position 3 it is that
        // prefix, the pager's view id, ":" and 3.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_details + ":" + position);
    }

    private View tabView(int position) {
        // Gives null when the tab's fragment does not exist yet, so waits can poll it.
        return tab(position) == null ? null : tab(position).getView();
    }

    private DetailsFragment details() {
        // The details fragment is added under this tag when opened from the Accounts list.
        return (DetailsFragment) main.getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromAccount");
    }

    private void selectHistoryTab() {
        ((TabLayout) details().getView().findViewById(R.id.tabs)).getTabAt(3).select();
        TestApp.idleFor(300);
    }

    private RecyclerView historyList() {
        return tabView(3).findViewById(R.id.recyclerView);
    }

    /** A shown row of the history list, or null. */
    private View historyRow(int position) {
        // Gives null until tab 3 has a view and the row is bound.
        RecyclerView.ViewHolder holder = tabView(3) == null ? null : historyList().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Opens the check-in form from the account's details. */
    private CreateCheckInActivity checkInForm(DetailsFragment details) {
        details.getView().findViewById(R.id.textCheckIn).performClick();
        // Each form is opened with its intent read from the shadow, which hands that intent out
        // only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateCheckInActivity.class.getName(), intent.getComponent().getClassName());
        CreateCheckInActivity checkIn = Robolectric.buildActivity(CreateCheckInActivity.class, intent).setup().get();
        TestApp.idleFor(100);
        return checkIn;
    }

    private static EditText notes(CreateCheckInActivity checkIn) {
        RecyclerView fields = checkIn.findViewById(R.id.recyclerViewExtraFields);
        // The notes box is in the row at position 1.
        return fields.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edit_text_meeting_notes);
    }

    /** Fills the form with the type, and the notes when given, and saves it. */
    private CreateCheckInActivity checkIn(DetailsFragment details, String type, String notes) {
        CreateCheckInActivity checkIn = checkInForm(details);
        RecyclerView fields = checkIn.findViewById(R.id.recyclerViewExtraFields);
        fields.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewValue).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the last row whose text equals type; at stays -1 if none does.
        int at = -1;
        for (int i = 0; i < choose.getListView().getCount(); i++) {
            if (type.equals(choose.getListView().getItemAtPosition(i).toString())) {
                at = i;
            }
        }
        shadowOf(choose.getListView()).performItemClick(at);
        if (notes != null) {
            notes(checkIn).setText(notes);
        }
        // The save button takes one tap a second.
        SystemClock.sleep(1100);
        shadowOf(checkIn).clickMenuItem(R.id.action_save);
        return checkIn;
    }

    private CreateAccountActivity startedForm() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), intent.getComponent().getClassName());
        CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        TestApp.idleFor(100);
        return form;
    }

    /** The value box of a primary field row of the account form, found by its label. */
    private static EditText primaryBox(CreateAccountActivity form, String key) {
        // Maps the field key to its label; any other key falls to the address label. For example
        // "email" gives accounts_label_email and "city" the address label.
        int label = key.equals("last_name") ? R.string.accounts_label_name : key.equals("phone_number") ? R.string.accounts_label_phone
                : key.equals("email") ? R.string.accounts_label_email : R.string.accounts_label_address;
        RecyclerView rows = form.findViewById(R.id.recyclerViewPrimaryField);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (form.getString(label).equals(((TextView) row.findViewById(R.id.textPrimaryFieldLabel)).getText().toString())) {
                return row.findViewById(R.id.editPrimaryFieldValue);
            }
        }
        // No row with that label exists, for example when the field is hidden by permissions.
        throw new AssertionError("no row for " + key);
    }

    private static void fill(CreateAccountActivity form, String key, String value) {
        primaryBox(form, key).setText(value);
        // The save button takes one tap a second.
        SystemClock.sleep(1100);
    }

    /**
     * Maps each row's label to its value; a repeated label keeps the last row's value.
     */
    private Map<String, String> detailRows() {
        RecyclerView rows = tabView(0).findViewById(R.id.accountDetailsRecycler);
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            shown.put(((TextView) row.findViewById(R.id.textViewLabel)).getText().toString(),
                    ((TextView) row.findViewById(R.id.textViewValue)).getText().toString());
        }
        return shown;
    }

    private static View valueView(RecyclerView rows, String label) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (label.equals(((TextView) row.findViewById(R.id.textViewLabel)).getText().toString())) {
                return row.findViewById(R.id.textViewValue);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String rowName(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    private static String sectionOf(RecyclerView list, int position) {
        TextView section = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.section_title);
        // Gives null when the section title is hidden, so only the first row of each letter has a
        // section.
        return section.getVisibility() == View.VISIBLE ? section.getText().toString() : null;
    }

    private static String recentName(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textName)).getText().toString();
    }

    private static Customer_Contacts contact(String id, String name) {
        Customer_Contacts contact = new Customer_Contacts();
        contact.id = id;
        contact.name = name;
        return contact;
    }

    private static String valueShown(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtLabelValue)).getText().toString();
    }

    private static String dialogMessage(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Gives "" when no dialog is open or it has no message view, so callers can use equals or
        // startsWith on the result directly.
        return message == null ? "" : message.getText().toString();
    }

    /** Creates an account on the stub server at "lat, lng" text (a spot in Madison, WI by default). */
    private String account(String name, String extra, String... at) throws Exception {
        // Without an address the account goes at the default "lat, lng" text.
        String address = at.length > 0 ? at[0] : "43.07, -89.39";
        // The extra is appended as it is, so it must be form-encoded already and start with "&".
        String form = "last_name=" + URLEncoder.encode(name, "UTF-8") + "&address=" + URLEncoder.encode(address, "UTF-8") + extra;
        // The server's answer wraps the new account in a customer object, whose id is returned as
        // text.
        return JsonParser.parseString(call("POST", "/api/2/customers/", token, form)).getAsJsonObject()
                .getAsJsonObject("customer").get("id").getAsString();
    }

    private JsonObject customer(String id) throws Exception {
        return JsonParser.parseString(call("GET", "/api/2/customers/" + id, token, null)).getAsJsonObject();
    }

    private List<JsonElement> customers() throws Exception {
        List<JsonElement> list = new ArrayList<>();
        JsonParser.parseString(call("GET", "/api/2/customers/", token, null)).getAsJsonArray().forEach(list::add);
        return list;
    }

    /**
     * Fails if more than one account has the name, and fails with the name as message if none
     * does.
     */
    private JsonObject onlyCustomerNamed(String name) throws Exception {
        JsonObject found = null;
        for (JsonElement c : customers()) {
            if (name.equals(c.getAsJsonObject().get("last_name").getAsString())) {
                assertNull(found);
                found = c.getAsJsonObject();
            }
        }
        assertNotNull(name, found);
        return found;
    }
}
