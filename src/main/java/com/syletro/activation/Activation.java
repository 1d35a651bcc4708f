/*
 * Runs device activation as a single shared instance. Callers set keys and types through chained
 * setters, call init to restore a saved access key and device data, then call activate. With no
 * saved key, activate asks the server for the device's status; an unregistered device gets a QR
 * code, which scan polls every second until the server reports status 1 (then action registers the
 * device) or status 2 (then a new code is fetched). Results reach the ActivationListener. The
 * access key and device data are kept in memory and in SPUtil storage, and loginDevice and
 * unBindDevice need both init and a non-empty access key.
 */
package com.syletro.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syletro.activation.bean.ActionPara;
import com.syletro.activation.bean.ActivateDeviceResponse;
import com.syletro.activation.bean.BaseBean;
import com.syletro.activation.bean.DeviceLoginResponse;
import com.syletro.activation.bean.GenQRPara;
import com.syletro.activation.bean.GenQRResult;
import com.syletro.activation.bean.ScanPara;
import com.syletro.activation.bean.ScanResult;
import com.syletro.activation.bean.UnBindResponse;
import com.syletro.activation.log.LogManager;
import com.syletro.activation.request.ActivateRetrofit;
import com.syletro.activation.request.ApiActivateService;
import com.syletro.activation.request.ApiLoginUnbindService;
import com.syletro.activation.request.HandlerMsgType;
import com.syletro.activation.request.HttpErrorType;
import com.syletro.activation.request.RequestCallBack;
import com.syletro.activation.request.RequestRetrofit;
import com.syletro.activation.request.RequestUtil;
import com.syletro.activation.util.DeviceUtil;
import com.syletro.activation.util.SPType;
import com.syletro.activation.util.SPUtil;
import com.syletro.activation.util.Sign;

import retrofit2.Call;

public class Activation {

    private static final String TAG = "activation";
    /**
     * Static, unlike the other fields: the latest activation response, restored in init or
     * activate from stored data or taken from the server, and set to null by a successful unbind.
     */
    private static ActivateDeviceResponse deviceData;
    private Gson mGson;
    private ActivationListener mActivationListener;
    private ApiActivateService mActivateService;
    private ApiLoginUnbindService mLoginUnbindService;
    private Context mContext;
    /**
     * Only tested for emptiness in activate; with no secret key activation stops with
     * ACTION_FAILED.
     */
    private String secretKey;
    /**
     * A non-empty value is what isActivate treats as activated; it comes from getAccessKeySecret
     * of a server response, is restored in init and is set to null by unbind.
     */
    private String accessKey;
    private int equipmentType;
    /**
     * Set true only by init with a non-null context and never reset here; the public request
     * methods check it before using the services that init creates.
     */
    private boolean isInit = false;
    private int regCoreType;
    /**
     * Bound to the main looper, so the delayed scan polls run on the main thread whatever thread
     * started them; it holds nothing but those polls.
     */
    private Handler handler;
    private String baseHost;
    private boolean openLog;
    private int appType;
    /** The QR code whose scan is polled; the poll ends once another code replaces it or it is cleared. */
    private String scanQr;

    /**
     * The log flag is only stored and read by these accessors in this class.
     */
    public boolean isOpenLog() {
        return openLog;
    }

    public Activation closeLog() {
        openLog = false;
        return this;
    }

    public Activation openLog() {
        openLog = true;
        return this;
    }

    public String getBaseHost() {
        return baseHost;
    }

    public int getAppType() {
        return appType;
    }

    public Activation setAppType(int appType) {
        this.appType = appType;
        return this;
    }

    public Activation setBaseHost(String baseHost) {
        this.baseHost = baseHost;
        return this;
    }

    /**
     * onQrCallBack receives the QR URL from the server, not the code string that scan polls; for
     * ACTION_ERROR, onHandlerMessage gets the QR code itself as its message.
     */
    public interface ActivationListener {
        /**
         * 二维码地址回调
         */
        public void onQrCallBack(String qrCode);

        public void onActivateSuccess();

        public void onHandlerMessage(int msgCode, String msg);

    }

    /**
     * The nested holder is loaded on the first getInstance call, so the instance is created lazily
     * and only once under Java class-initialisation rules.
     */
    private static class ActivationHolder {
        private static Activation instance = new Activation();
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Activation setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public static synchronized Activation getInstance() {
        return ActivationHolder.instance;
    }

    /**
     * Private so getInstance is the only way in; the Gson and main-thread Handler are made once
     * and reused by every call.
     */
    private Activation() {
        mGson = new Gson();
        handler = new Handler(Looper.getMainLooper());
    }

    public int getEquipmentType() {
        return equipmentType;
    }

    /**
     * 设备激活成功返回数据
     */
    public ActivateDeviceResponse getDeviceData() {
        return deviceData;
    }

    public Activation setEquipmentType(int equipmentType) {
        this.equipmentType = equipmentType;
        return this;
    }

    /**
     * 设备注册标记
     */
    public Activation setRegCoreType(int regCoreType) {
        this.regCoreType = regCoreType;
        return this;
    }

    /**
     * Shared guard for activate, action, loginDevice and unBindDevice; it logs an error when init
     * has not yet succeeded.
     */
    private boolean isInit() {
        if (!isInit) {
            LogManager.getLogger().e(TAG, "activation no init");
        }
        return isInit;
    }

    /**
     * 初始化参数 （在制定初始化参数后进行操作激活、解绑、获取accessKey等操作）
     *
     * @param context 外部环境
     */
    public void init(Context context) {
        // The context is stored before the null check; on null the method returns before any
        // services are created.
        this.mContext = context;
        if (mContext == null) {
            LogManager.getLogger().e(TAG, "context is null");
            return;
        } else {
            isInit = true;
            LogManager.getLogger().d(TAG, "init success");
        }
        // These restore what a previous activation saved under the same AUTH_KEY and
        // DEVICE_KEY entries that checkStatus and action write.
        accessKey = SPUtil.getString(mContext, SPType.AUTH_KEY);
        deviceData = mGson.fromJson(SPUtil.getString(mContext, SPType.DEVICE_KEY), ActivateDeviceResponse.class);

        // The two services come from separate Retrofit holders: activation calls go through
        // ActivateRetrofit, login and unbind through RequestRetrofit.
        mActivateService = ActivateRetrofit.getInstance().getActivateRetrofit().create(ApiActivateService.class);
        mLoginUnbindService = RequestRetrofit.getInstance().getRetrofit().create(ApiLoginUnbindService.class);
    }

    /**
     * 设置回调（在init之外的操作之后回调）
     */
    public void setActivationListener(ActivationListener activationListener) {
        this.mActivationListener = activationListener;
        // Clearing the listener (its screen is left) stops the scan poll; activate() starts it again.
        if (activationListener == null) {
            scanQr = null;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 设备激活
     */
    public void activate() {
        // 未执行初始化
        if (!isInit()) {
            return;
        }

        // 判断设备秘钥
        if (!TextUtils.isEmpty(secretKey)) {

            // 如果已经存在accessKey 跳过对设备的激活
            if (!TextUtils.isEmpty(accessKey)) {
                // Reads the device data again from storage instead of trusting the in-memory copy,
                // then reports success without any network call.
                deviceData = mGson.fromJson(SPUtil.getString(mContext, SPType.DEVICE_KEY), ActivateDeviceResponse.class);
                LogManager.getLogger().d(TAG, deviceData.toString());

                if (mActivationListener != null) {
                    mActivationListener.onActivateSuccess();
                }

            } else {
                // No saved key: ask the server, which either returns existing activation data or
                // leads into the QR flow.
                checkStatus();
            }
        } else {
            // 没有秘钥
            if (mActivationListener != null) {
                mActivationListener.onHandlerMessage(HandlerMsgType.ACTION_FAILED, "无法获取设备秘钥");
            }
        }
    }

    /**
     * 检查设备是否激活了
     */
    private void checkStatus() {
        String localMac = null;

        try {
            // The Wi-Fi MAC is hashed with HMAC-SHA1 using itself as key; if this throws, localMac
            // stays null and the request is still sent.
            localMac = Sign.HmacSHA1Encrypt(DeviceUtil.getLocalMacAddressFromWifiInfo(), DeviceUtil.getLocalMacAddressFromWifiInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The hashed MAC, Build.SERIAL and regCoreType identify the device in both the status and
        // QR requests.
        GenQRPara genQRPara = new GenQRPara(localMac, Build.SERIAL, regCoreType);
        Call<BaseBean<ActivateDeviceResponse>> call = mActivateService.getActionStatus(genQRPara);
        RequestUtil.getInstance().doRequest(call, new RequestCallBack<ActivateDeviceResponse>() {
            @Override
            public void onSuccess(ActivateDeviceResponse data) {
                // 没有激活就获取二维码
                if (data == null) {
                    // Null data means the server holds no activation for this device, so the QR
                    // flow starts.
                    getQrcode();
                } else {
                    // 已经激活本地保存激活信息
                    deviceData = data;
                    accessKey = data.getAccessKeySecret();
                    // Both entries are written so that init and activate can restore the
                    // activation on a later start.
                    SPUtil.putString(mContext, SPType.DEVICE_KEY, mGson.toJson(data));
                    SPUtil.putString(mContext, SPType.AUTH_KEY, accessKey);

                    if (mActivationListener != null) {
                        mActivationListener.onActivateSuccess();
                    }
                }

            }

            @Override
            public void onFailure(String code, String msg) {
                if (mActivationListener != null) {
                    mActivationListener.onHandlerMessage(HandlerMsgType.ACTION_FAILED, msg);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport errors get a fixed message, while onFailure passes on the server's
                // text.
                if (mActivationListener != null) {
                    mActivationListener.onHandlerMessage(HandlerMsgType.ACTION_FAILED, "激活状态异常");
                }
            }
        });
    }

    /**
     * 获取二维码
     */
    private void getQrcode() {
        String localMac = null;
        try {
            localMac = DeviceUtil.getLocalMacAddressFromWifiInfo();
            // Same MAC derivation as checkStatus, done in two steps; a failure leaves localMac
            // null or unhashed.
            localMac = Sign.HmacSHA1Encrypt(localMac, localMac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GenQRPara genQRPara = new GenQRPara(localMac, Build.SERIAL, regCoreType);

        Call<BaseBean<GenQRResult>> call = mActivateService.genqr(genQRPara);
        RequestUtil.getInstance().doRequest(call, new RequestCallBack<GenQRResult>() {
            @Override
            public void onSuccess(GenQRResult data) {
                if (data != null) {
                    String qr = data.getQrCode();
                    // Set before scan starts so loopScan accepts this code; polls still running
                    // for an earlier code stop at their next loopScan check.
                    scanQr = qr;
                    // When isGenerate is false the listener gets no URL, but polling for the code
                    // still begins.
                    if (data.isGenerate()) {
                        if (mActivationListener != null) {
                            mActivationListener.onQrCallBack(data.getUrl());
                        }
                    }
                    // 扫一扫
                    scan(qr);
                } else {
                    // 返回结果为空 再次获取二维码
                    getQrcode();
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                // OVERTIME failures and thrown errors map to QR_ERROR; every other failure code
                // maps to QR_FAILED.
                if (HttpErrorType.OVERTIME.equals(code)) {
                    if (mActivationListener != null) {
                        mActivationListener.onHandlerMessage(HandlerMsgType.QR_ERROR, msg);
                    }
                } else {
                    if (mActivationListener != null) {
                        mActivationListener.onHandlerMessage(HandlerMsgType.QR_FAILED, msg);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                if (mActivationListener != null) {
                    mActivationListener.onHandlerMessage(HandlerMsgType.QR_ERROR, "获取二维码失败: \n" + t.toString());
                }
            }
        });

    }

    /**
     * 每隔1秒循环一次
     */
    private void loopScan(String qr) {
        // Polls once every 1000 ms until scan sees status 1 or 2, or qr is no longer the polled code.
        // Only one poll waits at a time, so a second activate() joins the running one.
        if (!TextUtils.equals(qr, scanQr)) {
            return;
        }
        // Clears any earlier pending post so only one delayed poll waits at a time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scan(qr);
            }
        }, 1000);
    }

    /**
     * 扫一扫 code = 1 去激活设备
     */
    private void scan(String qr) {
        // The first call comes straight from getQrcode; later calls come from the one-second loop.
        ScanPara scanPara = new ScanPara(qr);
        Call<BaseBean<ScanResult>> call = mActivateService.scan(scanPara);
        RequestUtil.getInstance().doRequest(call, new RequestCallBack<ScanResult>() {

            @Override
            public void onSuccess(ScanResult data) {
                if (data != null) {
                    int statusCode = data.getStatusCode();
                    // Trace: statuses 0, 0, 1 give two delayed polls, about two seconds in all,
                    // then action(qr), and polling ends; status 2 fetches a new QR instead.
                    if (statusCode == 1) {
                        // 激活设备
                        action(qr);
                    } else if (statusCode == 2) {
                        // 重新获取二维码
                        getQrcode();
                    } else {
                        // 循环检测
                        loopScan(qr);
                    }
                } else {
                    loopScan(qr);
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                // Failures and errors never end the poll; only status 1 or 2, or a change of
                // scanQr, do.
                loopScan(qr);
            }

            @Override
            public void onError(Throwable t) {
                loopScan(qr);
            }
        });
    }

    /**
     * 激活设备
     */
    public void action(String qr) {
        // Public and guarded by isInit, unlike the private steps that lead here.
        if (isInit()) {
            // The hardware serial is sent as cpuId, and version is always 0.
            ActionPara actionPara = new ActionPara(DeviceUtil.getHardwareSerial(),
                    equipmentType, DeviceUtil.getIpAddress(), qr, 0, regCoreType);
            Call<BaseBean<ActivateDeviceResponse>> call = mActivateService.action(actionPara);

            RequestUtil.getInstance().doRequest(call, new RequestCallBack<ActivateDeviceResponse>() {
                @Override
                public void onSuccess(ActivateDeviceResponse data) {
                    if (data != null) {
                        accessKey = data.getAccessKeySecret();
                        deviceData = data;
                        // 信息保存在本地
                        SPUtil.putString(mContext, SPType.DEVICE_KEY, mGson.toJson(deviceData));
                        SPUtil.putString(mContext, SPType.AUTH_KEY, accessKey);
                        if (mActivationListener != null) {
                            mActivationListener.onActivateSuccess();
                        }
                    } else {
                        // A null result repeats the request at once, with no delay or limit.
                        action(qr);
                    }
                }

                @Override
                public void onFailure(String code, String msg) {
                    // On OVERTIME or a thrown error the QR code, not an error text, is passed as
                    // the message; other failures pass the server message under ACTION_FAILED.
                    if (HttpErrorType.OVERTIME.equals(code)) {
                        if (mActivationListener != null) {
                            mActivationListener.onHandlerMessage(HandlerMsgType.ACTION_ERROR, qr);
                        }
                    } else {
                        if (mActivationListener != null) {
                            mActivationListener.onHandlerMessage(HandlerMsgType.ACTION_FAILED, msg);
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    if (mActivationListener != null) {
                        mActivationListener.onHandlerMessage(HandlerMsgType.ACTION_ERROR, qr);
                    }
                }
            });

        }

    }

    /**
     * 设备登录
     */
    public void loginDevice(RequestCallBack<DeviceLoginResponse> callBack) {
        // Returns without calling the callback when not initialised or not activated, so a caller
        // may never hear back.
        if (!isInit() || !isActivate()) {
            return;
        }
        Call<BaseBean<DeviceLoginResponse>> call = mLoginUnbindService.loginDevice();

        // The caller's callback is handed over directly; no local state changes on login.
        RequestUtil.getInstance().doRequest(call, callBack);
    }

    /**
     * 设备解绑定
     */
    public void unBindDevice(final RequestCallBack<UnBindResponse> callback) {
        // Same silent early return as loginDevice.
        if (!isInit() || !isActivate()) {
            return;
        }
        Call<BaseBean<UnBindResponse>> call = mLoginUnbindService.unbindDevice();

        RequestUtil.getInstance().doRequest(call, new RequestCallBack<UnBindResponse>() {
            @Override
            public void onSuccess(UnBindResponse data) {
                // 清空设备秘钥和激活信息
                accessKey = null;
                deviceData = null;
                SPUtil.clear(mContext);
                // 回调
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String code, String msg) {
                callback.onFailure(code, msg);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * 判断设备是否激活
     */
    public boolean isActivate() {
        // Only the access key is checked; deviceData may be null while this returns true.
        return !TextUtils.isEmpty(accessKey);
    }

}
