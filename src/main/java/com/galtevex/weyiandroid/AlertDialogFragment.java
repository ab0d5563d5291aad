package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.galtevex.weyiandroid.AlertDialogFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link com.galtevex.weyiandroid.AlertDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AlertDialogFragment extends DialogFragment {

	private OnFragmentInteractionListener mListener;

	private Tracker mTracker;
	private String screenType = "DialogFragment~", screenName = "Alert";

	/**
	 * The first button always calls onCancelButtonPressed and the second always calls
	 * onOkButtonPressed, whatever their text says.
	 */
	public interface CustomClick {
		void onCancelButtonPressed();
		void onOkButtonPressed();
	}
	/**
	 * This is public and set by the caller directly. When it is null, the click only dismisses the
	 * dialog and informs mListener.
	 */
	public CustomClick m_ClickListener;

	// this alert class takes the following parameters:
	// the title of the alert
	// the text to be displayed on the alert
	// the text of the buttons, in order
	// what should happen behind the scene, in order


	private static final String ARG_PARAM1 = "TITLE";
	/**
	 * Bundle keys for the newInstance arguments. They are read back in onCreate.
	 */
	private static final String ARG_PARAM2 = "TEXT";
	private static final String ARG_PARAM3 = "BUTTON TEXT";
	private static final String ARG_PARAM4 = "BUTTON RESPONSE";

	private String alertTitle;
	private String alertText;
	private String[] alertButtons;
	private boolean[] alertButtonCloseResponse;

	private View fragmentView;


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment AlertDialogFragment.
	 */
	public static AlertDialogFragment newInstance(String alertTitle, String alertText, String[] alertButtons, boolean[] alertButtonResponse) {
		// Arguments go into a Bundle so they survive the fragment being recreated through the
		// empty constructor. Pass one or two button texts, and a response array at least as long
		// as the button array.
		AlertDialogFragment fragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, alertTitle);
		args.putString(ARG_PARAM2, alertText);
		args.putStringArray(ARG_PARAM3, alertButtons);
		args.putBooleanArray(ARG_PARAM4, alertButtonResponse);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Recreation calls this constructor. All state comes from the arguments Bundle, never from
	 * constructor parameters.
	 */
	public AlertDialogFragment() {
		// Required empty public constructor
	}

	/*
        Here is the key section for this dialog
     */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The title feature is requested here, before onCreateView's content is placed in the
		// dialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* We get the application's default tracker*/
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		/* Initialise exception handler*/
    	Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));
		/* Set screen name.*/
		mTracker.setScreenName(screenType + screenName);
		/* Send a screen view.*/
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Arguments are required: setUpAlert reads alertButtons[0] with no null check.
		if (getArguments() != null) {
			alertTitle = getArguments().getString(ARG_PARAM1);
			alertText = getArguments().getString(ARG_PARAM2);
			alertButtons = getArguments().getStringArray(ARG_PARAM3);
			alertButtonCloseResponse = getArguments().getBooleanArray(ARG_PARAM4);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.fragment_alert_dialog, container, false);
		// Back presses and outside taps do not dismiss the dialog; only the buttons close it.
		setCancelable(false);
		setUpAlert();
		return fragmentView;
	}

	private void setUpAlert() {
		TextView alertTitleTextView = (TextView) fragmentView.findViewById(R.id.alert_dialog_title);
		TextView alertTextView = (TextView) fragmentView.findViewById(R.id.alert_dialog_text);
		alertTitleTextView.setText(alertTitle);
		alertTextView.setText(alertText);
		Button firstButton = (Button) fragmentView.findViewById(R.id.alert_first_button);
		firstButton.setText(alertButtons[0]);
		firstButton.setOnClickListener(btnListener);
		setButtonColor(firstButton);
		// Exactly two texts show the second button. One text shows a single button, and entries
		// after the second are never shown.
		if (alertButtons.length == 2) {
			addSecondButton(alertButtons[1]);
		}

	}

	/**
	 * The button background must be a GradientDrawable or the cast throws. The color set here is
	 * the dialog_yellow resource.
	 */
	private void setButtonColor(Button ButtontoRecolour) {
		((GradientDrawable)ButtontoRecolour.getBackground()).setColor(getResources().getColor(R.color.dialog_yellow));

	}
	private void addSecondButton(String secondButtonText) {
		Space alert_button_space = (Space) fragmentView.findViewById(R.id.alert_button_space);
		Button secondButton = (Button) fragmentView.findViewById(R.id.alert_second_button);
		alert_button_space.setVisibility(View.VISIBLE);
		secondButton.setVisibility(View.VISIBLE);
		secondButton.setText(secondButtonText);
		secondButton.setOnClickListener(btnListener);
		setButtonColor(secondButton);

	}

	private View.OnClickListener btnListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {

			switch(view.getId()) {
				// The host gets the response flag for this button before CustomClick is called,
				// and both run before dismiss.
				case 	R.id.alert_first_button :
					if (mListener != null) {
						mListener.onAlertButtonPressed(alertButtonCloseResponse[0]);
					}
					if ( m_ClickListener != null ) {
						m_ClickListener.onCancelButtonPressed();
					}
					dismiss();
					break;
				case	R.id.alert_second_button :
					if (mListener != null) {
						mListener.onAlertButtonPressed(alertButtonCloseResponse[1]);
					}
					if ( m_ClickListener != null ) {
						m_ClickListener.onOkButtonPressed();
					}
					dismiss();
					break;

			}

		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentInteractionListener. A mismatch is logged
			// as fatal and then rethrown with the activity named.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {

			logExceptions(e, null, false, true);

			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		// Clear the child fragment manager through reflection
		try {
			// This walks two classes up from AlertDialogFragment and clears that class's private
			// mChildFragmentManager on detach. If the field is renamed or missing, detach throws a
			// RuntimeException.
			Field childFragmentManager = AlertDialogFragment.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The host receives the flag from the response array that matches the pressed button.
	 */
	public interface OnFragmentInteractionListener {
		public void onAlertButtonPressed(boolean closeBool);
	}

	/**
	 * Log exception codes and send them to the analytics tracker
	 * @param e
	 * @param message
	 * @param continuation Should also log the exception message
	 * @param sendToCrashLytics Marks the exception as fatal in the tracker
	 */
	private void logExceptions(final Exception e, final String message, boolean continuation, final boolean sendToCrashLytics) {
		if (message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")) {
			if (!continuation) {
				// first time exceptions. Log entire message
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" + " " + message, 'e', "Weyi-AlertDialogFrag", true);
			}
			else {
				// continuation of old Exception. Include the exception message
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" +  " " + e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-AlertDialogFrag", true);
			}
		}
		else {
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" + " " + e.getMessage(), 'e', "Weyi-AlertDialogFrag", true);
		}

		/* Send the exception to the tracker*/
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
				.setFatal(sendToCrashLytics)
				.build());

	}
}
