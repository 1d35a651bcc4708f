/*
 * A singleton kept in a holder class, so the instance is made on the first getLogger call without
 * explicit locking. Each write checks Activation.getInstance().isOpenLog() at the moment of the
 * call, so openLog and closeLog apply from the next message on.
 */
package com.syletro.activation.log;

import android.util.Log;

import com.syletro.activation.Activation;

/**
 * The library's log: written through android.util.Log, and only while Activation's log is open.
 */
public class LogManager {

    /**
     * LogManagerTest reads the library's lines under this tag.
     */
    private static final String TAG = "activation";

    private static class LogManagerHolder {
        private static final LogManager instance = new LogManager();
    }

    public static LogManager getLogger() {
        return LogManagerHolder.instance;
    }

    private LogManager() {
    }

    public void d(String msg) {
        d(TAG, msg);
    }

    public void d(String tag, String msg) {
        if (Activation.getInstance().isOpenLog()) {
            Log.d(tag, msg);
        }
    }

    public void e(String msg) {
        e(TAG, msg);
    }

    public void e(String tag, String msg) {
        if (Activation.getInstance().isOpenLog()) {
            Log.e(tag, msg);
        }
    }
}
