package com.galtevex.weyiandroid.utils;

/**
 * Build-wide constants: which app this build is and the default notification server.
 */
public class Constants {

    public enum Type {
        PROVIDER,
        CLIENT,
    }

    /** This build is the provider (interpreter) app. It also names the log files, e.g. weyiPROVIDER.log. */
    public static final Type type = Type.PROVIDER;

    /**
     * Host of the TCP notification server (port 50002). Only the fallback for the
     * NOTIFICATIONSERVERIP preference, which sign-in replaces with the server's "NotificationServerIP".
     */
    public static final String WEYI_TCP_SERVER_IP = "notify.service.example";
}
