/*
 * Base activity that gives its subclasses a shared custom toolbar. onCreate forces portrait,
 * installs the analytics-backed uncaught-exception handler, inflates the layout from
 * getLayoutResource and looks up the toolbar's left and right image and text buttons, its centre
 * title and a two-button switch. Subclasses then call the protected setters and hiders from their
 * own lifecycle code to pick which controls show. On each side the image and text setters hide one
 * another, and the centre title and the switch replace each other. Fonts come from Calligraphy
 * through attachBaseContext.
 */
package com.galtevex.weyiandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.utils.Constants;
import com.galtevex.weyiandroid.utils.SystemUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class CustomActionBarActivity extends AppCompatActivity {

    private DataController dCTRL;

    private Toolbar toolbar;
    private ImageButton lftBtn, rgtBtn;
    private Button lftTitle, rgtTitle;
    private TextView mainTitle;

    private LinearLayout switch_control;
    private Button switch_Lbtn, switch_Rbtn;

    /**
     * Sizes in sp, since TextView.setTextSize(float) takes sp; the text-button and switch setters
     * apply the 16 and setMainTitle applies the 18.
     */
    private int hardTextButtonSize = 16, hardMainTextSize = 18;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        dCTRL = new DataController(getApplicationContext(), this);

        // Force portrait mode
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The cast needs the manifest to declare AnalyticsApplication as the application class, or
        // it throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The handler is built around whatever default handler is current, so each activity that
        // repeats this call adds another layer around the previous one.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
                mTracker, Thread.getDefaultUncaughtExceptionHandler(),
                getApplicationContext()));

        // Must run before the findViewById calls below: the subclass layout has to include
        // action_toolbar and the other ids, or those lookups return null and the
        // setBackgroundResource call throws.
        setContentView(getLayoutResource());

        ///////////// ACTION BAR ///////////////////////////

        toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        lftBtn = (ImageButton) findViewById(R.id.actionbar_lft_image_btn);
        lftTitle = (Button) findViewById(R.id.actionbar_lft_text_btn);
        mainTitle = (TextView) findViewById(R.id.actionbar_center_title);
        rgtBtn = (ImageButton) findViewById(R.id.actionbar_rt_image_btn);
        rgtTitle = (Button) findViewById(R.id.actionbar_rt_text_btn);

        switch_control = (LinearLayout) findViewById(R.id.switch_control_view);
        switch_Lbtn = (Button) findViewById(R.id.switch_left_btn);
        switch_Rbtn = (Button) findViewById(R.id.switch_right_btn);


        // Provider builds get their own toolbar colour; any other Constants.type gets the primary
        // colour.
        if (Constants.type == Constants.Type.PROVIDER) {
            toolbar.setBackgroundResource(
                    R.color.provider_tool_bar_blue);
        } else {
            toolbar.setBackgroundResource(
                    R.color.colorPrimary500);
        }

        try {
            setSupportActionBar(toolbar);
        } catch (NoClassDefFoundError error) {
            // Reports the failure as a non-fatal exception hit, logs it, then opens
            // AlertDialogActivity with the message under the "1001" extra. This activity is not
            // finished and keeps running without a support action bar.
            mTracker
                    .send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    getClass().getName()
                                            + ":"
                                            + SystemUtils
                                            .getLineNumber()
                                            + "Caught Exception: "
                                            + error)
                            .setFatal(false).build());


            // Android 4.2.2

            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    "Error initializing AppCompat Toolbar: "
                            + error.getMessage(), 'e', "Weyi-CustomActionBar",
                    true);

            Intent errorReportIntent = new Intent(this,
                    AlertDialogActivity.class);
            errorReportIntent.putExtra("1001", "Android 4.2.2 error initializing\nAppCompat Toolbar\nclosing application.");
            startActivity(errorReportIntent);
        }

        // This is null after a failed setSupportActionBar. The home-as-up arrow starts hidden
        // until setLeftToolbarBtn turns it on.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping here lets Calligraphy apply its
        // fonts to every view inflated with this context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Uses the action bar's built-in home-as-up slot, unlike setLeftImageBtn, so taps arrive as
     * android.R.id.home in onOptionsItemSelected. It does nothing if the support bar failed to
     * initialise.
     */
    protected void setLeftToolbarBtn(int leftToolbarImg){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(leftToolbarImg);
        }
    }

    protected void hideLeftToolbarBtn(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Also hides the left text button, so the two never show together. setLeftImageWithTextBtn is
     * the path that shows both.
     */
    protected void setLeftImageBtn(int imageRes){
        lftBtn.setVisibility(View.VISIBLE);
        lftBtn.setImageResource(imageRes);
        lftBtn.setEnabled(true);
        hideLeftTextBtn();
    }

    protected void hideLeftImageBtn(){
        // INVISIBLE rather than GONE, so the button keeps its layout space.
        lftBtn.setVisibility(View.INVISIBLE);
        lftBtn.setEnabled(false);
    }

    /**
     * Text counterpart of setLeftImageBtn: applies the fixed 16 sp size and hides the image
     * button.
     */
    protected void setLeftTextBtn(String text, int btnSize){
        lftTitle.setVisibility(View.VISIBLE);
        lftTitle.setText(text);
        lftTitle.setTextSize(hardTextButtonSize);
        lftTitle.setEnabled(true);
        hideLeftImageBtn();
    }

    protected void setLeftTextBtnColor(int color){
        lftTitle.setTextColor(color);
    }

    protected void hideLeftTextBtn(){
        // Clears the text as well as hiding it; hideRightTextBtn only hides.
        lftTitle.setText("");
        lftTitle.setVisibility(View.INVISIBLE);
        lftTitle.setEnabled(false);
    }

    /**
     * Shows both left controls at once. The text gets 90 pixels of left padding and is vertically
     * centred.
     */
    protected void setLeftImageWithTextBtn(int imageRes, String title, int btnSize){
        lftBtn.setVisibility(View.VISIBLE);
        lftTitle.setVisibility(View.VISIBLE);
        lftBtn.setImageResource(imageRes);
        lftTitle.setText(title);
        lftTitle.setTextSize(
                hardTextButtonSize);
        lftTitle.setPadding(90, 0, 0, 0);
        lftTitle.setGravity(Gravity.CENTER_VERTICAL);
        lftBtn.setEnabled(true);
        lftTitle.setEnabled(true);
    }

    protected void hideAllLeftToolbar(){
        hideLeftImageBtn();
        hideLeftTextBtn();
    }

    /**
     * Shows the centre title in place of the switch control, which becomes GONE; the text size is
     * fixed at 18 sp.
     */
    protected void setMainTitle(String title, int toolbarheight){
        switch_control.setVisibility(View.GONE);
        mainTitle.setVisibility(View.VISIBLE);
        mainTitle.setText(title);
        mainTitle.setTextSize(hardMainTextSize);
    }

    protected void hideMainTitle(){
        mainTitle.setVisibility(View.INVISIBLE);
    }

    protected void hideSwitchControl(){
        switch_control.setVisibility(View.GONE);
    }

    /**
     * Sets horizontal padding in pixels and zeroes the top and bottom.
     */
    protected void recenterMainTitle(int leftPad, int rightPad){
        mainTitle.setPadding(leftPad, 0, rightPad, 0);
    }

    protected void setRightImageBtn(int imageRes){
        rgtBtn.setVisibility(View.VISIBLE);
        rgtBtn.setImageResource(imageRes);
        rgtBtn.setEnabled(true);
        hideRightTextBtn();
    }

    protected void hideRightImageBtn(){
        rgtBtn.setVisibility(View.INVISIBLE);
        rgtBtn.setEnabled(false);
    }

    protected void setRightTextBtn(String text, int btnSize){
        rgtTitle.setVisibility(View.VISIBLE);
        rgtTitle.setText(text);
        rgtTitle.setTextSize(hardTextButtonSize);
        rgtTitle.setEnabled(true);
        hideRightImageBtn();
    }

    /**
     * Called only from switch_bar_control, as is setSwitch_Rbtn.
     */
    private void setSwitch_Lbtn(String text){
        switch_Lbtn.setText(text);
        switch_Lbtn.setTextSize(hardTextButtonSize);
        switch_Lbtn.setEnabled(true);
    }

    private void setSwitch_Rbtn(String text){
        switch_Rbtn.setText(text);
        switch_Rbtn.setTextSize(hardTextButtonSize);
        switch_Rbtn.setEnabled(true);
    }

    protected void setRightTextBtnColor(int color){
        rgtTitle.setTextColor(color);
    }

    protected void hideRightTextBtn(){
        rgtTitle.setVisibility(View.INVISIBLE);
        rgtTitle.setEnabled(false);
    }

    protected void setRightImageWithTextBtn(int imageRes, String title, int btnSize){
        rgtBtn.setVisibility(View.VISIBLE);
        rgtTitle.setVisibility(View.VISIBLE);
        rgtBtn.setImageResource(imageRes);
        rgtTitle.setText(title);
        rgtTitle.setTextSize(hardTextButtonSize);
        rgtTitle.setPadding(0, 0, 90, 0);
        rgtTitle.setGravity(Gravity.CENTER_VERTICAL);
        rgtBtn.setEnabled(true);
        rgtTitle.setEnabled(true);

    }

    protected void hideAllRightToolbar(){
        hideRightImageBtn();
        hideRightTextBtn();
    }

    /**
     * Swaps the centre title for the two-button switch and labels both halves. Each flag hides
     * that kind of side button on both sides and leaves the other kind as it was.
     */
    protected void switch_bar_control(boolean hide_image_buttons, boolean hide_text_buttons, String lbtn_title, String rbtn_title){
        hideMainTitle();
        switch_control.setVisibility(View.VISIBLE);

        if(hide_image_buttons){
            hideLeftImageBtn();
            hideRightImageBtn();
        }

        if(hide_text_buttons){
            hideLeftTextBtn();
            hideRightTextBtn();
        }

        setSwitch_Lbtn(lbtn_title);
        setSwitch_Rbtn(rbtn_title);
    }

    /**
     * Returns the action bar height in pixels. It first uses the theme's actionBarSize, converted
     * with display density (56dp at density 2.0 gives 112 px). If the theme lacks it and
     * GlobalConstants.BUILD_VERSION exceeds 16, it uses the toolbar's minimum height; otherwise it
     * returns 168.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public int getToolbarHeight() {
        final TypedValue value = new TypedValue();

        if (this.getTheme().resolveAttribute(
                android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, getResources()
                    .getDisplayMetrics());
        } else {
            if (GlobalConstants.BUILD_VERSION > 16) {
                return toolbar.getMinimumHeight();
            }
        }
        return 168;

    }

    /**
     * Empty hook that subclasses can override; nothing in this class calls it.
     */
    public void refresh(){}

    /**
     * Layout id inflated in onCreate; it must contain every toolbar id looked up there.
     */
    protected abstract int getLayoutResource();

    /**
     * Callback interfaces for the toolbar's side controls, one for each image or text button on
     * each side.
     */
    protected interface onLeftButtonClick {
        void onButtonClick();
    }

    protected interface onLeftTextClick {
        void onTextClick();
    }

    protected interface onRightButtonClick {
        void onButtonClick();
    }

    protected interface onRightTextClick {
        void onTextClick();
    }

}
