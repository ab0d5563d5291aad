/*
 * Shows the provider's referral QR code. onCreate registers a local broadcast receiver for the
 * referral result and asks WeyiBusiness for the code string. On the complete broadcast, showQRCode
 * encodes that string into a 700-pixel bitmap in an image button; on the failed broadcast the
 * image and hint are hidden. Tapping the image opens a save/cancel panel, and Save writes the
 * bitmap to the gallery. Views are bound again on every onResume, and the receiver lives from
 * onCreate to onDestroy.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.Provider;
import com.galtevex.weyiandroid.libs.QRgenerator;
import com.galtevex.weyiandroid.libs.WeyiBusiness;
import com.galtevex.weyiandroid.libs.WeyiPreference;
import com.galtevex.weyiandroid.utils.CapturePhotoUtils;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class ReferQRCodeActivity extends CustomActionBarActivity implements View.OnClickListener {
    // Tracker - Analytics
    private Tracker mTracker;
    /**
     * Joined with screenName to give the analytics screen name "Activity~ReferQRCode" sent on
     * every resume.
     */
    private String screenType = "Activity~";
    private String screenName = "ReferQRCode";

    private Context mContext;
    private Provider provider;
    private WeyiBusiness business;
    private DataController dCTRL;
    private WeyiPreference pref;
    private TextView provider_name_tv, provider_email_tv, save_info_tv;
    private ImageButton qr_code;
    private Button save_btn, cancel_btn;
    private LinearLayout ll_choice;

    /**
     * Last bitmap built by showQRCode; it stays null until a complete broadcast arrives, or if
     * encoding failed, and Save then writes nothing.
     */
    private Bitmap receivedQRCode;

    private int toolbarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        // Replaces the process-wide default handler and passes in the one installed before, so
        // each creation wraps whatever handler was current at that moment.
        Thread.setDefaultUncaughtExceptionHandler(
                new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        // The application context, not the activity, backs DataController's first argument, the
        // preferences and WeyiBusiness.
        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, this);
        pref = new WeyiPreference(mContext);

        business = new WeyiBusiness(mContext, this);

        // The two actions here must match the strings compared in m_QRcode_receiver, or a result
        // is dropped silently.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtevex.weyiandroid.provider.referralComplete");
        filter.addAction("com.galtevex.weyiandroid.provider.referralFailed");

        // Registered here and unregistered in onDestroy, so a result that arrives while this
        // screen is paused is still received. Keep the two calls paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_QRcode_receiver, filter);

        // This only starts the request. The result is expected as one of the two broadcasts
        // registered just above. LocalBroadcastManager keeps no sticky broadcasts, so one sent
        // before that registration is lost.
        business.getReferralQRcodeString();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Set Language
        if(WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, (dCTRL.getSystemLanguageCode() + ".json"));
        }

        // Toolbar first, then views; setView ends by hiding the choice panel, so any open panel is
        // closed on each resume.
        setToolbar();
        setView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_QRcode_receiver);

        super.onDestroy();
    }

    /**
     * super finishes this screen, then ReferralActivity is started again because it finished
     * itself when it opened this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, ReferralActivity.class));
        finish();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_refer_qrcode;
    }

    /**
     * Binds the views, fills in the provider's name and e-mail from preferences, and sets
     * localised button labels. The QR image gets its click listener only in showQRCode, so the
     * panel cannot open before a code has arrived.
     */
    private void setView() {
        ll_choice = (LinearLayout) findViewById(R.id.qrcode_ref_choice_layout);

        provider_name_tv = (TextView) findViewById(R.id.qrcode_ref_provider_name_tv);
        provider_email_tv = (TextView) findViewById(R.id.qrcode_ref_provider_email_tv);
        save_info_tv = (TextView) findViewById(R.id.qrcode_ref_save_info_tv);

        qr_code = (ImageButton) findViewById(R.id.qrcode_ref_qrcode_ibtn);

        save_btn = (Button) findViewById(R.id.qrcode_ref_save_btn);
        cancel_btn = (Button) findViewById(R.id.qrcode_ref_cancel_btn);

        try {
            // A failure here is logged as non-fatal, and provider keeps whatever value it had
            // before.
            provider = pref.getPreferences();
        } catch (Exception e) {
            logExceptions(e, null, false, false);
        }

        if(provider.m_name != null) {
            provider_name_tv.setText(provider.m_name);
        }

        if(provider.m_email != null) {
            provider_email_tv.setText(provider.m_email);
        }

        // The string resource is used as a key into WeyiUIElementHandler's loaded language table,
        // not shown directly.
        save_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.save_image_label)));
        cancel_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)));

        save_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(this);

        removeChoiceLayout();
    }

    private void setToolbar() {
        // Set ActionBar title
        toolbarHeight = getToolbarHeight();
        setLeftImageBtn(R.drawable.ic_action_back_small);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ur_qrcocd_cap)), toolbarHeight);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_lft_image_btn :
                startActivity(new Intent(this, ReferralActivity.class));
                finish();
                break;
            case R.id.qrcode_ref_cancel_btn :
                removeChoiceLayout();

                break;
            case R.id.qrcode_ref_qrcode_ibtn :
                setupChoiceLayout();

                break;
            case R.id.qrcode_ref_save_btn :
                // Saves only when a bitmap exists; the panel is closed in either case.
                if(receivedQRCode != null) {
                    Toast.makeText(this, "Saved to Gallery", Toast.LENGTH_SHORT).show();

                    CapturePhotoUtils.insertImage(getContentResolver(), receivedQRCode, "WEYI QRCode Capture",
                            "WEYI QRCode Capture");
                }

                removeChoiceLayout();

                break;
        }
    }

    /**
     * Shows the panel and enables its buttons; removeChoiceLayout reverses both.
     */
    private void setupChoiceLayout() {
        ll_choice.setVisibility(LinearLayout.VISIBLE);

        save_btn.setEnabled(true);
        cancel_btn.setEnabled(true);
    }

    private void removeChoiceLayout() {
        // INVISIBLE keeps the panel's space in the layout, and disabling the buttons stops clicks
        // on hidden controls.
        ll_choice.setVisibility(LinearLayout.INVISIBLE);

        save_btn.setEnabled(false);
        cancel_btn.setEnabled(false);
    }

    /**
     * Both actions are tested separately. Failure hides the image and hint text, and neither is
     * made visible again here. Both branches use views that setView assigns.
     */
    private BroadcastReceiver m_QRcode_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.referralComplete")) {
                showQRCode();
            }
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.referralFailed")) {
                qr_code.setVisibility(View.INVISIBLE);
                save_info_tv.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void showQRCode() {
        // The string is read from WeyiBusiness only after the complete broadcast, which signals
        // that it is ready.
        receivedQRCode = generateQRCode(business.getQrCodeString());

        qr_code.setImageBitmap(receivedQRCode);
        qr_code.setOnClickListener(this);

        save_info_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.click_save)));
    }

    /**
     * Encodes contents as a 700 by 700 QR code through QRgenerator; on a WriterException it logs
     * the error and returns null.
     */
    private Bitmap generateQRCode(String contents) {
        Bitmap bitmap = null;
        int qr_size = 700;

        QRgenerator qrGenerator = new QRgenerator(contents, null,
                "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
                qr_size);

        try {
            bitmap = qrGenerator.encodeAsBitmap();
        } catch (WriterException e) {
            logExceptions(e, null, false, false);
        }

        return bitmap;
    }

    /**
     * Picks the log text from extraMsg and cont. A null, empty or single-space extraMsg logs the
     * exception message. With cont false, extraMsg replaces that message. With cont true, both are
     * kept, for example "desc: msg\n(CONT): retry". Every branch then sends an analytics exception
     * hit with the given fatal flag.
     */
    private void logExceptions(Exception e, String extraMsg, boolean cont, boolean fatal) {
        if(extraMsg == null || extraMsg.equalsIgnoreCase("") || extraMsg.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(),
                    'e', "Weyi-ReferQRCodeActi", true);
        } else {
            if(!cont) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + extraMsg,
                        'e', "Weyi-ReferQRCodeActi", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage()
                                + "\n(CONT): " + extraMsg,
                        'e', "Weyi-ReferQRCodeActi", true);
            }
        }

        // Tracker - Analytics
        mTracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                        .setFatal(fatal)
                        .build()
        );
    }
}
