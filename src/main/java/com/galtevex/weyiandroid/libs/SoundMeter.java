/*
 * Drives one MediaRecorder on the microphone, either to measure loudness alone or to record to a
 * file, and reads its peak amplitude as a raw or smoothed value. start creates and starts the
 * recorder only when none exists, and stop releases it and clears the field. The amplitude getters
 * read the recorder in between and return 0.0 once it is gone. The recorder and the running
 * average mEMA are shared state that each start resets. Failures are logged and also reported to
 * the analytics tracker taken from the application.
 */
package com.galtevex.weyiandroid.libs;

import android.content.Context;
import android.media.MediaRecorder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.io.IOException;

public class SoundMeter{
    private MediaRecorder mRecorder = null;
    private Tracker mTracker;
    /**
     * The application context must be an AnalyticsApplication, or the cast throws. Each
     * construction installs a new process-wide uncaught exception handler that wraps whichever
     * handler is current, so building several meters chains several wrappers.
     */
    public SoundMeter(Context context){
        mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();
        Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler(mTracker,
                Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));
    }


    /**
     * Writes to /dev/null, so the recording is discarded and the recorder serves only for
     * amplitude readings. A second call while a recorder exists does nothing.
     */
    public void start(){
        if(mRecorder == null){
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile("/dev/null");
            try {
                mRecorder.prepare();
            }catch (IOException e){
                logExceptions(e,null,false,false);
                mRecorder.release();
                mRecorder = null;
                // Start would fail on an unprepared recorder; the caller is told the same way.
                throw new IllegalStateException(e);
            }
            mRecorder.start();
            // Resets the average so that smoothing does not carry over from an earlier session.
            mEMA = 0.0;
        }
    }

    /**
     * Works like start() but keeps the audio in an MPEG-4 file at the given path, still AMR
     * narrowband encoded.
     */
    public void start(String name){
        if(mRecorder == null){
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(name);
            try {
                mRecorder.prepare();
            }catch(IOException e){
                logExceptions(e,null,false,false);
                mRecorder.release();
                mRecorder = null;
                // Start would fail on an unprepared recorder; the caller is told the same way.
                throw new IllegalStateException(e);
            }
            mRecorder.start();
            mEMA = 0.0;
        }
    }

    public void stop(){
        if(mRecorder != null){
            try {
                mRecorder.stop();
            }finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
        else{
            WeyiLoggingHandler.getInstance().sendLogToHandler("MediaRecorder instance is null. Can not call stop() method on null object.",'w',"Weyi-SoundMeter.....",true);
        }
    }

    public double getAmplitude(){
        // getMaxAmplitude reports the peak since its previous call, so each reading also resets
        // the peak. The value is divided by 2700.0; for example, a peak of 5400 gives 2.0.
        if(mRecorder != null)
            return (mRecorder.getMaxAmplitude()/2700.0);
        else{
            WeyiLoggingHandler.getInstance().sendLogToHandler("MediaRecorder instance is null. Can not return getAmplitude on null object.",'w',"Weyi-SoundMeter.....",true);
            return 0.0;
        }
    }

    private static final double EMA_FILTER = 0.6;
    private double mEMA = 0.0;
    public double getAmplitudeEMA(){
        double amp = getAmplitude();
        // Exponential moving average that weights the new reading 0.6 and the old average 0.4.
        // Starting from 0.0, two readings of 2.0 give 1.2 and then 0.6*2.0 + 0.4*1.2 = 1.68.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

    /**
     * A null or blank cont logs the exception message; otherwise abandon false logs only cont and
     * abandon true logs both. Each call also sends an analytics exception hit, marked fatal when
     * crashed is true.
     */
    private void logExceptions(Exception e, String cont, boolean abandon, boolean crashed){
        if(cont == null || cont.equalsIgnoreCase("") || cont.equalsIgnoreCase(" "))
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + e.getMessage(),'e',"Weyi-SoundMeter.....",true);
        else if(!abandon)
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + cont,'e',"Weyi-SoundMeter.....",true);
        else
            WeyiLoggingHandler.getInstance().sendLogToHandler(SystemUtils.getDescription(Thread.currentThread().getName(),e) + ": " + e.getMessage() + "\n(CONT): " + cont,'e',"Weyi-SoundMeter.....",true);

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(SystemUtils.getDescription(Thread.currentThread().getName(),e))
                .setFatal(crashed)
                .build());

    }
}
