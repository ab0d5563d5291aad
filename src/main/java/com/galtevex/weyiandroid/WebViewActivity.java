/*
 * Shows web content under a custom toolbar, loading either a page address or a raw HTML string
 * passed in the starting intent. onCreate sets up analytics, the crash handler and a
 * DataController, and records which screen opened this one. onResume then loads the UI strings if
 * needed and runs setToolbar and setView, so the toolbar and page are rebuilt on every resume.
 * When opened from RatingActivity it shows a finish button that goes to the main page; otherwise a
 * back button closes it.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class WebViewActivity extends CustomActionBarActivity {
	private ProgressBar progressBar;
	private Context mContext;
	private DataController dCTRL;
	private TextView loading_tv;
	private int toolbarHeight;
	private String title;
	private WebView webView;
	
	/**
	 * Set from the 1019 extra; RatingActivity selects the finish-button toolbar, and any other
	 * value selects the back-button toolbar.
	 */
	private String callingActivity = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(),
				getApplicationContext()));

		this.mContext = getApplicationContext();
		this.dCTRL = new DataController(mContext, WebViewActivity.this);
		// Replaced by the layout's progress bar in setView before any page loads.
		progressBar = new ProgressBar(mContext);
		
		if (getIntent().getExtras() != null) {
			if (getIntent().getStringExtra("1019") != null) {
				callingActivity = getIntent().getStringExtra("1019");
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set the screen name on the tracker so that it will be used in all
		// hits sent from this screen.
		mTracker.setScreenName(screenType + screenName);
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Loads the language file named after the system language code, and only when no strings
		// are loaded yet, so the localized labels below can resolve.
		if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
			WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
			WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
		}
		
		setToolbar();
		setView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// loading_tv is looked up in setView during onResume.
		loading_tv.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void setToolbar() {
		toolbarHeight = getToolbarHeight();
		
		// The rating flow hides the left button; its right-hand finish button gets its click
		// handler in setToolbarListeners.
		if (callingActivity.equalsIgnoreCase("RatingActivity")) {
			hideLeftToolbarBtn();
			setMainTitle(title, toolbarHeight);
			setRightTextBtn((WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.finish))), toolbarHeight);
			setToolbarListeners();
		} else {
			setLeftToolbarBtn(R.drawable.ic_action_back_small);
			title = getIntent().getStringExtra("1009");
			setMainTitle(title, toolbarHeight);
			recenterMainTitle(0, 90);
		}
	}
	
	private void setView() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar_webview);
		loading_tv = (TextView) findViewById(R.id.webView_loading_tv);
		loading_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.return_main)));
		
		webView = (WebView) findViewById(R.id.webView);

		// WebView Setttings
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Load the URL extra if present, otherwise the raw HTML extra
		if (getIntent().getExtras() != null) {
			// A non-empty 1008 URL wins. Otherwise a non-empty 1018 HTML string is used, and
			// failing both, loadUrl is called with an empty string; with no extras at all, nothing
			// is loaded.
			if (getIntent().getStringExtra("1008") != null) {
				if (!getIntent().getStringExtra("1008").equalsIgnoreCase("")) {
					webView.loadUrl(getIntent().getStringExtra("1008"));
				} else {
					if (getIntent().getStringExtra("1018") != null) {
						if (!getIntent().getStringExtra("1018").equalsIgnoreCase("")) {
							// Renders the string as UTF-8 text/html, with empty base and history
							// URLs.
							webView.loadDataWithBaseURL("", getIntent().getStringExtra("1018"), "text/html", "UTF-8", "");
						} else {
							webView.loadUrl("");
						}
					} else {
						webView.loadUrl("");
					}
				}
			} else {
				if (getIntent().getStringExtra("1018") != null) {
					if (!getIntent().getStringExtra("1018").equalsIgnoreCase("")) {
						webView.loadDataWithBaseURL("", getIntent().getStringExtra("1018"), "text/html", "UTF-8", "");
					} else {
						webView.loadUrl("");
					}
				} else {
					webView.loadUrl("");
				}
			}
		}
		
		// Show loading progress
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Shows the bar again when a new load starts after an earlier one hid it. For
				// example, progress 40 shows the bar at 40, and progress 100 fills it and then
				// hides it.
				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);

		// Links are loaded inside this WebView
		webView.setWebViewClient(new MyWebViewClient());
	}

	private void setToolbarListeners() {
		findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the loading text, opens the main page and finishes this screen, so back
				// does not return to it.
				loading_tv.setVisibility(View.VISIBLE);
				Intent intent = new Intent(mContext, MainPageActivityLite.class);
				startActivity(intent);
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
		// Handle item selection
		switch (item.getItemId()) {
		// The toolbar home button closes the screen.
		case android.R.id.home:
			finish();
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Blank extra text logs only the exception message. Otherwise the text replaces that message
	 * or, with continuation, follows it after (CONT):. An analytics exception hit is then sent,
	 * marked fatal when doImmediateSend is true.
	 */
	private void logExceptions(Exception e, String additionalMsg, boolean continuation, boolean doImmediateSend) {

		if (additionalMsg == null || additionalMsg.equalsIgnoreCase("") || additionalMsg.equalsIgnoreCase(" ")) {
			if (!continuation) {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e',
						"Weyi-WebViewActivity", true);
			} else {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e',
						"Weyi-WebViewActivity", true);
			}
		} else {
			if (!continuation) {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + additionalMsg, 'e', "Weyi-WebViewActivity", true);
			} else {
				WeyiLoggingHandler.getInstance().sendLogToHandler(
						SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + additionalMsg, 'e',
						"Weyi-WebViewActivity", true);
			}
		}
		mTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e)).setFatal(doImmediateSend).build());
	}
	
	// Google Analytics
	private String screenType = "Activity~";
	/**
	 * Joined with screenType into the screen name Activity~WebView, which is sent on each resume.
	 */
	private String screenName = "WebView";
	private Tracker mTracker;
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_web_view;
	}
	
	// Manages the behavior when URLs are loaded
	class MyWebViewClient extends WebViewClient {
		/**
		 * Loads the tapped link in this same WebView; returning false also lets the WebView go on
		 * with the load itself rather than hand it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webView.loadUrl(url);
			return false;
		}
	}
}
