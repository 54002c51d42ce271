/*
 * Reads only the fixes the system already holds from the enabled providers and never requests a
 * new one. The callback therefore runs at once on the caller's thread, and gets null when no
 * provider has a cached fix.
 */
package com.garlalin.watchandengagesdk.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Hands the newest last known location of the enabled providers, or null, to a LocationResult.
 */
public class MyLocation {

    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }

    @SuppressWarnings("MissingPermission")
    public void getLocation(Context context, LocationResult result) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            // Only a strictly later time replaces the pick, so on a tie the provider listed first
            // is kept.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        result.gotLocation(best);
    }
}
