/*
 * Reports delivery with a single asynchronous updateDelivery call that carries the stored "api"
 * value, the group id and the message id. The result is not passed back to the caller.
 */
package com.dortaro.tritech.Services;

import com.dortaro.tritech.model.ApiDefault;
import com.dortaro.tritech.rest.ApiClientt;
import com.pixplicity.easyprefs.library.Prefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports to the server that a pushed message has reached this device.
 */
public class WebService {

    /**
     * groupId is "-1" for a direct message.
     */
    public void updateMessageDelivery(String groupId, String messageId) {
        // The call is enqueued, so this returns at once and the caller cannot tell whether the
        // report arrived.
        ApiClientt.getInstance().updateDelivery(Prefs.getString("api", ""), groupId, messageId)
                .enqueue(new Callback<ApiDefault>() {
                    @Override
                    public void onResponse(Call<ApiDefault> call, Response<ApiDefault> response) {
                    }

                    @Override
                    public void onFailure(Call<ApiDefault> call, Throwable t) {
                    }
                });
    }
}
