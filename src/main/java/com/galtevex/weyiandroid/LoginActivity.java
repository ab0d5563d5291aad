package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiLogin;

/**
 * Sign-in screen: e-mail and password go to WeyiLogin.signIn. WeyiLogin reports the result itself:
 * on a token it opens SplashActivity, which routes on the provider status; on a failure it opens
 * AlertDialogActivity with the server's Description. Empty fields are refused here, before any
 * request. The screen also leads to ForgotPasswordActivity and to the system language choice.
 */
public class LoginActivity extends CustomActionBarActivity {

    private Context mContext;
    private Tracker mTracker;
    private DataController dCTRL;
    private WeyiLogin login;

    private String screenType = "Activity~";
    private String screenName = "Login";

    private int toolbarHeight;
    private EditText emailField;
    private EditText passwordField;
    private Button signinButton;
    private TextView forgotPasswordLabel;
    private TextView languageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, LoginActivity.this);
        // Built after setContentView (in super.onCreate), so it finds custom_progress_circle.
        login = new WeyiLogin(mContext, LoginActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (WeyiUIElementHandler.getInstance().isJSONEmpty()) {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
        }

        setToolbar();
        setView();
        setToolbarListeners();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login;
    }

    private void setToolbar() {
        toolbarHeight = getToolbarHeight();
        setLeftImageBtn(R.drawable.ic_action_back_small);
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.home_page_1)), toolbarHeight);
    }

    private void setView() {
        emailField = (EditText) findViewById(R.id.login_emailTextField);
        passwordField = (EditText) findViewById(R.id.login_passwordField);
        signinButton = (Button) findViewById(R.id.login_signinBtn);
        forgotPasswordLabel = (TextView) findViewById(R.id.login_forgotPassword_tv);
        languageLabel = (TextView) findViewById(R.id.login_selectlanguage_tv);

        emailField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.signin_account_3)));
        passwordField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_3)));
        signinButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.home_page_1)));
        forgotPasswordLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_1)));
        languageLabel.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.select_language_1)));
    }

    private void setToolbarListeners() {
        findViewById(R.id.actionbar_lft_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Refuses an empty field with the same alert RegistrationActivity uses, e-mail first;
     * otherwise signs in. WeyiLogin opens the next screen or the error alert.
     */
    public void onSignInClick(View view) {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String message = "";
        if (email.isEmpty()) {
            message = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.register_11));
        } else if (password.isEmpty()) {
            message = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_17));
        } else {
            login.signIn(email, password);
        }
        if (!message.isEmpty()) {
            Intent i = new Intent(this, AlertDialogActivity.class);
            i.putExtra("1001", message);
            startActivity(i);
        }
    }

    public void onForgotPasswordClick(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void onSelectLanguageClick(View view) {
        Intent intent = new Intent(this, SelectLanguageActivity.class);
        // SelectLanguageActivity starts this screen again when the caller is "LoginActivity".
        intent.putExtra("CallingActivity", "LoginActivity");
        intent.putExtra("SystemLanguage", true);
        startActivity(intent);
        finish();
    }

    /**
     * Back leads to StartActivity: after sign-out this screen is reached with CLEAR_TOP, so the
     * screen below it may be one that needs a session.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
