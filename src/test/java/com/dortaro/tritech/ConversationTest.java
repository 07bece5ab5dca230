/*
 * Drives the private conversation screen end to end against the BackendServer. Conversations are
 * opened by tapping rows in MainActivity's lists or by a notification-style intent. The tests
 * check loading, read marking, text and image sending, pushed messages and the offline cache.
 * Every opening goes through start, which pauses the previously started activity so only the
 * newest one is resumed, and rows reads the visible message texts. HTTP results arrive on the main
 * looper, so checks wait with waitFor or settle.
 */
package com.dortaro.tritech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaro.tritech.Activity.DetailChatAdminActivity;
import com.dortaro.tritech.Activity.Groups;
import com.dortaro.tritech.Activity.MainActivity;
import com.dortaro.tritech.model.Chat;
import com.pixplicity.easyprefs.library.Prefs;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics gives Bitmap.compress real PNG bytes and lets the sent image decode into a
 * drawable.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest extends AppTestBase {

    /**
     * Built on the first open call and reused for later ones in the same test.
     */
    private MainActivity main;
    /**
     * The last started controller, kept so start can pause it.
     */
    private ActivityController<?> resumed;

    @Test
    public void loadsMarksReadAndSendsText() throws Exception {
        // Three messages between users 1 and 2; the ones from user 2 start unread, which the wait
        // below checks.
        server.addMessage("2", "1", "Halo Ana", "0");
        server.addMessage("1", "2", "Halo Budi", "0");
        server.addMessage("2", "1", "Apa kabar?", "0");
        DetailChatAdminActivity chat = open(R.id.inboxView, "Budi");
        // Opening the conversation must both show the three rows and bring the server's unread
        // count from user 2 to user 1 down to zero.
        waitFor(() -> rows(chat).size() == 3 && server.unreadFrom("2", "1") == 0);
        assertEquals("Budi", chat.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Halo Ana", "Halo Budi", "Apa kabar?"), rows(chat));

        EditText field = chat.findViewById(R.id.form).findViewById(R.id.txtMessage);
        View send = chat.findViewById(R.id.btnSend);
        // A field holding only spaces keeps the send button hidden.
        field.setText("   ");
        assertEquals(View.GONE, send.getVisibility());
        // A newline and a non-ASCII letter check the text's round trip.
        field.setText("Sampai besok\ndi café");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // The field empties on tap, before the server answers.
        assertEquals("", field.getText().toString());
        waitFor(() -> rows(chat).size() == 4);
        assertEquals("Sampai besok\\ndi caf\\u00E9", server.messagesBetween("1", "2").get(3));
        assertEquals("Sampai besok\ndi café", rows(chat).get(3));

        field.setText("Oke");
        send.performClick();
        waitFor(() -> rows(chat).size() == 5);
        assertEquals("Oke", server.messagesBetween("1", "2").get(4));

        // With the server stopped the send fails: a "Message not sent" toast appears and the typed
        // text stays in the field.
        server.stop();
        field.setText("Tidak terkirim");
        send.performClick();
        waitFor(() -> "Message not sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tidak terkirim", field.getText().toString());
    }

    @Test
    public void picksCancelsAndSendsImage() throws Exception {
        // Opened from the friends list, with no messages exchanged yet.
        DetailChatAdminActivity chat = open(R.id.friendView, "Budi");
        settle();
        assertEquals("Budi", chat.getSupportActionBar().getTitle().toString());
        // Without READ_EXTERNAL_STORAGE, the image button only shows the permission toast and
        // starts no picker.
        chat.findViewById(R.id.btnImage).performClick();
        assertEquals("Permission Denied\n Anda Harus memberi akses terlebih dahulu", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());

        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A real 40 by 30 PNG in the cache directory, later handed back as a file: URI.
        File png = new File(app().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditText field = chat.findViewById(R.id.form).findViewById(R.id.txtMessage);
        View send = chat.findViewById(R.id.btnSend);
        View cancel = chat.findViewById(R.id.btnCancel);
        pick(chat, png);
        // Picking disables the field and fills it with a prompt; cancel and send both show.
        assertEquals("Press 'Send' to send this image.", field.getText().toString());
        assertFalse(field.isEnabled());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.VISIBLE, send.getVisibility());
        // Cancel re-enables the field, empties it and hides itself.
        cancel.performClick();
        assertTrue(field.isEnabled());
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, cancel.getVisibility());

        pick(chat, png);
        send.performClick();
        waitFor(() -> chat.<RecyclerView>findViewById(R.id.viewChat).getChildCount() == 1);
        // The stored message is the uploaded file's URL under the server's files/ path, and its
        // row hides the text view and shows the image instead.
        assertTrue(server.messagesBetween("1", "2").get(0).startsWith(server.url() + "files/"));
        View row = chat.<RecyclerView>findViewById(R.id.viewChat).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.txtMessage).getVisibility());
        ImageView shown = row.findViewById(R.id.imgMessage);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // Waits for the image loader to set a drawable from that URL.
        waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void incomingMessageIsShownCachedAndRead() throws Exception {
        server.addMessage("2", "1", "Halo Ana", "0");
        DetailChatAdminActivity chat = open(R.id.inboxView, "Budi");
        waitFor(() -> rows(chat).size() == 1 && server.unreadFrom("2", "1") == 0);
        server.addMessage("2", "1", "Masih di sana?", "0");
        // The broadcast carries action "kNotifications", flag 2 and the Chat as the "message"
        // extra; flag 1 further down triggers a forum reload instead.
        Chat pushed = new Chat("2", "Budi", "1", "Masih di sana?", "0", "2030-01-01 09:00:00.000", "L", null);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("kNotifications").putExtra("flag", 2).putExtra("message", pushed));
        // The pushed message is appended and also marked read on the server while this
        // conversation is resumed.
        waitFor(() -> rows(chat).size() == 2 && server.unreadFrom("2", "1") == 0);
        assertEquals("Masih di sana?", rows(chat).get(1));
        // A RealmConfiguration with no name opens the default realm file; exactly one Chat with
        // the pushed createdAt means the message was cached once.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());
        assertEquals(1, realm.where(Chat.class).equalTo("createdAt", "2030-01-01 09:00:00.000").findAll().size());

        // A message from user 3 arriving while the conversation with user 2 is open is not added.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("kNotifications").putExtra("flag", 2)
                .putExtra("message", new Chat("3", "Citra", "1", "Dari Citra", "0", "2030-01-01 09:01:00.000", "P", null)));
        settle();
        assertEquals(Arrays.asList("Halo Ana", "Masih di sana?"), rows(chat));

        // The notification route opens a second screen for user 2, and start pauses the first.
        DetailChatAdminActivity notif = notif("2", "Budi");
        waitFor(() -> rows(notif).size() == 2);
        server.addMessage("2", "1", "Lagi", "0");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("kNotifications").putExtra("flag", 2)
                .putExtra("message", new Chat("2", "Budi", "1", "Lagi", "0", "2030-01-01 09:02:00.000", "L", null)));
        // The newly resumed screen appends the push and marks it read.
        waitFor(() -> rows(notif).size() == 3 && server.unreadFrom("2", "1") == 0);

        server.addForumPost("3", "Forum baru", "0");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("kNotifications").putExtra("flag", 1));
        // Groups.groups is static, so the forum reload triggered by flag 1 can be checked without
        // opening the forum.
        waitFor(() -> Groups.groups.size() == 1 && "Forum baru".equals(Groups.groups.get(0).getMessage()));
    }

    @Test
    public void offlineShowsOnlyThisConversationsCache() throws Exception {
        // A third user gives a second conversation whose cache must stay apart.
        server.addUser("3", "citra", "Citra", "085612345678", null, "0", "P", "tok-citra");
        server.addMessage("2", "1", "Halo Ana", "0");
        server.addMessage("1", "2", "Halo Budi", "0");
        server.addMessage("3", "1", "Dari Citra", "0");
        // Opening both conversations while online fills the cache for each.
        DetailChatAdminActivity budi = open(R.id.inboxView, "Budi");
        waitFor(() -> rows(budi).size() == 2);
        DetailChatAdminActivity citra = open(R.id.inboxView, "Citra");
        waitFor(() -> rows(citra).size() == 1);
        // Added on the server but never loaded, so it stays unread and absent from the cache.
        server.addMessage("2", "1", "Belum dimuat", "0");

        // An unknown token makes the server refuse the calls; the notification-opened screen still
        // shows the two cached rows, and its send attempt is refused as well.
        Prefs.putString("api", "unknown");
        DetailChatAdminActivity refused = notif("2", "Budi");
        waitFor(() -> rows(refused).equals(Arrays.asList("Halo Ana", "Halo Budi")));
        refused.findViewById(R.id.form).<EditText>findViewById(R.id.txtMessage).setText("Ditolak");
        refused.findViewById(R.id.btnSend).performClick();
        settle();
        // Restores user 1's token before going offline.
        Prefs.putString("api", "tok-ana");

        goOffline();
        DetailChatAdminActivity offline = open(R.id.inboxView, "Budi");
        settle();
        // Offline, only cached rows show and no read call reaches the server, so one unread
        // message remains.
        assertEquals(Arrays.asList("Halo Ana", "Halo Budi"), rows(offline));
        assertEquals(1, server.unreadFrom("2", "1"));
        // The other conversation shows only its own cached message, not user 2's.
        assertEquals(Arrays.asList("Dari Citra"), rows(open(R.id.inboxView, "Citra")));
    }

    /** Opens the conversation as a notification does, the partner given by id and name. */
    private DetailChatAdminActivity notif(String senderId, String name) {
        // receiverid is always "1", the user signed in by AppTestBase, and senderusername is the
        // lower-cased name.
        return start(Robolectric.buildActivity(DetailChatAdminActivity.class, new Intent(app(), DetailChatAdminActivity.class)
                .putExtra("jenischat", "notif1").putExtra("senderid", senderId).putExtra("senderusername", name.toLowerCase())
                .putExtra("namasender", name).putExtra("receiverid", "1")));
    }

    /** Taps the row named name in a MainActivity list and opens the conversation it starts. */
    private DetailChatAdminActivity open(int listId, String name) throws Exception {
        if (main == null) {
            main = start(Robolectric.buildActivity(MainActivity.class));
        }
        RecyclerView list = main.findViewById(listId);
        View[] row = new View[1];
        // The list fills asynchronously, so this waits for a row whose txtName matches; if several
        // match, the last one is tapped.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.txtName);
                if (name.equals(text.getText().toString())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        // The conversation is built from the intent MainActivity actually started, so it receives
        // the tap's real extras.
        return start(Robolectric.buildActivity(DetailChatAdminActivity.class, shadowOf(main).getNextStartedActivity()));
    }

    /** Starts the activity and, as the device does, pauses the one started before it. */
    private <T extends Activity> T start(ActivityController<T> controller) {
        // Keeps exactly one activity resumed across open and notif calls.
        if (resumed != null) {
            resumed.pause();
        }
        resumed = controller;
        return controller.setup().get();
    }

    private static void pick(DetailChatAdminActivity chat, File png) {
        chat.findViewById(R.id.btnImage).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /**
     * Reads only attached child views, so it reflects rows laid out on screen, not adapter items;
     * an image row contributes its hidden txtMessage text.
     */
    private static List<String> rows(DetailChatAdminActivity chat) {
        RecyclerView list = chat.findViewById(R.id.viewChat);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txtMessage)).getText().toString());
        }
        return texts;
    }
}
