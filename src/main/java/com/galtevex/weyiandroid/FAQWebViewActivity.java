/*
 * Shows a web page inside the app under the shared toolbar, with the URL and title taken from the
 * launching intent's "1008" and "1009" string extras. On every resume it sets the home-as-up back
 * arrow and the title. It then configures the WebView with JavaScript, a progress bar driven by
 * load progress, and a client that keeps link navigation inside the view. Back taps on the arrow
 * come through onOptionsItemSelected's home item.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class FAQWebViewActivity extends CustomActionBarActivity {

    private WebView webView;
    private ProgressBar progressBar;

    private Context mContext;

    private DataController dCTRL;

    private Tracker mTracker;

    private String screenType = "Activity~",
            screenName = "FAQWebView";

    private int toolbarHeight;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /******google analytics****************************************************************************************************************************************/
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // This repeats the handler setup that super.onCreate already did, so the new handler wraps
        // the one installed there.
        mTracker = application.getDefaultTracker();

        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
                mTracker, Thread.getDefaultUncaughtExceptionHandler(),
                getApplicationContext()));
        /***************************************************************************************************************************************************************/


        mContext = getApplicationContext();

        dCTRL = new DataController(mContext, this);

        // setView replaces this with the layout's progress bar before the WebView reports any
        // progress.
        progressBar = new ProgressBar(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(
                    dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext,
                    dCTRL.getSystemLanguageCode() + ".json");
        }

        // Runs on every resume, so the URL is loaded again each time the screen comes back.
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setToolbar(){

        toolbarHeight = getToolbarHeight();

        // May be null if the launcher did not set the extra; the title then shows as empty.
        title = getIntent().getStringExtra("1009");

        // Enables the action bar's home-as-up arrow, whose taps reach onOptionsItemSelected as
        // android.R.id.home.
        setLeftToolbarBtn(R.drawable.ic_action_back_small);
        setMainTitle(title, toolbarHeight);
        // Gives the title zero left padding and 90 pixels of right padding.
        recenterMainTitle(0, 90);
    }

    private void setView(){
        progressBar = (ProgressBar) findViewById(R.id.progressBar_webview);

        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("1008");
        webView.loadUrl(url);

        // For example, progress 40 with the bar GONE makes it visible at 40, and 100 hides it
        // again, so each new load shows the bar again.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if(progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true displays the menu, which is empty.
        getMenuInflater().inflate(R.menu.menu_empty, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here

        if (item.getItemId() == android.R.id.home) {
            // Home is the up arrow enabled in setToolbar; any other item goes to the superclass.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_web_view;
    }

    private void setToolbarListeners(){
    }

    /**
     * Uses the same three message forms as DefineScheduleActivity under the tag
     * "Weyi-FAQWebViewActiv", then sends an analytics exception hit marked with isFatal.
     */
    private void logExceptions(Exception ex, String logFacility,
                               boolean isContinuedLogging, boolean isFatal) {
        if (logFacility == null || logFacility.equalsIgnoreCase("")
                || logFacility.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(
                            Thread.currentThread().getName(), ex)
                            + ": " + ex.getMessage(), 'e',
                    "Weyi-FAQWebViewActiv", true);
        } else {
            if (!isContinuedLogging) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(
                                Thread.currentThread().getName(), ex)
                                + ": " + logFacility, 'e',
                        "Weyi-FAQWebViewActiv", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(
                                Thread.currentThread().getName(), ex)
                                + ": " + ex.getMessage() + "\n(CONT): "
                                + logFacility, 'e', "Weyi-FAQWebViewActiv",
                        true);
            }
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        SystemUtils.getDescription(Thread.currentThread()
                                .getName(), ex)).setFatal(isFatal).build());
    }

    /**
     * Returning false lets the WebView load the URL itself instead of handing it to another app,
     * so link navigation stays in this screen. It also calls loadUrl on the activity's webView
     * field.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return false;
        }
    }
}
