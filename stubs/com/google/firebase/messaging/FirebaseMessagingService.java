// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a plain Service
// whose subclasses override onMessageReceived; nothing delivers messages on its own.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
