/*
 * A screen where the user sets a manual working schedule: a from/to date range, a from/to time
 * range, an availability code picked from a spinner, and an on/off switch. onResume builds the
 * views and asks the business layer for the availability list. It then registers a local broadcast
 * receiver, which fills the spinner and wires the listeners, opens the main page after a
 * successful update, or shows an alert on failure. Tapping a date or time row opens an inline
 * picker and hides the lower controls. Done validates the picked value against today or the other
 * end of the range and writes it as text. Save turns those texts into a ScheduleUpdate and posts
 * it through the business layer. The picker handlers share state: the isFromDate/isFromTime flags
 * record which row opened the picker, and the selected* fields hold the values used for the range
 * checks.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.models.ScheduleAvailability;
import com.galtevex.weyiandroid.models.ScheduleUpdate;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is its own click listener, so the four rows, the picker buttons and save all go
 * through onClick and are told apart by view id.
 */
public class WorkingScheduleActivity extends CustomActionBarActivity implements View.OnClickListener {
    private Calendar calendar;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private ArrayAdapter<String> stringAdapter;

    private LinearLayout ll_date_from;
    private LinearLayout ll_date_to;
    private LinearLayout ll_time_from;
    private LinearLayout ll_time_to;
    private LinearLayout ll_date_picker;
    private LinearLayout ll_time_picker;
    private TextView edt_date_from;
    private TextView edt_date_To;
    private TextView edt_time_from;
    private TextView edt_time_to;
    private TextView title_date_from;
    private TextView title_date_to;
    private TextView title_time_from;
    private TextView title_time_to;

    Spinner spin_available;

    Switch schedule_switch;
    TextView switch_text;

    Button save_btn;
    Button cancel_date_btn;
    Button cancel_time_btn;
    Button done_date_btn;
    Button done_time_btn;

    private DataController dataController;

    /**
     * A snapshot of the current date and time, taken in setView on every onResume. setDate
     * compares against mYear, mMonth and mDay to reject past dates. mMonth is zero-based, as
     * Calendar.MONTH returns it.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;
    private Context mContext;
    private WeyiBusiness business;

    /**
     * Day-only calendars for the picked range ends. Each is null until a date passes the checks,
     * and both go back to null when a reversed range is rejected.
     */
    private Calendar selectedFromDate = null;
    private Calendar selectedToDate = null;
    /**
     * -1 means unset. Otherwise the value is the 24-hour time as hour*100+minute, so 14:05 is
     * stored as 1405 and two times in one day can be ordered by subtraction.
     */
    private int selectedFromTime = -1;
    private int selectedToTime = -1;
    /**
     * Set by the row that opened the date picker, and read by setDate when Done is tapped, to
     * decide which end of the range the picked date fills.
     */
    private Boolean isFromDate = false;
    private Boolean isFromTime = false;
    /**
     * Set once in onCreate from GlobalConstants.DEBUG. It only gates the field-by-field debug logs
     * in saveMethod.
     */
    private Boolean isDebug = false;

    int clear = 1;

    private Tracker mTracker;
    /**
     * Joined in onResume into the screen name "Activity~WorkingSchedule" that is sent as a screen
     * view.
     */
    private String screenType = "Activity~";
    private String screenName = "WorkingSchedule";

    /**
     * Handles the three actions registered in onResume, matching each by its full action string;
     * an intent with any other action does nothing.
     */
    private BroadcastReceiver manualScheduleUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner adapter is built and the row, button and switch listeners are attached
            // only here, so none of the controls respond until the availability list has arrived.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.manualWorkscheduleAvailabilities")) {
                setAdapter();
                setListner();
            }
            // A successful update opens the main page; this activity is not finished here and
            // stays on the back stack.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.manualWorkscheduleUpdated")) {
                Intent mainPageIntent = new Intent(mContext, MainPageActivityLite.class);
                startActivity(mainPageIntent);
            }

            // On failure, an error log is sent and an alert activity shows the localized
            // unknown-error text under the extra key "1001".
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.manualWorkscheduleUpdateFailed")) {
                WeyiLoggingHandler.getInstance()
                        .sendLogToHandler("Attempt to update work schedule Failed...", 'e', "App-WorkScheduleAct", true);
                Intent alertIntent = new Intent(mContext, AlertDialogActivity.class);
                alertIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(
                        getResources().getString(R.string.unknown_error)));
                startActivity(alertIntent);
            }
        }
    };

    @Override
    protected int getLayoutResource() {
        // Supplies the layout whose views setView later looks up by id.
        return R.layout.activity_set_working_schedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The tracker is fetched first because the exception handler below needs it, and onResume
        // and logExceptions send hits through it.
        mTracker = application.getDefaultTracker();

        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        mContext = getApplicationContext();

        // Provides the system language code in onResume, used to load the UI string table.
        dataController = new DataController(mContext, this);

        if (GlobalConstants.DEBUG(mContext)) {
            isDebug = true;

        }

        // The business object fetches the availability list, holds it for setAdapter, and posts
        // the schedule update.
        business = new WeyiBusiness(mContext, this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The UI string table is loaded before setToolbar and setView, since both look up their
        // texts through stringForKey.
        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(dataController.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext,
                    dataController.getSystemLanguageCode() + ".json");
        }
        setToolbar();
        setToolbarListeners();
        // Because setView runs on every resume, it re-finds the views and refreshes the "today"
        // snapshot used by setDate.
        setView();

        // The list is read back in setAdapter through getAvailabilitiesArrayList when the
        // availabilities broadcast arrives.
        business.getAvailabilitiesList();
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("com.galtevex.weyiandroid.provider.manualWorkscheduleAvailabilities");
        statusIntentFilter.addAction("com.galtevex.weyiandroid.provider.manualWorkscheduleUpdated");
        statusIntentFilter.addAction("com.galtevex.weyiandroid.provider.manualWorkscheduleUpdateFailed");
        // The receiver is registered only between onResume and onPause, so LocalBroadcastManager
        // does not deliver broadcasts sent while the screen is paused.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(manualScheduleUpdateReceiver, statusIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(manualScheduleUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    private int toolbarHeight;

    private void setToolbar() {
        // The measured toolbar height is passed on to setMainTitle with the localized title.
        toolbarHeight = getToolbarHeight();
        setLeftImageBtn(R.drawable.ic_action_close);
        setMainTitle(
                WeyiUIElementHandler.getInstance().stringForKey(
                        getResources().getString(R.string.working_schedule_5)), toolbarHeight);
    }

    private void setView() {
        ll_date_from = (LinearLayout) findViewById(R.id.setwork_date_lin_from);
        ll_date_to = (LinearLayout) findViewById(R.id.setwork_date_lin_to);
        ll_time_from = (LinearLayout) findViewById(R.id.setwork_time_lin_from);
        ll_time_to = (LinearLayout) findViewById(R.id.setwork_time_lin_to);
        ll_date_picker = (LinearLayout) findViewById(R.id.setwork_datepicker_layout);
        ll_time_picker = (LinearLayout) findViewById(R.id.setwork_timepicker_layout);

        datePicker = (DatePicker) findViewById(R.id.setwork_datepicker);
        timePicker = (TimePicker) findViewById(R.id.setwork_timepicker);

        // Get Current Date
        calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        title_date_from = (TextView) findViewById(R.id.setwork_date_lin_from_title);
        title_date_from.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.non_business_day_2)));

        title_date_to = (TextView) findViewById(R.id.setwork_date_lin_to_title);
        title_date_to.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.non_business_day_3)));

        title_time_from = (TextView) findViewById(R.id.setwork_time_lin_from_title);
        title_time_from.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.add_business_hour_2)));

        title_time_to = (TextView) findViewById(R.id.setwork_time_lin_to_title);
        title_time_to.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(R.string.add_business_hour_3)));

        edt_date_from = (TextView) findViewById(R.id.setwork_edt_date_from);
        edt_date_To = (TextView) findViewById(R.id.setwork_edt_date_to);
        edt_time_from = (TextView) findViewById(R.id.setwork_edt_time_from);
        edt_time_to = (TextView) findViewById(R.id.setwork_edt_time_to);

        spin_available = (Spinner) findViewById(R.id.setwork_spin_available);
        schedule_switch = (Switch) findViewById(R.id.setwork_switch_available);

        switch_text = (TextView) findViewById(R.id.setwork_switch_text);
        // The initial label follows the switch's current checked state: todaysch_3 when checked,
        // todaysch_4 otherwise. The listener in setListner keeps it in step later.
        switch_text.setText(WeyiUIElementHandler.getInstance().stringForKey(
                getResources().getString(schedule_switch.isChecked() ? R.string.todaysch_3
                        : R.string.todaysch_4)));

        save_btn = (Button) findViewById(R.id.setwork_save_btn);
        cancel_date_btn = (Button) findViewById(R.id.setwork_datepick_cancel_btn);
        cancel_time_btn = (Button) findViewById(R.id.setwork_timepick_cancel_btn);
        done_date_btn = (Button) findViewById(R.id.setwork_datepick_done_btn);
        done_time_btn = (Button) findViewById(R.id.setwork_timepick_done_btn);

    }

    private void setToolbarListeners() {

        // The close icon on the left of the action bar finishes the activity without saving.
        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void setAdapter() {
        new ArrayList<String>();
        // Each availability contributes its getCodeLong text. The spinner position of an entry is
        // its list index, which saveMethod turns into a code id by adding 1.
        ArrayList<ScheduleAvailability> availabilities = business.getAvailabilitiesArrayList();
        String[] availableStrings = new String[availabilities.size()];
        for (int i = 0; i < availabilities.size(); i++) {
            availableStrings[i] = availabilities.get(i).getCodeLong();
        }

        stringAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.adapter_spinner,
                R.id.spinner_text, availableStrings);
        // The current position is read before swapping the adapter and restored only if it is
        // still inside the new list. For example, position 3 with a new list of two entries is not
        // restored, and the spinner keeps the position the new adapter gives it.
        int selected = spin_available.getSelectedItemPosition();
        spin_available.setAdapter(stringAdapter);
        if (selected >= 0 && selected < availableStrings.length) {
            spin_available.setSelection(selected);
        }

    }

    /**
     * Runs again on every availabilities broadcast. Each call replaces the single listener on each
     * view, so listeners are not stacked.
     */
    private void setListner() {
        ll_date_from.setOnClickListener(this);
        ll_date_to.setOnClickListener(this);
        ll_time_from.setOnClickListener(this);
        ll_time_to.setOnClickListener(this);
        save_btn.setOnClickListener(this);
        schedule_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch text follows the checked state. setView sets it from the
                // current state.
                if (isChecked) {
                    switch_text.setText(WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.todaysch_3)));
                } else {
                    switch_text.setText(WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.todaysch_4)));
                }
            }
        });
        cancel_time_btn.setOnClickListener(this);
        cancel_date_btn.setOnClickListener(this);
        done_time_btn.setOnClickListener(this);
        done_date_btn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // Tapping a row records which end is edited, opens the matching picker (which also hides
        // the other picker), hides the switch and save button, and gives only the tapped row a red
        // border. Cancel and Done close the picker and restore the lower controls.
        switch (v.getId()) {

        case R.id.setwork_date_lin_from:
            // isFromDate has to be set here, before Done is tapped, because setDate reads it to
            // pick the target field.
            isFromDate = true;
            showDate();
            hideLowerItems();
            ll_time_from.setBackgroundResource(R.drawable.square_corner);
            ll_time_to.setBackgroundResource(R.drawable.square_corner);
            ll_date_from.setBackgroundResource(R.drawable.square_corner_red_border);
            ll_date_to.setBackgroundResource(R.drawable.square_corner);
            break;
        case R.id.setwork_date_lin_to:
            isFromDate = false;
            showDate();
            hideLowerItems();
            ll_time_from.setBackgroundResource(R.drawable.square_corner);
            ll_time_to.setBackgroundResource(R.drawable.square_corner);
            ll_date_from.setBackgroundResource(R.drawable.square_corner);
            ll_date_to.setBackgroundResource(R.drawable.square_corner_red_border);
            break;
        case R.id.setwork_time_lin_from:
            isFromTime = true;
            showTime();
            hideLowerItems();
            ll_time_from.setBackgroundResource(R.drawable.square_corner_red_border);
            ll_time_to.setBackgroundResource(R.drawable.square_corner);
            ll_date_from.setBackgroundResource(R.drawable.square_corner);
            ll_date_to.setBackgroundResource(R.drawable.square_corner);
            break;
        case R.id.setwork_time_lin_to:
            isFromTime = false;
            showTime();
            hideLowerItems();
            ll_time_from.setBackgroundResource(R.drawable.square_corner);
            ll_time_to.setBackgroundResource(R.drawable.square_corner_red_border);
            ll_date_from.setBackgroundResource(R.drawable.square_corner);
            ll_date_to.setBackgroundResource(R.drawable.square_corner);
            break;

        // Cancel discards the picker value; any text already shown in the row stays as it was.
        case R.id.setwork_datepick_cancel_btn:
            ll_date_from.setBackgroundResource(R.drawable.square_corner);
            ll_date_to.setBackgroundResource(R.drawable.square_corner);
            hideDate();
            showLowerItems();
            break;

        case R.id.setwork_timepick_cancel_btn:
            ll_time_from.setBackgroundResource(R.drawable.square_corner);
            ll_time_to.setBackgroundResource(R.drawable.square_corner);
            hideTime();
            showLowerItems();
            break;

        case R.id.setwork_datepick_done_btn:
            ll_date_from.setBackgroundResource(R.drawable.square_corner);
            ll_date_to.setBackgroundResource(R.drawable.square_corner);
            // setDate may reject the picked date with an alert and clear one or both date fields
            // before the picker closes.
            setDate();// To get date

            hideDate();
            showLowerItems();
            break;

        case R.id.setwork_timepick_done_btn:

            ll_time_from.setBackgroundResource(R.drawable.square_corner);
            ll_time_to.setBackgroundResource(R.drawable.square_corner);
            // setTime writes the time text and may open a confirmation dialog when the range is
            // not increasing.
            setTime();// To get time

            hideTime();
            showLowerItems();
            break;

        case R.id.setwork_save_btn:
            saveMethod();
            break;

        default:
            break;
        }

    }

    private void saveMethod() {

        // Each of the four text fields is compared with the empty string. On a match an alert with
        // the non_business_day_8 text is shown and nothing is posted.
        if (edt_date_To.getText().equals("") || edt_date_from.getText().equals("")
                || edt_time_to.getText().equals("") || edt_time_from.getText().equals("")) {
            Intent i = new Intent(mContext, AlertDialogActivity.class);
            i.putExtra(
                    "1001",
                    WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.non_business_day_8)));
            startActivity(i);
        } else {

            // The update is built from the displayed texts, not from the selected* fields. The
            // availability code id is the spinner position plus 1, so the third entry gives 3, and
            // no selection (position -1) gives 0.
            ScheduleUpdate u = new ScheduleUpdate(edt_date_from.getText().toString(), edt_date_To
                    .getText().toString(), spin_available.getSelectedItemPosition() + 1,
                    edt_time_from.getText().toString(), edt_time_to.getText().toString(),
                    schedule_switch.isChecked());

            // Each field of the update is logged at debug level, and only when the debug flag was
            // set in onCreate.
            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "From Date: " + u.getFromDate_Local(), 'd', "App-WorkScheduleAct", false);
            }
            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "To Date: " + u.getToDate_Local(), 'd', "App-WorkScheduleAct", false);
            }
            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "AvailableCodeId: " + u.getAvailableCodeId(), 'd', "App-WorkScheduleAct", false);
            }
            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "From Time: " + u.getFromTime_Local(), 'd', "App-WorkScheduleAct", false);
            }
            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "To Time: " + u.getToTime_Local(), 'd', "App-WorkScheduleAct", false);
            }
            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "NotAvailableForTheRest: " + u.getNotAvailableForTheRest(), 'd',
                        "App-WorkScheduleAct", false);
            }

            // The outcome comes back as the updated or update-failed broadcast handled by the
            // receiver.
            business.postProviderScheduleUpdate(u);

        }
    }

    private void setTime() {
        int rH, rM;
        int nH, nM;
        String sign;

        // rH and rM keep the picker's 24-hour values for the stored integer, while nH and nM
        // become the 12-hour values for display.
        nH = rH = timePicker.getCurrentHour();
        nM = rM = timePicker.getCurrentMinute();
        // Hour 0 shows as 12 AM, hours 1 to 11 as AM, 12 stays 12 PM, and 13 to 23 drop by 12 as
        // PM. For example, 14:05 displays as "02:05 PM" and is stored as 1405.
        if (rH < 12) {
            if (rH == 0) {
                nH = 12;
            }
            sign = "AM";
        } else {
            if (rH > 12) {
                nH = nH - 12;
            }
            sign = "PM";
        }

        // Display hours below 10 get a leading "0". Minutes below 10 get ":0", so 9:07 AM shows as
        // "09:07 AM".
        if (nH < 10) {
            if (isFromTime) {
                // The stored value is always the raw 24-hour HHMM, whatever the 12-hour display
                // shows.
                selectedFromTime = rH * 100 + rM;
                // With the other end still unset there is nothing to compare, so the text is
                // written directly.
                if (selectedToTime == -1) {
                    if (rM < 10) {
                        edt_time_from.setText("0" + nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_from.setText("0" + nH + ":" + nM + " " + sign);
                    }
                } else {
                    // An end time equal to or earlier than the start time opens a confirmation
                    // with both values in %04d form; for example, from 1405 and to 930 show as
                    // "1405" and "0930". Request code 1 is answered in onActivityResult, and the
                    // text below is written either way.
                    if (selectedToTime - selectedFromTime <= 0) {
                        Intent i = new Intent(mContext, ConfirmationDialogActivity.class);
                        i.putExtra(
                                "1002",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        getResources().getString(R.string.working_schedule_11))
                                        + " "
                                        + String.format("%04d", selectedFromTime)
                                        + " "
                                        + WeyiUIElementHandler.getInstance().stringForKey(
                                                getResources().getString(R.string.working_schedule_12))
                                        + " " + String.format("%04d", selectedToTime));
                        startActivityForResult(i, 1);
                    }

                    if (rM < 10) {
                        edt_time_from.setText("0" + nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_from.setText("0" + nH + ":" + nM + " " + sign);
                    }
                }
            } else {
                // Same flow for the end time: the new value is stored first, then checked against
                // the start time if one is set.
                selectedToTime = rH * 100 + rM;
                if (selectedFromTime == -1) {
                    if (rM < 10) {
                        edt_time_to.setText("0" + nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_to.setText("0" + nH + ":" + nM + " " + sign);
                    }
                } else {
                    if (selectedToTime - selectedFromTime <= 0) {
                        Intent i = new Intent(mContext, ConfirmationDialogActivity.class);
                        i.putExtra(
                                "1002",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        getResources().getString(R.string.working_schedule_11))
                                        + " "
                                        + String.format("%04d", selectedFromTime)
                                        + " "
                                        + WeyiUIElementHandler.getInstance().stringForKey(
                                                getResources().getString(R.string.working_schedule_12))
                                        + " " + String.format("%04d", selectedToTime));
                        startActivityForResult(i, 1);
                    }
                    if (rM < 10) {
                        edt_time_to.setText("0" + nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_to.setText("0" + nH + ":" + nM + " " + sign);
                    }
                }
            }
        } else {
            // Same four cases for display hours 10 to 12, written without a leading zero; for
            // example, 23:30 shows as "11:30 PM".
            if (isFromTime) {
                selectedFromTime = rH * 100 + rM;
                if (selectedToTime == -1) {
                    if (rM < 10) {
                        edt_time_from.setText(nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_from.setText(nH + ":" + nM + " " + sign);
                    }
                } else {
                    if (selectedToTime - selectedFromTime <= 0) {
                        Intent i = new Intent(mContext, ConfirmationDialogActivity.class);
                        i.putExtra(
                                "1002",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        getResources().getString(R.string.working_schedule_11))
                                        + " "
                                        + String.format("%04d", selectedFromTime)
                                        + " "
                                        + WeyiUIElementHandler.getInstance().stringForKey(
                                                getResources().getString(R.string.working_schedule_12))
                                        + " " + String.format("%04d", selectedToTime));
                        startActivityForResult(i, 1);
                    }
                    if (rM < 10) {
                        edt_time_from.setText(nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_from.setText(nH + ":" + nM + " " + sign);
                    }
                }
            } else {
                // End-time case for two-digit display hours; the same confirmation is opened when
                // to minus from is zero or negative.
                selectedToTime = rH * 100 + rM;
                if (selectedFromTime == -1) {

                    if (rM < 10) {
                        edt_time_to.setText(nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_to.setText(nH + ":" + nM + " " + sign);
                    }

                } else {
                    if (selectedToTime - selectedFromTime <= 0) {
                        Intent i = new Intent(mContext, ConfirmationDialogActivity.class);
                        i.putExtra(
                                "1002",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        getResources().getString(R.string.working_schedule_11))
                                        + " "
                                        + String.format("%04d", selectedFromTime)
                                        + " "
                                        + WeyiUIElementHandler.getInstance().stringForKey(
                                                getResources().getString(R.string.working_schedule_12))
                                        + " " + String.format("%04d", selectedToTime));
                        startActivityForResult(i, 1);
                    }
                    if (rM < 10) {
                        edt_time_to.setText(nH + ":0" + nM + " " + sign);
                    } else {
                        edt_time_to.setText(nH + ":" + nM + " " + sign);
                    }
                }
            }

        }

    }

    private void setDate() {
        int rD, rM, rY;
        int nD, nM, nY;
        // DatePicker.getMonth is zero-based, like mMonth, so the past-date checks compare like
        // with like.
        rD = datePicker.getDayOfMonth();
        rM = datePicker.getMonth();
        rY = datePicker.getYear();
        nD = rD;
        nM = rM;
        nY = rY;

        // A date before today is refused in three steps: an earlier year, then the same year and
        // an earlier month, then the same year and month and an earlier day. Each step shows the
        // non_business_day_11 alert and clears only the field being edited. For example, with
        // today at month index 4 day 10, picking month 4 day 9 of the same year fails the third
        // test.
        if (nY < mYear) {
            Intent i = new Intent(mContext, AlertDialogActivity.class);
            i.putExtra(
                    "1001",
                    WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.non_business_day_11)));
            startActivity(i);

            if (isFromDate) {
                edt_date_from.setText("");
            } else {
                edt_date_To.setText("");
            }
        } else if (nM < mMonth && nY == mYear) {
            Intent i = new Intent(mContext, AlertDialogActivity.class);
            i.putExtra(
                    "1001",
                    WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.non_business_day_11)));
            startActivity(i);
            if (isFromDate) {
                edt_date_from.setText("");
            } else {
                edt_date_To.setText("");
            }
        } else if (nD < mDay && nY == mYear && nM == mMonth) {
            Intent i = new Intent(mContext, AlertDialogActivity.class);
            i.putExtra(
                    "1001",
                    WeyiUIElementHandler.getInstance().stringForKey(
                            getResources().getString(R.string.non_business_day_11)));
            startActivity(i);
            if (isFromDate) {
                edt_date_from.setText("");
            } else {
                edt_date_To.setText("");
            }
        } else {

            // The month becomes 1-based for display; Calendar.set below gets rM - 1 back.
            rM += 1;

            // Months 1 to 9 are shown with a leading zero and the day is never padded, so month 3,
            // day 5 gives "03/5/" followed by the year.
            if (rM < 10) {
                if (isFromDate) {
                    // The stored start date is replaced before the range check, so the comparison
                    // below uses the newly picked value.
                    selectedFromDate = Calendar.getInstance();
                    // Compare by day only, without the time of day
                    selectedFromDate.clear();
                    selectedFromDate.set(rY, rM - 1, rD);

                    if (selectedToDate == null) {
                        edt_date_from.setText("0" + rM + "/" + rD + "/" + rY);
                    } else {
                        // Calendar.compareTo returns -1 only when the end date is before the start
                        // date, so an equal day is accepted. For example, a start of day 12
                        // followed by an end of day 8 in the same month clears both dates, and the
                        // user has to pick both again.
                        if (selectedToDate.compareTo(selectedFromDate) == -1) {
                            Intent i = new Intent(mContext, AlertDialogActivity.class);
                            i.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            getResources().getString(R.string.non_business_day_9)));
                            startActivity(i);
                            edt_date_from.setText("");
                            selectedFromDate = null;
                            edt_date_To.setText("");
                            selectedToDate = null;
                        } else {
                            edt_date_from.setText("0" + rM + "/" + rD + "/" + rY);
                        }

                    }
                } else {
                    // The picked end date replaces the stored one, cleared to day precision the
                    // same way as the start date.
                    selectedToDate = Calendar.getInstance();
                    selectedToDate.clear();
                    selectedToDate.set(rY, rM - 1, rD);

                    if (selectedFromDate == null) {
                        edt_date_To.setText("0" + rM + "/" + rD + "/" + rY);
                    } else {
                        // A reversed range found while editing the end clears both ends, exactly
                        // as in the start-date branch.
                        if (selectedToDate.compareTo(selectedFromDate) == -1) {
                            Intent i = new Intent(mContext, AlertDialogActivity.class);
                            i.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            getResources().getString(R.string.non_business_day_9)));
                            startActivity(i);
                            edt_date_from.setText("");
                            selectedFromDate = null;
                            edt_date_To.setText("");
                            selectedToDate = null;
                        } else {
                            edt_date_To.setText("0" + rM + "/" + rD + "/" + rY);
                        }
                    }
                }
            } else {
                // Months 10 to 12 need no padding, so they are written as-is, such as "11/5/"
                // followed by the year.
                if (isFromDate) {
                    selectedFromDate = Calendar.getInstance();
                    selectedFromDate.clear();
                    selectedFromDate.set(rY, rM - 1, rD);

                    if (selectedToDate == null) {
                        edt_date_from.setText(rM + "/" + rD + "/" + rY);
                    } else {
                        if (selectedToDate.compareTo(selectedFromDate) == -1) {
                            Intent i = new Intent(mContext, AlertDialogActivity.class);
                            i.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            getResources().getString(R.string.non_business_day_9)));
                            startActivity(i);
                            edt_date_from.setText("");
                            selectedFromDate = null;
                            edt_date_To.setText("");
                            selectedToDate = null;
                        } else {
                            edt_date_from.setText(rM + "/" + rD + "/" + rY);
                        }

                    }

                } else {
                    selectedToDate = Calendar.getInstance();
                    selectedToDate.clear();
                    selectedToDate.set(rY, rM - 1, rD);

                    if (selectedFromDate == null) {
                        edt_date_To.setText(rM + "/" + rD + "/" + rY);

                    } else {
                        if (selectedToDate.compareTo(selectedFromDate) == -1) {
                            Intent i = new Intent(mContext, AlertDialogActivity.class);
                            i.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            getResources().getString(R.string.non_business_day_9)));
                            startActivity(i);
                            edt_date_from.setText("");
                            selectedFromDate = null;
                            edt_date_To.setText("");
                            selectedToDate = null;
                        } else {
                            edt_date_To.setText(rM + "/" + rD + "/" + rY);
                        }

                    }
                }

            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the confirmation opened by setTime (request code 1) with RESULT_OK is handled. Any
        // other result leaves both times as they are.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Any answer other than the yes text clears both time fields and resets both stored
            // times to -1, so the next pick is not compared against a stale value.
            String confirm = data.getStringExtra("1002");
            if (!confirm.equals(getResources().getString(R.string.confirm_dialog_yes_text))) {
                edt_time_from.setText("");
                selectedFromTime = -1;
                edt_time_to.setText("");
                selectedToTime = -1;
            }
        }

    }

    /**
     * Opening the time picker always closes the date picker, so at most one picker is shown.
     * INVISIBLE keeps the picker's space in the layout.
     */
    private void showTime() {
        cancel_time_btn.setEnabled(true);
        done_time_btn.setEnabled(true);
        ll_time_picker.setVisibility(View.VISIBLE);
        hideDate();
    }

    /**
     * The Cancel and Done buttons are disabled as well as hidden, so they cannot fire while the
     * picker is hidden.
     */
    private void hideTime() {
        cancel_time_btn.setEnabled(false);
        done_time_btn.setEnabled(false);
        ll_time_picker.setVisibility(View.INVISIBLE);
    }

    private void showDate() {
        cancel_date_btn.setEnabled(true);
        done_date_btn.setEnabled(true);
        ll_date_picker.setVisibility(View.VISIBLE);
        hideTime();
    }

    private void hideDate() {
        cancel_date_btn.setEnabled(false);
        done_date_btn.setEnabled(false);
        ll_date_picker.setVisibility(View.INVISIBLE);
    }

    /**
     * Called when a picker closes; the switch and save button are shown and re-enabled together.
     */
    private void showLowerItems() {
        schedule_switch.setVisibility(View.VISIBLE);
        schedule_switch.setEnabled(true);
        switch_text.setVisibility(View.VISIBLE);
        save_btn.setVisibility(View.VISIBLE);
        save_btn.setEnabled(true);
    }

    /**
     * While a picker is open, the switch and save button are hidden and disabled, so a save cannot
     * be started in the middle of an edit.
     */
    private void hideLowerItems() {
        schedule_switch.setVisibility(View.INVISIBLE);
        schedule_switch.setEnabled(false);
        switch_text.setVisibility(View.INVISIBLE);
        save_btn.setVisibility(View.INVISIBLE);
        save_btn.setEnabled(false);
    }

    private void setButtonColor(Button b, int color) {
        // The button's background is cast to GradientDrawable, so a background of any other
        // drawable type throws ClassCastException.
        GradientDrawable shape = (GradientDrawable) b.getBackground();
        shape.setColor(color);
    }

    /**
     * Logs an Exception and sends the data to Google Analytics for tracking exceptions.
     * 
     * @param e
     *            The exception that was thrown.
     * @param additionalLog
     *            Any additional information in case it is needed.
     * @param isAdditionalLog
     *            Whether the exception message is logged together with the additional information.
     * @param isFatal
     *            Marks the exception as fatal for Google Analytics.
     */
    private void logExceptions(Exception e, String additionalLog, boolean isAdditionalLog,
            boolean isFatal) {
        // A null additionalLog, an empty one, or one made of a single space is treated as absent;
        // only the exception description and message are logged.
        if (additionalLog != null && !additionalLog.equalsIgnoreCase("")
                && !additionalLog.equalsIgnoreCase(" ")) {
            // With isAdditionalLog false, the additional text takes the place of the exception
            // message. With it true, both are logged, joined by "\n(CONT): ".
            if (!isAdditionalLog) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                                + additionalLog, 'e', "App-WorkScheduleAct", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                                + e.getMessage() + "\n(CONT): " + additionalLog, 'e',
                        "App-WorkScheduleAct", true);
            }
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                            + e.getMessage(), 'e', "App-WorkScheduleAct", true);
        }
        // An exception hit is sent to the tracker in every case, with the thread-and-exception
        // description and the given fatal flag.
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(
                SystemUtils.getDescription(Thread.currentThread().getName(), e)).setFatal(isFatal)
                .build());
    }
}
