package com.pelmebex.badgermap.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.google.android.gms.maps.model.LatLng;
import com.segment.analytics.Analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PushToCalendarActivity extends AppCompatActivity {

    EditText edtRouteDateCalendar;
    ProgressBar progressBar;
    private long dtStartTimeInMilliseconds,dtEndTimeInMilliseconds;
    private int curCalendarID  = 1;
    private BadgerRoute route;
    private String originalDate;
    private int year,month,day;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_to_calendar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.icons___navigation_24px___white___close);
        setTitle("Push to Calendar");
        initUi();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("SetTextI18n")
    private void initListener()
    {
//        Set the current date.
        String currentDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());
        edtRouteDateCalendar.setText(currentDate);

//        Format the current timestamp as a date string.
        originalDate = CalendarUtils.getFormattedDateAndTimeFromTimestamp(Calendar.getInstance().getTimeInMillis());

//        OnClick of Date Picker Trigger.
        edtRouteDateCalendar.setOnClickListener((view) -> openDatePicker(edtRouteDateCalendar));
    }

    /**
     * @param editText EditText
     */
    private void openDatePicker(EditText editText)
    {
        Calendar c = Calendar.getInstance();
//        Get Date value from EditText.
        String date = editText.getText().toString();

//        Split the date value and get dat, month and year.
        String[] parts = date.split("/");
        // The field text must be MM/dd/yyyy, so parts[0] is the month and parts[1] the day.
        day = Integer.parseInt(parts[1]);
        // Calendar and DatePickerDialog number months from 0, so "03" becomes 2.
        month = Integer.parseInt(parts[0]) - 1;
        year = Integer.parseInt(parts[2]);

//        Format the field's date as a date string, which stays when the picker is cancelled.
        c.set(year, month, day);
        originalDate = CalendarUtils.getFormattedDateAndTimeFromTimestamp(c.getTimeInMillis());

//        Create DatePicker Dialog.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, (datePicker, year, month, dayOfMonth) -> {
//            Take date from select date and add the date in editText.
            Calendar pickedDate = new GregorianCalendar(year, month, dayOfMonth);

//            Set the date which select from calendar.
            editText.setText(new SimpleDateFormat("MM/dd/yyyy").format(pickedDate.getTime()));

//            Format the selected date's timestamp as a date string.
            originalDate = CalendarUtils.getFormattedDateAndTimeFromTimestamp(pickedDate.getTimeInMillis());

        }, year, month, day);
//        Show the DatePicker Dialog.
        datePickerDialog.show();
    }

    private void initUi()
    {
        edtRouteDateCalendar = findViewById(R.id.edtRouteDateCalendar);
        progressBar  = findViewById(R.id.progressBar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_done:
                Log.i("@pushToCalendar","PushToCalDone");
//                Show progress bar.
                progressBar.setVisibility(View.VISIBLE);

//                Disable the Done option.
                item.setEnabled(false);
                // The work runs 2000 ms later on the main thread, and the Done item stays disabled
                // so repeated taps during that wait cannot queue it again.
                new Handler().postDelayed(() -> {

//                    Get Route from preferences.
                    route = BadgerPreferences.getBadgerRoute(PushToCalendarActivity.this);

                    // One calendar event is inserted for each waypoint of the stored route, in
                    // waypoint order.
                    for(int i=0;i<route.getWaypoints().size();i++)
                    {
                        // Prefixing "" turns a null time into the text "null" rather than throwing
                        // here.
                        String start_time = "" + route.waypoints.get(i).modStartTimeString;
                        String end_time = "" + route.waypoints.get(i).modEndTimeString;
                        String customerId = route.waypoints.get(i).customer_id+"";
                        String customerName = route.waypoints.get(i).getName()+"";
                        String customerAddress = route.waypoints.get(i).getAddress()+"";
                        addRouteToCalendar(customerId, customerName, customerAddress, start_time,end_time);
                    }

//                    Show success notification, unless the screen was closed meanwhile.
                    if (!isFinishing())
                        showSuccessDialog();

                }, 2000);

                return true;

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * @param customerId String
     * @param customerName String
     * @param customerAddress String
     * @param start_time String
     * @param end_time String
     */
    @SuppressLint("SimpleDateFormat")
    private void addRouteToCalendar(String customerId, String customerName, String customerAddress, String start_time, String end_time)
    {
        // Here hh is the 12-hour clock, so the waypoint times must carry an AM/PM marker for the a
        // field.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a");

            Date startDateTime= null,endDateTime = null;
            try
            {
                // The first space-separated token of originalDate is the event day, and each
                // waypoint time is appended to it, so the result must match the pattern above,
                // e.g. a yyyy-MM-dd token plus "09:30 AM".
                startDateTime = sdf.parse(originalDate.split(" ")[0] +" "+ start_time);
                endDateTime  = sdf.parse(originalDate.split(" ")[0] +" "+ end_time);

                dtStartTimeInMilliseconds = startDateTime.getTime();
                dtEndTimeInMilliseconds = endDateTime.getTime();

            }
            catch (ParseException e)
            {
                e.printStackTrace();
                Log.i("@time","Exception: "+e.getMessage());
                // A waypoint without readable times gets no event.
                return;
            }

            // A stored default calendar replaces the starting ID of 1, and the field keeps that
            // value for the remaining waypoints.
            if (BadgerPreferences.getDefaultCalendar(PushToCalendarActivity.this)!=null)
            {
                curCalendarID = BadgerPreferences.getDefaultCalendar(PushToCalendarActivity.this).calendarID;

            }

            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, dtStartTimeInMilliseconds);
            values.put(CalendarContract.Events.DTEND, dtEndTimeInMilliseconds);
            values.put(CalendarContract.Events.TITLE, customerName);
            values.put(CalendarContract.Events.DESCRIPTION, "");
            values.put(CalendarContract.Events.EVENT_LOCATION, customerAddress);
            values.put(CalendarContract.Events.CALENDAR_ID, curCalendarID);
            // The event time zone is the device default, the same zone the formatter above used to
            // turn the text into milliseconds.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
            // The STATUS column carries the customer id for this event.
            values.put(CalendarContract.Events.STATUS, customerId);
            LatLng location = CommonFunctions.getLocationFromAddress(PushToCalendarActivity.this, customerAddress);

            if (location != null)
            {
                // Coordinates are stored as "lat,lng" text, e.g. "37.5,-122.1", and only when the
                // address could be turned into a location.
                values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE,location.latitude+","+location.longitude);
            }
            // Writing to the calendar provider requires the WRITE_CALENDAR permission.
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // The provider returns null when it refuses the event, e.g. for an unknown calendar.
            if (uri == null)
                return;

            // The last path segment of the returned URI is the row id of the new event.
            long eventID = Long.parseLong(uri.getLastPathSegment());
            Log.d("@eventId",String.valueOf(eventID));
    }

    /**
     * @description Show success dialog
     */
    private void showSuccessDialog()
    {
//        Track the Route Push to Calendar in Segment when pressed the Done button.
        try
        {
            Analytics.with(this).track(getResources().getString(R.string.segmentPushToCalendarMessage));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

//        Get selected date and split into dat, month and year.
        String date = edtRouteDateCalendar.getText().toString();
        String[] parts = date.split("/");
        // The text is month/day/year, so the message shows it as month-day-year joined by dashes.
        String day = parts[1];
        String month = parts[0];
        String year = parts[2];

//        Show success notification in alert dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(PushToCalendarActivity.this);
        builder.setMessage("Successfully pushed to " + month + "-" + day + "-" + year);
        builder.setPositiveButton("OK",(dialog,which) ->
        {
            // Pressing OK closes this screen as well as the dialog.
            finish();
            dialog.dismiss();
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_push_to_calendar, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
