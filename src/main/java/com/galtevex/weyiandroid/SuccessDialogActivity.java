/*
 * Shows a dialog-styled screen with a title and message taken from the launching intent, and
 * closes itself when its OK button is pressed. The title comes from extra "1009" only when that
 * key is present, and the message comes from extra "1007". onResume records the analytics screen
 * view and loads labels for the system language if none are loaded. The back key is ignored, so OK
 * is the only way out.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class SuccessDialogActivity extends Activity
{
    private Context mContext;

    private DataController dCTRL;

    private TextView successMessageTv;
    private TextView successTitleTv;

    private Button okButton;

    /**
     * Analytics screen name becomes "Activity~SuccessDialog".
     */
    private String screenType = "Activity~";
    private String screenName = "SuccessDialog";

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

        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_success_dialog);

        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, SuccessDialogActivity.this);

        okButton = (Button)findViewById(R.id.success_dialog_ok_btn);
        ((GradientDrawable)okButton.getBackground()).setColor(getResources().getColor(R.color.dialog_yellow));

        successMessageTv = (TextView)findViewById(R.id.success_dialog_msg_tv);

        Intent parentIntent = getIntent();

        // The title is replaced only when key "1009" is present; otherwise the layout's own title
        // text stays.
        if(parentIntent.getExtras() != null && parentIntent.getExtras().containsKey("1009"))
        {
            successTitleTv = (TextView) findViewById(R.id.success_dialog_title_tv);
            successTitleTv.setText(parentIntent.getStringExtra("1009"));
        }

        if(parentIntent != null)
        {
            // A missing "1007" extra gives null, which the TextView shows as empty text.
            String extra = parentIntent.getStringExtra("1007");
            successMessageTv.setText(extra);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Loads the label set for the system language only when none is loaded yet.
        if(WeyiUIElementHandler.getInstance().isJSONEmpty())
        {
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode()+".json");
        }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_empty into the options menu.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // Consumes the settings item without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {

    }

    /**
     * Only the OK button's id is handled; finish closes this screen and returns to the one below
     * it, and any other view id does nothing.
     */
    public void onSuccessOkBtnClick(View view)
    {
        switch(view.getId())
        {
            case R.id.success_dialog_ok_btn:
                finish();
            break;
        }
    }

    /**
     * Null, empty or single-space messages count as absent; extraInfo puts the exception's message
     * before the extra text, and every call also sends an analytics exception hit with the fatal
     * flag.
     */
    private void logExceptions(Exception ex, String extraMessage, boolean extraInfo, boolean fatal)
    {
        if(extraMessage != null && !extraMessage.equalsIgnoreCase("") && !extraMessage.equalsIgnoreCase(" "))
        {
            if(!extraInfo)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                        extraMessage, 'e', "Weyi-SuccessDialogAc", true);
            }
            else
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                        ex.getMessage() + "\n(CONT): "+ extraMessage, 'e', "Weyi-SuccessDialogAc", true);
            }
        }else{
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex)+": "+
                    ex.getMessage(), 'e', "Weyi-SuccessDialogAc", true);
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex))
                .setFatal(fatal)
                .build());
    }
}
