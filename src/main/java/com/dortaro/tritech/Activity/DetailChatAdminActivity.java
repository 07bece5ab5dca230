/*
 * Shows one two-party chat conversation: it sends text and gallery images to the server, shows the
 * replies in a list and caches messages in a local Realm database. The mode string jenisChat, read
 * from the launch intent, picks the partner. In "admin" and "biasa" mode the partner's id,
 * username and title come from AdminListController or ChatListController; in "notif1" and "notif2"
 * mode they come from the intent extras. onCreate runs the setup methods in a fixed order, then
 * loads the history from the server when a connection is reported, or straight from Realm when it
 * is not. Sent messages and pushed messages go into the shared adapter and Realm and are scrolled
 * into view; pushes arrive through a local broadcast that is registered only between onResume and
 * onPause. Picking an image stages a bitmap, which switches the send button from a text request to
 * a multipart upload until resetMessage clears it.
 */
package com.dortaro.tritech.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gturedi.views.StatefulLayout;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.pixplicity.easyprefs.library.Prefs;
import com.dortaro.tritech.Configuration.NotificationHandler;
import com.dortaro.tritech.Controllers.AdminListController;
import com.dortaro.tritech.Controllers.ChatListController;
import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.Handlers.Helpers;
import com.dortaro.tritech.R;
import com.dortaro.tritech.adapter.DetailChatAdminItemAdapter;
import com.dortaro.tritech.model.ApiChat;
import com.dortaro.tritech.model.Chat;
import com.dortaro.tritech.model.Read;
import com.dortaro.tritech.rest.ApiClientt;
import com.dortaro.tritech.utils.FileUtils;
import com.vanniktech.emoji.EmojiEditText;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.internal.IOException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringEscapeUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Realm instances can only be used on the thread that opened them. This class opens its instance
 * on the main thread in onCreate. Retrofit on Android delivers enqueue callbacks on the main
 * thread, so the callbacks below can write to realm and touch views directly.
 */
public class DetailChatAdminActivity extends AppCompatActivity {

    /**
     * Mode read from the "jenischat" extra and compared case-insensitively against "admin",
     * "biasa", "notif1" and "notif2". Any other value matches no branch: nothing loads, nothing
     * sends and the toolbar keeps its default title. It is dereferenced without a null check, so
     * it has to be set before setupToolbar runs.
     */
    String jenisChat;
    /**
     * Read from the "receiverid" extra; in the shown code it is only written to the log in the
     * admin-role notif branches.
     */
    String receiverid = null;
    /**
     * Filled from the "senderusername" extra; in notif1 and notif2 mode it is the username that
     * text and image messages are addressed to.
     */
    String sendername = null;
    /**
     * Partner id in notif1 and notif2 mode, used for the Realm queries, the history fetch,
     * postRead and the push-sender check.
     */
    String senderid = null;
    /**
     * Toolbar title in notif1 and notif2 mode, read from the "namasender" extra.
     */
    String namasender = null;
    /**
     * Tags the gallery pick so onActivityResult can tell its result from other activity results.
     */
    private static final int GALERRY_REQUEST_CODE = 1;

    /**
     * Static, as is cia, so that the static scrollToLast can reach the list without an instance;
     * both are reassigned on every onCreate.
     */
    public static RecyclerView ChatView;
    /**
     * Adapter shared by every path that shows messages: the initial load, the offline fallback,
     * sends and pushes.
     */
    public static DetailChatAdminItemAdapter cia;
    Toolbar toolbar;
    BroadcastReceiver bcr;
    /**
     * Created in setupView; used only when a flag 1 broadcast asks for the group list to refresh.
     */
    Groups groupsFragment;
    StatefulLayout statefulLayout;
    /**
     * Read from the data manager key "pause_notification" (default 0) in setupView and again in
     * onResume, so it follows changes made while the screen was away.
     */
    int isNotificationPaused;

    LinearLayout btnSend;
    LinearLayout chatForm;
    LinearLayout btnCancel;
    EmojiEditText txtMessage;
    ImageButton btnEmoticons;
    ImageButton btnImage;
    FrameLayout emojiconLayout;

    DynamicRealm dynamicRealm;
    Realm realm;
    RealmConfiguration realmConfiguration;

    /**
     * Starts empty; it is only the initial backing list handed to the adapter, and messages are
     * added through the adapter afterwards.
     */
    ArrayList<Chat> chats;
    /**
     * A non-null bitmap means an image is staged. The send handler then uploads the image instead
     * of the text, and resetMessage clears it back to null.
     */
    Bitmap bitmap;
    /**
     * URI of the last picked image; the send handler resolves it to a File. resetMessage does not
     * clear it.
     */
    Uri filePath;
    /**
     * Built in setupView and passed to TedPermission by checkPermissionGallery; a grant opens the
     * gallery chooser.
     */
    PermissionListener permissionlistener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_chat_admin);
        // Realm must be open before any query below, including the offline branch in this method.
        setupRealm();
        // The extras must be read before setupToolbar and the mode branches use jenisChat.
        setupPut();
        // setupView finds ChatView, and setupAdapter needs it, so this order cannot be swapped.
        setupView();
        setupToolbar();
        setupAdapter();
        // This only creates the receiver; onResume registers it, and onResume runs after onCreate.
        setupReceiver();
        // A reported connection does not prove the server is reachable. loadChat covers that case
        // by falling back to this same Realm query when the request fails.
        if(Helpers.isConnectionAvailable(this)){
            loadChat();
        }else{
            if(jenisChat.equalsIgnoreCase("admin"))
            {
                // The Realm query runs synchronously on this thread, so the loading state is
                // replaced by showContent within the same call.
                statefulLayout.showLoading();
                // The conversation is the union of both directions. The partner sent to the
                // current user (Prefs "id"), or the current user sent to the partner. distinctValues
                // on createdAt shows rows that share a createdAt value only once.
                RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                        .equalTo("senderId", AdminListController.get().getAdmins().getSenderId()).and()
                        .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                        .or().beginGroup()
                        .equalTo("senderId",Prefs.getString("id","")).and()
                        .equalTo("receiverId", AdminListController.get().getAdmins().getSenderId()).endGroup()
                        .distinctValues("createdAt").findAll();
                cia.addAll(r);
                statefulLayout.showContent();
            }else
            if(jenisChat.equalsIgnoreCase("biasa"))
            {
                statefulLayout.showLoading();
                RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                        .equalTo("senderId", ChatListController.get().getChats().getOpposite()).and()
                        .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                        .or().beginGroup()
                        .equalTo("senderId",Prefs.getString("id","")).and()
                        .equalTo("receiverId", ChatListController.get().getChats().getOpposite()).endGroup()
                        .distinctValues("createdAt").findAll();
                cia.addAll(r);
                statefulLayout.showContent();
            }else
            if(jenisChat.equalsIgnoreCase("notif1"))
            {
                statefulLayout.showLoading();
                RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                        .equalTo("senderId", senderid).and()
                        .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                        .or().beginGroup()
                        .equalTo("senderId",Prefs.getString("id","")).and()
                        .equalTo("receiverId", senderid).endGroup()
                        .distinctValues("createdAt").findAll();
                cia.addAll(r);
                statefulLayout.showContent();
            }else
            if(jenisChat.equalsIgnoreCase("notif2"))
            {
                statefulLayout.showLoading();
                RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                        .equalTo("senderId", senderid).and()
                        .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                        .or().beginGroup()
                        .equalTo("senderId",Prefs.getString("id","")).and()
                        .equalTo("receiverId", senderid).endGroup()
                        .distinctValues("createdAt").findAll();
                cia.addAll(r);
                statefulLayout.showContent();
            }

        }

    }

    private void setupRealm() {
        // When the Realm schema no longer matches the file, the file is deleted and the cache
        // starts empty instead of being migrated.
        realmConfiguration = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
        realm = Realm.getInstance(realmConfiguration);
        // A second, dynamic instance is opened on the same configuration and therefore the same
        // file.
        dynamicRealm = DynamicRealm.getInstance(realmConfiguration);
    }

    private void setupReceiver() {
        // Every broadcast delivered to this receiver is handed on to handlePushNotification, which
        // decides by the "flag" extra what to do.
        bcr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handlePushNotification(intent);
            }
        };
    }

    private void setupAdapter() {
        chats = new ArrayList<>();
        cia = new DetailChatAdminItemAdapter(chats,this);
        // The list's own size does not depend on its content, so adding items does not trigger a
        // re-layout of the RecyclerView itself.
        ChatView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Items stack from the bottom, so a short conversation sits above the input form and the
        // newest message is the one in view.
        llm.setStackFromEnd(true);
        ChatView.setLayoutManager(llm);
        ChatView.setAdapter(cia);
    }

    private void setupView() {
        // Kept only so a flag 1 broadcast can call RefreshNotif on it.
        groupsFragment = Groups.newInstance();
        isNotificationPaused = AppHandler.getInstance().getDataManager().getInt("pause_notification", 0);
        // Holds the TedPermission outcome. A grant opens the gallery; a denial shows a long toast
        // and leaves the staged state unchanged.
        permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                showfilechooser();
            }
            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(DetailChatAdminActivity.this,
                        "Permission Denied\n Anda Harus memberi akses terlebih dahulu",
                        Toast.LENGTH_LONG).show();
            }

        };
        statefulLayout = (StatefulLayout) findViewById(R.id.statefulDetailChat);
        emojiconLayout = (FrameLayout) findViewById(R.id.emojicons);
        btnEmoticons = (ImageButton) findViewById(R.id.btnEmoticons);
        btnImage = (ImageButton) findViewById(R.id.btnImage);
        btnSend = (LinearLayout) findViewById(R.id.btnSend);
        btnCancel = (LinearLayout) findViewById(R.id.btnCancel);
        txtMessage = (EmojiEditText) findViewById(R.id.txtMessage);
        chatForm = (LinearLayout) findViewById(R.id.form);
        ChatView = (RecyclerView) findViewById(R.id.viewChat);

        // The emoji button is always hidden here, so emojiconLayout is never opened from this
        // screen.
        btnEmoticons.setVisibility(View .GONE);

        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionGallery();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMessage();
            }
        });
        // The send button follows the text. Whitespace-only or empty text hides it; for example "
        // " trims to "" and hides the button, while " a" shows it. setText calls from resetMessage
        // and onActivityResult fire this watcher too.
        txtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtMessage.getText().toString().trim().isEmpty()) {
                    btnSend.setVisibility(View.GONE);
                } else {
                    btnSend.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an image is staged this is the placeholder text set in onActivityResult;
                // the image branch ignores it.
                String message = txtMessage.getText().toString();
                String toServerUnicodeEncoded = StringEscapeUtils.escapeJava(message);

                File file = null;
                // The file is resolved whenever a URI is held, even for a text send, because
                // filePath survives resetMessage; only the image branch uses it.
                if(filePath != null){
                    file = FileUtils.getFile(DetailChatAdminActivity.this, filePath);
                }
                // The bitmap alone decides the message type sent to the server: "1" for an image,
                // "0" for text.
                if (bitmap != null) {
                    sendMessageImage(file, "1");
                } else {
                    sendMessageBiasa(toServerUnicodeEncoded, "0");
                }


            }
        });

    }

    /**
     * Sends a text message to the partner of the current mode. resetMessage runs first, so the
     * input is cleared before the request completes; onFailure puts the text back.
     */
    private void sendMessageBiasa(String message, String msg_type) {
        resetMessage();

        // The parts stay null when their string is empty. Since the send button is hidden for
        // blank text, message is normally non-empty here.
        RequestBody messages = null;
        RequestBody msg_types = null;

        if(!message.equalsIgnoreCase("")){
            messages = RequestBody.create(MediaType.parse("text/plain"), message);
        }

        if(!msg_type.equalsIgnoreCase("")){
            msg_types = RequestBody.create(MediaType.parse("text/plain"), msg_type);
        }

        // All four branches make the same addChat call and differ only in the recipient username:
        // the admin entry's username, the chat entry's username, or sendername for both notif
        // modes.
        if(jenisChat.equalsIgnoreCase("admin"))
        {
            ApiClientt.getInstance().addChat(Prefs.getString("api", ""), messages, msg_types, AdminListController.get().getAdmins().getUsername()).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    // On success the server's copy of the message is shown, cached in Realm, and
                    // scrolled into view. An error flag or a missing body skips all three.
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        // The list scrolls only when it holds at least two items. With five items
                        // it smooth-scrolls to index 4; with one item nothing moves.
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    // The field was cleared when sending: the text goes back so it can be sent again.
                    txtMessage.setText(StringEscapeUtils.unescapeJava(message));
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("biasa"))
        {
            ApiClientt.getInstance().addChat(Prefs.getString("api", ""), messages, msg_types, ChatListController.get().getChats().getUsername()).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    // Same success handling as the admin branch: the server's copy is shown,
                    // cached and scrolled into view.
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    txtMessage.setText(StringEscapeUtils.unescapeJava(message));
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("notif1"))
        {
            ApiClientt.getInstance().addChat(Prefs.getString("api", ""), messages, msg_types,sendername).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    // In notif modes the message goes to sendername, but the list and cache are
                    // updated the same way.
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    txtMessage.setText(StringEscapeUtils.unescapeJava(message));
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("notif2"))
        {
            ApiClientt.getInstance().addChat(Prefs.getString("api", ""), messages, msg_types,sendername).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    txtMessage.setText(StringEscapeUtils.unescapeJava(message));
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void sendMessageImage(File file, String msg_type) {
        // resetMessage clears the bitmap and the placeholder before the upload starts. The caller
        // has already resolved the file, so the upload is unaffected.
        resetMessage();

        RequestBody msg_types = null;
        // file is dereferenced here and by getName below, so this path needs the URI from the
        // gallery pick to resolve to a non-null File.
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The image goes in the same "message" form field that carries the text in addChat; the
        // file's own name becomes the part's filename.
        MultipartBody.Part imageFileBody = MultipartBody.Part.createFormData("message", file.getName(), fileBody);

        if(!msg_type.equalsIgnoreCase("")){
            msg_types = RequestBody.create(MediaType.parse("text/plain"), msg_type);
        }

        // The recipient is chosen per mode exactly as in sendMessageBiasa, only through
        // postChatImage.
        if(jenisChat.equalsIgnoreCase("admin"))
        {
            ApiClientt.getInstance().postChatImage(Prefs.getString("api", ""), imageFileBody, msg_types, AdminListController.get().getAdmins().getUsername()).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    // Unlike text, a failed image send restores nothing: the bitmap is already
                    // null, so the user has to pick the image again before another upload.
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("biasa"))
        {
            ApiClientt.getInstance().postChatImage(Prefs.getString("api", ""), imageFileBody, msg_types, ChatListController.get().getChats().getUsername()).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("notif1"))
        {
            ApiClientt.getInstance().postChatImage(Prefs.getString("api", ""), imageFileBody, msg_types,sendername).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("notif2"))
        {
            ApiClientt.getInstance().postChatImage(Prefs.getString("api", ""), imageFileBody, msg_types,sendername).enqueue(new retrofit2.Callback<ApiChat>() {
                @Override
                public void onResponse(Call<ApiChat> call, Response<ApiChat> response) {
                    if (response.body() != null && !response.body().getError()) {
                        cia.addChat(response.body().getChat());
                        realm.beginTransaction();
                        realm.insert(response.body().getChat());
                        realm.commitTransaction();
                        if (cia.getItemCount() > 1) {
                            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ApiChat> call, Throwable t) {
                    Toast.makeText(DetailChatAdminActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * GALERRY_REQUEST_CODE ties this pick to the check in onActivityResult.
     */
    private void showfilechooser() {
        // ACTION_PICK on the external images collection, narrowed by the image MIME type, shows an
        // image gallery picker.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, GALERRY_REQUEST_CODE);
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE through TedPermission. It shows the rationale dialog first,
     * and after a denial a dialog with a button that opens the settings. The result arrives in
     * permissionlistener.
     */
    private void checkPermissionGallery(){
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Dortaro")
                .setRationaleMessage("we need permission for read your galery")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                        "If you reject permission,you can not use this service\n\n" +
                                "Please turn on permissions at [Setting] > [Permission]"
                )
                .setGotoSettingButtonText("Setting")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    private void handlePushNotification(Intent intent) {
        // A broadcast without a "flag" extra reads as -1 and matches neither branch, so it is
        // ignored.
        int flag = intent.getIntExtra("flag", -1);

        // flag 2: incoming chat message, flag 1: group list update
        if (flag == 2) {
            // The chat is appended, cached and marked read only when its sender is the partner of
            // the open conversation.
            Chat chat = (Chat) intent.getSerializableExtra("message");
            // Example: in biasa mode with opposite "12", a push whose sender is "12" is appended,
            // while a push from "30" returns at the next check.
            String partner = jenisChat.equalsIgnoreCase("admin") ? AdminListController.get().getAdmins().getSenderId()
                    : jenisChat.equalsIgnoreCase("biasa") ? ChatListController.get().getChats().getOpposite() : senderid;
            if (!chat.getSenderId().equals(partner)) {
                return;
            }
            // The user counts as admin only when Prefs "is_admin" equals "1"; both roles mark the
            // partner's messages read.
            if (Prefs.getString("is_admin","").equalsIgnoreCase("1"))
            {
                if(jenisChat.equalsIgnoreCase("admin"))
                {
                    // Appends the pushed message, caches it, scrolls to it, then tells the server
                    // the admin partner's messages are read. Both the result and the failure of
                    // postRead are ignored.
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""), AdminListController.get().getAdmins().getSenderId()).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {

                        }
                    });

                }else
                if(jenisChat.equalsIgnoreCase("biasa"))
                {
                    // Same steps as the admin branch, with ChatListController's opposite as the
                    // partner reported to postRead.
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""), ChatListController.get().getChats().getOpposite()).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {

                        }
                    });
                }else
                if(jenisChat.equalsIgnoreCase("notif1"))
                {
                    Log.w("AYOOBRONotif1","notif1");
                    Log.w("AYOOBRONotif1",receiverid);
                    Log.w("AYOOBROBiasa","ambilnotif");
                    // Same append, cache and scroll; postRead is sent for senderid, the notif
                    // partner.
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""), senderid).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {

                        }
                    });
                }else
                if(jenisChat.equalsIgnoreCase("notif2"))
                {
                    Log.w("AYOOBRONotif2","notif2");
                    Log.w("AYOOBRONotif2",receiverid);
                    Log.w("AYOOBRONotif2","ambilnotif");
                    // notif2 does the same as notif1: append, cache, scroll and postRead for
                    // senderid.
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""), senderid).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {

                        }
                    });
                }

            }else{
                // Non-admin users take the same four mode branches with identical steps.
                if(jenisChat.equalsIgnoreCase("admin"))
                {
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""), AdminListController.get().getAdmins().getSenderId()).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {

                        }
                    });

                }else
                if(jenisChat.equalsIgnoreCase("biasa"))
                {
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""), ChatListController.get().getChats().getOpposite()).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {

                        }
                    });
                }else
                if(jenisChat.equalsIgnoreCase("notif1"))
                {
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""),senderid).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {

                        }
                    });
                }else
                if(jenisChat.equalsIgnoreCase("notif2"))
                {
                    cia.addChat(chat);
                    realm.beginTransaction();
                    realm.insert(chat);
                    realm.commitTransaction();
                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                    ApiClientt.getInstance().postRead(Prefs.getString("api",""),senderid).enqueue(new retrofit2.Callback<Read>() {
                        @Override
                        public void onResponse(Call<Read> call, Response<Read> response) {
                        }
                        @Override
                        public void onFailure(Call<Read> call, Throwable t) {
                        }
                    });
                }

            }

        } else {
            // flag 1 does not touch this conversation. It empties Groups' static list, tells
            // Groups' adapter about the change, and asks the fragment created in setupView to
            // reload.
            if (flag == 1) {
                Groups.groups.clear();
                Groups.cia.notifyDataSetChanged();
                groupsFragment.RefreshNotif();
            }
        }
    }

    /**
     * Reads all five identifiers from the launching intent's extras. With no extras at all, every
     * field stays null.
     */
    private void setupPut() {
        Bundle b = null;
        if (b == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                jenisChat = null;
                receiverid = null;
                senderid = null;
                sendername = null;
                namasender = null;
            } else {
                // The keys differ from the field names: "senderusername" fills sendername and
                // "namasender" fills namasender.
                jenisChat = extras.getString("jenischat");
                receiverid = extras.getString("receiverid");
                senderid = extras.getString("senderid");
                sendername = extras.getString("senderusername");
                namasender = extras.getString("namasender");
            }
        } else {
            jenisChat = (String) b.getSerializable("jenischat");
            receiverid = (String) b.getSerializable("receiverid");
            senderid = (String) b.getSerializable("senderid");
            sendername = (String) b.getSerializable("sendername");
            namasender = (String) b.getSerializable("namasender");
        }
    }
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Title per mode: the admin entry's name, the chat entry's name, or namasender for both
        // notif modes.
        if(jenisChat.equalsIgnoreCase("admin"))
        {
            getSupportActionBar().setTitle(AdminListController.get().getAdmins().getName());
        }else
        if(jenisChat.equalsIgnoreCase("biasa"))
        {
            getSupportActionBar().setTitle(ChatListController.get().getChats().getName());
        }else
        if(jenisChat.equalsIgnoreCase("notif1"))
        {
            getSupportActionBar().setTitle(namasender);
        }else
        if(jenisChat.equalsIgnoreCase("notif2"))
        {
            getSupportActionBar().setTitle(namasender);
        }
        // The up arrow is shown and finishes this activity, as set on the navigation listener
        // below, instead of navigating to a declared parent.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailChatAdminActivity.this.finish();
                    }
                }
        );

    }
    /**
     * For each mode this method marks the conversation read, shows loading, and then fetches its
     * history. On success it shows the server's messages and caches the new ones. On failure, or an
     * error status with no body, it shows a toast and falls back to the same local query as the
     * offline path in onCreate.
     */
    private void loadChat() {
        if(jenisChat.equalsIgnoreCase("admin"))
        {
            statefulLayout.showLoading();
            // The read mark and the history fetch are both enqueued at once and run independently.
            // The read mark's outcome is ignored, and nothing waits for it before the fetch.
            ApiClientt.getInstance().postRead(Prefs.getString("api",""), AdminListController.get().getAdmins().getSenderId()).enqueue(new retrofit2.Callback<Read>() {
                @Override
                public void onResponse(Call<Read> call, Response<Read> response) {
                }
                @Override
                public void onFailure(Call<Read> call, Throwable t) {

                }
            });

            // All four modes fetch history through getChatAdmins; only the partner id passed in
            // changes.
            ApiClientt.getInstance().getChatAdmins(Prefs.getString("api",""), AdminListController.get().getAdmins().getSenderId()).enqueue(new retrofit2.Callback<List<Chat>>() {
                @Override
                public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                    // A null body, for example on an HTTP error status, is routed to onFailure
                    // with a null Throwable. onFailure never reads t, so that is allowed.
                    if (response.body() == null) {
                        onFailure(call, null);
                        return;
                    }
                    cia.addAll(response.body());
                    statefulLayout.showContent();
                    // A server row is cached only if no cached Chat anywhere has the same
                    // createdAt. Example: three rows come back and one createdAt is already
                    // stored, so two rows are created. Each row gets its own transaction.
                    for (int i = 0; i < response.body().size(); i++) {
                        Chat c = realm.where(Chat.class).equalTo("createdAt", response.body().get(i).getCreatedAt()).findFirst();
                        if(c == null){
                            realm.beginTransaction();
                            // The new object is created managed and filled field by field inside
                            // the open transaction. Setting fields on a managed Realm object
                            // outside a transaction would throw.
                            Chat chat = realm.createObject(Chat.class);
                            chat.setSenderId(response.body().get(i).getSenderId());
                            chat.setSenderName(response.body().get(i).getSenderName());
                            chat.setReceiverId(response.body().get(i).getReceiverId());
                            chat.setNama(response.body().get(i).getNama());
                            chat.setReceiverName(response.body().get(i).getReceiverName());
                            chat.setMessage(response.body().get(i).getMessage());
                            chat.setMessageType(response.body().get(i).getMessageType());
                            chat.setJenis_kelamin_sender(response.body().get(i).getJenis_kelamin_sender());
                            chat.setJenis_kelamin_receiver(response.body().get(i).getJenis_kelamin_receiver());
                            chat.setIcon_sender(response.body().get(i).getIcon_sender());
                            chat.setIcon_receiver(response.body().get(i).getIcon_receiver());
                            chat.setCreatedAt(response.body().get(i).getCreatedAt());
                            realm.commitTransaction();
                            Log.v("OII", "Kosong BOS");
                        }
                    }
                }
                @Override
                public void onFailure(Call<List<Chat>> call, Throwable t) {
                    // The same toast appears for network failures and for responses without a
                    // body.
                    Toast.makeText(DetailChatAdminActivity.this, "No Internet Conection", Toast.LENGTH_SHORT).show();
                    RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                            .equalTo("senderId", AdminListController.get().getAdmins().getSenderId()).and()
                            .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                            .or().beginGroup()
                            .equalTo("senderId",Prefs.getString("id","")).and()
                            .equalTo("receiverId", AdminListController.get().getAdmins().getSenderId()).endGroup()
                            .distinctValues("createdAt").findAll();
                    cia.addAll(r);
                    statefulLayout.showContent();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("biasa"))
        {
            statefulLayout.showLoading();
            ApiClientt.getInstance().postRead(Prefs.getString("api",""), ChatListController.get().getChats().getOpposite()).enqueue(new retrofit2.Callback<Read>() {
                @Override
                public void onResponse(Call<Read> call, Response<Read> response) {
                }
                @Override
                public void onFailure(Call<Read> call, Throwable t) {

                }
            });

            // biasa mode differs from admin only in using ChatListController's opposite as the
            // partner id.
            ApiClientt.getInstance().getChatAdmins(Prefs.getString("api",""), ChatListController.get().getChats().getOpposite()).enqueue(new retrofit2.Callback<List<Chat>>() {
                @Override
                public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                    if (response.body() == null) {
                        onFailure(call, null);
                        return;
                    }
                    cia.addAll(response.body());
                    statefulLayout.showContent();
                    // admin and biasa mode do not clear the cache first, so older cached rows of
                    // this conversation stay and only unseen createdAt values are added.
                    for (int i = 0; i < response.body().size(); i++) {
                        Chat c = realm.where(Chat.class).equalTo("createdAt", response.body().get(i).getCreatedAt()).findFirst();
                        if(c == null){
                            realm.beginTransaction();
                            Chat chat = realm.createObject(Chat.class);
                            chat.setSenderId(response.body().get(i).getSenderId());
                            chat.setSenderName(response.body().get(i).getSenderName());
                            chat.setReceiverId(response.body().get(i).getReceiverId());
                            chat.setNama(response.body().get(i).getNama());
                            chat.setReceiverName(response.body().get(i).getReceiverName());
                            chat.setMessage(response.body().get(i).getMessage());
                            chat.setMessageType(response.body().get(i).getMessageType());
                            chat.setJenis_kelamin_sender(response.body().get(i).getJenis_kelamin_sender());
                            chat.setJenis_kelamin_receiver(response.body().get(i).getJenis_kelamin_receiver());
                            chat.setIcon_sender(response.body().get(i).getIcon_sender());
                            chat.setIcon_receiver(response.body().get(i).getIcon_receiver());
                            chat.setCreatedAt(response.body().get(i).getCreatedAt());
                            realm.commitTransaction();
                            Log.v("OII", "Kosong BOS");
                        }
                    }

                }
                @Override
                public void onFailure(Call<List<Chat>> call, Throwable t) {
                    Toast.makeText(DetailChatAdminActivity.this, "No Internet Conection", Toast.LENGTH_SHORT).show();
                    RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                            .equalTo("senderId", ChatListController.get().getChats().getOpposite()).and()
                            .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                            .or().beginGroup()
                            .equalTo("senderId",Prefs.getString("id","")).and()
                            .equalTo("receiverId", ChatListController.get().getChats().getOpposite()).endGroup()
                            .distinctValues("createdAt").findAll();
                    cia.addAll(r);
                    statefulLayout.showContent();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("notif1"))
        {
            statefulLayout.showLoading();
            ApiClientt.getInstance().postRead(Prefs.getString("api",""), senderid).enqueue(new retrofit2.Callback<Read>() {
                @Override
                public void onResponse(Call<Read> call, Response<Read> response) {
                }
                @Override
                public void onFailure(Call<Read> call, Throwable t) {

                }
            });

            ApiClientt.getInstance().getChatAdmins(Prefs.getString("api",""), senderid).enqueue(new retrofit2.Callback<List<Chat>>() {
                @Override
                public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                    if (response.body() == null) {
                        onFailure(call, null);
                        return;
                    }
                    // This conversation's cached rows are replaced by the server's list; the
                    // other conversations and a failed fetch keep theirs.
                    final RealmResults<Chat> chatRealmResults = realm.where(Chat.class).beginGroup()
                            .equalTo("senderId", senderid).and()
                            .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                            .or().beginGroup()
                            .equalTo("senderId",Prefs.getString("id","")).and()
                            .equalTo("receiverId", senderid).endGroup().findAll();
                    // executeTransaction commits on success and cancels the transaction if the
                    // block throws.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            chatRealmResults.deleteAllFromRealm();
                        }
                    });
                    cia.addAll(response.body());
                    statefulLayout.showContent();
                    // After the delete, this conversation's old rows no longer block inserts. A
                    // createdAt still found comes from another conversation or from an earlier row
                    // in this same response. For example, two response rows sharing one createdAt
                    // produce a single cached row.
                    for (int i = 0; i < response.body().size(); i++) {
                        Chat c = realm.where(Chat.class).equalTo("createdAt", response.body().get(i).getCreatedAt()).findFirst();
                        if(c == null){
                            realm.beginTransaction();
                            Chat chat = realm.createObject(Chat.class);
                            chat.setSenderId(response.body().get(i).getSenderId());
                            chat.setSenderName(response.body().get(i).getSenderName());
                            chat.setReceiverId(response.body().get(i).getReceiverId());
                            chat.setNama(response.body().get(i).getNama());
                            chat.setReceiverName(response.body().get(i).getReceiverName());
                            chat.setMessage(response.body().get(i).getMessage());
                            chat.setMessageType(response.body().get(i).getMessageType());
                            chat.setJenis_kelamin_sender(response.body().get(i).getJenis_kelamin_sender());
                            chat.setJenis_kelamin_receiver(response.body().get(i).getJenis_kelamin_receiver());
                            chat.setIcon_sender(response.body().get(i).getIcon_sender());
                            chat.setIcon_receiver(response.body().get(i).getIcon_receiver());
                            chat.setCreatedAt(response.body().get(i).getCreatedAt());
                            realm.commitTransaction();
                            Log.v("OII", "Kosong BOS");
                        }
                    }
                }
                @Override
                public void onFailure(Call<List<Chat>> call, Throwable t) {
                    Toast.makeText(DetailChatAdminActivity.this, "No Internet Conection", Toast.LENGTH_SHORT).show();
                    RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                            .equalTo("senderId", senderid).and()
                            .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                            .or().beginGroup()
                            .equalTo("senderId",Prefs.getString("id","")).and()
                            .equalTo("receiverId", senderid).endGroup()
                            .distinctValues("createdAt").findAll();
                    cia.addAll(r);
                    statefulLayout.showContent();
                }
            });
        }else
        if(jenisChat.equalsIgnoreCase("notif2"))
        {
            statefulLayout.showLoading();
            // notif2 repeats notif1 step for step: mark read, fetch, replace the conversation's
            // cached rows, cache the new ones.
            ApiClientt.getInstance().postRead(Prefs.getString("api",""), senderid).enqueue(new retrofit2.Callback<Read>() {
                @Override
                public void onResponse(Call<Read> call, Response<Read> response) {
                }
                @Override
                public void onFailure(Call<Read> call, Throwable t) {

                }
            });

            ApiClientt.getInstance().getChatAdmins(Prefs.getString("api",""), senderid).enqueue(new retrofit2.Callback<List<Chat>>() {
                @Override
                public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                    if (response.body() == null) {
                        onFailure(call, null);
                        return;
                    }
                    // This conversation's cached rows are replaced by the server's list; the
                    // other conversations and a failed fetch keep theirs.
                    final RealmResults<Chat> chatRealmResults = realm.where(Chat.class).beginGroup()
                            .equalTo("senderId", senderid).and()
                            .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                            .or().beginGroup()
                            .equalTo("senderId",Prefs.getString("id","")).and()
                            .equalTo("receiverId", senderid).endGroup().findAll();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            chatRealmResults.deleteAllFromRealm();
                        }
                    });
                    cia.addAll(response.body());
                    statefulLayout.showContent();
                    for (int i = 0; i < response.body().size(); i++) {
                        Chat c = realm.where(Chat.class).equalTo("createdAt", response.body().get(i).getCreatedAt()).findFirst();
                        if(c == null){
                            realm.beginTransaction();
                            Chat chat = realm.createObject(Chat.class);
                            chat.setSenderId(response.body().get(i).getSenderId());
                            chat.setSenderName(response.body().get(i).getSenderName());
                            chat.setReceiverId(response.body().get(i).getReceiverId());
                            chat.setNama(response.body().get(i).getNama());
                            chat.setReceiverName(response.body().get(i).getReceiverName());
                            chat.setMessage(response.body().get(i).getMessage());
                            chat.setMessageType(response.body().get(i).getMessageType());
                            chat.setJenis_kelamin_sender(response.body().get(i).getJenis_kelamin_sender());
                            chat.setJenis_kelamin_receiver(response.body().get(i).getJenis_kelamin_receiver());
                            chat.setIcon_sender(response.body().get(i).getIcon_sender());
                            chat.setIcon_receiver(response.body().get(i).getIcon_receiver());
                            chat.setCreatedAt(response.body().get(i).getCreatedAt());
                            realm.commitTransaction();
                            Log.v("OII", "Kosong BOS");
                        }
                    }
                }
                @Override
                public void onFailure(Call<List<Chat>> call, Throwable t) {
                    Toast.makeText(DetailChatAdminActivity.this, "No Internet Conection", Toast.LENGTH_SHORT).show();
                    RealmResults<Chat> r = realm.where(Chat.class).beginGroup()
                            .equalTo("senderId", senderid).and()
                            .equalTo("receiverId", Prefs.getString("id","")).endGroup()
                            .or().beginGroup()
                            .equalTo("senderId",Prefs.getString("id","")).and()
                            .equalTo("receiverId", senderid).endGroup()
                            .distinctValues("createdAt").findAll();
                    cia.addAll(r);
                    statefulLayout.showContent();
                }
            });
        }
    }


    /**
     * Writes a snapshot of the Realm file to the app's external cache and offers it through a
     * share chooser. It uses its own Realm instance, closed on both paths, not the activity's.
     */
    public void exportDatabase() {
        Realm realm = Realm.getInstance(realmConfiguration);
        File exportRealmFile = null;
        try {
            // The random UUID gives every export its own file name, so repeated exports do not
            // overwrite each other.
            exportRealmFile = new File(getExternalCacheDir(), "export" + UUID.randomUUID() + "'.realm");
            // Clears any file already at that path before the copy is written.
            exportRealmFile.delete();
            realm.writeCopyTo(exportRealmFile);

        } catch (IOException e) {
            e.printStackTrace();
            realm.close();
            return;
        }
        realm.close();
        // ACTION_SEND with the copy attached as EXTRA_STREAM; the chooser lets the user pick which
        // app receives it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"export@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "YOUR SUBJECT");
        intent.putExtra(Intent.EXTRA_TEXT, "YOUR TEXT");
        Uri u = Uri.fromFile(exportRealmFile);
        intent.putExtra(Intent.EXTRA_STREAM,u);

        startActivity(Intent.createChooser(intent, "YOUR CHOOSER TITLE"));
    }
    /**
     * Runs loadChat once, one second later; it does not repeat. new Handler() binds to the calling
     * thread's Looper, so it must be called from a thread that has one, such as the main thread.
     */
    private void runTimer() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadChat();
            }
        }, 1000);
    }
    /**
     * Same rule as after every send and push: the list scrolls only when it holds more than one
     * item, and it scrolls to the last index.
     */
    public static void scrollToLast() {
        if (cia.getItemCount() > 1) {
            ChatView.getLayoutManager().smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
        }
    }
    private void resetMessage() {
        // Clearing the text fires the TextWatcher, which hides the send button as well.
        txtMessage.setText(null);
        // Undoes the lock that onActivityResult sets while an image is staged, so typing works
        // again.
        txtMessage.setEnabled(true);
        btnCancel.setVisibility(View.GONE);
        btnSend.setVisibility(View.GONE);

        // Clearing the bitmap returns the send button to text mode; filePath is kept.
        bitmap = null;
    }

    @Override
    protected void onPause() {
        // Paired with the register in onResume. Pushes that arrive while the screen is paused
        // never reach handlePushNotification.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bcr);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Listens only for "kNotifications" broadcasts sent through LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(bcr, new IntentFilter("kNotifications"));
        // The notifications are cleared each time the conversation comes to the front.
        NotificationHandler.clearNotifications();
        isNotificationPaused = AppHandler.getInstance().getDataManager().getInt("pause_notification", 0);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a result without a URI leaves the current state unchanged.
        if (requestCode == GALERRY_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // filePath is set before decoding, so it stays updated even if decoding fails below.
            filePath = data.getData();
            try {
                // Decodes the full image into memory. The send handler only checks whether it is
                // non-null; the upload itself sends the file.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                // The placeholder makes the watcher show the send button. Disabling the field
                // keeps the placeholder from being edited until resetMessage runs.
                txtMessage.setText("Press 'Send' to send this image.");
                txtMessage.setEnabled(false);
                btnCancel.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.VISIBLE);
            } catch (java.io.IOException ex) {
                // If decoding fails, the failure is only logged: any earlier bitmap and the form
                // state stay as they were.
                Log.d("Chat", "Exception: " + ex.getMessage());
            }
        }
    }
}
