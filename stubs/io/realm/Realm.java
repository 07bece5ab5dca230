// Stand-in for Realm's io.realm.Realm: an in-memory object store per configuration (shared by all
// instances opened on the same file), loaded from its JSON file on first use and saved with Gson
// on every commit.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Map<String, Store> STORES = new HashMap<>();
    private static File filesDir;

    private final Store store;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static File filesDir() {
        return filesDir;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getFile().getAbsolutePath();
        Store store = STORES.get(path);
        if (store == null) {
            store = new Store(configuration.getFile());
            STORES.put(path, store);
        }
        // Each call gives a new instance over the shared store, with none of the per-thread
        // caching or reference counting that Realm keeps.
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        // A nested begin just sets the flag again, and other instances are not blocked, unlike
        // Realm, which throws on a nested transaction and makes other writers wait.
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        // Commits without checking that a transaction is open, where Realm throws.
        store.save();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        // If execute throws, nothing is rolled back and the flag stays set, unlike Realm, which
        // cancels the transaction.
        transaction.execute(this);
        commitTransaction();
    }

    /** A new stored object; like Realm, only inside a write transaction. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        try {
            E object = clazz.newInstance();
            store.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Stores a copy of an unmanaged object. */
    public void insert(RealmObject object) {
        // There is no transaction check here, unlike Realm, and the copy reaches disk only at the
        // next commit.
        store.add(GSON.fromJson(GSON.toJsonTree(object), object.getClass()));
    }

    public void writeCopyTo(File destination) {
        if (destination.exists()) {
            throw new io.realm.internal.IOException("File already exists: " + destination.getAbsolutePath());
        }
        write(destination, store.toJson());
    }

    public String getPath() {
        return store.file.getAbsolutePath();
    }

    /**
     * Does nothing, so the instance stays usable, unlike Realm, where a closed instance throws.
     */
    public void close() {
    }

    /** A copy of the stored rows of exactly this class, in insertion order. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        List<RealmObject> table = store.tables.get(clazz.getName());
        return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
    }

    /** Removes the given objects (by identity) from the store. */
    boolean deleteRows(Collection<? extends RealmObject> objects) {
        boolean removed = false;
        for (List<RealmObject> table : store.tables.values()) {
            for (RealmObject o : objects) {
                for (int i = table.size() - 1; i >= 0; i--) {
                    if (table.get(i) == o) {
                        table.remove(i);
                        removed = true;
                    }
                }
            }
        }
        return removed;
    }

    private static void write(File file, JsonObject json) {
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(json, out);
        } catch (java.io.IOException e) {
            throw new io.realm.internal.IOException("Could not write " + file.getAbsolutePath(), e);
        }
    }

    /** The objects of one store file: class name -> objects in insertion order. */
    private static final class Store {

        final File file;
        final Map<String, List<RealmObject>> tables = new LinkedHashMap<>();

        Store(File file) {
            this.file = file;
            if (!file.isFile()) {
                return;
            }
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                JsonObject root = new JsonParser().parse(in).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    Class<?> clazz = Class.forName(entry.getKey());
                    List<RealmObject> table = new ArrayList<>();
                    for (JsonElement row : entry.getValue().getAsJsonArray()) {
                        table.add((RealmObject) GSON.fromJson(row, clazz));
                    }
                    tables.put(entry.getKey(), table);
                }
            } catch (java.io.IOException | ClassNotFoundException e) {
                throw new io.realm.internal.IOException("Could not read " + file.getAbsolutePath(), e);
            }
        }

        void add(RealmObject object) {
            String key = object.getClass().getName();
            if (!tables.containsKey(key)) {
                tables.put(key, new ArrayList<RealmObject>());
            }
            tables.get(key).add(object);
        }

        JsonObject toJson() {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, List<RealmObject>> e : tables.entrySet()) {
                JsonArray rows = new JsonArray();
                for (RealmObject o : e.getValue()) {
                    rows.add(GSON.toJsonTree(o));
                }
                root.add(e.getKey(), rows);
            }
            return root;
        }

        void save() {
            write(file, toJson());
        }
    }
}
