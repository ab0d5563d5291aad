/*
 * Shows a title-less dialog with three invitation choices (phone, email, cancel), tells an
 * optional listener which one was picked and then dismisses itself. onCreate reports a screen view
 * to the analytics tracker and installs an uncaught-exception handler that wraps the previous
 * default. onCreateView only inflates the layout. onResume then finds the three buttons, attaches
 * one shared click listener and sets their labels. Failures during that setup are logged and
 * reported as nonfatal exceptions.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

public class InvitationMethodDialogFragment extends DialogFragment {

    public interface OnFragmentInteractionListener {
        void onInvitationOptionPhone();
        void onInvitationOptionEmail();
        void onInvitationOptionCancel();
    }

    private Tracker mTracker;
    private String screenType = "DialogFragment~";
    private String screenName = "InvitationMethod";

    /**
     * Public and never assigned in this class, so the host must set it. While it is null, every
     * button only closes the dialog.
     */
    public OnFragmentInteractionListener m_listener;


    private View fragmentView;
    private Button emailbutton;
    private Button phoneButton;
    private Button cancelButton;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog d =  super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before any content is added to the window, so it is
        // requested here, straight after the dialog is built.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // The current default handler is passed into the new one so it can forward exceptions.
        // Each onCreate wraps whatever is installed at that moment, so repeated creations nest
        // handlers.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));

        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setCancelable(true);
        fragmentView = inflater.inflate(R.layout.fragment_select_payment, container, false);
        return fragmentView;

    }

    /**
     * Dispatches on the clicked view's id. Each branch notifies the listener first and then
     * dismisses with state loss allowed, so a click that arrives after the host has saved its
     * state does not throw.
     */
    private View.OnClickListener btnListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.CancelButton:
                    if (m_listener != null) {
                        m_listener.onInvitationOptionCancel();
                    }
                    InvitationMethodDialogFragment.this.dismissAllowingStateLoss();
                    break;

                case R.id.textsendButton:
                    if (m_listener != null) {
                        m_listener.onInvitationOptionPhone();
                    }
                    InvitationMethodDialogFragment.this.dismissAllowingStateLoss();
                    break;


                case R.id.emailsendButton:
                    if (m_listener != null) {
                        m_listener.onInvitationOptionEmail();
                    }
                    InvitationMethodDialogFragment.this.dismissAllowingStateLoss();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up here rather than in onCreateView, so the lookups and listener wiring
        // repeat on every resume. isAdded() guards getResources(), which needs an attached
        // activity.
        if(fragmentView !=null && isAdded()) {
            try {

               emailbutton = (Button) fragmentView.findViewById(R.id.emailsendButton);
                phoneButton =  (Button) fragmentView.findViewById(R.id.textsendButton);
                cancelButton = (Button) fragmentView.findViewById(R.id.CancelButton);
                phoneButton.setOnClickListener(btnListener);
                emailbutton.setOnClickListener(btnListener);
                cancelButton.setOnClickListener(btnListener);

                // Each resource string is used as a key for WeyiUIElementHandler.stringForKey, and
                // the returned text becomes the label. The email button uses pw_reset_5 and the
                // phone button uses pw_reset_4.
                emailbutton.setText((WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_5))));
                phoneButton.setText((WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.pw_reset_4))));
                cancelButton.setText((WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.cancel_button))));


            }
            catch (Exception e){
                // If a button id is absent from the layout, the resulting NullPointerException
                // ends up here and is reported without details as nonfatal.
                logExceptions(e, null, false, false);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Gets the field named mChildFragmentManager declared two superclasses above
            // TextFragmentView and nulls it on this instance. A missing field or refused access is
            // rethrown unchecked.
            Field childFragmentManager = TextFragmentView.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When details is null, "" or " ", the log text is the description plus e.getMessage().
     * Otherwise it is description plus details, or, when continued is true, description plus
     * message, a newline and "(CONT): " before the details. A tracker exception hit follows in
     * every case, with fatal as given.
     */
    private void logExceptions(Exception e, String details, boolean continued, boolean fatal){
        if(details != null && !details.equalsIgnoreCase("") && !details.equalsIgnoreCase(" ")){
            if(!continued){
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + details, 'e', "Weyi-SituationDialFr", true);
            }
            else{
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": "+ e.getMessage() + "\n(CONT): " + details, 'e', "Weyi-SituationDialFr", true);
            }
        }
        else{
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + e.getMessage(), 'e', "Weyi-SituationDialFr", true);
        }

        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(),e)).setFatal(fatal).build());
    }
}
