/*
 * Shows a full-screen dialog that collects a participant name plus either an email address or a
 * phone number, then passes the invite to the host activity. The caller sets the public fields
 * isEmail and mainHomeActivity before the dialog resumes, because onResume reads isEmail to choose
 * which input row to show. onCreateView inflates the layout and creates the DataController, and
 * onResume then finds the views, attaches listeners and sets the first enabled state of Next.
 * Region selection runs through the host activity with request code 99, and onRegionSelected then
 * refreshes the dial prefix and the flag from DataController.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import org.json.JSONObject;
import java.util.Locale;

public class InviteVideoConferenceFragment extends DialogFragment{
	
	/**
	 * Host activity that receives the invite and launches the region picker; onNextClicked does
	 * nothing when it is null.
	 */
	public MainPageActivityLite mainHomeActivity;
	/**
	 * Selects email mode (true) or phone mode (false); onResume, checkNextBtnEnabled and
	 * onNextClicked all branch on it.
	 */
	public boolean isEmail = false;
	private Activity mActivity;
	private Context mContext;
	private Tracker mTracker;
	public View fragmentLayout;
	private DataController dCTRL; 
	
	private String screenType = "Activity~";
	private String screenName = "InviteConference";
	
	private TextView phoneprefixTextView;
	private EditText phoneTextField;
	private EditText emailTextField;
	private EditText nameTextField;
	private Button topButton;
	private Button nextButton;
	private ImageButton closeButton;
	private ImageButton countryFlagView;
	/**
	 * Captured in onResume from the flag button, so getFlagImageResourceID and onRegionSelected
	 * only work after the first resume.
	 */
	private Context flagContext;
	
	private ProgressBar m_progress;
	private JSONObject region;
	private String phoneNumber;
	private boolean isDebug;
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 mActivity = super.getActivity();
		 mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
		 RelativeLayout view;
		 // Wraps the current default handler, passing it to the new WeyiExceptionHandler, so
		 // uncaught exceptions from any thread reach the tracker.
		 Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));
		 mTracker.setScreenName(screenType + screenName);
		 mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		 view = (RelativeLayout) inflater.inflate(R.layout.fragment_invite_videoconference, container, false);
		 fragmentLayout = view;
		 // onResume and the region methods depend on this controller, so they assume onCreateView
		 // has already run.
		 dCTRL = new DataController(getActivity().getApplicationContext(), getActivity());
		 
		 return view;
	 }
	 
	 @Override
	 public void onPause ()
	 {
		super.onPause();
	 }

	 /**
	  * Builds a drawable name from the region abbreviation, for example "US" becomes "us" and
	  * looks up R.drawable.us; getIdentifier returns 0 when no drawable matches, and then the
	  * drawable named zzzz is used.
	  */
	 private int getFlagImageResourceID() {
		 String imageKey = dCTRL.getRegionAbbreviation().toLowerCase(Locale.ROOT).toString();
		 // A drawable cannot be named "do", because resource names become Java field names and do
		 // is a reserved word, so that key is mapped to "doalt".
		 if(imageKey.equalsIgnoreCase("do"))
			 imageKey = "doalt";

		 int flagId = flagContext.getResources().getIdentifier(imageKey , "drawable", flagContext.getPackageName());
		 if (flagId == 0) {
			 flagId = flagContext.getResources().getIdentifier("zzzz" , "drawable", flagContext.getPackageName());
		 }
		 return flagId;
	 }

	 /**
	  * Re-reads the region from DataController after a pick, so the prefix text and the flag
	  * change together.
	  */
	 public void onRegionSelected() {
		 phoneprefixTextView.setText(dCTRL.getRegionCode());
		 countryFlagView.setImageResource(getFlagImageResourceID());
	 }

	/**
	 * Email mode sends region id 0 and a null phone; phone mode sends the DataController region id
	 * and a null email. After the invite call, the host's progress circle is started.
	 */
	private void onNextClicked(View v) {
			String name = nameTextField.getText().toString();
			if(isEmail)
			{
				String email = emailTextField.getText().toString();
				if(mainHomeActivity != null) {
					mainHomeActivity.inviteVideoConferenceParticipant(name, 0, null, email);

					if(mainHomeActivity != null) {
						mainHomeActivity.startProgressCircle();
					}
				}
			}
			else
			{
				String phone = phoneTextField.getText().toString();
				int phoneRegionId = dCTRL.getRegionId();
				if(mainHomeActivity != null) {
					mainHomeActivity.inviteVideoConferenceParticipant(name, phoneRegionId, phone, null);
					if(mainHomeActivity != null) {
						mainHomeActivity.startProgressCircle();
					}
				}
			}
		}

	 @SuppressWarnings("deprecation")
	@Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		 //Called when dialog fragment created
		 RelativeLayout layout = new RelativeLayout(getActivity());
		 // A bare, untitled, black, full-screen dialog; DialogFragment later sets the view from
		 // onCreateView as its content, replacing this empty layout.
		 layout.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		 Dialog dialog = new Dialog(getActivity());
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(layout);
		 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		 // Set after setContentView so the window fills the screen instead of wrapping its
		 // content.
		 dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		 return dialog;
	 }

	 /**
	  * Posts to the UI thread so it can be called from any thread; it does nothing if the fragment
	  * is detached or no progress bar is set.
	  */
	 public void startProgressCircle() {

		 if (getActivity() != null) {
			 getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_progress != null) {
						m_progress.setVisibility(View.VISIBLE);
						m_progress.animate();
					}
			 	}
			 });
		 }
	 }

	 /**
	  * Mirror of startProgressCircle: hides the bar on the UI thread with the same guards.
	  */
	 public void stopProgressCircle() {

		 if (getActivity() != null) {
			 getActivity().runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 if (m_progress != null) {
						 m_progress.invalidate();
						 m_progress.setVisibility(View.INVISIBLE);
					 }
				 }
			 });
		 }
	 }

	 public void onCloseButtonClicked(View v) {
		 // Allows dismissal even after the host's state has been saved, where plain dismiss would
		 // throw.
		 dismissAllowingStateLoss();
	 }

	 @Override
	 	public void onResume() {
		 super.onResume();
		 // All view lookup and wiring happens here, on every resume, and only once onCreateView
		 // has produced the layout.
		 if (fragmentLayout != null) {
			 phoneTextField = (EditText) fragmentLayout.findViewById(R.id.phoneTextField);
			 phoneTextField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite_phone)));
			 phoneprefixTextView = (TextView) fragmentLayout.findViewById(R.id.phone_prefix_tv);
			 countryFlagView = (ImageButton) fragmentLayout.findViewById(R.id.flag_imageButton);
			 emailTextField = (EditText) fragmentLayout.findViewById(R.id.invite_email_textfield);
			 emailTextField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite_email)));
			 nameTextField = (EditText) fragmentLayout.findViewById(R.id.invite_name_textfield);
			 // One shared watcher re-checks Next on every edit to any of the three fields.
			 emailTextField.addTextChangedListener(filterTextWatcher);
			 phoneTextField.addTextChangedListener(filterTextWatcher);
			 nameTextField.addTextChangedListener(filterTextWatcher);
			 nameTextField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.videocon_entername)));
			 topButton = (Button) fragmentLayout.findViewById(R.id.ModeTopButton);
			 topButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite)));

			 flagContext = countryFlagView.getContext();

			 phoneprefixTextView.setText(dCTRL.getRegionCode());

			 nextButton = (Button) fragmentLayout.findViewById(R.id.nextBtn);
			 nextButton.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
					 onNextClicked(v);
				 }
			 });
			 nextButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite)));

			 closeButton = (ImageButton) fragmentLayout.findViewById(R.id.closeButton);
			 closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 onCloseButtonClicked(v);
				}
			 });

			 // On press, the flag is tinted translucent black; on release, the tint is cleared and
			 // the region picker opens. Returning true consumes every event, so the view never
			 // sees a click.
			 countryFlagView.setOnTouchListener(new View.OnTouchListener() {
				 @Override
				 public boolean onTouch(View v, MotionEvent event) {
					 if (event.getAction() == MotionEvent.ACTION_DOWN) {
						 int filterInt = getResources().getColor(R.color.black_translucent);
						 countryFlagView.setColorFilter(filterInt,PorterDuff.Mode.SRC_ATOP);
					 } else if (event.getAction() == MotionEvent.ACTION_UP) {
						 countryFlagView.clearColorFilter();
						 onRegionClick(v);
					 }
					 return true;
				 }
			 });
			 // Sets Next's state from the fields' current text before the user types anything.
			 checkNextBtnEnabled();
			 LinearLayout emailLayout = (LinearLayout) fragmentLayout.findViewById(R.id.email_layout);
			 LinearLayout phoneLayout = (LinearLayout) fragmentLayout.findViewById(R.id.phone_layout);

			 // Only the row for the current mode is visible; GONE also removes the other row's
			 // space.
			 if (this.isEmail) {
				 emailLayout.setVisibility(View.VISIBLE);
				 phoneLayout.setVisibility(View.GONE);
			 } else {
				 emailLayout.setVisibility(View.GONE);
				 phoneLayout.setVisibility(View.VISIBLE);
			 }
			}
	 	}

		private TextWatcher filterTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkNextBtnEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}

		};

		/**
		 * Enables Next only when the name and the active contact field are both non-empty. For
		 * example, in email mode, name "x" with an empty email gives a disabled button at alpha
		 * 0.5. It relies on the views found in onResume.
		 */
		public void checkNextBtnEnabled() {
			if (isEmail) {
				if ((nameTextField.getText() != null && nameTextField.getText().length() > 0) && (emailTextField.getText() != null && emailTextField.getText().length() > 0)) {
					nextButton.setEnabled(true);
					nextButton.setAlpha((float) 1.0);
				} else {
					nextButton.setEnabled(false);
					nextButton.setAlpha((float) 0.5);
					}
				} else {

					if ((nameTextField.getText() != null && nameTextField.getText().length() > 0) && (phoneTextField.getText() != null && phoneTextField.getText().length() > 0)) {
						nextButton.setEnabled(true);
						nextButton.setAlpha((float) 1.0);
					} else {
						nextButton.setEnabled(false);
						nextButton.setAlpha((float) 0.5);
					}
			}

		}

		public void onRegionClick(View v) {

			// The activity, not this fragment, starts the picker, so result code 99 arrives in the
			// host's onActivityResult.
			Intent i = new Intent(mainHomeActivity, SelectRegionActivity.class);
			mainHomeActivity.startActivityForResult(i, 99);
		}

	/*
     * Utility functions
     */

    private void logExceptions(Exception ex, String message, boolean isContinued, boolean isFatal) {
		// A null, "" or " " message logs only the exception's own message. Otherwise isContinued
		// chooses between the caller's message alone and both messages joined by "(CONT)". Each
		// path then also sends an exception hit flagged fatal or not.
		if (message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")) {
			if (!isContinued)
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": "
					+ message, 'e', "Weyi-RegisterActivit", true);
			else {
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": "
					+ ex.getMessage() + "\n(CONT): " + message, 'e', "Weyi-RegisterActivit", true);
			  }
		}
			else {
			     WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": "
				    + ex.getMessage(), 'e', "Weyi-RegisterActivit", true);
	}
			mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex)).setFatal(isFatal).build());
	}
}
