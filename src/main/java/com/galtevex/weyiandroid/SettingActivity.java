/*
 * Builds the settings screen, sends each row tap to another screen or action, and fetches the
 * transaction history in the background. Each onResume loads the UI string table if it is empty,
 * rebuilds the views through setView, and registers a local broadcast receiver. onPause
 * unregisters that receiver, so history results that arrive while the screen is paused are not
 * handled here. A tap on the transaction row shows the progress circle and asks WeyiBusiness for
 * the history. The receiver then hides the circle and either opens a web view with the history or
 * shows a one-button warning, with textAlert keeping at most one visible alert at a time.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.utils.SystemUtils;

/**
 * Settings screen activity that listens for its own row clicks and for alert fragment callbacks.
 */
public class SettingActivity extends CustomActionBarActivity implements View.OnClickListener, AlertDialogFragment.OnFragmentInteractionListener {

    private ProgressBar progress;
    /**
     * Clickable rows, looked up again and given this activity as their listener in every setView
     * call.
     */
    private RelativeLayout rel_about, rel_account, rel_faq, rel_refer, rel_logout, rel_language, rel_schedule, rel_balance, rel_transaction;
    /**
     * Row labels whose text comes from the UI string table, so it follows the current language.
     */
    private TextView accountLabel, languageLabel, systemLanguageLabel, scheduleLabel, balanceLabel, referralLabel, faqLabel, aboutLabel, signoutLabel, transactionLabel;

    private Context mContext;
    private WeyiBusiness m_business;
    private DataController dataController;
    private Tracker mTracker;
    /**
     * Joined with screenName on resume, giving the tracker screen name "Activity~Setting".
     */
    private String screenType = "Activity~";
    private String screenName = "Setting";
    /**
     * Filled by setToolbar and passed to setMainTitle.
     */
    private int toolbarHeight;

    //Alert
    private AlertDialogFragment textAlert;

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_update;
    }

    //region [OnCreate / OnResume / OnPause / OnDestroy]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        // Installs a WeyiExceptionHandler as the process-wide default handler, giving it the
        // tracker and the handler that was the default before this call.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(),getApplicationContext()));

        // The application context, not the activity, is kept in mContext and is also used to build
        // the web view intent in the receiver.
        mContext = getApplicationContext();
        dataController = new DataController(mContext, this);
        m_business = new WeyiBusiness(mContext, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, so each return to this screen counts as a new screen view.
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Loads the string table only when it is empty, using the system language code as the file
        // name, so a code of en loads en.json. Every label set in setView depends on this table.
        if (WeyiUIElementHandler.getInstance().isJSONEmpty()){
            WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, String.format("%s.json",dataController.getSystemLanguageCode()));
        }

        // Runs on every resume, so the labels and the system language name pick up a language
        // chosen in SelectLanguageActivity.
        setView();
        // Registered only while resumed; this pairs with unregisterBroadcast in onPause.
        registerBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBroadcast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //endregion [OnCreate / OnResume / OnPause / OnDestroy]

    //region [Actions]

    //region [OnClick]
    @Override
    public void onClick(View v) {
        Intent i;
        // Row ids handled here must match those wired in setView; any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.rel_account:
                i = new Intent(getApplicationContext(), AccountActivity.class);
                startActivity(i);
                break;

            case R.id.rel_faq:
                WeyiProfile profile = new WeyiProfile(mContext, this);
                // Only the request is made here; this branch starts no screen and shows no
                // progress itself.
                profile.getFAQWebUrl();
                break;

            case R.id.rel_recommend:
                i = new Intent(this, ReferralActivity.class);
                startActivity(i);
                break;

            case R.id.rel_about:
                i = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(i);
                break;

            case R.id.rel_schedule:
                i = new Intent(this, DefineScheduleActivity.class);
                startActivity(i);
                break;

            case R.id.rel_balance:
                i = new Intent(getApplicationContext(), BalanceActivity.class);
                startActivity(i);
                break;

            case R.id.rel_logout:
                logoutMethod();
                break;

            case R.id.rel_general_language:
                i = new Intent(this, SelectLanguageActivity.class);
                // These extras tell SelectLanguageActivity that it was opened from settings to
                // change the system language.
                i.putExtra("CallingActivity","SettingActivity");
                i.putExtra("SystemLanguage", true);
                i.putExtra("Setting", true);
                startActivity(i);
                break;

            case R.id.rel_transaction:

                // The circle stays visible until the receiver gets a READY or FAIL broadcast, or
                // until the null branch below hides it at once.
                startProgressCircle();
                if (m_business != null) {
                    m_business.getTransactionHistory();
                }
                else {
                    stopProgressCircle();
                    // The warning uses the network error text, though this branch is reached only
                    // when m_business is null. m_business is set in onCreate, so that case should
                    // not normally arise.
                    addTextAlertDialog(
                            WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                            WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_error)),
                            new AlertDialogFragment.CustomClick() {
                                @Override
                                public void onOkButtonPressed() {
                                }

                                @Override
                                public void onCancelButtonPressed() {
                                    // Dismisses only an alert that is showing. textAlert keeps its
                                    // reference afterwards, and addTextAlertDialog checks
                                    // isVisible before showing another.
                                    if (textAlert != null && textAlert.isVisible()) {
                                        textAlert.dismissAllowingStateLoss();
                                    }
                                }
                            });
                }

                break;

            case R.id.actionbar_lft_image_btn:
                finish();
                break;
        }
    }
    //endregion [OnClick]

    //region [OnBackPressed]
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    //endregion [OnBackPressed]

    //endregion [Actions]

    //region [Progress]

    public void startProgressCircle() {
        // Posted to the UI thread so callers off the main thread can use it. The null check covers
        // calls made before setView has assigned progress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                    progress.animate();
                }
            }
        });
    }

    public void stopProgressCircle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides with INVISIBLE rather than GONE, so the circle keeps its place in the
                // layout.
                if (progress != null) {
                    progress.invalidate();
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    //endregion [Progress]

    //region [Logic]

    private void logExceptions(Exception ex, String message, boolean isContinueMessage, boolean isFatal) {

        // Builds one of three log lines from the thread description. With a blank message (exactly
        // "" or " "), it is description + ": " + ex.getMessage(). With a message and
        // isContinueMessage false, it is description + ": " + message. With a message and
        // isContinueMessage true, it is description + ": " + ex.getMessage() + "\n(CONT): " +
        // message. ex must be non-null in every branch.
        String stackTrace = "";
        String className = "Weyi-SettingActivity";
        String currentThread = Thread.currentThread().getName();

        if (message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")) {

            if(!isContinueMessage) {
                stackTrace = SystemUtils.getDescription(currentThread, ex) + ": " + message;
                WeyiLoggingHandler.getInstance().sendLogToHandler(stackTrace, 'e', className, true);
            }
            else {
                stackTrace = SystemUtils.getDescription(currentThread, ex) + ": " + ex.getMessage() + "\n(CONT): " + message;
                WeyiLoggingHandler.getInstance().sendLogToHandler(stackTrace, 'e', className, true);
            }

        } else {
            stackTrace = SystemUtils.getDescription(currentThread, ex) + ": " + ex.getMessage();
            WeyiLoggingHandler.getInstance().sendLogToHandler(stackTrace, 'e', className, true);
        }

        // An exception hit is sent in every case, using only the thread and exception description,
        // with fatality taken from isFatal.
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(currentThread, ex)).setFatal(isFatal).build());
    }

    private void setView() {

        // Sets the toolbar first so its title uses the same string table as the rows.
        setToolbar();

        // None of the results below are null-checked, so the layout must contain every id looked
        // up here.
        progress = (ProgressBar) findViewById(R.id.custom_progress_circle);

        rel_about = (RelativeLayout) findViewById(R.id.rel_about);
        rel_account = (RelativeLayout) findViewById(R.id.rel_account);
        rel_faq = (RelativeLayout) findViewById(R.id.rel_faq);
        rel_refer = (RelativeLayout) findViewById(R.id.rel_recommend);
        rel_schedule = (RelativeLayout) findViewById(R.id.rel_schedule);
        rel_logout = (RelativeLayout) findViewById(R.id.rel_logout);
        rel_balance = (RelativeLayout) findViewById(R.id.rel_balance);
        rel_language = (RelativeLayout) findViewById(R.id.rel_general_language);
        rel_transaction = (RelativeLayout) findViewById(R.id.rel_transaction);

        accountLabel = (TextView) findViewById(R.id.settings_account_tv);
        languageLabel = (TextView) findViewById(R.id.settings_language_tv);
        scheduleLabel = (TextView) findViewById(R.id.settings_schedule_tv);
        balanceLabel = (TextView) findViewById(R.id.settings_balance_tv);
        referralLabel = (TextView) findViewById(R.id.settings_recommend_tv);
        faqLabel = (TextView) findViewById(R.id.settings_faq_tv);
        aboutLabel = (TextView) findViewById(R.id.settings_about_tv);
        signoutLabel = (TextView) findViewById(R.id.settings_logout_tv);

        // Each label uses a resource string as a key into the UI string table. The table returns
        // the text shown in the current language.
        accountLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_2)));
        languageLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.account_9)));
        scheduleLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_3)));
        balanceLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment)));
        referralLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.refer_title)));
        faqLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_6)));
        aboutLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_8)));
        signoutLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_11)));

        systemLanguageLabel = (TextView) findViewById(R.id.settings_language_native_tv);
        // The system language name comes straight from DataController and is not looked up in the
        // string table.
        systemLanguageLabel.setText(dataController.getSystemLanguageName());

        transactionLabel = (TextView) findViewById(R.id.settings_transaction_tv);
        transactionLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment_1)));

        rel_about.setOnClickListener(this);
        rel_account.setOnClickListener(this);
        rel_refer.setOnClickListener(this);
        rel_faq.setOnClickListener(this);
        rel_balance.setOnClickListener(this);
        rel_schedule.setOnClickListener(this);
        rel_logout.setOnClickListener(this);
        rel_language.setOnClickListener(this);
        rel_transaction.setOnClickListener(this);

        // The toolbar back button is handled in onClick, which finishes the activity.
        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(this);
    }
    //endregion [Logic]

    //region [Toolbar]
    private void setToolbar() {
        // The height is read before the title is set, because setMainTitle takes it as an
        // argument.
        toolbarHeight = getToolbarHeight();
        setLeftImageBtn(R.drawable.ic_action_back_small);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_1)), toolbarHeight);
    }
    //endregion [Toolbar]

    //region [Text Alert Methods]


    @Override
    public void onAlertButtonPressed(boolean buttonId) {

    }

    private void addTextAlertDialog(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {
        // Skips a new alert while one is already visible, so repeated failures do not stack
        // dialogs.
        if (textAlert != null && textAlert.isVisible()) {
            return;
        }

        // The dialog gets one button, labelled with the localized OK text, and that button's
        // response is false.
        String[] buttonTexts = {WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok))};
        boolean[] buttonResponses = {false};

        // The key names must match the ones AlertDialogFragment reads from its arguments.
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("TEXT", text);
        bundle.putStringArray("BUTTON TEXT", buttonTexts);
        bundle.putBooleanArray("BUTTON RESPONSE", buttonResponses);

        final AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(bundle);
        // The click listener is set directly on the fragment instead of through the bundle.
        dialogFragment.m_ClickListener = m_ClickListener;

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(dialogFragment, "Alert Dialog");
        // Allows state loss, so the alert can be added after the activity state is saved, for
        // example from a broadcast that arrives late.
        fragmentTransaction.commitAllowingStateLoss();

        // Set after the commit, and isVisible is checked on this reference by the early return and
        // by the cancel callbacks.
        textAlert = dialogFragment;
    }

    //endregion [Text Alert Methods]

    //region [Broadcast]
    private void registerBroadcast() {
        // One receiver is registered for both actions, so the single unregister call in
        // unregisterBroadcast removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_service_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYFAIL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_service_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYREADY"));
    }

    private void unregisterBroadcast() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_service_receiver);
    }

    private BroadcastReceiver m_service_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ready does not always mean there is data. If the history is null or empty, the
            // network error alert is shown instead of opening the view.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYREADY")) {
                stopProgressCircle();

                if (m_business != null && m_business.m_transactionHistory != null && m_business.m_transactionHistory.length() > 0) {
                    Intent i = new Intent(mContext, FAQWebViewActivity.class);
                    // The title is passed under key "1009" and the history under "1008";
                    // FAQWebViewActivity must read the same keys.
                    i.putExtra("1009", WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.setting_payment_1)));
                    i.putExtra("1008", m_business.m_transactionHistory);
                    startActivity(i);
                }
                else {
                    addTextAlertDialog(
                            WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                            WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_error)),
                            new AlertDialogFragment.CustomClick() {
                                @Override
                                public void onOkButtonPressed() {
                                }

                                @Override
                                public void onCancelButtonPressed() {
                                    if (textAlert != null && textAlert.isVisible()) {
                                        textAlert.dismissAllowingStateLoss();
                                    }
                                }
                            });
                }
            }

            // A failure only hides the circle and shows the single-button network warning.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYFAIL")) {

                stopProgressCircle();

                addTextAlertDialog(
                        WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                        WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_error)),
                        new AlertDialogFragment.CustomClick() {
                            @Override
                            public void onOkButtonPressed() {
                            }

                            @Override
                            public void onCancelButtonPressed() {
                                if (textAlert != null && textAlert.isVisible()) {
                                    textAlert.dismissAllowingStateLoss();
                                }
                            }
                        });
            }

        }
    };
    //endregion [Broadcast]

    //region [Logout]
    private void logoutMethod() {
        // Signs out before starting the login screen.
        WeyiLogin login = new WeyiLogin(getApplicationContext(), this);
        login.signOut();
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing LoginActivity in the task. The finish
        // call then removes this screen too.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
    //endregion [Logout]
}
