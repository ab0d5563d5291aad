/*
 * Shows either the system languages or the provider languages, chosen by the "SystemLanguage"
 * extra, and acts on the row the user taps. onCreate asks WeyiProfile to fetch the matching list.
 * The two receivers that onResume registers and onPause removes then read that list back from the
 * profile, keep its JSON array and fill the ListView. Tapping a system language stores it through
 * DataController, updates the profile, reloads the UI strings and finishes with RESULT_OK. Tapping
 * a provider language opens ProficiencyActivity. Back navigation picks its next screen from the
 * "CallingActivity" extra.
 */
package com.galtevex.weyiandroid;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLanguageActivity extends CustomActionBarActivity {
	/**
	 * Display text of the tapped row, read back from the adapter; in system-language mode it goes
	 * back to the caller under the "1006" extra.
	 */
	private String selectedLanguage;
	private Context mContext;
	private boolean isDebug;
	private DataController dCTRL;
	/**
	 * From the "Setting" extra, false when absent; when true it is passed on as "Setting" to
	 * LanguageSkillActivity or ProficiencyActivity.
	 */
	private Boolean inSettings;
	/**
	 * Read from the "SystemLanguage" extra; it decides which list is fetched, the analytics screen
	 * name, where back navigation leads and what a row tap does.
	 */
	private Boolean forSystemLanguage;
	/**
	 * Name of the launching screen, compared case-insensitively both for back navigation and for
	 * deciding whether a system-language change counts as registering.
	 */
	private String callingActivity;
	private ListView listView;
	/**
	 * JSON rows from the profile; a row tap reads element i for list position i.
	 */
	private JSONArray jsonArray;
	private String[] values1;
	WeyiProfile profile;
	ProgressDialog progress;
	private Tracker mTracker;
	/**
	 * Joined with screenName and a mode suffix in onResume, e.g. "Activity~SelectLanguage(Provider
	 * Language)".
	 */
	private String screenType = "Activity~";
	private String screenName = "SelectLanguage";
	private int toolbarHeight;
	
	@Override
	protected int getLayoutResource(){
		return(R.layout.activity_select_language);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// default handler
        // Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    
	    // Wraps the current default handler, so uncaught exceptions on any thread reach
	    // WeyiExceptionHandler together with the tracker and the previous handler.
	    Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
		
		// context
		mContext = this.getApplicationContext();
		
		// set the left toolbar button
		setLeftToolbarBtn(R.drawable.ic_action_back_small);
		
		// data controller
		dCTRL = new DataController(mContext, this);
		
		// determine if we are in the debug state
		if(GlobalConstants.DEBUG(mContext)){
			isDebug = true;
		}
		
		// Initialize profile class
		profile = new WeyiProfile(mContext, this);
		
		// get the progress dialog box
		progress = new ProgressDialog(this);
		
		// get the arguments
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			callingActivity = extras.getString("CallingActivity");
			// getBoolean falls back to false when the key is missing, so a caller that omits it
			// gets provider-language mode.
			forSystemLanguage = extras.getBoolean("SystemLanguage");
			inSettings = extras.getBoolean("Setting", false);
		}
		
		// create the listview
		listView = (ListView)findViewById(R.id.select_language_listview);
		
		// depending on the context, fetch the appropriate list
			if(forSystemLanguage){
				profile.getSystemLanguageList();	
			}else{
				profile.getProviderLanguageToSelect();
			}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// google analytics
		if(forSystemLanguage){
			mTracker.setScreenName(screenType+screenName+"(System Language)");
		}else{
			mTracker.setScreenName(screenType+screenName+"(Provider Language)");
		}
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());		
				
		// set the language strings
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()){
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+ ".json");
		}
		
		// set the toolbar
		setToolbar();
		
		// set the toolbar listeners
		setToolbarListeners();
		
		// create the receiver for the system languages
		IntentFilter jsonFilter = new IntentFilter();
		jsonFilter.addAction("com.galtevex.weyiandroid.provider.clientSystemLanguage");
		LocalBroadcastManager.getInstance(this).registerReceiver(mSystemLanguageReceiver, jsonFilter);
		
		// create the receiver for the provider languages
		IntentFilter jsonFilter2 = new IntentFilter();
		jsonFilter2.addAction("com.galtevex.weyiandroid.provider.clientSelectLanguage");
		LocalBroadcastManager.getInstance(this).registerReceiver(mProviderSelectLanguageReceiver, jsonFilter2);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// deregister receiver for the system languages
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSystemLanguageReceiver);
		
		// deregister receiver for the provider languages
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mProviderSelectLanguageReceiver);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	
	}
	
	@Override
	public void onBackPressed(){
		// Replaces the default back behaviour with the same routing used by the toolbar buttons
		// and the home item.
		returnToPreviousActivity();
	}
	
	private void setToolbar(){
		toolbarHeight = getToolbarHeight();
		
		// set the left toolbar button
		setLeftToolbarBtn(R.drawable.ic_action_back_small);
		
		// add the toolbar title
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.select_language_1)), toolbarHeight);
		recenterMainTitle(0, 90);
	}
	
	private void setToolbarListeners(){
		findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				returnToPreviousActivity();
			}
		});
		findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				returnToPreviousActivity();
			}
		});
	}
	
	private void setView(){
		
	}
	
	/**
	 * In system mode, LoginActivity is restarted, SettingActivity is simply left, and any other
	 * caller goes to SplashActivity. In provider mode, LanguageSkillActivity is restarted, with
	 * "Setting" when inSettings is set, and any other caller goes to SplashActivity. The final
	 * finish() runs on every path, the SettingActivity branch included.
	 */
	private void returnToPreviousActivity(){
		if(forSystemLanguage){
			if(callingActivity.equalsIgnoreCase("LoginActivity")){
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
			}else if(callingActivity.equalsIgnoreCase("SettingActivity")){
				finish();
			}else{
				startActivity(new Intent(mContext,SplashActivity.class));
			}
		}else{
			if(callingActivity.equalsIgnoreCase("LanguageSkillActivity")){
				Intent intent = new Intent(mContext, LanguageSkillActivity.class);
				if(inSettings){
					intent.putExtra("Setting", true);
				}
				startActivity(intent);
			}else{
				startActivity(new Intent(mContext, SplashActivity.class));
			}
		}
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {
		    case android.R.id.home:
		    	returnToPreviousActivity();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// fill the list with the given languages and handle the selection
	private void createListView(final ListView listView, final String[] languages){
		// Each row shows one string through language_tv in language_layout; the position passed to
		// the listener therefore also indexes jsonArray.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.language_layout, R.id.language_tv, languages);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
				// -1 means no id was read. optInt gives 0 when "LanguageId" is missing, so only a
				// JSONException keeps it negative and skips ProficiencyActivity.
				int languageID = -1;
				String languageName = "";
				
				if(forSystemLanguage){
					Boolean registering = true;
					
					// A change made from LoginActivity or StartActivity is sent to
					// updateSystemLanguage as not registering; every other caller counts as
					// registering.
					if(callingActivity.equalsIgnoreCase("LoginActivity") || callingActivity.equalsIgnoreCase("StartActivity")){
						registering = false;
					}
					
					try {
						JSONObject jo = jsonArray.getJSONObject(position);
						// Missing keys fall back to id 1, "English", "en" and available true.
						dCTRL.setSystemLanguage(jo.optInt("SystemLanguageId",1), jo.optString("LanguageName", "English"), jo.optString("LanguageCode", "en"),jo.optBoolean("Available", true));
						profile.updateSystemLanguage(jo.optInt("SystemLanguageId",1), registering);
					} catch (JSONException e) {
						logExceptions(e, null, false, false);
					} 
					
					
					selectedLanguage = (String) listView.getItemAtPosition(position);
					// The result reuses this activity's own launch intent, so the caller gets its
					// original extras back along with "1006".
					Intent intent = getIntent();
					if(intent != null){
						intent.putExtra("1006", selectedLanguage);
					}
					setResult(RESULT_OK, intent);
					
					// set the UI language
					WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
					WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
					finish();
				}else{
					
					try {
						JSONObject jo = jsonArray.getJSONObject(position);
						languageID = jo.optInt("LanguageId");
						languageName = jo.optString("LanguageName");
					} catch (JSONException e) {
						logExceptions(e, null, false, false);
					} 
					
					selectedLanguage = (String) listView.getItemAtPosition(position);
					
					if(languageID >= 0 ){
						Intent intent = new Intent(mContext, ProficiencyActivity.class);
						intent.putExtra("CallingActivity", callingActivity);
						// Always false in this branch.
						intent.putExtra("SystemLanguage", forSystemLanguage);
						intent.putExtra("LanguageId", languageID);
						intent.putExtra("LanguageName", languageName);
						if(inSettings){
							intent.putExtra("Setting", true);
						}
						startActivity(intent);
					}
					
				}
				
				
				
			}
		});
	}
	
	private BroadcastReceiver mSystemLanguageReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both receivers store the profile's JSON array before rebuilding the list, because
			// row taps look up that array by position.
			if(intent.getAction().equals("com.galtevex.weyiandroid.provider.clientSystemLanguage")){
				jsonArray = profile.getJsonLanguageArray();
				createListView(listView, profile.getSystemLanguages());
			}
		}
		
	};
	
	private BroadcastReceiver mProviderSelectLanguageReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.galtevex.weyiandroid.provider.clientSelectLanguage")){
				jsonArray = profile.getJsonLanguageArray();
				createListView(listView, profile.getProviderSelectLanguages());
			}
		}
		
	};
	
	/**
	 * Method to handle logging of the exceptions
	 * @param ex the exception to log
	 * @param continuation optional extra text for the log message
	 * @param toLog whether the exception message is included with the extra text
	 * @param isFatal whether the exception is reported as fatal
	 */
	private void logExceptions(Exception ex, String continuation, boolean toLog, boolean isFatal){
		// Extra text counts only when it is not null, empty or a single space. For example,
		// message "bad index", text "row 3" and toLog true give "<description>: bad index\n(CONT):
		// row 3"; with toLog false the result is "<description>: row 3". Without usable text only
		// the message is appended. Every call also sends a tracker exception hit, marked fatal
		// from isFatal.
		if(continuation != null && !continuation.equalsIgnoreCase("") && !continuation.equalsIgnoreCase(" ")){
			if(!toLog){
				// log the event
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+continuation, 'e', "Weyi-SelectLanguageA", true);
			}else{
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+ex.getMessage() + "\n(CONT): " +continuation, 'e', "Weyi-SelectLanguageA", true);
			}
		}else{
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+ex.getMessage(), 'e', "Weyi-SelectLanguageA", true);
		}
		// log the exception to GoogleAnalytics
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex)).setFatal(isFatal).build());
	}

}
