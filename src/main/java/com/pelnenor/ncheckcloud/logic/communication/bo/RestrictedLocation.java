package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A circle (centre and radius in meters) inside which events may be recorded; outside it the event
 * is refused, or sent with a comment when bypass is allowed.
 */
@Data
@NoArgsConstructor
public class RestrictedLocation {
    private double latitude;
    private double longitude;
    private double radius;
    private boolean allowBypass;
}
