// Stand-in for the Play licensing library's AESObfuscator, which no registry serves; the app only names the type.
package com.google.android.vending.licensing;

public class AESObfuscator {
}
