/*
 * Lists regions and records the one the user taps. onResume registers the region receiver and,
 * while no regions are held, asks WeyiProfile for them. The receiver stores the profile's region
 * list and builds the ListView with RegionAdapter. A tap in referral mode (the "IsReferral" extra)
 * returns the region code and abbreviation; otherwise it saves the region through DataController.
 * Either way the screen then finishes with RESULT_OK. quickScroll jumps the list to the first
 * region whose sort key starts with a given letter.
 */
package com.galtevex.weyiandroid;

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
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.RegionAdapter;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.models.RegionInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class SelectRegionActivity extends CustomActionBarActivity {
	private Context mContext;
	private Tracker mTracker;
	private DataController dCTRL;
	private WeyiProfile profile;
	private JSONArray jsonArray;
	/**
	 * Starts empty; setView fetches only while it is empty, and the receiver replaces it with the
	 * fetched list that quickScroll searches.
	 */
	private ArrayList<RegionInfo> regions;
	private ListView listView;
	private boolean isDebug;
	/**
	 * From the "IsReferral" extra, false when absent; it chooses between returning the region and
	 * saving it.
	 */
	private boolean isReferral = false;
	private String screenType = "Activity~";
	private String screenName = "SelectRegion";
	private int toolbarHeight;
	
	@Override
	protected int getLayoutResource(){
		return(R.layout.activity_select_region);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// default handler
        // Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    
	    Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
		
		// set the close button
		setLeftToolbarBtn(R.drawable.ic_action_close);
		
		// get the context
		mContext = this.getApplicationContext();
	
		setLeftToolbarBtn(R.drawable.ic_action_close);
		
		// instantiate the data controller
		dCTRL = new DataController(mContext, this);
		
		// determine if debugging
		if(GlobalConstants.DEBUG(mContext)){
			isDebug = true;
		}
		
		// create the profile
		profile = new WeyiProfile(mContext, this);
		
		// create the arraylist
		regions = new ArrayList<RegionInfo>();
		
		// get the region data
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			isReferral = extras.getBoolean("IsReferral", false);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// google analytics
		mTracker.setScreenName(screenType+screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// set the language strings
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()){
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+ ".json");
		}
		
		// set the toolbar
		setToolbar();
		
		// set the view
		setView();
		
		// create the receiver for the region info
		IntentFilter jsonFilter = new IntentFilter();
		jsonFilter.addAction("com.galtevex.weyiandroid.provider.regionInfo");
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegionInfoReceiver, jsonFilter);
	}
		
	@Override
	protected void onPause(){
		super.onPause();
		
		// deregister receiver for the region info
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegionInfoReceiver);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	
	}
	
	@Override
	public void onBackPressed(){
		// Default back handling; no result has been set at this point, so the caller sees
		// RESULT_CANCELED.
		super.onBackPressed();
	}
	
	private void setToolbar(){
		toolbarHeight = getToolbarHeight();
		
		// set the left toolbar button
		setLeftToolbarBtn(R.drawable.ic_action_back_small);
		
		// add the toolbar title
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(this.getResources().getString(R.string.register_20)), toolbarHeight);
		recenterMainTitle(0, 90);
	}
	
	private void setToolbarListeners(){
		
	}

	private void setView(){
		// Fetching only while the list is empty means a resume after regions have arrived does not
		// fetch again.
		if(regions != null && regions.size() == 0){
			profile.getRegionInfo();
		}
	}

	private void setRegionListView(final ArrayList<RegionInfo> regions){
		RegionAdapter adapter = new RegionAdapter(this, regions);
		// The ListView is first looked up here, when the region list arrives; quickScroll depends
		// on this assignment.
		listView = (ListView)findViewById(R.id.select_region_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Referral mode hands code and abbreviation back to the caller without saving
				// anything; the other mode saves id, code, name and abbreviation and returns an
				// empty intent.
				if(isReferral){
					Intent intent = new Intent();
					intent.putExtra("RegionCode", regions.get(position).getRegionCode());
					intent.putExtra("RegionAbbreviation", regions.get(position).getAbbreviation());
					setResult(RESULT_OK, intent);
				}else{
					dCTRL.setRegionInfo(regions.get(position).getRegionId(), regions.get(position).getRegionCode(), regions.get(position).getRegionName(), regions.get(position).getAbbreviation());
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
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
		    	// Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
		    	// can tell that the home item was used.
		    	setResult(2, getIntent());
		    	finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private BroadcastReceiver mRegionInfoReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.galtevex.weyiandroid.provider.regionInfo")){
				// This local list shadows the field; setRegions copies it into the field so that
				// setView and quickScroll see it.
				ArrayList<RegionInfo> regions = profile.getRegionInfoArray();
				setRegions(regions);
				setRegionListView(regions);
			}
		}
		
	};
	
	private void setRegions(ArrayList<RegionInfo> regions){
		this.regions = regions;
	}
	/**
	 * Expects a view whose tag is a String. It scans regions in list order and scrolls the first
	 * one whose upper-cased sort key starts with the tag to the top. For example, tag "C" with
	 * keys "austria" and "chile" selects row 1. With no regions or no match it scrolls to row 0.
	 * The tag itself is not upper-cased, so a lower-case letter tag never matches a letter.
	 */
	public void quickScroll(View view){
		String letter = (String) view.getTag();
		
		if(!regions.isEmpty()){
			for(int i = 0; i< regions.size(); i++){
				if(regions.get(i).getSort().toUpperCase().startsWith(letter)){
					listView.setSelectionFromTop(i, 0);
					return;
				}
			}
		}
		
		listView.setSelectionFromTop(0, 0);
	}
	
	/**
	 * Method to handle logging of the exceptions
	 * @param ex the exception to log
	 * @param continuation optional extra text for the log message
	 * @param toLog whether the exception message is included with the extra text
	 * @param isFatal whether the exception is reported as fatal
	 */
	private void logExceptions(Exception ex, String continuation, boolean toLog, boolean isFatal){
		// Extra text is used only when it is not null, empty or a single space; toLog then decides
		// whether the exception message comes before it. Otherwise the message alone follows the
		// description. A tracker exception hit is sent on every call.
		if(continuation != null && !continuation.equalsIgnoreCase("") && !continuation.equalsIgnoreCase(" ")){
			if(!toLog){
				// log the event
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+continuation, 'e', "Weyi-SelectRegionAct", true);
			}else{
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+ex.getMessage() + "\n(CONT): " +continuation, 'e', "Weyi-SelectRegionAct", true);
			}
		}else{
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+ex.getMessage(), 'e', "Weyi-SelectRegionAct", true);
		}
		// log the exception to GoogleAnalytics
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex)).setFatal(isFatal).build());
	}
}
