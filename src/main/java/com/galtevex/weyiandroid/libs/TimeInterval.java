/*
 * Holds a public start and end Date pair with no behaviour.
 */
package com.galtevex.weyiandroid.libs;

import java.util.Date;

public class TimeInterval {
    public Date start;
    public Date end;
}
