/*
 * Answer to a QR request; qrCode is the key that later scan and action requests send back.
 */
package com.syletro.activation.bean;

import lombok.Data;

/**
 * generate is true when the server made a new code; url is the address that the QR code shows.
 */
@Data
public class GenQRResult {

    private String qrCode;

    private String url;

    private boolean generate;

}
