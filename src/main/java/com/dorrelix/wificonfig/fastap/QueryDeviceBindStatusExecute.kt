/*
 * Polls whether one device is bound in one family, until a query succeeds or a 90-second window
 * closes. startQueryDeviceStatus resets the retry count, arms the timeout on the main-thread
 * handler and sends the first query. Each failed reply is reported, then either schedules another
 * query 3 seconds later or, once the timeout has set isStop, reports onTimeout instead. A stop or
 * restart bumps session, so replies to older requests are ignored.
 */
package com.dorrelix.wificonfig.fastap

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorrelix.common.utils.JsonUtils
import com.dorrelix.wificonfig.fastap.callback.IQueryBindStatusCallback
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo

class QueryDeviceBindStatusExecute(private val familyId: String, private val deviceSerial: String,  val queryDeviceStatusRecycleCallback: QueryDeviceStatusRecycleCallback)  {

    /**
     * In milliseconds. When this fires, the timeout runnable sets isStop, so the next failed reply
     * ends polling with onTimeout instead of retrying.
     */
    private val timeOutTime : Long = 90000
    /**
     * Passed to onQueryFail before it is incremented, so the first failure reports 0 and the
     * second reports 1.
     */
    private var retryCount: Int = 0
    private var handler: Handler = Handler(Looper.getMainLooper())
    private var isStop: Boolean = false
    // Each start and stop begins a new session; a reply to an older session's query is dropped.
    @Volatile
    private var session: Int = 0

    /**
     * The same instance is reused for every retry, so stopQueryDeviceStatus can cancel a pending
     * retry with removeCallbacks.
     */
    private var queryRunnable: Runnable = object : Runnable {
        override fun run() {
            queryDeviceBindStatus()
        }
    }

    fun startQueryDeviceStatus(){
        Log.d(TAG,"startQueryDeviceStatus")
        // 九十秒之后结束轮询
        retryCount = 0
        isStop = false
        session++
        // An earlier session's timeout and pending retry go, so this one gets its full 90 seconds.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                isStop = true
            }
        }, timeOutTime)
        queryDeviceBindStatus()
    }

    fun stopQueryDeviceStatus(){
        Log.d(TAG,"stopQueryDeviceStatus")
        isStop = true
        session++
        handler.removeCallbacks(queryRunnable)
    }

    private fun queryDeviceBindStatus() {
        Log.d(TAG, "queryDeviceBindStatus retry : $retryCount");
        // Captured before the request is sent. If a stop or restart happens while the request is
        // in flight, session no longer matches and the reply is dropped.
        val querySession = session
        TouchApApi.getInstance().queryDeviceBindStatus(deviceSerial,familyId,
            object : IQueryBindStatusCallback<DorreLixUserDeviceInfo> {
                override fun onSuccess(t: DorreLixUserDeviceInfo) {
                    if (querySession != session) return
                    Log.d(TAG, "onSuccess: dorrelixUserDeviceInfo : ${JsonUtils.toJson(t)}")
                    queryDeviceStatusRecycleCallback.onQuerySuccess(t)
                }

                override fun onError(errorCode: Int, errorDesc: String?, supportGrab: Boolean) {
                    if (querySession != session) return
                    Log.d(TAG, "onError: code $errorCode errorDesc $errorDesc ");
                    queryDeviceStatusRecycleCallback.onQueryFail(retryCount)
                    retryCount++

                    if (isStop) {
                        queryDeviceStatusRecycleCallback.onTimeout(errorCode, errorDesc)
                    } else {
                        // For example, a failure at 88 s schedules a retry at about 91 s. If that
                        // retry fails, isStop is already set and the run ends.
                        handler.postDelayed(queryRunnable, 3000)
                    }
                }
            })
    }

    interface QueryDeviceStatusRecycleCallback {
        fun onTimeout(errorCode : Int, errorDesc: String?)
        fun onQueryFail(retryCount : Int)
        fun onQuerySuccess(t: DorreLixUserDeviceInfo)
    }
    companion object  {
        private const val TAG = "QueryDeviceBindStatusRe"
    }
}
