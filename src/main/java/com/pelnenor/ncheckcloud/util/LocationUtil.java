package com.pelnenor.ncheckcloud.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.bo.RestrictedLocation;

import java.util.List;

import lombok.Getter;

/**
 * Holds the latest location fix and its address, and checks a location against the restricted
 * locations.
 */
public class LocationUtil {

    private static final long UPDATE_INTERVAL_MS = 10000;

    public static LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(UPDATE_INTERVAL_MS / 2)
            .build();

    private static volatile Location currentBestLocation;
    private static volatile String address;

    public static Location getCurrentBestLocation() {
        return currentBestLocation;
    }

    // The fused provider already delivers the best fix, so the latest one is kept
    public static void setLocation(Location location) {
        currentBestLocation = location;
    }

    public static String getAddress() {
        return address;
    }

    public static void setAddress(String address) {
        LocationUtil.address = address;
    }

    // Location fixes come through the system location service, so it must be present with a provider
    public static boolean isGooglePlayServicesAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && !locationManager.getAllProviders().isEmpty();
    }

    // Warns when neither GPS nor the network location provider is switched on
    public static void checkLocationProviderAvailability(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(activity, R.string.location_not_available_check_settings, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isRestricted(List<RestrictedLocation> restrictedLocations) {
        return restrictedLocations != null && !restrictedLocations.isEmpty();
    }

    /**
     * Without restrictions any location, even none, is accepted. With restrictions a location is
     * accepted inside a radius when its accuracy is not larger than that radius. Otherwise the
     * nearest restricted location decides whether a bypass is allowed; without a location any
     * restricted location that allows bypass does.
     */
    public static LocationRestrictionInfo checkInsideRestrictedArea(NCheckLocation location, List<RestrictedLocation> restrictedLocations) {
        LocationRestrictionInfo info = new LocationRestrictionInfo();
        info.locationAvailable = location != null;
        info.restricted = isRestricted(restrictedLocations);
        if (!info.restricted) {
            info.accepted = true;
            return info;
        }
        if (location == null) {
            for (RestrictedLocation restrictedLocation : restrictedLocations) {
                info.bypassable |= restrictedLocation.isAllowBypass();
            }
            return info;
        }
        info.currentAccuracy = location.getAccuracy();
        float[] result = new float[1];
        RestrictedLocation nearest = null;
        for (RestrictedLocation restrictedLocation : restrictedLocations) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    restrictedLocation.getLatitude(), restrictedLocation.getLongitude(), result);
            long distance = Math.round(result[0]);
            long radius = (long) restrictedLocation.getRadius();
            if (distance <= radius && info.currentAccuracy <= radius) {
                info.accepted = true;
                info.distance = distance;
                info.radius = radius;
                return info;
            }
            if (nearest == null || distance < info.distance) {
                nearest = restrictedLocation;
                info.distance = distance;
                info.radius = radius;
            }
        }
        info.bypassable = nearest.isAllowBypass();
        return info;
    }

    /**
     * Outcome of a restriction check. Distance and radius are in meters, to the centre of the
     * deciding restricted location; the accuracy is that of the checked location.
     */
    @Getter
    public static class LocationRestrictionInfo {
        private boolean accepted;
        private boolean bypassable;
        private boolean locationAvailable;
        private boolean restricted;
        private long distance;
        private long radius;
        private float currentAccuracy;
    }
}
