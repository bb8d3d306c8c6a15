// Part of the io.realm stand-in (Realm Java): what the stand-in reads from a model class by
// reflection - its table name (@RealmClass), stored fields and their column names (@RealmField) and
// types, primary key (@PrimaryKey) and back-links (@LinkingObjects) - and the conversion of field
// values to the values kept in a table row and back.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads each model class by reflection the first time it is used, whereas Realm Java checks model
 * classes and generates their code with its annotation processor at build time, so model errors
 * here surface only at run time.
 */
final class ModelInfo {
    private static final Map<Class<?>, ModelInfo> CACHE = new ConcurrentHashMap<>();

    /** A stored field. type is a column type of RealmStore; element is the list element or link class. */
    static final class Property {
        final Field field;
        final String column;
        final String type;
        final Class<?> element;

        Property(Field field, String column, String type, Class<?> element) {
            this.field = field;
            this.column = column;
            this.type = type;
            this.element = element;
        }
    }

    /** A @LinkingObjects field: the objects of source whose sourceColumn links to this object. */
    static final class Backlink {
        final Field field;
        final String name;
        final Class<?> source;
        final String sourceColumn;

        Backlink(Field field, String name, Class<?> source, String sourceColumn) {
            this.field = field;
            this.name = name;
            this.source = source;
            this.sourceColumn = sourceColumn;
        }
    }

    final Class<?> type;
    final String table;
    final List<Property> properties = new ArrayList<>();
    final List<Backlink> backlinks = new ArrayList<>();
    Property primaryKey;
    private final Constructor<?> constructor;

    private ModelInfo(Class<?> type) {
        this.type = type;
        this.table = tableName(type);
        try {
            // Any declared no-argument constructor is accepted, even a private one, although Realm
            // Java requires it to be public, as the message below says.
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("A default public constructor with no argument must be declared in " + type.getSimpleName(), e);
        }
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            RealmField realmField = field.getAnnotation(RealmField.class);
            String column = realmField != null ? realmField.name() : field.getName();
            LinkingObjects linkingObjects = field.getAnnotation(LinkingObjects.class);
            if (linkingObjects != null) {
                backlinks.add(new Backlink(field, column, typeArgument(field), linkingObjects.value()));
                continue;
            }
            Class<?> element = field.getType() == RealmList.class ? typeArgument(field) : field.getType();
            Property property = new Property(field, column, columnType(field.getType(), field.getGenericType(), field), element);
            properties.add(property);
            // A field of any stored type can become the key and a later @PrimaryKey replaces an
            // earlier one; Realm Java rejects a second @PrimaryKey in a class and keys of types
            // such as double or boolean.
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                primaryKey = property;
            }
        }
    }

    static ModelInfo of(Class<?> type) {
        return CACHE.computeIfAbsent(type, ModelInfo::new);
    }

    static String tableName(Class<?> type) {
        RealmClass realmClass = type.getAnnotation(RealmClass.class);
        return realmClass != null && !realmClass.name().isEmpty() ? realmClass.name() : type.getSimpleName();
    }

    /** The column of source that a back-link names, by Java field name or column name. */
    static String sourceColumn(Backlink backlink) {
        for (Property property : of(backlink.source).properties) {
            if (property.field.getName().equals(backlink.sourceColumn)) {
                return property.column;
            }
        }
        return backlink.sourceColumn;
    }

    private static Class<?> typeArgument(Field field) {
        Type generic = field.getGenericType();
        if (!(generic instanceof ParameterizedType)) {
            throw new IllegalStateException(field.getDeclaringClass().getSimpleName() + "." + field.getName() + ": the element type of a RealmList/RealmResults must be given");
        }
        return (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
    }

    /** The column type of a field or schema field of the given Java type. */
    static String columnType(Class<?> type, Type generic, Field field) {
        if (type == String.class) return "string";
        if (type == byte[].class) return "binary";
        if (type == boolean.class || type == Boolean.class) return "bool";
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class) return "int";
        if (type == float.class || type == Float.class) return "float";
        if (type == double.class || type == Double.class) return "double";
        if (type == Date.class) return "date";
        if (RealmModel.class.isAssignableFrom(type)) return "object:" + tableName(type);
        if (type == RealmList.class && field != null) {
            Class<?> element = typeArgument(field);
            return "list:" + (RealmModel.class.isAssignableFrom(element) ? tableName(element) : columnType(element, element, null));
        }
        // Realm Java's annotation processor refuses such a field at build time; here the error
        // comes when the class is first read.
        throw new IllegalArgumentException("Type is not supported by Realm: " + type.getName());
    }

    Object newInstance() {
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
        }
    }

    /** A field value as kept in a row: whole numbers as Long, byte arrays copied. */
    static Object toStored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** A row value as the given Java type; null gives the default of a primitive type. */
    static Object fromStored(Object value, Class<?> type) {
        if (value == null) {
            if (!type.isPrimitive()) return null;
            if (type == boolean.class) return false;
            value = 0L;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
