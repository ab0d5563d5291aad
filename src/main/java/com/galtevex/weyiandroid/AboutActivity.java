/*
 * Shows the About screen. Each resume records a screen view with the shared analytics Tracker,
 * makes sure the localized UI strings are loaded, builds the toolbar, fills the labels and
 * attaches click handlers. The rate row opens the app's store page, and the legal and feedback
 * rows start their own activities. The version label shows the installed version name cut at its
 * first '-'. onCreate must run first, since it sets the tracker and DataController that onResume
 * uses.
 */
package com.galtevex.weyiandroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class AboutActivity extends CustomActionBarActivity {

	private Context mContext;
	private DataController dCTRL;
	private Tracker mTracker;
	/**
	 * Joined with screenName as "Activity~About", this is the screen name sent to the tracker on
	 * each resume.
	 */
	private String screenType = "Activity~";
	private String screenName = "About";
	
	private RelativeLayout rateView;
	private RelativeLayout legalView;
	private RelativeLayout feedbackView;
	
	private TextView versionLabel;
	private TextView rateLabel;
	private TextView legalLabel;
	private TextView feedbackLabel;
	private int toolbarHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//User Analytics link application w/ tracker
		/**************************************************************************************************************************/
		//Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		// Installs a WeyiExceptionHandler as the process-wide default, handing it the tracker and
		// the handler that was the default before this call.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
		/**************************************************************************************************************************/
		
		mContext = getApplicationContext();
		dCTRL = new DataController(mContext, AboutActivity.this);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_about;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mTracker.setScreenName(screenType+screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// The localized string table must be loaded before setToolbar and findId, because both
		// look up their text through stringForKey. It is loaded from "<language code>.json" only
		// when it is still empty.
		if(WeyiUIElementHandler.getInstance().isJSONEmpty()){
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");
		}
		// Views and listeners are found and attached again on every resume, not just once in
		// onCreate.
		setToolbar();
		findId();
		setView();
		setToolbarListener();
	}
	
	private void findId(){
		versionLabel = (TextView)findViewById(R.id.version_label);
		rateView = (RelativeLayout)findViewById(R.id.about_rate_app);
		legalView = (RelativeLayout)findViewById(R.id.about_legal_app);
		feedbackView = (RelativeLayout)findViewById(R.id.about_feedback_app);
		rateLabel = (TextView)findViewById(R.id.about_rate_app_tv);
		legalLabel = (TextView)findViewById(R.id.about_legal_app_tv);
		feedbackLabel = (TextView)findViewById(R.id.about_feedback_app_tv);
		
		rateLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.about_2)));
		legalLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.about_3)));
		feedbackLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.about_4)));
		
		rateView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The market: scheme opens the store app directly. If no installed app handles it,
				// startActivity throws ActivityNotFoundException and the web store page for the
				// same package id is opened instead.
				Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
				    startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
				}
			}
			
		});
		
		legalView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), LegalActivity.class);
				startActivity(intent);
			}
			
		});
		
		feedbackView.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
				startActivity(intent);
			}
			
		});
		
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// Requires a '-' in versionName and keeps only the text before the first one, e.g.
			// "1.4.2-release" becomes "1.4.2".
			versionName = versionName.substring(0, versionName.indexOf("-"));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be found, the error is logged and reported as non-fatal,
			// and "0.0.0" is shown.
			logExceptions(e, null, false, false);
			versionName = "0.0.0";
		}
		// The localized version title is followed directly by the version name, with no separator
		// added here.
		versionLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.version_title))+versionName);
	}
	
	private void setView(){
		
	}
	
	private void setToolbar(){
		toolbarHeight = getToolbarHeight();
		setLeftImageBtn(R.drawable.ic_action_back_small);
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.about_1)), toolbarHeight);
	}
	
	private void setToolbarListener(){
		// The left toolbar button closes this activity without starting another.
		findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				AboutActivity.this.finish();
			}
		});
	}
	
	public void onBackPressed(){
		super.onBackPressed();
		AboutActivity.this.finish();
	}
	
	/**
	 * Logs e through WeyiLoggingHandler at level 'e', then sends it to the tracker as an exception
	 * hit, marked fatal or not by isFatal. A message that is null, empty or a single space is
	 * ignored and e.getMessage() is logged instead. Otherwise the message replaces e.getMessage(),
	 * or, with isCont true, is appended after it on a "(CONT): " line.
	 */
	private void logExceptions(Exception e, String message, boolean isCont, boolean isFatal){
		if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")){
			if(!isCont){
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e)+": "+message, 'e', "Weyi-AboutActivity..", true);
			}else{
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e)+": "+e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-AboutActivity..", true);
			}
		}else{
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e)+": "+e.getMessage(), 'e', "Weyi-AboutActivity..", true);
		}
		
		// The tracker hit carries only the thread-and-exception description, never the message.
		mTracker.send(new HitBuilders.ExceptionBuilder()
	     .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
	     .setFatal(isFatal)
	     .build());
	}
}
