package com.pelnenor.ncheckcloud.store;

import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;

import java.util.ArrayList;
import java.util.List;

/**
 * The event logs shown in the events screen.
 */
public class EventLogStore {
    public static List<Eventlog> eventLogs = new ArrayList<>();
}
