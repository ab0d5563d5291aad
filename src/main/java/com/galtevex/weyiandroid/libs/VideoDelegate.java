/*
 * Empty interface with no methods to implement.
 */
package com.galtevex.weyiandroid.libs;

public interface VideoDelegate {
}
