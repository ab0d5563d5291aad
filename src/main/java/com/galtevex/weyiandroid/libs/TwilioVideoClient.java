/*
 * Empty class with no members, state or behaviour.
 */
package com.galtevex.weyiandroid.libs;

public class TwilioVideoClient {
}
