/*
 * Reconnects to one known Bluetooth address. start launches a low-power LE scan filtered to that
 * address, and the first scan result stops the scan and begins a connection whose state and ready
 * events go to ColorInstrumentModule. A failed connection restarts the scan unless cancel has been
 * called, so the task keeps retrying until the device is ready or the task is cancelled.
 */
package com.welnemex;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.util.CancelableTask;

import java.util.Collections;
import java.util.List;

class LowPowerSearchAndConnect extends ScanCallback implements CancelableTask {
  private final ColorInstrumentModule colorInstrumentModule;
  private final ConnectionManager connectionManager;
  /**
   * Set on the first result and cleared on ready or on failure, so results that arrive before
   * stopLeScan takes effect do not start a second connection.
   */
  private boolean isConnecting = false;
  private boolean cancelled = false;

  private String bluetoothAddress;

  private LowPowerSearchAndConnect(ColorInstrumentModule colorInstrumentModule, String bluetoothAddress, ConnectionManager connectionManager) {
    this.colorInstrumentModule = colorInstrumentModule;
    this.bluetoothAddress = bluetoothAddress;
    this.connectionManager = connectionManager;
  }

  public static LowPowerSearchAndConnect start(ColorInstrumentModule colorInstrumentModule, String bluetoothAddress) {
    return new LowPowerSearchAndConnect(colorInstrumentModule, bluetoothAddress, Variable.instance().getConnectionManager()).startScan();
  }


  /**
   * Returns this so start can build and launch the task in one expression; the failure callback
   * calls it again to resume scanning.
   */
  private LowPowerSearchAndConnect startScan() {
    List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(bluetoothAddress).build());
    ScanSettings scanSettings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        .build();
    connectionManager.getBluetoothLEService().startLeScan(filters, scanSettings, this);
    return this;
  }

  @Override
  public void onScanResult(int callbackType, ScanResult result) {
    super.onScanResult(callbackType, result);
    if (isConnecting) {
      return;
    }
    isConnecting = true;
    connectionManager.getBluetoothLEService().newBluetoothDevice(result);
    connectionManager.getBluetoothLEService().stopLeScan(this);
    android.util.Log.d(ColorInstrumentModule.SDK_TAG, "found device from low-power scan");
    connectionManager.connect(result.getDevice(), new DeviceConnectionListener() {
      @Override
      public void onStateChange(int previousState, int currentState, Object data) {
        colorInstrumentModule.onStateChange(previousState, currentState, data);
      }

      @Override
      public void onDeviceReady(ColorInstrument instrument) {
        isConnecting = false;
        colorInstrumentModule.onDeviceReady(instrument);
      }
    }, e -> {
      isConnecting = false;
      // connection failed: scan again for the device, unless the task was cancelled meanwhile
      if (!cancelled) {
        startScan();
      }
    });
  }


  @Override
  public void onScanFailed(int errorCode) {
    super.onScanFailed(errorCode);
  }

  public boolean isConnecting() {
    return isConnecting;
  }

  @Override
  public void cancel() {
    cancelled = true;
    connectionManager.getBluetoothLEService().stopLeScan(this);
  }

  public String getBluetoothAddress() {
    return bluetoothAddress;
  }

  @Override
  public boolean isRunning() {
    return true;
  }
}
