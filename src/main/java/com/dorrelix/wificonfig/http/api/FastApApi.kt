/*
 * Retrofit interface for the cloud's config endpoints. The relative paths resolve against
 * Config.CLOUD_BASE_URL, the arguments go in as query parameters, and each call comes back as an
 * EzvizCall. One call gets a token for a family and group, the other asks whether a serial is
 * bound in a family.
 */
package com.dorrelix.wificonfig.http.api

import com.dorrelix.common.http.core.adapter.call.EzvizCall
import com.dorrelix.wificonfig.http.bean.GetTokenResp
import com.dorrelix.wificonfig.http.bean.QueryDeviceBindStatusResp
import retrofit2.http.GET
import retrofit2.http.Query

interface FastApApi {
    /**
     * A config token for a device that is to join the family and group.
     */
    @GET("v3/apconfig/token")
    fun getDeviceToken(
        @Query("familyId") familyId: String,
        @Query("groupId") groupId: String
    ): EzvizCall<GetTokenResp>

    @GET("v3/apconfig/bindStatus")
    fun queryDeviceBindStatus(
        @Query("deviceSerial") deviceSerial: String,
        @Query("familyId") familyId: String
    ): EzvizCall<QueryDeviceBindStatusResp>
}
