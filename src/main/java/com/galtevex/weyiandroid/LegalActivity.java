/*
 * Shows the legal screen: a privacy row, a terms row and the app version. Tapping a row marks a
 * request as pending, records which document was picked in termsSelected, and asks a new
 * WeyiProfile for that URL. When the weblinkRetrieved broadcast arrives, webLinkReceiver reads the
 * URL from that profile and opens WebViewActivity with the matching title. The pending flag blocks
 * a second tap while a request is in flight, and onPause clears it.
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

public class LegalActivity extends CustomActionBarActivity {
    private DataController dataController;
    private RelativeLayout privacyView;
    private RelativeLayout termsView;
    private TextView privacyLabel;
    private TextView termsLabel;
    private TextView versionLabel;


    private WeyiProfile profile;

    private Context mContext;

    /**
     * Set by the row click and read by webLinkReceiver to choose between the terms and privacy
     * title; reset to false after each launch.
     */
    private boolean termsSelected;
    private int toolbarHeight;
    /**
     * True from a row tap until the link broadcast arrives or the screen pauses; while true,
     * further row taps are ignored.
     */
    private boolean linkRequestPending;

    //Google analytics
    private Tracker mTracker;
    private String screenType = "Activity~";
    private String screenName = "Legal";

    @Override
    protected int getLayoutResource() {
        return R.layout.actvity_legal;
    }

    private void setView()
    {

    }

    //===================================================================
    // Activity Basic Life Cycle
    //===================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize google analytics tracker
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        //Set customize exception handler
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        mContext = getApplicationContext();
        dataController = new DataController(mContext, LegalActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Loads the UI string table for the system language only when it is empty, so the labels
        // set in setToolbar and findId find their text.
        if(WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dataController.getSystemLanguageCode() + ".json");
        }

        setToolbar();
        findId();
        setView();
        setToolbarListener();

        //Registering receiver
        IntentFilter inf2 = new IntentFilter();
        inf2.addAction("com.galtevex.weyiandroid.provider.weblinkRetrieved");
        // Registered only while resumed; a link that comes back after onPause is not received by
        // this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(webLinkReceiver, inf2);
    }


    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(webLinkReceiver);
        // Clearing the flag here keeps the rows usable after returning, since the broadcast for a
        // pending request may have been missed while paused.
        linkRequestPending = false;
    }

    //===================================================================
    // Views
    //===================================================================

    private void findId()
    {
        versionLabel = (TextView) findViewById(R.id.version_label);

        privacyView = (RelativeLayout) findViewById(R.id.legal_privacy_app);
        termsView = (RelativeLayout) findViewById(R.id.legal_terms_app);
        privacyLabel = (TextView) findViewById(R.id.legal_privacy_app_tv);
        termsLabel = (TextView) findViewById(R.id.legal_terms_app_tv);

        privacyLabel.setText(
                WeyiUIElementHandler.getInstance().stringForKey(
                        getResources().getString(R.string.privacy_1)));
        termsLabel.setText(
                WeyiUIElementHandler.getInstance().stringForKey(
                        getResources().getString(R.string.terms_1)));

        privacyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guards against double taps: only the first tap starts a request until the flag
                // is cleared.
                if (linkRequestPending) return;
                linkRequestPending = true;
                termsSelected = false;

                // A new WeyiProfile per tap; webLinkReceiver reads the URL from whichever instance
                // made the latest request.
                profile = new WeyiProfile(getApplicationContext(), LegalActivity.this);
                profile.getProviderPrivacyWebUrl();

            }
        });

        termsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (linkRequestPending) return;
                linkRequestPending = true;
                // Marks terms as the requested document so the receiver titles the web view with
                // the terms label.
                termsSelected = true;

                profile = new WeyiProfile(getApplicationContext(), LegalActivity.this);
                profile.getProviderAgreementWebUrl();
            }
        });


        try
        {
            // Shows the localized version title followed by the installed versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel.setText(
                    WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.version_title))
                            + pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            // If the package lookup fails, the version label keeps its layout text and the failure
            // is logged as non-fatal.
            logExceptions(exception, null, false, false);
        }
    }


    //===================================================================
    // UI Settings
    //===================================================================

    private void setToolbar()
    {
        toolbarHeight = getToolbarHeight();
        // The back-arrow image button on the left of the toolbar is wired to finish() in
        // setToolbarListener.
        setLeftImageBtn(R.drawable.ic_action_back_small);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.about_3)), toolbarHeight);
    }

    private void setToolbarListener()
    {
        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //===================================================================
    // Button Handling
    //===================================================================
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    //======================================================================
    // Utility methods
    //======================================================================

    private void logExceptions(Exception exception, String message, boolean isContinue, boolean setFatal)
    {
        // A null, "" or single-space message counts as absent, and the exception's own message is
        // logged. Otherwise, isContinue decides whether the exception message is also kept,
        // followed by "\n(CONT): " and the extra text.
        if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" "))
        {
            if(!isContinue)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(
                        Thread.currentThread().getName(), exception)+ ": " + message, 'e',
                        "Weyi-LegalActivity..", true);
            }
            else
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(
                        Thread.currentThread().getName(), exception) + ": " + exception.getMessage() +
                        "\n(CONT): " + message, 'e', "Weyi-LegalActivity..", true);
            }
        }
        else
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(
                    Thread.currentThread().getName(), exception)+ ": " + exception.getMessage(),
                    'e', "Weyi-LegalActivity..", true);
        }

        // Also reports the exception to Google Analytics, with the fatal flag taken from setFatal.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), exception))
                .setFatal(setFatal)
                .build());
    }

    private BroadcastReceiver webLinkReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.weblinkRetrieved"))
            {
                // Clears the pending flag first so the rows accept taps again after this link is
                // handled.
                linkRequestPending = false;
                String requestedURL = profile.getRequestedURL();

                Intent id = new Intent(mContext, WebViewActivity.class);
                // "1008" carries the URL and "1009" the page title taken from the row's own label
                // text.
                id.putExtra("1008", requestedURL);

                if (termsSelected)
                {
                    id.putExtra("1009",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    getResources().getString(R.string.terms_1)));
                    // Reset in both branches, so the next request starts from the privacy default
                    // unless the terms row sets it again.
                    termsSelected = false;
                }
                else
                {
                    id.putExtra("1009",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    getResources().getString(R.string.privacy_1)));
                    termsSelected = false;
                }
                startActivity(id);
            }
        }
    };
}
