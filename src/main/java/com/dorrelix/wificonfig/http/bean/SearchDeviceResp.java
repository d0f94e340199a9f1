/*
 * Cloud reply to a search by serial, carrying the device it found.
 */
package com.dorrelix.wificonfig.http.bean;

import com.dorrelix.common.http.bean.BaseRespV3;
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo;

public class SearchDeviceResp extends BaseRespV3 {
    /** The device found; familyId is empty while nobody has added it. */
    public DorreLixUserDeviceInfo deviceInfo;
}
