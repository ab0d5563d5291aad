/*
 * Runs as a bound Android service that keeps a provider's session with the request server. While
 * idle it polls the open requests and the provider's online status every three seconds; once a
 * request is accepted it polls that request's status every two seconds until the server reports it
 * cancelled, completed or killed. Accepting moves m_status from NotStarted through Requesting to
 * Waiting, a taken Twilio voice invite moves it to InCall, and resetAll leaves it at Finish. The
 * page drives it through the public methods and gets outcomes back through m_delegate or
 * m_videoDelegate. The poll loops run on a main-looper Handler, each guarded by a running flag and
 * an in-flight flag, and a lost-token answer stops all of them.
 */
package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.BuildConfig;
import com.galtevex.weyiandroid.MainPageActivityLite;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.enums.APIRequestMethod;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.listeners.APICommunicationListener;
import com.galtevex.weyiandroid.tasks.WeyiAPIRequestTask;
import com.galtevex.weyiandroid.utils.SystemUtils;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The provider's connection engine, started and bound in the app's own process by
 * MainPageActivityLite. Before a request is taken it polls the request list and the online status;
 * once a request is accepted it polls that request's status and drives the Twilio voice call, the
 * audio conference, the video room and the text session. Every result goes to m_delegate on the
 * UI thread. The endpoints it alone uses are listed in the replacement server's README.
 */
public class WeyiConnection extends android.app.Service {

    /**
     * NotStarted is idle (the pre-call cycle runs), Finish is torn down (MainPage then stops the
     * service). The states between belong to one accepted request.
     */
    public enum ConnectionStatus {
        /**
         * Moves from NotStarted to Requesting in acceptRequest or recovery, and then to Waiting in
         * beginService. It goes to InCall when handleIncomingCall takes an invite and back to
         * Waiting when that call fails or ends. It returns to NotStarted on a terminal request
         * status or on a failed accept or recovery, and only resetAll sets Finish.
         * startProcessingBeforeCall proceeds only from NotStarted or Finish.
         */
        NotStarted, Requesting, Waiting, InCall, Finish
    }

    /**
     * Local binder: the cast in MainPageActivityLite only holds in this process.
     */
    public class SimpleBinder extends Binder {
        /**
         * Returns the enclosing service itself, so the bound caller uses its public members and
         * fields directly.
         */
        public WeyiConnection getService() {
            return WeyiConnection.this;
        }
    }

    /**
     * Cached online status, filled by onlineStatusFromJSON and sent back by
     * changeProviderOnlineStatus. A -1 in an int field is the value kept when the answer leaves
     * that field out. sameStatus compares every field, including the option list in order.
     */
    public static class ProviderOnlineStatus {
        public int ProviderOnlineStatusCodeId;
        public int OffLineReasonCodeId = -1;
        public String OffLineReasonDetail = "";
        public String OffLineReasonCode;
        public int EstimateOffTime = -1;
        public int VideoOptionCodeId = -1;
        public ArrayList<VideoOptionCode> VideoOptionCodeList = new ArrayList<VideoOptionCode>();
        public String StatusDisplay;
    }

    /**
     * Answer of getProviderOnlineStatusPrerequire, handed to the page with the GoOnline flag. The
     * selected ids stay -1 and the lists stay empty when the answer omits them.
     */
    public static class ProviderOnlineStatusRequirement {
        public boolean needAsk;
        public String PopUpTitle;
        public String CodeListTitle;
        public int selectedVideoOptionCodeId = -1;
        public int selectedOffReasonCodeId = -1;
        public ArrayList<VideoOptionCode> VideoOptionCodeList = new ArrayList<VideoOptionCode>();
        public ArrayList<OffReasonCode> OffReasonCodeList = new ArrayList<OffReasonCode>();
        public ArrayList<Integer> EstimatedMinutes = new ArrayList<Integer>();
    }

    /**
     * One entry of the off-line reason list; both flags default to false when the answer omits
     * them.
     */
    public static class OffReasonCode {
        public int CodeId;
        public String CodeShort;
        public boolean AllowDetail;
        public boolean AllowEstimatedMin;
    }

    /**
     * One selectable video option; currentVideoOptionShort matches CodeId against the cached
     * VideoOptionCodeId to find the label to hand back after a failed change.
     */
    public static class VideoOptionCode {
        public int CodeId;
        public String CodeShort;
    }

    /**
     * One row of the VideoParticipants answer. retrieveVideoParticipants stores
     * VideoAccountIdentity as an empty string rather than null, and the two code ids default to 0.
     */
    public static class VideoConferenceSessionParticipant {
        public String VideoAccountIdentity;
        public String AppClientName;
        public String PersonName;
        public String ProviderName;
        public int RequestConferenceSessionVideoTypeCodeId;
        public int RequestConferenceSessionVideoStatusCodeId;
    }

    // Request type codes of Provider/Request/List
    static final int REQUEST_TYPE_INTERPRETER = 1;
    /**
     * serviceFromJSON drops list entries of any other type, and acceptRequest sends one of these
     * two codes in RequestTypeCodeId.
     */
    static final int REQUEST_TYPE_DPT = 2;
    // Request status codes of Provider/Request/{id}/Status
    static final int REQUEST_STATUS_CANCELED = 3;
    static final int REQUEST_STATUS_COMPLETED = 4;
    static final int REQUEST_STATUS_KILLED = 5;

    /**
     * Period of the idle loop in milliseconds. Each tick reschedules itself whether or not its
     * answers came back, and a request still in flight makes the next tick skip it. A slow server
     * therefore lowers the request rate instead of stacking requests.
     */
    static final long PRE_CALL_INTERVAL = 3000;
    static final long SERVICE_STATUS_INTERVAL = 2000;
    static final long PARTICIPANT_INTERVAL = 2000;
    /**
     * Delay in milliseconds before a failed script fetch is reported, which spaces out the page's
     * retries.
     */
    static final long SCRIPT_RETRY_DELAY = 5000;

    /**
     * Current phase. The response handlers compare it with the phase they expect and drop answers
     * that arrive after it moved on.
     */
    public ConnectionStatus m_status = ConnectionStatus.NotStarted;
    /**
     * Receiver of the page-level results. Each call site checks it for null, so results that
     * arrive while it is null are dropped, not queued.
     */
    public WeyiConnectionDelegate m_delegate;
    public Context m_context;
    public Activity m_activity;
    /**
     * When true, sendRequest marks pollable requests so the task cancels them instead of sending
     * them.
     */
    public boolean backEnd;
    public int systemLanguageId;
    /**
     * Last ReceiveId the server returned for the request list. A value of 0 asks for a full
     * rebuild, and resetAll restores it.
     */
    public int receiveId;
    /**
     * Last status handed to the page. It is replaced by the poll, by a successful status change
     * and by a video option change, and null forces the next poll to report.
     */
    public ProviderOnlineStatus m_providerOnlineStatus;
    /**
     * Interpreter requests and DPT tasks of the last list answer, in server order.
     * mergeRequestList clears and refills these two list objects rather than replacing them.
     */
    public ArrayList<Service> personList = new ArrayList<Service>();
    public ArrayList<Service> DPTTaskList = new ArrayList<Service>();
    /**
     * Request being served. It is set on accept or recovery and cleared only by resetAll, so while
     * idle it can still point to a finished request.
     */
    public Service m_service;
    /**
     * Accepted Twilio voice call. It is null before an invite is taken and is cleared again by the
     * connect-failure and disconnect callbacks.
     */
    public Call m_conference_call;
    public AudioConferenceManager m_audioConferenceManager;
    public boolean audioAddCallEnabled;
    public boolean videoEnvitationEnabled;
    public Room m_room;
    /**
     * Last participant list from the VideoParticipants poll; each answer yields a new list.
     */
    public ArrayList<VideoConferenceSessionParticipant> m_remote_videoparticipants;
    /**
     * Script link of the last fetch. It is null after resetRequestState and empty when the answer
     * carried none.
     */
    public String ScriptURL;

    private final SimpleBinder m_binder = new SimpleBinder();
    /**
     * Lets the anonymous listeners pass the service itself, since this inside them names the
     * listener.
     */
    private final WeyiConnection m_self = this;
    /**
     * Main-looper handler. The poll ticks, the delayed script failure and every onCancelled run
     * through it on the main thread.
     */
    private Handler m_handler;
    private Tracker mTracker;
    private DataController dCTRL;
    private boolean isDebug = false;

    private TwilioClient m_twilioClient;
    /**
     * Turns true on listenSuccess and is never cleared. m_twilioSetupFailed lets the next
     * startProcessingBeforeCall retry setUpDevice.
     */
    private boolean m_twilioListening;
    private boolean m_twilioSetupFailed;
    private VideoRoomManager m_videoRoomManager;
    private VideoConferenceDelegate m_videoDelegate;
    private TextSession m_textSession;

    // Per accepted request
    private String m_serviceURL;
    private String m_roomName;
    private boolean m_isVideo;
    private boolean m_videoPrepared;
    /**
     * Starts true, so only a change to offline, and later back to online, is reported. A missing
     * ClientOnline also counts as online.
     */
    private boolean m_clientOnline = true;
    /**
     * 0 means no text session has been reported for this request yet. Each positive TextSessionId
     * that differs from the stored one is reported.
     */
    private int m_openedTextSessionId;

    // Poll loops: each runs while its flag is set and skips a tick while its request is in flight
    private boolean m_preCallRunning;
    private boolean m_serviceStatusRunning;
    private boolean m_participantPollRunning;
    private boolean m_listInFlight;
    private boolean m_onlineStatusInFlight;
    private boolean m_serviceStatusInFlight;
    private boolean m_participantsInFlight;

    /**
     * Null until the first poll result after a page change, so that first result is always shown.
     * After that it holds true or false, and only a flip is reported.
     */
    private Boolean m_reachable;
    /**
     * Latch so the page hears tokenLost once. It is cleared by startProcessingBeforeCall, not by
     * resetAll.
     */
    private boolean m_tokenLostRaised;
    private boolean m_versionChecked;
    /**
     * Delegate that last got banner links; a different delegate triggers a new banner fetch.
     */
    private WeyiConnectionDelegate m_bannerDelegate;
    /**
     * Set in onDestroy; the delayed script-failure runnable checks it before reporting.
     */
    private boolean m_destroyed;

    /*
     * Service life cycle
     */

    @Override
    public void onCreate() {
        // Puts the project's uncaught-exception handler in front of the existing one. It then
        // prepares the main-looper handler and the DataController that the later steps use. The
        // language id is read once here and goes into every localised path.
        super.onCreate();

        mTracker = ((AnalyticsApplication) getApplicationContext()).getDefaultTracker();
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        m_handler = new Handler(Looper.getMainLooper());
        dCTRL = new DataController(getApplicationContext());
        systemLanguageId = dCTRL.getSystemLanguageId();
        m_context = getApplicationContext();
        m_status = ConnectionStatus.NotStarted;

        if (GlobalConstants.DEBUG(getApplicationContext())) {
            isDebug = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service after it is killed; the intent
        // itself is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, so every bound page shares this one instance.
        return m_binder;
    }

    @Override
    public void onDestroy() {
        // Marks the service gone before stopping the loops and closing the call, text session,
        // conference and room, so the delayed script runnable reports nothing afterwards.
        m_destroyed = true;
        stopAllPolling();
        tearDownSession();
        super.onDestroy();
    }

    /*
     * Pre-call cycle: request list, online status, banners, version, Twilio registration
     */

    public void startProcessingBeforeCall() {
        // Calls made while a request is being accepted or served are ignored, so a repeated call
        // cannot drop a request in progress.
        if (m_status != ConnectionStatus.NotStarted && m_status != ConnectionStatus.Finish) {
            debugLog("startProcessingBeforeCall ignored in state " + m_status);
            return;
        }
        // Finish becomes NotStarted, and the token-loss latch is cleared so a later lost-token
        // answer is raised again.
        m_status = ConnectionStatus.NotStarted;
        m_tokenLostRaised = false;
        // Idle: no request is in service any more (the flag keeps request pushes quiet).
        dCTRL.setInserviceBool(false);

        if (m_bannerDelegate != m_delegate) {
            // A new page has its own connection bar and banner view.
            m_bannerDelegate = m_delegate;
            // Unknown reachability makes the next poll answer, whether lost or back, show on the
            // new page.
            m_reachable = null;
            getBannerURLs();
        }
        // Repeats on each start until one version answer has been parsed.
        if (!m_versionChecked) {
            checkVersion();
        }

        // Creates the Twilio client once, or retries a device setup that failed.
        initializeTwilioClient();

        // The running flag keeps a second call from starting a second tick chain. post runs the
        // first tick at once on the main thread.
        if (!m_preCallRunning) {
            m_preCallRunning = true;
            m_handler.post(m_preCallTick);
        }
    }

    private final Runnable m_preCallTick = new Runnable() {
        @Override
        public void run() {
            // Ends a tick that runs after the flag was cleared without rescheduling it;
            // removeCallbacks in stopPreCallPolling normally removes the queued one first.
            if (!m_preCallRunning) {
                return;
            }
            // Both requests go out on each tick; each one skips itself while its previous answer
            // is pending.
            receiveServiceList();
            getProviderOnlineStatus();
            m_handler.postDelayed(this, PRE_CALL_INTERVAL);
        }
    };

    private void stopPreCallPolling() {
        m_preCallRunning = false;
        m_handler.removeCallbacks(m_preCallTick);
    }

    private void initializeTwilioClient() {
        // The first call builds the client with the current activity and registers
        // m_twilioListener for its callbacks.
        if (m_twilioClient == null) {
            m_twilioClient = new TwilioClient();
            m_twilioClient.m_Activity = m_activity;
            m_twilioClient.initialize(m_context, m_twilioListener);
        } else if (m_twilioSetupFailed && !m_twilioListening) {
            m_twilioSetupFailed = false;
            m_twilioClient.m_Activity = m_activity;
            m_twilioClient.setUpDevice();
        }
    }

    private final TwilioClientInterface m_twilioListener = new TwilioClientInterface() {
        @Override
        public void TwilioDevice_setup_failed() {
            // Only records the failure; the retry waits for the next startProcessingBeforeCall.
            m_twilioSetupFailed = true;
            WeyiLoggingHandler.getInstance().sendLogToHandler("TwilioDevice_setup_failed", 'e', "Weyi-WeyiConnection.", true);
        }

        @Override
        public void TwilioDevice_setup_successful() {
        }

        @Override
        public void listenSuccess() {
            // Covers registration finishing after a voice request was accepted; beginService
            // covers the other order.
            m_twilioListening = true;
            if (m_status == ConnectionStatus.Waiting && !isDPT(m_service) && m_delegate != null) {
                m_delegate.startToListen(m_self);
            }
        }
    };

    private void receiveServiceList() {
        // Skips this tick while the previous list request has neither answered nor been cancelled.
        if (m_listInFlight) {
            return;
        }
        m_listInFlight = true;
        // Captures the id actually sent, because receiveId may change before the answer arrives,
        // and the rebuild choice must follow the request that was made.
        final int sentReceiveId = receiveId;

        // Path example: language 1 and receive id 0 give Provider/Request/List/1?ReceiveId=0. The
        // request is pausable, so it is cancelled instead of sent while backEnd is true.
        sendRequest(APIRequestMethod.GET, "Provider/Request/List/" + systemLanguageId + "?ReceiveId=" + sentReceiveId, null, true,
                new ConnectionRequestListener("receiveServiceList") {
                    @Override
                    void onCancelled() {
                        // Clears the in-flight flag so the next tick sends again. Without it, one
                        // cancelled request would block the list poll for good.
                        m_listInFlight = false;
                    }

                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        m_listInFlight = false;
                        // An answer that arrives after a request was accepted must not refill the
                        // lists or reach the page.
                        if (!m_preCallRunning) {
                            return;
                        }
                        // A missing response body is taken to mean the server is unreachable.
                        if (response == null) {
                            connectionLost();
                            return;
                        }
                        // Any answer, even an error code, counts as reachable again.
                        connectionBack();
                        // Checked before the status code, so a 403 lost-token answer stops every
                        // loop instead of being logged as an ordinary error.
                        if (checkTokenLost(responseCode, response)) {
                            return;
                        }
                        if (responseCode != 200) {
                            debugLog("receiveServiceList " + responseCode + ": " + response);
                            return;
                        }
                        JSONObject json = parseObject(response);
                        if (json == null) {
                            return;
                        }
                        // Receive id 0 asks for a fresh, re-localised list: every entry is rebuilt.
                        boolean changed = mergeRequestList(json, sentReceiveId == 0);
                        // Keeps the old id when the answer has no ReceiveId.
                        receiveId = json.optInt("ReceiveId", receiveId);
                        // The page hears every successful answer; changed tells it whether it must
                        // redraw.
                        if (m_delegate != null) {
                            m_delegate.tableneedUpdate(changed);
                        }
                    }
                });
    }

    /**
     * Merges the Requests array into personList and DPTTaskList, keyed by request id. Entries that
     * stay keep their object (and its picture); gone ones are removed, new ones appended. Returns
     * whether either list changed. A missing Requests array means the list is unchanged.
     */
    boolean mergeRequestList(JSONObject json, boolean rebuildAll) {
        JSONArray requests = json.optJSONArray("Requests");
        if (requests == null) {
            return false;
        }
        ArrayList<Service> newPersons = new ArrayList<Service>();
        ArrayList<Service> newDPT = new ArrayList<Service>();
        boolean changed = false;

        // Walks the answer in order, so both new lists follow the server's order. Entries that are
        // not objects, or not of type 1 or 2, are dropped.
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Service incoming = serviceFromJSON(item);
            if (incoming == null) {
                continue;
            }
            boolean dpt = incoming.m_type == ServiceType.DPTRequest;
            ArrayList<Service> oldList = dpt ? DPTTaskList : personList;
            // Looks only in the list of the same type, so a request whose type changed comes back
            // as a new object. With rebuildAll, every entry is a fresh object.
            Service existing = rebuildAll ? null : findById(oldList, incoming.m_user_id);
            if (existing == null) {
                changed = true;
                existing = incoming;
            } else if (!sameRequest(existing, incoming)) {
                changed = true;
                copyRequestFields(incoming, existing);
            }
            (dpt ? newDPT : newPersons).add(existing);
        }

        // Also catches removals and reordering. Old ids 7, 9 against new id 9 differ in size, and
        // 9, 7 against 7, 9 differ by position, so either alone marks the merge changed.
        changed = changed || !sameIds(personList, newPersons) || !sameIds(DPTTaskList, newDPT);
        // Cleared and refilled in place, so any holder of these list objects sees the new entries.
        personList.clear();
        personList.addAll(newPersons);
        DPTTaskList.clear();
        DPTTaskList.addAll(newDPT);
        return changed;
    }

    private Service serviceFromJSON(JSONObject item) {
        // A missing type gives 0, which is neither 1 nor 2, so the entry is dropped.
        int typeCode = item.optInt("RequestTypeCodeId", 0);
        if (typeCode != REQUEST_TYPE_INTERPRETER && typeCode != REQUEST_TYPE_DPT) {
            return null;
        }
        Service s;
        // The two Service constructors take their strings in different orders. A DPT entry passes
        // AdditionalInfo first, and an interpreter entry passes Situation last.
        if (typeCode == REQUEST_TYPE_DPT) {
            s = new Service(optString(item, "AdditionalInfo"), optString(item, "FromLanguage"), optString(item, "ToLanguage"), item.optInt("RequestId", 0));
            s.m_type = ServiceType.DPTRequest;
        } else {
            s = new Service(optString(item, "FromLanguage"), optString(item, "ToLanguage"), item.optInt("RequestId", 0), optString(item, "Situation"));
            s.m_additionalInfo = optString(item, "AdditionalInfo");
            s.m_type = ServiceType.InterpreterNeeded;
        }
        s.m_type_str = optString(item, "RequestTypeDisplay");
        s.setM_service_method(item.optInt("ServiceMethodCodeId", 0));
        // Method code 3 is the code acceptRequest sends when video is false, so such a request is
        // marked as not supporting video.
        s.supportVideo = s.m_service_method != 3;
        s.m_user_name = optString(item, "ClientName");
        s.setM_ServiceTag(optString(item, "ServiceTag"));
        s.button_display = optString(item, "ButtonDisplay");
        s.tooLate = item.optBoolean("TooLate", false);
        s.setM_service_id(item.optInt("ServiceId", 0));
        s.m_Service_url = optString(item, "ServiceURL");
        return s;
    }

    private static Service findById(ArrayList<Service> list, int id) {
        // Linear search by request id; returns the first match or null.
        for (Service s : list) {
            if (s.m_user_id == id) {
                return s;
            }
        }
        return null;
    }

    private static boolean sameIds(ArrayList<Service> a, ArrayList<Service> b) {
        // Order-sensitive: the same ids in a different order count as different.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).m_user_id != b.get(i).m_user_id) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameRequest(Service a, Service b) {
        // Compares the fields that copyRequestFields copies, except supportVideo, which follows
        // from the method code. A field added to one method must be added to the other, or changes
        // to it go unseen or uncopied.
        return a.m_service_method == b.m_service_method && a.tooLate == b.tooLate && a.m_service_id == b.m_service_id
                && equal(a.m_type_str, b.m_type_str) && equal(a.m_user_name, b.m_user_name)
                && equal(a.m_from_l, b.m_from_l) && equal(a.m_to_l, b.m_to_l)
                && equal(a.m_situation, b.m_situation) && equal(a.m_additionalInfo, b.m_additionalInfo)
                && equal(a.m_ServiceTag, b.m_ServiceTag) && equal(a.button_display, b.button_display)
                && equal(a.m_Service_url, b.m_Service_url);
    }

    private static void copyRequestFields(Service from, Service to) {
        // Writes into the kept object, so anything already attached to it survives the update.
        to.m_type_str = from.m_type_str;
        to.m_service_method = from.m_service_method;
        to.supportVideo = from.supportVideo;
        to.m_user_name = from.m_user_name;
        to.m_from_l = from.m_from_l;
        to.m_to_l = from.m_to_l;
        to.m_situation = from.m_situation;
        to.m_additionalInfo = from.m_additionalInfo;
        to.m_ServiceTag = from.m_ServiceTag;
        to.button_display = from.button_display;
        to.tooLate = from.tooLate;
        to.m_service_id = from.m_service_id;
        to.m_Service_url = from.m_Service_url;
    }

    private void getProviderOnlineStatus() {
        // Skips while the previous status request is pending.
        if (m_onlineStatusInFlight) {
            return;
        }
        m_onlineStatusInFlight = true;

        sendRequest(APIRequestMethod.GET, "Provider/OnlineStatus/" + systemLanguageId, null, true,
                new ConnectionRequestListener("getProviderOnlineStatus") {
                    @Override
                    void onCancelled() {
                        m_onlineStatusInFlight = false;
                    }

                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        m_onlineStatusInFlight = false;
                        // Unlike the list poll, a missing answer here does not change
                        // reachability; an answer that does not parse is ignored.
                        if (response == null || checkTokenLost(responseCode, response) || responseCode != 200) {
                            return;
                        }
                        ProviderOnlineStatus status = onlineStatusFromJSON(parseObject(response));
                        if (status != null) {
                            onlineStatusReceived(status);
                        }
                    }
                });
    }

    /**
     * Caches the status and tells the page only when it differs from the cached one, or when
     * nothing is cached (MainPage clears the cache on every bind).
     */
    void onlineStatusReceived(ProviderOnlineStatus status) {
        if (m_providerOnlineStatus != null && sameStatus(m_providerOnlineStatus, status)) {
            return;
        }
        m_providerOnlineStatus = status;
        if (m_delegate != null) {
            m_delegate.ProviderOnlineStatusChange(status);
        }
    }

    private static boolean sameStatus(ProviderOnlineStatus a, ProviderOnlineStatus b) {
        // Every field must match, and the option lists must agree entry by entry in order, so a
        // reordered option list counts as a change and is reported.
        if (a.ProviderOnlineStatusCodeId != b.ProviderOnlineStatusCodeId || a.OffLineReasonCodeId != b.OffLineReasonCodeId
                || a.EstimateOffTime != b.EstimateOffTime || a.VideoOptionCodeId != b.VideoOptionCodeId
                || !equal(a.OffLineReasonDetail, b.OffLineReasonDetail) || !equal(a.OffLineReasonCode, b.OffLineReasonCode)
                || !equal(a.StatusDisplay, b.StatusDisplay) || a.VideoOptionCodeList.size() != b.VideoOptionCodeList.size()) {
            return false;
        }
        for (int i = 0; i < a.VideoOptionCodeList.size(); i++) {
            if (a.VideoOptionCodeList.get(i).CodeId != b.VideoOptionCodeList.get(i).CodeId
                    || !equal(a.VideoOptionCodeList.get(i).CodeShort, b.VideoOptionCodeList.get(i).CodeShort)) {
                return false;
            }
        }
        return true;
    }

    private ProviderOnlineStatus onlineStatusFromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        ProviderOnlineStatus status = new ProviderOnlineStatus();
        // Missing fields take the same defaults as the class fields, except the status code, which
        // becomes 0. A null detail becomes an empty string, matching the field's own default.
        status.ProviderOnlineStatusCodeId = json.optInt("ProviderOnlineStatusCodeId", 0);
        status.StatusDisplay = optString(json, "StatusDisplay");
        status.OffLineReasonCodeId = json.optInt("OffLineReasonCodeId", -1);
        status.OffLineReasonCode = optString(json, "OffLineReasonCode");
        String detail = optString(json, "OffLineReasonDetail");
        status.OffLineReasonDetail = detail == null ? "" : detail;
        status.EstimateOffTime = json.optInt("EstimateOffTime", -1);
        status.VideoOptionCodeId = json.optInt("VideoOptionCodeId", -1);
        status.VideoOptionCodeList = videoOptionsFromJSON(json.optJSONArray("VideoOptionCodeList"));
        return status;
    }

    private static ArrayList<VideoOptionCode> videoOptionsFromJSON(JSONArray array) {
        // Returns an empty list, never null, for a missing array, so callers can iterate without a
        // check. Non-object entries are skipped, and a missing CodeId becomes -1.
        ArrayList<VideoOptionCode> list = new ArrayList<VideoOptionCode>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                VideoOptionCode code = new VideoOptionCode();
                code.CodeId = item.optInt("CodeId", -1);
                code.CodeShort = optString(item, "CodeShort");
                list.add(code);
            }
        }
        return list;
    }

    private void getBannerURLs() {
        // Failures are dropped silently; the fetch runs again only when the delegate changes.
        sendRequest(APIRequestMethod.GET, "Provider/URL/Banner/" + systemLanguageId, null, true,
                new ConnectionRequestListener("getBannerURLs") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        if (response == null || checkTokenLost(responseCode, response) || responseCode != 200) {
                            return;
                        }
                        JSONObject json = parseObject(response);
                        if (json != null && m_delegate != null) {
                            m_delegate.urlsUpdates(json);
                        }
                    }
                });
    }

    private void checkVersion() {
        // Sends this build's version name and leaves the decision about updating to the server's
        // NeedUpdate answer.
        sendRequest(APIRequestMethod.GET, "Provider/AppVersion/Android?Version=" + BuildConfig.VERSION_NAME, null, true,
                new ConnectionRequestListener("checkVersion") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        if (response == null || checkTokenLost(responseCode, response) || responseCode != 200) {
                            return;
                        }
                        JSONObject json = parseObject(response);
                        if (json == null) {
                            return;
                        }
                        // Only a parsed answer ends the checks, so network or server failures
                        // repeat the check on the next start.
                        m_versionChecked = true;
                        if (json.optBoolean("NeedUpdate", false) && m_delegate != null) {
                            m_delegate.versionUpdate(optString(json, "Version"), optString(json, "Description"));
                        }
                    }
                });
    }

    /*
     * Online status and video option
     */

    public void getProviderOnlineStatusPrerequire() {
        // Passed with pausable false, so it is sent even while backEnd is true.
        sendRequest(APIRequestMethod.GET, "Provider/OnlineStatus/Requirement/" + systemLanguageId, null, false,
                new ConnectionRequestListener("getProviderOnlineStatusPrerequire") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        // A lost token is reported only through tokenLost, not also as a failed
                        // requirement.
                        if (checkTokenLost(responseCode, response)) {
                            return;
                        }
                        JSONObject json = response == null ? null : parseObject(response);
                        // A missing, non-200 or unparseable answer reports failure with the
                        // server's Description, or with an empty string when there is none.
                        if (responseCode != 200 || json == null) {
                            if (m_delegate != null) {
                                m_delegate.ProviderOnlineStatusChangeRequirementFail(errorDescription(response));
                            }
                            return;
                        }
                        ProviderOnlineStatusRequirement requirement = new ProviderOnlineStatusRequirement();
                        requirement.needAsk = json.optBoolean("NeedAsk", false);
                        requirement.PopUpTitle = optString(json, "PopUpTitle");
                        requirement.CodeListTitle = optString(json, "CodeListTitle");
                        requirement.selectedVideoOptionCodeId = json.optInt("SelectedVideoOptionCodeId", -1);
                        requirement.selectedOffReasonCodeId = json.optInt("SelectedOffReasonCodeId", -1);
                        requirement.VideoOptionCodeList = videoOptionsFromJSON(json.optJSONArray("VideoOptionCodeList"));
                        JSONArray reasons = json.optJSONArray("OffReasonCodeList");
                        // The loop condition also stops at once when the array is missing, which
                        // leaves the reason list empty.
                        for (int i = 0; reasons != null && i < reasons.length(); i++) {
                            JSONObject item = reasons.optJSONObject(i);
                            if (item != null) {
                                OffReasonCode reason = new OffReasonCode();
                                reason.CodeId = item.optInt("CodeId", -1);
                                reason.CodeShort = optString(item, "CodeShort");
                                reason.AllowDetail = item.optBoolean("AllowDetail", false);
                                reason.AllowEstimatedMin = item.optBoolean("AllowEstimatedMin", false);
                                requirement.OffReasonCodeList.add(reason);
                            }
                        }
                        JSONArray minutes = json.optJSONArray("EstimatedMinutes");
                        for (int i = 0; minutes != null && i < minutes.length(); i++) {
                            // optInt gives 0 for an entry that is not a number.
                            requirement.EstimatedMinutes.add(minutes.optInt(i));
                        }
                        if (m_delegate != null) {
                            // GoOnline is passed beside the requirement rather than inside it.
                            m_delegate.ProviderOnlineStatusChangeRequirement(json.optBoolean("GoOnline", false), requirement);
                        }
                    }
                });
    }

    public void changeProviderOnlineStatus(ProviderOnlineStatus s) {
        // All five fields are sent: -1 wherever the caller kept the class default, and an empty
        // string for a null detail.
        JSONObject body = new JSONObject();
        try {
            body.put("ProviderOnlineStatusCodeId", s.ProviderOnlineStatusCodeId);
            body.put("OffLineReasonCodeId", s.OffLineReasonCodeId);
            body.put("OffLineReasonDetail", s.OffLineReasonDetail == null ? "" : s.OffLineReasonDetail);
            body.put("EstimateOffTime", s.EstimateOffTime);
            body.put("VideoOptionCodeId", s.VideoOptionCodeId);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
            return;
        }

        sendRequest(APIRequestMethod.PUT, "Provider/OnlineStatus/" + systemLanguageId, body, false,
                new ConnectionRequestListener("changeProviderOnlineStatus") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        if (checkTokenLost(responseCode, response)) {
                            return;
                        }
                        // A non-200 answer, a missing body and a body that does not parse all
                        // count as failure.
                        ProviderOnlineStatus status = (responseCode == 200 && response != null) ? onlineStatusFromJSON(parseObject(response)) : null;
                        if (status == null) {
                            if (m_delegate != null) {
                                m_delegate.ProviderOnlineStatusChangeFail(errorDescription(response));
                            }
                            return;
                        }
                        // Caches the confirmed status without calling ProviderOnlineStatusChange,
                        // so the next poll that returns the same status stays quiet.
                        m_providerOnlineStatus = status;
                        if (m_delegate != null) {
                            m_delegate.ProviderOnlineStatusChangeSuccess(status);
                        }
                    }
                });
    }

    public void changeProviderVideoOption(final int codeId, final String codeShort) {
        // Read before sending, so a failure can hand the page the label that was shown before the
        // change.
        final String previousShort = currentVideoOptionShort();

        JSONObject body = new JSONObject();
        try {
            body.put("VideoOptionCodeId", codeId);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
            return;
        }

        sendRequest(APIRequestMethod.PUT, "Provider/VideoOption/" + systemLanguageId, body, false,
                new ConnectionRequestListener("changeProviderVideoOption") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        if (checkTokenLost(responseCode, response)) {
                            return;
                        }
                        if (responseCode != 200 || response == null) {
                            if (m_delegate != null) {
                                m_delegate.ProviderVideoOptionChangeFail(previousShort);
                            }
                            return;
                        }
                        ProviderOnlineStatus status = onlineStatusFromJSON(parseObject(response));
                        if (status != null) {
                            m_providerOnlineStatus = status;
                        }
                        // The requested code is written over whatever id the answer carried, so
                        // the cache shows the new choice even when the answer did not parse.
                        if (m_providerOnlineStatus != null) {
                            m_providerOnlineStatus.VideoOptionCodeId = codeId;
                        }
                        if (m_delegate != null) {
                            m_delegate.ProviderVideoOptionChangeSuccess(codeId, codeShort);
                        }
                    }
                });
    }

    private String currentVideoOptionShort() {
        // Returns an empty string when nothing is cached or no option matches the cached id.
        if (m_providerOnlineStatus != null) {
            for (VideoOptionCode code : m_providerOnlineStatus.VideoOptionCodeList) {
                if (code.CodeId == m_providerOnlineStatus.VideoOptionCodeId) {
                    return code.CodeShort;
                }
            }
        }
        return "";
    }

    /*
     * Accepting and serving a request
     */

    public void startProcessingService(Service s) {
        // Voice acceptance: an interpreter request is accepted with method code 3.
        acceptRequest(s, false);
    }

    public void startProcessingVideoService(Service s) {
        // Video acceptance: an interpreter request is accepted with method code 1.
        acceptRequest(s, true);
    }

    private void acceptRequest(final Service s, final boolean video) {
        // Stops the idle loop first, so list answers still in flight are dropped by their
        // running-flag check.
        stopPreCallPolling();
        m_service = s;
        m_status = ConnectionStatus.Requesting;
        // Clears the previous request's fields before m_isVideo is set, because the reset also
        // clears that flag.
        resetRequestState();
        m_isVideo = video;

        JSONObject body = new JSONObject();
        try {
            body.put("RequestId", s.m_user_id);
            body.put("RequestTypeCodeId", isDPT(s) ? REQUEST_TYPE_DPT : REQUEST_TYPE_INTERPRETER);
            // A DPT task keeps the method code the list gave it; an interpreter request sends 1
            // for video and 3 for voice.
            body.put("ServiceMethodCodeId", isDPT(s) ? s.m_service_method : (video ? 1 : 3));
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
            return;
        }

        sendRequest(APIRequestMethod.POST, "Provider/Request/Accept", body, false,
                new ConnectionRequestListener("acceptRequest") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        // Drops the answer when another request was taken meanwhile or the state
                        // moved on, for example to Finish through resetAll.
                        if (m_service != s || m_status != ConnectionStatus.Requesting) {
                            return;
                        }
                        if (checkTokenLost(responseCode, response)) {
                            return;
                        }
                        JSONObject json = (responseCode == 200 && response != null) ? parseObject(response) : null;
                        if (json == null) {
                            // The state is set back first, because startProcessingBeforeCall
                            // ignores calls made in Requesting.
                            m_status = ConnectionStatus.NotStarted;
                            if (m_delegate != null) {
                                m_delegate.startRequestFail();
                            }
                            startProcessingBeforeCall();
                            return;
                        }
                        beginService(json);
                    }
                });
    }

    /**
     * Takes the accept (or in-service) answer, opens the waiting screen or the DPT chat and, for
     * an interpreter request, starts the status poll.
     */
    private void beginService(JSONObject json) {
        // Example: with no ServiceURL in the answer and none in the list entry, m_serviceURL falls
        // back to the local API URL from DataController.
        String url = optString(json, "ServiceURL");
        if (url != null && url.length() > 0) {
            m_service.m_Service_url = url;
        }
        m_serviceURL = (m_service.m_Service_url != null && m_service.m_Service_url.length() > 0)
                ? m_service.m_Service_url : dCTRL.getURLforLocalAPI();
        // Room name that videoConference later uses to join the video room.
        m_roomName = optString(json, "RoomName");
        audioAddCallEnabled = json.optBoolean("AudioAddCallEnabled", false);
        videoEnvitationEnabled = json.optBoolean("VideoInvitationEnabled", false);
        m_status = ConnectionStatus.Waiting;

        if (m_delegate != null) {
            m_delegate.startRequest(this);
        }
        // DPT tasks start no status poll and no listening step.
        if (!isDPT(m_service)) {
            // A voice request shows the listening state at once if Twilio has already registered;
            // otherwise listenSuccess does it later.
            if (m_twilioListening && !m_isVideo && m_delegate != null) {
                m_delegate.startToListen(this);
            }
            startServiceStatusPolling();
        }
    }

    private void resetRequestState() {
        // Per-request values go back to their defaults. The client counts as online and no text
        // session counts as opened, so the first real change of each is reported.
        m_serviceURL = null;
        m_roomName = null;
        m_isVideo = false;
        m_videoPrepared = false;
        m_clientOnline = true;
        m_openedTextSessionId = 0;
        audioAddCallEnabled = false;
        videoEnvitationEnabled = false;
        ScriptURL = null;
    }

    private void startServiceStatusPolling() {
        // A second start while the loop is running adds no further tick chain.
        if (!m_serviceStatusRunning) {
            m_serviceStatusRunning = true;
            m_handler.post(m_serviceStatusTick);
        }
    }

    private void stopServiceStatusPolling() {
        m_serviceStatusRunning = false;
        m_handler.removeCallbacks(m_serviceStatusTick);
    }

    private final Runnable m_serviceStatusTick = new Runnable() {
        @Override
        public void run() {
            // Ends a chain whose stop came between ticks.
            if (!m_serviceStatusRunning) {
                return;
            }
            receiveServiceStatus();
            m_handler.postDelayed(this, SERVICE_STATUS_INTERVAL);
        }
    };

    private void receiveServiceStatus() {
        // Skips while the previous status request is pending or when no request is set.
        if (m_serviceStatusInFlight || m_service == null) {
            return;
        }
        m_serviceStatusInFlight = true;
        // Captures the request, so an answer for a request that has since been replaced is dropped
        // below.
        final Service polled = m_service;

        // Path example: request 42 is polled at Provider/Request/42/Status.
        sendRequest(APIRequestMethod.GET, "Provider/Request/" + polled.m_user_id + "/Status", null, true,
                new ConnectionRequestListener("receiveServiceStatus") {
                    @Override
                    void onCancelled() {
                        m_serviceStatusInFlight = false;
                    }

                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        m_serviceStatusInFlight = false;
                        // Drops answers that arrive after the poll was stopped or the request
                        // changed.
                        if (!m_serviceStatusRunning || m_service != polled) {
                            return;
                        }
                        if (response == null) {
                            connectionLost();
                            return;
                        }
                        connectionBack();
                        if (checkTokenLost(responseCode, response) || responseCode != 200) {
                            return;
                        }
                        JSONObject json = parseObject(response);
                        if (json != null) {
                            serviceStatusReceived(json);
                        }
                    }
                });
    }

    /**
     * One answer of the request status poll: cancellation and completion end the service; the
     * other side's presence, a new text session and a ready video room are told once each.
     */
    void serviceStatusReceived(JSONObject json) {
        // A missing status gives 0, which counts as still running.
        int statusCode = json.optInt("RequestStatusCodeId", 0);
        if (statusCode == REQUEST_STATUS_CANCELED || statusCode == REQUEST_STATUS_COMPLETED || statusCode == REQUEST_STATUS_KILLED) {
            // The service is ended and the state set to NotStarted before the page hears the
            // outcome, so the page can call startProcessingBeforeCall from its callback.
            endService();
            m_status = ConnectionStatus.NotStarted;
            if (m_delegate != null) {
                // Killed is checked first. A cancel is reported as the client's when
                // CancelledByClient is true, and otherwise with the server's StatusMessage. Code 4
                // ends through finishAll.
                if (statusCode == REQUEST_STATUS_KILLED) {
                    m_delegate.serviceKilledByServer(this);
                } else if (statusCode == REQUEST_STATUS_CANCELED && json.optBoolean("CancelledByClient", false)) {
                    m_delegate.serviceCancelledByUser(this);
                } else if (statusCode == REQUEST_STATUS_CANCELED) {
                    m_delegate.callIsCanceled(this, optString(json, "StatusMessage"));
                } else {
                    m_delegate.finishAll(this);
                }
            }
            return;
        }

        // Reports only changes of ClientOnline; a missing value counts as online.
        boolean online = json.optBoolean("ClientOnline", true);
        if (online != m_clientOnline) {
            m_clientOnline = online;
            if (m_delegate != null) {
                if (online) {
                    m_delegate.otherSideOnLine();
                } else {
                    m_delegate.otherSideOffline();
                }
            }
        }

        int textSessionId = json.optInt("TextSessionId", 0);
        // Example: answers with session ids 0, 12, 12, 15 report the text session for 12 once and
        // then the one for 15.
        if (textSessionId > 0 && textSessionId != m_openedTextSessionId) {
            m_openedTextSessionId = textSessionId;
            if (m_delegate != null) {
                m_delegate.TextSessionOpened(textSessionId, json.optInt("TextBlockIdStart", 0));
            }
        }

        // Applies only to a video acceptance, and at most once per request, since m_videoPrepared
        // is cleared only by resetRequestState.
        if (m_isVideo && !m_videoPrepared && json.optBoolean("VideoReady", false)) {
            m_videoPrepared = true;
            if (m_delegate != null) {
                m_delegate.prepareForVideoConference();
            }
        }
    }

    /**
     * Ends everything that belongs to the current request; the pre-call cycle is restarted by the
     * page (changeDelegate) once it has shown the outcome.
     */
    private void endService() {
        // The status poll stops before teardown, so no further status answer is handled for this
        // request.
        stopServiceStatusPolling();
        tearDownSession();
        dCTRL.setInserviceBool(false);
    }

    private void tearDownSession() {
        // Stops the participant poll, then closes the text session, conference, call and room. The
        // call and room references are cleared by their disconnect callbacks, not here.
        stopParticipantPolling();
        if (m_textSession != null) {
            m_textSession.endTextSession();
            // Dropped after it ends, so startTextSession starts fresh.
            m_textSession = null;
        }
        if (m_audioConferenceManager != null) {
            m_audioConferenceManager.endConferenceSession();
        }
        if (m_conference_call != null) {
            m_conference_call.disconnect();
        }
        if (m_room != null) {
            m_room.disconnect();
        }
    }

    public void recovery() {
        // While waiting or in a call no server round trip is needed; only the page's screen is
        // restored.
        if (m_service != null && (m_status == ConnectionStatus.Waiting || m_status == ConnectionStatus.InCall)) {
            // Still serving: the re-created page only needs its screen back.
            if (m_delegate != null) {
                m_delegate.startRequest(this);
            }
            return;
        }
        // Otherwise the idle loop stops and the server is asked which request, if any, is still in
        // service.
        stopPreCallPolling();
        m_status = ConnectionStatus.Requesting;

        sendRequest(APIRequestMethod.GET, "Provider/Request/InService", null, false,
                new ConnectionRequestListener("recovery") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        // An answer that arrives after something else changed the state is
                        // dropped.
                        if (m_status != ConnectionStatus.Requesting) {
                            return;
                        }
                        if (checkTokenLost(responseCode, response)) {
                            return;
                        }
                        JSONObject json = (responseCode == 200 && response != null) ? parseObject(response) : null;
                        // The in-service answer is read like a list entry, so an answer without
                        // type 1 or 2 also counts as nothing in service.
                        Service s = json == null ? null : serviceFromJSON(json);
                        if (s == null) {
                            // Nothing in service any more: back to the request list.
                            dCTRL.setInserviceBool(false);
                            m_status = ConnectionStatus.NotStarted;
                            startProcessingBeforeCall();
                            return;
                        }
                        m_service = s;
                        resetRequestState();
                        // Method code 1 is the video acceptance code, so such a request resumes as
                        // video.
                        m_isVideo = s.m_service_method == 1;
                        beginService(json);
                    }
                });
    }

    /*
     * Voice: the incoming Twilio call and its conference
     */

    public void handleIncomingCall(Activity a, Intent intent) {
        // Only the incoming-call action is handled.
        if (intent == null || !MainPageActivityLite.ACTION_INCOMING_CALL.equals(intent.getAction())) {
            return;
        }
        // Every resume passes the same intent again: it is handled once.
        intent.setAction(null);

        CallInvite invite = intent.getParcelableExtra(MainPageActivityLite.INCOMING_CALL_INVITE);
        int notificationId = intent.getIntExtra(MainPageActivityLite.INCOMING_CALL_NOTIFICATION_ID, 0);
        // The notification is removed even when the invite is then refused.
        if (notificationId != 0) {
            ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        // Only a pending call for an accepted voice request is taken.
        if (invite == null || invite.getState() != CallInvite.State.PENDING || m_conference_call != null
                || m_service == null || isDPT(m_service)) {
            debugLog("handleIncomingCall: invite not taken");
            return;
        }

        if (m_delegate != null) {
            // The page is told who is calling before the invite is accepted.
            m_delegate.receivecall(invite.getFrom());
        }
        // Accepting with m_callListener routes connect, failure and disconnect back here. The
        // state is InCall from this point on, before the call has connected.
        m_conference_call = invite.accept(m_context, m_callListener);
        m_status = ConnectionStatus.InCall;
        if (m_twilioClient != null) {
            // The Twilio client is given the invite and the call as well.
            m_twilioClient.m_call_invite = invite;
            m_twilioClient.m_call = m_conference_call;
        }
    }

    private final Call.Listener m_callListener = new Call.Listener() {
        @Override
        public void onConnectFailure(Call call, CallException callException) {
            // A failed connect returns to Waiting, so another invite for the same request can be
            // taken.
            m_conference_call = null;
            if (m_status == ConnectionStatus.InCall) {
                m_status = ConnectionStatus.Waiting;
            }
            if (m_delegate != null) {
                m_delegate.callFailed(m_self);
            }
        }

        @Override
        public void onConnected(Call call) {
            m_conference_call = call;
            // A conference manager is built for each connected call, using the current request's
            // server URL.
            m_audioConferenceManager = new AudioConferenceManager(m_context, m_activity, m_audioListener, currentServiceURL());
            // The manager never sets its own m_self, and hands it to every callback.
            m_audioConferenceManager.m_self = m_audioConferenceManager;
            m_audioConferenceManager.startConferenceSession();
            if (m_delegate != null) {
                m_delegate.callDidConnected(m_self);
            }
        }

        @Override
        public void onDisconnected(Call call, CallException callException) {
            // Clears the field only when it still holds this call, so a late disconnect of an
            // earlier call leaves a newer one in place.
            if (m_conference_call == call) {
                m_conference_call = null;
            }
            if (m_status == ConnectionStatus.InCall) {
                // The server's completion (status poll) ends the service.
                m_status = ConnectionStatus.Waiting;
            }
            if (m_delegate != null) {
                // A disconnect that carries an exception is reported as a failure; a clean one is
                // reported as a finished call.
                if (callException != null) {
                    m_delegate.callFailed(m_self);
                } else {
                    m_delegate.callFinished(m_self);
                }
            }
        }
    };

    public boolean getMuted() {
        // False when there is no call.
        return m_conference_call != null && m_conference_call.isMuted();
    }

    public boolean mute(boolean on) {
        // Returns false when there is no call to mute, and true once the mute state has been set.
        if (m_conference_call == null) {
            return false;
        }
        m_conference_call.mute(on);
        return true;
    }

    public void finishCalling() {
        // Ends the call and the video room locally, then tells the server. State changes come from
        // the disconnect callbacks and, later, from the status poll.
        if (m_conference_call != null) {
            m_conference_call.disconnect();
        }
        stopParticipantPolling();
        if (m_room != null) {
            m_room.disconnect();
        }
        sendDisConnected();
    }

    private void sendDisConnected() {
        // Nothing is sent when no request was ever taken.
        if (m_service == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("RequestId", m_service.m_user_id);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
            return;
        }
        // The request id goes in both the path and the body. A failure is only logged, and only
        // when debugging is on.
        sendRequest(APIRequestMethod.POST, "Provider/Request/" + m_service.m_user_id + "/Disconnect", body, false,
                new ConnectionRequestListener("sendDisConnected") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        if (!checkTokenLost(responseCode, response) && responseCode != 200) {
                            debugLog("sendDisConnected " + responseCode + ": " + response);
                        }
                    }
                });
    }

    /**
     * Maps the conference manager's events one to one onto page callbacks, passing the service. A
     * started conference and a failed individual call produce no page callback.
     */
    private final AudioConferenceManagerlistener m_audioListener = new AudioConferenceManagerlistener() {
        @Override
        public void AudioConferenceStarted(AudioConferenceManager audioConference) {
        }

        @Override
        public void AudioConferenceIndividualCallStarted(AudioConferenceManager audioConference, AudioConferenceManager.IndividualCall call) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceinviteSuccess(m_self);
            }
        }

        @Override
        public void AudioConferenceIndividualCallFailed(AudioConferenceManager audioConference) {
        }

        @Override
        public void AudioConferenceIndividualCallStartFailed(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceinviteFail(m_self);
            }
        }

        @Override
        public void AudioConferenceIndividualCallEnded(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceEndSuccess(m_self);
            }
        }

        @Override
        public void AudioConferenceIndividualCallEndFailed(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceEndFailed(m_self);
            }
        }

        @Override
        public void AudioConferenceIndividualCallMerged(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferencemergeSuccess(m_self);
            }
        }

        @Override
        public void AudioConferenceIndividualCallMergeFailed(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferencemergeFail(m_self);
            }
        }

        @Override
        public void AudioConferenceUpdate(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceInfoUpdated(m_self);
            }
        }

        @Override
        public void AudioConferenceUpdateError(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceInfoUpdateError(m_self);
            }
        }

        @Override
        public void AudioConferenceParticipantKicked(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceParticipantKicked(m_self);
            }
        }

        @Override
        public void AudioConferenceParticipantKickedFail(AudioConferenceManager audioConference) {
            if (m_delegate != null) {
                m_delegate.AudioConferenceParticipantKickedFail(m_self);
            }
        }
    };

    /*
     * Text session
     */

    public void startTextSession(int textSessionId, int textBlockIdStart, TextSessionInterface cb) {
        // Only one text session exists at a time; the previous one is ended before a new one
        // starts.
        if (m_textSession != null) {
            m_textSession.endTextSession();
            m_textSession = null;
        }
        String url = currentServiceURL();
        // Without a current request there is no URL. That case, and a session id of 0 or less,
        // fail at once through the callback.
        if (url == null || textSessionId <= 0) {
            cb.SessionStartedFailed();
            return;
        }
        m_textSession = new TextSession(m_context, m_activity, cb);
        m_textSession.initializeTextSession(url, textSessionId, textBlockIdStart);
    }

    /*
     * Script
     */

    public void getScriptURLContent(final String type) {
        // Captures the request, so a late failure for an earlier request is not reported.
        final Service scripted = m_service;
        sendRequest(APIRequestMethod.GET, "Provider/Script/" + type + "/" + systemLanguageId, null, false,
                new ConnectionRequestListener("getScriptURLContent") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        if (checkTokenLost(responseCode, response)) {
                            return;
                        }
                        // Only a missing answer or a 5xx code counts as failure; any other answer
                        // is reported as retrieved.
                        if (response == null || responseCode >= 500) {
                            // MainPage retries at once on failure, so the failure is told late.
                            m_handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The failure is reported only while the service is alive, the
                                    // same request is still being served and a page is attached.
                                    if (!m_destroyed && m_service == scripted && m_status != ConnectionStatus.NotStarted
                                            && m_status != ConnectionStatus.Finish && m_delegate != null) {
                                        m_delegate.ProviderScriptRetrieveFailed(m_self, type);
                                    }
                                }
                            }, SCRIPT_RETRY_DELAY);
                            return;
                        }
                        // Example: a 404 answer sets ScriptURL to an empty string and still
                        // reports ProviderScriptRetrieved.
                        JSONObject json = responseCode == 200 ? parseObject(response) : null;
                        String url = json == null ? null : optString(json, "ScriptURL");
                        ScriptURL = url == null ? "" : url;
                        if (m_delegate != null) {
                            m_delegate.ProviderScriptRetrieved(m_self);
                        }
                    }
                });
    }

    /*
     * Video: token, local tracks, room, participants, invite, kick
     */

    public void videoConference(VideoConferenceDelegate d) {
        // Replaces the video manager and starts a chain run by m_videoListener: token, then local
        // tracks, then joining the room named in the accept answer. The listener's failure
        // callbacks end in videoConnectFailed.
        m_videoDelegate = d;
        m_videoRoomManager = new VideoRoomManager();
        m_videoRoomManager.getTwilioToken(m_context, m_activity, m_videoListener);
    }

    private final VideoManagerListener m_videoListener = new VideoManagerListener() {
        @Override
        public void TwilioTokenReady() {
            m_videoRoomManager.createNewVideoClient();
        }

        @Override
        public void TwilioTokenRetrieveFailed() {
            videoConnectFailed();
        }

        @Override
        public void connectToRoomSuccess() {
            // Takes the room from the manager; onConnected of m_roomListener sets it as well.
            m_room = m_videoRoomManager.m_room;
        }

        @Override
        public void connectToRoomFailed() {
            videoConnectFailed();
        }

        @Override
        public void createVideoClientSuccess() {
            if (m_videoDelegate != null) {
                // The page gets the local tracks and the camera before the room is joined.
                m_videoDelegate.onLocalVideoTrackAdded(m_videoRoomManager.localAudioTrack, m_videoRoomManager.localVideoTrack, m_videoRoomManager.cameraCapturer);
            }
            m_videoRoomManager.connectToRoom(m_roomName, m_roomListener);
        }

        @Override
        public void createVideoClientFailed() {
            videoConnectFailed();
        }
    };

    private void videoConnectFailed() {
        if (m_videoDelegate != null) {
            // Failures before a room exists are reported with no room and no exception.
            m_videoDelegate.onConnectFailure(null, null);
        }
    }

    private final Room.Listener m_roomListener = new Room.Listener() {
        @Override
        public void onConnected(Room room) {
            m_room = room;
            // Listeners are attached to participants already present; later arrivals get theirs in
            // onParticipantConnected.
            for (RemoteParticipant participant : room.getRemoteParticipants()) {
                participant.setListener(m_participantListener);
            }
            // The participant list is polled only while the room is connected.
            startParticipantPolling();
            if (m_videoDelegate != null) {
                m_videoDelegate.onConnected(room);
            }
        }

        @Override
        public void onConnectFailure(Room room, TwilioException twilioException) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onConnectFailure(room, twilioException);
            }
        }

        @Override
        public void onDisconnected(Room room, TwilioException twilioException) {
            stopParticipantPolling();
            // Clears the field only when it still holds this room.
            if (m_room == room) {
                m_room = null;
            }
            if (m_videoDelegate != null) {
                m_videoDelegate.onDisconnected(room, twilioException);
            }
        }

        @Override
        public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
            remoteParticipant.setListener(m_participantListener);
            if (m_videoDelegate != null) {
                m_videoDelegate.onParticipantConnected(room, remoteParticipant);
            }
        }

        @Override
        public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onParticipantDisconnected(room, remoteParticipant);
            }
        }

        @Override
        public void onRecordingStarted(Room room) {
        }

        @Override
        public void onRecordingStopped(Room room) {
        }
    };

    /**
     * Forwards each remote track event to the video delegate together with the participant's
     * identity; while there is no video delegate, the events are dropped.
     */
    private final RemoteParticipant.Listener m_participantListener = new RemoteParticipant.Listener() {
        @Override
        public void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onAudioTrackAdded(track, participant.getIdentity());
            }
        }

        @Override
        public void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onAudioTrackRemoved(track, participant.getIdentity());
            }
        }

        @Override
        public void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onVideoTrackAdded(track, participant.getIdentity());
            }
        }

        @Override
        public void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onVideoTrackRemoved(track, participant.getIdentity());
            }
        }

        @Override
        public void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onAudioTrackEnabled(publication.getRemoteAudioTrack(), participant.getIdentity());
            }
        }

        @Override
        public void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onAudioTrackDisabled(publication.getRemoteAudioTrack(), participant.getIdentity());
            }
        }

        @Override
        public void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onVideoTrackEnabled(publication.getRemoteVideoTrack(), participant.getIdentity());
            }
        }

        @Override
        public void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onVideoTrackDisabled(publication.getRemoteVideoTrack(), participant.getIdentity());
            }
        }
    };

    private void startParticipantPolling() {
        // A second start while the loop is running adds no further tick chain.
        if (!m_participantPollRunning) {
            m_participantPollRunning = true;
            m_handler.post(m_participantTick);
        }
    }

    private void stopParticipantPolling() {
        m_participantPollRunning = false;
        m_handler.removeCallbacks(m_participantTick);
    }

    private final Runnable m_participantTick = new Runnable() {
        @Override
        public void run() {
            if (!m_participantPollRunning) {
                return;
            }
            retrieveVideoParticipants();
            m_handler.postDelayed(this, PARTICIPANT_INTERVAL);
        }
    };

    private void retrieveVideoParticipants() {
        // Skips while the previous answer is pending or when no request is set.
        if (m_participantsInFlight || m_service == null) {
            return;
        }
        m_participantsInFlight = true;

        sendRequest(APIRequestMethod.GET, "Provider/Request/" + m_service.m_user_id + "/VideoParticipants", null, true,
                new ConnectionRequestListener("retrieveVideoParticipants") {
                    @Override
                    void onCancelled() {
                        m_participantsInFlight = false;
                    }

                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        m_participantsInFlight = false;
                        if (!m_participantPollRunning || response == null || checkTokenLost(responseCode, response) || responseCode != 200) {
                            return;
                        }
                        // Parsed directly rather than with parseObject, because this answer is a
                        // JSON array; any other shape is ignored.
                        Object parsed = new JSONBuilder(m_context).parseStringToJSON(response);
                        if (!(parsed instanceof JSONArray)) {
                            return;
                        }
                        JSONArray array = (JSONArray) parsed;
                        // A new list each time: the fragment keeps it and removes entries from it.
                        ArrayList<VideoConferenceSessionParticipant> list = new ArrayList<VideoConferenceSessionParticipant>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            VideoConferenceSessionParticipant participant = new VideoConferenceSessionParticipant();
                            participant.VideoAccountIdentity = optString(item, "VideoAccountIdentity");
                            participant.AppClientName = optString(item, "AppClientName");
                            participant.PersonName = optString(item, "PersonName");
                            participant.ProviderName = optString(item, "ProviderName");
                            participant.RequestConferenceSessionVideoTypeCodeId = item.optInt("RequestConferenceSessionVideoTypeCodeId", 0);
                            participant.RequestConferenceSessionVideoStatusCodeId = item.optInt("RequestConferenceSessionVideoStatusCodeId", 0);
                            // A missing identity is stored as an empty string, never null.
                            if (participant.VideoAccountIdentity == null) {
                                participant.VideoAccountIdentity = "";
                            }
                            list.add(participant);
                        }
                        m_remote_videoparticipants = list;
                        // The page is told on every parsed answer, whether the list changed or
                        // not.
                        if (m_delegate != null) {
                            m_delegate.VideoConferenceSessionParticipantsRetrieved(m_self);
                        }
                    }
                });
    }

    /**
     * The callers pass (name, e-mail or null, region id or 0, phone or null) in this order.
     */
    public void inviteThirdPartyInRoom(String name, String email, int regionId, String phone) {
        // With no request, the invite fails at once without contacting the server.
        if (m_service == null) {
            if (m_delegate != null) {
                m_delegate.InviteThirdPartyFailed(this);
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("Name", name);
            // JSONObject.NULL keeps the key with a JSON null; put with a plain null would remove
            // the key instead.
            body.put("Email", email == null ? JSONObject.NULL : email);
            body.put("RegionId", regionId);
            body.put("PhoneNumber", phone == null ? JSONObject.NULL : phone);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
            if (m_delegate != null) {
                m_delegate.InviteThirdPartyFailed(this);
            }
            return;
        }

        sendRequest(APIRequestMethod.POST, "Provider/Request/" + m_service.m_user_id + "/VideoInvite", body, false,
                new ConnectionRequestListener("inviteThirdPartyInRoom") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        // Checked first, so a lost token is raised and also reported as a failed
                        // invite.
                        boolean tokenLost = checkTokenLost(responseCode, response);
                        if (m_delegate == null) {
                            return;
                        }
                        if (responseCode == 200 && !tokenLost) {
                            m_delegate.InviteThirdPartySuccess(m_self);
                        } else {
                            m_delegate.InviteThirdPartyFailed(m_self);
                        }
                    }
                });
    }

    public void KickVideoParticipant(String videoIdentity) {
        // Kick results go to the video delegate rather than to m_delegate.
        if (m_service == null) {
            if (m_videoDelegate != null) {
                m_videoDelegate.onKickedFailed();
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("VideoAccountIdentity", videoIdentity);
        } catch (JSONException e) {
            logExceptions(e, null, false, false);
            return;
        }

        sendRequest(APIRequestMethod.POST, "Provider/Request/" + m_service.m_user_id + "/VideoKick", body, false,
                new ConnectionRequestListener("KickVideoParticipant") {
                    @Override
                    public void onResponseAPICommunication(int responseCode, String response) {
                        boolean tokenLost = checkTokenLost(responseCode, response);
                        if (m_videoDelegate == null) {
                            return;
                        }
                        // A lost-token answer is also reported as a failed kick.
                        if (responseCode == 200 && !tokenLost) {
                            m_videoDelegate.onKickedSuccessful();
                        } else {
                            m_videoDelegate.onKickedFailed();
                        }
                    }
                });
    }

    /*
     * Token loss and teardown
     */

    public void resetAll() {
        // Stops every loop and closes the session, then forgets the request, the lists, the cached
        // status and the participants. receiveId 0 makes the next list answer rebuild every entry.
        stopAllPolling();
        tearDownSession();
        m_conference_call = null;
        m_room = null;
        m_audioConferenceManager = null;
        m_service = null;
        personList.clear();
        DPTTaskList.clear();
        m_providerOnlineStatus = null;
        m_remote_videoparticipants = null;
        receiveId = 0;
        resetRequestState();
        dCTRL.setInserviceBool(false);
        // startProcessingBeforeCall accepts Finish and turns it into NotStarted. The Twilio
        // client, the version-checked flag and the token-loss latch are kept.
        m_status = ConnectionStatus.Finish;
    }

    private void stopAllPolling() {
        // Clears all three running flags and removes their queued ticks.
        stopPreCallPolling();
        stopServiceStatusPolling();
        stopParticipantPolling();
    }

    /**
     * True when the answer is the project's lost-token answer (403 with Id 2); the page is told
     * once, and every poll stops.
     */
    boolean checkTokenLost(int responseCode, String response) {
        // Only a 403 that has a body can be a lost token.
        if (responseCode != 403 || response == null) {
            return false;
        }
        JSONObject json = parseObject(response);
        // Example: a 403 with Id 2 returns true. A 403 with Id 1, or with a body that does not
        // parse, returns false, and the caller treats it as an ordinary error.
        if (json == null || json.optInt("Id", 0) != 2) {
            return false;
        }
        // Later lost-token answers still return true, so callers keep stopping, but nothing more
        // is raised until startProcessingBeforeCall clears the latch.
        if (!m_tokenLostRaised) {
            m_tokenLostRaised = true;
            stopAllPolling();
            if (m_delegate != null) {
                m_delegate.tokenLost();
            }
        }
        return true;
    }

    private void connectionLost() {
        // Reports only the move to unreachable: null or true becomes false.
        if (m_reachable == null || m_reachable) {
            m_reachable = false;
            if (m_delegate != null) {
                m_delegate.urlConnectionError();
            }
        }
    }

    private void connectionBack() {
        // Reports only the move to reachable: null or false becomes true.
        if (m_reachable == null || !m_reachable) {
            m_reachable = true;
            if (m_delegate != null) {
                m_delegate.pingconnected();
            }
        }
    }

    /*
     * Helpers
     */

    private String currentServiceURL() {
        // Order: the URL fixed by beginService, then the request's own URL, then the local API
        // URL. The result is null only when no request is set.
        if (m_serviceURL != null && m_serviceURL.length() > 0) {
            return m_serviceURL;
        }
        if (m_service != null && m_service.m_Service_url != null && m_service.m_Service_url.length() > 0) {
            return m_service.m_Service_url;
        }
        return m_service == null ? null : dCTRL.getURLforLocalAPI();
    }

    private static boolean isDPT(Service s) {
        // False for null, so callers need no null check.
        return s != null && s.m_type == ServiceType.DPTRequest;
    }

    /**
     * Pollable requests are cancelled before sending while the page is in the back end; their
     * loops go on by their timers.
     */
    private void sendRequest(APIRequestMethod method, String path, JSONObject body, boolean pausable, APICommunicationListener listener) {
        // A new task is built and executed for each call; a body is attached only when one is
        // given.
        WeyiAPIRequestTask task = new WeyiAPIRequestTask(m_context, m_activity, listener, method, path, false);
        if (body != null) {
            task.setData(body);
        }
        // Requests passed with pausable false are never marked, whatever backEnd holds.
        task.setBackEndOrNot(pausable && backEnd);
        task.execute();
    }

    /**
     * Logs errors the project's way; a request cancelled in the back end reports progress 10000
     * on the worker thread and never answers, so onCancelled runs on the main thread instead.
     */
    private abstract class ConnectionRequestListener implements APICommunicationListener {
        private final String m_name;

        ConnectionRequestListener(String name) {
            m_name = name;
        }

        /**
         * Does nothing by default. The poll listeners override it to clear their in-flight flag,
         * without which their loop would skip every later tick.
         */
        void onCancelled() {
        }

        @Override
        public void onProgressIncrement(int progress) {
            if (progress == 10000) {
                // Posted because the signal arrives on the worker thread, while the ticks that
                // read the in-flight flags run on the main thread.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCancelled();
                    }
                });
            }
        }

        @Override
        public void onError(String errorMsg) {
            // Errors are only logged, under the listener's name.
            WeyiLoggingHandler.getInstance().sendLogToHandler(m_name + " onError: " + errorMsg, 'e', "Weyi-WeyiConnection.", true);
        }
    }

    private JSONObject parseObject(String response) {
        // Returns null for no body, for a body that does not parse and for a JSON array.
        if (response == null) {
            return null;
        }
        // Falls back to the application context when m_context is not set yet.
        Object parsed = new JSONBuilder(m_context != null ? m_context : getApplicationContext()).parseStringToJSON(response);
        return parsed instanceof JSONObject ? (JSONObject) parsed : null;
    }

    private String errorDescription(String response) {
        JSONObject json = parseObject(response);
        // Returns an empty string when there is no body, no JSON object, or a missing or null
        // Description.
        if (json == null || json.isNull("Description")) {
            return "";
        }
        return json.optString("Description", "");
    }

    private static String optString(JSONObject json, String key) {
        // Returns null for both a missing key and a JSON null, where optString alone would turn a
        // JSON null into the text "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    private void debugLog(String msg) {
        // Logs only when the debug flag was set in onCreate.
        if (isDebug) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(msg, 'i', "Weyi-WeyiConnection.", false);
        }
    }

    private void logExceptions(Exception ex, String content, boolean appendContent, boolean fataled) {
        // Null, empty or single-space content logs the exception message. Otherwise content
        // replaces the message, or is appended after it when appendContent is true. Every call in
        // this class passes null content and false for both flags.
        if ((content == null) || content.equalsIgnoreCase("") || content.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage(), 'e', "Weyi-WeyiConnection.", true);
        } else if (!appendContent) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + content, 'e', "Weyi-WeyiConnection.", true);
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + content, 'e', "Weyi-WeyiConnection.", true);
        }

        // The exception is also sent to analytics, marked fatal only when fataled is true.
        if (mTracker != null) {
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex))
                    .setFatal(fataled)
                    .build());
        }
    }
}
