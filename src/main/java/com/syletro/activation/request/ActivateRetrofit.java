/*
 * Builds one shared Retrofit instance for the activation endpoints, backed by an OkHttp client
 * whose interceptor signs every outgoing request and logs every response. For each call the
 * interceptor creates a nonce and a timestamp in seconds, and takes the device serial plus the app
 * type, equipment type and secret key from Activation. It feeds these into AuthUtil.getAuthSign
 * with sign version "2.0" and attaches the inputs and the result as auth-* headers. The instance
 * is built on the first getInstance call, so Activation must already hold its base host by then.
 */
package com.syletro.activation.request;

import android.os.Build;

import com.syletro.activation.Activation;
import com.syletro.activation.log.LogManager;
import com.syletro.activation.util.ActivateConfig;
import com.syletro.activation.util.AuthUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ActivateRetrofit {

    /**
     * Assigned once in the constructor and never replaced, so every service created from it shares
     * the same client and base URL.
     */
    private Retrofit mActivateRetrofit;

    public Retrofit getActivateRetrofit() {
        return mActivateRetrofit;
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialisation runs only once.
     */
    private static class ActivateRetrofitHolder {
        private static final ActivateRetrofit instance = new ActivateRetrofit();
    }

    public static synchronized ActivateRetrofit getInstance() {
        return ActivateRetrofitHolder.instance;
    }

    private ActivateRetrofit() {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(ActivateConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(ActivateConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(ActivateConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)

                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request oldRequest = chain.request();


                        // The serial goes both into the signature and into auth-deviceId, so the
                        // two must come from the same variable.
                        String deviceId = Build.SERIAL;
                        String nonce = AuthUtil.getRandomString();
                        // Milliseconds are divided down to whole seconds, so 12,345 ms becomes 12;
                        // the header carries this same number so the server can recompute the
                        // signature.
                        long timestamp = System.currentTimeMillis() / 1000;
                        String signVersion = "2.0";
                        // Only the URL path is signed, not the host or the query string.
                        String path = oldRequest.url().uri().getPath();
                        String sign = null;
                        // If signing throws, the stack trace is printed, sign stays null and
                        // building the request continues.
                        try {
                            sign = AuthUtil.getAuthSign(oldRequest.method(), path, 1, Activation.getInstance().getAppType(), deviceId, Activation.getInstance().getEquipmentType(), nonce, signVersion, timestamp, Activation.getInstance().getSecretKey());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // addHeader appends rather than replaces, so headers already on the call
                        // are kept. Re-applying the original method and body passes the payload
                        // through unchanged.
                        Request request = oldRequest.newBuilder()
                                .addHeader("Content-Type", "application/json; charset=UTF-8")
                                .addHeader("auth-appversion", "1")
                                .addHeader("auth-appType", "" + Activation.getInstance().getAppType())
                                .addHeader("auth-deviceId", deviceId)
                                .addHeader("auth-deviceType", "" + Activation.getInstance().getEquipmentType())
                                .addHeader("auth-nonce", nonce)
                                .addHeader("auth-sign", sign)
                                .addHeader("auth-signVersion", signVersion)
                                .addHeader("auth-timestamp", "" + timestamp)
                                .method(oldRequest.method(), oldRequest.body())
                                .build();


                        //header,拦截器header日志,验签问题定位检验参数
                        String deviceType = request.header("auth-deviceType");
                        // Both values are read back from the built request, so the log shows
                        // exactly what was sent.
                        String appType = request.header("auth-appType");
                        LogManager.getLogger().d("header" + ": deviceType: " + deviceType + "\n" + "appType: " + appType);

                        // Everything below runs after the server has answered and only inspects
                        // the response.
                        Response response = chain.proceed(request);
                        LogManager.getLogger().d("url: " + request.url().toString());

                        ResponseBody responseBody = response.body();
                        BufferedSource source = responseBody.source();
                        // Pulls the whole body into the source's buffer. At the read below,
                        // clone() reads a copy, so the body stays unread for Retrofit's Gson
                        // converter.
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                        Buffer buffer = source.buffer();

                        Charset charset = ActivateConfig.UTF8;

                        MediaType contentType = responseBody.contentType();
                        if (contentType != null) {

                            try {
                                // Uses the charset declared in Content-Type, or UTF-8 when none is
                                // declared. An unsupported charset leaves UTF-8 in place.
                                charset = contentType.charset(ActivateConfig.UTF8);
                            } catch (UnsupportedCharsetException e) {
                                e.printStackTrace();
                            }

                        }

                        String rBody = buffer.clone().readString(charset);

                        LogManager.getLogger().d("response: ", response.code() + response.message() + response.request().url() + "\n" + rBody);

                        // The original response is returned, and its body is still fully readable.
                        return response;
                    }
                })

                .build();


        // The base host is read only once, so later changes in Activation do not reach this
        // instance.
        mActivateRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(Activation.getInstance().getBaseHost())//设置网络请求的Url地址
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }
}
