/*
 * Shows an incoming notification as a full-screen overlay with a ringtone, briefly wakes the
 * device, and closes after 20 seconds or when the screen turns off. onCreate sets the window
 * flags, takes a one-second wake lock, registers the screen-off receiver and prepares the sound.
 * Each onResume reads the title and message extras, then windowNotification builds a fresh overlay
 * and adds it to the window manager. It also starts the sound and posts timeout message 4352. Each
 * onPause releases the wake lock and removes that overlay, which keeps adds and removes paired
 * across resume and pause cycles. onDestroy frees the player, drops pending timeouts and
 * unregisters the receiver.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;

/**
 * This is a custom activity for showing a notification to the user.
 */
@SuppressWarnings("ALL")
public class NotificationAlertActivity extends Activity
{
    private static PowerManager.WakeLock sWakeLock;

    private String notificationTitleString;
    private String notificationMessageString;

    private TextView notification_title_tv;
    private TextView notification_message_tv;
    private Button acceptBtn;
    private Button declineBtn;
    private Context mContext;

    private DataController dCTRL;

    /**
     * Both are assigned in windowNotification. onPause uses them, so it relies on onResume having
     * run first.
     */
    private WindowManager windowManager;
    private RelativeLayout notifier;
    private MediaPlayer mediaPlayer;

    /* Wake Lock */
    private PowerManager.WakeLock screenLock;

    /**
     * Registered in onCreate and unregistered in onDestroy. On screen-off it sends the task to the
     * back and finishes.
     */
    private BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Log.i("WEYINotification", intent.getAction());

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.i("WEYINotification", "Receiver action: SCREEN_OFF...");

                moveTaskToBack(true);
                finish();
            }

        }
    };

    /**
     * Built on the activity's constructing thread. Message 4352 is the timeout posted in onResume
     * and removed by the button handlers and onDestroy.
     */
    private final Handler mHandy = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 4352)
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        NotificationAlertActivity.this.finish();
                        NotificationAlertActivity.this.moveTaskToBack(true);
                    }
                }.start();
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        getWindow().addFlags(275515378);

        // Gravity.FILL lets the window stretch to fill its container in both directions.
        getWindow().setGravity(Gravity.FILL);

        //Syntax - newWakeLock( levelAndFlags, tag )
        screenLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

        // The 1000 ms timeout makes the lock release on its own after one second if onPause has
        // not released it already.
        screenLock.acquire(1000L);
        // With reference counting off, a single release() frees the lock however many times it was
        // acquired.
        screenLock.setReferenceCounted(false);

        mContext = this.getApplicationContext();

        dCTRL = new DataController(mContext, this);

        /* Register Receiver to monitor changes */
        registerReceiver(m_receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        mediaPlayer = MediaPlayer.create(this, R.raw.custom_notification_ringtone);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext,
                dCTRL.getSystemLanguageCode() + ".json");
        }

        /* Get passed extras and update */
        setNotificationDialog();

        Log.i("WEYINotification", "On Resume.....!!!!!");

        windowNotification();

        if (!mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
        }

        Message msgObj = Message.obtain(mHandy, 4352);
        mHandy.sendMessageDelayed(msgObj, 20000L);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The one-second timeout may already have released the lock, so release is only attempted
        // while the lock is still held.
        if (screenLock.isHeld())
        {
            screenLock.release();
        }

        Log.i("WEYINotification", "On Pause.....!!!!!");

        // Removes the overlay added by this cycle's windowNotification. The next onResume builds
        // and adds a new one.
        windowManager.removeViewImmediate(notifier);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.i("WEYINotification", "On Destroy.....!!!!!");

        mediaPlayer.stop();
        mediaPlayer.release();
        mHandy.removeMessages(4352);

        if (m_receiver != null)
        {
            this.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * Consumes the back key, so the alert closes only by the timeout, screen-off or the button
     * handlers.
     */
    @Override
    public void onBackPressed()
    {
        /* Back is ignored while the alert is shown */
        return;
    }

    /**
     * Only stores the extras in fields. windowNotification copies them into the text views, so it
     * has to run after this method in onResume.
     */
    private void setNotificationDialog()
    {
        /* Get passed extras and update */
        Intent intent = getIntent();

        if (intent != null)
        {
            notificationTitleString = intent.getStringExtra("1016");
            notificationMessageString = intent.getStringExtra("1017");
        }
        else
        {
            notificationTitleString = "Default Title";
            notificationMessageString = "Default Message";
        }
    }

    public void onNotificationDeclineBtnClick(View v)
    {
        finish();
        moveTaskToBack(true);

        mHandy.removeMessages(4352);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainPageActivityLite in the task: activities
     * above it are cleared and it gets the intent through onNewIntent instead of being created
     * again.
     */
    public void onNotificationAcceptBtnClick(View v)
    {
        Intent mainScreenIntent = new Intent(this, MainPageActivityLite.class);
        mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainScreenIntent);

        finish();

        mHandy.removeMessages(4352);
    }

    public static void acquireLock(Context context)
    {
    }

    private static void releaseLock(Context context)
    {
    }

    /**
     * Builds a new title and message pair inside a freshly inflated notification_alert layout,
     * then adds it as an application-type window using the given flags. Each call adds one view,
     * and onPause removes it.
     */
    private void windowNotification()
    {
        WindowManager.LayoutParams mWMParams =
            new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, 6817750);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        RelativeLayout mainView = new RelativeLayout(this);
        mainView.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        TextView msg = new TextView(this);

        LayoutInflater inflater = this.getLayoutInflater();
        // Inflating with a null root drops the root's layout params, so they are set explicitly
        // below.
        notifier = (RelativeLayout) inflater.inflate(R.layout.notification_alert, null);

        title.setId(R.id.notification_title_tv);
        title.setText(notificationTitleString);
        title.setTextColor(getResources().getColor(R.color.white));
        title.setTextSize(24);

        msg.setId(R.id.notification_msg_tv);
        msg.setText(notificationMessageString);
        msg.setTextColor(getResources().getColor(R.color.white));
        msg.setPadding(0, 50, 0, 0);
        msg.setTextSize(20);

        //Set LayoutParams for the views
        RelativeLayout.LayoutParams mainViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        mainViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        notifier.setLayoutParams(mainViewParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        title.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The message is placed by the title's id, which is why setId runs before this rule.
        msgParams.addRule(RelativeLayout.BELOW, title.getId());
        msgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        msg.setLayoutParams(msgParams);

        notifier.addView(title);
        notifier.addView(msg);

        windowManager.addView(notifier, mWMParams);
        // Allows the overlay to take focus even while the device is in touch mode.
        notifier.setFocusableInTouchMode(true);
    }

}
