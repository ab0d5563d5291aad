package com.galtevex.weyiandroid.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/** The backend stand-in's own rules: registration states, codes, token loss, schedule ranges, promo codes. */
public class BackendServerTest {
    private static BackendServer server;
    private static int people;

    @BeforeClass
    public static void up() throws Exception { server = BackendServer.start(0, 0); }

    @AfterClass
    public static void down() { server.stop(); }

    private static String lastBody;

    private static int call(String method, String path, String token, String body) throws Exception {
        String base = path.startsWith("/") ? server.apiUrl().replace("/API/", "") : server.apiUrl();
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        if (token != null) c.setRequestProperty("WEYIToken", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            lastBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return code;
    }

    private static JSONObject json() throws Exception { return new JSONObject(lastBody); }

    private static int state(String token) throws Exception {
        call("GET", "Provider", token, null);
        return json().getInt("RegistrationStatusCodeId");
    }

    private static String register(String email) throws Exception {
        assertEquals(200, call("POST", "Provider/Register/1", null,
                "{\"Email\":\"" + email + "\",\"RegionId\":222,\"MobilePhone\":\"5551234567\",\"Password\":\"secret1\",\"CountryCode\":\"CN\"}"));
        return json().getString("Token");
    }

    /** A provider through every registration step, signed in, with its token. */
    private static String provider(String email) throws Exception {
        String t = register(email);
        call("POST", "Provider/MobileNumber/Validate", t, null);
        call("PUT", "Provider/MobileNumber/Confirm", t, "{\"ValidationCode\":\"" + json().getString("ValidationCode") + "\"}");
        call("PUT", "Provider/Name", t, "{\"Name\":\"Ana\"}");
        call("POST", "Provider/Language/", t, "{\"LanguageId\":1,\"ProficiencyCodeId\":1,\"UserName\":\"Ana\"}");
        call("POST", "Provider/Language/", t, "{\"LanguageId\":2,\"ProficiencyCodeId\":2,\"UserName\":\"Ana\"}");
        assertEquals(200, call("PUT", "Provider/Register/Done", t, null));
        return t;
    }

    private static String email() { return "p" + (++people) + "@example.org"; }

    @Test
    public void registrationMovesThroughItsStatesInOrder() throws Exception {
        String t = register(email());
        assertEquals(1, state(t));
        call("POST", "Provider/MobileNumber/Validate", t, null);
        String code = json().getString("ValidationCode");
        assertEquals(2, state(t));
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(400, call("PUT", "Provider/MobileNumber/Confirm", t, "{\"ValidationCode\":\"" + wrong + "\"}"));
        assertEquals(2, state(t));
        assertEquals(200, call("PUT", "Provider/MobileNumber/Confirm", t, "{\"ValidationCode\":\"" + code + "\"}"));
        assertEquals(3, state(t));
        assertEquals(400, call("PUT", "Provider/Register/Done", t, null));
        call("PUT", "Provider/Name", t, "{\"Name\":\"Ana\"}");
        assertEquals(4, state(t));
        call("POST", "Provider/Language/", t, "{\"LanguageId\":1,\"ProficiencyCodeId\":1,\"UserName\":\"Ana\"}");
        assertEquals(5, state(t));
        call("POST", "Provider/Language/", t, "{\"LanguageId\":3,\"ProficiencyCodeId\":2,\"UserName\":\"Ana\"}");
        assertEquals(6, state(t));
        call("POST", "Provider/LanguageDelete", t, "{\"LanguageId\":3}");
        assertEquals(5, state(t));
        assertEquals(400, call("PUT", "Provider/Register/Done", t, null));
        call("POST", "Provider/Language/", t, "{\"LanguageId\":3,\"ProficiencyCodeId\":2,\"UserName\":\"Ana\"}");
        assertEquals(200, call("PUT", "Provider/Register/Done", t, null));
        assertEquals(999, state(t));
    }

    @Test
    public void aTokenIsLostBySigningInElsewhereAndBySigningOut() throws Exception {
        String mail = email(), first = provider(mail);
        assertEquals(200, call("POST", "Provider/LoginCompany/1", null, "{\"Email\":\"" + mail + "\",\"Password\":\"secret1\",\"SupportNewUrl\":true,\"CompanyCode\":\"\"}"));
        String second = json().getString("Token");
        assertEquals(403, call("PUT", "Provider/Name", first, "{\"Name\":\"Bo\"}"));
        assertEquals(2, json().getInt("Id"));
        assertEquals(200, call("PUT", "Provider/Name", second, "{\"Name\":\"Bo\"}"));
        call("POST", "Provider/Logout/", second, null);
        assertEquals(403, call("GET", "Provider/Language", second, null));
        assertEquals(2, json().getInt("Id"));
    }

    @Test
    public void aPasswordResetCodeWorksOnceAndOnlyWhenRight() throws Exception {
        String mail = email();
        provider(mail);
        call("POST", "Provider/PasswordResetRequest/1", null, "{\"Email\":\"" + mail + "\",\"NotificationOptionCodeId\":2,\"SupportNewUrl\":true,\"CompanyCode\":\"\"}");
        int id = json().getInt("PwdResetRequestId");
        call("GET", "/Control/Account?Email=" + mail, null, null);
        String code = json().getJSONArray("PasswordResets").getJSONObject(0).getString("VerificationCode");
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(400, call("POST", "Provider/PasswordReset/1", null, "{\"PwdResetRequestId\":" + id + ",\"VerificationCode\":\"" + wrong + "\",\"Pwd\":\"another1\"}"));
        assertEquals(200, call("POST", "Provider/PasswordReset/1", null, "{\"PwdResetRequestId\":" + id + ",\"VerificationCode\":\"" + code + "\",\"Pwd\":\"another1\"}"));
        assertEquals(400, call("POST", "Provider/PasswordReset/1", null, "{\"PwdResetRequestId\":" + id + ",\"VerificationCode\":\"" + code + "\",\"Pwd\":\"third11\"}"));
        assertEquals(400, call("POST", "Provider/LoginCompany/1", null, "{\"Email\":\"" + mail + "\",\"Password\":\"secret1\"}"));
        assertEquals(200, call("POST", "Provider/LoginCompany/1", null, "{\"Email\":\"" + mail + "\",\"Password\":\"another1\"}"));
    }

    @Test
    public void scheduleRangesAreCheckedAndShapeTheDay() throws Exception {
        String t = provider(email());
        SimpleDateFormat d = new SimpleDateFormat("MM/d/yyyy", Locale.US);
        Calendar cal = Calendar.getInstance();
        String today = d.format(cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = d.format(cal.getTime());
        String range = "{\"FromDate_Local\":\"%s\",\"ToDate_Local\":\"%s\",\"AvailableCodeId\":1,\"DaysCodeId\":1,\"HoursCodeId\":4,"
                + "\"FromTime_Local\":\"%s\",\"ToTime_Local\":\"%s\",\"NotAvailableForTheRest\":false}";
        assertEquals(400, call("POST", "Provider/WorkingSchedule", t, String.format(range, yesterday, today, "09:00 AM", "05:00 PM")));
        assertEquals(400, call("POST", "Provider/WorkingSchedule", t, String.format(range, today, today, "05:00 PM", "09:00 AM")));
        assertEquals(200, call("POST", "Provider/WorkingSchedule", t, String.format(range, today, today, "09:00 AM", "05:00 PM")));
        call("GET", "Provider/WorkingSchedule/Today", t, null);
        JSONArray slots = json().getJSONArray("ScheduleList").getJSONObject(0).getJSONArray("ScheduleList");
        assertEquals(3, slots.length());
        assertEquals("09:00 AM - 05:00 PM", slots.getJSONObject(1).getString("HourRange"));
        assertEquals(1, slots.getJSONObject(1).getInt("AvailableCodeId"));
        call("POST", "Provider/TodayScheduleChange/2", t, null); // not available today
        call("GET", "Provider/WorkingSchedule", t, null);
        JSONObject first = json().getJSONArray("ScheduleList").getJSONObject(0);
        assertEquals(1, first.getJSONArray("ScheduleList").length());
        assertEquals(2, first.getJSONArray("ScheduleList").getJSONObject(0).getInt("AvailableCodeId"));
    }

    @Test
    public void promoCodesAreCheckedForValidityExpiryAndReuse() throws Exception {
        String referrer = provider(email()), mail = email();
        call("POST", "Provider/Referral/ReferNewProvider", referrer, "{\"Email\":\"" + mail + "\"}");
        call("GET", "Provider/URL/ReferNewProvider", referrer, null);
        String code = json().getString("URL").replaceAll(".*Code=", "");
        String t = register(mail);
        call("GET", "Provider/PromoCode", t, null);
        assertTrue(json().getBoolean("Required"));
        assertEquals(code, json().getString("PromoCode"));
        assertEquals(400, call("POST", "Provider/PromoCode", t, "{\"Content\":\"NOSUCHCODE\"}"));
        assertEquals(400, call("POST", "Provider/PromoCode", t, "{\"Content\":\"SPRING2019\"}"));
        assertEquals(400, call("POST", "Provider/PromoCode", referrer, "{\"Content\":\"" + code + "\"}"));
        assertEquals(200, call("POST", "Provider/PromoCode", t, "{\"Content\":\"" + code + "\"}"));
        assertTrue(json().getString("Content").contains("Ana"));
        assertEquals(400, call("POST", "Provider/PromoCode", t, "{\"Content\":\"" + code + "\"}"));
    }
}
