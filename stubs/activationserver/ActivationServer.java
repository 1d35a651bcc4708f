/*
 * A plain stand-in for the device-activation platform server, which can't be had here. It serves
 * the library's requests over HTTP on this machine's loopback, keeps its state in memory and
 * computes every answer from what it receives: it checks each request's auth-sign, hands out QR
 * codes, takes the owner's phone's scan as a GET of the code's url, activates scanned codes with
 * a new access key, logs activated devices in with MQ credentials and unbinds them.
 */
package activationserver;

import com.google.gson.Gson;
import com.syletro.activation.bean.ActionPara;
import com.syletro.activation.bean.ActivateDeviceResponse;
import com.syletro.activation.bean.BaseBean;
import com.syletro.activation.bean.DeviceLoginResponse;
import com.syletro.activation.bean.GenQRPara;
import com.syletro.activation.bean.GenQRResult;
import com.syletro.activation.bean.ScanPara;
import com.syletro.activation.bean.ScanResult;
import com.syletro.activation.bean.UnBindResponse;
import com.syletro.activation.request.HttpErrorType;
import com.syletro.activation.util.AuthUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ActivationServer extends Dispatcher {

    private static final String SCAN_PAGE = "/qrcode/";

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final String secretKey;
    private final long qrLifetimeMillis;
    /** The accessKeySecret of each activated device, by its sn. */
    private final Map<String, String> accessKeys = new ConcurrentHashMap<>();
    private final Map<String, QrCode> qrCodes = new ConcurrentHashMap<>();

    private static class QrCode {
        final String sn;
        final long created = System.currentTimeMillis();
        volatile boolean scanned;

        QrCode(String sn) {
            this.sn = sn;
        }
    }

    /**
     * Serves on 127.0.0.1 at a free port, for devices that sign with secretKey.
     */
    public ActivationServer(String secretKey, long qrLifetimeMillis) throws IOException {
        this.secretKey = secretKey;
        this.qrLifetimeMillis = qrLifetimeMillis;
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The base host to give the library, with its trailing slash. */
    public String url() {
        return server.url("/").toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String body = request.getBody().readUtf8();
        if ("GET".equals(request.getMethod()) && path.startsWith(SCAN_PAGE)) {
            QrCode code = qrCodes.get(path.substring(SCAN_PAGE.length()));
            if (code == null) {
                return refuse(HttpErrorType.PARAMETER_1, "unknown qr code");
            }
            code.scanned = true;
            return answer(null);
        }
        if (path.startsWith("/device/activate/")) {
            if (!signed(request, path, secretKey, "2.0")) {
                return refuse(HttpErrorType.PARAMETER_3, "sign mismatch");
            }
            switch (path) {
                case "/device/activate/info":
                    return answer(activation(gson.fromJson(body, GenQRPara.class).getSn()));
                case "/device/activate/qrcode/generate":
                    return generate(gson.fromJson(body, GenQRPara.class).getSn());
                case "/device/activate/qrcode/scan":
                    return scan(gson.fromJson(body, ScanPara.class).getQrCode());
                case "/device/activate/common":
                    return action(gson.fromJson(body, ActionPara.class).getQrCode());
                default:
                    return refuse(HttpErrorType.PARAMETER_2, "unknown path " + path);
            }
        }
        String sn = request.getHeader("auth-deviceId");
        ActivateDeviceResponse activation = activation(sn);
        if (activation == null) {
            return refuse(HttpErrorType.CONTACT_1, "device not activated");
        }
        if (!signed(request, path, activation.getAccessKeySecret(), "1.0")) {
            return refuse(HttpErrorType.PARAMETER_3, "sign mismatch");
        }
        switch (path) {
            case "/device/login":
                DeviceLoginResponse login = new DeviceLoginResponse();
                login.setMqUserName("device-" + sn);
                login.setMqPassword(AuthUtil.getRandomString());
                login.setHeartbeatFlag(true);
                login.setHeartbeatInterval(30);
                return answer(login);
            case "/device/unbind":
                accessKeys.remove(sn);
                return answer(new UnBindResponse());
            default:
                return refuse(HttpErrorType.PARAMETER_2, "unknown path " + path);
        }
    }

    private ActivateDeviceResponse activation(String sn) {
        String accessKey = sn == null ? null : accessKeys.get(sn);
        if (accessKey == null) {
            return null;
        }
        ActivateDeviceResponse activation = new ActivateDeviceResponse();
        activation.setAccessKeySecret(accessKey);
        return activation;
    }

    private MockResponse generate(String sn) {
        String qr = UUID.randomUUID().toString();
        qrCodes.put(qr, new QrCode(sn));
        GenQRResult result = new GenQRResult();
        result.setQrCode(qr);
        result.setUrl(server.url(SCAN_PAGE + qr).toString());
        result.setGenerate(true);
        return answer(result);
    }

    private MockResponse scan(String qr) {
        QrCode code = qr == null ? null : qrCodes.get(qr);
        ScanResult result = new ScanResult();
        if (code == null || System.currentTimeMillis() - code.created > qrLifetimeMillis) {
            result.setStatusCode(2);
        } else {
            result.setStatusCode(code.scanned ? 1 : 0);
        }
        return answer(result);
    }

    private MockResponse action(String qr) {
        QrCode code = qr == null ? null : qrCodes.get(qr);
        if (code == null || !code.scanned) {
            return refuse(HttpErrorType.PARAMETER_1, "qr code not scanned");
        }
        qrCodes.remove(qr);
        accessKeys.put(code.sn, UUID.randomUUID().toString());
        return answer(activation(code.sn));
    }

    /** Recomputes the request's auth-sign of that signVersion from its method, path and auth-* headers. */
    private boolean signed(RecordedRequest request, String path, String key, String version) {
        if (!version.equals(request.getHeader("auth-signVersion"))) {
            return false;
        }
        try {
            int appVersion = Integer.parseInt(request.getHeader("auth-appversion"));
            String deviceId = request.getHeader("auth-deviceId");
            String nonce = request.getHeader("auth-nonce");
            long timestamp = Long.parseLong(request.getHeader("auth-timestamp"));
            String sign = "2.0".equals(version)
                    ? AuthUtil.getAuthSign(request.getMethod(), path, appVersion,
                    Integer.parseInt(request.getHeader("auth-appType")), deviceId,
                    Integer.parseInt(request.getHeader("auth-deviceType")), nonce, version, timestamp, key)
                    : AuthUtil.getAuthSign(request.getMethod(), path, appVersion, deviceId, nonce, version,
                    timestamp, key);
            return sign.equals(request.getHeader("auth-sign"));
        } catch (Exception e) {
            return false;
        }
    }

    private MockResponse answer(Object data) {
        BaseBean<Object> bean = new BaseBean<>();
        bean.setSuccess(true);
        bean.setData(data);
        return new MockResponse().setBody(gson.toJson(bean));
    }

    private MockResponse refuse(String code, String message) {
        BaseBean<Object> bean = new BaseBean<>();
        bean.setResult(code);
        bean.setMessage(message);
        return new MockResponse().setBody(gson.toJson(bean));
    }
}
