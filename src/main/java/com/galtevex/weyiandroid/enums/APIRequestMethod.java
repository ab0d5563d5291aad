/*
 * Names four HTTP verbs plus a separate POSTREGISTRATION request kind.
 */
package com.galtevex.weyiandroid.enums;

public enum APIRequestMethod {
    PUT,
    POST,
    GET,
    DELETE,
    POSTREGISTRATION
}
