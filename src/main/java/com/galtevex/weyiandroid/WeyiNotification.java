/*
 * Full-screen alert activity that appears over the lock screen, wakes the device, plays a
 * ringtone, vibrates, and shows a title and message taken from the launching intent. onCreate sets
 * window flags, takes a 20-second wake lock, binds the text views and registers a screen-off
 * receiver. onResume starts sound and vibration and schedules a 20-second timeout message on
 * mHandy. The activity finishes on screen off, on that timeout, or on either button; accept also
 * opens MainPageActivityLite. onDestroy stops the player, drops any pending timeout, unregisters
 * the receiver and cancels vibration, while the back button is ignored.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class WeyiNotification extends Activity {

    /**
     * Created in onCreate, then unregistered and nulled in onDestroy; the null check there keeps
     * it from being unregistered twice.
     */
    private BroadcastReceiver m_receiver;
    private Button acceptBtn, declineBtn;
    private Vibrator m_vibrator;
    private Context mContext;
    private Tracker mTracker;
    private String screenType = "Activity~", screenName="WeyiNotification";

    // UI String for messages and Notification MediaPlayer
    private TextView notification_title_tv, notification_message_tv;
    private MediaPlayer mediaPlayer;
    private String notificationTitleString, notificationMessageString;

    private DataController dCTRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // if exception hits, log it and continue using default UncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(
                new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        mContext = getApplicationContext();
        // Provides the system language code that onResume uses to load the language file.
        dCTRL = new DataController(mContext, this);

        // These window flags let the activity show over the keyguard and turn the screen on; they
        // are added before setContentView.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The wake lock lasts 20000 ms, the same span as the timeout scheduled in onResume.
        acquireLock(mContext);

        this.setContentView(R.layout.notification_alert);

        notification_title_tv = (TextView)findViewById(R.id.notification_title_tv);
        notification_message_tv = (TextView)findViewById(R.id.notification_msg_tv);

        // Must follow the findViewById calls, because it writes into both TextViews.
        setNotificationDialog();

        this.m_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(intent.getAction(), 'i', "Weyi-WeyiNotificatio", true);
                // Every received action is logged, but only screen-off closes the activity, which
                // is also the only action the filter registers.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Receiver action: SCREEN_OFF...", 'i', "Weyi-WeyiNotificatio", true);

                    // if screen is being locked, close this screen
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(this.m_receiver, filter);

        // create returns a prepared player; it is stopped and released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.custom_notification_ringtone);

        WeyiLoggingHandler.getInstance().sendLogToHandler("WeyiNotification is being created...",
                'i', "Weyi-WeyiNotificatio", true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        WeyiLoggingHandler.getInstance().sendLogToHandler("On Resume.....!!!!!",
                'i', "Weyi-WeyiNotificatio", true);

        // method calls below will ensure lang JSON file is loaded
        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
        }

        //fire default ring tone
        if (!mediaPlayer.isPlaying())
            mediaPlayer.start();

        // The vibrator service is looked up once and reused on later resumes.
        if (m_vibrator == null)
            m_vibrator = (Vibrator) mContext.getSystemService(mContext.VIBRATOR_SERVICE);

        // Builds 30 pairs of 500 ms values, 60 entries in all. The vibrator reads these as
        // alternating off/on times starting with a delay, so the phone waits 500 ms, buzzes 500
        // ms, and repeats this for 30 s in total.
        List<Long> pattern = new ArrayList<Long>();
        int size = 30;

        while (size >0){
            pattern.add(500L);
            pattern.add(500L);
            size--;
        }
        // vibrate takes a primitive long[], so the boxed list is copied entry by entry.
        long[] lpattern = new long[pattern.size()];

        for (int n = 0; n < pattern.size(); n++) {
            lpattern[n] = pattern.get(n);
        }
        // A repeat index of -1 plays the pattern once instead of looping.
        m_vibrator.vibrate(lpattern, -1);

        // Re-reads the current intent on each resume, so the texts match the extras the activity
        // holds at that time.
        setNotificationDialog();

        // Each resume queues a 20000 ms timeout; removeMessages with the same code in onDestroy
        // and in the button handlers drops every queued copy.
        mHandy.sendMessageDelayed(Message.obtain(mHandy, 0x1100), 20000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WeyiLoggingHandler.getInstance().sendLogToHandler("On Pause.....!!!!!",
                'i', "Weyi-WeyiNotificatio", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        WeyiLoggingHandler.getInstance().sendLogToHandler("On Destroy.....!!!!!",
                'i', "Weyi-WeyiNotificatio", true);

        mediaPlayer.stop();
        mediaPlayer.release();

        mHandy.removeMessages(0x1100);

        if (this.m_receiver != null) {
            unregisterReceiver(this.m_receiver);
            this.m_receiver = null;
        }

        if (m_vibrator != null && m_vibrator.hasVibrator())
            m_vibrator.cancel();
    }

    @Override
    public void onBackPressed() {
        // disable back button (do nothing)
    }

    /**
     * With an intent present, a missing extra gives null for that text; the default strings are
     * used only when getIntent returns null.
     */
    private void setNotificationDialog() {
        // get intent extra to determine notification type & message
        Intent mIntent = getIntent();

        if (null != mIntent)
        {
            notificationTitleString = mIntent.getStringExtra("1016");
            notificationMessageString = mIntent.getStringExtra("1017");

        }else
        {
            notificationTitleString = "Default Title";
            notificationMessageString = "Default Message";
        }

        notification_title_tv.setText(notificationTitleString);
        notification_title_tv.setVisibility(View.VISIBLE);

        notification_message_tv.setText(notificationMessageString);
        notification_message_tv.setVisibility(View.VISIBLE);

    }

    /**
     * Created with the no-argument constructor during activity construction, so its messages are
     * handled on the main thread's looper. It reacts only to the timeout code, logging the timeout
     * and then calling finish from a new thread.
     */
    private final Handler mHandy = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            if (msg.what == 0x1100)
            {
                new Thread()
                {
                    public void run()
                    {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "WeyiNotification timeout for non-response...", 'i', "Weyi-WeyiNotificatio", true);
                        finish();
                    }
                }.start();
            }
        }
    };

    /**
     * Wired from the layout. It records a "Call Declined" analytics event, closes the activity and
     * cancels the pending timeout so it cannot fire afterwards.
     */
    public void onNotificationDeclineBtnClick(View _view)
    {
        WeyiLoggingHandler.getInstance().sendLogToHandler("WeyiNotification Decline Button Click...",
                'i', "Weyi-WeyiNotificatio", true);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Notification Buttons")
                .setAction("onClick")
                .setLabel("Call Declined")
                .setValue(1)
                .build());

        finish();
        mHandy.removeMessages(0x1100);
    }

    /**
     * Wired from the layout. It records a "Call Accepted" event and starts the main page before
     * finishing this activity.
     */
    public void onNotificationAcceptBtnClick(View _view) {
        WeyiLoggingHandler.getInstance().sendLogToHandler("WeyiNotification Accept Button Click...",
                'i', "Weyi-WeyiNotificatio", true);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Notification Buttons")
                .setAction("onClick")
                .setLabel("Call Accepted")
                .setValue(1)
                .build());

        Intent mIntent = new Intent(WeyiNotification.this, MainPageActivityLite.class);
        startActivity(mIntent);

        finish();
        mHandy.removeMessages(0x1100);
    }

    /**
     * Static, so it is shared by all instances; each acquireLock call replaces it with a new lock.
     */
    private static PowerManager.WakeLock screenLock;
    public static void acquireLock(Context _context)
    {
        PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
        screenLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TAG");

        // The timed acquire releases the lock on its own after 20000 ms.
        screenLock.acquire(20000);
        screenLock.setReferenceCounted(false);
    }

    /**
     * Releases the shared wake lock and logs, rather than throws, any exception that release
     * raises.
     */
    private static void releaseLock(Context _context) {
        try {
            screenLock.release();
        } catch (Exception e) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("releaseLock: Exception thrown when attempting to release WakeLock: " + e, 'e',
                    "Weyi-NotificationSrv", true);
        }
    }

    /**
     * Same logging and analytics behaviour as in the dialog fragment, tagged for this activity.
     * For example, message "x" with fatal_halt false logs description + ": x", and the exception
     * hit is sent with fatal set to extended_end.
     */
    private void logExceptions(Exception e, final String message, boolean fatal_halt, boolean extended_end)
    {
        if (message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase(" "))
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(),
                    'e', "Weyi-WeyiNotificatio", true);
        } else
        {
            if (!fatal_halt)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + message,
                        'e', "Weyi-WeyiNotificatio", true);
            } else
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage()
                                + "\n(CONT): " + message,
                        'e', "Weyi-WeyiNotificatio", true );
            }
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(extended_end)
                .build());
    }
}
