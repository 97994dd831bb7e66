/*
 * Status of a v4 Device; Gson sends the constant name, Active.
 */
package com.pelnenor.ncheck_personal.dataService.bo.common;

public enum DeviceStatus {
    Active
}
