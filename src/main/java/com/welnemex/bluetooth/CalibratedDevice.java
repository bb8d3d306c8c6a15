/*
 * Drives a Bluetooth colorimeter that needs one white scan before it takes color scans.
 * performCalibration turns that scan into per-channel white-balance factors using the stored
 * sensor values, and the ScanEvent handler applies the factors to each later reading.
 * requestCalibration and requestColorScan each store a one-shot capture listener and ask the
 * service to read a characteristic. The reply arrives as a ScanEvent on the main thread, which
 * builds a profile for the listener and then clears it. The whiteBalance field is the shared
 * state: null means uncalibrated, and requestColorScan refuses to run while it is null.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Colorimeter calibrated from a single white scan against the locally stored sensor values.
 */
public class CalibratedDevice extends AbstractColorInstrument {

    /**
     * Per-channel multipliers from the last successful white calibration. Null until then, and set
     * back to null when calibration is requested or fails; isCalibrated reports exactly this.
     */
    private double[] whiteBalance;
    /**
     * Listener for the next ScanEvent only; the handler clears it after one delivery, so a scan
     * arriving with no pending request reaches no one.
     */
    private OnColorCaptureListener captureListener;

    /**
     * Looks up the stored module record by this device's serial and returns a detached copy, so
     * the result stays usable after try-with-resources closes the realm. Returns null when no
     * record matches. migrateLegacyData runs on the managed object before the copy is made.
     */
    private ChromaModuleInfo loadCalibration() {
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
            ChromaModuleInfo info = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            if (info == null) {
                return null;
            }
            info.migrateLegacyData();
            return realm.copyFromRealm(info);
        }
    }

    @Override
    protected <T extends ColorScan> void performCalibration(Collection<T> scans) throws VariableException {
        ChromaModuleInfo info = loadCalibration();

        if (info == null) {
            throw new VariableException(VariableException.CALIBRATION_FAILURE, "missing locally stored data");
        }

        // Only the first scan is used, matching getCalibrationScanCount; an empty collection
        // throws NoSuchElementException here. The writes below go straight into the array that
        // getRawColor returned.
        double[] currentWhiteBalance = scans.iterator().next().getRawColor();
        // While old factors are still set, each channel first has the current sense offset
        // subtracted and is then divided by its old factor.
        if (whiteBalance != null) {
            List<Double> currentSense = info.getCurrentSenseValues();
            currentWhiteBalance[0] = (currentWhiteBalance[0] - currentSense.get(0)) / this.whiteBalance[0];
            currentWhiteBalance[1] = (currentWhiteBalance[1] - currentSense.get(1)) / this.whiteBalance[1];
            currentWhiteBalance[2] = (currentWhiteBalance[2] - currentSense.get(2)) / this.whiteBalance[2];
        }

        // The stored previous sense values serve as the reference white. Each factor is reference
        // over measured, e.g. 900 / 1000 gives 0.9.
        RealmList<Double> knownWhiteBalance = loadCalibration().getPreviousSenseValues();
        double[] knownWhiteBalanceArray = new double[currentWhiteBalance.length];
        for (int i = 0; i < currentWhiteBalance.length; i++) {
            knownWhiteBalanceArray[i] = knownWhiteBalance.get(i) / currentWhiteBalance[i];
            // A factor outside 0.1 to 2 rejects the whole calibration and leaves the device
            // uncalibrated. For example, 300 against 1000 gives 0.3 and passes, while 300 against
            // 4000 gives 0.075 and fails.
            if(knownWhiteBalanceArray[i] < 0.1 || knownWhiteBalanceArray[i] > 2) {
                this.whiteBalance = null;
                throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white point calibration");
            }
        }

        // The factors are stored only after every channel has passed, so a failure partway through
        // never leaves a partial array in place.
        this.whiteBalance = knownWhiteBalanceArray;

    }

    /**
     * No verification results are produced; callers always get an empty, immutable list.
     */
    @Override
    public <T extends ColorScan> Collection<VerificationCheckResult<T>> computeVerificationScans(Collection<T> scans) {
        return Collections.emptyList();
    }

    /**
     * One white scan is enough, because performCalibration reads only the first element.
     */
    @Override
    public int getCalibrationScanCount() {
        return 1;
    }

    @Override
    public boolean isCalibrated() {
        return whiteBalance != null;
    }

    /**
     * Carries its own main-thread subscription and leaves all handling to the superclass handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(ConnectionStateChangedEvent event) {
        super.onEvent(event);
    }

    @Override
    protected boolean requiresCalibration() {
        return true;
    }

    @Override
    public void requestCalibration(OnColorCaptureListener listener, OnErrorListener errorListener) {
        // Clearing the factors first makes the next ScanEvent deliver an uncorrected reading.
        // isCalibrated stays false until performCalibration succeeds.
        this.whiteBalance = null;
        this.captureListener = listener;
        bleService.readCharacteristic(getPeripheral(), "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
    }

    @Override
    public void requestColorScan(OnColorCaptureListener listener, OnErrorListener errorListener) {
        // Without factors the request fails at once: no read is sent, and the error is dispatched
        // through ThreadMarshaller only when an error listener was given.
        if (!isCalibrated()) {
            Log.e("Variable-SDK", "requestColorScan must be called after calibration");
            if (errorListener != null) {
                ThreadMarshaller.dispatch(() -> errorListener.onError(new VariableException(VariableException.USER_CALIBRATION_MISSING, "Device not calibrated")));
            }
            return;
        }
        // Same characteristic read as calibration; the two requests differ only in whether the
        // factors stay set.
        this.captureListener = listener;
        bleService.readCharacteristic(getPeripheral(), "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        Log.d("Variable-SDK", "Got ScanEvent");
        // The stored record supplies the current sense offsets and the model that decides how the
        // profile is built.
        ChromaModuleInfo info = loadCalibration();
        double[] colorSensorData = {event.getX(), event.getY(), event.getZ()};
        // Each channel is multiplied by its factor, reduced by the current sense offset and
        // clamped at zero. For example, 1000 × 0.9 − 20 gives 880, and any negative result becomes
        // 0.
        if (this.whiteBalance != null) {
            List<Double> currentSense = info.getCurrentSenseValues();
            double x = Math.max(colorSensorData[0] * this.whiteBalance[0] - currentSense.get(0), 0);
            double y = Math.max(colorSensorData[1] * this.whiteBalance[1] - currentSense.get(1), 0);
            double z = Math.max(colorSensorData[2] * this.whiteBalance[2] - currentSense.get(2), 0);
            colorSensorData = new double[]{x, y, z};
        }

        // The listener is used once and then cleared.
        if (this.captureListener != null) {
            // Only model "4.0" yields a profile, built with the two-degree observer and the
            // current battery voltage; any other model hands null to the listener.
            switch (info.getModel()) {
                case "4.0":
                    ColorProfile.BatchedProfile calibrationScan = new ColorProfile.BatchedProfile(colorSensorData, Observer.TWO_DEGREE, info, batteryVoltage);
                    this.captureListener.onColorCapture(this, calibrationScan);
                    break;
                default:
                    System.out.print("Cannot build Color Reading from scan over bluetooth");
                    this.captureListener.onColorCapture(this, null);
                    break;
            }
            this.captureListener = null;
        }
    }

    @Override
    public void connect(String serial, DeviceConnectionListener connectionListener, OnErrorListener errorListener) {
        // Ready is reported only after the cached model loads. On failure the listener hears the
        // VariableException, or any other cause as a failed initialization.
        ColorScanUtility.fetchCachedModelAsync(serial).handle((result, error) -> {
            if (error != null) {
                Log.e("Variable-SDK", "init failed " + serial, error);
                // Both outcomes reach the listeners through ThreadMarshaller.dispatch, the same
                // way the other callbacks here do.
                ThreadMarshaller.dispatch(() -> {
                    Throwable causedBy = error.getCause();
                    errorListener.onError(causedBy instanceof VariableException ? (VariableException) causedBy
                            : new VariableException(VariableException.INITIALIZATION_FAILED, "init failed", error));
                });
            } else {
                ThreadMarshaller.dispatch(() -> {
                    // Reports the state change and then readiness, in that order. No service
                    // connection is started here.
                    connectionListener.onStateChange(5, 6, null);
                    connectionListener.onDeviceReady(this);
                });
            }
            // Returning result (null on failure) makes handle complete its own stage normally,
            // whichever branch ran.
            return result;
        });
    }

    /**
     * Package-private, so only code in this package can create instances.
     */
    CalibratedDevice(BluetoothDevice bleDevice, BluetoothLeService bleService) {
        super(bleDevice, bleService);
    }

}
