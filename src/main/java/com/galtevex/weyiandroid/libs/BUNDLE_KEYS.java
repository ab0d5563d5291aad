/*
 * Shared constants: string keys, each a distinct numeric string, and three int codes.
 */
package com.galtevex.weyiandroid.libs;

public interface BUNDLE_KEYS {
    /**
     * Interface fields are implicitly public, static and final, so these work as global constants
     * without any instance.
     */
    String ALERT_ERROR_TITLE = "1000";
    String ALERT_ERROR_MSG = "1001";

    String CONFIRMATION_DIALOG__MSG = "1002";
    String CONFIRMATION_DIALOG_ACTION_IDENTIFIER = "1003";

    String PHONE_NO = "1004";

    String REQ_INTERPRETOR_SERVICE = "1005";

    String SELECTED_LANGUAGE = "1006";

    String SUCCESS_DIALOG_MSG = "1007";

    String URL = "1008";
    String TITLE = "1009";

    String EMAIL = "1010";
    String PASSWORD = "1011";

    String REGION = "1012";

    String NETWORK_UNAVAILABLE = "1013";

    String NETWORK_OK_BUTTON = "1014";

    String TOKEN_INVALID = "1015";

    String NOTIFICATION_TITLE = "1016";
    String NOTIFICATION_MESSAGE = "1017";
    String HTML = "1018";
    String CALLING_ACTIVITY = "1019";
    String SYSTEM_LANGUAGE = "1020";


    /**
     * The 5000 range keeps these FB values apart from the 1000-range keys, so the two groups
     * cannot collide.
     */
    String FB_ACCESS_CODE = "5001";
    String FB_NAME = "5002";
    String FB_EMAIL = "5003";
    String FB_PROFILE_IMAGE = "5004";
    String FB_EXTRA_1 = "5005";
    String FB_EXTRA_2 = "5006";
    String FB_EXTRA_3 = "5007";
    String FB_EXTRA_4 = "5008";
    String FB_EXTRA_5 = "5009";

    /**
     * Int codes, each in its own thousands range, apart from the string keys.
     */
    int PHONE_VERIFICATION_IDENTIFIER = 2001;
    int REQ_CODE_REQUEST_INTERPRETOR = 3001;
    int RESULT_CODE_OK = 4001;

}
