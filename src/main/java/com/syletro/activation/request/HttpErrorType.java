/*
 * Server result code strings grouped by meaning: bad parameters, server timeout and contact codes.
 * Several codes share one meaning.
 */
package com.syletro.activation.request;

public interface HttpErrorType {

    String PARAMETER_1 = "XE01010140020";// 传递的数据有误。
    String PARAMETER_2 = "XE01020140081";// 传递的数据有误。
    String PARAMETER_3 = "XE01010140019";// 传递的数据有误。


    String OVERTIME = "XE00010140219";// 服务器超时

    String CONTACT_1 = "XE01010140021";
    String CONTACT_2 = "XE00020140063";
    String CONTACT_3 = "XE01130000000";


}
