/*
 * Runs a Retrofit call that returns a BaseBean envelope and routes the outcome to a
 * RequestCallBack. The body's isSuccess flag chooses between onSuccess with the unwrapped data and
 * onFailure with the server's result code and message. Transport failures go to onError after the
 * stack trace is logged.
 */
package com.syletro.activation.request;

import com.syletro.activation.bean.BaseBean;
import com.syletro.activation.log.LogManager;
import com.syletro.activation.util.AuthUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestUtil {

    private static class RequestUtilHolder {
        private static RequestUtil instance = new RequestUtil();
    }

    public static RequestUtil getInstance() {
        return RequestUtilHolder.instance;
    }

    private RequestUtil() {
    }

    /**
     * enqueue runs the call asynchronously, and callBack may be null, in which case the outcome is
     * only logged.
     */
    public <T> void doRequest(Call<BaseBean<T>> call, final RequestCallBack<T> callBack) {
        call.enqueue(new Callback<BaseBean<T>>() {
            @Override
            public void onResponse(Call<BaseBean<T>> call, Response<BaseBean<T>> response) {
                BaseBean<T> baseBean = response.body();
                LogManager.getLogger().e(baseBean.toString());
                // Success is decided by the body's own flag, not by the HTTP status.
                if (baseBean.isSuccess()) {
                    T data = baseBean.getData();
                    if (callBack != null) {
                        // onSuccess can receive null data, and only non-null data is logged.
                        callBack.onSuccess(data);
                        if (data != null) {
                            LogManager.getLogger().e(data.toString());
                        }
                    }
                } else {
                    String result = baseBean.getResult();
                    if (callBack != null) {
                        callBack.onFailure(result, baseBean.getMessage());
                    }
                }

            }

            @Override
            public void onFailure(Call<BaseBean<T>> call, Throwable t) {
                // Reached for network errors or failures to convert the body, never for a
                // server-reported failure.
                String trace = AuthUtil.formatStackTrace(t);
                LogManager.getLogger().e(trace);
                if (callBack != null) {
                    callBack.onError(t);
                }
            }
        });
    }
}
