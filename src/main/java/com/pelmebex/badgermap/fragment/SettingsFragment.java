/*
 * Drives the settings screen: it binds the layout's views, fills them from BadgerPreferences, and
 * wires each row to a preference write, a picker dialog, or a sub-screen placed over
 * frameLayoutSettings. Calendar actions first check READ_CALENDAR and WRITE_CALENDAR; when either
 * is missing they request both with codes 1 to 4, and onRequestPermissionsResult resumes the
 * action that asked. getProfile fetches the profile and, on its response, empties and refills the
 * profile, company, badgerDataFields and dataFieldValues tables through the save methods, which
 * all write through the static database field. The context field is usable only after onAttach,
 * and the view fields only after onCreateView has run initUI.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.LoginActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.StartEndLocationActivity;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.Company;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.volley.BadgerService;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to allow the user to configure various application settings.
 */
public class SettingsFragment extends Fragment {

  EditText edtDefaultAppointmentLength;
  EditText edtAddToRouteOrCalByDefault;
  TextInputLayout textInputLayoutAddToRouteOrCalByDefault;
  ConstraintLayout constraint_layout_add_to_route_or_calendars;
  ConstraintLayout constraint_layout_start_end_location;
  ConstraintLayout constraint_layout_active_calendars;
  ConstraintLayout constraint_layout_default_calendars;
  ConstraintLayout constraint_layout_view_map_as;
  ConstraintLayout constraint_layout_appointment_length;

  public TextView text_view_active_calendars;
  private TextView textContactSupport;
  NumberPicker numberPicker;
  private TextView text_view_appointment_length;
  /**
   * Static, so one connection is shared by every instance of this fragment; getProfile's response
   * assigns it, and saveProfileToDB, saveCompanyToDB, saveBadgerFieldsToDB and saveValuesToDB all
   * write through it.
   */
  private static SQLiteDatabase database;

  SwitchCompat switch_compact_show_calendar_route;
  /**
   * Loaded in onCreateView; both default-appointment-length handlers change its
   * default_appt_length and save it back to the preferences.
   */
  BadgerUser user;
  public TextView text_view_share_badger;
  public TextView textBuildVersion;
  public TextView textLoggedInAs;
  private TextView text_view_logout;
  public TextView text_view_default_calendars;
  private TextView textRouteCalendar;
  /**
   * The host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards to it
   * only while it is set.
   */
  private OnFragmentInteractionListener mListener;
  private SQLiteDBHelper dbHelper;
  public TextView textSyncApp;

  /**
   * getContext() returns null while the fragment is still being constructed, so this starts out
   * null; onAttach assigns it, and every method that reads it needs the fragment to be attached
   * first.
   */
  Context context = getContext();

  /**
   * Inflates the layout, binds the views, copies the stored preferences into them, and only then
   * attaches the listeners, so filling the switch here does not fire its change listener or write
   * a preference.
   */
  @Override
  @SuppressLint("SetTextI18n")
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Uses the context set in onAttach, which the fragment lifecycle runs before onCreateView.
    user = BadgerPreferences.getBadgerUser(context);
    View view = inflater.inflate(R.layout.fragment_settings, container, false);
    initUI(view);

    if (getActivity() != null) {

      PackageManager mPackMan = getActivity().getPackageManager();

      try {
        // Reads this app's own package info to build a label such as "Version 2.3 Build 41"; if
        // the lookup throws, the label keeps its layout text and the error is only logged.
        PackageInfo mPackInfo = mPackMan
            .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
        textBuildVersion.setText("Version " + mPackInfo.versionName + " Build " + mPackInfo.versionCode);
        Log.i("@build", "VersionCode: " + mPackInfo.versionCode);
        Log.i("@build", "VersionName: " + mPackInfo.versionName);
        Log.i("@build", "PackageName: " + mPackInfo.packageName);

      } catch (Exception e) {
        Log.e("@build", "Exception: " + e);
        e.printStackTrace();
      }

    }

    // The map-as row is shown only for managers; for everyone else it keeps the visibility given
    // in the layout.
    if (user.is_manager) {
      constraint_layout_view_map_as.setVisibility(View.VISIBLE);
    }

    dbHelper = new SQLiteDBHelper(context);

    textLoggedInAs.setText("Logged in as " + BadgerPreferences.getUserName(context));

    // The stored value is the label text chosen in addToRouteOrAddToCalendarBottomSheetView, so it
    // is shown exactly as it was saved.
    if (BadgerPreferences.getAddToRouteOrAddToCalendar(context) != null) {
      edtAddToRouteOrCalByDefault.setText("" + BadgerPreferences.getAddToRouteOrAddToCalendar(context));
    } else {
      edtAddToRouteOrCalByDefault.setText("");
    }

    // The preference is a string: only "true", in any letter case, turns the switch on; a missing
    // value or any other text leaves it off.
    if (BadgerPreferences.getShowCalendarRouteOnMap(context) != null) {
      if (BadgerPreferences.getShowCalendarRouteOnMap(context).equalsIgnoreCase("true")) {
        switch_compact_show_calendar_route.setChecked(true);
      } else {
        switch_compact_show_calendar_route.setChecked(false);
      }
    } else {
      switch_compact_show_calendar_route.setChecked(false);
    }

    // The default calendar is stored as an object, and only its calendarName is shown.
    if (BadgerPreferences.getDefaultCalendar(context) != null) {
      text_view_default_calendars.setText(BadgerPreferences.getDefaultCalendar(context).calendarName);
    } else {
      text_view_default_calendars.setText("Not Selected");
    }

    // When no length has been stored, the field keeps its layout text.
    if (BadgerPreferences.getDefaultAppLength(context) != null) {
      edtDefaultAppointmentLength.setText(BadgerPreferences.getDefaultAppLength(context));
    }

    initListener();
    return view;
  }

  /**
   * Works out which device calendars are not active and hands them to the calendar screen.
   * Example: device calendars 1, 2 and 3 with active ids ["2"] give excluded ["1", "3"]; with no
   * active ids stored, all three are excluded. The ids are compared as strings, so calendarID is
   * turned into text with String.valueOf before each check.
   */
  public void setUpPreferences() {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    List<String> checkedCalendarIds = BadgerPreferences.getActiveCalendarIds(context);
    List<String> excludedCalendarIds = new ArrayList<>();

    // Without calendar permission no calendars are read, the excluded list stays empty, and only
    // the week start is updated below.
    if (checkCalendarPermissions()) {
      List<Calendar> listCal = CommonFunctions.getAllCalendars(context, false, false);
      if (listCal != null) {
        for (int i = 0; i < listCal.size(); i++) {
          if (checkedCalendarIds != null && checkedCalendarIds.size() > 0
              && !checkedCalendarIds.contains(String.valueOf(listCal.get(i).calendarID))) {
            excludedCalendarIds.add(String.valueOf(listCal.get(i).calendarID));
          } else if (checkedCalendarIds == null || checkedCalendarIds.size() == 0) {
            excludedCalendarIds.add(String.valueOf(listCal.get(i).calendarID));
          }
        }
      }
    }

    // The host must be a MainActivity for this cast; the ids are appended to the calendar
    // fragment's existing set, and the combined set, not just the new ids, is what gets stored.
    if (excludedCalendarIds.size() > 0 && getActivity() != null &&
        ((MainActivity) getActivity()).calendarFragment != null) {

      ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds.addAll(excludedCalendarIds);
      BadgerPreferences.setExcludedCalendarIds(context,
          ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds);
    }
    // When "weekStart" has never been saved, Sunday is used.
    CalendarUtils.sWeekStart = prefs.getInt("weekStart", java.util.Calendar.SUNDAY);
  }

  /**
   * Sets up the inline NumberPicker with the same thirteen lengths as
   * openBottomSheetDefaultApptLength, selects the stored one, and saves each later pick to the
   * preferences and to the user.
   */
  @SuppressLint("SetTextI18n")
  private void initDefaultAppLength() {
    final String[] array_appointment_length = new String[]{"5 mins", "10 mins", "15 mins", "20 mins",
        "25 mins", "30 mins", "45 mins", "1 hour", "1.25 hours", "1.5 hours", "1.75 hours", "2 hours",
        "3 hours"};
    numberPicker.setMinValue(0);
    numberPicker.setMaxValue(array_appointment_length.length - 1);
    numberPicker.setWrapSelectorWheel(true);
    numberPicker.setDisplayedValues(array_appointment_length);

    if (BadgerPreferences.getDefaultAppLength(context) != null) {
      edtDefaultAppointmentLength.setText(BadgerPreferences.getDefaultAppLength(context));
    }
    // Stays -1 when the stored text matches none of the labels, including when nothing is stored.
    int defaultAppInt = -1;
    for (int i = 0; i < array_appointment_length.length; i++) {
      String str = array_appointment_length[i];
      if (str.equals(BadgerPreferences.getDefaultAppLength(context))) {
        defaultAppInt = i;
        break;
      }
    }
    numberPicker.setValue(defaultAppInt);
    // Writes back whatever text the field holds at this point, which is the stored value when one
    // exists.
    BadgerPreferences.setDefaultAppLength(context, edtDefaultAppointmentLength.getText().toString());
    if (user != null) {
      // Only the part before the first space is kept, so "45 mins" stores "45" and "1.5 hours"
      // stores "1.5".
      String[] strValue = edtDefaultAppointmentLength.getText().toString().split(" ", 2);
      user.setDefault_appt_length(strValue[0]);

      if (getContext() != null) {
        BadgerPreferences.setBadgerUser(getContext(), user);
      }
    }


    // newVal indexes the label array directly, because the picker range was set to 0 through
    // length - 1 above.
    numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
      String picked = array_appointment_length[newVal];
      edtDefaultAppointmentLength.setText("" + picked);
      BadgerPreferences.setDefaultAppLength(context, edtDefaultAppointmentLength.getText().toString());
      String[] strValue = edtDefaultAppointmentLength.getText().toString().split(" ", 2);

      if (user != null) {
        user.setDefault_appt_length(strValue[0]);
        BadgerPreferences.setBadgerUser(getContext(), user);
      }
    });
  }

  /* Calls the profile API and stores the returned profile, company and data fields
     in the preferences and the database. */

  public void getProfile(Context context) {
    // Runs the request with no follow-up; the Sync row uses this form.
    getProfile(context, null);
  }

  /* onStored, when given, runs once the profile is stored: log-in goes on from there. */
  public void getProfile(Context context, Runnable onStored) {
    // The request is sent at once; everything that changes stored data happens in onResponse, so
    // until the response arrives the old profile and tables stay as they were.
    String requestURL = "https://api.example/api/2/profiles/";
    Log.i("@settingFrag", "getProfile Url: " + requestURL);
    VolleyUtils.GET_METHOD_JSON(context, requestURL, new VolleyResponseListener() {
      @Override
      public void onError(String error) {
        Log.i("@settingsFrag", "getProfile onError: " + error);
        // String errors only show a dialog; stored data is not touched.
        CommonFunctions.showAlertDialog(getContext(), "", error);
      }

      @Override
      public void onResponse(Object response) {
        Log.i("@settingsFrag", "getProfile onResponse: " + response);
        Gson json = new Gson();
        // This local user shadows the field, so the fragment's own user keeps the value read in
        // onCreateView; only the preferences and the database get the fresh profile.
        BadgerUser user = json.fromJson(response.toString(), BadgerUser.class);
        BadgerPreferences.setBadgerUser(context, user);

        // The helper is opened here rather than taken from onCreateView, since
        // CommonFunctions.getProfile calls this on a fragment that is never shown. This assignment
        // has to come before the save calls below, which all use the static database field.
        database = new SQLiteDBHelper(context).getWritableDatabase();
        // Every row of the four tables is deleted before refilling, so the database ends up
        // holding exactly the profile in this response.
        database.execSQL("delete from dataFieldValues");
        database.execSQL("delete from badgerDataFields");
        database.execSQL("delete from company");
        database.execSQL("delete from profile");

        // The profile and company each become one row; each data field becomes one
        // badgerDataFields row, and its allowed values become dataFieldValues rows.
        saveProfileToDB(user);
        saveCompanyToDB(user.getCompany());

        saveBadgerFieldsToDB(user.getDatafields());
        // Each field's position, label, name and type are passed along so that every value row can
        // be tied back to its field.
        for (int i = 0; i < user.getDatafields().size(); i++) {
          saveValuesToDB(user.getDatafields().get(i).getValues(),
              user.getDatafields().get(i).getPosition(),
              user.getDatafields().get(i).getLabel(),
              user.getDatafields().get(i).getName(),
              user.getDatafields().get(i).getType());
        }
        // The success dialog appears before the JSON copies below are written and before onStored
        // runs.
        CommonFunctions.showAlertDialog(getContext(), "", "Sync completed successfully");
        // appointmentLogFields and datafields are also kept as JSON text in the preferences,
        // separate from the table copies written above.
        BadgerPreferences.setBadgerProfileExtraFields(context, json.toJson(user.appointmentLogFields));
        BadgerPreferences.setBadgerProfileDataFields(context, json.toJson(user.datafields));
        if (onStored != null) {
          onStored.run();
        }
      }

      @Override
      public void onError(VolleyError error) {

      }
    });
  }

  /**
   * Inserts one company row holding id, name and short name; it depends on database having been
   * set by getProfile.
   */
  private void saveCompanyToDB(Company company) {
    String id = company.getId();
    String name = company.getName();
    String short_name = company.getShortName();

    ContentValues contentValues = new ContentValues();
    contentValues.put("short_name", short_name);
    contentValues.put("name", name);
    contentValues.put("id", id);
    database.insert("company", null, contentValues);
  }

  /**
   * Writes one badgerDataFields row per field. The flag filterable goes in as "1" or "0", while
   * has_data keeps the text that String.valueOf produces.
   */
  public void saveBadgerFieldsToDB(List<BadgerDataFields> datafields) {

    for (int i = 0; i < datafields.size(); i++) {
      String min = "";
      String max = "";
      String rawMax = "";
      String rawMin = "";
      String name = datafields.get(i).getName();
      String type = datafields.get(i).getType();
      String has_data = String.valueOf(datafields.get(i).isHas_data());
      String filterable = String.valueOf(datafields.get(i).isFilterable());
      if (filterable.equals("true")) {
        filterable = "1";
      } else {
        filterable = "0";
      }
      int position = datafields.get(i).getPosition();
      String label = datafields.get(i).getLabel();
      // The raw bounds are read only when both min and max are present. Example: min "0", max
      // "10", rawmin "0.5" and rawmax null give min "0.5", max "10", rawMin "0.5" and rawMax null.
      if (datafields.get(i).getMin() != null && datafields.get(i).getMax() != null) {
        min = datafields.get(i).getMin();
        max = datafields.get(i).getMax();
        rawMax = datafields.get(i).getRawmax();
        rawMin = datafields.get(i).getRawmin();
      }
      // A non-null raw bound takes the place of the plain bound in the min and max columns, using
      // the local copies filled in the block above.
      if (datafields.get(i).getRawmin() != null) {
        min = rawMin;
      }
      if (datafields.get(i).getRawmax() != null) {
        max = rawMax;
      }

      String binary = String.valueOf(datafields.get(i).getBinary());

      ContentValues contentValues = new ContentValues();
      // These two columns always get an empty string from here.
      contentValues.put("is_user_can_add_new_text_values", "");
      contentValues.put("name", name);
      contentValues.put("type", type);
      contentValues.put("has_data", has_data);
      contentValues.put("filterable", filterable);
      contentValues.put("position", position);
      contentValues.put("label", label);
      contentValues.put("min", min);
      contentValues.put("max", max);
      contentValues.put("rawMax", rawMax);
      contentValues.put("rawMin", rawMin);
      contentValues.put("binary", binary);
      contentValues.put("modelContent", "");
      database.insert("badgerDataFields", null, contentValues);
    }
  }

  /**
   * Flattens the profile into one profile row; every column is text, and each boolean flag becomes
   * the text that String.valueOf produces for it.
   */
  private void saveProfileToDB(BadgerUser user) {

    String active_colorize = user.getActive_colorize();
    String crm_base_url = user.getCrm_base_url();
    String marker_icon = user.getMarker_icon();
    String email = user.getEmail();
    String referral_url = user.getReferral_url();
    String is_hide_referral_ios_banner = String.valueOf(user.isIs_hide_referral_ios_banner());
    String map_start = user.getMap_start();
    String crm_web_home_url = user.getCrm_web_home_url();
    String crm_type = user.getCrm_type();
    String crm_add_contact_url_template = user.getCrm_add_contact_url_template();
    String manager = user.getManager();
    String last_name = user.getLastName();
    String id = user.getId();
    String is_manager = String.valueOf(user.isIs_manager());
    String trial_days_left = user.getTrial_days_left();
    String is_user_can_add_new_text_values = String.valueOf(user.isIs_user_can_add_new_text_values());
    String has_data = String.valueOf(user.isHas_data());
    String is_user_can_edit_account_name_only = String.valueOf(user.isIs_user_can_edit_account_name_only());
    String is_user_can_delete_checkins = String.valueOf(user.isIs_user_can_delete_checkins());
    String first_name = user.getFirstName();
    String map_start_zoom = user.getMap_start_zoom();
    // acct_fields is always stored as an empty string.
    String acct_fields = "";
    String is_user_can_edit = user.getIs_user_can_edit();
    String default_appt_length = user.getDefault_appt_length();
    String completed = String.valueOf(user.isCompleted());

    ContentValues contentValues = new ContentValues();
    contentValues.put("active_colorize", active_colorize);
    contentValues.put("crm_base_url", crm_base_url);
    contentValues.put("marker_icon", marker_icon);
    contentValues.put("email", email);
    contentValues.put("referral_url", referral_url);
    contentValues.put("is_hide_referral_ios_banner", is_hide_referral_ios_banner);
    contentValues.put("map_start", map_start);
    contentValues.put("crm_web_home_url", crm_web_home_url);
    contentValues.put("crm_type", crm_type);
    contentValues.put("crm_add_contact_url_template", crm_add_contact_url_template);
    contentValues.put("manager", manager);
    contentValues.put("last_name", last_name);
    contentValues.put("id", id);
    contentValues.put("is_manager", is_manager);
    contentValues.put("trial_days_left", trial_days_left);
    contentValues.put("is_user_can_add_new_text_values", is_user_can_add_new_text_values);
    contentValues.put("has_data", has_data);
    contentValues.put("is_user_can_edit_account_name_only", is_user_can_edit_account_name_only);
    contentValues.put("is_user_can_delete_checkins", is_user_can_delete_checkins);
    contentValues.put("first_name", first_name);
    contentValues.put("map_start_zoom", map_start_zoom);
    contentValues.put("acct_fields", acct_fields);
    contentValues.put("is_user_can_edit", is_user_can_edit);
    contentValues.put("default_appt_length", default_appt_length);
    contentValues.put("completed", completed);

    database.insert("profile", null, contentValues);
  }

  /**
   * label is used only for the "Rep Names" check; the label column of each row gets label_string,
   * which getProfile passes as the field's name.
   */
  private void saveValuesToDB(List<Values> values, int position, String label, String label_string, String type) {
    // A null or empty list inserts nothing at all, not even the "(blank)" row.
    if (values != null && values.size() > 0) {
      for (int i = 0; i < values.size(); i++) {
        String value = values.get(i).getValue();
        String text = values.get(i).getText();
        String positionText = String.valueOf(position);
        ContentValues contentValues = new ContentValues();
        contentValues.put("text", text);
        contentValues.put("value", value);
        contentValues.put("trueFalse", "1");
        contentValues.put("position", positionText);
        contentValues.put("label", label_string);
        contentValues.put("type", type);
        database.insert("dataFieldValues", null, contentValues);
      }

      // Every field except "Rep Names" also gets a "(blank)" value row. Example: a field with two
      // values gives three rows, the last one with value "BlankX".
      if (!label.equals("Rep Names")) {
        String positionText = String.valueOf(position);
        ContentValues contentValues = new ContentValues();
        contentValues.put("text", "(blank)");
        contentValues.put("value", "BlankX");
        contentValues.put("trueFalse", "1");
        contentValues.put("position", positionText);
        contentValues.put("label", label_string);
        contentValues.put("type", type);
        database.insert("dataFieldValues", null, contentValues);
      }
    }
  }

  /**
   * Called once from onCreateView after the views are bound and filled.
   */
  private void initListener() {

    // Each sub-screen replaces the content of frameLayoutSettings and goes onto the back stack, so
    // Back returns to the settings list.
    constraint_layout_view_map_as.setOnClickListener(v -> {
      ViewMapAsFragment viewMapAsFragment = new ViewMapAsFragment();
      if (getActivity() != null) {
        getActivity().getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay)
            .replace(R.id.frameLayoutSettings, viewMapAsFragment).addToBackStack(null)
            .attach(viewMapAsFragment)
            .commit();
      }
    });

    // With permission, the choice is saved at once. Without it, the switch keeps its new position
    // and nothing is saved; codes 3 and 4 tell onRequestPermissionsResult which value to apply if
    // the user grants.
    switch_compact_show_calendar_route.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        if (checkCalendarPermissions()) {
          switch_compact_show_calendar_route.setChecked(true);
          BadgerPreferences.setShowCalendarRouteOnMap(context, "true");
        } else {
          requestCalendarPermissions(3);
        }
      } else {
        if (checkCalendarPermissions()) {
          switch_compact_show_calendar_route.setChecked(false);
          BadgerPreferences.setShowCalendarRouteOnMap(context, "false");
        } else {
          requestCalendarPermissions(4);
        }
      }
    });

/*
 When the user clicks on the Sync now button to get the latest Settings Profile and Data from the server:
-- Reload fresh data from the server.
-- Once it arrives, clear all of the existing data in the database tables for dataFieldValues, badgerDataFields, company, profile, and store it.
 */
    textSyncApp.setOnClickListener(view -> {
      // getProfile empties the four tables and refills them only when its response arrives. If
      // the request fails, the stored data stays and the error is shown.
      getProfile(context);
      BadgerService.getSeparateAccountPermissions(context);

    });

    text_view_share_badger.setOnClickListener(view -> {
      ShareBadgerFragment shareBadgerFragment = new ShareBadgerFragment();
      if (getActivity() != null) {
        getActivity().getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay)
            .replace(R.id.frameLayoutSettings, shareBadgerFragment).addToBackStack(null)
            .attach(shareBadgerFragment)
            .commit();
      }
    });

    // Opens an email chooser addressed to support, with the app and Android versions in the body
    // and the log file attached.
    textContactSupport.setOnClickListener(view -> {

      // Code Start for send Logcat in email
      /*
       * We create a new intent with the ACTION_SEND property
       * and then set the subject and the recipient email address.
       * */
      Intent Email = new Intent(Intent.ACTION_SEND);
      Email.setType("text/plain");
      Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
      Email.putExtra(Intent.EXTRA_SUBJECT, "Log report");
      Email.putExtra(Intent.EXTRA_TEXT, " App Version : "
          + BadgerPreferences.getVersionName(context) + " Build: "
          + BadgerPreferences.getVersionCode(context) + "  \n"
          + "Android Version: " + Build.VERSION.SDK_INT);

      /*
       * The log folder is kept in the app's external Downloads directory,
       * so we get the log file that we want to send from there.
       * */
      File filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      // The log lives in the app's external Downloads directory under log/logcat.txt.
      File file = new File(filePath, "/log/logcat.txt");
      /* Here we check the existence of the file we can read it or not.*/

      if (file.exists() && file.canRead()) {

        // When the log file is missing or unreadable, or the fragment has no activity, the tap
        // does nothing and no email is started.
        PackageManager mPackMan;
        if (getActivity() != null){
          mPackMan = getActivity().getPackageManager();

          try {
            PackageInfo mPackInfo = mPackMan
                    .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);


            Log.i("@build", "VersionCode: " + mPackInfo.versionCode);
            Log.i("@build", "VersionName: " + mPackInfo.versionName);
            Log.i("@build", "PackageName: " + mPackInfo.packageName);

            // The FileProvider authority is the package name followed by ".provider", so it has to
            // match a provider declared under that authority for this app.
            Uri URI = FileProvider.getUriForFile(context,
                    mPackInfo.packageName + ".provider", file);
            Email.putExtra(Intent.EXTRA_STREAM, URI);
            context.startActivity(Email);
            // Code End for send Logcat in email

          } catch (Exception e) {
            Log.e("@build", "Exception: " + e);
            e.printStackTrace();
          }
        }
      }
    });

    // The preferences are cleared and the login screen started before the database file is
    // deleted; both steps use the context field, which onDetach leaves in place.
    text_view_logout.setOnClickListener(view -> {
      clearPrefs();
      clearDBRecords();
    });

    edtAddToRouteOrCalByDefault.setOnClickListener(view -> addToRouteOrAddToCalendarBottomSheetView());
    constraint_layout_start_end_location.setOnClickListener(view -> {
      Intent intent = new Intent(context, StartEndLocationActivity.class);
      // Only the presence of the "settingsFrag" extra matters to StartEndLocationActivity here;
      // its value carries no meaning in this code.
      intent.putExtra("settingsFrag", "ABCD");
      startActivity(intent);
    });

    edtDefaultAppointmentLength.setOnClickListener(view -> openBottomSheetDefaultApptLength());

    // Request code 1 lets onRequestPermissionsResult open this same screen once calendar access
    // has been granted.
    constraint_layout_active_calendars.setOnClickListener(view -> {

      if (checkCalendarPermissions()) {
        ActiveCalendarsFragment activeCalendarsFragment = new ActiveCalendarsFragment();
        if (getActivity() != null) {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction xfade = fragmentManager.beginTransaction();
          // The remove acts on an instance that was just created; the popBackStack below is what
          // takes the top back-stack entry away, so tapping again swaps the top calendar screen
          // rather than piling another one on top of it.
          xfade.remove(activeCalendarsFragment);
          xfade.commit();

          getActivity().getSupportFragmentManager().popBackStack();
          getActivity().getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay)
              .replace(R.id.frameLayoutSettings, activeCalendarsFragment).addToBackStack(null)
              .attach(activeCalendarsFragment).commit();
        }
      } else {
        requestCalendarPermissions(1);
      }
    });

    // Same flow as the active-calendars row, with request code 2 and DefaultCalendarFragment.
    constraint_layout_default_calendars.setOnClickListener(view -> {
      if (checkCalendarPermissions()) {
        DefaultCalendarFragment defaultCalendarFragment = new DefaultCalendarFragment();
        if (getActivity() != null) {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction xfade = fragmentManager.beginTransaction();
          xfade.remove(defaultCalendarFragment);
          xfade.commit();

          getActivity().getSupportFragmentManager().popBackStack();
          getActivity().getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay)
              .replace(R.id.frameLayoutSettings, defaultCalendarFragment).addToBackStack(null)
              .attach(defaultCalendarFragment)
              .commit();
        }
      } else {
        requestCalendarPermissions(2);
      }
    });
  }

  /**
   * Builds one content URI for each file in the log directory. An empty directory gives an empty
   * list, and a file whose URI lookup throws is logged and left out.
   */
  private ArrayList<Uri> getUriListForLogFiles() {
    ArrayList<Uri> uris = new ArrayList<>();
    File filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    File file = new File(filePath, "/log");

    file.list();

    if (file.listFiles().length == 0) {
      return uris;
    } else {
      for (int i = 0; i < file.listFiles().length; i++) {
        if (getActivity() != null) {
          PackageManager mPackMan = getActivity().getPackageManager();

          try {
            PackageInfo mPackInfo = mPackMan
                .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);

            Uri URI = FileProvider.getUriForFile(context,
                mPackInfo.packageName + ".provider", file.listFiles()[i]);

            uris.add(URI);
          } catch (Exception e) {
            Log.e("@build", "Exception: " + e);
            e.printStackTrace();
          }
        }
      }
      return uris;
    }
  }

  /**
   * Copies the file into numbered part files placed next to it, each up to 2097152 bytes (2 MiB).
   * Example: a 5 MiB logcat.txt gives logcat.txt.001, logcat.txt.002 and logcat.txt.003. An empty
   * file gives an empty list, and any part file with the same name is overwritten.
   */
  public static List<File> splitFile(File file, long maxAttachmentBytes) throws IOException {

    List<File> sharedAttachments = new ArrayList<>();
    long partSize = 2097152;
    // Math.toIntExact would throw if partSize did not fit in an int; 2097152 fits.
    byte[] buffer = new byte[Math.toIntExact(partSize)];
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {

      String name = file.getName();

      int bytesRead;
      int partCounter = 1;
      // read returns -1 at the end of the file, which ends the loop; each part gets only the
      // bytesRead bytes that were actually read, so the last part can be shorter.
      while ((bytesRead = bis.read(buffer)) > 0) {
        //write each chunk of data into separate file with different number in name
        String parentDir = file.getParent();
        // "%03d" pads the counter to three digits, so parts sort by name up to .999.
        File newFile = new File(parentDir, name + "." + String.format("%03d", partCounter++));
        try (FileOutputStream out = new FileOutputStream(newFile)) {
          out.write(buffer, 0, bytesRead);
        }
        sharedAttachments.add(newFile);
      }
    }

    return sharedAttachments;
  }


  /**
   * Shows the lengths as a plain list dialog; choosing one updates the field, the preference and
   * the user at once, and dismissing the dialog changes nothing.
   */
  @SuppressLint("SetTextI18n")
  private void openBottomSheetDefaultApptLength() {
    final String[] array_appointment_length = new String[]{"5 mins", "10 mins", "15 mins", "20 mins",
        "25 mins", "30 mins", "45 mins", "1 hour", "1.25 hours", "1.5 hours", "1.75 hours", "2 hours", "3 hours"};
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle("Default Appointment Length");

    builder.setItems(array_appointment_length, (dialogInterface, i) -> {
      edtDefaultAppointmentLength.setText("" + array_appointment_length[i]);
      BadgerPreferences.setDefaultAppLength(getContext(), array_appointment_length[i]);
      if (user != null) {
        // split(" ")[0] keeps the leading number, so "1.75 hours" stores "1.75" and "1 hour"
        // stores "1".
        user.setDefault_appt_length(array_appointment_length[i].split(" ")[0]);
        BadgerPreferences.setBadgerUser(getContext(), user);
      }
    });

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Only grantResults[0], which is READ_CALENDAR, is checked here, so each branch checks both
   * permissions again and asks once more with the same code if WRITE_CALENDAR is still missing. A
   * denial or an empty result does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Codes 1 and 2 first refresh the excluded calendar ids through setUpPreferences, then open
    // the screen the tap asked for, the same way the click handlers in initListener do.
    if (requestCode == (1) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      if (checkCalendarPermissions()) {
        setUpPreferences();
        ActiveCalendarsFragment activeCalendarsFragment = new ActiveCalendarsFragment();
        if (getActivity() != null) {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction xfade = fragmentManager.beginTransaction();
          xfade.remove(activeCalendarsFragment);
          xfade.commit();

          getActivity().getSupportFragmentManager().popBackStack();
          getActivity().getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay)
              .replace(R.id.frameLayoutSettings, activeCalendarsFragment).addToBackStack(null)
              .attach(activeCalendarsFragment).commit();
        }
      } else {
        requestCalendarPermissions(1);
      }
    }

    if (requestCode == (2) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      if (checkCalendarPermissions()) {
        setUpPreferences();
        DefaultCalendarFragment defaultCalendarFragment = new DefaultCalendarFragment();
        if (getActivity() != null) {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction xfade = fragmentManager.beginTransaction();
          xfade.remove(defaultCalendarFragment);
          xfade.commit();

          getActivity().getSupportFragmentManager().popBackStack();
          getActivity().getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay)
              .replace(R.id.frameLayoutSettings, defaultCalendarFragment).addToBackStack(null)
              .attach(defaultCalendarFragment)
              .commit();
        }
      } else {
        requestCalendarPermissions(2);
      }
    }

    // Codes 3 and 4 apply the switch state the user chose before the permission prompt and save it
    // as "true" or "false".
    if (requestCode == (3) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      if (checkCalendarPermissions()) {
        switch_compact_show_calendar_route.setChecked(true);
        BadgerPreferences.setShowCalendarRouteOnMap(context, "true");
      } else {
        requestCalendarPermissions(3);
      }
    }

    if (requestCode == (4) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      if (checkCalendarPermissions()) {
        switch_compact_show_calendar_route.setChecked(false);
        BadgerPreferences.setShowCalendarRouteOnMap(context, "false");
      } else {
        requestCalendarPermissions(4);
      }
    }

  }


  /**
   * Shows or hides the inline picker; GONE also frees the space the picker takes up in the layout.
   */
  private void toggleNumberPickerVisibility() {
    if (numberPicker.getVisibility() == View.VISIBLE) {
      numberPicker.setVisibility(View.GONE);
    } else {
      numberPicker.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Binds every view field. It has to run before any method that touches those fields, and the
   * Legal and Reminders rows get their click handlers here rather than in initListener.
   */
  private void initUI(View view) {
    textSyncApp = view.findViewById(R.id.textSyncApp);
    edtDefaultAppointmentLength = view.findViewById(R.id.edtDefaultAppointmentLength);
    edtAddToRouteOrCalByDefault = view.findViewById(R.id.edtAddToRouteOrCalByDefault);
    textInputLayoutAddToRouteOrCalByDefault = view.findViewById(R.id.textInputLayoutAddToRouteOrCalByDefault);
    text_view_share_badger = view.findViewById(R.id.text_view_share_badger);
    constraint_layout_view_map_as = view.findViewById(R.id.constraint_layout_view_map_as);
    textBuildVersion = view.findViewById(R.id.textBuildVersion);
    textLoggedInAs = view.findViewById(R.id.textLoggedInAs);
    text_view_active_calendars = view.findViewById(R.id.text_view_active_calendars);
    text_view_default_calendars = view.findViewById(R.id.text_view_default_calendars);
    constraint_layout_default_calendars = view.findViewById(R.id.constraint_layout_default_calendars);
    text_view_logout = view.findViewById(R.id.text_view_logout);
    textContactSupport = view.findViewById(R.id.textContactSupport);
    constraint_layout_add_to_route_or_calendars = view.findViewById(R.id.constraint_layout_add_to_route_or_calendars);
    textRouteCalendar = view.findViewById(R.id.textRouteCalendar);
    numberPicker = view.findViewById(R.id.numberPicker);
    constraint_layout_active_calendars = view.findViewById(R.id.constraint_layout_active_calendars);
    text_view_appointment_length = view.findViewById(R.id.text_view_appointment_length);
    switch_compact_show_calendar_route = view.findViewById(R.id.switch_compact_show_calendar_route);
    constraint_layout_start_end_location = view.findViewById(R.id.constraint_layout_start_end_location);
    constraint_layout_appointment_length = view.findViewById(R.id.constraint_layout_appointment_length);
    view.findViewById(R.id.textLegal).setOnClickListener(v -> openOverSettings(new LegalFragment()));
    view.findViewById(R.id.textReminders).setOnClickListener(v -> openOverSettings(new RemindersFragment()));
  }

  /**
   * Unlike the other sub-screens, no attach call is made; it needs an activity and does not check
   * for one.
   */
  private void openOverSettings(Fragment fragment) {
    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay)
        .replace(R.id.frameLayoutSettings, fragment).addToBackStack(null).commit();
  }


  /**
   * The text of the chosen string resource is what gets stored, and onCreateView shows that stored
   * text back as it is. Choices outside the three menu items change nothing.
   */
  private void addToRouteOrAddToCalendarBottomSheetView() {

    new BottomSheet.Builder(context, R.style.BottomSheet_Dialog).sheet(R.menu.settings_add_to).listener((dialog, which) -> {

      switch (which) {
        case R.id.addToRoute:
          edtAddToRouteOrCalByDefault.setText(R.string.addToRouteByDefault);
          BadgerPreferences.setAddToRouteOrAddToCalendar(context, edtAddToRouteOrCalByDefault.getText().toString());
          break;
        case R.id.addToCalendar:
          edtAddToRouteOrCalByDefault.setText(R.string.addToCalendarByDefault);
          BadgerPreferences.setAddToRouteOrAddToCalendar(context, edtAddToRouteOrCalByDefault.getText().toString());
          break;
        case R.id.giveMeOptionEachTime:
          edtAddToRouteOrCalByDefault.setText(R.string.giveMeOptionEachTime);
          BadgerPreferences.setAddToRouteOrAddToCalendar(context, edtAddToRouteOrCalByDefault.getText().toString());
          break;
        default:
          break;
      }

    }).show();

  }


  @VisibleForTesting
  protected boolean checkCalendarPermissions() {
    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the bitwise OR of the two results is
    // 0 only when both are granted.
    if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) |
        ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR))
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    } else {
      return true;
    }
  }

  @VisibleForTesting
  protected void requestCalendarPermissions(int requestCode) {
    String[] permissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    // The fragment's own requestPermissions is used, so the answer comes back to this fragment's
    // onRequestPermissionsResult with the same code.
    requestPermissions(permissions, requestCode);
  }

  private void clearPrefs() {
    // Only the "STORE_PROFILE" preference file is cleared; other files, such as the default
    // preferences read in setUpPreferences, keep their values.
    context.getSharedPreferences("STORE_PROFILE", Context.MODE_PRIVATE).edit().clear().apply();
    startActivity(new Intent(context, LoginActivity.class));
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  private void clearDBRecords() {
    // Removes the whole database file, not only the four tables that getProfile refills.
    context.deleteDatabase("badgermaps.db");
  }

  /**
   * Forwards the URI to the host only while it is attached; before onAttach or after onDetach the
   * call does nothing.
   */
  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onSettingsFragmentInteraction(uri);
    }
  }

  /**
   * Keeps the context for later use, and throws when the host does not implement
   * OnFragmentInteractionListener, so every host activity has to implement it.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  /**
   * Runs the log file size check each time the screen comes back to the foreground.
   */
  @Override
  public void onResume() {
    super.onResume();
    new Logcat().checkLogFileSize(getContext());
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // The hint can arrive before onAttach, when context is still null, so the label is updated
    // only once the fragment is attached.
    if (isVisibleToUser && context != null) {

      List<String> checkedCalendarList = BadgerPreferences.getActiveCalendarIds(context);

      // Shows the count of active calendar ids, for example three ids give "3 Selected".
      if (checkedCalendarList != null && checkedCalendarList.size() > 0) {
        text_view_active_calendars.setText(checkedCalendarList.size() + " Selected");
      } else {
        text_view_active_calendars.setText("Not Selected");
      }
    }
  }

  /**
   * Only the listener is cleared here; context keeps the detached activity.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  /**
   * The host activity has to implement this, since onAttach throws for any host that does not.
   */
  public interface OnFragmentInteractionListener {
    void onSettingsFragmentInteraction(Uri uri);
  }

}
