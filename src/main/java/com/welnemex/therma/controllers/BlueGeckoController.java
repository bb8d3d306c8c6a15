package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.InternalConnectionStateChangedEvent;
import com.welnemex.therma.util.BleConnectionCompat;
import com.welnemex.therma.util.BlueRadUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * Because how easy android makes it we run {@link BlueGeckoController} commands through a carefully crafted
 * {@link OperationManager}.
 */

public class BlueGeckoController extends BluetoothGattCallback {

    /**
     * Numeric device-type codes as returned by the callback's getDeviceType(); THERMA_3_LITE is
     * checked in has().
     */
    public interface Devices {

        int THERMA_2 = 1;

        int THERMA_3 = 16;

        int THERMA_3_LITE = 17;

        int COLOR_MUSE_1_V6 = 21;

        int COLOR_MUSE = 0;

        int COLOR_MUSE_2 = 7;

        int COLOR_MUSE_PRO = 3;

        int GEN_3 = 19;

        int S45 = 20;
        int SPECTRO = 2;

        int RADIUS_2 = 18;
    }

    /**
     * BluetoothGatt.GATT_ERROR, which the public SDK hides.
     */
    private static final int GATT_ERROR = 133;

    private final com.welnemex.therma.controllers.callbacks.BluetoothGattCallback mCallback;
    private BluetoothGatt mBluetoothGatt;
    AdvertisingPacket advertisingData;
    private boolean isConnected;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mUserDisconnect = false;
    /**
     * Counts reconnect attempts after an unexpected disconnect. Only the first attempt (0 -> 1 <
     * 2) reconnects; discovering the expected service resets it to 0, and a user disconnect sets
     * it to 4 so none happen.
     */
    private int connectionRetries = 0;

    /**
     * Monitor shared by waitForTransmission() and onCharacteristicRead(): the reader waits on it
     * and the read callback stores the status and notifies.
     */
    private final AtomicInteger mStatusCode = new AtomicInteger();
    private final Integer mDeviceType;
    /**
     * Set by onConnectionStateChange on STATE_DISCONNECTED so the 2 second fallback in
     * disconnect() does not run teardown a second time.
     */
    private boolean didDisconnect;

    private int rssiStrength;

    BlueGeckoController(com.welnemex.therma.controllers.callbacks.BluetoothGattCallback callback) {
        mDeviceType = callback.getDeviceType();
        // Floor value until a successful onReadRemoteRssi or the advertising constructor provides
        // a real reading.
        rssiStrength = -100;
        mCallback = callback;
    }

    BlueGeckoController(com.welnemex.therma.controllers.callbacks.BluetoothGattCallback callback, AdvertisingPacket advertisingPacket, int rssi) {
        this(callback);
        rssiStrength = rssi;
        advertisingData = advertisingPacket;
    }

    public AdvertisingPacket getAdvertisingData() {
        return advertisingData;
    }

    /**
     * Only queues the connection; the GATT connect itself happens in perform() when the queue
     * reaches this operation.
     */
    public void connect(Context context, BluetoothDevice device) {
        OperationManager.request(new ConnectionOperation(device, context));
    }

    /**
     * Below Android 8 there is no callback for when the connection priority changes. For this reason, on those
     * versions the operation is completed internally after a delay.
     */
    public void requestConnectionPriority(int connectionPriority) {
        if (null == mBluetoothGatt) {
            return;
        }

        OperationManager.request(new ConnectionPriorityChangeOperation(mBluetoothGatt.getDevice(), connectionPriority));
    }

    public void requestMTU(int size) {
        if (null == mBluetoothGatt) {
            return;
        }

        OperationManager.request(new MtuOperation(mBluetoothGatt.getDevice(), size));
    }

    public void requestRSSI() {
        if (null == mBluetoothGatt) {
            return;
        }

        OperationManager.request(new ReadSignalStrengthOperation(mBluetoothGatt.getDevice()));
    }


    /**
     *
     * State change is handled internally
     */
    void disconnect(final BluetoothDevice device) {
        // Ignored unless a GATT is open, connected or still connecting, and the device matches it,
        // so a stale or foreign device never starts the disconnect timers.
        if (mBluetoothGatt != null && device.equals(mBluetoothGatt.getDevice())) {
            Log.d("com.welnemex.therma", "disconnected isConnected: " + isConnected + " addr: " + mBluetoothGatt.getDevice().getAddress());
            mUserDisconnect = true;
            // normally incremented in onConnectionStateChange() and set to zero on
            // successful discovery of services; set high so no reconnect is attempted
            connectionRetries = 4;
            didDisconnect = false;

            // Fallback in case the stack never reports STATE_DISCONNECTED: after 2 seconds close
            // the GATT and post the disconnected event anyway, with status 0.
            mMainHandler.postDelayed(() -> {
                if (!didDisconnect && mBluetoothGatt != null) {
                    teardown(device, 0);
                }
            }, TimeUnit.SECONDS.toMillis(2));
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Must run only while mBluetoothGatt is non-null; it closes and drops the GATT, so a later
     * connect() builds a new one through connectGatt.
     */
    private void teardown(BluetoothDevice device, int status) {
        setConnected(false);
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mUserDisconnect = false;
        EventBus.getDefault().post(new ConnectionStateChangedEvent(device, BluetoothGatt.STATE_DISCONNECTED, status, BlueGeckoController.this));
    }

    /**
     * @return signal strength. This value is updated after the onReadRemoteRssi callback receives a valid
     * signal strength.
     */
    public int getRssiStrength() {
        return rssiStrength;
    }

    /**
     * @param rssiStrength signal strength.
     * This value is updated after the onReadRemoteRssi callback receives a valid signal strength.
     */
    public void setRssiStrength(int rssiStrength) {
        this.rssiStrength = rssiStrength;
    }

    /**
     * Tracks connection state and, on a real change, drops this device's pending queued messages
     * (keyed by the address hash) and completes the current operation if it belongs to this
     * device, so a lost link cannot leave the queue waiting on a callback that will never arrive.
     */
    private void setConnected(boolean connected) {

        // only flush command queue if state is different
        if (connected != isConnected) {

            if (mBluetoothGatt != null) {
                OperationManager.mHandler.removeMessages(mBluetoothGatt.getDevice().getAddress().hashCode());
            }

            Operation operation = OperationManager.getCurrentOperation();

            if (operation != null && mBluetoothGatt != null && operation.getBluetoothDevice().equals(mBluetoothGatt.getDevice())) {
                OperationManager.operationComplete();
            }
        }

        // Assigned even when unchanged; the flush above only runs on a transition.
        isConnected = connected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public int getDeviceType() {
        return mCallback.getDeviceType();
    }

    private UUID getServiceUUID() {
        return UUID.fromString(mCallback.getServiceUUID());
    }

    /**
     * BLE client characteristic configuration allows the client to configure the server to
     * send indications or notifications.
     *
     * @return false if there is no bluetooth gatt connection.
     */
    public boolean registerForNotification(final String characteristicUuid) {

        if (null == mBluetoothGatt) {
            return false;
        }
        OperationManager.request(new EnablesNotificationsOperation(mBluetoothGatt.getDevice(), characteristicUuid));
        return true;
    }

    /**
     * Check if characteristic is available in gatt.
     *
     * @return true if the characteristic does exist in bluetooth device. Always returns true if there is no
     * gatt connection yet.
     */
    public boolean has(String characteristicUuid) {
        if (null == mBluetoothGatt) {
            return true;
        }

        // Therma 3 Lite always reports this characteristic as unavailable
        if (mDeviceType == BlueGeckoController.Devices.THERMA_3_LITE && characteristicUuid.equals("dffa1ad2-4c57-4bb7-b015-c3a388d98cc7")) {
            return false;
        }

        final UUID serviceUUID = getServiceUUID();
        final UUID charUUID = UUID.fromString(characteristicUuid);

        // Throws NullPointerException when the configured service is absent from the discovered
        // services.
        return Objects.requireNonNull(mBluetoothGatt.getService(serviceUUID),
                "gatt service is missing").getCharacteristic(charUUID) != null;
    }

    public void read(final String characteristicUuid) {

        if (null == mBluetoothGatt) {
            return;
        }
        OperationManager.request(new ReadOperation(mBluetoothGatt.getDevice(), characteristicUuid));
    }

    public void write(final String characteristicUuid, final byte[] bytes, int idx,  int length) {
        if (null == mBluetoothGatt) {
            return;
        }

        // idx and length are not used
        OperationManager.request(new WriteOperation(mBluetoothGatt.getDevice(), characteristicUuid, bytes));
    }

    /**
     * Requests a read of the characteristic and waits up to 3 seconds before returning its cached value.
     */
    @Deprecated
    public byte[] get(final String characteristicUUID) {
        read(characteristicUUID);
        return waitForTransmission(getServiceUUID(), characteristicUUID, 3000);
    }

    /**
     * Loops until a non-null value is read, with no limit on retries while the device stays
     * connected, and gives null once the link is down; the calling thread blocks for that whole
     * time, so never call it on the main thread.
     */
    public byte[] requireGet(final String characteristicUuid, final int timeoutMillis) {
        byte[] returnBytes;
        do {
            returnBytes = get(characteristicUuid, timeoutMillis);
            Log.d("com.welnemex.therma", "uuid: " + characteristicUuid + " val: " + Arrays.toString(returnBytes));
        } while (returnBytes == null && isConnected);

        return returnBytes;
    }

    /**
     * Requests a read and blocks for up to the given number of milliseconds.
     */
    public byte[] get(final String characteristicUUID, final int timeoutMillis) {
        read(characteristicUUID);
        return waitForTransmission(getServiceUUID(), characteristicUUID, timeoutMillis);
    }

    public void sendConnectionConfirm() {
        write("3a796671-b41b-4b54-a929-00f880c8833b", new byte[] { 1 }, 0, 1);
    }

    /**
     *
     * warning: ENSURE THIS RUNS IN BACKGROUND THREAD
     *
     * waits on the mStatusCode monitor
     */
    private byte[] waitForTransmission(UUID serviceUUID, String characteristicUUID, int timeoutMillis) {
        byte[] val;
        synchronized (mStatusCode) {

            try {

                // A notify sent before this wait starts is lost, and the wait then runs for the
                // full timeout.
                mStatusCode.wait(timeoutMillis);
                val = BlueRadUtil.getValue(mBluetoothGatt, serviceUUID, UUID.fromString(characteristicUUID));
            } catch (InterruptedException e) {

                e.printStackTrace();
                return null;
            }
        }

        return val;
    }

    /**
     * Synchronously executes the desired operation.
     *
     * @return false if there is a problem with executing the operation.
     */
    boolean perform(Operation operation) {

        if (operation instanceof DiscoveryOperation) {

            // DiscoveryOperation, ReadOperation, WriteOperation and EnablesNotificationsOperation
            // call mBluetoothGatt without a null check; they are only queued while a GATT exists.
            return mBluetoothGatt.discoverServices();

        } else if (operation instanceof ReadOperation) {

            return BlueRadUtil.read(mBluetoothGatt, getServiceUUID(), ((ReadOperation) operation).getCharacteristicUUID());

        } else if (operation instanceof WriteOperation) {
            WriteOperation writeOperation = (WriteOperation) operation;
            return BlueRadUtil.writeData(mBluetoothGatt, getServiceUUID(), writeOperation.getCharacteristicUUID(), writeOperation.getBytes());

        } else if (operation instanceof MtuOperation) {

            if (null == mBluetoothGatt) {
                return false;
            }

            return mBluetoothGatt.requestMtu(((MtuOperation) operation).getRequestedSize());

        } else if (operation instanceof EnablesNotificationsOperation) {

            return BlueRadUtil.setCharacteristicIndication(mBluetoothGatt,
                    getServiceUUID(), ((EnablesNotificationsOperation) operation).getCharacteristicUUID());

        } else if (operation instanceof ReadSignalStrengthOperation) {

            if (null == mBluetoothGatt) {
                return false;
            }

            return mBluetoothGatt.readRemoteRssi();

        } else if (operation instanceof ConnectionPriorityChangeOperation) {

            if (null == mBluetoothGatt) {
                return false;
            }

            int connectionPriority = ((ConnectionPriorityChangeOperation) operation).getConnectionPriority();
            boolean success = mBluetoothGatt.requestConnectionPriority(connectionPriority);

            // Below Android 8 onConnectionUpdated never fires, so the queue is released on a timer
            // instead. On newer versions the operation waits for that callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                /*
                    complete the operation because older android versions will not call
                    the onConnectionUpdated() callback.
                 */
                mMainHandler.postDelayed(() -> {OperationManager.operationComplete();}, TimeUnit.SECONDS.toMillis(2));
            }

            return success;

        } else if (operation instanceof ConnectionOperation) {

            Log.d("com.welnemex.therma", "[connect] gatt: " + mBluetoothGatt + " isConnected: " + isConnected);
            // A second connect request while connected is refused, and the queue moves on at once.
            if (isConnected) {
                Log.w("com.welnemex.therma", "ignore connect already connection in progress");
                return false;
            }

            // A GATT is kept after a failed attempt so its connect() can be reused; teardown()
            // nulls it, and then a fresh one is created.
            if (mBluetoothGatt == null) {
                mBluetoothGatt = new BleConnectionCompat(((ConnectionOperation) operation).getAppContext())
                        .connectGatt(operation.getBluetoothDevice(), false, this);
            } else {
                mBluetoothGatt.connect();
            }

            // connection timeout: release the operation queue and disconnect if still not connected
            mMainHandler.postDelayed(() -> {

                if (!isConnected) {
                    if (operation.equals(OperationManager.getCurrentOperation()))
                        OperationManager.operationComplete();
                    if (mBluetoothGatt != null) {
                        Log.d("com.welnemex.therma", "connection timeout elapsed addr: " + mBluetoothGatt.getDevice().getAddress());
                        disconnect(mBluetoothGatt.getDevice());
                    }
                }
            }, 2500);

            return true;

        } else if (operation instanceof DisconnectionOperation) {
            // not performed here; falls through to return false
        }

        return false;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // Completed before the status check so a failed RSSI read still frees the queue.
        OperationManager.operationComplete();
        Log.w("com.welnemex.therma", "[onReadRemoteRssi] status: " + status + " addr: " + gatt.getDevice().getAddress());

        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        rssiStrength = rssi;
        EventBus.getDefault().post(new SignalStrengthReadEvent(gatt.getDevice(), rssi));
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        Log.d("com.welnemex.therma", "[onConnectionUpdated] interval: " + interval + " latency: " + latency + " timeout: " + timeout + " status: " + status);

        // Completes only a pending priority change; an update that the remote side starts must not
        // complete some unrelated operation.
        if (OperationManager.mCurrentOp instanceof ConnectionPriorityChangeOperation) {
            OperationManager.operationComplete();
        }
    }

    /**
     * fired when BluetoothDevice connects or disconnects from device
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d("com.welnemex.therma", "[onConnectionStateChange] status: " + status + "   new_state: " + newState + " addr: " + gatt.getDevice().getAddress());
        EventBus.getDefault().post(new InternalConnectionStateChangedEvent(gatt.getDevice(), newState, status, BlueGeckoController.this));

        // GATT_ERROR (133) often comes with stale cached services, so the device cache is
        // refreshed before any reconnect.
        if (status == GATT_ERROR) {
            BlueRadUtil.refreshDeviceCache(gatt);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Completes the ConnectionOperation that started this connect before service discovery
            // is queued behind it.
            OperationManager.operationComplete();
            setConnected(true);
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), newState, status, BlueGeckoController.this));

            OperationManager.request(new DiscoveryOperation(gatt.getDevice()));

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            /*
                only retry a single time, and never after a user disconnect or when the
                remote device terminated the connection (status 19).
             */

            boolean connect = !mUserDisconnect && ++connectionRetries < 2 && status != BlueRadUtil.GATT_ERROR_REMOTE_DISCONNECTION;
            // force android to disconnect.
            if (!mUserDisconnect) {
                gatt.disconnect();
            }

            didDisconnect = true;
            // Runs before any reconnect is scheduled, so the reconnect always starts with a null
            // GATT and a fresh connectGatt.
            teardown(gatt.getDevice(), status);

            if (connect && OperationManager.mService.isBluetoothEnabled()) {
                // A short 250 ms delay lets the stack finish closing the old GATT before
                // reconnecting.
                mMainHandler.postDelayed(() -> connect(OperationManager.mService, gatt.getDevice()), 250);
            }
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
        Log.d("com.welnemex.therma", "onPhyRead txPhy: " + txPhy + " rxPhy: " + rxPhy+ " status: " + status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        Log.d("com.welnemex.therma", "onPhyUpdate txPhy: " + txPhy + " rxPhy: " + rxPhy+ " status: " + status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Discovery must free the queue on every path, including failure, because requestMTU and
        // the callback below queue more work.
        OperationManager.operationComplete();

        if (status != BluetoothGatt.GATT_SUCCESS) {

            Log.wtf("com.welnemex.therma", "invalid use of bluetooth-framework");
            // State -1 is not a BluetoothProfile state; listeners read it as a failed setup.
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, BlueGeckoController.this));
            return;
        }

        final BluetoothGattService service = gatt.getService(getServiceUUID());
        if (null == service) {
            disconnect(gatt.getDevice());
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, BlueGeckoController.this));
            Log.d("com.welnemex.therma", String.format("bluetooth device (%s) services were detected, but missing the expected service-uuid %s",
                    gatt.getDevice().getAddress(), getServiceUUID()));
            return;
        }
        // A successful discovery of the expected service means the link is usable, which allows a
        // later unexpected drop to reconnect once again.
        connectionRetries = 0;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("69183525-7ee4-4ae7-bbf1-8b27d238e881"));
        if (null != characteristic) {
            // An MTU of 84 is only requested when this characteristic is present.
            requestMTU(84);
        }

        try {

            // Caught so a failing callback cannot crash the binder thread or stop later callbacks.
            mCallback.onServicesDiscovered(gatt, status);

        } catch (Exception e) {

            Log.e("com.welnemex.therma", "error in callback onServicesDiscovered", e);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Log.d("com.welnemex.therma", "mtu changed: " + mtu + " status: " + status);

        try {

            mCallback.onMtuChanged(gatt, mtu, status);

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // Released in finally so a throwing callback still frees the queue.
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicRead(gatt, characteristic, status);

            // wake up a thread blocked in waitForTransmission
            synchronized (mStatusCode) {
                // Signals before the callback runs so a thread blocked in waitForTransmission
                // wakes up as early as possible.
                mStatusCode.set(status);
                mStatusCode.notify();
            }

            // On GATT_ERROR the read is treated as a dead link: disconnect, and flush the queue
            // through setConnected(false), without passing the result to the callback.
            if (status == GATT_ERROR) {
                gatt.disconnect();
                setConnected(false);
            } else {
                mCallback.onCharacteristicRead(gatt, characteristic, status);
            }

        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicRead", e);

        } finally {
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Completed before the callback, so a callback exception cannot stall the queue.
        OperationManager.operationComplete();
        mCallback.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mCallback.onCharacteristicWrite(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED || status == GATT_ERROR) {
                // Refreshing the cache on a write error or a refused write lets stale handles be
                // rediscovered on the next connection.
                BlueRadUtil.refreshDeviceCache(gatt);
            }

            if (status == GATT_ERROR) {
                gatt.disconnect();
                setConnected(false);
            }

        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicWrite", e);

        } finally {
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are not queued operations, so no operationComplete() call belongs here.
        try {
            Log.d("com.welnemex.therma", "onCharacteristicChanged uuid: " + characteristic.getUuid());
            mCallback.onCharacteristicChanged(gatt, characteristic);
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicChanged", e);
        }
    }

    BluetoothDevice getDevice() {
        return null == mBluetoothGatt ? null : mBluetoothGatt.getDevice();
    }
}
