/*
 * Runs the provider's profile requests against the server and turns each response into app state
 * or UI. Each public request method builds a JSON body or URL path and passes it to DataController
 * together with an anonymous APICommunicationListener. The callback then fills shared fields,
 * saves preferences, opens an alert or web-view activity, or sends a local broadcast. Results go
 * into fields, not return values, so callers start a request, wait for its broadcast action, then
 * read the matching getter. Most requests show the activity's progress circle at the start and
 * hide it once onProgressIncrement reports 100 or more. Many callbacks first pass the response
 * through invalidTokenError.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.AlertDialogActivity;
import com.galtevex.weyiandroid.FAQWebViewActivity;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.models.LanguageInfo;
import com.galtevex.weyiandroid.models.ProficiencyInfo;
import com.galtevex.weyiandroid.models.RegionInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeyiProfile Class library - allows all profile based interaction accross
 * client and provider profiles within various activities
 */
public class WeyiProfile {

    /**
     * Analytics tracker taken from the application object. logExceptions uses it to report caught
     * exceptions, and the constructor hands it to the process-wide crash handler.
     */
    private final Tracker mTracker;

    /**
     * Global application context. declare "Context" here and pass "this" in the
     * object constructor
     */
    private Context mContext;

    /**
     * Hosting activity. declare "Activity" here and pass "this" in the
     * object constructor
     */
    private Activity mActivity;

    /**
     * Raw array from the most recent language-list response. Both getSystemLanguageList and
     * getProviderLanguageToSelect reset it to an empty array and then overwrite it, so it holds
     * whichever of the two answered last.
     */
    private JSONArray jsonLanguageArray;
    /**
     * Language names taken from jsonLanguageArray by index, so slot i matches element i. It is
     * null until a system-language response arrives as an array. A slot stays null when that
     * element has no LanguageName or cannot be read as an object.
     */
    private String[] systemLanguages;

    /**
     * Raw proficiency array from the last array response. It is reset to an empty array each time
     * getProviderProficiencyToSelect starts.
     */
    private JSONArray jsonProficiencyArray;

    /**
     * Raw region array, assigned only when a region response is an array. Unlike regionInfo it is
     * not reset when a request starts, so after an object or null response it still holds the
     * previous list.
     */
    private JSONArray jsonRegionsArray;

    /**
     * Names of languages the provider can still pick, built the same way as systemLanguages. It is
     * set to null at request start and stays null unless the response is an array.
     */
    private String[] providerSelectLanguages;
    /**
     * Parsed proficiency entries, rebuilt from empty on every getProviderProficiencyToSelect call.
     * An entry with missing fields is still added, holding the opt defaults.
     */
    private ArrayList<ProficiencyInfo> providerSelectProficiency;

    /**
     * Languages already attached to the provider. The list is replaced by an empty one when
     * getProviderLanguage starts and grows as the response is parsed, so reading it before the
     * retrieveLanguageList broadcast can give a partial or empty list.
     */
    private ArrayList<LanguageInfo> providerLanguages;

    /**
     * Shared by getRegionInfo and getInvitationRegionInfo. Each of them replaces it with an empty
     * list before sending its request, so it reflects only the last region request that was
     * started.
     */
    private ArrayList<RegionInfo> regionInfo;

    /**
     * Gates the informational log lines in the callbacks. It is fixed once in the constructor from
     * GlobalConstants.DEBUG.
     */
    private boolean isDebug = false;

    /**
     * Last web link received by getProviderAgreementWebUrl, getProviderPrivacyWebUrl,
     * getTransactionHistory or getPayment. All four write here and send the same weblinkRetrieved
     * action, so the value belongs to whichever request answered most recently.
     */
    private String requestedURL;

    /**
     * Sends every request in this class. Its getSystemLanguageId also supplies the language suffix
     * of several URL paths.
     */
    private DataController dataController;

    /**
     * Converts the provider photo to a string before the base64 upload.
     */
    private Utilities util;

    /**
     * Progress indicator looked up once in the hosting activity's layout. It can be null when that
     * layout has no custom_progress_circle view, which is why both progress helpers check it
     * first.
     */
    private ProgressBar progress;

    /**
     * Needs an activity whose layout is already set, so the progress view can be found, and a
     * context whose application object is an AnalyticsApplication. Construction also replaces the
     * default uncaught exception handler for the whole process.
     */
    public WeyiProfile(Context context, Activity activity) {


        // The cast fails with a ClassCastException if the application class is anything other than
        // AnalyticsApplication, so this class only works inside that application.
        mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();

        // The current default handler is captured before being replaced. WeyiExceptionHandler
        // receives it alongside the tracker and application context, so the previous handler is
        // kept in the chain rather than discarded.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread
                .getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                defaultHandler, context.getApplicationContext()));


        mContext = context;
        mActivity = activity;
        // The controller gets both the context and the activity, matching the pair this object was
        // built with. Every request below goes through this single instance.
        dataController = new DataController(mContext, mActivity);
        util = new Utilities(mContext);

        if (GlobalConstants.DEBUG(mContext)) {
            isDebug = true;
        }

        // The lookup runs once at construction. Replacing the activity's content view later does
        // not update this reference.
        progress = (ProgressBar) mActivity.findViewById(R.id.custom_progress_circle);

    }

    /**
     * Sends the provider's m_name as the Name field with a PUT to Provider/Name. The outcome is
     * reported only by broadcast: profileNameUpdateCompleted for status 200, or
     * profileNameUpdateFailed for any other status that is not an invalid-token reply. No progress
     * circle is shown for this request.
     */
    public void updateProviderName(Provider provider) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Name", provider.m_name);
        } catch (JSONException e) {
            // A put on a fresh JSONObject only fails for values JSON cannot hold, for example a
            // non-finite number. The request is still sent afterwards with whatever fields were
            // added.
            logExceptions(e, null, false, false);
        }

        dataController.sendAPIrequestPUT(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/Name", APIRequestMethod.PUT);

                // When invalidTokenError returns true it has already opened the login warning, so
                // neither broadcast is sent. Listeners waiting on the completed or failed action
                // get no event in that case.
                if (!invalidTokenError(status, response, true)) {

                    // Only exactly 200 counts as success. A 201 or 204, for example, takes the
                    // failed branch.
                    if (status == 200) {

                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.profileNameUpdateCompleted");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    } else {

                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.profileNameUpdateFailed");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }

            }

            // Left empty because this method never started the progress circle, so there is
            // nothing to stop.
            @Override
            public void onProgressIncrement(int increment) {

            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "Provider/Name", jsonObject);
    }

    /**
     * Sends m_pwd under the Content key with a PUT to Provider/Password/. It shows the progress
     * circle until the upload reports 100, and it broadcasts profilePwdUpdateCompleted on 200 or
     * profilePwdUpdateFailed on other non-token statuses.
     */
    public void updateProviderPassword(Provider provider) {
        startProgressCircle();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Content", provider.m_pwd);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        dataController.sendAPIrequestPUT(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/Password/", APIRequestMethod.PUT);

                if (!invalidTokenError(status, response, true)) {

                    if (status == 200) {

                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.profilePwdUpdateCompleted");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    } else {

                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.profilePwdUpdateFailed");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }

            }

            @Override
            public void onProgressIncrement(int increment) {
                // The threshold is 100 or more rather than exactly 100, so an overshooting
                // progress report still hides the circle.
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "Provider/Password/", jsonObject);
    }

    /**
     * Uploads the provider photo as a POST to Provider/ProfileImageBase64/. The body has a file
     * name, a type string and the image converted by Utilities.BitMapToString. The progress circle
     * stays up until the upload reports 100, and the result arrives as the
     * profileImageUpdateCompleted or profileImageUpdateFailed broadcast.
     */
    public void updateProviderProfileImageBase64(Provider provider) {
        startProgressCircle();
        JSONObject jsonObject = new JSONObject();
        try {
            // Both names come from m_photoExt. For m_photoExt "png", FileName becomes "1.png" and
            // MimeType becomes ".png".
            jsonObject.put("FileName", "1." + provider.m_photoExt);
            jsonObject.put("MimeType", "." + provider.m_photoExt);
            jsonObject.put("ImageData", util.BitMapToString(provider.m_photo));
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        dataController.sendAPIrequestPOST(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/ProfileImageBase64/",
                        APIRequestMethod.POST);

                if (!invalidTokenError(status, response, true)) {

                    if (status == 200) {
                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.profileImageUpdateCompleted");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.profileImageUpdateFailed");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }

            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "Provider/ProfileImageBase64/", jsonObject);
    }

    /**
     * Links one language and proficiency pair to a user with a POST to Provider/Language/. The
     * callback only runs the token check. No broadcast is sent on success or failure, so a caller
     * that needs the new list has to call getProviderLanguage again.
     */
    public void updateProviderLanguage(final int languageId, final int proficiencyCodeId,
            final String userName) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageId", languageId);
            jsonObject.put("ProficiencyCodeId", proficiencyCodeId);
            jsonObject.put("UserName", userName);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        dataController.sendAPIrequestPOST(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/Language/", APIRequestMethod.POST);

                // The return value is not used. Apart from the possible login warning, every
                // status leads to the same silent end.
                invalidTokenError(status, response, true);

            }

            @Override
            public void onProgressIncrement(int increment) {

            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "Provider/Language/", jsonObject);
    }

    /**
     * Posts the chosen system language. The id appears both in the path and in the
     * SystemLanguageId field. currentlyLoggedIn is passed straight to the token check, so a 403
     * sent before login does not open the login warning.
     */
    public void updateSystemLanguage(int languageId, final boolean currentlyLoggedIn) {

        // For languageId 3 the path becomes "SystemLanguage/3".
        final String urlExtension = "SystemLanguage/" + languageId;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SystemLanguageId", languageId);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        dataController.sendAPIrequestPOST(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.POST);

                invalidTokenError(status, response, currentlyLoggedIn);

            }

            @Override
            public void onProgressIncrement(int increment) {

            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension, jsonObject);
    }

    /**
     * Fetches the languages the app's UI can use, posting the device type and app version name to
     * SystemLanguage. It fills jsonLanguageArray and systemLanguages from an array reply. An
     * object reply with a Description is shown in an alert. The clientSystemLanguage broadcast
     * goes out after every response, so listeners must check whether getSystemLanguages returned
     * null. No token check runs here.
     */
    public void getSystemLanguageList() {
        startProgressCircle();
        PackageInfo pInfo;
        try {
            // The app's own package name is looked up, so the version sent is the installed
            // versionName of this app.
            pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            logExceptions(e1, null, false, false);
            pInfo = null;
        }
        String version = pInfo.versionName;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DeviceType", "Android");
            jsonObject.put("AppVersion", version);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        // Both results are cleared before the request goes out. Until the callback fills them,
        // readers see an empty array and a null name list rather than data from an earlier call.
        jsonLanguageArray = new JSONArray();
        systemLanguages = null;

        dataController.sendAPIrequestPOST(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "SystemLanguage", APIRequestMethod.GET);

                // A null response is handled as a network or server failure. The user gets a
                // localized network-issue alert and both language fields stay at their reset
                // values.
                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources().getString(
                                            R.string.network_issue_alert_1)));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the alert may be started from a
                    // context that is not an Activity, and Android refuses such a start without
                    // this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } else {

                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    Object json = jsonBuilder.parseStringToJSON(response);

                    if (jsonBuilder.isArray()) {

                        jsonLanguageArray = (JSONArray) json;

                        // The name array is sized to the response array, so a reply of 4 objects
                        // gives 4 slots, filled in the same order.
                        String[] supportedLanguages = new String[jsonLanguageArray.length()];

                        for (int i = 0; i < supportedLanguages.length; i++) {

                            try {
                                // optString with a null fallback leaves a slot null when
                                // LanguageName is absent, instead of throwing. Consumers of
                                // getSystemLanguages therefore have to allow null entries.
                                supportedLanguages[i] = jsonLanguageArray.getJSONObject(i)
                                        .optString("LanguageName", null);
                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                        systemLanguages = supportedLanguages;

                    } else if (jsonBuilder.isObject()) {

                        JSONObject jsonObject = (JSONObject) json;

                        // An object reply is treated as a server message. Its Description is shown
                        // in an alert, and an object without a Description is ignored without any
                        // output.
                        if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No RegistrationStatusCodeId found...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            try {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description")
                                        .toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else {
                        jsonBuilder.isJSON();
                    }

                }

                // This is sent after the null, array and object branches alike, so it only signals
                // that the request has finished, not that it succeeded.
                Intent intent = new Intent("com.galtevex.weyiandroid.provider.clientSystemLanguage");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "SystemLanguage", jsonObject);
    }

    /**
     * Returns the shared raw array, which may come from getProviderLanguageToSelect rather than
     * from the system-language request.
     */
    public JSONArray getJsonLanguageArray() {
        return jsonLanguageArray;
    }

    public String[] getSystemLanguages() {
        return systemLanguages;
    }

    /**
     * Downloads the provider's profile image. When ImageData is present, the image is decoded and
     * stored in the saved provider preferences. The providerProfileImage broadcast is sent after
     * every response, even a null response or an invalid-token reply, so listeners should reload
     * the image from preferences instead of assuming it changed.
     */
    public void getProviderProfileImageBase64(boolean Thumb) {
        startProgressCircle();
        // The flag becomes a query value. Passing true requests
        // "Provider/ProfileImageBase64?Thumb=Y" and passing false requests "?Thumb=N".
        final String urlExtension = "Provider/ProfileImageBase64?Thumb="
                + (!Thumb ? "N" : "Y");

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } else if (!invalidTokenError(status, response, true)) {

                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    JSONObject jsonObject = (JSONObject) jsonBuilder.parseStringToJSON(response);

                    if (!jsonObject.isNull("ImageData")) {

                        // The saved provider is loaded first, so only the photo changes and the
                        // other stored fields are written back as they were. If loading throws,
                        // the blank Provider created here is what gets the photo and is saved.
                        Provider provider = new Provider();

                        WeyiPreference weyiPreference = new WeyiPreference(mContext);

                        try {
                            provider = weyiPreference.getPreferences();
                        } catch (Exception e) {
                            logExceptions(e, null, false, false);
                        }

                        try {
                            // Decoding and saving share one try block. If ImageData cannot be read
                            // or decoded, nothing is saved and the exception is only logged.
                            provider.setM_photo(new Utilities(mContext).StringToBitMap(jsonObject
                                    .getString("ImageData")));
                            weyiPreference.save(provider);
                        } catch (JSONException e) {
                            logExceptions(e, null, false, false);
                        } catch (Exception e) {
                            logExceptions(e, null, false, false);
                        }

                    } else {

                        // A reply without ImageData but with a Description is only logged, and
                        // only in debug mode. The user sees nothing.
                        if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                try {
                                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                                            "No ImageData found: "
                                                    + jsonObject.getString("Description"),
                                            'i', "Weyi-WeyiProfile....", false);
                                } catch (JSONException e) {
                                    logExceptions(e, null, false, false);
                                }
                            }
                        }
                    }
                }

                // Sent whether or not the image was stored, including after the network alert and
                // the login warning.
                Intent intent = new Intent("com.galtevex.weyiandroid.provider.providerProfileImage");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension);
    }

    /**
     * Reads the languages already linked to the provider into providerLanguages. The reply may be
     * one object or an array of objects, and both shapes produce LanguageInfo entries. The
     * retrieveLanguageList broadcast is sent only after usable data: never after a null response
     * or token error, and for a single object only if it was parsed fully.
     */
    public void getProviderLanguage() {
        startProgressCircle();
        final String urlExtension = "Provider/Language";
        // The list is replaced before the request, so a caller holding the earlier list reference
        // keeps the old contents while new entries go into this new list.
        providerLanguages = new ArrayList<LanguageInfo>();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/Language", APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources().getString(
                                            R.string.network_issue_alert_1)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);

                } else if (!invalidTokenError(status, response, true)) {

                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    Object json = jsonBuilder.parseStringToJSON(response);

                    // A single-object reply means the provider has exactly one language. It is
                    // added only if LanguageName is present and every other field reads without
                    // error.
                    if (jsonBuilder.isObject()) {

                        JSONObject jsonObject = (JSONObject) json;

                        // All six fields are read with the throwing getters inside one try block.
                        // If any one is missing or has the wrong type, the whole entry is dropped
                        // and the broadcast below is skipped as well.
                        try {
                            if (!jsonObject.isNull("LanguageName")) {

                                if (isDebug) {
                                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                                            "Received Language: "
                                                    + jsonObject.getString("LanguageName"), 'i',
                                            "Weyi-WeyiProfile....", false);

                                }

                                // Field order matters to the LanguageInfo constructor:
                                // provider-language id, language id, language name, proficiency
                                // id, proficiency text, then user name.
                                LanguageInfo lInfo = new LanguageInfo(
                                        jsonObject.getInt("ProviderLanguageId"),
                                        jsonObject.getInt("LanguageId"),
                                        jsonObject.getString("LanguageName"),

                                        jsonObject.getInt("ProficiencyCodeId"),
                                        jsonObject.getString("Proficiency"),
                                        jsonObject.getString("UserName"));

                                providerLanguages.add(lInfo);

                                // Here the broadcast sits inside the success path, unlike in the
                                // array branch, where it is sent after the loop no matter how many
                                // entries survived.
                                Intent intent = new Intent(
                                        "com.galtevex.weyiandroid.provider.retrieveLanguageList");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            }
                        } catch (JSONException e) {

                            logExceptions(e, null, false, false);

                        }
                    } else if (jsonBuilder.isArray()) {

                        JSONArray jsonArray = (JSONArray) json;

                        // Each element is parsed on its own. An element with a missing field is
                        // logged and skipped, and the remaining elements are still added.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                if (!jsonObject.isNull("LanguageName")) {

                                    if (isDebug) {
                                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                                "Received Language: "
                                                        + jsonObject.getString("LanguageName"), 'i',
                                                "Weyi-WeyiProfile....", false);
                                    }

                                    LanguageInfo lInfo = new LanguageInfo(
                                            jsonObject.getInt("ProviderLanguageId"),
                                            jsonObject.getInt("LanguageId"),
                                            jsonObject.getString("LanguageName"),

                                            jsonObject.getInt("ProficiencyCodeId"),
                                            jsonObject.getString("Proficiency"),
                                            jsonObject.getString("UserName"));

                                    providerLanguages.add(lInfo);

                                }

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                        // Sent even when every element was skipped or the array was empty, so
                        // listeners may receive an empty providerLanguageArray.
                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.retrieveLanguageList");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    }

                }
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension);
    }

    /**
     * Returns the live list that getProviderLanguage fills, not a copy.
     */
    public ArrayList<LanguageInfo> providerLanguageArray() {
        return providerLanguages;
    }

    /**
     * Fetches the languages the provider can still add, from Provider/LanguageToSelect. It reuses
     * jsonLanguageArray, so it overwrites the system-language data, and fills
     * providerSelectLanguages by index in the same way as getSystemLanguageList. The
     * clientSelectLanguage broadcast is sent after every response, so callers should check the
     * getter for null.
     */
    public void getProviderLanguageToSelect() {
        startProgressCircle();
        final String urlExtension = "Provider/LanguageToSelect";

        // The reset clears jsonLanguageArray, which getSystemLanguageList also uses, so code that
        // still needs the system list has to copy it before calling this.
        jsonLanguageArray = new JSONArray();
        providerSelectLanguages = null;

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {
                debugLogAPIstatus(status, response, "Provider/LanguageToSelect",
                        APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    // Unlike the other network alerts in this class, this one passes the resource
                    // string directly instead of passing it through
                    // WeyiUIElementHandler.stringForKey.
                    intent.putExtra("1001", mActivity.getResources().getString(
                            R.string.network_issue_alert_1));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } else if (!invalidTokenError(status, response, true)) {

                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    Object json = jsonBuilder.parseStringToJSON(response);

                    if (jsonBuilder.isArray()) {

                        jsonLanguageArray = (JSONArray) json;

                        String[] supportedLanguages = new String[jsonLanguageArray.length()];

                        for (int i = 0; i < supportedLanguages.length; i++) {

                            try {
                                supportedLanguages[i] = jsonLanguageArray.getJSONObject(i)
                                        .optString("LanguageName", null);
                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                        providerSelectLanguages = supportedLanguages;

                    } else if (jsonBuilder.isObject()) {

                        JSONObject jsonObject = (JSONObject) json;

                        if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No RegistrationStatusCodeId found...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            try {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description")
                                        .toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else {
                        jsonBuilder.isJSON();
                    }

                }

                // Sent after every outcome, including after the login warning, so receivers cannot
                // tell success from failure by this action alone.
                Intent intent = new Intent("com.galtevex.weyiandroid.provider.clientSelectLanguage");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }

        }, urlExtension);
    }

    public String[] getProviderSelectLanguages() {
        return providerSelectLanguages;
    }

    /**
     * Loads the proficiency levels from CodeList/LanguageProficiency into jsonProficiencyArray and
     * providerSelectProficiency. An object reply with a Description is shown in an alert. The
     * clientSelectProficiency broadcast is sent after every response, including a null response
     * and the invalid-token path.
     */
    public void getProviderProficiencyToSelect() {
        startProgressCircle();
        final String urlExtension = "CodeList/LanguageProficiency";

        jsonProficiencyArray = new JSONArray();
        providerSelectProficiency = new ArrayList<ProficiencyInfo>();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } else if (!invalidTokenError(status, response, true)) {

                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    Object json = jsonBuilder.parseStringToJSON(response);

                    if (jsonBuilder.isArray()) {

                        jsonProficiencyArray = (JSONArray) json;

                        for (int i = 0; i < jsonProficiencyArray.length(); i++) {

                            try {

                                JSONObject jsonObject = jsonProficiencyArray.getJSONObject(i);

                                // The opt getters never throw on missing keys, so an element
                                // always becomes an entry. Absent fields get defaults: CodeId -1,
                                // CodeShort "", CodeLong and SortOrder null, SystemLanguageId -1
                                // and Available false. Only a non-object element reaches the catch
                                // block.
                                ProficiencyInfo pInfo = new ProficiencyInfo(
                                        jsonObject.optInt("CodeId", -1),
                                        jsonObject.optString("CodeShort", ""),
                                        jsonObject.optString("CodeLong", null),
                                        jsonObject.optString("SortOrder", null),
                                        jsonObject.optInt("SystemLanguageId", -1),
                                        jsonObject.optBoolean("Available"));

                                providerSelectProficiency.add(pInfo);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else if (jsonBuilder.isObject()) {

                        JSONObject jsonObject = (JSONObject) json;

                        if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No RegistrationStatusCodeId found...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            try {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description")
                                        .toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else {
                        jsonBuilder.isJSON();
                    }

                }

                Intent intent = new Intent("com.galtevex.weyiandroid.provider.clientSelectProficiency");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension);
    }

    public JSONArray getJsonProficiencyArray() {
        return jsonProficiencyArray;
    }

    public ArrayList<ProficiencyInfo> getProviderSelectProficiency() {
        return providerSelectProficiency;
    }

    /**
     * Loads the regions for the current system language into regionInfo and jsonRegionsArray. It
     * sends the regionInfo broadcast after every response. getInvitationRegionInfo sends the same
     * action into the same list, so a receiver cannot tell which request finished.
     */
    public void getRegionInfo() {
        startProgressCircle();
        regionInfo = new ArrayList<RegionInfo>();

        // The language id is read when the request is built. For system language id 2 the path is
        // "Region/2", and a language change made while the request is pending does not affect it.
        final String urlExtension = "Region/" + dataController.getSystemLanguageId();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    mContext.startActivity(intent);

                } else if (!invalidTokenError(status, response, true)) {

                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    Object json = jsonBuilder.parseStringToJSON(response);

                    if (jsonBuilder.isArray()) {

                        jsonRegionsArray = (JSONArray) json;

                        for (int i = 0; i < jsonRegionsArray.length(); i++) {

                            try {

                                JSONObject jsonObject = jsonRegionsArray.getJSONObject(i);

                                // All fields use opt getters with defaults, -1 for ids, null for
                                // strings and false for Available, so every object element becomes
                                // a RegionInfo.
                                RegionInfo rInfo = new RegionInfo(
                                        jsonObject.optInt("RegionId", -1),
                                        jsonObject.optString("RegionCode", null),
                                        jsonObject.optString("RegionName", null),
                                        jsonObject.optString("Abbreviation", null),
                                        jsonObject.optInt("SystemLanguageId", -1),
                                        jsonObject.optBoolean("Available", false),
                                        jsonObject.optString("Sort", null));

                                regionInfo.add(rInfo);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else if (jsonBuilder.isObject()) {

                        JSONObject jsonObject = (JSONObject) json;

                        if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No Region Information found...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            try {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description")
                                        .toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else {
                        jsonBuilder.isJSON();
                    }

                }

                // The same action as in getInvitationRegionInfo. Whoever listens for it has to
                // remember which of the two region requests was started.
                Intent intent = new Intent("com.galtevex.weyiandroid.provider.regionInfo");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension);

    }

    /**
     * Loads the regions available for audio conferences from
     * Provider/AudioConferenceAvailableRegionList into the same shared region fields used by
     * getRegionInfo. Each entry also carries an isDefault flag, read with a throwing getter.
     */
    public void getInvitationRegionInfo() {
        startProgressCircle();
        regionInfo = new ArrayList<RegionInfo>();

        final String urlExtension = "Provider/AudioConferenceAvailableRegionList";

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    mContext.startActivity(intent);

                } else if (!invalidTokenError(status, response, true)) {

                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    Object json = jsonBuilder.parseStringToJSON(response);

                    if (jsonBuilder.isArray()) {

                        jsonRegionsArray = (JSONArray) json;

                        for (int i = 0; i < jsonRegionsArray.length(); i++) {

                            try {

                                JSONObject jsonObject = jsonRegionsArray.getJSONObject(i);

                                RegionInfo rInfo = new RegionInfo(
                                        jsonObject.optInt("RegionId", -1),
                                        jsonObject.optString("RegionCode", null),
                                        jsonObject.optString("RegionName", null),
                                        jsonObject.optString("Abbreviation", null),
                                        jsonObject.optInt("SystemLanguageId", -1),
                                        jsonObject.optBoolean("Available", false),
                                        jsonObject.optString("Sort", null));

                                // getBoolean throws when isDefault is missing or not a boolean.
                                // The RegionInfo built above is then dropped without being added,
                                // so every kept entry had an explicit isDefault.
                                rInfo.setDefault(jsonObject.getBoolean("isDefault"));

                                regionInfo.add(rInfo);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else if (jsonBuilder.isObject()) {

                        JSONObject jsonObject = (JSONObject) json;

                        if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No Region Information found...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            try {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description")
                                        .toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);

                            } catch (JSONException e) {
                                logExceptions(e, null, false, false);
                            }

                        }

                    } else {
                        jsonBuilder.isJSON();
                    }

                }

                Intent intent = new Intent("com.galtevex.weyiandroid.provider.regionInfo");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension);

    }

    /**
     * May still hold an earlier region list, because this field is only replaced when an array
     * reply arrives.
     */
    public JSONArray getJsonRegionsArray() {
        return jsonRegionsArray;
    }

    public ArrayList<RegionInfo> getRegionInfoArray() {
        return regionInfo;
    }

    /**
     * Removes one language from the provider with a POST to Provider/LanguageDelete, sending only
     * LanguageId. removedLanguageSkill is broadcast on status 200 only, so a failure produces no
     * event and waiting callers receive nothing.
     */
    public void deleteProviderLanguage(int languageId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageId", languageId);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        dataController.sendAPIrequestPOST(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/LanguageDelete",
                        APIRequestMethod.POST);

                if (!invalidTokenError(status, response, true)) {

                    if (status == 200) {
                        Intent intent = new Intent(
                                "com.galtevex.weyiandroid.provider.removedLanguageSkill");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }

            }

            @Override
            public void onProgressIncrement(int increment) {

            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "Provider/LanguageDelete", jsonObject);
    }

    /**
     * Looks up the FAQ page address for the current system language and opens it directly in
     * FAQWebViewActivity. Nothing is stored or broadcast. A Description reply becomes an alert,
     * and a reply with neither Content nor Description, or one that fails to parse fields, gives
     * the unknown-error alert. No token check runs.
     */
    public void getFAQWebUrl()
    {
        Boolean responded = true;
        startProgressCircle();
        // For system language id 1 the path is "Provider/FAQURL/android/1".
        final String urlExtension = "Provider/FAQURL/android/"
                + dataController.getSystemLanguageId();
        JSONObject jsonObject = new JSONObject();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);

                } else {
                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    JSONObject jsonObject = (JSONObject) jsonBuilder.parseStringToJSON(response);

                    try {
                        // Content takes priority. When both Content and Description are present,
                        // only the web view opens.
                        if (!jsonObject.isNull("Content")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "FAQ Url received: " + jsonObject.getString("Content"), 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            // The web view is started from the activity itself, so it needs no
                            // new-task flag. It receives the localized page title from setting_6
                            // and the URL taken from Content.
                            Intent intent = new Intent(mContext,
                                    FAQWebViewActivity.class);
                            intent.putExtra(
                                    "1009",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources().getString(
                                                    R.string.setting_6)));
                            intent.putExtra(
                                    "1008",
                                    jsonObject.getString("Content"));
                            mActivity.startActivity(intent);

                        } else if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No content found...", 'i', "Weyi-WeyiProfile....", false);
                            }

                            // The two strings are joined with a newline. Description "Not found"
                            // with AdditionalInfo "Try later" shows as two lines in one alert.
                            if (!jsonObject.isNull("AdditionalInfo")) {

                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description").toString()
                                        + "\n" + jsonObject.get("AdditionalInfo").toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(intent);

                            } else {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description").toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(intent);
                            }

                        } else {
                            // Reached when the reply is an object with neither Content nor
                            // Description. The user gets the generic unknown-error alert.
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Failed to properly identify JSON response...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }
                            Intent intent = new Intent(mContext, AlertDialogActivity.class);
                            intent.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources()
                                                    .getString(R.string.unknown_error)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        // A JSONException here comes from reading Content, Description or
                        // AdditionalInfo as strings or values. The user sees the unknown-error
                        // alert as well as the log entry.
                        logExceptions(e, null, false, false);
                        Intent intent = new Intent(mContext, AlertDialogActivity.class);
                        intent.putExtra(
                                "1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources()
                                                .getString(R.string.unknown_error)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension );


    }

    /**
     * Fetches the terms link for the current system language from Provider/Link/Terms/ followed by
     * the language id. On a Content reply it stores the link in requestedURL and broadcasts
     * weblinkRetrieved; otherwise it shows a Description or unknown-error alert. The caller opens
     * the page itself after the broadcast, by reading getRequestedURL.
     */
    public void getProviderAgreementWebUrl() {
        Boolean responded = true;
        startProgressCircle();
        final String urlExtension = "Provider/Link/Terms/"
                + dataController.getSystemLanguageId();
        JSONObject jsonObject = new JSONObject();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    mActivity.startActivity(intent);

                } else {
                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    JSONObject jsonObject = (JSONObject) jsonBuilder.parseStringToJSON(response);

                    try {
                        if (!jsonObject.isNull("Content")) {

                            // Stored before the broadcast, so a receiver reading getRequestedURL
                            // in response to the broadcast sees this value.
                            requestedURL = jsonObject.getString("Content");

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Privacy Url received: " + requestedURL, 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            // The same action is used by the privacy, transaction-history and
                            // payment requests, so the receiver must know which link it asked for.
                            Intent intent = new Intent("com.galtevex.weyiandroid.provider.weblinkRetrieved");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        } else if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No content found...", 'i', "Weyi-WeyiProfile....", false);
                            }

                            if (!jsonObject.isNull("AdditionalInfo")) {

                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description").toString()
                                        + "\n" + jsonObject.get("AdditionalInfo").toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(intent);

                            } else {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.putExtra("1001", jsonObject.get("Description").toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(intent);
                            }

                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Failed to properly identify JSON response...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }
                            Intent intent = new Intent(mContext, AlertDialogActivity.class);
                            intent.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources()
                                                    .getString(R.string.unknown_error)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        logExceptions(e, null, false, false);
                        Intent intent = new Intent(mContext, AlertDialogActivity.class);
                        intent.putExtra(
                                "1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources()
                                                .getString(R.string.unknown_error)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension);
    }

    /**
     * Fetches the transaction-history link from Provider/URL/TransactionHistory, without a
     * language suffix. The result is handled like the terms link: requestedURL plus
     * weblinkRetrieved on success, and alerts otherwise.
     */
    public void getTransactionHistory() {
        Boolean responded = true;
        startProgressCircle();

        JSONObject jsonObject = new JSONObject();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/URL/TransactionHistory", 
                        APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    mActivity.startActivity(intent);

                } else {
                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    JSONObject jsonObject = (JSONObject) jsonBuilder.parseStringToJSON(response);

                    try {
                        // This endpoint returns the link under URL, not Content. A reply that has
                        // only Content falls through to the Description or unknown-error branch.
                        if (!jsonObject.isNull("URL")) {

                            requestedURL = jsonObject.getString("URL");

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Privacy Url received: " + requestedURL, 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            Intent intent = new Intent("com.galtevex.weyiandroid.provider.weblinkRetrieved");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        } else if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No content found...", 'i', "Weyi-WeyiProfile....", false);
                            }

                            if (!jsonObject.isNull("AdditionalInfo")) {

                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("1001", jsonObject.get("Description").toString()
                                        + "\n" + jsonObject.get("AdditionalInfo").toString());
                                mActivity.startActivity(intent);

                            } else {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("1001", jsonObject.get("Description").toString());
                                mActivity.startActivity(intent);
                            }

                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Failed to properly identify JSON response...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }
                            Intent intent = new Intent(mContext, AlertDialogActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources()
                                                    .getString(R.string.unknown_error)));
                            mActivity.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        logExceptions(e, null, false, false);
                        Intent intent = new Intent(mContext, AlertDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(
                                "1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources()
                                                .getString(R.string.unknown_error)));
                        mActivity.startActivity(intent);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "Provider/URL/TransactionHistory");
    }

    /**
     * Fetches the payment link from Provider/URL/Payment. It reads the URL key, stores it in
     * requestedURL and broadcasts weblinkRetrieved, with the same alert handling as the other link
     * requests.
     */
    public void getPayment() {
        Boolean responded = true;
        startProgressCircle();

        JSONObject jsonObject = new JSONObject();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, "Provider/URL/Payment", 
                        APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    mActivity.startActivity(intent);

                } else {
                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    JSONObject jsonObject = (JSONObject) jsonBuilder.parseStringToJSON(response);

                    try {
                        if (!jsonObject.isNull("URL")) {

                            requestedURL = jsonObject.getString("URL");

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Privacy Url received: " + requestedURL, 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            Intent intent = new Intent("com.galtevex.weyiandroid.provider.weblinkRetrieved");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        } else if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No content found...", 'i', "Weyi-WeyiProfile....", false);
                            }

                            if (!jsonObject.isNull("AdditionalInfo")) {

                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("1001", jsonObject.get("Description").toString()
                                        + "\n" + jsonObject.get("AdditionalInfo").toString());
                                mActivity.startActivity(intent);

                            } else {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("1001", jsonObject.get("Description").toString());
                                mActivity.startActivity(intent);
                            }

                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Failed to properly identify JSON response...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }
                            Intent intent = new Intent(mContext, AlertDialogActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources()
                                                    .getString(R.string.unknown_error)));
                            mActivity.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        logExceptions(e, null, false, false);
                        Intent intent = new Intent(mContext, AlertDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(
                                "1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources()
                                                .getString(R.string.unknown_error)));
                        mActivity.startActivity(intent);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, "Provider/URL/Payment");
    }

    /**
     * Fetches the privacy-policy link for the current system language, reading Content into
     * requestedURL and broadcasting weblinkRetrieved. The error handling matches
     * getProviderAgreementWebUrl.
     */
    public void getProviderPrivacyWebUrl() {
        Boolean responded = true;
        startProgressCircle();
        final String urlExtension = "Provider/Link/Privacy/"
                + dataController.getSystemLanguageId();
        JSONObject jsonObject = new JSONObject();

        dataController.sendAPIrequestGET(new APICommunicationListener() {

            @Override
            public void onResponseAPICommunication(int status, String response) {

                debugLogAPIstatus(status, response, urlExtension, APIRequestMethod.GET);

                if (response == null) {

                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiProfile....", false);
                    }

                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources()
                                            .getString(R.string.network_issue_alert_1)));
                    mActivity.startActivity(intent);

                } else {
                    JSONBuilder jsonBuilder = new JSONBuilder(mContext);

                    JSONObject jsonObject = (JSONObject) jsonBuilder.parseStringToJSON(response);

                    try {
                        if (!jsonObject.isNull("Content")) {

                            requestedURL = jsonObject.getString("Content");

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Privacy Url received: " + requestedURL, 'i',
                                        "Weyi-WeyiProfile....", false);
                            }

                            Intent intent = new Intent("com.galtevex.weyiandroid.provider.weblinkRetrieved");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        } else if (!jsonObject.isNull("Description")) {

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No content found...", 'i', "Weyi-WeyiProfile....", false);
                            }

                            if (!jsonObject.isNull("AdditionalInfo")) {

                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("1001", jsonObject.get("Description").toString()
                                        + "\n" + jsonObject.get("AdditionalInfo").toString());
                                mActivity.startActivity(intent);

                            } else {
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("1001", jsonObject.get("Description").toString());
                                mActivity.startActivity(intent);
                            }

                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Failed to properly identify JSON response...", 'i',
                                        "Weyi-WeyiProfile....", false);
                            }
                            Intent intent = new Intent(mContext, AlertDialogActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources()
                                                    .getString(R.string.unknown_error)));
                            mActivity.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        logExceptions(e, null, false, false);
                        Intent intent = new Intent(mContext, AlertDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(
                                "1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources()
                                                .getString(R.string.unknown_error)));
                        mActivity.startActivity(intent);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int increment) {
                if (increment >= 100) {
                    stopProgressCircle();
                }
            }

            @Override
            public void onError(String response) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestGet failed: " + response, 'e', "Weyi-WeyiProfile....", true);
            }
        }, urlExtension);
    }
    /**
     * Returns the link from whichever of the four link requests answered last, or null if none has
     * stored a link yet.
     */
    public String getRequestedURL() {
        return requestedURL;
    }

    /**
     * Shows the spinner as indeterminate, since the request reports no partial progress to it. The
     * call does nothing when the layout had no progress view.
     */
    private void startProgressCircle() {

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            progress.setIndeterminate(true);
            progress.animate();
        }

    }

    /**
     * Hides the circle with INVISIBLE, not GONE, so it keeps its space in the layout. It runs from
     * each callback whose progress reached 100.
     */
    private void stopProgressCircle() {

        if (progress != null) {
            progress.clearAnimation();
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the login warning and returns true when a 403 response carries Id 2
     * (invalid token) while the user is logged in.
     */
    private boolean invalidTokenError(int status, String response, boolean currentlyLoggedIn) {

        // Stays false unless every check below passes, so any status other than 403 returns false
        // without parsing the body.
        boolean tokenError = false;

        // For example, status 403 with body {"Id":2} and currentlyLoggedIn true returns true and
        // opens the warning. The same body with currentlyLoggedIn false returns false. Status 403
        // with {"Id":5}, or status 401 with any body, also returns false.
        if (status == 403 && currentlyLoggedIn) {

            JSONBuilder jsonBuilder = new JSONBuilder(mContext);
            JSONObject jsonObject = (JSONObject) jsonBuilder.parseStringToJSON(response);

            // Without an Id field the 403 is not treated as a token error, and the caller goes on
            // to its normal handling.
            if (!jsonObject.isNull("Id")) {

                try {
                    if (jsonObject.getInt("Id") == 2) {

                        tokenError = true;

                        if (isDebug) {
                            WeyiLoggingHandler
                                    .getInstance()
                                    .sendLogToHandler(
                                            "Received Id 2 for invalid Token... Requesting client to login again...",
                                            'i', "Weyi-WeyiProfile....", false);
                        }

                        Intent intent = new Intent(mContext, AlertDialogActivity.class);

                        // The alert receives a boolean extra alongside the localized login_warning
                        // text, which separates this alert from the plain message alerts elsewhere
                        // in this class.
                        intent.putExtra("1015", true);

                        intent.putExtra("1001", WeyiUIElementHandler.getInstance()
                                .stringForKey(
                                        mContext.getResources().getString(
                                                R.string.login_warning)));

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    }
                } catch (JSONException e) {
                    logExceptions(e, null, false, false);
                }

            }
        }

        // Callers rely on true to skip their own broadcasts and parsing, because the login warning
        // has already been shown.
        return tokenError;
    }

    /**
     * Sends one error log line and one analytics exception hit for a caught exception. With a
     * non-blank info and appendStack false, the log is the description plus info. With appendStack
     * true it is the description, the message, then "(CONT): " and info. Every call in this class
     * passes null and false, so they all log the description plus e.getMessage().
     */
    private void logExceptions(Exception e, String info, boolean appendStack, boolean fatalFlag)
    {
        // info values of null, "" or " " count as absent. Any other text, even "  " with two
        // spaces, takes the info branches.
        if (info != null && !info.equalsIgnoreCase("") && !info.equalsIgnoreCase(" ")) {
            if (!appendStack) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                                + info, 'e', "Weyi-WeyiProfile....", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                                + e.getMessage() + "\n(CONT): " + info, 'e',
                        "Weyi-WeyiProfile....", true);
            }
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": "
                            + e.getMessage(), 'e', "Weyi-WeyiProfile....", true);
        }
        // The hit uses only the thread and exception description, never info. fatalFlag marks it
        // fatal or not, and every call here reports non-fatal.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(fatalFlag)
                .build());
    }

    private void debugLogAPIstatus(int status, String response, String type, APIRequestMethod rm) {
    }

}
