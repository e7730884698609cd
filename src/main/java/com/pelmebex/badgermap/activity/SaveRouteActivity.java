/*
 * Loads the stored route once in onCreate into the route field, and cancel and saveRoute both
 * write that field back to storage, so it is the one copy this screen edits. onCreate fills the
 * name box with the decoded name and the date box with the stored date. saveRoute checks the name
 * and the connection, converts the date and name to their server forms and sends one request. The
 * listener changes the route field and storage only after the server answers, then closes the
 * screen.
 */
package com.pelmebex.badgermap.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names and saves the route stored in BadgerPreferences. A route without an id is created with a
 * POST to the routes collection, one with an id is updated with a PATCH. On success the id, the
 * URL-encoded name and the date are written back with isSaved set, and the Routes screens show them
 * when they resume.
 */
public class SaveRouteActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView textSaveRoute;
    EditText edtRouteName, edtRouteDate;
    ProgressBar progressBar;
    BadgerRoute route;
    /**
     * The date field shows MM/dd/yyyy; the server keeps route_date as yyyy-MM-dd.
     */
    private final SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    /**
     * Both formats use Locale.US so the text does not follow the device locale. Conversion goes
     * from display text to Date to server text, so a date entered as MM/dd/yyyy is sent as
     * yyyy-MM-dd.
     */
    private final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_route);
        initUi();
        initListener();

        route = BadgerPreferences.getBadgerRoute(this);
        // Without a stored route a new BadgerRoute is used, so cancel and a later save still have
        // an object to write.
        if (route == null) {
            route = new BadgerRoute();
        }
        try {
            edtRouteName.setText(URLDecoder.decode(route.getName(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.i("@exception", "Exception: " + e);
        }
        // Starts at the current time, so a blank stored date, or one that fails to parse, shows
        // today.
        Date date = new Date();
        try {
            if (!route.getRoute_date().isEmpty()) {
                date = serverFormat.parse(route.getRoute_date());
            }
        } catch (ParseException e) {
            Log.i("@exception", "Exception: " + e);
        }
        edtRouteDate.setText(displayFormat.format(date));
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarSaveRoute);
        textSaveRoute = findViewById(R.id.textSaveRoute);
        edtRouteName = findViewById(R.id.edtRouteName);
        edtRouteDate = findViewById(R.id.edtRouteDate);
        progressBar = findViewById(R.id.progressBar);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(view -> cancel());
        textSaveRoute.setOnClickListener(view -> saveRoute());
        edtRouteDate.setOnClickListener(view -> openDatePicker());
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * CurrentRouteFragment's Save button stores the route as saved before this screen opens, so
     * leaving without saving marks it unsaved again.
     */
    private void cancel() {
        route.isSaved = false;
        // The whole route is written back, not just the flag, so its waypoints and addresses stay
        // as they were stored.
        BadgerPreferences.setBadgerRoute(this, new Gson().toJson(route));
        finish();
    }

    private void openDatePicker() {
        Calendar c = Calendar.getInstance();
        try {
            // If the box can't be parsed, the calendar keeps the current time and the picker opens
            // on today.
            c.setTime(displayFormat.parse(edtRouteDate.getText().toString()));
        } catch (ParseException e) {
            Log.i("@exception", "Exception: " + e);
        }
        // DatePickerDialog and GregorianCalendar both count months from zero, so month passes
        // through unchanged.
        new DatePickerDialog(this, R.style.DialogTheme, (datePicker, year, month, day) ->
                edtRouteDate.setText(displayFormat.format(new GregorianCalendar(year, month, day).getTime())),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void saveRoute() {
        String name = edtRouteName.getText().toString().trim();
        // The check runs after trimming, so a name of only spaces is refused before any network
        // check.
        if (name.isEmpty()) {
            CommonFunctions.showAlertDialog(this, getResources().getString(R.string.Alert), "Please enter a name for the route.");
            return;
        }
        if (Network.isOffline(this)) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        String routeDate = route.getRoute_date();
        try {
            // If the box fails to parse, routeDate keeps the stored server-format date set just
            // above.
            routeDate = serverFormat.format(displayFormat.parse(edtRouteDate.getText().toString()));
        } catch (ParseException e) {
            Log.i("@exception", "Exception: " + e);
        }
        String encodedName;
        try {
            // Route names are stored URL-encoded; every screen decodes them for display.
            encodedName = URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedName = name;
        }

        Map<String, String> params = new HashMap<>();
        params.put("name", encodedName);
        params.put("route_date", routeDate);
        params.put("start_time", route.getStart_time());
        params.put("start_address", route.getStart_address());
        params.put("destination_address", route.getDestination_address());
        // The waypoints go as one JSON string inside the form map rather than as separate fields.
        params.put("waypoints", new Gson().toJson(route.getWaypoints()));

        progressBar.setVisibility(View.VISIBLE);
        // With the button disabled, a second tap can't send a second request while this one runs;
        // the string onError turns it back on.
        textSaveRoute.setEnabled(false);
        // These are final copies the listener can read. They reach the route only after the server
        // accepts the save, so a failed save leaves the stored route as it was.
        final String savedName = encodedName;
        final String savedDate = routeDate;
        VolleyResponseListener listener = new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@error", "Error for saveRoute: " + message);
                progressBar.setVisibility(View.GONE);
                textSaveRoute.setEnabled(true);
                CommonFunctions.showAlertDialog(SaveRouteActivity.this, getResources().getString(R.string.Alert), "The route could not be saved.");
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "saveRoute: " + response);
                // Only the id is taken from the reply. Once stored, it makes the next save go
                // through the PATCH branch below instead of POST.
                BadgerRoute savedRoute = new Gson().fromJson(response.toString(), BadgerRoute.class);
                if (savedRoute != null) {
                    route.id = savedRoute.getId();
                }
                route.name = savedName;
                route.route_date = savedDate;
                route.isSaved = true;
                BadgerPreferences.setBadgerRoute(SaveRouteActivity.this, new Gson().toJson(route));
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SaveRouteActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("@error", "Error for saveRoute: " + error);
            }
        };
        // An empty id means the route has not been created on the server yet, so it is POSTed.
        // Otherwise the id goes into the path of the PATCH.
        if (route.getId().isEmpty()) {
            VolleyUtils.POST_METHOD_JSON(this, "https://api.fieldapp.example/api/2/routes/", params, listener);
        } else {
            VolleyUtils.PATCH_METHOD(this, "https://api.fieldapp.example/api/2/routes/" + route.getId() + "/", params, listener);
        }
    }
}
