/*
 * Updates the app's per-language UI text files, each named "<SystemLanguageCode>.json", on a
 * background thread. When an update message is given, it parses the message and validateJSON
 * checks it, filling uiVersion and itemList. It then merges each item's ElementKey and
 * ElementValue into the stored file for that item's language and saves uiVersion only if every
 * step and write succeeded. When the message is null, it builds the files from a bundled asset
 * unless the stored version is already above a build-specific threshold. writeNewJSONfile sets the
 * shared writeFailed flag, which doInBackground checks last, and the listener is called on the UI
 * thread in both cases.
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
import com.galtevex.weyiandroid.libs.Utilities;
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

public class WeyiUIElementTask extends AsyncTask<String, Integer, Boolean> {
    private Tracker mTracker;
	private UIElementUpdateListener mListener;
		
	/**
	 * Parsed form of updateMessage, set by parseMessageToJSON and read only by validateJSON.
	 */
	private JSONObject messageJson;
	private String updateMessage;
	
	private boolean isDebug = false;
	/**
	 * Set by writeNewJSONfile on any IOException and never cleared; it forces the message path to
	 * report false.
	 */
	private boolean writeFailed = false;
	/**
	 * The UIElementVersion from the message, valid only after validateJSON returns true.
	 */
	private int uiVersion;
	/**
	 * The message's ItemList; each item carries SystemLanguageCode, ElementKey and ElementValue.
	 */
	private JSONArray itemList;
	/**
	 * Reads and stores the current UIElementVersion.
	 */
	private DataController dCTRL;
	
	private Context mContext;
	private Activity mActivity;
	
	public WeyiUIElementTask (final Context context, final Activity activity, 
			UIElementUpdateListener listener, String updateMessage) {
		AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
        mTracker = application.getDefaultTracker();
        // Sets a process-wide default handler that wraps the handler already installed, so each
        // new task adds another layer around the previous one.
        Thread.setDefaultUncaughtExceptionHandler(
                new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(),
                        context.getApplicationContext()));
        
        mContext = context;
        mActivity = activity;
        dCTRL = new DataController(mContext, mActivity);
		mListener = listener;
		this.updateMessage = updateMessage;

		// Debug mode turns on info logging and selects the "apitest" asset files.
		if (GlobalConstants.DEBUG(context) == true) {
			isDebug = true;
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	@Override
	protected Boolean doInBackground(String... args) {
		// A non-null message means a server update; null means the files are seeded from bundled
		// assets.
		if (updateMessage != null) {
			Boolean result = false;
			
			parseMessageToJSON();
			if (validateJSON()) {
				// An ItemList with zero or one item goes to updateSingleEntry; for an empty list,
				// get(0) throws JSONException there and the result is false.
				if (itemList.length() > 1) {
					result = updateMultipleEntries();
				} else {
					result = updateSingleEntry();
				}
			}
			// A failed file write overrides a true result, because the update methods do not check
			// the write themselves.
			if (writeFailed) {
				result = false;
			}
			// The version is stored only on success, so after a failure the previously stored
			// version stays in place.
			if (result) {			
				dCTRL.setUIElementVersion(uiVersion); 	//	Update stored/current UIElementVersion to the version specified by the API response
			}
			return result;
		} else {
			Boolean.valueOf(false);
			String packagename = mContext.getPackageName();
			String assetFile;
			
			//	Check UIElementVersion data before creating/writing the data...
			if (isDebug == true) {
				// Package names containing "provider" or "interpreter" use the provider asset; all
				// others use the client asset.
				if (packagename.contains("provider") | packagename.contains("interpreter")) {
					assetFile = "uielement_apitest_provider_9264.json";
					// Seeding is skipped when the stored version is already past the asset's
					// threshold. For example, a stored 9300 skips a provider build (9300 > 9264)
					// but reseeds a client build (9300 ≤ 9316).
					if (dCTRL.getUIElementVersion() > 9264) {
						return true;
					}
				} else {
					assetFile = "uielement_apitest_client_9316.json";
					if (dCTRL.getUIElementVersion() > 9316) {
						return true;
					}
				}
			} else {
				if (packagename.contains("provider") || packagename.contains("interpreter")) {
					assetFile = "uielement_api_provider_9264.json";
					if (dCTRL.getUIElementVersion() > 9264) {
						return true;
					}
				} else {
					assetFile = "uielement_api_client_9316.json";
					if (dCTRL.getUIElementVersion() > 9316) {
						return true;
					}
				}
			}
			
			byte[] buffer = null;
			InputStream is;
			try {
				is = mContext.getAssets().open(assetFile);
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();
				
				String json = new String(buffer, "UTF-8");
				JSONObject jsonObject = new JSONObject(json);
				JSONObject newObject = new JSONObject();
				JSONArray jsonArray = jsonObject.getJSONArray("ItemList");
				
				// Collects the distinct language codes in the asset. contains() is case-sensitive
				// here, so "en" and "EN" count as two codes.
				ArrayList<String> languages = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String code = jsonObj.getString("SystemLanguageCode");					
					if (!languages.contains(code)) {
						languages.add(code);
					}
				}
				// For each code, the matching entries are put into newObject and the object is
				// written to "<code>.json".
				for (String s :languages) {
					//	Create a JSON file for the current SystemLanguageCode...
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						if (jsonObj.getString("SystemLanguageCode").equalsIgnoreCase(s)) {
							newObject.put(jsonObj.getString("ElementKey"), jsonObj.getString("ElementValue"));							
						}
					}
					writeNewJSONfile(newObject, s + ".json");
				}
			} catch (IOException e) {
				// Read or parse failures here are only logged, and the code below still stores a
				// version and returns true.
				e.printStackTrace();
			} catch (JSONException e) {
				logExceptions(e, "Unable to Validate JSON", true, false);
			}
			
			
			//	Store the UIElementVersion of the bundled asset data
			if (isDebug == true) {
				if (packagename.contains("provider")) {
					dCTRL.setUIElementVersion(8257);
				} else {
					dCTRL.setUIElementVersion(8265);
				}
			} else {
				if (packagename.contains("provider")) {
					dCTRL.setUIElementVersion(8245);
				} else {
					dCTRL.setUIElementVersion(8227);
				}
			}
			
			return true;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        mListener.onProgressIncrement(100);
	    mListener.onResponseUIElementUpdateComplete();
	    
	}
	
	//	HELPER METHODS
	private void parseMessageToJSON() {
		if (isDebug == true) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Parsing message to JSON Object...", 
					'i', CLASS_LABEL, false);		
		}
		
		JSONBuilder builder = new JSONBuilder(mContext);
		// JSONBuilder turns the raw message into an object; the result is cast straight to
		// JSONObject.
		messageJson = (JSONObject) builder.parseStringToJSON(updateMessage);		
	}
	
	private boolean validateJSON() {
		if (isDebug == true) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Validating that message is the JSON Object we were expecting...", 
					'i', CLASS_LABEL, false);		
		}
		
		boolean result = true;
		try {
			
			// isNull is true both for a missing key and for a JSON null, so either one rejects the
			// message.
			if (messageJson.isNull("UIElementVersion") == true || messageJson.isNull("ItemList") == true) {
				result = false;				
			} else {
				uiVersion = messageJson.getInt("UIElementVersion");
				itemList = messageJson.getJSONArray("ItemList");
			}
		} catch (JSONException e) {
			logExceptions(e, "Unable to Validate JSON", true, false);
			result = false;
		}
		
		return result;
	}

	private boolean updateSingleEntry() {
		if (isDebug == true) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Updating a Single Entry...", 
					'i', CLASS_LABEL, false);
		}
		
		boolean result = true;
		JSONObject jsonObject = new JSONObject();
		JSONObject storedObject = new JSONObject();
		String languageCode;
		String fileName;
		
		try {
			// Only the first item is used; this path is reached only when ItemList has at most one
			// item.
			jsonObject = (JSONObject) itemList.get(0);
			languageCode = jsonObject.getString("SystemLanguageCode");
			fileName = languageCode + ".json";
			
			storedObject = getStoredJSONfile(fileName, languageCode);
			// Null means the stored file could not be read or parsed, so nothing is written and
			// the update fails.
			if (storedObject == null) {
				return false;
			}
			storedObject = updateStoredJSONObject(jsonObject, storedObject); // update single UIElement
			
			writeNewJSONfile(storedObject, fileName); // write new values back into file
		} catch (JSONException e) {
			logExceptions(e, "Unable to update single entry", true, false);
			result = false;
		}
		
		return result;
	}

	private boolean updateMultipleEntries() {
		if (isDebug == true) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Updating Multiple Entries...", 
					'i', CLASS_LABEL, false);		
		}
		
		ArrayList<String> languageCodes = new ArrayList<String>(); 
		JSONObject jsonObject = new JSONObject();
		JSONObject storedObject = new JSONObject();
		
		String languageCode;
		boolean isFound;
		String fileName;
				
		//	- Detect all SystemLanguageCodes used in the item list (multiple languages)
		//	- Merge the items into one stored JSON file per SystemLanguageCode
		//		- Overwrites stored entries with a matching ElementKey, and adds any ElementKeys that are missing
		if (isDebug == true) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: Checking all LangaugeCodes...", 
					'i', CLASS_LABEL, false);		
		}
		try {
			for (int i = 0; i < itemList.length(); i++) {
				languageCode = itemList.getJSONObject(i).getString("SystemLanguageCode");
				//	languageCodes will hold unique LanguageCodes
				if (languageCodes.isEmpty()) {
					if (isDebug == true) {
						WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: " + languageCode + " found...", 
								'i', CLASS_LABEL, false);		
					}
					languageCodes.add(languageCode);
				} else {
					isFound = false;
					for (int j = 0; j < languageCodes.size(); j++) {
						if (languageCodes.get(j).equalsIgnoreCase(languageCode)) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						if (isDebug == true) {
							WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: " + languageCode + " found...", 
									'i', CLASS_LABEL, false);		
						}
						languageCodes.add(languageCode);
					}
				}
			}			
		} catch (JSONException e) {
			logExceptions(e, "Unable to check all LanguageCodes", true, false);
			return false;
		}
		
		try {
			for (int i = 0; i < languageCodes.size(); i++) {
				fileName = languageCodes.get(i) + ".json";
				if (isDebug == true) {
					WeyiLoggingHandler.getInstance().sendLogToHandler("Multiple Entries: Updating " + fileName, 
							'i', CLASS_LABEL, false);		
				}
				// An unreadable language file stops the loop at once. Files for earlier languages
				// have already been written by then.
				storedObject = getStoredJSONfile(fileName, languageCodes.get(i));
				if (storedObject == null) {
					return false;
				}
				
				//	Update all entries with matching LanguageCodes
				for (int j = 0; j < itemList.length(); j++) {
					// Every item for this language is merged into the same object before one
					// write, so a later item with the same key wins.
					if (itemList.getJSONObject(j).getString("SystemLanguageCode").equalsIgnoreCase(languageCodes.get(i).toString())) {
						storedObject = updateStoredJSONObject(itemList.getJSONObject(j), storedObject);
					}
				}
				//	Write JSONObject back to file (overwriting old file)
				writeNewJSONfile(storedObject, fileName);
				storedObject = null;
			}			
		} catch (JSONException e) {
			logExceptions(e, "Unable to update Language Code files", true, false);
			return false;
		}
		
		return true;
	}
	
	private JSONObject getStoredJSONfile(String fileName, String languageCode) {
		if (isDebug == true) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Retrieving file " + fileName + "...", 
					'i', CLASS_LABEL, false);		
		}
		
		JSONObject result = null;
		String assetFile;
		
		// With no stored file yet, the file is built from the bundled asset, keeping only entries
		// whose code plus ".json" equals fileName ignoring case. For example, code "EN" matches
		// "en.json".
		if (!fileExistance(fileName)) {
			File file = new File(mContext.getFilesDir(), fileName);
			//	No stored file yet: build it from the bundled asset data
			try {
				byte[] buffer = null;
				InputStream is;
				String packagename = mContext.getPackageName();
				JSONObject jsonObject;
				JSONObject newObject = new JSONObject();
				if (isDebug == true) {
					if (packagename.contains("provider")) {
						assetFile = "uielement_apitest_provider_9264.json";
					} else {
						assetFile = "uielement_apitest_client_9316.json";
					}
				} else {
					if (packagename.contains("provider")) {
						assetFile = "uielement_api_provider_9264.json";
					} else {
						assetFile = "uielement_api_client_9316.json";
					}					
				}
				
				is = mContext.getAssets().open(assetFile);
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();				
				String json = new String(buffer, "UTF-8");
				jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("ItemList");
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String code = jsonObj.getString("SystemLanguageCode");					
					if ((code + ".json").equalsIgnoreCase(fileName)) {
						newObject.put(jsonObj.getString("ElementKey"), jsonObj.getString("ElementValue"));							
					}
				}	
				writeNewJSONfile(newObject, fileName);
				
				result = newObject;
			} catch (IOException e) {
				e.printStackTrace();
				result = new JSONObject();
			} catch (JSONException e) {
				logExceptions(e, null, false, false);
			}
		} else {
			byte[] buffer = null;
			InputStream is = null;
		
			try {
				is = mContext.openFileInput(fileName);
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();
				String json = new String(buffer, "UTF-8");
				JSONObject jsonObject = new JSONObject(json);
				result = jsonObject;
			} catch (IOException e) {
				logExceptions(e, null, false, false);
			} catch (JSONException e) {
				logExceptions(e, null, false, false);
			} finally {
				Utilities.closeQuietly(is);
			}
		}		
		return result;
	}
	
	/**
	 * Merges one item into the stored key-value object and returns that same object. Keys match
	 * ignoring case, and only the first match is changed.
	 */
	private JSONObject updateStoredJSONObject(JSONObject entry, JSONObject storedObject) {
		boolean isFound = false;
		Iterator<?> iterator = storedObject.keys();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			try {
				// A matched key keeps its stored spelling. For example, stored {"Title":"Old"}
				// with ElementKey "title" and value "New" becomes {"Title":"New"}.
				if (entry.get("ElementKey").toString().equalsIgnoreCase(key)) {
					isFound  = true;
					if (isDebug == true) {
						WeyiLoggingHandler.getInstance().sendLogToHandler("Updating " + entry.get("ElementKey").toString() + " for language code " + entry.get("SystemLanguageCode").toString(), 
								'i', CLASS_LABEL, false);			
					}
					storedObject.put(key, entry.get("ElementValue").toString());
					break;
				}
			} catch (JSONException e) {
				logExceptions(e, null, false, false);
			}
		}
		// With no matching key, the entry is added under the item's own ElementKey spelling.
		if (!isFound) {
			try {
				if (isDebug == true) {
					WeyiLoggingHandler.getInstance().sendLogToHandler("Adding " + entry.get("ElementKey").toString() + " for language code " + entry.get("SystemLanguageCode").toString(), 
							'i', CLASS_LABEL, false);			
				}
				storedObject.put(entry.get("ElementKey").toString(), entry.get("ElementValue").toString());
			} catch (JSONException e) {
				logExceptions(e, null, false, false);		
			}
		}
		return storedObject;
	}
	
	/**
	 * MODE_PRIVATE replaces any existing file of this name with the full serialized object.
	 */
	private void writeNewJSONfile(JSONObject jsonObject, String fileName) {
		if (isDebug == true) {
			WeyiLoggingHandler.getInstance().sendLogToHandler("Attempting to write to " + fileName + "...", 'i', CLASS_LABEL, false);
		}

		byte[] bytes = new byte[0];
		
		try {
			bytes = jsonObject.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		OutputStream os = null;
		try {
			os = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			os.write(bytes);
			os.close();			
		} catch (IOException e) {
			// Recording the failure here lets doInBackground turn the result into false.
			writeFailed = true;
			logExceptions(e, "Unable to write JSON file, " + fileName, true, false);
		} finally {
			Utilities.closeQuietly(os);
		}
	}
	
	private boolean fileExistance(String fileName) {
		// Checks whether the file exists in the same app-private directory that openFileInput and
		// openFileOutput use.
		File file = mActivity.getBaseContext().getFileStreamPath(fileName);
        return file.exists();
    }

	private void validateDirectoryExists() {
	}
	
	/**
	 * A null, empty or single-space additionalMsg logs only the exception message. Otherwise it is
	 * appended, after the exception message if withExceptionMessage is true. Every call also sends
	 * an exception hit to the tracker, with isFatal as the fatal flag.
	 */
	private void logExceptions(Exception e, String additionalMsg, boolean withExceptionMessage, boolean isFatal) {
		if (additionalMsg != null && !additionalMsg.equalsIgnoreCase("") && !additionalMsg.equalsIgnoreCase(" ")) {
			if (withExceptionMessage != true) {
				WeyiLoggingHandler.getInstance()
						.sendLogToHandler(SystemUtils.getDescription(
								Thread.currentThread().getName(), e) + ": " + additionalMsg,
								'e', CLASS_LABEL, true);
			} else {
				WeyiLoggingHandler.getInstance()
						.sendLogToHandler(SystemUtils.getDescription(
								Thread.currentThread().getName(), e) + ": " + e.getMessage()
								+ "\n(CONT): " + additionalMsg,
								'e', CLASS_LABEL, true);
			}			
		} else {
			WeyiLoggingHandler.getInstance()
					.sendLogToHandler(SystemUtils.getDescription(
							Thread.currentThread().getName(), e) + ": " + e.getMessage(),
							'e', CLASS_LABEL, true);
		}
		
		//	Send exception to GA analytics
		mTracker.send(new HitBuilders.ExceptionBuilder()
	    		.setDescription(SystemUtils
	    		.getDescription(Thread.currentThread().getName(), e))
	    		.setFatal(isFatal)
	    		.build());
	}
	
	/**
	 * Sends a timing hit under "API Call Times" with the elapsed time. It uses thread CPU time, so
	 * startTime must come from SystemClock.currentThreadTimeMillis on the same thread.
	 */
	private void trackTiming(long startTime, String categoryString, String labelString) {
		long endTime = SystemClock.currentThreadTimeMillis();
		mTracker.send(new HitBuilders.TimingBuilder()
		    .setCategory("API Call Times")
		    .setValue(endTime - startTime)
		    .setVariable(categoryString)
		    .setLabel(labelString)
		    .build());
	}
	
	//  CLASS DATA
	private static final String CLASS_LABEL = "Weyi-WeyiUIElementTa";
		
}
