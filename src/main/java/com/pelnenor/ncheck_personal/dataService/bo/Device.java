package com.pelnenor.ncheck_personal.dataService.bo;

import com.pelnenor.ncheck_personal.dataService.bo.common.DeviceStatus;
import com.pelnenor.ncheck_personal.dataService.bo.common.DeviceType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The device description sent to a v4 server when a personal device registers.
 */
@Setter
public class Device {
    @Getter
    private long deviceId;
    private String deviceCode;
    private Date createdDate;
    private Date modifiedDate;
    private long customerId;
    private DeviceStatus status;
    private DeviceType deviceType;
    private String description;
}
