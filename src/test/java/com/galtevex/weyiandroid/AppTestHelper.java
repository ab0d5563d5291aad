package com.galtevex.weyiandroid;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;

import com.galtevex.weyiandroid.backend.BackendServer;
import com.galtevex.weyiandroid.libs.WeyiConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shared by the job tests: the backend stand-in on this machine, the app's preferences pointed at it, the customer's side
 * through the server's /Control/ interface, and waiting on the main looper while the app's requests run.
 */
public final class AppTestHelper
{
    private static BackendServer server;
    private static int people;

    private AppTestHelper() {}

    /**
     * Starts the backend stand-in once and points APIurl and NOTIFICATIONSERVERIP at it. Call in each test's set-up.
     * It also begins with a fresh LocalBroadcastManager, as a new process would: the support library's one is a static
     * singleton, which would hand this test's broadcasts to screens that earlier tests left resumed.
     */
    public static BackendServer backend() throws Exception
    {
        if (server == null) server = BackendServer.start(0);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app().getSharedPreferences("Weyi", Context.MODE_PRIVATE).edit()
                .putString("APIurl", server.apiUrl()).putString("NOTIFICATIONSERVERIP", server.notificationHost()).commit();
        return server;
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    public static String newEmail()
    {
        return "provider" + (++people) + "-" + System.nanoTime() + "@example.org";
    }

    /** A call to the server as another client would make it: "/Control/..." for the customer's side, else under /API/. */
    public static JSONObject call(String method, String path, String token, Object body) throws Exception
    {
        String url = path.startsWith("/") ? server.apiUrl().replace("/API/", "") + path : server.apiUrl() + path;
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        if (token != null) c.setRequestProperty("WEYIToken", token);
        if (body != null)
        {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream())
        {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject out = text.startsWith("[") ? new JSONObject().put("List", new org.json.JSONArray(text)) : new JSONObject(text);
            return out.put("HttpStatus", code);
        }
    }

    /** Registers a provider through every step to status 999 (or stops at the given status) and returns its token. */
    public static String provider(String email, int upToStatus) throws Exception
    {
        String t = call("POST", "Provider/Register/1", null, new JSONObject().put("Email", email).put("RegionId", 222)
                .put("MobilePhone", String.valueOf(5550000000L + people)).put("Password", "secret1").put("CountryCode", "US")).getString("Token");
        if (upToStatus >= 2)
        {
            String code = call("POST", "Provider/MobileNumber/Validate", t, null).getString("ValidationCode");
            if (upToStatus >= 3) call("PUT", "Provider/MobileNumber/Confirm", t, new JSONObject().put("ValidationCode", code));
        }
        if (upToStatus >= 4) call("PUT", "Provider/Name", t, new JSONObject().put("Name", "Ana Test"));
        if (upToStatus >= 5) call("POST", "Provider/Language/", t, new JSONObject().put("LanguageId", 1).put("ProficiencyCodeId", 1).put("UserName", "Ana"));
        if (upToStatus >= 6) call("POST", "Provider/Language/", t, new JSONObject().put("LanguageId", 2).put("ProficiencyCodeId", 2).put("UserName", "Ana"));
        if (upToStatus >= 999) call("PUT", "Provider/Register/Done", t, null);
        return t;
    }

    /** A registered provider, online on the server, signed in: the main page the splash routes it to. */
    public static MainPageActivityLite onlineMainPage(String email) throws Exception
    {
        String token = provider(email, 999);
        call("PUT", "Provider/OnlineStatus/1", token, new JSONObject().put("ProviderOnlineStatusCodeId", 1));
        signIn(token);
        bindConnectionService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        return open(MainPageActivityLite.class);
    }

    /** Signs the app in with a token, as the sign-in answer does. */
    public static void signIn(String token)
    {
        new com.galtevex.weyiandroid.controllers.DataController(app(), null).setSessionToken(token);
    }

    /** Runs the main looper until the condition holds, while the app's AsyncTasks talk to the server. */
    public static void waitUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    /** As waitUntil, but the main looper's clock moves on too, so the app's timed polls (every 2 or 3 s) come round. */
    public static void ticking(String what, BooleanSupplier condition)
    {
        waitUntil(what, () -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static final List<Intent> seen = new ArrayList<>();

    /** Waits for the app to start the given activity and returns the intent; fails on the ones started instead. */
    public static Intent started(Class<? extends Activity> cls)
    {
        final Intent[] found = new Intent[1];
        seen.clear();
        try
        {
            waitUntil(cls.getSimpleName(), () -> {
                for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
                {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) { found[0] = i; return true; }
                    seen.add(i);
                }
                return false;
            });
        }
        catch (AssertionError e)
        {
            fail("no " + cls.getSimpleName() + " started; started instead: " + seen);
        }
        return found[0];
    }

    /** Opens the activity the app started next, as the host would. */
    public static <T extends Activity> T open(Class<T> cls)
    {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** Clicks the view as a user would: only once it is shown and on the screen (see reach). */
    public static void click(View v)
    {
        reach(v).performClick();
    }

    /**
     * Fails unless a user can see and reach the view: shown, in the top window (where a tap goes) once a passing window
     * such as a progress dialog has gone, and inside its window once a scroll view has brought it in (as the user's own
     * scrolling would). With -Dscreens=DIR (and -Drobolectric.graphicsMode=NATIVE) it also draws the
     * window into DIR, so the screens that the tests pass through can be looked at.
     */
    public static View reach(View v)
    {
        assertTrue(name(v) + " is not shown", v.isShown());
        if (!onTop(v)) waitUntil(name(v) + " in the top window: it lies under another window", () -> onTop(v));
        if (!whole(v))
        {   // not whole on screen yet: scroll it in and let the window lay itself out (a frame); a view that is already
            // whole on screen is taken as it is, before the app's next update can replace it (a list's new adapter)
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        if (System.getProperty("screens") != null) draw(v.getRootView(), name(v));
        assertTrue(name(v) + " is outside the screen", v.getWidth() > 0 && v.getGlobalVisibleRect(new Rect()));
        return v;
    }

    /** The list's row at that position as the list shows it, scrolled to as a user would, once no other window covers it. */
    public static View row(AdapterView<?> list, int position)
    {
        View[] row = new View[1];
        BooleanSupplier shown = () -> row[0] != null && whole(row[0]) && onTop(row[0]);
        do waitUntil("row " + position + " shown whole in the list, in the top window", () -> {
            if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) list.setSelection(position);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            row[0] = list.isLayoutRequested() ? null : list.getChildAt(position - list.getFirstVisiblePosition());
            if (row[0] != null && !whole(row[0])) row[0].requestRectangleOnScreen(new Rect(0, 0, row[0].getWidth(), row[0].getHeight()), true);
            return shown.getAsBoolean();
        });
        while (!shown.getAsBoolean()); // the wait's last run of the looper can hide the list or replace the row: look again
        return reach(row[0]);
    }

    /**
     * Whether a tap goes to the view's window: the last shown root view of WindowManagerGlobal, leaving out finished activities'.
     * An activity's own window lies under its dialogs, also under those shown again before it (a restored dialog fragment).
     */
    public static boolean onTop(View v)
    {
        return v.getRootView() == topWindow();
    }

    private static View topWindow()
    {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        View base = null;
        Context baseOwner = null;
        for (int i = names.length - 1; i >= 0; i--)
        {
            View root = windows.getRootView(names[i]);
            Context owner = root.getContext();
            try
            {   // an activity's or a dialog's decor view: the context of its window
                Field window = root.getClass().getDeclaredField("mWindow");
                window.setAccessible(true);
                owner = ((Window) window.get(root)).getContext();
            }
            catch (ReflectiveOperationException popup) { }
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            boolean finished = owner instanceof Activity && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed());
            if (root.getVisibility() != View.VISIBLE || finished) continue;
            boolean activity = ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            if (base == null && !activity) return root;
            if (base == null) { base = root; baseOwner = owner; }
            else if (!activity && owner == baseOwner) return root;
        }
        return base;
    }

    static boolean whole(View v)
    {
        Rect seen = new Rect();
        return v.isShown() && v.getWidth() > 0 && v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight();
    }

    /** Taps the list's row at that position. */
    public static void clickRow(AdapterView<?> list, int position)
    {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    private static String name(View v)
    {
        return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
    }

    private static int drawn;

    private static void draw(View root, String name)
    {
        draw(root, new File(System.getProperty("screens"), String.format("%03d-%s.png", ++drawn, name)));
    }

    /** Draws the window as it is laid out into a PNG file. */
    static void draw(View root, File file)
    {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        catch (java.io.IOException e) { throw new RuntimeException(e); }
    }

    /** Closes the script page that covers a call screen, as a user does to reach the call's controls. */
    public static void closeScript(MainPageActivityLite page)
    {
        ticking("the script page", () -> resumed(page, "scriptViewDialogFragment"));
        click(fragment(page, "scriptViewDialogFragment").getView().findViewById(R.id.webview_dialog_close_btn));
        ticking("the script page closed", () -> fragment(page, "scriptViewDialogFragment") == null);
    }

    public static Fragment fragment(MainPageActivityLite page, String tag)
    {
        return page.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static boolean resumed(MainPageActivityLite page, String tag)
    {
        Fragment f = fragment(page, tag);
        return f != null && f.isResumed();
    }

    /** Makes bindService hand out a running WeyiConnection, as the app's own process would. */
    public static WeyiConnection bindConnectionService()
    {
        WeyiConnection service = Robolectric.setupService(WeyiConnection.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WeyiConnection.class), service.onBind(new Intent()));
        return service;
    }
}
