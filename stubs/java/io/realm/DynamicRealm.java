// Stand-in for Realm Java's io.realm.DynamicRealm, as handed to RealmMigration.migrate: gives the
// schema of the realm being migrated.
package io.realm;

public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
