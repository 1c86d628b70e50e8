// Stand-in for the fused location provider: it hands on to the device's own LocationManager,
// giving the freshest last known location of its providers and their updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes each call to the device's LocationManager, so results come from single enabled providers
 * rather than the real fused provider's blended sources.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        Location freshest = null;
        LocationManager manager = manager(client);
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (freshest == null || location.getTime() > freshest.getTime())) {
                freshest = location;
            }
        }
        return freshest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener onDevice = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        removeLocationUpdates(client, listener);
        listeners.put(listener, onDevice);
        LocationManager manager = manager(client);
        for (String provider : manager.getProviders(true)) {
            // Only the interval goes on; priority is ignored here.
            manager.requestLocationUpdates(provider, request.getInterval(), 0, onDevice, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener onDevice = listeners.remove(listener);
        if (onDevice != null) {
            manager(client).removeUpdates(onDevice);
        }
    }
}
