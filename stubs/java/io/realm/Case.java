// Stand-in for Realm Java's io.realm.Case: case sensitivity of the string operators of RealmQuery.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
