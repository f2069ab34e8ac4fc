package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served here), which starts kits such as Crashlytics. Does nothing: this build
 * reports no crashes.
 */
public final class Fabric {

    private Fabric() {
    }

    /**
     * Starts no kits, unlike Fabric's with, which starts each one.
     */
    public static void with(Context context, Kit... kits) {
    }
}
