/*
 * One test double serves as the activation listener and as any request callback, turning each call
 * into list entries and counters that tests poll. CopyOnWriteArrayList and AtomicInteger let the
 * test thread read while callbacks write from other threads. await is the shared wait loop, and it
 * also drives Robolectric's main looper.
 */
package com.syletro.activation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syletro.activation.request.RequestCallBack;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Records what the library calls back, from whichever thread it calls.
 */
class Recorder<T> implements Activation.ActivationListener, RequestCallBack<T> {

    final List<String> qrUrls = new CopyOnWriteArrayList<>();
    /** "code message" of each onHandlerMessage and onFailure, and each onError's throwable. */
    final List<String> messages = new CopyOnWriteArrayList<>();
    /** onActivateSuccess and onSuccess calls. */
    final AtomicInteger successes = new AtomicInteger();
    /**
     * volatile, so the test thread sees the latest payload written by onSuccess on another thread.
     */
    volatile T data;

    @Override
    public void onQrCallBack(String qrCode) {
        qrUrls.add(qrCode);
    }

    @Override
    public void onActivateSuccess() {
        successes.incrementAndGet();
    }

    @Override
    public void onHandlerMessage(int msgCode, String msg) {
        messages.add(msgCode + " " + msg);
    }

    @Override
    public void onSuccess(T data) {
        this.data = data;
        successes.incrementAndGet();
    }

    @Override
    public void onFailure(String result, String message) {
        messages.add(result + " " + message);
    }

    @Override
    public void onError(Throwable t) {
        messages.add(t.toString());
    }

    /**
     * Waits up to ten seconds for done, running the main looper meanwhile and moving its clock on
     * by step each round (a step of a second or more lets the library's scan poll go on).
     */
    static void await(Duration step, BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make about 10 s of real time, plus one step of looper time per
        // round, or 400 s with a one-second step.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(25);
        }
        // Checked again after the loop, so a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }
}
