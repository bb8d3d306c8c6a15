package com.welnemex.bluetooth;

import com.welnemex.error.VariableException;

/** when calling <code>setCalibrationScans</code> for an <code>ColorInstrument</code>
 * this listener will fire when the calibration update is complete.
 * If the update failed, the VariableException will be populated to reflect the issue.
 * @see ColorInstrument
 */
public interface OnCalibrationResultListener {
    /**
     * error is null on success.
     */
    void onCalibrationResult(ColorInstrument device, VariableException error);
}
