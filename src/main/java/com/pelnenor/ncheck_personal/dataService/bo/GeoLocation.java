package com.pelnenor.ncheck_personal.dataService.bo;

import lombok.Getter;

/**
 * A v4 restricted location: centre, radius in meters and whether it may be bypassed with a comment.
 */
@Getter
public class GeoLocation {
    private double lat;
    private double lon;
    private boolean allowBypass;
    private double restrictedRadius;
}
