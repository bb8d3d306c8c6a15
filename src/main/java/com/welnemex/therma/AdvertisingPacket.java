package com.welnemex.therma;

/**
 * The manufacturer specific data (company 0x02FF) a device advertised when it was discovered.
 */
public class AdvertisingPacket {

    /**
     * Kept as given, not copied, so later changes by the caller show here.
     */
    private final byte[] advertisingData;

    public AdvertisingPacket(byte[] advertisingData) {
        this.advertisingData = advertisingData;
    }
}
