package com.pelnenor.ncheckcloud.logic.communication.bo;

/**
 * Outcome of enrolling a face from an unidentified event.
 */
public enum AuthenticationError {
    OK,
    EXTRACTION_ERROR,
    DUPLICATE_FOUND
}
