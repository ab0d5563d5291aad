/*
 * Shows the list of eligible services during registration and moves the user on to the promo-code
 * step or to completing registration, driven by local broadcasts. Each onResume reloads localized
 * strings if they are missing, binds the views and toolbar, registers six receivers, then creates
 * a WeyiBusiness and requests the service list. Replies come back as broadcasts: a service list
 * fills the ListView, a promo requirement opens PromoActivity or a Yes/No prompt, a completed
 * registration opens MainPageActivityLite, and each failure shows a retry dialog. The receivers
 * are registered in onResume and removed in onPause, so broadcasts are only handled while this
 * screen is in the foreground.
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
import android.widget.Button;
import android.widget.ImageView;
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
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert dialogs here get a CustomClick assigned to their m_ClickListener field, so the
 * OnFragmentInteractionListener callback this class implements is left empty.
 */
public class ServiceActivity extends CustomActionBarActivity implements AlertDialogFragment.OnFragmentInteractionListener {
    ImageView imv_back;
    ImageView imv_next;
    /**
     * Kept so that anonymous listeners and receivers can pass the activity itself to WeyiLogin and
     * Intent, where a bare this would mean the inner class.
     */
    private ServiceActivity m_self;
    /**
     * Replaced as a whole by the business object's service list when servicesUpdated arrives; it
     * stays empty until then.
     */
    ArrayList<JSONObject> language_pairs = new ArrayList<JSONObject>();
    Button nextBtn;
    /**
     * Last cancel dialog added; addCancelAlert checks whether it is still visible so repeated taps
     * do not stack dialogs.
     */
    private AlertDialogFragment cancelAlert;
    private DataController dataController;
    private int toolbarHeight;
    /**
     * Rebuilt by getService on every onResume and every service retry; the receivers read their
     * results from whichever instance is current.
     */
    private WeyiBusiness m_business;
    /**
     * Last promo dialog added, used the same way as cancelAlert to avoid showing two at once.
     */
    private AlertDialogFragment promoAlert;
    /**
     * Shared by all three failure receivers, so only one failure dialog shows at a time whichever
     * request failed.
     */
    private AlertDialogFragment failAlert;

    private ListView lv_services;
    /**
     * Joined with screenName for the tracker, giving "Activity~Service".
     */
    private String screenType = "Activity~";
    private String screenName = "Service";
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Installs WeyiExceptionHandler as the default uncaught handler for every thread, handing
        // it the tracker and the handler that was installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
        m_self = this;
        // Used in onResume to get the system language code when the localized string table must be
        // reloaded.
        dataController = new DataController(getApplicationContext(), this);

    }

    /**
     * Shows a two-button No/Yes dialog with localized labels unless the previous one is still
     * visible. commitAllowingStateLoss lets the transaction go through even after the activity
     * state has been saved, at the risk of the dialog not being restored. The new dialog is stored
     * in cancelAlert for the next visibility check.
     */
    private void addCancelAlert(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {
        if (cancelAlert != null && cancelAlert.isVisible()) {
            // add only if the it does not exist
            return;
        }
        String[] btnText = {WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_yes))};
        boolean[] btnRes = {false, false};
        // listener must use Custom Click, not OnAlertButtonPress

        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("TEXT", text);
        bundle.putStringArray("BUTTON TEXT", btnText);
        bundle.putBooleanArray("BUTTON RESPONSE", btnRes);

        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setArguments(bundle);
        alert.m_ClickListener = m_ClickListener;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(alert, "Alert Dialog");
        transaction.commitAllowingStateLoss();
        cancelAlert = alert;
    }

    private void setToolbarListeners() {
        findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("left  clicked", 'i', "Weyi-SeviceActivity.", false);
                // Left toolbar button asks for confirmation before abandoning registration; No
                // does nothing, so the dialog just closes.
                addCancelAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                        WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.profile_register_7)),
                        new AlertDialogFragment.CustomClick() {
                            @Override
                            public void onOkButtonPressed() {


                                // On Yes the registration is cancelled through WeyiLogin,
                                // StartActivity is opened, and this activity finishes so it is not
                                // left on the back stack.
                                WeyiLogin login = new WeyiLogin(getApplicationContext(), m_self);
                                // cancel registration
                                login.cancelRegistration();
                                Intent intent = new Intent(m_self, StartActivity.class);
                                startActivity(intent);
                                ServiceActivity.this.finish();

                            }

                            @Override
                            public void onCancelButtonPressed() {

                            }});
            }
        });
        findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("right  clicked", 'i', "Weyi-SeviceActivity.", false);
                // The answer is not returned here; m_promo_receiver or m_promo_fail_receiver
                // handles it when the promoget or promogetFailed broadcast arrives.
                m_business.getPromoCodeRequirement();
            }
        });
    }

    private void setToolbar() {
        // Stored so the same height is handed to setMainTitle below.
        toolbarHeight = getToolbarHeight();
        setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.translation_certificate_5)),
                R.id.actionbar_lft_text_btn);
        setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.next_button_2)),
                R.id.actionbar_rt_text_btn);

        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.services_1)), toolbarHeight);
    }



    public void onResume() {
        super.onResume();
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // When the localized string table is empty, it is reloaded from a file named after the
        // system language code, for example "de" gives "de.json", before any stringForKey call
        // below reads it.
        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {

            WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(getApplicationContext(), dataController.getSystemLanguageCode() + ".json");

        }
        // Views are bound before the toolbar and listeners use them, and the receivers are
        // registered before getService sends its request, so a reply broadcast cannot arrive
        // before its receiver exists.
        findId();
        setToolbar();
        setListner();
        setToolbarListeners();
        registerBroadcast();
        getService();
    }

    public void onPause(){
        super.onPause();
        // Pairs with registerBroadcast in onResume, so receivers are never registered twice across
        // resumes and a paused screen does not react to broadcasts.
        unregisterBroadcast();

    }

    private void registerBroadcast(){
        // Each action string maps to exactly one receiver, and every receiver checks the action
        // again before acting.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_service_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.servicesUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_service_fail_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.servicesUpdateFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_promo_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.promoget"));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_promo_fail_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.promogetFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_register_complete_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.registerComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_register_complete_failed_receiver, new IntentFilter("com.galtevex.weyiandroid.provider.registerCompleteFailed"));

    }
    private void unregisterBroadcast(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_service_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_service_fail_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_promo_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_promo_fail_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_register_complete_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_register_complete_failed_receiver);


    }
    private void setListner() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_services;
    }



    /**
     * The Next button does the same as the right toolbar button: it requests the promo-code
     * requirement through the current m_business.
     */
    private void findId(){
        lv_services = (ListView)findViewById(R.id.lv_services);
        nextBtn = (Button)findViewById(R.id.next_service_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_business.getPromoCodeRequirement();
            }
        });
        nextBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.next_button_2)));
    }

    /**
     * Same pattern as addCancelAlert but tracked in promoAlert; callers send Yes to PromoActivity
     * and No to completing registration without a code.
     */
    private void addPromoAlert(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {
        if (promoAlert != null && promoAlert.isVisible()) {
            // add only if the it does not exist
            return;
        }
        String[] btnText = {WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_yes))};
        boolean[] btnRes = {false, false};
        // listener must use Custom Click, not OnAlertButtonPress

        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("TEXT", text);
        bundle.putStringArray("BUTTON TEXT", btnText);
        bundle.putBooleanArray("BUTTON RESPONSE", btnRes);

        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setArguments(bundle);
        alert.m_ClickListener = m_ClickListener;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(alert, "Alert Dialog");
        transaction.commitAllowingStateLoss();
        promoAlert = alert;
    }

    /**
     * The buttons read No and Retry; each caller's OK handler dismisses the dialog and repeats the
     * request that failed.
     */
    private void addFailAlert(String title, String text, AlertDialogFragment.CustomClick m_ClickListener){
        if (failAlert != null && failAlert.isVisible()) {
            // add only if the it does not exist
            return;
        }
        String[] btnText = {WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.retry))};
        boolean[] btnRes = {false, false};
        // listener must use Custom Click, not OnAlertButtonPress

        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("TEXT", text);
        bundle.putStringArray("BUTTON TEXT", btnText);
        bundle.putBooleanArray("BUTTON RESPONSE", btnRes);

        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setArguments(bundle);
        alert.m_ClickListener = m_ClickListener;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(alert, "Alert Dialog");
        transaction.commitAllowingStateLoss();
        failAlert = alert;
    }

    /**
     * Each call drops the previous WeyiBusiness and starts a fresh request; the result comes back
     * as a servicesUpdated or servicesUpdateFailed broadcast.
     */
    private void getService(){
        m_business = new WeyiBusiness(getApplicationContext(), this);
        m_business.getEligibleServiceList();
    }
    /**
     * An empty list leaves whatever adapter the ListView already had in place.
     */
    private void setAdapter(){

        if(language_pairs.size()!= 0){
            lv_services.setAdapter(new CustomService(this, language_pairs));
        }
    }

    /**
     * Builds one error log line from the exception description. If extracontent is null, empty or
     * a single space, the exception message follows it. Otherwise, with isbound false,
     * extracontent replaces the message; with isbound true both appear, so message "x" and extra
     * "y" give "<desc>: x\n(CONT): y". An exception hit with the description and the isFatal flag
     * then goes to the tracker.
     */
    private void logExceptions(Exception e, String extracontent, boolean isbound, boolean isFatal){
        if(extracontent!= null && !extracontent.equalsIgnoreCase("") && !extracontent.equalsIgnoreCase(" ")){
            if(!isbound)
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                    + extracontent, 'e', "Weyi-SeviceActivity.", true);
            else
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                    + e.getMessage() + "\n(CONT): " + extracontent, 'e', "Weyi-SeviceActivity.", true);
        }
        else{
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                    + e.getMessage(), 'e', "Weyi-SeviceActivity.", true);
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                        .setFatal(isFatal)
                        .build());
    }

    /**
     * Back is ignored, so this screen can only be left through the toolbar cancel, the promo flow
     * or a completed registration.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    public void onAlertButtonPressed(boolean positive) {

    }

    /**
     * The list is only replaced when the business object holds a non-null, non-empty list, so an
     * empty reply keeps the earlier list and adapter.
     */
    private BroadcastReceiver m_service_receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.servicesUpdated")) {
                if(m_business !=null){
                    if(m_business.getServicelist()!= null && m_business.getServicelist().size()>0) {
                        language_pairs = m_business.getServicelist();

                        setAdapter();
                    }
                }

            }

        }
    };

    /**
     * A successful registration opens the main page and finishes this activity so Back cannot
     * return to the service list.
     */
    private BroadcastReceiver m_register_complete_receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.registerComplete")) {
                Intent intentMain = new Intent(getApplicationContext(), MainPageActivityLite.class);
                startActivity(intentMain);
                finish();
            }

        }
    };

    /**
     * On Retry a new WeyiLogin sends clientRegistrationComplete again, and the outcome arrives
     * through this receiver or m_register_complete_receiver.
     */
    private BroadcastReceiver m_register_complete_failed_receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.registerCompleteFailed")) {
                addFailAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                        WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_issue_alert_1)),
                        new AlertDialogFragment.CustomClick() {
                            @Override
                            public void onOkButtonPressed() {
                                // The dialog is dismissed before the retry, so a second failure
                                // can show a new one; the visibility check skips a dialog that is
                                // already gone.
                                if (failAlert != null && failAlert.isVisible()) {
                                    failAlert.dismissAllowingStateLoss();
                                }
                                WeyiLogin login = new WeyiLogin(getApplicationContext(), m_self);
                                login.clientRegistrationComplete();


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

    /**
     * Chooses the next step from the requirement JSON. If "Required" is true and "PromoCode" is
     * non-empty, PromoActivity opens with the code. If Required is false or the code is empty, the
     * user is asked whether they have a code. If Required is missing or null, the same question is
     * asked. If Required is not a boolean, or Required is true and PromoCode is missing,
     * getBoolean or getString throws, the error is logged and no dialog appears.
     */
    private BroadcastReceiver m_promo_receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.promoget")) {
                if(m_business !=null){
                    if(m_business.getpromorequirement()!= null){
                        JSONObject ret = m_business.getpromorequirement();
                        // isNull is true both when the key is absent and when it holds JSON null.
                        if(!ret.isNull("Required")){
                            //promocode requirement, go to next activity
                            try {
                                // With Required false the && stops early, so PromoCode is not read
                                // and its absence does not throw.
                                if(ret.getBoolean("Required") && ret.getString("PromoCode").length() >0){
                                    Intent intent1 = new Intent(getApplicationContext(), PromoActivity.class);
                                    // The code is passed under the "Promo" extra; this activity is
                                    // not finished, so returning from PromoActivity comes back
                                    // here.
                                    intent1.putExtra("Promo", ret.getString("PromoCode"));
                                    startActivity(intent1);
                                }
                                else{
                                    // ask if anyone has promocode
                                    addPromoAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                                            WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.promo_question)),
                                            new AlertDialogFragment.CustomClick() {

                                                @Override
                                                public void onOkButtonPressed() {
                                                    //to promo page
                                                    Intent intentPromo = new Intent(getApplicationContext(), PromoActivity.class);
                                                    startActivity(intentPromo);

                                                }

                                                @Override
                                                public void onCancelButtonPressed() {
                                                    // no promo, complete registration
                                                    WeyiLogin login = new WeyiLogin(getApplicationContext(),m_self);
                                                    login.clientRegistrationComplete();

                                                }



                                            });
                                }
                            } catch (JSONException e) {

                                // Logged as non-fatal with no extra content, so the log line
                                // carries only the exception description and message.
                                logExceptions(e, null, false,false);

                            }



                        }
                        else{
                            // ask if anyone has promocode
                            addPromoAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                                    WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.promo_question)),
                                    new AlertDialogFragment.CustomClick() {

                                        @Override
                                        public void onOkButtonPressed() {
                                            //to promo page
                                            Intent intentPromo = new Intent(getApplicationContext(), PromoActivity.class);
                                            startActivity(intentPromo);

                                        }

                                        @Override
                                        public void onCancelButtonPressed() {
                                            // no promo, complete registration
                                            WeyiLogin login = new WeyiLogin(getApplicationContext(),m_self);
                                            login.clientRegistrationComplete();

                                        }



                                    });

                        }
                    }
                }

            }

        }
    };

    /**
     * A failed promo-requirement request offers a retry that asks the existing m_business again.
     */
    private BroadcastReceiver m_promo_fail_receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.promogetFailed")) {
                addFailAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                        WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_issue_alert_1)),
                        new AlertDialogFragment.CustomClick() {
                            @Override
                            public void onOkButtonPressed() {
                                if (failAlert != null && failAlert.isVisible()) {
                                    failAlert.dismissAllowingStateLoss();
                                }

                                // m_business is already set here because getService runs in
                                // onResume before any button can be pressed.
                                m_business.getPromoCodeRequirement();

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

    /**
     * A failed service-list request offers a retry through getService, which creates a fresh
     * WeyiBusiness and sends the request again.
     */
    private BroadcastReceiver m_service_fail_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.servicesUpdateFailed")) {
                addFailAlert(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                        WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_issue_alert_1)),
                        new AlertDialogFragment.CustomClick() {
                            @Override
                            public void onOkButtonPressed() {
                                if (failAlert != null && failAlert.isVisible()) {
                                    failAlert.dismissAllowingStateLoss();
                                }

                                // The reply to the new request is read by m_service_receiver from
                                // the new m_business instance.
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
}
