package com.pelnenor.ncheck_personal.dataService.bo.view;

import java.util.Date;

import lombok.Getter;

/**
 * One v4 event log entry as listed for a day.
 */
@Getter
public class EventLogView {
    private Date eventTime;
    private long eventTypeId;
    private String description;
}
