/*
 * Lets the user type a new password twice and send it as a password update. A text watcher on both
 * fields calls onPrepareOptionsMenu, so the Save button in the toolbar shows only while both
 * fields have text. On Save, matching passwords are written into the Provider loaded from
 * preferences, saved locally, then passed to profile.updateProviderPassword. The result comes back
 * as a local broadcast, completed or failed, and the receiver shows it in SuccessDialogActivity.
 * The receiver is registered in onResume and removed in onPause, so results are handled only while
 * this screen is in front.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class ResetPasswordActivity extends CustomActionBarActivity{
	/**
	 * Joined with screenName to form the analytics screen name "Activity~ResetPassword", sent on
	 * each onResume.
	 */
	private String screenType="Activity~";
	private String screenName="ResetPassword";
	private Context mContext;
	private DataController dataController;
	private WeyiPreference pref;
	private Provider provider;
	private WeyiProfile profile;
	private EditText passwordField1;
	private EditText passwordField2;
	private TextView passwordTitle1;
	private TextView passwordTitle2;
	private Menu mOptionsMenu;
	private Tracker mTracker;
	private int toolbarHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
		// Wraps whatever default handler is current, so crashes reach the tracker and are then
		// passed on to the previous handler.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), 
				getApplicationContext()));
		mContext = getApplicationContext();
		dataController = new DataController(mContext, this);
		pref = new WeyiPreference(mContext);
		// The application context serves as the source of intents and strings, and this activity
		// is passed to the controllers as their host.
		profile = new WeyiProfile(mContext, this);
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_reset_password;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName(screenType+screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Loads "<languageCode>.json" only while the shared handler holds no strings; later
		// resumes reuse the strings already loaded.
		if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dataController.getSystemLanguageCode()+".json");
		}
		// setToolbar must run first: it sets toolbarHeight, which onPrepareOptionsMenu later needs
		// to size the Save button.
		setToolbar();
		setView();
		setToolbarListeners();
		// Completed and failed results share one receiver, which tells them apart by action.
		IntentFilter filter = new IntentFilter("com.galtevex.weyiandroid.provider.profilePwdUpdateCompleted");
		filter.addAction("com.galtevex.weyiandroid.provider.profilePwdUpdateFailed");
		LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setToolbar() {
		toolbarHeight=getToolbarHeight();
		// The left toolbar button uses the register_12 text, and setToolbarListeners makes it open
		// AccountActivity.
		setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_12)), toolbarHeight);
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_8)), toolbarHeight);
	}
	
	/**
	 * On failure it shows login_warning_title in both the "1007" and "1009" extras and keeps this
	 * screen open so the user can try again; on success it shows pw_reset_15 and closes this
	 * screen.
	 */
	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.galtevex.weyiandroid.provider.profilePwdUpdateFailed")) {
				Intent intent1 = new Intent(mContext,SuccessDialogActivity.class);
				intent1.putExtra("1007", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.login_warning_title)));
				intent1.putExtra("1009", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.login_warning_title)));
				startActivity(intent1);
			}
			else if (intent.getAction().equals("com.galtevex.weyiandroid.provider.profilePwdUpdateCompleted")) {
				Intent intent2 = new Intent(mContext,SuccessDialogActivity.class);
				intent2.putExtra("1007", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_15)));
				intent2.putExtra("1009", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_15)));
				startActivity(intent2);
				// Only a completed update leaves the screen; the dialog started just before stays
				// on top.
				finish();
			}
		}
	};
	
	private void setView() {
		// If loading fails, the error is logged with no warning text, so logExceptions uses the
		// exception message, and provider keeps its previous value.
		try {
			provider = pref.getPreferences();
		} catch (Exception e) {
			logExceptions(e, null, false, false);
		}
		passwordTitle1 = (TextView) findViewById(R.id.new_password_title);
		passwordTitle2 = (TextView) findViewById(R.id.confirm_password_title);
		passwordField1 = (EditText) findViewById(R.id.new_password_TextField);
		passwordField2 = (EditText) findViewById(R.id.confirm_password_TextField);
		passwordTitle1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_12)));
		passwordTitle2.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_13)));
		passwordField1.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_10)));
		passwordField2.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_11)));
		// One watcher serves both fields, because either edit can change whether Save should show.
		passwordField1.addTextChangedListener(watcher);
		passwordField2.addTextChangedListener(watcher);
	}
	
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			//no need
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			//no need
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Re-checks both fields on every keystroke through the menu reference stored in
			// onCreateOptionsMenu.
			onPrepareOptionsMenu(mOptionsMenu);
		}
	};
	
	private void setToolbarListeners() {
		this.findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, AccountActivity.class);
				startActivity(intent);
			}
		});
		this.findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Exact, case-sensitive comparison; both fields are non-empty here because Save is
				// hidden otherwise.
				if (passwordField1.getText().toString().equals(passwordField2.getText().toString())) {
					// The password is saved locally before the update is sent; a failed save is
					// only logged, and the update request still goes out.
					provider.setM_pwd(passwordField1.getText().toString());
					try {
						pref.save(provider);
					} catch (Exception e) {
						logExceptions(e, null, false, false);
					}
					//call for password reset profile
					profile.updateProviderPassword(provider);
				}
				else {
					// On a mismatch nothing is saved or sent; an alert shows the pw_reset_14 text
					// under the "1001" extra.
					Intent intent = new Intent(mContext, AlertDialogActivity.class);
					intent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_14)));
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the text watcher can re-run onPrepareOptionsMenu after menu creation.
		mOptionsMenu=menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Example: "abc" and "" hide Save; "abc" and "abd" show it, because matching is checked
		// only when Save is clicked.
		if (passwordField1.getText().toString().isEmpty() || passwordField2.getText().toString().isEmpty()) {
			hideRightTextBtn();
		}
		else {
			setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.save_button)), toolbarHeight);
		}
		return true;
	}
	
	/**
	 * Builds one of three log lines: with no warning, or a warning of "" or " ", it gives
	 * "description: exceptionMessage"; with warning "x" and rewriteDetailMsg false it gives
	 * "description: x"; with rewriteDetailMsg true it gives "description:
	 * exceptionMessage\n(CONT): x". Every path also sends an analytics exception hit that holds
	 * only the description, with the given fatal flag.
	 */
	private void logExceptions(Exception e, String warningMsg, boolean rewriteDetailMsg, boolean fatal) {
		String msg="";
		if (warningMsg!=null && !warningMsg.equalsIgnoreCase("") && !warningMsg.equalsIgnoreCase(" ")) {
			if (!rewriteDetailMsg) {
				msg=SystemUtils.getDescription(Thread.currentThread().getName(), e)
						+ ": " + warningMsg;
				WeyiLoggingHandler.getInstance().sendLogToHandler(msg, 'e', "Weyi-ResetPasswordAc", true);
			}
			else {
				msg=SystemUtils.getDescription(Thread.currentThread().getName(), e)
						+ ": " + e.getMessage() + "\n(CONT): " + warningMsg;
				WeyiLoggingHandler.getInstance().sendLogToHandler(msg, 'e', "Weyi-ResetPasswordAc", true);
			}
		}
		else {
			msg=SystemUtils.getDescription(Thread.currentThread().getName(), e)
					+ ": " + e.getMessage();
			WeyiLoggingHandler.getInstance().sendLogToHandler(msg, 'e', "Weyi-ResetPasswordAc", true);
		}
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(
    			SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(fatal)
                .build());
	}
}
