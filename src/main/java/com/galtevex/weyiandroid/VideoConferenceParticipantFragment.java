/*
 * Shows one remote participant of a Twilio video conference in a full-screen black dialog, with
 * their video, name and call status, a close button and an end-call button. Callers assign the
 * public fields for the Twilio participant, the session participant record, the listener and
 * EndEnabled before showing it. onCreateView inflates the layout and records analytics, onResume
 * looks up the views and runs videoUpdate and statusUpdate, and onPause detaches the video view
 * from the track again. Button taps reach the listener with the participant's video identity, and
 * the progress circle can be started or stopped from any thread.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoView;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class VideoConferenceParticipantFragment extends DialogFragment
{
    /**
     * Implemented by the host to react to this dialog; both callbacks receive the participant's
     * VideoAccountIdentity.
     */
    public interface VideoConferenceParticipantFragmentListener
    {
        /**
         * Called just before the dialog dismisses itself.
         */
        void onCloseButtonClicked(String _identity);
        /**
         * Called from the end button; the dialog stays open with the progress circle showing.
         */
        void onKickButtonClicked(String _identity);
    }
    
    private Context mContext;
    private Activity mActivity;
    private DataController dCTRL;
    private RelativeLayout video_image;
    public VideoConferenceParticipantFragmentListener m_listener;
    /**
     * Kept so onResume can find the child views; it is null until onCreateView runs.
     */
    public View fragmentLayout;
    private ImageButton closeButton;
    private ImageButton video_image_button;
    private Button endButton;
    private VideoView videoView;

    /**
     * Track currently drawing into videoView, remembered so onPause can detach the view from it.
     */
    private RemoteVideoTrack videoTrack;
    public com.twilio.video.RemoteParticipant m_twilio_participant;
    public WeyiConnection.VideoConferenceSessionParticipant m_pariticipant;
    private TextView name_tv;
    private TextView status_tv;
    private Button top_label;
    private ProgressBar m_progress;
    private Tracker mTracker;

    private String screenType = "Fragment~";
    private String screenName = "VideoConferenceParticipant";
    /**
     * Read in each onResume to show or hide the end button, so a change applies from the next
     * resume.
     */
    public boolean EndEnabled = true;
    public boolean isEmail = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mActivity = super.getActivity();
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The new default handler receives the previous one, so each creation wraps whichever
        // handler was installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, defaultUncaughtExceptionHandler, getActivity().getApplicationContext()));

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        // Only the progress bar is looked up here; the other views are found in onResume, so
        // videoUpdate and statusUpdate need onResume to have run first.
        fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_videoconferencepariticipant, container, false);
        dCTRL = new DataController(getActivity().getApplicationContext(), getActivity());
        m_progress = (ProgressBar) fragmentLayout.findViewById(R.id.custom_progress_circle);
        return fragmentLayout;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Detaching stops frames from being drawn into the view while paused; videoUpdate in
        // onResume attaches it again.
        if (videoTrack != null && videoView != null)
            videoTrack.removeRenderer(videoView);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // An empty root; DialogFragment puts the view returned by onCreateView into this window.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Dialog mDialog = new Dialog(getActivity());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        return mDialog;
    }

    public void startProgressCircle()
    {
        // getActivity is null once the fragment is detached, and then the call does nothing;
        // otherwise the change is posted to the UI thread, so callers on other threads can use it.
        if (VideoConferenceParticipantFragment.this.getActivity() != null)
        {
            VideoConferenceParticipantFragment.this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // m_progress is null before onCreateView, so an earlier call has no effect.
                    if (m_progress != null)
                    {
                        m_progress.setVisibility(View.VISIBLE);
                        m_progress.animate();
                    }
                }
            });
        };
    }

    public void stopProgressCircle()
    {
        if (VideoConferenceParticipantFragment.this.getActivity() != null)
        {
            VideoConferenceParticipantFragment.this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_progress != null)
                    {
                        m_progress.invalidate();
                        // INVISIBLE hides the circle but keeps its space in the layout.
                        m_progress.setVisibility(View.INVISIBLE);
                    }
                }
            });
        };
    }

    public void onCloseButtonClicked(View view)
    {
        // Expects m_pariticipant to be set whenever m_listener is, since its identity is read
        // here.
        if (m_listener != null)
        {
            m_listener.onCloseButtonClicked(m_pariticipant.VideoAccountIdentity);
        };
        // Dismisses whether or not a listener is attached; allowing state loss lets it run even
        // after the state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // fragmentLayout is null if onCreateView has not run, and then nothing is set up.
        if (fragmentLayout != null)
        {
            closeButton = (ImageButton) fragmentLayout.findViewById(R.id.closeButton);
            video_image_button = (ImageButton) fragmentLayout.findViewById(R.id.video_imagebutton);
            endButton = (Button) fragmentLayout.findViewById(R.id.participant_end_btn);
            videoView = (VideoView) fragmentLayout.findViewById(R.id.video_frame);
            video_image = (RelativeLayout) fragmentLayout.findViewById(R.id.video_image);
            name_tv = (TextView)fragmentLayout.findViewById(R.id.participant_name_tv);
            status_tv= (TextView)fragmentLayout.findViewById(R.id.participant_status_tv);

            closeButton.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onCloseButtonClicked(v);
                        }
                    });

            top_label = (Button) fragmentLayout.findViewById(R.id.top_label);
            // The button text comes from the end_call resource used as a lookup key for the loaded
            // language.
            endButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getActivity().getResources().getString(R.string.end_call)));

            // The views must be found above before these run, as both write into them.
            videoUpdate();
            statusUpdate();

            endButton.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onEndButtonClicked(v);
                        }
                    });
            
            // GONE removes the button from the layout entirely rather than leaving a blank space.
            if (EndEnabled)
                 endButton.setVisibility(View.VISIBLE);
            else
                endButton.setVisibility(View.GONE);
        }
    }

    public void onEndButtonClicked(View view)
    {
        // A missing listener, participant or identity makes the tap do nothing. Otherwise the
        // circle is shown and stays until stopProgressCircle is called, since this method neither
        // hides it nor dismisses the dialog.
        if (m_listener != null && m_pariticipant != null && m_pariticipant.VideoAccountIdentity != null)
        {
            startProgressCircle();
            m_listener.onKickButtonClicked(m_pariticipant.VideoAccountIdentity);
        };
    }

    public void videoUpdate()
    {
        if (m_twilio_participant != null)
        {
            // A participant with no video tracks, or no participant at all, leaves the placeholder
            // image showing.
            if (m_twilio_participant.getVideoTracks() != null && m_twilio_participant.getVideoTracks().size() > 0)
            {
                // Only the first remote video track is shown.
                videoTrack = m_twilio_participant.getRemoteVideoTracks().get(0).getRemoteVideoTrack();

                // Every renderer already on the track is removed before videoView is added, so the
                // track draws into this view alone.
                for (VideoRenderer renderer:videoTrack.getRenderers())
                {
                    videoTrack.removeRenderer(renderer);
                }

                videoView.setMirror(false);
                videoTrack.addRenderer(videoView);
           
                // The placeholder is hidden only while the track is enabled, so a disabled track
                // shows the image over the video area.
                if(videoTrack.isEnabled())
                {
                     video_image.setVisibility(View.GONE);
                }
                else
                {
                    video_image.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                video_image.setVisibility(View.VISIBLE);


            }
        }
        else 
        {
            video_image.setVisibility(View.VISIBLE);
        }
    }

    public void statusUpdate()
    {
        if (m_pariticipant != null)
        {
            // Later checks overwrite earlier ones, giving the order ProviderName, then PersonName,
            // then AppClientName. Example: AppClientName "A", an empty PersonName and ProviderName
            // "P" give "P"; if all three are null or empty both labels are cleared.
            String nameString = "";
            if (m_pariticipant.AppClientName != null && m_pariticipant.AppClientName.length() > 0)
                nameString = m_pariticipant.AppClientName;

            if (m_pariticipant.PersonName != null && m_pariticipant.PersonName.length() > 0)
                nameString = m_pariticipant.PersonName;

            if (m_pariticipant.ProviderName != null && m_pariticipant.ProviderName.length() > 0)
                nameString = m_pariticipant.ProviderName;

            name_tv.setText(nameString);
            top_label.setText(nameString);

            String statusString = "";
            // Codes 1 to 5 map to the inform, confirm, route, connected and disconnect strings;
            // any other code leaves the status text empty.
            switch (m_pariticipant.RequestConferenceSessionVideoStatusCodeId)
            {
                case 1:
                    statusString = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.videocon_inform));
                    break;
                case 2:
                    statusString = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.videocon_confirm));
                    break;
                case 3:
                    statusString = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.videocon_route));
                    break;
                case 4:
                    statusString = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.videocon_connected));
                    break;
                case 5:
                    statusString = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.videocon_disconnect));
                    break;
            }

            status_tv.setText(statusString);
        }
    }

    private void logExceptions(Exception _e, String _additionalInfo, boolean _toTracker, boolean _fatal)
    {
        // Only null, an empty string or a single space count as no extra info; two spaces fall
        // through to the later branches.
        if(_additionalInfo == null || _additionalInfo.equalsIgnoreCase("") || _additionalInfo.equalsIgnoreCase(" "))
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _e.getMessage(), 'e', "Weyi-RegisterActivit", true);
        }

        else if(!_toTracker)
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _additionalInfo, 'e', "Weyi-RegisterActivit", true);
        }

        else
        {
            // With _toTracker true the message and the extra info are both kept, the latter after
            // "\n(CONT): ".
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _e.getMessage() + "\n(CONT): " +  _additionalInfo, 'e', "Weyi-RegisterActivit", true);
        }
        // Sent in every branch, whatever _toTracker says; mTracker must already be set by
        // onCreateView.
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), _e)).setFatal(_fatal).build());
    }
}
