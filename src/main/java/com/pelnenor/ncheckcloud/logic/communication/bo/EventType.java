package com.pelnenor.ncheckcloud.logic.communication.bo;

/**
 * Attendance event type.
 */
public enum EventType {
    CHECKIN,
    CHECKOUT
}
