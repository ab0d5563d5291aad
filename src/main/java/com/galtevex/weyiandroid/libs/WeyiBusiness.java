package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.AlertDialogActivity;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.models.DailyScheduleOptions;
import com.galtevex.weyiandroid.models.DaySchedule;
import com.galtevex.weyiandroid.models.ScheduleAvailability;
import com.galtevex.weyiandroid.models.ScheduleUpdate;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues the provider's web service requests through DataController and keeps the latest parsed
 * result of each request in a field. Results reach the UI through LocalBroadcastManager
 * broadcasts, and the matching getter is read once the success broadcast arrives.
 */
public class WeyiBusiness {
	
	//Variables for statistics
	private Tracker mTracker;
	
	//Context and Activity this class works with
	private Context mContext;
	private Activity mActivity;
	
	//DataController Class
	private DataController dCTRL;
	
	//Utilities Class
	private Utilities util;
	
	//Progress Indicator
	private ProgressBar progress;
	
	//Debug
	private boolean isDebug = false;

    /**
     * The field is public and read directly instead of through a getter.
     */
    public String m_transactionHistory = "";
	
	//In house array list
	private ArrayList<DaySchedule> todaysSchedule;
	private ArrayList<DailyScheduleOptions> todaysScheduleOptions;
	private ArrayList<DaySchedule> weekSchedule;
	private ArrayList<ScheduleAvailability> availabilitiesArray;
	private String qrCodeString;
	private ArrayList<JSONObject> servicelist;
	private JSONObject m_promo_requirement;

	private Boolean success ;
	private String returnMsgFromPromoCode;
	
	/*
	 * Constructor/initializers
	 */
	
	public WeyiBusiness(Context context, Activity activity) {
		//Get the tracker for this class to be used to log exceptions and other analytics
		mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();
		// This replaces the process-wide default handler for every thread, not only this
		// activity's. The handler that was installed before is passed in to the new one, and each
		// new instance of this class installs its handler again.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));
		
		//Initialize the Context and Activity
		mContext = context;
		mActivity = activity;
				
		//Initialize DataController Class
		dCTRL = new DataController(mContext, mActivity);
		
		//Initialize Utilities
		util = new Utilities(mContext);
		
		//Is this a debug build?
		if(GlobalConstants.DEBUG(mContext)) {
			// isDebug only gates the verbose 'i' logs. Error logs and analytics hits are sent
			// either way.
			isDebug = true;
		}
		
		//Initialize the Progress Circle
		progress = (ProgressBar) mActivity.findViewById(R.id.custom_progress_circle);
	}
	

	/*
	 * Method to POST current device FCM notification id to Weyi Web Service
	 */
	public void postDeviceToken(String deviceToken) {
		// A null or empty argument falls back to the stored id. That lets callers resend the
		// current token without knowing it.
		if(deviceToken == null || deviceToken.length() <= 0) {
			//Obtain the stored FCM Registration Token
			deviceToken = dCTRL.getCurrentWeyiPrivateNotificationId();
	    }
		
	    //Generate the post parameters
	    JSONObject postParameters = new JSONObject();
	    JSONObject deviceParameters = new JSONObject();
	    
	    try {
	    	postParameters.put("DeviceTypeCodeId",5);
		    deviceParameters.put("FCMDeviceToken", deviceToken);
		    // accumulate on a key that is not yet present just stores the value, so the body is
		    // nested like {"DeviceTypeCodeId":5,"FCMDevice":{"FCMDeviceToken":"<token>"}}.
		    postParameters.accumulate("FCMDevice",deviceParameters);
		} catch (JSONException e) {
			logExceptions(e, null, false, false);
		}
	    
	    // deviceToken may be reassigned above, so the callback captures this final copy instead.
	    final String token = deviceToken;
	    
	    
	    dCTRL.sendAPIrequestPOST(new APICommunicationListener() {
			
			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/Device", APIRequestMethod.POST);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(responseCode == 200) {
					//Post successful, can now store the new token
				    dCTRL.setCurrentWeyiPrivateNotificationId(token);
				    
				} else if(response == null) {
					if(isDebug) {
						//Write log
						WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...", 
								'i', "Weyi-WeyiBusiness...", false);
					}
					
					//Modal Alert Dialog set up for User Notification
					Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The resource string is a lookup key for WeyiUIElementHandler, not the
					// displayed text itself. The extra under "1001" carries the message the dialog
					// shows, and every dialog in this class uses that key.
					dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.warning_title)));
					mActivity.startActivity(dialogIntent);
					
				} else {	
					//Use JSONBuilder to determine response type (JSONArray or JSONObject)
					JSONBuilder builder = new JSONBuilder(mContext);
			    	JSONObject errorJson = (JSONObject) builder.parseStringToJSON(response);
			    	
			    	try {
			    		if(!errorJson.isNull("Description")) {
			    			if(isDebug) {
			    				//Write log
			    				WeyiLoggingHandler.getInstance().sendLogToHandler("Posting the Device Token was unsuccessful...", 'i', "Weyi-WeyiBusiness...", false);
			    			}
			    			
			    			// When Description is present but AdditionalInfo is null, no dialog is
			    			// shown and only the debug log is written. The daily schedule change
			    			// handler shows Description alone in that case.
			    			if(!errorJson.isNull("AdditionalInfo")){
			    				Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
				    			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    			// The dialog text is the two fields on separate lines. For
				    			// example, Description "Invalid" and AdditionalInfo "Token
				    			// expired" give "Invalid\nToken expired".
				    			String errMessage = errorJson.get("Description").toString() +"\n" + errorJson.get("AdditionalInfo").toString();
								dialogIntent.putExtra("1001", errMessage);
								mActivity.startActivity(dialogIntent);			    				
			    			} 
						} else {
							if(isDebug) {
								//Write log
								WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
										'i', "Weyi-WeyiBusiness...", false);
							}
							
							//Modal Alert Dialog set up for User Notification
							Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
							dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.popup_alert_1)));
							mActivity.startActivity(dialogIntent);
						}
					} catch (JSONException e) {
						logExceptions(e, null, false, false);
						
						//Modal Alert Dialog set up for User Notification
						Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.popup_alert_1)));
						mActivity.startActivity(dialogIntent);
					}
				} 
			}


			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + result, 'e', 
						"Weyi-WeyiBusiness...", true);
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Do nothing
			}
		}, "Provider/Device", postParameters);
	}
	
	/*
	 * Method to GET provider's today 'work schedule' from Weyi Web Service
	 */
	public void getProviderWorkScheduleToday() {
		//Initialize the Today's Schedule List ArrayList
		todaysSchedule = new ArrayList<DaySchedule>();
		
		dCTRL.sendAPIrequestGET(new APICommunicationListener() {

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/WorkingSchedule/Today", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						JSONObject respArrayList = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(response);
						
						if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The initial JSONObject is: " + respArrayList.toString(), 'i', "Weyi-WeyiBusiness...", false);
						
						// If ScheduleList is absent or null, neither the retrieved nor the failed
						// broadcast is sent. Receivers must not rely on getting exactly one of
						// them.
						if(!respArrayList.isNull("ScheduleList")) {
							try {
								JSONArray scheduleListArray = respArrayList.getJSONArray("ScheduleList");
								
								if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONArray for Todays Schedules is: " + scheduleListArray.toString(), 'i', "Weyi-WeyiBusiness...", false);
								
								//Today's entry is the first in the schedule list
								JSONObject todaysList = scheduleListArray.getJSONObject(0);
								if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The first JSONObject for Todays Schedule is: " + todaysList.toString(), 'i', "Weyi-WeyiBusiness...", false);
								
								String date_local = todaysList.optString("TheDate_Local", "");
								String dateDescription = todaysList.optString("DateDescription", "");
								String weekDayDescription = todaysList.optString("WeekDayDescription", "");
								//Construct a JSONarray
								JSONArray daySchedArray = todaysList.getJSONArray("ScheduleList");
								if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONArray of SubSchedules is: " + daySchedArray.toString(), 'i', "Weyi-WeyiBusiness...", false);
								//Loop through the JSONArray for items and create individual DaySchedule objects
								if(daySchedArray.length() > 0) {
									todaysSchedule.clear();
								}
								for(int d=0; d<daySchedArray.length(); d++) {
									JSONObject dayList = daySchedArray.getJSONObject(d);
									if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The " + (d+1) + " JSON Object subschedule is: " + dayList.toString(), 'i', "Weyi-WeyiBusiness...", false);
									String timeFrom = dayList.optString("TimeFrom_Local", "");
									String timeTo = dayList.optString("TimeTo_Local", "");
									String hourRange = dayList.optString("HourRange", "");
									// A missing AvailableCodeId becomes 0 and missing text fields
									// become "". A slot with no data still produces a DaySchedule.
									int availableCodeId = dayList.optInt("AvailableCodeId", 0);
									String availStatus = dayList.optString("AvailableStatus", "");
									String timeFromStr = dayList.optString("TimeFrom_LocalStr", "");
									String timeToStr = dayList.optString("TimeTo_LocalStr", "");
									
									//Add the day Schedule to the ArrayList
									DaySchedule daySchedule = new DaySchedule(date_local, dateDescription, weekDayDescription, timeFrom, timeTo, hourRange, availableCodeId, availStatus, timeFromStr, timeToStr);
									
									todaysSchedule.add(daySchedule);
								}
								
								//Send the Broadcast-Intent out
								Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieved");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
							} catch (JSONException e) {
								logExceptions(e, null, false, false);
								
								//Send the Broadcast-Intent out
								Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieveFailed");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
							}
						}
						
					} else {
						//Send the Broadcast-Intent out
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieveFailed");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					}
				} else {
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieveFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
				
				//Send the Broadcast-Intent out
				Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieveFailed");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Do nothing
			}
		}, "Provider/WorkingSchedule/Today");
	}
	
	/**
	 * Returns the field itself, so the caller sees the same list object that the callback fills. A
	 * later call to getProviderWorkScheduleToday swaps in a new list.
	 */
	public ArrayList<DaySchedule> getTodaysSchedule() {
		return todaysSchedule;
	}
	
	/*
	 * Method to GET provider's today 'work schedule' options from Weyi Web Service
	 */
	public void getTodaysScheduleOptions() {
		//Show the Progress Indicator
		startProgressCircle();
		
		//Initialize the Today's Schedule Options ArrayList
		todaysScheduleOptions = new ArrayList<DailyScheduleOptions>();
		
		dCTRL.sendAPIrequestGET(new APICommunicationListener() {
			
			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/DailyScheduleOption", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						//Use JSONBuilder to determine response type (JSONArray or JSONObject)
						JSONBuilder builder = new JSONBuilder(mContext);
						Object respObject = (Object) builder.parseStringToJSON(response);
						// Only an array response is parsed. A single object, or any non-200 status
						// that has a body, produces neither a broadcast nor a dialog.
						if(builder.isArray()) {
							JSONArray respJSONarray = (JSONArray) respObject;
							
							if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The initial JSONArray is: " + respJSONarray.toString(), 'i', "Weyi-WeyiBusiness...", false);
							
							//Create an option from each category
							for(int i=0; i<respJSONarray.length(); i++) {
								// The try is per element, so one malformed category is logged and
								// skipped while the rest are still added.
								try {
									JSONObject category = respJSONarray.getJSONObject(i);
									String heading = category.optString("Category", "");
									int codeId = category.optInt("CodeId", 0);
									String codeShort = category.optString("CodeShort", "");
									String codeLong = category.optString("CodeLong", "");
									String sortOrder = category.optString("SortOrder", "");
									// SystemLanguageId defaults to 1 and Available defaults to
									// false when the fields are missing.
									int systemLanguageId = category.optInt("SystemLanguageId", 1);
									boolean setAvailable = category.optBoolean("Available", false);
									
									//Create DailyScheudleOption item
									DailyScheduleOptions option = new DailyScheduleOptions(heading, codeId, codeShort, codeLong, sortOrder,
											systemLanguageId, setAvailable);
									
									//Add this item to the today's Option list
									todaysScheduleOptions.add(option);
								} catch (JSONException e) {
									logExceptions(e, null, false, false);
								}
							}
							
							//Send the Broadcast-Intent out
							Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsRetrieved");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
						}
						
						
					}
				} else {
					//Modal Alert Dialog set up for User Notification
					Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_issue_alert_1)));
					mActivity.startActivity(dialogIntent);
				} 
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		}, "Provider/DailyScheduleOption");
	}
	
	public ArrayList<DailyScheduleOptions> getTodaysOptionsList() {
		return todaysScheduleOptions;
	}
	
	/*
	 * Method to POST provider's today 'work schedule' changes to Weyi Web Service
	 */
	public void postProviderDailyScheduleChange(int optionChangeId) {
		//Show the Progress Indicator
		startProgressCircle();
		
		// The option id is part of the path, so 3 becomes "Provider/TodayScheduleChange/3". The
		// body sent is an empty JSON object.
		String url = "Provider/TodayScheduleChange/" + optionChangeId;
		
	    JSONObject postParameters = new JSONObject();
        
		dCTRL.sendAPIrequestPOST(new APICommunicationListener() {			

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, url, APIRequestMethod.POST);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(responseCode == 200) {
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdated");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					
				} else if(response == null) {
					if(isDebug) {
						//Write log
						WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...", 
								'i', "Weyi-WeyiBusiness...", false);
					}
					
					//Modal Alert Dialog set up for User Notification
					Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_issue_alert_1)));
					mActivity.startActivity(dialogIntent);
					
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdateFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					
				} else {	
					//Use JSONBuilder to determine response type (JSONArray or JSONObject)
					JSONBuilder builder = new JSONBuilder(mContext);
			    	JSONObject errorJson = (JSONObject) builder.parseStringToJSON(response);
			    	
			    	try {
			    		if(!errorJson.isNull("Description")) {
			    			if(isDebug) {
			    				//Write log
			    				WeyiLoggingHandler.getInstance().sendLogToHandler("Updating daily schedule option was unsuccessful...", 'i', "Weyi-WeyiBusiness...", false);
			    			}
			    			
			    			// Unlike the device-token handler, a Description without
			    			// AdditionalInfo still produces a dialog, with Description alone.
			    			if(!errorJson.isNull("AdditionalInfo")){
			    				Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
				    			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    			String errMessage = errorJson.get("Description").toString() +"\n" + errorJson.get("AdditionalInfo").toString();
								dialogIntent.putExtra("1001", errMessage);
								mActivity.startActivity(dialogIntent);			    				
			    			} else {
			    				//Modal Alert Dialog set up for User Notification
			    				Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
								dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								String errMessage = errorJson.get("Description").toString();
								dialogIntent.putExtra("1001", errMessage);
								mActivity.startActivity(dialogIntent);
			    			}
						} else {
							if(isDebug) {
								//Write log
								WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
										'i', "Weyi-WeyiBusiness...", false);
							}
							
							//Modal Alert Dialog set up for User Notification
							Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
							dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.popup_alert_1)));
							mActivity.startActivity(dialogIntent);
						}
						
						//Send the Broadcast-Intent out
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdateFailed");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
						
					} catch (JSONException e) {
						logExceptions(e, null, false, false);
						
						//Modal Alert Dialog set up for User Notification
						Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.popup_alert_1)));
						mActivity.startActivity(dialogIntent);
						
						//Send the Broadcast-Intent out
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleOptionsUpdateFailed");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					}
				} 
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + result, 'e', 
						"Weyi-WeyiBusiness...", true);
			}
		}, url, postParameters);
	}
	
	
	/*
	 * Method to GET provider's weekly schedule from Weyi Web Service
	 */
	public void getProviderWeekSchedule() {
		//Show the Progress Indicator
		startProgressCircle();

		//Initialize the Work Scehdule week array
		weekSchedule = new ArrayList<DaySchedule>();
		
		dCTRL.sendAPIrequestGET(new APICommunicationListener() {
			
			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/WorkingSchedule", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						JSONObject jSchedule = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(response);
						
						if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The initial JSONObject is: " + jSchedule.toString(), 'i', "Weyi-WeyiBusiness...", false);
						
						//Get the array of dates within the week
						if(!jSchedule.isNull("ScheduleList")) {
							try {
								JSONArray daySchedList = jSchedule.getJSONArray("ScheduleList");
								
								if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONArray for Todays Schedules is: " + daySchedList.toString(), 'i', "Weyi-WeyiBusiness...", false);
								
								//Loop through each day of the week
								for(int i=0; i<daySchedList.length(); i++) {
									JSONObject dayList = daySchedList.getJSONObject(i);
									
									if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONObject for Day Schedule is: " + dayList.toString(), 'i', "Weyi-WeyiBusiness...", false);
									
									String date_local = dayList.optString("TheDate_Local", "");
									String dateDescription = dayList.optString("DateDescription", "");
									String weekDayDescription = dayList.optString("WeekDayDescription", "");
									
									//Get the array of schedule entries for the given day
									JSONArray daySchedArray = dayList.getJSONArray("ScheduleList");
									
									if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONArray of SubSchedules is: " + daySchedArray.toString(), 'i', "Weyi-WeyiBusiness...", false);
								
									//Loop through each time slot schedule
									for(int d=0; d<daySchedArray.length(); d++) {
										JSONObject dayScheduleList = daySchedArray.getJSONObject(d);
										
										if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The " + (d+1) + " JSON Object subschedule is: " + dayScheduleList.toString(), 'i', "Weyi-WeyiBusiness...", false);
										
										String timeFrom = dayScheduleList.optString("TimeFrom_Local", "");
										String timeTo = dayScheduleList.optString("TimeTo_Local", "");
										String hourRange = dayScheduleList.optString("HourRange", "");
										int availableCodeId = dayScheduleList.optInt("AvailableCodeId", 0);
										String availStatus = dayScheduleList.optString("AvailableStatus", "");
										String timeFromStr = dayScheduleList.optString("TimeFrom_LocalStr", "");
										String timeToStr = dayScheduleList.optString("TimeTo_LocalStr", "");
										
										//Generate the DaySchedule Object and add to array
										DaySchedule daySchedule = new DaySchedule(date_local, dateDescription, weekDayDescription, timeFrom, timeTo, hourRange, availableCodeId, availStatus, timeFromStr, timeToStr);
										
										weekSchedule.add(daySchedule);
									}
								}
								
								//Send the Broadcast-Intent out and indicate that the work schedule retrieved successfully
								Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.weekWorkscheduleRetrieved");
								// The success broadcast is sent only after every day has parsed.
								// If a JSONException interrupts parsing, nothing is broadcast and
								// the list keeps the entries added before the error.
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
							} catch (JSONException e) {
								logExceptions(e, null, false, false);
							}
						}
					}
				}
				
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		}, "Provider/WorkingSchedule");
	}
	
	public ArrayList<DaySchedule> getWeekSchedule() {
		return weekSchedule;
	}
	
	/*
	 * Method to POST provider's schedule update to Weyi Web Service
	 */
	public void postProviderScheduleUpdate(ScheduleUpdate scheduleUpdate) {
		//Show the Progress Indicator
		startProgressCircle();
		
	    JSONObject postParameters = new JSONObject();
        try {
			postParameters.put("FromDate_Local", scheduleUpdate.getFromDate_Local());
			postParameters.put("ToDate_Local", scheduleUpdate.getToDate_Local());
			postParameters.put("AvailableCodeId", scheduleUpdate.getAvailableCodeId());
			// DaysCodeId and HoursCodeId are fixed values sent with every update, whatever the
			// ScheduleUpdate holds.
			postParameters.put("DaysCodeId", 1);
			postParameters.put("HoursCodeId", 4);
			postParameters.put("FromTime_Local", scheduleUpdate.getFromTime_Local());
			postParameters.put("ToTime_Local", scheduleUpdate.getToTime_Local());
			postParameters.put("NotAvailableForTheRest", scheduleUpdate.getNotAvailableForTheRest());
		} catch (JSONException e) {
			logExceptions(e, null, false, false);
		}
        
		dCTRL.sendAPIrequestPOST(new APICommunicationListener() {

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/WorkingSchedule", APIRequestMethod.POST);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(responseCode == 200) {
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.manualWorkscheduleUpdated");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.galtevex.weyiandroid.provider.weekWorkscheduleUpdated"));
					
				} else {
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.manualWorkscheduleUpdateFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
				}
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + result, 'e', 
						"Weyi-WeyiBusiness...", true);
			}
			
		}, "Provider/WorkingSchedule", postParameters);
		
	}
	
	
	/*
	 * Method to GET provider's schedule availabilities from Weyi Web Service
	 */
	public void getAvailabilitiesList() {
		//Show the Progress Indicator
		startProgressCircle();

		//Initialize the Availabilities array
		availabilitiesArray  = new ArrayList<ScheduleAvailability>();
		
		dCTRL.sendAPIrequestGET(new APICommunicationListener() {

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "CodeList/ProviderScheduleAvailable", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						//Use JSONBuilder to determine response type (JSONArray or JSONObject)
						JSONBuilder jBuilder = new JSONBuilder(mContext);
						Object jSchedRespObject = (Object) jBuilder.parseStringToJSON(response);
						
						// The endpoint may return either an array or a single object, and both
						// shapes are accepted. Entries whose CodeId is absent or null are skipped.
						if(jBuilder.isArray()) {
							try {
								JSONArray availArray = (JSONArray) jSchedRespObject;
								if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONArray for list of Availabilities is: " + availArray.toString(), 'i', "Weyi-WeyiBusiness...", false);
								
								//Loop through each availability
								for(int i=0; i<availArray.length(); i++) {
									JSONObject jAvailObject = availArray.getJSONObject(i);
									
									if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONObject for available is: " + jAvailObject.toString(), 'i', "Weyi-WeyiBusiness...", false);
									
									if(!jAvailObject.isNull("CodeId")) {
										int codeId = jAvailObject.optInt("CodeId", 0);
										String codeShort = jAvailObject.optString("CodeShort", "");
										String codeLong = jAvailObject.optString("CodeLong", "");
										String sortOrder = jAvailObject.optString("SortOrder", "");
										int systemLangId = jAvailObject.optInt("SystemLanguageId", 1);
										boolean availBoo = jAvailObject.optBoolean("Available", false);
										
										ScheduleAvailability availAvailability = new ScheduleAvailability(codeId, codeShort, codeLong, sortOrder, systemLangId, availBoo);
										availabilitiesArray.add(availAvailability);
									}
								}
								
								//Send the Broadcast-Intent out and indicate that the availabilities were retrieved successfully
								Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.manualWorkscheduleAvailabilities");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
							} catch (JSONException e) {
								logExceptions(e, null, false, false);
							}
							
						} else if(jBuilder.isObject()) {
							JSONObject jAvailObject = (JSONObject) jSchedRespObject;
							
							if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONObject for available is: " + jAvailObject.toString(), 'i', "Weyi-WeyiBusiness...", false);
							
							if(!jAvailObject.isNull("CodeId")) {
								int codeId = jAvailObject.optInt("CodeId", 0);
								String codeShort = jAvailObject.optString("CodeShort", "");
								String codeLong = jAvailObject.optString("CodeLong", "");
								String sortOrder = jAvailObject.optString("SortOrder", "");
								int systemLangId = jAvailObject.optInt("SystemLanguageId", 1);
								boolean availBoo = jAvailObject.optBoolean("Available", false);
								
								ScheduleAvailability availAvailability = new ScheduleAvailability(codeId, codeShort, codeLong, sortOrder, systemLangId, availBoo);
								availabilitiesArray.add(availAvailability);
							}
							
							//Send the Broadcast-Intent out and indicate that the availabilities were retrieved successfully
							Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.manualWorkscheduleAvailabilities");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
						}
					}
				}
				
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		
		}, "CodeList/ProviderScheduleAvailable");
		
	}
	
	public ArrayList<ScheduleAvailability> getAvailabilitiesArrayList() {
		return availabilitiesArray;
	}
	
	/*
	 * Method to get the provider's QR code string from the Weyi Web Service
	 */
	public void getReferralQRcodeString() {
		//Show the Progress Indicator
		startProgressCircle();

		//Initialize the QR code string
		qrCodeString = "";
		
		dCTRL.sendAPIrequestGET(new APICommunicationListener() {
			
			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/URL/ReferNewProvider", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						//Use JSONBuilder to determine response type (JSONArray or JSONObject)
						JSONBuilder jBuilder = new JSONBuilder(mContext);
						JSONObject urlObject = (JSONObject) jBuilder.parseStringToJSON(response);
						
						// A 200 with no URL field, or a non-200 status with a body, sends neither
						// referralComplete nor referralFailed.
						if(!urlObject.isNull("URL")) {
							try {
								qrCodeString = urlObject.getString("URL");
								
								//Send the Broadcast-Intent out and indicate that the referral data retrieved successfully
								Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.referralComplete");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
							} catch (JSONException e) {
								//Warn the user of the network problem
								//Modal Alert Dialog set up for User Notification
								Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
								dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_error)));
								mActivity.startActivity(dialogIntent);
								
								// Passing true appends this description after the exception
								// message rather than replacing it.
								logExceptions(e, "JSONException occurred while attempting to obtain QRCode", true, false);
								
								//Send the Broadcast-Intent out and indicate that there was an issue retrieving the referral data
								Intent newIntent1 = new Intent("com.galtevex.weyiandroid.provider.referralFailed");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent1);
							}
						}
						
					}
									
				} else {
					/*
					 * Warn of the network issue
					 */
					//Modal Alert Dialog to warn the user of the network issue
					Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
					dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_issue_alert_1)));
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(dialogIntent);
					
					//Write log
					WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to obtain QRCode. Received " + response + " message on API call.", 'e', 
							"Weyi-WeyiBusiness...", true);
					
					//Send the Broadcast-Intent out and indicate that there was an issue retrieving the referral data
					Intent newIntent1 = new Intent("com.galtevex.weyiandroid.provider.referralFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent1);
				}
				
			}
			
			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}
			
			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		}, "Provider/URL/ReferNewProvider");
	}
	
	public String getQrCodeString() {
		return qrCodeString;
	}
	
	/*
	 * Method to POST the provider's email referral to Weyi Web Service
	 */
	public void postReferralEmail(String emailAddress) {
		//Show the Progress Indicator
		startProgressCircle();
		
	    JSONObject postParameters = new JSONObject();
        try {
			postParameters.put("Email", emailAddress);
		} catch (JSONException e) {
			logExceptions(e, null, false, false);
		}
        
		dCTRL.sendAPIrequestPOST(new APICommunicationListener() {

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/Referral/ReferNewProvider", APIRequestMethod.POST);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(responseCode == 200) {
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.referralComplete");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					
				} else {
					//Warn the user of the network problem
					//Modal Alert Dialog set up for User Notification
					Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_error)));
					mActivity.startActivity(dialogIntent);
					
					//Write log
					WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to POST email Referral. RESULT: " + responseCode + ", MESSAGE: " + response, 'e', 
							"Weyi-WeyiBusiness...", true);
					
					//Send the Broadcast-Intent out and indicate that there was an issue posting the referral
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.referralFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
				}
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + result, 'e', 
						"Weyi-WeyiBusiness...", true);
			}
			
		}, "Provider/Referral/ReferNewProvider", postParameters);
		
	}
	
	/*
	 * Method to POST the provider's text referral to Weyi Web Service
	 */
	public void postReferralText(String countryCode, String phoneNumber) {
		//Show the Progress Indicator
		startProgressCircle();
		
	    JSONObject postParameters = new JSONObject();
        try {
			// countryCode is sent under RegionAbbreviation, and the phone number is sent as given,
			// without formatting.
			postParameters.put("RegionAbbreviation", countryCode);
			postParameters.put("MobilePhone", phoneNumber);
		} catch (JSONException e) {
			logExceptions(e, null, false, false);
		}
        
		dCTRL.sendAPIrequestPOST(new APICommunicationListener() {

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/Referral/ReferNewProvider", APIRequestMethod.POST);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(responseCode == 200) {
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.referralComplete");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					
				} else {
					//Warn the user of the network problem
					//Modal Alert Dialog set up for User Notification
					Intent dialogIntent = new Intent(mContext, AlertDialogActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_error)));
					mActivity.startActivity(dialogIntent);
					
					//Write log
					WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to POST email Referral. RESULT: " + responseCode + ", MESSAGE: " + response, 'e', 
							"Weyi-WeyiBusiness...", true);
					
					//Send the Broadcast-Intent out and indicate that there was an issue posting the referral
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.referralFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
				}
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + result, 'e', 
						"Weyi-WeyiBusiness...", true);
			}
			
		}, "Provider/Referral/ReferNewProvider", postParameters);
	}
	
	/*
	 * Private method for starting the progress circle
	 */
	private void startProgressCircle() {
		// findViewById returns null when the current layout has no custom_progress_circle. In that
		// case both indicator methods do nothing.
		if(progress != null) {
			progress.setVisibility(View.VISIBLE);
			// The indicator is indeterminate because the progress callbacks are only used to hide
			// it, never to show a percentage.
			progress.setIndeterminate(true);
			progress.animate();
		}
	}
	
	/*
	 * Private method for stopping the progress circle
	 */
	private void stopProgressCircle() {
		if(progress != null) {
			progress.clearAnimation();
			// INVISIBLE keeps the view's space in the layout, so hiding the indicator does not
			// shift the surrounding views.
			progress.setVisibility(View.INVISIBLE);
		}
	}
	
	/*
	 * Public method for getting the eligible services for the provider from Weyi Web Service
	 */
	public void getEligibleServiceList() {
		//Show the Progress Indicator
		startProgressCircle();
	
		//Initialize the services array
		servicelist  = new ArrayList<JSONObject>();
		
		dCTRL.sendAPIrequestGET(new APICommunicationListener() {

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/Service", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						//Use JSONBuilder to determine response type (JSONArray or JSONObject)
						JSONBuilder jBuilder = new JSONBuilder(mContext);
						Object jSchedRespObject = (Object) jBuilder.parseStringToJSON(response);
						
						// A non-array 200 response sends neither servicesUpdated nor
						// servicesUpdateFailed.
						if(jBuilder.isArray()) {
							try {
								JSONArray availArray = (JSONArray) jSchedRespObject;
								if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONArray for list of services is: " + availArray.toString(), 'i', "Weyi-WeyiBusiness...", false);
								//Loop through each service
								for(int i=0; i<availArray.length(); i++) {
									JSONObject jAvailObject = availArray.getJSONObject(i);
									
									if(isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("The JSONObject for service is: " + jAvailObject.toString(), 'i', "Weyi-WeyiBusiness...", false);
									
									// Services are kept as raw JSONObjects, and only entries with
									// a non-null ProviderServiceId are kept.
									if(!jAvailObject.isNull("ProviderServiceId")) {
										servicelist.add(jAvailObject);
									}
								}
								
								//Send the Broadcast-Intent out and indicate that the services were retrieved successfully
								Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.servicesUpdated");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
							} catch (JSONException e) {
								logExceptions(e, null, false, false);
							}
						}
					}
					else {
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.servicesUpdateFailed");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					}
				}
				else {
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.servicesUpdateFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
				}
				
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		
		}, "Provider/Service");
		
	}
	
	

	//Public method to retrieve to list of Eligible Services for the provider 
	public ArrayList<JSONObject> getServicelist() {
		// Returns the live list, which stays empty until servicesUpdated has been broadcast for
		// the latest call.
		return servicelist;
	}
	
	//Public method to retrieve the promo code requirement
	public JSONObject getpromorequirement() {
		return m_promo_requirement;
	}
    public  void  getPromoCodeRequirement(){
    	
   	 startProgressCircle();
   	
   		// The field is reset to an empty object, never null. It stays empty when the response is
   		// an array.
   		m_promo_requirement = new JSONObject();
      
   		dCTRL.sendAPIrequestGET(new APICommunicationListener() {

			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/PromoCode", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						//Use JSONBuilder to determine response type (JSONArray or JSONObject)
						JSONBuilder jBuilder = new JSONBuilder(mContext);
						Object jSchedRespObject = (Object) jBuilder.parseStringToJSON(response);
						
                       // promoget is broadcast on every 200 with a body, even when the body was
                       // not an object and the requirement stayed empty.
                       if(jBuilder.isObject()) 
                       { m_promo_requirement = (JSONObject) jSchedRespObject ;}

								//Send the Broadcast-Intent out and indicate that the promo requirement was retrieved
								Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.promoget");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
								}
					else {
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.promogetFailed");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					}
				}
				else {
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.promogetFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
				}
				
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		
		}, "Provider/PromoCode");
    	
   }
    /**
     * Holds the last promo result message. Before any response it is the network error text set by
     * postPromoCode, or null if postPromoCode was never called.
     */
    public String getReturnMsgFromPromoCode()
	{
		return returnMsgFromPromoCode;

	}
    public void postPromoCode(JSONObject postData) {
		//Show the Progress Indicator
		startProgressCircle();
		// The message is preset to the network error text. Failure paths that find no Content or
		// Description leave this text for getReturnMsgFromPromoCode.
		returnMsgFromPromoCode = WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_error));

		dCTRL.sendAPIrequestPOST(new APICommunicationListener() {

			@Override
			
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/PromoCode", APIRequestMethod.GET);
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						
						//Use JSONBuilder to determine response type (JSONArray or JSONObject)
						JSONBuilder jBuilder = new JSONBuilder(mContext);
						Object jSchedRespObject = (Object) jBuilder.parseStringToJSON(response);
						if(jBuilder.isObject()){
							
					     JSONObject jSchedRespObject1 = (JSONObject)jSchedRespObject ;
					     // A 200 object without Content sends no broadcast at all. A non-object
					     // 200 sends promopostFailed.
					     if(!jSchedRespObject1.isNull("Content")) {
					    	 try {
								returnMsgFromPromoCode= jSchedRespObject1.getString("Content");
							} catch (JSONException e) {
								logExceptions(e, null, false, false);
							}
					    	 
					    	 Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.promopost");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);  
					     }
					    
						}
						else {
							Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.promopostFailed");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
						}
					}
					else {
						JSONBuilder jBuilder = new JSONBuilder(mContext);
						Object jSchedRespObject = (Object) jBuilder.parseStringToJSON(response);
						if(jBuilder.isObject()){
							
						    JSONObject jSchedRespObject1 = (JSONObject)jSchedRespObject ;
						    // On a non-200 status, Description replaces the preset message when
						    // present, and promopostFailed is always broadcast afterwards.
						    if(!jSchedRespObject1.isNull("Description")) {
						    	 try {
									returnMsgFromPromoCode= jSchedRespObject1.getString("Description");
								} catch (JSONException e) {
									logExceptions(e, null, false, false);
								}
						    	
						     }
						    
						}
						//Indicate that the submission failed
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.promopostFailed");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
					}
				
				}
				else{
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.promopostFailed");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
				}
			}

			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}

			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
			
			
		
		}, "Provider/PromoCode",  postData);
		
		
	
}

    
    public void getTransactionHistory(){
		//Initialize the m_transactionHistory
		m_transactionHistory = "";
		
		dCTRL.sendAPIrequestGET(new APICommunicationListener() {
			
			@Override
			public void onResponseAPICommunication(int responseCode, String response) {
				//Debug hook for the API status
				debugLogAPIstatus(responseCode, response, "Provider/ProviderTransactionHistoryUrl", APIRequestMethod.GET);
				
				//Parse and inspect API Reponse Cdoes and bodies
				if(response != null && !response.equalsIgnoreCase("null")) {
					if(responseCode == 200) {
						//Use JSONBuilder to determine response type (JSONArray or JSONObject)
						JSONBuilder jBuilder = new JSONBuilder(mContext);
						JSONObject urlObject = (JSONObject) jBuilder.parseStringToJSON(response);

						try {
							m_transactionHistory = urlObject.getString("URL");
						} catch (JSONException e) {
							e.printStackTrace();
							
							//Send the Broadcast-Intent out and indicate that the transaction history URL could not be read
							Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYFAIL");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent); 
							// The return keeps the READY broadcast below from also firing after
							// the FAIL broadcast.
							return;
						}
						//Send the Broadcast-Intent out and indicate that the transaction history URL is ready
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYREADY");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
						
					}
					else
					{
						//Send the Broadcast-Intent out 
						Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYFAIL");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent); 
					}
									
				} 
				else {
					//Send the Broadcast-Intent out
					Intent newIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_TRANSACTIONHISTORYFAIL");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent); 
				}
				
			}
			
			@Override
			public void onProgressIncrement(int currentProgress) {
				//Request progress: 0 - 100 (int)
				if(currentProgress >= 100) {
					//Hide the Progress Indicator
					stopProgressCircle();
				}
			}
			
			@Override
			public void onError(String result) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + result, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		}, "Provider/ProviderTransactionHistoryUrl");
        
        
        
    }
 /*
	 * Private method for logging handled/reported exceptions
	 */
	private void logExceptions(Exception e, String description, boolean indicateContinued, boolean indicateFatal) {
		// A null, empty or single-space description falls back to the exception message. The other
		// two cases are "<desc>: <message>\n(CONT): <description>" when indicateContinued is true,
		// and "<desc>: <description>" when it is false.
		if(description == null || description.equalsIgnoreCase("")
				|| description.equalsIgnoreCase(" ")) {
			//Write log
			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e',
					"Weyi-WeyiBusiness...", true);
		} else {
			if(!indicateContinued) {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + description, 'e',
						"Weyi-WeyiBusiness...", true);
			} else {
				//Write log
				WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() +
						"\n(CONT): " + description, 'e',
						"Weyi-WeyiBusiness...", true);
			}
		}
		
		//Send the log data to GA
		mTracker.send(new HitBuilders.ExceptionBuilder()
	    .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
	    .setFatal(indicateFatal)
	    .build());
	}
	
	
	/*
	 * Hook for debug logging of requests to Weyi Web Service API; currently does nothing
	 */
	private void debugLogAPIstatus(int statusCode, String response, String elementEndPoint, APIRequestMethod methodType) {
	}
	
	

}
