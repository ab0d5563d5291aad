/*
 * Runs a full-screen video call dialog that opens as a one-to-one view and becomes a grid of
 * remote cells plus a local cell as the session's participant list grows. onResume triggers
 * setUpCall, which hands this fragment to the connection as its call delegate. The room,
 * participant and track callbacks then fill shared fields: the room, the local and remote tracks,
 * the identity-to-participant map and the per-cell view lists.
 * VideoConferenceSessionParticipantsRetrieved compares the participant count before and after each
 * update and calls changeToConferenceUI to lay the grid out again. Grid cells line up by index
 * with remoteParticipantList, so videoViewList, videoButtonList and videoRelativeLayout are
 * rebuilt for each count that layout handles.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twilio.video.AudioTrack;
import com.twilio.video.CameraCapturer;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.VideoConferenceDelegate;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.utils.ResizeAnimation;
import com.galtevex.weyiandroid.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the delegate that receives room, participant and track events, and as the listener for
 * the per-participant detail dialog, whose close and kick actions come back into this class.
 */
public class VideoConferenceFragment extends DialogFragment implements VideoConferenceDelegate,VideoConferenceParticipantFragment.VideoConferenceParticipantFragmentListener {
    private AudioManager audioManager;
    /**
     * Holds the audio mode in effect before setAudioFocus(true) switched to communication mode,
     * and setAudioFocus(false) writes it back, so a true call has to come before the matching
     * false call.
     */
    private int previousAudioMode;

    /**
     * Posts timerRunnable, which redraws the elapsed call time and posts itself again every 500 ms
     * until onEndCallBtnClick or endCall removes it.
     */
    private android.os.Handler timerHandler;
    private Runnable timerRunnable ;

    /**
     * Toggle state for onSpeakerClick and onMuteClick. speaker being true means onSpeakerClick has
     * disabled the local video track, and mute being true means the local audio track is disabled.
     * Both go back to false when the call ends.
     */
    private boolean speaker = false, mute = false;

    private String screenType ="DialogFragment~";
    /**
     * Sent to analytics joined with screenType, so the screen view is recorded as
     * DialogFragment~CallConnected.
     */
    private String screenName = "CallConnected";
    private Tracker mTracker;
    /**
     * Set by onConnected or by the first onParticipantConnected, and nothing here clears it. The
     * flip, mute and video buttons ignore taps until it is true.
     */
    private boolean connected = false;
    /**
     * Makes setUpCall act only once, although onResume schedules a call to it on every resume.
     */
    private Boolean SetupAlready = false;
    private Boolean Animated = false;
    /**
     * changeView clears both allow flags while it moves renderers and sets them again at the end.
     * viewchanged records whether the local and remote track references are swapped, so
     * changeToConferenceUI can swap them back before it builds the grid.
     */
    private boolean allow_changeViewLocal = true,allow_changeViewRemote = true,viewchanged = false;
    private Toast mToast;
    public VideoView m_local_layout;
    public VideoView m_remote_layout;
    /**
     * onCreateView reads provider's photo and m_connection's invitation flag. When m_connection is
     * null, setUpCall, inviting and kicking do nothing.
     */
    public WeyiConnection m_connection;
    public Provider provider;
    private CameraCapturer m_cameraCapturer;
    private LocalAudioTrack m_local_audioTrack;

    private ImageButton speakerButton,muteButton,TextButton,endCallButton, endConferenceButton;
    private ImageButton conferenceFlipButton, conferenceMuteButton, conferencePauseButton, inviteButton;
    private TextView timeText,flip_tv,mute_tv,pause_tv;
    private TextView conferenceFlip_tv,conferenceMute_tv,conferencePause_tv;

    private RelativeLayout fragmentLayout;
    private RelativeLayout m_control_panel;
    private Button script_button_layout;
    /**
     * Hides the control panel 2000 ms after the last tap, and extendControlPanel replaces it on
     * every tap.
     */
    private Timer m_timer_control;
    private LinearLayout m_conference_fragment;
    /**
     * The four grid cells. Cells 1 to 3 hold remote parties in remoteParticipantList order, and
     * cell 4 holds the local camera. Each video_image layout is a no-video image shown over its
     * cell while that cell has no live video.
     */
    public RelativeLayout conference_video_layout1,conference_video_layout2,conference_video_layout3,conference_video_layout4;
    public VideoView video_frame1,video_frame2,video_frame3,video_frame4;
    public LinearLayout videoconferencecontrolrow_1,videoconferencecontrolrow_2;
    public RelativeLayout video_image1,video_image2,video_image3,video_image4;

    /**
     * Halo animations around the provider photo. They start in onCreateView and stop in
     * onLocalVideoTrackAdded.
     */
    private Animation pulse1,pulse2;
    private View profileHalo1;
    private View profileHalo2;

    public MainPageActivityLite main_activity;

    /**
     * startTime is an uptimeMillis reading taken when a party joins. conversationTime is the whole
     * seconds since then, refreshed by timerRunnable and returned or reported at hang-up.
     */
    private long startTime,conversationTime;

    /**
     * The track drawn in the small preview and the track drawn full screen. changeView swaps them,
     * so while viewchanged is true m_local_track holds the remote track and m_remote_track holds
     * the camera.
     */
    private VideoTrack m_local_track;
    private VideoTrack m_remote_track;
    private Room m_room;
    private AudioTrack m_remote_audioTrack;

    private VideoTrack tempTrack;
    private String TAG = "WEYITWilio";
    private RelativeLayout halo_fragment;
    /**
     * Room participants keyed by the identity string exactly as the room reports it. Lookups with
     * a session VideoAccountIdentity are therefore case-sensitive, while list matching elsewhere
     * in the class ignores case.
     */
    private Map<String, RemoteParticipant> participants = new HashMap<String,RemoteParticipant>();
    private int screenWidth,screenHeight;
    /**
     * Session participants from the connection, minus entries whose
     * RequestConferenceSessionVideoStatusCodeId is 6. A party's position in this list picks its
     * grid cell and its entries in the three view lists.
     */
    private ArrayList<WeyiConnection.VideoConferenceSessionParticipant> remoteParticipantList = new ArrayList<WeyiConnection.VideoConferenceSessionParticipant>();
    /**
     * Set when the count moves from 1 to 2, and nothing in this class clears it. From then on,
     * video callbacks target grid cells instead of the two full-screen views.
     */
    private boolean inConference = false;
    public InviteVideoConferenceFragment inviteVideoConferenceFragment;
    /**
     * Room participants who joined before their identity appeared in remoteParticipantList.
     * unhandledTimerTask attaches their video once a matching entry exists, and
     * onParticipantDisconnected drops them when they leave.
     */
    public ArrayList<Participant> unhandledParticipantList = new ArrayList<Participant>();
    /**
     * Time of the last ACTION_DOWN on the local preview. The ACTION_UP handler compares against it
     * to tell a tap from a drag.
     */
    private long touchtime;

    /**
     * Created in changeToConferenceUI on the switch from 1 to 2 parties, cancelled and replaced if
     * that switch happens again, and cancelled in onDetach.
     */
    public Timer unhandledTimer;
    /**
     * Runs on the UI thread every 3000 ms, starting 200 ms after its timer is set. Each run
     * attaches video for at most one queued participant. It finds that participant's entry in
     * remoteParticipantList by identity, ignoring case, and renders its first video track into the
     * grid cell at the same index. It then hides that cell's placeholder, removes the participant
     * from the queue and returns. With three participants queued, the last is attached on the
     * third run, about 6.2 s after scheduling. Queued participants with no matching entry stay in
     * the queue.
     */
    public TimerTask unhandledTimerTask = new TimerTask() {
        public void run() {
            if(unhandledParticipantList != null && unhandledParticipantList.size() != 0) {
                for(int unhandledParticipantIndex = 0; unhandledParticipantIndex < unhandledParticipantList.size(); unhandledParticipantIndex++) {
                    Participant unhandledParticipant = unhandledParticipantList.get(unhandledParticipantIndex);
                    for (int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
                        WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
                        // The same participantIndex both finds the session entry and picks the
                        // cell in videoViewList and videoButtonList, so those lists have to be
                        // built for the current count before a match is found.
                        if (participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(unhandledParticipant.getIdentity())) {
                            VideoView video = videoViewList.get(participantIndex);
                            if(unhandledParticipant != null && unhandledParticipant.getVideoTracks() != null && unhandledParticipant.getVideoTracks().size() > 0 && unhandledParticipant.getVideoTracks().get(0) != null) {
                                VideoTrack unhandledTrack = unhandledParticipant.getVideoTracks().get(0).getVideoTrack();
                                unhandledTrack.addRenderer(video);
                            }
                            videoButtonList.get(participantIndex).setVisibility(View.GONE);

                            // Returning straight after the removal keeps the loop from running on
                            // with indices that the removal has shifted.
                            unhandledParticipantList.remove(unhandledParticipantIndex);
                            return;
                        }
                    }
                }

            }
        }
    };
    /**
     * Video views for the remote cells in use, index-aligned with remoteParticipantList.
     * changeToConferenceUI rebuilds it with one, two or three views.
     */
    private ArrayList<VideoView> videoViewList = new ArrayList<VideoView>();
    private FragmentActivity m_activity;
    /**
     * Identity whose detail dialog was opened last. Track and status updates for that identity are
     * forwarded to participantFragment while it is visible.
     */
    private String openedVideoIdentity;
    private VideoConferenceParticipantFragment participantFragment;

    /**
     * No-video images and cell layouts for the same indices as videoViewList, rebuilt together
     * with it.
     */
    private ArrayList<RelativeLayout> videoButtonList = new ArrayList<RelativeLayout>();
    private ArrayList<RelativeLayout> videoRelativeLayout = new ArrayList<RelativeLayout>();
    /**
     * Participant counts around the latest session update. changeToConferenceUI runs only when
     * they differ.
     */
    private int beforeCount = 0 , afterCount = 0;
    /**
     * Set while VideoConferenceSessionParticipantsRetrieved runs, so a call arriving during that
     * time returns without doing anything.
     */
    private boolean Calculating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Captured here and used later by onParticipantConnected to read the launching intent, and
        // by the grid timer to reach the UI thread.
        m_activity = super.getActivity();

        // Obtain the shared Tracker instance.
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

        // Replaces the default uncaught-exception handler for all threads with a
        // WeyiExceptionHandler built from the tracker, the previous default and the application
        // context. Each new view creation wraps the handler installed by the one before.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(),getActivity().getApplicationContext()));

        //Set this to send a screenview
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Inflated without attaching, because DialogFragment sets the returned view as the
        // dialog's content itself.
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.activity_videoconference_connected, container, false);
        fragmentLayout = root;


        // The provider photo replaces the layout's image only when a provider and its photo are
        // both present.
        if(provider != null && provider.m_photo != null) {
            CircleImageView profileImage = (CircleImageView)root.findViewById(R.id.calling_intepretor_profile_img);
            profileImage.setImageBitmap(provider.m_photo);
        }


        profileHalo1 =(View) fragmentLayout.findViewById(R.id.calling_intepretor_profile_img_halo1);
        profileHalo2 =(View) fragmentLayout.findViewById(R.id.calling_intepretor_profile_img_halo2);

        pulse1 = AnimationUtils.loadAnimation(fragmentLayout.getContext(), R.anim.fading_halo_pulse_lite);
        pulse2 = AnimationUtils.loadAnimation(fragmentLayout.getContext(), R.anim.fading_halo_pulse_dark);

        startPulsingHalo(profileHalo1, pulse1);
        startPulsingHalo(profileHalo2, pulse2);

        // The waiting frame with the photo and halos. onLocalVideoTrackAdded hides it once the
        // camera track exists.
        halo_fragment = (RelativeLayout) fragmentLayout.findViewById(R.id.m_halo_frame);


        inviteButton = (ImageButton) fragmentLayout.findViewById(R.id.add_user_button);
        m_control_panel = (RelativeLayout) root.findViewById(R.id.m_control_panel);

        // Tapping the panel background, or either full-screen video view, shows the controls and
        // restarts the 2000 ms hide timer.
        m_control_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        extendControlPanel();
                    }
                });
            }
        });

        inviteButton = (ImageButton) fragmentLayout.findViewById(R.id.add_user_button);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addParticipantClicked(v);
            }
        });

        // With no connection, the invite button keeps the visibility it has in the layout.
        if(m_connection != null) {
            if (m_connection.videoEnvitationEnabled) {
                inviteButton.setVisibility(View.VISIBLE);
            } else {
                inviteButton.setVisibility(View.GONE);
            }
        }
        // In the grid, the flip, mute and camera buttons call the same handlers as the one-to-one
        // buttons, so both sets of buttons change the same state.
        conferenceFlipButton = (ImageButton)fragmentLayout.findViewById(R.id.videoconference_flip_button);
        conferenceMuteButton = (ImageButton) fragmentLayout.findViewById(R.id.videoconference_mute_button);
        conferencePauseButton = (ImageButton)fragmentLayout.findViewById(R.id.video_cameraopen_button);

        conferenceFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextClick(v);
            }
        });

        conferenceMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteClick(v);
            }
        });

        conferencePauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakerClick(v);
            }
        });


        // Lets the hardware volume keys adjust the voice call stream while this activity is in
        // front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        muteButton = (ImageButton) root.findViewById(R.id.video_mute_button);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteClick(v);
            }
        });

        speakerButton = (ImageButton) root.findViewById(R.id.video_speaker_button);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakerClick(v);
            }
        });

        videoconferencecontrolrow_2 = (LinearLayout)root.findViewById(R.id.videoconferencecontrolrow_2);
        videoconferencecontrolrow_1 = (LinearLayout)root.findViewById(R.id.videoconferencecontrolrow_1);

        // Screen size in pixels. It bounds the drag of the local preview, decides which side the
        // preview snaps to, and sizes control row 2 at half the width.
        DisplayMetrics display = getResources().getDisplayMetrics();
        screenWidth = display.widthPixels;
        screenHeight = display.heightPixels;

        endCallButton = (ImageButton) root.findViewById(R.id.video_call_button);
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndCallBtnClick(v);
            }
        });

        endConferenceButton = (ImageButton) root.findViewById(R.id.videoconference_call_button);
        endConferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndCallBtnClick(v);
            }
        });

        TextButton = (ImageButton) root.findViewById(R.id.video_text_button);
        TextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextClick(v);
            }
        });

        timeText = (TextView) root.findViewById(R.id.video_time_textView);
        m_local_layout = (VideoView) root.findViewById(R.id.m_local_video_frame);
        m_local_layout.setEnabled(true);
        m_local_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        extendControlPanel();
                    }
                });
            }
        });


        m_remote_layout = (VideoView) root.findViewById(R.id.m_remote_video_frame);

        m_remote_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        extendControlPanel();
                    }
                });
            }
        });

        script_button_layout = (Button)root.findViewById(R.id.script_button_layout);
        script_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main_activity.openProviderScriptDialog();
            }
        });

        script_button_layout.setEnabled(true);

        m_conference_fragment = (LinearLayout) root.findViewById(R.id.m_videoconference_page);

        conference_video_layout1 = (RelativeLayout) root.findViewById(R.id.videoconference_layout1);
        conference_video_layout2 = (RelativeLayout) root.findViewById(R.id.videoconference_layout2);
        conference_video_layout3 = (RelativeLayout) root.findViewById(R.id.videoconference_layout3);
        conference_video_layout4 = (RelativeLayout) root.findViewById(R.id.videoconference_layout4);

        video_frame1 = (VideoView) root.findViewById(R.id.video_frame_1);
        video_frame2 = (VideoView) root.findViewById(R.id.video_frame_2);
        video_frame3 = (VideoView) root.findViewById(R.id.video_frame_3);
        video_frame4 = (VideoView) root.findViewById(R.id.video_frame_4);

        video_image1 = (RelativeLayout) root.findViewById(R.id.video_image1);
        video_image2 = (RelativeLayout) root.findViewById(R.id.video_image2);
        video_image3 = (RelativeLayout) root.findViewById(R.id.video_image3);
        video_image4 = (RelativeLayout) root.findViewById(R.id.video_image4);

        // Control row 2 starts at half the screen width. Its height is 0 with weight 0.3, so the
        // height comes from the weight. On a 1080-pixel-wide screen the row is 540 pixels wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 2, 0);
        params.weight = 0.3f;
        params.gravity = Gravity.CENTER;
        videoconferencecontrolrow_2.setLayoutParams(params);

        timerHandler = new android.os.Handler();
        timerRunnable = new Runnable() {

            @Override
            public void run() {
                // Elapsed time is split into minutes and seconds. For example, millis of 125400
                // gives 125 seconds, shown as 02:05, and conversationTime becomes 125.
                long millis = SystemClock.uptimeMillis() - startTime;
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                conversationTime = millis / 1000;
                timeText.setText(String.format("%02d:%02d", minutes, seconds));

                // Posting again every 500 ms keeps the displayed clock within half a second of the
                // true elapsed time.
                timerHandler.postDelayed(this, 500);
            }
        };

        return root;
    }







    /**
     * Reuses one Toast. If mToast is null or reading its view throws, a new centred short toast is
     * made. Otherwise only the text of the existing toast changes before it is shown again.
     */
    public void MakeToast(String title){
        try {
            mToast.getView().isShown();
            mToast.setText(title);
        }catch(Exception e){
            mToast = Toast.makeText(getActivity().getApplicationContext(), title, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);

        }
        mToast.show();
    }

    /**
     * Shows the script button. It does nothing before the view exists.
     */
    public void openPromptDialog(){
        if(script_button_layout != null) {
            script_button_layout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the script button. It does nothing before the view exists.
     */
    public void closePromptDialog(){
        if(script_button_layout != null){
            script_button_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the control panel and hides it 2000 ms after the latest call. The first call creates
     * m_timer_control, and later calls cancel the pending timer and schedule a new one. With taps
     * at 0 s and 1.5 s, the panel hides at 3.5 s.
     */
    private void extendControlPanel() {
        if(m_timer_control == null) {
            if (m_control_panel.getVisibility() == View.INVISIBLE && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_control_panel.setVisibility(View.VISIBLE);
                    }
                });
            }
            m_timer_control = new Timer();
            m_timer_control.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run off the UI thread, so the view change is posted to that
                    // thread. It is skipped when the fragment no longer has an activity.
                    if(getActivity()!= null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_control_panel.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }, 2000);

        }else {
            if(m_control_panel.getVisibility() == View.INVISIBLE&& getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_control_panel.setVisibility(View.VISIBLE);
                    }
                });
            }
            m_timer_control.cancel();
            m_timer_control = new Timer();
            m_timer_control.schedule(new TimerTask() {
                @Override
                public void run() {
                    // When detached, the task cancels its own timer instead of touching the view.
                    if(getActivity() == null) {
                        m_timer_control.cancel();
                    }else{
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_control_panel.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onResume() {
        // setUpCall runs 500 ms after every resume, but SetupAlready makes it act only the first
        // time.
        super.onResume();
        Log.i("VideoCallFragment","onResume:" + String.valueOf(System.currentTimeMillis()));

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setUpCall();
            }
        }, 500);

        if(fragmentLayout != null)
        {

            // Button labels use the text WeyiUIElementHandler returns for each resource string,
            // and they are set again on every resume.
            if (isAdded()) {
                conferenceMute_tv = (TextView) fragmentLayout.findViewById(R.id.videoconference_mute_button_tv);
                conferenceFlip_tv = (TextView) fragmentLayout.findViewById(R.id.videoconference_flip_button_tv);
                conferencePause_tv = (TextView) fragmentLayout.findViewById(R.id.videoconference_opencamera_button_tv);
                flip_tv = (TextView) fragmentLayout.findViewById(R.id.video_text_button_tv);
                mute_tv = (TextView) fragmentLayout.findViewById(R.id.video_mute_button_tv);
                pause_tv = (TextView) fragmentLayout.findViewById(R.id.video_speaker_button_tv);

                conferenceFlip_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.camera_flip)));
                conferenceMute_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.mute)));
                conferencePause_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pause_video)));

                flip_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.camera_flip)));
                mute_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.mute)));
                pause_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pause_video)));

                // Stops the activity's progress indicator once the call screen has resumed.
                if (main_activity != null) {
                    main_activity.stopProgressCircle();
                    Log.i("VideoCallFragment", "stopProgressCircle:" + String.valueOf(System.currentTimeMillis()));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shrinks the local preview once. It passes ResizeAnimation the current width and height and
     * the targets width/4 and width/3, so a 1080-wide preview targets 270 and 360. Animated is set
     * only when the animation ends, so calls made while it is still running start it again.
     */
    private void startAnimation() {
        if(m_local_layout != null && !Animated) {

            Log.i("WEYIRenderer","Start Animation");
            Animation a = new ResizeAnimation(
                    m_local_layout,
                    m_local_layout.getWidth(),
                    m_local_layout.getHeight(),
                    m_local_layout.getWidth() / 4,
                    m_local_layout.getWidth() / 3
            );
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.i("WEYIRenderer","onAnimationEnd");
                    Animated = true;
                    // From here on, clicks on the preview no longer open the control panel,
                    // because the touch listener below handles every touch.
                    m_local_layout.setOnClickListener(null);
                    // Once shrunk, the local preview can be dragged and snaps to the nearest side; a short tap swaps the views.
                    m_local_layout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_DOWN:
                                    // The deltas hold the offset between the view's origin and the
                                    // finger, so the view keeps the point where it was grabbed.
                                    // The raw start point is kept for the tap test on release.
                                    touchtime = System.currentTimeMillis();
                                    _xDelta = view.getX() - event.getRawX();
                                    _yDelta = view.getY() - event.getRawY();
                                    _xpointer = event.getRawX();
                                    _ypointer = event.getRawY();
                                    Log.i("LocalTouch","Motion is " + String.valueOf(event.getAction()) + " Pointer X is" +_xpointer + " Pointer Y is"+_ypointer);
                                    break;
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    break;
                                case MotionEvent.ACTION_POINTER_UP:
                                    break;
                                case MotionEvent.ACTION_UP:


                                    // Snaps to a side by the preview's centre. A 270-wide preview
                                    // at x=500 on a 1080 screen has its centre at 635, which is
                                    // more than 540, so it moves to x=810. The vertical position
                                    // is kept.
                                    if((view.getX() + (view.getWidth()/2)) > (screenWidth/2)) {
                                        view.animate().x(screenWidth - view.getWidth()).y(view.getY()).setDuration(0).start();
                                    }else{
                                        view.animate().x(0).y(view.getY()).setDuration(0).start();
                                    }
                                    Log.i("LocalTouch","Motion is " + String.valueOf(event.getAction()) + " Pointer X is" +event.getRawX() + " Pointer Y is"+event.getRawY());

                                    // A touch counts as a tap when it lasts under 1000 ms and
                                    // moves under 10 pixels on both axes. Only a tap swaps the two
                                    // views.
                                    if(((System.currentTimeMillis() - touchtime) < 1000) && Math.abs(event.getRawX()-_xpointer) < 10 && Math.abs(event.getRawY()-_ypointer)<10) {
                                        changeView();
                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // A move is applied only while the whole preview would stay on
                                    // screen. A move that would cross an edge leaves the view
                                    // where it last was.
                                    if(event.getRawX() + _xDelta >= 0 && event.getRawX() + _xDelta <= (screenWidth - view.getWidth())&&event.getRawY() + _yDelta >= 0 && event.getRawY() + _yDelta <= (screenHeight - view.getHeight())) {
                                        view.animate().x(event.getRawX() + _xDelta).y(event.getRawY() + _yDelta).setDuration(0).start();
                                    }
                                    break;
                            }
                            // Returning true consumes every event, which is what lets this view
                            // receive the MOVE and UP events that follow a DOWN.
                            return true;
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            m_local_layout.startAnimation(a);
        }
    }



    /**
     * Posted to the UI thread so it can be called from any thread. It does nothing once the
     * fragment has no activity.
     */
    public void enableHangupButton(final boolean flag){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endCallButton.setEnabled(flag);
                }
            });
        }
    }


    private void startPulsingHalo(View haloView,Animation pulse){
        haloView.startAnimation(pulse);
    }

    /**
     * Swaps which track fills the screen and which shows in the preview. Every renderer is removed
     * from both tracks, the references swap, and each track is drawn unmirrored into its new view.
     * With only a local track, a swap leaves the preview empty and puts the camera full screen.
     */
    private void changeView(){
        // The flags stop a second swap from starting while one is in progress, because the
        // renderer lists are being changed.
        if(!allow_changeViewLocal || !allow_changeViewRemote)
        {
            return;
        }

        m_local_layout.setEnabled(false);
        allow_changeViewLocal = false;allow_changeViewRemote = false;
        // view change logic
        if(m_local_track != null){
            if((m_local_track.getRenderers() != null && m_local_track.getRenderers().size() > 0)) {
                // Iterates over a copy so that removing renderers does not change the list being
                // walked.
                for (VideoRenderer renderer : new ArrayList<VideoRenderer>(m_local_track.getRenderers())) {
                    m_local_track.removeRenderer(renderer);
                }
            }

        }


        if(m_remote_track!= null){
            if((m_remote_track.getRenderers() != null && m_remote_track.getRenderers().size() > 0)) {
                for (VideoRenderer renderer : new ArrayList<VideoRenderer>(m_remote_track.getRenderers())) {
                    m_remote_track.removeRenderer(renderer);
                }
            }
        }

        tempTrack = m_local_track;
        m_local_track = m_remote_track;
        m_remote_track = tempTrack;
        viewchanged = !viewchanged;

        if(m_local_track != null){
            m_local_layout.setMirror(false);
            m_local_track.addRenderer(m_local_layout);
        }


        if(m_remote_track != null) {
            m_remote_layout.setMirror(false);
            m_remote_track.addRenderer(m_remote_layout);
        }
        m_local_layout.setEnabled(true);
        allow_changeViewLocal = true;allow_changeViewRemote = true;
    }

    private void endPulsingHalo(View haloView){
        haloView.clearAnimation();
    }


    /**
     * Builds a titleless dialog with a black background that fills the window. DialogFragment then
     * sets the view returned by onCreateView as its content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content
        final RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back key events are consumed, so the call is left only through the end buttons
                // or a room event.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // pretend we've processed it
                } else {
                    return false; // any other keys are still processed as normal
                }
            }

        });
        return dialog;
    }


    /**
     * Disables the one-to-one hang-up button until onLocalVideoTrackAdded enables it again, so
     * that button cannot end the call before the camera track exists.
     */
    public void setUpCall() {
        if(SetupAlready){
            return;
        }

        enableHangupButton(false);

        if(m_connection != null){
            // Passes this fragment as the delegate, so the connection's room and track events
            // arrive at the callbacks below.
            m_connection.videoConference(this);
        }
        SetupAlready = true;

    }


    /**
     * Switches between the device cameras through the capturer. Both the one-to-one and grid flip
     * buttons land here, and taps before the room connects are ignored.
     */
    public void onTextClick(View view) {
        if(!connected){
            return;
        }

        if(m_cameraCapturer != null){
            m_cameraCapturer.switchCamera();
        }

    }

    /**
     * Toggles the local microphone track and the selected state of both mute buttons together, so
     * the one-to-one and grid controls stay in step.
     */
    public void onMuteClick(View view) {
        if(!connected){
            return;
        }

        if (mute == true) {
            muteButton.setSelected(false);
            conferenceMuteButton.setSelected(false);
            if(m_local_audioTrack != null)
                m_local_audioTrack.enable(true);

            WeyiLoggingHandler.getInstance().sendLogToHandler("Mute off", 'i', "Weyi-" + "CallConnectedAc", false);

            mute = false;
        } else {
            muteButton.setSelected(true);
            conferenceMuteButton.setSelected(true);
            if(m_local_audioTrack != null)
                m_local_audioTrack.enable(false);

            WeyiLoggingHandler.getInstance().sendLogToHandler("Mute on", 'i', "Weyi-" + "CallConnectedAc", false);

            mute = true;
        }
    }

    /**
     * Toggles the local video track rather than audio output. When speaker becomes true, the track
     * is disabled and the local cell shows its no-video image, and the reverse shows video again.
     * The class test is exact, so a swapped-in remote track held in m_local_track is left
     * untouched.
     */
    public void onSpeakerClick(View view) {
        if(!connected){
            return;
        }

        if (speaker == true) {
            speakerButton.setSelected(false);
            conferencePauseButton.setSelected(false);
            if(m_room != null) {
                if ((m_local_track.getClass()) == LocalVideoTrack.class) {
                    ((LocalVideoTrack) m_local_track).enable(true);
                }
            }
            if(video_frame4 != null && video_image4!= null) {
                video_image4.setVisibility(View.GONE);
            }
            WeyiLoggingHandler.getInstance().sendLogToHandler("Speaker off", 'i', "Weyi-" + "CallConnectedAc", false);

            speaker = false;
        } else {
            speakerButton.setSelected(true);
            conferencePauseButton.setSelected(true);
            if(m_room != null) {
                if ((m_local_track != null)&&(m_local_track.getClass()) == LocalVideoTrack.class) {
                    ((LocalVideoTrack) m_local_track).enable(false);
                }
            }
            if(video_frame4 != null && video_image4!= null) {
                video_image4.setVisibility(View.VISIBLE);
            }
            WeyiLoggingHandler.getInstance().sendLogToHandler("Speaker on", 'i', "Weyi-" + "CallConnectedAc", false);

            speaker = true;
        }
    }

    /**
     * Stops the clock, reports the elapsed seconds to the activity, turns the speakerphone off,
     * resets both toggles and dismisses the dialog. Dismissing while allowing state loss also
     * works after the activity has saved its state.
     */
    public void onEndCallBtnClick(View view) {
        // The callback is removed both before and after the hang-up report.
        timerHandler.removeCallbacks(timerRunnable);
        main_activity.hangupfromProvider(conversationTime);
        timerHandler.removeCallbacks(timerRunnable);
        AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(getActivity().getApplicationContext().AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        speaker = false;
        mute = false;

        dismissAllowingStateLoss();
    }

    /**
     * Does the same teardown as the end button, but without telling the activity. It returns the
     * elapsed seconds for the caller to report.
     */
    public long endCall(){
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.removeCallbacks(timerRunnable);
        AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(getActivity().getApplicationContext().AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        speaker = false;
        mute = false;
        dismissAllowingStateLoss();
        return conversationTime;
    }


    /**
     * Cancels both timers so no task reaches the views after detaching, and dismisses the invite
     * and detail dialogs opened from here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(unhandledTimer != null) {
            unhandledTimer.cancel();
        }
        if(m_timer_control != null) {
            m_timer_control.cancel();
        }


        if (inviteVideoConferenceFragment != null){
            inviteVideoConferenceFragment.dismissAllowingStateLoss();
        }

        if(participantFragment != null){
            participantFragment.dismissAllowingStateLoss();
        }


        // Sets the private mChildFragmentManager field, found two superclasses above
        // TextFragmentView, to null on this fragment. A missing field or an access failure is
        // rethrown as an unchecked exception.
        try {
            Field childFragmentManager = TextFragmentView.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * A failed invitation only stops the activity's progress indicator.
     */
    public void InviteThirdPartyFailed(WeyiConnection connection) {
        if(main_activity != null)
        {
            main_activity.stopProgressCircle();
        }
    }


    /**
     * Opening the invite choice is left to the activity. Its result comes back through
     * inviteVideoConferenceParticipant.
     */
    public void addParticipantClicked(View view) {
        if(main_activity != null)
        {
            main_activity.openInviteVideoConferenceMethodFragment();
        }

    }
    /**
     * A successful invitation closes the invite dialog if it is showing and stops the progress
     * indicator. The new party's cell appears once the session list reports a higher count.
     */
    public void InviteThirdPartySuccess(WeyiConnection connection) {
        if (inviteVideoConferenceFragment!= null && inviteVideoConferenceFragment.isVisible()){
            inviteVideoConferenceFragment.dismissAllowingStateLoss();
        }

        if(main_activity != null)
        {
            main_activity.stopProgressCircle();
        }
    }

    /**
     * Passes the arguments on in the connection's order, which differs from this method's order:
     * phone number, invite method, region id, region code.
     */
    public void inviteVideoConferenceParticipant(String phonenumber,int diallingRegionId,String diallingRegionCode,String inviteMethod){
        if(m_connection != null) {
            m_connection.inviteThirdPartyInRoom(phonenumber, inviteMethod, diallingRegionId, diallingRegionCode);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }



    /**
     * A null, empty or single-space note logs the exception message. Otherwise, user set to false
     * logs only the note, and user set to true logs the message followed by the note on a (CONT)
     * line. Every case also sends an analytics exception hit, marked fatal as requested.
     */
    private void logExceptions(Exception e, String additionalLog, boolean user, boolean fatal){
        if(additionalLog == null || additionalLog.equalsIgnoreCase("") || additionalLog.equalsIgnoreCase(" ")){
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + e.getMessage(),'e',"Weyi-" + "CallConnectedAc",true);
        }else {
            if(!user) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e)+ ": " + additionalLog,'e',"Weyi-" + "CallConnectedAc",true);
            }else{
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) +": "+ e.getMessage() + "\n" + "(CONT): "+ additionalLog,'e',"Weyi-" + "CallConnectedAc",true);
            }
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(),e))
                .setFatal(fatal)
                .build());
    }

    /**
     * Drops only the room reference. Tracks and views are released in onDestroy.
     */
    private void resetAll(){
        m_room = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases local media only when both the camera track and the audio track were received.
        // Capture stops and the preview renderer is detached before the video track is released.
        if ((m_local_track != null)  && (m_local_audioTrack != null)) {
            m_cameraCapturer.stopCapture();
            m_local_track.removeRenderer(m_local_layout);
            if ((m_local_track.getClass()) == LocalVideoTrack.class) {
                ((LocalVideoTrack) m_local_track).release();
            }
            m_local_audioTrack.release();
        }
        // Puts back the saved audio mode and gives up audio focus. It runs even when the room
        // never connected.
        setAudioFocus(false);
    }

    /**
     * Switches audio to communication mode and records every participant already in the room, so
     * parties present before this client joined are in the map before any join event arrives.
     */
    @Override
    public void onConnected(Room room) {
        m_room = room;
        connected = true;
        setAudioFocus(true);
        for (RemoteParticipant participant : room.getRemoteParticipants()) {
            if(participants == null) {
                participants = new HashMap<String, RemoteParticipant>();
            }
            participants.put(participant.getIdentity(), participant);
        }
    }

    /**
     * Shows a network error toast, drops the room and closes the dialog. It is skipped when
     * detached, because the resource lookups need an attached activity.
     */
    @Override
    public void onConnectFailure(Room room, TwilioException e) {
        if(getActivity() == null) {
            return;
        }

        MakeToast(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_error)));
        resetAll();
        dismissAllowingStateLoss();
    }

    /**
     * Shows a disconnection toast, clears the participant map, drops the room and closes the
     * dialog. It is skipped when detached.
     */
    @Override
    public void onDisconnected(Room room, TwilioException e) {
        if(getActivity() == null) {
            return;
        }

        MakeToast(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.disconnection)));
        if(participants != null) {
            participants.clear();
        }
        resetAll();
        dismissAllowingStateLoss();
    }

    /**
     * Starts the call clock, records the participant, queues it when the session list does not
     * name it yet, and shows a toast with its display name.
     */
    @Override
    public void onParticipantConnected(Room room, RemoteParticipant participant) {
        connected = true;

        final Bundle extras = m_activity.getIntent().getExtras();

        // MUTE and SPEAKER extras on the launching intent preset the toggles and the one-to-one
        // button states. The live tracks are not changed here.
        if (extras != null) {
            if(m_activity.getIntent().getBooleanExtra("MUTE",false)){
                muteButton.setSelected(true);
                mute = true;
            }

            if(m_activity.getIntent().getBooleanExtra("SPEAKER",false)){
                speakerButton.setSelected(true);
                speaker = true;
            }

            startTime = m_activity.getIntent().getLongExtra("CALL TIME", SystemClock.uptimeMillis());
        }
        else{
            startTime = SystemClock.uptimeMillis();
        }

        // The clock always counts from this moment, whatever CALL TIME held. Each join restarts it
        // and posts timerRunnable again.
        startTime = SystemClock.uptimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);

        if(getActivity() == null) {
            return;
        }

        // In the one-to-one view, the control panel is shown briefly whenever someone joins.
        if (!inConference){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    extendControlPanel();
                }
            });
        }

        if(participants == null) {
            participants = new HashMap<String, RemoteParticipant>();
        }

        participants.put(participant.getIdentity(),participant);


        // found is set only when both identities are non-empty and equal ignoring case.
        boolean found = false;

        for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
            WeyiConnection.VideoConferenceSessionParticipant remoteParticipant = remoteParticipantList.get(participantIndex);
            if(remoteParticipant.VideoAccountIdentity != null && remoteParticipant.VideoAccountIdentity.length() > 0 && participant.getIdentity() != null && participant.getIdentity().length() > 0 && participant.getIdentity().equalsIgnoreCase(remoteParticipant.VideoAccountIdentity)){
                found = true;
            }
        }

        // Participants missing from the session list wait in unhandledParticipantList until
        // unhandledTimerTask finds their entry.
        if(!found) {
            unhandledParticipantList.add(participant);
        }

        String addedName="";

        // Display name precedence is ProviderName, then PersonName, then AppClientName, because
        // each later non-empty field overwrites the earlier one. With none set, the toast text
        // starts with a space.
        for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
            WeyiConnection.VideoConferenceSessionParticipant remoteParticipant = remoteParticipantList.get(participantIndex);
            if(remoteParticipant.VideoAccountIdentity != null && remoteParticipant.VideoAccountIdentity.equalsIgnoreCase(participant.getIdentity())) {
                if (remoteParticipant.AppClientName != null && remoteParticipant.AppClientName.length() > 0) {
                    addedName = remoteParticipant.AppClientName;
                }

                if (remoteParticipant.PersonName != null && remoteParticipant.PersonName.length() > 0) {
                    addedName = remoteParticipant.PersonName;
                }

                if (remoteParticipant.ProviderName != null && remoteParticipant.ProviderName.length() > 0) {
                    addedName = remoteParticipant.ProviderName;
                }
            }
        }

        MakeToast(addedName + " " +WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.join_meeting)));

    }



    @Override
    public void onParticipantDisconnected(Room room, RemoteParticipant participant) {
        if(getActivity() == null) {
            return;
        }

        if (participants != null) {
            // Detaches the leaving party's first video track from every view before the party is
            // removed from the map.
            if(participant.getVideoTracks().size() > 0) {
                RemoteVideoTrack remote = participant.getRemoteVideoTracks().get(0).getRemoteVideoTrack();
                removeParticipantVideo(remote);
            }
            participants.remove(participant.getIdentity());
        }

        Log.i(TAG,"AudioFocusSet");
        // Restores the audio mode that was saved when the room connected. This happens once no
        // remote participant is left.
        if(participants == null || participants.isEmpty()) {
            setAudioFocus(false);
        }
        Log.i(TAG,"AudioFocusSetFinished");
        Log.i(TAG,"Disconnect Finished");

        // Removes at most one queued entry with the same identity, matched ignoring case.
        for(int unhandledParticipantIndex = 0; unhandledParticipantIndex < unhandledParticipantList.size(); unhandledParticipantIndex++) {
            Participant unhandledParticipant = unhandledParticipantList.get(unhandledParticipantIndex);
            if(participant.getIdentity().equalsIgnoreCase(unhandledParticipant.getIdentity())) {
                unhandledParticipantList.remove(unhandledParticipant);
                break;
            }
        }

        String removedName="";

        for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
            WeyiConnection.VideoConferenceSessionParticipant remoteParticipant = remoteParticipantList.get(participantIndex);
            if(remoteParticipant.VideoAccountIdentity != null && remoteParticipant.VideoAccountIdentity.equalsIgnoreCase(participant.getIdentity())) {

                if (remoteParticipant.AppClientName != null && remoteParticipant.AppClientName.length() > 0) {
                    removedName = remoteParticipant.AppClientName;
                }

                if (remoteParticipant.PersonName != null && remoteParticipant.PersonName.length() > 0) {
                    removedName = remoteParticipant.PersonName;
                }

                if (remoteParticipant.ProviderName != null && remoteParticipant.ProviderName.length() > 0) {
                    removedName = remoteParticipant.ProviderName;
                }


                // When the leaving entry's RequestConferenceSessionVideoTypeCodeId is 1 or 2, the
                // connection's room is disconnected for everyone.
                if(remoteParticipant.RequestConferenceSessionVideoTypeCodeId == 1 || remoteParticipant.RequestConferenceSessionVideoTypeCodeId == 2) {
                    m_connection.m_room.disconnect();
                }


                // In the grid, the leaving party's cell shows its no-video image again.
                if(inConference) {
                    RelativeLayout imageButton = videoButtonList.get(participantIndex);
                    imageButton.setVisibility(View.VISIBLE);
                }
            }


        }

        MakeToast(removedName + " " +WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.leave_meeting)));

        // When no room participants are left, this client leaves the room as well.
        if(this.participants.size() == 0){
            room.disconnect();
        }
    }



    /**
     * Removes every renderer from the track, walking a copy. A null track, or one with no
     * renderers, is left alone.
     */
    private void removeParticipantVideo(RemoteVideoTrack videoTrack){
        if((videoTrack != null) && (videoTrack.getRenderers() != null && videoTrack.getRenderers().size() > 0)) {
            for (VideoRenderer renderer : new ArrayList<VideoRenderer>(videoTrack.getRenderers())) {
                videoTrack.removeRenderer(renderer);
            }
        }
    }

    @Override
    public void onAudioTrackAdded(AudioTrack audioTrack, String identity) {

    }

    @Override
    public void onAudioTrackRemoved(AudioTrack audioTrack, String identity) {

    }



    /**
     * In the one-to-one view, the new track fills the screen and the preview shrinks. In the grid,
     * the track is drawn into the cell whose session entry matches the identity, that cell's
     * no-video image hides, and an open detail dialog for the same party is refreshed.
     */
    @Override
    public void onVideoTrackAdded(VideoTrack videoTrack,String identity){
        Log.i(TAG,"onVideoTrackAdded ");
        if(getActivity() == null) {
            return;
        }

        if(!inConference) {
            // Later remote tracks in the one-to-one view replace the reference, and the earlier
            // track stays attached to its view.
            this.m_remote_track = videoTrack;
            this.m_remote_track.addRenderer(this.m_remote_layout);
            startAnimation();
        }else{
            for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
                WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
                if(participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(identity)) {
                    videoTrack.addRenderer(videoViewList.get(participantIndex));
                    videoButtonList.get(participantIndex).setVisibility(View.GONE);
                    if (participant.VideoAccountIdentity.equalsIgnoreCase(openedVideoIdentity) && participantFragment!=null && participantFragment.isVisible()){
                        participantFragment.m_twilio_participant = participants.get(identity);
                        participantFragment.videoUpdate();
                    }
                }
            }
        }

    }

    /**
     * In the one-to-one view, track names tell whether the removed track is the full-screen one.
     * If it is not, it is detached from the preview, which is where it sits after changeView. In
     * the grid, the track loses all renderers and its cell shows the no-video image.
     */
    @Override
    public void onVideoTrackRemoved(VideoTrack videoTrack, String identity) {
        if(getActivity() == null) {
            return;
        }

        if(!inConference) {
            if (TextUtils.equals(this.m_remote_track.getName(), videoTrack.getName())) {
                this.m_remote_track.removeRenderer(this.m_remote_layout);
            } else {
                videoTrack.removeRenderer(this.m_local_layout);
            }
        }else{
            if(videoTrack != null && (videoTrack.getRenderers() != null && videoTrack.getRenderers().size() > 0)) {
                for (VideoRenderer renderer : new ArrayList<VideoRenderer>(videoTrack.getRenderers())) {
                    videoTrack.removeRenderer(renderer);
                }
            }

            for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
                WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
                if(participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(identity)) {
                    RelativeLayout imageButton = videoButtonList.get(participantIndex);
                    imageButton.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    /**
     * Shows a toast only when the identity has a session entry with a non-empty name. The name is
     * chosen with the same precedence as on join.
     */
    @Override
    public void onAudioTrackEnabled(AudioTrack audioTrack, String identity) {
        if(getActivity() == null) {
            return;
        }
        Log.i(TAG,"TrackEnable ");

        String removedName = "";

        for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
            WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
            if(participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(identity)) {

                if (participant.AppClientName != null && participant.AppClientName.length() > 0) {
                    removedName = participant.AppClientName;
                }

                if (participant.PersonName != null && participant.PersonName.length() > 0) {
                    removedName = participant.PersonName;
                }

                if (participant.ProviderName != null && participant.ProviderName.length() > 0) {
                    removedName = participant.ProviderName;
                }
            }
        }

        if(removedName != null && removedName.length() > 0) {
            MakeToast(removedName + " " +  WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.audio_unmute)));
        }
    }

    /**
     * Shows a toast only when the identity has a session entry with a non-empty name. The name is
     * chosen with the same precedence as on join.
     */
    @Override
    public void onAudioTrackDisabled(AudioTrack audioTrack, String identity) {
        if(getActivity() == null) {
            return;
        }
        Log.i(TAG,"TrackDisable ");

        String removedName = "";

        for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
            WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
            if(participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(identity)) {

                if (participant.AppClientName != null && participant.AppClientName.length() > 0) {
                    removedName = participant.AppClientName;
                }

                if (participant.PersonName != null && participant.PersonName.length() > 0) {
                    removedName = participant.PersonName;
                }

                if (participant.ProviderName != null && participant.ProviderName.length() > 0) {
                    removedName = participant.ProviderName;
                }


            }
        }

        if(removedName != null && removedName.length() > 0) {
            MakeToast(removedName + " " + WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.audio_mute)));
        }

    }

    /**
     * In the grid, hides the no-video image over the party's cell, and the track still attached
     * there shows again. An open detail dialog for that party is refreshed.
     */
    @Override
    public void onVideoTrackEnabled(VideoTrack videoTrack, String identity) {
        if(getActivity() == null) {
            return;
        }

        Log.i(TAG,"TrackEnable ");
        String removedName = "";

        for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
            WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
            if(participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(identity)) {

                if (participant.AppClientName != null && participant.AppClientName.length() > 0) {
                    removedName = participant.AppClientName;
                }

                if (participant.PersonName != null && participant.PersonName.length() > 0) {
                    removedName = participant.PersonName;
                }

                if (participant.ProviderName != null && participant.ProviderName.length() > 0) {
                    removedName = participant.ProviderName;
                }

                if (inConference) {
                    VideoView view = videoViewList.get(participantIndex);
                    RelativeLayout screenLayout = videoButtonList.get(participantIndex);
                    screenLayout.setVisibility(View.GONE);
                    if (participant.VideoAccountIdentity.equalsIgnoreCase(openedVideoIdentity) && participantFragment!=null && participantFragment.isVisible()){
                        participantFragment.m_twilio_participant = participants.get(identity);
                        participantFragment.videoUpdate();
                    }
                }
            }
        }

        if(removedName != null && removedName.length() > 0) {
            MakeToast(removedName + " " +WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.video_resume)));
        }
    }

    /**
     * In the grid, attaches the track to its cell again, unmirrored, and shows the no-video image
     * over it. An open detail dialog for that party is refreshed too.
     */
    @Override
    public void onVideoTrackDisabled(VideoTrack videoTrack,String identity) {
        if(getActivity() == null) {
            return;
        }

        Log.i(TAG,"TrackDisable ");
        String removedName = "";

        for(int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
            WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
            if(participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(identity)) {

                if (participant.AppClientName != null && participant.AppClientName.length() > 0) {
                    removedName = participant.AppClientName;
                }

                if (participant.PersonName != null && participant.PersonName.length() > 0) {
                    removedName = participant.PersonName;
                }

                if (participant.ProviderName != null && participant.ProviderName.length() > 0) {
                    removedName = participant.ProviderName;
                }

                if (inConference) {
                    VideoView view = videoViewList.get(participantIndex);

                    for (VideoRenderer renderer : videoTrack.getRenderers()) {
                        videoTrack.removeRenderer(renderer);
                    }
                    view.setMirror(false);
                    videoTrack.addRenderer(view);

                    RelativeLayout screenLayout = videoButtonList.get(participantIndex);
                    screenLayout.setVisibility(View.VISIBLE);
                    if (participant.VideoAccountIdentity.equalsIgnoreCase(openedVideoIdentity) && participantFragment!=null && participantFragment.isVisible()){
                        participantFragment.m_twilio_participant = participants.get(identity);
                        participantFragment.videoUpdate();
                    }

                }
            }
        }

        if(removedName != null && removedName.length() > 0) {
            MakeToast(removedName + " " + WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.video_pause)));
        }
    }

    /**
     * Stores the local audio track and capturer, stops the halos, hides the waiting frame, draws
     * the camera into the preview and enables the hang-up button again.
     */
    @Override
    public void onLocalVideoTrackAdded(LocalAudioTrack audioTrack, LocalVideoTrack videoTrack, CameraCapturer cameraCapturer) {

        if(getActivity() == null) {
            return;
        }

        this.m_local_audioTrack = audioTrack;
        this.m_cameraCapturer = cameraCapturer;

        endPulsingHalo(profileHalo1);
        endPulsingHalo(profileHalo2);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                halo_fragment.setVisibility(View.GONE);
            }
        });

        m_local_track = videoTrack;
        m_local_track.addRenderer(this.m_local_layout);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000);

        enableHangupButton(true);
    }


    /**
     * Gets the AudioManager lazily from the activity, so the first call needs the fragment to be
     * attached. true saves the current mode before switching, and false writes back whatever was
     * saved last.
     */
    private void setAudioFocus(boolean audioFlag) {
        if (audioManager == null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioFlag) {
            previousAudioMode = audioManager.getMode();
            // Request audio focus before making any device switch.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            /*
             * Use MODE_IN_COMMUNICATION as the default audio mode. It is required
             * to be in this mode when playout and/or recording starts for
             * best possible VoIP performance.
             */
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {

            // Restore the original audio mode.
            audioManager.setMode(previousAudioMode);
            // Abandon audio focus. Gives the previous focus owner, if any, focus.
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Drag state for the local preview: the offset of the finger from the view's origin, and the
     * raw point where the touch began.
     */
    private float _xDelta,_yDelta,_xpointer,_ypointer;

    /**
     * Shows all four no-video images. The layout branches then hide the ones whose cells have
     * video.
     */
    private void resetImageButtons(){
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    video_image1.setVisibility(View.VISIBLE);
                    video_image2.setVisibility(View.VISIBLE);
                    video_image3.setVisibility(View.VISIBLE);
                    video_image4.setVisibility(View.VISIBLE);

                }
            });

        }
    }
    /**
     * Chooses a layout from the counts before and after. Going from 1 to 2 enters the grid, moves
     * the camera to cell 4 and the remote track to cell 1. Going from 2 or 1 to 3 opens cell 3,
     * and going from 3 to 2, or from 2 or 3 to 1, closes cells. Any other pair, such as 0 to 1,
     * changes only the invite button and, once in the grid, the cell states.
     */
    private void changeToConferenceUI(final int beforeParticipantCount, final int afterParticipantCount) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Invitations stop at three parties, with the button disabled and dimmed
                        // to half opacity. Fewer parties turn it back on.
                        if (afterParticipantCount >= 3) {
                            inviteButton.setEnabled(false);
                            inviteButton.setAlpha(0.5f);
                        }else{
                            inviteButton.setAlpha(1f);
                            inviteButton.setEnabled(true);
                        }

                        //change the mainlayout to conference layout

                        if (beforeParticipantCount == 1 && afterParticipantCount == 2) {
                            inConference = true;

                            /* Resetting the timer */
                            if(unhandledTimer != null) {
                                unhandledTimer.cancel();
                            }
                            unhandledTimer = new Timer();
                            if(unhandledTimerTask != null) {
                                // A TimerTask is scheduled once only, so each new timer gets a
                                // task of its own, which hands the run to the UI thread.
                                unhandledTimer.schedule(new TimerTask() {
                                    public void run() {
                                        m_activity.runOnUiThread(unhandledTimerTask);
                                    }
                                }, 200, 3000);
                            }


                            if(m_local_track!= null){
                                if((m_local_track.getRenderers() != null && m_local_track.getRenderers().size() > 0)) {
                                    for (VideoRenderer renderer : new ArrayList<VideoRenderer>(m_local_track.getRenderers())) {
                                        m_local_track.removeRenderer(renderer);
                                    }
                                }

                            }


                            if(m_remote_track!= null){
                                if((m_remote_track.getRenderers() != null && m_remote_track.getRenderers().size()> 0)) {
                                    for (VideoRenderer renderer : new ArrayList<VideoRenderer>(m_remote_track.getRenderers())) {
                                        m_remote_track.removeRenderer(renderer);
                                    }
                                }
                            }

                            // Undoes a preview swap, so that m_local_track is the camera again
                            // before it goes to cell 4.
                            if(viewchanged) {
                                VideoTrack tempTrack = m_local_track;
                                m_local_track = m_remote_track;
                                m_remote_track = tempTrack;
                                viewchanged = !viewchanged;
                            }

                            m_local_layout.setVisibility(View.GONE);
                            m_remote_layout.setVisibility(View.GONE);
                            m_control_panel.setVisibility(View.GONE);


                            m_conference_fragment.setVisibility(View.VISIBLE);


                            // With two parties, cells 1, 2 and the local cell 4 show, and cell 3
                            // is hidden.
                            conference_video_layout1.setVisibility(View.VISIBLE);
                            conference_video_layout2.setVisibility(View.VISIBLE);
                            conference_video_layout3.setVisibility(View.GONE);
                            conference_video_layout4.setVisibility(View.VISIBLE);

                            resetImageButtons();

                            // The three lists are rebuilt together so that index i in each refers
                            // to the same cell and the same entry of remoteParticipantList.
                            videoViewList.clear();
                            videoViewList.add(video_frame1);
                            videoViewList.add(video_frame2);

                            videoRelativeLayout.clear();
                            videoRelativeLayout.add(conference_video_layout1);
                            videoRelativeLayout.add(conference_video_layout2);


                            videoButtonList.clear();
                            videoButtonList.add(video_image1);
                            videoButtonList.add(video_image2);


                            if(m_local_track != null){
                                video_frame4.setMirror(false);
                                m_local_track.addRenderer(video_frame4);
                                video_image4.setVisibility(View.GONE);
                            }


                            if(m_remote_track != null) {
                                video_frame1.setMirror(false);
                                m_remote_track.addRenderer(video_frame1);
                                video_image1.setVisibility(View.GONE);
                            }

                            // Row 2 is set to half the width and row 1 to the full width. On a
                            // 1080-pixel screen, row 2 is 540 pixels wide.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 2, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

                            layoutParams.weight = 0.3f;
                            layoutParams.gravity = Gravity.CENTER;

                            layoutParams2.weight = 0.3f;
                            layoutParams2.gravity = Gravity.CENTER;

                            videoconferencecontrolrow_2.setLayoutParams(layoutParams);
                            videoconferencecontrolrow_1.setLayoutParams(layoutParams2);
                            // m_remote_track may be a party that joined before the grid, not the
                            // first entry, so each party is drawn again in its own cell.
                            refreshAllParticipantVideoView();

                        } else if (beforeParticipantCount == 2 && afterParticipantCount == 3) {
                            conference_video_layout1.setVisibility(View.VISIBLE);
                            conference_video_layout2.setVisibility(View.VISIBLE);
                            conference_video_layout3.setVisibility(View.VISIBLE);
                            conference_video_layout4.setVisibility(View.VISIBLE);

                            resetImageButtons();

                            videoViewList.clear();
                            videoViewList.add(video_frame1);
                            videoViewList.add(video_frame2);
                            videoViewList.add(video_frame3);

                            videoRelativeLayout.clear();
                            videoRelativeLayout.add(conference_video_layout1);
                            videoRelativeLayout.add(conference_video_layout2);
                            videoRelativeLayout.add(conference_video_layout3);


                            videoButtonList.clear();
                            videoButtonList.add(video_image1);
                            videoButtonList.add(video_image2);
                            videoButtonList.add(video_image3);


                            video_image1.setVisibility(View.GONE);

                            // Cell 2's no-video image hides only when the map knows more than one
                            // room participant. Cell 3 starts with its image shown, so the third
                            // party's video waits for its track event or for the timer.
                            if(participants.size() > 1) {
                                video_image2.setVisibility(View.GONE);
                            }else{
                                video_image2.setVisibility(View.VISIBLE);
                            }
                            video_image3.setVisibility(View.VISIBLE);
                            video_image4.setVisibility(View.GONE);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , 0);


                            layoutParams.weight = 0.3f;
                            layoutParams.gravity = Gravity.CENTER;

                            layoutParams2.weight = 0.3f;
                            layoutParams2.gravity = Gravity.CENTER;

                            videoconferencecontrolrow_2.setLayoutParams(layoutParams);
                            videoconferencecontrolrow_1.setLayoutParams(layoutParams2);

                        } else if (beforeParticipantCount == 1 && afterParticipantCount == 3) {
                            conference_video_layout1.setVisibility(View.VISIBLE);
                            conference_video_layout2.setVisibility(View.VISIBLE);
                            conference_video_layout3.setVisibility(View.VISIBLE);
                            conference_video_layout4.setVisibility(View.VISIBLE);

                            resetImageButtons();

                            videoViewList.clear();
                            videoViewList.add(video_frame1);
                            videoViewList.add(video_frame2);
                            videoViewList.add(video_frame3);

                            videoRelativeLayout.clear();
                            videoRelativeLayout.add(conference_video_layout1);
                            videoRelativeLayout.add(conference_video_layout2);
                            videoRelativeLayout.add(conference_video_layout3);



                            videoButtonList.clear();
                            videoButtonList.add(video_image1);
                            videoButtonList.add(video_image2);
                            videoButtonList.add(video_image3);

                            video_image1.setVisibility(View.GONE);

                            if(participants.size() > 1) {
                                video_image2.setVisibility(View.GONE);
                            }else{
                                video_image2.setVisibility(View.VISIBLE);
                            }
                            video_image3.setVisibility(View.VISIBLE);
                            video_image4.setVisibility(View.GONE);


                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);


                            layoutParams.weight = 0.3f;
                            layoutParams.gravity = Gravity.CENTER;

                            layoutParams2.weight = 0.3f;
                            layoutParams2.gravity = Gravity.CENTER;

                            videoconferencecontrolrow_2.setLayoutParams(layoutParams);
                            videoconferencecontrolrow_1.setLayoutParams(layoutParams2);

                        } else if (beforeParticipantCount == 3 && afterParticipantCount == 2) {
                            conference_video_layout1.setVisibility(View.VISIBLE);
                            conference_video_layout2.setVisibility(View.VISIBLE);
                            conference_video_layout3.setVisibility(View.GONE);
                            conference_video_layout4.setVisibility(View.VISIBLE);

                            resetImageButtons();

                            videoViewList.clear();
                            videoViewList.add(video_frame1);
                            videoViewList.add(video_frame2);


                            videoRelativeLayout.clear();
                            videoRelativeLayout.add(conference_video_layout1);
                            videoRelativeLayout.add(conference_video_layout2);

                            videoButtonList.clear();
                            videoButtonList.add(video_image1);
                            videoButtonList.add(video_image2);


                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 2, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);


                            layoutParams.weight = 0.3f;
                            layoutParams.gravity = Gravity.CENTER;

                            layoutParams2.weight = 0.3f;
                            layoutParams2.gravity = Gravity.CENTER;

                            videoconferencecontrolrow_2.setLayoutParams(layoutParams);
                            videoconferencecontrolrow_1.setLayoutParams(layoutParams2);
                            refreshAllParticipantVideoView();
                        } else if (beforeParticipantCount == 2 && afterParticipantCount == 1) {
                            conference_video_layout1.setVisibility(View.VISIBLE);
                            conference_video_layout2.setVisibility(View.GONE);
                            conference_video_layout3.setVisibility(View.GONE);
                            conference_video_layout4.setVisibility(View.VISIBLE);

                            resetImageButtons();

                            videoViewList.clear();
                            videoViewList.add(video_frame1);

                            videoRelativeLayout.clear();
                            videoRelativeLayout.add(conference_video_layout1);

                            videoButtonList.clear();
                            videoButtonList.add(video_image1);


                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 2, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(screenWidth / 2, 0);


                            layoutParams.weight = 0.3f;
                            layoutParams.gravity = Gravity.CENTER;

                            layoutParams2.weight = 0.3f;
                            layoutParams2.gravity = Gravity.CENTER;

                            videoconferencecontrolrow_2.setLayoutParams(layoutParams);
                            videoconferencecontrolrow_1.setLayoutParams(layoutParams2);
                            refreshAllParticipantVideoView();

                        } else if (beforeParticipantCount == 3 && afterParticipantCount == 1) {
                            conference_video_layout1.setVisibility(View.VISIBLE);
                            conference_video_layout2.setVisibility(View.GONE);
                            conference_video_layout3.setVisibility(View.GONE);
                            conference_video_layout4.setVisibility(View.VISIBLE);

                            resetImageButtons();

                            videoViewList.clear();
                            videoViewList.add(video_frame1);

                            videoRelativeLayout.clear();
                            videoRelativeLayout.add(conference_video_layout1);

                            videoButtonList.clear();
                            videoButtonList.add(video_image1);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 2, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(screenWidth / 2, 0);


                            layoutParams.weight = 0.3f;
                            layoutParams.gravity = Gravity.CENTER;

                            layoutParams2.weight = 0.3f;
                            layoutParams2.gravity = Gravity.CENTER;

                            videoconferencecontrolrow_2.setLayoutParams(layoutParams);
                            videoconferencecontrolrow_1.setLayoutParams(layoutParams2);
                            refreshAllParticipantVideoView();
                        }
                        // hide or show the local view
                        if (inConference) {
                            if (m_local_track != null && (m_local_track.isEnabled())){
                                video_frame4.setVisibility(View.VISIBLE);
                                video_image4.setVisibility(View.GONE);
                            }else{
                                video_frame4.setVisibility(View.GONE);
                                video_image4.setVisibility(View.VISIBLE);
                            }

                            for (int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++){
                                if (videoRelativeLayout.size()>participantIndex){

                                    final RelativeLayout videoCell = videoRelativeLayout.get(participantIndex);
                                    final WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
                                    // Entries with status code 6 keep the image state set above
                                    // but still get a click handler.
                                    if (participant.RequestConferenceSessionVideoStatusCodeId != 6) {
                                        // This map lookup uses the session identity as an exact
                                        // key, so it finds the party only when the case matches.
                                        RemoteParticipant twilioParticipant = participants.get(participant.VideoAccountIdentity);

                                        // check whether the participant has video tracks.

                                        if (twilioParticipant != null && twilioParticipant.getVideoTracks() != null && twilioParticipant.getVideoTracks().size() > 0) {
                                            VideoTrack videoTrack = twilioParticipant.getVideoTracks().get(0).getVideoTrack();

                                            // if the video track is enabled, then hide the no cam logo
                                            if (videoTrack != null && videoTrack.isEnabled()) {
                                                if (videoViewList.size() > participantIndex && videoButtonList.size() > participantIndex) {
                                                    VideoView videoView = videoViewList.get(participantIndex);
                                                    videoButtonList.get(participantIndex).setVisibility(View.GONE);
                                                }
                                            } else { // if the video track is disabled, then show the no cam logo
                                                if (videoViewList.size() > participantIndex && videoButtonList.size() > participantIndex) {
                                                    VideoView videoView = videoViewList.get(participantIndex);
                                                    videoButtonList.get(participantIndex).setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    }
                                    videoCell.setEnabled(true);
                                    videoCell.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openVideoConferenceParticipantFragment(participant.VideoAccountIdentity);
                                                }
                                            });
                                }

                            }

                        }

                }
            });



        }
    }

    /**
     * Replaces any visible detail dialog with a new one for this identity, and passes it the
     * session entry, the room participant and this fragment as listener. The end control is
     * offered only when the entry's type code is neither 1 nor 2 and invitations are enabled.
     */
    private void openVideoConferenceParticipantFragment(String videoIdentity){
        openedVideoIdentity = videoIdentity;

        if(participantFragment!=null&&participantFragment.isVisible()){
            participantFragment.dismissAllowingStateLoss();
        }

        participantFragment = new VideoConferenceParticipantFragment();


        WeyiConnection.VideoConferenceSessionParticipant participant=null;
        // When no entry matches, m_pariticipant stays unset and the end control is turned off.
        for(int id =0;id<remoteParticipantList.size();id++){
            participant = remoteParticipantList.get(id);
            if(participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(videoIdentity)) {
                participantFragment.m_pariticipant = participant;
                break;
            }
        }

        if(getActivity() != null) {
            participantFragment.m_twilio_participant = this.participants.get(videoIdentity);
            participantFragment.m_listener = this;
            if(participantFragment.m_pariticipant != null && (participantFragment.m_pariticipant.RequestConferenceSessionVideoTypeCodeId != 1) && (participantFragment.m_pariticipant.RequestConferenceSessionVideoTypeCodeId != 2)) {
                participantFragment.EndEnabled = m_connection.videoEnvitationEnabled;
            }else{
                participantFragment.EndEnabled = false;
            }

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(participantFragment, "VideoConferenceParticipantFragment");
            fragmentTransaction.commitAllowingStateLoss();

        }
    }


    /**
     * Adopts the connection's list as remoteParticipantList, forwards status changes to an open
     * detail dialog, drops entries with status code 6, and lays the grid out again when the count
     * changed. For example, going from 2 to an update with 3 entries, one of them status 6, leaves
     * 2, so no layout change is made.
     */
    public void VideoConferenceSessionParticipantsRetrieved(WeyiConnection connection) {
        if(Calculating){
            return;
        }

        Calculating = true;

        if(connection.m_remote_videoparticipants != null) {
            if(remoteParticipantList == null)
            {
                remoteParticipantList = new ArrayList<>();
            }

            afterCount = connection.m_remote_videoparticipants.size();
            // This assigns a reference, not a copy, so the removals below also change
            // connection.m_remote_videoparticipants.
            remoteParticipantList = connection.m_remote_videoparticipants;
            ArrayList<WeyiConnection.VideoConferenceSessionParticipant> removeList = new ArrayList<WeyiConnection.VideoConferenceSessionParticipant>();
            for (int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++) {
                WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
                // A status 6 entry for the open identity closes its detail dialog. Any other
                // update for that identity refreshes the dialog's status.
                if (participant.VideoAccountIdentity.equalsIgnoreCase(openedVideoIdentity) && participantFragment != null && participantFragment.isVisible()) {
                    if (participant.RequestConferenceSessionVideoStatusCodeId == 6) {
                        participantFragment.onCloseButtonClicked(null);
                    } else {
                        participantFragment.m_pariticipant = participant;
                        participantFragment.statusUpdate();
                    }
                }
                if (participant.RequestConferenceSessionVideoStatusCodeId == 6) {
                    removeList.add(participant);
                }

            }
            // Entries are collected first and removed after the scan, so removals do not shift
            // indices while the list is being walked.
            for (int removeParticipantIndex = 0; removeParticipantIndex < removeList.size(); removeParticipantIndex++) {
                remoteParticipantList.remove(removeList.get(removeParticipantIndex));
            }

            afterCount = remoteParticipantList.size();

            Log.i("WEYIVideoConference","beforeCount = " + String.valueOf(beforeCount) + "afterCount = "+String.valueOf(afterCount));
            if (this.beforeCount != this.afterCount) {
                changeToConferenceUI(this.beforeCount, this.afterCount);
            }
            // beforeCount moves only after the layout change is queued, so the next update
            // compares against this count.
            beforeCount = remoteParticipantList.size();
        }

        Calculating = false;
    }

    /**
     * When the detail dialog closes, the party's first video track is taken from every view it was
     * drawing to and drawn back into its grid cell. The no-video image follows the track's enabled
     * state, or shows when the party has no video.
     */
    @Override
    public void onCloseButtonClicked(String videoIdentity) {
        for (int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++){
            WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
            if (participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(videoIdentity)){
                VideoView videoView = videoViewList.get(participantIndex);
                RemoteParticipant twilioParticipant = participants.get(videoIdentity);
                RelativeLayout imageView = videoButtonList.get(participantIndex);
                if (twilioParticipant!= null && twilioParticipant.getVideoTracks() != null && twilioParticipant.getVideoTracks().size() > 0){
                    VideoTrack videoTrack = twilioParticipant.getVideoTracks().get(0).getVideoTrack();
                    if((videoTrack.getRenderers() != null && videoTrack.getRenderers().size() > 0)) {
                        for (VideoRenderer renderer : new ArrayList<VideoRenderer>(videoTrack.getRenderers())) {
                            videoTrack.removeRenderer(renderer);
                        }
                    }


                    videoTrack.addRenderer(videoView);
                    if (videoTrack.isEnabled()){
                        imageView.setVisibility(View.GONE);
                    }else{
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * For each room participant that has a session entry, draws its first video track again, only
     * in its own grid cell, and sets the no-video image. Participants without an entry are
     * skipped, and a matched party with no video shows its image.
     */
    public void refreshAllParticipantVideoView(){
        Set<String> identityList = participants.keySet();

        for (String identity:identityList){
            for (int participantIndex = 0; participantIndex < remoteParticipantList.size(); participantIndex++){
                WeyiConnection.VideoConferenceSessionParticipant participant = remoteParticipantList.get(participantIndex);
                if (participant.VideoAccountIdentity != null && participant.VideoAccountIdentity.equalsIgnoreCase(identity)){
                    VideoView videoView = videoViewList.get(participantIndex);
                    RemoteParticipant twilioParticipant = participants.get(identity);
                    RelativeLayout imageView = videoButtonList.get(participantIndex);
                    if (twilioParticipant!= null && twilioParticipant.getVideoTracks() != null && twilioParticipant.getVideoTracks().size() > 0){
                        VideoTrack videoTrack = twilioParticipant.getVideoTracks().get(0).getVideoTrack();
                        if((videoTrack.getRenderers() != null && videoTrack.getRenderers().size() > 0)) {
                            for (VideoRenderer renderer : new ArrayList<VideoRenderer>(videoTrack.getRenderers())) {
                                videoTrack.removeRenderer(renderer);
                            }
                        }


                        videoTrack.addRenderer(videoView);
                        if (videoTrack.isEnabled()){
                            imageView.setVisibility(View.GONE);
                        }else{
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * A successful kick closes the detail dialog if it is showing. The party's departure arrives
     * separately through the room callbacks.
     */
    @Override
    public void onKickedSuccessful() {
        if(participantFragment != null && participantFragment.isVisible()){
            participantFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * A failed kick only stops the dialog's progress indicator, leaving the dialog open.
     */
    @Override
    public void onKickedFailed() {
        if(participantFragment != null && participantFragment.isVisible()){
            participantFragment.stopProgressCircle();
        }
    }

    /**
     * Forwards the kick request to the connection. The outcome comes back through
     * onKickedSuccessful or onKickedFailed.
     */
    @Override
    public void onKickButtonClicked(String videoIdentity) {

        if(m_connection != null){
            m_connection.KickVideoParticipant(videoIdentity);
        }
    }

}
