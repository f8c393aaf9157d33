/*
 * Holds one process-wide flag driven by the activity lifecycle. QuickSightApplication registers
 * the single instance from getInstance at start-up. Any activity start clears the flag, any stop
 * or destroy sets it, and callers read it through isKilled before acting on the current activity.
 */
package com.amazonaws.quicksight.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activity lifecycle, so the biometrics code can tell whether the activity is
 * still in the foreground before it shows a prompt.
 */
public class ActivityObserver implements Application.ActivityLifecycleCallbacks {

    private static ActivityObserver instance;

    /**
     * Lifecycle callbacks write this on the main thread; volatile makes each write visible to a
     * read on any other thread without locking.
     */
    private volatile boolean killed = false;

    public static synchronized ActivityObserver getInstance() {
        if (instance == null) {
            instance = new ActivityObserver();
        }

        return instance;
    }

    private ActivityObserver() { }

    /**
     * True once the activity has been stopped (the app went to the background) or destroyed,
     * false again when it starts.
     */
    public boolean isKilled() {
        return killed;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        killed = false;
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        // The flag is not tied to one activity, so with several activities whichever start or stop
        // callback ran last decides it; a pause alone leaves it false.
        killed = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        killed = true;
    }
}
