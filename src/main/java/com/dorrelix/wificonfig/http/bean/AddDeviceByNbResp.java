/*
 * Cloud reply to an add by IMEI, carrying the added device.
 */
package com.dorrelix.wificonfig.http.bean;

import com.dorrelix.common.http.bean.BaseRespV3;
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo;

public class AddDeviceByNbResp extends BaseRespV3 {
    /** The device added. */
    public DorreLixUserDeviceInfo deviceInfo;
}
