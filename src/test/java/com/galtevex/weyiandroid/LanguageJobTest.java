/*
 * Tests choosing the app's display language, both from the start screen and from Settings, and how
 * the splash screen handles an unreachable backend. Each test drives the activities by hand with
 * Robolectric controllers. When the code under test starts another activity, the test confirms the
 * start with started(), pauses the current controller, builds the new activity itself, and resumes
 * the earlier one after the new one finishes. The choice is then read back from the screens'
 * labels, the "Weyi" shared preferences and the bound connection service.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.app;
import static com.galtevex.weyiandroid.AppTestHelper.backend;
import static com.galtevex.weyiandroid.AppTestHelper.bindConnectionService;
import static com.galtevex.weyiandroid.AppTestHelper.click;
import static com.galtevex.weyiandroid.AppTestHelper.clickRow;
import static com.galtevex.weyiandroid.AppTestHelper.newEmail;
import static com.galtevex.weyiandroid.AppTestHelper.provider;
import static com.galtevex.weyiandroid.AppTestHelper.signIn;
import static com.galtevex.weyiandroid.AppTestHelper.started;
import static com.galtevex.weyiandroid.AppTestHelper.ticking;
import static com.galtevex.weyiandroid.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevex.weyiandroid.backend.BackendServer;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.WeyiConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;

/** Job "choose the app language" at the start and in Settings, and the start's labels on a first run and its wait for the backend. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest
{
    /**
     * WeyiUIElementHandler is reached through getInstance, so its state outlives a single test;
     * clearing it before each test keeps labels from an earlier test out.
     */
    @Before
    public void firstRun() throws Exception
    {
        WeyiUIElementHandler.getInstance().resetAllInfo(); // a new install: no labels held, no label file yet
    }

    /**
     * The id must name a TextView, or the cast fails.
     */
    private static String text(android.app.Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingALanguageLoadsItsLabels() throws Exception
    {
        backend();
        // The splash runs first because it loads the labels that the start screen shows.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // started(StartActivity.class) supplies the intent the splash requested, so the start
        // screen opens with the same intent the app gave it.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, started(StartActivity.class)).setup();
        assertEquals("Sign in", text(start.get(), R.id.signinBtn));
        assertEquals("Register", text(start.get(), R.id.registerBtn));
        assertEquals("Select language", text(start.get(), R.id.start_selectlanguage_tv));

        click(start.get().findViewById(R.id.start_selectlanguage_tv));
        // The start screen is only paused, not destroyed, so resume() later shows whether it
        // refreshes its labels on return.
        start.pause();
        SelectLanguageActivity select = Robolectric.buildActivity(SelectLanguageActivity.class, started(SelectLanguageActivity.class)).setup().get();
        ListView list = (ListView) select.findViewById(R.id.select_language_listview);
        // The list fills after setup, hence the wait instead of an immediate check. Two languages
        // are expected, with Spanish in row 1.
        waitUntil("the system languages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Español", list.getAdapter().getItem(1));
        assertEquals("Select language", text(select, R.id.actionbar_center_title));

        clickRow(list, 1);
        waitUntil("the language screen to close", select::isFinishing);
        // The choice is stored as a language code under SystemLanguageCode. The empty default
        // makes a missing value fail the assertion.
        assertEquals("es", app().getSharedPreferences("Weyi", Context.MODE_PRIVATE).getString("SystemLanguageCode", ""));

        // On resume, the same activity instance must show Spanish labels, with nothing rebuilt.
        start.resume();
        assertEquals("Iniciar sesión", text(start.get(), R.id.signinBtn));
        assertEquals("Elija el idioma", text(start.get(), R.id.start_selectlanguage_tv));
    }

    @Test
    public void aLanguageChosenInSettingsShowsOnTheMainPageAtOnce() throws Exception
    {
        backend();
        // The provider account is created and signed in before the main page is built, so the page
        // opens signed in.
        signIn(provider(newEmail(), 999));
        // The bound service is kept so that its systemLanguageId can be checked after each choice.
        WeyiConnection service = bindConnectionService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<MainPageActivityLite> main = Robolectric.buildActivity(MainPageActivityLite.class, started(MainPageActivityLite.class)).setup();
        assertEquals("Preview camera", text(main.get(), R.id.btn_previewself));

        // Row 1 is Spanish and row 0 is English, as the first test's list shows.
        chooseInSettings(main, 1);
        assertEquals("Ver cámara", text(main.get(), R.id.btn_previewself));
        assertEquals("Cambiar", text(main.get(), R.id.btn_change));
        assertEquals("Inicio", text(main.get(), R.id.actionbar_center_title));
        assertEquals(2, service.systemLanguageId); // the service's next requests ask in Spanish
        // The other labels change as soon as the page resumes; this one is polled because it
        // changes only later.
        ticking("the status asked again, in Spanish", () -> text(main.get(), R.id.btn_onoff).equals("Conectado / Desconectado"));

        chooseInSettings(main, 0);
        assertEquals("Preview camera", text(main.get(), R.id.btn_previewself));
        assertEquals(1, service.systemLanguageId);
    }

    /** Gear, Language, the language's row, then back from Settings to the main page. */
    private static void chooseInSettings(ActivityController<MainPageActivityLite> main, int row)
    {
        click(main.get().findViewById(R.id.action_settings));
        main.pause();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup();
        click(settings.get().findViewById(R.id.rel_general_language));
        settings.pause();
        SelectLanguageActivity select = Robolectric.buildActivity(SelectLanguageActivity.class, started(SelectLanguageActivity.class)).setup().get();
        ListView list = (ListView) select.findViewById(R.id.select_language_listview);
        waitUntil("the system languages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        clickRow(list, row);
        waitUntil("the language screen to close", select::isFinishing);
        settings.resume();
        // The action bar's left button is Settings' back button. It must finish Settings before
        // the main page is resumed.
        click(settings.get().findViewById(R.id.actionbar_lft_image_btn));
        assertTrue(settings.get().isFinishing());
        main.resume();
    }

    @Test
    public void splashWaitsForTheBackendToAnswerAgain() throws Exception
    {
        backend();
        // Started on port 0, so the system picks a free port. The port is kept so a server can be
        // started on it again later, once this one is stopped and the URL points nowhere.
        BackendServer down = BackendServer.start(0, 0);
        int port = new URL(down.apiUrl()).getPort();
        // commit() writes synchronously, so the splash created next already reads the dead URL.
        app().getSharedPreferences("Weyi", Context.MODE_PRIVATE).edit().putString("APIurl", down.apiUrl()).commit();
        down.stop();

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialogActivity alert = noNetworkAlert(splash);
        assertEquals("Connection lost", text(alert, R.id.alert_dialog_title_tv));
        assertEquals("The connection to the server was lost.\nPlease try again later.", text(alert, R.id.alert_dialog_msg_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the alert closes once the device has a network
        assertTrue(alert.isFinishing());
        // Resuming the splash makes it try the backend again. With the backend still down, the
        // same alert must be requested again.
        splash.resume();
        noNetworkAlert(splash); // the backend still does not answer: the splash asks again and waits again

        // Starting on the saved port makes the stored API URL answer again.
        BackendServer up = BackendServer.start(port, 0);
        try
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            splash.resume();
            // With the backend answering, the splash must go on to request the start screen.
            started(StartActivity.class);
        }
        finally
        {
            // Stopped in finally so the port is released even when the start screen is never
            // requested.
            up.stop();
        }
    }

    /** The splash's "no network" alert, opened over the splash as the host would. */
    private static AlertDialogActivity noNetworkAlert(ActivityController<SplashActivity> splash)
    {
        Intent intent = started(AlertDialogActivity.class);
        // The flag's default is false, so an alert started without it fails here.
        assertTrue(intent.getBooleanExtra("1013", false));
        // The splash is paused before the alert is built from that same intent, the order a real
        // start over it would follow.
        splash.pause();
        return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
    }
}
