/*
 * One-shot timer that runs a given Runnable once after a delay. It posts itself rather than the
 * Runnable, so stopTimer can cancel it and the running flag clears after the action fires.
 */
package com.ellanex.sae.dockme.utils;

import android.os.Handler;

public class TimeoutHandler implements Runnable {
    private Handler mHandler;
    private Runnable mRunnable = null;
    private Boolean mIsRunning = false;

    public TimeoutHandler(){
        // The no-argument Handler binds to the calling thread's Looper, so the object must be
        // created on a thread that has one.
        mHandler = new Handler();
    }

    public void startTimer(Long duration, Runnable runnable) {
        // While a timer is pending, further starts are ignored and keep the first runnable and
        // deadline.
        if (!mIsRunning) {
            mRunnable = runnable;
            mHandler.postDelayed(this, duration);
            mIsRunning = true;
        }
    }

    public void stopTimer() {
        mHandler.removeCallbacks(this);
        mIsRunning = false;
    }

    public Boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void run() {
        if (mRunnable != null) {
            mRunnable.run();
        }
        mIsRunning = false;
    }
}
