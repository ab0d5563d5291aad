/*
 * Shows the list of services (language pairs) the user is eligible for, and lets them retry when
 * loading fails. On each resume, the activity loads the UI strings if none are loaded yet, sets up
 * the toolbar, registers two local broadcast receivers and asks a new WeyiBusiness for the service
 * list. A success broadcast copies that business object's list into language_pairs and binds it to
 * the ListView through CustomService. A failure broadcast opens an alert whose OK button asks
 * again. Both receivers are removed in onPause, so results are only handled while the activity is
 * in the foreground.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.CustomService;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceSettingActivity extends CustomActionBarActivity implements AlertDialogFragment.OnFragmentInteractionListener {

    /**
     * Holds the last non-empty service list, taken by reference from m_business rather than
     * copied.
     */
    ArrayList<JSONObject> language_pairs = new ArrayList<JSONObject>();
    private ListView lv_services;
    private Button next_btn;
    private DataController dCTRL;

    /**
     * Replaced on every getService call, and the success receiver reads the list from whichever
     * instance is current.
     */
    private WeyiBusiness m_business;

    private int toolbarHeight;

    private AlertDialogFragment failAlert;
    private Tracker mTracker;
    /**
     * Joined with screenName to give the analytics screen name "Activity~SeviceSetting".
     */
    private String screenType = "Activity~";
    private String screenName = "SeviceSetting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Wraps the handler installed before it, passing that handler in, so uncaught exceptions
        // also reach the analytics tracker.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        // Created once per activity instance and used in onResume to pick the system language
        // code.
        dCTRL = new DataController(this.getApplicationContext(), this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_services;
    }

    private void setListner() {
    }

    private void setToolbarListeners(){
        this.findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("left  clicked", 'i', "Weyi-ServiceSettingA", false);
                finish();
            }
        });
    }

    private void setToolbar(){
        toolbarHeight = getToolbarHeight();

        setLeftImageBtn(R.drawable.ic_action_back_small);

        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.services_1)), toolbarHeight);
    }

    @Override
    public void onResume() {

        super.onResume();

        // A screen-view hit is sent on every resume, not only the first.
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // setting language
        if( WeyiUIElementHandler.getInstance().isJSONEmpty() ) {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(getApplicationContext(), dCTRL.getSystemLanguageCode() + ".json");
        }

        // Views are looked up again on each resume, and lv_services must be set before a success
        // broadcast calls setAdapter.
        findId();

        setToolbar();

        setToolbarListeners();
        // end of setting language

        registerBroadcast();

        // The receivers are registered just above, before the request starts, so a fast reply is
        // not lost.
        getService();

    }

    @Override
    public void onPause(){
        super.onPause();
        // Broadcasts sent while paused are dropped. The next onResume requests the list again.
        unregisterBroadcast();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void registerBroadcast(){
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(m_service_receiver,
                        new IntentFilter("com.galtevex.weyiandroid.provider.servicesUpdated"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(m_service_fail_receiver,
                        new IntentFilter("com.galtevex.weyiandroid.provider.servicesUpdateFailed"));
    }

    private void unregisterBroadcast(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_service_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_service_fail_receiver);
    }

    private void findId() {
        lv_services = (ListView) findViewById(R.id.lv_services);
        next_btn = (Button) findViewById(R.id.next_service_btn);
        next_btn.setVisibility(View.GONE);
    }

    private BroadcastReceiver m_service_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null business or a null or empty list leaves the adapter already shown unchanged.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.servicesUpdated")
                    && m_business != null
                    && m_business.getServicelist() != null && m_business.getServicelist().size() > 0) {
                language_pairs = m_business.getServicelist();
                setAdapter();
            }
        }
    };

    private BroadcastReceiver m_service_fail_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the failure action is handled. OK closes the alert and retries through
            // getService, and Cancel only closes it.
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.servicesUpdateFailed")){
                addFailAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                        WeyiUIElementHandler.getInstance().stringForKey(getResources()
                                                                    .getString(R.string.network_issue_alert_1)),
                        new AlertDialogFragment.CustomClick() {
                            @Override
                            public void onOkButtonPressed() {
                                // Dismissing with state loss allowed avoids an exception if the
                                // instance state has already been saved.
                                if (failAlert != null && failAlert.isVisible()) {
                                    failAlert.dismissAllowingStateLoss();
                                }
                                getService();
                            }

                            @Override
                            public void onCancelButtonPressed() {
                                if (failAlert != null && failAlert.isVisible()) {
                                    failAlert.dismissAllowingStateLoss();
                                }
                            }
                        });
            }
        }
    };

    private void addFailAlert(String title, String text, AlertDialogFragment.CustomClick clickListener) {
        // While a failure alert is still visible, later failures add no second dialog.
        if (failAlert != null && failAlert.isVisible()) {
            return;
        }
        String[] button_text;

        // The button order is "no" first, then "ok". Both labels are looked up through the
        // translated string table.
        button_text = new String[] {WeyiUIElementHandler.getInstance()
                                    .stringForKey(getResources().getString(R.string.warning_no)),
                                    WeyiUIElementHandler.getInstance()
                                    .stringForKey(getResources().getString(R.string.warning_ok))};
        boolean[] checked = new boolean[]{false, false};

        Bundle arg = new Bundle();
        arg.putString("TITLE", title);
        arg.putString("TEXT", text);
        arg.putStringArray("BUTTON TEXT", button_text);
        arg.putBooleanArray("BUTTON RESPONSE", checked);

        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setArguments(arg);
        // The click listener is set on the field directly, not put in the argument bundle.
        alertDialog.m_ClickListener = clickListener;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(alertDialog, "Alert Dialog");
        // Committing with state loss allowed lets the dialog be added even after the state has
        // been saved. failAlert then points at it for the visibility check above.
        ft.commitAllowingStateLoss();
        failAlert = alertDialog;
    }

    /*********
     * get language pairs
     ********/
    private void getService() {
        // A new business object per request drops the earlier one, so only the newest request's
        // list is read.
        m_business = new WeyiBusiness( this.getApplicationContext(), this );
        m_business.getEligibleServiceList();

    }

    /**
     * An empty list returns early and keeps whatever adapter was set before.
     */
    private void setAdapter() {
        /* exit if no service for translation */
        if(language_pairs.size() == 0) {

            return;
        }
        final Context context = this;
        lv_services.setAdapter(new CustomService(context, language_pairs));
    }

    /**
     * Chooses the message from logs and with_e. If logs is null, "" or " ", only the exception
     * message is used. If with_e is false, logs replaces the message. If with_e is true, the
     * message is followed by "\n(CONT): " and then logs. Every case is sent with level 'e',
     * followed by an analytics exception hit carrying the fatal flag.
     */
    private void logExceptions(Exception e, String logs, boolean with_e, boolean fatal){
        if (logs != null && !logs.equalsIgnoreCase("") && !logs.equalsIgnoreCase(" ")) {
            if (!with_e) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) +
                                                ": " + logs, 'e', "Weyi-ServiceSettingA", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) +
                        ": " + e.getMessage() + "\n(CONT): " + logs, 'e', "Weyi-ServiceSettingA", true);
            }
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) +
                                                ": " + e.getMessage(), 'e', "Weyi-ServiceSettingA", true);
        }
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(fatal)
                .build());
    }

    /**
     * alert listeners
     */
    @Override
    public void onAlertButtonPressed(boolean longClick) {
    }
}
