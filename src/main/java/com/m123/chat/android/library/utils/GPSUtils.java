/*
 * Reads a cached device position and measures straight-line distances between coordinates given as
 * text. getBestLocation asks the GPS provider first and falls back to the network provider only
 * when GPS gives nothing; neither call requests a fresh fix.
 */
package com.m123.chat.android.library.utils;

import android.location.Location;
import android.location.LocationManager;

public class GPSUtils {

    /**
     * Returns null for a null manager, when both providers are disabled or have no last fix, or
     * when any exception is raised along the way.
     */
    public static Location getBestLocation(LocationManager locationManager){ Location myLocation = null;
        try {
            if(locationManager!=null) {
                myLocation = getLocationFromProvider(LocationManager.GPS_PROVIDER, locationManager);
                if (myLocation == null) myLocation = getLocationFromProvider(LocationManager.NETWORK_PROVIDER, locationManager);
            }
        } catch(Exception exception) {}
        return myLocation;
    }

    private static Location getLocationFromProvider(String provider, LocationManager locationManager) {
        Location location = null;
        if(locationManager.isProviderEnabled(provider)) location = locationManager.getLastKnownLocation(provider);
        return location;
    }

    public static float getDistanceInMeters(String latitude1, String longitude1, String latitude2, String longitude2){
        Location locationA = new Location("Location A");
        // Nothing here is caught, so a null coordinate string throws NullPointerException and
        // non-numeric text throws NumberFormatException.
        locationA.setLatitude(Double.parseDouble(latitude1));
        locationA.setLongitude(Double.parseDouble(longitude1));

        Location locationB = new Location("Location B");
        locationB.setLatitude(Double.parseDouble(latitude2));
        locationB.setLongitude(Double.parseDouble(longitude2));

        return locationA.distanceTo(locationB);
    }

}
