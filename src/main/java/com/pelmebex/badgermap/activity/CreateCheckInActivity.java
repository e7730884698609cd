/*
 * Shows a form of check-in fields for one customer and posts what the user enters as a URL-encoded
 * body. The fields come from JSON field groups in preferences, or from a built-in two-field
 * default when none are stored. onCreate reads the customer ID from the intent and takes a last
 * known location once. It then flattens the field groups into allApptLogFields and gives the same
 * fields to CreateCheckinAdapter, whose fields list is read back by position on save. The save
 * item checks required fields and starts SignUpAsyncTask, whose result returns through
 * processFinish. Closing with any value entered offers to delete or keep a draft kept per customer
 * in the saveCheckIns table.
 */
package com.pelmebex.badgermap.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.CreateCheckinAdapter;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.ApptLogFieldContainer;
import com.pelmebex.badgermap.domain.BadgerAppointmentLogField;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.utils.SignUpAsyncTask;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.segment.analytics.Analytics;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Activity to create a CheckIn for the selected Customer.
 * */
public class CreateCheckInActivity extends AppCompatActivity implements SignUpAsyncTask.AsyncResponse, LocationListener {

    /**
     * The activity itself, used as the Context for preferences, dialogs, the database helper and
     * analytics.
     */
    Context context = CreateCheckInActivity.this;
    private RecyclerView recyclerView;
    /**
     * Field groups parsed from JSON in onCreate. Each group's fields list goes into
     * apptLogFieldGroups.
     */
    List<ApptLogFieldContainer> AppointmentLogFields = null;
    /**
     * Every field of every group in order. Its indexes are used to read adapter.fields, so the two
     * must line up position for position.
     */
    List<BadgerAppointmentLogField> allApptLogFields = new ArrayList<>();
    List<List<BadgerAppointmentLogField>> apptLogFieldGroups = new ArrayList<>();
    CreateCheckinAdapter adapter;
    String Customer_ID = "";

    BadgerAppointmentLogField badgerAppointmentLogField = new BadgerAppointmentLogField();
    public ProgressBar progressBar;
    AlertDialog.Builder builder;
    private SQLiteDatabase database;
    private Cursor cursor;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * elapsedRealtime of the last accepted save tap, used to ignore repeated taps within one
     * second.
     */
    private long mLastClickTime = 0;
    public List<BadgerAppointmentLogField> Finalfields;
    RelativeLayout createCheckInRelativeLayout;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    private String provider_info;
    Location location;
    /**
     * 0.0 means no fix. The upload leaves out lat and lng while either coordinate is still 0.0.
     */
    Double Latitude = 0.0, Longitude = 0.0;
    protected LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isGPSTrackingEnabled = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat logcat = new Logcat();
        logcat.checkLogFileSize(this);  //Check file size every time activity is created
        setContentView(R.layout.activity_create_check_in);
        setTitle(R.string.text_toolbar_title_create_check_in);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Runs before the field setup, so any last known location is already in Latitude and
        // Longitude by the time the user can save.
        getLocation();
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // Stays "" when the intent has no extras. This ID keys both the upload and the saved
            // draft rows.
            Customer_ID = extras.getString("Customer ID");
        }
        //Initialize ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.icons___navigation_24px___white___close);

        initUi();

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        initListener();

        //Fetching extra fields stored in the preferences
        Gson gson = new Gson();
        String appointmentExtraJson = BadgerPreferences.getBadgerProfileExtraFields(context);
        Type type = new TypeToken<List<ApptLogFieldContainer>>() {
        }.getType();
        // Gson returns null for a null or empty string, so a missing preference falls through to
        // the default fields below.
        AppointmentLogFields = gson.fromJson(appointmentExtraJson, type);

        if (AppointmentLogFields != null && AppointmentLogFields.size() > 0) {

            for (int i = 0; i < AppointmentLogFields.size(); i++) {
                apptLogFieldGroups.add(AppointmentLogFields.get(i).fields);
            }
            // Flattens the groups. For example, groups of 2 and 3 fields give 5 entries, in group
            // order.
            for (int x = 0; x < apptLogFieldGroups.size(); x++) {
                for (int y = 0; y < apptLogFieldGroups.get(x).size(); y++) {
                    allApptLogFields.add(apptLogFieldGroups.get(x).get(y));
                }
            }

            //Set the adapter
            adapter = new CreateCheckinAdapter(this, allApptLogFields, Customer_ID);
            recyclerView.setAdapter(adapter);
            // Sets the cache size to the field count, so rows scrolled out of view are kept rather
            // than rebound.
            recyclerView.setItemViewCacheSize(allApptLogFields.size());
        } else {
            //Default values for extra fields
            String defaultFieldsJson = "[{\"fields\":[{\"hasfetchxml\":false,\"isreadonly\":false,\"isrequired\":false,\"label\":\"Log Type\",\"name\":\"Log Type\",\"options\":[{\"label\":\"Meeting\",\"value\":\"Meeting\"},{\"label\":\"Phone Call\",\"value\":\"Phone Call\"},{\"label\":\"Email\",\"value\":\"Email\"},{\"label\":\"Letter\",\"value\":\"Letter\"}],\"position\":0,\"type\":\"PicklistType\",\"value\":\"\"},{\"hasfetchxml\":false,\"isreadonly\":false,\"isrequired\":false,\"label\":\"Meeting Notes\",\"name\":\"Meeting Notes\",\"position\":0,\"type\":\"MemoType\",\"value\":\"\"}],\"label\":\"\"}]";
            AppointmentLogFields = gson.fromJson(defaultFieldsJson, type);
            for (int i = 0; i < AppointmentLogFields.size(); i++) {
                apptLogFieldGroups.add(AppointmentLogFields.get(i).fields);
            }
            for (int x = 0; x < apptLogFieldGroups.size(); x++) {
                for (int y = 0; y < apptLogFieldGroups.get(x).size(); y++) {
                    allApptLogFields.add(apptLogFieldGroups.get(x).get(y));
                }
            }
            // The default holds a single group, so AppointmentLogFields.get(0).fields has the same
            // fields in the same order as allApptLogFields. That keeps the index lookups on save
            // consistent.
            if (AppointmentLogFields != null && AppointmentLogFields.size() > 0) {
                //Set the adapter
                adapter = new CreateCheckinAdapter(this, AppointmentLogFields.get(0).fields, Customer_ID);
                recyclerView.setAdapter(adapter);
                recyclerView.setItemViewCacheSize(AppointmentLogFields.get(0).fields.size());
            }
        }

        // Returning false hides the keyboard on touch while letting the RecyclerView still scroll
        // and deliver the touch to its rows.
        recyclerView.setOnTouchListener((v, event) -> {
            CommonFunctions.hideSoftKeyPad(CreateCheckInActivity.this, v);
            return false;
        });
    }


    /**
     * Reads the location once. It prefers GPS, falls back to the network provider, and registers
     * this activity for updates. Only getLastKnownLocation sets the coordinates, because the
     * listener callbacks below do nothing.
     */
    private void getLocation() {
        try {
            locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled) {
                isGPSTrackingEnabled = true;
                provider_info = LocationManager.GPS_PROVIDER;
            } else if (isNetworkEnabled) {
                isGPSTrackingEnabled = true;
                provider_info = LocationManager.NETWORK_PROVIDER;
            }
            /*Application can use GPS or Network Provider */
            if (!provider_info.isEmpty()) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // With neither fine nor coarse location permission granted, nothing is
                    // registered and the coordinates stay 0.0.
                    return;
                }
                locationManager.requestLocationUpdates(
                        provider_info,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                if (locationManager != null) {
                    // May return null when the provider has no cached fix. In that case the
                    // coordinates are left at 0.0.
                    location = locationManager.getLastKnownLocation(provider_info);
                    if (location != null) {
                        Latitude = location.getLatitude();
                        Longitude = location.getLongitude();
                    }
                }
            }
        } catch (Exception ex) {
            Log.i("@CurrentDevice", "Impossible to connect to LocationManager", ex);
        }
    }

    // required methods of LocationListener
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            // Unregisters the listener added in getLocation, so the LocationManager does not keep
            // this activity registered after it is gone.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    private void initListener() {
        //Hide KeyPad while tapping the screen
        createCheckInRelativeLayout.setOnClickListener(v -> CommonFunctions.hideSoftKeyPad(CreateCheckInActivity.this, v));
    }

    private void initUi() {
        recyclerView = findViewById(R.id.recyclerViewExtraFields);
        progressBar = findViewById(R.id.progressBar);
        createCheckInRelativeLayout = findViewById(R.id.createCheckInRelativeLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_check_in_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Values keyed by label. Any value whose text is non-empty counts as unsaved input
                // and triggers the draft dialog instead of closing at once.
                HashMap<String, Object> map = getExtraFieldValues();
                for (Object str : map.values()) {
                    if (!(str.toString().equalsIgnoreCase(""))) {
                        CallSaveToDraft();
                        return true;
                    }
                }
                onBackPressed();
                return true;

            case R.id.action_save:
                // Debounces taps. An accepted tap at 5000 ms followed by one at 5600 ms gives 600
                // < 1000, so the second is ignored and mLastClickTime keeps 5000.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return false;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                CommonFunctions.hideSoftKeyPad(context, findViewById(R.id.action_save));
                // The progress bar stays visible until a required-field alert or processFinish
                // hides it.
                progressBar.setVisibility(View.VISIBLE);
                uploadCheckInDetails();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks required fields, builds name/value pairs from adapter.fields, and builds the body
     * "customer=…&lat=…&lng=…&comments=…&type=…&extra_fields=…". lat/lng and comments/type appear
     * only in the cases handled below. It then posts the body asynchronously.
     */
    private void uploadCheckInDetails() {
        //Putting values entered by the user into a HashMap
        Gson gson = new Gson();
        Map<String, Object> fields = new HashMap<>();
        HashMap<String, Object> hashMap = new HashMap<>();
        HashMap<String, Object> hashMap2 = new HashMap<>();
        StringBuilder requiredfields = new StringBuilder("");
        StringBuilder APIParams = new StringBuilder("");
        for (int x = 0; x < allApptLogFields.size(); x++) {
            // adapter.fields is indexed with allApptLogFields positions, so both lists must hold the
            // same fields in the same order. Required fields left empty are collected as "A, B,
            // C", and an alert is shown at the last index instead of uploading. For example, with
            // three fields where the first and third are required and empty, the message is "A,
            // C".
            if (allApptLogFields.get(x).isrequired == true && adapter.fields.get(x).value.toString().equalsIgnoreCase("")) {
                if (x == allApptLogFields.size() - 1) {
                    requiredfields.append(allApptLogFields.get(x).label);
                    progressBar.setVisibility(View.GONE);
                    CommonFunctions.showAlertDialog(CreateCheckInActivity.this, getResources().getString(R.string.RequiredField), requiredfields.toString());
                    return;
                } else if (x == allApptLogFields.size() - 1) {
                    requiredfields.append(allApptLogFields.get(x).label);
                    progressBar.setVisibility(View.GONE);
                    CommonFunctions.showAlertDialog(CreateCheckInActivity.this, getResources().getString(R.string.RequiredField), requiredfields.toString());
                    return;
                } else {
                    requiredfields.append(allApptLogFields.get(x).label + ", ");  //1,2,3
                }
            } else if (x == allApptLogFields.size() - 1) {
                if (!(requiredfields.toString().equalsIgnoreCase("")) && !(requiredfields.toString().isEmpty())) {
                    progressBar.setVisibility(View.GONE);
                    CommonFunctions.showAlertDialogWithAlert(CreateCheckInActivity.this, getResources().getString(R.string.RequiredField), requiredfields.toString());
                    return;
                }
            }
        }
        // The body keys are the fields' name values. getExtraFieldValues keys by label instead.
        for (int x = 0; x < allApptLogFields.size(); x++) {
            hashMap.put(adapter.fields.get(x).name, adapter.fields.get(x).value);
        }
        for (int y = 0; y < hashMap.size(); y++) {
            // Reads the y-th key from a fresh key array on each pass. This walks every key once,
            // because hashMap is not changed inside the loop.
            String key = (String) hashMap.keySet().toArray()[y];
            if (hashMap.get(key) != null || hashMap.get(key).toString().isEmpty()) {
                hashMap2.put(key, hashMap.get(key));
            }
        }

        APIParams.append("customer=" + Customer_ID + "&");
        // Both coordinates must differ from 0.0. For example, 0.0/12.5 sends no lat or lng at all.
        if (!(String.valueOf(Latitude).isEmpty()) && !(String.valueOf(Longitude).isEmpty()) && !(String.valueOf(Longitude).equalsIgnoreCase("0.0"))
                && !(String.valueOf(Latitude).equalsIgnoreCase("0.0"))) {
            APIParams.append("lat=" + Latitude + "&");
            APIParams.append("lng=" + Longitude + "&");
        }
        // Just the two entries Log Type and Meeting Notes means the default layout. Those two
        // values go out as the comments and type parameters instead, and the map is cleared, so
        // extra_fields is sent as "{}". Only the notes are URL-encoded here.
        if (hashMap2.size() == 2 && hashMap2.containsKey("Meeting Notes") && hashMap2.containsKey("Log Type")) {
            try {
                APIParams.append("comments=" + URLEncoder.encode(hashMap2.get("Meeting Notes").toString(), "utf-8") + "&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The type value is appended as-is, without URL encoding.
            APIParams.append("type=" + hashMap2.get("Log Type") + "&");
            hashMap2.clear();
        }
        fields.put("extra_fields", gson.toJson(hashMap2));
        // Map.toString of this one-entry map gives "{extra_fields=<json>}". Dropping the first and
        // last characters and then the "extra_fields=" prefix leaves just the JSON. For example,
        // {"Region":"North"} becomes {extra_fields={"Region":"North"}} and then {"Region":"North"}
        // again.
        String extra_fields = fields.toString().substring(1);
        String extraFieldsJson = extra_fields.substring(0, extra_fields.length() - 1);
        String DecodedString = null;
        String EncodedString = "";
        extraFieldsJson = extraFieldsJson.replace("extra_fields=", "");

        try {
            Log.i("@encodedString", "String: " + extraFieldsJson);
            // Encodes the JSON so it can sit in the form body. The decoded copy is only used for
            // logging.
            EncodedString = URLEncoder.encode(extraFieldsJson, "utf-8");
            DecodedString = URLDecoder.decode(EncodedString, "utf-8");
            Log.i("@encodedString", "DecodedString: " + DecodedString);
            Log.i("@encodedString", "EncodedString: " + EncodedString);
        } catch (UnsupportedEncodingException e) {
            Log.i("@exception", "Exception: " + e);
            e.printStackTrace();
        }
        APIParams.append("extra_fields=" + EncodedString);
        Log.i("@msg", "StringBody: " + APIParams.toString());
        // This activity is both the context and the AsyncResponse, so the server reply comes back
        // through processFinish.
        new SignUpAsyncTask(CreateCheckInActivity.this, CreateCheckInActivity.this).execute(APIParams.toString(), "https://app.example/api/2/appointments/");
    }


    /**
     * Collects field values keyed by label for the back-navigation check. Unlike
     * uploadCheckInDetails, it only gathers required labels here and shows no alert.
     */
    private HashMap<String, Object> getExtraFieldValues() {
        HashMap<String, Object> hashMap = new HashMap<>();
        HashMap<String, Object> hashMap2 = new HashMap<>();
        StringBuilder requiredfields = new StringBuilder("");
        for (int x = 0; x < allApptLogFields.size(); x++) {
            if (allApptLogFields.get(x).isrequired == true && adapter.fields.get(x).value.toString().equalsIgnoreCase("")) {
                if (x == allApptLogFields.size() - 1) {
                    requiredfields.append(allApptLogFields.get(x).label);
                    // Hides the progress bar when the last field is required and empty. The
                    // collected requiredfields text is not returned.
                    progressBar.setVisibility(View.GONE);
                } else {
                    requiredfields.append(allApptLogFields.get(x).label + ", ");  //1,2,3
                }
            }
        }
        for (int x = 0; x < allApptLogFields.size(); x++) {
            // Labels are the keys, so two fields with the same label keep only the later value.
            hashMap.put(adapter.fields.get(x).label, adapter.fields.get(x).value);
        }
        for (int y = 0; y < hashMap.size(); y++) {
            String key = (String) hashMap.keySet().toArray()[y];
            if (hashMap.get(key) != null || !hashMap.get(key).toString().isEmpty()) {
                hashMap2.put(key, hashMap.get(key));
            }
        }
        return hashMap2;
    }


    //Hides the soft keyboard when the list is touched
    private void hideSoftInput() {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonFunctions.hideSoftKeyPad(CreateCheckInActivity.this, v);
                return false;
            }
        });
    }

    /**
     * Offers "Delete Draft" (preselected at index 0) or "Keep Draft". Cancel closes the dialog and
     * leaves the user on the form.
     */
    private void CallSaveToDraft() {
        final List<String> strings = new LinkedList<>();
        strings.add("Delete Draft");
        strings.add("Keep Draft");
        final CharSequence[] cs = strings.toArray(new String[strings.size()]);
        builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(cs, 0, (dialog, which) -> {
        });
        builder.setPositiveButton("OK", (dialog, which) -> {
            ListView choice = ((AlertDialog) dialog).getListView();
            // Reads the chosen option from the dialog's list, because the empty choice listener
            // above stores nothing.
            String Value = choice.getAdapter().getItem(choice.getCheckedItemPosition()).toString();
            if (Value.equalsIgnoreCase("Delete Draft")) {
                // Clears every value in the adapter before removing the saved rows, so the cleared
                // fields show after notifyDataSetChanged.
                for (int i = 0; i < allApptLogFields.size(); i++) {
                    adapter.fields.get(i).value = "";
                }
                deleteDraftValuesForCustomer();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                onBackPressed();
            } else {
                // Keep writes the current values to the database before going back.
                SaveCustomerCheckInsToDatabase();
                onBackPressed();
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces this customer's draft. It first deletes the existing rows, then inserts one row per
     * field with the customer ID, the field label and the value as text.
     */
    public void SaveCustomerCheckInsToDatabase() {
        database = new SQLiteDBHelper(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        database.delete("saveCheckIns", "customer_id=?", new String[]{String.valueOf(Customer_ID)});
        for (int i = 0; i < allApptLogFields.size(); i++) {
            // The same ContentValues is reused for every row. All three keys are overwritten on
            // each pass, so no value carries over to the next row.
            contentValues.put("customer_id", Customer_ID);
            contentValues.put("label_name", adapter.fields.get(i).label);

            // ContactType values are int arrays stored as a bracketed list, e.g. {4, 9, 12}
            // becomes "[4,9,12]". An empty array becomes "[]", and a field with no contact chosen
            // keeps its text.
            if (adapter.fields.get(i).type.equalsIgnoreCase("ContactType") && adapter.fields.get(i).value instanceof int[]) {
                int[] array = (int[]) adapter.fields.get(i).value;
                StringBuilder contactstringBuilder = new StringBuilder("");
                for (int k = 0; k < array.length; k++) {
                    if (k == array.length - 1) {
                        contactstringBuilder.append(array[k]);
                    } else {
                        contactstringBuilder.append(array[k] + ",");
                    }
                }
                contentValues.put("checkIn_data", "[" + contactstringBuilder + "]");
            } else {
                // Other values are stored through toString. A ContactType field whose value is not
                // an int array also lands here.
                contentValues.put("checkIn_data", adapter.fields.get(i).value.toString());
            }
            database.insert("saveCheckIns", null, contentValues);
        }
    }

    /**
     * Removes every saved draft row for this customer. It is called when the user discards a draft
     * and after a successful upload.
     */
    public void deleteDraftValuesForCustomer() {
        database = new SQLiteDBHelper(context).getWritableDatabase();
        database.delete("saveCheckIns", "customer_id=?", new String[]{String.valueOf(Customer_ID)});
    }


    /**
     * Handles the SignUpAsyncTask result. Any non-empty text other than "Error_Received" counts as
     * success.
     */
    @Override
    public void processFinish(String output) {
        if (!(output.equalsIgnoreCase("")) && !output.isEmpty() && !(output.equalsIgnoreCase("Error_Received"))) {
            try {
                // A failure from Segment tracking is caught and printed, so it cannot stop the
                // success path below.
                Analytics.with(context).track(getResources().getString(R.string.segmentCheckinCreateMessage));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("Activity_CheckIn_Created", bundle);
            progressBar.setVisibility(View.GONE);
            AppData.getInstance();
            // Sets the shared flag saying a check-in was added.
            AppData.setNewCheckInAdded(true);
            // Drops this customer's saved draft once the check-in is created, then closes the
            // screen.
            deleteDraftValuesForCustomer();
            finish();
        } else if (!(output.equalsIgnoreCase("")) && !output.isEmpty() && output.equalsIgnoreCase("Error_Received")) {
            // For "Error_Received" only the progress bar is hidden, and no alert is shown here.
            progressBar.setVisibility(View.GONE);
            return;
        } else {
            // An empty result hides the progress bar and shows the save-failed alert. The form
            // stays open so the user can retry.
            progressBar.setVisibility(View.GONE);
            CommonFunctions.showAlertDialog(context, context.getResources().getString(R.string.Alert), context.getResources().getString(R.string.savecheckInFailed));
        }
    }
}
