/*
 * Shows a full-screen black dialog for inviting a phone number: it displays the current region's
 * dial prefix and flag and passes the region id and typed number to the host activity.
 * onCreateView sets up analytics and the exception handler, creates a WeyiProfile, requests
 * invitation region info and creates the DataController that later views read from. onResume binds
 * the views and registers a local broadcast receiver for region-info updates, and onPause
 * unregisters it. The host sets mainHomeActivity, which receives both the invite and the
 * region-picker result, and calls onRegionSelected afterwards to refresh the prefix and flag.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.WeyiProfile;
import com.galtevex.weyiandroid.models.RegionInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class InvitePSTNFragment extends DialogFragment{

    private ProgressBar m_progress;
    private Button nextButton,topButton;
    private ImageButton closeButton, countryFlagView;
    private EditText phoneTextField;
    public ConferenceCallConnectedFragment m_parentFragment;
    private String phoneNumber;
    private WeyiProfile profile;
    private TextView phoneprefixTextView;
    private DataController dataController;
    private Tracker mTracker;
    private String screenType = "Activity~";
    private String screenName = "InvitePSTN";
    private Activity mActivity;
    private int default_region_id;
    private ArrayList<RegionInfo> regionInfoList;
    private JSONObject region;
    private Context mContext;
    private boolean isDebug;
    /**
     * Taken from the flag button's context in onResume. getFlagImageResourceID resolves drawables
     * through it, so that method must only run after onResume has set it.
     */
    private Context flagContext;

    /**
     * Takes the first region marked default and shows the flag of the region the invite is sent
     * with. If none is marked default, the flag stays unchanged.
     */
    private BroadcastReceiver mRegionInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.galtevex.weyiandroid.provider.regionInfo")){
                // Reads the list held by the same profile instance that requested region info in
                // onCreateView.
                regionInfoList = profile.getRegionInfoArray();
                for (RegionInfo regionInfo : regionInfoList) {
                    if(regionInfo.defaultStatus()){
                        default_region_id = regionInfo.getRegionId();
                        // The flag drawn here comes from DataController's region abbreviation, not
                        // from the matched RegionInfo. The matched id is only stored.
                        countryFlagView.setImageResource(getFlagImageResourceID());
                        break;
                    }
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mActivity = super.getActivity();
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Wraps the existing default handler, as in the other dialogs, so every creation of this
        // view adds another layer.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        profile = new WeyiProfile(getActivity().getApplicationContext(), getActivity());
        profile.getInvitationRegionInfo();

        // onCreateDialog gives the dialog only an empty placeholder layout. The fragment then
        // makes the view returned here the dialog's content.
        fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_invite_pstn, container, false);
        dataController = new DataController(getActivity().getApplicationContext(), getActivity());
        return fragmentLayout;
    }

    public MainPageActivityLite mainHomeActivity;

    public  View fragmentLayout;



    @Override
    public void onPause(){
        super.onPause();
        // Matches the registration made on every onResume, so region broadcasts are ignored while
        // the dialog is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegionInfoReceiver);
    }

    private int getFlagImageResourceID() {

        // get region abbreviation
        String country = dataController.getRegionAbbreviation();
        // Lower-casing with Locale.ROOT gives the same result on every device locale; a Turkish
        // locale, for example, would otherwise turn "I" into a dotless i.
        country = country.toLowerCase(Locale.ROOT).toString();

        // Resource names must be valid Java identifiers, and "do" is a keyword, so that flag is
        // stored under "doalt".
        if (country.equalsIgnoreCase("do")) {
            country = "doalt";
        }
        // getIdentifier returns 0 when no drawable has that name. For example, "US" becomes "us"
        // and resolves to R.drawable.us, while an abbreviation with no drawable falls through to
        // the "zzzz" image.
        int resourceId = flagContext.getResources().getIdentifier(country, "drawable", flagContext.getPackageName());


        if(resourceId == 0){

            resourceId = flagContext.getResources().getIdentifier("zzzz", "drawable", flagContext.getPackageName());

        }

        return resourceId;

    }

    /**
     * Public hook with no caller in this class. It re-reads the prefix and flag from
     * DataController after the region changes.
     */
    public void onRegionSelected(){


        phoneprefixTextView.setText(dataController.getRegionCode());
        countryFlagView.setImageResource(getFlagImageResourceID());

    }

    private void onNextClicked(View view){
        if(mainHomeActivity != null){

            // The typed text is sent as entered, with no trimming or validation. If
            // mainHomeActivity is null the tap has no effect.
            mainHomeActivity.invitePSTNNumber(dataController.getRegionId(), phoneTextField.getText().toString());
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog's title feature is requested before setContentView, as Android requires. The
        // window gets a black background and is stretched to fill the screen.
        RelativeLayout v = new RelativeLayout(getActivity());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }
    public void startProgressCircle(){


        // The work is posted to the UI thread, so this can be called from a background thread.
        // Nothing happens when the fragment is detached or m_progress is unset.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    if( (m_progress != null)) {
                        m_progress.setVisibility(View.VISIBLE);
                        m_progress.animate();
                    }
                }
            });
        }
    }

    public void stopProgressCircle(){


        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    if( (m_progress != null) ) {
                        m_progress.invalidate();
                        m_progress.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    public void onCloseButtonClicked(View view){
        // Allowing state loss lets the close button work even after the host activity has saved
        // its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the layout was never created, no views are bound, but the receiver below is still
        // registered.
        if(fragmentLayout != null) {
            phoneTextField = (EditText) fragmentLayout.findViewById(R.id.phoneTextField);
            phoneprefixTextView = (TextView) fragmentLayout.findViewById(R.id.phone_prefix_tv);

            countryFlagView = (ImageButton) fragmentLayout.findViewById(R.id.flag_imageButton);
            topButton = (Button) (fragmentLayout.findViewById(R.id.ModeTopButton));
            topButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite)));

            flagContext = countryFlagView.getContext();
            // The prefix is set from DataController on each resume, so a region change is shown
            // once the dialog resumes.
            phoneprefixTextView.setText(dataController.getRegionCode());
            nextButton = (Button) fragmentLayout.findViewById(R.id.nextBtn);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onNextClicked(view);
                }
            });
            nextButton.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.invite)));
            closeButton = (ImageButton) fragmentLayout.findViewById(R.id.closeButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseButtonClicked(view);
                }
            });

            // Returning true consumes every touch, so the flag never receives a normal click.
            // Touch-down darkens the flag with a translucent filter, and touch-up clears it and
            // opens the region picker.
            countryFlagView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        countryFlagView.setColorFilter(getResources().getColor(R.color.black_translucent), PorterDuff.Mode.SRC_ATOP);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                       countryFlagView.clearColorFilter();
                        onRegionClick(v);

                    }
                    return true;
                }
            });
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtevex.weyiandroid.provider.regionInfo");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegionInfoReceiver, filter);
    }

    public void onRegionClick(View view) {
        //pull up the select region view
        Intent intent = new Intent(mainHomeActivity, SelectRegionActivity.class);
        // Request code 99 is started on mainHomeActivity, so the result arrives in that activity's
        // onActivityResult, not in this fragment.
        mainHomeActivity.startActivityForResult(intent, 99);

    }

    /**
     * Uses the same three logging cases as the other dialog's logger, under the tag
     * "Weyi-RegisterActivit". Every call also sends one tracker exception hit.
     */
    private void logExceptions(Exception e, String details, boolean continued, boolean fatal){
        if(details != null && !details.equalsIgnoreCase("") && !details.equalsIgnoreCase(" ")){
            if(!continued){
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + details, 'e', "Weyi-RegisterActivit", true);
            }
            else{
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": "+ e.getMessage() + "\n(CONT): " + details, 'e', "Weyi-RegisterActivit", true);
            }
        }
        else{
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + e.getMessage(), 'e', "Weyi-RegisterActivit", true);
        }

        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(),e)).setFatal(fatal).build());
    }

}
