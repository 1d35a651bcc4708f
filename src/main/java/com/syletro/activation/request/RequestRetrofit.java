/*
 * Builds the shared Retrofit instance used for the login and unbind style calls. Its interceptor
 * signs each request with sign version "1.0" and the access key from Activation. The signature
 * covers method, path, device serial, nonce and timestamp, but leaves out app type and equipment
 * type. The signed values go into auth-* headers, and the full response body is logged without
 * consuming it. The base host is read from Activation when the instance is first created through
 * getInstance.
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

public class RequestRetrofit {


    /**
     * Set once in the constructor, and every service created from it shares this client.
     */
    private Retrofit mRetrofit;

    public Retrofit getRetrofit() {
        return mRetrofit;
    }

    /**
     * getInstance is not synchronized, but the holder class still ensures one construction.
     */
    private static class RequestRetrofitHolder {
        private static RequestRetrofit instance = new RequestRetrofit();
    }

    public static RequestRetrofit getInstance() {
        return RequestRetrofitHolder.instance;
    }

    private RequestRetrofit() {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(ActivateConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(ActivateConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(ActivateConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)

                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request oldRequest = chain.request();


                        String deviceId = Build.SERIAL;
                        String nonce = AuthUtil.getRandomString();
                        long timestamp = System.currentTimeMillis()/1000;
                        String signVersion = "1.0";
                        // The access key, not the secret key used by ActivateRetrofit, signs these
                        // requests, and it is read fresh on every call.
                        String secretKey = Activation.getInstance().getAccessKey();
                        String path = oldRequest.url().uri().getPath();
                        // Unlike ActivateRetrofit, this call is not wrapped in try/catch, and no
                        // Content-Type header is added further down.
                        String sign = AuthUtil.getAuthSign(oldRequest.method(), path, 1, deviceId, nonce, signVersion, timestamp, secretKey);



                        // Header values must match the ones passed to getAuthSign above, or the
                        // server-side check would see different inputs.
                        Request request = oldRequest.newBuilder()
                                .addHeader("auth-appversion", "1")
                                .addHeader("auth-deviceId", deviceId)
                                .addHeader("auth-nonce", nonce)
                                .addHeader("auth-sign", sign)
                                .addHeader("auth-signVersion", signVersion)
                                .addHeader("auth-timestamp", "" + timestamp)
                                .method(oldRequest.method(), oldRequest.body())
                                .build();


                        // Sends the signed request, and the code after it only reads the response.
                        Response response = chain.proceed(request);
                        LogManager.getLogger().d("url: " + request.url().toString());



                        ResponseBody responseBody = response.body();
                        BufferedSource source = responseBody.source();
                        // Buffers the whole body so that a cloned buffer can be logged while the
                        // original stays readable for Gson.
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                        Buffer buffer = source.buffer();

                        Charset charset = ActivateConfig.UTF8;

                        MediaType contentType = responseBody.contentType();
                        if (contentType != null) {

                            try {
                                // Falls back to UTF-8 when Content-Type has no charset or the
                                // charset is unsupported.
                                charset = contentType.charset(ActivateConfig.UTF8);
                            } catch (UnsupportedCharsetException e) {
                                e.printStackTrace();
                            }

                        }

                        String rBody = buffer.clone().readString(charset);

                        LogManager.getLogger().d("response", response.code() + response.message() + response.request().url() + "\n" + rBody);

                        // The response is returned untouched with its body intact.
                        return response;
                    }
                })
                .build();


        // The base URL is fixed at construction.
        mRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(Activation.getInstance().getBaseHost())//设置网络请求的Url地址
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }
}
