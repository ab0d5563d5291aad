/*
 * Handles the rating-summary screen's network exchanges. It fetches evaluation questions, posts
 * the scored answers, posts a standalone evaluation object and posts free-text feedback, each
 * through the DataController with an anonymous APICommunicationListener that reads the reply.
 * Every request first shows the indeterminate progress circle, which is hidden only when the
 * controller reports progress of 100 or more. Questions parsed from a reply are appended to
 * mEvaluationList, and the answer post stores the reply's Content in webAddress, so callers read
 * those public fields once their DialogResponseListener gets onResponseReady. Failures are shown
 * by starting AlertDialogActivity with a message string, and JSON errors go through logExceptions
 * to the log handler and the analytics tracker.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.galtevex.weyiandroid.listeners.DialogResponseListener;
import com.galtevex.weyiandroid.utils.RatingInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeyiRatingSummary{

    /**
     * Taken from the application object in the constructor; besides being handed to the exception
     * handler, it is used by logExceptions to send exception hits.
     */
    private Tracker mTracker;
    private Context mContext;
    private Activity mActivity;
    private DataController dCTRL; // this object controls all data fetched from, or stored on the server
    /**
     * Holds the last array reply to the question fetch. It starts empty and is replaced, not
     * merged, each time a reply parses as an array, so getEvaluationJSONArray shows only the
     * latest one.
     */
    private JSONArray evaluationJSONArray = new JSONArray();
    /**
     * Holds the last single-object reply to the question fetch; it starts empty and is replaced
     * whenever a reply parses as an object.
     */
    private JSONObject evaluationJSONObject = new JSONObject();
    /**
     * Set only by the answer post when its reply has a non-null Content. A reply without it leaves
     * the previous value in place, and the field is null until the first such reply.
     */
    public String webAddress;
    /**
     * Questions are appended here and never removed by this class, so calling
     * getEvaluationQuestions twice without clearing the list leaves each question listed twice.
     */
    public ArrayList<RatingInfo> mEvaluationList = new ArrayList<RatingInfo>();
    /**
     * Shared by getEvaluationQuestions, postEvaluationAnswers and postProviderFeedback. Each of
     * them overwrites it before sending, so when two of these requests are in flight, both replies
     * notify whichever listener was stored last.
     */
    private DialogResponseListener mListener;
    /**
     * Looked up once in the constructor from the activity's layout; if that layout has no
     * custom_progress_circle view this stays null and every request method fails at its first
     * step.
     */
    private ProgressBar progress;
    private Utilities util;

    /**
     * Gates the informational log messages only; the error-level logs from onError and
     * logExceptions are sent whatever its value.
     */
    private boolean isDebug = false;

    /**
     * The activity must already have its content view set, because the progress bar is found
     * through it here.
     */
    public WeyiRatingSummary(Context context, Activity activity) {
        // The application context must be an AnalyticsApplication, or this cast throws
        // ClassCastException before anything else is set up.
        mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();
        // Install the app's uncaught exception handler:
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(),
                context.getApplicationContext());
        // The default handler is process-wide: each construction installs a new
        // WeyiExceptionHandler that was given the previous default, so building several instances
        // stacks one handler on top of another.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
        mContext = context;
        mActivity = activity;
        // All four request methods send through this one controller instance.
        dCTRL = new DataController(mContext, mActivity);
        util = new Utilities(mContext);

        // Read once here, so a later change to the debug setting does not affect an instance
        // already built.
        if (GlobalConstants.DEBUG(context)) {
            isDebug = true;
        }

        progress =(ProgressBar)activity.findViewById(R.id.custom_progress_circle);
    }

    /**
     * Sends a GET to Provider/Task/EvalQuestion. On a non-null reply it turns each question into a
     * RatingInfo, appends it to mEvaluationList and then calls fragListener.onResponseReady.
     * Results reach the caller only through that callback, not through this method.
     */
    public void getEvaluationQuestions(final DialogResponseListener fragListener) {
        startProgressCircle();
        // Stored before the request is sent because the callback reads the field, not the
        // parameter.
        mListener = fragListener;
        Boolean didSubmitProperly = true;
        APICommunicationListener myListener = new APICommunicationListener() {
            @Override
            public void onError(String errorMsg) {
                // Only logs: the progress circle is not hidden here and the listener is not
                // notified, so a caller waiting on onResponseReady gets no call for a request that
                // fails this way.
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + errorMsg,
                        'e',
                        "Weyi-WeyiRatingSumma",
                        true
                );
            }

            @Override
            public void onResponseAPICommunication(int responseCode, String jsonString) {
                debugLogAPIstatus(responseCode,jsonString,"Provider/Task/EvalQuestion",APIRequestMethod.GET);

                // A null body is treated as a network failure. This branch shows the network_error
                // dialog and does not call onResponseReady.
                if (jsonString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i',
                                "Weyi-WeyiRatingSumma",
                                false
                        );
                    }

                    // Show error dialog to user:
                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    // The dialog activity is started as a new task, and its text is put under the
                    // key 1001 after passing the network_error resource string through the UI
                    // element handler's stringForKey lookup.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources().getString(R.string.network_error)
                            )
                    );
                    mActivity.startActivity(intent);

                }
                else {

                    // Five level labels are built once per reply and passed as the same array
                    // instance to every RatingInfo made from that reply; index 0 holds level 1 and
                    // index 4 holds level 5.
                    String[] ratingScaleDescriptions = new String[] {
                            WeyiUIElementHandler.getInstance().stringForKey(mContext.getResources().getString(R.string.evaluation_level_1)),
                            WeyiUIElementHandler.getInstance().stringForKey(mContext.getResources().getString(R.string.evaluation_level_2)),
                            WeyiUIElementHandler.getInstance().stringForKey(mContext.getResources().getString(R.string.evaluation_level_3)),
                            WeyiUIElementHandler.getInstance().stringForKey(mContext.getResources().getString(R.string.evaluation_level_4)),
                            WeyiUIElementHandler.getInstance().stringForKey(mContext.getResources().getString(R.string.evaluation_level_5))
                    };

                    // The builder both parses the text and records what kind of value it produced,
                    // so isArray and isObject must be asked of this same instance after
                    // parseStringToJSON.
                    JSONBuilder json = new JSONBuilder(mContext);
                    Object object = json.parseStringToJSON(jsonString);

                    if (json.isArray()) {
                        evaluationJSONArray = (JSONArray) object;
                        try {
                            // Only the first element is checked for a non-null EvalQuestionId
                            // before the whole array is read as questions. An empty array makes
                            // getJSONObject(0) throw, which the outer catch logs, and the list is
                            // left unchanged.
                            if (!evaluationJSONArray.getJSONObject(0).isNull("EvalQuestionId")) {
                                for (int i = 0; i < evaluationJSONArray.length(); i++) {
                                    try {
                                        // Each element must have EvalQuestionId and Score as ints
                                        // and Question as a string. An element missing any of them
                                        // throws; the inner catch logs it and the loop goes on, so
                                        // [{"EvalQuestionId":3,"Question":"Q1","Score":0},{"Question":"Q2"}]
                                        // adds only question 3.
                                        RatingInfo newRating = new RatingInfo(
                                                evaluationJSONArray.getJSONObject(i).getInt("EvalQuestionId"),
                                                evaluationJSONArray.getJSONObject(i).getString("Question"),
                                                evaluationJSONArray.getJSONObject(i).getInt("Score"),
                                                ratingScaleDescriptions
                                        );
                                        mEvaluationList.add(newRating);
                                    }
                                    catch (JSONException e) {
                                        logExceptions(e,null,false,false);
                                    }
                                }
                            }
                            else if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No EvalQuestionId found...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }
                        }
                        catch (JSONException e) {
                            logExceptions(e,null,false,false);
                        }

                    }
                    else if (json.isObject()) {
                        // A single object is read as one question when it has EvalQuestionId. One
                        // with Description instead is only logged when isDebug is set, and one
                        // with neither key is passed over without a log.
                        evaluationJSONObject = (JSONObject) object;

                        if (!evaluationJSONObject.isNull("EvalQuestionId")) {
                            try {
                                RatingInfo newRating = new RatingInfo(
                                        evaluationJSONObject.getInt("EvalQuestionId"),
                                        evaluationJSONObject.getString("Question"),
                                        evaluationJSONObject.getInt("Score"),
                                        ratingScaleDescriptions
                                );
                                mEvaluationList.add(newRating);
                            }
                            catch (JSONException e) {
                                logExceptions(e,null,false,false);
                            }
                        }
                        else if(!evaluationJSONObject.isNull("Description")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No EvalQuestionId found...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }
                        }

                    }
                    else {
                        // Reached when the parsed result is neither an array nor an object; the
                        // listener below is still notified, with the list unchanged.
                        if (isDebug) {
                            WeyiLoggingHandler.getInstance().sendLogToHandler(
                                    "No JSON response was retrieved.",
                                    'i',
                                    "Weyi-WeyiRatingSumma",
                                    false
                            );
                        }
                    }


                    // This must be invoked to notify the WRs, that we are finished handling a response (regardless of data's existence)
                    mListener.onResponseReady();
                }
            }

            @Override
            public void onProgressIncrement(int progressIncrement) {
                // The spinner is hidden only once the reported progress reaches 100; smaller
                // increments leave it running.
                if(progressIncrement >= 100){
                    stopProgressCircle();
                }
            }
        };

        // Nothing else runs in this method after the listener is handed to the controller; all
        // reply handling happens in the callbacks above.
        dCTRL.sendAPIrequestGET(myListener,"Provider/Task/EvalQuestion");

    }

    /**
     * Returns the field itself, so it holds the array from the latest array reply, or the empty
     * array set at construction if no such reply has arrived.
     */
    public JSONArray getEvaluationJSONArray() {
        return evaluationJSONArray;
    }

    /**
     * Returns the field itself: the latest single-object reply, or an empty object if no object
     * reply has arrived.
     */
    public JSONObject getEvaluationJSONObject() {
        return evaluationJSONObject;
    }

    /**
     * Turns each RatingInfo into an object with EvalQuestionId, Question and Score, and posts the
     * array to Provider/Task/EvalQuestion. On a non-null reply it stores Content in webAddress and
     * then calls fragListener.onResponseReady. For example, one rating with id 7, question "Q" and
     * score 4 is sent as [{"EvalQuestionId":7,"Question":"Q","Score":4}], and an empty list is
     * sent as [].
     */
    public void postEvaluationAnswers(ArrayList<RatingInfo> list, final DialogResponseListener fragListener) {
        startProgressCircle();
        // Stored before sending because the reply callback notifies through the field.
        mListener = fragListener;
        Boolean didSubmitProperly = true;
        JSONArray jsonArray = new JSONArray();

        // list must not be null. A rating whose put throws JSONException is logged and left out,
        // because the add to jsonArray comes after all three puts inside the same try.
        for (int i = 0; i < list.size(); i++) {
            JSONObject json = new JSONObject();
            try {
                json.put("EvalQuestionId",list.get(i).getQuestionId());
                if (isDebug) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                            "Added EvalQuestionId " + list.get(i).getQuestionId() + " to jsonObject...",
                            'i',
                            "Weyi-WeyiRatingSumma",
                            false
                    );
                }
                json.put("Question",list.get(i).getQuestion());
                if (isDebug) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                            "Added Question " + list.get(i).getQuestion() + " to jsonObject...",
                            'i',
                            "Weyi-WeyiRatingSumma",
                            false
                    );
                }
                json.put("Score",list.get(i).getScore());
                if (isDebug) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                            "Added Score " + list.get(i).getScore() + " to jsonObject...",
                            'i',
                            "Weyi-WeyiRatingSumma",
                            false
                    );
                }

                // Each object enters the array only after its three keys are set, so the array
                // never holds a partly filled entry.
                jsonArray.put(json);
                if (isDebug) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                            "Added jsonObject to jsonArray...",
                            'i',
                            "Weyi-WeyiRatingSumma",
                            false
                    );
                }
            }
            catch (JSONException e) {
                logExceptions(e,null,false,false);
            }
        }

        // The whole payload is logged, only when isDebug is set, just before it is handed to the
        // controller.
        if (isDebug) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    "Completed jsonArray: " + jsonArray.toString(),
                    'i',
                    "Weyi-WeyiRatingSumma",
                    false
            );
        }

        // Same reply flow as the question fetch: a null body shows network_error without notifying
        // the listener, and any other body ends with onResponseReady.
        APICommunicationListener myListener = new APICommunicationListener() {
            @Override
            public void onError(String errorMsg) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + errorMsg,
                        'e',
                        "Weyi-WeyiRatingSumma",
                        true
                );
            }

            @Override
            public void onResponseAPICommunication(int responseCode, String jsonString) {
                debugLogAPIstatus(responseCode,jsonString,"Provider/Task/EvalQuestion",APIRequestMethod.POST);

                if (jsonString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i',
                                "Weyi-WeyiRatingSumma",
                                false
                        );
                    }

                    // Show error dialog to user:
                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources().getString(R.string.network_error)
                            )
                    );
                    mActivity.startActivity(intent);

                }
                else {
                    JSONBuilder json = new JSONBuilder(mContext);
                    // The body is read as a single object, and anything else counts as an empty
                    // one. Content carries the value stored in webAddress, and Description marks a
                    // failure reply.
                    Object parsed = json.parseStringToJSON(jsonString);
                    JSONObject jsonObject = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
                    try {
                        // isNull is true both for a missing key and for a JSON null, so
                        // "Content":null is handled the same as having no Content at all.
                        if (!jsonObject.isNull("Content")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Content received...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }
                            // getString turns a non-string Content, such as a number, into its
                            // text form before it is stored.
                            webAddress = jsonObject.getString("Content");

                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Web address stored: " + webAddress,
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }
                        }
                        else if (!jsonObject.isNull("Description")) {
                            // A Description reply is only logged when isDebug is set; webAddress
                            // keeps its previous value and the listener is still notified below.
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No Content found...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }
                        }
                        else {
                            // Also reached when the body was not an object, since that case was
                            // replaced by an empty object above.
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Failed to properly identify JSON response...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }
                        }
                    }
                    catch (JSONException e) {
                        // Logged as non-fatal; the notification that follows still runs, because
                        // it sits outside the try.
                        logExceptions(e,null,false,false);
                    }

                    // This must be invoked to notify the WRs, that we are finished handling a response (regardless of data's existence)
                    mListener.onResponseReady();
                }
            }

            @Override
            public void onProgressIncrement(int progressIncrement) {
                if(progressIncrement >= 100){
                    stopProgressCircle();
                }
            }
        };

        dCTRL.sendAPIrequestPOST(myListener,"Provider/Task/EvalQuestion", jsonArray);
    }

    /**
     * Posts the caller's object to Provider/Task/Evaluation. Unlike the other request methods it
     * takes no listener and does not touch mListener, so its outcome reaches the user only through
     * the alert dialogs below.
     */
    public boolean postEvaluationQuestionsWithFeedback(JSONObject jsonObject){
        startProgressCircle();
        Boolean didSubmitProperly = true;
        APICommunicationListener myListener = new APICommunicationListener() {
            @Override
            public void onError(String errorMsg) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + errorMsg,
                        'e',
                        "Weyi-WeyiRatingSumma",
                        true
                );
            }

            @Override
            public void onResponseAPICommunication(int responseCode, String jsonString) {
                debugLogAPIstatus(responseCode,jsonString,"Provider/Task/Evaluation",APIRequestMethod.POST);

                // As in the other methods, a null body is shown to the user as the network_error
                // string.
                if (jsonString == null) {
                    if (isDebug) {
                        WeyiLoggingHandler.getInstance().sendLogToHandler(
                                "Recieved NULL response, check internet and/or server connections...",
                                'i',
                                "Weyi-WeyiRatingSumma",
                                false
                        );
                    }

                    // Show error dialog to user:
                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            "1001",
                            WeyiUIElementHandler.getInstance().stringForKey(
                                    mActivity.getResources().getString(R.string.network_error)
                            )
                    );
                    mActivity.startActivity(intent);

                }
                else{
                    // Process the response and show an error dialog if the server reports a failure
                    JSONBuilder json = new JSONBuilder(mContext);
                    JSONObject jsonObject = (JSONObject) json.parseStringToJSON(jsonString);
                    try {
                        // A reply with non-null Content counts as success here; apart from a debug
                        // log, nothing is shown and nothing else is stored.
                        if (!jsonObject.isNull("Content")) {
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Content received...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }
                        }
                        else if (!jsonObject.isNull("Description")) {
                            // A Description reply is a server-reported failure and is always shown
                            // to the user; the debug log before it depends on isDebug.
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "No Content found...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }

                            // Show error dialog to user:
                            if (!jsonObject.isNull("AdditionalInfo")) {
                                // Description and AdditionalInfo are joined by a newline, so
                                // {"Description":"Rejected","AdditionalInfo":"Score missing"}
                                // shows "Rejected" and "Score missing" on two lines.
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(
                                        "1001",
                                        jsonObject.get("Description").toString()
                                        + '\n'
                                        + jsonObject.get("AdditionalInfo").toString()
                                );
                                mActivity.startActivity(intent);
                            }
                            else {
                                // Without AdditionalInfo, only the Description text is shown.
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(
                                        "1001",
                                        jsonObject.get("Description").toString()
                                );
                                mActivity.startActivity(intent);
                            }

                        }
                        else {
                            // A reply that has neither Content nor Description is shown as the
                            // unknown_error string.
                            if (isDebug) {
                                WeyiLoggingHandler.getInstance().sendLogToHandler(
                                        "Failed to properly identify JSON response...",
                                        'i',
                                        "Weyi-WeyiRatingSumma",
                                        false
                                );
                            }

                            // Show error dialog to user:
                            Intent intent = new Intent(mContext, AlertDialogActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources().getString(R.string.unknown_error)
                                    )
                            );
                            mActivity.startActivity(intent);
                        }
                    }
                    catch (JSONException e) {
                        // A JSON read failure is logged as non-fatal and also shown to the user as
                        // unknown_error.
                        logExceptions(e,null,false,false);

                        // Show error dialog to user:
                        Intent intent = new Intent(mContext, AlertDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(
                                "1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources().getString(R.string.unknown_error)
                                )
                        );
                        mActivity.startActivity(intent);
                    }

                }

            }

            @Override
            public void onProgressIncrement(int progressIncrement) {
                if(progressIncrement >= 100){
                    stopProgressCircle();
                }
            }
        };

        // The caller's object is sent as given; this method adds no keys to it.
        dCTRL.sendAPIrequestPOST(myListener,"Provider/Task/Evaluation", jsonObject);

        return didSubmitProperly;
    }

    /**
     * Wraps the text as {"Content": feedback} and posts it to Provider/Feedback. A status of 200
     * alone counts as success and calls fragListener.onResponseReady without reading the body.
     */
    public void postProviderFeedback(String feedback, final DialogResponseListener fragListener){
        startProgressCircle();
        // Stored before sending because only the 200 branch of the callback reads it.
        mListener = fragListener;
        JSONObject jsonObject = new JSONObject();
        try {
            // With Android's JSONObject, putting a null value removes the key, so a null feedback
            // is sent as an empty object.
            jsonObject.put("Content", feedback);
        }
        catch (JSONException e) {
            logExceptions(e,null,false,false);
        }

        APICommunicationListener myListener = new APICommunicationListener() {
            @Override
            public void onError(String errorMsg) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        "APIrequestPost failed: " + errorMsg,
                        'e',
                        "Weyi-WeyiRatingSumma",
                        true
                );
            }

            @Override
            public void onResponseAPICommunication(int responseCode, String jsonString) {
                debugLogAPIstatus(responseCode,jsonString,"Provider/Feedback",APIRequestMethod.POST);

                // Success is decided by the status code alone: any code other than 200, even
                // another 2xx, goes to the error handling below, and the listener is not notified
                // there.
                if(responseCode == 200){
                    mListener.onResponseReady();
                }
                else {
                    // A non-200 reply with no body is shown as the network_error string.
                    if (jsonString == null) {
                        if (isDebug) {
                            WeyiLoggingHandler.getInstance().sendLogToHandler(
                                    "Recieved NULL response, check internet and/or server connections...",
                                    'i',
                                    "Weyi-WeyiRatingSumma",
                                    false
                            );
                        }

                        // Show error dialog to user:
                        Intent intent = new Intent(mContext, AlertDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(
                                "1001",
                                WeyiUIElementHandler.getInstance().stringForKey(
                                        mActivity.getResources().getString(R.string.network_error)
                                )
                        );
                        mActivity.startActivity(intent);

                    } else {
                        // Process the failure response and show an error dialog to the user
                        JSONBuilder json = new JSONBuilder(mContext);
                        // Only a failure body is parsed here; it is read as a single object.
                        JSONObject jsonObject = (JSONObject) json.parseStringToJSON(jsonString);
                        try {
                            // A Description reply shows its text, with AdditionalInfo on a new
                            // line when present, the same way postEvaluationQuestionsWithFeedback
                            // does.
                            if (!jsonObject.isNull("Description")) {
                                if (isDebug) {
                                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                                            "Feedback failed on Server side...",
                                            'i',
                                            "Weyi-WeyiRatingSumma",
                                            false
                                    );
                                }

                                // Show error dialog to user:
                                if (!jsonObject.isNull("AdditionalInfo")) {
                                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(
                                            "1001",
                                            jsonObject.get("Description").toString()
                                                    + '\n'
                                                    + jsonObject.get("AdditionalInfo").toString()
                                    );
                                    mActivity.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(
                                            "1001",
                                            jsonObject.get("Description").toString()
                                    );
                                    mActivity.startActivity(intent);
                                }

                            } else {
                                // A failure body without Description is shown as the unknown_error
                                // string.
                                if (isDebug) {
                                    WeyiLoggingHandler.getInstance().sendLogToHandler(
                                            "Failed to properly identify JSON response...",
                                            'i',
                                            "Weyi-WeyiRatingSumma",
                                            false
                                    );
                                }

                                // Show error dialog to user:
                                Intent intent = new Intent(mContext, AlertDialogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(
                                        "1001",
                                        WeyiUIElementHandler.getInstance().stringForKey(
                                                mActivity.getResources().getString(R.string.unknown_error)
                                        )
                                );
                                mActivity.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            // A JSON read failure is logged as non-fatal and shown to the user as
                            // unknown_error.
                            logExceptions(e, null, false, false);

                            // Show error dialog to user:
                            Intent intent = new Intent(mContext, AlertDialogActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(
                                    "1001",
                                    WeyiUIElementHandler.getInstance().stringForKey(
                                            mActivity.getResources().getString(R.string.unknown_error)
                                    )
                            );
                            mActivity.startActivity(intent);
                        }

                    }
                }
            }

            @Override
            public void onProgressIncrement(int progressIncrement) {
                if(progressIncrement >= 100){
                    stopProgressCircle();
                }
            }
        };

        // The same controller and listener pattern as the other posts; the spinner is hidden only
        // through onProgressIncrement.
        dCTRL.sendAPIrequestPOST(myListener,"Provider/Feedback",jsonObject);
    }

    /*
     Animation Utilities
     */
    private void startProgressCircle(){
        // Shown at the start of each request; stopProgressCircle is the only place that hides it
        // again.
        progress.setVisibility(ProgressBar.VISIBLE);
        // In indeterminate mode the bar shows no percentage, so the controller's progress values
        // only decide when it is hidden.
        progress.setIndeterminate(true);
        progress.animate();
    }

    private void stopProgressCircle(){
        progress.clearAnimation();
        // INVISIBLE keeps the view's space in the layout, so hiding the circle does not shift the
        // views around it.
        progress.setVisibility(ProgressBar.INVISIBLE);
    }

    /*
     This method is designed to save time and hassle of logging exceptions two ways every time they occur. Call it with the following parameters instead:
     @Param: exception - the exception in question
     @Param: info - this is where we will hold additional information - I suggest logging all variables involved in the Query string, or exact line where error occurred - just pass in null if you don't want to provide anything
     @Param: isCont - this lets us give each instance a special identifier with the key word "(CONT)" so we know when instances connect - only set this true if this is a follow up error generated without a method
     @Param: isFatal - this lets us identify when the exception needs priority
     */
    private void logExceptions(Exception exception,String info,boolean isCont,boolean isFatal) {
        // info counts as absent when it is null, empty or a single space. Every call in this class
        // passes null with isCont and isFatal false, so only the last branch runs and every hit
        // goes to the tracker as non-fatal.
        if (info != null && !info.equalsIgnoreCase("") && !info.equalsIgnoreCase(" ")) {
            // Without isCont the text is the exception description followed by info, and the
            // exception message is left out. With isCont both appear, for example description ": "
            // message, then a new line "(CONT): " info.
            if (!isCont) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + info,
                        'e',
                        "Weyi-WeyiRatingSumma",
                        true
                );
            }
            else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage() + "\n(CONT): " + info,
                        'e',
                        "Weyi-WeyiRatingSumma",
                        true
                );
            }
        }
        else {
            // The default text is the description built from the current thread's name and the
            // exception, followed by the exception message. After any of the three branches, the
            // tracker gets an exception hit with that description and the isFatal flag.
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage(),
                    'e',
                    "Weyi-WeyiRatingSumma",
                    true
            );
        }

        // Send the exception
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        SystemUtils.getDescription(Thread.currentThread().getName(), exception)
                )
                .setFatal(isFatal)
                .build());
    }

    private void debugLogAPIstatus(int statusCode,String jsonString,String localURL,APIRequestMethod localMethod){
    }
}
