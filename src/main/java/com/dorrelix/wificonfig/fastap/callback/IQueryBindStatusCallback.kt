/*
 * Generic result callback for bind-status queries. Callers may omit errorDesc.
 */
package com.dorrelix.wificonfig.fastap.callback

interface IQueryBindStatusCallback <T> {
    fun onSuccess(t: T)
    fun onError(errorCode : Int, errorDesc: String? = null, supportGrab: Boolean)
}
