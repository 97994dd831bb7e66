package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One period of a work-hour report: its label (yyyy-MM-dd of the day or of the week's Monday,
 * yyyy-MM of the month) and the seconds worked in it.
 */
@Data
@NoArgsConstructor
public class WorkHourRow {
    private String period;
    private long seconds;
}
