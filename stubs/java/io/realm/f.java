// Stand-in for the obfuscated Realm accessor interface io.realm.f that ChromaModuleInfo implements
// (the shrunk form of Realm's generated per-model proxy interface). Each method reads or writes one
// field of the record.
package io.realm;

public interface f {
    /** batch */
    String a();

    /** model */
    String b();

    /** calibration bytes */
    byte[] c();

    /** raw JSON bytes */
    byte[] d();

    /** adjustment method bytes */
    byte[] e();

    /** previous sense values */
    RealmList f();

    /** corrections JSON */
    String g();

    /** timestamp */
    long h();

    /** current sense values */
    RealmList i();

    /** serial number */
    String j();

    void a(String batch);

    void a(byte[] calibrationBytes);

    void a(long timestamp);

    void a(RealmList currentSense);

    void b(String model);

    void b(byte[] rawJson);

    void b(RealmList previousSense);

    void c(String serialNumber);

    void c(byte[] adjustmentMethodBytes);

    void d(String correctionsJson);
}
