/*
 * Drives the registration screen: the user enters e-mail, phone and password, picks a region, can
 * open the provider agreement, and submits through WeyiLogin.register. onCreate takes the
 * analytics tracker, installs WeyiExceptionHandler around the previous default handler, and builds
 * the DataController, WeyiLogin and WeyiProfile helpers. Each onResume reports a screen view,
 * loads strings if needed, rebuilds the view and registers a local broadcast receiver, which
 * onPause unregisters. onWeyiConditionsClick asks the profile for the agreement link and sets
 * termsSelected, and the weblinkRetrieved broadcast later opens WebViewActivity with that URL.
 * Back and the toolbar back button open a confirmation dialog with request code 1, and a yes
 * answer cancels the registration and returns to StartActivity.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*  This class handles the layout of the RegistrationActivity and the UI controls of the activity.
*/

public class RegistrationActivity extends CustomActionBarActivity {
	
	private Menu mOptionsMenu;	  
	private ImageButton flag_imageBtn;
	WeyiLogin weyiLogin;
	private EditText email_Edt_Field = null;
	private EditText phone_Edt_Field = null;
	private EditText password_Edt_Field = null;
	private ImageView emailImage, phoneImage, passwordImage;
	private TextView  phone_prefix_tv= null;
	/**
	 * Set by onWeyiConditionsClick and cleared by webLinkReceiver once it attaches the title, so
	 * only the first web-link broadcast after an agreement click carries the agreement title.
	 */
	private Boolean termsSelected = false;
	private TextView  terms_tv1 = null, 
			          terms_tv2 = null;
	private Context flagContext;
	private Button nextBtn;
	private DataController dataController;
	private boolean isDebug;
	private Context mContext;
	/**
	 * Supplies the agreement link: onWeyiConditionsClick calls it, and webLinkReceiver reads
	 * getRequestedURL from it.
	 */
	WeyiProfile profile;
	private int toolbarHeight;
	/**
	 * Taken from the application in onCreate and used for screen views and exception reports.
	 */
	private Tracker mTracker;
	/**
	 * Concatenated with screenName into the reported screen name "Activity~Registration".
	 */
	private String screenType = "Activity~";
	private String screenName = "Registration";

	/** Re-evaluates the next button whenever one of the input fields changes */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			// Any edit in the three watched fields re-runs the next-button check over all of them.
			onPrepareOptionsMenu(mOptionsMenu);
		}

		@Override
		public void afterTextChanged(Editable editable) {}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance and hook up crash reporter
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Install the app's uncaught exception handler
		final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler weyiHandler = new WeyiExceptionHandler(
			mTracker, originalHandler, getApplicationContext());
		Thread.setDefaultUncaughtExceptionHandler(weyiHandler);
        // Sets the fade animations for the transition into this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        mContext = getApplicationContext();
        /** Initialize data controller */
        dataController = new DataController(mContext, RegistrationActivity.this); 
        if(GlobalConstants.DEBUG(mContext)) {
        	isDebug = true;
        }  
        weyiLogin = new WeyiLogin(mContext, RegistrationActivity.this);
        profile = new WeyiProfile(mContext, this);
    }
    
   
	@Override
	protected void onResume() {
		super.onResume();
		// Reports a screen view on every resume, not only on creation.
		mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, 
					dataController.getSystemLanguageCode() + ".json");
		}
		setToolbar();
		setView();
		setToolbarListeners();
		// Registered here and unregistered in onPause, so a weblinkRetrieved broadcast sent while
		// this activity is paused is not delivered to it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galtevex.weyiandroid.provider.weblinkRetrieved");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				webLinkReceiver, filter);
	}
	
	   
    @Override 
    protected void onPause() {
    	super.onPause();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(
    			webLinkReceiver);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back does not leave directly: the confirmation text goes under key "1002", and request
		// code 1 routes the answer to onActivityResult.
		Intent i = new Intent(this, ConfirmationDialogActivity.class);
		i.putExtra("1002",
				WeyiUIElementHandler.getInstance().stringForKey(
				getResources().getString(R.string.profile_register_7)));
		startActivityForResult(i, 1);
	}
	
	/*
	 * Sets height, title and the left button.
	 */
	private void setToolbar() {
		// Stores the toolbar height and passes it to setMainTitle along with the localized title.
		toolbarHeight = getToolbarHeight();
		setLeftImageBtn(R.drawable.ic_action_back_small);
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(
				getResources().getString(R.string.register_1)), toolbarHeight);
	}
	
	
	/** Sets the XML UI element text */
	private void setView() {
		emailImage = (ImageView) findViewById(R.id.register_emailImage);
		phoneImage = (ImageView) findViewById(R.id.register_phoneImage);
		passwordImage = (ImageView) findViewById(R.id.register_passwordImage);
		phone_prefix_tv = (TextView) findViewById(R.id.register_phone_prefix_tv);
		phone_prefix_tv.setText(dataController.getRegionCode());
		terms_tv1 = (TextView) findViewById(R.id.register_termsAndConditions_text1);
		terms_tv2 = (TextView) findViewById(R.id.register_termsAndConditions_text2);
		terms_tv1.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_28)));
		terms_tv2.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_7)));
		flag_imageBtn = (ImageButton) findViewById(R.id.register_flag_imageButton);
		// flagContext must be set before getFlagImageResourceID runs on the next line.
		flagContext = flag_imageBtn.getContext();
		flag_imageBtn.setImageResource(getFlagImageResourceID());
		email_Edt_Field = (EditText) findViewById(R.id.register_emailTextField);
		phone_Edt_Field = (EditText) findViewById(R.id.register_phoneTextField);
		password_Edt_Field = (EditText) findViewById(R.id.register_passwordField);
		// The tag is null only the first time setView sees this field; once it is set to TRUE,
		// later resumes skip the default text and saved-preference prefill, so the user's edits
		// survive.
		boolean firstView = email_Edt_Field.getTag() == null;
		email_Edt_Field.setTag(Boolean.TRUE);
		if (firstView) {
			// On the first view the e-mail field gets the register_2 text, which the preference
			// prefill below replaces when getPreferences succeeds; the password field keeps the
			// register_3 text.
			email_Edt_Field.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_2)));
			password_Edt_Field.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_3)));
		}
		nextBtn = (Button) findViewById(R.id.register_nextBtn);
		setButtonColor(nextBtn, getResources().getColor(R.color.theme_lightblue));
		setListener();
		// Hidden and disabled on every resume until onPrepareOptionsMenu sees all three fields
		// filled.
		nextBtn.setEnabled(false);
		nextBtn.setVisibility(View.INVISIBLE);
		WeyiPreference pref = new WeyiPreference(mContext);
		Provider customer =  new Provider();
		if (firstView) {
			try {
				// If loading preferences throws, the exception is logged with no address and as
				// non-fatal, and the fields keep their default text.
				customer = pref.getPreferences();
				email_Edt_Field.setText(customer.m_email);
				phone_Edt_Field.setText(customer.m_tel);
			} catch (Exception ex) {
				logExceptions(ex, null, false, false);
			}
		}
		
    	// The watchers are attached after the prefill above, so the prefill itself does not
    	// trigger the button check.
    	email_Edt_Field.addTextChangedListener(watcher);
    	phone_Edt_Field.addTextChangedListener(watcher);
    	password_Edt_Field.addTextChangedListener(watcher);
	}
	
	private void setToolbarListeners() {
		findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the same confirmation as onBackPressed, with request code 1.
				Intent i = new Intent(mContext, ConfirmationDialogActivity.class);
				i.putExtra("1002",
						WeyiUIElementHandler.getInstance().stringForKey(
						getResources().getString(R.string.profile_register_7)));
				startActivityForResult(i, 1);
			}
		});
	}
	
	private void setListener() {
        flag_imageBtn.setOnTouchListener(new View.OnTouchListener()
		{
		  @Override
		  public boolean onTouch(View v, MotionEvent event)
		  {
			  if (event.getAction() == MotionEvent.ACTION_DOWN)
			  {
				  // ACTION_DOWN tints the flag with a translucent black overlay; ACTION_UP clears
				  // it and opens the region picker. Returning true consumes the whole gesture.
				  flag_imageBtn.setColorFilter(getResources().getColor(R.color.black_translucent) , PorterDuff.Mode.SRC_ATOP);
			  } 
			  else if (event.getAction() == MotionEvent.ACTION_UP)
			  {
				  flag_imageBtn.clearColorFilter();
				  onRegionClick(v);
			  }
			  return true;
		  }
		});
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    /**
    *  Opens the region picker, passing the entered fields along
    */
    
    public void onRegionClick(View view) {
    	Intent i =new Intent(RegistrationActivity.this, SelectRegionActivity.class);
    	i.putExtra("1010", email_Edt_Field.getText().toString());
    	i.putExtra("1004", phone_Edt_Field.getText().toString());
    	i.putExtra("1011", password_Edt_Field.getText().toString());
    	// Request code 2 makes onActivityResult refresh the prefix and flag when the picker
    	// returns.
    	startActivityForResult(i, 2);
    }
    
	private BroadcastReceiver webLinkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the weblinkRetrieved action that onResume registered for. The URL comes
			// from profile.getRequestedURL and is passed under key "1008".
			if (intent.getAction().equals(
					"com.galtevex.weyiandroid.provider.weblinkRetrieved")) {
				String url = profile.getRequestedURL();
				Intent i = new Intent(mContext, WebViewActivity.class);
				i.putExtra("1008", url);
				// The agreement title is attached under "1009" only when the link was requested by
				// onWeyiConditionsClick.
				if (termsSelected) {
					i.putExtra("1009",
							WeyiUIElementHandler.getInstance().stringForKey(
									getResources().getString(
											R.string.register_7)));
					termsSelected = false;
				}
				startActivity(i);
			}
		}
	};
	
	public void onWeyiConditionsClick(View view) {
		// No activity starts here; WebViewActivity is opened by webLinkReceiver when the
		// weblinkRetrieved broadcast arrives, and that receiver reads termsSelected.
		profile.getProviderAgreementWebUrl();
		termsSelected = true;
	}
   
    /**
    *  Validates the entered fields and starts a new registration through WeyiLogin
    */
    
    public void onGoClick(View view) {
    	String message = "";
    	if (!isEmailValid(email_Edt_Field.getText().toString())) {
    		String text = getResources().getString(R.string.register_11);
    		message = WeyiUIElementHandler.getInstance().stringForKey(text);
    	} else if (!isPasswordValid(password_Edt_Field.getText().toString())) {
			String text = getResources().getString(R.string.pw_reset_17);
			message = WeyiUIElementHandler.getInstance().stringForKey(text);    		
    	} else {
        	String email = email_Edt_Field.getText().toString();
    		String password = password_Edt_Field.getText().toString();
    		String ccode = phone_prefix_tv.getText().toString();
    		String mobileno = phone_Edt_Field.getText().toString();
    		// The country code is the prefix text currently shown, while the region is sent as
    		// DataController's numeric region id.
    		int regionCode = dataController.getRegionId();
    		weyiLogin.register(email, ccode, mobileno, password, regionCode);
    	}
    	// An alert opens only when one of the checks above set a message, passing it under key
    	// "1001".
    	if (!message.isEmpty()) {
		   	Intent i = new Intent(this, AlertDialogActivity.class);
		   	i.putExtra("1001", message);
	    	startActivity(i);
    	}
	}
    /**
    *  Static method to validate the email passed through from register method
    */
    
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$" ;
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    
    public static boolean isPasswordValid(String password) {
        // True for six or more characters: "abcdef" passes and "abcde" fails.
        return (password.length() > 5) ? true : false;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu argument is not read here, so the result depends only on whether all three
		// fields hold any text, whitespace included.
		if (!password_Edt_Field.getText().toString().isEmpty() && 
			!email_Edt_Field.getText().toString().isEmpty() && 
			!phone_Edt_Field.getText().toString().isEmpty()) {
				nextBtn.setEnabled(true);
				nextBtn.setVisibility(View.VISIBLE);
		} else {
			nextBtn.setEnabled(false);
			nextBtn.setVisibility(View.INVISIBLE);
		}
		return true;
	}
	
   	private int getFlagImageResourceID() {
		// Lowercases the region abbreviation and maps "do" to "doalt", since do is a Java keyword
		// and cannot name a resource; a name with no drawable gives 0 and falls back to "zzzz".
		String regionAbbr = dataController.getRegionAbbreviation().toLowerCase(Locale.ROOT).toString();
		if (regionAbbr.equalsIgnoreCase("do"))
			regionAbbr = "doalt";
		int flagRid = flagContext.getResources().getIdentifier(regionAbbr.toString(),
				"drawable", flagContext.getPackageName());
		if (flagRid == 0)
			flagRid = flagContext.getResources().getIdentifier("zzzz", 
					"drawable", flagContext.getPackageName());
		return flagRid;
   	}
   	
	private void setButtonColor(Button button, int color) {
		// The background must be a GradientDrawable for this cast to succeed.
		GradientDrawable drawable = (GradientDrawable) button.getBackground();
		drawable.setColor(color);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the back confirmation. Only when the returned "1002" text equals
		// confirm_dialog_yes_text is the registration cancelled, StartActivity started and this
		// activity finished; any other answer keeps the form.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String message = data.getStringExtra("1002");
				if (message.equals(getResources().getString(R.string.confirm_dialog_yes_text))) {
					weyiLogin.cancelRegistration();
					startActivity(new Intent(mContext, StartActivity.class));
					finish();
				}
			}
		}
        // Refreshes the prefix and flag from DataController after the region picker returns,
        // whatever its result code.
        if (requestCode == 2) {
        	phone_prefix_tv.setText(dataController.getRegionCode());
        	flag_imageBtn.setImageResource(getFlagImageResourceID());
        }
    }
    
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_registration_update;
	}
	
	/**
	 * Builds one of three log lines. A non-blank address without data gives "description:
	 * address"; a non-blank address with data gives "description: message", then "(CONT): address"
	 * on a new line. A null, empty or single-space address gives "description: message". The
	 * exception is then sent to the tracker with the given fatal flag.
	 */
	private void logExceptions(Exception exception, String address,
			boolean hasData, boolean fatal) {
		if (address != null && !address.equalsIgnoreCase("")
				&& !address.equalsIgnoreCase(" ")) {
			if (!hasData) {
				WeyiLoggingHandler
						.getInstance()
						.sendLogToHandler(
								SystemUtils.getDescription(Thread
										.currentThread().getName(), exception)
										+ ": " + address, 'e',
								"Weyi-RegistrationAct", true);
			} else {
				WeyiLoggingHandler
						.getInstance()
						.sendLogToHandler(
								SystemUtils.getDescription(Thread
										.currentThread().getName(), exception)
										+ ": " + exception.getMessage()
										+ "\n(CONT): " + address, 'e',
								"Weyi-RegistrationAct", true);
			}
		} else {
			WeyiLoggingHandler
					.getInstance()
					.sendLogToHandler(
							SystemUtils.getDescription(Thread.currentThread()
									.getName(), exception) + ": "
									+ exception.getMessage(), 'e',
							"Weyi-RegistrationAct", true);
		}
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(
						SystemUtils.getDescription(Thread.currentThread()
								.getName(), exception)).setFatal(fatal).build());
	}
}
