/*
 * Stand-in for the Google Play licensing library (LVL), which no package registry serves. It
 * stands in for the licence server too, and that server always refuses: no key is checked.
 */
package com.google.android.vending.licensing;

/**
 * Would obfuscate the cached licence answers; the refusing stand-in caches none.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
