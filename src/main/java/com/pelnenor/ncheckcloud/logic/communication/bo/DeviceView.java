package com.pelnenor.ncheckcloud.logic.communication.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The server's view of a registered device: the device, its person (personal devices), the
 * settings (SettingsKey name to value), the header texts (title, subtitle), restrictions and the
 * credential the device authenticates with.
 */
@Data
@NoArgsConstructor
public class DeviceView {
    private Device device;
    private Person person;
    private byte[] thumbnail;
    private boolean personal;
    private Map<String, String> settings = new HashMap<>();
    private String[] headers = {"", ""};
    private List<RestrictedLocation> restrictedLocations = new ArrayList<>();
    private List<Peripheral> peripherals = new ArrayList<>();
    private List<IdDataSubType> blockedModalities = new ArrayList<>();
    private String credential;
}
