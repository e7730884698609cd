/*
 * Drives sign-up, log-in, password reset and log-out inside Robolectric against the in-process
 * stub server that setUp starts before each test. Each test then checks the screen that opens next
 * and what is left in BadgerPreferences or the local SQLite tables. A test builds its activity
 * with Robolectric and acts on its views as a user would. It then pumps the main looper through
 * TestApp.idleUntil or idleFor, because Volley delivers answers there and nothing moves until the
 * looper is idled. Started intents are read from the activity's shadow rather than launched, so a
 * test that needs the following screen builds it itself from that intent. One test points the
 * badgermap.server property at a local failing server and puts the old value back afterwards.
 */
package com.pelmebex.badgermap.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.TestApp;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4: sign up, log in, reset password, log out; and MainActivity's five tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        TestApp.server();
    }

    @Test
    public void signUpOpensMainActivityWithItsFiveTabs() {
        // Fills the sign-up form with a two-word name and a nanoTime-based e-mail, so repeated
        // runs never collide with an existing user.
        CreateUserAccountActivity signUp = Robolectric.buildActivity(CreateUserAccountActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.first_Last_name)).setText("Ann Lee");
        ((EditText) signUp.findViewById(R.id.email_Address_text)).setText("ann" + System.nanoTime() + "@test.example");
        ((EditText) signUp.findViewById(R.id.password_text)).setText(TestApp.PASSWORD);
        signUp.findViewById(R.id.btn_create_account).performClick();

        // A one-element array lets the lambda store the intent it finds. The shadow hands each
        // started intent out only once, so it must be kept the moment it appears.
        Intent[] next = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(signUp).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // A stored token shows that sign-up also logged the user in, not just created the account.
        assertNotNull(BadgerPreferences.getToken(signUp));
        // A data field without bounds (the follow-up date) stores none after one with bounds.
        try (Cursor field = new SQLiteDBHelper(signUp).getReadableDatabase().rawQuery(
                "SELECT min, max FROM badgerDataFields WHERE name = ?", new String[]{"dufu"})) {
            // The field row must exist before its columns are read; moveToFirst is false on an
            // empty result.
            assertTrue(field.moveToFirst());
            // Empty text is expected, not SQL NULL, for which Cursor.getString would return null.
            assertEquals("", field.getString(0));
            assertEquals("", field.getString(1));
        }

        // MainActivity is built from the captured intent, so whatever extras the sign-up screen
        // put on it reach the new screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Gives the requests MainActivity starts on creation time to be answered before its views
        // are checked.
        TestApp.idleFor(300);
        ViewPager pager = main.findViewById(R.id.viewPagerMain);
        assertEquals(5, pager.getAdapter().getCount());
        assertNotNull(main.mapFragment);
        assertNotNull(main.settingsFragment);
    }

    /**
     * Uses a one-off HttpServer in place of the stub server to make the request after log-in fail.
     */
    @Test
    public void aFailedProfileRequestAfterLogInGivesTheFormBack() throws Exception {
        // A server that takes the login and fails the profile request after it.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler only answers paths starting with /api/2/login, with a token and user id; for
        // example /api/2/login/ gets the JSON with status 200, and any other path gets 500.
        failing.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().startsWith("/api/2/login") ? "{\"token\":\"t1\",\"user_id\":7}".getBytes() : new byte[0];
            // A length of -1 tells HttpExchange that no body follows, which is used for the empty
            // 500 answers.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // property is set.
        failing.start();
        // The current server address is kept so the finally block can put it back for the tests
        // that run later.
        String server = System.getProperty("badgermap.server");
        System.setProperty("badgermap.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            CreateUserAccountActivity signUp = Robolectric.buildActivity(CreateUserAccountActivity.class).setup().get();
            // Calls the activity's log-in method directly instead of filling the form, so only the
            // request chain is exercised.
            signUp.logInWithUsernameAndPassword(signUp, "ann@test.example", TestApp.PASSWORD);
            // The window blocks touches while the request runs. The flag being cleared is the sign
            // that the failure was handled, and it is checked before the progress bar and toast.
            assertTrue(TestApp.idleUntil(() -> (signUp.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0));
            assertEquals(View.GONE, signUp.findViewById(R.id.progressBar).getVisibility());
            assertEquals("Error Occurred, Please Try Again.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(signUp).getNextStartedActivity());
        } finally {
            System.setProperty("badgermap.server", server);
            failing.stop(0);
        }
    }

    /**
     * The name field holds a single word, so the form stops before any request is sent.
     */
    @Test
    public void signUpRefusesANameWithoutLastName() {
        CreateUserAccountActivity signUp = Robolectric.buildActivity(CreateUserAccountActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.first_Last_name)).setText("Ann");
        signUp.findViewById(R.id.btn_create_account).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(signUp.getString(R.string.requires_both_first_and_last_name),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    /**
     * Shows that a stored login is reused by a fresh LoginActivity without any typing.
     */
    @Test
    public void logInOpensMainAndAStoredLoginSkipsTheForm() throws Exception {
        MainActivity main = TestApp.newUserOnMain();
        assertNotNull(BadgerPreferences.getBadgerUser(main));

        // No idling is needed: the forward to MainActivity is already recorded once setup returns.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The user exists on the server, so only the password is wrong.
     */
    @Test
    public void logInWithAWrongPasswordStaysOnTheForm() throws Exception {
        String email = TestApp.signUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText("wrong-password");
        login.findViewById(R.id.btn_login).performClick();

        // The log-in button is enabled again only once the server's refusal has come back, which
        // is the point where the other checks are meaningful.
        assertTrue(TestApp.idleUntil(() -> login.findViewById(R.id.btn_login).isEnabled()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(BadgerPreferences.getToken(login));
    }

    @Test
    public void resetPasswordOpensThePageInTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.textForgotPassword).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url").contains("password_reset"));
    }

    /**
     * Logs out from the settings page and checks that the login is dropped.
     */
    @Test
    public void logOutFromSettingsReturnsToLoginWithTheLoginCleared() throws Exception {
        MainActivity main = TestApp.newUserOnMain();
        // Index 4 is the last of MainActivity's five pages, the one holding settingsFragment.
        main.selectViewpagerTab(4);
        TestApp.idleFor(200);
        main.settingsFragment.getView().findViewById(R.id.text_view_logout).performClick();
        TestApp.idleFor(200);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The token is read from the application context rather than the finished activity, since
        // the preferences belong to the app.
        assertNull(BadgerPreferences.getToken(RuntimeEnvironment.getApplication()));
    }
}
