/*
 * Before every Robolectric test, this starts a fresh BackendServer with users 1 and 2, points
 * ApiClientt at it through the base_url setting, and signs in user 1 with its token. The server
 * stops after each test. Subclasses wait on the app's asynchronous HTTP calls with waitFor, which
 * polls a condition, or with settle, which runs a fixed number of looper rounds.
 */
package com.dortaro.tritech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import backend.BackendServer;

import com.dortaro.tritech.Handlers.Helpers;
import com.dortaro.tritech.model.Accounts;
import com.pixplicity.easyprefs.library.Prefs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in with two users, Ana (plain user, signed in) and Budi (admin), and
 * points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // LocalBroadcastManager is static and outlives each test: drop earlier tests' receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static singleton makes the next getInstance build a new manager with no
        // receivers.
        instance.set(null, null);
        server = new BackendServer();
        server.start();
        // The last argument is the token that signIn then stores for the signed-in user.
        server.addUser("1", "ana", "Ana", "081234567890", null, "0", "P", "tok-ana");
        server.addUser("2", "budi", "Budi", "081298765432", null, "1", "L", "tok-budi");
        // Changing base_url makes the next ApiClientt.getInstance build a client for this server.
        Prefs.putString("base_url", server.url());
        signIn("1", "ana", "Ana", "0", "tok-ana");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores the member through Helpers and the token under Helpers.KEY_API. Phone, icon and
     * jenis_kelamin are fixed whatever the user.
     */
    protected void signIn(String id, String username, String name, String isAdmin, String token) {
        Helpers.setActiveMember(new Accounts(id, username, name, "081234567890", "", isAdmin, "P"));
        Prefs.putString(Helpers.KEY_API, token);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both mobile and Wi-Fi network info makes connectivity checks report no network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    /** Runs the main looper until the condition holds, as the HTTP callbacks arrive there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails with "timed out" once 10 s of wall time pass.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the main looper's clock and runs due tasks, while sleep lets the
            // HTTP threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets pending HTTP calls finish and their callbacks run. */
    protected static void settle() throws Exception {
        // Always 30 rounds of about 10 ms each, with no condition, for checks that nothing more
        // changes.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
