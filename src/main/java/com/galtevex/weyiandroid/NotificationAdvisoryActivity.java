/*
 * Shows an incoming notification as a view added straight to the window manager, with a ringtone
 * and a 20-second automatic dismiss. onCreate builds that view, adds it, registers a screen-off
 * receiver and prepares the sound. onResume fills the title and message from the launching
 * intent's extras, starts the sound and posts the timeout message 4352 to mHandy. The screen
 * closes on a button click, when the timeout fires, or when the screen turns off, and back presses
 * are ignored. onDestroy removes the view, frees the player, drops pending timeouts and
 * unregisters the receiver, undoing what onCreate and onResume set up.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;

/**
 * This is a custom activity for showing a notification to the user.
 *
 */
@SuppressWarnings("ALL")
public class NotificationAdvisoryActivity extends Activity implements View.OnClickListener
{
    /**
     * Title and message text, read from extras "1016" and "1017" each time the activity resumes.
     */
    private String notificationTitleString;
    private String notificationMessageString;

    private Context mContext;
    /**
     * Created in notificationView during onCreate, which must run before setNotificationDialog
     * writes their text and listeners in onResume.
     */
    private TextView title;
    private TextView notification;
    private ImageButton accept_btn;
    private ImageButton ignore_btn;
    private DataController dCTRL;
    /**
     * Created once in onCreate, started on resume when idle, then stopped and released in
     * onDestroy; after release() it cannot be started again.
     */
    private MediaPlayer mediaPlayer;

    private static PowerManager.WakeLock screenLock;
    private RelativeLayout notifier;
    private WindowManager windowManager;
    private WindowManager.LayoutParams mLayoutParams;

    private int flag = 275515378;

    /**
     * Used as the window flags of the layout params the overlay view is added with in onCreate.
     */
    private int flagOption = 6817750;

    /**
     * Registered in onCreate and unregistered in onDestroy. When the screen goes off it sends the
     * task to the back and finishes, so the alert is gone by the time the screen is off.
     */
    private BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Log.i("WEYINotification", intent.getAction());

            // The filter only lists ACTION_SCREEN_OFF, and this check keeps the handler limited to
            // that action.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.i("WEYINotification", "Receiver action: SCREEN_OFF...");

                NotificationAdvisoryActivity.this.moveTaskToBack(true);
                NotificationAdvisoryActivity.this.finish();
            }

        }
    };

    /**
     * Created during construction with no Looper argument, so it runs on the thread that builds
     * the activity. The code 4352 marks the timeout that onResume posts and that the button
     * handlers and onDestroy remove.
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
                        NotificationAdvisoryActivity.this.finish();
                        NotificationAdvisoryActivity.this.moveTaskToBack(true);
                    }
                }.start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        // The default constructor gives an application-type window filling its parent, so only the
        // flags are changed below.
        mLayoutParams = new WindowManager.LayoutParams();
        dCTRL = new DataController(mContext, this);

        mLayoutParams.flags = flagOption;

        // Must be built before addView below. It also creates the title and button fields that
        // onResume uses.
        notifier = notificationView();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view now belongs to the window manager, not to the activity's content, so onDestroy
        // has to remove it explicitly.
        windowManager.addView(notifier, mLayoutParams);

        registerReceiver(m_receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // MediaPlayer.create returns an already prepared player, so start() can be called in
        // onResume without calling prepare().
        mediaPlayer = MediaPlayer.create(this, R.raw.custom_notification_ringtone);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // UI text is loaded only while the shared handler is still empty, from a file named after
        // the system language code, for example "en" gives "en.json".
        if (WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext,
                dCTRL.getSystemLanguageCode() + ".json");
        }

        /* Get passed extras and update */
        setNotificationDialog();

        Log.i("WEYINotification", "On Resume.....!!!!!");

        // Resuming while the ringtone is still playing does not restart it.
        if (!mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
        }

        // Each resume queues one more timeout 20000 ms (20 s) ahead. removeMessages(4352) clears
        // every queued copy, however many resumes occurred.
        Message msgObj = Message.obtain(mHandy, 4352);
        mHandy.sendMessageDelayed(msgObj, 20000L);
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        Log.i("WEYINotification", "On Pause.....!!!!!");

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.i("WEYINotification", "On Destroy.....!!!!!");

        // Removes the overlay at once, before the activity's own window goes away.
        windowManager.removeViewImmediate(notifier);

        mediaPlayer.stop();
        mediaPlayer.release();
        mHandy.removeMessages(4352);

        // Nulling the field after unregistering stops a second unregister call. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (m_receiver != null)
        {
            this.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Consumes the back key, so only the buttons, the timeout or screen-off can close the
        // alert.
        return;
    }

    /**
     * Copies the extras into the text views. It also makes this activity the buttons' click
     * listener, which replaces the anonymous listeners from notificationView because a View holds
     * one OnClickListener.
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

        title.setText(notificationTitleString);
        notification.setText(notificationMessageString);

        accept_btn.setOnClickListener(this);
        ignore_btn.setOnClickListener(this);
    }

    /**
     * Performs the same steps as the decline branch of onClick. Removing the pending timeout stops
     * the timer from acting after the user has already chosen.
     */
    public void onNotificationDeclineBtnClick(View v)
    {
        this.finish();
        moveTaskToBack(true);

        mHandy.removeMessages(4352);
    }

    /**
     * Opens MainPageActivityLite, then finishes this screen and cancels the pending timeout.
     */
    public void onNotificationAcceptBtnClick(View v)
    {
        Intent mainScreenIntent = new Intent(this, MainPageActivityLite.class);
        this.startActivity(mainScreenIntent);

        this.finish();

        mHandy.removeMessages(4352);
    }

    /**
     * Creates the title, message and button views, gives them the ids that onClick and the BELOW
     * rule depend on, and returns the inflated notification_alert layout as their container.
     */
    private RelativeLayout notificationView()
    {
        RelativeLayout mainView = new RelativeLayout(this);
        mainView.setGravity(Gravity.CENTER);

        title = new TextView(this);
        notification = new TextView(this);
        accept_btn = new ImageButton(this);
        ignore_btn = new ImageButton(this);

        LayoutInflater inflater = this.getLayoutInflater();
        // Inflating with a null root ignores the layout root's own layout params, so they are set
        // explicitly a few lines below.
        mainView = (RelativeLayout) inflater.inflate(R.layout.notification_alert, null);

        title.setId(R.id.notification_title_tv);
        title.setTextColor(getResources().getColor(R.color.white));
        // A plain setTextSize value is read in scaled pixels (sp), so this is 24sp, and the
        // message below is 20sp.
        title.setTextSize(24);

        notification.setId(R.id.notification_msg_tv);
        notification.setTextColor(getResources().getColor(R.color.white));
        // setPadding takes pixels. The 50 px top padding spaces the message below the title.
        notification.setPadding(0, 50, 0, 0);
        notification.setTextSize(20);

        accept_btn.setId(R.id.notification_accept_btn);
        accept_btn.setClickable(true);

        accept_btn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                onNotificationAcceptBtnClick(view);
            }

        });

        accept_btn.setEnabled(true);

        ignore_btn.setId(R.id.notification_decline_btn);
        ignore_btn.setClickable(true);

        ignore_btn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                NotificationAdvisoryActivity.this.finish();
                moveTaskToBack(true);

                mHandy.removeMessages(4352);
            }
        });

        ignore_btn.setEnabled(true);

        //Set LayoutParams for the views
        RelativeLayout.LayoutParams mainViewParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.FILL_PARENT);
        mainViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainView.setLayoutParams(mainViewParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        title.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The BELOW rule looks the title up by title.getId(), which is why the title's id is set
        // earlier in this method.
        msgParams.addRule(RelativeLayout.BELOW, title.getId());
        msgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        notification.setLayoutParams(msgParams);

        RelativeLayout.LayoutParams acceptBtnParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        acceptBtnParams.addRule(RelativeLayout.ALIGN_BOTTOM, RelativeLayout.TRUE);
        acceptBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        accept_btn.setLayoutParams(acceptBtnParams);

        /* Only the texts are added; the buttons stay off the view */
        mainView.addView(title);
        mainView.addView(notification);

        return mainView;
    }

    @Override
    public void onClick(View v)
    {
        // Routes clicks by view id, using the ids assigned in notificationView.
        int id = v.getId();

        if (id == R.id.notification_accept_btn)
        {
            Intent mainScreenIntent = new Intent(this, MainPageActivityLite.class);
            this.startActivity(mainScreenIntent);

            this.finish();

            mHandy.removeMessages(4352);
        }
        else if (id == R.id.notification_decline_btn)
        {
            NotificationAdvisoryActivity.this.finish();
            moveTaskToBack(true);

            mHandy.removeMessages(4352);
        }

    }
}
