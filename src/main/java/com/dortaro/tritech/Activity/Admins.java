/*
 * Shows a list of people to chat with, picked by a role flag in preferences: the "0" value fetches
 * admins, the "1" value fetches users, each with the stored API key. Each successful fetch
 * replaces the rows held in a local Realm store, which becomes the offline cache. That cache is
 * read when there is no connection or when the request fails. onCreateView must run first, since
 * it creates the views, the adapter and the Realm instance that the load callbacks use. Tapping a
 * row hands it to AdminListController and opens the chat screen. A separate export copies the
 * Realm file out and offers it through a share chooser.
 */
package com.dortaro.tritech.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gturedi.views.StatefulLayout;
import com.pixplicity.easyprefs.library.Prefs;
import com.dortaro.tritech.Controllers.AdminListController;
import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.Handlers.DatabaseHandler;
import com.dortaro.tritech.Handlers.Helpers;
import com.dortaro.tritech.R;
import com.dortaro.tritech.adapter.AdminListAdapter;
import com.dortaro.tritech.model.AdminList;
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

/**
 * Implements the adapter's listener so taps on list rows arrive in onClick.
 */
public class Admins extends Fragment implements AdminListAdapter.AdminListListener {
    LinearLayoutManager layoutManager;
    RecyclerView listView;
    DatabaseHandler dbHandler;
    /**
     * Backing list handed to the adapter when it is built; the fragment never adds to it directly.
     */
    ArrayList<AdminList> friendList;
    private AdminListAdapter fAdapter;
    TextView txtNF;
    StatefulLayout statefulLayout;
    /**
     * Single Realm instance opened in onCreateView and shared by the network callbacks in
     * LoadFriends.
     */
    Realm realm;
    RealmConfiguration realmConfiguration;

    public static Admins newInstance() {
        Admins fragment = new Admins();
        return fragment;
    }

    /**
     * Public reload hook; it depends on views and realm already set up by onCreateView.
     */
    public void Refresh() {
        LoadFriends();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_admins, container, false);
        layoutManager = new LinearLayoutManager(getContext());
        dbHandler = AppHandler.getInstance().getDBHandler();
        // With this setting, a schema change deletes the stored file instead of failing, so cached
        // rows are dropped, not migrated.
        realmConfiguration = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
        realm = Realm.getInstance(realmConfiguration);

        txtNF = (TextView) v.findViewById(R.id.txtError);
        listView = (RecyclerView) v.findViewById(R.id.friendView);
        statefulLayout = (StatefulLayout) v.findViewById(R.id.statefulAdmins);

        // Must run before either branch below, because both of them call fAdapter.addAll.
        setupAdapter();
        if (Helpers.isConnectionAvailable(getContext())){
            LoadFriends();
        } else {
            // Offline path shows only rows saved by an earlier successful load; on first use with
            // no network the list stays empty.
            statefulLayout.showLoading();
            RealmResults<AdminList> adminRealmResults = realm.where(AdminList.class).findAll();
            fAdapter.addAll(adminRealmResults);
            statefulLayout.showContent();
        }

        return v;
    }

    /**
     * Opens its own Realm instance from the same configuration and writes a copy to the external
     * cache dir. It then closes that instance on both the success and the IOException path. On an
     * exception it returns before any intent is built.
     */
    public void exportDatabase() {

        // init realm
        Realm realm = Realm.getInstance(realmConfiguration);

        // create a backup file
        File exportRealmFile = null;
        try {
            // A fixed file name means each export replaces the previous one.
            exportRealmFile = new File(getActivity().getExternalCacheDir(), "expor.realm");

            // if backup file already exists, delete it
            exportRealmFile.delete();

            // copy current realm to backup file
            realm.writeCopyTo(exportRealmFile);
        } catch (IOException e) {
            e.printStackTrace();
            realm.close();
            return;
        }

        // close realm
        realm.close();

        // init email intent and add realm file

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
     * Connects the adapter, layout manager and click listener.
     */
    private void setupAdapter() {
        friendList = new  ArrayList<>();
        fAdapter = new AdminListAdapter(friendList, getContext());
        listView.setHasFixedSize(true);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(fAdapter);
        fAdapter.addListener(this);
    }

    //load data from Server
    public void LoadFriends() {

        // Only the exact values "0" or "1" (case ignored) start a load; a missing flag reads as ""
        // and leaves the list and loading view untouched.
        if (Prefs.getString("is_admin", "").equalsIgnoreCase("0")){
            statefulLayout.showLoading();
            ApiClientt.getInstance()
                    .getAllAdmins(Prefs.getString("api", "")).enqueue(new Callback<List<AdminList>>() {
                @Override
                public void onResponse(Call<List<AdminList>> call, Response<List<AdminList>> response) {
                    // A non-null body, even an empty list, counts as success and wipes the cache.
                    if (response.body() != null) {
                        // The cache is cleared first so it holds only the latest response and rows
                        // do not pile up across refreshes.
                        RealmResults<AdminList> adminRealmResults = realm.where(AdminList.class).findAll();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                adminRealmResults.deleteAllFromRealm();
                            }
                        });
                        txtNF.setVisibility(View.GONE);
                        // The adapter gets the server objects right away, before they are copied
                        // into Realm.
                        fAdapter.addAll(response.body());
                        statefulLayout.showContent();
                        //add admin to realm
                        for (int i = 0; i< response.body().size(); i++){
                            realm.beginTransaction();
                            AdminList adminList = realm.createObject(AdminList.class);
                            adminList.setSenderId(response.body().get(i).getSenderId());
                            adminList.setUsername(response.body().get(i).getUsername());
                            adminList.setName(response.body().get(i).getName());
                            adminList.setEmail(response.body().get(i).getEmail());
                            adminList.setPhone(response.body().get(i).getPhone());
                            adminList.setCreatedAt(response.body().get(i).getCreatedAt());
                            adminList.setIcon(response.body().get(i).getIcon());
                            adminList.setJenisKelamin(response.body().get(i).getJenisKelamin());
                            adminList.setIsSuperadmin(response.body().get(i).getIsSuperadmin());
                            realm.commitTransaction();
                        }
                    } else {
                        // A null body means there is nothing to show, so the not-found text is
                        // made visible and the loading view ends.
                        txtNF.setVisibility(View.VISIBLE);
                        statefulLayout.showContent();
                    }
                }

                @Override
                public void onFailure(Call<List<AdminList>> call, Throwable t) {
                    // The Toast needs an attached activity; the fallback to cached rows below runs
                    // either way.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(),"No Internet Conection",Toast.LENGTH_SHORT).show();
                    // Failure falls back to whatever the previous successful response left in
                    // Realm.
                    RealmResults<AdminList> adminRealmResults = realm.where(AdminList.class).findAll();
                    fAdapter.addAll(adminRealmResults);
                    statefulLayout.showContent();
                }
            });

        } else if (Prefs.getString("is_admin", "").equalsIgnoreCase("1")){
            // Same flow as the admin branch, but it fetches users.
            statefulLayout.showLoading();
            ApiClientt.getInstance()
                    .getAllUsers(Prefs.getString("api", "")).enqueue(new Callback<List<AdminList>>() {
                @Override
                public void onResponse(Call<List<AdminList>> call, Response<List<AdminList>> response) {
                    // Same replace-then-copy steps as the admin branch; both write to the same
                    // AdminList table, so switching role overwrites the other list's cache.
                    if (response.body() != null) {
                        RealmResults<AdminList> adminRealmResults = realm.where(AdminList.class).findAll();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                adminRealmResults.deleteAllFromRealm();
                            }
                        });
                        txtNF.setVisibility(View.GONE);
                        fAdapter.addAll(response.body());
                        statefulLayout.showContent();
                        //add users to realm
                        for (int i = 0; i< response.body().size(); i++){
                            realm.beginTransaction();
                            AdminList adminList = realm.createObject(AdminList.class);
                            adminList.setSenderId(response.body().get(i).getSenderId());
                            adminList.setUsername(response.body().get(i).getUsername());
                            adminList.setName(response.body().get(i).getName());
                            adminList.setEmail(response.body().get(i).getEmail());
                            adminList.setPhone(response.body().get(i).getPhone());
                            adminList.setCreatedAt(response.body().get(i).getCreatedAt());
                            adminList.setIcon(response.body().get(i).getIcon());
                            adminList.setJenisKelamin(response.body().get(i).getJenisKelamin());
                            adminList.setIsSuperadmin(response.body().get(i).getIsSuperadmin());
                            realm.commitTransaction();
                        }
                        //end add to realm
                    } else {
                        // Null body: the not-found text is shown and the cache is kept.
                        txtNF.setVisibility(View.VISIBLE);
                        statefulLayout.showContent();
                    }
                }

                @Override
                public void onFailure(Call<List<AdminList>> call, Throwable t) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(),"No Internet Conection",Toast.LENGTH_SHORT).show();
                    // Fallback reads the same shared table, which may hold the admin list if the
                    // role changed since the last success.
                    RealmResults<AdminList> adminRealmResults = realm.where(AdminList.class).findAll();
                    fAdapter.addAll(adminRealmResults);
                    statefulLayout.showContent();
                }
            });
        }
    }

    // membawa data ke chat
    @Override
    public void onClick(AdminList admins) {

        // The chosen row goes through the controller singleton rather than the intent, and the
        // "jenischat" extra marks the chat kind as admin.
        AdminListController.get().setAdmins(admins);
        Intent i = new Intent(getActivity(), DetailChatAdminActivity.class);
        i.putExtra("jenischat", "admin");
        startActivity(i);

    }
}
