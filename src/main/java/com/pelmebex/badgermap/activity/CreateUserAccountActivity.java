/*
 * Handles sign-up: it checks the name, email and password typed on this screen, posts them as a
 * form body through SignUpAsyncTask, and gets the result back in processFinish. A non-empty reply
 * starts a login with the same email and password, which stores the token and user id in
 * preferences. The login then fetches the profile, saves it to preferences and to SQLite tables,
 * and opens either the CRM login screen or the main screen. The shared database field is opened in
 * the profile step, before any save method runs, and every save method writes through it.
 */
package com.pelmebex.badgermap.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Company;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.domain.login;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.utils.SignUpAsyncTask;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the AsyncResponse for the sign-up task, so the task's result arrives in processFinish on
 * this instance.
 */
public class CreateUserAccountActivity extends AppCompatActivity implements SignUpAsyncTask.AsyncResponse {
    /**
     * Opened in getProfile's success handler; the save methods write through it and must only run
     * after that assignment.
     */
    private SQLiteDatabase database;
    /**
     * Built when the field is initialised with this activity as its context; no database is opened
     * until getWritableDatabase is called.
     */
    private SQLiteDBHelper dbHelper = new SQLiteDBHelper(this);

    private EditText first_Last_name, email_Address_text, password_text;
    private TextView environmentURL;
    private ImageView logo;
    TextView textBuildVersion;
    Button btn_create_account;
    ProgressBar progressBar;
    ConstraintLayout createUserLayout;
    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user_account);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must run before the version label is set below and before initListener, since both use
        // the views it looks up.
        initUi();

        PackageManager manager = getPackageManager();
        PackageInfo build;
        try {
            // If the package lookup throws, the catch logs it, and both the version label and the
            // stored version values stay unset.
            build = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            textBuildVersion.setText("Version " + build.versionName + " Build " + build.versionCode);

            // The version code is stored as a string, for example build 42 is saved as "42".
            BadgerPreferences.setVersionCode(this,String.valueOf(build.versionCode));
            BadgerPreferences.setVersionName(this, build.versionName);

            Log.i("@build", "VersionCode: " + build.versionCode);
            Log.i("@build", "VersionName: " + build.versionName);
            Log.i("@build", "PackageName: " + build.packageName);

        } catch (Exception e) {
            Log.e("@build", "Exception: " + e);
            e.printStackTrace();
        }

        String buildType = "release";
        if (!buildType.equalsIgnoreCase("release")) {

            int setImage = getResources().getIdentifier("logo_login_test", "drawable", this.getPackageName());
            logo.setImageResource(setImage);

            environmentURL.setVisibility(View.VISIBLE);
            String URLHost = "https://api-host.example/api/2";
            String remove_API = URLHost.replace("/api/2", "");
            environmentURL.setText(remove_API.replace("https://", ""));
        } else {
            // INVISIBLE hides the environment label but keeps its space in the layout.
            environmentURL.setVisibility(View.INVISIBLE);
            environmentURL.setText("");
        }

        initListener();
    }

    private void initListener() {
        CreateUserAccountActivity act = CreateUserAccountActivity.this;

        // Tapping the background hides the soft keyboard.
        createUserLayout.setOnClickListener(v -> CommonFunctions.hideSoftKeyPad(act, v));

        password_text.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down half of Enter submits, so one key press starts one sign-up rather
            // than one per down and up event.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {

                // When offline, the form is not submitted and only a toast is shown. The create
                // button below calls the submit method directly, without this check.
                if (!Network.isOffline(act)) {
                    CommonFunctions.hideSoftKeyPad(act, v);
                    onClickCreateUserAccount();
                } else {
                    Toast.makeText(act, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes Enter in both branches, so the password field does not
                // get a newline; any other key is passed on by returning false.
                return true;
            }
            return false;
        });
        btn_create_account.setOnClickListener(view -> onClickCreateUserAccount());
    }


    private void initUi() {
        textBuildVersion = findViewById(R.id.textBuildVersion);
        progressBar = findViewById(R.id.progressBar);

        btn_create_account = findViewById(R.id.btn_create_account);
        first_Last_name = findViewById(R.id.first_Last_name);
        email_Address_text = findViewById(R.id.email_Address_text);
        password_text = findViewById(R.id.password_text);
        createUserLayout = findViewById(R.id.createUserLayout);
        environmentURL = findViewById(R.id.environmentURL);
        logo = findViewById(R.id.logo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickSignIn(View v) {
        startActivity(new Intent(this, LoginActivity.class));
        // finish removes this screen, so going back from the login screen does not return here.
        finish();
    }

    public void onClickContactSupport(View view) {
        CommonFunctions.sendEmail(this, "support@company.example");
    }

    public void onClickResetPassword(View v) {
        Intent resetPasswordIntent = new Intent(getApplicationContext(), WebViewActivity.class);
        // The reset page is opened in the app's WebViewActivity, with the address passed in the
        // "url" extra.
        resetPasswordIntent.putExtra("url", "https://api-host.example/accounts/profile/password_reset/");
        startActivity(resetPasswordIntent);
    }

    /**
     * Validates in a fixed order and stops at the first failure with an alert, so each attempt
     * shows one message. The order is: full name, email present, email format, password present,
     * password length.
     */
    public void onClickCreateUserAccount() {

        String first_name = "", last_name = "";
        String full_name = first_Last_name.getText().toString();

        // A name with no space, such as "Ann", fails here before it is split.
        if (!full_name.contains(" ")) {
            CommonFunctions.showAlertDialog(this, "", getResources().getString(R.string.requires_both_first_and_last_name));
            return;
        }

        // Splitting on a single space drops trailing empty parts but keeps leading and middle
        // ones. " Ann" becomes ["", "Ann"], "Ann " becomes ["Ann"], and "Ann  Lee" becomes ["Ann",
        // "", "Lee"].
        String[] nameParts = full_name.split(" ");

        // This rejects the leading-space and trailing-space cases traced above, so from here on
        // nameParts has at least two entries and index 1 can be read.
        if (nameParts[0].isEmpty() || nameParts.length == 1) {
            CommonFunctions.showAlertDialog(this, "", "Enter proper Name");
            return;
        }

        if (email_Address_text.getText().toString().isEmpty()) {
            CommonFunctions.showAlertDialog(this, "", "Email Address Required");
            return;
        }

        if (!isValidEmail(email_Address_text.getText().toString())) {
            CommonFunctions.showAlertDialog(this, "", "Enter Valid Email Address");
            return;
        }

        if (password_text.getText().toString().isEmpty()) {
            CommonFunctions.showAlertDialog(this, "", "Password Required and must contain at least 7 characters");
            return;
        }

        // Lengths up to 6 are rejected: a 6-character password fails and a 7-character one passes.
        if (password_text.getText().toString().length() <= 6) {
            CommonFunctions.showAlertDialog(this, "", "Password must contain at least 7 characters");
            return;
        }

        // Only the first two parts are used. "Ann Lee Smith" gives first "Ann" and last "Lee", and
        // "Smith" is dropped. For "Ann  Lee" the last name is the empty middle part.
        if (nameParts.length > 0) {
            first_name = nameParts[0];
            last_name = nameParts[1];
        }

        String email = "";
        String password = "";

        // Each value is URL-encoded because it is joined into a form-encoded body below. If
        // encoding throws, the names keep the raw values set above, and email and password stay
        // empty.
        try {

            if (nameParts.length > 0) {
                first_name = URLEncoder.encode(nameParts[0], "UTF-8");
                last_name = URLEncoder.encode(nameParts[1], "UTF-8");
            }

            email = URLEncoder.encode(email_Address_text.getText().toString(), "UTF-8");
            password = URLEncoder.encode(password_text.getText().toString(), "UTF-8");

        } catch (Exception ex) {
            Log.i("@create", "Exception_f&l_name: " + ex);
        }

        // The spinner stays visible until processFinish fails or the login or profile request
        // reports an error. On success, the activity finishes while it is still showing.
        progressBar.setVisibility(View.VISIBLE);


        // The body sends the encoded email as both company and email. password1 carries the
        // encoded password.
        final String postData = "first_name=" + first_name +
                "&last_name=" + last_name +
                "&company=" + email +
                "&email=" + email +
                "&password1=" + password;

        // The task takes the body and the endpoint as its two arguments and reports back through
        // processFinish.
        new SignUpAsyncTask(this, this).execute(postData, "https://api-host.example/osignup/");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * method is used for checking valid email id format.
     *
     * @return boolean true for valid false for invalid
     */
    public boolean isValidEmail(CharSequence email) {
        // TextUtils.isEmpty is true for null as well as "", so the pattern matcher only sees
        // non-empty input.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void processFinish(String output) {
        Log.i("@create", "Output: " + output);
        // A null or empty reply counts as failure. Any other text counts as success, whatever its
        // content.
        if (output != null && !output.isEmpty()) {
            // The raw field text is passed here, not the URL-encoded copies built for the sign-up
            // body, because the login request takes its parameters as a map.
            logInWithUsernameAndPassword(this, email_Address_text.getText().toString(), password_text.getText().toString());
        } else {
            CommonFunctions.showAlertDialog(this, "Problem occurred!", "Cannot create new Badger account. Please try again later");
            progressBar.setVisibility(View.GONE);
        }
    }

    public void logInWithUsernameAndPassword(Context ctx, final String userName, String password) {
        // Blocks touches on the whole window while the login and profile requests run. Each error
        // path clears the flag again, while the success path leaves this activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Sent as multipart form parts named username and password; no headers are passed.
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);

        String URL = "https://api-host.example/api/2/login/";

        VolleyUtils.POST_METHOD_MULTIPART(ctx, URL, params, null, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@onError", "logInWithUsernameAndPassword: " + message);
                // A failed login clears every entry in the STORE_PROFILE preferences, so no
                // partial profile is left behind.
                ctx.getSharedPreferences("STORE_PROFILE", Context.MODE_PRIVATE).edit().clear().apply();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                progressBar.setVisibility(View.GONE);
                Log.i("@login", "LoginError: " + message);
                CommonFunctions.toast(ctx, "Error Occurred, Please Try Again.");
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@onResponse", "LoginResp received");

                // The response is parsed into the login type; the token and user id are then
                // saved, along with the email as the user name.
                login loginData = new Gson().fromJson(response.toString(), login.class);
                BadgerPreferences.setToken(ctx, loginData.getToken());
                BadgerPreferences.setUserId(ctx, loginData.getUser_id());
                BadgerPreferences.setUserName(ctx, userName);

                // Analytics calls are wrapped so that an exception from them is logged and the
                // sign-in flow still continues.
                try {
                    Analytics.with(ctx).identify(loginData.getUser_id(), new Traits().putValue("Sign Up Origin", "Android Native"), null);
                    Analytics.with(ctx).track("Account User Signed Up");
                } catch (Exception ex) {
                    Log.i("@analytics", "Exception: " + ex.getMessage());
                    ex.printStackTrace();
                }

                // Firebase Analytics
                Bundle bundle = new Bundle();
                // The event is logged with an empty bundle, so only its name is recorded.
                mFirebaseAnalytics.logEvent("Account_User_Signed_Up", bundle);

                // A reply with no user id is treated as a failed login. The alert is shown and the
                // window and spinner are restored.
                if (loginData.getUser_id() != null) {
                    getProfile(ctx);
                } else {
                    CommonFunctions.showAlertDialog(ctx, getResources().getString(R.string.textError), getResources().getString(R.string.textIncorrectUserNamePassword));
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Loads the profile for the logged-in user, saves it, and leaves this screen. Only the string
     * onError callback restores the window and spinner.
     */
    public void getProfile(Context ctx) {
        Log.i("@url", "Get Profile: https://api-host.example/api/2/profiles/");
        VolleyUtils.GET_METHOD_JSON(ctx, "https://api-host.example/api/2/profiles/", new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "getProfile" + message);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                progressBar.setVisibility(View.GONE);
                CommonFunctions.toast(ctx, "Error Occurred, Please Try Again.");
            }

            @Override
            public void onResponse(Object response) {
                Gson gson = new Gson();
                Log.i("@response", "getProfile" + response);

                // The whole profile is parsed once and reused for preferences, the database rows
                // and the CRM choice below.
                BadgerUser user = gson.fromJson(response.toString(), BadgerUser.class);


                BadgerPreferences.setMapStart(CreateUserAccountActivity.this, user.getMap_start());
                BadgerPreferences.setBadgerUser(ctx, user);
                // The appointment log fields and data fields are also kept as JSON strings in
                // preferences, in addition to the database rows written below.
                BadgerPreferences.setBadgerProfileExtraFields(ctx, gson.toJson(user.appointmentLogFields));
                BadgerPreferences.setBadgerProfileDataFields(ctx, gson.toJson(user.datafields));

                // This must come before the save calls, which all insert through the database
                // field.
                database = dbHelper.getWritableDatabase();

                // Order of writes: one profile row, one company row, one badgerDataFields row per
                // field, then that field's value rows.
                saveProfileToDB(user);
                saveCompanyToDB(user.getCompany());
                saveBadgerFieldsToDB(user.getDatafields());

                // For each data field, its values go into dataFieldValues, tagged with the field's
                // position, label, name and type.
                for (int i = 0; i < user.getDatafields().size(); i++) {
                    saveValuesToDB(user.getDatafields().get(i).getValues(), user.getDatafields().get(i).getPosition(), user.getDatafields().get(i).getLabel(), user.getDatafields().get(i).getName(), user.getDatafields().get(i).getType());
                }
                CommonFunctions.toast(ctx, "Login Successful");

                // The CRM check ignores case, so "C" and "c" both open the CRM login. A null,
                // empty or any other crm_type goes to the main screen.
                if (user.crm_type != null && !user.crm_type.isEmpty() && user.crm_type.toLowerCase().equals("c")) {
                    user.CRMUser = true;
                    goToCRMLoginActivity();
                } else {
                    goToMainActivity();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }
    /**
     * Writes one dataFieldValues row per value, tagged with the owning field's position. Every row
     * is marked trueFalse "1". A null or empty list writes nothing, not even the "(blank)" row.
     * The NOT NULL label and type columns take the field's name and type, as in SettingsFragment.
     */
    private void saveValuesToDB(List<Values> values, int fieldPosition, String label, String name, String type) {
        if (values != null && values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {
                String value = values.get(i).getValue();
                String text = values.get(i).getText();
                String position = String.valueOf(fieldPosition);

                ContentValues badgerDataFields = new ContentValues();
                badgerDataFields.put("text", text);
                badgerDataFields.put("value", value);
                badgerDataFields.put("trueFalse", "1");
                badgerDataFields.put("position", position);
                badgerDataFields.put("label", name);
                badgerDataFields.put("type", type);

                database.insert("dataFieldValues", null, badgerDataFields);
            }

            // every field except "Rep Names" also gets a "(blank)" option
            if (!label.equals("Rep Names")) {
                // This blank option is added once per field, after that field's own values. It is
                // stored with value "BlankX" and the same position, label and type columns.
                String position = String.valueOf(fieldPosition);

                ContentValues badgerDataFields = new ContentValues();
                badgerDataFields.put("text", "(blank)");
                badgerDataFields.put("value", "BlankX");
                badgerDataFields.put("trueFalse", "1");
                badgerDataFields.put("position", position);
                badgerDataFields.put("label", name);
                badgerDataFields.put("type", type);

                database.insert("dataFieldValues", null, badgerDataFields);
            }
        }
    }
    private void goToMainActivity() {
        Intent intent = new Intent(CreateUserAccountActivity.this, MainActivity.class);
        // The "login" extra is set to "profile" for MainActivity to read.
        intent.putExtra("login", "profile");
        startActivity(intent);
        finish();
    }
    private void goToCRMLoginActivity() {
        startActivity(new Intent(CreateUserAccountActivity.this, CRMLoginActivity.class));
        finish();
    }
    /**
     * Writes one company row. A null company still inserts a row, with id, name and short_name all
     * set to "".
     */
    private void saveCompanyToDB(Company company) {
        String short_name = "";
        String name = "";
        String id = "";

        if (company != null) {
            id = company.getId();
            name = company.getName();
            short_name = company.getShortName();
        }

        ContentValues badgerProfileCompany = new ContentValues();
        badgerProfileCompany.put("short_name", short_name);
        badgerProfileCompany.put("name", name);
        badgerProfileCompany.put("id", id);

        database.insert("company", null, badgerProfileCompany);
    }
    /**
     * Inserts one badgerDataFields row per data field, in list order. The boolean filterable
     * becomes "1" or "0", and has_data and binary are stored as their string forms.
     */
    public void saveBadgerFieldsToDB(List<BadgerDataFields> datafields) {
        String max = "";
        String min = "";
        String rawMax = "";
        String rawMin = "";

        for (int i = 0; i < datafields.size(); i++) {
            // Bounds are per field, so a field without them stores none.
            min = max = rawMin = rawMax = "";

            String name = datafields.get(i).getName();
            String type = datafields.get(i).getType();
            String has_data = String.valueOf(datafields.get(i).isHas_data());
            String filterable;
            // For example, filterable true becomes "true" and is stored as "1"; false is stored as
            // "0".
            String checkValue = String.valueOf(datafields.get(i).isFilterable());

            if (checkValue.equals("true")) {
                filterable = "1";
            } else {
                filterable = "0";
            }

            int position = datafields.get(i).getPosition();
            String label = datafields.get(i).getLabel();

            // Bounds are copied only when both min and max are present. Raw values then replace
            // min and max where the field has them. With min "1", max "10", rawmin "0.5" and
            // rawmax "9.5", both min and rawMin are stored as "0.5" and both max and rawMax as
            // "9.5".
            if (datafields.get(i).getMin() != null && datafields.get(i).getMax() != null) {
                min = datafields.get(i).getMin();
                max = datafields.get(i).getMax();
                rawMax = datafields.get(i).getRawmax();
                rawMin = datafields.get(i).getRawmin();
            }

            // If min or max was missing, rawMin is still "" here, so a non-null rawmin sets min to
            // "" as well.
            if (datafields.get(i).getRawmin() != null)
                min = rawMin;

            if (datafields.get(i).getRawmax() != null)
                max = rawMax;


            String binary = String.valueOf(datafields.get(i).getBinary());

            // This column is always written as an empty string here, and modelContent below
            // likewise.
            String isUserCanAddNewTextValue = "";

            ContentValues badgerDataFields = new ContentValues();

            badgerDataFields.put("is_user_can_add_new_text_values", isUserCanAddNewTextValue);
            badgerDataFields.put("name", name);
            badgerDataFields.put("type", type);
            badgerDataFields.put("has_data", has_data);
            badgerDataFields.put("filterable", filterable);
            badgerDataFields.put("position", position);
            badgerDataFields.put("label", label);
            badgerDataFields.put("min", min);
            badgerDataFields.put("max", max);
            badgerDataFields.put("rawMax", rawMax);
            badgerDataFields.put("rawMin", rawMin);
            badgerDataFields.put("binary", binary);
            badgerDataFields.put("modelContent", "");

            database.insert("badgerDataFields", null, badgerDataFields);
        }
    }
    /**
     * Writes one profile row. Nullable strings become "", and booleans become "true" or "false"
     * through String.valueOf.
     */
    private void saveProfileToDB(BadgerUser user) {
        String active_colorize = "";
        String crm_base_url = "";
        String marker_icon = "";
        String email = "";
        String referral_url = "";
        String is_hide_referral_ios_banner = "";
        String map_start = "";
        String crm_web_home_url = "";
        String crm_type = "";
        String crm_add_contact_url_template = "";
        String manager = "";
        String last_name = "";
        String id = "";
        String is_manager = "";
        String trial_days_left = "";
        String is_user_can_add_new_text_values = "";
        String has_data = "";
        String is_user_can_edit_account_name_only = "";
        String is_user_can_delete_checkins = "";
        String first_name = "";
        String map_start_zoom = "";
        // acct_fields is never filled from the user, so it is always stored as "".
        String acct_fields = "";
        String is_user_can_edit = "";
        String default_appt_length = "";
        String completed = "";

        if (user.getActive_colorize() != null)
            active_colorize = user.getActive_colorize();

        if (user.getCrm_base_url() != null)
            crm_base_url = user.getCrm_base_url();


        if (user.getMarker_icon() != null)
            marker_icon = user.getMarker_icon();

        if (user.getEmail() != null)
            email = user.getEmail();

        if (user.getReferral_url() != null)
            referral_url = user.getReferral_url();

        is_hide_referral_ios_banner = String.valueOf(user.isIs_hide_referral_ios_banner());

        if (user.getMap_start() != null)
            map_start = user.getMap_start();

        if (user.getCrm_web_home_url() != null)
            crm_web_home_url = user.getCrm_web_home_url();

        if (user.getCrm_type() != null)
            crm_type = user.getCrm_type();

        if (user.getCrm_add_contact_url_template() != null)
            crm_add_contact_url_template = user.getCrm_add_contact_url_template();

        if (user.getManager() != null)
            manager = user.getManager();

        if (user.getLastName() != null)
            last_name = user.getLastName();

        if (user.getId() != null)
            id = user.getId();

        is_manager = String.valueOf(user.isIs_manager());

        if (user.getTrial_days_left() != null)
            trial_days_left = user.getTrial_days_left();


        is_user_can_add_new_text_values = String.valueOf(user.isIs_user_can_add_new_text_values());


        has_data = String.valueOf(user.isHas_data());


        is_user_can_edit_account_name_only = String.valueOf(user.isIs_user_can_edit_account_name_only());

        is_user_can_delete_checkins = String.valueOf(user.isIs_user_can_delete_checkins());

        if (user.getFirstName() != null)
            first_name = user.getFirstName();

        if (user.getMap_start_zoom() != null)
            map_start_zoom = user.getMap_start_zoom();

        // This value is copied as returned by the getter, with no null-to-empty default like the
        // fields around it.
        is_user_can_edit = user.getIs_user_can_edit();

        if (user.getDefault_appt_length() != null)
            default_appt_length = user.getDefault_appt_length();


        // completed, like the other booleans above, is stored as text, for example "true" rather
        // than 1.
        completed = String.valueOf(user.isCompleted());

        ContentValues badgerUserProfile = new ContentValues();
        badgerUserProfile.put("active_colorize", active_colorize);
        badgerUserProfile.put("crm_base_url", crm_base_url);
        badgerUserProfile.put("marker_icon", marker_icon);
        badgerUserProfile.put("email", email);
        badgerUserProfile.put("referral_url", referral_url);
        badgerUserProfile.put("is_hide_referral_ios_banner", is_hide_referral_ios_banner);
        badgerUserProfile.put("map_start", map_start);
        badgerUserProfile.put("crm_web_home_url", crm_web_home_url);
        badgerUserProfile.put("crm_type", crm_type);
        badgerUserProfile.put("crm_add_contact_url_template", crm_add_contact_url_template);
        badgerUserProfile.put("manager", manager);
        badgerUserProfile.put("last_name", last_name);
        badgerUserProfile.put("id", id);
        badgerUserProfile.put("is_manager", is_manager);
        badgerUserProfile.put("trial_days_left", trial_days_left);
        badgerUserProfile.put("is_user_can_add_new_text_values", is_user_can_add_new_text_values);
        badgerUserProfile.put("has_data", has_data);
        badgerUserProfile.put("is_user_can_edit_account_name_only", is_user_can_edit_account_name_only);
        badgerUserProfile.put("is_user_can_delete_checkins", is_user_can_delete_checkins);
        badgerUserProfile.put("first_name", first_name);
        badgerUserProfile.put("map_start_zoom", map_start_zoom);
        badgerUserProfile.put("acct_fields", acct_fields);
        badgerUserProfile.put("is_user_can_edit", is_user_can_edit);
        badgerUserProfile.put("default_appt_length", default_appt_length);
        badgerUserProfile.put("completed", completed);

        database.insert("profile", null, badgerUserProfile);
    }


}
