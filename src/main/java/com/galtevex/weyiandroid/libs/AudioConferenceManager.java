/*
 * Keeps a client-side copy of one audio conference by polling a service endpoint, and reports
 * changes and request results to one listener. startConferenceSession sets conferenceExists and
 * starts retrieveConferenceInfo, which schedules itself again one second after each response until
 * endConferenceSession clears the flag. InvitePSTNNumber stores the resulting one-to-one call in
 * m_individual_call; EndIndividualCall and MergeIndividualCall require that call and clear it on
 * success. Each request is an asynchronous POST built from m_current_ServiceURL. Each callback
 * checks m_listener for null, because endConferenceSession clears it while requests may still be
 * pending.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.tasks.WeyiAPIRequestTask;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioConferenceManager {
    /**
     * Receives every result callback. It may be null after endConferenceSession, so each use is
     * guarded.
     */
    private AudioConferenceManagerlistener m_listener;
    /**
     * Last conference status code seen. It starts at 0, so a first response carrying 0 does not
     * count as a change, while any other value does.
     */
    public int conferenceStatusCodeId;
    private Tracker mTracker;
    /**
     * One-to-one call created by a successful InvitePSTNNumber. Its two ids are what
     * EndIndividualCall and MergeIndividualCall send back.
     */
    public class IndividualCall{
        public int inviterId;
        public int participantid;
        public boolean connected;
    }
    /**
     * Created only when the first participant is parsed, so m_conference and its list stay null
     * until then.
     */
    public class ConferenceCall{
        public List<ConferenceParticipant> participantList;
    }
    /**
     * Snapshot of one participant, updated in place on each poll. Fields that are absent or null
     * in a response keep their previous values.
     */
    public class ConferenceParticipant{
        public int participantId;
        public int participantStatusCodeId;
        public int participantTypeCodeId;
        public String inviterName;
        public String providerName;
        public String clientName;
        public boolean inConference;
        public String regionAbbre;
        public String phoneNumber;
    }
    /**
     * Null unless an invite has succeeded and no end or merge has succeeded since.
     */
    public IndividualCall m_individual_call;
    /**
     * Gate for polling: retrieveConferenceInfo returns at once while this is false, which is how
     * the poll loop stops.
     */
    public boolean conferenceExists;
    public ConferenceCall m_conference;
    public Context m_context;
    public Activity m_activity;
    public AudioConferenceManager m_self;
    public String m_current_ServiceURL;
    /**
     * Requires the context's application object to be an AnalyticsApplication, otherwise the cast
     * throws ClassCastException. It also installs a process-wide uncaught exception handler, which
     * is given the tracker and the handler that was installed before.
     */
    public AudioConferenceManager(Context context, Activity activity, AudioConferenceManagerlistener listener, String current_ServiceURL){
        this.m_context = context;
        this.m_activity = activity;
        this.m_current_ServiceURL = current_ServiceURL;
        m_listener = listener;
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) m_context.getApplicationContext();
        mTracker = application.getDefaultTracker();

        // Uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), m_context.getApplicationContext()));
    }
    public void setListener(AudioConferenceManagerlistener listener){
        m_listener = listener;
    }
    /**
     * The flag must be set before the call, because retrieveConferenceInfo does nothing while it
     * is false.
     */
    public void startConferenceSession(){
        conferenceExists = true;
        retrieveConferenceInfo();
    }
    /**
     * Polling stops lazily: a poll that is already scheduled still runs once, sees the flag is
     * false and returns without sending a request. Clearing the listener also drops the callbacks
     * of requests still pending.
     */
    public void endConferenceSession(){
        m_listener = null;
        conferenceExists = false;
    }
    /**
     * Linear search by id. It returns null when there is no conference, the list is empty or the
     * id is unknown, and the caller treats null as a new participant.
     */
    private ConferenceParticipant getparticipantById(int participantId){
        if(m_conference == null|| m_conference.participantList == null || m_conference.participantList.size() <=0){
            return null;
        }
        for(int i = 0; i< m_conference.participantList.size();i++){
            ConferenceParticipant participant = m_conference.participantList.get(i);
            if(participant.participantId == participantId){
                return participant;
            }
        }
        return null;
    }
    /**
     * One poll cycle. Participants are only added or updated, never removed, so someone missing
     * from a later response stays in m_conference. The notification sits inside the
     * participantList branch, so a status-code change in a response without participantList
     * updates conferenceStatusCodeId without telling the listener.
     */
    public void retrieveConferenceInfo(){

        if(!conferenceExists){
            return;
        }
        String url = m_current_ServiceURL + "Provider/Task/RequestConferenceInfoGet";

        WeyiAPIRequestTask requestTask = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
            // This path schedules no further poll, so polling continues only while responses keep
            // arriving.
            public void onError(String error) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("sendDisConnected onError: " + error, 'e', "Weyi-WeyiConnection.", true);
            }

            public void onProgressIncrement(int increment) {
            }

            @Override
            public void onResponseAPICommunication(int statuscode, String response) {
                // Poll the conference info again after one second
                Handler handler = new Handler();
                // Scheduled before the status check, so failed or unparsable responses still lead
                // to another poll. new Handler() binds to the looper of the thread that delivers
                // this response.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        retrieveConferenceInfo();
                    }
                }, 1000);
                if(statuscode != 200){
                    if(m_listener != null){
                        m_listener.AudioConferenceUpdateError(m_self);
                    }
                }else{
                    JSONObject conferenceInfo = (JSONObject) new JSONBuilder(m_context).parseStringToJSON(response);
                    try {
                        boolean isStatusCodeChanged = false;
                        // Example: the stored value is 0 and the response has 3, so the field
                        // becomes 3 and the change flag is set. A repeated 3 on the next poll sets
                        // nothing.
                        if (!conferenceInfo.isNull("conferenceStatusCodeId") && conferenceStatusCodeId != conferenceInfo.getInt("conferenceStatusCodeId")) {
                            conferenceStatusCodeId = conferenceInfo.getInt("conferenceStatusCodeId");
                            isStatusCodeChanged = true;
                        }
                        boolean isParticipantsCodeChanged = false;
                        if (!conferenceInfo.isNull("participantList")) {
                            JSONArray participantList = conferenceInfo.getJSONArray("participantList");
                            for(int v = 0; v< participantList.length();v++){
                                JSONObject participant = participantList.getJSONObject(v);
                                // An entry without participantId makes getInt throw and lands in
                                // the catch below. Entries earlier in the array have already been
                                // merged by then.
                                int participantId = participant.getInt("participantId");
                                ConferenceParticipant currentParticipant = getparticipantById(participantId);
                                // Unknown id: a new participant is appended and counts as a change
                                // even before its fields are filled.
                                if(currentParticipant == null){
                                    currentParticipant = new ConferenceParticipant();
                                    if(m_conference == null){
                                        m_conference = new ConferenceCall();
                                    }
                                    if(m_conference.participantList == null){
                                        m_conference.participantList = new ArrayList<>();
                                    }
                                    m_conference.participantList.add(currentParticipant);
                                    isParticipantsCodeChanged = true;
                                }
                                currentParticipant.participantId = participantId;
                                // Only a changed participant status code flags an update. New
                                // names, type, region or phone number are stored without
                                // notifying.
                                if (!participant.isNull("participantStatusCodeId")) {
                                    if(currentParticipant.participantStatusCodeId != participant.getInt("participantStatusCodeId")){
                                        isParticipantsCodeChanged = true;
                                    }
                                    currentParticipant.participantStatusCodeId = participant.getInt("participantStatusCodeId");
                                }
                                if (!participant.isNull("inviterName")) {
                                    currentParticipant.inviterName = participant.getString("inviterName");
                                }
                                if (!participant.isNull("participantTypeCodeId")) {
                                    currentParticipant.participantTypeCodeId = participant.getInt("participantTypeCodeId");
                                }
                                if (!participant.isNull("providerName")) {
                                    currentParticipant.providerName = participant.getString("providerName");
                                }
                                if (!participant.isNull("clientName")) {
                                    currentParticipant.clientName = participant.getString("clientName");
                                }
                                if (!participant.isNull("RegionAbbre")) {
                                    currentParticipant.regionAbbre = participant.getString("RegionAbbre");
                                }
                                if (!participant.isNull("phoneNumber")) {
                                    currentParticipant.phoneNumber = participant.getString("phoneNumber");
                                }
                            }

                            // Fires at most once per poll, however many participants changed.
                            if(isParticipantsCodeChanged || isStatusCodeChanged){
                                if(m_listener !=null){
                                    m_listener.AudioConferenceUpdate(m_self);
                                }
                            }
                        }





                    }catch (Exception e){
                        // Any JSON error reports an update error. Fields already written earlier
                        // in this poll stay written.
                        if(m_listener != null){
                            m_listener.AudioConferenceUpdateError(m_self);
                        }
                    }

                }
            }
        }, APIRequestMethod.POST, url, true);
        requestTask.setBackEndOrNot(false);
        requestTask.execute();
    }
    /**
     * Needs m_individual_call from an earlier successful invite. Without it the failure callback
     * fires at once and no request is sent.
     */
    public void EndIndividualCall(){
        if(m_individual_call != null){
            String url = m_current_ServiceURL + "Provider/Task/EndIndividualCall";
            JSONObject object = new JSONObject();
            try{
                object.put("inviterId", m_individual_call.inviterId);
                object.put("participantId", m_individual_call.participantid);
            }catch (Exception e){
                e.printStackTrace();
            }
            WeyiAPIRequestTask requestTask = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
                public void onError(String error) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("sendDisConnected onError: " + error, 'e', "Weyi-WeyiConnection.", true);
                }

                public void onProgressIncrement(int increment) {
                }

                @Override
                public void onResponseAPICommunication(int statuscode, String response) {
                    if(statuscode != 200){
                        if(m_listener != null){
                            m_listener.AudioConferenceIndividualCallEndFailed(m_self);
                        }
                    }else{
                        m_individual_call = null;
                        if(m_listener != null){
                            m_listener.AudioConferenceIndividualCallEnded(m_self);
                        }
                    }
                }
            }, APIRequestMethod.POST, url, true);
            requestTask.setBackEndOrNot(false);
            requestTask.setData(object);
            requestTask.execute();
        }else{
            if(m_listener != null){
                m_listener.AudioConferenceIndividualCallEndFailed(m_self);
            }
        }

    }
    /**
     * Unlike the other requests, this one is dropped if building the body fails, and no listener
     * callback fires in that case.
     */
    public void KickParticipant(int participantId) {
        JSONObject object = new JSONObject();
        try {
            object.put("participantId", participantId);
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        String url = m_current_ServiceURL + "Provider/Task/KickParticipant";
        WeyiAPIRequestTask requestTask = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
            public void onError(String error) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("sendDisConnected onError: " + error, 'e', "Weyi-WeyiConnection.", true);
            }

            public void onProgressIncrement(int increment) {
            }

            @Override
            public void onResponseAPICommunication(int statuscode, String response) {
                if(statuscode != 200){
                    if(m_listener != null){
                        m_listener.AudioConferenceParticipantKickedFail(m_self);
                    }
                }else{
                    if(m_listener != null){
                        m_listener.AudioConferenceParticipantKicked(m_self);
                    }
                }
            }
        }, APIRequestMethod.POST, url, true);
        requestTask.setBackEndOrNot(false);
        requestTask.setData(object);
        requestTask.execute();
    }
    /**
     * Same precondition and clearing as EndIndividualCall, but the request asks the server to move
     * the one-to-one call into the conference.
     */
    public void MergeIndividualCall(){
        if(m_individual_call != null){
            String url = m_current_ServiceURL + "Provider/Task/MergeCallToConference";
            JSONObject object = new JSONObject();
            try{
                object.put("inviterId", m_individual_call.inviterId);
                object.put("participantId", m_individual_call.participantid);
            }catch (Exception e){
                e.printStackTrace();
            }
            WeyiAPIRequestTask requestTask = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
                public void onError(String error) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("sendDisConnected onError: " + error, 'e', "Weyi-WeyiConnection.", true);
                }

                public void onProgressIncrement(int increment) {
                }

                @Override
                public void onResponseAPICommunication(int statuscode, String response) {
                    if(statuscode != 200){
                        if(m_listener != null){
                            m_listener.AudioConferenceIndividualCallMergeFailed(m_self);
                        }
                    }else{
                        m_individual_call = null;
                        if(m_listener != null){
                            m_listener.AudioConferenceIndividualCallMerged(m_self);
                        }
                    }
                }
            }, APIRequestMethod.POST, url, true);
            requestTask.setBackEndOrNot(false);
            requestTask.setData(object);
            requestTask.execute();
        }else{
            if(m_listener != null){
                m_listener.AudioConferenceIndividualCallMergeFailed(m_self);
            }
        }

    }
    /**
     * ServicePlan is sent under the RegionId key. A 200 response must carry both inviterId and
     * participantId; if either is null, m_individual_call is left as it was and no callback fires.
     * A successful invite replaces any call already stored.
     */
    public void InvitePSTNNumber(int ServicePlan, String phoneNumber){
        String url = m_current_ServiceURL + "Provider/Task/InvitePSTNNumber";
        JSONObject object = new JSONObject();
        try{
            object.put("phoneNumber", phoneNumber);
            object.put("RegionId", ServicePlan);
        }catch (Exception e){
            e.printStackTrace();
        }
        WeyiAPIRequestTask requestTask = new WeyiAPIRequestTask(m_context, m_activity, new APICommunicationListener() {
            public void onError(String error) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("sendDisConnected onError: " + error, 'e', "Weyi-WeyiConnection.", true);
            }

            public void onProgressIncrement(int increment) {
            }

            @Override
            public void onResponseAPICommunication(int statuscode, String response) {
                if(statuscode != 200){
                    if(m_listener != null){
                        m_listener.AudioConferenceIndividualCallStartFailed(m_self);
                    }
                }else{
                    JSONObject inviteInfo = (JSONObject) new JSONBuilder(m_context).parseStringToJSON(response);
                    try{
                        if(!inviteInfo.isNull("inviterId") && !inviteInfo.isNull("participantId")){
                            int inviterId = inviteInfo.getInt("inviterId");
                            int participantId = inviteInfo.getInt("participantId");
                            m_individual_call = new IndividualCall();
                            m_individual_call.inviterId = inviterId;
                            m_individual_call.participantid = participantId;
                            m_individual_call.connected = true;
                            if(m_listener != null){
                                m_listener.AudioConferenceIndividualCallStarted(m_self, m_individual_call);
                            }
                        }
                    }catch (Exception e){
                        if(m_listener != null){
                            m_listener.AudioConferenceIndividualCallStartFailed(m_self);
                        }
                    }

                }
            }
        }, APIRequestMethod.POST, url, true);
        requestTask.setBackEndOrNot(false);
        requestTask.setData(object);
        requestTask.execute();
    }
    /**
     * Chooses the log text. A description that is null, empty or a single space falls back to the
     * exception message. Otherwise the description is logged alone, or after the message and a
     * (CONT) marker when debugonly is set. Two spaces count as non-blank. Every call also sends an
     * exception hit with the given fatal flag.
     */
    private void logExceptions(Exception exception, String description, boolean debugonly, boolean fatal) {
        if (description == null || description.equalsIgnoreCase("") || description.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage(), 'e', "Weyi-WeyiConnection.", true);
        } else {
            if (!debugonly) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + description, 'e', "Weyi-WeyiConnection.", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), exception) + ": " + exception.getMessage() + "\n(CONT): " + description, 'e', "Weyi-WeyiConnection.", true);
            }
        }
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), exception)).setFatal(fatal).build());
    }
}
