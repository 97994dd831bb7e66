package com.pelnenor.ncheckcloud.logic.communication.bo;

/**
 * Where the location sent with an event came from.
 */
public enum LocationSource {
    GPS,
    PREDEFINED,
    NOT_AVAILABLE
}
