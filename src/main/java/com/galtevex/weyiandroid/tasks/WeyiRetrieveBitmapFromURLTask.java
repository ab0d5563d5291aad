package com.galtevex.weyiandroid.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.controllers.DataController;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.libs.AnalyticsApplication;
import com.galtevex.weyiandroid.libs.GlobalConstants;
import com.galtevex.weyiandroid.listeners.BitmapURLListener;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class retrieves a raw Bitmap
 * and returns the Bitmap to the BitmapURLListener
 *
 */
public class WeyiRetrieveBitmapFromURLTask extends AsyncTask<String, Integer, Integer> {
	
	/* Connection and Read timeout values */
    private static int CONNECTION_TIMEOUT = 60000;
    private static int READ_TIMEOUT = 45000;

    /*	Global Objects	*/
	private Context mContext;
	private DataController dCTRL;
	private BitmapURLListener mListener;
	private Tracker mTracker;
	
	/* For use in Thread calls */
    private URL url;
    private boolean resize;
    private boolean backEndOrNot;
	
    /* Decoded Bitmap to be returned */
    private Bitmap bitmap;
    
    /* Debugging Value */
    private boolean isDebug;

	/**
	 * Constructor
	 * @param context - a Context object
	 * @param listener - receives progress and the retrieved Bitmap
	 * @param imageURL - the URL of the image
	 * @param resize - whether the image should be resized
	 */
	public WeyiRetrieveBitmapFromURLTask(Context context, BitmapURLListener listener, URL imageURL, boolean resize) {
		mTracker = ((AnalyticsApplication)context.getApplicationContext()).getDefaultTracker();
		// This replaces the process-wide default handler and wraps the previous one, so every new
		// task adds another layer around the handler set before it.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker, Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));
		mContext = context;
		
		mListener = listener;
		url = imageURL;
		this.resize = resize;
		
		if (GlobalConstants.DEBUG(context)) {
			this.isDebug = true;
		}
	}

	@Override
	protected void onPreExecute() {
		//	update the progress to 0
		super.onPreExecute();
		mListener.onProgressIncrement(0);
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (resize) {
			bitmap = getBitmapFromURL(url);
		} else {
			bitmap = getBitmapFromURL(url);
		}
		// The result is unused; the Bitmap travels in a field that onPostExecute reads on the main
		// thread after this method returns.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... params) {
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null) {
			mListener.onProgressIncrement(100);
			mListener.onResponseBitmapRetreival(bitmap);
		}
		super.onPostExecute(result);
	}
	
	/**
	 * getBitmapFromURL: gets a bitmap from URL
	 * @param url - the URL to download from
	 * @return the decoded Bitmap, or null on failure
	 */
    private Bitmap getBitmapFromURL(URL url) {

    	/* Variables for later use */
    	HttpURLConnection conn = null;
    	InputStream in = null;
        Bitmap myBitmap = null;
        
        /* Initialize Objects */
        try {
        	// Only IOException is caught below, so the URL must be http or https; any other scheme
        	// makes this cast throw.
        	conn = (HttpURLConnection) url.openConnection();
        	// Values are in milliseconds: up to 60 s to connect and 45 s per read before an
        	// IOException ends the attempt.
        	conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);
            conn.connect();
            // BitmapFactory returns null when the bytes cannot be decoded, so the listener can
            // receive null both here and when the download fails.
            in = conn.getInputStream();
            myBitmap = BitmapFactory.decodeStream(in);
        }
        /* Log any Exceptions */
        catch (IOException e) {
        	logExceptions(e, null, false, false);
		}
        finally {
        	if (in != null) {
        		try {
        			in.close();
        		} catch (IOException e) {
        		}
        	}
        	if (conn != null) {
        		conn.disconnect();
        	}
        }
        
        /* Return the Bitmap */
        return myBitmap;
    }
	
    private void logExceptions(Exception e, String extraMessage, boolean trackCited, boolean isFatal) {
		// An extra message that is null, empty or a single space is dropped; trackCited decides
		// whether the exception message is logged alongside it. The analytics hit carries only the
		// description.
		if (extraMessage != null && !extraMessage.equalsIgnoreCase("") && !extraMessage.equalsIgnoreCase(" ")) {
			if(!trackCited){
				WeyiLoggingHandler .getInstance() .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread() .getName(), e) +": "+extraMessage, 'e', "Weyi-WeyiRetrievBitm", true);
			} else {
				WeyiLoggingHandler .getInstance() .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread() .getName(), e) +": "+e.getMessage()+"\n(CONT): "+extraMessage, 'e', "Weyi-WeyiRetrievBitm", true);
			}
		} else {
			WeyiLoggingHandler .getInstance() .sendLogToHandler(SystemUtils.getDescription(Thread.currentThread() .getName(), e) +": "+e.getMessage(), 'e', "Weyi-WeyiRetrievBitm", true);
		}
		
		mTracker.send(new HitBuilders.ExceptionBuilder() .setDescription(SystemUtils .getDescription(Thread.currentThread() .getName(), e)) .setFatal(isFatal) .build());
	}
	
	private void trackTiming(long startTime, String timeVariable, String timeLabel){
		// This clock counts CPU time of the current thread, so startTime must come from the same
		// clock on the same thread.
		long endTime = SystemClock.currentThreadTimeMillis();
		mTracker.send(new HitBuilders.TimingBuilder() .setCategory("Bitmap Retrieval Times") .setValue(endTime-startTime) .setVariable(timeVariable) .setLabel(timeLabel) .build());
	}

}
