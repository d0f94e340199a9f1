/*
 * Device as the cloud records it, including its family and group.
 */
package com.dorrelix.wificonfig.model.fastap;

/**
 * A device as the cloud reports it.
 */
public class DorreLixUserDeviceInfo {
    public String deviceSerial;
    public String deviceName;
    public String deviceModel;
    public String familyId;
    public String groupId;
}
