/*
 * Shows an in-progress call as a full-screen, no-title dialog with an elapsed-time clock and
 * buttons for mute, speaker, text and hang-up. onCreateDialog builds the black window and blocks
 * the back key. onCreateView inflates the layout, wires the buttons, creates the timer, and calls
 * setUpCall to restore mute, speaker and start time from the host's intent and start ticking.
 * onResume re-syncs labels, mute state from the connection, and speaker state from AudioManager.
 * The host must assign m_connection and main_activity before buttons are used. Hang-up goes
 * through main_activity with the elapsed seconds, while endCall lets the host end the call and
 * read those seconds back.
 */
package com.galtevex.weyiandroid;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

public class CallConnectedActivity extends DialogFragment {

    // ImageButtons
    private ImageButton endCallButton;
    /**
     * Selected state mirrors the speaker flag. It is set from the intent extras, from AudioManager
     * on resume, and toggled by onSpeakerClick.
     */
    private ImageButton speakerButton;
    private ImageButton muteButton;
    private ImageButton TextButton;

    private TextView timeText;

    //@brief: connection of the active call
    public WeyiConnection m_connection;
    //@brief: member flag of whether speaker is enabled
    private boolean speaker = false;
    //@brief: member flag of whether mute is enabled
    private boolean mute = false;
    //@brief: time counter
    private Handler timerHandler;
    //@brief: time counter
    private Runnable timerRunnable;
    //@brief: time the call started
    private long startTime;

    /**
     * A public field the host may assign. No method in this class reads it.
     */
    public Provider provider;
    /**
     * Whole seconds since startTime, refreshed by each timer tick. It is what hang-up reports and
     * what endCall returns, so it can lag the real duration by up to one 500 ms tick.
     */
    public long conversationTime;
    /**
     * Never assigned in this class. The host must set it before the text or end-call buttons are
     * pressed, or those handlers fail.
     */
    public MainPageActivityLite main_activity;
    private RelativeLayout fragmentLayout;
    /**
     * Captured in onCreateView because setUpCall reads its intent extras.
     */
    private FragmentActivity m_activity;

    // These objects are global of this activity cycle
    private Tracker mTracker;
    /**
     * Combined with screenName, this gives the analytics screen name
     * "DialogFragment~CallConnected" sent from onCreateDialog.
     */
    private String screenType = "DialogFragment~";
    private String screenName = "CallConnected";

    private TextView service_tv, interpreter_tv, text_tv, mute_tv, speaker_tv;

    /////////////////////////////////////////
    ////////// BUILD METHODS ////////////////
    /////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Get the hosting activity */
        m_activity = super.getActivity();
        /* Build */
        fragmentLayout = (RelativeLayout)inflater.inflate(R.layout.activity_call_connected, container, false);
        // Building the UI

        // Create mute button
        muteButton = (ImageButton) fragmentLayout.findViewById(R.id.mute_button);
        // Change listener of the mute button which is toggable to change the state of the mute button
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteClick(v);
            }
        });

        // Create speaker button
        speakerButton = (ImageButton) fragmentLayout.findViewById(R.id.speaker_button);
        // Change listener of the speaker button which is toggable to change the state of the speaker button
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakerClick(v);
            }
        });

        // Create end call button
        endCallButton = (ImageButton) fragmentLayout.findViewById(R.id.call_button);
        // Change listener of the end call button which is toggable to change the state
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndCallBtnClick(v);
            }
        });

        TextButton = (ImageButton) fragmentLayout.findViewById(R.id.text_button);
        TextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextClick(v);
            }
        });

        timeText = (TextView) fragmentLayout.findViewById(R.id.time_textView);

        // Timer
        timerHandler = new Handler();
        // The Handler was created on the thread running onCreateView, which is the UI thread, so
        // this runnable can update timeText directly.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // For example, 125400 ms elapsed gives 125 seconds, which is minute 2 and
                // remainder 5, shown as "02:05", with conversationTime set to 125.
                long millis = SystemClock.uptimeMillis() - startTime;
                int seconds = (int) (millis / 1000);
                int minute = (int) seconds / 60;
                seconds = seconds % 60;
                conversationTime = millis / 1000;
                timeText.setText(String.format("%02d:%02d", minute, seconds));
                // Re-posts itself every half second until a hang-up path removes it. Ticking twice
                // a second keeps the shown second from skipping.
                timerHandler.postDelayed(this, 500);
            }
        };

        // Must come after the buttons and the runnable exist, because setUpCall selects buttons
        // and posts the runnable.
        setUpCall();

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the texts.
        if(fragmentLayout != null && m_connection!=null && m_connection.m_service!=null) {
            if(fragmentLayout != null) {
                ImageView callingImg = (ImageView) fragmentLayout.findViewById(R.id.calling_intepretor_profile_img);
                if (m_connection.m_service != null && m_connection.m_service.person_image != null) {
                    callingImg.setImageBitmap(m_connection.m_service.person_image);
                    callingImg.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
            // Label views are looked up only when a connection with a service is present.
            // Otherwise the layout's own texts stay.
            service_tv = (TextView)fragmentLayout.findViewById(R.id.in_service_textView);
            interpreter_tv = (TextView)fragmentLayout.findViewById(R.id.interpreter_textView);
            text_tv = (TextView)fragmentLayout.findViewById(R.id.text_button_tv);
            mute_tv = (TextView)fragmentLayout.findViewById(R.id.mute_button_tv);
            speaker_tv = (TextView)fragmentLayout.findViewById(R.id.speaker_button_tv);

            service_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_vc_nav_2)));
            // The interpreter line shows the service's user name rather than a localized string.
            interpreter_tv.setText(m_connection.m_service.m_user_name);
            text_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.text_label)));
            mute_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.mute)));
            speaker_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.speaker)));
        }

        // This resync overrides the mute and speaker state restored from the intent in setUpCall,
        // so the screen reflects the live connection and audio routing after each resume.
        AudioManager audiomanage = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // With no connection yet, mute is shown as off.
        if (m_connection!=null && m_connection.getMuted()) {
            muteButton.setSelected(true);
            mute = true;
        } else {
            muteButton.setSelected(false);
            mute = false;
        }

        if (audiomanage.isSpeakerphoneOn()) {
            speakerButton.setSelected(true);
            speaker = true;
        } else {
            speakerButton.setSelected(false);
            speaker = false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get default tracker
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

        // Get default exception handler and setup custom handler to trap uncaught exceptions
        Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps whatever default handler is current, so each dialog creation adds another layer.
        // mTracker is assigned here, which logExceptions relies on.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, defaultUEH, getActivity().getApplicationContext()));

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        RelativeLayout lContent = new RelativeLayout(getActivity());
        lContent.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The dialog's own content is an empty full-size layout with a black background and
        // full-screen size, so there is no title bar or margin around the fragment's view.
        Dialog test = new Dialog(getActivity());
        test.requestWindowFeature(Window.FEATURE_NO_TITLE);
        test.setContentView(lContent);
        test.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        test.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Consumes the back key so the call screen cannot be dismissed that way. Leaving is only
        // possible through hang-up or endCall.
        test.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false; // pass on to be processed as normal
            }
        });
        return test;
    }

    public void newUpdate() {
    }

    /////////////////////////////////////////
    ////////// UTILITY METHODS //////////////
    /////////////////////////////////////////
    /*
     *	@brief: restores the call state and starts the timer
     */
    public void setUpCall(){
        // Restores state the host passed in: "MUTE" and "SPEAKER" flags and a "CALL TIME" start
        // stamp.
        if(m_activity.getIntent().getExtras()!=null){
            if(m_activity.getIntent().getBooleanExtra("MUTE", false)){
                muteButton.setSelected(true);
                mute = true;
            }
            if(m_activity.getIntent().getBooleanExtra("SPEAKER", false)){
                speakerButton.setSelected(true);
                speaker = true;
            }
            // The stamp must be on the SystemClock.uptimeMillis clock that the timer subtracts
            // from. A missing key starts the count from now.
            startTime = m_activity.getIntent().getLongExtra("CALL TIME", SystemClock.uptimeMillis());
        }else{
            startTime = SystemClock.uptimeMillis();
        }
        // A delay of 0 runs the first tick on the next pass of the message queue, so the clock
        // shows 00:00 at once instead of after half a second.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    public void onTextClick(View view) {
        // Hands the text action to the host activity, which must have set main_activity.
        main_activity.openText();
    }

    /*
     *	@brief: when mute button is pressed
     */
    public void onMuteClick(View v) {
        if (mute == true) {
            // The button and flag change only when the connection reports the mute succeeded, so
            // the UI never shows a state the connection refused. m_connection must already be set.
            if (m_connection.mute(false)) {
                muteButton.setSelected(false);
                WeyiLoggingHandler.getInstance().sendLogToHandler("Mute off", 'i', "Weyi-CallConnectedAc", false);

                mute = false;
            }
        } else {
            if (m_connection.mute(true)) {
                muteButton.setSelected(true);
                WeyiLoggingHandler.getInstance().sendLogToHandler("Mute on", 'i', "Weyi-CallConnectedAc", false);

                mute = true;
            }
        }
    }

    /*
     *	@brief: when speaker button is pressed
     */
    public void onSpeakerClick(View v) {
        if (speaker == true) {
            // The speaker flag and button change only after setSpeakerphoneOn returns. If it
            // throws, the error is logged and the state stays as it was.
            try {
                AudioManager audiomanage = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // set the speaker
                audiomanage.setSpeakerphoneOn(false);
                WeyiLoggingHandler.getInstance().sendLogToHandler("Speaker off", 'i', "Weyi-CallConnectedAc", false);
                speakerButton.setSelected(false);
                speaker = false;
            } catch (Exception e) {
                logExceptions(e,null,false,false);
            }
        } else {
            try {
                AudioManager audiomanage = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // set the speaker
                audiomanage.setSpeakerphoneOn(true);
                WeyiLoggingHandler.getInstance().sendLogToHandler("Speaker on", 'i', "Weyi-CallConnectedAc", false);
                speakerButton.setSelected(true);
                speaker = true;
            } catch (Exception e) {
                logExceptions(e,null,false,false);
            }
        }
    }

    /*
     *	@brief: when end call button is pressed.
     */
    public void onEndCallBtnClick(View v) {
        // Stopping the timer first freezes conversationTime, so the value handed to the host is
        // the last tick and cannot move during hang-up.
        timerHandler.removeCallbacks(timerRunnable);
        // The host receives the elapsed seconds and handles ending the call on its side.
        main_activity.hangupfromProvider(conversationTime);

        // Stop timer
        timerHandler.removeCallbacks(timerRunnable);
        // Reset the press actions
        AudioManager audiomanage = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Routes audio back off the speaker so the next call does not start on speakerphone.
        audiomanage.setSpeakerphoneOn(false);
        speaker = false;
        mute = false;

        // Finish this call to return to the calling screen.
        dismissAllowingStateLoss();
    }

    /**
     * Performs the same teardown as the hang-up button but does not notify main_activity. It is
     * for the host to end the call and get the duration back.
     */
    public long endCall() {
        // Stop timer
        timerHandler.removeCallbacks(timerRunnable);

        // Stop timer
        timerHandler.removeCallbacks(timerRunnable);
        // Reset the press actions
        AudioManager audiomanage = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audiomanage.setSpeakerphoneOn(false);
        speaker = false;
        mute = false;

        // Finish this call to return to the calling screen.
        dismissAllowingStateLoss();
        // The last tick's whole seconds, captured before this fragment is dismissed.
        return conversationTime;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Walks two classes up, from this class past DialogFragment to Fragment, and nulls the
            // private mChildFragmentManager field on detach. The lookup depends on that exact
            // field name, and if it is absent the detach fails with a RuntimeException.
            Field childFragmentManager = CallConnectedActivity.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The log text follows three cases. A null, empty or single-space message logs the exception's
     * own message. With mustSend false, only the message is logged. With mustSend true, both are
     * joined with "\n(CONT): ". The speaker handlers pass null, so they take the first case.
     */
    private void logExceptions(Exception mException, String message, boolean mustSend, boolean isFatal) {
        if(message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),
                    mException) + ": " + mException.getMessage(),
                    'e', "Weyi-CallConnectedAc", true);
        }else{
            if(!mustSend) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),
                        mException) + ": " + message,
                        'e', "Weyi-CallConnectedAc", true);
            }else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),
                        mException) + ": " + mException.getMessage() + "\n(CONT): " + message,
                        'e', "Weyi-CallConnectedAc", true);
            }
        }
        // Sent in every case, which needs mTracker from onCreateDialog. The hit carries only the
        // thread-and-exception description.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), mException))
                .setFatal(isFatal)
                .build());
    }

}
