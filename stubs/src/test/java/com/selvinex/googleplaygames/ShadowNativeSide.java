// Stand-in for the engine's native side: a Robolectric shadow of the plug-in's four native
// methods, each putting one readable line on a queue that the example and the tests read.
// The engine's events wait on the main looper; next() runs them.
package com.selvinex.googleplaygames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(AndroidGooglePlayGamesService.class)
public class ShadowNativeSide {

    public static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    /** Runs the engine's events until a native call arrives; null when none has after the given time. */
    public static String next(long millis) throws InterruptedException {
        String call = null;
        // Counted in polls: Robolectric's clock stands still here.
        for (long waited = 0; call == null && waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            call = calls.poll(10, TimeUnit.MILLISECONDS);
        }
        return call;
    }

    @Implementation
    protected void nativeSessionChanged(long nativeThisPtr, HashMap<?,?> session, String error) {
        calls.add("nativeSessionChanged " + nativeThisPtr + " " + session + " " + error);
    }

    @Implementation
    protected void nativeCompletionCallback(long callbackPtr, String error) {
        calls.add("nativeCompletionCallback " + callbackPtr + " " + error);
    }

    @Implementation
    protected void nativeLoginCallback(long callbackPtr, HashMap<?,?> session, String error) {
        calls.add("nativeLoginCallback " + callbackPtr + " " + session + " " + error);
    }

    @Implementation
    protected void nativeRequestCallback(long callbackPtr, String responseText, String error) {
        calls.add("nativeRequestCallback " + callbackPtr + " " + responseText + " " + error);
    }
}
