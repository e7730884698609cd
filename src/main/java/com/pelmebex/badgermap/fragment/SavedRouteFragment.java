/*
 * Shows the saved routes of the signed-in user, or, for a manager, of the subordinate whose id is
 * stored in preferences, and lets the user delete or email stats for the routes selected in the
 * adapter. Emailing runs as a chain of callbacks: the click handler resets the shared state,
 * sendMultipleRouteEmail requests each selected route, each reply goes to callDirectionsForStats,
 * and once every selected route has directions the stats blocks are appended to BodyBuilder in
 * selection order and a send chooser opens. Deleting sends one request per selected id and reloads
 * the list after all of them succeed. Both passes count asynchronous replies in fields that are
 * reset at their start, and every callback uses views bound in onCreateView, so that must have run
 * first.
 */
package com.pelmebex.badgermap.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.adapter.SavedRoutesAdapter;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SavedRouteFragment extends Fragment {

    private RecyclerView recyclerViewSavedRoutes;
    public SavedRoutesAdapter adapter;
    public ProgressBar progressBar;
    View layoutSavedRoutesBlank;
    public View include;
    public LinearLayout bottom_navigation_save_route;
    TextView textEmailStats;
    SwipeRefreshLayout swipeToRefreshSavedRoutes;
    /**
     * Latest list parsed in getSavedRoutes; it backs the adapter and is also saved to preferences.
     */
    private List<BadgerRoute> routes = null;
    private List<BadgerRoute> AllSavedRoutes = null;
    private List<BadgerRoute> selectedRoue = null;
    /**
     * Routes whose directions call returned status OK during the current email pass; when its size
     * reaches the size of SavedRoutes, the email is built.
     */
    private List<BadgerRoute> AllSavedRoutesWithDirections = null;
    /**
     * Ids whose delete request succeeded in the current delete pass; reset by deleteSavedRoute and
     * compared with the adapter's selection size.
     */
    private List<String> ids = null;

    /**
     * Snapshot of the adapter's selected ids, taken when emailing starts; its order sets the order
     * of the route blocks in the email body.
     */
    public ArrayList<String> SavedRoutes = new ArrayList<>();
    /**
     * Overwritten by every single-route reply; each parsed route is passed on directly, so a later
     * reply does not change a route already in its directions call.
     */
    BadgerRoute SingleRoute;
    int count = 0;
    /**
     * Set in onCreateView from the user's name and used as both the email subject and the chooser
     * title; it stays empty if there was no context at that point.
     */
    String SubjectLine = "";
    /**
     * Each route's stats are appended here during a send; every click on "Email stats" starts it
     * afresh.
     */
    StringBuilder BodyBuilder = new StringBuilder(" \n");

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_saved_route, container, false);

        // initUi must run first, because initRecyclerView, the refresh listener and initListener
        // all use the views it binds.
        initUi(view);

        initRecyclerView();
        swipeToRefreshSavedRoutes.setColorSchemeResources(R.color.colorAccent);
        swipeToRefreshSavedRoutes.setOnRefreshListener(() -> {
            // Pull-to-refresh reloads the list; getSavedRoutes clears the spinner in both its
            // response callback and its message-error callback.
            swipeToRefreshSavedRoutes.setRefreshing(true);
            getSavedRoutes();
        });
        initListener();
        if (getContext() != null) {
            SubjectLine = "Route Stats" + " for " + BadgerPreferences.getUserName(getContext());

        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            // The fetch runs only online. Offline, the no-connection toast shows instead.
            if (!Network.isOffline(getContext())) {
                // Hidden again by getSavedRoutes when its request answers or fails with a message.
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                getSavedRoutes();
            } else
                Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get all Saved routes from server.
     */
    private void getSavedRoutes() {
        // The request always carries new=1; a manager viewing someone else also adds that person's
        // id, e.g. ...routes/?new=1&route_owner_id=42.
        String url = "https://api.fieldapp.example/api/2/routes/" + "?new=1";

        if (getContext() != null) {
            BadgerUser badgerUser = BadgerPreferences.getBadgerUser(getContext());
            if (badgerUser != null && badgerUser.is_manager) {
                // A manager with no stored subordinate defaults to themselves, so the comparison
                // below finds a match and no owner filter is added.
                if (BadgerPreferences.getSubordinateUserId(getContext()) == null) {
                    BadgerPreferences.setSubordinateUserId(getContext(), badgerUser.getId());
                }
                if (!badgerUser.getId().equalsIgnoreCase(BadgerPreferences.getSubordinateUserId(getContext()))) {
                    url += "&route_owner_id=" + BadgerPreferences.getSubordinateUserId(getContext());
                }
            }
        }
        Log.i("@url", "getSavedRoute: " + url);
        VolleyUtils.GET_METHOD_JSON_ARRAY(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "getSavedRoutes" + message);
                swipeToRefreshSavedRoutes.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "getSavedRoutes" + response);
                routes = new ArrayList<>();
                // Parses the JSON array into route objects; an empty array or a null result both
                // take the empty-state branch below.
                routes = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<BadgerRoute>>() {
                }.getType());
                if (routes != null && routes.size() > 0) {
                    // The new-route menu icon on the host's route fragment is shown only while
                    // there are saved routes; the cast assumes the host is MainActivity.
                    if (getActivity() != null && ((MainActivity) getActivity()).routeFragment != null)
                        ((MainActivity) getActivity()).routeFragment.imgMenuNew.setVisibility(View.VISIBLE);
                    recyclerViewSavedRoutes.setVisibility(View.VISIBLE);
                    layoutSavedRoutesBlank.setVisibility(View.GONE);
                    if (getContext() != null)
                        BadgerPreferences.setBadgerRoutes(getContext(), routes);

                    recyclerViewSavedRoutes.setVisibility(View.VISIBLE);
                    // A new adapter replaces the old one on each successful load, and the
                    // selection methods below read routeIds from whichever adapter is current.
                    adapter = new SavedRoutesAdapter(getContext(), routes, SavedRouteFragment.this);
                    recyclerViewSavedRoutes.setAdapter(adapter);
                } else {
                    recyclerViewSavedRoutes.setVisibility(View.GONE);
                    if (getActivity() != null && ((MainActivity) getActivity()).routeFragment != null)
                        ((MainActivity) Objects.requireNonNull(getActivity())).routeFragment.imgMenuNew.setVisibility(View.GONE);
                    layoutSavedRoutesBlank.setVisibility(View.VISIBLE);
                }
                // The swipe spinner and the progress bar are both cleared after either branch.
                swipeToRefreshSavedRoutes.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * Get all Saved routes from server.
     */
    public void getAllSavedRoutesData() {
        // Unlike getSavedRoutes, this request sends new=1 only together with route_owner_id, when
        // a manager views another user; otherwise it uses the bare list URL.
        String url = "https://api.fieldapp.example/api/2/routes/";
        if (getContext() != null) {
            BadgerUser badgerUser = BadgerPreferences.getBadgerUser(getContext());
            if (badgerUser != null && badgerUser.is_manager) {
                if (BadgerPreferences.getSubordinateUserId(getContext()) == null) {
                    BadgerPreferences.setSubordinateUserId(getContext(), badgerUser.getId());
                }
                if (!badgerUser.getId().equalsIgnoreCase(BadgerPreferences.getSubordinateUserId(getContext()))) {
                    url += "?new=1&route_owner_id=" + BadgerPreferences.getSubordinateUserId(getContext());
                }
            }
        }
        Log.i("@url", "GetAllSavedRoutesData: " + url);
        VolleyUtils.GET_METHOD_STRING(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // Only the swipe spinner is cleared on error; the progress bar is left as it is.
                swipeToRefreshSavedRoutes.setRefreshing(false);
                Log.i("@Error", "getAllSavedRoutesData: " + message);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "getAllSavedRoutesData" + response);
                AllSavedRoutes = new ArrayList<>();
                // The parsed list only replaces AllSavedRoutes; the screen is not updated here.
                AllSavedRoutes = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<BadgerRoute>>() {
                }.getType());
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }


    /**
     * Initializing Recyclerview
     */
    private void initRecyclerView() {
        recyclerViewSavedRoutes.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewSavedRoutes.setLayoutManager(layoutManager);
        recyclerViewSavedRoutes.setNestedScrollingEnabled(false);

    }


    /**
     * Initializing the listener.
     */
    public void initListener() {

        textEmailStats.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            // Both accumulators are replaced on each click, so stats from an earlier send are not
            // carried into this email.
            AllSavedRoutesWithDirections = new ArrayList<>();
            BodyBuilder = new StringBuilder(" \n");
            sendMultipleRouteEmail();

        });
    }


    /**
     * Click action for send multiple routes
     */
    public void sendMultipleRouteEmail() {
        SavedRoutes = new ArrayList<>();
        // With no adapter yet, nothing is requested; with an empty selection, only the progress
        // bar is hidden.
        if (adapter != null) {
            if (adapter.routeIds != null && adapter.routeIds.size() > 0)
                for (int j = 0; j < adapter.routeIds.size(); j++) {
                    // The loop fills SavedRoutes with the whole selection while the requests are
                    // still pending, so the size checks in callDirectionsForStats compare against
                    // the full count.
                    SavedRoutes.add(adapter.routeIds.get(j));
                    getSingleSavedRoute(adapter.routeIds.get(j));
                }
            else
                progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * For the Call directions to route
     *
     * @param Route to calculate the total according to get direction api
     */

    public void callDirectionsForStats(BadgerRoute Route, StringBuilder BodyBuilder, String SubjectLine) {
        // Asks the route for its directions; each route's reply is handled here, and the last OK
        // reply for the current selection triggers the email.
        Route.callDirectionsForStats(getContext(), new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@onError", "callDirectionsForStats: " + message);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@onResponse", "callDirectionsForStats: " + response);
                Map DirectionResponse = new Gson().fromJson(response.toString(), new TypeToken<HashMap<String, Object>>() {
                }.getType());

                // Only a status of OK counts the route; otherwise the route is not added, the
                // counts below cannot match for this selection, and no email opens.
                if (DirectionResponse.containsKey("status") && DirectionResponse.get("status").toString().equals("OK")) {
                    Route.processDirectionsStatsResponse(DirectionResponse);
                    AllSavedRoutesWithDirections.add(Route);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                    // All routes are in once the counts match, e.g. 3 selected ids and the third
                    // OK reply.
                    if (SavedRoutes.size() == AllSavedRoutesWithDirections.size()) {

                        // Looping over SavedRoutes on the outside puts the blocks in selection
                        // order rather than reply order; ids are compared ignoring case.
                        for (int i = 0; i < SavedRoutes.size(); i++) {
                            for (int j = 0; j < AllSavedRoutesWithDirections.size(); j++) {
                                if (SavedRoutes.get(i).equalsIgnoreCase(AllSavedRoutesWithDirections.get(j).id)) {
                                    sendMultipltRouteMailStats(AllSavedRoutesWithDirections.get(j), BodyBuilder);
                                }
                            }
                        }
                        Log.i("@bodyBuilder", "bodyBuilder: " + BodyBuilder);
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("message/rfc822");
                        // The recipient is left blank for the user to fill in, and the
                        // message/rfc822 type asks for apps that handle email.
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        email.putExtra(Intent.EXTRA_SUBJECT, SubjectLine);
                        email.putExtra(Intent.EXTRA_TEXT, BodyBuilder.toString());
                        try {
                            // the user can choose the email client
                            startActivity(Intent.createChooser(email, SubjectLine));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }

                    }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });

    }


    /**
     * @param route_id
     * get single route from the server acoording to the route_id
     */
    private void getSingleSavedRoute(String route_id) {
        Log.i("@url", "GetSingleSavedRoute: " + "https://api.fieldapp.example/api/2/routes/" + route_id);
        // Fetches one route by id; a parsed route goes straight on to its directions call, with
        // the fragment's current BodyBuilder and SubjectLine.
        VolleyUtils.GET_METHOD_STRING(getContext(), "https://api.fieldapp.example/api/2/routes/" + route_id, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // On failure this route never reaches AllSavedRoutesWithDirections, so the counts
                // for this send cannot match.
                Log.i("@Error", "getSingleSavedRoute" + message);

            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "getSingleSavedRoute" + response);
                SingleRoute = new BadgerRoute();
                SingleRoute = new Gson().fromJson(response.toString(), BadgerRoute.class);
                if (SingleRoute != null)
                    callDirectionsForStats(SingleRoute, BodyBuilder, SubjectLine);
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }


    /**
     * @param Route
     * proper format to display the values for stats
     */
    private void sendMultipltRouteMailStats(BadgerRoute Route, StringBuilder BodyBuilder) {
        // The totals sum the per-leg values: layover minutes as given, durations divided by 60
        // with integer division to get minutes, and distances as whole numbers that
        // CommonFunctions formats with a unit.
        int totalDistance = 0;
        long totalTravelTime = 0;
        long totalMeetingTime = 0;
        for (int i = 0; i < Route.getWaypoints().size(); i++) {
            WayPoint waypoint = Route.getWaypoints().get(i);
            // Layover is the only value checked for null; the per-leg and end values are read with
            // isEmpty() alone, so they must be non-null here.
            if (waypoint.getLayover_minutes() != null && !waypoint.getLayover_minutes().isEmpty())
                totalMeetingTime += Double.valueOf(waypoint.getLayover_minutes()).intValue();
            if (!waypoint.durationFromPreviousValue.isEmpty())
                totalTravelTime += Double.valueOf(waypoint.durationFromPreviousValue).intValue() / 60;
            if (!waypoint.distanceFromPreviousValue.isEmpty())
                totalDistance += Double.valueOf(waypoint.distanceFromPreviousValue).intValue();
        }
        // The leg from the last waypoint to the end point counts toward the totals but has no line
        // of its own in the per-waypoint list below.
        if (!Route.endDistanceValue.isEmpty())
            totalDistance += Double.valueOf(Route.endDistanceValue).intValue();
        if (!Route.endDurationValue.isEmpty())
            totalTravelTime += Double.valueOf(Route.endDurationValue).intValue() / 60;

        // Day Total is meeting time plus travel time, e.g. 30 + 45 = 75, shown as "1 hour 15
        // minutes".
        long totalTime = totalMeetingTime + totalTravelTime;

        String distanceUnit = CommonFunctions.getDistanceWithUnit(totalDistance, getContext());
        BodyBuilder.append(" \n");

        BodyBuilder.append(" \n");
        String Subject = "Route Stats ";
        // The heading gets the URL-decoded route name and today's date as dd/MM/yyyy; if decoding
        // fails, it stays "Route Stats ".
        if (Route != null && !Route.name.isEmpty()) {
            try {
                Subject = "Route Stats " + " for " + URLDecoder.decode(Route.name, "utf-8") + " on " + new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.i("@exception", "Exception: " + e);
            }
        } else
            Subject = "Route Stats " + " on " + new SimpleDateFormat("dd/MM/yyyy").format(new Date());

        BodyBuilder.append(Subject + "\n");
        BodyBuilder.append("--------------------------------------------" + "\n");
        BodyBuilder.append("Day Total: " + getFormattedTime(totalTime) + "\n");
        BodyBuilder.append("Meeting Time: " + getFormattedTime(totalMeetingTime) + "\n");
        BodyBuilder.append("Travel Time: " + getFormattedTime(totalTravelTime) + "\n");
        BodyBuilder.append("Distance: " + distanceUnit + "\n");
        BodyBuilder.append("--------------------------------------------" + "\n");

        for (int i = 0; i < Route.waypoints.size(); i++) {
            try {
                // If decoding throws, the name and its colon are skipped, but the waypoint's lines
                // are still written.
                BodyBuilder.append(URLDecoder.decode((Route.waypoints.get(i)).getName(), "utf-8") + ": ");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.i("@exception", "Exception: " + e);
            }

            long Travel_time = 0;
            int travel_distance = 0;
            long Meeting_time = 0;

            // The meeting line appears only for waypoints with a layover, while the travel time
            // and distance lines are written for every waypoint, with zero values when the leg is
            // empty.
            if (Route.waypoints.get(i).getLayover_minutes() != null && !Route.waypoints.get(i).getLayover_minutes().isEmpty()) {
                Meeting_time += Double.valueOf(Route.waypoints.get(i).getLayover_minutes()).intValue();
                BodyBuilder.append(getFormattedTime(Meeting_time) + " meeting" + "\n");
            }
            if (!Route.waypoints.get(i).durationFromPreviousValue.isEmpty())
                Travel_time = Double.valueOf(Route.waypoints.get(i).durationFromPreviousValue).intValue() / 60;

            BodyBuilder.append("- Travel Time: " + getFormattedTime(Travel_time) + "\n");
            if (!Route.waypoints.get(i).distanceFromPreviousValue.isEmpty())
                travel_distance = Double.valueOf(Route.waypoints.get(i).distanceFromPreviousValue).intValue();

            BodyBuilder.append("- Travel Distance: " + CommonFunctions.getDistanceWithUnit(travel_distance, getContext()) + "\n");

        }


    }

    /**
     * Formats whole minutes as hours and minutes: 0 gives "0 hour 0 minutes", 60 gives "1 hour",
     * 125 gives "2 hours 5 minutes", 45 gives "45 minutes" and 1 gives "1 minute".
     */
    public String getFormattedTime(long totalTimeInMinute) {
        String displayTime = "";
        if (totalTimeInMinute == 0)
            return "0 hour 0 minutes";
        // The minute part is added only when non-zero, so whole hours end after the hour word.
        if (totalTimeInMinute >= 60) {
            long hour = totalTimeInMinute / 60;
            long minute = totalTimeInMinute % 60;
            if (minute > 0)
                displayTime = (hour > 1 ? hour + " hours" : "1 hour") + " " + minute + " minutes";
            else
                displayTime = hour > 1 ? hour + " hours" : "1 hour";

            return displayTime;
        }
        return displayTime = totalTimeInMinute > 1 ? totalTimeInMinute + " minutes" : "1 minute";
    }

    /**
     * Binds the views the rest of the class uses; call it before initRecyclerView and
     * initListener.
     */
    private void initUi(View view) {
        include = view.findViewById(R.id.include);
        layoutSavedRoutesBlank = view.findViewById(R.id.layoutSavedRoutesBlank);
        recyclerViewSavedRoutes = view.findViewById(R.id.recyclerViewSavedRoutes);
        swipeToRefreshSavedRoutes = view.findViewById(R.id.swipeToRefreshSavedRoutes);
        progressBar = view.findViewById(R.id.progressBar);
        bottom_navigation_save_route = view.findViewById(R.id.bottom_navigation_save_route);
        textEmailStats = view.findViewById(R.id.textEmailStats);
    }

    /**
     * @param check will visible/gone according to check true/false
     */
    public void getVisibilityAdapter(boolean check) {
        // Forwards the flag to the current adapter; nothing happens before the first successful
        // load has created one.
        if (adapter != null)
            adapter.visibility(check);
    }

    /**
     * Set the bottom navigation visibility
     */
    public void setBottomNavigationVisible() {
        // The include view is shown while at least one route is selected; the adapter must already
        // exist.
        if (adapter.routeIds != null && adapter.routeIds.size() > 0)
            include.setVisibility(View.VISIBLE);
        else
            include.setVisibility(View.GONE);
    }


    public void deleteSavedRoute() {
        Log.i("@ids", "DeleteRoute: " + adapter.routeIds);
        // ids restarts empty for each pass; one DELETE is sent per selected id, and the replies
        // are counted in deleteRoute.
        if (adapter.routeIds != null && adapter.routeIds.size() > 0) {
            ids = new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
            for (String routeID : adapter.routeIds)
                deleteRoute(routeID);
        }
    }

    public void deleteRoute(String routeID) {
        // The delete URL ends with a slash after the id, e.g. .../routes/17/.
        String url = "https://api.fieldapp.example/api/2/routes/" + routeID + "/";
        Log.i("@url", "Delete Route Url: " + url);
        VolleyUtils.DELETE_METHOD_JSON(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@onError", "error: " + message);
                // A failed delete hides the spinner; because its id is not added, the count below
                // cannot reach the selection size and the list is not reloaded.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object response) {
                // Counts successes; when they equal the number selected, e.g. 3 of 3, the list is
                // reloaded once.
                ids.add(routeID);
                Log.i("@onResponse", "deleteResp: " + response);
                if (ids.size() != 0 && ids.size() == adapter.routeIds.size()) {
                    getSavedRoutes();
                    progressBar.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(VolleyError error) {
            }
        });


    }


}
