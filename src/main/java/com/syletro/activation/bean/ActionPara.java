/*
 * Request body for the activate call, built by Activation.action from the hardware serial, device
 * IP, scanned QR, version 0 and configured types; Lombok generates its accessors.
 */
package com.syletro.activation.bean;

import lombok.Data;

@Data
public class ActionPara {
    private String cpuId;

    private int equipmentType;

    private String ipAddress;

    private String qrCode;

    private int version;

    private int regCoreType;

    public ActionPara(String cpuId, int equipmentType, String ipAddress, String qrCode, int version, int regCoreType) {
        this.cpuId = cpuId;
        this.equipmentType = equipmentType;
        this.ipAddress = ipAddress;
        this.qrCode = qrCode;
        this.version = version;
        this.regCoreType = regCoreType;
    }

}
