package com.pelnenor.ncheck_personal.dataService.bo;

import com.pelnenor.ncheck_personal.dataService.bo.common.IdentificationType;

import lombok.Setter;

/**
 * One biometric sample sent to a v4 server for verification.
 */
@Setter
public class IdentificationTypeValuePair {
    private byte[] imageValue;
    private byte[] identificationValue;
    private IdentificationType idType;
    private long peripheralId;
}
