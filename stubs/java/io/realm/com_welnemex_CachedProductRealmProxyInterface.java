// Stand-in for the Realm accessor interface io.realm.com_welnemex_CachedProductRealmProxyInterface that
// CachedProduct implements (Realm's generated per-model proxy interface). Each method reads or writes
// one field of the record.
package io.realm;

public interface com_welnemex_CachedProductRealmProxyInterface {
    /** code */
    String realmGet$code();

    /** description */
    String realmGet$description();

    /** thumbnail URL */
    String realmGet$thumbnailUrl();

    /** filters */
    RealmList realmGet$filters();

    /** expiry time */
    long realmGet$expiresAt();

    /** version */
    long realmGet$version();

    /** URL */
    String realmGet$url();

    /** status */
    String realmGet$status();

    /** identifier */
    String realmGet$identifier();

    /** title */
    String realmGet$title();

    void realmSet$code(String code);

    void realmSet$expiresAt(long expiresAt);

    void realmSet$filters(RealmList filters);

    void realmSet$version(long version);

    void realmSet$identifier(String identifier);

    void realmSet$status(String status);

    void realmSet$title(String title);

    void realmSet$url(String url);

    void realmSet$description(String description);

    void realmSet$thumbnailUrl(String thumbnailUrl);
}
