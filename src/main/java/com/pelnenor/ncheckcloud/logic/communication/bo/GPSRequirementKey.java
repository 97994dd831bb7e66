package com.pelnenor.ncheckcloud.logic.communication.bo;

/**
 * Device setting GPS_REQUIREMENT: live fix only, live fix with predefined fallback, or predefined only.
 */
public enum GPSRequirementKey {
    ALWAYS_GPS,
    GPS_PREFERED,
    PREDEFINED_ONLY
}
