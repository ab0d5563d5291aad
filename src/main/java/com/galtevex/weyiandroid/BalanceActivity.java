/*
 * Shows a screen with two tappable rows, each of which asks a WeyiProfile for a web link and then
 * opens that link in WebViewActivity. onCreate installs the crash handler and a DataController.
 * onResume loads the UI string table if it is empty, builds the toolbar and labels, and registers
 * a local broadcast receiver. A tap records which row was chosen and starts the profile request.
 * When the "weblinkRetrieved" broadcast arrives, the receiver reads the URL from that same profile
 * instance and launches the web view with a title matching the chosen row. onPause unregisters the
 * receiver and clears the pending-request flag.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class BalanceActivity extends CustomActionBarActivity {
    private int toolbarHeight;
    private RelativeLayout privacyView;
    private RelativeLayout termsView;
    private TextView privacyLabel;
    private TextView termsLabel;
    private TextView versionLabel;
    private Context mContext;
    private DataController dCTRL;
    private WeyiProfile profile;
    private Tracker mTracker;
    /**
     * Joined with screenName, this gives the analytics screen name "Activity~Balance" that
     * onResume sends on every resume.
     */
    private String screenType = "Activity~";
    private String screenName = "Balance";
    /**
     * Set by the tap handlers: true for the terms row and false for the privacy row. The receiver
     * reads it to pick the title passed to WebViewActivity.
     */
    private boolean termsSelected;
    /**
     * Set when a row is tapped and cleared when the link broadcast arrives or the activity pauses.
     * While it is set, further taps are ignored, so only one profile request is outstanding at a
     * time.
     */
    private boolean linkRequestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get default tracker
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        // Get default exception handler and setup custom handler to trap uncaught exceptions
        Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps whatever default handler is current at this moment, so each creation of this
        // activity adds another layer around the one before.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, defaultUEH, getApplicationContext()));

        mContext = getApplicationContext();
        // Used in onResume to get the system language code that names the string file to load.
        dCTRL = new DataController(mContext, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The string table is shared through a singleton, so it is loaded only when still empty. A
        // language code such as "en" makes it read "en.json".
        if(WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
        }

        // setToolbar and findId must run after the string table is ready, because both look up
        // their text through stringForKey.
        setToolbar();
        findId();
        setView();
        setToolbarListener();
        // Setup recievers and apply actions for communication between threads
        IntentFilter weyiFilter = new IntentFilter();
        weyiFilter.addAction("com.galtevex.weyiandroid.provider.weblinkRetrieved");

        // Registered on every resume and unregistered in onPause, so the receiver is active only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(webLinkReceiver, weyiFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webLinkReceiver);
        // Any broadcast that arrives while paused is missed because the receiver is gone. Clearing
        // the flag keeps a lost request from blocking taps after the user returns.
        linkRequestPending = false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.actvity_legal;
    }

    private void findId() {
        versionLabel = (TextView) findViewById(R.id.version_label);
        privacyView = (RelativeLayout) findViewById(R.id.legal_privacy_app);
        termsView = (RelativeLayout) findViewById(R.id.legal_terms_app);
        privacyLabel = (TextView) findViewById(R.id.legal_privacy_app_tv);
        termsLabel = (TextView) findViewById(R.id.legal_terms_app_tv);

        // Each label's resource string is used as a lookup key into the loaded string table, not
        // as the displayed text.
        privacyLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment_1)));
        termsLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment_2)));

        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps while a request is in flight. Without this guard, a second tap could
                // replace profile and termsSelected before the first link arrives.
                if (linkRequestPending) return;
                linkRequestPending = true;
                termsSelected = false;
                // A fresh profile is created for each request. The receiver later calls
                // getRequestedURL on this field, so it must still hold the instance that made the
                // request.
                profile = new WeyiProfile(getApplicationContext(), BalanceActivity.this);
                profile.getTransactionHistory();
            }
        });

        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkRequestPending) return;
                linkRequestPending = true;
                termsSelected = true;
                profile = new WeyiProfile(getApplicationContext(), BalanceActivity.this);
                profile.getPayment();
            }
        });

        // Appends the installed package's versionName to the localized title. If the package
        // lookup fails, the error is only logged and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.version_title)) + pInfo.versionName);
        }catch(PackageManager.NameNotFoundException e){
            logExceptions(e,null,false,false);
        }
    }

    private void setToolbar() {
        toolbarHeight = getToolbarHeight();
        setLeftImageBtn(R.drawable.ic_action_back_small);

        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment)), toolbarHeight);
    }

    private void setToolbarListener() {
        // The toolbar's left image button is set to a back arrow in setToolbar, and tapping it
        // closes the screen.
        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void setView() {}

    /**
     * Picks the log text in three cases. A null, empty or single-space message logs the
     * exception's own message. Otherwise, when mustSend is false, only the given message is
     * logged. When mustSend is true, both are joined with "\n(CONT): ". The call in findId passes
     * null, so it takes the first case.
     */
    private void logExceptions(Exception mException, String message, boolean mustSend, boolean isFatal) {
        if(message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),
                    mException) + ": " + mException.getMessage(),
                    'e', "Weyi-BalanceActivity", true);
        }else{
            if(!mustSend) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),
                        mException) + ": " + message,
                        'e', "Weyi-BalanceActivity", true);
            }else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),
                        mException) + ": " + mException.getMessage() + "\n(CONT): " + message,
                        'e', "Weyi-BalanceActivity", true);
            }
        }
        // Sent in every case. The analytics hit carries only the thread-and-exception description,
        // not the message text.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), mException))
                .setFatal(isFatal)
                .build());
    }

    private BroadcastReceiver webLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Clearing the flag here re-enables the two rows once the link is back, before the web
            // view opens.
            if(action.equals("com.galtevex.weyiandroid.provider.weblinkRetrieved")) {
                linkRequestPending = false;
                String mLink = profile.getRequestedURL();
                Intent menuActivity = new Intent(mContext, WebViewActivity.class);
                // Extra key "1008" carries the URL and "1009" carries the page title.
                // WebViewActivity must read the same keys.
                menuActivity.putExtra("1008", mLink);
                // A terms request titles the page with setting_payment_2's string, and any other
                // request uses setting_payment_1's string. Both branches leave termsSelected false
                // for the next request.
                if(termsSelected) {
                    menuActivity.putExtra("1009", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment_2)));
                    termsSelected = false;
                }else {
                    menuActivity.putExtra("1009", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment_1)));
                    termsSelected = false;
                }
                startActivity(menuActivity);
            }
        }
    };
}
