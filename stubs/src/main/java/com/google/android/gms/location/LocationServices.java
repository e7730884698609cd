// Stand-in for Google Play services Location (com.google.android.gms.location.LocationServices), on Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    /**
     * Backed by Android's LocationManager here, not by Play services' fused provider.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new ManagerLocationApi();

    private LocationServices() {
    }

    /**
     * Forwards the GPS and network providers' updates to the listener on the main looper, and
     * first hands it the newest last known location, if any, as the fused provider does. A new
     * request with the same listener replaces the old one.
     */
    private static final class ManagerLocationApi implements FusedLocationProviderApi {

        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener previous = forwarders.remove(listener);
            if (previous != null) {
                manager.removeUpdates(previous);
            }
            android.location.LocationListener forwarder = listener::onLocationChanged;
            forwarders.put(listener, forwarder);
            Location last = null;
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            if (last != null) {
                Location first = last;
                new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(first));
            }
            return new PendingResult<Status>() {
            };
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forwarder);
            }
            return new PendingResult<Status>() {
            };
        }
    }
}
