// Stand-in for Realm Java's io.realm.RealmObjectSchema during a migration: the fields (columns) of
// one class. A field added to a class with objects gets the type's default value in each of them.
package io.realm;

import java.util.Map;

public class RealmObjectSchema {
    private final RealmStore store;
    private final RealmStore.Table table;

    RealmObjectSchema(RealmStore store, RealmStore.Table table) {
        this.store = store;
        this.table = table;
    }

    public boolean hasField(String fieldName) {
        return table.columns.containsKey(fieldName);
    }

    /** Adds a field of a value type (String, whole numbers, boolean, float, double, byte[], Date). */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // Unlike Realm's addField, this takes no FieldAttribute arguments, so an added field
        // cannot be made a primary key, indexed or required here.
        String type = ModelInfo.columnType(fieldType, fieldType, null);
        if (type.startsWith("object:")) {
            throw new IllegalArgumentException("Use addRealmObjectField() instead to add fields that link to other RealmObjects: " + fieldName);
        }
        return add(fieldName, type, fieldType);
    }

    /** Adds a list field of the given value type. */
    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return add(fieldName, "list:" + ModelInfo.columnType(primitiveType, primitiveType, null), primitiveType);
    }

    private RealmObjectSchema add(String fieldName, String type, Class<?> javaType) {
        if (table.columns.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        }
        table.columns.put(fieldName, type);
        for (Map<String, Object> row : table.rows.values()) {
            row.put(fieldName, RealmStore.defaultValue(type, javaType));
        }
        store.changed();
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (table.columns.remove(fieldName) == null) {
            throw new IllegalStateException(fieldName + " does not exist.");
        }
        for (Map<String, Object> row : table.rows.values()) {
            row.remove(fieldName);
        }
        if (fieldName.equals(table.primaryKey)) {
            table.primaryKey = null;
        }
        store.changed();
        return this;
    }
}
