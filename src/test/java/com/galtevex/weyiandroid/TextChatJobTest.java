/*
 * Robolectric tests of text chat within a session. setUp makes a new address and an online main
 * page for it, whose fragments the tests find by tag. The server's /Control/Request calls play the
 * customer (they create, connect and end the request and send messages), while the test plays the
 * provider on screen. One test follows a session from the request row, through text, photos and
 * voice clips both ways, to the rating screen. The other checks that two dialog fragments the
 * system rebuilds without their callers' fields are gone. files() counts the clickable attachment
 * views in one bubble.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevex.weyiandroid.adapters.ChatAdapter;
import com.galtevex.weyiandroid.utils.AudioChatFile;
import com.galtevex.weyiandroid.utils.ChatFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Text chat in a session, from the request list to the end of the session. */
@RunWith(RobolectricTestRunner.class)
public class TextChatJobTest {

    /**
     * The provider's address; requests made with it go to this provider.
     */
    private String email;
    /**
     * The main page, whose fragment manager holds the waiting screen, the chat and the image view.
     */
    private MainPageActivityLite page;

    @Before
    public void setUp() throws Exception {
        backend();
        email = newEmail();
        page = onlineMainPage(email);
    }

    /**
     * A one-colour PNG in Base64 without line breaks, the form the message JSON uses for images;
     * png(Color.RED, 8, 8) is an 8 by 8 red square. PNG is lossless, so the quality of 100 has no
     * effect.
     */
    private static String png(int color, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Null when no fragment with that tag is added.
     */
    private Fragment fragment(String tag) {
        return page.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A rotation: the system makes the photo view (and the call's script view) again, without the caller's fields. */
    @Test
    public void dialogsMadeAgainWithoutTheirCallersFieldsClose() {
        // A plain FragmentActivity hosts the dialogs, so none of the app's own screens takes part.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ImageViewFragment view = new ImageViewFragment();
        // The fields are set directly, as the calling code would set them before show().
        view.m_image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.show(host.get().getSupportFragmentManager(), "imageView");
        ScriptViewDialogFragment script = new ScriptViewDialogFragment();
        script.m_activity = page;
        script.Url = "https://example.org/script";
        script.show(host.get().getSupportFragmentManager(), "scriptViewDialogFragment");
        // Idling the main looper commits the show transactions, so both dialogs exist before the
        // rebuild.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys the activity and builds it again; the fragment manager restores the
        // dialogs without the fields set above.
        FragmentActivity again = host.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("imageView"));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("scriptViewDialogFragment"));
    }

    @Test
    public void messagesGoBothWaysWithTextAndPhotoUntilTheSessionEnds() throws Exception {
        // The request names this provider's address; its RequestId drives every later /Control
        // call.
        int id = call("POST", "/Control/Request", null, new JSONObject().put("RequestTypeCodeId", 1).put("ServiceMethodCodeId", 3)
                .put("FromLanguageId", 1).put("ToLanguageId", 2).put("ClientName", "Carla").put("Email", email)).getInt("RequestId");
        ListView list = (ListView) page.findViewById(R.id.lv_main_content);
        ticking("the request row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Name : Carla", ((TextView) reach(row(list, 0).findViewById(R.id.nameLabel))).getText().toString());
        click(row(list, 0).findViewById(R.id.imv_accept));
        ticking("the waiting screen", () -> fragment("waitingfragment") != null && fragment("waitingfragment").isResumed());

        call("POST", "/Control/Request/" + id + "/Connect", null, null);
        // The customer connects and then chooses text, which opens the chat fragment tagged
        // "Text".
        call("POST", "/Control/Request/" + id + "/Text", null, null);
        ticking("the chat", () -> fragment("Text") != null && fragment("Text").isResumed());
        TextChatActivity chat = (TextChatActivity) fragment("Text");
        View v = chat.getView();
        ListView bubbles = (ListView) v.findViewById(R.id.chat_listview);
        View enter = v.findViewById(R.id.enter_button);

        // The customer writes with a photo and a voice clip: a bubble with the text, the photo and the clip.
        call("POST", "/Control/Request/" + id + "/Message", null, new JSONObject().put("Content", "Where does it hurt?")
                .put("Images", new JSONArray().put(new JSONObject().put("FileName", "a.png").put("MimeType", "png").put("ImageData", png(Color.RED, 8, 8))))
                .put("Audio", new JSONArray().put(new JSONObject().put("FileName", "a.mp4").put("MimeType", "mp4").put("Length", 1)
                        .put("AudioData", Base64.encodeToString(new byte[64], Base64.NO_WRAP)))));
        // The first bubble holds the customer's files: one clickable photo and one clickable clip
        // button.
        ticking("the customer's photo and clip", () -> files(bubbles, R.id.provider_files_layout, ImageView.class, true) == 1
                && files(bubbles, R.id.provider_files_layout, ImageButton.class, true) == 1);
        assertEquals("Where does it hurt?", ((TextView) row(bubbles, 0).findViewById(R.id.provider_bubble_text)).getText().toString());
        // The shadow media player reports 1500 ms for any clip, so the clip can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ViewGroup theirs = (ViewGroup) row(bubbles, 0).findViewById(R.id.provider_files_layout);
        // Taps each image button in the bubble, which here is the one clip.
        for (int i = 0; i < theirs.getChildCount(); i++) if (theirs.getChildAt(i) instanceof ImageButton) click(theirs.getChildAt(i));
        int played = 0;
        // Counts the first item's audio files marked as played; 1 means the tap played the clip.
        for (ChatFile f : ((ChatAdapter) bubbles.getAdapter()).getItem(0).providerFiles) if (f instanceof AudioChatFile && ((AudioChatFile) f).isPlayed) played++;
        assertEquals(1, played);
        WaitingConfirmationActivity waiting = (WaitingConfirmationActivity) fragment("waitingfragment");
        // The customer's message lights the waiting screen's chat badge.
        assertEquals(View.VISIBLE, waiting.menu_button_badge.getVisibility());

        // The photo opens full screen and is saved from there.
        click(((ViewGroup) row(bubbles, 0).findViewById(R.id.provider_files_layout)).getChildAt(0));
        ticking("the image view", () -> fragment("imageView") != null && fragment("imageView").isResumed());
        View full = fragment("imageView").getView();
        // A long press on the full-screen photo comes before its save button is tapped.
        reach(full.findViewById(R.id.fragmentImageView)).performLongClick();
        click(full.findViewById(R.id.imagecapture_save_btn));
        // One insert into the content resolver: the saved photo.
        assertEquals(1, shadowOf(app().getContentResolver()).getInsertStatements().size());
        ((DialogFragment) fragment("imageView")).dismiss();

        // The provider answers with text, a photo from the gallery ...
        ((EditText) v.findViewById(R.id.chat_text)).setText("In the left knee.");
        // Typed text alone enables sending.
        assertTrue(enter.isEnabled());
        // The arrow shows the option buttons for gallery, camera and microphone.
        click(v.findViewById(R.id.options_arrow));
        click(v.findViewById(R.id.galleryButton));
        // The gallery asks for a pick, answered below with a content Uri.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = Base64.decode(png(Color.BLUE, 8, 8), Base64.DEFAULT);
        // Reading that Uri gives the bytes of the blue PNG.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // ... a photo from the camera ...
        click(v.findViewById(R.id.cameraButton));
        Intent snap = shadowOf(page).getNextStartedActivityForResult().intent;
        // The camera intent names where the photo goes; the test serves the same bytes there and
        // returns OK without data.
        Uri shot = snap.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(shot, () -> new ByteArrayInputStream(bytes));
        shadowOf(page).receiveResult(snap, Activity.RESULT_OK, null);
        // Both photos sit in the last bubble, the provider's open block.
        assertEquals(2, files(bubbles, R.id.files_layout, ImageView.class, false));
        // ... and a voice clip: held down on the microphone for more than a second.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        View mic = v.findViewById(R.id.microphoneButton);
        // Waits for layout, so the touches below land on the button's centre.
        ticking("the options", () -> mic.getWidth() > 0);
        reach(mic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mic.getWidth() / 2f, mic.getHeight() / 2f, 0));
        // Fills the recording file (prefix "weyiaudio" in the cache) with three bytes, as a
        // microphone would.
        for (File f : app().getCacheDir().listFiles()) if (f.getName().startsWith("weyiaudio")) Files.write(f.toPath(), new byte[]{1, 2, 3}); // the microphone
        // A real wait of 1.1 s; the release below also carries an event time of 1100 ms, so the
        // hold lasts over a second.
        Thread.sleep(1100);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, mic.getWidth() / 2f, mic.getHeight() / 2f, 0));
        // The clip joins the open block as one button.
        assertEquals(1, files(bubbles, R.id.files_layout, ImageButton.class, false));
        click(enter);
        // Sending closes the block and starts a new empty bubble, so the list grows from 1 row to
        // 2.
        ticking("the block to close", () -> bubbles.getAdapter().getCount() == 2);
        // The server's first block holds the text, both photos and the clip.
        JSONObject block = call("GET", "/Control/Request/" + id, null, null).getJSONArray("TextBlocks").getJSONObject(0);
        assertEquals("In the left knee.", block.getString("ProviderContent"));
        assertEquals(2, block.getJSONArray("ProviderImages").length());
        assertEquals(1, block.getJSONArray("ProviderAudio").length());

        // The new block is empty: nothing to send.
        assertEquals("", ((EditText) v.findViewById(R.id.chat_text)).getText().toString());
        // The new, empty block cannot be sent.
        assertFalse(enter.isEnabled());

        // Closed with its top button, the chat goes on: the customer's text and photo light the waiting screen's chat badge.
        click(v.findViewById(R.id.PhoneButton));
        // The top button removes the chat fragment, but the session goes on.
        ticking("the chat to close", () -> fragment("Text") == null);
        call("POST", "/Control/Request/" + id + "/Message", null, new JSONObject().put("Content", "And the right one?"));
        ticking("the chat badge", () -> waiting.menu_button_badge.getVisibility() == View.VISIBLE);
        call("POST", "/Control/Request/" + id + "/Message", null, new JSONObject()
                .put("Images", new JSONArray().put(new JSONObject().put("FileName", "b.png").put("MimeType", "png").put("ImageData", png(Color.GREEN, 200, 150)))));
        // The closed chat's list still gets the 200 by 150 photo, in its last bubble.
        ticking("the customer's second photo", () -> files(bubbles, R.id.provider_files_layout, ImageView.class, false) == 1);

        // Opened again from the waiting screen's chat button, it shows both, and the reply goes to the open block.
        click(fragment("waitingfragment").getView().findViewById(R.id.menuButton));
        ticking("the chat again", () -> fragment("Text") != null && fragment("Text").isResumed());
        View again = fragment("Text").getView();
        ListView rows = (ListView) again.findViewById(R.id.chat_listview);
        // Two rows: the sent block, and the open one with the customer's new text and photo.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("And the right one?", ((TextView) row(rows, 1).findViewById(R.id.provider_bubble_text)).getText().toString());
        reach(((ViewGroup) row(rows, 1).findViewById(R.id.provider_files_layout)).getChildAt(0));
        ((EditText) reach(again.findViewById(R.id.chat_text))).setText("Only the left.");
        click(again.findViewById(R.id.enter_button));
        // The reply closes the second block, which makes three rows.
        ticking("the second block to close", () -> rows.getAdapter().getCount() == 3);
        assertEquals("Only the left.", call("GET", "/Control/Request/" + id, null, null).getJSONArray("TextBlocks").getJSONObject(1).getString("ProviderContent"));
        call("POST", "/Control/Request/" + id + "/Message", null, new JSONObject().put("Content", "Thank you."));
        // The customer's next message lands in the third row, the new open block.
        ticking("the customer's next message", () -> "Thank you.".equals(((TextView) row(rows, 2).findViewById(R.id.provider_bubble_text)).getText().toString()));

        // The session's end closes the chat and asks for a rating.
        call("POST", "/Control/Request/" + id + "/End", null, null);
        // The end of the session removes the chat fragment; started() then finds the rating
        // screen.
        ticking("the chat to close", () -> fragment("Text") == null);
        started(RatingActivity.class);
    }

    /** Clickable file views of one kind in the first bubble (first == true) or the last one. */
    private static int files(ListView list, int layout, Class<?> kind, boolean first) {
        // getView with no view to reuse builds a new row from the adapter's item; first picks row
        // 0, otherwise the last row.
        View r = list.getAdapter().getView(first ? 0 : list.getAdapter().getCount() - 1, null, list);
        ViewGroup g = (ViewGroup) r.findViewById(layout);
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // ImageButton extends ImageView, so clip buttons are left out when counting ImageView.
            // A bubble with one photo and one clip gives 1 for each kind. Only views with click
            // listeners count.
            if (kind.isInstance(c) && (kind != ImageView.class || !(c instanceof ImageButton)) && c.hasOnClickListeners()) n++;
        }
        return n;
    }
}
