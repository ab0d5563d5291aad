/*
 * Shows a dialog-style yes/no prompt whose message comes from the "1002" extra; the prompt
 * switches into a phone-number confirmation mode when the intent carries a "1004" extra. In the
 * plain mode, each button finishes with RESULT_OK and "YES" or "NO" in the "1002" result extra,
 * which the caller reads in onActivityResult. In number mode, the yes button only closes the
 * dialog, while the no button asks WeyiLogin for a verification code for the stored number and
 * leaves the dialog open. Labels come from the WeyiUIElementHandler string table, which is loaded
 * on resume if it is empty.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class ConfirmationDialogActivity extends Activity{

	private Context mContext;
	private Tracker mTracker;
	private DataController dataController;
	private boolean isDebug;

	private TextView alertConfirmTitle;
	private Button rightBtn;
	private Button leftBtn;
	private TextView errorMessageTv = null;
	private WeyiLogin login;

	/**
	 * Set only when the intent has the "1004" extra; it changes both the button labels and what
	 * each button does.
	 */
	private boolean confirmNumber = false;
	private String phoneNo;

	private String screenType = "Activity~";
	private String screenName = "ConfirmationDialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
				mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		// Must come before setContentView, because Android rejects window features requested after
		// the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = getApplicationContext();
		dataController = new DataController(mContext,this);

		if(GlobalConstants.DEBUG(mContext))
			isDebug = true;

		login = new WeyiLogin(mContext, this);

		// The layout is set once here, while views are looked up and filled on every resume.
		setContentView(R.layout.activity_confirmation_dialog);
	}

	@Override
	public void onBackPressed(){}

	@Override
	protected void onResume() {
		super.onResume();

		// Set screen name.
		mTracker.setScreenName(screenType+screenName);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Loads the string table only if it is empty, choosing the file by the system language
		// code, e.g. "en.json" for "en".
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dataController.getSystemLanguageCode()+".json");
		}

		setView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setView(){
		alertConfirmTitle = (TextView) findViewById(R.id.alert_confirm_title_tv);
		errorMessageTv = (TextView)findViewById(R.id.alert_confirm_msg_tv);

		// The field names and ids cross over: rightBtn holds the "no" button and leftBtn holds the
		// "yes" button, which matters when reading onConfirmDialogBtnClick.
		rightBtn = (Button)findViewById(R.id.alert_confirm_no_btn);
		leftBtn = (Button) findViewById(R.id.alert_confirm_yes_btn);

		// Both buttons get the same yellow fill through setButtonColor, so both need
		// GradientDrawable backgrounds.
		setButtonColor(rightBtn, getResources().getColor(R.color.dialog_yellow));
		setButtonColor(leftBtn, getResources().getColor(R.color.dialog_yellow));

		Intent intent = getIntent();
		if(intent != null){
			String text = intent.getStringExtra("1002");

			alertConfirmTitle.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)));
			errorMessageTv.setText(text);
			leftBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_yes)));
			rightBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)));

			// Number mode overrides the title and both button labels that were set just above.
			if(intent.getExtras().containsKey("1004")) {
				confirmNumber = true;
				alertConfirmTitle.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_9)));
				leftBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_button)));
				rightBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok)));

				// phoneNo stays null in the plain mode and is read only by the no button in number
				// mode.
				phoneNo = intent.getStringExtra("1004");
			}
		}
	}

	private void setButtonColor(Button btn, int color){
		// Precondition: the button background must be a GradientDrawable, or this cast throws
		// ClassCastException.
		GradientDrawable bgShape = (GradientDrawable)btn.getBackground();
		bgShape.setColor(color);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		// Returning true lets Android display the inflated menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The action_settings item is consumed here with no further action; every other item
			// goes to the superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onConfirmDialogBtnClick (View v){
		Intent intent = new Intent();

		// Dispatches on the id of the clicked button, which must be one of the two buttons looked
		// up in setView; any other id does nothing.
		switch (v.getId()){
			case R.id.alert_confirm_no_btn:
				// In number mode this requests a code with the flag set to false (the resend path
				// on the code screen passes true), and the dialog stays open; otherwise the caller
				// receives "NO".
				if(confirmNumber)
					login.requestVerificationCode(phoneNo, false);
				else{
					intent.putExtra("1002", "NO");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;

			case R.id.alert_confirm_yes_btn:
				// In number mode the dialog closes without calling setResult, so the caller sees
				// RESULT_CANCELED; otherwise the caller receives "YES".
				if(confirmNumber)
					finish();
				else{
					intent.putExtra("1002", "YES");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
		}
	}
	@SuppressWarnings("unused")
	private void logExceptions(Exception e, String info, boolean continuing,
							   boolean isFatal) {
		// Null, empty or single-space info logs the description with the exception message.
		// Otherwise, a non-continuing call logs the description with info, and a continuing call
		// adds both the message and info after "(CONT): ".
		if (info != null && !info.equalsIgnoreCase("")
				&& !info.equalsIgnoreCase(" ")) {
			// if info added
			if (!continuing)
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(),
								e) + ": " + info, 'e', "Weyi-ConfirmationDiA", true);
			else
				WeyiLoggingHandler.getInstance()
						.sendLogToHandler(
								SystemUtils.getDescription(Thread.currentThread().getName(),
										e) + ": " + e.getMessage()
										+ "\n(CONT): " + info, 'e', "Weyi-ConfirmationDiA",
								true);
		} else
			WeyiLoggingHandler.getInstance().sendLogToHandler(
					SystemUtils.getDescription(Thread.currentThread().getName(), e)
							+ ": " + e.getMessage(), 'e', "Weyi-ConfirmationDiA", true);

		// Every call also sends the exception to analytics with the given fatal flag.
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
				.setFatal(isFatal)
				.build());
	}
}
