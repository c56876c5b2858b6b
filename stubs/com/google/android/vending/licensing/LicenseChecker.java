/*
 * Stand-in for the Google Play licensing library (LVL), which no package registry serves. It
 * stands in for the licence server too, and that server always refuses: no key is checked.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server whether this install is licensed; the stand-in server refuses every
 * request.
 */
public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
