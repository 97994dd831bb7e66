package app.mobile.attendance.core.client.converter;

/**
 * BARE: the body is the value itself; WRAPPED: the body is an object with one member per parameter
 * (request) or an "<Operation>Result" member (response).
 */
public enum BodyStyle {
    BARE,
    WRAPPED
}
