/*
 * Covers the profile screen's picture upload, the article screen's database export and the rules
 * in Helpers. Profile tests reach ViewProfile the way a user does, through the toolbar's profile
 * item, then feed a picked image back with receiveResult. Each upload's outcome is read from the
 * server, the icon preference and the latest toast. NATIVE graphics mode makes Bitmap drawing and
 * PNG encoding real, so the uploaded file is an actual image.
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
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dortaro.tritech.Activity.ListArtikelActivity;
import com.dortaro.tritech.Activity.MainActivity;
import com.dortaro.tritech.Activity.ViewProfile;
import com.dortaro.tritech.Handlers.Helpers;
import com.dortaro.tritech.model.Accounts;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    /**
     * Builds ViewProfile from the intent MainActivity actually started, so whatever extras it
     * passes are kept.
     */
    private ViewProfile openProfile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ViewProfile.class, started).setup().get();
    }

    private Intent pickImage(Activity activity) throws Exception {
        // Granting storage permission first lets the edit button go straight to the picker. The
        // returned ACTION_PICK intent is the request that receiveResult needs.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.editButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return pick;
    }

    /**
     * Writes a 40 by 40 blank PNG into the cache dir; every call rewrites the same file.
     */
    private static Uri picture() throws Exception {
        File file = new File(app().getCacheDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void uploadsPickedPictureAndShowsIt() throws Exception {
        ViewProfile profile = openProfile();
        // The toolbar title and txtUsername show the member's name, and txtEmail shows the phone
        // number.
        assertEquals("Ana", ((Toolbar) profile.findViewById(R.id.anim_toolbar)).getTitle());
        assertEquals("Ana", ((TextView) profile.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("081234567890", ((TextView) profile.findViewById(R.id.txtEmail)).getText().toString());

        Intent pick = pickImage(profile);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        // Success shows on both sides: the server stores an icon for user 1 and the screen
        // finishes. The icon preference then equals the server's value, and ViewProfile is started
        // again.
        waitFor(() -> server.iconOf("1") != null && profile.isFinishing());
        assertEquals(server.iconOf("1"), Prefs.getString("icon", ""));
        assertEquals("Gambar Berhasil Diganti", ShadowToast.getTextOfLatestToast());
        assertEquals(ViewProfile.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledPickOrServerErrorKeepsIcon() throws Exception {
        ViewProfile profile = openProfile();
        Intent pick = pickImage(profile);
        // A cancelled pick with no data starts no upload, so the screen stays open.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(profile.isFinishing());

        // An unknown username makes the server reject the upload. The screen still finishes but
        // shows the error toast, and neither the server nor the icon preference gets a value.
        Prefs.putString("username", "nobody");
        shadowOf(profile).receiveResult(pickImage(profile), Activity.RESULT_OK, new Intent().setData(picture()));
        waitFor(profile::isFinishing);
        assertEquals("Mohon maaf, Terdapat kesalahan saat upload, Mohon ulang kembali", ShadowToast.getTextOfLatestToast());
        assertNull(server.iconOf("1"));
        assertEquals("", Prefs.getString("icon", ""));
    }

    @Test
    public void exportWritesCopyAndOffersIt() throws Exception {
        server.addArticle("1", "Hidup sehat", "Minum air putih.", null);
        ListArtikelActivity articles = Robolectric.buildActivity(ListArtikelActivity.class).setup().get();
        settle();
        // Exporting twice checks that an existing export file does not stop a second export; the
        // first chooser started is the one read.
        articles.exportDatabase();
        articles.exportDatabase();
        Intent chooser = shadowOf(articles).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose EXTRA_STREAM is a file URI for export.realm in the
        // external cache dir.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(articles.getExternalCacheDir(), "export.realm"), copy);
        // Reading the copy as UTF-8 and finding the article title shows the export holds the data
        // loaded above.
        assertTrue(new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8").contains("Hidup sehat"));
    }

    @Test
    public void helpersRules() {
        // The fields stored with setActiveMember come back through getActiveMember.
        Helpers.setActiveMember(new Accounts("9", "citra", "Citra", "0856", "http://x/i.png", "1", "P"));
        Accounts member = Helpers.getActiveMember();
        assertEquals("citra", member.getUsername());
        assertEquals("1", member.getIs_admin());
        assertEquals("P", member.getJenis_kelamin());
        // Unsetting leaves a member with an empty user and clears the api key preference.
        Helpers.unsetActiveMember();
        assertEquals("", Helpers.getActiveMember().getUser());
        assertEquals("", Prefs.getString(Helpers.KEY_API, ""));

        // isValidPhone accepts a mobile number written with a leading 0, 62 or +62, and rejects
        // one starting 0800.
        assertTrue(Helpers.isValidPhone("081234567890"));
        assertTrue(Helpers.isValidPhone("6281234567890"));
        assertTrue(Helpers.isValidPhone("+6281234567890"));
        assertFalse(Helpers.isValidPhone("080012345678"));
        // isValidPhoneLocal accepts the 021, 6221 and +6231 forms, including a short one, and
        // rejects the 081 number that isValidPhone accepts.
        assertTrue(Helpers.isValidPhoneLocal("0215551234"));
        assertTrue(Helpers.isValidPhoneLocal("6221555"));
        assertTrue(Helpers.isValidPhoneLocal("+62315551234"));
        assertFalse(Helpers.isValidPhoneLocal("081234567890"));

        // Connectivity reads as available until goOffline.
        assertTrue(Helpers.isConnectionAvailable(app()));
        goOffline();
        assertFalse(Helpers.isConnectionAvailable(app()));
    }
}
