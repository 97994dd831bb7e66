package com.pelnenor.ncheck_personal.dataService.bo;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored v4 event log entry, read to add a comment to its description and written back.
 */
@Getter
@Setter
public class EventLog {
    private long eventLogId;
    private String description;
}
