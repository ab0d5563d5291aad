/*
 * Shows the provider's saved language skills in a list and lets the user add or remove entries,
 * either during registration or from account settings. onCreate reads the "Setting" extra into
 * inSetting, which decides the toolbar buttons, what back does, and whether the Next button
 * appears. onResume builds the views, asks WeyiProfile for the saved languages, and registers two
 * local broadcast receivers. When the language list arrives, mLanguageReceiver stores it in
 * providerLanguages and rebuilds the list view. A removal makes mLanguageRemovedReceiver request
 * the list again, and moving on to the service screen needs at least two languages.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.LanguageAdapter;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.Utilities;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.models.LanguageInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

public class LanguageSkillActivity extends CustomActionBarActivity{

    private DataController dataController;
    private WeyiProfile profile;
    private boolean isDebug;

    /**
     * Measured in setToolbar and reused by setLanguageListView when it shows the right toolbar
     * button again.
     */
    private int toolbarHeight;

    // UI elements
    private TextView add_language;
    private ImageView add_language_clickable;
    private ListView listView;
    private Context mContext;
    private Button next_btn;
    private Utilities utils;

    private WeyiPreference pref;
    private Provider provider;

    /**
     * True when the screen was opened with the "Setting" extra set (the account flow); false for
     * the registration flow, including when no extras were passed.
     */
    public boolean inSetting = false;

    private WeyiLogin login;

    /**
     * Its only use here is the cancelRegistration() call in onActivityResult, after the user
     * confirms leaving registration.
     */
    private WeyiLogin cancelRegistration;
    //Google analytics
    private Tracker mTracker;
    private String screenType = "Activity~";
    private String screenName = "LanguageSkill";

    /**
     * Starts empty and is replaced wholesale by mLanguageReceiver; the Next checks and
     * onClearLanguageClick index into whichever list arrived last.
     */
    private ArrayList<LanguageInfo> providerLanguages;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_language_skill_edit;
    }

    //===================================================================
    // Activity Basic Life Cycle
    //===================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same tracker records screen views in onResume and non-fatal exception hits in
        // logExceptions; the handler installed next wraps the previous default handler.
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        //Set customize exception handler
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        mContext = getApplicationContext();
        dataController = new DataController(mContext, LanguageSkillActivity.this);

        //Set logging
        if(GlobalConstants.DEBUG(mContext))
        {
            isDebug = true;
        }

        cancelRegistration = new WeyiLogin(mContext, LanguageSkillActivity.this);

        pref = new WeyiPreference(mContext);
        login = new WeyiLogin(mContext, LanguageSkillActivity.this);
        profile = new WeyiProfile(mContext, LanguageSkillActivity.this);
        utils = new Utilities (mContext);

        // Empty until the first list broadcast, so a Next tap before then sees size 0 and gets the
        // alert.
        providerLanguages = new ArrayList<LanguageInfo>();

        //Load intent from calling activity
        Bundle extra = getIntent().getExtras();
        if(extra != null)
        {
            // getBoolean returns false when the key is missing, matching the branch below.
            inSetting = extra.getBoolean("Setting");
        }
        else
        {
            inSetting = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Loads the UI string table for the system language only if it is empty, so every
        // stringForKey lookup below has text to return.
        if(WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dataController.getSystemLanguageCode() + ".json");
        }

        setToolbar();
        setView();

        setToolbarListeners();

        //Registering receiver
        IntentFilter inf = new IntentFilter();
        inf.addAction("com.galtevex.weyiandroid.provider.retrieveLanguageList");
        // Registered in onResume and unregistered in onPause, so list and removal broadcasts are
        // handled only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageReceiver, inf);

        IntentFilter inf2 = new IntentFilter();
        inf2.addAction("com.galtevex.weyiandroid.provider.removedLanguageSkill");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageRemovedReceiver, inf2);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageRemovedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In settings, back goes to AccountActivity. In registration, it asks for confirmation
        // first, and the answer comes back through onActivityResult with request code 2.
        if (inSetting)//If back is from account -> finish
        {
            Intent doneIntent = new Intent(mContext, AccountActivity.class);
            startActivity(doneIntent);
            finish();
        }
        else//If back is from registration -> popup displayed
        {
            Intent confirmationDialog = new Intent(mContext, ConfirmationDialogActivity.class);
            confirmationDialog.putExtra("1002",
                    WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.profile_register_7)));
            // Request code 2 is the only code onActivityResult acts on.
            startActivityForResult(confirmationDialog, 2);
        }
    }

    //===================================================================
    // UI Settings
    //===================================================================

    private void setToolbar()
    {
        toolbarHeight = getToolbarHeight();
        setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.cancel_button)), toolbarHeight);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.language_vc_1)), toolbarHeight);
        // The right "Next" button appears only in registration; setLanguageListView later hides or
        // shows it again based on whether any languages are saved.
        if(!inSetting)
        {
            setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(
                    getResources().getString(R.string.next_button_2)), toolbarHeight);
        }
    }

    /**
     * Binds the views and their texts, then calls profile.getProviderLanguage(); the list itself
     * is filled later, when the retrieve broadcast reaches mLanguageReceiver.
     */
    private void setView(){

        //UI work
        add_language = (TextView) findViewById(R.id.ls_add_language_tv);
        add_language_clickable = (ImageView) findViewById(R.id.ls_account_add_img);
        next_btn = (Button) findViewById(R.id.language_next_btn);

        // GONE frees the button's space in settings, where setLanguageListView never makes it
        // visible again.
        if (inSetting){next_btn.setVisibility(View.GONE);}

        add_language.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.language_skills_page_label)));
        next_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.next_button_2)));

        //Load provider
        try
        {
            provider = pref.getPreferences();
        }
        catch (Exception e)
        {
            // A failure here is logged as non-fatal with no extra message, and the screen carries
            // on.
            logExceptions(e, null, false, false);
        }

        //Retrieve saved languages
        profile.getProviderLanguage();
    }

    private void setToolbarListeners()
    {
        // Same branching as onBackPressed, so the toolbar Cancel button and the hardware back key
        // behave alike.
        findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSetting)//If back is from account -> finish
                {
                    Intent doneIntent = new Intent(mContext, AccountActivity.class);
                    startActivity(doneIntent);
                    finish();
                }
                else//If back is from registration -> popup displayed
                {
                    Intent confirmationDialog = new Intent(mContext, ConfirmationDialogActivity.class);
                    confirmationDialog.putExtra("1002",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    getResources().getString(R.string.profile_register_7)));
                    startActivityForResult(confirmationDialog, 2);
                }
            }
        });

        findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on needs at least two saved languages. With one language, the alert with
                // the language_vc_3 text is shown; with two, ServiceActivity opens with an empty
                // "1009" extra.
                if (providerLanguages != null) {
                    if(providerLanguages.size() >= 2) {
                        Intent id = new Intent(mContext, ServiceActivity.class);
                        id.putExtra("1009", "");
                        startActivity(id);
                    } else {
                        Intent messagePopup = new Intent(mContext, AlertDialogActivity.class);
                        messagePopup.putExtra("1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        getResources().getString(R.string.language_vc_3)));
                        startActivity(messagePopup);
                    }
                } else {
                    Intent messagePopup = new Intent(mContext, AlertDialogActivity.class);
                    messagePopup.putExtra("1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    getResources().getString(R.string.language_vc_3)));
                    startActivity(messagePopup);

                }
            }
        });

    }

    //===================================================================
    // Activity Result Work
    //===================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the registration-cancel confirmation (request code 2) is handled, and only when it
        // returns RESULT_OK.
        if (requestCode == 2)//Cancel registration
        {
            if (resultCode == RESULT_OK)
            {
                // The dialog hands back the chosen button's text in "1002"; registration is
                // cancelled only when it matches the "yes" string.
                if(data.getStringExtra("1002").equals(
                        getResources().getString(R.string.confirm_dialog_yes_text)))
                {
                    // Cancels the registration, then restarts at StartActivity and closes this
                    // screen so back cannot return here.
                    cancelRegistration.cancelRegistration();

                    Intent id = new Intent(mContext, StartActivity.class);
                    startActivity(id);
                    finish();
                }
            }
        }
    }

    //===================================================================
    // Broadcast Receiver
    //===================================================================

    private BroadcastReceiver mLanguageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Takes the list WeyiProfile now holds and rebuilds the list view from it.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.retrieveLanguageList"))
            {
                providerLanguages = profile.providerLanguageArray();
                setLanguageListView(providerLanguages);
            }
        }
    };

    /**
     * Replaces the list view's adapter with a new LanguageAdapter on every call, then updates the
     * Next controls in the registration flow only.
     */
    private void setLanguageListView(final ArrayList<LanguageInfo> languageArray)
    {
        final LanguageAdapter adapter = new LanguageAdapter(LanguageSkillActivity.this, languageArray);

        listView = (ListView) findViewById(R.id.language_skills_listview);

        listView.setAdapter(adapter);

        // Tests the providerLanguages field rather than the parameter; the receiver assigns the
        // field just before calling, so both are the same list.
        if (!providerLanguages.isEmpty())
        {
            if(!inSetting)
            {
                setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(
                        getResources().getString(R.string.next_button_2)), toolbarHeight);

                // A non-empty list shows Next even with one language; the two-language rule is
                // enforced only when Next is tapped.
                next_btn.setEnabled(true);
                next_btn.setVisibility(View.VISIBLE);
                setButtonColor(next_btn, getResources().getColor(R.color.theme_lightblue));
            }


        }
        else
        {
            if(!inSetting)
            {
                hideRightTextBtn();

                next_btn.setEnabled(false);
                // INVISIBLE hides the button but keeps its space in the layout, unlike the GONE
                // used in settings.
                next_btn.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * After a skill is deleted, requests the saved languages again; the list view refreshes once
     * the retrieve broadcast reaches mLanguageReceiver.
     */
    private BroadcastReceiver mLanguageRemovedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.removedLanguageSkill"))
            {
                profile.getProviderLanguage();
            }
        }
    };

    //===================================================================
    // Button Handling
    //===================================================================

    public void onAddLanguageClick(View v) {
        // Opens the language picker with "CallingActivity" set to this screen and "SystemLanguage"
        // false, presumably so the picker knows why it was opened.
        Intent id = new Intent(this, SelectLanguageActivity.class);
        id.putExtra("CallingActivity", "LanguageSkillActivity");
        id.putExtra("SystemLanguage", false);

        // Passes the settings flag on only when it is true, so the picker knows it is part of the
        // account flow.
        if (inSetting){id.putExtra("Setting", true);}

        startActivity(id);
    }

    /**
     * Click handler for a row's clear control; the row is found from the clicked view's parent.
     */
    public void onClearLanguageClick(View v)
    {

        // The clear control's parent is the row view, so its list position indexes
        // providerLanguages, assuming the adapter lists them in the same order.
        int position = listView.getPositionForView((View) v.getParent());

        //delete provider language
        profile.deleteProviderLanguage(providerLanguages.get(position).getLanguageId());

        // These debug logs run after the delete request and read the entry that is still in
        // providerLanguages, since the list is only replaced when the refresh broadcast arrives.
        if(isDebug){WeyiLoggingHandler.getInstance().sendLogToHandler(
                "Position: " + position, 'd', "Weyi-LanguageSkillsA", false);}
        if(isDebug){WeyiLoggingHandler.getInstance().sendLogToHandler(
                "Testing LanguageId: " +providerLanguages.get(position).getLanguageId(),
                'd', "Weyi-LanguageSkillsA", false);}
        if(isDebug){WeyiLoggingHandler.getInstance().sendLogToHandler(
                "Testing LanguageName: " + providerLanguages.get(position).getLanguageName(),
                'd', "Weyi-LanguageSkillsA", false);}
        if(isDebug){WeyiLoggingHandler.getInstance().sendLogToHandler(
                "Testing ProficiencyCodeId: " + providerLanguages.get(position).getLanguageProficiencyId(),
                'd', "Weyi-LanguageSkillsA", false);}
        if(isDebug){WeyiLoggingHandler.getInstance().sendLogToHandler(
                "Testing Proficiency: " + providerLanguages.get(position).getLanguageProficiency(),
                'd', "Weyi-LanguageSkillsA", false);}

    }

    /**
     * Same two-language rule as the toolbar Next button: two or more opens ServiceActivity, fewer
     * shows the language_vc_3 alert.
     */
    public void onLanguageSelectedClick(View v) {

        if (providerLanguages != null) {
            if(providerLanguages.size() >= 2) {
                Intent id = new Intent(mContext, ServiceActivity.class);
                id.putExtra("1009", "");
                startActivity(id);
            } else {
                Intent messagePopup = new Intent(mContext, AlertDialogActivity.class);
                messagePopup.putExtra("1001",
                        WeyiUIElementHandler.getInstance().stringForKey(
                                getResources().getString(R.string.language_vc_3)));
                startActivity(messagePopup);
            }
        } else {

            Intent messagePopup = new Intent(mContext, AlertDialogActivity.class);
            messagePopup.putExtra("1001",
                    WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.language_vc_3)));
            startActivity(messagePopup);

        }
    }

    //======================================================================
    // Utility methods
    //======================================================================

    private void setButtonColor(Button button, int color){
        // Requires the button's background to be a GradientDrawable, which the cast needs;
        // setColor then changes its fill.
        GradientDrawable gradient =(GradientDrawable)button.getBackground();
        gradient.setColor(color);
    }

    /**
     * Logs through WeyiLoggingHandler with the thread name and exception description, then sends a
     * Google Analytics exception hit marked fatal or not by setFatal.
     */
    private void logExceptions(Exception exception, String message, boolean isContinue, boolean setFatal)
    {
        // A null, "" or single-space message counts as absent, and only the exception's own
        // message is logged. Otherwise, isContinue decides whether the exception message is kept,
        // with the extra text added after "\n(CONT): ".
        if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" "))
        {
            if(!isContinue)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(
                                Thread.currentThread().getName(), exception)+ ": " + message, 'e',
                        "Weyi-LanguageSkillsA", true);
            }
            else
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(
                        Thread.currentThread().getName(), exception) + ": " + exception.getMessage() +
                        "\n(CONT): " + message, 'e', "Weyi-LanguageSkillsA", true);
            }
        }
        else
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(
                    Thread.currentThread().getName(), exception)+ ": " + exception.getMessage(),
                    'e', "Weyi-LanguageSkillsA", true);
        }

        // The analytics hit carries only the thread and exception description, never the extra
        // message.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), exception))
                .setFatal(setFatal)
                .build());
    }
}
