// Stand-in for the Twilio Voice SDK's log level enum (the SDK is served by no registry).
package com.twilio.voice;

public enum LogLevel { ALL, TRACE, DEBUG, INFO, WARNING, ERROR, OFF }
