/*
 * Keeps a long-lived TCP connection from the device to a notification server and turns the JSON
 * messages it receives into status-bar notifications or a full-screen notification activity. Setup
 * reads the server IP and any stored device ID from DataController, fetching an ID over the API
 * when none is stored. A socket thread then connects, sends a connecting message carrying that ID
 * and hands reading to an AsyncTask that passes each line to HandleMessage. A looper thread runs
 * connectionsCheckForStatus every 15 seconds, restarting the connection when the IP changes, the
 * socket dies or keep-alives go unanswered, and posting the device token when it differs from the
 * last one posted. The socket, ID, IP and counters are plain fields touched by the main, handler,
 * socket and reader threads, and the bound IRemoteService reads the current ID, IP and an
 * IP-changed flag from them.
 */
package com.galtevex.weyiandroid.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.MainPageActivityLite;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.WeyiNotification;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.JSONBuilder;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.listeners.IRemoteService;
import com.galtevex.weyiandroid.models.Alert;
import com.galtevex.weyiandroid.receivers.NotificationServiceCheckReceiver;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    // Intent and Notification ID Constants
    public static final String intentAction = "SEND_PUSH";
    /**
     * One fixed id is passed to every notify call, so each new status-bar notification replaces
     * the previous one instead of stacking.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 123654;

    /**
     * Set in serviceSetup from GlobalConstants.DEBUG; it only changes how much is logged: the log
     * level, and whether the message text is included when the socket is null.
     */
    private boolean isDebug;
    private boolean socketConnectionFailed = false;

    /**
     * Host the socket connects to, copied from DataController; each 15 s check compares it with
     * the stored value to detect a change of server IP.
     */
    private String my_ip;
    /**
     * Created by the socket thread, read by the reader task, written by sendTcpMessage, and set to
     * null on several close and failure paths, so each user checks it or catches the failure.
     */
    private Socket notificationSocket;
    private ConnectivityManager mConnectionManager;
    private NetworkInfo activeNetwork;
    private Thread m_handler_thread;
    /**
     * Assigned on the handler thread inside createHandler, so it stays null until that thread has
     * run Looper.prepare.
     */
    public Handler m_handler;
    private SocketBackgroundProcess mSocketThread;
    /**
     * Device ID sent in the connecting message; it is null after an IP change until a new one is
     * fetched.
     */
    private String notificationId;
    /**
     * Built by the socket thread from the current ID and sent again whenever the server answers
     * "Failed".
     */
    private String connectingMessage;

    /**
     * Gates runTcpClient: without an ID the client fetches one instead of opening the socket.
     */
    private Boolean hasNotificationId = false;
    /**
     * Kept current by providerMainPageStatusReceiver; while true, message id 1 only produces a
     * status-bar notification.
     */
    private Boolean mainPageActive = false;
    /**
     * Static, so every acquireLock call replaces the same shared lock reference that releaseLock
     * later releases.
     */
    private static PowerManager.WakeLock screenLock;
    private MediaPlayer mediaPlayer;
    private Tracker mTracker;

    // DataControl instance
    private DataController dCTRL;

    private int messageFailCount = 0;
    private int idCheckFailCount = 0;

    /**
     * Current reader task; holding it lets a new connection cancel the previous reader before
     * starting its own.
     */
    private RetrieveTcpMessage m_receiver;

    /**
     * Request code of the repeating alarm's PendingIntent in setWakeCheck.
     */
    private int serviceAlarmId = 111;
    private int applicationAlarmId = 222;

    /**
     * Created when the service object is built on the main thread, so the vibration runnable runs
     * on the main looper.
     */
    private Handler handler = new Handler();

    //Vibration
    private Runnable runnable = new Runnable() {
        // Vibrates for 500 ms and then reposts itself 2000 ms later, giving a 500 ms buzz every 2
        // s until stopVibrate removes the pending callback.
        @Override
        public void run() {
            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
            handler.postDelayed(this, 2000);
        }
    };

    private boolean ip_changed = false;

    /**
     * Binder returned from onBind; each method only reads the service's fields and starts nothing.
     */
    public final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

        @Override
        public boolean startNotificationEngine() throws RemoteException {
            // Always returns false; the engine is started through onStartCommand, not through this
            // call.
            return false;
        }

        @Override
        public boolean hasNotificationID() throws RemoteException {
            return hasNotificationId;
        }

        @Override
        public String getNotificationID() throws RemoteException {
            // Returns "" rather than null while no ID is held, so callers can compare strings
            // without a null check.
            return (hasNotificationId) ? notificationId : "";
        }

        @Override
        public String getNotificationIP() throws RemoteException {
            // The IP is reported only while a socket object exists; between connections this
            // returns "".
            return (notificationSocket != null) ? my_ip : "";
        }

        @Override
	    public boolean needupdate() {
		    // True from an IP change in connectionsCheckForStatus until postDeviceToken gets a 200
		    // reply.
		    return ip_changed;
	    }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Sound
        mediaPlayer = MediaPlayer.create(this, R.raw.custom_notification_ringtone);
        // The cast requires the application object to be an AnalyticsApplication; any other
        // application class throws ClassCastException here.
        mTracker = ((AnalyticsApplication) getApplicationContext()).getDefaultTracker();

        // Installs a process-wide handler for every thread, passing it the previous default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped before it is released, since a released MediaPlayer cannot be used
        // again; the socket is closed afterwards in shutdown.
        mediaPlayer.stop();
        stopVibrate();
        mediaPlayer.release();

        shutdown();
    }

    /**
     * Toggles on the player state: while the ringtone plays it cancels the vibration loop,
     * otherwise it runs the runnable once, which then repeats itself.
     */
    private void startVibrate() {
        if (mediaPlayer.isPlaying()) {
            stopVibrate();
        } else {
            runnable.run();
        }
    }

    private void stopVibrate() {
        handler.removeCallbacks(runnable);
    }

    private void shutdown() {
        // Closes the socket, stops the socket thread and quits the check looper, then stops the
        // service.
        WeyiLoggingHandler.getInstance().sendLogToHandler("Weyi Notification Service has been shutdown...", 'w', "Weyi-NotificationSrv", true);

        // Assumes serviceSetup has registered this receiver; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(providerMainPageStatusReceiver);

        try {
            // The socket is closed before the thread is stopped; if close throws, including when
            // the socket is null, stop is skipped and the exception is logged.
            notificationSocket.close();
            mSocketThread.stop();
        } catch (IOException e) {
            logExceptions(e, "Unable to close Notification Socket", true, false, true);
            notificationSocket = null;
        } catch (Exception e) {
            notificationSocket = null;
            logExceptions(e, "Unable to close Notification Socket", true, false, true);
        }

        if (m_handler_thread != null) {
            m_handler_thread.interrupt();
        }
        // An interrupt does not end Looper.loop(): the 15 s checks stop only when the looper quits.
        if (m_handler != null) {
            m_handler.getLooper().quit();
        }
        // Also runs when shutdown is reached from onDestroy, where the service is already
        // stopping.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not run serviceSetup; the binder only reports state set up by a start
        // command.
        WeyiLoggingHandler.getInstance().sendLogToHandler("Weyi Notification Service has been bound...", 'i', "Weyi-NotificationSrv", false);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WeyiLoggingHandler.getInstance().sendLogToHandler("Weyi Notification Service has been started...", 'i', "Weyi-NotificationSrv", true);
        serviceSetup();
        return START_STICKY;
    }

    /**
     * Use this function to setup your NOTIFICATION SERVICE
     */
    public void serviceSetup() {
        // Initialize DataController
        dCTRL = new DataController(getApplicationContext(), null);
        // DataController and my_ip are set first because the first check, 15 s after
        // createHandler, compares the stored IP against my_ip, and mSocketThread must exist before
        // runTcpClient or the ID fetch uses it.
        my_ip = dCTRL.getnotificationIp();

        if (GlobalConstants.DEBUG(getApplication().getBaseContext())) {
            isDebug = true;
        }

        mSocketThread = new SocketBackgroundProcess();

        //Setup MainPageActiveReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtevex.weyiandroid.provider.mainPageInBackground");
        filter.addAction("com.galtevex.weyiandroid.provider.mainPageInForeground");
        registerReceiver(providerMainPageStatusReceiver, filter);

        mConnectionManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = mConnectionManager.getActiveNetworkInfo();

        createHandler();

        // Use the stored WeyiPrivateNotificationID, or retrieve one
        if (!dCTRL.getWeyiPrivateNotificationId().equalsIgnoreCase("")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("Have WeyiPrivateNotifactionID...", 'v', "Weyi-NotificationSrv", false);
            notificationId = dCTRL.getWeyiPrivateNotificationId();
            hasNotificationId = true;
            WeyiLoggingHandler.getInstance().sendLogToHandler("Have Connection...", 'v', "Weyi-NotificationSrv", false);
            runTcpClient();
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler("Retrieving WeyiPrivateNotificationID...", 'v', "Weyi-NotificationSrv", false);
            retrieveWeyiPrivateNotificationID(false);
        }
        // The 15-minute alarm is set on every setup, with or without an ID.
        setWakeCheck();
    }

    /**
     * Returns the importance of the first running-process entry when it belongs to this package,
     * and 0 for any other process.
     */
    public static int retrieveCode(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> task = activityManager.getRunningAppProcesses();
        // Relies on the first entry of the list being the process of interest; no other entry is
        // examined.
        ActivityManager.RunningAppProcessInfo currentTask = task.get(0);

        if (currentTask.processName.equalsIgnoreCase(context.getPackageName())) {
            return currentTask.importance;
        } else {
            return 0;
        }
    }

    /**
     * True only when the first process entry is this package and has IMPORTANCE_FOREGROUND; unlike
     * isForeground, a showing lock screen does not change the result.
     */
    public static boolean isForegroundWithoutLock(Context context) {
        // Get the Activity Manager
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> task = activityManager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo currentTask = task.get(0);

        /**
         * Checks for the foreground process, without regard to the Lock screen
         */
        if (currentTask.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            if (currentTask.processName.equalsIgnoreCase(context.getPackageName())) {
                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

				return true;
            } else {
				return false;
			}
        } else {
			return false;
        }
    }

    /**
     * Same check as isForegroundWithoutLock, but it also returns false while the keyguard
     * restricts input, so a locked phone counts as not foreground.
     */
    public static boolean isForeground(Context context) {
        // Get the Activity Manager
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> task = activityManager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo currentTask = task.get(0);

        /**
         * Checks for the foreground process and that the Lock screen is not showing
         */
        if (currentTask.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            if (currentTask.processName.equalsIgnoreCase(context.getPackageName())) {
                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                return !myKM.inKeyguardRestrictedInputMode();
            } else {
				return false;
			}
        } else {
			return false;
		}
    }

    private void runTcpClient() {
        // Starting or restarting the client resets needWaitCount.
        needWaitCount = 0;
        if (hasNotificationId) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("runTcpClient: About to run TCP CLient. ", 'w', "Weyi-NotificationSrv", true);
            WeyiLoggingHandler.getInstance().sendLogToHandler("About to start SocketThread...", 'd', "Weyi-NotificationSrv", false);
            // start does nothing while the previous thread has not yet cleared backgroundThread in
            // its finally block; isAlive is then false, so the next 15 s check calls runTcpClient
            // again.
            mSocketThread.start();
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler("runTcpClient: No WeyiPrivateNotificationId has been established yet. Will retry in 15secs...", 'w', "Weyi-NotificationSrv", true);
            // Without an ID the socket is not opened; the fetch callback restarts the client when
            // an ID arrives, and the 15 s check calls this method again if the fetch fails.
            retrieveWeyiPrivateNotificationID(false);
        }
    }

    /**
     * Writes one message to the socket and logs it; failures are only logged, and the retry flag
     * does not change behaviour.
     */
    private void sendTcpMessage(String message, boolean retry) {

        // Keep-alive: restart the socket after 3 unanswered messages
        if(message.equalsIgnoreCase("2"))
        {

            // Keep-alive count, for example: three "2" messages sent with no "P" reply take pCount
            // from 0 to 3, so the fourth call restarts the socket instead of sending, and
            // performSocketShutdown sets pCount back to 0.
            if(pCount >= 3){
                performSocketShutdown(true);
                return;
            }
            else
                pCount++;
        }

        try {
            if(notificationSocket != null ) {
                // The writer is not closed, because closing a socket's output stream closes the
                // socket itself.
                PrintWriter out_stream = new PrintWriter(new BufferedWriter(new OutputStreamWriter(notificationSocket.getOutputStream())), true);
                // print adds no line terminator, so the server receives the message bytes exactly
                // as given.
                out_stream.print(message);
                out_stream.flush();

                if (isDebug) {
                    if (!message.equalsIgnoreCase("1"))
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Sending TCP Message: " + message, 'i', "Weyi-NotificationSrv", true);
                    else
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Sending TCP Message: " + message, 'i', "Weyi-NotificationSrv", true);
                } else {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Sending TCP Message:" + message, 'd', "Weyi-NotificationSrv", true);
                }
            }
            else
            {
                if (isDebug) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("sendTcpMessage: Notification Socket is null, unable to send message: " + message, 'w', "Weyi-NotificationSrv", true);
                } else {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("sendTcpMessage: Notification Socket is null, unable to send message.", 'w', "Weyi-NotificationSrv", true);

                }

            }

        } catch (UnknownHostException e) {
            logExceptions(e, "sendTcpMessage: Unable to find host for Notification Socket", true, false, true);
        } catch (IOException e) {
            logExceptions(e, "sendTcpMessage: IOException error occurred with the Notification Socket", true, false, true);
        } catch (Exception e) {
            logExceptions(e, "sendTcpMessage: Unexpected exception error with Notification Socket", true, false,true);
        }
    }

    private void handleIncomingMessage(String id, String msg, String addInfo) {
        // A non-numeric Id throws NumberFormatException, which reaches the reader task's general
        // catch, ends reading and so restarts the connection.
        int idValue = Integer.parseInt(id);

        switch (idValue) {
            case 0: {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (0) received...", 'i', "Weyi-NotificationSrv", false);
                break;
            }

            // Id 1 chooses between a status-bar notification and the full-screen activity,
            // depending on whether the main page is active, the app is in front and the screen is
            // on.
            case 1: {
                if (!mainPageActive) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (1), Creating a Notification...", 'i', "Weyi-NotificationSrv", false);
                    // The status-bar notification is used only when the app is in front with the
                    // lock screen off and a display is on; in any other case the full-screen
                    // activity is launched.
                    if (isForeground(getApplicationContext()) && isScreenOn()) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Application in Foreground, pushing small notification...", 'i', "Weyi-NotificationSrv", false);
                        createNotification(msg, addInfo);
                    } else {
                    	// A short wake lock is held while the activity starts, so the device stays
                    	// awake for the launch.
                    	acquireLock(getApplicationContext());

                        WeyiLoggingHandler.getInstance().sendLogToHandler("handleIncomingMessage: Pushing WeyiNotification...", 'w', "Weyi-NotificationSrv", true);

                        launchNotificationActivity(msg, addInfo);

                        releaseLock(getApplicationContext());
                    }
                } else {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Application in Foreground, pushing small notification...", 'i', "Weyi-NotificationSrv", false);
                    createNotification(msg, addInfo);
                }
                break;
            }

            case 2: {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (2) received...", 'i', "Weyi-NotificationSrv", false);
                break;
            }

            case 3: {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (3) received...", 'i', "Weyi-NotificationSrv", false);
                break;
            }

            case 4: {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (4) received...", 'i', "Weyi-NotificationSrv", false);
                break;
            }

            // Id 20 always produces a status-bar notification, whatever the page and screen state.
            case 20: {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (1), Creating a Notification...", 'i', "Weyi-NotificationSrv", false);
                WeyiLoggingHandler.getInstance().sendLogToHandler("Application in Foreground, pushing small notification...", 'i', "Weyi-NotificationSrv", false);
                createNotification(msg, addInfo);
                break;
            }

            default:
                WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (Default)...", 'i', "Weyi-NotificationSrv", false);
                break;
        }
    }

	/**
	 * On API 20 and above the screen counts as on when any display is not STATE_OFF; older
	 * releases use PowerManager.isScreenOn.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public boolean isScreenOn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) {
			DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
			boolean screenOn = false;
			// Every display is checked; a single display in any state other than off, such as
			// dozing, makes the result true.
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		}
		else
		{
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
				return pm.isScreenOn();
			}
			else
			{
				return false;
			}
		}
	}

    /**
     * The callers pass Msg as the title and AdditionalInfo as the text. Tapping the notification
     * opens MainPageActivityLite and removes the notification.
     */
    private void createNotification(String title, String message) {
        Context context = getBaseContext();
        Intent clickIntent = new Intent(Intent.ACTION_VIEW);
        clickIntent.setClass(getApplicationContext(), MainPageActivityLite.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code comes from System.nanoTime cast to int, so each call usually gets its
        // own PendingIntent rather than one matching an earlier request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.nanoTime(), clickIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.weyi_gcm_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setAutoCancel(true);
        //setAutoCancel = to remove notification AFTER its clicked - default is False

		mBuilder.setLights(Color.BLUE, 500, 500);
		// Builds the vibration pattern: 30 loops add two 500 ms entries each, giving 60 entries
		// that alternate wait and vibrate for 60 × 500 = 30000 ms, about 30 s.
		ArrayList vibrateArray = new ArrayList();
        for(int i=0; i<30; i++){
	        vibrateArray.add(new Long(500));
	        vibrateArray.add(new Long(500));
        }
        long[] v = new long[vibrateArray.size()];
        for(int i=0; i < vibrateArray.size(); i++)
			v[i] = (Long) vibrateArray.get(i);
        mBuilder.setVibrate(v);
        // Points the notification sound at the same raw ringtone resource that the MediaPlayer
        // uses, by resource id.
        mBuilder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.custom_notification_ringtone));

        if (contentIntent != null) {
            mBuilder.setContentIntent(contentIntent);
        }

        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the fixed MESSAGE_NOTIFICATION_ID replaces any notification this service
        // has already shown.
        notificationMgr.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());

        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification complete...", 'v', "Weyi-NotificationSrv", false);
    }

    private void launchNotificationActivity(String title, String message) {
        Intent clickIntent = new Intent(getApplicationContext(), WeyiNotification.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as the application context.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When the app is not in front, only a log line is written; no other flag is added to the
        // intent.
        if (!isForegroundWithoutLock(getApplicationContext())) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("FLAG_ACTIVITY_CLEAR_TASK", 'w', "Weyi-NotificationSrv", true);
        }

		clickIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// The title and message travel as string extras under the keys "1016" and "1017", which
		// the receiving activity must read under the same keys.
		clickIntent.putExtra("1016", title);
        clickIntent.putExtra("1017", message);
        try {
            // A failed start is logged with isFatal true, which makes logExceptions broadcast a
            // check of the service.
            getApplicationContext().startActivity(clickIntent);
        } catch (AndroidRuntimeException ex) {
            logExceptions(ex, null, false, true, true);
        }

        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification Activity launched...", 'v', "Weyi-NotificationSrv", false);
    }

    //Requires intent Action
    private void triggerBroadcastToActivity(Context context) {
        // The local broadcast manager delivers only to receivers registered with it inside this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intentAction));
    }

    /**
     * Starts a new looper thread that runs connectionsCheckForStatus 15 s after start and then
     * every 15 s, using message what 4096 as the timer.
     */
    private void createHandler() {
        // Removes any pending check from the old handler, so the old loop does not also run a
        // check.
        if (m_handler != null)
            m_handler.removeMessages(4096);

        if (m_handler_thread != null)
            m_handler_thread.interrupt();

        m_handler_thread = new Thread() {

            @Override
            public void run() {
                // Looper.prepare must run before the Handler is created, since the handler binds
                // to the looper of the thread that creates it.
                Looper.prepare();
                m_handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        // All checks run on this thread, one after another; a check that blocks
                        // delays the next one.
                        if (msg.what == 4096) { //check the connection status every 15 seconds

                            connectionsCheckForStatus();
                            WeyiLoggingHandler.getInstance().sendLogToHandler("(1)Handler looped, checking socket...", 'd', "Weyi-NotificationSrv", false);

                            // Removing pending 4096 messages before posting keeps exactly one
                            // check queued, even if something else also posted one.
                            m_handler.removeMessages(4096);
                            m_handler.sendMessageDelayed(Message.obtain(m_handler, 4096), 15000);
                        }

                    }
                };


                // The first check is queued only if the thread was not interrupted while setting
                // up.
                if (!Thread.currentThread().isInterrupted()) {
                    m_handler.sendMessageDelayed(Message.obtain(m_handler, 4096), 15000);
                }

                Looper.loop();
            }
        };
        m_handler_thread.start();
    }

    /**
     * Retrieve WEYIPrivateNotificationID from
     * server by means of an APICommunication
     * method with listener callback. Logs
     * the failure if the ID is not retrieved
     */
    private void retrieveWeyiPrivateNotificationID(final boolean needupdate) {
        // Fetches a device ID with a GET to "WEYIServer/DeviceToken"; success needs a 200 code, a
        // non-null body that parses as a JSON object, and a non-null "Content" field.
        WeyiLoggingHandler.getInstance().sendLogToHandler("Retrieving a Notification ID...", 'i', "Weyi-NotificationSrv", true);
        dCTRL.sendAPIrequestGET(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String result) {
                if (responseCode == 200) {
                    if (null != result) {
                        JSONBuilder builder = new JSONBuilder(getApplicationContext());
                        Object msgCheck = builder.parseStringToJSON(result);

                        if (builder.isJSON() && builder.isObject()) {
                            JSONObject jObject = (JSONObject) msgCheck;

                            try {
                                // Any other outcome is only logged and schedules no retry here;
                                // the 15 s check fetches again while hasNotificationId is false.
                                if (!jObject.isNull("Content")) {
                                    // Retrieve the WEYIPrivateNotificationID
                                    notificationId = jObject.getString("Content");

                                    // Save up WEYIPrivateNotificationID
                                    dCTRL.setWeyiPrivateNotificationId(notificationId);

                                    // The new ID is saved in DataController before the flag is
                                    // set, so a later setup reads it from storage.
                                    WeyiLoggingHandler.getInstance().sendLogToHandler("Retrieved Notification ID is: " + notificationId, 'i', "Weyi-NotificationSrv", true);
                                    hasNotificationId = true;

                                    // Restart the socket with the new ID
                                    performSocketShutdown(true);
									// Set when the fetch followed an IP change; the new token is
									// then posted at once rather than waiting for the 15 s check.
									if(needupdate)
										postDeviceToken();

                                } else {
                                    WeyiLoggingHandler.getInstance().sendLogToHandler("retrieveWeyiPrivateNotificationID: Unable to retrieve Notification ID. No content found in message.", 'w', "Weyi-NotificationSrv", true);
                                }
                            } catch (JSONException e) {
                                logExceptions(e, "retrieveWeyiPrivateNotificationID: JSONException occured while retrieving WeyiPrivateNotificationId", true, false, true);
                            }

                        } else {
                            WeyiLoggingHandler.getInstance().sendLogToHandler("retrieveWeyiPrivateNotificationID: Message not able to be converted into a JSONObject.", 'w', "Weyi-NotificationSrv", true);
                        }
                    } else {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("retrieveWeyiPrivateNotificationID: Unable to retrieve Notification ID. Response message was null.", 'w', "Weyi-NotificationSrv", true);
                    }

                } else {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("retrieveWeyiPrivateNotificationID: Unable to retrieve Notification ID. Response result: " + responseCode, 'w', "Weyi-NotificationSrv", true);
                }
            }

            @Override
            public void onProgressIncrement(int currentProgress) {

            }

            @Override
            public void onError(String errorMsg) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("retrieveWeyiPrivateNotificationID: Error occurred retrieving WeyiNotificationId: " + errorMsg, 'e', "Weyi-NotificationSrv", true);
            }
        }, "WEYIServer/DeviceToken");
    }

    /**
     * Runs on the reader task's background thread for each line received, and replies on the same
     * socket.
     */
    private void HandleMessage(String msg) {

        //Check returned message to see if Server has acknowledge

        if (msg != null && !msg.equalsIgnoreCase("")) {
            try {
                if (msg.equalsIgnoreCase("OK")) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'i', "Weyi-NotificationSrv", true);
                    } else {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'd', "Weyi-NotificationSrv", false);
                    }
                } else if (msg.equalsIgnoreCase("Failed")) {
                    // A "Failed" reply makes the client send the connecting message again with the
                    // current ID.
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'i', "Weyi-NotificationSrv", true);
                    } else {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'd', "Weyi-NotificationSrv", false);
                    }
                    //resend the connecting message
                    sendTcpMessage(connectingMessage, true);
                } else if (msg.equalsIgnoreCase("Ping")) {
                    // The server's "Ping" is answered with "OK".
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'i', "Weyi-NotificationSrv", true);
                    } else {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'd', "Weyi-NotificationSrv", false);
                    }

                    sendTcpMessage("OK", false);

                } else if (msg.equalsIgnoreCase("Refresh")) {
                    // No action for Refresh
                } else if(msg.equalsIgnoreCase("P")){

                    // "P" answers the keep-alive: resetting pCount to 0 keeps sendTcpMessage from
                    // restarting the socket.
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'd', "Weyi-NotificationSrv", true);

                    pCount = 0;
                }
                else {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'i', "Weyi-NotificationSrv", true);
                    } else {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Notification received from InputStream: " + msg, 'i', "Weyi-NotificationSrv", true);
                    }

                    JSONBuilder builder = new JSONBuilder(getApplicationContext());
                    Object msgCheck = builder.parseStringToJSON(msg);
                    if (builder.isJSON() && builder.isObject()) {
                        JSONObject jObject = (JSONObject) msgCheck;

                        // All three keys must be present and non-null; getString then reads Id,
                        // and optString gives "" for the others if they are not strings.
                        if (!jObject.isNull("Id") && !jObject.isNull("Msg") && !jObject.isNull("AdditionalInfo")) {
                            // We have a good JSON string message
                            handleIncomingMessage(jObject.getString("Id"), jObject.optString("Msg", ""), jObject.optString("AdditionalInfo", ""));

                            // Vendor power saving settings; absent on most devices
                            String psm_switch = Settings.System.getString(getContentResolver(), "psm_switch");
                            // Reads two system settings by name; when either is "1" the "OK" reply
                            // is not sent. Missing settings return null, which never equals "1".
                            Log.v("Debug", "Powersaving active: "+ "1".equalsIgnoreCase(psm_switch));
                            String powersaving_switch = Settings.System.getString(getContentResolver(), "powersaving_switch");
                            Log.v("Debug", "Powersaving active: "+ "1".equalsIgnoreCase(powersaving_switch));

							if(!("1".equalsIgnoreCase(psm_switch) || "1".equalsIgnoreCase(powersaving_switch)))
                            	sendTcpMessage("OK", false);
                        } else {
                            // A JSON object missing a key is answered with "Failed".
                            sendTcpMessage("Failed", false);
                            WeyiLoggingHandler.getInstance().sendLogToHandler("JSON ID is null: " + msg, 'w', "Weyi-NotificationSrv", true);
                        }
                    } else {
                        // Not JSON format
                        sendTcpMessage("Failed", false);
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Message is not a proper JSON file: " + msg, 'w', "Weyi-NotificationSrv", true);
                    }
                }
            } catch (JSONException e) {
                logExceptions(e, "RetrieveTcpMessage(onPost): JSONException occurred while handling Notification Socket", true, false, true);
                sendTcpMessage("Failed", false);
            }

			// "DelayRefresh" first goes through the JSON branch, fails to parse and is answered
			// with "Failed"; only then is the socket closed and the client restarted.
			if (msg.equalsIgnoreCase("DelayRefresh"))
			{
				try {
					notificationSocket.close();
					performSocketShutdown(true);
				} catch (IOException e) {
					logExceptions(e, "RetrieveTcpMessage(inBackground): IOException error occurred with the Notification Socket.", true, false, true);
					notificationSocket = null;
				}
				catch (Exception e) {
					notificationSocket = null;
					logExceptions(e, "Unable to close Notification Socket", true, false, true);
				}
			}
		}
    }

    private void performSocketShutdown(boolean restart) {
        // stop is called only while the thread is marked alive; the restart still runs when it is
        // not.
        if (mSocketThread.isAlive){
            mSocketThread.stop();
        }

        //Restart the socket client
        if (restart) {
            // The keep-alive count is cleared so the new connection starts with no unanswered "2"
            // messages.
            pCount = 0;
            runTcpClient();
        }
    }

    /**
     * Called every 15 s from the handler thread and from mConnectivityReceiver. It first handles
     * an IP change or an unposted token, then repairs the socket.
     */
    private void connectionsCheckForStatus() {

        //FIRST ALWAYS - CHECK THE IP stuff
	    dCTRL = new DataController(getApplicationContext(), null);
        // A new DataController is built on each check so the IP comparison uses the stored value
        // as it is now.
        if(! dCTRL.getnotificationIp().equalsIgnoreCase(my_ip) ) {
			//A new IP, we havent been setup before
			my_ip = dCTRL.getnotificationIp();
			// On a new IP the old ID is dropped in memory and in storage; a new one is fetched
			// with needupdate true, and ip_changed stays true until the new token is posted. The
			// socket is left untouched until the fetch succeeds.
			notificationId = null;
			dCTRL.setWeyiPrivateNotificationId("");

			hasNotificationId = false;
			retrieveWeyiPrivateNotificationID(true);
			ip_changed = true;

			// The method returns here, so the socket checks below wait for the next call.
			return;
		}else{
			//Check the deviceToken
			if(!dCTRL.getPostedWeyiPrivateNotificationId().equalsIgnoreCase(dCTRL.getWeyiPrivateNotificationId() )){
					//update with retrieved
					postDeviceToken();
			}
		}

        // The socket is healthy only when the thread is alive and the socket is connected and
        // open; it then gets a "2" keep-alive, or an ID fetch if no ID is held.
        activeNetwork = mConnectionManager.getActiveNetworkInfo();
        if (mSocketThread != null) {
            if (mSocketThread.isAlive) {
                    if (notificationSocket != null) {
                        if (notificationSocket.isConnected() && !notificationSocket.isClosed()) {
                            if (!hasNotificationId) {
                                retrieveWeyiPrivateNotificationID(false);
                            } else {
                                sendTcpMessage("2", true);
                            }
                        } else if (notificationSocket.isClosed()) {
                            // A socket that is closed, or open but not connected, is restarted the
                            // same way.
                            performSocketShutdown(true);
                        } else {
                            performSocketShutdown(true);
                        }
                    } else {
                        performSocketShutdown(true);
                    }
            } else {
                // A thread that is not alive is started again through runTcpClient, which fetches
                // an ID first if none is held.
                runTcpClient();
            }
        } else {
            // mSocketThread is normally created in serviceSetup; this branch only covers it being
            // null.
            mSocketThread = new SocketBackgroundProcess();
            runTcpClient();
        }
    }

	// Monitor Connectivity State Changes
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		// Only CONNECTIVITY_ACTION triggers a check; other actions are logged and ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			WeyiLoggingHandler.getInstance().sendLogToHandler("Service ConnectivityReceiver has received an intent: " + action, 'v', "Weyi-NotificationSrv", false);

			if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				connectionsCheckForStatus();
			}
		}
	};

    /**
     * Owns one background thread that opens the socket and then idles until interrupted; isAlive
     * is the flag the rest of the service checks instead of the thread state.
     */
    private class SocketBackgroundProcess implements Runnable {
        Thread backgroundThread;
        /**
         * Set true after the thread is started and false in stop; a thread that ends on its own
         * leaves it true.
         */
        boolean isAlive = false;

        /**
         * Only one thread at a time: start is ignored while backgroundThread is set, and the
         * thread itself clears it when it ends.
         */
        public void start() {
            if (backgroundThread == null) {
                backgroundThread = new Thread(this);
                backgroundThread.start();
                isAlive = true;
            }
        }

        public void stop() {
            if (backgroundThread != null) {
                // Interrupting ends the thread's sleep loop; closing the socket also makes the
                // reader task's blocking readLine throw, which leads to its restart path.
                backgroundThread.interrupt();

                try {
                    if (notificationSocket != null) {
                        notificationSocket.close();
                    }
                } catch (IOException e) {
                    logExceptions(e, "SocketBackgroundProcess: Unable to close Notification Socket", true, false, true);
                    notificationSocket = null;
                } finally {
                    isAlive = false;
                }
            }
        }

        /*
                Connects the Notification Socket, then waits until the thread is interrupted
             */
        @Override
        public void run() {

            // Run order: build the connecting message, connect, send it, replace the reader task,
            // then idle until interrupted.
            try {
                WeyiLoggingHandler.getInstance().sendLogToHandler("SocketBackgroundProcess(run): Starting Notification Socket...", 'w', "Weyi-NotificationSrv", true);

                try {
                    // The connecting message carries the current notificationId; with a null ID
                    // the token text would be "null".
                    connectingMessage = "{\"DeviceType\": \"Android\",\"DeviceToken\": \"" + notificationId + "\"}";

                    // Connect to Notification Socket
                    notificationSocket = new Socket(my_ip, 50002);
                    // Keep-alive is switched on and a 15 s read timeout is set, so a readLine with
                    // no data for 15 s throws in the reader task.
                    notificationSocket.setKeepAlive(true);
                    notificationSocket.setSoTimeout(15 * 1000);

                    // Send Notification Transaction Message to Server
                    sendTcpMessage(connectingMessage, true);

                    // Cancelling the old reader first stops it from handling another connection's
                    // lines.
                    if (m_receiver != null){
                        m_receiver.cancel(true);
                    }

                    m_receiver = new RetrieveTcpMessage();
                    // On HONEYCOMB and later, executeOnExecutor runs the reader on the thread pool
                    // instead of the default serial executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        m_receiver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        m_receiver.execute();
                } catch (UnknownHostException e) {
                    logExceptions(e, "SocketBackgroundProcess(run): Unable to find host for Notification Socket", true, false, true);
                    // stop interrupts this same thread, so after a connect failure the idle loop
                    // below ends at once and backgroundThread is cleared.
                    mSocketThread.stop();
                    socketConnectionFailed = true;
                } catch (IOException e) {
                    logExceptions(e, "SocketBackgroundProcess(run): IOException error occurred with the Notification Socket", true, false, true);
                    mSocketThread.stop();
                    socketConnectionFailed = true;
                } catch (Exception e) {
                    logExceptions(e, "SocketBackgroundProcess(run): Any other Exception occurred with the Notification Socket", true, false, true);
                }

                // Polls the interrupt flag every 300 ms; Thread.interrupted clears the flag as it
                // reads it.
                while (true) {
                    // Check if this Thread has been interrupted
                    if (Thread.interrupted()) {
                        break;
                    }
                    Thread.sleep(300);
                }

            } catch (InterruptedException e) {
                // An interrupt during sleep lands here; the flag is set again and the socket
                // reference dropped.
                Thread.currentThread().interrupt();
                logExceptions(e, "SocketBackgroundProcess(run): InterruptedException thrown to stop thread from running", true, false, false);
                notificationSocket = null;
            } finally {
                // Clearing the reference in finally is what lets the next start create a thread.
                backgroundThread = null;
            }
        }
    }

    /**
     * Keep-alive messages sent since the last "P" reply; sendTcpMessage restarts the socket once
     * it reaches 3.
     */
    private int pCount = 0;
    private int needWaitCount = 0;

    /**
     * RetrieveTcpMessage async task object to continuously
     * retrieve messages from the Notification. Used to
     * handle Notification messages and parse them for IDs
     */
    private class RetrieveTcpMessage extends AsyncTask<Void, Void, Boolean> {

        /**
         * Reads lines from the current socket until the connection ends, then onPostExecute
         * restarts the client.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Only message is used by the loop; the value it is set to after the loop is not read
            // again.
            String id = null;
            String msg = "";
            String addInfo = "";
            String message = "";

            // If the socket is already null the task ends at once, and onPostExecute still runs
            // the restart.
            if (notificationSocket != null) {
                try {
                    // One reader for the whole connection: a new one per line would drop the lines the last one buffered.
                    BufferedReader input_stream = new BufferedReader(new InputStreamReader(notificationSocket.getInputStream()));
                    // isConnected stays true after a socket is closed, so the loop ends only on a
                    // null line or an exception.
                    while (notificationSocket.isConnected()) {
                            message = input_stream.readLine();
                            WeyiLoggingHandler.getInstance().sendLogToHandler("RetrieveTcpMessage(inBackground):  " + message, 'i', "Weyi-NotificationSrv", false);
                            // Each non-null line goes to HandleMessage on this thread; the next
                            // line is read only after it returns.
                            if(message != null) {
                                HandleMessage(message);
                            }
                            else{
                                // The server closed the connection: end reading, so it is closed and restarted.
                                Thread.sleep(2000);
                                // The 2 s pause comes before the break, so the restart happens at
                                // least 2 s after the server closes.
                                break;
                            }
                    }

                    message = null;

                } catch (SocketException e) {
                    // A read timeout throws SocketTimeoutException, which is an IOException and
                    // not a SocketException, so 15 s without data ends in the next catch; either
                    // way the task returns and onPostExecute restarts.
                    WeyiLoggingHandler.getInstance().sendLogToHandler("RetrieveTcpMessage(inBackground): Controlled(timeout) SocketException on InputStream: " + e, 'i', "Weyi-NotificationSrv", false);
                    message = "Refresh";
                } catch (IOException e) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("RetrieveTcpMessage(inBackground): Controlled(timeout) IOException on InputStream: " + e, 'i', "Weyi-NotificationSrv", false);
                    message = "Refresh";
                } catch (Exception e) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("RetrieveTcpMessage(inBackground): Unexpected exception on InputStream: " + e, 'i', "Weyi-NotificationSrv", true);
                    message = null;
                }
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler("RetrieveTcpMessage(inBackground): NotificationSocket is null. Unable to open inputStream. ", 'w', "Weyi-NotificationSrv", true);
            }
            // The result is always true; onPostExecute does not depend on it.
            return true;
        }

        // Reading has ended: close the socket and restart the client
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread once reading stops for any reason, so every end of a
            // connection leads to close and restart.
            super.onPostExecute(aBoolean);
                WeyiLoggingHandler.getInstance().sendLogToHandler("RetrieveTcpMessage(inBackground): Message is null ", 'i', "Weyi-NotificationSrv", false);
                try {
                    // With a null socket, close throws NullPointerException, which is logged and
                    // skips the restart; the 15 s check then restarts the client.
                    notificationSocket.close();
                    performSocketShutdown(true);
                } catch (IOException e) {
                    logExceptions(e, "RetrieveTcpMessage(inBackground): IOException error occurred with the Notification Socket.", true, false, true);
                    notificationSocket = null;
                } catch (Exception e) {
                    notificationSocket = null;
                    logExceptions(e, "Unable to close Notification Socket", true, false, true);
                }
        }
    }

    /*Sets a repeating alarm that periodically checks the Notification Service*/
    private void setWakeCheck() {
        try {
            // Sets a repeating alarm that broadcasts CHECK_NOTIFICATION_SERVICE to
            // NotificationServiceCheckReceiver every 15 minutes.
            Alert alert = new Alert(0, 0, "ServiceAlarm", null, null, 1, null, null);
            WeyiLoggingHandler.getInstance().sendLogToHandler("Attempting to set the AlarmManager to periodically check Notification Service...", 'i', "Weyi-NotificationSrv", true);
            final AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            final Intent alertESCheckIntent = new Intent(getApplicationContext(), NotificationServiceCheckReceiver.class);
            alertESCheckIntent.setAction("com.galtevex.weyiandroid.CHECK_NOTIFICATION_SERVICE");
            // The cancel uses request code 0 while the new alarm uses serviceAlarmId, so it
            // removes only an alarm registered with code 0.
            am.cancel(PendingIntent.getBroadcast(getApplicationContext(), 0, alertESCheckIntent, 0));
            // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and intent, so
            // repeated setup replaces the alarm instead of adding another.
            final PendingIntent alertESCheckAlarm = PendingIntent.getBroadcast(getApplicationContext(), serviceAlarmId, alertESCheckIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME does not wake the device, so a firing while asleep is delivered at
            // the next wake; from API 19 on the system may shift repeating alarms to batch them.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                    15 * 60 * 1000, alertESCheckAlarm); //every 15 minutes
            WeyiLoggingHandler.getInstance().sendLogToHandler("AlarmManager has been set. Notification Service will be checked periodically...", 'i', "Weyi-NotificationSrv", true);
        } catch (Exception e) {
            logExceptions(e, "Service WakeCheck failed to set the AlarmManager for checking the Notification Service", true, false, true);
        }
    }

	/**
	 * Takes a partial wake lock that expires by itself after 3000 ms.
	 */
	public static void acquireLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Service.POWER_SERVICE);
		screenLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
		// acquire is given a timeout, so the lock is released after 3 s even if releaseLock is
		// never called.
		screenLock.acquire(3000);
		// Reference counting is turned off after acquire, so one release frees the lock.
		screenLock.setReferenceCounted(false);
	}

    private void releaseLock(Context context) {
        try {
            // Failures are logged as non-fatal and not rethrown, so message handling carries on.
            screenLock.release();
        } catch (Exception e) {
            logExceptions(e, "Exception thrown when attempting to release WakeLock", true, false, false);
        }
    }

    /**
     * Logs an exception to the app log and the analytics tracker. The text has one of three forms:
     * the exception message alone when extraCustom is null, "" or " "; extraCustom alone when
     * extraMessage is false; otherwise both, for example "desc: message\n(CONT): Unable to close
     * Notification Socket".
     */
    private void logExceptions(Exception e, String extraCustom, boolean extraMessage, boolean isFatal, boolean sendToDiagnostics) {
        if (extraCustom == null || extraCustom.equalsIgnoreCase("") || extraCustom.equalsIgnoreCase(" "))
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-NotificationSrv", true);
        else if (!extraMessage) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + extraCustom, 'e', "Weyi-NotificationSrv", true);
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + extraCustom, 'e', "Weyi-NotificationSrv", true);
        }

        // Every call sends an exception hit carrying the thread-and-exception description and the
        // isFatal flag.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(isFatal)
                .build());

        //Trigger a check of the Notification Service on fatal errors
        if (isFatal) {
            // Broadcasts the same action as the 15-minute alarm at once; in this class only a
            // failed activity launch passes isFatal true.
            final Intent alertESManualCheckIntent = new Intent("com.galtevex.weyiandroid.CHECK_NOTIFICATION_SERVICE");
            sendBroadcast(alertESManualCheckIntent);
        }
    }

    //Monitor when mainPage is active and inactive
    private BroadcastReceiver providerMainPageStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The two actions set mainPageActive to true and false; any other action leaves it as
            // it is.
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.mainPageInForeground")) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Received broadcast...MainPageActivity is in the foreground...", 'd', "Weyi-NotificationSrv", false);
                mainPageActive = true;
            }

            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.mainPageInBackground")) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Received broadcast...MainPageActivity is in the background...", 'd', "Weyi-NotificationSrv", false);
                mainPageActive = false;
            }
        }
    };

	/**
	 * Posts the stored ID to "Provider/Device"; on a 200 reply it clears ip_changed and records
	 * the ID as posted, which stops the 15 s check from posting it again.
	 */
	public void postDeviceToken(){

	   // Builds {"DeviceTypeCodeId":4,"WEYIDevice":{"WEYIDeviceToken":<stored ID>}}; accumulate on
	   // a new key stores the object directly, not inside an array.
	   JSONObject JObj = new JSONObject();
	   JSONObject device = new JSONObject();

	   //this is json post data
	   try {
		   JObj.put("DeviceTypeCodeId", 4);
		   device.put("WEYIDeviceToken", dCTRL.getWeyiPrivateNotificationId());
		   JObj.accumulate("WEYIDevice", device);
	   } catch (JSONException jsone) {
		   return;
	   }

	   // A JSONException above returns before this point, so nothing is sent.
	   dCTRL.sendAPIrequestPOST(new APICommunicationListener() {
		   @Override
		   public void onProgressIncrement(int currentProgress) {
		   }

		   @Override
		   public void onResponseAPICommunication(int responseCode, String responseMsg) {
			   // Only 200 counts as success; a non-200 reply with a body changes nothing, and the
			   // 15 s check posts again because the posted and stored IDs still differ.
			   if (responseCode == 200){ //HttpStatus.SC_OK
				   ip_changed = false;
				   dCTRL.setPostedWeyiPrivateNotificationId(dCTRL.getWeyiPrivateNotificationId());
			   }
			   else if(responseMsg == null){

				   // A non-200 reply with no body posts again at once from this callback, with no
				   // delay or limit on attempts.
				   postDeviceToken();

			   }
		   }

		   // Errors are ignored here; the mismatch between the posted and stored IDs makes the
		   // next 15 s check post again.
		   @Override
		   public void onError(String error) {
		   }
	   }, "Provider/Device", JObj);
   }
}
