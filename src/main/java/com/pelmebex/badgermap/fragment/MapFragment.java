package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.AddAppointment;
import com.pelmebex.badgermap.activity.CreateAccountActivity;
import com.pelmebex.badgermap.activity.LassoActivity;
import com.pelmebex.badgermap.activity.LayersActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.Multiple_Accounts;
import com.pelmebex.badgermap.activity.PlacesActivity;
import com.pelmebex.badgermap.activity.VisualizeActivity;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.database.Cursors;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerColorizeEntity;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerLocation;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.CustomerAtLocation;
import com.pelmebex.badgermap.domain.LocationAccount;
import com.pelmebex.badgermap.domain.LocationBound;
import com.pelmebex.badgermap.domain.MyEvent;
import com.pelmebex.badgermap.domain.PlaceDetails;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.googlePlaces.GetNearbyPlacesData;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.utils.UserLastFocusArea;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.UUID;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * The map handed over in onMapReady; it stays null until the asynchronous load finishes, and
     * most map calls in this class dereference it without waiting.
     */
    public GoogleMap googleMaps;
    public static final String PLACE_REFERENCE = "place_reference";
    private static final int REQUEST_CODE_FOR_PERMISSIONS = 10;
    private static final int REQUEST_CODE_CALENDAR_MAP = 111;
    private View rootView;
    /**
     * At construction the fragment has no host yet, so getContext() gives null here; onAttach and
     * onCreateView store the real context before any listener reads this field.
     */
    private Context context = getContext();
    /**
     * Centre of the nearby-place search built in getUrl; getUrl returns null instead of a URL
     * while either coordinate is exactly 0.0.
     */
    private double latitude = 0.0;
    /**
     * Point of the last long press with create permission, handed to CreateAccountActivity when
     * the create-account marker is tapped.
     */
    private double createAccountLatitude = 0.0;
    private double longitude = 0.0;
    private double createAccountLongitude = 0.0;
    /**
     * Position of the first location of the first customer in the point lookup answer; the
     * customer marker is placed there when no cached location was hit.
     */
    private double multiple_Account_latitude = 0.0;
    private double multiple_Account_longitude = 0.0;
    /**
     * The marker currently shown as selected, usually a place marker; its icon goes back to the
     * unselected drawable when the selection moves elsewhere.
     */
    private Marker locationMarker = null;
    /**
     * The customer marker placed after a tap on an account; lastCustomerClicked points at the same
     * marker once the server answer has been tagged onto it.
     */
    private Marker customerMarker = null;
    /**
     * Non-null while a place marker is selected; openBottomView, the banner click, navigate and
     * AddToRoute take their place branches only when it is set.
     */
    private Marker lastClicked = null;
    private Marker lastCustomerClicked = null;
    /**
     * The one pending create-account marker from a long press; lastCreateNewAccountMarker mirrors
     * it so the next long press, tap or marker click can remove it.
     */
    private Marker createNewAccountMarker = null;
    private Marker lastCreateNewAccountMarker;
    /**
     * Marker placed by initializeMapWithAddress; while it exists, a click on any marker only
     * removes it.
     */
    private Marker centreOnMapMarker = null;
    /**
     * Marker placed by initializeMapWithAddressForPlaceCenterOnMap; the next marker click or map
     * tap removes it.
     */
    private Marker placeCentreOnMarker = null;
    private Marker currentMarker;
    /**
     * The current tile overlay; getTileUrl removes it before adding the next, so one overlay is on
     * the map at a time.
     */
    private TileOverlay tileOverlay;
    /**
     * Parsed answer of the last point lookup in didTapOnMap, which becomes the tag of the customer
     * marker.
     */
    private CustomerAtLocation customerAtLocation = null;
    /**
     * Banner slide animations, loaded in colorizeVisibility; openBanner and closeBanner start
     * them, so colorizeVisibility has to have run first, which onResume does.
     */
    private Animation animBottomUp;
    private Animation animDown;
    private String centreOnMapCustomerId;
    private OnFragmentInteractionListener mListener;
    private LatLng latLng;
    BadgerUser user;
    /**
     * The account or accounts the banner is about, read from a marker tag; openBottomView sets it
     * to null when a place is selected, which steers route, navigate and appointment actions to
     * their place branches.
     */
    private CustomerAtLocation custom = null;
    private String lastSelectedPlace = "";
    private GoogleApiClient googleApiClient;
    /**
     * Rows read by getValues; each call replaces the list.
     */
    private ArrayList<String> values;
    public Toolbar toolbar;
    /**
     * Written and returned by the tile provider for each tile; the provider method is synchronized
     * because every tile request shares this field.
     */
    private URL url;
    /**
     * Legend colours from the colorizeColors resource array, indexed by entry position.
     */
    private String[] colorizeColors;
    /**
     * Legend labels from the colorize string split on "|", and their count; getTextViews sets
     * both, and the legend click reuses them to expand or collapse.
     */
    private String[] splitFlex;
    private int flexBoxlength;
    private LinearLayout linearLayoutCreateAccount;
    private LinearLayout tableRowFiltersActive;
    private LinearLayout tableRowName;
    public ConstraintLayout constraintColorizeNumeric;
    public ConstraintLayout constraintMainColorize;
    private ConstraintLayout layoutName;
    public TextView toolBarTitle;
    public TextView textMin;
    public TextView textMax;
    public TextView customer_name;
    public TextView customer_address;
    public TextView txtColorizeName;
    public ImageView imgMenuLegend;
    private ImageView imgGradient;
    private ImageView imgLocateMe;
    private ImageView imgLasso;
    public Button customerRoute;
    public Button customerNavigate;
    public Button button_redue_places;
    public FlexboxLayout flexBoxLayout;
    ProgressBar progressBar, progressSpinner;
    /**
     * Tag of the selected place marker, read with the keys name, reference, vicinity, lat and lng.
     */
    HashMap<String, String> googlePlace = new HashMap<>();
    PlaceDetails placeDetails = new PlaceDetails();
    /**
     * True while touches on the map frame draw a lasso instead of moving the map.
     */
    Boolean isDrawingLasso = false;
    boolean statusOfGPS;
    private FrameLayout mapLayout;
    private Polygon polygon;
    Circle circle;
    /**
     * Every stroke drawn during the lasso gesture, removed in Draw_Map when the finger lifts.
     */
    private List<Polyline> lassoPolylines = new ArrayList<>();
    private Polyline polyline;
    /**
     * Points of the lasso gesture in progress; Draw_Map clears them after building the polygon or
     * discarding a gesture that is too short.
     */
    private List<LatLng> lassoPoints = new ArrayList<>();
    private PolygonOptions rectOptions;
    /**
     * True while the legend shows six entries and a "view more..." link; the legend click uses it
     * to choose between expanding and collapsing.
     */
    private boolean legendCollapsed;
    public ListFragment listFragment = new ListFragment();
    public boolean redoSearchButtonClicked = false;
    /**
     * Zoom seen at the last camera idle; a change against it triggers a tile rebuild, so starting
     * at 2.0 makes the first idle at any other zoom rebuild the tiles.
     */
    private float previousZoomLevel = 2.0f;
    Timer timer = new Timer();
    /**
     * Reused holder for the camera target and zoom, saved as JSON per user on each camera idle and
     * read back in onMapReady.
     */
    public UserLastFocusArea userLastFocusArea = new UserLastFocusArea();
    /**
     * The drawn route line and its markers, lettered stops plus origin and destination; the marker
     * click listener ignores these markers and showPolylineOnMap removes them before redrawing.
     */
    private Polyline schedulePolyLine;
    private List<Marker> polyLineMarkers;

    /**
     * Active locations inside the visible area, cached in preferences by getVisibleRegionTiles and
     * read back on each tap.
     */
    private LocationBound locationBound;
    /**
     * Set in didTapOnMap when a cached location lies inside the tap circle; the server answer then
     * knows the customer marker is already placed.
     */
    private boolean customerFound = false;
    /**
     * Tap position as text with a '.' decimal point, later replaced by the hit location's exact
     * coordinates; sent to the point lookup and, with the truncated zoom, to Multiple_Accounts.
     */
    private String mapClicked_Latitude;
    private String mapClicked_Longitude;
    private int mapClicked_zoom;
    /**
     * Point-of-interest details read by the banner click; PlaceDetailsFragment opens from them
     * only with a non-empty place id.
     */
    private LatLng poiLatLng;
    private String poiName;
    private String poiPlaceId;
    private String poiAddress;
    /**
     * Whether this pager page is showing, kept by setUserVisibleHint; the route is redrawn after a
     * refresh only while it is true.
     */
    boolean isMapFragmentVisible = false;
    /**
     * Gate for the general selection step at the end of the marker click listener; each earlier
     * branch of that listener sets it to false.
     */
    private boolean poiMarker = false;

    /**
     * Inflates the layout, installs the toolbar as action bar, loads the signed-in user and asks
     * for the map, then finds the views and attaches their listeners.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // The toolbar's own title is emptied; toolBarTitle carries the Map or List label and opens
        // the switch popup.
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        new Logcat().checkLogFileSize(getContext());
        context = getContext();
        // The toolbar becomes the action bar before setHasOptionsMenu, so onCreateOptionsMenu
        // inflates menu_maps into it.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        }
        setHasOptionsMenu(true);
        if (getContext() != null) {
            // user is dereferenced later by AddToRoute, the tile URLs and the focus-area key, so
            // it has to be loaded before the map is ready.
            user = BadgerPreferences.getBadgerUser(getContext());
        }
        // With a saved route the new-route flag is cleared, so addPlannerMarkers does not fly the
        // camera to the route on this start.
        if(BadgerPreferences.getBadgerRoute(getContext())!=null) {
            AppData.getInstance().setNewRouteIdAdded(false);
        }
        // initUi must run before initListener, which attaches listeners to the views initUi finds;
        // the map itself arrives later in onMapReady.
        initializeMap();
        initUi(rootView);
        initListener();
        return rootView;
    }

    private void initializeMap() {
        new GoogleMapOptions().liteMode(true).mapToolbarEnabled(true);
        // getMapAsync calls onMapReady on this fragment once the child map fragment has its map.
        if (googleMaps == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            supportMapFragment.getMapAsync(this);
        }
    }

    /**
     * Gives half the shorter side of the visible region in metres, the radius of the nearby-place
     * search. Width is measured along the middle latitude of the far and near edges, height along
     * the middle longitude of the right and left edges. Example: a width of 2,400 m and a height
     * of 4,000 m give a diameter of 2,400 m and a radius of 1,200 m.
     */
    private double calculateVisibleRadius(VisibleRegion visibleRegion) {

        //Calculate the distances between points
        float[] distanceWidth = new float[1];
        float[] distanceHeight = new float[1];

        LatLng farRight = visibleRegion.farRight;
        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearRight = visibleRegion.nearRight;
        LatLng nearLeft = visibleRegion.nearLeft;

        Location.distanceBetween(
                (farLeft.latitude + nearLeft.latitude) / 2,
                farLeft.longitude,
                (farRight.latitude + nearRight.latitude) / 2,
                farRight.longitude,
                distanceWidth
        );

        Location.distanceBetween(
                farRight.latitude,
                (farRight.longitude + farLeft.longitude) / 2,
                nearRight.latitude,
                (nearRight.longitude + nearLeft.longitude) / 2,
                distanceHeight
        );

        // Visible diameter is the smaller of these two
        // Divide by 2 for the radius
        float visibleDiameter = (distanceWidth[0] < distanceHeight[0] ? distanceWidth[0] : distanceHeight[0]);

        return (double) visibleDiameter / 2;
    }


    /**
     * Connects a location client with the location API; onConnected then starts updates that
     * arrive in onLocationChanged.
     */
    private void buildGoogleApiClient() {
        if (getContext() != null) {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        }
    }

    /**
     * Runs the nearby-place search for the place name saved in preferences, centred on the
     * latitude and longitude fields and sized to the visible map. Without a saved name it clears
     * the map and closes the banner. The results are handled in GetNearbyPlacesData, which gets
     * the map and the URL.
     */
    private void getNearByPlaces() {

        if (getContext() != null) {
            if (BadgerPreferences.getPlaceName(getContext()) != null) {
                String placeName = BadgerPreferences.getPlaceName(getContext());
                if (!lastSelectedPlace.equalsIgnoreCase(placeName)) {
                    lastSelectedPlace = placeName;

                }

                Log.i("@placeSearch", "NearByPlace: " + placeName);

                redoButtonFadeOut();
                // The radius follows what is on screen: the visible region is measured again
                // before each search.
                VisibleRegion visibleRegion = googleMaps.getProjection().getVisibleRegion();

                //Caclulate the radius of the visible region
                double radius = calculateVisibleRadius(visibleRegion);

                // A stored previous name means earlier results must go: the name is consumed, the
                // marker fields are dropped and the map is cleared before the new search.
                if (BadgerPreferences.getPreviousPlaceName(getContext()) != null) {
                    //do what u have to do as previous saved same name exists
                    BadgerPreferences.setPreviousPlaceName(getContext(), null);
                    try {
                        // The fields are nulled together with clear(), because clear() takes the
                        // markers off the map while the fields would still refer to them.
                        clearMapMarkers();
                        googleMaps.clear();
                        Log.i("@placeSearch", "Google Maps Clear");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("@placeSearch", "Exception for GoogleMaps.clear(): " + e);
                    }
                }

                // getUrl returns null while either coordinate is exactly 0.0, as before the first
                // location update or camera idle, and the task is started with that null.
                String url = getUrl(latitude, longitude, radius, placeName, "");
                // The key parameter is masked before the URL is logged.
                Log.i("@placeSearch", "Url: " + (url != null ? url.replaceAll("key=[^&]*", "key=***") : null));
                // Passed as a two-element Object array, the map first and the URL second.
                Object[] DataTransfer = {googleMaps, url};
                GetNearbyPlacesData nearbyPlacesTask = new GetNearbyPlacesData(getContext());
                nearbyPlacesTask.execute(DataTransfer);
            } else {
                // Without a place name the redo button fades out and markers of any earlier search
                // are removed.
                redoButtonFadeOut();
                try {
                    clearMapMarkers();
                    googleMaps.clear();

                } catch (Exception e) {
                    Log.i("@placeSearch", "Exception Google Map Clear: " + e);
                    e.printStackTrace();
                }
                closeBanner();
            }


        }
    }

    /**
     * Forgets every selection marker field without touching the map; callers pair it with
     * googleMaps.clear(), which removes the markers themselves.
     */
    private void clearMapMarkers() {
        locationMarker = null;
        lastClicked = null;
        customerMarker = null;
        lastCustomerClicked = null;
        centreOnMapMarker = null;
        createNewAccountMarker = null;
        lastCreateNewAccountMarker = null;
        currentMarker = null;
        placeCentreOnMarker = null;
    }

    /**
     * Builds a Places Nearby Search URL with the name used as both name and keyword and an empty
     * pagetoken when there is none. Example: 40.7, -74.0, radius 1200.0 and "coffee shop" give
     * location=40.7,-74.0&radius=1200.0&name=coffee%20shop&keyword=coffee%20shop and so on. When a
     * coordinate is 0.0 it returns null and, if GPS is off, offers to open the location settings.
     */
    @SuppressLint("DefaultLocale")
    private String getUrl(double latitude, double longitude, double radius, String placeName, String pagetoken) {
        String url = null;
        if (latitude != 0.0 && longitude != 0.0) {
            StringBuilder googlePlacesUrl = new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json?");
            googlePlacesUrl.append("location=" + latitude + "," + longitude);
            googlePlacesUrl.append("&radius=" + radius);
            googlePlacesUrl.append("&name=" + placeName);
            googlePlacesUrl.append("&keyword=" + placeName);
            googlePlacesUrl.append("&sensor=false");
            googlePlacesUrl.append("&key=" + "YOUR_API_KEY");
            googlePlacesUrl.append("&pagetoken=" + pagetoken);
            url = googlePlacesUrl.toString();
            // Only spaces are escaped; any other reserved character in the place name goes into
            // the query as it is.
            url = url.replace(" ", "%20");
            return url;
        } else {
            if (getContext() != null) {
                LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (manager != null) {
                    boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!statusOfGPS) {
                        buildAlertMessageNoGps();
                    }
                }
            }
            return url;

        }

    }

    /**
     * Returns the "place" column of every placesList row whose trueFalse column is 1, in cursor
     * order; an empty result gives an empty list. A new database helper is opened on each call and
     * the cursor is closed before returning.
     */
    public ArrayList<String> getValues() {

        values = new ArrayList<String>();
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(getContext());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT * FROM placesList WHERE trueFalse =1 ", null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                values.add(cursor.getString(cursor.getColumnIndex("place")));// Add the item to your arraylist
            } while (cursor.moveToNext());
        }
        cursor.close();
        return values;
    }

    /**
     * Attaches the click handlers for the legend, locate-me, the Map/List title, the legend
     * button, the banner and its navigate and route buttons; it relies on the view fields set by
     * initUi.
     */
    @SuppressLint("SetTextI18n")
    private void initListener() {
        //************* Flex Box Layout Click *************************************

        flexBoxLayout.setOnClickListener(view -> {
            // legendCollapsed is set by the collapsed legend when it has more than six entries.
            if (legendCollapsed) {
                // Expanding rebuilds every entry and clears legendCollapsed, so the next tap
                // collapses.
                allFlexBoxLayout();

            } else {
                lessFlexBoxLayout();
            }
        });
        //************* locate me Icon Click *************************************
        imgLocateMe.setOnClickListener(v -> {
            // With GPS off only the settings offer appears. Otherwise the icon shows its active
            // state for 5 seconds and the camera flies to the last location update at zoom 15;
            // with no update yet latLng is null and a toast appears instead.
            if (getContext() != null) {
                LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (manager != null) {
                    boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!statusOfGPS) {
                        buildAlertMessageNoGps();
                    } else {
                        imgLocateMe.setImageResource(R.drawable.map_button_locateme_active);
                        Handler handler = new Handler();
                        handler.postDelayed(() -> imgLocateMe.setImageResource(R.drawable.map_button_locateme), 5000);
                        if (latLng != null) {
                            Log.i("@MapsFrag", "Locate Me: " + latLng);
                            googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
//                Moves the camera to center on the marker with a zoom value 15 out of 21
                        } else {
                            Toast.makeText(context, "It looks like GPS feature is not on high accuracy mode", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        //************* Top Bar Click *************************************
        toolBarTitle.setOnClickListener(v -> {
            // The first popup item is retitled to the other view, "List" while the map shows and
            // "Map" while the list shows. Choosing it puts a ListFragment into frameLayoutMapsList
            // on the back stack, or removes it and pops the stack to return to the map.
            CommonFunctions.hideSoftKeyPad(context, v);
            if (getContext() != null) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_maps_list, popup.getMenu());
                if (toolBarTitle.getText().toString().equalsIgnoreCase("Map")) {
                    popup.getMenu().getItem(0).setTitle(R.string.textList);
                } else {
                    popup.getMenu().getItem(0).setTitle(R.string.textMap);
                }
                popup.setOnMenuItemClickListener(item -> {
                    // The branch follows the shown title compared with the literal "Map", and the
                    // item is matched by its literal title, so the string resources have to read
                    // "Map" and "List" for the switch to happen.
                    if (toolBarTitle.getText().toString().equalsIgnoreCase("Map")) {
                        if (item.getTitle().equals("List")) {
                            // The redo-search button belongs to the map and is hidden when the
                            // list opens.
                            if (button_redue_places.getVisibility() == View.VISIBLE) {
                                button_redue_places.setVisibility(View.GONE);
                            }
                            toolBarTitle.setText(R.string.textList);
                            // A fresh ListFragment each time; the field keeps it so the Map choice
                            // and initializeMapWithAddress can remove it.
                            listFragment = new ListFragment();
                            if (getActivity() != null) {
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.frameLayoutMapsList, listFragment)
                                        .addToBackStack(null)
                                        .attach(listFragment)
                                        .commit();
                            }
                        }
                    } else {
                        if (item.getTitle().equals("Map")) {
                            toolBarTitle.setText(R.string.textMap);
                            if (getActivity() != null) {
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction trans = fragmentManager.beginTransaction();
                                trans.remove(listFragment);
                                trans.commit();
                                fragmentManager.popBackStack();
                            }
                        }
                    }
                    return true;
                });
                popup.show();
            }
        });

        //************* Menu Legend Click *************************************
        imgMenuLegend.setOnClickListener(v -> {
            // The legend panel toggles, with the active icon while it is open.
            Log.i("@btn", "MenuLegendWasClicked: ");
            if (constraintMainColorize.getVisibility() == View.VISIBLE) {
                constraintMainColorize.setVisibility(View.GONE);
                imgMenuLegend.setImageResource(R.drawable.map_button_legend);
            } else {
                constraintMainColorize.setVisibility(View.VISIBLE);
                imgMenuLegend.setImageResource(R.drawable.map_button_legend_active);
            }
        });
        //************* Bottom Layout Click ********************************
        layoutName.setOnClickListener(v -> {
            // Opens details for the current selection. With no place marker selected, one account
            // opens DetailsFragment and two or more open Multiple_Accounts; without an account the
            // point of interest is tried. With a place marker selected, PlaceDetailsFragment opens
            // from googlePlace.
            if (lastClicked == null) {
                // The temporary customer marker is removed from the map before leaving it, so it
                // is gone when the user comes back.
                if (customerMarker != null) {
                    customerMarker.remove();
                    customerMarker = null;
                }
                if (lastCustomerClicked != null) {
                    lastCustomerClicked.remove();
                    lastCustomerClicked = null;
                }

                if (custom != null) {
                    AppCompatActivity activity = (AppCompatActivity) v.getContext();
                    DetailsFragment detailsFragment2 = new DetailsFragment();
                    Bundle args2 = new Bundle();
                    // Fewer than two means one account, read at index 0; an empty customer list
                    // would throw here.
                    if (custom.getCustomers().size() < 2) {
                        CommonFunctions.detachAlreadyOpenedDetailsFragmentByTag(activity, "detailsFragmentTagFromAppointment",
                                "detailsFragmentTagFromRouteDetails", "detailsFragmentTagFromAccount");

                        // The account becomes the map's chosen customer and is stored as a recent
                        // account before DetailsFragment opens with its id under "id".
                        AppData.getInstance().setMapCustomerId(custom.getCustomers().get(0).getId());
                        CommonFunctions.addRecentAccountToDatabase(
                                custom.getCustomers().get(0).getId(), custom.getCustomers().get(0).getLast_name(), context);
                        args2.putString("id", custom.getCustomers().get(0).getId());
                        detailsFragment2.setArguments(args2);
                        AppData.getInstance().setcustomerClicked(true);
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                                .replace(R.id.frameLayoutMaps, detailsFragment2, "detailsFragmentTagFromMap")
                                .addToBackStack(null)
                                .attach(detailsFragment2).commit();
                    } else {
                        // The whole CustomerAtLocation goes as JSON under MULTIPLE_CUSTOMER,
                        // together with the tap position strings and the truncated zoom.
                        String list = new Gson().toJson(custom);
                        Intent intent = new Intent(getActivity(), Multiple_Accounts.class);
                        intent.putExtra("MULTIPLE_CUSTOMER", list);
                        intent.putExtra("MAP_CLICKED_LATITUDE", mapClicked_Latitude);
                        intent.putExtra("MAP_CLICKED_LONGITUDE", mapClicked_Longitude);
                        intent.putExtra("MAP_CLICKED_ZOOM", mapClicked_zoom);
                        startActivity(intent);
                    }
                } else if (poiLatLng != null && poiName != null) {
                    // A point of interest opens only with a non-empty place id, which
                    // PlaceDetailsFragment gets as Placereference.
                    if (poiPlaceId != null && !poiPlaceId.isEmpty()) {
                        AppCompatActivity activity = (AppCompatActivity) v.getContext();
                        PlaceDetailsFragment detailsFragment1 = new PlaceDetailsFragment();
                        Bundle args1 = new Bundle();
                        Log.i("@poi", "Name: " + poiName);
                        Log.i("@poi", "poiPlaceId: " + poiPlaceId);
                        Log.i("@poi", "Address: " + poiAddress);
                        Log.i("@poi", "Latitude: " + poiLatLng.latitude);
                        Log.i("@poi", "Longitude: " + poiLatLng.longitude);
                        args1.putString("PlaceName", poiName);
                        args1.putString("Placereference", poiPlaceId);
                        args1.putString("PlaceAddress", poiAddress);
                        args1.putString("Latitude", String.valueOf(poiLatLng.latitude));
                        args1.putString("Longitude", String.valueOf(poiLatLng.longitude));
                        detailsFragment1.setArguments(args1);
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                                .replace(R.id.frameLayoutMaps, detailsFragment1)
                                .addToBackStack(null)
                                .attach(detailsFragment1)
                                .commit();
                    }
                }
            } else if (googlePlace != null && googlePlace.get("reference") != null) {
                AppCompatActivity activity = (AppCompatActivity) v.getContext();
                PlaceDetailsFragment detailsFragment = new PlaceDetailsFragment();
                Bundle args = new Bundle();
                args.putString("PlaceName", googlePlace.get("name"));
                args.putString("Placereference", googlePlace.get("reference"));
                args.putString("PlaceAddress", googlePlace.get("vicinity"));
                args.putString("Latitude", googlePlace.get("lat"));
                args.putString("Longitude", googlePlace.get("lng"));
                detailsFragment.setArguments(args);
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                        .replace(R.id.frameLayoutMaps, detailsFragment)
                        .addToBackStack(null)
                        .attach(detailsFragment)
                        .commit();
            } else if (poiLatLng != null && poiName != null) {
                if (poiPlaceId != null && !poiPlaceId.isEmpty()) {
                    AppCompatActivity activity = (AppCompatActivity) v.getContext();
                    PlaceDetailsFragment detailsFragment1 = new PlaceDetailsFragment();
                    Bundle args1 = new Bundle();
                    args1.putString("PlaceName", poiName);
                    args1.putString("Placereference", poiPlaceId);
                    args1.putString("PlaceAddress", poiAddress);
                    args1.putString("Latitude", String.valueOf(poiLatLng.latitude));
                    args1.putString("Longitude", String.valueOf(poiLatLng.longitude));
                    detailsFragment1.setArguments(args1);
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                            .replace(R.id.frameLayoutMaps, detailsFragment1)
                            .addToBackStack(null)
                            .attach(detailsFragment1)
                            .commit();
                }
            }
        });

        //************* Navigate Button Click ********************************
        customerNavigate.setOnClickListener(v -> {
            // With no place marker selected the first account's address is the destination;
            // otherwise the place's vicinity text is.
            if (lastClicked == null) {
                // A geo: URI at 0,0 with a q query searches by the address text, encoded so that
                // "#" or "&" in it stays part of the query.
                if (custom != null && custom.getCustomers() != null && custom.getCustomers().size() > 0 && custom.getCustomers().get(0) != null) {
                    Intent navigation = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(custom.getCustomers().get(0).original_address)));
                    startActivity(navigation);
                }
            } else {
                if (googlePlace != null) {
                    Intent navigation = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(String.valueOf(googlePlace.get("vicinity")))));
                    startActivity(navigation);
                }
            }
        });

        //************* Route Button Click ********************************
        customerRoute.setOnClickListener(v -> {
            // bottomSheetView decides between adding to the route and opening a new appointment.
            bottomSheetView(getActivity());
        });


    }

    /**
     * Rebuilds the legend with every entry and a trailing "view less..." link. Each entry gets a
     * dot tinted from colorizeColors at its index, capped at index 29, so every entry from index
     * 29 on shares colorizeColors[29].
     */
    private void allFlexBoxLayout() {
        flexBoxLayout.removeAllViews();
        if (flexBoxlength > 0) {
            int i = 0;
            for (; i < flexBoxlength; i++) {
                // Clearing legendCollapsed here means the next tap on the legend collapses it again.
                legendCollapsed = false;
                TextView textView = new TextView(getContext());
                textView.setText(" " + splitFlex[i] + "  ");
                textView.setPadding(0, 6, 9, 5);
                textView.setTextSize(11);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.oval_1, 0, 0, 0);
                textView.setCompoundDrawablePadding(8);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                if (getContext() != null) {
                    textView.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.roboto_light), Typeface.NORMAL));
                }

                // The last entry's dot is grey, except for the "rn" colorize, where it takes its
                // palette colour like the others.
                if (i == (flexBoxlength - 1)) {
                    if (!(BadgerPreferences.getColorizeName(getContext()).equalsIgnoreCase("rn"))) {
                        changeDrawableColor(textView.getCompoundDrawables()[0], Color.GRAY);
                    } else {
                        if (i >= 29) {
                            changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[29]));
                        } else {
                            changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[i]));
                        }

                    }
                } else {
                    if (i >= 29) {
                        changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[29]));
                    } else {
                        changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[i]));
                    }
                }
                flexBoxLayout.addView(textView);
            }
            // After the loop i always equals flexBoxlength, so the link is always added.
            if (i == flexBoxlength) {
                TextView textView = new TextView(getContext());
                textView.setText("view less...");
                textView.setPadding(0, 6, 9, 5);
                textView.setTextSize(11);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlue));
                textView.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.roboto_light), Typeface.NORMAL));
                flexBoxLayout.addView(textView);
            }

        }
    }

    /**
     * Rebuilds the collapsed legend: the first six entries with tinted dots and, when there are
     * more, a "view more..." link. With six or fewer entries all are shown and legendCollapsed is
     * left as it was.
     */
    private void lessFlexBoxLayout() {
        flexBoxLayout.removeAllViews();
        if (flexBoxlength > 0) {
            int i = 0;
            for (; i < flexBoxlength; i++) {
                TextView textView = new TextView(getContext());
                // Only the first six entries are shown. At the seventh, the loop ends through i =
                // flexBoxlength and "view more..." is added, with legendCollapsed set so the next tap expands
                // the list.
                if (i < 6) {
                    textView.setText(" " + splitFlex[i] + "  ");
                    textView.setPadding(0, 6, 9, 5);
                    textView.setTextSize(11);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.oval_1, 0, 0, 0);
                    textView.setCompoundDrawablePadding(8);
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                    if (getContext() != null) {
                        textView.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.roboto_light), Typeface.NORMAL));
                    }
                    if (i == (flexBoxlength - 1)) {
                        if (!(BadgerPreferences.getColorizeName(getContext()).equalsIgnoreCase("rn"))) {
                            changeDrawableColor(textView.getCompoundDrawables()[0], Color.GRAY);
                        } else {
                            changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[i]));
                        }
                    } else {
                        changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[i]));
                    }
                    flexBoxLayout.addView(textView);
                } else {
                    i = flexBoxlength;
                    legendCollapsed = true;
                    textView.setText("view more...");
                    textView.setPadding(0, 6, 9, 5);
                    textView.setTextSize(11);
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlue));
                    textView.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.roboto_light), Typeface.NORMAL));
                    flexBoxLayout.addView(textView);
                }
            }

        }
    }

    /**
     * The route button's action depends on a saved preference: "Add to Route by default" adds at
     * once; any other non-empty value except "Give me the option each time" goes straight to the
     * appointment path; a missing, empty or "each time" value shows a bottom sheet with both
     * choices. The appointment path needs calendar permission and, to open directly, at least one
     * active calendar plus a default calendar; otherwise alertDialogForChooseCalendar appears.
     */
    private void bottomSheetView(FragmentActivity activity) {
        if (getContext() != null) {
            String addToRouteOrAddToCalendar = BadgerPreferences.getAddToRouteOrAddToCalendar(getContext());
            if ((addToRouteOrAddToCalendar != null && !addToRouteOrAddToCalendar.isEmpty()) && !addToRouteOrAddToCalendar.equals("Give me the option each time")) {
                if (addToRouteOrAddToCalendar.equals("Add to Route by default")) {
                    AddToRoute();
                } else {
                    if (checkCalendarPermissions(getContext())) {
                        if((BadgerPreferences.getActiveCalendarIds(getContext()) != null && BadgerPreferences.getActiveCalendarIds(getContext()).size() > 0) && BadgerPreferences.getDefaultCalendar(getContext()) != null) {
                            gotoAddAppointmentActivity();
                        }else {
                            alertDialogForChooseCalendar(activity);
                        }
                    } else {
                        requestCalendarPermissions();
                    }
                }
            } else {
                // Sheet items are told apart by their menu ids, addToCalendar and addToRoute.
                new BottomSheet.Builder(getContext(), R.style.BottomSheet_Dialog).sheet(R.menu.account_details_add_to).
                        listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.addToCalendar:
                                        if (!checkCalendarPermissions(getContext())) {
                                            requestCalendarPermissions();
                                        } else {
                                            if (getContext() != null) {
                                                if((BadgerPreferences.getActiveCalendarIds(getContext()) != null && BadgerPreferences.getActiveCalendarIds(getContext()).size() > 0) && BadgerPreferences.getDefaultCalendar(getContext()) != null) {
                                                    gotoAddAppointmentActivity();
                                                }else {
                                                    alertDialogForChooseCalendar(activity);
                                                }
                                            }
                                        }
                                        break;
                                    case R.id.addToRoute:
                                        AddToRoute();
                                        break;
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * On OK the host moves to view pager tab 3, but only when it is MainActivity, checked with
     * getLocalClassName, which gives the class name relative to the app package; the cast uses the
     * context field.
     */
    private void alertDialogForChooseCalendar(FragmentActivity activity) {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Please choose the calendar you would like to allow");
            builder.setPositiveButton("OK", (dialog, which) -> {
                if (activity != null && activity.getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                    ((MainActivity) context).selectViewpagerTab(3);
                }
                dialog.dismiss();
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

            builder.show();
        }
    }

    /**
     * Opens AddAppointment for a new event. With an account and no place marker selected, title,
     * location, notes, url and customer id come from the first account, and "latitude_Longitude"
     * as "lat,lng" is added only when both coordinates are non-zero; otherwise only the place's
     * name and vicinity go along. The saved event item is cleared first.
     */
    private void gotoAddAppointmentActivity() {
        if (getContext() != null) {
            BadgerPreferences.setEventItem(getContext(), null);
        }
        Intent addAppointment = new Intent(getContext(), AddAppointment.class);
        Bundle bundle = new Bundle();
        if (custom != null && custom.getCustomers().get(0) != null && lastClicked == null) {
            bundle.putString("title", "" + custom.getCustomers().get(0).getLast_name());
            bundle.putString("location", "" + custom.getCustomers().get(0).getOriginal_address());
            bundle.putString("notes", custom.getCustomers().get(0).getNotes());
            bundle.putString("url", custom.getCustomers().get(0).custom_text6);
            bundle.putString("custId", custom.getCustomers().get(0).id);
            if (custom.getLocations() != null && custom.getLocations().getLat() != 0.0 && custom.getLocations().getLng() != 0.0) {
                bundle.putString("latitude_Longitude", String.valueOf(custom.getLocations().getLat()) + "," + String.valueOf(custom.getLocations().getLng()));
            }
        } else {
            bundle.putString("title", googlePlace.get("name"));
            bundle.putString("location", googlePlace.get("vicinity"));
        }
        bundle.putBoolean("isUpdate", false);
        addAppointment.putExtras(bundle);
        startActivity(addAppointment);
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR of the two results equals
     * PERMISSION_GRANTED only when both read and write calendar access are granted.
     */
    @VisibleForTesting
    protected boolean checkCalendarPermissions(Context context) {
        return ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) | ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The answer comes back to onRequestPermissionsResult under REQUEST_CODE_CALENDAR_MAP.
     */
    @VisibleForTesting
    protected void requestCalendarPermissions() {
        String permissions[] = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        requestPermissions(permissions, REQUEST_CODE_CALENDAR_MAP);
    }

    /**
     * Appends the selected account, or else the selected place, as a waypoint to the route saved
     * in preferences, creating the route when none is saved, then asks the activity's map fragment
     * to redraw the route. Accounts become type 1 waypoints with their first location; places
     * become type 2 with the place reference as place id. A route already holding 23 waypoints
     * refuses the new one with an alert and returns before the redraw.
     */
    private void AddToRoute() {
        if (custom != null && custom.getCustomers() != null && custom.getCustomers().size() > 0) {
            BadgerCustomer customer;
            customer = custom.getCustomers().get(0);
            WayPoint wayPoint = new WayPoint();
            wayPoint.setAddress(customer.getOriginal_address());
            // Coordinates are stored on the waypoint as strings, taken from the account's first
            // location.
            wayPoint.setLat(Double.valueOf(customer.getLocations().get(0).getLat()).toString());
            wayPoint.setLng(Double.valueOf(customer.getLocations().get(0).getLng()).toString());
            wayPoint.setLayover_minutes(user.default_appt_length);
            // The location text puts longitude before latitude: lng -122.1 and lat 37.4 give
            // "POINT (-122.1 37.4)".
            wayPoint.setLocation("POINT (" + wayPoint.getLng() + " " + wayPoint.getLat() + ")");
            wayPoint.setId(UUID.randomUUID().toString());
            wayPoint.type = 1;
            wayPoint.setName(customer.getFull_name());
            wayPoint.customer_id = customer.getId();
            wayPoint.location_id = customer.getLocations().get(0).getId();
            if (getContext() != null) {
                BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
                if (badgerRoute != null) {
                    // Example: 22 waypoints give 23 and the stop is added; 23 give 24 and the
                    // alert appears instead.
                    int size = badgerRoute.waypoints.size() + 1;
                    if (size > 23) {
                        CommonFunctions.showAlertDialog(getContext(), getResources().getString(R.string.Alert), getResources().getString(R.string.cantAddMoreThan23Route));
                        return;
                    }
                    // Adding a stop marks the route unoptimized and unsaved, and sets reload.
                    badgerRoute.isOptimized = false;
                    badgerRoute.isSaved = false;
                    badgerRoute.reload = true;
                    // position and modPostion both take the old count, the zero-based index of the
                    // new last stop.
                    wayPoint.setPosition(wayPoint.modPostion = badgerRoute.getWaypoints().size());
                    badgerRoute.waypoints.add(wayPoint);
                    Toast.makeText(getContext(), "Added", Toast.LENGTH_SHORT).show();
                    // The route is saved as JSON over the stored one, and the tab badge shows the
                    // new stop count.
                    BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute));
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setBadgeValue(badgerRoute.getWaypoints().size());
                    }
                } else {
                    // A new route starts with this waypoint at position 0.
                    BadgerRoute badgerRoute1 = new BadgerRoute();
                    badgerRoute1.isSaved = false;
                    badgerRoute1.isOptimized = false;
                    wayPoint.modPostion = 0;
                    wayPoint.setPosition(0);
                    badgerRoute1.waypoints.add(wayPoint);
                    Toast.makeText(getContext(), "Added", Toast.LENGTH_SHORT).show();

                    BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute1));
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setBadgeValue(badgerRoute1.getWaypoints().size());
                    }
                }
            }
        } else {
            // The place branch needs a selected place marker; with neither an account nor a place
            // selected nothing is added.
            if (lastClicked != null) {
                if (googlePlace != null) {
                    WayPoint wayPoint = new WayPoint();
                    wayPoint.setAddress(googlePlace.get("vicinity"));
                    wayPoint.setLat(googlePlace.get("lat"));
                    wayPoint.setLng(googlePlace.get("lng"));
                    wayPoint.setLayover_minutes(user.default_appt_length);
                    wayPoint.setLocation("POINT (" + wayPoint.getLng() + " " + wayPoint.getLat() + ")");
                    wayPoint.setId(UUID.randomUUID().toString());
                    wayPoint.type = 2;
                    wayPoint.setName(googlePlace.get("name"));
                    wayPoint.customer_id = "";
                    wayPoint.location_id = "";
                    wayPoint.setPlace_id(googlePlace.get("reference"));
                    if (getContext() != null) {
                        BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
                        if (badgerRoute != null) {
                            int size = badgerRoute.waypoints.size() + 1;
                            if (size > 23) {
                                CommonFunctions.showAlertDialog(getContext(), getResources().getString(R.string.Alert), getResources().getString(R.string.cantAddMoreThan23Route));
                                return;
                            }
                            badgerRoute.isOptimized = false;
                            badgerRoute.isSaved = false;
                            badgerRoute.reload = true;
                            wayPoint.setPosition(wayPoint.modPostion = badgerRoute.getWaypoints().size());
                            badgerRoute.waypoints.add(wayPoint);
                            Toast.makeText(getContext(), "Added", Toast.LENGTH_SHORT).show();
                            BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute));
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).setBadgeValue(badgerRoute.getWaypoints().size());
                            }
                        } else {
                            BadgerRoute badgerRoute1 = new BadgerRoute();
                            badgerRoute1.isSaved = false;
                            badgerRoute1.isOptimized = false;
                            wayPoint.modPostion = 0;
                            wayPoint.setPosition(0);
                            badgerRoute1.waypoints.add(wayPoint);
                            Toast.makeText(getContext(), "Added", Toast.LENGTH_SHORT).show();

                            BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute1));
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).setBadgeValue(badgerRoute1.getWaypoints().size());
                            }
                        }
                    }
                }
            }
        }

        // The redraw also runs when nothing was added, but not after the 23-stop refusal, which
        // returns earlier.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            if(((MainActivity) getActivity()).mapFragment != null){
                ((MainActivity) getActivity()).mapFragment.showPolyLineForAddedRoute();
            }
        }
    }

    /**
     * Looks up every view the class keeps in a field; it has to run before initListener and before
     * anything reading these fields.
     */
    private void initUi(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        linearLayoutCreateAccount = view.findViewById(R.id.linearLayoutCreateAccount);
        toolBarTitle = view.findViewById(R.id.toolBarTitle);
        tableRowName = view.findViewById(R.id.tableRowName);
        customerRoute = view.findViewById(R.id.customerRoute);
        customerNavigate = view.findViewById(R.id.customerNavigate);
        flexBoxLayout = view.findViewById(R.id.flexBoxLayout);
        tableRowFiltersActive = view.findViewById(R.id.tableRowFiltersActive);
        customer_name = view.findViewById(R.id.customer_name);
        imgLocateMe = view.findViewById(R.id.imgMapLocateMe);
        imgMenuLegend = view.findViewById(R.id.imgMenuLegend);
        imgGradient = view.findViewById(R.id.imgGradient);
        textMin = view.findViewById(R.id.textMin);
        txtColorizeName = view.findViewById(R.id.txtColorizeName);
        textMax = view.findViewById(R.id.textMax);
        constraintColorizeNumeric = view.findViewById(R.id.constraintColorizeNumeric);
        constraintMainColorize = view.findViewById(R.id.constraintMainColorize);
        layoutName = view.findViewById(R.id.layoutName);
        button_redue_places = view.findViewById(R.id.button_redue_places);
        progressSpinner = view.findViewById(R.id.progressSpinner);
        imgLasso = view.findViewById(R.id.imgLasso);
        mapLayout = view.findViewById(R.id.frameLayoutMapsLasso);
    }

    /**
     * Each return resets the lasso button and removes its polygon, and clears the redo flag. A
     * pending centre request from Multiple_Accounts wins; otherwise, once the map exists, traffic
     * and map type are applied from preferences and tiles and places are refreshed, and the legend
     * and filter row are updated.
     */
    @Override
    public void onResume() {
        super.onResume();
        new Logcat().checkLogFileSize(getContext());
        imgLasso.setImageResource(R.drawable.map_button_lasso);
        if (polygon != null) {
            polygon.remove();
            polygon = null;
        }
        AppData.getInstance().setRedoButtonTapped(false);

        // initializeMapWithAddress also switches back from the list and fills the banner for that
        // account.
        if (AppData.getInstance().isCentreOnMapfromMultipltAccounts()) {
            // The request from Multiple_Accounts is used up here, or every later resume would
            // centre on the same account again.
            AppData.getInstance().setCentreOnMapfromMultipltAccounts(false);
            initializeMapWithAddress(AppData.getInstance().getLatitute(), AppData.getInstance().getLongitude(), AppData.getInstance().getName(), AppData.getInstance().getCustomers());
        } else {

            // Before onMapReady the settings and refresh are skipped; onMapReady calls
            // getTileAndNearbyPlaces itself.
            if (googleMaps != null) {
                // Traffic is on only when the preference reads "1".
                if (BadgerPreferences.getTraffic(getContext()) != null && BadgerPreferences.getTraffic(getContext()).equals("1")) {
                    googleMaps.setTrafficEnabled(true);
                } else {
                    googleMaps.setTrafficEnabled(false);
                }

                // A satellite preference of "1" gives the hybrid map, anything else the normal
                // map.
                if (BadgerPreferences.getSatellite(getContext()) != null && BadgerPreferences.getSatellite(getContext()).equals("1")) {
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                getTileAndNearbyPlaces();
                button_redue_places.setVisibility(View.GONE);
            }
            // colorizeVisibility also loads the banner animations used by openBanner and
            // closeBanner.
            colorizeVisibility();
            filterVisibility();
        }
    }

    /**
     * The "filters active" row shows whenever the filter query built for tile URLs is non-empty.
     */
    private void filterVisibility() {
        if (!CommonFunctions.getFilterStringForTilesUrl(getContext()).isEmpty()) {
            tableRowFiltersActive.setVisibility(View.VISIBLE);
        } else {
            tableRowFiltersActive.setVisibility(View.GONE);
        }

    }

    /**
     * Refreshes places and tiles unless a centre-on-map request is pending. A pending request is
     * consumed instead of refreshing, because getNearByPlaces can clear the whole map, which would
     * take the centred marker with it.
     */
    private void getTileAndNearbyPlaces() {
        if (BadgerPreferences.getCenterOnMap(getContext()) == null && !AppData.getInstance().isCentreOnMapfromMultipltAccounts()) {
            // The place selection is dropped before the refresh.
            lastClicked = null;
            // The refresh runs only online. onOptionsItemSelected shows the no-internet alert
            // offline.
            if (!Network.isOffline(context)) {
                getNearByPlaces();
                getTileUrl();
                // The refresh may have cleared the map, so the route is drawn again on the shown page.
                if (isMapFragmentVisible) {
                    showPolylineOnMap();
                }
            }
            closeBanner();
        } else {
            AppData.getInstance().setCentreOnMapfromMultipltAccounts(false);
            BadgerPreferences.setCenterOnMap(getContext(), null);
        }
    }

    /**
     * Centres the map on one account and selects it: switches back from the list view, wraps the
     * customer in a CustomerAtLocation tagged on a new selected marker, removes the other
     * selection markers, animates to zoom 15 and fills the banner.
     */
    public void initializeMapWithAddress(double latitude, double longitude, String name, BadgerCustomer customer) {

        imgLasso.setVisibility(View.VISIBLE);
        toolBarTitle.setText(R.string.textMap);
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            // The list fragment is removed and the back stack popped so the map is what shows.
            trans.remove(listFragment);
            trans.commit();
            fragmentManager.popBackStack();
        }

        final BitmapDescriptor customerMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_selected);

        final List<BadgerCustomer> array =
                new ArrayList<>();
        array.add(customer);
        custom = new CustomerAtLocation();
        custom.setCustomers(array);
        LatLng address = new LatLng(latitude, longitude);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(address);
        markerOptions.icon(customerMarkerIcon);
        // Anchor (0.35, 1) puts the map point at the bottom edge of the icon, 35% in from its left
        // side.
        markerOptions.anchor(0.35f, 1f);

        if (centreOnMapMarker != null) {
            centreOnMapMarker.remove();
            centreOnMapMarker = null;
        }

        if (placeCentreOnMarker != null) {
            placeCentreOnMarker.remove();
            placeCentreOnMarker = null;
        }

        // A selected place marker stays on the map but goes back to the unselected icon.
        if (locationMarker != null) {
            if (locationMarker.getTag() != null) {
                try {
                    locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

                } catch (Throwable e) {
                    Log.i("@error", "error locationMarker " + e.getLocalizedMessage());
                }
            }
            lastClicked = null;
            locationMarker = null;
        }

        if (customerMarker != null) {
            customerMarker.remove();
            customerMarker = null;
        }

        if (createNewAccountMarker != null) {
            createNewAccountMarker.remove();
            createNewAccountMarker = null;
        }

        if (googleMaps != null) {
            centreOnMapMarker
                    = googleMaps.addMarker(markerOptions);

        }
        // openBottomView and the banner click read the account from this tag.
        centreOnMapMarker.setTag(custom);

        if (getContext() != null) {
            googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(address, 15));
        }
        // Clearing these keeps openBottomView out of its customer-marker branch.
        customerMarker = null;
        lastCustomerClicked = null;

        openBottomView(centreOnMapMarker);

    }

    /**
     * Tracks whether this pager page is showing and redraws the route each time it becomes
     * visible.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        if (isFragmentVisible_) {
            isMapFragmentVisible = true;
            showPolylineOnMap();
        } else {
            isMapFragmentVisible = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host listener is dropped so nothing calls into a detached host.
        mListener = null;
    }

    /**
     * Excludes every device calendar that is not in the active list, or every calendar when the
     * active list is missing or empty, appends those ids to the calendar fragment's excluded list
     * and saves it. Example: device calendars 1, 2 and 3 with active ["2"] exclude 1 and 3. Then
     * the calendar's week start is read from default preferences, Sunday when unset.
     */
    public void setUpPreferences() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        /**
         * Set default active and excluded calendars
         */

        if (getContext() != null) {
            List<String> activeCalendars = BadgerPreferences.getActiveCalendarIds(getContext());
            List<String> excludedCalendars = new ArrayList<>();

            if (checkCalendarPermissions(getContext())) {
                List<Calendar> calendarList = CommonFunctions.getAllCalendars(getContext(), false, false);
                if (calendarList != null) {
                    for (int i = 0; i < calendarList.size(); i++) {
                        if ((activeCalendars != null && activeCalendars.size() > 0) && !activeCalendars.contains(String.valueOf(calendarList.get(i).calendarID))) {
                            excludedCalendars.add(String.valueOf(calendarList.get(i).calendarID));
                        } else if (activeCalendars == null || activeCalendars.size() == 0) {
                            excludedCalendars.add(String.valueOf(calendarList.get(i).calendarID));
                        }

                    }
                }
            }

            // Only when MainActivity already has its calendar fragment are the exclusions stored;
            // otherwise they are computed and not kept.
            if (excludedCalendars.size() > 0 && getActivity() != null && ((MainActivity) getActivity()).calendarFragment != null) {
                ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds.addAll(excludedCalendars);
                BadgerPreferences.setExcludedCalendarIds(getContext(), ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds);
            }

            /**
             * Initialize Calendar, set week starting day
             */

            CalendarUtils.sWeekStart = sharedPreferences.getInt("weekStart", java.util.Calendar.SUNDAY);

        }
    }

    /**
     * For location, only the first result, coarse location, is checked; on a grant the location
     * client starts and the my-location layer turns on with its own button hidden, imgLocateMe
     * doing that job. For calendars, both permissions are checked again; if both are granted
     * calendars are set up and the appointment flow continues, otherwise permission is asked
     * again.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_FOR_PERMISSIONS) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                googleMaps.setMyLocationEnabled(true);
                googleMaps.getUiSettings().setMapToolbarEnabled(true);
                googleMaps.getUiSettings().setAllGesturesEnabled(true);
                googleMaps.getUiSettings().setMyLocationButtonEnabled(false);
                googleMaps.getUiSettings().setRotateGesturesEnabled(false);
            }
        }
        if (requestCode == REQUEST_CODE_CALENDAR_MAP) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkCalendarPermissions(getContext())) {
                    setUpPreferences();
                    if (getContext() != null) {
                        if((BadgerPreferences.getActiveCalendarIds(getContext()) != null && BadgerPreferences.getActiveCalendarIds(getContext()).size() > 0) && BadgerPreferences.getDefaultCalendar(getContext()) != null) {
                            gotoAddAppointmentActivity();
                        }else {
                            alertDialogForChooseCalendar(getActivity());
                        }
                    }
                } else {
                    requestCalendarPermissions();
                }
            }
        }
    }

    /**
     * Stores the map, turns off indoor maps, enables location when permitted (asking otherwise),
     * refreshes tiles and places, restores the camera and installs the camera, marker, tap,
     * long-press, lasso and touch listeners.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMaps = googleMap;
        googleMaps.setIndoorEnabled(Boolean.FALSE);

        // Below Android 6 location permission comes with installation, so the client starts
        // without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null) {
                if ((getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    buildGoogleApiClient();
                    googleMaps.setMyLocationEnabled(true);
                    googleMaps.getUiSettings().setMapToolbarEnabled(true);
                    googleMaps.getUiSettings().setAllGesturesEnabled(true);
                    googleMaps.getUiSettings().setMyLocationButtonEnabled(false);
                    googleMaps.getUiSettings().setRotateGesturesEnabled(false);
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_FOR_PERMISSIONS);
                }
            }

        } else {
            buildGoogleApiClient();
            googleMaps.setMyLocationEnabled(true);
            googleMaps.getUiSettings().setMapToolbarEnabled(true);
            googleMaps.getUiSettings().setAllGesturesEnabled(true);
            googleMaps.getUiSettings().setMyLocationButtonEnabled(false);
            googleMaps.getUiSettings().setRotateGesturesEnabled(false);
        }
        getTileAndNearbyPlaces();

        // Restore the user's last focus area; otherwise center on the map start location from the user profile
        if (getContext() != null) {
            // The saved focus area is stored per user id as JSON with latitude, longitude and
            // zoom.
            if (BadgerPreferences.getLastUserFocusArea(getContext(), user.getId()) != null) {
                Log.i("@focus", "Focus: " + BadgerPreferences.getLastUserFocusArea(getContext(), user.getId()));
                UserLastFocusArea userLastLatsAndLongs = new Gson().fromJson(BadgerPreferences.getLastUserFocusArea(getContext(), user.getId()), UserLastFocusArea.class);
                googleMaps.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLastLatsAndLongs.getLastLatitude(), userLastLatsAndLongs.getLastLongitude()), userLastLatsAndLongs.lastZoomLevel));
            } else {
                // The profile start point is text such as "POINT (-122.1 37.4)": splitting on
                // spaces gives "POINT", "(-122.1" and "37.4)", so the longitude is the second part
                // without its first character and the latitude the third without its last.
                Cursor userProfile = Cursors.getMapStartUserProfile(getContext());
                if (userProfile != null && userProfile.moveToFirst()) {
                    do {
                        String mapStartLatsAndLongs = userProfile.getString(0);
                        if (mapStartLatsAndLongs != null &&
                                !mapStartLatsAndLongs.isEmpty()) {

                            String[] parts = mapStartLatsAndLongs.split(" ");
                            if (parts.length > 0) {
                                String lng = parts[1].substring(1); // Get rid of the "(" character
                                String lat = parts[2].substring(0, parts[2].length() - 1); // Get rid of the ")" character
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), 15);
                                // The camera jumps to the start point at zoom 15 and the same
                                // update is then animated.
                                googleMaps.moveCamera(cameraUpdate);
                                googleMaps.animateCamera(cameraUpdate);
                            }


                        } else {
                            // set camera to default using static lats and longs
                            googleMaps.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.364975, -122.027469), 15));
                        }
                    }
                    while (userProfile.moveToNext());
                }
            }
        }

        // First idle listener, refreshing only the cached location bounds; onLocationChanged
        // replaces it with a fuller one on every location update.
        googleMaps.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                getVisibleRegionTiles(googleMaps.getProjection().getVisibleRegion());
            }
        });

        // A point-of-interest tap is handled like a plain tap at its position; its name and place
        // id are only logged.
        googleMaps.setOnPoiClickListener(new GoogleMap.OnPoiClickListener() {
            @Override
            public void onPoiClick(PointOfInterest pointOfInterest) {
                Log.i("@poi", "Point Of Interest Name: " + pointOfInterest.name);
                Log.i("@poi", "Point Of Interest LatLng: " + pointOfInterest.latLng);
                Log.i("@poi", "Point Of Interest PlaceId: " + pointOfInterest.placeId);
                didTapOnMap(pointOfInterest.latLng);
            }
        });


        // The checks run in order and the first that applies returns. Returning true consumes the
        // click, so the map neither centres on the marker nor opens its info window by itself.
        googleMaps.setOnMarkerClickListener(marker -> {
            // Route markers do nothing when clicked.
            if (polyLineMarkers != null && polyLineMarkers.size() > 0) {
                if (polyLineMarkers.contains(marker)) {
                    return true;
                }
            }
            // While a long-press marker is pending, clicking any marker opens
            // CreateAccountActivity at the long-press point and removes the pending marker.
            if (createNewAccountMarker != null) {
                poiMarker = false;
                Activity activity = (Activity) context;
                AppData.getInstance().setCustomers(null);
                Intent intent = new Intent(context, CreateAccountActivity.class);
                intent.putExtra("AccountLatitude", createAccountLatitude);
                intent.putExtra("AccountLongitude", createAccountLongitude);
                startActivity(intent);
                createNewAccountMarker.remove();
                createNewAccountMarker = null;
                lastCreateNewAccountMarker = null;

                return true;
            }

            // A centred account marker or centred place marker is removed by a click on any
            // marker, and nothing else happens.
            if (centreOnMapMarker != null) {
                poiMarker = false;
                centreOnMapMarker.remove();
                centreOnMapMarker = null;
                return true;
            }


            if (placeCentreOnMarker != null) {
                poiMarker = false;
                placeCentreOnMarker.remove();
                placeCentreOnMarker = null;
                return true;
            }

            // With a customer marker shown, clicking it removes it; clicking another marker
            // removes it and selects the clicked marker as a place, opening the banner.
            if (customerMarker != null) {

                poiMarker = false;
                if(customerMarker.equals(marker)) {
                    customerMarker.remove();
                    customerMarker = null;
                    return true;
                }else {
                    customerMarker.remove();
                    customerMarker = null;
                }
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_selected_size_more));
                lastClicked = marker;

                customer_name.setText("");
                BadgerPreferences.setCenterOnMap(context, null);

                openBanner();
                openBottomView(marker);
                locationMarker = marker;
                return true;
            }

            // Clicking the selected marker again unselects it and closes nothing else.
            if (locationMarker != null) {
                poiMarker = false;
                locationMarker.hideInfoWindow();

                if (locationMarker.equals(marker)) {
                    if (locationMarker.getTag() != null) {
                        try {

                            locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

                        } catch (Exception e) {
                            Log.i("@error", "error locationMarker " + e);
                            e.printStackTrace();
                        }
                    }
                    locationMarker = null;
                    return true;
                }

            }

            // The previous selection goes back to the unselected icon before a new one is chosen.
            if (lastClicked != null) {
                poiMarker = false;

                try {
                    lastClicked.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // The clicked marker gets the large selected icon, the banner opens with its spinner,
            // and openBottomView reads the marker's tag.
            if (!poiMarker) {
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_selected_size_more));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("@exception", "Exception at setIcon: " + e);
                }
                lastClicked = marker;


                customer_name.setText("");
                BadgerPreferences.setCenterOnMap(context, null);

                openBanner();
                openBottomView(marker);
                locationMarker = marker;
            }


            return true;
        });

        googleMaps.setOnMapClickListener(latLng -> {
            didTapOnMap(latLng);
        });

        // A long press, for users with create permission, renders the create-account layout into a
        // bitmap with a shadow and drops it as a marker at the pressed point.
        googleMaps.setOnMapLongClickListener(clickedLatLngPosition -> {
            if (CommonFunctions.checkUserAccountPermission("create", getContext())) {

                createAccountLatitude = clickedLatLngPosition.latitude;
                createAccountLongitude = clickedLatLngPosition.longitude;

                // Measuring with UNSPECIFIED and laying out at the measured size gives the layout
                // a size without it being on screen, so its drawing cache can hold its image.
                linearLayoutCreateAccount.setDrawingCacheEnabled(true);
                linearLayoutCreateAccount.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                linearLayoutCreateAccount.layout(0, 0, linearLayoutCreateAccount.getMeasuredWidth(),
                        linearLayoutCreateAccount.getMeasuredHeight());
                linearLayoutCreateAccount.buildDrawingCache(true);
                Bitmap markerBitmap = Bitmap.createBitmap(linearLayoutCreateAccount.getDrawingCache());
                linearLayoutCreateAccount.setDrawingCacheEnabled(false);
                // Blur size 3 with the shadow shifted 1 pixel right and 5 down; addShadow shrinks
                // the content to leave room for that shift.
                markerBitmap = addShadow(markerBitmap, markerBitmap.getHeight(), markerBitmap.getWidth(), Color.parseColor("#2e000000"), 3, 1.0f, 5.0f);
                MarkerOptions markerOptions =
                        new MarkerOptions().position(clickedLatLngPosition).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

                // Only one create-account marker exists at a time: a previous one is removed
                // before the new one is added.
                if (lastCreateNewAccountMarker == null) {
                    createNewAccountMarker = googleMap.addMarker(markerOptions);
                    lastCreateNewAccountMarker = createNewAccountMarker;
                } else {
                    lastCreateNewAccountMarker.remove();
                    if (createNewAccountMarker != null) {
                        createNewAccountMarker.remove();
                    }
                    lastCreateNewAccountMarker = null;
                    createNewAccountMarker = null;
                    createNewAccountMarker = googleMap.addMarker(markerOptions);
                    lastCreateNewAccountMarker = createNewAccountMarker;
                }
            }
        });

        // The mode is read from the shown icon by comparing drawable constant states with the idle
        // lasso icon. From idle with no polygon the tap starts drawing; from active it stops. Any
        // finished polygon is removed, so from idle with a polygon the first tap only clears it.
        imgLasso.setOnClickListener(view -> {
            if (imgLasso.getDrawable().getConstantState() == Objects.requireNonNull(ContextCompat.getDrawable(getActivity(), R.drawable.map_button_lasso)).getConstantState()) {
                if (polygon == null) {
                    imgLasso.setImageResource(R.drawable.map_button_lasso_active);
                    isDrawingLasso = !isDrawingLasso;
                }
            } else {
                imgLasso.setImageResource(R.drawable.map_button_lasso);
                isDrawingLasso = false;
            }

            if (polygon != null) {
                polygon.remove();
                polygon = null;
            }
        });

        // While drawing, each touch is converted to map coordinates after padding and scroll are
        // applied, and also written into the latitude and longitude fields used by the nearby
        // search. Down starts the point list, move extends it and redraws, up closes the lasso.
        mapLayout.setOnTouchListener((view, motionEvent) -> {
            if (isDrawingLasso) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                x -= view.getPaddingLeft();
                y -= view.getPaddingTop();

                x += view.getScrollX();
                y += view.getScrollY();

                Point touchPoint = new Point((int) x, (int) y);
                LatLng touchLatLng = googleMaps.getProjection().fromScreenLocation(touchPoint);

                latitude = touchLatLng.latitude;
                longitude = touchLatLng.longitude;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lassoPoints.add(new LatLng(latitude, longitude));

                        break;

                    case MotionEvent.ACTION_MOVE:
                        lassoPoints.add(new LatLng(latitude, longitude));

                        // Each move adds a new polyline through every point so far; Draw_Map
                        // removes them all at the end.
                        addLassoPolyline();

                        break;

                    case MotionEvent.ACTION_UP:
                        Draw_Map();

                        break;
                }
            }

            //FALSE working for pinch-zoom
            //TRUE is working for drawing polygon lasso

            return isDrawingLasso;
        });
    }

    /**
     * Handles a tap on the map or on a point of interest: clears every selection, measures a tap
     * circle from the zoom, and looks for cached locations inside it. A hit places the customer
     * marker on the nearest location; cached locations with no hit end the tap with the banner
     * closed; otherwise, or after a hit, the server is asked which accounts are at the point and
     * its answer is tagged onto the customer marker.
     */
    public void didTapOnMap(LatLng latLng) {
        customerFound = false;
        if (lastCreateNewAccountMarker != null) {
            lastCreateNewAccountMarker.remove();
            createNewAccountMarker = null;
            lastCreateNewAccountMarker = null;
        }

        if (centreOnMapMarker != null) {
            centreOnMapMarker.remove();
            centreOnMapMarker = null;

        }

        if (placeCentreOnMarker != null) {
            placeCentreOnMarker.remove();
            placeCentreOnMarker = null;

        }

        if (locationMarker != null) {
            if (locationMarker.getTag() != null) {
                try {
                    locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

                } catch (Exception e) {
                    Log.i("@error", "error locationMarker " + e);
                    e.printStackTrace();
                }
            }
            lastClicked = null;
            locationMarker = null;
        }


        if (lastClicked != null) {
            lastClicked = null;
        }

        if (customerMarker != null) {
            customerMarker.remove();
            customerMarker = null;
        }

        // "##.######" keeps up to six decimals. Locales that write a comma as decimal separator
        // give text such as "52,123456", so the commas are turned into dots below before parsing.
        DecimalFormat df = new DecimalFormat("##.######");
        mapClicked_Latitude = df.format(latLng.latitude);
        mapClicked_Longitude = df.format(latLng.longitude);
        // The zoom is truncated, 15.7 becoming 15.
        mapClicked_zoom = (int) googleMaps.getCameraPosition().zoom;
        Log.wtf("@mapPinLocation", "Lat: " + mapClicked_Latitude);
        Log.wtf("@mapPinLocation", "Lng: " + mapClicked_Longitude);
        Log.wtf("@mapClicked_zoom", "zoom: " + mapClicked_zoom);

        if (mapClicked_Longitude.contains(",")) {
            mapClicked_Longitude = mapClicked_Longitude.replace(",", ".").replace(" ", "");
        }

        if (mapClicked_Latitude.contains(",")) {
            mapClicked_Latitude = mapClicked_Latitude.replace(",", ".").replace(" ", "");
        }

        // Example at zoom 15: 2^6 = 64, 800 × 64 × 0.0027 = 138.24, cut to 138 m, and each zoom
        // level out doubles it. Above zoom 21 the power is below 1 and the int cast makes the
        // radius 0.
        double radius = 800 * (int) Math.pow(2, (21 - mapClicked_zoom)) * 0.0027;
        int newRadius = (int) radius;
        Log.wtf("@radius", "radius: " + newRadius);

        // The transparent circle only carries the tap centre and radius; it is replaced on each
        // tap.
        if (circle == null) {
            try {
                circle = googleMaps.addCircle(new CircleOptions().center(new LatLng(Double.parseDouble(mapClicked_Latitude), Double.parseDouble(mapClicked_Longitude)))
                        .radius(newRadius).strokeColor(Color.TRANSPARENT).fillColor(Color.TRANSPARENT));
            } catch (Exception e) {
                Log.i("@DidTapMap", "Exception: " + e.getMessage());
                return;
            }

        } else {
            try {
                circle.remove();
                circle = null;
                circle = googleMaps.addCircle(new CircleOptions().center(new LatLng(Double.parseDouble(mapClicked_Latitude), Double.parseDouble(mapClicked_Longitude)))
                        .radius(newRadius).strokeColor(Color.TRANSPARENT).fillColor(Color.TRANSPARENT));

            } catch (Exception e) {
                Log.i("@DidTapMap", "Exception: " + e.getMessage());
                return;
            }
        }

        // Collect the known locations that fall inside the tap circle
        List<LocationAccount> selectedLocations = new ArrayList<>();
        // The cache written by getVisibleRegionTiles on the last camera idle.
        locationBound = BadgerPreferences.getLocationBound(getContext());

        if (locationBound != null && locationBound.locations != null && locationBound.locations.size() > 0) {
            for (int i = 0; i < locationBound.locations.size(); i++) {
                try {
                    // Each cached location is rounded and normalised like the tap and tested
                    // against the radius in km, 138 m becoming 0.138.
                    boolean insideCircle = arePointsInsideCircle(Double.parseDouble(df.format(locationBound.locations.get(i).latitude).replace(",", ".")),
                            Double.parseDouble(df.format(locationBound.locations.get(i).longitude).replace(",", ".")),
                            Double.parseDouble(mapClicked_Latitude), Double.parseDouble(mapClicked_Longitude),
                            circle.getRadius() / 1000);

                    if (insideCircle) {
                        customerFound = true;
                        selectedLocations.add(locationBound.locations.get(i));
                    }


                } catch (Exception e) {
                    // A parse failure on any location ends the whole tap.
                    Log.i("@DidTapMap", "Exception: " + e.getMessage());
                    return;
                }
            }
        }

        // With several hits the nearest wins, and its exact coordinates replace the tap's for the
        // server query.
        if (customerFound && selectedLocations.size() > 0) {

            if (selectedLocations.size() > 1) {
                LocationAccount location = accountNearToCenter(selectedLocations, Double.parseDouble(mapClicked_Latitude), Double.parseDouble(mapClicked_Longitude));
                placeCustomerMarkerAndOpenBottomView(location.latitude, location.longitude);
                mapClicked_Latitude = String.valueOf(location.latitude);
                mapClicked_Longitude = String.valueOf(location.longitude);
            } else {
                placeCustomerMarkerAndOpenBottomView(selectedLocations.get(0).latitude, selectedLocations.get(0).longitude);
                mapClicked_Latitude = String.valueOf(selectedLocations.get(0).latitude);
                mapClicked_Longitude = String.valueOf(selectedLocations.get(0).longitude);
            }

        }

        // With cached locations but no hit the tap counts as empty and no query is sent; the query
        // goes out only after a hit or when nothing is cached.
        if (locationBound != null && locationBound.locations != null && locationBound.locations.size() > 0 && !customerFound) {
            BadgerPreferences.setCenterOnMap(context, null);
            closeBanner();
            return;
        }

        // Asks which accounts are at the point, sending the zoom as sc.
        String url = "https://api.example/api/2/locations/point/?" +
                "lat=" + mapClicked_Latitude + "&lng=" + mapClicked_Longitude + "&sc=" + mapClicked_zoom;

        Log.wtf("@url", "mapPinLocation: " + url);
        VolleyUtils.GET_METHOD_STRING(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "mapPinLocation: " + message);
                BadgerPreferences.setCenterOnMap(context, null);
                closeBanner();
            }

            @SuppressLint("ResourceType")
            @Override
            public void onResponse(Object response) {
                Log.i("@response", "mapPinLocation: " + response);

                if (response != null) {
                    Gson gson = new Gson();
                    customerAtLocation = gson.fromJson(response.toString(), CustomerAtLocation.class);
                    if (customerAtLocation != null) {
                        // The first customer's first location gives the marker position; an empty
                        // customer list would throw here.
                        if (customerAtLocation.getCustomers().get(0) != null) {
                            multiple_Account_latitude =
                                    customerAtLocation.getCustomers().get(0).getLocations().get(0).getLat();

                            multiple_Account_longitude =
                                    customerAtLocation.getCustomers().get(0).getLocations().get(0).getLng();
                        }

                        BitmapDescriptor customerMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_selected);

                        // After a cache hit, placeCustomerMarkerAndOpenBottomView has already
                        // placed the marker, so the !customerFound blocks are skipped and only the
                        // tag is set and the banner filled.
                        if (lastCustomerClicked == null) {

                            if (!customerFound) {
                                customer_name.setText("");
                                BadgerPreferences.setCenterOnMap(context, null);
                                openBanner();
                                if (googleMaps != null) {
                                    customerMarker = googleMaps
                                            .addMarker(new MarkerOptions().position(new LatLng(multiple_Account_latitude,
                                                    multiple_Account_longitude)).
                                                    icon(customerMarkerIcon).anchor(0.35f, 1f));
                                }

                                if (locationMarker != null) {
                                    if (locationMarker.getTag() != null) {
                                        try{
                                            locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

                                        }catch (Throwable e) {
                                            Log.i("@error", "error locationMarker " + e.getLocalizedMessage());
                                        }
                                    }
                                    lastClicked = null;
                                    locationMarker = null;
                                }
                            }
                            if (customerMarker != null) {
                                customerMarker.setTag(customerAtLocation);
                                openBottomView(customerMarker);
                                lastCustomerClicked = customerMarker;
                            }


                        } else {

                            // A previous customer marker is replaced by a new one at the answer's
                            // position.
                            if (!customerFound) {
                                customer_name.setText("");
                                BadgerPreferences.setCenterOnMap(context, null);
                                openBanner();
                                lastCustomerClicked.remove();
                                if (customerMarker != null) {
                                    customerMarker.remove();
                                }
                                lastCustomerClicked = null;
                                customerMarker = null;

                                if (locationMarker != null) {
                                    if (locationMarker.getTag() != null) {
                                        try{
                                            locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

                                        }catch (Throwable e) {
                                            Log.i("@error", "error locationMarker " + e.getLocalizedMessage());
                                        }
                                    }
                                    lastClicked = null;
                                    locationMarker = null;
                                }

                                if (googleMaps != null) {
                                    customerMarker = googleMaps.addMarker(new MarkerOptions()
                                            .position(new LatLng(multiple_Account_latitude,
                                                    multiple_Account_longitude)).icon(customerMarkerIcon)
                                            .anchor(0.35f, 1f));

                                }

                            }

                            if (customerMarker != null) {
                                customerMarker.setTag(customerAtLocation);
                                openBottomView(customerMarker);
                                lastCustomerClicked = customerMarker;
                            }

                        }
                    } else {
                        // An answer that parses to null closes the banner.
                        BadgerPreferences.setCenterOnMap(context, null);
                        closeBanner();
                    }
                } else {
                    BadgerPreferences.setCenterOnMap(context, null);
                    closeBanner();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });

    }

    /**
     * Places the customer marker at the given position, replacing any previous one and unselecting
     * any place marker, then opens the banner with its spinner; the name appears only after the
     * point lookup tags the marker and calls openBottomView.
     */
    public void placeCustomerMarkerAndOpenBottomView(double lat, double lng) {
        BitmapDescriptor customerMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_selected);

        if (lastCustomerClicked == null) {

            customerMarker = googleMaps
                    .addMarker(new MarkerOptions().position(new LatLng(lat,
                                    lng)).
                            icon(customerMarkerIcon).anchor(0.35f, 1f));

            if (locationMarker != null) {
                if (locationMarker.getTag() != null) {
                    try{
                        locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

                    }catch (Throwable e) {
                        Log.i("@error", "error locationMarker " + e.getLocalizedMessage());
                    }
                }
                lastClicked = null;
                locationMarker = null;
            }

        } else {
            lastCustomerClicked.remove();
            if (customerMarker != null) {
                customerMarker.remove();
            }
            lastCustomerClicked = null;
            customerMarker = null;

            if (locationMarker != null) {
                if (locationMarker.getTag() != null) {
                    try{
                        locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

                    }catch (Throwable e) {
                        Log.i("@error", "error locationMarker " + e.getLocalizedMessage());
                    }
                }
                lastClicked = null;
                locationMarker = null;
            }

            if (googleMaps != null) {
                customerMarker = googleMaps.addMarker(new MarkerOptions()
                        .position(new LatLng(lat,
                                lng)).icon(customerMarkerIcon)
                        .anchor(0.35f, 1f));

            }

        }

        customer_name.setText("");
        BadgerPreferences.setCenterOnMap(context, null);
        openBanner();
    }

    /**
     * Example: with the centre at latitude 60, cos 60° = 0.5 gives kx = 55.5 km per degree, so a
     * point 0.002° east is 0.111 km away and lies inside a 0.138 km radius.
     */
    public boolean arePointsInsideCircle(double pointLat, double pointLng, double lat, double lng, double radiusKm) {
        double centerX = lng;
        double centerY = lat;
        double ptX = pointLng;
        double ptY = pointLat;

        // Equirectangular approximation, about 111 km per degree of latitude

        double ky = 111.0;
        double kx = Math.cos(Math.PI * centerY / 180.0) * ky;
        double dx = Math.abs(centerX - ptX) * kx;
        double dy = Math.abs(centerY - ptY) * ky;
        return Math.sqrt(dx * dx + dy * dy) <= radiusKm;
    }

    /**
     * Returns the location nearest the tap. The cosine scale uses the centre latitude, as in
     * arePointsInsideCircle. The list must not be empty; a single element is returned as is. On
     * equal distances the earliest index wins, because only a strictly smaller distance replaces
     * the current best.
     */
    public LocationAccount accountNearToCenter(List<LocationAccount> locationAccounts, double centerLat, double centerLng) {
        int lastCloseIndex = 0;
        List<Double> distanceList = new ArrayList<>();

        for (int i = 0; i < locationAccounts.size(); i++) {

            // Equirectangular approximation, about 111 km per degree of latitude

            double ky = 111.0;
            double kx = Math.cos(Math.PI * centerLat / 180.0) * ky;
            double dx = Math.abs(centerLng - locationAccounts.get(i).longitude) * kx;
            double dy = Math.abs(centerLat - locationAccounts.get(i).latitude) * ky;
            double distance = Math.sqrt(dx * dx + dy * dy);
            distanceList.add(distance);
            // The minimum is searched once, on the last pass, over every distance collected.
            if (i == locationAccounts.size() - 1) {
                double lowest = distanceList.get(0);
                lastCloseIndex = 0;
                for (int j = 0; j < distanceList.size(); j++) {
                    if (distanceList.get(j) < lowest) {
                        lowest = distanceList.get(j);
                        lastCloseIndex = j;
                    }
                }
            }
        }
        return locationAccounts.get(lastCloseIndex);
    }

    /**
     * Returns a dstWidth × dstHeight bitmap with bm scaled to fit, centred and keeping its aspect
     * ratio, into the area shrunk by dx and dy, over a blurred shadow in color shifted by dx and
     * dy.
     */
    public Bitmap addShadow(final Bitmap bm, final int dstHeight, final int dstWidth, int color,
                            int size, float dx, float dy) {
        // Create a mutable mask bitmap with the same mask.
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawBitmap(bm, scaleToFit, paint);

        // SRC_OUT keeps the shifted copy only where the unshifted draw left no alpha, so the mask
        // holds the part of the shadow that sticks out from under the image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, paint);

        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        // An ALPHA_8 bitmap drawn with a paint takes the paint's colour, so the mask appears in
        // color, blurred by size pixels; the image is then drawn over it.
        retCanvas.drawBitmap(mask, 0, 0, paint);
        retCanvas.drawBitmap(bm, scaleToFit, null);
        mask.recycle();

        return ret;
    }

    /**
     * Draws the lasso so far as one polyline at z-index 100 and records it for removal in
     * Draw_Map.
     */
    private void addLassoPolyline() {

        PolylineOptions polylineOptions = new PolylineOptions().width(5).color(Color.parseColor("#2b70bf"));

        for (int z = 0; z < lassoPoints.size(); z++) {
            LatLng point = lassoPoints.get(z);
            polylineOptions.add(point);
        }

        if (googleMaps != null) {
            polyline = googleMaps.addPolyline(polylineOptions);
        }
        polyline.setZIndex(100);
        lassoPolylines.add(polyline);
    }

    /**
     * Starts balanced-power location updates into onLocationChanged when fine location is granted,
     * otherwise asks again under REQUEST_CODE_FOR_PERMISSIONS.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_FOR_PERMISSIONS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The updates and the client end with the fragment, so neither keeps calling it.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Each location update stores the position in the fields and in preferences as doubles and
     * strings, keeps it for locate-me, and reinstalls the camera listeners and the redo button
     * handler.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        BadgerPreferences.setCurrentLatitudeAsDouble(context, latitude);
        BadgerPreferences.setCurrentLongitudeAsDouble(context, longitude);
        BadgerPreferences.setCurrentLat(context, "" + String.valueOf(latitude));
        BadgerPreferences.setCurrentLon(context, "" + String.valueOf(longitude));
        // The selected place and customer markers are removed from the map on each update, while
        // the fields keep their references.
        if (locationMarker != null) {
            locationMarker.remove();
        }
        if (customerMarker != null) {
            customerMarker.remove();
        }

        latLng = new LatLng(latitude, longitude);

        // Replaces the idle listener from onMapReady: refreshes the cached bounds, drops a pending
        // create-account marker, saves the focus area and rebuilds tiles on a zoom change.
        googleMaps.setOnCameraIdleListener(() -> {
            getVisibleRegionTiles(googleMaps.getProjection().getVisibleRegion());
            if (createNewAccountMarker != null) {
                createNewAccountMarker.remove();
                createNewAccountMarker = null;
            }
            // After any camera move the search centre becomes the camera target, so a later nearby
            // search or redo uses the shown area rather than the last location update.
            latitude = googleMaps.getCameraPosition().target.latitude;
            longitude = googleMaps.getCameraPosition().target.longitude;
            userLastFocusArea.setLastLatitude(latitude);
            userLastFocusArea.setLastLongitude(longitude);
            userLastFocusArea.setLastZoomLevel(googleMaps.getCameraPosition().zoom);
            Gson gsonLatLng = new Gson();
            if (getContext() != null) {
                BadgerPreferences.setLastUserFocusArea(getContext(), user.getId(), gsonLatLng.toJson(userLastFocusArea));
                // The redo button fades in when a place search is active and the button is hidden.
                if (BadgerPreferences.getPlaceName(getContext()) != null && button_redue_places.getVisibility() == View.GONE) {
                    redoButtonFadeIn();
                }
            }

            // Only a zoom change rebuilds the tiles; panning keeps the overlay.
            if (previousZoomLevel != googleMaps.getCameraPosition().zoom) {
                if (getContext() != null) {
                    BadgerPreferences.setZoom(getContext(), googleMaps.getCameraPosition().zoom);
                }

                Log.i("@tile", "CameraPos: " + googleMaps.getCameraPosition());
                Log.i("@tile", "CameraPosZoom: " + googleMaps.getCameraPosition().zoom);
                getTileUrl();
            }
            previousZoomLevel = googleMaps.getCameraPosition().zoom;
        });


        //Zoom level event
        googleMaps.setOnCameraMoveListener(() -> {
            // The zoom is saved continuously while the camera moves.
            CameraPosition mCamPos = googleMaps.getCameraPosition();
            if (getContext() != null) {
                BadgerPreferences.setZoom(getContext(), mCamPos.zoom);
            }
        });

        // Redo repeats the nearby search for the current visible area and hides the button.
        button_redue_places.setOnClickListener(view -> {
            AppData.getInstance().setRedoButtonTapped(true);
            getNearByPlaces();
            redoButtonFadeOut();
        });

    }

    /**
     * Non-cancellable prompt whose Yes opens the system location settings.
     */
    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("It looks like this feature was turned off in your settings, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("No", (dialog, id) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The host has to implement OnFragmentInteractionListener; otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Forwards the uri to the host while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onMapFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_maps, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Visualize needs a network and shows an alert offline, then falls through to super; layers
     * and places open without a check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Activity activity = (Activity) context;
        if (id == R.id.action_visualize) {
            if (!Network.isOffline(activity)) {
                Intent i = new Intent(getContext(), VisualizeActivity.class);
                startActivity(i);
                return true;
            } else {
                CommonFunctions.showAlertDialog(getContext(), getResources().getString(R.string.Alert), getResources().getString(R.string.NoInterNet));
            }
        }
        if (id == R.id.action_layers) {
            Intent i = new Intent(getContext(), LayersActivity.class);
            startActivity(i);
            return true;
        }
        if (id == R.id.action_places) {
            Intent intent = new Intent(getContext(), PlacesActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The button becomes visible when the 500 ms fade from 0 to 1 starts and stays visible after.
     */
    public void redoButtonFadeIn() {

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                button_redue_places.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        button_redue_places.startAnimation(fadeIn);

    }

    /**
     * The button becomes GONE only once the 500 ms fade from 1 to 0 has ended.
     */
    public void redoButtonFadeOut() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button_redue_places.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        button_redue_places.startAnimation(fadeOut);
    }

    /**
     * Callback the host activity must implement, checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onMapFragmentInteraction(Uri uri);
    }

    /**
     * Redraws the route when this page is showing, then repeats onResume's lasso reset, settings
     * and refresh.
     */
    public void showPolyLineForAddedRoute() {
        if (isMapFragmentVisible) {
            showPolylineOnMap();
        }
        imgLasso.setImageResource(R.drawable.map_button_lasso);
        if (polygon != null) {
            polygon.remove();
            polygon = null;
        }
        AppData.getInstance().setRedoButtonTapped(false);

        if (AppData.getInstance().isCentreOnMapfromMultipltAccounts()) {
            initializeMapWithAddress(AppData.getInstance().getLatitute(), AppData.getInstance().getLongitude(), AppData.getInstance().getName(), AppData.getInstance().getCustomers());
        } else {

            if (googleMaps != null) {
                if (BadgerPreferences.getTraffic(getContext()) != null && BadgerPreferences.getTraffic(getContext()).equals("1")) {
                    googleMaps.setTrafficEnabled(true);
                } else {
                    googleMaps.setTrafficEnabled(false);
                }

                if (BadgerPreferences.getSatellite(getContext()) != null && BadgerPreferences.getSatellite(getContext()).equals("1")) {
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    googleMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                getTileAndNearbyPlaces();
                button_redue_places.setVisibility(View.GONE);
            }
            colorizeVisibility();
            filterVisibility();
        }
    }

    /**
     * Fetches the active (status=1) locations inside the visible bounds and caches them for the
     * tap test in didTapOnMap. It runs on every camera idle, so the cache follows the area on
     * screen.
     */
    private void getVisibleRegionTiles(VisibleRegion visibleRegion) {
        String url = "https://api.example/api/2/locations/bound/?ne=" + visibleRegion.latLngBounds.northeast.latitude + "," +
                visibleRegion.latLngBounds.northeast.longitude + "&sw=" + visibleRegion.latLngBounds.southwest.latitude + "," +
                visibleRegion.latLngBounds.southwest.longitude + "&status=1";

        Log.i("@url", "UrlGetVisibleRegionTiles: " + url);

        VolleyUtils.GET_METHOD_JSON(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "getVisibleRegionTiles" + message);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "getVisibleRegionTiles" + response);
                Gson gson = new Gson();
                // Each answer replaces the cached bound as a whole.
                LocationBound locationBound1 = gson.fromJson(response.toString(), LocationBound.class);
                BadgerPreferences.setLocationBound(context, locationBound1);
            }

            @Override
            public void onError(VolleyError error) {

            }

        });

    }

    /**
     * Requests driving directions for the saved route and, on an OK status, lets the route parse
     * the answer and draws its line, lettered stops and start and end markers.
     */
    public void loadDirections(BadgerRoute badgerRoute) {
        String finalUrl = "https://maps.googleapis.com/maps/api/directions/json?" + badgerRoute.generateQueryForDump(false) +
                "&sensor=false&key=" + "YOUR_API_KEY";

        VolleyUtils.GET_METHOD_JSON(getContext(), finalUrl, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "loadDirections" + message);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "loadDirections" + response);
                Map<String, Object> resp = new Gson().fromJson(response.toString(),
                        new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                if (resp.containsKey("status") && resp.get("status").toString().equals("OK")) {
                    badgerRoute.processDumpResponse(resp);
                    // The old route comes off inside the callback, so the answer that arrives last
                    // is the one left drawn.
                    removeRouteFromMap();
                    drawPolyLine(badgerRoute);
                    // addPlannerMarkers creates a new polyLineMarkers list and addStartEndMarkers
                    // appends to it, so the two have to run in this order.
                    addPlannerMarkers(badgerRoute);
                    addStartEndMarkers(badgerRoute);
                } else {
                    // Any status other than OK shows an alert and leaves the map unchanged.
                    CommonFunctions.showAlertDialog(getContext(), "!Error", "Route couldn't be found between the origin and destination");
                }
            }

            @Override
            public void onError(VolleyError error) {

            }

        });
    }

    /**
     * Sends the lasso vertices, with the active filters, to the lasso endpoint and opens
     * LassoActivity with the customers found, sorted by name; no customers or an error shows an
     * alert and resets the map through onResume.
     */
    public void getLassoCustomers(List<LatLng> mPointsList) {
        progressBar.setVisibility(View.VISIBLE);
        StringBuilder stringBuilder = new StringBuilder("[");

        // Build a JSON array of {"lat":..,"lng":..} vertices
        for (int i = 0; i < mPointsList.size(); i++) {
            // Example: points (1.5, 2.5) and (3.0, 4.0) give
            // [{"lat":1.5,"lng":2.5},{"lat":3.0,"lng":4.0}].
            stringBuilder.append("{\"lat\":" + mPointsList.get(i).latitude);
            stringBuilder.append(",\"lng\":" + mPointsList.get(i).longitude + "}");
            if (i != mPointsList.size() - 1) {
                stringBuilder.append(",");
            } else {
                stringBuilder.append("]");
            }
        }

        String urlAppend = CommonFunctions.getFilterStringForTilesUrl(getContext());
        Map<String, String> params = new HashMap<>();
        params.put("vertices", stringBuilder.toString());
        // The filter query is appended after "?" only when it is non-empty.
        String url = "https://api.example/api/2/locations/lasso/" + (!urlAppend.isEmpty() ? ("?" + urlAppend) : "");
        Log.i("@MapFrag", "getLassoCustomers Url: " + url);
        final long mRequestStartTime = System.currentTimeMillis();
        VolleyUtils.POST_METHOD_JSON_ARRAY(getContext(), url, params, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // onResume is reused to put the lasso button back to idle, remove the polygon and
                // refresh the map.
                CommonFunctions.showAlertDialog(getContext(), getResources().getString(R.string.Alert), getString(R.string.onErrorLasso));
                progressBar.setVisibility(View.GONE);
                onResume();
                Log.i("@MapFrag", "getLassoCustomers onError: " + message);
                Log.i("@MapFrag", "totalRequestTime onError: " + (System.currentTimeMillis() - mRequestStartTime));

            }

            @Override
            public void onResponse(Object response) {
                Log.i("@MapFrag", "getLassoCustomers onResp: " + response);
                Log.i("@MapFrag", "totalRequestTime onResp: " + (System.currentTimeMillis() - mRequestStartTime));
                List<BadgerCustomer> lassoCustomers = null;
                try {
                    // Gson reads untyped JSON numbers as Double, so an id of 1234 arrives as
                    // 1234.0 and "%.0f" turns it back into "1234".
                    ArrayList<Map<String, Object>> locations = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<Object>>() {
                    }.getType());
                    lassoCustomers = new ArrayList<>();
                    for (int i = 0; i < locations.size(); i++) {
                        ArrayList<Map<String, Object>> customers = (ArrayList<Map<String, Object>>) locations.get(i).get("customers");
                        if (customers != null) {
                            for (int j = 0; j < customers.size(); j++) {
                                BadgerCustomer c = new BadgerCustomer();
                                Map<String, Object> customer = customers.get(j);
                                c.setId(String.format("%.0f", Double.parseDouble(customer.get("id").toString())));
                                c.setFull_name(customer.get("full_name").toString());
                                lassoCustomers.add(c);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (lassoCustomers != null && lassoCustomers.size() > 0) {
                    // Customers are sorted by full name before listing.
                    lassoCustomers.sort(Comparator.comparing(BadgerCustomer::getFull_name));
                    Log.i("@MapFrag", "Lasso Size: " + lassoCustomers.size());

                    Intent intent = new Intent(getContext(), LassoActivity.class);
                    // The list goes through preferences rather than the intent; the activity's
                    // result returns to onActivityResult under request code 1.
                    BadgerPreferences.setLassoCustomers(context, lassoCustomers);
                    startActivityForResult(intent, 1);

                } else {
                    // No customers inside the lasso gives an alert and the same reset as an error.
                    CommonFunctions.showAlertDialog(getContext(), getResources().getString(R.string.Alert), getResources().getString(R.string.textNoCustomerInThisArea));
                    onResume();
                }


                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });

    }

    /**
     * Positive when o1 lies north of o2, zero at equal latitude.
     */
    public double sortPointY(LatLng o1, LatLng o2) {
        return o1.latitude - o2.latitude;
    }

    /**
     * Positive when o1 lies east of o2, measured without wrapping across the 180° meridian.
     */
    public double sortPointX(LatLng o1, LatLng o2) {
        return o1.longitude - o2.longitude;
    }

    /**
     * Ends a lasso gesture: removes the previous polygon and the gesture strokes, turns the points
     * into a filled polygon at z-index 100 and sends its vertices to getLassoCustomers.
     */
    public void Draw_Map() {
        if (polygon != null) {
            polygon.remove();
        }

        if (lassoPolylines != null) {
            for (int y = 0; y < lassoPolylines.size(); y++) {
                Polyline polyline = lassoPolylines.get(y);
                polyline.remove();
            }
        }

        // Two points or fewer enclose no area, so they are discarded and drawing stays on for
        // another try.
        if (lassoPoints.size() <= 2) {
            lassoPoints.clear();
            isDrawingLasso = true;
            return;
        }

        rectOptions = new PolygonOptions();
        rectOptions.addAll(lassoPoints);
        rectOptions.strokeColor(Color.parseColor("#2b70bf"));
        rectOptions.strokeWidth(5);
        rectOptions.zIndex(100);


        if (googleMaps != null) {
            polygon = googleMaps.addPolygon(rectOptions);
        }

        // The fill colour is set on the polygon after it is added.
        polygon.setFillColor(Color.parseColor("#80BFD3EA"));


        lassoPoints.clear();

        // Drawing stops while the button keeps its active icon until tapped again or onResume
        // resets it.
        isDrawingLasso = false;

        if (polygon.getPoints() != null && polygon.getPoints().size() > 0) {
            getLassoCustomers(polygon.getPoints());
        }

    }

    /**
     * Request code 1 is LassoActivity; an OK result moves the host to view pager tab 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectViewpagerTab(2);
                }

            }

        }
    }

    /**
     * Replaces the tile overlay with a provider of 256-pixel tiles from the tile server. Each URL
     * holds zoom/x/y, the user id as u, the manager flag as m, dmy and scale=2, then colv and col
     * when the colorize has values, then the filter query. The time for dmy is read once per
     * rebuild, so every rebuild changes all tile URLs.
     */
    private void getTileUrl() {
        BadgerColorizeEntity colorizeObject = new BadgerColorizeEntity();
        String colorizeName = BadgerPreferences.getColorizeName(context);

        if (colorizeName != null && !colorizeName.isEmpty()) {
            colorizeObject = CommonFunctions.getColvStringForColorizeTilesUrl(getContext(), colorizeName);
        }

        long currentTime = java.util.Calendar.getInstance().getTimeInMillis();
        String query_ = CommonFunctions.getFilterStringForTilesUrl(getContext());
        Log.i("@query", "Query: " + query_);

        /*Nullable colv
        The colorize key to use to colorize tiles, if any. If empty, uncolored tiles are rendered. The text "%7C" separates the variables.

        Nullable col
        The name of the colorization that will be used to render the map tiles, if any. If empty, uncolored tiles are rendered.
        */

        BadgerColorizeEntity finalColorizeObject = colorizeObject;
        // May be called from several threads at once; synchronized keeps their writes to the
        // shared url field apart.
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {

                String tileUrl = "";

                if (!finalColorizeObject.colvValues.isEmpty()) {

                    try {
                        // For "dslc" a 0 entry is put in front of the colorize values.
                        if (!colorizeName.equalsIgnoreCase("dslc")) {
                            tileUrl = "https://tiles.example/" + zoom + "/" + x + "/" + y +
                                    "?u=" + BadgerPreferences.getUserId(getContext()) +
                                    "&m=" + (user.is_manager ? "True" : "False") + "&dmy=" + currentTime +
                                    "&scale=" + 2 +
                                    "&colv=" + finalColorizeObject.colvValues + "&col=" + colorizeName.replace(" ", "%20");
                        } else {
                            tileUrl = "https://tiles.example/" + zoom + "/" + x + "/" + y +
                                    "?u=" + BadgerPreferences.getUserId(getContext()) +
                                    "&m=" + (user.is_manager ? "True" : "False") + "&dmy=" + currentTime +
                                    "&scale=" + 2 +
                                    "&colv=0" + "%7C" + finalColorizeObject.colvValues + "&col=" + colorizeName.replace(" ", "%20");
                        }

                        // For managers the subordinate id defaults to their own id on first use;
                        // when it names someone else the URL instead starts with rn set to that
                        // id.
                        if (user.is_manager) {
                            if (BadgerPreferences.getSubordinateUserId(context) == null) {
                                BadgerPreferences.setSubordinateUserId(context, user.getId());
                            }
                            if (!user.getId().equalsIgnoreCase(BadgerPreferences.getSubordinateUserId(context))) {
                                if (!colorizeName.equalsIgnoreCase("dslc")) {
                                    tileUrl = "https://tiles.example/" + zoom + "/" + x + "/" + y + "?rn=" + BadgerPreferences.getSubordinateUserId(context) +
                                            "&u=" + BadgerPreferences.getUserId(getContext()) +
                                            "&m=" + (user.is_manager ? "True" : "False") + "&dmy=" + currentTime +
                                            "&scale=" + 2 +
                                            "&colv=" + finalColorizeObject.colvValues + "&col=" + colorizeName.replace(" ", "%20");

                                } else {
                                    tileUrl = "https://tiles.example/" + zoom + "/" + x + "/" + y + "?rn=" + BadgerPreferences.getSubordinateUserId(context) +
                                            "&u=" + BadgerPreferences.getUserId(getContext()) +
                                            "&m=" + (user.is_manager ? "True" : "False") + "&dmy=" + currentTime +
                                            "&scale=" + 2 +
                                            "&colv=0" + "%7C" + finalColorizeObject.colvValues + "&col=" + colorizeName.replace(" ", "%20");
                                }
                            }
                        }

                        if (!query_.isEmpty()) {
                            tileUrl = tileUrl + query_;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A MalformedURLException leaves url null, and a null URL gives no tile.
                    url = null;
                    try {
                        url = new URL(tileUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without colorize values the tiles carry only user, manager flag, time and
                    // scale, plus rn and filters as above.
                    tileUrl = "https://tiles.example/" + zoom + "/" + x + "/" + y +
                            "?u=" + BadgerPreferences.getUserId(getContext()) +
                            "&m=" + (user.is_manager ? "True" : "False") + "&dmy=" + currentTime +
                            "&scale=" + 2;

                    if (user.is_manager) {
                        if (BadgerPreferences.getSubordinateUserId(context) == null) {
                            BadgerPreferences.setSubordinateUserId(context, user.getId());
                        }
                        if (!user.getId().equalsIgnoreCase(BadgerPreferences.getSubordinateUserId(context))) {
                            tileUrl = "https://tiles.example/" + zoom + "/" + x + "/" + y + "?rn=" + BadgerPreferences.getSubordinateUserId(context) +
                                    "&u=" + BadgerPreferences.getUserId(getContext()) +
                                    "&m=" + (user.is_manager ? "True" : "False") + "&dmy=" + currentTime +
                                    "&scale=" + 2;
                        }
                    }

                    try {
                        if (!query_.isEmpty()) {
                            tileUrl = tileUrl + query_;
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    url = null;
                    try {
                        url = new URL(tileUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("@urlColv", "UrlTileElseAfterQuery: " + url);
                return url;
            }
        };

        // The previous overlay is removed before the new one is added.
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay.setZIndex(100);
        }

        if (googleMaps != null) {
            tileOverlay = googleMaps
                    .addTileOverlay(new TileOverlayOptions().fadeIn(false).tileProvider(tileProvider));
            // The fresh overlay's cache is cleared so its tiles are fetched anew.
            tileOverlay.clearTileCache();
        }

    }

    /**
     * A pending centre-on-map request is consumed instead of closing the banner; otherwise the
     * banner slides down if visible. The selected marker's icon is reset either way.
     */
    private void closeBanner() {
        if (BadgerPreferences.getCenterOnMap(context) == null) {
            if (tableRowName.getVisibility() == View.VISIBLE) {
                tableRowName.startAnimation(animDown);
                tableRowName.setVisibility(View.GONE);
            }
        } else {
            BadgerPreferences.setCenterOnMap(context, null);
        }
        if (locationMarker != null) {
            try {

                locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));

            } catch (Throwable e) {
                Log.i("@error", "error locationMarker " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * The banner slides up if hidden, and the spinner shows in both cases until openBottomView
     * sets the name.
     */
    private void openBanner() {
        if (tableRowName.getVisibility() == View.GONE) {
            tableRowName.startAnimation(animBottomUp);
            tableRowName.setVisibility(View.VISIBLE);
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the banner animations, then shows the legend when a colorize is saved: a gradient
     * between min and max for numeric colorizes, named entries otherwise; without a colorize the
     * legend parts and its button are hidden.
     */
    private void colorizeVisibility() {
        animBottomUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_down);
        animDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_from_down);
        if (BadgerPreferences.getColorize(context) != null) {
            imgMenuLegend.setVisibility(View.VISIBLE);
            imgMenuLegend.setImageResource(R.drawable.map_button_legend_active);
            BadgerColorizeEntity legendObject = CommonFunctions.getColvStringForColorizeTilesUrl(context, BadgerPreferences.getColorizeName(context));
            if (!legendObject.colvString.isEmpty()) {
                String colvBadges = legendObject.colvString;
                // "|" is escaped because split takes a regular expression.
                String[] splitFlex = colvBadges.split("\\|");
                if (legendObject.isNumeric) {
                    int min_ = legendObject.min;
                    Log.i("@colorize", "Min: " + min_);
                    int max_ = legendObject.max;
                    Log.i("@colorize", "Max: " + max_);
                    getGradientView(min_, max_);
                } else {
                    getTextViews(splitFlex);
                }
            }
        } else {
            flexBoxLayout.setVisibility(View.GONE);
            constraintColorizeNumeric.setVisibility(View.GONE);
            constraintMainColorize.setVisibility(View.GONE);
            imgMenuLegend.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a left-to-right gradient of nine colour stops between the min and max labels. API 26
     * and up builds the stops with float argb; older builds pack the same red, green and blue with
     * getIntFromColor at full alpha.
     */
    @SuppressLint("SetTextI18n")
    private void getGradientView(int min, int max) {
        constraintMainColorize.setVisibility(View.VISIBLE);
        constraintColorizeNumeric.setVisibility(View.VISIBLE);
        flexBoxLayout.setVisibility(View.GONE);

        textMin.setText(min + "");
        textMax.setText(max + "");
        txtColorizeName.setText(BadgerPreferences.getColorize(context));

        int[] mColors;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mColors = new int[]{
                    Color.argb(1.0f, 1.0f, 1.0f, 0.79f),
                    Color.argb(1.0f, 1.0f, 0.93f, 0.61f),
                    Color.argb(1.0f, 1.0f, 0.85f, 0.43f),
                    Color.argb(1.0f, 1.0f, 0.7f, 0.25f),
                    Color.argb(1.0f, 1.0f, 0.3f, 0.1f),
                    Color.argb(1.0f, 0.9f, 0.08f, 0.04f),
                    Color.argb(1.0f, 0.75f, 0.00f, 0.13f),
                    Color.argb(1.0f, 0.51f, 0.00f, 0.14f),
                    Color.argb(1.0f, 0.29f, 0.00f, 0.08f)
            };
        } else {
            mColors = new int[]{
                    getIntFromColor(1.0f, 1.0f, 0.79f),
                    getIntFromColor(1.0f, 0.93f, 0.61f),
                    getIntFromColor(1.0f, 0.85f, 0.43f),
                    getIntFromColor(1.0f, 0.7f, 0.25f),
                    getIntFromColor(1.0f, 0.3f, 0.1f),
                    getIntFromColor(0.9f, 0.08f, 0.04f),
                    getIntFromColor(0.75f, 0.00f, 0.13f),
                    getIntFromColor(0.51f, 0.00f, 0.14f),
                    getIntFromColor(0.29f, 0.00f, 0.08f)
            };
        }

        imgGradient.setBackground(new DrawableGradient(mColors, 10).SetTransparency());
    }

    /**
     * Packs float components into an opaque ARGB int. Example: (1.0, 0.93, 0.61) give R 255, G
     * round(237.15) = 237 and B round(155.55) = 156, that is 0xFFFFED9C.
     */
    public int getIntFromColor(float Red, float Green, float Blue) {
        int R = Math.round(255 * Red);
        int G = Math.round(255 * Green);
        int B = Math.round(255 * Blue);

        R = (R << 16) & 0x00FF0000;
        G = (G << 8) & 0x0000FF00;
        B = B & 0x000000FF;

        return 0xFF000000 | R | G | B;
    }

    /**
     * Left-to-right linear gradient in a rounded rectangle.
     */
    public class DrawableGradient extends GradientDrawable {

        DrawableGradient(int[] mColors, int cornerRadius) {
            super(Orientation.LEFT_RIGHT, mColors);
            try {
                setShape(GradientDrawable.RECTANGLE);
                setGradientType(GradientDrawable.LINEAR_GRADIENT);
                setCornerRadius(cornerRadius);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets alpha to 230 of 255 and returns itself so it can be chained into setBackground.
         */
        DrawableGradient SetTransparency() {
            setAlpha(230);
            return this;
        }
    }

    /**
     * Centres the map at zoom 15 on a place given as coordinate strings, replacing any earlier
     * place-centre marker and unselecting the place marker; text that is not a number throws
     * NumberFormatException. The banner is not opened here.
     */
    public void initializeMapWithAddressForPlaceCenterOnMap(String latitude, String longitude) {

        if (locationMarker != null) {
            if (locationMarker.getTag() != null) {
                try {
                    locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected));
                } catch (Throwable e) {
                    Log.i("@error", "error locationMarker " + e.getLocalizedMessage());
                }
            }
            locationMarker = null;
        }

        if (placeCentreOnMarker != null) {
            placeCentreOnMarker.remove();
            placeCentreOnMarker = null;
        }

        BitmapDescriptor placeMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.place_marker_selected_size_more);
        LatLng address = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(address);
        markerOptions.icon(placeMarkerIcon);

        if (googleMaps != null) {
            placeCentreOnMarker
                    = googleMaps.addMarker(markerOptions);
        }
        if (getContext() != null) {
            googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(address, 15));
        }

    }

    /**
     * Builds the collapsed legend from fresh entries and keeps them and their count for later
     * expand and collapse; the palette is loaded here for every legend draw.
     */
    @SuppressLint("SetTextI18n")
    private void getTextViews(String[] splitFlex) {
        this.splitFlex = splitFlex;
        constraintMainColorize.setVisibility(View.VISIBLE);
        flexBoxLayout.setVisibility(View.VISIBLE);
        constraintColorizeNumeric.setVisibility(View.GONE);
        if (flexBoxLayout.getChildAt(0) != null) {
            flexBoxLayout.removeAllViews();
        }
        flexBoxlength = splitFlex.length;

        colorizeColors = context.getResources().getStringArray(R.array.colorizeColors);
        int i = 0;
        for (; i < flexBoxlength; i++) {
            TextView textView = new TextView(getContext());
            // Same six-entry limit as lessFlexBoxLayout. With more than six entries, legendCollapsed is set
            // so the first tap expands the legend.
            if (i < 6) {
                textView.setText(" " + splitFlex[i] + "  ");
                textView.setPadding(0, 6, 9, 5);
                textView.setTextSize(11);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.oval_1, 0, 0, 0);
                textView.setCompoundDrawablePadding(8);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                textView.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.roboto_light), Typeface.NORMAL));
                // Entries are added only while a colorize name is saved; the "view more..." link
                // does not depend on it.
                if(BadgerPreferences.getColorizeName(getContext()) != null) {
                    if (i == (flexBoxlength - 1)) {
                        if (!(BadgerPreferences.getColorizeName(getContext()).equalsIgnoreCase("rn"))) {
                            changeDrawableColor(textView.getCompoundDrawables()[0], Color.GRAY);
                        } else {
                            changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[i]));
                        }
                    } else {
                        changeDrawableColor(textView.getCompoundDrawables()[0], Color.parseColor(colorizeColors[i]));
                    }
                    flexBoxLayout.addView(textView);
                }
            } else {
                i = flexBoxlength;
                legendCollapsed = true;
                textView.setText("view more...");
                textView.setPadding(0, 6, 9, 5);
                textView.setTextSize(11);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlue));
                textView.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.roboto_light), Typeface.NORMAL));
                flexBoxLayout.addView(textView);
            }
        }

    }

    /**
     * mutate() gives this drawable its own state, so tinting one legend dot does not tint other
     * drawables loaded from oval_1; SRC_IN keeps the dot's shape and replaces its colour.
     */
    public static Drawable changeDrawableColor(Drawable icon, int newColor) {
        icon.mutate().setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));
        return icon;
    }

    /**
     * Fills the banner from a marker's tag. A selected place shows its name with route and
     * navigate buttons; a customer marker shows one account's name with the buttons, or the
     * multiple-accounts text without them; a centred account shows its name at once. The first two
     * branches need no pending centre-on-map request and set the name after a 50 ms delay, then
     * hide the spinner.
     */
    private void openBottomView(Marker marker) {

        if (lastClicked != null && BadgerPreferences.getCenterOnMap(context) == null) {
            custom = null;
            customerRoute.setVisibility(View.VISIBLE);
            customerNavigate.setVisibility(View.VISIBLE);

            if (marker != null) {
                // The tag is cast to the place map; a marker carrying another tag type throws
                // ClassCastException here.
                googlePlace = (HashMap<String, String>) marker.getTag();
            }

            if (googlePlace != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        customer_name.setText(googlePlace.get("name"));
                        progressSpinner.setVisibility(View.GONE);

                    }
                }, 50);
            }
        } else if ((customerMarker != null || lastCustomerClicked != null) && BadgerPreferences.getCenterOnMap(context) == null) {
            // The tag replaces custom; a null tag leaves custom null and the banner text
            // unchanged.
            custom = new CustomerAtLocation();
            if (marker != null) {
                custom = (CustomerAtLocation) marker.getTag();
            }

            if (custom != null) {
                // Two or more accounts hide route and navigate; the banner click then opens
                // Multiple_Accounts.
                if (custom.getCustomers().size() < 2) {

                    customerRoute.setVisibility(View.VISIBLE);
                    customerNavigate.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            customer_name.setText(custom.getCustomers().get(0).getLast_name());
                            progressSpinner.setVisibility(View.GONE);

                        }
                    }, 50);

                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            customer_name.setText(R.string.textMultipleAccounts);
                            progressSpinner.setVisibility(View.GONE);
                        }
                    }, 50);
                    customerRoute.setVisibility(View.GONE);
                    customerNavigate.setVisibility(View.GONE);
                }
            }

        } else {
            // A centred account hides the spinner at once and sets the name without delay, and the
            // customer and place selections are cleared.
            if (centreOnMapMarker != null) {
                progressSpinner.setVisibility(View.GONE);
                custom = new CustomerAtLocation();
                if (marker != null) {
                    custom = (CustomerAtLocation) marker.getTag();
                }
                customerRoute.setVisibility(View.VISIBLE);
                customerNavigate.setVisibility(View.VISIBLE);
                if (custom != null && custom.getCustomers().get(0) != null
                        && custom.getCustomers().get(0).getLast_name() != null) {
                    customer_name.setText(custom.getCustomers().get(0).getLast_name());
                }
                customerMarker = null;
                lastCustomerClicked = null;
                lastClicked = null;
            }
        }

    }

    /**
     * Fetches place details by the selected place's reference, stores them in placeDetails and
     * shows the place name; the key is masked in the log.
     */
    private void getPlaceDetails() {
        if (googlePlace != null && googlePlace.get("reference") != null) {
            String newUrl = "https://maps.googleapis.com/maps/api/place/details/json?reference=" + googlePlace.get("reference") +
                    "&sensor=false&key=" + "YOUR_API_KEY";
            Log.i("@url", "getPlaceDetails: " + newUrl.replaceAll("key=[^&]*", "key=***"));

            VolleyUtils.GET_METHOD_STRING(getContext(), newUrl, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.i("@Error", "getPlaceDetails" + message);
                }

                @SuppressLint("ResourceType")
                @Override
                public void onResponse(Object response) {
                    Log.i("@response", "getPlaceDetails" + response);
                    Gson gson = new Gson();
                    placeDetails = gson.fromJson(response.toString(), PlaceDetails.class);
                    customer_name.setText(googlePlace.get("name"));
                }

                @Override
                public void onError(VolleyError error) {

                }
            });

        }
    }

    /**
     * Removes the drawn route line and markers, then draws the calendar route when that preference
     * reads "true", the planner route otherwise.
     */
    public void showPolylineOnMap() {
        if (schedulePolyLine != null) {
            schedulePolyLine.remove();
        }
        // Without a context the line is still removed but nothing new is drawn.
        if (getContext() == null) return;
        if (polyLineMarkers != null && polyLineMarkers.size() > 0) {
            for (int z = 0; z < polyLineMarkers.size(); z++) {
                Marker marker = polyLineMarkers.get(z);
                marker.remove();
            }
        }
        if (BadgerPreferences.getShowCalendarRouteOnMap(getContext()) != null) {

            if (BadgerPreferences.getShowCalendarRouteOnMap(getContext()).equals("true")) {
                showCalendarRoutePolyline();
            } else {
                showPlannerRoutePolyline();
            }
        } else {
            showPlannerRoutePolyline();
        }

    }

    public void showPlannerRoutePolyline() {
        if (getContext() != null) {
            BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());

            // Directions are requested only for 1 to 23 waypoints.
            if (badgerRoute != null && badgerRoute.waypoints.size() > 0 && badgerRoute.waypoints.size() < 24) {
                loadDirections(badgerRoute);
            }
        }
    }

    /**
     * Draws the route of the selected day's calendar events, excluding calendars the same way as
     * setUpPreferences, keeping only events whose location text resolves to coordinates.
     */
    public void showCalendarRoutePolyline() {
        List<String> mExcludedCalendarIds;
        mExcludedCalendarIds = new ArrayList<>();
        List<String> excludedCalendarIds = new ArrayList<>();

        if (checkCalendarPermissions(getContext())) {
            if (getContext() != null) {
                List<Calendar> calendarList = CommonFunctions.getAllCalendars(getContext(), false, false);
                if (calendarList != null) {
                    List<String> activeCalendars = BadgerPreferences.getActiveCalendarIds(getContext());

                    for (int i = 0; i < calendarList.size(); i++) {
                        if ((activeCalendars != null && activeCalendars.size() > 0) && !activeCalendars.contains(String.valueOf(calendarList.get(i).calendarID))) {
                            excludedCalendarIds.add(String.valueOf(calendarList.get(i).calendarID));
                        } else if (activeCalendars == null || activeCalendars.size() == 0) {
                            excludedCalendarIds.add(String.valueOf(calendarList.get(i).calendarID));
                        }

                    }
                }
            }
        }
        if (excludedCalendarIds.size() > 0) {
            mExcludedCalendarIds.addAll(excludedCalendarIds);
        }

        if (getContext() != null) {
            long selected_Date = BadgerPreferences.getSelectedDate(getContext());
            List<MyEvent> events = CommonFunctions.getDataFromEventTable(getContext(), selected_Date, mExcludedCalendarIds);

            if (events != null && events.size() != 0) {
                try {
                    // Drop events that have no resolvable location
                    Iterator<MyEvent> iterator = events.iterator();
                    // Events with no location text, or whose text does not resolve to coordinates,
                    // are dropped; the rest keep the resolved position in latLon.
                    while (iterator.hasNext()) {
                        MyEvent myEvent = iterator.next();
                        if (myEvent.eventLocation == null || myEvent.eventLocation.isEmpty()) {
                            iterator.remove();
                        } else {
                            myEvent.latLon = CommonFunctions.getLocationFromAddress(getContext(), myEvent.eventLocation);
                            if (myEvent.latLon == null) {
                                iterator.remove();
                            }
                        }

                    }

                    // Only 1 to 23 located events are sent on, with this fragment passed along.
                    if (events.size() > 0 && events.size() < 24) {
                        CommonFunctions.getCalendarPolyLine(getContext(), events, MapFragment.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("@exception", "Exception: " + e);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Replaces the route with the decoded path and a lettered marker per located event, each
     * marker tagged with its event; an empty path removes the old route and draws nothing.
     */
    public void drawSchedulePolyLine(String newPolyLine, List<MyEvent> schedule) {
        removeRouteFromMap();

        if (!newPolyLine.isEmpty()) {

            List<LatLng> schedulePath = CommonFunctions.decodePoly(newPolyLine);
            PolylineOptions newRoutePolyLineOptions =
                    new PolylineOptions().width(10).color(Color.parseColor("#00b3fd")).geodesic(true);
            for (int z = 0; z < schedulePath.size(); z++) {
                LatLng point = schedulePath.get(z);
                newRoutePolyLineOptions.add(point);
            }
            if (googleMaps != null) {
                schedulePolyLine = googleMaps.addPolyline(newRoutePolyLineOptions);
            }

            polyLineMarkers = new ArrayList<>(schedule.size());
            int alphaNumericCounter = 97;


            for (MyEvent event : schedule) {
                if (event.latLon != null) {
                    try {

                        if (getContext() != null) {
                            AssetManager assetManager = getContext().getAssets();
                            InputStream ims = assetManager.open("RouteMarkers/route-marker-" + ((char) alphaNumericCounter) + "@3x.png");
                            Bitmap bitmap = BitmapFactory.decodeStream(ims);
                            if (googleMaps != null) {
                                Marker scheduleMarker =
                                        googleMaps.addMarker(new MarkerOptions().
                                                position(event.latLon).
                                                icon(BitmapDescriptorFactory.fromBitmap(bitmap)).
                                                anchor(0.35f, 1f).title
                                                        (event.mTitle).snippet(((char) alphaNumericCounter) + ""));
                                scheduleMarker.setTag(event);
                                polyLineMarkers.add(scheduleMarker);
                            }
                        }
                        alphaNumericCounter++;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Takes the drawn route line and its markers off the map, so that a route answer replaces the
     * one drawn before it when two draws were asked for in a row.
     */
    private void removeRouteFromMap() {
        if (schedulePolyLine != null) {
            schedulePolyLine.remove();
        }
        if (polyLineMarkers != null) {
            for (Marker marker : polyLineMarkers) {
                marker.remove();
            }
        }
    }

    /**
     * Draws the route's decoded line only with two or more waypoints and a non-empty polyline, at
     * z-index 1000, above the lasso at 100.
     */
    public void drawPolyLine(BadgerRoute badgerRoute) {

        if (badgerRoute != null && badgerRoute.waypoints != null && badgerRoute.waypoints.size() > 1 &&
                !badgerRoute.polyline.isEmpty()) {

            List<LatLng> schedulePath = CommonFunctions.decodePoly(badgerRoute.polyline);
            PolylineOptions newRoutePolyLineOptions =
                    new PolylineOptions().width(10).color(Color.parseColor("#00b3fd")).geodesic(true);
            for (int z = 0; z < schedulePath.size(); z++) {
                LatLng point = schedulePath.get(z);
                newRoutePolyLineOptions.add(point);
            }
            if (googleMaps != null) {
                schedulePolyLine = googleMaps.addPolyline(newRoutePolyLineOptions);
                schedulePolyLine.setZIndex(1000);
            }
        }
    }

    /**
     * Adds Destination and Origin markers when their coordinate strings are non-empty, into
     * polyLineMarkers, so clicks on them are ignored and they go when the route is removed; that
     * list must already exist, which addPlannerMarkers ensures in loadDirections.
     */
    public void addStartEndMarkers(BadgerRoute badgerRoute) {
        MarkerOptions markerOptions;
        Bitmap icon;

        if (!badgerRoute.destinationLatitude.isEmpty() && !badgerRoute.destinationLongitude.isEmpty()) {

            try {

                if (getContext() != null) {
                    AssetManager assetManager = getContext().getAssets();
                    InputStream ims = assetManager.open("RouteMarkers/route-marker-end@3x.png");
                    icon = BitmapFactory.decodeStream(ims);
                    markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(Double.parseDouble(badgerRoute.destinationLatitude), Double.parseDouble(badgerRoute.destinationLongitude)));
                    markerOptions.title("Destination");
                    markerOptions.snippet("isWayPoint");
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    markerOptions.anchor(0.35f, 1f);

                    if (googleMaps != null) {
                        Marker marker = googleMaps.addMarker(markerOptions);
                        polyLineMarkers.add(marker);
                    }

                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!badgerRoute.startLatitude.isEmpty() && !badgerRoute.startLongitude.isEmpty()) {

            try {

                if (getContext() != null) {
                    AssetManager assetManager = getContext().getAssets();
                    InputStream ims = assetManager.open("RouteMarkers/route-marker-start@3x.png");
                    icon = BitmapFactory.decodeStream(ims);
                    markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(Double.parseDouble(badgerRoute.startLatitude), Double.parseDouble(badgerRoute.startLongitude)));
                    markerOptions.title("Origin");
                    markerOptions.snippet("isWayPoint");
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    markerOptions.anchor(0.35f, 1f);

                    if (googleMaps != null) {
                        Marker marker = googleMaps.addMarker(markerOptions);
                        polyLineMarkers.add(marker);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Puts a lettered marker on each waypoint with coordinates into a new polyLineMarkers list,
     * then builds bounds around all of them for the camera.
     */
    private void addPlannerMarkers(BadgerRoute badgerRoute) {
        if (badgerRoute != null && badgerRoute.getWaypoints().size() > 0) {
            polyLineMarkers = new ArrayList<>(badgerRoute.getWaypoints().size());
            int alphaNumericCounter = 97;
            for (WayPoint markerPoint : badgerRoute.getWaypoints()) {

                if (!markerPoint.getLat().isEmpty() && !markerPoint.getLng().isEmpty()) {

                    try {

                        if (getContext() != null) {
                            AssetManager assetManager = getContext().getAssets();
                            InputStream ims = assetManager.open("RouteMarkers/route-marker-" + ((char) alphaNumericCounter) + "@3x.png");
                            Bitmap bitmap = BitmapFactory.decodeStream(ims);
                            if (googleMaps != null) {
                                Marker scheduleMarker =
                                        googleMaps.addMarker(new MarkerOptions().
                                                position(new LatLng(Double.parseDouble(markerPoint.getLat()), Double.parseDouble(markerPoint.getLng()))).
                                                icon(BitmapDescriptorFactory.fromBitmap(bitmap)).
                                                anchor(0.35f, 1f).title
                                                        (markerPoint.getName()).snippet(((char) alphaNumericCounter) + ""));
                                polyLineMarkers.add(scheduleMarker);
                            }
                        }
                        alphaNumericCounter++;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (polyLineMarkers != null && polyLineMarkers.size() > 0) {


                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < polyLineMarkers.size(); i++) {

                    builder.include(polyLineMarkers.get(i).getPosition());

                }

                LatLngBounds bounds = builder.build();

                // Example: a 1080-pixel-wide screen gives 108 pixels of padding.
                int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.10); // offset from edges of the map 10% of screen

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels, padding);

                // The camera flies to the whole route only once after a new route was added,
                // consuming the flag; later redraws leave the camera where it is.
                if(AppData.getInstance().isNewRouteIdAdded()){
                    AppData.getInstance().setNewRouteIdAdded(false);
                    googleMaps.animateCamera(cu);
                }
            }
        }
    }
}
