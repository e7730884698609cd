/*
 * Shows and edits one stop of a stored route. onCreateView rebuilds a WayPoint from the "message"
 * JSON argument and fills the views found by initUi; initListener then wires the taps and
 * initDefaultAppLength picks the length label. Edits to start time, the fixed flag and appointment
 * length change only the in-memory wayPoint until the toolbar back arrow runs setChangedValues,
 * which writes the route back through BadgerPreferences. The remove button instead deletes the
 * stop from that stored route, and both paths set navToCurrentRoute so onDetach refreshes the
 * current-route screen. Other taps open account details, Places details, a map app, or a signed
 * static map image downloaded by DownloadImage.
 */
package com.pelmebex.badgermap.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.PlaceDetails;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every listener reads or writes the same wayPoint field, so that field is the screen's only model
 * and must be set before initListener runs.
 */
public class RouteDetailsFragment extends Fragment{

    /**
     * Set only from the arguments in onCreateView; initListener and initDefaultAppLength
     * dereference it, so the fragment needs a "message" argument holding WayPoint JSON.
     */
    WayPoint wayPoint;
    ImageView addressMapView, imgNavigate;

    private static final String TAG_DEC_DIALOG = "decDialog";
    private static final String TAG_DIALOG_FRAGMENT = "dialogFrag";
    private static final int REF_DEC_DIALOG = 1000;
    private static final int TAG_KEYBOARD_NUMBER = 1001;

    Toolbar toolbar;
    TextView textTitle;
    SwitchCompat switchStartTime;
    TextView textStartTime, textAddress;
    TextView textStartTimeLabel;
    TextView btnRemoveAppointment;
    EditText textLength;
    NumberPicker numberPicker;
    RelativeLayout routeDetailLayout;
    PlaceDetails placeDetails;
    /**
     * Set when the stop is removed or when the back arrow runs setChangedValues; onDetach checks
     * it to refresh the current-route screen.
     */
    public boolean navToCurrentRoute = false;
    Button show_street_view_button;
    ProgressBar progressBar;
    /**
     * Created in onCreateView only when a context is present; getPlaceDetails uses it for the
     * first fetch of a place.
     */
    public PlacesClient placesClient;
    /**
     * Holds the last fetched place; once set, getPlaceDetails opens it without fetching again for
     * the life of this fragment instance.
     */
    public Place googlePlaceDetails;


    @Override
    public void onResume() {
        super.onResume();

        new Logcat().checkLogFileSize(getContext());

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Places is initialised before the client is created, since createClient needs an
        // initialised SDK.
        if (getContext() != null) {
            Places.initialize(getContext(), "YOUR_GOOGLE_MAPS_API_KEY");
            placesClient = Places.createClient(getContext());
        }
        View view = inflater.inflate(R.layout.fragment_route_details,container,false);
        initUi(view);

        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);

        Gson gson = new Gson();

        if (getArguments() != null) {
            // Gson builds a new object from the JSON, so changes made on this screen reach storage
            // only through setChangedValues or the remove button.
            wayPoint = gson.fromJson(getArguments().getString("message"), WayPoint.class);
            textAddress.setText(wayPoint.getAddress());
            textTitle.setText(wayPoint.getName());
            textStartTime.setText(wayPoint.modStartTimeString);
            // The raw layover minutes are shown first; initDefaultAppLength replaces them with a
            // preset label when one matches.
            textLength.setText(wayPoint.getLayover_minutes());
            switchStartTime.setChecked(wayPoint.fixed);
            // The start time row is visible only for fixed stops, the same rule the switch
            // listener keeps later.
            if(wayPoint.fixed){
                textStartTime.setVisibility(View.VISIBLE);
                textStartTimeLabel.setVisibility(View.VISIBLE);
            }else{
                textStartTime.setVisibility(View.GONE);
                textStartTimeLabel.setVisibility(View.GONE);
            }

            // Type 3 stops get no title icon, and initListener also gives their title no click
            // handler.
            if(wayPoint.type==3){
                textTitle.setCompoundDrawables(null, null, null, null); // cleans any drawable set for the textTitle
            }
        }

        initListener();
        // Runs after the argument text is set, so a matching preset label overrides the raw
        // minutes.
        initDefaultAppLength();

        return view;
    }

    CountDownTimer timer = null;

    /**
     * Opens PlaceDetailsFragment for a type-2 waypoint, fetching the place by its stored place id
     * only on first use. The fetch asks for id, name, address, coordinates, opening hours, phone
     * and website; the asynchronous success callback caches the Place and adds the details
     * fragment to the routes container on the back stack. A failure is only logged.
     */
    private void getPlaceDetails(){
        String url = "https://maps.googleapis.com/maps/api/place/details/json?place_id=" + wayPoint.getPlace_id() + "&sensor=false";

        Log.i("@url", "getPlaceDetails RouteDetailsFrag: " + url);
        String placeId =  wayPoint.getPlace_id();
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.OPENING_HOURS, Place.Field.PHONE_NUMBER, Place.Field.WEBSITE_URI);
        FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();

        // A fetch is made only while no place is cached; later taps open the cached place.
        if (googlePlaceDetails == null) {

            placesClient.fetchPlace(request).addOnSuccessListener(response -> {
                googlePlaceDetails = response.getPlace();
                // once place details found set up your view
                if (timer != null) {
                    timer.cancel();
                }

                // The user may have left this screen, or the app its state, while the fetch ran.
                if (googlePlaceDetails!=null && getActivity() != null && !getActivity().getSupportFragmentManager().isStateSaved()) {
                    PlaceDetailsFragment placeDetailsFragment = new PlaceDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("PlaceDetails", googlePlaceDetails);
                    placeDetailsFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.frameLayoutRoutesFragment, placeDetailsFragment)
                            .addToBackStack(null)
                            .attach(placeDetailsFragment)
                            .commit();
                }
            }).addOnFailureListener(exception -> {
                Log.i("@placeError", "Place not found: " + exception.getMessage());
                if (exception instanceof ApiException) {
                    int statusCode = ((ApiException) exception).getStatusCode();
                }
            });

        } else {
            // The cached path opens at once, with the same transaction as the fetch path.
            PlaceDetailsFragment placeDetailsFragment = new PlaceDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("PlaceDetails", googlePlaceDetails);
            placeDetailsFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frameLayoutRoutesFragment, placeDetailsFragment)
                    .addToBackStack(null)
                    .attach(placeDetailsFragment)
                    .commit();
        }

    }



    /**
     * Chooses the length label from two parallel arrays, items for display and values as hh:mm,
     * matched by index. A length already chosen wins; otherwise layover minutes are converted,
     * e.g. "90" gives "01:30" and so "1.5 hours". When nothing matches, the field keeps the raw
     * minutes set in onCreateView. Both arrays must stay in step with those in
     * openBottomSheetDefaultApptLength.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("SetTextI18n")
    private void initDefaultAppLength(){
        final String[] items = new String[]{"5 mins", "10 mins", "15 mins", "20 mins", "25 mins", "30 mins", "45 mins", "1 hour", "1.25 hours", "1.5 hours", "1.75 hours", "2 hours", "3 hours"};
        final String[] values = new String[]{"00:05", "00:10", "00:15", "00:20", "00:25", "00:30", "00:45","01:00","01:15","01:30","01:45","02:00","03:00"};

        if (!wayPoint.nextWaypointLength.isEmpty()) { // show the length already chosen for this waypoint
            for (int i = 0; i < values.length; i++) {
                if ((values[i]).equals(wayPoint.nextWaypointLength)) {
                    textLength.setText(items[i]);
                }
            }
        } else { // otherwise derive the length from the layover minutes
            String lengthInMin = formatHoursAndMinutes(wayPoint.getLayover_minutes());
            for (int i = 0; i < values.length; i++) {
                if ((values[i]).equals(lengthInMin)) {
                    textLength.setText(items[i]);
                }
            }
        }

    }

    /**
     * Turns a count of minutes into the hh:mm form used by the values arrays: "75" gives 1 hour
     * and 15 minutes, padded to "01:15"; "5" gives "00:05". Integer.parseInt throws
     * NumberFormatException on empty or non-numeric text.
     */
    public static String formatHoursAndMinutes(String totalMinutes) {
        // get int value from String totalMinutes
        int minutes = Integer.parseInt(totalMinutes);

        //Divide by 60 for hrs
        String hrs = Integer.toString(minutes / 60);

        //Get remainder for mins
        String mins = Integer.toString(minutes % 60);

        //A bit of optional formatting
        if(mins.length()==1){
            mins = "0"+mins;
        }
        return ("0"+hrs+":"+mins);
    }

    /**
     * Shows the presets as a dialog list. A pick updates the label and stores both the hh:mm value
     * and its minute count on wayPoint, e.g. "01:15" becomes 1*60+15 = "75". Nothing is saved
     * here; setChangedValues persists the choice when the back arrow is used.
     */
    private void openBottomSheetDefaultApptLength() {

        final String[] items = new String[]{"5 mins", "10 mins", "15 mins", "20 mins", "25 mins", "30 mins", "45 mins", "1 hour", "1.25 hours", "1.5 hours", "1.75 hours", "2 hours", "3 hours"};
        final String[] values = new String[]{"00:05", "00:10", "00:15", "00:20", "00:25", "00:30", "00:45","01:00","01:15","01:30","01:45","02:00","03:00"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Default Appointment Length");
        builder.setItems(items, (dialog, i) -> {
            textLength.setText("" + items[i]);
            wayPoint.nextWaypointLength = (values[i]);
            String length = wayPoint.nextWaypointLength;
            String layoverMinutes = "" + ((Integer.parseInt(length.split(":")[0]) * 60) + Integer.parseInt(length.split(":")[1]));
            wayPoint.setLayover_minutes(layoverMinutes);
        });
        builder.show();

    }


    /**
     * Wires every tap on the screen; it reads wayPoint.type, so it must run after wayPoint is set.
     */
    private void initListener() {

        textLength.setOnClickListener(view -> openBottomSheetDefaultApptLength());

        // A tap on the background closes the soft keyboard.
        routeDetailLayout.setOnClickListener(view -> {
            CommonFunctions.hideSoftKeyPad(getContext(), view);
        });

        // Deletes the stop with the matching id from the stored route, marks the route for reload,
        // writes the whole route back as JSON, then leaves this screen. The loop breaks right
        // after the removal, so only the first match goes and iteration never continues over the
        // shortened list.
        btnRemoveAppointment.setOnClickListener(view -> {

            if(getContext()!=null) {


                BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
                if (badgerRoute!=null && badgerRoute.waypoints.size() > 0) {
                    for (int i = 0; i < badgerRoute.waypoints.size(); i++) {
                        WayPoint storedWayPoint = badgerRoute.waypoints.get(i);
                        if (storedWayPoint.getId().equals(wayPoint.getId())) {
                            badgerRoute.waypoints.remove(storedWayPoint);
                            break;
                        }
                    }
                    badgerRoute.reload = true;
                }
                navToCurrentRoute = true;
                BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute));

            }
            if (getActivity()!=null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                RouteDetailsFragment fragment = new RouteDetailsFragment();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                fragmentManager.popBackStack();
            }

            CommonFunctions.hideSoftKeyPad(getContext(), view);
        });

        // The back arrow saves edits first, then removes this fragment with the animation helper.
        toolbar.setNavigationOnClickListener(view -> {
            setChangedValues();
            if (getActivity()!=null) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentActivity activity = getActivity();
                if (activity!=null) CommonFunctions.removeFragmentWithAnimation(activity, manager, getView(), this);
            }
            CommonFunctions.hideSoftKeyPad(getContext(), view);
        });

        if(getActivity()!=null) {

            // getLocalClassName gives the class name relative to the app package, so this holds
            // only in MainActivity, which lets the cast below succeed.
            if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                ((MainActivity) getActivity()).setOnBackClickListener(new MainActivity.OnBackClickListener() {
                    @Override
                    public boolean onBackClick() {

                        if (getActivity()!=null) {
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            FragmentActivity activity = getActivity();
                            if (activity!=null) CommonFunctions.removeFragmentWithAnimation(activity, manager, getView(),new RouteDetailsFragment());
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // Shows the start time row only while the stop is fixed, and records the flag on wayPoint
        // for setChangedValues to compare.
        switchStartTime.setOnCheckedChangeListener((compoundButton, isChecked) -> {
          if(isChecked){
                textStartTime.setVisibility(View.VISIBLE);
                textStartTimeLabel.setVisibility(View.VISIBLE);
            }else{
                textStartTime.setVisibility(View.GONE);
                textStartTimeLabel.setVisibility(View.GONE);
            }
            wayPoint.fixed = isChecked;

        });

        textStartTime.setOnClickListener(view -> openTimePicker(textStartTime));

        // Type 3 titles get no handler. On tap, type 1 opens the customer's account details and
        // type 2 opens place details; any other type does nothing.
        if(wayPoint.type!=3) {
            textTitle.setOnClickListener(view -> {

                if(wayPoint.type==1) {
                    // Any details screen already opened under the map, account or appointment tags
                    // is detached first. The customer id is then recorded in AppData and in the
                    // recent-accounts list before the new DetailsFragment is added under its own
                    // tag.
                    CommonFunctions.detachAlreadyOpenedDetailsFragmentByTag(((AppCompatActivity) view.getContext()),
                            "detailsFragmentTagFromMap", "detailsFragmentTagFromAccount", "detailsFragmentTagFromAppointment");
                    DetailsFragment detailsFragment = new DetailsFragment();
                    Bundle bundle = new Bundle();
                    // pass any required data via bundle object
                    AppData.getInstance().setRouteCustomerId(wayPoint.getCustomer_id());
                    CommonFunctions.addRecentAccountToDatabase(wayPoint.getCustomer_id(), wayPoint.getName(), getContext());
                    AppData.getInstance().setcustomerClicked(true);
                    bundle.putString("id", wayPoint.getCustomer_id());
                    detailsFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                            .add(R.id.frameLayoutRoutesFragment, detailsFragment, "detailsFragmentTagFromRouteDetails")
                            .addToBackStack(null).attach(detailsFragment)
                            .commit();
                }else if(wayPoint.type==2){
                    getPlaceDetails();
                }
            });
        }

        // The "geo:0,0?q=" form asks a map app to search for the address text rather than a
        // coordinate. The text is encoded, so "#" or "&" in it stays part of the query.
        imgNavigate.setOnClickListener(view -> startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(textAddress.getText().toString())))));

        textAddress.setOnClickListener(view -> startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(textAddress.getText().toString())))));

        // Builds a static map request for the stop, signs it and downloads the image into
        // addressMapView. The button is hidden and the progress bar shown until DownloadImage
        // finishes.
        show_street_view_button.setOnClickListener(view -> {

            show_street_view_button.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            String urlToSend = null;
            // Gives up to six decimals, e.g. 43.0731234567 formats as 43.073123; trailing zeros
            // are dropped.
            DecimalFormat df = new DecimalFormat("##.######");
            double latitude = Double.parseDouble(wayPoint.getLat());
            double longitude = Double.parseDouble(wayPoint.getLng());
            String formattedLatitude = df.format(latitude);
            String clientID = "YOUR_MAPS_CLIENT_ID";

            String formattedLongitude = df.format(longitude);

            try {
                urlToSend = "https://maps.googleapis.com/maps/api/staticmap?center=" +  URLEncoder.encode(wayPoint.getAddress(), "UTF-8")
                + "&markers=" + formattedLatitude + "," + formattedLongitude + "&zoom=15&size=375x138&maptype=roadmap" +
                        "&key=" + "YOUR_GOOGLE_MAPS_API_KEY" + "&sensor=false" + "&scale=2" + "&client=" + clientID;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String secret = "YOUR_URL_SIGNING_SECRET";

            // urlSigner must run before signRequest, because it fills the static key that
            // signRequest uses.
            urlSigner(secret);

            try {
                URL url = new URL(urlToSend);

                // The Handler is built on the click's thread, the main thread, so the delayed
                // block runs there too; signing is quick, and the network work is handed to
                // DownloadImage.
                Handler handler = new Handler();

                // sign the static map request and download it after a short delay
                handler.postDelayed(() -> {
                    String signedString = null;
                    try {
                        // signRequest returns only the path and query with the signature appended,
                        // so the host is added back here.
                        signedString = signRequest(url.getPath(), url.getQuery());
                        new DownloadImage().execute("https://maps.googleapis.com" + signedString);
                    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                        e.printStackTrace();
                    }
                }, 2000);


            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Writes the edited wayPoint back into the stored route in place of the one with the same id,
     * at the same index so stop order is kept. The route is flagged for reload only when the fixed
     * flag, chosen length or start time string differs from the stored copy. If no stored stop
     * matches, nothing is written.
     */
    private void setChangedValues() {
        // Set even when nothing is saved, so onDetach still refreshes the current-route screen.
        navToCurrentRoute = true;
        if(getContext()!=null) {
            BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(getContext());
            if (badgerRoute!=null && badgerRoute.waypoints.size() > 0) {
                for (int i = 0; i < badgerRoute.waypoints.size(); i++) {
                    WayPoint storedWayPoint = badgerRoute.waypoints.get(i);
                    if (storedWayPoint.getId().equals(wayPoint.getId())) {
                        if(wayPoint.fixed!=storedWayPoint.fixed || !wayPoint.nextWaypointLength.equals(storedWayPoint.nextWaypointLength)
                        || !wayPoint.modStartTimeString.equals(storedWayPoint.modStartTimeString)) {
                            badgerRoute.reload = true;
                        }
                        badgerRoute.waypoints.remove(storedWayPoint);
                        badgerRoute.waypoints.add(i, wayPoint);
                        BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(badgerRoute));
                        break;
                    }
                }

            }

        }
    }

    /**
     * Opens a 12-hour picker seeded from the waypoint's start time, e.g. "02:30 PM" parses to hour
     * 14, minute 30; if the text does not parse, the current time is used. A pick writes the
     * formatted text to the given view and stores both the string and the Date on wayPoint.
     */
    private void openTimePicker(TextView textView) {
        // Locale.US fixes the AM/PM markers, so parsing and formatting agree with the stored
        // strings.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);

        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);


        try {
            mcurrentTime.setTime(sdf.parse(wayPoint.modStartTimeString));
            hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            minute = mcurrentTime.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), R.style.DialogTheme, (timePicker, selectedHour, selectedMinute) -> {
            mcurrentTime.set(Calendar.HOUR_OF_DAY, selectedHour);
            mcurrentTime.set(Calendar.MINUTE, selectedMinute);
            textView.setText(sdf.format(mcurrentTime.getTime()));

            wayPoint.modStartTimeString = sdf.format(mcurrentTime.getTime());
            wayPoint.modStartTime = mcurrentTime.getTime();
        }, hour, minute, false);

        mTimePicker.show();

    }


    /**
     * Must run before listener setup, since onCreateView and initListener use these views
     * directly.
     */
    private void initUi(View view) {

        progressBar = view.findViewById(R.id.progressBar);

        textLength = view.findViewById(R.id.textLength);
        numberPicker = view.findViewById(R.id.numberPicker);
        toolbar = view.findViewById(R.id.toolbar);
        textTitle = view.findViewById(R.id.textTitle);
        switchStartTime = view.findViewById(R.id.switchStartTime);
        textStartTime = view.findViewById(R.id.textStartTime);
        textStartTimeLabel = view.findViewById(R.id.textStartTimeLabel);
        textAddress = view.findViewById(R.id.textAddress);
        addressMapView = view.findViewById(R.id.addressMapView);
        imgNavigate = view.findViewById(R.id.imgNavigate);
        btnRemoveAppointment = view.findViewById(R.id.btnRemoveAppointment);
        routeDetailLayout = view.findViewById(R.id.routeDetailLayout);
        show_street_view_button = view.findViewById(R.id.show_street_view_button);

    }

    /**
     * When this screen saved or removed a stop, the current-route screen is refreshed by calling
     * its onResume directly. The host must be a MainActivity for the cast to succeed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(navToCurrentRoute){

            if (getActivity()!=null && ((MainActivity)getActivity()).routeFragment!=null && ((MainActivity)getActivity()).routeFragment.currentRouteFragment!=null) {
                ((MainActivity) getActivity()).routeFragment.currentRouteFragment.onResume();
            }
        }


    }

    /**
     * Decodes a URL-safe Base64 signing key into the static key used by signRequest, mapping '-'
     * and '_' back to '+' and '/' before standard decoding. The key is static, so the last call
     * from any instance sets it for all.
     */
    public void urlSigner(String rawString) {
        // Converts input key from "URL safe" alphabet to raw standard alphabet.
        rawString = rawString.replace('-', '+');
        rawString = rawString.replace('_', '/');

        key = Base64.decode(rawString.getBytes(), Base64.DEFAULT);

    }

    /**
     * Shared by all instances and null until urlSigner runs; SecretKeySpec throws
     * IllegalArgumentException on a null key.
     */
    private static byte[] key;
    /**
     * Computes an HMAC-SHA1 over "path?query" with the shared key and appends it as a signature
     * parameter. The Base64 characters '+' and '/' become '-' and '_' so the value fits in a URL.
     * The JCA calls can throw NoSuchAlgorithmException or InvalidKeyException.
     */
    public String signRequest(String path, String query)
            throws NoSuchAlgorithmException, InvalidKeyException {
        String resource = path + '?' + query;

        // Get an HMAC-SHA1 signing key from the raw key bytes.
        SecretKeySpec sha1Key = new SecretKeySpec(key, "HmacSHA1");

        // Get an HMAC-SHA1 Mac instance and initialize it with the HMAC-SHA1 key.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(sha1Key);

        // Compute the HMAC on input data bytes.
        byte[] sigBytes = mac.doFinal(resource.getBytes());

        // Convert raw bytes to Base64 to transmit over the internet.
        String signature = new String(Base64.encode(sigBytes, Base64.DEFAULT));
        return resource + "&signature=" + signature.replace('+', '-').replace('/', '_');
    }

    /**
     * Fetches the signed map URL off the main thread and decodes it into a Bitmap; any failure is
     * printed and yields null.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;

            try {

                InputStream in = new java.net.URL(VolleyUtils.url(params[0])).openStream();
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Runs on the main thread; it always hides the progress bar and passes the bitmap to the
         * view, which is null after a failed download.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            progressBar.setVisibility(View.GONE);
            addressMapView.setImageBitmap(bitmap);
            addressMapView.setAlpha(1.0f);
        }
    }


}
