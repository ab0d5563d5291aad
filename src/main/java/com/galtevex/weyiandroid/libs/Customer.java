package com.galtevex.weyiandroid.libs;

/**
 * The client-side user, counterpart of Provider. Everything it holds comes from User.
 */
public class Customer extends User {
    public Customer() {
        super();
    }
}
