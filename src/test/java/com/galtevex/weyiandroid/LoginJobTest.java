/*
 * Exercises signing in from the app's first screen, and the referral screen that sends an
 * invitation by e-mail and by text message. loginFromSplash follows the path a user takes: the
 * splash, the start screen and its sign-in button, then the login screen, each opened through
 * open(). The sign-in tests check the activities and alerts that the login screen asks to start.
 * The referral test checks what the backend stored for the account, through its control API.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Signing in from the start of the app, and sending a referral by e-mail and by text. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest
{
    @Before
    public void setUp() throws Exception
    {
        backend();
    }

    /**
     * Sets the field's text directly, as typing would, with no focus or key events.
     */
    private static void type(Activity a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The splash is set up only for its effects. The start and login screens are then built from
     * the activities the app requested.
     */
    private static LoginActivity loginFromSplash()
    {
        Robolectric.buildActivity(SplashActivity.class).setup();
        StartActivity start = open(StartActivity.class);
        click(start.findViewById(R.id.signinBtn));
        return open(LoginActivity.class);
    }

    @Test
    public void aProviderSignsInFromTheStartAndLandsOnTheMainPage() throws Exception
    {
        String email = newEmail();
        // The account exists on the server before the login screen is opened.
        provider(email, 999);
        LoginActivity login = loginFromSplash();
        type(login, R.id.login_emailTextField, email);
        type(login, R.id.login_passwordField, "secret1");
        click(login.findViewById(R.id.login_signinBtn));
        // Building the splash from the intent the login requested lets it carry on to the main
        // page, as it would after a real sign-in.
        Robolectric.buildActivity(SplashActivity.class, started(SplashActivity.class)).setup();
        started(MainPageActivityLite.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndAnEmptyFieldIsRefused() throws Exception
    {
        String email = newEmail();
        provider(email, 999);
        LoginActivity login = loginFromSplash();
        type(login, R.id.login_emailTextField, email);
        // The password is left empty here. The alert's text is the label looked up with the key
        // pw_reset_17, not a reply from the server.
        click(login.findViewById(R.id.login_signinBtn));
        assertEquals(WeyiUIElementHandler.getInstance().stringForKey(login.getString(R.string.pw_reset_17)),
                started(AlertDialogActivity.class).getStringExtra("1001"));

        type(login, R.id.login_passwordField, "wrong-one");
        click(login.findViewById(R.id.login_signinBtn));
        // This time the wrong password reaches the server, and the alert shows the server's error
        // text as it comes.
        assertEquals("The email or password is not correct.", started(AlertDialogActivity.class).getStringExtra("1001"));
        // The alert was the last start requested, so the login screen did not go on to the splash.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aReferralByEmailAndByTextReachesTheServer() throws Exception
    {
        String email = newEmail();
        signIn(provider(email, 999));
        Robolectric.buildActivity(SplashActivity.class).setup(); // the app's start: it loads the screens' labels
        click(Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.rel_recommend));
        ReferralActivity referral = open(ReferralActivity.class);
        // The targets pair with the send buttons by index: the address goes through the e-mail
        // button, the phone number through the text button.
        String[] sent = {"friend@example.org", "5551234567"};
        int[] buttons = {R.id.referral_email_btn, R.id.referral_text_btn};
        for (int k = 0; k < 2; k++)
        {
            // Each round goes back through the send layout, because the previous round ended with
            // back from the send screen.
            click(referral.findViewById(R.id.referral_send_ref_layout));
            click(referral.findViewById(buttons[k]));
            SendReferralActivity send = open(SendReferralActivity.class);
            type(send, R.id.send_referral_field, sent[k]);
            click(send.findViewById(R.id.send_referral_send_btn));
            TextView result = (TextView) send.findViewById(R.id.send_referral_result_tv);
            // The result label becomes visible once the send completes. The field must also be
            // cleared by then.
            waitUntil("the referral sent", () -> result.getVisibility() == View.VISIBLE);
            assertEquals("", ((EditText) send.findViewById(R.id.send_referral_field)).getText().toString());
            send.onBackPressed();
        }
        // The account's Referrals array holds both entries in the order they were sent, and the
        // phone number is stored with the region US.
        JSONArray referrals = call("GET", "/Control/Account?Email=" + email, null, null).getJSONArray("Referrals");
        assertEquals(2, referrals.length());
        assertEquals("friend@example.org", referrals.getJSONObject(0).getString("Email"));
        assertEquals("5551234567", referrals.getJSONObject(1).getString("MobilePhone"));
        assertEquals("US", referrals.getJSONObject(1).getString("RegionAbbreviation"));
    }
}
