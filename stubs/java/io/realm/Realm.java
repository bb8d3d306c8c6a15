// Stand-in for Realm Java's io.realm.Realm. Realm's core is an Android native library, so this keeps
// the objects of the model classes itself: each realm is a set of tables (RealmStore) persisted to
// its file in the files directory (encrypted when the configuration has a key), read into memory
// once and written back after every transaction. Objects are read out of the tables as plain
// instances of the model classes, filled field by field by reflection (ModelInfo).
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmMigrationNeededException;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The state of one realm file shared by all instances that have it open. */
    private static final class Shared {
        RealmStore store;
        byte[] key;
        String stamp;
        final ReentrantLock writeLock = new ReentrantLock();
    }

    private static Context applicationContext;
    private static final Map<String, Shared> FILES = new HashMap<>();

    private final RealmConfiguration configuration;
    private final File file;
    private final Shared shared;
    /** Model classes by table name, and the tables of link targets and back-link sources. */
    private final Map<String, ModelInfo> models;
    private RealmStore transaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration, File file, Shared shared, Map<String, ModelInfo> models) {
        this.configuration = configuration;
        this.file = file;
        this.shared = shared;
        this.models = models;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized File defaultDirectory() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext.getFilesDir();
    }

    /**
     * Opens the realm of the configuration: reads its file (creating it when absent), runs the
     * migration when the file's schema version is older, and checks that the file has every table
     * and field of the model classes.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        File file = configuration.getFile().getAbsoluteFile();
        Map<String, ModelInfo> models = new LinkedHashMap<>();
        for (Class<?> modelClass : configuration.getModelClasses()) {
            addModel(models, ModelInfo.of(modelClass));
        }
        Shared shared;
        synchronized (FILES) {
            shared = FILES.get(file.getPath());
            if (shared == null) {
                // realms whose files are gone (e.g. temporary ones) are forgotten
                FILES.keySet().removeIf(path -> !new File(path).exists());
                shared = new Shared();
                FILES.put(file.getPath(), shared);
            }
        }
        synchronized (shared) {
            byte[] key = configuration.getEncryptionKey();
            if (shared.store == null || !file.exists() || !stamp(file).equals(shared.stamp) || !Arrays.equals(key, shared.key)) {
                shared.store = file.exists() ? RealmStore.read(file, key) : null;
                shared.key = key;
                shared.stamp = file.exists() ? stamp(file) : null;
            }
            RealmStore store = shared.store;
            boolean changed = false;
            if (store == null) {
                store = new RealmStore();
                store.version = configuration.getSchemaVersion();
                changed = true;
            } else if (store.version > configuration.getSchemaVersion()) {
                throw new IllegalArgumentException("Provided schema version " + configuration.getSchemaVersion()
                        + " is less than last set version " + store.version + ".");
            } else if (store.version < configuration.getSchemaVersion()) {
                if (configuration.getMigration() == null) {
                    throw new RealmMigrationNeededException(file.getPath(), "Realm on disk need to migrate from v"
                            + store.version + " to v" + configuration.getSchemaVersion());
                }
                store = store.copy();
                configuration.getMigration().migrate(new DynamicRealm(store), store.version, configuration.getSchemaVersion());
                store.version = configuration.getSchemaVersion();
                store.changed();
                changed = true;
            }
            List<String> errors = new ArrayList<>();
            for (ModelInfo model : models.values()) {
                RealmStore.Table table = store.tables.get(model.table);
                if (table == null) {
                    if (!changed) {
                        errors.add("Class '" + model.table + "' has been added.");
                    } else {
                        store.tables.put(model.table, RealmStore.newTable(model));
                    }
                    continue;
                }
                String primaryKey = model.primaryKey != null ? model.primaryKey.column : null;
                if (primaryKey != null ? !primaryKey.equals(table.primaryKey) : table.primaryKey != null) {
                    errors.add("Primary Key for class '" + model.table + "' has been changed.");
                }
                for (ModelInfo.Property property : model.properties) {
                    String type = table.columns.get(property.column);
                    if (type == null) {
                        errors.add("Property '" + model.table + "." + property.column + "' has been added.");
                    } else if (!type.equals(property.type)) {
                        errors.add("Property '" + model.table + "." + property.column + "' has been changed from '" + type + "' to '" + property.type + "'.");
                    }
                }
            }
            if (!errors.isEmpty()) {
                throw new RealmMigrationNeededException(file.getPath(), "Migration is required due to the following errors:\n- " + String.join("\n- ", errors));
            }
            if (changed) {
                RealmStore.write(file, store, key);
                shared.store = store;
                shared.stamp = stamp(file);
            }
        }
        return new Realm(configuration, file, shared, models);
    }

    /** Deletes the realm file of the configuration; false when there was none to delete. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // The file is deleted even while instances of it are open, unlike Realm, which throws
        // IllegalStateException for a realm that still has open instances.
        return configuration.getFile().getAbsoluteFile().delete();
    }

    private static void addModel(Map<String, ModelInfo> models, ModelInfo model) {
        if (models.putIfAbsent(model.table, model) != null) {
            return;
        }
        for (ModelInfo.Property property : model.properties) {
            if (RealmModel.class.isAssignableFrom(property.element)) {
                addModel(models, ModelInfo.of(property.element));
            }
        }
        for (ModelInfo.Backlink backlink : model.backlinks) {
            addModel(models, ModelInfo.of(backlink.source));
        }
    }

    private static String stamp(File file) {
        return file.lastModified() + "/" + file.length();
    }

    /** The tables as this instance sees them: its own transaction's, else the last committed. */
    RealmStore store() {
        // No thread check is made, so an instance may be used from any thread, unlike Realm, which
        // throws IllegalStateException when an instance is used on a thread other than the one
        // that opened it.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (transaction != null) {
            return transaction;
        }
        synchronized (shared) {
            return shared.store;
        }
    }

    ModelInfo model(Class<?> modelClass) {
        ModelInfo model = ModelInfo.of(modelClass);
        if (!configuration.getModelClasses().isEmpty() && models.get(model.table) != model) {
            throw new IllegalArgumentException(modelClass.getSimpleName() + " is not part of the schema for this Realm");
        }
        models.putIfAbsent(model.table, model);
        return model;
    }

    ModelInfo modelOfTable(String table) {
        return models.get(table);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        store();
        return new RealmQuery<>(this, model(clazz));
    }

    /**
     * Runs the transaction on a copy of the tables and, when it returns, makes the copy the realm's
     * content and writes it to the file. When it throws, nothing is kept.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store();
        if (this.transaction != null) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + file);
        }
        shared.writeLock.lock();
        try {
            synchronized (shared) {
                this.transaction = shared.store.copy();
            }
            transaction.execute(this);
            synchronized (shared) {
                RealmStore.write(file, this.transaction, shared.key);
                shared.store = this.transaction;
                shared.stamp = stamp(file);
            }
        } finally {
            this.transaction = null;
            shared.writeLock.unlock();
        }
    }

    /**
     * Writes the object and the objects it links to: an object read from this realm replaces its own
     * row, one with a primary key the row with the same key, any other becomes a new row.
     */
    public void insertOrUpdate(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (transaction == null) {
            store();
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        write(object, new IdentityHashMap<>());
        transaction.rowsChanged();
    }

    private long write(Object object, IdentityHashMap<Object, Long> written) {
        Long known = written.get(object);
        if (known != null) {
            return known;
        }
        ModelInfo model = model(object.getClass());
        RealmStore.Table table = transaction.tables.computeIfAbsent(model.table, name -> RealmStore.newTable(model));
        Long key = null;
        if (object instanceof RealmObject) {
            RealmObject managed = (RealmObject) object;
            if (file.getPath().equals(managed.realmPath) && model.table.equals(managed.realmTable) && table.rows.containsKey(managed.realmKey)) {
                key = managed.realmKey;
            }
        }
        try {
            if (key == null && model.primaryKey != null) {
                key = table.keyOfPrimaryKey(ModelInfo.toStored(model.primaryKey.field.get(object)));
            }
            if (key == null) {
                key = table.nextKey++;
            }
            written.put(object, key);
            Map<String, Object> row = new HashMap<>();
            for (ModelInfo.Property property : model.properties) {
                Object value = property.field.get(object);
                if (property.type.startsWith("list:")) {
                    List<Object> list = new ArrayList<>();
                    if (value != null) {
                        for (Object element : (List<?>) value) {
                            if (RealmStore.isLink(property.type)) {
                                if (element == null) {
                                    throw new IllegalArgumentException("RealmList does not accept null values");
                                }
                                list.add(write(element, written));
                            } else {
                                list.add(ModelInfo.toStored(element));
                            }
                        }
                    }
                    row.put(property.column, list);
                } else if (RealmStore.isLink(property.type)) {
                    row.put(property.column, value == null ? null : write(value, written));
                } else {
                    row.put(property.column, ModelInfo.toStored(value));
                }
            }
            table.put(key, row);
            return key;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An unmanaged copy of the object as it is stored, with the objects it links to. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return copyFromRealm(Collections.singletonList(realmObject)).get(0);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        RealmStore store = store();
        Map<String, Object> read = new HashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            if (!(object instanceof RealmObject) || ((RealmObject) object).realmPath == null) {
                throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
            }
            RealmObject managed = (RealmObject) object;
            if (!file.getPath().equals(managed.realmPath) || store.tables.get(managed.realmTable) == null
                    || !store.tables.get(managed.realmTable).rows.containsKey(managed.realmKey)) {
                throw new IllegalArgumentException("Only valid managed objects of this Realm can be copied from it.");
            }
            @SuppressWarnings("unchecked")
            E copy = (E) read(store, modelOfTable(managed.realmTable), managed.realmKey, read, false);
            copies.add(copy);
        }
        return copies;
    }

    /**
     * The object of the row: a new instance of the model class with every stored field set, and,
     * when managed, its back-links and the row it came from. read holds the objects already built,
     * so each row gives one object and cycles end.
     */
    Object read(RealmStore store, ModelInfo model, long key, Map<String, Object> read, boolean managed) {
        // Objects come back as plain instances filled from the row when they are read, unlike
        // Realm, whose managed objects are live proxies whose setters write through inside a
        // transaction and throw outside one; here a change to a field is stored only by
        // insertOrUpdate of the object.
        String id = model.table + "#" + key;
        Object known = read.get(id);
        if (known != null) {
            return known;
        }
        Object object = model.newInstance();
        read.put(id, object);
        Map<String, Object> row = store.tables.get(model.table).rows.get(key);
        try {
            for (ModelInfo.Property property : model.properties) {
                Object value = row.get(property.column);
                if (property.type.startsWith("list:")) {
                    RealmList<Object> list = new RealmList<>();
                    if (value != null) {
                        for (Object element : (List<?>) value) {
                            list.add(RealmStore.isLink(property.type)
                                    ? read(store, ModelInfo.of(property.element), (Long) element, read, managed)
                                    : ModelInfo.fromStored(element, property.element));
                        }
                    }
                    property.field.set(object, list);
                } else if (RealmStore.isLink(property.type)) {
                    property.field.set(object, value == null ? null : read(store, ModelInfo.of(property.element), (Long) value, read, managed));
                } else {
                    property.field.set(object, ModelInfo.fromStored(value, property.field.getType()));
                }
            }
            if (managed) {
                for (ModelInfo.Backlink backlink : model.backlinks) {
                    ModelInfo source = ModelInfo.of(backlink.source);
                    List<Object> sources = new ArrayList<>();
                    for (Long sourceKey : store.linking(source.table, ModelInfo.sourceColumn(backlink), key)) {
                        sources.add(read(store, source, sourceKey, read, true));
                    }
                    backlink.field.set(object, new RealmResults<>(sources));
                }
                if (object instanceof RealmObject) {
                    ((RealmObject) object).realmPath = file.getPath();
                    ((RealmObject) object).realmTable = model.table;
                    ((RealmObject) object).realmKey = key;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    @Override
    public void close() {
        // Only this instance is marked closed, from any thread, unlike Realm, which throws when
        // close runs on a thread other than the one that opened the instance.
        closed = true;
    }
}
