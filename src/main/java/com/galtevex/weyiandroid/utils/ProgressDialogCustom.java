/*
 * Shows a loader as a dialog fragment: a looping frame animation, plus a text view that is visible
 * only while ErrorMsg is non-empty. onCreateDialog supplies a title-less, non-cancelable window
 * with a transparent background. onCreateView fills that window from the layout, starts the
 * animation and applies the ErrorMsg visibility rule, which updateErrorMsg repeats later. show
 * adds the fragment in its own transaction, and onDetach stops the animation that onCreateView
 * started.
 */
package com.galtevex.weyiandroid.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialogCustom extends DialogFragment {

    /**
     * Drives only the visibility of progress_tv, not its text; set it before the view is created
     * or call updateErrorMsg afterwards. Null and empty both hide the text view.
     */
    public String ErrorMsg = "";

    private AnimationDrawable frameAnimation;
    private View fragmentView;
    private Timer timer;
    private TimerTask task;
    private int count;
    public TextView progress_tv;
    private DataController dCTRL;
    private Activity m_activity;
    private OnFragmentInteractionListener mListener;
    private ImageView runningMan;

    public static ProgressDialogCustom newInstance() {
        ProgressDialogCustom fragment = new ProgressDialogCustom();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window feature must be requested before content is set; DialogFragment sets the
        // content from onCreateView later, so requesting it here keeps the title bar off.
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a touch outside closes the loader, so it stays until the
        // fragment is removed in code.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return d;
    }

    public ProgressDialogCustom() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Has no effect until onCreateView has stored fragmentView; after that it looks the text view
     * up again, shows it for a non-empty ErrorMsg and hides it otherwise.
     */
    public void updateErrorMsg() {
        if (fragmentView != null) {
            progress_tv = (TextView) fragmentView.findViewById(R.id.custom_progress_tv);
            if (ErrorMsg != null && ErrorMsg.length() > 0) {
                progress_tv.setVisibility(View.VISIBLE);

            } else {
                progress_tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_dialog_runningman_loader, container, false);

        runningMan = (ImageView) fragmentView.findViewById(R.id.custom_runningman_loader);

        m_activity = (Activity)this.getActivity();
        dCTRL = new DataController(this.getActivity().getApplicationContext(), this.getActivity());

        if(dCTRL.getSystemLanguageId() == 2) {
            runningMan.setBackgroundResource(R.drawable.running_man_loader);
        }
        else {
            runningMan.setBackgroundResource(R.drawable.running_man_loader);
        }
        runningMan.setVisibility(View.VISIBLE);

        // The cast only succeeds when the background resource is an animation drawable; start
        // begins the frame loop, which runs until onDetach stops it.
        frameAnimation = (AnimationDrawable) runningMan.getBackground();
        frameAnimation.start();

        progress_tv = (TextView) fragmentView.findViewById(R.id.custom_progress_tv);
        if(ErrorMsg != null && ErrorMsg.length() > 0) {
            progress_tv.setVisibility(View.VISIBLE);

        } else {
            progress_tv.setVisibility(View.GONE);
        }

        count = 0;

        return fragmentView;
    }

    /**
     * With both the activity and the inflated view present, a runnable is posted to the UI thread;
     * otherwise the timer is purged and cancelled so it schedules nothing more.
     */
    private void updateProgressText(int count_update) {
        if (m_activity != null && fragmentView != null) {
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
        else {
            timer.purge();
            timer.cancel();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag){
        // The tag argument is ignored and the fixed tag is used instead. commitAllowingStateLoss
        // lets the loader be shown even after the host has saved its state, at the cost of the
        // addition being lost if that state is restored.
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(this, "Running man");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        frameAnimation.stop();
    }

    public interface OnFragmentInteractionListener {
        void onRunnerStarted();
        void onRunnerStopped();
    }

    /**
     * Blank info ("" or a single space) counts as no custom message. Example: info "timeout" with
     * withInnerException true logs the description, ": ", the exception message, then "\n(CONT):
     * timeout"; with false the exception message is left out. The thread name is passed as the
     * description's preface, so it appears in braces.
     */
    private void logExceptions(Exception ex, String addedErrInfo, boolean withInnerException, boolean toast)
    {
        if(addedErrInfo != null && !addedErrInfo.equalsIgnoreCase("") && !addedErrInfo.equalsIgnoreCase(" ")) {//Contains custom message
            if (!withInnerException) {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + addedErrInfo, 'e', "Weyi-ProgressDialogCustom", true);
            } else {
                WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + addedErrInfo, 'e', "Weyi-ProgressDialogCustom", true);
            }
        }
        else { //No custom message
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage(), 'e', "Weyi-ProgressDialogCustom", true);
        }
    }
}
