package com.pelnenor.ncheckcloud.logic.communication.bo;

/**
 * Names of the server's device settings; the values are Strings.
 */
public enum SettingsKey {
    GPS_REQUIREMENT,
    ALLOW_WITHOUT_BIOMETRIC,
    ENABLE_MANUAL_EVENTS,
    ALLOW_VERIFY_BY_CLIENT,
    ENABLE_SELF_ENROLLMENT,
    MANUAL_FACE_SELECTION
}
