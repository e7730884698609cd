/*
 * Shows the route stored in BadgerPreferences as a list of stops with start and end locations,
 * start time, end time and day totals, and lets the user add, reorder, optimize, save, clear, push
 * to calendar, start route mode or email the stats. onResume reads the route from preferences.
 * When its reload flag is set, loadDirections sends a Directions request, feeds the reply into the
 * route and chains to calculateWayPointTimes, whose reply reaches fillCurrentRouteAdapter to
 * render and save. Other screens share the route only through its JSON copy in preferences, so
 * each handler that launches one writes currentRoute first and onResume re-reads it. Behaviour
 * branches on the host activity's class name, MainActivity or RouteModeHelperActivity.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.constraint.ConstraintLayout;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.AddToRouteActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.PushToCalendarActivity;
import com.pelmebex.badgermap.activity.RouteModeActivity;
import com.pelmebex.badgermap.activity.SaveRouteActivity;
import com.pelmebex.badgermap.activity.StartEndLocationActivity;
import com.pelmebex.badgermap.adapter.CurrentRoutesAdapter;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.domain.WayPointsComparer;
import com.pelmebex.badgermap.interfaces.OnStartDragListener;
import com.pelmebex.badgermap.interfaces.SimpleItemTouchHelperCallback;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnStartDragListener so the adapter built in fillCurrentRouteAdapter can ask this
 * fragment to start a drag on a row's view holder.
 */
public class CurrentRouteFragment extends Fragment implements OnStartDragListener {
    /**
     * Request codes used both for StartEndLocationActivity and for Places autocomplete, so
     * onActivityResult must handle both kinds of result data under the same code.
     */
    private static final int START_LOC = 111;
    private static final int END_LOC = 110;
    /**
     * Used for Places.initialize and appended to the Directions URL; the logged URL has it
     * replaced by "<key>".
     */
    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    private TextView btnAddLocation;
    private TextView DrivingMeetingTotal;
    private TextView MeetingTime;
    private TextView TravelTime;
    private RecyclerView recyclerViewCurrentRoute;
    /**
     * emptyRoute and filledRoute are toggled in onResume so that only one of them is visible,
     * depending on whether a route exists in preferences.
     */
    public ConstraintLayout emptyRoute;
    public RelativeLayout filledRoute;
    private Button text_button_add_location;
    private TextView textOptimize;
    private TextView textSave;
    private TextView textClear;
    private TextView textCalendar;
    private ImageView imgGo;
    private TextView text_start_location;
    private TextView text_end_location;
    private TextView text_start_time;
    public ConstraintLayout constraintEndLocation;
    private TextView text_start_location_label;
    private TextView text_end_location_label;
    private TextView distance;
    private CurrentRoutesAdapter adapter;
    public AlertDialog myAlertDialog;
    private ItemTouchHelper mItemTouchHelper;
    private BottomNavigationView bottom_navigation_view_route;
    /**
     * Seeds for the time picker, taken from the start-time text or from the current clock in
     * openTimePicker.
     */
    private int hour;
    private int minutes;
    private TimePickerDialog timePickerDialog;
    /**
     * In-memory copy of the route, replaced from preferences in onResume and on a start-location
     * tap; the Directions and waypoint-time callbacks mutate it and fillCurrentRouteAdapter writes
     * it back.
     */
    public BadgerRoute currentRoute;
    SwipeRefreshLayout swipeToRefreshCurrentRoute;
    TextView emailRouteStats;
    public ProgressBar progressBar;
    /**
     * Address from the latest autocomplete pick; each result handler resets it to empty before
     * reading a new Place.
     */
    private String strPlace = "";
    private String strEndPlace = "";
    Toolbar toolBar;
    AppBarLayout appbar;
    LinearLayout bottom_navigation_view_details;
    RelativeLayout Layout_current_fragment;
    /**
     * Matched in onRequestPermissionsResult to tell the calendar permission request made by
     * requestCalendarPermissions from any other result.
     */
    private static final int REQUEST_CODE_CALENDAR_CURRENT_ROUTE = 1011;
    TextView textEndTime;

    /**
     * Builds the view, fits it to the host activity, wires the listeners and list, and finally
     * flags any stored route with stops for reload so the onResume that follows refetches
     * directions.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_route, container, false);
        initUi(view);

        if (getActivity() != null) {
            // getLocalClassName is relative to the app package, so the comparison uses
            // "activity.MainActivity"; a host matching neither name gets none of these visibility
            // changes.
            if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                bottom_navigation_view_details.setVisibility(View.VISIBLE);
                text_button_add_location.setVisibility(View.VISIBLE);
                appbar.setVisibility(View.GONE);
            } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                bottom_navigation_view_details.setVisibility(View.GONE);
                text_button_add_location.setVisibility(View.GONE);
                appbar.setVisibility(View.VISIBLE);
                if (getContext() != null && BadgerPreferences.getBadgerRoute(getContext()) != null) {
                    String text = BadgerPreferences.getBadgerRoute(getContext()).getName();
                    try {
                        // Route names are kept URL-encoded, so the title is decoded first; for
                        // example "Monday+Visits" becomes "Monday Visits".
                        toolBar.setTitle(URLDecoder.decode(text, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.i("@exception", "Exception: " + e);
                    }
                }
                toolBar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
                // The close icon finishes the hosting activity and hides the keyboard, using the
                // view that was tapped.
                toolBar.setNavigationOnClickListener(v -> {
                    getActivity().finish();
                    CommonFunctions.hideSoftKeyPad(getContext(), v);
                });
            }
        }

        initListener();
        initRecyclerView();
        initBottomViewListener();
        if (getContext() != null) {
            BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
            // onResume reads the route from preferences, not from this local object, so the reload
            // flag must be written back for it to take effect; a route with no stops is left
            // untouched.
            if (badgerRoute != null && badgerRoute.waypoints.size() > 0) {
                badgerRoute.reload = true;
                BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute));
            }
        }
        return view;
    }

    /**
     * Wires the action bar: Go, Optimize, Save, Clear and Calendar, all of which act on
     * currentRoute, so they depend on onResume having loaded it.
     */
    private void initBottomViewListener() {

        // The route is saved first so the copy in preferences matches what this screen shows when
        // RouteModeActivity opens.
        imgGo.setOnClickListener(view -> {
            if (getContext() != null) {
                BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
            }
            startActivity(new Intent(getContext(), RouteModeActivity.class));
        });

        textOptimize.setOnClickListener(view -> {
            // Optimizing needs at least three stops; with fewer the tap returns without any
            // feedback.
            if (currentRoute.waypoints == null || currentRoute.waypoints.size() <= 0 ||
                    currentRoute.getWaypoints().size() < 3) {
                return;
            }

            // Under MainActivity the progress bar belongs to that activity's routeFragment rather
            // than to this fragment's own progressBar.
            if (getActivity() != null && getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                if (((MainActivity) getActivity()).routeFragment != null) {
                    ((MainActivity) getActivity()).routeFragment.progressBar.setVisibility(View.VISIBLE);
                }
            }

            // isOptimized keeps the button disabled after the next render, isSaved false makes
            // Clear ask before discarding, and loadDirections(true) requests the optimized order.
            currentRoute.isOptimized = true;
            currentRoute.isSaved = false;
            currentRoute.reload = true;
            loadDirections(true);
        });

        // The button is disabled and the route marked saved before SaveRouteActivity returns; the
        // next fillCurrentRouteAdapter call with stops enables Save again.
        textSave.setOnClickListener(view -> {
            currentRoute.isSaved = true;
            textSave.setEnabled(false);
            textSave.setAlpha(0.5f);
            openSaveRouteActivity();
        });

        // A saved route is cleared at once: preferences are set to null, the adapter is removed
        // and every stat and location label is blanked. An unsaved route asks first.
        textClear.setOnClickListener(view -> {

            if (currentRoute.isSaved) {
                BadgerPreferences.setBadgerRoute(view.getContext(), null);
                recyclerViewCurrentRoute.invalidate();
                recyclerViewCurrentRoute.setAdapter(null);
                MeetingTime.setText("");
                DrivingMeetingTotal.setText("");
                TravelTime.setText("");
                distance.setText("");
                text_start_location.setText("");
                text_end_location.setText("");
                text_start_time.setText("");
                // setMenuIconVisibility on routeFragment updates the activity's toolbar menu after
                // the route is gone.
                if (getActivity() != null && ((MainActivity) getActivity()).routeFragment != null) {
                    ((MainActivity) this.getActivity()).routeFragment.setMenuIconVisibility();
                }
            } else {

                AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
                ad.setTitle("You haven't saved");
                ad.setMessage("You haven't saved your current route,\n do you want to save first?");
                // YES only starts saving and keeps the route in AppData; nothing is cleared on
                // this path.
                ad.setPositiveButton("YES", (dialog, which) -> {
                    openSaveRouteActivity();
                    AppData.getInstance();
                    AppData.setBadgerRoute(currentRoute);
                    dialog.dismiss();
                });
                // NO clears the AppData new-route flag and then performs the same wipe as the
                // saved branch; the two lists of cleared views should be kept in step.
                ad.setNegativeButton("NO", (dialog, i) -> {
                    AppData.getInstance();
                    AppData.setNewRouteIdAdded(false);
                    BadgerPreferences.setBadgerRoute(view.getContext(), null);
                    recyclerViewCurrentRoute.invalidate();
                    recyclerViewCurrentRoute.setAdapter(null);
                    MeetingTime.setText("");
                    DrivingMeetingTotal.setText("");
                    TravelTime.setText("");
                    distance.setText("");
                    text_start_location.setText("");
                    text_end_location.setText("");
                    text_start_time.setText("");
                    dialog.dismiss();

                    if (((MainActivity) view.getContext()).routeFragment != null) {
                        ((MainActivity) view.getContext()).routeFragment.setMenuIconVisibility();
                    }
                });
                ad.show();
            }
        });

        // Pushing to a calendar needs both calendar permissions, at least one active calendar id
        // and a default calendar; without a calendar choice the user is sent to choose one, and
        // without permission the request result arrives in onRequestPermissionsResult.
        textCalendar.setOnClickListener(view -> {
            if (getContext() != null) {
                if (checkCalendarPermissions(getContext())) {
                    if (BadgerPreferences.getActiveCalendarIds(getContext()) != null && BadgerPreferences.getActiveCalendarIds(getContext()).size() > 0 &&
                            BadgerPreferences.getDefaultCalendar(getContext()) != null) {
                        BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
                        startActivity(new Intent(getContext(), PushToCalendarActivity.class));
                    } else {
                        alertDialogForChooseCalendar();
                    }
                } else {
                    requestCalendarPermissions();
                }
            }
        });

    }


    /**
     * The OK button switches MainActivity's view pager to tab index 3; Cancel only dismisses.
     */
    private void alertDialogForChooseCalendar() {
        if (getContext() != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setMessage("Please choose the calendar you would like to allow");
            alertDialog.setPositiveButton("OK", (dialogInterface, i) -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).selectViewpagerTab(3);
                }
                dialogInterface.dismiss();
            });
            alertDialog.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
            alertDialog.show();
        }
    }

    /**
     * Builds the excluded-calendar list: every device calendar whose id is not among the active
     * ids, or every calendar when there are no active ids. For example, active ["2"] with
     * calendars 1, 2 and 3 gives ["1", "3"]. The list is appended to calendarFragment's
     * mExcludedCalendarIds, without checking for ids already there, and persisted. The week start
     * is read last.
     */
    public void setUpPreferences() {
        // sp is taken before the context check because the week-start line at the end reads it
        // whether or not a context exists.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (getContext() != null) {
            List<String> selectedCalendarIds = BadgerPreferences.getActiveCalendarIds(getContext());
            List<String> excludedCalendarIds = new ArrayList<>();
            if (checkCalendarPermissions(getContext())) {
                List<Calendar> calendars = CommonFunctions.getAllCalendars(getContext(), false, false);
                if (calendars != null) {
                    for (int i = 0; i < calendars.size(); i++) {
                        if (selectedCalendarIds != null && selectedCalendarIds.size() > 0 && !selectedCalendarIds.contains(String.valueOf(calendars.get(i).calendarID))) {
                            excludedCalendarIds.add(String.valueOf(calendars.get(i).calendarID));
                        } else if (selectedCalendarIds == null || selectedCalendarIds.size() == 0) {
                            excludedCalendarIds.add(String.valueOf(calendars.get(i).calendarID));
                        }
                    }
                }
            }
            if (excludedCalendarIds.size() > 0 && getActivity() != null && ((MainActivity) getActivity()).calendarFragment != null &&
                    ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds != null) {
                ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds.addAll(excludedCalendarIds);
                BadgerPreferences.setExcludedCalendarIds(getContext(), ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds);
            }
        }
        // Falls back to Sunday when no "weekStart" value has been stored.
        CalendarUtils.sWeekStart = sp.getInt("weekStart", java.util.Calendar.SUNDAY);
    }


    /**
     * Continues the Calendar button's flow once permission arrives: it acts only when the first
     * result, read access, is granted, then re-checks both permissions and asks again if write
     * access is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CALENDAR_CURRENT_ROUTE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (getContext() != null) {
                if (checkCalendarPermissions(getContext())) {
                    // Runs before the active-id check so the excluded calendar list reflects the
                    // calendars that have just become readable.
                    setUpPreferences();
                    if (BadgerPreferences.getActiveCalendarIds(getContext()) != null && BadgerPreferences.getActiveCalendarIds(getContext()).size() > 0) {
                        BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
                        startActivity(new Intent(getContext(), PushToCalendarActivity.class));
                    } else {
                        alertDialogForChooseCalendar();
                    }
                } else {
                    requestCalendarPermissions();
                }
            }
        }
    }

    /**
     * Persists the route and opens SaveRouteActivity; it is used by both the Save button and the
     * YES choice of the Clear dialog.
     */
    public void openSaveRouteActivity() {
        if (getContext() != null) {
            BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
        }
        startActivity(new Intent(getContext(), SaveRouteActivity.class));
    }

    /**
     * Only the layout manager is set here; the adapter is attached in fillCurrentRouteAdapter once
     * the route has stops.
     */
    private void initRecyclerView() {
        recyclerViewCurrentRoute.invalidate();
        recyclerViewCurrentRoute.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewCurrentRoute.setLayoutManager(linearLayoutManager);
        recyclerViewCurrentRoute.setNestedScrollingEnabled(false);
    }

    /**
     * Initializes Places lazily on first use, then opens full-screen autocomplete asking for id,
     * name, coordinates and address; the Place comes back to onActivityResult under requestCode,
     * where only the address is used.
     */
    private void openActivityIntentAutoComplete(int requestCode) {
        if (!Places.isInitialized() && getContext() != null) {
            Places.initialize(getContext(), GOOGLE_API_KEY);
        }

        List<Place.Field> fieldList = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

        if (getContext() != null) {
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fieldList).build(getContext());
            startActivityForResult(intent, requestCode);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void initListener() {


        // This button saves the route before AddToRouteActivity opens; btnAddLocation, in the
        // empty-route layout, opens it without saving.
        text_button_add_location.setOnClickListener(view -> {
            if (getContext() != null) {
                BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
            }
            startActivity(new Intent(getContext(), AddToRouteActivity.class));

        });
        btnAddLocation.setOnClickListener(view -> startActivity(new Intent(getContext(), AddToRouteActivity.class)));
        // Refresh, start time, start/end location and email handlers are wired only under
        // MainActivity; any other host gets pull-to-refresh turned off and those views stay
        // without click handlers.
        if (getActivity() != null) {
            if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                swipeToRefreshCurrentRoute.setColorSchemeResources(R.color.colorAccent);

                // Pull-to-refresh refetches directions without optimizing; the spinner stops in
                // fillCurrentRouteAdapter or in the string error callback, or at once when the
                // route has no stops.
                swipeToRefreshCurrentRoute.setOnRefreshListener(() -> {
                    if (currentRoute != null) {
                        swipeToRefreshCurrentRoute.setRefreshing(true);
                        loadDirections(false);
                        if (currentRoute.waypoints == null || currentRoute.waypoints.size() <= 0) {
                            swipeToRefreshCurrentRoute.setRefreshing(false);
                        }
                    } else {
                        swipeToRefreshCurrentRoute.setRefreshing(false);
                    }
                });

                text_start_time.setOnClickListener(v -> openTimePicker(text_start_time));

                // Re-reads the route from preferences before choosing a picker. With no addresses
                // on the route, the placeholder start text showing, and the end text blank or "Set
                // End Location", the combined StartEndLocationActivity opens; otherwise
                // autocomplete edits just the start.
                text_start_location.setOnClickListener(v -> {
                    if (getContext() != null) {
                        currentRoute = BadgerPreferences.getBadgerRoute(getContext());
                        if (currentRoute != null) {
                            BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
                            if (currentRoute.getStart_address().isEmpty() && currentRoute.getDestination_address().isEmpty() &&
                                    text_start_location.getText().toString().equalsIgnoreCase("+ Add Start/End Location") &&
                                    (text_end_location.getText().toString().equalsIgnoreCase("") || text_end_location.getText().toString().equalsIgnoreCase("Set End Location"))) {

                                Intent intent = new Intent(getContext(), StartEndLocationActivity.class);
                                // The routeFrag extra is passed with the request; both routes
                                // return to onActivityResult under START_LOC.
                                intent.putExtra("routeFrag", "ABCD");
                                startActivityForResult(intent, START_LOC);
                            } else {
                                openActivityIntentAutoComplete(START_LOC);
                            }
                        }

                    }
                });

                text_end_location.setOnClickListener(view -> {
                    if (currentRoute != null && getContext() != null) {
                        // Unlike the start handler, this check uses the stored default start and
                        // end locations rather than the label texts, and reuses currentRoute
                        // without re-reading preferences.
                        if (currentRoute.getStart_address().isEmpty() && currentRoute.getDestination_address().isEmpty()
                                && BadgerPreferences.getStartLocation(getContext()).isEmpty() && BadgerPreferences.getEndLocation(getContext()).isEmpty()) {

                            Intent intent = new Intent(getContext(), StartEndLocationActivity.class);
                            intent.putExtra("routeFrag", "ABCD");
                            startActivityForResult(intent, END_LOC);
                        } else {
                            openActivityIntentAutoComplete(END_LOC);
                        }
                    }
                });

                // Emails the stats. The subject carries the decoded route name, when there is one,
                // and today's date as dd/MM/yyyy. The totals are copied from the stat TextViews,
                // so they match the last populateStatsView. Each stop then adds its decoded name,
                // meeting length, travel time and travel distance from the previous stop.
                emailRouteStats.setOnClickListener(view -> {
                    if (currentRoute != null && currentRoute.waypoints.size() != 0) {
                        String emailSubject = "Route Stats";

                        // name is read without a null check, so the route is expected to carry an
                        // empty string rather than null.
                        if (!currentRoute.name.isEmpty()) {
                            try {
                                Date date = new Date();
                                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                                emailSubject = "Route Stats for " + URLDecoder.decode(currentRoute.name, "utf-8") + " on " + formatter.format(date);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Log.i("@exception", "Exception: " + e);
                            }
                        } else {
                            Date date = new Date();
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                            emailSubject = "Route Stats on " + formatter.format(date);
                        }

                        StringBuilder body = new StringBuilder(emailSubject + "\n");
                        if (getContext() != null) {
                            body.append("Name: " + BadgerPreferences.getUserName(getContext()) + "\n");
                        }
                        body.append("--------------------------------------------" + "\n");
                        body.append("Day Total: " + DrivingMeetingTotal.getText() + "\n");
                        body.append("Meeting Time: " + MeetingTime.getText() + "\n");
                        body.append("Travel Time: " + TravelTime.getText() + "\n");
                        body.append("Distance: " + distance.getText() + "\n");
                        body.append("--------------------------------------------" + "\n");
                        for (int i = 0; i < currentRoute.waypoints.size(); i++) {
                            String name = currentRoute.waypoints.get(i).getName();
                            try {
                                // If decoding fails the stop's name is omitted from the body, but
                                // its meeting and travel lines are still appended.
                                String newName = URLDecoder.decode(name, "utf-8");
                                body.append(newName + ": ");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Log.i("@exception", "Exception: " + e);
                            }
                            long meetingTimeMins = 0;
                            if (currentRoute.waypoints.get(i).getLayover_minutes() != null && !currentRoute.waypoints.get(i).getLayover_minutes().isEmpty()) {
                                // Layover minutes are stored as text and may be decimal; "30.5"
                                // becomes 30, giving "30 minutes meeting". A null or empty layover
                                // adds no meeting line.
                                meetingTimeMins = Double.valueOf(currentRoute.waypoints.get(i).getLayover_minutes()).intValue();
                                body.append(getFormattedTime(meetingTimeMins) + " meeting\n");
                            }

                            long travelTimeMins = 0;
                            if (!currentRoute.waypoints.get(i).durationFromPreviousValue.isEmpty())
                                travelTimeMins = Double.valueOf(currentRoute.waypoints.get(i).durationFromPreviousValue).intValue() / 60;
                            body.append("- Travel Time: " + getFormattedTime(travelTimeMins) + "\n");

                            int distanceInMile = 0;
                            if (!currentRoute.waypoints.get(i).distanceFromPreviousValue.isEmpty())
                                distanceInMile = Double.valueOf(currentRoute.waypoints.get(i).distanceFromPreviousValue).intValue();

                            body.append("- Travel Distance: " + CommonFunctions.getDistanceWithUnit(distanceInMile, getContext()) + "\n");
                        }
                        // message/rfc822 narrows the chooser to email apps; the recipient array
                        // holds one empty address so the user fills it in.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
                        try {
                            startActivity(Intent.createChooser(emailIntent, emailSubject));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "No Appointments have been added to route.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Outside MainActivity pull-to-refresh is turned off so the list cannot trigger a
                // reload.
                swipeToRefreshCurrentRoute.setRefreshing(false);
                swipeToRefreshCurrentRoute.setEnabled(false);
            }
        }
    }

    /**
     * Sums per-stop meeting minutes, travel seconds converted to whole minutes leg by leg, and
     * distances, then adds the final leg's distance and duration. Example: layovers 30 and 45,
     * legs of 600 and 1250 seconds and a final leg of 900 give travel 10 + 20 + 15 = 45 and
     * meeting 75, so the day total is 120, shown as "2 hours". Truncating each leg before summing
     * can drop up to 59 seconds per leg.
     */
    public void populateStatsView() {
        long totalMeetingTimeMins = 0;
        long totalTravelTimeMins = 0;
        int totalTravelDistanceInMiles = 0;
        for (int i = 0; i < currentRoute.getWaypoints().size(); i++) {
            WayPoint wayPoint = currentRoute.getWaypoints().get(i);
            if (wayPoint.getLayover_minutes() != null && !wayPoint.getLayover_minutes().isEmpty())
                totalMeetingTimeMins += Double.valueOf(wayPoint.getLayover_minutes()).intValue();
            if (!wayPoint.durationFromPreviousValue.isEmpty())
                totalTravelTimeMins += Double.valueOf(wayPoint.durationFromPreviousValue).intValue() / 60;
            if (!wayPoint.distanceFromPreviousValue.isEmpty())
                totalTravelDistanceInMiles += Double.valueOf(wayPoint.distanceFromPreviousValue).intValue();
        }
        // endDistanceValue and endDurationValue are tested only for emptiness, so they must not be
        // null here.
        if (!currentRoute.endDistanceValue.isEmpty()) {
            totalTravelDistanceInMiles += Double.valueOf(currentRoute.endDistanceValue).intValue();
        }
        // Add the duration of the final leg.
        if (!currentRoute.endDurationValue.isEmpty()) {
            totalTravelTimeMins += Double.valueOf(currentRoute.endDurationValue).intValue() / 60;
        }

        long totalDayMins = totalMeetingTimeMins + totalTravelTimeMins;
        DrivingMeetingTotal.setText(getFormattedTime(totalDayMins));
        MeetingTime.setText(getFormattedTime(totalMeetingTimeMins));
        TravelTime.setText(getFormattedTime(totalTravelTimeMins));

        if (getContext() != null) {
            distance.setText(CommonFunctions.getDistanceWithUnit(totalTravelDistanceInMiles, getContext()));
        }
    }


    /**
     * Opens a 12-hour time picker for the route start time. Non-empty text is split on the space
     * and then the colon, so "03:40 PM" seeds hour 3 and minute 40; empty text seeds
     * Calendar.HOUR, which runs 0 to 11, and the current minute.
     */
    private void openTimePicker(TextView textView) {
        String dateTime = textView.getText().toString();

        if (dateTime.isEmpty()) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            hour = cal.get(java.util.Calendar.HOUR);
            minutes = cal.get(java.util.Calendar.MINUTE);
        } else {
            String[] str = dateTime.split(" ");
            hour = Integer.parseInt(str[0].split(":")[0]);
            minutes = Integer.parseInt(str[0].split(":")[1]);
        }

        // On selection today's date is kept with the chosen hour and minute; the millis go on the
        // route and "hh:mm aa" text is shown, so 15:05 displays as "03:05 PM".
        timePickerDialog = new TimePickerDialog(getContext(), R.style.DialogTheme, (timePicker, selectedHour, selectedMinute) -> {

            java.util.Calendar calTime = java.util.Calendar.getInstance();
            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm aa", Locale.US);
            String dateTimeNew = "";

            if (calTime != null) {
                calTime.set(java.util.Calendar.HOUR_OF_DAY, selectedHour);
                calTime.set(java.util.Calendar.MINUTE, selectedMinute);
                // currentRoute is dereferenced here before the null checks below, so it must
                // already be loaded when the picker is confirmed.
                currentRoute.start_time_in_millis = calTime.getTimeInMillis();
                dateTimeNew = sdf1.format(calTime.getTime());
            }

            textView.setText(dateTimeNew);

            // With three or more stops, isOptimized is cleared, so updateOptimizeButton can enable
            // Optimize again on the next render; with fewer it is set true, which keeps the button
            // disabled.
            if (currentRoute != null && currentRoute.getWaypoints() != null && currentRoute.getWaypoints().size() >= 3) {
                currentRoute.isOptimized = false;
            } else {
                if (currentRoute != null) {
                    currentRoute.isOptimized = true;
                }
            }

            if (currentRoute != null) {
                currentRoute.isSaved = false;
            }


            // Start time is stored in 24-hour form
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.US);

            // Round-trips the displayed text to 24-hour form, so "03:05 PM" is stored as
            // "15:05:00"; a parse failure only prints the stack trace and leaves the old start
            // time on the route.
            try {
                Date date = sdf1.parse(dateTimeNew);
                String outputText = sdf2.format(date);

                currentRoute.setStart_time(outputText);

            } catch (ParseException x) {
                x.printStackTrace();
            }


            if (getActivity() != null && getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                if (((MainActivity) getActivity()).routeFragment != null) {
                    ((MainActivity) getActivity()).routeFragment.progressBar.setVisibility(View.VISIBLE);
                }
            }
            // Refetches directions without optimizing so waypoint times follow the new start; the
            // progress bar is hidden when the reply is rendered or the string error callback runs.
            loadDirections(false);

        }, hour, minutes, false);
        timePickerDialog.show();
    }

    /**
     * Binds every view field used elsewhere, so it must run before initListener, initRecyclerView
     * and initBottomViewListener, which reference them.
     */
    private void initUi(View view) {
        constraintEndLocation = view.findViewById(R.id.constraintEndLocation);
        textEndTime = view.findViewById(R.id.textEndTime);
        emailRouteStats = view.findViewById(R.id.text_email_route_stats);
        progressBar = view.findViewById(R.id.progressBar);
        toolBar = view.findViewById(R.id.toolBar);
        appbar = view.findViewById(R.id.appbar);
        text_button_add_location = view.findViewById(R.id.text_button_add_location);
        textCalendar = view.findViewById(R.id.textCalendar);
        textClear = view.findViewById(R.id.textClear);
        textSave = view.findViewById(R.id.textSave);
        textOptimize = view.findViewById(R.id.textOptimize);
        imgGo = view.findViewById(R.id.imgGo);
        recyclerViewCurrentRoute = view.findViewById(R.id.recyclerViewCurrentRoute);
        text_start_location = view.findViewById(R.id.text_start_location);
        text_start_time = view.findViewById(R.id.text_start_time);
        text_end_location = view.findViewById(R.id.text_end_location);
        text_start_location_label = view.findViewById(R.id.text_start_location_label);
        text_end_location_label = view.findViewById(R.id.text_end_location_label);
        filledRoute = view.findViewById(R.id.relativeClearRoute);
        emptyRoute = view.findViewById(R.id.constraintClearRoute);
        btnAddLocation = view.findViewById(R.id.btnAddLocation);
        DrivingMeetingTotal = view.findViewById(R.id.text_driving_meeting_total);
        MeetingTime = view.findViewById(R.id.text_meeting_time);
        TravelTime = view.findViewById(R.id.text_travel_time);
        distance = view.findViewById(R.id.text_distance);
        swipeToRefreshCurrentRoute = view.findViewById(R.id.swipeToRefreshCurrentRoute);
        bottom_navigation_view_details = view.findViewById(R.id.bottom_navigation_view_details);
        Layout_current_fragment = view.findViewById(R.id.Layout_current_fragment);
    }

    /**
     * Sets up the route bottom navigation: shift mode off, each icon resized to 52 by 32 dp
     * converted to pixels (104 by 128… on a density of 2.0 that is 104 by 64 px), and item taps
     * that only show a toast with the item's name.
     */
    private void initBottomNavigationView(View view) {
        bottom_navigation_view_route = view.findViewById(R.id.bottom_navigation_view_route);
        removeShiftMode(bottom_navigation_view_route);
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottom_navigation_view_route.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View icon = menuView.getChildAt(i).findViewById(R.id.icon);
            final ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, displayMetrics);
            icon.setLayoutParams(layoutParams);
        }

        bottom_navigation_view_route.setOnNavigationItemSelectedListener(
                item -> {
                    switch (item.getItemId()) {
                        case R.id.action_calendar:
                            Toast.makeText(getContext(), "calendar", Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.action_clear:
                            Toast.makeText(getContext(), "clear", Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.action_go:
                            Toast.makeText(getContext(), "GO", Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.action_optimize:
                            Toast.makeText(getContext(), "optimize", Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.action_save:
                            Toast.makeText(getContext(), "save", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    return true;
                });
    }

    /**
     * Turns off the shifting animation by setting the menu view's private mShiftingMode field
     * through reflection, then turns it off on each item and re-applies its checked state. If the
     * field is absent or cannot be written, the failure is logged and the bar keeps its default
     * behaviour.
     */
    @SuppressLint("RestrictedApi")
    public static void removeShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BottomNav", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BottomNav", "Unable to change value of shift mode", e);
        }
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the bitwise OR of both results is 0
     * only when read and write access are both granted.
     */
    @VisibleForTesting
    protected boolean checkCalendarPermissions(Context context) {
        int checkResultRead = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
        int checkResultWrite = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);

        return (checkResultRead | checkResultWrite) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the fragment's requestPermissions so the answer is delivered to this fragment's
     * onRequestPermissionsResult under REQUEST_CODE_CALENDAR_CURRENT_ROUTE.
     */
    @VisibleForTesting
    protected void requestCalendarPermissions() {
        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQUEST_CODE_CALENDAR_CURRENT_ROUTE);
    }

    /**
     * Re-reads the route on every resume, so changes saved by other screens appear here. A stored
     * route shows the filled layout and has its stops sorted; the directions request is sent only
     * when the route is flagged for reload and has 1 to 23 stops. Without that flag the list is
     * not rebuilt here. With no route, the empty layout shows and routeFragment's NEW menu item is
     * hidden.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        // Runs the log-file size check before the usual resume work.
        new Logcat().checkLogFileSize(getContext());
        super.onResume();
        if (getContext() != null) {
            currentRoute = BadgerPreferences.getBadgerRoute(getContext());
            if (currentRoute != null) {
                filledRoute.invalidate();
                swipeToRefreshCurrentRoute.invalidate();
                filledRoute.setVisibility(View.VISIBLE);
                swipeToRefreshCurrentRoute.setVisibility(View.VISIBLE);
                emptyRoute.setVisibility(View.GONE);
                // Sorting first means the query built by loadDirections follows the
                // WayPointsComparer order.
                Collections.sort(currentRoute.getWaypoints(), new WayPointsComparer());
                // Reload directions when the route is flagged for reload
                if (currentRoute.getWaypoints().size() < 24 && currentRoute.waypoints != null && currentRoute.waypoints.size() > 0 && currentRoute.reload) {
                    // The flag is cleared only on the in-memory copy; fillCurrentRouteAdapter
                    // persists it, so the next resume does not refetch again.
                    currentRoute.reload = false;
                    if (getActivity() != null) {
                        if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                            if (((MainActivity) getActivity()).routeFragment != null) {
                                recyclerViewCurrentRoute.setVisibility(View.GONE);
                                ((MainActivity) getActivity()).routeFragment.progressBar.setVisibility(View.VISIBLE);
                            }
                        } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                            recyclerViewCurrentRoute.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                    // shouldOptimize stored on the route decides whether this reload asks for an
                    // optimized order.
                    loadDirections(currentRoute.shouldOptimize);
                }
            } else {
                emptyRoute.setVisibility(View.VISIBLE);
                filledRoute.setVisibility(View.GONE);
                swipeToRefreshCurrentRoute.setVisibility(View.GONE);
                if (getActivity() != null && ((MainActivity) getActivity()).routeFragment != null) {
                    ((MainActivity) getActivity()).routeFragment.imgMenuNew.setText(" ");
                    ((MainActivity) getActivity()).routeFragment.imgMenuNew.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    ((MainActivity) getActivity()).routeFragment.imgMenuNew.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handles start and end picks from both StartEndLocationActivity and autocomplete. Each pick
     * updates the matching label and route address, resets the optimize and save flags, sets
     * reload and saves, so the onResume that follows refetches directions. An error result only
     * logs the status message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_LOC && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                strPlace = "";
                try {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    Log.i("@autocomplete START_LOC", "getName: " + place.getName());
                    Log.i("@autocomplete START_LOC", "getId: " + place.getId());
                    Log.i("@autocomplete START_LOC", "getAddress: " + place.getAddress());
                    Log.i("@autocomplete START_LOC", "getLatLng: " + place.getLatLng());
                    // A result that carries no Place makes this read fail; the exception is logged
                    // and strPlace stays empty, so the extras below decide the text.
                    strPlace = place.getAddress();
                } catch (Exception e) {
                    Log.e("@autocomplete exception", "Start Place Exception: " + e.getMessage());
                }
                // Text precedence is the "startLocation" extra, then the autocomplete address,
                // then the "address" extra. strPlace is cleared above, so an address from an
                // earlier autocomplete pick is not used for a result that carries none.
                String startLocation = data.getStringExtra("startLocation");
                text_start_location.setText(startLocation);

                if (startLocation == null) {
                    if (strPlace.isEmpty()) {
                        String addressName = data.getStringExtra("address");
                        text_start_location.setText(addressName);
                    } else {
                        text_start_location.setText(strPlace);
                    }
                }
                currentRoute.setStart_address(text_start_location.getText().toString());
                // The combined picker may also return an end location, which sets the destination
                // and reveals the end label, text and end time.
                String endLoc = data.getStringExtra("endLoc");

                if (endLoc != null && !endLoc.isEmpty()) {
                    text_end_location.setVisibility(View.VISIBLE);
                    text_end_location.setText(endLoc);
                    currentRoute.setDestination_address(endLoc);
                    text_end_location_label.setVisibility(View.VISIBLE);
                    textEndTime.setVisibility(View.VISIBLE);
                }

                // Same rule as in the time picker: three or more stops re-enable optimizing, fewer
                // keep it disabled, and either way the route counts as unsaved.
                if (currentRoute != null && currentRoute.getWaypoints() != null && currentRoute.getWaypoints().size() >= 3) {
                    currentRoute.isOptimized = false;
                    currentRoute.isSaved = false;
                } else {
                    if (currentRoute != null) {
                        currentRoute.isOptimized = true;
                        currentRoute.isSaved = false;
                    }
                }
                currentRoute.reload = true;
                text_start_location_label.setVisibility(View.VISIBLE);

                if (getContext() != null) {
                    BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i("autocomplete", status.getStatusMessage());
            }

        }
        if (requestCode == END_LOC && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                strEndPlace = "";
                try {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    Log.i("@autocomplete END_LOC", "getName: " + place.getName());
                    Log.i("@autocomplete END_LOC", "getId: " + place.getId());
                    Log.i("@autocomplete END_LOC", "getAddress: " + place.getAddress());
                    Log.i("@autocomplete END_LOC", "getLatLng: " + place.getLatLng());
                    strEndPlace = place.getAddress();
                } catch (Exception e) {
                    Log.e("@autocomplete exception", "Exception EndPlace: " + e.getMessage());
                }
                // The end picker's extra is "endLocation", unlike the "endLoc" extra read in the
                // start branch.
                String endLocation = data.getStringExtra("endLocation");
                text_end_location.setText(endLocation);

                if (endLocation == null) {
                    if (strEndPlace.isEmpty()) {
                        String addressName = data.getStringExtra("address");
                        text_end_location.setText(addressName);
                    } else {
                        text_end_location.setText(strEndPlace);
                    }
                }
                currentRoute.setDestination_address(text_end_location.getText().toString());

                if (currentRoute != null && currentRoute.getWaypoints() != null && currentRoute.getWaypoints().size() >= 3) {
                    currentRoute.isOptimized = false;
                    currentRoute.isSaved = false;
                } else {
                    currentRoute.isOptimized = true;
                    currentRoute.isSaved = false;
                }
                currentRoute.reload = true;
                text_start_location_label.setVisibility(View.VISIBLE);

                if (getContext() != null) {
                    BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
                }


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i("autocomplete", status.getStatusMessage());
            }

        }
    }

    /**
     * Renders the whole route after a reply has been processed: start time, start and end
     * locations, the list with drag support, button states, tab badge, end time and stats. It then
     * persists the route and shows routeFragment's NEW item. It dereferences currentRoute
     * throughout, so it needs a loaded route.
     */
    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    public void fillCurrentRouteAdapter() {
        Log.i("@inside", "inside fillCurrentRouteAdapter ");
        // Marker image file names from the planner_marker assets folder are handed to the adapter;
        // an unreadable folder leaves the list empty.
        String[] assetImages = {};

        try {
            if (getActivity() != null) {
                assetImages = getActivity().getAssets().list("planner_marker");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("@exception", "exception" + e);
        }

        text_start_time.setText(CommonFunctions.getTimeStringFromDate(currentRoute.getStart_time(), true));

        if (getContext() != null) {
            // Three cases: no address on the route or in preferences shows the "+ Add Start/End
            // Location" prompt and clears the coordinates. No address on the route but defaults in
            // preferences copies those defaults into the route. At least one address on the route
            // fills any missing side from preferences for display only, without writing it to the
            // route.
            if (!currentRoute.getStart_address().isEmpty() || !currentRoute.getDestination_address().isEmpty()
                    || !BadgerPreferences.getStartLocation(getContext()).isEmpty() || !BadgerPreferences.getEndLocation(getContext()).isEmpty()) {

                text_end_location_label.setVisibility(View.VISIBLE);
                text_start_location_label.setVisibility(View.VISIBLE);
                updateOptimizeButton();

                if (currentRoute.getStart_address().isEmpty() && currentRoute.getDestination_address().isEmpty()) {
                    String start_address, end_address;
                    if (BadgerPreferences.getStartLocation(getContext()).isEmpty() && BadgerPreferences.getEndLocation(getContext()).isEmpty()) {
                        text_start_location.setText("+ Add Start/End Location");
                        text_end_location_label.setVisibility(View.GONE);
                        text_start_location_label.setVisibility(View.GONE);
                        text_end_location.setVisibility(View.INVISIBLE);
                        AppData.getInstance();
                        AppData.setEndLocationSet(false);
                    } else {
                        updateOptimizeButton();
                        if (currentRoute.getStart_address().isEmpty()) {
                            if (BadgerPreferences.getStartLocation(getContext()) != null) {
                                start_address = BadgerPreferences.getStartLocation(getContext());
                            } else {
                                start_address = "";
                            }
                        } else {
                            start_address = currentRoute.getStart_address();
                        }

                        if (currentRoute.getDestination_address().isEmpty()) {
                            if (BadgerPreferences.getEndLocation(getContext()) != null) {
                                end_address = BadgerPreferences.getEndLocation(getContext());
                            } else {
                                end_address = "";
                            }
                        } else {
                            end_address = currentRoute.getDestination_address();
                        }

                        text_start_location.setText(start_address);
                        text_end_location.setText(end_address);
                        currentRoute.setStart_address(start_address);
                        currentRoute.setDestination_address(end_address);

                        // An empty address is shown as a prompt; the AppData end-location flag
                        // records whether a real end address is displayed.
                        if (((String) text_start_location.getText()).equalsIgnoreCase("")) {
                            text_start_location.setText("Set Start Location");
                        }
                        if (((String) text_end_location.getText()).equalsIgnoreCase("")) {
                            AppData.getInstance();
                            AppData.setEndLocationSet(false);
                            text_end_location.setText("Set End Location");
                        } else {
                            AppData.getInstance();
                            AppData.setEndLocationSet(true);
                        }

                        // Geocodes the displayed texts into coordinate strings on the route; a
                        // null result leaves the previous coordinates in place.
                        LatLng startLatLng = CommonFunctions.getLocationFromAddress(getContext(), text_start_location.getText().toString());
                        if (startLatLng != null) {
                            currentRoute.startLatitude = String.valueOf(startLatLng.latitude);
                            currentRoute.startLongitude = String.valueOf(startLatLng.longitude);
                        }
                        LatLng endLatLng = CommonFunctions.getLocationFromAddress(getContext(), text_end_location.getText().toString());
                        if (endLatLng != null) {
                            currentRoute.destinationLatitude = String.valueOf(endLatLng.latitude);
                            currentRoute.destinationLongitude = String.valueOf(endLatLng.longitude);
                        }
                    }
                } else {
                    String start_address, end_address;

                    if (currentRoute.getStart_address().isEmpty()) {
                        if (BadgerPreferences.getStartLocation(getContext()) != null) {
                            start_address = BadgerPreferences.getStartLocation(getContext());
                        } else {
                            start_address = "";
                        }
                    } else {
                        start_address = currentRoute.getStart_address();
                    }

                    if (currentRoute.getDestination_address().isEmpty()) {
                        if (BadgerPreferences.getEndLocation(getContext()) != null) {
                            end_address = BadgerPreferences.getEndLocation(getContext());
                        } else {
                            end_address = "";
                        }
                    } else {
                        end_address = currentRoute.getDestination_address();
                    }

                    text_end_location.setVisibility(View.VISIBLE);
                    text_start_location.setText(start_address);
                    text_end_location.setText(end_address);

                    if (((String) text_start_location.getText()).equalsIgnoreCase("")) {
                        text_start_location.setText("Set Start Location");
                    }
                    if (((String) text_end_location.getText()).equalsIgnoreCase("")) {
                        AppData.getInstance();
                        AppData.setEndLocationSet(false);
                        text_end_location.setVisibility(View.VISIBLE);
                        text_end_location.setText("Set End Location");
                        text_end_location_label.setVisibility(View.VISIBLE);
                        textEndTime.setVisibility(View.VISIBLE);
                    } else {
                        AppData.getInstance();
                        AppData.setEndLocationSet(true);
                    }
                    LatLng startLatLng = CommonFunctions.getLocationFromAddress(getContext(), text_start_location.getText().toString());
                    if (startLatLng != null) {
                        currentRoute.startLatitude = String.valueOf(startLatLng.latitude);
                        currentRoute.startLongitude = String.valueOf(startLatLng.longitude);
                    }
                    LatLng endLatLng = CommonFunctions.getLocationFromAddress(getContext(), text_end_location.getText().toString());
                    if (endLatLng != null) {
                        currentRoute.destinationLatitude = String.valueOf(endLatLng.latitude);
                        currentRoute.destinationLongitude = String.valueOf(endLatLng.longitude);
                    }
                }


            } else {
                text_start_location.setText("+ Add Start/End Location");
                text_end_location_label.setVisibility(View.GONE);
                text_start_location_label.setVisibility(View.GONE);
                text_end_location.setVisibility(View.INVISIBLE);
                AppData.getInstance();
                AppData.setEndLocationSet(false);
                currentRoute.startLatitude = "";
                currentRoute.startLongitude = "";
                currentRoute.destinationLatitude = "";
                currentRoute.destinationLongitude = "";
            }
        }

        // The adapter is built only when there are stops. Drag-to-reorder is attached only under
        // MainActivity, after which the progress bar is hidden and the list shown again for either
        // host.
        if (currentRoute.getWaypoints() != null && currentRoute.getWaypoints().size() > 0) {
            adapter = new CurrentRoutesAdapter(getContext(), currentRoute, this, assetImages);
            recyclerViewCurrentRoute.setAdapter(adapter);
            if (getActivity() != null) {
                if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                    SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
                    mItemTouchHelper = new ItemTouchHelper(callback);
                    mItemTouchHelper.attachToRecyclerView(recyclerViewCurrentRoute);
                }
                if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                    if (getActivity() != null && ((MainActivity) getActivity()).routeFragment != null) {
                        ((MainActivity) getActivity()).routeFragment.progressBar.setVisibility(View.GONE);
                        recyclerViewCurrentRoute.setVisibility(View.VISIBLE);
                    }
                } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                    recyclerViewCurrentRoute.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Stops any pull-to-refresh spinner started in initListener now that the reply has
            // been rendered.
            swipeToRefreshCurrentRoute.setRefreshing(false);
            // An optimized route keeps Optimize disabled; otherwise updateOptimizeButton decides
            // from the stop count and addresses.
            if (currentRoute.isOptimized) {
                textOptimize.setEnabled(false);
                textOptimize.setAlpha(0.5f);
            } else {
                updateOptimizeButton();
            }

            // Both branches enable Save, which undoes the disable made when Save was tapped.
            if (currentRoute.isSaved) {
                textSave.setEnabled(true);
                textSave.setAlpha(1.0f);
            } else {
                textSave.setEnabled(true);
                textSave.setAlpha(1.0f);
            }
        }

        // The tab badge shows the number of stops.
        if ((getActivity() instanceof MainActivity)) {
            ((MainActivity) getActivity()).setBadgeValue(currentRoute.getWaypoints().size());
        }


        // The end time is the last waypoint's start time plus its layover. For example, "03:40 PM"
        // with "30" gives "04:10 PM". An empty layover adds nothing and a decimal one is
        // truncated.
        if (currentRoute != null && currentRoute.waypoints.size() > 0) {
            // modStartTimeString is read as "hh:mm a"; if it fails to parse, d stays empty, date
            // stays null and the calendar below keeps the current time of day.
            WayPoint waypoint = currentRoute.waypoints.get(currentRoute.waypoints.size() - 1);
            String time = waypoint.modStartTimeString;
            String min = waypoint.getLayover_minutes();
            Date date = null;
            Date date1 = null;
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
            String d = "";
            try {
                date1 = dateFormat.parse(time);
            } catch (ParseException e) {
                Log.e("@currentRouteFragment", "Exception date: " + e);
                e.printStackTrace();
            }

            if (date1 != null)
                d = formatter.format(date1);

            try {
                if (d != null) {
                    date = formatter.parse(d);
                }
            } catch (ParseException e) {
                Log.e("@currentRouteFragment", "Exception d: " + e);
                e.printStackTrace();
            }

            // The calendar starts at now and takes the parsed time only when there is one, so the
            // date part is the epoch day and only the time of day is displayed.
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            String waypointTime = "";
            if (calendar != null) {
                if (date != null)
                    calendar.setTime(date);
                if (min != null && !min.isEmpty())
                    calendar.add(java.util.Calendar.MINUTE, Double.valueOf(min).intValue());
                waypointTime = formatter.format(calendar.getTime());
            }
            Date dateStartTime = null;

            if (waypointTime != null) {
                try {
                    dateStartTime = formatter.parse(waypointTime);
                } catch (ParseException e) {
                    Log.e("@currentRouteFragment", "Exception date1: " + e);
                    e.printStackTrace();
                }
            }

            if (dateStartTime != null) {
                textEndTime.setText(dateFormat.format(dateStartTime));
            }
            if (currentRoute.endDurationValue != null && !currentRoute.endDurationValue.isEmpty()) {
                // The final leg's duration in seconds is rounded when it has a decimal point, and
                // has commas stripped otherwise. For example, "1243.0" gives 1243.
                String convertString = currentRoute.endDurationValue;

                int endDurationSeconds = 0;
                // Converting the final leg's duration to int.
                if (convertString.contains(".")) {
                    // Integer.parseInt throws on any other non-numeric text; when this runs from
                    // calculateWayPointTimes's reply, that exception is caught and logged there.
                    endDurationSeconds = Math.round(Float.parseFloat(convertString));
                } else {
                    endDurationSeconds = Integer.parseInt(convertString.replaceAll(",", ""));
                }


                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                Date formatDate = null;

                try {
                    if (dateStartTime != null) {
                        formatDate = sdf.parse(dateFormat.format(dateStartTime));
                    }
                } catch (ParseException e) {
                    Log.e("@currentRouteFragment", "Exception date2: " + e);
                    e.printStackTrace();
                }
                // Adds the final leg's seconds to the time after the last meeting; "04:10 PM" plus
                // 1243 seconds is 16:30:43, shown as "04:30 PM". If that time did not parse, the
                // seconds are added to the current time.
                calendar = java.util.Calendar.getInstance();
                if (formatDate != null)
                    calendar.setTime(formatDate);

                calendar.add(java.util.Calendar.SECOND, endDurationSeconds);
                try {
                    Date formatDate1 = new Date(calendar.getTimeInMillis());
                    String finalTime = sdf.format(formatDate1);
                    textEndTime.setText(finalTime);
                } catch (Exception e) {
                    Log.i("@exception", "CurrentRouteFrag End Time: " + e);
                }
            }
        }

        // Stats are computed after the end time so the route is persisted only once both are done.
        populateStatsView();

        if (getContext() != null) {
            BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
        }
        if (getActivity() != null && getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
            if (((MainActivity) getActivity()).routeFragment != null) {
                ((MainActivity) getActivity()).routeFragment.imgMenuNew.setText("NEW");
                ((MainActivity) getActivity()).routeFragment.imgMenuNew.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.toolbar_toolbar_new_1_2, 0, 0, 0);
                ((MainActivity) getActivity()).routeFragment.imgMenuNew.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves Optimize disabled on an optimized route; otherwise enables it for more than three
     * stops, exactly two stops with both start and end addresses, or exactly three stops with a
     * start or end address. For example, three stops without addresses, or two with only a start,
     * keep it disabled.
     */
    private void updateOptimizeButton() {
        if (currentRoute.isOptimized) {
            textOptimize.setEnabled(false);
            textOptimize.setAlpha(0.5f);
        } else {
            if (currentRoute.waypoints.size() > 3) {
                textOptimize.setEnabled(true);
                textOptimize.setAlpha(1.0f);
                currentRoute.isOptimized = false;
            } else if (currentRoute.waypoints.size() == 2 && !currentRoute.getStart_address().isEmpty() && !currentRoute.getDestination_address().isEmpty()) {
                textOptimize.setEnabled(true);
                textOptimize.setAlpha(1.0f);
                currentRoute.isOptimized = false;
            } else if (currentRoute.waypoints.size() == 3 && !currentRoute.getStart_address().isEmpty()) {
                textOptimize.setEnabled(true);
                textOptimize.setAlpha(1.0f);
                currentRoute.isOptimized = false;
            } else if (currentRoute.waypoints.size() == 3 && !currentRoute.getDestination_address().isEmpty()) {
                textOptimize.setEnabled(true);
                textOptimize.setAlpha(1.0f);
                currentRoute.isOptimized = false;
            } else if (currentRoute.waypoints.size() == 3 && !currentRoute.getStart_address().isEmpty() && !currentRoute.getDestination_address().isEmpty()) {
                textOptimize.setEnabled(true);
                textOptimize.setAlpha(1.0f);
                currentRoute.isOptimized = false;
            } else {
                textOptimize.setEnabled(false);
                textOptimize.setAlpha(0.5f);
            }
        }
    }

    /**
     * Formats minutes as text: 0 gives "0 hour 0 minutes", 45 gives "45 minutes", 60 gives "1
     * hour", 75 gives "1 hour 15 minutes" and 150 gives "2 hours 30 minutes". Any value below 2
     * other than 0, negatives included, gives "1 minute".
     */
    public String getFormattedTime(long totalTime) {
        if (totalTime == 0) return "0 hour 0 minutes";
        String formattedTime = "";
        if (totalTime >= 60) {
            long hours = totalTime / 60;
            long mins = totalTime % 60;
            String time = "";
            if (mins > 0) {
                if (hours > 1) {
                    time = hours + " hours";
                } else {
                    time = "1 hour";
                }
                time = time + " " + mins + " minutes";
            } else {
                if (hours > 1) {
                    time = hours + " hours";
                } else {
                    time = "1 hour";
                }
            }
            formattedTime = time;
        } else {
            if (totalTime > 1) {
                formattedTime = totalTime + " minutes";
            } else {
                formattedTime = "1 minute";
            }
        }
        return formattedTime;
    }

    /**
     * Builds a Directions API URL from the route's query, with optimize choosing the query form,
     * and fetches it. On any reply waypoint times are recalculated, after processing the reply
     * first when its status is "OK". Only spaces are escaped, as %20; other characters go out as
     * generateQueryForDump produced them.
     */
    public void loadDirections(boolean optimize) {
        String url;
        String query = currentRoute.generateQueryForDump(optimize);
        Log.i("@query", "Query: " + query);
        url = "https://maps.googleapis.com/maps/api/directions/json?" + query + "&sensor=false&key=" + GOOGLE_API_KEY;
        // The logged URL has the key masked so it does not appear in the log.
        Log.i("@url", "LoadDirections in current Route: " + url.replace(GOOGLE_API_KEY, "<key>").replaceAll(" ", "%20"));

        VolleyUtils.GET_METHOD_JSON(getContext(), url.replaceAll(" ", "%20"), new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@error", "Error for Directions: " + message);
                // A string error restores the list and hides the progress indicator for whichever
                // host is showing it; the VolleyError overload only logs.
                if (getActivity() != null) {
                    if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                        if (getActivity() != null && ((MainActivity) getActivity()).routeFragment != null) {
                            ((MainActivity) getActivity()).routeFragment.progressBar.setVisibility(View.GONE);
                            recyclerViewCurrentRoute.setVisibility(View.VISIBLE);
                        }
                        swipeToRefreshCurrentRoute.setRefreshing(false);
                    } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                        recyclerViewCurrentRoute.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onResponse(Object response) {
                Log.i("@url", "Response for Directions: " + response);
                // The reply is parsed into a generic map, so nested objects and arrays come back
                // as maps and lists for the route's process methods to read.
                HashMap<String, Object> result = new Gson().fromJson(response.toString(), new TypeToken<HashMap<String, Object>>() {
                }.getType());

                if (result.containsKey("status") && result.get("status").toString().equals("OK")) {
                    // Plain replies go to processDumpResponse and optimized ones to
                    // processOptimizeResponse; both then pass through
                    // processDirectionsStatsResponse.
                    if (!optimize) {
                        currentRoute.processDumpResponse(result);
                    } else {
                        currentRoute.processOptimizeResponse(result);
                    }
                    currentRoute.processDirectionsStatsResponse(result);
                    calculateWayPointTimes(optimize, true);
                } else {
                    // A non-OK status still recalculates waypoint times on the route's existing
                    // data, so the progress indicator is cleared by the render that follows.
                    calculateWayPointTimes(optimize, true);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("@error", "Error for Directions: " + error);
            }
        });
    }

    /**
     * Asks the route to request waypoint times; the reply, a JSON array, is applied by
     * processWayPointTimesResponse, then rendered and saved. The two parameters are not read in
     * the body.
     */
    private void calculateWayPointTimes(boolean optimize, boolean refreshStats) {
        currentRoute.calculateWayPointTimes(getContext(), new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@calculateWayPointTimes", "Error for calculateWayPointTimes: " + message);
                if (getActivity() != null) {
                    if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                        if (((MainActivity) getActivity()).routeFragment != null) {
                            ((MainActivity) getActivity()).routeFragment.progressBar.setVisibility(View.GONE);
                        }
                    } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                        recyclerViewCurrentRoute.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@calculateWayPointTimes", "response for calculateWayPointTimes: " + response);
                // Any exception in parsing, processing or rendering is logged and swallowed,
                // leaving the list as it was.
                try {
                    ArrayList<Object> array = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<Object>>() {
                    }.getType());
                    currentRoute.processWayPointTimesResponse(array);
                    fillCurrentRouteAdapter();
                    if (getContext() != null) {
                        BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
                    }

                } catch (Exception e) {
                    Log.i("@exception", "Exception calculateWayPointTimes: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("@error", "Error for calculateWayPointTimes: " + error);
            }
        });
    }

    /**
     * Requests directions stats for the route and applies them on status "OK". When optimize is
     * true, waypoint times are recalculated and the route is marked optimized; otherwise the route
     * is rendered and saved at once.
     */
    public void callDirectionsForStats(boolean optimize) {
        currentRoute.callDirectionsForStats(getContext(), new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@error", "Error for callDirectionsForStats: " + message);
                if (getActivity() != null) {
                    if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                        if (((MainActivity) getActivity()).routeFragment != null) {
                            ((MainActivity) getActivity()).routeFragment.progressBar.setVisibility(View.GONE);
                        }
                    } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                        recyclerViewCurrentRoute.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "response for callDirectionsForStats: " + response);
                HashMap<String, Object> result = new Gson().fromJson(response.toString(), new TypeToken<HashMap<String, Object>>() {
                }.getType());

                if (result.containsKey("status") && result.get("status").toString().equals("OK")) {
                    currentRoute.processDirectionsStatsResponse(result);

                }
                // Volley delivers replies on the main thread, so the flags set right after
                // starting calculateWayPointTimes are in place before its reply renders the route.
                if (optimize) {
                    calculateWayPointTimes(false, false);
                    currentRoute.isOptimized = true;
                    currentRoute.shouldOptimize = false;
                } else {
                    fillCurrentRouteAdapter();
                    if (getContext() != null) {
                        BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(currentRoute));
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("@error", "Error for callDirectionsForStats: " + error);
            }
        });
    }


    /**
     * Called by the adapter's drag handle; only MainActivity gets mItemTouchHelper in
     * fillCurrentRouteAdapter, so drags start only under that host.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

        if (getActivity() != null && getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity"))
            mItemTouchHelper.startDrag(viewHolder);
    }

}
