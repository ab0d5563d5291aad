/*
 * Stand-in for the backend's TCP notification server (the plain socket NotificationService connects to on port 50002 of
 * the NOTIFICATIONSERVERIP preference). Protocol as the app speaks it: the client writes, without line ends, a hello
 * {"DeviceType": "Android","DeviceToken": "<id>"}, then "2" as keep-alive and "OK"/"Failed" as acks; the server writes
 * lines: "OK" (hello taken), "P" (keep-alive answer), or a JSON message {"Id":"<n>","Msg":..,"AdditionalInfo":..}.
 */
package com.galtevex.weyiandroid.backend;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class NotificationChannel {
    private final ServerSocket m_server;
    private final List<Client> m_clients = new ArrayList<>();
    private volatile boolean m_running = true;

    private static class Client {
        final Socket socket;
        volatile String deviceToken;
        int acks;
        Client(Socket s) { socket = s; }
    }

    NotificationChannel(int port) throws IOException {
        this(InetAddress.getLoopbackAddress(), port);
    }

    NotificationChannel(InetAddress host, int port) throws IOException {
        m_server = new ServerSocket();
        m_server.setReuseAddress(true);
        m_server.bind(new InetSocketAddress(host, port));
        Thread accept = new Thread(this::acceptLoop, "backend-notify-accept");
        accept.setDaemon(true);
        accept.start();
        // The client's read times out after 15 s of silence, so every connection hears "P" every 10 s.
        Thread keepAlive = new Thread(() -> {
            while (m_running) {
                try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
                for (Client c : snapshot()) write(c, "P");
            }
        }, "backend-notify-keepalive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    int port() { return m_server.getLocalPort(); }

    String host() { return m_server.getInetAddress().getHostAddress(); }

    private synchronized List<Client> snapshot() { return new ArrayList<>(m_clients); }

    private void acceptLoop() {
        while (m_running) {
            try {
                Client c = new Client(m_server.accept());
                synchronized (this) { m_clients.add(c); }
                Thread t = new Thread(() -> readLoop(c), "backend-notify-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!m_running) return;
            }
        }
    }

    /** Splits the undelimited client stream into its messages: a balanced {...}, "OK", "Failed", or a single digit. */
    private void readLoop(Client c) {
        try (Reader in = new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder pending = new StringBuilder();
            int depth = 0, ch;
            while ((ch = in.read()) != -1) {
                char x = (char) ch;
                if (depth > 0 || x == '{') {
                    pending.append(x);
                    if (x == '{') depth++;
                    if (x == '}' && --depth == 0) { hello(c, pending.toString()); pending.setLength(0); }
                } else if (Character.isDigit(x)) {
                    if (x == '2') write(c, "P");
                } else if (!Character.isWhitespace(x)) {
                    pending.append(x);
                    String word = pending.toString();
                    if (word.equals("OK") || word.equals("Failed")) {
                        synchronized (this) { c.acks++; }
                        pending.setLength(0);
                    } else if (!"OK".startsWith(word) && !"Failed".startsWith(word)) {
                        pending.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            synchronized (this) { m_clients.remove(c); }
            try { c.socket.close(); } catch (IOException ignored) { }
        }
    }

    private void hello(Client c, String text) {
        try {
            JSONObject hello = new JSONObject(text);
            c.deviceToken = hello.optString("DeviceToken", "");
            write(c, "OK");
        } catch (Exception e) {
            write(c, "Failed");
        }
    }

    private void write(Client c, String line) {
        try {
            synchronized (c) {
                OutputStream out = c.socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            try { c.socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Sends {"Id","Msg","AdditionalInfo"} to every connection that said hello with this device token; returns how many. */
    int send(String deviceToken, JSONObject message) {
        int n = 0;
        if (deviceToken == null || deviceToken.isEmpty()) return 0;
        for (Client c : snapshot()) {
            if (deviceToken.equals(c.deviceToken)) { write(c, message.toString()); n++; }
        }
        return n;
    }

    /** Connections that have said hello, as {DeviceToken, Acks}. */
    synchronized List<String[]> connections() {
        List<String[]> out = new ArrayList<>();
        for (Client c : m_clients) if (c.deviceToken != null) out.add(new String[] { c.deviceToken, String.valueOf(c.acks) });
        return out;
    }

    void stop() {
        m_running = false;
        try { m_server.close(); } catch (IOException ignored) { }
        for (Client c : snapshot()) try { c.socket.close(); } catch (IOException ignored) { }
    }
}
