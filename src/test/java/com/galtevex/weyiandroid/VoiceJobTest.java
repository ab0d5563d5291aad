/*
 * Robolectric tests drive the provider's main page against a test backend, clicking views and then
 * checking both the screens and the server's records. setUp gives each test a new provider
 * account, signs it in, binds the connection service, runs the splash screen and builds the main
 * page. The customer's and the server's side are played through call on /Control paths with no
 * token, while Provider paths carry the provider's token. takeCall chains going online, a customer
 * request, acceptance, a server Connect and the replay of the resulting push, and returns a second
 * main page that shows the call.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.services.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Iterator;

/** Online/offline and self-preview, accepting a request (and its end by the customer or the server), the voice call, its conference. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobTest
{
    /**
     * Both are set afresh in setUp for each test: request puts this email on every request and
     * account() looks the account up by it, so each test reads only its own provider's records.
     */
    private String email, token;
    /**
     * The first main page: accept, closeEndedDialog, dialogWith and label all read from it, even
     * after takeCall has built a second page.
     */
    private MainPageActivityLite main;
    /**
     * The controller is kept so a test can recreate the page.
     */
    private ActivityController<MainPageActivityLite> mainPage;
    /**
     * Tests read the connection's m_status, m_conference_call and m_service fields directly to
     * check what the service did.
     */
    private WeyiConnection connection;

    @Before
    public void setUp() throws Exception
    {
        backend();
        email = newEmail();
        // The returned token is what goOnline and onlineStatus send on Provider paths.
        token = provider(email, 999);
        signIn(token);
        connection = bindConnectionService();
        Robolectric.buildActivity(SplashActivity.class).setup(); // the app's start: it loads the screens' labels
        mainPage = Robolectric.buildActivity(MainPageActivityLite.class).setup();
        main = mainPage.get();
    }

    @Test
    public void offlineWithAReasonBackOnlineVideoOptionAndPreview() throws Exception
    {
        TextView status = (TextView) main.findViewById(R.id.main_status_title);
        // endsWith is used so any text the label puts before the state word does not matter.
        ticking("the off-line panel", () -> status.getText().toString().endsWith("Off-line"));

        click(main.findViewById(R.id.btn_onoff)); // going online asks nothing
        ticking("online", () -> status.getText().toString().endsWith("Online"));
        // The server's account is checked as well, not only the label.
        assertEquals(1, account().getInt("ProviderOnlineStatusCodeId"));

        Spinner spinner = (Spinner) main.findViewById(R.id.video_option_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The selection is made only once the spinner has settled its layout.
        ticking("the spinner laid out", () -> !spinner.isLayoutRequested());
        reach(spinner); // once the option in force is confirmed
        spinner.setSelection(1); // "Voice only"
        // Spinner position 1 is expected to reach the server as VideoOptionCodeId 2, so the stored
        // code is checked rather than the position.
        ticking("the video option on the server", () -> onlineStatus("VideoOptionCodeId") == 2);

        click(main.findViewById(R.id.btn_onoff));
        ticking("the reason dialog", () -> resumed(main, "providerOnlineStatusRequirementDialogFragment"));
        // Cancelling the reason dialog must leave the provider online, which the server check
        // below confirms.
        click(fragment(main, "providerOnlineStatusRequirementDialogFragment").getView().findViewById(R.id.closeButton)); // Cancel: still online
        ticking("the dialog closed", () -> fragment(main, "providerOnlineStatusRequirementDialogFragment") == null);
        assertEquals(1, account().getInt("ProviderOnlineStatusCodeId"));

        click(main.findViewById(R.id.btn_onoff));
        ticking("the reason dialog", () -> resumed(main, "providerOnlineStatusRequirementDialogFragment"));
        View dialog = fragment(main, "providerOnlineStatusRequirementDialogFragment").getView();
        ListView reasons = (ListView) dialog.findViewById(R.id.codelist_view);
        // Row position 2 with id 2 picks the reason that asks for a detail, and the server is
        // expected to store it as code 99 (checked below), so position and code differ.
        reasons.performItemClick(row(reasons, 2), 2, 2); // "Other": a detail
        ((EditText) dialog.findViewById(R.id.memo_edittext)).setText("Lunch");
        click(dialog.findViewById(R.id.save_button));
        ticking("off-line with the reason", () -> status.getText().toString().endsWith("Off-line"));
        assertTrue(((TextView) main.findViewById(R.id.main_offreason_title)).getText().toString().endsWith("Other"));
        assertTrue(((TextView) main.findViewById(R.id.main_offreasondetail_title)).getText().toString().endsWith("Lunch"));
        assertEquals(99, onlineStatus("OffLineReasonCodeId"));

        click(main.findViewById(R.id.btn_onoff));
        ticking("back online", () -> status.getText().toString().endsWith("Online"));
        assertEquals(1, account().getInt("ProviderOnlineStatusCodeId"));

        click(main.findViewById(R.id.btn_previewself));
        ticking("the preview", () -> resumed(main, "m_providerPreviewFragment"));
        View preview = fragment(main, "m_providerPreviewFragment").getView();
        reach(preview.findViewById(R.id.m_local_video_frame));
        click(preview.findViewById(R.id.closeButton));
        ticking("the preview closed", () -> fragment(main, "m_providerPreviewFragment") == null);

        // The page made again (a rotation) brings the reason dialog back without its question: Save closes it.
        click(main.findViewById(R.id.btn_onoff));
        ticking("the reason dialog", () -> resumed(main, "providerOnlineStatusRequirementDialogFragment"));
        // recreate returns a new activity, and the main field still holds the old one, so the
        // remaining steps use again.
        MainPageActivityLite again = mainPage.recreate().get();
        ticking("the dialog restored", () -> resumed(again, "providerOnlineStatusRequirementDialogFragment"));
        click(fragment(again, "providerOnlineStatusRequirementDialogFragment").getView().findViewById(R.id.save_button));
        ticking("the dialog closed", () -> fragment(again, "providerOnlineStatusRequirementDialogFragment") == null);
        // Saving the restored dialog with no reason chosen leaves the account online.
        assertEquals(1, account().getInt("ProviderOnlineStatusCodeId"));
    }

    @Test
    public void acceptARequestThenTheCustomerCancelsAndTheServerEndsTheNext() throws Exception
    {
        goOnline();
        // The returned RequestId is used below to read the request back and to cancel it.
        int id = request("Carla");
        accept("Carla");
        View waiting = fragment(main, "waitingfragment").getView();
        assertEquals("Carla", ((TextView) reach(waiting.findViewById(R.id.nameLabel2))).getText().toString());
        assertEquals("Clinic visit", ((TextView) reach(waiting.findViewById(R.id.situationLabel2))).getText().toString());
        JSONObject item = call("GET", "/Control/Request/" + id, null, null);
        // The service label is expected to be the request's two language names joined by "---",
        // read from the server's own copy of the request.
        assertEquals(item.getString("FromLanguage") + "---" + item.getString("ToLanguage"),
                ((TextView) reach(waiting.findViewById(R.id.serviceLabel2))).getText().toString());
        assertFalse("no warning while online", waiting.findViewById(R.id.InternetIssueButton).isShown()
                || waiting.findViewById(R.id.providerStatusButton_1).isShown());
        reach(waiting.findViewById(R.id.menuButton));

        // The cancel is posted as the customer, with no token.
        call("POST", "/Control/Request/" + id + "/Cancel", null, new JSONObject());
        closeEndedDialog(R.string.cancelled);

        int next = request("Dora");
        accept("Dora");
        // After the server kills the second request, the connection must also be back to
        // NotStarted.
        call("POST", "/Control/Request/" + next + "/Kill", null, new JSONObject());
        closeEndedDialog(R.string.request_denied);
        assertEquals(WeyiConnection.ConnectionStatus.NotStarted, connection.m_status);
    }

    @Test
    public void takeTheCallMuteSpeakerDigitScriptAndEnd() throws Exception
    {
        MainPageActivityLite page = takeCall();
        View call = fragment(page, "Connected Dialog").getView();
        // The status text is compared with label(), the text the app actually shows for that
        // resource key.
        ticking("in the call", () -> ((TextView) call.findViewById(R.id.call_status_label)).getText().toString().equals(label(R.string.in_call)));
        click(call.findViewById(R.id.script_button_layout)); // the script page again, over the call
        closeScript(page);

        click(call.findViewById(R.id.mute_button));
        assertTrue(connection.m_conference_call.isMuted());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn()); // on by itself without a headset
        click(call.findViewById(R.id.speaker_button));
        assertFalse(audio.isSpeakerphoneOn());
        click(call.findViewById(R.id.dialpad_button));
        click(call.findViewById(R.id.imageButton5));
        click(call.findViewById(R.id.imageButton12));
        // Each keypad button sends one digit in click order, so imageButton5 then imageButton12
        // are expected to give "5#".
        assertEquals("5#", connection.m_conference_call.getSentDigits());
        click(call.findViewById(R.id.hide_button)); // the keypad covers the controls until it is put away
        assertFalse(call.findViewById(R.id.keypad_view).isShown());

        // The connection's m_user_id is used as the request id in the /Control/Request path.
        int id = connection.m_service.m_user_id;
        click(call.findViewById(R.id.call_button));
        ticking("the end told by the server", () -> connection.m_status == WeyiConnection.ConnectionStatus.NotStarted);
        // Ending the call is expected to leave the request in Status 4, and the rating screen must
        // then be started.
        assertEquals(4, call("GET", "/Control/Request/" + id, null, null).getInt("Status"));
        started(RatingActivity.class);
    }

    @Test
    public void conferenceRefusesAnEmptyNumberAddsMergesListsAndKicksAPhone() throws Exception
    {
        MainPageActivityLite page = takeCall();
        int id = connection.m_service.m_user_id;
        View call = fragment(page, "Connected Dialog").getView();
        // The invite button may be disabled at first, so the test waits for it before clicking.
        ticking("the invite button", () -> call.findViewById(R.id.merge_button).isEnabled());
        click(call.findViewById(R.id.merge_button));
        ticking("the invite screen", () -> resumed(page, "invitePSTNFragment"));
        click(fragment(page, "invitePSTNFragment").getView().findViewById(R.id.closeButton)); // closed, then opened again
        ticking("the invite screen closed", () -> fragment(page, "invitePSTNFragment") == null);
        click(call.findViewById(R.id.merge_button));
        ticking("the invite screen with the region list", () -> resumed(page, "invitePSTNFragment")
                && ((ImageButton) fragment(page, "invitePSTNFragment").getView().findViewById(R.id.flag_imageButton)).getDrawable() != null);
        View invite = fragment(page, "invitePSTNFragment").getView();
        reach(invite.findViewById(R.id.flag_imageButton));
        assertFalse(((TextView) reach(invite.findViewById(R.id.phone_prefix_tv))).getText().toString().isEmpty());

        click(invite.findViewById(R.id.nextBtn)); // no number
        // Idling the main looper first lets the tasks posted by the click run before the timed
        // wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The progress circle ends with the answer, unless the answer came before it was on screen.
        long until = System.currentTimeMillis() + 3000;
        ticking("the refusal", () -> fragment(page, "AlertFinish") == null || System.currentTimeMillis() > until);
        assertTrue(resumed(page, "invitePSTNFragment"));
        // A refused empty number adds nobody: the conference still holds its 2 participants.
        assertEquals(2, conference(id).length());

        ((EditText) reach(invite.findViewById(R.id.phoneTextField))).setText("5550100");
        click(invite.findViewById(R.id.nextBtn));
        // The dialled phone joins as the third participant, at index 2.
        ticking("the number dialled", () -> fragment(page, "invitePSTNFragment") == null && conference(id).length() == 3);
        JSONObject phone = conference(id).getJSONObject(2);
        assertEquals("5550100", phone.getString("phoneNumber"));
        // The answer is posted for the phone by its participantId, as the far end would.
        call("POST", "/Control/Request/" + id + "/Answer", null, new JSONObject().put("participantId", phone.getInt("participantId")));
        // Once the phone has answered, the merge button's text changes to the merge_call label.
        ticking("the merge button", () -> call.findViewById(R.id.merge_button).isEnabled()
                && ((TextView) call.findViewById(R.id.merge_button_tv)).getText().toString().equals(label(R.string.merge_call)));
        click(call.findViewById(R.id.merge_button));
        // An enabled info button marks that the merge has made a conference.
        ticking("the conference", () -> call.findViewById(R.id.info_button).isEnabled());

        // A second number answers, and the first is kicked before it is merged.
        click(call.findViewById(R.id.merge_button));
        ticking("the invite screen again", () -> resumed(page, "invitePSTNFragment"));
        ((EditText) reach(fragment(page, "invitePSTNFragment").getView().findViewById(R.id.phoneTextField))).setText("5550101");
        click(fragment(page, "invitePSTNFragment").getView().findViewById(R.id.nextBtn));
        ticking("the second number dialled", () -> fragment(page, "invitePSTNFragment") == null && conference(id).length() == 4);
        // The second phone is the fourth participant, at index 3, and it answers before the kick.
        call("POST", "/Control/Request/" + id + "/Answer", null, new JSONObject().put("participantId", conference(id).getJSONObject(3).getInt("participantId")));

        click(call.findViewById(R.id.info_button));
        ticking("the participants", () -> resumed(page, "audioConferenceParticipantsFragment"));
        ListView list = (ListView) fragment(page, "audioConferenceParticipantsFragment").getView().findViewById(R.id.participant_list);
        // Only 2 rows are listed, so the answered but unmerged second phone is not among them.
        assertEquals(2, list.getAdapter().getCount()); // the customer and the phone
        click(row(list, 1).findViewById(R.id.kick_button));
        // opt methods give null or 0 instead of throwing while the wait polls a list that may not
        // yet hold index 2; 9 is the status expected after a kick.
        ticking("the phone kicked", () -> conference(id).optJSONObject(2).optInt("participantStatusCodeId") == 9);
        click(fragment(page, "audioConferenceParticipantsFragment").getView().findViewById(R.id.closeButton));
        ticking("the participants closed", () -> fragment(page, "audioConferenceParticipantsFragment") == null);
        ticking("the merge button", () -> call.findViewById(R.id.merge_button).isEnabled()
                && ((TextView) call.findViewById(R.id.merge_button_tv)).getText().toString().equals(label(R.string.merge_call)));
        click(call.findViewById(R.id.merge_button));
        // The second phone, at index 3, is expected to reach status 7 once merged.
        ticking("the second number merged", () -> conference(id).optJSONObject(3).optInt("participantStatusCodeId") == 7);
        // The call's end button must still be reachable after the kick and merge.
        reach(call.findViewById(R.id.call_button));
    }

    // ---- the customer's side and the steps the jobs share

    private MainPageActivityLite takeCall() throws Exception
    {
        // The provider must be online before the request is made.
        goOnline();
        int id = request("Carla");
        accept("Carla");
        call("GET", "/Control/Push", null, null); // the queue is the whole server's: leave earlier tests' pushes behind
        call("POST", "/Control/Request/" + id + "/Connect", null, new JSONObject());
        // With the queue drained first, the Connect must leave exactly one push.
        JSONArray pushes = call("GET", "/Control/Push", null, null).getJSONArray("List");
        assertEquals(1, pushes.length());
        Intent push = new Intent();
        JSONObject data = pushes.getJSONObject(0).getJSONObject("Data");
        // Each Data field is copied into the intent as a string extra, the form in which the
        // messaging service receives it.
        for (Iterator<String> k = data.keys(); k.hasNext(); ) { String key = k.next(); push.putExtra(key, data.getString(key)); }
        // The service is created and then given one start command, with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // The push starts the main page with the invite; a new page gets it once the connection is bound.
        Intent incoming = started(MainPageActivityLite.class);
        assertEquals(MainPageActivityLite.ACTION_INCOMING_CALL, incoming.getAction());
        // The page is built from the intent the service started, so it carries the incoming call
        // action.
        MainPageActivityLite page = Robolectric.buildActivity(MainPageActivityLite.class, incoming).setup().get();
        ticking("the call screen", () -> resumed(page, "Connected Dialog"));
        closeScript(page); // it opens over the call
        return page;
    }

    /**
     * Sets the provider online straight on the server, skipping the on/off button, with -1 in the
     * other fields.
     */
    private void goOnline() throws Exception
    {
        call("PUT", "Provider/OnlineStatus/1", token, new JSONObject().put("ProviderOnlineStatusCodeId", 1)
                .put("OffLineReasonCodeId", -1).put("OffLineReasonDetail", "").put("EstimateOffTime", -1).put("VideoOptionCodeId", -1));
    }

    /**
     * Posts a request as the customer, tagged with this test's email, and returns the new
     * RequestId. The situation "Clinic visit" is what the waiting screen later shows.
     */
    private int request(String client) throws Exception
    {
        return call("POST", "/Control/Request", null, new JSONObject().put("RequestTypeCodeId", 1).put("ServiceMethodCodeId", 3)
                .put("FromLanguageId", 1).put("ToLanguageId", 2).put("ClientName", client).put("Situation", "Clinic visit").put("Email", email)).getInt("RequestId");
    }

    /**
     * Accepts the first row on the first page. The wait needs exactly 1 row whose name ends with
     * the client's, so a leftover request from an earlier step would keep it waiting.
     */
    private void accept(String client)
    {
        ListView list = (ListView) main.findViewById(R.id.lv_main_content);
        ticking("the request in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && ((TextView) row(list, 0).findViewById(R.id.nameLabel)).getText().toString().endsWith(client));
        click(row(list, 0).findViewById(R.id.imv_accept));
        ticking("the waiting screen", () -> resumed(main, "waitingfragment"));
    }

    /** The request's end is told in its own dialog; its button closes the waiting screen and the list comes back. */
    private void closeEndedDialog(int text)
    {
        // Polled until a resumed alert with this text is found.
        ticking("the dialog", () -> dialogWith(label(text)) != null);
        click(dialogWith(label(text)).getView().findViewById(R.id.alert_first_button));
        ticking("the waiting screen closed", () -> fragment(main, "waitingfragment") == null);
    }

    private Fragment dialogWith(String text)
    {
        // Only the first page's fragment manager is searched, so dialogs on a second page are not
        // found.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment && f.isResumed() && text.equals(f.getArguments().getString("TEXT"))) return f;
        // null when no dialog matches, which keeps the callers' waits going.
        return null;
    }

    private String label(int id)
    {
        // The resource string serves as a key into WeyiUIElementHandler, whose value is the text
        // shown on screen; those labels are loaded when the splash screen runs.
        return WeyiUIElementHandler.getInstance().stringForKey(main.getResources().getString(id));
    }

    private JSONObject account() throws Exception
    {
        return call("GET", "/Control/Account?Email=" + email, null, null);
    }

    private int onlineStatus(String key)
    {
        // Checked exceptions are wrapped so this can be called inside the wait conditions'
        // lambdas.
        try { return call("GET", "Provider/OnlineStatus/1", token, null).getInt(key); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private JSONArray conference(int id)
    {
        // Reads the request's Conference.participantList array, whose order gives the
        // participants' indexes used in the tests.
        try { return call("GET", "/Control/Request/" + id, null, null).getJSONObject("Conference").getJSONArray("participantList"); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
}
