package com.pelnenor.ncheckcloud.logic.communication.bo;

/**
 * Identification data of an attempt that was not identified (uploaded for an error event).
 */
public class UnIdentifiedIdData extends EventIdData {
}
