package com.galtevex.weyiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

/**
 * Full-screen alert whose mode comes from the intent extras: it either waits for the network,
 * reports an invalid token, or shows a plain warning. Back is swallowed, so it closes only by its
 * own button or by reconnecting.
 */
public class AlertDialogActivity extends Activity {

	private TextView alert_dialog_title_tv;
	private TextView errorMessageTv;
	private Button alertButton;

	private String alertTitleString;
	private String alertMessageString;

	private boolean networkUnavailable = false;

	private boolean tokenInvalid = false;

	private Context mContext;
	private DataController dCTRL;

	private final Handler mConnectionHandler = new Handler();

	private Tracker mTracker;
	private String screenType = "Activity~", screenName = "AlertDialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* We get the application's default tracker*/
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		/* Initialise exception handler*/
    	Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		// requestWindowFeature must come before setContentView. Requesting a feature after content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert_dialog);

		mContext = getApplicationContext();

		dCTRL = new DataController(mContext, AlertDialogActivity.this);

		alert_dialog_title_tv = (TextView) findViewById(R.id.alert_dialog_title_tv);

		errorMessageTv = (TextView) findViewById(R.id.alert_dialog_msg_tv);
		alertButton = (Button) findViewById(R.id.alert_dialog_ok_btn);

		// set button color here
		((GradientDrawable)alertButton.getBackground()).setColor(getResources().getColor(R.color.dialog_yellow));
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* Set screen name.*/
		mTracker.setScreenName(screenType + screenName);
		/* Send a screen view.*/
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The string table is loaded only once. The file name is the system language code plus
		// ".json", so the code "en" loads "en.json".
		if ( WeyiUIElementHandler.getInstance().isJSONEmpty() ) {
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode() );
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()   + ".json");
		}
		// This runs on every resume, so the intent extras are read again each time.
		setAlertDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mConnectionHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Left empty on purpose so the back key cannot close the alert.
	 */
	@Override
	public void onBackPressed() {
	}

	private void setAlertDialog() {
		Intent intent = getIntent();
		// If an extra is missing, the default is used: false for the flags and null for the
		// message. A null message shows as empty text.
		if (intent != null) {
			alertMessageString = intent.getStringExtra("1001");
			networkUnavailable = intent.getBooleanExtra("1013", false);
			tokenInvalid = intent.getBooleanExtra("1015", false);
		}

		// Network mode takes priority when both flags are set. INVISIBLE hides the button but
		// keeps its space, and only a restored connection closes this mode.
		if (networkUnavailable) {
			alert_dialog_title_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.first_disconnect_1)));
			alertButton.setVisibility(View.INVISIBLE);
			waitForConnection();
		}
		else if (tokenInvalid) {
			alert_dialog_title_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.login_warning_title)));
			alertButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok)));
		} else {
			alert_dialog_title_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)));
			alertButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok)));
		}
		errorMessageTv.setText(alertMessageString);
	}

	/**
	 * With an invalid token the user is sent to StartActivity before this activity closes.
	 * Otherwise the alert just closes.
	 */
	public void onAlertOkBtnClick(View view) {
		if (view.getId() == R.id.alert_dialog_ok_btn) {
			// we know the token is invalid
			// go to start activity
			if (tokenInvalid) {
				Intent ii = new Intent(AlertDialogActivity.this, StartActivity.class);
				startActivity(ii);
				finish();
			}
			else {
				finish();
			}
		}
	}

	/**
	 * Each check posts the next one 2000 ms later. The chain ends when a check finds a
	 * connection, and that check finishes the activity, or when the activity pauses.
	 */
	private void waitForConnection() {

		/* Checks the connection every 2 seconds until it is available*/
		// The Handler is bound to the main thread's looper, since the activity is created there.
		mConnectionHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				boolean result = hasInternetConnection();

				if (result) {
					finish();
				} else {
					waitForConnection();
				}
			}
		}, 2000);
	}

	/**
	 * Check if internet is available
	 *
	 * @return true or false depending on internet availability
	 */
	private boolean hasInternetConnection() {

		// The result is true if wifi or mobile is connected or connecting. The mobile check can
		// only set it to true, never clear it. For example, wifi off and mobile connecting gives
		// true. A null NetworkInfo counts as not connected.
		boolean result = true;
		ConnectivityManager check = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] info = {check.getNetworkInfo(ConnectivityManager.TYPE_WIFI), check.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)};
		if (info[0] != null && info[0].isConnectedOrConnecting()) {
			result = true;
			WeyiLoggingHandler.getInstance().sendLogToHandler("Wifi Present.", 'i', "Weyi-AlertDialogActi", false);
		}
		else {
			result = false;
			WeyiLoggingHandler.getInstance().sendLogToHandler("Wifi not connected.", 'i', "Weyi-AlertDialogActi", false);
		}
		if (info[1] != null && info[1].isConnectedOrConnecting()) {
			result = true;
			WeyiLoggingHandler.getInstance().sendLogToHandler("Mobile Present.", 'i', "Weyi-AlertDialogActi", false);
		}
		else {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Mobile not connected.", 'i', "Weyi-AlertDialogActi", false);
		}

		return result;
	}

	/**
	 * Log exception codes and send them to the analytics tracker
	 * @param e
	 * @param message
	 * @param continuation Should also log the exception message
	 * @param sendToCrashLytics Marks the exception as fatal in the tracker
	 */
	private void logExceptions(final Exception e, final String message, boolean continuation, final boolean sendToCrashLytics) {
		// A null, empty or single-space message falls back to logging only the exception message.
		if (message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")) {
			if (!continuation) {
				// first time exceptions. Log entire message
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" + " " + message, 'e', "Weyi-AlertDialogActi", true);
			}
			else {
				// continuation of old Exception. Include the exception message
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" +  " " + e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-AlertDialogActi", true);
			}
		}
		else {
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ":" + " " + e.getMessage(), 'e', "Weyi-AlertDialogActi", true);
		}

		/* Send the exception to the tracker*/
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
				.setFatal(sendToCrashLytics)
				.build());

	}
}
