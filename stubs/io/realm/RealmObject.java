// Stand-in for Realm's io.realm.RealmObject: the base class of stored model classes. It holds no
// state, so Gson serialises only the model's own fields.
package io.realm;

public abstract class RealmObject {
}
