/*
 * Stand-in for the Google Play licensing library (LVL), which no package registry serves. It
 * stands in for the licence server too, and that server always refuses: no key is checked.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy the app checks its licence with.
 */
public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
