/*
 * Lets the user fill in an appointment form and writes it to the device calendar through the
 * calendar content provider. onCreate loads the writable calendars, then fills the shared start
 * and end Calendars and the form, either from a stored event being edited or from the launching
 * extras. The date and time pickers change start or end in place and redraw all four date and time
 * fields. saveAppointment checks the title, the chosen calendar and the order of the times, then
 * updates the event by id when editing or inserts a new one, and closes the screen only when that
 * call does not throw.
 */
package com.pelmebex.badgermap.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.calendarViewUi.AgendaAdapter;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates an appointment in the device calendar, or edits the agenda event stored with
 * isUpdate = true. A new appointment is filled from the extras title, location, notes, url, custId
 * and latitude_Longitude, starts at the next full hour of the calendar's selected day and lasts
 * the default appointment length. Like PushToCalendarActivity, the customer id goes into
 * Events.STATUS and "lat,lng" into Events.CUSTOM_APP_PACKAGE.
 */
public class AddAppointment extends AppCompatActivity {

    /**
     * Both formats are only used to show start and end and are never parsed back, so the two
     * Calendar fields stay the only source of the times.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    private Toolbar toolbar;
    private TextView textSave;
    private EditText edtTitle, edtLocation, edtStartDate, edtStartTime, edtEndDate, edtEndTime, edtCalendar, edtNotes;

    /**
     * The picker callbacks capture one of these two objects and change it in place; changed()
     * tells which one by reference identity.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    /**
     * The active calendars that events can be written to, and the one chosen for this event.
     */
    private final List<com.pelmebex.badgermap.domain.Calendar> calendars = new ArrayList<>();
    /**
     * Stays null when no active calendar is writable, and saveAppointment then refuses to save.
     */
    private com.pelmebex.badgermap.domain.Calendar chosenCalendar;
    /**
     * The event being edited, null for a new appointment.
     */
    private AgendaAdapter.EventItem eventItem;
    /**
     * Carried unchanged into the saved event; null or empty values are not written.
     */
    private String url, custId, latitudeLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_appointment);
        // initCalendars must run before the edit branch below, because that branch looks up the
        // event's calendar in the list it fills.
        initUi();
        initListener();
        initCalendars();

        // A stored item without isUpdate is left over from an earlier edit and is not used.
        AgendaAdapter.EventItem storedItem = BadgerPreferences.getEventItem(this);
        if (storedItem != null && storedItem.isUpdate) {
            eventItem = storedItem;
            toolbar.setTitle("Edit Appointment");
            edtTitle.setText(eventItem.title);
            edtLocation.setText(eventItem.location);
            edtNotes.setText(eventItem.notes);
            url = eventItem.url;
            custId = eventItem.custId;
            latitudeLongitude = eventItem.latitudeLongitude;
            start.setTimeInMillis(eventItem.startMillis);
            end.setTimeInMillis(eventItem.endMillis);
            // If no calendar id matches, the default picked by initCalendars stays chosen.
            for (com.pelmebex.badgermap.domain.Calendar calendar : calendars) {
                if (String.valueOf(calendar.calendarID).equals(eventItem.calendarId)) {
                    chosenCalendar = calendar;
                }
            }
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                edtTitle.setText(extras.getString("title"));
                edtLocation.setText(extras.getString("location"));
                edtNotes.setText(extras.getString("notes"));
                url = extras.getString("url");
                custId = extras.getString("custId");
                latitudeLongitude = extras.getString("latitude_Longitude");
            }
            // The next full hour, on the day selected in the calendar.
            Calendar now = Calendar.getInstance();
            // Only the current hour is used, not the minute: at 14:20 the start becomes 15:00 on
            // the selected day, with the minutes taken from dayStart's value. At 23:xx the added
            // hour rolls the start over to the next day.
            start.setTimeInMillis(CalendarUtils.dayStart(BadgerPreferences.getSelectedDate(this)));
            start.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            start.add(Calendar.HOUR_OF_DAY, 1);
            end.setTimeInMillis(start.getTimeInMillis());
            // For example, a stored length of "1.5 hours" puts the end 90 minutes after the start.
            end.add(Calendar.MINUTE, getDefaultLengthInMinutes());
        }
        showDateTimes();
        // Shows an empty field when no calendar could be chosen.
        edtCalendar.setText(chosenCalendar != null ? chosenCalendar.calendarName : "");
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarAddAppointment);
        textSave = findViewById(R.id.textSave);
        edtTitle = findViewById(R.id.edtTitle);
        edtLocation = findViewById(R.id.edtLocation);
        edtStartDate = findViewById(R.id.edtStartDate);
        edtStartTime = findViewById(R.id.edtStartTime);
        edtEndDate = findViewById(R.id.edtEndDate);
        edtEndTime = findViewById(R.id.edtEndTime);
        edtCalendar = findViewById(R.id.edtCalendar);
        edtNotes = findViewById(R.id.edtNotes);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(v -> finish());
        textSave.setOnClickListener(v -> saveAppointment());
        edtStartDate.setOnClickListener(v -> openDatePicker(start));
        edtStartTime.setOnClickListener(v -> openTimePicker(start));
        edtEndDate.setOnClickListener(v -> openDatePicker(end));
        edtEndTime.setOnClickListener(v -> openTimePicker(end));
        edtCalendar.setOnClickListener(v -> openCalendarChooser());
    }

    /**
     * The writable calendars among the active ones; the default calendar is chosen first.
     */
    private void initCalendars() {
        List<String> activeCalendarIds = BadgerPreferences.getActiveCalendarIds(this);
        com.pelmebex.badgermap.domain.Calendar defaultCalendar = BadgerPreferences.getDefaultCalendar(this);
        for (com.pelmebex.badgermap.domain.Calendar calendar : CommonFunctions.getAllCalendars(this, true, false)) {
            // A null list of active ids leaves calendars empty and chosenCalendar null. Ids are
            // compared as strings because the active ids are stored that way.
            if (activeCalendarIds != null && activeCalendarIds.contains(String.valueOf(calendar.calendarID))) {
                calendars.add(calendar);
                if (defaultCalendar != null && defaultCalendar.calendarID == calendar.calendarID) {
                    chosenCalendar = calendar;
                }
            }
        }
        // Without a matching default calendar, the first active one is used.
        if (chosenCalendar == null && calendars.size() > 0) {
            chosenCalendar = calendars.get(0);
        }
    }

    /**
     * The default length is stored as its label, e.g. "30 mins" or "1.25 hours". Unset, it is 30
     * minutes.
     */
    private int getDefaultLengthInMinutes() {
        String length = BadgerPreferences.getDefaultAppLength(this);
        if (length == null || length.trim().isEmpty()) {
            return 30;
        }
        // "1.25 hours" splits into "1.25" and "hours" and gives 75; "30 mins" gives 30; "0.33
        // hours" rounds 19.8 up to 20. "1.5hours", with no space, fails to parse and falls back to
        // 30.
        String[] parts = length.trim().split(" ");
        try {
            double amount = Double.parseDouble(parts[0]);
            return (int) Math.round(parts.length > 1 && parts[1].startsWith("hour") ? amount * 60 : amount);
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    private void showDateTimes() {
        edtStartDate.setText(dateFormat.format(start.getTime()));
        edtStartTime.setText(timeFormat.format(start.getTime()));
        edtEndDate.setText(dateFormat.format(end.getTime()));
        edtEndTime.setText(timeFormat.format(end.getTime()));
    }

    /**
     * Moving the start moves the end with it, so the length stays the same.
     */
    private void changed(Calendar target, long lengthMillis) {
        // Changing the end only changes the length, which may leave the end at or before the
        // start; saveAppointment catches that.
        if (target == start) {
            end.setTimeInMillis(start.getTimeInMillis() + lengthMillis);
        }
        showDateTimes();
    }

    private void openDatePicker(Calendar target) {
        // The length is taken when the dialog opens, before the pick changes start, so the old
        // length can be restored.
        long length = end.getTimeInMillis() - start.getTimeInMillis();
        new DatePickerDialog(this, R.style.DialogTheme, (view, year, month, day) -> {
            // The month is zero-based in both APIs, and the time of day is kept: with 15:00 to
            // 15:30 on the 5th, picking the 9th for the start gives 15:00 to 15:30 on the 9th.
            target.set(year, month, day);
            changed(target, length);
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void openTimePicker(Calendar target) {
        long length = end.getTimeInMillis() - start.getTimeInMillis();
        new TimePickerDialog(this, R.style.DialogTheme, (view, hour, minute) -> {
            // Seconds are left as they were; the false argument below opens a 12-hour picker,
            // matching the hh:mm a display.
            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE, minute);
            changed(target, length);
        }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), false).show();
    }

    private void openCalendarChooser() {
        // The names keep the list order, so the tapped index picks the same entry from calendars.
        String[] names = new String[calendars.size()];
        for (int i = 0; i < calendars.size(); i++) {
            names[i] = calendars.get(i).calendarName;
        }
        new AlertDialog.Builder(this).setTitle("Calendar").setItems(names, (dialog, which) -> {
            chosenCalendar = calendars.get(which);
            edtCalendar.setText(chosenCalendar.calendarName);
        }).show();
    }

    private void saveAppointment() {
        String title = edtTitle.getText().toString().trim();
        if (title.isEmpty()) {
            CommonFunctions.showAlertDialog(this, "", "Please enter a title");
            return;
        }
        if (chosenCalendar == null) {
            CommonFunctions.showAlertDialog(this, "", "Please select some calendars");
            return;
        }
        // Equal start and end times are rejected too.
        if (!end.after(start)) {
            CommonFunctions.showAlertDialog(this, "", "The end time must be after the start time");
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, end.getTimeInMillis());
        // A timed event in the device's current time zone, which the provider needs on insert
        // along with the start, end and calendar id.
        values.put(CalendarContract.Events.ALL_DAY, 0);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, edtNotes.getText().toString());
        values.put(CalendarContract.Events.EVENT_LOCATION, edtLocation.getText().toString());
        values.put(CalendarContract.Events.CALENDAR_ID, chosenCalendar.calendarID);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // Values that are not put are left unchanged by an update, so an empty field keeps what
        // the event already held.
        if (custId != null && !custId.isEmpty()) {
            values.put(CalendarContract.Events.STATUS, custId);
        }
        if (latitudeLongitude != null && !latitudeLongitude.isEmpty()) {
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, latitudeLongitude);
        }
        if (url != null && !url.isEmpty()) {
            values.put(CalendarContract.Events.CUSTOM_APP_URI, url);
        }

        // Any exception, such as a SecurityException without calendar permission, keeps the screen
        // open with an alert.
        try {
            if (eventItem != null) {
                getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                        eventItem.id), values, null, null);
            } else {
                getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            }
        } catch (Exception e) {
            Log.e("@appointment", "saveAppointment: " + e);
            CommonFunctions.showAlertDialog(this, "", "The appointment could not be saved");
            return;
        }
        // The calendar tab loads the day again when it resumes.
        finish();
    }
}
