/*
 * Outcome callback for RequestUtil.doRequest: success data, server result code with message, or a
 * transport error.
 */
package com.syletro.activation.request;

public interface RequestCallBack<T> {

    void onSuccess(T data);

    void onFailure(String result, String message);


    void onError(Throwable t);

}
