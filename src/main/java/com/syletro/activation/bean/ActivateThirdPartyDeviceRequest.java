/*
 * Lombok data holder with accessors, equals, hashCode and toString for every field; its Integer
 * fields stay null until set.
 */
package com.syletro.activation.bean;

import lombok.Data;

@Data
public class ActivateThirdPartyDeviceRequest {
    private String checkCode;
    private String deviceSn;
    private String thirdDeviceId;
    private String cpuId;
    private String ipAddress;
    private Integer version;
    private Integer equipmentType;
    private Integer retryTime;
    private String corpId;
}
