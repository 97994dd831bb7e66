package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply of a server call: the value, the status and a message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NCheckResponse<T> {
    private T returnValue;
    private NCheckResponseStatus statusCode;
    private String message;
}
