/*
 * Screen for creating a customer account or editing the one held in AppData, built from two lists
 * of input rows: primary fields (last name, phone, email, address) filtered by field-level
 * permissions, and permitted additional data fields. onCreate inflates the layout and calls
 * initFieldLists, which chooses create or edit mode, reads intent extras such as map coordinates
 * or a chosen place, and attaches the two adapters. Pressing save collects the values the adapters
 * hold, adds coordinates and address details, and sends a POST for a new account or a PATCH for an
 * existing one, which may be followed by a PATCH of the account's first location. Results go into
 * AppData, and new accounts are also logged in a local SQLite table before the screen finishes.
 */
package com.pelmebex.badgermap.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.CreateAccountDataFieldAdapter;
import com.pelmebex.badgermap.adapter.CreateAccountPrimaryFieldAdapter;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.CreateCustomer;
import com.pelmebex.badgermap.domain.ErrorResponse;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.utils.SignUpAsyncTask;
import com.pelmebex.badgermap.volley.ResponseListner;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements SignUpAsyncTask.AsyncResponse so processFinish can receive that task's output string
 * and finish an account creation the same way the POST success path does.
 */
public class CreateAccountActivity extends AppCompatActivity implements SignUpAsyncTask.AsyncResponse {
    RelativeLayout createAccountLayout;
    private static final int END_LOC = 111; //ending location(Place field) request id for default map applications like google/MS etc..
    /**
     * Coordinates received as double extras and stored as strings; both stay null unless both
     * extras are nonzero.
     */
    private String createAccountLatitude, createAccountLongitude;
    private RecyclerView recyclerViewAdditionalField, recyclerViewPrimaryField;
    CreateAccountPrimaryFieldAdapter adapterPrimaryField;
    CreateAccountDataFieldAdapter adapter;
    /**
     * Non-null only in edit mode: it is taken from AppData in initFieldLists, and its isUpdate
     * flag then selects PATCH instead of POST on save.
     */
    BadgerCustomer badgerCustomer = null;
    /**
     * Additional fields the form offers, as returned by CommonFunctions; emptied when the user may
     * edit only the account name.
     */
    public List<BadgerDataFields> dataFields = null;
    String editTextValue;
    private Object object;
    private SQLiteDatabase database;
    /**
     * Kept across loop passes in updateAccount, so a value that fails to parse leaves the previous
     * parse result in place.
     */
    private Date followUpDate;
    public ProgressBar progressBar_Create_Account;
    BadgerCustomer updatedeCustomer;
    private NestedScrollView scrollView;
    /**
     * Insertion order follows the primary field array, so rows reach the adapter as last_name,
     * phone_number, email, address, minus any the permission map lacks.
     */
    public Map<String, Object> fieldLevelPermissionsPrimary = new LinkedHashMap<>();
    TextView text_additional_fields;
    NestedScrollView createAccountScroll;
    /**
     * Notes passed along with a chosen place; sent only on create and only when non-empty.
     */
    String notes = null;
    /**
     * Text form "lat, lng" of the incoming coordinates, handed to the primary adapter as the
     * initial address.
     */
    private String edt_create_account_address = null;
    private String place_name = null, place_address = null, place_phone = null;
    /**
     * Time of the last accepted save tap on the elapsedRealtime clock, used to drop repeat taps
     * within one second in edit mode.
     */
    private long mLastClickTime = 0;
    /**
     * Start empty rather than null so the isEmpty checks in the save paths have a value when no
     * place was passed; a place intent replaces them with its Latitude and Longitude extras.
     */
    private String place_latitue = "", place_longitude = "";
    /**
     * Parsed create response; its nested customer id becomes the newly created id in AppData.
     */
    CreateCustomer customer;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Logcat().checkLogFileSize(CreateAccountActivity.this);
        setContentView(R.layout.activity_create_account);
        setTitle(R.string.toolbar_create_account);
        createAccountLayout = findViewById(R.id.createAccountLayout);
        recyclerViewAdditionalField = findViewById(R.id.recyclerViewAdditionalFields);
        recyclerViewPrimaryField = findViewById(R.id.recyclerViewPrimaryField);
        progressBar_Create_Account = findViewById(R.id.progressBar_Create_Account);
        createAccountScroll = findViewById(R.id.createAccounScroll);
        // The theme must supply an action bar, since the result is used without a null check.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // A close icon replaces the back arrow; tapping it arrives as android.R.id.home in
        // onOptionsItemSelected.
        ab.setHomeAsUpIndicator(R.drawable.icons___navigation_24px___white___close);

        hideSoftInput();
        initFieldLists();
    }

    /**
     * Decides which rows the form shows and in which mode. Create mode uses every primary field
     * present in the stored permission map plus the permitted data fields; edit mode, triggered by
     * a customer in AppData, reloads the data fields with the true argument and keeps only
     * editable primary fields, or only last_name for name-only editors. Intent extras then seed
     * address, place and notes, and the adapters are built last so they receive all of it.
     */
    private void initFieldLists() {
        BadgerUser badgerUser = BadgerPreferences.getBadgerUser(this);
        Map<String, Object> map = BadgerPreferences.getFieldLevelAccountPermission(CreateAccountActivity.this);
        String[] primaryField = {"last_name", "phone_number", "email", "address"};
        // Copies permissions for the four primary fields; the inner loop repeats the same put, so
        // the result holds one entry per field found in the map, e.g. four entries from a
        // ten-entry map that contains all four.
        for (int i = 0; i < primaryField.length; i++) {
            if (map != null) {
                for (int j = 0; j < map.size(); j++) {
                    if (map.containsKey(primaryField[i])) {
                        fieldLevelPermissionsPrimary.put(primaryField[i], map.get(primaryField[i]));
                    }
                }
            }
        }
        // Replaced right away by the CommonFunctions result; it is called with false here and with
        // true in edit mode below.
        dataFields = new ArrayList<>();

        // CRM users get their field list from a separate lookup that also takes the user object.
        if (badgerUser.CRMUser) {
            this.dataFields = CommonFunctions.getPermittedDataFieldsForCRM(this, false, badgerUser);
        } else {
            this.dataFields = CommonFunctions.getPermittedDataFields(this, false);
        }


        if (getIntent() != null) {
            AppData.getInstance();
            // A customer stored in AppData switches the screen to edit mode; without one the form
            // creates a new account.
            badgerCustomer = AppData.getCustomers();
            if (badgerCustomer != null) {
                // Setting isUpdate here is what makes onOptionsItemSelected call updateAccount
                // instead of createNewAccount.
                badgerCustomer.isUpdate = true;
                setTitle(R.string.toolbar_edit_account);
                if (badgerUser.CRMUser) {
                    dataFields = CommonFunctions.getPermittedDataFieldsForCRM(this, true, badgerUser);
                } else {
                    dataFields = CommonFunctions.getPermittedDataFields(this, true);
                }
                if (badgerUser.is_user_can_edit_account_name_only) {//If user can only edit the account-All others are views
                    // Name-only editors see no additional fields and, when permissions exist, only
                    // the last_name row; its value is null if that key is absent from the map.
                    dataFields.clear();

                    if (map != null) {
                        fieldLevelPermissionsPrimary.clear();
                        fieldLevelPermissionsPrimary.put(primaryField[0], map.get(primaryField[0]));
                    }
                } else {
                    // This is true here since it was set just above; the primary map is rebuilt
                    // keeping only fields whose permission entry has edit equal to Boolean true.
                    if (badgerCustomer.isUpdate) {
                        if (map != null) {
                            fieldLevelPermissionsPrimary.clear();
                            for (int i = 0; i < primaryField.length; i++) {
                                for (int j = 0; j < map.size(); j++) {
                                    if (map.containsKey(primaryField[i])) {
                                        Object objectPrimary = map.get(primaryField[i]);
                                        // Each permission value is expected to be a map with an
                                        // edit key; the value is cast to Map without a check.
                                        Object key = ((Map) objectPrimary).get("edit");
                                        if (key.equals(true)) {
                                            fieldLevelPermissionsPrimary.put(primaryField[i], objectPrimary);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // A search text extra is stored and flagged in AppData; the flag is cleared again when
            // save is pressed.
            if (getIntent().getStringExtra("EditText") != null) {
                editTextValue = getIntent().getStringExtra("EditText");
                AppData.getInstance();
                AppData.setSearchEditValue(true);
            }

            // Both coordinates must be nonzero: 12.5 and -3.25 give the address "12.5, -3.25",
            // while a 0 in either leaves all three fields null.
            if (getIntent().getDoubleExtra("AccountLatitude", 0) != 0 && getIntent().getDoubleExtra("AccountLongitude", 0) != 0) {
                createAccountLatitude = String.valueOf(getIntent().getDoubleExtra("AccountLatitude", 0));
                createAccountLongitude = String.valueOf(getIntent().getDoubleExtra("AccountLongitude", 0));
                edt_create_account_address = createAccountLatitude + ", " + createAccountLongitude;
            }
            // Place details are read only when both name and address extras exist; the phone is
            // optional and the coordinate strings are taken as given.
            if (getIntent().getStringExtra("PlaceName") != null && getIntent().getStringExtra("PlaceAddress") != null) {
                place_name = getIntent().getStringExtra("PlaceName");
                place_address = getIntent().getStringExtra("PlaceAddress");
                notes = getIntent().getStringExtra("CustomerNotes");
                place_latitue = getIntent().getStringExtra("Latitude");
                place_longitude = getIntent().getStringExtra("Longitude");
                if (getIntent().getStringExtra("PlacePhone") != null) {
                    place_phone = getIntent().getStringExtra("PlacePhone");
                }

            }
            final Activity activity = this;
            // Tapping empty parts of the layout also hides the keyboard.
            createAccountLayout.setOnClickListener(v -> {
                CommonFunctions.hideSoftKeyPad(activity, v);

            });

        }
        // The primary list is built only when some primary field survived the permission filter;
        // otherwise adapterPrimaryField stays null, which the save paths check.
        if (fieldLevelPermissionsPrimary != null && fieldLevelPermissionsPrimary.size() > 0) {
            recyclerViewPrimaryField.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerViewPrimaryField.setLayoutManager(layoutManager);
            // Nested scrolling is off so the outer NestedScrollView scrolls both lists together.
            recyclerViewPrimaryField.setNestedScrollingEnabled(false);
            adapterPrimaryField = new CreateAccountPrimaryFieldAdapter(this, fieldLevelPermissionsPrimary,
                    badgerCustomer, edt_create_account_address, place_name, place_address, place_phone);
            recyclerViewPrimaryField.setAdapter(adapterPrimaryField);
            // A view cache as large as the row count lets rows scrolled off screen come back
            // without being rebound.
            recyclerViewPrimaryField.setItemViewCacheSize(fieldLevelPermissionsPrimary.size());

        }
        if (dataFields != null && dataFields.size() > 0) {
            recyclerViewAdditionalField.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerViewAdditionalField.setLayoutManager(layoutManager);
            recyclerViewAdditionalField.setNestedScrollingEnabled(false);
            // The customer passed here is null in create mode.
            adapter = new CreateAccountDataFieldAdapter(this, dataFields, badgerCustomer);
            recyclerViewAdditionalField.setAdapter(adapter);
            recyclerViewAdditionalField.setItemViewCacheSize(dataFields.size());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_check_in_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save picks the request from the mode set in initFieldLists; in create mode a visible
     * progress bar means a request is already running, so the tap sends nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                // Save to server
                if (badgerCustomer != null) {
                    // Taps within 1000 ms of the last accepted one are dropped: a tap at 5000
                    // after one at 4400 gives 600, so it returns false.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return false;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (badgerCustomer.isUpdate) {
                        CommonFunctions.hideSoftKeyboard(this);
                        updateAccount();
                    } else {
                        if (progressBar_Create_Account.getVisibility() == View.GONE)
                            createNewAccount();

                    }
                } else {
                    if (progressBar_Create_Account.getVisibility() == View.GONE)
                        createNewAccount();
                }
                // Clears the search flag set from the EditText extra, whether or not a request was
                // sent.
                AppData.getInstance();
                AppData.setSearchEditValue(false);
                return true;
            case android.R.id.home:
                // The close icon behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);

        }
    }

    /**
     * Sends a PATCH with only the fields that have values. Primary values come straight from the
     * adapter's map, then each additional field is added under its full server name, with
     * account_owner translated through the subordinate-user list and follow-up dates reformatted.
     * Coordinates and address details are added last. On success the response replaces the
     * customer in AppData, the first location is patched when an original address exists, and the
     * screen closes.
     */
    private void updateAccount() {
        progressBar_Create_Account.setVisibility(View.VISIBLE);

        String url = "https://api.crm.example/api/2/customers/" + badgerCustomer.getId() + "/";
        Log.i("@url", "UpdateAccount: " + url);
        SimpleDateFormat sdfNew = new SimpleDateFormat("MM/dd/yyyy");

        Map<String, String> params = new HashMap<>();

        // params then refers to the adapter's own map, so every put below also changes
        // primaryFieldvalues.
        if (adapterPrimaryField != null && adapterPrimaryField.primaryFieldvalues.size() > 0) {
            params = adapterPrimaryField.primaryFieldvalues;
        }

        String finalAddressOfCustomer = "";
        // The original_address value, if any, is kept for the location PATCH sent after the
        // account update succeeds.
        if (params.containsKey("original_address")) {
            finalAddressOfCustomer = params.get("original_address").toString();
        }
        if (adapter != null && adapter.dataFields != null) {
            for (int i = 0; i < adapter.dataFields.size(); i++) {
                // Stores the adapter's field list in preferences as JSON; the same JSON is written
                // on each pass of the loop.
                BadgerPreferences.setBadgerProfileDataFields(this, new Gson().toJson(adapter.dataFields));
                if (adapter.dataFields.get(i) != null && adapter.dataFields.get(i).value != null)

                {
                    String name;
                    // The owner field holds a user value; the matching entry's text is what gets
                    // sent, and when no entry matches the owner is left out.
                    if (adapter.dataFields.get(i).getName().equalsIgnoreCase("account_owner")) {
                        List<Values> valueList = CommonFunctions.getSubOrdinateUsersValues(this);
                        String value = "";
                        for (int j = 0; j < valueList.size(); j++) {
                            if (adapter.dataFields.get(i).value.equalsIgnoreCase(valueList.get(j).value)) {
                                value = valueList.get(j).text;
                            }
                        }
                        if (!value.isEmpty()) {
                            params.put("account_owner", value);
                        }

                    } else {
                        // Abbreviated names are expanded, and followupdate is renamed to the
                        // follow_up_date key.
                        name = CommonFunctions.getFullFieldNameForAbbreviatedFieldName(adapter.dataFields.get(i).getName(), true);
                        if (name.equalsIgnoreCase("followupdate")) {
                            name = "follow_up_date";
                        }
                        String fieldValue = adapter.dataFields.get(i).value;

                        // Empty values are not sent.
                        if (!name.equalsIgnoreCase("follow_up_date")) {
                            if (!fieldValue.isEmpty()) {
                                params.put(name, fieldValue);
                            }
                        } else {
                            try {
                                // Parsing and formatting with the same pattern pads single-digit
                                // months and days to two digits; SimpleDateFormat is lenient by
                                // default, so out-of-range parts roll over into a valid date.
                                followUpDate = new SimpleDateFormat("MM/dd/yyyy").parse(fieldValue);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (followUpDate != null) {
                                fieldValue = sdfNew.format(followUpDate).toString();
                            }
                            if (!fieldValue.isEmpty()) {
                                params.put(name, fieldValue);
                            }
                        }
                    }
                }
            }
        }

        // Coordinates from the primary adapter take precedence over those from a place intent;
        // with neither, lat and lng are not sent.
        if (adapterPrimaryField != null && !adapterPrimaryField.latitude.isEmpty() && !adapterPrimaryField.longitude.isEmpty()) {
            params.put("lat", adapterPrimaryField.latitude);
            params.put("lng", adapterPrimaryField.longitude);
        } else if(!place_latitue.isEmpty() && !place_longitude.isEmpty()){
            params.put("lat", place_latitue);
            params.put("lng", place_longitude);
        }

        // Structured address details are sent only when the adapter produced some.
        if(adapterPrimaryField != null && !adapterPrimaryField.address_component.isEmpty()){
            params.put("full_address_information", adapterPrimaryField.address_component);
        }

        Log.i("@request", "params update account: " + params.toString());

        // A copy that is never reassigned, because the anonymous listener can only capture
        // effectively final locals.
        String finalAddressOfCustomer1 = finalAddressOfCustomer;
        VolleyUtils.PATCH_METHOD(this, url, params, new ResponseListner()
        {
            @Override
            public void onError( VolleyError error)
            {
                // Reads the error body with the charset from the response headers, defaulting to
                // UTF-8, and joins each server error message with a trailing space into one alert;
                // a missing network response throws inside the try and is only logged.
                Log.i("@Error", "updateAccount" + error);
                NetworkResponse response = error.networkResponse;
                progressBar_Create_Account.setVisibility(View.GONE);
                String jsonError;
                try
                {
                    jsonError = new String( response.data,
                            HttpHeaderParser.parseCharset( response.headers, "utf-8" ) );
                    Gson gson = new Gson();
                    ErrorResponse fromJson = gson.fromJson(jsonError, ErrorResponse.class);
                    StringBuilder errorResponse = new StringBuilder("");
                    if(fromJson!=null)
                    {
                        if(fromJson.getErrors()!=null)
                        {
                            if(fromJson.getErrors().length > 0 )
                            {
                                for(int i=0;i<fromJson.getErrors().length;i++)
                                errorResponse.append(fromJson.getErrors()[i].getError()+" ");
                                CommonFunctions.showAlertDialog(CreateAccountActivity.this, "",errorResponse.toString());
                            }
                            else
                            {
                                CommonFunctions.showAlertDialog(getBaseContext(), "", getResources().getString(R.string.savecheckInFailed));
                            }

                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("@createAccountActivity", "onError Exception: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Object response)
            {
                Log.i("@response", "updateAccount: " + response);
                progressBar_Create_Account.setVisibility(View.GONE);
                Gson gson = new Gson();
                // The customer parsed from the response replaces the one in AppData below.
                updatedeCustomer = gson.fromJson(response.toString(),BadgerCustomer.class);
                // For managers the stored owner becomes the value chosen in the form rather than
                // what the response held.
                if(BadgerPreferences.getBadgerUser(getApplicationContext()).is_manager)
                {
                    if (adapter != null && adapter.dataFields != null) {
                        for (int i = 0; i < adapter.dataFields.size(); i++) {
                            if (adapter.dataFields.get(i) != null && adapter.dataFields.get(i).value != null
                                    && !adapter.dataFields.get(i).value.isEmpty()) {

                                if (adapter.dataFields.get(i).getName().equalsIgnoreCase("account_owner")) {
                                    updatedeCustomer.account_owner = adapter.dataFields.get(i).value;
                                }
                            }
                        }
                    }
                }
                AppData.getInstance();
                AppData.setCustomers(updatedeCustomer);
                String lat = "", lng= "";
                if (adapterPrimaryField != null && !adapterPrimaryField.latitude.isEmpty() && !adapterPrimaryField.longitude.isEmpty()) {
                    lat = adapterPrimaryField.latitude;
                    lng = adapterPrimaryField.longitude;
                } else if(!place_latitue.isEmpty() && !place_longitude.isEmpty()){
                    lat = place_latitue;
                    lng = place_longitude;
                }
                // The location PATCH targets the updated customer's first location and runs only
                // with an original address and both coordinates; the screen finishes without
                // waiting for it.
                if(updatedeCustomer != null && !finalAddressOfCustomer1.isEmpty()
                        && !lat.isEmpty() && !lng.isEmpty()) {
                    updateLocationWithNewAddress(updatedeCustomer.getLocations().get(0).getId(), finalAddressOfCustomer1,
                            lat, lng);
                }
                Toast.makeText(CreateAccountActivity.this, "Account Updated Successfully", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every result is forwarded unchanged to each adapter that exists; the superclass
     * implementation is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (adapterPrimaryField != null) {
            adapterPrimaryField.onActivityResult(requestCode, resultCode, data);
        }
        if (adapter != null) {
            adapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * PATCHes one location with the new address and coordinates; success is only logged, and
     * errors are handled like the account update's, hiding the progress bar and showing the
     * server's messages.
     */
    public void updateLocationWithNewAddress(String locationId, String updatedAddress, String lat, String lng) {
        String url = "https://api.crm.example/api/2/locations/" + locationId + "/";
        Map<String, String> params = new HashMap<>();
        params.put("address", updatedAddress);
        params.put("lat", lat);
        params.put("lng", lng);
        VolleyUtils.PATCH_METHOD(this, url, params, new ResponseListner() {
            @Override
            public void onResponse(Object response) {
                Log.i("@response", "updateLocationWithNewAddress: " + response);
            }

            @Override
            public void onError( VolleyError error)
            {
                Log.i("@Error", "updateLocationWithNewAddress" + error);
                NetworkResponse response = error.networkResponse;
                progressBar_Create_Account.setVisibility(View.GONE);
                String jsonError;
                try
                {
                    jsonError = new String( response.data,
                            HttpHeaderParser.parseCharset( response.headers, "utf-8" ) );
                    Gson gson = new Gson();
                    ErrorResponse fromJson = gson.fromJson(jsonError, ErrorResponse.class);
                    StringBuilder errorResponse = new StringBuilder("");
                    if(fromJson!=null)
                    {
                        if(fromJson.getErrors()!=null)
                        {
                            if(fromJson.getErrors().length > 0 )
                            {
                                for(int i=0;i<fromJson.getErrors().length;i++)
                                    errorResponse.append(fromJson.getErrors()[i].getError()+" ");
                                CommonFunctions.showAlertDialog(CreateAccountActivity.this, "",errorResponse.toString());
                            }
                            else
                            {
                                CommonFunctions.showAlertDialog(getBaseContext(), "", getResources().getString(R.string.savecheckInFailed));
                            }

                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("@createAccountActivity", "onError updateLocationWithNewAddress Exception: " + e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Validates the primary fields, builds the POST body and sends it. Email, if present, must
     * match the platform email pattern; address and last_name are required; missing email and
     * phone are sent as a single space. Additional fields, manager ownership, coordinates and
     * address details follow. On success the new id goes to AppData and a row with the current
     * time and that id is inserted into New_accounts_Entry before the screen closes.
     */
    @SuppressLint("SimpleDateFormat")
    private void createNewAccount() {

        progressBar_Create_Account.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        if (adapterPrimaryField != null && adapterPrimaryField.primaryFieldvalues != null && adapterPrimaryField.primaryFieldvalues.size() > 0) {

            /**
             * The compulsory primary fields Name and Address must be filled, Email is optional with an invalid message
             * if a wrong format is applied; other fields like phone number do not need any validation.
             * */

            Set<String> keys = adapterPrimaryField.primaryFieldvalues.keySet();
            // Any email key, even one with an empty value, must pass isValidEmail, so an empty
            // email stops the save with an alert.
            for (String data : keys) {
                if (data.equalsIgnoreCase("email")) {
                    if (isValidEmail(adapterPrimaryField.primaryFieldvalues.get(data))) {
                        params.put(data, adapterPrimaryField.primaryFieldvalues.get(data));
                    } else {
                        progressBar_Create_Account.setVisibility(View.GONE);
                        CommonFunctions.showAlertDialog(CreateAccountActivity.this, "", getResources().getString(R.string.EnterValidEmail));
                        return;
                    }
                } else {
                    params.put(data, adapterPrimaryField.primaryFieldvalues.get(data));
                }
            }
            // Email and phone number are optional; a blank value is sent when they are missing

            if (!params.containsKey("email")) {
                params.put("email", " ");
            }
            if (!params.containsKey("phone_number")) {
                params.put("phone_number", " ");
            }
            // Address is checked before last_name, so a form missing both reports the address
            // first.
            if (!params.containsKey("address")) {
                progressBar_Create_Account.setVisibility(View.GONE);
                CommonFunctions.showAlertDialog(CreateAccountActivity.this, "", getResources().getString(R.string.AddressRequired));
                return;
            } else if (!params.containsKey("last_name")) {
                progressBar_Create_Account.setVisibility(View.GONE);
                CommonFunctions.showAlertDialog(CreateAccountActivity.this, "", getResources().getString(R.string.FillCumpolsaryFeilds));
                return;
            }
            if (notes != null && !notes.isEmpty()) {
                params.put("notes", notes);
            }

        } else {
            // Reached when no primary adapter exists or it holds no values; nothing is sent.
            progressBar_Create_Account.setVisibility(View.GONE);
            CommonFunctions.showAlertDialog(CreateAccountActivity.this, "", getResources().getString(R.string.FillCumpolsaryFeilds));
            return;
        }

        if (adapter != null && adapter.dataFields != null) {
            for (int i = 0; i < adapter.dataFields.size(); i++) {
                // Each data field's value is used without a null check, and empty values are
                // skipped; follow-up dates are sent as entered, without the reformatting the
                // update path applies.
                if (!adapter.dataFields.get(i).value.isEmpty()) {
                    String name = CommonFunctions.getFullFieldNameForAbbreviatedFieldName(adapter.dataFields.get(i).getName(), true);
                    if(name.equalsIgnoreCase("followupdate")){
                        name = "follow_up_date";
                    }
                    String fieldValue = adapter.dataFields.get(i).value;

                    if (!name.equalsIgnoreCase("follow_up_date")) {
                        params.put(name, fieldValue);

                    } else {
                        params.put(name, fieldValue);
                    }
                }
            }
        }


        BadgerUser user = BadgerPreferences.getBadgerUser(getBaseContext());

        // For managers, an unset subordinate id defaults to the manager's own; when another user
        // is selected, the account is sent with origin 2 and that user as owner.
        if (user.is_manager) {
            if (BadgerPreferences.getSubordinateUserId(getBaseContext()) == null) {
                BadgerPreferences.setSubordinateUserId(getBaseContext(), user.getId());
            }
            if(!user.getId().equalsIgnoreCase(BadgerPreferences.getSubordinateUserId(getBaseContext()))) {
                params.put("origin", ""+2);
                params.put("account_owner", BadgerPreferences.getSubordinateUserId(getBaseContext()));
            }
        }


        String url = "https://api.crm.example/api/2/customers/";
        Log.i("@url", "Create Account Act: " + url);

        // adapterPrimaryField is non-null here because the null case returned above; place
        // coordinates are the fallback and are sent even when empty.
        if (!adapterPrimaryField.latitude.isEmpty() && !adapterPrimaryField.longitude.isEmpty()) {
            params.put("lat", adapterPrimaryField.latitude);
            params.put("lng", adapterPrimaryField.longitude);
        } else{
            params.put("lat", place_latitue);
            params.put("lng", place_longitude);
        }

        params.put("full_address_information", adapterPrimaryField.address_component);


    // POST through the create-account helper; the message-only error callback just logs.
    VolleyUtils.POST_METHOD_JSON_CREATE_ACCOUNT(this, url, params, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Create", "onErrorMessage: " + message);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@createAccount", "onResp: " + response);
                progressBar_Create_Account.setVisibility(View.GONE);
                SQLiteDBHelper dbHelper = new SQLiteDBHelper(getBaseContext());
                Date now = new Date();
                // The entry date pattern has two spaces before the time and a trailing space.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd-yyyy  HH:mm:ss ");
                String entryDate = sdf.format(now);
                Gson gson = new Gson();
                customer = gson.fromJson(response.toString(),CreateCustomer.class);
                String customerId = customer.getCustomer().getId();
                AppData.getInstance();
                AppData.setNewlyCreatedId(customerId);

                database = dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("date", entryDate);
                contentValues.put("customer_id", customerId);
                // Records the creation locally; the row holds only the timestamp text and the
                // customer id.
                database.insert("New_accounts_Entry", null, contentValues);
                finish();
                // finish only schedules the close, so this flag is still set for accounts made
                // from a place.
                if (place_name != null && !place_name.isEmpty()) {
                    AppData.getInstance();
                    AppData.setAccountFromPlaceCreated(true);
                }
            }

            @Override
            public void onError(VolleyError volleyError)
            {
                Log.i("@create", "onError.getMessage(): " + volleyError.getMessage());
                Log.i("@create", "onError: " + volleyError);
                progressBar_Create_Account.setVisibility(View.GONE);
                NetworkResponse response = volleyError.networkResponse;
                progressBar_Create_Account.setVisibility(View.GONE);
                String jsonError;
                try
                {
                    jsonError = new String( response.data,
                            HttpHeaderParser.parseCharset( response.headers, "utf-8" ) );
                    Gson gson = new Gson();
                    ErrorResponse fromJson = gson.fromJson(jsonError, ErrorResponse.class);
                    StringBuilder errorResponse = new StringBuilder("");
                    if(fromJson!=null && fromJson.getErrors()!=null)
                    {
                        if (fromJson.getErrors().length > 0 )
                        {
                            for(int i=0;i<fromJson.getErrors().length;i++)
                                errorResponse.append(fromJson.getErrors()[i].getError()+" ");
                            CommonFunctions.showAlertDialog(CreateAccountActivity.this, "",errorResponse.toString());
                        }
                        else
                        {
                            CommonFunctions.showAlertDialog(getBaseContext(), "", getResources().getString(R.string.savecheckInFailed));
                        }
                    }
                    else{
                        // With no parsed errors, a Volley ClientError (a 4xx status) is reported
                        // as a geocoding failure for the entered address.
                        if(volleyError instanceof ClientError) {
                            CommonFunctions.showAlertDialog(CreateAccountActivity.this, "", "Could not geocode address: " + adapterPrimaryField.primaryFieldvalues.get("address").toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("@createAccountActivity", "onError Exception: " + e);
                    e.printStackTrace();
                    // Also reached when the body cannot be read or parsed, giving the same
                    // geocoding alert for client errors.
                    if(volleyError instanceof ClientError) {
                        CommonFunctions.showAlertDialog(CreateAccountActivity.this, "", "Could not geocode address: " + adapterPrimaryField.primaryFieldvalues.get("address").toString());
                    }
                }
            }
        });
    }

    /**
     * Code to Hide the Soft Input Keyboard after touching the scroll view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void hideSoftInput() {
        final  Activity activity = this;
        // Returning false leaves the touch unconsumed so the scroll view still scrolls.
        createAccountScroll.setOnTouchListener((v, event) -> {
            CommonFunctions.hideSoftKeyPad(activity, v);
            return false;
        });
    }
    /**
     * Null or empty input is invalid; otherwise the whole text must match Patterns.EMAIL_ADDRESS.
     */
    public boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    /**
     * Handles the output string from SignUpAsyncTask: blank or single-space output is reported as
     * a geocoding failure, Error_Received only hides the progress bar, and any other text is
     * parsed as a created customer and stored like the POST success path.
     */
    @Override
    public void processFinish(String output) {
        Log.i("@response", "CreateAccount: " + output);
        if(output.equalsIgnoreCase(" ") ||output.isEmpty()){
            progressBar_Create_Account.setVisibility(View.GONE);
            CommonFunctions.showAlertDialog(CreateAccountActivity.this, "", "Could not geocode address: " + adapterPrimaryField.primaryFieldvalues.get("address").toString());
        } else if(output.isEmpty() || output.equalsIgnoreCase("Error_Received")) {
                progressBar_Create_Account.setVisibility(View.GONE);
        } else if (!output.isEmpty() && !output.equalsIgnoreCase("Error_Received")) {
                progressBar_Create_Account.setVisibility(View.GONE);
            SQLiteDBHelper dbHelper = new SQLiteDBHelper(CreateAccountActivity.this);
            Date now = new Date();
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd-yyyy  HH:mm:ss ");
            String entryDate = sdf.format(now);
            Gson gson = new Gson();
            customer = gson.fromJson(output.toString(),CreateCustomer.class);
            String customerId = customer.getCustomer().getId();
            AppData.getInstance();
            AppData.setNewlyCreatedId(customerId);

            database = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("date", entryDate);
            contentValues.put("customer_id", customerId);
            database.insert("New_accounts_Entry", null, contentValues);
            finish();
            if (place_name != null && !place_name.isEmpty()) {
                AppData.getInstance();
                AppData.setAccountFromPlaceCreated(true);
            }
        } else {
            progressBar_Create_Account.setVisibility(View.GONE);
            CommonFunctions.showAlertDialog(CreateAccountActivity.this, "",
                    "An error happened! A team of highly trained badgers has been dispatched to fix the problem, sorry for the inconvenience.");
        }
    }
}
