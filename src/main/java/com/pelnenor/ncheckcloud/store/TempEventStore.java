package com.pelnenor.ncheckcloud.store;

import com.pelnenor.ncheckcloud.logic.communication.bo.EventReport;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;

/**
 * The report of the latest event and the event log that was last before it (restored when the
 * latest event is cancelled).
 */
public class TempEventStore {
    public static EventReport eventReport;
    public static Eventlog lastEventlog;
}
