/*
 * Keeps the Firebase messaging token current on the device and on the server. onCreate builds a
 * DataController, takes the analytics tracker and installs an uncaught exception handler before
 * initializing Firebase. On each token refresh the new token is stored locally. It is then posted
 * to the "Provider/Device" endpoint with a fixed device type code.
 */
package com.galtevex.weyiandroid.services;

import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	
	private static final String TAG = "MyFirebaseIIDService";
    private DataController dCTRL;
    private Tracker mTracker;

    @Override
	public void onCreate() {
		super.onCreate();
		dCTRL = new DataController(getApplicationContext(), null);
		// Requires the application object to be an AnalyticsApplication; any other application
		// class makes this cast throw.
		AnalyticsApplication application = (AnalyticsApplication) getApplicationContext();
	    mTracker = application.getDefaultTracker();
	    // WeyiExceptionHandler receives the tracker, the handler that was the default until now,
	    // and the context.
	    Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		Log.d(TAG, "Page Created");
		FirebaseApp.initializeApp(this);
	}


	@Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // A fresh DataController is built here, so the token is stored even if the one from
        // onCreate is not used.
        dCTRL = new DataController(getApplicationContext(), null);
        dCTRL.setCurrentWeyiPrivateNotificationId(refreshedToken);

        // Only send the token to the server while a session is active.
        if(dCTRL.getSessionToken().length() > 0) sendRegistrationToServer(refreshedToken);
        
    }

    /**
     * Registers the device's FCM token with the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    	
    	// Builds {"DeviceTypeCodeId":5,"FCMDevice":{"FCMDeviceToken":token}}. accumulate on a key
    	// not yet present stores the object directly, the same as put.
    	JSONObject jObj = new JSONObject();
        try{
        	JSONObject fcmDevice = new JSONObject();
        	jObj.put("DeviceTypeCodeId", 5);
        	fcmDevice.put("FCMDeviceToken", token);
        	jObj.accumulate("FCMDevice", fcmDevice);
        } catch(JSONException jsExp) {return;}
        
        // Each callback is empty, so the outcome of the registration, success or error, is
        // ignored.
        dCTRL.sendAPIrequestPOST(new APICommunicationListener() {
					
			@Override
			public void onResponseAPICommunication(int code, String response) {
			}
			
			@Override
			public void onProgressIncrement(int seq) {
			}
			
			@Override
			public void onError(String errorMsg) {
			}
		}, "Provider/Device", jObj);
        
    }
}
