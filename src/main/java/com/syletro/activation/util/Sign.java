/*
 * Computes HMAC-SHA1 with javax.crypto, encoding both key and text as ActivateConfig.UTF8, and
 * prints the 20-byte digest as 40 hex digits.
 */
package com.syletro.activation.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sign {

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * HMAC-SHA1 of text keyed by key, as lowercase hex.
     */
    public static String HmacSHA1Encrypt(String text, String key) throws Exception {
        // A new Mac on every call, so no Mac state is shared between calls.
        Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(new SecretKeySpec(key.getBytes(ActivateConfig.UTF8), HMAC_SHA1));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(ActivateConfig.UTF8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
