/*
 * Shows a full-screen black dialog listing conference participants. Callers fill the public fields
 * (participant list, manager, parent fragment, home activity) before showing it. onCreateView sets
 * up analytics and inflates the layout, and onResume then wires the close button, top label and
 * list adapter. updateParticipantList later swaps in a fresh adapter. The adapter gets the same
 * manager and parent fragment each time, so both must be set before the fragment resumes.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.ParticipantAdapter;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.AudioConferenceManager;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

public class AudioConferenceParticipantsFragment extends DialogFragment {

	public View fragmentLayout;
	private Context mContext;
	private ImageButton closeButton;

	public MainPageActivityLite mainHomeActivity;
	private Activity mActivity;
	private DataController dCTRL;
	private boolean isDebug = false;

	private ListView participantListView;
	/**
	 * Set by the caller and read directly by each adapter built in onResume and
	 * updateParticipantList.
	 */
	public ArrayList<AudioConferenceManager.ConferenceParticipant> participantList;

	private Tracker mTracker;
	private String screenType = "Activity~", screenName = "AudioConferenceParticipants";
	public AudioConferenceManager m_manager;
	public ConferenceCallConnectedFragment m_parent_fragment;
	private Button topButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The host activity is cached here, while the tracker and exception handler are set up
		// from getActivity() on every view creation.
		mActivity = super.getActivity();
		/* We get the application's default tracker*/
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		/* Initialise exception handler*/
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));
		/* Set screen name.*/
		mTracker.setScreenName(screenType + screenName);
		/* Send a screen view.*/
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The cast assumes the layout's root is a RelativeLayout; attachToRoot is false because
		// the dialog, not the container, hosts this view.
		fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_audio_participants, container, false);
		dCTRL = new DataController(getActivity().getApplicationContext(), getActivity());
		return fragmentLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Builds a new ParticipantAdapter from the participantList field, not from the argument, and
	 * replaces the list view's adapter. participantListView is only assigned in onResume, so this
	 * must run after the fragment has resumed.
	 */
	public void updateParticipantList(ArrayList<AudioConferenceManager.ConferenceParticipant> newList) {
		ParticipantAdapter participantAdapter = new ParticipantAdapter(getActivity().getApplicationContext(), participantList);
		participantAdapter.m_manager = m_manager;
		participantAdapter.m_fragment = m_parent_fragment;
		participantListView.setAdapter(participantAdapter);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The empty RelativeLayout is only a placeholder content view; DialogFragment later sets
		// the view returned by onCreateView as the dialog's content.
		RelativeLayout layout = new RelativeLayout(getActivity());
		ViewGroup.LayoutParams rllp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(rllp);

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		// Window size is set after setContentView so the dialog covers the whole screen instead of
		// wrapping its content.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		return dialog;
	}

	public void onCloseButtonClicked(View view) {
		// This dismisses even after the activity has saved its state, without throwing; the
		// dismissal may then be lost if the fragment is restored.
		dismissAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();

		// fragmentLayout is null when onCreateView has not produced a view, and then nothing is
		// wired.
		if (fragmentLayout != null) {

			closeButton = (ImageButton) fragmentLayout.findViewById(R.id.closeButton);
			closeButton.setOnClickListener(new ImageButton.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseButtonClicked(view);
				}
			});

			topButton = (Button) fragmentLayout.findViewById(R.id.ModeTopButton);
			topButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.videocon_connected)));

			participantListView = (ListView) fragmentLayout.findViewById(R.id.participant_list);
			// The adapter is rebuilt on every resume, so the list reflects participantList as it
			// is at that moment.
			ParticipantAdapter participantAdapter = new ParticipantAdapter(getActivity().getApplicationContext(), participantList);
			participantAdapter.m_manager = m_manager;
			participantAdapter.m_fragment = m_parent_fragment;
			participantListView.setAdapter(participantAdapter);

		}
	}

	public void onRegionClick(View view) {
		// mainHomeActivity must be set by the caller. The result comes back to that activity's
		// onActivityResult with request code 99, not to this fragment.
		Intent selectRegionIntent = new Intent(mainHomeActivity, SelectRegionActivity.class);
		mainHomeActivity.startActivityForResult(selectRegionIntent, 99);
	}
	/**
	 * Log exception codes and send them to the analytics tracker
	 *
	 * @param e
	 * @param message
	 * @param continuation      Should also log the exception message
	 * @param sendToCrashLytics Marks the exception as fatal in the tracker
	 */
	private void logExceptions(final Exception e, final String message, boolean continuation, final boolean sendToCrashLytics) {
		// A null, empty or single-space message counts as no message, and then only the
		// exception's own message is logged.
		if (message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")) {
			// Without continuation only the given message follows the description. With
			// continuation, the exception message comes first and the given text follows after
			// "(CONT): ".
			if (!continuation) {
				// first time exceptions. Log entire message
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" + " " + message, 'e', "Weyi-RegisterActivit", true);
			} else {
				// continuation of old Exception. Include the exception message
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" + " " + e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-RegisterActivit", true);
			}
		} else {
			// Every branch logs at level 'e' with the final flag true, and the tracker then gets a
			// separate exception hit whose fatal flag comes from sendToCrashLytics.
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" + " " + e.getMessage(), 'e', "Weyi-RegisterActivit", true);
		}

		/* Send the exception to the tracker*/
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
				.setFatal(sendToCrashLytics)
				.build());

	}
}
