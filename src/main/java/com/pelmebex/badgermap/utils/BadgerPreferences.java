/*
 * Persists app settings and cached session data as key-value entries in Android SharedPreferences,
 * through static setter and getter pairs that each open a named preference file, write one key and
 * commit, or read that key back with a fixed default. Most entries live in the STORE_PROFILE file;
 * the segment key, focus areas and trial dates share the segmentKey file, calendar choices sit in
 * the calendars file and the review answer in the review file. Objects, lists, sets and maps are
 * turned into JSON with Gson on write and parsed back on read, so such a getter yields null when
 * its key was never written. A getter only sees what its matching setter wrote under the same file
 * and key, so both halves of each pair must keep those two names in step.
 */
package com.pelmebex.badgermap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmebex.badgermap.calendarViewUi.AgendaAdapter;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.LocationBound;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state and every member is static; the only shared state is the preference
 * files themselves, which Android caches per name within the process, so a value committed by one
 * setter is visible to any later getter on that same file.
 */
public class BadgerPreferences {

    /**
     * PREFS is a file name reached through getPrefs; the other names here are keys, and a key only
     * identifies a value together with the file it is written to, so the same key text in two
     * files means two separate entries.
     */
    private static final String PREFS = "badgerprefs",
        CHECKIN_POSITION = "position",
        CHECKIN_OPTIONS = "checkin_options",
                VERSION_CODE = "versionCode",
        ENJOYING_BADGER = "enjoyingBadger",
        SELECT_OPTION = "selectOption";

    /**
     * ZoomLevel holds a float rather than a string; SharedPreferences keeps each value's type, so
     * reading this key with getString would throw ClassCastException.
     */
    private static String ZOOM_LEVEL = "ZoomLevel";
    private static String USER_ID_PREF = "user_id";
    private static String TOKEN_PREF = "token";
    /**
     * current_lat and current_lon hold coordinates as text, separate from the latitude and
     * longitude keys that hold doubles as long bits; writing one pair does not update the other.
     */
    private static String CURRENT_LAT = "current_lat";
    private static String CURRENT_LON = "current_lon";
    /**
     * Public so other code can use these names directly; both permission maps are stored as JSON
     * strings in the STORE_PROFILE file.
     */
    public static final String ACCOUNT_PERMISSIONS = "AccountPermisions";
    public static final String FIELD_LEVEL_PERMISSIONS = "fieldLevelAccountPermisions";
    /**
     * Name of the preference file that holds most entries written by this class.
     */
    public static final String PREFS_STORE_PROFILE = "STORE_PROFILE";
    /**
     * PREFS_CALENDARS and SEGMENT_KEY are themselves file names as well as constants;
     * DEFAULT_CALENDAR is a key inside the calendars file, LAST_TRIAL_DATE a key inside the
     * segmentKey file, and most other names here are keys inside STORE_PROFILE.
     */
    private static final String TRAFFIC = "traffic",
            DEFAULT_CALENDAR = "defaultCalendar",
            DEFAULT_APP_LENGTH = "defaultAppLength",
            SUBORDINATE_USER_ID = "subUserID",
            SEGMENT_KEY = "segmentKey",
            SHOW_CALENDAR_ROUTE_ON_MAP = "showCalendarRouteOnMap",
            CURRENT_LATITUDE_AS_DOUBLE = "latitude",
            CURRENT_LONGITUDE_AS_DOUBLE = "longitude",
            PREFS_CALENDARS = "calendars",
            COLORIZE = "colorize",
            // The active filter name shares its key with the colorize setting.
            FILTER_NAME = COLORIZE,
            FILTER_LABEL_NAME = "filter_label_name",
            COLORIZE_NAME = "name",
            CENTER_ON_MAP = "centerOnMap",
            CREATE_ACCOUNT_LAST_NAME = "lastName",
            VERSION_NAME = "versionName",
            PLACE_NAME = "placeName",
            PREV_PLACE_NAME = "prevPlaceName",
            ISOPEN = "isOpen",
            LOCATION_BOUND = "locationBound",
            SELECTED_DATE = "selectedDate",
            EXCLUDED_CALENDAR_IDS = "excludedCalendarIds",
            LAST_TRIAL_DATE = "last_trial_date",
            LASSO_CUST = "lassoCust";
    /**
     * Keys for the JSON of the current route, the route list and the user object, all written into
     * STORE_PROFILE.
     */
    private static String BADGER_CURRENT_ROUTE = "badgerCurrentRoute";
    private static String BADGER_ROUTES = "badgerRouteList";
    private static String BADGER_USER = "badgerCurrentUser";
    public static final String NEXT_PAGE_TOKEN = "next_page_token";
    /**
     * Keys for two profile strings that callers pass in already formatted; the matching setters
     * store them exactly as given without parsing.
     */
    private static String BADGER_PROFILE_EXTRA_FIELDS = "badgerUserProfileExtraFields";
    private static String BADGER_PROFILE_DATA_FIELDS = "badgerUserProfileDataFields";
    /**
     * A file name, not a key: the enjoyingBadger answer is kept in its own review file, apart from
     * STORE_PROFILE.
     */
    private static final String REVIEW_PLAY_STORE = "review";
    private static final String USERNAME_PREF = "UserName";
    /**
     * Has the same value as the literal key used by setActiveCalendarIds and getActiveCalendarIds,
     * but those methods spell the text out, so changing this constant alone does not move where
     * they store.
     */
    private static final String CALENDAR_IDS = "calendarIds";
    private static final String SATELLITE = "satellite";
    private static final String AUTO_COMPLETE_ADDRESS = "autoCompleteAddress";
    private static final String ADD_TO_ROUTE_CALENDAR = "addToRouteCalendar";
    /**
     * The start and end location getters default to an empty string rather than null when nothing
     * has been saved.
     */
    private static final String START_LOCATION = "startLocation";
    private static final String END_LOCATION = "endLocation";


    /**
     * Stores the key under the literal "segmentKey" inside a file also named segmentKey; commit
     * writes to disk on the calling thread and returns only once the write has finished.
     */
    public static void setSegmentKey(Context context, String loginKey) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.SEGMENT_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("segmentKey", loginKey);
        prefsEditor.commit();
    }

    /**
     * Returns null until setSegmentKey has run, since the default passed to getString is null.
     */
    public static String getSegmentKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.SEGMENT_KEY, Context.MODE_PRIVATE);
        return prefs.getString("segmentKey", null);
    }

    /**
     * Gson turns the list into a JSON array of strings, such as ["a","b"]; a null list becomes the
     * text null, which reads back as null.
     */
    public static void setActiveCalendarIds(Context context, List<String> activeIds) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_CALENDARS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(activeIds);
        prefsEditor.putString("calendarIds", jsonStr);
        prefsEditor.commit();
    }

    public static List<String> getActiveCalendarIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_CALENDARS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("calendarIds", null);
        // The anonymous TypeToken subclass keeps the generic type ArrayList<String>, which erasure
        // would otherwise drop, so Gson builds String elements; with no stored value json is null
        // and the method returns null.
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Serializes the Calendar's fields with Gson into the calendars file, next to the active ids
     * but under its own key.
     */
    public static void setDefaultCalendar(Context context, Calendar defaultCalendar) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_CALENDARS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(defaultCalendar);
        prefsEditor.putString(DEFAULT_CALENDAR, jsonStr);
        prefsEditor.commit();
    }

    /**
     * Rebuilds a new Calendar from the stored JSON on each call; returns null when nothing was
     * stored, and malformed text makes Gson throw JsonSyntaxException.
     */
    public static Calendar getDefaultCalendar(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_CALENDARS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(DEFAULT_CALENDAR, null);
        return gson.fromJson(json, Calendar.class);
    }

    /**
     * Returns the text coordinate or null if never set; turning it into a number is left to the
     * caller.
     */
    public static String getCurrentLat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(CURRENT_LAT, null);
    }

    public static void setCurrentLat(Context context, String currentLat) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(CURRENT_LAT, currentLat);
        prefsEditor.commit();
    }

    public static String getCurrentLon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(CURRENT_LON, null);
    }

    public static void setCurrentLon(Context context, String currentLon) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(CURRENT_LON, currentLon);
        prefsEditor.commit();
    }

    /**
     * Returns the file named by PREFS in MODE_PRIVATE, which limits access to this app's own user
     * id.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    /**
     * User id, token and user name are kept as plain strings in STORE_PROFILE, and each getter
     * returns null until its setter has run.
     */
    public static void setUserId(Context context, String userId) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(USER_ID_PREF, userId);
        prefsEditor.commit();
    }

    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(USER_ID_PREF, null);
    }

    /**
     * Passing null here removes the entry, since putString with a null value acts like remove, so
     * getToken then falls back to its null default.
     */
    public static void setToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(TOKEN_PREF, token);
        prefsEditor.commit();
    }

    /**
     * Stored under the key UserName in STORE_PROFILE; the same null-removes rule applies as for
     * the token.
     */
    public static void setUserName(Context context, String userName) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(USERNAME_PREF, userName);
        prefsEditor.commit();
    }

    public static String getUserName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(USERNAME_PREF, null);
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(TOKEN_PREF, null);
    }

    /**
     * Only the current place name; setPreviousPlaceName keeps a separate key, and neither setter
     * copies one value into the other.
     */
    public static void setPlaceName(Context context, String placeName) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PLACE_NAME, placeName);
        prefsEditor.commit();
    }

    public static String getPlaceName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(PLACE_NAME, null);
    }

    /**
     * Traffic and satellite settings are stored as strings, not booleans, so every caller must
     * agree on the exact text it writes and compares against.
     */
    public static void setTraffic(Context context, String traffic) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(TRAFFIC, traffic);
        prefsEditor.commit();
    }

    public static String getTraffic(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(TRAFFIC, null);
    }

    public static void setSatellite(Context context, String satellite) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(SATELLITE, satellite);
        prefsEditor.commit();
    }

    public static String getSatellite(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(SATELLITE, null);
    }

    /**
     * Writes the same key that setActiveFilterName writes, so whichever of the two ran last
     * decides what both getColorize and getActiveFilterName return.
     */
    public static void setColorize(Context context, String colorize) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(COLORIZE, colorize);
        prefsEditor.commit();
    }

    public static String getColorize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(COLORIZE, null);
    }

    /**
     * Example: setColorize("a") followed by setActiveFilterName("b") leaves getColorize returning
     * "b", and the reverse order leaves both getters returning "a".
     */
    public static void setActiveFilterName(Context context, String activeFilterName) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(FILTER_NAME, activeFilterName);
        prefsEditor.commit();
    }

    public static String getActiveFilterName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(FILTER_NAME, null);
    }

    /**
     * The label name uses its own key, filter_label_name, so it never collides with the filter
     * name or the colorize value.
     */
    public static void setActiveFilterLabelName(Context context, String filterLabelName) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(FILTER_LABEL_NAME, filterLabelName);
        prefsEditor.commit();
    }

    public static String getActiveFilterLabelName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(FILTER_LABEL_NAME, null);
    }

    /**
     * Stored under the short key name in STORE_PROFILE; any other writer of the key name in that
     * file would replace this value.
     */
    public static void setColorizeName(Context context, String colorizeName) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(COLORIZE_NAME, colorizeName);
        prefsEditor.commit();
    }

    public static String getColorizeName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(COLORIZE_NAME, null);
    }

    /**
     * Kept as text; no check here limits which strings are saved.
     */
    public static void setCenterOnMap(Context context, String centerOnMap) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(CENTER_ON_MAP, centerOnMap);
        prefsEditor.commit();
    }

    public static String getCenterOnMap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(CENTER_ON_MAP, null);
    }
    /**
     * Stores the string exactly as passed, and getBadgerProfileExtraFields returns it unparsed.
     */
    public static void setBadgerProfileExtraFields(Context context, String extraFields) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(BADGER_PROFILE_EXTRA_FIELDS, extraFields);
        prefsEditor.commit();
    }

    /**
     * Uses a caller-supplied key inside the segmentKey file, so several focus areas can coexist
     * under different keys; a key equal to segmentKey or last_trial_date would replace those
     * entries instead.
     */
    public static void setLastUserFocusArea(Context context, String key, String focusAreaJson) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.SEGMENT_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, focusAreaJson);
        prefsEditor.commit();
    }

    /**
     * Returns the raw text stored under key, or null if that key was never written; parsing the
     * JSON is left to the caller.
     */
    public static String getLastUserFocusArea(Context context, String  key) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.SEGMENT_KEY, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Same storage as the extra fields but under a separate key, so the two strings can be set and
     * read independently.
     */
    public static void setBadgerProfileDataFields(Context context, String dataFields) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(BADGER_PROFILE_DATA_FIELDS, dataFields);
        prefsEditor.commit();
    }

    public static String getBadgerProfileExtraFields(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(BADGER_PROFILE_EXTRA_FIELDS, null);
    }

    public static String getBadgerProfileDataFields(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(BADGER_PROFILE_DATA_FIELDS, null);
    }

    /**
     * Takes the route as a JSON string while getBadgerRoute parses it into BadgerRoute, so the
     * text passed here must match that class's fields for the later read to produce a usable
     * object.
     */
    public static void setBadgerRoute(Context context, String badgerRoute) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(BADGER_CURRENT_ROUTE, badgerRoute);
        prefsEditor.commit();
    }

    /**
     * Tolerates a null context by returning null; with a context, a missing entry also yields null
     * because Gson returns null for null input.
     */
    public static BadgerRoute getBadgerRoute(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = prefs.getString(BADGER_CURRENT_ROUTE, null);
            return gson.fromJson(json, BadgerRoute.class);
        }
        else return null;
    }

    /**
     * Serializes the whole user object with Gson and replaces any earlier user JSON in one commit.
     */
    public static void setBadgerUser(Context context, BadgerUser badgerUser) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(badgerUser);
        prefsEditor.putString(BADGER_USER, jsonStr);
        prefsEditor.commit();
    }

    /**
     * Builds a new BadgerUser from the JSON on each call, so edits to the returned object are not
     * saved until setBadgerUser is called again.
     */
    public static BadgerUser getBadgerUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(BADGER_USER, null);
        return gson.fromJson(json, BadgerUser.class);
    }

    /**
     * Stored as free text in STORE_PROFILE; no check here restricts the value.
     */
    public static void setAddToRouteOrAddToCalendar(Context context, String addToRouteOrAddToCalendar) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(ADD_TO_ROUTE_CALENDAR, addToRouteOrAddToCalendar);
        prefsEditor.commit();
    }

    public static String getAddToRouteOrAddToCalendar(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(ADD_TO_ROUTE_CALENDAR, null);
    }

    /**
     * Writes the full list as one JSON array, so saving replaces the earlier list rather than
     * adding to it.
     */
    public static void setBadgerRoutes(Context context, List<BadgerRoute> badgerRouteList) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(badgerRouteList);
        prefsEditor.putString(BADGER_ROUTES, jsonStr);
        prefsEditor.commit();
    }

    public static List<BadgerRoute> getBadgerRoutes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(BADGER_ROUTES, null);
        // The ArrayList<BadgerRoute> token tells Gson to build BadgerRoute objects; with a raw
        // list type the elements would come back as maps instead.
        Type type = new TypeToken<ArrayList<BadgerRoute>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Stored as a string; no numeric check happens here, so any text is accepted.
     */
    public static void setDefaultAppLength(Context context, String defaultAppLength) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(DEFAULT_APP_LENGTH, defaultAppLength);
        prefsEditor.commit();
    }

    public static String getDefaultAppLength(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(DEFAULT_APP_LENGTH, null);
    }

    /**
     * Kept as text like the other map display settings, and read back with a null default.
     */
    public static void setShowCalendarRouteOnMap(Context context, String showCalendarRoute) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(SHOW_CALENDAR_ROUTE_ON_MAP, showCalendarRoute);
        prefsEditor.commit();
    }

    public static String getShowCalendarRouteOnMap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(SHOW_CALENDAR_ROUTE_ON_MAP, null);
    }

    public static void setStartLocation(Context context, String startLoc) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(START_LOCATION, startLoc);
        prefsEditor.commit();
    }

    /**
     * Defaults to an empty string instead of null, so a caller sees "" both when nothing was saved
     * and when an empty string was saved.
     */
    public static String getStartLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(START_LOCATION, "");
    }

    public static void setEndLocation(Context context, String endLoc) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(END_LOCATION, endLoc);
        prefsEditor.commit();
    }

    /**
     * Same empty-string default as the start location.
     */
    public static String getEndLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(END_LOCATION, "");
    }

    /**
     * Stores a float; the key ZoomLevel must only ever be written with putFloat, or the getFloat
     * in getZoom would throw ClassCastException.
     */
    public static void setZoom(final Context context, final float zoom){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putFloat(ZOOM_LEVEL, zoom);
        prefsEditor.commit();
    }


    /**
     * Returns 5 when no zoom has been saved yet, boxed into a Float for the caller.
     */
    public static Float getZoom(final Context context){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getFloat(ZOOM_LEVEL, 5);
    }

    /**
     * Saves one agenda event as JSON under the literal key eventItem, replacing any event saved
     * earlier.
     */
    public static void setEventItem(final Context context, final AgendaAdapter.EventItem eventItem){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String eventItemGsonStr = gson.toJson(eventItem);
        prefsEditor.putString("eventItem", eventItemGsonStr);
        prefsEditor.commit();
    }


    /**
     * Returns null if no event was saved; otherwise a fresh object built from the stored JSON.
     */
    public static AgendaAdapter.EventItem getEventItem(final Context context){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("eventItem", null);
        return gson.fromJson(json, AgendaAdapter.EventItem.class);
    }



    /**
     * Stores all customers as one JSON array under lassoCust; the whole array is rewritten on each
     * call, and commit does that write on the calling thread.
     */
    public static void setLassoCustomers(final Context context, final List<BadgerCustomer> customers){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(customers);
        prefsEditor.putString(LASSO_CUST, jsonStr);
        prefsEditor.commit();
    }


    public static List<BadgerCustomer> getLassoCustomers(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(LASSO_CUST, null);
        // The typed token yields an ArrayList of BadgerCustomer; a stored empty list comes back as
        // an empty list, while an absent entry gives null.
        Type type = new TypeToken<ArrayList<BadgerCustomer>>() {
        }.getType();
        return gson.fromJson(json, type);
    }



    /**
     * Values pass through JSON, so on read Gson returns numbers as Double and nested objects as
     * maps whatever type they had when saved; a stored value 1 reads back as 1.0.
     */
    public static void setFieldLevelAccountPermissions(final Context context, final Map<String, Object> permissionsMap){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(permissionsMap);
        prefsEditor.putString(FIELD_LEVEL_PERMISSIONS, jsonStr);
        prefsEditor.commit();
    }

    /**
     * Returns null for a null context or when nothing was stored; otherwise a map built by Gson's
     * default handling of Object values.
     */
    public static Map<String, Object> getFieldLevelAccountPermission(final Context context){
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = prefs.getString(FIELD_LEVEL_PERMISSIONS, null);
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            return gson.fromJson(json, type);
        } else return null;
    }

    /**
     * Writes into the segmentKey file rather than STORE_PROFILE, so this map sits beside the
     * segment key and the focus areas; each Date is written with Gson's default date format.
     */
    public static void setLastTrialAttemptedDate(final Context context, final Map<String, Date> dateMap){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.SEGMENT_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(dateMap);
        prefsEditor.putString(LAST_TRIAL_DATE, jsonStr);
        prefsEditor.commit();
    }

    /**
     * Reads with the same default Gson setup that the setter used, so the stored date text must
     * match that format; a null context or a missing entry returns null.
     */
    public static Map<String, Date> getLastTrialAttemptedDate(final Context context){
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.SEGMENT_KEY, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json;
            Map<String, Date> lastTrialAttemptedDate;
            json = prefs.getString(LAST_TRIAL_DATE, null);
            Type type = new TypeToken<Map<String, Date>>() {
            }.getType();
            lastTrialAttemptedDate = gson.fromJson(json, type);
            return lastTrialAttemptedDate;
        } else return null;
    }


    /**
     * Serializes the bound object to JSON in STORE_PROFILE, overwriting any bound saved earlier.
     */
    public static void setLocationBound(final Context context, final LocationBound locationBound){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(locationBound);
        prefsEditor.putString(LOCATION_BOUND, jsonStr);
        prefsEditor.commit();
    }

    /**
     * Returns null when no bound was saved, and a new LocationBound otherwise.
     */
    public static LocationBound getLocationBound(final Context context){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(LOCATION_BOUND, null);
        return gson.fromJson(json, LocationBound.class);
    }

    /**
     * Same JSON storage as the field-level permissions but under the AccountPermisions key, so the
     * two maps never overwrite each other.
     */
    public static void setAccountPermissions(final Context context, final Map<String, Object> permissionsMap){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(permissionsMap);
        prefsEditor.putString(ACCOUNT_PERMISSIONS, jsonStr);
        prefsEditor.commit();
    }

    /**
     * Has no null-context check, unlike getFieldLevelAccountPermission, so a null context throws
     * NullPointerException; numeric values read back as Double.
     */
    public static Map<String, Object> getAccountPermission(final Context context){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(ACCOUNT_PERMISSIONS, null);
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Stored with putLong, which matches the getLong in getSelectedDate; reading this key as any
     * other type would throw ClassCastException.
     */
    public static void setSelectedDate(final Context context, final long selectedDate){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(SELECTED_DATE, selectedDate);
        prefsEditor.commit();
    }

    /**
     * Falls back to the current time in milliseconds when no date was saved, so an unset value
     * differs on every call.
     */
    public static long getSelectedDate(final Context context){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getLong(SELECTED_DATE, new Date().getTime());
    }


    /**
     * The set becomes a JSON array whose element order follows the set's iteration order and
     * carries no meaning.
     */
    public static void setExcludedCalendarIds (final Context context, final HashSet<String> excludedCalendarIds){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(excludedCalendarIds);
        prefsEditor.putString(EXCLUDED_CALENDAR_IDS, jsonStr);
        prefsEditor.commit();
    }

    /**
     * Parsing into a HashSet collapses any duplicate ids in the stored array; returns null when
     * nothing was saved.
     */
    public static HashSet<String> getExcludedCalendarIds (final Context context){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(EXCLUDED_CALENDAR_IDS, null);
        Type type = new TypeToken<HashSet<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Writes into the separate review file, so this answer is kept apart from every STORE_PROFILE
     * entry.
     */
    public static void setEnjoyingBadger(final Context context, final String enjoyingBadger){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.REVIEW_PLAY_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(ENJOYING_BADGER, enjoyingBadger);
        prefsEditor.commit();
    }


    /**
     * Returns null until an answer has been saved.
     */
    public static String getEnjoyingBadger(final Context context){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.REVIEW_PLAY_STORE, Context.MODE_PRIVATE);
        return prefs.getString(ENJOYING_BADGER,  null);
    }


    // Doubles are stored as their raw long bits, since SharedPreferences has no double type.
    public static void setCurrentLatitudeAsDouble(final Context context, final double latitude){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // doubleToRawLongBits keeps the exact 64 bits; 1.0, for example, is stored as
        // 0x3FF0000000000000, so reading it back gives exactly the same double.
        prefsEditor.putLong(CURRENT_LATITUDE_AS_DOUBLE, Double.doubleToRawLongBits(latitude));
        prefsEditor.commit();
    }


    /**
     * With no stored value the default of 0 bits decodes to 0.0, which cannot be told apart from a
     * saved latitude of 0.0.
     */
    public static double getCurrentLatitudeAsDouble(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return Double.longBitsToDouble(prefs.getLong(CURRENT_LATITUDE_AS_DOUBLE, 0));
    }

    public static void setCurrentLongitudeAsDouble(final Context context, final double longitude){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putLong(CURRENT_LONGITUDE_AS_DOUBLE, Double.doubleToRawLongBits(longitude));
        prefsEditor.commit();
    }

    /**
     * Uses the same bit scheme as latitude, so an unset longitude also reads back as 0.0.
     */
    public static double getCurrentLongitudeAsDouble(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return Double.longBitsToDouble(prefs.getLong(CURRENT_LONGITUDE_AS_DOUBLE, 0));
    }

    /**
     * Stored as a string in STORE_PROFILE; passing null removes the entry.
     */
    public static void setSubordinateUserId(final Context context, final String subordinateUserId){
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(SUBORDINATE_USER_ID, subordinateUserId);
        prefsEditor.commit();
    }

    public static String getSubordinateUserId(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(SUBORDINATE_USER_ID, null);
    }

    /**
     * Uses the literal key map_start rather than a constant, so the setter and getter must keep
     * that spelling identical.
     */
    public static void setMapStart(final Context context, String mapStart) {
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("map_start", mapStart);
        preferencesEditor.commit();
    }

    public static String getMapStart(final Context context){
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString("map_start", null);
    }

    /**
     * Checkin position and select option are plain strings in STORE_PROFILE under the keys
     * position and selectOption.
     */
    public static void setCheckinsPosition(final Context context, String position) {
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(BadgerPreferences.CHECKIN_POSITION, position);
        preferencesEditor.commit();
    }

    public static String getCheckinsPosition(final Context context){
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(CHECKIN_POSITION, null);
    }

    public static void setCheckinsSelectOption(final Context context, String selectOption) {
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(BadgerPreferences.SELECT_OPTION, selectOption);
        preferencesEditor.commit();
    }

    public static String getCheckinsSelectOption(final Context context){
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(SELECT_OPTION, null);
    }

    /**
     * The version code is saved as text, so comparing versions needs a numeric parse: as strings,
     * "10" sorts before "9".
     */
    public static void setVersionCode(final Context context, String versionCode) {
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(BadgerPreferences.VERSION_CODE, versionCode);
        preferencesEditor.commit();
    }

    public static String getVersionCode(final Context context){
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(VERSION_CODE, null);
    }

    /**
     * Version name is text as well, stored under its own key next to the version code.
     */
    public static void setVersionName(final Context context, String versionName) {
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(VERSION_NAME, versionName);
        preferencesEditor.commit();
    }

    public static String getVersionName(final Context context){
        SharedPreferences preferences = context.getSharedPreferences(BadgerPreferences.PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(VERSION_NAME, null);
    }

    /**
     * PREFS_STORE_PROFILE is used unqualified here, but it names the same file the other setters
     * reach through BadgerPreferences.
     */
    public static void setPreviousPlaceName(final Context context, String prevPlaceName){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PREV_PLACE_NAME, prevPlaceName);
        prefsEditor.commit();
    }

    /**
     * Returns null until setPreviousPlaceName has run.
     */
    public static String getPreviousPlaceName(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STORE_PROFILE, Context.MODE_PRIVATE);
        return prefs.getString(PREV_PLACE_NAME, null);
    }

}
