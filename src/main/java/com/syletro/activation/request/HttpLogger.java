/*
 * Forwards each line from OkHttp's HttpLoggingInterceptor to logcat at debug level under the tag
 * "HttpLogInfo".
 */
package com.syletro.activation.request;

import android.util.Log;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        Log.d("HttpLogInfo", message);
    }
}
