/*
 * Retrofit interface for device login and device unbind, both sent as POST requests with no body.
 */
package com.syletro.activation.request;

import com.syletro.activation.bean.BaseBean;
import com.syletro.activation.bean.DeviceLoginResponse;
import com.syletro.activation.bean.UnBindResponse;

import retrofit2.Call;
import retrofit2.http.POST;

/**
 * Both paths start with "/", so they resolve from the host root. The device is identified only by
 * the headers the interceptor adds.
 */
public interface ApiLoginUnbindService {

    /**
     * 设备登录
     */
    @POST("/device/login")
    Call<BaseBean<DeviceLoginResponse>> loginDevice();


    /**
     * 设备解绑
     */
    @POST("/device/unbind")
    Call<BaseBean<UnBindResponse>> unbindDevice();

}
