/*
 * Drives the forum tab of MainActivity against the BackendServer. open finds the Groups fragment
 * and its message list and waits for the expected row count. send types, taps and settles, and
 * broadcast delivers a kNotifications intent and runs the main looper. The tests cover HTML-quoted
 * posts, Java-escaped storage, reply quoting, pushed posts while resumed or paused, image sending,
 * and falling back to cached posts when a reload fails.
 */
package com.dortaro.tritech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaro.tritech.Activity.Groups;
import com.dortaro.tritech.Activity.MainActivity;
import com.dortaro.tritech.model.ChatGroup;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics lets the red test bitmap compress to a real PNG and the sent image decode into a
 * drawable.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumTest extends AppTestBase {

    /**
     * Set by open; groups and list come from the activity it builds.
     */
    private ActivityController<MainActivity> controller;
    private Groups groups;
    private RecyclerView list;

    @Test
    public void loadsPostsAndSendsText() throws Exception {
        server.addForumPost("2", "Halo semua", "0");
        // A reply post whose text carries an HTML quote of user 2's earlier post.
        server.addForumPost("1", "<font color=#075e54><b>Budi: </b><br/>Halo semua</font><br/>Iya", "0");
        open(2);
        assertEquals("Budi", text(0, R.id.txtName));
        assertEquals("Halo semua", text(0, R.id.txtMessage));
        assertEquals("Ana", text(1, R.id.txtName));
        String html = text(1, R.id.txtMessage);
        // The row renders the HTML, so no tag survives, and both the quoted name and the reply
        // show.
        assertFalse(html, html.contains("<"));
        assertTrue(html, html.startsWith("Budi: ") && html.endsWith("Iya"));

        type("   ");
        assertEquals(View.GONE, find(R.id.btnSend).getVisibility());
        // A non-ASCII symbol and double quotes check escaping.
        send("Senyum \u263A \"ya\"");
        send("Kedua");
        // Both adapter items and laid-out rows must reach four, since an item can exist before its
        // row is attached.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        List<String> posted = server.forumMessages();
        // The server stores the Java-escaped text, while row 2 shows the original.
        assertEquals(StringEscapeUtils.escapeJava("Senyum \u263A \"ya\""), posted.get(2));
        assertEquals("Kedua", posted.get(3));
        assertEquals("Senyum \u263A \"ya\"", text(2, R.id.txtMessage));
        assertEquals("Kedua", text(3, R.id.txtMessage));
        assertEquals("", field().getText().toString());
    }

    @Test
    public void replyQuotesLongPressedPostUntilClosed() throws Exception {
        server.addForumPost("2", "Jam berapa?", "0");
        open(1);
        // A long press opens the reply panel filled with the post's author and text.
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, find(R.id.root_reply).getVisibility());
        assertEquals("Budi", ((TextView) find(R.id.txtNamaReply)).getText().toString());
        assertEquals("Jam berapa?", ((TextView) find(R.id.txtPesanReply)).getText().toString());

        send("Jam 9");
        waitFor(() -> server.forumMessages().size() == 2 && list.getChildCount() == 2);
        String nl = System.getProperty("line.separator");
        // The stored reply is the quote block in HTML, a rule of underscores, a <br/>, two
        // platform line separators and the new text, all Java-escaped.
        assertEquals(StringEscapeUtils.escapeJava("<font color=#075e54><b>Budi: </b><br/>Jam berapa?<br/> "
                + "___________________________________</font><br/>" + nl + nl + "Jam 9"), server.forumMessages().get(1));
        // Sending closes the reply panel.
        assertEquals(View.GONE, find(R.id.root_reply).getVisibility());
        String shown = text(1, R.id.txtMessage);
        assertTrue(shown, shown.startsWith("Budi: ") && shown.endsWith("Jam 9") && !shown.contains("<"));

        list.getChildAt(0).performLongClick();
        // Closing the panel drops the quote, so the next post is stored as plain text.
        find(R.id.imgCloseReply).performClick();
        assertEquals(View.GONE, find(R.id.root_reply).getVisibility());
        send("Tanpa kutipan");
        waitFor(() -> server.forumMessages().size() == 3);
        assertEquals("Tanpa kutipan", server.forumMessages().get(2));
    }

    @Test
    public void incomingPostsAppendOnlyWhileResumed() throws Exception {
        open(0);
        // A broadcast without the flag extra adds nothing; only flag 1 appends.
        broadcast(new Intent("kNotifications").putExtra("message", post("5", "Tanpa flag")));
        // A pushed ChatGroup is appended straight to the list without asking the server.
        broadcast(new Intent("kNotifications").putExtra("flag", 1).putExtra("message", post("6", "Baru")));
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Budi", text(0, R.id.txtName));
        assertEquals("Baru", text(0, R.id.txtMessage));

        // Once the activity is paused, further pushes no longer reach the list, so the count stays
        // at 1.
        controller.pause();
        broadcast(new Intent("kNotifications").putExtra("flag", 1).putExtra("message", post("7", "Terlambat")));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void sendsPickedImageAndCancelReturnsToText() throws Exception {
        File png = new File(app().getCacheDir(), "foto.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granted before opening, so the image button goes straight to the picker.
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(0);
        TextView field = field();

        pick(png);
        assertEquals("Press 'Send' to send this image.", field.getText().toString());
        assertFalse(field.isEnabled());
        assertEquals(View.VISIBLE, find(R.id.btnCancel).getVisibility());
        // Cancel empties and re-enables the field; with no text left, send hides as well.
        find(R.id.btnCancel).performClick();
        assertEquals("", field.getText().toString());
        assertTrue(field.isEnabled());
        assertEquals(View.GONE, find(R.id.btnCancel).getVisibility());
        assertEquals(View.GONE, find(R.id.btnSend).getVisibility());
        send("Teks saja");
        waitFor(() -> server.forumMessages().size() == 1);
        assertEquals("Teks saja", server.forumMessages().get(0));

        pick(png);
        find(R.id.btnSend).performClick();
        waitFor(() -> server.forumMessages().size() == 2 && list.getChildCount() == 2);
        // The image is uploaded and posted as a URL under the server's files/ path; its row shows
        // the image and hides the text.
        assertTrue(server.forumMessages().get(1).startsWith(server.url() + "files/"));
        ImageView image = list.getChildAt(1).findViewById(R.id.imgMessage);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.txtMessage).getVisibility());
        waitFor(() -> image.getDrawable() != null);

        // With the server stopped, sending a picked image fails with the same toast as text.
        server.stop();
        pick(png);
        find(R.id.btnSend).performClick();
        waitFor(() -> "Message not sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedReloadShowsCachedPosts() throws Exception {
        server.addForumPost("2", "Tersimpan", "0");
        open(1);
        // Appended locally only, so the adapter holds 2 items while the cache still holds 1.
        broadcast(new Intent("kNotifications").putExtra("flag", 1).putExtra("message", post("9", "Belum disimpan")));
        assertEquals(2, list.getAdapter().getItemCount());
        // With an unknown token the reload fails, and the list is refilled from the cached posts,
        // dropping the unsaved one.
        Prefs.putString("api", "unknown");
        groups.Refresh();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.isShown());

        broadcast(new Intent("kNotifications").putExtra("flag", 1).putExtra("message", post("9", "Belum disimpan")));
        // A stopped server gives the "No Internet Conection" toast instead, and the list again
        // shows only the cached post.
        server.stop();
        groups.Refresh();
        waitFor(() -> "No Internet Conection".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tersimpan", text(0, R.id.txtMessage));
        // Sending fails too while the server is down.
        send("Tidak terkirim");
        waitFor(() -> "Message not sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void open(int rows) throws Exception {
        // The chatjenis "forum" extra is passed, and the Groups fragment is then looked up among
        // the activity's fragments.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("chatjenis", "forum")).setup();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof Groups) {
                groups = (Groups) f;
            }
        }
        list = groups.getView().findViewById(R.id.viewChat);
        settle();
        // Waits until both adapter items and attached rows equal rows.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    private void pick(File png) {
        find(R.id.btnImage).performClick();
        // The picker intent is read from the activity's started-for-result record.
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Passes request code 1 and a file: URI directly to the fragment.
        groups.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private View find(int id) {
        return groups.getView().findViewById(id);
    }

    /** The input field (rows have a txtMessage too). */
    private TextView field() {
        return find(R.id.form).findViewById(R.id.txtMessage);
    }

    private void type(String s) {
        field().setText(s);
    }

    private void send(String s) throws Exception {
        type(s);
        find(R.id.btnSend).performClick();
        // Settling lets the send's HTTP callback run before the caller checks anything.
        settle();
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static ChatGroup post(String id, String message) {
        // Every pushed post comes from user 2 with a fixed timestamp; only the first argument and
        // the text vary.
        return new ChatGroup(id, "2", "Budi", message, "2024-01-01 10:00:00", null, "0", "L");
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
        // Idling the main looper runs the receiver before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
