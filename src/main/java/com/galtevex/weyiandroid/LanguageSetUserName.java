/*
 * Asks for the user's name as written in a chosen language, reached from the proficiency screen
 * with that language in the intent extras. Each onResume loads localized strings if none are
 * loaded yet, sets the toolbar title, then setView reads the extras and prefills the field from
 * stored preferences. Save with an empty name shows an alert. Otherwise, CallingActivity decides
 * the next step: update the provider language through WeyiProfile and open LanguageSkillActivity
 * or AccountActivity, or go to SplashActivity without saving. Back and toolbar-home both reopen
 * ProficiencyActivity with the same extras and finish.
 */
package com.galtevex.weyiandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class LanguageSetUserName extends CustomActionBarActivity{

	private Context mContext;
	private Tracker mTracker;
	
	EditText name_edt;
	TextView name_tv;
	Button clear_btn, save_btn;

	private String screenType = "Activity~";
	private String screenName = "LanguageSetUser";
	
	ProgressDialog progress;
	WeyiPreference pref;
	private DataController dCTRL;
	private String callingActivity;
	private int languageId;
	private boolean forSystemLanguage;
	private String languageName;
	/**
	 * Filled from the "Setting" extra with default false, and forwarded only when true.
	 */
	private Boolean inSettings;
	private int proficiencyId;
	private boolean isDebug;
	private int toolbarHeight;
	
	Provider provider;
	WeyiProfile profile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        // Chains the previous default handler into WeyiExceptionHandler so crashes are reported to
        // the tracker.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
        mContext = getApplicationContext();
     
        setLeftToolbarBtn(R.drawable.ic_action_back_small);
        
        dCTRL = new DataController(mContext, this);  
        
        // isDebug is only ever set to true here; otherwise it keeps its default false.
        if(GlobalConstants.DEBUG(mContext))
		{
			this.isDebug = true;
		}
		profile = new WeyiProfile(mContext, this);
		pref = new WeyiPreference(mContext);
		provider = new Provider();
		progress = new ProgressDialog(this);
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        /*
         *  Load the Localised Language Values
         */
        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			// Runs only while the localized string table is empty; the file name is the system
			// language code plus ".json", for example "en" gives "en.json".
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+ ".json");
        }
        
        // Title and view are rebuilt on each resume, after the strings have loaded, so localized
        // text is available.
        setToolbar();
		setView();
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
	}
	
	/**
	 * After the default back handling, reopens ProficiencyActivity with the language extras it
	 * needs to restore its state, then finishes this screen.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		Intent proficiency = new Intent(this, ProficiencyActivity.class);
		proficiency.putExtra("CallingActivity", callingActivity);
		proficiency.putExtra("SystemLanguage", forSystemLanguage);
		proficiency.putExtra("LanguageId", languageId);
		proficiency.putExtra("LanguageName", languageName);
		if(inSettings)
			proficiency.putExtra("Setting", true);
		startActivity(proficiency);
		this.finish();
	}
	
	private void setToolbar()
	{
		toolbarHeight = getToolbarHeight();
		
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.add_name_1)), toolbarHeight);
		recenterMainTitle(0,90);
	}
	
	private void setView()
	{
		// Without extras, the fields keep their previous or default values.
		Bundle previousScreen = getIntent().getExtras();
		if (previousScreen!=null)
		{
			this.callingActivity = previousScreen.getString("CallingActivity");
			this.forSystemLanguage = previousScreen.getBoolean("SystemLanguage");
			this.languageId = previousScreen.getInt("LanguageId");
			this.proficiencyId = previousScreen.getInt("ProficiencyId");
			this.languageName = previousScreen.getString("LanguageName");
			this.inSettings = previousScreen.getBoolean("Setting", false);
		}

		name_tv = (TextView) findViewById(R.id.username_tv);
		name_edt = (EditText) findViewById(R.id.username_edit);
		clear_btn = (Button) findViewById(R.id.username_clear_edit_btn);
		save_btn = (Button) findViewById(R.id.username_save_btn);

		try
		{
			// Replaces the empty Provider with the stored one; any exception is logged and the
			// label and field stay as they were.
			provider = pref.getPreferences();
			// The label reads add_name_2, then the language name, then add_name_3, joined by
			// spaces.
			name_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.add_name_2))
				+ " " + languageName + " " + 
				WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.add_name_3)));
			name_edt.setText(provider.m_name);
		}
		catch(Exception ex)
		{
			logExceptions(ex, null, false, false);
		}
		
		save_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.save_button)));
		// setButtonColor requires the save button's background to be a GradientDrawable.
		setButtonColor(save_btn, getResources().getColor(R.color.theme_lightblue));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		
		// Toolbar home does the same navigation as back, without calling super.onBackPressed.
		if (id == android.R.id.home) 
		{
			Intent proficiency = new Intent(this, ProficiencyActivity.class);
			proficiency.putExtra("CallingActivity", callingActivity);
			proficiency.putExtra("SystemLanguage", forSystemLanguage);
			proficiency.putExtra("LanguageId", languageId);
			proficiency.putExtra("LanguageName", languageName);
			if(inSettings)
				proficiency.putExtra("Setting", true);
			startActivity(proficiency);
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);		
	}
	
	public void onClearUserNameClick(View v)
	{
		name_edt.setText("");
	}
	
	public void onSaveUserNameClick(View v)
	{
		String name = name_edt.getText().toString();
		
		// Only an exactly empty string triggers the alert; a name made of spaces goes on to be
		// saved.
		if(name.equalsIgnoreCase(""))
		{
			Intent alert = new Intent(this, AlertDialogActivity.class);
			// AlertDialogActivity receives its message under the extra key "1001".
			alert.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_3)));			
			startActivity(alert);
		}
		else
		{
			// Matched case-insensitively; both named callers save through updateProviderLanguage
			// with the language and proficiency ids from the extras.
			if(callingActivity.equalsIgnoreCase("LanguageSkillActivity"))
			{
				profile.updateProviderLanguage(languageId, proficiencyId, name);
				
				Intent lang = new Intent(mContext, LanguageSkillActivity.class);
				if(inSettings)
					lang.putExtra("Setting", true);
				startActivity(lang);
			}
			else if(callingActivity.equalsIgnoreCase("AccountActivity"))
			{				
				profile.updateProviderLanguage(languageId, proficiencyId, name);
				
				Intent account = new Intent(mContext, AccountActivity.class);
				startActivity(account);
			}
			else
			{				
				Intent main = new Intent(mContext, SplashActivity.class);
				startActivity(main);
			}
		}
	}
	
	/*
	 * Utility functions
	 */
	
	@SuppressWarnings("deprecation")
	private void setButtonColor(Button bt, int color)
	{
		GradientDrawable bgShape = (GradientDrawable) bt.getBackground();
		bgShape.setColor(color);
	}
	
	/**
	 * setView passes a null message, so its failures take the last branch and log the exception's
	 * own message.
	 */
	private void logExceptions(Exception ex, String message, boolean isContinued, boolean isFatal)
	{
		if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" "))
		{
			if(!isContinued)
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + 
						message, 'e', "Weyi-LanguageSetUser", true);
			else
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + 
						ex.getMessage() + "\n(CONT): " + message, 'e', "Weyi-LanguageSetUser", true);
		}
		else
		{
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + 
					ex.getMessage(), 'e', "Weyi-LanguageSetUser", true);
		}
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex)).setFatal(isFatal).build());
	}

	
	@Override
	protected int getLayoutResource() {
		// Supplies the layout that the base toolbar activity inflates.
		return R.layout.language_set_username;
	}
}
