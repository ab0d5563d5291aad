package com.galtevex.weyiandroid.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one HTTPS request per task on a background thread and reports back through
 * APICommunicationListener. The method string chooses the executor, and the body, status code and
 * errors are all delivered through the listener. doInBackground always returns null, so
 * onPostExecute's result argument is always null.
 */
public class WeyiAPIRequestTask extends AsyncTask<String, Integer, Integer> {

    /**
     * These start out empty rather than null, so the length checks before sending work even when
     * setData is never called.
     */
    private JSONObject data = new JSONObject();
    private JSONArray dataArray = new JSONArray();
    private Boolean isJSONObject = false;
    private Boolean isJSONArray = false;

    private Tracker mTracker;
    private Context mContext;
    private Activity mActivity;
    /**
     * DataController supplies the local API base URL and both tokens, and it is read again on
     * every request.
     */
    private DataController dataController;
    private HttpsURLConnection urlConnection;
    private APICommunicationListener mListener;

    private int responseCode;

    private String dataReturn, mMethod;
    /**
     * backEndOrNot defaults to false, so requests run unless setBackEndOrNot(true) is called.
     */
    private boolean isDebug, backEndOrNot;

    private URL url;
    private String urlExtension;
    private Boolean mIsServiceAPI;

    private HashMap<String, String> headers;
    /**
     * Times are in milliseconds: 60000 is 60 s to connect and 45000 is 45 s to read.
     */
    private static int CONNECTION_TIMEOUT = 60000, READ_TIMEOUT = 45000;
    private int temporaryConnectionTimeout, temporaryReadTimeout;
    private boolean useDefaultTimeouts = true;

    /**
     * Constructor to initiate required data to execute
     * @param applicationContext
     * @param context
     * @param listener
     * @param method
     * @param urlExtension
     * @param isServiceAPI
     */
    public WeyiAPIRequestTask(final Context applicationContext,
                              final Activity context,
                              final APICommunicationListener listener,
                              final APIRequestMethod method, final String urlExtension,
                              final Boolean isServiceAPI){

        //First thing to do when starting off accessible thread.
        mTracker = ((AnalyticsApplication)applicationContext.getApplicationContext()).getDefaultTracker();

        //Initialise handler as default for all uncaught exceptions. Do not initialise this on any other Activity unless you are absolutely sure of what you are doing!
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), applicationContext.getApplicationContext()));

        //Initialise objects into memory
        mContext = applicationContext;
        mActivity = context;
        dataController = new DataController(mContext, mActivity);
        mListener = listener;

        //Initialise variables into memory
        mMethod = method.toString();
        // For a service API this holds the full URL. Otherwise it is a path appended to the local
        // API base from DataController.
        this.urlExtension = urlExtension;
        // The value is unboxed inside each executor's try block. A null there throws and is
        // reported through onError.
        mIsServiceAPI = isServiceAPI;

        //Check whether debugging is set to enabled or disabled
        if(GlobalConstants.DEBUG(mContext)){
            // Debugging is fixed when the task is built. Changing the setting later has no effect
            // on a task already created.
            isDebug = true;
        }
    }

    /**
     * Setter for JSONObject as the data to be send to the API as body
     * @param data
     */
    public void setData(final JSONObject data){
        // The two setData overloads exclude each other, and the last call wins. Only one body kind
        // is ever sent.
        isJSONObject = true;
        isJSONArray = false;

        this.data = data;
    }

    /**
     * Setter for JSONArray as the data to be send to the API as body
     * @param dataArray
     */
    public void setData(final JSONArray dataArray){
        isJSONObject = false;
        isJSONArray = true;

        this.dataArray = dataArray;
    }

    /**
     * Setter for HttpsURLConnection timeouts, defaults are 60 000 for connecting and 45 000 for reading
     * Please use this setter to set custom timeouts before execute is initialised
     * @param urlTimeout
     */
    public void setUrlTimeout(final int urlTimeout){
        // The same value is used for both connect and read. It must be set before execute(),
        // because the timeouts are applied while the request is being prepared.
        useDefaultTimeouts = false;
        temporaryConnectionTimeout = urlTimeout;
        temporaryReadTimeout = temporaryConnectionTimeout;
    }

    /**
     * If you would like to stop your flow from executing apis when going to the back end, backend required APIs would require this method to be set to false.
     * This method by default is turned off.
     * @param backEndOrNot
     */
    public void setBackEndOrNot(boolean backEndOrNot){
        this.backEndOrNot = backEndOrNot;
    }

    /**
     * Ensuring basic steps are taken care of before executing the task itself, such as setting general things up before APIs are run and executed.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so the listener always sees progress 0
        // first.
        mListener.onProgressIncrement(0);
    }

    /**
     * Main method that loops through a switch that runs the required code to retrieve data the API is providing, lots of error handling is done here also to prevent APIs that cannot be executed for errors
     * The call to do any API functionality is done here, please add any new calls that need to be supported here
     * @param strings
     * @return
     */
    @Override
    protected Integer doInBackground(final String... strings) {
        // When the flag is set the task cancels itself and returns before any request is made. A
        // cancelled AsyncTask gets onCancelled instead of onPostExecute, so the listener sees this
        // progress value of 10000 and no response callback.
        if(backEndOrNot){
            this.cancel(true);

            if(mListener != null){
                mListener.onProgressIncrement(10000);
            }

            return null;
        }

        // The method is mapped to a number first and then dispatched. onPostExecute repeats the
        // same mapping, and the two must be kept in step.
        int selection = -1;

        // The case labels must match the toString() of APIRequestMethod. A value not listed leaves
        // selection at -1, so no request is made and dataReturn stays null.
        switch(mMethod){
            case "GET":
                selection = 2;
                break;
            case "PUT":
                selection = 1;
                break;
            case "POST":
                selection = 0;
                break;
            case "DELETE":
                selection = 3;
                break;
            case "POSTREGISTRATION":
                selection = 4;
                break;
        }

        switch(selection){
            case 0:
                dataReturn = executePost();
                break;
            case 1:
                dataReturn = executePut();
                break;
            case 2:
                dataReturn = executeGet();
                break;
            case 3:
                dataReturn = executeDelete();
                break;
            case 4:
                dataReturn = executePostRegistration();
                break;
        }

        return null;
    }

    /**
     * Post handle method after backgrounding is processed and handled, call your listeners here to process and notify the rest of the threads
     * @param result
     */
    @Override
    protected void onPostExecute(final Integer result) {
        // Runs on the UI thread. It reports progress 100 before the response. dataReturn is null
        // after an exception or a zero response code, and otherwise holds the body text.
        if(mListener != null){
            mListener.onProgressIncrement(100);

            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("ResponseCode: " + responseCode + " and DataReturn: " + dataReturn, 'i', "Weyi-WeyiAPIRequestT", false);
            }

            int selection = -1;

            switch(mMethod){
                case "GET":
                    selection = 2;
                    break;
                case "PUT":
                    selection = 1;
                    break;
                case "POST":
                    selection = 0;
                    break;
                case "DELETE":
                    selection = 3;
                    break;
                case "POSTREGISTRATION":
                    selection = 4;
                    break;
            }

            // Every known method reaches the same callback. An unknown method gets only the
            // progress value and no response.
            switch(selection){
                case 0:
                    mListener.onResponseAPICommunication(responseCode, dataReturn);
                    break;
                case 1:
                    mListener.onResponseAPICommunication(responseCode, dataReturn);
                    break;
                case 2:
                    mListener.onResponseAPICommunication(responseCode, dataReturn);
                    break;
                case 3:
                    mListener.onResponseAPICommunication(responseCode, dataReturn);
                    break;
                case 4:
                    mListener.onResponseAPICommunication(responseCode, dataReturn);
                    break;
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Optional onProgressUpdate method that can be set to return values to inform user on the progress of the background processes - this is fully independent to the listener available.
     * @param values
     */
    @Override
    protected void onProgressUpdate(final Integer... values) {

    }

    /**
     * GET main method to run API call - please keep the code under this method
     * @return
     */
    private String executeGet(){
        String newData = null;

        try{
            if(mIsServiceAPI){
                url = new URL(urlExtension);
            }else{
                url = new URL(dataController.getURLforLocalAPI() + urlExtension);
            }
            // The cast means the URL must use https. A plain http URL throws ClassCastException,
            // which the RuntimeException handler below catches and reports through onError.
            urlConnection = (HttpsURLConnection) url.openConnection();

            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("(" + mMethod + ")Executing GET API Request, URL syntax: " + urlConnection.getURL(), 'i', "Weyi-WeyiAPIRequestT", false);
            }
            // Headers and timeouts have to be set before connect(). HttpURLConnection refuses
            // request properties once the connection is open.
            setSharedVariables();
            urlConnection.setRequestMethod("GET");
            // GET opens no output stream. The other methods set doOutput so that a body can be
            // written.
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            // After an exception this line is skipped and responseCode keeps its earlier value,
            // which starts at 0.
            responseCode = urlConnection.getResponseCode();

            if (responseCode != 0) {
                newData = readBody(urlConnection, responseCode);
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Code: " + responseCode, 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Message: " + urlConnection.getResponseMessage(), 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Body: " + newData, 'i', "Weyi-WeyiAPIRequestT", false);
                }
            }else{
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("(FAIL)Response Code: " + responseCode + " unable to connect to server", 'i', "Weyi-WeyiAPIRequestT", false);
                }
                newData = null;
            }
        }catch(MalformedURLException ex){
            // These handlers run on the background thread, so onError reaches the listener off the
            // UI thread. onPostExecute still runs afterwards and delivers the response callback
            // with a null body.
            mListener.onError("MalformedURLException: " + ex);
            logExceptions(ex, null, false, false);
        }catch(IOException ex){
            mListener.onError("IOException: " + ex);
            logExceptions(ex, null, false, false);
        }catch(RuntimeException ex){
            mListener.onError("RuntimeException: " + ex);
            logExceptions(ex, null, false, false);
        }catch(Exception ex){
            mListener.onError("Exception: " + ex);
            logExceptions(ex, null, false, false);
        }finally{
            // The connection is always released, whether or not the request succeeded. A failure
            // while disconnecting is logged only.
            if(urlConnection != null){
                try{
                    urlConnection.disconnect();
                }catch(Exception ex){
                    logExceptions(ex, null, false, false);
                }
            }
        }

        return newData;
    }

    /**
     * PUT main method to run API call - please keep the code under this method
     * @return
     */
    private String executePut(){
        String newData = null;

        try{
            if(mIsServiceAPI){
                url = new URL(urlExtension);
            }else{
                url = new URL(dataController.getURLforLocalAPI() + urlExtension);
            }
            urlConnection = (HttpsURLConnection) url.openConnection();

            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("(" + mMethod + ")Executing PUT API Request, URL syntax: " + urlConnection.getURL(), 'i', "Weyi-WeyiAPIRequestT", false);
            }

            setSharedVariables();
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            // The body is written only after connect() and before the response code is read. An
            // empty object or array sends no body at all, and so does a task where setData was
            // never called.
            if(isJSONObject){
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Data length: " + data.length(), 'i', "Weyi-WeyiAPIRequestT", false);
                }

                if(data.length() > 0){
                    sendJSONObjectBody(urlConnection);
                }
            }

            if(isJSONArray){
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Data length: " + dataArray.length(), 'i', "Weyi-WeyiAPIRequestT", false);
                }

                if(dataArray.length() > 0){
                    sendJSONArrayBody(urlConnection);
                }
            }

            responseCode = urlConnection.getResponseCode();

            if (responseCode != 0) {
                newData = readBody(urlConnection, responseCode);
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Code: " + responseCode, 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Message: " + urlConnection.getResponseMessage(), 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Body: " + newData, 'i', "Weyi-WeyiAPIRequestT", false);
                }
            }else{
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("(FAIL)Response Code: " + responseCode + " unable to connect to server", 'i', "Weyi-WeyiAPIRequestT", false);
                }
                newData = null;
            }
        }catch(MalformedURLException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("MalformedURLException: " + ex);
        }catch(IOException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("IOException: " + ex);
        }catch(Exception ex){
            logExceptions(ex, null, false, false);
            mListener.onError("Exception: " + ex);
        }finally{
            if(urlConnection != null){
                try{
                    urlConnection.disconnect();
                }catch(Exception ex){
                    logExceptions(ex, null, false, false);
                }
            }
        }

        return newData;
    }

    /**
     * POST main method to run API call - please keep the code under this method
     * @return
     */
    private String executePost(){
        String newData = null;

        try{
            if(mIsServiceAPI){
                url = new URL(urlExtension);
            }else{
                url = new URL(dataController.getURLforLocalAPI() + urlExtension);
            }
            urlConnection = (HttpsURLConnection) url.openConnection();

            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("(" + mMethod + ")Executing POST API Request, URL syntax: " + urlConnection.getURL(), 'i', "Weyi-WeyiAPIRequestT", false);
            }

            setSharedVariables();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            if(isJSONObject){
                if(isDebug){
                    Log.i("Weyi-WeyiAPIRequestT", "Data length: " + data.length());
                }

                if(data.length() > 0){
                    sendJSONObjectBody(urlConnection);
                }
            }

            if(isJSONArray){
                if(isDebug){
                    Log.i("Weyi-WeyiAPIRequestT", "Data length: " + dataArray.length());
                }

                if(dataArray.length() > 0){
                    sendJSONArrayBody(urlConnection);
                }
            }

            responseCode = urlConnection.getResponseCode();

            if (responseCode != 0) {
                newData = readBody(urlConnection, responseCode);
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Code: " + responseCode, 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Message: " + urlConnection.getResponseMessage(), 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Body: " + newData, 'i', "Weyi-WeyiAPIRequestT", false);
                }
            }else{
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("(FAIL)Response Code: " + responseCode + " unable to connect to server", 'i', "Weyi-WeyiAPIRequestT", false);
                }
                newData = null;
            }
        }catch(MalformedURLException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("MalformedURLException: " + ex);
        }catch(IOException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("IOException: " + ex);
        }catch(Exception ex){
            logExceptions(ex, null, false, false);
            mListener.onError("Exception: " + ex);
        }finally{
            if(urlConnection != null){
                try{
                    urlConnection.disconnect();
                }catch(Exception ex){
                    logExceptions(ex, null, false, false);
                }
            }
        }

        return newData;
    }

    /**
     * POSTREGISTRATIONS main method to run API call - please keep the code under this method
     * @return
     */
    private String executePostRegistration(){
        String newData = null;

        try{
            if(mIsServiceAPI){
                url = new URL(urlExtension);
            }else{
                url = new URL(dataController.getURLforLocalAPI() + urlExtension);
            }
            urlConnection = (HttpsURLConnection) url.openConnection();

            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("(" + mMethod + ")Executing POST API Request, URL syntax: " + urlConnection.getURL(), 'i', "Weyi-WeyiAPIRequestT", false);
            }

            setRegistrationSharedVariables();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            if(isJSONObject){
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Data length: " + data.length(), 'i', "Weyi-WeyiAPIRequestT", false);
                }

                if(data.length() > 0){
                    sendJSONObjectBody(urlConnection);
                }
            }

            if(isJSONArray){
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Data length: " + dataArray.length(), 'i', "Weyi-WeyiAPIRequestT", false);
                }

                if(dataArray.length() > 0){
                    sendJSONArrayBody(urlConnection);
                }
            }

            responseCode = urlConnection.getResponseCode();

            if (responseCode != 0) {
                newData = readBody(urlConnection, responseCode);
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Code: " + responseCode, 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Message: " + urlConnection.getResponseMessage(), 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Body: " + newData, 'i', "Weyi-WeyiAPIRequestT", false);
                }
            }else{
                if(isDebug){
                    Log.i("Weyi-WeyiAPIRequestT", "(FAIL)Response Code: " + responseCode + " unable to connect to server");
                }
                newData = null;
            }
        }catch(MalformedURLException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("MalformedURLException: " + ex);
        }catch(IOException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("IOException: " + ex);
        }catch(Exception ex){
            logExceptions(ex, null, false, false);
            mListener.onError("Exception: " + ex);
        }finally{
            if(urlConnection != null){
                try{
                    urlConnection.disconnect();
                }catch(Exception ex){
                    logExceptions(ex, null, false, false);
                }
            }
        }

        return newData;
    }

    /**
     * DELETE main method to run API call - please keep the code under this method
     * @return
     */
    private String executeDelete(){
        String newData = null;

        try{
            if(mIsServiceAPI){
                url = new URL(urlExtension);
            }else{
                url = new URL(dataController.getURLforLocalAPI() + urlExtension);
            }
            urlConnection = (HttpsURLConnection) url.openConnection();

            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("(" + mMethod + ")Executing DELETE API Request, URL syntax: " + urlConnection.getURL(), 'i', "Weyi-WeyiAPIRequestT", false);
            }

            setSharedVariables();
            urlConnection.setRequestMethod("DELETE");
            // DELETE also allows a body, so data set through setData is sent with it.
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            if(isJSONObject){
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Data length: " + data.length(), 'i', "Weyi-WeyiAPIRequestT", false);
                }

                if(data.length() > 0){
                    sendJSONObjectBody(urlConnection);
                }
            }

            if(isJSONArray){
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Data length: " + dataArray.length(), 'i', "Weyi-WeyiAPIRequestT", false);
                }

                if(dataArray.length() > 0){
                    sendJSONArrayBody(urlConnection);
                }
            }

            responseCode = urlConnection.getResponseCode();

            if (responseCode != 0) {
                newData = readBody(urlConnection, responseCode);
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Code: " + responseCode, 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Message: " + urlConnection.getResponseMessage(), 'i', "Weyi-WeyiAPIRequestT", false);
                }
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler(urlExtension + " Response Body: " + newData, 'i', "Weyi-WeyiAPIRequestT", false);
                }
            }else{
                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("(FAIL)Response Code: " + responseCode + " unable to connect to server", 'i', "Weyi-WeyiAPIRequestT", false);
                }
                newData = null;
            }
        }catch(MalformedURLException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("MalformedURLException: " + ex);
        }catch(IOException ex){
            logExceptions(ex, null, false, false);
            mListener.onError("IOException: " + ex);
        }catch(Exception ex){
            logExceptions(ex, null, false, false);
            mListener.onError("Exception: " + ex);
        }finally{
            if(urlConnection != null){
                try{
                    urlConnection.disconnect();
                }catch(Exception ex){
                    logExceptions(ex, null, false, false);
                }
            }
        }

        return newData;
    }

    /**
     * Builds a base authorization username and password for HTTP calls
     * @param username
     * @param password
     * @return
     */
    private String buildBasicAuthorizationString(final String username, final String password){
        // For example, "user" and "pass" become "user:pass" and give "Basic dXNlcjpwYXNz".
        // Base64.DEFAULT ends its output with a line break, which becomes part of the returned
        // string.
        String code = username + ":" + password;
        return "Basic " + new String(Base64.encode(code.getBytes(), Base64.DEFAULT));
    }

    /**
     * Sets the common variables used in any other HTTP call during flow
     */
    private void setSharedVariables(){
        //Setting default header for the call
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

        //Checks to see if there is already a token available
        if(dataController.getSessionToken().isEmpty() || dataController.getSessionToken().equalsIgnoreCase("") || dataController.getSessionToken().equalsIgnoreCase(" ")){
            //Checks if there is a trial token available as an alternative if not, none of the tokens will work
            if(!dataController.getTrialSessionToken().isEmpty() && !dataController.getTrialSessionToken().equalsIgnoreCase("") && !dataController.getTrialSessionToken().equalsIgnoreCase(" ")){
                // The trial token goes under the same WEYIToken header and is used only when the
                // session token is blank. Here blank means empty or a single space. When both
                // tokens are blank, no token header is sent.
                urlConnection.setRequestProperty("WEYIToken", dataController.getTrialSessionToken());

                if(isDebug){
                    WeyiLoggingHandler.getInstance().sendLogToHandler("Sending API Request using a Trial Token", 'v', "Weyi-WeyiAPIRequestT", false);
                }
            }
        }else{
            // A non-blank session token always wins over the trial token.
            urlConnection.setRequestProperty("WEYIToken", dataController.getSessionToken());

            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("Sending API Request using a Session Token", 'v', "Weyi-WeyiAPIRequestT", false);
            }
        }

        //Setting default variables for the call
        urlConnection.setUseCaches(false); //Data not to be cached
        // No user dialogs are allowed, so authentication or redirects cannot pause the request
        // waiting for input.
        urlConnection.setAllowUserInteraction(false); //User interactions shut off with URL

        //Setting timeouts
        if(useDefaultTimeouts){
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
        }else{
            // A custom timeout adds 500 ms to the connect timeout only. For example,
            // setUrlTimeout(10000) gives a 10500 ms connect timeout and a 10000 ms read timeout.
            // The flag is then reset, so the custom value covers one request and the defaults
            // apply afterwards.
            urlConnection.setConnectTimeout(temporaryConnectionTimeout + 500);
            urlConnection.setReadTimeout(temporaryReadTimeout);
            useDefaultTimeouts = true;
        }

        //Preparing for request to be sent
        urlConnection.setDoInput(true); //Preparing to read
    }

    /**
     * Registration Sets the common variables used in any other HTTP call during flow
     */
    private void setRegistrationSharedVariables(){
        //Setting default header for the call
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

        //Checks to see if there is already a token available
        if(!dataController.getSessionToken().isEmpty() && !dataController.getSessionToken().equalsIgnoreCase("") && !dataController.getSessionToken().equalsIgnoreCase(" ")){
            // Unlike ordinary requests, a registration sends both tokens, each under its own
            // header, whenever they are non-blank.
            urlConnection.setRequestProperty("WEYIToken", dataController.getSessionToken());
        }

        if(!dataController.getTrialSessionToken().isEmpty() && !dataController.getTrialSessionToken().equalsIgnoreCase("") && !dataController.getTrialSessionToken().equalsIgnoreCase(" ")){
            urlConnection.setRequestProperty("WEYITrialToken", dataController.getTrialSessionToken());
        }

        // These two messages are logged whenever debugging is on, whether or not the tokens above
        // were actually set.
        if(isDebug){
            WeyiLoggingHandler.getInstance().sendLogToHandler("Register API Request Session Token used", 'w', "Weyi-WeyiAPIRequestT",true);
        }

        if(isDebug){
            WeyiLoggingHandler.getInstance().sendLogToHandler("Regiater API Request Trial Token used", 'w', "Weyi-WeyiAPIRequestT",true);
        }

        //Setting default variables for the call
        urlConnection.setUseCaches(false); //Data not to be cached
        urlConnection.setAllowUserInteraction(false); //User interactions shut off with URL

        //Setting timeouts
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        // Registration always uses the default timeouts and never reads the value from
        // setUrlTimeout.
        urlConnection.setReadTimeout(READ_TIMEOUT);

        //Preparing for request to be sent
        urlConnection.setDoInput(true); //Preparing to read
    }

    /**
     * Sends the defined JSONObject into Body of HTTP Call
     * @param urlConnection
     */
    private void sendJSONObjectBody(final HttpsURLConnection urlConnection){
        try{
            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("Data Body: " + data, 'i', "Weyi-WeyiAPIRequestT", false);
            }

            // Closing the writer also closes the output stream, which finishes the request body.
            // An IOException here is only logged and is not passed to onError, and the caller
            // still goes on to read the response code.
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(String.valueOf(data));
            writer.flush();
            writer.close();
            outputStream.close();
        }catch(IOException ex){
            logExceptions(ex, null, false, false);
        }
    }

    /**
     * Sends the defined JSONArray into Body of HTTP Call
     * @param urlConnection
     */
    private void sendJSONArrayBody(final HttpsURLConnection urlConnection){
        try{
            if(isDebug){
                WeyiLoggingHandler.getInstance().sendLogToHandler("Data Body: " + dataArray, 'i', "Weyi-WeyiAPIRequestT", false);
            }

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(String.valueOf(dataArray));
            writer.flush();
            writer.close();
            outputStream.close();
        }catch(IOException ex){
            logExceptions(ex, null, false, false);
        }
    }

    /**
     * Method used when calling API
     * @param urlConnection
     * @param responseCode
     * @return
     */
    private String readBody(final HttpsURLConnection urlConnection, final int responseCode){
        // create a builder object to append the
        // message data sent from the server.
        StringBuilder sb = new StringBuilder();
        // using a bufferedInputStream to read the incoming
        // byte stream.
        BufferedInputStream responseBuffer;
        // Now we read the byte stream.
        try{
            // Codes of 400 and above are read from the error stream, so the listener receives the
            // server's error body rather than an exception. An IOException while reading an error
            // body is logged, and whatever was read so far is returned. A success body cut off
            // while reading is reported as a failed connection: onError, then code 0 and no body.
            if (responseCode >= 400) {
                responseBuffer = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                responseBuffer = new BufferedInputStream(urlConnection.getInputStream());
            }

            // To read a stream of characters, an inputstreamreader object
            // wraps around the bufferedInputStream object.
            Reader inputStreamReader = new InputStreamReader(responseBuffer);
            // now the final read. we start at the beginning of the input stream
            int next = inputStreamReader.read();
            // The body is read one character at a time until end of stream. The reader has no
            // explicit charset, so it uses the platform default.
            while(next != -1){
                sb.append((char)next);
                next = inputStreamReader.read();
            }
        }catch(IOException ex){
            logExceptions(ex, null, false, false);
            if (responseCode < 400) {
                mListener.onError("IOException: " + ex);
                this.responseCode = 0;
                return null;
            }
        }

        // finally after convert the bytestream to charstream, which gives json message characters.
        return sb.toString();
    }

    /**
     * Method used for logging and submitting exceptions to log handlers and trackers.
     * @param ex
     * @param tempMessage
     * @param continuing
     * @param fatal
     */
    private void logExceptions(final Exception ex, final String tempMessage, boolean continuing, final boolean fatal){
        // A null or blank tempMessage logs the exception's own message. Otherwise "continuing"
        // decides whether the exception message is logged alongside tempMessage. Every call in
        // this class passes null, false, false, so it logs ex.getMessage() and sends a non-fatal
        // exception hit.
        if(tempMessage == null || tempMessage.equalsIgnoreCase("") || tempMessage.equalsIgnoreCase(" ")){
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage(), 'e', "Weyi-WeyiAPIRequestT", true);
        }else{
            if(!continuing){
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + tempMessage, 'e', "Weyi-WeyiAPIRequestT", true);
            }else{
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + tempMessage, 'e', "Weyi-WeyiAPIRequestT", true);
            }
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex))
                .setFatal(fatal)
                .build());
    }

    /**
     * Method used to track timing for amount of time process takes
     * @param startTime
     * @param name
     * @param label
     */
    private void trackTiming(final long startTime, final String name, final String label){
        // currentThreadTimeMillis counts time spent running in the current thread. startTime must
        // therefore come from the same clock on the same thread. For example, a start of 1200 and
        // a current value of 1450 send a timing of 250 ms.
        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();

        mTracker.send(new HitBuilders.TimingBuilder()
                .setCategory("API Request Times")
                .setValue(currentThreadTimeMillis - startTime)
                .setVariable(name)
                .setLabel(label)
                .build());
    }
}
