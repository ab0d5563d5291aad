/*
 * Referral menu. It shows the app version, a send-referral row that opens an e-mail/text choice
 * panel, and a row leading to the QR code screen. E-mail or text starts SendReferralActivity with
 * the "ReferralType" extra set to "email" or "text" and keeps this screen in the back stack. The
 * QR row finishes this screen, and ReferQRCodeActivity restarts it on back. popupChoiceLayout and
 * closeChoiceLayout swap which controls are enabled, so either the two rows or the panel buttons
 * take taps, not both.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class ReferralActivity extends CustomActionBarActivity implements View.OnClickListener {
    // Tracker - Analytics
    private Tracker mTracker;
    /**
     * Joined with screenName to give the analytics screen name "Activity~Referral".
     */
    private String screenType = "Activity~";
    private String screenName = "Referral";

    private Context mContext;
    private TextView ref_version, ref_send, ref_qrcode, ref_info;
    private RelativeLayout rl_send, rl_qrcode, rl_info;
    private LinearLayout ll_choice;
    private Button email_btn, text_btn, cancel_btn;

    private DataController dCTRL;

    private int toolbarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        // Replaces the process-wide default handler and wraps the previous one, as each activity
        // here does in onCreate.
        Thread.setDefaultUncaughtExceptionHandler(
                new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, this);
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

        // setView runs on every resume, so the panel is closed and labels are refreshed each time
        // the screen returns.
        setToolbar();
        setView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_referral;
    }

    /**
     * Binds views, sets localised labels and listeners, and shows the version name. The version
     * name falls back to "0.0.0" if the package lookup fails.
     */
    private void setView() {
        String appVersionName = "0.0.0";
        try {
            String initStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // Keeps only the text before the first hyphen, for example "1.4.2-release" gives
            // "1.4.2".
            int index = initStr.indexOf("-");
            appVersionName = initStr.substring(0, index);
        } catch (PackageManager.NameNotFoundException e) {
            logExceptions(e, null, false, false);
        }

        rl_send = (RelativeLayout) findViewById(R.id.referral_send_ref_layout);
        rl_qrcode = (RelativeLayout) findViewById(R.id.referral_qrcode_layout);
        rl_info = (RelativeLayout) findViewById(R.id.referral_info_layout);

        ll_choice = (LinearLayout) findViewById(R.id.referral_choice_layout);

        ref_version = (TextView) findViewById(R.id.referral_version_label);
        ref_send = (TextView) findViewById(R.id.referral_send_ref_tv);
        ref_qrcode = (TextView) findViewById(R.id.referral_qrcode_tv);
        ref_info = (TextView) findViewById(R.id.referral_info_tv);

        email_btn = (Button) findViewById(R.id.referral_email_btn);
        text_btn = (Button) findViewById(R.id.referral_text_btn);
        cancel_btn = (Button) findViewById(R.id.referral_cancel_btn);

        // The localised version title and the trimmed version name are joined with no separator.
        ref_version.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.version_title)) + appVersionName);
        ref_send.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.send_referral_label)));
        ref_qrcode.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.ur_qrcode_label)));
        ref_info.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.refer_info_android)));
        email_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.send_email_label)));
        text_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.send_text_label)));
        cancel_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)));

        // Only the send and QR rows take clicks; the info row is display only.
        rl_send.setOnClickListener(this);
        rl_qrcode.setOnClickListener(this);

        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(this);

        email_btn.setOnClickListener(this);
        text_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        closeChoiceLayout();
    }

    private void setToolbar() {
        // Set ActionBar title
        toolbarHeight = getToolbarHeight();
        setLeftImageBtn(R.drawable.ic_action_back_small);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.m_refer_title)), toolbarHeight);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_lft_image_btn :
                // Only finishes, unlike ReferQRCodeActivity's back handling, which also starts
                // another screen.
                finish();
                break;
            case R.id.referral_cancel_btn :
                closeChoiceLayout();
                break;
            case R.id.referral_email_btn :
                // The panel is closed before SendReferralActivity starts, so it is already shut
                // when the user comes back.
                closeChoiceLayout();

                Intent intent_email = new Intent(this, SendReferralActivity.class);
                intent_email.putExtra("ReferralType", "email");
                startActivity(intent_email);
                break;
            case R.id.referral_qrcode_layout :
                // This screen finishes here; ReferQRCodeActivity starts a new one when the user
                // goes back.
                startActivity(new Intent(this, ReferQRCodeActivity.class));
                finish();
                break;
            case R.id.referral_send_ref_layout :
                popupChoiceLayout();
                break;
            case R.id.referral_text_btn :
                closeChoiceLayout();

                Intent intent_text = new Intent(this, SendReferralActivity.class);
                intent_text.putExtra("ReferralType", "text");
                startActivity(intent_text);
                break;
        }
    }

    /**
     * Hides the info row with GONE so the panel can take its space, and disables both rows while
     * the panel's buttons are live.
     */
    private void popupChoiceLayout() {
        rl_info.setVisibility(View.GONE);
        ll_choice.setVisibility(LinearLayout.VISIBLE);

        rl_send.setEnabled(false);
        rl_qrcode.setEnabled(false);

        email_btn.setEnabled(true);
        text_btn.setEnabled(true);
        cancel_btn.setEnabled(true);
    }

    /**
     * The exact inverse of popupChoiceLayout; setView calls it so every resume starts with the
     * panel closed.
     */
    private void closeChoiceLayout() {
        rl_info.setVisibility(View.VISIBLE);
        ll_choice.setVisibility(LinearLayout.GONE);

        rl_send.setEnabled(true);
        rl_qrcode.setEnabled(true);

        email_btn.setEnabled(false);
        text_btn.setEnabled(false);
        cancel_btn.setEnabled(false);
    }

    /**
     * Same logging rules as ReferQRCodeActivity: the exception message is used when extraMsg is
     * blank, extraMsg alone when cont is false, and both when cont is true. Every branch ends with
     * an analytics exception hit.
     */
    private void logExceptions(Exception e, String extraMsg, boolean cont, boolean fatal) {
        if(extraMsg == null || extraMsg.equalsIgnoreCase("") || extraMsg.equalsIgnoreCase(" ")) {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(),
                    'e', "Weyi-ReferralActivit", true);
        } else {
            if(!cont) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + extraMsg,
                        'e', "Weyi-ReferralActivit", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage()
                                + "\n(CONT): " + extraMsg,
                        'e', "Weyi-ReferralActivit", true);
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
