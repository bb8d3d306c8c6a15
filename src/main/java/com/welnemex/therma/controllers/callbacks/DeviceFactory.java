package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.le.ScanRecord;

import com.welnemex.therma.AdvertisingPacket;

/**
 * Device types are told from scan records by the registered detectors.
 */
public interface DeviceFactory {

    /**
     * A null from getDeviceType means the record is not this detector's, so check it before
     * unboxing to int or it throws.
     */
    interface Detector {

        /**
         * @return the device type the scan record advertises, or null when it is not one this
         * detector knows
         */
        Integer getDeviceType(ScanRecord scanRecord);

        AdvertisingPacket getAdvertisingPacket(ScanRecord scanRecord);
    }
}
