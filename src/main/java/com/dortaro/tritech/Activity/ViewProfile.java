/*
 * Shows the signed-in user's profile from stored preferences: the "nama" value as title and
 * username, the "phone" value in the email field, and the "icon" URL as the header picture. The
 * edit button asks for storage read access through TedPermission; once access is granted, the
 * gallery picker opens. The chosen image is previewed in the header, resolved to a file and
 * uploaded as a multipart request. After any upload outcome the activity starts a fresh copy of
 * itself and finishes, so the new onCreate rereads the preferences, including an icon path saved
 * on success.
 */
package com.dortaro.tritech.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.pixplicity.easyprefs.library.Prefs;
import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.Handlers.DatabaseHandler;
import com.dortaro.tritech.Handlers.GroupMemberListAdapter;
import com.dortaro.tritech.R;
import com.dortaro.tritech.User;
import com.dortaro.tritech.models.ApiUpdate;
import com.dortaro.tritech.rest.ApiClientt;
import com.dortaro.tritech.utils.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewProfile extends AppCompatActivity {

    /**
     * Content Uri of the image picked in the gallery, set in onActivityResult before decoding and
     * upload.
     */
    Uri filePath;
    Toolbar toolbar;
    CollapsingToolbarLayout cBar;
    DatabaseHandler dbHandler;
    ProgressDialog pDialog;
    Calendar c;
    SimpleDateFormat crTime;
    RecyclerView listView;
    GroupMemberListAdapter gAdapter;
    ArrayList<User> members;
    FloatingActionButton editActionButton;
    Menu menu;
    LinearLayoutManager linearLayoutManager;
    CardView joinedCard, groupMembersCard, statusCard, emailCard, usernameCard;
    String p_group_id, p_username = "";
    ImageView header;
    TextView txtEmail, txtJoined, txtUsername, txtStatus;
    String SELF, SELF_ID, imagePath;
    boolean isMember;
    int isGroup;
    PermissionListener permissionlistener;
    /**
     * Full-size decode of the picked image; getStringImage can turn such a bitmap into Base64
     * text.
     */
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.anim_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Title comes from the "nama" preference, empty when none is stored.
        getSupportActionBar().setTitle(Prefs.getString("nama", ""));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        cBar = (CollapsingToolbarLayout) findViewById(R.id.cBar);
        header = (ImageView) findViewById(R.id.header);
        dbHandler = AppHandler.getInstance().getDBHandler();

        editActionButton = (FloatingActionButton) findViewById(R.id.editButton);

        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtUsername = (TextView) findViewById(R.id.txtUsername);

        emailCard = (CardView) findViewById(R.id.cardview1);
        usernameCard = (CardView) findViewById(R.id.cardview4);

        c = Calendar.getInstance();
        crTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        editActionButton.setVisibility(View.VISIBLE);

        // An empty stored icon URL falls back to the bundled background drawable; otherwise
        // Picasso loads the URL and shows that same drawable while loading and on error.
        if(Prefs.getString("icon", "")==null || Prefs.getString("icon", "").equalsIgnoreCase("")){
            Picasso.with(this).load(R.drawable.bg_profile).error(R.drawable.bg_profile).placeholder(R.drawable.bg_profile).into(header);
        }
        else {
            Picasso.with(this).load(Prefs.getString("icon", "")).error(R.drawable.bg_profile).placeholder(R.drawable.bg_profile).into(header);
        }

        txtEmail.setText(Prefs.getString("phone", ""));
        txtUsername.setText(Prefs.getString("nama", ""));

        // Must be assigned here, before the edit button gets its listener, because
        // checkPermissionGallery passes this object to TedPermission; on grant it opens the
        // gallery, on denial it only shows a toast.
        permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                showFileChooser();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(ViewProfile.this, "Permission Denied\n Anda Harus memberi akses terlebih dahulu", Toast.LENGTH_LONG)
                        .show();
            }
        };

        editActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionGallery();
            }
        });
    }

    private void checkPermissionGallery(){
        // TedPermission shows the rationale first and, after a denial, a dialog with a button to
        // the app settings; the result arrives at permissionlistener.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Dortaro")
                .setRationaleMessage("we need permission for read your galery")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("Setting")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    private void updatePicture(final File file){
        // Spinner dialog that cannot be cancelled by touch or back, so the screen stays blocked
        // until one of the callbacks below dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage("Updating picture...");
        pDialog.setIndeterminate(true);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);

        pDialog.show();

        // The username preference goes as a plain-text part, while the "api" preference is passed
        // to updateIcon as a separate argument.
        RequestBody tokenPart = RequestBody.create(MediaType.parse("text/plain"), Prefs.getString("username", ""));
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The file travels in the form field "encoded" under its own name; for example, a pick
        // resolving to photo.jpg is sent with filename photo.jpg.
        MultipartBody.Part body = MultipartBody.Part.createFormData("encoded", file.getName(), requestFile);

        Call<ApiUpdate> api = ApiClientt.getInstance().updateIcon(Prefs.getString("api", ""), tokenPart, body);
        api.enqueue(new Callback<ApiUpdate>() {
            @Override
            public void onResponse(Call<ApiUpdate> call, Response<ApiUpdate> response) {
                // Success needs a parsed body whose error flag is false; Retrofit gives a null
                // body for non-2xx replies, so those fall into the else branch.
                if(response.body() != null && !response.body().getError()) {
                    pDialog.dismiss();
                    // Saving the returned path makes the restarted screen load the new picture
                    // through Picasso.
                    Prefs.putString("icon", response.body().getImagePath());
                    Toast.makeText(ViewProfile.this, "Gambar Berhasil Diganti", Toast.LENGTH_SHORT).show();
                    // Restart the screen so the new picture is loaded
                    Intent a = new Intent(ViewProfile.this, ViewProfile.class);
                    startActivity(a);
                    finish();
                }else{
                    pDialog.dismiss();
                    Toast.makeText(ViewProfile.this, "Mohon maaf, Terdapat kesalahan saat upload, Mohon ulang kembali", Toast.LENGTH_SHORT).show();
                    // Restarting here drops the preview set in onActivityResult, so the header
                    // shows the previously stored icon again.
                    Intent a = new Intent(ViewProfile.this, ViewProfile.class);
                    startActivity(a);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ApiUpdate> call, Throwable t) {
                // A network failure is reported like a refused upload, and the restart drops the
                // local preview.
                pDialog.dismiss();
                Toast.makeText(ViewProfile.this, "Mohon maaf, Terdapat kesalahan saat upload, Mohon ulang kembali", Toast.LENGTH_SHORT).show();
                Intent a = new Intent(ViewProfile.this, ViewProfile.class);
                startActivity(a);
                finish();
            }
        });
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and returns it as Base64 with the DEFAULT
     * flags, which insert line breaks; a null bitmap yields the four-letter text "null", not a
     * null reference.
     */
    public String getStringImage(Bitmap bmp){
        String encodedImage;

        if(bmp==null){

            encodedImage="null";
        }
        else{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
        return encodedImage;
    }

    private void showFileChooser() {
        // Request code 1 must match the check in onActivityResult, or the pick is ignored.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or an intent without a data Uri does nothing, and no upload starts.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // Decoding happens before the preview and upload, so if it throws IOException
                // neither happens and the error is only logged.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                header.setImageURI(filePath);
                File file = null;
                if(filePath != null) {
                    // Resolves the content Uri to a File for the multipart body.
                    file = FileUtils.getFile(this, filePath);
                }
                updatePicture(file);
            } catch (IOException e) {
                Log.d("SignUp", "Exception: " + e.getMessage());
            }
        }
    }
}
