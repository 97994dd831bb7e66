package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Getter;

/**
 * Grouping of the work-hour report; the value travels in the fragment's arguments.
 */
@Getter
public enum WorkHourGroupType {
    DAILY(1),
    WEEKLY(2),
    MONTHLY(3);

    private final long value;

    WorkHourGroupType(long value) {
        this.value = value;
    }
}
