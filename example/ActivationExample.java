/*
 * Drives one device through activation, MQ login and unbinding in a single test, with a phase for
 * each and a CountDownLatch for each phase. Activation must advance Robolectric's main looper to
 * let the scan poll run. Login and unbinding only block on their latches. The library and
 * ActivationServer get the same SECRET_KEY because the server recomputes every activation
 * request's sign with its own copy.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syletro.activation.Activation;
import com.syletro.activation.bean.DeviceLoginResponse;
import com.syletro.activation.bean.UnBindResponse;
import com.syletro.activation.request.RequestCallBack;
import com.syletro.activation.util.ActivateConfig;
import com.syletro.activation.util.EquipmentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import activationserver.ActivationServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A door controller's app, run under Robolectric against the stand-in activation server: it
 * activates through the QR code that the owner's phone scans, logs in for its MQ credentials and
 * unbinds. Run it with: mvn -B test -Dtest=ActivationExample
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationExample {

    /**
     * A different value on either side gets every activation request refused with a sign mismatch,
     * reported to the listener as 1002.
     */
    private static final String SECRET_KEY = "door-secret";

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, which includes the library's own lines
        // once openLog is set.
        ShadowLog.stream = System.out;
        // 60_000 is the QR lifetime in wall-clock milliseconds, checked with
        // System.currentTimeMillis. The looper seconds faked below therefore never age a code.
        ActivationServer server = new ActivationServer(SECRET_KEY, 60_000);
        Context context = RuntimeEnvironment.getApplication();
        Activation activation = Activation.getInstance()
                .setBaseHost(server.url())
                .setSecretKey(SECRET_KEY)
                .setEquipmentType(EquipmentType.DOOR)
                .setRegCoreType(ActivateConfig.REGCORETYPE_YUN)
                .setAppType(1)
                .openLog();
        // LogManagerTest shows that init with a null Context leaves later calls logging
        // 'activation no init' and answering nothing.
        activation.init(context);

        CountDownLatch activated = new CountDownLatch(1);
        activation.setActivationListener(new Activation.ActivationListener() {
            @Override
            public void onQrCallBack(String qrCode) {
                System.out.println("QR code to show: " + qrCode);
                // the owner's phone scans it
                try {
                    // Fetching the url is the scan: the server marks the code scanned on this GET,
                    // and the library's next poll then reads status 1.
                    new OkHttpClient().newCall(new Request.Builder().url(qrCode).build()).execute().close();
                } catch (Exception e) {
                    System.out.println("the phone could not open it: " + e);
                }
            }

            @Override
            public void onActivateSuccess() {
                System.out.println("activated");
                // Releases the wait loop below, which is checked once per round.
                activated.countDown();
            }

            @Override
            public void onHandlerMessage(int msgCode, String msg) {
                System.out.println("message " + msgCode + ": " + msg);
            }
        });
        activation.activate();
        // the library polls the scan on the main looper: move its clock on until the activation
        for (int i = 0; i < 200 && activated.getCount() > 0; i++) {
            // At most 200 rounds, each adding 1 s of looper time and 50 ms of real sleep. If
            // activation never comes, the loop simply ends and the example carries on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real sleep gives the HTTP calls on OkHttp's threads time to answer between
            // looper steps.
            Thread.sleep(50);
        }
        System.out.println("device data: " + activation.getDeviceData());

        CountDownLatch loggedIn = new CountDownLatch(1);
        // Printer counts the latch down on success, refusal or error, so the wait ends however the
        // request ends. This onSuccess prints first and then calls super for the count.
        activation.loginDevice(new Printer<DeviceLoginResponse>(loggedIn) {
            @Override
            public void onSuccess(DeviceLoginResponse data) {
                System.out.println("MQ user " + data.getMqUserName() + ", password " + data.getMqPassword()
                        + ", heartbeat every " + data.getHeartbeatInterval() + " s");
                super.onSuccess(data);
            }
        });
        // The boolean from await is not checked, so after ten seconds the example moves on to
        // unbinding whatever happened.
        loggedIn.await(10, TimeUnit.SECONDS);

        CountDownLatch unbound = new CountDownLatch(1);
        activation.unBindDevice(new Printer<UnBindResponse>(unbound) {
            @Override
            public void onSuccess(UnBindResponse data) {
                System.out.println("unbound");
                super.onSuccess(data);
            }
        });
        unbound.await(10, TimeUnit.SECONDS);
        // ActivationTest asserts that unbinding clears the activation, so this prints false.
        System.out.println("activated after unbinding: " + activation.isActivate());
    }

    /** Prints a failure, and counts down once the request has ended either way. */
    private static class Printer<T> implements RequestCallBack<T> {
        /**
         * Counted down exactly once per request, by whichever of the three callbacks ends it.
         */
        private final CountDownLatch done;

        Printer(CountDownLatch done) {
            this.done = done;
        }

        @Override
        public void onSuccess(T data) {
            done.countDown();
        }

        @Override
        public void onFailure(String result, String message) {
            System.out.println("refused " + result + ": " + message);
            done.countDown();
        }

        @Override
        public void onError(Throwable t) {
            System.out.println("request failed: " + t);
            done.countDown();
        }
    }
}
