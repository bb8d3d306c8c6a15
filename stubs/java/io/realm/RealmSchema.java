// Stand-in for Realm Java's io.realm.RealmSchema during a migration: the classes (tables) of the
// realm, found and renamed by name.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** The class of that name, or null when the realm has none. */
    public RealmObjectSchema get(String className) {
        RealmStore.Table table = store.tables.get(className);
        return table == null ? null : new RealmObjectSchema(store, table);
    }

    public boolean contains(String className) {
        return store.tables.containsKey(className);
    }

    /** Renames the class, keeping its objects and the links to them. */
    public RealmObjectSchema rename(String oldClassName, String newClassName) {
        // Empty or null names are not checked here, unlike Realm, which throws
        // IllegalArgumentException for them.
        RealmStore.Table table = store.tables.get(oldClassName);
        if (table == null) {
            throw new IllegalArgumentException("Cannot rename class because it doesn't exist in this Realm: " + oldClassName);
        }
        if (store.tables.containsKey(newClassName)) {
            throw new IllegalArgumentException(oldClassName + " cannot be renamed because the new class already exists: " + newClassName);
        }
        Map<String, RealmStore.Table> renamed = new LinkedHashMap<>();
        store.tables.forEach((name, each) -> renamed.put(name.equals(oldClassName) ? newClassName : name, each));
        store.tables.clear();
        store.tables.putAll(renamed);
        table.name = newClassName;
        for (RealmStore.Table each : store.tables.values()) {
            each.columns.replaceAll((column, type) -> type.equals("object:" + oldClassName) ? "object:" + newClassName
                    : type.equals("list:" + oldClassName) ? "list:" + newClassName : type);
        }
        store.changed();
        return new RealmObjectSchema(store, table);
    }
}
