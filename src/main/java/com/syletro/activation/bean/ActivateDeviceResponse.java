/*
 * The device's access key, returned on activation and keying its version-1.0 request signs.
 */
package com.syletro.activation.bean;

import lombok.Data;

@Data
public class ActivateDeviceResponse {

    private String accessKeySecret;

}
