/*
 * Collects an email address for a password reset and passes it to WeyiLogin.passwordResetRequest.
 * onCreate installs analytics, a chained default uncaught-exception handler and the controllers.
 * onResume loads translations if needed, then builds the toolbar, the view, the toolbar listeners
 * and the field listener in that order, because the listeners use views that setView looks up. The
 * Next button's colour and clickability follow whether the field has text. onNextClick checks the
 * address with isEmailValid and then either offers two reset options in a dialog or opens an alert
 * activity.
 */
package com.galtevex.weyiandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiLogin;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends CustomActionBarActivity{

    private DataController dCTRL;
    /**
     * Issues the reset request once the user picks an option in the dialog that onNextClick
     * builds.
     */
    private WeyiLogin login;
    private Context mContext;
    private Tracker mTracker;

    private String screenType = "Activity~";
    /**
     * Combined with screenType into the analytics screen name "Activity~ForgotPassword".
     */
    private String screenName = "ForgotPassword";

    /**
     * Cached once per resume by setToolbar for the toolbar's text button and title.
     */
    private int toolbarHeight;
    private EditText emailField;
    private TextView email_title;
    private Button nextButton;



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
        mTracker = application.getDefaultTracker();

        //Catch extraneous errors not caught by try/catch
        Thread.UncaughtExceptionHandler myHandler = new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());
        // Wraps the previously installed default handler, so handlers chain each time a screen
        // like this is created; the setting applies to the whole process.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // Application context, used for intents and the translation load; WeyiLogin and
        // DataController also receive this activity.
        mContext = getApplicationContext();
        login = new WeyiLogin(mContext, ForgotPasswordActivity.this);
        dCTRL = new DataController(mContext, ForgotPasswordActivity.this);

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
        // setView must come before setListeners, which attaches its watcher to the emailField
        // found in setView.
        setView(); //Set up the view
        setToolbarListeners();
        setListeners();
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
        // Handed to CustomActionBarActivity; the ids used in setView and setToolbarListeners must
        // exist in this layout.
        return R.layout.activity_forgot_password;
    }

    /**
     * setToolbar
     * sets up the toolbar for this activity
     */
    private void setToolbar(){
        //Listen for Toolbar Height
        toolbarHeight = getToolbarHeight();

        //Set visible the left textButtons
        setLeftTextBtn(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)), toolbarHeight);

        //Set the text central title
        setMainTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_1)), toolbarHeight);
    }

    /**
     * setView
     * You can set up all the elements you seen in your view here
     */
    private void setView(){
        email_title = (TextView) findViewById(R.id.enterEmail_textView);
        emailField = (EditText) findViewById(R.id.verification_emailTextField);
        nextButton = (Button) findViewById(R.id.nextBtn);

        // State follows the field's current text. onTextChanged switches the button to dark blue
        // and clickable once the field is non-empty, and back to grey when it is emptied.
        boolean hasText = !emailField.getText().toString().isEmpty();
        setButtonColor(nextButton, getResources().getColor(hasText ? R.color.theme_darkblue : R.color.lightgray));
        nextButton.setClickable(hasText);

        // Labels are looked up on each resume, so they follow whatever translation table is loaded
        // at that point.
        email_title.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_2)));
        emailField.setHint(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.signin_account_3)));
        nextButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.code_verification_3)));

    }

    private void setToolbarListeners(){
        findViewById(R.id.actionbar_lft_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel starts LoginActivity without finishing this screen, which therefore stays
                // on the back stack.
                Intent go_back_intent = new Intent(mContext, LoginActivity.class);
                startActivity(go_back_intent);
            }
        });
    }

    private void setListeners(){

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field rather than s; during onTextChanged both already hold the new
                // text.
                if (!emailField.getText().toString().isEmpty()){
                    nextButton.setClickable(true);
                    setButtonColor(nextButton, getResources().getColor(R.color.theme_darkblue));
                } else{
                    nextButton.setClickable(false);
                    setButtonColor(nextButton, getResources().getColor(R.color.lightgray));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Recolours the button's existing background in place, so the layout must give it a
     * GradientDrawable background; any other drawable type throws ClassCastException at the cast.
     */
    private void setButtonColor(Button b, int buttonColor){
        GradientDrawable imageBtn = (GradientDrawable)b.getBackground();
        imageBtn.setColor(buttonColor);
    }

     public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
     }

    /**
     * Public with a single View parameter, the signature Android requires for a handler named in a
     * layout's onClick attribute.
     */
    public void onNextClick(View view){
        if (isEmailValid(emailField.getText().toString())){
            //Present the Dialog with the Options
            final CharSequence[] options = {
                    WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_5)),
                    WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_4))};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_3)));
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index of the tapped item; tapping the second option, for
                    // example, gives 1 and requests type 2. Any other index sends nothing.
                    switch(which){
                        case 0:
                            login.passwordResetRequest(emailField.getText().toString(), 1);
                            break;
                        case 1:
                            login.passwordResetRequest(emailField.getText().toString(), 2);
                            break;
                        default:
                            break;
                    }
                }
            });

            // A null listener means the cancel button only closes the dialog, with no request
            // made.
            builder.setNegativeButton(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button)), null);
            builder.show();
        }else {
            // Invalid addresses open AlertDialogActivity with a fixed English message under extra
            // key "1001", which the receiving activity must read with the same key.
            Intent failedIntent = new Intent(this, AlertDialogActivity.class);
            String message = "Please enter a valid email address.";
            failedIntent.putExtra("1001", message);
            startActivity(failedIntent);
        }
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
        // Blank means null, empty or a single space, and then only the exception's own message is
        // logged; otherwise contPrevException picks between the message alone and the exception
        // message plus a "(CONT): " line.
        if(message != null && !message.equalsIgnoreCase("") && !message.equalsIgnoreCase(" ")){
            if (!contPrevException)
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + message, 'e', "Weyi-ForgotPasswordA", true);
            else
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + message, 'e', "Weyi-ForgotPasswordA", true);
        } else
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-ForgotPasswordA", true);

        // Each call also records an analytics exception hit, flagged fatal or not by isFatal,
        // without the extra message.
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
