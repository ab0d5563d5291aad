// Stand-in for Google Analytics' StandardExceptionParser (play-services-analytics, served by no registry):
// describes the root cause as "Name at Class.method:line in thread", preferring a frame from the app's packages.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {

    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) packages.add(context.getApplicationContext().getPackageName());
        if (additionalPackages != null) packages.addAll(additionalPackages);
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        StackTraceElement[] trace = cause.getStackTrace();
        StackTraceElement frame = trace.length > 0 ? trace[0] : null;
        search:
        for (StackTraceElement e : trace) {
            for (String p : packages) {
                if (e.getClassName().startsWith(p)) {
                    frame = e;
                    break search;
                }
            }
        }
        // Gives "Name at pkg.Class.method:line in thread"; the real parser writes "Name
        // (@Class:method:line) {thread}", with the class name cut to its last part.
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        if (frame != null) {
            sb.append(" at ").append(frame.getClassName()).append('.').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber());
        }
        if (threadName != null) sb.append(" in ").append(threadName);
        return sb.toString();
    }
}
