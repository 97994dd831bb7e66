package com.pelnenor.ncheckcloud.logic.communication.bo;

/**
 * Kind of identification data (biometric modality).
 */
public enum IdDataSubType {
    FACE
}
