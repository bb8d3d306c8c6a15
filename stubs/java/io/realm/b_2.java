// Stand-in for the obfuscated Realm accessor interface io.realm.b_2 that CachedProduct implements
// (the shrunk form of Realm's generated per-model proxy interface). Each method reads or writes one
// field of the record.
package io.realm;

public interface b_2 {
    /** code */
    String c();

    /** description */
    String e();

    /** thumbnail URL */
    String f();

    /** filters */
    RealmList g();

    /** expiry time */
    long h();

    /** version */
    long i();

    /** URL */
    String j();

    /** status */
    String k();

    /** identifier */
    String l();

    /** title */
    String m();

    void a(String code);

    void a(long expiresAt);

    void a(RealmList filters);

    void b(long version);

    void b(String identifier);

    void c(String status);

    void d(String title);

    void e(String url);

    void f(String description);

    void g(String thumbnailUrl);
}
