// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: one process-wide instance
// holding a registration token (a random UUID made on first request).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Never null here, unlike Firebase, which may return null before registering.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
