// Stand-in for Realm Java's io.realm.RealmObject, the base class of the model classes. An object read
// from a realm remembers the row it came from, so insertOrUpdate of that object writes the same row.
package io.realm;

/**
 * Has none of Realm's instance methods, such as isValid, isManaged or deleteFromRealm.
 */
public abstract class RealmObject implements RealmModel {
    /** Path of the realm file and table/row the object was read from; null when unmanaged. */
    transient String realmPath;
    transient String realmTable;
    transient long realmKey;
}
