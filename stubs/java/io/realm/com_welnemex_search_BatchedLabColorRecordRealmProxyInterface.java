// Stand-in for the Realm accessor interface io.realm.com_welnemex_search_BatchedLabColorRecordRealmProxyInterface
// that BatchedLabColorRecord implements (Realm's generated per-model proxy interface). Each method
// reads or writes one field of the record.
package io.realm;

public interface com_welnemex_search_BatchedLabColorRecordRealmProxyInterface {
    /** batch */
    String realmGet$batch();

    /** model */
    String realmGet$model();

    /** the products linking to this record */
    RealmResults realmGet$products();

    /** owning product UUID */
    String realmGet$owningProductUUID();

    /** hex */
    String realmGet$hex();

    /** name */
    String realmGet$name();

    /** position in the owning composition */
    int realmGet$owningCompositionDetailPosition();

    /** b* channel */
    float realmGet$bChannel();

    /** illuminant */
    String realmGet$illuminant();

    /** a* channel */
    float realmGet$aChannel();

    /** lightness */
    float realmGet$lightness();

    /** observer */
    String realmGet$observer();

    /** percentage of the composition */
    float realmGet$percentageMakeup();

    void realmSet$aChannel(float aChannel);

    void realmSet$batch(String batch);

    void realmSet$owningCompositionDetailPosition(int position);

    void realmSet$model(String model);

    void realmSet$percentageMakeup(float percentageMakeup);

    void realmSet$bChannel(float bChannel);

    void realmSet$owningProductUUID(String owningProductUuid);

    void realmSet$lightness(float lightness);

    void realmSet$name(String name);

    void realmSet$hex(String hex);

    void realmSet$illuminant(String illuminant);

    void realmSet$observer(String observer);
}
