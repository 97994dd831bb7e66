package com.pelnenor.ncheckcloud.logic.communication.bo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event to record. lat/lon are 1000 when unknown, timezone is the offset in seconds, time is a
 * DateUtil.YMDHMSS_FORMAT string; a null eventType lets the server decide; employeeCode is set for
 * events without a face.
 */
@Data
@NoArgsConstructor
public class RegisterEventData {
    private List<EventIdData> registerEventIdData;
    private String bypass;
    private double lat;
    private double lon;
    private String address;
    private LocationSource locationSource;
    private int timezone;
    private String time;
    private EventType eventType;
    private String employeeCode;
}
