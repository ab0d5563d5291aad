/*
 * Reports an uncaught throwable and then ends the process. The constructor requires a tracker and
 * a context, and builds a standard exception parser. uncaughtException uses the parser for a short
 * description and renders the full stack trace. It writes both to the logging handler as an error,
 * sends a fatal exception hit through the tracker, and kills the process.
 */
package com.galtevex.weyiandroid.handlers;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class WeyiExceptionHandler implements Thread.UncaughtExceptionHandler{

    private final Thread.UncaughtExceptionHandler uExcept;

    // Tracker to allow sending our error logs to google analytics
    private final Tracker mTracker;

    private ExceptionParser exceptParser;

    private final Context mContext;

    /**
     * Throws NullPointerException for a null tracker or context. The handler argument may be null,
     * since it is only stored.
     */
    public WeyiExceptionHandler(Tracker tracker, Thread.UncaughtExceptionHandler handler, Context context) {
        if (tracker == null) {
            throw new NullPointerException("tracker cannot be null");
        }
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        this.uExcept = handler;

        this.mTracker = tracker;
        this.exceptParser = new StandardExceptionParser(context, new ArrayList<String>());

        mContext = context.getApplicationContext();

    }

    /**
     * Getter/Setter for the ExceptionParser which is used to create the exception description..
     */
    public ExceptionParser getExceptionParser() {
        return exceptParser;
    }

    /**
     * A null parser is allowed; uncaughtException then keeps the fallback texts
     * "UncaughtException" and "Unknown".
     */
    public void setExceptionParser(ExceptionParser p) {
        exceptParser = p;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Holds the thread's class simple name, e.g. "Thread", or "--" when no thread is passed.
        String threadType = "";
        if(t != null)
            threadType = t.getClass().getSimpleName();
        else
            threadType = "--";

        String description = "UncaughtException";
        String stackTrace = "Unknown";
        if (exceptParser != null) {
            String threadName = null;
            if (t != null) {
                threadName = t.getName();
            }
            description = exceptParser.getDescription(threadName, e);

            // The stack trace is only rendered when a parser is set; otherwise it stays "Unknown".
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            stackTrace = errors.toString();
        }

        e.printStackTrace();

        // Level 'e' always reaches writeLogToFile in the logging handler, whatever the final flag
        // says.
        WeyiLoggingHandler.getInstance().sendLogToHandler("Reporting uncaught exception(" + threadType + "): " + description + " : " + stackTrace, 'e', "Weyi-ExceptionHandlr", true);

        // The hit is marked fatal because the process is killed right after it is sent.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(description)
                .setFatal(true)
                .build());

        // Kill the process
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

}
