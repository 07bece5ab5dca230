/*
 * Tests the push pipeline, in which PushReceiver gets a RemoteMessage whose data map carries a
 * flag ("2" direct, "1" group) and a JSON body. It then posts a notification, or sends a
 * "kNotifications" local broadcast, or stores group messages and reports delivery to the server,
 * or ignores the push. Whether it notifies or broadcasts follows the process importance set by
 * setForeground. Broadcasts are captured by a receiver registered before each test, and
 * notifications are read from the shadow NotificationManager. The last tests send broadcasts by
 * hand to see how the article screen and the inbox react.
 */
package com.dortaro.tritech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaro.tritech.Activity.DetailChatAdminActivity;
import com.dortaro.tritech.Activity.ListArtikelActivity;
import com.dortaro.tritech.Activity.MainActivity;
import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.Services.GCMService;
import com.dortaro.tritech.Services.GcmInstanceIDListenerService;
import com.dortaro.tritech.Services.PushReceiver;
import com.dortaro.tritech.model.Chat;
import com.dortaro.tritech.model.ChatGroup;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

    /**
     * Shared tail of every payload: a message type, a creation time and the opening of the id
     * field, which the builders close after appending the id.
     */
    private static final String AT = "'message_type':0,'creation':'2026-12-15 10:00:00','id':'";
    /**
     * Filled by the receiver registered in listen. JUnit makes a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private NotificationManager notes;

    @Before
    public void listen() throws Exception {
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("kNotifications"));
        notes = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void directMessageNotifiesInBackgroundElseBroadcasts() throws Exception {
        // The message must exist on the server, because its id goes both into the payload and into
        // the expected delivery record.
        String id = server.addMessage("2", "1", "Halo", "0");
        setForeground(false);
        push("2", direct(id));
        Notification n = shadowOf(notes).getAllNotifications().get(0);
        // In the background the push becomes a notification reading "sender name: message", and no
        // broadcast is sent.
        assertEquals("Budi: Halo", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DetailChatAdminActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens a "notif2" chat that carries the sender's id, username
        // and name and the receiver id.
        assertEquals("notif2 2 budi Budi 1", extras(open, "jenischat", "senderid", "senderusername", "namasender", "receiverid"));
        assertTrue(broadcasts.isEmpty());
        // Delivery is reported as receiver, group and message id; a direct message uses group -1.
        waitFor(() -> server.deliveries().contains("1 -1 " + id));

        // Clearing the first notification lets the foreground run assert that no new one is
        // posted.
        notes.cancelAll();
        setForeground(true);
        push("2", direct(id));
        assertEquals(0, shadowOf(notes).getAllNotifications().size());
        // In the foreground the same push becomes a flag 2 broadcast that carries the sender and
        // the parsed Chat.
        assertEquals(2, broadcasts.get(0).getIntExtra("flag", -1));
        assertEquals("2 budi", extras(broadcasts.get(0), "sender", "senderusername"));
        assertEquals("Halo", ((Chat) broadcasts.get(0).getSerializableExtra("message")).getMessage());
    }

    @Test
    public void groupMessageIsStoredUnlessSenderBlocked() throws Exception {
        setForeground(true);
        push("1", group("7"));
        // A foreground group push stores the group row and the message in the local tables and
        // broadcasts flag 1 with a ChatGroup. It also reports delivery "1 1 7", meaning user 1,
        // group 1, message 7.
        assertEquals("Forum", query("SELECT name FROM groups WHERE group_id = '1'"));
        assertEquals("budi 1 Halo semua", query("SELECT sender || ' ' || group_id || ' ' || message FROM messages WHERE message_id = '7'"));
        assertEquals(1, broadcasts.get(0).getIntExtra("flag", -1));
        assertEquals("Halo semua", ((ChatGroup) broadcasts.get(0).getSerializableExtra("message")).getMessage());
        waitFor(() -> server.deliveries().contains("1 1 7"));

        setForeground(false);
        // In the background a group push instead posts a notification that opens MainActivity with
        // "chatjenis" set to "notif2".
        push("1", group("8"));
        Intent open = shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notif2", open.getStringExtra("chatjenis"));

        notes.cancelAll();
        // Blocking the sender's username drops message 9: it is not stored or notified. broadcasts
        // still holds only message 7's entry, since message 8 arrived in the background.
        AppHandler.getInstance().getDBHandler().getWritableDatabase()
                .execSQL("INSERT INTO blocked(sender) VALUES (?)", new Object[] {"budi"});
        push("1", group("9"));
        assertNull(query("SELECT message FROM messages WHERE message_id = '9'"));
        assertEquals(0, shadowOf(notes).getAllNotifications().size());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void signedOutOrMalformedDoesNothing() throws Exception {
        String id = server.addMessage("2", "1", "Halo", "0");
        setForeground(false);
        // Each push from here to the settle call must be ignored: no token, a sender equal to the
        // member's own name, unparseable JSON, and a group payload with an empty group.
        Prefs.putString("api", "");
        push("2", direct(id));
        Prefs.putString("api", "tok-ana");
        // new String gives a distinct instance, so only an equals comparison with the member's
        // name can match it.
        push(new String("Ana"), "2", direct(id)); // from the member's own name, read from elsewhere
        push("2", "{not json");
        push("1", "{'group':{}}");
        settle();
        assertEquals(0, shadowOf(notes).getAllNotifications().size());
        assertTrue(broadcasts.isEmpty());
        // None of them reaches the server's delivery log or leaves a message row.
        assertTrue(server.deliveries().isEmpty());
        assertNull(query("SELECT message FROM messages"));
    }

    @Test
    public void tokenRefreshSendsTokenToServer() throws Exception {
        // A token refresh must start GCMService. Running that service's command sends the current
        // Firebase token to the server as user 1's gcm value.
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent started = shadowOf((Application) app()).getNextStartedService();
        assertEquals(GCMService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMService.class, started).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> token.equals(server.gcmOf("1")));
    }

    @Test
    public void articlesScreenShowsSnackbarsThatOpenChats() throws Exception {
        ListArtikelActivity activity = Robolectric.buildActivity(ListArtikelActivity.class).setup().get();
        settle();
        // A flag 2 broadcast without the sender extra shows no snackbar.
        send(new Intent("kNotifications").putExtra("flag", 2).putExtra("senderusername", "budi"));
        assertNull(snackbar(activity));

        // Flag 1 shows a group snackbar whose action opens MainActivity on the forum tab.
        send(new Intent("kNotifications").putExtra("flag", 1));
        assertEquals("You've got a new message in Group", snackbar(activity).getText().toString());
        open(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("forum", started.getStringExtra("chatjenis"));

        // A complete flag 2 broadcast shows the sender's username. Its action opens the chat as
        // "notif1", unlike the "notif2" used by the notification.
        send(new Intent("kNotifications").putExtra("flag", 2).putExtra("sender", "2")
                .putExtra("senderusername", "budi").putExtra("namasender", "Budi").putExtra("receiverid", "1"));
        assertEquals("You've got a new message from budi", snackbar(activity).getText().toString());
        open(activity);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailChatAdminActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("notif1 2 budi Budi 1", extras(started, "jenischat", "senderid", "senderusername", "namasender", "receiverid"));
    }

    @Test
    public void inboxRefreshesOnDirectMessageBroadcast() throws Exception {
        server.addMessage("2", "1", "Halo", "0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView inbox = activity.findViewById(R.id.inboxView);
        waitFor(() -> inbox.getChildCount() == 1 && lastMessage(inbox).equals("Halo"));
        server.addMessage("2", "1", "Ada kabar baru", "0");
        // A flag 2 broadcast makes the inbox reload: there is still one conversation, now showing
        // the newer message.
        send(new Intent("kNotifications").putExtra("flag", 2));
        waitFor(() -> inbox.getChildCount() == 1 && lastMessage(inbox).equals("Ada kabar baru"));
    }

    /**
     * Single-quoted JSON whose sender is user 2 and whose receiver 'user' is 1, the signed-in
     * member.
     */
    private static String direct(String id) {
        return "{'sender':{'user':'2','username':'budi','name':'Budi','jenis_kelamin_sender':'L','icon_sender':''},'user':'1',"
                + "'message':'Halo'," + AT + id + "'}";
    }

    /**
     * A group payload for group 1 named Forum, sent by user 2, with isMember true.
     */
    private static String group(String id) {
        return "{'group':{'group_id':'1','name':'Forum','icon':'','description':'d'},'sender':{'user':'2','username':'budi',"
                + "'name':'Budi','icon':'','jenis_kelamin':'L'},'isMember':true,'message':'Halo semua'," + AT + id + "'}";
    }

    private static void push(String flag, String json) {
        push("server", flag, json);
    }

    /**
     * from is the RemoteMessage sender. Idling the main looper runs any work PushReceiver posted
     * before the caller asserts.
     */
    private static void push(String from, String flag, String json) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Dortaro");
        data.put("flag", flag);
        data.put("data", json);
        Robolectric.buildService(PushReceiver.class).create().get().onMessageReceived(new RemoteMessage(from, data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the running process list with one entry for this package, marked
     * IMPORTANCE_FOREGROUND or IMPORTANCE_CACHED.
     */
    private static void setForeground(boolean foreground) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(app().getPackageName(), 1, new String[] {app().getPackageName()});
        info.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /**
     * Joins string extras with spaces; an absent key becomes "null", so it still shows in the
     * comparison.
     */
    private static String extras(Intent intent, String... keys) {
        return Arrays.stream(keys).map(intent::getStringExtra).collect(Collectors.joining(" "));
    }

    /**
     * Returns the first column of the first row, or null when the query returns no rows.
     */
    private static String query(String sql) {
        try (Cursor c = AppHandler.getInstance().getDBHandler().getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void send(Intent intent) throws Exception {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
        settle();
    }

    /**
     * The snackbar is added as the last child of main_content. When none was shown, that child has
     * no snackbar_text and this returns null.
     */
    private static TextView snackbar(ListArtikelActivity activity) {
        ViewGroup content = activity.findViewById(R.id.main_content);
        return content.getChildAt(content.getChildCount() - 1).findViewById(R.id.snackbar_text);
    }

    /**
     * Clicks the action button that sits beside the snackbar text.
     */
    private static void open(ListArtikelActivity activity) {
        ((ViewGroup) snackbar(activity).getParent()).findViewById(R.id.snackbar_action).performClick();
    }

    /**
     * Returns the last-message text of the first inbox row.
     */
    private static String lastMessage(RecyclerView inbox) {
        return ((TextView) inbox.getChildAt(0).findViewById(R.id.txtLastMessage)).getText().toString();
    }
}
