package com.norlarel.belreren.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version code, which both sides send in the version exchange.
 */
public class Version {

    /** The oldest peer version that speaks this version's protocol. */
    public static final int MIN_COMPATIBLE_VERSION = 1;

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isCompatible(int peerVersion) {
        return peerVersion >= MIN_COMPATIBLE_VERSION;
    }
}
