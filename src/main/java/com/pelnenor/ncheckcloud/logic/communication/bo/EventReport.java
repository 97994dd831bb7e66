package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply to an event registration: the event and the work-hour summary, or on failure the id of
 * the error event (0 when none).
 */
@Data
@NoArgsConstructor
public class EventReport {
    private Eventlog eventLog;
    private WorkHourSummary summary;
    private long errorEventId;

    public EventReport(Eventlog eventLog, WorkHourSummary summary) {
        this.eventLog = eventLog;
        this.summary = summary;
    }
}
