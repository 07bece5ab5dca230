// Stand-in for Realm's io.realm.DynamicRealm: opens the same store as Realm.getInstance for a
// configuration; the app only obtains it.
package io.realm;

public class DynamicRealm {

    private final Realm realm;

    private DynamicRealm(Realm realm) {
        this.realm = realm;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(Realm.getInstance(configuration));
    }
}
