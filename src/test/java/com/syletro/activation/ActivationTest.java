/*
 * Runs the Activation singleton end to end over real HTTP against ActivationServer. It covers QR
 * activation, re-activation from the server or from storage, QR expiry, the app acting on a scan,
 * stopping the poll, key errors, restoring at init, and login with unbinding. The server is made
 * once for the class and remembers every device it activated, so each test needs a serial no other
 * test uses. Waits go through Recorder.await: a POLL step lets the library's main-looper scan poll
 * run, while a zero step freezes it.
 */
package com.syletro.activation;

import static com.syletro.activation.Recorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.syletro.activation.bean.DeviceLoginResponse;
import com.syletro.activation.bean.UnBindResponse;
import com.syletro.activation.request.ActivateRetrofit;
import com.syletro.activation.util.ActivateConfig;
import com.syletro.activation.util.EquipmentType;
import com.syletro.activation.util.SPType;
import com.syletro.activation.util.SPUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import activationserver.ActivationServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Each job of Activation as an app calls it, against the stand-in activation server. Each test is
 * a device of its own (Build.SERIAL); the stand-in keeps its QR codes for three seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private static final String SECRET_KEY = "door-secret";
    /**
     * One second of looper time per await round, enough for each scheduled scan poll to come due.
     */
    private static final Duration POLL = Duration.ofSeconds(1);
    private static ActivationServer server;

    private final Activation activation = Activation.getInstance();
    private final Recorder<Object> listener = new Recorder<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        // Expiry is measured in real time by the server. Recorder.await allows about 10 s of real
        // time, so the 3 s lifetime can pass within one wait.
        server = new ActivationServer(SECRET_KEY, 3000);
    }

    @Before
    public void initDevice() {
        // Re-applied before every test, so a test that changes the singleton, such as
        // setSecretKey(null) below, can't carry that into the next.
        activation.setBaseHost(server.url()).setSecretKey(SECRET_KEY).setEquipmentType(EquipmentType.DOOR)
                .setRegCoreType(ActivateConfig.REGCORETYPE_YUN).setAppType(1).init(context);
        activation.setActivationListener(listener);
    }

    /** The owner's phone scans the QR code: it opens its url. */
    private static void phoneScans(String url) throws IOException {
        // Only the GET matters; closing the response releases the connection without reading the
        // body.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().close();
    }

    private void activateNewDevice(String serial) throws Exception {
        // Build.SERIAL is a static final field, so it is written by reflection; the serial is the
        // sn the server keys its devices by.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        activation.activate();
        // Exactly one QR url before the scan; the polls, one per looper second, then pick up the
        // scan.
        await(POLL, () -> listener.qrUrls.size() == 1);
        phoneScans(listener.qrUrls.get(0));
        await(POLL, () -> listener.successes.get() == 1);
    }

    @Test
    public void activatesThroughTheQrCodeThenTheServerOrTheStoredKey() throws Exception {
        activateNewDevice("door-new");
        String accessKey = activation.getAccessKey();
        assertNotNull(accessKey);
        assertEquals(accessKey, SPUtil.getString(context, SPType.AUTH_KEY));
        // The same key is held in memory, in preferences and in the device data.
        assertEquals(accessKey, activation.getDeviceData().getAccessKeySecret());

        // storage wiped: the server still knows the device and answers its key with no QR code
        SPUtil.clear(context);
        // Re-init reads the emptied preferences, so the library now counts as not activated.
        activation.init(context);
        assertFalse(activation.isActivate());
        activation.activate();
        // Success number 2 comes from the info answer alone; the asserts below show that no QR url
        // was added and that the first key was stored again.
        await(POLL, () -> listener.successes.get() == 2);
        assertEquals(1, listener.qrUrls.size());
        assertEquals(accessKey, SPUtil.getString(context, SPType.AUTH_KEY));

        // the key is stored: success at once, with no request
        activation.activate();
        // Checked without waiting, because with a stored key onActivateSuccess is called before
        // activate returns.
        assertEquals(3, listener.successes.get());
        assertTrue(listener.messages.isEmpty());
    }

    @Test
    public void anExpiredQrCodeIsReplacedByANewOne() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "door-slow");
        activation.activate();
        // The first code, never scanned, outlives 3000 ms, the poll reads status 2, and the
        // library fetches a second code, which is the one scanned.
        await(POLL, () -> listener.qrUrls.size() == 2);
        phoneScans(listener.qrUrls.get(1));
        await(POLL, () -> listener.successes.get() == 1);
        assertTrue(activation.isActivate());
    }

    @Test
    public void theAppActivatesAScannedCodeWithAction() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "door-app");
        activation.activate();
        // the library polls the scan on the main looper; its clock stays put here, so only the app acts
        await(Duration.ZERO, () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime() != Duration.ZERO);
        // By now the poll is scheduled but, with the clock frozen, has not run, so the success
        // awaited below can only come from action.
        String url = listener.qrUrls.get(0);
        phoneScans(url);
        // The code is the url's last path segment, since the server builds the url as SCAN_PAGE
        // plus the code.
        activation.action(url.substring(url.lastIndexOf('/') + 1));
        await(Duration.ZERO, () -> listener.successes.get() == 1);
        assertTrue(activation.isActivate());
    }

    @Test
    public void clearingTheListenerStopsTheScanPollAndActivateStartsItAgain() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "door-left");
        activation.activate();
        await(POLL, () -> listener.qrUrls.size() == 1);
        // the screen is left: no scan is sent or waits any more
        activation.setActivationListener(null);
        // Reaches into the library's Retrofit client for OkHttp's dispatcher; the wait needs no
        // running call and no pending main-looper task.
        okhttp3.Dispatcher calls = ((OkHttpClient) ActivateRetrofit.getInstance().getActivateRetrofit()
                .callFactory()).dispatcher();
        await(POLL, () -> calls.runningCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime() == Duration.ZERO);

        activation.setActivationListener(listener);
        // After the listener is restored, activate starts over with a new QR code, so qrUrls
        // reaches 2.
        activation.activate();
        await(POLL, () -> listener.qrUrls.size() == 2);
        phoneScans(listener.qrUrls.get(1));
        await(POLL, () -> listener.successes.get() == 1);
    }

    @Test
    public void aMissingOrWrongSecretKeyFailsWith1002() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "door-keyless");
        // Reported before any request: the assert runs without waiting.
        activation.setSecretKey(null).activate();
        assertEquals("1002 无法获取设备秘钥", listener.messages.get(0));

        // A wrong key is sent, and the server's sign check refuses it; its message comes through
        // with code 1002.
        activation.setSecretKey("not-" + SECRET_KEY).activate();
        await(POLL, () -> listener.messages.size() == 2);
        assertEquals("1002 sign mismatch", listener.messages.get(1));
        assertTrue(listener.qrUrls.isEmpty());
        assertFalse(activation.isActivate());
    }

    @Test
    public void initRestoresAnEarlierActivation() {
        // Seeds preferences directly: AUTH_KEY holds the key and DEVICE_KEY the device data as
        // JSON, which init reads back.
        SPUtil.putString(context, SPType.AUTH_KEY, "kept-key");
        SPUtil.putString(context, SPType.DEVICE_KEY, "{\"accessKeySecret\":\"kept-key\"}");
        activation.init(context);
        assertTrue(activation.isActivate());
        assertEquals("kept-key", activation.getDeviceData().getAccessKeySecret());
    }

    @Test
    public void logsInThenUnbinds() throws Exception {
        activateNewDevice("door-mq");
        Recorder<DeviceLoginResponse> login = new Recorder<>();
        activation.loginDevice(login);
        await(POLL, () -> login.data != null);
        // The server names the MQ user device-<sn> and gives a random 16-character password.
        assertEquals("device-door-mq", login.data.getMqUserName());
        assertFalse(login.data.getMqPassword().isEmpty());
        assertTrue(login.data.isHeartbeatFlag());

        Recorder<UnBindResponse> unbind = new Recorder<>();
        activation.unBindDevice(unbind);
        // Unbinding clears memory and preferences too: not activated, no device data, no stored
        // key.
        await(POLL, () -> unbind.successes.get() == 1);
        assertFalse(activation.isActivate());
        assertNull(activation.getDeviceData());
        assertNull(SPUtil.getString(context, SPType.AUTH_KEY));

        // the server forgot the device: activating again shows a QR code
        activation.activate();
        // 2 because qrUrls still holds the url from activateNewDevice.
        await(POLL, () -> listener.qrUrls.size() == 2);
    }
}
