/*
 * Application subclass that stores itself in a static field at startup, configures Prefs,
 * initialises Realm and installs the iOS emoji provider. Other classes reach the application
 * context, the lazily created DatabaseHandler and the default shared preferences through
 * getInstance.
 */
package com.dortaro.tritech.Handlers;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pixplicity.easyprefs.library.Prefs;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import io.realm.Realm;

/**
 * The application: sets up Prefs, Realm and the emoji provider, and hands out the local database
 * and the app's settings.
 */
public class AppHandler extends Application {

    /**
     * Assigned in onCreate and null before that, so static callers such as NotificationHandler
     * depend on the application having been created.
     */
    private static AppHandler instance;
    private DatabaseHandler dbHandler;

    public static AppHandler getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        Realm.init(this);
        EmojiManager.install(new IosEmojiProvider());
    }

    public DatabaseHandler getDBHandler() {
        // Created on first use and then reused, so all callers share one SQLiteOpenHelper.
        if (dbHandler == null) {
            dbHandler = new DatabaseHandler(this);
        }
        return dbHandler;
    }

    /**
     * Prefs is built with setUseDefaultSharedPreference(true), so these are the same default
     * preferences that Prefs reads and writes.
     */
    public SharedPreferences getDataManager() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
