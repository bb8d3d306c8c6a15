// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy, the interface of Realm's generated
// proxy classes. The stand-in generates no proxies, so no model object is ever one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
