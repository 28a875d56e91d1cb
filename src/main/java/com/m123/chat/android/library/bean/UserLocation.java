package com.m123.chat.android.library.bean;

import android.location.Location;
import android.location.LocationManager;

/**
 * The device's position as last known to the system.
 */
public class UserLocation {

    private final Double latitude;
    private final Double longitude;

    private UserLocation(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return the most recent last-known fix among the enabled providers, or null when there is none
     *         (or the location permission is not granted)
     */
    public static UserLocation getLocation(LocationManager locationManager) {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best == null ? null : new UserLocation(best.getLatitude(), best.getLongitude());
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
