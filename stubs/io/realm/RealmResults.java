// Stand-in for Realm's io.realm.RealmResults: a list holding the rows a RealmQuery found, which can
// delete those rows from the store they came from.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final transient Realm realm;

    RealmResults(Realm realm, List<E> rows) {
        super(rows);
        this.realm = realm;
    }

    /**
     * Removes these objects (by identity) from the store; needs an open write transaction on the
     * Realm that ran the query. Like live results, the list is empty afterwards.
     */
    public boolean deleteAllFromRealm() {
        // No write transaction is checked here, where Realm throws outside one.
        boolean removed = realm.deleteRows(this);
        clear();
        return removed;
    }
}
