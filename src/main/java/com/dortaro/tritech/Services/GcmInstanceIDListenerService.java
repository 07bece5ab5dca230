/*
 * Reacts to each Firebase instance-ID token refresh by starting GCMService with a plain intent
 * that carries no extras.
 */
package com.dortaro.tritech.Services;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GcmInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent i = new Intent(this, GCMService.class);
        startService(i);
    }
}
