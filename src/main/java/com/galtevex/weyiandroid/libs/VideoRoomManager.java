/*
 * Fetches a video token from the app's backend, then uses it to create local audio and video
 * tracks and to join a room through the Twilio Video SDK, reporting each stage to a
 * VideoManagerListener. getTwilioToken has to run first: besides sending the token request, it
 * stores the context, activity and listener that the other methods read. createNewVideoClient then
 * builds the front-camera capturer and both tracks. connectToRoom hands those tracks and the token
 * to Video.connect and keeps the returned Room in m_room. Token-request and JSON failures are
 * logged through WeyiLoggingHandler.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.Video;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.tasks.WeyiAPIRequestTask;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRoomManager {

    /**
     * Empty until a token response arrives; while it is empty, getTwilioToken asks the server for
     * a new token and createNewVideoClient reports failure.
     */
    public String twilioToken = "";
    /**
     * Only createNewVideoClient writes this field, copying the current token here when it differs,
     * ignoring case.
     */
    public String previousToken = "";

    private String TAG = "WEYITWilio";

    public LocalVideoTrack localVideoTrack;
    public LocalAudioTrack localAudioTrack;
    public CameraCapturer cameraCapturer;

    public Room m_room;
    /**
     * m_listener, m_context and m_activity are set only by getTwilioToken. createNewVideoClient
     * and hangupSession call m_activity, and connectToRoom passes m_context, so calling any of
     * them before getTwilioToken throws a NullPointerException.
     */
    public VideoManagerListener m_listener;
    public Context m_context;
    public Activity m_activity;

    /**
     * Success depends only on the token being non-empty; the token itself is not checked here.
     */
    public void createNewVideoClient(){
        if (twilioToken != null && twilioToken.length() > 0){
            if (!twilioToken.equalsIgnoreCase(previousToken)) {

                previousToken = twilioToken;

            }

            // runOnUiThread runs the block at once only when already on the UI thread; from any
            // other thread it is queued, so createVideoClientSuccess below can fire before the
            // tracks and capturer have been assigned.
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The true argument creates the track enabled; the video track below is
                    // created the same way and is fed by the front-camera capturer.
                    localAudioTrack = LocalAudioTrack.create(m_activity.getBaseContext(), true);
                    cameraCapturer = new CameraCapturer(m_activity.getBaseContext(), CameraCapturer.CameraSource.FRONT_CAMERA);
                    localVideoTrack = LocalVideoTrack.create(m_activity.getBaseContext(), true, cameraCapturer);
                }
            });

            if (m_listener != null){
                m_listener.createVideoClientSuccess();
            }
        }
        else{
            if (m_listener != null){
                m_listener.createVideoClientFailed();
            }
        }
    }

    /**
     * Uses the tracks made by createNewVideoClient and the current token. The caller's
     * Room.Listener receives the room's own events, while m_listener only learns whether
     * Video.connect returned a Room.
     */
    public void connectToRoom(String roomName, Room.Listener listener){
        Log.i(TAG, "localMedia6");
        ArrayList<LocalVideoTrack> localVideoTracks = new ArrayList<>();

        localVideoTracks.add(localVideoTrack);

        ArrayList<LocalAudioTrack> localAudioTracks = new ArrayList<>();

        localAudioTracks.add(localAudioTrack);

        // The token authorises the connection and roomName selects which room to join.
        ConnectOptions connectOptions = new ConnectOptions.Builder(twilioToken)
                .roomName(roomName)
                .videoTracks(localVideoTracks)
                .audioTracks(localAudioTracks)
                .build();
        //Set listener here
        m_room = Video.connect(m_context, connectOptions, listener);
        Log.i(TAG, "localMedia7");
        // Video.connect returns the Room before the connection is established, so
        // connectToRoomSuccess means the attempt started; whether it actually connected arrives
        // later on the Room.Listener.
        if (m_room != null){
            if (m_listener != null){
                m_listener.connectToRoomSuccess();
            }
        }
        else{
            if (m_listener != null){
                m_listener.connectToRoomFailed();
            }
        }
    }

    /**
     * Stores its three arguments for later calls, then posts a JSON request to
     * Provider/TwilioNewVideoToken. The answer arrives asynchronously in
     * onResponseAPICommunication, which updates twilioToken and calls TwilioTokenReady or
     * TwilioTokenRetrieveFailed.
     */
    public void getTwilioToken(Context context, Activity activity, VideoManagerListener listener){

        m_context = context;
        m_activity = activity;
        m_listener = listener;

        JSONObject jsRequest = new JSONObject();
        try{
            //Get token valid for 2 hours
            jsRequest.put("ExpirationSeconds", 7200);
            // needNewToken is sent only when the token is empty; with a null token the flag is
            // left out.
            if (twilioToken != null && twilioToken.length() == 0){
                jsRequest.put("needNewToken", true);
            }
            jsRequest.put("TokenType", "Twilio");
        }
        catch (JSONException ex){
            // If the request body cannot be built, the error is logged, no request is sent and no
            // listener callback is made.
            logExceptions(ex, null, false, false);
            return;
        }

        WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
            @Override
            public void onProgressIncrement(int i) {

            }

            @Override
            public void onResponseAPICommunication(int statusCode, String result) {

                // A null result, like any status other than 200 below, ends in
                // TwilioTokenRetrieveFailed without touching the stored token.
                if (result == null){
                    // send signal to say failed
                    if (m_listener != null){
                        m_listener.TwilioTokenRetrieveFailed();
                    }
                    return;
                }

                if (statusCode != HttpURLConnection.HTTP_OK){
                    if (m_listener != null){
                        m_listener.TwilioTokenRetrieveFailed();
                    }
                    return;
                }

                JSONBuilder jsBuilder = new JSONBuilder(m_context);
                // The cast expects the response body to be a JSON object.
                JSONObject jsReceived = (JSONObject)jsBuilder.parseStringToJSON(result);

                // isNull is true both when needUpdate is missing and when it is JSON null, so
                // either case counts as a failure.
                if (jsReceived.isNull("needUpdate")){
                    if (m_listener != null){
                        m_listener.TwilioTokenRetrieveFailed();
                    }
                    return;
                }

                try {
                    // A stored token is replaced only when needUpdate is true; otherwise the next
                    // check takes the new one only if none is stored. Example: a stored "" with
                    // needUpdate false still takes Token, while a stored non-empty token with
                    // needUpdate false is kept.
                    if (jsReceived.getBoolean("needUpdate")) {
                        twilioToken = jsReceived.getString("Token");
                    }

                    // getString throws JSONException when Token is absent, as getBoolean above
                    // does when needUpdate is not a boolean; both land in the catch and report
                    // failure.
                    if (twilioToken == null || twilioToken.length() == 0){
                        twilioToken = jsReceived.getString("Token");
                    }

                    // Called whether or not the token actually changed.
                    if (m_listener != null){
                        m_listener.TwilioTokenReady();
                    }
                }
                catch(JSONException ex){
                    if (m_listener != null){
                        m_listener.TwilioTokenRetrieveFailed();
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                // This path only logs; m_listener receives no callback.
                WeyiLoggingHandler.getInstance().sendLogToHandler("RetrieveCapabilityToken onError: " + errorMsg, 'e', "Weyi-TwilioClient...", true);
            }
        }, APIRequestMethod.POST, "Provider/TwilioNewVideoToken", false);

        // The body must be set before execute, which starts the request.
        task.setData(jsRequest);
        task.execute();

    }

    public void hangupSession(){
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Builds one error line from SystemUtils.getDescription for the current thread and exception,
     * then sends it to WeyiLoggingHandler. A null, empty or single-space msg gives the exception
     * message. Otherwise msg replaces it, or, when hasContinuation is true, msg follows the
     * exception message on a new "(CONT): " line, e.g. "...: timeout\n(CONT): retrying".
     */
    private void logExceptions(Exception ex, String msg, boolean hasContinuation, boolean fromNative){
        String debugEntry;
        if (msg == null || msg.equalsIgnoreCase("") || msg.equalsIgnoreCase(" ")){
            debugEntry = SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage();
            WeyiLoggingHandler.getInstance().sendLogToHandler(debugEntry, 'e', "Weyi-TwilioClient...", true);
        }
        else{
            if (!hasContinuation){
                debugEntry = SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + msg;
                WeyiLoggingHandler.getInstance().sendLogToHandler(debugEntry, 'e', "Weyi-TwilioClient...", true);
            }
            else{
                debugEntry = SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + msg;
                WeyiLoggingHandler.getInstance().sendLogToHandler(debugEntry, 'e', "Weyi-TwilioClient...", true);
            }
        }
    }
}
