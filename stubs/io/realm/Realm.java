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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Map<String, Store> STORES = new HashMap<>();
    private static File filesDir;

    private final Store store;
    private boolean inTransaction;
    private boolean closed;
    // The table lists as they were at beginTransaction, restored if the transaction is abandoned.
    private Map<String, List<RealmObject>> snapshot;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
    }

    static synchronized File filesDir() {
        return filesDir;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        File file = configuration.getFile();
        synchronized (STORES) {
            Store store = STORES.get(file.getAbsolutePath());
            if (store == null) {
                store = new Store(file);
                STORES.put(file.getAbsolutePath(), store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        synchronized (store) {
            snapshot = new LinkedHashMap<>();
            for (Map.Entry<String, List<RealmObject>> e : store.tables.entrySet()) {
                snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkTransaction();
        inTransaction = false;
        snapshot = null;
        store.save();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (inTransaction) {
                rollback();
            }
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkTransaction();
        E object;
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
        store.add(object);
        return object;
    }

    public void insert(RealmObject object) {
        checkTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        store.add(GSON.fromJson(GSON.toJsonTree(object), object.getClass()));
    }

    public void writeCopyTo(File destination) {
        checkOpen();
        if (destination == null) {
            throw new IllegalArgumentException("The destination argument cannot be null");
        }
        if (destination.exists()) {
            throw new io.realm.internal.IOException("File already exists: " + destination.getAbsolutePath());
        }
        write(destination, store.toJson());
    }

    public String getPath() {
        return store.file.getAbsolutePath();
    }

    public void close() {
        if (inTransaction) {
            rollback();
        }
        closed = true;
    }

    /** A copy of the stored rows of exactly this class, in insertion order. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        checkOpen();
        synchronized (store) {
            List<RealmObject> table = store.tables.get(clazz.getName());
            return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
        }
    }

    /** Removes the given objects (by identity) from the store; true if any was stored. */
    boolean deleteRows(Collection<? extends RealmObject> objects) {
        checkTransaction();
        Map<Object, Boolean> doomed = new IdentityHashMap<>();
        for (RealmObject o : objects) {
            doomed.put(o, Boolean.TRUE);
        }
        boolean removed = false;
        synchronized (store) {
            for (List<RealmObject> table : store.tables.values()) {
                for (Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                    if (doomed.containsKey(it.next())) {
                        it.remove();
                        removed = true;
                    }
                }
            }
        }
        return removed;
    }

    private void rollback() {
        synchronized (store) {
            store.tables.clear();
            store.tables.putAll(snapshot);
        }
        inTransaction = false;
        snapshot = null;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static void write(File file, JsonObject json) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), UTF8)) {
            GSON.toJson(json, out);
        } catch (java.io.IOException | RuntimeException e) {
            throw new io.realm.internal.IOException("Could not write " + file.getAbsolutePath(), e);
        }
    }

    /** The objects of one store file: class name -> objects in insertion order. */
    private static final class Store {

        final File file;
        final Map<String, List<RealmObject>> tables = new LinkedHashMap<>();

        Store(File file) {
            this.file = file;
            if (file.isFile()) {
                load();
            }
        }

        // An unreadable file, or a class that no longer exists, is dropped rather than migrated,
        // as deleteRealmIfMigrationNeeded would do.
        private void load() {
            JsonObject root;
            try (Reader in = new InputStreamReader(new FileInputStream(file), UTF8)) {
                root = new JsonParser().parse(in).getAsJsonObject();
            } catch (java.io.IOException | RuntimeException e) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    Class<?> clazz = Class.forName(entry.getKey(), true, Realm.class.getClassLoader());
                    if (!RealmObject.class.isAssignableFrom(clazz) || !entry.getValue().isJsonArray()) {
                        continue;
                    }
                    List<RealmObject> table = new ArrayList<>();
                    for (JsonElement row : entry.getValue().getAsJsonArray()) {
                        table.add((RealmObject) GSON.fromJson(row, clazz));
                    }
                    tables.put(entry.getKey(), table);
                } catch (ClassNotFoundException | RuntimeException e) {
                    // skip this class
                }
            }
        }

        synchronized void add(RealmObject object) {
            String key = object.getClass().getName();
            List<RealmObject> table = tables.get(key);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(key, table);
            }
            table.add(object);
        }

        synchronized JsonObject toJson() {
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
            JsonObject json = toJson();
            synchronized (this) {
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                File tmp = new File(file.getPath() + ".tmp");
                write(tmp, json);
                if (!tmp.renameTo(file) && !(file.delete() && tmp.renameTo(file))) {
                    throw new io.realm.internal.IOException("Could not replace " + file.getAbsolutePath());
                }
            }
        }
    }
}
