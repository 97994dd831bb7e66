package com.pelnenor.ncheck_personal.dataService.bo.util;

import com.pelnenor.ncheck_personal.dataService.bo.Event;

import java.util.Date;
import java.util.List;

import lombok.Getter;

/**
 * The outcome of a v4 verification: status, the inserted event log id, the events recorded, the
 * user's name, the event time and the work seconds of the day, week and month.
 */
@Getter
public class TaskEnrollEventData {
    private TaskEnrollmentStatusCode status;
    private long insertedId;
    private List<Event> events;
    private String userName;
    private Date timeStamp;
    private long[] workHoursSec;
}
