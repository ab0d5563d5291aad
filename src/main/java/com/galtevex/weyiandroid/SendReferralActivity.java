/*
 * Builds a one-field form whose input type, hint, button label and region prefix depend on the
 * referral mode fixed in onCreate, then hands the trimmed input to WeyiBusiness. The region shown
 * and the region sent live in two fields that onActivityResult replaces together and setView
 * redraws on the next onResume. Send only starts the request; the outcome is shown later by
 * m_referral_receiver, which listens only between onResume and onPause.
 */
package com.galtevex.weyiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiBusiness;

/**
 * Sends a referral by e-mail or by text message, as chosen by the extra "ReferralType" ("email" or
 * "text") that ReferralActivity puts. The text mode sends the region abbreviation with the number;
 * the region is picked with SelectRegionActivity in its "IsReferral" mode. The result arrives as the
 * referralComplete / referralFailed local broadcasts from WeyiBusiness.
 */
public class SendReferralActivity extends CustomActionBarActivity implements View.OnClickListener {
    // Tracker - Analytics
    private Tracker mTracker;
    /**
     * Joined as "Activity~SendReferral" for the analytics screen name that is sent on every
     * onResume.
     */
    private String screenType = "Activity~";
    private String screenName = "SendReferral";

    private Context mContext;
    private DataController dCTRL;
    private WeyiBusiness business;

    private boolean isEmail;
    /**
     * regionCode is only displayed in the prefix, and regionAbbreviation is what postReferralText
     * sends. Both start from DataController and change only through a region pick.
     */
    private String regionCode;
    private String regionAbbreviation;

    private TextView prefix_tv, result_tv;
    private EditText input_field;
    private Button send_btn;

    private int toolbarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, this);
        business = new WeyiBusiness(mContext, this);

        // Any other value, including a missing extra, selects the text mode.
        isEmail = "email".equals(getIntent().getStringExtra("ReferralType"));
        // The text mode starts from the provider's own region.
        regionCode = dCTRL.getRegionCode();
        regionAbbreviation = dCTRL.getRegionAbbreviation();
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

        setToolbar();
        // setView runs on every onResume, not once in onCreate. Because onActivityResult comes
        // before onResume, a region picked in SelectRegionActivity is already stored in regionCode
        // when prefix_tv.setText runs, so it shows on return.
        setView();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtevex.weyiandroid.provider.referralComplete");
        filter.addAction("com.galtevex.weyiandroid.provider.referralFailed");

        // Registered here and unregistered in onPause, like ReferQRCodeActivity.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_referral_receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Results broadcast while this screen is paused, such as while SelectRegionActivity is on
        // top, reach no receiver here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_referral_receiver);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_send_referral;
    }

    private void setToolbar() {
        toolbarHeight = getToolbarHeight();
        setLeftImageBtn(R.drawable.ic_action_back_small);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.send_referral_label)), toolbarHeight);
    }

    private void setView() {
        prefix_tv = (TextView) findViewById(R.id.send_referral_prefix_tv);
        input_field = (EditText) findViewById(R.id.send_referral_field);
        send_btn = (Button) findViewById(R.id.send_referral_send_btn);
        result_tv = (TextView) findViewById(R.id.send_referral_result_tv);

        // The email mode hides the prefix and takes the text as an address; the text mode shows
        // regionCode as a clickable prefix and opens a phone keypad.
        if(isEmail) {
            prefix_tv.setVisibility(View.GONE);
            input_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input_field.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite_email)));
            send_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.send_email_label)));
        } else {
            prefix_tv.setVisibility(View.VISIBLE);
            prefix_tv.setText(regionCode);
            prefix_tv.setOnClickListener(this);
            input_field.setInputType(InputType.TYPE_CLASS_PHONE);
            input_field.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite_phone)));
            send_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.send_text_label)));
        }

        // One listener, this activity, serves the send button, the back button and the prefix,
        // which onClick tells apart by view id.
        send_btn.setOnClickListener(this);
        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // ReferralActivity stays on the back stack under this screen.
            case R.id.actionbar_lft_image_btn :
                finish();
                break;
            case R.id.send_referral_prefix_tv :
                Intent intent = new Intent(this, SelectRegionActivity.class);
                intent.putExtra("IsReferral", true);
                // Request code 2 is the one onActivityResult checks.
                startActivityForResult(intent, 2);
                break;
            case R.id.send_referral_send_btn :
                // Hides the previous confirmation so it does not stand beside a new request still
                // in progress.
                result_tv.setVisibility(View.INVISIBLE);
                if(isEmail) {
                    business.postReferralEmail(input_field.getText().toString().trim());
                } else {
                    // The number goes with the region abbreviation, not with the code shown in the
                    // prefix.
                    business.postReferralText(regionAbbreviation, input_field.getText().toString().trim());
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The referral mode of SelectRegionActivity returns the pick as extras and leaves the stored
        // region unchanged; its home button returns result code 2 without them.
        if(requestCode == 2 && resultCode == RESULT_OK && data != null) {
            regionCode = data.getStringExtra("RegionCode");
            regionAbbreviation = data.getStringExtra("RegionAbbreviation");
        }
    }

    /**
     * Both actions are tested separately with equals, and any other action leaves the view
     * unchanged.
     */
    private BroadcastReceiver m_referral_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.referralComplete")) {
                // On success the field is emptied, and the localized confirmation stays visible
                // until the next send hides it.
                input_field.setText("");
                result_tv.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.referral_sent)));
                result_tv.setVisibility(View.VISIBLE);
            }
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.referralFailed")) {
                // WeyiBusiness has already shown the network error alert; the field is kept for a retry.
                result_tv.setVisibility(View.INVISIBLE);
            }
        }
    };
}
