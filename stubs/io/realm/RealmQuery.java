// Stand-in for Realm's io.realm.RealmQuery: filters the stored objects of one class by String
// fields read through reflection, with AND (implicit or and()), OR and nested groups, where AND
// binds tighter than OR.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object row);
    }

    /** A parenthesised expression: OR of terms, each term an AND of conditions. */
    private static final class Group implements Condition {
        final List<List<Condition>> terms = new ArrayList<>();

        Group() {
            terms.add(new ArrayList<Condition>());
        }

        List<Condition> lastTerm() {
            return terms.get(terms.size() - 1);
        }

        @Override
        public boolean matches(Object row) {
            for (List<Condition> term : terms) {
                boolean all = true;
                for (Condition c : term) {
                    if (!c.matches(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Group> open = new ArrayList<>();
    private final List<Field> distinctFields = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        open.add(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        final Field field = field(fieldName);
        return add(new Condition() {
            @Override
            public boolean matches(Object row) {
                // A non-String field fails with ClassCastException when findAll runs, where Realm
                // rejects the type mismatch with IllegalArgumentException while the query is
                // built.
                String actual = read(field, row);
                return actual == null ? value == null : actual.equals(value);
            }
        });
    }

    /** Substring match; a null field value (or a null value to look for) never matches. */
    public RealmQuery<E> contains(String fieldName, final String value) {
        final Field field = field(fieldName);
        return add(new Condition() {
            @Override
            public boolean matches(Object row) {
                String actual = read(field, row);
                return actual != null && value != null && actual.contains(value);
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        open.add(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(open.remove(open.size() - 1));
    }

    public RealmQuery<E> and() {
        // Consecutive conditions are ANDed anyway.
        return this;
    }

    public RealmQuery<E> or() {
        current().terms.add(new ArrayList<Condition>());
        return this;
    }

    /** Keeps only the first row (in store order) of each value of the field. */
    public RealmQuery<E> distinctValues(String fieldName) {
        distinctFields.add(field(fieldName));
        return this;
    }

    public RealmResults<E> findAll() {
        Group root = current();
        List<E> rows = realm.rows(clazz);
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            if (!root.matches(it.next())) {
                it.remove();
            }
        }
        for (Field field : distinctFields) {
            Set<Object> seen = new HashSet<>();
            for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
                if (!seen.add(readAny(field, it.next()))) {
                    it.remove();
                }
            }
        }
        // This is a snapshot list, not live results that update the way Realm's do.
        return new RealmResults<>(realm, rows);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> add(Condition condition) {
        current().lastTerm().add(condition);
        return this;
    }

    private Group current() {
        return open.get(open.size() - 1);
    }

    private Field field(String name) {
        // Only plain field names are found; a dotted link path, which Realm accepts, ends in
        // IllegalArgumentException.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getName());
    }

    private static String read(Field field, Object row) {
        return (String) readAny(field, row);
    }

    private static Object readAny(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
