/*
 * Shows the landing screen: a logo placed near the top and buttons for sign-in, registration and
 * language selection. onCreate installs an uncaught-exception handler, sets a fade transition,
 * inflates the layout and positions the logo. onResume loads labels for the system language when
 * none are loaded and fills the button texts and the underlined language prompt from them. The
 * public click handlers each open the matching activity without finishing this one, and the back
 * key is ignored.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class StartActivity extends Activity
{
    private Context mContext;

    private DataController dCTRL;

    private ImageView weyiLogo;
    private Button signinButton;
    private Button registerButton;
    private TextView languageView;

    private boolean isDebug;

    private WeyiLogin weyiLogin;

    /**
     * Analytics screen name becomes "Activity~Start".
     */
    private String screenType = "Activity~";
    private String screenName = "Start";

    //Google Analytics
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Wraps whatever default handler is current, adding another layer on each creation.
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());
        // All uncaught exceptions will now flow through MyHandler
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // Applies the fade-in/fade-out pair to the transition into this screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, StartActivity.this);

        if(GlobalConstants.DEBUG(mContext))
        {
            isDebug = true;
        }

        // The layout is inflated here, so every findViewById call and placeWeyiLogo must stay
        // below this line.
        setContentView(R.layout.activity_start);

        weyiLogo = (ImageView)findViewById(R.id.startWeyiLogo);

        // Needs weyiLogo found and holding a drawable, because placeWeyiLogo reads that drawable's
        // intrinsic height.
        placeWeyiLogo();

        weyiLogin = new WeyiLogin(mContext, StartActivity.this);

        signinButton = (Button)findViewById(R.id.signinBtn);
        registerButton = (Button)findViewById(R.id.registerBtn);

        languageView = (TextView) findViewById(R.id.start_selectlanguage_tv);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mTracker.setScreenName(screenType+screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The labels must be loaded before the stringForKey lookups below.
        if(WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");
        }

        // The string resources supply lookup keys; stringForKey maps each one to the label text in
        // the loaded language. Doing this in onResume lets label changes made while another screen
        // was in front show on return.
        signinButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.home_page_1)));
        registerButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.home_page_2)));

        String masterStr = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.select_language_1));
        SpannableString content = new SpannableString(masterStr);

        // The underline spans the whole label, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, masterStr.length(), 0);
        this.languageView.setText(content);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void startPulsingLogo(ImageView pulseTgt, Animation pulse)
    {
        pulseTgt.startAnimation(pulse);
    }

    private void endPulsingLogo(ImageView endPulseTgt)
    {
        endPulseTgt.clearAnimation();
    }

    /**
     * Assumes the button's background is a GradientDrawable; any other background type throws
     * ClassCastException.
     */
    private void setButtonColor(Button btn, int color)
    {
        ((GradientDrawable) btn.getBackground()).setColor(color);
    }

    /**
     * Public and taking a View, the form Android requires for handlers named in a layout's
     * onClick; each handler starts the next screen and leaves this one on the stack.
     */
    public void onSignInClick(View view)
    {
        Intent intent = new Intent(StartActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    public void onRegisterClick(View view)
    {
        Intent intent = new Intent(StartActivity.this, RegistrationActivity.class);
        startActivity(intent);
    }

    public void onSelectLanguageClick(View view)
    {
        Intent intent = new Intent(this, SelectLanguageActivity.class);
        // Tells SelectLanguageActivity which screen called it and sets the "SystemLanguage" flag
        // to true.
        intent.putExtra("CallingActivity", "StartActivity");
        intent.putExtra("SystemLanguage", true);
        startActivity(intent);
    }

    /**
     * Sets the logo's y to minus half the free height plus 64 dp. Example: densityDpi 480 gives
     * 192 px; a 1920 px screen and a 400 px drawable give (1920-400)/2 = 760, so y = -760+192 =
     * -568.
     */
    private void placeWeyiLogo()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;
        // 64dp in pixels
        float pixels = (getResources().getDisplayMetrics().densityDpi / 160f) * 64;

        int imgDrawHeight = weyiLogo.getDrawable().getIntrinsicHeight();
        int tempHeight = (height - imgDrawHeight)/2;

        weyiLogo.setX(0);
        // Called from onCreate before layout, when the view's top is still 0, so setY in effect
        // stores -568 as a translation. If layout then centres the logo at top 760, it shows at
        // 192 px, 64 dp from the top.
        weyiLogo.setY(-tempHeight + pixels);
    }

    /**
     * Same rules as in the splash screen: null, empty or single-space messages count as absent,
     * extraInfo prepends the exception message, and every call sends an analytics exception hit
     * with the fatal flag.
     */
    private void logExceptions(Exception ex, String extraMessage, boolean extraInfo, boolean fatal)
    {
        if(extraMessage != null && !extraMessage.equalsIgnoreCase("") && !extraMessage.equalsIgnoreCase(" "))
        {
            if(!extraInfo)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                        extraMessage, 'e', "Weyi-StartActivity..", true);
            }
            else
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                        ex.getMessage() + "\n(CONT): "+ extraMessage, 'e', "Weyi-StartActivity..", true);
            }
        }else{
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                    ex.getMessage(), 'e', "Weyi-StartActivity..", true);
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex))
                .setFatal(fatal)
                .build());
    }

    /**
     * Left empty, so back does not leave this screen.
     */
    @Override
    public void onBackPressed()
    {

    }
}
