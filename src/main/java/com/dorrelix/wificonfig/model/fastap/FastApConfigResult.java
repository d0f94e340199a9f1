/*
 * Status code and description of the device's answer to a config; a plain holder with no checks.
 * In DeviceJobsTest, a config the device accepts comes back with status 104.
 */
package com.dorrelix.wificonfig.model.fastap;

public class FastApConfigResult {
    private int status;
    private String desc;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
