/*
 * Restarts NotificationService when it is not found among the running services. The check runs for
 * the app's own CHECK_NOTIFICATION_SERVICE broadcast and after device boot. onReceive stores the
 * context first because both helper methods read it.
 */
package com.galtevex.weyiandroid.receivers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.services.NotificationService;

public class NotificationServiceCheckReceiver extends WakefulBroadcastReceiver {

	private Context mContext;
	private String providerPackage = "com.galtevex.weyiandroid.provider";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		//triggered when the service check is requested
		if ( intent.getAction().equals("com.galtevex.weyiandroid.CHECK_NOTIFICATION_SERVICE") ) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Receiver is checking that Notification Service is running.", 'i', "Weyi-NoticSrvChkRcvr", true);
			checkWeyiNotificationService();
        }
		//triggered when the device boot is completed
		if ( intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) ) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Receiver is checking that Notification Service is running.", 'i', "Weyi-NoticSrvChkRcvr", true);
			checkWeyiNotificationService();
        }
		
		
	}
	
	
	private void checkWeyiNotificationService() {
		if ( !this.isMyServiceRunning(NotificationService.class) ){
			Intent notificationSrv =  new Intent(mContext, NotificationService.class);
			// Starting through startWakefulService holds a wake lock for the service start, which
			// the started service is expected to release when its work is done.
			startWakefulService(mContext, notificationSrv);
		}
	    
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, and matching is done on the fully
	    // qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            // substring from the last dot keeps the dot, so the log reads
	            // ".NotificationService is still running…".
	            int idx = serviceClass.getName().lastIndexOf(".");
	            WeyiLoggingHandler.getInstance().sendLogToHandler(serviceClass.getName().substring(idx)+" is still running as intended...", 'i', "Weyi-NoticSrvChkRcvr", true);
	            return true;
	        }
	    }
	    int idx = serviceClass.getName().lastIndexOf(".");
	    WeyiLoggingHandler.getInstance().sendLogToHandler(serviceClass.getName().substring(idx)+" has been shutdown!!! We will attempt to re-start...", 'e', "Weyi-NoticSrvChkRcvr", true);
	    return false;
	}



	

}
