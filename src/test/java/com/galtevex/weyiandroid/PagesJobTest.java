/*
 * Drives the provider app's secondary screens under Robolectric and checks each one against what
 * the backend's API or control routes report. Each test starts with its own signed-in provider.
 * Screens are built with buildActivity, often from the intent the previous click started, so the
 * tests follow one screen to the next by hand. waitUntil polls for work done off the main thread,
 * and several polls also advance the main looper so that timed callbacks fire. The rating test
 * needs a request accepted, connected and ended before RatingActivity appears. The banner test
 * raises the server's minimum app version and restores it in finally.
 */
package com.galtevex.weyiandroid;

import static com.galtevex.weyiandroid.AppTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Rating a session, feedback, legal, FAQ, balance, referral QR code, store links and banners against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobTest {

    /**
     * The provider's address and session token, made in setUp; api() sends the token with each
     * GET.
     */
    private String email, token;

    /**
     * Runs before each test, so no test shares an account: provider(email, 999) yields a token for
     * the new address and signIn hands it to the app.
     */
    @Before
    public void setUp() throws Exception {
        backend();
        email = newEmail();
        token = provider(email, 999);
        signIn(token);
    }

    /**
     * Creates, starts and resumes the activity through setup() with no intent, for screens a test
     * enters directly rather than from a click.
     */
    private static <T extends Activity> T screen(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The address the page loaded; then the user leaves it with Back. */
    private static String url(Activity a) {
        // The URL is read before Back, because Back finishes the page; the calling screen's next
        // click then opens a fresh page.
        String url = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
        a.onBackPressed();
        return url;
    }

    /**
     * A GET sent with the test's token, returning one string field of the JSON reply, which is the
     * value the screen should have used.
     */
    private String api(String path, String field) throws Exception {
        return call("GET", path, token, null).getString(field);
    }

    private void rate(RatingBar bar, float stars) throws InterruptedException {
        Thread.sleep(250); // the screen drops rating changes closer than 200 ms to the previous one
        bar.setRating(stars);
    }

    /** A finger's tap on the given star. */
    private static void tap(RatingBar bar, int star) {
        // Centre of the wanted star across the content width: with paddings 10 and 10, width 220
        // and 5 stars, star 2 gives 10 + 200 × 1.5 / 5 = 70.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (star - 0.5f) / bar.getNumStars();
        long now = SystemClock.uptimeMillis();
        // DOWN goes to the view reach(bar) returns and UP goes to the bar itself; both share one
        // timestamp and sit at half height, so the pair reads as a single tap.
        reach(bar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // The rating, truncated to int, must equal the star tapped, which proves that x landed on
        // that star.
        assertEquals(star, (int) bar.getRating());
    }

    /**
     * The session's request is accepted from the main list, then connected and ended through
     * control routes; only after that is RatingActivity expected.
     */
    @Test
    public void ratingAfterASessionPostsTheScoresAndShowsTheFollowUpPage() throws Exception {
        // Bound before the main page is built, because the status poll that reaches the session's
        // end runs through the connection.
        bindConnectionService();
        MainPageActivityLite main = screen(MainPageActivityLite.class);
        // Sets the provider's online status to code 1 before the request is posted.
        call("PUT", "Provider/OnlineStatus/1", token, new JSONObject().put("ProviderOnlineStatusCodeId", 1));
        int id = call("POST", "/Control/Request", null, new JSONObject().put("RequestTypeCodeId", 1).put("ServiceMethodCodeId", 3)
                .put("FromLanguageId", 1).put("ToLanguageId", 2).put("ClientName", "Bo").put("Email", email)).getInt("RequestId");
        ListView requests = (ListView) main.findViewById(R.id.lv_main_content);
        // Idling the main looper for a second on each poll lets posted refreshes run; the list
        // must show exactly the one request.
        waitUntil("the request in the list", () -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return requests.getAdapter() != null && requests.getAdapter().getCount() == 1; });
        click(row(requests, 0).findViewById(R.id.imv_accept));
        // requestField reads 0 until the server has recorded a ProviderId for the request.
        waitUntil("accepted", () -> requestField(id, "ProviderId") != 0);
        call("POST", "/Control/Request/" + id + "/Connect", null, null);
        call("POST", "/Control/Request/" + id + "/End", null, null);

        // The rating screen is built from the intent the app started after End, found while the
        // looper keeps advancing.
        RatingActivity r = Robolectric.buildActivity(RatingActivity.class, startedWhileTicking(RatingActivity.class)).setup().get();
        ListView list = (ListView) r.findViewById(R.id.rating_listview);
        // Three rows must appear; the third row's title is then compared with the third
        // EvalQuestion entry, which checks their order.
        waitUntil("the questions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        JSONArray questions = call("GET", "Provider/Task/EvalQuestion", token, null).getJSONArray("List");
        assertEquals(questions.getJSONObject(2).getString("Question"),
                ((android.widget.TextView) row(list, 2).findViewById(R.id.rating_title)).getText().toString());
        // Rows 0 to 2 get 2, 1 and 3 stars through rate(), so that each change clears the 200 ms
        // gap; these are later compared with the posted answers.
        int[] stars = {2, 1, 3};
        for (int i = 0; i < 3; i++) rate((RatingBar) reach(row(list, i).findViewById(R.id.rating_ratingBar)), stars[i]);
        // Two quick taps on the first bar: the second one counts, on the label and in what is posted.
        TextView label = (TextView) row(list, 0).findViewById(R.id.rating_text);
        // The label text for two stars, captured before the taps.
        String twoStars = label.getText().toString();
        // Opens the gap after the last rate() call, so that the tap to 5 is taken at all.
        Thread.sleep(250);
        tap((RatingBar) row(list, 0).findViewById(R.id.rating_ratingBar), 5);
        tap((RatingBar) row(list, 0).findViewById(R.id.rating_ratingBar), 2);
        // If the 5 had stuck, the label would no longer read as twoStars.
        assertEquals(twoStars, label.getText().toString());
        click(r.findViewById(R.id.rating_next_button));

        // Built from the intent that Next started; by this point the answers must already be on
        // the server.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
        JSONArray evaluations = call("GET", "/Control/Account?Email=" + email, null, null).getJSONArray("Evaluations");
        JSONArray answers = evaluations.getJSONObject(0).getJSONArray("Answers");
        // Answers keep row order, so answer i must hold stars[i]: 2, 1, 3, which average to 2.
        for (int i = 0; i < 3; i++) assertEquals(stars[i], answers.getJSONObject(i).getInt("Score"));
        assertEquals(id, evaluations.getJSONObject(0).getInt("RequestId"));
        // Expected HTML read from stubs/backend/seed.json, resolved against the working directory.
        String followUp = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/backend/seed.json")), "UTF-8"))
                .getString("EvalFollowUpHtml"); // the server's answer to an average below EvalFollowUpBelow
        // The page receives the HTML through loadDataWithBaseURL rather than through a URL load.
        assertEquals(followUp, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        // The right action-bar button must open the main page and finish this one.
        click(page.findViewById(R.id.actionbar_rt_text_btn));
        started(MainPageActivityLite.class);
        assertTrue(page.isFinishing());
    }

    /** Like started(), with the clock running, so the connection's status poll reaches the session's end. */
    private static Intent startedWhileTicking(Class<?> cls) {
        // A one-element array so that the lambda can record a match; every started intent is
        // drained on each pass, and the last match wins.
        Intent[] found = {null};
        waitUntil(cls.getSimpleName(), () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Intents for other screens are consumed and dropped.
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The checked exception is wrapped so that the call can sit inside a waitUntil lambda.
     */
    private static int requestField(int id, String field) {
        try { return call("GET", "/Control/Request/" + id, null, null).getInt(field); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void feedbackIsPostedAndAnEmptyTextIsRefused() throws Exception {
        click(screen(AboutActivity.class).findViewById(R.id.about_feedback_app));
        FeedbackActivity f = open(FeedbackActivity.class);
        EditText field = (EditText) f.findViewById(R.id.feedbackTextField);
        // With the field empty, the action-bar send button is hidden, so the bottom send button is
        // what submits and gets refused.
        assertFalse(f.findViewById(R.id.actionbar_rt_text_btn).getVisibility() == View.VISIBLE);
        click(f.findViewById(R.id.send_feedback_btn));
        Intent refused = started(AlertDialogActivity.class);
        // The refusal carries a non-empty message under extra 1001.
        assertTrue(refused.getStringExtra("1001").length() > 0);

        field.setText("The app works well.");
        // Once any text is entered, the action-bar button shows.
        assertEquals(View.VISIBLE, f.findViewById(R.id.actionbar_rt_text_btn).getVisibility());
        click(f.findViewById(R.id.actionbar_rt_text_btn));
        started(SuccessDialogActivity.class);
        // Exactly one stored entry, so the refused attempt posted nothing.
        JSONArray kept = call("GET", "/Control/Account?Email=" + email, null, null).getJSONArray("Feedback");
        assertEquals(1, kept.length());
        assertEquals("The app works well.", kept.getJSONObject(0).getString("Content"));
    }

    @Test
    public void everyPageOpensTheUrlTheServerGave() throws Exception {
        click(screen(AboutActivity.class).findViewById(R.id.about_legal_app));
        // Kept as a controller so that the legal screen can be paused after its pages have been
        // checked.
        ActivityController<LegalActivity> legal = Robolectric.buildActivity(LegalActivity.class, started(LegalActivity.class)).setup();
        click(legal.get().findViewById(R.id.legal_privacy_app));
        // Each page must load the Content or URL field of its matching API route.
        assertEquals(api("Provider/Link/Privacy/1", "Content"), url(open(WebViewActivity.class)));
        click(legal.get().findViewById(R.id.legal_terms_app));
        assertEquals(api("Provider/Link/Terms/1", "Content"), url(open(WebViewActivity.class)));
        legal.pause(); // the host pauses a screen another one covers

        SettingActivity settings = screen(SettingActivity.class);
        click(settings.findViewById(R.id.rel_faq));
        // FAQ and transaction history open in FAQWebViewActivity, not in WebViewActivity.
        assertEquals(api("Provider/FAQURL/android/1", "Content"), url(open(FAQWebViewActivity.class)));
        click(settings.findViewById(R.id.rel_transaction));
        assertEquals(api("Provider/ProviderTransactionHistoryUrl", "URL"), url(open(FAQWebViewActivity.class)));

        click(settings.findViewById(R.id.rel_balance));
        BalanceActivity balance = open(BalanceActivity.class);
        // The balance screen reuses the legal screen's button ids for its history and payment
        // links.
        click(balance.findViewById(R.id.legal_privacy_app));
        assertEquals(api("Provider/URL/TransactionHistory", "URL"), url(open(WebViewActivity.class)));
        click(balance.findViewById(R.id.legal_terms_app));
        assertEquals(api("Provider/URL/Payment", "URL"), url(open(WebViewActivity.class)));
    }

    @Test
    public void referralQrCodeHoldsTheServersUrlAndIsSavedOnATap() throws Exception {
        click(screen(SettingActivity.class).findViewById(R.id.rel_recommend));
        click(open(ReferralActivity.class).findViewById(R.id.referral_qrcode_layout));
        ReferQRCodeActivity qr = open(ReferQRCodeActivity.class);
        ImageButton code = (ImageButton) qr.findViewById(R.id.qrcode_ref_qrcode_ibtn);
        // The code is drawn after the screen is up, so the test waits until the button holds a
        // bitmap drawable.
        waitUntil("the QR code", () -> code.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        // ARGB pixels row by row with stride w, the layout that RGBLuminanceSource takes.
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                java.util.Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText(); // the app's own drawing: no search for the code
        // The decoded text must be the ReferNewProvider URL from the API.
        assertEquals(api("Provider/URL/ReferNewProvider", "URL"), text);

        click(code);
        click(qr.findViewById(R.id.qrcode_ref_save_btn));
        // Tapping the code, then Save, must leave exactly one insert, and it must go into external
        // images.
        assertEquals(1, shadowOf(qr.getContentResolver()).getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(qr.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void storeLinksAndRotatingBanners() throws Exception {
        // A market: link with this build's application id; both the rate button and the update
        // prompt must open it.
        String store = "market://details?id=" + BuildConfig.APPLICATION_ID;
        click(screen(AboutActivity.class).findViewById(R.id.about_rate_app));
        assertEquals(store, shadowOf(app()).getNextStartedActivity().getDataString());

        // the server now asks for a newer app than this one, which the connection checks once when it starts
        String minimum = call("POST", "/Control/AppVersion", null, new JSONObject().put("Minimum", "99.0")).getString("Minimum");
        // Whatever happens, finally puts back the Minimum that the POST returned.
        try {
            bindConnectionService();
            MainPageActivityLite main = screen(MainPageActivityLite.class);
            WebView banner = (WebView) main.findViewById(R.id.urlView);
            JSONArray urls = call("GET", "Provider/URL/Banner/1", token, null).getJSONArray("URLs");
            String first = urls.getJSONObject(0).getString("URL"), second = urls.getJSONObject(1).getString("URL");
            // The banner view must load the first URL and then move on to the second, with a
            // second of looper time on each poll.
            waitUntil("the first banner", () -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return first.equals(shadowOf(banner).getLastLoadedUrl()); });
            waitUntil("the second banner", () -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return second.equals(shadowOf(banner).getLastLoadedUrl()); });

            java.util.List<android.support.v4.app.Fragment> shown = main.getSupportFragmentManager().getFragments();
            // The update prompt must be the newest fragment on the main page.
            waitUntil("the update prompt", () -> !shown.isEmpty() && shown.get(shown.size() - 1) instanceof AlertDialogFragment);
            // Drains the intents started so far, so that the next one read is the prompt's.
            while (shadowOf(app()).getNextStartedActivity() != null) { }
            click(((AlertDialogFragment) shown.get(shown.size() - 1)).getDialog().findViewById(R.id.alert_first_button));
            assertEquals(store, shadowOf(app()).getNextStartedActivity().getDataString());
        } finally {
            call("POST", "/Control/AppVersion", null, new JSONObject().put("Minimum", minimum));
        }
    }
}
