/*
 * Drives a Bluetooth LE spectrophotometer: on connect it loads the device's model data, reads the
 * scan counters and stored calibration sense values from GATT characteristics, and persists them
 * in the device's Realm record. Color and calibration requests store the caller's listeners, read
 * the battery and then write a trigger characteristic; the resulting SpectralScanEvent arrives on
 * an EventBus background thread. That event becomes a SpectroScan whose colors come from running
 * the raw sense values through a CorrectionPipeline for each output space described in the model
 * JSON. dispatchResult hands each outcome once to the stored listeners and then clears them. The
 * scanCount field, set by connect and by scan count events, drives isCalibrated.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import app.util.MatrixUtils;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroModel.CorrectionPipeline;
import com.welnemex.bluetooth.spectro.SpectroModel.DeviceModelInfo;
import com.welnemex.color.BatchColor;
import com.welnemex.color.BatchedColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.therma.util.ByteUtilities;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpectroDeviceController extends AbstractColorInstrument implements SpectroColorInstrument {

  /**
   * Bit flag value 4 (bit 2) for CorrectionPipeline.setFlags that asks for correction against a
   * white tile scan. computeNativeSpectrum requires a non-null white scan whenever this bit is
   * set.
   */
  public static int flagWhiteCorrection = 1 << 2;

  /**
   * Bit flag value 8 (bit 3) that asks the pipeline for ambient correction. It is combined by OR
   * with the white flag, e.g. 4 | 8 = 12 for the verification tiles.
   */
  public static int flagAmbientCorrection = 1 << 3;

  /**
   * Lifetime and last-calibration scan counters. They stay null until connect reads them or a
   * SpectroScanCountEvent arrives, and isCalibrated reports false while they are null.
   */
  protected ScanCount scanCount;
  /**
   * Listeners of the pending request. dispatchResult reads and clears both, so each request gets
   * at most one callback.
   */
  protected OnColorCaptureListener colorCaptureListener;
  protected OnErrorListener errorListener;

  protected SpectroDeviceController(BluetoothDevice peripheral, BluetoothLeService bluetoothService) {
    super(peripheral, bluetoothService);
  }

  /**
   * Debug output uses the same log tag as the error logs in this class.
   */
  private static void logDebug(String string) {
    Log.d("Variable-SDK", string);
  }

  /**
   * Checks up to two verification tile scans, in iteration order, against reference curves
   * averaged from the device JSON. Each scan's Lab color for this controller's batch must be
   * within a DeltaE 2000 of 1.0. When both a reference gloss and a scan gloss exist, the gloss
   * difference must also be below 0.15. Scans past the second are ignored, and an empty collection
   * yields an empty list. It throws when the device has no stored record.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends ColorScan> Collection<VerificationCheckResult<T>> computeVerificationScans(Collection<T> localScans) {
    if (getCalibrationScanCount() == 1) {
      if (!getModel().equals("17.0")) {
        if (localScans.size() < getCalibrationScanCount()) {
          throw new RuntimeException(String.format("Invalid Verification Scan Size. Must be %d, but got %d", 2, localScans.size()));
        }
      }
    }
    // Looks up the device record by serial number; the Realm instance closes when the try block
    // ends.
    try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
      ChromaModuleInfo chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
      if (chromaModuleInfo == null) {
        throw new RuntimeException("missing device data in db");
      }
      JsonObject infoJson = chromaModuleInfo.getRawObject();

      // Verification always uses D65, the 10° observer and DeltaE 2000, whatever settings the scan
      // itself carries.
      Illuminants illuminant = Illuminants.D65;
      Observer observer = Observer.TEN_DEGREE;
      ColorDelta.Types type = ColorDelta.Types.DeltaE2000;

      List<VerificationCheckResult<T>> results = new ArrayList<>();
      Iterator<T> iter = localScans.iterator();
      if (iter.hasNext()) {
        String tileName = getVerificationTile(1);
        T currentScan = iter.next();
        // Takes the first batched color whose batch equals getBatch(). get() throws
        // NoSuchElementException when the scan has no color for that batch.
        LabColor lab = Objects.requireNonNull(currentScan.getBatchedLabColors(illuminant, observer)).stream()
            .filter(batch -> batch.getBatch().equals(getBatch()))
            .findFirst().get()
            .toLab(illuminant);
        // Reference spectrum averaged over the tile's entries in the model JSON, e.g. "green" or
        // "white_tile_verification" depending on the model.
        SpectralCurve calcScan = SpectroInfo.averageCurve(tileName, infoJson);
        LabColor calcLab = calcScan.toLab(illuminant, observer);
        double delta = calcLab.compare(type, lab);

        // A delta of exactly 1.0 still passes. The gloss check can only turn a pass into a fail,
        // e.g. reference 2.0 against scan 2.2 differs by about 0.2, which is not below 0.15 and
        // fails.
        boolean pass = calcLab.compare(type, lab) <= 1D;
        Float referenceGloss = SpectroInfo.averageValue(tileName + "_gloss", infoJson);
        if (referenceGloss != null && currentScan.getGloss() != null) {
          float glossDelta = Math.abs(referenceGloss - currentScan.getGloss().getGloss());
          pass = pass && glossDelta < 0.15;
        }
        results.add(new VerificationCheckResult<>("first", currentScan, calcScan, pass, delta));
      }

      // The second tile goes through the same checks and is labelled "second".
      if (iter.hasNext()) {
        String tileName = getVerificationTile(2);
        T currentScan = iter.next();
        LabColor lab = Objects.requireNonNull(currentScan.getBatchedLabColors(illuminant, observer)).stream()
            .filter(batch -> batch.getBatch().equals(getBatch()))
            .findFirst().get()
            .toLab(illuminant);
        SpectralCurve calcScan = SpectroInfo.averageCurve(tileName, infoJson);
        LabColor calcLab = calcScan.toLab(illuminant, observer);
        double delta = calcLab.compare(type, lab);
        boolean pass = calcLab.compare(type, lab) <= 1D;
        Float referenceGloss = SpectroInfo.averageValue(tileName + "_gloss", infoJson);
        if (referenceGloss != null && currentScan.getGloss() != null) {
          float glossDelta = Math.abs(referenceGloss - currentScan.getGloss().getGloss());
          pass = pass && glossDelta < 0.15;
        }
        results.add(new VerificationCheckResult<>("second", currentScan, calcScan, pass, delta));
      }
      return results;
    }
  }

  /**
   * Scan type stamped on every SpectroScan built in onEvent(SpectralScanEvent); subclasses can
   * return another type.
   */
  protected SpectroScan.ScanType getScanType() {
    return SpectroScan.ScanType.SPECTRO;
  }

  @Override
  public ScanCount getScanCounts() {
    return scanCount;
  }

  /**
   * Calibrated means the counters are known, the calibrationOk flag holds when calibration is
   * required, and at most 500 scans have passed since the last calibration. For example, lifetime
   * 1200 with last calibration 700 gives 500 and passes, while 1201 fails. Since
   * requiresCalibration returns false in this class, the calibrationOk test does not apply here
   * unless a subclass overrides it.
   */
  @Override
  public boolean isCalibrated() {
    if (scanCount == null) {
      return false;
    } else {
      if (!this.calibrationOk && requiresCalibration()) {
        return false;
      }
      // recalibration is required after 500 scans
      return (scanCount.getLifetimeScanCount() - scanCount.getLastCalibrationScanCount()) <= 500;
    }
  }

  /**
   * Only scan errors are forwarded; the pending listeners receive BLUETOOTH_SCAN_FAILED and are
   * then cleared.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(BluetoothErrorCodeEvent event) {
    if (event.isScanError()) {
      dispatchResult(null, new VariableException(VariableException.BLUETOOTH_SCAN_FAILED, "failed to scan"));
    }
  }

  /**
   * Stores the listeners, reads the battery and, in its callback, writes a single space to the
   * trigger characteristic. The scan comes back through onEvent(SpectralScanEvent), which
   * dispatches it to these listeners. Unlike requestColorScan, it never checks the calibration
   * state.
   */
  @Override
  public void requestCalibration(OnColorCaptureListener onColorCaptureListener, OnErrorListener errorListener) {
    this.colorCaptureListener = onColorCaptureListener;
    this.errorListener = errorListener;
    this.requestBattery((sender, percent, voltage) ->
      bleService.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", " "));
  }

  /**
   * Sends the same trigger as requestCalibration. When calibration is required but missing, it
   * instead reports USER_CALIBRATION_MISSING on the dispatch thread and leaves the stored
   * listeners untouched. With requiresCalibration returning false here, that refusal path is not
   * taken in this class.
   */
  @Override
  public void requestColorScan(OnColorCaptureListener onColorCaptureListener, OnErrorListener errorListener) {
    if (!isCalibrated() && requiresCalibration()) {
      Log.e("Variable-SDK", "requestColorScan must be called after calibration");
      ThreadMarshaller.dispatch(() -> {
        if (errorListener != null) {
          errorListener.onError(new VariableException(VariableException.USER_CALIBRATION_MISSING, "Device not calibrated"));
        }
      });
    } else {
      this.colorCaptureListener = onColorCaptureListener;
      this.errorListener = errorListener;
      this.requestBattery((sender, percent, voltage) ->
        bleService.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", " "));
    }
  }

  /**
   * Loads the device model info via {@link ColorScanUtility#loadOrDownloadModelAsync}. When the model has verification
   * data and the firmware exposes the scan count characteristic, the scan counts are read and, if required, the
   * calibration sense values are fetched from the device; otherwise the device is treated as legacy.
   */
  @Override
  void connect(String serial, DeviceConnectionListener connectionListener, OnErrorListener errorListener) {
    Context context = Objects.requireNonNull(Variable.instance()).getConfiguration().getApplicationContext();
    // Each progress value p from the model load is reported through onStateChange, with both state
    // arguments set to 5.
    ColorScanUtility.loadOrDownloadModelAsync(Objects.requireNonNull(context), serial, p -> {
        ThreadMarshaller.dispatch(() -> {
          connectionListener.onStateChange(5, 5, p);
        });
      })
      .handle((chromaModuleInfo, e) -> {
        // Rethrowing ends this stage; the last stage unwraps the cause two levels deep.
        if (e != null) {
          throw new RuntimeException(e.getCause().getCause());
        }
        logDebug("-> fetching info.json from file");
        // Only the first filtered output space decides legacy mode. Without "white" verification
        // floats no counters are read, scanCount stays null, and isCalibrated returns false.
        List<DeviceModelInfo> colorSpaces = SpectroInfo.getFilteredOutputSpaces(chromaModuleInfo.getRawObject());
        if (colorSpaces.get(0).getVerificationFloats("white") == null) {
          Log.w("Variable-SDK", "legacy spectro. remote content");
          return chromaModuleInfo;
        } else {
          logDebug("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
          // Firmware without the scan count characteristic is also treated as legacy and skips
          // counters and sense values.
          BlueGeckoController ble = bleService.requireBle(getPeripheral());
          if (!ble.has("baf9126c-68d0-413a-884f-d1da34bee3fc")) {
            Log.w("Variable-SDK", "legacy spectro. firmware");
            return chromaModuleInfo;
          }
          logDebug("---> fetching SPECTRO_SCAN_COUNTS");
          // The start time is used only to log how long the read loop took.
          long time = System.currentTimeMillis();
          byte[] result;
          // Each read waits up to 5000 ms. A null result is retried after a 1 s pause until data
          // arrives, or fails the connection once the link is down.
          while ((result = ble.get("baf9126c-68d0-413a-884f-d1da34bee3fc", 5000)) == null) {
            if (!isConnected()) {
              throw new RuntimeException(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
            }
            SystemClock.sleep(1000);
          }
          SpectroScanCountEvent event = new SpectroScanCountEvent(getPeripheral(), result);
          logDebug("result: " + (System.currentTimeMillis() - time) + " data: " + Arrays.toString(result));
          // Counters are parsed from the characteristic bytes. saveScanCount persists them and
          // reports whether the stored calibration sense values must be refreshed from the device.
          scanCount = new ScanCount(event.getLifetimeScanCount(), event.getLastCalibratedScanCount());
          boolean requiresCalibrationSenseValuesFetch = SpectroInfo.saveScanCount(chromaModuleInfo, this.scanCount);
          logDebug("----> requires CalibrationSenseValuesFetch: " + requiresCalibrationSenseValuesFetch);
          if (requiresCalibrationSenseValuesFetch) {
            logDebug("-----> fetching calibration sense values from device");
            // The ambient and UV reads are optional and depend on the firmware exposing those
            // characteristics; requireGet waits up to 1000 ms for each. The main sense value read
            // waits up to 8000 ms and must not return null.
            boolean ambientGlossPresent = ble.has("5357adb6-c11c-4c19-8bc0-a7c146003e5b");
            boolean uvGlossPresent = ble.has("96b46f89-d953-48b6-9864-0d14c087dd8b");
            byte[] uvData = uvGlossPresent ? ble.requireGet("96b46f89-d953-48b6-9864-0d14c087dd8b", 1000) : null;
            byte[] ambientData = ambientGlossPresent ? ble.requireGet("5357adb6-c11c-4c19-8bc0-a7c146003e5b", 1000) : null;
            CalibrationSenseValueEvent calibrationSenseValueEvent = new CalibrationSenseValueEvent(getPeripheral(),
              bleService.requireBle(getPeripheral()).getDeviceType(),
              Objects.requireNonNull(ble.get("5357adb6-c11c-4c19-8bc0-a7c146003e5a", 8000), "missing calibration sense value correction characteristic"),
              ambientData,
              uvData
            );
            // When the ambient characteristic is present, ambient sense values are mandatory and
            // the raw gloss value is included. Otherwise a gloss record is built only if ambient
            // values were parsed anyway, and it has no raw gloss.
            GlossMeasurement glossMeasurement = null;
            if (ambientGlossPresent) {
              glossMeasurement = new GlossMeasurement(
                "-",
                Objects.requireNonNull(calibrationSenseValueEvent.getAmbientSenseValues(), "init failed. requires ambient sense values"),
                null,
                Float.valueOf(calibrationSenseValueEvent.getRawGlossValue()),
                0
              );
            } else if (calibrationSenseValueEvent.getAmbientSenseValues() != null) {
              glossMeasurement = new GlossMeasurement("-", calibrationSenseValueEvent.getAmbientSenseValues(), null, null, 0);
            }
            // Persists the device-side calibration, which later scans read back as the correction
            // factor.
            SpectroInfo.saveGlossCalibration(chromaModuleInfo, calibrationSenseValueEvent.getSenseValues(), glossMeasurement, calibrationSenseValueEvent.getUV());
          }
          logDebug("-------> COMPLETE");
        }
        return chromaModuleInfo;
      })
      .handle((result, ex) -> {
        ThreadMarshaller.dispatch(() -> {
          if (ex != null) {
            Log.e("Variable-SDK", "error in initialization of device", ex);
            // A VariableException arrives wrapped two levels deep, matching the rethrow in the stage
            // above; any other failure is reported as a failed initialization.
            Throwable cause = ex.getCause() != null ? ex.getCause().getCause() : null;
            errorListener.onError(cause instanceof VariableException ? (VariableException) cause
              : new VariableException(VariableException.INITIALIZATION_FAILED, "error in initialization of device", ex));
          } else {
            logDebug("--------> FINISHED CONNECTION SUCCESS");
            // On success, reports state 5 to 6 and then hands this controller to onDeviceReady.
            connectionListener.onStateChange(5, 6, null);
            connectionListener.onDeviceReady(this);
          }
        });
        return null;
      });
  }

  /**
   * Validates a calibration set ordered white tile, first verification tile, second verification
   * tile, then writes the white scan to the device and persists it. The white scan must be within
   * a DeltaE 2000 of 6.0 of the JSON white reference. Each tile, corrected against the white scan,
   * must be within 1.0. Each gloss check needs a difference below 0.15 when both values exist.
   * Every failure throws before anything is written, and an empty collection makes iterator.next()
   * throw NoSuchElementException.
   */
  @Override
  protected <T extends ColorScan> void performCalibration(Collection<T> localScans) throws VariableException {

    try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
      ChromaModuleInfo chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();

      if (chromaModuleInfo == null) {
        throw new VariableException(VariableException.CALIBRATION_FAILURE, "missing device data in db");
      }

      GlossMeasurement glossMeasurement;
      JsonObject rawObject = chromaModuleInfo.getRawObject();
      Illuminants illuminants = Illuminants.D65;
      Observer observer = Observer.TEN_DEGREE;

      Iterator<T> iterator = localScans.iterator();
      T currentScan = iterator.next();
      float[] currentScanFloats = MatrixUtils.toFloatArray(currentScan.getRawColor());
      if (currentScan.getGloss() != null) {
        SpectralScanEvent glossSpectralScanEvent = new SpectralScanEvent(
          getPeripheral(),
          currentScanFloats,
          currentScan.getGloss().getAmbientSense(),
          currentScan.getGloss().getAmbientGloss(),
          currentScan.getUV() == null ? null : currentScan.getUV().toRaw()
        );
        // The white scan's own raw values serve as the calibration for its gloss computation.
        glossMeasurement = GlossMeasurement.create(glossSpectralScanEvent, chromaModuleInfo, currentScanFloats);
      } else {
        glossMeasurement = null;
      }

      // Only ambient correction applies here: the white scan is itself the reference, so there is
      // nothing to white-correct against.
      LabColor calcLab = this.computeNativeSpectrum(chromaModuleInfo, glossMeasurement, currentScanFloats, currentScan.getUV(), null, flagAmbientCorrection).toLab(illuminants, observer);
      // The reference Lab comes from the JSON "white" entries, using the same D65 and 10°
      // settings.
      LabColor lab = SpectroInfo.computeLab("white", illuminants, observer, rawObject);
      double delta = lab.compare(ColorDelta.Types.DeltaE2000, calcLab);
      // The white tolerance (6.0) is looser than the 1.0 used for the verification tiles below.
      if (delta <= 6.0D) {
        Float referenceGloss = SpectroInfo.averageValue("white_gloss", rawObject);
        if (referenceGloss != null && glossMeasurement != null) {
          float glossDelta = Math.abs(referenceGloss - glossMeasurement.getGloss());
          if (!(glossDelta < 0.15)) {
            throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white tile gloss tolerance");
          }
        }
      } else {
        throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white tile tolerance");
      }

      // the white tile scan is the reference for the verification tiles
      if (iterator.hasNext()) {
        T tileScan = iterator.next();
        float[] tileScanFloats = MatrixUtils.toFloatArray(tileScan.getRawColor());
        GlossMeasurement tileGloss;
        if (tileScan.getGloss() != null) {
          SpectralScanEvent glossSpectralScanEvent = new SpectralScanEvent(
            getPeripheral(),
            tileScanFloats,
            tileScan.getGloss().getAmbientSense(),
            tileScan.getGloss().getAmbientGloss(),
            tileScan.getUV() == null ? null : tileScan.getUV().toRaw()
          );
          // Tile gloss is computed against the white scan's raw values, the same reference the
          // white correction uses below.
          tileGloss = GlossMeasurement.create(glossSpectralScanEvent, chromaModuleInfo, MatrixUtils.toFloatArray(currentScan.getRawColor()));
        } else {
          tileGloss = null;
        }

        String tileName = getVerificationTile(1);
        // Both flags are set (4 | 8 = 12), and currentScan, the white scan, is passed so
        // computeNativeSpectrum can build the correction factor from it.
        calcLab = this.computeNativeSpectrum(chromaModuleInfo, tileGloss, tileScanFloats, tileScan.getUV(), currentScan, flagAmbientCorrection | flagWhiteCorrection).toLab(illuminants, observer);
        delta = SpectroInfo.computeLab(tileName, illuminants, observer, rawObject).compare(ColorDelta.Types.DeltaE2000, calcLab);
        if (delta <= 1D) {
          Float referenceGloss = SpectroInfo.averageValue(tileName + "_gloss", rawObject);
          if (referenceGloss != null && tileGloss != null) {
            float glossDelta = Math.abs(referenceGloss - tileGloss.getGloss());
            if (!(glossDelta < 0.15)) {
              // Copies the shared error constant with a gloss-specific message; a color delta
              // failure throws the constant itself.
              throw VariableException.GREEN_VERIFICATION_ERROR.copy("Failed Green Tile (Gloss) Tolerance");
            }
          }
        } else {
          throw VariableException.GREEN_VERIFICATION_ERROR;
        }
      }

      // The second verification tile goes through the same steps and reports the blue verification
      // error.
      if (iterator.hasNext()) {
        T tileScan = iterator.next();
        float[] tileScanFloats = MatrixUtils.toFloatArray(tileScan.getRawColor());
        GlossMeasurement tileGloss;
        if (tileScan.getGloss() != null) {
          SpectralScanEvent glossSpectralScanEvent = new SpectralScanEvent(
            getPeripheral(),
            tileScanFloats,
            tileScan.getGloss().getAmbientSense(),
            tileScan.getGloss().getAmbientGloss(),
            tileScan.getUV() == null ? null : tileScan.getUV().toRaw()
          );
          tileGloss = GlossMeasurement.create(glossSpectralScanEvent, chromaModuleInfo, MatrixUtils.toFloatArray(currentScan.getRawColor()));
        } else {
          tileGloss = null;
        }

        String tileName = getVerificationTile(2);
        calcLab = this.computeNativeSpectrum(chromaModuleInfo, tileGloss, tileScanFloats, tileScan.getUV(), currentScan, flagAmbientCorrection | flagWhiteCorrection).toLab(illuminants, observer);
        delta = SpectroInfo.computeLab(tileName, illuminants, observer, rawObject).compare(ColorDelta.Types.DeltaE2000, calcLab);
        if (delta <= 1) {
          Float referenceGloss = SpectroInfo.averageValue(tileName + "_gloss", rawObject);
          if (referenceGloss != null && tileGloss != null) {
            float glossDelta = Math.abs(referenceGloss - tileGloss.getGloss());
            if (!(glossDelta < 0.15)) {
              throw VariableException.BLUE_VERIFICATION_ERROR.copy("Failed Blue Tile (Gloss) Tolerance");
            }
          }
        } else {
          throw VariableException.BLUE_VERIFICATION_ERROR;
        }
      }

      // Reached only after every tolerance passed. The white sense values, plus gloss, ambient and
      // UV when present, go to the device; then the counters are read back and persisted.
      BlueGeckoController ble = bleService.requireBle(getPeripheral());
      this.writeScanCharacteristics(currentScan);
      byte[] result = ble.get("baf9126c-68d0-413a-884f-d1da34bee3fc");
      SpectroScanCountEvent event = new SpectroScanCountEvent(getPeripheral(), result);
      // Throws NullPointerException when the counters were never populated, e.g. after connect
      // took the legacy path.
      Objects.requireNonNull(this.scanCount).setScanCounts(event.getLifetimeScanCount(), event.getLastCalibratedScanCount());
      SpectroInfo.saveScanCount(chromaModuleInfo, this.scanCount);
      // Stores the white scan as the new calibration sense values, together with its gloss and raw
      // UV.
      SpectroInfo.saveGlossCalibration(chromaModuleInfo, MatrixUtils.toFloatArray(currentScan.getRawColor()), glossMeasurement, currentScan.getUV() != null ? currentScan.getUV().toRaw() : null);
    }
  }

  /**
   * Replaces the counters with a new instance each time, so a ScanCount returned earlier by
   * getScanCounts keeps the old values.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(SpectroScanCountEvent scanCountEvent) {
    scanCount = new ScanCount(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount());
  }

  /**
   * After the superclass handles the event, any pending request fails with DEVICE_NOT_CONNECTED.
   * This happens for every connection state event received, whatever the new state.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  @Override
  public void onEvent(ConnectionStateChangedEvent event) {
    super.onEvent(event);
    if (this.colorCaptureListener != null) {
      this.dispatchResult(null, new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
    }
  }

  /**
   * Turns a raw scan into a SpectroScan. It computes gloss against the stored correction factor,
   * builds all batched colors, adds the delta to the stored calibration and dispatches the result.
   * A VariableException goes to the error listener as it is; any other exception becomes code -1.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(SpectralScanEvent event) {
    // Only the local copy is incremented; performCalibration reads the device counters again.
    if (scanCount != null) {
      scanCount.incrementLifetimeScanCount();
    }

    try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
      // copyFromRealm detaches the record, so its values stay usable after the Realm closes at the
      // end of the try block.
      ChromaModuleInfo chromaModuleInfo = realm.copyFromRealm(
        Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst())
      );
      float[] priorCalibration = chromaModuleInfo.getCorrectionFactor();
      GlossMeasurement gloss = GlossMeasurement.create(event, chromaModuleInfo, priorCalibration);

      JsonObject rawObject = chromaModuleInfo.getRawObject();
      // The scan's batch is that of the first filtered output space. A computed color of that
      // batch must carry a spectral curve, or get() throws and the scan fails with code -1.
      String batch = SpectroInfo.getFilteredOutputSpaces(rawObject).get(0).getBatch();

      SpectralCurve averagedWhiteTile = SpectroInfo.averageCurve("white", chromaModuleInfo.getRawObject());
      List<BatchedColor> colors = computeBatchedColors(event.getSenseValues(), new UVMeasurement(event.getUvSenseValues()), gloss);

      SpectroScan scan = new SpectroScan(
        getScanType(), chromaModuleInfo.getSerial(), chromaModuleInfo.getModel(),
        batch, this.batteryVoltage, event.getSenseValues(), ByteUtilities.floatArrayToDoubleArray(priorCalibration),
        averagedWhiteTile.getRawData(),
        Objects.requireNonNull(colors.stream()
          .filter(c -> c.getBatch().equals(batch) && c.getSpectralCurve() != null)
          .findFirst().get().getSpectralCurve()),
        this.scanCount == null ? -1 : this.scanCount.getLifetimeScanCount(),
        chromaModuleInfo.getGlossMeasurement(),
        colors,
        event.getUvSenseValues(),
        chromaModuleInfo.getUvMeasurement()
      );
      scan.setGloss(gloss);

      // The value is -1 when no custom correction is stored and 100.0 when the comparison throws.
      scan.setDeltaToUncorrected(computeShutterDeltaE(event, gloss, scan.getUV(), rawObject));

      dispatchResult(scan, null);
    } catch (VariableException ex) {
      dispatchResult(null, ex);
    } catch (Exception ex) {
      Log.e("Variable-SDK", "SpectralScanEvent processing failed", ex);
      dispatchResult(null, new VariableException(-1, "Scan processing failed: " + ex.getMessage()));
    }
  }

  /**
   * Rebuilds a SpectralScanEvent from a stored scan's raw color, gloss and UV, and reprocesses it
   * synchronously on the calling thread through onEvent. The result therefore reaches the new
   * listeners like a live scan, and the local lifetime count is incremented as well.
   */
  @Override
  public void recompute(ColorScan colorScan, OnColorCaptureListener onColorCaptureListener, OnErrorListener errorListener) {
    this.colorCaptureListener = onColorCaptureListener;
    this.errorListener = errorListener;
    float[] currentScanFloats = MatrixUtils.toFloatArray(colorScan.getRawColor());
    GlossMeasurement gloss = colorScan.getGloss();
    UVMeasurement uv = colorScan.getUV();
    SpectralScanEvent event = new SpectralScanEvent(
      getPeripheral(),
      currentScanFloats,
      gloss == null ? null : gloss.getAmbientSense(),
      gloss == null ? null : colorScan.getGloss().getAmbientGloss(),
      uv != null ? uv.toRaw() : null
    );
    this.onEvent(event);
  }

  /**
   * Model "17.0" uses its own verification tile names, while other models use "green" and "blue".
   * Any index other than 1 maps to the second tile.
   */
  private final String getVerificationTile(int tileIndex) {
    if (getModel().equals("17.0")) {
      return tileIndex == 1 ? "white_tile_verification" : "blue_tile_verification";
    } else {
      return tileIndex == 1 ? "green" : "blue";
    }
  }

  /**
   * Writes each value as an unsigned 16-bit big-endian number: 0.2 is subtracted and the result scaled by 65535.
   *
   * @param stream     output stream to write into
   * @param values     values to encode
   */
  protected void writeRawColor(ByteArrayOutputStream stream, double[] values) throws IOException {
    for (int i = 0; i < values.length; i++) {
      // For example, 0.7 becomes round(0.5 × 65535) = 32768 and is written as two bytes, high byte
      // first. The char cast keeps only the low 16 bits, so values outside 0.2 to 1.2 wrap around
      // instead of clamping.
      byte[] input = ByteUtilities.charToByteArrayBE((char) Math.round((values[i] - 0.2) * 65535.0));
      stream.write(input);
    }
  }

  /**
   * write gloss sense values to specified output stream and returning values written
   */
  protected float[] writeGloss(ByteArrayOutputStream stream, GlossMeasurement glossMeasurement) throws IOException {
    // Uses the same 16-bit encoding as writeRawColor and returns the raw values it wrote.
    float[] values = glossMeasurement.toRaw();
    for (int i = 0; i < values.length; i++) {
      byte[] input = ByteUtilities.charToByteArrayBE((char) Math.round((values[i] - 0.2) * 65535.0));
      stream.write(input);
    }
    return values;
  }

  /**
   * The payload is the raw color encoding followed by the gloss encoding, when present, written to
   * one characteristic. Ambient gloss (rounded to a 16-bit integer) and raw UV go to their own
   * characteristics, but only when the firmware exposes them. IO errors are only printed.
   */
  protected void writeScanCharacteristics(ColorScan currentScan) {
    double[] rawColor = currentScan.getRawColor();
    // The initial capacity fits two bytes per raw value; gloss bytes grow the buffer.
    try (ByteArrayOutputStream stream = new ByteArrayOutputStream(rawColor.length * 2)) {
      writeRawColor(stream, rawColor);
      if (currentScan.getGloss() != null) {
        writeGloss(stream, currentScan.getGloss());
      }
      byte[] byteArr = stream.toByteArray();
      logDebug(" peripheral (" + this.getSerial() + ") content-length: " + byteArr.length + " contents: " + Arrays.toString(byteArr));
      bleService.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", byteArr);
      if (bleService.hasCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5b") && currentScan.getGloss() != null && currentScan.getGloss().getAmbientGloss() != null) {
        bleService.writeCharacteristic(
          getPeripheral(),
          "5357adb6-c11c-4c19-8bc0-a7c146003e5b",
          ByteUtilities.charToByteArrayBE((char) Math.round(currentScan.getGloss().getAmbientGloss()))
        );
      }
      if (bleService.hasCharacteristic(getPeripheral(), "96b46f89-d953-48b6-9864-0d14c087dd8b") && currentScan.getUV() != null) {
        bleService.writeCharacteristic(getPeripheral(), "96b46f89-d953-48b6-9864-0d14c087dd8b", ByteUtilities.unsignedIntsToByteArrayBE(currentScan.getUV().toRaw()));
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  protected void dispatchResult(ColorScan colorScan, VariableException ex) {
    // The listeners are taken and reset now, so a request made before the dispatch runs keeps its
    // own listeners.
    OnColorCaptureListener colorCaptureListener = this.colorCaptureListener;
    OnErrorListener errorListener = this.errorListener;
    this.errorListener = null;
    this.colorCaptureListener = null;
    ThreadMarshaller.dispatch(() -> {
      if (colorScan != null) {
        if (colorCaptureListener != null) {
          // A scan with a spectral curve goes to onSpectrumCapture, otherwise to onColorCapture.
          // Without a scan, only a non-null error reaches onError, so a call with both arguments
          // null just drops the listeners.
          if (colorScan.getSpectralCurve() != null) {
            colorCaptureListener.onSpectrumCapture(this, colorScan);
          } else {
            colorCaptureListener.onColorCapture(this, colorScan);
          }
        }
      } else if (ex != null && errorListener != null) {
        errorListener.onError(ex);
      }
    });
  }

  /**
   * Merges the colors of one batch and model: spectral curves are averaged (plus their Lab values for every
   * illuminant), otherwise the Lab colors are averaged.
   *
   * @return list of Batched colors (same LabIlluminant or same type of SpectralCurve instances)
   */
  @SuppressWarnings("unchecked")
  private static List<BatchedColor> mergeBatchedColors(String batch, String modelId, List<? extends BatchedColor> colors) {
    // A single color is returned as it is, without adding Lab entries.
    if (colors.size() == 1) {
      return (List<BatchedColor>) colors;
    }
    List<BatchedColor> colorBuffer = new ArrayList<>();
    // The first color decides the merge kind, and every color in the group is handled that way.
    if (colors.get(0).getSpectralCurve() != null) {
      SpectralCurve averagedCurve = colors.stream().map(c -> c.getSpectralCurve()).collect(Collectors.collectingAndThen(Collectors.toList(), i -> SpectralCurve.average(i)));
      colorBuffer.add(averagedCurve);
      // The averaged curve adds one entry plus a 2° and a 10° Lab entry for each illuminant, so n
      // illuminants give 2n + 1 entries.
      Arrays.stream(Illuminants.values()).forEach(illuminant -> {
        colorBuffer.add(new BatchColor(batch, modelId, averagedCurve.toLab(illuminant, Observer.TWO_DEGREE)));
        colorBuffer.add(new BatchColor(batch, modelId, averagedCurve.toLab(illuminant, Observer.TEN_DEGREE)));
      });
    } else {
      // Non-spectral groups collapse into a single averaged Lab entry.
      LabColor averagedLab = Lab.average(colors.stream().map(c -> c.getLabColor()).collect(Collectors.toList()));
      colorBuffer.add(new BatchColor(batch, modelId, averagedLab));
    }
    return colorBuffer;
  }

  /**
   * build all available batches based on the passed in sense values
   *
   * @param senseValues  field sense values
   */
  protected List<BatchedColor> computeBatchedColors(float[] senseValues, UVMeasurement uvMeasurement, GlossMeasurement glossMeasurement) {
    try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
      ChromaModuleInfo chromaModuleInfo = realm.copyFromRealm(
        Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst())
      );
      // Searchable output spaces run in ascending priority. Each one passes through its ANN stages
      // with white correction and a correction factor built from the stored calibration, gloss and
      // UV. Lab outputs become a BatchColor, spectral outputs become a curve with negatives
      // clamped to 0 and values rounded to 8 decimals, and other formats are logged and dropped.
      return SpectroInfo.getOutputSpaces(chromaModuleInfo.getRawObject()).stream()
        .filter(outputSpace -> outputSpace.canSearch())
        .sorted((a, b) -> a.getPriority() - b.getPriority())
        .map(outputSpace -> {
          float[] priorCalibration = outputSpace.buildCorrectionFactor(
            chromaModuleInfo.getSerial(),
            chromaModuleInfo.getCorrectionFactor(),
            chromaModuleInfo.getGlossMeasurement(),
            chromaModuleInfo.getUvMeasurement()
          );
          float[] correctedField = new CorrectionPipeline(Variable.instance().getConfiguration().getApplicationContext(), outputSpace.getAnnStages(), senseValues)
            .setGlossMeasurement(glossMeasurement)
            .setUvMeasurement(uvMeasurement)
            .setScaleFactors(priorCalibration)
            .setFlags(flagWhiteCorrection)
            .runPipeline();
          if (outputSpace.isLab()) {
            Pair<Illuminants, Observer> illuminantObserver = outputSpace.getIlluminantObserver();
            return new BatchColor(
              outputSpace.getBatch(), outputSpace.getPackageName(),
              new Lab(
                correctedField[0], correctedField[1], correctedField[2],
                illuminantObserver.first, illuminantObserver.second
              )
            );
          } else if (outputSpace.isSpectrum()) {
            MatrixUtils.applyMinimum(correctedField, 0);
            Pair<Integer, Integer> startStep = outputSpace.getStartStep();
            return new SpectralCurve(
              outputSpace.getBatch(), outputSpace.getPackageName(),
              MatrixUtils.roundDecimals(MatrixUtils.toDoubleArray(correctedField), 8), startStep.first, startStep.second
            );
          } else {
            Log.w("Variable-SDK", String.format("Output Space (%s) (%s) has unsupported output format", outputSpace.getBatch(), outputSpace.getPriority()));
            return null;
          }
        }).filter(Objects::nonNull)
        /* group by batch and model id; each group => list of colors */
        .collect(Collectors.groupingBy(batchedColor -> batchedColor.getBatch() + ":" + batchedColor.getModelID())).entrySet()
        .stream()
        /* based on the batch and model => pass group to {@link mergeBatchedColors} to aggregate the color data. */
        .map(e -> {
          String[] details = e.getKey().split(":");
          return mergeBatchedColors(details[0], details[1], e.getValue());
        })
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
    }
  }

  /**
   * compute native spectrum by passing through entire flow of transformations including gloss and uv corrections.
   */
  protected SpectralCurve computeNativeSpectrum(ChromaModuleInfo chromaModuleInfo, GlossMeasurement localGlossMeasurement, float[] senseValues, UVMeasurement uvMeasurement, ColorScan whiteScan, long correctionFlags) {
    // Fails fast with a NullPointerException when white correction is requested without a white
    // scan.
    if ((correctionFlags & flagWhiteCorrection) == flagWhiteCorrection) {
      Objects.requireNonNull(whiteScan, "field white scan is null, when needing to apply correction");
    }
    Log.d(
      "Variable-SDK",
      "computeNativeSpectrum.start" +
        " sense_values: " + Arrays.toString(senseValues) +
        " gloss: " + localGlossMeasurement
    );
    // Each filtered output space turns the same sense values into a curve, and the curves are
    // averaged into one native spectrum.
    SpectralCurve averaged = SpectralCurve.average(
      SpectroInfo.getFilteredOutputSpaces(chromaModuleInfo.getRawObject()).stream()
        .map(nativeOutputSpace -> {
          float[] priorCalibration = null;
          // Without a white scan the pipeline receives null scale factors.
          if (whiteScan != null) {
            priorCalibration = nativeOutputSpace.buildCorrectionFactor(
              chromaModuleInfo.getSerial(),
              MatrixUtils.toFloatArray(whiteScan.getRawColor()),
              whiteScan.getGloss(),
              whiteScan.getUV()
            );
          }
          float[] scaledValues = new CorrectionPipeline(Variable.instance().getConfiguration().getApplicationContext(), nativeOutputSpace.getAnnStages(), senseValues)
            .setGlossMeasurement(localGlossMeasurement)
            .setUvMeasurement(uvMeasurement)
            .setScaleFactors(priorCalibration)
            .setFlags(correctionFlags)
            .runPipeline();
          // Negative pipeline outputs are clamped to 0 before averaging.
          MatrixUtils.applyMinimum(scaledValues, 0);

          Log.d("Variable-SDK", String.format("computeNativeSpectrum [%s] correction: %s  input: %s output: %s", nativeOutputSpace.getOutputSpace(), Arrays.toString(priorCalibration), Arrays.toString(senseValues), Arrays.toString(scaledValues)));
          Pair<Integer, Integer> startStep = nativeOutputSpace.getStartStep();
          return new SpectralCurve(
            nativeOutputSpace.getBatch(), nativeOutputSpace.getPackageName(), MatrixUtils.toDoubleArray(scaledValues), startStep.first, startStep.second
          );
        })
        .collect(Collectors.toList())
    );
    Log.d("Variable-SDK", "computeNativeSpectrum.end averaged_curve: " + Arrays.toString(averaged.getRawData()));
    return Objects.requireNonNull(averaged, "missing native output space(s)");
  }

  /**
   * Measures how far the new scan lies from the stored calibration sense values. Both are run
   * through computeNativeSpectrum with ambient correction only and the same UV measurement, then
   * compared as D65 and 10° Lab by DeltaE 2000. Without a custom correction it returns -1. Any
   * exception, including a missing record, is logged and gives 100.0.
   */
  protected double computeShutterDeltaE(SpectralScanEvent event, GlossMeasurement glossMeasurement, UVMeasurement uvMeasurement, JsonObject rawInfo) throws VariableException {
    // compute delta between the new sense values and existing shutter calibration ones
    try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
      ChromaModuleInfo chromaModuleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
      if (!chromaModuleInfo.hasCustomCorrection()) {
        Log.d("Variable-SDK", "missing previous field calibration (marking as ∆E as -1).");
        return -1;
      }
      float[] fieldCalibration = Objects.requireNonNull(chromaModuleInfo.getCorrectionFactor(), "missing calibration sense values");
      SpectralCurve priorCurve = computeNativeSpectrum(chromaModuleInfo, chromaModuleInfo.getGlossMeasurement(), fieldCalibration, uvMeasurement, null, flagAmbientCorrection);
      LabColor lab1 = priorCurve.toLab(Illuminants.D65, Observer.TEN_DEGREE);
      LabColor lab2 = computeNativeSpectrum(chromaModuleInfo, glossMeasurement, event.getSenseValues(), uvMeasurement, null, flagAmbientCorrection).toLab(Illuminants.D65, Observer.TEN_DEGREE);
      double delta = lab1.compare(ColorDelta.Types.DeltaE2000, lab2);
      Log.d("Variable-SDK", "calculated difference if shutter is closed:  " + delta);
      return delta;
    } catch (Exception e) {
      Log.e("Variable-SDK", "error", e);
      return 100.0;
    }
  }

  /**
   * No calibration is required for this controller, which turns off the calibration checks in
   * isCalibrated and requestColorScan.
   */
  @Override
  protected boolean requiresCalibration() {
    return false;
  }

  /**
   * Three scans are expected: the white tile followed by the two verification tiles, matching the
   * order performCalibration reads them in.
   */
  @Override
  public int getCalibrationScanCount() {
    return 3;
  }
}
