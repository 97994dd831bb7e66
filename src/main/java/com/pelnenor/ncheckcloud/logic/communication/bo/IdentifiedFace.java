package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A face found in a group picture: the roster person it belongs to (systemId 0 when nobody was
 * identified), its crop as a JPEG and its region in the picture.
 */
@Data
@NoArgsConstructor
public class IdentifiedFace {
    private long systemId;
    private byte[] face;
    private int left;
    private int top;
    private int width;
    private int height;
}
