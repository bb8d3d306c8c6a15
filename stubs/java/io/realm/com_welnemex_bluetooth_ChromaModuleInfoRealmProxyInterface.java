// Stand-in for the Realm accessor interface io.realm.com_welnemex_bluetooth_ChromaModuleInfoRealmProxyInterface
// that ChromaModuleInfo implements (Realm's generated per-model proxy interface). Each method reads
// or writes one field of the record.
package io.realm;

public interface com_welnemex_bluetooth_ChromaModuleInfoRealmProxyInterface {
    /** batch */
    String realmGet$batch();

    /** model */
    String realmGet$model();

    /** calibration bytes */
    byte[] realmGet$calibrationBytes();

    /** raw JSON bytes */
    byte[] realmGet$rawJson();

    /** adjustment method bytes */
    byte[] realmGet$adjustmentMethodBytes();

    /** previous sense values */
    RealmList realmGet$previousSense();

    /** corrections JSON */
    String realmGet$correctionsJson();

    /** timestamp */
    long realmGet$timestamp();

    /** current sense values */
    RealmList realmGet$currentSense();

    /** serial number */
    String realmGet$serialNumber();

    void realmSet$batch(String batch);

    void realmSet$calibrationBytes(byte[] calibrationBytes);

    void realmSet$timestamp(long timestamp);

    void realmSet$currentSense(RealmList currentSense);

    void realmSet$model(String model);

    void realmSet$rawJson(byte[] rawJson);

    void realmSet$previousSense(RealmList previousSense);

    void realmSet$serialNumber(String serialNumber);

    void realmSet$adjustmentMethodBytes(byte[] adjustmentMethodBytes);

    void realmSet$correctionsJson(String correctionsJson);
}
