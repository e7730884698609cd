/*
 * Sets its string fields from the arguments, shows them, and in the map case sends a Place Details
 * request whose reply can replace the address and phone and supply the weekly hours. These fields
 * hold the current place that both actions read. Create Account passes them as extras to
 * CreateAccountActivity, and Add to Route builds a waypoint from them and saves the whole route as
 * JSON in BadgerPreferences. Toolbar back, a Back listener registered on MainActivity, and the
 * account-created flag checked in onResume each end in close(), which pops the back stack.
 */
package com.pelmebex.badgermap.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.CreateAccountActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.adapter.PlaceDetailsScheduleAdapter;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.PlaceDetails;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.android.libraries.places.api.model.Place;
import com.google.gson.Gson;

import java.util.List;
import java.util.UUID;

/**
 * A Google place's details: name, address, phone and weekly hours with an open/closed state, and
 * the actions Create Account and Add to Route. It takes either an already fetched Place under
 * "PlaceDetails" (from a route stop) or the String arguments PlaceName, Placereference,
 * PlaceAddress, Latitude and Longitude (from the map), in which case the details are fetched here.
 */
public class PlaceDetailsFragment extends Fragment {
    /**
     * Set by PlaceDetailsScheduleAdapter once today's hours are known.
     */
    public TextView textOpenNow;
    public ImageView imgOpenClose;
    public ProgressBar progressBarPlaceDetails;
    Toolbar toolbar;
    TextView textPlaceName, textPlaceAddress, textPlacePhone;
    RecyclerView recyclerViewWeekSchedule;
    Button buttonCreateAccount, buttonAddToRoute;
    /**
     * Start as empty strings. The argument branches may set them to null when a key or a Place
     * field is absent, and the actions pass them on as they are.
     */
    private String placeName = "", placeReference = "", placeAddress = "", placePhone = "", latitude = "", longitude = "";

    public PlaceDetailsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place_details, container, false);
        initUi(view);

        Bundle args = getArguments();
        // A Place under "PlaceDetails" takes priority. The string keys are read only when no Place
        // is present.
        if (args != null && args.getParcelable("PlaceDetails") != null) {
            Place place = args.getParcelable("PlaceDetails");
            placeName = place.getName();
            placeReference = place.getId();
            placeAddress = place.getAddress();
            placePhone = place.getPhoneNumber();
            // Without a LatLng, latitude and longitude stay empty strings.
            if (place.getLatLng() != null) {
                latitude = String.valueOf(place.getLatLng().latitude);
                longitude = String.valueOf(place.getLatLng().longitude);
            }
            // Null opening hours mean no week list and no open/closed state.
            showDetails(place.getOpeningHours() != null ? place.getOpeningHours().getWeekdayText() : null);
        } else if (args != null) {
            placeName = args.getString("PlaceName");
            placeReference = args.getString("Placereference");
            placeAddress = args.getString("PlaceAddress");
            latitude = args.getString("Latitude");
            longitude = args.getString("Longitude");
            // Name and address show at once. The phone stays empty and there are no hours until
            // the request below replies.
            showDetails(null);
            getPlaceDetails();
        }

        // The listeners read the fields when clicked, so they see any address or phone the details
        // reply writes later.
        initListener();
        return view;
    }

    private void initUi(View view) {
        toolbar = view.findViewById(R.id.toolbarPlaceDetails);
        textPlaceName = view.findViewById(R.id.textPlaceName);
        textPlaceAddress = view.findViewById(R.id.textPlaceAddress);
        textPlacePhone = view.findViewById(R.id.textPlacePhone);
        textOpenNow = view.findViewById(R.id.textOpenNow);
        imgOpenClose = view.findViewById(R.id.imgOpenClose);
        progressBarPlaceDetails = view.findViewById(R.id.progressBarPlaceDetails);
        recyclerViewWeekSchedule = view.findViewById(R.id.recyclerViewWeekSchedule);
        buttonCreateAccount = view.findViewById(R.id.buttonCreateAccount);
        buttonAddToRoute = view.findViewById(R.id.buttonAddToRoute);
    }

    /**
     * Shows what is known of the place. The week list, and with it the open/closed state, comes
     * only with opening hours.
     */
    private void showDetails(List<String> weekdayText) {
        textPlaceName.setText(placeName);
        textPlaceAddress.setText(placeAddress);
        textPlacePhone.setText(placePhone);
        if (weekdayText != null && weekdayText.size() > 0) {
            recyclerViewWeekSchedule.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewWeekSchedule.setNestedScrollingEnabled(false);
            recyclerViewWeekSchedule.setAdapter(new PlaceDetailsScheduleAdapter(getContext(), weekdayText, latitude, longitude, this));
        }
    }

    /**
     * The same Place Details request as MapFragment.getPlaceDetails, by the place's reference.
     */
    private void getPlaceDetails() {
        progressBarPlaceDetails.setVisibility(View.VISIBLE);
        String url = "https://maps.googleapis.com/maps/api/place/details/json?reference=" + placeReference +
                "&sensor=false&key=" + "YOUR_API_KEY";
        VolleyUtils.GET_METHOD_STRING(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "PlaceDetailsFragment getPlaceDetails: " + message);
                // getView() is null once the view is destroyed; the views are touched only while
                // it exists.
                if (getView() != null) {
                    progressBarPlaceDetails.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Object response) {
                if (getView() == null) {
                    return;
                }
                progressBarPlaceDetails.setVisibility(View.GONE);
                // Gson leaves absent JSON fields null. Only non-null address and phone replace the
                // current values, so a partial reply keeps what the arguments gave.
                PlaceDetails placeDetails = new Gson().fromJson(response.toString(), PlaceDetails.class);
                if (placeDetails != null && placeDetails.result != null) {
                    if (placeDetails.result.formatted_address != null) {
                        placeAddress = placeDetails.result.formatted_address;
                    }
                    if (placeDetails.result.formatted_phone_number != null) {
                        placePhone = placeDetails.result.formatted_phone_number;
                    }
                    showDetails(placeDetails.result.opening_hours != null ? placeDetails.result.opening_hours.weekday_text : null);
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    private void initListener() {
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
        toolbar.setNavigationOnClickListener(v -> close());
        if (getActivity() instanceof MainActivity) {
            // Only one back listener is kept; once this fragment is gone it lets Back through.
            ((MainActivity) getActivity()).setOnBackClickListener(() -> {
                if (isAdded()) {
                    close();
                    return true;
                }
                return false;
            });
        }

        // Hiding the button is enough: the listener below is still attached, but a gone view
        // receives no clicks.
        if (!CommonFunctions.checkUserAccountPermission("create", getContext())) {
            buttonCreateAccount.setVisibility(View.GONE);
        }
        buttonCreateAccount.setOnClickListener(v -> {
            // The cached customer is cleared and the place fields go as extras. When that activity
            // reports an account made from this place, onResume closes this screen.
            AppData.getInstance().setCustomers(null);
            Intent intent = new Intent(getContext(), CreateAccountActivity.class);
            intent.putExtra("PlaceName", placeName);
            intent.putExtra("PlaceAddress", placeAddress);
            intent.putExtra("Latitude", latitude);
            intent.putExtra("Longitude", longitude);
            intent.putExtra("PlacePhone", placePhone);
            startActivity(intent);
        });

        buttonAddToRoute.setOnClickListener(v -> addToRoute());
    }

    /**
     * Appends the place as a type 2 waypoint, the same way MapFragment adds a selected place. A
     * route holds at most 23 waypoints.
     */
    private void addToRoute() {
        // The context is null after detaching. Both the preferences and the toast need it.
        if (getContext() == null) {
            return;
        }
        BadgerUser user = BadgerPreferences.getBadgerUser(getContext());
        WayPoint wayPoint = new WayPoint();
        wayPoint.setAddress(placeAddress);
        wayPoint.setLat(latitude);
        wayPoint.setLng(longitude);
        if (user != null) {
            // The stop length comes from the saved user's default appointment length. It is left
            // unset when no user is stored.
            wayPoint.setLayover_minutes(user.default_appt_length);
        }
        // Point text puts longitude before latitude. For example, lat "41.5" and lng "-87.6" give
        // "POINT (-87.6 41.5)".
        wayPoint.setLocation("POINT (" + wayPoint.getLng() + " " + wayPoint.getLat() + ")");
        // A random id on each add, so adding the same place twice gives two separate waypoints.
        wayPoint.setId(UUID.randomUUID().toString());
        wayPoint.type = 2;
        wayPoint.setName(placeName);
        // Empty customer and location ids mark this stop as not belonging to an account.
        wayPoint.customer_id = "";
        wayPoint.location_id = "";
        wayPoint.setPlace_id(placeReference);

        BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
        if (badgerRoute == null) {
            badgerRoute = new BadgerRoute();
            badgerRoute.isSaved = false;
            badgerRoute.isOptimized = false;
        } else {
            // Example: a route with 22 waypoints accepts a 23rd; at 23, adding one more makes 24,
            // which exceeds 23, so the alert shows and nothing is saved.
            if (badgerRoute.waypoints.size() + 1 > 23) {
                CommonFunctions.showAlertDialog(getContext(), getResources().getString(R.string.Alert), getResources().getString(R.string.cantAddMoreThan23Route));
                return;
            }
            badgerRoute.isOptimized = false;
            badgerRoute.isSaved = false;
            // Only an existing route is flagged for reload. Either way it is marked unsaved and
            // unoptimized, because the stops changed.
            badgerRoute.reload = true;
        }
        // Read before the add, so the position is the index the waypoint takes: 0 for the first, n
        // for a route of n stops.
        wayPoint.setPosition(wayPoint.modPostion = badgerRoute.getWaypoints().size());
        badgerRoute.waypoints.add(wayPoint);
        Toast.makeText(getContext(), "Added", Toast.LENGTH_SHORT).show();
        // The whole route is written back as JSON, replacing the stored one.
        BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBadgeValue(badgerRoute.getWaypoints().size());
            if (((MainActivity) getActivity()).mapFragment != null) {
                ((MainActivity) getActivity()).mapFragment.showPolyLineForAddedRoute();
            }
        }
    }

    /**
     * CreateAccountActivity sets accountFromPlaceCreated once it saved an account from a place;
     * the place is then an account, so this screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppData.isAccountFromPlaceCreated()) {
            // The flag is reset before closing so it acts only once.
            AppData.setAccountFromPlaceCreated(false);
            close();
        }
    }

    private void close() {
        if (getActivity() != null) {
            // popBackStack pops the most recent back-stack entry.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
