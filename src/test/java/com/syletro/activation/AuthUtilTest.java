/*
 * Pins the signing format in plain JUnit without Robolectric. It checks Sign against a fixed
 * digest and each getAuthSign overload against Sign applied to the hand-joined text.
 */
package com.syletro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syletro.activation.util.AuthUtil;
import com.syletro.activation.util.Sign;

import org.junit.Test;

public class AuthUtilTest {

    @Test
    public void hmacSha1IsLowercaseHex() throws Exception {
        // A fixed key and text with a known digest; uppercase or differently ordered hex would not
        // match.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                Sign.HmacSHA1Encrypt("The quick brown fox jumps over the lazy dog", "key"));
    }

    @Test
    public void eachSignIsTheHmacOfItsJoinedArgumentsKeyedByTheLast() throws Exception {
        String login = AuthUtil.getAuthSign("POST", "/device/login", 1, "sn-1", "nonce", "1.0", 1700000000L, "access");
        // The 1.0 layout is method, path, appVersion, deviceId, nonce, signVersion and timestamp.
        // Changing only the key or only the path must change the sign.
        assertEquals(Sign.HmacSHA1Encrypt("POST\n/device/login\n1\nsn-1\nnonce\n1.0\n1700000000", "access"), login);
        assertNotEquals(login, AuthUtil.getAuthSign("POST", "/device/login", 1, "sn-1", "nonce", "1.0", 1700000000L, "other"));
        assertNotEquals(login, AuthUtil.getAuthSign("POST", "/device/unbind", 1, "sn-1", "nonce", "1.0", 1700000000L, "access"));

        String info = AuthUtil.getAuthSign("POST", "/device/activate/info", 1, 2, "sn-1", 40, "nonce", "2.0", 1700000000L, "secret");
        // The 2.0 layout inserts appType and deviceType; deviceType 40 against 41 must give a
        // different sign.
        assertEquals(Sign.HmacSHA1Encrypt("POST\n/device/activate/info\n1\n2\nsn-1\n40\nnonce\n2.0\n1700000000", "secret"), info);
        assertNotEquals(info, AuthUtil.getAuthSign("POST", "/device/activate/info", 1, 2, "sn-1", 41, "nonce", "2.0", 1700000000L, "secret"));
    }
}
