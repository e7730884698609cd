/*
 * doInBackground downloads and parses up to MAX_PAGES result pages on a worker thread, flattening
 * each result into a string map. onPostExecute then runs on the main thread and turns each map
 * into a marker. The GoogleMap is stored from the params in doInBackground and read back in
 * onPostExecute, so it must be passed as the first param. A download or parse failure stops paging
 * but keeps the places already collected.
 */
package com.pelmebex.badgermap.googlePlaces;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.volley.VolleyUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a Google Places nearby search in the background and puts one place marker per result on
 * the map. Executed with {GoogleMap, url}; a null url (no location yet) adds nothing. The search
 * follows the response's next page token for up to MAX_PAGES pages. Each marker's tag is a
 * HashMap with "name", "vicinity", "lat", "lng" and "reference" (the result's place id), which the
 * map reads back when the marker is tapped.
 */
public class GetNearbyPlacesData extends AsyncTask<Object, Void, List<HashMap<String, String>>> {

    private static final int MAX_PAGES = 3;
    /**
     * A next page token only becomes valid a short while after the page that carries it.
     */
    private static final long PAGE_TOKEN_DELAY_MS = 2000;

    private final Context context;
    /**
     * Written on the worker thread and read on the main thread in onPostExecute.
     */
    private GoogleMap googleMap;

    public GetNearbyPlacesData(Context context) {
        this.context = context;
    }

    @Override
    protected List<HashMap<String, String>> doInBackground(Object... params) {
        googleMap = (GoogleMap) params[0];
        String url = (String) params[1];
        List<HashMap<String, String>> places = new ArrayList<>();
        // Ends on a null url, after MAX_PAGES requests, when no next page token comes back, or on
        // any exception.
        for (int page = 0; url != null && page < MAX_PAGES; page++) {
            try {
                // Parsed into generic maps, so JSON numbers arrive as Double and nested objects as
                // maps.
                Map<String, Object> response = new Gson().fromJson(download(url), new TypeToken<Map<String, Object>>() {
                }.getType());
                List<Object> results = response != null ? (List<Object>) response.get("results") : null;
                if (results != null) {
                    for (Object result : results) {
                        places.add(getPlace((Map<String, Object>) result));
                    }
                }
                Object nextPageToken = response != null ? response.get(BadgerPreferences.NEXT_PAGE_TOKEN) : null;
                if (nextPageToken == null || nextPageToken.toString().isEmpty()) {
                    break;
                }
                // Paging advances only if the url already has a pagetoken parameter, possibly
                // empty. Its value is replaced by the new token.
                url = url.replaceAll("pagetoken=[^&]*", "pagetoken=" + nextPageToken);
                Thread.sleep(PAGE_TOKEN_DELAY_MS);
            } catch (Exception e) {
                Log.i("@placeSearch", "GetNearbyPlacesData: " + e);
                break;
            }
        }
        return places;
    }

    @Override
    protected void onPostExecute(List<HashMap<String, String>> places) {
        if (googleMap == null) {
            return;
        }
        // The list is never null. The toast shows only when every page gave nothing.
        if (places.isEmpty() && context != null) {
            Toast.makeText(context, "No places found", Toast.LENGTH_SHORT).show();
        }
        for (HashMap<String, String> place : places) {
            try {
                // A place without "lat" or "lng" makes parseDouble throw. That place is skipped,
                // and the rest still get markers.
                LatLng latLng = new LatLng(Double.parseDouble(place.get("lat")), Double.parseDouble(place.get("lng")));
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(place.get("name"))
                        .snippet(place.get("vicinity"))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker_unselected)));
                // The tag is the same map built in getPlace, so tap handlers read these keys.
                marker.setTag(place);
            } catch (Exception e) {
                Log.i("@placeSearch", "Place marker: " + e);
            }
        }
    }

    private HashMap<String, String> getPlace(Map<String, Object> result) {
        HashMap<String, String> place = new HashMap<>();
        // A missing name becomes the text "null".
        place.put("name", String.valueOf(result.get("name")));
        place.put("vicinity", result.get("vicinity") != null ? result.get("vicinity").toString() : "");
        Map<String, Object> geometry = (Map<String, Object>) result.get("geometry");
        Map<String, Object> location = geometry != null ? (Map<String, Object>) geometry.get("location") : null;
        if (location != null) {
            // The coordinates are Doubles from Gson, so they become decimal strings that
            // parseDouble reads back.
            place.put("lat", String.valueOf(location.get("lat")));
            place.put("lng", String.valueOf(location.get("lng")));
        }
        // place_id is preferred. reference is used only when place_id is absent.
        Object placeId = result.get("place_id") != null ? result.get("place_id") : result.get("reference");
        place.put("reference", placeId != null ? placeId.toString() : null);
        return place;
    }

    private String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(VolleyUtils.url(url)).openConnection();
        // try-with-resources closes the stream and finally disconnects. For an error status,
        // getInputStream throws, which ends paging in doInBackground.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8 regardless of the response headers.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
