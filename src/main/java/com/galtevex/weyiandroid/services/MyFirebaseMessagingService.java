/*
 * Handles incoming Firebase messages in two ways. A message without "AdditionalInfo" is handed to
 * Twilio Voice, and any call invite is forwarded to MainPageActivityLite. Any other message is
 * shown only when the user is not in service and a session token exists. How it is shown depends
 * on mainPageActive, which a broadcast receiver registered in onCreate updates, and on whether the
 * app is in front with the screen on. In those cases it posts a system notification. Otherwise it
 * wakes the device and launches the WeyiNotification activity. onDestroy stops the media player
 * and unregisters that receiver.
 */
package com.galtevex.weyiandroid.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.CallInvite;
import com.twilio.voice.MessageException;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;
import com.galtevex.weyiandroid.MainPageActivityLite;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.WeyiNotification;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	public static final String intentAction = "SEND_PUSH";
	private static final String TAG = "MyFirebaseMsgService";
	
	/**
	 * Fixed id: each createNotification call replaces the previous notification instead of adding
	 * another.
	 */
	public static final int MESSAGE_NOTIFICATION_ID = 123654;
	private MediaPlayer mediaPlayer;
	public Handler m_handler;
	  private Thread m_handler_thread;
	  
	  private String connectingMessage;
	  private String notificationId;
	  private boolean socketConnectionFailed = false;
	  private DataController dCTRL;
	  private Boolean hasNotificationId = false;
	  private Boolean mainPageActive = false;
	
	/**
	 * Static, so acquireLock and releaseLock share one lock. Each acquire replaces the reference
	 * held here.
	 */
	private static PowerManager.WakeLock screenLock;
	
	private int serviceAlarmId = 111;
	private int applicationAlarmId = 222;
	
	private boolean isDebug;

	private Tracker mTracker;
	
	private Handler handler = new Handler();
	/**
	 * Each run vibrates for 500 ms and re-posts itself 2000 ms later, so it repeats until
	 * stopVibrate removes it.
	 */
	private Runnable runnable = new Runnable()
	{
	      public void run()
	      {
	    	 
	            Vibrator vibrate = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	            vibrate.vibrate(500);
	            handler.postDelayed(this, 2000);
	      }
	};
	
	

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = MediaPlayer.create(this, R.raw.custom_notification_ringtone);
		AnalyticsApplication application = (AnalyticsApplication) getApplicationContext();
	    mTracker = application.getDefaultTracker();
	    Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
		
		Log.d(TAG, "Page Created");
		setupService();
	}

	private void setupService() {
		dCTRL = new DataController(getApplicationContext(), null);
		
		IntentFilter providerMainPageStatusFilter = new IntentFilter();
		providerMainPageStatusFilter.addAction("com.galtevex.weyiandroid.provider.mainPageInBackground");
		providerMainPageStatusFilter.addAction("com.galtevex.weyiandroid.provider.mainPageInForeground");
		// Registered here and unregistered in shutdown. The pair must stay balanced, or onDestroy
		// throws on an unregistered receiver.
		registerReceiver(providerMainPageStatusReceiver, providerMainPageStatusFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is stopped before release, because a released MediaPlayer cannot be stopped
		// afterwards.
		mediaPlayer.stop();
		this.stopVibrate();
		mediaPlayer.release();
		shutdown();
		
	}

	
	private void shutdown(){
		
		WeyiLoggingHandler.getInstance().sendLogToHandler("Weyi Notification Service has been shutdown...",'w',"Weyi-NotificationSrv",true);
		unregisterReceiver(providerMainPageStatusReceiver);
		
	}

	/**
	 * Tracks whether the main page is in the foreground. Each broadcast overwrites the flag, so
	 * the latest one wins.
	 */
	private BroadcastReceiver providerMainPageStatusReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.galtevex.weyiandroid.provider.mainPageInForeground")){
					WeyiLoggingHandler.getInstance().sendLogToHandler("Received broadcast...MainPageActivity is in the foreground...",'d',"Weyi-NotificationSrv",false);
					mainPageActive = true;
				}
				if(intent.getAction().equals("com.galtevex.weyiandroid.provider.mainPageInBackground")){
					WeyiLoggingHandler.getInstance().sendLogToHandler("Received broadcast...MainPageActivity is in the background...",'d',"Weyi-NotificationSrv",false);
					mainPageActive = false;
				}
			}
	};
	


    // Messages without "AdditionalInfo" are handed to Twilio Voice; others become Weyi notifications
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, remoteMessage.getData().toString());
        Log.i(TAG, "From" + remoteMessage.getFrom());
        String currentTokenID = dCTRL.getSessionToken();
        Log.i(TAG, "Current WEYI Token:" + currentTokenID);
        
        Map<String, String> data = remoteMessage.getData();
        
        // Casting the millisecond clock to int keeps only its low 32 bits, so the id can be
        // negative. It only needs to differ between calls.
        final int notificationId = (int) System.currentTimeMillis();
        
        if(remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().get("AdditionalInfo") == null){
        	Voice.handleMessage(this, data, new MessageListener() {
                @Override
                public void onCallInvite(CallInvite callInvite) {
                    sendCallInviteToActivity(callInvite, notificationId);
                }
      
                @Override
                public void onError(MessageException messageException) {
                    Log.i(TAG, "twilio servcei steb: 2");
                    Log.e(TAG, messageException.getLocalizedMessage());
                }
            });
        	
        }
        else if(!dCTRL.getInserviceBool() && currentTokenID.length() > 0){
	        if (remoteMessage.getData().size() > 0) {
	            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
	        }
	        
	        // The notification body is preferred. Otherwise the data field "Msg" is used, and an
	        // empty string goes in the second slot.
	        if (remoteMessage.getNotification() != null) {
	            String body = remoteMessage.getNotification().getBody();
	            Log.d(TAG, "Message Notification Body: " + body);
	            handleIncomingMessage(body, "");
	        } else {
	        	handleIncomingMessage(remoteMessage.getData().get("Msg"),"");
	        }
        }
    }

	private void handleIncomingMessage(String shortMsg, String msg) {
		
		// Three outcomes: with the main page active, or with the app in front and the screen on, a
		// system notification is posted. In every other case the device is woken and the full
		// WeyiNotification activity is launched.
		if(!this.mainPageActive){
			WeyiLoggingHandler.getInstance().sendLogToHandler("Message Id (1), Creating a Notification...",'i',"Weyi-NotificationSrv",false);
			
			
			if (isForeground(this.getApplicationContext()) && isScreenOn() ) {
			    Log.d(TAG, "Notification when app is foreground");
			    WeyiLoggingHandler.getInstance().sendLogToHandler("Application in Foreground, pushing small notification...",'i',"Weyi-NotificationSrv",false);
			    createNotification(shortMsg, msg);
			}
			else{
				
				// The lock is held only while startActivity is called and is released right after.
				// Its 3-second timeout bounds it if the release fails.
				acquireLock(this.getApplicationContext());
				Log.d(TAG, "Notification when app is on background");
				
				WeyiLoggingHandler.getInstance().sendLogToHandler("handleIncomingMessage: Pushing WeyiNotification...",'w',"Weyi-NotificationSrv",true);
				launchNotificationActivity(shortMsg,msg);	
				releaseLock(this.getApplicationContext());
			}
			
			
			
		}
		else {
			Log.d(TAG, "Notification when app is foreground & is on main page");
			WeyiLoggingHandler.getInstance().sendLogToHandler("Application in Foreground, pushing small notification...",'i',"Weyi-NotificationSrv",false);
			createNotification(shortMsg, msg);
			
		}
            
	}
	
	public boolean isScreenOn() {
	    // From API 20, the screen counts as on if any display is in a state other than STATE_OFF.
	    // Older versions use PowerManager.isScreenOn.
	    if (android.os.Build.VERSION.SDK_INT >= 20) {
	        DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
	        boolean screenOn = false;
	        for (Display display : dm.getDisplays()) {
	            if (display.getState() != Display.STATE_OFF) {
	                screenOn = true;
	            }
	        }
	        return screenOn;
	    } else {
	        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	        return pm.isScreenOn();
	    }
	}


	private void createNotification(String messageBody, String boldValue) {
		Context context = this.getBaseContext();
	    
	    Intent launchNotificationIntent = new Intent(Intent.ACTION_VIEW);
	    launchNotificationIntent.setClass(this.getApplicationContext(), MainPageActivityLite.class);
		launchNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
		// The request code comes from System.nanoTime, so each PendingIntent is distinct rather
		// than reusing an earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.nanoTime(), launchNotificationIntent, 0);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setSmallIcon(R.drawable.weyi_gcm_logo)
			.setContentTitle(messageBody).setContentText(boldValue)
			.setTicker(messageBody)
			.setAutoCancel(true);
		
		notificationBuilder.setLights(Color.BLUE, 500, 500);
		
		// Builds 60 entries of 500 ms. The pattern alternates a 500 ms pause and 500 ms of
		// vibration, 30 times, about 30 seconds in all.
		List<Long> longList = new ArrayList<Long>();
		for(int i = 0 ; i < 30 ; i++){
			  longList.add(new Long(500L));
			  longList.add(new Long(500L));
		}
		long[] pattern = new long[longList.size()];
	    for(int i = 0; i<longList.size(); i++)
	      pattern[i] = longList.get(i);
		notificationBuilder.setVibrate(pattern);
		// Points the notification sound at the same raw ringtone resource the media player loads.
		Uri mUri = Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.custom_notification_ringtone);
		notificationBuilder.setSound(mUri);
	    
		if(contentIntent != null) notificationBuilder.setContentIntent(contentIntent);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(MESSAGE_NOTIFICATION_ID, notificationBuilder.build());
		
		WeyiLoggingHandler.getInstance().sendLogToHandler("Notification complete...",'v',"Weyi-NotificationSrv",false);
		
	}
	
	private void launchNotificationActivity(String messageBody,String boldValue){
		
		Intent callNotificationIntent = new Intent(this.getApplicationContext(), WeyiNotification.class);
		callNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// This check only writes a log entry; CLEAR_TASK is added below in every case.
		if(!isForegroundWithoutLock(this.getApplicationContext() )){
			WeyiLoggingHandler.getInstance().sendLogToHandler("FLAG_ACTIVITY_CLEAR_TASK",'w',"Weyi-NotificationSrv",true);
		
		}
		callNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		callNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		
		// The activity reads the two text values under the keys "1016" and "1017".
		callNotificationIntent.putExtra("1016", messageBody);
		callNotificationIntent.putExtra("1017", boldValue);
		
		try{
			this.getApplicationContext().startActivity(callNotificationIntent);
		} catch (AndroidRuntimeException exp){
			// Logged as fatal, which also broadcasts the service-check action handled by
			// NotificationServiceCheckReceiver.
			logExceptions(exp, null, false, true, true);
		}
		WeyiLoggingHandler.getInstance().sendLogToHandler("Notification Activity launched...",'v',"Weyi-NotificationSrv",false);
		
	}
	
	private void triggerBroadcastToActivity(Context context) {
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(context);
		//prepare the Broadcast Intent
		Intent intent = new Intent(intentAction);
		//broadcast the event
		bManager.sendBroadcast(intent);
		
	}
	
	/**
	 * Treats the first entry of getRunningAppProcesses as the foreground process. It differs from
	 * isForeground only by ignoring the keyguard.
	 */
	public static boolean isForegroundWithoutLock(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.RunningAppProcessInfo foregroundTaskInfo = activityManager.getRunningAppProcesses().get(0);
	    
	    
	    if (foregroundTaskInfo.importance ==  ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND  && foregroundTaskInfo.processName.equalsIgnoreCase(context.getPackageName())) {
	        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	        return true;
	      }
	      return false;
	}
	
    public static boolean isForeground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.RunningAppProcessInfo foregroundTaskInfo = activityManager.getRunningAppProcesses().get(0);
	    
		if (foregroundTaskInfo.importance ==  ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND  && foregroundTaskInfo.processName.equalsIgnoreCase(context.getPackageName())) {
	        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	        // With the keyguard restricting input, the app counts as not in front, so
	        // handleIncomingMessage launches the full activity instead of posting a notification.
	        if(!km.inKeyguardRestrictedInputMode())
	          return true;
	      }
	      return false;
	}
	
	public static void acquireLock(Context context){
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock combined with ACQUIRE_CAUSES_WAKEUP, so acquiring it also wakes the
        // device. It is held for at most 3000 ms.
        screenLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

        screenLock.acquire(3*1000);
        screenLock.setReferenceCounted(false);
    }
	
	private void releaseLock(Context context){
		try{
        	// Any exception from release is caught and logged, with the given message appended
        	// after the exception text.
        	screenLock.release();
        } catch (Exception e){
        	logExceptions(e,"Exception thrown when attempting to release WakeLock",true,false,false);
        }
        
    }
	
	private void stopVibrate(){
		handler.removeCallbacks(runnable);
	}
	
	private void logExceptions(Exception exp, String msg, boolean additionalMsg, boolean fatal, boolean serverError){
		
		// A message counts only when it is not null, empty or a single space. additionalMsg
		// decides whether exp.getMessage() also appears before it.
		if(msg != null && !msg.equalsIgnoreCase("") && !msg.equalsIgnoreCase(" ")){
			if(!additionalMsg)
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exp) + ": " + msg,'e',"Weyi-NotificationSrv",true);
			else
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exp) + ": " + exp.getMessage() + "\n(CONT): " + msg,'e',"Weyi-NotificationSrv",true);
			
		} else {
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exp) + ": " + exp.getMessage(),'e',"Weyi-NotificationSrv",true);
		}
		// An analytics exception hit is sent for every logged exception, whether or not it is
		// fatal.
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), exp)).setFatal(fatal).build());
		// A fatal error asks NotificationServiceCheckReceiver to restart the notification service
		// if it is not running.
		if(fatal) this.sendBroadcast(new Intent("com.galtevex.weyiandroid.CHECK_NOTIFICATION_SERVICE"));
	}
	private void sendCallInviteToActivity(CallInvite callInvite, int notificationId) {
	      Intent intent = new Intent(this, MainPageActivityLite.class);
	      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      intent.setAction("ACTION_INCOMING_CALL");
	      intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
	      intent.putExtra("INCOMING_CALL_INVITE", callInvite);
	      // With SINGLE_TOP, an instance already on top receives this intent through onNewIntent
	      // instead of being recreated.
	      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	      startActivity(intent);
	  }
	
}
