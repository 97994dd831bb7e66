package com.pelnenor.ncheck_personal.dataService.bo.internal;

import com.pelnenor.ncheck_personal.dataService.bo.IdentificationTypeValuePair;

import java.util.List;

import lombok.Setter;

/**
 * The biometric samples of one v4 verification.
 */
@Setter
public class IdentificationTypeValuePairList {
    private List<IdentificationTypeValuePair> list;
}
