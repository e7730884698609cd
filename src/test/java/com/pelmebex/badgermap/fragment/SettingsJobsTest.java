/*
 * Robolectric tests that drive MainActivity's Settings tab and the screens it opens, plus the
 * rating banner on the colorize screen and the extend-trial dialog. Each test builds its user
 * state through TestApp (sign-up, log-in, or a new user already on the main screen), taps real
 * views, and then checks the result in up to three places: stored preferences through
 * BadgerPreferences, the app's SQLite tables through SQLiteDBHelper, and the server's profile
 * endpoint through MapJobsTest.call. Activities that a tap starts are taken from the shadow's
 * started-activity queue, and where a test goes on into them they are rebuilt from that same
 * intent. Background work is awaited with TestApp.idleUntil or idleFor before each assertion that
 * depends on it. The helpers at the end walk view trees to find list rows, shown texts and tap
 * targets.
 */
package com.pelmebex.badgermap.fragment;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.TestApp;
import com.pelmebex.badgermap.activity.AddAppointment;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.StartEndLocationActivity;
import com.pelmebex.badgermap.activity.VisualizeActivity;
import com.pelmebex.badgermap.activity.WebViewActivity;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 46 to 54: the Settings tab and what it opens, the rating banner and the extend-trial form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Runs before every test. The failed-sync test calls TestApp.server() again in a finally block
     * after changing the badgermap.server property, so that later tests see the same setup.
     */
    @Before
    public void setUp() {
        TestApp.server();
    }

    @Test
    public void personalDefaultsAreKeptAndUsedByTheNextAppointment() throws Exception {
        // Calendar access is granted before any calendar is written. The inserted calendar's id,
        // parsed from the returned URI, becomes the only active calendar, so the appointment saved
        // at the end has a calendar to land in.
        TestApp.grantCalendar();
        ContentValues work = new ContentValues();
        work.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        long calendarId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, work));
        BadgerPreferences.setActiveCalendarIds(RuntimeEnvironment.getApplication(),
                Collections.singletonList(String.valueOf(calendarId)));
        MainActivity main = settingsTab(TestApp.newUserOnMain());
        View settings = main.settingsFragment.getView();

        // Both defaults are chosen from list dialogs. clickItem picks the row by its shown text,
        // so the labels must match the dialog exactly.
        settings.findViewById(R.id.edtDefaultAppointmentLength).performClick();
        clickItem(ShadowDialog.getLatestDialog(), "1 hour");
        settings.findViewById(R.id.edtAddToRouteOrCalByDefault).performClick();
        clickItem(ShadowDialog.getLatestDialog(), main.getString(R.string.addToCalendarByDefault));
        settings.findViewById(R.id.constraint_layout_start_end_location).performClick();
        // Unlike the other Settings rows, this row starts a separate activity. The test rebuilds
        // that activity from the captured intent to type the two locations.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StartEndLocationActivity.class.getName(), intent.getComponent().getClassName());
        StartEndLocationActivity locations = Robolectric.buildActivity(StartEndLocationActivity.class, intent).setup().get();
        ((EditText) locations.findViewById(R.id.edtStartLocation)).setText("1 Main St, Madison");
        ((EditText) locations.findViewById(R.id.edtEndLocation)).setText("9 Lake Rd, Madison");
        locations.findViewById(R.id.textDone).performClick();
        // Done must finish the activity; the saved locations are checked below.
        assertTrue(locations.isFinishing());

        // The chosen label is stored as shown ("1 hour"), while the user profile holds only the
        // count of hours as the string "1".
        assertEquals("1 hour", BadgerPreferences.getDefaultAppLength(main));
        assertEquals("1", BadgerPreferences.getBadgerUser(main).getDefault_appt_length());
        assertEquals("1 Main St, Madison", BadgerPreferences.getStartLocation(main));
        assertEquals("9 Lake Rd, Madison", BadgerPreferences.getEndLocation(main));

        // The next time the app opens, Settings shows the choices and a new appointment lasts an hour.
        MainActivity again = settingsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A fresh MainActivity must read both choices back from storage into the Settings fields.
        assertEquals("1 hour", text(again.settingsFragment.getView(), R.id.edtDefaultAppointmentLength));
        assertEquals(main.getString(R.string.addToCalendarByDefault),
                text(again.settingsFragment.getView(), R.id.edtAddToRouteOrCalByDefault));
        // AddAppointment is built without extras and only a title is typed, so the event's length
        // can only come from the stored default.
        AddAppointment add = Robolectric.buildActivity(AddAppointment.class).setup().get();
        ((EditText) add.findViewById(R.id.edtTitle)).setText("Review");
        add.findViewById(R.id.textSave).performClick();
        // The query has no selection. The first row is taken as the appointment just saved,
        // because this test inserts no other events.
        try (Cursor row = main.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"dtstart", "dtend"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The duration is dtend minus dtstart in milliseconds: 1 h × 60 min × 60 s × 1000 ms =
            // 3,600,000.
            assertEquals(3600000L, row.getLong(1) - row.getLong(0));
        }
    }

    @Test
    public void syncNowStoresTheServersCurrentProfile() throws Exception {
        // signUp with no arguments registers the manager. logIn then opens MainActivity as that
        // user.
        String managerEmail = TestApp.signUp();
        MainActivity main = settingsTab(TestApp.logIn(managerEmail));
        // The list starts with exactly one entry, so the rep found after sync can only have come
        // from the server.
        assertTrue(CommonFunctions.getSubOrdinateUsersValues(main).size() == 1);

        // A rep joins the manager's team on the server; Sync brings them into the stored profile.
        String repId = userId(TestApp.signUp("manager", managerEmail, "first_name", "Rita"));
        main.settingsFragment.getView().findViewById(R.id.textSyncApp).performClick();
        // Waits for a dialog whose message is the success text. The null check comes first because
        // message() needs a dialog.
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "Sync completed successfully".equals(message(ShadowDialog.getLatestDialog()))));
        // Each subordinate entry's value is a user id, which lets the rep's id be looked up
        // directly.
        List<String> reps = new ArrayList<>();
        for (Values rep : CommonFunctions.getSubOrdinateUsersValues(main)) {
            reps.add(rep.getValue());
        }
        assertTrue(reps.contains(repId));
        assertTrue(BadgerPreferences.getBadgerUser(main).isIs_manager());
        SQLiteDatabase db = new SQLiteDBHelper(main).getReadableDatabase();
        // dataFieldValues maps the rep's id to the display text that pickers show.
        try (Cursor row = db.rawQuery("select text from dataFieldValues where value = ?", new String[]{repId})) {
            assertTrue(row.moveToFirst());
            assertEquals("Rita User", row.getString(0));
        }
        // Sync must leave a single profile row rather than adding one per sync.
        try (Cursor profile = db.rawQuery("select is_manager from profile", null)) {
            assertEquals(1, profile.getCount());
        }
    }

    @Test
    public void aFieldWithoutARangeStoresNoneAfterOneWithARange() throws Exception {
        MainActivity main = TestApp.newUserOnMain();
        // Reads the stored data-field definitions written for a new user.
        SQLiteDatabase db = new SQLiteDBHelper(main).getReadableDatabase();
        // The follow-up date comes after the revenue field, which has a range.
        try (Cursor row = db.rawQuery("select min, max from badgerDataFields where name = ?", new String[]{"dufu"})) {
            assertTrue(row.moveToFirst());
            // Both bounds are empty strings, not null and not the revenue field's range carried
            // over.
            assertEquals("", row.getString(0));
            assertEquals("", row.getString(1));
        }
    }

    @Test
    public void aFailedSyncSaysSoAndKeepsTheStoredProfile() throws Exception {
        MainActivity main = settingsTab(TestApp.newUserOnMain());
        // The last dialog shown before the tap is kept, so the wait below ends only when a
        // different dialog appears.
        Dialog before = ShadowDialog.getLatestDialog();
        // Nothing answers on port 1, as when the network is down.
        System.setProperty("badgermap.server", "http://127.0.0.1:1");
        // The finally block runs TestApp.server() even if the wait times out, so the unreachable
        // address is not left behind for other tests.
        try {
            main.settingsFragment.getView().findViewById(R.id.textSyncApp).performClick();
            assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != before));
        } finally {
            TestApp.server();
        }
        // message() may return null for a dialog with no message view. equals on the success text
        // handles that case and still fails the success check.
        assertFalse("Sync completed successfully".equals(message(ShadowDialog.getLatestDialog())));
        SQLiteDatabase db = new SQLiteDBHelper(main).getReadableDatabase();
        try (Cursor fields = db.rawQuery("select name from badgerDataFields", null)) {
            // The four data fields stored for the new user must survive the failed sync.
            assertEquals(4, fields.getCount());
        }
        try (Cursor profile = db.rawQuery("select id from profile", null)) {
            assertEquals(1, profile.getCount());
        }
    }

    @Test
    public void managerViewsTheMapAsARepAndGetsTheRepsAccounts() throws Exception {
        String managerEmail = TestApp.signUp();
        String repEmail = TestApp.signUp("manager", managerEmail, "first_name", "Rita");
        // An account is created on the server for the rep through the rep's token. It is what the
        // manager should see after switching.
        MapJobsTest.account(MapJobsTest.token(repEmail), "Rita's Bakery", MapJobsTest.LAKE);
        MainActivity main = settingsTab(TestApp.logIn(managerEmail));
        View row = main.settingsFragment.getView().findViewById(R.id.constraint_layout_view_map_as);
        // The "view map as" row must be visible when a manager is logged in.
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        // The short idle lets the fragment transaction into the Settings frame complete.
        TestApp.idleFor(200);
        View viewMapAs = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSettings).getView();
        assertTrue(texts(viewMapAs).contains("Rita User"));
        ((View) viewWithText(viewMapAs, "Rita User").getParent()).performClick();
        // Choosing the rep stores the rep's user id as the subordinate being viewed.
        assertEquals(userId(repEmail), BadgerPreferences.getSubordinateUserId(main));

        // Tab 1 holds the accounts list. It must load the rep's account, not the manager's.
        main.selectViewpagerTab(1);
        assertTrue(TestApp.idleUntil(() -> texts(main.accountFragment.getView()).contains("Rita's Bakery")));
    }

    @Test
    public void shareInvitesByEmailWithTheReferralLink() throws Exception {
        String email = TestApp.signUp();
        MainActivity main = settingsTab(TestApp.logIn(email));
        main.settingsFragment.getView().findViewById(R.id.text_view_share_badger).performClick();
        TestApp.idleFor(200);
        View share = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSettings).getView();
        share.findViewById(R.id.btnInviteByEmail).performClick();

        // A one-element array lets the lambda record the intent it polled, because locals captured
        // by a lambda must be effectively final.
        Intent[] started = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        // The invite is wrapped in a chooser. The actual mailto SENDTO intent sits in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Check this out", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body ends with the referral link, built as server base + "/r/" + user id; for an id
        // of 42 it ends in "/r/42".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(TestApp.server() + "/r/" + userId(email)));

        // Without a connection the invite is not asked for.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        share.findViewById(R.id.btnInviteByEmail).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // The idle gives any late start a chance to happen; the queue must still be empty.
        TestApp.idleFor(300);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void contactSupportMailsTheLogFile() throws Exception {
        MainActivity main = settingsTab(TestApp.newUserOnMain());
        main.settingsFragment.getView().findViewById(R.id.textContactSupport).performClick();

        Intent mail = shadowOf(main).getNextStartedActivity();
        // The support mail is a plain SEND with the log attached as a stream.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Log report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI under the app's own provider authority, pointing at a
        // logcat.txt file.
        assertEquals("com.pelmebex.badgermap.provider", log.getAuthority());
        assertTrue(log.getPath().endsWith("logcat.txt"));
    }

    @Test
    public void ratingBannerOnColorizeOpensThePlayStoreListing() throws Exception {
        MainActivity main = TestApp.newUserOnMain();
        // The visualize menu item starts VisualizeActivity. The test rebuilds it from that intent.
        shadowOf(main).clickMenuItem(R.id.action_visualize);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VisualizeActivity.class.getName(), intent.getComponent().getClassName());
        VisualizeActivity visualize = Robolectric.buildActivity(VisualizeActivity.class, intent).setup().get();
        // Waits for the banner to be shown after setup.
        TestApp.idleFor(200);
        View banner = visualize.findViewById(R.id.constraintEnjoyingBadger);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The first Yes turns the question into the request to rate. The second Yes opens the
        // store's market URI and hides the banner.
        visualize.findViewById(R.id.btnYes).performClick();
        assertEquals(visualize.getString(R.string.textRatingUsOnPlayStore), text(banner, R.id.textEnjoyingBadger));
        visualize.findViewById(R.id.btnYes).performClick();
        Intent store = shadowOf(visualize).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.pelmebex.badgermap"), store.getData());
        assertEquals(View.GONE, banner.getVisibility());

        // Answered once, the banner stays away.
        VisualizeActivity later = Robolectric.buildActivity(VisualizeActivity.class, intent).setup().get();
        // Rebuilding from the same intent shows that the answer is stored and not just held in the
        // first activity.
        TestApp.idleFor(200);
        assertEquals(View.GONE, later.findViewById(R.id.constraintEnjoyingBadger).getVisibility());
    }

    @Test
    public void ratingWithoutAStoreAppSaysSo() throws Exception {
        MainActivity main = TestApp.newUserOnMain();
        shadowOf(main).clickMenuItem(R.id.action_visualize);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The activity is set up before activity checking is switched on, so its own start is
        // unaffected.
        VisualizeActivity visualize = Robolectric.buildActivity(VisualizeActivity.class, intent).setup().get();
        TestApp.idleFor(200);
        // No app on the device handles the store's link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // Both Yes taps are needed to reach the store link, as in the test above.
        visualize.findViewById(R.id.btnYes).performClick();
        visualize.findViewById(R.id.btnYes).performClick();
        assertTrue(ShadowToast.showedToast("No app can open this link."));
        // The missing store app is reported by a toast, and the screen stays open.
        assertFalse(visualize.isFinishing());
    }

    @Test
    public void extendTrialFormIsRefusedByTheServerAndTheTrialStays() throws Exception {
        String email = TestApp.signUp();
        MainActivity main = TestApp.logIn(email);
        // trialForm waits for the dialog that MainActivity shows a trial user after log-in.
        View form = trialForm(main);

        // Missing fields and a too short phone number are refused before anything is sent.
        form.findViewById(R.id.btn_submit).performClick();
        // An empty form is stopped by the completeness check first.
        assertEquals("Complete all fields to extend your trial", message(ShadowDialog.getLatestDialog()));
        ((EditText) form.findViewById(R.id.first_name_edit)).setText("Ann");
        ((EditText) form.findViewById(R.id.last_name_edit)).setText("Lee");
        ((EditText) form.findViewById(R.id.email_edit)).setText(email);
        ((EditText) form.findViewById(R.id.phone_edit)).setText("12");
        form.findViewById(R.id.team_size_edit).performClick();
        // Team size comes from a list dialog, and the chosen value is shown back in the field.
        clickItem(ShadowDialog.getLatestDialog(), "1");
        assertEquals("1", text(form, R.id.team_size_edit));
        form.findViewById(R.id.btn_submit).performClick();
        // With every field filled, the two-digit phone number now fails the phone check. The order
        // shows completeness is checked before phone format.
        assertEquals("Enter a valid phone number", message(ShadowDialog.getLatestDialog()));

        // Trial days left are read before the valid submit so they can be compared after the
        // refusal.
        String daysLeft = MapJobsTest.call("GET", "/api/2/profiles/", MapJobsTest.token(email), null)
                .get("trial_days_left").getAsString();
        ((EditText) form.findViewById(R.id.phone_edit)).setText("608 555 0100");
        form.findViewById(R.id.btn_submit).performClick();
        // A well-formed submit reaches the server, and its refusal is shown as a toast.
        assertTrue(TestApp.idleUntil(() -> ShadowToast.showedToast("Your trial cannot be extended.")));
        JsonObject profile = MapJobsTest.call("GET", "/api/2/profiles/", MapJobsTest.token(email), null);
        // The server's profile is unchanged: still not completed and the same days left.
        assertFalse(profile.get("completed").getAsBoolean());
        assertEquals(daysLeft, profile.get("trial_days_left").getAsString());
    }

    @Test
    public void extendTrialNoThanksIsRecordedAndTheFormWaits() throws Exception {
        String email = TestApp.signUp();
        MainActivity main = TestApp.logIn(email);
        // "No thanks" must close the dialog and record the attempt date under the user's email.
        trialForm(main).findViewById(R.id.text_no_thanks).performClick();
        TestApp.idleFor(200);
        assertNull(main.getFragmentManager().findFragmentByTag("dialog"));
        assertNotNull(BadgerPreferences.getLastTrialAttemptedDate(main).get(email));

        // A new MainActivity started after that must not show the dialog again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idleFor(200);
        assertNull(again.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void legalPagesOpenInTheWebView() throws Exception {
        MainActivity main = settingsTab(TestApp.newUserOnMain());
        main.settingsFragment.getView().findViewById(R.id.textLegal).performClick();
        TestApp.idleFor(200);
        View legal = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSettings).getView();
        legal.findViewById(R.id.textPrivacyPolicy).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Each legal link starts WebViewActivity with the page address in the "url" extra.
        assertTrue(intent.getStringExtra("url").endsWith("/privacy-policy/"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView must load exactly that address.
        assertEquals(intent.getStringExtra("url"),
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        legal.findViewById(R.id.textTermsOfUse).performClick();
        // Terms of use follow the same path with a different page.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("/terms-of-use/"));
    }

    @Test
    public void remindersOpenFromSettingsAndCloseWithTheBackArrow() throws Exception {
        MainActivity main = settingsTab(TestApp.newUserOnMain());
        main.settingsFragment.getView().findViewById(R.id.textReminders).performClick();
        TestApp.idleFor(200);
        RemindersFragment reminders = (RemindersFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutSettings);
        assertNotNull(reminders);
        ViewGroup toolbar = reminders.getView().findViewById(R.id.toolbar);
        // The toolbar's navigation arrow is an ImageButton child, so every ImageButton in the
        // toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The longer idle lets the back navigation pop the fragment before the check.
        TestApp.idleFor(1000);
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSettings) instanceof RemindersFragment);
    }

    // ---- helpers ----

    private static MainActivity settingsTab(MainActivity main) {
        // Tab 4 is the Settings tab. The idle lets its fragment attach before callers read
        // settingsFragment.getView().
        main.selectViewpagerTab(4);
        TestApp.idleFor(200);
        // The screens started on the way here (the permission requests of the map) are passed over.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // passed over
        }
        // The queue is empty on return, so the next getNextStartedActivity() sees only what the
        // test itself started.
        return main;
    }

    /** The extend-trial form MainActivity shows a trial user. */
    private static View trialForm(MainActivity main) {
        // The dialog is looked up in the framework FragmentManager, not the support one, under the
        // tag "dialog".
        assertTrue(TestApp.idleUntil(() -> main.getFragmentManager().findFragmentByTag("dialog") != null));
        return ((ExtendTrialDialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getView();
    }

    private static String userId(String email) throws Exception {
        // The user id is read from the server profile of the user who signed up with this email.
        return MapJobsTest.call("GET", "/api/2/profiles/", MapJobsTest.token(email), null).get("id").getAsString();
    }

    /** Taps the item with this text in a dialog's list. */
    private static void clickItem(Dialog dialog, String text) {
        // Uses the first AdapterView found in the dialog's window, depth-first.
        AdapterView<?> list = find(dialog.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view. texts() then lays it
            // out before reading it.
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).contains(text)) {
                // performItemClick passes the adapter's own id, so the dialog's item listener sees
                // a normal tap.
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // A label that matches no row fails the test here rather than silently doing nothing.
        throw new AssertionError("no item " + text);
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, or null if there
     * is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is where platform alert dialogs put their message. The result is
        // null when the dialog has none.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The texts shown under a view, laid out on a phone-sized screen. */
    private static List<String> texts(View view) {
        // Detached views, or views not yet laid out, are measured and laid out at 1080×1920 so
        // that lists which add their rows during layout have them before the walk.
        if (view.getParent() == null || view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Collects in pre-order. EditText and Button are also TextViews, so their text is
        // included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View viewWithText(View view, String text) {
        // Needs an exact match of the whole text, and returns the first one found depth-first, or
        // null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
