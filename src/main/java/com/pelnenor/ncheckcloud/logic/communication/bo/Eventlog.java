package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A recorded attendance event. Times are DateUtil.YMDHMSS_FORMAT strings, the time zone is the
 * offset in seconds, and the shift end is shiftStart plus shiftSpanSeconds.
 */
@Data
@NoArgsConstructor
public class Eventlog {
    private long eventId;
    private EventType eventType;
    private String eventTime;
    private long eventTimeZone;
    private String shiftStart;
    private int shiftSpanSeconds;
    private Person person;
    private String comment;
}
