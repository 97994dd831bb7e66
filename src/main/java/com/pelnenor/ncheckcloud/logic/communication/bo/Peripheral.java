package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A capture peripheral the server assigned to the device for one kind of identification data.
 */
@Data
@NoArgsConstructor
public class Peripheral {
    private long id;
    private String name;
    private IdDataSubType idDataSubType;
}
