// Stand-in for the Twilio Video Android SDK (2.x API), which no registry serves: rooms live in this process,
// keyed by room name. Every Video.connect to the same name joins the same room; each member sees the others as
// RemoteParticipants with their tracks. Callbacks run on the main looper. No media flows.
// The participant identity is the "identity" grant of a JWT access token (payload {"grants":{"identity":...}}),
// or the token itself when it is not a JWT.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Video {

    /** Connected rooms (one per Video.connect) by room name. */
    static final Map<String, List<Room>> ROOMS = new HashMap<>();

    /** Joins the room named in the options; the listener hears onConnected, or onConnectFailure without a token. */
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(context.getApplicationContext(), options.roomName, identityOf(options.accessToken), options, listener);
        room.connect();
        return room;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String identityOf(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
                return payload.getJSONObject("grants").getString("identity");
            } catch (Exception notJwt) {
                return token;
            }
        }
        return token;
    }

    /** The connected members of a room; members left from another Application instance (an earlier test) are dropped. */
    static List<Room> roomsNamed(String name, Context app) {
        List<Room> list = ROOMS.get(name);
        if (list == null) {
            list = new ArrayList<>();
            ROOMS.put(name, list);
        }
        for (Room r : new ArrayList<>(list)) if (r.app != app) list.remove(r);
        return list;
    }
}
