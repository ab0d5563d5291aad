/*
 * The service is built fresh for each test, and its delegate is replaced by a dynamic proxy that
 * records each callback's name and arguments. Tests feed the connection hand-built JSON or intents
 * through its handler methods. They then assert on the recorded callbacks, read through count and
 * lastArgs, and on the connection's public fields. Each test covers one handler: request-list
 * merging, online-status caching, the status poll, incoming calls, and token loss with resetAll.
 */
package com.galtevex.weyiandroid.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galtevex.weyiandroid.MainPageActivityLite;
import com.galtevex.weyiandroid.controllers.DataController;
import com.twilio.voice.CallInvite;
import com.twilio.voice.MessageException;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** WeyiConnection's own rules: list merging, status caching, one-time events and teardown. */
@RunWith(RobolectricTestRunner.class)
public class WeyiConnectionTest {

    private WeyiConnection conn;
    /**
     * calls and args are parallel lists: index i of each describes the i-th delegate callback.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();

    @Before
    public void setUp() {
        conn = Robolectric.buildService(WeyiConnection.class).create().get();
        // The handler returns null for every delegate method, so callbacks work only when their
        // return type is void or a reference; for a primitive return, Proxy would throw on
        // unboxing the null.
        conn.m_delegate = (WeyiConnectionDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WeyiConnectionDelegate.class}, (proxy, method, a) -> {
                    calls.add(method.getName());
                    args.add(a);
                    return null;
                });
    }

    private int count(String name) {
        int n = 0;
        for (String c : calls) if (c.equals(name)) n++;
        return n;
    }

    private Object[] lastArgs(String name) {
        // Scans from the end, so the most recent call of that name wins; gives null when the
        // method was never called.
        for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).equals(name)) return args.get(i);
        return null;
    }

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    @Test
    public void requestListMergeKeepsEntriesAndTellsChanges() throws Exception {
        // Four entries: two interpreter requests (type 1), one text task (type 2) and one of type
        // 7. The asserts expect the first two in personList, the text task in DPTTaskList, and the
        // type 7 entry in neither.
        JSONObject full = json("{\"ReceiveId\":4,\"Requests\":["
                + "{\"RequestId\":11,\"RequestTypeCodeId\":1,\"ClientName\":\"Ana\",\"ServiceMethodCodeId\":3},"
                + "{\"RequestId\":12,\"RequestTypeCodeId\":1,\"ClientName\":\"Bo\",\"ServiceMethodCodeId\":1},"
                + "{\"RequestId\":21,\"RequestTypeCodeId\":2,\"AdditionalInfo\":\"contract\"},"
                + "{\"RequestId\":31,\"RequestTypeCodeId\":7}]}");
        assertTrue(conn.mergeRequestList(full, true));
        assertEquals(2, conn.personList.size());
        assertEquals(1, conn.DPTTaskList.size());
        Service dpt = conn.DPTTaskList.get(0);
        assertEquals(ServiceType.DPTRequest, dpt.m_type);
        // The text task's RequestId, 21, is expected in m_user_id, and its AdditionalInfo in
        // m_additionalInfo.
        assertEquals(21, dpt.m_user_id);
        assertEquals("contract", dpt.m_additionalInfo);
        Service ana = conn.personList.get(0);
        // Ana's ServiceMethodCodeId is 3, and the test expects that value not to mark video
        // support.
        assertFalse(ana.supportVideo);

        // The same list again is no change, and entries keep their objects.
        assertFalse(conn.mergeRequestList(full, false));
        assertSame(ana, conn.personList.get(0));

        // A field change and removals are changes; the kept entry is updated in place.
        JSONObject later = json("{\"ReceiveId\":5,\"Requests\":[{\"RequestId\":11,\"RequestTypeCodeId\":1,"
                + "\"ClientName\":\"Ana\",\"ServiceMethodCodeId\":3,\"TooLate\":true}]}");
        // Requests 12 and 21 are gone and 11 gained TooLate, so this merge counts as a change:
        // personList shrinks to one and DPTTaskList empties.
        assertTrue(conn.mergeRequestList(later, false));
        assertEquals(1, conn.personList.size());
        assertSame(ana, conn.personList.get(0));
        assertTrue(ana.tooLate);
        assertTrue(conn.DPTTaskList.isEmpty());

        // No Requests array: unchanged.
        assertFalse(conn.mergeRequestList(json("{\"ReceiveId\":5}"), false));
        assertEquals(1, conn.personList.size());

        // Receive id 0 rebuilds every entry (a new language).
        assertTrue(conn.mergeRequestList(later, true));
        // assertNotSame shows that the rebuild makes a new Service object for request 11, even
        // though its data did not change.
        assertNotSame(ana, conn.personList.get(0));
    }

    /**
     * Builds an Online status (code 1) listing video options 1 and 2 (V1 and V2) with the given
     * option selected, so two built statuses differ only in VideoOptionCodeId.
     */
    private static WeyiConnection.ProviderOnlineStatus online(int videoOption) {
        WeyiConnection.ProviderOnlineStatus s = new WeyiConnection.ProviderOnlineStatus();
        s.ProviderOnlineStatusCodeId = 1;
        s.StatusDisplay = "Online";
        s.VideoOptionCodeId = videoOption;
        for (int id = 1; id <= 2; id++) {
            WeyiConnection.VideoOptionCode code = new WeyiConnection.VideoOptionCode();
            code.CodeId = id;
            code.CodeShort = "V" + id;
            s.VideoOptionCodeList.add(code);
        }
        return s;
    }

    @Test
    public void onlineStatusIsToldOnlyWhenItChangesOrTheCacheIsCleared() {
        // Each online(1) call builds a new object, yet two equal statuses in a row give one
        // callback, so the cache is expected to compare statuses by content.
        conn.onlineStatusReceived(online(1));
        conn.onlineStatusReceived(online(1));
        assertEquals(1, count("ProviderOnlineStatusChange"));

        // Only VideoOptionCodeId differs here, and that alone is expected to count as a change.
        conn.onlineStatusReceived(online(2));
        assertEquals(2, count("ProviderOnlineStatusChange"));

        conn.m_providerOnlineStatus = null; // what MainPage does on every bind
        conn.onlineStatusReceived(online(2));
        assertEquals(3, count("ProviderOnlineStatusChange"));
    }

    @Test
    public void statusPollTellsEachEventOnceAndACancelEndsTheService() throws Exception {
        // The in-service flag set on this DataController is expected to be cleared by the cancel
        // at the end of the test.
        DataController dc = new DataController(conn);
        dc.setInserviceBool(true);
        conn.m_service = new Service("en", "es", 11, "clinic");
        conn.m_service.m_type = ServiceType.InterpreterNeeded;
        conn.m_status = WeyiConnection.ConnectionStatus.Waiting;

        JSONObject waiting = json("{\"RequestStatusCodeId\":1,\"ClientOnline\":false,\"TextSessionId\":5,\"TextBlockIdStart\":9}");
        // Sent twice, so the single counts below show that the offline and text-session events
        // fire once per request, not once per poll.
        conn.serviceStatusReceived(waiting);
        conn.serviceStatusReceived(waiting);
        assertEquals(1, count("otherSideOffline"));
        assertEquals(1, count("TextSessionOpened"));
        // TextSessionOpened's second argument is expected to carry TextBlockIdStart, 9.
        assertEquals(9, lastArgs("TextSessionOpened")[1]);
        // Not a video request: no video screen.
        assertEquals(0, count("prepareForVideoConference"));

        // Status 3 with a StatusMessage: the message is expected as callIsCanceled's second
        // argument, the state goes back to NotStarted, and finishAll is not called.
        conn.serviceStatusReceived(json("{\"RequestStatusCodeId\":3,\"StatusMessage\":\"taken\"}"));
        assertEquals("taken", lastArgs("callIsCanceled")[1]);
        assertEquals(WeyiConnection.ConnectionStatus.NotStarted, conn.m_status);
        assertFalse(dc.getInserviceBool());
        assertEquals(0, count("finishAll"));
    }

    @Test
    public void incomingCallIsTakenOnceAndOnlyForAnAcceptedRequest() {
        // A one-element array lets the anonymous listener pass the invite back out, since a local
        // it captures must be effectively final.
        final CallInvite[] invite = new CallInvite[1];
        Map<String, String> push = new HashMap<>();
        // The push map describes a call from client:ana. The test relies on handleMessage calling
        // onCallInvite before returning, since the intent below reads invite[0] straight after.
        push.put(Voice.KEY_MESSAGE_TYPE, Voice.TYPE_CALL);
        push.put(Voice.KEY_FROM, "client:ana");
        Voice.handleMessage(conn, push, new MessageListener() {
            @Override
            public void onCallInvite(CallInvite callInvite) {
                invite[0] = callInvite;
            }

            @Override
            public void onError(MessageException e) {
            }
        });
        Intent intent = new Intent(MainPageActivityLite.ACTION_INCOMING_CALL);
        intent.putExtra(MainPageActivityLite.INCOMING_CALL_INVITE, invite[0]);

        // Nothing accepted: the call is left alone, and mute has nothing to act on.
        conn.handleIncomingCall(null, new Intent(intent));
        assertNull(conn.m_conference_call);
        assertFalse(conn.mute(true));

        conn.m_service = new Service("en", "es", 11, "clinic");
        conn.m_service.m_type = ServiceType.InterpreterNeeded;
        conn.handleIncomingCall(null, intent);
        conn.handleIncomingCall(null, intent); // every resume passes the same intent
        // Two calls with the same intent give one receivecall, whose first argument is the caller.
        assertEquals(1, count("receivecall"));
        assertEquals("client:ana", lastArgs("receivecall")[0]);
        // With a call now held, mute is expected to return true, unlike the false returned earlier
        // when there was none.
        assertTrue(conn.mute(true));
        assertTrue(conn.getMuted());
    }

    @Test
    public void lostTokenIsToldOnceAndResetAllFinishes() throws Exception {
        // Only a 403 whose body has Id 2 counts as a lost token; Id 1 with the same status does
        // not.
        assertFalse(conn.checkTokenLost(403, "{\"Id\":1,\"Description\":\"forbidden\"}"));
        assertTrue(conn.checkTokenLost(403, "{\"Id\":2,\"Description\":\"token\"}"));
        assertTrue(conn.checkTokenLost(403, "{\"Id\":2,\"Description\":\"token\"}"));
        // Two lost-token answers give a single tokenLost callback.
        assertEquals(1, count("tokenLost"));

        // Sets up one listed request as the current service, with a non-zero receiveId, so
        // resetAll has state to clear.
        conn.mergeRequestList(json("{\"Requests\":[{\"RequestId\":11,\"RequestTypeCodeId\":1}]}"), true);
        conn.m_service = conn.personList.get(0);
        conn.receiveId = 7;
        conn.resetAll();
        assertEquals(WeyiConnection.ConnectionStatus.Finish, conn.m_status);
        assertTrue(conn.personList.isEmpty());
        assertNull(conn.m_service);
        assertEquals(0, conn.receiveId);
    }
}
