// Stand-in for the engine's native side: a Robolectric shadow of the plug-in's four native
// methods, each putting one readable line on a queue that the example and the tests read.
package com.selvinex.googleplaygames;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(AndroidGooglePlayGamesService.class)
public class ShadowNativeSide {

    public static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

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
