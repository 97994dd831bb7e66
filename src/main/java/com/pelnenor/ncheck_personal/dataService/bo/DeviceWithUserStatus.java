package com.pelnenor.ncheck_personal.dataService.bo;

import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollmentStatusCode;

import lombok.Getter;

/**
 * The v4 server's answer to a device registration: the outcome and the device code it assigned.
 */
@Getter
public class DeviceWithUserStatus {
    private TaskEnrollmentStatusCode taskState;
    private String deviceCode;
}
