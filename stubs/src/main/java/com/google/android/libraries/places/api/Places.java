// Stand-in for the Places SDK (com.google.android.libraries.places.api.Places): the SDK's entry point.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * There are no Google servers here: a client fetches place details as JSON from the Place
 * Details web service path of the server named by the system property "badgermap.server" (the
 * app's stub server), and fails with an ApiException when that is unset or gives no place.
 */
public final class Places {

    private static final int NETWORK_ERROR = 7;
    private static final int ERROR = 13;

    private static String apiKey;

    private Places() {
    }

    /**
     * The context is ignored and only the key is kept; the real SDK uses the context to set itself
     * up.
     */
    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return Places::fetchPlace;
    }

    private static Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
        // Status 7 is the common network-error code; the real client would send the request to
        // Google's servers instead.
        String server = System.getProperty("badgermap.server");
        if (server == null) {
            source.setException(new ApiException(new Status(NETWORK_ERROR, "The Places service is not available in this build.")));
            return source.getTask();
        }
        new Thread(() -> {
            try {
                Place place = readPlace(server, request);
                source.setResult(FetchPlaceResponse.newInstance(place));
            } catch (ApiException e) {
                source.setException(e);
            } catch (Exception e) {
                source.setException(new ApiException(new Status(NETWORK_ERROR, String.valueOf(e))));
            }
        }, "Places fetchPlace").start();
        return source.getTask();
    }

    /**
     * Reads the Google Place Details answer {"status", "result": {place_id, name, formatted_address,
     * geometry.location, formatted_phone_number, opening_hours.weekday_text}}, keeping
     * only the requested fields.
     */
    private static Place readPlace(String server, FetchPlaceRequest request) throws Exception {
        URL url = new URL(server + "/maps/api/place/details/json?place_id="
                + URLEncoder.encode(request.getPlaceId(), "UTF-8") + "&key=" + URLEncoder.encode(apiKey, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        JsonObject answer;
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            answer = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
        String status = text(answer, "status");
        if (!"OK".equals(status) || !answer.has("result")) {
            throw new ApiException(new Status(ERROR, "Place details: " + status));
        }
        JsonObject result = answer.getAsJsonObject("result");
        List<Place.Field> fields = request.getPlaceFields();
        LatLng latLng = null;
        if (fields.contains(Place.Field.LAT_LNG) && result.has("geometry")) {
            JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
            latLng = new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
        }
        OpeningHours openingHours = null;
        if (fields.contains(Place.Field.OPENING_HOURS) && result.has("opening_hours")) {
            List<String> weekdayText = new ArrayList<>();
            JsonArray lines = result.getAsJsonObject("opening_hours").getAsJsonArray("weekday_text");
            if (lines != null) {
                for (JsonElement line : lines) {
                    weekdayText.add(line.getAsString());
                }
            }
            // Only the weekday text is read; the real SDK's opening hours also carry periods.
            openingHours = new OpeningHours(weekdayText);
        }
        // Only these six fields are ever filled; other requested fields stay unset, where the real
        // SDK supports many more.
        return new Place(
                fields.contains(Place.Field.ID) ? text(result, "place_id") : null,
                fields.contains(Place.Field.NAME) ? text(result, "name") : null,
                fields.contains(Place.Field.ADDRESS) ? text(result, "formatted_address") : null,
                latLng,
                fields.contains(Place.Field.PHONE_NUMBER) ? text(result, "formatted_phone_number") : null,
                openingHours);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }
}
