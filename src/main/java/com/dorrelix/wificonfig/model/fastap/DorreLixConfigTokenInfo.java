/*
 * Config token as handed to the device, together with its user.
 */
package com.dorrelix.wificonfig.model.fastap;

public class DorreLixConfigTokenInfo {
    public String token;
    public String userId;
    /** The cloud address that the device registers at. */
    public String lbsDomain;
}
