/*
 * Body of a scan poll: only the QR code whose status is asked.
 */
package com.syletro.activation.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ScanPara {

    private String qrCode;

}
