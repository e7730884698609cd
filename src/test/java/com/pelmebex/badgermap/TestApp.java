package com.pelmebex.badgermap;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelmebex.badgermap.activity.LoginActivity;
import com.pelmebex.badgermap.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubdevice.Device;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the in-process stub server, a user to log in with, and waiting for answers. */
public final class TestApp {

    public static final String PASSWORD = "secret123";
    private static final AtomicInteger USERS = new AtomicInteger();

    private TestApp() {
    }

    /**
     * Starts the stub server once per JVM (badgermap.server then sends the app's requests there) and
     * sets up the device stand-ins, as the start does.
     */
    public static String server() {
        Device.setUp();
        return StubServer.start();
    }

    /** The user grants the calendar permissions. */
    public static void grantCalendar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Idles the main looper, where Volley answers, until done holds or 15 seconds pass; the looper's
     * clock moves on with the real one, so delayed posts run too.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Idles the main looper for a while, for answers a test cannot see arrive. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Signs a new user up on the stub server (the sign-up screen's request) and returns the e-mail. */
    public static String signUp(String... extra) throws Exception {
        String email = "user" + USERS.incrementAndGet() + "." + System.nanoTime() + "@test.example";
        StringBuilder form = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8")
                + "&password1=" + PASSWORD + "&password2=" + PASSWORD + "&first_name=Test&last_name=User");
        for (int i = 0; i + 1 < extra.length; i += 2) {
            form.append('&').append(extra[i]).append('=').append(URLEncoder.encode(extra[i + 1], "UTF-8"));
        }
        call("POST", "/osignup/", null, form.toString());
        return email;
    }

    /** Sends a request to the stub server's API (test setup, or reading its state); returns the answer's body. */
    public static String call(String method, String path, String token, String form) throws Exception {
        HttpURLConnection connection = connect(method, path, token, form);
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException(method + " " + path + ": " + connection.getResponseCode());
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "{}";
        }
    }

    /** Opens a request to the stub server's API, with the user's token when given and a form body when given. */
    public static HttpURLConnection connect(String method, String path, String token, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** Logs in through the launcher screen, as a user does, and opens the MainActivity it starts. */
    public static MainActivity logIn(String email) {
        server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        if (!idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null)) {
            throw new IllegalStateException("login did not open the next screen");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        idleFor(300);
        return main;
    }

    /** A new user, logged in, on MainActivity. */
    public static MainActivity newUserOnMain() throws Exception {
        return logIn(signUp());
    }
}
