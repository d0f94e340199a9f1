/*
 * Cloud reply that carries the config token, its user and registration address inside the
 * envelope.
 */
package com.dorrelix.wificonfig.http.bean;

import com.dorrelix.common.http.bean.BaseRespV3;

public class GetTokenResp extends BaseRespV3 {
    public DeviceTokenInfo deviceTokenInfo;

    public static class DeviceTokenInfo {
        public String token;
        public String userId;
        /** Where the device registers itself with the token. */
        public String registerUrl;
    }
}
