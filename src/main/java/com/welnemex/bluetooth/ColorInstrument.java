package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;

import java.util.Collection;
import java.util.function.BiConsumer;

/** Public-facing interface for BLE colorimeter connections such as the spectrometer and ColorMuse. */
public interface ColorInstrument {
    /** Bluetooth peripheral connected to device.
     * @see BluetoothDevice*/
    BluetoothDevice getPeripheral();

    /** This method starts a color scan. When the scan is completed the OnColorCaptureListener is fired.
     * If an error occurs during the scan, then onErrorListener will be fired.
     * @see OnColorCaptureListener
     * @see OnErrorListener
     @param onDataListener Fired when the scan is complete.
     @param onErrorListener Fired when an error occurs in the scan.  */
    void requestColorScan(OnColorCaptureListener onDataListener, OnErrorListener onErrorListener);

    /** Requests the current battery level of the instrument.
     * @param listener fires with the battery level when the reading is captured
     * @see OnBatteryLevelCaptureListener
     */
    void requestBattery(OnBatteryLevelCaptureListener listener);

    /** Requests the latest signal strength (RSSI) of the instrument.
     * */
    void requestSignalStrength(BiConsumer<ColorInstrument, Integer> callback);

    /**
     * Sets whether the instrument connection is kept alive.
     */
    void setKeepAlive(boolean keepAlive);

    /**
     * @param listener listener for captured button press event
     */
    void setButtonPressListener(OnButtonPressListener listener);

    /** Disconnects from the instrument. */
    void disconnect();

    /**
     * @param disconnectListener listener for disconnection of the instrument
     */
    void setDisconnectListener(OnDisconnectListener disconnectListener);

    /** Returns true while the instrument is connected. */
    boolean isConnected();

    /** Sets the calibration scans of the instrument.
     * @see OnCalibrationResultListener Fires after the calibration has been updated
     * @param newCalibrationMeasurements the calibration scans to apply
     * @param onCalibrationScanListener As described above
     * */
    <T extends ColorScan> void setCalibrationScans(Collection<T> newCalibrationMeasurements,
                                                   OnCalibrationResultListener onCalibrationScanListener
    );

    /** Whether verification scans can be computed for this instrument.
     * */
    boolean canComputeVerificationScans();

    /** Evaluates the given verification scans.
     * */
    <T extends ColorScan>Collection<VerificationCheckResult<T>> computeVerificationScans(Collection<T> scans);


    /** Initiates a calibration request.
     * @param scanListener Fired when the scan is complete
     * @param errListener Fired when an error occurs
     */
    void requestCalibration(OnColorCaptureListener scanListener, OnErrorListener errListener);

    /** Whether the instrument has calibration data */
    boolean isCalibrated();

    String getSerial();

    /** Model number of the instrument, used to identify the instrument type */
    String getModel();

    int getCalibrationScanCount();

    /**
     * Returns the instrument's scan counts.
     */
    ScanCount getScanCounts();

    void requestChargingIndication(OnChargingIndicationListener onChargingIndicationListener);

    String getFirmwareText(Context context);

    static boolean isColorMuse(String model){
        // Model strings are parsed as decimal numbers, so a non-numeric model throws
        // NumberFormatException. Any model below 10, e.g. "9.2", counts as a ColorMuse.
        return Float.parseFloat(model) < 10;
    }

    static boolean isColorMuse2(String model){
        // Matches the half-open range [16, 17), so "16.0" and "16.9" qualify and "17" does not.
        return Float.parseFloat(model) >= 16 && Float.parseFloat(model) < 17;
    }

    static boolean isColorMusePro(String model){
        // Matches the half-open range [12, 13), which also includes "12.1", the SCI variant below.
        return Float.parseFloat(model) >= 12 && Float.parseFloat(model) < 13;
    }

    static boolean isColorMuseProSCI(String model){
        // Exact string match, so "12.10" or " 12.1" would not count as SCI even though
        // isColorMusePro accepts them.
        return model.equals("12.1");
    }

    static boolean isSpectro(String model){
        // Matches the half-open range [11, 12), which also includes "11.1", the SCI variant below.
        return Float.parseFloat(model) >= 11 && Float.parseFloat(model) < 12;
    }

    static boolean isSpectroSCI(String model){
        // Exact string match with no numeric parsing, unlike the range checks above.
        return model.equals("11.1");
    }

    /**
     * Delegates to the string overload, so a null or non-numeric model from getModel throws here
     * too.
     */
    static boolean isColorMuse(ColorInstrument colorInstrument) {
        return isColorMuse(colorInstrument.getModel());
    }

    static boolean isColorMuse2(ColorInstrument colorInstrument) {
        return isColorMuse2(colorInstrument.getModel());
    }

    static boolean isColorMusePro(ColorInstrument colorInstrument) {
        return isColorMusePro(colorInstrument.getModel());
    }

    static boolean isColorMuseProSCI(ColorInstrument colorInstrument) {
        return isColorMuseProSCI(colorInstrument.getModel());
    }

    static boolean isSpectro(ColorInstrument colorInstrument) {
        return isSpectro(colorInstrument.getModel());
    }

    static boolean isSpectroSCI(ColorInstrument colorInstrument) {
        return isSpectroSCI(colorInstrument.getModel());
    }
}
