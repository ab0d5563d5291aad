/*
 * Runs the in-call screen of an audio conference as a full-screen dialog fragment, and routes the
 * user's actions to the audio conference manager held by m_connection. onCreateView wires the call
 * controls, and onResume wires the keypad and labels. ParticipantsListUpdate reads the manager's
 * conference status and participant list, then sets the labels, the add/merge button and the
 * shared flags inConference and addButtonFunction. Those flags decide what the end-call and
 * add-call buttons do. Requests such as invite, merge, kick and end-individual-call start a
 * progress circle on main_activity, and the matching callback methods stop it. The caller must set
 * m_connection and main_activity before the buttons are used, and must call setUpCall for keypad
 * tones to reach the call.
 */
package com.galtevex.weyiandroid;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twilio.voice.Call;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.AudioConferenceManager;
import com.galtevex.weyiandroid.libs.Service;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Its public fields are written from outside and read here, so their values must be in place
 * before the views that use them are tapped.
 */
public class ConferenceCallConnectedFragment extends DialogFragment {
    private RelativeLayout fragmentLayout;
    private ImageButton muteButton, speakerButton, endCallButton, contactsButton, TextButton;
    private RelativeLayout dialPanel;
    private Animation pulse1;
    private Animation pulse2;
    /**
     * Set only by setUpCall; while it is null, keypad presses are logged but no tones are sent.
     */
    private Call m_twilio_call;
    /**
     * Uptime in milliseconds at the moment setUpCall was called.
     */
    private long startTime;
    /**
     * Local toggle states, flipped by onSpeakerClick and onMuteClick and reset to false by both
     * end-call paths.
     */
    private boolean speaker = false;
    private boolean mute = false;
    private Handler h;
    /**
     * Both are only ever cleared here: end-call and onDetach remove the runnable's callbacks when
     * a handler exists.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;
    private FragmentActivity m_activity;
    public Button script_button_layout;
    private TextView text_tv,mute_tv,speaker_tv,addCall_tv,dialpad_tv,contacts_tv,callstatusLabel;
    public Service service;
    public MainPageActivityLite main_activity;
    public WeyiConnection m_connection;
    private long conversationTime;

    // Analytics
    private Tracker mTracker;
    /**
     * Combined into the screen name "DialogFragment~CallConnected" sent to the tracker in
     * onCreateView.
     */
    private String screenType = "DialogFragment~";
    private String screenName = "CallConnected";

    /**
     * Registered in onResume and unregistered in onPause, so headset events are handled only while
     * the fragment is resumed.
     */
    private MusicIntentReceiver m_receiver = new MusicIntentReceiver();

    private ImageButton AddCallButton;
    private ImageButton DialPadButton;
    private ImageButton info_button;
    private TextView individualCallLabel;
    private TextView conferenceStatusLabel;
    private AudioConferenceParticipantsFragment audioConferenceParticipantsFragment;
    private InvitePSTNFragment invitePSTNFragment;

    /**
     * True makes the end-call button tear down the whole screen; false makes it end only the
     * individual call through the manager. invitePSTNNumber also does nothing while it is false.
     * ParticipantsListUpdate sets it from the conference status.
     */
    public boolean inConference = false;
    /**
     * True makes the add-call button open the invite dialog; false makes it request a merge.
     */
    private boolean addButtonFunction = true;

    /**
     * Refilled in place by ParticipantsListUpdate; onInfoButtonClick hands this same list instance
     * to the participants dialog.
     */
    public ArrayList<AudioConferenceManager.ConferenceParticipant> participants;
    /**
     * Stored by invitePSTNNumber and shown in individualCallLabel for statuses 3, 4 and 5.
     */
    public String lastDialNum = "";

    /**
     * When true, onResume schedules a ParticipantsListUpdate once the layout is attached.
     */
    public boolean immediateSetup = false;

    public ConferenceCallConnectedFragment()
    {

    }

    /**
     * Closes the invite and participants child dialogs if they are showing; state loss is allowed
     * so this also works after the activity has saved its state.
     */
    public void dismissAll()
    {
        if(invitePSTNFragment != null && invitePSTNFragment.isVisible())
            this.invitePSTNFragment.dismissAllowingStateLoss();
        if(this.audioConferenceParticipantsFragment != null && audioConferenceParticipantsFragment.isVisible())
            this.audioConferenceParticipantsFragment.dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached activity reference; the methods below call getActivity() directly instead.
        m_activity = super.getActivity();

        // The activity's Application must be an AnalyticsApplication, or this cast throws.
        mTracker = ((AnalyticsApplication) this.getActivity().getApplication()).getDefaultTracker();
        // The new handler wraps whatever default handler is current. Each view creation therefore
        // adds one more wrapper around the previous one.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Inflated without attaching to a parent; DialogFragment puts the returned view into the
        // dialog from onCreateDialog. It is kept in fragmentLayout for the lookups in onResume.
        RelativeLayout call_connected_layout = (RelativeLayout)inflater.inflate(R.layout.conference_call_connected, container, false);
        fragmentLayout = call_connected_layout;

        muteButton = (ImageButton)call_connected_layout.findViewById(R.id.mute_button);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteClick(v);
            }
        });
        speakerButton = (ImageButton)call_connected_layout.findViewById(R.id.speaker_button);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakerClick(v);
            }
        });
        endCallButton = (ImageButton)call_connected_layout.findViewById(R.id.call_button);
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    onEndCallBtnClick(v);
            }
        });
        TextButton = (ImageButton)call_connected_layout.findViewById(R.id.text_button);
        TextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextClick(v);
            }
        });
        AddCallButton = (ImageButton)call_connected_layout.findViewById(R.id.merge_button);
        AddCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddCallButtonClick(v);
            }
        });

        // Alpha only signals whether add-call is offered; the button starts disabled in both
        // branches. ParticipantsListUpdate enables it later, and only for statuses 2, 4 and 6 when
        // audioAddCallEnabled is true.
        if(this.m_connection != null && this.m_connection.audioAddCallEnabled)
        {
            AddCallButton.setAlpha(1.0f);
            AddCallButton.setEnabled(false);
        }
        else
        {
            AddCallButton.setAlpha(0.5f);
            AddCallButton.setEnabled(false);
        }

        contactsButton = (ImageButton)call_connected_layout.findViewById(R.id.contact_button);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContactsButtonClick(v);
            }
        });
        DialPadButton = (ImageButton)call_connected_layout.findViewById(R.id.dialpad_button);
        DialPadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialPadButtonClick(v);
            }
        });

        info_button = (ImageButton)call_connected_layout.findViewById(R.id.info_button);
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoButtonClick(v);
            }
        });

        conferenceStatusLabel = (TextView)call_connected_layout.findViewById(R.id.conferenceStatusLabel);
        individualCallLabel = (TextView)call_connected_layout.findViewById(R.id.individualCallStatusLabel);

        // Tapping it calls main_activity directly, so main_activity must be set before the first
        // tap.
        script_button_layout = (Button) call_connected_layout.findViewById(R.id.script_button_layout);
        script_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main_activity.openProviderScriptDialog();
            }
        });

        script_button_layout.setEnabled(true);

        // speaker starts false, so this call turns the speakerphone on by default unless a wired
        // headset is connected.
        if (this.getActivity() != null && !((AudioManager)this.getActivity().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn())
            onSpeakerClick(speakerButton);

        return call_connected_layout;
    }

    /**
     * The null checks let the host call these before onCreateView has created the button.
     */
    public void openPromptDialog(){
        if (script_button_layout != null)
            script_button_layout.setVisibility(View.VISIBLE);
    }

    public void closePromptDialog(){
        if (script_button_layout != null)
            script_button_layout.setVisibility(View.GONE);
    }

    /**
     * Pairs with the registration in onResume; without this the receiver would stay registered
     * after the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(this.getActivity() != null) {
            this.getActivity().unregisterReceiver(m_receiver);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if(this.getActivity() != null) {
            this.getActivity().registerReceiver(m_receiver, filter);
        }

        Button hidebutton;
        LinearLayout num0, num1,num2,num3,num4,num5,num6,num7,num8,num9,numStar,numPound;
        ImageButton hangupbutton;

        // fragmentLayout is null until onCreateView has run. The isAdded check stops the
        // getResources() calls below from running on a detached fragment.
        if(fragmentLayout != null) {
            if(!isAdded())
                return;
            // These labels and dialPanel are first assigned here, so ParticipantsListUpdate and
            // the keypad methods need onResume to have run at least once.
            text_tv = (TextView)fragmentLayout.findViewById(R.id.text_button_tv);
            mute_tv = (TextView)fragmentLayout.findViewById(R.id.mute_button_tv);
            speaker_tv = (TextView)fragmentLayout.findViewById(R.id.speaker_button_tv);
            dialPanel=(RelativeLayout)fragmentLayout.findViewById(R.id.keypad_view);
            addCall_tv = (TextView)fragmentLayout.findViewById(R.id.merge_button_tv);
            dialpad_tv = (TextView)fragmentLayout.findViewById(R.id.dialpad_button_tv);
            contacts_tv = (TextView)fragmentLayout.findViewById(R.id.contact_button_tv);
            callstatusLabel = (TextView)fragmentLayout.findViewById(R.id.call_status_label);

            // Layout ids map to keys by position: imageButton1 to 9 are digits 1 to 9,
            // imageButton10 is '*', imageButton11 is '0' and imageButton12 is '#'.
            // buttonClickListener relies on the same mapping.
            num1 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton1);
            num2 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton2);
            num3 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton3);
            num4 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton4);
            num5 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton5);
            num6 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton6);
            num7 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton7);
            num8 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton8);
            num9 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton9);
            numStar = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton10);
            num0 = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton11);
            numPound = (LinearLayout)fragmentLayout.findViewById(R.id.imageButton12);
            hidebutton = (Button)fragmentLayout.findViewById(R.id.hide_button);

            // Every keypad listener passes its own view to buttonClickListener, which picks the
            // action from the view id.
            hidebutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(hidebutton);
                }
            });
            num1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num1);
                }
            });
            num2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num2);
                }
            });
            num3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num3);
                }
            });
            num4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num4);
                }
            });
            num5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num5);
                }
            });
            num6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num6);
                }
            });
            num7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num7);
                }
            });

            num8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num8);
                }
            });
            num9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num9);
                }
            });
            numStar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(numStar);
                }
            });
            num0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(num0);
                }
            });
            numPound.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(numPound);
                }
            });

            // The keypad's own hang-up button; buttonClickListener hides the keypad and then runs
            // the normal end-call logic.
            hangupbutton = (ImageButton)fragmentLayout.findViewById(R.id.button2);

            hangupbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClickListener(hangupbutton);
                }
            });

            // Each label text is a string resource used as a key into WeyiUIElementHandler, and
            // what it returns is what the user sees.
            dialpad_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.dialpad_text_view)));
            text_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.text_label)));
            mute_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.mute)));
            speaker_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.speaker)));
            addCall_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.invite)));
            contacts_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.contact)));

            // A conference status reported before this screen was on the window (MainPage passes
            // updates only while it is visible) reached no one: show it once the view is attached.
            if(immediateSetup)
                fragmentLayout.post(new Runnable() {
                    public void run() {
                        ParticipantsListUpdate();
                    }
                });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Builds a black, untitled dialog that fills the window. The empty RelativeLayout is only
        // a placeholder, because DialogFragment replaces the content with the view from
        // onCreateView.
        RelativeLayout fullLayout = new RelativeLayout(getActivity());
        fullLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog fullDialog = new Dialog(getActivity());
        fullDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullDialog.setContentView(fullLayout);

        fullDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        fullDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        fullDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // swallow the back key so the call screen cannot be dismissed
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        return fullDialog;
    }

    /**
     * Stores the Twilio call that keypad digits are sent to, and records the start time.
     */
    public void setUpCall(Call call) {
        m_twilio_call = call;
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Runs only when inConference is true and the manager exists; otherwise the request is dropped
     * with no feedback. The number is stored before the request so that statuses 3 to 5 can
     * display it. The outcome arrives through inviteSuccess or inviteFail.
     */
    public void invitePSTNNumber(int personId, String number)
    {
        if(this.inConference && this.m_connection != null && m_connection.m_audioConferenceManager != null)
        {
            if(main_activity != null)
            {
                main_activity.startProgressCircle();
            }
            if(this.invitePSTNFragment != null)
            {
                if(this.invitePSTNFragment.isVisible())
                    this.invitePSTNFragment.startProgressCircle();
            }
            this.lastDialNum = number;
            this.m_connection.m_audioConferenceManager.InvitePSTNNumber(personId, number);
        }
    }

    /**
     * Stops the progress circle and closes the invite dialog if it is still visible.
     */
    public void inviteSuccess()
    {
        if(this.main_activity != null)
            this.main_activity.stopProgressCircle();
        if(this.invitePSTNFragment != null)
            if(this.invitePSTNFragment.isVisible())
                this.invitePSTNFragment.dismissAllowingStateLoss();
    }

    /**
     * Stops the progress circle only; the invite dialog stays open.
     */
    public void inviteFail()
    {
        if(this.main_activity != null)
            this.main_activity.stopProgressCircle();
        if(this.invitePSTNFragment != null)
            if(this.invitePSTNFragment.isVisible())
            {
            }
    }

    /**
     * Each of these four result callbacks only stops the progress circle started by the matching
     * merge or end-individual-call request.
     */
    public void mergeSuccess()
    {
        if(this.main_activity != null)
        {
            this.main_activity.stopProgressCircle();
        }
    }

    public void mergeFail()
    {
        if(this.main_activity != null)
        {
            this.main_activity.stopProgressCircle();
        }
    }

    public void IndividualCallEnded()
    {
        if(this.main_activity != null)
        {
            this.main_activity.stopProgressCircle();
        }
    }

    public void IndividualCallEndFailed( )
    {
        if(this.main_activity != null)
        {
            this.main_activity.stopProgressCircle();
        }
    }



    /**
     * Does nothing unless the connection, manager, conference and participant list all exist.
     * callstatusLabel is assigned in onResume, so this must run after onResume. For example,
     * entries with (type 1, status 7), (type 2, status 7) and (type 1, status 3) leave only the
     * first in participants.
     */
    public void ParticipantsListUpdate()
    {
        if(this.m_connection != null && this.m_connection.m_audioConferenceManager != null && m_connection.m_audioConferenceManager.m_conference != null
                && this.m_connection.m_audioConferenceManager.m_conference.participantList != null)
        {
            if(participants == null)
                participants = new ArrayList<>();
            participants.clear();
            for (int i = 0; i < this.m_connection.m_audioConferenceManager.m_conference.participantList.size(); i++) {
                AudioConferenceManager.ConferenceParticipant temp_participant = m_connection.m_audioConferenceManager.m_conference.participantList.get(i);
                // Keeps entries whose type code is not 2 and whose status code is exactly 7.
                if(temp_participant.participantTypeCodeId != 2 && temp_participant.participantStatusCodeId == 7)
                    participants.add(temp_participant);
            }
            // Pushes the refreshed list only while the participants dialog is visible; otherwise
            // that dialog gets the list when it is next opened.
            if(audioConferenceParticipantsFragment != null && audioConferenceParticipantsFragment.isVisible())
            {
                //update participant list
                this.audioConferenceParticipantsFragment.updateParticipantList(participants);
            }

            // The status code decides the labels, the add button's icon and enablement,
            // addButtonFunction and inConference. Codes outside 1 to 7 change none of them.
            switch(this.m_connection.m_audioConferenceManager.conferenceStatusCodeId)
            {
                case 1:
                    //individual call in process
                    individualCallLabel.setVisibility(View.VISIBLE);
                    // The single-call statuses show m_connection.m_service.m_user_name, so
                    // m_service must be non-null here.
                    individualCallLabel.setText(m_connection.m_service.m_user_name);
                    callstatusLabel.setVisibility(View.VISIBLE);
                    callstatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.calling)));
                    conferenceStatusLabel.setVisibility(View.GONE);
                    info_button.setVisibility(View.GONE);
                    if(m_connection.audioAddCallEnabled)
                    {
                        AddCallButton.setImageResource(R.drawable.add_call_ic);
                        AddCallButton.setAlpha(0.5f);
                        AddCallButton.setEnabled(false);
                    }
                    addCall_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.invite)));
                    this.addButtonFunction = true;
                    inConference = false;
                    break;
                // Same layout as status 1, except the add button is enabled and inConference is
                // true, so end-call then tears down the whole screen.
                case 2:
                    //individual call in progress
                    individualCallLabel.setVisibility(View.VISIBLE);
                    individualCallLabel.setText(m_connection.m_service.m_user_name);
                    callstatusLabel.setVisibility(View.VISIBLE);
                    callstatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.in_call)));
                    conferenceStatusLabel.setVisibility(View.GONE);
                    info_button.setVisibility(View.GONE);
                    if(m_connection.audioAddCallEnabled)
                    {
                        AddCallButton.setImageResource(R.drawable.add_call_ic);
                        AddCallButton.setAlpha(1.0f);
                        AddCallButton.setEnabled(true);
                    }
                    addCall_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.invite)));
                    this.addButtonFunction = true;
                    inConference = true;
                    break;
                // Statuses 3 to 5 dim the conference label with the hold text, show the last
                // dialled number, and turn the add button into a disabled info button plus a merge
                // action. They differ only in the status text and in whether merge is enabled.
                case 3:
                    conferenceStatusLabel.setVisibility(View.VISIBLE);
                    conferenceStatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.videocon_connected)) + "  " + WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.hold_call)));
                    conferenceStatusLabel.setAlpha(0.5f);
                    callstatusLabel.setVisibility(View.VISIBLE);
                    callstatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.calling)));
                    info_button.setVisibility(View.VISIBLE);
                    info_button.setAlpha(0.5f);
                    info_button.setEnabled(false);
                    individualCallLabel.setVisibility(View.VISIBLE);
                    individualCallLabel.setText(lastDialNum);
                    if(m_connection.audioAddCallEnabled)
                    {
                        AddCallButton.setImageResource(R.drawable.merge_ic);
                        AddCallButton.setAlpha(0.5f);
                        AddCallButton.setEnabled(false);
                    }
                    addCall_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.merge_call)));
                    this.addButtonFunction = false;
                    inConference = false;
                    break;
                // Like status 3, but the status text reads in-call and merge is enabled.
                case 4:
                    conferenceStatusLabel.setVisibility(View.VISIBLE);
                    conferenceStatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.videocon_connected)) + "  " + WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.hold_call)));
                    conferenceStatusLabel.setAlpha(0.5f);
                    callstatusLabel.setVisibility(View.VISIBLE);
                    callstatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.in_call)));
                    info_button.setVisibility(View.VISIBLE);
                    info_button.setAlpha(0.5f);
                    info_button.setEnabled(false);
                    individualCallLabel.setVisibility(View.VISIBLE);
                    individualCallLabel.setText(lastDialNum);
                    if(m_connection.audioAddCallEnabled)
                    {
                        AddCallButton.setImageResource(R.drawable.merge_ic);
                        AddCallButton.setAlpha(1.0f);
                        AddCallButton.setEnabled(true);
                    }
                    addCall_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.merge_call)));
                    this.addButtonFunction = false;
                    inConference = false;
                    break;
                // Like status 3, but the status text is blank and merge stays disabled.
                case 5:
                    conferenceStatusLabel.setVisibility(View.VISIBLE);
                    conferenceStatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.videocon_connected)) + "  " + WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.hold_call)));
                    conferenceStatusLabel.setAlpha(0.5f);
                    info_button.setVisibility(View.VISIBLE);
                    info_button.setAlpha(0.5f);
                    info_button.setEnabled(false);
                    individualCallLabel.setVisibility(View.VISIBLE);
                    individualCallLabel.setText(lastDialNum);
                    callstatusLabel.setVisibility(View.VISIBLE);
                    callstatusLabel.setText("");
                    if(m_connection.audioAddCallEnabled)
                    {
                        AddCallButton.setImageResource(R.drawable.merge_ic);
                        AddCallButton.setAlpha(0.5f);
                        AddCallButton.setEnabled(false);
                    }
                    addCall_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.merge_call)));
                    this.addButtonFunction = false;
                    inConference = false;
                    break;
                // Only here is the info button enabled, so the participant list can be opened; the
                // add button goes back to inviting.
                case 6:
                    //conference active
                    conferenceStatusLabel.setVisibility(View.VISIBLE);
                    conferenceStatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.videocon_connected)));
                    conferenceStatusLabel.setAlpha(1.0f);
                    callstatusLabel.setVisibility(View.VISIBLE);
                    callstatusLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.in_call)));
                    info_button.setVisibility(View.VISIBLE);
                    info_button.setAlpha(1.0f);
                    info_button.setEnabled(true);
                    individualCallLabel.setVisibility(View.GONE);
                    if(m_connection.audioAddCallEnabled)
                    {
                        AddCallButton.setImageResource(R.drawable.add_call_ic);
                        AddCallButton.setAlpha(1.0f);
                        AddCallButton.setEnabled(true);
                    }
                    addCall_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.invite)));
                    this.addButtonFunction = true;
                    inConference = true;
                    break;
                // inConference is set first so that onEndCallBtnClick takes the full teardown path
                // rather than ending just one call.
                case 7:
                    //end the call for the user at this point
                    inConference = true;
                    this.onEndCallBtnClick(this.endCallButton);
                    break;
                default:
                    break;
            }
        }
    }

    public void ParticipantsListUpdateError() {
    }

    /**
     * Needs main_activity to be non-null. The outcome arrives through
     * AudioConferenceParticipantKicked or AudioConferenceParticipantKickedFail.
     */
    public void kickAParticipant(int participantId)
    {
        if(this.m_connection != null && this.m_connection.m_audioConferenceManager != null)
        {
            this.main_activity.startProgressCircle();
            this.m_connection.m_audioConferenceManager.KickParticipant(participantId);
        }
    }

    /**
     * Both kick results only stop the progress circle, and both need main_activity to be non-null.
     */
    public void AudioConferenceParticipantKicked()
    {
        this.main_activity.stopProgressCircle();
    }

    public void AudioConferenceParticipantKickedFail()
    {
        this.main_activity.stopProgressCircle();
    }


    /**
     * Dispatches on view id, so the view passed in must be one of the keypad views. Unknown ids
     * are ignored.
     */
    private void buttonClickListener(View button) {
        switch (button.getId()) {
            case R.id.button2:
                hidekeyPad();
                onEndCallBtnClick(null);
                break;
            case R.id.hide_button:
                hidekeyPad();
                break;
            case R.id.imageButton1:
                sendDigits("1");
                break;
            case R.id.imageButton2:
                sendDigits("2");
                break;
            case R.id.imageButton3:
                sendDigits("3");
                break;
            case R.id.imageButton4:
                sendDigits("4");
                break;
            case R.id.imageButton5:
                sendDigits("5");
                break;
            case R.id.imageButton6:
                sendDigits("6");
                break;
            case R.id.imageButton7:
                sendDigits("7");
                break;
            case R.id.imageButton8:
                sendDigits("8");
                break;
            case R.id.imageButton9:
                sendDigits("9");
                break;
            case R.id.imageButton10:
                sendDigits("*");
                break;
            case R.id.imageButton11:
                sendDigits("0");
                break;
            case R.id.imageButton12:
                sendDigits("#");
                break;
            default:
                break;

        }

    }

    /**
     * Every key press is logged; the DTMF tone is sent only once setUpCall has supplied a call.
     */
    private void sendDigits(String digits) {
        Log.i("WEYIDIGITS", digits);
        if(m_twilio_call != null)
            m_twilio_call.sendDigits(digits);
    }

    /**
     * The branch is chosen by addButtonFunction as last set by ParticipantsListUpdate. The invite
     * path keeps the returned dialog so inviteSuccess can close it. The merge path reports back
     * through mergeSuccess or mergeFail.
     */
    public void onAddCallButtonClick(View v)
    {
        if(this.addButtonFunction)
        {
            if(this.getActivity() != null)
                this.invitePSTNFragment = this.main_activity.openInvitePSTNFragment();
        }
        else
        {
            // The merge path reads m_connection without a null check, so m_connection must already
            // be set.
            if(this.main_activity != null)
                this.main_activity.startProgressCircle();
            if(this.m_connection.m_audioConferenceManager != null)
            {
                this.m_connection.m_audioConferenceManager.MergeIndividualCall();
            }
        }
    }

    public void onContactsButtonClick(View v)
    {

    }

    /**
     * Builds a new participants dialog on every tap and passes it the manager, this fragment, the
     * activity and the current participants list. m_connection must be non-null. Commit is allowed
     * to lose state so it works after state is saved.
     */
    public void onInfoButtonClick(View v)
    {
        audioConferenceParticipantsFragment = new AudioConferenceParticipantsFragment();
        audioConferenceParticipantsFragment.m_manager = this.m_connection.m_audioConferenceManager;
        audioConferenceParticipantsFragment.m_parent_fragment = this;
        audioConferenceParticipantsFragment.mainHomeActivity = this.main_activity;
        audioConferenceParticipantsFragment.participantList = participants;
        FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(audioConferenceParticipantsFragment, "audioConferenceParticipantsFragment");
        ft.commitAllowingStateLoss();
    }

    public void onDialPadButtonClick(View v)
    {
        startkeyPad();
    }

    public void onTextClick(View v)
    {
        main_activity.changeToChat();
    }

    /**
     * Shows the keypad with a flip-in animation. The alpha is restored to 1 at the end because
     * hidekeyPad leaves it at 0.
     */
    private void startkeyPad() {
        dialPanel.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip_in);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialPanel.setAlpha(1.0f);
            }
        });
        dialPanel.startAnimation(anim);


    }

    /**
     * Setting both invisibility and alpha 0 keeps the panel hidden until startkeyPad runs its
     * animation again.
     */
    private void hidekeyPad() {
        dialPanel.setVisibility(View.INVISIBLE);
        dialPanel.setAlpha(0.0f);


    }

    /**
     * The flag and the button state change only when m_connection.mute reports success, so a
     * failed toggle leaves the UI as it was. m_connection must be non-null.
     */
    public void onMuteClick(View v)
    {
        if(mute)
        {
            if(m_connection.mute(false))
            {
                muteButton.setSelected(false);
                WeyiLoggingHandler.getInstance().sendLogToHandler("Mute off", 'i', "Weyi-CallConnectedAc", false);
                mute = false;
            }
        }
        else
        {
            if(m_connection.mute(true))
            {
                muteButton.setSelected(true);
                WeyiLoggingHandler.getInstance().sendLogToHandler("Mute on", 'i', "Weyi-CallConnectedAc", false);
                mute = true;
            }
        }
    }

    /**
     * Toggles from the local flag, not from the AudioManager's current state, so the flag and the
     * device can drift if something else changes the speakerphone. getActivity() must be non-null.
     */
    public void onSpeakerClick(View v)
    {
        if(speaker)
        {
            speakerButton.setSelected(false);
            AudioManager audio_manager = (AudioManager)this.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audio_manager.setSpeakerphoneOn(false);
            WeyiLoggingHandler.getInstance()
                    .sendLogToHandler("Speaker off", 'i', "Weyi-CallConnectedAc", false);
            speaker = false;
        }
        else
        {
            speakerButton.setSelected(true);
            AudioManager audio_manager = (AudioManager)this.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audio_manager.setSpeakerphoneOn(true);
            WeyiLoggingHandler.getInstance()
                    .sendLogToHandler("Speaker on", 'i', "Weyi-CallConnectedAc", false);
            speaker = true;
        }
    }

    /**
     * The view argument is not read, so the keypad passes null. When inConference is true it
     * finishes the call on the connection, turns the speaker off, resets the flags and dismisses
     * the screen. When it is false it asks the manager to end only the individual call, and the
     * outcome arrives through IndividualCallEnded or IndividualCallEndFailed.
     */
    public void onEndCallBtnClick(View v)
    {
        if(this.inConference)
        {
            if(timerHandler != null)
                timerHandler.removeCallbacks(timerRunnable);
            if(m_connection != null)
                m_connection.finishCalling();
            AudioManager audio_manager = (AudioManager)this.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audio_manager.setSpeakerphoneOn(false);
            speaker = false;
            mute = false;
            this.dismissAllowingStateLoss();
        }
        else
        {
            if(this.m_connection.m_audioConferenceManager != null)
            {
                this.m_connection.m_audioConferenceManager.EndIndividualCall();
            }
        }
    }

    /**
     * Same local teardown as the conference branch of onEndCallBtnClick, but it does not call
     * finishCalling. It returns the current value of conversationTime.
     */
    public long endCall() {
        if(timerHandler != null)
            timerHandler.removeCallbacks(timerRunnable);
        AudioManager audio_manager = (AudioManager)this.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audio_manager.setSpeakerphoneOn(false);
        speaker = false;
        mute = false;
        this.dismissAllowingStateLoss();
        return conversationTime;
    }

    /**
     * After removing timer callbacks, it uses reflection to null a field named
     * mChildFragmentManager, looked up two superclasses above TextFragmentView. If the field is
     * missing or cannot be set, the failure is rethrown unchecked.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(timerHandler != null)
            timerHandler.removeCallbacks(timerRunnable);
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
     * Picks one of three message forms. If details are null, empty or a single space, the text is
     * "description: message". If the exception is not a user exception, it is "description:
     * details". Otherwise it is "description: message", a newline, then "(CONT): details". In
     * every case an exception hit is also sent to the tracker with the given fatal flag.
     */
    private void logExceptions(Exception exception, String exceptionDetails, boolean userException, boolean fatal)
    {
        if (exceptionDetails == null || exceptionDetails.equalsIgnoreCase("") || exceptionDetails.equalsIgnoreCase(" "))
        {
            WeyiLoggingHandler.getInstance()
                    .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage(), 'e', "Weyi-CallConnectedAc", true);
        }
        else if (!userException)
        {
            WeyiLoggingHandler.getInstance()
                    .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exceptionDetails, 'e', "Weyi-CallConnectedAc", true);
        }
        else
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage() + "\n(CONT): " + exceptionDetails, 'e', "Weyi-CallConnectedAc", true);

        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), exception)).setFatal(fatal).build());

    }

    /**
     * Reads the "state" extra of headset-plug broadcasts, which is -1 when absent. State 1
     * switches the speakerphone off if it was on, and state 0 only logs. The speaker is not
     * switched back on when the headset is removed.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("HeadSet", "Headset is unplugged");
                        break;
                    case 1:
                        Log.d("HeadSet", "Headset is plugged");
                        if(speaker)
                            onSpeakerClick(speakerButton);
                        break;
                    default:
                        Log.d("HeadSet", "I have no idea what the headset state is");
                }
            }
        }
    }
}
