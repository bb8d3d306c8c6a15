// Stand-in for the obfuscated Realm accessor interface io.realm.p that BatchedLabColorRecord
// implements (the shrunk form of Realm's generated per-model proxy interface). Each method reads or
// writes one field of the record.
package io.realm;

public interface p {
    /** batch */
    String a();

    /** model */
    String b();

    /** the products linking to this record */
    RealmResults c();

    /** owning product UUID */
    String d();

    /** hex */
    String e();

    /** name */
    String f();

    /** position in the owning composition */
    int g();

    /** b* channel */
    float h();

    /** illuminant */
    String i();

    /** a* channel */
    float j();

    /** lightness */
    float k();

    /** observer */
    String l();

    /** percentage of the composition */
    float m();

    void a(float aChannel);

    void a(String batch);

    void a(int position);

    void b(String model);

    void b(float percentageMakeup);

    void c(float bChannel);

    void c(String owningProductUuid);

    void d(float lightness);

    void d(String name);

    void e(String hex);

    void f(String illuminant);

    void g(String observer);
}
