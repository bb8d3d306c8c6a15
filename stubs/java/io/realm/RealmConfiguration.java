// Stand-in for Realm Java's io.realm.RealmConfiguration: which file a realm lives in, its schema
// version, encryption key, model classes (from the @RealmModule classes given to modules) and
// migration.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmConfiguration {
    private final File directory;
    private final String name;
    private final long schemaVersion;
    private final byte[] encryptionKey;
    private final Set<Class<? extends RealmModel>> modelClasses;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        directory = builder.directory;
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        encryptionKey = builder.encryptionKey;
        modelClasses = Collections.unmodifiableSet(builder.modelClasses);
        migration = builder.migration;
    }

    /** The realm file; without a directory it lies in the files directory given to Realm.init. */
    File getFile() {
        return new File(directory != null ? directory : Realm.defaultDirectory(), name);
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    byte[] getEncryptionKey() {
        return encryptionKey;
    }

    /** Empty when no module was given: then every model class used belongs to the realm. */
    Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private byte[] encryptionKey;
        private final Set<Class<? extends RealmModel>> modelClasses = new LinkedHashSet<>();
        private RealmMigration migration;

        /**
         * No check is made here that Realm.init has run; it happens only when getFile needs the
         * default directory, unlike Realm, whose no-argument Builder throws IllegalStateException
         * at once when Realm.init was not called.
         */
        public Builder() {
        }

        public Builder directory(File directory) {
            if (directory == null) {
                throw new IllegalArgumentException("Non-null 'dir' required.");
            }
            this.directory = directory;
            return this;
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null) {
                throw new IllegalArgumentException("A non-null key must be provided");
            }
            if (key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes. Yours was: " + key.length);
            }
            this.encryptionKey = Arrays.copyOf(key, key.length);
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modelClasses.clear();
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        private void addModule(Object module) {
            RealmModule annotation = module == null ? null : module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            for (Class<?> modelClass : annotation.classes()) {
                modelClasses.add((Class<? extends RealmModel>) modelClass);
            }
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
