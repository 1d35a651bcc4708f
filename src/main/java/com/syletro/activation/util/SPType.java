/*
 * Key names for stored values. AUTH_KEY maps to the string "accessKey".
 */
package com.syletro.activation.util;

public interface SPType {

    String DEVICE_KEY = "deviceKey";
    String AUTH_KEY = "accessKey";
    String OFFLINE_KEY = "offlineKey";
    String SECRET_KEY = "secretKey";
}
