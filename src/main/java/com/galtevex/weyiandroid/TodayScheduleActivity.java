/*
 * Lets the user pick today's work schedule option from a list fetched through WeyiBusiness. Each
 * resume loads localized UI strings if needed, builds the toolbar and header, requests the
 * options, and registers a local broadcast receiver that onPause removes again. The receiver
 * drives the rest: a retrieved broadcast fills the list, an updated broadcast closes the screen,
 * and a failed broadcast is logged. Tapping a row posts the chosen option's code id, and the
 * screen waits for the update broadcast before it finishes.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.TodayScheduleAdapter;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.models.DailyScheduleOptions;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

public class TodayScheduleActivity extends CustomActionBarActivity
{
    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_set_today_schedule;
    }

    private DataController dCTRL;
    private WeyiBusiness business;
    private Context mContext;
    /**
     * Options last received; the item click handler indexes into this field, so it must be the
     * same list the adapter shows.
     */
    private ArrayList<DailyScheduleOptions> scheduleList;
    private TextView defineSchedule;
    private ListView lv_schedule;
    private Tracker mTracker;
    private String screenType = "Activity~";
    private String screenName = "TodaySchedule";
    /**
     * Read from getToolbarHeight in setToolbar and passed on to setMainTitle.
     */
    private int toolbarHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The tracker is needed in onResume for the screen view and in logExceptions for exception
        // hits.
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The new default handler receives the previous one, so each onCreate wraps whichever
        // handler was installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, defaultUncaughtExceptionHandler, getApplicationContext()));

        // The application context is handed to the data and business helpers together with the
        // activity itself.
        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, this);
        business = new WeyiBusiness(mContext, this);
        // Starts empty so the field is not null before the first retrieved broadcast.
        scheduleList = new ArrayList<>();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Strings are loaded before the toolbar and header are built, because both look up their
        // text through WeyiUIElementHandler; a set already loaded is reused.
        if(WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
        }

        setToolbar();
        setToolbarListeners();
        // setView asks for the options on each resume, and the reply comes back as a broadcast to
        // DailyScheduleOptionReceiver.
        setView();


        IntentFilter dailySched = new IntentFilter();
        dailySched.addAction("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsRetrieved");
        dailySched.addAction("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdated");
        dailySched.addAction("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdateFailed");
        // Registered here and unregistered in onPause, so broadcasts are handled only between
        // resume and pause; all three actions share one receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.DailyScheduleOptionReceiver, dailySched);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DailyScheduleOptionReceiver);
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
        finish();
    }

    private void setToolbar()
    {
        toolbarHeight = getToolbarHeight();

        setLeftImageBtn(R.drawable.ic_action_back_small);
        // The string resource serves as a lookup key, and WeyiUIElementHandler returns the text in
        // the loaded language.
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.todaysch_1)), toolbarHeight);
    }

    private void setView()
    {
        defineSchedule = (TextView) findViewById(R.id.define_schedule_option);
        defineSchedule.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.todaysch_2)));

        // Starts the fetch; the result arrives as the retrieved broadcast, not as a return value.
        business.getTodaysScheduleOptions();
    }

    private void setToolbarListeners()
    {
        View backButton = findViewById(R.id.actionbar_lft_image_btn);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    /**
     * Opens the schedule definition screen; the View parameter gives it the shape of a click
     * handler.
     */
    public void onDefineScheduleClick(View view)
    {
        Intent i = new Intent(this, DefineScheduleActivity.class);
        startActivity(i);
    }

    private void setScheduleListView(ArrayList<DailyScheduleOptions> scheduleList)
    {
        TodayScheduleAdapter adapter = new TodayScheduleAdapter(this, scheduleList);
        lv_schedule = (ListView) findViewById(R.id.lv_schedule);
        // A new adapter is built each time options arrive, replacing any earlier one on the list
        // view.
        lv_schedule.setAdapter(adapter);

        lv_schedule.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Uses the field rather than the parameter; both point to the same list because
                // the receiver assigns the field first. Example: tapping row 2 posts the code id
                // of the third option, and the outcome returns as the updated or failed broadcast.
                business.postProviderDailyScheduleChange(TodayScheduleActivity.this.scheduleList.get(position).getCodeId());
            }
        });
    }

    private void setButtonColor(Button _button, int _color)
    {
        // The button's background must be a GradientDrawable, or the cast throws
        // ClassCastException.
        GradientDrawable buttonShape = (GradientDrawable) _button.getBackground();
        buttonShape.setColor(_color);
    }

    private BroadcastReceiver DailyScheduleOptionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The checks are separate ifs, but an intent carries one action and the three strings
            // differ, so at most one branch runs.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsRetrieved"))
            {
                // The list is taken from WeyiBusiness after its fetch; storing it in the field
                // keeps the click handler's positions aligned with the adapter.
                scheduleList = business.getTodaysOptionsList();

                setScheduleListView(scheduleList);

            }
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdated"))
            {
                // A successful update closes the screen.
                finish();
            }
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdateFailed"))
            {
                // A failed update is only logged; the list stays up, so another option can be
                // tapped.
                WeyiLoggingHandler.getInstance().sendLogToHandler("Attempt to update Today's schedule Failed...", 'e', "Weyi-TodayScheduleAc", true);

            }
        }
    };

    private void logExceptions(Exception _e, String _additionalInfo, boolean _toTracker, boolean _fatal)
    {
        // Only null, an empty string or a single space count as no extra info; two spaces fall
        // through to the later branches. Example: "retry" with _toTracker false logs "description:
        // retry".
        if(_additionalInfo == null || _additionalInfo.equalsIgnoreCase("") || _additionalInfo.equalsIgnoreCase(" "))
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _e.getMessage(), 'e', "Weyi-TodayScheduleAc", true);
        }

        else if(!_toTracker)
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _additionalInfo, 'e', "Weyi-TodayScheduleAc", true);
        }

        else
        {
            // With _toTracker true the message and the extra info are both kept, the latter after
            // "\n(CONT): ".
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _e.getMessage() + "\n(CONT): " +  _additionalInfo, 'e', "Weyi-TodayScheduleAc", true);
        }
        // The exception hit is sent in every branch, whatever _toTracker says; _fatal only sets
        // the hit's fatal flag.
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), _e)).setFatal(_fatal).build());
    }

}
