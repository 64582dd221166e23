package com.util.gme;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TMG.ITMGContext;

/**
 * GME delivers its events only from Poll, so the context is polled on the main thread for as long
 * as the app runs.
 */
public class EnginePollHelper {

    private static final long POLL_INTERVAL_MS = 33;

    private static Handler sHandler;

    private static final Runnable sPollRunnable = new Runnable() {
        @Override
        public void run() {
            sHandler.postDelayed(this, POLL_INTERVAL_MS);
            ITMGContext.GetInstance(null).Poll();
        }
    };

    /**
     * Starts polling once; later calls find the runnable already queued and do nothing.
     */
    public static void createEnginePollHelper() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        if (!sHandler.hasCallbacks(sPollRunnable)) {
            sHandler.postDelayed(sPollRunnable, POLL_INTERVAL_MS);
        }
    }
}
