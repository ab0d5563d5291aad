/*
 * Runs the app once under Robolectric with native graphics against an HTTPS API and records where
 * it lands, asserting nothing about the screens. The app's preferences get the API URL first. An
 * account is then optionally registered and signed in through an HTTPS helper, and its token is
 * stored. SplashActivity is built, the last started intent with a component is taken, and that
 * screen is built from it. After a fixed three-second wait, the screen's class, the intent's
 * extras and the visible texts go to a text report and to stdout, and both screens are drawn to
 * PNG files.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.app;
import static com.galtevex.weyiandroid.AppTestHelper.bindConnectionService;
import static com.galtevex.weyiandroid.AppTestHelper.waitUntil;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtevex.weyiandroid.controllers.DataController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Not a test: starts the app as a user would (scripts/run-app.sh; excluded from `mvn test`). SplashActivity runs against the
 * backend at -Dapi, routes, and the screen it reaches is printed (activity and visible texts) into app-screen.txt and drawn
 * into app-screen.png (the splash into app-splash.png) in -Dout. The account: none (a new install), -Dtoken=..., or
 * -Demail=... -Dpassword=... signed in through the API; -Dregister=N first registers that e-mail through the API up to status N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp
{
    /**
     * Paths are appended with no separator, so this base must end in a slash.
     */
    private final String m_api = System.getProperty("api", "https://localhost:8443/API/");
    /**
     * Output directory for the PNGs and the report, target by default.
     */
    private final File m_out = new File(System.getProperty("out", "target"));

    @Test
    public void run() throws Exception
    {
        // commit() writes synchronously, so the values are stored before the splash is built.
        app().getSharedPreferences("Weyi", Context.MODE_PRIVATE).edit()
                .putString("APIurl", m_api).putString("NOTIFICATIONSERVERIP", "localhost").commit();
        String token = System.getProperty("token", "");
        String email = System.getProperty("email", "");
        // An e-mail overrides -Dtoken, because the sign-in's token replaces it.
        if (!email.isEmpty())
        {
            String password = System.getProperty("password", "secret1");
            // Registration runs only when -Dregister is set, and its value is parsed as the target
            // status.
            if (!System.getProperty("register", "").isEmpty()) register(email, password, Integer.parseInt(System.getProperty("register")));
            JSONObject in = call("POST", "Provider/LoginCompany/1", null, new JSONObject().put("Email", email).put("Password", password)
                    .put("SupportNewUrl", true).put("CompanyCode", ""));
            // A null Token fails the run and shows the whole reply.
            if (in.isNull("Token")) fail("sign-in failed: " + in);
            token = in.getString("Token");
        }
        // With no token, the app starts as a fresh install.
        if (!token.isEmpty()) new DataController(app(), null).setSessionToken(token);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "app-splash.png");
        final Intent[] next = new Intent[1];
        // Intents without a component are skipped; of the rest, the last one drained is used.
        waitUntil("the splash to route", () -> { // skips the permission request the splash makes first
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) if (i.getComponent() != null) next[0] = i;
            return next[0] != null;
        });

        bindConnectionService(); // the main page binds WeyiConnection, as in the app's own process
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, next[0]).setup().get();
        long settle = System.currentTimeMillis() + 3000;
        // A fixed three seconds rather than a condition, so replies that come later are not in the
        // report.
        waitUntil("the screen's requests", () -> System.currentTimeMillis() > settle);

        List<String> texts = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), texts);
        StringBuilder report = new StringBuilder("Screen: " + cls.getSimpleName() + "\n");
        // Keys are sorted in a TreeSet so that the report order is stable; an intent without
        // extras gives an empty set.
        for (String key : next[0].getExtras() == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(next[0].getExtras().keySet()))
            report.append("Extra: ").append(key).append(" = ").append(next[0].getExtras().get(key)).append('\n');
        for (String t : texts) report.append("  ").append(t).append('\n');
        report.append("Screenshot: ").append(save(screen, "app-screen.png")).append('\n');
        Files.write(new File(m_out, "app-screen.txt").toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(report);
    }

    private static void texts(View v, List<String> out)
    {
        // Hidden views and their children are skipped, and newlines become spaces so that each
        // text fills one report line.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private String save(Activity a, String name) throws Exception
    {
        View root = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // Measures and lays out the window at the configured size, 360×640 dp at xhdpi, which is
        // 720×1280 px, before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        File file = new File(m_out, name);
        AppTestHelper.draw(root, file);
        return file.getAbsolutePath();
    }

    /** Registers the e-mail through the API up to the status (as the registration screens would), unless it is taken. */
    private void register(String email, String password, int status) throws Exception
    {
        // The phone number comes from the e-mail's hash, so an address always gets the same one:
        // 5550000000 plus |hash % 10000000|, which adds at most 9999999.
        JSONObject r = call("POST", "Provider/Register/1", null, new JSONObject().put("Email", email).put("RegionId", 222)
                .put("MobilePhone", String.valueOf(5550000000L + Math.abs(email.hashCode() % 10000000))).put("Password", password).put("CountryCode", "US"));
        if (r.isNull("Token")) return; // taken: sign in to the account as it is
        String t = r.getString("Token");
        // Steps build on each other: 2 requests a code, 3 confirms it, 4 sets the name to the part
        // before @, 5 and 6 add languages 1 and 2, and 999 finishes.
        if (status >= 2)
        {
            String code = call("POST", "Provider/MobileNumber/Validate", t, null).getString("ValidationCode");
            if (status >= 3) call("PUT", "Provider/MobileNumber/Confirm", t, new JSONObject().put("ValidationCode", code));
        }
        if (status >= 4) call("PUT", "Provider/Name", t, new JSONObject().put("Name", email.replaceAll("@.*", "")));
        for (int lang = 1; lang <= 2 && status >= 4 + lang; lang++)
            call("POST", "Provider/Language/", t, new JSONObject().put("LanguageId", lang).put("ProficiencyCodeId", lang).put("UserName", "Ana"));
        if (status >= 999) call("PUT", "Provider/Register/Done", t, null);
    }

    private JSONObject call(String method, String path, String token, JSONObject body) throws Exception
    {
        // The URL is cast to HttpsURLConnection, so the base must be an https URL.
        HttpsURLConnection c = (HttpsURLConnection) new URL(m_api + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        if (token != null) c.setRequestProperty("WEYIToken", token);
        c.setDoOutput(true);
        // Every call writes a JSON body, {} when there is none.
        try (OutputStream out = c.getOutputStream()) { out.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8)); }
        // Replies with status 400 or above are read from the error stream, so their JSON is
        // returned instead of raising an exception.
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream())
        {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
