/*
 * Shows a screen where the user types free-text feedback and sends it through
 * WeyiRatingSummary.postProviderFeedback, either from the in-layout send button or from the
 * toolbar's right text button. onCreate installs analytics and a chained default
 * uncaught-exception handler, then builds the controllers. onResume loads the translation table if
 * it is empty, and only then builds the toolbar, the view and the toolbar listeners, whose labels
 * come from WeyiUIElementHandler. When the post calls back, a success dialog activity opens with a
 * translated message and this activity finishes. The right toolbar button is shown or hidden on
 * each text change, depending on whether the field is empty.
 */
package com.galtevex.weyiandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiRatingSummary;
import com.galtevex.weyiandroid.listeners.DialogResponseListener;
import com.galtevex.weyiandroid.utils.SystemUtils;

public class FeedbackActivity extends CustomActionBarActivity{

    /**
     * Used here only to supply the system language code that picks the translation file in
     * onResume.
     */
    private DataController dCTRL;
    private Context mContext;
    /**
     * Posts the feedback text; both send paths rely on its DialogResponseListener callback to move
     * on to the success screen.
     */
    private WeyiRatingSummary weyiRatingSummary;
    private Tracker mTracker;
    /**
     * Passed to onPrepareOptionsMenu on each text change; that method reads the text field, not
     * this menu.
     */
    private Menu mOptionsMenu;

    /**
     * Joined with screenName to form the analytics screen name "Activity~Feedback".
     */
    private String screenType = "Activity~";
    private String screenName = "Feedback";

    /**
     * Cached by setToolbar and reused whenever onPrepareOptionsMenu shows the right text button,
     * so setToolbar has to run before any text change.
     */
    private int toolbarHeight;
    private EditText feedbackField;
    private Button send_btn;



    //////////////////////////////////////////////////////////////////////////////////
    //  Lifecycle Callback Functions
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * onCreate
     * @param savedInstanceState
     * Function which is the primary event handler when the Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Enable Google Analytics
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The tracker has to exist before the exception handler below, which receives it.
        mTracker = application.getDefaultTracker();

        //Catch extraneous errors not caught by try/catch
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());
        // The new handler wraps whatever default was installed before, so each creation of this
        // screen adds another layer; the setting is process-wide, not limited to this activity.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // Application context, used for the later intents and the translation load; the
        // controllers also receive this activity itself.
        mContext = getApplicationContext();
        dCTRL = new DataController(mContext, FeedbackActivity.this);
        weyiRatingSummary = new WeyiRatingSummary(mContext, FeedbackActivity.this);

    }

    /**
     * onResume
     */
    @Override
    protected  void onResume(){
        super.onResume();

        //Set Screenname, Add in Analytics Section
        mTracker.setScreenName(screenType+screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Here we set the language
        if(WeyiUIElementHandler.getInstance().isJSONEmpty()){
            WeyiUIElementHandler.getInstance().setLanguage(dCTRL.getSystemLanguageCode());
            WeyiUIElementHandler.getInstance().loadFromFileName(mContext, dCTRL.getSystemLanguageCode() + ".json");
        }

        //Set up the Activity
        setToolbar();//Set up the Toolbar
        setView(); //Set up the view
        setToolbarListeners();

    }

    /**
     * onPause
     */
    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource(){
        // Handed to CustomActionBarActivity; every id looked up in setView and setToolbarListeners
        // must exist in this layout.
        return R.layout.activity_feedback;
    }

    /**
     * setToolbar
     * sets up the toolbar for this activity
     */
    private void setToolbar(){
        //Listen for Toolbar Height
        toolbarHeight = getToolbarHeight();

        //Hide the left arrow back btn
        hideLeftToolbarBtn();

        //Set visible the left textButtons
        setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.translation_certificate_5)), toolbarHeight);

        //Set the text central title
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.about_4)), toolbarHeight);
    }

    /**
     * setView
     * You can set up all the elements you seen in your view here
     */
    private void setView(){
        feedbackField = (EditText) findViewById(R.id.feedbackTextField);
        send_btn = (Button) findViewById(R.id.send_feedback_btn);
        send_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.feedback_2)));
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so whatever the field holds at that moment is
                // what gets posted.
                weyiRatingSummary.postProviderFeedback(feedbackField.getText().toString(), new DialogResponseListener() {
                    @Override
                    public void onResponseReady() {
                        // Runs only after postProviderFeedback calls back. The translated
                        // feedback_3 text goes under extra key "1007", which the dialog must read
                        // with the same key, and finish() removes this screen so back from the
                        // dialog does not return here.
                        Intent successIntent = new Intent(mContext, SuccessDialogActivity.class);
                        String message = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.feedback_3));
                        successIntent.putExtra("1007", message);
                        startActivity(successIntent);
                        finish();
                    }
                });
            }
        });

        feedbackField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.feed_back_place_holder)));

        feedbackField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the toolbar on every edit; for example, typing the first character
                // shows the right button and deleting the last one hides it.
                onPrepareOptionsMenu(mOptionsMenu);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setToolbarListeners(){
        findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts AboutActivity without finishing this one, so this screen stays on the
                // back stack underneath.
                Intent go_back_intent = new Intent(mContext, AboutActivity.class);
                startActivity(go_back_intent);
            }
        });

        findViewById(R.id.actionbar_rt_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same post-then-success flow as the in-layout send button, reached from the right
                // toolbar button, which is shown while the field has text.
                weyiRatingSummary.postProviderFeedback(feedbackField.getText().toString(), new DialogResponseListener() {
                    @Override
                    public void onResponseReady() {
                        Intent successIntent = new Intent(mContext, SuccessDialogActivity.class);
                        String message = WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.feedback_3));
                        successIntent.putExtra("1007", message);
                        startActivity(successIntent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Ignores the menu argument and toggles the toolbar's right text button from the field's
     * contents; returning true keeps the options menu enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if (!feedbackField.getText().toString().isEmpty()){
            setRightTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_3)), toolbarHeight);
        }else{
            hideRightTextBtn();
        }

        return  true;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //Logging Functions
    //////////////////////////////////////////////////////////////////////////////////
    /**
     * logExceptions
     * @param e
     * @param message
     * @param contPrevException (true - continue logging onto previous Error
     *                          false - alert to new error)
     * @param isFatal - is this a fatal exception (true - yes
     *                  false - not)
     * Function which decides which action to take in response to an Exception thrown.
     */
    private void logExceptions(Exception e, String message, boolean contPrevException, boolean isFatal){
        // Blank means null, empty or a single space; in that case only the exception's own message
        // is logged. Otherwise contPrevException chooses between the message alone and the
        // exception message followed by a "(CONT): " line carrying it.
        if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")){
            if (!contPrevException)
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + message, 'e', "Weyi-FeedbackActivit", true);
            else
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-FeedbackActivit", true);
        } else
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-FeedbackActivit", true);

        // Every call also sends an analytics exception hit, whose description leaves out the extra
        // message.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(isFatal)
                .build());
    }

    /**
     * Override Back Button Press To Disable
     */
    @Override
    public void onBackPressed() {
        //Do Nothing
    }
}
