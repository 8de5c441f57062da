/*
 * Holds the callbacks waiting for the Bluetooth service to start, guarded by a 10-second timer. If
 * the timer fires first, run delivers a powered-off error. If stopTimer comes first, it cancels
 * the timer and delivers success or a given result. Both paths copy and clear the list before
 * invoking, so each pending callback runs once per delivery.
 */
package com.ellanex.sae.dockme.bluetooth;

import com.ellanex.sae.dockme.bluetooth.Errors.BluetoothUnavailable;
import com.ellanex.sae.dockme.utils.TimeoutHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StartBluetoothServiceRequest implements Runnable {

    private static long DEFAULT_TIMEOUT = 10 * 1000L; // milliseconds

    public interface StartBluetoothServiceCallback {
        void on(BTResult<Void> result);
    }

    private List<StartBluetoothServiceCallback> mCallbacks = new ArrayList<>();
    private TimeoutHandler mTimeoutHandler;

    public StartBluetoothServiceRequest(){
        this(null, false);
    }

    /**
     * Null callbacks are not added. autoStartTimer is unboxed, so it must be non-null; when false,
     * startTimer must be called to arm the timeout.
     */
    public StartBluetoothServiceRequest(StartBluetoothServiceCallback on, Boolean autoStartTimer) {
        if(on != null){
            mCallbacks.add(on);
        }
        mTimeoutHandler = new TimeoutHandler();

        if (autoStartTimer) {
            mTimeoutHandler.startTimer(StartBluetoothServiceRequest.DEFAULT_TIMEOUT, this);
        }
    }

    public void startTimer(){
        // Calling this again while the timer runs does not restart the countdown.
        if (mTimeoutHandler.isRunning()) return;

        mTimeoutHandler.startTimer(StartBluetoothServiceRequest.DEFAULT_TIMEOUT, this);
    }

    public void stopTimer(){
        stopTimer(null);
    }

    public void stopTimer(BTResult<Void> succesResult){
        mTimeoutHandler.stopTimer();

        // A null argument becomes a success result with no value.
        BTResult<Void> result = (succesResult != null) ? succesResult : new BTResult<Void>((Void)null);
        // Clearing before invoking means callbacks added during delivery wait for the next
        // stopTimer or expiry.
        List<StartBluetoothServiceCallback> invocations = new ArrayList<>(this.mCallbacks);
        this.mCallbacks.clear();
        Iterator<StartBluetoothServiceCallback> callbackIterator = invocations.iterator();

        while(callbackIterator.hasNext()) {
            StartBluetoothServiceCallback cb = callbackIterator.next();
            cb.on(result);
        }


    }

    public void add(StartBluetoothServiceCallback callback){
        this.mCallbacks.add(callback);
    }

    @Override
    public void run() {
        // invoked when the timer expires
        List<StartBluetoothServiceCallback> invocations = new ArrayList<>(this.mCallbacks);
        this.mCallbacks.clear();
        Iterator<StartBluetoothServiceCallback> callbackIterator = invocations.iterator();

        // Expiry is reported as Bluetooth powered off.
        BTResult<Void> result = new BTResult<Void>(new BluetoothUnavailable(BluetoothUnavailable.UnavailbleFailureReason.poweredOff));

        while(callbackIterator.hasNext()) {
            StartBluetoothServiceCallback cb = callbackIterator.next();
            cb.on(result);
        }
    }
}
