/*
 * Checks that logging follows the open flag and that init with a null Context leaves the library
 * inert. With the log open, init, activate and loginDevice each write one line under the
 * 'activation' tag and call nothing back. After closeLog, activate writes nothing at all.
 */
package com.syletro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

/**
 * Runs in a JVM of its own, where init has never succeeded.
 */
@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    @Test
    public void openLogWritesAndInitWithoutContextLeavesEveryCallUnanswered() {
        Recorder<Object> recorder = new Recorder<>();
        Activation activation = Activation.getInstance().openLog().setSecretKey("secret");
        activation.setActivationListener(recorder);

        activation.init(null);
        activation.activate();
        activation.loginDevice(new Recorder<>());

        assertTrue(recorder.messages.isEmpty());
        assertEquals(0, recorder.successes.get());
        assertEquals("context is null\nactivation no init\nactivation no init",
                ShadowLog.getLogsForTag("activation").stream().map(log -> log.msg).collect(Collectors.joining("\n")));

        // Empties the captured log so the last check sees only what activate writes with the log
        // closed.
        ShadowLog.clear();
        activation.closeLog().activate();
        assertTrue(ShadowLog.getLogs().isEmpty());
    }
}
