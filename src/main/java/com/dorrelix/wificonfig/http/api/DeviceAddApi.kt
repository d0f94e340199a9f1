/*
 * Retrofit declarations for endpoints that add and look up devices, each returning a call wrapper
 * typed by its response bean. addDevice sends form-encoded fields. The other methods put their
 * arguments in URL query parameters, and searchDevice and addDeviceNB also send a request header.
 */
package com.dorrelix.wificonfig.http.api

import com.dorrelix.common.http.bean.BaseRespV3
import com.dorrelix.common.http.core.adapter.call.EzvizCall
import com.dorrelix.wificonfig.http.bean.AddDeviceByNbResp
import com.dorrelix.wificonfig.http.bean.SearchDeviceResp
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface DeviceAddApi {
    @FormUrlEncoded
    @POST("v3/devices/add")
    fun addDevice(
        @Field("deviceSerial") deviceSerial: String,
        @Field("validateCode") validateCode: String,
        @Field("familyId") familyId: String,
        @Field("roomId") roomId: String
    ): EzvizCall<BaseRespV3>

    @GET("v3/devices/searchDeviceInfo")
    fun searchDevice(
        @Query("deviceSerial") deviceSerial: String,
        @Header("featureCode") featureCode: String
    ): EzvizCall<SearchDeviceResp>

    /**
     * appId goes out in the E-Request-AppKey header rather than the query. groupId is an Int here
     * but a String in addOfflineBleDevice.
     */
    @POST("v3/cloud/adapter/device")
    fun addDeviceNB(
        @Query("groupId") groupId: Int,
        @Query("imei") imei: String,
        @Header("E-Request-AppKey") appId: String
    ): EzvizCall<AddDeviceByNbResp>

    /**
     * Query keys follow the annotations as spelled, so deviceName is sent as devName and deviceId
     * as deivceId. The POST has no body.
     */
    @POST("v3/das/userDevice/binding")
    fun addOfflineBleDevice(
        @Query("random") random: String,
        @Query("pid") pid: String,
        @Query("devName") deviceName: String,
        @Query("deivceId") deviceId: String,
        @Query("groupId") groupId: String
    ): EzvizCall<BaseRespV3>
}
