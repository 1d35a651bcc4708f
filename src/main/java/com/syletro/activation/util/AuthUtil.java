/*
 * Produces the values for a request's auth headers: a random nonce and a sign. The receiving side
 * recomputes the sign from the same fields and compares, so the order of parts passed to sign is
 * the contract. The two getAuthSign overloads differ only in their parts: the 2.0 form adds
 * appType after appVersion and deviceType after deviceId.
 */
package com.syletro.activation.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.StringJoiner;

/**
 * Request signing: a sign is Sign.HmacSHA1Encrypt of all arguments but the last, in the order
 * passed and joined by "\n", keyed by the last argument.
 */
public class AuthUtil {

    /**
     * 62 characters; each nonce character is drawn uniformly from them.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int NONCE_LENGTH = 16;
    /**
     * One generator shared by all nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The auth-nonce of a request.
     */
    public static String getRandomString() {
        // 16 characters from a 62-letter alphabet give 62^16 possible nonces.
        StringBuilder nonce = new StringBuilder(NONCE_LENGTH);
        for (int i = 0; i < NONCE_LENGTH; i++) {
            nonce.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return nonce.toString();
    }

    /**
     * Sign of signVersion 1.0, keyed by the device's access key.
     */
    public static String getAuthSign(String method, String path, int appVersion, String deviceId, String nonce,
                                      String signVersion, long timestamp, String secretKey) {
        try {
            return sign(secretKey, method, path, appVersion, deviceId, nonce, signVersion, timestamp);
        } catch (Exception e) {
            // Any failure, such as a null key reaching getBytes in Sign, is rethrown unchecked.
            // The 2.0 overload instead declares Exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sign of signVersion 2.0, keyed by the device secret key.
     */
    public static String getAuthSign(String method, String path, int appVersion, int appType, String deviceId,
                                      int deviceType, String nonce, String signVersion, long timestamp,
                                      String secretKey) throws Exception {
        return sign(secretKey, method, path, appVersion, appType, deviceId, deviceType, nonce, signVersion, timestamp);
    }

    private static String sign(String key, Object... parts) throws Exception {
        StringJoiner text = new StringJoiner("\n");
        for (Object part : parts) {
            text.add(String.valueOf(part));
        }
        return Sign.HmacSHA1Encrypt(text.toString(), key);
    }

    /**
     * printStackTrace also writes the cause chain, so the string holds every nested trace.
     */
    public static String formatStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
