/*
 * Applies a Company UI-element update, sent as a JSON string, to per-language files named
 * "Company" plus a language code plus ".json" in app-private storage. doInBackground parses and
 * validates the message, then routes the ItemList either to the single-entry path or to the path
 * that groups items by language code. Both paths load each stored file, or seed it from a bundled
 * asset when it is missing, merge the items into it, and write it back. The version is saved only
 * if every step succeeded and no write failed. The listener is then told the update is complete.
 */
package com.galtevex.weyiandroid.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.JSONBuilder;
import com.galtevex.weyiandroid.listeners.UIElementUpdateListener;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 
 * WeyiUIElementCompanyTask.java
 * 
 * This class parses a Company UI element update message,
 * writes the values into the per-language Company files
 * and stores the new version in the DataController
 * 
 */
public class WeyiUIElementCompanyTask extends AsyncTask<String, Integer, Boolean> {
	
	/*	Global Objects	*/
	private Context mContext;
	/**
	 * Used only for its base context when checking whether a stored file exists.
	 */
	private Activity mActivity;
	private DataController dCTRL;
	private UIElementUpdateListener mListener;
	private Tracker mTracker;
	
	/*	New Objects 	*/
	private String updateMessage;	//	string version of the JSON String
	/**
	 * Set by parseMessageToJSON and read by validateJSON, so the parse must run first.
	 */
	private JSONObject jsonO;
	/**
	 * The message's ItemList, set in validateJSON; each element carries SystemLanguageCode,
	 * ElementKey and ElementValue.
	 */
	private JSONArray jsonA;
	
	/*	Important Variables 	*/
	private int uiVersion;
	/**
	 * Set by any failed file write, including the asset seeding inside getStoredJSONfile, and
	 * folded into the result so a partial write never advances the version.
	 */
	private boolean writeFailed;
	
	/* Debugging Value */
    private boolean isDebug;
	
	/**
	 * Constructor
	 * @param context - a Context object
	 * @param activity - the Activity used to look up stored files
	 * @param listener - notified when the update is complete
	 * @param jsonMessage - the update message as a JSON string
	 */
	public WeyiUIElementCompanyTask(Context context, Activity activity, UIElementUpdateListener listener, String jsonMessage) {
		mTracker = ((AnalyticsApplication)context.getApplicationContext()).getDefaultTracker();
		// Wraps whatever handler is currently installed, so each new task adds one more layer
		// around the previous default handler.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));
		mContext = context;
		mActivity = activity;
		// Built from both the context and the activity; doInBackground uses it only to store the
		// new version.
		dCTRL = new DataController(mContext, mActivity);
		mListener = listener;
		updateMessage = jsonMessage;
		
		if (GlobalConstants.DEBUG(context)) {
			this.isDebug = true;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// A null message counts as updated, so the listener still completes but the stored version
		// is not touched.
		Boolean isUpdated = false;
		
		if (updateMessage != null) {
			parseMessageToJSON();
			if (validateJSON()) {
				// A list with zero items also takes the single path, where reading index 0 throws
				// a JSONException that is logged and yields false.
				if (jsonA == null || jsonA.length() <= 1) {
					//	single object
					isUpdated = updateSingleEntry();
				} else {
					//	multiple objects
					isUpdated = updateMultipleEntries();
				}
				// A merge can report success even when its write failed, so writeFailed must be
				// checked as well.
				isUpdated = isUpdated && !writeFailed;
			}
			if (isUpdated)
				dCTRL.setUIElementCompanyVersion(uiVersion);
		} else {
			isUpdated = true;
		}
		
		return isUpdated;
	}

	/**
	 * Deletes every file in the app files directory whose name contains "Company", not only the
	 * per-language JSON files; the next update then rebuilds them from the bundled assets.
	 */
	public static void resetCompanyInfo(Context context) {
		//	wipes the Company files completely
		File folder = context.getFilesDir();
		String[] files = folder.list();
		for (int i = 0; i < files.length; i++) {
			if (files[i].contains("Company")) {
				File fileToDelete = new File(folder, files[i]);
				fileToDelete.delete();
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... params) {
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Runs whatever the result is; the listener gets no success flag, only the 100 progress
		// value and the completion call.
		mListener.onProgressIncrement(100);
		mListener.onResponseUIElementUpdateComplete();
	}

	private void parseMessageToJSON() {
		//	set the valid JSON Object
		if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Parsing message to JSON Object...", 'i', "Weyi-WeyiUIElementTa", false);
		JSONBuilder jsonPx = new JSONBuilder(mContext);
		jsonO = (JSONObject)jsonPx.parseStringToJSON(updateMessage);
	}
	
	private boolean validateJSON() {
		//	validate the JSON Object
		if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Validating that message is the JSON Object we were expecting...", 'i', "Weyi-WeyiUIElementTa", false);
		boolean isValid = false;
		try {
			// isNull is true both for a missing key and for a JSON null, so either one makes the
			// message invalid without throwing.
			if (!jsonO.isNull("UIElementCompanyVersion") && !jsonO.isNull("ItemList")) {
				uiVersion = jsonO.getInt("UIElementCompanyVersion");
				jsonA = jsonO.getJSONArray("ItemList");
				isValid = true;
			}
		} catch (JSONException e) {
			logExceptions(e, "Unable to Validate JSON", true, false);
			isValid = false;
		}
		return isValid;
	}
	
	private boolean updateSingleEntry() {
		//	updates the entry within the array of JSON Objects
		if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Updating a Single Entry...", 'i', "Weyi-WeyiUIElementTa", false);
		JSONObject updatedJSON = new JSONObject();
		JSONObject singleJSON = new JSONObject();
		String fileName = null;
		boolean isComplete = false;
		try {
			singleJSON = (JSONObject) jsonA.get(0);
			// The file name is built from the language code as sent, so "en" and "EN" would name
			// different files here.
			fileName = "Company" + singleJSON.getString("SystemLanguageCode") + ".json";
			updatedJSON = getStoredJSONfile(fileName, singleJSON.getString("SystemLanguageCode"));
			// A null means the stored file could not be read or parsed, and the update stops
			// before writing anything.
			if (updatedJSON == null) return false;
			updatedJSON = updateStoredJSONObject(singleJSON, updatedJSON);
			writeNewJSONfile(updatedJSON, fileName);
			isComplete = true;
		} catch (JSONException e) {
			logExceptions(e, "Unable to update single entry", true, false);
			isComplete =  false;
		}
		return isComplete;
	}
	
	private boolean updateMultipleEntries() {
		//	updates the entries within the array of JSON Objects
		if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Updating Multiple Entries...", 'i', "Weyi-WeyiUIElementTa", false);
		JSONObject singleJSON = new JSONObject();
		ArrayList<String> langlist = new ArrayList<String>();
		//	check what all files are needed
		if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: Checking all LangaugeCodes...", 'i', "Weyi-WeyiUIElementTa", false);
		for (int i = 0 ; i < jsonA.length() ; i++) {
			try {
				singleJSON = jsonA.getJSONObject(i);
				String langCode = singleJSON.getString("SystemLanguageCode");
				// Collects distinct language codes, compared without case, keeping the first
				// spelling seen; for codes "en", "EN" and "fr" the list is ["en", "fr"] and two
				// files are written.
				if (!langlist.isEmpty()) {
					boolean present = false;
					//	method to check for items in list
					for (int j = 0; j < langlist.size() ; j++) {
						if (langlist.get(j).equalsIgnoreCase(langCode)) {
							present = true;
							break;
						} else {
							present = false;
						}
					}
					if (!present) {
						if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: "+langCode+" found...", 'i', "Weyi-WeyiUIElementTa", false);
						langlist.add(langCode);
					}
				} else {
					if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: "+langCode+" found...", 'i', "Weyi-WeyiUIElementTa", false);
					langlist.add(langCode);
				}
			} catch (JSONException e) {
				logExceptions(e, "Unable to check all LanguageCodes", true, false);
				return false;
			}
		}
		
		//	once they have been put in the right spot
		//	call to update the files for every item in there
		JSONObject singleJsonToWrite = new JSONObject();
		JSONObject storedJSON = new JSONObject();
		String fileName = null;
		for (int i = 0 ; i < langlist.size() ; i++) {
			try {
				fileName = "Company" + langlist.get(i) + ".json";
				//	logic for putting it into the file
				if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: Updating "+fileName, 'i', "Weyi-WeyiUIElementTa", false);
				// Loaded once per language so that every matching item is merged into the same
				// object before the single write.
				storedJSON = getStoredJSONfile(fileName, langlist.get(i));
				if (storedJSON == null) return false;
				for (int j = 0 ; j < jsonA.length() ; j++) {
					if (jsonA.getJSONObject(j).getString("SystemLanguageCode").equalsIgnoreCase(langlist.get(i).toString())) {
						//	same languagecode, add it into the json
						singleJsonToWrite = updateStoredJSONObject(jsonA.getJSONObject(j), storedJSON);
					}
				}
				
				//	write the JSON file once its put together
				writeNewJSONfile(singleJsonToWrite, fileName);
				singleJsonToWrite = null;
				storedJSON = null;
			} catch (JSONException e) {
				logExceptions(e, "Unable to update Language Code files", true, false);
				return false;
			}
		}
		return true;
	}
	
	private JSONObject getStoredJSONfile(String fileName, String languageCode) {
		//	gets the last state of the JSON file
		if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Retrieving file " + fileName + "...", 'i', "Weyi-WeyiUIElementTa", false);
		JSONObject jsonOb = null;
		File file = null;
		boolean exists = false;
		
		exists = fileExistance(fileName);
		if (!exists) {
			file = new File(mContext.getFilesDir(), fileName);
			//	fall back to the bundled asset defaults
			try {
				InputStream is = null;
				// The asset is chosen from the package name and the debug flag, giving four
				// possible default files.
				if (mContext.getPackageName().contains("provider")) {
					if (isDebug) is = mContext.getAssets().open("uielement_apitest_provider_9264.json");
					else is = mContext.getAssets().open("uielement_api_provider_9264.json");
				} else {
					if (isDebug) is = mContext.getAssets().open("uielement_apitest_client_9316.json");
					else is = mContext.getAssets().open("uielement_api_client_9316.json");
				}
				// The buffer is sized from available() and filled by one read, so the whole asset
				// is taken as one UTF-8 string.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				
				String jsonStringFromAssets = new String(buffer, "UTF-8");
				JSONObject jsonO = new JSONObject(jsonStringFromAssets);
				JSONObject jsonReturning = new JSONObject();
				//	parse out only the intended string
				JSONObject singleParseJson = new JSONObject();
				JSONArray jsonA = jsonO.getJSONArray("ItemList");
				for (int i = 0 ; i < jsonA.length() ; i++) {
					singleParseJson = jsonA.getJSONObject(i);
					String singleLanguage = "Company" + singleParseJson.getString("SystemLanguageCode") + ".json";
					// Matches items whose derived file name equals the requested one without case
					// and builds a flat ElementKey to ElementValue object.
					if (singleLanguage.equalsIgnoreCase(fileName)) {
						jsonReturning.put(singleParseJson.getString("ElementKey"), singleParseJson.getString("ElementValue"));
					}
				}
				// Seeds the missing file on disk so that later calls take the read-existing
				// branch.
				writeNewJSONfile(jsonReturning, fileName);
				return jsonReturning;
				
			} catch (IOException e) {
				e.printStackTrace();
				// An unreadable asset gives an empty object, so the merge still runs and writes a
				// file holding only the new items.
				return new JSONObject();
			} catch (JSONException e) {
				// After a JSON error here, control falls through and returns jsonOb, which is
				// still null, so the caller aborts.
				logExceptions(e, null, false, false);
			}
		} else {
			try {
			
			InputStream is = mContext.openFileInput(fileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			String json = new String(buffer, "UTF-8");
			// The stored file is the flat key-to-value object written by writeNewJSONfile, not the
			// message's ItemList form.
			jsonOb = new JSONObject(json);
			} catch (IOException e) {
				logExceptions(e, null, false, false);
				return null;
			} catch (JSONException e) {
				logExceptions(e, null, false, false);
				return null;
			}
		}
		return jsonOb;
	}

	private void validateDirectoryExists() {
	}
	
	/**
	 * Merges one item into the stored object in place and returns that same object. A stored key
	 * equal to ElementKey without case is overwritten under its stored spelling, for example
	 * stored {"Title":"A"} plus item key "title" with value "B" gives {"Title":"B"}. A key that is
	 * not present is added under the item's spelling.
	 */
	private JSONObject updateStoredJSONObject(JSONObject newInfo, JSONObject storedInfo) {
		
		//	checks to see what items within there, and then updates
		String elementKey = null;
		Boolean isPresent = false;
		Iterator<String> iter = storedInfo.keys();
		while (iter.hasNext()) {
			elementKey = iter.next();
			try {
				if (newInfo.get("ElementKey").toString().equalsIgnoreCase(elementKey)) {
					//	we found the element
					isPresent = true;
					if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Updating "+newInfo.get("ElementKey").toString()+" for language code "+newInfo.get("SystemLanguageCode").toString(), 'i', "Weyi-WeyiUIElementTa", false);
					storedInfo.put(elementKey, newInfo.get("ElementValue").toString());
					// Stops at the first match so that only one key is overwritten.
					break;
				}
			} catch (JSONException e) {
				logExceptions(e, null, false, false);
			}
		}
		
		if (!isPresent) {
			//	not stored yet, so add it
			try {
				if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Adding "+newInfo.get("ElementKey").toString()+" for language code "+newInfo.get("SystemLanguageCode").toString(), 'i', "Weyi-WeyiUIElementTa", false);
				storedInfo.put(newInfo.get("ElementKey").toString(), newInfo.get("ElementValue").toString());
			} catch (JSONException e) {
				logExceptions(e, null, false, false);
			}
		}
		return storedInfo;
	}
	
	/**
	 * Overwrites the whole file in MODE_PRIVATE rather than appending, so the object passed in
	 * must hold every key to be kept.
	 */
	private void writeNewJSONfile(JSONObject newMessage, String fileName) {
		//	write new JSON file
		if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Attempting to write to "+fileName+"...", 'i', "Weyi-WeyiUIElementTa", false);
		byte[] new_message;
		new_message = new byte[0];
		try {
			// If UTF-8 encoding fails, the empty array is written, leaving an empty file.
			new_message = newMessage.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		try {
			OutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(new_message);
			fos.close();
		} catch (IOException e) {
			logExceptions(e, "Unable to write JSON file, "+fileName, true, false);
			writeFailed = true;
		}
	}
	
	private boolean fileExistance(String fileName) {
	       // getFileStreamPath gives the same location that openFileInput and openFileOutput use
	       // for this name.
	       File file = mActivity.getBaseContext().getFileStreamPath(fileName);
	       return file.exists();
	 }
	
	/**
	 * With no useful extra message, the log line is the description plus the exception message.
	 * With one, trackCited false logs the description plus the extra text, and true logs both with
	 * a "(CONT)" marker. An exception hit is sent to analytics in every case.
	 */
	private void logExceptions(Exception e, String extraMessage, boolean trackCited, boolean isFatal) {
		if (extraMessage != null && !extraMessage.equalsIgnoreCase("") && !extraMessage.equalsIgnoreCase(" ")) {
			if(!trackCited){
				WeyiLoggingHandler .getInstance() .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread() .getName(), e) +": "+extraMessage, 'e', "Weyi-WeyiUIElementTa", true);
			} else {
				WeyiLoggingHandler .getInstance() .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread() .getName(), e) +": "+e.getMessage()+"\n(CONT): "+extraMessage, 'e', "Weyi-WeyiUIElementTa", true);
			}
		} else {
			WeyiLoggingHandler .getInstance() .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread() .getName(), e) +": "+e.getMessage(), 'e', "Weyi-WeyiUIElementTa", true);
		}
		
		mTracker.send(new HitBuilders.ExceptionBuilder() .setDescription(SystemUtils .getDescription(Thread.currentThread() .getName(), e)) .setFatal(isFatal) .build());
	}
	
	private void trackTiming(long startTime, String timeVariable, String timeLabel){
		// currentThreadTimeMillis counts this thread's running time, so startTime must come from
		// the same clock on the same thread or the value is meaningless.
		long endTime = SystemClock.currentThreadTimeMillis();
		mTracker.send(new HitBuilders.TimingBuilder() .setCategory("API Call Times") .setValue(endTime-startTime) .setVariable(timeVariable) .setLabel(timeLabel) .build());
	}
}
