/*
 * Stand-in for the app's own HTTPS backend (the service behind the APIurl preference, base path /API/), which can't be had
 * here. It serves the endpoints the app calls (../shared/spec/api.md) and those the missing WeyiConnection calls
 * (stubs/backend/README.md), with in-memory state built by use and seed data from stubs/backend/seed.json.
 * /Control/... lets a run or a test act as the customer and the outside world; /Pages/... serves the pages the link URLs
 * name; NotificationChannel serves the TCP notification socket.
 */
package com.galtevex.weyiandroid.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    // ------------------------------------------------------------------ model

    static class Account {
        int id, regionId, status, sysLangId = 1, online = 2, offReason = -1, estimateOff = -1, videoOption = -1;
        String email, password, mobilePhone, name = "", token, pageKey, referralCode, offDetail = "";
        String validationCode, fcmToken, weyiDeviceToken, notificationId, twilioToken, videoToken, todayDate;
        int todayOption;
        long validationTime, videoTokenExpires;
        JSONObject photo;
        final List<JSONObject> languages = new ArrayList<>();
        final List<Range> ranges = new ArrayList<>();
        final Set<String> usedPromos = new HashSet<>();
        final List<JSONObject> referrals = new ArrayList<>(), feedback = new ArrayList<>(), evaluations = new ArrayList<>();
    }

    static class Range {
        LocalDate from, to;
        int fromMin, toMin, code;
        boolean rest;
    }

    static class Reset {
        int id, accountId;
        String code;
        long time;
        boolean used;
    }

    static class Request {
        int id, type, method, acceptedMethod, targetId, providerId, status = 1, fromLang, toLang, minutes;
        String clientName, situation, additionalInfo, statusMessage = "", content = "", answer = "";
        boolean clientOnline = true, connected, rated, cancelledByClient, called;
        long created, deadline;
        final Set<Integer> deniedBy = new HashSet<>();
        final List<Integer> images = new ArrayList<>(), audio = new ArrayList<>();
        int textBlockId, textSessionId, dptState; // dptState: 0 open, 1 submitted, 2 escalated
        String dptReason = "";
        Conference conference;
        final List<JSONObject> videoParticipants = new ArrayList<>();
    }

    static class Conference {
        int status = 1, providerParticipantId;
        final List<JSONObject> participants = new ArrayList<>();
    }

    static class TextSession {
        int id, requestId, recvdSeq;
        final List<Block> blocks = new ArrayList<>();
        boolean ended;
    }

    static class Block {
        int id, recvdId, providerSendId;
        boolean done;
        String providerContent = "", clientContent = "", mode = "";
        final List<Integer> clientImages = new ArrayList<>(), clientAudio = new ArrayList<>();
        final List<Integer> providerImages = new ArrayList<>(), providerAudio = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        final int status;
        final JSONObject body;
        Fail(int status, JSONObject body) { super(body.toString()); this.status = status; this.body = body; }
    }

    static class Req {
        String method, path, body = "", token;
        final Map<String, String> query = new HashMap<>();
        String[] args = new String[0];
        Account acct;

        boolean is(String m, String pattern) {
            if (!method.equals(m)) return false;
            String[] p = pattern.split("/"), s = path.split("/");
            if (p.length != s.length) return false;
            List<String> a = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) a.add(s[i]);
                else if (!p[i].equalsIgnoreCase(s[i])) return false;
            }
            args = a.toArray(new String[0]);
            return true;
        }

        int arg(int i) {
            try { return Integer.parseInt(args[i]); } catch (NumberFormatException e) { throw fail(404, 4, "Not found."); }
        }

        JSONObject json() {
            if (body.trim().isEmpty()) return new JSONObject();
            try { return new JSONObject(body); } catch (Exception e) { throw fail(400, 1, "The request body is not a JSON object."); }
        }

        JSONArray array() {
            try { return new JSONArray(body); } catch (Exception e) { throw fail(400, 1, "The request body is not a JSON array."); }
        }
    }

    // ------------------------------------------------------------------ state

    private final JSONObject m_seed;
    private final Map<String, JSONObject> m_regions = new LinkedHashMap<>();
    private final Map<Integer, Account> m_accounts = new LinkedHashMap<>();
    private final Map<String, Account> m_tokens = new HashMap<>();
    private final Map<Integer, Reset> m_resets = new HashMap<>();
    private final Map<Integer, Request> m_requests = new LinkedHashMap<>();
    private final Map<Integer, TextSession> m_sessions = new HashMap<>();
    private final Map<Integer, JSONObject> m_media = new HashMap<>(); // id -> {RequestId, Image|Audio}
    private final List<JSONObject> m_pushes = new ArrayList<>();
    private final JSONArray m_labelItems = new JSONArray();
    private int m_labelVersion, m_nextId = 100, m_listVersion = 1;
    private final SecureRandom m_random = new SecureRandom();
    private HttpsServer m_http;
    private NotificationChannel m_notify;

    private BackendServer(JSONObject seed, File root) throws Exception {
        m_seed = seed;
        JSONArray regions = seed.getJSONArray("Regions");
        for (int i = 0; i < regions.length(); i++) m_regions.put(String.valueOf(regions.getJSONObject(i).getInt("RegionId")), regions.getJSONObject(i));
        JSONArray sets = seed.getJSONArray("LabelSets");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            m_labelVersion = Math.max(m_labelVersion, set.getInt("UIElementVersion"));
            File asset = new File(root, set.optString("Asset", "-"));
            if (asset.isFile()) addAll(m_labelItems, new JSONObject(read(asset)).getJSONArray("ItemList"));
            JSONObject labels = set.optJSONObject("Labels"); // {"<SystemLanguageCode>": {"<ElementKey>": "<ElementValue>"}}
            for (java.util.Iterator<String> codes = labels == null ? null : labels.keys(); codes != null && codes.hasNext(); ) {
                String code = codes.next();
                JSONObject values = labels.getJSONObject(code);
                for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    m_labelItems.put(o("SystemLanguageCode", code, "ElementKey", key, "ElementValue", values.getString(key)));
                }
            }
        }
    }

    // ------------------------------------------------------------------ start / stop

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8443);
        int notifyPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("backend.notificationPort", 50002);
        BackendServer s = start(port, notifyPort);
        System.out.println("Backend stand-in: " + s.apiUrl() + "  control: " + s.baseUrl() + "Control/  notifications: tcp "
                + s.notificationPort());
    }

    /** Starts on the port (0 = any free one) with the notification socket on the app's fixed port 50002 when it is free. */
    public static BackendServer start(int port) throws Exception {
        return start(port, Integer.getInteger("backend.notificationPort", 50002));
    }

    public static BackendServer start(int port, int notificationPort) throws Exception {
        File root = new File(System.getProperty("backend.root", System.getProperty("user.dir")));
        File seed = new File(root, "stubs/backend/seed.json");
        BackendServer s = new BackendServer(new JSONObject(read(seed)), root);
        String store = System.getProperty("backend.keystore", System.getProperty("javax.net.ssl.trustStore", new File(root, "target/backend.p12").getPath()));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, "weyi-local".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "weyi-local".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.m_http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.m_http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.m_http.createContext("/", s::exchange);
        s.m_http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-http"); t.setDaemon(true); return t; }));
        s.m_http.start();
        try {
            s.m_notify = new NotificationChannel(notificationPort);
        } catch (BindException e) { // another server holds the app's port on 127.0.0.1: the same port on another loopback address
            for (int i = 2; s.m_notify == null && i < 64; i++) {
                try { s.m_notify = new NotificationChannel(InetAddress.getByName("127.0.0." + i), notificationPort); } catch (BindException taken) { }
            }
            if (s.m_notify == null) s.m_notify = new NotificationChannel(0); // tests can read notificationPort()
        }
        return s;
    }

    public String apiUrl() { return baseUrl() + "API/"; }

    public int notificationPort() { return m_notify.port(); }

    /** The address the notification socket listens on: NotificationServerIP in the sign-in answers, NOTIFICATIONSERVERIP. */
    public String notificationHost() { return m_notify.host(); }

    public void stop() {
        m_http.stop(0);
        m_notify.stop();
    }

    String baseUrl() { return "https://localhost:" + m_http.getAddress().getPort() + "/"; }

    // ------------------------------------------------------------------ HTTP plumbing

    private void exchange(HttpExchange ex) {
        int status;
        String out, type = "application/json; charset=utf-8";
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.US);
            r.path = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            r.token = ex.getRequestHeaders().getFirst("WEYIToken");
            try (InputStream in = ex.getRequestBody()) { r.body = new String(readAll(in), StandardCharsets.UTF_8); }
            Object result;
            synchronized (this) {
                if (r.path.startsWith("/API/")) { r.path = r.path.substring(5); result = api(r); }
                else if (r.path.startsWith("/Control/")) { r.path = r.path.substring(9); result = control(r); }
                else if (r.path.startsWith("/Pages/")) { r.path = r.path.substring(7); result = page(r); }
                else throw fail(404, 4, "Not found.");
            }
            status = 200;
            out = String.valueOf(result);
            if (result instanceof String) type = "text/html; charset=utf-8";
        } catch (Fail f) {
            status = f.status;
            out = f.body.toString();
        } catch (Exception e) {
            status = 500;
            out = err(0, "Server error: " + e).toString();
        }
        try {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (Exception ignored) {
            ex.close();
        }
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) { throw new IllegalStateException(e); }
        return j;
    }

    static JSONObject err(int id, String description) { return o("Id", id, "Description", description); }

    static Fail fail(int status, int id, String description) { return new Fail(status, err(id, description)); }

    static void need(boolean ok, String description) { if (!ok) throw fail(400, 1, description); }

    private static void addAll(JSONArray to, JSONArray from) throws Exception {
        for (int i = 0; i < from.length(); i++) to.put(from.get(i));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    private int nextId() { return ++m_nextId; }

    private String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(m_random.nextInt(10));
        return b.toString();
    }

    private String secret() { return Long.toHexString(m_random.nextLong()) + Long.toHexString(m_random.nextLong()); }

    private JSONObject find(String list, String key, int id) throws Exception {
        JSONArray a = m_seed.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optInt(key, -1) == id) return a.getJSONObject(i);
        return null;
    }

    /** The account of the WEYIToken header; a missing or lost token is 403 with Id 2, as the app expects. */
    private Account auth(Req r) {
        Account a = r.token == null ? null : m_tokens.get(r.token);
        if (a == null) throw new Fail(403, o("Id", 2, "Description", "Your session has ended. Please sign in again."));
        return r.acct = a;
    }

    private JSONObject sysLang(int id) throws Exception {
        JSONObject l = find("SystemLanguages", "SystemLanguageId", id);
        if (l == null) throw fail(400, 1, "Unknown system language.");
        return l;
    }

    // ------------------------------------------------------------------ /API/

    private Object api(Req r) throws Exception {
        // ---- start, labels, login and registration
        if (r.is("GET", "Provider")) {
            Account a = auth(r);
            JSONObject region = m_regions.get(String.valueOf(a.regionId));
            return o("Id", a.id, "Name", a.name, "Email", a.email, "RegionId", a.regionId,
                    "RegionShortCode", region == null ? null : region.getString("Abbreviation"), "MobilePhone", a.mobilePhone,
                    "RegistrationStatusCodeId", a.status, "Status", providerStatus(a));
        }
        if (r.is("GET", "UIElement/Provider/Android/*")) {
            int v = r.arg(0);
            return o("UIElementVersion", v < m_labelVersion ? m_labelVersion : v, "ItemList", v < m_labelVersion ? m_labelItems : new JSONArray());
        }
        if (r.is("GET", "UIElementCompany/List")) { // no company label sets are kept: nothing newer
            return o("UIElementCompanyVersion", Integer.parseInt(r.query.getOrDefault("UIElementCompanyVersion", "0")), "ItemList", new JSONArray());
        }
        if (r.is("POST", "Provider/LoginCompany/*")) {
            sysLang(r.arg(0));
            JSONObject b = r.json();
            Account a = byEmail(b.optString("Email"));
            if (a == null || !a.password.equals(b.optString("Password"))) throw fail(400, 3, "The email or password is not correct.");
            newToken(a);
            return o("Token", a.token, "NotificationServerIP", notificationHost(), "RegistrationStatusCodeId", a.status);
        }
        if (r.is("POST", "Provider/Logout")) {
            Account a = auth(r);
            m_tokens.remove(a.token);
            a.token = null;
            a.online = 2;
            m_listVersion++;
            return o();
        }
        if (r.is("POST", "Provider/PasswordResetRequest/*")) {
            sysLang(r.arg(0));
            JSONObject b = r.json();
            Account a = byEmail(b.optString("Email"));
            if (a == null) throw fail(400, 4, "No account uses this email address.");
            int option = b.optInt("NotificationOptionCodeId");
            need(option == 1 || option == 2, "Choose how to receive the code.");
            Reset reset = new Reset();
            reset.id = nextId();
            reset.accountId = a.id;
            reset.code = code(6);
            reset.time = System.currentTimeMillis();
            m_resets.put(reset.id, reset);
            return o("PwdResetRequestId", reset.id);
        }
        if (r.is("POST", "Provider/PasswordReset/*")) {
            sysLang(r.arg(0));
            JSONObject b = r.json();
            Reset reset = m_resets.get(b.optInt("PwdResetRequestId"));
            need(reset != null && !reset.used && reset.code.equals(b.optString("VerificationCode")), "The verification code is not correct.");
            need(System.currentTimeMillis() - reset.time < 30 * 60_000L, "The verification code has expired. Please ask for a new one.");
            Account a = m_accounts.get(reset.accountId);
            need(a != null, "The account no longer exists.");
            checkPassword(b.optString("Pwd"));
            a.password = b.optString("Pwd");
            reset.used = true;
            return o();
        }
        if (r.is("POST", "Provider/Register/*")) {
            sysLang(r.arg(0));
            return register(r.json(), r.arg(0));
        }
        if (r.is("POST", "Provider/RegisterCancel")) {
            Account a = auth(r);
            need(a.status != 999, "The registration is already complete.");
            m_tokens.remove(a.token);
            m_accounts.remove(a.id);
            return o();
        }
        if (r.is("POST", "Provider/MobileNumber/Validate")) {
            Account a = auth(r);
            a.validationCode = code(6);
            a.validationTime = System.currentTimeMillis();
            if (a.status == 1) a.status = 2;
            return o("ValidationCode", a.validationCode);
        }
        if (r.is("PUT", "Provider/MobileNumber/Confirm")) {
            Account a = auth(r);
            need(a.validationCode != null && a.validationCode.equals(r.json().optString("ValidationCode")), "The validation code is not correct.");
            need(System.currentTimeMillis() - a.validationTime < 10 * 60_000L, "The validation code has expired. Please ask for a new one.");
            a.validationCode = null;
            if (a.status <= 2) a.status = 3;
            return o();
        }
        if (r.is("PUT", "Provider/Register/Done")) {
            Account a = auth(r);
            if (a.status != 999) {
                need(a.status == 6, "Please finish the earlier registration steps first.");
                a.status = 999;
            }
            return o();
        }

        // ---- profile
        if (r.is("PUT", "Provider/Name")) {
            Account a = auth(r);
            String name = r.json().optString("Name").trim();
            need(!name.isEmpty(), "Please enter your name.");
            a.name = name;
            if (a.status == 3) a.status = 4;
            return o();
        }
        if (r.is("PUT", "Provider/Password")) {
            Account a = auth(r);
            String pwd = r.json().optString("Content");
            checkPassword(pwd);
            a.password = pwd;
            return o();
        }
        if (r.is("POST", "Provider/ProfileImageBase64")) {
            Account a = auth(r);
            JSONObject b = r.json();
            need(isBase64(b.optString("ImageData")), "The image could not be read.");
            a.photo = o("FileName", b.optString("FileName"), "MimeType", b.optString("MimeType"), "ImageData", b.getString("ImageData"));
            return o();
        }
        if (r.is("GET", "Provider/ProfileImageBase64")) {
            Account a = auth(r);
            if (a.photo == null) throw fail(404, 4, "No profile image yet.");
            return a.photo;
        }
        if (r.is("POST", "SystemLanguage")) {
            JSONArray out = new JSONArray(), all = m_seed.getJSONArray("SystemLanguages");
            for (int i = 0; i < all.length(); i++) out.put(new JSONObject(all.getJSONObject(i).toString()));
            return out;
        }
        if (r.is("POST", "SystemLanguage/*")) {
            JSONObject l = sysLang(r.arg(0));
            need(l.getBoolean("Available"), "This language is not available yet.");
            if (r.token != null && !r.token.isEmpty()) auth(r).sysLangId = r.arg(0);
            return o();
        }
        if (r.is("GET", "Region/*")) return regions(r.arg(0), false);
        if (r.is("GET", "Provider/AudioConferenceAvailableRegionList")) return regions(auth(r).sysLangId, true);

        // ---- language skills and services
        if (r.is("GET", "Provider/Language")) {
            JSONArray out = new JSONArray();
            for (JSONObject l : auth(r).languages) out.put(l);
            return out;
        }
        if (r.is("GET", "Provider/LanguageToSelect")) {
            Account a = auth(r);
            JSONArray out = new JSONArray(), all = m_seed.getJSONArray("Languages");
            for (int i = 0; i < all.length(); i++) if (skill(a, all.getJSONObject(i).getInt("LanguageId")) == null) out.put(all.getJSONObject(i));
            return out;
        }
        if (r.is("GET", "CodeList/LanguageProficiency")) return codeList("Proficiency", r);
        if (r.is("POST", "Provider/Language")) {
            Account a = auth(r);
            JSONObject b = r.json();
            JSONObject lang = find("Languages", "LanguageId", b.optInt("LanguageId"));
            JSONObject prof = find("Proficiency", "CodeId", b.optInt("ProficiencyCodeId"));
            need(lang != null, "Unknown language.");
            need(prof != null, "Unknown proficiency.");
            need(skill(a, lang.getInt("LanguageId")) == null, "This language is already in your list.");
            a.languages.add(o("ProviderLanguageId", nextId(), "LanguageId", lang.getInt("LanguageId"), "LanguageName", lang.getString("LanguageName"),
                    "ProficiencyCodeId", prof.getInt("CodeId"), "Proficiency", prof.getString("CodeLong"), "UserName", b.optString("UserName")));
            languageStep(a);
            return o();
        }
        if (r.is("POST", "Provider/LanguageDelete")) {
            Account a = auth(r);
            JSONObject s = skill(a, r.json().optInt("LanguageId"));
            if (s == null) throw fail(404, 4, "This language is not in your list.");
            a.languages.remove(s);
            languageStep(a);
            return o();
        }
        if (r.is("GET", "Provider/Service")) return services(auth(r));
        if (r.is("GET", "Provider/PromoCode")) {
            Account a = auth(r);
            Account referrer = referrerOf(a);
            return o("Required", referrer != null, "PromoCode", referrer == null ? "" : referrer.referralCode);
        }
        if (r.is("POST", "Provider/PromoCode")) return promo(auth(r), r.json().optString("Content").trim());

        // ---- links
        if (r.is("GET", "Provider/FAQURL/android/*")) return o("Content", pageUrl("FAQ", sysLang(r.arg(0))));
        if (r.is("GET", "Provider/Link/Terms/*")) return o("Content", pageUrl("Terms", sysLang(r.arg(0))));
        if (r.is("GET", "Provider/Link/Privacy/*")) return o("Content", pageUrl("Privacy", sysLang(r.arg(0))));
        if (r.is("GET", "Provider/URL/TransactionHistory") || r.is("GET", "Provider/ProviderTransactionHistoryUrl"))
            return o("URL", baseUrl() + "Pages/TransactionHistory?Key=" + auth(r).pageKey);
        if (r.is("GET", "Provider/URL/Payment")) return o("URL", baseUrl() + "Pages/Payment?Key=" + auth(r).pageKey);
        if (r.is("GET", "Provider/URL/ReferNewProvider")) return o("URL", baseUrl() + "Pages/Refer?Code=" + auth(r).referralCode);
        if (r.is("POST", "Provider/Referral/ReferNewProvider")) {
            Account a = auth(r);
            JSONObject b = r.json();
            String email = b.optString("Email").trim(), phone = b.optString("MobilePhone").replaceAll("\\D", "");
            if (!email.isEmpty()) need(isEmail(email), "Please enter a valid email address.");
            else need(phone.length() >= 6 && phone.length() <= 15 && regionByAbbreviation(b.optString("RegionAbbreviation")) != null, "Please enter a valid mobile number.");
            a.referrals.add(o("Email", email.toLowerCase(Locale.US), "RegionAbbreviation", b.optString("RegionAbbreviation"), "MobilePhone", phone));
            return o();
        }

        // ---- device and notifications
        if (r.is("POST", "Provider/Device")) {
            Account a = auth(r);
            JSONObject b = r.json();
            switch (b.optInt("DeviceTypeCodeId")) {
                case 5: a.fcmToken = b.optJSONObject("FCMDevice") == null ? "" : b.getJSONObject("FCMDevice").optString("FCMDeviceToken"); break;
                case 4: {
                    String t = b.optJSONObject("WEYIDevice") == null ? "" : b.getJSONObject("WEYIDevice").optString("WEYIDeviceToken");
                    need(t.equals(a.notificationId), "This notification id was not issued to you.");
                    a.weyiDeviceToken = t;
                    break;
                }
                default: throw fail(400, 1, "Unknown device type.");
            }
            return o();
        }
        if (r.is("GET", "WEYIServer/DeviceToken")) {
            Account a = auth(r);
            if (a.notificationId == null) a.notificationId = "N" + a.id + "-" + secret().substring(0, 12);
            return o("Content", a.notificationId);
        }

        // ---- schedules
        if (r.is("GET", "Provider/WorkingSchedule/Today")) return o("ScheduleList", new JSONArray().put(day(auth(r), LocalDate.now())));
        if (r.is("GET", "Provider/WorkingSchedule")) {
            Account a = auth(r);
            JSONArray days = new JSONArray();
            for (int i = 0; i < 7; i++) days.put(day(a, LocalDate.now().plusDays(i)));
            return o("ScheduleList", days);
        }
        if (r.is("POST", "Provider/WorkingSchedule")) {
            Account a = auth(r);
            a.ranges.add(range(r.json()));
            return o();
        }
        if (r.is("GET", "CodeList/ProviderScheduleAvailable")) return codeList("ScheduleAvailable", r);
        if (r.is("GET", "Provider/DailyScheduleOption")) { auth(r); return codeList("DailyScheduleOptions", r); }
        if (r.is("POST", "Provider/TodayScheduleChange/*")) {
            Account a = auth(r);
            need(find("DailyScheduleOptions", "CodeId", r.arg(0)) != null, "Unknown option.");
            a.todayOption = r.arg(0);
            a.todayDate = LocalDate.now().toString();
            return o();
        }

        // ---- ratings and feedback
        if (r.is("GET", "Provider/Task/EvalQuestion")) {
            auth(r);
            JSONArray out = new JSONArray(), q = m_seed.getJSONArray("EvalQuestions");
            for (int i = 0; i < q.length(); i++) out.put(new JSONObject(q.getJSONObject(i).toString()).put("Score", 0));
            return out;
        }
        if (r.is("POST", "Provider/Task/EvalQuestion")) return evaluate(auth(r), r.array());
        if (r.is("POST", "Provider/Feedback")) {
            Account a = auth(r);
            String text = r.json().optString("Content").trim();
            need(!text.isEmpty(), "Please write your feedback.");
            a.feedback.add(o("Content", text, "Time", System.currentTimeMillis()));
            return o();
        }

        // ---- tokens for the call SDKs (opaque: the SDK stand-ins only need one)
        if (r.is("POST", "Provider/TwilioTokenV2")) {
            Account a = auth(r);
            a.twilioToken = "voice-" + a.id + "-" + secret();
            return o("Token", a.twilioToken);
        }
        if (r.is("POST", "Provider/TwilioNewVideoToken")) {
            Account a = auth(r);
            JSONObject b = r.json();
            boolean update = b.optBoolean("needNewToken") || a.videoToken == null || System.currentTimeMillis() > a.videoTokenExpires;
            if (update) {
                a.videoToken = "video-" + a.id + "-" + secret();
                a.videoTokenExpires = System.currentTimeMillis() + 1000L * b.optInt("ExpirationSeconds", 3600);
            }
            return o("needUpdate", update, "Token", a.videoToken);
        }

        Object o = requests(r);
        if (o != null) return o;
        o = tasks(r);
        if (o != null) return o;
        throw fail(404, 4, "No such endpoint: " + r.method + " " + r.path);
    }

    // ------------------------------------------------------------------ accounts

    private Account byEmail(String email) {
        for (Account a : m_accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private void newToken(Account a) {
        if (a.token != null) m_tokens.remove(a.token); // one session per account: a new sign-in ends the old one
        a.token = secret();
        m_tokens.put(a.token, a);
    }

    private static boolean isEmail(String s) { return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private static void checkPassword(String p) { need(p != null && p.length() >= 6, "The password needs at least 6 characters."); }

    private static boolean isBase64(String s) {
        if (s == null || s.isEmpty()) return false;
        try { Base64.getMimeDecoder().decode(s); return true; } catch (IllegalArgumentException e) { return false; }
    }

    private JSONObject register(JSONObject b, int sysLangId) {
        String email = b.optString("Email").trim(), phone = b.optString("MobilePhone"), pwd = b.optString("Password");
        need(isEmail(email), "Please enter a valid email address.");
        need(m_regions.containsKey(String.valueOf(b.optInt("RegionId"))), "Please choose your region.");
        need(phone.matches("\\d{6,15}"), "Please enter a valid mobile number.");
        checkPassword(pwd);
        Account a = byEmail(email);
        if (a != null) { // the same person coming back before the number was confirmed starts over; anyone else is refused
            need(a.status <= 2 && a.password.equals(pwd), "This email address is already registered.");
        } else {
            a = new Account();
            a.id = nextId();
            a.email = email;
            a.pageKey = secret();
            a.referralCode = "R" + a.id + code(4);
            m_accounts.put(a.id, a);
        }
        a.password = pwd;
        a.regionId = b.optInt("RegionId");
        a.mobilePhone = phone;
        a.sysLangId = sysLangId;
        a.status = 1;
        a.validationCode = null;
        newToken(a);
        return o("Token", a.token, "NotificationServerIP", notificationHost());
    }

    private String providerStatus(Account a) {
        for (Request q : m_requests.values()) {
            if (q.providerId != a.id || q.status > 2) continue;
            if (q.type == 2 && q.dptState == 0) return "TIS: DPT In Service";
            if (q.type == 1) return "TIS: Request In Service";
        }
        return a.status == 999 ? "Active" : "Registering";
    }

    private JSONArray regions(int sysLangId, boolean conference) throws Exception {
        sysLang(sysLangId);
        JSONArray out = new JSONArray(), only = m_seed.getJSONArray("ConferenceRegionIds");
        for (JSONObject reg : m_regions.values()) {
            boolean in = !conference;
            for (int i = 0; i < only.length(); i++) in |= only.getInt(i) == reg.getInt("RegionId");
            if (!in) continue;
            JSONObject e = o("RegionId", reg.getInt("RegionId"), "RegionCode", reg.getString("RegionCode"), "RegionName", reg.getString("RegionName"),
                    "Abbreviation", reg.getString("Abbreviation"), "SystemLanguageId", sysLangId, "Available", true, "Sort", reg.getInt("Sort"));
            if (conference) e.put("isDefault", reg.getBoolean("isDefault"));
            out.put(e);
        }
        return out;
    }

    private JSONObject regionByAbbreviation(String abbr) throws Exception {
        for (JSONObject reg : m_regions.values()) if (reg.getString("Abbreviation").equalsIgnoreCase(abbr)) return reg;
        return null;
    }

    private JSONArray codeList(String list, Req r) throws Exception {
        int lang = r.token != null && m_tokens.containsKey(r.token) ? m_tokens.get(r.token).sysLangId : 1;
        JSONArray out = new JSONArray(), all = m_seed.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = new JSONObject(all.getJSONObject(i).toString());
            c.remove("SetsAvailableCodeId");
            out.put(c.put("SystemLanguageId", lang).put("Available", true));
        }
        return out;
    }

    private static JSONObject skill(Account a, int languageId) {
        for (JSONObject l : a.languages) if (l.optInt("LanguageId") == languageId) return l;
        return null;
    }

    /** Registration steps 4-6 follow the language list: none, one, or the two a service needs. */
    private static void languageStep(Account a) {
        if (a.status >= 4 && a.status <= 6) a.status = a.languages.isEmpty() ? 4 : a.languages.size() == 1 ? 5 : 6;
    }

    private boolean eligible(JSONObject skill) throws Exception {
        JSONArray ok = m_seed.getJSONArray("ServiceProficiencyCodeIds");
        for (int i = 0; i < ok.length(); i++) if (ok.getInt(i) == skill.getInt("ProficiencyCodeId")) return true;
        return false;
    }

    /** A service per pair of languages the provider speaks at a service level. */
    private JSONArray services(Account a) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.languages.size(); i++) for (int j = i + 1; j < a.languages.size(); j++) {
            JSONObject x = a.languages.get(i), y = a.languages.get(j);
            if (!eligible(x) || !eligible(y)) continue;
            JSONObject lo = x.getInt("LanguageId") < y.getInt("LanguageId") ? x : y, hi = lo == x ? y : x;
            out.put(o("ProviderServiceId", lo.getInt("LanguageId") * 1000 + hi.getInt("LanguageId"), "LanguageId1", lo.getInt("LanguageId"),
                    "LanguageName1", lo.getString("LanguageName"), "LanguageId2", hi.getInt("LanguageId"), "LanguageName2", hi.getString("LanguageName"),
                    "Status", a.status == 999 ? "Active" : "Pending"));
        }
        return out;
    }

    private boolean serves(Account a, int from, int to) throws Exception {
        JSONObject x = skill(a, from), y = skill(a, to);
        return from != to && x != null && y != null && eligible(x) && eligible(y);
    }

    private Account referrerOf(Account a) {
        for (Account other : m_accounts.values()) {
            if (other == a) continue;
            for (JSONObject ref : other.referrals)
                if (ref.optString("Email").equalsIgnoreCase(a.email) || (!ref.optString("MobilePhone").isEmpty() && ref.optString("MobilePhone").equals(a.mobilePhone)))
                    return other;
        }
        return null;
    }

    private JSONObject promo(Account a, String code) throws Exception {
        need(!code.isEmpty(), "Please enter a promo code.");
        need(!a.usedPromos.contains(code.toUpperCase(Locale.US)), "You have already used this promo code.");
        String message = null;
        JSONArray all = m_seed.getJSONArray("PromoCodes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (!p.getString("Code").equalsIgnoreCase(code)) continue;
            LocalDate today = LocalDate.now();
            need(!today.isBefore(LocalDate.parse(p.getString("ValidFrom"))) && !today.isAfter(LocalDate.parse(p.getString("ValidTo"))), "This promo code has expired.");
            message = p.getString("Message");
        }
        for (Account other : m_accounts.values()) {
            if (other.referralCode.equalsIgnoreCase(code)) {
                need(other != a, "You cannot use your own referral code.");
                message = String.format(m_seed.getString("ReferralPromoMessage"), other.name.isEmpty() ? other.email : other.name);
            }
        }
        need(message != null, "This promo code is not valid.");
        a.usedPromos.add(code.toUpperCase(Locale.US));
        return o("Content", message);
    }

    private JSONObject evaluate(Account a, JSONArray answers) throws Exception {
        need(answers.length() > 0, "Please answer the questions.");
        int sum = 0;
        for (int i = 0; i < answers.length(); i++) {
            JSONObject q = answers.getJSONObject(i);
            need(find("EvalQuestions", "EvalQuestionId", q.optInt("EvalQuestionId")) != null, "Unknown question.");
            need(q.optInt("Score") >= 1 && q.optInt("Score") <= 5, "Please give every question 1 to 5 stars.");
            sum += q.getInt("Score");
        }
        Request rated = null;
        for (Request q : m_requests.values()) if (q.providerId == a.id && q.status == 4 && !q.rated) rated = q;
        if (rated != null) rated.rated = true;
        a.evaluations.add(o("RequestId", rated == null ? 0 : rated.id, "Answers", answers));
        boolean low = sum < m_seed.getInt("EvalFollowUpBelow") * answers.length();
        return o("Content", low ? m_seed.getString("EvalFollowUpHtml") : "");
    }

    // ------------------------------------------------------------------ schedules

    private static final DateTimeFormatter TIME12 = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    private Range range(JSONObject b) throws Exception {
        Range g = new Range();
        DateTimeFormatter date = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US), time = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        try {
            g.from = LocalDate.parse(b.getString("FromDate_Local").trim(), date);
            g.to = LocalDate.parse(b.getString("ToDate_Local").trim(), date);
            g.fromMin = LocalTime.parse(b.getString("FromTime_Local").trim().toUpperCase(Locale.US), time).toSecondOfDay() / 60;
            g.toMin = LocalTime.parse(b.getString("ToTime_Local").trim().toUpperCase(Locale.US), time).toSecondOfDay() / 60;
        } catch (Exception e) {
            throw fail(400, 1, "Please pick the dates and times again.");
        }
        if (g.toMin == 0) g.toMin = 24 * 60; // "12:00 AM" as an end time is midnight at the end of the day
        g.code = b.optInt("AvailableCodeId");
        g.rest = b.optBoolean("NotAvailableForTheRest");
        need(find("ScheduleAvailable", "CodeId", g.code) != null, "Please choose your availability.");
        need(!g.from.isBefore(LocalDate.now()), "The start date has already passed.");
        need(!g.to.isBefore(g.from), "The end date is before the start date.");
        need(!g.to.isAfter(g.from.plusYears(1)), "A schedule can cover one year at most.");
        need(g.fromMin < g.toMin, "The end time must be after the start time.");
        return g;
    }

    /** The day's availability minute by minute: default, then each posted range in order, then today's choice. */
    private JSONObject day(Account a, LocalDate d) throws Exception {
        int unavailable = m_seed.getInt("DefaultAvailableCodeId");
        int[] m = new int[24 * 60];
        java.util.Arrays.fill(m, unavailable);
        for (Range g : a.ranges) {
            if (d.isBefore(g.from) || d.isAfter(g.to)) continue;
            if (g.rest) java.util.Arrays.fill(m, unavailable);
            java.util.Arrays.fill(m, g.fromMin, g.toMin, g.code);
        }
        if (d.toString().equals(a.todayDate)) {
            int sets = find("DailyScheduleOptions", "CodeId", a.todayOption).optInt("SetsAvailableCodeId");
            if (sets > 0) java.util.Arrays.fill(m, sets);
        }
        JSONArray slots = new JSONArray();
        for (int start = 0, i = 1; i <= m.length; i++) {
            if (i < m.length && m[i] == m[start]) continue;
            String from = clock(start), to = clock(i);
            slots.put(o("TimeFrom_Local", d + "T" + hhmm(start), "TimeTo_Local", (i == m.length ? d.plusDays(1) : d) + "T" + hhmm(i % m.length),
                    "HourRange", from + " - " + to, "AvailableCodeId", m[start],
                    "AvailableStatus", find("ScheduleAvailable", "CodeId", m[start]).getString("CodeLong"), "TimeFrom_LocalStr", from, "TimeTo_LocalStr", to));
            start = i;
        }
        return o("TheDate_Local", d + "T00:00:00", "DateDescription", d.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)),
                "WeekDayDescription", d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US), "ScheduleList", slots);
    }

    private static String hhmm(int min) { return String.format(Locale.US, "%02d:%02d:00", min / 60, min % 60); }

    private static String clock(int min) { return LocalTime.of(min / 60 % 24, min % 60).format(TIME12); }

    // ------------------------------------------------------------------ pages

    private String pageUrl(String name, JSONObject sysLang) throws Exception { return baseUrl() + "Pages/" + name + "/" + sysLang.getString("LanguageCode"); }

    private Object page(Req r) throws Exception {
        JSONObject pages = m_seed.getJSONObject("Pages");
        if (r.is("GET", "TransactionHistory") || r.is("GET", "Payment")) {
            Account a = null;
            for (Account x : m_accounts.values()) if (x.pageKey.equals(r.query.get("Key"))) a = x;
            if (a == null) throw fail(404, 4, "Not found.");
            if (r.path.equals("Payment")) return html(pages.getJSONObject("Payment").getString("en"));
            StringBuilder rows = new StringBuilder("<h2>Sessions of " + esc(a.name) + "</h2><ul>");
            for (Request q : m_requests.values())
                if (q.providerId == a.id && q.status == 4) rows.append("<li>#").append(q.id).append(' ').append(esc(language(q.fromLang))).append(" - ")
                        .append(esc(language(q.toLang))).append(", ").append(esc(q.clientName)).append("</li>");
            return html(rows + "</ul>");
        }
        if (r.is("GET", "Refer")) {
            for (Account x : m_accounts.values())
                if (x.referralCode.equals(r.query.get("Code"))) return html("<h2>Join as an interpreter</h2><p>Invited by " + esc(x.name) + ". Code: " + esc(x.referralCode) + "</p>");
            throw fail(404, 4, "Not found.");
        }
        if (r.is("GET", "*/*") || r.is("GET", "*")) {
            JSONObject p = pages.optJSONObject(r.args[0]);
            if (p == null) throw fail(404, 4, "Not found.");
            return html(p.optString(r.args.length > 1 ? r.args[1] : "en", p.getString("en")));
        }
        throw fail(404, 4, "Not found.");
    }

    private static String html(String body) { return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>"; }

    private static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private String language(int id) throws Exception {
        JSONObject l = find("Languages", "LanguageId", id);
        return l == null ? "" : l.getString("LanguageName");
    }

    // ------------------------------------------------------------------ requests, calls, text (WeyiConnection's endpoints)

    private Request mine(Account a, int id) {
        Request q = m_requests.get(id);
        if (q == null || q.providerId != a.id) throw fail(404, 4, "This request is not yours.");
        return q;
    }

    private boolean visible(Account a, Request q) throws Exception {
        return q.status == 1 && q.providerId == 0 && a.online == 1 && a.status == 999 && !q.deniedBy.contains(a.id)
                && (q.targetId == 0 || q.targetId == a.id) && serves(a, q.fromLang, q.toLang);
    }

    private JSONObject item(Request q) throws Exception {
        boolean dpt = q.type == 2;
        return o("RequestId", q.id, "RequestTypeCodeId", q.type, "RequestTypeDisplay", dpt ? "Text translation" : "Interpreter",
                "ServiceMethodCodeId", q.method, "ClientName", q.clientName, "FromLanguage", language(q.fromLang), "ToLanguage", language(q.toLang),
                "Situation", q.situation, "AdditionalInfo", q.additionalInfo, "ServiceTag", dpt ? "DPT" : "", "ButtonDisplay", "Accept",
                "TooLate", dpt && System.currentTimeMillis() > q.deadline, "ServiceId", 0, "ServiceURL", "");
    }

    private JSONObject accepted(Request q) throws Exception {
        return item(q).put("RoomName", "room-" + q.id).put("AudioAddCallEnabled", true).put("VideoInvitationEnabled", true);
    }

    private JSONObject onlineStatus(Account a) throws Exception {
        JSONObject reason = find("OffReasons", "CodeId", a.offReason);
        return o("ProviderOnlineStatusCodeId", a.online, "StatusDisplay", a.online == 1 ? "Online" : "Off-line",
                "OffLineReasonCodeId", a.online == 1 ? -1 : a.offReason, "OffLineReasonCode", a.online == 1 || reason == null ? "" : reason.getString("CodeShort"),
                "OffLineReasonDetail", a.online == 1 ? "" : a.offDetail, "EstimateOffTime", a.online == 1 ? -1 : a.estimateOff,
                "VideoOptionCodeId", a.videoOption, "VideoOptionCodeList", m_seed.getJSONArray("VideoOptions"));
    }

    private Object requests(Req r) throws Exception {
        if (r.is("GET", "Provider/Request/List/*")) {
            Account a = auth(r);
            if (String.valueOf(m_listVersion).equals(r.query.get("ReceiveId"))) return o("ReceiveId", m_listVersion);
            JSONArray list = new JSONArray();
            for (Request q : m_requests.values()) if (visible(a, q)) list.put(item(q));
            return o("ReceiveId", m_listVersion, "Requests", list);
        }
        if (r.is("GET", "Provider/OnlineStatus/*")) return onlineStatus(auth(r));
        if (r.is("GET", "Provider/OnlineStatus/Requirement/*")) {
            Account a = auth(r);
            boolean goOnline = a.online != 1;
            if (goOnline) {
                need(a.status == 999, "Please finish your registration first.");
                need(services(a).length() > 0, "You have no service yet: add a second language first.");
            }
            JSONArray reasons = m_seed.getJSONArray("OffReasons");
            return o("GoOnline", goOnline, "NeedAsk", !goOnline, "PopUpTitle", goOnline ? "Go online" : "Go off-line",
                    "CodeListTitle", goOnline ? "Video option" : "Reason", "SelectedVideoOptionCodeId", goOnline ? a.videoOption : -1,
                    "SelectedOffReasonCodeId", goOnline ? -1 : reasons.getJSONObject(0).getInt("CodeId"), "VideoOptionCodeList", m_seed.getJSONArray("VideoOptions"),
                    "OffReasonCodeList", reasons, "EstimatedMinutes", m_seed.getJSONArray("EstimatedMinutes"));
        }
        if (r.is("PUT", "Provider/OnlineStatus/*")) {
            Account a = auth(r);
            JSONObject b = r.json();
            int code = b.optInt("ProviderOnlineStatusCodeId");
            need(code == 1 || code == 2, "Unknown status.");
            if (code == 1) {
                need(a.status == 999, "Please finish your registration first.");
                need(services(a).length() > 0, "You have no service yet: add a second language first.");
            } else {
                JSONObject reason = find("OffReasons", "CodeId", b.optInt("OffLineReasonCodeId"));
                need(reason != null, "Please choose a reason.");
                int est = b.optInt("EstimateOffTime", -1);
                need(est == -1 || (reason.getBoolean("AllowEstimatedMin") && est > 0), "Please choose a time from the list.");
                a.offReason = reason.getInt("CodeId");
                a.offDetail = reason.getBoolean("AllowDetail") ? b.optString("OffLineReasonDetail") : "";
                a.estimateOff = est;
            }
            int video = b.optInt("VideoOptionCodeId", -1);
            if (video != -1) need(find("VideoOptions", "CodeId", video) != null, "Unknown video option.");
            if (video != -1) a.videoOption = video;
            else if (a.videoOption == -1) a.videoOption = m_seed.getJSONArray("VideoOptions").getJSONObject(0).getInt("CodeId");
            a.online = code;
            m_listVersion++;
            return onlineStatus(a);
        }
        if (r.is("PUT", "Provider/VideoOption/*")) {
            Account a = auth(r);
            int video = r.json().optInt("VideoOptionCodeId", -1);
            need(find("VideoOptions", "CodeId", video) != null, "Unknown video option.");
            a.videoOption = video;
            return onlineStatus(a);
        }
        if (r.is("GET", "Provider/URL/Banner/*")) {
            auth(r);
            JSONArray urls = new JSONArray(), banners = m_seed.getJSONArray("Banners");
            for (int i = 0; i < banners.length(); i++)
                urls.put(o("URL", pageUrl(banners.getJSONObject(i).getString("Page"), sysLang(r.arg(0))), "DisplaySeconds", banners.getJSONObject(i).getInt("DisplaySeconds")));
            return o("URLs", urls);
        }
        if (r.is("GET", "Provider/AppVersion/Android")) {
            auth(r);
            JSONObject v = m_seed.getJSONObject("AndroidVersion");
            boolean old = compareVersions(r.query.getOrDefault("Version", ""), v.getString("Minimum")) < 0;
            return o("NeedUpdate", old, "Version", v.getString("Latest"), "Description", v.getString("Description"));
        }
        if (r.is("POST", "Provider/Request/Accept")) {
            Account a = auth(r);
            JSONObject b = r.json();
            Request q = m_requests.get(b.optInt("RequestId"));
            if (q == null || q.type != b.optInt("RequestTypeCodeId")) throw fail(404, 4, "This request is no longer there.");
            if (q.status != 1 || q.providerId != 0) throw fail(409, 5, "Another interpreter has taken this request.");
            need(visible(a, q), "This request is not offered to you.");
            if (q.type == 2) need(System.currentTimeMillis() <= q.deadline, "This task is past its deadline.");
            int method = b.optInt("ServiceMethodCodeId");
            if (q.type == 1) need((method == 1 || method == 3) && (q.method == 2 || q.method == method), "This request cannot be taken that way.");
            for (Request other : m_requests.values())
                need(other.providerId != a.id || other.status > 2 || (other.type == 2 && other.dptState != 0), "Please finish your current request first.");
            q.providerId = a.id;
            q.acceptedMethod = method;
            if (q.type == 1 && method == 3) q.conference = new Conference();
            m_listVersion++;
            return accepted(q).put("RequestId", q.id);
        }
        if (r.is("GET", "Provider/Request/*/Status")) {
            Request q = mine(auth(r), r.arg(0));
            TextSession ts = m_sessions.get(q.textSessionId);
            return o("RequestStatusCodeId", q.status, "StatusMessage", q.statusMessage, "ClientOnline", q.clientOnline, "CancelledByClient", q.cancelledByClient,
                    "TextSessionId", q.textSessionId, "TextBlockIdStart", ts == null ? 0 : ts.blocks.get(0).id,
                    "VideoReady", q.status == 2 && q.acceptedMethod == 1);
        }
        if (r.is("GET", "Provider/Request/InService")) {
            Account a = auth(r);
            for (Request q : m_requests.values())
                if (q.providerId == a.id && q.status <= 2 && !(q.type == 2 && q.dptState != 0)) return accepted(q);
            throw fail(404, 4, "No request is in service.");
        }
        if (r.is("POST", "Provider/Request/*/Disconnect")) {
            Request q = mine(auth(r), r.arg(0));
            if (q.status <= 2) finish(q, 4, "");
            return o();
        }
        if (r.is("GET", "Provider/Script/*/*")) {
            auth(r);
            String page = "Script" + r.args[0];
            return o("ScriptURL", m_seed.getJSONObject("Pages").has(page) ? pageUrl(page, sysLang(r.arg(1))) : "");
        }
        if (r.is("GET", "Provider/Request/*/VideoParticipants")) {
            Account a = auth(r);
            Request q = mine(a, r.arg(0));
            // the others in the room, as the provider sees them (the app lays out one cell per entry)
            JSONArray others = new JSONArray();
            for (JSONObject p : q.videoParticipants) if (!p.optString("VideoAccountIdentity").equals("provider-" + a.id)) others.put(p);
            return others;
        }
        if (r.is("POST", "Provider/Request/*/VideoInvite")) {
            Request q = mine(auth(r), r.arg(0));
            JSONObject b = r.json();
            need(q.status == 2 && q.acceptedMethod == 1, "The video call is not connected.");
            String email = b.optString("Email").trim(), phone = b.optString("PhoneNumber").replaceAll("\\D", "");
            need(!b.optString("Name").trim().isEmpty(), "Please enter a name.");
            need(isEmail(email) || (phone.length() >= 4 && m_regions.containsKey(String.valueOf(b.optInt("RegionId")))), "Please enter an email address or a phone number.");
            q.videoParticipants.add(videoParticipant("guest-" + nextId(), b.getString("Name").trim(), 3, 1));
            return o();
        }
        if (r.is("POST", "Provider/Request/*/VideoKick")) {
            Request q = mine(auth(r), r.arg(0));
            JSONObject p = videoParticipant(q, r.json().optString("VideoAccountIdentity"));
            need(p != null && p.getInt("RequestConferenceSessionVideoTypeCodeId") != 2, "This participant is not in the room.");
            p.put("RequestConferenceSessionVideoStatusCodeId", 6);
            return o();
        }
        // audio conference, on the request's service URL (the same base here)
        if (r.method.equals("POST") && r.path.startsWith("Provider/Task/") && !r.path.contains("Eval")) return conference(r);
        return null;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.].*$", "").split("\\."), y = b.replaceAll("[^0-9.].*$", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static JSONObject videoParticipant(String identity, String name, int type, int status) {
        return o("VideoAccountIdentity", identity, "AppClientName", type == 1 ? name : "", "PersonName", name, "ProviderName", type == 2 ? name : "",
                "RequestConferenceSessionVideoTypeCodeId", type, "RequestConferenceSessionVideoStatusCodeId", status);
    }

    private static JSONObject videoParticipant(Request q, String identity) {
        for (JSONObject p : q.videoParticipants) if (p.optString("VideoAccountIdentity").equals(identity)) return p;
        return null;
    }

    private void finish(Request q, int status, String message) {
        q.status = status;
        q.statusMessage = message;
        if (q.conference != null) q.conference.status = 7;
        TextSession ts = m_sessions.get(q.textSessionId);
        if (ts != null) ts.ended = true;
        m_listVersion++;
    }

    /** The provider's voice request with its conference: the one the no-body conference calls refer to. */
    private Request voiceCall(Account a) {
        for (Request q : m_requests.values()) if (q.providerId == a.id && q.conference != null && q.status <= 2) return q;
        throw fail(404, 4, "No call is in progress.");
    }

    private static JSONObject participant(Conference c, int id) {
        for (JSONObject p : c.participants) if (p.optInt("participantId") == id) return p;
        throw fail(400, 1, "No such participant.");
    }

    /** 1 calling, 2 individual call, 3 dialling a number, 4 number answered, 6 conference, 7 ended. */
    private static void conferenceStatus(Conference c) {
        if (c.status == 7 || c.status == 1) return;
        boolean ringing = false, answered = false, client = false;
        int merged = 0;
        for (JSONObject p : c.participants) {
            int type = p.optInt("participantTypeCodeId"), st = p.optInt("participantStatusCodeId");
            if (type == 3 && st == 1) ringing = true;
            if (type == 3 && st == 2) answered = true;
            if (type == 3 && st == 7) merged++;
            if (type == 1 && st == 7) client = true;
        }
        c.status = ringing ? 3 : answered ? 4 : merged > 0 ? 6 : client ? 2 : 7;
    }

    private Object conference(Req r) throws Exception {
        Account a = auth(r);
        Request q = voiceCall(a);
        Conference c = q.conference;
        if (r.is("POST", "Provider/Task/RequestConferenceInfoGet"))
            return o("conferenceStatusCodeId", c.status, "participantList", new JSONArray(c.participants.toString()));
        JSONObject b = r.json();
        need(c.status != 1 && c.status != 7, "The call is not connected.");
        if (r.is("POST", "Provider/Task/InvitePSTNNumber")) {
            need(c.status == 2 || c.status == 6, "Finish the current invitation first.");
            String phone = b.optString("phoneNumber").replaceAll("\\D", "");
            need(phone.length() >= 4 && phone.length() <= 15, "Please enter a valid phone number.");
            JSONArray allowed = m_seed.getJSONArray("ConferenceRegionIds");
            boolean ok = false;
            for (int i = 0; i < allowed.length(); i++) ok |= allowed.getInt(i) == b.optInt("RegionId");
            need(ok, "Calls to this region are not available.");
            JSONObject p = o("participantId", nextId(), "participantStatusCodeId", 1, "inviterName", a.name, "participantTypeCodeId", 3,
                    "providerName", "", "clientName", "", "RegionAbbre", m_regions.get(String.valueOf(b.optInt("RegionId"))).getString("Abbreviation"),
                    "phoneNumber", phone, "inviterId", c.providerParticipantId);
            c.participants.add(p);
            conferenceStatus(c);
            return o("inviterId", c.providerParticipantId, "participantId", p.getInt("participantId"));
        }
        JSONObject p = participant(c, b.optInt("participantId"));
        int st = p.getInt("participantStatusCodeId");
        if (r.is("POST", "Provider/Task/MergeCallToConference") || r.is("POST", "Provider/Task/EndIndividualCall")) {
            need(p.getInt("participantTypeCodeId") == 3 && p.optInt("inviterId") == b.optInt("inviterId"), "This call was not placed by you.");
            if (r.path.endsWith("MergeCallToConference")) {
                need(st == 2, "The number has not answered yet.");
                p.put("participantStatusCodeId", 7);
            } else {
                need(st == 1 || st == 2, "This call has already ended.");
                p.put("participantStatusCodeId", 9);
            }
        } else if (r.is("POST", "Provider/Task/KickParticipant")) {
            need(st == 7 && p.getInt("participantTypeCodeId") != 2, "This participant is not in the conference.");
            p.put("participantStatusCodeId", 9);
        } else {
            throw fail(404, 4, "No such endpoint: " + r.method + " " + r.path);
        }
        conferenceStatus(c);
        if (c.status == 7) finish(q, 4, "");
        return o();
    }

    // ------------------------------------------------------------------ text sessions, DPT, media

    private Object tasks(Req r) throws Exception {
        if (r.is("POST", "Provider/Text/BlockData")) return textBlock(auth(r), r.json());
        if (r.is("GET", "Provider/Text/Image/*") || r.is("GET", "Provider/Text/Audio/*")) {
            Account a = auth(r);
            boolean image = r.path.contains("/Image/");
            JSONObject m = m_media.get(r.arg(0));
            if (m == null || !m.has(image ? "Image" : "Audio")) throw fail(404, 4, "Not found.");
            mine(a, m.getInt("RequestId"));
            return image ? o("TextImageId", r.arg(0), "ImageObject", m.get("Image")) : o("TextAudioId", r.arg(0), "AudioObject", m.get("Audio"));
        }
        if (r.is("GET", "Provider/DPT/BlockData/*")) {
            Request q = mine(auth(r), r.arg(0));
            need(q.type == 2 && q.dptState == 0, "This task is closed.");
            JSONArray images = new JSONArray(), audio = new JSONArray();
            for (int id : q.images) images.put(o("TextImageId", id, "DeviceImageSendId", 1));
            for (int id : q.audio) audio.put(o("TextAudioId", id, "DeviceAudioSendId", 1));
            return o("TextBlockId", q.textBlockId, "FromClient", o("TypedContent", o("Content", q.content), "ImageList", images, "AudioList", audio),
                    "FromProvider", o("TypedContent", o("Content", q.answer)));
        }
        if (r.is("POST", "Provider/DPT/BlockData/*")) {
            Account a = auth(r);
            Request q = null;
            for (Request x : m_requests.values()) if (x.type == 2 && x.textBlockId == r.arg(0)) q = x;
            if (q == null || q.providerId != a.id) throw fail(404, 4, "This task is not yours.");
            need(q.dptState == 0, "This task is closed.");
            if (System.currentTimeMillis() > q.deadline) {
                finish(q, 3, "The task ran out of time.");
                throw fail(400, 6, "The time for this task is over.");
            }
            JSONObject b = r.json();
            JSONObject typed = b.optJSONObject("TypedContent");
            if (typed != null) q.answer = typed.optString("Content", q.answer);
            if (b.optBoolean("Done")) {
                need(!q.answer.trim().isEmpty(), "Please write the translation first.");
                q.dptState = 1;
                finish(q, 4, "");
            }
            return o();
        }
        if (r.is("POST", "Provider/DPT/Deny") || r.is("POST", "Provider/DPT/Escalate")) {
            Account a = auth(r);
            JSONObject b = r.json();
            Request q = mine(a, b.optInt("DPTProviderId"));
            boolean deny = r.path.endsWith("Deny");
            need(q.type == 2 && q.dptState == 0 && q.status <= 2, "This task is closed.");
            need(find(deny ? "DenyReasons" : "EscalateReasons", "CodeId", b.optInt("DPTActionReasonCodeId")) != null, "Please choose a reason.");
            q.dptReason = b.optInt("DPTActionReasonCodeId") + " " + b.optString("Note");
            if (deny) { // back to the queue for someone else
                q.deniedBy.add(a.id);
                q.providerId = 0;
                q.answer = "";
                m_listVersion++;
            } else {
                q.dptState = 2;
                finish(q, 3, "Escalated.");
            }
            return o();
        }
        if (r.is("GET", "Provider/DPT/DenyReason")) { auth(r); return m_seed.getJSONArray("DenyReasons"); }
        if (r.is("GET", "Provider/DPT/EscalateReason")) { auth(r); return m_seed.getJSONArray("EscalateReasons"); }
        return null;
    }

    private Block newBlock(TextSession ts) {
        Block b = new Block();
        b.id = nextId();
        ts.blocks.add(b);
        return b;
    }

    private int storeMedia(int requestId, String kind, JSONObject obj) throws Exception {
        need(obj != null && isBase64(obj.optString(kind + "Data")), "The " + kind.toLowerCase(Locale.US) + " could not be read.");
        int id = nextId();
        m_media.put(id, o("RequestId", requestId, kind, obj));
        return id;
    }

    /** One poll or block close of the provider's side of a text session (TextSession.packUpInfo). */
    private JSONObject textBlock(Account a, JSONObject b) throws Exception {
        TextSession ts = m_sessions.get(b.optInt("TextSessionId"));
        if (ts == null) throw fail(404, 4, "No such text session.");
        Request q = mine(a, ts.requestId);
        need(!ts.ended, "The text session has ended.");
        Block block = null;
        for (Block x : ts.blocks) if (x.id == b.optInt("TextBlockId")) block = x;
        need(block != null, "No such text block.");
        if (!block.done) {
            JSONObject typed = b.optJSONObject("TypedContent");
            if (typed != null && typed.has("Content") && typed.optInt("DeviceTextSendId") > block.providerSendId) {
                block.providerSendId = typed.getInt("DeviceTextSendId");
                block.providerContent = typed.getString("Content");
            }
            JSONArray images = b.optJSONArray("ImageList"), audio = b.optJSONArray("AudioList");
            for (int i = 0; images != null && i < images.length(); i++)
                block.providerImages.add(storeMedia(q.id, "Image", images.getJSONObject(i).optJSONObject("ImageObject")));
            for (int i = 0; audio != null && i < audio.length(); i++)
                block.providerAudio.add(storeMedia(q.id, "Audio", audio.getJSONObject(i).optJSONObject("AudioObject")));
        }
        if (b.optBoolean("Done") && !b.optBoolean("RetrieveTextBlockRecvd")) {
            need(!block.done && block == ts.blocks.get(ts.blocks.size() - 1), "This block is already closed.");
            block.done = true;
            return o("TextBlockId", newBlock(ts).id);
        }
        int seen = b.optInt("TextBlockRecvdId"), newer = 0;
        Block next = null;
        for (Block x : ts.blocks) {
            if (x.recvdId > seen && (next == null || x.recvdId < next.recvdId)) next = x;
            if (x.id >= block.id && (!x.clientContent.isEmpty() || !x.clientImages.isEmpty() || !x.clientAudio.isEmpty())) newer++;
        }
        JSONObject info = o("NewerBlockCount", newer);
        if (next != null) {
            JSONArray images = new JSONArray(), audio = new JSONArray();
            for (int id : next.clientImages) images.put(o("TextImageId", id));
            for (int id : next.clientAudio) audio.put(o("TextAudioId", id));
            info.put("RecvdData", o("TextBlockRecvdId", next.recvdId, "TextBlockId", next.id, "TypedContent", o("Content", next.clientContent, "Mode", next.mode),
                    "ImageList", images, "AudioList", audio));
        }
        return o("TextBlockId", block.id, "RecvdInfo", info);
    }

    // ------------------------------------------------------------------ /Control/: the customer and the outside world

    private Account accountOf(JSONObject b, Req r) {
        String email = b.has("Email") ? b.optString("Email") : r.query.getOrDefault("Email", "");
        Account a = byEmail(email);
        if (a == null) throw fail(404, 4, "No account uses " + email);
        return a;
    }

    private Request request(Req r) {
        Request q = m_requests.get(r.arg(0));
        if (q == null) throw fail(404, 4, "No such request.");
        return q;
    }

    private Object control(Req r) throws Exception {
        if (r.is("GET", "Account")) {
            Account a = accountOf(new JSONObject(), r);
            JSONArray resets = new JSONArray();
            for (Reset x : m_resets.values()) if (x.accountId == a.id && !x.used) resets.put(o("PwdResetRequestId", x.id, "VerificationCode", x.code));
            return o("Id", a.id, "RegistrationStatusCodeId", a.status, "ValidationCode", a.validationCode, "PasswordResets", resets,
                    "ProviderOnlineStatusCodeId", a.online, "FCMDeviceToken", a.fcmToken, "WEYIDeviceToken", a.weyiDeviceToken,
                    "NotificationId", a.notificationId, "Referrals", new JSONArray(a.referrals.toString()), "Feedback", new JSONArray(a.feedback.toString()),
                    "Evaluations", new JSONArray(a.evaluations.toString()), "Promos", new JSONArray(a.usedPromos));
        }
        if (r.is("POST", "Account/EndSession")) { // the server drops the session, as when it expires
            Account a = accountOf(r.json(), r);
            if (a.token != null) m_tokens.remove(a.token);
            a.token = null;
            return o();
        }
        if (r.is("POST", "AppVersion")) { // the lowest app version the server accepts: above the app's own, it asks for an update
            JSONObject v = m_seed.getJSONObject("AndroidVersion");
            String before = v.getString("Minimum");
            v.put("Minimum", r.json().getString("Minimum"));
            return o("Minimum", before);
        }
        if (r.is("POST", "Push")) {
            JSONObject b = r.json();
            Account a = accountOf(b, r);
            JSONObject push = o("To", a.fcmToken == null ? "" : a.fcmToken, "Data", b.optJSONObject("Data") == null ? new JSONObject() : b.getJSONObject("Data"));
            m_pushes.add(push);
            return push;
        }
        if (r.is("GET", "Push")) {
            JSONArray out = new JSONArray(m_pushes);
            m_pushes.clear();
            return out;
        }
        if (r.is("POST", "Notification")) {
            JSONObject b = r.json();
            Account a = accountOf(b, r);
            JSONObject msg = o("Id", String.valueOf(b.optInt("Id", 1)), "Msg", b.optString("Msg"), "AdditionalInfo", b.optString("AdditionalInfo"));
            return o("Delivered", m_notify.send(a.notificationId, msg));
        }
        if (r.is("GET", "Notification")) {
            JSONArray out = new JSONArray();
            for (String[] c : m_notify.connections()) out.put(o("DeviceToken", c[0], "Acks", Integer.parseInt(c[1])));
            return out;
        }
        if (r.is("POST", "Request")) return o("RequestId", newRequest(r.json()).id);
        if (r.is("GET", "Request/*")) {
            Request q = request(r);
            TextSession ts = m_sessions.get(q.textSessionId);
            JSONArray blocks = new JSONArray();
            if (ts != null) for (Block x : ts.blocks)
                blocks.put(o("TextBlockId", x.id, "Done", x.done, "ProviderContent", x.providerContent, "ProviderImages", new JSONArray(x.providerImages),
                        "ProviderAudio", new JSONArray(x.providerAudio), "ClientContent", x.clientContent));
            JSONObject out = item(q).put("Status", q.status).put("StatusMessage", q.statusMessage).put("ProviderId", q.providerId)
                    .put("AcceptedMethod", q.acceptedMethod).put("Answer", q.answer).put("DPTReason", q.dptReason).put("TextSessionId", q.textSessionId)
                    .put("TextBlocks", blocks).put("VideoParticipants", new JSONArray(q.videoParticipants.toString()));
            if (q.conference != null) out.put("Conference", o("conferenceStatusCodeId", q.conference.status, "participantList", new JSONArray(q.conference.participants.toString())));
            return out;
        }
        if (r.is("POST", "Request/*/Connect")) {
            Request q = request(r);
            need(q.type == 1 && q.status == 1 && q.providerId != 0, "The request has not been accepted.");
            q.status = 2;
            Account p = m_accounts.get(q.providerId);
            if (q.conference != null) {
                Conference c = q.conference;
                c.providerParticipantId = nextId();
                c.participants.add(o("participantId", nextId(), "participantStatusCodeId", 7, "inviterName", "", "participantTypeCodeId", 1,
                        "providerName", "", "clientName", q.clientName, "RegionAbbre", "", "phoneNumber", ""));
                c.participants.add(o("participantId", c.providerParticipantId, "participantStatusCodeId", 7, "inviterName", "", "participantTypeCodeId", 2,
                        "providerName", p.name, "clientName", "", "RegionAbbre", "", "phoneNumber", ""));
                c.status = 2;
                // the voice call itself reaches the app as a call-invite push (the Twilio Voice stand-in's payload)
                q.called = true;
                callPush(q, p, "CallInvite");
            }
            if (q.acceptedMethod == 1) {
                q.videoParticipants.add(videoParticipant("client-" + q.id, q.clientName, 1, 4));
                q.videoParticipants.add(videoParticipant("provider-" + p.id, p.name, 2, 4));
            }
            return o();
        }
        if (r.is("POST", "Request/*/Text")) {
            Request q = request(r);
            need(q.type == 1 && q.status == 2, "The request is not in service.");
            if (q.textSessionId == 0) {
                TextSession ts = new TextSession();
                ts.id = nextId();
                ts.requestId = q.id;
                newBlock(ts);
                m_sessions.put(ts.id, ts);
                q.textSessionId = ts.id;
            }
            return o("TextSessionId", q.textSessionId);
        }
        if (r.is("POST", "Request/*/Message")) {
            Request q = request(r);
            TextSession ts = m_sessions.get(q.textSessionId);
            need(ts != null && !ts.ended, "No text session is open.");
            JSONObject b = r.json();
            Block block = ts.blocks.get(ts.blocks.size() - 1);
            if (b.has("Content")) block.clientContent = b.getString("Content");
            block.mode = b.optString("Mode", LocalTime.now().format(TIME12));
            JSONArray images = b.optJSONArray("Images"), audio = b.optJSONArray("Audio");
            for (int i = 0; images != null && i < images.length(); i++) block.clientImages.add(storeMedia(q.id, "Image", images.getJSONObject(i)));
            for (int i = 0; audio != null && i < audio.length(); i++) block.clientAudio.add(storeMedia(q.id, "Audio", audio.getJSONObject(i)));
            block.recvdId = ++ts.recvdSeq;
            return o("TextBlockId", block.id, "TextBlockRecvdId", block.recvdId);
        }
        if (r.is("POST", "Request/*/Online") || r.is("POST", "Request/*/Offline")) {
            request(r).clientOnline = r.path.endsWith("Online");
            return o();
        }
        if (r.is("POST", "Request/*/Cancel") || r.is("POST", "Request/*/End")) {
            Request q = request(r);
            need(q.status <= 2, "The request has already ended.");
            boolean end = r.path.endsWith("End");
            need(!end || q.status == 2, "The request is not in service.");
            if (!end && q.called) callPush(q, m_accounts.get(q.providerId), "CallCancel");
            q.cancelledByClient = !end;
            finish(q, end ? 4 : 3, end ? "" : r.json().optString("StatusMessage", "The customer cancelled the request."));
            return o();
        }
        if (r.is("POST", "Request/*/Kill")) { // the server (an operator) ends the request: status 5
            Request q = request(r);
            need(q.status <= 2, "The request has already ended.");
            finish(q, 5, r.json().optString("StatusMessage", "The request was ended by the service."));
            return o();
        }
        if (r.is("POST", "Request/*/Answer") || r.is("POST", "Request/*/Hangup")) { // a dialled number answers or a party hangs up
            Request q = request(r);
            need(q.conference != null && q.conference.status != 7, "No call is in progress.");
            JSONObject p = participant(q.conference, r.json().optInt("participantId"));
            if (r.path.endsWith("Answer")) {
                need(p.getInt("participantStatusCodeId") == 1, "This number is not ringing.");
                p.put("participantStatusCodeId", 2);
            } else {
                p.put("participantStatusCodeId", 9);
            }
            conferenceStatus(q.conference);
            if (q.conference.status == 7) finish(q, 4, "");
            return o();
        }
        if (r.is("POST", "Request/*/VideoJoin") || r.is("POST", "Request/*/VideoLeave")) {
            JSONObject p = videoParticipant(request(r), r.json().optString("VideoAccountIdentity"));
            need(p != null, "No such participant.");
            p.put("RequestConferenceSessionVideoStatusCodeId", r.path.endsWith("Join") ? 4 : 6);
            return o();
        }
        throw fail(404, 4, "No such control endpoint: " + r.method + " " + r.path);
    }

    private void callPush(Request q, Account p, String type) {
        m_pushes.add(o("To", p.fcmToken == null ? "" : p.fcmToken, "Data",
                o("VoiceMessage", type, "Caller", q.clientName)));
    }

    private Request newRequest(JSONObject b) throws Exception {
        Request q = new Request();
        q.type = b.optInt("RequestTypeCodeId", 1);
        need(q.type == 1 || q.type == 2, "RequestTypeCodeId is 1 (interpreter) or 2 (text translation).");
        q.method = q.type == 2 ? 0 : b.optInt("ServiceMethodCodeId", 2);
        need(q.type == 2 || (q.method >= 1 && q.method <= 3), "ServiceMethodCodeId is 1, 2 or 3.");
        q.fromLang = b.optInt("FromLanguageId");
        q.toLang = b.optInt("ToLanguageId");
        need(find("Languages", "LanguageId", q.fromLang) != null && find("Languages", "LanguageId", q.toLang) != null && q.fromLang != q.toLang, "Two different known languages are needed.");
        if (b.has("Email")) q.targetId = accountOf(b, null).id;
        q.id = nextId();
        q.clientName = b.optString("ClientName", "Customer " + q.id);
        q.situation = b.optString("Situation", "");
        q.additionalInfo = b.optString("AdditionalInfo", "");
        q.created = System.currentTimeMillis();
        if (q.type == 2) {
            q.content = b.optString("Content");
            need(!q.content.isEmpty(), "A text translation task needs Content.");
            q.textBlockId = nextId();
            q.deadline = q.created + 60_000L * b.optInt("Minutes", m_seed.getInt("DPTMinutes"));
            JSONArray images = b.optJSONArray("Images"), audio = b.optJSONArray("Audio");
            m_requests.put(q.id, q); // media refer to it
            for (int i = 0; images != null && i < images.length(); i++) q.images.add(storeMedia(q.id, "Image", images.getJSONObject(i)));
            for (int i = 0; audio != null && i < audio.length(); i++) q.audio.add(storeMedia(q.id, "Audio", audio.getJSONObject(i)));
        }
        m_requests.put(q.id, q);
        m_listVersion++;
        return q;
    }
}
