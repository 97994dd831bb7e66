package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A face found in a group picture: the roster person it belongs to (systemId 0 when nobody was
 * identified) and its crop as a JPEG.
 */
@Data
@NoArgsConstructor
public class IdentifiedFace {
    private long systemId;
    private byte[] face;
}
