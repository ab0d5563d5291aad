/*
 * Runs the provider's main page: it starts and binds the WeyiConnection service, makes itself that
 * service's delegate, and turns the service's callbacks into screen changes. Those changes are the
 * request list, the online-status panel, the banner WebView and the waiting, chat, call and
 * conference dialog fragments. The service reference, its m_delegate/m_activity/m_context fields
 * and its backEnd flag are shared state: the bind callback and changeDelegate fill them, onResume
 * clears backEnd, onPause sets it, and onDestroy clears the delegate. onCreate starts and binds
 * the service, and the bind callback then attaches the page. The first onResume before that bind
 * builds the views and starts the checks; every later onResume only hands the push intent and any
 * language change to the service. Two main-thread Handlers keep polling: one checks for a day
 * change every 6 s, the other checks every 5 s for a notification ID until one is stored.
 */
package com.galtevex.weyiandroid;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.galtevex.weyiandroid.adapters.CustomCallRequest;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.Service;
import com.galtevex.weyiandroid.libs.ServiceType;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.libs.WeyiConnection;
import com.galtevex.weyiandroid.models.DaySchedule;
import com.galtevex.weyiandroid.libs.WeyiConnectionDelegate;
import com.galtevex.weyiandroid.libs.WeyiRatingSummary;
import com.galtevex.weyiandroid.listeners.DialogResponseListener;
import com.galtevex.weyiandroid.listeners.HeadsetConnectionChangeListener;
import com.galtevex.weyiandroid.listeners.IRemoteService;
import com.galtevex.weyiandroid.receivers.HeadsetStateReceiver;
import com.galtevex.weyiandroid.services.NotificationService;
import com.galtevex.weyiandroid.utils.ProgressDialogCustom;
import com.galtevex.weyiandroid.utils.RatingInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener and delegate interface the service and the dialog fragments call back
 * into, so each of them holds this activity as its single callback target.
 */
public class MainPageActivityLite extends CustomActionBarActivity
        implements AlertDialogFragment.OnFragmentInteractionListener,
        View.OnClickListener,
        WeyiConnectionDelegate,
        RatingDialogFragment.OnFragmentInteractionListener,
        WebViewDialogFragment.OnFragmentInteractionListener,
        HeadsetConnectionChangeListener,
        InvitationMethodDialogFragment.OnFragmentInteractionListener {
    public static final String ACTION_FCM_TOKEN = "ACTION_FCM_TOKEN";
    /**
     * Action of the local broadcast that providerScheduleReceiver listens for; onCreate registers
     * it through LocalBroadcastManager, so only in-process senders using that manager reach it.
     */
    public static final String ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL";
    public static final String INCOMING_CALL_INVITE = "INCOMING_CALL_INVITE";
    public static final String INCOMING_CALL_NOTIFICATION_ID = "INCOMING_CALL_NOTIFICATION_ID";
    /**
     * Static, so every instance of this page shares one flag; onResume sets it to false, and the
     * dialog helpers and startProgressCircle return early while it is true.
     */
    private static boolean ondestroyclicked = false;
    private AlertDialogFragment acceptFailDialog;
    CustomCallRequest adapter;
    ListView lv_main_content;
    private TextView tv_schedule1;
    private TextView tv_schedule2;
    private TextView main_schedule_title;
    private WebView m_url_view;
    Button btn_change;
    HeadsetStateReceiver headsetReceiver;
    /**
     * Stays null until sc.onServiceConnected runs, which is asynchronous after bindService;
     * methods that can run before that check it for null first.
     */
    public WeyiConnection m_connection_service = null;
    public InvitationMethodDialogFragment invitationMethodDialogFragment;
    public InviteVideoConferenceFragment inviteVideoConferenceFragment;
    /**
     * Flags for the proximity wake lock in callDidConnected; 32 stays in place unless the
     * reflective field lookup there succeeds.
     */
    private int wakeLockFlags = 32;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private TextView main_status_title, main_offreason_title, main_offreasondetail_title, main_offestimate_title, main_videoOption_title;
    private Spinner video_option_spinner;
    private Button btn_previewself;
    private ProviderPreviewSelfDialogFragment m_providerPreviewFragment;
    public InvitePSTNFragment invitePSTNFragment;
    private VideoConferenceFragment videoConferenceFragment;
    private ConferenceCallConnectedFragment conferenceCallConnectedFragment;
    private ScriptViewDialogFragment scriptViewDialogFragment;
    private Context mContext;
    /**
     * Bound from onCreate, from onStart while the service is still null and from every setView,
     * each time through the application context; onDestroy unbinds it through that same context.
     */
    ServiceConnection sc = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for the in-process WeyiConnection.SimpleBinder, so this
            // connection relies on the service running in this app's process.
            m_connection_service = ((WeyiConnection.SimpleBinder) service).getService();

            WeyiLoggingHandler.getInstance().sendLogToHandler(String.valueOf(m_connection_service.m_status),
                    'i', "Weyi-Main:DEBUG", false);

            if (m_connection_service != null) {
                // Tells the service the page is in front again; onPause sets the same flag back to
                // true.
                m_connection_service.backEnd = false;
                // providerStatus comes from the ProviderInService extra, read by the first
                // onResume that runs before the bind completes. For those two values the service
                // gets the page as delegate and runs recovery(); any other value goes through
                // changeDelegate, which calls startProcessingBeforeCall instead.
                if (providerStatus.equalsIgnoreCase("DPT") ||
                        providerStatus.equalsIgnoreCase("TIS: Request In Service")) {
                    // m_self is assigned in onStart, which has returned before this callback runs
                    // on the main thread.
                    m_connection_service.m_delegate = m_self;
                    m_connection_service.m_context = getApplicationContext();
                    m_connection_service.m_activity = m_self;
                    m_connection_service.recovery();
                } else {
                    changeDelegate();
                }
                // A page started by a call-invite push gets the invite here: onResume ran before the bind.
                m_connection_service.handleIncomingCall(m_self, getIntent());

                // Clears the cached online status on every connect, the same reset
                // handLanguageToService applies when the language changes.
                m_connection_service.m_providerOnlineStatus = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs: m_connection_service keeps its old reference after a disconnect, so null
            // checks elsewhere do not notice it.
            WeyiLoggingHandler.getInstance().sendLogToHandler(String.valueOf(name),
                    'i', "Weyi-Main:DEBUG", false);
        }
    };
    private Button providerOfflineBtn;
    /**
     * One list mixes services of several ServiceType values; each receive* callback replaces only
     * the entries of its own type and then rebuilds the adapter.
     */
    ArrayList<Service> content_array = new ArrayList<>();
    /**
     * Joined with screenName into the screen name that onResume sends to the analytics tracker.
     */
    private String screenType = "Activity~";
    private String screenName = "MainPage";
    private Tracker mTracker;
    /**
     * Banner list from urlsUpdates; each entry must hold "URL" and an integer "DisplaySeconds",
     * which startWebView reads.
     */
    private JSONArray m_url_array;
    private LinearLayout statusLayout;
    private RelativeLayout statusBar, m_logo_view;
    private Button internetBtn;
    /**
     * Empty unless the launch intent named one of the two recovery states that
     * sc.onServiceConnected checks for.
     */
    private String providerStatus;
    private ProgressBar progress;
    private RatingDialogFragment ratingFrag;
    private boolean ip_changed = false;
    private Button callingBtn, btn_onoff;
    private DPTTextChatActivity dpttextfragment;
    private DataController dCTRL;
    private NotificationService mNotifyService;
    private TextChatActivity textChat;
    private AlertDialogFragment tokenLostAlert;
    private AlertDialogFragment cancelAlert;
    private AlertDialogFragment redirectToWeb;
    /**
     * Position of the next banner in m_url_array; startWebView wraps it to 0 once it passes the
     * last entry.
     */
    private int index = 0;
    /**
     * Set only in onDestroy; the next scheduled startWebView run sees it and stops rescheduling
     * itself.
     */
    private boolean bannerStopped = false;
    private AlertDialogFragment cancelledDialog;
    private int toolbarHeight;
    private CallConnectedActivity callConnectedActivity;
    private WaitingConfirmationActivity waitingFragment;
    private VideoConnectedActivity videoConnectedActivity;
    private AlertDialogFragment killedDialog;
    private AlertDialogFragment tokenlostDialog;
    private AlertDialogFragment textAlert;
    private AlertDialogFragment supportAlert;
    private ProgressDialogCustom progressDialog;
    private boolean isDebug;
    private WeyiBusiness business;
    private MainPageActivityLite m_self;
    /**
     * Handles only ACTION_INCOMING_CALL and passes the broadcast intent to the bound service,
     * which is the same handover sc and onResume do with the activity's own intent.
     */
    private BroadcastReceiver providerScheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_INCOMING_CALL)) {
                m_connection_service.handleIncomingCall(MainPageActivityLite.this, intent);
            }
        }
    };
    /**
     * Today's schedule: a fetch request (resume, day change) asks the server again, and the answer
     * fills tv_schedule1 with the first slot and tv_schedule2 with the others.
     */
    private BroadcastReceiver todaysScheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.todaysWorkscheduleFetch")) {
                // A fetch request only asks the business layer; the answer comes back as the
                // Retrieved or RetrieveFailed action to this same receiver.
                business.getProviderWorkScheduleToday();
            }
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieved")) {
                // Example: slots A, B and C give tv_schedule1 "A-range A-status" and tv_schedule2
                // "B-range B-status\nC-range C-status", because a newline comes only before the
                // third and later slots. One slot leaves tv_schedule2 empty, and an empty list
                // clears both.
                ArrayList<DaySchedule> today = business.getTodaysSchedule();
                String others = "";
                for (int i = 1; i < today.size(); i++) {
                    others += (i > 1 ? "\n" : "") + today.get(i).getHourRange() + " " + today.get(i).getAvailableStatus();
                }
                tv_schedule1.setText(today.isEmpty() ? "" : today.get(0).getHourRange() + " " + today.get(0).getAvailableStatus());
                tv_schedule2.setText(others);
            }
            if (intent.getAction().equals("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieveFailed")) {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Attempt to retrieve Today's schedule Failed...", 'e', "Weyi-Main:Schedule", true);
            }
        }
    };
    /**
     * previousCheck is set in onCreate and is the baseline for the day-change test; currentCheck
     * holds the time of the latest check.
     */
    private Calendar previousCheck, currentCheck;
    /**
     * Reset to 0 only by resetAll; the call screens keep their own conversation times.
     */
    private long conversationTime = 0;
    /**
     * Created on the main thread, so its messages run there, but each 4608 message starts a worker
     * thread for the check. onResume posts the first 4608 and onPause removes it, so the loop only
     * runs while the page is in front.
     */
    private final Handler scheduleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Check and see if the day changed, if so send a broadcast to
            // fetch the provider's schedule again
            switch (msg.what) {
                case 4608:
                    Thread t = new Thread() {
                        public void run() {
                            currentCheck = Calendar.getInstance();
                            // Drops any other pending 4608 before posting the next one, so from
                            // here on one check is queued at a time.
                            scheduleHandler.removeMessages(4608);

                            // Only the day of the month is compared. Example: a check at 23:59:58
                            // on the 14th followed by one at 00:00:04 on the 15th differs, so the
                            // baseline moves and a fetch is requested. Two checks on the same day
                            // change nothing.
                            if (previousCheck.get(Calendar.DAY_OF_MONTH) != currentCheck.get(Calendar.DAY_OF_MONTH)) {
                                previousCheck = currentCheck;
                                // Runs on the worker thread; it only sends a local broadcast, and
                                // todaysScheduleReceiver handles that while it is registered.
                                updateScheduleStatus();
                            }

                            // Re-arms the check 6000 ms later, whether or not the day changed.
                            scheduleHandler.sendMessageDelayed(Message.obtain(scheduleHandler, 4608), 6000L);
                        }
                    };
                    t.start();
                    break;
            }
        }
    };
    /**
     * Polls with message code 12288 every 5 s until a notification ID is stored. After that it
     * stops re-arming and posts the device token only when the session token is fresh. Each run
     * happens on a new worker thread.
     */
    private final Handler mHandy = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12288:
                    Thread t = new Thread() {
                        public void run() {
                            if (isDebug) WeyiLoggingHandler.getInstance().sendLogToHandler("Handler attempting to test NotificationId and Token status....", 'd', "Weyi-Main:Handler", false);

                            try {
                                // notifyService is filled by mConnection once the
                                // NotificationService bind from onResume completes; until then the
                                // run only re-arms itself.
                                if (notifyService != null) {
                                    if (notifyService.hasNotificationID()) {
                                        // Copies the service's notification ID into the stored
                                        // preference whenever the two differ, so the stored value
                                        // follows the service.
                                        if (!dCTRL.getWeyiPrivateNotificationId().equals(notifyService.getNotificationID())) {
                                            dCTRL.setWeyiPrivateNotificationId(notifyService.getNotificationID());
                                        }
                                    }

                                    // Check if we have a Weyi Push notification token stored in user's preference
                                    if (dCTRL.getWeyiPrivateNotificationId().equalsIgnoreCase("")) {
                                        WeyiLoggingHandler.getInstance().sendLogToHandler("NotificationID still hasn't been established....", 'i', "Weyi-Main:Handler", false);

                                        // Check again in 5 seconds
                                        mHandy.removeMessages(12288);
                                        mHandy.sendMessageDelayed(Message.obtain(mHandy, 12288), 5000L);
                                    } else {
                                        if (isDebug)
                                            WeyiLoggingHandler.getInstance().sendLogToHandler("NotificationID established: " + dCTRL.getWeyiPrivateNotificationId(), 'd', "Weyi-Main:Handler", false);

                                        // After verifying we have a Weyi Push notification token, let's post device token to Weyi server
                                        if (dCTRL.isFreshSessionToken()) {
                                            if (isDebug)
                                                WeyiLoggingHandler.getInstance().sendLogToHandler("FRESH SESSION TOKEN ... Posting Tokens...", 'd', "Weyi-Main:Handler", false);
                                            business.postDeviceToken("");
                                        }
                                    }
                                } else {
                                    mHandy.removeMessages(12288);
                                    mHandy.sendMessageDelayed(Message.obtain(mHandy, 12288), 5000L);
                                }
                            } catch (RemoteException e) {
                                // The AIDL calls on notifyService can throw RemoteException; the
                                // error is logged and sent to the tracker as non-fatal, and the
                                // poll is retried.
                                logExceptions(e, "RemoteException occurred while communicating with Remote Service", true, false);

                                // Check again in 5 seconds
                                mHandy.removeMessages(12288);
                                mHandy.sendMessageDelayed(Message.obtain(mHandy, 12288), 5000L);
                            }
                        }
                    };
                    t.start();
                    break;
            }
        }
    };
    /**
     * Interface obtained with IRemoteService.Stub.asInterface, so each call may cross a process
     * boundary and can throw RemoteException.
     */
    private IRemoteService notifyService;
    /**
     * Set true only when mConnection's callback runs; onResume binds NotificationService only
     * while it is false, and onDestroy unbinds only while it is true.
     */
    private Boolean nServiceBound = false;
    /**
     * Bound through the activity's own context in onResume, so onDestroy must unbind it through
     * that same context rather than the application context used for sc.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            notifyService = IRemoteService.Stub.asInterface(binder);
            nServiceBound = true;
            WeyiLoggingHandler.getInstance().sendLogToHandler("onServiceConnected has been completed for connecting with Remote Service....", 'i', "Weyi-Main:Remote", false);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            nServiceBound = false;
            WeyiLoggingHandler.getInstance().sendLogToHandler("onServiceDisconnected has been completed for disconnecting with Remote Service....", 'i', "Weyi-Main:Remote", false);
        }
    };
    private ProviderOnlineStatusRequirementDialogFragment providerOnlineStatusRequirementDialogFragment = null;
    /**
     * Request codes that onActivityResult hands to the text chat fragment while it is visible;
     * code 1 carries a schedule string and code 99 a region selection.
     */
    private final int REQUEST_TAKE_PHOTO = 2;
    private final int REQUEST_PICK_IMAGE = 3;

    /**
     * Points every service callback at this activity and restarts the service's pre-call
     * processing. It is called from the bind callback, from onResume, after the end-of-request
     * notice and after the rating web view, and does nothing while the service is unbound.
     */
    private void changeDelegate() {
        if (m_connection_service == null) {
            return;
        }

        m_connection_service.m_delegate = this;
        m_connection_service.m_context = getApplicationContext();
        m_connection_service.m_activity = this;

        m_connection_service.startProcessingBeforeCall();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker must exist before the exception handler below, which is built around it, and
        // before logExceptions can report anything.
        mTracker = ((AnalyticsApplication)this.getApplication()).getDefaultTracker();

        // Setup our exception handler
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        // Runs before setView, so m_url_view is still null and this first call only schedules a
        // retry in 15 s; from then on the banner loop keeps itself going.
        startWebView();
        hideLeftToolbarBtn();
        mContext = getApplicationContext();
        // dCTRL is needed before the debug check, the business object and the token storage below,
        // so it is created first.
        dCTRL = new DataController(getApplication().getBaseContext(), this);

        if (GlobalConstants.DEBUG(mContext))
            isDebug = true;

        business = new WeyiBusiness(mContext, this);
        previousCheck = Calendar.getInstance();

        // The service is started as well as bound, so unbinding in onDestroy alone does not stop
        // it; onDestroy stops it only in the Finish state.
        getApplicationContext().startService(new Intent(MainPageActivityLite.this, WeyiConnection.class));
        // The result of bindService is only logged; a false return leaves m_connection_service
        // null and the null checks in place.
        boolean boolean_conn = getApplicationContext().bindService(new Intent(MainPageActivityLite.this, WeyiConnection.class), sc, BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(providerScheduleReceiver, new IntentFilter(ACTION_INCOMING_CALL));
        WeyiLoggingHandler.getInstance().sendLogToHandler(String.valueOf(boolean_conn),
                'i', "Weyi-Main:MyService", false);

        // getToken can return null when no token exists yet. The ID is stored only when it is
        // non-empty, but postDeviceToken is called with whatever came back, null included.
        String WPNToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Main Page", "Refreshed token received: " + (WPNToken != null && WPNToken.length() > 0));

        if (WPNToken != null && WPNToken.length() > 0)
            dCTRL.setCurrentWeyiPrivateNotificationId(WPNToken);
        business.postDeviceToken(WPNToken);
    }

    @Override
    protected void onStart() {
        // Binds again only when no service reference exists, for example on a return after the
        // first bind never connected.
        super.onStart();

        if (null == m_connection_service) {
            getApplicationContext().bindService(new Intent(MainPageActivityLite.this, WeyiConnection.class), sc, BIND_AUTO_CREATE);
        }

        // Assigned here rather than in onCreate, and used by the bind callback and by the
        // token-lost dialog to finish the page.
        m_self = this;
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the static guard so dialogs and the progress circle can be shown again while this
        // page is in front.
        ondestroyclicked = false;
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Starts NotificationService again when ActivityManager does not list it as running; it is
        // bound further down only on the full setup path.
        checkWeyiNotificationService();
        // Keeps the screen on only while the page is in front; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A global broadcast, not a local one, so receivers in other components can see it;
        // onPause sends the matching mainPageInBackground.
        sendBroadcast(new Intent("com.galtevex.weyiandroid.provider.mainPageInForeground"));

        // Before the early return below, so every resume (e.g. back from TodayScheduleActivity)
        // fetches today's schedule again; unregistered in onPause.
        IntentFilter todaysSchedule = new IntentFilter("com.galtevex.weyiandroid.provider.todaysWorkscheduleFetch");
        todaysSchedule.addAction("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieved");
        todaysSchedule.addAction("com.galtevex.weyiandroid.provider.todaysWorkscheduleRetrieveFailed");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(todaysScheduleReceiver, todaysSchedule);
        // Must come after the registration above, because the fetch broadcast only reaches
        // receivers that are registered when it is sent.
        updateScheduleStatus();

        WeyiLoggingHandler.getInstance().displayLogFileInLogcat(25);

        // check if it is from push notification
        Intent intent = getIntent();

        // Once the connection service is bound, resume stops here. A language changed meanwhile
        // goes to the service and the page's words are set again; the push intent goes to the
        // service, the headset receiver and schedule timer start again, and every other step below
        // is skipped: views and registration check.
        if (m_connection_service != null) {
            // Views and toolbar are rebuilt only when the language id differs from the one the
            // service holds, so their labels are read again from WeyiUIElementHandler.
            if (handLanguageToService()) {
                setToolbar();
                setView();
            }
            m_connection_service.handleIncomingCall(this, intent);
            if (m_connection_service != null) {
                m_connection_service.backEnd = false;
            }
            // Registers a new headset receiver on every resume; onPause or onStop unregisters it,
            // so at most one is registered at a time.
            registerHeadsetReceiver();
            // Restarts the day-change loop that onPause removed.
            scheduleHandler.sendMessageDelayed(Message.obtain(scheduleHandler, 4608), 6000L);
            return;
        }

        // Only the two recovery values are kept (the match ignores case), and any other value, no
        // extra or no extras leaves an empty string. Example: "DPT" is kept; "Idle" becomes "".
        if (intent.getExtras() != null && intent.getExtras().getString("ProviderInService") != null && intent.getExtras().getString("ProviderInService").equalsIgnoreCase("DPT")) {
            providerStatus = intent.getExtras().getString("ProviderInService");
        } else if (intent.getExtras() != null && intent.getExtras().getString("ProviderInService") != null && intent.getExtras().getString("ProviderInService").equalsIgnoreCase("TIS: Request In Service")) {
            providerStatus = intent.getExtras().getString("ProviderInService");
        } else {
            providerStatus = "";
        }

        // The UI strings are loaded only while none are loaded yet, from a file named after the
        // system language code plus ".json".
        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
        }
        Intent nIntent = new Intent(MainPageActivityLite.this, NotificationService.class);
        // Binding WeyiNotification service
        if (!nServiceBound) {
            // Binds through the activity's own context; nServiceBound only turns true in the
            // callback, so the flag is still false right after this call returns.
            bindService(nIntent, mConnection, BIND_AUTO_CREATE);
        }

        //edit view
        setToolbar();
        // setView relies on the toolbar being set up first and itself fills the fields that the
        // status callbacks write to.
        setView();

        progress = (ProgressBar) findViewById(R.id.custom_progress_circle);

        if (m_connection_service != null) {
            handLanguageToService();

            m_connection_service.backEnd = false;
        }

        // Does nothing while the service bind is still pending; in that case sc.onServiceConnected
        // attaches the delegate when it arrives.
        changeDelegate();

        registerHeadsetReceiver();

        // If the NotificationService bind has not completed yet, notifyService is null and the
        // check is retried through mHandy after 5 s.
        deviceRegistrationCheck();
        scheduleHandler.sendMessageDelayed(Message.obtain(scheduleHandler, 4608), 6000L);
    }

    // register MainPageActivity to monitor headset connection.
    private void registerHeadsetReceiver() {
        // Listens for wired headset plug events and the Bluetooth A2DP and ACL connection changes
        // listed below.
        IntentFilter filters = new IntentFilter("android.intent.action.HEADSET_PLUG");
        filters.addAction("android.intent.action.HEADSET_PLUG");

        // Headset Actions.
        filters.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filters.addAction("android.bluetooth.device.ACTION_ACL_DISCONNECTED");
        filters.addAction("android.bluetooth.device.ACTION_ACL_CONNECTED");
        filters.addAction("android.bluetooth.device.ACTION_ACL_DISCONNECT_REQUESTED");
        // A new receiver is registered on every resume; onPause unregisters it and nulls the
        // field.
        headsetReceiver = new HeadsetStateReceiver();
        // Registered through the activity context, so it has to be unregistered before the
        // activity goes away, which onPause and onStop do.
        registerReceiver(headsetReceiver, filters);
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up: screen-on flag, foreground broadcast, schedule receiver,
        // backEnd flag, headset receiver and day-change loop.
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sendBroadcast(new Intent("com.galtevex.weyiandroid.provider.mainPageInBackground"));
        // Pairs with the registration in onResume; schedule broadcasts sent while the page is
        // paused are not handled.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(todaysScheduleReceiver);

        if (m_connection_service != null) {
            m_connection_service.backEnd = true;
        }

        // Nulling the field after unregistering stops onStop from unregistering the same receiver
        // a second time, which Android rejects with IllegalArgumentException.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }

        // remove schedule checking handler
        scheduleHandler.removeMessages(4608);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Covers the case where onPause has not already unregistered the receiver; the null check
        // skips it otherwise.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the banner loop at its next scheduled run instead of cancelling the pending
        // Runnable.
        bannerStopped = true;
        // Pairs with the registration in onCreate and uses the same application context
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(providerScheduleReceiver);

        if (m_connection_service != null) {
            // Detaches the page so the still-running service does not call back into a destroyed
            // activity.
            m_connection_service.m_delegate = null;
        }

        // The service is stopped only when its status is Finish. Otherwise it keeps
        // running as a started service after this activity is gone.
        if (null != sc && m_connection_service != null && m_connection_service.m_status == WeyiConnection.ConnectionStatus.Finish) {
            getApplicationContext().stopService(new Intent(MainPageActivityLite.this, WeyiConnection.class));
            WeyiLoggingHandler.getInstance().sendLogToHandler("Connection stop!!!",
                    'i', "Weyi-Main:Connection", false);
        }
        // Unbinds through the application context because sc was bound through it in onCreate,
        // onStart and setView.
        getApplicationContext().unbindService(sc);

        if (nServiceBound) {
            // Unbinds through the activity context, matching the bindService call in onResume.
            unbindService(mConnection); // Release the service
            nServiceBound = false;
        }
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main_page_lite;
    }


    //initiate view
    private void setView() {
        //find view
        findId();


        main_schedule_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.todaysch_6)));
        btn_change.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.dashboard_3)));
        internetBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_issue_alert_1)));

        //set button listener
        setLisnter();
        getApplicationContext().bindService(new Intent(MainPageActivityLite.this, WeyiConnection.class), sc, BIND_AUTO_CREATE);

        main_status_title = (TextView) findViewById(R.id.main_status_title);
        main_offreason_title = (TextView) findViewById(R.id.main_offreason_title);
        main_offreasondetail_title = (TextView) findViewById(R.id.main_offreasondetail_title);
        main_offestimate_title = (TextView) findViewById(R.id.main_offestimate_title);
        main_videoOption_title = (TextView) findViewById(R.id.main_videoOption_title);

        video_option_spinner = (Spinner) findViewById(R.id.video_option_spinner);
        btn_previewself = (Button) findViewById(R.id.btn_previewself);
        btn_previewself.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.Dashboard_4)));
        btn_previewself.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any preview dialog still added is dismissed before a new one is added, so at
                // most one preview fragment is kept in the manager.
                if (null != m_providerPreviewFragment && m_providerPreviewFragment.isAdded()) {
                    m_providerPreviewFragment.dismissAllowingStateLoss();
                }

                m_providerPreviewFragment = new ProviderPreviewSelfDialogFragment();

                android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                t.add(m_providerPreviewFragment, "m_providerPreviewFragment");
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // state has been saved, at the cost of the fragment not being restored.
                t.commitAllowingStateLoss();
            }
        });


        btn_onoff = (Button) findViewById(R.id.btn_onoff);
        // statusLayout is the panel whose background ProviderOnlineStatusChange and
        // ProviderOnlineStatusChangeSuccess recolour; they check it for null.
        statusLayout = (LinearLayout) findViewById(R.id.relativeLayout2);
    }

    /**
     * Returns true when the URL contains "Outside", "outside" or "OutSide"; only these three
     * spellings match, so "OUTSIDE" returns false. Example: a link whose path holds "/outside/"
     * returns true and opens in another app through HelloWebViewClient.
     */
    private boolean checkOutSideOrInside(String url5) {


        if (url5.contains("Outside") || url5.contains("outside") || url5.contains("OutSide")) {
            return true;

        }

        return false;

    }

    // A system language changed since the bound service last asked goes to it: it asks again, in
    // that language, for the list and the status. Returns whether the language changed.
    private boolean handLanguageToService() {
        // Requires a bound service, since its fields are read without a null check. Example:
        // stored id 2 and service id 1 set the service to 2 and return true, and the next call
        // returns false.
        if (dCTRL.getSystemLanguageId() == m_connection_service.systemLanguageId) {
            return false;
        }
        m_connection_service.systemLanguageId = dCTRL.getSystemLanguageId();
        // Resets the service's receive counter and cached online status together with the language
        // id.
        m_connection_service.receiveId = 0;
        m_connection_service.m_providerOnlineStatus = null;
        return true;
    }

    //set view for toolbar
    private void setToolbar() {
        // The toolbar height is kept in a field and also passed to setMainTitle.
        toolbarHeight = getToolbarHeight();
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.App_Title)), toolbarHeight);
        recenterMainTitle(100, 0);
    }

    private void findId() {

        main_schedule_title = (TextView) findViewById(R.id.main_schedule_title);


        btn_change = (Button) findViewById(R.id.btn_change);
        tv_schedule1 = (TextView) findViewById(R.id.tv_schedule1);
        tv_schedule2 = (TextView) findViewById(R.id.tv_schedule2);
        lv_main_content = (ListView) findViewById(R.id.lv_main_content);
        m_url_view = (WebView) findViewById(R.id.urlView);
        // Every link in the banner goes through HelloWebViewClient, which decides whether it opens
        // inside the banner or in another app.
        m_url_view.setWebViewClient(new HelloWebViewClient());

        m_logo_view = (RelativeLayout) findViewById(R.id.logoView);
        statusBar = (RelativeLayout) findViewById(R.id.applicationStatusView);
        internetBtn = (Button) findViewById(R.id.InternetIssueButton);

        // Both start hidden; urlConnectionError shows them and pingconnected hides them again.
        statusBar.setVisibility(View.GONE);
        internetBtn.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_gear_icon, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(MainPageActivityLite.this, SettingActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a two-button notice and remembers it in redirectToWeb; a call is ignored while that
     * dialog is visible or added, or while ondestroyclicked is set.
     */
    public void addRedirectAlertDialog(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {

        if (redirectToWeb != null && (redirectToWeb.isVisible() || redirectToWeb.isAdded())) {
            return;
        }

        if (ondestroyclicked) {

            return;
        }


        // Create an instance of the dialog fragment and show it
        String[] button_text = {
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok)),
        };

        boolean[] button_response = {
                false,
                false
        };

        // The four argument keys are the ones AlertDialogFragment receives through setArguments,
        // and the button text and response arrays line up by index.
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        args.putStringArray("BUTTON TEXT", button_text);
        args.putBooleanArray("BUTTON RESPONSE", button_response);

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.m_ClickListener = m_ClickListener;

        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(dialog, "Alert Dialog");
        t.commitAllowingStateLoss();

        redirectToWeb = dialog;

    }


    //count interpreter requests in the list
    private int getPersonCount() {

        int counter = 0;
        if (content_array == null)
            return counter;
        for (Service service : content_array) {

            if (service.m_type == ServiceType.InterpreterNeeded) {

                counter++;
            }
        }

        return counter;
    }

    //count DPT requests in the list
    private int getDPTCount() {
        int counter = 0;
        if (content_array == null)
            return counter;
        for (Service service : content_array) {
            if (service.m_type == ServiceType.DPTRequest) {
                counter++;
            }
        }

        return counter;
    }

    //edit view
    private void setAdapter() {


        // Check array size every time we update the list,
        // make sure only one copy.
        if (content_array != null && m_connection_service != null) {
            if (m_connection_service.personList != null && m_connection_service.personList.size() != getPersonCount()) {
                boolean result = false;
                // removePerson removes one entry per call and returns true once none of that type
                // is left, so the loop ends after count + 1 calls.
                while (!result) {
                    result = removePerson(ServiceType.InterpreterNeeded);
                }
                content_array.addAll(m_connection_service.personList);
            }

            if (m_connection_service.DPTTaskList != null && m_connection_service.DPTTaskList.size() != getDPTCount()) {
                boolean result = false;
                while (!result) {
                    result = removePerson(ServiceType.DPTRequest);
                }
                content_array.addAll(m_connection_service.DPTTaskList);
            }

        }
        // Both branches build a new adapter over the same list; only the visibility differs, and
        // an empty list hides the ListView.
        if (content_array.size() != 0) {
            adapter = new CustomCallRequest(MainPageActivityLite.this, content_array, MainPageActivityLite.this);
            lv_main_content.setAdapter(adapter);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lv_main_content.setVisibility(View.VISIBLE);
                }
            });
        } else {
            adapter = new CustomCallRequest(MainPageActivityLite.this, content_array, MainPageActivityLite.this);
            lv_main_content.setAdapter(adapter);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lv_main_content.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    //set WebView
    private void setWebView(JSONArray urls) {
        m_url_array = urls;

    }

    //edit view
    private void startWebView() {
        if (bannerStopped) {
            return;
        }
        if (m_url_view == null) {
            // A Handler made with no Looper argument belongs to the calling thread, so retries run
            // on the thread that made the first call, which is onCreate's main thread.
            Handler handy = new Handler();
            handy.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startWebView();
                }
            }, 15 * 1000);

            return;
        }

        if (m_url_array != null && m_url_array.length() != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_url_view.setVisibility(View.VISIBLE);
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_url_view.setVisibility(View.INVISIBLE);
                }
            });
        }

        if (m_url_array != null && m_url_array.length() != 0) {
            // Also keeps index in range when urlsUpdates has replaced the list with a shorter one.
            // Example: index 3 and a new length of 2 give 3 > 1, so the run restarts at 0.
            if (index > m_url_array.length() - 1) {
                index = 0;
            }

            try {
                JSONObject obj = (JSONObject) m_url_array.get(index);
                String url1 = obj.getString("URL");
                // getInt throws a JSONException when the key is missing; a value of 0 schedules
                // the next run at once.
                int time = obj.getInt("DisplaySeconds");
                index++;

                m_url_view.loadUrl(url1);

                Handler handy = new Handler();
                handy.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startWebView();
                    }
                }, time * 1000);
            } catch (JSONException e) {
                logExceptions(e, null, false, false);
            }
        } else {
            Handler handy = new Handler();
            handy.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startWebView();
                }
            }, 15 * 1000);
        }
    }

    //set button listener
    private void setLisnter() {
        btn_change.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.btn_change:
                startActivity(new Intent(MainPageActivityLite.this, TodayScheduleActivity.class));
                break;
            default:
                break;
        }
    }


    //set result for incoming change
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //check result
        if (requestCode == 1) {
            super.onActivityResult(requestCode, resultCode, intent);
            if (resultCode == RESULT_OK) {
                String result = intent.getStringExtra("schedule");
                if (!result.equals("")) {
                    tv_schedule1.setText(result);
                    tv_schedule2.setText("");
                }
            }
        }
        if ((requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_PICK_IMAGE) && resultCode == RESULT_OK) {
            if (textChat != null && textChat.isVisible()) {
                textChat.onActivityResult(requestCode, resultCode, intent);

            }
        }
        if (requestCode == 99) {
            if (invitePSTNFragment != null && invitePSTNFragment.isVisible()) {
                invitePSTNFragment.onRegionSelected();
            }
            if (inviteVideoConferenceFragment != null && inviteVideoConferenceFragment.isVisible()) {
                inviteVideoConferenceFragment.onRegionSelected();
            }
        }
    }

    /**
     * Unlike the mHandy poll, this posts the device token on a fresh session token, a new
     * registration or a changed notification ID. Example: stored "" and service ID X store X, mark
     * the ID changed and post. Any failure or missing service queues a 12288 retry 5 s later.
     */
    private void deviceRegistrationCheck() {
        try {
            if (notifyService != null) {
                boolean ipChanged = false;

                if (notifyService.hasNotificationID() && !dCTRL.getWeyiPrivateNotificationId().equals(notifyService.getNotificationID())) {
                    dCTRL.setWeyiPrivateNotificationId(notifyService.getNotificationID());
                    ipChanged = true;
                }

                // Check if we have a Weyi Push notification token stored in user's preference
                if (dCTRL.getWeyiPrivateNotificationId().equalsIgnoreCase("")) {
                    WeyiLoggingHandler.getInstance().sendLogToHandler("NotificationID still hasn't been established....", 'e', "Weyi-Main:", true);

                    // Check again in 5 seconds
                    mHandy.sendMessageDelayed(Message.obtain(mHandy, 12288), 5000L);
                } else {
                    if (isDebug)
                        WeyiLoggingHandler.getInstance().sendLogToHandler("NotificationID established: " + dCTRL.getWeyiPrivateNotificationId() + "Ip change or not" + this.ip_changed, 'd', "Weyi-Main:", false);

                    // After verifying we have a Weyi Push notification token, let's post device token to Weyi server
                    if (dCTRL.isFreshSessionToken() || dCTRL.isNewRegistration() || ipChanged) {
                        if (dCTRL.isFreshSessionToken()) {
                            WeyiLoggingHandler.getInstance().sendLogToHandler("FRESH SESSION TOKEN ... Posting Tokens...", 'e', "Weyi-Main:", true);

                        }
                        if (dCTRL.isNewRegistration()) {
                            WeyiLoggingHandler.getInstance().sendLogToHandler("NEW REGISTRATION COMPLETED ... Posting Tokens...", 'e', "Weyi-Main:", true);

                        }
                        if (ipChanged) {
                            WeyiLoggingHandler.getInstance().sendLogToHandler("WEYI NOTIFICATION TOKEN IS NEW ... Posting Tokens...", 'e', "Weyi-Main:", true);

                        }
                        business.postDeviceToken("");
                        // Clears the new-registration flag once the token has been posted, so
                        // later checks post only on a fresh session token or a changed ID.
                        dCTRL.setNewRegistration(false);
                    }
                }
            } else {
                mHandy.sendMessageDelayed(Message.obtain(mHandy, 12288), 5000L);
            }
        } catch (RemoteException e) {
            logExceptions(e, "RemoteException occurred while communicating with Remote Service", true, false);
            mHandy.sendMessageDelayed(Message.obtain(mHandy, 12288), 5000L);
        }
    }

    /**
     * The service calls this when a request starts. Non-DPT requests open the waiting-confirmation
     * dialog with the service data, and DPT requests open the DPT text chat. resetAll clears the
     * old fragment references first.
     */
    @Override
    public void startRequest(WeyiConnection connect) {

        stopProgressCircle();

        resetAll();
        if (connect.m_service.m_type != ServiceType.DPTRequest) {
            waitingFragment = new WaitingConfirmationActivity();
            waitingFragment.mainPage = this;
            waitingFragment.m_service = connect.m_service;

            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(waitingFragment, "waitingfragment");
            t.commitAllowingStateLoss();
        } else {
            dpttextfragment = new DPTTextChatActivity();
            dpttextfragment.m_connection = m_connection_service;
            dpttextfragment.main_page = this;

            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(dpttextfragment, "dpttextfragment");
            t.commitAllowingStateLoss();
        }
    }

    public void changeToChat() {
        // While a call is shown, the audio mode is switched so chat and call sound go together.
        // With the speaker on the mode goes IN_CALL then NORMAL; with no headset it goes NORMAL
        // then IN_CALL and the call screen's speaker button is toggled.
        if (callConnectedActivity != null && callConnectedActivity.isVisible()) // call connected
        {
            long conversationTime = callConnectedActivity.conversationTime;
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            // check speaker phone.
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                if (headsetReceiver != null) {
                    if (!headsetReceiver.isHeadsetConnected()) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        callConnectedActivity.onSpeakerClick(null);
                    }
                }
            }
        }
        // Three cases: a visible chat is left alone, a hidden one is added again under the tag
        // "Text" after being dismissed if still attached, and no chat session shows the
        // not-activated notice.
        if (textChat != null && textChat.isVisible()) {
            // Do nothing. The chat box is already opened....
        } else if (textChat != null) {   // text  call started .. user clicks on icon to view chat box..
            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (textChat.isAdded()) {
                textChat.dismissAllowingStateLoss();
            }
            t.add(textChat, "Text");
            t.commitAllowingStateLoss();
        } else {     // text not activated.
            addTextAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                    WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.text_not_activated)),
                    new AlertDialogFragment.CustomClick() {
                        @Override
                        public void onOkButtonPressed() {

                        }

                        @Override
                        public void onCancelButtonPressed() {
                            if (textAlert != null && textAlert.isVisible()) {
                                textAlert.dismissAllowingStateLoss();
                            }
                        }
                    });
        }
    }



    //set text for alert
    private void addTextAlertDialog(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {
        if (textAlert != null && textAlert.isVisible()) {
            return;
        }

        if (ondestroyclicked) {
            return;
        }


        // Create an instance of the dialog fragment and show it
        String[] button_text = {
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok)),
        };

        boolean[] button_response = {
                false
        };

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        args.putStringArray("BUTTON TEXT", button_text);
        args.putBooleanArray("BUTTON RESPONSE", button_response);

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.m_ClickListener = m_ClickListener;

        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(dialog, "Alert Dialog");
        t.commitAllowingStateLoss();

        textAlert = dialog;

    }

    //set support message
    private void addSupportAlertDialog(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {
        if (supportAlert != null && supportAlert.isVisible()) {
            return;
        }

        if (ondestroyclicked) {
            return;
        }


        // Create an instance of the dialog fragment and show it
        String[] button_text = {

                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_no)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_yes)),

        };

        boolean[] button_response = {
                false, false
        };

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        args.putStringArray("BUTTON TEXT", button_text);
        args.putBooleanArray("BUTTON RESPONSE", button_response);

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.m_ClickListener = m_ClickListener;

        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(dialog, "Alert Dialog");
        t.commitAllowingStateLoss();

        supportAlert = dialog;

    }

    @Override
    public void startRequestFail() {

        stopProgressCircle();
        dCTRL.setInserviceBool(false);
        addTextAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.not_available)), new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onOkButtonPressed() {

                    }

                    @Override
                    public void onCancelButtonPressed() {
                        if (textAlert != null && textAlert.isVisible()) {
                            textAlert.dismissAllowingStateLoss();
                        }
                    }
                });
    }

    @Override
    public void receiveDeniedMsg(String msg) {

    }

    @Override
    public void prepareForVideo() {

    }

    @Override
    public void ProviderOnlineStatusChange(final WeyiConnection.ProviderOnlineStatus status) {
        if (status.ProviderOnlineStatusCodeId == 2) {
            if (statusLayout != null) {

                statusLayout.setBackgroundColor(getResources().getColor(R.color.llightred));
            }

            main_status_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineStatus_label)) + ": " + status.StatusDisplay);
            main_status_title.setVisibility(View.VISIBLE);
            main_offreason_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffReason_label)) + ": " + status.OffLineReasonCode);
            main_offreason_title.setVisibility(View.VISIBLE);
            if (status.OffLineReasonDetail != null && status.OffLineReasonDetail.length() > 0) {
                main_offreasondetail_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffReasonDetail_label)) + ": " + status.OffLineReasonDetail);
                main_offreasondetail_title.setVisibility(View.VISIBLE);
            } else {
                main_offreasondetail_title.setVisibility(View.GONE);
            }
            if (status.EstimateOffTime != -1) {
                main_offestimate_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffEstimateTime_label)) + ": " + String.valueOf(status.EstimateOffTime) + " " + WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffEstimateTimeMinutes_label)));
                main_offestimate_title.setVisibility(View.VISIBLE);
            } else {
                main_offestimate_title.setVisibility(View.GONE);
            }
            btn_onoff.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineONOFF_label)));
            btn_onoff.setVisibility(View.VISIBLE);
            // Each on/off press shows the progress circle and asks the service for the
            // prerequisites, which come back through ProviderOnlineStatusChangeRequirement or its
            // Fail callback.
            btn_onoff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProgressCircle();
                    m_connection_service.getProviderOnlineStatusPrerequire();
                }
            });
            main_videoOption_title.setVisibility(View.GONE);
            video_option_spinner.setVisibility(View.GONE);
        }
        if (status.ProviderOnlineStatusCodeId == 1) {
            if (statusLayout != null) {

                statusLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }
            main_status_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineStatus_label)) + ": " + status.StatusDisplay);
            main_status_title.setVisibility(View.VISIBLE);

            main_videoOption_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineVideoOption_label)) + ": ");
            main_videoOption_title.setVisibility(View.VISIBLE);
            // The spinner shows each option's CodeShort in list order, and the entry whose CodeId
            // equals VideoOptionCodeId is selected. Example: options A (id 5) and B (id 7) with
            // current id 7 select position 1.
            String[] VideoOptionArray = new String[status.VideoOptionCodeList.size()];
            for (int iii = 0; iii < status.VideoOptionCodeList.size(); iii++) {
                VideoOptionArray[iii] = status.VideoOptionCodeList.get(iii).CodeShort;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, VideoOptionArray);
            video_option_spinner.setAdapter(adapter);
            for (int iii = 0; iii < status.VideoOptionCodeList.size(); iii++) {
                if (status.VideoOptionCodeList.get(iii).CodeId == status.VideoOptionCodeId) {
                    video_option_spinner.setSelection(iii);
                    break;
                }
            }
            video_option_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Captured when the listener is created, so the callback a Spinner fires for the
                // position that is already selected is ignored and only a real change reaches the
                // service.
                private int lastPosition = video_option_spinner.getSelectedItemPosition();

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == lastPosition) {
                        return;
                    }
                    lastPosition = position;
                    startProgressCircle();
                    String selectedItem = (String) parent.getItemAtPosition(position);
                    // The picked text is mapped back to a code by CodeShort, ignoring case; if two
                    // options share a short code, the first in the list is sent.
                    for (int iii = 0; iii < status.VideoOptionCodeList.size(); iii++) {
                        if (status.VideoOptionCodeList.get(iii).CodeShort.equalsIgnoreCase(selectedItem)) {
                            m_connection_service.changeProviderVideoOption(status.VideoOptionCodeList.get(iii).CodeId, status.VideoOptionCodeList.get(iii).CodeShort);
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            video_option_spinner.setVisibility(View.VISIBLE);

            main_offreason_title.setVisibility(View.GONE);
            main_offreasondetail_title.setVisibility(View.GONE);
            main_offestimate_title.setVisibility(View.GONE);
            btn_onoff.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineONOFF_label)));
            btn_onoff.setVisibility(View.VISIBLE);
            btn_onoff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProgressCircle();
                    m_connection_service.getProviderOnlineStatusPrerequire();
                }
            });
        }
    }

    @Override
    public void ProviderOnlineStatusChangeRequirement(boolean requestStatus, WeyiConnection.ProviderOnlineStatusRequirement requirement) {
        if (requirement.needAsk) {
            stopProgressCircle();
            if (providerOnlineStatusRequirementDialogFragment != null && providerOnlineStatusRequirementDialogFragment.isVisible()) {
                providerOnlineStatusRequirementDialogFragment.dismissAllowingStateLoss();
            }
            providerOnlineStatusRequirementDialogFragment = new ProviderOnlineStatusRequirementDialogFragment();
            providerOnlineStatusRequirementDialogFragment.m_requirement = requirement;
            providerOnlineStatusRequirementDialogFragment.m_connection = m_connection_service;
            providerOnlineStatusRequirementDialogFragment.activityLite = this;

            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(providerOnlineStatusRequirementDialogFragment, "providerOnlineStatusRequirementDialogFragment");
            t.commitAllowingStateLoss();
        } else {
            WeyiConnection.ProviderOnlineStatus NewStatus = new WeyiConnection.ProviderOnlineStatus();
            if (requestStatus) {
                NewStatus.ProviderOnlineStatusCodeId = 1;
            } else {
                NewStatus.ProviderOnlineStatusCodeId = 2;
                NewStatus.OffLineReasonCodeId = 99;
                NewStatus.OffLineReasonDetail = "";
            }
            m_connection_service.changeProviderOnlineStatus(NewStatus);
        }
    }

    @Override
    public void ProviderOnlineStatusChangeFail(String message) {
        stopProgressCircle();
        addTextAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_error)), new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onOkButtonPressed() {
                    }

                    @Override
                    public void onCancelButtonPressed() {
                        if (textAlert != null && textAlert.isVisible()) {
                            textAlert.dismissAllowingStateLoss();
                        }
                    }
                });
    }

    @Override
    public void ProviderOnlineStatusChangeRequirementFail(String message) {
        stopProgressCircle();
        addTextAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_error)), new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onOkButtonPressed() {
                    }

                    @Override
                    public void onCancelButtonPressed() {
                        if (textAlert != null && textAlert.isVisible()) {
                            textAlert.dismissAllowingStateLoss();
                        }
                    }
                });
    }

    @Override
    public void ProviderOnlineStatusChangeSuccess(final WeyiConnection.ProviderOnlineStatus NewStatus) {
        stopProgressCircle();
        if (NewStatus.ProviderOnlineStatusCodeId == 2) {
            if (statusLayout != null) {

                statusLayout.setBackgroundColor(getResources().getColor(R.color.llightred));
            }
            main_status_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineStatus_label)) + ": " + NewStatus.StatusDisplay);
            main_status_title.setVisibility(View.VISIBLE);
            main_offreason_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffReason_label)) + ": " + NewStatus.OffLineReasonCode);
            main_offreason_title.setVisibility(View.VISIBLE);
            if (NewStatus.OffLineReasonDetail != null && NewStatus.OffLineReasonDetail.length() > 0) {
                main_offreasondetail_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffReasonDetail_label)) + ": " + NewStatus.OffLineReasonDetail);
                main_offreasondetail_title.setVisibility(View.VISIBLE);
            } else {
                main_offreasondetail_title.setVisibility(View.GONE);
            }
            if (NewStatus.EstimateOffTime != -1) {
                main_offestimate_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffEstimateTime_label)) + ": " + String.valueOf(NewStatus.EstimateOffTime) + " " + WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineOffEstimateTimeMinutes_label)));
                main_offestimate_title.setVisibility(View.VISIBLE);
            } else {
                main_offestimate_title.setVisibility(View.GONE);
            }
            btn_onoff.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineONOFF_label)));
            btn_onoff.setVisibility(View.VISIBLE);

            main_videoOption_title.setVisibility(View.GONE);
            video_option_spinner.setVisibility(View.GONE);

            btn_onoff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProgressCircle();
                    m_connection_service.getProviderOnlineStatusPrerequire();
                }
            });
        }
        if (NewStatus.ProviderOnlineStatusCodeId == 1) {
            if (statusLayout != null) {

                statusLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }
            main_status_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineStatus_label)) + ": " + NewStatus.StatusDisplay);
            main_status_title.setVisibility(View.VISIBLE);
            main_videoOption_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineVideoOption_label)) + ": ");
            main_videoOption_title.setVisibility(View.VISIBLE);
            String[] VideoOptionArray = new String[NewStatus.VideoOptionCodeList.size()];
            for (int iii = 0; iii < NewStatus.VideoOptionCodeList.size(); iii++) {
                VideoOptionArray[iii] = NewStatus.VideoOptionCodeList.get(iii).CodeShort;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, VideoOptionArray);
            video_option_spinner.setAdapter(adapter);
            for (int iii = 0; iii < NewStatus.VideoOptionCodeList.size(); iii++) {
                if (NewStatus.VideoOptionCodeList.get(iii).CodeId == NewStatus.VideoOptionCodeId) {
                    video_option_spinner.setSelection(iii);
                    break;
                }
            }
            video_option_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private int lastPosition = video_option_spinner.getSelectedItemPosition();

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == lastPosition) {
                        return;
                    }
                    lastPosition = position;
                    startProgressCircle();
                    String selectedItem = (String) parent.getItemAtPosition(position);
                    for (int iii = 0; iii < NewStatus.VideoOptionCodeList.size(); iii++) {
                        if (NewStatus.VideoOptionCodeList.get(iii).CodeShort.equalsIgnoreCase(selectedItem)) {
                            m_connection_service.changeProviderVideoOption(NewStatus.VideoOptionCodeList.get(iii).CodeId, NewStatus.VideoOptionCodeList.get(iii).CodeShort);
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            video_option_spinner.setVisibility(View.VISIBLE);

            main_offreason_title.setVisibility(View.GONE);
            main_offreasondetail_title.setVisibility(View.GONE);
            main_offestimate_title.setVisibility(View.GONE);
            btn_onoff.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ProviderOnlineONOFF_label)));
            btn_onoff.setVisibility(View.VISIBLE);
            btn_onoff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProgressCircle();
                    m_connection_service.getProviderOnlineStatusPrerequire();
                }
            });
        }
    }

    @Override
    public void ProviderVideoOptionChangeSuccess(int codeId, String codeShort) {
        stopProgressCircle();
        if (video_option_spinner.getAdapter() != null) {
            for (int iii = 0; iii < video_option_spinner.getAdapter().getCount(); iii++) {
                if (((String) video_option_spinner.getAdapter().getItem(iii)).equalsIgnoreCase(codeShort)) {
                    video_option_spinner.setSelection(iii);
                }
            }
        }
    }

    @Override
    public void ProviderVideoOptionChangeFail(final String codeShort) {
        stopProgressCircle();
        addTextAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.network_error)), new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onOkButtonPressed() {
                    }

                    @Override
                    public void onCancelButtonPressed() {
                        if (textAlert != null && textAlert.isVisible()) {
                            textAlert.dismissAllowingStateLoss();
                        }
                        if (video_option_spinner.getAdapter() != null) {
                            for (int iii = 0; iii < video_option_spinner.getAdapter().getCount(); iii++) {
                                if (((String) video_option_spinner.getAdapter().getItem(iii)).equalsIgnoreCase(codeShort)) {
                                    video_option_spinner.setSelection(iii);
                                }
                            }
                        }
                    }
                });
    }

    //reset all views
    public void resetAll() {

        waitingFragment = null;
        callConnectedActivity = null;
        textChat = null;
        conversationTime = 0;

    }

    @Override
    public void receiveServiceInfo(ArrayList<Service> services) {
        if (content_array == null) {
            content_array = new ArrayList<Service>();
        }

        boolean result = false;
        while (!result) {
            result = removePerson(ServiceType.InterpreterNeeded);
        }

        content_array.addAll(services);
        setAdapter();
    }

    //remove one service of the given type; returns true once none is left
    public boolean removePerson(ServiceType type) {
        for (Service service : content_array) {
            if (service.m_type == type) {
                content_array.remove(service);
                return false;
            }
        }

        return true;
    }

    @Override
    public void receiveCandidateInfo(ArrayList<Service> services) {
        if (content_array == null) {
            content_array = new ArrayList<Service>();
        }

        boolean result = false;
        while (!result) {
            result = removePerson(ServiceType.InterviewCandidate);
        }
        content_array.addAll(services);
        setAdapter();
    }

    @Override
    public void receiveDPTInfo(ArrayList<Service> services) {
        if (content_array == null) {
            content_array = new ArrayList<Service>();
        }

        boolean result = false;
        while (!result) {
            result = removePerson(ServiceType.DPTRequest);
        }
        content_array.addAll(services);
        setAdapter();
    }

    @Override
    public void tableneedUpdate(boolean needUpdate) {
        if (needUpdate) {
            if (m_connection_service != null) {
                if (m_connection_service.personList != null) {
                    boolean result = false;
                    while (!result) {
                        result = removePerson(ServiceType.InterpreterNeeded);
                    }
                    content_array.addAll(m_connection_service.personList);
                }

                if (m_connection_service.DPTTaskList != null) {
                    boolean result = false;
                    while (!result) {
                        result = removePerson(ServiceType.DPTRequest);
                    }
                    content_array.addAll(m_connection_service.DPTTaskList);
                }
                setAdapter();
                if (content_array != null && content_array.size() == 0) {
                    NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(123654);
                }
                if (content_array != null && content_array.size() == 1 && content_array.get(0) != null && content_array.get(0).tooLate) {
                    NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(123654);
                }
            }
        } else {
            if (adapter == null) {
                setAdapter();
            }
        }
    }

    @Override
    public void receiveInterviewInfo(ArrayList<Service> services) {
        if (content_array == null) {
            content_array = new ArrayList<Service>();
        }

        boolean result = false;
        while (!result) {
            result = removePerson(ServiceType.InterviewCall);
        }
        content_array.addAll(services);
        setAdapter();
    }


    //accept event
    public void acceptAService(final Service service) {

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(123654);

        if (service.m_type == ServiceType.InterpreterNeeded) {
            switch (service.m_service_method) {
                case 1:
                    if (m_connection_service == null) {
                        return;
                    }

                    startProgressCircle();
                    dCTRL.setInserviceBool(true);

                    m_connection_service.startProcessingVideoService(service);
                    break;
                case 3:
                    if (m_connection_service == null) {
                        return;
                    }

                    dCTRL.setInserviceBool(true);
                    startProgressCircle();
                    m_connection_service.startProcessingService(service);

                    break;
                default:
                    addSupportAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.notify)),
                            WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.support_video_alert)), new AlertDialogFragment.CustomClick() {
                                // onOkButtonPressed starts the video path and
                                // onCancelButtonPressed the other, each setting the in-service
                                // flag first.
                                @Override
                                public void onOkButtonPressed() {
                                    if (m_connection_service != null) {
                                        startProgressCircle();
                                        dCTRL.setInserviceBool(true);
                                        m_connection_service.startProcessingVideoService(service);
                                    }
                                }

                                @Override
                                public void onCancelButtonPressed() {
                                    if (m_connection_service != null) {
                                        dCTRL.setInserviceBool(true);
                                        startProgressCircle();
                                        m_connection_service.startProcessingService(service);
                                    }

                                }
                            });
                    break;
            }
        } else {
            if (m_connection_service == null) {
                return;
            }

            dCTRL.setInserviceBool(true);
            startProgressCircle();
            m_connection_service.startProcessingService(service);
        }
    }

    @Override
    public void TextSessionOpened(int textSessionId, int textBlockIdStart) {

        long temp = -1;
        if (callConnectedActivity != null && callConnectedActivity.isVisible()) // call connected
        {
            temp = callConnectedActivity.conversationTime;
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            // check speaker phone
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                if (headsetReceiver != null) {
                    if (!headsetReceiver.isHeadsetConnected()) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        callConnectedActivity.onSpeakerClick(null);
                    }
                }
            }
        }

        textChat = new TextChatActivity();
        textChat.textSessionId = textSessionId;
        textChat.textBlockIdStart = textBlockIdStart;
        textChat.m_connection = m_connection_service;
        textChat.main_page = this;
        textChat.m_service = m_connection_service.m_service;


        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(textChat, "Text");
        t.commitAllowingStateLoss();

        if (temp != -1) {
            textChat.callingStarted(temp);
        }
    }


    /**
     * Only while a call is shown is the existing chat added again; the waiting dialog's badge is
     * hidden on the UI thread, and the audio switch matches changeToChat's. Without a chat session
     * the not-activated notice is shown.
     */
    public void openText() {
        if (textChat != null) {
            if (callConnectedActivity != null && callConnectedActivity.isVisible()) // call connected
            {
                long temp = callConnectedActivity.conversationTime;


                android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                if (textChat.isAdded()) {
                    textChat.dismissAllowingStateLoss();
                }
                t.add(textChat, "Text");
                t.commitAllowingStateLoss();

                if (temp != -1) {
                    textChat.callingStarted(temp);
                }
            }
            if (waitingFragment != null) { // waiting
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingFragment.menu_button_badge.setVisibility(View.INVISIBLE);
                    }
                });

            }
            if (callConnectedActivity != null && callConnectedActivity.isVisible()) {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                // check speaker phone.
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {

                    if (!headsetReceiver.isHeadsetConnected()) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        callConnectedActivity.onSpeakerClick(null);
                    }
                }
            }
        } else {
            addTextAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                    WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.text_not_activated)), new AlertDialogFragment.CustomClick() {
                        @Override
                        public void onOkButtonPressed() {
                        }

                        @Override
                        public void onCancelButtonPressed() {
                            if (textAlert != null && textAlert.isVisible()) {
                                textAlert.dismissAllowingStateLoss();
                            }
                        }
                    });
        }
    }

    @Override
    public void onConnectionChange(boolean toConnect) {
        // check speaker and current headmic connect...
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        if (callConnectedActivity != null && callConnectedActivity.isVisible()) {
            if (audioManager.isSpeakerphoneOn() && toConnect || (!audioManager.isSpeakerphoneOn() && !toConnect)) {
                callConnectedActivity.onSpeakerClick(null);
            }
        }

        if (textChat != null && textChat.isVisible() && callConnectedActivity != null) {
            if (audioManager.isSpeakerphoneOn() && toConnect || (!audioManager.isSpeakerphoneOn() && !toConnect)) {
                callConnectedActivity.onSpeakerClick(null);
            }
        }
    }

    @Override
    public void serviceCancelledByUser(WeyiConnection conn) {
        endServiceWithNotice(conn, R.string.cancelled);
    }

    @Override
    public void receiveConfirmationFromInterviewee(WeyiConnection connect) {

    }

    @Override
    public void receiveDeniedFromInterviewee(WeyiConnection connect) {

    }

    @Override
    public void serviceKilledByServer(WeyiConnection conn) {
        callIsCanceled(conn, null);
    }

    @Override
    public void receivecall(String ClientName) {

        if (waitingFragment != null && waitingFragment.isVisible()) {
            waitingFragment.receiveACall(ClientName);
        }
    }

    @Override
    public void startToListen(WeyiConnection connect) {
        if (waitingFragment != null && waitingFragment.isVisible()) {
            waitingFragment.startListening();
        }
    }

    @Override
    public void callingToCandidate(WeyiConnection conn, Provider provider) {

    }

    @Override
    public void callDidConnected(WeyiConnection conn) {
        try {
            wakeLockFlags = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }
        powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        wakeLock = powerManager.newWakeLock(wakeLockFlags, getLocalClassName());
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        conferenceCallConnectedFragment = new ConferenceCallConnectedFragment();
        conferenceCallConnectedFragment.m_connection = m_connection_service;
        conferenceCallConnectedFragment.main_activity = this;
        conferenceCallConnectedFragment.immediateSetup = true;
        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(conferenceCallConnectedFragment, "Connected Dialog");
        t.commitAllowingStateLoss();
        conferenceCallConnectedFragment.setUpCall(m_connection_service.m_conference_call);

        if (textChat != null) {
            textChat.callingStarted(0);
        }
        if (m_connection_service != null) {
            m_connection_service.getScriptURLContent("Audio");
        }
    }

    //finish call (server)
    public void hangupfromProvider(long time) {


        if (m_connection_service != null) {
            m_connection_service.finishCalling();
        }
        if (waitingFragment != null && waitingFragment.isVisible()) {
            waitingFragment.waitingForCallFinishView();
            waitingFragment.updateNewTime(time);
        }


    }

    //finish call (client)
    public void hangupfromClient(long time) {

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (videoConnectedActivity != null) {
            if (videoConnectedActivity.isVisible()) {

            }
        }
        if (waitingFragment != null && waitingFragment.isVisible()) {
            waitingFragment.showCallFinishView();

        }
        if (textChat != null) {
            textChat.callingEnd();
        }
    }

    //finish call alert
    @Override
    public void callFailed(WeyiConnection conn) {

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        if (callConnectedActivity != null && callConnectedActivity.isVisible()) {
            callConnectedActivity.endCall();
        }
        if (waitingFragment != null && waitingFragment.isVisible()) {
            waitingFragment.showCallFinishView();

        }
        if (textChat != null) {
            textChat.callingEnd();
        }
        if (null != conn.m_audioConferenceManager) {
            conn.m_audioConferenceManager.endConferenceSession();
        }
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isAdded()) {
            conferenceCallConnectedFragment.dismissAll();
            conferenceCallConnectedFragment.dismissAllowingStateLoss();
        }
    }

    //finish call alert
    @Override
    public void callFinished(WeyiConnection conn) {

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (callConnectedActivity != null && callConnectedActivity.isVisible()) {


            long time = callConnectedActivity.endCall();
            waitingFragment.updateNewTime(time);
        }
        if (waitingFragment != null && waitingFragment.isVisible()) {
            waitingFragment.showCallFinishView();

        }
        if (textChat != null) {
            textChat.callingEnd();
        }
        if (null != conn.m_audioConferenceManager) {
            conn.m_audioConferenceManager.endConferenceSession();
        }
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.dismissAll();
            conferenceCallConnectedFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void callIsCanceled(WeyiConnection connect, String msg) {
        endServiceWithNotice(connect, R.string.request_denied);
    }

    //the request ended (cancelled by the customer, denied, killed): close the call, then the notice with the given text
    private void endServiceWithNotice(WeyiConnection connect, int textId) {
        if (null != connect.m_audioConferenceManager) {
            connect.m_audioConferenceManager.endConferenceSession();
        }
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.dismissAll();
            conferenceCallConnectedFragment.dismissAllowingStateLoss();
        }
        addCancelAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_title)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(textId)), new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onOkButtonPressed() {

                    }

                    @Override
                    public void onCancelButtonPressed() {

                        dismissAll();
                        changeDelegate();


                    }
                });

    }

    //finish alert
    //input: title, msg, m_ClickListener
    private void addCancelAlertDialog(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {
        if (cancelAlert != null && cancelAlert.isVisible()) {
            return;
        }

        // Create an instance of the dialog fragment and show it
        String[] button_text = {
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok)),
        };

        boolean[] button_response = {
                false
        };

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        args.putStringArray("BUTTON TEXT", button_text);
        args.putBooleanArray("BUTTON RESPONSE", button_response);

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.m_ClickListener = m_ClickListener;

        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(dialog, "Alert Dialog");
        t.commitAllowingStateLoss();

        cancelAlert = dialog;
    }

    //set text update
    //input: boolean isUpdate
    //output: none
    public void updateIntext(boolean isUpdate) {
        if (waitingFragment != null) {
            waitingFragment.newUpdate(isUpdate);
        }
        if (callConnectedActivity != null && callConnectedActivity.isVisible()) {
            callConnectedActivity.newUpdate();

        }

    }

    //dismiss all dialogs
    //input: none
    //output: none
    public void dismissAll() {
        if (waitingFragment != null && waitingFragment.isVisible()) {
            waitingFragment.dismissAllowingStateLoss();
        }
        if (textChat != null && textChat.isVisible()) {
            textChat.dismissAllowingStateLoss();
        }
        if (callConnectedActivity != null && callConnectedActivity.isVisible()) {
            callConnectedActivity.dismissAllowingStateLoss();
        }
        if (videoConnectedActivity != null && videoConnectedActivity.isVisible()) {
            videoConnectedActivity.dismissAllowingStateLoss();
        }
        waitingFragment = null;
        textChat = null;
        callConnectedActivity = null;
    }

    @Override
    public void finishAll(WeyiConnection conn) {
        dismissAll();
        Intent intent = new Intent(MainPageActivityLite.this, RatingActivity.class);
        startActivity(intent);
    }

    @Override
    public void receiveConfirmation(String msg) {
    }

    @Override
    public void receiveinvalidService(Service service) {

    }

    @Override
    public void pingconnected() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusBar.getVisibility() == View.VISIBLE) {
                    business.getProviderWorkScheduleToday();
                }
                internetBtn.setVisibility(View.GONE);
                statusBar.setVisibility(View.GONE);
            }
        });

        if (waitingFragment != null) {
            waitingFragment.onInternetRecover();
        }
        if (textChat != null && textChat.isVisible()) {
            textChat.onInternetRecover();
        }
    }

    @Override
    public void otherSideOffline() {
        if (waitingFragment != null) {
            waitingFragment.onUserOffline();
        }
        if (textChat != null) {
            textChat.onProviderOffline();
        }
    }

    @Override
    public void otherSideOnLine() {
        if (waitingFragment != null) {
            waitingFragment.onUserOnline();
        }
        if (textChat != null && textChat.isVisible()) {
            textChat.onProviderBack();
        }
    }

    @Override
    public void urlConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusBar.getVisibility() != View.VISIBLE) {
                    statusBar.setVisibility(View.VISIBLE);
                }

                internetBtn.setVisibility(View.VISIBLE);

            }

        });
        if (waitingFragment != null) {
            waitingFragment.onInternetIssue();
        }
        if (textChat != null && textChat.isVisible()) {
            textChat.onInternetIssue();
        }
    }

    //token lost != connection lost
    //input: none
    //output: none
    @Override
    public void tokenLost() {

        if (m_connection_service != null) {
            m_connection_service.resetAll();
        }

        //Clear token
        dCTRL.setSessionToken("");

        addTokenAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.login_warning_title)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.login_warning)),
                new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onOkButtonPressed() {
                    }

                    @Override
                    public void onCancelButtonPressed() {
                        dismissAll();
                        m_connection_service.resetAll();
                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                        startActivity(intent);
                        m_self.finish();
                    }
                });
    }

    /**
     * Like addRedirectAlertDialog, this ignores a call while tokenLostAlert is visible or added,
     * so repeated token losses show one notice.
     */
    public void addTokenAlertDialog(String title, String text, AlertDialogFragment.CustomClick m_ClickListener) {

        if (tokenLostAlert != null && (tokenLostAlert.isVisible() || tokenLostAlert.isAdded())) {
            return;
        }

        if (ondestroyclicked) {
            return;
        }


        if (tokenLostAlert != null) {
            if (tokenLostAlert.isVisible()) {
            }
            if (tokenLostAlert.isAdded()) {
            }
        }

        // Create an instance of the dialog fragment and show it
        String[] button_text = {

                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.warning_ok)),
        };

        boolean[] button_response = {
                false,
        };

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        args.putStringArray("BUTTON TEXT", button_text);
        args.putBooleanArray("BUTTON RESPONSE", button_response);

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.m_ClickListener = m_ClickListener;

        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(dialog, "Alert Dialog");
        t.commitAllowingStateLoss();

        tokenLostAlert = dialog;
    }

    @Override
    public void urlsUpdates(JSONObject url) {
        if (url != null && !url.isNull("URLs")) {
            try {
                setWebView(url.getJSONArray("URLs"));
            } catch (JSONException e) {
                logExceptions(e, null, false, false);
            }
        }
    }

    //set versionUpdate
    //input: msg
    //output: none
    @Override
    public void versionUpdate(String msg, String notes) {

        addTextAlertDialog(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.version_warning)),
                WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.version_title)) + msg + "\n" + WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.version_body)), new AlertDialogFragment.CustomClick() {
                    @Override
                    public void onOkButtonPressed() {
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                    }

                    @Override
                    public void onCancelButtonPressed() {
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                    }
                });
    }

    //back press is ignored on this page
    @Override
    public void onBackPressed() {
    }


    //rating
    //input: ArrayList<RatingInfo> items
    //output: none
    @Override
    public void onRatingNext(ArrayList<RatingInfo> items) {

        content_array.clear();
        setAdapter();
        dismissAll();


        final WeyiRatingSummary weyiRatingSummary = new WeyiRatingSummary(mContext, this);

        weyiRatingSummary.postEvaluationAnswers(items, new DialogResponseListener() {
            @Override
            public void onResponseReady() {
                if (weyiRatingSummary.webAddress == null || weyiRatingSummary.webAddress.isEmpty()) {
                    dismissAll();
                } else {
                    ratingFrag.dismiss();

                    Bundle args = new Bundle();
                    args.putString("REQUEST WEB", weyiRatingSummary.webAddress);

                    WebViewDialogFragment dialog = new WebViewDialogFragment();
                    dialog.setArguments(args);

                    android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                    t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    t.add(dialog, "Web Dialog");
                    t.commitAllowingStateLoss();
                }
            }
        });
    }

    // Asks for today's work schedule to be fetched again
    private void updateScheduleStatus() {
        Intent scheduleBroadcast =
                new Intent("com.galtevex.weyiandroid.provider.todaysWorkscheduleFetch");
        // Sent through the same LocalBroadcastManager as todaysScheduleReceiver, so it only has
        // effect between onResume and onPause, while that receiver is registered.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(scheduleBroadcast);
    }

    /**
     * One ProgressDialogCustom instance is reused; it is added under the tag "AlertFinish" only
     * when it is not already added, so repeated calls show a single circle.
     */
    public void startProgressCircle() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialogCustom();
                }

                if (ondestroyclicked) {
                    return;
                }

                if (progressDialog != null && progressDialog.isAdded() && progressDialog.isVisible()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isAdded()) {
                    return;

                }
                android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                t.add(progressDialog, "AlertFinish");
                t.commitAllowingStateLoss();

            }
        });

    }

    /**
     * The instance is kept after dismissal so that startProgressCircle can add the same one again.
     */
    public void stopProgressCircle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses a dialog that is added, drawn yet or not.
                if (progressDialog != null && progressDialog.isAdded()) {
                    progressDialog.dismissAllowingStateLoss();

                }


            }
        });


    }

    /**
     * Runs when the rating web view closes: the dialogs are cleared and the service goes back to
     * pre-call processing.
     */
    @Override
    public void onWebViewDone() {
        dismissAll();
        changeDelegate();
    }

    /**
     * Compares class names with the running services listed by ActivityManager. The logged name is
     * the part from the last dot on, for example ".NotificationService".
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {

                int start = serviceClass.getName().lastIndexOf(".");
                WeyiLoggingHandler.getInstance().sendLogToHandler(serviceClass.getName().substring(start) + " is still running as intended...", 'i', "Weyi-Main:", true);
                return true;
            }
        }
        int start = serviceClass.getName().lastIndexOf(".");
        WeyiLoggingHandler.getInstance().sendLogToHandler(serviceClass.getName().substring(start) + " has been shutdown!!! We will attempt to re-start...", 'e', "Weyi-Main:", true);
        return false;
    }

    /**
     * Toggles: a visible dialog is dismissed and its old instance returned; otherwise a new one is
     * added and returned.
     */
    public InvitePSTNFragment openInvitePSTNFragment() {
        if (invitePSTNFragment != null && invitePSTNFragment.isVisible()) {
            invitePSTNFragment.dismissAllowingStateLoss();
        } else {
            invitePSTNFragment = new InvitePSTNFragment();
            invitePSTNFragment.mainHomeActivity = this;

            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(invitePSTNFragment, "invitePSTNFragment");
            t.commitAllowingStateLoss();
        }

        return invitePSTNFragment;
    }

    /**
     * Forwarded only while the conference call screen is visible; otherwise the number is dropped.
     */
    public void invitePSTNNumber(int RegionId, String phone) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.invitePSTNNumber(RegionId, phone);
        }
    }

    /**
     * This and the conference callbacks that follow only forward to the conference call screen
     * while it is visible; results that arrive while it is hidden are dropped.
     */
    @Override
    public void AudioConferenceinviteSuccess(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.inviteSuccess();
        }
    }

    @Override
    public void AudioConferenceinviteFail(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.inviteFail();
        }
    }

    @Override
    public void AudioConferencemergeSuccess(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.mergeSuccess();
        }
    }

    @Override
    public void AudioConferencemergeFail(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.mergeFail();
        }
    }

    @Override
    public void AudioConferenceEndSuccess(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.IndividualCallEnded();
        }
    }

    @Override
    public void AudioConferenceEndFailed(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.IndividualCallEndFailed();
        }
    }

    @Override
    public void AudioConferenceInfoUpdated(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.ParticipantsListUpdate();
        }
    }

    @Override
    public void AudioConferenceInfoUpdateError(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.ParticipantsListUpdateError();
        }
    }

    @Override
    public void AudioConferenceParticipantKicked(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.AudioConferenceParticipantKicked();
        }
    }

    @Override
    public void AudioConferenceParticipantKickedFail(WeyiConnection connection) {
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.AudioConferenceParticipantKickedFail();
        }
    }

    @Override
    public void prepareForVideoConference() {
        videoConferenceFragment = new VideoConferenceFragment();
        videoConferenceFragment.main_activity = this;
        videoConferenceFragment.m_connection = m_connection_service;

        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        t.add(videoConferenceFragment, "VideoConference Dialog");
        t.commitAllowingStateLoss();

        if (textChat != null) {
            textChat.callingStarted(0);
        }
        if (m_connection_service != null) {
            m_connection_service.getScriptURLContent("Video");
        }
    }

    /**
     * Toggles the invitation method chooser; its choice comes back through
     * onInvitationOptionEmail, onInvitationOptionPhone or onInvitationOptionCancel.
     */
    public void openInviteVideoConferenceMethodFragment() {
        if (invitationMethodDialogFragment != null && invitationMethodDialogFragment.isVisible()) {
            invitationMethodDialogFragment.dismissAllowingStateLoss();
        } else {
            invitationMethodDialogFragment = new InvitationMethodDialogFragment();
            invitationMethodDialogFragment.m_listener = this;

            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(invitationMethodDialogFragment, "inviteVideoConferenceFragment");
            t.commitAllowingStateLoss();
        }
    }

    /**
     * Toggles like openInvitePSTNFragment: a visible dialog is dismissed and its old instance
     * returned, or a new one for email or phone is added.
     */
    public InviteVideoConferenceFragment openInviteVideoConferenceFragment(boolean isEmail) {
        if (inviteVideoConferenceFragment != null && inviteVideoConferenceFragment.isVisible()) {
            inviteVideoConferenceFragment.dismissAllowingStateLoss();
        } else {
            inviteVideoConferenceFragment = new InviteVideoConferenceFragment();
            inviteVideoConferenceFragment.mainHomeActivity = this;
            inviteVideoConferenceFragment.isEmail = isEmail;

            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(inviteVideoConferenceFragment, "inviteVideoConferenceFragment");
            t.commitAllowingStateLoss();
        }

        return inviteVideoConferenceFragment;
    }

    public void inviteVideoConferenceParticipant(String additionalEmails, int SearchProviderCodeId, String providerEmail, String providerPhone) {
        if (videoConferenceFragment != null && videoConferenceFragment.isVisible()) {
            videoConferenceFragment.inviteVideoConferenceParticipant(additionalEmails, SearchProviderCodeId, providerEmail, providerPhone);
        }
    }

    @Override
    public void InviteThirdPartySuccess(WeyiConnection connection) {
        if (videoConferenceFragment != null && videoConferenceFragment.isVisible()) {
            videoConferenceFragment.InviteThirdPartySuccess(connection);
        }
    }

    @Override
    public void InviteThirdPartyFailed(WeyiConnection connection) {
        if (videoConferenceFragment != null && videoConferenceFragment.isVisible()) {
            videoConferenceFragment.InviteThirdPartyFailed(connection);
        }
    }

    /**
     * The opened invite dialog is handed to the video conference screen, which uses it for the
     * invitation.
     */
    @Override
    public void onInvitationOptionEmail() {
        if (videoConferenceFragment != null) {
            videoConferenceFragment.inviteVideoConferenceFragment = openInviteVideoConferenceFragment(true);
        }
    }

    @Override
    public void onInvitationOptionPhone() {
        if (videoConferenceFragment != null) {
            videoConferenceFragment.inviteVideoConferenceFragment = openInviteVideoConferenceFragment(false);
        }
    }

    @Override
    public void onInvitationOptionCancel() {

    }

    @Override
    public void onAlertButtonPressed(boolean boolButtonClicked) {

    }

    @Override
    public void ProviderScriptRetrieved(WeyiConnection connection) {
        if (connection.ScriptURL != null && connection.ScriptURL.length() > 0) {
            if (scriptViewDialogFragment != null) {
                scriptViewDialogFragment.dismissAllowingStateLoss();
            }
            scriptViewDialogFragment = new ScriptViewDialogFragment();
            scriptViewDialogFragment.Url = connection.ScriptURL;
            scriptViewDialogFragment.m_activity = this;

            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(scriptViewDialogFragment, "scriptViewDialogFragment");
            t.commitAllowingStateLoss();
        } else {
            if (videoConferenceFragment != null && videoConferenceFragment.isVisible()) {
                videoConferenceFragment.closePromptDialog();
            }
            if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
                conferenceCallConnectedFragment.closePromptDialog();
            }
        }
    }

    @Override
    public void ProviderScriptRetrieveFailed(WeyiConnection connection, String type) {
        if (m_connection_service != null) {
            m_connection_service.getScriptURLContent(type);
        }
    }

    /**
     * Re-adds the kept script dialog only while it exists and is hidden and opens the prompt on
     * the visible conference screen; after FinishCloseProviderScriptDialog has cleared the
     * reference this does nothing.
     */
    public void openProviderScriptDialog() {
        if (scriptViewDialogFragment != null && (!scriptViewDialogFragment.isVisible())) {
            android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            t.add(scriptViewDialogFragment, "scriptViewDialogFragment");
            t.commitAllowingStateLoss();

            if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
                conferenceCallConnectedFragment.openPromptDialog();
            }
            if (videoConferenceFragment != null && videoConferenceFragment.isVisible()) {
                videoConferenceFragment.openPromptDialog();
            }
        }
    }

    /**
     * Unlike closeProviderScriptDialog, this clears the reference, so the script cannot be
     * reopened until a new one is retrieved.
     */
    public void FinishCloseProviderScriptDialog() {
        if (scriptViewDialogFragment != null && scriptViewDialogFragment.isVisible()) {
            scriptViewDialogFragment.dismissAllowingStateLoss();
            scriptViewDialogFragment = null;
        }
        if (conferenceCallConnectedFragment != null && conferenceCallConnectedFragment.isVisible()) {
            conferenceCallConnectedFragment.closePromptDialog();
        }
        if (videoConferenceFragment != null && videoConferenceFragment.isVisible()) {
            videoConferenceFragment.closePromptDialog();
        }
    }

    /**
     * Keeps the reference, so openProviderScriptDialog can show the same script again.
     */
    public void closeProviderScriptDialog() {
        if (scriptViewDialogFragment != null && scriptViewDialogFragment.isVisible()) {
            scriptViewDialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void VideoConferenceSessionParticipantsRetrieved(WeyiConnection connection) {
        if (videoConferenceFragment != null && videoConferenceFragment.isVisible()) {
            videoConferenceFragment.VideoConferenceSessionParticipantsRetrieved(connection);
        }
    }

    private void checkWeyiNotificationService() {
        // Starts the service only when it is not listed as running; no bind happens here.
        if (!isMyServiceRunning(NotificationService.class))
            startService(new Intent(MainPageActivityLite.this, NotificationService.class));
    }

    /**
     * Example: message "x" with logSentToServer false logs "desc: x", and with true logs "desc:
     * exception text\n(CONT): x". A null, empty or single-space message logs "desc: exception
     * text". The tracker hit is fatal only when token_last_received is true.
     */
    private void logExceptions(Exception e, String message, boolean logSentToServer, boolean token_last_received) {
        if (message != null && (!message.equalsIgnoreCase("")) && (!message.equalsIgnoreCase(" "))) {
            if (!logSentToServer) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName() ,e) + ": " + message, 'e', "Weyi-Main:", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName() ,e) + ": " + e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-Main:", true);
            }
        } else {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName() ,e) + ": " + e.getMessage(), 'e', "Weyi-Main:", true);
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName() ,e))
                .setFatal(token_last_received)
                .build());
    }

    /**
     * Links that checkOutSideOrInside marks as outside open in another app through ACTION_VIEW,
     * and returning true keeps them out of the banner; all other links are loaded into the banner
     * view.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (checkOutSideOrInside(url)) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
                return true;
            } else {
                m_url_view.loadUrl(url);
            }
            return false;
        }
    }

}
