// Stand-in for Realm's io.realm.internal.IOException: the unchecked error Realm.writeCopyTo (and
// saving a store) throws when a file cannot be written, e.g. because the destination exists.
package io.realm.internal;

public class IOException extends RuntimeException {

    public IOException(String message) {
        super(message);
    }

    public IOException(String message, Throwable cause) {
        super(message, cause);
    }
}
