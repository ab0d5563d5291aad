/*
 * Runs the screen for editing the provider name kept in WeyiPreference. In onResume it logs the
 * screen view, reloads the UI strings if needed, sets the toolbar, fills the name field from
 * stored preferences and wires the buttons. A shared text watcher shows the save button only while
 * the field holds text. Save writes the name into the Provider object, stores it, pushes it
 * through WeyiProfile.updateProviderName and closes the screen; the left button closes without
 * saving.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class ResetNameActivity extends CustomActionBarActivity {
	
	private Context mContext;
	private DataController dCTRL;
	private int toolbarHeight;
	private Tracker mTracker;
	private boolean isDebug;
	private WeyiPreference pref;
	/**
	 * Loaded in setView and reused by the save handler, so saving changes the same object that
	 * filled the field.
	 */
	private Provider provider;
	private WeyiProfile profile;
	private Menu mOptionsMenu;

	private EditText nameField;
	
	private String screenType = "Activity~";
	private String screenName = "ResetName";

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_reset_name;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Init Analytics */
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));  
        
        /* ----------------------- Initial VAR ----------------------- */
        mContext = (Context) getApplicationContext();
		dCTRL = new DataController(mContext, this);
		pref = new WeyiPreference(mContext);
		// Gets the activity as well as the application context, which updateProviderName may use
		// later.
		profile = new WeyiProfile(mContext, this);

        /*----------------------- check debug mode -----------------------*/        
        
        if (GlobalConstants.DEBUG(mContext)) {
        	isDebug = true;
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/* Send analytics log */
		mTracker.setScreenName(screenType + screenName); 
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());      
		
		if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			// if json is Empty, reload json
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+ ".json");		
		}
		
		/* set warning toolbar btn */
		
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
		// SetUp Stationary Text Buttons
		setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_button)), toolbarHeight);
		
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_cell_2)), toolbarHeight); 
	}
	
	private void setView(){
		try {
			// A failure here is logged as non-fatal with no extra message, and setView goes on
			// with whatever provider already holds.
			provider = pref.getPreferences();
		} catch (Exception e) {
			logExceptions(e, null, false, false);
		} 
		nameField = (EditText) findViewById(R.id.name_TextField);
		
		// A stored name is prefilled; if m_name is "", the localized hint is shown instead.
		if(!provider.m_name.equalsIgnoreCase("")){
		
			nameField.setText(provider.m_name);
		
		}else{
		
			nameField.setHint(WeyiUIElementHandler
								.getInstance()
									.stringForKey(getResources()
									.getString(R.string.profile_register_2)));
			
		}
		
		// The watcher is attached after setText, so filling in the stored name does not itself
		// trigger a menu update.
		nameField.addTextChangedListener(watcher);
	}
	
	private void setToolbarListeners(){

		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{			
				// The name is set before pref.save so the stored copy carries the new value; if
				// saving throws, the error is logged and the profile update and finish still run.
				provider.setM_name(nameField.getText().toString());
				try {
					pref.save(provider);
				} catch (Exception e) {
					logExceptions(e, null, false, false);
				}
				profile.updateProviderName(provider);
				finish();					
			}
		});
	}
	

	
	/* ----------------------- TOOLBAR AND MENU ----------------------- */

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		// Keeps the menu so the watcher has one to pass to onPrepareOptionsMenu; the inflated
		// resource is menu_empty, and the buttons live in the custom toolbar instead.
		mOptionsMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_empty, menu);

		return true;
	}

	private TextWatcher watcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			onPrepareOptionsMenu(mOptionsMenu);
		}
	};

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		// Any non-empty text, even a single space, shows the save button; clearing the field hides
		// it.
		if(nameField.getText().toString().isEmpty()) {
			hideRightTextBtn();
		}else{
			setRightTextBtn(WeyiUIElementHandler
					.getInstance()
					.stringForKey(getResources()
							.getString(R.string.save_button)), toolbarHeight);

		}



		return true;
	}

	
	/* ----------------------- Exception Handler ----------------------- */
	
	private void logExceptions(Exception e, String msg, boolean hasMsg, boolean isFatal){
		// Same three-way message choice as the reset screens, logged at level 'e' under the tag
		// "Weyi-ResetNameActivi", followed by an analytics exception hit.
		if (msg == null || msg.equalsIgnoreCase("") || msg.equalsIgnoreCase(" ")) { /* if msg is empty */
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-ResetNameActivi", true); 
		} else { /* if has msg */
			if (!hasMsg) { /* msg as description */
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + msg, 'e', "Weyi-ResetNameActivi", true);  
			} else { // msg as content viewer
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n" + "(CONT): " + msg, 'e', "Weyi-ResetNameActivi", true); 
			}
		}
		mTracker.send(new HitBuilders.ExceptionBuilder()
							.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
							.setFatal(isFatal)
							.build());
	}
}
