package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Worked seconds of the current day, week and month.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkHourSummary {
    private long daySeconds;
    private long weekSeconds;
    private long monthSeconds;
}
