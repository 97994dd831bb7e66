/*
 * Checks LocationUtil's decision for a position against restricted circles. With no circles,
 * anything is accepted. With no position, the check refuses, unless some circle allows a bypass. A
 * position counts as inside only when its accuracy is within the circle's radius. Outside all
 * circles, the nearest one decides and supplies the distance and radius reported. Positions differ
 * only in latitude; longitude is never set.
 */
package com.pelnenor.ncheckcloud.util;

import static org.junit.Assert.*;

import android.location.Location;

import com.pelnenor.ncheckcloud.logic.communication.bo.RestrictedLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

    private static RestrictedLocation area(double latitude, double radius, boolean bypass) {
        RestrictedLocation r = new RestrictedLocation();
        r.setLatitude(latitude);
        r.setRadius(radius);
        r.setAllowBypass(bypass);
        return r;
    }

    // 0.001 degrees of latitude are about 111 m
    private static LocationUtil.LocationRestrictionInfo check(double latitude, float accuracy, RestrictedLocation... areas) {
        Location l = new Location("gps");
        l.setLatitude(latitude);
        l.setAccuracy(accuracy);
        return LocationUtil.checkInsideRestrictedArea(new NCheckLocation(l, null), Arrays.asList(areas));
    }

    @Test
    public void noRestrictionAccepts() {
        assertFalse(LocationUtil.isRestricted(null) || LocationUtil.isRestricted(Collections.emptyList()));
        // A null position with a null list is accepted too.
        assertTrue(LocationUtil.checkInsideRestrictedArea(null, null).isAccepted());
    }

    @Test
    public void noLocationNotAccepted() {
        assertTrue(LocationUtil.isRestricted(Arrays.asList(area(52.0, 100, false))));
        var info = LocationUtil.checkInsideRestrictedArea(null, Arrays.asList(area(52.0, 100, false)));
        assertFalse(info.isAccepted() || info.isLocationAvailable() || info.isBypassable());
        // With no position, one bypassable circle among others is enough for isBypassable.
        info = LocationUtil.checkInsideRestrictedArea(null, Arrays.asList(area(52.0, 100, false), area(53.0, 100, true)));
        assertFalse(info.isAccepted());
        assertTrue(info.isBypassable());
    }

    @Test
    public void insideAcceptedWhenAccuracyWithinRadius() {
        // 52.0005 is 0.0005 degrees, about 56 m, from the circle at 52.0, inside its 100 m with 20
        // m accuracy; the circle at 53.0, some 111 km away, does not make the result a refusal.
        var info = check(52.0005, 20, area(53.0, 100, false), area(52.0, 100, false));
        assertTrue(info.isAccepted());
        assertEquals(56, info.getDistance(), 2);
        // Even at the centre, an accuracy of 150 m is wider than the 100 m radius, so the position
        // is not accepted.
        assertFalse(check(52.0, 150, area(52.0, 100, false)).isAccepted());
    }

    @Test
    public void outsideRefusedByNearest() {
        // 333 m from the 300 m area at 52.005, 111 m from the 50 m area at 52.003
        var info = check(52.002, 10, area(52.005, 300, true), area(52.003, 50, false));
        // Not bypassable although the farther circle allows a bypass: the nearer one, 111 m away
        // with a 50 m radius and no bypass, decides.
        assertFalse(info.isAccepted() || info.isBypassable());
        assertEquals(111, info.getDistance(), 2);
        assertEquals(50, info.getRadius());
    }
}
