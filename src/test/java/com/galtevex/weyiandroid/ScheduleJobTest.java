/*
 * Robolectric tests of the provider's schedule: today's schedule on the main page, and the weekly
 * working schedule reached through Settings. Before each test, setUp calls backend(), makes a
 * provider account for a new address with status 999, and signs in with its token. week() opens
 * DefineScheduleActivity from Settings and waits for its list of days; setManually() goes on from
 * that controller to WorkingScheduleActivity and waits for its availability codes. pickDate and
 * pickTime fill one field of that form the way a user does, through its picker and Done button.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.models.DailyScheduleOptions;
import com.galtevex.weyiandroid.models.DaySchedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** Today's schedule on the main page, and the weekly working schedule. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest
{
    /**
     * Hour range text for a whole day, followed directly by the status, as in "12:00 AM - 12:00 AM
     * Available".
     */
    private static final String ALL_DAY = "12:00 AM - 12:00 AM ";
    /**
     * The signed-in provider's token, kept for the direct server call in the last test.
     */
    private String token;

    @Before
    public void setUp() throws Exception
    {
        backend();
        token = provider(newEmail(), 999);
        signIn(token);
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The resource string is used as a key into WeyiUIElementHandler's labels, so the asserts
     * compare with the text that handler holds, not with the resource itself.
     */
    private static String label(int key)
    {
        return WeyiUIElementHandler.getInstance().stringForKey(app().getString(key));
    }

    /** Taps a field of the form, sets its picker as the user would, and taps Done. */
    private static void pickDate(WorkingScheduleActivity w, int field, Calendar day)
    {
        // The field's tap opens the date picker; Calendar counts months from 0, like DatePicker,
        // so the values pass through unchanged.
        click(w.findViewById(field));
        ((DatePicker) reach(w.findViewById(R.id.setwork_datepicker))).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(w.findViewById(R.id.setwork_datepick_done_btn));
    }

    private static void pickTime(WorkingScheduleActivity w, int field, int hour)
    {
        click(w.findViewById(field));
        View picker = w.findViewById(R.id.setwork_timepicker);
        // it opens in sight under the fields: whole on screen before any scrolling to it
        ticking("the time picker whole on screen", () -> whole(picker));
        TimePicker t = (TimePicker) reach(picker);
        // Minutes are always 0, so an hour of 9 gives 09:00 AM and 17 gives 05:00 PM, the range
        // the second test looks for.
        t.setHour(hour);
        t.setMinute(0);
        click(w.findViewById(R.id.setwork_timepick_done_btn));
    }

    /**
     * Calendar.add carries over month and year ends, so inDays(1) on the 31st of a month gives the
     * 1st of the next.
     */
    private static Calendar inDays(int days)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** Settings > schedule: the week as DefineScheduleActivity lists it. */
    private static ActivityController<DefineScheduleActivity> week()
    {
        // The tap on the schedule row starts DefineScheduleActivity; the next line builds it from
        // the intent started() returns, so it keeps the extras the app sent.
        click(Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.rel_schedule));
        ActivityController<DefineScheduleActivity> define = Robolectric.buildActivity(DefineScheduleActivity.class, started(DefineScheduleActivity.class)).setup();
        ListView list = (ListView) define.get().findViewById(R.id.lv_working_schedule);
        // The list is filled later, so callers always get a week with at least one day listed.
        waitUntil("the week", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return define;
    }

    private static ActivityController<WorkingScheduleActivity> setManually(ActivityController<DefineScheduleActivity> define)
    {
        click(define.get().findViewById(R.id.btn_set_schedule));
        // The define screen is paused and stopped, as it would be behind a new screen; it stays
        // alive, and the second test checks later that the app finishes it.
        define.pause().stop();
        ActivityController<WorkingScheduleActivity> w = Robolectric.buildActivity(WorkingScheduleActivity.class, started(WorkingScheduleActivity.class)).setup();
        Spinner codes = (Spinner) w.get().findViewById(R.id.setwork_spin_available);
        // The save step picks a code by position, so the spinner must be filled first.
        waitUntil("the availability codes", () -> codes.getAdapter() != null && codes.getAdapter().getCount() > 0);
        return w;
    }

    @Test
    public void theMainPageShowsTodaysScheduleAndTheChangeMadeThroughTodayScheduleActivity() throws Exception
    {
        bindConnectionService();
        ActivityController<MainPageActivityLite> main = Robolectric.buildActivity(MainPageActivityLite.class).setup();
        // A new account starts with today not available for the whole day.
        waitUntil("today's schedule", () -> text(main.get(), R.id.tv_schedule1).equals(ALL_DAY + "Not available"));

        click(main.get().findViewById(R.id.btn_change));
        // The main page stays paused while TodayScheduleActivity is in front; the wait for the new
        // schedule comes only after its resume below.
        main.pause();
        TodayScheduleActivity today = open(TodayScheduleActivity.class);
        ListView options = (ListView) today.findViewById(R.id.lv_schedule);
        waitUntil("today's options", () -> options.getAdapter() != null && options.getAdapter().getCount() > 0);
        // Index of the "Available all day today" option, found by scanning the rows' long code
        // text; without that row, getItem runs past the end and throws.
        int all = 0;
        while (!((DailyScheduleOptions) options.getAdapter().getItem(all)).getCodeLong().equals("Available all day today")) all++;
        clickRow(options, all);
        waitUntil("TodayScheduleActivity to close", today::isFinishing);

        main.resume();
        waitUntil("the new schedule", () -> text(main.get(), R.id.tv_schedule1).equals(ALL_DAY + "Available"));
        // With one all-day entry, the second schedule line is empty.
        assertEquals("", text(main.get(), R.id.tv_schedule2));
    }

    @Test
    public void aRangeSetManuallyReturnsToTheMainPageAndShowsInTheWeek() throws Exception
    {
        ActivityController<DefineScheduleActivity> define = week();
        WorkingScheduleActivity w = setManually(define).get();
        // Tomorrow and the day after, from 9 to 17: two days, each 09:00 AM - 05:00 PM.
        pickDate(w, R.id.setwork_date_lin_from, inDays(1));
        pickDate(w, R.id.setwork_date_lin_to, inDays(2));
        pickTime(w, R.id.setwork_time_lin_from, 9);
        pickTime(w, R.id.setwork_time_lin_to, 17);
        ((Spinner) w.findViewById(R.id.setwork_spin_available)).setSelection(0);
        click(w.findViewById(R.id.setwork_save_btn));

        // Saving leads back to the main page: started() gives the intent that opened it.
        started(MainPageActivityLite.class);
        waitUntil("DefineScheduleActivity to close", define.get()::isFinishing);

        // week() opens the list again, so it shows what was saved.
        ListView list = (ListView) week().get().findViewById(R.id.lv_working_schedule);
        int found = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            DaySchedule s = (DaySchedule) list.getAdapter().getItem(i);
            if (s.getHourRange().equals("09:00 AM - 05:00 PM") && s.getAvailableStatus().equals("Available")) found++;
        }
        // One match for each of the two days in the range.
        assertEquals(2, found);
    }

    @Test
    public void anEndBeforeTheStartOrAnEmptyRangeIsRefusedWithoutARequest() throws Exception
    {
        ActivityController<WorkingScheduleActivity> screen = setManually(week());
        WorkingScheduleActivity w = screen.get();

        // A range that ends the day before it starts.
        pickDate(w, R.id.setwork_date_lin_from, inDays(2));
        pickDate(w, R.id.setwork_date_lin_to, inDays(1));
        // The refusal comes as an AlertDialogActivity whose message is the extra "1001".
        assertEquals(label(R.string.non_business_day_9), started(AlertDialogActivity.class).getStringExtra("1001"));
        // Both date fields are cleared: the joined text is empty only if each one is.
        assertEquals("", text(w, R.id.setwork_edt_date_from) + text(w, R.id.setwork_edt_date_to));

        pickTime(w, R.id.setwork_time_lin_from, 17);
        // A time range that ends before it starts asks for confirmation instead of being refused
        // outright.
        pickTime(w, R.id.setwork_time_lin_to, 9);
        Intent confirm = started(ConfirmationDialogActivity.class);
        ConfirmationDialogActivity dialog = Robolectric.buildActivity(ConfirmationDialogActivity.class, confirm).setup().get();
        click(dialog.findViewById(R.id.alert_confirm_no_btn));
        // The dialog's "no" result is handed back to the form, as the system would deliver it to
        // onActivityResult.
        shadowOf(w).receiveResult(confirm, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Answering no clears both times.
        assertEquals("", text(w, R.id.setwork_edt_time_from) + text(w, R.id.setwork_edt_time_to));

        Spinner codes = (Spinner) w.findViewById(R.id.setwork_spin_available);
        codes.setSelection(1);
        // A code is chosen but the dates and times are empty, so the save is refused with another
        // message.
        click(w.findViewById(R.id.setwork_save_btn));
        assertEquals(label(R.string.non_business_day_8), started(AlertDialogActivity.class).getStringExtra("1001"));
        // Back from the alert, the codes are fetched again and the chosen one stays chosen.
        Object shown = codes.getAdapter();
        screen.pause().resume();
        // Compared by identity: a new adapter means the codes came again, even if their content is
        // the same.
        waitUntil("the codes fetched again", () -> codes.getAdapter() != shown);
        assertEquals(1, codes.getSelectedItemPosition());
        // The server's schedule holds no "Available" entry, so neither refused save reached it.
        assertFalse(call("GET", "Provider/WorkingSchedule", token, null).toString().contains("\"Available\""));
    }
}
