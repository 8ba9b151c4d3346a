/*
 * Pairs the network pool owned by BaseRequest with a main-thread executor, so request work and its
 * callbacks run on different threads.
 */
package com.garvevio.opensdk;

import android.os.Handler;
import android.os.Looper;

import com.garvevio.opensdk.http.BaseRequest;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Requests run on the network pool; their callbacks run on the main thread, as they touch views.
 */
public class ThreadPools {
    /**
     * Each execute posts the runnable to a new Handler on the main looper. It runs later, never
     * inline, even when execute is called from the main thread. Under Robolectric it runs only
     * when the looper is idled, as GameHost.waitFor does.
     */
    private static final Executor callbackExecutor = runnable -> new Handler(Looper.getMainLooper()).post(runnable);

    public static ExecutorService getBackgroundExecutor() {
        return BaseRequest.networkExecutor;
    }

    public static Executor getCallbackExecutor() {
        return callbackExecutor;
    }
}
