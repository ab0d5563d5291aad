/*
 * Shows the screen where the user enters a verification code sent to a phone number, with a
 * 60-second countdown before another code may be requested. onResume builds the toolbar and views,
 * clears the resend state and starts the timer. The timer's onFinish sets outOfTime, which is the
 * only condition onResendCodeClick checks before asking WeyiLogin for a new code. Each edit of the
 * code field runs onPrepareOptionsMenu, which shows or hides the toolbar and on-screen next
 * buttons depending on whether the field is empty. Submitting passes the field's text to
 * WeyiLogin.confirmVerificationCode.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.Utilities;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.concurrent.TimeUnit;

public class CodeVerificationActivity extends CustomActionBarActivity{

	private Context mContext;
	private Tracker mTracker;
	private Menu mOptionsMenu;
	private DataController dataController;
	private boolean isDebug;

	private TextView phoneText = null;
	private TextView verificationText;
	private TextView verificationTimerText = null;
	private EditText verificationField = null;
	private TextView verificationResendText;
	private Button next_btn;

	private int toolbarHeight;

	/**
	 * Read from the "1004" intent extra in setView; stays null if that extra is missing, and is
	 * still passed to the resend request in that case.
	 */
	private String phoneNo = null;
	/**
	 * True only after the countdown has finished and before the next resend or resume;
	 * onResendCodeClick ignores taps while it is false.
	 */
	private boolean outOfTime = false;
	private WeyiLogin login;

	/**
	 * Joined with screenName to form the analytics screen name, here "Activity~CodeVerification".
	 */
	private String screenType = "Activity~";
	private String screenName = "CodeVerification";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// The new handler is given the default handler that was installed before it, along with
		// the tracker and application context.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
				mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		mContext = getApplicationContext();
		dataController = new DataController(mContext,this);

		if(GlobalConstants.DEBUG(mContext))
			isDebug = true;

		// Every code request and confirmation on this screen goes through this one WeyiLogin
		// instance, which receives both the application context and this activity.
		login = new WeyiLogin(mContext, this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set screen name.
		mTracker.setScreenName(screenType+screenName);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The string table is loaded lazily: only when the singleton holds no JSON does it set the
		// language and load the file named after the system language code plus ".json", e.g.
		// "en.json" for the code "en".
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dataController.getSystemLanguageCode()+".json");
		}

		// setView must run before the timer starts and before onPause, because the timer callbacks
		// and the keyboard hiding both use views that it looks up.
		setToolbar();
		setView();
		setToolbarListeners();

		// Each resume restarts the countdown from the full 60 seconds with the resend text greyed
		// out, because CountDownTimer.start begins a fresh countdown.
		outOfTime = false;
		verificationResendText.setTextColor(getResources().getColor(R.color.silver));
		timer.start();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.code_verification;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the keyboard that setView forces open, using the code field's window token, which
		// setView assigned during onResume.
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(verificationField.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick and onFinish calls, which would otherwise keep writing
		// to the views of a destroyed activity.
		timer.cancel();
		super.onDestroy();
	}

	private void setToolbar(){
		toolbarHeight = getToolbarHeight();
		// Both toolbar labels use the Android string resource value as a key into the loaded
		// string table.
		setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.back_button)), toolbarHeight);

		//set title in code
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_9)), toolbarHeight);
	}

	private void setView(){
		phoneText = (TextView)findViewById(R.id.verification_phone_number);
		verificationText = (TextView) findViewById(R.id.verification_tv);
		verificationField = (EditText)findViewById(R.id.verification_text);
		verificationResendText = (TextView)findViewById(R.id.verification_resend_text);
		verificationTimerText = (TextView)findViewById(R.id.verification_timer_text);
		next_btn = (Button) findViewById(R.id.verification_next_btn);

		/*show keyboard on entry*/
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open each time the views are set up, so the code can be typed
		// at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);

		Intent intent = getIntent();
		if(intent != null){
			// If the extra is absent or Utilities.isDataGiven rejects it, the phone label keeps
			// the text from the layout.
			phoneNo = intent.getStringExtra("1004");
			if(Utilities.isDataGiven(phoneNo))
				phoneText.setText(phoneNo);
		}

		//set hint in code
		verificationField.setHint("");
		verificationText.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_1)));
		verificationResendText.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_8)));
		next_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.next_button_2)));

		// From here on, every text change in the code field re-evaluates the next-button state
		// through the watcher.
		verificationField.addTextChangedListener(watcher);
	}

	private void setToolbarListeners(){
		// This button starts RegistrationActivity with a new intent and does not finish this
		// screen, because the system back key is disabled here.
		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(mContext, RegistrationActivity.class);
				startActivity(intent);
			}
		});

		// The right toolbar button submits the same way as the on-screen next button; the content
		// root view it passes is not read by onSubmitClick.
		findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSubmitClick(findViewById(android.R.id.content));
					}
				});
	}

	/**
	 * Passes the field's current text unchanged to WeyiLogin, which handles the result; the view
	 * argument is not used.
	 */
	public void onSubmitClick (View v){
		login.confirmVerificationCode(verificationField.getText().toString());
	}

	/**
	 * Left empty so the system back key does nothing; the toolbar's left button opens
	 * RegistrationActivity instead.
	 */
	@Override
	public void onBackPressed(){}

	public void onResendCodeClick (View v){
		// Taps before the countdown ends are ignored. Afterwards, the flag is cleared at once, so
		// repeated taps cannot send more requests before the timer restarts.
		if(outOfTime){

			outOfTime = false;
			verificationResendText.setTextColor(getResources().getColor(R.color.silver));

			//get verification code
			login.requestVerificationCode(phoneNo, true);


			// The confirmation text is the code_verification_1 string with the phone number
			// appended directly; the label ends in a space.
			Intent intent = new Intent(CodeVerificationActivity.this, SuccessDialogActivity.class);
			intent.putExtra("1007",
					WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_1))+
							phoneNo);
			intent.putExtra("1009",
					WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_7)));
			// Shows the success dialog over this screen; the countdown then restarts, so the next
			// resend waits another 60 seconds.
			startActivity(intent);

			timer.start();
		}

	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Re-runs the button logic on each keystroke; onPrepareOptionsMenu never reads the
			// menu argument passed here.
			onPrepareOptionsMenu(mOptionsMenu);
		}
	};

	private void setButtonColor(Button btn, int color){
		// Precondition: the button's background must be a GradientDrawable, otherwise this cast
		// throws ClassCastException.
		GradientDrawable bgShape = (GradientDrawable)btn.getBackground();
		bgShape.setColor(color);
	}

	/**
	 * Runs for 60000 ms with a tick every 500 ms; each tick rewrites the countdown label, and
	 * finishing re-enables resending.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 500){

		@Override
		public void onTick(long millisUntilFinished) {
			// The number shown is the seconds left within the current minute, computed as whole
			// seconds minus whole minutes times 60. For example, 45300 ms gives 45 - 0 = 45, and
			// 60000 ms would give 60 - 60 = 0.
			String text = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_2))+"  "+
					String.format("%d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
							TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))  )+"  "+
					WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_6));
			verificationTimerText.setText(text);
		}

		@Override
		public void onFinish() {
			// Setting the flag and turning the resend text light blue together mark that a new
			// code may now be requested.
			outOfTime = true;
			verificationResendText.setTextColor(getResources().getColor(R.color.lightblue));
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// A non-empty field shows the toolbar next button and enables, reveals and colours the
		// on-screen one; an empty field hides both and disables the on-screen button.
		if(!verificationField.getText().toString().isEmpty()){
			setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(
					getResources().getString(R.string.next_button_2)), toolbarHeight);
			next_btn.setEnabled(true);
			next_btn.setVisibility(View.VISIBLE);
			setButtonColor(next_btn, getResources().getColor(R.color.theme_lightblue));
		} else{
			hideRightTextBtn();
			next_btn.setEnabled(false);
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the screen
			// does not shift as text appears and disappears.
			next_btn.setVisibility(View.INVISIBLE);
		}

		// Returning true lets Android display the menu when it calls this method itself.
		return true;
	}

	@SuppressWarnings("unused")
	private void logExceptions(Exception e, String info, boolean continuing,
							   boolean isFatal) {
		// An info value that is null, empty or a single space counts as no info, and the log then
		// carries the exception description and message. With info, a non-continuing call logs the
		// description plus info, and a continuing call logs the description, the message and then
		// info after "(CONT): ".
		if (info != null && !info.equalsIgnoreCase("")
				&& !info.equalsIgnoreCase(" ")) {
			// if info added
			if (!continuing)
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(),
								e) + ": " + info, 'e', "Weyi-CodeVerificateA", true);
			else
				WeyiLoggingHandler.getInstance()
						.sendLogToHandler(
								SystemUtils.getDescription(Thread.currentThread().getName(),
										e) + ": " + e.getMessage()
										+ "\n(CONT): " + info, 'e', "Weyi-CodeVerificateA",
								true);
		} else
			WeyiLoggingHandler.getInstance().sendLogToHandler(
					SystemUtils.getDescription(Thread.currentThread().getName(), e)
							+ ": " + e.getMessage(), 'e', "Weyi-CodeVerificateA", true);

		// Whichever branch ran above, the exception is also reported to analytics with the given
		// fatal flag.
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
				.setFatal(isFatal)
				.build());
	}
}
