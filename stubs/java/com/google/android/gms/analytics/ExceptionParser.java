// Stand-in for Google Analytics' ExceptionParser (play-services-analytics, served by no registry).
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
