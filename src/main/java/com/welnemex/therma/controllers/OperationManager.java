/*
 * Runs Bluetooth operations one at a time on a dedicated handler thread. request posts each
 * Operation as a message. handleMessage takes the single permit of querySemaphore and hands the
 * operation to the service's controller for its device. The permit stays taken until
 * operationComplete releases it, so the handler thread blocks on the next message until then.
 * mCurrentOp, mHandler and mService are static and shared with whatever thread calls
 * operationComplete. setService must run before the first message is handled, and after shutdown
 * it starts a fresh thread and handler with a new semaphore.
 */
package com.welnemex.therma.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

class OperationManager extends Handler {
    static final String TAG = "OperationManager";
    private static HandlerThread sHandlerThread;

    static {
        // The thread and handler exist from class load, while mService stays null until setService
        // is called.
        sHandlerThread = new HandlerThread("Bluetooth Operation Manager");
        sHandlerThread.start();
        mHandler = new OperationManager(sHandlerThread.getLooper());
    }

    /**
     * Set by the handler thread and cleared by operationComplete, which may run on another thread,
     * so it is volatile.
     */
    static volatile Operation mCurrentOp;

    static volatile OperationManager mHandler;

    static BluetoothLeService mService;

    /**
     * A service created after shutdown() gets a new handler thread, since the old looper has quit.
     */
    static void setService(BluetoothLeService aService) {
        if (sHandlerThread == null) {
            sHandlerThread = new HandlerThread("Bluetooth Operation Manager");
            sHandlerThread.start();
            mHandler = new OperationManager(sHandlerThread.getLooper());
        }
        mService = aService;
    }

    OperationManager(Looper loop) {
        super(loop);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        boolean completeOp = false;
        boolean wasOperationPerformed = false;
        try {
            // Blocks the handler thread while an earlier operation still holds the permit, so
            // queued messages wait their turn in order.
            querySemaphore.acquire();
            // Marks that the permit is held, so the catch blocks below release it only if acquire
            // succeeded.
            completeOp = true;

            mCurrentOp = (Operation) msg.obj;

            // A message without an Operation gives the permit back at once.
            if (mCurrentOp == null) {
                querySemaphore.release();
                return;
            }
            millis = System.currentTimeMillis();

            Log.d(TAG, "[op started] current op: " + mCurrentOp
                    + " permits: " + querySemaphore.availablePermits());

            try {
                wasOperationPerformed = mService.requireBle(mCurrentOp.getBluetoothDevice())
                        .perform(mCurrentOp);
            } catch (Exception e) {
                Log.wtf(TAG, "[op perform threw] " + mCurrentOp, e);
            }
            // A failed or throwing perform releases the permit here. On success the permit stays
            // taken until operationComplete is called when the operation finishes.
            if (!wasOperationPerformed) {
                Log.wtf(TAG, "[op failed] " + mCurrentOp
                        + "  addr: " + mCurrentOp.getBluetoothDevice().getAddress()
                        + " permits: " + querySemaphore.availablePermits());
                operationComplete();
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.wtf(TAG, "[op interrupted]", e);
            // Releases only if the permit was taken and the operation was not handed off, since
            // the permit of a performed operation is released by operationComplete.
            if (completeOp && !wasOperationPerformed) {
                mCurrentOp = null;
                querySemaphore.release();
            }
        } catch (Exception e) {
            Log.wtf(TAG, "[op unexpected] ", e);
            if (completeOp && !wasOperationPerformed) {
                mCurrentOp = null;
                querySemaphore.release();
            }
        }
    }


    static void request(Operation op) {
        Log.d(TAG, "[op request] op: " + op
                + " permits: " + mHandler.querySemaphore.availablePermits());
        // The message code is the address hash, but handleMessage reads only obj. op and its
        // device must be non-null.
        Message.obtain(mHandler, op.getBluetoothDevice().getAddress().hashCode(), op)
                .sendToTarget();
    }


    /**
     * Only one query operation at a time can happen.
     */
    final private Semaphore querySemaphore = new Semaphore(1);

    /**
     * Returns the semaphore of the current handler, which setService replaces after shutdown.
     */
    static Semaphore getQuerySemaphore() {
        return mHandler.querySemaphore;
    }

    /**
     * Start time of the current operation, used only for the duration in operationComplete's log.
     */
    long millis;

    static Operation getCurrentOperation() {
        return mCurrentOp;
    }

    static void operationComplete() {
        // With no current operation nothing is released, so a call made after the operation was
        // already completed adds no permit.
        if (mCurrentOp != null) {
            // Used only for the log, as the count expected after the release below.
            int permits = mHandler.querySemaphore.availablePermits() + 1;
            Log.d(TAG, "[op completed]  took: " + (System.currentTimeMillis() - mHandler.millis)
                    + " ms " + mCurrentOp + " permits: " +permits);
            mCurrentOp = null;
            mHandler.querySemaphore.release();
        }
    }

    /**
     * Stops the handler thread and clears the static references so nothing is leaked.
     */
    static void shutdown() {
        try {
            if (sHandlerThread != null) {
                // quitSafely lets messages already due run, then stops the looper; mHandler still
                // points at the stopped looper until setService starts a new one.
                sHandlerThread.quitSafely();
                sHandlerThread = null;
            } else if (mHandler != null && mHandler.getLooper() != null) {
                mHandler.getLooper().quitSafely();
            }
        } catch(Exception e) {
            Log.w(TAG, "Error shutting down OperationManager", e);
        } finally {
            mService = null;
            // Gives back the permit of an operation in flight, so a handler thread waiting for it
            // can finish.
            operationComplete();
        }
    }
}
