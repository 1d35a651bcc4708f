/*
 * Lombok data holder; unset boolean and int fields read as false and 0, never null.
 */
package com.syletro.activation.bean;

import lombok.Data;

@Data
public class DeviceLoginResponse {

    private String mqUserName;

    private String mqPassword;

    private boolean sslFlag;

    private String sslCert;

    private boolean heartbeatFlag;

    private int heartbeatInterval;

}
