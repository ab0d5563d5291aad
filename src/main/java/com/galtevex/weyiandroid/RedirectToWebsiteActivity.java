/*
 * Shows a localized notice with cancel and accept buttons. Accept opens a fixed web page in
 * whatever app handles web links, while cancel or the toolbar's left image button finishes the
 * activity. onCreate sets up analytics, the crash handler and a DataController. Each resume
 * reloads the UI strings if none are loaded, then rebuilds the toolbar and the view.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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

public class RedirectToWebsiteActivity 
extends CustomActionBarActivity 
implements View.OnClickListener{

	private Context mContext;
	private DataController dCTRL;
	
	private String screenType = "Activity~";
	private String screenName = "RedirectToWebsite";
	private int toolbarHeight;
	
	private Tracker mTracker;
		
	private TextView bodyText;
	private Button cancel_btn;
	private Button accept_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
		// The new handler receives the tracker and the previously installed default handler.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		mContext = getApplicationContext();
		// In this activity the DataController supplies only the language code that picks the UI
		// strings file.
		dCTRL = new DataController(getApplication().getBaseContext(), this);
	}
	
	@Override
    protected int getLayoutResource() {
        return R.layout.redirect_to_website;
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The strings file is named after the system language code and is read only while the
		// handler is empty.
		if (WeyiUIElementHandler.getInstance().isJSONEmpty()){
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");
		}
		
		setToolbar();
		// setView runs on every resume, so texts, listeners and button colors are reapplied each
		// time the screen returns.
		setView();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void setToolbar(){
		toolbarHeight = getToolbarHeight();
		// A click on this left image button is recognised in onClick by the id
		// R.id.actionbar_lft_image_btn.
		setLeftImageBtn(R.drawable.ic_action_back_small);
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_disable_title)), toolbarHeight);
	}
	
	private void setView(){
		bodyText = (TextView) findViewById(R.id.redirect_tv);
		// The body and button texts come from the loaded UI strings, keyed by the text of each
		// string resource.
		bodyText.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_disable_body)));
		
		cancel_btn = (Button) findViewById(R.id.redirect_cancel_btn);
		accept_btn = (Button) findViewById(R.id.redirect_accept_btn);
		cancel_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)));
		accept_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.service_cell_5)));
		
		cancel_btn.setOnClickListener(this);
		accept_btn.setOnClickListener(this);
		
		// Both backgrounds must be GradientDrawable, or setButtonColor throws ClassCastException.
		setButtonColor(cancel_btn, getResources().getColor(R.color.theme_lightblue));
		setButtonColor(accept_btn, getResources().getColor(R.color.theme_darkblue));
	}
	
	@Override
	public void onClick(View v){
		final int nID = v.getId();
		// The toolbar button is checked before the switch; its id matches no case there, so its
		// click only finishes the activity.
		if (nID == R.id.actionbar_lft_image_btn) {
			finish();
		}	
		switch(v.getId()){
		case R.id.redirect_accept_btn:
			// ACTION_VIEW on an https URI hands the page to another app. This activity is not
			// finished, so returning shows the notice again.
			Uri uri = Uri.parse("https://www.provider-portal.example/provider/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.redirect_cancel_btn:
			finish();
			break;
		default:
			break;
		}
		
	}

    /**
     * Recolors the button's existing background drawable in place instead of assigning a new one.
     */
    private void setButtonColor(Button button, int color) {
        GradientDrawable drawable = (GradientDrawable) button.getBackground();
        drawable.setColor(color);
    }

    /**
     * A blank str logs the exception message, and any other str replaces it or, with isContinue,
     * follows it after "(CONT)". An exception hit is sent on every call.
     */
    private void logExceptions(Exception e, String str, boolean isContinue, boolean fatalError){
    	if (str == null || str.equalsIgnoreCase("") || str.equalsIgnoreCase(" ")){
    		WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-RedirectToWebAc", true);
    	}else{
    		if (!isContinue)
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + str, 'e', "Weyi-RedirectToWebAc", true);
    		else
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + str, 'e', "Weyi-RedirectToWebAc", true);
    	}
    	
    	mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e)).setFatal(fatalError).build());
    }
}
