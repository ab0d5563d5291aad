/*
 * Screen showing the provider's weekly working schedule. Each onResume loads UI strings if needed,
 * builds the toolbar and the button, and asks WeyiBusiness for the week's schedule. A receiver
 * registered in onCreate handles two local broadcast actions. On the retrieved action it fills the
 * list from business.getWeekSchedule(), and on the updated action it closes the screen. The
 * button's handler opens WorkingScheduleActivity to edit the schedule by hand.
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
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.WeeklyScheduleAdapter;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.models.DaySchedule;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

public class DefineScheduleActivity extends CustomActionBarActivity {

    private Context mContext;

    private WeyiBusiness business;

    ListView lv_schedule;
    Button btn_schedule;

    /**
     * Replaced wholesale by each retrieved broadcast, not appended to.
     */
    ArrayList<DaySchedule> scheduleList;

    private int toolbarHeight;

    /**
     * Own copies, separate from the private fields with the same names in CustomActionBarActivity.
     */
    private DataController dCTRL;

    private Tracker mTracker;

    private String screenType = "Activity~",
            screenName = "DefineSchedule";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /******google analytics****************************************************************************************************************************************/
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // super.onCreate already installed a WeyiExceptionHandler, so this one is built around
        // that handler as the previous default.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
                mTracker, Thread.getDefaultUncaughtExceptionHandler(),
                getApplicationContext()));
        /***************************************************************************************************************************************************************/

        mContext = getApplicationContext();

        dCTRL = new DataController(mContext, this);

        business = new WeyiBusiness(mContext, this);

        scheduleList = new ArrayList<DaySchedule>();

        // Registered here and unregistered in onDestroy, so "Updated", sent while
        // WorkingScheduleActivity is in front, still closes this screen.
        IntentFilter weekScheduleIntentFilter = new IntentFilter();
        weekScheduleIntentFilter.addAction("com.galtevex.weyiandroid.provider.weekWorkscheduleRetrieved");
        weekScheduleIntentFilter.addAction("com.galtevex.weyiandroid.provider.weekWorkscheduleUpdated");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                WeekScheduleReceiver, weekScheduleIntentFilter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name becomes "Activity~DefineSchedule". It is sent on every resume, so each
        // return to the screen counts as a view.
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The shared string handler is loaded only when its JSON is empty, from a file named by
        // the language code; for example "en" gives "en.json".
        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(
                    dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext,
                    dCTRL.getSystemLanguageCode() + ".json");
        }

        // setToolbar and setView need the strings loaded above. Because they run here, the
        // schedule is requested again on every resume.
        setToolbar();
        setView();
        setToolbarListeners();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches this activity after it
        // is destroyed.
        LocalBroadcastManager.getInstance(
                this).unregisterReceiver(WeekScheduleReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    private void setToolbar(){
        toolbarHeight = getToolbarHeight();

        // Uses the toolbar's own image button rather than home-as-up, so the back tap is handled
        // by the listener in setToolbarListeners, not by onOptionsItemSelected.
        setLeftImageBtn(R.drawable.ic_action_back_small);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.weeksch_1)), toolbarHeight);
    }

    private void setView(){
        btn_schedule = (Button) findViewById(R.id.btn_set_schedule);
        btn_schedule.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.working_schedule_5)));
        // Starts the fetch; the list fills only when the retrieved broadcast arrives.
        business.getProviderWeekSchedule();
    }

    private void setToolbarListeners() {
        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    /**
     * Has the View-argument signature that an android:onClick binding needs.
     */
    public void onSetScheduleManually(View v){
        startActivity(new Intent(this, WorkingScheduleActivity.class));
    }

    private BroadcastReceiver WeekScheduleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            /** GET WEEKLY SCHEDULE **/
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.weekWorkscheduleRetrieved")){
                scheduleList = business.getWeekSchedule();
                setScheduleListView(scheduleList);
            }
            /** UPDATED WEEKLY SCHEDULE **/
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.weekWorkscheduleUpdated")){
                finish();
            }
        }
    };

    /**
     * Builds a fresh adapter on every call, so the list shows exactly the list passed in.
     */
    private void setScheduleListView(ArrayList<DaySchedule> calendarDayList) {

        final WeeklyScheduleAdapter weeklyScheduleAdapter = new WeeklyScheduleAdapter(this, calendarDayList);
        lv_schedule = (ListView) findViewById(R.id.lv_working_schedule);
        lv_schedule.setAdapter(weeklyScheduleAdapter);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_working_schedule;
    }

    /**
     * The background is cast, so the button must use a GradientDrawable background or this throws
     * ClassCastException.
     */
    private void setButtonColor(Button btn, int color) {
        ((GradientDrawable) btn.getBackground()).setColor(color);
    }

    /**
     * Logs in three forms. A null, empty or single-space facility logs the exception message.
     * Otherwise a non-continued call logs the facility text in place of the message, and a
     * continued call logs the message, a line break, "(CONT): " and the facility. Every call then
     * sends an analytics exception hit marked with isFatal.
     */
    private void logExceptions(Exception ex, String logFacility,
                               boolean isContinuedLogging, boolean isFatal) {
        if (logFacility == null || logFacility.equalsIgnoreCase("")
                || logFacility.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(),
                            ex) + ": " + ex.getMessage(), 'e',
                    "Weyi-DefineScheduleA", true);
        } else {
            if (!isContinuedLogging) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(
                                Thread.currentThread().getName(), ex) + ": "
                                + logFacility, 'e', "Weyi-DefineScheduleA",
                        true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(
                                Thread.currentThread().getName(), ex) + ": "
                                + ex.getMessage() + "\n(CONT): " + logFacility,
                        'e', "Weyi-DefineScheduleA", true);
            }
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        SystemUtils.getDescription(
                                Thread.currentThread().getName(), ex))
                .setFatal(isFatal).build());
    }
}
