/*
 * Outcome of a v4 registration or verification, matched to the server's text by constant name; a
 * name this enum lacks reads as null.
 */
package com.pelnenor.ncheck_personal.dataService.bo.util;

public enum TaskEnrollmentStatusCode {
    Success,
    Error,
    UserNotFound,
    UserBlocked,
    VerificationFailed,
    PasswordLoginDisabled,
    EnrolledForEvent,
    UserBlockedFromDevice,
    DeviceNotActivated,
    DeviceNotFound,
    LocationRestricted,
    UserAlreadyCheckedIn,
    UserAlreadyCheckedOut,
    TasksNotFound,
    RestrictedTimestamp
}
