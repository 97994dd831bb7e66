package com.pelnenor.ncheck_personal.dataService.bo.view;

import com.pelnenor.ncheck_personal.dataService.bo.GeoLocation;
import com.pelnenor.ncheck_personal.dataService.bo.common.UserStatus;

import java.util.List;

import lombok.Getter;

/**
 * The registered v4 user as the server sees it: id, status, last event type, restricted locations
 * and photo.
 */
@Getter
public class ActiveUserView {
    private long userId;
    private UserStatus status;
    private long lastEventId;
    private List<GeoLocation> allRestrictedLocations;
    private byte[] photo;
}
