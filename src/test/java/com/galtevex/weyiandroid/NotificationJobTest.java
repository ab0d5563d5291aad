/*
 * Tests the paths by which a notice reaches the provider: the app's own socket channel run by
 * NotificationService, push messages handled by MyFirebaseMessagingService, and GCM messages
 * handled by GCMMessageHandler. setUp signs in a new provider and binds the connection service.
 * The tests then post notices or pushes through the backend's control API and check what the app
 * shows, which depends on where the app stands: a status-bar notification while the main page is
 * in front, the WeyiNotification alert when the app is in the background. Host state that
 * Robolectric does not track on its own, such as running services, process importance and the
 * service binding, is set through shadows before each step that reads it.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevex.weyiandroid.listeners.GCMMessageHandler;
import com.galtevex.weyiandroid.services.MyFirebaseMessagingService;
import com.galtevex.weyiandroid.services.NotificationService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The device registers its two tokens; a notice over the channel, a push message or a GCM message shows the alert or a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest
{
    /**
     * email names the account in every control call. token is the provider's sign-in token, used
     * to sign in and to update the online status in noNoticeWhileASessionRuns.
     */
    private String email, token;

    @Before
    public void setUp() throws Exception
    {
        backend();
        email = newEmail();
        token = provider(email, 999);
        signIn(token);
        bindConnectionService();
        // The ringtone the services and the alert play, as the host's player knows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.custom_notification_ringtone),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @Test
    public void splashStartsTheChannelBothTokensRegisterAndChannelNoticesShow() throws Exception
    {
        // The splash requests the start of NotificationService. The service is then built from
        // that same intent, and onStartCommand is called once.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent start = startedService(NotificationService.class);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        running(NotificationService.class); // as the host reports it from now on
        // Binding to the service is answered with this instance's own binder, so the main page
        // built next talks to the service already created.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), NotificationService.class),
                new ComponentName(app(), NotificationService.class), service.get().onBind(start));
        ActivityController<MainPageActivityLite> page = Robolectric.buildActivity(MainPageActivityLite.class, started(MainPageActivityLite.class)).setup();

        // The channel id is saved once the service has one; the empty default means there is none
        // yet.
        ticking("the channel id", () -> !prefs().getString("weyi_registration_id", "").isEmpty());
        String id = prefs().getString("weyi_registration_id", "");
        // connected() looks the id up in the backend's notification list, so this wait ends once
        // the service's hello has reached the server.
        ticking("the channel's hello", () -> connected(id));
        String fcm = FirebaseInstanceId.getInstance().getToken();
        // Both tokens must be on the account, and the channel id must also be recorded as posted,
        // before any notice is sent.
        ticking("both tokens on the server", () -> account().optString("WEYIDeviceToken").equals(id)
                && account().optString("FCMDeviceToken").equals(fcm) && prefs().getString("weyi_posted_registration_id", "").equals(id));
        assertEquals("the FCM token the page posts next", fcm, prefs().getString("weyi_current_registration_id", ""));

        // The main page in front: a status-bar notification that opens it.
        notice("New request waiting", "English to Spanish");
        // A notice over the channel while the page is running must give exactly one notification.
        ticking("the notification", () -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("New request waiting", n.extras.getString(Notification.EXTRA_TITLE));
        // The content intent's saved intent shows which activity a tap opens.
        assertEquals(MainPageActivityLite.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Main page gone and the app in the background: the full-screen alert; accepting opens the main page.
        page.pause().stop();
        inBackground();
        notice("Another request", "French to English");
        // Instead of a notification, the app requests WeyiNotification, carrying the notice's
        // message.
        Intent alert = started(WeyiNotification.class);
        assertEquals("Another request", alert.getStringExtra("1016"));
        WeyiNotification screen = Robolectric.buildActivity(WeyiNotification.class, alert).setup().get();
        assertEquals("French to English", ((TextView) screen.findViewById(R.id.notification_msg_tv)).getText().toString());
        // A vibration pattern was set, so the alert vibrates as well as showing.
        assertNotNull(shadowOf((android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        reach(screen.findViewById(R.id.notification_title_tv));
        reach(screen.findViewById(R.id.notification_decline_btn));
        click(screen.findViewById(R.id.notification_accept_btn));
        started(MainPageActivityLite.class);
        assertTrue(screen.isFinishing());
        // Still one notification, so the alert added none.
        assertEquals(1, notifications().size());

        // Leaving the main page unbinds the started service: it keeps running, and stops cleanly later.
        page.destroy();
        // Destroying the service must close its channel, which the server then no longer lists.
        service.destroy();
        ticking("the channel closed", () -> !connected(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // a 15 s check's time: it must not connect again
        long until = System.currentTimeMillis() + 2000;
        // Waits the full 2 s unless a connection shows up first; the assertion then fails if one
        // did.
        waitUntil("no new connection", () -> connected(id) || System.currentTimeMillis() > until);
        assertFalse(connected(id));

        // Stopped: the 15-minute check (or the boot) starts it again.
        shadowOf(activityManager()).setServices(Collections.emptyList());
        // The broadcast's check finds the empty service list and must request a new start of
        // NotificationService.
        app().sendBroadcast(new Intent("com.galtevex.weyiandroid.CHECK_NOTIFICATION_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        startedService(NotificationService.class);
    }

    @Test
    public void theChannelReadsEveryLineOfABurstAndConnectsAgainWhenTheServerCloses() throws Exception
    {
        // A socket server of its own lets the test play the channel's server byte by byte.
        try (ServerSocket server = new ServerSocket())
        {
            server.bind(new InetSocketAddress("127.0.0.2", 50002)); // a loopback address of its own, beside the stand-in's channel
            server.setSoTimeout(10000);
            // The service reads the server address from this preference, so it must be written
            // before the service is created.
            app().getSharedPreferences("Weyi", Context.MODE_PRIVATE).edit().putString("NOTIFICATIONSERVERIP", "127.0.0.2").commit();
            ExecutorService accepts = Executors.newSingleThreadExecutor();
            // The accept is queued on its own thread before the service starts, so the service's
            // connect is not missed; the 10 s timeout bounds the wait.
            Future<Socket> first = accepts.submit(server::accept);
            ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
            waitUntil("the connection", first::isDone);
            Socket socket = first.get();
            socket.setSoTimeout(5000);
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            // Reads up to the first '}', the end of the hello's JSON, and fails if the stream ends
            // before it.
            for (int c; (c = in.read()) != '}'; ) assertNotEquals("the hello", -1, c);
            String notice = new JSONObject().put("Id", "0").put("Msg", "m").put("AdditionalInfo", "").toString();
            // An OK and two notices go out in a single write, so the service must split the lines
            // and answer the second one too.
            socket.getOutputStream().write(("OK\n" + notice + "\n" + notice + "\n").getBytes(StandardCharsets.UTF_8)); // one burst
            StringBuilder acks = new StringBuilder();
            while (acks.length() < 4) acks.append((char) in.read());
            assertEquals("each message is taken", "OKOK", acks.toString());

            // The second accept is queued before the socket is closed, so the reconnect finds a
            // listener waiting.
            Future<Socket> second = accepts.submit(server::accept);
            socket.close();
            long until = System.currentTimeMillis() + 5000; // the reader waits 2 s after the end of the stream
            waitUntil("the reader's end", () -> System.currentTimeMillis() > until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // one 15 s check, not the three missed keep-alives
            waitUntil("the new connection", second::isDone);
            // Closes the second connection and shuts down the accept thread and the service.
            second.get().close();
            accepts.shutdown();
            service.destroy();
        }
    }

    @Test
    public void pushMessagesShowANotificationOrTheAlertThatClosesByItself() throws Exception
    {
        // Built without an intent: the page itself must request the start of NotificationService.
        ActivityController<MainPageActivityLite> page = Robolectric.buildActivity(MainPageActivityLite.class).setup();
        startedService(NotificationService.class); // the main page starts the channel it finds stopped
        // The page posts the FCM token. Pushes are delivered only once the account holds it.
        ticking("the FCM token on the server", () -> account().optString("FCMDeviceToken").equals(FirebaseInstanceId.getInstance().getToken()));

        // With the page in front, this push must give a notification.
        deliver(push("Your schedule changed", "Today"));
        ticking("the notification", () -> notifications().size() == 1);
        assertEquals("Your schedule changed", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        page.pause().stop();
        inBackground();
        deliver(push("A request is waiting", "Now"));
        // In the background, the push requests the alert instead, and the alert is built here from
        // that intent.
        WeyiNotification screen = Robolectric.buildActivity(WeyiNotification.class, started(WeyiNotification.class)).setup().get();
        assertEquals("A request is waiting", ((TextView) screen.findViewById(R.id.notification_title_tv)).getText().toString());
        // Idling for 20 s runs the alert's timer, after which it finishes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ticking("the alert closed after 20 s", screen::isFinishing);
    }

    @Test
    public void noNoticeWhileASessionRuns() throws Exception
    {
        MainPageActivityLite main = Robolectric.buildActivity(MainPageActivityLite.class).setup().get();
        // The online status and a request are posted through the API so that the main page lists a
        // request the provider can accept.
        call("PUT", "Provider/OnlineStatus/1", token, new JSONObject().put("ProviderOnlineStatusCodeId", 1)
                .put("OffLineReasonCodeId", -1).put("OffLineReasonDetail", "").put("EstimateOffTime", -1).put("VideoOptionCodeId", -1));
        call("POST", "/Control/Request", null, new JSONObject().put("RequestTypeCodeId", 1).put("ServiceMethodCodeId", 3)
                .put("FromLanguageId", 1).put("ToLanguageId", 2).put("ClientName", "Carla").put("Situation", "Clinic").put("Email", email));
        ListView list = (ListView) main.findViewById(R.id.lv_main_content);
        ticking("the request", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        click(row(list, 0).findViewById(R.id.imv_accept));
        // The waiting fragment is the running session that the test name refers to. From here on,
        // notices must stay hidden.
        ticking("the waiting screen", () -> main.getSupportFragmentManager().findFragmentByTag("waitingfragment") != null);

        inBackground();
        deliver(push("Your schedule changed", "Today"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        // Drains every started activity and checks that none of them is the alert.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            assertNotEquals(new ComponentName(app(), WeyiNotification.class), i.getComponent());
    }

    @Test
    public void gcmMessageNotificationOpensItsLink() throws Exception
    {
        // The GCM handler gets the push data as extras. Its AdditionalInfo is a link here, which
        // the notification opens with ACTION_VIEW.
        Robolectric.buildService(GCMMessageHandler.class, message(push("Read the news", "https://example.org/news"))).create().startCommand(0, 1);
        Notification n = shadowOf(nm()).getNotification(GCMMessageHandler.MESSAGE_NOTIFICATION_ID);
        assertEquals("Read the news", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/news", open.getDataString());
    }

    // ---- the server's side and the host's

    private void notice(String msg, String info) throws Exception
    {
        // The server must report Delivered as 1 for the call to pass.
        assertEquals(1, call("POST", "/Control/Notification", null, new JSONObject().put("Email", email).put("Id", 1)
                .put("Msg", msg).put("AdditionalInfo", info)).getInt("Delivered"));
    }

    /** Queues a push for the account and returns its data as the device receives it. */
    private JSONObject push(String msg, String info) throws Exception
    {
        call("GET", "/Control/Push", null, null); // the queue is the whole server's: leave earlier tests' pushes behind
        call("POST", "/Control/Push", null, new JSONObject().put("Email", email)
                .put("Data", new JSONObject().put("Id", "1").put("Msg", msg).put("AdditionalInfo", info)));
        // After the drain above, only this test's push is in the queue, and its Data object is
        // what the device receives.
        JSONArray pushes = call("GET", "/Control/Push", null, null).getJSONArray("List");
        assertEquals(1, pushes.length());
        return pushes.getJSONObject(0).getJSONObject("Data");
    }

    /** A push as it arrives: the message's data as the start intent's extras. */
    private static Intent message(JSONObject data) throws Exception
    {
        Intent push = new Intent();
        // Each data key becomes a string extra on the intent that starts the service.
        for (Iterator<String> k = data.keys(); k.hasNext(); ) { String key = k.next(); push.putExtra(key, data.getString(key)); }
        return push;
    }

    private static void deliver(JSONObject data) throws Exception
    {
        // Creates the messaging service and calls onStartCommand once with the message.
        Robolectric.buildService(MyFirebaseMessagingService.class, message(data)).create().startCommand(0, 1);
    }

    /**
     * True while the backend's notification list has an entry whose DeviceToken is this channel
     * id. API errors are rethrown unchecked so the method can serve as a wait condition.
     */
    private boolean connected(String id)
    {
        try
        {
            JSONArray list = call("GET", "/Control/Notification", null, null).getJSONArray("List");
            for (int i = 0; i < list.length(); i++) if (id.equals(list.getJSONObject(i).getString("DeviceToken"))) return true;
            return false;
        }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    private JSONObject account()
    {
        // Wrapped like connected(), so the wait conditions above can call it.
        try { return call("GET", "/Control/Account?Email=" + email, null, null); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static android.content.SharedPreferences prefs()
    {
        return app().getSharedPreferences("Weyi", Context.MODE_PRIVATE);
    }

    private static NotificationManager nm()
    {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static java.util.List<Notification> notifications()
    {
        return shadowOf(nm()).getAllNotifications();
    }

    /** The user has left the app: its process is no longer in the foreground. */
    private static void inBackground()
    {
        // The process is reported at background importance, the state in which the tests above
        // expect the alert instead of a notification.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(activityManager()).setProcesses(Collections.singletonList(info));
        // Idling delivers any broadcasts still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle(); // the page's last broadcasts arrive
    }

    private static ActivityManager activityManager()
    {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Replaces the reported running services with this one service alone, so the app's check for a
     * running service finds it.
     */
    private static void running(Class<?> service)
    {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), service);
        shadowOf(activityManager()).setServices(Collections.singletonList(info));
    }

    /**
     * Drains started services until one of the given class appears and returns its intent. The
     * other starts taken off the queue are lost, and if none matches, the test fails.
     */
    private static Intent startedService(Class<?> cls)
    {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        fail("no " + cls.getSimpleName() + " start requested");
        return null;
    }
}
