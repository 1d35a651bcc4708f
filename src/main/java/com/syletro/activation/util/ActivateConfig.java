/*
 * Shared constants: the UTF-8 charset, the request timeout and two numeric type codes.
 */
package com.syletro.activation.util;

import java.nio.charset.Charset;

public class ActivateConfig {

    public static final Charset UTF8 = Charset.forName("UTF-8");


    /**
     * Value in seconds, applied to connect, write and read in both Retrofit clients.
     */
    public static final int DEFAULT_TIMEOUT = 10;

    public static final int REGCORETYPE_YUN = 0;
    public static final int REGCORETYPE_HUN = 1;


}
