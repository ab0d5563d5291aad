/*
 * Runs the screen where a user enters a verification code and a new password twice to finish a
 * password reset. onCreate sets up analytics, the crash handler and helper objects, and reads the
 * reset request id from the launching intent. onResume logs the screen view, reloads the UI string
 * table if it is empty, then builds the toolbar, the views and the toolbar listeners in that
 * order. One shared text watcher re-runs onPrepareOptionsMenu on every edit, so the right toolbar
 * button shows only while all three fields hold text. Tapping that button either raises an alert
 * on mismatched passwords or passes the id, code and password to WeyiLogin.passwordReset.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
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
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class RequestResetPasswordActivity extends CustomActionBarActivity {

	private Context mContext;
	private DataController dCTRL;
	/**
	 * Set in setToolbar and reused by onPrepareOptionsMenu, so the right button gets the same
	 * height as the left one.
	 */
	private int toolbarHeight;
	private Tracker mTracker;
	private boolean isDebug;
	private Menu mOptionsMenu;

	private WeyiLogin login;

	private TextView verificationTitle;
	private TextView passwordTitle1;
	private TextView passwordTitle2;
	private EditText verificationField;
	private EditText passwordField1;
	private EditText passwordField2;

	private String screenType = "Activity~";
	private String screenName = "RequestResetPassword";
	/**
	 * Stays 0 when the intent carries no extras, and this value is still sent to passwordReset.
	 */
	private int PwdResetRequestId;


	@Override
	protected int getLayoutResource() {
		return R.layout.activity_request_reset_password;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Init Analytics */
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// The previous default handler is handed to WeyiExceptionHandler along with the tracker,
		// so uncaught exceptions reach both.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		/* ----------------------- Initial VAR ----------------------- */
		mContext = (Context) getApplicationContext();
		dCTRL = new DataController(mContext, this);

		setLeftToolbarBtn(R.drawable.ic_action_close);

		login = new WeyiLogin(mContext, this);

		/*----------------------- check debug mode -----------------------*/
		if (GlobalConstants.DEBUG(mContext)) {
			isDebug = true;
		}

		/* get password reset request id from intent */
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Bundle.getInt returns 0 when key "1011" is absent, so a missing id and an id of 0
            // look the same.
            PwdResetRequestId = extras.getInt("1011");
        }

	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Send analytics log */
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// For example, if getSystemLanguageCode returns "en", the string table is reloaded from
		// "en.json" before any label is looked up.
		if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			// if json is Empty, reload json
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+ ".json");
		}

		// setToolbar must run before the watcher can fire, because onPrepareOptionsMenu reads
		// toolbarHeight and the field references that setToolbar and setView assign.
		setToolbar();
		setView();
		setToolbarListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* ----------------------- UI SETTING ----------------------- */

	private void setToolbar(){

		toolbarHeight = getToolbarHeight();

		// Each label is found by passing the resource string to WeyiUIElementHandler as a key, so
		// the text comes from the loaded language table.
		setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)), toolbarHeight);
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_8)), toolbarHeight);
	}

	private void setView(){

		verificationTitle = (TextView) findViewById(R.id.reset_request_verification_code_title);
		passwordTitle1 = (TextView) findViewById(R.id.reset_request_new_password_title);
		passwordTitle2 = (TextView) findViewById(R.id.reset_request_confirm_password_title);

		verificationField = (EditText) findViewById(R.id.reset_request_verification_code_TextField);
		passwordField1 = (EditText) findViewById(R.id.reset_request_new_password_TextField);
		passwordField2 = (EditText) findViewById(R.id.reset_request_confirm_password_TextField);

		verificationTitle.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_16)));
		passwordTitle1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_12)));
		passwordTitle2.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_13)));

		verificationField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_9)));
		passwordField1.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_10)));
		passwordField2.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_11)));

		// All three fields share one watcher, so an edit to any of them re-checks all three.
		verificationField.addTextChangedListener(watcher);
		passwordField1.addTextChangedListener(watcher);
		passwordField2.addTextChangedListener(watcher);

	}

	private void setToolbarListeners(){

		// Opens ForgotPasswordActivity without calling finish, so this screen stays on the back
		// stack.
		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forward to the request password page
				Intent intent = new Intent(mContext, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The comparison is exact and case-sensitive: "abc" against "abc " counts as a
				// mismatch and shows the alert instead of sending the request.
				if (!passwordField1.getText().toString().equals(passwordField2.getText().toString())) {
					// Warning: password confirmation not matched
					Intent alertIntent = new Intent(mContext, AlertDialogActivity.class);
					// The localized mismatch message travels to AlertDialogActivity under the
					// extra key "1001".
					alertIntent.putExtra("1001",
										 WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_14)));
					startActivity(alertIntent);


				}else{
					// call login class function to proceed reset password request
					login.passwordReset(
							PwdResetRequestId,
							verificationField.getText().toString(),
							passwordField1.getText().toString());

				}

			}
		});
	}

	/* ----------------------- TOOLBAR AND MENU ----------------------- */

	private TextWatcher watcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Calls the menu preparation directly on each keystroke instead of waiting for the
			// system to invalidate the menu.
			onPrepareOptionsMenu(mOptionsMenu);
		}
	};

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		// The menu argument is not read; only the field contents decide. With a code typed but
		// both passwords empty, the button stays hidden.
		if(verificationField.getText().toString().isEmpty() ||
				passwordField1.getText().toString().isEmpty() ||
				passwordField2.getText().toString().isEmpty()) {

			hideRightTextBtn();
		}else{
			setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_4)), toolbarHeight);

		}
		// Returning true tells the framework the menu should be displayed.
		return true;
	}

	/* ----------------------- Exception Handler ----------------------- */

	private void logExceptions(Exception e, String msg, boolean hasMsg, boolean isFatal){
		// A null msg, "" or a single space all count as empty, and then the exception's own
		// message is logged; otherwise hasMsg false puts msg in its place, and hasMsg true logs
		// both, with msg after a "(CONT): " line.
		if (msg == null || msg.equalsIgnoreCase("") || msg.equalsIgnoreCase(" ")) { /* if msg is empty */
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-RequestPassword", true);
		} else { /* if has msg */
			if (!hasMsg) { /* msg as description */
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + msg, 'e', "Weyi-RequestPassword", true);
			} else { // msg as content viewer
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n" + "(CONT): " + msg, 'e', "Weyi-RequestPassword", true);
			}
		}
		// Runs after every branch, so each logged exception also becomes an analytics exception
		// hit flagged with isFatal.
		mTracker.send(new HitBuilders.ExceptionBuilder()
							.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
							.setFatal(isFatal)
							.build());
	}
}
