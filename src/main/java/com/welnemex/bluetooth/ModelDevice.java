/*
 * Device controller whose scan type comes from its model string and a configured feature flag, and
 * which never requires calibration.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.therma.controllers.BluetoothLeService;


class ModelDevice extends SpectroDeviceController {

    public ModelDevice(final BluetoothDevice bluetoothDevice, BluetoothLeService controller) {
        super(bluetoothDevice, controller);
    }

    @Override
    protected SpectroScan.ScanType getScanType() {
        // Model "17.0" is always SPECTRO; any other model is SPECTRO only when the
        // "show_curves_override" feature lists it in "model_ids", and SPECTROLESS when the feature
        // is absent or does not list it.
        String nativeModel = getModel();
        if (nativeModel.equals("17.0")) {
            return SpectroScan.ScanType.SPECTRO;
        }

        JsonObject config = Variable.instance().getConfiguration().findFeatureOptions("show_curves_override");
        if (config == null) {
            return SpectroScan.ScanType.SPECTROLESS;
        }

        // A present feature must carry a "model_ids" array; each element is compared as a string.
        JsonArray models = config.getAsJsonArray("model_ids");
        for (JsonElement element : models) {
            if (element.getAsString().equals(nativeModel)) {
                return SpectroScan.ScanType.SPECTRO;
            }
        }

        return SpectroScan.ScanType.SPECTROLESS;
    }

    @Override
    protected boolean requiresCalibration() {
        return false;
    }


    @Override
    public int getCalibrationScanCount() {
        return 1;
    }
}
