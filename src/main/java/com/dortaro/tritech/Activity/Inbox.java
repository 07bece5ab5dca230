/*
 * A fragment that shows the user's chat list, fetched from the server through ApiClientt and
 * mirrored into a local Realm store so it can still be shown offline. On start it loads from the
 * network when a connection is available; otherwise it fills the adapter from the stored AllChat
 * rows. A non-empty response deletes every stored AllChat, hands the list to the adapter, then
 * copies each item into Realm in its own transaction. A failed call falls back to the stored rows.
 * Tapping a row puts the chat in ChatListController and opens DetailChatAdminActivity.
 */
package com.dortaro.tritech.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gturedi.views.StatefulLayout;
import com.pixplicity.easyprefs.library.Prefs;
import com.dortaro.tritech.Controllers.ChatListController;
import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.Handlers.DatabaseHandler;
import com.dortaro.tritech.Handlers.Helpers;
import com.dortaro.tritech.R;
import com.dortaro.tritech.adapter.ListChatItemAdapter;
import com.dortaro.tritech.model.AllChat;
import com.dortaro.tritech.rest.ApiClientt;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.internal.IOException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Inbox extends Fragment implements ListChatItemAdapter.ListChatListener, SearchView.OnQueryTextListener {

    public Inbox() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; views, Realm and adapter are all built later in onCreateView.
     */
    public static Inbox newInstance() {
        Inbox fragment = new Inbox();
        return fragment;
    }

    RecyclerView inboxView;
    LinearLayoutManager layoutManager;
    TextView txtEmptyInbox;

    ArrayList<AllChat> inbox;
    ListChatItemAdapter iAdapter;
    DatabaseHandler dbHandler;
    /**
     * Value stored under the "user" key in the app's data manager, or null when none is stored;
     * read in onCreateView.
     */
    String SELF;
    StatefulLayout statefulLayout;

    /**
     * Opened in onCreateView and used by every load, callback and offline fallback, so none of
     * them may run before onCreateView.
     */
    Realm realm;
    RealmConfiguration realmConfiguration;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reload that shows the loading view first.
     */
    public void Refresh() {
        LoadInbox();
    }

    /**
     * Reload that never touches statefulLayout, so the current view stays as it is while the call
     * runs.
     */
    public void RefreshNotif() {
        LoadInboxNotif();
    }


    /**
     * Narrows the inbox list in place to chats whose name or last message contains the text,
     * ignoring case. Because the list is cleared and refilled, a later query only searches what
     * the earlier one kept. For example, "bob" then "ann" keeps only chats matching both. A blank
     * query reloads from the server instead.
     */
    public void filter(String toSearch) {

        // Whitespace-only input counts as blank, but a non-blank query is passed on untrimmed, so
        // a trailing space becomes part of the match.
        if (!toSearch.trim().isEmpty()) {
            ArrayList<AllChat> filteredItems = Filter(inbox, toSearch);
            inbox.clear();
            inbox.addAll(filteredItems);
            inboxView.scrollToPosition(0);

            iAdapter.addAll(inbox);
        } else {
            LoadInbox();
        }

    }

    /**
     * Builds a new list and leaves the input unchanged; every name and last message must be
     * non-null because each is lowercased.
     */
    private ArrayList<AllChat> Filter(ArrayList<AllChat> list, String toSearch) {
        String s = toSearch.toLowerCase();
        ArrayList<AllChat> filteredItems = new ArrayList<>();


        for (AllChat model : list) {
            String itemName = model.getName().toLowerCase();
            String itemMessage = model.getLastMessage().toLowerCase();
            if (itemName.contains(s) || itemMessage.contains(s)) {
                filteredItems.add(model);
            }
        }
        return filteredItems;
    }

    /**
     * Copies the Realm file to "expor.realm" in the external cache directory and offers it through
     * a send chooser. Needs an attached activity for the cache directory. The separately opened
     * instance is closed on both the failure and the success path.
     */
    public void exportDatabase(){
        Realm uiThreadRealm = Realm.getInstance(realmConfiguration);
        File exportRealmFile = null;
        try {
            // get or create an "expor.realm" file
            exportRealmFile = new File(getActivity().getExternalCacheDir(), "expor.realm");

            // if "expor.realm" already exists, delete
            exportRealmFile.delete();

            // copy current realm to "expor.realm"
            uiThreadRealm.writeCopyTo(exportRealmFile);

        } catch (IOException e) {
            e.printStackTrace();
            uiThreadRealm.close();
            return;
        }

        uiThreadRealm.close();

        // The copied file is attached as a file Uri in the stream extra.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "YOUR SUBJECT");
        intent.putExtra(Intent.EXTRA_TEXT, "YOUR TEXT");
        Uri u = Uri.fromFile(exportRealmFile);
        intent.putExtra(Intent.EXTRA_STREAM, u);
        startActivity(Intent.createChooser(intent, "YOUR CHOOSER TITLE"));
    }


    /**
     * The Realm and the adapter are created here, so onStart's load and any Refresh call depend on
     * this having run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_inbox, container, false);
        inboxView = (RecyclerView) v.findViewById(R.id.inboxView);
        txtEmptyInbox = (TextView) v.findViewById(R.id.txtEmptyInbox);
        statefulLayout = (StatefulLayout) v.findViewById(R.id.statefulInbox);


        // When the stored schema no longer matches the models, Realm deletes the file instead of
        // migrating, so cached chats are lost rather than causing an open failure.
        realmConfiguration = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();

        realm = Realm.getInstance(realmConfiguration);

        dbHandler = new DatabaseHandler(getContext());

        layoutManager = new LinearLayoutManager(getContext());
        SELF = AppHandler.getInstance().getDataManager().getString("user", null);

        setupAdapter();

        // Asks the host activity to rebuild its options menu, which leads to onPrepareOptionsMenu.
        getActivity().invalidateOptionsMenu();
        return v;
    }


    /**
     * The adapter gets the same inbox list that filter(String) clears and refills.
     */
    private void setupAdapter() {
        inbox = new ArrayList<>();
        iAdapter = new ListChatItemAdapter(inbox, getContext());
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // re-measuring itself.
        inboxView.setHasFixedSize(true);
        inboxView.setLayoutManager(new LinearLayoutManager(getContext()));
        inboxView.setAdapter(iAdapter);
        // Routes row taps to onClick below.
        iAdapter.addListener(this);

    }

    /**
     * Sends the token stored under the "api" preference ("" if absent). The callback decides the
     * final view: "Error" for a null body, content otherwise.
     */
    public void LoadInbox() {
        statefulLayout.showLoading();
        ApiClientt.getInstance().getChatAll(Prefs.getString("api", ""))
                .enqueue(new Callback<List<AllChat>>() {
                    @Override
                    public void onResponse(Call<List<AllChat>> call, Response<List<AllChat>> response) {
                        // Retrofit gives a null body for a non-success status; the cache is kept
                        // as it is here.
                        if (response.body() == null) {

                            statefulLayout.showEmpty("Error");
                        } else {
                            // An empty list "[]" leaves the stored rows and the adapter untouched,
                            // and only ends the loading view.
                            if (!(response.body().toString().equals("[]"))) {
                                // Queried before the delete so that the transaction removes every
                                // stored chat; the fresh list then fully replaces the cache.
                                final RealmResults<AllChat> chatRealmResults = realm.where(AllChat.class).findAll();

                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // Delete all matches
                                        chatRealmResults.deleteAllFromRealm();
                                    }
                                });

                                txtEmptyInbox.setVisibility(View.GONE);
                                iAdapter.addAll(response.body());
                                statefulLayout.showContent();

                                // Each chat is copied into a new managed AllChat in a separate
                                // transaction, so 3 chats make 3 commits.
                                for (int i = 0; i < response.body().size(); i++) {
                                    realm.beginTransaction();
                                    AllChat allChat =
                                            realm.createObject(AllChat.class);

                                    allChat.setSenderId(response.body().get(i).getSenderId());
                                    allChat.setMessage_type(response.body().get(i).getMessage_type());
                                    allChat.setOpposite(response.body().get(i).getOpposite());
                                    allChat.setUsername(response.body().get(i).getUsername());
                                    allChat.setName(response.body().get(i).getName());
                                    allChat.setIcon(response.body().get(i).getIcon());
                                    allChat.setLastMessage(response.body().get(i).getLastMessage());
                                    allChat.setLastMessageTimestamp(response.body().get(i).getLastMessageTimestamp());
                                    allChat.setNum_unread(response.body().get(i).getNum_unread());


                                    realm.commitTransaction();

                                }

                            } else {
                                statefulLayout.showContent();
                            }
                        }


                    }

                    @Override
                    public void onFailure(Call<List<AllChat>> call, Throwable t) {
                        // The fragment may already be detached when the callback arrives, so the
                        // toast is shown only when an activity exists.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(),"No Internet Conection", Toast.LENGTH_SHORT).show();

                        // Falls back to whatever chats the last successful load stored.
                        RealmResults<AllChat> chatRealmResults = realm.where(AllChat.class).findAll();
                        iAdapter.addAll(chatRealmResults);
                        statefulLayout.showContent();

                    }
                });

    }

    public void LoadInboxNotif() {

        ApiClientt.getInstance().getChatAll(Prefs.getString("api", ""))
                .enqueue(new Callback<List<AllChat>>() {
                    @Override
                    public void onResponse(Call<List<AllChat>> call, Response<List<AllChat>> response) {

                        // Comparing toString with "[]" detects an empty list, since an empty Java
                        // list prints that way. Both a null and an empty body leave the cache and
                        // the adapter untouched.
                        if (response.body() != null && !(response.body().toString().equals("[]"))) {


                            final RealmResults<AllChat> chatRealmResults = realm.where(AllChat.class).findAll();

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // Delete all matches
                                    chatRealmResults.deleteAllFromRealm();
                                }
                            });

                            txtEmptyInbox.setVisibility(View.GONE);
                            iAdapter.addAll(response.body());


                            // One transaction per chat, as in LoadInbox.
                            for (int i = 0; i < response.body().size(); i++) {
                                realm.beginTransaction();
                                AllChat allChat =
                                        realm.createObject(AllChat.class);

                                allChat.setSenderId(response.body().get(i).getSenderId());

                                allChat.setMessage_type(response.body().get(i).getMessage_type());
                                allChat.setOpposite(response.body().get(i).getOpposite());
                                allChat.setUsername(response.body().get(i).getUsername());
                                allChat.setName(response.body().get(i).getName());
                                allChat.setIcon(response.body().get(i).getIcon());
                                allChat.setLastMessage(response.body().get(i).getLastMessage());
                                allChat.setLastMessageTimestamp(response.body().get(i).getLastMessageTimestamp());
                                allChat.setNum_unread(response.body().get(i).getNum_unread());


                                realm.commitTransaction();

                            }

                        }


                    }

                    @Override
                    public void onFailure(Call<List<AllChat>> call, Throwable t) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(),"No Internet Conection", Toast.LENGTH_SHORT).show();
                        // Unlike LoadInbox, the view state is left unchanged on failure.
                        RealmResults<AllChat> chatRealmResults = realm.where(AllChat.class).findAll();
                        iAdapter.addAll(chatRealmResults);

                    }
                });

    }

    /**
     * Delay in milliseconds for the next posted reload; runTimer sets it to 1000 and stopRuntimer
     * to 0.
     */
    private int waktu = 0; //0s

    /**
     * Posts a single LoadInbox one second later on the current thread's looper; it runs once, not
     * repeatedly.
     */
    private void runTimer() {

        waktu = 1000;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadInbox();
            }
        }, waktu);
    }

    /**
     * Posts a LoadInbox with no delay. A reload posted earlier by runTimer is not cancelled and
     * still runs.
     */
    private void stopRuntimer() {
        waktu = 0;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadInbox();
            }
        }, waktu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The chat reaches DetailChatAdminActivity through the ChatListController singleton rather
     * than the intent, so setChats must come before startActivity; "jenischat" is set to "biasa".
     */
    @Override
    public void onClick(AllChat chats) {
        ChatListController.get().setChats(chats);
        Intent i = new Intent(getActivity(), DetailChatAdminActivity.class);
        i.putExtra("jenischat", "biasa");
        startActivity(i);
    }

    /**
     * Matches names only, unlike filter(String), which also checks last messages. Passes the
     * result to the adapter's filter and leaves the inbox list itself unchanged.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        final List<AllChat> filteredModelList = filter(inbox, newText);
        iAdapter.filter(filteredModelList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView carry out its default submit action.
        return false;
    }

    /**
     * Case-insensitive substring match on the name: query "An" becomes "an", which keeps "Plan
     * Group" and "Banking" but drops "Support".
     */
    public static List<AllChat> filter(List<AllChat> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<AllChat> filteredModelList = new ArrayList<>();
        for (AllChat model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Runs every time the fragment starts. It loads from the server when Helpers reports a
     * connection, otherwise straight from the stored chats. The offline branch shows loading and
     * content back to back, so only the content view is seen.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Helpers.isConnectionAvailable(getContext())) {
            LoadInbox();
        }else{
            statefulLayout.showLoading();
            RealmResults<AllChat> chatRealmResults = realm.where(AllChat.class).findAll();
            iAdapter.addAll(chatRealmResults);
            statefulLayout.showContent();
        }
    }
}
