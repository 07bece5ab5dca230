/*
 * Shows a group chat as a list backed by a RecyclerView and a local Realm cache, and lets the user
 * send text, image or reply messages to a server through ApiClientt. onCreateView binds the views,
 * opens Realm and runs setupView, setupAdapter and setupReceiver in that order. It then either
 * fetches from the server or, when offline, fills the adapter from cached ChatGroup rows. A
 * successful fetch replaces the whole Realm cache with the response. Long-pressing an item
 * switches to reply mode, and a picked gallery image switches Send to an image upload; pushed
 * messages arrive through a local broadcast receiver that is live only while the fragment is
 * resumed.
 */
package com.dortaro.tritech.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gturedi.views.StatefulLayout;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.pixplicity.easyprefs.library.Prefs;
import com.dortaro.tritech.Controllers.ChatGroupListController;
import com.dortaro.tritech.Handlers.Helpers;
import com.dortaro.tritech.R;
import com.dortaro.tritech.adapter.DetailChatForumItemAdapter;
import com.dortaro.tritech.model.ApiChatGroup;
import com.dortaro.tritech.model.ChatGroup;
import com.dortaro.tritech.rest.ApiClientt;
import com.dortaro.tritech.utils.FileUtils;
import com.vanniktech.emoji.EmojiEditText;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.internal.IOException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringEscapeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class Groups extends Fragment implements DetailChatForumItemAdapter.ForumListener {

    /**
     * Static, so these are shared by every instance of the class; each call to onCreateView and
     * setupAdapter replaces them, and the Retrofit callbacks always use the latest ones.
     */
    public static RecyclerView ChatView;
    public static ArrayList<ChatGroup> groups;
    public static DetailChatForumItemAdapter cia;
    /**
     * View references bound in onCreateView; the listeners set up in setupView depend on them
     * being non-null.
     */
    LinearLayout btnSend,btnCancel;
    StatefulLayout statefulLayout;
    LinearLayoutManager llm;;
    ImageButton btnEmoticons,btnImage;
    BroadcastReceiver bcr;
    LinearLayout chatForm,root_reply;
    EmojiEditText txtMessage;
    FrameLayout emojiconLayout;
    /**
     * Set by onActivityResult when a gallery image is picked; a non-null bitmap is what makes Send
     * upload an image instead of text, and resetMessage clears bitmap but not filePath.
     */
    Uri filePath;
    Bitmap bitmap;
    RealmConfiguration realmConfiguration;
    /**
     * Static Realm instance opened in onCreateView and reused by the fetch callbacks for reading
     * and rewriting the ChatGroup cache.
     */
    static Realm realm;
    String newString;

    PermissionListener permissionlistener;

    TextView txtNamaReply,txtPesanReply;
    ImageView imgReplyClose;

    /**
     * Reply mode flag: 0 sends the typed text as is, 1 prepends textreplyfrom; onLongClick sets
     * it, and imgReplyClose and both send methods reset it.
     */
    int reply;
    /**
     * Reply state filled by onLongClick: konten and pengirim hold the chosen message and sender,
     * and textreplyfrom is the quoted header that Send prepends.
     */
    String textreply,replytext,konten,pengirim,textreplyfrom;
    Toolbar toolbar;

    public static Groups newInstance() {
        return new Groups();
    }

    public Groups() {
        // Required empty public constructor
    }

    /**
     * Reloads the list with the loading and content states shown, exactly like the first online
     * load.
     */
    public void Refresh() {
           loadChat();

    }

    /**
     * Reloads without touching the loading state and without a cache fallback when the body is
     * null.
     */
    public void RefreshNotif() {
            loadChatNotif();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("TELO", "onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout and binds every view before any listener or adapter needs it.
        View v = inflater.inflate(R.layout.fragment_groups, container, false);

        Log.w("TELO", "onCreateView");

        root_reply = (LinearLayout)v.findViewById(R.id.root_reply);
        emojiconLayout = (FrameLayout)v.findViewById(R.id.emojicons);
        btnEmoticons = (ImageButton) v.findViewById(R.id.btnEmoticons);
        btnImage = (ImageButton) v.findViewById(R.id.btnImage);
        btnSend = (LinearLayout) v.findViewById(R.id.btnSend);
        btnCancel = (LinearLayout)v.findViewById(R.id.btnCancel);
        txtMessage = (EmojiEditText) v.findViewById(R.id.txtMessage);
        chatForm = (LinearLayout) v.findViewById(R.id.form);
        statefulLayout=(StatefulLayout)v.findViewById(R.id.statefulGroups);

        txtNamaReply = (TextView)v.findViewById(R.id.txtNamaReply);
        txtPesanReply = (TextView)v.findViewById(R.id.txtPesanReply);

        imgReplyClose = (ImageView)v.findViewById(R.id.imgCloseReply);

        ChatView = (RecyclerView) v.findViewById(R.id.viewChat);

        // The emoji button stays hidden, so only text and image input are offered.
        btnEmoticons.setVisibility(View.GONE);

        // Starts every new view in plain, non-reply mode with empty reply strings.
        textreply = "";
        replytext = "";
        konten = "";
        pengirim = "";
        textreplyfrom = "";
        reply = 0;


        // Must exist before setupAdapter, which configures it and attaches it to ChatView.
        llm = new LinearLayoutManager(getContext());

            // With deleteRealmIfMigrationNeeded, a changed ChatGroup schema wipes the cached file
            // instead of migrating it, so old cached messages can disappear after such a change.
            realmConfiguration = new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build();
            realm = Realm.getInstance(realmConfiguration);

        // This order matters: setupAdapter creates cia, which loadChat and the offline branch
        // below fill.
        setupView();
        setupAdapter();
        setupReceiver();


        // Cached rows are queried before the branch so the offline path can show them at once.
        RealmResults<ChatGroup> chatGroupRealmResults = realm.where(ChatGroup.class).findAll();

        // Offline, the adapter is filled straight from the Realm cache; online, loadChat fetches
        // and refreshes the cache.
        if (Helpers.isConnectionAvailable(getContext()))
        {
            loadChat();

        } else {

            statefulLayout.showLoading();
            cia.addAll(chatGroupRealmResults);
            statefulLayout.showContent();


            }



        return v;

    }


        /**
         * Copies the current Realm file into the external cache directory and offers it through a
         * share chooser as an email attachment.
         */
        public void exportDatabase(){
        Realm realm = Realm.getInstance(realmConfiguration);

        File exportRealmFile = null;
        try {
             exportRealmFile = new File(getActivity().getExternalCacheDir(), "exportt.realm");
            // Delete it if one already exists
            exportRealmFile.delete();
            // Realm's writeCopyTo needs a target that does not exist yet, which is why the old
            // copy is deleted first.
            realm.writeCopyTo(exportRealmFile);
        } catch (IOException e) {
            // On failure the instance is closed and no share intent is started.
            e.printStackTrace();
            realm.close();
            return;
        }
        // Closes this extra instance once the copy is written; the shared static realm stays open.
        realm.close();

        // use the exported file here...
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "YOUR SUBJECT");
        intent.putExtra(Intent.EXTRA_TEXT, "YOUR TEXT");
        // The exported file is attached as the stream extra of the send intent.
        Uri u = Uri.fromFile(exportRealmFile);
        intent.putExtra(Intent.EXTRA_STREAM, u);
        startActivity(Intent.createChooser(intent, "YOUR CHOOSER TITLE"));}







    /**
     * Creates the backing list and adapter, and registers this fragment as the adapter's
     * ForumListener so long-presses reach onLongClick.
     */
    private void setupAdapter() {
        groups = new ArrayList<>();
        cia = new DetailChatForumItemAdapter(groups,getContext());
        cia.addListener(this);
        ChatView.setHasFixedSize(true);
        // Stacking from the end keeps the list anchored at the bottom, so the last (newest) items
        // are visible first.
        llm.setStackFromEnd(true);
        ChatView.setLayoutManager(llm);
        ChatView.setAdapter(cia);


    }

    /**
     * The receiver is only created here; onResume and onPause register and unregister it.
     */
    private void setupReceiver() {
        bcr = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handlePushNotification(intent);
            }
        };

    }

    /**
     * Handles a pushed message: the flag defaults to -1 when absent, and only flag 1 appends the
     * serialized ChatGroup.
     */
    private void handlePushNotification(Intent intent) {
        int flag = intent.getIntExtra("flag",-1);
        if (flag == 1) {
            ChatGroup chat = (ChatGroup) intent.getSerializableExtra("message");
            cia.addChatForum(chat);
            // Scrolls to the last index only when there is more than one item; for example, with 5
            // items it scrolls to position 4.
            if (cia.getItemCount() > 1) {
                ChatView.getLayoutManager()
                        .smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
            }
        }
    }

    /**
     * Shows the loading state, then requests all messages, passing the api value stored in Prefs,
     * or an empty string if none is stored.
     */
    private void loadChat()
    {
        statefulLayout.showLoading();

        ApiClientt.getInstance().
                getAllForum(
                        Prefs.getString("api",""))
               .enqueue(new Callback<List<ChatGroup>>() {
                   @Override
                   public void onResponse(Call<List<ChatGroup>> call, Response<List<ChatGroup>> response) {
                       // With a body, the cache is cleared in one transaction, the adapter is
                       // filled, and each item is written back in its own transaction.
                       if (response.body() != null) {

                           // deleteAllFromRealm must run inside a write transaction, hence
                           // executeTransaction; Retrofit on Android delivers these callbacks on
                           // the main thread, the same thread that opened realm.
                           final RealmResults<ChatGroup> chatGroupRealmResults = realm.where(ChatGroup.class).findAll();
                           realm.executeTransaction(new Realm.Transaction() {
                               @Override
                               public void execute(Realm realm) {
                                   chatGroupRealmResults.deleteAllFromRealm();
                               }
                           });

                           cia.addAll(response.body());
                           statefulLayout.showContent();

                           // Each response item is copied field by field into a new managed
                           // ChatGroup, so only these eight fields reach the cache.
                           for (int i = 0; i < response.body().size(); i++) {

                               realm.beginTransaction();

                               ChatGroup chatGroup = realm.createObject(ChatGroup.class);
                               chatGroup.setMessageId(response.body().get(i).getMessageId());
                               chatGroup.setMessage_type(response.body().get(i).getMessage_type());
                               chatGroup.setUserId(response.body().get(i).getUserId());
                               chatGroup.setCreatedAt(response.body().get(i).getCreatedAt());
                               chatGroup.setName(response.body().get(i).getName());
                               chatGroup.setIcon(response.body().get(i).getIcon());
                               chatGroup.setJenis_kelamin(response.body().get(i).getJenis_kelamin());
                               chatGroup.setMessage(response.body().get(i).getMessage());

                               realm.commitTransaction();

                           }


                       } else {
                           // A null body, for example from an error status, takes the failure path
                           // with a null Throwable, so the cached rows are shown instead.
                           onFailure(call, null);
                       }
                   }

                   @Override
                   public void onFailure(Call<List<ChatGroup>> call, Throwable t) {
                       if (getActivity() != null)
                           Toast.makeText(getActivity(),"No Internet Conection",Toast.LENGTH_SHORT).show();

                       // The fallback shows whatever the cache holds, which is empty if no fetch
                       // ever succeeded.
                       RealmResults<ChatGroup> chatGroupRealmResults = realm.where(ChatGroup.class).findAll();
                        cia.addAll(chatGroupRealmResults);
                       statefulLayout.showContent();

                   }
               });
    }

    /**
     * Same fetch and cache rewrite as loadChat, but without loading or content states, and a null
     * body is ignored.
     */
    private void loadChatNotif()
    {
        ApiClientt.getInstance().
                getAllForum(
                        Prefs.getString("api",""))
                .enqueue(new Callback<List<ChatGroup>>() {
                    @Override
                    public void onResponse(Call<List<ChatGroup>> call, Response<List<ChatGroup>> response) {
                        if (response.body() != null) {

                            final RealmResults<ChatGroup> chatGroupRealmResults = realm.where(ChatGroup.class).findAll();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    chatGroupRealmResults.deleteAllFromRealm();
                                }
                            });

                            cia.addAll(response.body());

                            for (int i = 0; i < response.body().size(); i++) {

                                realm.beginTransaction();

                                ChatGroup chatGroup = realm.createObject(ChatGroup.class);
                                chatGroup.setMessageId(response.body().get(i).getMessageId());
                                chatGroup.setMessage_type(response.body().get(i).getMessage_type());
                                chatGroup.setUserId(response.body().get(i).getUserId());
                                chatGroup.setCreatedAt(response.body().get(i).getCreatedAt());
                                chatGroup.setName(response.body().get(i).getName());
                                chatGroup.setIcon(response.body().get(i).getIcon());
                                chatGroup.setJenis_kelamin(response.body().get(i).getJenis_kelamin());
                                chatGroup.setMessage(response.body().get(i).getMessage());

                                realm.commitTransaction();

                            }


                        }
                    }

                    @Override
                    public void onFailure(Call<List<ChatGroup>> call, Throwable t) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(),"No Internet Conection",Toast.LENGTH_SHORT).show();

                        RealmResults<ChatGroup> chatGroupRealmResults = realm.where(ChatGroup.class).findAll();
                        cia.addAll(chatGroupRealmResults);


                    }
                });
    }

    private void setupView() {

        // When the storage permission is granted, the gallery picker opens; when it is denied,
        // only a toast is shown.
        permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                showfilechooser();



            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(getContext(), "Permission Denied\n Anda Harus memberi akses terlebih dahulu", Toast.LENGTH_LONG).show();
            }
        };


        txtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send appears only when the trimmed text is non-empty, so input made only of
                // spaces keeps it hidden.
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

                // Builds the outgoing text; in reply mode the quoted header from onLongClick goes
                // in front of the typed message.
                String message = txtMessage.getText().toString();
                root_reply.setVisibility(View.GONE);

                if (reply == 0)
                {
                    replytext = message;

                } else if (reply == 1)
                {
                    replytext = textreplyfrom + message;

                }

                String toServerUnicodeEncoded = StringEscapeUtils.escapeJava(replytext);
                File file = null;

                if (filePath !=null) {
                    file = FileUtils.getFile(getContext(), filePath);
                }
                // A picked bitmap wins: the image is sent with type "1" and the typed text is
                // dropped; otherwise the escaped text goes with type "0".
                if (bitmap != null) {

                    sendMessageImage(file,"1");


                } else {

                    sendMessageBiasa(toServerUnicodeEncoded,"0");

                }


            }
        });

        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                checkPermissionGallery();

            }
        });

        // Cancelling a picked image goes through resetMessage, which clears the bitmap and
        // re-enables typing.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMessage();
            }
        });

        // Closing the reply bar turns reply mode off; textreplyfrom is kept but unused until the
        // next long-press replaces it.
        imgReplyClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root_reply.setVisibility(View.GONE);
                reply = 0;
            }
        });


    }

    /**
     * Reply mode and the input are reset before the request is made, so the form clears even when
     * sending later fails.
     */
    private void sendMessageBiasa(String message,String msg_type) {

        reply = 0;
        resetMessage();

        RequestBody messages = null, msg_types = null;

        // An empty string leaves the matching part null instead of sending an empty body.
        if (!message.equalsIgnoreCase("")) {
            messages = RequestBody.create(
                    MediaType.parse("text/plain"), message);
        }

        if (!msg_type.equalsIgnoreCase("")) {
            msg_types = RequestBody.create(
                    MediaType.parse("text/plain"), msg_type);

        }


       ApiClientt.getInstance().
                    addChatForum(Prefs.getString("api",""),
                            messages,
                            msg_types
                            ).enqueue(new Callback<ApiChatGroup>() {
                                @Override
                                public void onResponse(Call<ApiChatGroup> call, Response<ApiChatGroup> response) {
                                    // Only a present body whose error flag is false adds the
                                    // returned chat and scrolls to it; any other response is
                                    // silent.
                                    if (response.body() != null && !response.body().getError()) {
                                        cia.addChatForum(response.body().getChat());

                                        if (cia.getItemCount() > 1) {
                                            ChatView.getLayoutManager()
                                                    .smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ApiChatGroup> call, Throwable t) {
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), "Message not sent", Toast.LENGTH_SHORT).show();
                                }
                            });


    }

    /**
     * Sends the picked file as a multipart part named "message" under its own file name, with the
     * type as a separate text part.
     */
    private void sendMessageImage(File file,String msg_type) {

        reply = 0;
        resetMessage();

        RequestBody msg_types = null;
        RequestBody imageFileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part imageFile = MultipartBody.Part.createFormData("message", file.getName(), imageFileBody);

        if (!msg_type.equalsIgnoreCase("")) {
            msg_types = RequestBody.create(
                    MediaType.parse("text/plain"), msg_type);

        }



        ApiClientt.getInstance().
                addChatForumImage(Prefs.getString("api",""),
                        imageFile,
                        msg_types
                ).enqueue(new Callback<ApiChatGroup>() {
            @Override
            public void onResponse(Call<ApiChatGroup> call, Response<ApiChatGroup> response) {
                if (response.body() != null && !response.body().getError()) {
                    cia.addChatForum(response.body().getChat());

                    if (cia.getItemCount() > 1) {
                        ChatView.getLayoutManager()
                                .smoothScrollToPosition(ChatView, null, cia.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiChatGroup> call, Throwable t) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Message not sent", Toast.LENGTH_SHORT).show();
            }
        });



    }


    /**
     * Clearing the text also fires the TextWatcher, which hides Send; clearing bitmap makes the
     * next send a text one.
     */
    private void resetMessage() {
        txtMessage.setText(null);
        txtMessage.setEnabled(true);
        btnCancel.setVisibility(View.GONE);
        btnSend.setVisibility(View.GONE);
        bitmap=null;
    }

    /**
     * Request code 1 must match the check in onActivityResult, otherwise the picked image is
     * ignored.
     */
    private void showfilechooser() {

        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        startActivityForResult(intent, 1);

    }

    /**
     * Asks for READ_EXTERNAL_STORAGE with a rationale and a settings shortcut; the outcome goes to
     * permissionlistener.
     */
    private void checkPermissionGallery() {

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Dortaro")
                .setRationaleMessage("we need permission for read your galery")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                        "If you reject permission,you can not use this service\n\n" +
                                "Please turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("Setting")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();

    }



    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens for the "kNotifications" action only while resumed, so pushes that
        // arrive while paused are not appended here.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bcr, new IntentFilter("kNotifications"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bcr);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.w("TELO", "onViewCreated");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 1 that carries a Uri is handled.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            filePath = data.getData();
            try {

                // Decodes the image; on success the input becomes a disabled prompt, and Cancel
                // and Send are shown.
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), filePath);
                txtMessage.setText("Press 'Send' to send this image.");
                txtMessage.setEnabled(false);
                btnCancel.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.VISIBLE);
            } catch (java.io.IOException ex) {
                // On decode failure only a log line is written, and filePath keeps the new Uri
                // while bitmap keeps its old value.
                Log.d("Chat","Exception: "+ex.getMessage());
            }
        }



    }

    @Override
    public void onLongClick(ChatGroup cg) {

        // Enters reply mode and stores the chosen item in the ChatGroupListController singleton,
        // then reads it back from there.
        reply = 1;
        ChatGroupListController.get().setChatGroups(cg);

        root_reply.setVisibility(View.VISIBLE);

        konten=ChatGroupListController.get().getChatGroups().getMessage();
        pengirim = ChatGroupListController.get().getChatGroups().getName();

        // A message containing "</font>" is itself a quoted reply with HTML markup, so it is
        // rendered with Html.fromHtml; otherwise it is shown as plain text.
        if(konten.contains("</font>"))
        {
            String fromServerUnicodeDecoded = StringEscapeUtils.unescapeJava(konten);
            txtPesanReply.setText(Html.fromHtml(fromServerUnicodeDecoded));
        } else {
            String fromServerUnicodeDecoded = StringEscapeUtils.unescapeJava(konten);
            txtPesanReply.setText(fromServerUnicodeDecoded);
        }
        txtNamaReply.setText(pengirim);

        // Builds the quote header: the bold, colored sender name, the original content, a
        // separator line, then two platform line separators.
        textreply = "<font color=#075e54><b>"+pengirim+": </b><br/>" +konten + "<br/> ___________________________________</font><br/>"+System.getProperty("line.separator")+System.getProperty("line.separator");

        textreplyfrom = StringEscapeUtils.unescapeJava(textreply);


        // On any focus change the keyboard is shown and the cursor moved to the end; the null
        // check covers the fragment being detached before the posted task runs.
        txtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                txtMessage.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(txtMessage, InputMethodManager.SHOW_IMPLICIT);
                            txtMessage.setSelection(txtMessage.length());
                        }
                    }
                });
            }
        });
        // Requesting focus triggers the listener above, so the keyboard opens ready for the reply.
        txtMessage.requestFocus();


        Toast.makeText(getActivity(),"Reply Chat",Toast.LENGTH_SHORT).show();
    }
}
