/*
 * Holds two language strings and a provider flag, without logic.
 */
package com.galtevex.weyiandroid.libs;

public class TranslateService {
    public String language1;
    public String language2;
    public boolean providerOrNot;
}
