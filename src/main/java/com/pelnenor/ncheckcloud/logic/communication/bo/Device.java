package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Description of this device sent to the server. The id is the server's, 0 before registration;
 * deviceCode is the ANDROID_ID.
 */
@Data
@NoArgsConstructor
public class Device {
    private long id;
    private String deviceCode;
    private String model;
    private String os;
    private String appVersion;
}
