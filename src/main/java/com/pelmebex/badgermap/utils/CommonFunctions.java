package com.pelmebex.badgermap.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.database.Cursors;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.database.accounts.AccountsContract.AccountEntry;
import com.pelmebex.badgermap.domain.BadgerColorizeEntity;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.MyEvent;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.fragment.MapFragment;
import com.pelmebex.badgermap.fragment.SettingsFragment;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the screens: dialogs and the soft keyboard, fragment removal, the
 * stored permissions and data fields, the tile URL strings, the device calendars, geocoding,
 * polylines and the recent accounts table.
 */
public class CommonFunctions {

    /**
     * The title may be empty. The OK button only dismisses the dialog. A dialog needs a running
     * Activity, so for any other context (or a finishing Activity) the message is shown as a
     * toast instead, and a null context shows nothing.
     */
    public static void showAlertDialog(final Context mContext, final String titleDialog, final String msg) {
        if (!canShowDialog(mContext)) {
            toast(mContext, msg);
            return;
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(titleDialog);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create().show();
    }

    /**
     * Same as showAlertDialog, with the alert icon.
     */
    public static void showAlertDialogWithAlert(final Context mContext, final String titleDialog, final String msg) {
        if (!canShowDialog(mContext)) {
            toast(mContext, msg);
            return;
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(titleDialog);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create().show();
    }

    private static boolean canShowDialog(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    public static void toast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the soft keyboard of the window the view is in. A null context or view does nothing.
     */
    public static void hideSoftKeyPad(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the soft keyboard of the view that has the focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            hideSoftKeyPad(activity, activity.getCurrentFocus());
        }
    }

    /**
     * Touching anything in the view tree other than a text field hides the soft keyboard. The
     * touch is not consumed.
     */
    public static void setupUI(final Context context, View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyPad(context, v);
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(context, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void sendEmail(Context context, String emailAddress) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        } catch (ActivityNotFoundException ex) {
            toast(context, "There are no email clients installed.");
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            toast(context, "No app can open this link.");
        }
    }

    /**
     * Slides the shown detail screen out to the right, then pops it off the back stack. Callers
     * often pass a new instance of the fragment class, so the fragment is only removed directly
     * when it is the added instance and the back stack is empty.
     */
    public static void removeFragmentWithAnimation(FragmentActivity activity, final FragmentManager fragmentManager, View view, final Fragment fragment) {
        final Runnable remove = () -> {
            if (fragmentManager.isStateSaved()) {
                return;
            }
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else if (fragment != null && fragment.isAdded()) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        };
        if (view == null || activity == null) {
            remove.run();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                remove.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Detaches the details fragments shown under these tags, so that only the one about to be
     * opened stays attached.
     */
    public static void detachAlreadyOpenedDetailsFragmentByTag(AppCompatActivity activity, String... tags) {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        for (String tag : tags) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null && !fragment.isDetached()) {
                fragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Reloads the profile into the preferences and the profile tables. The work is
     * SettingsFragment.getProfile's; the fragment here is never shown, so no dialog appears. The
     * tables are only written when the response arrives, so this may be called while an upgrade
     * transaction is open.
     */
    public static void getProfile(Context context) {
        new SettingsFragment().getProfile(context);
    }

    /**
     * The same, then onStored once the profile is stored (the log-in screen goes on from there).
     */
    public static void getProfile(Context context, Runnable onStored) {
        new SettingsFragment().getProfile(context, onStored);
    }

    /**
     * Whether the stored account permissions (see BadgerService) allow "create", "edit" or
     * "delete". Until permissions have been stored, nothing is allowed.
     */
    public static boolean checkUserAccountPermission(String action, Context context) {
        if (context == null) {
            return false;
        }
        Map<String, Object> permissions = BadgerPreferences.getAccountPermission(context);
        return permissions != null && isTrue(permissions.get(action));
    }

    private static boolean isTrue(Object value) {
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * The profile data fields the field-level permissions let the user see (isEdit false: the
     * details view and the create form) or edit (isEdit true). A field with no permission entry
     * may be seen but not edited. Always a new, mutable list.
     */
    public static List<BadgerDataFields> getPermittedDataFields(Context context, boolean isEdit) {
        List<BadgerDataFields> permitted = new ArrayList<>();
        if (context == null) {
            return permitted;
        }
        Map<String, Object> permissions = BadgerPreferences.getFieldLevelAccountPermission(context);
        for (BadgerDataFields dataField : getProfileDataFields(context)) {
            Object permission = permissions != null ? permissions.get(dataField.getName()) : null;
            Map map = permission instanceof Map ? (Map) permission : null;
            if (isEdit) {
                if (map != null && isTrue(map.get("edit"))) {
                    permitted.add(dataField);
                }
            } else if (map == null || map.get("view") == null || isTrue(map.get("view"))) {
                permitted.add(dataField);
            }
        }
        return permitted;
    }

    /**
     * For a CRM user the permitted fields are the ones the CRM lists: crm_creatable_fields_list
     * for the create form, crm_editable_fields_list for editing.
     */
    public static List<BadgerDataFields> getPermittedDataFieldsForCRM(Context context, boolean isEdit, BadgerUser user) {
        List<BadgerDataFields> permitted = new ArrayList<>();
        List<String> names = user == null ? null : (isEdit ? user.editableFieldLists : user.creatableFieldLists);
        if (context == null || names == null) {
            return permitted;
        }
        for (BadgerDataFields dataField : getProfileDataFields(context)) {
            if (names.contains(dataField.getName())) {
                permitted.add(dataField);
            }
        }
        return permitted;
    }

    private static List<BadgerDataFields> getProfileDataFields(Context context) {
        String json = BadgerPreferences.getBadgerProfileDataFields(context);
        List<BadgerDataFields> dataFields = null;
        if (json != null) {
            dataFields = new Gson().fromJson(json, new TypeToken<ArrayList<BadgerDataFields>>() {
            }.getType());
        }
        return dataFields != null ? dataFields : new ArrayList<>();
    }

    /**
     * The rep names, from the profile data field labelled "Rep Names": value is the rep's id,
     * text the name.
     */
    public static List<Values> getSubOrdinateUsersValues(Context context) {
        List<Values> values = new ArrayList<>();
        for (BadgerDataFields dataField : getProfileDataFields(context)) {
            if ("Rep Names".equals(dataField.getLabel()) && dataField.getValues() != null) {
                values.addAll(dataField.getValues());
            }
        }
        return values;
    }

    /**
     * Expands a data field abbreviation to the customer's field name: "ct" or "ct1" to
     * custom_text, "ct2" to custom_text2 (likewise "cn" to custom_numeric) and "dufu" to
     * "followupdate". Any other name comes back unchanged. Callers always pass true for
     * fullName.
     */
    public static String getFullFieldNameForAbbreviatedFieldName(String name, boolean fullName) {
        if (name == null) {
            return "";
        }
        if (name.equalsIgnoreCase("dufu")) {
            return "followupdate";
        }
        String prefix = name.startsWith("ct") ? "custom_text" : name.startsWith("cn") ? "custom_numeric" : null;
        String number = name.length() > 2 ? name.substring(2) : "";
        if (prefix == null || !number.matches("\\d*")) {
            return name;
        }
        return number.isEmpty() || number.equals("1") ? prefix : prefix + number;
    }

    /**
     * Inserts the account at the top of the recent accounts, replacing an earlier row for the same
     * id.
     */
    public static void addRecentAccountToDatabase(String customerId, String lastName, Context context) {
        if (context == null || customerId == null) {
            return;
        }
        SQLiteDatabase database = new SQLiteDBHelper(context).getWritableDatabase();
        database.delete(AccountEntry.TABLE_NAME, AccountEntry.COLUMN_ID + " = ?", new String[]{customerId});
        ContentValues contentValues = new ContentValues();
        contentValues.put(AccountEntry.COLUMN_ID, customerId);
        contentValues.put(AccountEntry.COLUMN_NAME, lastName != null ? lastName : "");
        database.insert(AccountEntry.TABLE_NAME, null, contentValues);
    }

    /**
     * The query suffix of the active filters, "" when none is active. It starts with "&":
     * "&name__in=v1%7Cv2" for a text field with unchecked values (the values still checked,
     * "BlankX" standing for blank) and "&name__gte=min&name__lte=max" for a numeric field whose
     * range differs from its raw bounds.
     */
    public static String getFilterStringForTilesUrl(Context context) {
        StringBuilder filter = new StringBuilder();
        if (context == null) {
            return "";
        }
        Cursor fields = Cursors.getBadgerDataFields(context);
        if (fields.moveToFirst()) {
            do {
                String name = fields.getString(fields.getColumnIndex("name"));
                String type = fields.getString(fields.getColumnIndex("type"));
                int position = fields.getInt(fields.getColumnIndex("position"));
                if ("numeric".equals(type)) {
                    String min = fields.getString(fields.getColumnIndex("min"));
                    String max = fields.getString(fields.getColumnIndex("max"));
                    if (!sameNumber(min, fields.getString(fields.getColumnIndex("rawMin")))
                            || !sameNumber(max, fields.getString(fields.getColumnIndex("rawMax")))) {
                        filter.append("&").append(encode(name)).append("__gte=").append(encode(min))
                                .append("&").append(encode(name)).append("__lte=").append(encode(max));
                    }
                } else {
                    List<String> checked = new ArrayList<>();
                    boolean unchecked = false;
                    Cursor values = Cursors.getBadgerValues(context, position, name);
                    if (values.moveToFirst()) {
                        do {
                            if ("0".equals(values.getString(values.getColumnIndex("trueFalse")))) {
                                unchecked = true;
                            } else {
                                checked.add(encode(values.getString(values.getColumnIndex("value"))));
                            }
                        } while (values.moveToNext());
                    }
                    values.close();
                    if (unchecked) {
                        filter.append("&").append(encode(name)).append("__in=").append(join(checked, "%7C"));
                    }
                }
            } while (fields.moveToNext());
        }
        fields.close();
        return filter.toString();
    }

    private static boolean sameNumber(String a, String b) {
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (Exception e) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
    }

    /**
     * The colorize values of one data field. A text field gives its values ("%7C" separated, for
     * the tile URL) and their texts ("|" separated, for the legend), in stored order, so the
     * "(blank)" entry comes last. A numeric field gives its raw range as min and max. An unknown
     * or null name gives empty strings.
     */
    public static BadgerColorizeEntity getColvStringForColorizeTilesUrl(Context context, String colorizeFieldName) {
        BadgerColorizeEntity colorize = new BadgerColorizeEntity();
        if (context == null || colorizeFieldName == null) {
            return colorize;
        }
        Cursor fields = Cursors.getBadgerDataFields(context);
        if (fields.moveToFirst()) {
            do {
                String name = fields.getString(fields.getColumnIndex("name"));
                if (!colorizeFieldName.equals(name)) {
                    continue;
                }
                if ("numeric".equals(fields.getString(fields.getColumnIndex("type")))) {
                    colorize.isNumeric = true;
                    colorize.min = toInt(fields.getString(fields.getColumnIndex("rawMin")));
                    colorize.max = toInt(fields.getString(fields.getColumnIndex("rawMax")));
                    colorize.colvValues = colorize.min + "%7C" + colorize.max;
                    colorize.colvString = colorize.min + "|" + colorize.max;
                } else {
                    List<String> values = new ArrayList<>();
                    List<String> texts = new ArrayList<>();
                    Cursor cursor = Cursors.getBadgerValues(context, fields.getInt(fields.getColumnIndex("position")), name);
                    if (cursor.moveToFirst()) {
                        do {
                            values.add(encode(cursor.getString(cursor.getColumnIndex("value"))));
                            texts.add(cursor.getString(cursor.getColumnIndex("text")));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    colorize.colvValues = join(values, "%7C");
                    colorize.colvString = join(texts, "|");
                }
                break;
            } while (fields.moveToNext());
        }
        fields.close();
        return colorize;
    }

    private static int toInt(String number) {
        try {
            return (int) Double.parseDouble(number);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(parts.get(i));
        }
        return joined.toString();
    }

    /**
     * A distance in metres, in miles where the device's country measures roads in miles (US, UK,
     * Liberia, Myanmar) and in kilometres elsewhere, e.g. "12.3 mi".
     */
    public static String getDistanceWithUnit(int distance, Context context) {
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        String country = locale.getCountry();
        if (country.equals("US") || country.equals("GB") || country.equals("LR") || country.equals("MM")) {
            return String.format(Locale.US, "%.1f mi", distance / 1609.344);
        }
        return String.format(Locale.US, "%.1f km", distance / 1000.0);
    }

    /**
     * Turns a 24-hour "HH:mm:ss" time, as the route stores its start time, into the 12-hour
     * "hh:mm a" form, e.g. "14:05:00" into "02:05 PM". Text that does not parse comes back as it
     * is, and null as "". Callers always pass true for twelveHour.
     */
    public static String getTimeStringFromDate(String time, boolean twelveHour) {
        if (time == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat("HH:mm:ss", Locale.US).parse(time);
            return new SimpleDateFormat("hh:mm a", Locale.US).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Standard decoding of a Google encoded polyline into its points.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    /**
     * The first Geocoder match for the address, or null when there is none or the lookup fails.
     */
    public static LatLng getLocationFromAddress(Context context, String address) {
        if (context == null || address == null) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (Exception e) {
            Log.i("@geocoder", "getLocationFromAddress: " + e);
        }
        return null;
    }

    /**
     * The device calendars, from CalendarContract. writableOnly keeps the calendars events can be
     * written to (contributor access or more). Callers always pass false for the second flag.
     * Never null.
     */
    public static List<Calendar> getAllCalendars(Context context, boolean writableOnly, boolean flag) {
        List<Calendar> calendars = new ArrayList<>();
        if (context == null) {
            return calendars;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(Calendar.CALENDAR_URL), Calendar.FIELDS, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Calendar calendar = new Calendar();
                    calendar.calendarID = cursor.getInt(0);
                    calendar.calendarName = cursor.getString(1);
                    calendar.accessLevel = cursor.getInt(2);
                    if (!writableOnly || calendar.accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                        calendars.add(calendar);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.i("@calendar", "getAllCalendars: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendars;
    }

    /**
     * The event instances of the day that holds selectedDate, from the calendars not excluded,
     * in start-time order.
     */
    public static List<MyEvent> getDataFromEventTable(Context context, long selectedDate, List<String> excludedCalendarIds) {
        List<MyEvent> events = new ArrayList<>();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(selectedDate);
        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
        day.set(java.util.Calendar.MINUTE, 0);
        day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        long begin = day.getTimeInMillis();
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        long end = day.getTimeInMillis();

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        String[] projection = {
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.CUSTOM_APP_URI
        };
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(builder.build(), projection, null, null,
                    CalendarContract.Instances.BEGIN + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (excludedCalendarIds != null && excludedCalendarIds.contains(String.valueOf(cursor.getInt(0)))) {
                        continue;
                    }
                    MyEvent event = new MyEvent();
                    event.CalendarID = cursor.getInt(0);
                    event.mTitle = cursor.getString(1);
                    event.mStartTimeInMillis = cursor.getLong(2);
                    Date start = new Date(cursor.getLong(2));
                    Date finish = new Date(cursor.getLong(3));
                    event.startDate = dateFormat.format(start);
                    event.startTime = timeFormat.format(start);
                    event.endDate = dateFormat.format(finish);
                    event.endTime = timeFormat.format(finish);
                    event.allDay = cursor.getInt(4);
                    event.eventLocation = cursor.getString(5);
                    event.descriptionNotes = cursor.getString(6);
                    event.CustomAppUrl = cursor.getString(7);
                    events.add(event);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.i("@calendar", "getDataFromEventTable: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Asks Google Directions for the route through the events' locations in their order (the
     * first is the origin, the last the destination) and hands its overview polyline to
     * MapFragment.drawSchedulePolyLine.
     */
    public static void getCalendarPolyLine(Context context, final List<MyEvent> events, final MapFragment mapFragment) {
        if (events == null || events.isEmpty()) {
            return;
        }
        LatLng origin = events.get(0).latLon;
        LatLng destination = events.get(events.size() - 1).latLon;
        StringBuilder query = new StringBuilder();
        query.append("origin=").append(origin.latitude).append(",").append(origin.longitude);
        query.append("&destination=").append(destination.latitude).append(",").append(destination.longitude);
        query.append("&waypoints=");
        for (int i = 1; i < events.size() - 1; i++) {
            if (i > 1) {
                query.append("|");
            }
            query.append(events.get(i).latLon.latitude).append(",").append(events.get(i).latLon.longitude);
        }
        String url = "https://maps.googleapis.com/maps/api/directions/json?" + query + "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";
        VolleyUtils.GET_METHOD_JSON(context, url, new VolleyResponseListener() {
            @Override
            public void onResponse(Object response) {
                Map<String, Object> directions = new Gson().fromJson(response.toString(), new TypeToken<Map<String, Object>>() {
                }.getType());
                if (directions == null || !"OK".equals(directions.get("status"))) {
                    return;
                }
                List<Object> routes = (List<Object>) directions.get("routes");
                if (routes != null && !routes.isEmpty()) {
                    Map<String, Object> polyline = (Map<String, Object>) ((Map<String, Object>) routes.get(0)).get("overview_polyline");
                    if (polyline != null && polyline.get("points") != null) {
                        mapFragment.drawSchedulePolyLine(polyline.get("points").toString(), events);
                    }
                }
            }

            @Override
            public void onError(String message) {
                Log.i("@calendarRoute", "getCalendarPolyLine onError: " + message);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }
}
