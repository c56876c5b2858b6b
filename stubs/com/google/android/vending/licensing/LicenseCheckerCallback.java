/*
 * Stand-in for the Google Play licensing library (LVL), which no package registry serves. It
 * stands in for the licence server too, and that server always refuses: no key is checked.
 */
package com.google.android.vending.licensing;

/**
 * Receives the outcome of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
