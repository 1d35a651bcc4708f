/*
 * Message codes where the 1000s cover activation and the 2000s cover QR requests, each split into
 * error and failure.
 */
package com.syletro.activation.request;

public interface HandlerMsgType {

    int ACTION_ERROR = 1001;// 激活出错
    int ACTION_FAILED = 1002;// 激活失败

    int QR_ERROR = 2001;// 请求二维码出错
    int QR_FAILED = 2002;// 请求二维码失败



}
