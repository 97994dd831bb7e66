package com.pelnenor.ncheck_personal.dataService.bo;

import com.pelnenor.ncheck_personal.dataService.bo.view.EventLogView;

import java.util.Date;

import lombok.Getter;

/**
 * One row of a v4 person's event list: when, which event type (1 = check-in, 2 = check-out) and
 * the description.
 */
@Getter
public class EventLogReturnValue {
    private final Date eventTime;
    private final long eventTypeId;
    private final String description;

    public EventLogReturnValue(EventLogView view) {
        this.eventTime = view.getEventTime();
        this.eventTypeId = view.getEventTypeId();
        this.description = view.getDescription();
    }
}
