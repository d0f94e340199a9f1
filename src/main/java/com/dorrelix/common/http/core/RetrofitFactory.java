/*
 * Builds the Retrofit for the cloud APIs. It uses Gson for bodies and an adapter so that interface
 * methods declared to return EzvizCall get one wrapping Retrofit's Call. Each createV3 builds anew
 * from the current Config.CLOUD_BASE_URL, so that value must be set first.
 */
package com.dorrelix.common.http.core;

import com.dorrelix.common.constant.Config;
import com.dorrelix.common.http.core.adapter.call.EzvizCall;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {
    /** Retrofit for the cloud's v3 APIs at Config.CLOUD_BASE_URL, returning EzvizCall. */
    public static Retrofit createV3() {
        return new Retrofit.Builder()
                .baseUrl(Config.CLOUD_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(new EzvizCallAdapterFactory())
                .build();
    }

    private static class EzvizCallAdapterFactory extends CallAdapter.Factory {
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // Returning null tells Retrofit that this factory does not handle the type, so it
            // tries its other adapters.
            if (getRawType(returnType) != EzvizCall.class) {
                return null;
            }
            // The cast needs a parameterized EzvizCall; for example, EzvizCall<GetTokenResp>
            // yields GetTokenResp, which the Gson converter then parses the body into.
            final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
            return new CallAdapter<Object, EzvizCall<Object>>() {
                @Override
                public Type responseType() {
                    return responseType;
                }

                @Override
                public EzvizCall<Object> adapt(Call<Object> call) {
                    // Passes on this Retrofit's callback executor; EzvizCall runs callbacks inline
                    // when that executor is null.
                    return new EzvizCall<>(call, retrofit.callbackExecutor());
                }
            };
        }
    }
}
