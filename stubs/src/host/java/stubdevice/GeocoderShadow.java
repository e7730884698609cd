// Stand-in for the device's geocoder service (android.location.Geocoder), which the Android host here lacks.
package stubdevice;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/**
 * The device's Geocoder: a name is looked up by the geocoding service of the server that
 * badgermap.server names (the stub server places "lat, lng" text, stored account addresses and known
 * places). An unknown name, or no server, gives an empty list, as a device without a match does.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        String server = System.getProperty(StubServer.SERVER_PROPERTY);
        if (server == null || locationName == null) {
            return found;
        }
        URL url = new URL(server + "/maps/api/geocode/json?address="
                + URLEncoder.encode(locationName, StandardCharsets.UTF_8.name()));
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement result : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("results")) {
                if (found.size() == maxResults) {
                    break;
                }
                JsonObject location = result.getAsJsonObject().getAsJsonObject("geometry").getAsJsonObject("location");
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, result.getAsJsonObject().get("formatted_address").getAsString());
                address.setLatitude(location.get("lat").getAsDouble());
                address.setLongitude(location.get("lng").getAsDouble());
                found.add(address);
            }
        }
        return found;
    }
}
