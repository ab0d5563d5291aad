/*
 * Obtains a voice access token from the backend and registers it, with the device's Firebase push
 * token, with Twilio Voice so calls can be pushed over FCM. initialize must run first: it stores
 * the context and listener, sets up analytics and the crash handler, then starts the token
 * request. The request's response handler stores the token and calls Voice.register with this
 * object as the RegistrationListener, so the final outcome arrives in onRegistered or onError.
 * Most failures along the way are reported to the TwilioClientInterface as
 * TwilioDevice_setup_failed, and a finished registration as listenSuccess.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import com.twilio.voice.LogLevel;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.tasks.WeyiAPIRequestTask;
import com.galtevex.weyiandroid.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioClient implements RegistrationListener {
    /**
     * Receives the setup outcomes; initialize sets it, and it must be set before setUpDevice
     * because the false branch there calls it directly.
     */
    public TwilioClientInterface twilioListener;
    public Context m_app_context = null;

    /**
     * Starts false, so setUpDevice reports failure until initialize sets it true; nothing in this
     * class sets it back.
     */
    public boolean SetupAlready;

    /**
     * Token from the last successful token response; it is what Voice.register receives.
     */
    public String m_capaToken;
    /**
     * Only read by hangup; no method in this class assigns it.
     */
    public Call m_call = null;
    public CallInvite m_call_invite = null;
    /**
     * Refers to this TwilioClient so that code inside the anonymous API listener can hand the
     * outer object to Voice.register, where a bare this would mean the listener.
     */
    private TwilioClient m_self = this;

    private Tracker mTracker;

    public Activity m_Activity;

    /**
     * The application context must be an AnalyticsApplication, or the cast below throws
     * ClassCastException. m_Activity is not set here; whatever the caller assigned beforehand is
     * handed to the request task.
     */
    public void initialize(Context context, TwilioClientInterface twilioClientInterface)
    {
        // Obtain the analytics tracker.
        mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();

        // Each call installs a new default uncaught-exception handler and gives it the handler
        // that was installed before.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler( mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));

        m_app_context = context;
        twilioListener = twilioClientInterface;

        // Set before setUpDevice so the call below takes the token-request branch.
        SetupAlready = true;

        m_self = this;

        setUpDevice();

        Voice.setLogLevel(LogLevel.ALL);
    }

    /**
     * Precondition: twilioListener must be set, since with SetupAlready still false the call goes
     * straight to it and a null listener throws NullPointerException.
     */
    public void setUpDevice() {
        if( SetupAlready == false )
        {
            twilioListener.TwilioDevice_setup_failed();
        }
        else
        {
            RetrieveCapabilityToken();
        }
    }

    /**
     * Sends the token request; the result comes back through the anonymous
     * APICommunicationListener, which continues the setup chain, so this method itself returns
     * nothing useful.
     */
    public void RetrieveCapabilityToken()
    {
        int tokenExp_SecFromNow = 7200; //2 hours

        JSONObject jsonDataObject = new JSONObject();
        try
        {
            jsonDataObject.put("iValue", tokenExp_SecFromNow);
        }
        catch (JSONException jsonException)
        {
            logExceptions(jsonException, null, false, false);
            // Returning here means no request is sent and the listener is not told.
            return;
        }

        WeyiAPIRequestTask wearRequestTask = new WeyiAPIRequestTask(m_app_context, m_Activity, new APICommunicationListener() {
            @Override
            public void onProgressIncrement(int progress) {

            }

            @Override
            public void onResponseAPICommunication(int responseCode, String responseBody) {

                // A null body counts as failure before the status code is looked at.
                if (responseBody == null) {
                    twilioListener.TwilioDevice_setup_failed();
                } else if (responseCode == 200) {
                    // The body must parse to a JSON object: the cast below throws if the parser
                    // returns anything else, such as null or an array, and only JSONException is
                    // caught further down.
                    JSONBuilder jsonBuilder = new JSONBuilder(m_app_context);
                    Object jsonObject = jsonBuilder.parseStringToJSON(responseBody);
                    String fbAccountID = new String("");

                    JSONObject jsonContent = (JSONObject) jsonObject;

                    // isNull is true for a missing key and for an explicit JSON null, so both end
                    // in setup failure.
                    if (!jsonContent.isNull("Token")) {
                        try {
                            m_capaToken = jsonContent.getString("Token");

                            // Voice.register needs both the access token and the FCM device token;
                            // its success or failure arrives later in onRegistered or onError, not
                            // here.
                            String deviceToken = FirebaseInstanceId.getInstance().getToken();
                            if (deviceToken != null) {
                                Log.i("Twilio Listen Call", "Registering with FCM");
                                // Register for Twilio notifications
                                Voice.register(m_app_context, m_capaToken, Voice.RegistrationChannel.FCM, deviceToken, m_self);
                            } else {
                                // No push token yet: report the failure, so the next check sets up again.
                                twilioListener.TwilioDevice_setup_failed();
                            }

                        } catch (JSONException jsE) {
                            logExceptions(jsE, null, false, false);
                            twilioListener.TwilioDevice_setup_failed();
                        }
                    } else {
                        twilioListener.TwilioDevice_setup_failed();
                    }

                }
                else {
                    // Any other status with a body, for example 401, ends in failure.
                    twilioListener.TwilioDevice_setup_failed();
                }

            }

            @Override
            public void onError(String erroMsg) {
                // Only logs; twilioListener is not called on this path.
                WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler("RetrieveCapabilityToken onError: " + erroMsg, 'e', "Weyi-TwilioClient...", true);
            }
        }, APIRequestMethod.POST, "Provider/TwilioTokenV2", false);

        wearRequestTask.setData(jsonDataObject);
        wearRequestTask.execute();
    }

    /**
     * Sends the same request as RetrieveCapabilityToken but ignores a successful response: no
     * token is stored and nothing is registered, so only failures reach the listener.
     */
    public void RetrieveCapabilityTokenTemp()
    {
        int tokenExp_SecFromNow = 7200; //2 hours

        JSONObject jsonDataObject = new JSONObject();
        try
        {
            jsonDataObject.put("iValue", tokenExp_SecFromNow);
        }
        catch (JSONException jsonException)
        {
            logExceptions(jsonException, null, false, false);
            return;
        }

        WeyiAPIRequestTask wearRequestTask = new WeyiAPIRequestTask(m_app_context, m_Activity, new APICommunicationListener() {
            @Override
            public void onProgressIncrement(int progress) {

            }

            @Override
            public void onResponseAPICommunication(int responseCode, String responseBody) {

                if (responseBody == null) {
                    twilioListener.TwilioDevice_setup_failed();
                } else if (responseCode != 200) {
                    twilioListener.TwilioDevice_setup_failed();
                }

            }

            @Override
            public void onError(String erroMsg) {
                WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler("RetrieveCapabilityTokenTemp onError: " + erroMsg, 'e', "Weyi-TwilioClient...", true);
            }
        }, APIRequestMethod.POST, "Provider/TwilioTokenV2", false);

        wearRequestTask.setData(jsonDataObject);
        wearRequestTask.execute();
    }

    /**
     * Ignores idcontent and reports listenSuccess at once, without looking at registration state.
     */
    public void isReadyForInBound(String idcontent)
    {
        twilioListener.listenSuccess();
    }

    /**
     * Hangs up the active call, if any.
     */
    public void hangup() {
        if (m_call != null)
            m_call.disconnect();
    }

    /**
     * Called by Twilio Voice when Voice.register succeeds; reported as listenSuccess, and
     * TwilioDevice_setup_successful is never called by this class.
     */
    @Override
    public void onRegistered(String accessToken, String fcmToken) {
        Log.d("TwilioClient", "Successfully registered FCM " + fcmToken);
        twilioListener.listenSuccess();
    }

    /**
     * Called by Twilio Voice when registration fails; the error code and message go to logcat
     * only, and the listener just gets TwilioDevice_setup_failed.
     */
    @Override
    public void onError(
            final RegistrationException registrationException,
            String accessToken,
            String fcmToken) {
        String message =
                String.format("Registration Error: %d, %s",
                        registrationException.getErrorCode(),
                        registrationException.getMessage());
        Log.e("TwilioClient", message);
        twilioListener.TwilioDevice_setup_failed();
    }


    /**
     * Builds one log line: null, empty or single-space content logs the exception message;
     * otherwise customerMade picks content alone (false) or message plus content after "(CONT): "
     * (true). Every call in this class passes null content, so the first form is used.
     */
    private void logExceptions(Exception ex, String content, boolean customerMade, boolean fataled)
    {
        if ((content == null) || ( content.equalsIgnoreCase("") || (content.equalsIgnoreCase(" ")) ) )
        {
            WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
            loggingHandler.sendLogToHandler( SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() , 'e', "Weyi-TwilioClient...", true );
        }
        else
        {
            if (customerMade == false)
            {
                WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler( SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + content , 'e', "Weyi-TwilioClient...", true );
            }
            else
            {
                WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler( SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + content , 'e', "Weyi-TwilioClient...", true );
            }
        }

        // m_app_context and mTracker are both set in initialize, so this check keeps the analytics
        // send from using a tracker that was never obtained.
        if (m_app_context != null)
        {
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex))
                    .setFatal(fataled)
                    .build());
        }
    }

}
