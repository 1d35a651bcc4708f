/*
 * Checks how Activation passes server refusals and dropped connections to its listener. A
 * MockWebServer stands behind it whose dispatcher maps each request path to a fixed response. The
 * server is static and started once, while each test re-points the singleton at it, re-inits it
 * and attaches a new Recorder. Messages arrive as 'code message', so each assertion pins both the
 * numeric code the library picked and the text it passed on.
 */
package com.syletro.activation;

import static com.syletro.activation.Recorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syletro.activation.request.HttpErrorType;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The failures that the stand-in server has no reason to give, answered by a script.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationErrorTest {

    private static final MockWebServer server = new MockWebServer();
    /**
     * Success with no data: given for /device/activate/info, it leads activate on to request a QR
     * code.
     */
    private static final MockResponse NOT_ACTIVATED = new MockResponse().setBody("{\"success\":true}");

    private final Activation activation = Activation.getInstance();
    private final Recorder<Object> listener = new Recorder<>();

    @BeforeClass
    public static void startServer() throws IOException {
        server.start();
    }

    @Before
    public void initDevice() {
        activation.setBaseHost(server.url("/").toString()).setSecretKey("secret").init(RuntimeEnvironment.getApplication());
        activation.setActivationListener(listener);
    }

    /** Answers each path with its response, as often as it is asked. */
    private static void script(Map<String, MockResponse> answers) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath includes any query string, so map keys must match the path exactly as
                // sent.
                return answers.get(request.getPath());
            }
        });
    }

    private static MockResponse refusal(String code) {
        // code goes into the JSON unescaped, so it must be plain text such as an HttpErrorType
        // constant.
        return new MockResponse().setBody("{\"success\":false,\"result\":\"" + code + "\",\"message\":\"refused\"}");
    }

    private String nextMessage() throws InterruptedException {
        // seen is the count at entry, so the result is the first message stored after that point.
        int seen = listener.messages.size();
        // A zero step runs due main-looper tasks without moving its clock, so a scan poll
        // scheduled for later never fires.
        await(Duration.ZERO, () -> listener.messages.size() > seen);
        return listener.messages.get(seen);
    }

    @Test
    public void qrCodeFailuresReachTheListener() throws Exception {
        script(Map.of("/device/activate/info", NOT_ACTIVATED,
                "/device/activate/qrcode/generate", refusal(HttpErrorType.OVERTIME)));
        activation.activate();
        // A QR refusal with OVERTIME is expected as code 2001, and one with PARAMETER_1 below as
        // 2002; both carry the server's message.
        assertEquals("2001 refused", nextMessage());

        script(Map.of("/device/activate/info", NOT_ACTIVATED,
                "/device/activate/qrcode/generate", refusal(HttpErrorType.PARAMETER_1)));
        activation.activate();
        assertEquals("2002 refused", nextMessage());

        script(Map.of("/device/activate/info", NOT_ACTIVATED,
                "/device/activate/qrcode/generate", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)));
        activation.activate();
        // A dropped connection has no server message, so code 2001 comes with the library's own
        // text, and no QR url reaches the listener.
        assertTrue(nextMessage().startsWith("2001 获取二维码失败"));
        assertTrue(listener.qrUrls.isEmpty());
    }

    @Test
    public void anActionTimeoutHandsTheQrCodeBack() throws Exception {
        script(Map.of("/device/activate/common", refusal(HttpErrorType.OVERTIME)));
        activation.action("qr-7");
        // An action refused with OVERTIME gives 1001 with the QR code that was passed in, not the
        // server's text. PARAMETER_1 below gives 1002 with the server's message.
        assertEquals("1001 qr-7", nextMessage());

        script(Map.of("/device/activate/common", refusal(HttpErrorType.PARAMETER_1)));
        activation.action("qr-7");
        assertEquals("1002 refused", nextMessage());
    }
}
