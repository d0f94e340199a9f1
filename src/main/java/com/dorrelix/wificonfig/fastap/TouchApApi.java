/*
 * Runs a password-free hotspot Wi-Fi setup flow over two channels. Cloud calls (token fetch,
 * bind-status query) go through the Retrofit service FastApApi. Gateway calls (device info,
 * supported hotspot list, Wi-Fi config) go through a shared OkHttpClient to Config.DEVICE_ADDRESS.
 * startFastAPConfigAndQueryBindStatus chains them: it binds the process to a Wi-Fi network, sends
 * the config PUT, unbinds, and on status 104 polls bind status through
 * QueryDeviceBindStatusExecute until success or timeout. The token and lbsDomain sent to the
 * gateway come from getToken, and stopFastAPConfig ends the poll held in a shared field.
 */
package com.dorrelix.wificonfig.fastap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.dorrelix.common.constant.Config;
import com.dorrelix.common.exception.DorreLixException;
import com.dorrelix.common.http.callback.IEZIoTResultCallback;
import com.dorrelix.common.http.core.RetrofitFactory;
import com.dorrelix.common.http.core.adapter.call.EzvizCall;
import com.dorrelix.common.http.core.adapter.call.EzvizCallback;
import com.dorrelix.common.utils.JsonUtils;
import com.dorrelix.common.utils.LocalInfo;
import com.dorrelix.wificonfig.fastap.callback.IFastApConfigCallback;
import com.dorrelix.wificonfig.fastap.callback.IQueryBindStatusCallback;
import com.dorrelix.wificonfig.http.api.FastApApi;
import com.dorrelix.wificonfig.http.bean.ConfigNewApRequest;
import com.dorrelix.wificonfig.http.bean.GetDeviceWifiListResp;
import com.dorrelix.wificonfig.http.bean.GetTokenResp;
import com.dorrelix.wificonfig.http.bean.NewApConfigResp;
import com.dorrelix.wificonfig.http.bean.QueryDeviceBindStatusResp;
import com.dorrelix.wificonfig.model.fastap.EZIoTAPDevInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixConfigTokenInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixWiFiItemInfo;
import com.dorrelix.wificonfig.model.fastap.FastApConfigResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc : 免密码配网相关Api,包含特定设备网络下调用的一些Api
 */
public class TouchApApi {
    /**
     * Lazily created single instance, returned by getInstance.
     */
    private static TouchApApi mTouchApApi;
    private FastApApi mFastApApi;
    /**
     * Used only for gateway requests: 15 s read, write and connect timeouts, retry on connection
     * failure, and NetInterceptor on every request so each call asks for a fresh connection.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(new NetInterceptor())
            .retryOnConnectionFailure(true)
            .build();
    /**
     * Raw body of the last successful gateway response. All three gateway methods overwrite it, so
     * it holds whichever reply arrived last.
     */
    public static  String  responseData;
    public static String TAG = "TouchApApi";

    /**
     * The Retrofit service for cloud calls is created once here, from RetrofitFactory.createV3.
     */
    private TouchApApi() {
        mFastApApi = RetrofitFactory.createV3().create(FastApApi.class);
    }

    /**
     * The first call creates the instance and later calls return it. The HTTP client and the
     * poller field are therefore shared by every caller in the process.
     */
    public static TouchApApi getInstance() {
        if (mTouchApApi == null) {
            mTouchApApi = new TouchApApi();
        }
        return mTouchApApi;
    }

    /**
     * 获取设配网Token
     *
     * @param familyId       家庭id
     * @param groupId        分组id
     * @param tTokenCallback 回调
     */
    public void getToken(String familyId, String groupId, final IEZIoTResultCallback<DorreLixConfigTokenInfo> tTokenCallback) {
        // onPrepare does nothing. onResponse copies deviceTokenInfo into a
        // DorreLixConfigTokenInfo, where registerUrl becomes lbsDomain; startFastApConfigWithToken
        // later sends lbsDomain to the gateway.
        mFastApApi.getDeviceToken(familyId, groupId).enqueue(new EzvizCallback<GetTokenResp>() {
            @Override
            public void onPrepare(EzvizCall<GetTokenResp> call) {
            }

            @Override
            public void onResponse(EzvizCall<GetTokenResp> call, GetTokenResp getTokenResp) {
                DorreLixConfigTokenInfo dorreLixConfigTokenInfo = new DorreLixConfigTokenInfo();
                dorreLixConfigTokenInfo.token = getTokenResp.deviceTokenInfo.token;
                dorreLixConfigTokenInfo.userId = getTokenResp.deviceTokenInfo.userId;
                dorreLixConfigTokenInfo.lbsDomain = getTokenResp.deviceTokenInfo.registerUrl;
                tTokenCallback.onSuccess(dorreLixConfigTokenInfo);
            }

            @Override
            public void onFailure(EzvizCall<GetTokenResp> call, Throwable throwable, int errorCode, String errorDesc) {
                // The error code and description are forwarded unchanged; the throwable itself is
                // dropped.
                tTokenCallback.onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * 特定设配连接的wifi环境下调用，获取接入设备信息（网关）
     */
    public  void  getAccessDeviceInfoWithSuccess(final IEZIoTResultCallback<EZIoTAPDevInfo> callback){

        // Plain GET with no body. The method doc says it is called while the phone is on the
        // device's Wi-Fi.
        String  requestUrl = "http:/" + Config.DEVICE_ADDRESS + "/AccessDevInfo";
        Request.Builder builder = new Request.Builder()
                .url(requestUrl)
                .get();
        Call call = mOkHttpClient.newCall(builder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as timeouts or an unreachable host are reported as
                // EzvizCall.NETWORK_ERROR, with the exception message.
                callback.onError(EzvizCall.NETWORK_ERROR,e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a 2xx reply, the body is parsed into EZIoTAPDevInfo and passed on as
                // JsonUtils.fromJson returns it.
                if (response.isSuccessful()){
                    responseData = response.body().string();
                    EZIoTAPDevInfo  ezIoTAPDevInfo = JsonUtils.fromJson(responseData,EZIoTAPDevInfo.class);
                    callback.onSuccess(ezIoTAPDevInfo);

                }else {
                    // For a non-2xx reply, the response is closed and its HTTP status code becomes
                    // the error code.
                    response.close();
                    callback.onError(response.code(),"Server Exception");
                }

            }
        });

    }

    /**
     * 获取接入设备(网关)支持的配网热点
     * @param callback
     */
    public void getAccessDeviceWifiList(final IEZIoTResultCallback<List<DorreLixWiFiItemInfo>> callback) {
        // The format=json query asks the gateway for a JSON list of hotspots it can join.
        String requestUrl = "http:/" + Config.DEVICE_ADDRESS + "/PreNetwork/SecurityAndAccessPoint?format=json";
        Request.Builder builder = new Request.Builder()
                .url(requestUrl)
                .get();

        Call call = mOkHttpClient.newCall(builder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(EzvizCall.NETWORK_ERROR, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    responseData = response.body().string();
                    GetDeviceWifiListResp getDeviceWifiListResp = JsonUtils.fromJson(responseData, GetDeviceWifiListResp.class);
                    // A body that fails to parse and a body with no list both give error 100013
                    // with an empty description.
                    if (getDeviceWifiListResp != null && getDeviceWifiListResp.dorreLixWiFiItemInfoList != null) {
                        callback.onSuccess(getDeviceWifiListResp.dorreLixWiFiItemInfoList);
                    } else {
                        callback.onError(100013, "");
                    }
                } else {
                    response.close();
                    callback.onError(response.code(), "Server Exception");
                }

            }
        });

    }

    /**
     * 开始配网
     *
     * @param iotConfigTokenInfo 依赖lbs和token参数
     * @param ssid               Wifi热点
     * @param password           密码
     */
    public void startFastApConfigWithToken(DorreLixConfigTokenInfo iotConfigTokenInfo, String ssid, String password, Map<String,String>  additionalParam,final IEZIoTResultCallback<FastApConfigResult> configCallback) {
        // The Wi-Fi credentials, token and lbsDomain are packed into a ConfigNewApRequest and sent
        // as a JSON PUT.
        String requestUrl = "http:/" + Config.DEVICE_ADDRESS + "/PreNetwork/WifiConfig?format=json";
        ConfigNewApRequest.WifiInfo wifiInfo = new ConfigNewApRequest.WifiInfo();
        wifiInfo.ssid = ssid;
        wifiInfo.password = password;
        ConfigNewApRequest request = new ConfigNewApRequest();
        request.token = iotConfigTokenInfo.token;
        request.lbsDomain = iotConfigTokenInfo.lbsDomain;
        request.ezWifiInfo = wifiInfo;

        String jsonRaw = null;
        //如果 additionalParam 存在，则将其添加到 jsonBean 中
        if (additionalParam != null) {
            // Each additionalParam entry is merged into the serialized request as a top-level
            // string field. JSONObject.put replaces existing keys, so an entry named like a
            // request field overrides it; {"region":"x"} simply adds "region":"x".
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(JsonUtils.toJson(request));
                // 添加其他自定义字段
                for (Map.Entry<String, String> entry : additionalParam.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonRaw = jsonObject.toString();
        } else {
            // With no extra parameters, the request is serialized as it is.
            jsonRaw = JsonUtils.toJson(request);

        }
        // The charset in the media type makes the JSON string go out as UTF-8.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonRaw);
        Request httpRequest = new Request.Builder()
                .url(requestUrl)
                .put(requestBody)
                .build();


        Call call = mOkHttpClient.newCall(httpRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                configCallback.onError(EzvizCall.NETWORK_ERROR, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    responseData = response.body().string();
                    NewApConfigResp newApConfigResp = JsonUtils.fromJson(responseData, NewApConfigResp.class);
                    // Only device statusCode 104 counts as success and is wrapped in a
                    // FastApConfigResult. Any other status goes to onError with the device's
                    // statusDesc. An unparsable body gives 100012.
                    if (newApConfigResp != null) {
                        if (newApConfigResp.statusCode == 104) {
                            FastApConfigResult fastApConfigResult = new FastApConfigResult();
                            fastApConfigResult.setDesc(newApConfigResp.statusDesc);
                            fastApConfigResult.setStatus(newApConfigResp.statusCode);
                            configCallback.onSuccess(fastApConfigResult);
                        } else {
                            configCallback.onError(newApConfigResp.statusCode, newApConfigResp.statusDesc);
                        }
                    } else {
                        configCallback.onError(100012, "");
                    }
                } else {
                    response.close();
                    configCallback.onError(response.code(), "Server Exception");
                }
            }
        });
    }

    /**
     * 查询设备服务端绑定状态
     * @param deviceSerial
     * @param familyId
     * @param tQueryBindStatusCallback
     */
    public void queryDeviceBindStatus(String deviceSerial, String familyId, final IQueryBindStatusCallback<DorreLixUserDeviceInfo> tQueryBindStatusCallback) {

        // onResponse means the server reports the device as bound; its DorreLixUserDeviceInfo is
        // passed to onSuccess.
        mFastApApi.queryDeviceBindStatus(deviceSerial, familyId).enqueue(new EzvizCallback<QueryDeviceBindStatusResp>() {
            @Override
            public void onPrepare(EzvizCall<QueryDeviceBindStatusResp> call) {
            }

            @Override
            public void onResponse(EzvizCall<QueryDeviceBindStatusResp> call, QueryDeviceBindStatusResp queryDeviceBindStatusResp) {
                // 设备服务端已经绑定成功,
                tQueryBindStatusCallback.onSuccess(queryDeviceBindStatusResp.dorreLixUserDeviceInfo);
            }

            @Override
            public void onFailure(EzvizCall<QueryDeviceBindStatusResp> call, Throwable throwable, int errorCode, String errorDesc) {
                //失败,可能是 绑定失败，或者 未绑定, 通过错误码判断
                //返回结果中带有是否支持抢绑
                boolean supportGrab = false;
                // supportGrab is read only when the failure carries a DorreLixException whose
                // object is the parsed QueryDeviceBindStatusResp; otherwise it stays false. Both
                // branches call onError the same way, differing only in that flag.
                if (throwable instanceof DorreLixException && ((DorreLixException) throwable).object != null && ((DorreLixException) throwable).object instanceof QueryDeviceBindStatusResp) {
                    QueryDeviceBindStatusResp queryDeviceBindStatusResp = (QueryDeviceBindStatusResp) (((DorreLixException) throwable).object);
                    supportGrab = queryDeviceBindStatusResp.supportGrab;
                    tQueryBindStatusCallback.onError(errorCode, errorDesc, supportGrab);
                } else {
                    tQueryBindStatusCallback.onError(errorCode, errorDesc, supportGrab);
                }

            }
        });
    }


    /**
     * Poller for the current setup run. It is replaced each time the config call succeeds and is
     * read by stopFastAPConfig.
     */
    QueryDeviceBindStatusExecute queryDeviceBindStatusExecute;

    /**
     * 开始设备配网。
     * 1、绑定app流量到当前配网热点接入点(对于api 23+才有效)
     * 2、调用设备网关开始配网
     * 3、恢复app流量。
     * 4、启动定时器查询设备服务端绑定状态
     */
    public void startFastAPConfigAndQueryBindStatus(DorreLixConfigTokenInfo iotConfigTokenInfo, String wifiSsid, String wifiPassword, String deviceSerial, String familyId, Map<String,String> additionalParam,IFastApConfigCallback fastApConfigCallback) {
        // Order matters. Binding comes before the config PUT so the request leaves over Wi-Fi.
        // Both callbacks unbind before anything else, so the later cloud bind-status queries use
        // the normal default network.
        Log.d(TAG, "startFastAPConfigAndQueryBindStatus: ");
        //1、绑定app流量到当前配网热点接入点(对于api 23+才有效)
        bindAppToTargetDeviceNetwork();
        //2、调用设备网关开始配网
        startFastApConfigWithToken(iotConfigTokenInfo, wifiSsid, wifiPassword,additionalParam, new IEZIoTResultCallback<FastApConfigResult>() {
            @Override
            public void onSuccess(FastApConfigResult fastApConfigResult) {
                //3、恢复app流量。
                recoveryAppToNormalNetwork();
                Log.d(TAG, "onSuccess: status : " + fastApConfigResult.getStatus());
                // On 104, ConnectSuccess is reported first. Any earlier poller is then stopped
                // before a new one starts, so two polls never run from this instance at once.
                if (fastApConfigResult.getStatus() == 104) {
                    fastApConfigCallback.onInfo(DorreLixFastAPConfigStatus.DorreLixFastAPConfigStatusConnectSuccess);
                    //4、启动定时器查询设备服务端绑定状态
                    stopFastAPConfig();
                    // The poller queries by familyId and deviceSerial. Single failed attempts
                    // (onQueryFail) are ignored. A timeout sends TIMEOUT info followed by the
                    // error. A success forwards the bound device info.
                    queryDeviceBindStatusExecute = new QueryDeviceBindStatusExecute(familyId, deviceSerial, new QueryDeviceBindStatusExecute.QueryDeviceStatusRecycleCallback() {
                        @Override
                        public void onQueryFail(int queryTimes) {

                        }

                        @Override
                        public void onTimeout(int errorCode, @Nullable String errorDesc) {
                            fastApConfigCallback.onInfo(DorreLixFastAPConfigStatus.DorreLixFastAPConfigStatusTIMEOUT);
                            fastApConfigCallback.onError(errorCode, errorDesc);
                        }

                        @Override
                        public void onQuerySuccess(@NotNull  DorreLixUserDeviceInfo dorreLixUserDeviceInfo) {

                            fastApConfigCallback.onSuccess(dorreLixUserDeviceInfo);

                        }
                    });

                    queryDeviceBindStatusExecute.startQueryDeviceStatus();
                } else {
                    fastApConfigCallback.onError(fastApConfigResult.getStatus(), fastApConfigResult.getDesc());
                }

            }
            @Override
            public void onError(int errorCode, @Nullable String msg) {
                //3、恢复app流量。
                recoveryAppToNormalNetwork();
                fastApConfigCallback.onError(errorCode, msg);
            }
        });
    }

    /**
     * Stops the poller if one was started. The field keeps the reference afterward, so a later
     * call reaches the same instance again.
     */
    public void stopFastAPConfig(){
        if (queryDeviceBindStatusExecute != null){
            queryDeviceBindStatusExecute.stopQueryDeviceStatus();
        }

    }

    /**
     * 将所有流量绑定到热点接入点上，所有请求到此网络，然后对于 api23+此方法可以让app所有流量绑定到wifi上
     */
    private  void bindAppToTargetDeviceNetwork(){
        try {
            // The context comes from LocalInfo. A missing ConnectivityManager ends the method
            // without binding.
            ConnectivityManager  connectivityManager = (ConnectivityManager) LocalInfo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return;
            // bindProcessToNetwork exists only from API 23 (M); on older versions nothing is bound
            // and the system keeps routing traffic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean isSuc = false;
                Network[] nets = connectivityManager.getAllNetworks();
                // Every Wi-Fi network found is bound in turn, so with several the last one in
                // getAllNetworks order wins. isSuc only records that at least one was found.
                for (Network net : nets) {
                    NetworkInfo ni = connectivityManager.getNetworkInfo(net);
                    if (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
                        connectivityManager.bindProcessToNetwork(net);
                        isSuc = true;
                    }
                }
                Log.d(TAG, "the result of binding app net traffic to wifi is: " + isSuc);
            }else {
                Log.d(TAG, "do not need  binding app net traffic to wifi");
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so setup continues on the unbound default
            // network.
            e.printStackTrace();
        }
    }

    /**
     * 配网完成后，绑定网络为Null 的后，app网络请求恢复正常网络。
     */
    private void recoveryAppToNormalNetwork(){
        try {
            ConnectivityManager  connectivityManager = (ConnectivityManager) LocalInfo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 // Passing null clears the process binding, so traffic follows the system default
                 // network again.
                 connectivityManager.bindProcessToNetwork(null);
            }
                // This log line runs on every API level, including below 23 where nothing was
                // unbound.
                Log.d(TAG, "binding app net traffic to null (recovery normal)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds a "Connection: close" header to every gateway request, asking the server to close the
     * connection after replying so no pooled connection is reused for the next call.
     */
    class NetInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Request closingRequest = request.newBuilder()
                    .addHeader("Connection", "close")
                    .build();
            return chain.proceed(closingRequest);
        }
    }
}
