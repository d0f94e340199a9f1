/*
 * Callback for a quick-pairing run: it reports progress statuses, the device info on success, or
 * an error code with an optional description.
 */
package com.dorrelix.wificonfig.fastap.callback

import com.dorrelix.wificonfig.fastap.DorreLixFastAPConfigStatus
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo

/**
 * 速配回调接口
 */
interface IFastApConfigCallback {
    fun onSuccess(dorreLixUserDeviceInfo: DorreLixUserDeviceInfo)
    fun onInfo(dorreLixFastAPConfigStatus: DorreLixFastAPConfigStatus)
    fun onError(errorCode :Int, errorDesc: String?)
}
