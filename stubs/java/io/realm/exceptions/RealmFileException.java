// Stand-in for Realm Java's io.realm.exceptions.RealmFileException: a realm file cannot be opened
// (not a realm file, or encrypted with another key).
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {
    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
