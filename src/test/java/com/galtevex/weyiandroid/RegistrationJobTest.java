/*
 * Walks provider registration through the app's screens under Robolectric and checks each step's
 * outcome on the server through control routes. Screens come from open or from the intent the
 * previous screen started. Results from pickers and dialogs are fed back by hand with
 * receiveResult. One test runs from the splash to the main page with a referral and a gallery
 * photo. One resumes at the server's step, takes a camera photo and cancels. One checks that
 * refused input shows a message and leaves both the screen and the server's status as they were.
 * Private helpers tap, pick list rows, fill fields and read alerts.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Register as a provider, from the start screen to the main page, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest
{
    /**
     * Only the backend is prepared here; each test makes and signs in its own account.
     */
    @Before
    public void setUp() throws Exception
    {
        backend();
    }

    @Test
    public void registersFromTheStartScreenToTheMainPage() throws Exception
    {
        // A fresh address with no account; the only thing the server knows of it is the referral
        // made next by another provider.
        String email = newEmail();
        // Another provider referred this address, so the server asks for a promo code at the end.
        call("POST", "Provider/Referral/ReferNewProvider", provider(newEmail(), 999), new JSONObject().put("Email", email));

        Robolectric.buildActivity(SplashActivity.class).setup();
        StartActivity start = open(StartActivity.class);
        click(start.findViewById(R.id.registerBtn));
        RegistrationActivity reg = open(RegistrationActivity.class);

        // The flag is pressed with raw touch events rather than with click.
        press(reg.findViewById(R.id.register_flag_imageButton));
        Intent pick = started(SelectRegionActivity.class);
        SelectRegionActivity regions = Robolectric.buildActivity(SelectRegionActivity.class, pick).setup().get();
        choose(regions.findViewById(R.id.select_region_listview), "United Kingdom");
        assertTrue(regions.isFinishing());
        // Hands the region picker's result back to registration, which then shows +44 as the
        // prefix.
        shadowOf(reg).receiveResult(pick, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        assertEquals("+44", text(reg, R.id.register_phone_prefix_tv));

        click(reg.findViewById(R.id.register_termsAndConditions_text2));
        // The terms link starts a page whose extra 1008 holds the server's Terms path.
        assertTrue(started(WebViewActivity.class).getStringExtra("1008").contains("/Pages/Terms/"));

        type(reg, R.id.register_emailTextField, email);
        type(reg, R.id.register_phoneTextField, "7700900123");
        type(reg, R.id.register_passwordField, "secret1");
        click(reg.findViewById(R.id.register_nextBtn));
        Intent confirm = started(ConfirmationDialogActivity.class);
        // The confirmation shows the prefix and the number joined by one space.
        assertEquals("+44 7700900123", confirm.getStringExtra("1004"));
        ConfirmationDialogActivity dialog = Robolectric.buildActivity(ConfirmationDialogActivity.class, confirm).setup().get();
        click(dialog.findViewById(R.id.alert_confirm_no_btn)); // in number mode: "send the code"

        Intent codeScreen = started(CodeVerificationActivity.class);
        // Waits half a second of wall time, then checks that no second code screen was started.
        long end = System.currentTimeMillis() + 500;
        waitUntil("a while", () -> System.currentTimeMillis() > end);
        assertNull("the code screen opens once", shadowOf(app()).getNextStartedActivity());
        CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class, codeScreen).setup().get();
        // The code the server generated is read back through the control route and typed in.
        type(verify, R.id.verification_text, account(email).getString("ValidationCode"));
        click(verify.findViewById(R.id.verification_next_btn));

        ProfileActivity profile = open(ProfileActivity.class);
        type(profile, R.id.profile_name_tf, "Ana Lima");
        File photo = new File(app().getCacheDir(), "gallery.png");
        // A blank 40×30 PNG in the cache dir is given as the gallery pick.
        Files.write(photo.toPath(), png());
        Intent gallery = photo(profile, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(profile.findViewById(R.id.profile_next_btn));

        LanguageSkillActivity skills = open(LanguageSkillActivity.class);
        // Each add ends on a newly opened LanguageSkillActivity, so the variable is replaced; only
        // the first add steps back.
        skills = addLanguage(skills, "English", "Native", true);
        skills = addLanguage(skills, "Spanish", "Fluent", false);
        ListView list = (ListView) skills.findViewById(R.id.language_skills_listview);
        waitUntil("two languages listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        click(skills.findViewById(R.id.language_next_btn));

        ServiceActivity services = open(ServiceActivity.class);
        ListView offered = (ListView) services.findViewById(R.id.lv_services);
        // English and Spanish together must yield exactly one service row.
        waitUntil("the English-Spanish service", () -> offered.getAdapter() != null && offered.getAdapter().getCount() == 1);
        click(services.findViewById(R.id.next_service_btn));

        PromoActivity promo = open(PromoActivity.class);
        String code = text(promo, R.id.promo_edit_text);
        // The field comes prefilled because of the referral, and its code starts with R.
        assertTrue(code.startsWith("R"));
        click(promo.findViewById(R.id.finish_button));
        View note = alert(promo);
        assertTrue(((TextView) note.findViewById(R.id.alert_dialog_text)).getText().toString().contains("Ana Test"));
        click(note.findViewById(R.id.alert_first_button));
        started(MainPageActivityLite.class);

        JSONObject server = account(email);
        // Registration ends at status 999, and the prefilled code is stored in upper case.
        assertEquals(999, server.getInt("RegistrationStatusCodeId"));
        assertEquals(code.toUpperCase(), server.getJSONArray("Promos").getString(0));
        // The session token the app stored is used to read the profile back.
        String token = new DataController(app(), null).getSessionToken();
        assertEquals("Ana Lima", call("GET", "Provider", token, null).getString("Name"));
        // A gallery PNG is stored as 1.png.
        assertEquals("1.png", call("GET", "Provider/ProfileImageBase64", token, null).getString("FileName"));
    }

    @Test
    public void restartResumesAtTheServersStepAndCancelReturnsToStart() throws Exception
    {
        String email = newEmail();
        signIn(provider(email, 3)); // the number is confirmed: the profile comes next

        Robolectric.buildActivity(SplashActivity.class).setup();
        ProfileActivity profile = open(ProfileActivity.class);
        profile.onBackPressed(); // asks whether to cancel the registration, and stays until answered
        started(ConfirmationDialogActivity.class);
        // Back only opened the confirmation; with no answer given, the profile screen stays open.
        assertFalse(profile.isFinishing());
        type(profile, R.id.profile_name_tf, "Ana Lima");
        Intent camera = photo(profile, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the URI in EXTRA_OUTPUT, so the resolver is given PNG bytes for it.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(shot, () -> new ByteArrayInputStream(png()));
        // The camera returns RESULT_OK with no data, so the screen has to read the shot from the
        // URI it supplied.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        click(profile.findViewById(R.id.profile_next_btn));
        LanguageSkillActivity skills = open(LanguageSkillActivity.class);
        String token = new DataController(app(), null).getSessionToken();
        // A camera shot is stored as 1.jpg, unlike the gallery's 1.png.
        assertEquals("1.jpg", call("GET", "Provider/ProfileImageBase64", token, null).getString("FileName"));

        click(skills.findViewById(R.id.actionbar_lft_text_btn));
        Intent ask = started(ConfirmationDialogActivity.class);
        ConfirmationDialogActivity dialog = Robolectric.buildActivity(ConfirmationDialogActivity.class, ask).setup().get();
        click(dialog.findViewById(R.id.alert_confirm_yes_btn));
        assertTrue(dialog.isFinishing());
        // The dialog's result goes back to the skills screen, which then opens the start screen.
        shadowOf(skills).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        started(StartActivity.class);
        // Polled until the token the app stores is empty.
        waitUntil("the registration cancelled", () -> new DataController(app(), null).getSessionToken().isEmpty());
        // The control route answers 404 for the address once the registration is cancelled.
        assertEquals(404, account(email).getInt("HttpStatus"));
    }

    @Test
    public void refusedStepsShowTheMessageAndStay() throws Exception
    {
        // An empty e-mail keeps Next hidden; a blank one is refused with the e-mail message.
        ActivityController<RegistrationActivity> screen = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // With the e-mail empty, Next stays invisible even though the phone and password are
        // filled.
        RegistrationActivity reg = screen.get();
        type(reg, R.id.register_emailTextField, "");
        type(reg, R.id.register_phoneTextField, "7700900123");
        type(reg, R.id.register_passwordField, "secret1");
        assertEquals(View.INVISIBLE, reg.findViewById(R.id.register_nextBtn).getVisibility());
        // A single space makes Next visible, and the refusal then uses the label for register_11.
        type(reg, R.id.register_emailTextField, " ");
        click(reg.findViewById(R.id.register_nextBtn));
        assertEquals(label(R.string.register_11), message());
        assertFalse(reg.isFinishing());
        screen.pause().resume(); // back from the alert, what was typed stays
        assertEquals("secret1", text(reg, R.id.register_passwordField));
        assertEquals(" ", text(reg, R.id.register_emailTextField));

        String email = newEmail();
        signIn(provider(email, 2));
        String right = account(email).getString("ValidationCode");
        CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class,
                new Intent(app(), CodeVerificationActivity.class).putExtra("1004", "+1 555")).setup().get();
        // Picks a code that cannot equal the right one: 111111 if the right one happens to be
        // 000000, otherwise 000000.
        type(verify, R.id.verification_text, right.equals("000000") ? "111111" : "000000");
        click(verify.findViewById(R.id.verification_next_btn));
        assertEquals("The validation code is not correct.", message());
        assertFalse(verify.isFinishing());
        // The wrong code leaves the status at 2.
        assertEquals(2, account(email).getInt("RegistrationStatusCodeId"));

        email = newEmail();
        signIn(provider(email, 6));
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        type(promo, R.id.promo_edit_text, "NOSUCHCODE");
        click(promo.findViewById(R.id.finish_button));
        View refused = alert(promo);
        assertEquals("This promo code is not valid.", ((TextView) refused.findViewById(R.id.alert_dialog_text)).getText().toString());
        assertFalse(promo.isFinishing());
        // The invalid promo leaves the status at 6.
        assertEquals(6, account(email).getInt("RegistrationStatusCodeId"));
    }

    /** Adds a language through SelectLanguage > Proficiency > LanguageSetUserName; the first time also steps back once. */
    private static LanguageSkillActivity addLanguage(LanguageSkillActivity skills, String language, String level, boolean stepBack)
    {
        click(skills.findViewById(R.id.ls_account_add_img));
        SelectLanguageActivity select = open(SelectLanguageActivity.class);
        choose(select.findViewById(R.id.select_language_listview), language);
        ProficiencyActivity proficiency = open(ProficiencyActivity.class);
        choose(proficiency.findViewById(R.id.select_proficiency_listview), level);
        LanguageSetUserName user = open(LanguageSetUserName.class);
        if (stepBack)
        {
            // Back from the user-name screen returns to proficiency, which has to be chosen again.
            user.onBackPressed();
            proficiency = open(ProficiencyActivity.class);
            choose(proficiency.findViewById(R.id.select_proficiency_listview), level);
            user = open(LanguageSetUserName.class);
        }
        // The prompt names the chosen language with a space on each side.
        assertTrue(text(user, R.id.username_tv).contains(" " + language + " "));
        type(user, R.id.username_edit, "Ana");
        click(user.findViewById(R.id.username_save_btn));
        // Save opens a new skills screen, and the caller continues with that instance.
        return open(LanguageSkillActivity.class);
    }

    /** Taps the avatar, picks camera (0) or gallery (1), and returns the intent the screen started for its result. */
    private static Intent photo(ProfileActivity profile, int option)
    {
        press(profile.findViewById(R.id.profile_avatar_btn));
        clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), option);
        // The intent the screen started for a result, which the caller answers with receiveResult.
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    private static void press(View v)
    {
        // reach(v) is called first and its result is not used; the touch pair is sent to v at (0,
        // 0) with zero times.
        reach(v);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Waits for the list to fill, then taps the row showing the text. */
    private static void choose(View view, String text)
    {
        ListView list = (ListView) view;
        // Only waits for the list to be non-empty, then scans every row; the first row showing the
        // exact text is clicked, and no match fails the test.
        waitUntil("a row " + text, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = row(list, i);
            // The position is passed as both the position and the id.
            if (shows(row, text)) { list.performItemClick(row, i, i); return; }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View v, String text)
    {
        // Depth-first search for a TextView, or a subclass such as Button or EditText, whose text
        // equals the given one.
        if (v instanceof TextView) return ((TextView) v).getText().toString().equals(text);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The view of the alert fragment the screen shows once the server has answered. */
    private static View alert(FragmentActivity a)
    {
        // Found by the tag Alert Dialog; the test waits because the fragment appears only after
        // the server answers.
        waitUntil("an alert", () -> a.getSupportFragmentManager().findFragmentByTag("Alert Dialog") != null);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Alert Dialog")).getView();
    }

    private static String message()
    {
        // Message under extra 1001 of the next AlertDialogActivity started.
        return started(AlertDialogActivity.class).getStringExtra("1001");
    }

    private static void type(Activity a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String label(int key)
    {
        // Resolves the resource string, then looks it up through stringForKey to get the text to
        // compare with.
        return WeyiUIElementHandler.getInstance().stringForKey(app().getString(key));
    }

    private static JSONObject account(String email) throws Exception
    {
        return call("GET", "/Control/Account?Email=" + email, null, null);
    }

    /**
     * IOException is rethrown unchecked, so that callers, lambdas included, need no handler.
     */
    private static byte[] png() throws RuntimeException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A new TYPE_INT_RGB image has all-zero pixels, so the PNG is black.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        }
        catch (java.io.IOException e) { throw new RuntimeException(e); }
    }
}
