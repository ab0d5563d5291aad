/*
 * Drives the text translation task end to end against the local backend. Each test posts a task
 * through the control API under the e-mail that setUp made, accepts it from the main page's list,
 * and then works the chat fragment tagged "dpttextfragment". acceptTask returns the chat only
 * after the list shows exactly one row and after the fragment has loaded both its deny and cancel
 * reason lists, so a test can open those lists at once. Each test then checks the server's record,
 * read back through control(): a submitted answer in one case, and in the other the reason,
 * provider id and status the backend holds after a denial.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

/** The text translation task (DPT): from the request list to an answer, or to a denial with a reason. */
@RunWith(RobolectricTestRunner.class)
public class DPTTaskJobTest {

    /**
     * A new address from newEmail for each test. putTask posts the task under it, and that is how
     * the task reaches this main page's list.
     */
    private String email;
    /**
     * Every lookup in the class goes through this main page: fragment() uses its fragment manager
     * and acceptTask uses its content list.
     */
    private MainPageActivityLite page;

    /**
     * The order matters: backend() must run before any API call, and the e-mail must exist before
     * onlineMainPage can take it.
     */
    @Before
    public void setUp() throws Exception {
        backend();
        email = newEmail();
        page = onlineMainPage(email);
    }

    /**
     * Returns null while no fragment with that tag is attached, which is why each wait below
     * checks for null before calling isResumed.
     */
    private Fragment fragment(String tag) {
        return page.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the request's record on the server. The tests compare its Answer, Status, DPTReason
     * and ProviderId fields before and after UI actions.
     */
    private JSONObject control(int id) throws Exception {
        return call("GET", "/Control/Request/" + id, null, null);
    }

    /** The customer puts a task for this provider; the provider accepts it from the list and its chat opens with both reason lists. */
    private DPTTextChatActivity acceptTask(int id) {
        ListView list = (ListView) page.findViewById(R.id.lv_main_content);
        // Waits for exactly one row, the test's single task, so row 0 is the one that gets
        // accepted.
        ticking("the task in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        click(row(list, 0).findViewById(R.id.dpt_accept_button));
        // The deny test opens the reason lists as soon as this returns, so waiting only for the
        // fragment would race the loading of both lists.
        ticking("the task's chat", () -> fragment("dpttextfragment") != null && fragment("dpttextfragment").isResumed()
                && ((DPTTextChatActivity) fragment("dpttextfragment")).m_manager.denyReasonList != null
                && ((DPTTextChatActivity) fragment("dpttextfragment")).m_manager.cancelReasonList != null);
        return (DPTTextChatActivity) fragment("dpttextfragment");
    }

    /**
     * Posts the task with the given text and attachment arrays and returns the RequestId that the
     * server assigns.
     */
    private int putTask(String content, JSONArray images, JSONArray audio) throws Exception {
        return call("POST", "/Control/Request", null, new JSONObject().put("RequestTypeCodeId", 2).put("FromLanguageId", 1)
                .put("ToLanguageId", 2).put("ClientName", "Carla").put("AdditionalInfo", "A lease").put("Content", content)
                .put("Images", images).put("Audio", audio).put("Email", email)).getInt("RequestId");
    }

    /**
     * Counts only direct children whose class is exactly the one given and that have a click
     * listener. Because of the == check, subclasses are not counted, so an ImageButton never
     * counts as an ImageView.
     */
    private static int clickable(ViewGroup g, Class<?> kind) {
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c.getClass() == kind && c.hasOnClickListeners()) n++;
        }
        return n;
    }

    @Test
    public void aTaskWithTextImageAndAudioIsAnsweredThroughDraftsAndSubmitted() throws Exception {
        // An 8×8 green bitmap compressed to PNG and Base64-encoded without line breaks gives the
        // task a valid image attachment.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        int id = putTask("El inquilino paga el agua.",
                new JSONArray().put(new JSONObject().put("FileName", "a.png").put("MimeType", "png").put("ImageData", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))),
                new JSONArray().put(new JSONObject().put("FileName", "a.mp4").put("MimeType", "mp4").put("Length", 1).put("AudioData", Base64.encodeToString(new byte[64], Base64.NO_WRAP))));
        DPTTextChatActivity chat = acceptTask(id);
        View v = chat.getView();
        ListView bubbles = (ListView) v.findViewById(R.id.chat_listview);
        // Polls row 0, the customer's bubble, until its files layout holds one clickable image and
        // one clickable audio button.
        ticking("the customer's image and audio", () -> {
            ViewGroup files = (ViewGroup) row(bubbles, 0).findViewById(R.id.provider_files_layout);
            return clickable(files, ImageView.class) == 1 && clickable(files, ImageButton.class) == 1;
        });
        assertEquals("El inquilino paga el agua.", ((TextView) row(bubbles, 0).findViewById(R.id.provider_bubble_text)).getText().toString());

        // No answer yet: nothing to submit.
        View enter = v.findViewById(R.id.enter_button);
        assertFalse(enter.isEnabled());

        // The answer is kept as a draft on the timer, then submitted after the confirmation.
        ((EditText) v.findViewById(R.id.chat_text)).setText("The tenant pays for water.");
        // Typing an answer is all it takes to enable the submit button.
        assertTrue(enter.isEnabled());
        // The checked exceptions from control() are wrapped because the wait's condition cannot
        // throw them.
        ticking("the draft", () -> {
            try { return control(id).getString("Answer").equals("The tenant pays for water."); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // Status 1 here, and 4 after the confirmation below, is how the test tells a saved draft
        // apart from a submission.
        assertEquals(1, control(id).getInt("Status"));
        click(enter);
        ticking("the confirmation", () -> fragment("Alert Dialog") != null && fragment("Alert Dialog").isResumed());
        // The dialog's second button confirms. After it, the chat fragment is removed and the
        // answer is final.
        click(fragment("Alert Dialog").getView().findViewById(R.id.alert_second_button));
        ticking("the chat to close", () -> fragment("dpttextfragment") == null);
        JSONObject done = control(id);
        assertEquals(4, done.getInt("Status"));
        assertEquals("The tenant pays for water.", done.getString("Answer"));
    }

    @Test
    public void aDeniedTaskTakesTheReasonChosenFromTheList() throws Exception {
        // Empty arrays keep this request to text only, with no images or audio.
        int id = putTask("Cláusula tercera.", new JSONArray(), new JSONArray());
        DPTTextChatActivity chat = acceptTask(id);
        View v = chat.getView();
        ListView reasons = (ListView) v.findViewById(R.id.option_list);
        // Back offers the escalation reasons; cancel closes the list.
        click(v.findViewById(R.id.back_button));
        // Runs the posted UI work, so the option view's visibility is settled before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, v.findViewById(R.id.option_view).getVisibility());
        // The same option_list shows the escalation reasons here and the deny reasons after the
        // arrow, so one ListView serves both lists.
        assertEquals("The text cannot be read", reasons.getAdapter().getItem(1));
        click(v.findViewById(R.id.cancel_button));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, v.findViewById(R.id.option_view).getVisibility());
        // The arrow offers the deny reasons; the one chosen is posted.
        click(v.findViewById(R.id.options_arrow));
        ShadowLooper.idleMainLooper();
        assertEquals("The text is too long for the time given", reasons.getAdapter().getItem(1));
        // Choosing a row posts the reason and closes the chat directly, with no confirmation
        // dialog in between.
        clickRow(reasons, 1);
        ticking("the chat to close", () -> fragment("dpttextfragment") == null);
        JSONObject denied = control(id);
        // DPTReason comes back as a string, so it is trimmed before parsing. Row 1 of the list is
        // stored as reason 2.
        assertEquals(2, Integer.parseInt(denied.getString("DPTReason").trim()));
        // ProviderId 0 and Status 1 are what the backend holds once the provider has denied the
        // task.
        assertEquals(0, denied.getInt("ProviderId"));
        assertEquals(1, denied.getInt("Status"));
    }
}
