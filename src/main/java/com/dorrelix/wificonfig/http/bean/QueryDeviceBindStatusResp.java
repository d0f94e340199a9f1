/*
 * Cloud reply about a binding, carrying the bound device and whether a takeover is allowed.
 */
package com.dorrelix.wificonfig.http.bean;

import com.dorrelix.common.http.bean.BaseRespV3;
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo;

public class QueryDeviceBindStatusResp extends BaseRespV3 {
    public DorreLixUserDeviceInfo dorreLixUserDeviceInfo;
    /** Whether a device bound elsewhere may be taken over. */
    public boolean supportGrab;
}
