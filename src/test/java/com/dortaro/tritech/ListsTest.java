/*
 * Drives the app's three lists (inbox, admins or users, articles) through Robolectric and reads
 * back what each RecyclerView actually shows. Every check goes through rows, which flattens each
 * attached row into its visible texts joined by " / ", so expectations are written as the strings
 * a user would read. Tests seed the server before building an activity, because the lists fill on
 * setup with no further calls. Assertions run inside waitFor conditions because loads finish
 * later. Later tests change the base_url and api preferences or stop the server to reach the
 * error, cached and offline paths.
 */
package com.dortaro.tritech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaro.tritech.Activity.DetailChatAdminActivity;
import com.dortaro.tritech.Activity.Inbox;
import com.dortaro.tritech.Activity.ListArtikelActivity;
import com.dortaro.tritech.Activity.MainActivity;
import com.dortaro.tritech.Controllers.AdminListController;
import com.dortaro.tritech.Controllers.ChatListController;
import com.pixplicity.easyprefs.library.Prefs;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ListsTest extends AppTestBase {

    @Test
    public void inboxLoadsSearchesFiltersAndOpensConversation() throws Exception {
        server.addUser("3", "citra", "Citra", "085612345678", null, "0", "P", "tok-citra");
        server.addUser("4", "dedi", "Dedi", "085698765432", null, "0", "L", "tok-dedi");
        // Seeded oldest first, with one conversation per counterpart: user 2's thread ends with
        // its reply, and the message to user 4 is the newest of all.
        server.addMessage("1", "2", "Ada jadwal kontrol?", "0");
        server.addMessage("2", "1", "Ya, hari Kamis jam 9.", "0");
        server.addMessage("3", "1", "Terima kasih", "0");
        server.addMessage("1", "4", "Salam untuk Citra", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.inboxView);
        // Rows are ordered newest conversation first, and each shows the counterpart's name and
        // that thread's latest message. The message to user 4 was added last, so Dedi leads, and
        // the two-message thread with user 2 shows its second message.
        List<String> all = Arrays.asList("Dedi / Salam untuk Citra", "Citra / Terima kasih", "Budi / Ya, hari Kamis jam 9.");
        waitFor(() -> rows(list).equals(all));

        // The inbox is the first fragment attached to MainActivity. Calling Refresh and then
        // asserting the same rows shows that a reload replaces the list rather than appending to
        // it.
        Inbox inbox = (Inbox) main.getSupportFragmentManager().getFragments().get(0);
        inbox.Refresh();
        settle();
        assertEquals(all, rows(list));

        // The search box is the action view of the toolbar's search item.
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Search matches names, not message text: "cit" keeps only Citra, even though Dedi's row
        // reads "Salam untuk Citra".
        search.setQuery("cit", false);
        waitFor(() -> rows(list).equals(Arrays.asList("Citra / Terima kasih")));
        // Tapping the filtered row must open that row's conversation, not the one at unfiltered
        // position 0. The intent is a "biasa" chat, and ChatListController holds Citra's chat.
        list.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailChatAdminActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("biasa", started.getStringExtra("jenischat"));
        assertEquals("Citra", ChatListController.get().getChats().getName());
        // Clearing the query restores all three rows.
        search.setQuery("", false);
        waitFor(() -> rows(list).equals(all));

        // filter matches message text and ignores case: "KAMIS" keeps only the row whose last
        // message contains "Kamis".
        inbox.filter("KAMIS");
        waitFor(() -> rows(list).equals(Arrays.asList("Budi / Ya, hari Kamis jam 9.")));
        // A whitespace-only filter counts as empty and brings back every row.
        inbox.filter("  ");
        waitFor(() -> rows(list).equals(all));
    }

    @Test
    public void adminsListDependsOnRole() throws Exception {
        // Citra is added with "0" as the sixth argument, and the default member's friendView then
        // lists only Budi.
        server.addUser("3", "citra", "Citra", "085612345678", null, "0", "P", "tok-citra");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView admins = main.findViewById(R.id.friendView);
        waitFor(() -> rows(admins).equals(Arrays.asList("Budi")));
        // Clicking a listed admin opens an "admin" chat and leaves that admin selected in
        // AdminListController.
        admins.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailChatAdminActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("admin", started.getStringExtra("jenischat"));
        assertEquals("Budi", AdminListController.get().getAdmins().getName());

        // Signed in as user 2 with "1" in the role position, a fresh MainActivity lists the other
        // users, Ana and Citra, instead of admins.
        signIn("2", "budi", "Budi", "1", "tok-budi");
        RecyclerView users = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.friendView);
        waitFor(() -> rows(users).equals(Arrays.asList("Ana", "Citra")));

        // With "2" in that position the list stays empty. There is no row to wait for, so settle
        // runs pending work before the adapter count is read.
        signIn("3", "citra", "Citra", "2", "tok-citra");
        RecyclerView none = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.friendView);
        settle();
        assertEquals(0, none.getAdapter().getItemCount());
    }

    @Test
    public void articlesLoadWithoutToken() throws Exception {
        server.addArticle("1", "Hidup sehat", "Minum air putih.", null);
        server.addArticle("2", "Tidur cukup", "Tidur delapan jam.", null);
        // Clearing the api token shows the article list is fetched without one; rows keep the
        // order the articles were added.
        Prefs.putString("api", "");
        RecyclerView list = Robolectric.buildActivity(ListArtikelActivity.class).setup().get().findViewById(R.id.ListArtikel);
        waitFor(() -> rows(list).equals(Arrays.asList("Hidup sehat / Minum air putih.", "Tidur cukup / Tidur delapan jam.")));
    }

    @Test
    public void emptyInboxAndErrorStatusEndLoading() throws Exception {
        server.addArticle("1", "Hidup sehat", "Minum air putih.", null);
        // No messages are seeded, yet the inbox must still become shown, so loading ends on an
        // empty result. Meanwhile the article screen loads its one row.
        RecyclerView inbox = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.inboxView);
        RecyclerView loaded = Robolectric.buildActivity(ListArtikelActivity.class).setup().get().findViewById(R.id.ListArtikel);
        waitFor(() -> inbox.isShown() && rows(loaded).size() == 1);

        // base_url now points at a path the server does not serve, so the next article request
        // gets an error status. The new screen must still show the row stored by the earlier load.
        Prefs.putString("base_url", server.url() + "missing/");
        RecyclerView cached = Robolectric.buildActivity(ListArtikelActivity.class).setup().get().findViewById(R.id.ListArtikel);
        waitFor(() -> rows(cached).equals(Arrays.asList("Hidup sehat / Minum air putih.")));
    }

    @Test
    public void failureAfterLeavingDoesNotCrash() throws Exception {
        View inbox, admins, forum;
        // A bound ServerSocket that never accepts: requests to it get no answer while it is open,
        // and closing it at the end of the try block makes them fail. Port 0 lets the system
        // choose a free port.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Prefs.putString("base_url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            inbox = main.get().findViewById(R.id.inboxView);
            admins = main.get().findViewById(R.id.friendView);
            forum = main.get().findViewById(R.id.viewChat);
            // The activity is destroyed before the socket closes, so the failure callbacks run
            // after it is gone.
            main.pause().stop().destroy();
        }
        // Passing means the late failure callbacks ran without crashing and still made the three
        // lists visible on the detached views.
        waitFor(() -> inbox.getVisibility() == View.VISIBLE && admins.getVisibility() == View.VISIBLE
                && forum.getVisibility() == View.VISIBLE);
    }

    @Test
    public void cachedListsShowOfflineAndOnFailureAndNullBodyShowsError() throws Exception {
        server.addMessage("2", "1", "Halo Ana", "0");
        server.addArticle("1", "Hidup sehat", "Minum air putih.", null);
        List<String> chats = Arrays.asList("Budi / Halo Ana");
        List<String> admins = Arrays.asList("Budi");
        List<String> articles = Arrays.asList("Hidup sehat / Minum air putih.");
        // The first pass runs online and fills the caches.
        checkLists(chats, admins, articles);

        // An unknown token makes the inbox request fail, and statefulInbox must then show an
        // "Error" text. The valid token is restored right after, for the later passes.
        Prefs.putString("api", "unknown");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(main.findViewById(R.id.statefulInbox)).contains("Error"));
        Prefs.putString("api", "tok-ana");

        // With the server down every request fails, and the screens must fall back to the rows
        // cached by the first pass.
        server.stop();
        checkLists(chats, admins, articles);

        // After the restart the server gains data that would change every list: user 3 with "1" in
        // the role position, a message from user 3 and a second article. goOffline keeps that data
        // from showing, so the same cached rows are expected.
        server.start();
        Prefs.putString("base_url", server.url());
        server.addUser("3", "citra", "Citra", "085612345678", null, "1", "P", "tok-citra");
        server.addMessage("3", "1", "Pesan baru", "0");
        server.addArticle("2", "Tidur cukup", "Tidur delapan jam.", null);
        goOffline();
        checkLists(chats, admins, articles);
    }

    /** Opens MainActivity and ListArtikelActivity and checks the rows they end up showing. */
    private void checkLists(List<String> chats, List<String> admins, List<String> articles) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity artikel = Robolectric.buildActivity(ListArtikelActivity.class).setup().get();
        RecyclerView inbox = main.findViewById(R.id.inboxView);
        RecyclerView friends = main.findViewById(R.id.friendView);
        RecyclerView list = artikel.findViewById(R.id.ListArtikel);
        // Waiting for all three lists together, then settling and asserting again, catches a later
        // callback that would replace the rows after they first appear.
        waitFor(() -> rows(inbox).equals(chats) && rows(friends).equals(admins) && rows(list).equals(articles));
        settle();
        assertEquals(chats, rows(inbox));
        assertEquals(admins, rows(friends));
        assertEquals(articles, rows(list));
        // isShown on each list requires the list itself to be displayed once loading has ended.
        assertTrue(inbox.isShown() && friends.isShown() && list.isShown());
    }

    /** Each shown row's visible texts, joined with " / ". */
    private static List<String> rows(RecyclerView list) {
        // Counts only attached children, meaning rows laid out on screen, not the adapter's item
        // count; the expectations assume every row fits.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" / ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /**
     * Collects the non-empty TextView texts depth first. A view that is not VISIBLE hides its
     * whole subtree, so hidden placeholders add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
