package com.pelnenor.ncheckcloud;

import static org.junit.Assert.*;

import android.location.Location;

import com.pelnenor.ncheckcloud.logic.communication.bo.RestrictedLocation;
import com.pelnenor.ncheckcloud.util.LocationUtil;
import com.pelnenor.ncheckcloud.util.LocationUtil.LocationRestrictionInfo;
import com.pelnenor.ncheckcloud.util.NCheckLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

    private static RestrictedLocation area(double latitude, double radius, boolean bypass) {
        RestrictedLocation r = new RestrictedLocation();
        r.setLatitude(latitude);
        r.setLongitude(13.0);
        r.setRadius(radius);
        r.setAllowBypass(bypass);
        return r;
    }

    // 0.001 degrees of latitude are about 111 m
    private static NCheckLocation at(double latitude, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(latitude);
        l.setLongitude(13.0);
        l.setAccuracy(accuracy);
        return new NCheckLocation(l, null);
    }

    @Test
    public void noRestrictionAccepts() {
        assertFalse(LocationUtil.isRestricted(null));
        assertFalse(LocationUtil.isRestricted(Collections.emptyList()));
        LocationRestrictionInfo info = LocationUtil.checkInsideRestrictedArea(null, null);
        assertTrue(info.isAccepted());
        assertFalse(info.isRestricted());
    }

    @Test
    public void noLocationNotAccepted() {
        List<RestrictedLocation> strict = Collections.singletonList(area(52.0, 100, false));
        assertTrue(LocationUtil.isRestricted(strict));
        LocationRestrictionInfo info = LocationUtil.checkInsideRestrictedArea(null, strict);
        assertFalse(info.isAccepted() || info.isLocationAvailable() || info.isBypassable());
        assertTrue(info.isRestricted());
        info = LocationUtil.checkInsideRestrictedArea(null, Arrays.asList(area(52.0, 100, false), area(53.0, 100, true)));
        assertFalse(info.isAccepted());
        assertTrue(info.isBypassable());
    }

    @Test
    public void insideWithGoodAccuracyAccepted() {
        LocationRestrictionInfo info = LocationUtil.checkInsideRestrictedArea(at(52.0005, 20),
                Arrays.asList(area(53.0, 100, false), area(52.0, 100, false)));
        assertTrue(info.isAccepted());
        assertEquals(56, info.getDistance(), 2);
        assertEquals(100, info.getRadius());
    }

    @Test
    public void outsideRefusedByNearest() {
        // 52.002 is about 222 m from the 300 m area at 52.005 and 111 m from the 50 m area at 52.003
        LocationRestrictionInfo info = LocationUtil.checkInsideRestrictedArea(at(52.002, 10),
                Arrays.asList(area(52.005, 300, true), area(52.003, 50, false)));
        assertFalse(info.isAccepted());
        assertFalse(info.isBypassable());
        assertEquals(111, info.getDistance(), 2);
        assertEquals(50, info.getRadius());
        info = LocationUtil.checkInsideRestrictedArea(at(52.002, 10),
                Arrays.asList(area(52.005, 300, false), area(52.003, 50, true)));
        assertFalse(info.isAccepted());
        assertTrue(info.isBypassable());
    }

    @Test
    public void insideWithPoorAccuracyNotAccepted() {
        LocationRestrictionInfo info = LocationUtil.checkInsideRestrictedArea(at(52.0, 150),
                Collections.singletonList(area(52.0, 100, false)));
        assertFalse(info.isAccepted());
        assertEquals(150f, info.getCurrentAccuracy(), 0f);
    }
}
