/*
 * Returns one shared ApiInterfacee, reading the base URL from preferences on every call and
 * rebuilding the client only when that URL differs from the one it was built with.
 */
package com.dortaro.tritech.rest;

import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.R;
import com.pixplicity.easyprefs.library.Prefs;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the server whose address is the "base_url" setting (by default
 * the string resource base_url); a changed setting builds a new client.
 */
public class ApiClientt {

    private static String baseUrl;
    private static ApiInterfacee api;

    public static ApiInterfacee getInstance() {
        String url = Prefs.getString("base_url", AppHandler.getInstance().getString(R.string.base_url));
        // Retrofit's baseUrl rejects a URL whose path does not end in "/". When the tests set
        // base_url to server.url(), the next call finds a different URL and builds a new client.
        if (api == null || !url.equals(baseUrl)) {
            api = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiInterfacee.class);
            // Set only after the build succeeds, so a rejected URL leaves the earlier client and
            // address in place.
            baseUrl = url;
        }
        return api;
    }
}
