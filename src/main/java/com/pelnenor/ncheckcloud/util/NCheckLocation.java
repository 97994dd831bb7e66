package com.pelnenor.ncheckcloud.util;

import android.location.Location;

import com.pelnenor.ncheckcloud.logic.communication.bo.LocationSource;

import lombok.Getter;

/**
 * A location attached to an event: a GPS fix or the predefined location (stored as JSON).
 */
@Getter
public class NCheckLocation {
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private String address;
    private LocationSource locationSource;

    /** A live fix; the source is GPS. */
    public NCheckLocation(Location location, String address) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        this.address = address;
        this.locationSource = LocationSource.GPS;
    }

    /** A typed location; the float digits are kept as typed (52.52f stays 52.52). */
    public NCheckLocation(float latitude, float longitude, float accuracy, String address, LocationSource locationSource) {
        this.latitude = Double.parseDouble(Float.toString(latitude));
        this.longitude = Double.parseDouble(Float.toString(longitude));
        this.accuracy = accuracy;
        this.address = address;
        this.locationSource = locationSource;
    }
}
