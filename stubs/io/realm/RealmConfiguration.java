// Stand-in for Realm's io.realm.RealmConfiguration: names the store file ("default.realm") inside
// the folder given to Realm.init.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    static final String DEFAULT_NAME = "default.realm";

    private final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            // Stored objects are plain JSON, so there is never a schema to migrate.
            return this;
        }

        public RealmConfiguration build() {
            // Without Realm.init this gives a relative path, where Realm throws instead.
            return new RealmConfiguration(new File(Realm.filesDir(), DEFAULT_NAME));
        }
    }
}
