/*
 * Stand-in for the Google Play licensing library (LVL), which no package registry serves. It
 * stands in for the licence server too, and that server always refuses: no key is checked.
 */
package com.google.android.vending.licensing;

/**
 * The answers a licence check can give.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
