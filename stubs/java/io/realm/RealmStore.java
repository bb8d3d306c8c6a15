// Part of the io.realm stand-in (Realm Java): the tables of one realm file and the file format.
//
// A realm file is UTF-8 JSON:
//   {"format":"realm-stand-in/1","schemaVersion":13,"classes":[
//     {"name":"VRLMProductKV","primaryKey":"kvHash","nextKey":3,
//      "fields":{"key":"string","isFilter":"bool","hue":"int","d50L":"float","products":"list:VRLMOfflineProduct"},
//      "objects":[{"@key":1,"key":"color","isFilter":true,...},...]}]}
// Column types: string, int (all whole numbers), bool, float, double, binary (base64), date (epoch ms),
// object:<class> (the @key of the linked object or null), list:<class> (an array of @keys) and
// list:<value type> (an array of values). With an encryption key the file is instead a 12-byte nonce
// followed by the AES-256-GCM encryption of that JSON, under the SHA-256 digest of the 64-byte key.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import io.realm.exceptions.RealmFileException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RealmStore {
    static final String FORMAT = "realm-stand-in/1";

    static final class Table {
        String name;
        String primaryKey;
        final LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        final LinkedHashMap<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        long nextKey = 1;
        private Map<Object, Long> primaryKeyIndex;

        Table(String name) {
            this.name = name;
        }

        Table copy() {
            Table copy = new Table(name);
            copy.primaryKey = primaryKey;
            copy.columns.putAll(columns);
            copy.nextKey = nextKey;
            for (Map.Entry<Long, Map<String, Object>> row : rows.entrySet()) {
                Map<String, Object> values = new HashMap<>(row.getValue());
                values.replaceAll((column, value) -> value instanceof List ? new ArrayList<>((List<?>) value) : value);
                copy.rows.put(row.getKey(), values);
            }
            return copy;
        }

        synchronized Long keyOfPrimaryKey(Object value) {
            if (primaryKeyIndex == null) {
                primaryKeyIndex = new HashMap<>();
                for (Map.Entry<Long, Map<String, Object>> row : rows.entrySet()) {
                    primaryKeyIndex.put(row.getValue().get(primaryKey), row.getKey());
                }
            }
            return primaryKeyIndex.get(value);
        }

        synchronized void put(long key, Map<String, Object> row) {
            Map<String, Object> old = rows.put(key, row);
            if (primaryKeyIndex != null) {
                if (old != null) primaryKeyIndex.remove(old.get(primaryKey));
                primaryKeyIndex.put(row.get(primaryKey), key);
            }
        }

        synchronized void changed() {
            primaryKeyIndex = null;
        }
    }

    long version;
    final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    /** "sourceTable.column" -> linked key -> keys of the rows linking to it; built on first use. */
    private final Map<String, Map<Long, List<Long>>> backlinkIndex = new ConcurrentHashMap<>();

    RealmStore copy() {
        RealmStore copy = new RealmStore();
        copy.version = version;
        tables.forEach((name, table) -> copy.tables.put(name, table.copy()));
        return copy;
    }

    /** Drops the back-link indexes; called after rows were written. */
    void rowsChanged() {
        backlinkIndex.clear();
    }

    /** Drops every index; called after the schema was changed. */
    void changed() {
        backlinkIndex.clear();
        tables.values().forEach(Table::changed);
    }

    /** Keys of the rows of sourceTable whose column links to the row key of its target table. */
    List<Long> linking(String sourceTable, String column, long key) {
        Map<Long, List<Long>> index = backlinkIndex.computeIfAbsent(sourceTable + "." + column, name -> {
            Map<Long, List<Long>> built = new HashMap<>();
            Table table = tables.get(sourceTable);
            if (table != null) {
                for (Map.Entry<Long, Map<String, Object>> row : table.rows.entrySet()) {
                    Object value = row.getValue().get(column);
                    for (Object target : value instanceof List ? (List<?>) value : Arrays.asList(value)) {
                        if (target instanceof Long) {
                            List<Long> sources = built.computeIfAbsent((Long) target, k -> new ArrayList<>());
                            if (!sources.contains(row.getKey())) sources.add(row.getKey());
                        }
                    }
                }
            }
            return built;
        });
        List<Long> sources = index.get(key);
        return sources != null ? sources : new ArrayList<>();
    }

    static Table newTable(ModelInfo model) {
        Table table = new Table(model.table);
        for (ModelInfo.Property property : model.properties) {
            table.columns.put(property.column, property.type);
        }
        table.primaryKey = model.primaryKey != null ? model.primaryKey.column : null;
        return table;
    }

    static boolean isLink(String type) {
        String target = type.startsWith("list:") ? type.substring(5) : type.startsWith("object:") ? type.substring(7) : null;
        return target != null && !isValueType(target);
    }

    static boolean isValueType(String type) {
        switch (type) {
            case "string": case "int": case "bool": case "float": case "double": case "binary": case "date":
                return true;
            default:
                return false;
        }
    }

    /** The default value of a new column in existing rows. */
    static Object defaultValue(String type, Class<?> javaType) {
        if (type.startsWith("list:")) return new ArrayList<>();
        return javaType.isPrimitive() ? ModelInfo.toStored(ModelInfo.fromStored(null, javaType)) : null;
    }

    // ---- file -------------------------------------------------------------------------------------

    static RealmStore read(File file, byte[] key) {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RealmFileException("Unable to open a realm at path '" + file + "'", e);
        }
        if (key != null) {
            try {
                data = crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(data, 0, Math.min(12, data.length)), Arrays.copyOfRange(data, Math.min(12, data.length), data.length));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new RealmFileException("Unable to open a realm at path '" + file + "': Realm file decryption failed", e);
            }
        }
        try {
            JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!FORMAT.equals(root.get("format").getAsString())) {
                throw new IllegalStateException("unknown format " + root.get("format"));
            }
            RealmStore store = new RealmStore();
            store.version = root.get("schemaVersion").getAsLong();
            for (JsonElement element : root.getAsJsonArray("classes")) {
                JsonObject json = element.getAsJsonObject();
                Table table = new Table(json.get("name").getAsString());
                table.primaryKey = json.has("primaryKey") && !json.get("primaryKey").isJsonNull() ? json.get("primaryKey").getAsString() : null;
                table.nextKey = json.get("nextKey").getAsLong();
                for (Map.Entry<String, JsonElement> field : json.getAsJsonObject("fields").entrySet()) {
                    table.columns.put(field.getKey(), field.getValue().getAsString());
                }
                for (JsonElement objectElement : json.getAsJsonArray("objects")) {
                    JsonObject object = objectElement.getAsJsonObject();
                    Map<String, Object> row = new HashMap<>();
                    table.columns.forEach((column, type) -> row.put(column, fromJson(object.get(column), type)));
                    table.rows.put(object.get("@key").getAsLong(), row);
                }
                store.tables.put(table.name, table);
            }
            return store;
        } catch (RuntimeException e) {
            throw new RealmFileException("Unable to open a realm at path '" + file + "': not a Realm file", e);
        }
    }

    /**
     * Every call serializes all tables and replaces the whole file through a temporary file and an
     * atomic move. Realm Java commits a write transaction into the existing file rather than
     * rewriting it from scratch.
     */
    static void write(File file, RealmStore store, byte[] key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8))) {
                writer.setLenient(true);
                writer.beginObject().name("format").value(FORMAT).name("schemaVersion").value(store.version).name("classes").beginArray();
                for (Table table : store.tables.values()) {
                    writer.beginObject().name("name").value(table.name).name("primaryKey").value(table.primaryKey).name("nextKey").value(table.nextKey);
                    writer.name("fields").beginObject();
                    for (Map.Entry<String, String> column : table.columns.entrySet()) {
                        writer.name(column.getKey()).value(column.getValue());
                    }
                    writer.endObject().name("objects").beginArray();
                    for (Map.Entry<Long, Map<String, Object>> row : table.rows.entrySet()) {
                        writer.beginObject().name("@key").value(row.getKey());
                        for (String column : table.columns.keySet()) {
                            writer.name(column);
                            writeValue(writer, row.getValue().get(column));
                        }
                        writer.endObject();
                    }
                    writer.endArray().endObject();
                }
                writer.endArray().endObject();
            }
            byte[] data = bytes.toByteArray();
            if (key != null) {
                byte[] nonce = new byte[12];
                new SecureRandom().nextBytes(nonce);
                byte[] sealed = crypt(Cipher.ENCRYPT_MODE, key, nonce, data);
                data = Arrays.copyOf(nonce, nonce.length + sealed.length);
                System.arraycopy(sealed, 0, data, nonce.length, sealed.length);
            }
            File parent = file.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            File temporary = File.createTempFile(file.getName(), ".writing", parent);
            Files.write(temporary.toPath(), data);
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | GeneralSecurityException e) {
            throw new RealmFileException("Unable to write the realm at path '" + file + "'", e);
        }
    }

    private static byte[] crypt(int mode, byte[] key, byte[] nonce, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }

    private static void writeValue(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof List) {
            writer.beginArray();
            for (Object element : (List<?>) value) {
                writeValue(writer, element);
            }
            writer.endArray();
        } else if (value instanceof String) {
            writer.value((String) value);
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof byte[]) {
            writer.value(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value instanceof Date) {
            writer.value(((Date) value).getTime());
        } else {
            writer.value((Number) value);
        }
    }

    private static Object fromJson(JsonElement json, String type) {
        if (json == null || json.isJsonNull()) {
            return type.startsWith("list:") ? new ArrayList<>() : null;
        }
        if (type.startsWith("list:")) {
            String elementType = type.substring(5);
            List<Object> list = new ArrayList<>();
            for (JsonElement element : (JsonArray) json) {
                list.add(fromJson(element, isValueType(elementType) ? elementType : "int"));
            }
            return list;
        }
        switch (type) {
            case "string": return json.getAsString();
            case "bool": return json.getAsBoolean();
            case "float": return json.getAsFloat();
            case "double": return json.getAsDouble();
            case "binary": return Base64.getDecoder().decode(json.getAsString());
            case "date": return new Date(json.getAsLong());
            default: return json.getAsLong();
        }
    }
}
