/*
 * Shows the evaluation questions in a full-screen dialog that neither back nor outside touches can
 * dismiss, and hands the scored list to the host activity. The caller must set the public
 * evaluationList before the view is created, because onCreateView builds the adapter from it and
 * the rating callback writes rounded scores into its RatingInfo objects. onAttach requires the
 * host to implement OnFragmentInteractionListener, and Next passes the same list to its
 * onRatingNext; the fragment neither posts nor dismisses anything itself. onDetach drops the host
 * reference and clears a private field of the support Fragment through reflection.
 */
package com.galtevex.weyiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.adapters.RatingAdapter;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.handlers.WeyiUIElementHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.utils.RatingInfo;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class RatingDialogFragment 
extends DialogFragment {

	private View fragmentView;
	private Tracker mTracker;

	private ListView evaluationListView;
	private RatingAdapter adapter;
	public ArrayList<RatingInfo> evaluationList;
	
	private String screenType = "DialogFragment~";
	private String screenName = "Rating";
	private double widgetRestartTime = 0;

	private OnFragmentInteractionListener mListener;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
    	// An empty RelativeLayout filling the dialog serves as its initial content.
    	RelativeLayout full = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        full.setLayoutParams(lp);

        Dialog builder = new Dialog(getActivity());
      
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(full);
        // A white window background and MATCH_PARENT in both directions make the dialog cover the
        // whole screen instead of floating as a box.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height =ViewGroup.LayoutParams.MATCH_PARENT;
        builder.getWindow().setLayout(width, height);

        // swallow the back key so the rating cannot be skipped
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode,
                                             KeyEvent event) {
                          if (keyCode == KeyEvent.KEYCODE_BACK) {
                             return true;
                          }
                          // Returning false lets every other key go through normal dialog
                          // handling.
                          return false;      
                        }
        }); 

        return builder;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTracker = ((AnalyticsApplication)getActivity().getApplication()).getDefaultTracker();
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), getActivity().getApplicationContext()));
		// The screen view is sent once per fragment creation, not on each resume as the activities
		// do.
		mTracker.setScreenName(screenType + screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The first rating callback measures its 200 ms window from this creation time.
		widgetRestartTime = System.currentTimeMillis();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Turning off cancelable blocks dismissal by back or by touching outside; the key listener
		// above also consumes back.
		setCancelable(false);
		fragmentView = inflater.inflate(R.layout.fragment_rating_dialog, container, false);
		
		Button nextBtn = (Button) fragmentView.findViewById(R.id.rating_next_button);
		nextBtn.setOnClickListener(btnListener);
		nextBtn.setText(WeyiUIElementHandler.getInstance().stringForKey(getResources().getString(R.string.next_button)));
		
		evaluationListView = (ListView) fragmentView.findViewById(R.id.rating_listview);
        // evaluationList must already hold the questions here; this adapter and the listener below
        // share the field, so the scores edited in the list are the ones Next hands over.
        adapter = new RatingAdapter(evaluationList);
        evaluationListView.setAdapter(adapter);
        adapter.setOnItemRatingChangeListener(new RatingAdapter.RatingListener() {
			public void onRatingBarClicked(RatingBar ratingBar, float rating, boolean fromUser, int position){
				double delta = System.currentTimeMillis() - widgetRestartTime;
				// Changes the user makes count at once; changes made in code count only when more
				// than 200 ms have passed since the previous callback, and the stamp is updated
				// either way.
				if (fromUser || delta > 200) {
					WeyiLoggingHandler.getInstance().sendLogToHandler("OnItemRatingChangeListener is passing position: " + position, 'i', "Weyi-RatingDialogFra", false);
					// Rounding stores whole scores, so for example 4.5 becomes 5.
					evaluationList.get(position).setScore(Math.round(rating));
				}
				widgetRestartTime = System.currentTimeMillis();
			}
		});
		
		return fragmentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface is logged as a fatal exception, and the
			// ClassCastException is rethrown with the host's name in its message.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			logExceptions(e, null, false, true);
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the reference cleared, a Next tap arriving after detach is ignored by the null
		// check in btnListener.
		mListener = null;
		
		try {
            // Two getSuperclass calls step from this class past DialogFragment to the support
            // Fragment, whose private mChildFragmentManager is then set to null. If the field is
            // missing or cannot be written, the checked exception is wrapped in a
            // RuntimeException, so detach fails.
            Field childFragmentManager = RatingDialogFragment.class.getSuperclass()
                    .getSuperclass().getDeclaredField("mChildFragmentManager");

            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
            
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
	}
	
	
	public interface OnFragmentInteractionListener {
		/**
		 * Receives the same list object the fragment displayed, with the user's scores already
		 * written into it.
		 */
		public void onRatingNext(ArrayList<RatingInfo> evaluationList);
	}
	
	/**
	 * Holds a list position and a rating that defaults to 2.0.
	 */
	class RatingBarInfo{
    	float rating = (float) 2.0;
    	int position = 0;
    	
    	public RatingBarInfo(int position) {
			this.position = position;
		}
    	public void setRating(float r){
    		rating = r;
    	}
    	public float getRating(){
    		return rating;
    	}
    	public int getPosition(){
    		return position;
    	}	
    }	
	
	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int nID = v.getId();
			if (nID == R.id.rating_next_button) {
				if (mListener != null) {
					// Closing the dialog and posting the answers are left to the host.
					mListener.onRatingNext(evaluationList);
				}
			}
		}
	};
	
	/**
	 * A blank str (null, "" or " ") logs the exception message, any other str replaces it, and
	 * with isContinue both are joined by "(CONT)"; an exception hit with the given fatal flag is
	 * sent in every case.
	 */
	private void logExceptions(Exception e, String str, boolean isContinue, boolean fatalError){
    	if (str == null || str.equalsIgnoreCase("") || str.equalsIgnoreCase(" ")){
    		WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage(), 'e', "Weyi-RatingDialogFra", true);
    	}else{
    		if (!isContinue)
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + str, 'e', "Weyi-RatingDialogFra", true);
    		else
    			WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage() + "\n(CONT): " + str, 'e', "Weyi-RatingDialogFra", true);
    	}
    	
    	mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), e)).setFatal(fatalError).build());
    }
}
