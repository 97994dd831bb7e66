package app.mobile.attendance.core;

/**
 * The kind of v4 server a device is registered to.
 */
public enum ServerType {
    StandardServer
}
