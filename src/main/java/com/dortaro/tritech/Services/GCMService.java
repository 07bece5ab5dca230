/*
 * Started service that enqueues one updateGCM call with the stored "api" preference and the
 * current Firebase token. It stops itself whether the call succeeds or fails.
 */
package com.dortaro.tritech.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dortaro.tritech.model.ApiDefault;
import com.dortaro.tritech.rest.ApiClientt;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pixplicity.easyprefs.library.Prefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the current push token to the server for the signed-in user, then stops.
 */
public class GCMService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // When no "api" value is stored, an empty string is sent in its place.
        ApiClientt.getInstance().updateGCM(Prefs.getString("api", ""), FirebaseInstanceId.getInstance().getToken())
                .enqueue(new Callback<ApiDefault>() {
                    @Override
                    public void onResponse(Call<ApiDefault> call, Response<ApiDefault> response) {
                        // stopSelf(startId) stops the service only if no later start has arrived,
                        // so overlapping starts each finish their own call before the service
                        // ends.
                        stopSelf(startId);
                    }

                    @Override
                    public void onFailure(Call<ApiDefault> call, Throwable t) {
                        stopSelf(startId);
                    }
                });
        // Not sticky: if the process is killed, the system does not restart the service to repeat
        // the update.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
