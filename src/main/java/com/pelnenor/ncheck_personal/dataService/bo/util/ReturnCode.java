package com.pelnenor.ncheck_personal.dataService.bo.util;

public enum ReturnCode {
    Ok,
    Error,
    UserNotFound,
    DeviceNotFound,
    DeviceNotActivated,
    // set by the client when no answer arrived
    UNKNOWN_ERROR
}
