/*
 * Shows a pulsing logo while it makes sure NotificationService is running, asks WeyiLogin for UI
 * label updates, and waits for two local broadcasts before handing control to
 * WeyiLogin.executeProviderStatus. onCreate installs an uncaught-exception handler and loads
 * labels for the system language if none are loaded. onResume resets the two handshake flags,
 * starts or checks the service, requests label updates and registers providerSetupReceiver, which
 * onPause removes again. The receiver reloads labels on a label update, records a
 * registration-status broadcast, and once both have arrived stops the pulse and executes the
 * provider status. The back key is ignored.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.licensing.AESObfuscator;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GCMClientManager;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.services.NotificationService;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class SplashActivity extends Activity
{
    /**
     * Application context rather than the activity; it is handed to DataController, to WeyiLogin
     * and to the label-file loader.
     */
    private Context mContext;
    private DataController dCTRL;
    private WeyiLogin weyiLogin;

    private AESObfuscator obfuscator;

    private ImageView weyiLogo;

    private String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    private GCMClientManager pushClientManager;

    private static final byte[] SALT = new byte[20];

    /**
     * Only ever set to true, in onCreate, when GlobalConstants.DEBUG reports a debug run; it gates
     * the service-start logs in onResume.
     */
    private boolean isDebug;
    /**
     * Handshake flags written by providerSetupReceiver; onResume clears both, so every return to
     * this screen repeats the full label-then-status exchange before executeProviderStatus runs.
     */
    private Boolean statusReceived = false;
    private Boolean uiElementUpdateReceived = false;

    /**
     * Joined with screenName, giving the analytics screen name "Activity~Splash".
     */
    private String screenType = "Activity~";
    private String screenName = "Splash";

    //Google Analytics
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Wraps whatever default handler is current at this moment, so each creation of this or
        // any other screen that does the same adds one more layer around the previous handler.
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());
        // All uncaught exceptions will now flow through MyHandler
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        setContentView(R.layout.activity_splash);

        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, SplashActivity.this);

        if(GlobalConstants.DEBUG(mContext))
        {
            isDebug = true;
        }

        weyiLogo = (ImageView)findViewById(R.id.startWeyiLogo);

        weyiLogin = new WeyiLogin(mContext, SplashActivity.this);

        // load the UI labels for the system language if none are loaded yet
        if(WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            // The language is set before loading; the file name is the language code plus ".json",
            // so a code of "en" loads "en.json".
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mTracker.setScreenName(screenType+screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Cleared here, before the receiver is registered further down in this method.
        statusReceived = false;
        uiElementUpdateReceived = false;

        // A label version of 0 is treated as the first run, so the service is started without
        // asking ActivityManager whether it is already running.
        if(dCTRL.getUIElementVersion() == 0)
        {
            if(isDebug)WeyiLoggingHandler.getInstance().sendLogToHandler("First application run, direct NotificationService Start...",
                    'd', "Weyi-SplashActivity.", false);
            startNotificationService();
        }
        else
        {
            if(isDebug)WeyiLoggingHandler.getInstance().sendLogToHandler("Not an initial application run, checking if NotificationService is running...",
                    'd', "Weyi-SplashActivity.", false);
            checkWeyiNotificationService();
        }

        // With or without extras on the launching intent, the same steps follow: pulse the logo,
        // request label updates and register the receiver.
        if(getIntent().getExtras() != null)
        {
            Animation pulse = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.pulse);
            startPulsingLogo(weyiLogo, pulse);

            // Starts the exchange whose reply is the uiElementUpdate broadcast handled by
            // providerSetupReceiver.
            weyiLogin.getUIElementUpdates();

            // LOCAL BROADCAST SETUP
            IntentFilter intentFilter = new IntentFilter();

            // provider registration status received
            intentFilter.addAction("com.galtevex.weyiandroid.provider.registrationStatus");

            // UI elements updated
            intentFilter.addAction("com.galtevex.weyiandroid.provider.uiElementUpdate");

            // API could not be reached
            intentFilter.addAction("com.galtevex.weyiandroid.provider.unableToConnectToAPI");

            // Registered on every resume and removed in onPause, so the receiver is attached only
            // while this screen is in front and never twice at once.
            LocalBroadcastManager.getInstance(SplashActivity.this).
                    registerReceiver(providerSetupReceiver, intentFilter);
        }
        else
        {
            Animation pulse = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.pulse);
            startPulsingLogo(weyiLogo, pulse);

            weyiLogin.getUIElementUpdates();

            // LOCAL BROADCAST SETUP
            IntentFilter intentFilter = new IntentFilter();

            // provider registration status received
            intentFilter.addAction("com.galtevex.weyiandroid.provider.registrationStatus");

            // UI elements updated
            intentFilter.addAction("com.galtevex.weyiandroid.provider.uiElementUpdate");

            // API could not be reached
            intentFilter.addAction("com.galtevex.weyiandroid.provider.unableToConnectToAPI");

            LocalBroadcastManager.getInstance(SplashActivity.this).
                    registerReceiver(providerSetupReceiver, intentFilter);
        }

        // Runs on every resume, after the receiver is in place.
        SystemUtils.askPermissions(SplashActivity.this);
    }

    @Override
    protected void onPause()
    {
        // Pairs with the registration in onResume; broadcasts sent while paused are not received,
        // which is why onResume clears the flags and requests updates again.
        super.onPause();

        // REMOVING LOCAL BROADCAST ----
        LocalBroadcastManager.getInstance(SplashActivity.this).unregisterReceiver(providerSetupReceiver);
    }

    /**
     * Coordinates the two replies, which may arrive in either order. A label update reloads the
     * labels for the system language and only then asks WeyiLogin for the provider status; a
     * registration-status broadcast just sets its flag.
     */
    private BroadcastReceiver providerSetupReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.uiElementUpdate"))
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler("UI Elements have been Updated...",
                        'i', "Weyi-SplashActivity.", false);
                uiElementUpdateReceived = true;
                WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
                WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");

                weyiLogin.getProviderStatus();
            }

            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.registrationStatus"))
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler("Registration Status have been Updated...",
                        'i', "Weyi-SplashActivity.", false);
                statusReceived = true;
            }

            // Checked after every action, including unableToConnectToAPI, which sets neither flag;
            // once both flags are true, any later broadcast before the next resume runs this block
            // again.
            if(statusReceived && uiElementUpdateReceived)
            {
                endPulsingLogo(weyiLogo);
                // Passes WeyiLogin the registration status code that WeyiLogin itself holds.
                weyiLogin.executeProviderStatus(weyiLogin.getProviderRegistrationStatusCode());
            }
        }
    };

    private void startPulsingLogo(ImageView pulseTgt, Animation pulse)
    {
        pulseTgt.startAnimation(pulse);
    }

    private void endPulsingLogo(ImageView endPulseTgt)
    {
        endPulseTgt.clearAnimation();
        // Written with android.util.Log whether or not isDebug is set.
        Log.i("WEYIProvider", String.valueOf(weyiLogin.getProviderRegistrationStatusCode()));
    }

    /**
     * Stops the pulse and plays the fade-out; when the fade-out ends, its listener runs
     * executeProviderStatus.
     */
    private void endPulsingLogoWithFadeout(ImageView endPulseTgt)
    {
        endPulseTgt.clearAnimation();

        Animation pulsingFadeOut = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.pulsing_fade_out);
        startFadeOutLogo(endPulseTgt, pulsingFadeOut);
    }

    private void startFadeOutLogo(ImageView fadeOutTgt, Animation fadeOut)
    {
        // The listener is attached after startAnimation but still receives the end callback, since
        // the animation only runs on later frames.
        fadeOutTgt.startAnimation(fadeOut);

        // fading out weyi logo complete, move on to the next task...
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation){}

            @Override
            public void onAnimationRepeat(Animation animation){}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                weyiLogin.executeProviderStatus(weyiLogin.getProviderRegistrationStatusCode());
            }
        });
    }

    /**
     * Moves the logo up by half the free height minus 64 dp. Example: densityDpi 480 gives
     * 480/160*64 = 192 px; a 1920 px screen and a 400 px drawable give (1920-400)/2 = 760 (integer
     * division), so the delta is -760+192 = -568 px. If the logo starts centred with its top at
     * 760, its top ends 192 px, 64 dp, below the screen top.
     */
    private void startMovingLogo()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // 64 dp in pixels
        float pixels = (getResources().getDisplayMetrics().densityDpi / 160f) * 64;

        int imgDrawHeight = weyiLogo.getDrawable().getIntrinsicHeight();
        int height = (size.y - imgDrawHeight)/2;

        moveToPosition(weyiLogo, 0, -height + pixels);
    }

    private void moveToPosition(View view, float x, float y)
    {
        // The deltas are relative to the view's current place, running from (0,0) to (x,y); with x
        // = 0 the logo moves only vertically.
        TranslateAnimation movingLogo = new TranslateAnimation(0, x, 0, y);

        movingLogo.setDuration(3000);
        // Keeps the logo at its end point after the 3000 ms run instead of snapping back.
        movingLogo.setFillAfter(true);
        view.startAnimation(movingLogo);

        // moving weyi logo complete, move on to the next task...
        movingLogo.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation){}

            @Override
            public void onAnimationRepeat(Animation animation){}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                weyiLogin.executeProviderStatus(weyiLogin.getProviderRegistrationStatusCode());
            }
        });
    }

    private void pauseBefore(View pausingView)
    {
        // A zero-distance translation used as a 1000 ms timer on the view.
        TranslateAnimation pauseStart = new TranslateAnimation(0, 0, 0, 0);
        pauseStart.setDuration(1000);
        pauseStart.setFillAfter(true);
        pausingView.startAnimation(pauseStart);

        // weyi logo start pause
        pauseStart.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation){}

            @Override
            public void onAnimationRepeat(Animation animation){}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // After the pause, opens MainPageActivityLite with key "1009" set to an empty
                // string; this activity is not finished.
                Intent intentMoveToMainPage = new Intent(SplashActivity.this, MainPageActivityLite.class);
                intentMoveToMainPage.putExtra("1009", "");
                startActivity(intentMoveToMainPage);
            }
        });
    }

    private void checkWeyiNotificationService()
    {
        if(!isMyServiceRunning(NotificationService.class))
        {
            startNotificationService();
        }
    }

    /**
     * Scans every running service (Integer.MAX_VALUE as the limit) for a fully qualified class
     * name equal to the given class's. The result is logged either way: at level 'i' when found,
     * at level 'e' when not.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager         = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int lastIndexOf                 = 0;
        String letter                   = null;

        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if(serviceClass.getName().equals(service.service.getClassName()))
            {
                lastIndexOf = serviceClass.getName().lastIndexOf(".");
                // The substring keeps the dot, so
                // "com.galtevex.weyiandroid.services.NotificationService" gives
                // ".NotificationService".
                letter = serviceClass.getName().substring(lastIndexOf);
                WeyiLoggingHandler.getInstance().sendLogToHandler(letter+" has already been started..."
                        , 'i', "Weyi-SplashActivity.", true);
                return true;
            }
        }
        lastIndexOf = serviceClass.getName().lastIndexOf(".");
        letter = serviceClass.getName().substring(lastIndexOf);
        WeyiLoggingHandler.getInstance().sendLogToHandler(letter+" has not yet been started..."
                , 'e', "Weyi-SplashActivity.", true);
        return false;
    }

    private void checkGCMRegistration()
    {
        // The manager gets PROJECT_NUMBER as its sender id; success needs no action here, and
        // failure defers to the handler's default onFailure.
        pushClientManager = new GCMClientManager(SplashActivity.this, PROJECT_NUMBER);

        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler()
        {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration)
            {
            }

            @Override
            public void onFailure(String ex)
            {
                super.onFailure(ex);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Logs an exception at level 'e' and then sends an analytics exception hit. The fatal flag
     * goes only to the analytics hit.
     */
    private void logExceptions(Exception ex, String extraMessage, boolean extraInfo, boolean fatal)
    {
        // A null, empty or single-space message counts as absent; the case-insensitive compare
        // makes no difference for these literals.
        if(extraMessage != null && !extraMessage.equalsIgnoreCase("") && !extraMessage.equalsIgnoreCase(" "))
        {
            if(!extraInfo)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                        extraMessage, 'e', "Weyi-SplashActivity.", true);
            }
            else
            {
                // With extraInfo, the exception's own message comes first, then a new line marked
                // "(CONT):" and the extra text; without it, only the extra text follows the
                // description.
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                        ex.getMessage() + "\n(CONT): "+ extraMessage, 'e', "Weyi-SplashActivity.", true);
            }
        }else{
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                    ex.getMessage(), 'e', "Weyi-SplashActivity.", true);
        }

        // Sent on every call, with or without a message, carrying the same description and the
        // fatal flag.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex))
                .setFatal(fatal)
                .build());
    }

    /**
     * Left empty, so the back key cannot leave the splash screen.
     */
    @Override
    public void onBackPressed()
    {

    }

    /**
     * Calling startService on a service that is already running creates no second instance; it
     * only delivers another start request.
     */
    private void startNotificationService()
    {
        startService(new Intent(getApplicationContext(), NotificationService.class));
    }
}
