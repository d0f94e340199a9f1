/*
 * Device's reply listing the networks it sees; it has no BaseRespV3 envelope.
 */
package com.dorrelix.wificonfig.http.bean;

import com.dorrelix.wificonfig.model.fastap.DorreLixWiFiItemInfo;

import java.util.List;

public class GetDeviceWifiListResp {
    public List<DorreLixWiFiItemInfo> dorreLixWiFiItemInfoList;
}
