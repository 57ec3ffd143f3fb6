// Stand-in for the native game-engine host that loads the plug-in: it holds the host's Activity,
// queues engine events on the main thread and runs background tasks on a thread of their own.
package com.ideateca.core.framework;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class NativeApplication {

    private static final NativeApplication instance = new NativeApplication();
    private final Scheduler scheduler = new Scheduler();
    private Activity activity;

    public static NativeApplication getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void processEvent(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public static class Scheduler {
        // The flag is the engine's; the stand-in always runs the task on a new thread.
        public void scheduleInBackground(Runnable task, boolean flag) {
            new Thread(task).start();
        }
    }
}
