// Stand-in for Realm Java's io.realm.RealmResults: the read-only result list of a query, and the type
// of @LinkingObjects fields. Its objects are already detached from the store, so freeze() keeps them.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    /**
     * Returns itself; Realm returns a frozen copy.
     */
    public RealmResults<E> freeze() {
        return this;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }
}
