package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.AlertDialogActivity;
import com.galtevex.weyiandroid.CodeVerificationActivity;
import com.galtevex.weyiandroid.ConfirmationDialogActivity;
import com.galtevex.weyiandroid.LanguageSkillActivity;
import com.galtevex.weyiandroid.LoginActivity;
import com.galtevex.weyiandroid.MainPageActivityLite;
import com.galtevex.weyiandroid.ProfileActivity;
import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.RegistrationActivity;
import com.galtevex.weyiandroid.RequestResetPasswordActivity;
import com.galtevex.weyiandroid.ServiceActivity;
import com.galtevex.weyiandroid.SplashActivity;
import com.galtevex.weyiandroid.StartActivity;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.listeners.UIElementUpdateListener;
import com.galtevex.weyiandroid.tasks.WeyiUIElementCompanyTask;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeyiLogin handles the provider account requests against the Weyi API:
 * web server lookup, provider status, UI element updates, sign in/out,
 * password reset, registration and mobile number verification.
 */
public class WeyiLogin {
    /**
     * Context used to build intents, read string resources and reach LocalBroadcastManager;
     * mActivity below is the object that starts every new screen and that executeProviderStatus
     * finishes.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Assigned only in the constructor, from GlobalConstants.DEBUG, and otherwise left at false.
     * It gates the verbose log lines, and in the sign-in and password reset error branches it
     * picks a fixed test-version message over the server's own text.
     */
    private boolean isDebug;
    /**
     * Analytics tracker taken from the application object in the constructor; logExceptions sends
     * each exception it logs to this tracker as an exception hit.
     */
    private Tracker mTracker;
    private Utilities util;
    /**
     * Every request in this class goes through this instance. The callbacks also read and write
     * its stored values here: session token, API url, notification address, UI element versions,
     * company code and the registration flags.
     */
    private DataController dataController;
    /**
     * Looked up once in the constructor and null when the hosting activity's layout has no
     * custom_progress_circle view; startProgressCircle and stopProgressCircle check for null and
     * then do nothing.
     */
    private ProgressBar progress;
    /**
     * Set back to 0 at the start of every getProviderStatus response and then overwritten from
     * RegistrationStatusCodeId when that field is present. A value of 0 therefore also means that
     * the last response carried no code, and executeProviderStatus sends 0 to StartActivity.
     */
    private int providerRegistrationStatusCode;
    /**
     * Shared by signIn and signInCompany and never reset after the constructor. A url-redirect
     * retry happens only while the count is not a multiple of 5, so from the starting value of 1 a
     * caller gets retries at 1, 2, 3 and 4 and the error at 5, as long as the url check passes
     * each time.
     */
    private int signInAttemptCount;
    /**
     * Plays the same role for passwordResetRequest as signInAttemptCount does for sign-in, with
     * the same modulo-5 rule, but it is kept apart so the two flows do not use up each other's
     * retries.
     */
    private int passwordResetAttemptCount;
    /**
     * Written only when a status response has code 999 and a non-null Status field; otherwise it
     * keeps its earlier value. executeProviderStatus compares it, ignoring case, with two
     * in-service strings.
     */
    private String Providerstatus = "";
    /**
     * Shared by signIn and signInCompany: each sets it to false before sending, only the token
     * branch of the response sets it to true, and each method returns whatever the field holds
     * when sendAPIrequestPOST returns to it.
     */
    private Boolean success;
    /**
     * Set to the username when a sign-in response carries a token. updateClientLocalRecords
     * compares it with the stored email to decide whether to clear the stored photo, and while it
     * is null that check is skipped.
     */
    private String signinEmail = null;

    /**
     * Constructor
     *
     * @param context  the context object
     * @param activity hosted activity
     */
    public WeyiLogin(Context context, Activity activity) {
        // Obtain the shared Tracker instance.
        mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();

        // Setup uncaught exception handling
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));

        // Before this point the application context is cast to AnalyticsApplication, which throws
        // ClassCastException under any other Application class. The default uncaught exception
        // handler is also replaced by one wrapping the previous default, so each new instance adds
        // another layer around the existing chain.
        mContext = context;
        mActivity = activity;
        // Each WeyiLogin builds its own DataController and Utilities from the same context and
        // activity. All requests below go through this DataController, and keychain storage and
        // the login check go through this Utilities.
        dataController = new DataController(mContext, mActivity);
        util = new Utilities(mContext);

        // No else branch is needed: isDebug keeps its default false when DEBUG returns false,
        // because nothing else assigns it.
        if (GlobalConstants.DEBUG(context)) {
            isDebug = true;
        }
        // The lookup runs against the activity's current view hierarchy at construction time, so
        // the layout must already be set when the object is built, or progress stays null.
        progress = (ProgressBar) mActivity.findViewById(R.id.custom_progress_circle);
        // Both counters start at 1 rather than 0 so that the modulo-5 test allows retries at 1
        // through 4 and refuses them at 5; starting at 0 would refuse the very first retry,
        // because 0 % 5 is 0.
        signInAttemptCount = 1;
        passwordResetAttemptCount = 1;
    }

    /**
     * Determines the user's web server by matching the network (or locale)
     * country code against the server list. On a match the API url is updated.
     * In every case the PROVIDER_WEBSERVERREADY broadcast is sent once the
     * response has been handled.
     */
    public void getWebServer() {
        String API_EXTENSION = "Provider/WebServerList/0";

        /* Obtain carrier-specific region before selecting the server list. */
        String country = mContext.getResources().getConfiguration().locale.getCountry();
        // The mobile network country is used whenever getNetworkCountryIso returns a non-null
        // value, and the locale country only otherwise. The chosen value is held in a final local
        // so the anonymous listener can read it later.
        String rawcountry = ((TelephonyManager) (mActivity.getSystemService(Context.TELEPHONY_SERVICE)))
                .getNetworkCountryIso();
        final String finalcountryCode;
        if (rawcountry != null) {
            finalcountryCode = rawcountry;
        } else {
            finalcountryCode = country;
        }

        /* API Call */
        dataController.sendAPIrequestGET(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                // Each response handler in this class calls this hook first, with its own path and
                // request method, before any check on the body.
                debugLogAPIstatus(responseCode, responseString, API_EXTENSION, APIRequestMethod.GET);

                // A null body or the literal text null counts as no data. Like every other branch
                // of this handler, it still ends with the ready broadcast, and here the API url is
                // left unchanged.
                if (responseString != null && !responseString.equalsIgnoreCase("null")) {
                    // Any status other than 200 skips parsing and only signals ready, even if the
                    // body holds a server list.
                    if (responseCode != 200) {
                        Intent issueWSreadyIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_WEBSERVERREADY");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(issueWSreadyIntent);
                    } else {
                        /* Convert String response to JSON and parse. */
                        JSONObject resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(responseString);
                        // A missing or JSON-null ServerList takes the outer else branch, which
                        // also only signals ready.
                        if (!resp.isNull("ServerList")) {
                            try {
                                JSONArray serverList = resp.getJSONArray("ServerList");
                                if (serverList != null && serverList.length() > 0) {
                                    // Servers are scanned in list order, and within each one its
                                    // PersonPreferredCountryList in order. The first CountryCode
                                    // equal to the chosen country, ignoring case (network code us
                                    // matches US), decides the server, so when two servers list
                                    // the same country the earlier one wins.
                                    for (int index = 0; index < serverList.length(); index++) {
                                        JSONObject server = serverList.getJSONObject(index);
                                        // getJSONArray throws when a server entry lacks this
                                        // array. The catch below then signals ready without
                                        // checking the servers after it, even if one of them would
                                        // match.
                                        JSONArray countryitems = server.getJSONArray("PersonPreferredCountryList");
                                        for (int j = 0; j < countryitems.length(); j++) {
                                            JSONObject country = countryitems.getJSONObject(j);
                                            Log.i("WEYISERVER", country.toString());
                                            // Entries without a CountryCode are skipped rather
                                            // than ending the scan.
                                            if (!country.isNull("CountryCode")) {
                                                String code = country.getString("CountryCode");
                                                Log.i("WEYISERVER", code);
                                                if (code.equalsIgnoreCase(finalcountryCode)) {
                                                    String url = server.getString("URL");
                                                    // The matched server's URL becomes the local API url
                                                    // through the string overload, which stores the
                                                    // trimmed value without checking the host.
                                                    checkForAPIUrlUpdate(url);
                                                    dataController.setWebserver(false);

                                                    /* Set WebServer ready broadcast */
                                                    Intent issueWSreadyIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_WEBSERVERREADY");
                                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(issueWSreadyIntent);
                                                    // The return leaves both loops and the callback, so
                                                    // the ready broadcast after the loops is not sent a
                                                    // second time for the same response.
                                                    return;
                                                }
                                            }
                                        }
                                    }

                                    /* Set WebServer ready broadcast */
                                    Intent issueWSreadyIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_WEBSERVERREADY");
                                    // Reached when the list is non-empty but no server names the
                                    // country. The url stays as it was and ready is still
                                    // signalled, so listeners carry on with the previous server.
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(issueWSreadyIntent);

                                } else {
                                    Intent issueWSreadyIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_WEBSERVERREADY");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(issueWSreadyIntent);
                                }
                            } catch (JSONException e1) {
                                // A malformed entry also ends in the ready broadcast. The trace
                                // goes to printStackTrace rather than logExceptions, so nothing is
                                // sent to Analytics from this path.
                                Intent issueWSreadyIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_WEBSERVERREADY");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(issueWSreadyIntent);
                                e1.printStackTrace();
                            }
                        } else {
                            Intent issueWSreadyIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_WEBSERVERREADY");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(issueWSreadyIntent);
                        }
                    }
                } else {
                    Intent issueWSreadyIntent = new Intent("com.galtevex.weyiandroid.provider.PROVIDER_WEBSERVERREADY");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(issueWSreadyIntent);
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                // A transport failure is only logged; no ready broadcast is sent from this path,
                // unlike every branch of the response handler.
                WeyiLoggingHandler.getInstance().sendLogToHandler("getUIElementUpdates failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, API_EXTENSION);
    }

    /**
     * Fetches the current provider record, keeps its registration status code and, for code 999,
     * its Status text. It then merges the record into local preferences and broadcasts
     * registrationStatus, so listeners can go on to getProviderRegistrationStatusCode or
     * executeProviderStatus.
     */
    public void getProviderStatus() {
        final String API_EXTENSION = "Provider";

        /* API Call */
        dataController.sendAPIrequestGET(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, API_EXTENSION, APIRequestMethod.GET);

                /* Initialize to None */
                providerRegistrationStatusCode = 0;

                // A null body opens the disconnect alert, built from two strings looked up through
                // WeyiUIElementHandler and joined by a newline. No registrationStatus broadcast is
                // sent in this case.
                if (responseString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiLogin......", false);
                    }
                    Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                    goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.first_disconnect_3)) +
                            '\n' + WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.first_disconnect_4)));
                    goToErrorIntent.putExtra("1013", true);
                    mActivity.startActivity(goToErrorIntent);
                } else {
                    /* Convert String response to JSON and parse. */
                    JSONObject resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(
                            responseString);
                    try {
                        if (!resp.isNull("RegistrationStatusCodeId")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("RegistrationStatusCodeId received...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // Example: a body with RegistrationStatusCodeId 3 stores 3, which
                            // executeProviderStatus routes to ProfileActivity. Only code 999 also
                            // reads Status, so a provider moving from 999 to another code keeps
                            // its old Status text in Providerstatus.
                            providerRegistrationStatusCode = resp.getInt("RegistrationStatusCodeId");
                            if (providerRegistrationStatusCode == 999 && !resp.isNull("Status")) {
                                Providerstatus = resp.getString("Status");
                            }

                            // Local records are refreshed only when a status code is present; a
                            // body with only a Description, or with neither field, leaves the
                            // stored provider untouched.
                            updateClientLocalRecords(resp);
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("ClientStatus Code: " + providerRegistrationStatusCode,
                                        'i', "Weyi-WeyiLogin......", false);
                            }

                        } else if (!resp.isNull("Description")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("No RegistrationStatusCodeId found...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                        }
                    } catch (JSONException e1) {
                        // A JSON error leaves providerRegistrationStatusCode at the value it had
                        // reached, which is 0 if getInt was the call that failed, and control
                        // still falls through to the broadcast.
                        logExceptions(e1, null, false, false);
                    }
                    /* Issue broadcast */
                    Intent registrationstatus = new Intent("com.galtevex.weyiandroid.provider.registrationStatus");
                    // Sent for every non-null body, including error descriptions and parse
                    // failures, so receivers have to handle a code of 0 as well as real status
                    // values.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(registrationstatus);
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                // A failed request is only logged. No registrationStatus broadcast follows, so
                // screens waiting for it get nothing from this path.
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, API_EXTENSION);
    }

    /**
     * Requests the user interface update file for the stored UI element version
     * (falling back to the default version when none is stored) and installs it.
     */
    public void getUIElementUpdates() {
        // A stored version of 0 is replaced by the fixed default and saved, whether or not this is
        // a debug build. The first request therefore never asks for version 0, and later runs use
        // whatever version has been saved since.
        int lastUpdateVersion = dataController.getUIElementVersion();
        if (lastUpdateVersion == 0 && isDebug) {
            lastUpdateVersion = 9264;
            dataController.setUIElementVersion(lastUpdateVersion);
        } else if (lastUpdateVersion == 0 && !isDebug) {
            lastUpdateVersion = 9264;
            dataController.setUIElementVersion(lastUpdateVersion);
        }
        // Example: a stored version of 12 gives the path UIElement/Provider/Android/12.
        final String urlExtension = "UIElement/Provider/Android/" + lastUpdateVersion;

        dataController.sendAPIrequestGET(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.GET);
                // A null or null-text body is not treated as an error. null is still handed to
                // updateUIElement, so the file update step is attempted either way and the company
                // step can still follow.
                if (responseString != null && !responseString.equalsIgnoreCase("null")) {
                    updateUIElement(responseString);
                } else {
                    updateUIElement(null);
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, urlExtension);
    }

    /**
     * Hands the raw JSON, or null, to DataController for installation. Only when DataController
     * reports completion does the company-specific update run, with isAfterLogin false, so that
     * chain ends in the uiElementUpdate broadcast rather than opening the splash page.
     */
    private void updateUIElement(final String json) {
        dataController.updateUIElementFiles(new UIElementUpdateListener() {
            @Override
            public void onResponseUIElementUpdateComplete() {
                // This call is the only link from the general UI element update to the company
                // update, so removing or reordering it stops the uiElementUpdate broadcast for
                // pre-login refreshes.
                getUIElementCompanyUpdates(false);
            }

            @Override
            public void onError(String errormessage) {
                // A failed install stops the chain here: the company update and its broadcast are
                // not run.
                WeyiLoggingHandler.getInstance().sendLogToHandler("UpdateUIElementFiles failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, json);
    }

    /**
     * Logs into Weyi Mobile Service with a company code. If successful, it sets the session token.
     *
     * @param username    - the name value pair (usually the email)
     * @param pwd         - the password value name pair
     * @param companyCode - the company code
     * @return success flag - if true, this method was successful.
     */
    public boolean signInCompany(String username, String pwd, String companyCode) {
        success = false;
        // The circle starts before the request is built. It is hidden only by onProgressIncrement
        // once the reported progress reaches 100, so any path that never reports 100 leaves it
        // visible.
        startProgressCircle();
        /* Assemble the request/data to be sent */
        final String urlExtension = "Provider/LoginCompany/" + dataController.getSystemLanguageId();
        // Both sign-in methods post to the same LoginCompany path with the system language id.
        // They differ in where CompanyCode comes from and in what follows a token.
        JSONObject bodydata = new JSONObject();
        try {
            bodydata.put("Email", username);
            bodydata.put("Password", pwd);
            // SupportNewUrl is sent as true on every call; the token branch of the callback then
            // reads NewURL and the error branch reads AdditionalInfo as a possible new API url.
            bodydata.put("SupportNewUrl", true);
            bodydata.put("CompanyCode", companyCode);
        } catch (JSONException e) {
            // A put failure is only logged, and the request is still sent with whichever fields
            // were added before the failure.
            logExceptions(e, null, false, false);
        }

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);

                // A null body shows an alert with the warning title text and leaves the session
                // token and counters unchanged.
                if (responseString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiLogin......", false);
                    }
                    Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                    goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.warning_title)));
                    mActivity.startActivity(goToErrorIntent);
                } else {
                    /* Convert String response to JSON and parse. */
                    JSONObject resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(
                            responseString);
                    try {
                        if (!resp.isNull("Token")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Token received...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // The token is stored before NewURL and the notification address are
                            // applied and before getUIElementCompanyUpdates is called.
                            dataController.setSessionToken(resp.get("Token").toString());
                            // Recording the email here lets a later getProviderStatus notice a
                            // change of user and clear the stored photo of the previous one.
                            signinEmail = username;

                            if (!resp.isNull("NewURL")) {
                                String newURL = resp.getString("NewURL");
                                // NewURL goes through the string overload, which has no host check
                                // and stores the trimmed value as the API url.
                                checkForAPIUrlUpdate(newURL);
                            }

                            if (!resp.isNull("NotificationServerIP")) {
                                String NSIP = resp.getString("NotificationServerIP");
                                Log.i("WEYIDCTRL", String.valueOf(NSIP));
                                // The notification server address is stored as received; a
                                // response without it keeps the earlier value.
                                dataController.setnotificationIp(NSIP);
                            }

                            success = true;
                            // With isAfterLogin true, the stored company version is reset to 0,
                            // the whole company UI set is requested, and SplashActivity opens once
                            // it is installed. Without a stored company code, the install step
                            // runs with null instead of a request.
                            getUIElementCompanyUpdates(true);
                        } else if (!resp.isNull("Description")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("No Token found...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }

                            // With AdditionalInfo present, the url check runs first. For an https
                            // url on the expected host it already stores that url as the API url,
                            // even when the attempt count then refuses the retry.
                            if (!resp.isNull("AdditionalInfo")) {
                                // Example: with the count at 1 the check passes and 1 % 5 is 1, so
                                // the count becomes 2 and the same credentials are sent again.
                                // When the count reaches 5 the retry is refused, and outside debug
                                // builds the alert shows Description and AdditionalInfo.
                                if (checkForAPIUrlUpdate(resp) && signInAttemptCount % 5 != 0) {
                                    signInAttemptCount++;
                                    signInCompany(username, pwd, companyCode);
                                } else if (isDebug) {
                                    final Intent goToESPPage = new Intent(mContext, AlertDialogActivity.class);
                                    goToESPPage.putExtra("1001",
                                            "This is a test version of this application\nPlease use a test email to sign in.");
                                    goToESPPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.startActivity(goToESPPage);
                                } else {
                                    // Advancing the count here moves 5 to 6, which lets the next
                                    // sign-in attempt retry again, because 6 % 5 is 1.
                                    signInAttemptCount++;
                                    Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                    goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    goToError.putExtra("1001", resp.get("Description").toString() +
                                            '\n' + resp.get("AdditionalInfo").toString());
                                    mActivity.startActivity(goToError);
                                }
                            } else {
                                // An error body without AdditionalInfo shows only Description and
                                // does not touch the counter.
                                Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToError.putExtra("1001", resp.get("Description").toString());
                                mActivity.startActivity(goToError);
                            }
                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // A body with neither Token nor Description gets the generic
                            // popup_alert_1 text.
                            Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                            goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.popup_alert_1)));
                            mActivity.startActivity(goToErrorIntent);
                        }
                    } catch (JSONException e1) {
                        // Any JSON read error in the branches above, including a get on a missing
                        // field, ends here. After logging, it shows the same generic alert as an
                        // unrecognised body.
                        logExceptions(e1, null, false, false);
                        Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                        goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goToErrorNextPage.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(
                                mActivity.getResources().getString(R.string.popup_alert_1)));
                        mActivity.startActivity(goToErrorNextPage);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int percentage) {
                // Only values of 100 or more hide the circle; lower values leave it running.
                if (percentage >= 100) {
                    stopProgressCircle();
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                // A transport failure is only logged. No alert is shown and success stays false.
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }
        }, urlExtension, bodydata);

        return success;
    }

    /**
     * Requests the company-specific user interface update file and installs it.
     * isAfterLogin is true for calls right after signing in (the company version is
     * reset to 0 first) and false for periodic updates before signing in.
     */
    private void getUIElementCompanyUpdates(final boolean isAfterLogin) {
        // After login the stored company version is set to 0 and 0 is sent, so the server is asked
        // for its whole set. Otherwise the version stored by the last install is sent.
        int lastUpdateCompanyVersion = 0;
        if (!isAfterLogin) {
            lastUpdateCompanyVersion = dataController.getUIElementCompanyVersion();
        } else {
            dataController.setUIElementCompanyVersion(0);
        }

        final String verifiedCompanyCode = dataController.getCompanyCode();
        // Without a company code no request is made. The install step runs with null, which on
        // completion still broadcasts uiElementUpdate or opens the splash page.
        if (verifiedCompanyCode == null || verifiedCompanyCode.equalsIgnoreCase("")) {
            updateUIElementCompany(null, isAfterLogin);
        } else {
            // Example: code ACME with stored version 7 gives
            // UIElementCompany/List?CompanyCode=ACME&ApplicationTypeCodeId=2&DeviceTypeCodeId=2&UIElementCompanyVersion=7.
            // The code is appended exactly as stored.
            final String urlExtension = "UIElementCompany/List"
                    + "?" + "CompanyCode" + "=" + verifiedCompanyCode
                    + "&" + "ApplicationTypeCodeId" + "=" + 2
                    + "&" + "DeviceTypeCodeId" + "=" + 2
                    + "&" + "UIElementCompanyVersion" + "=" + String.valueOf(lastUpdateCompanyVersion);

            dataController.sendAPIrequestGET(new APICommunicationListener() {
                @Override
                public void onResponseAPICommunication(int responseCode, String responseString) {
                    debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.GET);
                    // As in getUIElementUpdates, a null or null-text body is passed on as null, so
                    // the install step and its completion handling are still attempted.
                    if (responseString != null && !responseString.equalsIgnoreCase("null")) {
                        updateUIElementCompany(responseString, isAfterLogin);
                    } else {
                        updateUIElementCompany(null, isAfterLogin);
                    }
                }

                /**
                 * Fetches the server failure
                 *
                 * @param errormessage the one line description of the failure event
                 */
                @Override
                public void onError(final String errormessage) {
                    // On a transport failure neither the broadcast nor the splash page follows, so
                    // a signInCompany that reached this point leaves the user on the current
                    // screen even though a token is stored.
                    WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestGet failed: " + errormessage,
                            'e', "Weyi-WeyiLogin......", true);
                }

                @Override
                public void onProgressIncrement(int percentage) {

                }
            }, urlExtension);
        }
    }

    /**
     * Last step of both update chains. When the company files are installed, a pre-login run
     * broadcasts uiElementUpdate and a post-login run opens SplashActivity.
     */
    private void updateUIElementCompany(final String json, final boolean isAfterLogin) {
        dataController.updateUIElementCompanyFiles(new UIElementUpdateListener() {
            @Override
            public void onResponseUIElementUpdateComplete() {
                if (!isAfterLogin) {
                    Intent uiElementUpdateIntent = new Intent("com.galtevex.weyiandroid.provider.uiElementUpdate");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(uiElementUpdateIntent);
                } else {
                    Intent goToNextPage = new Intent(mContext, SplashActivity.class);
                    // The splash page is started without NEW_TASK and without finishing mActivity,
                    // unlike the routing in executeProviderStatus.
                    mActivity.startActivity(goToNextPage);
                }
            }

            @Override
            public void onError(String errormessage) {
                // An install error is only logged, so a post-login run never reaches the splash
                // page from here.
                WeyiLoggingHandler.getInstance().sendLogToHandler("UpdateUIElementFiles failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, json);
    }

    /**
     * Logs into Weyi Mobile Service. If successful, it sets the session token.
     *
     * @param username - the name value pair (usually the email)
     * @param pwd      - the password value name pair
     * @return success flag - if true, this method was successful.
     */
    public boolean signIn(String username, String pwd) {
        // Sends the same request as signInCompany, but the company code comes from the CompanyCode
        // string resource, and a token leads straight to SplashActivity without a company UI
        // update.
        success = false;
        startProgressCircle();
        /* Assemble the request/data to be sent */
        final String urlExtension = "Provider/LoginCompany/" + dataController.getSystemLanguageId();
        JSONObject bodydata = new JSONObject();
        try {
            bodydata.put("Email", username);
            bodydata.put("Password", pwd);
            bodydata.put("SupportNewUrl", true);
            // Because the code is read from the app's resources, every signIn call sends the same
            // company code, whatever code is stored in DataController.
            bodydata.put("CompanyCode", mContext.getString(R.string.CompanyCode));
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);

                if (responseString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiLogin......", false);
                    }
                    Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                    goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.warning_title)));
                    mActivity.startActivity(goToErrorIntent);
                } else {
                    /* Convert String response to JSON and parse. */
                    JSONObject resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(
                            responseString);
                    try {
                        if (!resp.isNull("Token")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Token received...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // The token is stored before anything else in this branch, so it is in
                            // place by the time SplashActivity starts below.
                            dataController.setSessionToken(resp.get("Token").toString());
                            signinEmail = username;

                            if (!resp.isNull("NewURL")) {
                                String newURL = resp.getString("NewURL");
                                checkForAPIUrlUpdate(newURL);
                            }

                            if (!resp.isNull("NotificationServerIP")) {
                                String NSIP = resp.getString("NotificationServerIP");
                                Log.i("WEYIDCTRL", String.valueOf(NSIP));
                                dataController.setnotificationIp(NSIP);
                            }
                            // The splash page opens before success is set; both happen only in the
                            // token branch.
                            Intent goToSplashPage = new Intent(mContext, SplashActivity.class);
                            mActivity.startActivity(goToSplashPage);
                            success = true;
                        } else if (!resp.isNull("Description")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("No Token found...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }

                            if (!resp.isNull("AdditionalInfo")) {
                                // Shares signInAttemptCount with signInCompany, so retries used by
                                // one reduce those left for the other. Example: after company
                                // retries have left the count at 3, signIn can retry at 3 and 4
                                // and is refused at 5.
                                if (checkForAPIUrlUpdate(resp) && signInAttemptCount % 5 != 0) {
                                    signInAttemptCount++;
                                    // The retry calls signIn again after the url check has stored
                                    // the new API url. That call restarts the circle and resets
                                    // success before sending.
                                    signIn(username, pwd);
                                } else if (isDebug) {
                                    final Intent goToESPPage = new Intent(mContext, AlertDialogActivity.class);
                                    goToESPPage.putExtra("1001",
                                            "This is a test version of this application\nPlease use a test email to sign in.");
                                    goToESPPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.startActivity(goToESPPage);
                                } else {
                                    signInAttemptCount++;
                                    Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                    goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    goToError.putExtra("1001", resp.get("Description").toString() +
                                            '\n' + resp.get("AdditionalInfo").toString());
                                    mActivity.startActivity(goToError);
                                }
                            } else {
                                Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToError.putExtra("1001", resp.get("Description").toString());
                                mActivity.startActivity(goToError);
                            }
                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                            goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.popup_alert_1)));
                            mActivity.startActivity(goToErrorIntent);
                        }
                    } catch (JSONException e1) {
                        logExceptions(e1, null, false, false);
                        Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                        goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goToErrorNextPage.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(
                                mActivity.getResources().getString(R.string.popup_alert_1)));
                        mActivity.startActivity(goToErrorNextPage);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int percentage) {
                if (percentage >= 100) {
                    stopProgressCircle();
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }
        }, urlExtension, bodydata);

        return success;
    }

    /**
     * Logs out of Weyi Mobile Service. Resets the UI element info and, once the
     * server responds, clears the session token.
     */
    public void signOut() {
        // The local UI element data and the company info are reset before the logout request is
        // sent, so they are cleared even when the request fails.
        final String urlExtension = "Provider/Logout/";
        Boolean success = true;

        /* Assemble the request/data to be sent */
        JSONObject bodydata = new JSONObject();

        WeyiUIElementHandler.getInstance().resetAllInfo();
        WeyiUIElementCompanyTask.resetCompanyInfo(mContext);

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);
                // Any response, whatever its status, clears the session token by setting it to an
                // empty string.
                dataController.setSessionToken("");
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                // On a transport failure only the log entry is written and the session token is
                // kept.
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, urlExtension, bodydata);
    }

    /**
     * Sends a password reset request based on the email address provided.
     * On success it opens the reset password page with the request ID.
     *
     * @param email              the email address of the account for the request.
     * @param notificationCodeId the notification option used to deliver the code
     */
    public void passwordResetRequest(String email, int notificationCodeId) {
        // Unlike signOut, this request shows the progress circle. It is hidden by
        // onProgressIncrement once progress reaches 100.
        startProgressCircle();
        Boolean success = true;
        // Example: a system language id of 2 gives Provider/PasswordResetRequest/2.
        final String urlExtension = "Provider/PasswordResetRequest/" + dataController.getSystemLanguageId();

        /* Assemble the request/data to be sent */
        JSONObject bodydata = new JSONObject();
        try {
            bodydata.put("Email", email);
            // NotificationOptionCodeId is passed through unchanged from the caller, and
            // CompanyCode comes from the same resource string that signIn uses.
            bodydata.put("NotificationOptionCodeId", notificationCodeId);
            bodydata.put("SupportNewUrl", true);
            bodydata.put("CompanyCode", mContext.getString(R.string.CompanyCode));

        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);
                // A null body shows the network issue alert and does not change
                // passwordResetAttemptCount.
                if (responseString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiLogin......", false);
                    }
                    Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                    goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.network_issue_alert_1)));
                    mActivity.startActivity(goToErrorIntent);
                } else {
                    /* Convert String response to JSON and parse. */
                    JSONObject resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(
                            responseString);
                    try {
                        if (!resp.isNull("PwdResetRequestId")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Password reset request ID received...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // In debug builds getString throws when VerificationCode is missing.
                            // That sends control to the catch and its unknown-error alert, even
                            // though a request id arrived.
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Verification Code: " + resp.getString("VerificationCode"),
                                        'i', "Weyi-WeyiLogin......", false);
                            }

                            /* Open the reset password page */
                            final Intent goToNextPage = new Intent(mContext, RequestResetPasswordActivity.class);
                            // The request id travels to RequestResetPasswordActivity as an int
                            // extra; passwordReset later needs it together with the verification
                            // code.
                            goToNextPage.putExtra("1011", resp.getInt("PwdResetRequestId"));

                            // NewURL is applied before the page opens, so the follow-up
                            // passwordReset call goes to the url stored here.
                            if (!resp.isNull("NewURL")) {
                                String newURL = resp.getString("NewURL");
                                checkForAPIUrlUpdate(newURL);
                            }

                            mActivity.startActivity(goToNextPage);

                        } else if (!resp.isNull("Description")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("No request ID found...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }

                            if (!resp.isNull("AdditionalInfo")) {
                                // Uses its own counter. Example: counts 1 to 4 retry, and 5 is
                                // refused; the non-debug branch then moves the count to 6, so the
                                // next failed request can retry again.
                                if (checkForAPIUrlUpdate(resp) && passwordResetAttemptCount % 5 != 0) {
                                    passwordResetAttemptCount++;
                                    // The retry calls passwordResetRequest again with the same
                                    // email and notification option, after the url check has
                                    // stored the new API url.
                                    passwordResetRequest(email, notificationCodeId);
                                } else if (isDebug) {
                                    Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                    goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    goToError.putExtra("1001", "This is a test version of this application\nPlease use a test email to request a password reset.");
                                    mActivity.startActivity(goToError);
                                } else {
                                    passwordResetAttemptCount++;
                                    Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                    goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    goToError.putExtra("1001", resp.get("Description").toString() +
                                            '\n' + resp.get("AdditionalInfo").toString());
                                    mActivity.startActivity(goToError);
                                }
                            } else {
                                Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToError.putExtra("1001", resp.get("Description").toString());
                                mActivity.startActivity(goToError);
                            }
                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // A body with neither PwdResetRequestId nor Description gets the
                            // unknown_error text.
                            Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                            goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.unknown_error)));
                            mActivity.startActivity(goToErrorIntent);
                        }
                    } catch (JSONException e1) {
                        logExceptions(e1, null, false, false);
                        Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                        goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goToErrorNextPage.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(
                                mActivity.getResources().getString(R.string.unknown_error)));
                        mActivity.startActivity(goToErrorNextPage);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int percentage) {
                if (percentage >= 100) {
                    stopProgressCircle();
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }
        }, urlExtension, bodydata);
    }

    /**
     * Changes an account password using the info from an earlier successful
     * password reset request. After a successful reset (code 200) it opens
     * the login page.
     *
     * @param pwdResetRequestId the ID of the original request given
     * @param verificationCode  the verification code on the phone given from server
     * @param newPassword       the new password
     */
    public void passwordReset(int pwdResetRequestId, String verificationCode, String newPassword) {
        // The local success value is not returned or read; the outcome is shown only through the
        // screens opened in the callback.
        startProgressCircle();
        Boolean success = true;
        final String urlExtension = "Provider/PasswordReset/" + dataController.getSystemLanguageId();

        /* Assemble the request/data to be sent */
        JSONObject bodydata = new JSONObject();
        try {
            // The id and code are sent exactly as given, so the caller must pass the id from the
            // earlier request and the code the user received.
            bodydata.put("PwdResetRequestId", pwdResetRequestId);
            bodydata.put("VerificationCode", verificationCode);
            bodydata.put("Pwd", newPassword);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);
                // Only status 200 counts as success. The body is not read in that case, and the
                // login page opens without finishing mActivity.
                if (responseCode == 200) {
                    //Return to login page
                    final Intent goToNextPage = new Intent(mContext, LoginActivity.class);
                    mActivity.startActivity(goToNextPage);
                } else {
                    /* Convert String response to JSON and parse. */
                    JSONObject resp = null;
                    // Any other status goes to parsing, whatever the body holds; there is no
                    // separate null-body branch here.
                    resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(
                            responseString);
                    try {
                        if (!resp.isNull("Description")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Password reset failed to send...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }

                            // With AdditionalInfo the alert shows Description and AdditionalInfo
                            // on two lines. No url check or retry is done here, unlike in
                            // passwordResetRequest and the sign-in methods.
                            if (!resp.isNull("AdditionalInfo")) {
                                Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                                goToErrorNextPage.putExtra("1001", resp.get("Description").toString() +
                                        '\n' + resp.get("AdditionalInfo").toString());
                                goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(goToErrorNextPage);
                            } else {
                                Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                                goToErrorNextPage.putExtra("1001", resp.get("Description").toString());
                                goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(goToErrorNextPage);
                            }
                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // A non-200 body without Description gets the unknown_error text.
                            Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                            goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.unknown_error)));
                            mActivity.startActivity(goToErrorIntent);
                        }
                    } catch (JSONException e1) {
                        logExceptions(e1, null, false, false);
                        Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                        goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goToErrorNextPage.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.unknown_error)));
                        mActivity.startActivity(goToErrorNextPage);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int percentage) {
                if (percentage >= 100) {
                    stopProgressCircle();
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }
        }, urlExtension, bodydata);
    }

    /**
     * Returns the registration status code received by the last provider status
     * request (0 if none was received).
     *
     * @return the provider registration status code
     */
    public int getProviderRegistrationStatusCode() {
        return this.providerRegistrationStatusCode;
    }

    /**
     * Routes user to another activity based on the value of the 'Provider Status Code'
     *
     * @param status Provider-passed status code
     */
    public void executeProviderStatus(int status) {
        // Stored preferences are read first because status 2 needs the stored phone number. If
        // reading throws, the fresh Provider built on the line below is used, and its phone value
        // goes out instead.
        WeyiPreference wp = new WeyiPreference(mContext);
        Provider k = new Provider();
        try {
            k = wp.getPreferences();
        } catch (Exception e2) {
            logExceptions(e2, null, false, false);
        }

        // Each branch starts one screen and then finishes mActivity, so the calling screen is
        // replaced. Code 0 and any unlisted code both lead to StartActivity.
        switch (status) {
            case 0:
                //goto start page
                final Intent goToPage0 = new Intent(mContext, StartActivity.class);
                mActivity.startActivity(goToPage0);
                mActivity.finish();
                break;
            case 1:
                //goto registration page
                final Intent goToPage1 = new Intent(mContext, RegistrationActivity.class);
                mActivity.startActivity(goToPage1);
                mActivity.finish();
                break;
            case 2:// validation code page
                final Intent goToPage2 = new Intent(mContext, CodeVerificationActivity.class);
                // The stored phone number goes to CodeVerificationActivity under the same key that
                // requestVerificationCode uses for its phone extra.
                goToPage2.putExtra("1004", k.m_tel);
                mActivity.startActivity(goToPage2);
                mActivity.finish();
                break;
            case 3://profile creation
                final Intent goToPage3 = new Intent(mContext, ProfileActivity.class);
                mActivity.startActivity(goToPage3);
                mActivity.finish();
                break;
            case 4://language skills
                final Intent goToPage4 = new Intent(mContext, LanguageSkillActivity.class);
                mActivity.startActivity(goToPage4);
                mActivity.finish();
                break;
            // Statuses 4 and 5 open the same page.
            case 5://language skills
                final Intent goToPage5 = new Intent(mContext, LanguageSkillActivity.class);
                mActivity.startActivity(goToPage5);
                mActivity.finish();
                break;
            case 6://service area pick
                final Intent goToPage6 = new Intent(mContext, ServiceActivity.class);
                mActivity.startActivity(goToPage6);
                mActivity.finish();
                break;
            case 999:
                //go to main page
                final Intent goToPageMainPage = new Intent(mContext, MainPageActivityLite.class);

                // The two checks are independent, and each compares the whole string ignoring
                // case. A status matching neither opens the main page with no ProviderInService
                // extra and leaves the in-service flag unchanged.
                if (Providerstatus.equalsIgnoreCase("TIS: DPT In Service")) {
                    /* DPT in service state detected */
                    dataController.setInserviceBool(true);
                    // For the DPT status the extra holds the short form DPT, while the request
                    // status passes its full text.
                    goToPageMainPage.putExtra("ProviderInService", "DPT");

                }

                if (Providerstatus.equalsIgnoreCase("TIS: Request In Service")) {
                    /* Request state detected */
                    dataController.setInserviceBool(true);
                    goToPageMainPage.putExtra("ProviderInService", "TIS: Request In Service");

                }
                // Because Providerstatus is only written for code 999 responses, the text checked
                // here comes from the most recent 999 response seen by this instance.
                mActivity.startActivity(goToPageMainPage);
                mActivity.finish();
                break;
            default:
                final Intent goToPageOTHER = new Intent(mContext, StartActivity.class);
                mActivity.startActivity(goToPageOTHER);
                mActivity.finish();
                break;
        }
    }

    /**
     * Sets the local API url to the given (trimmed) url string.
     *
     * @param additionalInfo the new API url
     * @return always true
     */
    private boolean checkForAPIUrlUpdate(String additionalInfo) {
        // Used for NewURL and server list urls. There is no host check, and the trimmed string is
        // stored each time, so the method returns true whenever it returns.
        boolean updated = false;
        // prefix drops the last two characters and is used only in the debug log line; the input
        // needs at least two characters for this substring.
        String prefix = additionalInfo.substring(0, additionalInfo.length() - 2);
        if (isDebug) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("AdditionalInfo is: " + additionalInfo + " Prefix is: " + prefix,
                    'i', "Weyi-WeyiLogin......", false);
        }
        String newURL = additionalInfo.trim();

        if (isDebug) {
            // The attempt number in this log is signInAttemptCount, even when the call comes from
            // getWebServer, register or password reset.
            WeyiLoggingHandler.getInstance().sendLogToHandler("Prefix matched 'https://www.sample-host.example', setting new API Url to: " + newURL +
                    " Attempt: " + signInAttemptCount, 'i', "Weyi-WeyiLogin......", false);
        }
        dataController.setURLforLocalAPI(newURL);
        updated = true;
        return updated;
    }

    /**
     * Sets the local API url to the (trimmed) AdditionalInfo field of an error JSON
     * when it is an https url on the 'https://www.sample-host.example' host.
     *
     * @param existing JSONObject input from error JSON
     * @return true if the url is updated, false if AdditionalInfo could not be read
     * or is not an https url on that host
     */
    private boolean checkForAPIUrlUpdate(JSONObject existing) {

        // Used for error bodies. AdditionalInfo is trimmed and stored as the API url only when
        // isAPIHostUrl accepts it, and the result tells the caller whether to retry.
        boolean updated = false;
        try {
            // get throws when AdditionalInfo is absent, and the catch then returns false; each
            // caller checks isNull on that field first.
            String additionalInfo = existing.get("AdditionalInfo").toString();
            // AdditionalInfo needs at least two characters for this substring, and the prefix
            // again only feeds the debug log.
            String prefix = additionalInfo.substring(0, additionalInfo.length() - 2);
            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("AdditionalInfo is: " + additionalInfo + " Prefix is: " + prefix,
                        'i', "Weyi-WeyiLogin......", false);
            }
            String newURL = additionalInfo.trim();
            if (!isAPIHostUrl(newURL)) {
                return false;
            }

            if (isDebug) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Prefix matched 'https://www.sample-host.example', setting new API Url to: " + newURL +
                        " Attempt: " + signInAttemptCount, 'i', "Weyi-WeyiLogin......", false);
            }
            dataController.setURLforLocalAPI(newURL);
            updated = true;
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }
        return updated;
    }

    /**
     * Parses the text with java.net.URI and accepts it only when the scheme is https and the host
     * equals the expected host, both ignoring case. A subdomain such as api.sample-host.example
     * does not match, and a syntax error gives false.
     */
    private static boolean isAPIHostUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "www.sample-host.example".equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Merges a provider status response into the stored Provider. The stored record is loaded,
     * each handled field that is non-null in the response overwrites its value, and the result is
     * saved, so fields absent from the response keep their old values.
     */
    private void updateClientLocalRecords(JSONObject providerStatusJSON) {
        Provider kk = new Provider();
        WeyiPreference wp = new WeyiPreference(mContext);
        try {
            // If loading fails, a blank Provider is used, and the save below then writes only the
            // fields found in this response.
            kk = wp.getPreferences();
        } catch (Exception e2) {
            logExceptions(e2, null, false, false);
        }

        // The user check runs before Email is overwritten further down, so it compares the new
        // sign-in with the previously stored user. A null signinEmail, as on an instance that has
        // not signed in, skips the check and keeps the photo.
        try {
            //checks if email is different from last user that signed in
            if (signinEmail != null && !signinEmail.equalsIgnoreCase(kk.m_email)) {
                //reset old user's image
                kk.setM_photo(null);
            }

            if (!providerStatusJSON.isNull("Id")) {
                // getInt throws JSONException if Id is not numeric. That ends the merge before the
                // save, so no field from this response is stored.
                kk.setM_id(providerStatusJSON.getInt("Id"));
            }

            if (!providerStatusJSON.isNull("Name")) {
                kk.setM_name(providerStatusJSON.getString("Name"));
            }

            if (!providerStatusJSON.isNull("Email")) {
                kk.setM_email(providerStatusJSON.getString("Email"));
            }

            if (!providerStatusJSON.isNull("RegionId")) {
            }

            if (!providerStatusJSON.isNull("RegionShortCode")) {
                // The stored country is taken from RegionShortCode, not from a field named
                // country.
                kk.setM_country(providerStatusJSON.getString("RegionShortCode"));
            }

            if (!providerStatusJSON.isNull("MobilePhone")) {
                kk.setM_tel(providerStatusJSON.getString("MobilePhone"));
            }

            if (!providerStatusJSON.isNull("Password")) {
                // Like the other copied fields, the password is only overwritten when the response
                // carries a non-null value, so a response without it keeps the stored one.
                kk.setM_pwd(providerStatusJSON.getString("Password"));
            }

            if (!providerStatusJSON.isNull("FacebookEmail")) {
            }

            if (!providerStatusJSON.isNull("StatusCodeId")) {
            }

            if (!providerStatusJSON.isNull("Status")) {
            }

            if (!providerStatusJSON.isNull("RegistrationStatusCodeId")) {
            }


            /* Store Changed preference settings. */
            wp.save(kk);

        } catch (JSONException e) {
            // Either catch logs the error and skips the save, leaving the stored record as it was
            // before this response.
            logExceptions(e, null, false, false);
        } catch (Exception e) {
            logExceptions(e, null, false, false);
        }
    }

    /**
     * Registers a new account using the info given. After a successful operation
     * it stores the account locally and opens the confirmation dialog.
     *
     * @param username    the email for the account
     * @param prefix      the phone number prefix shown to the user
     * @param phoneNumber the mobile phone number
     * @param password    the password for the account
     * @param regionId    the region of the account
     * @return always true
     */
    public boolean register(String username, String prefix, String phoneNumber, String password, int regionId) {
        // The circle is hidden only by onProgressIncrement once progress reaches 100, as in the
        // other posting methods.
        startProgressCircle();
        Boolean success = true;
        mContext.getResources().getConfiguration().locale.getCountry();
        ((TelephonyManager) (mActivity.getSystemService(Context.TELEPHONY_SERVICE))).getNetworkCountryIso();

        // Example: a language id of 2 gives Provider/Register/2. The body sends CountryCode as the
        // fixed text CN whatever regionId is.
        final String urlExtension = "Provider/Register/" + dataController.getSystemLanguageId();

        /* Assemble the request/data to be sent */
        JSONObject bodydata = new JSONObject();
        try {
            bodydata.put("Email", username);
            bodydata.put("RegionId", regionId);
            bodydata.put("MobilePhone", phoneNumber);
            bodydata.put("Password", password);
            bodydata.put("CountryCode", "CN");
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
        }

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);

                // A null body shows an alert built from the termsCon_1 string and stores nothing.
                if (responseString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiLogin......", false);
                    }
                    Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                    goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.termsCon_1)));
                    mActivity.startActivity(goToErrorIntent);
                } else {
                    /* Convert String response to JSON and parse. */
                    JSONObject resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(
                            responseString);
                    try {
                        if (!resp.isNull("Token")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Token received...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // When a token arrives, the email, password and phone number are
                            // written to the keychain through Utilities and the new-registration
                            // flag is set, before the url and notification address updates.
                            dataController.setSessionToken(resp.get("Token").toString());
                            Provider k = new Provider();
                            k.setM_email(username);
                            k.setM_pwd(password);
                            k.setM_tel(phoneNumber);
                            // This keychain entry is what getProviderFromLocal and loginOrNot read
                            // back later.
                            util.storeToKeyChain(k);
                            dataController.setNewRegistration(true);

                            if (!resp.isNull("NewURL")) {
                                String newURL = resp.getString("NewURL");
                                checkForAPIUrlUpdate(newURL);
                            }

                            if (!resp.isNull("NotificationServerIP")) {
                                String NSIP = resp.getString("NotificationServerIP");
                                dataController.setnotificationIp(NSIP);
                            }

                            // Both extras carry the prefix and number joined by a space. For
                            // regionId 222 the number first goes through formatUSPhoneNumber, so
                            // 5551234567 with a prefix of 12 becomes 12 (555) 123-4567.
                            final Intent goToNextPage = new Intent(mContext, ConfirmationDialogActivity.class);
                            //Check if phone number is from United States, then format digits
                            if (regionId == 222) {
                                goToNextPage.putExtra("1002", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.register_14)) + prefix + " " + formatUSPhoneNumber(phoneNumber));
                                goToNextPage.putExtra("1004", prefix + " " + formatUSPhoneNumber(phoneNumber));
                            } else {
                                goToNextPage.putExtra("1002", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.register_14)) + prefix + " " + phoneNumber);
                                goToNextPage.putExtra("1004", prefix + " " + phoneNumber);
                            }

                            mActivity.startActivity(goToNextPage);

                        } else if (!resp.isNull("Description")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("No Token found...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }

                            if (!resp.isNull("AdditionalInfo")) {
                                // Retries at once with the same arguments whenever the url check
                                // accepts AdditionalInfo. No attempt counter is kept for
                                // registration, unlike sign-in and password reset.
                                if (checkForAPIUrlUpdate(resp)) {
                                    register(username, prefix, phoneNumber, password, regionId);
                                } else {
                                    Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                    goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    goToError.putExtra("1001", resp.get("Description").toString() +
                                            '\n' + resp.get("AdditionalInfo").toString());
                                    mActivity.startActivity(goToError);
                                }
                            } else {
                                Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToError.putExtra("1001", resp.get("Description").toString());
                                mActivity.startActivity(goToError);
                            }
                        } else {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Failed to properly identify JSON response...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            // A body with neither Token nor Description gets the unknown_error
                            // text.
                            Intent goToErrorIntent = new Intent(mContext, AlertDialogActivity.class);
                            goToErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            goToErrorIntent.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.unknown_error)));
                            mActivity.startActivity(goToErrorIntent);
                        }
                    } catch (JSONException e1) {
                        logExceptions(e1, null, false, false);
                        Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                        goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goToErrorNextPage.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(
                                mActivity.getResources().getString(R.string.unknown_error)));
                        mActivity.startActivity(goToErrorNextPage);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int percentage) {
                if (percentage >= 100) {
                    stopProgressCircle();
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }
        }, urlExtension, bodydata);

        // The value returned is the local true set at the start and does not depend on the
        // response.
        return success;
    }

    /**
     * Cancels a new registration and clears the session token.
     *
     * @return always true
     */
    public boolean cancelRegistration() {
        // Posts an empty body and returns the local true, whatever the outcome.
        Boolean success = true;
        final String urlExtension = "Provider/RegisterCancel";

        /* Assemble the request/data to be sent */
        JSONObject bodydata = new JSONObject();

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);
                // Any response clears the token and the new-registration flag. On a transport
                // failure only the token is cleared, and the flag keeps its value.
                dataController.setSessionToken("");
                dataController.setNewRegistration(false);
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
                dataController.setSessionToken("");
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, urlExtension, bodydata);

        return success;
    }

    /**
     * Sends a request for the Weyi Server to start a validation code sequence.
     * When a validation code is issued and this is not a profile edit, it
     * directs the user to the code verification page.
     *
     * @param phoneNo       - the phone number that can receive text messages
     * @param isProfileEdit - true when called from a profile edit
     */
    public void requestVerificationCode(String phoneNo, final boolean isProfileEdit) {
        // The body is empty. phoneNo appears only in the debug log and as the extra for
        // CodeVerificationActivity.
        final String urlExtension = "Provider/MobileNumber/Validate";
        /* Assemble the request/data to be sent */
        JSONObject bodydata = new JSONObject();

        /* API Call */
        dataController.sendAPIrequestPOST(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.POST);

                // A null body is only logged, and only in debug builds; no alert is shown.
                if (responseString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...",
                                'i', "Weyi-WeyiLogin......", false);
                    }
                } else {
                    /* Convert String response to JSON and parse. */
                    JSONObject resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(responseString);
                    try {
                        // A body with neither ValidationCode nor Description ends silently, with
                        // no screen change.
                        if (!resp.isNull("ValidationCode")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Validation Code Received: " + resp.get("ValidationCode").toString(),
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Sending to Mobile Number: " + phoneNo,
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                            final Intent goToNextPage = new Intent(mContext, CodeVerificationActivity.class);
                            goToNextPage.putExtra("1004", phoneNo);
                            // For a profile edit the code is still requested, but the caller stays
                            // on its current screen.
                            if (!isProfileEdit) mActivity.startActivity(goToNextPage);

                        } else if (!resp.isNull("Description")) {

                            if (!resp.isNull("AdditionalInfo")) {
                                Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToError.putExtra("1001", resp.get("Description").toString() +
                                        '\n' + resp.get("AdditionalInfo").toString());
                                mActivity.startActivity(goToError);
                            } else {
                                Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToError.putExtra("1001", resp.get("Description").toString());
                                mActivity.startActivity(goToError);
                            }
                        }
                    } catch (JSONException e) {
                        logExceptions(e, null, false, false);
                        Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                        goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goToErrorNextPage.putExtra("1001",
                                WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.unknown_error)));
                        mActivity.startActivity(goToErrorNextPage);
                    }
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPost failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }

            @Override
            public void onProgressIncrement(int percentage) {

            }
        }, urlExtension, bodydata);
    }

    /**
     * Sends a validation code previously sent to the user so the server can
     * compare it to the originally sent code. On success the profile page is opened.
     *
     * @param valCode - the digit code from the validation text
     */
    public void confirmVerificationCode(String valCode) {
        startProgressCircle();
        final String urlExtension = "Provider/MobileNumber/Confirm";

        // A blank code never reaches the server. The alert is shown and the circle stopped at
        // once, because no progress callback would stop it on this path.
        if (Utilities.isBlank(valCode)) {
            Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
            goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToErrorNextPage.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(mActivity.getResources().getString(R.string.code_verification_7)));
            mActivity.startActivity(goToErrorNextPage);
            stopProgressCircle();
        } else {
            /* Assemble the request/data to be sent */
            JSONObject bodydata = new JSONObject();
            try {
                bodydata.put("ValidationCode", valCode);
            } catch (JSONException e) {
                logExceptions(e, null, false, false);
            }

            /* API Call */
            dataController.sendAPIrequestPUT(new APICommunicationListener() {
                @Override
                public void onResponseAPICommunication(int responseCode, String responseString) {
                    debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.PUT);
                    // Only status 200 counts as confirmed; the body is not read in that case.
                    if (responseCode == 200) {
                        //Go to profile page
                        final Intent goToNextPage = new Intent(mContext, ProfileActivity.class);
                        mActivity.startActivity(goToNextPage);
                    } else {
                        // A non-200 null body is only logged in debug builds, and a JSON body
                        // without Description shows nothing.
                        if (responseString == null) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler("Recieved NULL response, check internet and/or server connections...",
                                        'i', "Weyi-WeyiLogin......", false);
                            }
                        } else {
                            try {
                                JSONObject resp = null;
                                resp = (JSONObject) new JSONBuilder(mContext).parseStringToJSON(
                                        responseString);

                                if (!resp.isNull("Description")) {
                                    if (!resp.isNull("AdditionalInfo")) {
                                        Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                        goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        goToError.putExtra("1001", resp.get("Description").toString() +
                                                '\n' + resp.get("AdditionalInfo").toString());
                                        mActivity.startActivity(goToError);
                                    } else {
                                        Intent goToError = new Intent(mContext, AlertDialogActivity.class);
                                        goToError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        goToError.putExtra("1001", resp.get("Description").toString());
                                        mActivity.startActivity(goToError);
                                    }
                                }
                            } catch (JSONException e1) {
                                logExceptions(e1, null, false, false);
                                Intent goToErrorNextPage = new Intent(mContext, AlertDialogActivity.class);
                                goToErrorNextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToErrorNextPage.putExtra("1001", WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources().getString(R.string.unknown_error)));
                                mActivity.startActivity(goToErrorNextPage);
                            }
                        }
                    }
                }

                @Override
                public void onProgressIncrement(int percentage) {
                    if (percentage >= 100) {
                        stopProgressCircle();
                    }
                }

                /**
                 * Fetches the server failure
                 *
                 * @param errormessage the one line description of the failure event
                 */
                @Override
                public void onError(final String errormessage) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPut failed: " + errormessage,
                            'e', "Weyi-WeyiLogin......", true);
                }
            }, urlExtension, bodydata);
        }
    }

    /**
     * Retrieves the provider account stored on the device.
     *
     * @return SPP the locally stored provider
     */
    public Provider getProviderFromLocal() {
        // Returns whatever readFromKeyChain gives, which register fills through storeToKeyChain
        // with email, password and phone.
        Provider SPP = null;
        SPP = util.readFromKeyChain();
        return SPP;
    }

    /**
     * Checks if the locally stored provider is logged in.
     *
     * @return TRUE if the stored provider passes the login check
     */
    public boolean loginOrNot() {
        Provider SPP = getProviderFromLocal();
        // The result is exactly what util.checkLogin returns for the keychain provider.
        if (util.checkLogin(SPP)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * approveOrNot decides whether a password reset should be approved or denied.
     * Its current result is random.
     *
     * @return a random boolean
     */
    public boolean approveOrNot() {
        // A new Random seeded with the current millisecond time is made on each call. The result
        // does not depend on any request, response or stored state.
        boolean RandomBoolean = new Random(System.currentTimeMillis()).nextBoolean();
        return RandomBoolean;

    }

    /**
     * Starts the progress circle whenever a call begins.
     */
    private void startProgressCircle() {
        // setIndeterminate(true) makes the bar spin without a value. animate() returns a
        // ViewPropertyAnimator that is not configured or started further here.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            progress.setIndeterminate(true);
            progress.animate();
        }
    }

    /**
     * Stops the progress circle on the block that is running.
     */
    private void stopProgressCircle() {
        // INVISIBLE hides the circle but keeps its layout space, so the surrounding views do not
        // move.
        if (progress != null) {
            progress.clearAnimation();
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Formats a US phone number based on a raw non-formatted string
     */
    private String formatUSPhoneNumber(String phoneNumber) {
        // Example: 5551234567 gives (555) 123-4567. Everything after the sixth character is kept
        // whole, and input shorter than six characters makes substring throw.
        return "(" + phoneNumber.substring(0, 3) + ") " + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6);
    }


    /**
     * Sends an empty PUT and reports the outcome only through local broadcasts: registerComplete
     * on 200 and registerCompleteFailed on any other status.
     */
    public void clientRegistrationComplete() {
        startProgressCircle();
        final String urlExtension = "Provider/Register/Done";

        /* Assemble the request/data to be sent */
        JSONObject body = new JSONObject();

        /* API Call */
        dataController.sendAPIrequestPUT(new APICommunicationListener() {
            @Override
            public void onResponseAPICommunication(int responseCode, String responseString) {
                debugLogAPIstatus(responseCode, responseString, urlExtension, APIRequestMethod.PUT);

                // The body is not read, so only the status code decides which broadcast is sent.
                if (responseCode == 200) {
                    Intent toConfirmListener = new Intent("com.galtevex.weyiandroid.provider.registerComplete");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(toConfirmListener);
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Registration Done Notification ResponseCode: " + responseCode,
                                'i', "Weyi-WeyiLogin......", false);
                    }
                } else {
                    Intent toFailedListener = new Intent("com.galtevex.weyiandroid.provider.registerCompleteFailed");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(toFailedListener);
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler("Problem with Registration Done Notification. ResponseCode: " + responseCode,
                                'w', "Weyi-WeyiLogin......", true);
                    }
                }
            }

            @Override
            public void onProgressIncrement(int percentage) {
                if (percentage >= 100) {
                    stopProgressCircle();
                }
            }

            /**
             * Fetches the server failure
             *
             * @param errormessage the one line description of the failure event
             */
            @Override
            public void onError(final String errormessage) {
                // A transport failure is only logged. Neither broadcast is sent, so a screen
                // waiting for either one gets no answer from this path.
                WeyiLoggingHandler.getInstance().sendLogToHandler("APIrequestPut failed: " + errormessage,
                        'e', "Weyi-WeyiLogin......", true);
            }
        }, urlExtension, body);
    }

    /**
     * Hook for logging API responses; currently does nothing.
     *
     * @param code      the response code
     * @param response  the response body
     * @param extension the url extension of the request
     * @param method    the request method
     */
    private void debugLogAPIstatus(int code, String response, String extension, APIRequestMethod method) {
    }


    /**
     * Sends an exception to the logging handler, adding the extra information
     * when given, and sends it to Analytics.
     *
     * @param exception the exception thrown during operation
     * @param content   extra information from the call that may help
     * @param caught    true to log the exception message along with the extra information
     * @param fatal     whether the exception is reported to Analytics as fatal
     */
    private void logExceptions(Exception exception, String content, final boolean caught, final boolean fatal) {
        // content counts as absent when it is null, empty or a single space. Every call in this
        // class passes null and false, so each log takes the last branch with description and
        // message, and each Analytics hit is non-fatal.
        if (content != null && !content.equalsIgnoreCase("") && !content.equalsIgnoreCase(" ")) {
            // When caught is false the exception message is left out, and only the description and
            // content are logged.
            if (!caught) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + content,
                        'e', "Weyi-WeyiLogin......", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " +
                        exception.getMessage() + "\n(CONT): " + content, 'e', "Weyi-WeyiLogin......", true);
            }
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage(),
                    'e', "Weyi-WeyiLogin......", true);
        }

        // The Analytics hit carries only the description from SystemUtils, not the exception
        // message or the content.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        SystemUtils.getDescription(Thread.currentThread().getName(), exception))
                .setFatal(fatal)
                .build());
    }

    public void changeNotificationServer() {
    }
}
