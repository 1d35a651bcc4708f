/*
 * Retrofit interface for QR-code generation, QR scanning, common activation and the
 * activation-status query. Each call posts its parameter object as a Gson-serialised JSON body,
 * and returns a BaseBean envelope that RequestUtil.doRequest can unwrap.
 */
package com.syletro.activation.request;

import com.syletro.activation.bean.ActionPara;
import com.syletro.activation.bean.ActivateDeviceResponse;
import com.syletro.activation.bean.BaseBean;
import com.syletro.activation.bean.GenQRPara;
import com.syletro.activation.bean.GenQRResult;
import com.syletro.activation.bean.ScanPara;
import com.syletro.activation.bean.ScanResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Paths without a leading slash resolve under the base URL's path. "/device/activate/info" starts
 * at the host root instead.
 */
public interface ApiActivateService {
    /**
     * 生成二维码
     */
    @POST("device/activate/qrcode/generate")
    Call<BaseBean<GenQRResult>> genqr(@Body GenQRPara genQRPara);


    /**
     * 扫描
     */
    @POST("device/activate/qrcode/scan")
    Call<BaseBean<ScanResult>> scan(@Body ScanPara scanPara);

    /**
     * 通用激活服务
     */
    @POST("device/activate/common")
    Call<BaseBean<ActivateDeviceResponse>> action(@Body ActionPara actionPara);


    /**
     * 查询激活状态
     */
    @POST("/device/activate/info")
    Call<BaseBean<ActivateDeviceResponse>> getActionStatus(@Body GenQRPara genQRPara);

}
