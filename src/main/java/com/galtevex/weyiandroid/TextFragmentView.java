/*
 * Shows a block of text in a full-screen, untitled white dialog that the user can scroll and close
 * with a quick tap. The text comes from the public m_str field, which is assigned before the
 * dialog is shown and carried across recreation in the saved-instance bundle. onCreateDialog
 * builds the empty window and records an analytics screen view, and onCreateView inflates the
 * layout holding the text view and attaches the touch handling. logExceptions formats errors for
 * the app log and the analytics tracker, and onDetach clears the inherited child fragment manager
 * by reflection.
 */
package com.galtevex.weyiandroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

public class TextFragmentView extends DialogFragment
{
    private TextView m_textView;
    private Context mContext;
    private int[] location;
    private int starting_X;
    private int starting_Y;
    private int ending_X;
    private int ending_Y;
    private Tracker mTracker;
    private String screenType = "DialogFragment~";
    private String screenName = "TextFragmentView";
    /**
     * Text to display; callers assign it before showing the dialog, and a value from a saved
     * bundle overrides it on recreation.
     */
    public String m_str;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContext = getActivity();
        // A restored bundle holds the text written by onSaveInstanceState, so it replaces whatever
        // m_str held; on a first show the field's current value is used as is.
        if (savedInstanceState != null)
        {
            m_str = savedInstanceState.getString("m_str");
        }

        RelativeLayout fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_text_view, container, false);
        m_textView = (TextView) fragmentLayout.findViewById(R.id.fragmentTextView);
        m_textView.setText(m_str);

        View.OnTouchListener touchListener = new View.OnTouchListener()
        {
            // Time of the most recent ACTION_DOWN in milliseconds, kept in the listener so the
            // following ACTION_UP can measure the press length.
            long startTouchTime = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                 switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        WeyiLoggingHandler.getInstance().sendLogToHandler("ACTION_DOWN, intercept true", 'i', "Weyi-TextFragmentVie", false);

                        startTouchTime = System.currentTimeMillis();
                        // Scrolling is switched on at the press and the parent is told not to
                        // intercept, so drags move the text instead of being taken by the
                        // surrounding view.
                        m_textView.setMovementMethod(new ScrollingMovementMethod());
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                       break;

                    case MotionEvent.ACTION_UP:
                        // Example: a down at 5000 ms and an up at 5080 ms give 80, under the 100
                        // ms limit, so the dialog closes; an up at 5300 ms gives 300 and the
                        // dialog stays open.
                        WeyiLoggingHandler.getInstance().sendLogToHandler("ACTION_UP, Call onitemclick" + (System.currentTimeMillis() - startTouchTime), 'i', "Weyi-TextFragmentVie", false);

                        // a short tap closes the dialog
                        if (System.currentTimeMillis() - startTouchTime < 100)
                        {
                            dismissAllowingStateLoss();
                        }
                        break;
                }

                // Returning false leaves the event unconsumed, so the TextView's own touch
                // handling, including the scrolling set above, still runs.
                return false;
            }
        };

        m_textView.setOnTouchListener(touchListener);

        return fragmentLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The key must match the one read in onCreateView, or the text is not restored after
        // recreation.
        super.onSaveInstanceState(outState);
        outState.putString("m_str", m_str);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Stored in the field because logExceptions sends through it, so it must be set before
        // that method runs.
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installs a process-wide handler that receives the previous default, so each call wraps
        // whichever handler was the default at that moment.
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, defaultUncaughtExceptionHandler, getActivity().getApplicationContext()));

        // Screen name becomes "DialogFragment~TextFragmentView".
        mTracker.setScreenName(screenType + screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The root is an empty placeholder; DialogFragment puts the view returned by onCreateView
        // into this dialog as its content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Dialog mDialog = new Dialog(getActivity());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // MATCH_PARENT in both directions makes the window cover the whole screen over the white
        // background.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        return mDialog;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        try
        {
            // Calling getSuperclass twice walks past DialogFragment to Fragment, where the private
            // mChildFragmentManager field is declared; it is set to null once the fragment has
            // detached.
            Field childFragmentManager = TextFragmentView.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            // A missing field or refused access is rethrown unchecked, so a library whose Fragment
            // has no such field fails here at detach time.
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void logExceptions(Exception _e, String _additionalInfo, boolean _toTracker, boolean _fatal)
    {
        // Only null, an empty string or a single space count as no extra info; two spaces fall
        // through to the other branches. Example: null logs "description: message", while "retry"
        // with _toTracker false logs "description: retry".
        if(_additionalInfo == null || _additionalInfo.equalsIgnoreCase("") || _additionalInfo.equalsIgnoreCase(" "))
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _e.getMessage(), 'e', "Weyi-TextFragmentVie", true);
        }

        else if(!_toTracker)
        {
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _additionalInfo, 'e', "Weyi-TextFragmentVie", true);
        }

        else
        {
            // With _toTracker true both parts are kept, the extra info on a second line after
            // "(CONT): ".
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), _e) + ": " + _e.getMessage() + "\n(CONT): " +  _additionalInfo, 'e', "Weyi-TextFragmentVie", true);
        }
        // The exception hit goes out in every branch, whatever _toTracker says; _fatal only sets
        // the hit's fatal flag.
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), _e)).setFatal(_fatal).build());
    }
}
