/*
 * Keeps the app's settings, tokens and identifiers in Android SharedPreferences, and starts server
 * requests and UI element downloads as task objects. Each constructor calls setController, which
 * opens three preference files: "Weyi" for most values, "WeyiService" for the in-service flag
 * alone, and a file named after the package for the registration id and app version. Setters write
 * through a shared editor and commit or apply at once. Getters read with a fixed default when a
 * key is absent. The send and update methods each build a new task from the stored context and
 * activity and execute it at once.
 */
package com.galtevex.weyiandroid.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.listeners.UIElementUpdateListener;
import com.galtevex.weyiandroid.tasks.WeyiAPIRequestTask;
import com.galtevex.weyiandroid.tasks.WeyiUIElementCompanyTask;
import com.galtevex.weyiandroid.tasks.WeyiUIElementTask;
import com.galtevex.weyiandroid.utils.Constants;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * DataController to store and retrieve data with applicable into
 * sharedprefs and sending to server storage via API
 */

public class DataController {
    private boolean isDebug;

    private Context mContext;
    private Activity mActivity;
    /**
     * Backs the "Weyi" file that holds nearly every value in this class.
     */
    SharedPreferences pref;
    SharedPreferences oPref;

    /**
     * Package-named private file; this class only reads "registration_id" and "appVersion" from it
     * and never writes them.
     */
    SharedPreferences prefGCM;
    SharedPreferences.Editor editorGCM;


    /**
     * Separate "WeyiService" file holding only the WEYIINSERVICE flag, read and written by the
     * in-service methods.
     */
    SharedPreferences prefInservice;
    SharedPreferences.Editor editorInservice;
    /**
     * One editor on pref is reused by every setter for the "Weyi" file, so each setter commits or
     * applies its own puts before returning.
     */
    SharedPreferences.Editor editor;

    /**
     * The activity is stored before setController runs, and it is later passed to every request
     * and update task.
     */
    public DataController(Context context, Activity activity) {

        mActivity = activity;
        setController(context);
    }

    /**
     * With this constructor mActivity stays null, and the send and update methods pass that null
     * to their tasks.
     */
    public DataController(Context context) {
        setController(context);
    }

    /**
     * Both constructors call this, so every preference field is opened before any getter or setter
     * can run.
     */
    private void setController(Context context) {
        mContext = context;
        if (GlobalConstants.DEBUG(mContext)) {
            isDebug = true;
        }


        // "Weyi" and "WeyiService" are opened in multi-process mode, while the package-named file
        // is opened in private mode.
        pref = mContext.getSharedPreferences("Weyi", Context.MODE_MULTI_PROCESS);
        prefGCM = mContext.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = pref.edit();


        prefInservice = mContext.getSharedPreferences("WeyiService", Context.MODE_MULTI_PROCESS);
        editorInservice = prefInservice.edit();
    }

    /**
     * Reports true until setWebserver stores another value.
     */
    public boolean getWebserver(){

        return pref.getBoolean("WEYIWebserver",true);
    }

    public void  setWebserver(boolean flag){
        editor.putBoolean("WEYIWebserver", flag);
        editor.commit();
    }

    /**
     * Logs the stored flag under the tag WEYIDCTRL, then reads it again to return it, with false
     * when unset.
     */
    public boolean getInserviceBool() {

        android.util.Log.i("WEYIDCTRL","Get "+String.valueOf(prefInservice.getBoolean("WEYIINSERVICE", false)));
        return prefInservice.getBoolean("WEYIINSERVICE", false);

    }

    /**
     * Returns early when the stored flag already equals the request, which also ends the retry
     * chain below. Otherwise it writes and logs the value, then reads it back. If the read-back
     * differs, it schedules another call 200 ms later, and that repeats until the two agree.
     */
    public void setInserviceBool(final boolean flag) {
        if(prefInservice.getBoolean("WEYIINSERVICE", false) == flag){
            return;
        }

        editorInservice.putBoolean("WEYIINSERVICE", flag);
        android.util.Log.i("WEYIDCTRL","Set "+String.valueOf(flag));
        editorInservice.commit();
        editorInservice.apply();

        // Retry later if the value was not stored yet
        if(prefInservice.getBoolean("WEYIINSERVICE", false) != flag){
            // A no-argument Handler binds to the calling thread's Looper, so this path needs a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            Runnable runnable = new Runnable(){
                @Override
                public void run(){
                    setInserviceBool(flag);
                }
            };
            handler.postDelayed(runnable, 200);
        }
    }

    /**
     * Falls back to Constants.WEYI_TCP_SERVER_IP when no address has been stored.
     */
    public String getnotificationIp(){

        return pref.getString("NOTIFICATIONSERVERIP",Constants.WEYI_TCP_SERVER_IP);
    }
    public void setnotificationIp(String ip){

        editor.putString("NOTIFICATIONSERVERIP",ip);
        editor.commit();
        editor.apply();
    }

    /**
     * Returns "" when the package-named file holds no registration id.
     */
    public String getGCMRegistrationId() {
        return prefGCM.getString("registration_id", "");
    }

    public String getAppVersion() {
        return prefGCM.getString("appVersion", "");
    }

    /**
     * Kept under weyi_registration_id, apart from the current and posted keys below.
     */
    public String getWeyiPrivateNotificationId(){
        return pref.getString("weyi_registration_id", "");
    }

    public void setWeyiPrivateNotificationId(String value){
        editor.putString("weyi_registration_id", value);
        editor.commit();
    }

    /**
     * The FCM token last stored or posted (type 5). The Weyi channel id posted as type 4 is kept apart, under
     * weyi_posted_registration_id.
     */
    public String getCurrentWeyiPrivateNotificationId(){
        return pref.getString("weyi_current_registration_id", "");
    }

    /**
     * Uses apply, so the disk write happens asynchronously, but later reads through pref see the
     * new value at once.
     */
    public void setCurrentWeyiPrivateNotificationId(String value){
        editor.putString("weyi_current_registration_id", value);
        editor.apply();
    }

    public String getPostedWeyiPrivateNotificationId(){
        return pref.getString("weyi_posted_registration_id", "");
    }

    public void setPostedWeyiPrivateNotificationId(String value){
        editor.putString("weyi_posted_registration_id", value);
        editor.commit();
    }

    /**
     * The general and the company UI element files each keep their own version number; 0 from the
     * getters means none has been stored.
     */
    public void setUIElementVersion(int version_code) {
        editor.putInt("UIElementVersion", version_code);
        editor.commit();
    }

    public int getUIElementCompanyVersion() {
        return pref.getInt("UIElementCompanyVersion", 0);
    }

    public void setUIElementCompanyVersion(int version_code) {
        editor.putInt("UIElementCompanyVersion", version_code);
        editor.commit();
    }

    public int getUIElementVersion() {
        return pref.getInt("UIElementVersion", 0);
    }

    public void setURLforLocalAPI(String APIurl) {
        editor.putString("APIurl", APIurl);
        editor.commit();
    }

    public String getCompanyCode() {
        return pref.getString("CompanyCode", "");
    }

    public void setCompanyCode(String companyCode) {
        editor.putString("CompanyCode", companyCode);
        editor.commit();
    }

    /**
     * Returns this default URL until setURLforLocalAPI stores another.
     */
    public String getURLforLocalAPI() {
        return pref.getString("APIurl", "https://www.service.example/API/");
    }

    /**
     * All four language values go in one commit, so they are saved together.
     */
    public void setSystemLanguage(int language_id, String language_name, String language_code, boolean language_available) {
        editor.putInt("SystemLanguageId", language_id);
        editor.putString("SystemLanguageName", language_name);
        editor.putString("SystemLanguageCode", language_code);
        editor.putBoolean("SystemLanguageAvailable", language_available);
        editor.commit();
    }

    /**
     * Defaults (1, "English", "en", true) apply for each key that setSystemLanguage has not
     * written.
     */
    public int getSystemLanguageId() {
        return pref.getInt("SystemLanguageId", 1);
    }

    public String getSystemLanguageName() {
        return pref.getString("SystemLanguageName", "English");
    }

    public String getSystemLanguageCode() {
        return pref.getString("SystemLanguageCode", "en");
    }

    public Boolean getSystemLanguageAvailability() {
        return pref.getBoolean("SystemLanguageAvailable", true);
    }

    /**
     * Stores all four region fields in one commit.
     */
    public void setRegionInfo(int region_id, String region_code, String region_name, String region_abbreviation) {
        editor.putInt("RegionId", region_id);
        editor.putString("RegionCode", region_code);
        editor.putString("RegionName", region_name);
        editor.putString("RegionAbbreviation", region_abbreviation);
        editor.commit();
    }

    /**
     * Falls back to 222 for any device country when setRegionInfo has not stored a region; the
     * three getters below behave the same way with their own defaults.
     */
    public int getRegionId() {
        if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            return pref.getInt("RegionId", 222);
        } else {
            return pref.getInt("RegionId", 222);
        }
    }

    public String getRegionCode() {
        if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            return pref.getString("RegionCode", "+1");
        } else {
            return pref.getString("RegionCode", "+1");
        }
    }

    public String getRegionName() {
        if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            return pref.getString("RegionName", "United States");
        } else {
            return pref.getString("RegionName", "United States");
        }
    }

    public String getRegionAbbreviation() {
        if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            return pref.getString("RegionAbbreviation", "US");
        } else {
            return pref.getString("RegionAbbreviation", "US");
        }
    }

    public void setTrialSessionToken(String trial_token) {
    }

    public String getTrialSessionToken() {
        return "";
    }

    /**
     * Records the current time with the token so isFreshSessionToken can measure the token's age.
     */
    public void setSessionToken(String token) {
        long token_time = System.currentTimeMillis();
        editor.putString("Token", token);
        editor.putLong("TokenTime", token_time);
        editor.commit();
    }

    public String getSessionToken() {
        return pref.getString("Token", "");
    }

    /**
     * True until setNewRegistration(false) is stored.
     */
    public boolean isNewRegistration(){
        return pref.getBoolean("NewRegistration", true);
    }

    public void setNewRegistration(boolean value){
        editor.putBoolean("NewRegistration", value);
        editor.commit();
    }

    /**
     * Fresh means stored no more than 30,000 ms ago. For example, TokenTime 1,000,000 and now
     * 1,025,000 gives 25,000, which is true, while now 1,031,000 gives false. With no token
     * stored, TokenTime is 0, so the difference is the whole epoch time and the result is false.
     */
    public boolean isFreshSessionToken() {
        long token_time = pref.getLong("TokenTime", 0);
        long current_time = System.currentTimeMillis();
        if (current_time - token_time <= 30 * 1000) return true;
        return false;
    }

    public void setHeadSetConnectionStatus(boolean isConnected) {
        editor.putBoolean("HeadSetState", isConnected);
        editor.commit();
    }

    public boolean isHeadSetConnected() {
        return pref.getBoolean("HeadSetState", false);
    }
// COMMUNICATION WITH WEYI API

    public void sendAPIrequestGET(APICommunicationListener listener, String requestNameURL) {
        // GET carries no body. Each call builds a new task with the method, the URL and a false
        // final flag, and the task reports back to the listener.
        WeyiAPIRequestTask task_request = new WeyiAPIRequestTask(mContext, mActivity, listener, APIRequestMethod.GET, requestNameURL, false);
        task_request.execute();
    }

    /**
     * The POST, PUT and DELETE overloads differ only in method and in whether setData gets a
     * JSONObject or a JSONArray. setData runs before execute so the body is set when the task
     * starts.
     */
    public void sendAPIrequestPOST(APICommunicationListener listener, String requestNameURL, JSONObject data) {
        WeyiAPIRequestTask task_request = new WeyiAPIRequestTask(mContext, mActivity, listener, APIRequestMethod.POST, requestNameURL, false);
        task_request.setData(data);
        task_request.execute();
    }

    public void sendAPIrequestPOST(APICommunicationListener listener, String requestNameURL, JSONArray data) {
        WeyiAPIRequestTask task_request = new WeyiAPIRequestTask(mContext, mActivity, listener, APIRequestMethod.POST, requestNameURL, false);
        task_request.setData(data);
        task_request.execute();
    }

    public void sendAPIrequestPUT(APICommunicationListener listener, String requestNameURL, JSONObject data) {
        WeyiAPIRequestTask task_request = new WeyiAPIRequestTask(mContext, mActivity, listener, APIRequestMethod.PUT, requestNameURL, false);
        task_request.setData(data);
        task_request.execute();
    }

    public void sendAPIrequestPUT(APICommunicationListener listener, String requestNameURL, JSONArray data) {
        WeyiAPIRequestTask task_request = new WeyiAPIRequestTask(mContext, mActivity, listener, APIRequestMethod.PUT, requestNameURL, false);
        task_request.setData(data);
        task_request.execute();
    }

    public void sendAPIrequestDELETE(APICommunicationListener listener, String requestNameURL, JSONObject data) {
        WeyiAPIRequestTask task_request = new WeyiAPIRequestTask(mContext, mActivity, listener, APIRequestMethod.DELETE, requestNameURL, false);
        task_request.setData(data);
        task_request.execute();
    }

    public void sendAPIrequestDELETE(APICommunicationListener listener, String requestNameURL, JSONArray data) {
        WeyiAPIRequestTask task_request = new WeyiAPIRequestTask(mContext, mActivity, listener, APIRequestMethod.DELETE, requestNameURL, false);
        task_request.setData(data);
        task_request.execute();
    }

    // UPDATE UI ELEMENT FILES

    public void updateUIElementFiles(UIElementUpdateListener updateListener, String token) {
        // The caller passes in the token. The general and company variants differ only in which
        // task class fetches the files, and both report to updateListener.
        WeyiUIElementTask updatetask = new WeyiUIElementTask(mContext, mActivity, updateListener, token);
        updatetask.execute();
    }

    public void updateUIElementCompanyFiles(UIElementUpdateListener updateListener, String token) {
        WeyiUIElementCompanyTask updatetask = new WeyiUIElementCompanyTask(mContext, mActivity, updateListener, token);
        updatetask.execute();
    }



}
