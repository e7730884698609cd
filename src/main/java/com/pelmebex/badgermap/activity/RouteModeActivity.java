/*
 * Shows the saved route on a map and lets the user step through its stops one at a time. Drawing
 * waits until the map is ready and location permission is held; then the route polyline is drawn
 * and the start, waypoint and end markers are added to plannerMarkers in that order. A separate
 * selection marker records, in its snippet, the index of the selected stop in that list. The
 * Previous and Next buttons and marker taps move the selection by rewriting that snippet and
 * position. The check-in, navigate and customer actions read the WayPoint tag of the marker at
 * that index. The system bars are hidden whenever the window regains focus.
 */
package com.pelmebex.badgermap.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the map-ready callback, the Play services client's connection callbacks and a
 * location listener, so all of these calls arrive on this one instance.
 */
public class RouteModeActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private TextView textStart, textNavigate, textCheckIn, viewRouteButton, textPrevious, textNext;
    private ImageView locateMe;
    boolean statusOfGPS;
    public GoogleMap googleMaps;
    private static final int REQUEST_CODE_FOR_PERMISSIONS = 10;
    private MarkerOptions markerOptionsStart;
    private MarkerOptions markerOptionsEnd;
    private MarkerOptions routeMarkerOptions;
    /**
     * Stops the user can step through, in route order: the start marker (if any) at index 0, then
     * each waypoint that had coordinates and an icon, then the end marker last. Every selection
     * index refers to this list.
     */
    private List<Marker> plannerMarkers;
    private Marker startMarker = null;
    private Marker endMarker = null;
    BadgerRoute currentRoute;
    Button btnEndRouteMode;
    private Polyline routeModePolyline;
    /**
     * Sphere radius used by the metre-to-degree conversions below; metres are divided by it to get
     * radians.
     */
    private static final double EARTHRADIUS = 6366198;
    public static final String CUSTOMER_NAME = "name";
    private TextView customerName;
    private GoogleApiClient googleApiClient;

    /**
     * Separate marker drawn over the selected stop at zIndex 999. Its snippet holds the selected
     * index into plannerMarkers as a decimal string. It stays null when no waypoint marker was
     * added, which makes Previous, Next, check-in, navigate and the name tap do nothing.
     */
    private Marker currentMarker = null;

    private ImageView createCheckIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Logcat().checkLogFileSize(RouteModeActivity.this);
        setContentView(R.layout.activity_route_mode);
        // initUI must run before initListener, because the listeners are attached to the views it
        // looks up.
        initUI();
        initializeMap();
        initListener();
        // The stored route read by drawPolyLine and addPlannerMarkers once the map is ready; both
        // check it for null before drawing.
        currentRoute = BadgerPreferences.getBadgerRoute(RouteModeActivity.this);
    }

    private void initializeMap() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.liteMode(true)
                .mapToolbarEnabled(true);

        if (googleMaps == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager()
                    .findFragmentById(R.id.mapRouteModeFragment);
            // The map arrives later through onMapReady, and nothing is drawn before then.
            mapFragment.getMapAsync(this);
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Records only whether the GPS provider is enabled at creation time; it stays false
            // when the location service is unavailable.
            statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Builds bounds covering both marker positions plus a square reaching 709 metres in each
     * direction from their midpoint. Two close or identical points therefore still give a box
     * about 1418 metres on a side. At the equator, 709 m is about 0.00638 degrees of latitude and
     * of longitude.
     */
    public LatLngBounds createBoundsWithMinDiagonal(MarkerOptions markerOptionsStart, MarkerOptions markerOptionsEnd) {
        LatLng southwestLatLng, northeastLatLng;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(markerOptionsStart.getPosition());
        boundsBuilder.include(markerOptionsEnd.getPosition());

        LatLngBounds bounds = boundsBuilder.build();
        LatLng center = bounds.getCenter();

        double instanceSquareArm = 709;
        //getting the right square corner
        northeastLatLng = move(center, instanceSquareArm, instanceSquareArm);
        //getting the left square corner
        southwestLatLng = move(center, -instanceSquareArm, -instanceSquareArm);

        // Including more points only enlarges the existing box, so markers already farther apart
        // than the square keep their own extent.
        boundsBuilder = boundsBuilder.include(southwestLatLng);
        boundsBuilder.include(northeastLatLng);
        bounds = boundsBuilder.build();

        return bounds;
    }

    /**
     * Offsets a point by a distance in metres on a locally flat model: the north distance changes
     * only latitude, and the east distance changes only longitude, scaled for the point's
     * latitude.
     */
    private static LatLng move(LatLng startLL, double toNorth, double toEast) {
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude
                + lonDiff);
    }

    /**
     * A parallel's radius shrinks by cos(latitude), so each metre covers more degrees of longitude
     * as latitude rises. Example: 709 m east at 60° uses a radius of 3183099 m, giving about
     * 0.01276 degrees, twice the equator value. Near the poles cos approaches zero and the result
     * grows without bound.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * Example: 709 / 6366198 ≈ 0.0001114 rad ≈ 0.00638 degrees.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    private void initListener() {
        // Opens check-in for the selected stop. Start and end markers carry no tag, so the null
        // check stops the action for them. Only waypoint markers, tagged with their WayPoint, get
        // through.
        textCheckIn.setOnClickListener(view -> {
            if (plannerMarkers != null && currentMarker != null) {
                WayPoint wayPoint = (WayPoint) plannerMarkers.get(Integer.parseInt(currentMarker.getSnippet())).getTag();
                if (wayPoint != null) {
                    Intent intent = new Intent(RouteModeActivity.this, CreateCheckInActivity.class);
                    intent.putExtra("Customer ID", wayPoint.customer_id);
                    startActivity(intent);
                }
            }
        });

        btnEndRouteMode.setOnClickListener(view -> finish());

        viewRouteButton.setOnClickListener(view -> {
            Intent intent = new Intent(RouteModeActivity.this, RouteModeHelperActivity.class);
            intent.putExtra("tag", "View Route");
            startActivity(intent);
        });

        // Moves the selection back one stop and wraps around: from index 0 it jumps to the last
        // marker, which is the end marker when the route has one. With 5 markers, 0 goes to 4 and
        // 3 goes to 2. The list is non-empty whenever currentMarker exists, because the selection
        // marker is created only after a waypoint marker has been added.
        textPrevious.setOnClickListener(view -> {
            if (currentMarker != null) {
                int currentPosition = Integer.parseInt(currentMarker.getSnippet());
                if (currentPosition == 0) {
                    currentPosition = plannerMarkers.size() - 1;
                    currentMarker.setSnippet("" + currentPosition);
                    currentMarker.setPosition(plannerMarkers.get(currentPosition).getPosition());
                    customerName.setText(plannerMarkers.get(currentPosition).getTitle());
                } else {
                    currentMarker.setSnippet("" + (currentPosition - 1));
                    currentMarker.setPosition(plannerMarkers.get(currentPosition - 1).getPosition());
                    customerName.setText(plannerMarkers.get(currentPosition - 1).getTitle());
                }

                // Shows Start in green when the selection sits on startMarker's index, End in the
                // primary color on endMarker's index, and hides the label for waypoints. Comparing
                // snippets works because the start and end snippets both equal their list indexes.
                if (startMarker != null && Integer.parseInt(startMarker.getSnippet()) == Integer.parseInt(currentMarker.getSnippet())) {
                    textStart.setVisibility(View.VISIBLE);
                    textStart.setText(R.string.textStart);
                    textStart.setBackgroundTintList(getResources().getColorStateList(R.color.greenA700, getTheme()));
                } else if (endMarker != null && Integer.parseInt(endMarker.getSnippet()) == Integer.parseInt(currentMarker.getSnippet())) {
                    textStart.setText(R.string.textEnd);
                    textStart.setVisibility(View.VISIBLE);
                    textStart.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary, getTheme()));
                } else {
                    textStart.setVisibility(View.GONE);
                }

                // Centers the map on the new selection at a fixed zoom level of 10.
                RouteModeActivity.this.googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), 10f));

            }
        });

        // Mirror of Previous: the last index wraps to 0. With 5 markers, 4 goes to 0 and 1 goes to
        // 2.
        textNext.setOnClickListener(view -> {
            if (currentMarker != null) {
                int currentPosition = Integer.parseInt(currentMarker.getSnippet());

                if (currentPosition == (plannerMarkers.size() - 1)) {
                    currentMarker.setSnippet("" + 0);
                    currentMarker.setPosition(plannerMarkers.get(0).getPosition());
                    customerName.setText(plannerMarkers.get(0).getTitle());
                } else {
                    currentMarker.setSnippet("" + (currentPosition + 1));
                    currentMarker.setPosition(plannerMarkers.get(currentPosition + 1).getPosition());
                    customerName.setText(plannerMarkers.get(currentPosition + 1).getTitle());
                }

                if (startMarker != null && Integer.parseInt(startMarker.getSnippet()) == Integer.parseInt(currentMarker.getSnippet())) {
                    textStart.setVisibility(View.VISIBLE);
                    textStart.setText(R.string.textStart);
                    textStart.setBackgroundTintList(getResources().getColorStateList(R.color.greenA700, getTheme()));
                } else if (endMarker != null && Integer.parseInt(endMarker.getSnippet()) == Integer.parseInt(currentMarker.getSnippet())) {
                    textStart.setText(R.string.textEnd);
                    textStart.setVisibility(View.VISIBLE);
                    textStart.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary, getTheme()));
                } else {
                    textStart.setVisibility(View.GONE);
                }

                // Uses the zoom saved by the camera move listener set up in onMapReady, so
                // stepping forward keeps the zoom last shown.
                RouteModeActivity.this.googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), BadgerPreferences.getZoom(RouteModeActivity.this)));

            }
        });

        // Opens customer details only for waypoints whose type is 1. Start and end markers have no
        // tag, and waypoints of any other type are ignored.
        customerName.setOnClickListener(view -> {
            if (currentMarker != null) {
                Marker marker = plannerMarkers.get(Integer.parseInt(currentMarker.getSnippet()));
                if (marker.getTag() != null) {
                    WayPoint wayPoint = (WayPoint) marker.getTag();
                    if (wayPoint.type == 1) {
                        Intent intent = new Intent(RouteModeActivity.this, RouteModeHelperActivity.class);
                        intent.putExtra("id", wayPoint.customer_id);
                        intent.putExtra("name", wayPoint.getName());
                        intent.putExtra("tag", "Customer");
                        startActivity(intent);
                    }
                }
            }
        });

        textNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (plannerMarkers != null && currentMarker != null) {
                    WayPoint wayPoint = (WayPoint) plannerMarkers.get(Integer.parseInt(currentMarker.getSnippet())).getTag();
                    if (wayPoint != null) {
                        String latitude = wayPoint.lat;
                        String longitude = wayPoint.lng;
                        // Builds a navigation URI from the waypoint's raw coordinate strings; for
                        // example, lat "12.5" and lng "-3.25" give google.navigation:q=12.5,-3.25.
                        // setPackage limits the intent to the Google Maps app.
                        String uri = "google.navigation:q=" + latitude + "," + longitude;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void initUI() {
        textStart = findViewById(R.id.textStart);
        textNavigate = findViewById(R.id.textNavigate);
        textCheckIn = findViewById(R.id.textCheckIn);
        btnEndRouteMode = findViewById(R.id.btnEndRouteMode);
        viewRouteButton = findViewById(R.id.viewRouteButton);
        textPrevious = findViewById(R.id.textPrevious);
        textNext = findViewById(R.id.textNext);
        customerName = findViewById(R.id.txtWayPointName);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reapplies the layout flags without the hide flags, so the system bars show again as the
        // activity closes.
        showSystemUI();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied each time the window regains focus, because the bars can
        // come back while focus is elsewhere.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUI() {
        // Hides both the navigation and status bars while the content keeps a stable full-screen
        // layout. The IMMERSIVE flag lets an edge swipe reveal the bars without handing that swipe
        // to the app.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request sent from onMapReady uses this code.
        if (requestCode == REQUEST_CODE_FOR_PERMISSIONS) {

            // Only the first result is checked, and it belongs to ACCESS_COARSE_LOCATION, the
            // first permission in the request. An empty array, as delivered when the request is
            // interrupted, draws nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                buildGoogleApiClient();

                // onMapReady skipped the drawing while permission was missing, so this path
                // enables the location layer and gestures and draws the route line and markers.
                googleMaps.setMyLocationEnabled(true);
                googleMaps.getUiSettings().setMapToolbarEnabled(true);

                googleMaps.getUiSettings().setAllGesturesEnabled(true);
                googleMaps.getUiSettings().setMyLocationButtonEnabled(false);
                googleMaps.getUiSettings().setRotateGesturesEnabled(false);

                drawPolyLine();
                addPlannerMarkers();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        location.getLatitude();
        location.getLongitude();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void buildGoogleApiClient() {
        // Registers this activity only for connection callbacks. connect() returns at once, and
        // the result is reported later through onConnected or the failure path.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMaps = googleMap;

        // Below Android 6.0 (M), location permissions are granted at install, so setup runs
        // directly. From M on, both permissions must be granted at runtime; otherwise drawing
        // waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                // Turns on the my-location layer but hides its button, and leaves every gesture
                // enabled except rotation.
                googleMaps.setMyLocationEnabled(true);
                googleMaps.getUiSettings().setMapToolbarEnabled(true);

                googleMaps.getUiSettings().setAllGesturesEnabled(true);
                googleMaps.getUiSettings().setMyLocationButtonEnabled(false);
                googleMaps.getUiSettings().setRotateGesturesEnabled(false);

                drawPolyLine();
                addPlannerMarkers();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_FOR_PERMISSIONS);
            }
        } else {
            buildGoogleApiClient();
            googleMaps.setMyLocationEnabled(true);
            googleMaps.getUiSettings().setMapToolbarEnabled(true);

            googleMaps.getUiSettings().setAllGesturesEnabled(true);
            googleMaps.getUiSettings().setMyLocationButtonEnabled(false);
            googleMaps.getUiSettings().setRotateGesturesEnabled(false);

            drawPolyLine();
            addPlannerMarkers();
        }

        // Only markers in plannerMarkers move the selection; any other marker gives index -1 and
        // is ignored, as is every marker while there is no selection marker. Returning true
        // consumes the click, so the map's default info window and centering do not run.
        googleMaps.setOnMarkerClickListener(marker -> {
            int index = plannerMarkers.indexOf(marker);
            if (index >= 0 && currentMarker != null) {
                currentMarker.setPosition(plannerMarkers.get(index).getPosition());
                currentMarker.setSnippet("" + index);
                customerName.setText(marker.getTitle());
                RouteModeActivity.this.googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), 15));
            }
            return true;
        });
        // Saves the zoom on every camera move, including the animations this activity starts
        // itself, so Next reuses whatever zoom was last shown.
        googleMaps.setOnCameraMoveListener(() -> BadgerPreferences.setZoom(RouteModeActivity.this, googleMaps.getCameraPosition().zoom));
    }

    /**
     * Draws the route polyline on the map
     */
    public void drawPolyLine() {
        // Needs at least two waypoints and a non-empty encoded polyline. A route with one waypoint
        // or none still gets markers but no line.
        if (currentRoute != null && currentRoute.waypoints != null && currentRoute.waypoints.size() > 1 && !currentRoute.polyline.isEmpty()) {
            // CommonFunctions.decodePoly turns the stored polyline string into the points added
            // below, in order.
            List<LatLng> decodedPolyLineIntoLatLngList = CommonFunctions.decodePoly(currentRoute.polyline);
            // geodesic(true) draws each segment along the great circle between its ends; the width
            // is in screen pixels.
            PolylineOptions options = new PolylineOptions().width(10).color(Color.parseColor("#00b3fd")).geodesic(true);
            for (int z = 0; z < decodedPolyLineIntoLatLngList.size(); z++) {
                LatLng point = decodedPolyLineIntoLatLngList.get(z);
                options.add(point);
            }
            routeModePolyline = googleMaps.addPolyline(options);
        }
    }

    /**
     * Adds the start, waypoint and end markers of the route to the map
     */
    private void addPlannerMarkers() {
        // The list is rebuilt from scratch on each call. Markers already on the map are not
        // removed here.
        plannerMarkers = new ArrayList<>();

        try {
            // The start marker needs coordinates and a start address. Its snippet "0" matches its
            // index at the head of plannerMarkers.
            if (currentRoute != null && !currentRoute.startLatitude.isEmpty() && !currentRoute.startLongitude.isEmpty() && !currentRoute.getStart_address().isEmpty()) {
                AssetManager assetManager = getAssets();
                InputStream istr = assetManager.open("RouteMarkers/route-marker-start@3x.png");
                Bitmap bm = BitmapFactory.decodeStream(istr);
                markerOptionsStart = new MarkerOptions();
                markerOptionsStart.position(new LatLng(Double.parseDouble(currentRoute.startLatitude), Double.parseDouble(currentRoute.startLongitude)));
                markerOptionsStart.title(currentRoute.getStart_address());
                markerOptionsStart.icon(BitmapDescriptorFactory.fromBitmap(bm));
                markerOptionsStart.anchor(0.35f, 1.0f).title(currentRoute.getStart_address()).snippet("0");
                startMarker = googleMaps.addMarker(markerOptionsStart);
                plannerMarkers.add(startMarker);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (currentRoute != null && currentRoute.getWaypoints().size() > 0) {
            // i is the index the next waypoint marker will take in plannerMarkers: 1 after a start
            // marker, otherwise 0.
            int i = startMarker != null ? 1 : 0;
            // Icons are chosen by letter, and char 97 is 'a', so waypoints use route-marker-a, -b,
            // -c and so on. Waypoint snippets hold that letter, not an index, so the selection
            // index lives only in currentMarker's snippet.
            int alpha = 97;
            for (WayPoint point : currentRoute.getWaypoints()) {
                // Waypoints with an empty latitude or longitude are skipped and use up neither a
                // letter nor an index.
                if ((!point.getLat().isEmpty() && !point.getLng().isEmpty())) {
                    try {
                        AssetManager assetManager = getAssets();
                        InputStream istr = assetManager.open("RouteMarkers/route-marker-" + (char) alpha + "@3x.png");
                        Bitmap bm = BitmapFactory.decodeStream(istr);
                        routeMarkerOptions = new MarkerOptions();
                        Marker m = googleMaps.addMarker(routeMarkerOptions.position(new LatLng(Double.parseDouble(point.getLat()), Double.parseDouble(point.getLng())))
                                .icon(BitmapDescriptorFactory.fromBitmap(bm))
                                .anchor(0.35f, 1.0f).title(point.getName()).snippet("" + (char) alpha));
                        m.setTag(point);
                        plannerMarkers.add(m);
                        // True only for the first waypoint actually added, so the single selection
                        // marker is created once.
                        if (alpha == 97) {

                            // With no start marker, the selection starts on this first waypoint,
                            // whose index i is 0.
                            if (startMarker == null) {
                                Bitmap selectedBitmap = BitmapFactory.decodeStream(assetManager.open("RouteMarkers/map-marker-selected-lrg@3x.png"));
                                currentMarker = googleMaps.addMarker(new MarkerOptions()
                                        .position(new LatLng(Double.parseDouble(point.getLat()), Double.parseDouble(point.getLng())))
                                        .icon(BitmapDescriptorFactory.fromBitmap(selectedBitmap))
                                        .anchor(0.35f, 1.0f).title(point.getName()).zIndex(999).snippet(i + ""));

                            } else {
                                Bitmap selectedBitmap = BitmapFactory.decodeStream(assetManager.open("RouteMarkers/map-marker-selected-lrg@3x.png"));
                                // With a start marker, the selection starts on it at index 0 and
                                // the Start label is shown.
                                currentMarker = googleMaps.addMarker(new MarkerOptions()
                                        .position(startMarker.getPosition())
                                        .icon(BitmapDescriptorFactory.fromBitmap(selectedBitmap))
                                        .anchor(0.35f, 1.0f).title(startMarker.getTitle()).zIndex(999).snippet("0"));
                                textStart.setVisibility(View.VISIBLE);
                                textStart.setText(R.string.textStart);
                                textStart.setBackgroundTintList(getResources().getColorStateList(R.color.greenA700, getTheme()));
                            }
                            customerName.setText(currentMarker.getTitle());
                            RouteModeActivity.this.googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), 15));
                        }

                        // Both counters advance only after a marker was added. An asset failure
                        // leaves them unchanged, so the next waypoint gets the same letter and
                        // index.
                        alpha = alpha + 1;
                        i = i + 1;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // DESTINATION MARKER
        if (currentRoute != null && !currentRoute.destinationLatitude.isEmpty() && !currentRoute.destinationLongitude.isEmpty()) {
            try {
                AssetManager assetManager = getAssets();
                InputStream istr = assetManager.open("RouteMarkers/route-marker-end@3x.png");
                Bitmap bm = BitmapFactory.decodeStream(istr);
                markerOptionsEnd = new MarkerOptions();
                markerOptionsEnd.position(new LatLng(Double.parseDouble(currentRoute.destinationLatitude), Double.parseDouble(currentRoute.destinationLongitude)));
                markerOptionsEnd.title(currentRoute.getDestination_address());
                markerOptionsEnd.icon(BitmapDescriptorFactory.fromBitmap(bm));
                // The snippet is the list size before the add, which is the end marker's own
                // index. Example: a start marker plus three waypoints gives size 4, so the end
                // marker gets "4" and sits at index 4.
                markerOptionsEnd.anchor(0.35f, 1.0f).title(currentRoute.destination_address).snippet("" + plannerMarkers.size() + "");
                endMarker = googleMaps.addMarker(markerOptionsEnd);
                plannerMarkers.add(endMarker);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Fits every stop on screen, passing the full display size as the map size. The padding is
        // 10% of the screen width, e.g. 108 px on a 1080-px-wide screen.
        if (plannerMarkers != null && plannerMarkers.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < plannerMarkers.size(); i++) {
                builder.include(plannerMarkers.get(i).getPosition());
            }
            LatLngBounds bounds = builder.build();
            int width = this.getResources().getDisplayMetrics().widthPixels;
            int height = this.getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            googleMaps.animateCamera(cu);
        }
    }
}
