package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identification data of an event: the raw capture (a JPEG for FACE) and the peripheral that made it.
 */
@Data
@NoArgsConstructor
public class EventIdData {
    private Peripheral peripheral;
    private IdDataSubType idDataSubType;
    private byte[] rawData;
    private byte[] templateData;
}
