/*
 * Shows an HTML string, supplied when the fragment is created, in a full-screen black dialog whose
 * WebView runs JavaScript, and tells the host activity when the user closes it. newInstance stores
 * the HTML in the arguments bundle, and onCreateView reads it back and loads it. The close button
 * dismisses the dialog and then calls onWebViewDone on the host. The host activity must implement
 * OnFragmentInteractionListener; onAttach checks this and onDetach clears the reference. The back
 * key and outside touches do not cancel the dialog, and screen views and exceptions are reported
 * to the analytics tracker obtained in onCreate.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

public class WebViewDialogFragment extends DialogFragment {

    private String screenType = "DialogFragment~", screenName = "WebView";
    /**
     * Bundle key under which newInstance stores the HTML and onCreateView reads it back.
     */
    private static final String ARG_PARAM1 = "REQUEST WEB";
    private Tracker mTracker;

    private WebView webView;
    private Button close_btn;
    private View fragmentView;

    private OnFragmentInteractionListener mListener;

    /**
     * Passing the HTML through setArguments rather than a constructor parameter keeps it available
     * when the system recreates the fragment with the empty constructor.
     */
    public static WebViewDialogFragment newInstance(String request_web) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, request_web);
        fragment.setArguments(args);
        return fragment;
    }
    public WebViewDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Empty placeholder content for the dialog; the view returned by onCreateView is what the
        // user finally sees inside this dialog.
        RelativeLayout relativePage = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams new_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        relativePage.setLayoutParams(new_params);

        Dialog dialog = new Dialog(getActivity());
        // The title feature must be requested before setContentView, or the dialog throws.
        dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativePage);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Forces the window to fill the screen; without this a Dialog wraps its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Returning true for the back key consumes it, and every other key returns false so normal
        // handling still applies.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event) {
                // swallow the back key so the dialog cannot be dismissed with it
                if (arg1 == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be an AnalyticsApplication, or this cast throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // if exception hits, log it and continue using default UncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(
                new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));

        // Reported screen name is "DialogFragment~WebView".
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Together with the back-key listener, this stops touches outside the dialog from
        // dismissing it.
        setCancelable(false);
        fragmentView = inflater.inflate(R.layout.fragment_web_view_dialog, container, false);

        // When the fragment has no arguments, webView stays null and only the close button is
        // wired up.
        if (getArguments() != null){

            // retrieve web content
            webView = (WebView) fragmentView.findViewById(R.id.webView_dialog_wv);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The argument is loaded as markup rather than fetched as a URL, so it must be a
            // complete HTML string encoded as UTF-8.
            webView.loadDataWithBaseURL("", getArguments().getString(ARG_PARAM1), "text/html", "UTF-8", "");
        }

        close_btn = (Button) fragmentView.findViewById(R.id.webview_dialog_close_btn);
        // The string resource is used as a lookup key into the localisation handler, so the label
        // follows the loaded language file.
        close_btn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.finish)));
        close_btn.setOnClickListener(btnListener);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Logged and reported as fatal before the rethrow, which replaces the message with one
            // naming the required interface.
            logExceptions(e, null, false, true);
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // reset the child fragment manager through reflection
        try {
            // Reaches the support Fragment's private field by name; if the field is missing or
            // inaccessible, onDetach fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();
            // Only the close button's id is acted on.
            if (id ==  R.id.webview_dialog_close_btn){
                // After onDetach the listener is null, so a late click does nothing;
                // dismissAllowingStateLoss avoids an exception if the activity state has already
                // been saved.
                if (null != mListener) {
                    dismissAllowingStateLoss();
                    mListener.onWebViewDone();
                }
            }

        }
    };

    public interface OnFragmentInteractionListener {
        public void onWebViewDone();
    }

    /**
     * Builds one error log line from the exception description, then sends an analytics exception
     * hit with fatal set to extended_end. A message that is null, empty or a single space uses
     * e.getMessage(). Otherwise, with fatal_halt false, the line is description + ": " + message;
     * with fatal_halt true it is description + ": " + e.getMessage() + "\n(CONT): " + message.
     */
    private void logExceptions(Exception e, final String message, boolean fatal_halt, boolean extended_end)
    {
        if (message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase(" "))
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(
                    SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(),
                    'e', "Weyi-WebViewDialogFr", true);
        } else
        {
            if (!fatal_halt)
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + message,
                        'e', "Weyi-WebViewDialogFr", true);
            } else
            {
                WeyiLoggingHandler.getInstance().sendLogToHandler(
                        SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage()
                                + "\n(CONT): " + message,
                        'e', "Weyi-WebViewDialogFr", true );
            }
        }

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(extended_end)
                .build());
    }
}
