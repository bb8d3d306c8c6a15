// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException: the file's schema does
// not match the model classes and no migration brings it there.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
