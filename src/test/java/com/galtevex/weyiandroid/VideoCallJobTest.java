package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.twilio.video.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

/** A request taken as video, the call's buttons, a third party invited and removed, the end into the rating screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobTest
{
    private String email;
    private MainPageActivityLite main;
    private WeyiConnection connection;

    @Before
    public void setUp() throws Exception
    {
        backend();
        email = newEmail();
        String token = provider(email, 999);
        call("PUT", "Provider/OnlineStatus/1", token, new JSONObject().put("ProviderOnlineStatusCodeId", 1)
                .put("OffLineReasonCodeId", -1).put("OffLineReasonDetail", "").put("EstimateOffTime", -1).put("VideoOptionCodeId", -1));
        signIn(token);
        connection = bindConnectionService();
        Robolectric.buildActivity(SplashActivity.class).setup(); // the app's start: it loads the screens' labels
        main = Robolectric.buildActivity(MainPageActivityLite.class).setup().get();
    }

    @Test
    public void videoRequestInviteRemoveAndEndIntoRating() throws Exception
    {
        // a request the customer lets be taken either way: the accept asks, and its "yes" takes it as video
        int id = acceptRequest(2);
        ticking("the voice-or-video question", () -> fragment("Alert Dialog") != null && fragment("Alert Dialog").isResumed());
        click(fragment("Alert Dialog"), R.id.alert_second_button);
        VideoConferenceFragment video = videoScreen(id);
        assertEquals(1, call("GET", "/Control/Request/" + id, null, null).getInt("AcceptedMethod"));

        // the customer joins with the room name the accept answer gave
        Room customer = join("client-" + id, connection.m_room.getName());
        ticking("the customer's video in the one-to-one view", () -> remoteVideo("client-" + id) != null
                && remoteVideo("client-" + id).getRenderers().contains(video.m_remote_layout));
        ticking("the customer in the participant list", () -> connection.m_remote_videoparticipants != null
                && connection.m_remote_videoparticipants.size() == 1);

        // the script page, closed with the call's start (videoScreen), comes back with the script button
        click(video, R.id.script_button_layout);
        closeScript(main);

        // mute and camera pause reach the customer's side; the switch turns the camera round
        RemoteParticipant provider = customer.getRemoteParticipants().get(0);
        IntConsumer onPanel = button -> panelClick(video, button);
        muteAndPause(onPanel, R.id.video_mute_button, R.id.video_speaker_button, provider, false, "the provider muted and paused");
        muteAndPause(onPanel, R.id.video_mute_button, R.id.video_speaker_button, provider, true, "the provider heard and seen again");
        panelClick(video, R.id.video_text_button);
        assertEquals(CameraCapturer.CameraSource.BACK_CAMERA, camera(video).getCameraSource());

        // invite a third party by e-mail
        InviteVideoConferenceFragment invite = inviteForm(video, R.id.emailsendButton);
        type(invite, R.id.invite_name_textfield, "Gina Guest");
        type(invite, R.id.invite_email_textfield, "gina@example.org");
        click(invite, R.id.nextBtn);
        ticking("the invitation sent", () -> !invite.isAdded());
        JSONObject guest = participant(id, "Gina Guest");
        assertEquals(3, guest.getInt("RequestConferenceSessionVideoTypeCodeId"));
        String guestId = guest.getString("VideoAccountIdentity");

        // the invitee joins at once, before the app's next participant poll lists it: the grid draws it in the second
        // cell alone, and the customer alone in the first
        call("POST", "/Control/Request/" + id + "/VideoJoin", null, new JSONObject().put("VideoAccountIdentity", guestId));
        Room guestRoom = join(guestId, connection.m_room.getName());
        ticking("the grid", () -> video.getView().findViewById(R.id.m_videoconference_page).getVisibility() == View.VISIBLE);
        ticking("the customer alone in the first cell, the invitee alone in the second", () -> video.unhandledParticipantList.isEmpty()
                && drawnIn(video.video_frame1).equals(Collections.singletonList("client-" + id))
                && drawnIn(video.video_frame2).equals(Collections.singletonList(guestId)));

        // the grid keeps the call's controls: mute, pause and the switch from there, the invite above it
        IntConsumer onGrid = button -> click(video, button);
        muteAndPause(onGrid, R.id.videoconference_mute_button, R.id.video_cameraopen_button, provider, false, "muted and paused from the grid");
        muteAndPause(onGrid, R.id.videoconference_mute_button, R.id.video_cameraopen_button, provider, true, "heard and seen again from the grid");
        click(video, R.id.videoconference_flip_button);
        assertEquals(CameraCapturer.CameraSource.FRONT_CAMERA, camera(video).getCameraSource());
        reach(video.getView().findViewById(R.id.add_user_button));

        // its cell opens it full screen, where it can be ended
        AppTestHelper.click(video.conference_video_layout2);
        ticking("the participant page", () -> fragment("VideoConferenceParticipantFragment") != null && fragment("VideoConferenceParticipantFragment").isResumed());
        Fragment page = fragment("VideoConferenceParticipantFragment");
        assertTrue(remoteVideo(guestId).getRenderers().contains(page.getView().findViewById(R.id.video_frame)));
        click(page, R.id.participant_end_btn);
        ticking("the participant page closed", () -> !page.isAdded());
        assertEquals(6, participant(id, "Gina Guest").getInt("RequestConferenceSessionVideoStatusCodeId"));
        guestRoom.disconnect(); // the removed party leaves the room
        ticking("the invitee's cell gone", () -> video.conference_video_layout2.getVisibility() == View.GONE
                && connection.m_room.getRemoteParticipants().size() == 1);
        assertTrue(remoteVideo("client-" + id).getRenderers().contains(video.video_frame1));

        // end the call: the request is completed and the rating screen follows
        click(video, R.id.videoconference_call_button);
        ticking("the rating screen", () -> startedNow(RatingActivity.class));
        assertEquals(4, call("GET", "/Control/Request/" + id, null, null).getInt("Status"));
        assertTrue("the provider left the room", customer.getRemoteParticipants().isEmpty());
        assertNull(fragment("VideoConference Dialog"));
    }

    /** Whether the app has started that activity (the ones started before it are passed over). */
    private static boolean startedNow(Class<?> cls)
    {
        for (android.content.Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        return false;
    }

    private static void click(Fragment f, int id)
    {
        AppTestHelper.click(f.getView().findViewById(id));
    }

    /**
     * A control of the one-to-one view's panel, which hides itself 2 s after the last tap on the video: when it is
     * hidden, a tap on the video brings it back first, as a user does.
     */
    private static void panelClick(VideoConferenceFragment f, int id)
    {
        if (!f.getView().findViewById(R.id.m_control_panel).isShown()) click(f, R.id.m_remote_video_frame);
        click(f, id);
    }

    /** Taps mute and camera pause, then waits until the customer's side hears and sees the provider (or not). */
    private static void muteAndPause(IntConsumer tap, int mute, int pause, RemoteParticipant provider, boolean on, String what)
    {
        tap.accept(mute);
        tap.accept(pause);
        ticking(what, () -> provider.getRemoteAudioTracks().get(0).isTrackEnabled() == on
                && provider.getRemoteVideoTracks().get(0).isTrackEnabled() == on);
    }

    private static void type(Fragment f, int id, String text)
    {
        ((android.widget.EditText) reach(f.getView().findViewById(id))).setText(text);
    }

    private static CameraCapturer camera(VideoConferenceFragment f) throws Exception
    {
        java.lang.reflect.Field field = VideoConferenceFragment.class.getDeclaredField("m_cameraCapturer");
        field.setAccessible(true);
        return (CameraCapturer) field.get(f);
    }

    /** A party of the request's video room, by name, as the server keeps it. */
    private static JSONObject participant(int id, String name) throws Exception
    {
        org.json.JSONArray all = call("GET", "/Control/Request/" + id, null, null).getJSONArray("VideoParticipants");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("PersonName").equals(name)) return all.getJSONObject(i);
        return null;
    }

    private Room join(String identity, String room)
    {
        CameraCapturer camera = new CameraCapturer(app(), CameraCapturer.CameraSource.FRONT_CAMERA);
        ConnectOptions options = new ConnectOptions.Builder(identity).roomName(room)
                .videoTracks(Collections.singletonList(LocalVideoTrack.create(app(), true, camera))).build();
        return Video.connect(app(), options, new Room.Listener()
        {
            public void onConnected(Room r) {}
            public void onConnectFailure(Room r, TwilioException e) {}
            public void onDisconnected(Room r, TwilioException e) {}
            public void onParticipantConnected(Room r, RemoteParticipant p) {}
            public void onParticipantDisconnected(Room r, RemoteParticipant p) {}
        });
    }

    /** The parties of the room whose video is drawn in that cell. */
    private List<String> drawnIn(VideoView cell)
    {
        List<String> drawn = new ArrayList<>();
        for (RemoteParticipant p : connection.m_room.getRemoteParticipants())
        {
            RemoteVideoTrack track = remoteVideo(p.getIdentity());
            if (track != null && track.getRenderers().contains(cell)) drawn.add(p.getIdentity());
        }
        return drawn;
    }

    /** The video track of a member of the provider's room, as the provider's side sees it. */
    private RemoteVideoTrack remoteVideo(String identity)
    {
        for (RemoteParticipant p : connection.m_room.getRemoteParticipants())
            if (p.getIdentity().equals(identity) && !p.getRemoteVideoTracks().isEmpty()) return p.getRemoteVideoTracks().get(0).getRemoteVideoTrack();
        return null;
    }

    @Test
    public void invitationNeedsANameAndAnAddress() throws Exception
    {
        int id = acceptRequest(1);
        VideoConferenceFragment video = videoScreen(id);

        // by phone: the number's region comes from the flag's region list
        InviteVideoConferenceFragment invite = inviteForm(video, R.id.textsendButton);
        type(invite, R.id.invite_name_textfield, "Pat Phone");
        assertFalse("no number, no invitation", invite.getView().findViewById(R.id.nextBtn).isEnabled());
        View flag = invite.getView().findViewById(R.id.flag_imageButton);
        reach(flag);
        flag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        flag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent pick = started(SelectRegionActivity.class);
        SelectRegionActivity regions = Robolectric.buildActivity(SelectRegionActivity.class, pick).setup().get();
        ListView list = (ListView) regions.findViewById(R.id.select_region_listview);
        waitUntil("the regions", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        clickRow(list, 2); // Mexico, +52
        shadowOf(main).receiveResult(pick, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        assertEquals("+52", ((TextView) invite.getView().findViewById(R.id.phone_prefix_tv)).getText().toString());
        type(invite, R.id.phoneTextField, "5512345678");
        click(invite, R.id.nextBtn);
        ticking("the invitation sent", () -> !invite.isAdded());
        assertNotNull(participant(id, "Pat Phone"));

        // by e-mail: no address, no invitation
        InviteVideoConferenceFragment byEmail = inviteForm(video, R.id.emailsendButton);
        type(byEmail, R.id.invite_name_textfield, "Eve Empty");
        assertFalse("no e-mail, no invitation", byEmail.getView().findViewById(R.id.nextBtn).isEnabled());
        type(byEmail, R.id.invite_email_textfield, "eve@example.org");
        assertTrue(byEmail.getView().findViewById(R.id.nextBtn).isEnabled());
        click(byEmail, R.id.closeButton); // not sent after all
        ticking("the form closed", () -> !byEmail.isAdded());
        assertNull(participant(id, "Eve Empty"));
    }

    /** The customer's request for this provider, accepted from the list. */
    private int acceptRequest(int method) throws Exception
    {
        int id = call("POST", "/Control/Request", null, new JSONObject().put("RequestTypeCodeId", 1).put("ServiceMethodCodeId", method)
                .put("FromLanguageId", 1).put("ToLanguageId", 2).put("ClientName", "Carla").put("Email", email)).getInt("RequestId");
        ListView list = (ListView) main.findViewById(R.id.lv_main_content);
        ticking("the request in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        AppTestHelper.click(row(list, 0).findViewById(R.id.imv_accept));
        return id;
    }

    /** The customer connects: the video screen opens, the provider joins the request's room and closes the script page. */
    private VideoConferenceFragment videoScreen(int id) throws Exception
    {
        ticking("the waiting screen", () -> fragment("waitingfragment") != null);
        call("POST", "/Control/Request/" + id + "/Connect", null, new JSONObject());
        ticking("the video screen", () -> fragment("VideoConference Dialog") != null && fragment("VideoConference Dialog").isResumed());
        ticking("the provider in the room", () -> connection.m_room != null && connection.m_room.getState() == Room.State.CONNECTED);
        closeScript(main); // it opens with the call, over the grid
        return (VideoConferenceFragment) fragment("VideoConference Dialog");
    }

    /** The invite button, then the way (e-mail or phone button) in the method dialog. */
    private InviteVideoConferenceFragment inviteForm(VideoConferenceFragment video, int way)
    {
        click(video, R.id.add_user_button);
        ticking("the invitation method dialog", () -> fragment("inviteVideoConferenceFragment") instanceof InvitationMethodDialogFragment
                && fragment("inviteVideoConferenceFragment").isResumed());
        click(fragment("inviteVideoConferenceFragment"), way);
        ticking("the invitation form", () -> main.inviteVideoConferenceFragment != null && main.inviteVideoConferenceFragment.isResumed());
        return main.inviteVideoConferenceFragment;
    }

    private Fragment fragment(String tag)
    {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
