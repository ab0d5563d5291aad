/*
 * Lets the user pick a proficiency level for a language chosen earlier, then hands the choice to
 * LanguageSetUserName. On each resume it reads the extras, asks WeyiProfile for the provider's
 * proficiencies, and listens for the local "clientSelectProficiency" broadcast. That broadcast
 * fills the list with each entry's long code and stores the matching JSON array. A row click uses
 * its position to read CodeId from that array. Back and the toolbar home button both return to
 * SelectLanguageActivity with the same extras. Screen views and caught exceptions are sent to the
 * analytics tracker.
 */
package com.galtevex.weyiandroid;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.models.ProficiencyInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ProficiencyActivity extends CustomActionBarActivity
{
    //Analytics
    private Tracker mTracker;
    /**
     * Joined with screenName into "Activity~Proficiency", which is sent as the screen name on each
     * resume.
     */
    private String screenType = "Activity~";
    private String screenName = "Proficiency";

    /* Toolbar */
    private int toolbarHeight;

    /**
     * Read from the "Setting" extra with a default of false. It is passed on as "Setting"=true
     * only when set, so an absent key means not opened from settings.
     */
    private Boolean inSettings;

    private int languageId;
    /**
     * Set on each row click. -1 marks a failed JSON lookup, which blocks navigation.
     */
    private int proficiencyId;

    private String callingActivity;
    private String languageName;

    private boolean isDebug;
    private boolean forSystemLanguage;

    private Context mContext;
    /**
     * Replaced on every broadcast. Its indexes must line up with the list rows, because a click
     * reads the entry at the row position.
     */
    private JSONArray jsonArray;

    //User Profile
    WeyiProfile profile;

    private DataController dCTRL;
    private ListView listView;
    ProgressDialog progress;

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_proficiency_update;
    }

    /**
     * Registered with LocalBroadcastManager only between onResume and onPause, so a broadcast sent
     * while paused is not delivered. Each delivery builds a new adapter.
     */
    private BroadcastReceiver mSystemProficienctyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            if (i.getAction().equals(
                "com.galtevex.weyiandroid.provider.clientSelectProficiency"))
            {
                // The array and the row texts are read from the profile together, so row i and
                // JSON entry i describe the same proficiency as long as the profile keeps both in
                // the same order.
                jsonArray = profile.getJsonProficiencyArray();
                String[] proficiencyArray = pullCodeLongFromArray(profile.getProviderSelectProficiency());
                createListView(listView, proficiencyArray);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // Sets a crash handler that receives this tracker and the previous default handler.
        mTracker = application.getDefaultTracker();

        //Exception handler
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
            Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        mContext = this.getApplicationContext();

        setLeftToolbarBtn(R.drawable.ic_action_back_small);

        dCTRL = new DataController(mContext, this);

        // isDebug stays false unless the debug check passes.
        if (GlobalConstants.DEBUG(this.mContext))
        {
            isDebug = true;
        }

        // Initialize the profile
        profile = new WeyiProfile(mContext, this);
        progress = new ProgressDialog(ProficiencyActivity.this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Recorded on every resume, so returning to this screen counts as a new screen view.
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Load UI Text
        if (WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext,
                dCTRL.getSystemLanguageCode() + ".json");
        }

        //Set toolbar
        setToolbar();

        //Set view
        setView();

        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction("com.galtevex.weyiandroid.provider.clientSelectProficiency");

        // Pairs with the unregister call in onPause, so at most one registration is active at a
        // time.
        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(mSystemProficienctyReceiver, systemFilter);

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LocalBroadcastManager
            .getInstance(this)
            .unregisterReceiver(mSystemProficienctyReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Carries back the extras SelectLanguageActivity was opened with.
        Intent i = new Intent(this, SelectLanguageActivity.class);
        i.putExtra("CallingActivity", callingActivity);
        i.putExtra("SystemLanguage", forSystemLanguage);
        if (inSettings)
        {
            i.putExtra("Setting", true);
        }
        startActivity(i);
        finish();
    }

    private void setToolbar()
    {
        toolbarHeight = getToolbarHeight();
        // The resource string is used as a key into the loaded UI text, not shown as it is.
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.select_proficiency_1)), toolbarHeight);
        recenterMainTitle(0, 90);
    }

    private void setView()
    {
        /* Set views and listeners */
        listView = (ListView) findViewById(R.id.select_proficiency_listview);

        // Extras are read again on each resume. With no extras the fields keep their earlier
        // values.
        Bundle intentBundle = getIntent().getExtras();

        if (intentBundle != null)
        {
            callingActivity = intentBundle.getString("CallingActivity");
            forSystemLanguage = intentBundle.getBoolean("SystemLanguage");
            languageId = intentBundle.getInt("LanguageId");
            languageName = intentBundle.getString("LanguageName");
            // A missing "Setting" key reads as false.
            inSettings = intentBundle.getBoolean("Setting", false);
        }

        // The return value is not used here. The list is filled by mSystemProficienctyReceiver
        // when the broadcast arrives.
        profile.getProviderProficiencyToSelect();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* Inflate the menu; this adds items to the action bar if it is present.*/
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        /* Handle item selection */
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar home button follows the same route as onBackPressed.
                Intent i = new Intent(this, SelectLanguageActivity.class);
                i.putExtra("CallingActivity", callingActivity);
                i.putExtra("SystemLanguage", forSystemLanguage);
                if (inSettings)
                {
                    i.putExtra("Setting", true);
                }
                startActivity(i);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void createListView(ListView listView, String[] array)
    {
        // Each row uses language_layout, with the string shown in its language_tv view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            R.layout.language_layout, R.id.language_tv, array);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id)
            {
                try
                {
                    // getJSONObject throws JSONException when the position has no object in
                    // jsonArray, and the catch block turns that into -1.
                    JSONObject jsonOBJ = jsonArray.getJSONObject(position);

                    // optInt returns 0 when CodeId is absent or not numeric, so only the exception
                    // path produces -1.
                    proficiencyId = jsonOBJ.optInt("CodeId");
                }
                catch (JSONException e)
                {
                    proficiencyId = -1;
                    logExceptions(e, null, false, false);
                }
                if (proficiencyId >= 0)
                {
                    // This activity is not finished here, so pressing back in LanguageSetUserName
                    // returns to this list.
                    Intent i = new Intent(mContext, LanguageSetUserName.class);

                    i.putExtra("CallingActivity", callingActivity);
                    i.putExtra("SystemLanguage", forSystemLanguage);
                    i.putExtra("LanguageId", languageId);
                    i.putExtra("ProficiencyId", proficiencyId);
                    i.putExtra("LanguageName", languageName);
                    if (inSettings)
                    {
                        i.putExtra("Setting", true);
                    }
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Maps each ProficiencyInfo to its long code in list order. An empty list gives an empty array
     * and an empty list view.
     */
    private String[] pullCodeLongFromArray(ArrayList<ProficiencyInfo> list)
    {
        String[] proficiencyArray = new String[list.size()];

        for (int i = 0; i < proficiencyArray.length; i++)
        {
            proficiencyArray[i] = list.get(i).getCodeLong();
        }

        return proficiencyArray;
    }

    /**
     * Sends one error log entry and one analytics exception hit. errorMsg decides the log text,
     * and isFatal sets the fatal flag on the hit.
     */
    private void logExceptions(Exception e, String errorMsg, boolean cont, boolean isFatal)
    {
        // Null, "" or " " all count as no message, so the text is the description plus
        // e.getMessage().
        if (errorMsg == null || errorMsg.equalsIgnoreCase("") || errorMsg.equalsIgnoreCase(" "))
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler((SystemUtils.getDescription(Thread.currentThread().getName(), e)) + ": " +
                e.getMessage(), 'e', "Weyi-ProficencyActiv", true);
        }
        else if (!cont)
        {
            // When cont is false, errorMsg replaces the exception's own message.
            WeyiLoggingHandler.getInstance().sendLogToHandler((SystemUtils.getDescription(Thread.currentThread().getName(), e)) + ": " +
                errorMsg, 'e', "Weyi-ProficencyActiv", true);

        }
        else
        {
            // When cont is true both messages are kept. For example, exception "x" with errorMsg
            // "y" gives "<description>: x\n(CONT): y".
            WeyiLoggingHandler.getInstance().sendLogToHandler((SystemUtils.getDescription(Thread.currentThread().getName(), e)) + ": " +
                e.getMessage() + "\n(CONT): " + errorMsg, 'e', "Weyi-ProficencyActiv", true);

        }

        // The analytics hit uses only the thread-and-exception description, never errorMsg.
        mTracker.send(new HitBuilders.ExceptionBuilder()
            .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
            .setFatal(isFatal)
            .build());
    }

}
