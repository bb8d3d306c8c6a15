// Stand-in for Realm Java's io.realm.annotations.RealmClass: names the table a model class is stored in.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    /** The table name; empty means the simple class name. */
    String name() default "";
}
