// Stand-in for Realm Java's io.realm.annotations.LinkingObjects: a RealmResults field holding the
// objects whose named link or list field points at this object (a back-link, not stored).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    /** The field of the linking class that points here. */
    String value();
}
