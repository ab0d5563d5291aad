/*
 * Collects the user's scores for a set of evaluation questions and sends them back. On creation
 * the activity sets up analytics, the crash handler and a DataController. Each resume loads the
 * localized UI strings if needed, sets the title and, while no adapter exists, asks
 * WeyiRatingSummary for the questions. The returned RatingInfo list is shown through
 * RatingAdapter, whose rating callback writes rounded scores straight into those same objects, so
 * evaluationList is the state shared between the list and the Next button. Next posts that list
 * and then opens either the main page or a web view, finishing this screen.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.RatingAdapter;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiRatingSummary;
import com.galtevex.weyiandroid.listeners.DialogResponseListener;
import com.galtevex.weyiandroid.utils.RatingInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

public class RatingActivity
extends CustomActionBarActivity {

	private Context mContext;
	private Activity mActivity;
	
	private ListView evaluationListView;
	private RatingAdapter adapter;
	private ArrayList<RatingInfo> evaluationList = new ArrayList<RatingInfo>();
	
	private DataController dCTRL;
	
	private boolean isDebug ;
	private int toolbarHeight ;
	
	private Tracker mTracker;
	private String screenType = "Activity~";
	private String screenName = "Rating";
	private double widgetRestartTime = 0;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
		// Replaces the process-wide default uncaught exception handler; the handler installed
		// before it is passed in along with the tracker and application context.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
		
		mContext = getApplicationContext();
		mActivity = this;
		dCTRL = new DataController(mContext, this);
		
		if (GlobalConstants.DEBUG(mContext))
			isDebug = true;
		
		// Starting the stamp at creation time means the list callback ignores a rating change made
		// in code within 200 ms of onCreate.
		widgetRestartTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
				
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The language JSON is read from "<language code>.json" only while the handler holds no
		// strings, so later resumes reuse what was already loaded.
		if (WeyiUIElementHandler.getInstance().isJSONEmpty()){
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");
		}

		setToolbar();
		// The questions are fetched only until the list is shown, so scores already entered are
		// kept across resumes.
		if (adapter == null)
			setView();
		setToolbarListeners();
		// Next is disabled while its answers are posted. A failed post opens an alert, so the
		// screen resumes with Next usable again.
		findViewById(R.id.rating_next_button).setEnabled(true);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	private void setToolbar(){
		toolbarHeight = getToolbarHeight();
		// The title is looked up by using the text of a string resource as the key into the loaded
		// UI strings; the Next button label uses the same scheme.
		setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.evaluation)), toolbarHeight);
	}
	
	private void setView(){
		// The questions come back asynchronously through the listener, while the Next button below
		// is wired straight away rather than inside the callback.
		final WeyiRatingSummary weyiRatingSummary = new WeyiRatingSummary(mContext, this);
		weyiRatingSummary.getEvaluationQuestions(new DialogResponseListener(){
			public void onResponseReady(){
				// With no questions the main page is started and this activity is finished.
				if (weyiRatingSummary.mEvaluationList.isEmpty()) {
					Intent intent = new Intent(mContext, MainPageActivityLite.class);
					startActivity(intent);
					finish();
				}else {
					// Keeping the summary's own list means the scores written by the rating
					// listener land in the very objects that Next posts.
					evaluationList = weyiRatingSummary.mEvaluationList;
					setEvaluationListView();
				}
			}
		});
				
		Button nextButton = (Button) findViewById(R.id.rating_next_button);
		nextButton.setOnClickListener(btnListener);
		nextButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.next_button)));
		nextButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary500));
	}
	
	private void setEvaluationListView() {
        evaluationListView = (ListView)findViewById(R.id.rating_listview);
        // Once this adapter exists, onResume no longer calls setView.
        adapter = new RatingAdapter(evaluationList);
        evaluationListView.setAdapter(adapter);
        adapter.setOnItemRatingChangeListener(new RatingAdapter.RatingListener() {
			public void onRatingBarClicked(RatingBar ratingBar, float rating, boolean fromUser, int position){
				// Changes made in code closer than 200 ms to the previous callback are dropped;
				// the user's own changes always count. The stamp is refreshed even for dropped
				// calls, so a steady burst keeps being ignored. For example, the last call at 900
				// and this one at 1000 gives a delta of 100, which is skipped, and the stamp
				// becomes 1000.
				double delta = System.currentTimeMillis() - widgetRestartTime;
				if (fromUser || delta > 200) {
					WeyiLoggingHandler.getInstance().sendLogToHandler("OnItemRatingChangeListener is passing position: " + position, 'i', "Weyi-RatingActivity.", false);
					// Math.round on a float gives an int, so a rating of 3.5 is stored as 4 and
					// 2.4 as 2.
					evaluationList.get(position).setScore(Math.round(rating));
				}
				widgetRestartTime = System.currentTimeMillis();
			}
		});
    }
	
	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final int nID = v.getId();
			if (nID == R.id.rating_next_button) {
				// Disabling the button before the post stops a second tap from sending the answers
				// twice.
				v.setEnabled(false);
				final WeyiRatingSummary weyiRatingSummary = new WeyiRatingSummary(mContext, mActivity);
				weyiRatingSummary.postEvaluationAnswers(evaluationList, new DialogResponseListener(){
					public void onResponseReady(){
						if (weyiRatingSummary == null) return;
						
						// A null or empty web address sends the user to the main page, and any
						// other address is opened in WebViewActivity. Both branches finish this
						// activity, so it is not left on the back stack behind them.
						if (weyiRatingSummary.webAddress == null || weyiRatingSummary.webAddress.isEmpty()) {
							Intent intent = new Intent(mContext, MainPageActivityLite.class);
							startActivity(intent);	
							finish();
						}else {
							Intent intent = new Intent(mContext, WebViewActivity.class);
							intent.putExtra("1009", "");
							intent.putExtra("1019", "RatingActivity");
							intent.putExtra("1018", weyiRatingSummary.webAddress);					
							startActivity(intent);
							finish();
						}
					}
				});
			}
		}
	};
	
    /**
     * The cast needs the button's background to be a GradientDrawable, as a shape drawable is; any
     * other background throws ClassCastException.
     */
    private void setButtonColor(Button button, int color) {
        GradientDrawable drawable = (GradientDrawable) button.getBackground();
        drawable.setColor(color);
    }

    private void setToolbarListeners() {
    	
    }

    /**
     * Pairs a list position with a rating that starts at 2.0.
     */
    class RatingBarInfo{
    	float rating = (float) 2.0;
    	int position = 0;
    	
    	public RatingBarInfo(int position) {
			this.position = position;
		}
    	public void setRating(float r){
    		rating = r;
    	}
    	public float getRating(){
    		return rating;
    	}
    	public int getPosition(){
    		return position;
    	}	
    }	
	
    /**
     * Picks the log text from the arguments: a null, empty or single-space str logs the exception
     * message; otherwise str replaces it, or with isContinue is appended after it behind a
     * "(CONT)" marker. Every call also sends an exception hit whose fatal flag is fatalError.
     */
    private void logExceptions(Exception e, String str, boolean isContinue, boolean fatalError){
    	if (str == null || str.equalsIgnoreCase("") || str.equalsIgnoreCase(" ")){
    		WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-RatingActivity.", true);
    	}else{
    		if (!isContinue)
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + str, 'e', "Weyi-RatingActivity.", true);
    		else
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + str, 'e', "Weyi-RatingActivity.", true);
    	}
    	
    	mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e)).setFatal(fatalError).build());
    }
    
    @Override
    protected int getLayoutResource(){
        return R.layout.activity_rating;
    }
    
    /**
     * The empty body means the back key cannot leave this screen; the user moves on through Next.
     */
    @Override
    public void onBackPressed() {}
}
