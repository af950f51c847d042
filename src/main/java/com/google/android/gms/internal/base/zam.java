/*
 * a() returns the volatile field b, which starts as a shared NoOpLogger instance.
 */
package com.google.android.gms.internal.base;

import unnamed.NoOpLogger;

public final class zam {
    private static final zal a = new NoOpLogger((byte) 0);
    private static volatile zal b = a;

    public static zal a() {
        return b;
    }
}
