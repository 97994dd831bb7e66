package com.pelnenor.ncheck_personal.dataService.bo;

import lombok.Getter;

/**
 * An event recorded by a v4 server; the event id is the event type (1 = check-in, 2 = check-out).
 */
@Getter
public class Event {
    private long eventId;
}
