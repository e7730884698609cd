/*
 * Robolectric tests run CommonFunctions' static helpers against the app's own stores: permissions
 * saved through BadgerPreferences, filter rows written into the SQLite tables, and locales set by
 * @Config qualifiers. The filter test seeds one text field and one numeric field, shows a
 * FiltersFragment, and reads the tiles-URL string. It then presses the fragment's reset button and
 * reads the string again.
 */
package com.pelmebex.badgermap.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.fragment.FiltersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules CommonFunctions carries for the screens: account permissions, the tile filter string,
 * distances in the user's unit and polyline decoding.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountPermissionsGateCreateEditDelete() {
        // Nothing is allowed before BadgerService has stored the permissions.
        assertFalse(CommonFunctions.checkUserAccountPermission("create", context));

        // create is stored as true, edit as false and delete is left out, so the checks below
        // cover a granted key, a refused key and a missing key.
        Map<String, Object> permissions = new HashMap<>();
        permissions.put("create", true);
        permissions.put("edit", false);
        BadgerPreferences.setAccountPermissions(context, permissions);

        assertTrue(CommonFunctions.checkUserAccountPermission("create", context));
        assertFalse(CommonFunctions.checkUserAccountPermission("edit", context));
        assertFalse(CommonFunctions.checkUserAccountPermission("delete", context));
    }

    @Test
    public void filterStringFollowsStoredFiltersAndResets() {
        // Opening the database for writing lets SQLiteDBHelper create its tables first, so the
        // inserts below have tables to go into.
        SQLiteDatabase database = new SQLiteDBHelper(context).getWritableDatabase();
        insertField(database, "ct1", "text", 1, "", "", "", "");
        // These values carry field ct1 as their label and position 1. A trueFalse of "1" marks
        // Gold and BlankX as chosen, and "0" keeps Silver out of the expected string.
        insertValue(database, "ct1", 1, "Gold", "1");
        insertValue(database, "ct1", 1, "Silver", "0");
        insertValue(database, "ct1", 1, "BlankX", "1");
        // The chosen range 10 to 50 lies within the raw bounds 0 to 100, and the expected string
        // carries the chosen pair as gte and lte.
        insertField(database, "cn1", "numeric", 2, "10", "50", "0", "100");

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup runs onCreate, because AppCompatActivity rejects a
        // theme that is not a Theme.AppCompat one.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FiltersFragment()).commitNow();
        // Drains work posted to the main looper while the fragment started, so none of it is still
        // pending when the string is read.
        shadowOf(Looper.getMainLooper()).idle();

        // %7C is the URL-encoded vertical bar that joins the chosen values.
        assertEquals("&ct1__in=Gold%7CBlankX&cn1__gte=10&cn1__lte=50",
                CommonFunctions.getFilterStringForTilesUrl(activity));
        Button reset = activity.findViewById(R.id.btnResetFilters);
        assertTrue(reset.isEnabled());

        // performClick runs the click listener at once, so the checks below see the reset already
        // done.
        reset.performClick();

        assertEquals("", CommonFunctions.getFilterStringForTilesUrl(activity));
        assertFalse(reset.isEnabled());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void distanceInMilesForUsUser() {
        // 20000 m is about 12.43 miles, shown with one decimal and the mi suffix.
        assertEquals("12.4 mi", CommonFunctions.getDistanceWithUnit(20000, context));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void distanceInKilometresElsewhere() {
        // 20000 m is exactly 20 km, still shown with one decimal.
        assertEquals("20.0 km", CommonFunctions.getDistanceWithUnit(20000, context));
    }

    @Test
    public void polylineDecodesToItsPoints() {
        // The encoded polyline format stores each point as a difference from the previous one, so
        // the second and third points check that decodePoly adds the deltas up.
        List<LatLng> points = CommonFunctions.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");

        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-9);
        assertEquals(-120.2, points.get(0).longitude, 1e-9);
        assertEquals(40.7, points.get(1).latitude, 1e-9);
        assertEquals(-120.95, points.get(1).longitude, 1e-9);
        assertEquals(43.252, points.get(2).latitude, 1e-9);
        assertEquals(-126.453, points.get(2).longitude, 1e-9);
    }

    private static void insertField(SQLiteDatabase database, String name, String type, int position,
                                    String min, String max, String rawMin, String rawMax) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("is_user_can_add_new_text_values", "");
        values.put("has_data", "true");
        values.put("filterable", "1");
        values.put("position", position);
        values.put("label", name);
        values.put("min", min);
        values.put("max", max);
        values.put("rawMin", rawMin);
        values.put("rawMax", rawMax);
        values.put("modelContent", "");
        values.put("binary", "null");
        database.insert("badgerDataFields", null, values);
    }

    private static void insertValue(SQLiteDatabase database, String name, int position, String value, String trueFalse) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("text", value);
        values.put("trueFalse", trueFalse);
        values.put("position", String.valueOf(position));
        values.put("label", name);
        values.put("type", "text");
        database.insert("dataFieldValues", null, values);
    }
}
