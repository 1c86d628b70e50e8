// Stand-in for the location service's request for updates: the interval goes to LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Priority is dropped here, unlike the real request.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
