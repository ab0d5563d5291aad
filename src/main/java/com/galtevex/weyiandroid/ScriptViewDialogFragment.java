package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;

public class ScriptViewDialogFragment extends DialogFragment{
	private Tracker mTracker;
	/**
	 * Joined with screenName to form the analytics screen name "DialogFragment~WebView", sent once
	 * per fragment creation.
	 */
	private String screenType="DialogFragment~";
	private String screenName="WebView";
	private View fragmentView;
	private Button close_btn;
	private ProgressBar m_progress;
	/**
	 * m_activity and Url must be set by the caller before the view is created; a dialog restored
	 * without them closes at once. A null Url asks m_activity to close the dialog at once.
	 */
	public MainPageActivityLite m_activity;
	public String Url=null;
	private WebView webView;
	private static final String ARG_PARAM1="REQUEST WEB";
	
	public ScriptViewDialogFragment() {
	}
	
	/**
	 * Packs param1 under ARG_PARAM1; the public m_activity and Url fields must still be set on the
	 * returned fragment.
	 */
	public static ScriptViewDialogFragment newInstance(String param1) {
		ScriptViewDialogFragment fragment = new ScriptViewDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create a new Dialog and return it
		RelativeLayout layout = new RelativeLayout(getActivity());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	    layout.setLayoutParams(layoutParams);
	    
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		
		// A black background, full-screen size and the FadeAnimation style make the dialog cover
		// the whole activity.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));    
	    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    dialog.getWindow().getAttributes().windowAnimations = R.style.FadeAnimation;
	    
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface arg0, int keyCode,
	                KeyEvent event) {
	            // Returns true for both the down and up back events, so the back key never closes
	            // the dialog.
	            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
	            	return true; // pretend we've processed it
	            } else 
	                return false; // pass on to be processed as normal
	        }
	    });
	    return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		// Wraps the current default handler, so uncaught crashes go to analytics before reaching
		// the previous handler.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(
				mTracker, Thread.getDefaultUncaughtExceptionHandler(),
				getActivity().getApplicationContext()));
		
		mTracker.setScreenName(screenType+screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Together with the key listener, touches outside the dialog do not close it either.
		setCancelable(false);
		fragmentView = inflater.inflate(R.layout.fragment_script_web_view_dialog, container, false);
		Log.i("ScriptView", "OnCreateView");
		m_progress=(ProgressBar)fragmentView.findViewById(R.id.custom_progress_circle);
		// The spinner starts here and stops only in onPageFinished.
		// Restored by the system without the caller's fields, the dialog has nothing to show. It
		// stops being a dialog first: dismissing drops the dialog that onActivityCreated fills.
		if (m_activity==null) { setShowsDialog(false); dismissAllowingStateLoss(); return fragmentView; }
		if (Url!=null) {//if something to load
			Log.i("ScriptView", "Url Loading");
			webView = (WebView) fragmentView.findViewById(R.id.webView_dialog_wv);
			// JavaScript is turned on for the loaded page, and MyWebViewClient is attached to
			// watch links and page completion.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(Url);
			webView.setWebViewClient(new MyWebViewClient());
			startProgressing();
		}
		else {//nothing to load
			// A null Url has no page to load; the close button below is still wired in case the
			// activity keeps the dialog.
			m_activity.closeProviderScriptDialog();
		}
		close_btn=(Button)fragmentView.findViewById(R.id.webview_dialog_close_btn);
		close_btn.setOnClickListener(btnListener);
		return fragmentView;
	}
	
	private View.OnClickListener btnListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks the id so that the listener reacts only to the close button.
			if (v.getId()==R.id.webview_dialog_close_btn) {
				m_activity.closeProviderScriptDialog();
			}
		}
	};
	
	/**
	 * Posts to the UI thread through the host activity; it does nothing if the fragment is
	 * detached or the spinner was not found.
	 */
	private void startProgressing() {
		if (getActivity()!= null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_progress!=null) {
						m_progress.setVisibility(View.VISIBLE);
						m_progress.setIndeterminate(true);
						m_progress.animate();
					}
				}
			});
		}
	}
	
	/**
	 * INVISIBLE hides the spinner but keeps its space in the layout, so the page layout does not
	 * shift.
	 */
	private void endProgressing() {
		if (getActivity()!= null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_progress!=null) {
						m_progress.clearAnimation();
						m_progress.setVisibility(View.INVISIBLE);
					}
				}
			});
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
			// Two steps up from this class is the base Fragment class; its private child-manager
			// field is cleared so a later attach starts without the old one. If the field is
			// missing or cannot be set, detaching throws a RuntimeException.
			Field childFragmentManager = ScriptViewDialogFragment.class.getSuperclass().getSuperclass().getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Close=Y, matched in any case, asks the activity to finish the dialog; any other or
			// missing value is ignored. App scheme URLs are consumed here; the WebView handles
			// every other URL itself.
			if (url.startsWith("weyi-app://")) { //URL protocol schema
				String result = Uri.parse(url).getQueryParameter("Close");
				if (result != null) {
					if (result.equalsIgnoreCase("Y")) {
						m_activity.FinishCloseProviderScriptDialog();
					}
				}
				return true;
			} else  {
				return false;
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after every finished page load, including links followed inside the WebView,
			// and hides the spinner each time.
			endProgressing();
		}
	}
	
	/**
	 * Same three message shapes as in the activity: no warning, or "" or " ", gives "description:
	 * exceptionMessage"; warning "x" gives "description: x", or "description:
	 * exceptionMessage\n(CONT): x" when rewriteDetailMsg is true. The log tag is
	 * "Weyi-WebViewDialogFr", and an analytics exception hit with the fatal flag is always sent.
	 */
	private void logExceptions(Exception e, String warningMsg, boolean rewriteDetailMsg, boolean fatal) {
		String msg="";
		if (warningMsg!=null && !warningMsg.equalsIgnoreCase("") && !warningMsg.equalsIgnoreCase(" ")) {
			if (!rewriteDetailMsg) {
				msg=SystemUtils.getDescription(Thread.currentThread().getName(), e)
						+ ": " + warningMsg;
				WeyiLoggingHandler.getInstance().sendLogToHandler(msg, 'e', "Weyi-WebViewDialogFr", true);
			}
			else {
				msg=SystemUtils.getDescription(Thread.currentThread().getName(), e)
						+ ": " + e.getMessage() + "\n(CONT): " + warningMsg;
				WeyiLoggingHandler.getInstance().sendLogToHandler(msg, 'e', "Weyi-WebViewDialogFr", true);
			}
		}
		else {
			msg=SystemUtils.getDescription(Thread.currentThread().getName(), e)
					+ ": " + e.getMessage();
			WeyiLoggingHandler.getInstance().sendLogToHandler(msg, 'e', "Weyi-WebViewDialogFr", true);
		}
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(
    			SystemUtils.getDescription(Thread.currentThread().getName(), e))
                .setFatal(fatal)
                .build());
	}
}
