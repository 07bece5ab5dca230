/*
 * Shows a list of articles fetched from the server and cached in a local Realm store for offline
 * use, and shows a snackbar for chat messages announced by local broadcasts. onCreate binds the
 * views, opens Realm and builds the adapter, then loads from the network when a connection is
 * available or from the stored Article rows otherwise. A non-null response replaces every stored
 * article and is copied in item by item; a failed call or a null body falls back to the stored
 * rows. A receiver built in onCreate is registered in onResume and routes "kNotifications"
 * broadcasts to HandleNotification, which picks a snackbar by the "flag" extra.
 */
package com.dortaro.tritech.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gturedi.views.StatefulLayout;
import com.dortaro.tritech.Configuration.NotificationHandler;
import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.Handlers.Helpers;
import com.dortaro.tritech.R;
import com.dortaro.tritech.adapter.ListArtikelAdapter;
import com.dortaro.tritech.model.Article;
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

public class ListArtikelActivity extends AppCompatActivity {


    ListArtikelAdapter lia;
    /**
     * The backing list handed to the adapter in setupAdapter.
     */
    ArrayList<Article> articleList;

    Realm realm;
    RealmConfiguration realmConfiguration;

    @BindView(R.id.ListArtikel)
    RecyclerView listArtikel;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.stateful)
    StatefulLayout statefulLayout;



    /**
     * Created on the first showProgressDialog call and reused afterwards.
     */
    private ProgressDialog pDialog;

    BroadcastReceiver mBroadcastReceiver;

    /**
     * Value stored under "pause_notification" (0 if absent), read again in onCreate and on every
     * onResume.
     */
    int isNotificationPaused = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_artikel);


        // Fills the @BindView fields; every later line that touches listArtikel, toolbar or
        // statefulLayout relies on this running first.
        ButterKnife.bind(this);

        // Built the same way as in Inbox, so both screens open the same default Realm file, and a
        // schema mismatch wipes it instead of migrating.
        realmConfiguration = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();

        realm = Realm.getInstance(realmConfiguration);
        Log.d("", "path: " + realm.getPath());

        // Must run before either branch below, since both fill lia.
        setupAdapter();

        // Offline, the screen is filled only from articles that an earlier successful load stored.
        if (Helpers.isConnectionAvailable(ListArtikelActivity.this)) {

            setupData();
        }else{
            statefulLayout.showLoading();
            RealmResults<Article> articleRealmResults = realm.where(Article.class).findAll();
            lia.addAll(articleRealmResults);
            statefulLayout.showContent();
        }


        isNotificationPaused = AppHandler.getInstance().getDataManager().getInt("pause_notification", 0);

        // Only the "kNotifications" action is acted on. The receiver is registered in onResume and
        // unregistered in onPause.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w("AYOOBRO", intent.getAction());

                if (intent.getAction().equals("kNotifications"))
                    HandleNotification(intent);
            }
        };

        // getSupportActionBar returns a bar only after this call, so the two lines below depend on
        // this order.
        setSupportActionBar(toolbar);



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Info Saude Dortaro");


        // The navigation arrow closes this screen instead of going to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        isNotificationPaused = AppHandler.getInstance().getDataManager().getInt("pause_notification", 0);

    }

    /**
     * Not cancelable, so back or an outside tap cannot close it; only dismissProgressDialog does.
     */
    private void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    /**
     * The guard makes the call harmless when the dialog was never created or is already hidden.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }



    /**
     * Same export as in Inbox, but to "export.realm"; the separately opened instance is closed on
     * both the failure and the success path.
     */
    public void exportDatabase(){
        Realm uiThreadRealm = Realm.getInstance(realmConfiguration);
        File exportRealmFile = null;
        try {
            // get or create an "export.realm" file
            exportRealmFile = new File(getExternalCacheDir(), "export.realm");

            // if "export.realm" already exists, delete
            exportRealmFile.delete();

            // copy current realm to "export.realm"
            uiThreadRealm.writeCopyTo(exportRealmFile);

        } catch (IOException e) {
            e.printStackTrace();
            uiThreadRealm.close();
            return;
        }

        uiThreadRealm.close();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "YOUR SUBJECT");
        intent.putExtra(Intent.EXTRA_TEXT, "YOUR TEXT");
        Uri u = Uri.fromFile(exportRealmFile);
        intent.putExtra(Intent.EXTRA_STREAM, u);
        startActivity(Intent.createChooser(intent, "YOUR CHOOSER TITLE"));
    }

    private void setupAdapter(){
        articleList = new ArrayList<>();
        lia = new ListArtikelAdapter(articleList, this);
        listArtikel.setHasFixedSize(true);
        listArtikel.setLayoutManager(new LinearLayoutManager(this));
        listArtikel.setAdapter(lia);
    }

    /**
     * Any non-null body replaces the stored articles. Unlike Inbox, an empty list still clears
     * them. A null body (an error status) is handled as a failure.
     */
    private void setupData(){
        statefulLayout.showLoading();
        ApiClientt.getInstance().getAllArticle().enqueue(new Callback<List<Article>>() {
            @Override
            public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                if (response.body() != null){
                    // Queried before the delete so the transaction removes every stored article
                    // before the new ones are copied in.
                    final RealmResults<Article> articleRealmResults = realm.where(Article.class).findAll();

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Delete all matches
                            articleRealmResults.deleteAllFromRealm();
                        }
                    });
                    // The adapter gets the response list itself; the loop below stores separate
                    // managed copies.
                    lia.addAll(response.body());
                    statefulLayout.showContent();

                    // One transaction per article, so 5 articles make 5 commits.
                    for (int i = 0; i < response.body().size(); i++) {
                        realm.beginTransaction();
                        Article article =
                                realm.createObject(Article.class);

                        article.setId(response.body().get(i).getId());

                        article.setTitle(response.body().get(i).getTitle());
                        article.setBody(response.body().get(i).getBody());

                        article.setImage(response.body().get(i).getImage());


                        realm.commitTransaction();

                    }
                } else {
                    // Passes null as the throwable; onFailure never reads it.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<List<Article>> call, Throwable t) {
                // Shown for every failure, including a null body from a non-success status.
                Toast.makeText(ListArtikelActivity.this,"No Internet Conection", Toast.LENGTH_SHORT).show();
                RealmResults<Article> articleRealmResults = realm.where(Article.class).findAll();
                lia.addAll(articleRealmResults);
                statefulLayout.showContent();

            }
        });
    }


    /**
     * Flag 1 offers to open MainActivity with "chatjenis" set to "forum". Flag 2 offers to open
     * DetailChatAdminActivity with the sender's details, but only when the "sender" extra is
     * present. A missing flag reads as -1, and any value other than 1 or 2 shows nothing.
     */
    private void HandleNotification(Intent intent){
        int flag = intent.getIntExtra("flag", -1);
        Snackbar snackbar;
        if(flag == 1){
            snackbar = Snackbar.make(findViewById(R.id.main_content), "You've got a new message in Group", Snackbar.LENGTH_LONG)
                    .setAction("OPEN", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.putExtra("chatjenis","forum");
                            startActivity(i);
                        }
                    });
            snackbar.show();
        }
        else if(flag == 2){
            // Read as finals so the click listener below can carry them into the new intent.
            final String sendername = intent.getStringExtra("senderusername");
            final String nama = intent.getStringExtra("namasender");
            final String sender = intent.getStringExtra("sender");
            final String receiverid = intent.getStringExtra("receiverid");

            if(sender != null){
                // The placeholder is replaced with the sender's username, e.g. "user42" gives
                // "You've got a new message from user42".
                String text = "You've got a new message from $sender";
                text = text.replace("$sender", sendername);
                snackbar = Snackbar.make(findViewById(R.id.main_content), text, Snackbar.LENGTH_LONG)
                        .setAction("OPEN", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(getApplicationContext(), DetailChatAdminActivity.class);
                                i.putExtra("jenischat","notif1");
                                i.putExtra("senderid", sender);
                                i.putExtra("senderusername", sendername);
                                i.putExtra("receiverid", receiverid);
                                i.putExtra("namasender", nama);

                                startActivity(i);
                            }
                        });
                snackbar.show();
            }
        }
    }

    @Override
    protected void onResume() {
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(ListArtikelActivity.this).registerReceiver(mBroadcastReceiver,new IntentFilter("kNotifications"));

        // Clears notifications each time the screen becomes visible.
        NotificationHandler.clearNotifications();
        isNotificationPaused = AppHandler.getInstance().getDataManager().getInt("pause_notification", 0);

        super.onResume();

    }

    @Override
    protected void onPause() {
        // Unregistered here, so broadcasts sent while the activity is paused are not shown.
        LocalBroadcastManager.getInstance(ListArtikelActivity.this).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }
}
