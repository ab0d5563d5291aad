/*
 * Shows a dialog that previews the front camera, mirrored, using a Twilio LocalVideoTrack rendered
 * into a VideoView. The track's life follows the fragment: onResume creates and attaches it,
 * onPause releases it and clears the field, and onDetach releases any track still held. Creation
 * reports a screen view and wraps the current default uncaught-exception handler, as the status
 * dialog does.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twilio.video.CameraCapturer;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoView;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;

public class ProviderPreviewSelfDialogFragment extends DialogFragment {
	public OnFragmentInteractionListener m_listener;
	private Tracker mTracker;
	/**
	 * Joined with screenName, this gives the analytics screen name
	 * "DialogFragment~InvitationMethod" reported in onCreate.
	 */
	private String screenType = "DialogFragment~";
	private String screenName = "InvitationMethod";
	private TextView top_label ;
	private ImageButton closeButton;
	private ListView m_question_listview;
	private View fragmentView;
	public MainPageActivityLite activityLite;
    private VideoView primaryVideoView;
    private LocalVideoTrack localVideoTrack;
    /**
     * Of these three, only the track is released by this class. The capturer is rebuilt on each
     * resume.
     */
    private CameraCapturer cameraCapturer;
	
	
	
	public interface OnFragmentInteractionListener {
		public void onInvitationOptionPhone();
		public void onInvitationOptionEmail();
		public void onInvitationOptionCancel();
	}
	
	public ProviderPreviewSelfDialogFragment() {
		
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

		UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(
				mTracker, Thread.getDefaultUncaughtExceptionHandler(),
				getActivity().getApplicationContext());

		// Each creation wraps whatever default handler is current, adding one more layer around
		// it.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setCancelable(true);
		fragmentView = inflater.inflate(R.layout.activity_video_preview, container, false);
		return fragmentView;	
	}
	 
    @Override
	public void onResume() {
    	super.onResume();
    	if(fragmentView != null&& isAdded()){
    		// A new capturer is built on every resume. It is used only when a track is created
    		// below.
    		primaryVideoView = (VideoView) fragmentView.findViewById(R.id.m_local_video_frame);
    		cameraCapturer = new CameraCapturer(getActivity(), CameraCapturer.CameraSource.FRONT_CAMERA);
    		
    		// The track is created when none exists. It is released on pause, so each resume
    		// creates a new track and renderer.
    		if (localVideoTrack == null) {
                localVideoTrack = LocalVideoTrack.create(getActivity(), true, cameraCapturer);
                // create can return null. In that case nothing is rendered, and the next resume
                // tries again.
                if (localVideoTrack != null) {
                    // Mirroring makes the front-camera preview move like a reflection.
                    primaryVideoView.setMirror(true);
                    localVideoTrack.addRenderer(primaryVideoView);
                }
            }
    		
    		
	    	closeButton = (ImageButton)fragmentView.findViewById(R.id.closeButton);
	    	
	    	closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProviderPreviewSelfDialogFragment.this.dismissAllowingStateLoss();
				}
			});
	    	
	    	top_label = (TextView)fragmentView.findViewById(R.id.top_label);
	    	top_label.setText(WeyiUIElementHandler.getInstance().stringForKey( getResources().getString(R.string.Dashboard_4)));
    	}
	}
    
    @Override
    public void onPause() {
        // Releasing here stops the camera while the dialog is hidden. Nulling the field lets
        // onResume build a fresh track and renderer.
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After onPause the field is already null, so this acts only on a track that pause left
        // behind. The field is not cleared here.
        if (localVideoTrack != null) {
            localVideoTrack.release();
        }
        
        // Reset mChildFragmentManager through reflection
        try {
            // As in the status dialog, the field is looked up two levels above TextFragmentView
            // but written on this instance. Failures become a RuntimeException out of onDetach.
            Field childFragmentManager = TextFragmentView.class.getSuperclass().getSuperclass()
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Blank context logs the message alone. Otherwise the context replaces the message or follows
     * it after "(CONT):". The analytics hit then needs mTracker from onCreate.
     */
    private void logExceptions(Exception e , String contextualDescription , boolean appendMessage , boolean fatal){
		if(contextualDescription == null || contextualDescription.equalsIgnoreCase("") || contextualDescription.equalsIgnoreCase(" ")){
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-SituationDialFr", true);
		}else{
			if(appendMessage == false){
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + contextualDescription, 'e', "Weyi-SituationDialFr", true);
			}else{
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + contextualDescription, 'e', "Weyi-SituationDialFr", true);
			}
		}
		
		this.mTracker.send(new HitBuilders.ExceptionBuilder()
		        .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
		        .setFatal(fatal)
		        .build());
		
	}
}
