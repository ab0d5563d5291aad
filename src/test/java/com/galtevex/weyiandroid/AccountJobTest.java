/*
 * Drives the provider's account jobs through the app's own screens under Robolectric and checks
 * each outcome on screen and on the server through AppTestHelper.call. Before each test, setUp
 * registers a fresh provider up to status 999 and keeps its token. Each step clicks or types, then
 * waits for the activity the app starts and builds the next screen from that intent, so screens
 * come up in the order a user meets them. Paths starting with "/Control/" reach the account's own
 * records, such as reset codes or ending a session; token calls under the API read what the
 * provider sees.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The account jobs from the login screen and from Settings > Account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest
{
    /**
     * Reset by setUp before each test; the forgotten-password test replaces email with its own
     * address, so account() and status() follow that one.
     */
    private String email;
    private String token;

    @Before
    public void setUp() throws Exception
    {
        // backend() must come first: it points the app's preferences at the server that provider()
        // then registers with, and newEmail gives each test an unused address on that shared
        // server.
        backend();
        email = newEmail();
        token = provider(email, 999);
    }

    // ---- helpers

    private static String label(int key)
    {
        // Looks up the resource's text and hands it to WeyiUIElementHandler as a key, so the
        // expected text is what the app itself would display for that key.
        return WeyiUIElementHandler.getInstance().stringForKey(app().getString(key));
    }

    private static void type(Activity a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id)
    {
        // Goes through AppTestHelper.click, which fails unless the view is shown, in the top
        // window and whole on screen.
        AppTestHelper.click(a.findViewById(id));
    }

    /** Waits for the app's alert and returns its message. */
    private static String alert()
    {
        return started(AlertDialogActivity.class).getStringExtra("1001");
    }

    private JSONObject account() throws Exception
    {
        // The leading slash sends this to the /Control/ side without a token; the answer includes
        // the account's PasswordResets.
        return call("GET", "/Control/Account?Email=" + email, null, null);
    }

    private int status(String pwd) throws Exception
    {
        // Tries a sign-in and keeps only the HTTP status. call reads the error body for codes of
        // 400 and up, so a refused password returns 400 instead of throwing.
        return call("POST", "Provider/LoginCompany/1", null, new JSONObject().put("Email", email).put("Password", pwd)).getInt("HttpStatus");
    }

    private AccountActivity openAccount()
    {
        // Signing in only stores the token; the account screen is then reached from Settings as a
        // user would reach it.
        signIn(token);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.rel_account);
        return open(AccountActivity.class);
    }

    private static byte[] png(int w, int h)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap saved as lossless PNG. Only its size matters: width 7 marks the
        // server's photo and width 9 the one picked from the gallery.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int shownWidth(AccountActivity a)
    {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.account_profile_image)).getDrawable();
        // -1 while no drawable is set, which never matches a real width, so waitUntil keeps
        // polling; the cast assumes the image view holds a BitmapDrawable.
        return d == null ? -1 : d.getBitmap().getWidth();
    }

    private static int count(Activity a, int id)
    {
        ListView list = (ListView) a.findViewById(id);
        // -1 before any adapter is set, which stays distinct from an empty list's 0.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    // ---- jobs

    @Test
    public void aForgottenPasswordIsResetByCodeAndTheNewOneSignsIn() throws Exception
    {
        email = "provider-" + System.nanoTime() + "@studio.design"; // a top-level domain of more than four letters
        provider(email, 999);
        AppTestHelper.click(Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.signinBtn));
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_forgotPassword_tv);
        ActivityController<ForgotPasswordActivity> screen = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup();
        ForgotPasswordActivity forgot = screen.get();
        type(forgot, R.id.verification_emailTextField, email);
        screen.pause().resume(); // another app in between: the typed address still enables Next
        click(forgot, R.id.nextBtn);
        // Row 0 of the chooser dialog is the e-mail route.
        clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0); // by e-mail
        Intent sent = started(RequestResetPasswordActivity.class);
        // The first PasswordResets entry is the request just made; the app must pass its id on to
        // the reset page.
        JSONObject reset = account().getJSONArray("PasswordResets").getJSONObject(0);
        assertEquals(reset.getInt("PwdResetRequestId"), sent.getIntExtra("1011", 0));
        RequestResetPasswordActivity page = Robolectric.buildActivity(RequestResetPasswordActivity.class, sent).setup().get();

        type(page, R.id.reset_request_verification_code_TextField, reset.getString("VerificationCode"));
        type(page, R.id.reset_request_new_password_TextField, "better22");
        // The new and confirm fields differ (better22 against better23), so the mismatch alert
        // pw_reset_14 comes before any code check.
        type(page, R.id.reset_request_confirm_password_TextField, "better23");
        click(page, R.id.actionbar_rt_text_btn);
        assertEquals(label(R.string.pw_reset_14), alert());

        // A code certain to be wrong: "111111" when the real code is "000000", otherwise "000000".
        type(page, R.id.reset_request_verification_code_TextField, "000000".equals(reset.getString("VerificationCode")) ? "111111" : "000000");
        type(page, R.id.reset_request_confirm_password_TextField, "better22");
        click(page, R.id.actionbar_rt_text_btn);
        assertEquals("The verification code is not correct.", alert());

        // The real code with matching passwords completes the reset, and the app goes on to
        // LoginActivity.
        type(page, R.id.reset_request_verification_code_TextField, reset.getString("VerificationCode"));
        click(page, R.id.actionbar_rt_text_btn);
        login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        type(login, R.id.login_emailTextField, email);
        type(login, R.id.login_passwordField, "better22");
        click(login, R.id.login_signinBtn);
        // Signing in with the new password reaches SplashActivity, and the old secret1 is then
        // refused with 400.
        started(SplashActivity.class);
        assertEquals(400, status("secret1"));
    }

    @Test
    public void theSignedInProviderChangesThePassword() throws Exception
    {
        AccountActivity account = openAccount();
        click(account, R.id.rel_account_reset_password);
        ActivityController<ResetPasswordActivity> screen = Robolectric.buildActivity(ResetPasswordActivity.class, started(ResetPasswordActivity.class)).setup();
        ResetPasswordActivity reset = screen.get();
        type(reset, R.id.new_password_TextField, "better22");
        // The two fields differ only in case; the assertion below shows the comparison is
        // case-sensitive.
        type(reset, R.id.confirm_password_TextField, "Better22");
        click(reset, R.id.actionbar_rt_text_btn);
        Intent mismatch = started(AlertDialogActivity.class);
        assertEquals(label(R.string.pw_reset_14), mismatch.getStringExtra("1001"));
        screen.pause(); // the alert covers the screen until its OK
        click(Robolectric.buildActivity(AlertDialogActivity.class, mismatch).setup().get(), R.id.alert_dialog_ok_btn);
        // Resuming after the alert's OK brings the reset screen back to the foreground before it
        // is typed into again.
        screen.resume();

        type(reset, R.id.confirm_password_TextField, "better22");
        click(reset, R.id.actionbar_rt_text_btn);
        Intent success = started(SuccessDialogActivity.class);
        assertEquals(label(R.string.pw_reset_15), success.getStringExtra("1007"));
        // Beyond the success dialog, the app starts no other activity.
        assertNull("one alert", shadowOf(app()).getNextStartedActivity());
        click(Robolectric.buildActivity(SuccessDialogActivity.class, success).setup().get(), R.id.success_dialog_ok_btn);
        assertEquals(400, status("secret1"));
        assertEquals(200, status("better22"));
        // The change leaves no "password" key in the Weyi_Provider preferences.
        assertFalse("no password kept on the device", app().getSharedPreferences("Weyi_Provider", Context.MODE_PRIVATE).contains("password"));
    }

    @Test
    public void theAccountShowsTheServersPhotoAndUploadsOneFromTheGallery() throws Exception
    {
        // A 7 by 5 photo is put on the server before the screen opens, so the screen has to fetch
        // it to show width 7.
        call("POST", "Provider/ProfileImageBase64/", token, new JSONObject().put("FileName", "1.png").put("MimeType", ".png")
                .put("ImageData", Base64.encodeToString(png(7, 5), Base64.NO_WRAP)));
        AccountActivity account = openAccount();
        waitUntil("the server's photo", () -> shownWidth(account) == 7);

        File picked = new File(app().getCacheDir(), "picked.png");
        // The picked image is written to the cache dir and handed back below as a file Uri in the
        // gallery's result.
        try (FileOutputStream out = new FileOutputStream(picked)) { out.write(png(9, 3)); }
        View image = account.findViewById(R.id.account_profile_image);
        // reach checks the image can be touched before a down and up touch pair taps it, used here
        // in place of performClick.
        reach(image);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Row 1 of the chooser dialog is the gallery.
        clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1); // gallery
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick intent as a gallery would, with RESULT_OK and the file's Uri.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image shows at once, before its upload finishes.
        assertEquals(9, shownWidth(account));
        waitUntil("the upload", () -> {
            try
            {
                // Reads the stored thumbnail back. Any exception counts as not yet;
                // decodeByteArray returns null for data it cannot decode, so the getWidth call
                // then fails and the loop keeps waiting.
                byte[] data = Base64.decode(call("GET", "Provider/ProfileImageBase64?Thumb=Y", token, null).optString("ImageData"), Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(data, 0, data.length).getWidth() == 9;
            }
            catch (Exception e) { return false; }
        });
    }

    @Test
    public void theNameRowOpensTheNameEditorWhichSavesToTheServer() throws Exception
    {
        AccountActivity account = openAccount();
        click(account, R.id.rel_account_name);
        ResetNameActivity name = open(ResetNameActivity.class);
        type(name, R.id.name_TextField, "Ana Renamed");
        click(name, R.id.actionbar_rt_text_btn);
        // Saving closes the editor at once, so the server write is checked afterwards by polling.
        assertTrue(name.isFinishing());
        waitUntil("the new name", () -> {
            try { return "Ana Renamed".equals(call("GET", "Provider", token, null).getString("Name")); }
            catch (Exception e) { return false; }
        });
    }

    @Test
    public void languageSkillsAreListedAddedAndRemovedFromTheAccount() throws Exception
    {
        AccountActivity account = openAccount();
        click(account, R.id.rel_account_language_skill);
        LanguageSkillActivity skills = open(LanguageSkillActivity.class);
        // Two skills are expected because provider() adds LanguageId 1 and 2 at status 6 and
        // above.
        waitUntil("the list", () -> count(skills, R.id.language_skills_listview) == 2);

        click(skills, R.id.ls_account_add_img);
        SelectLanguageActivity select = open(SelectLanguageActivity.class);
        ListView languages = (ListView) select.findViewById(R.id.select_language_listview);
        waitUntil("the languages to select", () -> languages.getAdapter() != null && languages.getCount() > 0);
        // The first language offered is chosen; its text is later looked for in the server's list.
        String picked = (String) languages.getItemAtPosition(0);
        clickRow(languages, 0);
        ProficiencyActivity proficiency = open(ProficiencyActivity.class);
        ListView levels = (ListView) proficiency.findViewById(R.id.select_proficiency_listview);
        waitUntil("the levels", () -> levels.getAdapter() != null && levels.getCount() > 0);
        clickRow(levels, 0);
        LanguageSetUserName user = open(LanguageSetUserName.class);
        type(user, R.id.username_edit, "Ana3");
        click(user, R.id.username_save_btn);
        // After the username is saved, the app comes back to a new LanguageSkillActivity.
        LanguageSkillActivity again = open(LanguageSkillActivity.class);
        waitUntil("three languages", () -> count(again, R.id.language_skills_listview) == 3);
        JSONArray onServer = call("GET", "Provider/Language", token, null).getJSONArray("List");
        assertEquals(3, onServer.length());
        // A plain text search of the server's JSON list for the picked language's name.
        assertTrue(onServer.toString().contains(picked));

        // row waits until the first row is whole on screen before its remove button is clicked.
        AppTestHelper.click(row((ListView) again.findViewById(R.id.language_skills_listview), 0).findViewById(R.id.add_language_remove_btn));
        waitUntil("two languages", () -> count(again, R.id.language_skills_listview) == 2);
        assertEquals(2, call("GET", "Provider/Language", token, null).getJSONArray("List").length());
    }

    @Test
    public void theEligibleServicesAreTheServers() throws Exception
    {
        AccountActivity account = openAccount();
        click(account, R.id.rel_account_service);
        ServiceSettingActivity services = open(ServiceSettingActivity.class);
        // The expected count comes from the server and must be above zero.
        int expected = call("GET", "Provider/Service", token, null).getJSONArray("List").length();
        assertTrue(expected > 0);
        waitUntil("the services", () -> count(services, R.id.lv_services) == expected);
    }

    @Test
    public void signingOutEndsTheSessionAndOpensTheLogin() throws Exception
    {
        signIn(token);
        File company = new File(app().getFilesDir(), "Companyen.json");
        // Company data written ahead of time, so sign-out can be seen deleting it.
        try (FileOutputStream out = new FileOutputStream(company)) { out.write("{}".getBytes()); }
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.rel_logout);
        started(LoginActivity.class);
        assertFalse(company.exists());
        DataController data = new DataController(app(), null);
        // Reads the stored session token through a fresh DataController until it is empty.
        waitUntil("the token cleared", () -> data.getSessionToken().isEmpty());
        // The server now answers the old token with 403, so sign-out also ended the session there.
        assertEquals(403, call("GET", "Provider", token, null).getInt("HttpStatus"));
    }

    @Test
    public void aLostSessionAlertsAndLeadsToTheStart() throws Exception
    {
        signIn(token);
        // Ends the session on the server while the app still holds the token.
        call("POST", "/Control/Account/EndSession", null, new JSONObject().put("Email", email));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.rel_account);
        open(AccountActivity.class); // asks for the photo
        Intent i = started(AlertDialogActivity.class);
        // The alert's intent must carry the boolean extra "1015" set to true; its OK then leads to
        // StartActivity.
        assertTrue(i.getBooleanExtra("1015", false));
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, i).setup().get();
        click(alert, R.id.alert_dialog_ok_btn);
        started(StartActivity.class);
    }
}
