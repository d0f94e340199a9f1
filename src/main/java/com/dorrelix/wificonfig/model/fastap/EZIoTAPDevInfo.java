/*
 * Device's serial and model, read from the device itself.
 */
package com.dorrelix.wificonfig.model.fastap;

/**
 * The device's own info, read over its hotspot.
 */
public class EZIoTAPDevInfo {
    public String deviceSerial;
    public String deviceModel;
}
