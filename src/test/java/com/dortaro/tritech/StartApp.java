/*
 * Seeds the server, sends one image message through ApiClientt, then renders the main screen and
 * the newest conversation and prints their visible texts. Seeding must finish before MainActivity
 * is built, because the screens load on setup. The waits pin the expected counts before each
 * capture, so the pictures show loaded data.
 */
package com.dortaro.tritech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaro.tritech.Activity.MainActivity;
import com.dortaro.tritech.rest.ApiClientt;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): MainActivity signed in as Ana against the backend stand-in, with a few
 * users, conversations, forum posts and articles; writes target/start-main.png and
 * target/start-chat.png (a conversation from the Inbox) and prints what each screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        server.addUser("3", "citra", "Citra", "085612345678", null, "0", "P", "tok-citra");
        server.addMessage("2", "1", "Selamat pagi, Ana!", "0");
        server.addMessage("1", "2", "Pagi, Budi. Ada jadwal kontrol?", "0");
        server.addMessage("2", "1", "Ya, hari Kamis jam 9.", "0");
        server.addMessage("3", "1", "Terima kasih infonya", "0");
        server.addForumPost("2", "Selamat datang di forum", "0");
        server.addForumPost("3", "Halo semua", "0");
        server.addArticle("1", "Hidup sehat", "Minum air putih yang cukup setiap hari.", null);
        // A 160 by 120 solid-colour PNG, posted synchronously with execute() as an image from user
        // 2 to user 1. It becomes the newest message in that conversation.
        File picture = new File(app().getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x25, 0x8C, 0xD3));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        ApiClientt.getInstance().postChatImage("tok-budi",
                MultipartBody.Part.createFormData("message", picture.getName(), RequestBody.create(MediaType.parse("image/png"), picture)),
                RequestBody.create(MediaType.parse("text/plain"), "1"), "ana").execute();

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView inbox = main.findViewById(R.id.inboxView);
        // There are two conversations, with users 2 and 3. Waiting on both the adapter count and
        // the attached children makes sure the rows are laid out before drawing.
        waitFor(() -> inbox.getAdapter().getItemCount() == 2 && inbox.getChildCount() == 2);
        show(main, "start-main");

        // Row 0 is the conversation with user 2, which the image made newest. The activity to
        // build is read from the started intent.
        inbox.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity chat = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        final RecyclerView messages = chat.findViewById(R.id.viewChat);
        // Three text messages plus the image give 4 items.
        waitFor(() -> messages.getAdapter().getItemCount() == 4);
        settle();
        show(chat, "start-chat");
    }

    /**
     * Draws the decor view at its laid-out size into target/<name>.png, relative to the working
     * directory. It then prints a header and the on-screen texts.
     */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Views that are not VISIBLE or have no visible area on screen are skipped along with
        // their children, so off-screen rows are not printed.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
